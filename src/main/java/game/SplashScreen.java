/*
 * A full-screen canvas that plays the startup sequence on its own thread, which the constructor
 * starts. The sequence is three 500 ms splash ticks with the game logo and stars, then an optional
 * sound question that waits for a key or a tap, then a logo animation. After that, run's finally
 * block gives the display to GameCanvas and frees the images and the player. Static flags select
 * the phase for both run and paint, and the pause flag is shared with GameCanvas.
 */
package game;

import com.valvotia.sound.SoundManager;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class SplashScreen
extends Canvas
implements Runnable {
    private int width;
    private int height;
    /**
     * Height as the caller gave it. It is kept because a 307-pixel screen is laid out as 320,
     * while the sound-question image is anchored to this real bottom.
     */
    private int originalHeight;
    private MIDlet midlet;
    private Displayable nextDisplayable;
    /**
     * Gates playSound; keyPressed sets it from the sound answer combined with wideScreen.
     */
    public static boolean sfxEnabled = false;
    private static boolean logoPlaying = true;
    private static boolean splashPhase = true;
    public static boolean soundAsk = false;
    public static boolean running = true;
    private boolean wideScreen;
    /**
     * Number of stars drawn from the left half of starImage, read from the gplus-star property.
     * When the property is absent this is 0, and then the logo is centred and no stars are drawn.
     */
    private int starRating;
    /**
     * Values 0, 1 and 2 select MIDI, WAV or MP3; the value is read from gplus-sound.
     */
    private int soundType = 0;
    private Player player;
    private Image background;
    private Image smallLogo;
    private Image[] logos;
    private Image gameLogo;
    private Image soundAskImage;
    private Image starImage;
    private Image logoPartA;
    private Image logoPartB;
    private static Image moreGameImage;
    private int logoX;
    private int logoY;
    private int gap;
    private int offsetS;
    private int offsetR;
    public static boolean paused;
    int tickCount = 0;
    private volatile Thread thread;
    long lastFrameTime = 0;
    private static int frameDelay = 40;
    private static int frameIndex = 0;
    /**
     * Centre x of the three logo slots; loadImages overwrites these for screens 240, 320 or 208
     * pixels high.
     */
    int[] logoXs = new int[]{35, 88, 140};
    int[] offsetsA = new int[]{16, 14, 5, 1, -3, -2, 2};
    int[] offsetsB = new int[]{16, 12, 2, -8, -12};
    int[] frames = new int[]{18, 15, -2, 0};
    int titleY = 72;
    /**
     * Wide-screen animation with one row per frame. Each row has three (kind, y offset) pairs for
     * the logo slots, then the frame's delay in ms at index 6. Kind -1 hides the slot, 3 and 4
     * move it to the first or third slot x, 5 draws a logo part chosen by the offset, and any
     * other kind indexes logos. Example: row 0 shows logos 2, 0 and 1 at offset 2 for 500 ms.
     */
    int[][] animScript = new int[][]{{2, this.offsetsA[6], 0, this.offsetsA[6], 1, this.offsetsA[6], 500}, {2, this.offsetsA[2], 0, this.offsetsA[2], 1, this.offsetsA[2], this.frameDelay}, {2, this.offsetsA[1], 0, this.offsetsA[1], 1, this.offsetsA[1], this.frameDelay}, {2, this.offsetsA[0], 0, this.offsetsA[0], 1, this.offsetsA[0], this.frameDelay, 2}, {-1, this.frames[0], -1, this.frames[0], -1, this.frames[0], this.frameDelay}, {-1, this.frames[0], 5, this.frames[0], -1, this.frames[0], this.frameDelay}, {-1, this.frames[0], 5, this.frames[1], -1, this.frames[0], this.frameDelay}, {-1, this.frames[0], 5, this.frames[2], -1, this.frames[0], this.frameDelay}, {-1, this.frames[0], 5, this.frames[3], -1, this.frames[0], this.frameDelay}, {-1, this.frames[0], 5, this.frames[0], -1, this.frames[0], this.frameDelay}, {-1, this.frames[0], 5, this.frames[1], 5, this.frames[0], this.frameDelay, 1}, {-1, this.frames[0], 5, this.frames[2], 5, this.frames[1], this.frameDelay}, {5, this.frames[0], 5, this.frames[3], 5, this.frames[2], this.frameDelay}, {5, this.frames[1], 5, this.frames[0], 5, this.frames[3], this.frameDelay}, {5, this.frames[2], 5, this.frames[1], 5, this.frames[0], this.frameDelay}, {5, this.frames[3], 5, this.frames[2], 5, this.frames[1], this.frameDelay}, {5, this.frames[0], 5, this.frames[3], 5, this.frames[2], this.frameDelay}, {5, this.frames[1], 5, this.frames[0], 5, this.frames[3], this.frameDelay}, {5, this.frames[2], 2, this.offsetsA[0], 5, this.frames[0], this.frameDelay}, {5, this.frames[3], 2, this.offsetsA[1], 5, this.frames[1], this.frameDelay}, {5, this.frames[0], 2, this.offsetsA[2], 5, this.frames[2], this.frameDelay}, {5, this.frames[1], 2, this.offsetsA[3], 5, this.frames[3], this.frameDelay}, {5, this.frames[2], 2, this.offsetsA[4], 5, this.frames[0], this.frameDelay}, {5, this.frames[3], 2, this.offsetsA[5], 5, this.frames[1], this.frameDelay}, {3, this.offsetsA[0], 2, this.offsetsA[6], 5, this.frames[2], this.frameDelay}, {3, this.offsetsA[1], 2, this.offsetsA[6], 5, this.frames[3], this.frameDelay}, {3, this.offsetsA[2], 2, this.offsetsA[6], 5, this.frames[0], this.frameDelay}, {3, this.offsetsA[3], 2, this.offsetsA[6], 5, this.frames[1], this.frameDelay}, {3, this.offsetsA[4], 2, this.offsetsA[6], 5, this.frames[2], this.frameDelay}, {3, this.offsetsA[5], 2, this.offsetsA[6], 5, this.frames[3], this.frameDelay}, {4, this.offsetsA[0], 2, this.offsetsA[6], 3, this.offsetsA[6], this.frameDelay}, {4, this.offsetsA[1], 2, this.offsetsA[6], 3, this.offsetsA[6], this.frameDelay}, {4, this.offsetsA[2], 2, this.offsetsA[6], 3, this.offsetsA[6], this.frameDelay}, {4, this.offsetsA[6], 2, this.offsetsA[6], 3, this.offsetsA[6], 1000}};

    /**
     * Construction starts everything: the canvas becomes current and the thread starts. soundAsk
     * is stored before loadImages, which loads the question image only when it is set. A
     * non-numeric property makes parseInt throw out of the constructor.
     */
    public SplashScreen(MIDlet midlet, Displayable displayable, int width, int height, boolean soundAsk) {
        running = true;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.nextDisplayable = displayable;
        SplashScreen.soundAsk = soundAsk;
        String val = midlet.getAppProperty("gplus-star");
        this.starRating = val == null ? 0 : Integer.parseInt(val.trim());
        String snd = midlet.getAppProperty("gplus-sound");
        this.soundType = snd == null ? this.soundType : Integer.parseInt(snd.trim());
        this.width = width;
        this.height = height;
        this.originalHeight = height;
        if (this.height == 307) {
            this.height = 320;
        }
        // Screens taller than 200 pixels get the scripted six-image animation and sound; smaller
        // ones show three logos in turn.
        this.wideScreen = this.height > 200;
        this.loadImages();
        this.initSound();
        Display.getDisplay(midlet).setCurrent(this);
        this.thread = new Thread(this);
        this.thread.start();
    }

    @Override
    protected void pointerReleased(int x, int y) {
        if (soundAsk) {
            if (x < 23 && y > this.height - 33) {
                this.keyPressed(-6);
            } else if (x > this.width - 23 && y > this.height - 33) {
                this.keyPressed(-7);
            }
        }
    }

    @Override
    public void hideNotify() {
        paused = true;
    }

    @Override
    public void showNotify() {
    }

    @Override
    public void keyPressed(int keyCode) {
        // While paused, only these four codes resume, and they clear GameCanvas's pause flag too;
        // all other keys are ignored.
        if (paused) {
            if (keyCode == -5 || keyCode == -103 || keyCode == 103 || keyCode == 53) {
                paused = false;
                GameCanvas.paused = false;
            }
        } else if (soundAsk) {
            // Either answer ends the question and starts the logo phase. The first group of keys
            // turns both SoundManager switches on and the second turns them off.
            if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
                // sfxEnabled is wideScreen for this answer and its negation for the other one.
                // playSound also requires wideScreen, so sound plays only on a wide screen after
                // this answer.
                sfxEnabled = this.wideScreen;
                logoPlaying = true;
                soundAsk = false;
                SoundManager.soundEnabled = true;
                SoundManager.secondaryEnabled = true;
            } else if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
                sfxEnabled = !this.wideScreen;
                logoPlaying = true;
                soundAsk = false;
                SoundManager.soundEnabled = false;
                SoundManager.secondaryEnabled = false;
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        if (paused) {
            this.drawHint(g, this.width, this.height);
            return;
        }
        if (splashPhase || soundAsk) {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            // Anchor 20 is TOP|LEFT. Vertically the position is (height/2 - logoHeight) >> 1, for
            // example (160-60)>>1 = 50 on a 320-high screen with a 60-pixel logo.
            g.drawImage(this.gameLogo, this.width - this.gameLogo.getWidth() >> 1, this.height / 2 - this.gameLogo.getHeight() >> 1, 20);
            if (this.starRating == 0) {
                g.drawImage(this.wideScreen ? this.logos[2] : this.smallLogo, this.width >> 1, this.logoY, 17);
            } else {
                g.drawImage(this.wideScreen ? this.logos[2] : this.smallLogo, this.logoX, this.logoY, 20);
                int y = this.logoY + ((this.wideScreen ? this.logos[2].getHeight() : this.smallLogo.getHeight()) - this.starImage.getHeight() >> 1);
                for (int i = 0; i < 5; ++i) {
                    // Each star advances by gap plus half the star image width. The first
                    // starRating stars show the left half of starImage and the rest show the right
                    // half. Example: rating 3 uses the left half for stars 0-2 and the right half
                    // for 3 and 4.
                    this.drawStar((this.wideScreen ? this.logos[2].getWidth() : this.smallLogo.getWidth()) + this.logoX + this.gap + i * (this.gap + (this.starImage.getWidth() >> 1)), y, i >= this.starRating ? this.starImage.getWidth() >> 1 : 0, 0, g);
                }
            }
            if (!GameCanvas.splashFlag) {
                g.drawImage(this.soundAskImage, 0, this.originalHeight - this.soundAskImage.getHeight(), 20);
            }
        } else if (logoPlaying) {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            if (this.wideScreen) {
                this.drawLogos(g);
            } else {
                g.drawImage(this.logos[frameIndex], this.width - this.logos[frameIndex].getWidth() >> 1, this.height - this.logos[frameIndex].getHeight() >> 1, 20);
            }
        } else {
            // Once the logos are done, the clip area stays black until the hand-off in run.
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    public synchronized void stopThread() {
        if (this.thread != null) {
            this.thread = null;
        }
    }

    @Override
    public void run() {
        try {
            // A thread started while paused exits at once; the finally block still hands off to
            // the game.
            if (paused) {
                return;
            }
            int timer = 0;
            // Three 500 ms passes, about 1.5 s in all, then splashPhase turns false.
            while (splashPhase) {
                if (paused) continue;
                this.requestRepaint(-1);
                Thread.sleep(500L);
                splashPhase = ++timer < 3;
            }
            while (soundAsk) {
                if (paused) continue;
                this.requestRepaint(-1);
                Thread.sleep(200L);
            }
            while (logoPlaying) {
                if (paused) continue;
                if (this.wideScreen) {
                    // frameIndex is 0 only on the first wide-screen frame, so the sound starts
                    // once, together with the animation.
                    if (frameIndex == 0) {
                        this.playSound();
                    }
                    this.requestRepaint(-1);
                    // serviceRepaints inside requestRepaint has already painted this frame, so the
                    // frame stays on screen for its scripted delay.
                    Thread.sleep(this.animScript[frameIndex][6]);
                    ++frameIndex;
                    // After the scripted sleep, frames are also kept at least frameDelay (40 ms)
                    // apart by the clock. The first frame only records the time.
                    if (this.lastFrameTime == 0) {
                        this.lastFrameTime = System.currentTimeMillis();
                    } else {
                        // Example: if 25 ms have passed since the previous timestamp, the thread
                        // sleeps another 15 ms.
                        long delay = System.currentTimeMillis() - this.lastFrameTime;
                        if (delay < frameDelay) {
                            Thread.sleep(frameDelay - delay);
                        }
                        this.lastFrameTime = System.currentTimeMillis();
                    }
                    if (frameIndex >= this.animScript.length) {
                        logoPlaying = false;
                    }
                    continue;
                }
                this.requestRepaint(-1);
                Thread.sleep(1000L);
                if (++frameIndex < this.logos.length) continue;
                logoPlaying = false;
            }
        }
        catch (Exception e) {
        }
        finally {
            // This runs however run ends, including the early return or an exception, so startup
            // is always marked done. The game takes over whenever a next displayable was given:
            // setScreen(0) runs before the canvas becomes current, and resources are freed only
            // after the switch.
            this.stopThread();
            GameCanvas.startupPending = false;
            running = false;
            if (this.nextDisplayable != null) {
                running = false;
                GameCanvas.setScreen(0);
                Display.getDisplay(this.midlet).setCurrent(GameCanvas.instance);
                GameCanvas.paused = false;
                this.releaseResources();
                System.gc();
            }
        }
    }

    /**
     * Wide screens load six numbered logos, the background and two logo parts; other screens load
     * three logos and the small logo. A failed load jumps to the empty catch, so fields assigned
     * after it stay unset.
     */
    public void loadImages() {
        try {
            this.starImage = Image.createImage("/bin/gplus/star.png");
            this.gameLogo = Image.createImage("/bin/gplus/gameLogo.png");
            if (soundAsk) {
                this.soundAskImage = Image.createImage("/bin/gplus/soundAsk.png");
            }
            this.logos = new Image[this.wideScreen ? 6 : 3];
            for (int i = 0; i < this.logos.length; ++i) {
                this.logos[i] = Image.createImage("/bin/gplus/logo" + i + ".png");
            }
            if (this.wideScreen) {
                this.background = Image.createImage("/bin/gplus/bg.png");
                this.logoPartA = Image.createImage("/bin/gplus/logo51.png");
                this.logoPartB = Image.createImage("/bin/gplus/logo52.png");
                // Per-height layouts. The 208 layout applies only to a 208-wide screen and leaves
                // both offsets at 0. Any other height keeps the default slot positions and zero
                // offsets.
                switch (this.height) {
                    case 240: {
                        this.logoXs[0] = 60;
                        this.logoXs[1] = 161;
                        this.logoXs[2] = 251;
                        this.offsetS = 20;
                        this.offsetR = 0;
                        break;
                    }
                    case 320: {
                        this.logoXs[0] = 49;
                        this.logoXs[1] = 120;
                        this.logoXs[2] = 190;
                        this.offsetS = 58;
                        this.offsetR = 38;
                        break;
                    }
                    case 208: {
                        if (this.width != 208) break;
                        this.logoXs[0] = 46;
                        this.logoXs[1] = 102;
                        this.logoXs[2] = 165;
                    }
                }
            } else {
                this.smallLogo = Image.createImage("/bin/gplus/logoo.png");
            }
            // Centres the combined width of the logo and five half-width stars with their gaps.
            this.logoX = this.width - 5 * (this.gap + this.starImage.getWidth() / 2) - this.logos[2].getWidth() - this.gap >> 1;
            this.logoY = this.height >> 1;
            this.gap = 2;
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    public void initSound() {
        // A player is prepared only when the question will be asked on a wide screen. soundType
        // values outside 0..2 create no player.
        if (soundAsk && this.wideScreen) {
            try {
                switch (this.soundType) {
                    case 0: {
                        this.player = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/bin/gplus/sound1.mid"), "audio/midi");
                        break;
                    }
                    case 1: {
                        this.player = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/bin/gplus/sound1.wav"), "audio/x-wav");
                        break;
                    }
                    case 2: {
                        this.player = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/bin/gplus/sound1.mp3"), "audio/mpeg");
                        break;
                    }
                }
                // Realizing and prefetching here leaves less work for start on the first animation
                // frame.
                this.player.realize();
                this.player.prefetch();
            }
            catch (Exception e) {
                // empty catch block
            }
        }
    }

    public void playSound() {
        // Sets volume 100 when the player offers a VolumeControl, then starts playback and yields
        // the thread.
        if (sfxEnabled && this.wideScreen) {
            try {
                if (this.player != null) {
                    VolumeControl vc = (VolumeControl)this.player.getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(100);
                    }
                    this.player.start();
                    Thread.yield();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
        }
    }

    public void releaseResources() {
        this.gameLogo = null;
        this.soundAskImage = null;
        this.starImage = null;
        this.background = null;
        for (int i = 0; i < this.logos.length; ++i) {
            this.logos[i] = null;
        }
        this.logos = null;
        this.logoPartA = null;
        this.logoPartB = null;
        this.smallLogo = null;
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.close();
                this.player = null;
            }
            catch (Exception e) {
                // empty catch block
            }
        }
    }

    private void drawLogos(Graphics g) {
        if (this.wideScreen) {
            g.drawImage(this.background, 0, 0, 0);
            for (int i = 0; i < 3; ++i) {
                if (this.animScript[frameIndex][i * 2] == -1) continue;
                int x = this.logoXs[i];
                if (this.animScript[frameIndex][i * 2] == 3) {
                    x = this.logoXs[0];
                } else if (this.animScript[frameIndex][i * 2] == 4) {
                    x = this.logoXs[2];
                }
                // Kind 5 picks by offset: frames[0] draws logoPartA, frames[1] draws logos[5] at
                // the base height, frames[2] draws logoPartB, and frames[3] draws nothing. Parts A
                // and B use anchor 0x11 (HCENTER|TOP) and shift slots 1 and 2 left by one pixel.
                if (this.animScript[frameIndex][i * 2] == 5) {
                    int[] offset = new int[]{0, -1, -1};
                    if (this.animScript[frameIndex][i * 2 + 1] == this.frames[0]) {
                        g.drawImage(this.logoPartA, x + offset[i], 73 + this.offsetR, 0x11);
                        continue;
                    }
                    if (this.animScript[frameIndex][i * 2 + 1] == this.frames[1]) {
                        g.drawImage(this.logos[this.animScript[frameIndex][i * 2]], x, 100 + this.offsetS, 3);
                        continue;
                    }
                    if (this.animScript[frameIndex][i * 2 + 1] != this.frames[2]) continue;
                    g.drawImage(this.logoPartB, x + offset[i], 72 + this.offsetR, 0x11);
                    continue;
                }
                // Anchor 3 is HCENTER|VCENTER. Example: kind 2 with offset 2 on a 320-high screen
                // centres logos[2] at y 2+100+58 = 160.
                g.drawImage(this.logos[this.animScript[frameIndex][i * 2]], x, this.animScript[frameIndex][i * 2 + 1] + 100 + this.offsetS, 3);
            }
        }
    }

    /**
     * Screen 0 repaints from the top of the question image down half the height; any other value
     * repaints the whole screen, and run always passes -1. serviceRepaints makes paint finish
     * before this returns.
     */
    public void requestRepaint(int screen) {
        int y = 0;
        int x = 0;
        int height = 0;
        int width = 0;
        switch (screen) {
            case 0: {
                y = this.height - this.soundAskImage.getHeight();
                width = this.width;
                height = this.height >> 1;
                x = 0;
                break;
            }
            default: {
                y = 0;
                x = 0;
                width = this.width;
                height = this.height;
            }
        }
        this.repaint(x, y, width, height);
        this.serviceRepaints();
    }

    /**
     * Clips to half the star image's width so only one half shows: offsetX 0 shows the left half
     * and half the width shows the right half. The clip is then reset to the full screen.
     */
    private void drawStar(int x, int y, int offsetX, int offsetY, Graphics g) {
        g.setClip(x, y, this.starImage.getWidth() >> 1, this.starImage.getHeight());
        g.drawImage(this.starImage, x - offsetX, y - offsetY, 20);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Fills the target area black and draws moreGame.png centred. The image is loaded on first use
     * and cached in a static field.
     */
    public static void drawMoreGame(Graphics g, int targetWidth, int targetHeight, boolean force1, boolean force2) {
        g.setColor(0);
        g.fillRect(0, 0, targetWidth, targetHeight);
        if (moreGameImage == null) {
            try {
                moreGameImage = Image.createImage("/bin/gplus/moreGame.png");
            }
            catch (Exception e) {
                // empty catch block
            }
        }
        g.drawImage(moreGameImage, targetWidth >> 1, targetHeight >> 1, 3);
    }

    /**
     * Pause hint: the fixed text is drawn in white in the small system font, horizontally centred
     * with its top at mid-height (anchor 17).
     */
    public void drawHint(Graphics g, int w, int h) {
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        g.drawString("\u6309\u4e2d\u95f4\u952e\u62165\u952e\u7ee7\u7eed", w >> 1, h >> 1, 17);
    }
}
