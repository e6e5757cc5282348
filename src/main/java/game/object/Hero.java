package game.object;

import game.Camera;
import game.GameCanvas;
import game.GameUtils;
import game.GridCursor;
import game.util.Trig;

import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.mdl.ani.AnimationManager;
import com.valvotia.res.ResourceManager;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Hero extends GameObject {

	private static int[][] animIndexTable = {
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }, 
			{ 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31 }, 
			{ 32 }, { 34 }, { 33 } };
	/**
	 * Upper angle bounds of the 16 facing directions.
	 */
	private static int[] angleThresholds = {0xc, 0x22, 0x39, 0x4f, 0x66, 0x7c, 0x93, 0xa9, 0xc0, 0xd6, 0xed, 0x103, 0x11a, 0x130, 0x147, 0x15d};
	public boolean maxed;
	/**
	 * The current single target of the hero.
	 */
	private GameObject target;
	/**
	 * Start coins and lives, a pair for each levelId, read from the kind 4 record.
	 */
	public static int[] startStats;
	/**
	 * Keeps track of all current targets, when the hero is
	 * capable of attacking multiple targets.
	 */
	private Vector targets;
	/**
	 * The table storing the summon stats, which is used 
	 * to spawn summons.
	 */
	public static int[] summonTable;
	/**
	 * An array of the summon representatives in the summon bar.
	 */
	public static Hero[] summons;
	/**
	 * Set to true if the hero is deactivated; it then neither
	 * updates nor draws itself.
	 */
	public boolean disabled;
	/**
	 * Set to true if the hero is on the same grid position
	 * as the cursor while the cursor is in mode 0 or 1.
	 */
	public boolean onPlayerTile;
	private int reloadTicks;
	private int blinkFrame;
	
	private void loadStats() {
		vars[0] = readShort(16399);
		vars[1] = readShort(16400);
		vars[2] = readShort(16401);
		vars[3] = readShort(16402);
		vars[4] = readShort(16403);
		vars[5] = readShort(16404);
		maxed = vars[4] < 0;
		vars[6] = readShort(16405);
		vars[9] = readShort(16406);
		// Converts the pixel position (posX in 8-bit fixed point) to a grid cell, with 32-pixel
		// cells centred on odd multiples of 16. Example: posX = 80 << 8 gives 80 / 16 = 5, (5 - 1)
		// / 2 = 2. upgrade places objects with the inverse formula, so the two must stay in
		// step.
		gridX = (((posX >> 8) / 16) - 1) / 2;
		gridY = (((posY >> 8) / 16) - 1) / 2;
	}

	public boolean update() {
		if (disabled) {
			return false;
		}
		if (super.update()) {
			switch (ResourceManager.actorTypes[classId]) {
			case 3:
				initSummons();
				break;
			case 4:
				loadStartStats();
				break;
			case 20:
			case 22:
				updateMoving();
				break;
			case 23:
				updateTargeting();
				break;
			case 25:
				updateState();
				break;
			case 61:
				updateBase();
				break;
			}
		}
		return true;
	}

	private void loadStartStats() {
		// Flag 0x40080000 marks a first update; clearing it makes the stat load run only once.
		if (hasFlag(0x40080000)) {
			clearFlags(0x40080000);
			startStats = new int[6];
			startStats[0] = readShort(16399);
			startStats[1] = readShort(16400);
			startStats[2] = readShort(16401);
			startStats[3] = readShort(16402);
			startStats[4] = readShort(16403);
			startStats[5] = readShort(16404);
		}
	}

	private void updateState() {
		if (hasFlag(0x40080000)) {
			clearFlags(0x40080000);
			loadStats();
			vars[10] = readShort(16407);
			vars[11] = readShort(16408);
		} else {
			switch (command) {
			case 0:
				updateSeeking();
				break;
			case 1:
				updatePulse();
				break;
			case 2:
				waitThenIdle();
				break;
			case 3:
				waitThenStop();
				break;
			case 4:
				idle();
				break;
			}
			updateOnTile();
		}
	}

	private void updateOnTile() {
		// gridX and gridY hold this hero's grid column and row here, set by loadStats or
		// onIdle.
		if (gridX == GridCursor.getInstance().getGridX() && gridY == GridCursor.getInstance().getGridY()
				&& (GridCursor.getInstance().mode == 0 || GridCursor.getInstance().mode == 1)) {
			onPlayerTile = true;
		} else {
			onPlayerTile = false;
		}
	}

	private void updatePulse() {
		if (atFiringFrame()) {
			int i, k;
			copyBounds(2, scratchShortsA);
			for (i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i]) {
				GameObject other;
				other = GameCanvas.actors[i];
				k = 0;
				if (hasAttribute(64)) {
					// Attribute 64 lets this hero hit actors with attribute 0x20, and 128 those
					// with 0x10. With neither, k stays 0 and the test is on attribute 0.
					k |= 0x20;
				}
				if (hasAttribute(128)) {
					k |= 0x10;
				}
				if (other.hasAttribute(k) && !other.hasFlag(0x80000020)
						&& other.command != 2) {
					other.copyBounds(1, scratchShortsB);
					if (GameUtils.intersects(scratchShortsA, scratchShortsB)) {
						AnimationClip clip;
						if ((clip = AnimationManager.obtain(30)) != null) {
							clip.setSpeed(vars[6]);
							clip.setPosition(((scratchShortsB[0] + scratchShortsB[2]) >> 1),
									((scratchShortsB[1] + scratchShortsB[3]) >> 1));
						}
						// The cast assumes every actor that passes the attribute test is a
						// WaveEnemy.
						WaveEnemy enemy = (WaveEnemy) other;
						// takeDamage is given the negative of vars[0].
						enemy.takeDamage(-vars[0]);
						enemy.slow(vars[10], vars[11]);
					}
				}
			}
		}
		if (isAnimFinished()) {
			onEvent(0, true);
			reloadTicks = 0;
		}
	}

	private void updateTargeting() {
		if (hasFlag(0x40080000)) {
			clearFlags(0x40080000);
			loadStats();
			vars[10] = readShort(16407);
		} else {
			if (targets == null) {
				targets = new Vector(20);
			}
			switch (command) {
			case 0:
				scanAndTarget();
				break;
			case 1:
				launchShots();
				break;
			case 2:
				waitThenIdle();
				break;
			case 3:
				waitThenStop();
				break;
			case 4:
				idle();
				break;
			}
			updateOnTile();
		}
	}

	private void scanAndTarget() {
		GameObject other;
		int i, j;
		reloadTicks++;
		// reloaded records whether the reload time vars[2] had passed before this tick's turning; the
		// volley below uses that result even if turning happened this tick.
		boolean reloaded = reloadTicks > vars[2];
		findNearestTarget();
		if (target != null) {
			j = directionIndex();
			if (vars[7] != j) {
				i = vars[7] - j;
				// Turns vars[7] one step per call along the shorter way round the 16-direction
				// circle; a difference beyond 8 either way wraps through 0/15. Example: current 1,
				// wanted 14 gives i = -13, so it steps down to 0 and then to 15.
				if (i < -8) {
					vars[7]--;
					if (vars[7] < 0) {
						vars[7] += 16;
					}
				} else if (i < 0) {
					vars[7]++;
					if (vars[7] > 15) {
						vars[7] = 0;
					}
				} else if (i < 8) {
					vars[7]--;
					if (vars[7] < 0) {
						vars[7] += 16;
					}
				} else {
					vars[7]++;
					if (vars[7] > 15) {
						vars[7] = 0;
					}
				}
				onEvent(0, true);
			}
		}
		if (reloaded) {
			// Force select current cursor selection, if it exists.
			if (GridCursor.getInstance().showRange
					&& !isOutOfRange(GridCursor.getInstance().selectedSpawner)) {
				targets.addElement(GridCursor.getInstance().selectedSpawner);
			}
			j = 0;
			for (i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i]) {
				other = GameCanvas.actors[i];
				j = 0;
				if (hasAttribute(64)) {
					j |= 0x20;
				}
				if (hasAttribute(128)) {
					j |= 0x10;
				}
				if (other.hasAttribute(j) && !other.hasFlag(0x80000020)
						&& other.command != 2 && !isOutOfRange(other) && vars[10] > targets.size()) {
					targets.addElement(other);
				}
			}
			reloadTicks = 0;
			if (targets.size() > 0) {
				onEvent(1, true);
			}
		}
	}

	private void launchShots() {
		if (atFiringFrame()) {
			for (int i = 0; i < targets.size(); i++) {
				copyBounds(1, scratchShortsA);
				AnimationClip clip = new AnimationClip(ResourceManager.animSets[ResourceManager.classModels[GameCanvas
						.getActorType(vars[5])]]);
				GameObject other = (GameObject) targets.elementAt(i);
				new Projectile(clip, other, this, scratchShortsA[0], scratchShortsA[1],
						directionTo(other), vars[0], vars[6]);
			}

		}
		if (isAnimFinished()) {
			onEvent(0, true);
			// Targets are kept until the attack animation ends, so every tick that
			// atFiringFrame permits fires at the same list again.
			targets.removeAllElements();
			reloadTicks = 0;
		}
	}

	private void updateBase() {
		if (hasFlag(0x40080000)) {
			clearFlags(0x40080000);
			changeCommand(0);
			setAnim(0);
		} else {
			switch (command) {
			case 0:
				// The check on command != 2 is always true inside case 0. Leaving case 0 clears
				// baseHit so one signal starts only one animation.
				if (GameCanvas.playerHp <= 0 && command != 2) {
					changeCommand(2);
					setAnim(2);
					GameCanvas.baseHit = false;
				} else if (GameCanvas.baseHit) {
					changeCommand(5);
					setAnim(1);
					GameCanvas.baseHit = false;
				}
				break;
			case 2:
				if (isAnimFinished()) {
					// Screen 5 is shown only after the animation for losing has finished.
					GameCanvas.setScreen(5);
				}
				break;
			case 5:
				if (isAnimFinished()) {
					changeCommand(0);
					setAnim(0);
				}
				break;
			}
		}
	}

	private void initSummons() {
		if (hasFlag(0x40080000)) {
			int i;
			clearFlags(0x40080000);
			summonTable = new int[14];
			summonTable[0] = readShort(16399);
			summonTable[1] = readShort(16400);
			summonTable[2] = readShort(16401);
			summonTable[3] = readShort(16402);
			summonTable[4] = readShort(16403);
			summonTable[5] = readShort(16404);
			summonTable[6] = readShort(16405);
			summonTable[7] = readShort(16406);
			summonTable[8] = readShort(16407);
			summonTable[9] = readShort(16408);
			summonTable[10] = readShort(16409);
			summonTable[11] = readShort(16410);
			summonTable[12] = readShort(16411);
			summonTable[13] = readShort(16412);
			if (GameCanvas.unitAnims == null) {
				GameCanvas.unitAnims = new AnimationClip[7];
			}
			if (summons == null) {
				summons = new Hero[7];
			}
			GameCanvas.unitCount = 7;
			// summonTable holds pairs, the even entry being the actor class. The first pair whose
			// class is zero or negative ends the list, and unitCount stays 7 only if all seven are
			// set.
			for (i = 0; i < 7; i++) {
				if (summonTable[i * 2] <= 0) {
					GameCanvas.unitCount = i;
					break;
				} else {
					GameCanvas.unitAnims[i] = new AnimationClip(
							ResourceManager.animSets[ResourceManager.classModels[GameCanvas
							.getActorType(summonTable[2 * i])]]);
					GameCanvas.unitAnims[i].setAction(35);
					// Bar summons are spawned parked and disabled, with flag 0x80000020 set, so
					// the actor scans here skip them as targets.
					summons[i] = (Hero) GameObject.spawn(summonTable[2 * i],
							GridCursor.getInstance().getGridX(), GridCursor.getInstance().getGridY(),
							false);
					summons[i].setFlags(0x80000020);
					summons[i].disabled = true;
					summons[i].loadStats();
				}
			}
			// Centres the summon bar on a 240-pixel width with 30-pixel slots. Example: 4 units
			// gives (240 - 120 + 30) >> 1 = 75.
			GameCanvas.unitOffsetX = (((240 - (30 * GameCanvas.unitCount)) + 30) >> 1);
		}
	}

	private void updateMoving() {
		if (hasFlag(0x40080000)) {
			clearFlags(0x40080000);
			loadStats();

			if (ResourceManager.actorTypes[classId] == 22) {
				vars[10] = readShort(16407);
			}
		} else {
			switch (command) {
			case 0:
				updateSeeking();
				break;
			case 1:
				updateFollow();
				break;
			case 2:
				waitThenIdle();
				break;
			case 3:
				waitThenStop();
				break;
			case 4:
				idle();
				break;
			}
			updateOnTile();
		}
	}

	private void waitThenIdle() {
		if (isAnimFinished()) {
			onEvent(0, true);
		}
	}

	private void waitThenStop() {
		if (isAnimFinished()) {
			despawn(false);
		}
	}

	private void idle() {
		if (isAnimFinished()) {
		}
	}

	private void updateSeeking() {
		int j;
		reloadTicks++;
		findNearestTarget();
		if (target != null) {
			j = directionIndex();
			if (vars[7] != j) {
				// Same shortest-way rotation as in scanAndTarget; fire only happens once vars[7]
				// has reached the wanted direction.
				int i = vars[7] - j;
				if (i < -8) {
					vars[7]--;
					if (vars[7] < 0) {
						vars[7] += 16;
					}
				} else if (i < 0) {
					vars[7]++;
					if (vars[7] > 15) {
						vars[7] = 0;
					}
				} else if (i < 8) {
					vars[7]--;
					if (vars[7] < 0) {
						vars[7] += 16;
					}
				} else {
					vars[7]++;
					if (vars[7] > 15) {
						vars[7] = 0;
					}
				}
				onEvent(0, true);
			}
			if (reloadTicks > vars[2] && vars[7] == j) {
				reloadTicks = 0;
				onEvent(1, true);
			}
		}
	}
	
	private int directionIndex() {
		int j, k;
		j = Trig.angleBetween(posX >> 8, posY >> 8, target.posX >> 8,
				target.posY >> 8);
		// The first threshold above the angle picks the direction. Angles at or beyond the last
		// bound fall back to 0, so the range wraps around to direction 0.
		for (k = 0; k < angleThresholds.length; k++) {
			if (j < angleThresholds[k]) {
				return k;
			}
		}
		return 0;
	}
	
	private int directionTo(GameObject c) {
		int j, k;
		j = Trig.angleBetween(posX >> 8, posY >> 8, c.posX >> 8,
				c.posY >> 8);
		for (k = 0; k < angleThresholds.length; k++) {
			if (j < angleThresholds[k]) {
				return k;
			}
		}
		return 0;
	}

	private void findNearestTarget() {
		int i = 0, k = 0, m = 0, n = 0, o = 0;
		GameObject c = null;
		GameObject other;
		// Force select current cursor selection, if it exists!
		if (GridCursor.getInstance().showRange
				&& !isOutOfRange(GridCursor.getInstance().selectedSpawner)) {
			target = GridCursor.getInstance().selectedSpawner;
			return;
		}
		i = GameCanvas.firstActor;
		n = -1;
		o = -1;
		m = -1;
		for (; i != -1; i = GameCanvas.nextActor[i]) {
			other = GameCanvas.actors[i];
			k = 0;
			if (hasAttribute(64)) {
				k |= 0x20;
			}
			if (hasAttribute(128)) {
				k |= 0x10;
			}
			if (other.hasAttribute(k) && !other.hasFlag(0x80000020)
					&& other.command != 2 && !isOutOfRange(other)) {
				// Prefers the highest vars[0]. m starts at -1, so an actor with vars[0] of -1 or
				// lower is never picked.
				if (other.vars[0] > m) {
					m = other.vars[0];
					c = other;
					n = other.posX;
					o = other.posY;
				} else if (other.vars[0] == m) {
					// Ties are compared against the position of the first best candidate.
					switch (other.vars[1]) {
					case 0:
						if (other.posX < n) {
							c = other;
						}
						break;
					case 1:
						if (other.posY < o) {
							c = other;
						}
						break;
					case 2:
						if (other.posX > n) {
							c = other;
						}
						break;
					case 3:
						if (other.posY > o) {
							c = other;
						}
						break;
					}
				}
			}
		}
		// Left null when nothing is in range; callers check before using it.
		target = c;
	}
	
	public void upgrade() {
		// Coins are taken before the spawn and its type check, so they are spent even when the
		// spawned object is not a Hero.
		GameCanvas.coins -= vars[3];
		GameObject c = GameObject.spawn(vars[4], (GridCursor.getInstance().getGridX() * 2 + 1) * 16 << 8, 
				(GridCursor.getInstance().getGridY() * 2 + 1) * 16 << 8, false);
		if (c instanceof Hero) {
			Hero h = (Hero) c;
			h.vars[7] = vars[7];
			// The new unit's vars[8] adds this summon's price to the vars[8] carried over.
			h.vars[8] = vars[8] + vars[3];
			h.onEvent(0, true);
		}
	}

	private boolean isOutOfRange(GameObject c) {
		int k, m;
		k = c.posX >> 8;
		m = c.posY >> 8;
		// Range uses the approximate pixel distance with 10 pixels added to the radius vars[1].
		if (Trig.approxMagnitude((posX >> 8) - k, (posY >> 8) - m) > (vars[1] + 10)) {
			return true;
		}
		return false;
	}

	private void updateFollow() {
		if (atFiringFrame()) {
			launchFollow();
		}
		if (isAnimFinished()) {
			onEvent(0, true);
			reloadTicks = 0;
		}
	}

	private void launchFollow() {
		copyBounds(2, scratchShortsA);
		AnimationClip clip = new AnimationClip(ResourceManager.animSets[ResourceManager.classModels[GameCanvas
				.getActorType(vars[5])]]);
		new Projectile(clip, target, this, scratchShortsA[0], scratchShortsA[1],
				vars[7], vars[0], vars[6]);
	}

	public void onEvent(int newCommand, boolean animate) {
		super.changeCommand(newCommand);
		// Kinds 3 and 4 only hold tables and the base (61) picks its own animations in
		// updateBase, so they change command without an animation.
		if (ResourceManager.actorTypes[classId] == 3 || ResourceManager.actorTypes[classId] == 4
				|| ResourceManager.actorTypes[classId] == 61) {
			return;
		}
		if (animate) {
			if (newCommand == 0 || newCommand == 1) {
				// Commands 0 and 1 pick one of 16 facing animations through vars[7], which must
				// stay in 0..15. Other commands use a single fixed animation.
				setAnim(animIndexTable[newCommand][vars[7]]);
			} else {
				setAnim(animIndexTable[newCommand][0]);
			}
		}
	}

	public void draw(Graphics g) {
		if (disabled) {
			return;
		}
		if (!isInView()) {
			return;
		}
		super.draw(g);
	}
	
	public void paintWithRing(Graphics g) {
		super.draw(g);
		drawPulse(g);
	}

	public void drawPulse(Graphics g) {
		if (hasAttribute(64) || hasAttribute(128)) {
			// Cycles 0..3, switching the inner ring colour every two draw calls.
			blinkFrame = blinkFrame + 1;
			if (blinkFrame >= 4) {
				blinkFrame = 0;
			}
			switch (blinkFrame) {
			case 0:
			case 1:
				g.setColor(0x77AAAAAA);
				g.drawArc((posX >> 8) - Camera.cameraX - vars[1], (posY >> 8)
						- Camera.cameraY - vars[1], 2 * vars[1], 2 * vars[1], 0, 360);
				g.setColor(0x77FF33BB);
				// The inner ring is one pixel in from the outer ring on each side, so it needs
				// vars[1] of at least 1.
				g.drawArc((posX >> 8) - Camera.cameraX - vars[1] + 1, (posY >> 8)
						- Camera.cameraY - vars[1] + 1, 2 * (vars[1] - 1),
						2 * (vars[1] - 1), 0, 360);
				break;
			case 2:
			case 3:
				g.setColor(0x77AAAAAA);
				g.drawArc((posX >> 8) - Camera.cameraX - vars[1], (posY >> 8)
						- Camera.cameraY - vars[1], 2 * vars[1], 2 * vars[1], 0, 360);
				g.setColor(0x77FF99AA);
				g.drawArc((posX >> 8) - Camera.cameraX - vars[1] + 1, (posY >> 8)
						- Camera.cameraY - vars[1] + 1, 2 * (vars[1] - 1),
						2 * (vars[1] - 1), 0, 360);
				break;
			}
		}
	}
	
	public void onIdle() {
		gridX = (((posX >> 8) / 16) - 1) / 2;
		gridY = (((posY >> 8) / 16) - 1) / 2;
		maxed = vars[4] < 0;
	}

	// True on the tick the attack animation reaches its firing frame, the frame with event bit 1.
	private boolean atFiringFrame() {
		return animation != null && animation.hasEvent(1);
	}
}
