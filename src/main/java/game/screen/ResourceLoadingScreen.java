package game.screen;

import com.valvotia.mdl.ani.AnimationSet;
import com.valvotia.mdl.map.MapData;
import com.valvotia.mdl.map.MapManager;
import com.valvotia.res.ResourceManager;

import game.GameCanvas;
import game.GameConstants;
import game.GameUtils;
import game.util.TextResources;

import javax.microedition.lcdui.Graphics;

/**
 * Loads level resources on a background thread while displaying an animated loading text.<br>
 * 资源加载画面。在后台线程执行 advanceLoad() 逐步加载关卡资源（地图、动画、进度），
 * 界面显示加载动画（文字逐个弹跳）。
 */
public class ResourceLoadingScreen implements GameScreen {

	/** 单例引用。 */
	private static ResourceLoadingScreen instance;

	public static ResourceLoadingScreen getInstance() {
		if (instance == null) {
			instance = new ResourceLoadingScreen();
		}
		return instance;
	}

	/** 加载进度步数（1~5，达到 100 表示加载完成）。 */
	private volatile int loadStep;
	/** 文字弹跳动画索引。 */
	private int revealIndex;
	/** 加载提示文本。 */
	private String loadingText;

	/** 启动后台加载线程（循环调用 advanceLoad() 直到完成，每步至少 20ms）。 */
	private void startLoadThread() {
		// Loading runs off the UI thread so that update and draw keep animating the text. The steps
		// are synchronized: a load started while another thread still runs (the screen entered
		// twice in one frame, or again before the last thread's final sleep ended) takes its
		// steps in turn with that thread, never beside it.
		new Thread() {
			public void run() {
				try {
					long start;
					long elapsed;
					while (loadStep < 100) {
						start = System.currentTimeMillis();
						advanceLoad();
						elapsed = System.currentTimeMillis();
						// Each step takes at least 20ms; for example, a step that takes 5ms is
						// followed by a 15ms sleep.
						if (elapsed - start < 20) {
							Thread.sleep(20 - (elapsed - start));
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	/** 每次调用加载下一阶段资源。返回当前加载步数。 */
	private synchronized int advanceLoad() {
		// The steps run in a fixed order: release, map, animation indices, animations, level data.
		// Step 4 reads the levelAnimIds that step 3 sets.
		this.loadStep++;
		if (this.loadStep == 1) {// 释放资源
			GameCanvas.releaseResources(false);
		} else if (this.loadStep == 2) {// 读取地图
			MapData.getInstance().load(GameCanvas.levelIndex, "/bin/map.bin");
			MapManager.getInstance().setMap(MapData.getInstance());
		} else if (this.loadStep == 3) {// 读取动画集索引
			GameCanvas.levelAnimIds = AnimationSet.getAnimIndices(GameCanvas.levelIndex);
		} else if (this.loadStep == 4) {// 读取动画
			AnimationSet.load("/bin/animation.bin", GameCanvas.levelAnimIds, ResourceManager.animSets,
					ResourceManager.sprites);
			AnimationSet.resetAnimations(ResourceManager.animSets);
		} else if (this.loadStep == 5) {// 读取关卡数据
			game.Progress.loadLevel(GameCanvas.levelIndex);
			ResourceManager.loadLevel(GameCanvas.levelIndex);
			// Jumping to 99 means the next increment reaches 100, which ends the thread loop, and
			// then update switches to the next screen.
			this.loadStep = 99;
		}
		return this.loadStep;
	}

	/** 每帧更新：弹跳动画步进；加载完成时调用 updateState() 进入下一画面。 */
	public void update() {
		this.revealIndex++;
		// After the last entry of letterBounce, revealIndex is set back to the text length, so the
		// bounce wave starts again with the first letter.
		if (this.revealIndex > GameConstants.letterBounce.length - 1) {
			this.revealIndex = this.loadingText.length();
		}
		if (this.loadStep >= 100) {// 加载完成
			GameCanvas.updateState();
		}
	}

	/** 离开时重置 stateCode。 */
	public void release() {
		// The state code is cleared when this screen is left.
		GameCanvas.stateCode = 0;
	}

	/** 进入时重置状态：获取加载文字、重置 loadStep，启动异步加载线程。 */
	public void enter() {
		this.loadingText = TextResources.getInstance().get("GAME_LOADING");
		this.loadStep = 0;
		// Starting at the text length keeps every draw index revealIndex - i at 1 or more.
		this.revealIndex = this.loadingText.length();
		startLoadThread();
	}

	/** 绘制加载提示文本（字符逐个弹跳）。 */
	public void draw(Graphics g) {
		GameCanvas.fillScreen(g, 0x000000);
		for (int i = 0; i < this.loadingText.length(); i++) {
			g.setColor(0xfff8af);
			// The letterBounce index revealIndex - i shifts with each letter, so the letters rise
			// one after another.
			GameUtils.drawStyledText(g, this.loadingText.substring(i, i + 1), 2 + i * letterSpacing,
					320 - GameConstants.letterBounce[this.revealIndex - i], 36, 0xf5d2d0, 0x624d6f);
		}
	}

	/** 加载画面不响应触控。 */
	public void handlePointer(int x, int y, byte eventType) {
	}

}
