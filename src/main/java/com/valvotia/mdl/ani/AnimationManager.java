package com.valvotia.mdl.ani;

import com.valvotia.res.ResourceManager;

import javax.microedition.lcdui.Graphics;

/**
 * The pool of one-shot effect clips (hits), each played once where it was placed and then freed.
 */
public class AnimationManager {
    public static AnimationClip[] cache = new AnimationClip[32];

    /** A clip of game set setId in a free slot, playing action 0 once; null when all slots play. */
    public static AnimationClip obtain(int setId) {
        for (int i = 0; i < cache.length; i++) {
            // A slot is free when it is empty or its clip has been released.
            if (cache[i] == null || cache[i].getAnimationSet() == null) {
                // The set must already be loaded into ResourceManager.animSets.
                cache[i] = new AnimationClip(ResourceManager.animSets[setId]);
                cache[i].setAnimation(0);
                return cache[i];
            }
        }
        return null;
    }

    /** Draws every playing clip and advances it; a clip that has ended frees its slot. */
    public static void drawAll(Graphics g) {
        for (int i = 0; i < cache.length; i++) {
            if (cache[i] != null && cache[i].getAnimationSet() != null) {
                // Drawn before update, so a clip is seen on its first frame, and a clip released
                // by update is not drawn again.
                cache[i].paint(g, null);
                cache[i].update();
            }
        }
    }
}
