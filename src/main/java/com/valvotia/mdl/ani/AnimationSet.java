package com.valvotia.mdl.ani;

import com.valvotia.mdl.Sprite;
import com.valvotia.res.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation model: actions made of frames, each with a duration, event bits, two boxes and the
 * sprite parts it draws.
 */
public class AnimationSet {
    /** Event bit of the frame that ends an action. */
    public static final int EVENT_END = 4;

    // The sprite table frames are drawn with; load makes the loaded table current.
    private static Sprite[] current;

    // The table this set's sprites were loaded into.
    Sprite[] sprites;
    // First frame of each action, then the frame count, so action a has frames actionFirst[a]..actionFirst[a + 1] - 1.
    short[] actionFirst;
    // Per frame: ticks shown, event bits, 8 box values (box 1 and box 2 as left, top, right, bottom).
    byte[] durations;
    byte[] events;
    short[] boxes;
    // First part of each frame, then the part count; each part is 4 values: sprite id, part on the sprite, x, y.
    short[] partFirst;
    short[] parts;

    public static void setSprites(Sprite[] table) {
        current = table;
    }

    public static Sprite[] getSprites() {
        return current;
    }

    /**
     * actionFirst holds actions + 1 entries, so the last action's count reads the trailing total.
     */
    public int frameCount(int action) {
        return actionFirst[action + 1] - actionFirst[action];
    }

    /** Index over all the set's frames of frame f of an action. */
    int frameIndex(int action, int f) {
        return actionFirst[action] + f;
    }

    /** Draws a frame with the model origin at x, y; mirror flips it about x. */
    void paintFrame(Graphics g, int frame, int x, int y, boolean mirror) {
        // E.g. partFirst values 3 and 5 mean this frame draws parts[12..19], two parts.
        for (int p = partFirst[frame] * 4; p < partFirst[frame + 1] * 4; p += 4) {
            // Sprites come from the current table, not from this set's own table; resetAnimations
            // restores it.
            Sprite sprite = current[parts[p]];
            int part = parts[p + 1];
            if (mirror) {
                // A part at offset dx and width w lands at x - dx - w; e.g. dx 4, w 10, x 100
                // draws it over 86..96.
                sprite.drawPart(g, part, x - parts[p + 2] - sprite.getWidth(part), y + parts[p + 3],
                        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
            } else {
                sprite.drawPart(g, part, x + parts[p + 2], y + parts[p + 3],
                        javax.microedition.lcdui.game.Sprite.TRANS_NONE);
            }
        }
    }

    public void release() {
        // Nulling durations is what makes advance leave clips of this set as they are.
        actionFirst = null;
        durations = null;
        events = null;
        boxes = null;
        partFirst = null;
        parts = null;
    }

    /** Makes the sprite table the sets were loaded with current again (AnimSprite leaves the UI table current). */
    public static void resetAnimations(AnimationSet[] sets) {
        for (int i = 0; i < sets.length; i++) {
            if (sets[i] != null) {
                // Assumes all the sets share one table and takes the first non-null set's.
                current = sets[i].sprites;
                return;
            }
        }
    }

    /**
     * Releases every set of the array and empties the sprite table they were loaded into. The
     * effect pool's clips cannot play on without their sets, so the pool is emptied too.
     */
    public static void releaseAll(AnimationSet[] sets) {
        // Emptied first, because every clip in the pool holds a set about to be released.
        for (int i = 0; i < AnimationManager.cache.length; i++) {
            AnimationManager.cache[i] = null;
        }
        Sprite[] table = null;
        for (int i = 0; i < sets.length; i++) {
            if (sets[i] != null) {
                // Each loaded set overwrites this; the sets are taken to share one table.
                table = sets[i].sprites;
                sets[i].release();
                sets[i] = null;
            }
        }
        // The table stays null, and nothing is emptied, when the array holds no sets.
        for (int i = 0; table != null && i < table.length; i++) {
            table[i] = null;
        }
    }

    /** Releases game set id and the sprites no other loaded game set draws. */
    public static void unload(int id) {
        AnimationSet set = ResourceManager.animSets[id];
        if (set == null) {
            return;
        }
        // Taken out of animSets before the check, so this set's own parts do not keep its sprites.
        ResourceManager.animSets[id] = null;
        // Only sets in ResourceManager.animSets count as still drawing a sprite.
        for (int p = 0; p < set.parts.length; p += 4) {
            if (!drawn(ResourceManager.animSets, set.parts[p])) {
                set.sprites[set.parts[p]] = null;
            }
        }
        set.release();
    }

    private static boolean drawn(AnimationSet[] sets, int sprite) {
        for (int i = 0; i < sets.length; i++) {
            for (int p = 0; sets[i] != null && p < sets[i].parts.length; p += 4) {
                if (sets[i].parts[p] == sprite) {
                    return true;
                }
            }
        }
        return false;
    }

    private static DataInputStream open(String file) {
        return new DataInputStream(AnimationSet.class.getResourceAsStream(file));
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    // The file starts with the per-level lists of set ids (empty in uires.bin).
    private static int[][] readLevels(DataInputStream in) throws IOException {
        int[][] levels = new int[in.readShort()][];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new int[in.readShort()];
            for (int j = 0; j < levels[i].length; j++) {
                levels[i][j] = in.readShort();
            }
        }
        return levels;
    }

    /** The set ids level needs, from the table in /bin/animation.bin. */
    public static int[] getAnimIndices(int level) {
        try {
            DataInputStream in = open("/bin/animation.bin");
            int[][] levels = readLevels(in);
            in.close();
            return levels[level];
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the sets listed in ids from file into sets[id] and the sprites they draw into
     * sprites[id], then makes that sprite table current.
     */
    public static void load(String file, int[] ids, AnimationSet[] sets, Sprite[] sprites) {
        try {
            DataInputStream in = open(file);
            // The level table is read only to skip past it to the sets.
            readLevels(in);
            boolean[] used = new boolean[sprites.length];
            for (int n = in.readShort(); n > 0; n--) {
                int id = in.readShort();
                // Every set body is length-prefixed, so the sets not asked for are read and then
                // skipped.
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == id) {
                        // used records which sprite ids the wanted sets draw.
                        sets[id] = read(new DataInputStream(new ByteArrayInputStream(body)), used);
                        sets[id].sprites = sprites;
                    }
                }
            }
            for (int n = in.readShort(); n > 0; n--) {
                int id = in.readShort();
                String image = in.readUTF();
                short[] parts = readShorts(in, in.readShort() * 4);
                // Loads only sprites the new sets draw and keeps any already in the table; parts
                // of skipped sprites are read and discarded.
                if (used[id] && sprites[id] == null) {
                    sprites[id] = new Sprite(Image.createImage(image), parts);
                }
            }
            in.close();
            // On an IOException the current table is left unchanged.
            current = sprites;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static AnimationSet read(DataInputStream in, boolean[] used) throws IOException {
        AnimationSet set = new AnimationSet();
        int actions = in.readShort();
        int frames = in.readShort();
        int parts = in.readShort();
        // actions + 1 and frames + 1 entries, the last holding the total count.
        set.actionFirst = readShorts(in, actions + 1);
        set.durations = new byte[frames];
        set.events = new byte[frames];
        in.readFully(set.durations);
        in.readFully(set.events);
        set.boxes = readShorts(in, frames * 8);
        set.partFirst = readShorts(in, frames + 1);
        set.parts = readShorts(in, parts * 4);
        for (int p = 0; p < set.parts.length; p += 4) {
            // The first of the four values of each part is its sprite id.
            used[set.parts[p]] = true;
        }
        return set;
    }
}
