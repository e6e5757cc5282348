/*
 * Shows coin amounts that float up from where they were earned: spawn queues one, updateAll lifts
 * each by 3 pixels a frame and drops it after five updates, and drawAll paints those left.
 */
package game.object;

import game.GameUtils;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScorePopup {
   int value, posX, posY, age;
   public static Image[] digitImages;
   public static Vector popups = new Vector();

   public static void spawn(int amount, int x, int y) {
      ScorePopup p = new ScorePopup(amount, x, y);
      popups.addElement(p);
   }

   public static void drawAll(Graphics g) {
      int total = popups.size();
      for (int i = 0; i < total; ++i) {
         ScorePopup p = (ScorePopup) popups.elementAt(i);
         p.draw(g);
      }

   }

   public static void updateAll() {
      ScorePopup p;
      Enumeration e = popups.elements();
      while (e.hasMoreElements()) {
         p = (ScorePopup) e.nextElement();
         p.posY -= 3;
         p.age++;
         if (p.age >= 5)
            popups.removeElement(p);
      }
   }

   /**
    * Cell 10 of the strip is drawn 8 pixels left of the number.
    */
   private void draw(Graphics g) {
      g.drawImage(digitImages[10], posX - 8, posY, 0);
      GameUtils.drawNumber(g, digitImages, value, posX, posY, 0);
   }

   /**
    * Cuts the strip into 11 equal cells side by side; it must run before any popup is drawn, since
    * draw reads digitImages.
    */
   public static void loadImages() {
      digitImages = new Image[11];
      Image fullStrip = GameUtils.loadImage("goldnum");
      int cellW = fullStrip.getWidth() / 11;
      int cellH = fullStrip.getHeight();
      for (int i = 0; i < 11; ++i)
         digitImages[i] = Image.createImage(fullStrip, i * cellW, 0, cellW, cellH, 0);
   }

   public ScorePopup(int value, int posX, int posY) {
      this.value = value;
      this.posX = posX;
      this.posY = posY;
      age = 0;
   }
}
