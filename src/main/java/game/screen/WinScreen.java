/*
 * Shows the level-cleared results. enter computes the total score, unlocks progress, stores a new
 * best and saves, and update then reveals the breakdown text step by step and may show a challenge
 * popup and a new-record popup before it accepts input. The stage counter drives the whole
 * sequence, and an open popup blocks key and tap handling until it is closed. From here the player
 * either moves on to the next level through screen 3 or leaves through screen 0,
 * SceneLoadingScreen, after resources are released.
 */
package game.screen;

import javax.microedition.lcdui.Graphics;

import com.valvotia.mdl.ani.AnimationSet;
import com.valvotia.res.ResourceManager;
import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;
import game.GameCanvas;
import game.GameUtils;
import game.SaveManager;
import game.key.KeyInput;
import game.object.Hero;
import game.util.TextResources;

public class WinScreen
implements GameScreen {
    private static WinScreen instance;
    private AnimSprite title = new AnimSprite(7, 1);
    private TextBox header = new TextBox(7, 2);
    private TextBox savedLine;
    private TextBox killLine;
    private TextBox moneyLine;
    private TextBox perfectLine;
    private TextBox totalLine;
    /**
     * Frame counter for the reveal, set to 0 in enter and capped at 55; some values are assigned
     * directly to jump within the sequence.
     */
    private int stage;
    private boolean perfect;
    private boolean newRecord;
    private int totalScore;
    private boolean challenge;
    private PopupDialog challengeDialog;
    private PopupDialog recordDialog;
    /**
     * Left, top, right, bottom and an id; the first rectangle does what key 20480 does and the
     * second what key 8192 does.
     */
    private static int[][] hitAreas = {{9, 276, 89, 285, 0}, {168, 268, 219, 286, 1}};

    /**
     * All six text widgets belong to UI form 7; the header text is set only here, since it never
     * changes.
     */
    private WinScreen() {
        this.header.setFontId((byte)0);
        this.header.setText(TextResources.getInstance().get("GAME_WIN"));
        this.savedLine = new TextBox(7, 4);
        this.savedLine.layer = 20;
        this.savedLine.setFontId((byte)0);
        this.killLine = new TextBox(7, 5);
        this.killLine.layer = 20;
        this.killLine.setFontId((byte)0);
        this.moneyLine = new TextBox(7, 6);
        this.moneyLine.layer = 20;
        this.moneyLine.setFontId((byte)0);
        this.perfectLine = new TextBox(7, 7);
        this.perfectLine.layer = 20;
        this.perfectLine.setFontId((byte)0);
        this.totalLine = new TextBox(7, 3);
        this.totalLine.layer = 20;
        this.totalLine.setFontId((byte)0);
    }

    public static WinScreen getInstance() {
        if (WinScreen.instance == null) {
            instance = new WinScreen();
        }
        return instance;
    }

    // The score breakdown is revealed piece by piece, each step lasting three frames.
    public void update() {
        // Because the increment comes before the switch, the first update after enter already sees
        // stage 1.
        ++this.stage;
        switch (this.stage) {
            case 0: 
            case 1: 
            case 2: {
                this.savedLine.setText(TextResources.getInstance().get("GAME_WIN_SAVED"));
                break;
            }
            case 3: 
            case 4: 
            case 5: {
                this.savedLine.setText(TextResources.getInstance().get("GAME_WIN_SAVED") + " " + GameCanvas.playerHp);
                break;
            }
            case 6: 
            case 7: 
            case 8: {
                this.savedLine.setText(TextResources.getInstance().get("GAME_WIN_SAVED") + " " + GameCanvas.playerHp + "\u00d7");
                break;
            }
            case 9: 
            case 10: 
            case 11: {
                this.savedLine.setText(TextResources.getInstance().get("GAME_WIN_SAVED") + " " + GameCanvas.playerHp + "\u00d7100");
                break;
            }
            case 12: 
            case 13: 
            case 14: {
                // With hp 3 this line ends as 3×100=300; the earlier stages build the same text
                // one piece at a time.
                this.savedLine.setText(TextResources.getInstance().get("GAME_WIN_SAVED") + " " + GameCanvas.playerHp + "\u00d7100=" + GameCanvas.playerHp * 100);
                break;
            }
            case 15: 
            case 16: 
            case 17: {
                this.killLine.setText(TextResources.getInstance().get("GAME_WIN_KILL"));
                break;
            }
            case 18: 
            case 19: 
            case 20: {
                this.killLine.setText(TextResources.getInstance().get("GAME_WIN_KILL") + " " + GameCanvas.score);
                break;
            }
            case 21: 
            case 22: 
            case 23: {
                this.moneyLine.setText(TextResources.getInstance().get("GAME_WIN_MONEY"));
                break;
            }
            case 24: 
            case 25: 
            case 26: {
                this.moneyLine.setText(TextResources.getInstance().get("GAME_WIN_MONEY") + " " + GameCanvas.coins);
                break;
            }
            case 27: 
            case 28: 
            case 29: {
                this.moneyLine.setText(TextResources.getInstance().get("GAME_WIN_MONEY") + " " + GameCanvas.coins + "\u00d75");
                break;
            }
            case 30: 
            case 31: 
            case 32: {
                this.moneyLine.setText(TextResources.getInstance().get("GAME_WIN_MONEY") + " " + GameCanvas.coins + "\u00d75=" + GameCanvas.coins * 5);
                break;
            }
            case 33: 
            case 34: 
            case 35: {
                if (!this.perfect) break;
                this.perfectLine.setText(TextResources.getInstance().get("GAME_WIN_PERFECT"));
                break;
            }
            case 36: 
            case 37: 
            case 38: {
                this.totalLine.setText(TextResources.getInstance().get("GAME_WIN_TOTAL") + " " + this.totalScore);
                break;
            }
            // Stages 39 to 44 change nothing and act as a short pause. In a challenge run the
            // popup is created once and the stage is held at 45 until the popup is closed;
            // otherwise the stage simply moves on.
            case 45: 
            case 46: {
                if (this.challengeDialog == null && this.challenge) {
                    this.challengeDialog = new PopupDialog(TextResources.getInstance().get("GAME_WIN_CHALLANGE"));
                }
                if (!this.challenge) break;
                this.stage = 45;
                break;
            }
            // Reached only if the stage passes through 50; the record popup appears when enter
            // flagged a new best.
            case 50: {
                if (!this.newRecord) break;
                this.recordDialog = new PopupDialog(TextResources.getInstance().get("GAME_WIN_NEW_RECORD"));
            }
        }
        // From 55 on, no case matches, so the texts stay as they are and the counter stops
        // growing.
        if (this.stage >= 55) {
            this.stage = 55;
        }
        // Each open popup ends the update early, so the key checks below run only when neither
        // popup is shown.
        if (this.challengeDialog != null) {
            if (this.challengeDialog.isCancelPressed() || this.challengeDialog.isConfirmPressed()) {
                this.challengeDialog = null;
                // The next update raises the stage to 50, where the record popup follows.
                this.stage = 49;
            }
            return;
        }
        if (this.recordDialog != null) {
            if (this.recordDialog.isConfirmPressed() || this.recordDialog.isCancelPressed()) {
                this.recordDialog = null;
            }
            return;
        }
        // Below level 9 this advances levelIndex and opens screen 3, ResourceLoadingScreen, after
        // unloading the level's animation set.
        if (KeyInput.isPressed(20480)) {
            AnimationSet.unload(ResourceManager.levelAnimId);
            if (GameCanvas.levelIndex < 9) {
                ++GameCanvas.levelIndex;
                GameCanvas.setScreen(3);
            }
        } else if (KeyInput.isPressed(8192)) {
            // Game resources are released before screen 0, SceneLoadingScreen, is opened.
            GameCanvas.releaseResources(true);
            GameCanvas.setScreen(0);
        }
    }

    public void release() {
        this.challengeDialog = null;
        this.recordDialog = null;
        // The texts are cleared because update sets them only at their stages; without this,
        // perfectLine would keep an earlier visit's text on a run that is not perfect.
        this.savedLine.setText("");
        this.killLine.setText("");
        this.moneyLine.setText("");
        this.perfectLine.setText("");
        this.totalLine.setText("");
    }

    public void enter() {
        this.stage = 0;
        this.newRecord = false;
        // The level counts as perfect only when remaining hp equals Hero.startStats at index
        // 2*levelId+1.
        this.perfect = GameCanvas.playerHp == Hero.startStats[2 * GameCanvas.levelId + 1];
        // Read before this method sets column 1 of the current level to 1, so it is true only on
        // the first clear of level 0.
        this.challenge = GameCanvas.levelIndex == 0 && SaveManager.slots[0][1] == 0;
        // score is added unscaled. For example, hp 3, a score of 12, 40 coins and a perfect run
        // give 300+12+200+500=1012.
        this.totalScore = GameCanvas.playerHp * 100 + GameCanvas.score + GameCanvas.coins * 5 + (this.perfect ? 500 : 0);
        // The next level's flag for mode 0 is set only when that level exists, while column 1 of
        // this level is set on every win.
        if (GameCanvas.levelIndex < ResourceManager.levelCount - 1) {
            SaveManager.slots[GameCanvas.levelIndex + 1][0] = 1;
        }
        SaveManager.slots[GameCanvas.levelIndex][1] = 1;
        // The best score per mode lives in column gameMode+2. Only a strictly higher score
        // replaces it and flags a new record.
        if (SaveManager.slots[GameCanvas.levelIndex][GameCanvas.gameMode + 2] < this.totalScore) {
            // A stored best of 900 against a total of 1012 is replaced; a stored 1012 is kept and
            // newRecord stays false.
            this.newRecord = true;
            SaveManager.slots[GameCanvas.levelIndex][GameCanvas.gameMode + 2] = this.totalScore;
        }
        // One save after all the slot changes above.
        SaveManager.saveGame(false);
    }

    public void draw(Graphics g) {
        this.title.render(g);
        this.savedLine.drawText(g);
        this.killLine.drawText(g);
        this.moneyLine.drawText(g);
        this.perfectLine.drawText(g);
        this.totalLine.drawText(g);
        this.header.drawText(g);
        // Popups are drawn last so they appear over the results.
        if (this.challengeDialog != null) {
            this.challengeDialog.draw(g);
        }
        if (this.recordDialog != null) {
            this.recordDialog.draw(g);
        }
    }

    @Override
    public void handlePointer(int x, int y, byte phase) {
        if (phase == 0) {
            int i;
            // A tap on any confirm button closes the challenge popup and sets stage 52, past stage
            // 50, so on this path the record popup is not opened.
            if (this.challengeDialog != null) {
                for (i = 0; i < GameScreen.confirmButtons.length; ++i) {
                    if (!GameUtils.pointInRect(x, y, GameScreen.confirmButtons[i])) continue;
                    this.challengeDialog = null;
                    this.stage = 52;
                    return;
                }
            }
            // Any confirm button closes the record popup; which button was tapped is not checked.
            if (this.recordDialog != null) {
                for (i = 0; i < GameScreen.confirmButtons.length; ++i) {
                    if (!GameUtils.pointInRect(x, y, GameScreen.confirmButtons[i])) continue;
                    this.recordDialog = null;
                    return;
                }
            }
            // Other taps do nothing while a dialog is open, as with the keys.
            if (this.challengeDialog != null || this.recordDialog != null) {
                return;
            }
            // On touch, levelIndex advances only below 9, as with the keys, and screen 3 is always
            // entered.
            if (GameUtils.pointInRect(x, y, hitAreas[0]) || GameUtils.pointInRect(x, y, GameScreen.navButtons[0])) {
                AnimationSet.unload(ResourceManager.levelAnimId);
                if (GameCanvas.levelIndex < 9) {
                    ++GameCanvas.levelIndex;
                }
                GameCanvas.setScreen(3);
            } else if (GameUtils.pointInRect(x, y, hitAreas[1]) || GameUtils.pointInRect(x, y, GameScreen.navButtons[1])) {
                GameCanvas.releaseResources(true);
                GameCanvas.setScreen(0);
            }
        }
    }
}
