package com.valvotia.effect;

import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.mdl.ani.AnimationManager;

import game.GridCursor;

/**
 * One-shot effects from the shared animation pool, shown at the grid cursor.
 */
public class EffectManager {
    /**
     * Plays one action of an animation set once where the cursor stands, e.g. the cursor's own
     * set when play starts or resumes, so the player sees where the cursor is.
     */
    public static void play(short setId, byte action) {
        AnimationClip clip = AnimationManager.obtain(setId);
        // obtain returns null when all 32 pool slots are playing; the effect is then skipped and
        // nothing else changes.
        if (clip != null) {
            // Replaces the action 0 that obtain started, still played once.
            clip.setAnimation(action);
            clip.setPosition(GridCursor.pixelX, GridCursor.pixelY);
        }
    }
}
