package com.valvotia.res;

import com.valvotia.mdl.Sprite;
import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.mdl.ani.AnimationSet;

import game.GameCanvas;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds the game's data tables: classes, level actors, animation sets and the per-level tables.
 */
public class ResourceManager {
    /**
     * Indexed by set id; animCount bounds the loop in loadLevel.
     */
    public static AnimationSet[] animSets = new AnimationSet[64];
    public static Sprite[] sprites = new Sprite[64];
    public static int animCount = 64;
    public static AnimationClip[] animClips = new AnimationClip[64];
    public static short[] actorData;
    public static int[] actorOffsets;
    public static int actorCount;
    // Class id -> class type, animation set id and attribute bits.
    public static short[] actorTypes;
    public static short[] classModels;
    public static int[] classAttributes;
    public static int[][] commandSets;
    public static short[][] colorKeys;
    public static int levelAnimId;
    public static int levelCount;
    public static short bubbleAnimId = 40;
    public static short portraitAnimId = 41;
    public static short effectAnimId = 42;
    public static short overlayAnimId = 43;
    // Level -> map index in /bin/map.bin.
    public static byte[] levelMaps;
    // Map tables that GameCanvas.releaseResources drops; no level data of ours fills them.
    public static short[] mapCells;
    public static short[] mapObjects;
    public static short[] tileRows;
    public static short[] tileLayers;
    // Every level's actor records and their offsets, as read by loadActors.
    private static short[][] levelActors;
    private static int[][] levelOffsets;

    private static DataInputStream open(String file) {
        // String.class loads the path from the root of the resources, the leading slash making it
        // absolute.
        return new DataInputStream("".getClass().getResourceAsStream(file));
    }

    public static void loadTables() {
        load(0);
    }

    /**
     * Reads table group /bin/res<group>.bin: level count, the level animation set, colour keys,
     * the class table (type, set id, attributes) and the scripted command sets.
     */
    public static void load(int group) {
        DataInputStream in = open("/bin/res" + group + ".bin");
        try {
            // The fields must be read in the file's order, since nothing in it marks where one
            // table ends.
            levelCount = in.readShort();
            levelAnimId = in.readShort();
            colorKeys = new short[in.readShort()][];
            for (int i = 0; i < colorKeys.length; i++) {
                colorKeys[i] = new short[in.readShort()];
                for (int j = 0; j < colorKeys[i].length; j++) {
                    colorKeys[i][j] = in.readShort();
                }
            }
            int count = in.readShort();
            actorTypes = new short[count];
            classModels = new short[count];
            classAttributes = new int[count];
            for (int i = 0; i < count; i++) {
                actorTypes[i] = in.readShort();
                classModels[i] = in.readShort();
                // Each class takes 8 bytes: two shorts and a 4-byte int of attributes.
                classAttributes[i] = in.readInt();
            }
            commandSets = new int[in.readShort()][];
            for (int i = 0; i < commandSets.length; i++) {
                commandSets[i] = new int[in.readShort()];
                for (int j = 0; j < commandSets[i].length; j++) {
                    commandSets[i][j] = in.readInt();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Reads the level -> map table at the head of /bin/map.bin.
    public static void loadMaps() {
        DataInputStream in = open("/bin/map.bin");
        try {
            // A short count and then one byte per level; MapData.load skips exactly this.
            levelMaps = new byte[in.readShort()];
            in.readFully(levelMaps);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads /bin/actors.bin: for each level a count of records, each a short length and that many
     * shorts laid out as GameObject.load reads them.
     */
    public static void loadActors() {
        DataInputStream in = open("/bin/actors.bin");
        try {
            int levels = in.readShort();
            levelActors = new short[levels][];
            levelOffsets = new int[levels][];
            for (int level = 0; level < levels; level++) {
                // The first pass keeps the records only to learn the total size; the second packs
                // them into one array.
                short[][] records = new short[in.readShort()][];
                int size = 0;
                for (int i = 0; i < records.length; i++) {
                    records[i] = new short[in.readShort()];
                    for (int j = 0; j < records[i].length; j++) {
                        records[i][j] = in.readShort();
                    }
                    size += records[i].length;
                }
                levelActors[level] = new short[size];
                levelOffsets[level] = new int[records.length];
                size = 0;
                for (int i = 0; i < records.length; i++) {
                    System.arraycopy(records[i], 0, levelActors[level], size, records[i].length);
                    // E.g. records of 5, 3 and 7 shorts get offsets 0, 5 and 8 out of 15.
                    levelOffsets[level][i] = size;
                    size += records[i].length;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the level a fresh copy of its actor records (play writes flags and commands into
     * them), sizes the actor slot tables and builds a prototype clip for every loaded set.
     */
    public static void loadLevel(int level) {
        actorData = new short[levelActors[level].length];
        // A copy, so replaying a level starts again from the file's data; the offsets are shared,
        // not copied.
        System.arraycopy(levelActors[level], 0, actorData, 0, actorData.length);
        actorOffsets = levelOffsets[level];
        actorCount = actorOffsets.length;
        // One slot and one mask per actor record of the level.
        GameCanvas.actorSlots = new short[actorCount];
        GameCanvas.actorMasks = new long[actorCount];
        for (int i = 0; i < animCount; i++) {
            // Set ids without a loaded set get no prototype clip.
            animClips[i] = animSets[i] == null ? null : new AnimationClip(animSets[i]);
        }
    }
}
