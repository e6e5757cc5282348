package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.res.ResourceManager;
import com.valvotia.ui.SpeechBubble;
import game.key.KeyInput;
import game.object.GameObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the script jobs rest on: every condition op, parameter widths from
 * Progress.paramSizes, dialog paging, and the tutorial command queue's delay, repeat and wait.
 */
public class ScriptRulesTest {

    /**
     * Each test runs its named static method through Phone, which drives the game frame by frame.
     */
    @Test
    public void everyConditionOpReadsItsParametersAtTheirWidthsAndBlocksRunInTurn() throws Throwable {
        Phone.run(ScriptRulesTest.class, "conditions");
    }

    @Test
    public void variableOpsReadSignedParametersAtTheirWidths() throws Throwable {
        Phone.run(ScriptRulesTest.class, "variables");
    }

    @Test
    public void dialogPagesBreakAtSignsKeepTheirColourTurnAloneWhenNotBlockingAndEffectLinesEnd() throws Throwable {
        Phone.run(ScriptRulesTest.class, "paging");
    }

    @Test
    public void commandQueueHoldsKeysForTheirDelayThenRepeatsAndWaitsForAKey() throws Throwable {
        Phone.run(ScriptRulesTest.class, "commandQueue");
    }

    /** Ops as {op, params...}, each parameter big-endian in its Progress.paramSizes width. */
    static byte[] ops(int head, int[][] ops) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The head byte comes first; row passes the condition count, and the script tests pass the
        // op count.
        b.write(head);
        for (int i = 0; i < ops.length; i++) {
            b.write(ops[i][0]);
            for (int p = 1; p < ops[i].length; p++) {
                // The width is looked up per op and per parameter, so ops of mixed widths can
                // share one stream.
                for (int k = Progress.paramSizes[ops[i][0]][p - 1] - 1; k >= 0; k--) {
                    // write keeps only the low 8 bits. For example, 300 at width 2 becomes 0x01
                    // 0x2C, and -2 becomes 0xFF 0xFE.
                    b.write(ops[i][p] >> 8 * k);
                }
            }
        }
        return b.toByteArray();
    }

    /** A condition row: type 0, the count, the conditions. */
    static byte[] row(int[][] conditions) {
        byte[] ops = ops(conditions.length, conditions);
        // The new array is zero-filled, so row[0] is the type byte 0.
        byte[] row = new byte[ops.length + 1];
        System.arraycopy(ops, 0, row, 1, ops.length);
        return row;
    }

    /** Whether a block with these conditions (ANDed) starts on o. */
    static boolean holds(GameObject o, int[][] conditions) {
        // There is one block, guarded by the row, and it starts from index 0 with no block
        // running, so runNextBlock evaluates it.
        o.scripts = new byte[][]{row(conditions)};
        o.scriptBlocks = new byte[][]{{0}};
        o.scriptIndex = 0;
        o.scriptRunning = false;
        o.runNextBlock(o);
        return o.scriptRunning;
    }

    /** A scripted object (id subType) drawn with the base's model at x, y. */
    static GameObject object(int subType, int x, int y) {
        GameObject o = new GameObject();
        o.dataIndex = -1;
        o.subType = subType;
        // Positions carry 8 fraction bits, so 100 is stored as 25600.
        o.posX = x << 8;
        o.posY = y << 8;
        o.animation = new AnimationClip(ResourceManager.animSets[1]);
        Progress.registerObject(o);
        return o;
    }

    public static void conditions() throws Exception {
        ScriptTest.play(0);
        Phone.show(2);
        Phone.serially(new Runnable() {
            public void run() {
                // states are restored and the choice is reset in finally, so a failed assertion
                // still leaves them as they were for the next job.
                short[] states = (short[]) Progress.states.clone();
                try {
                    check();
                } finally {
                    Progress.states = states;
                    GameObject.pendingChoice = 0;
                }
            }
        });
    }

    static void check() {
        GameObject a = object(0, 100, 100);
        GameObject b = object(1, 110, 100);
        // 0: a state compared (index, value, operator 0 == 2 < 4 > 5 >=).
        Progress.states[1] = 300;
        assertTrue(holds(a, new int[][]{{0, 1, 300, 0}}));
        assertFalse(holds(a, new int[][]{{0, 1, 300, 2}}));
        // 300 < 301 holds.
        assertTrue(holds(a, new int[][]{{0, 1, 301, 2}}));
        // 2: a variable compared.
        Progress.variables[0] = -5;
        assertTrue(holds(a, new int[][]{{2, 0, -5, 0}}));
        // -5 > -6 holds, and -5 >= 0 does not.
        assertTrue(holds(a, new int[][]{{2, 0, -6, 4}}));
        assertFalse(holds(a, new int[][]{{2, 0, 0, 5}}));
        // 3: the chosen number, as a text; a match uses the choice up.
        Progress.texts[4] = " 2";
        GameObject.pendingChoice = 2;
        assertTrue(holds(a, new int[][]{{3, 4}}));
        assertEquals(-1, GameObject.pendingChoice);
        // The choice was set to -1 by the match before, so the same condition now fails.
        assertFalse(holds(a, new int[][]{{3, 4}}));
        // 5: a key pressed this frame; a match clears the keys.
        KeyInput.pressedKeys = 16384;
        assertFalse(holds(a, new int[][]{{5, 0, 8}}));
        assertTrue(holds(a, new int[][]{{5, 0, 16384}}));
        assertEquals(0, KeyInput.pressedKeys);
        // 6: another object's var compared (id, var, value, operator).
        b.vars[10] = 3;
        assertTrue(holds(a, new int[][]{{6, 1, 10, 3, 5}}));
        assertFalse(holds(a, new int[][]{{6, 1, 10, 4, 5}}));
        // 7: another object's current (0) or last (1) command.
        b.command = 0;
        // From command 0, this makes 5 current and 0 last.
        b.changeCommand(5);
        assertTrue(holds(a, new int[][]{{7, 1, 5, 0}}));
        assertTrue(holds(a, new int[][]{{7, 1, 0, 1}}));
        assertFalse(holds(a, new int[][]{{7, 1, 5, 1}}));
        // 8: two objects' first boxes overlapping (0) or apart (1).
        assertTrue(holds(a, new int[][]{{8, 0, 1, 0}}));
        assertFalse(holds(a, new int[][]{{8, 0, 1, 1}}));
        b.posX = 200 << 8;
        assertFalse(holds(a, new int[][]{{8, 0, 1, 0}}));
        assertTrue(holds(a, new int[][]{{8, 0, 1, 1}}));
        // 9: a state equal to a value.
        Progress.states[2] = 1000;
        assertTrue(holds(a, new int[][]{{9, 2, 1000}}));
        assertFalse(holds(a, new int[][]{{9, 2, 999}}));
        // Conditions are ANDed, each read at its widths after the one before.
        assertTrue(holds(a, new int[][]{{0, 1, 300, 0}, {9, 2, 1000}, {6, 1, 10, 3, 0}, {2, 0, -5, 0}}));
        // Only the third condition's value differs (2 against 3).
        assertFalse(holds(a, new int[][]{{0, 1, 300, 0}, {9, 2, 1000}, {6, 1, 10, 2, 0}, {2, 0, -5, 0}}));
        // The first block from scriptIndex on that holds starts; the search goes on after it, and
        // starts again at 0 when none holds.
        byte[] no = row(new int[][]{{2, 0, 0, 0}});
        byte[] yes = row(new int[][]{{2, 0, -5, 0}});
        a.scripts = new byte[][]{no, yes, yes};
        a.scriptBlocks = new byte[][]{{0}, {0}, {0}};
        a.scriptIndex = 0;
        a.scriptRunning = false;
        // Block 0 fails and block 1 holds. scriptIndex is then 2, one past the block that started.
        a.runNextBlock(a);
        assertTrue(a.scriptRunning);
        assertEquals(2, a.scriptIndex);
        a.scriptRunning = false;
        // Block 2 holds, and the index wraps from 3 to 0.
        a.runNextBlock(a);
        assertEquals(0, a.scriptIndex);
        a.scripts = new byte[][]{no, no, no};
        a.scriptIndex = 1;
        a.scriptRunning = false;
        // If no block holds, nothing starts and the index is 0.
        a.runNextBlock(a);
        assertFalse(a.scriptRunning);
        assertEquals(0, a.scriptIndex);
    }

    public static void variables() throws Exception {
        ScriptTest.play(0);
        Phone.show(2);
        Phone.serially(new Runnable() {
            public void run() {
                GameObject a = object(0, 100, 100);
                // Op 16 (index, 0 add / other set, value): set 300, add -2, set variable 1 to -1;
                // a width misread would shift every later parameter.
                a.setScript(a, ops(3, new int[][]{{16, 0, 1, 300}, {16, 0, 0, -2}, {16, 1, 2, -1}}));
                // The script is expected to run through at once, since no op here waits.
                assertTrue(a.tryRunScript());
                assertEquals(298, Progress.variables[0]);
                assertEquals(-1, Progress.variables[1]);
            }
        });
    }

    public static void paging() throws Exception {
        // The third level has no script: its lines are Progress.texts, spoken by its base (actor 3).
        ScriptTest.play(2);
        final GameObject speaker = GameObject.getObject(3);
        final String text = "Zombies, ahead! The road is long and the night is longer than you know.";
        // This is how many characters fit on 200 pixels of line.
        final int perLine = 200 / GameCanvas.font.getCharWidth();
        speak(speaker, 0, text, new short[]{0, 2, 1, 10, 0, 0});
        ScriptTest.ready(speaker);
        // Red (colour key 1) from 0; sign 0 breaks the line at 10, and the page ends after two lines.
        int end = 10 + perLine;
        assertEquals(end, ScriptTest.getInt(GameObject.class, "textEnd"));
        assertTrue(ScriptTest.drawnIn(speaker, 0xFF4A3A, 0, 10));
        Phone.press(Phone.FIRE);
        Phone.frame();
        // A page starts where the one before ended.
        assertEquals(end, ScriptTest.getInt(GameObject.class, "textStart"));
        assertEquals(text.length(), ScriptTest.getInt(GameObject.class, "textEnd"));
        // The colour of the last page goes on on the next one.
        assertTrue(ScriptTest.drawnIn(speaker, 0xFF4A3A, 0, 5));
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertFalse(speaker.dialogActive);
        // Mode 1 turns its pages and closes with no key.
        speak(speaker, 1, text, new short[0]);
        ScriptTest.until(new Phone.Condition() {
            public boolean met() {
                try {
                    // textStart > 0 shows the page has turned with no key pressed.
                    return speaker.dialogActive && ScriptTest.getInt(GameObject.class, "textStart") > 0;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        ScriptTest.until(new Phone.Condition() {
            public boolean met() {
                return !speaker.dialogActive;
            }
        });
        // A line with no text and an effect sign first plays the effect's bubble and closes.
        speak(speaker, 1, "", new short[]{0, 1, 3});
        AnimationClip bubble = (AnimationClip) ScriptTest.get(speaker, "bubbleAnim");
        assertEquals(ResourceManager.animSets[ResourceManager.bubbleAnimId], bubble.getAnimationSet());
        // The bubble animation is expected to play action 2.
        assertEquals(2, bubble.action);
        ScriptTest.until(new Phone.Condition() {
            public boolean met() {
                return !speaker.dialogActive;
            }
        });
    }

    /**
     * What op 10 of the speaker's own script does (no portrait), with text 0 of the level set to
     * text: a blocking line holds that script, and so play, until it closes.
     */
    static void speak(final GameObject speaker, final int mode, final String text, final short[] signs) {
        Phone.serially(new Runnable() {
            public void run() {
                Progress.texts = new String[]{text};
                Progress.dialogSigns = new short[][]{signs};
                speaker.dialogMode = (short) mode;
                speaker.dialogLine = 0;
                // -1 here means no portrait.
                speaker.dialogTarget = -1;
                speaker.dialogActive = true;
                if (mode == 0) {
                    speaker.scriptRunning = true;
                    speaker.setOwner(speaker);
                    speaker.setFlags(-2147483616);
                }
                // initDialog runs after every field it reads has been set.
                speaker.initDialog();
            }
        });
    }

    public static void commandQueue() throws Exception {
        MenuTest.started();
        Phone.show(2);
        Phone.serially(new Runnable() {
            public void run() {
                // The queue and key state are static, so anything left from an earlier test would
                // change the frames below.
                KeyInput.commandQueue.removeAllElements();
                KeyInput.reset();
                // Right (code 6) held for 2 frames, played twice (repeat 1); Right pressed anew
                // (action 2) on each of 2 frames; then a wait (repeat 1000) for Fire (code 5)
                // with message and area 1.
                KeyInput.loadCommands(new int[]{6, 1, 2, 1, 6, 2, 2, 0, 5, 0, 1, 1000});
                // There is one entry per frame: what pressedKeys shows after each update.
                int[] pressed = new int[13];
                for (int i = 0; i < 13; i++) {
                    // On frame 11 Right (8) is held, but the wait is for Fire, so it shows 0.
                    if (i == 11) {
                        KeyInput.currentKeys = 8;
                    } else if (i == 12) {
                        // While the wait is still open, the command stays active at step 1.
                        assertTrue(KeyInput.commandActive);
                        assertEquals(1, KeyInput.tutorialStep);
                        assertEquals(4, KeyInput.commandQueue.size());
                        KeyInput.currentKeys = 16384;
                    }
                    KeyInput.update();
                    pressed[i] = KeyInput.pressedKeys;
                }
                // The expected result is Right (8) pressed on frames 0, 3, 6 and 7, and Fire
                // (16384) only on frame 12.
                assertEquals("[8, 0, 0, 8, 0, 0, 8, 8, 0, 0, 0, 0, 16384]", Arrays.toString(pressed));
                assertFalse(KeyInput.commandActive);
                assertTrue(KeyInput.queueActive);
                // With the queue emptied, the next update clears stopped as well as queueActive.
                GameObject.stopped = true;
                KeyInput.update();
                // The emptied list hands input back and lets the scripts run.
                assertFalse(KeyInput.queueActive);
                assertFalse(GameObject.stopped);
            }
        });
    }

    @Test
    public void aDialogOpNamingNoObjectIsSkippedAndSideAndBubblePortraitsRevealToo() throws Throwable {
        Phone.run(ScriptRulesTest.class, "dialogEdges");
    }

    public static void dialogEdges() throws Exception {
        ScriptTest.play(0);
        Phone.show(2);
        // Op 10 naming id -1 (no object) is skipped and the script goes on to op 16.
        Phone.serially(new Runnable() {
            public void run() {
                GameObject a = object(0, 100, 100);
                // The head 2 is the op count. Op 16's mode 1 sets variable 0 to 7, and the result
                // shows op 10 was passed over.
                a.setScript(a, ops(2, new int[][]{{10, 1, -1, 0, 1, 0}, {16, 0, 1, 7}}));
                assertTrue(a.tryRunScript());
                assertEquals(7, Progress.variables[0]);
            }
        });
        // A portrait on the right (speaker 1) or by the bubble (3) through the reveal of a line.
        ScriptTest.play(2);
        final GameObject speaker = GameObject.getObject(3);
        // Side 1 and side 3 are checked in turn; side 2 is not.
        for (int side = 1; side <= 3; side += 2) {
            speak(speaker, 1, "Hold the road.", new short[0]);
            final int s = side;
            Phone.serially(new Runnable() {
                public void run() {
                    speaker.dialogSpeaker = (short) s;
                    // speak sets dialogTarget to -1 (no portrait), so the target is set to 0 and
                    // initDialog is run again for the portrait to show.
                    speaker.dialogTarget = 0;
                    speaker.initDialog();
                }
            });
            ScriptTest.ready(speaker);
            assertNotNull(ScriptTest.get(speaker, "portraitAnim"));
            ScriptTest.until(new Phone.Condition() {
                public boolean met() {
                    return !speaker.dialogActive;
                }
            });
        }
    }

    @Test
    public void tallBubblesStayOnScreenAndAReusedSlotOpens() throws Throwable {
        Phone.run(ScriptRulesTest.class, "bubbles");
    }

    public static void bubbles() throws Exception {
        MenuTest.started();
        Phone.show(2);
        Phone.serially(new Runnable() {
            public void run() {
                // A tall bubble beside an anchor near the top is pinned at y 10, not above the screen.
                int slot = SpeechBubble.placeBubble(1, 40, 20, 60, 100, 5, 0, true, 0);
                // slots[slot][2] holds the bubble's y.
                assertEquals(10, SpeechBubble.slots[slot][2]);
                SpeechBubble.removeBubble(slot);
                // A slot freed by a closing bubble opens a bubble growing one way only.
                Graphics g = Image.createImage(240, 320).getGraphics();
                slot = SpeechBubble.addBubble(0, 0, 10, 10, 120, 60, 3, 0, false, -1, 0);
                // Drawing goes on until slot state 0 shows the bubble has closed, capped at 50
                // frames.
                for (int i = 0; i < 50 && SpeechBubble.slots[slot][0] != 0; i++) {
                    SpeechBubble.drawBubble(g, slot);
                }
                // The same slot index has to come back, which shows a closed slot is handed out
                // again.
                assertEquals(slot, SpeechBubble.addBubble(0, 0, 10, 10, 120, 60, 6, 0, false, -1, 0));
                for (int i = 0; i < 50; i++) {
                    SpeechBubble.drawBubble(g, slot);
                }
                // After the bubble opens, the slot is in state 1.
                assertEquals(1, SpeechBubble.slots[slot][0]);
                SpeechBubble.removeBubble(slot);
            }
        });
    }
}
