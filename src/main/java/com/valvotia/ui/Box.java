/*
 * Stores an axis-aligned rectangle as short values, with right and bottom precomputed next to
 * width and height. It turns a Graphics anchor combination into the point at which a widget
 * anchored that way should be drawn.
 */
package com.valvotia.ui;

import game.GameConstants;

public class Box implements GameConstants {
    short x;
    short y;
    short right;
    short bottom;
    short width;
    short height;

    public short getY() {
        return y;
    }

    public Box(int x, int y, int w, int h) {
        this.x = (short) x;
        this.y = (short) y;
        right = (short) (x + w);
        bottom = (short) (y + h);
        width = (short) w;
        height = (short) h;
    }

    /**
     * rect is read as {x, y, width, height}, so it needs at least four entries.
     */
    public Box(short[] rect) {
        x = rect[0];
        y = rect[1];
        right = (short) (rect[0] + rect[2]);
        bottom = (short) (rect[1] + rect[3]);
        width = rect[2];
        height = rect[3];
    }

    /** Point of the box for a Graphics anchor combination. */
    public short[] getAnchorPosition(int anchor) {
        // Starts from the top-left corner, which is also the result for TOP | LEFT (20) and any
        // unlisted value. Halving uses >> 1, so an odd width of 51 adds 25. Example: box (10, 20,
        // 50, 30) with anchor 3 gives (35, 35).
        short[] pos = new short[2];
        pos[0] = x;
        pos[1] = y;
        switch (anchor) {
            default:
                break;

            case 24: // TOP | RIGHT
                pos[0] += width;
                break;

            case 40: // BOTTOM | RIGHT
                pos[0] += width;
                pos[1] += height;
                break;

            case 33: // BOTTOM | HCENTER
                pos[0] += width >> 1;
                pos[1] += height;
                break;

            case 36: // BOTTOM | LEFT
                pos[1] += height;
                break;

            case 3: // VCENTER | HCENTER
                pos[0] += width >> 1;
                pos[1] += height >> 1;
                break;

            case 17: // TOP | HCENTER
                pos[0] += width >> 1;
                break;

            case 65: // BASELINE | HCENTER
                pos[0] += width >> 1;
                pos[1] += (height >> 1) + BASELINE_OFFSET;
                break;

            case 6: // VCENTER | LEFT
                pos[1] += height >> 1;
                break;

            case 10: // VCENTER | RIGHT
                pos[0] += width;
                pos[1] += height >> 1;
                break;
        }
        return pos;
    }
}
