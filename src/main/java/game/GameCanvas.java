/*
 * Runs the game's frame loop, level setup, actor pool, play-screen drawing and input handling for
 * a 240x320 screen. A background thread asks for a repaint about every 70 ms, and `paint` runs the
 * current `GameScreen`'s `update` and then its `draw`, and then advances key state. For screen ids
 * 4 (play) and 7 (pause) this class is also the screen. A play frame moves the camera and cursor,
 * activates level actors near the view and updates them, then draws the map, the depth-sorted
 * actors, the HUD and the overlays. Actors live in a fixed pool of 200 `GameObject` slots, linked
 * by `nextActor`/`prevActor` into an active list and a free list. Level setup in `updateState`
 * must call `readLevelLine`, `resetLevel` and `updateActors` in that order, because each fills
 * state that the next step reads.
 */
package game;

import game.key.KeyInput;
import game.object.GameObject;
import game.object.Hero;
import game.object.Projectile;
import game.object.ScorePopup;
import game.object.WaveEnemy;
import game.screen.GameScreen;
import game.screen.LanguageScreen;
import game.screen.PauseScreen;
import game.screen.SceneLoadingScreen;
import game.screen.ScreenFactory;
import game.util.GridPathfinder;
import game.util.TextResources;
import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.mdl.ani.AnimationManager;
import com.valvotia.mdl.ani.AnimationSet;
import com.valvotia.mdl.map.MapManager;
import com.valvotia.res.ResourceManager;
import com.valvotia.effect.EffectManager;
import com.valvotia.font.BitmapFont;
import com.valvotia.sound.SoundManager;
import com.valvotia.ui.SpeechBubble;
import com.valvotia.ui.UiFormBank;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏核心画布，负责主循环驱动、画面绘制以及输入处理
public class GameCanvas extends Canvas implements Runnable, GameScreen {
    /**
     * Loop flag for `run`; once it is false the thread leaves its loop and calls `exitGame`. The
     * exit prompt and `openUrl` set it false.
     */
    public static boolean running;
    /**
     * Set by `hideNotify`. While it is true, `paint` draws only the pause text, and `keyPressed`
     * swallows every key except mask 0x4000, which clears it.
     */
    public static boolean paused = false;
    /**
     * Recomputed at the end of each `updateActors`. While it is true, the pause key, cursor
     * movement and map dragging are ignored.
     */
    public static boolean scriptActive;
    /**
     * Picks the line of `configText` used for the level and the music channel in
     * `SoundManager.channelOrder`.
     */
    public static int levelIndex;
    public static int coins;
    public static int playerHp;
    public static int totalWaves;
    public static int score;
    /**
     * Zero-based count shown in the HUD beside `totalWaves`.
     */
    public static int waveNumber;
    /**
     * With value 1, the HUD draws `lineImage` in place of the wave total.
     */
    public static byte gameMode;
    /**
     * Row of the `Hero.startStats` coin/HP pairs used by `initLevelCounters`.
     */
    public static byte levelId;
    public static boolean baseHit;
    public static GameCanvas instance;
    public static int screenId;
    public static int prevScreenId;
    public static GameScreen currentScreen;
    /**
     * Actor type for `createActorObject` when it is called with no level record (idx < 0). It is
     * reset to -1 each time that method builds an object.
     */
    public static int pendingType = -1;
    public static BitmapFont font;
    public static BitmapFont bigFont;
    public static BitmapFont smallFont;
    public static Graphics currentGraphics;
    public static Image[] hpImages;
    public static int hpWidth;
    public static int hpHeight;
    /**
     * Forward links of the pool's active and free lists; -1 ends a list. The same array serves
     * both lists, since a slot is on exactly one of them.
     */
    public static int[] nextActor;
    public static int[] prevActor;
    /**
     * Head of the active list, or -1 when no actor is active.
     */
    public static int firstActor;
    /**
     * Head of the free list, or -1 when all 200 slots are in use.
     */
    public static int freeHead;
    /**
     * Draw-order links that `drawSortedActors` rebuilds every frame. `drawFirst` is also reused as
     * the saved next index while `updateActors` walks the active list.
     */
    public static int[] drawNext;
    public static int drawFirst;
    /**
     * For each level actor record, the pool slot it occupies, or -1 while it is inactive.
     */
    public static short[] actorSlots;
    /**
     * For each level actor record, the map-block bit mask of its bounds, computed once by
     * `resetLevel`.
     */
    public static long[] actorMasks;
    public static GameObject[] actors = new GameObject[200];
    public static int[] levelAnimIds;
    public static int pendingLevel;
    public static byte stateCode;
    public static String configText;
    public static String levelConfig;
    public static boolean mapDirty;
    public static int targetX;
    public static int targetY;
    public static Image uiImage;
    static Image lineImage;
    static Image backImage;
    static Image bottomBar;
    public static Image scoreIcon;
    public static Image waveIcon;
    public static Image spareImage;
    static Image separatorImage;
    private static Image[] digitImages;
    private static AnimationClip flagAnim;
    public static AnimationClip[] unitAnims;
    public static int selectedUnit;
    public static int unitCount;
    public static int readyUnits;
    public static int unitOffsetX;
    int dragStartX;
    int dragStartY;
    int dragStartMapX;
    /**
     * Touch rectangles of the unit bar, built on the first in-game touch. Each row holds left,
     * top, right, bottom and the unit index. `releaseResources` clears it, so the next level
     * rebuilds it for its own `unitCount`.
     */
    static int[][] unitHitBoxes;
    public static AnimationClip tutorialAnim;
    public static boolean logoPending;
    public static boolean startupPending;
    public static SplashScreen splashScreen;
    public static boolean exitPrompt;
    public static String moreGamesUrl;
    public static String platformUrl;
    public static boolean splashFlag;

    /**
     * The thread starts here, so the frame loop and `paint` can run before `loadAssets` finishes.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        running = true;
        SceneLoadingScreen.ready = true;
        (new Thread(this)).start();
    }

    /**
     * Each image is loaded only when its field is still null, so repeat calls skip them. The HP
     * images, fonts, tables, config and the later managers are reloaded on every call.
     */
    public static void loadAssets() {
        if (uiImage == null) {
            uiImage = GameUtils.loadImage("gameUI");
        }
        if (lineImage == null) {
            lineImage = GameUtils.loadImage("wuxian");
        }
        if (separatorImage == null) {
            separatorImage = GameUtils.loadImage("s");
        }
        if (backImage == null) {
            backImage = GameUtils.loadImage("uiback");
            // Transform 3 is the standard MIDP 180-degree rotation, so the bottom bar is the top
            // background turned upside down and drawn anchored to the bottom edge.
            bottomBar = Image.createImage(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 3);
        }
        if (digitImages == null) {
            digitImages = new Image[11];
            Image image = GameUtils.loadImage("waveNum");
            // The strip holds 11 equal cells, 10 digits and a separator that `drawHud` uses as
            // index 10. A 220-pixel-wide strip gives 20-pixel cells.
            int digitWidth = image.getWidth() / 11;
            int height = image.getHeight();
            for (int idx = 0; idx < 11; ++idx) {
                digitImages[idx] = Image.createImage(image, idx * digitWidth, 0, digitWidth, height, 0);
            }
        }
        loadHpImages();
        initGameData();
        MapManager.init();
        ScorePopup.loadImages();
        GameUtils.loadNumberImages();
        SpeechBubble.loadImages();
        SoundManager.loadPlayers();
    }

    /**
     * The source image stacks two bars vertically and is cut into top and bottom halves. Integer
     * division drops the last row when the height is odd, e.g. a 9-pixel image gives two 4-pixel
     * bars.
     */
    public static void loadHpImages() {
        Image image = GameUtils.loadImage("hp");
        int width = hpWidth = image.getWidth();
        final int half = hpHeight = image.getHeight() / 2;
        hpImages = new Image[2];
        hpImages[0] = Image.createImage(image, 0, 0, width, half, 0);
        hpImages[1] = Image.createImage(image, 0, half, width, half, 0);
    }

    /**
     * The fonts come first because `GameObject`'s line metrics are taken from `font`. `loadConfig`
     * runs last; `readLevelLine` reads its text later.
     */
    private static void initGameData() {
        font = new BitmapFont("/bin/font.bin");
        bigFont = new BitmapFont("/bin/bigfont.bin");
        smallFont = new BitmapFont("/bin/smallfont.bin");
        GameObject.fontHeight = font.getHeight();
        GameObject.lineAdvance = GameObject.fontHeight + 1;
        ResourceManager.loadTables();
        UiFormBank.getInstance();
        UiFormBank.loadAnimations();
        Progress.load();
        ResourceManager.loadMaps();
        ResourceManager.loadActors();
        ResourceManager.loadLevel(0);
        loadConfig();
    }

    /**
     * Colour key type 0 always gives 0xF5F7D0; any other type indexes `GameConstants.colorTable`.
     */
    public static final int colorOf(int index) {
        final short type = ResourceManager.colorKeys[index][0];
        switch (type) {
            case 0:
                return 0xF5F7D0;
            default:
                return GameConstants.colorTable[type];
        }
    }

    /**
     * Advances and draws the clip, and returns true only on a frame where the clip reports event
     * 4. A null clip draws nothing and returns false.
     */
    public static boolean drawAnimation(Graphics graphics, AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        clip.update();
        clip.draw(graphics, null);
        if (clip.hasEvent(4)) {
            return true;
        }
        return false;
    }

    /**
     * Advances the dialogs of active actors that have one. When `advanceDialog` returns true the
     * actor is released and the walk ends, so actors after it in the list draw their dialog on the
     * next frame.
     */
    private static void drawActors(Graphics graphics) {
        for (int idx = firstActor; idx >= 0; idx = nextActor[idx]) {
            GameObject actor = actors[idx];
            if (actor.dialogActive) {
                if (actor.advanceDialog()) {
                    actor.release();
                    return;
                }
                actor.drawDialog(graphics);
            }
        }
    }

    /**
     * Drops the level's data, map, caches, cursor and HUD animations so the next level starts
     * empty. Only with `full` are the animation cache entries cleared and a garbage collection
     * requested.
     */
    public static void releaseResources(boolean full) {
        AnimationSet.releaseAll(ResourceManager.animSets);
        ResourceManager.actorData = null;
        ResourceManager.actorOffsets = null;
        actorSlots = null;
        actorMasks = null;
        if (MapManager.getInstance().mapData != null) {
            MapManager.getInstance().release(full);
        }
        clearAnimCache(full);
        ResourceManager.mapCells = null;
        ResourceManager.mapObjects = null;
        ResourceManager.tileRows = null;
        ResourceManager.tileLayers = null;
        Progress.mapBytes = null;
        Progress.objectBytes = null;
        Progress.levelRows = null;
        GridPathfinder.getInstance().reset();
        GridCursor.getInstance().release();
        flagAnim = null;
        unitAnims = null;
        unitHitBoxes = null;
        tutorialAnim = null;
        Projectile.clearAll();
        // Wave mode flags are reset here too, so a new level never starts in endless mode.
        WaveEnemy.endless = false;
        // A challenge game's hp bonus must not carry into the first wave of the next level.
        WaveEnemy.hpBonus = 0;
        if (full) {
            for (int idx = 0; idx < AnimationManager.cache.length; ++idx) {
                AnimationManager.cache[idx] = null;
            }
            System.gc();
        }
    }

    /**
     * Sets up play according to `stateCode`. Value 0 starts the level fresh with new counters,
     * value 1 rebuilds it and then restores it through `SaveManager.loadLevel`, and value 2 only
     * returns to screen 4. Any other value skips all of these.
     */
    public static void updateState() {
        switch (stateCode) {
            case 0:
                GridPathfinder.getInstance().initialize();
                // The level line must be read before `initLevelCounters`, which counts waves in
                // it, and before actors are activated.
                readLevelLine();
                resetLevel();
                updateActors();
                initLevelCounters();
                setScreen(4);
                GridCursor.getInstance().reset();
                for (int idx = 0; idx < Progress.entryValues.length; ++idx) {
                    if (Progress.entryTypes[idx] == 2) {
                        Progress.entryValues[idx] = 0;
                    }
                }
                break;
            case 1:
                GridPathfinder.getInstance().initialize();
                readLevelLine();
                resetLevel();
                updateActors();
                // A restored game takes its counters from the save, which is why
                // `initLevelCounters` is not called on this path.
                SaveManager.loadLevel();
                Projectile.clearAll();
                setScreen(4);
                GridCursor.getInstance().reset();
                for (int idx = 0; idx < Progress.entryValues.length; ++idx) {
                    if (Progress.entryTypes[idx] == 2) {
                        Progress.entryValues[idx] = 0;
                    }
                }
                break;
            case 2:
                setScreen(4);
                break;
        }
        // These steps run for every `stateCode`, including values the switch does not handle.
        EffectManager.play((short) 2, (byte) 0);
        for (int idx = 0; idx < Progress.entryValues.length; ++idx) {
            if (Progress.entryTypes[idx] == 2) {
                Progress.entryValues[idx] = 0;
            }
        }
        KeyInput.reset();
    }

    /**
     * Reads the whole `gameConfig.bin` resource in one read sized by `available()`. On any failure
     * the stack trace is printed and `configText` keeps its previous value.
     */
    private static void loadConfig() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream("".getClass().getResourceAsStream("/gameConfig.bin"));
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            configText = new String(buffer);
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Level lines are separated by '\n' (char 10). For index n > 0, the text between the n-th and
     * (n+1)-th newline is taken. With "A\nB\nC\n", index 1 gives "B" and index 0 gives "A". A line
     * is taken only when a newline follows it.
     */
    public static void readLevelLine() {
        int lineCount = 0;
        if (levelIndex > 0) {
            while (lineCount < levelIndex) {
                for (int pos = 0; pos < configText.length(); ++pos) {
                    if (configText.charAt(pos) == 10) {
                        ++lineCount;
                        if (lineCount == levelIndex) {
                            int start = pos + 1;
                            for (int end = start; end < configText.length(); ++end) {
                                if (configText.charAt(end) == 10) {
                                    levelConfig = configText.substring(start, end);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            for (int pos = 0; pos < configText.length(); ++pos) {
                if (configText.charAt(pos) == 10) {
                    levelConfig = configText.substring(0, pos);
                    return;
                }
            }
        }
    }

    /**
     * Waves are the '|'-separated fields of the level line, so "a|b|c" gives 3. Starting coins and
     * HP come from the startStats pair stored at levelId * 2.
     */
    public static void initLevelCounters() {
        coins = Hero.startStats[levelId * 2];
        playerHp = Hero.startStats[levelId * 2 + 1];
        score = 0;
        int count = 1;
        for (int idx = 0; idx < levelConfig.length(); ++idx) {
            if (levelConfig.charAt(idx) == 124) {
                ++count;
            }
        }
        totalWaves = count;
        waveNumber = 0;
        WaveEnemy.hpBonus = 0;
    }

    /**
     * Rebuilds the pool and its lists, then marks every record inactive and precomputes its block
     * mask. Records must already be loaded, because their bounds are read at offset 10.
     */
    public static void resetLevel() {
        resetActorPool();
        linkActorList();
        for (int idx = 0; idx < ResourceManager.actorCount; ++idx) {
            actorSlots[idx] = -1;
            getActorBounds(idx, GameObject.scratchShortsA);
            actorMasks[idx] = computeActorMask(GameObject.scratchShortsA);
        }
        Camera.hasLimitsA = false;
        Camera.hasLimitsB = false;
        GameObject.sessionTick = 0;
        // `mapDirty` is true on the first `setView` after a reset; game frames then pass false.
        mapDirty = true;
        KeyInput.reset();
        MapManager.getInstance().setView(Camera.cameraX, Camera.cameraY, mapDirty);
    }

    /**
     * Each slot gets a fresh plain `GameObject`, so subclass objects from the last level are
     * dropped. `createActorObject` later replaces slots with `Hero` or `WaveEnemy` as records need
     * them.
     */
    private static void resetActorPool() {
        for (int idx = 0; idx < actors.length; ++idx) {
            actors[idx] = new GameObject();
            if (actors[idx].animation != null) {
                actors[idx].animation.release();
                actors[idx].animation = null;
            }
        }
    }

    // 重建对象池的双向链表，全部对象置为空闲
    private static void linkActorList() {
        if (GameSettings.debugActors) {
            GameSettings.activeActorCount = 0;
        }
        // Chains every slot onto the free list in index order, e.g. `nextActor[5]` = 6 and
        // `prevActor[5]` = 4. The two ends are fixed after the loop. The count 200 must match the
        // length of `actors`.
        for (int idx = 0; idx < 200; ++idx) {
            nextActor[idx] = (short) (idx + 1);
            prevActor[idx] = (short) (idx - 1);
            actors[idx].slot = -1;
        }
        prevActor[0] = -1;
        nextActor[199] = -1;
        firstActor = -1;
        freeHead = 0;
    }

    /**
     * Does nothing when `full` is false. Otherwise it releases every cached clip and animation set
     * and drops the cached map tiles.
     */
    public static void clearAnimCache(boolean full) {
        if (full) {
            for (int idx = 0; idx < ResourceManager.animCount; ++idx) {
                if (ResourceManager.animClips[idx] != null) {
                    ResourceManager.animClips[idx].release();
                    ResourceManager.animClips[idx] = null;
                    System.out.println("DEBUG >>\ufffd?ealse animation[" + idx + "].");
                }
            }
            for (int idx = 0; idx < ResourceManager.animSets.length; ++idx) {
                if (ResourceManager.animSets[idx] != null) {
                    ResourceManager.animSets[idx].release();
                    ResourceManager.animSets[idx] = null;
                }
            }
            MapManager.cachedTiles = null;
        }
    }

    /**
     * The old screen is released before the new one is created, and `prevScreenId` keeps the id
     * being left. If the factory returns null, a message is printed and no screen is active, so
     * `paint` draws nothing until the next `setScreen`.
     */
    public static void setScreen(int id) {
        prevScreenId = screenId;
        if (currentScreen != null) {
            currentScreen.release();
            currentScreen = null;
        }
        screenId = id;
        currentScreen = ScreenFactory.createScreen((byte) id);
        if (currentScreen == null) {
            System.out.println("current screen is null, plz check ScreenFactory Class");
        }
        if (currentScreen != null) {
            currentScreen.enter();
        }
    }

    /**
     * Activates the record on demand (with flag true) and resets the new actor before returning
     * it. Later calls return the same pool object.
     */
    public static GameObject getActor(int idx) {
        if (actorSlots[idx] < 0) {
            activateActor(idx, true).reset();
        }
        return actors[actorSlots[idx]];
    }

    /**
     * Takes the head of the free list. `createActorObject` may first replace that slot's object
     * with a subclass. If `load` fails, the slot stays on the free list and null is returned.
     */
    public static GameObject activateActor(int idx, boolean flag) {
        GameSettings.checkCondition(freeHead >= 0, "No available actor shells!");
        GameSettings.checkCondition(idx < 0 || actorSlots[idx] < 0, "actor #" + idx + " has been already activated.");
        short slot = (short) freeHead;
        // An empty free list returns null here.
        if (slot < 0) {
            return null;
        }
        createActorObject(idx, slot, flag);
        if (actors[slot].load(slot, idx, flag)) {
            // Actors spawned without a record (idx < 0) have no entry in `actorSlots`.
            if (idx >= 0) {
                actorSlots[idx] = slot;
            }
            // Moves the slot from the free head to the front of the active list. Example: with
            // `freeHead` 0 and `firstActor` 5, afterwards `freeHead` is 1, `nextActor[0]` is 5,
            // `prevActor[5]` is 0 and `firstActor` is 0.
            freeHead = nextActor[slot];
            if (freeHead >= 0) {
                prevActor[freeHead] = -1;
            }
            nextActor[slot] = firstActor;
            if (firstActor >= 0) {
                prevActor[firstActor] = slot;
            }
            firstActor = slot;
            GameSettings.trackActivation();
            return actors[slot];
        }
        return null;
    }

    /**
     * Chooses the class for a slot from the actor type and otherwise leaves the slot's object
     * unchanged. That happens when there is no record and no flag, when record flag bit 2 is set
     * without the flag, or when the type is negative.
     */
    public static final void createActorObject(int idx, int slot, boolean flag) {
        if (idx < 0 && !flag) {
            return;
        }
        int type;
        if (idx >= 0) {
            if ((ResourceManager.actorData[2 + ResourceManager.actorOffsets[idx]] & 2) != 0 && !flag) {
                return;
            }
            short typeId = ResourceManager.actorData[0 + ResourceManager.actorOffsets[idx]];
            type = ResourceManager.actorTypes[typeId];
        } else {
            type = pendingType;
        }
        if (type < 0) {
            return;
        }
        // Types 2, 10 and 60 become `WaveEnemy`; types 3, 4, 20, 22, 23, 25 and 61 become `Hero`;
        // any other type is a plain `GameObject`.
        switch (type) {
            case 2:
            case 10:
            case 60:
                actors[slot] = new WaveEnemy();
                break;
            case 3:
            case 4:
            case 20:
            case 22:
            case 23:
            case 25:
            case 61:
                actors[slot] = new Hero();
                break;
            default:
                actors[slot] = new GameObject();
                break;
        }
        actors[slot].slot = -1;
        if (pendingType >= 0) {
            pendingType = -1;
        }
    }

    /**
     * Builds a draw order by insertion sort on layer, then `posY`, so lower actors on screen draw
     * over higher ones in the same layer. Actors with a negative layer or that fail the `hasFlag`
     * test are not drawn. Example: with (layer 1, y 10) and (1, 30) listed, (1, 20) goes between
     * them. An actor equal to a listed one goes before it.
     */
    public static void drawSortedActors(Graphics graphics) {
        int head = -1;
        for (int idx = firstActor; idx >= 0; idx = nextActor[idx]) {
            int layer = actors[idx].layer;
            int posY = actors[idx].posY;
            if (layer >= 0 && actors[idx].hasFlag(-2147483640)) {
                int cur = head;
                int prev = -1;
                while (cur >= 0 && (actors[cur].layer < layer || actors[cur].layer == layer && actors[cur].posY < posY)) {
                    prev = cur;
                    cur = drawNext[cur];
                }
                if (prev < 0) {
                    head = idx;
                } else {
                    drawNext[prev] = idx;
                }
                drawNext[idx] = cur;
            }
        }
        drawFirst = head;
        // After the walk `drawFirst` ends at -1.
        while (drawFirst >= 0) {
            actors[drawFirst].draw(graphics);
            drawFirst = drawNext[drawFirst];
        }
    }

    // 以 256 为单位划分地图区块，返回包围盒覆盖区块的位掩码
    public static long computeActorMask(short[] bounds) {
        // `bounds` holds left, top, right and bottom in map pixels, and each row of blocks uses
        // `maxCol + 1` bits, so bit = row * stride + col. Example: on a 512x512 map the stride is
        // 2, and bounds (100, 300, 300, 400) cover columns 0–1 of row 1, giving bits 2 and 3, mask
        // 12.
        long mask = 0L;
        int maxCol = MapManager.getInstance().width - 1 >> 8;
        int maxRow = MapManager.getInstance().height - 1 >> 8;
        int col1 = bounds[2] >> 8;
        if (col1 > maxCol) {
            col1 = maxCol;
        }
        int row1 = bounds[3] >> 8;
        if (row1 > maxRow) {
            row1 = maxRow;
        }
        int row0 = bounds[1] >> 8;
        if (row0 < 0) {
            row0 = 0;
        }
        int col0 = bounds[0] >> 8;
        if (col0 < 0) {
            col0 = 0;
        }
        int stride = maxCol + 1;
        long rowBits = 1L << row0 * stride;
        for (; row0 <= row1; ++row0) {
            for (int col = col0; col <= col1; ++col) {
                mask |= rowBits << col;
            }
            rowBits <<= stride;
        }
        return mask;
    }

    /**
     * Records are scanned from last to first. A record stays active if record flag bit 4 is set,
     * or if it passes both the cheap block-mask overlap with the view and the exact rectangle
     * test. Activation failures and reset exceptions do not stop the scan.
     */
    private static void updateActors() {
        long viewMask = computeActorMask(Camera.viewRect);
        for (int idx = ResourceManager.actorCount - 1; idx >= 0; --idx) {
            boolean needsFlag = (ResourceManager.actorData[2 + ResourceManager.actorOffsets[idx]] & 4) == 4;
            boolean inMask = (actorMasks[idx] & viewMask) != 0L;
            boolean inView = GameUtils.intersects(Camera.viewRect, getActorBounds(idx, GameObject.scratchShortsA));
            boolean keep = needsFlag || (inMask && inView);
            short slot = actorSlots[idx];
            if (keep) {
                GameObject actor;
                if (slot < 0 && (actor = activateActor(idx, false)) != null) {
                    try {
                        actor.reset();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                GameObject actor;
                // `deactivateActor` returns null for an actor that is not destroyable; such an
                // actor stays active and keeps its animation.
                if (slot >= 0 && (actor = deactivateActor(slot)) != null) {
                    actor.destroyAnim();
                }
            }
        }
        boolean hasTarget = targetY >= 0 && targetX >= 0;
        // The next index is saved in `drawFirst` before the actor runs, so the walk does not
        // depend on the actor's links after its update.
        for (int idx = firstActor; idx >= 0; idx = drawFirst) {
            drawFirst = nextActor[idx];
            GameObject actor = actors[idx];
            // With a target set, actors whose `targetState` is not negative only animate; `update`
            // is skipped for them.
            if (hasTarget && actor.targetState >= 0) {
                actor.updateAnim();
            } else {
                actor.updateAnim();
                actor.update();
            }
        }
        // scriptActive ends up true only if some active actor has a script running; the loop stops at
        // the first such actor.
        for (int idx = firstActor; idx >= 0; idx = drawFirst) {
            drawFirst = nextActor[idx];
            if (actors[idx].scriptRunning) {
                scriptActive = true;
                return;
            }
            scriptActive = false;
        }
    }

    /**
     * Pauses play whenever the canvas is hidden and stops the first sound player. Only the resume
     * key clears the pause.
     */
    protected void hideNotify() {
        paused = true;
        SoundManager.stop(SoundManager.getFirstIndex());
    }

    protected void showNotify() {
        KeyInput.reset();
    }

    /**
     * Creates the splash screen once, and only while both the logo and startup steps are pending.
     */
    public static void initSplash() {
        if (logoPending && startupPending) {
            if (splashScreen != null) {
                return;
            }
            splashScreen = new SplashScreen(CMIDlet.instance, CMIDlet.gameScreen, 240, 320, !splashFlag);
        }
    }

    /**
     * Draws nothing while both the logo and startup steps are pending. During the exit prompt, the
     * two key masks either open `platformUrl` and stop, or stop.
     */
    protected void paint(Graphics graphics) {
        initSplash();
        if (logoPending) {
            if (startupPending) {
                return;
            }
            if (exitPrompt) {
                SplashScreen.drawMoreGame(graphics, 240, 320, false, false);
                if (KeyInput.isPressed(20480)) {
                    openUrl(CMIDlet.instance, platformUrl);
                    running = false;
                } else if (KeyInput.isPressed(8192)) {
                    running = false;
                }
                KeyInput.update();
                return;
            }
        }
        currentGraphics = graphics;
        if (paused) {
            fillScreen(graphics, 0);
            GameUtils.drawStyledText(graphics, TextResources.getInstance().get("GAME_PAUSE"), 120, 160, 65, 0xF5F7D0, 0x444444);
            return;
        }
        // Update runs before draw, and `KeyInput.update` runs after both, so the screen sees this
        // frame's presses in both calls.
        if (currentScreen != null) {
            currentScreen.update();
            currentScreen.draw(graphics);
            KeyInput.update();
        }
    }

    /**
     * Each frame asks for a repaint and then yields until 70 ms have passed since the frame began,
     * which limits the rate to about 14 requests a second. `repaint` only queues a paint.
     */
    public void run() {
        while (running) {
            final long deadline = System.currentTimeMillis() + 70L;
            repaint();
            while (deadline > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!running) {
            exitGame();
        }
    }

    public static void exitGame() {
        CMIDlet.instance.notifyDestroyed();
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Resets the clip to the whole 240x320 screen before filling, so later drawing starts
     * unclipped.
     */
    public static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static void playLevelMusic() {
        SoundManager.play(SoundManager.channelOrder[levelIndex], -1);
    }

    /**
     * The pause key is checked first and ends the frame, so nothing moves on the frame that opens
     * screen 7. Actors are updated after the camera and cursor, so they see this frame's view.
     */
    private static void updateGameFrame() {
        if (KeyInput.isPressed(4096) && !scriptActive) {
            setScreen(7);
            return;
        }
        Camera.updateCamera(false);
        // While a script holds play (a blocking dialog), Fire turns its pages, not the cursor.
        if (!scriptActive) {
            GridCursor.getInstance().update();
        }
        GridCursor.getInstance().updateCamera();
        updateActors();
        MapManager.getInstance().setView(Camera.cameraX, Camera.cameraY, false);
        updateUnitSelection();
        Projectile.updateAll();
        ScorePopup.updateAll();
    }

    /**
     * Layers are drawn back to front: cleared screen, world, projectiles, HUD, score popups,
     * speech bubbles, actor dialogs, the tutorial banner, then the pointer.
     */
    private static void renderGame(Graphics graphics) {
        fillScreen(graphics, 0);
        renderWorld(graphics);
        Projectile.drawAll(graphics);
        drawHud(graphics);
        ScorePopup.drawAll(graphics);
        SpeechBubble.drawAll(graphics);
        drawActors(graphics);
        GameUtils.drawMessageBanner(graphics, KeyInput.tutorialStep, 0, 45, 0x3f000000);
        // While a tutorial step waits, the pointer (set 44) points at the step's touch area.
        if (KeyInput.commandActive) {
            if (tutorialAnim == null) {
                tutorialAnim = new AnimationClip(ResourceManager.animSets[44]);
            }
            int[] area = KeyInput.buttonRects[KeyInput.tutorialStep];
            // Rectangles hold left, top, right and bottom, and `+` binds tighter than `>>`, so x
            // is the midpoint. A 40–100 area puts the pointer at x 70, 10 pixels above the top.
            tutorialAnim.setPosition(area[0] + area[2] >> 1, area[1] - 10);
            tutorialAnim.update();
            tutorialAnim.draw(graphics);
        }
    }

    /**
     * Draws the wave counter as "wave, separator, total" from the digit strip, shifted 8 pixels
     * for language 1, then HP at the bottom right, coins, and a score whose icon position depends
     * on the language.
     */
    public static void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(bottomBar, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        int shift = 0;
        int base = 38;
        graphics.drawImage(waveIcon, 1, 1, Graphics.TOP | Graphics.LEFT);
        if (LanguageScreen.selected == 1) {
            shift += 8;
        }
        GameUtils.drawNumber(graphics, digitImages, waveNumber, shift + base + 2, 4, Graphics.TOP | Graphics.LEFT);
        // The separator is placed after as many digit widths as waveNumber has digits, e.g. wave 125
        // puts it 3 widths past the start.
        int separatorX = shift + String.valueOf(waveNumber).length() * digitImages[0].getWidth();
        graphics.drawImage(digitImages[10], separatorX + base + 2, 4, Graphics.TOP | Graphics.LEFT);
        // Example: wave 7 with 10-pixel digits and no shift puts the digits at x 40, the separator
        // at 50 and the total at 60.
        int totalX = separatorX + digitImages[0].getWidth();
        if (gameMode == 1) {
            graphics.drawImage(lineImage, totalX + base + 2, 4, Graphics.TOP | Graphics.LEFT);
        } else {
            GameUtils.drawNumber(graphics, digitImages, totalWaves, totalX + base + 2, 4, Graphics.TOP | Graphics.LEFT);
        }
        GameUtils.drawNumber(graphics, GameUtils.numbers, playerHp, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(separatorImage, 90, 0, Graphics.TOP | Graphics.LEFT);
        GameUtils.drawNumber(graphics, digitImages, coins, 105, 2, Graphics.TOP | Graphics.LEFT);
        if (LanguageScreen.selected == 2) {
            graphics.drawImage(scoreIcon, 150, 1, Graphics.TOP | Graphics.LEFT);
            GameUtils.drawNumber(graphics, digitImages, score, 200, 4, Graphics.TOP | Graphics.LEFT);
        } else if (LanguageScreen.selected == 3) {
            graphics.drawImage(scoreIcon, 130, 1, Graphics.TOP | Graphics.LEFT);
            GameUtils.drawNumber(graphics, digitImages, score, 202, 4, Graphics.TOP | Graphics.LEFT);
        } else if (LanguageScreen.selected == 4) {
            graphics.drawImage(scoreIcon, 125, 1, Graphics.TOP | Graphics.LEFT);
            GameUtils.drawNumber(graphics, digitImages, score, 202, 4, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(scoreIcon, 160, 1, Graphics.TOP | Graphics.LEFT);
            GameUtils.drawNumber(graphics, digitImages, score, 202, 4, Graphics.TOP | Graphics.LEFT);
        }
        // On the play screen, a 16x14 slice of `uiImage` is shown in the bottom-left corner; a
        // touch there in `handlePointer` opens screen 7.
        if (screenId == 4) {
            graphics.setClip(0, 306, 16, 14);
            graphics.drawImage(uiImage, -78, 306, Graphics.TOP | Graphics.LEFT);
        }
        drawUnits(graphics);
        if (flagAnim == null) {
            flagAnim = new AnimationClip(ResourceManager.animClips[50]);
        }
        flagAnim.update();
        // The flag is placed in map coordinates from `Camera.viewRect`, so it stays at the bottom
        // centre of the view.
        flagAnim.setPosition(Camera.viewRect[0] + 120, Camera.viewRect[1] + 320);
        flagAnim.draw(graphics, null);
    }

    /**
     * Unit icons are laid out 30 pixels apart and 32 pixels above the bottom edge, in map
     * coordinates offset by the camera, so they stay fixed on screen.
     */
    private static void drawUnits(Graphics graphics) {
        if (unitAnims != null) {
            for (int idx = 0; idx < unitCount; ++idx) {
                unitAnims[idx].setPosition(Camera.cameraX + idx * 30 + unitOffsetX, Camera.cameraY + 320 - 32);
                unitAnims[idx].update();
                unitAnims[idx].draw(graphics, null);
            }
        }
    }

    /**
     * Counts the units whose cost (odd entries of `summonTable`) the coins cover. Example: costs
     * 50, 80 and 120 with 100 coins give 2. In placing mode (1), the selected unit shows action
     * 38, other ready units 36, and the rest 37.
     */
    public static void updateUnitSelection() {
        readyUnits = 0;
        for (int idx = 0; idx < unitCount; ++idx) {
            if (Hero.summonTable[2 * idx + 1] <= coins) {
                ++readyUnits;
            }
        }
        if (GridCursor.getInstance().mode == 1) {
            for (int idx = 0; idx < unitCount; ++idx) {
                if (idx < readyUnits) {
                    if (idx == selectedUnit) {
                        unitAnims[idx].setAction(38);
                    } else {
                        unitAnims[idx].setAction(36);
                    }
                } else {
                    unitAnims[idx].setAction(37);
                }
            }
            // When the selected unit becomes too costly, the selection moves to the last ready
            // index.
            if (Hero.summonTable[2 * selectedUnit + 1] > coins && readyUnits > 0) {
                unitAnims[readyUnits - 1].setAction(38);
                selectedUnit = readyUnits - 1;
            }
            if (selectedUnit >= 0) {
                // The unit being placed follows the cursor. Its position uses the same shift of 8
                // as `posX`/`posY` elsewhere, so 100 pixels becomes 25600.
                Hero.summons[selectedUnit].posX = GridCursor.pixelX << 8;
                Hero.summons[selectedUnit].posY = GridCursor.pixelY << 8;
            }
        }
    }

    /**
     * Cursor mode 0 shows every unit with action 35; mode 1 reapplies the selection states.
     */
    public static void refreshUnitStates() {
        if (GridCursor.getInstance().mode == 0) {
            for (int idx = 0; idx < unitCount; ++idx) {
                unitAnims[idx].setAction(35);
            }
        } else if (GridCursor.getInstance().mode == 1) {
            updateUnitSelection();
        }
    }

    /**
     * The cursor is drawn over the sorted actors, and the extra actor drawing and the
     * `AnimationManager` animations go on top of both.
     */
    public static void renderWorld(Graphics graphics) {
        MapManager.getInstance().render(graphics, Camera.cameraX, Camera.cameraY);
        drawSortedActors(graphics);
        GridCursor.getInstance().render(graphics);
        drawSpecialActors(graphics);
        AnimationManager.drawAll(graphics);
    }

    /**
     * Only active actors of types 10 and 60 that are visible and whose command is not 11 draw
     * their extra layer.
     */
    private static void drawSpecialActors(Graphics graphics) {
        int idx = firstActor;
        while (idx != -1) {
            GameObject actor = actors[idx];
            if ((ResourceManager.actorTypes[actor.classId] == 10 || ResourceManager.actorTypes[actor.classId] == 60) && actor.visible && actor.command != 11) {
                actor.paintExtra(graphics);
            }
            idx = nextActor[idx];
        }
    }

    private static void stopLevelMusic() {
        SoundManager.stop(SoundManager.channelOrder[levelIndex]);
    }

    /**
     * Screen 4 runs a play frame and screen 7 defers to `PauseScreen`; any other id does nothing
     * here. `release`, `enter` and `draw` below branch the same way.
     */
    public void update() {
        if (screenId == 4) {
            updateGameFrame();
        } else if (screenId == 7) {
            PauseScreen.getInstance().update();
        }
    }

    public void release() {
        if (screenId == 4) {
            stopLevelMusic();
        } else if (screenId == 7) {
            PauseScreen.getInstance().release();
        }
    }

    public void enter() {
        if (screenId == 4) {
            playLevelMusic();
        } else if (screenId == 7) {
            PauseScreen.getInstance().enter();
        }
    }

    public void draw(Graphics graphics) {
        if (screenId == 4) {
            renderGame(graphics);
        } else if (screenId == 7) {
            PauseScreen.getInstance().draw(graphics);
        }
    }

    /**
     * While paused, a press is not recorded at all; only mask 0x4000 resumes play.
     */
    protected void keyPressed(int keyCode) {
        int mask = KeyInput.keyCodeMask(keyCode);
        if (paused) {
            if (mask == 0x4000) {
                paused = false;
            }
            return;
        }
        pressKey(mask);
    }

    /**
     * Bits stay set in `currentKeys` until `releaseKey` clears the same mask.
     */
    public static void pressKey(int mask) {
        KeyInput.currentKeys |= mask;
        if (GameSettings.debugInput) {
            System.out.print("press -----> ");
        }
    }

    protected void keyReleased(int keyCode) {
        releaseKey(KeyInput.keyCodeMask(keyCode));
    }

    /**
     * On the exit prompt, the bottom-left area opens `platformUrl` and stops the game, and the
     * bottom-right area only stops it. On the play screen, the press also records the drag start
     * point and camera x.
     */
    protected void pointerPressed(int x, int y) {
        if (exitPrompt) {
            if (x > 3 && y > 274 && x < 73 && y < 317) {
                openUrl(CMIDlet.instance, platformUrl);
                running = false;
            } else if (x > 165 && y > 274 && x < 235 && y < 317) {
                running = false;
            }
            return;
        }
        if (currentScreen != null) {
            currentScreen.handlePointer(x, y, (byte) 0);
        }
        if (screenId == 4) {
            dragStartX = x;
            dragStartY = y;
            dragStartMapX = Camera.cameraX;
        }
    }

    protected void pointerReleased(int x, int y) {
        if (currentScreen != null) {
            currentScreen.handlePointer(x, y, (byte) 1);
        }
    }

    /**
     * Dragging pans horizontally from the press point and is clamped to the map. Example: pressing
     * at x 100 with camera 200 and dragging to x 60 gives camera 240.
     */
    protected void pointerDragged(int x, int y) {
        if (screenId == 4) {
            if (scriptActive) {
                return;
            }
            int dx = x - dragStartX;
            Camera.cameraX = dragStartMapX - dx;
            if (Camera.cameraX <= 0) {
                Camera.cameraX = 0;
            } else if (Camera.cameraX >= MapManager.getInstance().mapData.width - 240) {
                Camera.cameraX = MapManager.getInstance().mapData.width - 240;
            }
            // The camera keeps the dragged view until the cursor moves again.
            Camera.setTarget(Camera.cameraX + 120, Camera.targetY);
            Camera.setFollowing(true);
            Camera.updateCamera(true);
        }
    }

    public static void releaseKey(int mask) {
        KeyInput.currentKeys &= ~mask;
        if (GameSettings.debugInput) {
            System.out.print("release <----- ");
        }
    }

    /**
     * Copies the four bound shorts at offset 10 of the record into `bounds` and returns that same
     * array. Callers share `GameObject.scratchShortsA`, so the next call overwrites the result.
     */
    public static short[] getActorBounds(int idx, short[] bounds) {
        System.arraycopy(ResourceManager.actorData, ResourceManager.actorOffsets[idx] + 10, bounds, 0, 4);
        return bounds;
    }

    /**
     * Takes a pool slot, not a record index; the record index comes from the actor's `dataIndex`
     * and is -1 for spawned actors. An actor that is not destroyable stays linked and null is
     * returned.
     */
    public static GameObject deactivateActor(int idx) {
        int slot = actors[idx].dataIndex;
        GameSettings.checkCondition(slot < 0 || actorSlots[slot] >= 0, "actor " + slot + " has not been activated yet.");
        if (actors[idx].isDestroyable()) {
            if (slot >= 0) {
                actorSlots[slot] = -1;
            }
            // Unlinks the slot from the active list and pushes it onto the front of the free list,
            // so the slot freed most recently is the next one reused.
            if (prevActor[idx] >= 0) {
                nextActor[prevActor[idx]] = nextActor[idx];
            } else {
                firstActor = nextActor[idx];
            }
            if (nextActor[idx] >= 0) {
                prevActor[nextActor[idx]] = prevActor[idx];
            }
            prevActor[idx] = -1;
            nextActor[idx] = freeHead;
            if (freeHead >= 0) {
                prevActor[freeHead] = (short) idx;
            }
            freeHead = (short) idx;
            --GameSettings.activeActorCount;
            if (GameSettings.debugActors) {
                GameSettings.log(" -- _active_actors_count " + GameSettings.activeActorCount);
            }
            return actors[idx];
        }
        return null;
    }

    public static void setPendingType(int idx) {
        pendingType = ResourceManager.actorTypes[getActorType(idx)];
    }

    public static short getActorType(int idx) {
        if (idx < 0) {
            return -1;
        }
        return ResourceManager.actorData[0 + ResourceManager.actorOffsets[idx]];
    }

    /**
     * Writes the wave state, then the pathfinder state, then one record per active actor with
     * marker byte 1, and ends with byte 0. Actors passing the `hasFlag` test are not saved.
     * `loadState` must read the fields in this same order.
     */
    public static void saveState(DataOutputStream stream) throws Exception {
        stream.writeInt(WaveEnemy.waitTime);
        stream.writeInt(WaveEnemy.hpPercent);
        stream.writeInt(WaveEnemy.hpBonus);
        stream.writeUTF(WaveEnemy.enemySequence);
        stream.writeBoolean(WaveEnemy.endless);
        GridPathfinder.getInstance().save(stream);
        for (int idx = firstActor; idx != -1; idx = nextActor[idx]) {
            GameObject actor = actors[idx];
            if (!actor.hasFlag(-2147483616)) {
                stream.writeByte(1);
                stream.writeInt(actor.dataIndex);
                stream.writeInt(actor.spawnIndex);
                stream.writeInt(actor.command);
                stream.writeInt(actor.posX);
                stream.writeInt(actor.posY);
                GameUtils.writeIntArray(actor.vars, stream);
            }
        }
        stream.writeByte(0);
    }

    public static void loadState(DataInputStream stream) throws Exception {
        WaveEnemy.waitTime = stream.readInt();
        WaveEnemy.hpPercent = stream.readInt();
        WaveEnemy.hpBonus = stream.readInt();
        WaveEnemy.enemySequence = stream.readUTF();
        WaveEnemy.endless = stream.readBoolean();
        GridPathfinder.getInstance().load(stream);
        while (stream.readByte() != 0) {
            int dataIndex = stream.readInt();
            int spawnIndex = stream.readInt();
            int command = stream.readInt();
            int posX = stream.readInt();
            int posY = stream.readInt();
            int[] vars = GameUtils.readIntArray(stream);
            // Record actors are looked up and updated where they are. Actors without a record are
            // spawned again at their saved position.
            if (dataIndex >= 0) {
                GameObject actor = GameObject.getObject(dataIndex);
                if (actor != null) {
                    actor.posX = posX;
                    actor.posY = posY;
                    actor.vars = vars;
                    actor.onEvent(command, true);
                    actor.onIdle();
                    // Type 2 actors are built as `WaveEnemy` by `createActorObject`, which the
                    // cast relies on.
                    if (ResourceManager.actorTypes[actor.classId] == 2) {
                        ((WaveEnemy) actor).refreshReady();
                    }
                }
                continue;
            }
            GameObject actor = GameObject.spawn(spawnIndex, posX, posY, false);
            actor.clearFlags(1074266112);
            actor.vars = vars;
            actor.onIdle();
            actor.onEvent(command, true);
        }
    }

    /**
     * Action 0 is a press and action 1 a release, as `pointerPressed` and `pointerReleased` send
     * them. During a script, a release clears the 0x4000 bit that a press set, so each tap acts as
     * one key press.
     */
    public void handlePointer(int x, int y, byte action) {
        if (action == 1 && scriptActive) {
            KeyInput.pressedKeys &= ~0x4000;
        }
        if (action == 0) {
            // KeyInput.update clears scriptActive while its queue plays, so a waiting step is told by
            // commandActive.
            if (scriptActive || KeyInput.commandActive) {
                if (!KeyInput.queueActive) {
                    KeyInput.pressedKeys |= 0x4000;
                    return;
                } else if (!GameUtils.pointInRect(x, y, KeyInput.buttonRects[KeyInput.tutorialStep])) {
                    return;
                } else {
                    // Touching the step's area does the step: it leaves the queue as its key would.
                    for (int idx = 0; idx < 4; ++idx) {
                        // Each tutorial step takes up four queue entries.
                        KeyInput.commandQueue.removeElementAt(0);
                    }
                    ++KeyInput.tutorialStep;
                    // After the last step, the queue ends and normal play resumes with input
                    // cleared.
                    if (KeyInput.tutorialStep == KeyInput.buttonRects.length) {
                        KeyInput.queueActive = false;
                        GameObject.stopped = false;
                        KeyInput.commandActive = false;
                        KeyInput.reset();
                    } else {
                        if (tutorialAnim != null) {
                            tutorialAnim.setPosition(KeyInput.buttonRects[KeyInput.tutorialStep][0] + KeyInput.buttonRects[KeyInput.tutorialStep][2] >> 1, KeyInput.buttonRects[KeyInput.tutorialStep][1] - 10);
                        }
                        KeyInput.commandActive = true;
                    }
                }
            }
            if (unitHitBoxes == null) {
                // Sized from `unitCount` at the time of the first touch.
                unitHitBoxes = new int[unitCount][5];
                for (int idx = 0; idx < unitCount; ++idx) {
                    unitHitBoxes[idx][0] = unitOffsetX + idx * 30 - 20;
                    unitHitBoxes[idx][1] = 284;
                    unitHitBoxes[idx][2] = unitOffsetX + (idx + 1) * 30 - 20;
                    unitHitBoxes[idx][3] = 316;
                    unitHitBoxes[idx][4] = idx;
                }
            }
            if (x >= 0 && x <= 20 && y >= 300 && y <= 320) {
                // The pausing touch ends here, so it does not also move the cursor on the map.
                setScreen(7);
                return;
            }
            if (GridCursor.getInstance().mode == 0 || GridCursor.getInstance().mode == 1) {
                // Cells are 32 pixels in map coordinates. Example: camera x 64 and touch x 100
                // give column 5. Row 0 is ignored.
                int gridX = (Camera.cameraX + x) / 32;
                int gridY = (Camera.cameraY + y) / 32;
                if (gridY == 0) {
                    return;
                }
                GridCursor.gridX = gridX;
                GridCursor.gridY = gridY;
                GridCursor.getInstance().updatePosition();
                for (int idx = 0; idx < unitCount; ++idx) {
                    if (GameUtils.pointInRect(x, y, unitHitBoxes[idx])) {
                        int unitIdx = unitHitBoxes[idx][4];
                        // Only an affordable unit (one of the first readyUnits) can be picked.
                        // Tapping the selected unit again in mode 1 cancels placement.
                        if (readyUnits > 0 && unitIdx < readyUnits) {
                            if (GridCursor.getInstance().mode == 1 && selectedUnit == unitIdx) {
                                GridCursor.getInstance().mode = 0;
                            } else {
                                selectedUnit = unitIdx;
                                GridCursor.getInstance().updatePosition();
                                GridCursor.getInstance().mode = 1;
                            }
                            return;
                        }
                    }
                }
                // The cell value picks the action: 1 opens the building there, 3 toggles a
                // spawner, and 4 or 2 activate the cursor.
                if (GridPathfinder.getInstance().getCell(gridX, gridY) == 1) {
                    GridCursor.getInstance().openBuilding();
                    GridCursor.getInstance().updatePosition();
                    return;
                } else if (GridPathfinder.getInstance().getCell(gridX, gridY) == 3) {
                    GridCursor.getInstance().toggleSpawner();
                    return;
                } else if (GridPathfinder.getInstance().getCell(gridX, gridY) == 4 || GridPathfinder.getInstance().getCell(gridX, gridY) == 2) {
                    GridCursor.getInstance().active = true;
                    GridCursor.getInstance().updatePosition();
                    return;
                }
            }
            // In mode 1 this is reached mostly on an empty cell (0), where the chosen unit is
            // placed and the cursor returns to mode 0.
            if (GridCursor.getInstance().mode == 1) {
                int gridX = (Camera.cameraX + x) / 32;
                int gridY = (Camera.cameraY + y) / 32;
                GridCursor.gridX = gridX;
                GridCursor.gridY = gridY;
                if (GridPathfinder.getInstance().getCell(gridX, gridY) == 0) {
                    GridCursor.getInstance().placeBuilding();
                    GridCursor.getInstance().mode = 0;
                } else if (GridPathfinder.getInstance().getCell(gridX, gridY) == 1) {
                    GridCursor.getInstance().openBuilding();
                    GridCursor.getInstance().updatePosition();
                } else if (GridPathfinder.getInstance().getCell(gridX, gridY) == 3) {
                    GridCursor.getInstance().toggleSpawner();
                } else if (GridPathfinder.getInstance().getCell(gridX, gridY) == 4) {
                    GridCursor.getInstance().active = true;
                    GridCursor.getInstance().updatePosition();
                }
            } else if (GridCursor.getInstance().mode == 2) {
                // The upgrade area lies above the cursor and the sell area below it, in screen
                // coordinates as left, top, right, bottom.
                int[] hitUp = new int[]{GridCursor.pixelX - Camera.cameraX - 18, GridCursor.pixelY - Camera.cameraY - 51, GridCursor.pixelX - Camera.cameraX + 15, GridCursor.pixelY - Camera.cameraY - 10};
                int[] hitDown = new int[]{GridCursor.pixelX - Camera.cameraX - 18, GridCursor.pixelY - Camera.cameraY + 20, GridCursor.pixelX - Camera.cameraX + 15, GridCursor.pixelY - Camera.cameraY + 60};
                if (GameUtils.pointInRect(x, y, hitUp)) {
                    // An upgrade needs the building not to be maxed and its cost in `vars[3]` to
                    // be within the coins; any touch in mode 2 returns the cursor to mode 0.
                    if (!GridCursor.getInstance().selected.maxed && GridCursor.getInstance().selected.vars[3] <= coins) {
                        GridCursor.getInstance().selected.upgrade();
                        GridCursor.getInstance().selected.despawn(false);
                        GridCursor.getInstance().mode = 0;
                    } else {
                        GridCursor.getInstance().mode = 0;
                    }
                } else if (GameUtils.pointInRect(x, y, hitDown)) {
                    GridCursor.getInstance().sellBuilding();
                    GridCursor.getInstance().mode = 0;
                } else {
                    GridCursor.getInstance().mode = 0;
                }
            }
        }
    }

    /**
     * Errors from `platformRequest` are ignored, and `running` is set false either way, so the
     * game exits after the request.
     */
    public static void openUrl(CMIDlet midlet, String url) {
        try {
            try {
                midlet.platformRequest(url);
            } catch (Exception e1) {
            }
            running = false;
        } catch (Exception e1) {
        }
    }

    static {
        // The link arrays are sized to match the 200-slot pool. The logo and startup flags start
        // pending, so `paint` draws nothing until they clear.
        nextActor = new int[200];
        prevActor = new int[200];
        drawNext = new int[200];
        MapManager.init();
        pendingLevel = -1;
        mapDirty = true;
        logoPending = true;
        startupPending = true;
        exitPrompt = false;
        moreGamesUrl = "  ";
        platformUrl = "  ";
        splashFlag = true;
    }
}
