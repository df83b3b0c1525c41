package elements;

import java.io.DataInputStream;

import tools.Animation;
import tools.DrawUtil;

/**
 * A scene NPC or object. It stands on the tile its scene record names; talking to it offers the
 * quests of cellKeys (dialog texts[i]), completes those of checkKeys (doneTexts[i], else
 * failTexts[i] or idleText) and otherwise shows idleText. A wanderRange above 0 makes it walk
 * within that many tiles of its home.
 */
public class Element extends Actor {

	public Animation sprite;

	/** Sequence rows of its animation; more than 2 means it can turn to face the hero. */
	public int slotCount;

	public int wanderRange;

	public int homeX, homeY;

	public int waitTimer, direction = 5, lastDirection, steps;

	/** Mission cell whose state poses this element ("" for none). */
	public String missionKey;

	public String cellKeys[], texts[];

	public String checkKeys[], doneTexts[], failTexts[];

	public String idleText;

	public Element(int actionType, int rowCount, int colCount, int id) {
		// Only the first two arguments are kept; colCount and id are not stored.
		wanderRange = actionType;
		slotCount = rowCount;
	}

	public void load(DataInputStream in, int baseX, int baseY) throws Exception {
		// The two signed bytes offset the element from the base. Home is remembered so wandering
		// can stay within wanderRange of it.
		setPosition(baseX + in.readByte(), baseY + in.readByte());
		homeX = posX;
		homeY = posY;
		width = in.readByte();
		height = in.readByte();
		// Hit box offsets, in Actor's order: left, top, right, bottom.
		for (int i = 0; i < 4; i++)
			bounds[i] = in.readByte();
		action = in.readByte();
		missionKey = in.readUTF();
		int n = in.readByte();
		cellKeys = new String[n];
		texts = new String[n];
		for (int i = 0; i < n; i++) {
			cellKeys[i] = in.readUTF();
			texts[i] = in.readUTF();
		}
		n = in.readByte();
		checkKeys = new String[n];
		doneTexts = new String[n];
		for (int i = 0; i < n; i++) {
			checkKeys[i] = in.readUTF();
			doneTexts[i] = in.readUTF();
		}
		// failTexts has its own count, so it may be shorter than checkKeys.
		failTexts = new String[in.readByte()];
		for (int i = 0; i < failTexts.length; i++)
			failTexts[i] = in.readUTF();
		idleText = in.readUTF();
	}

	public boolean isActive(MissionScenes mission) {
		// Active only while the mission holds an entry under missionKey.
		return mission.scenes.get(missionKey) != null;
	}

	public int getState(MissionScenes mission) {
		// Call only when isActive holds. Otherwise the entry is null and reading state throws
		// NullPointerException.
		return ((Cell) mission.scenes.get(missionKey)).state;
	}

	public void face(int dir) {
		action = dir;
	}

	public void move(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	public static int randomSteps() {
		// Between 4 and 16 steps, both included.
		return DrawUtil.randomInt(4, 16);
	}
}
