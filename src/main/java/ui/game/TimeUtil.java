package ui.game;

/**
 * The clock Monster reads for its respawn delay, and its draw and release guards (both false).
 */
public final class TimeUtil
{

    public static long now()
    {
        // Wall-clock time, so changing the device clock shifts any respawn delay.
        return System.currentTimeMillis();
    }

    public static boolean shouldSkipDraw()
    {
        return false;
    }

    public static boolean shouldSkipRelease()
    {
        return false;
    }
}
