/*
 * Moves a selection cursor over a grid whose cells span two map columns and two map rows, and
 * turns key presses into building actions in three modes: browsing, placing a summon, and an open
 * building menu for upgrade or sale. update reads keys each frame and calls updatePosition
 * whenever gridX or gridY changes. updatePosition recomputes the pixel centre, the cursor
 * animation and the preview summon's position from the GridPathfinder cell value. render draws the
 * cursor, the blinking placement preview, the menu prices and the chosen spawner marker. reset
 * must run before render or update, because it creates the animation clips.
 */
package game;

import javax.microedition.lcdui.Graphics;

import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.mdl.map.MapData;
import com.valvotia.res.ResourceManager;

import game.key.KeyInput;
import game.object.GameObject;
import game.object.WaveEnemy;
import game.object.Hero;
import game.util.GridPathfinder;

public class GridCursor
  implements Controller
{
  /**
   * Both bytes of this default are 8, so targetY and offsetX come out as 0.
   */
  private int defaultMask = 2056;
  /**
   * Camera control bits read by updateCamera, which clears them after a call unless one of the six
   * high bits it tests is set.
   */
  private int flags;
  /**
   * Kept between updateCamera calls because bits 0x10000000 and 0x20000000 skip recomputing it, so
   * the previous vertical target stays in place.
   */
  private int targetY;
  private static GridCursor instance;
  /**
   * Cursor cell, shared statically; each coordinate ranges from 0 to half the map's columns or
   * rows minus one.
   */
  public static int gridX;
  public static int gridY;
  /**
   * Pixel centre of the cursor cell, kept in step with gridX and gridY by updatePosition.
   */
  public static int pixelX;
  public static int pixelY;
  private AnimationClip animator;
  /**
   * Set by updatePosition from the cell value: onEmpty for 0, onBuilding for 1, and both false for
   * 2, 3 or 4.
   */
  public boolean onEmpty;
  public boolean onBuilding;
  // 0 = browsing, 1 = placing, 2 = building menu open
  public int mode;
  /**
   * Building whose menu is open; set when mode becomes 2 and read by render and the menu keys.
   */
  public Hero selected;
  /**
   * Spawner whose path crosses the cell where it was last picked; showRange decides whether its
   * marker is drawn.
   */
  public WaveEnemy selectedSpawner;
  public boolean showRange;
  public boolean active;
  /**
   * Second clip, set to action 3, that is drawn over the chosen spawner while showRange is set.
   */
  private AnimationClip blinkAnimator;
  /**
   * Frame counter for the placement preview blink, wrapped back to 0 at 100.
   */
  private int blinkTimer;
  
  /**
   * Creates the shared cursor on first use; after release, the next call builds a new one whose
   * clips stay null until reset runs.
   */
  public static GridCursor getInstance() {
    if (instance == null) {
      instance = new GridCursor();
    }
    return instance;
  }
  
  /**
   * Drops both clips and the singleton, so an object released here cannot be rendered again until
   * reset recreates its clips.
   */
  public void release() {
    this.animator = null;
    this.blinkAnimator = null;
    instance = null;
  }
  
  public int getGridX() {
    return gridX;
  }
  
  public int getGridY() {
    return gridY;
  }
  
  public void render(Graphics g) {
    this.animator.nextFrame();
    this.animator.paint(g, null);
    
    // Build table holds pairs of (type, cost).
    if (this.mode == 1 && 
      (Hero.summonTable[GameCanvas.selectedUnit * 2 + 1]) <= GameCanvas.coins && 
      GridPathfinder.getInstance().getCell(gridX, gridY) == 0) {
      this.blinkTimer++;
      // Skipping frames where the counter is a multiple of 10 makes the preview flicker; it is not
      // drawn at 10, 20 and so on.
      if (this.blinkTimer % 10 != 0) {
        Hero.summons[GameCanvas.selectedUnit].paintWithRing(g);
      }
      if (this.blinkTimer >= 100) {
        this.blinkTimer = 0;
      }
    } 
    
    if (this.mode == 2) {
      // Menu text goes in screen space: the camera position is subtracted from the cursor's pixel
      // centre.
      int mx = pixelX - Camera.cameraX - 2;
      if (!this.selected.maxed) {
        int costY = pixelY - Camera.cameraY - 32;
        // The upgrade cost vars[3] is drawn 32 pixels above the cell and left out once the
        // building is maxed.
        GameUtils.drawText(g, this.selected.vars[3] + "", mx, costY, 20, 16776960, 0);
      }
      int my = pixelY - Camera.cameraY + 34;
      // Shows half of vars[8], the same amount sellBuilding refunds.
      GameUtils.drawText(g, this.selected.vars[8] / 2 + "", mx, my, 20, 16776960, 0);
    } 
    
    if (this.showRange) {
      // Spawner positions carry 8 fraction bits, so shifting right by 8 gives pixels.
      this.blinkAnimator.setPosition(this.selectedSpawner.posX >> 8, this.selectedSpawner.posY >> 8);
      this.blinkAnimator.nextFrame();
      this.blinkAnimator.paint(g, null);
    } 
    renderSelected(g);
  }
  
  public void reset() {
    // Clips are created only once and survive later resets, so each new level reuses them.
    if (this.animator == null) {
      this.animator = new AnimationClip(ResourceManager.animSets[2]);
    }
    if (this.blinkAnimator == null) {
      this.blinkAnimator = new AnimationClip(ResourceManager.animSets[2]);
      this.blinkAnimator.setAction(3);
    }

    // Places the cursor three cells from the pathfinder start toward the map's middle, on row 5.
    // With width 20, a startX of 4 gives column 7 and a startX of 16 gives column 13.
    if (GridPathfinder.getInstance().getStartX() <= GridPathfinder.getInstance().width / 2) {
      gridX = GridPathfinder.getInstance().getStartX() + 3;
      gridY = 5;
    } else {
      gridX = GridPathfinder.getInstance().getStartX() - 3;
      gridY = 5;
    } 
    
    updatePosition();
    Camera.setFollowing(false);
    // Starts the preview at the first unit and clears any spawner selection left from before.
    GameCanvas.selectedUnit = 0;
    this.mode = 0;
    this.showRange = false;
    this.selectedSpawner = null;
  }
  
  public void update() {
    // While paused no keys are read, so the cursor and mode stay frozen.
    if (GameCanvas.paused) {
      return;
    }
    
    if (this.mode == 0) {
      
      // Each direction is tested on its own here, so two keys in one frame can move the cursor
      // diagonally.
      if (KeyInput.isPressed(4) && gridX > 0) {
        gridX--;
        updatePosition();
      } 
      if (KeyInput.isPressed(8) && gridX < MapData.getInstance().columns / 2 - 1) {
        gridX++;
        updatePosition();
      } 
      if (KeyInput.isPressed(1) && gridY > 0) {
        gridY--;
        updatePosition();
      } 
      if (KeyInput.isPressed(2) && gridY < MapData.getInstance().rows / 2 - 1) {
        gridY++;
        updatePosition();
      } 

      // Confirm acts by cell value. Cell 1 opens the menu with the same steps as openBuilding,
      // cells 0, 2 or 4 switch to placing, and cell 3 behaves like toggleSpawner.
      if (KeyInput.isPressed(16384)) {
        
        if (GridPathfinder.getInstance().getCell(gridX, gridY) == 1) {

          this.selected = findBuilding();
          this.mode = 2;
          if (this.selected.maxed) {
            this.animator.setAction(8);
          } else if (this.selected.vars[3] > GameCanvas.coins) {
            this.animator.setAction(6);
          } else {
            this.animator.setAction(4);
          } 
          this.animator.addFlag(AnimationClip.FLAG_HOLD);
        } else if (GridPathfinder.getInstance().getCell(gridX, gridY) == 0 ||
          GridPathfinder.getInstance().getCell(gridX, gridY) == 4 ||
          GridPathfinder.getInstance().getCell(gridX, gridY) == 2) {
          this.mode = 1;
          GameCanvas.refreshUnitStates();
        } else if (GridPathfinder.getInstance().getCell(gridX, gridY) == 3)
        {
          if (this.selectedSpawner != null && findSpawner() == this.selectedSpawner) {
            this.showRange = !this.showRange;
          } else {
            this.selectedSpawner = findSpawner();
            this.showRange = true;
          } 
        }
      } 

      // Switches straight into placing and re-runs updatePosition, so the preview summon jumps to
      // the cursor.
      if (KeyInput.isPressed(96)) {
        this.mode = 1;
        GameCanvas.refreshUnitStates();
        updatePosition();
      }  return;
    } 
    if (this.mode == 1) {
      
      if (KeyInput.isPressed(32)) {
        // Cycles the chosen unit with wrap-around; with 3 units, stepping back from 0 gives 2 and
        // stepping forward from 2 gives 0.
        if (GameCanvas.unitCount > 0) {
          GameCanvas.selectedUnit--;
          if (GameCanvas.selectedUnit < 0) GameCanvas.selectedUnit = GameCanvas.unitCount - 1; 
          updatePosition();
        } 
      } else if (KeyInput.isPressed(64)) {
        if (GameCanvas.unitCount > 0) {
          GameCanvas.selectedUnit++;
          if (GameCanvas.selectedUnit >= GameCanvas.unitCount) GameCanvas.selectedUnit = 0; 
        } 
        updatePosition();
      } 
      // Movement here is an else-if chain, so only one direction is taken per frame.
      if (KeyInput.isPressed(4)) {
        if (gridX > 0) {
          gridX--;
          updatePosition();
        } 
      } else if (KeyInput.isPressed(8)) {
        if (gridX < MapData.getInstance().columns / 2 - 1) {
          gridX++;
          updatePosition();
        } 
      } else if (KeyInput.isPressed(1)) {
        if (gridY > 0) {
          gridY--;
          updatePosition();
        } 
      } else if (KeyInput.isPressed(2)) {
        if (gridY < MapData.getInstance().rows / 2 - 1) {
          gridY++;
          updatePosition();
        } 
      } 

      if (KeyInput.isPressed(8192)) {
        this.mode = 0;
        GameCanvas.refreshUnitStates();
      } 

      if (KeyInput.isPressed(16384))
      {
        // In placing mode, confirm on a building opens its menu, on cell 0 places the selected
        // unit if it is affordable, and on cell 3 toggles the spawner marker; other values do
        // nothing.
        if (GridPathfinder.getInstance().getCell(gridX, gridY) == 1) {
          openBuilding();
        } else if (GridPathfinder.getInstance().getCell(gridX, gridY) == 0) {
          placeBuilding();
        } else if (GridPathfinder.getInstance().getCell(gridX, gridY) == 3) {
          toggleSpawner();
        } 
        
        // Clears key input after any confirm, whatever the cell value, and ends this frame's
        // handling.
        KeyInput.reset(); return;
      }
    
    } else if (this.mode == 2) {
      
      // Switches the clip from action 6 to 4 once coins reach the upgrade cost, which can happen
      // while the menu stays open.
      if (this.animator.action == 6 && this.selected.vars[3] <= GameCanvas.coins) {
        this.animator.setAction(4);
      }
      if (KeyInput.isPressed(1)) {
        // A maxed or unaffordable building just closes the menu. Otherwise it is upgraded, and in
        // both cases mode returns to 1 and FLAG_HOLD is removed.
        if (this.selected.maxed || this.selected.vars[3] > GameCanvas.coins) {

          this.mode = 1;
          this.animator.setAction(0);
          this.animator.removeFlag(AnimationClip.FLAG_HOLD); return;
        } 
        
        this.selected.upgrade();
        this.selected.despawn(false);
        this.mode = 1;
        this.animator.setAction(0);
        this.animator.removeFlag(AnimationClip.FLAG_HOLD); return;
      }  if (KeyInput.isPressed(2)) {
        sellBuilding(); return;
      }  if (KeyInput.isPressed(12) || KeyInput.isPressed(8192)) {
        this.mode = 1;
        this.animator.setAction(0);
        this.animator.removeFlag(AnimationClip.FLAG_HOLD);
      } 
    } 
  }
  
  private Hero findBuilding() {
    // Walks the actor list from firstActor through nextActor until -1 and returns the first
    // enabled Hero on the cursor cell, or null if there is none.
    for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i]) {
      GameObject obj = GameCanvas.actors[i];
      if (obj instanceof Hero) {
        Hero tower = (Hero)obj;
        if (!tower.disabled && tower.gridX == gridX && tower.gridY == gridY) {
          return tower;
        }
      } 
    } 
    return null;
  }
  
  private void renderSelected(Graphics g) {
    Hero tower = findBuilding();
    // Only a building with onPlayerTile set gets the pulse, drawn after everything else in render.
    if (tower != null && tower.onPlayerTile) {
      tower.drawPulse(g);
    }
  }
  
  private WaveEnemy findSpawner() {
    for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i]) {
      GameObject obj = GameCanvas.actors[i];
      if (obj instanceof WaveEnemy) {
        WaveEnemy spawner = (WaveEnemy)obj;
        if (spawner.path != null)
        {
          // Cells are stored as (x, y) pairs, terminated by -1.
          for (int j = 0; j < spawner.path.length / 2 && 
            spawner.path[j * 2] != -1; j++) {
            if (spawner.path[j * 2] == gridX && 
              spawner.path[j * 2 + 1] == gridY) {
              return spawner;
            }
          } 
        }
      } 
    } 
    return null;
  }
  
  public void updatePosition() {
    // Cursor cells are 32 pixels apart and the result is a cell's centre; gridX 3 gives (3*2+1)*16
    // = 112.
    pixelX = (gridX * 2 + 1) * 16;
    pixelY = (gridY * 2 + 1) * 16;
    this.animator.setPosition(pixelX, pixelY);
    Camera.setFollowing(false);
    // With the menu open, the clip keeps its menu action, so the cell-based action below is
    // skipped.
    if (this.mode == 2) {
      return;
    }
    
    int tile = GridPathfinder.getInstance().getCell(gridX, gridY);
    if (tile == 0) {
      this.animator.setAction(0);
      this.onBuilding = false;
      this.onEmpty = true;
    } else if (tile == 1) {
      this.animator.setAction(0);
      this.onBuilding = true;
      this.onEmpty = false;
    } else if (tile == 2 || tile == 4) {
      this.animator.setAction(1);
      this.onBuilding = false;
      this.onEmpty = false;
    } else if (tile == 3) {
      this.animator.setAction(2);
      this.onBuilding = false;
      this.onEmpty = false;
    } 

    // The preview summon follows in fixed-point units; a pixelX of 112 becomes 112 << 8 = 28672.
    if (GameCanvas.selectedUnit >= 0) {
      Hero.summons[GameCanvas.selectedUnit].posX = pixelX << 8;
      Hero.summons[GameCanvas.selectedUnit].posY = pixelY << 8;
    } 
  }
  
  // The low byte of the mask gives the vertical offset, the next byte the horizontal one;
  // a zero byte in flags falls back to the default mask.
  public void updateCamera() {
    // Keeps the flags' top byte and fills the low two bytes from flags, or from defaultMask where
    // that flags byte is zero; bits 16 to 23 are dropped.
    int mask = this.flags & ~0xFFFFFF | ((this.flags & 0xFF) != 0 ? this.flags : this.defaultMask) & 0xFF | ((this.flags & 0xFF00) != 0 ? this.flags : this.defaultMask) & 0xFF00;

    if ((mask & 0x10000000) == 0 && (mask & 0x20000000) == 0)
    {
      // A low byte of 10 gives targetY = pixelY - (10 - 8) * 20 = pixelY - 40.
      this.targetY = pixelY - (((mask & 0xFF) - 8) * 20);
    }
    // The subtraction runs before the shift: a second byte of 0x0A gives ((0x0A00 - 0x0800) >> 8)
    // * 15 = 30, so targetX = pixelX - 30.
    int offsetX = ((mask & 0xFF00) - 2048 >> 8) * 15;
    if ((this.flags & 0xFF00) == 0) offsetX = -offsetX; 
    int targetX = pixelX - offsetX;
    
    // Either of these bits keeps the camera's current targets instead of the cursor-based ones.
    if ((mask & 0x40000000) != 0 || (mask & 0x20000000) != 0) {
      targetX = Camera.targetX;
      this.targetY = Camera.targetY;
    } 
    
    if (!Camera.following) {
      Camera.setTarget(targetX, this.targetY);
    }
    
    if ((mask & 0x2000000) == 0 && (mask & 0x4000000) == 0 && (mask & 0x8000000) == 0 && (mask & 0x10000000) == 0 && (mask & 0x40000000) == 0 && (mask & 0x20000000) == 0)
    {
      this.flags = 0;
    }
  }

  /**
   * Opens the menu for the building on the cursor. The clip action is 8 when it is maxed, 6 when
   * the upgrade is unaffordable and 4 otherwise, and FLAG_HOLD stays set until the menu closes.
   */
  public void openBuilding() {
    this.selected = findBuilding();
    this.mode = 2;
    if (this.selected.maxed) {
      this.animator.setAction(8);
    } else if (this.selected.vars[3] > GameCanvas.coins) {
      this.animator.setAction(6);
    } else {
      this.animator.setAction(4);
    } 
    this.animator.addFlag(AnimationClip.FLAG_HOLD);
  }
  
  public void placeBuilding() {
    int cost = Hero.summonTable[GameCanvas.selectedUnit * 2 + 1];
    // Nothing happens when coins fall short; otherwise the cost is paid before spawning, so 120
    // coins and a cost of 50 leave 70.
    if (GameCanvas.coins >= cost) {
      GameCanvas.coins -= cost;
      // Spawns at the cell centre in fixed-point units, the same point updatePosition gives the
      // preview.
      GameObject tower = GameObject.spawn(Hero.summonTable[GameCanvas.selectedUnit * 2], (gridX * 2 + 1) * 16 << 8, (gridY * 2 + 1) * 16 << 8, false);

      tower.onEvent(2, true);
      // vars[8] keeps the amount spent, which sets the refund on selling.
      tower.vars[8] = cost;
      tower.vars[7] = 0;
      // Marking the cell 1 makes later confirms there open the building menu instead of placing
      // again.
      GridPathfinder.getInstance().setCell(getInstance().getGridX(), getInstance().getGridY(), 1);
    } 
  }
  
  /**
   * Picking the same spawner again flips its marker; picking any other one replaces the selection
   * and shows its marker.
   */
  public void toggleSpawner() {
    if (this.selectedSpawner != null && findSpawner() == this.selectedSpawner) {
      this.showRange = !this.showRange;
    } else {
      this.selectedSpawner = findSpawner();
      this.showRange = true;
    } 
  }
  
  // Selling refunds half of what was spent on the building.
  public void sellBuilding() {
    // Integer halving, so 50 spent returns 25 and 75 returns 37.
    GameCanvas.coins += this.selected.vars[8] / 2;
    this.selected.onEvent(3, true);
    // Resetting the cell to 0 lets a new unit be placed there.
    GridPathfinder.getInstance().setCell(getInstance().getGridX(), getInstance().getGridY(), 0);
    this.mode = 1;
    this.animator.setAction(0);
    this.animator.removeFlag(AnimationClip.FLAG_HOLD);
  }
}
