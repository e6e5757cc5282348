package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.screen.MainMenuScreen;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job "start": the MIDlet starts in MicroEmulator, loads, and reaches its main menu. */
public class StartTest {

    /**
     * Reads the menu's private "selected" field by reflection, so renaming that field breaks these
     * tests only when they run.
     */
    static int menuSelection() throws Exception {
        Field field = MainMenuScreen.class.getDeclaredField("selected");
        field.setAccessible(true);
        return field.getInt(MainMenuScreen.getInstance());
    }

    /** Pumps frames until the main menu (screen 2) is up. */
    public static void toMainMenu() throws Exception {
        // Screen 2 is the main menu; the wait gives up after 400 frames.
        Phone.framesUntil(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.screenId == 2;
            }
        }, 400);
        // One more frame once screen 2 is up, before callers read the menu.
        Phone.frame();
    }

    @Test
    public void startsThroughSplashAndLoadingToTheMainMenuWhoseSelectionWraps() throws Throwable {
        Phone.run(StartTest.class, "mainMenu");
    }

    public static void mainMenu() throws Exception {
        toMainMenu();
        assertTrue(GameCanvas.currentScreen instanceof MainMenuScreen);
        // loadAssets ran on the loading screen's thread: fonts, HUD art and the tables are in place.
        assertNotNull(GameCanvas.font);
        assertNotNull(GameCanvas.scoreIcon);
        assertEquals(0, menuSelection());
        // The selection wraps over five rows: Up from 0 gives 4, and Down from 4 gives 0.
        Phone.press(Phone.UP);
        assertEquals(4, menuSelection());
        Phone.press(Phone.DOWN);
        assertEquals(0, menuSelection());
        Phone.press(Phone.DOWN);
        assertEquals(1, menuSelection());
        Phone.press(Phone.UP);
        assertEquals(0, menuSelection());
    }

    @Test
    public void aSplashStartedWhilePausedStillHandsOverToTheGame() throws Throwable {
        Phone.run(StartTest.class, "pausedSplash");
    }

    public static void pausedSplash() throws Exception {
        toMainMenu();
        Phone.serially(new Runnable() {
            public void run() { // a start whose splash is hidden before its thread runs
                // A start is pending, no splash exists yet and the splash is paused, so initSplash
                // alone must lead to the hand-over.
                GameCanvas.startupPending = true;
                GameCanvas.splashScreen = null;
                SplashScreen.paused = true;
                GameCanvas.initSplash();
            }
        });
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return !GameCanvas.startupPending
                        && Display.getDisplay(CMIDlet.instance).getCurrent() == GameCanvas.instance;
            }
        }, 5000);
        // The phone hides the game for the splash's show in its own time, which may come after
        // the hand-over and pause the game as any hide does; Fire resumes it.
        Phone.serially(new Runnable() {
            // Empty on purpose; only its pass through Phone.serially matters before paused is
            // read.
            public void run() {
            }
        });
        // Whether the game ends up paused depends on when the hide comes, so Fire is pressed only
        // if it did.
        if (GameCanvas.paused) {
            Phone.press(Phone.FIRE);
        }
        assertFalse(GameCanvas.paused);
        toMainMenu();
    }
}
