import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the level data: class tables, maps and tile sheet, level actors, scripts and wave config.
 */
public class MakeLevels {
    static final String OUT = "src/main/resources/";
    static final int LEVELS = 12;

    // Class ids; for classes 0-36 the level actor index equals the class id.
    static final int SPAWNER = 0, SUMMONS = 1, START = 2, BASE = 3, TOWERS = 4, ENEMIES = 25,
            SHOTS = 34, OBSTACLES = 37, CLASSES = 39;

    // Tower kinds (summon-bar order, costs rising): type, attributes (64 hits ground, 128 air),
    // shot kind (-1 none), hit effect, shot speed, bar cost, then per tier: damage, range, reload,
    // upgrade cost, extra (splash radius for 22, targets for 23, slow percent for 25), slow ticks.
    static final int[][] TOWER_KINDS = {
        {20, 192, 0, 0, 8, 50}, {22, 64, 1, 1, 6, 70}, {23, 192, 2, 2, 8, 90}, {25, 64, -1, 3, 0, 100},
        {20, 128, 0, 4, 10, 120}, {22, 64, 1, 5, 6, 150}, {23, 192, 2, 6, 9, 200}};
    /**
     * The last tier's upgrade cost is 0, and writeActors gives that tier no upgrade class.
     */
    static final int[][][] TOWER_TIERS = {
        {{10, 75, 10, 60, 0, 0}, {16, 85, 8, 90, 0, 0}, {24, 95, 6, 0, 0, 0}},
        {{16, 65, 25, 80, 30, 0}, {28, 75, 22, 120, 36, 0}, {44, 85, 20, 0, 42, 0}},
        {{6, 75, 18, 100, 3, 0}, {10, 85, 16, 140, 4, 0}, {15, 95, 14, 0, 5, 0}},
        {{3, 50, 20, 90, 30, 30}, {5, 55, 18, 130, 40, 40}, {8, 60, 16, 0, 50, 50}},
        {{20, 90, 10, 110, 0, 0}, {32, 100, 9, 160, 0, 0}, {48, 110, 8, 0, 0, 0}},
        {{30, 90, 35, 140, 40, 0}, {50, 100, 32, 200, 46, 0}, {75, 110, 30, 0, 52, 0}},
        {{14, 85, 15, 180, 4, 0}, {22, 95, 13, 250, 5, 0}, {32, 105, 11, 0, 6, 0}}};
    // The tower kinds of each level's summon bar: the icons LevelSelectScreen.levelSlots shows.
    static final int[][] LEVEL_TOWERS = {{0, 2}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3, 5}, {0, 1, 2, 3, 5},
        {0, 1, 2, 3, 5}, {0, 1, 2, 3, 5}, {0, 1, 2, 3}, {0, 1, 3, 5}, {0, 1, 2, 5}, {0, 1, 2, 3, 5}};
    // Enemy kinds 0-8 (wave symbols): attributes (0x20 ground, 0x10 air), hp, speed in pixels
    // per tick, coin reward, score.
    static final int[][] ENEMY_KINDS = {
        {0x20, 20, 2, 8, 10}, {0x20, 30, 2, 10, 15}, {0x20, 25, 3, 10, 15}, {0x10, 30, 2, 12, 20},
        {0x20, 80, 1, 16, 30}, {0x20, 50, 2, 14, 25}, {0x20, 45, 3, 15, 30}, {0x10, 60, 2, 18, 35},
        {0x20, 250, 1, 60, 100}};

    // Maps on a 15x10 grid of 32-pixel cells: path corners from start to end, blocked cells,
    // and the cells obstacles may take.
    static final int[][][] MAPS = {
        {{0, 2, 5, 2, 5, 7, 10, 7, 10, 3, 14, 3}, {8, 1, 1, 6, 13, 7}, {2, 5, 7, 4, 12, 6}},
        {{0, 5, 3, 5, 3, 1, 7, 1, 7, 8, 11, 8, 11, 4, 14, 4}, {1, 2, 9, 5, 13, 1}, {5, 6, 9, 3, 13, 7}},
        {{14, 7, 10, 7, 10, 2, 6, 2, 6, 7, 2, 7, 2, 3, 0, 3}, {12, 1, 4, 5, 0, 6}, {12, 4, 8, 5, 4, 4}}};
    /**
     * 15x10 cells of 32 pixels make a 480x320 field; the map file holds 30x20 tiles of 16 pixels.
     */
    static final int COLS = 15, ROWS = 10;
    // Tile colours by type: path, blocked, start, end, grass, grass (alternate cells).
    static final int[] TILE_COLORS = {0xC8A060, 0x505A64, 0xA07040, 0xB05040, 0x4C8C3C, 0x447F36};

    public static void main(String[] args) throws IOException {
        writeTables();
        byte[][] maps = new byte[MAPS.length][];
        for (int m = 0; m < MAPS.length; m++) {
            maps[m] = buildMap(MAPS[m]);
        }
        writeMaps(maps);
        writeTiles();
        writeActors(maps);
        writeProgress();
        writeScripts();
        writeConfig();
    }

    /**
     * Four levels per map: levels 0-3 use map 0, 4-7 map 1 and 8-11 map 2, so MAPS needs LEVELS /
     * 4 entries.
     */
    static int mapOf(int level) {
        return level / 4;
    }

    static DataOutputStream out(ByteArrayOutputStream bytes) {
        return new DataOutputStream(bytes);
    }

    static void save(String name, ByteArrayOutputStream bytes) throws IOException {
        File file = new File(OUT + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            bytes.writeTo(f);
        }
    }

    static void writeTables() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = out(bytes);
        d.writeShort(LEVELS);
        d.writeShort(1); // levelAnimId: the base's set
        d.writeShort(4); // colour keys 0-3
        for (int i = 0; i < 4; i++) {
            d.writeShort(1);
            d.writeShort(i);
        }
        d.writeShort(CLASSES);
        // Every slot 0-38 must be filled by the loops below, or c[0] fails on null: towers take
        // 4-24 (class 4 + 3k + t), enemies 25-33, shots 34-36 and obstacles 37-38.
        int[][] classes = new int[CLASSES][];
        classes[SPAWNER] = new int[]{2, -1, 0};
        classes[SUMMONS] = new int[]{3, -1, 0};
        classes[START] = new int[]{4, -1, 0};
        classes[BASE] = new int[]{61, 1, 0};
        for (int k = 0; k < 7; k++) {
            for (int t = 0; t < 3; t++) {
                // A kind's three tiers share type, second value and attributes; the second values
                // (1, 10 + e, 20 + k, 27 + s, 34 + o) match the set ids in MakeAnimations.GAME.
                classes[TOWERS + k * 3 + t] = new int[]{TOWER_KINDS[k][0], 20 + k, TOWER_KINDS[k][1]};
            }
        }
        for (int e = 0; e < 9; e++) {
            classes[ENEMIES + e] = new int[]{10, 10 + e, ENEMY_KINDS[e][0]};
        }
        for (int s = 0; s < 3; s++) {
            classes[SHOTS + s] = new int[]{-1, 27 + s, 0};
        }
        for (int o = 0; o < 2; o++) {
            classes[OBSTACLES + o] = new int[]{60, 34 + o, 0};
        }
        for (int[] c : classes) {
            d.writeShort(c[0]);
            d.writeShort(c[1]);
            d.writeInt(c[2]);
        }
        d.writeShort(COMMAND_SETS.length);
        for (int[] set : COMMAND_SETS) {
            d.writeShort(set.length);
            for (int v : set) {
                d.writeInt(v);
            }
        }
        save("bin/res0.bin", bytes);
    }

    // Tile types per 16-pixel tile: each grid cell is 2x2 tiles of one type. Rows 0 and 9 (under
    // the HUD bars) are blocked; the rest is grass in a checker of cells.
    static byte[] buildMap(int[][] map) {
        int[][] cells = new int[ROWS][COLS];
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                // Grass alternates types 4 and 5 by the parity of x + y: cell 0,1 is 5 and cell
                // 1,1 is 4.
                cells[y][x] = (y == 0 || y == ROWS - 1) ? 1 : 4 + ((x + y) & 1);
            }
        }
        // Blocked cells go in before the path, so a path through a blocked cell wins.
        for (int i = 0; i < map[1].length; i += 2) {
            cells[map[1][i + 1]][map[1][i]] = 1;
        }
        int[] p = map[0];
        // Corners are joined one cell at a time with a signum step on each axis, so corners not in
        // line give a diagonal run.
        for (int i = 0; i + 3 < p.length; i += 2) {
            int x = p[i], y = p[i + 1];
            while (true) {
                cells[y][x] = 0;
                if (x == p[i + 2] && y == p[i + 3]) {
                    break;
                }
                x += Integer.signum(p[i + 2] - x);
                y += Integer.signum(p[i + 3] - y);
            }
        }
        // Start and end are set after the path so they replace its type 0.
        cells[p[1]][p[0]] = 2;
        cells[p[p.length - 1]][p[p.length - 2]] = 3;
        byte[] tiles = new byte[COLS * 2 * ROWS * 2];
        for (int i = 0; i < tiles.length; i++) {
            // Tile i sits at row i / 30 and column i % 30, and halving both gives its cell: tile
            // 61 is row 2, column 1, which is cell column 0, row 1.
            tiles[i] = (byte) cells[i / (COLS * 2) / 2][i % (COLS * 2) / 2];
        }
        return tiles;
    }

    static void writeMaps(byte[][] maps) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = out(bytes);
        d.writeShort(LEVELS);
        for (int l = 0; l < LEVELS; l++) {
            // One map index byte per level, then each map's width and height in tiles and its tile
            // bytes.
            d.writeByte(mapOf(l));
        }
        for (byte[] tiles : maps) {
            d.writeShort(COLS * 2);
            d.writeShort(ROWS * 2);
            d.write(tiles);
        }
        save("bin/map.bin", bytes);
    }

    static void writeTiles() throws IOException {
        // A 16-pixel square per tile type, with type t at x 16t.
        BufferedImage img = new BufferedImage(16 * TILE_COLORS.length, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < TILE_COLORS.length; i++) {
            g.setColor(new Color(TILE_COLORS[i]));
            g.fillRect(i * 16, 0, 16, 16);
        }
        g.dispose();
        new File(OUT + "bin").mkdirs();
        ImageIO.write(img, "png", new File(OUT + "bin/tiles.png"));
    }

    // Record: class, 0, flags, command, layer, subType, 0, anim, x, y, bounds (4), param, stats.
    static short[] record(int cls, int flags, int layer, int subType, int anim, int x, int y, int[] bounds, int... stats) {
        short[] r = new short[15 + stats.length];
        // Slots 1, 3 (command), 6 and 14 (param) are always 0 here; the casts to short keep only
        // the low 16 bits.
        int[] head = {cls, 0, flags, 0, layer, subType, 0, anim, x, y, bounds[0], bounds[1], bounds[2], bounds[3], 0};
        for (int i = 0; i < 15; i++) {
            r[i] = (short) head[i];
        }
        for (int i = 0; i < stats.length; i++) {
            r[15 + i] = (short) stats[i];
        }
        return r;
    }

    // Flag bits: 2 always active, 3 drawn, 5 inert (templates).
    static final int ACTIVE = 4, DRAWN = 8, INERT = 32;
    static final int[] NO_BOUNDS = {0, 0, 0, 0}, OFF_MAP = {-1, -1, -1, -1};

    /**
     * Pixel box of a grid cell: cell 14,3 gives 448,96 to 480,128.
     */
    static int[] cellBox(int cx, int cy) {
        return new int[]{cx * 32, cy * 32, cx * 32 + 32, cy * 32 + 32};
    }

    static void writeActors(byte[][] maps) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = out(bytes);
        d.writeShort(LEVELS);
        for (int l = 0; l < LEVELS; l++) {
            // Order matters because the actor index equals the class id for 0-36: spawner,
            // summons, start, base, towers by kind and tier, enemies, then shots; obstacles follow
            // from index 37.
            List<short[]> actors = new ArrayList<>();
            int[] enemyTemplates = new int[9];
            for (int e = 0; e < 9; e++) {
                enemyTemplates[e] = ENEMIES + e;
            }
            // The spawner's stats are the nine enemy template classes 25-33; its script is 1 on
            // levels 0 and 1 and -1 otherwise.
            actors.add(record(SPAWNER, ACTIVE, 0, l < 2 ? 1 : -1, 0, 0, 0, NO_BOUNDS, enemyTemplates));
            // Seven (class, cost) pairs in bar order, with unused pairs left at 0. Level 0, kinds
            // {0, 2}, gives 4, 50, 10, 90.
            int[] summons = new int[14];
            for (int k = 0; k < LEVEL_TOWERS[l].length; k++) {
                summons[2 * k] = TOWERS + LEVEL_TOWERS[l][k] * 3;
                summons[2 * k + 1] = TOWER_KINDS[LEVEL_TOWERS[l][k]][5];
            }
            actors.add(record(SUMMONS, ACTIVE, 0, -1, 0, 0, 0, NO_BOUNDS, summons));
            // Start coins and lives for the three modes (GameCanvas.levelId).
            actors.add(record(START, ACTIVE, 0, -1, 0, 0, 0, NO_BOUNDS,
                    200 + 10 * l, 20, 160 + 10 * l, 15, 120 + 10 * l, 10));
            int[][] map = MAPS[mapOf(l)];
            // The last path corner is the end cell, and the base stands at its centre.
            int ex = map[0][map[0].length - 2], ey = map[0][map[0].length - 1];
            // Levels 0 and 1 give the base script 0 and the spawner script 1 (see writeScripts).
            actors.add(record(BASE, ACTIVE | DRAWN, 1, l < 2 ? 0 : -1, 0, ex * 32 + 16, ey * 32 + 16, cellBox(ex, ey)));
            for (int k = 0; k < 7; k++) {
                int[] kind = TOWER_KINDS[k];
                for (int t = 0; t < 3; t++) {
                    int[] tier = TOWER_TIERS[k][t];
                    // Each tier points to the next tier's class, and tier 3 has none (-1); a kind
                    // without a shot (kind 3) gets shot -1.
                    int upgrade = t < 2 ? TOWERS + k * 3 + t + 1 : -1;
                    int shot = kind[2] < 0 ? -1 : SHOTS + kind[2];
                    // Animation action 33 is the tower idle action in MakeAnimations.gameSet.
                    actors.add(record(TOWERS + k * 3 + t, ACTIVE | INERT, 1, -1, 33, 0, 0, NO_BOUNDS,
                            tier[0], tier[1], tier[2], tier[3], upgrade, shot, kind[3], kind[4], tier[4], tier[5]));
                }
            }
            for (int e = 0; e < 9; e++) {
                int[] kind = ENEMY_KINDS[e];
                actors.add(record(ENEMIES + e, ACTIVE | INERT, 1, -1, 0, 0, 0, NO_BOUNDS, kind[1], kind[2], kind[3], kind[4]));
            }
            // Shot records are only looked up for their animation set; they are never activated.
            for (int s = 0; s < 3; s++) {
                actors.add(record(SHOTS + s, 0, 0, -1, 0, -1, -1, OFF_MAP));
            }
            int[] spots = map[2];
            // There are 1 + l % 3 obstacles: levels 0, 1, 2 and 3 get 1, 2, 3 and 1, and each map
            // lists three spots.
            for (int o = 0; o <= l % 3; o++) {
                int cx = spots[2 * o], cy = spots[2 * o + 1];
                // Checks the cell's top-left tile (index cy * 60 + cx * 2), where types below 4
                // are path, blocked, start or end; the throw comes after res0, map and tiles are
                // saved but before actors.bin.
                if (maps[mapOf(l)][cy * 2 * COLS * 2 + cx * 2] < 4) {
                    throw new IllegalStateException("obstacle off free ground: level " + l);
                }
                // The obstacle class alternates between 37 and 38 by l + o; its stats are 100 +
                // 20l, 30 and 20.
                actors.add(record(OBSTACLES + (l + o) % 2, ACTIVE | DRAWN, 1, -1, 0, cx * 32 + 16, cy * 32 + 16,
                        cellBox(cx, cy), 100 + 20 * l, 30, 20));
            }
            d.writeShort(actors.size());
            for (short[] r : actors) {
                d.writeShort(r.length);
                for (short v : r) {
                    d.writeShort(v);
                }
            }
        }
        save("bin/actors.bin", bytes);
    }

    // Parameter byte widths by op code: conditions 0-9, script ops 10 (dialog), 16 (variable),
    // 27 (command set).
    static final int[][] PARAM_SIZES = new int[28][];
    static {
        // Ops without an entry take no parameters.
        for (int i = 0; i < 28; i++) {
            PARAM_SIZES[i] = new int[0];
        }
        PARAM_SIZES[0] = new int[]{1, 2, 1};
        PARAM_SIZES[2] = new int[]{1, 2, 1};
        PARAM_SIZES[3] = new int[]{2};
        PARAM_SIZES[5] = new int[]{1, 2};
        PARAM_SIZES[6] = new int[]{1, 1, 2, 1};
        PARAM_SIZES[7] = new int[]{1, 2, 1};
        PARAM_SIZES[8] = new int[]{1, 1, 1};
        PARAM_SIZES[9] = new int[]{1, 2};
        PARAM_SIZES[10] = new int[]{1, 1, 1, 1, 2};
        PARAM_SIZES[16] = new int[]{1, 1, 2};
        PARAM_SIZES[27] = new int[]{1};
    }

    static void writeProgress() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = out(bytes);
        // The width table: for each op its parameter count, then each width as a byte.
        d.writeShort(PARAM_SIZES.length);
        for (int[] sizes : PARAM_SIZES) {
            d.writeByte(sizes.length);
            for (int s : sizes) {
                d.writeByte(s);
            }
        }
        // Progress entries: one kept across levels (type 1), one cleared at each level start (2).
        d.writeShort(2);
        d.writeByte(1);
        d.writeInt(0);
        d.writeByte(2);
        d.writeInt(0);
        d.writeShort(4); // states
        for (int i = 0; i < 4; i++) {
            d.writeShort(0);
        }
        save("bin/progress.bin", bytes);
    }

    // Writes op and its parameters at the widths of PARAM_SIZES.
    static void op(ByteArrayOutputStream b, int op, int... params) {
        b.write(op);
        for (int i = 0; i < params.length; i++) {
            // Big-endian at the given width, writing the low byte of each shift: 300 at width 2
            // gives 0x01, 0x2C. Passing more params than the op has widths runs past the array.
            for (int k = PARAM_SIZES[op][i] - 1; k >= 0; k--) {
                b.write(params[i] >> (8 * k));
            }
        }
    }

    // Tutorial command sets (KeyInput.loadCommands): per step key code (KeyInput.commandMask),
    // action, delay, repeat. Set 0 (level 0) moves the cursor right (held 2 frames, played once),
    // then waits (repeat 1000) for Fire three times and for Up; a waiting step's delay is its
    // message (Progress.texts) and its touch area (KeyInput.buttonRects).
    static final int[][] COMMAND_SETS = {{6, 1, 2, 0, 5, 0, 0, 1000, 5, 0, 1, 1000, 5, 0, 2, 1000, 2, 0, 3, 1000}};

    // Texts of levels 0 and 1, one per dialog line: the lines themselves come from
    // LEVEL_1/2_DIALOG, so a text gives its line's signs and, on level 0, the tutorial messages.
    static final String[][] TEXTS = {
        {"Press the centre key to choose a tower", "Press the centre key again to build it",
            "Press the centre key on the tower", "Press Up to upgrade the tower", "", "", "", ""},
        {"", "", "", "", "", "", "", ""}};
    // Signs per line: (text index, type 1 effect (argument - 1 is the bubble's action) or 2 colour
    // (a colour key) or 3 colour back, argument).
    static final int[][][] SIGNS = {
        {{0, 1, 1, 15, 2, 1, 22, 3, 0}, {}, {}, {}, {}, {}, {16, 2, 1}, {}},
        {{44, 2, 1}, {}, {}, {}, {}, {}, {0, 1, 2}, {}}};
    /**
     * Variable count per scripted level: level 0's blocks use variables 0-1 and level 1's use 0-2;
     * other levels write 1.
     */
    static final int[] VARIABLES = {2, 3};
    // Blocks of script 0 (the base) as {conditions, script}; each op is {op, params...}. A
    // non-blocking line ends the script when the base is still showing one (the block is tried
    // again while its conditions hold); a blocking line takes its place. Commands (condition 7)
    // are seen only on the tick after they change. Script 1
    // (the spawner) has no blocks: the base's conditions read its vars (10 waves read, 12 enemies
    // sent). Conditions: 2 variable (index, value, operator 0 == 5 >=), 5 key (0, mask), 6 another
    // object's var (id, var, value, operator), 7 its command (id, command, 0 current 1 last).
    // Ops: 10 dialog (0 blocking 1 not, speaker object, position, portrait + 1, line),
    // 16 variable (index, 0 add 1 set, value), 27 command set.
    static final int[][][][][] BLOCKS = {
        {
            {{{2, 0, 0, 0}}, {{10, 0, 0, 0, 1, 0}, {10, 0, 0, 0, 1, 1}, {10, 0, 0, 0, 1, 2}, {27, 0}, {16, 0, 1, 1}, {10, 1, 0, 0, 1, 4}}},
            {{{2, 0, 1, 0}, {6, 1, 12, 1, 5}}, {{10, 1, 0, 0, 1, 6}, {16, 0, 0, 1}}},
            {{{2, 0, 2, 0}, {6, 1, 10, 1, 5}}, {{10, 1, 0, 0, 1, 5}, {16, 0, 0, 1}}},
            {{{2, 1, 0, 0}, {5, 0, 96}}, {{10, 0, 0, 0, 1, 3}, {16, 1, 1, 1}}}},
        {
            {{{2, 0, 0, 0}}, {{10, 0, 0, 0, 1, 0}, {10, 0, 0, 0, 1, 1}, {16, 0, 1, 1}, {10, 1, 0, 0, 1, 5}}},
            {{{2, 0, 1, 0}, {7, 0, 5, 0}}, {{10, 0, 0, 0, 1, 4}, {16, 0, 0, 1}}},
            {{{2, 1, 0, 0}, {6, 1, 10, 1, 5}}, {{10, 0, 0, 0, 1, 6}, {16, 1, 1, 1}}},
            {{{2, 2, 0, 0}, {7, 0, 5, 1}}, {{10, 1, 0, 0, 1, 2}, {16, 2, 1, 1}}}}};

    static void writeScripts() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = out(bytes);
        for (int l = 0; l < LEVELS; l++) {
            boolean scripted = l < 2;
            // Unscripted levels write no texts, one variable and no scripts.
            d.writeShort(scripted ? TEXTS[l].length : 0);
            for (int i = 0; scripted && i < TEXTS[l].length; i++) {
                d.writeUTF(TEXTS[l][i]);
                d.writeShort(SIGNS[l][i].length);
                for (int v : SIGNS[l][i]) {
                    d.writeShort(v);
                }
            }
            d.writeShort(scripted ? VARIABLES[l] : 1);
            // Two scripts, 0 for the base and 1 for the spawner, matching the subTypes in
            // writeActors.
            d.writeShort(scripted ? 2 : 0);
            if (scripted) {
                d.writeByte(BLOCKS[l].length);
                // Block count of script 1, which is 0.
                d.writeByte(0);
                // A condition row is a type byte (0), the count and the conditions; a script row
                // is the op count and the ops.
                for (int[][][] block : BLOCKS[l]) {
                    ByteArrayOutputStream cond = new ByteArrayOutputStream();
                    cond.write(0);
                    cond.write(block[0].length);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    body.write(block[1].length);
                    // With k 0 the conditions go to cond, with k 1 the ops go to body; the op code
                    // is stripped from the params.
                    for (int k = 0; k < 2; k++) {
                        for (int[] o : block[k]) {
                            op(k == 0 ? cond : body, o[0], java.util.Arrays.copyOfRange(o, 1, o.length));
                        }
                    }
                    for (ByteArrayOutputStream row : new ByteArrayOutputStream[]{cond, body}) {
                        // Each row is preceded by its byte length as a short.
                        d.writeShort(row.size());
                        row.writeTo(d);
                    }
                }
            }
        }
        save("bin/script.bin", bytes);
    }

    // One line per level: waves "wait$hpPercent%sequence" joined by '|'. The game drops the last
    // character of the line from the final sequence, so each line ends with ';'.
    static void writeConfig() throws IOException {
        StringBuilder text = new StringBuilder();
        for (int l = 0; l < LEVELS; l++) {
            // Level l has 4 + l / 2 waves and uses kinds 0 to min(8, l + 2) - 1.
            int waves = 4 + l / 2;
            int kinds = Math.min(8, l + 2);
            for (int w = 0; w < waves; w++) {
                if (w > 0) {
                    text.append('|');
                }
                // Wait is 60 + 10w and percent is 10l + 8w: level 11's ninth wave gives 140 and
                // 174.
                text.append(60 + 10 * w).append('$').append(l * 10 + w * 8).append('%');
                int length = 5 + w + l / 2;
                for (int i = 0; i < length; i++) {
                    // Each kind comes twice in a row: level 0's wave 0 is "60$0%00110" and wave 1
                    // is "70$8%110011".
                    text.append((w + i / 2) % kinds);
                }
                // From level 4 on, the last wave ends with kind 8, which the loop above never
                // reaches since kinds stop at 8.
                if (l >= 4 && w == waves - 1) {
                    text.append('8');
                }
            }
            text.append(";\n");
        }
        // Only digits, $, %, |, ; and newlines are written, all ASCII.
        Files.write(new File(OUT + "gameConfig.bin").toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
