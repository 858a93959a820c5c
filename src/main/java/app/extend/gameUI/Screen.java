/*
 * Base class for screens with abstract update, paint and enter, plus drawing helpers the
 * subclasses share. The helpers build bars along the bottom edge of the 320x240 screen from
 * GameScreen.cursorSprite regions, draw bordered frames, alternate blink markers and draw windows
 * of text lists. The static screens array, currentIndex and current track the active screen, and
 * switchScreen installs a screen and calls its enter.
 */
package app.extend.gameUI;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.extend.game.GameFlow;
import app.extend.game.GameScreen;
import rpg.basic.gameUtil.GraphicsUtil;

/**
 * Base for full-screen states. Screen itself holds the tab screens and the one currently shown.
 */
public abstract class Screen {
  /**
   * The list helpers here do not use this field; they space rows by GraphicsUtil.lineHeight.
   */
  public int lineHeight = 22;

  public abstract void update();

  public abstract void paint(Graphics graphics);

  /**
   * switchScreen calls this each time a screen becomes current, so subclasses reset their state
   * here.
   */
  public abstract void enter();

  public void drawFrame(Graphics graphics) {
    graphics.setClip(0, 0, 0 + 320, 0 + 240);
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 2 + 3, 318 - 3, 238 - 3);
  }

  /**
   * Draws along the bottom edge at y 240. The left part is a region-7 cap at x 0, leftCount
   * region-15 pieces and a flagged region 39. The right part mirrors it from x 320 leftward.
   * Anchor 0x20 | 4 has the same bits as Graphics.BOTTOM | Graphics.LEFT. With leftCount 2, the
   * pieces start at x w7 and w7 + w15.
   */
  public static void drawTopBar(Graphics graphics, int leftCount, int rightCount) {
    graphics.setClip(0, 0, 0 + 320, 0 + 240);
    GameScreen.cursorSprite.drawFrame(graphics, 0, 240, 7, 0, 0x20 | 4);
    for (int i = 0; i < leftCount; i++) {
      GameScreen.cursorSprite.drawFrame(
          graphics, 0 + GameScreen.cursorSprite.getRegionWidth(7) + (i) * GameScreen.cursorSprite.getRegionWidth(15),
          240, 15, 0, 0x20 | 4);
    }
    GameScreen.cursorSprite.drawFrame(
        graphics, 0 + GameScreen.cursorSprite.getRegionWidth(7) + (leftCount) * GameScreen.cursorSprite.getRegionWidth(15) + GameScreen.cursorSprite.getRegionWidth(39),
        240, 0x80000027, 0, 0x20 | 4);

    GameScreen.cursorSprite.drawFrame(graphics, 320, 240, 0x80000007, 0, 0x20 | 4);
    for (int i = 1; i <= rightCount; i++) {
      GameScreen.cursorSprite.drawFrame(
          graphics, 320 - GameScreen.cursorSprite.getRegionWidth(7) - (i) * GameScreen.cursorSprite.getRegionWidth(15),
          240, 15, 0, 0x20 | 4);
    }
    GameScreen.cursorSprite.drawFrame(
        graphics, 320 - GameScreen.cursorSprite.getRegionWidth(7) - (rightCount) * GameScreen.cursorSprite.getRegionWidth(15) - GameScreen.cursorSprite.getRegionWidth(39),
        240, 39, 0, 0x20 | 4);
  }

  public static boolean blink;

  /**
   * Each call toggles blink, so successive paints alternate the markers by one pixel. blink is
   * static, so every screen shares the phase. PuzzleScreen passes left 145, which puts the markers
   * at x 150.
   */
  public void drawBlink(Graphics graphics, int left, int top, int bottom) {
    graphics.setClip(0, 0, 0 + 320, 0 + 240);
    if (blink) {
      blink = !blink;
      GameScreen.cursorSprite.draw(
          graphics, left + 2 + 3, top - 4 - 1, 0x40000000 + 5, 0);
      GameScreen.cursorSprite.draw(graphics, left + 2 + 3, bottom + 6 + 1, 5, 0);
    } else {
      blink = !blink;
      GameScreen.cursorSprite.draw(graphics, left + 2 + 3, bottom + 8, 5, 0);

      GameScreen.cursorSprite.draw(
          graphics, left + 2 + 3, top - 4, 0x40000000 + 5, 0);
    }
  }

  /**
   * Double grey lines run to x 261 at startY + 1 and + 2 and at startY + height + 1 and + 2. Side
   * lines run from startY + 5 to startY + height at startX and 320 - startX. The fill width 320 -
   * 2 * startX keeps the frame centred.
   */
  public void drawFrameWithRows(
      Graphics graphics, int startX, int startY, int rightOffset, int height, int type) {
    graphics.setClip(0, 0, 0 + 320, 0 + 240);
    graphics.setColor(0xEBEBEB);
    // getRegionHeight(67) * height / getRegionHeight(67) equals height exactly whenever the frame height
    // is not zero.
    graphics.fillRect(startX, startY, 320 - 2 * startX, GameScreen.cursorSprite.getRegionHeight(67) * height / GameScreen.cursorSprite.getRegionHeight(67));
    graphics.setClip(0, 0, 0 + 320, 0 + 240);
    graphics.setColor(0x8D9997);
    graphics.drawLine(startX + GameScreen.cursorSprite.getRegionWidth(type), startY + 1, 261, startY + 1);
    graphics.drawLine(startX + GameScreen.cursorSprite.getRegionWidth(type), startY + 1 + 1, 261, startY + 1 + 1);
    graphics.drawLine(
        startX + GameScreen.cursorSprite.getRegionWidth(type), startY + height + 1, 261, startY + height + 1);
    graphics.drawLine(
        startX + GameScreen.cursorSprite.getRegionWidth(type),
        startY + height + 1 + 1,
        261,
        startY + height + 1 + 1);
    graphics.setColor(0x8D9997);

    graphics.drawLine(startX, startY + 5, startX, startY + height);
    graphics.drawLine(startX + 1, startY + 5, startX + 1, startY + height);

    graphics.drawLine(320 - startX, startY + 5, 320 - startX, startY + height);
    graphics.drawLine(320 - startX - 1, startY + 5, 320 - startX - 1, startY + height);

    GameScreen.cursorSprite.draw(graphics, startX, startY, type, 0);
    GameScreen.cursorSprite.draw(graphics, startX, startY + height + 4, type | 0x40000000, 0);

    GameScreen.cursorSprite.draw(graphics, 320 - startX - rightOffset + 1, startY + 9, 0x40000031, 0);

    GameScreen.cursorSprite.draw(graphics, 320 - startX - rightOffset + 1, startY + height - 5, 49, 0);
  }

  /**
   * The right half of drawTopBar with two pieces and an unflagged region 39, plus region 25
   * anchored bottom-right at (312, 238).
   */
  public static void drawBottomBar(Graphics graphics) {
    GameScreen.cursorSprite.drawFrame(graphics, 320, 240, 0x80000007, 0, 0x20 | 4);
    for (int i = 1; i <= 2; i++) {
      GameScreen.cursorSprite.drawFrame(
          graphics, 320 - GameScreen.cursorSprite.getRegionWidth(7) - (i) * GameScreen.cursorSprite.getRegionWidth(15),
          240, 15, 0, 0x20 | 4);
    }
    GameScreen.cursorSprite.drawFrame(
        graphics, 320 - GameScreen.cursorSprite.getRegionWidth(7) - 2 * GameScreen.cursorSprite.getRegionWidth(15) - GameScreen.cursorSprite.getRegionWidth(39),
        240, 39, 0, 0x20 | 4);
    GameScreen.cursorSprite.drawFrame(
        graphics, 320 - 8, 240 - 2, 25, 0, 0x20 | 8);
  }

  /**
   * The left half of drawTopBar with two pieces, plus region 26 at (8, 238).
   */
  public static void drawPageBar(Graphics graphics) {
    GameScreen.cursorSprite.drawFrame(graphics, 0, 240, 7, 0, 0x20 | 4);
    for (int i = 0; i < 2; i++) {
      GameScreen.cursorSprite.drawFrame(
          graphics, 0 + GameScreen.cursorSprite.getRegionWidth(7) + (i) * GameScreen.cursorSprite.getRegionWidth(15),
          240, 15, 0, 0x20 | 4);
    }
    GameScreen.cursorSprite.drawFrame(
        graphics, 0 + GameScreen.cursorSprite.getRegionWidth(7) + (2) * GameScreen.cursorSprite.getRegionWidth(15) + GameScreen.cursorSprite.getRegionWidth(39),
        240, 0x80000027, 0, 0x20 | 4);
    GameScreen.cursorSprite.drawFrame(
        graphics, 0 + 8, 240 - 2, 26, 0, 0x20 | 4);
  }

  /**
   * Regions 25 and 26 swap sides depending on GameFlow.isBackPressed.
   */
  public static void drawYesNoBar(Graphics graphics) {

    drawTopBar(graphics, 2, 2);
    if (GameFlow.isBackPressed()) {
      GameScreen.cursorSprite.drawFrame(
          graphics, 0 + 8, 240 - 2, 25, 0, 0x20 | 4);
      GameScreen.cursorSprite.drawFrame(
          graphics, 320 - 8, 240 - 2, 26, 0, 0x20 | 8);
    } else {
      GameScreen.cursorSprite.drawFrame(
          graphics, 0 + 8, 240 - 2, 26, 0, 0x20 | 4);
      GameScreen.cursorSprite.drawFrame(
          graphics, 320 - 8, 240 - 2, 25, 0, 0x20 | 8);
    }
  }

  public static Screen[] screens;
  public static int screenCount;
  public static int currentIndex;
  public static Screen current;

  /**
   * Overwrites the slot at currentIndex instead of adding a new one, so the caller moves
   * currentIndex first.
   */
  public void switchScreen(Screen screen) {
    screens[currentIndex] = screen;
    current = screens[currentIndex];
    current.enter();
  }


  /**
   * An empty Vector draws nothing. A list that fits is drawn whole. A longer one shows the first
   * maxVisible rows while startIndex is below maxVisible, otherwise the window ending at
   * startIndex. With 10 items, 6 visible and startIndex 8, rows 3 through 8 are drawn. Anchor 20
   * is Graphics.TOP | Graphics.LEFT.
   */
  public void drawVectorList(
      Graphics graphics,
      int startX,
      int startY,
      int selectedIndex,
      int maxVisible,
      int startIndex,
      Vector itemList,
      int selectedColor,
      int regularColor) {
    if (itemList.size() > 0) {
      if (itemList.size() <= maxVisible) {
        for (int i = 0; i < itemList.size(); i++) {
          if (i == selectedIndex) {
            graphics.setColor(selectedColor);
          } else {
            graphics.setColor(regularColor);
          }
          graphics.drawString(
              (String) itemList.elementAt(i), startX + 10, startY + GraphicsUtil.lineHeight * i, 20);
        }
      } else {
        if (itemList.size() > maxVisible) {
          if (startIndex < maxVisible) {
            for (int i = 0; i < maxVisible; i++) {
              if (i == selectedIndex) {
                graphics.setColor(selectedColor);
              } else {
                graphics.setColor(regularColor);
              }
              graphics.drawString(
                  (String) itemList.elementAt(i),
                  startX + 10,
                  startY + GraphicsUtil.lineHeight * i,
                  20);
            }
          } else {
            // show the window of rows that ends at startIndex
            int i = 0;
            for (int index = startIndex - (maxVisible - 1);
                (index <= startIndex) && (i < maxVisible);
                index++, i++) {
              if (index == selectedIndex) {
                graphics.setColor(selectedColor);
              } else {
                graphics.setColor(regularColor);
              }
              graphics.drawString(
                  (String) itemList.elementAt(index), startX + 10, startY + GraphicsUtil.lineHeight * i, 20);
            }
          }
        }
      }
    }
  }

  /**
   * Unlike drawVectorList, the window starts at startIndex. When fewer than maxVisible lines
   * remain, only length - startIndex rows are drawn, so 13 lines from index 12 give one row. A
   * null or empty array draws nothing.
   */
  public void drawStringList(
      Graphics graphics,
      int startX,
      int startY,
      int selectedIndex,
      int maxVisible,
      int startIndex,
      String[] itemList,
      int selectedColor,
      int regularColor) {
    if (itemList != null && itemList.length > 0) {
      if (itemList.length <= maxVisible) {
        for (int i = 0; i < itemList.length; i++) {
          if (i == selectedIndex) {
            graphics.setColor(selectedColor);
          } else {
            graphics.setColor(regularColor);
          }
          graphics.drawString(itemList[i], startX + 10, startY + GraphicsUtil.lineHeight * i, 20);
        }
      } else {
        if (itemList.length > maxVisible) {
          if (startIndex + maxVisible <= itemList.length) {
            int i = 0;
            for (int index = startIndex;
                (index < startIndex + maxVisible) && (i < maxVisible);
                index++, i++) {
              if (index == selectedIndex) {
                graphics.setColor(selectedColor);
              } else {
                graphics.setColor(regularColor);
              }
              graphics.drawString(itemList[index], startX + 10, startY + GraphicsUtil.lineHeight * i, 20);
            }
          } else {
            if (startIndex + maxVisible > itemList.length) {
              int i = 0;
              for (int index = startIndex;
                  (i < itemList.length - startIndex) && (index < itemList.length);
                  index++, i++) {
                if (index == selectedIndex) {
                  graphics.setColor(selectedColor);
                } else {
                  graphics.setColor(regularColor);
                }
                graphics.drawString(itemList[index], startX + 10, startY + GraphicsUtil.lineHeight * i, 20);
              }
            }
          }
        }
      }
    }
  }
}
