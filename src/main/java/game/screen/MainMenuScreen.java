/*
 * Runs the main menu, with five entries chosen by keys or taps, each leading to another screen, a
 * web page or a confirmation popup. Two flags, continuePrompt and quitConfirm, switch update and
 * handlePointer into dialog mode, where only the popup buttons are read and menu input is ignored.
 * enter loads the background and starts sound 0, and release drops the background, the popups and
 * spareImage and stops that sound, so the two must bracket each visit.
 */
package game.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.valvotia.sound.SoundManager;
import com.valvotia.ui.AnimSprite;
import com.valvotia.ui.TextBox;
import game.CMIDlet;
import game.GameCanvas;
import game.GameUtils;
import game.SaveManager;
import game.key.KeyInput;
import game.util.TextResources;

public class MainMenuScreen implements GameScreen {
   private static MainMenuScreen instance;
   /**
    * Hit rectangles as left, top, right, bottom and the menu index each one picks.
    */
   private static int[][] menuAreas = new int[][]{{131, 127, 231, 154, 0}, {125, 162, 231, 195, 1}, {131, 199, 231, 234, 2}, {123, 237, 231, 272, 3}, {129, 281, 231, 312, 4}};
   private AnimSprite menuList = new AnimSprite(0, 1);
   private TextBox moreGamesLabel;
   private TextBox newGameLabel;
   private TextBox optionsLabel;
   private TextBox quitLabel;
   private TextBox continueLabel;
   /**
    * Kept across visits, because enter restores the sprite frame from it rather than resetting it.
    */
   private int selected;
   private boolean quitConfirm;
   private boolean continuePrompt;
   private PopupDialog quitDialog;
   private PopupDialog continueDialog;
   /**
    * The MAIN_MENU text is split on '|' and parts 0 to 3 become the four captions, so that string
    * needs at least four parts.
    */
   private String[] menuItems = GameUtils.splitString(TextResources.getInstance().get("MAIN_MENU"), "|");
   static Image background;

   private MainMenuScreen() {
      this.menuList.setAnimAction(1);
      this.menuList.setEnabled(true);
      this.continueLabel = new TextBox(0, 2);
      this.continueLabel.setFontId((byte)0);
      this.continueLabel.setText(this.menuItems[0]);
      this.moreGamesLabel = new TextBox(0, 3);
      this.moreGamesLabel.setFontId((byte)0);
      this.moreGamesLabel.setColor(16711680);
      this.moreGamesLabel.setText("更多游戏");
      this.newGameLabel = new TextBox(0, 4);
      this.newGameLabel.setFontId((byte)0);
      this.newGameLabel.setText(this.menuItems[1]);
      this.optionsLabel = new TextBox(0, 5);
      this.optionsLabel.setFontId((byte)0);
      this.optionsLabel.setText(this.menuItems[2]);
      this.quitLabel = new TextBox(0, 6);
      this.quitLabel.setFontId((byte)0);
      this.quitLabel.setText(this.menuItems[3]);
   }

   public static MainMenuScreen getInstance() {
      if (instance == null) {
         instance = new MainMenuScreen();
      }

      return instance;
   }

   @Override
   public void update() {
      // continuePrompt is checked first, so if both flags were set only the continue popup would
      // respond.
      if (this.continuePrompt) {
         if (this.continueDialog.isConfirmPressed()) {
            GameCanvas.stateCode = 1;
            GameCanvas.setScreen(3);
         } else if (this.continueDialog.isCancelPressed()) {
            GameCanvas.setScreen(12);
         }
      } else if (this.quitConfirm) {
         if (this.quitDialog.isConfirmPressed()) {
            GameCanvas.exitPrompt = true;
         } else if (this.quitDialog.isCancelPressed()) {
            this.quitConfirm = false;
         }
      } else {
         // Keys 1 and 2 move the cursor with wrap-around over 0 to 4; key 1 at 0 gives 4.
         if (KeyInput.isPressed(20480)) {
            this.activateSelected();
         } else if (KeyInput.isPressed(1)) {
            this.selected--;
            if (this.selected < 0) {
               this.selected = 4;
            }

            this.menuList.setAnimFrame(this.selected);
         } else if (KeyInput.isPressed(2)) {
            this.selected++;
            if (this.selected > 4) {
               this.selected = 0;
            }

            this.menuList.setAnimFrame(this.selected);
         }
      }
   }

   private void activateSelected() {
      switch (this.selected) {
         case 0:
            // When loading fails, the slots are reset to defaults and the player goes straight to
            // screen 12, LevelSelectScreen, with no popup.
            if (!SaveManager.loadGame()) {
               SaveManager.resetSlots();
               GameCanvas.setScreen(12);
               return;
            }

            // A loaded save with a game in progress asks whether to continue; confirming sets
            // stateCode 1 and opens screen 3, ResourceLoadingScreen, while cancelling opens level
            // select.
            if (SaveManager.getHasSavedGame()) {
               this.continueDialog = new PopupDialog(TextResources.getInstance().get("MAIN_MENU_CONTINUE"));
               this.continuePrompt = true;
            } else {
               GameCanvas.setScreen(12);
            }
            break;
         case 1:
            GameCanvas.openUrl(CMIDlet.instance, GameCanvas.moreGamesUrl);
            break;
         case 2:
            GameCanvas.setScreen(9);
            break;
         case 3:
            GameCanvas.setScreen(10);
            break;
         case 4:
            this.quitConfirm = true;
            // The quit popup is built once and then reused, while the continue popup is rebuilt on
            // each choice; release clears both.
            if (this.quitDialog == null) {
               this.quitDialog = new PopupDialog(TextResources.getInstance().get("MAIN_MENU_QUIT"));
            }
      }
   }

   @Override
   public void release() {
      this.continueDialog = null;
      this.quitDialog = null;
      background = null;
      SoundManager.stop(0);
      GameCanvas.spareImage = null;
   }

   @Override
   public void enter() {
      if (background == null) {
         background = GameUtils.loadImage("mainMenu");
      }

      this.continuePrompt = false;
      this.quitConfirm = false;
      this.menuList.setAnimFrame(this.selected);
      SoundManager.play(0, -1);
   }

   @Override
   public void draw(Graphics g) {
      GameCanvas.fillScreen(g, 0);
      // Anchor 3 is HCENTER|VCENTER, so the background is centred on 120, 160.
      g.drawImage(background, 120, 160, 3);
      this.menuList.render(g);
      this.continueLabel.drawText(g);
      this.moreGamesLabel.drawText(g);
      this.newGameLabel.drawText(g);
      this.optionsLabel.drawText(g);
      this.quitLabel.drawText(g);
      if (this.quitConfirm) {
         this.quitDialog.draw(g);
      }

      if (this.continuePrompt) {
         this.continueDialog.draw(g);
      }
   }

   @Override
   public void handlePointer(int x, int y, byte phase) {
      if (this.quitConfirm) {
         if (phase == 0) {
            for (int i = 0; i < GameScreen.confirmButtons.length; i++) {
               if (GameUtils.pointInRect(x, y, GameScreen.confirmButtons[i])) {
                  // Confirm button id 0 means yes; any other id cancels.
                  if (GameScreen.confirmButtons[i][4] == 0) {
                     GameCanvas.exitPrompt = true;
                  } else {
                     this.quitConfirm = false;
                  }
               }
            }
         }
      } else if (this.continuePrompt) {
         if (phase == 0) {
            for (int i = 0; i < GameScreen.confirmButtons.length; i++) {
               if (GameUtils.pointInRect(x, y, GameScreen.confirmButtons[i])) {
                  if (GameScreen.confirmButtons[i][4] == 0) {
                     GameCanvas.stateCode = 1;
                     GameCanvas.setScreen(3);
                  } else {
                     GameCanvas.setScreen(12);
                  }
               }
            }
         }
      } else if (phase == 0) {
         for (int i = 0; i < menuAreas.length; i++) {
            if (GameUtils.pointInRect(x, y, menuAreas[i])) {
               int action = menuAreas[i][4];
               // A tap on the highlighted entry activates it, and a tap on another entry only
               // moves the highlight, so reaching a new entry takes two taps.
               if (action == this.selected) {
                  this.activateSelected();
               } else {
                  this.selected = action;
                  this.menuList.setAnimFrame(this.selected);
               }
            }
         }
      }
   }
}
