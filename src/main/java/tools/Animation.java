/*
 * Plays frames from a SpriteSheet. sequenceIndices maps the current action and frame index to a
 * frame; each frame is a list of tiles in frameSequences; and each tile names a source rectangle
 * in frameRects plus an offset and two flags. draw renders each tile of the current frame, clipped
 * to the tile's box, and routes flagged tiles through the shared static DirectGraphics. advance
 * steps to the next frame and reports when the sequence wraps. setSequence restarts at frame 0,
 * and release clears the sheet's arrays that draw needs.
 */
package tools;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画类
 *
 */
public final class Animation {

	public SpriteSheet	sheet			= null;
	/**
	 * 当前动作序列
	 */
	public int			sequenceId		= 0;
	/**
	 * 当前帧
	 */
	public int			frameIndex		= 0;
	/**
	 * This field is static and shared by every Animation; draw refreshes it from its own Graphics
	 * before any tile reaches drawTransformed.
	 */
	public static DirectGraphics graphics = null;

	/**
	 * 构造函数
	 * @param anim
	 * @param anmiImg
	 * @param video
	 */
	public Animation(String anim, String anmiImg, int video) {
		sheet = new SpriteSheet(anim, anmiImg, video);
	}

	/**
	 * 按变换绘制图像
	 * @param image
	 * @param x
	 * @param y
	 * @param transform
	 * @param dx
	 * @param dy
	 * @param anchor
	 */
	private static void drawTransformed(Image image, int x, int y, int transform, int dx, int dy, int anchor) {

		// x and y are the tile's source position in the sheet image, so the image is shifted by
		// them to bring that region under the clip set by draw. draw passes 3 when both flag
		// columns are -1, 1 when only column 4 is -1, and 2 when only column 3 is -1. Any other
		// value is passed straight through without the source shift.
		switch (transform) {
		default:
			graphics.drawImage(image, dx, dy, anchor, transform);
			break;

		case 1:
			graphics.drawImage(image, dx - x, dy + y, anchor, 0x4000);
			break;

		case 2:
			graphics.drawImage(image, dx + x, dy - y, anchor, 0x2000);
			break;

		case 3:
			graphics.drawImage(image, dx + x, dy + y, anchor, 0xB4);
			break;
		}
	}

	/**
	 * 显示
	 * @param g
	 * @param x
	 * @param y
	 */
	public final void draw(Graphics g, int x, int y) {

		// The DirectGraphics is fetched on every call so the static field matches the surface
		// currently being drawn.
		graphics = DirectUtils.getDirectGraphics(g);

		// Each tile row is [rect id, x offset, y offset, flag, flag]. A -1 in column 3 and/or
		// column 4 picks the branch below. Right or bottom anchors move the clip box left or up by
		// the rect's width or height: a 16x8 tile at offset (4, 2) with both flags set is clipped
		// to (x-12, y-6, 16, 8).
		for (int i = 0; i < sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]].length; ++i) {

			// 旋转180度
			if (sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][3] == -1
					&& sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][4] == -1) {

				g.setClip(x + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][1]
				          - sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][2],
						  y + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][2]
						  - sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][3],
						  sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][2],
						  sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][3]);

				drawTransformed(	sheet.image,
									sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][0],
									sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][1],
									3,
									x + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][1],
									y + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][2],
									Graphics.BOTTOM | Graphics.RIGHT);
			}
			// 垂直翻转
			else if (sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][4] == -1) {

				g.setClip(x + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][1],
						  y + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][2]
						  - sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][3],
						  sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][2],
						  sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][3]);

				drawTransformed(	sheet.image,
									sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][0],
									sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][1],
									1,
									x + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][1],
									y + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][2],
									Graphics.BOTTOM | Graphics.LEFT);
			}
			// 水平翻转
			else if (sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][3] == -1) {

				g.setClip(x + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][1]
				          - sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][2],
						  y + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][2],
						  sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][2],
						  sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][3]);

				drawTransformed(	sheet.image,
									sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][0],
									sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][1],
									2,
									x + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][1],
									y + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][2],
									Graphics.TOP | Graphics.RIGHT);
			}
			// 不变换
			else {

				g.setClip(x + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][1],
						  y + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][2],
						  sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][2],
						  sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][3]);

				// The whole sheet image is drawn shifted so that the source rectangle's corner
				// lands at the tile position, and the clip shows only that rectangle. In MIDP, an
				// anchor of 0 is treated as top-left.
				g.drawImage(sheet.image,
							x + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][1]
							- sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][0],
							y + sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][2]
							- sheet.frameRects[sheet.frameSequences[sheet.sequenceIndices[sequenceId][frameIndex]][i][0]][1],
							0);
			}
		}
	}

	/**
	 * 设定动作序列
	 * @param sequenceId
	 */
	public final void setSequence(int sequenceId) {
		// Resetting to frame 0 keeps a shorter new sequence from being indexed past its end.
		this.sequenceId	= sequenceId;
		frameIndex		= 0;
	}


	public final boolean advance() {
		// Wraps modulo the sequence length and returns true exactly when the index wraps to 0. In
		// a 4-frame sequence, frame 3 goes to 0 and returns true.
		frameIndex = ++frameIndex % sheet.sequenceIndices[sequenceId].length;

		if (frameIndex == 0)
			return true;

		return false;
	}

	/**
	 * 释放
	 */
	public final void release() {
		if (sheet != null)
			sheet.unload();

		System.gc();
	}
}
