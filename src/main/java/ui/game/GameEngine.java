package ui.game;

import java.io.InputStream;

import billing.SmsBilling;
import control.GameCanvas;
import control.GameConfig;
import control.GameMIDlet;

/**
 * Starts the game on its own thread, then sends the SMS purchase messages that the main menu and
 * the in-game paid items (GameMenu) ask for through the billing service.
 */
public final class GameEngine extends Thread
{

    /**
     * mode is not used.
     */
    public GameEngine(GameMIDlet midlet, int mode)
    {
        GameEngine.midlet = midlet;
    }

    public void run()
    {
        // Screens are built on this thread before the canvas is shown.
        midlet.createScreens();
        midlet.showCanvas();
        while(true)
        {
            // smsActive stays set for every message of one purchase. smsSending is raised per
            // message by GameMenu and cleared here once it is sent.
            if(smsActive && smsSending)
                sendPurchase();
            try
            {
                // Polls every 50 ms; an interrupt ends the thread.
                Thread.sleep(50L);
            }
            catch(InterruptedException e)
            {
                return;
            }
        }
    }

    /**
     * Sends one message and records the answer: purchaseRequest says a message was answered,
     * purchaseDone that it was paid for.
     */
    private static void sendPurchase()
    {
        busy = true;
        // Blocks until the send returns. Every message uses levelNames[0] as its first argument
        // and levelTexts[0] as its second.
        purchaseDone = SmsBilling.send(GameConfig.levelNames[0], GameConfig.levelTexts[0]);
        // Set after purchaseDone. GameMenu.updateSystemMenu reads the answer once smsSending is
        // false and this is true.
        purchaseRequest = true;
        smsSending = false;
        busy = false;
    }

    public static long now()
    {
        return System.currentTimeMillis();
    }

    /**
     * Opens a resource of the game's jar; the class passed in is not used, as classes outside the
     * game cannot see its resources.
     */
    public static InputStream openResource(Class c, String path)
    {
        return GameEngine.class.getResourceAsStream(path);
    }

    public static boolean isLoaded()
    {
        // Always false.
        return false;
    }

    public static boolean isBusy()
    {
        return busy;
    }

    public static boolean isPaused()
    {
        return !GameCanvas.running;
    }

    public static boolean shouldKeepMusic()
    {
        // Same as isBusy: music is kept only while a purchase message is being sent.
        return busy;
    }

    /**
     * Called by HarvestPanel on every tick once its animation has ended. It only marks the smash
     * done, so the result stays on screen; GameMenu closes the panel on the next key.
     */
    public static void finishHarvest()
    {
        harvestDone = true;
    }

    /**
     * The running MIDlet; the in-game menu needs it for the score upload.
     */
    public static GameMIDlet midlet;
    public static boolean harvestDone = false;
    /**
     * True while a purchase message is being sent; the canvas then keeps running when hidden.
     */
    public static boolean busy = false;
    public static boolean smsActive = false;
    public static boolean smsSending = false;
    public static boolean purchaseRequest = false;
    public static boolean purchaseDone = false;
    public static boolean sendFailed = false;
    public static boolean purchaseConfirmed = false;
    public static boolean yesSelected = true;
    /**
     * The options saved in store 3 before the hint flag.
     */
    public static int settings[] = new int[0];
}
