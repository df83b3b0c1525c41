package tools;

import javax.microedition.lcdui.Graphics;

import elements.Player;
import elements.UnitState;
import ui.game.Monster;

/**
 * One cast of a hero skill: its animation (sequence 0) plays once at the hero, shakes the screen
 * and strikes once, on its middle frame. Kind 0 (skill 1) strikes all around the hero, kind 1
 * (skill 2) in front of the hero's facing.
 */
public final class SkillAnimation
{

    public int kind;
    private Animation animation;
    private Player owner;
    private boolean finished = false;
    private boolean struck = false;

    public SkillAnimation(String bin, String img, int kind, Player owner)
    {
        this.animation = new Animation(bin, img, 0);
        this.animation.setSequence(0);
        this.kind = kind;
        this.owner = owner;
    }

    /** The screen offset for this frame: it swings back and forth on every frame. */
    public int[] getShake()
    {
        // Even frames give (3, -2) and odd frames (-3, 2), so the screen swings every frame.
        int side = (this.animation.frameIndex & 1) == 0 ? 1 : -1;
        return new int[] { 3 * side, -2 * side };
    }

    /** Draws the current frame at the hero's feet and steps on; the wrap to frame 0 ends it. */
    public void draw(Graphics g, int x, int y)
    {
        if (this.finished)
        {
            return;
        }
        this.animation.draw(g, x, y);
        // Once finished, later draws do nothing and the hit frame can no longer fire.
        this.finished = this.animation.advance();
    }

    public boolean isFinished()
    {
        return this.finished;
    }

    public void release()
    {
        this.animation.release();
        this.animation = null;
        this.owner = null;
    }

    /** True once per cast, while the middle frame is showing. */
    public boolean isHitFrame()
    {
        if (this.struck || this.finished
                || this.animation.frameIndex < this.animation.sheet.sequenceIndices[0].length >> 1)
        {
            return false;
        }
        this.struck = true;
        return true;
    }

    /** {minX, maxX, minY, maxY} relative to the hero's feet, all exclusive. */
    public int[] getHitArea()
    {
        int tile = 1 << ScreenMetrics.tileShift;
        if (this.kind == 0)
        {
            // A square three tiles each way, ±96 pixels, around the feet.
            return new int[] { -3 * tile, 3 * tile, -3 * tile, 3 * tile };
        }
        switch (this.owner.action % 4)
        {
            case 0:
                return new int[] { -tile, tile, -4 * tile, tile >> 1 };
            case 1:
                return new int[] { -tile, tile, -(tile >> 1), 4 * tile };
            case 2:
                return new int[] { -4 * tile, tile >> 1, -tile, tile };
            default:
                return new int[] { -(tile >> 1), 4 * tile, -tile, tile };
        }
    }

    /**
     * Skill damage: the melee base hit doubled for kind 0 and one and a half times for kind 1.
     * Skills never miss, so a miss left over from a melee swing is cleared first.
     */
    public int calcDamage(Monster monster, UnitState unitState)
    {
        monster.active = false;
        monster.flashFrame = 0;
        // Minus binds tighter than the shift, so this is (2 * attack - defense) / 2 + 20. Attack
        // 50 and defense 30 give 35 + 20 = 55.
        int damage = ((unitState.attack << 1) - monster.defense >> 1) + 20;
        // With 55, kind 0 gives 110 and kind 1 gives 55 + 27 = 82.
        damage = this.kind == 0 ? damage << 1 : damage + (damage >> 1);
        // A defense well above twice the attack makes the base negative, so it is clamped to 0.
        return damage < 0 ? 0 : damage;
    }
}
