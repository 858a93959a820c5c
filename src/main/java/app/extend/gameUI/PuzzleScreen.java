/*
 * Shows a ReelView list with a four-row cursor. While the CampusScene script scene is unfinished,
 * the menu key checks the chosen clue. When MainMenu is active, the action key calls
 * CampusScene.onStart, and keys 1 and 2 step through Screen.screens. Keys 4 and 8 move
 * ReelView.focusIndex and selectedRow and ask the reel to refresh. paint draws the tinted panel,
 * the reel, the cursor around selectedRow and the blinking markers. enter resets the row and
 * initialises the shared ReelView at (35, 75).
 */
package app.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import game.basic.puzzle.ReelView;
import app.extend.game.CampusScene;
import app.extend.game.GameFlow;
import app.extend.game.GameScreen;
import pzg.extend.gameUtil.DrawUtil;
import rpg.basic.gameUtil.GraphicsUtil;

public class PuzzleScreen extends Screen {
  private static PuzzleScreen instance;
  ReelView puzzle;
  /**
   * The visible cursor row, from 0 to 3. It is kept apart from ReelView.focusIndex, which indexes
   * the titles.
   */
  public static int selectedRow;
  /**
   * Set when the cursor pushes past the top or bottom row of a list longer than four. Nothing in
   * this class clears it.
   */
  public static boolean scrolling;

  public static PuzzleScreen getInstance() {
    if (instance == null) {
      instance = new PuzzleScreen();
    }
    return instance;
  }

  public void update() {
    GameFlow.getInstance();
    // While a script scene is unfinished, the menu key only checks the chosen clue and sets the reel
    // shadow colour. The key is consumed and nothing else runs this frame.
    if (!(CampusScene.getInstance().puzzleController.sceneDone) && GameFlow.isMenuKey()) {
      if (CampusScene.getInstance().puzzleController != null) {
        CampusScene.getInstance().puzzleController.checkItemAnswer();
        ReelView.shadowColor = 0xC0FFFE;
      }
      GameFlow.clearKeyInput();
      return;
    }
    if (MainMenu.active && GameFlow.isActionPressed()) {
      CampusScene.getInstance().onStart();
      GameFlow.clearKeyInput();
      return;
    }
    // The key is read and cleared before the switch, so keys with no case here are also consumed.
    int key = GameFlow.getKeyCode();
    GameFlow.clearKeyInput();
    switch (key) {
      case 1:
        if (MainMenu.active && CampusScene.getInstance().puzzleController.sceneDone) {
          // Keys 1 and 2 step through Screen.screens and stay within 0 to screenCount - 1.
          if (Screen.currentIndex > 0) {
            Screen.currentIndex--;
            this.switchScreen(Screen.screens[Screen.currentIndex]);
          }
        }
        break;
      case 2:
        if (MainMenu.active && CampusScene.getInstance().puzzleController.sceneDone) {
          if (Screen.currentIndex < Screen.screenCount - 1) {
            Screen.currentIndex++;
            this.switchScreen(Screen.screens[Screen.currentIndex]);
          }
        }
        break;
      case 4:
        // While scrolling is set, keys 4 and 8 only ask the reel to refresh.
        if (!scrolling) {
          this.puzzle.scrollingDown = true;
          this.puzzle.scrollingUp = false;

          if (this.puzzle.titles != null && selectedRow == 0 && this.puzzle.titles.length > 4) {
            scrolling = true; 
          }
          // With 6 titles, focus 0 and row 0, scrolling is set, the focus wraps to 5 and the row
          // stays 0. With 3 titles, the focus stops at 0 instead.
          ReelView.focusIndex--;
          if (ReelView.focusIndex < 0 && this.puzzle.titles.length > 4) {
            ReelView.focusIndex = this.puzzle.titles.length - 1;
          }
          if (ReelView.focusIndex < 0 && this.puzzle.titles.length <= 4) {
            ReelView.focusIndex = 0;
          }

          selectedRow--;

          if (selectedRow <= 0) {
            selectedRow = 0;
          }
        }
    	this.puzzle.pendingRefresh = true;
        break;
      case 8:
        if (!scrolling) {
          this.puzzle.scrollingDown = false;
          this.puzzle.scrollingUp = true;

          ReelView.focusIndex++;

          // Past the end, a list longer than four wraps the focus to 0. A shorter one keeps it on
          // the last title.
          if (this.puzzle.titles != null && ReelView.focusIndex >= this.puzzle.titles.length) {
            ReelView.focusIndex = this.puzzle.titles.length > 4 ? 0 : ReelView.focusIndex - 1; 
          }
          if (this.puzzle.titles != null && selectedRow == 3 && this.puzzle.titles.length > 4) {
            scrolling = true; 
          }

          // The row stops at the last title and at 3. With 3 titles, row 2 stays at 2.
          if (this.puzzle.titles != null && selectedRow < this.puzzle.titles.length - 1) {
            selectedRow++;
          }

          if (selectedRow > 3) {
            selectedRow = 3;
          }
        }
        this.puzzle.pendingRefresh = true;
        break;
    }
  }

  public void paint(Graphics graphics) {
    this.drawBackground(graphics);
    this.drawPanel(graphics);
    this.drawBlink(graphics, 145, 37, 200);
  }

  public void enter() {
    selectedRow = 0;
    if (puzzle == null) {
      puzzle = ReelView.getInstance();
    }
    this.puzzle.pendingRefresh = true;
    puzzle.init(35, 75);
  }

  public void drawBackground(Graphics graphics) {
    graphics.setClip(0, 0, 0 + 320, 0 + 240);
  }

  public void drawCursor(Graphics graphics) {
    int left = 27;
    int top = 4;
    // Rows are 41 pixels apart. The top pieces sit at y 38 + 41 * row and the bottom corners at 66
    // + 41 * row, so row 2 gives 120 and 148.
    GameScreen.cursorSprite.draw(graphics, 128 - left, 37 + selectedRow * 41 - 3 + top, 6, 0);
    GameScreen.cursorSprite.draw(graphics, 64 - left, 37 + selectedRow * 41 - 3 + top, 0x80000006, 0);
    GameScreen.cursorSprite.draw(graphics, 64 - GameScreen.cursorSprite.getRegionWidth(48) - left, 62 + selectedRow * 41 + top, 48, 0);
    GameScreen.cursorSprite.draw(graphics, 128 + GameScreen.cursorSprite.getRegionWidth(48) - left, 62 + selectedRow * 41 + top, 0x80000030, 0);
  }

  public void drawPanel(Graphics graphics) {
    DrawUtil.setLayer(0x586488, 0x32, 1);
    // The tinted layer is 10 * (GraphicsUtil.lineHeight - 1) pixels high.
    DrawUtil.setTopLayer(graphics, 225, 30, 70, 10 * (GraphicsUtil.lineHeight - 1));
    graphics.setClip(0, 0, 0 + 320, 0 + 240);
    puzzle.paint(graphics);
    this.drawCursor(graphics);
  }
}
