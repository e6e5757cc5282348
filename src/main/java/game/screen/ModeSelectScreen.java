package game.screen;

import javax.microedition.lcdui.Graphics;

import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;
import game.GameCanvas;
import game.key.KeyInput;

/**
 * Picks one of three entries and stores it as levelId before loading.
 */
public class ModeSelectScreen implements GameScreen {
    private static ModeSelectScreen instance;
    private AnimSprite modeList;
    private TextBox storyLabel;
    private TextBox challengeLabel;
    private TextBox backLabel;
    private byte selected;

    public static ModeSelectScreen getInstance() {
        if (instance == null) {
            instance = new ModeSelectScreen();
        }
        return instance;
    }

    private ModeSelectScreen() {
    }

    public void update() {
        if (KeyInput.isPressed(20480)) {
            // levelId is later used by WinScreen to index Hero.altStats.
            GameCanvas.levelId = this.selected;
            GameCanvas.setScreen(3);
        } else if (KeyInput.isPressed(8192)) {
            GameCanvas.setScreen(12);
        } else if (KeyInput.isPressed(1)) {
            --this.selected;
            // Selection wraps within 0 to 2.
            if (this.selected < 0) {
                this.selected = (byte)2;
            }
            this.modeList.setAnimFrame(this.selected);
        } else if (KeyInput.isPressed(2)) {
            ++this.selected;
            if (this.selected >= 3) {
                this.selected = (byte)0;
            }
            this.modeList.setAnimFrame(this.selected);
        }
    }

    public void release() {
    }

    public void enter() {
        this.selected = 0;
    }

    public void draw(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        this.modeList.render(g);
        this.storyLabel.drawText(g);
        this.challengeLabel.drawText(g);
        this.backLabel.drawText(g);
    }

    /**
     * Touch input is ignored on this screen.
     */
    public void handlePointer(int x, int y, byte phase) {
    }
}
