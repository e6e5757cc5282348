package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvotia.res.ResourceManager;
import game.object.GameObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the save jobs rest on: what SaveManager writes to and reads from its two record
 * stores, records shorter than expected, and the scene record (GameCanvas.saveState/loadState) for
 * level actors and spawned ones.
 */
public class SaveRulesTest {

    @Test
    public void saveGameWritesProgressAndTheLevelAndTheLoadsRestoreLevelActorsAndSpawnTheOthers() throws Throwable {
        // Each test runs its body through Phone.run by method name, so the static method's name
        // must match this string.
        Phone.run(SaveRulesTest.class, "records");
    }

    @Test
    public void shortRecordsFailToLoadAndTheMainMenuStartsAfresh() throws Throwable {
        Phone.run(SaveRulesTest.class, "shortRecords");
    }

    /**
     * Every store keeps its save as record 1. With false, openRecordStore throws if the store does
     * not exist instead of creating it.
     */
    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Keeps the first half of record 1, so a 40-byte record keeps 20 bytes. A load must then fail
     * on the short data rather than half-restore.
     */
    static void cutInHalf(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            byte[] r = rs.getRecord(1);
            rs.setRecord(1, r, 0, r.length / 2);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** A level in play with a tower and enemies, frozen on the pause screen. */
    static void battle() throws Exception {
        SaveTest.play(2, 1);
        SaveTest.placeTower();
        SaveTest.untilEnemies();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, GameCanvas.screenId);
    }

    /**
     * Builds the level afresh as updateState does before it loads a save (one frame of play on the
     * new actors), runs the load, and returns SaveTest.state() and the count of all active actors,
     * all on the event thread; then freezes the battle on the pause screen again.
     */
    static String reload(final Runnable load) {
        // A one-element array carries the result out of the anonymous Runnable, which can only
        // read final locals.
        final String[] result = new String[1];
        Phone.serially(new Runnable() {
            public void run() {
                GameCanvas.setScreen(4);
                GameCanvas.resetLevel();
                GameCanvas.instance.paint(Image.createImage(240, 320).getGraphics());
                load.run();
                result[0] = SaveTest.state() + "\n" + actorCount();
                // Back on the pause screen, so the restored battle does not advance after it is
                // read.
                GameCanvas.setScreen(7);
            }
        });
        return result[0];
    }

    static int actorCount() {
        int n = 0;
        // Active actors form a list chained through nextActor; a negative index ends it.
        for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
            n++;
        }
        return n;
    }

    public static void records() throws Exception {
        SaveTest.clearStores();
        assertFalse(SaveManager.hasSaveRecord());
        assertFalse(SaveManager.loadGame());
        assertFalse(SaveManager.loadLevel());
        battle();
        // A level actor with its own state: an obstacle hit down to 1 hp, and the base in its hit
        // animation (command 5).
        for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
            GameObject actor = GameCanvas.actors[i];
            int type = ResourceManager.actorTypes[actor.classId];
            if (type == 60 && actor.dataIndex >= 0) {
                actor.vars[3] = 1;
            } else if (type == 61) {
                actor.changeCommand(5);
            }
        }
        // A known slot value and progress entry let the round trip show that progress is written
        // and read back.
        SaveManager.resetSlots();
        SaveManager.slots[4][2] = 999;
        Progress.entryValues[0] = 77;
        GameCanvas.coins = 123;
        GameCanvas.playerHp = 7;
        GameCanvas.waveNumber = 3;
        GameCanvas.score = 45;
        // The scene is taken before saving. The check below makes sure it holds a level actor
        // (dataIndex 3) in command 5 and spawned actors of classes 4 and 25, so both kinds are
        // covered.
        final String scene = SaveTest.state() + "\n" + actorCount();
        assertTrue(scene.indexOf("\n3 3 5 ") > 0 && scene.indexOf("\n-1 4 ") > 0 && scene.indexOf("\n-1 25 ") > 0);
        // saveState into memory gives the exact bytes the scene record must equal.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameCanvas.saveState(new DataOutputStream(bytes));
        assertTrue(SaveManager.saveGame(true));
        assertTrue(SaveManager.hasSaveRecord());
        // The progress record's first byte is the flag: 1 when the level was saved with it.
        assertEquals(1, record("ZombieBlize")[0]);
        assertTrue(Arrays.equals(bytes.toByteArray(), record("ZombieBlize_Game")));
        // Everything is cleared so each value below can only come from the record. totalWaves is
        // restored too, though it was not set above.
        SaveManager.slots = null;
        Progress.entryValues[0] = 0;
        GameCanvas.levelIndex = GameCanvas.coins = GameCanvas.playerHp = GameCanvas.waveNumber = 0;
        GameCanvas.score = GameCanvas.totalWaves = GameCanvas.gameMode = 0;
        assertTrue(SaveManager.loadGame());
        assertTrue(SaveManager.getHasSavedGame());
        assertEquals("2 1 123 7 3 45 5", GameCanvas.levelIndex + " " + GameCanvas.gameMode + " " + GameCanvas.coins + " "
                + GameCanvas.playerHp + " " + GameCanvas.waveNumber + " " + GameCanvas.score + " " + GameCanvas.totalWaves);
        assertEquals(999, SaveManager.slots[4][2]);
        assertEquals(77, Progress.entryValues[0]);
        // loadLevel puts the scene record onto the level built afresh: the same actors, their
        // positions, commands and vars, the spawner's statics and the grid; templates and bar icons
        // (flag bit 5) are neither saved nor spawned twice.
        assertEquals(scene, reload(new Runnable() {
            public void run() {
                assertTrue(SaveManager.loadLevel());
            }
        }));
        // Without the level: flag 0, the progress only; loadGame leaves the level fields alone and
        // the scene record stays.
        assertTrue(SaveManager.saveGame(false));
        assertEquals(0, record("ZombieBlize")[0]);
        // The scene record is left as it was by a save without the level.
        assertTrue(Arrays.equals(bytes.toByteArray(), record("ZombieBlize_Game")));
        // Both are changed after the save, so the checks below show which values loadGame reads
        // back.
        GameCanvas.coins = 1;
        SaveManager.slots[4][2] = 0;
        assertTrue(SaveManager.loadGame());
        assertFalse(SaveManager.getHasSavedGame());
        assertEquals(1, GameCanvas.coins);
        assertEquals(999, SaveManager.slots[4][2]);
        Phone.show(2);
    }

    public static void shortRecords() throws Exception {
        SaveTest.clearStores();
        battle();
        SaveManager.resetSlots();
        SaveManager.slots[4][2] = 999;
        assertTrue(SaveManager.saveGame(true));
        // The scene record is cut first, so loadLevel meets short data while the progress record
        // is still whole.
        cutInHalf("ZombieBlize_Game");
        assertFalse(SaveManager.loadLevel());
        cutInHalf("ZombieBlize");
        assertFalse(SaveManager.loadGame());
        // The main menu's first entry then starts with fresh progress in level select.
        MenuTest.home();
        Phone.press(Phone.FIRE);
        assertEquals(12, GameCanvas.screenId);
        // Fresh progress: the first slot is back at 1 and the saved 999 is gone.
        assertEquals(1, SaveManager.slots[0][0]);
        assertEquals(0, SaveManager.slots[4][2]);
        Phone.show(2);
    }
}
