/*
 * Runs a pause menu drawn over the battle scene. A selection index from 0 to 2 picks continue,
 * restart or main menu; it moves with the up/down keys or by tapping items, and the cursor sprite
 * frame is set to that index each time it changes. Choosing main menu sets the confirming flag and
 * shows a popup. While that flag is set, update and handlePointer accept only confirm, which
 * saves, releases resources and opens screen 2, or cancel, which clears the flag. Screen 4 is the
 * battle resumed by continue, restart and back.
 */
package game.screen;

import com.valvotia.mdl.ani.AnimationSet;
import com.valvotia.mdl.map.MapManager;
import com.valvotia.res.ResourceManager;
import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;

import game.Camera;
import game.GameCanvas;
import game.GameUtils;
import game.GridCursor;
import game.SaveManager;
import game.key.KeyInput;
import game.util.GridPathfinder;
import game.util.TextResources;

import javax.microedition.lcdui.Graphics;

/**
 * Pause-screen overlay drawn on top of the in-game map.<br>
 * 游戏中的暂停菜单。在游戏地图上层绘制
 * 菜单选项（继续/重新开始/返回主菜单）+ 确认弹窗。
 */
public class PauseScreen implements GameScreen {

	/** 单例引用。 */
	private static PauseScreen instance;
	/** 当前选中的菜单索引（0=继续, 1=重新开始, 2=返回主菜单）。 */
	private int selected;
	/** 菜单选中光标精灵。 */
	private AnimSprite selectionCursor = new AnimSprite(6, 1);
	/** "继续游戏"文本。 */
	private TextBox continueItem;
	/** "重新开始"文本。 */
	private TextBox restartItem;
	/** "返回主菜单"文本。 */
	private TextBox mainMenuItem;
	/** 触控区域：三个菜单项 + 左下角确认 + 右下角返回。 */
	private static int[][] menuButtons = { { 62, 132, 177, 155, 0 }, { 62, 159, 177, 183, 1 }, { 62, 185, 177, 210, 2 },
			{ 2, 201, 39, 229, 3 }, { 201, 201, 239, 230, 4 } };
	/** 标记是否处于确认弹窗状态。 */
	private boolean confirming;
	/** 返回主菜单的确认弹窗。 */
	private PopupDialog confirmPopup;

	/**
	 * The three item labels are enabled and use font 1; the cursor plays action 1 and shows one
	 * frame per item.
	 */
	private PauseScreen() {
		selectionCursor.setAnimAction(1);
		continueItem = new TextBox(6, 2);
		continueItem.setEnabled(true);
		continueItem.setFontId((byte) 1);
		continueItem.setText(TextResources.getInstance().get("GAME_MENU_CONTINUE"));
		restartItem = new TextBox(6, 3);
		restartItem.setEnabled(true);
		restartItem.setFontId((byte) 1);
		restartItem.setText(TextResources.getInstance().get("GAME_MENU_RESTART"));
		mainMenuItem = new TextBox(6, 4);
		mainMenuItem.setEnabled(true);
		mainMenuItem.setFontId((byte) 1);
		mainMenuItem.setText(TextResources.getInstance().get("GAME_MENU_MAINMENU"));
	}

	public static PauseScreen getInstance() {
		if (instance == null) {
			instance = new PauseScreen();
		}
		return instance;
	}

	// 暂停页面逻辑：
	/** 每帧更新：处理确认弹窗，或上下移动光标、确认键激活、返回键回到战斗。 */
	public void update() {
		if (this.confirming) {
			if (this.confirmPopup.isConfirmPressed()) {
				SaveManager.saveGame(true);
				GameCanvas.releaseResources(true);
				GameCanvas.setScreen(2);// 主菜单
			} else if (this.confirmPopup.isCancelPressed()) {
				this.confirming = false;
			}
		} else if (KeyInput.isPressed(1)) {// 上
			// Selection wraps: up from 0 goes to 2, and down from 2 goes to 0.
			this.selected--;
			if (this.selected < 0) {
				this.selected = 2;
			}
			this.selectionCursor.setAnimFrame(this.selected);
		} else if (KeyInput.isPressed(2)) {// 下
			this.selected++;
			if (this.selected > 2) {
				this.selected = 0;
			}
			this.selectionCursor.setAnimFrame(this.selected);
		} else if (KeyInput.isPressed(20480)) {// 确认键
			activateSelected();
		} else if (KeyInput.isPressed(8192)) {// 返回键
			GameCanvas.setScreen(4);// 战斗
		}
	}

	/** 执行当前选中菜单项的操作。 */
	private void activateSelected() {
		switch (this.selected) {
			case 0:// 继续游戏
				GameCanvas.setScreen(4);
				break;
			case 1:// 重新开始：重置关卡并开始战斗
				// Restart runs the same steps as the result screen's restart apart from the
				// animation reset, and shows screen 4 before the grid cursor is reset.
				GridPathfinder.getInstance().initialize();
				GameCanvas.readLevelLine();
				GameCanvas.initLevelCounters();
				GameCanvas.resetLevel();
				GameCanvas.setScreen(4);
				GridCursor.getInstance().reset();
				break;
			case 2:// 返回主菜单：弹出确认弹窗
				this.confirming = true;
				// The popup is created on first use; release drops it, so a later visit builds a
				// new one from the text resources.
				if (this.confirmPopup == null) {
					this.confirmPopup = new PopupDialog(TextResources.getInstance().get("GAME_MENU_RETURN_CLUE"));
				}
				break;
		}
	}

	/** 离开时重置动画并释放确认弹窗引用。 */
	public void release() {
		AnimationSet.resetAnimations(ResourceManager.animSets);
		this.confirmPopup = null;
	}

	/** 进入时重置选中项为第一项（继续游戏）。 */
	public void enter() {
		this.selected = 0;
		this.confirming = false;
		this.selectionCursor.setAnimFrame(this.selected);
	}

	/** 绘制暂停画面：游戏地图 + 演员 + HUD + 菜单项 + 光标，确认态额外绘制弹窗。 */
	public void draw(Graphics g) {
		GameCanvas.fillScreen(g, 0x000000);
		// Animations are reset on each frame before the map at the camera position, the sorted
		// actors and the HUD are drawn under the menu.
		AnimationSet.resetAnimations(ResourceManager.animSets);
		MapManager.getInstance().render(g, Camera.cameraX, Camera.cameraY);
		GameCanvas.drawSortedActors(g);
		GameCanvas.drawHud(g);
		this.selectionCursor.render(g);
		this.continueItem.drawText(g);
		this.restartItem.drawText(g);
		this.mainMenuItem.drawText(g);
		// The clip set here is not restored; the popup's parts and text set their own clip.
		g.setClip(0, 306, 16, 14);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the image's top-left corner sits
		// at (0, 292) inside the clip just set.
		g.drawImage(GameCanvas.uiImage, 0, 292, 20);
		if (this.confirming) {// 在界面上显示确定/取消弹窗
			this.confirmPopup.draw(g);
		}
	}

	/** 触控处理：弹窗态点按钮确认/取消；普通态点菜单项选中或激活。 */
	public void handlePointer(int x, int y, byte eventType) {
		if (this.confirming) {
			if (eventType == 0) {
				if (GameUtils.pointInRect(x, y, confirmButtons[0])) {
					SaveManager.saveGame(true);
					GameCanvas.releaseResources(true);
					GameCanvas.setScreen(2);
				} else if (GameUtils.pointInRect(x, y, confirmButtons[1])) {
					this.confirming = false;
				}
			}
		} else if (eventType == 0) {
			for (int i = 0; i < menuButtons.length; i++) {
				if (GameUtils.pointInRect(x, y, menuButtons[i])) {
					// Ids 0 to 2 are menu items: tapping the item already selected activates it,
					// and tapping another only selects it. Id 3 activates the current selection,
					// and id 4 resumes screen 4.
					int item = menuButtons[i][4];
					if (item == 0 || item == 1 || item == 2) {
						if (this.selected == item) {
							activateSelected();
						} else {
							this.selected = item;
							this.selectionCursor.setAnimFrame(this.selected);
						}
					} else if (item == 3) {
						activateSelected();
					} else if (item == 4) {
						GameCanvas.setScreen(4);
					}
				}
			}
		}
	}

}
