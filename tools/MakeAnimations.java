import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the animation sets: src/main/resources/bin/uires.bin (UI sets 0-7), bin/animation.bin
 * (game sets and the per-level set lists) and their placeholder sprite sheets under bin/ani/, each
 * cell a flat fill. Run from the project root: java tools/MakeAnimations.java
 */
public class MakeAnimations {
    static final String OUT = "src/main/resources/bin/";

    // id, actions, frames per action, ticks per frame, width, height, x and y of the top-left corner
    // from the position, half size of box 2 (0: box 2 is the drawn box), fill colour, style (0 solid,
    // 1 see-through: the cursor and the effects over the map)
    static final int[][] GAME = {
        {1, 3, 4, 2, 32, 32, -16, -16, 0, 0x3060C0, 0},    // base: 0 idle, 1 hit, 2 lost
        {2, 9, 4, 3, 32, 32, -16, -16, 0, 0xFFFF00, 1},    // grid cursor
        {10, 5, 4, 2, 24, 24, -12, -12, 0, 0xE03030, 0},   // enemies: 0 stand, 1 walk, 2 die, 3 hold, 4 walk slowed
        {11, 5, 4, 2, 24, 24, -12, -12, 0, 0xE07030, 0},
        {12, 5, 4, 2, 24, 24, -12, -12, 0, 0xC03070, 0},
        {13, 5, 4, 2, 24, 24, -12, -12, 0, 0x903030, 0},
        {14, 5, 4, 2, 24, 24, -12, -12, 0, 0xE050A0, 0},
        {15, 5, 4, 2, 24, 24, -12, -12, 0, 0xB06040, 0},
        {16, 5, 4, 2, 24, 24, -12, -12, 0, 0xF09090, 0},
        {17, 5, 4, 2, 24, 24, -12, -12, 0, 0x802060, 0},
        {18, 5, 4, 2, 24, 24, -12, -12, 0, 0xFF4000, 0},
        {20, 39, 4, 2, 32, 32, -16, -16, 40, 0x30A030, 0}, // towers: see tower() for the actions
        {21, 39, 4, 2, 32, 32, -16, -16, 40, 0x30C080, 0},
        {22, 39, 4, 2, 32, 32, -16, -16, 40, 0x60A000, 0},
        {23, 39, 4, 2, 32, 32, -16, -16, 40, 0x008060, 0},
        {24, 39, 4, 2, 32, 32, -16, -16, 40, 0x80C040, 0},
        {25, 39, 4, 2, 32, 32, -16, -16, 40, 0x207020, 0},
        {26, 39, 4, 2, 32, 32, -16, -16, 40, 0x50E050, 0},
        {27, 17, 2, 1, 8, 8, -4, -4, 0, 0xFFFFFF, 0},      // projectiles: 0-15 by direction, 16 impact
        {28, 17, 2, 1, 8, 8, -4, -4, 0, 0xC0C0FF, 0},
        {29, 17, 2, 1, 8, 8, -4, -4, 0, 0xFFC0C0, 0},
        {30, 8, 4, 1, 16, 16, -8, -8, 0, 0xFF8000, 1},     // hit effects, one action per effect id
        {34, 3, 4, 2, 32, 32, -16, -16, 0, 0x806040, 0},   // obstacles: 0, 1, 2
        {35, 3, 4, 2, 32, 32, -16, -16, 0, 0x606060, 0},
        {40, 8, 2, 3, 16, 16, -8, -16, 0, 0xFFFFFF, 1},    // dialog bubble
        {41, 8, 2, 3, 56, 56, -28, -28, 0, 0xD0A080, 0},   // dialog portrait, one action per speaker
        {42, 8, 4, 2, 16, 16, -8, -8, 0, 0x00FFFF, 1},     // effect
        {43, 8, 4, 2, 32, 32, -16, -16, 0, 0xFF00FF, 1},   // overlay
        {44, 1, 4, 3, 16, 16, -8, -16, 0, 0xFFFFFF, 0},    // tutorial pointer
        {50, 2, 4, 3, 32, 16, -16, -16, 0, 0xFF2020, 0},   // HUD flag, drawn above its position
    };
    /**
     * One fill colour per UI set, indexed by set id, so it needs as many entries as UI has sets.
     */
    static final int[] UI_COLOURS = {0x4080FF, 0x40C040, 0xFFA000, 0xC040C0, 0x00C0C0, 0xC0C040, 0xFF6060, 0x8080FF};
    // The UI sets as the forms (MakeUi.FORMS) and screens use them: per action its frames, a frame
    // being its parts as width, height and the y of the part's centre from the centre of the form
    // box that shows the frame, so that each frame covers its box. A menu cursor (action 1 of set 0
    // main menu, 1 mode select, 5 language, 6 pause) has a frame per menu row that holds, as wide
    // as its box and as high as that row; the level select's both-arrows frame is the two arrows.
    static final int[][][][] UI = {
        {{}, {{28, 27, -78}, {28, 33, -40}, {28, 35, -2}, {28, 35, 36}, {28, 31, 78}}},
        {{}, {{26, 26, -34}, {26, 26, 0}, {26, 26, 34}}},
        {{{56, 27, -52, 56, 36, 48}, {56, 27, 0}, {56, 36, 0}, {210, 28, 0}}, {{240, 40, 0}}},
        {{{240, 36, 0}}},
        {{{240, 36, 0}}, {{240, 26, 0}}},
        {{{240, 320, 0}}, {{145, 32, -78}, {145, 32, -37}, {145, 32, 1}, {145, 32, 38}, {145, 32, 77}}},
        {{}, {{24, 23, -28}, {24, 24, 0}, {24, 25, 26}}},
        {{{240, 320, 0}}, {{240, 320, 0}}, {{240, 122, 0}}}};

    /**
     * A set as written: per action its frames, each {duration, events, box 1, box 2, then sheet
     * cell, x, y for every part it draws}, and its sheet's cells {width, height, colour}.
     */
    static class Model {
        int id;
        List<List<int[]>> actions = new ArrayList<>();
        List<int[]> cells = new ArrayList<>();
    }

    public static void main(String[] args) throws IOException {
        // Makes bin/ani so the sheets can be written; mkdirs also creates any missing parents.
        new File(OUT + "ani").mkdirs();
        List<Model> ui = new ArrayList<>(), game = new ArrayList<>();
        for (int i = 0; i < UI.length; i++) {
            ui.add(uiSet(i));
        }
        for (int[] r : GAME) {
            game.add(gameSet(r));
        }
        // The UI file has no level table (0 levels), while the game file lists every set for each
        // of 12 levels.
        write("uires.bin", "ui", ui, 0);
        write("animation.bin", "set", game, 12);
    }

    // UI frames hold a row (cursors) or show for 2 ticks; the last frame of an action ends it.
    static Model uiSet(int id) {
        Model m = new Model();
        m.id = id;
        int colour = UI_COLOURS[id];
        for (int a = 0; a < UI[id].length; a++) {
            List<int[]> frames = new ArrayList<>();
            for (int f = 0; f < UI[id][a].length; f++) {
                int[] parts = UI[id][a][f];
                // The box starts at 0,0, so it always reaches the origin: the part {28, 27, -78}
                // alone gives -14,-91 to 14,0.
                int left = 0, top = 0, right = 0, bottom = 0;
                // Ten header ints (duration, events, box 1, box 2), then cell, x and y per part; a
                // row of six numbers gives two parts.
                int[] frame = new int[10 + parts.length];
                for (int p = 0; p < parts.length; p += 3) {
                    // Parts are centred across, and y moves the centre: {28, 27, -78} gives x -14
                    // and y -78 - 13 = -91.
                    int w = parts[p], h = parts[p + 1], x = -w / 2, y = parts[p + 2] - h / 2;
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + w);
                    bottom = Math.max(bottom, y + h);
                    // Each part gets a new cell, numbered in the order added, which is also its
                    // left-to-right order on the sheet.
                    frame[10 + p] = m.cells.size();
                    frame[11 + p] = x;
                    frame[12 + p] = y;
                    m.cells.add(new int[] {w, h, colour});
                    colour = darker(colour);
                }
                // Only a cursor (action 1 with more than one frame) holds its frame with duration
                // 0; a single-frame action 1, as in set 4, shows for 2 ticks.
                frame[0] = UI[id][a].length > 1 && a == 1 ? 0 : 2;
                frame[1] = f == UI[id][a].length - 1 ? 4 : 0;
                // Box 1 and box 2 are the same for UI frames.
                int[] box = {left, top, right, bottom, left, top, right, bottom};
                System.arraycopy(box, 0, frame, 2, 8);
                frames.add(frame);
            }
            m.actions.add(frames);
        }
        return m;
    }

    static int darker(int c) {
        // Each channel is scaled by 7/8 and the top byte is dropped: 0x40 becomes 0x38.
        return (c >> 16 & 255) * 7 / 8 << 16 | (c >> 8 & 255) * 7 / 8 << 8 | (c & 255) * 7 / 8;
    }

    // The level table (every level lists every set), the sets, then the sprites (one sheet per set, sprite id = set id).
    static void write(String file, String prefix, List<Model> sets, int levels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // For each level, the count and ids of every set; with 0 levels only this short is
        // written.
        out.writeShort(levels);
        for (int l = 0; l < levels; l++) {
            out.writeShort(sets.size());
            for (Model m : sets) {
                out.writeShort(m.id);
            }
        }
        out.writeShort(sets.size());
        for (Model m : sets) {
            byte[] body = body(m);
            out.writeShort(m.id);
            out.writeInt(body.length);
            out.write(body);
        }
        out.writeShort(sets.size());
        for (Model m : sets) {
            // The path is written as a resource path; the file goes under OUT with "/bin/" (five
            // characters) cut, e.g. ani/set1.png.
            String image = "/bin/ani/" + prefix + m.id + ".png";
            out.writeShort(m.id);
            out.writeUTF(image);
            out.writeShort(m.cells.size());
            // Cells lie side by side at y 0, with x advancing by each width, the same layout
            // sheet() paints.
            int x = 0;
            for (int[] cell : m.cells) {
                out.writeShort(x);
                out.writeShort(0);
                out.writeShort(cell[0]);
                out.writeShort(cell[1]);
                x += cell[0];
            }
            sheet(m, OUT + image.substring(5));
        }
        // The .bin is written only after every body and sheet is done, so an earlier failure
        // leaves the existing file as it was.
        try (FileOutputStream f = new FileOutputStream(OUT + file)) {
            f.write(bytes.toByteArray());
        }
    }

    // Frame f of every action draws cell f of the set's sheet; the last frame carries event 4 (end).
    // Towers: 0-15 idle and 16-31 attack by direction (frame 2 of an attack carries event 1, fire),
    // 32 build, 33 idle, 34 sell, 35-38 summon-bar icon states, drawn from 21 left and 4 above the position.
    static Model gameSet(int[] r) {
        Model m = new Model();
        m.id = r[0];
        int actions = r[1], frames = r[2];
        boolean tower = r[0] >= 20 && r[0] <= 26;
        for (int a = 0; a < actions; a++) {
            List<int[]> frameList = new ArrayList<>();
            for (int f = 0; f < frames; f++) {
                // Icon actions 35-38 of a tower use a fixed offset of -21,-4 instead of the row's
                // corner.
                int x = tower && a >= 35 ? -21 : r[6], y = tower && a >= 35 ? -4 : r[7];
                // Event bits: 4 on the last frame and 1 (fire) on frame 2 of actions 16-31; with 4
                // frames these never fall on the same frame.
                int events = (f == frames - 1 ? 4 : 0) | (tower && a >= 16 && a < 32 && f == 2 ? 1 : 0);
                // Obstacles (34, 35) shrink box 1 by a pixel on each side: -16..16 becomes
                // -15..15.
                int h = r[8], inset = r[0] == 34 || r[0] == 35 ? 1 : 0;
                // With h > 0, box 2 is a square of ±h around the position (towers: -40..40);
                // otherwise it equals the drawn box.
                frameList.add(new int[] {r[3], events,
                    x + inset, y + inset, x + r[4] - inset, y + r[5] - inset,
                    h > 0 ? -h : x, h > 0 ? -h : y, h > 0 ? h : x + r[4], h > 0 ? h : y + r[5],
                    f, x, y});
            }
            m.actions.add(frameList);
        }
        // One cell per frame, darker with each frame; see-through sets at three eighths.
        int colour = r[9];
        for (int f = 0; f < frames; f++) {
            // Alpha is 0xFF for solid and 0x60 (96/256, three eighths) for see-through; all
            // actions share these cells.
            m.cells.add(new int[] {r[4], r[5], (r[10] == 0 ? 0xFF000000 : 0x60000000) | colour});
            colour = darker(colour);
        }
        return m;
    }

    static byte[] body(Model m) throws IOException {
        List<int[]> frameList = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: action, frame and part counts; each action's first frame plus the total;
        // durations and events as bytes; boxes as 8 shorts; each frame's first part plus the
        // total; then the parts as set id, cell, x, y.
        out.writeShort(m.actions.size());
        int parts = 0;
        for (List<int[]> frames : m.actions) {
            frameList.addAll(frames);
        }
        for (int[] fr : frameList) {
            parts += (fr.length - 10) / 3;
        }
        out.writeShort(frameList.size());
        out.writeShort(parts);
        int first = 0;
        for (List<int[]> frames : m.actions) {
            // An empty action repeats the next start: UI set 0 writes 0, 0, 5.
            out.writeShort(first);
            first += frames.size();
        }
        out.writeShort(first);
        for (int[] fr : frameList) {
            // writeByte keeps only the low 8 bits, so durations and events must stay below 256.
            out.writeByte(fr[0]);
        }
        for (int[] fr : frameList) {
            out.writeByte(fr[1]);
        }
        for (int[] fr : frameList) {
            for (int i = 2; i < 10; i++) {
                out.writeShort(fr[i]);
            }
        }
        int part = 0;
        for (int[] fr : frameList) {
            out.writeShort(part);
            part += (fr.length - 10) / 3;
        }
        out.writeShort(part);
        for (int[] fr : frameList) {
            for (int p = 10; p < fr.length; p += 3) {
                // The part's sprite id is the set id, matching the sprite table in write().
                out.writeShort(m.id);
                out.writeShort(fr[p]);
                out.writeShort(fr[p + 1]);
                out.writeShort(fr[p + 2]);
            }
        }
        return bytes.toByteArray();
    }

    // The cells side by side, each a flat fill of its colour (alpha in the top byte; UI cells solid).
    static void sheet(Model m, String file) throws IOException {
        int w = 0, h = 0;
        for (int[] cell : m.cells) {
            w += cell[0];
            h = Math.max(h, cell[1]);
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int x = 0;
        for (int[] cell : m.cells) {
            // Cells with an empty top byte (all UI cells) are painted opaque.
            g.setColor(new Color(cell[2] >>> 24 == 0 ? 0xFF000000 | cell[2] : cell[2], true));
            g.fillRect(x, 0, cell[0], cell[1]);
            x += cell[0];
        }
        g.dispose();
        ImageIO.write(image, "png", new File(file));
    }
}
