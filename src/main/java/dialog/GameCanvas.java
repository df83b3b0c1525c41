package dialog;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import tools.DrawUtil;

/**
 * DialogPlayer's text box: wraps one dialog line into its box and types it out one character per
 * frame; when the text overflows the box, the lines typed last stay in view.
 */
public final class GameCanvas {

	/**
	 * Set by the constructor and used for both wrapping and line height, so lines always fit the
	 * width they were wrapped to.
	 */
	private Font font;
	private String lines[];
	private int x, y, height;
	private int shown, total;

	public GameCanvas(Font font) {
		this.font = font;
	}

	public void setText(String text, int x, int y, int w, int h, int colorStyle) {
		// total counts only the wrapped characters. The spaces and newlines dropped at line breaks
		// are never typed.
		lines = DrawUtil.wrapText(font, w, text);
		this.x = x;
		this.y = y;
		height = h;
		shown = 0;
		total = 0;
		for (int i = 0; i < lines.length; i++)
			total += lines[i].length();
	}

	public void showAll() {
		shown = total;
	}

	/** Draws the text typed so far and returns true once all of it shows. */
	public boolean drawText(Graphics g, int imageId, int frameCount) {
		if (lines == null)
			return true;
		if (shown < total)
			shown++;
		int lineH = font.getHeight();
		// At least one row, even when the box is shorter than one line of text.
		int rows = Math.max(1, height / lineH);
		int left = shown, last = 0;
		// Finds the line the typing has reached. With lines of 5 and 4 characters and shown 7,
		// this gives last = 1.
		while (last < lines.length - 1 && left > lines[last].length()) {
			left -= lines[last].length();
			last++;
		}
		g.setFont(font);
		g.setColor(0xFFFFFF);
		left = shown;
		for (int i = 0; i < lines.length && left > 0; i++) {
			int n = Math.min(left, lines[i].length());
			left -= n;
			if (i > last - rows)
				g.drawString(lines[i].substring(0, n), x, y + (i - Math.max(0, last - rows + 1)) * lineH, Graphics.TOP | Graphics.LEFT);
		}
		return shown >= total;
	}
}
