package elements;

import tools.Animation;

/**
 * A walking figure on the field map (the hero and the monsters): an Actor with an animation whose
 * sequence follows its action, a move by an offset and a test of its hit box against the logic grid.
 */
public class Creature extends Actor
{

    public Animation sprite;

    /** type: 0 the hero, 2 a monster; nothing reads it. */
    public Creature(int w, int h, int type)
    {
        this.width = w;
        this.height = h;
    }

    /** Sets the action and the sprite's sequence; frame is left to the caller. */
    public void setAction(int action)
    {
        this.action = action;
        if (this.sprite != null)
        {
            this.sprite.setSequence(action);
        }
    }

    public void move(int dx, int dy)
    {
        this.posX += dx;
        this.posY += dy;
    }

    /**
     * Returns {code, 0}: code is the first logic value under the hit box that is not free, scanned
     * row by row; a box reaching past the map edge counts as the wall code 1; 0 when nothing is hit.
     */
    public int[] checkCollision(byte[][] grid, int free)
    {
        int[] hit = { 0, 0 };
        // The shift by 5 divides by the 32-pixel tile and rounds toward minus infinity. A box edge
        // at x -1 becomes column -1, which counts as the wall.
        int top = (this.posY + this.bounds[1]) >> 5;
        int bottom = (this.posY + this.bounds[3]) >> 5;
        int left = (this.posX + this.bounds[0]) >> 5;
        int right = (this.posX + this.bounds[2]) >> 5;
        // grid[0].length is taken as the width of every row, so the grid must be non-empty and
        // rectangular.
        if (top < 0 || left < 0 || bottom >= grid.length || right >= grid[0].length)
        {
            hit[0] = 1;
            return hit;
        }
        for (int row = top; row <= bottom; ++row)
        {
            for (int col = left; col <= right; ++col)
            {
                // Scans the top row left to right first, and the first cell that isn't free
                // decides the result.
                if (grid[row][col] != free)
                {
                    hit[0] = grid[row][col];
                    return hit;
                }
            }
        }
        return hit;
    }
}
