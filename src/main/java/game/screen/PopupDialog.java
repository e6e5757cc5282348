package game.screen;

import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;

import game.key.KeyInput;

import javax.microedition.lcdui.Graphics;

/**
 * Generic confirmation popup with a message and confirm/cancel actions, used by game screens.<br>
 * 通用确认弹窗组件。被暂停画面、结算画面等复用，
 * 提供 isConfirmPressed()/isCancelPressed() 查询方法。
 */
public class PopupDialog {

	/** 背景精灵。 */
	private AnimSprite background = new AnimSprite(9, 1);
	/** 弹窗文本框。 */
	private TextBox messageLabel = new TextBox(9, 2);
	/** 弹窗消息文本。 */
	private String message;

	/**
	 * The message is set once here; each new text needs a new dialog.
	 */
	public PopupDialog(String text) {
		this.message = text;
		this.messageLabel.setFontId((byte) 1);
		this.messageLabel.setText(this.message);
	}

	/** 确认键是否按下。 */
	public boolean isConfirmPressed() {
		// This reads the same confirm key code (20480) that the screens use, so a press is seen by
		// both the dialog and the screen on the same frame.
		return KeyInput.isPressed(20480);
	}

	/** 取消键是否按下。 */
	public boolean isCancelPressed() {
		return KeyInput.isPressed(8192);
	}

	public void draw(Graphics g) {
		this.background.render(g);
		this.messageLabel.drawText(g);
	}

}
