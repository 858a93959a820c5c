/*
 * Runs the in-game pause menu and its pages. Each frame, update sends key input to handleKeys
 * while the item list is shown, and to handleSelect once an item has opened its page. paint draws
 * the bordered panel and then either the list or the chosen page. The volume, help and save-slot
 * pages are drawn and driven through the GameScreen that enter takes from GameFlow, so enter must
 * run before update or paint. Archive entries are kept in two static parallel Vectors that
 * writeSaves and readSaves stream as a count followed by UTF strings.
 */
package app.extend.gameUI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.basic.puzzle.PuzzleText;
import app.extend.game.CampusScene;
import app.extend.game.GameFlow;
import app.extend.game.GameScreen;
import app.extend.game.SaveManager;
import pzg.extend.gameUtil.DrawUtil;
import pzg.extend.gameUtil.SelectionMenu;
import pzg.extend.gameUtil.TextDialog;
import rpg.basic.gameUtil.GraphicsUtil;

/**
 * In-game pause menu, shared through getInstance. inSubmenu decides whether keys move through the
 * item list or go to the page of the chosen item. Dialog results come back through onValue,
 * onComplete and invoke.
 */
public class GameMenuScreen extends Screen
implements rpg.basic.gameUtil.Listener, rpg.basic.gameUtil.Callback {
  int itemGap = 0;
  private GameFlow gameState;
  private static GameMenuScreen instance;
  /**
   * The position in this array is the index tested in every switch below: 0 resumes, 1 volume, 2
   * help, 3 save slots, 4 archive, 5 return-to-main-menu prompt, 6 stops the music and opens menu
   * screen 13. Reordering the entries breaks those switches.
   */
  public static final String[] menuItems =
      new String[] {
    "继续游戏", "声音", "帮助", "存档", "档案记录", "返回主菜单", "退出游戏"
  };
  public static final int[] itemWidths = new int[] {17, 14, 22, 18, 23, 23};

  public GameMenuScreen() {
    gameState = GameFlow.getInstance();
    initDefaults();
  }

  /**
   * The constructor calls GameFlow.getInstance, so GameFlow has to be usable by the first call
   * here.
   */
  public static GameMenuScreen getInstance() {
    if (instance == null) {
      instance = new GameMenuScreen();
    }
    return instance;
  }

  private int selectedIndex;
  private int itemX;
  private int itemStartY;
  private int itemSpacing;
  /**
   * When true, update goes to handleSelect and paint goes to drawContent. Back in handleSelect or
   * in updateArchive clears it.
   */
  private boolean inSubmenu;
  private GameScreen gameScreen;
  public SelectionMenu dialog;
  private TextDialog popup;

  /**
   * Set by drawContent on the volume and help pages. paint then draws drawBottomBar instead of
   * drawYesNoBar. Back clears it.
   */
  private boolean showingFrame;
  /**
   * saveNames and saveData are parallel: entry i of each belongs together, and selectedSave
   * indexes both. addSave and readSaves fill them side by side.
   */
  private static Vector saveNames = new Vector();
  private static Vector saveData = new Vector();
  /**
   * The chosen saveData entry, wrapped to width 180 by PuzzleText.wrapText when it is opened in
   * updateArchive.
   */
  private String[] pageLines;
  private int selectedSave;
  private int scrollOffset;
  /**
   * Rows per window, both for the archive name list and for each page of an opened entry.
   */
  private static int linesPerPage = 6;
  public boolean inArchiveView;
  /**
   * pageOffset is the first line of pageLines shown and moves in steps of linesPerPage. pageIndex
   * counts pages and places the scroll thumb.
   */
  public int pageOffset;
  public int pageIndex;
  private Vector itemBuffer = new Vector(100);
  private Vector lineBuffer = new Vector(100);

  /**
   * Items start at y 62 and step 22, so the last of the seven items ends at 62 + 22 * 6 = 194.
   */
  private void initDefaults() {
    itemX = 100;
    itemGap = 22;
    itemStartY = 62;
    itemSpacing = 22;
  }

  public void addSave(String name, String data) {
    saveNames.addElement(name);
    saveData.addElement(data);
  }

  /**
   * The format is a short holding the name count, then each name as UTF, then a short holding the
   * data count, then each data string. readSaves reads in this order. Each half has its own try,
   * so a failure while writing names still lets the data half be attempted.
   */
  public static void writeSaves(DataOutputStream stream) {
    Enumeration enumeration = saveNames.elements();
    try {
      stream.writeShort(saveNames.size());
      while (enumeration.hasMoreElements()) {
        stream.writeUTF((String) enumeration.nextElement());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    Enumeration enumeration1 = saveData.elements();
    try {
      stream.writeShort(saveData.size());
      while (enumeration1.hasMoreElements()) {
        stream.writeUTF((String) enumeration1.nextElement());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static void clearSaves() {
    saveNames.removeAllElements();
    saveData.removeAllElements();
  }

  /**
   * Both Vectors are emptied first so entries from an earlier read do not mix with this one. On
   * IOException, whatever was read before the failure stays.
   */
  public static void readSaves(DataInputStream stream) {
    saveNames.removeAllElements();
    saveData.removeAllElements();
    try {
      short readShort = stream.readShort();
      for (int i = 0; i < readShort; i++) saveNames.addElement(stream.readUTF());
      short readShort1 = stream.readShort();
      for (int i = 0; i < readShort1; i++) saveData.addElement(stream.readUTF());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void update() {
    if (inSubmenu) handleSelect();
    else handleKeys();
  }

  /**
   * The action key resumes the game the same way item 0 does. The menu key opens the selected
   * item. The cursor wraps: up from 0 goes to 6, and down from 6 goes to 0.
   */
  private void handleKeys() {
    if (GameFlow.isActionPressed()) {
      CampusScene.getInstance().resetToMenu();
    } else if (GameFlow.isMenuKey()) {
      activateItem();
    }
    // 4 moves the cursor up, 8 moves it down
    switch (GameFlow.getKeyCode()) {
      case 4:
        selectedIndex--;
        if (selectedIndex < 0) {
          selectedIndex = menuItems.length - 1;
        }
        break;
      case 8:
        selectedIndex++;
        if (selectedIndex > menuItems.length - 1) {
          selectedIndex = 0;
        }
        break;
    }
    GameFlow.clearKeyInput();
  }

  /**
   * Back closes the page. The menu key matters only on the save item. In a scene that is not
   * normal it shows a notice instead of saving. Otherwise it asks to overwrite when the slot
   * chosen in gameScreen already exists, or to save when it does not.
   */
  private void handleSelect() {
	    if (GameFlow.isActionPressed()) {
      inSubmenu = false;
      showingFrame = false;
      GameFlow.clearKeyInput();
    } else if (GameFlow.isMenuKey()){
    	GameFlow.clearKeyInput();
      if (selectedIndex == 3) {
    	  if (!CampusScene.getInstance().isNormalScene()) {
    		  popup = TextDialog.getInstance(this);
    		  popup.openWithAnimation(0, 0, "动作关，不能存档", 0);
    		  // Returning here skips the slot-moving switch below for this frame.
    		  return;
    	  }
        dialog = SelectionMenu.getInstance(this);
        if (SaveManager.slotExists(gameScreen.getSelectedIndex())) {
          dialog.open("是否覆盖存档？", new String[] {"是", "否"});
        } else {
          dialog.open("是否存档？", new String[] {"是", "否"});
        }
      }
    }
    // Keys 1 and 2 both hand over to updateVolume on the volume page. Keys 4 and 8 move the slot
    // cursor on the save page.
    switch (GameFlow.getKeyCode()) {
      case 1:
        if (selectedIndex == 1) {
          gameScreen.updateVolume();
        }
        break;
      case 2:
        if (selectedIndex == 1) {
          gameScreen.updateVolume();
        }
        break;
      case 4:
        if (selectedIndex == 3) {
          gameScreen.moveSlotUp();
        }
        break;
      case 8:
        if (selectedIndex == 3) {
          gameScreen.moveSlotDown();
        }
        break;
    }
    GameFlow.clearKeyInput();
  }

  /**
   * The panel is (20, 23), 280 by 200. Two round rectangles one pixel apart make a 2-pixel border.
   * The bottom bar is painted last so that it lies over the content.
   */
  public void paint(Graphics graphics) {
    DrawUtil.setLayer(0xD7C6B4, 0x50, 1);
    DrawUtil.setTopLayer(graphics, 22, 25, 280 - 4, 240 - 50);
    graphics.setClip(20, 23, 280, 200);
    graphics.setColor(0x4E3C2E);
    graphics.drawRoundRect(20, 23, 280 - 1, 200 - 7, 10, 10);
    graphics.drawRoundRect(20 + 1, 23 + 1, 280 - 3, 200 - 9, 10, 10);
    if (!inSubmenu) {
      drawMenu(graphics);

    } else {
      drawContent(graphics);
    }
    if (showingFrame) {
      drawBottomBar(graphics);
    } else {
      drawYesNoBar(graphics);
    }
  }

  /**
   * The cursor sits at x 100, 17 pixels above each label's bottom edge. For item 2, y = 62 + 44 =
   * 106, so the cursor is drawn at 89 and the label ends at 105. Any open dialog is drawn after
   * the list, on top of it.
   */
  private void drawMenu(Graphics graphics) {
    int cursorLift = 2;
    for (int i = 0; i < menuItems.length; i++) {
      graphics.setClip(0, 0, 0 + 320, 0 + 240);
      int y = itemStartY + itemSpacing * i;

      if (selectedIndex == i) {
        GameScreen.cursorSprite.draw(graphics, itemX, y - 15 - cursorLift, 66, 0);
      }
      graphics.setColor(0x3E2511);
      graphics.setClip(0, 0, 0 + 320, 0 + 240);
      // Anchor 1 is HCENTER, so each label is centred on x 160, the middle of the 320-pixel
      // screen; it ends at y - 1, beside the marker.
      graphics.drawString(menuItems[i], 160, y - 1, 1 | Graphics.BOTTOM);
    }
    if (dialog != null) {
      dialog.drawByState(graphics);
    }
  }

  /**
   * Ceiling division: 12 lines give 2 pages, 13 give 12 / 6 + 1 = 3, and 0 give 0.
   */
  private int pageCount(String[] lines) {
    if (lines.length % linesPerPage == 0) {
      return (lines.length / linesPerPage);
    } else {
      return (lines.length / linesPerPage) + 1;
    }
  }

  /**
   * Besides drawing, case 4 calls updateArchive, so the archive's key handling runs from paint.
   */
  private void drawContent(Graphics graphics) {
    int textX = 35;
    switch (selectedIndex) {
      case 1:
        showingFrame = true;
        gameScreen.paintVolume(graphics);
        break;
      case 2:
        showingFrame = true;
        gameScreen.paintTextPage(graphics);
        break;
      case 3:
        // The notice popup is painted before the dialog, so the dialog covers it.
        gameScreen.paintSlots(graphics);
        if (popup != null) {
            popup.render(graphics);	
        }
        if (dialog != null) {
          dialog.drawByState(graphics);
        }
        break;
      case 4:
    	drawArchiveFrame(graphics);
        int listX = 80;
        int listY = 80;
        if (!inArchiveView) {
          graphics.setColor(0);
          graphics.drawString("档案", textX, itemStartY - 20, 20);
          // selectedSave is passed as both selection and window end. Once it reaches 6,
          // drawVectorList shows the six rows ending at it.
          drawVectorList(graphics, listX, listY, selectedSave, linesPerPage, selectedSave, saveNames, 0,
              0x828282);
        } else if (pageLines != null) {
          graphics.setColor(0);
          graphics.drawString((String) saveNames.elementAt(selectedSave), textX, itemStartY - 20, 20);
          // Both colours are 0 and the selected index is 0, so every line of the page draws in the
          // same colour.
          drawStringList(graphics, textX + 8, listY, 0, linesPerPage, pageOffset, pageLines, 0, 0);
        }
        updateArchive();
        break;
    }
  }
  /**
   * Draws a 2-pixel divider at itemStartY and a scroll track at x 280 from end caps and repeated
   * middle segments. The segment count is (240 - 2 * 64) / segment height = 112 / segment height.
   */
  public void drawArchiveFrame(Graphics graphics) {
		graphics.setColor(0x69625A);
		graphics.drawLine(30, itemStartY, 266, itemStartY);
		graphics.drawLine(30, itemStartY + 1, 266, itemStartY + 1);
		int offsetY = -20;
		int extraTrack = 18;
		GameScreen.cursorSprite.draw(graphics, 280, itemStartY + 25 + offsetY, 76, 0);
		for (int segment = 0; segment < (240 - 2 * (itemStartY + 2)) / (GameScreen.cursorSprite.getRegionHeight(77)); segment++) {
			GameScreen.cursorSprite.draw(graphics, 280, itemStartY + 30 + offsetY + GameScreen.cursorSprite.getRegionHeight(77) * segment, 77, 0);
		}
		GameScreen.cursorSprite.draw(graphics, 280, 240 - itemStartY + 20 + offsetY, 76, 0);

		if (!inArchiveView) {
			// The size check keeps the division off zero. Integer division happens before the
			// multiply: with 4 names, 143 / 4 = 35, so selectedSave 2 places the thumb at 62 + 35
			// - 20 + 70 = 147.
			if (saveNames.size() > 0) {
				GameScreen.cursorSprite.draw(graphics, 280 + 1, itemStartY + 35 + offsetY + (125 + extraTrack) / saveNames.size() * selectedSave, 78, 0);
				GameScreen.cursorSprite.draw(graphics, 280 + 1, itemStartY + 38 + offsetY + (125 + extraTrack) / saveNames.size() * selectedSave, 79, 0);
				GameScreen.cursorSprite.draw(graphics, 280 + 1 , itemStartY + 33 + offsetY + (125 + extraTrack) / saveNames.size() * selectedSave, 80, 0);
			}
		} else {
			if (pageLines != null) {
				// The page thumb steps by 125 / pageCount, so 3 pages move it 41 pixels per page.
				GameScreen.cursorSprite.draw(graphics, 280 + 1, itemStartY + 35 + offsetY + 125 / pageCount(pageLines) * pageIndex, 78, 0);
				GameScreen.cursorSprite.draw(graphics, 280 + 1, itemStartY + 38 + offsetY + 125 / pageCount(pageLines) * pageIndex, 79, 0);
				GameScreen.cursorSprite.draw(graphics, 280 + 1 , itemStartY + 33 + offsetY + 125 / pageCount(pageLines) * pageIndex, 80, 0);
			}
		}
	}
  /**
   * The menu key opens the selected entry, but only when saveData has entries. Back closes an open
   * entry and resets its paging, or otherwise leaves the archive page.
   */
  public void updateArchive() {
    if (GameFlow.isMenuKey()) {
      if (saveData.size() > 0) {
    	inArchiveView = true;
        pageLines = PuzzleText.wrapText((String) saveData.elementAt(selectedSave), 180);
      }
    }
    if (GameFlow.isActionPressed()) {
      if (inArchiveView) {
    	inArchiveView = false;
        pageOffset = 0;
        pageIndex = 0;
        GameFlow.clearKeyInput();
        return;
      } else {
        inSubmenu = false;
      }
    }
    switch (GameFlow.getKeyCode()) {
      case 4:
        if (!inArchiveView) {
          selectedSave--;
          if (selectedSave <= 0) {
            selectedSave = 0;
          }

          // scrollOffset is clamped to 0 through 5 here. drawContent windows the list from
          // selectedSave instead.
          if (selectedSave < linesPerPage) {
        	scrollOffset--;
            if (scrollOffset <= 0) {
            	scrollOffset = 0;
            }
          }
        } else {
          pageIndex--;
          if (pageIndex <= 0) {
            pageIndex = 0;
          }
          pageOffset -= linesPerPage;
          if (pageOffset <= 0) {
            pageOffset = 0;
          }
        }
        break;
      case 8:
        if (!inArchiveView) {
          selectedSave++;
          if (selectedSave >= saveNames.size()) {
            selectedSave = saveNames.size() - 1;
          }
          scrollOffset++;
          if (scrollOffset >= linesPerPage) {
            scrollOffset = linesPerPage - 1;
          }
        } else {
          // With 13 lines, the offsets run 0, 6, 12. From 12, another step gives 18, which is at
          // least 13, so the offset goes back to 12, and pageIndex stays at pageCount - 1 = 2.
          pageOffset += linesPerPage;
          pageIndex++;
          if (pageIndex >= pageCount(pageLines)) {
            pageIndex = pageCount(pageLines) - 1;
          }
          if (pageOffset >= pageLines.length) {
            pageOffset -= linesPerPage;
          }
        }
        break;
    }
    GameFlow.clearKeyInput();
  }

  /**
   * Resets the cursor and paging so each opening starts on the first item. It also picks up
   * gameScreen, which update and paint depend on.
   */
  public void enter() {
    DrawUtil.setTopLayerUseDefColor();
    selectedIndex = 0;
    inSubmenu = false;
    gameScreen = gameState.gameMenu;
    selectedSave = 0;
    scrollOffset = 0;
    pageOffset = 0;
    pageIndex = 0;
  }

  /**
   * Case 4 needs no setup. Case 5 leaves inSubmenu false, so the list stays visible while drawMenu
   * paints the dialog, and onValue acts on the answer.
   */
  private void activateItem() {
    switch (selectedIndex) {
      case 0:
        CampusScene.getInstance().resetToMenu();
        break;
      case 1:
        inSubmenu = true;
        gameScreen.openSettings();
        break;
      case 2:
        inSubmenu = true;
        gameScreen.loadHelpPage();
        break;
      case 3:
        inSubmenu = true;
        gameScreen.openSaveSlots();
        break;
      case 4:
        inSubmenu = true;
        break;
      case 5:
        dialog = SelectionMenu.getInstance(this);
        dialog.open("是否返回主菜单", new String[] {"是", "否"});
        break;
      case 6:
        GraphicsUtil.musicStopped = true;
        GraphicsUtil.stopMusic();
        gameState.openMenuScreen(13);
        break;
    }
  }

  @Override
  public void onComplete() {
    dialog = null;
  }

  @Override
  public void onValue(int value) {
    dialog = null;
    if (selectedIndex == 5) {
      if (value == 0) {
        gameState.openMenuScreen(3);
        GraphicsUtil.stopMusic();
        GraphicsUtil.playMusic(6, -1);
      }
    } else {
      if (selectedIndex == 3 && value == 0) {
        SaveManager.saveSlot(gameScreen.getSelectedIndex());
      }
    }
    GameFlow.clearKeyInput();
  }

@Override
public void invoke() {
	popup = null;
}
}
