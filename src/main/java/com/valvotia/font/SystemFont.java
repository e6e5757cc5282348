package com.valvotia.font;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The lcdui fonts by id: 0 the bold menu font, 1 the small plain font.
 */
public class SystemFont {
    /**
     * Indexed by id, so ids other than 0 and 1 throw.
     */
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};

    /** Colour of text drawn without one of its own. */
    private static final int TEXT_COLOR = 0xFFFFFF;

    /** Width of an average character; callers lay text out as a count of these. */
    public static int charWidth(byte id) {
        // 'n' is measured as the average width; proportional text can come out wider or narrower
        // than a count of these.
        return fonts[id].charWidth('n');
    }

    public static int stringWidth(String s, byte id) {
        return fonts[id].stringWidth(s);
    }

    public static int charHeight(byte id) {
        return fonts[id].getHeight();
    }

    public static void drawString(String s, byte id, int x, int y, Graphics g) {
        drawColoredString(s, id, x, y, g, TEXT_COLOR);
    }

    /** Top-left at (x, y); a colour of -1 (a TextBox without one) draws in the default colour. */
    public static void drawColoredString(String s, byte id, int x, int y, Graphics g, int color) {
        // Leaves this font and colour set on g.
        g.setFont(fonts[id]);
        g.setColor(color == -1 ? TEXT_COLOR : color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
