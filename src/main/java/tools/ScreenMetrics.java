package tools;

/**
 * Screen and tile geometry shared by every screen; GameMIDlet.loadConfig fills the sizes from the
 * configuration.
 */
public final class ScreenMetrics
{

    public static int width = 240;
    public static int height = 320;
    /**
     * Half of width and height; keep them in step when the sizes change.
     */
    public static int centerX = 120;
    public static int centerY = 160;
    /**
     * Tiles are 32 px, so positions shift by 5 to give tile indexes.
     */
    public static int tileShift = 5;
    /**
     * NPC base positions in scene files are stored in tiles.
     */
    public static int scaleShift = 5;
    /**
     * Size in tiles of the off-screen map buffer, one or two tiles larger than the screen.
     */
    public static int bufferCols = 0;
    public static int bufferRows = 0;
    /**
     * Offsets that centre a 240x320 layout on the real screen.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Tileset image name of each map id, loaded from /mapImage/<name>.png.
     */
    public static String mapNames[] = {
        "tile0", "tile1", "tile2", "tile3", "tile4", "tile5", "tile6", "tile7", "tile8", "tile9",
        "tile10", "tile11", "tile12", "tile13", "tile14", "tile15", "tile16", "tile17", "tile18", "tile19"
    };
}
