// Writes the animation sets: src/main/resources/bin/uires.bin (UI sets 0-7), bin/animation.bin (game sets and
// the per-level set lists) and their placeholder sprite sheets under bin/ani/. Run from /work/main: java tools/MakeAnimations.java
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

public class MakeAnimations {
    static final String OUT = "src/main/resources/bin/";

    // id, actions, frames per action, ticks per frame, width, height, x and y of the top-left corner
    // from the position, half size of box 2 (0: box 2 is the drawn box), fill colour, style (0 filled, 1 outline)
    static final int[][] UI = new int[8][];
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
    static final int[] UI_COLOURS = {0x4080FF, 0x40C040, 0xFFA000, 0xC040C0, 0x00C0C0, 0xC0C040, 0xFF6060, 0x8080FF};
    // Menu cursors: action 1 of these UI sets holds one frame per menu row (duration 0), moved down
    // to that row from the centre of the cursor's form box: set 0 main menu, 1 mode select,
    // 5 language, 6 pause.
    static final int[][] CURSOR_ROWS = {{-78, -40, -2, 36, 78}, {-34, 0, 34}, null, null, null,
        {-78, -37, 1, 38, 77}, {-28, 0, 26}, null};

    public static void main(String[] args) throws IOException {
        new File(OUT + "ani").mkdirs();
        for (int i = 0; i < 8; i++) {
            UI[i] = new int[] {i, 40, 12, 2, 24, 24, -12, -12, 0, UI_COLOURS[i], 0, 1};
        }
        write("uires.bin", "ui", UI, 0);
        write("animation.bin", "set", GAME, 12);
    }

    // The level table (every level lists every set), the sets, then the sprites (one sheet per set, sprite id = set id).
    static void write(String file, String prefix, int[][] rows, int levels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(levels);
        for (int l = 0; l < levels; l++) {
            out.writeShort(rows.length);
            for (int[] r : rows) {
                out.writeShort(r[0]);
            }
        }
        out.writeShort(rows.length);
        for (int[] r : rows) {
            byte[] body = set(r);
            out.writeShort(r[0]);
            out.writeInt(body.length);
            out.write(body);
        }
        out.writeShort(rows.length);
        for (int[] r : rows) {
            String image = "/bin/ani/" + prefix + r[0] + ".png";
            out.writeShort(r[0]);
            out.writeUTF(image);
            out.writeShort(r[2]);
            for (int f = 0; f < r[2]; f++) {
                out.writeShort(f * r[4]);
                out.writeShort(0);
                out.writeShort(r[4]);
                out.writeShort(r[5]);
            }
            sheet(r, OUT + image.substring(5));
        }
        try (FileOutputStream f = new FileOutputStream(OUT + file)) {
            f.write(bytes.toByteArray());
        }
    }

    // Frame f of every action draws part f of the set's sheet; the last frame carries event 4 (end).
    // Towers: 0-15 idle and 16-31 attack by direction (frame 2 of an attack carries event 1, fire),
    // 32 build, 33 idle, 34 sell, 35-38 summon-bar icon states, drawn from 21 left and 4 above the position.
    static byte[] set(int[] r) throws IOException {
        int actions = r[1], frames = r[2];
        boolean tower = r[0] >= 20 && r[0] <= 26;
        List<int[]> frameList = new ArrayList<>();
        for (int a = 0; a < actions; a++) {
            for (int f = 0; f < frames; f++) {
                int x = tower && a >= 35 ? -21 : r[6], y = tower && a >= 35 ? -4 : r[7];
                int[] rows = r.length > 11 && a == 1 ? CURSOR_ROWS[r[0]] : null;
                boolean row = rows != null && f < rows.length;
                y += row ? rows[f] : 0;
                int events = (f == frames - 1 ? 4 : 0) | (tower && a >= 16 && a < 32 && f == 2 ? 1 : 0);
                int h = r[8], inset = r[0] == 34 || r[0] == 35 ? 1 : 0;
                frameList.add(new int[] {row ? 0 : r[3], events,
                    x + inset, y + inset, x + r[4] - inset, y + r[5] - inset,
                    h > 0 ? -h : x, h > 0 ? -h : y, h > 0 ? h : x + r[4], h > 0 ? h : y + r[5],
                    r[0], f, x, y});
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(actions);
        out.writeShort(frameList.size());
        out.writeShort(frameList.size());
        for (int a = 0; a <= actions; a++) {
            out.writeShort(a * frames);
        }
        for (int[] fr : frameList) {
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
        for (int p = 0; p <= frameList.size(); p++) {
            out.writeShort(p);
        }
        for (int[] fr : frameList) {
            for (int i = 10; i < 14; i++) {
                out.writeShort(fr[i]);
            }
        }
        return bytes.toByteArray();
    }

    // One cell per frame, darker with each frame, with a black border (or only a coloured outline).
    static void sheet(int[] r, String file) throws IOException {
        int w = r[4], h = r[5];
        BufferedImage image = new BufferedImage(w * r[2], h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int f = 0; f < r[2]; f++) {
            Color c = new Color(r[9]);
            for (int k = 0; k < f; k++) {
                c = new Color(c.getRed() * 7 / 8, c.getGreen() * 7 / 8, c.getBlue() * 7 / 8);
            }
            if (r[10] == 0) {
                g.setColor(c);
                g.fillRect(f * w, 0, w, h);
                g.setColor(Color.BLACK);
            } else {
                g.setColor(c);
                g.drawRect(f * w + 1, 1, w - 3, h - 3);
            }
            g.drawRect(f * w, 0, w - 1, h - 1);
        }
        g.dispose();
        ImageIO.write(image, "png", new File(file));
    }
}
