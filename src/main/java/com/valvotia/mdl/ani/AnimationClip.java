package com.valvotia.mdl.ani;

import game.Camera;

import javax.microedition.lcdui.Graphics;

/**
 * One playing instance of an AnimationSet: action, frame, tick, direction, position and flags.
 */
public class AnimationClip {
    /** Set when the action reaches its end frame (event bit 4); starting another action clears it. */
    public static final int FLAG_END = 4;
    /** Keeps the clip on the action's last frame instead of looping (the cursor's open menus). */
    public static final int FLAG_HOLD = 8;
    /** Play mode that plays the action once and then releases the clip; any other mode loops. */
    public static final int PLAY_ONCE = 0;
    /**
     * Any value other than PLAY_ONCE loops; this is the default mode.
     */
    public static final int PLAY_LOOP = 15;
    /** Draw mode bit that puts the top-left corner of box 1 at the position (the dialog portrait). */
    public static final int DRAW_CORNER = 8;

    public int action;
    /** Box 1 and box 2 of the current frame (left, top, right, bottom) around the position, mirrored with the clip. */
    public short[] bounds = new short[8];
    private AnimationSet set;
    private int frame;
    private int tick;
    private int flags;
    private int x;
    private int y;
    /**
     * setDirection only ever stores 1 or -1.
     */
    private int direction = 1;
    private int speed = 1;
    private int playMode = PLAY_LOOP;
    private int drawMode;

    public AnimationClip(AnimationSet set) {
        this(set, 0, 0, 0);
    }

    public AnimationClip(AnimationSet set, int x, int y) {
        this(set, x, y, 0);
    }

    /**
     * initAction reads set.events right away, so set must not be null here.
     */
    public AnimationClip(AnimationSet set, int x, int y, int action) {
        this.set = set;
        this.x = x;
        this.y = y;
        initAction(action);
    }

    /** A fresh clip of the prototype's set, starting the prototype's action. */
    public AnimationClip(AnimationClip proto) {
        // Only the set and action carry over; position, direction, speed, flags and modes start
        // fresh.
        this(proto.set, 0, 0, proto.action);
    }

    public AnimationSet getAnimationSet() {
        return set;
    }

    /** Starts an action from its first frame. */
    public void initAction(int action) {
        this.action = action;
        // Cleared before entering frame 0, which sets it again if frame 0 itself carries the end
        // event.
        flags &= ~FLAG_END;
        enterFrame(0);
    }

    /** Starts an action unless it is the one playing, which then goes on undisturbed. */
    public void setAction(int action) {
        if (action != this.action) {
            initAction(action);
        }
    }

    /** Plays an action once from its first frame; the clip is released when it ends. */
    public void setAnimation(int action) {
        playMode = PLAY_ONCE;
        initAction(action);
    }

    public void setFrame(int frame) {
        enterFrame(frame);
    }

    private void enterFrame(int frame) {
        this.frame = frame;
        tick = 0;
        // Once set, FLAG_END stays through later frames and loops until another initAction clears
        // it.
        if ((set.events[set.frameIndex(action, frame)] & AnimationSet.EVENT_END) != 0) {
            flags |= FLAG_END;
        }
        updateBounds();
    }

    private void updateBounds() {
        int b = set.frameIndex(action, frame) * 8;
        for (int i = 0; i < 8; i += 4) {
            // Mirroring swaps and negates left and right; e.g. a box from -4 to 10 becomes -10 to
            // 4.
            bounds[i] = direction < 0 ? (short) -set.boxes[b + i + 2] : set.boxes[b + i];
            bounds[i + 1] = set.boxes[b + i + 1];
            bounds[i + 2] = direction < 0 ? (short) -set.boxes[b + i] : set.boxes[b + i + 2];
            bounds[i + 3] = set.boxes[b + i + 3];
        }
    }

    /** Advances by the clip's speed in ticks. */
    public void update() {
        advance(speed);
    }

    /** Advances by one tick. */
    public void nextFrame() {
        advance(1);
    }

    // The next frame starts once the ticks reach the frame's duration (0: the frame holds, as a
    // menu cursor's row does); after the last frame the action holds, loops or, played once,
    // releases the clip. A released clip, or one whose set was released, stays as it is.
    private void advance(int ticks) {
        if (set == null || set.durations == null) {
            return;
        }
        int duration = set.durations[set.frameIndex(action, frame)];
        // Ticks beyond the duration are dropped, because enterFrame resets tick; one call advances
        // by at most one frame.
        tick += ticks;
        if (duration == 0 || tick < duration) {
            return;
        }
        if (frame + 1 < set.frameCount(action)) {
            enterFrame(frame + 1);
        } else if ((flags & FLAG_HOLD) != 0) {
            // Pinning tick at the duration brings every later call back to this branch.
            tick = duration;
        } else if (playMode == PLAY_ONCE) {
            release();
        } else {
            enterFrame(0);
        }
    }

    /**
     * Uses the given action, which need not be the one playing.
     */
    public boolean isLastFrame(int action, int frame) {
        return frame == set.frameCount(action) - 1;
    }

    public int getFrame() {
        return frame;
    }

    /** Ticks the current frame has been shown; 0 on the tick it is reached. */
    public int getFrameTick() {
        return tick;
    }

    /** True on the tick the clip reaches a frame carrying the event bit. */
    public boolean hasEvent(int bit) {
        // A frame of duration 0 never advances, yet its event reads true only until the next
        // update adds ticks.
        return tick == 0 && (set.events[set.frameIndex(action, frame)] & bit) != 0;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    public void removeFlag(int flag) {
        flags &= ~flag;
    }

    /** A negative direction mirrors the clip about its position. */
    public void setDirection(int direction) {
        this.direction = direction < 0 ? -1 : 1;
        // Bounds depend on the direction, so they are recomputed at once.
        updateBounds();
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Ticks that pass per update; 1 plays at the frames' own durations. */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setPlayMode(int mode) {
        playMode = mode;
    }

    public void setDrawMode(int mode) {
        drawMode = mode;
    }

    /** Draws the current frame with the position taken in screen coordinates. */
    public void draw(Graphics g) {
        drawAt(g, frame, x, y, true);
    }

    /** Same as paint. */
    public void draw(Graphics g, short[] view) {
        paint(g, view);
    }

    /** Draws the current frame with the position taken in the map; view is the top-left of the view, null for the camera. */
    public void paint(Graphics g, short[] view) {
        if (view == null) {
            // The position is in map coordinates, so the camera offset is taken off here.
            drawAt(g, frame, x - Camera.cameraX, y - Camera.cameraY, true);
        } else {
            drawAt(g, frame, x - view[0], y - view[1], true);
        }
    }

    /** Draws a frame of the current action at the position, in screen coordinates. */
    public void drawFrame(Graphics g, int frame) {
        drawAt(g, frame, x, y, true);
    }

    /** Like drawFrame, but as the model stands: neither mirrored nor moved by the draw mode. */
    public void drawFrameStatic(Graphics g, int frame) {
        drawAt(g, frame, x, y, false);
    }

    private void drawAt(Graphics g, int frame, int px, int py, boolean styled) {
        if (styled && (drawMode & DRAW_CORNER) != 0) {
            // Box 1's left and top are relative to the position; e.g. left -8 and top -20 at (50,
            // 60) draw the origin at (58, 80).
            px -= bounds[0];
            py -= bounds[1];
        }
        // Mirroring follows the direction only when drawn styled.
        set.paintFrame(g, set.frameIndex(action, frame), px, py, styled && direction < 0);
    }

    /** Drops the set; a released clip is free for AnimationManager to reuse. */
    public void release() {
        set = null;
    }
}
