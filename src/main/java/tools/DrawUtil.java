package tools;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elements.Actor;

/**
 * Drawing, text and random helpers shared by every screen.
 */
public final class DrawUtil
{

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Taken from the font at class load; reset recomputes it when the font is replaced.
     */
    public static int lineSpacing = font.getHeight();
    private static Random random = new Random();

    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch(IOException e)
        {
            System.out.println(path);
            // A missing image only prints its path; the caller gets null.
            return null;
        }
    }

    public static void reset()
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineSpacing = font.getHeight();
        // Reseeds from the clock. The Random built at class load has its default seed.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * A random number from a to b, both included.
     */
    public static int randomInt(int a, int b)
    {
        // The shift by 1 clears the sign bit so % never gives a negative. randomInt(4, 16) has 13
        // outcomes. b must be at least a; b = a - 1 divides by zero.
        return a + (random.nextInt() >>> 1) % (b - a + 1);
    }

    public static boolean isOnScreen(int x, int y, int w, int h)
    {
        // True when any part of the box is on screen. Edges that only touch the screen do not
        // count.
        return x < ScreenMetrics.width && x + w > 0 && y < ScreenMetrics.height && y + h > 0;
    }

    /**
     * Whether two boxes overlap; each is given by its top-left, top-right, bottom-left and
     * bottom-right corners.
     */
    public static boolean quadsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4,
            int x5, int y5, int x6, int y6, int x7, int y7, int x8, int y8)
    {
        // Reads only the top-left corner, the right x and the bottom y of each box. Strict
        // comparisons mean boxes that merely touch don't overlap.
        return x1 < x6 && x5 < x2 && y1 < y7 && y5 < y3;
    }

    public static boolean collides(Actor a, Actor b)
    {
        return quadsIntersect(a.posX + a.bounds[0], a.posY + a.bounds[1], a.posX + a.bounds[2], a.posY + a.bounds[1],
                a.posX + a.bounds[0], a.posY + a.bounds[3], a.posX + a.bounds[2], a.posY + a.bounds[3],
                b.posX + b.bounds[0], b.posY + b.bounds[1], b.posX + b.bounds[2], b.posY + b.bounds[1],
                b.posX + b.bounds[0], b.posY + b.bounds[3], b.posX + b.bounds[2], b.posY + b.bounds[3]);
    }

    /**
     * Colour -1 draws white.
     */
    public static void drawText(Graphics g, String s, int color, int x, int y, int anchor)
    {
        drawText(g, s, 0, color, font, x, y, anchor);
    }

    public static void drawText(Graphics g, String s, int style, int color, Font f, int x, int y, int anchor)
    {
        g.setFont(f);
        // The mask drops the top byte, so -1 becomes 0xFFFFFF. style is not used.
        g.setColor(color & 0xffffff);
        g.drawString(s, x, y, anchor);
    }

    public static void drawText(Graphics g, String s, int style, int color, Font f, int x, int y, int anchor, int ticks)
    {
        // ticks is ignored.
        drawText(g, s, style, color, f, x, y, anchor);
    }

    public static void drawOutlinedString(Graphics g, String s, int color, int x, int y, int anchor)
    {
        g.setFont(font);
        g.setColor(0);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Breaks a text into lines no wider than w, at spaces where it can and between characters
     * elsewhere; a newline always breaks.
     */
    public static void splitText(Vector out, String s, int w)
    {
        splitText(out, s, w, font);
    }

    private static void splitText(Vector out, String s, int w, Font f)
    {
        int start = 0;
        while(start < s.length())
        {
            int end = start;
            int lastSpace = -1;
            // Grows the line while the next character still fits. A newline stops it, and is not
            // part of the line.
            while(end < s.length() && s.charAt(end) != '\n' && f.substringWidth(s, start, end - start + 1) <= w)
            {
                if(s.charAt(end) == ' ')
                    lastSpace = end;
                end++;
            }
            // Breaks at the last space only when the line doesn't end at a newline or the text
            // end, and the space is not its first character.
            if(end < s.length() && s.charAt(end) != '\n' && lastSpace > start)
                end = lastSpace;
            // A character wider than w still gets its own line, so the loop always advances. A
            // newline at start gives an empty line.
            if(end == start && s.charAt(end) != '\n')
                end++;
            out.addElement(s.substring(start, end));
            // Skips one space or newline at the break. "ab cd" with room for four characters gives
            // "ab" and "cd".
            start = end < s.length() && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
        }
    }

    /**
     * Empty text gives an empty array.
     */
    public static String[] wrapText(Font f, int w, String s)
    {
        Vector lines = new Vector();
        splitText(lines, s, w, f);
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawWrapped(Graphics g, String s, int x, int y, int w, int lineHeight)
    {
        // Draws in the current colour and the shared font, one line every lineHeight pixels.
        Vector lines = new Vector();
        splitText(lines, s, w);
        g.setFont(font);
        for(int i = 0; i < lines.size(); i++)
            g.drawString((String)lines.elementAt(i), x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a text centred on cx and in the middle of the h-high band that starts at y, clipped to
     * the w by h box there; the caller's clip is put back after.
     */
    public static void drawCentered(Graphics g, String s, int cx, int y, int w, int h)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // setClip replaces the caller's clip rather than intersecting it, so the old clip is saved
        // and put back.
        g.setClip(cx - (w >> 1), y, w, h);
        g.setFont(font);
        g.drawString(s, cx, y + ((h - font.getHeight()) >> 1), Graphics.TOP | Graphics.HCENTER);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the image at (x, y) and leaves the clip set to the w by h box there.
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int w, int h)
    {
        // The clip is not restored, so the caller must reset it before drawing elsewhere.
        g.setClip(x, y, w, h);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws cell index of a horizontal strip of cw by ch cells with its top-left corner at (x, y).
     */
    public static void drawImageCell(Graphics g, Image strip, int index, int cw, int ch, int x, int y)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, so the cell never draws outside it.
        g.clipRect(x, y, cw, ch);
        // Shifts the strip left so cell index lands at x. Index 3 of 13-pixel cells draws the
        // strip 39 pixels left of x.
        g.drawImage(strip, x - index * cw, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, clipW, clipH);
    }

    public static int digitCount(int value)
    {
        int count = 1;
        // 0 counts as one digit. Negatives count the digits of their magnitude, since integer
        // division truncates: -120 gives 3.
        for(value /= 10; value != 0; value /= 10)
            count++;
        return count;
    }

    /**
     * Draws a number left to right from a strip of the digits 0 to 9, each dw by dh; y is the
     * bottom edge of the digits.
     */
    public static void drawNumber(Graphics g, Image digits, int dw, int dh, int x, int y, int value)
    {
        drawDigits(g, digits, x, y, dw, dh, digitCount(value), value);
    }

    /**
     * Draws the last count digits of value, with leading zeros, as drawNumber does.
     */
    public static void drawDigits(Graphics g, Image digits, int x, int y, int dw, int dh, int count, int value)
    {
        // The sign is never drawn.
        if(value < 0)
            value = -value;
        for(int i = count - 1; i >= 0; i--)
        {
            // Rightmost digit first. Value 7 with count 3 draws "007".
            drawImageCell(g, digits, value % 10, dw, dh, x + i * dw, y - dh);
            value /= 10;
        }
    }

    /**
     * A filled bar, or its outline when filled is false.
     */
    public static void fillBar(Graphics g, int color, int x, int y, int w, int h, boolean filled)
    {
        g.setColor(color);
        if(filled)
            g.fillRect(x, y, w, h);
        else
            g.drawRect(x, y, w, h);
    }
}
