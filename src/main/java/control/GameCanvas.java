/*
 * Drives the game's full-screen canvas: the constructor starts a thread that ticks about every 77
 * ms, updating and repainting whichever Screen sits in the static currentScreen, while key and
 * pointer events are translated and forwarded to that same screen. The static flags running and
 * anyKeyPending gate both the loop and the input. Hiding the canvas clears both flags, and paint
 * then shows a centered prompt until a key press resumes the current screen. setScreen shows the
 * loading screen while it builds the requested one.
 */
package control;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import tools.ScreenMetrics;
import ui.LoadingScreen;
import ui.Screen;
import ui.game.GameEngine;
import ui.game.GameScene;
import ui.game.TutorialScene;
import ui.intro.IntroScreen;
import ui.logo.SplashScreen;
import ui.menu.MainMenu;

public final class GameCanvas extends FullCanvas implements Runnable
{

    /**
     * The loading screen and the splash screen are loaded before the thread starts, so the first
     * tick never finds currentScreen null.
     */
    public GameCanvas(GameMIDlet gamemidlet)
    {
        painting = false;
        loadingScreen = null;
        gameThread = null;
        midlet = null;
        frameDelay = 77;
        looping = false;
        frameCounter = 0;
        midlet = gamemidlet;
        loadingScreen = new LoadingScreen(this);
        loadingScreen.load();
        currentScreen = new SplashScreen(this);
        currentScreen.load();
        gameThread = new Thread(this);
        gameThread.start();
    }

    private static void updateScreen()
    {
        // While anyKeyPending is false the current screen is frozen behind the prompt that paint
        // draws.
        if(!anyKeyPending)
            return;
        currentScreen.update();
        return;

    }

    /**
     * The first press after a hide only resumes the game: it sets both flags and calls resume, and
     * the key itself is not forwarded.
     */
    protected final void keyPressed(int i)
    {
        if(!anyKeyPending)
        {
            anyKeyPending = true;
            GameCanvas.running = true;
            currentScreen.resume();
            return;
        }
        // While fading is set, key input is ignored entirely.
        if(GameConfig.fading)
        {
            return;
        } else
        {
            currentScreen.onKey(mapKey(i));
            return;
        }
    }

    protected final void keyReleased(int i)
    {
        if(GameConfig.fading)
        {
            return;
        } else
        {
            currentScreen.onKeyRelease(mapKey(i));
            return;
        }
    }

    /**
     * Folds raw key codes onto one code set. '*' and '#' act as -6 and -7, codes -1 to -5 pass
     * through, and the letters M, N, O, F, G, H, I, V and W become digits 1 to 9. For example 'G'
     * (71) becomes '5' (53). Any other code, including letters not listed, yields 0.
     */
    private static int mapKey(int i)
    {
        switch(i)
        {
        default:
            return 0;

        case -6: // '\uFFFA'
        case 42: // '*'
            return -6;

        case -7: // '\uFFF9'
        case 35: // '#'
            return -7;

        case -1: // '\uFFFF'
            return -1;

        case -2: // '\uFFFE'
            return -2;

        case -5: // '\uFFFB'
            return -5;

        case -4: // '\uFFFC'
            return -4;

        case -3: // '\uFFFD'
            return -3;

        case 48: // '0'
            return 48;

        case 49: // '1'
        case 77: // 'M'
            return 49;

        case 50: // '2'
        case 78: // 'N'
            return 50;

        case 51: // '3'
        case 79: // 'O'
            return 51;

        case 52: // '4'
        case 70: // 'F'
            return 52;

        case 53: // '5'
        case 71: // 'G'
            return 53;

        case 54: // '6'
        case 72: // 'H'
            return 54;

        case 55: // '7'
        case 73: // 'I'
            return 55;

        case 56: // '8'
        case 86: // 'V'
            return 56;

        case 57: // '9'
        case 87: // 'W'
            return 57;


        }
    }

    /**
     * The canvas shows loadingScreen at once, and loadingScreen is loaded again. The new screen is
     * only kept in nextScreen here, and the old one is kept in previousScreen.
     */
    public final void setScreen(int i)
    {
        previousScreen = currentScreen;
        currentScreen = loadingScreen;
        nextScreen = createScreen(i);
        loadingScreen.load();
    }

    /**
     * Ids 3 and 9 both build a main menu. Ids 2, 5, 6 and 8, and any unknown id, return the shared
     * loadingScreen instead of a new screen.
     */
    private Screen createScreen(int i)
    {
        switch(i)
        {
        case 2: // '\002'
        case 5: // '\005'
        case 6: // '\006'
        case 8: // '\b'
        default:
            return loadingScreen;

        case 9: // '\t'
        case 3: // '\003'
            return new MainMenu(this);

        case 10: // '\n'
            return new TutorialScene(this);

        case 1: // '\001'
            return new SplashScreen(this);

        case 4: // '\004'
            return new GameScene(this);

        case 7: // '\007'
            return new IntroScreen(this);
        }
    }

    protected final void showNotify()
    {
        if(GameCanvas.running)
        {
            return;
        } else
        {
            GameCanvas.running = true;
            return;
        }
    }

    public final void hideNotify()
    {
        if(!GameCanvas.running)
            return;
        // If GameEngine.busy is set, the hide is ignored and the game keeps running.
        if(!GameEngine.busy)
        {
            GameCanvas.running = false;
            GameCanvas.anyKeyPending = false;
            currentScreen.hide();
        }
    }

    /**
     * Appends scoreHigh and then score as decimal text with no separator. For example, scoreHigh 0
     * and score 42 give "042".
     */
    public static String getScoreText()
    {
        StringBuffer stringbuffer = new StringBuffer(20);
        stringbuffer.append(GameConfig.scoreHigh);
        stringbuffer.append(GameConfig.score);
        String s = stringbuffer.toString();
        return s;
    }

    public final void run()
    {
        looping = true;
        do
        {
            // stop clears looping, which ends this loop at the start of the next pass.
            if(!looping)
                break;
            Object obj = null;
            long l = 0L;
            Object obj1 = null;
            long l1 = GameEngine.now();
            // No update or repaint happens while paint is still drawing the previous frame.
            if(GameCanvas.running && !painting)
            {
                frameCounter++;
                // At a 77 ms frame time, 13 frames take about 1001 ms, so score rises by about one
                // per second when the loop keeps pace.
                if(frameCounter >= 13)
                {
                    GameConfig.score++;
                    frameCounter = 0;
                    // score is not reset here, so once it reaches 0x3b9aca00 (1,000,000,000),
                    // scoreHigh also rises on every later increment.
                    if(GameConfig.score >= 0x3b9aca00)
                        GameConfig.scoreHigh++;
                }
                updateScreen();
                repaint();
                serviceRepaints();
            }
            Object obj2 = null;
            long l2 = 0L;
            Object obj3 = null;
            long l3;
            // Sleeps only for what is left of the frame time. If a tick took 30 ms, it sleeps 47
            // ms; if it took 77 ms or more, it does not sleep at all.
            if((l3 = GameEngine.now() - l1) < (long)frameDelay)
                try
                {
                    Thread.sleep((long)frameDelay - l3);
                }
                catch(Exception exception)
                {
                    logError(exception);
                }
        } while(true);
    }

    private static void logError(Exception e)
    {
        e.toString();
    }

    public final void stop()
    {
        looping = false;
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g)
    {
        // The run loop reads this flag to skip ticks while a frame is being drawn.
        painting = true;
        if(!anyKeyPending)
        {
            g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
            g.setColor(0);
            g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
            g.setColor(0xffffff);
            // Anchor 17 is HCENTER plus TOP, so the prompt's top edge sits at centerY and the text
            // is centered horizontally.
            g.drawString("\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", ScreenMetrics.centerX, ScreenMetrics.centerY, 17);
        } else
        {
            g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
            currentScreen.paint(g);
            // The clip is reset again after the screen paints, so a clip set by the screen does
            // not carry into the next frame.
            g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        }
        painting = false;
    }

    protected final void pointerPressed(int i, int j)
    {
        // A tap within 50 px of the left edge and 60 px of the bottom acts as soft key -6, and the
        // same area on the right acts as -7. On a 240x320 screen, a tap at (20, 300) gives -6. Any
        // other tap goes to the screen even while the game is paused.
        if(i < 50 && j > ScreenMetrics.height - 60)
        {
            keyPressed(-6);
            return;
        }
        if(i > ScreenMetrics.width - 50 && j > ScreenMetrics.height - 60)
        {
            keyPressed(-7);
            return;
        } else
        {
            currentScreen.onPointer(i, j);
            return;
        }
    }

    public static Screen currentScreen = null;
    public static Screen nextScreen = null;
    public static Screen previousScreen = null;
    public boolean painting;
    public Screen loadingScreen;
    private Thread gameThread;
    private GameMIDlet midlet;
    public static boolean anyKeyPending = true;
    public static boolean running = false;
    private int frameDelay;
    private boolean looping;
    private int frameCounter;

}
