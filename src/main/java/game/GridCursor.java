package game;

import javax.microedition.lcdui.Graphics;

import com.valvotia.mdl.ani.Animation;
import com.valvotia.mdl.map.TileMap;
import com.valvotia.res.Resources;

import game.key.Keys;
import game.object.GameObject;
import game.object.Spawner;
import game.object.Tower;
import game.util.Grid;

/**
 * Single grid cursor for browsing, placing and opening buildings; one grid cell covers two tiles
 * of 16 pixels each way.
 */
public class GridCursor
  implements Controller
{
  /**
   * Both bytes of this default are 8, so targetY and zx come out as 0.
   */
  private int defaultMask = 2056;
  private int flags;
  private int targetY;
  private static GridCursor instance;
  public static int gridX;
  public static int gridY;
  public static int pixelX;
  public static int pixelY;
  private Animation animator;
  public boolean onEmpty;
  public boolean onBuilding;
  // 0 = browsing, 1 = placing, 2 = building menu open
  public int mode;
  public Tower selected;
  public Spawner selectedSpawner;
  public boolean showRange;
  public boolean active;
  private Animation blinkAnimator;
  private int blinkTimer;
  
  public static GridCursor getInstance() {
    if (instance == null) {
      instance = new GridCursor();
    }
    return instance;
  }
  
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
      (Tower.buildTable[GameScene.buildIndex * 2 + 1]) <= GameScene.money && 
      Grid.getInstance().getCell(gridX, gridY) == 0) {
      // The preview is hidden one frame in ten, giving a blink; the counter wraps at 100 so it
      // stays small.
      this.blinkTimer++;
      if (this.blinkTimer % 10 != 0) {
        Tower.previews[GameScene.buildIndex].drawPreview(g);
      }
      if (this.blinkTimer >= 100) {
        this.blinkTimer = 0;
      }
    } 
    
    if (this.mode == 2) {
      // Texts are drawn relative to the camera; the one above the cursor is skipped for maxed
      // buildings.
      int mx = pixelX - Camera.viewX - 2;
      if (!this.selected.maxed) {
        int costY = pixelY - Camera.viewY - 32;
        Tools.drawString(g, this.selected.props[3] + "", mx, costY, 20, 16776960, 0);
      }
      int my = pixelY - Camera.viewY + 34;
      // Same half refund that sellBuilding pays.
      Tools.drawString(g, this.selected.props[8] / 2 + "", mx, my, 20, 16776960, 0);
    } 
    
    if (this.showRange) {
      // Spawner positions are 8-bit fixed point, hence the shifts.
      this.blinkAnimator.setPosition(this.selectedSpawner.x >> 8, this.selectedSpawner.posY >> 8);
      this.blinkAnimator.nextFrame();
      this.blinkAnimator.paint(g, null);
    } 
    renderSelected(g);
  }
  
  public void reset() {
    if (this.animator == null) {
      this.animator = new Animation(Resources.animations[2]);
    }
    if (this.blinkAnimator == null) {
      this.blinkAnimator = new Animation(Resources.animations[2]);
      this.blinkAnimator.setAction(3);
    }

    // Starts three cells from the base toward the wider side of the grid.
    if (Grid.getInstance().getBaseX() <= Grid.getInstance().width / 2) {
      gridX = Grid.getInstance().getBaseX() + 3;
      gridY = 5;
    } else {
      gridX = Grid.getInstance().getBaseX() - 3;
      gridY = 5;
    } 
    
    updatePosition();
    Camera.setFollowing(false);
    GameScene.buildIndex = 0;
    this.mode = 0;
    this.showRange = false;
    this.selectedSpawner = null;
  }
  
  public void update() {
    if (GameScene.paused) {
      return;
    }
    
    if (this.mode == 0) {
      
      // Grid bounds are half the tile map size, because each cell spans two tiles.
      if (Keys.isPressed(4) && gridX > 0) {
        gridX--;
        updatePosition();
      } 
      if (Keys.isPressed(8) && gridX < TileMap.getInstance().columns / 2 - 1) {
        gridX++;
        updatePosition();
      } 
      if (Keys.isPressed(1) && gridY > 0) {
        gridY--;
        updatePosition();
      } 
      if (Keys.isPressed(2) && gridY < TileMap.getInstance().rows / 2 - 1) {
        gridY++;
        updatePosition();
      } 

      if (Keys.isPressed(16384)) {
        
        if (Grid.getInstance().getCell(gridX, gridY) == 1) {

          // Cell value 1 is expected to have a matching tower; if none is found, selected is null
          // and the next line throws.
          this.selected = findBuilding();
          this.mode = 2;
          if (this.selected.maxed) {
            this.animator.setAction(8);
          } else if (this.selected.props[3] > GameScene.money) {
            this.animator.setAction(6);
          } else {
            this.animator.setAction(4);
          } 
          this.animator.addFlag(8);
        } else if (Grid.getInstance().getCell(gridX, gridY) == 0 ||
          Grid.getInstance().getCell(gridX, gridY) == 4 ||
          Grid.getInstance().getCell(gridX, gridY) == 2) {
          this.mode = 1;
          GameScene.toggleBuildMenu();
        } else if (Grid.getInstance().getCell(gridX, gridY) == 3)
        {
          // Selecting the same spawner again toggles its range display instead of resetting it.
          if (this.selectedSpawner != null && findSpawner() == this.selectedSpawner) {
            this.showRange = !this.showRange;
          } else {
            this.selectedSpawner = findSpawner();
            this.showRange = true;
          } 
        }
      } 

      if (Keys.isPressed(96)) {
        this.mode = 1;
        GameScene.toggleBuildMenu();
        updatePosition();
      }  return;
    } 
    if (this.mode == 1) {
      
      // Build index wraps both ways; with no build types it stays unchanged.
      if (Keys.isPressed(32)) {
        if (GameScene.buildTypeCount > 0) {
          GameScene.buildIndex--;
          if (GameScene.buildIndex < 0) GameScene.buildIndex = GameScene.buildTypeCount - 1; 
          updatePosition();
        } 
      } else if (Keys.isPressed(64)) {
        if (GameScene.buildTypeCount > 0) {
          GameScene.buildIndex++;
          if (GameScene.buildIndex >= GameScene.buildTypeCount) GameScene.buildIndex = 0; 
        } 
        updatePosition();
      } 
      if (Keys.isPressed(4)) {
        if (gridX > 0) {
          gridX--;
          updatePosition();
        } 
      } else if (Keys.isPressed(8)) {
        if (gridX < TileMap.getInstance().columns / 2 - 1) {
          gridX++;
          updatePosition();
        } 
      } else if (Keys.isPressed(1)) {
        if (gridY > 0) {
          gridY--;
          updatePosition();
        } 
      } else if (Keys.isPressed(2)) {
        if (gridY < TileMap.getInstance().rows / 2 - 1) {
          gridY++;
          updatePosition();
        } 
      } 

      if (Keys.isPressed(8192)) {
        this.mode = 0;
        GameScene.toggleBuildMenu();
      } 

      if (Keys.isPressed(16384))
      {
        if (Grid.getInstance().getCell(gridX, gridY) == 1) {
          openBuilding();
        } else if (Grid.getInstance().getCell(gridX, gridY) == 0) {
          placeBuilding();
        } else if (Grid.getInstance().getCell(gridX, gridY) == 3) {
          toggleSpawner();
        } 
        
        // Keys are cleared so the same press is not seen again on the next frame.
        Keys.clear(); return;
      }
    
    } else if (this.mode == 2) {
      
      // Money may rise while the menu is open, so the unaffordable look is lifted once the cost
      // fits.
      if (this.animator.action == 6 && this.selected.props[3] <= GameScene.money) {
        this.animator.setAction(4);
      }
      if (Keys.isPressed(1)) {
        // When upgrading is impossible the menu just closes.
        if (this.selected.maxed || this.selected.props[3] > GameScene.money) {

          this.mode = 1;
          this.animator.setAction(0);
          this.animator.removeFlag(8); return;
        } 
        
        this.selected.upgrade();
        this.selected.applyLevel(false);
        this.mode = 1;
        this.animator.setAction(0);
        this.animator.removeFlag(8); return;
      }  if (Keys.isPressed(2)) {
        sellBuilding(); return;
      }  if (Keys.isPressed(12) || Keys.isPressed(8192)) {
        this.mode = 1;
        this.animator.setAction(0);
        this.animator.removeFlag(8);
      } 
    } 
  }
  
  private Tower findBuilding() {
    // Walks the scene's linked object list; -1 ends it.
    for (int i = GameScene.firstObject; i != -1; i = GameScene.nextObject[i]) {
      GameObject obj = GameScene.objects[i];
      if (obj instanceof Tower) {
        Tower tower = (Tower)obj;
        if (!tower.removed && tower.gridX == gridX && tower.gridY == gridY) {
          return tower;
        }
      } 
    } 
    return null;
  }
  
  private void renderSelected(Graphics g) {
    Tower tower = findBuilding();
    if (tower != null && tower.selected) {
      tower.drawRange(g);
    }
  }
  
  private Spawner findSpawner() {
    for (int i = GameScene.firstObject; i != -1; i = GameScene.nextObject[i]) {
      GameObject obj = GameScene.objects[i];
      if (obj instanceof Spawner) {
        Spawner spawner = (Spawner)obj;
        if (spawner.cells != null)
        {
          // Cells are stored as (x, y) pairs, terminated by -1.
          for (int j = 0; j < spawner.cells.length / 2 && 
            spawner.cells[j * 2] != -1; j++) {
            if (spawner.cells[j * 2] == gridX && 
              spawner.cells[j * 2 + 1] == gridY) {
              return spawner;
            }
          } 
        }
      } 
    } 
    return null;
  }
  
  public void updatePosition() {
    // Centre of a 32-pixel cell, e.g. gridX 2 gives (5)*16 = 80.
    pixelX = (gridX * 2 + 1) * 16;
    pixelY = (gridY * 2 + 1) * 16;
    this.animator.setPosition(pixelX, pixelY);
    // While a building menu is open the cursor look set by openBuilding is kept.
    if (this.mode == 2) {
      return;
    }
    
    int tile = Grid.getInstance().getCell(gridX, gridY);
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

    // The preview follows in 8-bit fixed point.
    if (GameScene.buildIndex >= 0) {
      Tower.previews[GameScene.buildIndex].x = pixelX << 8;
      Tower.previews[GameScene.buildIndex].posY = pixelY << 8;
    } 
  }
  
  // The low byte of the mask gives the vertical offset, the next byte the horizontal one;
  // a zero byte in flags falls back to the default mask.
  public void updateCamera() {
    int mask = this.flags & ~0xFFFFFF | ((this.flags & 0xFF) != 0 ? this.flags : this.defaultMask) & 0xFF | ((this.flags & 0xFF00) != 0 ? this.flags : this.defaultMask) & 0xFF00;

    if ((mask & 0x10000000) == 0 && (mask & 0x20000000) == 0)
    {
      // Each step of the low byte away from 8 moves the target 20 pixels.
      this.targetY = pixelY - (((mask & 0xFF) - 8) * 20);
    }
    // Each step of the second byte away from 8 (2048 >> 8) moves it 15 pixels; e.g. 0x0A00 gives
    // 30.
    int zx = ((mask & 0xFF00) - 2048 >> 8) * 15;
    // The sign flips when the offset came from the default mask rather than flags.
    if ((this.flags & 0xFF00) == 0) zx = -zx; 
    int targetX = pixelX - zx;
    
    if ((mask & 0x40000000) != 0 || (mask & 0x20000000) != 0) {
      targetX = Camera.focusX;
      this.targetY = Camera.focusY;
    } 
    
    Camera.focusOn(targetX, this.targetY);
    
    // The flags are cleared once none of the high lock bits is set, so an offset only lasts for
    // one update.
    if ((mask & 0x2000000) == 0 && (mask & 0x4000000) == 0 && (mask & 0x8000000) == 0 && (mask & 0x10000000) == 0 && (mask & 0x40000000) == 0 && (mask & 0x20000000) == 0)
    {
      this.flags = 0;
    }
  }

  public void openBuilding() {
    this.selected = findBuilding();
    this.mode = 2;
    if (this.selected.maxed) {
      this.animator.setAction(8);
    } else if (this.selected.props[3] > GameScene.money) {
      this.animator.setAction(6);
    } else {
      this.animator.setAction(4);
    } 
    this.animator.addFlag(8);
  }
  
  public void placeBuilding() {
    int cost = Tower.buildTable[GameScene.buildIndex * 2 + 1];
    if (GameScene.money >= cost) {
      GameScene.money -= cost;
      // Positions are passed as 8-bit fixed point centre coordinates; the cost is only taken when
      // it can be paid.
      GameObject tower = GameObject.create(Tower.buildTable[GameScene.buildIndex * 2], (gridX * 2 + 1) * 16 << 8, (gridY * 2 + 1) * 16 << 8, false);

      ((Tower)tower).setState(2, true);
      // props[8] keeps the amount spent, which sets the refund on selling.
      tower.props[8] = cost;
      tower.props[7] = 0;
      Grid.getInstance().setCell(getInstance().getGridX(), getInstance().getGridY(), 1);
    } 
  }
  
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
    GameScene.money += this.selected.props[8] / 2;
    this.selected.setState(3, true);
    // Frees the cell so a new building can be placed there.
    Grid.getInstance().setCell(getInstance().getGridX(), getInstance().getGridY(), 0);
    this.mode = 1;
    this.animator.setAction(0);
    this.animator.removeFlag(8);
  }
}
