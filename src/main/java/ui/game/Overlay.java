package ui.game;

/**
 * Whether an overlay covers the tutorial; none is shown, so keys always reach it.
 */
public final class Overlay
{

    /**
     * Returning false lets every key reach the tutorial.
     */
    public static boolean isVisible()
    {
        return false;
    }
}
