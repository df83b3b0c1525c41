/*
 * Holds the game's global state as public static fields: level and scene routing, loaded text,
 * fade flags, options, score counters and per-slot scores. The canvas, the loader and the save
 * code read and write these fields directly.
 */
package control;

import tools.SoundPlayer;

public final class GameConfig
{

    public GameConfig()
    {
    }

    public static int levelCount = 13;
    public static int cartoonId = 0;
    public static int entryPoint = 1;
    public static int returnScene = 0;
    public static int returnEntryPoint = 0;
    /**
     * While this is true, GameCanvas drops all key presses and releases.
     */
    public static boolean fading = false;
    public static boolean fadingIn = false;
    public static boolean returnToTitle = false;
    public static String levelNames[] = null;
    public static String levelTexts[] = null;
    public static String textSuffix = null;
    public static int layoutStyle = 0;
    public static int progressValue = 0;
    public static SoundPlayer controller = null;
    public static boolean musicOn = true;
    /**
     * There are 3 slots of 7 ints each. saveGame writes row slot in full, and loadSlot reads back
     * those first 7 ints.
     */
    public static int slotScores[][] = new int[3][7];

    static
    {
        (new boolean[1])[0] = false;
    }

    public static boolean hintsEnabled = true;
    public static int score = 0;
    public static int scoreHigh = 0;
    /**
     * saveGame sets this to player level times 2 plus 5 just before writing it.
     */
    public static int savedChecksum = 0;
    public static int unusedCounter = 0;
    public static int extraValue = 0;

}
