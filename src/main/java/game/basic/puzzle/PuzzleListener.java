package game.basic.puzzle;

import javax.microedition.lcdui.Graphics;

/**
 * Every method is abstract, so an implementer supplies all seven, including key handling and both
 * draw passes.
 */
public interface PuzzleListener {
    public abstract void onStart();

    public abstract void onStop();

    public abstract void setSpeed(int i);

    public abstract void drawItem(Graphics g, int px, int py, int nameindex);

    public abstract void drawBackground(Graphics g);

    public abstract void onKey(int keyCode);

    public abstract void drawOverlay(Graphics g, int vx1, int vy1, int vx2, int vy2);
}
