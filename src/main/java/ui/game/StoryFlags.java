package ui.game;

/**
 * Story flags that cartoons raise when an init action sets a mission cell to 1. The mission
 * table counts its cells in one signed byte, so it holds at most 127.
 */
public final class StoryFlags
{

    /**
     * One flag per mission cell, indexed 0 to 126; index 127 or above throws.
     */
    public static boolean[] flags = new boolean[127];

    /**
     * Whether actor placement is held back; nothing holds it, so it is always false.
     */
    public static boolean isBlocked()
    {
        return false;
    }
}
