/*
 * Drives the play screens through Phone: each JUnit method names a public static body of this
 * class, and Phone.run invokes it in the MIDlet's class loader, so it reaches the same static
 * GameCanvas, GridCursor and SaveManager as the running game. Most bodies start with play, which
 * loads a level through screen 3 and waits for screen 4, then act through key presses, touches,
 * frames or the place and key helpers, and read results from statics, the actor list and the
 * pathfinder grid. Private members are reached by reflection through call, is and MenuTest.field.
 * Phone starts the MIDlet once per JVM, so static values a body sets, such as coins, levels or
 * save slots, remain for the next body.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvotia.res.ResourceManager;
import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;
import game.key.KeyInput;
import game.object.GameObject;
import game.object.Hero;
import game.object.Projectile;
import game.object.ScorePopup;
import game.object.WaveEnemy;
import game.screen.GameScreen;
import game.screen.LevelSelectScreen;
import game.util.GridPathfinder;
import game.util.TextResources;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The play jobs of issue 4 through the real screens and the shipped data. Levels 2 and 3 (map 0,
 * no script): path (0,2)-(5,2)-(5,7)-(10,7)-(10,3)-(14,3), cursor on (3,5), obstacle at (2,5).
 */
public class PlayTest {

    /**
     * Each test only names its body; what the body throws reaches JUnit unwrapped, because
     * Phone.run rethrows the cause of the reflective call.
     */
    @Test
    public void levelSelectPicksLevelAndModeAndStartsOnlyOpenLevels() throws Throwable {
        Phone.run(PlayTest.class, "levelSelect");
    }

    @Test
    public void storyFadesItsLinesAndSkipsToLoading() throws Throwable {
        Phone.run(PlayTest.class, "story");
    }

    @Test
    public void loadingReleasesTheLastLevelAndStartsPlayWithTheLevelsCounts() throws Throwable {
        Phone.run(PlayTest.class, "loading");
    }

    @Test
    public void wavesWalkThePathAndTakeALifeAtItsEndWhileTheHudShowsTheCounts() throws Throwable {
        Phone.run(PlayTest.class, "waves");
    }

    @Test
    public void towersArePlacedUpgradedAndSoldByKeysAndFire() throws Throwable {
        Phone.run(PlayTest.class, "towersByKeys");
    }

    @Test
    public void towersByTouchADragPansAndTheCornerPauses() throws Throwable {
        Phone.run(PlayTest.class, "towersByTouch");
    }

    @Test
    public void towersHurtSlowAndKillEnemiesAndTheSelectedObstacle() throws Throwable {
        Phone.run(PlayTest.class, "combat");
    }

    @Test
    public void losingTalliesAndRestartsOrGoesBack() throws Throwable {
        Phone.run(PlayTest.class, "losing");
    }

    @Test
    public void winningTalliesUnlocksAndGoesOn() throws Throwable {
        Phone.run(PlayTest.class, "winning");
    }

    /** Once the int field (static when owner is a class) has the value. */
    static Phone.Condition is(final Object owner, final String name, final int value) {
        // The field is read again on every check, so the condition follows a value that frames
        // painted between checks change.
        return new Phone.Condition() {
            public boolean met() {
                try {
                    // A Class owner means a static field, as in screen(), where GameCanvas.class
                    // is passed and field.get ignores the owner.
                    Class type = owner instanceof Class ? (Class) owner : owner.getClass();
                    // getField finds only public fields, inherited ones included, and is used for
                    // the object types; any other type is read through MenuTest.field.
                    Field field = type.getName().startsWith("game.object") ? type.getField(name) : null;
                    Object got = field != null ? field.get(owner) : MenuTest.field(owner, name);
                    // Going through Number lets byte, short and int fields all compare, such as a
                    // byte field set from a Byte.
                    return ((Number) got).intValue() == value;
                } catch (Exception e) {
                    // Reflection failures are wrapped because met() declares no checked
                    // exceptions.
                    throw new RuntimeException(e);
                }
            }
        };
    }

    static Phone.Condition screen(int id) {
        return is(GameCanvas.class, "screenId", id);
    }

    static void loaded() throws Exception {
        // Waits up to 1000 frames for screen 4, the screen the tests play on once loading hands
        // over; the 5 ms gaps in framesUntil give the loading thread its time.
        Phone.framesUntil(screen(4), 1000);
    }

    static void play(int level, int mode) throws Exception {
        MenuTest.started();
        // The slots are created only if none exist yet, so save data that an earlier body set up
        // stays.
        if (SaveManager.slots == null) {
            SaveManager.resetSlots();
        }
        GameCanvas.levelIndex = level;
        GameCanvas.gameMode = (byte) mode;
        // Both are zeroed, so whatever an earlier body left in them does not carry into this load.
        GameCanvas.levelId = 0;
        GameCanvas.stateCode = 0;
        Phone.show(3);
        loaded();
    }

    /** Holds back the first wave. */
    static void quiet() {
        // A wait of 1,048,576, far past any frame limit these bodies use (at most 4000), so no
        // wave starts while towers are placed; bodies release it by setting waitTime to 0.
        WaveEnemy.waitTime = 1 << 20;
    }

    static void deleteSave() {
        try {
            // deleteRecordStore throws when no such store exists, as on a first run, so every
            // exception is ignored.
            RecordStore.deleteRecordStore("ZombieBlize");
        } catch (Exception e) {
        }
    }

    static Object call(Object owner, String name) throws Exception {
        // getDeclaredMethod searches only the runtime class itself, not its superclasses, so the
        // method must be declared there; setAccessible lets private methods run.
        Method method = owner.getClass().getDeclaredMethod(name, new Class[0]);
        method.setAccessible(true);
        return method.invoke(owner, new Object[0]);
    }

    static Hero tower() throws Exception {
        // The cursor's own lookup of the tower on its cell, so the object after an upgrade, which
        // replaces the tower, is found.
        return (Hero) call(GridCursor.getInstance(), "findBuilding");
    }

    static void place(int unit, final int x, final int y) {
        // Set on the test thread before the placement runs on the event thread; no frame is
        // painted afterwards, so the new tower has not yet had an update.
        GameCanvas.selectedUnit = unit;
        Phone.serially(new Runnable() {
            public void run() {
                GridCursor.gridX = x;
                GridCursor.gridY = y;
                // The pixel position follows the new grid cell before placing, so the tower goes
                // where gridX and gridY point.
                GridCursor.getInstance().updatePosition();
                GridCursor.getInstance().placeBuilding();
            }
        });
    }

    /** Actors of a class type spawned in play; type 20 counts the towers on the map. */
    static Vector spawned(int type) {
        Vector found = new Vector();
        // Walks the live actors as a linked list from firstActor through nextActor until a
        // negative index.
        for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
            GameObject actor = GameCanvas.actors[i];
            int t = ResourceManager.actorTypes[actor.classId];
            // Since && binds tighter than ||, type 20 matches actor types 20 through 59 (20 by
            // equality, 21 to 59 by the range); any other type matches only itself.
            if ((t == type || type == 20 && t > 20 && t < 60) && actor.dataIndex < 0
                    && !(actor instanceof Hero && ((Hero) actor).disabled)) {
                found.addElement(actor);
            }
        }
        return found;
    }

    static GameObject levelActor(int type) {
        // Scans the level's data actors in index order and returns the first of the given type, or
        // null; the bodies use 60 for the obstacle and 61 for the base.
        for (int i = 0; i < ResourceManager.actorCount; i++) {
            if (ResourceManager.actorTypes[GameCanvas.getActorType(i)] == type) {
                return GameObject.getObject(i);
            }
        }
        return null;
    }

    static int cell(int x, int y) {
        // The bodies read 0 as free, 1 as a tower, 2 as path, 3 as the obstacle and 4 as blocked.
        return GridPathfinder.getInstance().getCell(x, y);
    }

    static int shots() throws Exception { // projectiles in flight
        // Reads the private static projectile list; its size is the number of shots in flight.
        return ((Vector) MenuTest.field(Projectile.class, "projectiles")).size();
    }

    static String text(Object screen, String box) throws Exception {
        return ((TextBox) MenuTest.field(screen, box)).text;
    }

    static String labels() throws Exception {
        Object select = LevelSelectScreen.getInstance();
        // The four texts are joined with '|', so an empty locked label still leaves a trailing
        // bar, as in "Level 1|Best 0|Story|".
        return text(select, "header") + "|" + text(select, "subtitle") + "|" + text(select, "modeLabel") + "|"
                + text(select, "lockedLabel");
    }

    static boolean enabled(String arrow) throws Exception {
        return ((AnimSprite) MenuTest.field(LevelSelectScreen.getInstance(), arrow)).enabled;
    }

    /** Touches a map cell once the camera has settled on the cursor. */
    static void touchCell(int x, int y) {
        // The two frames let the camera move onto the cursor first; a cell's centre in map pixels
        // is cell * 32 + 16, so cell (4,6) with the camera at 0,0 is touched at 144, 208.
        Phone.frames(2);
        Phone.touch(x * 32 + 16 - Camera.cameraX, y * 32 + 16 - Camera.cameraY);
    }

    /** Whether the screen shows the top half of the image with its top-left corner at x, y. */
    static boolean shows(Image image, int x, int y) {
        int w = image.getWidth();
        int[] rgb = new int[w * image.getHeight()];
        image.getRGB(rgb, 0, w, 0, 0, w, image.getHeight());
        // Samples every 7th pixel of the first half of the image's pixels; with width 30, i = 35
        // is pixel (5,1), read at x + 5, y + 1.
        for (int i = 0; i < rgb.length / 2; i += 7) {
            // Alpha is masked off on both sides, since pixel() returns only the low 24 bits.
            if (Phone.pixel(x + i % w, y + i / w) != (rgb[i] & 0xFFFFFF)) {
                return false;
            }
        }
        return true;
    }

    public static void levelSelect() throws Exception {
        MenuTest.started();
        deleteSave(); // no record: the first entry opens level select with only the first level
        GameCanvas.levelIndex = 0;
        GameCanvas.gameMode = 0;
        // From the home screen, fire enters screen 12, the level select.
        MenuTest.home();
        Phone.press(Phone.FIRE);
        assertEquals(12, GameCanvas.screenId);
        Object select = LevelSelectScreen.getInstance();
        // Set after entering, so the 77 shows once the labels are redrawn on the next press.
        SaveManager.slots[0][3] = 77; // the first level's best challenge score
        assertEquals("Level 1|Best 0|Story|", labels());
        assertTrue(enabled("nextArrow"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals("Level 1|Best 77|Challenge|Locked", labels()); // open once the level is won
        // Touches the level select's third button area.
        MenuTest.touch(((int[][]) MenuTest.field(LevelSelectScreen.class, "buttonAreas"))[2]);
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertEquals("Level 2|Best 0|Story|Locked", labels());
        Phone.press(Phone.FIRE);
        MenuTest.touch(GameScreen.navButtons[0]);
        assertEquals(12, GameCanvas.screenId); // a locked level does not start
        // Nine presses from index 1 would reach 10, so the assert below shows the list stops at
        // index 9.
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(9, GameCanvas.levelIndex);
        assertTrue(enabled("challengeArrow") && !enabled("nextArrow"));
        // Level 10 shows towers 1, 2, 4 and 6 from x 60; level 1 towers 1 and 3 from x 90.
        Image[] icons = (Image[]) MenuTest.field(select, "towerIcons");
        int y = ((AnimSprite) MenuTest.field(select, "prevArrow")).bounds.getY();
        // Level 10's towers 1, 2, 4 and 6 start at x 60, 30 apart, so tower 6, icons[5], is the
        // fourth at x 150.
        assertTrue(shows(icons[5], 150, y));
        GameCanvas.levelIndex = 1;
        // Up from index 1 goes to the first level, whose towers 1 and 3 start at x 90, so tower 3,
        // icons[2], is at 120 and not at 90.
        Phone.press(Phone.UP);
        assertTrue(shows(icons[2], 120, y) && !shows(icons[2], 90, y));
        // Soft right goes back to screen 2; the two fires open the level select and start the
        // first level, which, with no record, runs the story, screen 16.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenId);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // the first level is open
        assertEquals(16, GameCanvas.screenId);
        Phone.show(12);
        // The first navigation button also starts the open first level from the level select.
        MenuTest.touch(GameScreen.navButtons[0]);
        assertEquals(16, GameCanvas.screenId);
        // Leaves the home screen up for whichever body runs next.
        Phone.show(2);
    }

    public static void story() throws Exception {
        MenuTest.started();
        deleteSave();
        SaveManager.resetSlots();
        GameCanvas.levelIndex = 0;
        GameCanvas.gameMode = 0;
        Phone.show(12);
        Phone.press(Phone.FIRE);
        assertEquals(16, GameCanvas.screenId);
        Object story = GameCanvas.currentScreen;
        // Five story lines, as the shipped text has them.
        assertEquals(5, ((String[]) MenuTest.field(story, "lines")).length);
        Phone.frames(3);
        assertTrue(((Integer) MenuTest.field(story, "alpha")).intValue() < 255); // fading in
        boolean skip = false; // the whole caption, ending at the right edge
        // Reads a 32 by 20 block from 200, 300 to 231, 319; a single white pixel there means the
        // skip caption is drawn.
        for (int i = 0; i < 640; i++) {
            skip |= Phone.pixel(200 + i % 32, 300 + i / 32) == 0xFFFFFF;
        }
        assertTrue(skip);
        Image picture = GameUtils.loadImage("story");
        assertFalse(shows(picture, 0, 0)); // not with the first line
        // Paints until the third line (index 2) is current, then one more frame so the picture is
        // drawn with it.
        Phone.framesUntil(is(story, "lineIndex", 2), 300);
        Phone.frame();
        assertTrue(shows(picture, 0, 0)); // with the third
        // Soft right skips the story straight to loading.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenId);
        loaded();
        Phone.show(16);
        Phone.touch(220, 310); // the bottom-right corner skips too
        assertEquals(3, GameCanvas.screenId);
        loaded();
        Phone.show(16);
        final GameScreen last = GameCanvas.currentScreen;
        Phone.serially(new Runnable() {
            public void run() { // the last line ends on the frame that back skips: loading twice
                try {
                    // Wrapped as Integer and Byte to match the field types MenuTest.setField
                    // writes.
                    MenuTest.setField(last, "lineIndex", new Integer(4));
                    MenuTest.setField(last, "phase", new Byte((byte) 1));
                    MenuTest.setField(last, "alpha", new Integer(250));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Mask 8192 is the key the soft right press delivers here, given only for this one
                // update.
                KeyInput.pressedKeys = 8192;
                last.update();
            }
        });
        assertEquals(3, GameCanvas.screenId);
        loaded();
        Phone.frames(3); // one whole level, loaded in turn
    }

    public static void loading() throws Exception {
        play(2, 0);
        quiet();
        place(0, 3, 5);
        assertEquals(1, spawned(20).size());
        // Saving makes a record, so the level select starts a level without the story.
        SaveManager.saveGame(false); // a record: no story
        // Marks level index 4 as open; the winning body shows column 0 of a level's slot turning 1
        // when it unlocks.
        SaveManager.slots[4][0] = 1;
        GameCanvas.levelIndex = 4;
        WaveEnemy.hpBonus = 50; // as a challenge game leaves it
        Phone.show(12);
        // With a record, fire from the level select goes straight to loading, screen 3.
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas.screenId);
        loaded();
        // Level 5: map 1 (path from (0,5), cell (1,2) blocked), 240 coins, 20 lives, 6 waves, 5 towers.
        assertEquals(1, ResourceManager.levelMaps[4]);
        assertEquals(5, GridPathfinder.getInstance().getStartY());
        // Packs two cells into one number: 24 is cell (1,5) = 2, path, and cell (1,2) = 4,
        // blocked.
        assertEquals(24, cell(1, 5) * 10 + cell(1, 2));
        assertEquals("240 20 6 0", GameCanvas.coins + " " + GameCanvas.playerHp + " " + GameCanvas.totalWaves + " " + GameCanvas.waveNumber);
        assertEquals(40, WaveEnemy.hpPercent); // the first wave's own
        assertEquals(5, GameCanvas.unitCount);
        assertNotNull(ResourceManager.animSets[25]);
        assertEquals(0, spawned(20).size()); // the last level's tower is gone
    }

    static String area(int x, int y) {
        // A 24 by 10 block of pixels as text, so two readings compare with equals.
        StringBuffer pixels = new StringBuffer();
        for (int i = 0; i < 240; i++) {
            pixels.append(Phone.pixel(x + i % 24, y + i / 24)).append(',');
        }
        return pixels.toString();
    }

    public static void waves() throws Exception {
        play(2, 0);
        // Line 3 of /gameConfig.bin: "60$20%001122|70$28%1122330|..." (5 waves).
        assertTrue(GameCanvas.levelConfig.startsWith("60$20%001122|70$28%1122330|"));
        assertEquals(5, GameCanvas.totalWaves);
        // The HUD draws the wave number, coins, score and lives: other counts, other pixels.
        String[] counts = {"waveNumber", "coins", "score", "playerHp"};
        // Each row is x, y and a value to set; the HUD area at x, y must change when that count
        // changes.
        int[][] places = {{40, 4, 88}, {105, 2, 8}, {202, 4, 888}, {216, 308, 888}};
        for (int i = 0; i < places.length; i++) {
            String before = area(places[i][0], places[i][1]);
            Object count = MenuTest.field(GameCanvas.class, counts[i]);
            // setInt needs a public int field; the old value, read beforehand, is written back so
            // the run continues unchanged.
            GameCanvas.class.getField(counts[i]).setInt(null, places[i][2]);
            Phone.frame();
            assertFalse(before.equals(area(places[i][0], places[i][1])));
            GameCanvas.class.getField(counts[i]).set(null, count);
        }
        int lives = GameCanvas.playerHp;
        Phone.framesUntil(is(GameCanvas.class, "waveNumber", 1), 200); // wave 1 of 5
        Phone.frames(14); // the first enemy, 12 ticks later, and its first update
        WaveEnemy first = (WaveEnemy) spawned(10).elementAt(0);
        assertEquals(25, first.classId); // symbol 0
        assertEquals(24, first.vars[4]); // 20 hp and 20 percent
        assertTrue(first.posX >> 8 < 32); // from the start cell (0,2)
        assertEquals(90, first.posY >> 8);
        Vector seen = new Vector();
        // Paints up to 1000 frames, until the first enemy reaching the path's end takes a life.
        for (int frame = 0; frame < 1000 && GameCanvas.playerHp == lives; frame++) {
            Phone.frame();
            Vector enemies = spawned(10);
            for (int i = 0; i < enemies.size(); i++) {
                GameObject enemy = (GameObject) enemies.elementAt(i);
                // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels and / 32
                // the cell; every live enemy must stand on a path cell (2).
                assertEquals(2, cell((enemy.posX >> 8) / 32, (enemy.posY >> 8) / 32)); // on the path
                if (!seen.contains(enemy)) {
                    seen.addElement(enemy);
                }
            }
        }
        assertEquals(lives - 1, GameCanvas.playerHp);
        assertEquals(6, seen.size()); // the whole wave, sent one by one
        int removed = 0;
        for (int i = 0; i < seen.size(); i++) {
            // Removed objects have a negative slot.
            removed += ((GameObject) seen.elementAt(i)).slot < 0 ? 1 : 0;
        }
        assertEquals(1, removed); // the one that arrived
    }

    public static void towersByKeys() throws Exception {
        play(2, 0);
        quiet();
        // From (3,5), right and up reach (4,4), packed as 44; left and down return to (3,5).
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        assertEquals(44, GridCursor.gridX * 10 + GridCursor.gridY);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, GridCursor.getInstance().mode); // placing on (3,5)
        // MIDP numeric keys report their character codes: 51 is '3' and 49 is '1'.
        Phone.press(51); // key 3
        assertEquals(1, GameCanvas.selectedUnit);
        Phone.press(49); // key 1
        assertEquals(0, GameCanvas.selectedUnit);
        int coins = GameCanvas.coins;
        Phone.press(Phone.FIRE);
        // The first tower costs 50.
        assertEquals(coins - 50, GameCanvas.coins);
        assertEquals(1, cell(3, 5));
        Hero tower = tower();
        assertEquals(4, tower.classId);
        assertEquals(32, tower.animation.action); // being built
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(2, GridCursor.getInstance().mode); // its menu
        // Up in the tower's menu upgrades it for 60 more, 110 in all.
        Phone.press(Phone.UP);
        assertEquals(coins - 110, GameCanvas.coins);
        assertTrue(tower.slot < 0);
        tower = tower();
        assertEquals(5, tower.classId); // replaced by its upgrade
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT); // back closes the menu
        assertEquals(1, GridCursor.getInstance().mode);
        Phone.press(Phone.FIRE);
        // Down sells it for half of the 110 spent, 55.
        Phone.press(Phone.DOWN);
        assertEquals(coins - 110 + 55, GameCanvas.coins); // half of what was spent
        assertEquals(0, cell(3, 5));
        Phone.framesUntil(is(tower, "slot", -1), 10); // after its selling animation
        Phone.press(Phone.FIRE); // a new one on the freed cell
        Hero shooter = tower();
        WaveEnemy.waitTime = 0;
        boolean turned = false;
        // Paints up to 600 frames until the tower's command turns 1, the one it takes when firing.
        for (int frame = 0; frame < 600 && shooter.command != 1; frame++) {
            Phone.frame();
            turned |= shooter.vars[7] != 0;
        }
        assertTrue(turned); // to the enemies coming down from above
        // The attack animations start at 16, one for each of the 16 facings.
        assertEquals(16 + shooter.vars[7], shooter.animation.action); // attacking that way
        Phone.frames(5);
        assertTrue(shots() > 0);
    }

    public static void towersByTouch() throws Exception {
        play(2, 0);
        quiet();
        // Touching 100, 300 selects the bar's second tower.
        Phone.touch(100, 300); // the bar's second tower (4 towers from x 75, 30 apart)
        assertEquals(1, GameCanvas.selectedUnit);
        assertEquals(1, GridCursor.getInstance().mode);
        int coins = GameCanvas.coins;
        touchCell(4, 6);
        // The second tower costs 70; its upgrade, touched above the cursor, costs 80 more, making
        // 150.
        assertEquals(coins - 70, GameCanvas.coins);
        assertEquals(1, cell(4, 6));
        touchCell(4, 6);
        assertEquals(2, GridCursor.getInstance().mode);
        Hero tower = tower();
        Phone.touch(GridCursor.pixelX - Camera.cameraX, GridCursor.pixelY - Camera.cameraY - 30); // above
        assertEquals(coins - 150, GameCanvas.coins);
        assertEquals(8, tower().classId);
        assertTrue(tower.slot < 0);
        touchCell(4, 6);
        // Touching below the cursor sells it for 75, half of the 150 spent.
        Phone.touch(GridCursor.pixelX - Camera.cameraX, GridCursor.pixelY - Camera.cameraY + 40); // below
        assertEquals(coins - 150 + 75, GameCanvas.coins);
        assertEquals(0, cell(4, 6));
        // A drag pans sideways, and the view stays until the cursor moves.
        final GameCanvas canvas = GameCanvas.instance;
        Phone.serially(new Runnable() {
            public void run() {
                // A drag 60 px to the left pans the view right, so cameraX grows above 0.
                canvas.pointerPressed(100, 150);
                canvas.pointerDragged(40, 150);
                canvas.pointerReleased(40, 150);
            }
        });
        int panned = Camera.cameraX;
        Phone.frames(3);
        assertEquals(panned, Camera.cameraX);
        assertTrue(panned > 0);
        // Moving the cursor lets the camera follow it again, away from the panned view.
        Phone.press(Phone.LEFT);
        Phone.frames(2);
        assertTrue(Camera.cameraX != panned);
        Phone.touch(10, 310); // the bottom-left corner pauses
        assertEquals(7, GameCanvas.screenId);
        Phone.show(4);
    }

    public static void combat() throws Exception {
        play(3, 0);
        quiet();
        GameCanvas.coins = 1000;
        // Fire on the obstacle at (2,5) selects it as the forced target of a tower beside it.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        WaveEnemy obstacle = (WaveEnemy) levelActor(60);
        assertTrue(GridCursor.getInstance().showRange);
        assertEquals(obstacle, GridCursor.getInstance().selectedSpawner);
        assertEquals(3, cell(2, 5));
        place(1, 4, 3); // splash
        place(2, 6, 4); // volley
        place(3, 4, 4); // pulse
        int coins = GameCanvas.coins;
        int score = GameCanvas.score;
        // Waits for the obstacle's command 11 with the towers beside it firing on it.
        Phone.framesUntil(is(obstacle, "command", 11), 800);
        // Destroying the obstacle gives 30 coins and 20 score.
        assertEquals(coins + 30, GameCanvas.coins);
        assertEquals(score + 20, GameCanvas.score);
        assertEquals(0, cell(2, 5)); // freed
        assertEquals(4, cell(0, 0)); // and nothing else
        assertFalse(GridCursor.getInstance().showRange);
        WaveEnemy.waitTime = 0;
        boolean bar = false, slowed = false, volley = false, dying = false, popup = false;
        // Paints up to 1500 frames until all five effects have each been seen at least once.
        for (int frame = 0; frame < 1500 && !(bar && slowed && volley && dying && popup); frame++) {
            int before = shots();
            coins = GameCanvas.coins;
            Phone.frame();
            // Two or more new shots in one frame.
            volley |= shots() >= before + 2;
            Vector enemies = spawned(10);
            for (int i = 0; i < enemies.size(); i++) {
                WaveEnemy enemy = (WaveEnemy) enemies.elementAt(i);
                // vars[3] is current hp and vars[4] the full hp, so a visible enemy below full is
                // showing its bar.
                bar |= enemy.visible && enemy.vars[3] < enemy.vars[4];
                slowed |= enemy.slowed;
                dying |= enemy.command == 2 && enemy.animation.action == 2;
            }
            popup |= GameCanvas.coins > coins && ScorePopup.popups.size() > 0;
        }
        assertTrue(bar && slowed && volley && dying && popup);
    }

    public static void losing() throws Exception {
        play(3, 0);
        // A best of 0 makes any total a new record, hence the popup checked below.
        SaveManager.slots[3][2] = 0;
        GameCanvas.playerHp = 1;
        GameObject base = levelActor(61);
        Phone.framesUntil(is(base, "command", 2), 1500);
        assertEquals(0, GameCanvas.playerHp);
        assertEquals(2, base.animation.action); // the losing animation, then the result
        Phone.framesUntil(screen(5), 50);
        Object result = GameCanvas.currentScreen;
        Phone.frames(40);
        int coins = GameCanvas.coins;
        // Lives are 0, so the total is score plus five per coin, with no perfect bonus.
        int total = GameCanvas.score + coins * 5; // not perfect
        assertEquals("Lives 0\u00d7100=0", text(result, "savedLabel"));
        assertEquals("Coins " + coins + "\u00d75=" + coins * 5, text(result, "moneyLabel"));
        assertEquals("Total " + total, text(result, "totalLabel"));
        assertEquals(total, SaveManager.slots[3][2]);
        Phone.frames(10);
        assertNotNull(MenuTest.field(result, "popup")); // a new record
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // restart
        assertEquals(4, GameCanvas.screenId);
        // Restarting level 3 gives back its starting 230 coins, 20 lives and wave 0, summing to
        // 250.
        assertEquals(230 + 20 + 0, GameCanvas.coins + GameCanvas.playerHp + GameCanvas.waveNumber);
        assertEquals(0, spawned(10).size());
        // A best of 1,048,576 is out of reach, so no record popup appears this time.
        SaveManager.slots[3][2] = 1 << 20;
        GameCanvas.playerHp = 0;
        Phone.framesUntil(screen(5), 100);
        Phone.frames(50);
        assertNull(MenuTest.field(result, "popup"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.framesUntil(screen(2), 100);
        assertEquals(0, GameCanvas.prevScreenId); // through the scene loading screen
    }

    public static void winning() throws Exception {
        play(2, 0);
        // Clears this level's challenge flag and best and the next level's unlock, so the win has
        // to set them.
        SaveManager.slots[2][1] = SaveManager.slots[2][2] = SaveManager.slots[3][0] = 0;
        GameCanvas.coins = 1000;
        // Triples of unit, x and y: six towers around the path.
        int[] places = {0, 4, 3, 1, 6, 5, 2, 9, 6, 3, 11, 4, 3, 4, 6, 0, 6, 3};
        for (int i = 0; i < places.length; i += 3) {
            place(places[i], places[i + 1], places[i + 2]);
        }
        Phone.framesUntil(screen(6), 4000);
        assertEquals(5, GameCanvas.waveNumber); // all waves sent
        assertEquals(0, spawned(10).size()); // and the field clear
        Object win = GameCanvas.currentScreen;
        int hp = GameCanvas.playerHp;
        // 100 per life, the score, 5 per coin, and 500 more for keeping all 20 lives.
        int total = hp * 100 + GameCanvas.score + GameCanvas.coins * 5 + (hp == 20 ? 500 : 0);
        Phone.frames(40);
        assertEquals("Total " + total, text(win, "totalLine"));
        assertEquals(1, SaveManager.slots[3][0]); // the next level
        assertEquals(1, SaveManager.slots[2][1]); // and this one's challenge
        assertEquals(total, SaveManager.slots[2][2]);
        assertNull(MenuTest.field(win, "challengeDialog")); // only for the first level
        Phone.frames(12);
        assertNotNull(MenuTest.field(win, "recordDialog"));
        // The two fires pass the record dialog and go on to the next level, index 3.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas.levelIndex);
        loaded();
    }

    @Test
    public void aStoryEndingInItsSeparatorShowsItsLines() throws Throwable {
        Phone.run(PlayTest.class, "storyEndingInSeparator");
    }

    public static void storyEndingInSeparator() throws Exception {
        MenuTest.started();
        Hashtable texts = (Hashtable) MenuTest.field(TextResources.getInstance(), "strings");
        // Hashtable.put returns the previous text, which the finally block puts back for later
        // bodies.
        Object story = texts.put("GAME_STORY", "Long ago|the marsh|");
        try {
            Phone.show(16);
            // The trailing separator adds no empty third line.
            assertEquals(2, ((String[]) MenuTest.field(GameCanvas.currentScreen, "lines")).length);
        } finally {
            texts.put("GAME_STORY", story);
        }
        Phone.show(2);
    }
}
