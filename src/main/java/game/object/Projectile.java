/*
 * Moves homing shots toward an enemy and applies their damage on arrival. Each new shot adds
 * itself to a shared list, which updateAll steps and drawAll paints once per frame. A shot moves
 * definition.vars[9] pixels per step and lands on its target when closer than that. On the next
 * update it releases its animation, deals definition.vars[0] damage to its target or to every
 * eligible actor within definition.vars[10], and leaves the list.
 */
package game.object;

import game.GameCanvas;
import game.GameConstants;
import game.util.Trig;

import java.util.Enumeration;
import java.util.Vector;

import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.mdl.ani.AnimationManager;
import com.valvotia.res.ResourceManager;

import javax.microedition.lcdui.Graphics;

public class Projectile implements GameConstants {
   private GameObject target;
   private Hero definition;
   private AnimationClip animation;
   public int posX, posY;
   public int animState;
   private int effectId;
   private int targetX, targetY;
   private boolean arrived;
   private static Vector projectiles = new Vector(100);

   public static void updateAll() {
      Projectile p;
      Enumeration e = projectiles.elements();
      while (e.hasMoreElements()) {
         p = (Projectile) e.nextElement();
         p.update();
      }

   }

   public static void clearAll() {
      projectiles.removeAllElements();
   }

   public static void drawAll(Graphics g) {
      Projectile p;
      Enumeration e = projectiles.elements();
      while (e.hasMoreElements()) {
         p = (Projectile) e.nextElement();
         p.draw(g);
      }
   }

   private void draw(Graphics g) {
      animation.setPosition(posX, posY);
      animation.nextFrame();
      animation.paint(g, null);
   }

   public Projectile(AnimationClip anim, GameObject targetEnemy, Hero heroDef, int x, int y,
         int animIdx, int damage, int effectType) {
      target = targetEnemy;
      definition = heroDef;
      animation = anim;
      posX = x;
      posY = y;
      animState = animIdx;
      effectId = effectType;
      // Actor positions are fixed point with eight fraction bits, and >> 8 gives the pixels the
      // shot moves in.
      if (target != null) {
         targetX = target.posX >> 8;
         targetY = target.posY >> 8;
      }
      animation.setAction(animState);
      projectiles.addElement(this);
   }

   public void update() {
      // Tracking stops once the target is in command 2, so the shot finishes at the last position
      // read.
      if (target != null && target.command != 2) {
         targetX = target.posX >> 8;
         targetY = target.posY >> 8;
      }
      move();
   }

   private void move() {
      int angle, velX, velY;
      if (arrived) {
         animation.release();
         animation = null;
         // Type 22 shots splash around the arrival point. Other shots hit only their target, and
         // only if it is not in command 2 and lacks the tested flag. Damage is negated because
         // takeDamage adds its argument to hit points.
         if (ResourceManager.actorTypes[definition.classId] == 22) {
            AnimationClip hitAnim = AnimationManager.obtain(30);
            if (hitAnim != null) {
               hitAnim.setAnimation(effectId);
               // Where the shot arrived: the target's position, or its destination without one.
               hitAnim.setPosition(targetX, targetY);
            }
            hitNearby();
         } else if (target != null && target.command != 2) {
            if (!target.hasFlag(-2147483392)) {
               AnimationClip hitAnim = AnimationManager.obtain(30);
               if (hitAnim != null) {
                  target.copyBounds(1, GameObject.scratchShortsA);
                  hitAnim.setAnimation(effectId);
                  // The + binds tighter than >>, so each coordinate is the bounds' midpoint, e.g.
                  // left 100 and right 140 give 120. A null clip from obtain skips the effect but
                  // not the damage.
                  hitAnim.setPosition(
                        GameObject.scratchShortsA[0]
                              + GameObject.scratchShortsA[2]
                              >> 1,
                        GameObject.scratchShortsA[1]
                              + GameObject.scratchShortsA[3]
                              >> 1);
               }
               ((WaveEnemy) target).takeDamage(-definition.vars[0]);
            }
         }
         projectiles.removeElement(this);
      } else {
         // Example: with vars[9] at 6 and the target 4 pixels off, the shot lands on it this step
         // rather than overshooting.
         if (Trig.approxMagnitude(posX - targetX, posY - targetY) < definition.vars[9]) {
            posX = targetX;
            posY = targetY;
            animation.setAction(16);
            arrived = true;
         } else {
            angle = Trig.angle(targetX - posX, targetY - posY);
            velX = Trig.cos(definition.vars[9], angle);
            velY = Trig.sin(definition.vars[9], angle);
            posX += velX;
            posY += velY;
         }
      }
   }

   private void hitNearby() {
      int i = GameCanvas.firstActor;
      GameObject enemy = null;
      int flags = 0;
      if (definition.hasAttribute(64))
         flags |= 0x20;
      if (definition.hasAttribute(128))
         flags |= 0x10;
      // Walks the actor list until -1. Since && binds tighter than ||, an actor is hit if it has
      // the hero's attribute bits and is neither flagged nor in command 2, or if it is a type 60
      // actor outside commands 2 and 11.
      while (i != -1) {
         enemy = GameCanvas.actors[i];
         if (enemy.hasAttribute(flags) && !enemy.hasFlag(-2147483616) && enemy.command != 2 || ResourceManager.actorTypes[enemy.classId] == 60 && enemy.command != 2 && enemy.command != 11) {
            if (inRange(enemy))
               ((WaveEnemy) enemy).takeDamage(-definition.vars[0]);
         }
         i = GameCanvas.nextActor[i];
      }
   }

   private boolean inRange(GameObject obj) {
      if (Trig.approxMagnitude(posX - (obj.posX >> 8), posY - (obj.posY >> 8)) < definition.vars[10])
         return true;
      return false;
   }
}
