/*
 * Callbacks a puzzle screen implements: start and stop notices, key input, and drawing hooks for
 * background, portrait and an overlay given four coordinates.
 */
package game.basic.puzzle;

import javax.microedition.lcdui.Graphics;

public interface PuzzleListener {
    public abstract void onStart();

    public abstract void onStop();

    public abstract void setPortrait(int animId);

    public abstract void drawPortrait(Graphics g, int animId, int action, int motion);

    public abstract void drawBackground(Graphics g);

    public abstract void onKey(int keyCode);

    public abstract void drawOverlay(Graphics g, int vx1, int vy1, int vx2, int vy2);
}
