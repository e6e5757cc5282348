package game.screen;

import game.GameConstants;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for a full-screen scene (menu, loading, pause, result, etc).<br>
 * 所有游戏画面的统一接口。每个场景（菜单、暂停、结算等）都实现这个接口，
 * 由当前活动画面接收每帧的 update/draw 以及触控事件。
 */
public interface GameScreen extends GameConstants {

	// ========== 通用的「确认/取消」触控按钮区域 ==========
	// 格式：{left, top, right, bottom, actionId}
	// actionId 0=确认(左), 1=取消(右)
	// 这两个区域在多个画面的弹窗中复用（如暂停菜单、结算画面）。
	static int[][] confirmButtons = { { 2, 204, 31, 228, 0 }, { 211, 204, 238, 229, 1 } };

	// ========== 屏幕底部左右两角的触控按钮区域 ==========
	// 格式同上，actionId 0=左下角, 1=右下角。
	static int[][] navButtons = { { 1, 295, 32, 320, 0 }, { 209, 293, 240, 320, 1 } };

	/** Screen is being shown; reset its state. 画面进入时调用（重置状态）。 */
	public void enter();

	/** Per-frame state update. 每帧状态更新。 */
	public void update();

	/** Render the screen. 绘制画面。 */
	public void draw(Graphics g);

	/** Screen is leaving. 画面离开时调用。 */
	public void release();

	/** Translate a touch point into a screen action. 将触控点转换为画面动作。 */
	public void handlePointer(int x, int y, byte type);

}
