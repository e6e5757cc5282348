package com.valvotia.mdl.map;

import game.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the current map: tiles around the view are drawn into a buffer, redrawn when the view moves
 * a tile.
 */
public class MapManager {
    private static MapManager instance;
    // One 16x16 image per tile type, cut from /bin/tiles.png.
    public static Image[] cachedTiles;
    public MapData mapData;
    // Map size in pixels.
    public int width;
    public int height;
    private Image buffer;
    private int bufferCol;
    private int bufferRow;

    public static void init() {
        if (instance == null) {
            instance = new MapManager();
        }
        if (cachedTiles == null) {
            Image sheet = GameUtils.loadImage("tiles");
            // The sheet is one row of 16-pixel tiles; tile type t is cut at x = 16 * t.
            cachedTiles = new Image[sheet.getWidth() / 16];
            for (int i = 0; i < cachedTiles.length; i++) {
                cachedTiles[i] = Image.createImage(sheet, i * 16, 0, 16, 16, 0);
            }
        }
    }

    public static MapManager getInstance() {
        return instance;
    }

    public void setMap(MapData data) {
        mapData = data;
        width = data.columns * 16;
        height = data.rows * 16;
        // Dropping the buffer forces a full redraw for the new map.
        buffer = null;
    }

    // Redraws the buffer when dirty or when the view's top-left tile changed.
    public void setView(int x, int y, boolean dirty) {
        // The shift rounds toward negative infinity, so a view just left of or above the map
        // starts at tile -1.
        int col = x >> 4;
        int row = y >> 4;
        if (!dirty && buffer != null && col == bufferCol && row == bufferRow) {
            return;
        }
        if (buffer == null) {
            // 16x21 tiles, one more than the 240x320 screen in each direction, so any offset
            // within a tile stays covered.
            buffer = Image.createImage(256, 336);
        }
        // Cuts the tiles if they are missing; after the first call it does nothing else.
        init();
        Graphics g = buffer.getGraphics();
        g.setColor(0);
        // Tiles off the map stay black.
        g.fillRect(0, 0, 256, 336);
        for (int r = 0; r < 21; r++) {
            for (int c = 0; c < 16; c++) {
                int tc = col + c;
                int tr = row + r;
                if (tc >= 0 && tr >= 0 && tc < mapData.columns && tr < mapData.rows) {
                    // The tile type indexes cachedTiles, so every type in the map needs a tile on
                    // the sheet.
                    g.drawImage(cachedTiles[mapData.tileTypes[tr * mapData.columns + tc]], c * 16, r * 16, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        bufferCol = col;
        bufferRow = row;
    }

    public void render(Graphics g, int x, int y) {
        setView(x, y, false);
        g.setClip(0, 0, 240, 320);
        // E.g. x = 37 gives column 2, so the buffer is drawn at 32 - 37 = -5.
        g.drawImage(buffer, (bufferCol << 4) - x, (bufferRow << 4) - y, Graphics.TOP | Graphics.LEFT);
    }

    // A full release also forgets the map.
    public void release(boolean full) {
        // The buffer is rebuilt on the next setView.
        buffer = null;
        if (full) {
            mapData = null;
        }
    }
}
