/*
 * Runs a deduction screen: the player chooses two entries from a scrolling list, and confirming
 * checks whether they are connected. update reads GameStateManager's input state. With fewer than
 * two entries chosen, it moves the cursor or toggles a choice. With two chosen, a confirm compares
 * their values, removes matching entries, unlocks a map cell and opens a message box. paint shows
 * five rows around the cursor, and save/load write and read both lists in the same order.
 */
package pzg.extend.screen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import detective.engine.Action;
import app.extend.game.CampusScene;
import app.extend.game.GameScreen;
import app.extend.game.GameStateManager;
import pzg.extend.text.MessageBox;

public final class ReasoningScreen extends BaseScreen implements Action {
  // 条目, 关系条目列表
  public static Vector  items = new Vector();
  /**
   * Parallel to items: index i of each list describes the same entry. Each value must parse as a
   * decimal int, and "0" reads as not set during the check.
   */
  public static Vector  values = new Vector();

  /**
   * One flag per item index, allocated with 20 slots in enter. paint reads the first five
   * directly.
   */
  private boolean[]     selected;
  private boolean[]     marked;

  /**
   * cursor indexes items, while slot is the highlighted row on screen, 0 to maxVisible.
   */
  private int           cursor;
  private int           slot;
  
  private static ReasoningScreen instance;
  /**
   * Index of the last of the five visible rows, not a row count.
   */
  private static int    maxVisible   = 4;

  private MessageBox    popup;
  /**
   * Result of the last check, read by onDialogClosed to decide whether to clear everything.
   */
  public boolean        confirmed;
  private int           firstValue   = 0;
  private int           secondValue  = 0;
  /**
   * Layout divisors. With 24 and 32, 480 / gridX gives a 20-pixel margin, and 2240 / gridY puts
   * the first row at y 70.
   */
  private int           gridX        = 24;
  private int           gridY        = 32;

  public ReasoningScreen() {
    new Hashtable();
  }
  
  public static ReasoningScreen getInstance() {
    if (instance == null) {
      instance = new ReasoningScreen();
    }
    return instance;
  }
  
  /**
   * Input handling depends on the selection count. Under two chosen, navigation and toggling are
   * live. Once two or more are chosen, only toggling, clearing or the confirm check apply.
   */
  public final void update() {
    if (isSelectionOpen()) {
      if (GameStateManager.isModeAOrE()) {
        // Past the fourth item, the highlighted row's marked flag flips along with the item's own
        // flag.
        selected[cursor] = !selected[cursor];
        if (cursor >= maxVisible) {
          marked[slot] = !marked[slot];
        }
        GameStateManager.resetPlatform();
        return;
      } else if (GameStateManager.isModeC()) {
        for (int i = 0; i < selected.length; i++) {
          selected[i] = false;
        }
        CampusScene.getInstance().clearCommand();
        GameStateManager.resetPlatform();
        return;
      }
      switch (GameStateManager.getPlatformMode()) {
        // Moving up. Slot only drops once cursor is below maxVisible. From cursor 6 and slot 4,
        // one press gives cursor 5 with slot 4, and from cursor 4 the next press gives cursor 3
        // with slot 3.
        case 0x4:
          if (cursor > 0) {
            cursor--;
          }
          if (slot > 0 && cursor < maxVisible) {
            slot--;
          }
          return;
        // Moving down. Both stop at the last item, and slot stops at maxVisible, so the list
        // scrolls rather than the highlight moving.
        case 0x8:
          if (cursor < items.size() - 1) {
            cursor++;
          }
          if (slot < maxVisible && slot < items.size() - 1) {
            slot++;
          }
          return;
        case 0x2:
        case 0x20:
        default:
          return;
      }
    } else if (GameStateManager.isModeD()) {
      selected[cursor] = !selected[cursor];
      if (cursor >= maxVisible) {
        marked[slot] = !marked[slot];
      }
      GameStateManager.resetPlatform();
      return;
    } else if (GameStateManager.isModeC()) {
      for (int i = 0; i < selected.length; i++) {
        selected[i] = false;
      }
      GameStateManager.resetPlatform();
      return;
    }
    switch (GameStateManager.getPlatformMode()) {
      // Confirm. The first two selected indices supply firstValue and secondValue, and any further
      // selections are ignored.
      case 0x10:
      boolean related = false;
      firstValue = 0;
      secondValue = 0;
      int i = 0;
      while (i < values.size()) {
        if (selected[i]) {
          if (firstValue == 0) {
            firstValue = Integer.parseInt((String) values
                .elementAt(i));
          } else if (secondValue == 0) {
            secondValue = Integer.parseInt((String) values
                .elementAt(i));
          }
        }
        i++;
      }
      // 两个选中条目的值相同才算有联系
      if (firstValue != 0 && secondValue != 0) {
        // Values "3" and "3" count as related, and "3" and "5" do not. A "0" value leaves its slot
        // unset, so the pair never matches.
        related = firstValue == secondValue;
      }
      if (related) {
        // Removes from the end so that earlier indices stay valid while elements shift down.
        for (i = items.size() - 1; i >= 0; i--) {
          if (selected[i]) {
            items.removeElementAt(i);
            values.removeElementAt(i);
            selected[i] = false;
          }
        }
        // The shared value, firstValue, is what gets unlocked on the map.
        CampusScene.getInstance().mapView.cells.unlock(
            firstValue);
        cursor = 0;
        slot = 0;
        confirmed = true;
        showMessage("推理成功");
        return;
      }
      confirmed = false;
      showMessage("这个好像没什么联系吧");
      return;
    case 0x1:
    case 0x2:
    case 0x4:
    case 0x8:
    case 0x20:
    default:
      return;
  }
 }
  
  /**
   * True while fewer than two entries are chosen, meaning the player is still picking.
   */
  private boolean isSelectionOpen() {
    int count = 0;
    for (int i = 0; i < selected.length; i++) {
      if (selected[i]) {
        count++;
      }
    }
    if (count < 2) {
      return true;
    }
    return false;
  }
  
 /**
  * Replaces any earlier popup, passing this screen as the Action for the message box.
  */
 private void showMessage(String message) {
    popup = MessageBox.getInstance(this);
    popup.showAnimated(0, 0, message, 20);
  }
  
  public final void addItem(String item) {
    items.addElement(item);
  }

  public final void addValue(String value) {
    values.addElement(value);
  }
  
  /**
   * The background boxes come from the grid values. For example, the outer box sits at x 15 and y
   * 63, and is 200 wide and 234 tall. Rows are 45 pixels apart, starting at y 70.
   */
  public final void paint(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0x3e2511);
    g.fillRoundRect(15, 3 + 1920 / gridY, 240-
        2 * (480 / gridX), 234, 15, 15);
    g.fillRoundRect(20, 3 + 640 / gridY, 240-
        2 * (720 / gridX - 5), 45, 15, 15);
    g.setColor(0xf99d74);
    g.fillRect(25, 960 / gridY, 240-
        2 * (720 / gridX), 29);
    if (cursor <= maxVisible) {
      for (int line = 0; line < 5; line++) {
        if (selected[line]) {
          g.setColor(0xe2b764);
        } else {
          g.setColor(0x953a4b);
        }
        g.setClip(480 / gridX, 2240 / gridY +
            line * 45, 240 - 2 * (480 / gridX +
            5), 34);
        g.fillRect(480 / gridX + 2, 2240 /
            gridY + line * 45, 240 - 2 * (480 /
            gridX + 3), 34);
      }
    } else {
      // Once scrolled, rows show items cursor-4 through cursor, so the cursor sits on the bottom
      // row. For example, cursor 6 shows items 2 to 6.
      int index = cursor - maxVisible;
      for (int line = 0; index <= cursor && line < 5;
           index++, line++) {
        if (selected[index]) {
          g.setColor(0xe2b764);
        } else {
          g.setColor(0x953a4b);
        }
        g.setClip(480 / gridX, 2240 / gridY +
            line * 45, 240 - 2 * (480 / gridX +
            5), 34);
        g.fillRect(480 / gridX, 2240 / gridY + line *
            45, 240 - 2 * (480 / gridX + 5), 34);
      }
    }

    for (int line = 0; line < 5; line++) {
      g.setClip(0, 0, 240, 320);
      if (slot == line) {
        // The highlighted row uses frames 74 and 75. The others use 71 and 18.
        GameScreen.sprites.drawFrame(g, 240 * (gridX - 3) /
            gridX - 4, 81 + line * 45, 74, 0);
        GameScreen.sprites.drawFrame(g, 480 / gridX + 6, 81 +
            line * 45, 74 | 0x80000000, 0);
        drawSlotIcon(g, slot, 72);
        drawSlotLabel(g, slot, 73);
        // Tiles frame 75 across 180 pixels starting at x 30. For example, a 20-pixel frame gives 9
        // tiles.
        for (int step = 0; step < 180 /
            GameScreen.sprites.getFrameWidth(75)
            ; step++) {
          GameScreen.sprites.drawFrame(g, 720 / gridX + step *
              GameScreen.sprites.getFrameWidth(75), 102 +
              line * 45, 75, 0);
          GameScreen.sprites.drawFrame(g, 720 / gridX + step *
              GameScreen.sprites.getFrameWidth(75), 76 +
              line * 45, 75 | 0x40000000, 0);
        }
      } else {
        GameScreen.sprites.drawFrame(g, 240 * (gridX - 3) /
            gridX + 2, 81 + line * 45, 71 |
            0x80000000, 0);
        GameScreen.sprites.drawFrame(g, 480 / gridX, 81 + line *
            45, 71, 0);
        drawSlotIcon(g, line, 9);
        drawSlotLabel(g, line, 52);
        int step = 0;
        while (step < 180 / GameScreen.sprites.getFrameWidth(18))
        {
          GameScreen.sprites.drawFrame(
              g, (720 / gridX) + step * GameScreen.sprites.getFrameWidth(18),
                  (103) + line * 0x2d, 18, 0);
          GameScreen.sprites.drawFrame(g, (720 / gridX) + step * GameScreen.sprites.getFrameWidth(18),
              (0x4b) + line * 0x2d, 18 | 0x40000000, 0);
          step++;
        }
      }
    }

    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    // The anchor 0x11 is Graphics.HCENTER | Graphics.TOP, so text is centred on x 120.
    g.drawString("推理", 0x78, 0x23,
        0x11);
    if (cursor <= maxVisible) {
      for (int i = 0; i < items.size() &&
               (i < 5 && i <= items.size()); i++) {
        g.drawString(items.elementAt(i).toString()
            , 120, 80 + i * 45,
            0x11);
      }
    } else {
      int index = cursor - maxVisible;
      for (int line = 0; index <= cursor && line < 5;
           index++, line++) {
        g.drawString(items.elementAt(index).toString(),
            0x78, 0x50 + line * 45,
            0x11);
      }
    }
    // These footer frames appear only when two or more entries are chosen. The value -2147483641
    // equals 7 | 0x80000000, and the loop places frame 15 at x 110, 120 and 130.
    if (!isSelectionOpen()) {
      GameScreen.sprites.drawFrameAnchored(
        g, 2400 / gridX, 320, 7, 0, 0x21);
      GameScreen.sprites.drawFrameAnchored(
        g, 3600 / gridX, 320, -2147483641, 0, 0x21);
      for (int column = 11; column < 14; column++) {
        GameScreen.sprites.drawFrameAnchored(
          g, column * 240 / gridX, 320, 15, 0,
          0x21);
      }
      GameScreen.sprites.drawFrameAnchored(
        g, 0x78, 318, 20, 0, 0x21);
    }
    if (popup != null) {
      popup.paint(g);
    }
    BaseScreen.drawMainFooter(g);
  }
  
  /**
   * Resets the cursor and highlight on each entry. The arrays are allocated once and then reused,
   * so earlier selections carry over between visits.
   */
  public final void enter() {
    cursor = 0;
    slot = 0;
    if (marked == null) {
      marked = new boolean[5];
    }
    if (selected == null) {
      selected = new boolean[20];
    }
  }
  
  private void drawSlotIcon(Graphics g, int line, int frame) {
    GameScreen.sprites.drawFrame(g, 240 * (gridX - 4) / gridX,
        70 + line * 45, frame, 0);
    GameScreen.sprites.drawFrame(g, 240 * (gridX - 4) / gridX,
        108 + line * 45, frame | 0x40000000, 0);
  }
  
  private void drawSlotLabel(Graphics g, int line, int frame) {
    GameScreen.sprites.drawFrame(g, 480 / gridX, 81 + line * 45,
        frame | 0x40000000, 0);
    GameScreen.sprites.drawFrame(g, 480 / gridX, 97 + line * 45,
        frame, 0);
  }
  
  /**
   * After a successful check, clears all selections and resets CampusScene. After a failed one,
   * only the popup is dropped and the selections stay.
   */
  public final void onDialogClosed() {
    popup = null;
    if (confirmed) {
      for (int i = 0; i < selected.length; i++) {
        selected[i] = false;
      }
      CampusScene.getInstance().resetState();
      return;
    }
  }
  
  /**
   * Writes each list as a signed short count followed by UTF strings, items first and then values.
   * Every element must be a String. An IOException abandons only the list being written.
   */
  public static void save(DataOutputStream stream) {
    Enumeration enumeration;
    enumeration = items.elements();
    
    try {
      stream.writeShort(items.size());
      while (enumeration.hasMoreElements()) {
        stream.writeUTF((String) enumeration.nextElement());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    enumeration = values.elements();
    
    try {
      stream.writeShort(values.size());
      while (enumeration.hasMoreElements()) {
        stream.writeUTF((String) enumeration.nextElement());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears both lists and reads them back in save order. An IOException stops reading and leaves
   * whatever was read so far.
   */
  public static void load(DataInputStream stream) {
    items.removeAllElements();
    values.removeAllElements();
    
    try {
      int itemCount = stream.readShort();
      for (int i = 0; i < itemCount; i++) {
        items.addElement(stream.readUTF());
      }
      int valueCount = stream.readShort();
      for (int i = 0; i < valueCount; i++) {
        values.addElement(stream.readUTF());
      }
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
