package com.valvotia.mdl.map;

import com.valvotia.res.ResourceManager;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One level map: a grid of 16-pixel tiles and their types (0 path, 1 blocked, 2 start, 3 end).
 */
public class MapData {
    private static MapData instance;
    public int columns;
    public int rows;
    // Width in pixels.
    public int width;
    public byte[] tileTypes;

    public static MapData getInstance() {
        if (instance == null) {
            instance = new MapData();
        }
        return instance;
    }

    /**
     * The file starts with the level -> map table (read by ResourceManager.loadMaps), then holds
     * the maps in order, each as columns, rows and a type byte per tile.
     */
    public void load(int level, String file) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
        try {
            // The short is the table's entry count, one byte per level, as loadMaps reads it.
            in.skipBytes(in.readShort());
            // Maps carry no index, so every map up to the wanted one is read and only the last is
            // kept; map n reads n + 1 maps.
            for (int map = 0; map <= ResourceManager.levelMaps[level]; map++) {
                columns = in.readShort();
                rows = in.readShort();
                tileTypes = new byte[columns * rows];
                in.readFully(tileTypes);
            }
            // E.g. 30 columns give a width of 480 pixels.
            width = columns * 16;
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
