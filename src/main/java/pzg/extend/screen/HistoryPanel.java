/*
 * Shows a scrollable list of notice strings recorded during play, with the newest first.
 * addToHistory appends each distinct notice to a static history list. enter() rebuilds displayList
 * as the reverse of that list and resets the cursor; paint() and update() then work only on
 * displayList. update() handles one platform key per call, either moving the cursor or switching
 * to a neighbouring screen in BaseScreen.screens. saveState and loadState write and read both
 * lists as a short count followed by UTF strings, in the same order, so the two methods must stay
 * in step.
 */
package pzg.extend.screen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.extend.game.CampusScene;
import app.extend.game.GameScreen;
import app.extend.game.GameStateManager;
import app.resource.TextUtil;
import detective.engine.Screen;
import pzg.extend.text.TextOverlay;

public final class HistoryPanel extends BaseScreen {
   private static HistoryPanel instance;
   /**
    * Every distinct notice, in the order it was first added; static, so it outlives screen visits
    * and is written by saveState.
    */
   private static Vector history = new Vector();
   /**
    * Reverse of history, rebuilt by enter(); paint, update and the scrollbar all index into this
    * list, not into history.
    */
   private static Vector displayList = new Vector();
   private String[] lines;
   /**
    * Index in displayList of the highlighted entry; selectedIndex minus scrollIndex is the entry
    * drawn in the top row.
    */
   private int selectedIndex;
   /**
    * Row of the highlight within the visible window, kept between 0 and visibleRows - 1 by
    * update().
    */
   private int scrollIndex;
   /**
    * Number of boxes drawn; every (4 - visibleRows) term in paint() is zero while this stays 4.
    */
   private static int visibleRows = 4;
   private int cursorX = 0;
   private int cursorY = 0;
   private int cursorWidth = 0;
   private int cursorHeight = 0;

   public static HistoryPanel getInstance() {
      if (instance == null) {
         instance = new HistoryPanel();
      }

      return instance;
   }

   public final void paint(Graphics g) {
      // Each row gets a translucent fill and two outlines in different colors, one pixel apart;
      // with visibleRows 4, the outline of row i starts at y 57 + 60 * i.
      for(int i = 0; i < visibleRows; ++i) {
         TextOverlay.setFade(15921906, 99, 1);
         TextOverlay.applyOverlayA(g,
            46, (4 - visibleRows) * 14 + 64 - 7 + i * 60, 150, 52);
         g.setClip(0, 0, 240, 320);
         g.setColor(10463397);
         int u = 60 - 3 + (4 - visibleRows) * 10 + i * 60;
         g.drawRoundRect(46, u, 150, 52, 7, 7);
         g.setColor(14739172);
         g.drawRoundRect(45, 60 - 4 + (4 - visibleRows) * 10 + i * 60, 150, 52, 7, 7);
      }

      g.setClip(0, 0, 240, 320);
      // When all entries fit, they are drawn from index 0, and only the first (newest) entry is
      // black while the rest are gray. Each string is wrapped to 140 pixels and its lines are
      // stacked by Screen.lineHeight; anchor 20 is TOP|LEFT.
      if (displayList.size() > 0 && displayList.size() <= visibleRows) {
         for(int j = 0; j < displayList.size(); ++j) {
            if (j == 0) {
               g.setColor(0);
            } else {
               g.setColor(10463397);
            }

            this.lines = TextUtil.wrap((String)displayList.elementAt(j), 140);

            for(int k = 0; k < this.lines.length; ++k) {
               g.drawString(this.lines[k], 50, 60 + j * 60 + Screen.lineHeight * k, 20);
            }
         }
      } else if (displayList.size() > 0 && displayList.size() > visibleRows) {
         // Otherwise four consecutive entries are drawn, starting at selectedIndex - scrollIndex.
         // Example: with six entries, pressing down five times gives selectedIndex 5 and
         // scrollIndex 3, so entries 2 to 5 appear. Only entry 0 is black, so the black row shows
         // only when the window starts at the top.
         for(int l = this.selectedIndex - this.scrollIndex; l <= this.selectedIndex - this.scrollIndex + 3 && l - (this.selectedIndex - this.scrollIndex) < visibleRows; ++l) {
            if (l == 0) {
               g.setColor(0);
            } else {
               g.setColor(10463397);
            }

            this.lines = TextUtil.wrap((String)displayList.elementAt(l), 140);

            for(int j = 0; j < this.lines.length; ++j) {
               g.drawString(this.lines[j], 50, 60 + 3 + (l - (this.selectedIndex - this.scrollIndex)) * 60 + Screen.lineHeight * j, 20);
            }
         }
      }

      // The cursor marker follows scrollIndex at 60 pixels per row, not selectedIndex.
      GameScreen.sprite.drawFrame(g, 30, (4 - visibleRows) * 15 + 80 - 5 + this.scrollIndex * 60, 66, 0);
      GameScreen.sprite.drawFrame(g, 210, 54, 76, 0);

      // The scrollbar track tiles frame 77 below the top cap; the tile count is 226 divided by the
      // frame height, so a 10-pixel frame gives 22 tiles.
      for(int m = 0; m < 226 / GameScreen.sprite.frameHeight(77); ++m) {
         GameScreen.sprite.drawFrame(g, 210, 54 + 6 + GameScreen.sprite.frameHeight(77) * m, 77, 0);
      }

      GameScreen.sprite.drawFrame(g, 210, 280, 76, 0);
      // The thumb moves 220 / size pixels per entry, using integer division; with 10 entries and
      // selectedIndex 3, its first frame sits at y 62 + 22 * 3 = 128. The size check keeps the
      // division away from zero.
      if (displayList.size() > 0) {
         GameScreen.sprite.drawFrame(g, 211, 62 + 220 / displayList.size() * this.selectedIndex, 78, 0);
         GameScreen.sprite.drawFrame(g, 211, 54 + 11 + 220 / displayList.size() * this.selectedIndex, 79, 0);
         GameScreen.sprite.drawFrame(g, 211, 54 + 6 + 220 / displayList.size() * this.selectedIndex, 80, 0);
      }

   }

   public final void update() {
      // In these modes the key is cleared without moving the list.
      if (GameStateManager.isModeAOrE()) {
         GameStateManager.resetPlatform();
      } else if (GameStateManager.isModeC()) {
         CampusScene.getInstance().clearCommand();
         GameStateManager.resetPlatform();
      } else {
         int cmd = GameStateManager.getPlatformMode();
         // The key is read before it is cleared, so the same press is not handled again on the
         // next call.
         GameStateManager.resetPlatform();

         switch(cmd) {
         case 1:
         case 2:
            // Key 1 moves to the previous screen and key 2 to the next one, each only when such a
            // screen exists in BaseScreen.screens.
            if (cmd == 1) {
               if (BaseScreen.currentIndex > 0) {
                  --BaseScreen.currentIndex;
                  this.switchScreen(BaseScreen.screens[BaseScreen.currentIndex]);
                  return;
               }
            } else if (BaseScreen.currentIndex < BaseScreen.screenCount - 1) {
               ++BaseScreen.currentIndex;
               this.switchScreen(BaseScreen.screens[BaseScreen.currentIndex]);
            }
            break;
         case 4:
            // Up moves both the selection and the highlight row back by one, each clamped at 0.
            --this.selectedIndex;
            if (this.selectedIndex <= 0) {
               this.selectedIndex = 0;
            }

            --this.scrollIndex;
            if (this.scrollIndex <= 0) {
               this.scrollIndex = 0;
               return;
            }
            break;
         case 8:
            // Down moves the selection forward, clamped to the last entry. It also advances the
            // highlight row until that row reaches visibleRows - 1; after that the window itself
            // scrolls, because selectedIndex keeps growing.
            ++this.selectedIndex;
            if (this.selectedIndex >= displayList.size()) {
               this.selectedIndex = displayList.size() - 1;
            }

            if (displayList.size() > 0 && this.scrollIndex < displayList.size() - 1) {
               ++this.scrollIndex;
            }

            if (this.scrollIndex >= visibleRows) {
               this.scrollIndex = visibleRows - 1;
               return;
            }
         }

      }
   }

   public final void enter() {
      this.selectedIndex = 0;
      this.scrollIndex = 0;
      // displayList is cleared first so that repeated visits don't pile up copies.
      displayList.removeAllElements();
      // Newest entries are shown first.
      int n = history.size();
      if (n > 0) {
         for(int i = n - 1; i >= 0; --i)
            displayList.addElement(history.elementAt(i));
      }

   }

   /**
    * Linear scan: the notice is appended only if no equal string is already stored, so a repeated
    * notice keeps its first position.
    */
   public final void addToHistory(String mapId, String notice) {
      boolean found = false;

      int i = 0;
      while(true) {
         if (i < history.size()) {
            if (!((String)history.elementAt(i)).equals(notice)) {
               ++i;
               continue;
            }

            found = true;
         }

         if (!found) {
            history.addElement(notice);
         }

         return;
      }
   }

   /**
    * Writes history and then displayList, each as a short count followed by one writeUTF per
    * string; an IOException in the first block is printed and the second block is still attempted.
    */
   public static void saveState(DataOutputStream dos) {
      Enumeration elements = history.elements();

      try {
         dos.writeShort(history.size());

         while(elements.hasMoreElements()) {
            dos.writeUTF((String) elements.nextElement());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      elements = displayList.elements();

      try {
         dos.writeShort(displayList.size());

         while(elements.hasMoreElements()) {
            dos.writeUTF((String) elements.nextElement());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static void clearHistory() {
      history.removeAllElements();
      displayList.removeAllElements();
   }

   /**
    * Both lists are emptied first, then filled in the same order saveState wrote them; a read
    * failure stops loading and keeps whatever was read up to that point.
    */
   public static void loadState(DataInputStream dis) {
      history.removeAllElements();
      displayList.removeAllElements();

      try {
         int count = dis.readShort();

         for(int i = 0; i < count; ++i) {
            history.addElement(dis.readUTF());
         }

         count = dis.readShort();

         for(int i = 0; i < count; ++i) {
            displayList.addElement(dis.readUTF());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }
}
