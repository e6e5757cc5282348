/*
 * Shows one level at a time with its number, the best score for the current mode, a mode caption,
 * a locked note and a row of tower icons, and starts the level if it is unlocked. Keys and taps
 * both change GameCanvas.levelIndex and GameCanvas.gameMode and then call refreshLabels, which
 * rebuilds every text from those two values and SaveManager.slots. The tower icons are cut from
 * one image sheet in enter and dropped in release, so draw relies on enter having run first.
 */
package game.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;
import game.GameCanvas;
import game.GameUtils;
import game.SaveManager;
import game.key.KeyInput;
import game.util.TextResources;

public class LevelSelectScreen
implements GameScreen {
    private static LevelSelectScreen instance;
    /**
     * Each row is left, top, right, bottom and an action id: 0 and 1 step the level down or up,
     * and 2 and 3 both toggle the mode.
     */
    private static int[][] buttonAreas = {{94, 87, 150, 114, 0}, {94, 182, 150, 218, 1}, {30, 45, 71, 71, 2},
            {171, 45, 213, 71, 3}};
    private AnimSprite title = new AnimSprite(2, 1);
    private TextBox header = new TextBox(2, 2);
    private TextBox subtitle;
    private TextBox modeLabel;
    private TextBox lockedLabel;
    private AnimSprite prevArrow;
    private AnimSprite challengeArrow;
    private AnimSprite storyArrow;
    private AnimSprite nextArrow;
    private Image[] towerIcons;
    /**
     * One row per level, listing which of the seven tower icons draw shows; the values are indexes
     * into towerIcons.
     */
    public static int[][] levelSlots = {{0, 2}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3, 5}, {0, 1, 2, 3, 5},
            {0, 1, 2, 3, 5}, {0, 1, 2, 3, 5}, {0, 1, 2, 3}, {0, 1, 3, 5}, {0, 1, 2, 5}, {0, 1, 2, 3, 5}};

    private LevelSelectScreen() {
        this.header.setFontId((byte)0);
        this.subtitle = new TextBox(2, 3);
        this.subtitle.setFontId((byte)0);
        this.prevArrow = new AnimSprite(2, 4);
        this.challengeArrow = new AnimSprite(2, 8);
        this.storyArrow = new AnimSprite(2, 7);
        this.nextArrow = new AnimSprite(2, 9);
        this.modeLabel = new TextBox(2, 5);
        this.modeLabel.setFontId((byte)0);
        this.lockedLabel = new TextBox(2, 6);
        this.lockedLabel.setFontId((byte)0);
    }

    public static LevelSelectScreen getInstance() {
        if (LevelSelectScreen.instance == null) {
            instance = new LevelSelectScreen();
        }
        return instance;
    }

    public void update() {
        // Keys 1 and 2 move levelIndex within 0 to 9. Keys 4 and 8 flip gameMode between 0 and 1.
        if (KeyInput.isPressed(1)) {
            if (GameCanvas.levelIndex > 0) {
                --GameCanvas.levelIndex;
            }
            this.refreshLabels();
        } else if (KeyInput.isPressed(2)) {
            if (GameCanvas.levelIndex < 9) {
                ++GameCanvas.levelIndex;
            }
            this.refreshLabels();
        } else if (KeyInput.isPressed(4) || KeyInput.isPressed(8)) {
            GameCanvas.gameMode = (byte)(GameCanvas.gameMode == 0 ? 1 : 0);
            this.refreshLabels();
        }
        // Checked outside the chain above, so one update can move the level or mode and then also
        // act on this key.
        if (KeyInput.isPressed(20480)) {
            this.startLevel();
        } else if (KeyInput.isPressed(8192)) {
            GameCanvas.setScreen(2);
        }
    }

    private void refreshLabels() {
        this.header.setText(TextResources.getInstance().get("LEVEL_SELECT") + " " + (GameCanvas.levelIndex + 1));
        // Reads the same best-score column, gameMode+2, that WinScreen writes.
        this.subtitle.setText(TextResources.getInstance().get("LEVEL_SELECT_SCORE") + " " + SaveManager.slots[GameCanvas.levelIndex][GameCanvas.gameMode + 2]);
        if (GameCanvas.gameMode == 0) {
            this.modeLabel.setText(TextResources.getInstance().get("MODE_STORY"));
        } else {
            this.modeLabel.setText(TextResources.getInstance().get("MODE_CHALL"));
        }
        // The three arrow sprites are switched by position: nextArrow alone at level 0,
        // challengeArrow alone at level 9, storyArrow alone in between.
        if (GameCanvas.levelIndex <= 0) {
            this.nextArrow.setEnabled(true);
            this.challengeArrow.setEnabled(false);
            this.storyArrow.setEnabled(false);
        } else if (GameCanvas.levelIndex == 9) {
            this.nextArrow.setEnabled(false);
            this.challengeArrow.setEnabled(true);
            this.storyArrow.setEnabled(false);
        } else {
            this.nextArrow.setEnabled(false);
            this.challengeArrow.setEnabled(false);
            this.storyArrow.setEnabled(true);
        }
        // Column gameMode holds the unlock flag, 0 for locked.
        if (SaveManager.slots[GameCanvas.levelIndex][GameCanvas.gameMode] == 0) {
            this.lockedLabel.setText(TextResources.getInstance().get("LEVEL_SELECT_UNOPENED"));
        } else {
            this.lockedLabel.setText("");
        }
    }

    private void startLevel() {
        // Only a flag of exactly 1 starts; on a locked level nothing happens. Without a save
        // record the flow goes to screen 16, which ScreenFactory maps to StoryScreen, otherwise to
        // screen 3, ResourceLoadingScreen.
        if (SaveManager.slots[GameCanvas.levelIndex][GameCanvas.gameMode] == 1) {
            if (!SaveManager.hasSaveRecord()) {
                GameCanvas.setScreen(16);
            } else {
                GameCanvas.setScreen(3);
            }
        }
    }

    private void drawTowers(Graphics g) {
        int iconCount = LevelSelectScreen.levelSlots[GameCanvas.levelIndex].length;
        // Shift binds after the subtraction, so this is (240 - 30*n)/2, centring a row of 30 pixel
        // steps on 240; with 4 icons they are drawn at 60, 90, 120 and 150. Anchor 20 is Graphics
        // TOP|LEFT.
        int startX = 240 - 30 * iconCount >> 1;
        // The icon row shares its y with prevArrow's bounds.
        short yCenter = this.prevArrow.bounds.getY();
        for (int i = 0; i < iconCount; ++i) {
            g.drawImage(this.towerIcons[LevelSelectScreen.levelSlots[GameCanvas.levelIndex][i]], startX, yCenter, 20);
            startX += 30;
        }
    }

    public void release() {
        this.towerIcons = null;
    }

    public void enter() {
        this.refreshLabels();
        // Icons are built once per visit, since release clears towerIcons; the sheet is split into
        // seven equal slices, so a 210 pixel wide sheet gives 30 pixel icons.
        if (this.towerIcons == null) {
            this.towerIcons = new Image[7];
            Image iconSheet = GameUtils.loadImage("towericon");
            int iconW = iconSheet.getWidth() / 7;
            int iconH = iconSheet.getHeight();
            for (int i = 0; i < 7; ++i) {
                this.towerIcons[i] = Image.createImage(iconSheet, iconW * i, 0, iconW, iconH, 0);
            }
        }
    }

    public void draw(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        this.title.render(g);
        this.header.drawText(g);
        this.subtitle.drawText(g);
        this.prevArrow.render(g);
        this.challengeArrow.render(g);
        this.storyArrow.render(g);
        this.nextArrow.render(g);
        this.modeLabel.drawText(g);
        this.drawTowers(g);
        this.lockedLabel.drawText(g);
    }

    @Override
    public void handlePointer(int x, int y, byte phase) {
        if (phase == 0) {
            int i;
            // Every matching area acts, not only the first, because the loop continues after each
            // one.
            for (i = 0; i < LevelSelectScreen.buttonAreas.length; ++i) {
                if (!GameUtils.pointInRect(x, y, LevelSelectScreen.buttonAreas[i])) continue;
                int action = LevelSelectScreen.buttonAreas[i][4];
                if (action == 0) {
                    if (GameCanvas.levelIndex > 0) {
                        --GameCanvas.levelIndex;
                    }
                    this.refreshLabels();
                    continue;
                }
                if (action == 1) {
                    if (GameCanvas.levelIndex < 9) {
                        ++GameCanvas.levelIndex;
                    }
                    this.refreshLabels();
                    continue;
                }
                if (action != 2 && action != 3) continue;
                GameCanvas.gameMode = (byte)(GameCanvas.gameMode == 0 ? 1 : 0);
                this.refreshLabels();
            }
            // A navigation button with id 0 starts the level; any other matching button returns to
            // screen 2, MainMenuScreen.
            for (i = 0; i < GameScreen.navButtons.length; ++i) {
                if (!GameUtils.pointInRect(x, y, GameScreen.navButtons[i])) continue;
                if (GameScreen.navButtons[i][4] == 0) {
                    this.startLevel();
                    continue;
                }
                GameCanvas.setScreen(2);
            }
        }
    }
}
