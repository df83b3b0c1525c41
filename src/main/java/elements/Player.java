package elements;

import javax.microedition.lcdui.Image;

import tools.Animation;
import tools.DrawUtil;

/**
 * The hero on the field map. Its animation holds the walk (actions 0-3), the armed walk (4-7) and
 * the attack (8-11); action % 4 is the facing: 0 up, 1 down, 2 left, 3 right.
 */
public final class Player extends Creature
{

    /** 13x13 digits 0-9: damage dealt and the combo count. */
    public Image damageDigits;
    /** 13x13 digits 0-9: damage taken. */
    public Image hurtDigits;
    /** The hit effect drawn over a struck monster: a strip of 40x28 cells. */
    public Image hitEffectImage;

    public Player(int w, int h, int type)
    {
        super(w, h, type);
        this.sprite = new Animation("/AnmiationBin/hero", "/AnmiationImg/hero.png", 0);
        this.damageDigits = DrawUtil.loadImage("/game/damagenum.png");
        this.hurtDigits = DrawUtil.loadImage("/game/hurtnum.png");
        this.hitEffectImage = DrawUtil.loadImage("/game/hiteffect.png");
    }

    /**
     * The hit box reaches from top to bottom pixels above the feet and is w wide, centred on posX,
     * or starting at posX when fromLeft is set.
     */
    public void setBounds(int bottom, int top, int w, boolean fromLeft)
    {
        // With w 20 the box runs from -10 to 10 around posX. With fromLeft set it runs from 0 to
        // 20.
        this.bounds[0] = fromLeft ? 0 : -(w >> 1);
        // Offsets are negated because y grows downward. top 40 and bottom 4 span from 40 to 4
        // pixels above the feet.
        this.bounds[1] = -top;
        this.bounds[2] = this.bounds[0] + w;
        this.bounds[3] = -bottom;
    }

    public void release()
    {
        if (this.sprite != null)
        {
            this.sprite.release();
        }
        // Everything is dropped here, so the player cannot be drawn again after release without a
        // new Player.
        this.sprite = null;
        this.damageDigits = null;
        this.hurtDigits = null;
        this.hitEffectImage = null;
    }
}
