/*
 * Maps a screen id to the GameScreen object that handles it. Most ids return the shared instance
 * from getInstance, so state such as a menu cursor survives between visits. Ids 0 and 16 build a
 * new SceneLoadingScreen or StoryScreen on each call. Any id not listed returns
 * GameCanvas.instance.
 */
package game.screen;

import game.GameCanvas;
import game.GameConstants;

public class ScreenFactory implements GameConstants {
    public static GameScreen createScreen(byte screenId) {
        GameScreen screen = null;
        switch (screenId) {
            case 17: {
                screen = LanguageScreen.getInstance();
                break;
            }
            case 0: {
                screen = new SceneLoadingScreen();
                break;
            }
            case 14: {
                screen = OptionScreen.getInstance();
                break;
            }
            case 2: {
                screen = MainMenuScreen.getInstance();
                break;
            }
            case 7: {
                screen = PauseScreen.getInstance();
                break;
            }
            case 16: {
                screen = new StoryScreen();
                break;
            }
            case 5: {
                screen = GameResultScreen.getInstance();
                break;
            }
            case 9: {
                screen = HelpScreen.getInstance();
                break;
            }
            case 12: {
                screen = LevelSelectScreen.getInstance();
                break;
            }
            case 10: {
                screen = AboutScreen.getInstance();
                break;
            }
            case 6: {
                screen = WinScreen.getInstance();
                break;
            }
            case 3: {
                screen = ResourceLoadingScreen.getInstance();
                break;
            }
            case 13: {
                screen = ModeSelectScreen.getInstance();
                break;
            }
            // This fallback covers every id without a case, such as 1, 4, 8, 11 and 15.
            default: {
                screen = GameCanvas.instance;
            }
        }
        return screen;
    }
}
