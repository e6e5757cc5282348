package com.valvotia.font;

import game.GameCanvas;
import game.object.GameObject;

/**
 * Loads the game's three bitmap fonts; one Latin set serves all five languages.
 */
public class FontManager {
    public static void reload() {
        GameCanvas.font = new BitmapFont("/bin/font.bin");
        GameCanvas.bigFont = new BitmapFont("/bin/bigfont.bin");
        GameCanvas.smallFont = new BitmapFont("/bin/smallfont.bin");
        // Object text spacing follows the regular font, not the big or small one.
        GameObject.fontHeight = GameCanvas.font.getHeight();
        // Lines of text sit one pixel apart.
        GameObject.lineAdvance = GameObject.fontHeight + 1;
    }
}
