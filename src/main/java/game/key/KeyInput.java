/*
 * Turns the key bits gathered in currentKeys into per-frame edges, or replays a scripted command
 * queue in place of the player. update runs once per frame and sets pressedKeys, releasedKeys and
 * prevKeys, then marks a double tap in doubleTapKeys. loadCommands queues entries of four values,
 * read as command code, action, delay and repeat. While queueActive is set, update either holds
 * the mapped key for delay frames or waits for the player to press it.
 */
package game.key;

import game.GameCanvas;
import game.object.GameObject;

import java.util.Vector;

public class KeyInput {
   public static int prevKeys, pressedKeys, releasedKeys, doubleTapKeys, pendingTapKeys, framesSinceTap;
   public static int currentKeys, newlyPressedKeys, tutorialStep;
   public static boolean commandActive;
   private static int[] keyCounters = new int[6];
   private static int repeatCount, repeatFrames;
   public static Vector commandQueue = new Vector();
   public static boolean queueActive;
   public static int buttonRects[][] = { { 92, 287, 117, 312 }, { 163, 195, 191, 224 }, { 163, 195, 191, 224 }, { 161, 146, 191, 182 } };

   public static void reset() {
      prevKeys = pressedKeys = releasedKeys = doubleTapKeys = pendingTapKeys = framesSinceTap = currentKeys = 0;
      for (int i = 0; i < 6; ++i) {
         keyCounters[i] = 0;
      }
      repeatFrames = repeatCount = 0;
   }

   /**
    * Codes 0 to 9 give the bit that keyCodeMask gives for keypad code 48 plus the code, so 2 gives
    * 1 just as 50 does; a code outside 0 to 11 gives -1, with all bits set.
    */
   public static int commandMask(int code) {
      int mask = -1;
      switch (code) {
         case 0: {
            mask = 16;
            break;
         }
         case 1: {
            mask = 32;
            break;
         }
         case 2: {
            mask = 1;
            break;
         }
         case 3: {
            mask = 64;
            break;
         }
         case 4: {
            mask = 4;
            break;
         }
         case 5: {
            mask = 16384;
            break;
         }
         case 6: {
            mask = 8;
            break;
         }
         case 7: {
            mask = 256;
            break;
         }
         case 8: {
            mask = 2;
            break;
         }
         case 9: {
            mask = 512;
            break;
         }
         case 10: {
            mask = 4096;
            break;
         }
         case 11: {
            mask = 8192;
            break;
         }
      }
      return mask;
   }

   /**
    * update reads the queue four strings at a time, so values should come in groups of four; they
    * are appended after any entries still queued.
    */
   public static void loadCommands(int values[]) {
      queueActive = true;
      for (int i = 0; i < values.length; ++i) {
         commandQueue.addElement(String.valueOf(values[i]));
      }
   }

   public static void update() {
      if (queueActive) {
         // An empty queue ends the script, clears GameObject.stopped and zeroes all edge state so
         // no scripted key carries into the next frame.
         if (commandQueue.size() == 0) {
            queueActive = false;
            GameObject.stopped = false;
            reset();
            return;
         }
         GameCanvas.scriptActive = false;
         int delay = Integer.parseInt((String) commandQueue.elementAt(2));
         int action = Integer.parseInt((String) commandQueue.elementAt(1));
         int repeat = Integer.parseInt((String) commandQueue.elementAt(3));
         int key = commandMask(Integer.parseInt((String) commandQueue.elementAt(0)));
         int mask = key;
         // Repeat 1000 waits for the player: only bits set in currentKeys since the last update
         // count. pressedKeys stays empty and commandActive stays true until one of them matches
         // the key; then that press goes through and the entry is popped.
         if (repeat == 1000) {
            pressedKeys = 0;
            int snapshot = currentKeys;
            currentKeys = 0;
            newlyPressedKeys = snapshot & ~prevKeys;
            tutorialStep = delay;
            commandActive = true;
            if ((newlyPressedKeys & key) != 0) {
               commandActive = false;
               pressedKeys = newlyPressedKeys;
               commandQueue.removeElementAt(3);
               commandQueue.removeElementAt(2);
               commandQueue.removeElementAt(1);
               commandQueue.removeElementAt(0);
            }
         } else {
            // Action 2 drops the key from prevKeys so it reports a fresh press even if it is
            // already held.
            if (action == 2) {
               prevKeys &= ~key;
            }
            // repeatFrames counts the frames up to the delay; there the key is released, and a
            // positive repeat reruns the entry (reset zeroes the count) with repeat one lower,
            // e.g. repeat 2 plays it three times.
            if (delay == repeatFrames) {
               key &= ~mask;
               if (repeat > 0) {
                  reset();
                  repeat--;
                  commandQueue.removeElementAt(3);
                  commandQueue.insertElementAt(String.valueOf(repeat), 3);
                  return;
               }
               commandQueue.removeElementAt(3);
               commandQueue.removeElementAt(2);
               commandQueue.removeElementAt(1);
               commandQueue.removeElementAt(0);
               repeatFrames = 0;
            } else if (delay > repeatFrames) {
               repeatFrames++;
            }
            // While the key is held, only its first frame reports a press; the frame where it is
            // zeroed above reports a release.
            pressedKeys = key & ~prevKeys;
            releasedKeys = prevKeys & ~key;
            prevKeys = key;
         }
      } else {
         int snapshot = currentKeys;
         pressedKeys = snapshot & ~prevKeys;
         releasedKeys = prevKeys & ~snapshot;
         prevKeys = snapshot;
      }
      framesSinceTap++;
      if (pressedKeys != 0) {
         // Example: a press sets pendingTapKeys and zeroes framesSinceTap; pressing the same keys
         // again when the count has reached 4 sets doubleTapKeys, which is cleared on the next
         // frame with no press.
         if (pendingTapKeys != 0 && framesSinceTap < 6 && pendingTapKeys == pressedKeys) {
            doubleTapKeys = pressedKeys;
            pendingTapKeys = 0;
         } else {
            framesSinceTap = 0;
            doubleTapKeys = 0;
            pendingTapKeys = pressedKeys;
         }
      } else if (doubleTapKeys != 0) {
         doubleTapKeys = 0;
      }
   }

   public static boolean isPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   /**
    * A negative code is taken as its magnitude, so -3 and 3 both give 4; codes with no case give
    * 0.
    */
   public static int keyCodeMask(int keycode) {
      if (keycode < 0) {
         keycode = -keycode;
      }
      switch (keycode) {
         case -1:
            return 32768;
         case 1:
         case 50:
            return 1;
         case 2:
         case 56:
            return 2;
         case 3:
         case 52:
            return 4;
         case 4:
         case 54:
            return 8;
         case 5:
         case 53:
            return 16384;
         case 6:
            return 4096;
         case 7:
            return 8192;
         case 35:
            return 2048;
         case 42:
            return 1024;
         case 48:
            return 16;
         case 49:
            return 32;
         case 51:
            return 64;
         case 55:
            return 256;
         case 57:
            return 512;
      }
      return 0;
   }
}
