/*
 * Displays the collected items as a list of four row slots, each with an icon and a title, plus a
 * wrapped description of the highlighted item underneath. addItem takes each new id's title, rate,
 * count and description from StoryScene.mapData and stores them in five parallel static Vectors.
 * enter() copies these into arrays and calls rebuildVisibleWindow, which picks the rows to draw.
 * update() turns the up and down keys into moves of selectedIndex (the row, 0 to 3) and scrollPos
 * (the position in the full list, wrapping at both ends). When the list must scroll, update()
 * starts an animation that paint() carries out by shifting scrollOffset 10 pixels per frame.
 * saveState and loadState keep the five Vectors in one fixed order.
 */
package pzg.extend.screen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.media.anim.AnimationData;
import app.extend.game.CampusScene;
import app.extend.game.GameScreen;
import app.extend.game.GameStateManager;
import app.resource.StoryScene;
import app.resource.TextUtil;
import detective.engine.Screen;
import pzg.extend.text.TextOverlay;

public final class ItemInfoPanel extends BaseScreen {
   private static final String[] ABILITY_SYMBOLS = new String[]{"攻击:", "暴击:", "防御:", "闪避:"};
   /**
    * Vertical pixel shift applied to the rows during the scroll animation; it runs between 0 and
    * ±50 and goes back to 0 when the window is rebuilt.
    */
   private int scrollOffset = 0;
   /**
    * Highlighted row on screen, 0 to 3; refreshWrappedLines also uses it to pick the description.
    */
   public static int selectedIndex = 0;
   /**
    * Index of the highlighted item in the full item arrays; it wraps around both ends, so the list
    * behaves as a ring.
    */
   private static int scrollPos;
   private int contentWidth;
   private int listTop;
   private int textX;
   private String[] wrappedLines;
   private boolean scrollingUp;
   private boolean scrollingDown;
   /**
    * Set only when a key would move past row 0 or row 3 while there are more than four items;
    * while it is set, update() ignores further moves until paint() finishes the shift.
    */
   private boolean animating;
   /**
    * Set on every up or down key and cleared only in a frame that is not animating, so after an
    * animation the description is rewrapped from the rebuilt window.
    */
   private boolean needsRefresh;
   private int itemSpacing;
   /**
    * Number of rows in the visible arrays: 4 when they are the full item arrays, otherwise 6, with
    * one extra row above and one below the four slots.
    */
   public static int visibleCount = 4;
   public static int[] visibleIds;
   private String[] visibleTitles;
   private int[] visibleCounts;
   private int[] visibleRates;
   private String[] visibleDescriptions;
   private static ItemInfoPanel instance;
   /**
    * Five parallel Vectors of strings in which one index refers to the same item in each; numbers
    * are stored as decimal text.
    */
   private static Vector descriptionList = new Vector();
   private static Vector titleList = new Vector();
   private static Vector countList = new Vector();
   private static Vector rateList = new Vector();
   private static Vector idList = new Vector();
   private String[] descriptionArray;
   private String[] titleArray;
   private int[] countArray;
   private int[] idArray;
   private int[] rateArray;
   /**
    * value and fontValue are the two colors passed to drawOutlinedFont for titles; update()
    * restores fontValue when it closes a dialog.
    */
   private static int value = 609691;
   private static int fontValue = 12648446;

   public static ItemInfoPanel getInstance() {
      if (instance == null) {
         instance = new ItemInfoPanel();
      }

      return instance;
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      if (this.titleArray != null) {
         // During a down scroll the rows rise 10 pixels per frame. After five frames (offset -50)
         // the window is rebuilt around the new scrollPos and the offset returns to 0, so the
         // rebuilt rows appear exactly where the shifted ones ended.
         if (this.animating && this.scrollingDown) {
            this.scrollOffset -= 10;
            if (this.scrollOffset <= -50) {
               this.refreshWrappedLines();
               this.scrollOffset = 0;
               this.rebuildVisibleWindow();
               this.scrollingDown = false;
               this.animating = false;
            }
         } else if (this.animating && this.scrollingUp) {
            // The up scroll mirrors this, with rows falling 10 pixels per frame until +50.
            this.scrollOffset += 10;
            if (this.scrollOffset >= 50) {
               this.scrollOffset = 0;
               this.rebuildVisibleWindow();
               this.refreshWrappedLines();
               this.scrollingUp = false;
               this.animating = false;
            }
         } else if (this.needsRefresh) {
            this.refreshWrappedLines();
            this.needsRefresh = false;
         }
      }

      // Clips to the list area, y 55 to 213, so rows that slide in or out during the animation are
      // cut off at its edges.
      g.setClip(0, 55, 240, 159);
      switch(visibleCount) {
      // With four or fewer items, row i has its icon at y 79 + 42 * i and its title at 60 + 40 *
      // i.
      case 4:
         if (this.visibleTitles != null) {
            for(int i = 0; i < this.visibleTitles.length; ++i) {
               // The count value serves as the icon key. In render mode 2 it names an
               // AnimationData and the rate gives the frame. Otherwise keyToIndex maps it to a
               // frame of animation 70, and a key it cannot map draws no icon; a value of 0 or
               // less never draws an icon.
               if (this.visibleCounts != null && this.visibleCounts[i] > 0) {
                  if (GameScreen.renderMode == 2) {
                     AnimationData.get(this.visibleCounts[i]).drawFrame(g, 51, 79 + this.scrollOffset + i * 42, this.visibleRates[i], 0, 0);
                  } else if (this.keyToIndex(this.visibleCounts[i]) != -1) {
                     AnimationData.get(70).drawFrame(g, 51, 79 + this.scrollOffset + i * 42, this.keyToIndex(this.visibleCounts[i]), 0, 0);
                  }
               }

               this.drawTitle(g, this.visibleTitles[i], i);
            }
         }
         break;
      case 6:
         if (this.visibleTitles != null) {
            // Rows 0 and 5 hold the neighbours just outside the four slots. A 50-pixel scroll
            // brings one of them into view before the window is rebuilt; for example, the row-5
            // title moves from y 220, below the clip, to 170.
            for(int i = 0; i < visibleCount; ++i) {
               if (this.visibleCounts != null) {
                  if (this.visibleCounts[i] > 0) {
                     if (GameScreen.renderMode == 2) {
                        AnimationData.get(this.visibleCounts[i]).drawFrame(g, 51, 39 + this.scrollOffset + i * 41, this.visibleRates[i], 0, 0);
                     } else if (this.keyToIndex(this.visibleCounts[i]) != -1) {
                        AnimationData.get(70).drawFrame(g, 51, 79 + this.scrollOffset + (i - 1) * 42, this.keyToIndex(this.visibleCounts[i]), 0, 0);
                     }
                  }

                  // The first of the six rows sits above the visible area.
                  this.drawTitle(g, this.visibleTitles[i], i - 1);
               }
            }
         }
         break;
      default:
         break;
      }

      g.setClip(0, 0, 240, 320);
      // The description box is a translucent band starting at y 230 and three text lines tall. Its
      // lines start at x = textX - 13, which is 33 after enter(), and are spaced lineHeight - 1
      // apart.
      TextOverlay.setFade(5792904, 50, 1);
      TextOverlay.applyOverlayA(g, 25, 230, 190, 3 * (Screen.lineHeight - 1));
      int lineX = this.textX - 13;
      if (this.wrappedLines != null) {
         for(int i = 0; i < this.wrappedLines.length; ++i) {
            TextUtil.drawText(g, this.wrappedLines[i], lineX, 232 + i * (Screen.lineHeight - 1), 0, 0, 20);
         }
      }

      g.setClip(0, 0, 240, 320);
      this.drawBorder(g, 109, 50, 213);
      // The cursor pieces follow selectedIndex at 41 pixels per row; with selectedIndex 2, the top
      // pieces sit at y 50 + 82 - 3 = 129.
      GameScreen.sprite.drawFrame(g, 96, 50 + selectedIndex * 41 - 3, 6, 0);
      GameScreen.sprite.drawFrame(g, 48, 50 + selectedIndex * 41 - 3, -2147483642, 0);
      GameScreen.sprite.drawFrame(g, 48 - GameScreen.sprite.frameWidth(48), 82 + selectedIndex * 41, 48, 0);
      GameScreen.sprite.drawFrame(g, 96 + GameScreen.sprite.frameWidth(48), 82 + selectedIndex * 41, -2147483600, 0);
   }

   public final void update() {
      if (GameStateManager.isModeAOrE()) {
         // Closing an open campus dialog here also restores fontValue to its starting color.
         if (CampusScene.getInstance().dialog != null && !CampusScene.getInstance().dialog.closed) {
            CampusScene.getInstance().dialog.close();
            fontValue = 12648446;
         }

         GameStateManager.resetPlatform();
         return;
      }

      // In mode C the key is consumed only while MenuState.enabled is set; otherwise it falls
      // through to normal handling.
      if (GameStateManager.isModeC() && MenuState.enabled) {
         CampusScene.getInstance().clearCommand();
         GameStateManager.resetPlatform();
         return;
      }

      switch(GameStateManager.getPlatformMode()) {
      case 1:
         // Key 1 goes back to the previous screen; this switch has no forward key.
         if (MenuState.enabled && BaseScreen.currentIndex > 0) {
            --BaseScreen.currentIndex;
            this.switchScreen(BaseScreen.screens[BaseScreen.currentIndex]);
         }
         break;
      case 4:
         if (!this.animating) {
            this.scrollingUp = true;
            this.scrollingDown = false;
            // Scrolling is needed only when there are more than four items and the highlight is
            // already on the top row. In that case selectedIndex stays 0, and only scrollPos moves
            // while the list shifts.
            if (this.titleArray != null && this.titleArray.length > 4 && selectedIndex == 0) {
               this.animating = true;
            }

            if (--selectedIndex <= 0) {
               selectedIndex = 0;
            }

            // scrollPos wraps from 0 to the last item; with 7 items, for example, it goes from 0
            // to 6.
            if (this.titleArray != null && --scrollPos < 0) {
               scrollPos = this.titleArray.length - 1;
            }
         }

         this.needsRefresh = true;
         break;
      case 8:
         if (!this.animating) {
            this.scrollingDown = true;
            this.scrollingUp = false;
            // Mirror of the up key: at row 3 with more than four items the list animates.
            // selectedIndex grows only while it is below the last item index, and it stops at 3.
            if (this.titleArray != null && this.titleArray.length > 4 && selectedIndex == 3) {
               this.animating = true;
            }

            if (this.titleArray != null && selectedIndex < this.titleArray.length - 1 && ++selectedIndex > 3) {
               selectedIndex = 3;
            }

            // scrollPos wraps from the last item back to 0.
            if (this.titleArray != null && ++scrollPos >= this.titleArray.length) {
               scrollPos = 0;
            }
         }

         this.needsRefresh = true;
         break;
      default:
         break;
      }

      // Every path that reaches this point clears the key, so each press is handled once.
      GameStateManager.resetPlatform();
   }

   private void refreshWrappedLines() {
      // In the four-row case, rows match the slots directly; in the six-row case, slot s shows row
      // s + 1, because row 0 is the hidden one above.
      if (visibleCount <= 4) {
         this.wrappedLines = TextUtil.wrap(this.visibleDescriptions[selectedIndex], this.contentWidth);
      } else {
         this.wrappedLines = TextUtil.wrap(this.visibleDescriptions[selectedIndex + 1], this.contentWidth);
      }
   }

   // Builds the visible slice of the item ring around scrollPos; with exactly five
   // items the first entry is repeated at the end so six rows can scroll.
   private void rebuildVisibleWindow() {
      if (this.titleArray != null && this.countArray != null) {
         if (this.titleArray.length > 4) {
            if (this.titleArray.length >= 6) {
               visibleCount = 6;
               int limit = visibleCount;
               visibleIds = new int[this.idArray.length];

               for(int i = 0; i < limit; ++i) {
                  // The first row is item scrollPos - (selectedIndex + 1), so the highlighted item
                  // lands in row selectedIndex + 1. Example: with 8 items, scrollPos 0 and
                  // selectedIndex 0, the rows are items 7, 0, 1, 2, 3, 4. One add or subtract of
                  // the length is enough, because the raw index stays between -4 and length + 3
                  // and the length is at least 5.
                  int index = scrollPos - (selectedIndex + 1) + i;
                  if (index < 0) {
                     index += this.idArray.length;
                  }

                  if (index > this.idArray.length - 1) {
                     index -= this.idArray.length;
                  }

                  visibleIds[i] = this.idArray[index];
               }

               limit = visibleCount;
               // Each parallel array is filled with the same index calculation, so every row stays
               // aligned with visibleIds.
               this.visibleTitles = new String[this.titleArray.length];

               for(int i = 0; i < limit; ++i) {
                  int index = scrollPos - (selectedIndex + 1) + i;
                  if (index < 0) {
                     index += this.titleArray.length;
                  }

                  if (index > this.titleArray.length - 1) {
                     index -= this.titleArray.length;
                  }

                  this.visibleTitles[i] = this.titleArray[index];
               }

               limit = visibleCount;
               this.visibleCounts = new int[this.countArray.length];

               for(int n = 0; n < limit; ++n) {
                  int pos = scrollPos - (selectedIndex + 1) + n;
                  if (pos < 0) {
                     pos += this.countArray.length;
                  }

                  if (pos > this.countArray.length - 1) {
                     pos -= this.countArray.length;
                  }

                  this.visibleCounts[n] = this.countArray[pos];
               }

               limit = visibleCount;
               this.visibleRates = new int[this.rateArray.length];

               for(int nx = 0; nx < limit; ++nx) {
                  int pos = scrollPos - (selectedIndex + 1) + nx;
                  if (pos < 0) {
                     pos += this.rateArray.length;
                  }

                  if (pos > this.rateArray.length - 1) {
                     pos -= this.rateArray.length;
                  }

                  this.visibleRates[nx] = this.rateArray[pos];
               }

               limit = visibleCount;
               this.visibleDescriptions = new String[this.descriptionArray.length];

               for(int nxx = 0; nxx < limit; ++nxx) {
                  int positionx = scrollPos - (selectedIndex + 1) + nxx;
                  if (positionx < 0) {
                     positionx += this.descriptionArray.length;
                  }

                  if (positionx > this.descriptionArray.length - 1) {
                     positionx -= this.descriptionArray.length;
                  }

                  this.visibleDescriptions[nxx] = this.descriptionArray[positionx];
               }
            } else {
               // With exactly five items, five distinct rows are filled first; the arrays are
               // sized for six so that the repeated first entry can follow.
               visibleCount = 5;
               this.visibleTitles = new String[6];
               this.visibleCounts = new int[6];
               this.visibleRates = new int[6];
               this.visibleDescriptions = new String[6];
               visibleIds = new int[6];
               int limit = visibleCount;

               for(int i = 0; i < limit; ++i) {
                  int index = scrollPos - (selectedIndex + 1) + i;
                  if (index < 0) {
                     index += this.titleArray.length;
                  }

                  if (index > this.titleArray.length - 1) {
                     index -= this.titleArray.length;
                  }

                  this.visibleTitles[i] = this.titleArray[index];
               }

               limit = visibleCount;

               for(int n = 0; n < limit; ++n) {
                  int pos = scrollPos - (selectedIndex + 1) + n;
                  if (pos < 0) {
                     pos += this.countArray.length;
                  }

                  if (pos > this.countArray.length - 1) {
                     pos -= this.countArray.length;
                  }

                  this.visibleCounts[n] = this.countArray[pos];
               }

               limit = visibleCount;

               for(int nx = 0; nx < limit; ++nx) {
                  int pos = scrollPos - (selectedIndex + 1) + nx;
                  if (pos < 0) {
                     pos += this.rateArray.length;
                  }

                  if (pos > this.rateArray.length - 1) {
                     pos -= this.rateArray.length;
                  }

                  this.visibleRates[nx] = this.rateArray[pos];
               }

               limit = visibleCount;

               for(int nxx = 0; nxx < limit; ++nxx) {
                  int positionx = scrollPos - (selectedIndex + 1) + nxx;
                  if (positionx < 0) {
                     positionx += this.descriptionArray.length;
                  }

                  if (positionx > this.descriptionArray.length - 1) {
                     positionx -= this.descriptionArray.length;
                  }

                  this.visibleDescriptions[nxx] = this.descriptionArray[positionx];
               }

               limit = visibleCount;

               for(int i = 0; i < limit; ++i) {
                  int index = scrollPos - (selectedIndex + 1) + i;
                  if (index < 0) {
                     index += this.idArray.length;
                  }

                  if (index > this.idArray.length - 1) {
                     index -= this.idArray.length;
                  }

                  visibleIds[i] = this.idArray[index];
               }

               visibleIds[visibleCount] = visibleIds[0];
               this.visibleTitles[visibleCount] = this.visibleTitles[0];
               this.visibleCounts[visibleCount] = this.visibleCounts[0];
               this.visibleRates[visibleCount] = this.visibleRates[0];
               this.visibleDescriptions[visibleCount] = this.visibleDescriptions[0];
               visibleCount = 6;
            }
         } else {
            // Four or fewer items need no scrolling, so the visible arrays are the full arrays
            // themselves and row i is item i.
            visibleCount = 4;
            visibleIds = this.idArray;
            this.visibleTitles = this.titleArray;
            this.visibleCounts = this.countArray;
            this.visibleRates = this.rateArray;
            this.visibleDescriptions = this.descriptionArray;
         }

      }
   }

   /**
    * Maps keys 50–58 to frames 0–8 and keys 60–64 to frames 9–13; 59 and every other key give -1,
    * which paint() treats as no icon.
    */
   private int keyToIndex(int id) {
      switch(id) {
      case 50:
         return 0;
      case 51:
         return 1;
      case 52:
         return 2;
      case 53:
         return 3;
      case 54:
         return 4;
      case 55:
         return 5;
      case 56:
         return 6;
      case 57:
         return 7;
      case 58:
         return 8;
      case 59:
      default:
         return -1;
      case 60:
         return 9;
      case 61:
         return 10;
      case 62:
         return 11;
      case 63:
         return 12;
      case 64:
         return 13;
      }
   }

   private void drawTitle(Graphics g, String title, int row) {
      // Titles of up to five characters take one line. Longer ones are split after the fifth
      // character into two lines, the first raised 5 pixels and the second one line height lower.
      if (title.length() <= 5) {
         TextUtil.drawOutlinedFont(g, title.substring(0), 110, 60 + this.scrollOffset + row * this.itemSpacing, value, fontValue, 20);
      } else {
         TextUtil.drawOutlinedFont(g, title.substring(0, 5), 110, 55 + this.scrollOffset + row * this.itemSpacing, value, fontValue, 20);
         TextUtil.drawOutlinedFont(g, title.substring(5, title.length()), 110, 52 + Screen.lineHeight + this.scrollOffset + row * this.itemSpacing, value, fontValue, 20);
      }
   }

   /**
    * Duplicate ids are ignored. Otherwise one entry is appended to each of the five Vectors, so
    * they keep the same length; numbers are stored as strings and parsed back in enter().
    */
   public final void addItem(int id) {
      for(int i = 0; i < idList.size(); ++i) {
         if (id == Integer.parseInt((String)idList.elementAt(i))) {
            return;
         }
      }

      idList.addElement(id + "");
      titleList.addElement(StoryScene.mapData.getTitle(id));
      rateList.addElement(StoryScene.mapData.getRate(id) + "");
      countList.addElement(StoryScene.mapData.getCount(id) + "");
      descriptionList.addElement(StoryScene.mapData.getDescription(id));
   }

   /**
    * The order is titles, ids, counts, rates, then descriptions, each written as a short count
    * followed by writeUTF strings. loadState reads in exactly this order, so changing one method
    * means changing the other.
    */
   public static void saveState(DataOutputStream dos) {
      Enumeration elements = titleList.elements();

      try {
         dos.writeShort(titleList.size());

         while(elements.hasMoreElements()) {
            dos.writeUTF((String) elements.nextElement());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      elements = idList.elements();

      try {
         dos.writeShort(idList.size());

         while(elements.hasMoreElements()) {
            dos.writeUTF(elements.nextElement().toString());
         }
      } catch (IOException e) {
      }

      elements = countList.elements();

      try {
         dos.writeShort(countList.size());

         while(elements.hasMoreElements()) {
            dos.writeUTF(elements.nextElement().toString());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      elements = rateList.elements();

      try {
         dos.writeShort(rateList.size());

         while(elements.hasMoreElements()) {
            dos.writeUTF(elements.nextElement().toString());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      elements = descriptionList.elements();

      try {
         dos.writeShort(descriptionList.size());

         while(elements.hasMoreElements()) {
            dos.writeUTF((String) elements.nextElement());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public static void clearLists() {
      titleList.removeAllElements();
      countList.removeAllElements();
      descriptionList.removeAllElements();
      idList.removeAllElements();
      rateList.removeAllElements();
   }

   /**
    * All five Vectors are emptied first. If a read fails, the lists after that point stay empty or
    * partly filled, and enter() sizes its arrays from descriptionList.
    */
   public static void loadState(DataInputStream dis) {
      titleList.removeAllElements();
      countList.removeAllElements();
      descriptionList.removeAllElements();
      idList.removeAllElements();
      rateList.removeAllElements();

      try {
         int count = dis.readShort();

         for(int i = 0; i < count; ++i) {
            titleList.addElement(dis.readUTF());
         }

         count = dis.readShort();

         for(int i = 0; i < count; ++i) {
            idList.addElement(dis.readUTF());
         }

         count = dis.readShort();

         for(int i = 0; i < count; ++i) {
            countList.addElement(dis.readUTF());
         }

         count = dis.readShort();

         for(int i = 0; i < count; ++i) {
            rateList.addElement(dis.readUTF());
         }

         count = dis.readShort();

         for(int i = 0; i < count; ++i) {
            descriptionList.addElement(dis.readUTF());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Each visit starts again at the top of the list before the arrays are rebuilt.
    */
   public final void enter() {
      scrollPos = 0;
      this.itemSpacing = 40;
      selectedIndex = 0;
      this.needsRefresh = true;
      int count = descriptionList.size();
      if (count > 0) {
         this.idArray = new int[count];
         this.descriptionArray = new String[count];
         this.titleArray = new String[count];
         this.countArray = new int[count];
         this.rateArray = new int[count];

         for(int i = 0; i < count; ++i) {
            // Integer.parseInt throws NumberFormatException if a stored id, count or rate string
            // is not a decimal integer.
            this.idArray[i] = Integer.parseInt((String)idList.elementAt(i));
            this.descriptionArray[i] = (String)descriptionList.elementAt(i);
            this.titleArray[i] = (String)titleList.elementAt(i);
            this.countArray[i] = Integer.parseInt((String)countList.elementAt(i));
            this.rateArray[i] = Integer.parseInt((String)rateList.elementAt(i));
         }

         this.rebuildVisibleWindow();
         int backgroundX = 100;
         int backgroundY = 26;
         this.listTop = 26;
         // textX is 46, so contentWidth is 240 - 2 * 46 = 148, the width the descriptions are
         // wrapped to.
         this.textX = this.listTop + 20;
         this.contentWidth = 240 - (this.textX << 1);
         this.refreshWrappedLines();
      } else {
         // With no items these stay null, so paint() draws no rows, icons or description.
         this.titleArray = null;
         this.visibleTitles = null;
         this.wrappedLines = null;
      }

   }

}
