/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2.0 Canvas that
 * switches itself to full-screen mode. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added in this stub, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
