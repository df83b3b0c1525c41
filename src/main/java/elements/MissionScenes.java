/*
 * Reads a binary scene resource whose UTF header must start with "MissionB", followed by a
 * one-byte entry count and then, for each entry, a UTF key and the data that Cell.load consumes.
 * Each loaded Cell goes into the public scenes table under its key.
 */
package elements;

import java.io.DataInputStream;
import java.util.Hashtable;

import ui.game.GameEngine;

/**
 * 任务部分的场景
 *
 */
public final class MissionScenes {

	public Hashtable scenes = null;

	/**
	 * 构造函数
	 */
	public MissionScenes() {
		scenes = new Hashtable();
	}

	/**
	 * 读取在mission中使用的场景数据,并把载入的场景保存到哈希表当中.
	 * @param sceneId 场景文件路径
	 * @throws Exception
	 */
	public final void loadScenes(String sceneId) throws Exception {

		DataInputStream in = new DataInputStream(GameEngine.openResource(new Object().getClass(), sceneId));

		String key = null;
		Cell cell = null;

		if (in.readUTF().startsWith("MissionB")) {

			// readByte is signed, so a count byte above 127 comes back negative and the loop then
			// reads no entries.
			int count = in.readByte();
			for (int i = 0; i < count; ++i) {

				key = in.readUTF();

				cell = new Cell();
				cell.load(in);

				// A key that repeats replaces the Cell stored under it earlier.
				scenes.put(key, cell);
			}
		} else
			throw new IllegalStateException("scene file error");

		in.close();
		System.gc();
	}
}
