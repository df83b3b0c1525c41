/*
 * Advances a screen switch from update: when GameCanvas.nextScreen names another screen, it
 * releases GameCanvas.previousScreen unless that is this screen or the incoming one, clears it,
 * and loads the next screen, while paint blanks the display black.
 */
package ui;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import tools.ScreenMetrics;

/**
 * Shown while GameCanvas switches screens: releases the previous screen, loads the next one and
 * installs it.
 */
public final class LoadingScreen extends Screen
{

    public LoadingScreen(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final boolean load()
    {
        return true;
    }

    public final void update()
    {
        Screen next = GameCanvas.nextScreen;
        if(next == null || next == this)
            return;
        if(GameCanvas.previousScreen != null && GameCanvas.previousScreen != this && GameCanvas.previousScreen != next)
            GameCanvas.previousScreen.release();
        GameCanvas.previousScreen = null;
        // A false result leaves nextScreen set, so the next update calls load again;
        // previousScreen is already null by then, so nothing is released twice.
        if(next.load())
        {
            GameCanvas.nextScreen = null;
            GameCanvas.currentScreen = next;
        }
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    }

    public final void onKey(int keyCode)
    {
    }

    public final void onKeyRelease(int keyCode)
    {
    }

    public final void onPointer(int x, int y)
    {
    }

    public final void hide()
    {
    }

    public final void resume()
    {
    }

    public final void release()
    {
    }
}
