package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.valvotia.res.ResourceManager;
import com.valvotia.sound.SoundManager;
import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;
import game.screen.AboutScreen;
import game.screen.GameScreen;
import game.screen.HelpScreen;
import game.screen.LanguageScreen;
import game.screen.MainMenuScreen;
import game.screen.ModeSelectScreen;
import game.screen.OptionScreen;
import game.screen.ResourceLoadingScreen;
import game.util.TextResources;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The menu jobs of issue 3, each through the real screens: main menu, quit, help, about, options
 * and music, language (screen 17) and mode select (screen 13).
 */
public class MenuTest {

    @Test
    public void mainMenuEntriesOpenTheirScreens() throws Throwable {
        // Phone.run calls the static method by this name; keep the name in step with the method.
        Phone.run(MenuTest.class, "mainMenu");
    }

    @Test
    public void quitDialogLeadsToTheExitPromptWhichEndsTheMidlet() throws Throwable {
        Phone.run(MenuTest.class, "quit");
    }

    @Test
    public void helpTurnsItsPagesAndGoesBack() throws Throwable {
        Phone.run(MenuTest.class, "help");
    }

    @Test
    public void aboutScrollsItsCreditsAndGoesBack() throws Throwable {
        Phone.run(MenuTest.class, "about");
    }

    @Test
    public void optionsToggleTheMusicOfTheMainMenu() throws Throwable {
        Phone.run(MenuTest.class, "options");
    }

    @Test
    public void languageReloadsTextFontsAndHudIcons() throws Throwable {
        Phone.run(MenuTest.class, "language");
    }

    @Test
    public void modeSelectStoresTheModeAndOpensLoading() throws Throwable {
        Phone.run(MenuTest.class, "modeSelect");
    }

    /** Waits, on the first test of the run, for the start-up loading to reach the main menu. */
    static void started() throws Exception {
        // Screen 0 is the start-up loading. The wait is at most 1000 frames of 20 ms each, about
        // 20 s; once the menu is up, later calls return at once.
        for (int i = 0; GameCanvas.screenId == 0; i++) {
            if (i == 1000) {
                throw new AssertionError("the start-up loading did not end");
            }
            Phone.frame();
            Thread.sleep(20);
        }
    }

    /** Leaves the main menu up on its first entry, as the start does. */
    static void home() throws Exception {
        // Field.set unwraps the Integer and only widens it, so the field must be int or wider.
        setField(MainMenuScreen.getInstance(), "selected", Integer.valueOf(0));
        Phone.show(2);
    }

    static Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field, which is read with a null instance.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        // Only fields declared in the owner's own class are found; inherited ones are not, and a
        // Class owner is not supported here.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Touches the middle of main menu entry i (0-4). */
    static void touchEntry(int i) throws Exception {
        int[] area = ((int[][]) field(MainMenuScreen.class, "menuAreas"))[i];
        // Areas are {left, top, right, bottom}; the touch lands on the midpoint of the two
        // corners.
        Phone.touch((area[0] + area[2]) / 2, (area[1] + area[3]) / 2);
    }

    static void touch(int[] area) {
        Phone.touch((area[0] + area[2]) / 2, (area[1] + area[3]) / 2);
    }

    static boolean quitDialogOpen() throws Exception {
        return ((Boolean) field(MainMenuScreen.getInstance(), "quitConfirm")).booleanValue();
    }

    /**
     * Runs the action with the phone's platformRequest and notifyDestroyed recorded instead of
     * done, and waits for the MIDlet to end. Returns the URLs requested, then "end". The recorded
     * end stops the game loop's thread in exitGame (before destroyApp), so afterwards the loop is
     * started again and the exit prompt closed: the MIDlet goes on for the other tests. The
     * phone's MIDletBridge is the one javax.microedition.midlet.MIDlet calls (the MIDlet's class
     * loader has its own copy), so it is reached through MIDlet's class loader.
     */
    static List ends(Runnable action) throws Exception {
        ClassLoader host = MIDlet.class.getClassLoader();
        Class bridge = host.loadClass("org.microemu.MIDletBridge");
        Class emulator = host.loadClass("org.microemu.MicroEmulator");
        Method set = bridge.getMethod("setMicroEmulator", new Class[]{emulator});
        final Object phone = bridge.getMethod("getMicroEmulator", new Class[0]).invoke(null, new Object[0]);
        final List calls = new Vector();
        // Every call except the two recorded ones passes through to the real emulator.
        set.invoke(null, new Object[]{Proxy.newProxyInstance(host, new Class[]{emulator}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("platformRequest")) {
                    calls.add(args[0]);
                    return Boolean.FALSE;
                }
                if (method.getName().equals("notifyDestroyed")) {
                    calls.add("end");
                    // Throwing stops exitGame at this point, so the real notifyDestroyed never
                    // runs.
                    throw new IllegalStateException("test: the MIDlet ends here");
                }
                return method.invoke(phone, args);
            }
        })});
        // Without the end, the recording emulator stays, so that a late end cannot end the MIDlet
        // under the other tests.
        action.run();
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return calls.contains("end");
            }
        }, 5000);
        // Reinstate the real emulator before the loop restarts, so the restarted loop uses it.
        set.invoke(null, new Object[]{phone});
        // Clear the MIDlet's own destroyed flag, so the same instance counts as live again.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        destroyed.setBoolean(CMIDlet.instance, false);
        // Reset the flags before the new thread starts, so it begins with the prompt closed and
        // running set.
        GameCanvas.exitPrompt = false;
        GameCanvas.running = true;
        new Thread(GameCanvas.instance).start();
        return calls;
    }

    static Runnable press(final int key) {
        return new Runnable() {
            public void run() {
                Phone.press(key);
            }
        };
    }

    static Runnable touchAt(final int x, final int y) {
        return new Runnable() {
            public void run() {
                Phone.touch(x, y);
            }
        };
    }

    public static void mainMenu() throws Exception {
        started();
        // No unfinished game is saved, so entry 1 goes straight to level select.
        if (SaveManager.loadGame() && SaveManager.getHasSavedGame()) {
            SaveManager.saveGame(false);
        }
        Phone.show(2);
        MainMenuScreen menu = MainMenuScreen.getInstance();
        // MAIN_MENU's four parts label entries 1, 3, 4 and 5.
        String[] labels = {"continueLabel", "newGameLabel", "optionsLabel", "quitLabel"};
        String[] parts = GameUtils.splitString(TextResources.getInstance().get("MAIN_MENU"), "|");
        // Only the first four parts are checked; the text may hold more.
        assertEquals(Arrays.asList("Start", "Help", "About", "Quit"), Arrays.asList(parts).subList(0, 4));
        for (int i = 0; i < labels.length; i++) {
            assertEquals(parts[i], ((TextBox) field(menu, labels[i])).text);
        }
        setField(menu, "selected", Integer.valueOf(0));
        touchEntry(2); // a first touch selects
        assertEquals(2, StartTest.menuSelection());
        assertEquals(2, GameCanvas.screenId);
        touchEntry(2); // a second one activates
        assertEquals(9, GameCanvas.screenId);
        Phone.show(2);
        touchEntry(3);
        // The touch selects entry 3; FIRE then activates it.
        Phone.press(Phone.FIRE);
        assertEquals(10, GameCanvas.screenId);
        Phone.show(2);
        touchEntry(0);
        // SOFT_LEFT activates too: entry 0 opens screen 12.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(12, GameCanvas.screenId);
        Phone.show(2);
        touchEntry(4);
        touchEntry(4);
        assertTrue(quitDialogOpen());
        Phone.show(2);
        touchEntry(1);
        // The calls are recorded in order: the request for the more-games URL, then the end.
        assertEquals(Arrays.asList(GameCanvas.moreGamesUrl, "end"), ends(press(Phone.FIRE)));
        home();
    }

    public static void quit() throws Exception {
        started();
        Phone.show(2);
        // Entry 4 is quit.
        setField(MainMenuScreen.getInstance(), "selected", Integer.valueOf(4));
        Phone.press(Phone.FIRE);
        assertTrue(quitDialogOpen());
        Phone.press(Phone.SOFT_RIGHT); // cancel
        assertFalse(quitDialogOpen());
        Phone.press(Phone.FIRE);
        // confirmButtons[1] cancels and confirmButtons[0] confirms.
        touch(GameScreen.confirmButtons[1]); // cancel by touch
        assertFalse(quitDialogOpen());
        assertEquals(2, GameCanvas.screenId);
        Phone.press(Phone.FIRE);
        touch(GameScreen.confirmButtons[0]); // confirm by touch
        assertTrue(GameCanvas.exitPrompt);
        Phone.frame();
        // SplashScreen.drawMoreGame: the 200x100 prompt image in the middle of a black screen
        assertEquals(0, Phone.pixel(5, 5));
        assertEquals(0x304060, Phone.pixel(25, 115));
        // FIRE on the prompt requests platformUrl before ending.
        assertEquals(Arrays.asList(GameCanvas.platformUrl, "end"), ends(press(Phone.FIRE)));
        Phone.show(2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT); // confirm by key
        assertTrue(GameCanvas.exitPrompt);
        // SOFT_RIGHT ends without any request.
        assertEquals(Arrays.asList("end"), ends(press(Phone.SOFT_RIGHT)));
        // The touch corners of the prompt
        GameCanvas.exitPrompt = true;
        // The bottom left (30, 300) acts like FIRE, and the bottom right (200, 300) like
        // SOFT_RIGHT.
        assertEquals(Arrays.asList(GameCanvas.platformUrl, "end"), ends(touchAt(30, 300)));
        GameCanvas.exitPrompt = true;
        assertEquals(Arrays.asList("end"), ends(touchAt(200, 300)));
        home();
    }

    public static void help() throws Exception {
        started();
        Phone.show(9);
        TextBox pages = (TextBox) field(HelpScreen.getInstance(), "helpPages");
        TextBox label = (TextBox) field(HelpScreen.getInstance(), "pageLabel");
        assertEquals(TextResources.getInstance().get("HELP_CONTENT"), pages.text);
        int count = pages.pageCount;
        assertTrue(count > 1);
        int[][] buttons = (int[][]) field(HelpScreen.class, "pageButtons");
        assertTrue(buttons[0][3] <= 320 && buttons[1][3] <= 320); // on the screen
        // Start at page 0 so that the Left wrap is predictable.
        pages.pageIndex = 0;
        Phone.press(Phone.LEFT); // wraps to the last page
        assertEquals(count - 1, pages.pageIndex);
        // The label is 1-based: index count - 1 shows "count/count".
        assertEquals(count + "/" + count, label.text);
        Phone.press(Phone.RIGHT); // and back to the first
        assertEquals(0, pages.pageIndex);
        assertEquals("1/" + count, label.text);
        // buttons[1] moves to the next page and buttons[0] to the previous one. From page 2, two
        // steps back wrap to the last page.
        touch(buttons[1]);
        assertEquals("2/" + count, label.text);
        touch(buttons[0]);
        touch(buttons[0]);
        assertEquals(count + "/" + count, label.text);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenId);
        Phone.show(9);
        // navButtons[1] goes back, like SOFT_RIGHT.
        touch(GameScreen.navButtons[1]);
        assertEquals(2, GameCanvas.screenId);
    }

    static int scrollY(TextBox box) throws Exception {
        return ((Integer) field(box, "scrollY")).intValue();
    }

    public static void about() throws Exception {
        started();
        Phone.show(10);
        assertEquals(TextResources.getInstance().get("ABOUT_TITLE"), ((TextBox) field(AboutScreen.getInstance(), "titleLabel")).text);
        final TextBox credits = (TextBox) field(AboutScreen.getInstance(), "creditsText");
        // Reset the scroll so that the upward movement starts from a known place.
        setField(credits, "scrollY", Integer.valueOf(0));
        Phone.frames(2);
        assertTrue(scrollY(credits) < 0); // up, by itself
        // Once the last line has left the top, the credits start again below.
        Phone.framesUntil(new Phone.Condition() {
            public boolean met() {
                try {
                    return scrollY(credits) > 0;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 200);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenId);
        Phone.show(10);
        touch(GameScreen.navButtons[1]);
        assertEquals(2, GameCanvas.screenId);
    }

    public static void options() throws Exception {
        started();
        // Music starts off, so the label begins at "Music Off".
        SoundManager.soundEnabled = false;
        Phone.show(14);
        TextBox label = (TextBox) field(OptionScreen.getInstance(), "musicLabel");
        assertEquals("Music Off", label.text);
        Phone.press(Phone.FIRE);
        assertTrue(SoundManager.soundEnabled);
        assertEquals("Music On", label.text);
        // navButtons[0] toggles the music on this screen.
        touch(GameScreen.navButtons[0]);
        assertFalse(SoundManager.soundEnabled);
        assertEquals("Music Off", label.text);
        touch(GameScreen.navButtons[0]);
        assertEquals("Music On", label.text);
        // Back to the menu, whose music (index 0) now plays, and stops when the menu is left.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenId);
        Player menuMusic = ((Player[]) field(SoundManager.class, "players"))[0];
        assertEquals(Player.STARTED, menuMusic.getState());
        Phone.show(14);
        // Leaving the menu stops its music, and coming back starts it again.
        assertTrue(menuMusic.getState() != Player.STARTED);
        touch(GameScreen.navButtons[1]);
        assertEquals(2, GameCanvas.screenId);
        assertEquals(Player.STARTED, menuMusic.getState());
        // Music off and the menu shown, so nothing plays under other tests.
        SoundManager.soundEnabled = false;
        Phone.show(2);
        assertTrue(menuMusic.getState() != Player.STARTED);
    }

    static boolean samePixels(String name, Image image) {
        // The pixels are compared exactly; a different size counts as different.
        Image expected = GameUtils.loadImage(name);
        int w = expected.getWidth(), h = expected.getHeight();
        if (image.getWidth() != w || image.getHeight() != h) {
            return false;
        }
        int[] a = new int[w * h], b = new int[w * h];
        expected.getRGB(a, 0, w, 0, 0, w, h);
        image.getRGB(b, 0, w, 0, 0, w, h);
        return Arrays.equals(a, b);
    }

    public static void language() throws Exception {
        started();
        Phone.show(17);
        // Two presses down from English (0) select entry 2, Deutsch.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, LanguageScreen.selected);
        Object font = GameCanvas.font;
        Object colorKeys = ResourceManager.colorKeys;
        Phone.press(Phone.FIRE); // Deutsch
        assertEquals(2, GameCanvas.screenId);
        // A language change must replace the font and the colour keys, not keep the old objects.
        assertNotSame(font, GameCanvas.font);
        assertNotSame(colorKeys, ResourceManager.colorKeys);
        assertTrue(samePixels("score_ger", GameCanvas.scoreIcon));
        assertTrue(samePixels("wave_ger", GameCanvas.waveIcon));
        // A touch on a row applies it: the rows are one font height a step of height + 10 apart,
        // centred on y 160.
        Phone.show(17);
        int step = GameCanvas.font.getHeight() + 10;
        // For example, with font height 14 the step is 24, row 0 is at 160 - 60 = 100, and row 4
        // is at 196.
        Phone.touch(120, 160 - step * 5 / 2 + step * 4); // Español
        assertEquals(2, GameCanvas.screenId);
        assertTrue(samePixels("score_sp", GameCanvas.scoreIcon));
        assertTrue(samePixels("wave_sp", GameCanvas.waveIcon));
        // English again, for the other tests
        Phone.show(17);
        // The screen reopens on English (0), so FIRE alone selects it.
        Phone.press(Phone.FIRE);
        assertEquals(0, LanguageScreen.selected);
        assertTrue(samePixels("score", GameCanvas.scoreIcon));
    }

    public static void modeSelect() throws Exception {
        started();
        Phone.show(13); // draws its four widgets
        Phone.press(Phone.DOWN);
        // SOFT_RIGHT leaves to screen 12 without choosing a mode.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(12, GameCanvas.screenId);
        Phone.show(13); // starts again on the first entry, with the cursor on it
        assertEquals(0, ((AnimSprite) field(ModeSelectScreen.getInstance(), "modeList")).clip.getFrame());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Entry 1 stores mode 1 in levelId and opens the loading screen (3).
        assertEquals(1, GameCanvas.levelId);
        assertEquals(3, GameCanvas.screenId);
        // Let the loading thread finish before leaving, so it does not run on under other tests.
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                try {
                    // loadStep reaching 100 marks the loading as done.
                    return ((Integer) field(ResourceLoadingScreen.getInstance(), "loadStep")).intValue() >= 100;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 10000);
        // Reset the mode for the other tests.
        GameCanvas.levelId = 0;
        Phone.show(2);
    }

    @Test
    public void theFourthLanguageIsItalianAndLoadsItsImages() throws Throwable {
        Phone.run(MenuTest.class, "italian");
    }

    public static void italian() throws Exception {
        started();
        Phone.show(17);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        // Three presses down from 0 reach index 3.
        assertEquals("Italiano", LanguageScreen.languageNames[LanguageScreen.selected]);
        Phone.press(Phone.FIRE);
        assertTrue(samePixels("score_it", GameCanvas.scoreIcon));
        assertTrue(samePixels("wave_it", GameCanvas.waveIcon));
        Phone.show(17);
        Phone.press(Phone.FIRE); // English again, for the other tests
    }

    @Test
    public void everyLineOfTheTextFileReadsInFull() throws Throwable {
        Phone.run(MenuTest.class, "textFile");
    }

    public static void textFile() throws Exception {
        InputStream in = MenuTest.class.getResourceAsStream("/bin/text_cn.prop");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read as bytes before decoding, so multi-byte UTF-8 characters are
        // never split.
        for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
        }
        // The split is on '\n' only; trim below removes any '\r' left at the ends.
        String[] lines = new String(bytes.toByteArray(), "UTF-8").split("\n");
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // Lines with no '=' or an empty key are skipped. Only the first '=' splits, so a value
            // may contain '='.
            if (eq > 0) {
                // Keys and values are trimmed, and each value must come back whole.
                assertEquals(lines[i].substring(eq + 1).trim(), TextResources.getInstance().get(lines[i].substring(0, eq).trim()));
            }
        }
    }
}
