/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP 2.0
 * Graphics in a DirectGraphics. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
