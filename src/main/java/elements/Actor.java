package elements;

/**
 * Anything placed on a map: its feet are at (posX, posY), the horizontal centre and the bottom of
 * its width by height box; bounds are the left, top, right and bottom offsets of its hit box from
 * that point.
 */
public class Actor
{

    public int posX;
    public int posY;
    public int width;
    public int height;
    /**
     * Order is {left, top, right, bottom}. Above the feet, y offsets are negative because y grows
     * downward.
     */
    public int bounds[] = new int[4];
    public int action;
    public int frame;

    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }
}
