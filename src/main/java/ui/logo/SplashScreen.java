/*
 * Shows a logo image for 40 frames, then a prompt on which the left or right softkey sets
 * GameConfig.musicOn. A softkey press also sets the shared GameConfig.fading flag. From then on,
 * update grows wipeStep each frame and paint draws a black striped wipe over the screen. When
 * wipeStep reaches 16, the canvas switches to screen 7. load must run first so that logoImage is
 * set, and release drops the image.
 */
package ui.logo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameConfig;
import tools.DrawUtil;
import tools.ScreenMetrics;
import ui.Screen;

public final class SplashScreen extends Screen {
    /**
     * Counted in update and read in paint, so the switch to the prompt happens on the first paint
     * after 40 updates.
     */
    private int frames = 0;
    private Image logoImage = null;

    private int phase = 0; // 0: logo display, -1: audio choice
    /**
     * Width in pixels of each wipe stripe, from 0 to 16; at 16 the 16-pixel-spaced stripes meet
     * and the screen is fully black.
     */
    private int wipeStep = 0;
    private boolean wipeHorizontal = false;

    public SplashScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final boolean load() {
        logoImage = DrawUtil.loadImage("/logo/slogo.png");
        DrawUtil.reset();
        phase = 0;
        return true;
    }

    public final void paint(Graphics g) {
        if (phase == -1) {
            // Audio choice screen
            g.setFont(DrawUtil.font);
            g.setColor(0);
            g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
            g.setColor(0xFFFFFF);
            g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3", ScreenMetrics.centerX, ScreenMetrics.centerY, 17);
            g.drawString("\u662f", 0, ScreenMetrics.height, 36);
            g.drawString("\u5426", ScreenMetrics.width, ScreenMetrics.height, 40);
        } else {
            // Logo display
            g.setColor(GameConfig.layoutStyle == 2 ? 0x99CC00 : 0xFFFFFF);
            g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
            if (frames < 40) {
                g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                g.drawImage(logoImage, ScreenMetrics.centerX, ScreenMetrics.centerY, 3);
            } else {
                // The phase changes here rather than in update, so onKey ignores softkeys until
                // the logo has been painted past its last frame.
                phase = -1;
            }
        }
        // fading doubles as the "choice made" flag here, so the wipe only runs after a
        // softkey press.
        if (GameConfig.fading) drawWipe(g);
    }

    public final void update() {
        frames++;
        if (GameConfig.fading) {
            if (wipeStep < 16) {
                wipeStep++;
            } else {
                // Reached only once the wipe covers the whole screen, and it repeats on every
                // later update while this screen is still current.
                canvas.setScreen(7);
            }
        }
    }

    public final void onKey(int keyCode) {
        if (phase != -1) return;
        switch (keyCode) {
            case -6: // Left softkey - Sound ON
                GameConfig.musicOn = true;
                // The guard keeps a second press from restarting the wipe or re-rolling its
                // direction, while the sound choice still takes the latest press.
                if (!GameConfig.fading) {
                    GameConfig.fading = true;
                    GameConfig.fadingIn = false;
                    wipeHorizontal = DrawUtil.randomInt(0, 100) <= 50;
                }
                break;
            case -7: // Right softkey - Sound OFF
                GameConfig.musicOn = false;
                if (!GameConfig.fading) {
                    GameConfig.fading = true;
                    GameConfig.fadingIn = false;
                    wipeHorizontal = DrawUtil.randomInt(0, 100) <= 50;
                }
                break;
        }
    }

    public final void onKeyRelease(int keyCode) {}

    private void drawWipe(Graphics g) {
        g.setColor(0);
        if (wipeHorizontal) {
            // The one extra stripe covers any remainder; for example, a width of 176 gives 12
            // stripes starting at x = 0 up to x = 176.
            for (int i = 0; i < (ScreenMetrics.width >> 4) + 1; i++) {
                g.setClip(i << 4, 0, wipeStep, ScreenMetrics.height);
                g.fillRect(i << 4, 0, wipeStep, ScreenMetrics.height);
            }
        } else {
            for (int i = 0; i < (ScreenMetrics.height >> 4) + 1; i++) {
                g.setClip(0, i << 4, ScreenMetrics.width, wipeStep);
                g.fillRect(0, i << 4, ScreenMetrics.width, wipeStep);
            }
        }
    }

    public final void onPointer(int x, int y) {}

    public final void release() {
        logoImage = null;
        System.gc();
    }

    public final void resume() {}
    public final void hide() {}
}
