package com.valvotia.ui;

import com.valvotia.mdl.ani.AnimationClip;
import game.GameConstants;

public class UiWidget implements GameConstants {

    /**
     * The text colour stays -1, the default, until setColor sets one.
     */
    public int color = -1;

    public int priority;

    public int frameIndex;

    public int state;
    public Box bounds;
    public boolean focused = false;
    public boolean enabled;
    public short anchor = 0;
    public short cursor = 0;

    public short flags = 0;
    public AnimationClip clip;
    public int timer;
    public int delay;
    public int layer;

    // set the text colour of a control
    public void setColor(int rgb) {
        color = rgb;
    }


    /**
     * Widgets start enabled on layer 3 with an empty box at the origin.
     */
    public UiWidget() {
        bounds = new Box(0, 0, 0, 0);
        enabled = true;
        layer = 3;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }
}
