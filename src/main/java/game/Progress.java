package game;

import game.object.GameObject;
import game.key.KeyInput;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Level scripts, their texts and variables, and the saved progress entries.
 */
public class Progress {
    // Byte width of each parameter, by op code (condition and script ops share the table).
    public static byte[][] paramSizes;
    // Saved progress entries; type 2 entries are cleared at each level start.
    public static byte[] entryTypes;
    public static int[] entryValues;
    public static short[] states;
    public static int[] variables;
    public static String[] texts;
    // Per text, triples of (text index, sign type, argument).
    public static short[][] dialogSigns;
    // The level's script rows: for each block a condition row, then its script row.
    public static byte[][] levelRows;
    // Block count of each script id.
    public static byte[] objectBytes;
    // Dropped by GameCanvas.releaseResources; no level data of ours fills it.
    public static byte[] mapBytes;
    // Scripted objects by script id (their subType).
    private static GameObject[] objects;

    private static DataInputStream open(String file) {
        // With the leading '/' the path is absolute. A missing file gives a null stream, and the
        // first read then throws NullPointerException, which the IOException handlers do not
        // catch.
        return new DataInputStream("".getClass().getResourceAsStream(file));
    }

    public static void load() {
        DataInputStream in = open("/bin/progress.bin");
        try {
            // Counts are signed shorts. The sections must be read in this order: parameter widths,
            // entries, states.
            paramSizes = new byte[in.readShort()][];
            for (int i = 0; i < paramSizes.length; i++) {
                paramSizes[i] = new byte[in.readByte()];
                in.readFully(paramSizes[i]);
            }
            entryTypes = new byte[in.readShort()];
            entryValues = new int[entryTypes.length];
            for (int i = 0; i < entryTypes.length; i++) {
                entryTypes[i] = in.readByte();
                entryValues[i] = in.readInt();
            }
            states = new short[in.readShort()];
            for (int i = 0; i < states.length; i++) {
                states[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * /bin/script.bin holds the levels in order, each as: texts (UTF, sign count, signs), the
     * variable count, the block count (a byte) of each script id, then for every block a condition row and
     * a script row (each a short length and bytes).
     */
    public static void loadLevel(int level) {
        DataInputStream in = open("/bin/script.bin");
        try {
            // There is no index, so every earlier level is parsed in full and overwritten. Level n
            // reads n + 1 levels, and the fields end up holding only the last.
            for (int l = 0; l <= level; l++) {
                texts = new String[in.readShort()];
                dialogSigns = new short[texts.length][];
                for (int i = 0; i < texts.length; i++) {
                    texts[i] = in.readUTF();
                    dialogSigns[i] = new short[in.readShort()];
                    for (int j = 0; j < dialogSigns[i].length; j++) {
                        dialogSigns[i][j] = in.readShort();
                    }
                }
                variables = new int[in.readShort()];
                objectBytes = new byte[in.readShort()];
                in.readFully(objectBytes);
                int rows = 0;
                for (int i = 0; i < objectBytes.length; i++) {
                    // Each block is a condition row plus a script row, so counts {2, 0, 1} give 6
                    // rows.
                    rows += objectBytes[i] * 2;
                }
                levelRows = new byte[rows][];
                for (int i = 0; i < rows; i++) {
                    levelRows[i] = new byte[in.readShort()];
                    in.readFully(levelRows[i]);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This runs after the try, so the table is rebuilt even after a failed read; objects
        // registered for the previous level are dropped.
        objects = new GameObject[objectBytes.length];
    }

    // Gives an object with a script id its blocks and makes it findable by that id.
    public static void registerObject(GameObject obj) {
        // A negative id means the object has no script: it gets no blocks and cannot be found by
        // id.
        if (obj.subType < 0) {
            return;
        }
        int row = 0;
        // Skip the rows of every lower id. For example, counts {2, 1, 3} and subType 2 start at
        // row (2 + 1) * 2 = 6.
        for (int i = 0; i < obj.subType; i++) {
            row += objectBytes[i] * 2;
        }
        int count = objectBytes[obj.subType];
        obj.scripts = new byte[count][];
        obj.scriptBlocks = new byte[count][];
        for (int i = 0; i < count; i++) {
            // Following the file order, scripts takes the condition row and scriptBlocks takes the
            // script row. The row arrays are shared with levelRows.
            obj.scripts[i] = levelRows[row++];
            obj.scriptBlocks[i] = levelRows[row++];
        }
        // A later object with the same id replaces the earlier one.
        objects[obj.subType] = obj;
    }

    public static GameObject getObjectById(int id) {
        // This is null for an id that has no registered object.
        return objects[id];
    }

    // Reads parameter col of op from the object's current condition block.
    public static int readParam(GameObject obj, int op, int col) {
        // The cursor moves past each parameter, so calls must go in column order. With widths {1,
        // 2}, column 0 reads one byte and column 1 the next two.
        byte len = paramSizes[op][col];
        int value = GameUtils.bytesToInt(obj.currentBlock, obj.scriptCursor, len);
        obj.scriptCursor += len;
        return value;
    }

    // Operator 0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=.
    public static boolean compare(int value, int other, int operator) {
        // Any operator outside 0 to 4 falls through to >=.
        switch (operator) {
            case 0:
                return value == other;
            case 1:
                return value != other;
            case 2:
                return value < other;
            case 3:
                return value <= other;
            case 4:
                return value > other;
            default:
                return value >= other;
        }
    }

    public static boolean checkKey(int key) {
        return KeyInput.isPressed(key);
    }

    public static boolean intersects(GameObject a, GameObject b) {
        // Both bounds go to shared static scratch arrays, which the next call overwrites.
        a.copyBounds(1, GameObject.scratchShortsA);
        b.copyBounds(1, GameObject.scratchShortsB);
        return GameUtils.intersects(GameObject.scratchShortsA, GameObject.scratchShortsB);
    }
}
