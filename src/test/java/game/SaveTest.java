package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.valvotia.sound.SoundManager;
import com.valvotia.ui.TextBox;
import game.object.GameObject;
import game.object.WaveEnemy;
import game.screen.LevelSelectScreen;
import game.screen.MainMenuScreen;
import game.screen.PauseScreen;
import game.util.GridPathfinder;
import game.util.TextResources;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The jobs of issue 5 through the real screens and MicroEmulator's record stores: pause, continue
 * a saved game, progress kept, and play interrupted by the phone.
 */
public class SaveTest {

    @Test
    public void pauseMenuFreezesTheBattleAndContinuesRestartsOrSavesToTheMenu() throws Throwable {
        Phone.run(SaveTest.class, "pause");
    }

    @Test
    public void continueRestoresTheSavedBattleAfterANewStart() throws Throwable {
        Phone.run(SaveTest.class, "resume");
    }

    @Test
    public void unlockedLevelsAndBestScoresSurviveANewStartAndShowInLevelSelect() throws Throwable {
        Phone.run(SaveTest.class, "progress");
    }

    @Test
    public void hiddenByThePhonePlayStopsWithThePauseTextAndFireResumes() throws Throwable {
        Phone.run(SaveTest.class, "interrupted");
    }

    /** Empties both record stores, as on a phone that never saved. */
    static void clearStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists, hence the null guard.
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    /** Starts a level the way level select does (loading screen, stateCode 0) and waits for play. */
    static void play(int level, int mode) throws Exception {
        MenuTest.started();
        // Any pause left over from an earlier test would stop the frames that play waits for.
        GameCanvas.paused = false;
        GameCanvas.levelIndex = level;
        GameCanvas.gameMode = (byte) mode;
        GameCanvas.stateCode = 0;
        Phone.show(3);
        Phone.framesUntil(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.screenId == 4;
            }
        }, 1000);
    }

    static void untilEnemies() {
        Phone.framesUntil(new Phone.Condition() {
            public boolean met() {
                // A spawned actor (dataIndex -1) of class 25 means the enemies have come.
                return state().indexOf("\n-1 25 ") >= 0;
            }
        }, 400);
    }

    /** Picks the first tower of the bar and touches the first free cell, as a player does. */
    static void placeTower() {
        // Touches the first tower of the bar, 5 pixels left of unitOffsetX, near the bottom of the
        // screen.
        Phone.touch(GameCanvas.unitOffsetX - 5, 300);
        GridPathfinder grid = GridPathfinder.getInstance();
        for (int y = 1; y < 8; y++) {
            for (int x = 0; x < 7; x++) {
                // Cells are 32 pixels wide; the touch goes to the middle of the cell less the
                // camera offset. For example, cell (2,1) with the camera at 0,0 is touched at
                // 80,48.
                if (grid.getCell(x, y) == 0) {
                    Phone.touch(x * 32 + 16 - Camera.cameraX, y * 32 + 16 - Camera.cameraY);
                    return;
                }
            }
        }
    }

    /**
     * The battle as text: level, mode, coins, lives, wave, score, waves, the spawner's statics, the
     * grid, then every actor but templates and bar icons (flag bit 5) with position, command and
     * vars 0-12, sorted.
     */
    static String state() {
        StringBuffer b = new StringBuffer();
        b.append(GameCanvas.levelIndex + " " + GameCanvas.gameMode + " " + GameCanvas.coins + " " + GameCanvas.playerHp + " "
                + GameCanvas.waveNumber + " " + GameCanvas.score + " " + GameCanvas.totalWaves + " " + WaveEnemy.waitTime + " "
                + WaveEnemy.hpPercent + " " + WaveEnemy.hpBonus + " " + WaveEnemy.enemySequence + " " + WaveEnemy.endless + "\n");
        GridPathfinder grid = GridPathfinder.getInstance();
        for (int y = 0; y < grid.height; y++) {
            for (int x = 0; x < grid.width; x++) {
                b.append(grid.getCell(x, y));
            }
        }
        Vector lines = new Vector();
        for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
            GameObject a = GameCanvas.actors[i];
            if (!a.hasFlag(0x20)) {
                StringBuffer line = new StringBuffer("\n" + a.dataIndex + " " + a.classId + " " + a.command + " " + a.posX + "," + a.posY);
                // Only vars 0-12 are compared.
                for (int v = 0; v < 13; v++) {
                    line.append(" " + a.vars[v]);
                }
                lines.add(line.toString());
            }
        }
        // Sorting makes the text independent of the order of the actor list, which a reload may
        // change.
        Collections.sort(lines);
        for (int i = 0; i < lines.size(); i++) {
            b.append(lines.get(i));
        }
        return b.toString();
    }

    /**
     * A key press (key != 0) or a touch as Phone.press and Phone.touch give them, then frames until
     * the condition holds, all on the event thread with no game-loop paint in between; returns
     * state() right after.
     */
    static String tap(final int key, final int x, final int y, final Phone.Condition until) {
        final String[] result = new String[1];
        Phone.serially(new Runnable() {
            public void run() {
                Graphics g = Image.createImage(240, 320).getGraphics();
                GameCanvas canvas = GameCanvas.instance;
                // Press, one frame, release, so the game sees the key down for a whole frame, as
                // it does on a real phone.
                if (key != 0) {
                    canvas.keyPressed(key);
                    canvas.paint(g);
                    canvas.keyReleased(key);
                } else {
                    canvas.pointerPressed(x, y);
                    canvas.paint(g);
                    canvas.pointerReleased(x, y);
                }
                canvas.paint(g);
                // An 8-second cap keeps a condition that is never met from holding the event
                // thread for good.
                long end = System.currentTimeMillis() + 8000;
                while (until != null && !until.met() && System.currentTimeMillis() < end) {
                    canvas.paint(g);
                    Thread.yield();
                }
                // The state is read in the same serial run, so no game-loop frame changes it
                // before the caller compares.
                result[0] = state();
            }
        });
        return result[0];
    }

    /** Play goes on from the given state: it changes within a few frames. */
    static void goesOn(final String from) {
        Phone.framesUntil(new Phone.Condition() {
            public boolean met() {
                return !from.equals(state());
            }
        }, 30);
    }

    static int pauseSelection() throws Exception {
        return ((Integer) MenuTest.field(PauseScreen.getInstance(), "selected")).intValue();
    }

    static void setStatic(Class owner, String name, Object value) throws Exception {
        // Reflection reaches private statics such as hasSavedGame.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void pause() throws Exception {
        clearStores();
        play(2, 0);
        // Start values are taken before a tower or enemies change them.
        int startCoins = GameCanvas.coins, startLives = GameCanvas.playerHp;
        String fresh = state();
        placeTower();
        untilEnemies();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, GameCanvas.screenId);
        String battle = state();
        // Five frames on the pause screen change nothing: the battle is frozen.
        Phone.frames(5);
        assertEquals(battle, state());
        // Up moves the selection to 2 and down brings it back to 0, the entry Fire then continues
        // from.
        Phone.press(Phone.UP);
        assertEquals(2, pauseSelection());
        Phone.press(Phone.DOWN);
        assertEquals(0, pauseSelection());
        // tap reads the state before any game-loop frame, so continue must give back the battle
        // unchanged.
        assertEquals(battle, tap(Phone.FIRE, 0, 0, null)); // continue: play as it was
        assertEquals(4, GameCanvas.screenId);
        goesOn(battle);
        // The bottom-left corner pauses, and leaves the cursor where it was.
        int cursorX = GridCursor.gridX, cursorY = GridCursor.gridY;
        Phone.touch(10, 310);
        assertEquals(7, GameCanvas.screenId);
        assertEquals(cursorX + "," + cursorY, GridCursor.gridX + "," + GridCursor.gridY);
        // On the pause screen a touch first selects an entry. The second touch, sent through tap,
        // activates it.
        Phone.touch(120, 171); // restart: the first touch selects it
        assertEquals(1, pauseSelection());
        assertEquals(7, GameCanvas.screenId);
        String restarted = tap(0, 120, 171, null);
        assertEquals(4, GameCanvas.screenId);
        // Start coins, lives and waves, the fresh grid, and no tower or enemy.
        assertEquals(fresh.substring(0, fresh.indexOf('\n', fresh.indexOf('\n') + 1)),
                restarted.substring(0, restarted.indexOf('\n', restarted.indexOf('\n') + 1)));
        assertEquals(startCoins + " " + startLives, GameCanvas.coins + " " + GameCanvas.playerHp);
        // No spawned actor is left (no line with dataIndex -1).
        assertEquals(-1, restarted.indexOf("\n-1 "));
        // Main menu asks first; back keeps the pause menu, confirm saves and leaves.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(((Boolean) MenuTest.field(PauseScreen.getInstance(), "confirming")).booleanValue());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, GameCanvas.screenId);
        assertFalse(((Boolean) MenuTest.field(PauseScreen.getInstance(), "confirming")).booleanValue());
        // Nothing is saved before the confirmation.
        assertFalse(SaveManager.hasSaveRecord());
        // Fire asks again, since back cleared the confirmation; the second Fire confirms, saves
        // and leaves.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.screenId);
        // Cleared so that the 2 must come from the record.
        GameCanvas.levelIndex = 0;
        assertTrue(SaveManager.loadGame());
        assertTrue(SaveManager.getHasSavedGame());
        assertEquals(2, GameCanvas.levelIndex);
    }

    public static void resume() throws Exception {
        clearStores();
        play(2, 1);
        placeTower();
        untilEnemies();
        // Twenty more frames let the enemies move, so a restore to spawn positions would not
        // match.
        Phone.frames(20);
        Phone.press(Phone.SOFT_LEFT);
        String saved = state();
        // Up selects the main menu entry; Fire asks and Fire confirms, which saves.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.screenId);
        // What a new start of the MIDlet has: the stores as left, nothing read from them yet, the
        // level released (the pause menu did that) and the counters at their start values.
        SaveManager.slots = null;
        setStatic(SaveManager.class, "hasSavedGame", Boolean.FALSE);
        GameCanvas.levelIndex = GameCanvas.coins = GameCanvas.playerHp = GameCanvas.waveNumber = 0;
        GameCanvas.score = GameCanvas.totalWaves = 0;
        GameCanvas.gameMode = 0;
        WaveEnemy.waitTime = WaveEnemy.hpPercent = WaveEnemy.hpBonus = 0;
        WaveEnemy.enemySequence = null;
        MenuTest.home();
        Phone.press(Phone.FIRE);
        // The continue dialog shows only because a saved game exists.
        Object dialog = MenuTest.field(MainMenuScreen.getInstance(), "continueDialog");
        assertEquals(TextResources.getInstance().get("MAIN_MENU_CONTINUE"), MenuTest.field(dialog, "message"));
        Phone.press(Phone.SOFT_RIGHT); // cancel: level select
        assertEquals(12, GameCanvas.screenId);
        // Back out, then take the first entry again; this time tap's Fire accepts. The state is
        // read as soon as play starts.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        String restored = tap(Phone.FIRE, 0, 0, new Phone.Condition() {
            public boolean met() {
                return GameCanvas.screenId == 4;
            }
        });
        assertEquals(saved, restored);
        // The battle compared holds enemies and a tower, so the equality is not between two empty
        // scenes.
        assertTrue(saved.indexOf("\n-1 25 ") >= 0 && saved.indexOf("\n-1 4 ") >= 0); // enemies and a tower
        goesOn(saved);
    }

    public static void progress() throws Exception {
        clearStores();
        play(2, 1);
        SaveManager.resetSlots();
        GameCanvas.playerHp = 5;
        Phone.show(6); // the level is won in challenge mode
        // The best score of the third level in challenge mode, which level select must show after
        // a new start.
        int best = SaveManager.slots[2][3];
        assertTrue(best > 0);
        // A new start: progress not read yet, level select opened from the main menu's first entry.
        SaveManager.slots = null;
        GameCanvas.levelIndex = 0;
        GameCanvas.gameMode = 0;
        MenuTest.home();
        Phone.press(Phone.FIRE);
        assertEquals(12, GameCanvas.screenId);
        LevelSelectScreen screen = LevelSelectScreen.getInstance();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT); // the third level in challenge mode: won, with its best score
        String score = TextResources.getInstance().get("LEVEL_SELECT_SCORE") + " ";
        String locked = TextResources.getInstance().get("LEVEL_SELECT_UNOPENED");
        assertEquals(score + best, ((TextBox) MenuTest.field(screen, "subtitle")).text);
        assertEquals("", ((TextBox) MenuTest.field(screen, "lockedLabel")).text);
        Phone.press(Phone.LEFT); // story: no score of its own, and not opened
        assertEquals(score + 0, ((TextBox) MenuTest.field(screen, "subtitle")).text);
        assertEquals(locked, ((TextBox) MenuTest.field(screen, "lockedLabel")).text);
        Phone.press(Phone.DOWN); // the fourth level in story mode: opened by the win
        assertEquals("", ((TextBox) MenuTest.field(screen, "lockedLabel")).text);
        Phone.press(Phone.DOWN);
        assertEquals(locked, ((TextBox) MenuTest.field(screen, "lockedLabel")).text);
        Phone.show(2);
    }

    public static void interrupted() throws Exception {
        // Sound is on so the music player exists; the finally block turns it off again.
        SoundManager.soundEnabled = true;
        try {
            play(2, 0);
            Player music = ((Player[]) MenuTest.field(SoundManager.class, "players"))[SoundManager.channelOrder[2]];
            assertEquals(Player.STARTED, music.getState());
            untilEnemies();
            final Display display = Display.getDisplay(CMIDlet.instance);
            // Another Displayable made current hides the canvas, as an incoming call does.
            display.setCurrent(new Form("call"));
            Phone.framesUntil(new Phone.Condition() {
                public boolean met() {
                    return GameCanvas.paused;
                }
            }, 100);
            // Makes sure the form is really on display while the game is hidden.
            assertNotSame(CMIDlet.gameScreen, display.getCurrent());
            assertTrue(music.getState() != Player.STARTED);
            String battle = state();
            Phone.frames(5);
            assertEquals(battle, state());
            int text = 0;
            // Counts pixels of the pause text colour in a box around the screen centre.
            for (int y = 140; y < 165; y++) {
                for (int x = 60; x < 180; x++) {
                    text += Phone.pixel(x, y) == 0xF5F7D0 ? 1 : 0;
                }
            }
            assertTrue(text > 20); // "Paused" on black
            // The bottom-left corner, where a touch pauses in play, is black too.
            assertEquals(0, Phone.pixel(5, 300));
            display.setCurrent(CMIDlet.gameScreen);
            Phone.press(Phone.DOWN); // only Fire resumes
            assertEquals(battle, state());
            Phone.press(Phone.FIRE);
            assertFalse(GameCanvas.paused);
            goesOn(battle);
        } finally {
            // Restored so later tests run silent and unpaused.
            SoundManager.soundEnabled = false;
            GameCanvas.paused = false;
            Phone.show(2);
        }
    }

    @Test
    public void thePauseMenusConfirmAndTheResultsRecordPopupsAreSeen() throws Throwable {
        Phone.run(SaveTest.class, "popupsSeen");
    }

    public static void popupsSeen() throws Exception {
        clearStores();
        play(2, 0);
        Phone.press(Phone.SOFT_LEFT);
        // This pixel is sampled before the popup is drawn over it.
        int under = Phone.pixel(5, 225); // below the pause menu, inside the popup's box
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // main menu: the popup asks first
        assertTrue(Phone.pixel(5, 225) != under);
        Phone.press(Phone.SOFT_RIGHT);
        SaveManager.resetSlots();
        GameCanvas.playerHp = 0;
        // The pixel is sampled after 40 frames on the results screen and again 10 frames later;
        // the record popup must have changed it.
        Phone.show(5);
        Phone.frames(40);
        under = Phone.pixel(5, 225);
        Phone.frames(10); // a new record
        assertTrue(Phone.pixel(5, 225) != under);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        // Fire and back leave the results for screen 2 within 100 frames.
        Phone.framesUntil(PlayTest.screen(2), 100);
    }
}
