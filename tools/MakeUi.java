import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the UI forms (bin/uiform.bin), the three bitmap fonts, the placeholder images and the
 * silent placeholder music. Run from the repo root: java tools/MakeUi.java
 */
public class MakeUi {
    /**
     * A relative path, so this only lands in the resources when run from the repo root.
     */
    static final String OUT = "src/main/resources/bin/";

    // Item kinds (frame short 0).
    static final int PANEL = 0, ANIM = 1, TEXT = 2;

    // Forms 0-10, item 0 is the form's own area. Rows: kind, name, x, y, w, h, then for ANIM:
    // UI animation set, action (-1: hold one frame), that frame.
    static final Object[][][] FORMS = {
        { // 0 main menu; entries as MainMenuScreen.menuAreas, the cursor left of them
            {PANEL, "mainmenu", 0, 0, 240, 320},
            {ANIM, "mainmenu.cursor", 96, 120, 28, 196, 0, 1, 0},
            {TEXT, "mainmenu.start", 131, 127, 100, 27},
            {TEXT, "mainmenu.more", 125, 162, 106, 33},
            {TEXT, "mainmenu.help", 131, 199, 100, 35},
            {TEXT, "mainmenu.about", 123, 237, 108, 35},
            {TEXT, "mainmenu.quit", 129, 281, 102, 31}},
        { // 1 mode select: two entries, the back caption over the bottom-right soft key
            {PANEL, "mode", 0, 0, 240, 320},
            {ANIM, "mode.cursor", 24, 118, 26, 94, 1, 1, 0},
            {TEXT, "mode.story", 50, 118, 140, 26},
            {TEXT, "mode.challenge", 50, 152, 140, 26},
            {TEXT, "mode.back", 190, 296, 50, 22}},
        { // 2 level select; arrows on LevelSelectScreen.buttonAreas, tower icons drawn at item 4's top
            {PANEL, "level", 0, 0, 240, 320},
            {ANIM, "level.title", 0, 0, 240, 40, 2, 1, 0},
            {TEXT, "level.header", 40, 118, 160, 18},
            {TEXT, "level.score", 40, 222, 160, 18},
            {ANIM, "level.towers", 15, 158, 210, 28, 2, -1, 3},
            {TEXT, "level.mode", 72, 45, 98, 26},
            {TEXT, "level.locked", 40, 244, 160, 18},
            {ANIM, "level.arrows.both", 94, 87, 56, 131, 2, -1, 0},
            {ANIM, "level.arrows.up", 94, 87, 56, 27, 2, -1, 1},
            {ANIM, "level.arrows.down", 94, 182, 56, 36, 2, -1, 2}},
        { // 3 options
            {PANEL, "option", 0, 0, 240, 320},
            {ANIM, "option.bar", 0, 0, 240, 36, 3, 0, 0},
            {TEXT, "option.music", 40, 148, 160, 24},
            {TEXT, "option.title", 20, 8, 200, 20}},
        { // 4 help; page label above the page buttons of the footer
            {PANEL, "help", 0, 0, 240, 320},
            {ANIM, "help.bar", 0, 0, 240, 36, 4, 0, 0},
            {TEXT, "help.pages", 10, 44, 220, 215},
            {TEXT, "help.title", 20, 8, 200, 20},
            {ANIM, "help.footer", 0, 294, 240, 26, 4, 1, 0},
            {TEXT, "help.page", 106, 277, 40, 15}},
        { // 5 about
            {PANEL, "about", 0, 0, 240, 320},
            {ANIM, "about.back", 0, 0, 240, 320, 5, 0, 0},
            {TEXT, "about.credits", 20, 50, 200, 230},
            {TEXT, "about.title", 20, 10, 200, 24}},
        { // 6 pause; entries as PauseScreen.menuButtons
            {PANEL, "pause", 40, 120, 160, 100},
            {ANIM, "pause.cursor", 38, 128, 24, 86, 6, 1, 0},
            {TEXT, "pause.continue", 62, 132, 115, 23},
            {TEXT, "pause.restart", 62, 159, 115, 24},
            {TEXT, "pause.mainmenu", 62, 185, 115, 25}},
        { // 7 win
            {PANEL, "win", 0, 0, 240, 320},
            {ANIM, "win.back", 0, 0, 240, 320, 7, 0, 0},
            {TEXT, "win.title", 20, 30, 200, 26},
            {TEXT, "win.total", 10, 200, 220, 24},
            {TEXT, "win.saved", 10, 80, 220, 22},
            {TEXT, "win.kill", 10, 104, 220, 22},
            {TEXT, "win.money", 10, 128, 220, 22},
            {TEXT, "win.perfect", 10, 152, 220, 22}},
        { // 8 level failed
            {PANEL, "fail", 0, 0, 240, 320},
            {ANIM, "fail.back", 0, 0, 240, 320, 7, 1, 0},
            {TEXT, "fail.title", 20, 30, 200, 26},
            {TEXT, "fail.total", 10, 200, 220, 24},
            {TEXT, "fail.saved", 10, 80, 220, 22},
            {TEXT, "fail.kill", 10, 104, 220, 22},
            {TEXT, "fail.money", 10, 128, 220, 22},
            {TEXT, "fail.perfect", 10, 152, 220, 22}},
        { // 9 popup dialog; confirm/cancel corners as GameScreen.confirmButtons
            {PANEL, "popup", 0, 110, 240, 122},
            {ANIM, "popup.back", 0, 110, 240, 122, 7, 2, 0},
            {TEXT, "popup.message", 20, 130, 200, 60}},
        { // 10 language
            {PANEL, "language", 0, 0, 240, 320},
            {ANIM, "language.cursor", 50, 66, 145, 188, 5, 1, 0}},
    };

    // name, width, height, columns, rows, cell fills (cycled). Strips of digits and icons have a fill
    // per cell, and each language's HUD words their own.
    static final Object[][] IMAGES = {
        {"arrow", 12, 8, 1, 1, new int[]{0xFFF9F5D1}},
        {"border_lb", 10, 10, 1, 1, new int[]{0xFF62272F}},
        {"border_lu", 10, 10, 1, 1, new int[]{0xFF62272F}},
        {"border_rb", 10, 10, 1, 1, new int[]{0xFF62272F}},
        {"en_240", 240, 32, 1, 1, new int[]{0xFF304050}},
        {"gr_240", 240, 32, 1, 1, new int[]{0xFF304050}},
        {"sp_240", 240, 32, 1, 1, new int[]{0xFF304050}},
        {"gameUI", 94, 28, 1, 2, new int[]{0xFF43556B, 0xFF3C6E3C}},
        {"goldnum", 77, 10, 11, 1, shades(0xFFE0B040, 11)},
        {"hp", 20, 6, 1, 2, new int[]{0xFF5A1010, 0xFF30D040}},
        {"mainMenu", 240, 320, 1, 1, new int[]{0xFF1E2A3A}},
        {"num", 96, 12, 12, 1, shades(0xFFF0F0F0, 12)},
        {"s", 14, 16, 1, 1, new int[]{0xFFD0A020}},
        {"score", 40, 16, 1, 1, new int[]{0xFF705030}},
        {"score_ger", 40, 16, 1, 1, new int[]{0xFF307050}},
        {"score_it", 40, 16, 1, 1, new int[]{0xFF503070}},
        {"score_sp", 40, 16, 1, 1, new int[]{0xFF707030}},
        {"story", 240, 200, 1, 1, new int[]{0xFF202830}},
        {"towericon", 196, 28, 7, 1, shades(0xFF50C050, 7)},
        {"uiback", 240, 20, 1, 1, new int[]{0xFF2C3440}},
        {"wave", 36, 16, 1, 1, new int[]{0xFF306070}},
        {"wave_fra", 36, 16, 1, 1, new int[]{0xFF603070}},
        {"wave_ger", 36, 16, 1, 1, new int[]{0xFF707040}},
        {"wave_it", 36, 16, 1, 1, new int[]{0xFF407070}},
        {"wave_sp", 36, 16, 1, 1, new int[]{0xFF704040}},
        {"waveNum", 88, 12, 11, 1, shades(0xFFF0E0A0, 11)},
        {"wuxian", 16, 12, 1, 1, new int[]{0xFFC0C0C0}},
        {"gplus/star", 24, 12, 2, 1, new int[]{0xFFFFD030, 0xFF606060}},
        {"gplus/gameLogo", 200, 60, 1, 1, new int[]{0xFF304060}},
        {"gplus/soundAsk", 240, 24, 3, 1, new int[]{0xFF303030}},
        {"gplus/logo0", 48, 48, 1, 1, new int[]{0xFF405080}},
        {"gplus/logo1", 48, 48, 1, 1, new int[]{0xFF405080}},
        {"gplus/logo2", 48, 48, 1, 1, new int[]{0xFF405080}},
        {"gplus/logo3", 48, 48, 1, 1, new int[]{0xFF405080}},
        {"gplus/logo4", 48, 48, 1, 1, new int[]{0xFF405080}},
        {"gplus/logo5", 48, 48, 1, 1, new int[]{0xFF405080}},
        {"gplus/logo51", 48, 24, 1, 1, new int[]{0xFF405080}},
        {"gplus/logo52", 48, 24, 1, 1, new int[]{0xFF405080}},
        {"gplus/logoo", 64, 24, 1, 1, new int[]{0xFF405080}},
        {"gplus/bg", 240, 320, 1, 1, new int[]{0xFF101820}},
        {"gplus/moreGame", 200, 100, 1, 1, new int[]{0xFF304060}},
    };

    // count fills, each a little darker than the one before
    static int[] shades(int argb, int count) {
        int[] fills = new int[count];
        for (int i = 0; i < count; i++) {
            // k runs 16, 15, 14 and down, so each channel is scaled by k/16; a count above 16
            // would make k negative. For 0xE0 and i = 1: 224 * 15 / 16 = 210.
            int k = 16 - i;
            // Multiplication and division bind before the shifts, and the shifts before the ORs.
            // Alpha is always forced opaque.
            fills[i] = 0xFF000000 | (argb >> 16 & 255) * k / 16 << 16 | (argb >> 8 & 255) * k / 16 << 8 | (argb & 255) * k / 16;
        }
        return fills;
    }

    // SoundManager.musicFiles, read as "/bin/" + name
    static final String[] MUSIC = {"mainmenu.mid", "mudi.mid", "huayuan.mid", "shamo.mid"};

    // file, point size of DejaVu Sans Mono
    static final Object[][] FONTS = {{"font", 12}, {"bigfont", 16}, {"smallfont", 10}};

    public static void main(String[] args) throws Exception {
        // This is set before any AWT object is created, so fonts and images can be drawn without a
        // display.
        System.setProperty("java.awt.headless", "true");
        // This also creates OUT itself, which every later write needs, and the gplus folder used
        // by the gplus/ image names.
        new File(OUT + "gplus").mkdirs();
        writeForms();
        StringBuilder chars = new StringBuilder();
        // Printable ASCII, from space through '~'.
        for (char c = 32; c < 127; c++) chars.append(c);
        // Codes 127 to 160 are left out. Each of these characters takes two bytes in writeUTF.
        for (char c = 161; c <= 255; c++) chars.append(c);
        for (Object[] f : FONTS) writeFont((String) f[0], (Integer) f[1], chars.toString());
        for (Object[] im : IMAGES) writeImage(im);
        for (String m : MUSIC) writeMidi(m);
    }

    // A silent Standard MIDI File: format 0, 96 ticks a beat, one track holding only its end,
    // 384 ticks (two seconds at the default tempo) in.
    static void writeMidi(String file) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + file));
        out.writeBytes("MThd");
        // Header chunk length, then format 0, one track and 96 ticks per beat.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(5);
        // 0x83 0x00 is the delta time as a MIDI variable-length number, (3 << 7) + 0 = 384 ticks;
        // FF 2F 00 is the end-of-track meta event. These five bytes are the length written just
        // above.
        out.write(new byte[]{(byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00});
        out.close();
    }

    // uiform.bin: the names (one per item, pointing back at form and item), then the forms.
    static void writeForms() throws Exception {
        List<String> names = new ArrayList<>();
        List<int[]> refs = new ArrayList<>();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "uiform.bin"));
        for (int f = 0; f < FORMS.length; f++) {
            for (int i = 0; i < FORMS[f].length; i++) {
                names.add((String) FORMS[f][i][1]);
                refs.add(new int[]{f, i});
            }
        }
        // The name count comes first, then one entry per item.
        out.writeShort(names.size());
        for (int n = 0; n < names.size(); n++) {
            // Every name entry starts with the constant 2, then the form and item it belongs to.
            out.writeShort(2);
            out.writeShort(refs.get(n)[0]);
            out.writeShort(refs.get(n)[1]);
            out.writeUTF(names.get(n));
        }
        // Each item is 18 shorts: 0 kind, 1 priority, 2 animation set, 3 action, 4 held frame,
        // 9-12 x, y, w, h, 13 name index; the rest 0.
        out.writeShort(FORMS.length);
        // Name indices count across all forms in the same order as the name table above, so item n
        // points back at entry n.
        int nameIndex = 0;
        for (Object[][] form : FORMS) {
            out.writeShort(form.length);
            for (Object[] item : form) {
                short[] s = new short[18];
                // The value is unboxed and then narrowed to a short; the values in the tables fit.
                s[0] = (short) (int) (Integer) item[0];
                // Items without animation data keep -1 here and in the action slot; their held
                // frame stays 0.
                s[2] = -1;
                s[3] = -1;
                // Only ANIM rows carry the extra three values: set, action and frame.
                if (item.length > 6) {
                    s[2] = (short) (int) (Integer) item[6];
                    s[3] = (short) (int) (Integer) item[7];
                    s[4] = (short) (int) (Integer) item[8];
                }
                // Row values 2 to 5 (x, y, w, h) go to shorts 9 to 12.
                for (int k = 0; k < 4; k++) s[9 + k] = (short) (int) (Integer) item[2 + k];
                s[13] = (short) nameIndex++;
                for (short v : s) out.writeShort(v);
            }
        }
        out.close();
    }

    // Font .bin: byte cell width, byte cell height, byte baseline, UTF chars, then per glyph one
    // short per row with bit x set for a lit pixel in column x.
    static void writeFont(String file, int size, String chars) throws Exception {
        Font font = new Font("DejaVu Sans Mono", Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        // The font is monospaced, so the width of 'M' serves as the cell width for every glyph.
        int w = fm.charWidth('M'), h = fm.getAscent() + fm.getDescent();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + file + ".bin"));
        // writeByte keeps only the low 8 bits, so the cell sizes must stay under 256.
        out.writeByte(w);
        out.writeByte(h);
        // The ascent is the baseline; each glyph is drawn with its baseline at this row.
        out.writeByte(fm.getAscent());
        out.writeUTF(chars);
        for (int i = 0; i < chars.length(); i++) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // With antialiasing off, pixels are fully lit or unlit, so the alpha threshold of 127
            // gives clean bits.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(chars.substring(i, i + 1), 0, fm.getAscent());
            for (int y = 0; y < h; y++) {
                int bits = 0;
                for (int x = 0; x < w; x++) {
                    // Each row is packed into one short, so only columns 0 to 15 survive; the cell
                    // width from 'M' must stay at most 16.
                    if ((img.getRGB(x, y) >>> 24) > 127) bits |= 1 << x;
                }
                out.writeShort(bits);
            }
        }
        out.close();
    }

    // A sheet of equal cells, each a flat fill.
    static void writeImage(Object[] im) throws Exception {
        int w = (Integer) im[1], h = (Integer) im[2], cols = (Integer) im[3], rows = (Integer) im[4];
        int[] fills = (int[]) im[5];
        // Integer division: goldnum gives 77 / 11 = 7 and num gives 96 / 12 = 8. Any remainder at
        // the right or bottom edge stays transparent.
        int cw = w / cols, ch = h / rows;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int c = 0; c < cols * rows; c++) {
            // The fills cycle, so gplus/soundAsk's three 80-pixel cells all share its one colour.
            // The true flag keeps the alpha byte.
            g.setColor(new Color(fills[c % fills.length], true));
            // Cells are filled row by row, left to right.
            g.fillRect(c % cols * cw, c / cols * ch, cw, ch);
        }
        ImageIO.write(img, "png", new File(OUT + im[0] + ".png"));
    }
}
