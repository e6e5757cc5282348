package game.screen;

import game.GameCanvas;
import game.GameConstants;
import game.GameUtils;
import game.util.TextResources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading screen that loads resources on a background thread, then switches to the menu.<br>
 * 场景加载画面。后台线程在 ready 时加载资源，
 * 完成后（ready 时至少显示 20 帧并加载分数/波数图标）切换到主菜单。
 */
public class SceneLoadingScreen implements GameScreen {

	/** 加载是否完成（标记可切换下一画面）。 */
	private boolean loaded;
	/** 全局标记：是否需要加载资源。 */
	public static boolean ready;
	/** 文字弹跳动画索引。 */
	private int revealIndex;
	/** 加载提示文本。 */
	private String loadingText;
	/** 帧计数（延时切换）。 */
	private int frame;
	/** 加载背景图片。 */
	private Image loadingImage;

	/** 每帧更新：弹跳动画步进；加载完成后切到主菜单。 */
	public void update() {
		this.revealIndex++;
		this.frame++;
		if (this.revealIndex > GameConstants.letterBounce.length - 1) {
			this.revealIndex = this.loadingText.length();
		}
		if (this.loaded) {
			// When ready is set, the screen is held for at least 20 frames, then the text
			// resources are reloaded and the icons are loaded before the menu.
			if (ready) {
				if (this.frame >= 20) {
					TextResources.getInstance().reload();
					GameCanvas.scoreIcon = GameUtils.loadImage("score");
					GameCanvas.waveIcon = GameUtils.loadImage("wave");
					GameCanvas.setScreen(2);
				}
			} else {
				GameCanvas.setScreen(2);
			}
		}
	}

	/** 释放资源：释放图片引用、重置 ready 标记。 */
	public void release() {
		this.loadingImage = null;
		// ready is cleared on the way out, so a later entry does not reload assets unless ready is
		// set again.
		ready = false;
	}

	/** 进入时初始化加载状态，启动后台加载线程。 */
	public void enter() {
		// loaded is cleared only when ready is set; without ready it can still be true from an
		// earlier visit, which lets the screen switch at once.
		if (ready) {
			this.loaded = false;
		}
		this.loadingText = TextResources.getInstance().get("GAME_LOADING");
		this.frame = 0;
		this.revealIndex = this.loadingText.length();
		startLoadThread();
	}

	/**
	 * Loads resources on a background thread when {@link #ready} is set, then marks loading as done.<br>
	 * 后台加载线程：ready 时加载资源，完成后标记 loaded。
	 */
	private void startLoadThread() {
		new Thread() {
			public void run() {
				if (ready) {
					GameCanvas.loadAssets();
				}
				// loaded is written on the loader thread and read in update without any
				// synchronisation.
				loaded = true;
			}
		}.start();
	}

	/** 绘制加载动画：逐字弹跳的加载文本。 */
	public void draw(Graphics g) {
		GameCanvas.fillScreen(g, 0x000000);
		// Both branches draw the same bouncing text.
		if (ready) {
			for (int i = 0; i < this.loadingText.length(); i++) {
				g.setColor(0xfff8af);
				GameUtils.drawStyledText(g, this.loadingText.substring(i, i + 1), 2 + i * letterSpacing,
						320 - GameConstants.letterBounce[this.revealIndex - i], 36, 0xf5d2d0, 0x624d6f);
			}
		} else {
			for (int i = 0; i < this.loadingText.length(); i++) {
				g.setColor(0xfff8af);
				GameUtils.drawStyledText(g, this.loadingText.substring(i, i + 1), 2 + i * letterSpacing,
						320 - GameConstants.letterBounce[this.revealIndex - i], 36, 0xf5d2d0, 0x624d6f);
			}
		}
	}

	/** 加载画面不响应触控。 */
	public void handlePointer(int x, int y, byte eventType) {
	}

}
