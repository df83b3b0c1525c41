package ui;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;

/**
 * One screen of the game; GameCanvas drives the current one each frame.
 */
public abstract class Screen
{

    /**
     * Set by each subclass's constructor.
     */
    protected GameCanvas canvas;

    /**
     * Builds the screen's resources; true once it is ready.
     */
    public abstract boolean load();

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void onKey(int keyCode);

    public abstract void onKeyRelease(int keyCode);

    public abstract void onPointer(int x, int y);

    /**
     * The canvas is hidden: stop the music.
     */
    public abstract void hide();

    /**
     * The first key after the canvas was hidden: restart the music.
     */
    public abstract void resume();

    /**
     * Frees the screen's resources once another screen replaces it.
     */
    public abstract void release();
}
