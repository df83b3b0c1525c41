/*
 * Reads a binary cartoon resource made of tagged sections and stores each part in public fields
 * for other code to use. loadCartoon checks the CartoonB header, skips one byte, then hands each
 * tag string to a section reader until CartoonE. Strings that match no tag are read and skipped
 * one at a time. loadInitData walks the same file only as far as InitE. release clears and nulls
 * npcMap without recreating it, so actors cannot be loaded again afterwards.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import ui.game.GameEngine;

public final class CartoonLoader {

	/** Actor name list */
	public String npcNames[] = null;

	/** Actor list */
	public Hashtable npcMap = null;

	/** Preload condition */
	public Vector conditions[] = null;

	/** Init action */
	public Vector initActions[] = null;

	/** Init position */
	public int[] initPosition = null;

	/** Cartoon script */
	public Vector script = null;

	/** Set by init command 10 */
	public boolean pauseFlag = false;

	/** Delay time */
	public int delay = 0;

	/** Constructor */
	public CartoonLoader() {
		npcMap = new Hashtable();
	}

	/** Load cartoon file */
	public final void loadCartoon(String scene) throws Exception {
		InputStream dis = null;
		DataInputStream dis2 = null;
		String scenestr = null;
		dis = GameEngine.openResource(new Object().getClass(), scene);
		dis2 = new DataInputStream(dis);
		scenestr = null;

		// Read scene
		scenestr = dis2.readUTF();
		if (!scenestr.startsWith("CartoonB"))
			throw new IllegalStateException("scene file error");
		// One byte follows the header and is discarded, so the next readUTF starts at the first
		// section tag.
		dis2.readByte();
		while (true) {
			scenestr = dis2.readUTF();
			if (scenestr.startsWith("CartoonE"))
				break;

			// Each reader consumes its section up to and including its end tag, so the loop
			// resumes at the next section tag.
			if (scenestr.startsWith("ConditionB"))
				readConditions(dis2);
			else if (scenestr.startsWith("InitB"))
				readInitActions(dis2);
			else if (scenestr.startsWith("NPCB"))
				readNpcs(dis2);
			else if (scenestr.startsWith("ScriptB"))
				readScript(dis2);
		}
		dis2.close();
		dis2 = null;
		dis = null;
		scenestr = null;
		System.gc();
	}

	/** Load cartoon init data */
	public final void loadInitData(String scene) throws Exception {
		InputStream dis = null;
		DataInputStream dis2 = null;
		String scenestr = null;
		dis = GameEngine.openResource(new Object().getClass(), scene);
		dis2 = new DataInputStream(dis);
		scenestr = null;

		// Read scene
		scenestr = dis2.readUTF();
		if (!scenestr.startsWith("CartoonB"))
			throw new IllegalStateException("scene file error");
		dis2.readByte();
		while (true) {
			scenestr = dis2.readUTF();
			// Stops at the end of the init section, so actors and script are never read here. The
			// InitB branch reads only the delay, and the init command strings after it are skipped
			// as unmatched tags until InitE.
			if (scenestr.startsWith("InitE"))
				break;
			else if (scenestr.startsWith("ConditionB"))
				readConditions(dis2);
			else if (scenestr.startsWith("InitB"))
				readDelay(dis2);
		}
		dis2.close();
		dis2 = null;
		dis = null;
		scenestr = null;
		System.gc();
	}

	/** Read delay time only */
	private void readDelay(DataInputStream dis) throws Exception {
		delay = dis.readInt();
	}

	/** Read conditions */
	private void readConditions(DataInputStream dis) throws Exception {
		String String;
		int subStrIndex = 0;
		// Each call replaces the conditions. The two vectors run in parallel: index 0 holds ids,
		// index 1 holds destinations, and the same position pairs them.
		conditions = new Vector[2];
		conditions[0] = new Vector();
		conditions[1] = new Vector();
		while (!(String = dis.readUTF()).startsWith("ConditionE")) {
			subStrIndex = 0;
			subStrIndex = String.indexOf('(');
			// Only type 1 lines are kept. For example, "1(4,7)" stores "4" in conditions[0] and
			// "7" in conditions[1], both as strings.
			if (String.substring(0, subStrIndex).equals("1")) {
				String conditionsId = String.substring(subStrIndex + 1, String
						.indexOf(','));
				String destId = String.substring(String.indexOf(',') + 1,
						String.indexOf(')'));

				conditions[0].addElement(conditionsId);
				conditions[1].addElement(destId);
			}
		}
	}

	/** Read init actions */
	private void readInitActions(DataInputStream dis) throws Exception {
		String String;
		int subStrIndex = 0;
		initActions = new Vector[2];
		initActions[0] = new Vector();
		initActions[1] = new Vector();

		// The delay int comes before the command strings. loadInitData's readDelay reads this same
		// int.
		delay = dis.readInt();

		while (!(String = dis.readUTF()).startsWith("InitE")) {
			subStrIndex = 0;
			subStrIndex = String.indexOf('(');
			// For example, "2(10,20)" sets initPosition to {10, 20}. A later type 2 line replaces
			// it.
			if (String.substring(0, subStrIndex).equals("2")) {
				initPosition = new int[2];
				initPosition[0] = Integer.parseInt(String.substring(
						subStrIndex + 1, String.indexOf(',')));
				initPosition[1] = Integer.parseInt(String.substring(String
						.indexOf(',') + 1, String.indexOf(')')));
			} else if (String.substring(0, subStrIndex).equals("3")) {
				String actionsId = String.substring(subStrIndex + 1, String
						.indexOf(','));
				String stepId = String.substring(String.indexOf(',') + 1,
						String.indexOf(')'));

				initActions[0].addElement(actionsId);
				initActions[1].addElement(stepId);
			}
			else if (String.substring(0, subStrIndex).equals("10")) {
				pauseFlag = true;
			}
		}
	}

	/** Read actor data */
	private void readNpcs(DataInputStream dis) throws Exception {
		// The count is a signed byte, so a value above 127 reads as negative and the array
		// allocation throws.
		int count = dis.readByte();
		npcNames = new String[count];
		for (int i = 0; i < count; i++) {

			// Read actor id
			String actorId = dis.readUTF().trim();

			// Actor name
			String actorName = dis.readUTF();

			// Actor pic
			String actorPicName = dis.readUTF();

			// Actor offset
			byte x = dis.readByte();
			byte y = dis.readByte();

			// Reverse
			byte reverse = dis.readByte();
			byte reverse2 = dis.readByte();

			// Create actor
			ActorData actor = new ActorData(reverse, reverse2);
			actor.id = actorId;
			// load reads the rest of the actor record from the same stream, so the fields above
			// must be read in this exact order before it.
			actor.load(dis, actorName, actorPicName, x, y);

			// Set name
			npcNames[i] = actor.name;

			// Put actor to npc list
			npcMap.put(actorId, actor);
		}
	}

	/** Read scene action data */
	private void readScript(DataInputStream dis) throws Exception {
		script = new Vector();
		String String;
		while (!(String = dis.readUTF()).startsWith("ScriptE"))
			script.addElement(String);
		script.trimToSize();
	}

	/** Release cartoon data */
	public final void release() {
		// npcNames, initPosition, pauseFlag and delay keep their values after release.
		npcMap.clear();
		npcMap = null;
		conditions = null;
		initActions = null;
		script = null;
	}
}
