/*
 * Plays the intro as a sequence of text lines that fade in, hold and fade out one after another,
 * then opens screen 3. enter splits the story text from the text resources on "|" and loads the
 * story image, which draw shows only while the third line is up. update steps the fade, and the
 * back key or a pointer event in the bottom-right corner skips straight to screen 3.
 */
package game.screen;

import com.valvotia.font.SystemFont;

import game.GameCanvas;
import game.GameUtils;
import game.key.KeyInput;
import game.util.TextResources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro story slides that fade through text lines.<br>
 * 剧情介绍画面。文字逐行淡入淡出，第三行时显示故事图片。
 * 按返回键或点右下角跳过。
 */
public class StoryScreen implements GameScreen {

	/** 故事图片。 */
	private Image storyImage;
	/** 面板宽度（= 240px）。 */
	private int panelWidth;
	/** 文字 Y 坐标（320 - 图片高度 - 字体高度）。 */
	private int textY;
	/** 图片高度。 */
	private int imageHeight;
	/** 边距（= 5px）。 */
	private int margin;
	/** 文字底边坐标（textY + imageHeight）。 */
	private int textBottom;

	/** 完整的英文故事文本。 */
	private String fullStory = "The deadly G-virus continues to spread. More and more humans have turned into zombies. Plants have even mutated. The marshes of Arcadia are the last virus-free enclave. The few remaining humans have taken refuge in these dark and seemingly ghostly marshes. But the zombie army, led by the persistent yet incredibly stupid (but the biggest-of-the-biggest big boss zombies) General Dumbkopf, is on the march towards Arcadia and prepared to overrun the last of humankind. The outlook is grim. Humankind’s only defense is a group of human-friendly, zombie-hating mutated plants. These plants have a grudge – and they want to kick some zombie butt. The forces are ready. The lines are drawn. It’s time to fight and defend humanity!";

	/** 开场文本（以 "|" 分行），进入时从文本资源重新加载。 */
	private String introText = "In AD 2723 | The deadly G-virus continues to spread | Zombies is coming...";

	/** 分行后的文本。 */
	private String[] lines;
	/** 每帧亮度变化量。 */
	private int fadeFactor;
	/** 当前亮度（0~255，用于计算文字颜色）。 */
	private int alpha;
	/** 当前显示的行索引。 */
	private int lineIndex;
	/** 阶段：0=淡入并停留, 1=淡出。 */
	private byte phase;
	/** 停留帧计数。 */
	private int pause;

	public void update() {
		// Phase 0 lowers alpha by 20 each frame, from 255 to 0 in 13 frames, and lasts 40 frames
		// in all. Phase 1 then raises alpha back to 255 in 13 frames, after which the last line
		// leaves the screen and any other line moves on.
		if (this.phase == 0) {
			this.pause++;
			this.alpha -= this.fadeFactor;
			if (this.alpha <= 0) {
				this.alpha = 0;
			}
			if (this.pause >= 40) {
				this.phase = 1;
				this.pause = 0;
			}
		} else if (this.phase == 1) {
			this.alpha += this.fadeFactor;
			if (this.alpha >= 255) {
				this.alpha = 255;
				if (this.lineIndex >= this.lines.length - 1) {
					GameCanvas.setScreen(3);
				} else {
					this.lineIndex++;
					this.phase = 0;
				}
			}
		}
		if (KeyInput.isPressed(8192)) {// 返回键跳过
			GameCanvas.setScreen(3);
		}
	}

	public void release() {
		storyImage = null;
	}

	public void enter() {
		this.introText = TextResources.getInstance().get("GAME_STORY");
		this.lines = GameUtils.splitString(this.introText, "|");
		this.lineIndex = 0;
		this.pause = 0;
		this.phase = 0;
		this.alpha = 255;
		this.fadeFactor = 20;
		this.storyImage = GameUtils.loadImage("story");
		int imageHeight = this.storyImage.getHeight();
		this.margin = 5;
		this.imageHeight = imageHeight;
		this.panelWidth = 240;
		// Text Y sits one font-1 character height above a band as tall as the image at the bottom
		// of the 320-pixel screen.
		this.textY = 320 - imageHeight - SystemFont.charHeight((byte) 1);
		this.textBottom = imageHeight + this.textY;
		KeyInput.reset();
	}

	public void draw(Graphics g) {
		GameCanvas.fillScreen(g, 0x000000);
		if (this.lineIndex == 2) {
			g.drawImage(this.storyImage, 120, 0, 17);
		}
		// Inverting the grey gives black text at alpha 255 (low 24 bits 0x000000) and white at
		// alpha 0 (0xFFFFFF), so a low alpha means visible text on the black fill.
		int textColor = ~(this.alpha << 16 | this.alpha << 8 | this.alpha);
		GameUtils.drawStyledText(g, this.lines[this.lineIndex], 120, 160, 33, textColor, 0x000000);
		g.setClip(0, 0, 240, 320);
		String skip = TextResources.getInstance().get("GAME_STORY_SKIP");
		SystemFont.drawString(skip, (byte) 1, 240 - SystemFont.stringWidth(skip, (byte) 1),
				320 - GameCanvas.font.getHeight(), g);
	}

	public void handlePointer(int x, int y, byte eventType) {
		// 右下角"跳过"区域
		if (x >= 190 && x <= 240 && y >= 280 && y <= 320) {
			// Any pointer event type counts here, so a press or a release inside x 190–240, y
			// 280–320 skips the story.
			GameCanvas.setScreen(3);
		}
	}

}
