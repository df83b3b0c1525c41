package control;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import ui.Screen;

/**
 * Boots control.GameMIDlet in MicroEmulator's headless phone, in this JVM and class loader, and
 * presses keys on the game's canvas as the phone would.
 */
public final class GameBoot
{

    public static GameMIDlet midlet;
    public static GameCanvas canvas;

    public static void start() throws Exception
    {
        Thread phone = new Thread(new Runnable() {
            public void run()
            {
                // The system class loader keeps the game's static fields the same ones this class
                // reads; the phone screen is 240 by 320.
                Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "control.GameMIDlet"});
            }
        });
        // A daemon thread, so the phone never keeps the JVM alive after the tests end.
        phone.setDaemon(true);
        phone.start();
        // Polls every 50 ms for up to 20 s until the MIDlet exists and its canvas field is set.
        long end = System.currentTimeMillis() + 20000;
        while(canvas == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            Object current = MIDletBridge.getCurrentMIDlet();
            if(current instanceof GameMIDlet)
            {
                Field f = GameMIDlet.class.getDeclaredField("canvas");
                f.setAccessible(true);
                midlet = (GameMIDlet)current;
                canvas = (GameCanvas)f.get(current);
            }
        }
        // Fails here rather than handing later calls a null canvas.
        if(canvas == null)
            throw new IllegalStateException("the game did not start");
    }

    /** Presses and releases a key, as the phone delivers it. */
    public static void press(int key) throws Exception
    {
        call("keyPressed", key);
        call("keyReleased", key);
    }

    /**
     * Calls the canvas's key method on the phone's event thread, as the phone delivers keys:
     * serialized with painting.
     */
    public static void call(String method, int key) throws Exception
    {
        final Method m = GameCanvas.class.getDeclaredMethod(method, new Class[] {int.class});
        m.setAccessible(true);
        final Object[] args = {new Integer(key)};
        final Throwable[] failure = {null};
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs the key on the phone's event thread; the latch makes this call return
        // only after it has run.
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run()
            {
                try
                {
                    m.invoke(canvas, args);
                }
                catch(Throwable t)
                {
                    // Kept and rethrown on the test thread, so a failing key handler fails the
                    // test.
                    failure[0] = t;
                }
                done.countDown();
            }
        });
        // Bounded at 10 s, so a stuck event thread fails the test instead of hanging it.
        if(!done.await(10, java.util.concurrent.TimeUnit.SECONDS))
            throw new AssertionError("the phone did not deliver the key");
        if(failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    /** Waits until the current screen is of the given class. */
    public static Screen waitForScreen(Class type, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(System.currentTimeMillis() < end)
        {
            if(type.isInstance(GameCanvas.currentScreen))
                return GameCanvas.currentScreen;
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getName() + " on screen but " + GameCanvas.currentScreen);
    }

    /** Waits until the condition holds, and fails after ms. */
    public static void waitUntil(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while(!condition.getAsBoolean())
        {
            // The deadline is checked only after the condition, so a condition already true never
            // times out.
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits a number of game frames. */
    public static void frames(int n) throws InterruptedException
    {
        // About 77 ms a frame plus 40 ms slack: frames(2) sleeps 194 ms.
        Thread.sleep(77L * n + 40);
    }

    /** The main menu's state: 6 the menu, 0 the purchase notice, 2 sound, 3 help, 8 about. */
    public static int state(ui.menu.MainMenu menu) throws Exception
    {
        return ((Integer)get(menu, "state")).intValue();
    }

    public static Object get(Object target, String field) throws Exception
    {
        // getDeclaredField looks only at the target's own class, never its superclasses.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Boots the game and walks the start to the main menu with music off. */
    public static ui.menu.MainMenu toMainMenu() throws Exception
    {
        return toMainMenu(false);
    }

    /**
     * The same; with purchased, the purchase flag is first written through the game's own
     * RecordStorage, as a paid purchase leaves it.
     */
    public static ui.menu.MainMenu toMainMenu(boolean purchased) throws Exception
    {
        start();
        if(purchased)
        {
            control.rms.RecordStorage.createStore(4);
            new control.rms.RecordStorage().saveFlag(true);
        }
        ui.logo.SplashScreen splash = (ui.logo.SplashScreen)waitForScreen(ui.logo.SplashScreen.class, 10000);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for phase -1; on timeout it goes on, and the next screen wait fails
        // instead.
        while(((Integer)get(splash, "phase")).intValue() != -1 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // The right soft key leaves the splash.
        press(-7);
        waitForScreen(ui.intro.IntroScreen.class, 10000);
        // The next key is pressed only after the fade ends.
        waitUntil(() -> !GameConfig.fading, 5000);
        press(-7);
        ui.menu.MainMenu menu = (ui.menu.MainMenu)waitForScreen(ui.menu.MainMenu.class, 10000);
        waitUntil(() -> !GameConfig.fading, 5000);
        return menu;
    }

    /** From the main menu: new game, the tutorial skipped with the right soft key. */
    public static ui.game.GameScene toGameScene() throws Exception
    {
        toMainMenu(true);
        press(-5);
        waitForScreen(ui.game.TutorialScene.class, 10000);
        // Waits up to 15 s for scene 1 with no fade before skipping.
        waitUntil(() -> ui.game.GameScene.currentScene == 1 && !GameConfig.fading, 15000);
        press(-7);
        return (ui.game.GameScene)waitForScreen(ui.game.GameScene.class, 10000);
    }

    /** A new game played to the town: the opening cartoon confirmed line by line. */
    public static ui.game.GameScene toTown() throws Exception
    {
        ui.game.GameScene game = toGameScene();
        long end = System.currentTimeMillis() + 60000;
        // Confirms every two frames until scene 1, no fade and a loaded map; fails after 60 s.
        while(!(ui.game.GameScene.currentScene == 1 && !GameConfig.fading && game.gameMap != null))
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the opening cartoon did not reach the town");
            press(-5);
            frames(2);
        }
        return game;
    }

    /** Holds a key down for n game frames, then releases it. */
    public static void hold(int key, int n) throws Exception
    {
        call("keyPressed", key);
        frames(n);
        call("keyReleased", key);
        // One more frame, so the release is seen before the next key.
        frames(1);
    }

    /** The current screen painted into an image: 0xAARRGGBB pixels, row by row. */
    public static int[] screen() throws Exception
    {
        // Sized to the screen, so pixel (x, y) lands at index y * width + x.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(tools.ScreenMetrics.width, tools.ScreenMetrics.height);
        GameCanvas.currentScreen.paint(image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }
}
