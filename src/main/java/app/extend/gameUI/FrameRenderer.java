/*
 * A singleton screen whose update, paint and init do nothing; other code calls it only for its
 * three drawing helpers. These draw framed UI pieces on a 240x320 screen using frames of
 * MainMenu.arrowSprite plus solid or translucent fills. Each helper first sets the clip to the
 * whole screen, so a clip left behind by earlier drawing cannot cut its output, and sets it to the
 * whole screen again before returning.
 */
package app.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import app.extend.game.MainMenu;
import pzg.extend.gameUtil.DrawUtil;
import rpg.basic.gameUtil.GameRuntime;

public class FrameRenderer extends GameScreen {
  private static FrameRenderer instance;

  /**
   * Lazily creates the one shared instance on first call; later calls return that same object.
   */
  public static FrameRenderer getInstance() {
    if (instance == null) {
      instance = new FrameRenderer();
    }
    return instance;
  }

  public void update() {
  }

  public void paint(Graphics g) {
  }

  public void init() {
  }

  /**
   * Both sides are drawn at fixed screen coordinates, and each side is drawn only when its icon
   * frame index is nonzero, so passing 0 for one side leaves that corner untouched.
   */
  public void drawHeaderBars(Graphics g, int leftX, int leftY, int leftIcon, int rightIcon) {
    int width;
    int index;
    if (leftIcon != 0) { //左侧
      g.setClip(0, 0, 240, 320);
      // The solid fill goes down before the sprite frames so the icon and border pieces are
      // painted on top of it.
      g.setColor(8668224);//图标后面的背景
      g.fillRect(2, 0, 56, 27);
      g.fillRect(56, 13, 12, 14);
      MainMenu.arrowSprite.paintFrame(g, 15, 8, leftIcon, 0);
      MainMenu.arrowSprite.paintFrame(g, 56, 13, 85, 0);
      MainMenu.arrowSprite.paintFrame(g, 0, 0, 81, 0);
      MainMenu.arrowSprite.paintFrame(g, 48, 0, 10, 0);
      MainMenu.arrowSprite.paintFrame(g, 0, MainMenu.arrowSprite.getFrameHeight(81), 83, 0);
      MainMenu.arrowSprite.paintFrame(g, 0, 2 * MainMenu.arrowSprite.getFrameHeight(81), 83, 0);
      MainMenu.arrowSprite.paintFrame(g, 67, MainMenu.arrowSprite.getFrameHeight(10), 87, 0);
      MainMenu.arrowSprite.paintFrame(g, 68 - MainMenu.arrowSprite.getFrameWidth(86) + 1, MainMenu.arrowSprite.getFrameHeight(16) + 6, 86, 0);
      MainMenu.arrowSprite.paintFrame(g, MainMenu.arrowSprite.getFrameWidth(86), MainMenu.arrowSprite.getFrameHeight(16) + 6, -2147483562, 0);
      // Five frame-82 tiles run along the top edge and four frame-88 tiles along the lower edge;
      // spacing comes from each frame's own width, so if frame 82 were 8 px wide the top tiles
      // would start at x = 8, 16, 24, 32 and 40.
      for (width = 0; width < 5; ++width) {
        MainMenu.arrowSprite.paintFrame(g, 8 + width * MainMenu.arrowSprite.getFrameWidth(82), 0, 82, 0);
        if (width < 4) {
          MainMenu.arrowSprite.paintFrame(g, 6 + width * MainMenu.arrowSprite.getFrameWidth(88), MainMenu.arrowSprite.getFrameHeight(16) + 10, 88, 0);
        }
      }
    }
    if (rightIcon != 0) { //右侧
      g.setClip(0, 0, 240, 320);
      g.setColor(8668224);
      g.fillRect(182, 0, 56, 27);
      g.fillRect(172, 13, 20, 14);
      // Mirror of the left side, anchored near the right screen edge at x = 240.
      MainMenu.arrowSprite.paintFrame(g, 200, 8, rightIcon, 0);
      MainMenu.arrowSprite.paintFrame(g, 192, 0, -2147483638, 0);
      MainMenu.arrowSprite.paintFrame(g, 240, 0, -2147483567, 0);
      MainMenu.arrowSprite.paintFrame(g, 240, MainMenu.arrowSprite.getFrameHeight(81), -2147483565, 0);
      MainMenu.arrowSprite.paintFrame(g, 173, 13, 84, 0);
      MainMenu.arrowSprite.paintFrame(g, 173, MainMenu.arrowSprite.getFrameHeight(10), -2147483561, 0);
      MainMenu.arrowSprite.paintFrame(g, 240, 2 * MainMenu.arrowSprite.getFrameHeight(81), -2147483565, 0);
      MainMenu.arrowSprite.paintFrame(g, 240 - MainMenu.arrowSprite.getFrameWidth(86) + 1, MainMenu.arrowSprite.getFrameHeight(16) + 6, 86, 0);
      MainMenu.arrowSprite.paintFrame(g, 177, MainMenu.arrowSprite.getFrameHeight(16) + 6, -2147483562, 0);
      for (index = 0; index < 5; ++index) {
        MainMenu.arrowSprite.paintFrame(g, 192 + index * MainMenu.arrowSprite.getFrameWidth(82), 0, 82, 0);
        if (index < 4) {
          MainMenu.arrowSprite.paintFrame(g, 174 + index * MainMenu.arrowSprite.getFrameWidth(88), MainMenu.arrowSprite.getFrameHeight(16) + 10, 88, 0);
        }
      }
    }
  }

  /**
   * Only height affects the card's width: each unit above 2 adds charWidth + 1 px, so with
   * charWidth 11 and height 5 the variable part is 3 * 12 = 36 px; below 2 this term turns
   * negative and narrows the card.
   */
  public void drawCard(Graphics g, int x, int y, int width, int height) {
    g.setClip(0, 0, 240, 320);
    // Paired with the fillAlphaRect below: the color and level given here belong to the
    // translucent body of the card.
    DrawUtil.setAlphaFill(5792904, 80, 1);
    // The body sits 13 px above y and is one line tall, inset 2 px from x and 3 px narrower than
    // the outer outline so both outlines stay visible around it.
    DrawUtil.fillAlphaRect(g, x + 2, y - 13, 29 + MainMenu.arrowSprite.getFrameWidth(6) + (GameRuntime.charWidth + 1) * (height - 2), GameRuntime.lineHeight);
    g.setClip(0, 0, 240, 320);
    g.setColor(6579304);
    // Two nested rounded outlines: the inner one is 2 px narrower than the outer one and uses a
    // tighter corner radius.
    g.drawRoundRect(x + 1, y - 13, 30 + MainMenu.arrowSprite.getFrameWidth(6) + (GameRuntime.charWidth + 1) * (height - 2), GameRuntime.lineHeight - 1, 6, 6);
    g.setColor(10000540);
    g.drawRoundRect(x, y - 14, 32 + MainMenu.arrowSprite.getFrameWidth(6) + (GameRuntime.charWidth + 1) * (height - 2), GameRuntime.lineHeight + 1, 7, 7);
    g.setClip(0, 0, 240, 320);
  }

  /**
   * heightOrRows is used as a pixel height; with bx = 0 the outer outline, 239 px wide, spans the
   * full 240 px screen width.
   */
  public void drawPanelFrame(Graphics g, int bx, int by, int heightOrRows) {
    g.setClip(0, 0, 240, 320);
    DrawUtil.setAlphaFill(3159100, 75, 1);
    // The translucent body is inset 2 px horizontally and 1 px vertically so it lies inside the
    // two outlines drawn next.
    DrawUtil.fillAlphaRect(g, bx + 2, by + 1, 236, heightOrRows - 2);
    g.setClip(0, 0, 240, 320);
    g.setColor(6579304);
    g.drawRoundRect(bx + 1, by + 1, 237, heightOrRows - 3, 6, 6);
    g.setColor(10000540);
    // The outer outline covers rows by to by + heightOrRows - 1, the full height requested.
    g.drawRoundRect(bx, by, 239, heightOrRows - 1, 7, 7);
    g.setClip(0, 0, 240, 320);
  }
}
