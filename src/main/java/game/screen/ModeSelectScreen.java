package game.screen;

import javax.microedition.lcdui.Graphics;

import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;
import game.GameCanvas;
import game.SaveManager;
import game.key.KeyInput;
import game.util.TextResources;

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

    // The widgets of UI form 1: the cursor, the two mode texts and the back caption.
    private ModeSelectScreen() {
        this.modeList = new AnimSprite(1, 1);
        this.storyLabel = new TextBox(1, 2);
        this.storyLabel.setFontId((byte)0);
        this.storyLabel.setText(TextResources.getInstance().get("MODE_STORY"));
        this.challengeLabel = new TextBox(1, 3);
        this.challengeLabel.setFontId((byte)0);
        this.challengeLabel.setText(TextResources.getInstance().get("MODE_CHALL"));
        this.backLabel = new TextBox(1, 4);
        this.backLabel.setFontId((byte)0);
        this.backLabel.setText("Back");
    }

    public void update() {
        if (KeyInput.isPressed(20480)) {
            // levelId is later used by WinScreen to index Hero.startStats.
            GameCanvas.levelId = this.selected;
            GameCanvas.setScreen(3);
        } else if (KeyInput.isPressed(8192)) {
            GameCanvas.setScreen(12);
        } else if (KeyInput.isPressed(1)) {
            --this.selected;
            // Selection wraps within 0 to 2.
            if (this.selected < 0) {
                this.selected = 2;
            }
            this.modeList.setAnimFrame(this.selected);
        } else if (KeyInput.isPressed(2)) {
            ++this.selected;
            if (this.selected >= 3) {
                this.selected = 0;
            }
            this.modeList.setAnimFrame(this.selected);
        }
    }

    public void release() {
    }

    public void enter() {
        this.selected = 0;
        this.modeList.setAnimFrame(this.selected);
        // No menu leads here, so the progress that level select and the results read may not be
        // loaded yet: load it the way the main menu's first entry does.
        if (SaveManager.slots == null && !SaveManager.loadGame()) {
            SaveManager.resetSlots();
        }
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
