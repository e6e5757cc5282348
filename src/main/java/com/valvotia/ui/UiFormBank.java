/*
 * getInstance builds one instance whose constructor parses the form file into static tables and
 * sets up empty 50-entry animation and sprite arrays, which loadAnimations fills once. The file
 * holds big-endian shorts: a name table, where each name follows its own list of indices, then
 * frame sequences of 18 shorts per frame. The getters read shorts 1 to 4 and 9 to 12 of a frame,
 * so the tables must be loaded before they are called.
 */
package com.valvotia.ui;

import com.valvotia.mdl.Sprite;
import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.mdl.ani.AnimationSet;
import game.GameConstants;

import java.io.DataInputStream;
import java.io.IOException;

// Loads the UI form table from /bin/uiform.bin and, on demand,
// the UI animation sets and sprites from /bin/uires.bin.

public class UiFormBank implements GameConstants {

    /**
     * Created by the first getInstance call; all tables are static, so every caller shares them.
     */
    static UiFormBank instance = null;

    public static AnimationClip clips[] = new AnimationClip[7];


    public static int uiCount;
    public static int animCount;
    public static AnimationSet anims[];
    public static Sprite sprites[];
    public static String names[];
    public static short nameIndices[][];
    public static short frameData[][][];

    private UiFormBank() {
        loadFile("/bin/uiform.bin");
        anims = new AnimationSet[50];
        sprites = new Sprite[50];
        animCount = 0;
        uiCount = 0;
    }

    public static UiFormBank getInstance() {
        if (instance == null) {
            instance = new UiFormBank();
        }
        return instance;
    }

    /**
     * Reads the name table and then the frame table in file order; any exception is caught and
     * printed, leaving tables not yet reached null or holding earlier values.
     */
    public static final void loadFile(String fileName) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream("".getClass().getResourceAsStream(fileName));

            readNames(dis);
            readFrames(dis);

            dis.close();
            dis = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readNames(DataInputStream dis) throws IOException {
        String name;
        short count = dis.readShort();

        names = new String[count];
        nameIndices = new short[count][];

        // Each entry is a count, that many shorts, then a UTF string.
        for (int i = 0; i < count; i++) {
            short indexCount = dis.readShort();

            nameIndices[i] = new short[indexCount];
            for (int j = 0; j < indexCount; j++) {
                nameIndices[i][j] = dis.readShort();
            }

            name = dis.readUTF();
            names[i] = name;
        }
    }

    private static void readFrames(DataInputStream dis) throws IOException {
        short sequenceCount = dis.readShort();
        // Every frame is a fixed 18 shorts, read after the sequence's frame count.
        int FRAME_SIZE = 18;

        frameData = new short[sequenceCount][][];

        for (int i = 0; i < sequenceCount; i++) {

            int count = dis.readShort();

            frameData[i] = new short[count][];

            for (int j = 0; j < count; j++) {
                frameData[i][j] = new short[FRAME_SIZE];

                for (int k = 0; k < FRAME_SIZE; k++) {
                    frameData[i][j][k] = dis.readShort();
                }
            }
        }
    }

    public static void loadAnimations() {
        // animSet serves as a loaded flag, so the resource file is read only once; entries 0 to 7
        // are requested.
        if (animSet == null) {
            animSet = new AnimationSet();
            AnimationSet.load("/bin/uires.bin", new int[]{0, 1, 2, 3, 4, 5, 6, 7}, anims, sprites);
        }
    }

    /**
     * No range check: a bad seq or frame throws ArrayIndexOutOfBoundsException.
     */
    public static short getFrameX(int seq, int frame) {
        return frameData[seq][frame][1];
    }

    public static short getFrameY(int seq, int frame) {
        return frameData[seq][frame][2];
    }

    public static short getFrameWidth(int seq, int frame) {
        return frameData[seq][frame][3];
    }

    public static short getFrameHeight(int seq, int frame) {
        return frameData[seq][frame][4];
    }

    /**
     * Returns a new four-element copy of shorts 9 to 12, so the caller may change it without
     * touching the table.
     */
    public static short[] getFrameRect(int seq, int frame) {
        short data[] = new short[4];

        System.arraycopy(frameData[seq][frame], 9, data, 0, 4);
        return data;
    }

    private static AnimationSet animSet;
}
