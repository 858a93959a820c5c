/*
 * A singleton tabbed container screen whose four tabs are other singleton screens. init fills the
 * history array it shares with GameScreen, marks the HUD opened and active, and switches to the
 * tab at historyIndex. update and paint hand on to whichever screen is current. paint first draws
 * the background and a tab frame around it, then the child screen, then a bottom bar. selectTab is
 * the way to change tabs: it stores the index and re-runs init.
 */
package app.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import app.extend.game.MainMenu;

public class HudScreen extends GameScreen
  {
    /**
     * Tab spacing is cellWidth - 2; it stays 0 until init has run, so drawFrame called before init
     * stacks all tabs at the same x.
     */
    public int cellWidth;
    private static HudScreen instance;
    /**
     * Per-tab frame drawn inside the selected tab, indexed by historyIndex.
     */
    private int[] tabIds =
      { 27, 28, 29, 31, 33 };
    /**
     * Extra frame for the selected tab; 0 means none, so only tabs 2 to 4 get one.
     */
    private int[] altIcons =
      { 0, 0, 30, 32, 34 };
    private int[] tabIcons =
      { 3, 4, 2, 0, 1 };
    /**
     * Both flags are set true by init and are not cleared anywhere in this class.
     */
    public static boolean opened;
    public static boolean active;

    public void update()
      {
        if (current != null)
            current.update();
      }

    public static HudScreen getInstance()
      {
        if (instance == null)
          {
            instance = new HudScreen();
          }
        return instance;
      }

    /**
     * Order sets layering: the child screen paints over the frame, and the bottom bar paints over
     * everything. When not active, a plain bar appears only on tab 1.
     */
    public void paint(Graphics g)
      {
        fillBackground(g);
        drawFrame(g);
        if (current != null)
            current.paint(g);
        if (active)
          {
            drawBottomBarSwitch(g);
          }
        else if (historyIndex == 1)
          {
            drawBottomBarPlain(g);
          }
      }
    public void selectTab(int index)
      {
        historyIndex = index;
        init();
      }

    public void init()
      {
        // Four tabs are drawn even though the array holds nine slots; only slots 0 to 3 are
        // filled, so historyIndex must stay in 0..3 for switchTo to receive a screen.
        historyCount = 4;
        active = true;
        opened = true;
        // The array is built only once, so later init calls reuse the same child screens and keep
        // their state.
        if (history == null)
          {
            history = new GameScreen[9];
            history[0] = PuzzleScreen.getInstance();
            history[1] = EquipPage.getInstance();
            history[2] = MessageListPanel.getInstance();
            history[3] = RollPanel.getInstance();
          }
        switchTo(history[historyIndex]);
        // Computed after switchTo, from the tab frame's width plus a 10 px gap.
        cellWidth = MainMenu.arrowSprite.getFrameWidth(1) + 10;
      }

    /**
     * Ceiling of 320 / frame height, the number of tiles needed to cover the screen height; for a
     * 30 px frame 320 % 30 = 20, so the result is 10 + 1 = 11. A frame height of 0 throws
     * ArithmeticException.
     */
    private int cellCountX(int i)
      {
        if (320 % MainMenu.arrowSprite.getFrameHeight(i) == 0)
          {
            return 320 / MainMenu.arrowSprite.getFrameHeight(i);
          }
        else
          {
            return 320 / MainMenu.arrowSprite.getFrameHeight(i) + 1;
          }
      }

    /**
     * Same ceiling rule across the 240 px width, using the frame's width.
     */
    private int cellCountY(int i)
      {
        if (240 % MainMenu.arrowSprite.getFrameWidth(i) == 0)
          {
            return 240 / MainMenu.arrowSprite.getFrameWidth(i);
          }
        else
          {
            return 240 / MainMenu.arrowSprite.getFrameWidth(i) + 1;
          }
      }

    public void drawFrame(Graphics g)
      {
        MainMenu.arrowSprite.paintFrame(g, 0, 5, 54, 0);
        // Top edge tiles stop three tiles short of the full-width count, leaving room for the
        // right corner pieces.
        for (int i = 0; i < cellCountY(35) - 3; i++)
          {
            MainMenu.arrowSprite.paintFrame(g, MainMenu.arrowSprite.getFrameWidth(54)
                    + MainMenu.arrowSprite.getFrameWidth(35) * i, 5, 35, 0);
          }
        // The <= bound draws one tile beyond the ceiling count, so the right column always runs
        // past the bottom edge.
        for (int i = 0; i <= cellCountX(63); i++)
          {
            MainMenu.arrowSprite.paintFrame(g, 240 - MainMenu.arrowSprite.getFrameWidth(59)
                    - MainMenu.arrowSprite.getFrameWidth(63) - 5, 5
                    + MainMenu.arrowSprite.getFrameHeight(58) + MainMenu.arrowSprite.getFrameHeight(62)
                    + MainMenu.arrowSprite.getFrameHeight(63) * i, 63, 0);
          }
        for (int i = 0; i <= cellCountX(59); i++)
          {
            MainMenu.arrowSprite.paintFrame(g, 240 - MainMenu.arrowSprite.getFrameWidth(59)
                    - 5, 5 + MainMenu.arrowSprite.getFrameHeight(58)
                    + MainMenu.arrowSprite.getFrameHeight(59) * i, 59, 0);
          }
        // The corner pieces are drawn after the columns so they cover the tops of those tiles.
        MainMenu.arrowSprite.paintFrame(g, 240 - MainMenu.arrowSprite.getFrameWidth(59)
                - MainMenu.arrowSprite.getFrameWidth(63) - 5, 5
                + MainMenu.arrowSprite.getFrameHeight(58), 62, 0);
        MainMenu.arrowSprite.paintFrame(g, 240 - MainMenu.arrowSprite.getFrameWidth(58) - 5, 5, 58,
                0);
        for (int i = 0; i < cellCountX(12); i++)
          {
            MainMenu.arrowSprite.paintFrame(g, 0, 5 + MainMenu.arrowSprite.getFrameHeight(54)
                    + MainMenu.arrowSprite.getFrameHeight(12) * i, 12, 0);
            g.setClip(0, 0, 240, 320);
            g.setColor(14606046);
            // One light line per left-column tile, 12 px below its lower edge, ruling the content
            // area between x = 35 and 210.
            g.drawLine(35, MainMenu.arrowSprite.getFrameHeight(54) + 12
                    + MainMenu.arrowSprite.getFrameHeight(12) * (i + 1), 210, MainMenu.arrowSprite
                    .getFrameHeight(54)
                    + 12 + MainMenu.arrowSprite.getFrameHeight(12) * (i + 1));
          }
        // Tabs before the selected one are drawn from left to right in their unselected style.
        for (int i = 0; i < historyIndex; i++)
          {
            if (i < historyIndex)
              {
                MainMenu.arrowSprite.paintFrame(g, 23 + (cellWidth - 2)
                        * i, 5, -2147483593, 0);
                MainMenu.arrowSprite.paintFrame(g, 22 + (cellWidth - 2) * i, 5, 64, 0);
                MainMenu.arrowSprite.paintFrame(g, 30 + (cellWidth - 2) * i, 5, 64, 0);
                MainMenu.arrowSprite.paintFrame(g, 22 + (cellWidth - 2) * i, 10,
                        tabIcons[i], 0);
              }
          }
        // Tabs after the selected one are drawn from the last tab backward, so each tab paints
        // over its right neighbor.
        for (int i = historyCount - 1; i > historyIndex; i--)
          {
            if (i > historyIndex)
              {
                if (i == historyCount - 1)
                  {
                    MainMenu.arrowSprite.paintFrame(g, 68 + (cellWidth - 2) * i, 5, 55, 0);
                  }
                else
                  {
                    MainMenu.arrowSprite.paintFrame(g, 68 + (cellWidth - 2) * i, 5, 55, 0);
                  }
                MainMenu.arrowSprite.paintFrame(g, 58 + (cellWidth - 2) * i, 5, 64, 0);
                MainMenu.arrowSprite.paintFrame(g, 52 + (cellWidth - 2) * i, 5, 64, 0);
                MainMenu.arrowSprite.paintFrame(g, 58 + (cellWidth - 2) * i, 10,
                        tabIcons[i], 0);
              }
          }
        // drawFrame returns with this clip still set, so the child screen drawn next in paint is
        // confined to it unless the child sets its own clip.
        g.setClip(17 + (cellWidth - 2) * historyIndex, 5, 60,
                25);
        g.setColor(0xffffff);
        g.fillRect(21 + (cellWidth - 2) * historyIndex, 5, 50,
                25);
        MainMenu.arrowSprite.paintFrame(g, 67 + (cellWidth - 2) * historyIndex,
                5, 57, 0);
        MainMenu.arrowSprite.paintFrame(g, 27 + (cellWidth - 2) * historyIndex,
                5, -2147483591, 0);
        // The selected tab is drawn last so it sits on top of both neighbors it overlaps.
        MainMenu.arrowSprite.paintFrame(g, 32 + (cellWidth - 2) * historyIndex,
                10, tabIds[historyIndex], 0);
        if (altIcons[historyIndex] != 0)
          {
            MainMenu.arrowSprite.paintFrame(g, 44 + (cellWidth - 2) * historyIndex,
                    10, altIcons[historyIndex], 0);
          }
        MainMenu.arrowSprite.paintFrame(g, 19 + (cellWidth - 2) * historyIndex,
                10, tabIcons[historyIndex], 0);
        MainMenu.arrowSprite.paintFrame(g, 63 + (cellWidth - 2) * historyIndex,
                10, tabIcons[historyIndex], 0);
      }
  }
