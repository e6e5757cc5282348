/*
 * Toggles the shared SoundManager.soundEnabled flag and shows its state as "Music On" or "Music
 * Off". The confirm key or the bottom-left corner button toggles it, and the back key or the
 * bottom-right corner button returns to screen 2.
 */
package game.screen;

import com.valvotia.sound.SoundManager;
import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;

import game.GameCanvas;
import game.GameUtils;
import game.key.KeyInput;

import javax.microedition.lcdui.Graphics;

/**
 * Options dialog for toggling music on/off.<br>
 * 选项设置画面。提供音乐开关。
 */
public class OptionScreen implements GameScreen {

	/** 单例引用。 */
	private static OptionScreen instance;
	/** 标题栏精灵。 */
	private AnimSprite titleBar = new AnimSprite(3, 1);
	/** "OPTION" 标题文本。 */
	private TextBox titleLabel = new TextBox(3, 3);
	/** 音乐开关状态文本（"Music On" / "Music Off"）。 */
	private TextBox musicLabel;

	private OptionScreen() {
		titleLabel.setFontId((byte) 0);
		titleLabel.setText("OPTION");
		musicLabel = new TextBox(3, 2);
		musicLabel.setFontId((byte) 0);
	}
	
	public static OptionScreen getInstance() {
		if (instance == null) {
			instance = new OptionScreen();
		}
		return instance;
	}

	// 选项页面逻辑：返回键回主菜单，确认键切换音乐开关。
	public void update() {
		if (KeyInput.isPressed(8192)) {
			GameCanvas.setScreen(2);
		} else if (KeyInput.isPressed(20480)) {
			SoundManager.soundEnabled = !SoundManager.soundEnabled;
			refreshMusicLabel();
		}
	}

	public void release() {
	}

	/**
	 * The label text follows the flag, so this runs after each toggle and on enter, because the
	 * flag is static and may change while the screen is away.
	 */
	private void refreshMusicLabel() {
		if (SoundManager.soundEnabled) {
			musicLabel.setText("Music On");
		} else {
			musicLabel.setText("Music Off");
		}
	}

	public void enter() {
		refreshMusicLabel();
	}

	public void draw(Graphics g) {
		GameCanvas.fillScreen(g, 0x000000);
		titleBar.render(g);
		titleLabel.drawText(g);
		musicLabel.drawText(g);
	}

	public void handlePointer(int x, int y, byte eventType) {
		if (eventType != 0) {
			return;
		}
		// Only event type 0 reaches here; the left corner toggles the flag and the right corner
		// leaves.
		if (GameUtils.pointInRect(x, y, navButtons[0])) {
			SoundManager.soundEnabled = !SoundManager.soundEnabled;
			refreshMusicLabel();
		} else if (GameUtils.pointInRect(x, y, navButtons[1])) {
			GameCanvas.setScreen(2);
		}
	}

}
