/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image with
 * the Nokia flips and 180-degree turn through MIDP 2.0 Graphics.drawRegion and Sprite transforms.
 * Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_180 = 180;

    private final Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        // A 90 or 270 degree turn is ignored in this stub, unlike Nokia's DirectGraphics, which
        // rotates the image.
        if((manipulation & 0x1ff) == ROTATE_180)
        {
            flipH = !flipH;
            flipV = !flipV;
        }
        int transform = Sprite.TRANS_NONE;
        if(flipH && flipV)
            transform = Sprite.TRANS_ROT180;
        else if(flipH)
            transform = Sprite.TRANS_MIRROR;
        else if(flipV)
            transform = Sprite.TRANS_MIRROR_ROT180;
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
