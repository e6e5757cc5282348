/*
 * Keeps up to ten bubbles in the static slots table and draws them each frame. placeBubble fits a
 * requested size inside the 10..230 by 10..310 area and picks a box beside, above or below an
 * anchor point, then addBubble stores it in the first free slot. drawAll walks every slot, and
 * drawBubble moves each bubble's open or close animation by changing its inset counters, then
 * draws the inset frame through drawFrame and drawOutline. The style in slot field 13 chooses
 * between corner images (styles 0 and 2, style 2 shifted by the camera) and a flat filled box with
 * an arrow (style 1). loadImages must run before any style 0 or 2 bubble is drawn, and
 * currentIndex must name the slot being drawn because the style 1 arrow reads it.
 */
package com.valvotia.ui;

import game.Camera;
import game.GameConstants;
import game.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpeechBubble implements GameConstants {

    /**
     * Slot being drawn; drawAll sets it before each drawBubble call, and the style 1 branch of
     * drawOutline and drawArrow read the slot through it rather than through their own index
     * argument, so calling drawBubble directly needs it set first.
     */
    public static int currentIndex = 0;

    /**
     * Used for the style 1 outer border and the arrow's side lines, while fillColor paints the
     * style 1 box body and the arrow triangle.
     */
    public static int borderColor = 0x62272F;
    public static int fillColor = 0xF9F5D1;
    public static int shadowColor = 0x3F77AAFF;
    public static int highlightColor = 0x3F7700FF;
    public static int accentColor = 0x7F3D4959;

    public static int unsetValue = -1;
    /**
     * Counter updates done per drawBubble call; an open or close animation moves this many steps
     * per frame but draws only after the last one, so 2 makes it run twice as fast as 1.
     */
    public static int steps = 2;
    public static int thickness = 0x2;
    public static int margin = 0x2;

    public static int anchorIndex = -1;
    public static int targetIndex = -1;
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static int focusIndex = -1;

    public static int slotCounts[] = new int[10];

    // per bubble: [0] shape/animation mode, [1..4] x, y, width, height, [5] colour,
    // [6..7] animation steps, [8] state, [9] previous mode, [10..11] anchor,
    // [12] arrow flag, [13] style
    public static int slots[][] = new int[10][14];

    private static Image images[];

    /**
     * Scratch vertices reused by drawArrow: [0..1] the tip at the anchor, [2..3] and [4..5] the
     * two ends of the base on the box edge.
     */
    public static int arrowPoints[] = new int[6];
    /**
     * Length in pixels of the arrow's base along the box edge.
     */
    public static short arrowSize = 10;


    /**
     * A box no wider than tall goes right of the anchor when the anchor is in the left half (x <=
     * 120) and left of it otherwise, centred vertically on the anchor but kept inside 10..310. A
     * wider box goes below the anchor only in the top half without an arrow, otherwise above it,
     * and is centred horizontally. Returns the slot index from addBubble, or -1 when every slot is
     * taken.
     */
    public static int placeBubble(int shape, int anchorX, int anchorY, int width, int height,
            int gap, int color, boolean showArrow, int bubble) {

        int x = 0;
        int y = 0;

        int newWidth = 0;
        int newHeight = 0;

        int rightEdge = 230;
        int bottomEdge = 310;

        if (width >= rightEdge) {
            width = rightEdge;
        }

        if (height >= bottomEdge) {
            height = bottomEdge;
        }

        // Wide boxes take the gap off the 310 limit for their width; tall boxes take it off the
        // 230 limit.
        if (width > height) {

            if (height >= rightEdge) {
                height = rightEdge;
            }

            if (width >= bottomEdge - gap) {
                width = bottomEdge - gap;
            }

        } else {

            if (width >= rightEdge - gap) {
                width = rightEdge - gap;
            }
        }

        int centerX = 120;
        int centerY = 160;

        if (width <= height) {
            int xx = anchorX + gap;

            if (anchorX <= centerX) {
                x = xx;

                // If the box would pass the right edge, the width becomes the room left after the
                // box's start, e.g. anchorX 150 and gap 5 give 230 - 155 = 75.
                if (width >= rightEdge - xx) {
                    newWidth = rightEdge - xx;
                } else {
                    newWidth = width;
                }

            } else {

                xx = anchorX - gap;
                // When the room left of the anchor is no more than the width, the box starts at 10
                // and takes that room as its width, e.g. anchorX 120 is not reached here but
                // anchorX 130, gap 5 and width 200 give x 10 and width 125.
                if (xx <= width) {
                    x = 10;
                    newWidth = xx;
                } else {
                    x = xx - width;
                    newWidth = width;
                }
            }

            if (anchorY <= centerY) {

                // Upper half: a box whose half-height would pass the top is pinned at y 10,
                // otherwise it is centred on anchorY, e.g. height 100 at anchorY 40 gives y 10 and
                // at anchorY 90 gives y 40.
                if (height / 2 - anchorY >= 0) {
                    y = 10;
                    newHeight = height;
                } else {
                    y = anchorY - height / 2;
                    newHeight = height;
                }

            } else {

                if (height / 2 >= anchorY) {
                    y = 10;
                    newHeight = height;
                } else {

                    // Lower half: pinned at the top when as tall as the area, raised so its bottom
                    // sits at 310 when half of it would pass that line, else centred, e.g. height
                    // 100 at anchorY 280 gives 310 - 100 = 210.
                    if (height >= bottomEdge) {
                        y = 10;
                        newHeight = bottomEdge;

                    } else if (height / 2 >= bottomEdge - anchorY) {
                        y = bottomEdge - height;
                        newHeight = height;
                    } else {
                        y = anchorY - height / 2;
                        newHeight = height;
                    }
                }
            }

        } else if (height < width) {

            // Every case other than top half without an arrow puts the box's bottom gap pixels
            // above the anchor, e.g. anchorY 200, gap 5 and height 40 give y 155.
            if (anchorY <= centerY && !showArrow) {
                y = anchorY + gap;
                newHeight = height;
            } else {
                y = anchorY - gap - height;
                newHeight = height;
            }
            if (anchorX <= centerX) {
                if (anchorX <= width / 2) {
                    x = 10;
                    newWidth = width;
                } else {
                    // This centring adds a 10 pixel shift to the right, e.g. anchorX 100 and width
                    // 120 give x 50.
                    x = anchorX - width / 2 + 10;
                    newWidth = width;
                }
            } else {

                // When less than half the width fits right of the anchor, the box shifts left so
                // its right edge lands at 220, e.g. anchorX 200 and width 100 give 200 - (100 -
                // 30) - 10 = 120.
                if (rightEdge - anchorX < width / 2) {
                    x = anchorX - (width - (rightEdge - anchorX)) - 10;
                    newWidth = width;
                } else {
                    x = anchorX - width / 2;
                    newWidth = width;
                }
            }
        }

        // State goes in as -1; drawBubble later sets it to 1 or 0.
        return addBubble(anchorX, anchorY, x, y, newWidth, newHeight, shape, color, showArrow, -1, bubble);
    }


    /**
     * Claims the first slot whose mode is 0, storing the box with its height plus 4 and the start
     * counters for the chosen mode; setting i to 10 ends the loop once a slot is taken. Returns
     * that slot index, or -1 with nothing stored when all ten slots are in use.
     */
    public static int addBubble(int anchorX, int anchorY, int x, int y,
            int width, int height, int shape, int color,
            boolean showArrow, int state, int bubble) {

        int index = -1;

        for (int i = 0; i < 10; i++) {

            if (slots[i][0] == 0) {

                slots[i][0] = shape;
                slots[i][1] = x;
                slots[i][2] = y;

                slots[i][10] = anchorX;
                slots[i][11] = anchorY;

                slots[i][3] = width;
                slots[i][4] = height + 4;
                slots[i][5] = color;

                // Field 12 holds 0 when showArrow is true and 1 when it is false; the style 1
                // outline draws the arrow only for 1.
                if (showArrow) {
                    slots[i][12] = 0x0;
                } else {
                    slots[i][12] = 1;
                }

                // The counters give the inset steps the opening starts from, using the height
                // before the added 4: mode 2 uses 6-pixel steps on both axes, e.g. width 120 gives
                // 120 / 2 / 6 - 1 = 9, a 54 pixel inset per side; modes 6 and 5 use 4-pixel steps
                // on one axis only; mode 4 uses width / 4 - 1.
                if (slots[i][0] == 4) {
                    slots[i][6] = width / 4 - 1;
                    slots[i][7] = height / 4 - 1;
                } else if (slots[i][0] == 2) {
                    slots[i][6] = width / 2 / 6 - 1;
                    slots[i][7] = height / 2 / 6 - 1;
                } else if (slots[i][0] == 6) {
                    slots[i][6] = 0;
                    slots[i][7] = height / 2 / 4 - 1;
                } else if (slots[i][0] == 5) {
                    slots[i][6] = width / 2 / 4 - 1;
                    slots[i][7] = 0;
                }

                slots[i][8] = state;
                slots[i][13] = bubble;

                index = i;
                i = 10;
            }
        }

        return index;
    }

    // removes a bubble from the slots array
    //
    public static void removeBubble(int targetIndex) {
        // The caller must keep the index below 10; clearing the mode frees the slot for the next
        // addBubble.
        if (slots == null || targetIndex < 0) {
            return;
        }

        slots[targetIndex][0] = 0;
        slots[targetIndex][8] = 0;

        return;
    }

    public static void moveBubble(int index, int x, int y) {
        // Only style 2 bubbles, which are drawn offset by the camera, can be repositioned; other
        // styles ignore the call.
        if (slots[index][13] != 2) {
            return;
        }

        slots[index][1] = x;
        slots[index][2] = y;
    }

    public static void drawAll(Graphics g) {
        // The clip is reset to the whole 240 by 320 screen first, so clipping left from earlier
        // drawing does not cut bubbles off.
        g.setClip(0x0, 0x0, 240, 320);

        if (slots == null) {
            return;
        }


        for (int i = 0; i < 10; i++) {
            // Must be set before drawBubble because the style 1 arrow reads its slot through
            // currentIndex.
            currentIndex = i;
            drawBubble(g, i);
        }
    }

    // draws a bubble from the slots array
    //
    public static void drawBubble(Graphics g, int targetIndex) {
        int stepX = 0;
        int stepY = 0;
        int offsetX = 0;
        int offsetY = 0;

        if (targetIndex < 0) {
            return;
        }

        // Mode chooses the action: 0 empty, 1 fully shown, 2, 6 and 5 opening, 3, 8 and 7 closing;
        // any other mode, 4 included, draws nothing.
        switch (slots[targetIndex][0]) {
            case 0:
                // do nothing
                break;

            case 1:
                drawFrame(g, targetIndex, slots[targetIndex][1], slots[targetIndex][2],
                        slots[targetIndex][3], slots[targetIndex][4], slots[targetIndex][5], 0);

                // State 1 marks a fully shown bubble; the animating cases set it to 0.
                slots[targetIndex][8] = 1;
                break;

            case 2:
            case 6:
            case 5:
                slots[targetIndex][8] = 0x0;

                // Each step takes its offset before that step's counter update, and only the last
                // step draws; e.g. mode 2, width 120, height 60 starts at counters 9 and 4, so the
                // first call draws with insets 48 and 18, a 24 by 28 frame, and leaves the
                // counters at 7 and 2.
                for (int i = 0; i < steps; i++) {
                    if (slots[targetIndex][0] == 2) {
                        offsetX = slots[targetIndex][6] * 6;
                        offsetY = slots[targetIndex][7] * 6;
                    } else {
                        offsetX = slots[targetIndex][6] * 4;
                        offsetY = slots[targetIndex][7] * 4;
                    }

                    if (i == steps - 1) {
                        drawFrame(g, targetIndex, slots[targetIndex][1] + offsetX,
                                slots[targetIndex][2] + offsetY, slots[targetIndex][3] - 2 * offsetX,
                                slots[targetIndex][4] - 2 * offsetY, slots[targetIndex][5], 0);
                    }

                    if (slots[targetIndex][0] == 2) {
                        if (slots[targetIndex][6] > 0) {
                            slots[targetIndex][6]--;
                        }

                        if (slots[targetIndex][7] > 0) {
                            slots[targetIndex][7]--;
                        }

                    } else if (slots[targetIndex][0] == 6) {
                        if (slots[targetIndex][7] > 0) {
                            slots[targetIndex][7]--;
                        }

                    } else if (slots[targetIndex][0] == 5) {
                        if (slots[targetIndex][6] > 0) {
                            slots[targetIndex][6]--;
                        }
                    }

                    // Once both counters reach 0 the opening mode is kept in field 9 and the
                    // bubble becomes mode 1, so later calls draw it full size.
                    if (slots[targetIndex][6] == 0 && slots[targetIndex][7] == 0) {
                        slots[targetIndex][9] = slots[targetIndex][0];
                        slots[targetIndex][0] = 1;
                    }
                }
                break;

            case 3:
            case 8:
            case 7:

                slots[targetIndex][8] = 0;

                // Closing runs in reverse: counters rise by one per step up to limits recomputed
                // from the stored width and height, widening the inset, and at the limit the mode
                // becomes 0, freeing the slot. With the mode here 3, 8 or 7 the 4-pixel branch is
                // the one taken, e.g. width 120 gives a limit of 120 / 2 / 4 - 1 = 14.
                for (int i = 0; i < steps; i++) {
                    if (slots[targetIndex][0] == 2) {
                        offsetX = slots[targetIndex][6] * 6;
                        offsetY = slots[targetIndex][7] * 6;
                        stepX = slots[targetIndex][3] / 2 / 6 - 1;
                        stepY = slots[targetIndex][4] / 2 / 6 - 1;
                    } else {
                        offsetX = slots[targetIndex][6] * 4;
                        offsetY = slots[targetIndex][7] * 4;
                        stepX = slots[targetIndex][3] / 2 / 4 - 1;
                        stepY = slots[targetIndex][4] / 2 / 4 - 1;
                    }

                    if (i == steps - 1) {
                        drawFrame(g, targetIndex, slots[targetIndex][1] + offsetX,
                                slots[targetIndex][2] + offsetY, slots[targetIndex][3] - 2 * offsetX,
                                slots[targetIndex][4] - 2 * offsetY, slots[targetIndex][5], 0);
                    }

                    if (slots[targetIndex][0] == 3) {
                        if (slots[targetIndex][6] < stepX) {
                            slots[targetIndex][6]++;
                        }
                        if (slots[targetIndex][7] < stepY) {
                            slots[targetIndex][7]++;
                        }
                    } else if (slots[targetIndex][0] == 8) {
                        if (slots[targetIndex][7] < stepY) {
                            slots[targetIndex][7]++;
                        }
                    } else if (slots[targetIndex][0] == 7) {
                        if (slots[targetIndex][6] < stepX) {
                            slots[targetIndex][6]++;
                        }
                    }

                    // Mode 3 ends when both counters reach their limits, 7 when the horizontal one
                    // does, 8 when the vertical one does.
                    if (slots[targetIndex][0] == 3) {
                        if (slots[targetIndex][6] == stepX && slots[targetIndex][7] == stepY) {
                            slots[targetIndex][0] = 0;
                        }
                    } else if (slots[targetIndex][0] == 7) {
                        if (slots[targetIndex][6] == stepX) {
                            slots[targetIndex][0] = 0;
                        }
                    } else if (slots[targetIndex][0] == 8) {
                        if (slots[targetIndex][7] == stepY) {
                            slots[targetIndex][0] = 0;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Loads the pieces only on the first call; images[2] is the top-left corner mirrored
     * horizontally rather than a loaded file, and images[4] is the arrow image used by style 2.
     */
    public static void loadImages() {
        if (images == null) {
            images = new Image[5];
        }
        if (images[0] == null) {
            images[0] = GameUtils.loadImage("border_lu");
            images[1] = GameUtils.loadImage("border_lb");
            images[2] = Image.createImage(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_MIRROR);
            images[3] = GameUtils.loadImage("border_rb");
            images[4] = GameUtils.loadImage("arrow");
        }
    }

    /**
     * Draws the outline first, then for styles 0 and 2 a fill 3 pixels larger than the box on each
     * side and the four corner images centred on the box corners using half the size of images[0].
     * Style 2 subtracts the camera position so the box follows the world, and adds the arrow image
     * below the box at anchorX plus 20.
     */
    public static void drawFrame(Graphics g, int targetIndex, int x, int y, int width, int height, int layer, int idx) {
        drawOutline(g, targetIndex, x, y, width, height);
        if (slots[targetIndex][13] == 0) {
            if (images[0] != null) {

                GameUtils.fillRect(g, x - 3, y - 3, width + 6, height + 6, 0xFF43556B);

                int hw = images[0].getWidth() >> 1;
                int hh = images[0].getHeight() >> 1;

                g.drawImage(images[0], x - hw, y - hh, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], x - hw, y + height - hh, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[2], x + width - hw, y - hh, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[3], x + width - hw, y + height - hh, Graphics.TOP | Graphics.LEFT);
            }

        } else if (slots[targetIndex][13] == 2) {

            if (images[0] != null) {

                int hw = images[0].getWidth() >> 1;
                int hh = images[0].getHeight() >> 1;

                GameUtils.fillRect(g, x - Camera.cameraX - 3, y - Camera.cameraY - 3, width + 6, height + 6, 0x647AC4F8);

                g.drawImage(images[0], x - hw - Camera.cameraX, y - hh - Camera.cameraY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], x - hw - Camera.cameraX, y + height - hh - Camera.cameraY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[2], x + width - hw - Camera.cameraX, y - hh - Camera.cameraY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[3], x + width - hw - Camera.cameraX, y + height - hh - Camera.cameraY, Graphics.TOP | Graphics.LEFT);

                g.drawImage(images[4], slots[targetIndex][10] + 20, y + height + 5 - Camera.cameraY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Styles 0 and 2 get three one-pixel rings at 4, 5 and 6 pixels outside the box, beyond the
     * 3-pixel fill that drawFrame paints afterwards, so that fill leaves them visible.
     */
    private static void drawOutline(Graphics g, int targetIndex, int x, int y, int width, int height) {
        if (slots[targetIndex][13] == 2) {
            g.setColor(0xFFC790);
            g.drawLine(x - Camera.cameraX, y - 5 - Camera.cameraY, x + width - Camera.cameraX, y - 5 - Camera.cameraY);
            g.drawLine(x - Camera.cameraX, y + height + 4 - Camera.cameraY, x + width - Camera.cameraX, y + height + 4 - Camera.cameraY);
            g.drawLine(x - 5 - Camera.cameraX, y - Camera.cameraY, x - 5 - Camera.cameraX, y + height - Camera.cameraY);
            g.drawLine(x + width + 4 - Camera.cameraX, y - Camera.cameraY, x + width + 4 - Camera.cameraX, y + height - Camera.cameraY);

            g.setColor(0x62272F);
            g.drawLine(x - Camera.cameraX, y - 6 - Camera.cameraY, x + width - Camera.cameraX, y - 6 - Camera.cameraY);
            g.drawLine(x - Camera.cameraX, y + height + 5 - Camera.cameraY, x + width - Camera.cameraX, y + height + 5 - Camera.cameraY);
            g.drawLine(x - 6 - Camera.cameraX, y - Camera.cameraY, x - 6 - Camera.cameraX, y + height - Camera.cameraY);
            g.drawLine(x + width + 5 - Camera.cameraX, y - Camera.cameraY, x + width + 5 - Camera.cameraX, y + height - Camera.cameraY);

            g.setColor(0xE78268);
            g.drawLine(x - Camera.cameraX, y - 4 - Camera.cameraY, x + width - Camera.cameraX, y - 4 - Camera.cameraY);
            g.drawLine(x - Camera.cameraX, y + height + 3 - Camera.cameraY, x + width - Camera.cameraX, y + height + 3 - Camera.cameraY);
            g.drawLine(x - 4 - Camera.cameraX, y - Camera.cameraY, x - 4 - Camera.cameraX, y + height - Camera.cameraY);
            g.drawLine(x + width + 3 - Camera.cameraX, y - Camera.cameraY, x + width + 3 - Camera.cameraX, y + height - Camera.cameraY);

        } else if (slots[targetIndex][13] == 0) {
            g.setColor(0xFFC790);
            g.drawLine(x, y - 5, x + width, y - 5);
            g.drawLine(x, y + height + 4, x + width, y + height + 4);
            g.drawLine(x - 5, y, x - 5, y + height);
            g.drawLine(x + width + 4, y, x + width + 4, y + height);

            g.setColor(0x62272F);
            g.drawLine(x, y - 6, x + width, y - 6);
            g.drawLine(x, y + height + 5, x + width, y + height + 5);
            g.drawLine(x - 6, y, x - 6, y + height);
            g.drawLine(x + width + 5, y, x + width + 5, y + height);

            g.setColor(0xE78268);
            g.drawLine(x, y - 4, x + width, y - 4);
            g.drawLine(x, y + height + 3, x + width, y + height + 3);
            g.drawLine(x - 4, y, x - 4, y + height);
            g.drawLine(x + width + 3, y, x + width + 3, y + height);


        } else if (slots[targetIndex][13] == 1) {
            // Style 1 paints the body in fillColor, then lines that the later drawRect calls paint
            // over, so the visible border ends as borderColor at the box edge and one pixel
            // outside it.
            int corrVal = 0;
            int _width = width + corrVal;
            int _height = height + corrVal;

            g.setColor(fillColor);
            g.fillRect(x, y, _width, _height);

            g.drawLine(x, y, x + _width, y);
            g.drawLine(x, y + _height, x + _width, y + _height);
            g.drawLine(x, y, x, y + _height);
            g.drawLine(x + _width, y, x + _width, y + _height);


            // thin border (brown)
            //

            g.setColor(0x62272F);
            g.drawLine(x, y - 1, x + _width, y - 1);
            g.drawLine(x, y + _height + 1, x + _width, y + _height + 1);
            g.drawLine(x - 1, y, x - 1, y + _height);
            g.drawLine(x + _width + 1, y, x + _width + 1, y + _height);

            g.setColor(0xE78268);

            int s = 1;

            g.drawLine(x, y - s, x + _width, y - s);
            g.drawLine(x, y + _height + s, x + _width, y + _height + s);
            g.drawLine(x - s, y, x - s, y + _height);
            g.drawLine(x + _width + s, y, x + _width + s, y + _height);

            g.setColor(borderColor);
            g.drawRect(x, y, _width, _height);
            g.drawRect(x - 1, y - 1, _width + 2, _height + 2);

            // Reads the arrow flag of currentIndex, not targetIndex, so it matches this box only
            // when currentIndex names this slot.
            if (slots[currentIndex][12] == 1) {
                g.setColor(fillColor);
                drawArrow(g);
            }

        }
    }

    /**
     * Draws a triangle from the anchor to a 10 pixel base on the box edge facing it: the top or
     * bottom edge when the anchor lies strictly between the box's left and right sides, otherwise
     * the left or right edge. The base is centred as (width - arrowSize) >> 1, since the shift
     * binds after the subtraction, e.g. width 100 puts it from x + 45 to x + 55.
     */
    private static void drawArrow(Graphics g) {
        int anchorX = slots[currentIndex][10];
        int anchorY = slots[currentIndex][11];

        arrowPoints[0] = anchorX;
        arrowPoints[1] = anchorY;

        if (anchorX > slots[currentIndex][1] && anchorX < slots[currentIndex][1] + slots[currentIndex][3]) { // anchor lies horizontally within the bubble
            if (anchorY < slots[currentIndex][2]) {
                arrowPoints[2] = slots[currentIndex][1] + (slots[currentIndex][3] - arrowSize >> 1);
                arrowPoints[4] = arrowPoints[2] + arrowSize;
                arrowPoints[3] = slots[currentIndex][2];
                arrowPoints[5] = arrowPoints[3];

                g.setColor(fillColor);
                // The filled base sits 2 pixels inside the box so the triangle covers the border
                // rings along the base and the arrow joins the body.
                g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2], arrowPoints[3] + 2, arrowPoints[4], arrowPoints[5] + 2);
            } else {


                arrowPoints[2] = slots[currentIndex][1] + (slots[currentIndex][3] - arrowSize >> 1);
                arrowPoints[4] = arrowPoints[2] + arrowSize;
                arrowPoints[3] = slots[currentIndex][2] + slots[currentIndex][4];
                arrowPoints[5] = arrowPoints[3];

                g.setColor(fillColor);
                g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2], arrowPoints[3] - 2, arrowPoints[4], arrowPoints[5] - 2);
            }
        } else {
            if (anchorX < slots[currentIndex][1]) {
                arrowPoints[2] = slots[currentIndex][1];
                arrowPoints[4] = arrowPoints[2];
                arrowPoints[3] = slots[currentIndex][2] + (slots[currentIndex][4] - arrowSize >> 1);
                arrowPoints[5] = arrowPoints[3] + arrowSize;

                g.setColor(fillColor);
                g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2] + 2, arrowPoints[3], arrowPoints[4] + 2, arrowPoints[5]);
            } else {
                arrowPoints[2] = slots[currentIndex][1] + slots[currentIndex][3];
                arrowPoints[4] = arrowPoints[2];
                arrowPoints[3] = slots[currentIndex][2] + (slots[currentIndex][4] - arrowSize >> 1);
                arrowPoints[5] = arrowPoints[3] + arrowSize;

                g.setColor(fillColor);
                g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2] - 2, arrowPoints[3], arrowPoints[4] - 2, arrowPoints[5]);
            }
        }

        // Only the two sides from the tip get a border line; the base stays open so the arrow
        // merges with the bubble.
        g.setColor(borderColor);  // arrow border
        g.drawLine(arrowPoints[0], arrowPoints[1], arrowPoints[2], arrowPoints[3]);
        g.drawLine(arrowPoints[0], arrowPoints[1], arrowPoints[4], arrowPoints[5]);
    }
}
