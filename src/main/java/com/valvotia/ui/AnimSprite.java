/*
 * Builds an animated UI element from a form item. The value from getFrameY picks the animation
 * clip, and further looked-up values choose either an action to play (timer) or a fixed frame to
 * show (state). render dispatches on renderMode to drawAnimated or drawPreview. Each of these
 * places the clip at the box point for anchor 3, the centre, and swaps the shared AnimationSet
 * sprite array for its own set while drawing, then restores it.
 */
package com.valvotia.ui;

import com.valvotia.mdl.Sprite;
import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.mdl.ani.AnimationSet;
import com.valvotia.res.ResourceManager;

import javax.microedition.lcdui.Graphics;

public class AnimSprite extends UiWidget {
    public int renderMode;

    /**
     * A negative value from getFrameY leaves clip null and skips every other lookup, so render
     * draws nothing for that item.
     */
    public AnimSprite(int formId, int itemId) {
        frameIndex = UiFormBank.getFrameY(formId, itemId);
        if (frameIndex >= 0) {
            timer = UiFormBank.getFrameWidth(formId, itemId);
            state = UiFormBank.getFrameHeight(formId, itemId);
            priority = UiFormBank.getFrameX(formId, itemId);
            delay = itemId;
            clip = new AnimationClip(UiFormBank.anims[frameIndex]);
        }
        short[] rect = UiFormBank.getFrameRect(formId, itemId);
        bounds = new Box(rect);
        layer = 3;
        // Here the shared sprite set is changed without being restored, so after construction
        // AnimationSet keeps the UI sprites.
        if (frameIndex >= 0 && timer >= 0) {
            clip.initAction(timer);
            AnimationSet.setSprites(UiFormBank.sprites);
        }
        renderMode = 0;
        enabled = true;
    }

    public void setAnimAction(int action) {
        if (clip != null) {
            clip.setAction(action);
        }
    }

    public void setAnimFrame(int frame) {
        if (clip != null) {
            clip.setFrame(frame);
        }
    }

    public void drawAnimated(Graphics g) {
        short[] anchor = bounds.getAnchorPosition(layer);
        if (clip != null) {
            clip.setPosition(anchor[0], anchor[1]);
        }
        // draw with the UI sprites, then put the previous sprite set back
        // The sprite set is shared, so the current one is saved and put back after drawing;
        // without this, other clips would draw with the UI sprites.
        Sprite[] savedSprites = AnimationSet.getSprites();
        AnimationSet.setSprites(UiFormBank.sprites);
        // A non-negative timer advances and draws the playing action. Otherwise a non-negative
        // state draws that frame still, and with both negative nothing is drawn.
        if (timer >= 0) {
            clip.update();
            clip.draw(g);
        } else if (state >= 0) {
            clip.drawFrame(g, state);
        }
        AnimationSet.setSprites(savedSprites);
    }

    public void drawPreview(Graphics g) {
        if (clip != null) {
            Sprite[] savedSprites = AnimationSet.getSprites();
            // Follows the same steps as drawAnimated, but uses ResourceManager's sprites and draws
            // the advanced frame through drawFrameStatic.
            AnimationSet.setSprites(ResourceManager.sprites);
            short[] anchor = bounds.getAnchorPosition(layer);
            clip.setPosition(anchor[0], anchor[1]);
            if (timer >= 0) {
                clip.update();
                clip.drawFrameStatic(g, clip.getFrame());
            } else if (state >= 0) {
                clip.drawFrame(g, state);
            }
            AnimationSet.setSprites(savedSprites);
        }
    }

    /**
     * renderMode 0 plays the animation, 1 and 2 show the preview, and any other value draws nothing.
     */
    public void render(Graphics g) {
        if (clip != null && enabled) {
            switch (renderMode) {
                case 0:
                    drawAnimated(g);
                    break;

                case 1:
                case 2:
                    drawPreview(g);
                    break;

                default:
                    return;
            }
        }
    }
}
