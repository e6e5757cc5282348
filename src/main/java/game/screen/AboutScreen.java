/*
 * Shows a static credits page: a background sprite, a title read from the text resources and a
 * yellow auto-scrolling credits box. The back key or a tap on the bottom-right corner button
 * returns to screen 2.
 */
package game.screen;

import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;

import game.GameCanvas;
import game.GameUtils;
import game.key.KeyInput;
import game.util.TextResources;

import javax.microedition.lcdui.Graphics;

/**
 * About screen showing game and contact information.<br>
 * 关于画面。显示游戏名称和联系方式等文字内容。
 */
public class AboutScreen implements GameScreen {

	/** 单例引用。 */
	private static AboutScreen instance;
	/** 背景精灵。 */
	private AnimSprite background = new AnimSprite(5, 1);
	/** "关于"标题文本。 */
	private TextBox titleLabel = new TextBox(5, 3);
	/** 信息文本（自动滚动）。 */
	private TextBox creditsText;

	/**
	 * Built once through getInstance, so the text resources must be ready before the first call;
	 * the title is read here and is not refreshed on later visits.
	 */
	private AboutScreen() {
		titleLabel.setFontId((byte) 0);
		titleLabel.setText(TextResources.getInstance().get("ABOUT_TITLE"));
		creditsText = new TextBox(5, 2);
		creditsText.setText(
				"游戏名称：僵尸塔防|示例工作室|客服电话:000-00000000|邮箱:service@studio.example");
		creditsText.bitmapFont = true;
		creditsText.setColor(0xffff00);
		creditsText.setAutoScroll(true);
	}
	
	public static AboutScreen getInstance() {
		if (instance == null) {
			instance = new AboutScreen();
		}
		return instance;
	}

	// 关于页面逻辑：返回键回主菜单。
	public void update() {
		if (KeyInput.isPressed(8192)) {
			GameCanvas.setScreen(2);
		}
	}

	public void release() {
	}

	public void enter() {
	}

	public void draw(Graphics g) {
		GameCanvas.fillScreen(g, 0x000000);
		this.background.render(g);
		this.titleLabel.drawText(g);
		this.creditsText.drawText(g);
	}

	public void handlePointer(int x, int y, byte eventType) {
		// Only event type 0 is acted on; every other pointer event is ignored.
		if (eventType != 0) {
			return;
		}
		if (GameUtils.pointInRect(x, y, GameScreen.navButtons[1])) {
			GameCanvas.setScreen(2);
		}
	}

}
