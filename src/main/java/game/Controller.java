package game;

import javax.microedition.lcdui.Graphics;

/**
 * A player-driven selector on the level grid.
 */
public interface Controller {
    void reset();

    void update();

    void render(Graphics g);

    void release();

    int getGridX();

    int getGridY();
}
