/*
 * Builds a half-resolution grid from a map and traces one walkable route from the start cell to
 * the end cell. After construction, initialize runs buildGrid to fill grid from tile types, then
 * findEndpoints to record the start and end cells, then solvePath to walk neighbour by neighbour,
 * storing the route as x,y pairs in path. getDirection and isWithinNode then read that route by
 * node index. A single shared instance is built lazily from the map manager's data and cleared by
 * reset.
 */
package game.util;

import game.GameConstants;
import game.GameUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GridPathfinder implements GameConstants{
	public com.valvotia.mdl.map.MapData map;
	private int startX;
	private int startY;
	private int pathLength;
	private int endX;
	private int endY;
	public int width;
	public int height;
	/**
	 * Flat array of x,y pairs: node n has x at 2n and y at 2n+1, sized for two ints per grid cell.
	 */
	private int[] path;
	// last step taken by extendPath: 0 up, 1 down, 2 left, 3 right
	private int lastDirection;
	
		
	/**
	 * Indexed as [row][col], that is [y][x].
	 */
	private int[][] grid;

	private static GridPathfinder instance;
	
	public int getStartX(){
		return startX;
	}
	
	public int getStartY(){
		return startY;
	}
	
	public static GridPathfinder getInstance() {
		if (instance == null)
			instance = new GridPathfinder(com.valvotia.mdl.map.MapManager.getInstance().mapData);
		return instance;
	}
	
	public void save(DataOutputStream out) throws Exception {
		GameUtils.writeIntMatrix(grid, out);
	}
	
	public void load(DataInputStream in) throws Exception {
		grid = GameUtils.readIntMatrix(in);
	}
	
	public void reset(){
		grid = null;
		map = null;
		// Clearing the static instance makes the next getInstance build a fresh pathfinder from
		// the current map data.
		instance = null;
	}
	
	public GridPathfinder(com.valvotia.mdl.map.MapData map) {
		this.map = map;
	}
	
	public void initialize() {
		// The value -1 matches no direction, so the first step may go any way.
		lastDirection = -1;
		buildGrid();
		findEndpoints();
		solvePath();
	}
	
	// one grid cell covers 2x2 map tiles; tile types 0, 2 and 3 become 2, type 1 becomes 4, the rest 0
	private void buildGrid() {
		width = map.columns / 2;
		height = map.rows / 2;
		grid = new int[height][width];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// Picks the top-left tile of each 2x2 block; for example, row 1, col 3 on a
				// 20-column map gives 1*2*20 + 3*2 = 46.
				int index = row * 2 * map.columns + col * 2;
				if (map.tileTypes[index] == 2
						|| map.tileTypes[index] == 3
						|| map.tileTypes[index] == 0) {
					grid[row][col] = 2;
				} else if (map.tileTypes[index] == 1) {
					grid[row][col] = 4;
				} else {
					grid[row][col] = 0;
				}
			}
		}
	}
	
	public void setCell(int x, int y, int value){
		// Out-of-range writes are ignored here, while getCell performs no such check.
		if(x >= (map.columns / 2) || y >= (map.rows / 2) || x < 0 || y < 0) return;
		grid[y][x] = value;
	}
	
	public int getCell(int x, int y){
		return grid[y][x];
	}
	
	// tile type 2 marks the start, tile type 3 the end
	private void findEndpoints() {
		int width = map.columns / 2;
		int height = map.rows / 2;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// If several tiles match, the last one in row-major order wins.
				if (map.tileTypes[row * 2 * map.columns + col * 2] == 2) {
					startX = col;
					startY = row;
					System.out.println("startX=" + startX + ", startY="
							+ startY);
				} else if (map.tileTypes[row * 2 * map.columns + col * 2] == 3) {
					endX = col;
					endY = row;
					System.out.println("endX=" + endX + ", endY=" + endY);
				}
			}
		}
	}

	private void solvePath() {
		path = new int[(map.columns / 2) * (map.rows / 2) * 2];
		int node = 0;
		path[2 * node] = startX;
		path[2 * node + 1] = startY;
		while (!extendPath(node)) node++;
		// node is the last cell extended from, so the end sits at node+1; a start next to the end
		// gives node 0 and a length of 2.
		pathLength = node + 2;
	}

	// returns -1 at the last node, else 0 left, 1 up, 2 right, 3 down
	public int getDirection(int node) {
		if(node == pathLength - 1) return -1;
		int x0 = path[2 * node];
		int y0 = path[2 * node + 1];
		int x1 = path[2 * (node + 1)];
		int y1 = path[2 * (node + 1) + 1];
		// This numbering differs from lastDirection's; for example, a step with x1 > x0 returns 2.
		return (x1 > x0 ? 2 : x1 < x0 ? 0 : y1 < y0 ? 1 : 3);	
	}
	
	public boolean isWithinNode(int node, int x, int y) {
		int nextX = path[2 * (node+1)];
		int nextY = path[2 * (node+1) + 1];
		
		// A cell spans 32 pixels (two 16-pixel tiles); for nextX = 1, x must lie in 45..51, and y
		// in 32*nextY+22 .. 32*nextY+28.
		return x >= nextX * 2 * 16 + 13
				&& x <= (nextX + 1) * 2 * 16 - 13
				&& y >= nextY * 2 * 16 + 22
				&& y <= (nextY + 1) * 2 * 16 - 4;
	}

	// steps onto a neighbouring path (0) or end (3) tile without turning back
	private boolean extendPath(int node) {
		int x = path[2 * node];
		int y = path[2 * node + 1];
		// Neighbours are tried up, down, left, right, and the first match wins; skipping the
		// reverse of lastDirection keeps the walk from stepping back onto the previous cell.
		if (y > 0 && lastDirection != 1) {
			// This reads map tile types, not grid values, so setCell changes do not alter the
			// route.
			if (map.tileTypes[(y - 1) * 2 * map.columns + x * 2] == 0
					|| map.tileTypes[(y - 1) * 2 * map.columns + x * 2] == 3) {
				node++;
				path[2 * node] = x;
				path[2 * node + 1] = y - 1;
				lastDirection = 0;
				return isEnd(x, y - 1);
			}
		}
		if (y < (map.rows / 2) - 1 && lastDirection != 0) {
			if (map.tileTypes[(y + 1) * 2 * map.columns + x * 2] == 0
					|| map.tileTypes[(y + 1) * 2 * map.columns + x * 2] == 3) {
				node++;
				path[2 * node] = x;
				path[2 * node + 1] = y + 1;
				lastDirection = 1;
				return isEnd(x, y + 1);
			}
		}
		if (x > 0 && lastDirection != 3) {
			if (map.tileTypes[y * 2 * map.columns + (x - 1) * 2] == 0
					|| map.tileTypes[y * 2 * map.columns + (x - 1) * 2] == 3) {
				node++;
				path[2 * node] = x - 1;
				path[2 * node + 1] = y;
				lastDirection = 2;
				return isEnd(x - 1, y);
			}
		}
		if (x < (map.columns / 2) - 1 && lastDirection != 2) {
			
			if (map.tileTypes[y * 2 * map.columns + (x + 1) * 2] == 0
					|| map.tileTypes[y * 2 * map.columns + (x + 1) * 2] == 3) {
				node++;
				path[2 * node] = x + 1;
				path[2 * node + 1] = y;
				lastDirection = 3;
				return isEnd(x + 1, y);
			}
		}
		return false;
	}

	private boolean isEnd(int x, int y) {
		return x == endX && y == endY;
	}

}
