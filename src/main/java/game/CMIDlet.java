/*
 * Entry point of the program: startApp builds the one GameCanvas on its first call and shows
 * either the splash or the game, pauseApp sends hideNotify to whichever of the two startApp would
 * show, and destroyApp clears both statics.
 */
package game;

import game.key.KeyInput;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet
extends MIDlet {
    public static CMIDlet instance = null;
    public static GameCanvas gameScreen = null;

    public CMIDlet() {
        instance = this;
    }

    @Override
    public void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameCanvas();
        }
        // pauseApp uses the same test, so the screen that gets paused is the screen that startApp
        // shows.
        if (GameCanvas.logoPending && GameCanvas.startupPending) {
            if (GameCanvas.splashScreen != null) {
                Display.getDisplay(CMIDlet.instance).setCurrent(GameCanvas.splashScreen);
            } else {
                Display.getDisplay(CMIDlet.instance).setCurrent(gameScreen);
            }
        } else {
            Display.getDisplay(CMIDlet.instance).setCurrent(gameScreen);
        }
        KeyInput.reset();
    }

    @Override
    public void pauseApp() {
        if (GameCanvas.logoPending && GameCanvas.startupPending && GameCanvas.splashScreen != null) {
            GameCanvas.splashScreen.hideNotify();
        } else {
            gameScreen.hideNotify();
        }
    }

    @Override
    public void destroyApp(boolean v) {
        // instance is read before it is cleared, so notifyDestroyed runs on this MIDlet.
        instance.notifyDestroyed();
        CMIDlet.instance = null;
        gameScreen = null;
    }
}
