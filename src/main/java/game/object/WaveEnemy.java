/*
 * Runs three kinds of actor chosen by ResourceManager.actorTypes: type 2 paces the waves, type 10
 * walks the pathfinder route, and type 60 blocks grid cells until destroyed. Each kind sets itself
 * up once while flag 1074266112 is set, reading its values into vars and clearing the flag, then
 * steps a state machine held in command. onEvent changes the command together with the animation,
 * facing and walking velocity kept in frameCounter and phase. takeDamage lowers vars[3], and a
 * kill pays vars[5] coins and vars[6] score before the actor goes.
 */
package game.object;

import game.Camera;
import game.GameCanvas;
import game.GridCursor;
import game.key.KeyInput;
import game.util.GridPathfinder;

import com.valvotia.res.ResourceManager;

import javax.microedition.lcdui.Graphics;

public class WaveEnemy extends GameObject {
   private static int[][] animTable = { { 0 }, { 1, 4 }, { 2 }, { 3 } };
   private boolean spawnReady, waveDone;
   public static boolean endless;
   public int[] path;
   public static int waitTime;
   public static String enemySequence;
   public static int hpPercent, hpBonus;
   private int slowPercent, slowDuration, slowFrames;
   public boolean slowed;

   public boolean update() {
      if (super.update()) {
         tickHitFlash();
         switch (ResourceManager.actorTypes[classId]) {
            case 60: {
               updateObstacle();
               break;
            }
            case 10: {
               updateWalker();
               break;
            }
            case 2: {
               spawnWave();
               break;
            }
         }
      }
      return true;
   }

   /**
    * Here visible marks a recent hit: takeDamage sets it with a 40-frame cooldown, and it clears
    * when the count runs out.
    */
   private void tickHitFlash() {
      if (visible) {
         if (cooldown > 0)
            cooldown--;
         if (cooldown <= 0)
            visible = false;
      }
   }

   /**
    * The field counts as clear when no type 10 actor remains without one of the two tested flags.
    */
   private boolean noEnemiesLeft() {
      int i = GameCanvas.firstActor;
      GameObject gameObject = null;
      while (i != -1) {
         gameObject = GameCanvas.actors[i];
         if (ResourceManager.actorTypes[gameObject.classId] == 10 && !gameObject.hasFlag(-2147483392) && !gameObject.hasFlag(-2147483616))
            return false;
         i = GameCanvas.nextActor[i];
      }
      return true;
   }

   private void spawnWave() {
      // vars[0] to vars[8] hold the enemy class for symbols '0' to '8', vars[10] counts parsed
      // waves, vars[11] is the read position in levelConfig and vars[12] is the next symbol to
      // spawn.
      if (hasFlag(1074266112)) {
         vars[0] = readShort(16399);
         vars[1] = readShort(16400);
         vars[2] = readShort(16401);
         vars[3] = readShort(16402);
         vars[4] = readShort(16403);
         vars[5] = readShort(16404);
         vars[6] = readShort(16405);
         vars[7] = readShort(16406);
         vars[8] = readShort(16407);
         vars[10] = 0;
         vars[11] = 0;
         vars[12] = 0;
         command = 0;
         spawnReady = true;
         endless = false;
         waveDone = false;
         parseWave();
         clearFlags(1074266112);
         return;
      }
      if (endless && waveDone && GameCanvas.playerHp <= 0)
         return;
      if (GameCanvas.scriptActive)
         return;
      // Once the last sequence is spawned and cleared with endless set, the game moves to screen
      // 6.
      if (endless && spawnReady && waveDone) {
         GameCanvas.setScreen(6);
         return;
      }
      idleTicks++;
      switch (command) {
         case 0: {
            if (KeyInput.commandActive) {
               idleTicks = 0;
               break;
            }
            // Polls each tick until the field is clear, then parses the next sequence; spawning
            // starts waitTime ticks later, and a scripted wait above holds the timer at zero.
            if (!spawnReady) {
               spawnReady = noEnemiesLeft();
               idleTicks = 0;
               if (spawnReady) {
                  parseWave();
                  vars[10]++;
               }
            } else if (idleTicks >= waitTime) {
               command = 1;
               idleTicks = 0;
               vars[12] = 0;
               GameCanvas.waveNumber++;
            }
            break;
         }
         case 1: {
            // idleTicks is zeroed after each spawn, so one enemy leaves every 12 ticks.
            if (idleTicks != 12)
               break;
            char symbol = enemySequence.charAt(vars[12]);
            int enemyIndex = 0;
            switch (symbol) {
               case '0': {
                  enemyIndex = vars[0];
                  break;
               }
               case '1': {
                  enemyIndex = vars[1];
                  break;
               }
               case '2': {
                  enemyIndex = vars[2];
                  break;
               }
               case '3': {
                  enemyIndex = vars[3];
                  break;
               }
               case '4': {
                  enemyIndex = vars[4];
                  break;
               }
               case '5': {
                  enemyIndex = vars[5];
                  break;
               }
               case '6': {
                  enemyIndex = vars[6];
                  break;
               }
               case '7': {
                  enemyIndex = vars[7];
                  break;
               }
               case '8': {
                  enemyIndex = vars[8];
                  break;
               }
            }
            // The start cell becomes the centre of its 32-pixel cell, e.g. startX 3 gives (3 * 2 +
            // 1) * 16 = 112, shifted into eight-bit fixed point; y sits 10 pixels lower. A symbol
            // outside '0' to '8' spawns class 0.
            GameObject.spawn(
                  enemyIndex,
                  GridPathfinder.getInstance().getStartX()
                        * 2 + 1 << 4 << 8,
                  (GridPathfinder.getInstance().getStartY()
                        * 2 + 1 << 4) + 10 << 8,
                  false);
            idleTicks = 0;
            vars[12]++;
            // With the sequence spent, the controller waits for a clear field again; with endless
            // set, waveDone also lets the check above switch screens.
            if (vars[12] == enemySequence.length()) {
               if (endless) {
                  waveDone = true;
                  command = 0;
                  spawnReady = false;
                  break;
               }
               command = 0;
               spawnReady = false;
            }
         }
      }
   }

   private void updateObstacle() {
      if (hasFlag(1074266112)) {
         clearFlags(1074266112);
         // vars[3] and vars[4] are current and maximum hit points; vars[5] and vars[6] are the
         // reward.
         vars[3] = vars[4] = readShort(16399);
         vars[5] = readShort(16400);
         vars[6] = readShort(16401);
         onEvent(0, true);
         copyBounds(1, GameObject.scratchShortsA);
         // Pixel bounds divided by 32 give grid cells; each is marked 3 in the pathfinder and kept
         // in path so it can be set back to 0.
         int left = GameObject.scratchShortsA[0] / 16 / 2;
         int top = GameObject.scratchShortsA[1] / 16 / 2;
         int right = GameObject.scratchShortsA[2] / 16 / 2;
         int bottom = GameObject.scratchShortsA[3] / 16 / 2;
         int idx = 0;
         // Holds up to 15 cells and the -1 that ends them, where the clearing below and
         // GridCursor.findSpawner stop.
         path = new int[32];
         for (int y = top; y <= bottom; ++y) {
            for (int x = left; x <= right; ++x) {
               path[2 * idx] = x;
               path[2 * idx + 1] = y;
               ++idx;
               GridPathfinder.getInstance().setCell(x, y, 3);
            }
         }
         path[2 * idx] = -1;
      } else {
         if (command == 11)
            return;
         if (vars[3] <= 0 && command != 2)
            onEvent(2, true);
         // When the destroy animation ends, a range display on this obstacle is dropped, the
         // reward is paid, the cells are freed and the cursor is repositioned; command 11 then
         // stops all further updates.
         if (command == 2 && hasAnimFlag()) {
            if (GridCursor.getInstance().showRange && this == GridCursor.getInstance().selectedSpawner) {
               GridCursor.getInstance().selectedSpawner = null;
               GridCursor.getInstance().showRange = false;
            }
            GameCanvas.coins += vars[5];
            GameCanvas.score += vars[6];
            for (int i = 0; i < path.length / 2 && path[i
                  * 2] != -1; i++) {
               GridPathfinder.getInstance().setCell(path[i * 2], path[i * 2 + 1], 0);
            }
            GridCursor.getInstance().updatePosition();
            // Popup coordinates are on screen: world pixels minus the camera, 20 pixels above the
            // actor.
            ScorePopup.spawn(vars[5], (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY - 20);
            onEvent(11, true);
         }
      }
   }

   public void refreshReady() {
      spawnReady = noEnemiesLeft();
      if (vars[12] == enemySequence.length() && endless)
         waveDone = true;
   }

   // parses the level config string to extract the next enemy sequence
   // sequences are separated by '|', wave time by '$', hp bonus by '%'
   // at the end of the config: if gameMode==1 start over from the beginning and
   // carry the hp bonus over, otherwise mark the last wave as reached
   private void parseWave() {
      if (endless)
         return;
      // Example: with vars[11] at 0 and a config starting 300$10%0011|, waitTime becomes 300,
      // hpPercent becomes 10 plus hpBonus, the sequence is 0011, and vars[11] points past the bar.
      int startOfPart = 0;
      for (int i = vars[11]; i < GameCanvas.levelConfig.length(); i++) {
         char c = GameCanvas.levelConfig.charAt(i);
         if (c == '$') {
            String s = GameCanvas.levelConfig.substring(vars[11], i);
            waitTime = Integer.parseInt(s);
            System.out.println("wait time to next level :" + waitTime);
            startOfPart = i + 1;
         } else if (c == '%') {
            String s = GameCanvas.levelConfig.substring(startOfPart, i);
            hpPercent = Integer.parseInt(s) + hpBonus;
            System.out.println("enemy hp add percent:->" + hpPercent);
            startOfPart = i + 1;
         } else if (c == '|') {
            enemySequence = GameCanvas.levelConfig.substring(startOfPart, i);
            System.out.println("next enemy sequence:->" + enemySequence);
            vars[11] = i + 1; /* move index pointer forward past '|' separator */
            return;
         }
         if (i == GameCanvas.levelConfig.length() - 1) {
            enemySequence = GameCanvas.levelConfig.substring(startOfPart, i);
            System.out.println("next enemy sequence:->" + enemySequence);
            // In gameMode 1, reading restarts at the beginning and hpBonus keeps the last
            // hpPercent, e.g. 20 turns a later 10% into 30; otherwise endless is set and later
            // calls return at once.
            if (GameCanvas.gameMode == 1) {
               hpBonus = hpPercent;
               vars[11] = 0;
            } else {
               endless = true;
            }
         }
      }
   }

   /**
    * Restarts any running slow and switches to the slowed walk animation; tickSlow counts duration
    * down once per update.
    */
   public void slow(int percent, int duration) {
      slowPercent = percent;
      slowDuration = duration;
      slowFrames = slowDuration;
      slowed = true;
      clearFlags(1077936128);
      setAnim(animTable[1][1]);
   }

   public void tickSlow() {
      if (slowFrames > 0) {
         slowFrames--;
         if (slowFrames <= 0) {
            slowed = false;
            if (command == 1)
               setAnim(animTable[1][0]);
         }
      }
   }

   private void updateWalker() {
      if (hasFlag(1074266112)) {
         vars[0] = 0;
         vars[1] = GridPathfinder.getInstance().getDirection(vars[0]);
         // Hit points scale by hpPercent, e.g. base 50 with 20 gives 50 * 120 / 100 = 60; speed is
         // kept in eight-bit fixed point, and vars[0] indexes the next path node.
         vars[4] = vars[3] = readShort(16399) * (hpPercent + 100) / 100;
         vars[2] = readShort(16400) << 8;
         vars[5] = readShort(16401);
         vars[6] = readShort(16402);
         clearFlags(1074266112);
         onEvent(3, true);
         gridX = (posX >> 8) / 32;
         gridY = (posY >> 8) / 32;
      } else {
         checkDead();
         tickSlow();
         switch (command) {
            case 1: {
               moveAlongPath();
               break;
            }
            case 2: {
               onReachedEnd();
               break;
            }
            case 3: {
               updateHold();
               break;
            }
         }
      }
   }

   private void moveAlongPath() {
      if (slowed) {
         // frameCounter and phase carry the x and y velocity from onEvent; a slow scales both,
         // e.g. 512 at 25 percent gives 384.
         posX += frameCounter * (100 - slowPercent) / 100;
         posY += phase * (100 - slowPercent) / 100;
      } else {
         posX += frameCounter;
         posY += phase;
      }
      gridX = (posX >> 8) / 32;
      gridY = (posY >> 8) / 32;
      // At each node the walker turns toward the next one, and onEvent gets false so the walk
      // animation keeps running. Direction -1 ends the route: the player loses one hit point,
      // never below zero, and the walker leaves without a reward.
      if (GridPathfinder.getInstance().isWithinNode(vars[0], posX >> 8,
            posY >> 8)) {
         vars[0]++;
         vars[1] = GridPathfinder.getInstance().getDirection(vars[0]);
         onEvent(1, false);
         if (vars[1] == -1) {
            if (GameCanvas.playerHp > 0) {
               GameCanvas.playerHp--;
               GameCanvas.baseHit = true;
            }

            despawn(false);
         }
      }
   }

   private void checkDead() {
      if (vars[3] <= 0 && command != 2)
         onEvent(2, true);
   }

   public void onIdle() {
   }

   /**
    * Damage is passed negative, and hit points stop at zero; a later update then moves the actor
    * into command 2.
    */
   public void takeDamage(int amount) {
      cooldown = 40;
      visible = true;
      vars[3] += amount;
      if (vars[3] < 0)
         vars[3] = 0;
   }

   private void onReachedEnd() {
      // Command 2 is the dying state; the reward is paid once its animation finishes.
      if (hasAnimFlag()) {
         GameCanvas.coins += vars[5];
         GameCanvas.score += vars[6];
         ScorePopup.spawn(vars[5], (posX >> 8) - Camera.cameraX,
               (posY >> 8) - Camera.cameraY - 20);
         despawn(false);
      }
   }

   /**
    * Command 3 waits for its animation to end, then starts walking.
    */
   private void updateHold() {
      if (hasAnimFlag())
         onEvent(1, true);
   }

   public void paintExtra(Graphics g) {
      if (command == 2)
         return;
      int hpW;
      if (vars[4] > 0) {
         g.setClip(0, 0, 240, 320);
         copyBounds(1, GameObject.scratchShortsA);
         int hpX = (GameObject.scratchShortsA[0]
               + GameObject.scratchShortsA[2] >> 1)
               - Camera.cameraX - GameCanvas.hpWidth / 2;
         int hpY = GameObject.scratchShortsA[1] - 10
               - Camera.cameraY - 5;
         g.drawImage(GameCanvas.hpImages[0], hpX, hpY, 20);
         // The empty bar is drawn whole and the full bar is clipped to the hit points left, e.g.
         // hpWidth 20 at 15 of 60 shows 5 pixels; anchor 20 is TOP | LEFT.
         hpW = GameCanvas.hpWidth * vars[3] / vars[4];
         g.setClip(hpX, hpY, hpW, GameCanvas.hpHeight);
         g.drawImage(GameCanvas.hpImages[1], hpX, hpY, 20);
      }
   }

   public void onEvent(int eventType, boolean reset) {
      changeCommand(eventType);
      // The wave controller has no animation; obstacles, when reset, only map events 0, 11 and 2
      // to animations 0, 2 and 1.
      if (ResourceManager.actorTypes[classId] == 2)
         return;
      if (ResourceManager.actorTypes[classId] == 60 && reset) {
         if (eventType == 0)
            setAnim(0);
         else if (eventType == 11)
            setAnim(2);
         else if (eventType == 2)
            setAnim(1);
         return;
      }
      // Direction 0 moves along -x and sets facing -1, and 2 moves along +x and sets facing 1;
      // directions 1 and 3 move along -y and +y at vars[2] and keep the facing.
      if (vars[1] == 0)
         setFacing(-1);
      else if (vars[1] == 2)
         setFacing(1);
      if (reset) {
         clearFlags(1077936128);
         // animTable is indexed by eventType, so walkers may reset only with events 0 to 3; while
         // slowed, walking uses animation 4.
         if (eventType == 1 && slowed) {
            setAnim(animTable[eventType][1]);
         } else {
            setAnim(animTable[eventType][0]);
         }
      }
      if (eventType == 1) {
         switch (vars[1]) {
            case 0: {
               frameCounter = -vars[2];
               phase = 0;
               break;
            }
            case 1: {
               phase = -vars[2];
               frameCounter = 0;
               break;
            }
            case 2: {
               frameCounter = vars[2];
               phase = 0;
               break;
            }
            case 3: {
               phase = vars[2];
               frameCounter = 0;
               break;
            }
         }
      }
   }

   public void draw(Graphics g) {
      if (!isInView())
         return;
      super.draw(g);
   }
}
