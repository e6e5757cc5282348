/*
 * Keeps a 240x320 viewport over the map. updateCamera turns the target point into a top-left
 * corner, clamps it to the map and to up to two limit rectangles, then either jumps there or eases
 * toward it, and stores the result in viewRect. All state is static and shared. setTarget only
 * supplies the point, so updateCamera must run afterwards for the change to show. Each limit array
 * holds left, top, right and bottom.
 */
package game;

import com.valvotia.mdl.map.MapManager;

public class Camera
implements GameConstants {
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static short[] viewRect = new short[4];
    public static int targetX = 120;
    public static int targetY = 160;
    public static short[] limitsA = new short[4];
    public static short[] limitsB = new short[4];
    public static boolean hasLimitsA = false;
    public static boolean hasLimitsB = false;
    public static boolean following;

    /**
     * With smooth false the camera jumps and the target is rewritten to the clamped centre. With
     * smooth true the camera covers half the remaining step-capped distance per call, so repeated
     * calls converge. Example: target (500,400) gives left 380 and top 240.
     */
    public static void updateCamera(boolean smooth) {
        int left = Camera.targetX - 120;
        int top = Camera.targetY - 160;
        if (!Camera.hasLimitsA && !Camera.hasLimitsB) {
            if (left < 0) {
                left = 0;
            }
            // The right edge clamps to width-241 rather than width-240. On a 1000-wide map, left
            // can reach at most 759.
            if (left >= MapManager.getInstance().width - 240) {
                left = MapManager.getInstance().width - 240 - 1;
            }
            if (top < 0) {
                top = 0;
            }
            if (top >= MapManager.getInstance().height - 320) {
                top = MapManager.getInstance().height - 320 - 1;
            }
        } else {
            // When both limits are set, limitsA's horizontal span is narrowed to its overlap with
            // limitsB and stays narrowed in the array. The vertical bounds come from limitsB
            // alone.
            if (Camera.hasLimitsA && Camera.hasLimitsB) {
                if (Camera.limitsB[0] >= Camera.limitsA[0]) {
                    Camera.limitsA[0] = Camera.limitsB[0];
                }
                if (Camera.limitsB[2] <= Camera.limitsA[2]) {
                    Camera.limitsA[2] = Camera.limitsB[2];
                }
                if (left < Camera.limitsA[0]) {
                    left = Camera.limitsA[0];
                }
                if (left >= Camera.limitsA[2] - 240) {
                    left = Camera.limitsA[2] - 240 - 1;
                }
                if (top < Camera.limitsB[1]) {
                    top = Camera.limitsB[1];
                }
                if (top >= Camera.limitsB[3] - 320) {
                    top = Camera.limitsB[3] - 320 - 1;
                }
            } else if (Camera.hasLimitsB) {
                if (left < Camera.limitsB[0]) {
                    left = Camera.limitsB[0];
                }
                if (left >= Camera.limitsB[2] - 240) {
                    left = Camera.limitsB[2] - 240 - 1;
                }
                if (top < Camera.limitsB[1]) {
                    top = Camera.limitsB[1];
                }
                if (top >= Camera.limitsB[3] - 320) {
                    top = Camera.limitsB[3] - 320 - 1;
                }
            } else if (Camera.hasLimitsA) {
                if (left < Camera.limitsA[0]) {
                    left = Camera.limitsA[0];
                }
                if (left >= Camera.limitsA[2] - 240) {
                    left = Camera.limitsA[2] - 240 - 1;
                }
                if (top < Camera.limitsA[1]) {
                    top = Camera.limitsA[1];
                }
                if (top >= Camera.limitsA[3] - 320) {
                    top = Camera.limitsA[3] - 320 - 1;
                }
            }
            // Map clamping runs last, so the map edges win over any limit rectangle that reaches
            // past them.
            if (left < 0) {
                left = 0;
            }
            if (left >= MapManager.getInstance().width - 240) {
                left = MapManager.getInstance().width - 240 - 1;
            }
            if (top < 0) {
                top = 0;
            }
            if (top >= MapManager.getInstance().height - 320) {
                top = MapManager.getInstance().height - 320 - 1;
            }
        }
        if (smooth) {
            int dx = left - Camera.cameraX;
            int dy = top - Camera.cameraY;
            int absDx = dx >= 0 ? dx : -dx;
            int absDy = dy >= 0 ? dy : -dy;
            // cap the step on the major axis at 30 pixels, keeping the direction (8.8 fixed-point slope)
            if (absDx > absDy) {
                if (absDx > 30) {
                    // Example: dx 100 and dy 20 give slope 51, so the step becomes dx 30 and dy 5
                    // (30*51>>8), and this call moves the camera 15 and 2.
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = dx * slope >> 8;
                }
            } else if (absDx < absDy && absDy > 30) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = dy * slope >> 8;
            }
            // Halving makes the motion ease out. A remaining distance of 1 pixel divides to 0, so
            // the smooth path leaves the camera one pixel from the clamped corner.
            Camera.cameraX = Camera.cameraX + dx / 2;
            Camera.cameraY = Camera.cameraY + dy / 2;
        } else {
            Camera.cameraX = left;
            Camera.cameraY = top;
            Camera.targetX = left + 120;
            Camera.targetY = top + 160;
        }
        // viewRect is the left, top, right and bottom of the visible area, each cast to short.
        Camera.viewRect[0] = (short)Camera.cameraX;
        Camera.viewRect[1] = (short)Camera.cameraY;
        Camera.viewRect[2] = (short)(Camera.cameraX + 240);
        Camera.viewRect[3] = (short)(Camera.cameraY + 320);
    }

    /**
     * Only stores the point; nothing moves until the next updateCamera.
     */
    public static void setTarget(int x, int y) {
        Camera.targetX = x;
        Camera.targetY = y;
    }

    // Whether the camera follows a drag instead of the cursor; a moved or reset cursor stops it.
    public static void setFollowing(boolean follow) {
        Camera.following = follow;
    }
}
