/*
 * Scores a finished level and reveals the breakdown line by line. enter computes the total from
 * remaining HP, score, coins and a perfect-clear bonus, and stores it as the new best when it
 * beats the saved value. update then advances a tick counter each frame that picks which label
 * text is set, opens a new-record popup and handles restart or exit. While the popup is open,
 * update and handlePointer only close it. release blanks every label so the next result starts
 * empty.
 */
package game.screen;

import com.valvotia.mdl.ani.AnimationSet;
import com.valvotia.res.ResourceManager;
import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;

import game.GameCanvas;
import game.GameUtils;
import game.GridCursor;
import game.SaveManager;
import game.key.KeyInput;
import game.object.Hero;
import game.util.GridPathfinder;
import game.util.TextResources;

import javax.microedition.lcdui.Graphics;

/**
 * Result screen shown after a level ends.<br>
 * 结算画面。逐行揭示分数明细（剩余生命、击杀数、金币、完美通关、总分），
 * 破纪录时弹出提示，并保存关卡最高分。
 */
public class GameResultScreen implements GameScreen {

	/** 单例引用。 */
	private static GameResultScreen instance;
	/** 背景精灵。 */
	private AnimSprite background = new AnimSprite(8, 1);
	/** 标题文本。 */
	private TextBox titleLabel = new TextBox(8, 2);
	/** 剩余 HP 显示文本。 */
	private TextBox savedLabel;
	/** 消灭敌人数显示文本。 */
	private TextBox killLabel;
	/** 金币显示文本。 */
	private TextBox moneyLabel;
	/** 完美通关（HP 无损）显示文本。 */
	private TextBox perfectLabel;
	/** 总分显示文本。 */
	private TextBox totalLabel;
	/** 动画计数器（每帧递增，区间揭示）。 */
	private int tick;
	/** 是否完美通关（HP 无损）。 */
	private boolean perfect;
	/** 是否破纪录（新高分）。 */
	private boolean newRecord;
	/** 总分。 */
	private int totalScore;

	/** 新纪录提示弹窗。 */
	private PopupDialog popup;

	/**
	 * Every score label goes on layer 20 with font 0; their texts start empty and are filled in by
	 * update.
	 */
	private GameResultScreen() {
		titleLabel.setFontId((byte) 0);
		titleLabel.setText(TextResources.getInstance().get("GAME_FAIL"));
		savedLabel = new TextBox(8, 4);
		savedLabel.layer = 20;
		savedLabel.setFontId((byte) 0);
		killLabel = new TextBox(8, 5);
		killLabel.layer = 20;
		killLabel.setFontId((byte) 0);
		moneyLabel = new TextBox(8, 6);
		moneyLabel.layer = 20;
		moneyLabel.setFontId((byte) 0);
		perfectLabel = new TextBox(8, 7);
		perfectLabel.layer = 20;
		perfectLabel.setFontId((byte) 0);
		totalLabel = new TextBox(8, 3);
		totalLabel.layer = 20;
		totalLabel.setFontId((byte) 0);
	}

	public static GameResultScreen getInstance() {
		if (instance == null) {
			instance = new GameResultScreen();
		}
		return instance;
	}

	// 游戏结果页面逻辑：
	/** 每帧更新：分阶段揭示分数数据（每 3 帧推进一步）。 */
	public void update() {
		// The counter is raised before the switch, and each group of three tick values keeps one
		// stage of text, so a stage advances every 3 frames; with HP 3 the saved line ends as
		// "…3×100=300" during ticks 12 to 14.
		this.tick++;
		switch (this.tick) {
			case 0:
			case 1:
			case 2:
				this.savedLabel.setText(TextResources.getInstance().get("GAME_WIN_SAVED"));
				break;
			case 3:
			case 4:
			case 5:
				this.savedLabel.setText(TextResources.getInstance().get("GAME_WIN_SAVED") + " "
						+ GameCanvas.playerHp);
				break;
			case 6:
			case 7:
			case 8:
				this.savedLabel.setText(TextResources.getInstance().get("GAME_WIN_SAVED") + " "
						+ GameCanvas.playerHp + "×");
				break;
			case 9:
			case 10:
			case 11:
				this.savedLabel.setText(TextResources.getInstance().get("GAME_WIN_SAVED") + " "
						+ GameCanvas.playerHp + "×100");
				break;
			case 12:
			case 13:
			case 14:
				this.savedLabel.setText(TextResources.getInstance().get("GAME_WIN_SAVED") + " "
						+ GameCanvas.playerHp + "×100=" + GameCanvas.playerHp * 100);
				break;
			case 15:
			case 16:
			case 17:
				this.killLabel.setText(TextResources.getInstance().get("GAME_WIN_KILL"));
				break;
			case 18:
			case 19:
			case 20:
				// The kill line uses score, with a weight of 1 in the total score.
				this.killLabel.setText(TextResources.getInstance().get("GAME_WIN_KILL") + " "
						+ GameCanvas.score);
				break;
			case 21:
			case 22:
			case 23:
				this.moneyLabel.setText(TextResources.getInstance().get("GAME_WIN_MONEY"));
				break;
			case 24:
			case 25:
			case 26:
				this.moneyLabel.setText(TextResources.getInstance().get("GAME_WIN_MONEY") + " "
						+ GameCanvas.coins);
				break;
			case 27:
			case 28:
			case 29:
				this.moneyLabel.setText(TextResources.getInstance().get("GAME_WIN_MONEY") + " "
						+ GameCanvas.coins + "×5");
				break;
			case 30:
			case 31:
			case 32:
				this.moneyLabel.setText(TextResources.getInstance().get("GAME_WIN_MONEY") + " "
						+ GameCanvas.coins + "×5=" + GameCanvas.coins * 5);
				break;
			case 33:
			case 34:
			case 35:
				// Without a perfect clear the perfect label stays empty, but the timing of the
				// later stages is unchanged.
				if (perfect) {
					this.perfectLabel.setText(TextResources.getInstance().get("GAME_WIN_PERFECT"));
				}
				break;
			case 36:
			case 37:
			case 38:
				this.totalLabel.setText(TextResources.getInstance().get("GAME_WIN_TOTAL") + " "
						+ totalScore);
				break;
			// Ticks 39 to 44 match no case and change nothing, giving a pause before the record
			// popup.
			case 45:
				if (newRecord) {
					popup = new PopupDialog(TextResources.getInstance().get("GAME_WIN_NEW_RECORD"));
				}
				break;
		}
		// Capping at 50 stops the counter from growing further and keeps case 45 from being
		// reached again, so the popup opens at most once per visit.
		if (this.tick >= 50) {
			this.tick = 50;
		}
		// When confirm or back closes the popup the method still returns, so the same press does
		// not also restart or leave the screen.
		if (popup!=null) {
			if((popup.isConfirmPressed() || popup.isCancelPressed())){
				popup=null;
			}
			return;
		}
		// Restart rebuilds the level in this order: animations reset, pathfinder initialised,
		// level line read, counters set, level reset, then screen 4 is shown and the grid cursor
		// reset.
		if (KeyInput.isPressed(20480)) {// 确认键：重新开始本关
			AnimationSet.resetAnimations(ResourceManager.animSets);
			GridPathfinder.getInstance().initialize();
			GameCanvas.readLevelLine();
			GameCanvas.initLevelCounters();
			GameCanvas.resetLevel();
			GameCanvas.setScreen(4);
			GridCursor.getInstance().reset();
		} else if (KeyInput.isPressed(8192)) {// 返回键
			// Back releases resources with argument true and goes to screen 0.
			GameCanvas.releaseResources(true);
			GameCanvas.setScreen(0);
		}
	}

	/** 释放资源：清空所有分数显示文本。 */
	public void release() {
		this.savedLabel.setText("");
		this.killLabel.setText("");
		this.moneyLabel.setText("");
		this.perfectLabel.setText("");
		this.totalLabel.setText("");
	}

	/** 进入时初始化：计算总分、判断完美通关、保存记录。 */
	public void enter() {
		// Each visit restarts the reveal from tick 0 and clears the record flag before the new
		// comparison.
		this.tick = 0;
		newRecord = false;
		// A perfect clear means the HP at the end equals the value at index levelId*2+1 of
		// Hero.startStats.
		this.perfect = GameCanvas.playerHp == Hero.startStats[GameCanvas.levelId * 2 + 1];
		// For example, with HP 3, a score of 10, 20 coins and a perfect clear, the total is
		// 300+10+100+500=910.
		this.totalScore = GameCanvas.playerHp * 100 + GameCanvas.score
				+ GameCanvas.coins * 5 + ((this.perfect) ? 500 : 0);
		// Only levels below ResourceManager.levelCount have a best score, which is stored in column
		// gameMode+2.
		if (GameCanvas.levelIndex < ResourceManager.levelCount) {
			// Only a strictly higher total counts as a record; an equal total leaves the stored
			// value and the flag unchanged, yet the save still runs.
			if (SaveManager.slots[GameCanvas.levelIndex][GameCanvas.gameMode
					+ 2] < this.totalScore) {
				newRecord = true;
				SaveManager.slots[GameCanvas.levelIndex][GameCanvas.gameMode + 2] = this.totalScore;
			}
			SaveManager.saveGame(false);
		}
	}

	/** 绘制结算画面：背景、标题、各分数明细、总分。 */
	public void draw(Graphics g) {
		this.background.render(g);
		this.titleLabel.drawText(g);
		this.savedLabel.drawText(g);
		this.killLabel.drawText(g);
		this.moneyLabel.drawText(g);
		this.perfectLabel.drawText(g);
		this.totalLabel.drawText(g);
		if (popup != null) {
			popup.draw(g);
		}
	}

	/** 触控处理：关闭弹窗/重新开始/返回。 */
	public void handlePointer(int x, int y, byte eventType) {
		if (eventType != 0) {
			return;
		}
		if (popup!=null) {
			// A tap on either of the two confirm button areas closes the popup.
			for (int i = 0; i < confirmButtons.length; i++) {
				if (GameUtils.pointInRect(x, y, confirmButtons[i])) {
					popup = null;
					return;
				}
			}
			// Other taps do nothing while the popup is open, as with the keys.
			return;
		}
		// A corner button with action id 0 restarts the level through the same steps as the
		// confirm key; the other corner goes back to screen 0.
		for (int i = 0; i < GameScreen.navButtons.length; i++) {
			if (GameUtils.pointInRect(x, y, GameScreen.navButtons[i])) {
				if (GameScreen.navButtons[i][4] == 0) {
					AnimationSet.resetAnimations(ResourceManager.animSets);
					GridPathfinder.getInstance().initialize();
					GameCanvas.readLevelLine();
					GameCanvas.initLevelCounters();
					GameCanvas.resetLevel();
					GameCanvas.setScreen(4);
					GridCursor.getInstance().reset();
				} else {
					GameCanvas.releaseResources(true);
					GameCanvas.setScreen(0);
				}
			}
		}
	}

}
