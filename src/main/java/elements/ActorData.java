package elements;

import java.io.DataInputStream;

import tools.Animation;

/**
 * One actor of a cartoon, built by CartoonLoader: its id and name, its animation, the two counts
 * given at creation (frames[0] the rows of sequences, frames[1] the frames of a walk cycle) and
 * its still pose state = {sequence, frame}, both 0-based.
 */
public class ActorData extends Actor
{

    public String id;
    public String name;
    public int[] frames = new int[2];
    public int[] state = new int[2];
    public Animation animation;

    /**
     * Both counts come in as signed bytes, so each is at most 127.
     */
    public ActorData(byte rows, byte cols)
    {
        frames[0] = rows;
        frames[1] = cols;
    }

    /**
     * Reads no bytes of its own: the record's fields were read by CartoonLoader. The actor stands
     * at tile (x, y), 32 pixels a tile, as command 18 places it, and its size is that of the
     * first region of /AnmiationBin/<picName>.
     */
    public void load(DataInputStream dis, String name, String picName, byte x, byte y) throws Exception
    {
        this.name = name;
        animation = new Animation("/AnmiationBin/" + picName, "/AnmiationImg/" + picName + ".png", 0);
        // Entries 2 and 3 of region 0 are its width and height.
        width = animation.sheet.frameRects[0][2];
        height = animation.sheet.frameRects[0][3];
        // Tiles become pixels, so tile (3, 2) is (96, 64).
        setPosition(x << tools.ScreenMetrics.tileShift, y << tools.ScreenMetrics.tileShift);
    }
}
