/*
 * Runs a deduction page. A list of text entries is shown four rows at a time, and each entry is
 * paired by index with a numeric string in values. The player marks entries, and once two or more
 * are marked, input switches to submitting them. If the first two marked entries carry the same
 * non-zero value, every marked entry and its value are removed, the value is passed to the puzzle
 * data, and a success message opens; otherwise a failure message opens. invoke then clears the
 * dialog and, after a success, clears the marks and resets the campus scene to its menu. The
 * static vectors are shared by all callers and are saved and loaded as two counted string lists.
 */
package app.extend.gameUI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.extend.game.CampusScene;
import app.extend.game.GameFlow;
import app.extend.game.GameScreen;
import pzg.extend.gameUtil.TextDialog;
import rpg.basic.gameUtil.Callback;

public class ReasoningPanel extends Screen implements Callback {
   /**
    * Callers must add one entry and one value together, so that index i in entries matches index i
    * in values. checkMatch and removeSelected rely on that pairing.
    */
   public static Vector entries = new Vector();
   public static Vector values = new Vector();
   private Hashtable lookup = new Hashtable();
   /**
    * One mark per entry index. enter allocates 20 slots, so update or paint before enter throws
    * NullPointerException, and indices past 19 fail.
    */
   private boolean[] selected;
   /**
    * Five flags indexed by cursorCol. A slot is toggled together with the mark whenever cursorRow
    * is 4 or more.
    */
   private boolean[] groupSelected;
   /**
    * Index of the entry under the cursor, from 0 to entries.size() - 1. Once it is above 3, it
    * also sets the scrolled window.
    */
   private int cursorRow;
   /**
    * On-screen row of the highlight, from 0 to 3. It follows cursorRow until it reaches
    * visibleRows and then holds, which is how the list scrolls.
    */
   private int cursorCol;
   private static ReasoningPanel instance;
   /**
    * This is the highest on-screen row index, not a row count: four rows (0 to 3) are drawn.
    */
   private static int visibleRows = 3;
   private TextDialog textDialog;
   /**
    * Result of the last submit. invoke reads it when the message closes.
    */
   public boolean solved;

   public static ReasoningPanel getInstance() {
      if (instance == null) {
         instance = new ReasoningPanel();
      }

      return instance;
   }

   /**
    * While fewer than two entries are marked, the menu key toggles the mark at cursorRow, and the
    * action key clears all marks and calls CampusScene's onStart. Key codes 4 and 8 move the
    * cursor. Once two or more entries are marked, all input goes to handleSubmit instead.
    */
   public void update() {
      GameFlow.getInstance();
      if (fewerThanTwoSelected()) {
         if (GameFlow.isMenuKey()) {
            this.selected[this.cursorRow] = !this.selected[this.cursorRow];
            // Rows from 4 on also toggle the groupSelected slot for the cursor's on-screen row.
            if (this.cursorRow >= 4) {
               this.groupSelected[this.cursorCol] = !this.groupSelected[this.cursorCol];
            }

            GameFlow.clearKeyInput();
            return;
         }

         if (GameFlow.isActionPressed()) {
            for(int i = 0; i < this.selected.length; ++i) {
               this.selected[i] = false;
            }

            CampusScene.getInstance().onStart();
            GameFlow.clearKeyInput();
            return;
         }

         switch(GameFlow.getKeyCode()) {
         case 4:
            if (this.cursorRow > 0) {
               --this.cursorRow;
            }

            // cursorCol only steps back once cursorRow is below 3. With six entries at row 5, col
            // 3, moving back gives row 4 col 3, then row 3 col 3, then row 2 col 2, so the window
            // scrolls before the highlight moves.
            if (this.cursorCol > 0 && this.cursorRow < visibleRows) {
               --this.cursorCol;
            }
            break;
         case 8:
            if (this.cursorRow < entries.size() - 1) {
               ++this.cursorRow;
            }

            // cursorCol stops at visibleRows and at the last entry, so with two entries it stops
            // at 1.
            if (this.cursorCol < visibleRows && this.cursorCol < entries.size() - 1) {
               ++this.cursorCol;
            }
         }
         // Cleared as the other pages do, so a held key moves the cursor once, not once a frame.
         GameFlow.clearKeyInput();
      } else {
         this.handleSubmit();
      }

   }

   public boolean fewerThanTwoSelected() {
      int count = 0;

      // Counts all 20 slots, not only those below entries.size().
      for(int i = 0; i < this.selected.length; ++i) {
         if (this.selected[i]) {
            ++count;
         }
      }

      if (count < 2) {
         return true;
      } else {
         return false;
      }
   }

   public void drawScore(Graphics graphics) {
      // With cellWidth 32, the two pieces land at x = 100 + 42 = 142 and 150 + 42 = 192. The loop
      // then places frame 15 at 152, 162 and 172.
      GameScreen.cursorSprite.drawFrame(graphics, 3200 / this.cellWidth + 42, 240, 7, 0, 33);
      GameScreen.cursorSprite.drawFrame(graphics, 4800 / this.cellWidth + 42, 240, -2147483641, 0, 33);

      int i;
      for(i = 11; i < 14; ++i) {
         GameScreen.cursorSprite.drawFrame(graphics, 320 * i / this.cellWidth + 42, 240, 15, 0, 33);
      }

      GameScreen.cursorSprite.drawFrame(graphics, 160, 238, 20, 0, 33);
   }

   private final void drawHint(Graphics graphics) {
      if (this.textDialog != null) {
         this.textDialog.render(graphics);
      }
   }

   /**
    * Replaces any open dialog. invoke clears it again.
    */
   public final void showMessage(String message) {
      // This panel is passed to the dialog as its Callback.
      this.textDialog = TextDialog.getInstance(this);
      this.textDialog.openWithAnimation(0, 0, message, 20);
   }

   /**
    * Runs only while two or more entries are marked. The cancel key toggles the mark under the
    * cursor, which can drop the count back below two. The action key clears every mark, and key
    * code 16 tests the marked pair.
    */
   public void handleSubmit() {
      GameFlow.getInstance();
      if (GameFlow.isCancelKey()) {
         this.selected[this.cursorRow] = !this.selected[this.cursorRow];
         if (this.cursorRow >= 4) {
            this.groupSelected[this.cursorCol] = !this.groupSelected[this.cursorCol];
         }

         GameFlow.clearKeyInput();
      } else {
         if (GameFlow.isActionPressed()) {
            for(int i = 0; i < this.selected.length; ++i) {
               this.selected[i] = false;
            }

            GameFlow.clearKeyInput();
            return;
         }

         switch(GameFlow.getKeyCode()) {
         case 16:
            // On a match, every marked entry is removed, not only the two that were compared, and
            // the shared value goes to markVisited. The cursor returns to the top because the list
            // has just shrunk.
            if (this.checkMatch()) {
               this.removeSelected();
               CampusScene.getInstance().puzzleController.puzzleData.markVisited(this.valueA);
               this.cursorRow = 0;
               this.cursorCol = 0;
               // invoke reads solved. After a failure the selection stays, so the player
               // can deselect.
               this.solved = true;
               this.showMessage("推理成功");
            } else {
               this.solved = false;
               this.showMessage("这个好像没什么联系吧");
            }

            GameFlow.clearKeyInput();
         default:
            break;
         }
      }

   }

   public void removeSelected() {
      // Walks backwards so that removing index i does not shift indices still to be checked.
      // Entries and values are removed together to keep them paired. With marks at 1 and 3 of five
      // entries, 3 goes first and then 1, leaving the old 0, 2 and 4.
      for(int i = entries.size() - 1; i >= 0; --i) {
         if (this.selected[i]) {
            entries.removeElementAt(i);
            values.removeElementAt(i);
            this.selected[i] = false;
         }
      }

   }

   public void addEntry(String entry) {
      // Entries and values are matched only by position, so each call here needs a matching
      // addValue.
      entries.addElement(entry);
   }

   public void addValue(String value) {
      values.addElement(value);
   }

   /**
    * After checkMatch, holds the parsed value of the first marked entry. handleSubmit passes it to
    * markVisited.
    */
   int valueA = 0;
   int valueB = 0;
   // The first two selected entries match when their values are equal and non-zero
   public boolean checkMatch() {
      this.valueA = 0;
      this.valueB = 0;

      // Scans in index order, so any mark after the second is ignored. A value of "0" leaves its
      // slot unset, so such an entry never matches. A non-numeric value throws
      // NumberFormatException. For example, values "5" and "5" return true, while "5" and "7"
      // return false.
      for(int i = 0; i < values.size(); ++i) {
         if (this.selected[i]) {
            if (this.valueA == 0) {
               this.valueA = Integer.parseInt((String)values.elementAt(i));
            } else if (this.valueB == 0) {
               this.valueB = Integer.parseInt((String)values.elementAt(i));
            }
         }
      }

      if (this.valueA != 0 && this.valueB != 0) {
         return this.valueA == this.valueB;
      } else {
         if (this.valueA == 0 && this.valueB == 0) {
            return false;
         }

         return false;
      }
   }

   public void paint(Graphics graphics) {
      // Draw order: shaded rows and decoration, then entry text, then the score strip once two
      // entries are marked, then any open dialog, and the yes/no bar last so nothing covers it.
      this.drawBackground(graphics);
      this.drawTitle(graphics);
      if (!this.fewerThanTwoSelected()) {
         this.drawScore(graphics);
      }

      if (this.textDialog != null) {
         this.drawHint(graphics);
      }

      Screen.drawYesNoBar(graphics);
   }

   public void enter() {
      // The cursor is reset on every entry, but the mark arrays are allocated only once, so marks
      // survive leaving and re-entering the page.
      this.cursorRow = 0;
      this.cursorCol = 0;
      if (this.groupSelected == null) {
         this.groupSelected = new boolean[5];
      }

      if (this.selected == null) {
         this.selected = new boolean[20];
      }

   }

   /**
    * Most positions are a constant divided by cellWidth or cellHeight. For example, 640 / 32 gives
    * a 20 px inset and 1200 / 24 gives 50 px down, so changing either value moves the whole
    * layout.
    */
   public int cellWidth = 32;
   public int cellHeight = 24;
   public int offsetX = 10;
   public void drawBackground(Graphics graphics) {
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(4072721);
      graphics.fillRoundRect(this.offsetX + 320 / this.cellWidth, 960 / this.cellHeight + 3, 320 - (640 / this.cellWidth + 7), 174, 15, 15);
      graphics.fillRoundRect(this.offsetX + 640 / this.cellWidth - 5, 480 / this.cellHeight, 320 - 2 * (640 / this.cellWidth + 2), 34, 15, 15);
      graphics.setColor(16358772);
      graphics.fillRect(this.offsetX + 640 / this.cellWidth + 3, 720 / this.cellHeight - 4, 320 - 2 * (960 / this.cellWidth), 21);
      int i;
      int row;
      int tile;
      // Up to row 3 the first four slots are shaded. Past that, the window runs from cursorRow - 3
      // to cursorRow, so the cursor's entry is always the bottom row. With cursorRow 6, rows show
      // entries 3 to 6.
      if (this.cursorRow <= 3) {
         for(i = 0; i < 4; ++i) {
            if (this.selected[i]) {
               graphics.setColor(14858084);
            } else {
               graphics.setColor(9779787);
            }

            // Rows are 40 px apart starting at y = 55, and a marked entry gets the first colour.
            graphics.setClip(this.offsetX + 640 / this.cellWidth, 55 + 40 * i, 320 - 2 * (640 / this.cellWidth + 5), 33);
            graphics.fillRect(this.offsetX + 640 / this.cellWidth + 2, 55 + 40 * i, 320 - 2 * (640 / this.cellWidth + 3), 33);
         }
      } else {
         i = this.cursorRow - 3;

         for(row = 0; i <= this.cursorRow && row < 4; ++row) {
            if (this.selected[i]) {
               graphics.setColor(14858084);
            } else {
               graphics.setColor(9779787);
            }

            graphics.setClip(this.offsetX + 640 / this.cellWidth, 55 + 40 * row, 320 - 2 * (640 / this.cellWidth + 5), 33);
            graphics.fillRect(this.offsetX + 640 / this.cellWidth, 55 + 40 * row, 320 - 2 * (640 / this.cellWidth + 5), 33);
            ++i;
         }
      }

      // The row at cursorCol gets the highlighted frames and the others get the plain ones. Tiles
      // repeat across 260 px, so a 20 px frame gives 13 tiles.
      for(i = 0; i < 4; ++i) {
         graphics.setClip(0, 0, 320, 240);
         if (this.cursorCol == i) {
            this.drawRowLabel(graphics, this.cursorCol, 74);
            this.drawRowMarker(graphics, this.cursorCol, 72);
            this.drawRowBadge(graphics, this.cursorCol, 73);

            for(tile = 0; tile < 260 / GameScreen.cursorSprite.getRegionWidth(75); ++tile) {
               this.drawEntrySelectIcon(graphics, this.cursorCol, tile, 75);
            }
         } else {
            this.drawRowTag(graphics, i, 71);
            this.drawRowMarker(graphics, i, 9);
            this.drawRowBadge(graphics, i, 52);

            for(tile = 0; tile < 260 / GameScreen.cursorSprite.getRegionWidth(18); ++tile) {
               this.drawEntryIcon(graphics, i, tile, 18);
            }
         }
      }

   }

   public void drawEntryIcon(Graphics graphics, int row, int tile, int frame) {
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 960 / this.cellWidth + tile * GameScreen.cursorSprite.getRegionWidth(frame), 1680 / this.cellHeight + 13 + 40 * row, frame, 0);
      // The second copy uses the same frame with an extra flag bit set and sits higher. With
      // cellHeight 24, row 0 gets y = 40 + 15 = 55 instead of 70 + 13 = 83.
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 960 / this.cellWidth + tile * GameScreen.cursorSprite.getRegionWidth(frame), 960 / this.cellHeight + 15 + 40 * row, frame | 1073741824, 0);
   }

   public void drawEntrySelectIcon(Graphics graphics, int row, int tile, int frame) {
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 960 / this.cellWidth + tile * GameScreen.cursorSprite.getRegionWidth(frame), 1680 / this.cellHeight + 12 + 40 * row, frame, 0);
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 960 / this.cellWidth + tile * GameScreen.cursorSprite.getRegionWidth(frame), 960 / this.cellHeight + 16 + 40 * row, frame | 1073741824, 0);
   }

   public void drawRowMarker(Graphics graphics, int row, int frame) {
      // With cellWidth 32 and offsetX 10, both pieces sit at x = 10 + 280 = 290. For row 0 they
      // land at y = 50 and y = 88.
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 320 * (this.cellWidth - 4) / this.cellWidth, 1200 / this.cellHeight + 40 * row, frame, 0);
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 320 * (this.cellWidth - 4) / this.cellWidth, 2160 / this.cellHeight - 2 + 40 * row, frame | 1073741824, 0);
   }

   public void drawRowBadge(Graphics graphics, int row, int frame) {
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 640 / this.cellWidth, 1200 / this.cellHeight + 11 + 40 * row, frame | 1073741824, 0);
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 640 / this.cellWidth, 2160 / this.cellHeight - 13 + 40 * row, frame, 0);
   }

   public void drawRowTag(Graphics graphics, int row, int frame) {
      // One piece at x = 10 + 290 + 2 = 302 carries a flag bit, and a plain one sits at x = 30,
      // both at y = 61 for row 0.
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 320 * (this.cellWidth - 3) / this.cellWidth + 2, 1440 / this.cellHeight + 1 + 40 * row, frame | -2147483648, 0);
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 640 / this.cellWidth, 1440 / this.cellHeight + 1 + 40 * row, frame, 0);
   }

   public void drawRowLabel(Graphics graphics, int row, int frame) {
      // The same left and right pair as drawRowTag, pulled 6 px inward on each side, for the
      // highlighted row.
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 320 * (this.cellWidth - 3) / this.cellWidth - 4, 61 + 40 * row, frame, 0);
      GameScreen.cursorSprite.draw(graphics, this.offsetX + 640 / this.cellWidth + 6, 61 + 40 * row, frame | -2147483648, 0);
   }

   public void drawTitle(Graphics graphics) {
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(0);
      graphics.drawString("推理", 160, 27, 17);
      // Uses the same window as drawBackground so the text lines up with the shaded rows. The
      // first branch stops after four entries.
      if(cursorRow <= 3) {
         for(int i = 0; i < entries.size(); ++i) {
            if (i < 4 && i <= entries.size()) {
               graphics.drawString(entries.elementAt(i).toString(), 160, 58 + 40 * i, 17);
            } else {
               return;
            }
         }
      } else {
         int i = this.cursorRow - 3;

         for(int row = 0; i <= this.cursorRow && row < 4; ++row) {
            graphics.drawString(entries.elementAt(i).toString(), 160, 59 + 40 * row, 17);
            ++i;
         }
      }

   }

   
   public void invoke() {
	   // The dialog is cleared in every case. Only a success clears all marks and calls
	   // resetToMenu.
	   textDialog = null;
	   if (solved) {
          for (int i = 0; i < this.selected.length; ++i) {
             this.selected[i] = false;
          }
          CampusScene.getInstance().resetToMenu();
          return;
       }

   }


   /**
    * Format: a short count followed by that many UTF strings for entries, then the same for
    * values. loadEntries reads them back in that order. writeShort keeps only the low 16 bits of
    * each size.
    */
   public static void saveEntries(DataOutputStream stream) {
      Enumeration entryEnum = entries.elements();

      Enumeration valueEnum;
      try {
         stream.writeShort(entries.size());

         while(entryEnum.hasMoreElements()) {
            stream.writeUTF((String)entryEnum.nextElement());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      valueEnum = values.elements();
      try {
         stream.writeShort(values.size());

         while(valueEnum.hasMoreElements()) {
            stream.writeUTF((String)valueEnum.nextElement());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Both vectors are emptied first, so a read error partway through leaves only what was read
    * before it. IOExceptions are printed, not rethrown.
    */
   public static void loadEntries(DataInputStream stream) {
      entries.removeAllElements();
      values.removeAllElements();

      int count;
      try {
         count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            entries.addElement(stream.readUTF());
         }

         count = stream.readShort();
         for (int i=0;i<count;++i){
            values.addElement(stream.readUTF());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }
}
