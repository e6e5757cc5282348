package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvotia.font.BitmapFont;
import com.valvotia.sound.SoundManager;
import com.valvotia.ui.TextBox;
import com.valvotia.ui.UiFormBank;
import game.key.KeyInput;
import game.object.GameObject;
import game.screen.LanguageScreen;
import game.screen.ModeSelectScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The rules the menu jobs rest on: list selections wrap, TextBox pages, the music group, text lines.
 */
public class MenuRulesTest {

    @Test
    public void languageAndModeSelectionsWrapBothWays() throws Throwable {
        // Phone.run finds the static method by this name, so renaming the method breaks the test
        // without a compile error.
        Phone.run(MenuRulesTest.class, "selectionWraps");
    }

    @Test
    public void textBoxCountsPagesThatHoldAllItsLinesAndTurnsThemRound() throws Throwable {
        Phone.run(MenuRulesTest.class, "textBoxPages");
    }

    @Test
    public void musicIsTheFirstSoundGroupAndPlaysOneTrackAtATime() throws Throwable {
        Phone.run(MenuRulesTest.class, "musicGroup");
    }

    static int modeSelection() throws Exception {
        // The field holds a Byte; this cast must follow if the field's type changes.
        return ((Byte) MenuTest.field(ModeSelectScreen.getInstance(), "selected")).byteValue();
    }

    public static void selectionWraps() throws Exception {
        MenuTest.started();
        // Up from entry 0 wraps to the last of five (4), and Down wraps back to 0.
        Phone.show(17); // starts on the first of five languages
        Phone.press(Phone.UP);
        assertEquals(4, LanguageScreen.selected);
        Phone.press(Phone.DOWN);
        assertEquals(0, LanguageScreen.selected);
        Phone.show(13); // starts on the first of three entries
        Phone.press(Phone.UP);
        // With three entries, Up from 0 wraps to 2.
        assertEquals(2, modeSelection());
        Phone.press(Phone.DOWN);
        assertEquals(0, modeSelection());
        // Return to the main menu for the next test.
        Phone.show(2);
    }

    /** Presses a key for the box alone, the way a screen's update hands it over. */
    static void turn(final TextBox box, final int mask) {
        Phone.serially(new Runnable() {
            public void run() {
                // The mask is set for this one call and cleared afterwards, so the press does not
                // reach later input.
                KeyInput.pressedKeys = mask;
                assertTrue(box.handleKeys());
                KeyInput.pressedKeys = 0;
            }
        });
    }

    public static void textBoxPages() throws Exception {
        MenuTest.started();
        Phone.show(2);
        TextBox box = new TextBox(4, 2); // the help text box
        box.bitmapFont = true;
        box.setPaged(true);
        // Each '|' breaks a line, so "1|2|...|29" makes 29 one-number lines.
        String text = "1";
        for (int i = 2; i <= 29; i++) {
            text += "|" + i;
        }
        box.setText(text);
        // Lines per page are the frame height over the font height, rounded down. For example, 100
        // / 12 gives 8 lines, and (29 + 7) / 8 = 4 pages.
        int fit = UiFormBank.getFrameRect(4, 2)[3] / GameCanvas.font.getHeight();
        int pages = (29 + fit - 1) / fit;
        assertEquals(pages, box.pageCount);
        // Each page shows the lines that fit, so the pages hold every line and none is empty.
        int perPage = ((Integer) MenuTest.field(box, "linesPerPage")).intValue();
        assertEquals(fit, perPage);
        // The last page is never empty, because the pages before it hold fewer than 29 lines.
        assertTrue((pages - 1) * perPage < 29);
        // Right on the last page wraps to the first, Left on the first to the last.
        for (int i = 1; i <= pages; i++) {
            // Mask 8 turns right and mask 4 turns left; pages right turns from page 0 come back to
            // 0.
            turn(box, 8);
        }
        assertEquals(0, box.pageIndex);
        turn(box, 4);
        assertEquals(pages - 1, box.pageIndex);
        // Long text wraps at the box's width, and '|' breaks: the lines are the text without them.
        box = new TextBox(4, 2);
        box.bitmapFont = true;
        box.setPaged(true);
        text = "Towers fire at the nearest zombie in range.||Some slow them down, some blast every zombie.";
        box.setText(text);
        String joined = "";
        for (int i = 0; i < box.lines.length && box.lines[i] != null; i++) {
            assertTrue(GameCanvas.font.stringWidth(box.lines[i]) <= UiFormBank.getFrameRect(4, 2)[2]);
            joined += box.lines[i];
        }
        // The lines joined equal the text without '|', so wrapping drops no character, not even
        // the spaces at wrap points.
        assertEquals(text.replace("|", ""), joined);
        assertEquals(1, box.pageCount);
    }

    static Player[] players() throws Exception {
        return (Player[]) MenuTest.field(SoundManager.class, "players");
    }

    public static void musicGroup() throws Exception {
        MenuTest.started();
        Phone.show(10); // a screen that plays nothing
        Player[] players = players();
        // There is one player per music file, and with the split at the file count every track is
        // in the music group.
        assertEquals(SoundManager.musicFiles.length, players.length);
        assertEquals(SoundManager.musicFiles.length, SoundManager.splitIndex);
        // Music off: a request is only remembered.
        SoundManager.soundEnabled = false;
        SoundManager.play(2, -1);
        // The request is recorded even though nothing starts.
        assertEquals(2, SoundManager.getFirstIndex());
        assertTrue(players[2].getState() != Player.STARTED);
        // Music on: the group plays one track at a time.
        SoundManager.soundEnabled = true;
        SoundManager.play(1, -1);
        assertEquals(Player.STARTED, players[1].getState());
        SoundManager.play(3, -1);
        assertEquals(Player.STARTED, players[3].getState());
        assertTrue(players[1].getState() != Player.STARTED);
        assertEquals(3, SoundManager.getFirstIndex());
        // The groups play side by side: with the split at 3, the first request for track 3 (now
        // the other group's) leaves track 0 playing.
        SoundManager.play(0, -1);
        SoundManager.splitIndex = 3;
        SoundManager.secondaryEnabled = true;
        SoundManager.play(3, -1);
        assertEquals(Player.STARTED, players[3].getState());
        assertEquals(Player.STARTED, players[0].getState());
        SoundManager.stop(3);
        // Restore the split and play 3 again, so the checks below start from track 3 playing.
        SoundManager.splitIndex = (byte) SoundManager.musicFiles.length;
        SoundManager.play(3, -1);
        // Past the split is the other group, off with secondaryEnabled: remembered there, the music
        // plays on.
        SoundManager.secondaryEnabled = false;
        // With splitIndex equal to the file count, this index lies past the last music track.
        SoundManager.play(SoundManager.splitIndex, -1);
        assertEquals(3, SoundManager.getFirstIndex());
        assertEquals(Player.STARTED, players[3].getState());
        SoundManager.stop(3);
        assertTrue(players[3].getState() != Player.STARTED);
        // Leave music off for the other tests.
        SoundManager.soundEnabled = false;
        Phone.show(2);
    }

    @Test
    public void textLinesCutAWordLongerThanALineAndDrawWithoutTheBitmapFont() throws Throwable {
        Phone.run(MenuRulesTest.class, "textLines");
    }

    public static void textLines() throws Exception {
        MenuTest.started();
        Phone.serially(new Runnable() {
            public void run() {
                Graphics g = Image.createImage(240, 320).getGraphics();
                // Ten characters a line: the 20-letter word takes two lines and all of it is shown.
                GameObject.drawTextLines(g, "Extraordinarilyhappy", 0, 0, 10, 0xFF0000, 2, 10, false, 0, 0);
                try {
                    assertEquals(-1, ScriptTest.getInt(GameObject.class, "lineEnd"));
                } catch (Exception e) {
                    // run() cannot throw checked exceptions, so reflection errors are wrapped.
                    throw new RuntimeException(e);
                }
                // With no bitmap font the system font draws the line.
                Image image = Image.createImage(240, 320);
                BitmapFont font = GameCanvas.font;
                // The font is cleared for this call only; finally puts it back even if drawing
                // throws, so later tests keep it.
                GameCanvas.font = null;
                try {
                    GameObject.drawTextLines(image.getGraphics(), "Deutsch", 0, 0, 10, 0xFF0000, 1, 10, false, 0, 0);
                } finally {
                    GameCanvas.font = font;
                }
                int[] rgb = new int[240 * 30];
                image.getRGB(rgb, 0, 240, 0, 10, 240, 30);
                boolean red = false;
                for (int i = 0; i < rgb.length; i++) {
                    // Any pure 0xFF0000 pixel in the band shows the line was drawn in the colour
                    // passed.
                    red |= (rgb[i] & 0xFFFFFF) == 0xFF0000;
                }
                assertTrue(red);
            }
        });
    }

    @Test
    public void textBoxLaysOutEachTextAfreshWithinItsOwnLineCapacity() throws Throwable {
        Phone.run(MenuRulesTest.class, "textBoxRelayout");
    }

    static String numbered(int count) {
        String text = "1";
        for (int i = 2; i <= count; i++) {
            text += "|" + i;
        }
        return text;
    }

    static int lines(TextBox box) {
        int n = 0;
        while (n < box.lines.length && box.lines[n] != null) {
            n++;
        }
        return n;
    }

    public static void textBoxRelayout() throws Exception {
        MenuTest.started();
        Phone.show(2);
        // A paged box keeps its capacity when another box leaves paging after it.
        TextBox paged = new TextBox(4, 2);
        paged.bitmapFont = true;
        paged.setPaged(true);
        // Another box leaving paging must not shrink this box's line capacity, so all 40 lines
        // stay.
        new TextBox(4, 2).setPaged(false);
        paged.setText(numbered(40));
        assertEquals(40, lines(paged));
        // New text that fits on one page is one page, shown from its start.
        paged.pageIndex = paged.pageCount - 1;
        paged.setText("Short");
        assertEquals(1, paged.pageCount);
        assertEquals(0, paged.pageIndex);
        // Unpaged text past the capacity keeps the lines that fit, in both wrap modes.
        TextBox plain = new TextBox(4, 2);
        plain.bitmapFont = true;
        plain.setText(numbered(20));
        // The first 15 lines stay; lines[14] holds the 15th.
        assertEquals("15", plain.lines[14]);
        // fastWrap is static, so finally restores it for every other box and test.
        TextBox.fastWrap = false;
        try {
            plain.setText(numbered(13) + "|A line that wraps at the edge of the box, then again, and at its end too.|" + numbered(5));
        } finally {
            TextBox.fastWrap = true;
        }
        // The long line wraps into several, and the total is still cut at 15.
        assertEquals(15, lines(plain));
        // Scrolling text set again restarts below the box once its own lines have left the top.
        final TextBox about = new TextBox(5, 2);
        about.bitmapFont = true;
        about.setAutoScroll(true);
        about.setText("Credits|Studio|Phone|Mail");
        // Set twice, so that setting text on a box that already holds it is what gets checked.
        about.setText("Credits|Studio|Phone|Mail");
        // Four font heights above the top, for example 4 * 12 = -48, puts all four lines above the
        // box.
        MenuTest.setField(about, "scrollY", Integer.valueOf(-4 * GameCanvas.font.getHeight()));
        Phone.serially(new Runnable() {
            public void run() {
                about.drawText(Image.createImage(240, 320).getGraphics());
            }
        });
        assertTrue(MenuTest.scrollY(about) > 0);
    }
}
