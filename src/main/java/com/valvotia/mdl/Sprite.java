package com.valvotia.mdl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet and its parts: rectangles that animation frames draw.
 */
public class Sprite {
    public Image image;
    /** x, y, width, height of each part on the sheet. */
    public short[] parts;

    public Sprite(Image image, short[] parts) {
        this.image = image;
        this.parts = parts;
    }

    public int getWidth(int part) {
        // Four values per part, so the width of part 3 is parts[14].
        return parts[part * 4 + 2];
    }

    /**
     * Draws a part with its top-left corner at x, y, turned by a game.Sprite TRANS_* transform.
     * Parts draw on the whole 240x320 screen, whatever clip a caller left set.
     */
    public void drawPart(Graphics g, int part, int x, int y, int transform) {
        int i = part * 4;
        // Any clip a caller set is replaced, and it stays replaced after the call.
        g.setClip(0, 0, 240, 320);
        g.drawRegion(image, parts[i], parts[i + 1], parts[i + 2], parts[i + 3], transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
