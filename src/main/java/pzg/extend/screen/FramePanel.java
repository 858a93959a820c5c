/*
 * FramePanel is a singleton screen whose update, paint and enter do nothing. Its only work is
 * drawPanel, which draws a framed translucent panel on the 240x320 screen.
 */
package pzg.extend.screen;

import javax.microedition.lcdui.Graphics;

public final class FramePanel extends BaseScreen {
  private static FramePanel panelInstance;
  
  public static FramePanel getInstance() {
    if (panelInstance == null) {
      panelInstance = new FramePanel();
    }
    return panelInstance;
  }
  
  public final void update() {}
  
  public final void paint(Graphics g) {}
  
  public final void enter() {}
  
  /**
   * Draws a translucent overlay, then a dark inner rounded outline and a lighter outer one. Each
   * outline is sized from the given height. The clip is reset to the full screen before and after
   * each step, so any clip the caller set is lost.
   */
  public final void drawPanel(Graphics g, int x, int y, int height) {
    g.setClip(0, 0, 240, 320);
    pzg.extend.text.Overlay.setFade(0x30343c, 75, 1);
    pzg.extend.text.Overlay.applyOverlayA(g, x + 2, y + 1, 236, height - 2);
    g.setClip(0, 0, 240, 320);
    g.setColor(0x646468);
    g.drawRoundRect(x + 1, y + 1, 237, height - 3, 6, 6);
    g.setColor(0x98989c);
    g.drawRoundRect(x, y, 239, height - 1, 7, 7);
    g.setClip(0, 0, 240, 320);
  }
}
