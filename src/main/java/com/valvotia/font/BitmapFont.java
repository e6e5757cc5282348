package com.valvotia.font;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed-cell bitmap font: one bit mask per glyph, drawn in any colour.
 */
public class BitmapFont {

    /** Style of the second colour: 1 an outline all round, any other a shadow down-right. */
    private static final int OUTLINE = 1;

    private int cellWidth;
    private int cellHeight;
    private int baseline;
    /** The characters that have glyphs, in glyph order. */
    private String chars;
    /** cellHeight rows per glyph; bit x of a row is column x. */
    private short[] rows;
    /**
     * Glyph index of '?', used for every character the font lacks.
     */
    private int missing;
    /** Pen colour of the plain drawString; TextBox calls it the palette. */
    private int color = 0xFFFFFF;

    /**
     * File layout: byte cell width, byte cell height, byte baseline (from the top), UTF string of
     * the covered characters, then per character cellHeight shorts of row bits.
     */
    public BitmapFont(String file) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
            // Read as signed bytes, so the cell width, cell height and baseline must each be
            // 0..127.
            cellWidth = in.readByte();
            cellHeight = in.readByte();
            baseline = in.readByte();
            chars = in.readUTF();
            // One short per glyph row; e.g. 95 characters in 12-pixel cells read 1140 shorts.
            rows = new short[chars.length() * cellHeight];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        missing = chars.indexOf('?');
    }

    public int getHeight() {
        return cellHeight;
    }

    public int getWidth() {
        return cellWidth;
    }

    public int getCharWidth() {
        return cellWidth;
    }

    public int stringWidth(String s) {
        return s.length() * cellWidth;
    }

    /**
     * The cells are fixed, so only the length counts; s and offset are not read.
     */
    public int substringWidth(String s, int offset, int length) {
        return length * cellWidth;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public int getPalette() {
        return color;
    }

    public void setPalette(int rgb) {
        color = rgb;
    }

    /** Plain text in the pen colour. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        draw(g, s, x, y, color, -1, 0, anchor);
    }

    public void drawString(Graphics g, int style, String s, int x, int y, int color, int edgeColor, int anchor) {
        drawStyledString(g, style, s, x, y, color, edgeColor, anchor);
    }

    /** An anchor of -1 is taken as TOP | LEFT. */
    public void drawString(Graphics g, String s, int x, int y, int color, int edgeColor, int anchor, byte style) {
        drawStyledString(g, style, s, x, y, color, edgeColor, anchor);
    }

    public void drawStyledString(Graphics g, int style, String s, int x, int y, int color, int edgeColor, int anchor) {
        draw(g, s, x, y, color, edgeColor, style, anchor);
    }

    /**
     * Draws the shadow or outline in edgeColor (-1: none), then the glyphs in color, as runs of
     * fillRect so the clip and the translation apply; leaves color set on g.
     */
    private void draw(Graphics g, String s, int x, int y, int color, int edgeColor, int style, int anchor) {
        // Both 0 and any negative anchor fall back to TOP | LEFT.
        if (anchor <= 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // E.g. 10 characters in 8-pixel cells move x left by 40, or by 20 when centred.
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= cellHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellHeight;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            // Baseline is measured from the top of the cell.
            y -= baseline;
        }
        if (edgeColor >= 0) {
            g.setColor(edgeColor);
            // Four one-pixel offsets, without the diagonals; the glyphs are painted over them
            // last.
            if (style == OUTLINE) {
                paint(g, s, x - 1, y);
                paint(g, s, x + 1, y);
                paint(g, s, x, y - 1);
                paint(g, s, x, y + 1);
            } else {
                paint(g, s, x + 1, y + 1);
            }
        }
        g.setColor(color);
        paint(g, s, x, y);
    }

    private void paint(Graphics g, String s, int x, int y) {
        for (int c = 0; c < s.length(); c++) {
            // A linear search of chars, once for every character drawn.
            int glyph = chars.indexOf(s.charAt(c));
            if (glyph < 0) {
                glyph = missing;
            }
            int left = x + c * cellWidth;
            for (int row = 0; row < cellHeight; row++) {
                // The mask stops a set bit 15 from sign-extending, so the shifts reach zero; a
                // cell can be at most 16 columns wide.
                int bits = rows[glyph * cellHeight + row] & 0xFFFF;
                // Each run of set bits becomes one fillRect; e.g. row bits 0b0110 give one
                // rectangle at column 1, 2 pixels wide.
                for (int col = 0; bits != 0; ) {
                    if ((bits & 1) == 0) {
                        bits >>= 1;
                        col++;
                        continue;
                    }
                    int run = col;
                    while ((bits & 1) != 0) {
                        bits >>= 1;
                        col++;
                    }
                    g.fillRect(left + run, y + row, col - run, 1);
                }
            }
        }
    }
}
