package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.mdl.map.MapData;
import com.valvotia.res.ResourceManager;
import game.key.KeyInput;
import game.object.GameObject;
import game.object.Hero;
import game.object.Projectile;
import game.object.WaveEnemy;
import game.util.GridPathfinder;

import java.util.Vector;

import org.junit.Test;

/**
 * The rules the play jobs rest on. Objects are made and updated by hand in level 2, loaded and
 * then left behind the level select, so that the game loop does not move them.
 */
public class PlayRulesTest {

    @Test
    public void thePathGoesToTheEndWithoutTurningBackAndANodeIsReachedInItsInnerBox() throws Throwable {
        // Each test only names a static method. Phone.run executes it inside the MIDlet's class
        // loader against the running game.
        Phone.run(PlayRulesTest.class, "path");
    }

    @Test
    public void waveLinesGiveWaitHpAndEnemiesAndChallengeModeStartsOverWithMoreHp() throws Throwable {
        Phone.run(PlayRulesTest.class, "waveLines");
    }

    @Test
    public void towersTargetTheFurthestEnemyTheyMayHitTurnTheShortWayAndFireWhenReady() throws Throwable {
        Phone.run(PlayRulesTest.class, "targeting");
    }

    @Test
    public void damageFloorsAtZeroSlowsEndSplashAndPulseHurtAround() throws Throwable {
        Phone.run(PlayRulesTest.class, "damage");
    }

    @Test
    public void placingAndUpgradingNeedTheirCostUpToTheLastLevel() throws Throwable {
        Phone.run(PlayRulesTest.class, "costs");
    }

    @Test
    public void theTallyKeepsTheBestScoreAndAWinUnlocks() throws Throwable {
        Phone.run(PlayRulesTest.class, "tally");
    }

    @Test
    public void theCameraStaysOnTheMapAndInItsLimits() throws Throwable {
        Phone.run(PlayRulesTest.class, "camera");
    }

    static void frozen() throws Exception {
        // Level select is screen 12. Objects made after this are not updated by the game loop, so
        // only explicit update calls move them.
        PlayTest.play(2, 0);
        Phone.show(12);
        // With no wave percent, enemies keep their base hp: 20 for class 25.
        WaveEnemy.hpPercent = 0;
        // Off, so no forced target overrides the normal target choice.
        GridCursor.getInstance().showRange = false;
    }

    static WaveEnemy enemy(int classId, int x, int y) {
        // Positions are fixed point with 8 fractional bits. For example, 144 px becomes 144 << 8 =
        // 36864.
        WaveEnemy enemy = (WaveEnemy) GameObject.spawn(classId, x << 8, y << 8, false);
        enemy.update(); // its stats
        return enemy;
    }

    static Hero tower(int classId, int x, int y) {
        Hero tower = (Hero) GameObject.spawn(classId, x << 8, y << 8, false);
        tower.update();
        return tower;
    }

    /**
     * findNearestTarget is private and is called by reflection. The choice is read back from the
     * tower's target field.
     */
    static Object target(Hero tower) throws Exception {
        PlayTest.call(tower, "findNearestTarget");
        return MenuTest.field(tower, "target");
    }

    public static void path() throws Exception {
        MenuTest.started();
        // Cells S P . / # P . / . P E (start, path, free, blocked, end); the solver reads the
        // top-left tile of each cell's 2x2 tiles.
        int[] cells = {2, 0, 4, 1, 0, 4, 4, 0, 3};
        MapData map = new MapData();
        map.columns = 6;
        map.rows = 6;
        map.tileTypes = new byte[36];
        for (int i = 0; i < 36; i++) {
            // Each tile is mapped to its 3 x 3 cell as (row / 2) * 3 + col / 2. For example, tile
            // 7 (row 1, col 1) gives cell 0, so all four tiles of a cell share one type.
            map.tileTypes[i] = (byte) cells[i / 12 * 3 + i % 6 / 2];
        }
        GridPathfinder grid = new GridPathfinder(map);
        grid.initialize();
        int[] directions = {2, 3, 3, 2, -1}; // right, down, down (not back up), right, the end
        for (int i = 0; i < directions.length; i++) {
            assertEquals(directions[i], grid.getDirection(i));
        }
        // The solver's cell codes differ from the tile types: path 2 (start and end included),
        // blocked 4, free 0.
        assertEquals("2 2 4 0", grid.getCell(0, 0) + " " + grid.getCell(2, 2) + " " + grid.getCell(0, 1) + " " + grid.getCell(2, 0));
        // Node 1 at (1,0) is reached inside x 45..51, y 22..28.
        assertTrue(grid.isWithinNode(0, 45, 22) && grid.isWithinNode(0, 51, 28));
        // One pixel past each edge of the box, on both axes, counts as outside.
        assertFalse(grid.isWithinNode(0, 44, 25) || grid.isWithinNode(0, 52, 25));
        assertFalse(grid.isWithinNode(0, 48, 21) || grid.isWithinNode(0, 48, 29));
    }

    /** Parses the spawner's next wave: wait, hp percent and enemies. */
    static String parse(WaveEnemy spawner) throws Exception {
        // parseWave is private. Its results are left in WaveEnemy's statics.
        PlayTest.call(spawner, "parseWave");
        return WaveEnemy.waitTime + " " + WaveEnemy.hpPercent + " " + WaveEnemy.enemySequence;
    }

    public static void waveLines() throws Exception {
        PlayTest.play(2, 0);
        Phone.show(12);
        WaveEnemy story = new WaveEnemy();
        // Format: wait$hp%enemies, with waves separated by '|'.
        GameCanvas.levelConfig = "5$10%01|7$20%2;";
        WaveEnemy.hpBonus = 0;
        WaveEnemy.endless = false;
        GameCanvas.gameMode = 0;
        assertEquals("5 10 01", parse(story));
        assertEquals("7 20 2", parse(story)); // the line's last character is dropped
        assertTrue(WaveEnemy.endless); // the last wave
        // Once endless, every further parse gives the last wave again.
        assertEquals("7 20 2", parse(story));
        WaveEnemy.endless = false;
        GameCanvas.gameMode = 1;
        WaveEnemy challenge = new WaveEnemy();
        // These two parses use up both waves. In mode 1 the third parse starts over instead of
        // turning endless.
        parse(challenge);
        parse(challenge);
        assertFalse(WaveEnemy.endless);
        assertEquals("5 30 01", parse(challenge)); // 10 and the last wave's 20
        GameCanvas.gameMode = 0;
        // A level's line is its line of /gameConfig.bin; its waves are its '|' parts.
        GameCanvas.levelIndex = 0;
        GameCanvas.readLevelLine();
        // configText holds every level's line. Level 0's line comes first and level 11's comes
        // last, followed by a newline.
        assertTrue(GameCanvas.configText.startsWith(GameCanvas.levelConfig + "\n"));
        GameCanvas.levelIndex = 11;
        GameCanvas.readLevelLine();
        assertTrue(GameCanvas.configText.endsWith("\n" + GameCanvas.levelConfig + "\n"));
        GameCanvas.initLevelCounters();
        assertEquals(9, GameCanvas.totalWaves);
        // Starting a level's counters clears the bonus that the challenge parses built up.
        assertEquals(0, WaveEnemy.hpBonus);
    }

    public static void targeting() throws Exception {
        frozen();
        // A tower of kind 0 (hits ground and air, range 75 + 10) 64 px from the obstacle at (2,5).
        Hero tower = tower(4, 144, 176);
        WaveEnemy near = enemy(25, 184, 176);
        WaveEnemy ahead = enemy(25, 144, 236);
        WaveEnemy far = enemy(25, 244, 176);
        // vars[0] is compared for "furthest": a higher value is further along. Distances are near
        // 40 px, ahead 60 px and far 100 px, against a reach of 85.
        near.vars[0] = 3;
        ahead.vars[0] = 5;
        far.vars[0] = 9; // out of range
        assertEquals(ahead, target(tower)); // the furthest along the path
        ahead.vars[0] = 2;
        assertEquals(near, target(tower));
        WaveEnemy air = enemy(28, 114, 176);
        air.vars[0] = 7;
        assertEquals(air, target(tower));
        assertEquals(near, target(tower(7, 144, 176))); // kind 1 hits only the ground
        assertEquals(air, target(tower(16, 144, 176))); // kind 4 only the air
        // Type 60 is the level's obstacle actor.
        GridCursor.getInstance().selectedSpawner = (WaveEnemy) PlayTest.levelActor(60);
        GridCursor.getInstance().showRange = true;
        assertEquals(GridCursor.getInstance().selectedSpawner, target(tower)); // forced
        GridCursor.getInstance().showRange = false;
        // Turning: one step a tick the shorter way round, and firing only when facing.
        target(tower);
        int way = ((Integer) PlayTest.call(tower, "directionIndex")).intValue();
        // Facing vars[7] is one of 16 directions and wraps modulo 16. From way + 3 one tick turns
        // it back to way + 2, and from way + 13 (way - 3) forward to way + 14.
        tower.vars[7] = (way + 3) % 16;
        tower.update();
        assertEquals((way + 2) % 16, tower.vars[7]);
        tower.vars[7] = (way + 13) % 16;
        tower.update();
        assertEquals((way + 14) % 16, tower.vars[7]);
        tower.vars[7] = way;
        // Facing the target with the reload counter at 0, command stays 0 for 10 updates and turns
        // 1 on the 11th.
        MenuTest.setField(tower, "reloadTicks", Integer.valueOf(0));
        for (int tick = 1; tick <= 10; tick++) { // the reload
            tower.update();
            assertEquals(0, tower.command);
        }
        tower.update();
        assertEquals(1, tower.command);
        // Kind 2 takes up to 3 of the 4 enemies in range at once.
        enemy(25, 144, 146);
        Hero volley = tower(10, 144, 176);
        // Updates enough ticks for the volley tower to gather its targets.
        for (int tick = 0; tick < 20; tick++) {
            volley.update();
        }
        assertEquals(3, ((Vector) MenuTest.field(volley, "targets")).size());
    }

    public static void damage() throws Exception {
        frozen();
        WaveEnemy enemy = enemy(25, 100, 100);
        enemy.takeDamage(-8);
        // 20 base hp less 8 is 12.
        assertEquals(12, enemy.vars[3]);
        assertTrue(enemy.visible && enemy.cooldown == 40); // the hp bar, for 40 ticks
        enemy.takeDamage(-30);
        // 30 damage against 12 hp floors at 0 instead of going negative.
        assertEquals(0, enemy.vars[3]);
        enemy.update();
        assertEquals(22, enemy.command * 10 + enemy.animation.action); // dying
        // 40 percent slower for 3 ticks: 2 px a tick become 1.2.
        WaveEnemy walker = enemy(25, 100, 200);
        walker.onEvent(1, true);
        walker.slow(40, 3);
        int x = walker.posX;
        walker.update();
        // 2 px a tick is 512 in fixed point. At 60 percent this gives 512 * 60 / 100 = 307.
        assertEquals(512 * 60 / 100, walker.posX - x);
        walker.update();
        x = walker.posX;
        walker.update();
        assertFalse(walker.slowed);
        // After the third update the slow is over, and the step is back to the full 512.
        assertEquals(512, walker.posX - x);
        // A splash shot (kind 1: 16 damage within 30 px) and a plain one (kind 0: 10 to its target).
        WaveEnemy hit = enemy(25, 200, 200);
        WaveEnemy beside = enemy(25, 220, 200);
        WaveEnemy away = enemy(25, 240, 200);
        Projectile.clearAll();
        // The splash lands on hit: 20 - 16 = 4 for hit, and for beside, 20 px away inside the 30
        // px radius.
        new Projectile(new AnimationClip(ResourceManager.animSets[28]), hit, tower(7, 0, 0), 200, 200, 0, 0, 1);
        // away is 40 px from the blast, outside it, and takes only this plain shot's 10: 20 - 10 =
        // 10.
        new Projectile(new AnimationClip(ResourceManager.animSets[27]), away, tower(4, 0, 0), 240, 200, 0, 0, 0);
        Projectile.updateAll(); // arriving
        Projectile.updateAll(); // hitting
        Projectile.updateAll();
        assertEquals(4, hit.vars[3]);
        assertEquals(4, beside.vars[3]);
        assertEquals(10, away.vars[3]);
        // The pulse (kind 3: 3 damage, 30 percent slower) hurts and slows what its box 2 (40 px
        // around it) touches.
        WaveEnemy inside = enemy(25, 420, 100);
        WaveEnemy outside = enemy(25, 480, 100);
        Hero pulse = tower(13, 400, 100);
        assertEquals(3, pulse.vars[6]); // its hit effect's speed: at 0 the effect would stand still
        // Stops as soon as inside has been hurt. The limit of 60 ticks keeps a missed hit from
        // looping forever.
        for (int tick = 0; tick < 60 && inside.vars[3] == 20; tick++) {
            pulse.updateAnim();
            pulse.update();
        }
        assertEquals(17, inside.vars[3]);
        assertTrue(inside.slowed);
        // outside is 80 px from the pulse, beyond its 40 px box.
        assertTrue(outside.vars[3] == 20 && !outside.slowed);
    }

    /** A key for the cursor alone; then a new tower's first tick. */
    static void key(final int mask) {
        Phone.serially(new Runnable() {
            public void run() {
                // Remembers the list head, so that a newly spawned tower can be told apart.
                int first = GameCanvas.firstActor;
                KeyInput.pressedKeys = mask;
                GridCursor.getInstance().update();
                KeyInput.pressedKeys = 0;
                if (GameCanvas.firstActor != first) {
                    // Behind the level select the game loop does not tick the new tower, so its
                    // first update runs here.
                    GameCanvas.actors[GameCanvas.firstActor].update();
                }
            }
        });
    }

    public static void costs() throws Exception {
        frozen();
        GridCursor cursor = GridCursor.getInstance();
        GridCursor.gridX = 3;
        GridCursor.gridY = 5;
        cursor.mode = 1;
        GameCanvas.coins = 49;
        // As the asserts show, mask 16384 places a tower or opens a placed tower's menu, and mask
        // 1 in the menu upgrades.
        key(16384);
        assertEquals(49, GameCanvas.coins); // short of 50
        assertEquals(0, PlayTest.cell(3, 5));
        GameCanvas.coins = 50;
        key(16384);
        assertEquals(0, GameCanvas.coins);
        assertEquals(1, PlayTest.cell(3, 5));
        key(16384);
        assertEquals(2, cursor.mode);
        Hero placed = cursor.selected;
        // The next upgrade costs 60.
        GameCanvas.coins = 59;
        key(1);
        assertEquals(1, cursor.mode); // short of 60: the menu only closes
        assertTrue(placed.slot >= 0);
        GameCanvas.coins = 150;
        key(16384);
        // With 150 coins: 60 for this upgrade, leaving 90 for the next.
        key(1);
        key(16384);
        key(1);
        Hero top = PlayTest.tower();
        assertEquals(6, top.classId); // the last level
        assertEquals(200, top.vars[8]); // 50 + 60 + 90
        key(16384);
        key(1);
        assertEquals(top, PlayTest.tower()); // no level above
        // A selection that cannot be paid falls back to the dearest affordable tower.
        GameCanvas.selectedUnit = 3;
        GameCanvas.coins = 75;
        // 75 coins cover unit 0 (50) and unit 1 (70) but not unit 3, so the most expensive of
        // these, unit 1, is chosen.
        GameCanvas.updateUnitSelection();
        assertEquals(1, GameCanvas.selectedUnit);
    }

    public static void tally() throws Exception {
        frozen();
        SaveManager.resetSlots();
        GameCanvas.levelIndex = 0;
        GameCanvas.playerHp = 20; // all lives: perfect
        GameCanvas.score = 12;
        GameCanvas.coins = 40;
        Phone.show(6);
        // Lives × 100 + score + coins × 5 + 500 for all 20 lives = 2712. Column 2 is the story
        // best.
        assertEquals(20 * 100 + 12 + 40 * 5 + 500, SaveManager.slots[0][2]);
        // Row 1 column 0 unlocks level 2. Row 0 column 1 opens level 1's challenge.
        assertEquals(1, SaveManager.slots[1][0]);
        assertEquals(1, SaveManager.slots[0][1]);
        Object win = GameCanvas.currentScreen;
        Phone.frames(46);
        int panel = Phone.pixel(1, 1); // over the whole of the black level select
        assertTrue(panel != 0 && panel == Phone.pixel(1, 100) && panel == Phone.pixel(238, 318));
        assertNotNull(MenuTest.field(win, "challengeDialog")); // the first win of the first level
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertNotNull(MenuTest.field(win, "recordDialog"));
        Phone.press(Phone.FIRE);
        GameCanvas.playerHp = 19;
        Phone.show(6);
        // With 19 lives: 1900 + 12 + 200 = 2112, with no bonus, so the best stays 2712.
        assertEquals(2712, SaveManager.slots[0][2]); // 2112 is no record
        Phone.frames(55);
        assertNull(MenuTest.field(win, "challengeDialog"));
        assertNull(MenuTest.field(win, "recordDialog"));
        GameCanvas.gameMode = 1;
        Phone.show(6);
        assertEquals(2112, SaveManager.slots[0][3]); // challenge mode's own best
        GameCanvas.gameMode = 0;
        GameCanvas.levelIndex = 11;
        Phone.show(6); // the last level unlocks nothing further
        GameCanvas.levelIndex = 1;
        GameCanvas.playerHp = 0;
        Phone.show(5);
        // At 0 lives the lives term is 0 and there is no bonus: 12 + 40 × 5.
        assertEquals(12 + 200, SaveManager.slots[1][2]);
        assertEquals(0, SaveManager.slots[2][0]); // losing unlocks nothing
        Phone.frames(50);
        Phone.press(Phone.FIRE);
        Phone.show(6);
        Phone.frames(60);
        Phone.press(Phone.SOFT_RIGHT);
        // Back from the result goes to screen 2.
        Phone.framesUntil(PlayTest.screen(2), 100);
    }

    public static void camera() throws Exception {
        frozen(); // a 480 x 320 map
        // The map is 480 px wide against a 240 px view.
        Camera.setTarget(-50, -50);
        Camera.updateCamera(false);
        assertEquals(0, Camera.cameraX);
        assertEquals(-1, Camera.cameraY); // the far edge is taken one short, on a map one view high
        // The target is clamped to half a view from the edge: 240 / 2 = 120.
        assertEquals(120, Camera.targetX);
        Camera.setTarget(1000, 160);
        Camera.updateCamera(false);
        // The largest x is 480 - 240 - 1 = 239.
        assertEquals(239, Camera.cameraX);
        Camera.setTarget(300, 160);
        Camera.updateCamera(false);
        // 300 - 120 = 180, and the view ends 240 further on, at 420.
        assertEquals(180, Camera.viewRect[0]);
        assertEquals(420, Camera.viewRect[2]);
        Camera.cameraX = 0;
        Camera.setTarget(1000, 160);
        Camera.updateCamera(true);
        assertEquals(15, Camera.cameraX); // halfway along a step of at most 30
        Camera.hasLimitsB = true;
        Camera.limitsB[0] = 100;
        Camera.limitsB[2] = 400;
        Camera.limitsB[3] = 320;
        Camera.setTarget(0, 160);
        Camera.updateCamera(false);
        assertEquals(100, Camera.cameraX);
        Camera.setTarget(1000, 160);
        Camera.updateCamera(false);
        // With limits 100..400, the largest x is 400 - 240 - 1 = 159.
        assertEquals(159, Camera.cameraX);
        Camera.hasLimitsB = false;
    }

    @Test
    public void aSplashShotWithoutATargetBlastsWhereItArrivesAndTouchGoesNoFurtherThanKeys() throws Throwable {
        Phone.run(PlayRulesTest.class, "noFurther");
    }

    public static void noFurther() throws Exception {
        frozen();
        // Kind 1 (16 damage within 30 px), made with no target: its destination is 0, 0.
        WaveEnemy near = enemy(25, 10, 10);
        Projectile.clearAll();
        // With no target, the shot flies to 0, 0. near at (10, 10) is about 14 px away, inside 30,
        // so it drops to 20 - 16 = 4.
        new Projectile(new AnimationClip(ResourceManager.animSets[28]), null, tower(7, 0, 0), 0, 0, 0, 0, 1);
        Projectile.updateAll(); // arriving
        Projectile.updateAll(); // blasting
        assertEquals(4, near.vars[3]);
        // Continue by touch after the last level of the level select (9) does not go past it.
        GameCanvas.levelIndex = 9;
        // A best far above any total, so no record popup covers the buttons.
        SaveManager.slots[9][2] = 1 << 20; // no record popup
        Phone.show(6);
        Phone.frames(55);
        Phone.touch(49, 280);
        assertEquals(9, GameCanvas.levelIndex);
        // Screen 3 is loading: continuing reloads level 9 instead of moving on to level 10.
        assertEquals(3, GameCanvas.screenId);
        // Lets the load finish before leaving, so that no loading thread outlives the test.
        PlayTest.loaded();
        Phone.show(12);
    }

    @Test
    public void aSpawnWithEveryPoolSlotTakenGivesNull() throws Throwable {
        Phone.run(PlayRulesTest.class, "fullPool");
    }

    public static void fullPool() throws Exception {
        frozen();
        // On the event thread, so no paint runs between spawns.
        Phone.serially(new Runnable() {
            public void run() {
                int made = 0;
                while (GameObject.spawn(4, 100 << 8, 100 << 8, false) != null) {
                    // The limit of 200 keeps the loop finite if spawn never returns null.
                    assertTrue(++made <= 200);
                }
                assertEquals(-1, GameCanvas.freeHead); // every slot taken, and no throw
            }
        });
    }
}
