/*
 * Loads the frame data that Animation draws from two binary resources: name+"Head.x" holds the
 * source rectangles, and name+".x" holds the tile lists and action sequences. video 0 loads both
 * files and the image, 1 loads only the sequences, and any other value leaves every field null.
 * unload drops all four references.
 */
package tools;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import ui.game.GameEngine;

/**
 * 精灵表
 *
 */
public final class SpriteSheet {

	/**
	 * 帧区域：[0]源x [1]源y [2]宽 [3]高
	 */
	public short[][]		frameRects		= null;
	/**
	 * 帧的图块列表：[0]区域编号 [1]x [2]y [3][4]变换标记
	 */
	public short[][][]		frameSequences	= null;
	/**
	 * 动作序列中的帧编号
	 */
	public short[][]		sequenceIndices	= null;
	public Image			image			= null;


	public SpriteSheet(String anim, String anmiImg, int video) {

		switch (video) {
		default:
			break;

		case 0:
			loadHeaders(anim);
			loadSequences(anim);
			image = DrawUtil.loadImage(anmiImg);
			break;

		case 1:
			loadSequences(anim);
			break;
		}
	}

	/**
	 * 加载文件
	 * @param file
	 */
	private void loadHeaders(String file) {

		try {

			DataInputStream in = new DataInputStream(GameEngine.openResource(new Object().getClass(), file + "Head.x"));
			// The data is a short count followed by four shorts per rectangle: source x, source y,
			// width and height.
			frameRects	= new short[in.readShort()][4];
			for (int i = 0; i < frameRects.length; ++i) {

				frameRects[i][0] = in.readShort();
				frameRects[i][1] = in.readShort();
				frameRects[i][2] = in.readShort();
				frameRects[i][3] = in.readShort();
			}

			in.close();
			System.gc();
		} catch (Exception e) {
			// A missing or broken header file prints the name once and leaves frameRects unset.
			System.out.println(file);
		}
	}

	/**
	 * 加载序列
	 * @param file
	 */
	private void loadSequences(String file) {

		DataInputStream in = new DataInputStream(GameEngine.openResource(new Object().getClass(), file + ".x"));

		try {

			// Each frame is a short tile count followed by, per tile, three shorts and two flag
			// bytes.
			frameSequences = new short[in.readShort()][][];
			for (int i = 0; i < frameSequences.length; ++i) {

				frameSequences[i] = new short[in.readShort()][5];
				for (int j = 0; j < frameSequences[i].length; ++j) {
					frameSequences[i][j][0] = in.readShort();
					frameSequences[i][j][1] = in.readShort();
					frameSequences[i][j][2] = in.readShort();
					// The flags are signed bytes widened to short, so -1 stays -1 for Animation's
					// checks.
					frameSequences[i][j][3] = in.readByte();
					frameSequences[i][j][4] = in.readByte();
				}
			}

			// Each action sequence is a count followed by that many frame indexes into
			// frameSequences.
			sequenceIndices = new short[in.readShort()][];
			for (int i = 0; i < sequenceIndices.length; ++i) {
				sequenceIndices[i] = new short[in.readShort()];
				for (int j = 0; j < sequenceIndices[i].length; ++j)
					sequenceIndices[i][j] = in.readShort();
			}

			in.close();

			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 释放
	 */
	public final void unload() {
		frameRects		= null;
		frameSequences	= null;
		sequenceIndices	= null;
		image			= null;

		System.gc();
	}
}
