package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.mdl.ani.AnimationManager;
import com.valvotia.res.ResourceManager;
import com.valvotia.ui.SpeechBubble;
import game.key.KeyInput;
import game.object.GameObject;
import game.util.TextResources;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Jobs of the level scripts on the shipped first two levels: dialogs, script state, the tutorial,
 * and the effect that starts play.
 */
public class ScriptTest {

    @Test
    public void dialogsShowTheirLinesInABubbleAndBlockingOnesWaitForFire() throws Throwable {
        Phone.run(ScriptTest.class, "dialogs");
    }

    @Test
    public void variablesAndTheBaseCommandsChooseTheBlocksOfTheSecondLevel() throws Throwable {
        Phone.run(ScriptTest.class, "scriptState");
    }

    @Test
    public void theTutorialWaitsForEachStepsKeyOrTouchAndThenPlayGoesOn() throws Throwable {
        Phone.run(ScriptTest.class, "tutorial");
    }

    @Test
    public void startingPlayPlaysTheCursorEffectOnceWhereTheCursorStands() throws Throwable {
        Phone.run(ScriptTest.class, "effect");
    }

    /** A field of owner (or a static one of the class owner), declared in its class or above. */
    static Object get(Object owner, String name) throws Exception {
        // A Class owner is searched as that class and read with a null target. Otherwise getClass
        // would search java.lang.Class itself.
        for (Class c = owner instanceof Class ? (Class) owner : owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Private fields are read too.
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // Once Object has been searched, the last NoSuchFieldException is rethrown.
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static int getInt(Object owner, String name) throws Exception {
        // This works only for int fields; any other type throws ClassCastException.
        return ((Integer) get(owner, name)).intValue();
    }

    static void until(final Phone.Condition condition) {
        // The wait gives up after 400 frames.
        Phone.framesUntil(condition, 400);
    }

    /** Starts a level the way the level select does, with no tutorial left over from another test. */
    static void play(int level) throws Exception {
        MenuTest.started();
        KeyInput.commandQueue.removeAllElements();
        // These flags are static and outlive a test; a leftover stopped or queue would freeze the
        // new level.
        KeyInput.queueActive = KeyInput.commandActive = GameObject.stopped = GameObject.dialogOpen = false;
        GameCanvas.levelIndex = level;
        GameCanvas.stateCode = 0;
        // Screen 3 loads the level, and screen 4 is play.
        Phone.show(3);
        until(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.screenId == 4;
            }
        });
    }

    /** The base, which speaks the lines of both levels (script id 0). */
    static GameObject base() {
        return Progress.getObjectById(0);
    }

    static void ready() throws Exception {
        ready(null);
    }

    /** Waits until the speaker's (null: the base's) bubble shows a page that Fire can turn. */
    static void ready(final GameObject speaker) throws Exception {
        until(new Phone.Condition() {
            public boolean met() {
                try {
                    GameObject o = speaker == null ? base() : speaker;
                    int window = getInt(o, "windowIndex");
                    // A speaker with no bubble yet has windowIndex below 0. State 1 in slot column
                    // 8 is the page Fire can turn.
                    return o.dialogActive && window >= 0 && SpeechBubble.slots[window][8] == 1;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Phone.frames(6);
    }

    static void turn() throws Exception {
        ready(null);
        Phone.press(Phone.FIRE);
    }

    static boolean drawnIn(int color, int from, int to) throws Exception {
        return drawnIn(base(), color, from, to);
    }

    /** True when text characters from..to-1 of the speaker's page have a pixel in colour. */
    static boolean drawnIn(GameObject speaker, int color, int from, int to) throws Exception {
        int[] layout = (int[]) get(speaker, "dialogLayout");
        // Characters are taken as fixed width. With a width of 6, characters 15..22 are x + 90 up
        // to x + 132.
        int width = GameCanvas.font.getCharWidth();
        // A fresh frame is drawn before the pixels are read.
        Phone.frame();
        for (int x = layout[1] + from * width; x < layout[1] + to * width; x++) {
            for (int y = layout[2]; y < layout[2] + GameCanvas.font.getHeight(); y++) {
                if (Phone.pixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void dialogs() throws Exception {
        play(0);
        ready();
        final GameObject base = base();
        assertEquals(0, base.dialogLine);
        // Blocking (mode 0): bit 5 holds the speaker's own script at its dialog op.
        assertEquals(0, base.dialogMode);
        assertTrue(base.hasFlag(-2147483616));
        int at = base.scriptPtr;
        Phone.frames(5);
        // The script pointer stays at the dialog op while the line is open.
        assertEquals(at, base.scriptPtr);
        // The portrait slid in 40 pixels before the bubble came.
        assertEquals(40, getInt(base, "revealTimer"));
        assertNotNull(get(base, "portraitAnim"));
        // Line 0's signs: red (colour key 1) from index 15 to 22, "zombies", and effect 0 at 0.
        assertTrue(drawnIn(0xFF4A3A, 15, 22));
        assertFalse(drawnIn(0xFF4A3A, 0, 15));
        assertFalse(drawnIn(0xFF4A3A, 22, 28));
        assertEquals(0, base.effectId);
        turn();
        ready();
        assertEquals(1, base.dialogLine);
        turn();
        ready();
        // Line 2 is longer than the bubble's two lines: Fire shows its next page.
        assertEquals(2, base.dialogLine);
        String line = GameUtils.splitString(TextResources.getInstance().get("LEVEL_1_DIALOG"), "|")[2];
        int end = getInt(GameObject.class, "textEnd");
        // A line that fits on one page would have end equal to its length, so the checks below
        // need it to be shorter.
        assertTrue(end > 0 && end < line.length());
        turn();
        ready();
        assertEquals(2, base.dialogLine);
        assertEquals(end, getInt(GameObject.class, "textStart"));
        assertEquals(line.length(), getInt(GameObject.class, "textEnd"));
        turn();
        until(new Phone.Condition() {
            public boolean met() {
                return !base.dialogActive;
            }
        });
        // The flag is cleared when the blocking line closes.
        assertFalse(base.hasFlag(-2147483616));

        // Level 1's opening ends on a non-blocking line (mode 1): the script does not wait for it,
        // and it turns its page and closes without a key.
        play(1);
        turn();
        turn();
        until(new Phone.Condition() {
            public boolean met() {
                return base().dialogActive && base().dialogLine == 5;
            }
        });
        assertEquals(1, base().dialogMode);
        assertFalse(base().hasFlag(-2147483616));
        assertFalse(base().scriptRunning);
        until(new Phone.Condition() {
            public boolean met() {
                return !base().dialogActive;
            }
        });
    }

    public static void scriptState() throws Exception {
        play(1);
        turn();
        turn();
        // The opening block (variable 0 == 0) set variable 0 to 1 (op 16, set) before its last line.
        until(new Phone.Condition() {
            public boolean met() {
                return base().dialogActive && base().dialogLine == 5;
            }
        });
        assertEquals(1, Progress.variables[0]);
        until(new Phone.Condition() {
            public boolean met() {
                return !base().dialogActive;
            }
        });
        // A zombie reaches the base, which turns to command 5: block 1 (variable 0 == 1, the
        // base's current command 5) shows line 4.
        Phone.serially(new Runnable() {
            public void run() {
                // This is one hit on the base, which is what makes it turn to command 5.
                GameCanvas.playerHp--;
                GameCanvas.baseHit = true;
            }
        });
        ready();
        assertEquals(4, base().dialogLine);
        assertEquals(1, Progress.variables[0]);
        turn();
        // Op 16 (add 1) ran once the blocking line closed; the hit animation then ended, so block
        // 3 (variable 2 == 0, the base's last command 5) shows line 2 and sets variable 2.
        until(new Phone.Condition() {
            public boolean met() {
                return base().dialogActive && base().dialogLine == 2;
            }
        });
        assertEquals(2, Progress.variables[0]);
        until(new Phone.Condition() {
            public boolean met() {
                return Progress.variables[2] == 1;
            }
        });
        // Block 2 waits for the spawner's second wave (variable 10 of object 1).
        assertEquals(0, Progress.variables[1]);
        assertEquals(0, Progress.getObjectById(1).vars[10]);
    }

    public static void tutorial() throws Exception {
        play(0);
        for (int i = 0; i < 4; i++) {
            turn(); // lines 0, 1 and both pages of 2
        }
        until(new Phone.Condition() {
            public boolean met() {
                return KeyInput.commandActive;
            }
        });
        // Op 27 loaded command set 0 and stopped the scripts; its first step pressed Right.
        assertTrue(GameObject.stopped);
        assertEquals(4, GridCursor.gridX);
        assertEquals(0, KeyInput.tutorialStep);
        Phone.frame();
        // Pixel (1, 61) is expected to read 0.
        assertEquals(0, Phone.pixel(1, 61)); // the banner over the map
        int[] area = KeyInput.buttonRects[0];
        // A button rect reads as {left, top, right, bottom}. The pointer is centred over it, 10
        // pixels above its top.
        assertEquals((area[0] + area[2]) / 2, getInt(GameCanvas.tutorialAnim, "x"));
        assertEquals(area[1] - 10, getInt(GameCanvas.tutorialAnim, "y"));
        assertEquals(ResourceManager.animSets[44], GameCanvas.tutorialAnim.getAnimationSet());
        // The waves wait and other keys and touches do nothing.
        GameObject spawner = Progress.getObjectById(1);
        Phone.press(Phone.RIGHT);
        Phone.touch(20, 150);
        assertEquals(4, GridCursor.gridX);
        assertEquals(0, spawner.idleTicks);
        assertEquals(0, KeyInput.tutorialStep);
        // Fire opens placing, builds the tower and opens its menu: steps 0 to 2.
        int coins = GameCanvas.coins;
        for (int step = 1; step <= 3; step++) {
            Phone.press(Phone.FIRE);
            Phone.frame();
            assertEquals(step, KeyInput.tutorialStep);
        }
        // Building the tower cost 50 coins.
        assertEquals(coins - 50, GameCanvas.coins);
        assertEquals(2, GridCursor.getInstance().mode);
        // Touching step 3's area does it, and the list is done.
        area = KeyInput.buttonRects[3];
        // The touch lands at the centre of step 3's rect.
        Phone.touch((area[0] + area[2]) / 2, (area[1] + area[3]) / 2);
        assertFalse(KeyInput.queueActive);
        assertFalse(KeyInput.commandActive);
        assertEquals(0, KeyInput.commandQueue.size());
        // Play goes on: the base's script runs on past op 27 and the waves count again.
        until(new Phone.Condition() {
            public boolean met() {
                return base().dialogActive && base().dialogLine == 4;
            }
        });
        assertFalse(GameObject.stopped);
        assertEquals(1, Progress.variables[0]);
        assertTrue(spawner.idleTicks > 0);
    }

    public static void effect() throws Exception {
        play(0);
        AnimationClip played = null;
        for (int i = 0; i < AnimationManager.cache.length; i++) {
            AnimationClip clip = AnimationManager.cache[i];
            // If several cached clips use animation set 2, the last one in the cache is kept.
            if (clip != null && clip.getAnimationSet() == ResourceManager.animSets[2]) {
                played = clip;
            }
        }
        assertNotNull(played);
        assertEquals(0, played.action);
        assertEquals(GridCursor.pixelX, getInt(played, "x"));
        assertEquals(GridCursor.pixelY, getInt(played, "y"));
        final AnimationClip clip = played;
        // The clip must let go of its set within 40 frames, showing it played only once.
        Phone.framesUntil(new Phone.Condition() {
            public boolean met() {
                return clip.getAnimationSet() == null;
            }
        }, 40);
    }
}
