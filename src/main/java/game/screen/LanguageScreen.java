/*
 * Lets the player pick one of five languages, then reloads text, fonts and resources plus the HUD
 * images for that language, and moves to screen 2, which ScreenFactory maps to MainMenuScreen. The
 * static selected index is moved by keys in update or set by a tap in handlePointer, and both
 * paths end in applyLanguage. draw and handlePointer each derive the same row layout from the
 * current font height, so changing the spacing in one means changing it in the other.
 */
package game.screen;

import javax.microedition.lcdui.Graphics;

import com.valvotia.font.FontManager;
import com.valvotia.res.ResourceManager;
import com.valvotia.ui.AnimSprite;
import game.GameCanvas;
import game.GameUtils;
import game.object.GameObject;
import game.util.TextResources;
import game.key.KeyInput;

public class LanguageScreen implements GameScreen {
   private AnimSprite languageList = new AnimSprite(10, 1);
   /**
    * Static and public, so the choice outlives this screen; enter resets it to 0 and update wraps
    * it within 0 to 4.
    */
   public static int selected = 0;
   private static LanguageScreen instance;
   public static final String[] languageNames = new String[]{"English", "Français", "Deutsch", "Italiano", "Español"};
   private static int[][] buttonAreas = new int[][]{{50, 66, 195, 99, 0}, {50, 106, 195, 140, 1}, {50, 144, 195, 178, 2}, {50, 183, 195, 214, 3}, {50, 221, 195, 254, 4}};
   /**
    * Only the top and bottom, columns 1 and 3, change; handlePointer rewrites them on every tap
    * from the current font.
    */
   public static int[][] rowAreas = new int[][]{{50, 0, 190, 0}, {50, 0, 190, 0}, {50, 0, 190, 0}, {50, 0, 190, 0}, {50, 0, 190, 0}};

   public static LanguageScreen getInstance() {
      if (instance == null) {
         instance = new LanguageScreen();
      }

      return instance;
   }

   private LanguageScreen() {
      this.languageList.setAnimAction(1);
   }

   @Override
   public void update() {
      // Key 2 moves down and key 1 moves up, wrapping at both ends, so key 2 at 4 gives 0 and key
      // 1 at 0 gives 4.
      if (KeyInput.isPressed(2)) {
         selected++;
         if (selected >= 5) {
            selected = 0;
         }

         this.languageList.setAnimFrame(selected);
      } else if (KeyInput.isPressed(1)) {
         selected--;
         if (selected < 0) {
            selected = 4;
         }

         this.languageList.setAnimFrame(selected);
      } else if (KeyInput.isPressed(20480)) {
         this.applyLanguage();
      }
   }

   // 加载本地化资源
   private void applyLanguage() {
      // None of these reloads is passed the index; only the image switch below reads selected.
      TextResources.getInstance().reload();
      FontManager.reload();
      ResourceManager.load(0);
      // The HUD images of the chosen language replace those the start-up loading put in place.
         switch (selected) {
            case 0:
               GameCanvas.scoreIcon = GameUtils.loadImage("score");
               GameCanvas.waveIcon = GameUtils.loadImage("wave");
               GameCanvas.spareImage = GameUtils.loadImage("en_240");
               break;
            case 1:
               GameCanvas.scoreIcon = GameUtils.loadImage("score");
               GameCanvas.waveIcon = GameUtils.loadImage("wave_fra");
               GameCanvas.spareImage = GameUtils.loadImage("en_240");
               break;
            case 2:
               GameCanvas.scoreIcon = GameUtils.loadImage("score_ger");
               GameCanvas.waveIcon = GameUtils.loadImage("wave_ger");
               GameCanvas.spareImage = GameUtils.loadImage("gr_240");
               break;
            case 3:
               GameCanvas.scoreIcon = GameUtils.loadImage("score_it");
               GameCanvas.waveIcon = GameUtils.loadImage("wave_it");
               GameCanvas.spareImage = GameUtils.loadImage("en_240");
               break;
            case 4:
               GameCanvas.scoreIcon = GameUtils.loadImage("score_sp");
               GameCanvas.waveIcon = GameUtils.loadImage("wave_sp");
               GameCanvas.spareImage = GameUtils.loadImage("sp_240");
         }

      GameCanvas.setScreen(2);
   }

   @Override
   public void release() {
   }

   @Override
   public void enter() {
      selected = 0;
   }

   @Override
   public void draw(Graphics g) {
      GameCanvas.fillScreen(g, 0);
      GameCanvas.fillScreen(g, 0);

      for (int i = 0; i < languageNames.length; i++) {
         int x = 120 - GameCanvas.font.stringWidth(languageNames[i]) / 2;
         // Rows are spaced font height plus 10 and the block is centred on y 160, with each name
         // centred on x 120; with a 20 pixel font the step is 30, the block starts at 160 - 30*5/2
         // = 85 and row 2 sits at 145.
         int y = 160 - (GameCanvas.font.getHeight() + 10) * languageNames.length / 2 + (GameCanvas.font.getHeight() + 10) * i;
         GameObject.drawTextLines(g, languageNames[i], 0, x, y, 3, 1, 10, false, 0, 0);
      }

      int x = 120 - GameCanvas.font.stringWidth(languageNames[selected]) / 2;
      int rightX = 120 + GameCanvas.font.stringWidth(languageNames[selected]) / 2;
      int y = 160 - (GameCanvas.font.getHeight() + 10) * languageNames.length / 2 + (GameCanvas.font.getHeight() + 10) * selected;
      GameObject.drawTextLines(g, "<", 0, x - 20, y, 3, 1, 10, false, 0, 0);
      GameObject.drawTextLines(g, ">", 0, rightX + 20, y, 3, 1, 10, false, 0, 0);
   }

   @Override
   public void handlePointer(int x, int y, byte phase) {
      if (phase == 0) {
         for (int i = 0; i < rowAreas.length; i++) {
            // Each hit rectangle starts half a font height above the y that draw uses for that row
            // and is one font height tall; with a 20 pixel font, row 0 spans 75 to 95.
            int top = 160 - (GameCanvas.font.getHeight() + 10) * languageNames.length / 2 - GameCanvas.font.getHeight() / 2;
            rowAreas[i][1] = (short)(top + (GameCanvas.font.getHeight() + 10) * i);
            rowAreas[i][3] = (short)(top + (GameCanvas.font.getHeight() + 10) * i + GameCanvas.font.getHeight());
            // The first row hit both selects and applies in a single tap.
            if (GameUtils.pointInRect(x, y, rowAreas[i])) {
               selected = i;
               this.applyLanguage();
               break;
            }
         }

         if (GameUtils.pointInRect(x, y, GameScreen.navButtons[0])) {
            this.applyLanguage();
         }
      }
   }
}
