/*
 * Draws shared menu decorations on the 320x240 screen: two corner header bars built from
 * cursorSprite regions laid over filled rectangles, a label box whose width follows a text length,
 * and a full-width panel frame. It is a singleton Screen created on first request, and its update,
 * paint and enter do nothing, so other screens call its draw methods directly. Each draw method
 * first resets the clip to the whole screen, so a clip left by an earlier caller cannot cut the
 * drawing off.
 */
package app.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import app.extend.game.GameScreen;
import pzg.extend.gameUtil.DrawUtil;
import rpg.basic.gameUtil.GraphicsUtil;

public class ItemSlotRenderer extends Screen {
   private static ItemSlotRenderer instance;

   public static ItemSlotRenderer getInstance() {
      if (instance == null) {
         instance = new ItemSlotRenderer();
      }

      return instance;
   }

   public void update() {
   }

   public void paint(Graphics graphics) {
   }

   public void enter() {
   }

   /**
    * Draws the left bar only when leftIcon is nonzero and the right bar only when rightIcon is
    * nonzero. The icon value is the sprite region drawn inside that bar. x and y are not read,
    * because both bars sit at fixed positions in the top corners.
    */
   public void drawHeaderBars(Graphics graphics, int x, int y, int leftIcon, int rightIcon) {
      int i;
      if (leftIcon != 0) {
         graphics.setClip(0, 0, 320, 240);
         graphics.setColor(8668224);
         graphics.fillRect(2, 0, 56, 27);
         graphics.fillRect(56, 13, 12, 14);
         GameScreen.cursorSprite.draw(graphics, 15, 8, leftIcon, 0);
         GameScreen.cursorSprite.draw(graphics, 56, 13, 85, 0);
         GameScreen.cursorSprite.draw(graphics, 0, 0, 81, 0);
         GameScreen.cursorSprite.draw(graphics, 48, 0, 10, 0);
         // Two edge pieces go down the left side, placed one and two heights of region 81 below
         // the top.
         GameScreen.cursorSprite.draw(graphics, 0, GameScreen.cursorSprite.getRegionHeight(81), 83, 0);
         GameScreen.cursorSprite.draw(graphics, 0, 2 * GameScreen.cursorSprite.getRegionHeight(81), 83, 0);
         GameScreen.cursorSprite.draw(graphics, 67, GameScreen.cursorSprite.getRegionHeight(10), 87, 0);
         GameScreen.cursorSprite.draw(graphics, 68 - GameScreen.cursorSprite.getRegionWidth(86) + 1, GameScreen.cursorSprite.getRegionHeight(16) + 6, 86, 0);
         GameScreen.cursorSprite.draw(graphics, GameScreen.cursorSprite.getRegionWidth(86), GameScreen.cursorSprite.getRegionHeight(16) + 6, -2147483562, 0);

         // Five border tiles are laid edge to edge from x = 8. The lower row draws only four tiles
         // (i < 4), starting at x = 6, at region 16's height plus 10.
         for(i = 0; i < 5; ++i) {
            GameScreen.cursorSprite.draw(graphics, 8 + i * GameScreen.cursorSprite.getRegionWidth(82), 0, 82, 0);
            if (i < 4) {
               GameScreen.cursorSprite.draw(graphics, 6 + i * GameScreen.cursorSprite.getRegionWidth(88), GameScreen.cursorSprite.getRegionHeight(16) + 10, 88, 0);
            }
         }
      }

      // Right-hand counterpart of the block above, anchored between about x = 252 and the right
      // edge at 320 instead of between 0 and 68.
      if (rightIcon != 0) {
         graphics.setClip(0, 0, 320, 240);
         graphics.setColor(8668224);
         graphics.fillRect(262, 0, 56, 27);
         graphics.fillRect(252, 13, 20, 14);
         GameScreen.cursorSprite.draw(graphics, 280, 8, rightIcon, 0);
         GameScreen.cursorSprite.draw(graphics, 272, 0, -2147483638, 0);
         GameScreen.cursorSprite.draw(graphics, 320, 0, -2147483567, 0);
         GameScreen.cursorSprite.draw(graphics, 320, GameScreen.cursorSprite.getRegionHeight(81), -2147483565, 0);
         GameScreen.cursorSprite.draw(graphics, 253, 13, 84, 0);
         GameScreen.cursorSprite.draw(graphics, 253, GameScreen.cursorSprite.getRegionHeight(10), -2147483561, 0);
         GameScreen.cursorSprite.draw(graphics, 320, 2 * GameScreen.cursorSprite.getRegionHeight(81), -2147483565, 0);
         GameScreen.cursorSprite.draw(graphics, 320 - GameScreen.cursorSprite.getRegionWidth(86) + 1, GameScreen.cursorSprite.getRegionHeight(16) + 6, 86, 0);
         GameScreen.cursorSprite.draw(graphics, 257, GameScreen.cursorSprite.getRegionHeight(16) + 6, -2147483562, 0);

         // The same tile rows as the left bar, starting at x = 272 and x = 254.
         for(i = 0; i < 5; ++i) {
            GameScreen.cursorSprite.draw(graphics, 272 + i * GameScreen.cursorSprite.getRegionWidth(82), 0, 82, 0);
            if (i < 4) {
               GameScreen.cursorSprite.draw(graphics, 254 + i * GameScreen.cursorSprite.getRegionWidth(88), GameScreen.cursorSprite.getRegionHeight(16) + 10, 88, 0);
            }
         }

      }
   }

   /**
    * The width grows with length: 29 + getRegionWidth(6) + (smallCharWidth + 1) * (length - 2). A
    * length of 4 with a 5 px char width adds 12 px, and a length below 2 shrinks the box. The box
    * sits above y, with its top at y - 14.
    */
   public void drawLabelBox(Graphics graphics, int x, int y, int unused, int length) {
      graphics.setClip(0, 0, 320, 240);
      // The layer is set before setTopLayer fills the box interior. The two outlines then nest:
      // the inner one starts at x + 1, and the outer one starts at x and is 2 px wider and taller.
      DrawUtil.setLayer(5792904, 80, 1);
      DrawUtil.setTopLayer(graphics, x + 2, y - 13, 29 + GameScreen.cursorSprite.getRegionWidth(6) + (GraphicsUtil.smallCharWidth + 1) * (length - 2), GraphicsUtil.lineHeight);
      // The clip is reset again before the outlines are drawn. The unused parameter is not read.
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(6579304);
      graphics.drawRoundRect(x + 1, y - 13, 30 + GameScreen.cursorSprite.getRegionWidth(6) + (GraphicsUtil.smallCharWidth + 1) * (length - 2), GraphicsUtil.lineHeight - 1, 6, 6);
      graphics.setColor(10000540);
      graphics.drawRoundRect(x, y - 14, 32 + GameScreen.cursorSprite.getRegionWidth(6) + (GraphicsUtil.smallCharWidth + 1) * (length - 2), GraphicsUtil.lineHeight + 1, 7, 7);
      graphics.setClip(0, 0, 320, 240);
   }

   /**
    * The widths are fixed to the screen (316 fill, 317 inner outline, 319 outer outline), so only
    * x = 0 puts the outer right edge at 319. height counts both outlines, so the fill is height -
    * 2 tall and starts at y + 1.
    */
   public void drawPanelFrame(Graphics graphics, int x, int y, int height) {
      graphics.setClip(0, 0, 320, 240);
      DrawUtil.setLayer(3159100, 75, 1);
      DrawUtil.setTopLayer(graphics, x + 2, y + 1, 316, height - 2);
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(6579304);
      graphics.drawRoundRect(x + 1, y + 1, 317, height - 3, 6, 6);
      graphics.setColor(10000540);
      graphics.drawRoundRect(x, y, 319, height - 1, 7, 7);
      graphics.setClip(0, 0, 320, 240);
   }
}
