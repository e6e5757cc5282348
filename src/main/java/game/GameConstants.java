package game;

import javax.microedition.lcdui.Font;

/**
 * Shared constants of the screens, widgets and drawing helpers.
 */
public interface GameConstants {

    /** lcdui font of the text drawn without a bitmap font. */
    Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Line height of defaultFont; BASELINE_OFFSET halves it, so an odd height rounds down.
     */
    int FONT_HEIGHT = defaultFont.getHeight();
    /**
     * The width of 'n' stands for one character; other characters of the face can be wider or
     * narrower.
     */
    int FONT_WIDTH = defaultFont.charWidth('n');

    /** From the vertical centre of a line to its baseline. */
    int BASELINE_OFFSET = defaultFont.getBaselinePosition() - FONT_HEIGHT / 2;

    /** Colours of the dialog colour signs; entry 0 is never read (colour key 0 is fixed). */
    int[] colorTable = {0xF5F7D0, 0xFF4A3A, 0x7CE35B, 0x58A8FF, 0xFFE45F, 0xFF9A2E, 0xC58CFF, 0xA0A0A0};

    /**
     * Rise in pixels of each loading letter, read at (frame - letter index): flat, one bump, flat,
     * so the bump runs across a text of up to 15 letters before the loop restarts.
     */
    int[] letterBounce = {
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        14, 18, 20, 18, 14,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};

    /** Distance between the letters of the loading text. */
    int letterSpacing = 10;
}
