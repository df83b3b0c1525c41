package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import dialog.DialogPlayer;
import tools.Animation;
import tools.ScreenMetrics;
import ui.game.GameEngine;
import ui.game.GameScene;

/**
 * Parses a binary scene resource into interface tables and a map of actors keyed by their id
 * string; one instance serves one loaded scene until release().
 */
public final class SceneLoader {

	/** In interfaces */
	public int inInterfaces[][] = null;

	/** Out interfaces */
	public int outInterfaces[][] = null;

	/** Out links */
	public int outLinks[][] = null;

	/** Actors */
	public Hashtable npcs = null;

	/** Actors cache */
	public Hashtable cache = null;

	/** Animated actor number */
	public byte animatedCount = 0;

	/** Animation file names of the loaded actors */
	public String npcNames[];

	/* Temp vars for scene loading ================== */

	/** Temp var for actor x offset */
	public int baseX = 0;

	/** Temp var for actor y offset */
	public int baseY = 0;

	/** Temp var for animation row count */
	public int rowCount = 0;

	/** Temp var for animation col count */
	public int colCount = 0;

	/** Temp var for actor type */
	public int actionType = 0;

	/** Constructor */
	public SceneLoader() {
		npcs = new Hashtable();
		cache = new Hashtable();
	}

	/** Load scene file */
	public final void loadScene(String scene) throws Exception {
		InputStream dis = null;
		DataInputStream dis2 = null;
		String scenestr = null;
		dis = GameEngine.openResource(new Object().getClass(), scene);
		dis2 = new DataInputStream(dis);
		scenestr = null;

		// Read scene
		scenestr = dis2.readUTF();
		// The stream must open with a "SceneB" marker; any other first string aborts loading
		// before sections are read.
		if (!scenestr.startsWith("SceneB"))
			throw new IllegalStateException("scene file error");
		// Sections are read until a string starting with "SceneE"; a tag matching none of the
		// known prefixes is skipped without consuming its body, so later reads would misalign.
		while (true) {
			scenestr = dis2.readUTF();
			if (scenestr.startsWith("SceneE"))
				break;
			if (scenestr.startsWith("IInterfaceB"))
				readInInterfaces(dis2);
			else if (scenestr.startsWith("OInterfaceB"))
				readOutInterfaces(dis2);
			else if (scenestr.startsWith("NPCB"))
				readNpcs(dis2);
			else if (scenestr.startsWith("DialogB"))
				DialogPlayer.load(dis2);
		}
		dis2.close();
		dis2 = null;
		dis = null;
		scenestr = null;
		System.gc();
	}

	/** Read in interfaces */
	private void readInInterfaces(DataInputStream dis) throws Exception {
		// The count is a signed byte, so a stored value above 127 becomes negative and the array
		// allocation throws.
		inInterfaces = new int[dis.readByte()][3];
		for (int i = 0; i < inInterfaces.length; i++) {

			// Tag
			inInterfaces[i][0] = dis.readByte();

			// Interface from scene tg
			inInterfaces[i][1] = dis.readByte();

			// Interface from orientation
			inInterfaces[i][2] = dis.readByte();
		}
	}

	/** Read out interfaces */
	private void readOutInterfaces(DataInputStream dis) throws Exception {
		// Each out interface gets its own link list; outLinks stays index-aligned with
		// outInterfaces.
		outInterfaces = new int[dis.readByte()][3];
		outLinks = new int[outInterfaces.length][];
		for (int i = 0; i < outInterfaces.length; i++) {

			// Orientation
			outInterfaces[i][0] = dis.readByte();

			// Interface description
			outInterfaces[i][1] = dis.readByte() - 1;

			// Reserved
			outInterfaces[i][2] = dis.readByte();

			// Links
			outLinks[i] = new int[dis.readByte()];
			for (int j = 0; j < outLinks[i].length; j++)
				outLinks[i][j] = dis.readByte();
			// An empty link list is stored as null rather than a zero-length array, so readers
			// must null-check.
			if (outLinks[i].length == 0)
				outLinks[i] = null;

		}
	}

	/** Read actor data */
	private void readNpcs(DataInputStream dis) throws Exception {
		int count = dis.readByte();
		npcNames = new String[count];
		int cacheType = -1;
		for (int i = 0; i < count; i++) {

			// Read actor id
			String actorId = dis.readUTF().trim();

			// Read position offset
			baseX = dis.readByte() << ScreenMetrics.scaleShift;
			// Offsets are scaled by the screen shift, e.g. a stored 10 with scaleShift 1 gives 20.
			baseY = dis.readByte() << ScreenMetrics.scaleShift;

			// Animating type of actor
			actionType = dis.readByte();

			// Use cache?
			String fileName = dis.readUTF();
			// A later actor reusing an earlier file name shares that actor's animation instead of
			// loading it again.
			cacheType = indexOfName(i, fileName);

			// Set name
			npcNames[i] = fileName;

			// Read animation frames
			rowCount = dis.readByte();
			colCount = dis.readByte();

			// Count animating actors
			if (actionType > 0)
				animatedCount++;

			// Create actor
			Element actor = new Element(actionType, rowCount, colCount, Integer
					.parseInt(actorId));
			if (cacheType == -1) {
				// The last four characters of the file name are dropped, so a name like "walk.xyz"
				// yields "walk".
				actor.sprite = new Animation("/AnmiationBin/"
						+ fileName.substring(0, fileName.length() - 4),
						"/AnmiationImg/"
								+ fileName.substring(0, fileName.length() - 4)
								+ ".png", 0);
			} else
				actor.sprite = ((Element) npcs.get(Integer
						.toString(cacheType + 41))).sprite;

			// Load actor data
			actor.load(dis, baseX, baseY);

			// Add actor to npc list
			npcs.put(actorId, actor);
			// Actors not active in the current mission keep the action their record sets.
			if (actor.isActive(GameScene.mission)) {
				// Mission state 5 switches the actor to action 1
				if (actor.getState(GameScene.mission) == 5)
					actor.action = 1;
				else
					actor.action = 0;
			}
		}
	}

	/* Misc methods ================ */

	/** Get actors from cache */
	private int indexOfName(int index, String name) {
		// Only names before index are searched, so the first occurrence wins and an actor never
		// matches itself.
		for (int i = 0; i < index; i++)
			if (npcNames[i].equals(name))
				return i;
		return -1;
	}

	/** Release scene data */
	public final void release() {
		// After release() the maps are null, so this instance cannot load another scene.
		npcs.clear();
		cache.clear();
		npcs = null;
		cache = null;
		inInterfaces = null;
		outInterfaces = null;
		outLinks = null;
	}
}
