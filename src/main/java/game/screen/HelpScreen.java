/*
 * Pages through help text loaded from the text resources. A paged TextBox holds the content, and a
 * "page/count" label is rebuilt whenever the page changes by key, by one of the two page buttons,
 * or on entry. The back key or the bottom-right corner button returns to screen 2.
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
 * Paged help / instruction viewer.<br>
 * 操作说明页面。使用 TextBox 显示分页操作文本，
 * 提供返回按钮和页面导航（上一页/下一页）。
 */
public class HelpScreen implements GameScreen {

	/** 单例引用。 */
	private static HelpScreen instance;
	/** 标题栏精灵。 */
	private AnimSprite titleBar = new AnimSprite(4, 1);
	/** 底部栏精灵。 */
	private AnimSprite footerBar = new AnimSprite(4, 4);
	/** 页面标题文本。 */
	private TextBox helpTitle;
	/** 帮助内容文本（分页）。 */
	private TextBox helpPages;
	/** 页码显示（如 "1/3"）。 */
	private TextBox pageLabel = new TextBox(4, 5);
	/** 帮助文本内容（从 TextResources 加载）。 */
	private static String helpText;
	/**
	 * 上一页/下一页按钮区域。 Form 4 draws no page buttons, so they lie in the bottom row, either
	 * side of the footer, as high as the corner buttons.
	 */
	static int[][] pageButtons = { { 59, 293, 97, 320, 0 }, { 144, 293, 182, 320, 1 } };

	private HelpScreen() {
		pageLabel.bitmapFont = true;
		helpTitle = new TextBox(4, 3);
		helpTitle.setFontId((byte) 0);
		helpTitle.setText(TextResources.getInstance().get("HELP_TITLE"));
		helpPages = new TextBox(4, 2);
		helpPages.bitmapFont = true;
		helpPages.setPaged(true);

		// 帮助内容从文本资源加载。
		helpText = TextResources.getInstance().get("HELP_CONTENT");
		helpPages.setText(helpText);
		helpPages.setColor(0xffffff);

	}
	
	public static HelpScreen getInstance() {
		if (instance == null) {
			instance = new HelpScreen();
		}
		return instance;
	}

	public void update() {
		if (KeyInput.isPressed(8192)) {// 返回键
			GameCanvas.setScreen(2);// 主菜单
		} else if (helpPages != null && helpPages.handleKeys()) {
			pageLabel.setColor(0xffff00);
			pageLabel.setText(helpPages.pageIndex + 1 + "/" + helpPages.pageCount);
		}
	}

	public void release() {
	}

	public void enter() {
		pageLabel.setColor(0xffff00);
		// The screen is a singleton, so pageIndex keeps its value between visits and the label is
		// rebuilt from it here; on page 2 of 3 it reads "2/3".
		pageLabel.setText(helpPages.pageIndex + 1 + "/" + helpPages.pageCount);
	}

	public void draw(Graphics g) {
		GameCanvas.fillScreen(g, 0x000000);
		titleBar.render(g);
		helpTitle.drawText(g);
		helpPages.drawText(g);
		pageLabel.drawText(g);
		footerBar.render(g);
	}

	public void handlePointer(int x, int y, byte eventType) {
		if (eventType != 0) {
			return;
		}
		// A tap on the corner button returns early so it cannot also count as a page button.
		if (GameUtils.pointInRect(x, y, GameScreen.navButtons[1])) {
			GameCanvas.setScreen(2);
			return;
		}
		if (GameUtils.pointInRect(x, y, pageButtons[0])) {
			// Paging wraps: with 3 pages, previous from index 0 goes to index 2 (label "3/3"), and
			// next from index 2 goes back to 0.
			if (helpPages.pageIndex - 1 < 0) {
				helpPages.pageIndex = helpPages.pageCount - 1;
			} else {
				helpPages.pageIndex--;
			}
			pageLabel.setColor(0xffff00);
			pageLabel.setText(helpPages.pageIndex + 1 + "/" + helpPages.pageCount);
		} else if (GameUtils.pointInRect(x, y, pageButtons[1])) {
			if (helpPages.pageIndex + 1 >= helpPages.pageCount) {
				helpPages.pageIndex = 0;
			} else {
				helpPages.pageIndex++;
			}
			pageLabel.setColor(0xffff00);
			pageLabel.setText(helpPages.pageIndex + 1 + "/" + helpPages.pageCount);
		}
	}

}
