/*
 * Keeps a list of abilities in five parallel static vectors and shows it as a scrolling four-row
 * menu, with a description box for the selected entry. addItem and load fill the vectors, and save
 * writes them out in the same section order. enter copies the vectors into int and String arrays,
 * rebuildVisible cuts from those arrays the window of rows to draw, and refreshWrappedLines wraps
 * the selected description. update moves cursor and itemIdx on key input and may start a scroll.
 * drawList runs that scroll through animateScroll, one 10-pixel step per call, then rebuilds the
 * window.
 */
package app.extend.gameUI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import app.extend.game.CampusScene;
import app.extend.game.GameFlow;
import app.extend.game.GameScreen;
import game.basic.puzzle.PuzzleText;
import game.basic.puzzle.ScriptPlayer;
import pzg.extend.gameUtil.DrawUtil;
import rpg.basic.gameUtil.GraphicsUtil;



/**
 * Singleton screen listing abilities. The five static vectors run in parallel: index k in each
 * holds one piece of the same entry, and the ids, icons and frames are kept as decimal strings.
 */
public class AbilityPanel extends Screen {

	/**
	 * Created lazily by getInstance, so every caller shares this one panel.
	 */
	private static AbilityPanel instance;
    private static final String[] Stat = { "\u653b\u51fb:", "\u66b4\u51fb:", "\u9632\u5fa1:", "\u95ea\u907f:"};
    /**
     * Row of the highlighted entry on screen, 0 to 3. arrows, refreshWrappedLines and the window
     * helpers all read it.
     */
    public static int cursor = 0;

    /**
     * enter sizes its arrays from descriptionList and reads the other vectors at the same indices,
     * so each vector needs at least as many entries.
     */
    static Vector descriptionList = new Vector();
    static Vector titleList = new Vector();
    static Vector frameList = new Vector();
    static Vector iconIdList = new Vector();
    static Vector idList = new Vector();
    /**
     * Wrap width for the description text. layout sets it and refreshWrappedLines reads it.
     */
    int contentWidth;
    private int contentX;
    private int listX;
    protected int listY;
    protected int listH;
    private int listW;
    /**
     * Array copies of the vectors made by enter. The visible arrays are taken from them.
     */
    private String[] descriptionArray;
    /**
     * Lines of the selected description after wrapping, drawn by drawDescription. It is null when
     * there are no entries.
     */
    private String[] wrappedLines;
    private String[] titleArray;
    private int[] iconIdArray;
    private int[] frameArray;
    private int[] idArray;
    /**
     * Index of the selected entry in the whole list, unlike cursor, which is its row on screen.
     * update wraps it at both ends.
     */
    public static int itemIdx=0;

    public static int textColor = 0x094D9B;
    public static int highlightColor = 0xC0FFFE;
    /**
     * Vertical shift of all rows during a scroll. It moves by 10 per animateScroll call, stays
     * between -50 and 50, and returns to 0 when a step completes.
     */
    private int scrollOffset = 0;
    public boolean scrollingDown;
    public boolean scrollingUp;
    public boolean animating;
    /**
     * Set by enter and by the up and down keys, so the next animateScroll re-wraps the description
     * when no scroll is running.
     */
    private boolean needsRefresh;
    /**
     * Pixel gap between title rows in drawItemName, set to 40 by enter.
     */
    public int rowSpacing;

    /**
     * Number of filled slots in the visible arrays: 4 when the whole list fits and 6 when it
     * scrolls. drawList switches on it.
     */
    public static int visibleCount = 4;
    /**
     * Window of entries being drawn. With four or fewer entries these are the same arrays as
     * titleArray and the others, not copies.
     */
    private String[] visibleTitles;
    public static int[] visibleIds;
    private int[] visibleIconIds;
    private int[] visibleFrames;
    private String[] visibleDescriptions;
    
    /**
     * Creates the panel on the first call and returns the same instance after that.
     */
    public static AbilityPanel getInstance() {
		if(instance == null) {
			instance = new AbilityPanel();
		}
		return instance;
	}

	public void paint(Graphics g) {
        paintBackground(g);
        // drawList leaves a narrower clip set, so the full-screen clip is restored before the
        // blink and the arrows.
        g.setClip(0, 0, 320, 240);
        drawBlink(g, 145, 37, 200);
        arrows(g);
    }
	 public void arrows(Graphics g) {
		    // The four sprite regions sit on the cursor's row, 41 pixels apart per row. With
		    // cursor 2 the top pair is drawn at y 50 + 82 - 11 = 121.
		    GameScreen.cursorSprite.draw(g, 96, 50 + cursor * 41 - 8 - 3, 6, 0);
	        GameScreen.cursorSprite.draw(g, 48, 50 + cursor * 41 - 8 - 3, -2147483642, 0);
	        GameScreen.cursorSprite.draw(g, 48 - GameScreen.cursorSprite.getRegionWidth(48), 72 + cursor * 41 - 8, 48, 0);
	        GameScreen.cursorSprite.draw(g, 96 + GameScreen.cursorSprite.getRegionWidth(48), 72 + cursor * 41 - 8, -2147483600, 0);
	}
    /**
     * Adds ability i only once. An id already in idList leaves all vectors unchanged.
     */
    public void addItem(int i) {
    	for (int j = 0; j < idList.size(); j++) {
			// Ids are stored as decimal strings, so each one is parsed back to compare with i.
			int tempj = Integer.parseInt((String)idList.elementAt(j));
    		if (i == tempj) {
    			return;
    		}
    	}
    	idList.addElement(i+"");
    	// Title, score, cost and text all come from the catalog for the same id, which keeps index
    	// k aligned across the vectors. The score goes into frameList and the cost into
    	// iconIdList.
    	titleList.addElement(ScriptPlayer.abilityCatalog.getCaption(i));
    	frameList.addElement(ScriptPlayer.abilityCatalog.getScore(i)+"");
    	iconIdList.addElement(ScriptPlayer.abilityCatalog.getCost(i)+"");
    	descriptionList.addElement(ScriptPlayer.abilityCatalog.getText(i));
    }

    /**
     * Writes five sections in a fixed order: titles, ids, icons, frames, descriptions. Each is a
     * short count followed by that many UTF strings, and load reads them back in exactly this
     * order. Each section has its own try, so an IOException in one still lets the later sections
     * be attempted.
     */
    public static void save(DataOutputStream dos) {
        // The enumeration advances in step with the index loop, so each writeUTF takes the next
        // element in vector order.
        Enumeration enu = titleList.elements();
        try {
            // Counts go through writeShort, so load reads each one back as a signed 16-bit value.
            dos.writeShort(titleList.size());
            for (int i = 0; i < titleList.size(); ++i) {
                dos.writeUTF((String) enu.nextElement());
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        Enumeration enu5 = idList.elements();
        try {
            dos.writeShort(idList.size());
            for (int i = 0; i < idList.size(); ++i) {
                dos.writeUTF(enu5.nextElement().toString());
            }
        }
        catch (IOException io) {
        }
        Enumeration enu2 = iconIdList.elements();
        try {
            dos.writeShort(iconIdList.size());
            for (int i = 0; i < iconIdList.size(); ++i) {
                dos.writeUTF(enu2.nextElement().toString());
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        Enumeration enu3 = frameList.elements();
        try {
            dos.writeShort(frameList.size());
            for (int i = 0; i < frameList.size(); ++i) {
                dos.writeUTF(enu3.nextElement().toString());
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        Enumeration enu4 = descriptionList.elements();
        try {
            dos.writeShort(descriptionList.size());
            for (int i = 0; i < descriptionList.size(); ++i) {
                dos.writeUTF((String) enu4.nextElement());
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * Empties every vector together so that they stay aligned by index.
     */
    public static void clearAll() {
        titleList.removeAllElements();
        iconIdList.removeAllElements();
        descriptionList.removeAllElements();
        idList.removeAllElements();
        frameList.removeAllElements();
    }

    public static void load(DataInputStream dis) {
        // The vectors are emptied before reading, so the loaded entries replace the list rather
        // than extend it.
        titleList.removeAllElements();
        iconIdList.removeAllElements();
        descriptionList.removeAllElements();
        idList.removeAllElements();
        frameList.removeAllElements();
        // If an IOException stops the read partway, the sections already read keep their entries
        // and the later vectors stay empty.
        try {
            int size = dis.readShort();
            for (int i = 0; i < size; ++i) {
                titleList.addElement(dis.readUTF());
            }
            int size2 = dis.readShort();
            for (int i = 0; i < size2; ++i) {
            	idList.addElement(dis.readUTF());
            }
            int size3 = dis.readShort();
            for (int i = 0; i < size3; ++i) {
                iconIdList.addElement(dis.readUTF());
            }
            int size4 = dis.readShort();
            for (int i = 0; i < size4; ++i) {
                frameList.addElement(dis.readUTF());
            }
            int size5 = dis.readShort();
            for (int i = 0; i < size5; ++i) {
                descriptionList.addElement(dis.readUTF());
            }
        }
        catch (IOException is) {
            is.printStackTrace();
        }
    }

    /**
     * Copies the vectors into the arrays drawing reads. With no entries, the cursor state is reset
     * and the drawing arrays are cleared.
     */
    public void enter() {
        // Each time the panel is entered, the selection starts at the first entry on the top row.
        itemIdx = 0;
        rowSpacing = 40;
        cursor = 0;
        needsRefresh = true;
        int tempz = descriptionList.size();
            if (tempz > 0) {
            idArray = new int[tempz];
            descriptionArray = new String[tempz];
            titleArray = new String[tempz];
            iconIdArray = new int[tempz];
            frameArray = new int[tempz];
            for (int i = 0; i < tempz; ++i) {
                // addItem writes these strings with i+"", so they parse back to the same numbers.
                idArray[i] = Integer.parseInt((String) idList.elementAt(i));
                descriptionArray[i] = (String) descriptionList.elementAt(i);
                titleArray[i] = (String) titleList.elementAt(i);
                iconIdArray[i] = Integer.parseInt((String) iconIdList.elementAt(i));
                frameArray[i] = Integer.parseInt((String) frameList.elementAt(i));
            }
            // The order of these calls matters. refreshWrappedLines reads visibleDescriptions,
            // filled by rebuildVisible, and wraps to contentWidth, set by layout.
            rebuildVisible();
  
            // layout sets contentWidth, which refreshWrappedLines uses as the wrap width.
            layout(35, 75);
            refreshWrappedLines();
        }
        else {
            // With no entries, drawList skips the rows and drawDescription draws no text, because
            // both check these fields for null.
            titleArray = null;
            visibleTitles = null;
            wrappedLines = null;
        }
    }

    /**
     * cursor is the on-screen row (0 to 3), and itemIdx is the index into the whole list, which
     * wraps at both ends. While animating is set a scroll animation is running, and up/down keys
     * are ignored until animateScroll clears it.
     */
    public void update() {
        GameFlow.getInstance();
        // The menu key first lets an unfinished puzzle scene check the chosen answer, then
        // restores highlightColor to its starting value.
        if (GameFlow.isMenuKey()) {
        	if (CampusScene.getInstance().puzzleController != null && !CampusScene.getInstance().puzzleController.sceneDone) {
        		CampusScene.getInstance().puzzleController.checkSelectAnswer();
        		highlightColor = 0xC0FFFE;
        	}
        	GameFlow.clearKeyInput();
        	return;
        }
        else if (GameFlow.isActionPressed() && MainMenu.active) {
            CampusScene.getInstance().onStart();
            GameFlow.clearKeyInput();
            return;
        }
        switch (GameFlow.getKeyCode()) {
            case 1: {
                // Key 1 steps back one screen, but only while the main menu is active and the
                // current screen is not the first.
                if (MainMenu.active && Screen.currentIndex > 0) {
                    Screen.currentIndex--;
                    switchScreen(Screen.screens[Screen.currentIndex]);
                }
                break;
            }
            case 4: {
                // While a scroll runs, the key is ignored, but needsRefresh below is still set.
                if (!animating) {
                    scrollingUp = true;
                    scrollingDown = false;
                    // at the top row with more than four items the list scrolls instead
                    if (titleArray != null && titleArray.length > 4 && cursor == 0) {
                        animating=true;
                    }
                    --cursor;
                    if (cursor <= 0) {
                        cursor = 0;
                    }
                    if (titleArray != null) {
                        // itemIdx wraps from the top to the last entry. With 7 entries, 0 becomes
                        // 6.
                        --itemIdx;
                        if (itemIdx < 0) {
                            itemIdx = titleArray.length - 1;
                        }
                    }  
                }
                needsRefresh = true;
                break;
            }
            case 8: {
                if (!animating) {
                    scrollingDown = true;
                    scrollingUp = false;
                    // at the bottom row with more than four items the list scrolls instead
                    if (titleArray != null && titleArray.length > 4 && cursor == 3) {
                        animating=true;
                    }
                    // The cursor cannot pass the last entry of a short list or row 3 of a long
                    // one. With 3 entries it stops at 2.
                    if (titleArray != null && cursor < titleArray.length-1) {
                        ++cursor;
                        if (cursor > 3) {
                            cursor = 3;
                        }
                    }
                    if (titleArray != null) {
                        // itemIdx wraps from the last entry back to 0.
                        ++itemIdx;
                        if (itemIdx >= titleArray.length) {
                            itemIdx = 0;
                        }
                    }
                }
                needsRefresh = true;
                break;
            }
            default:
                break;
        }
        // Input is cleared after each update, so one key press acts only once.
        GameFlow.clearKeyInput();
    }

    /**
     * In the 6-slot window, slot 0 holds the entry above the top row, so the selected entry sits
     * at cursor + 1. For example, with itemIdx 5 and cursor 2 the window starts at entry 2 and
     * slot 3 holds entry 5. In the 4-slot case the arrays are the full list, and cursor indexes it
     * directly.
     */
    public void refreshWrappedLines() {
        if (visibleCount <= 4) {
            wrappedLines = PuzzleText.wrapText(visibleDescriptions[cursor], contentWidth);
        }
        else {
            wrappedLines = PuzzleText.wrapText(visibleDescriptions[cursor + 1], contentWidth);
        }
    }

    public void paintBackground(Graphics g) {
        int tempz = 320;
        int tempy = 240;
        g.setClip(0, 0, tempz, tempy);
        g.setColor(0);
        drawAll(g);
    }

    /**
     * Sets the list origin to (i, j) and fixed sizes. With layout(35, 75), contentX is 61 and
     * descriptions wrap at 50 pixels.
     */
    public void layout(int i, int j) {
        listX = i;
        listY = j;
        listH = 130;
        listW = 20;
        contentX = listX + 26;
        contentWidth = 50;
    }

    /**
     * drawList calls this first, so each paint advances a running scroll by one step.
     */
    public void animateScroll() {
        if (titleArray != null) {
            if (animating && scrollingDown) {
                // Five steps of 10 pixels complete the slide. Only then is the window rebuilt
                // around the new itemIdx, so during the slide the old window is drawn shifted.
                scrollOffset -= 10;
                if (scrollOffset <= -50) {
                    // The offset returns to 0 in the same call that rebuilds the window, and
                    // animating is cleared so that keys are accepted again.
                    scrollOffset = 0;
                    rebuildVisible();
                    refreshWrappedLines();
                    scrollingDown = false;
                    animating=false;
                }
            }
            else if (animating && scrollingUp) {
                scrollOffset+=10;
                if (scrollOffset >= 50) {
                    scrollOffset = 0;
                    rebuildVisible();
                    refreshWrappedLines();
                    scrollingUp = false;
                    animating=false;
                }
            }
            else if (needsRefresh) {
                refreshWrappedLines();
                needsRefresh = false;
            }
        }
    }

    public void rebuildVisible() {
        if (titleArray != null && iconIdArray != null) {
            // Above four entries the list scrolls and needs a wrapping window. Six or more entries
            // use freshly rotated copies.
            if (titleArray.length > 4) {
                if (titleArray.length >= 6) {
                	visibleCount = 6;
                    // rotatedInts and rotatedStrings return arrays as long as the full list, but
                    // fill only the first visibleCount slots.
                    visibleIds = rotatedInts(idArray, visibleCount);
                    visibleTitles = rotatedStrings(titleArray, visibleCount);
                    visibleIconIds = rotatedInts(iconIdArray, visibleCount);
                    visibleFrames = rotatedInts(frameArray, visibleCount);
                    visibleDescriptions = rotatedStrings(descriptionArray, visibleCount);
                }
                else {
                	// five items: the sixth slot repeats the first so the list can wrap
                	visibleCount = 5;
                	// The fill helpers write into these fields instead of allocating, so each
                	// field gets six slots here before five of them are filled.
                	visibleTitles = new String[6];
                    visibleIconIds = new int[6];
                    visibleFrames = new int[6];
                    visibleDescriptions = new String[6];
                    visibleIds = new int[6];
                    visibleTitles = fillVisibleTitles(titleArray, visibleCount);
                    visibleIconIds = fillVisibleIconIds(iconIdArray, visibleCount);
                    visibleDescriptions = fillVisibleDescriptions(descriptionArray, visibleCount);
                    visibleFrames = fillVisibleFrames(frameArray, visibleCount);
                    visibleIds = fillVisibleIds(idArray, visibleCount);
                    // With five entries, slot 5 wraps back to the window start, which is the entry
                    // in slot 0.
                    visibleIds[visibleCount] = visibleIds[0];
                    visibleTitles[visibleCount] = visibleTitles[0];
                    visibleIconIds[visibleCount] = visibleIconIds[0];
                    visibleFrames[visibleCount] = visibleFrames[0];
                    visibleDescriptions[visibleCount] = visibleDescriptions[0];
                    // Set to 6 so that drawList and refreshWrappedLines treat the five-entry list
                    // like a longer one.
                    visibleCount =6;
                }
            }
            else {
                visibleCount = 4;
                // Four or fewer entries all fit, so the visible arrays share the full arrays and
                // no wrapping is needed.
                visibleIds = idArray;
                visibleTitles = titleArray;
                visibleIconIds = iconIdArray;
                visibleFrames = frameArray;
                visibleDescriptions = descriptionArray;
            }
        }
    }

 // the fill helpers copy a window of the list starting one row above the cursor, wrapping around
 private String[] fillVisibleTitles(final String[] array, final int n) {
    for (int i = 0; i < n; ++i) {
        // Slot i maps to entry itemIdx - (cursor + 1) + i. One correction by the list length is
        // enough, because the offset stays between -4 and 5 and scrolling lists have at least five
        // entries. With 7 entries, itemIdx 0 and cursor 0, slot 0 is -1 + 7 = 6 and slot 1 is
        // entry 0.
        int n2 = itemIdx - (cursor + 1) + i;
        if (n2 < 0) {
            n2 += array.length;
        }
        if (n2 > array.length - 1) {
            n2 -= array.length;
        }
        visibleTitles[i] = array[n2];
    }
    return visibleTitles;
}
 
 private int[] fillVisibleIconIds(final int[] array, final int n) {
     for (int i = 0; i < n; ++i) {
         int n2 = itemIdx - (cursor + 1) + i;
         if (n2 < 0) {
             n2 += array.length;
         }
         if (n2 > array.length - 1) {
             n2 -= array.length;
         }
         visibleIconIds[i] = array[n2];
     }
     return visibleIconIds;
 }
 
 private int[] fillVisibleIds(final int[] array, final int n) {
     for (int i = 0; i < n; ++i) {
         int n2 = itemIdx - (cursor + 1) + i;
         if (n2 < 0) {
             n2 += array.length;
         }
         if (n2 > array.length - 1) {
             n2 -= array.length;
         }
         visibleIds[i] = array[n2];
     }
     return visibleIds;
 }
 
 private int[] fillVisibleFrames(final int[] array, final int n) {
     for (int i = 0; i < n; ++i) {
         int n2 = itemIdx - (cursor + 1) + i;
         if (n2 < 0) {
             n2 += array.length;
         }
         if (n2 > array.length - 1) {
             n2 -= array.length;
         }
         visibleFrames[i] = array[n2];
     }
     return visibleFrames;
 }
 
 private String[] fillVisibleDescriptions(final String[] array, final int n) {
     for (int i = 0; i < n; ++i) {
         int n2 = itemIdx - (cursor + 1) + i;
         if (n2 < 0) {
             n2 += array.length;
         }
         if (n2 > array.length - 1) {
             n2 -= array.length;
         }
         visibleDescriptions[i] = array[n2];
     }
     return visibleDescriptions;
 }
 
 private int[] rotatedInts(final int[] array, final int n) {
     // Unlike the fill helpers, this allocates a new array on every call, so the window never
     // shares storage with the full list.
     final int[] array2 = new int[array.length];
     for (int i = 0; i < n; ++i) {
         int n2 = itemIdx - (cursor + 1) + i;
         if (n2 < 0) {
             n2 += array.length;
         }
         if (n2 > array.length - 1) {
             n2 -= array.length;
         }
         array2[i] = array[n2];
     }
     return array2;
 }
 
 private String[] rotatedStrings(final String[] array, final int n) {
     final String[] array2 = new String[array.length];
     for (int i = 0; i < n; ++i) {
         int n2 = itemIdx - (cursor + 1) + i;
         if (n2 < 0) {
             n2 += array.length;
         }
         if (n2 > array.length - 1) {
             n2 -= array.length;
         }
         array2[i] = array[n2];
     }
     return array2;
 }

    /**
     * Maps icon ids 50 to 64 to frame numbers of animation 70, used when assetVariant is not 2. 59
     * and any other value give -1, which drawList treats as no icon.
     */
    private int keyToIndex(int keyCode) {
        switch (keyCode) {
            case 54: {
                return 4;
            }
            case 52: {
                return 2;
            }
            case 51: {
                return 1;
            }
            case 50: {
                return 0;
            }
            case 56: {
                return 6;
            }
            case 58: {
                return 8;
            }
            case 57: {
                return 7;
            }
            case 60: {
                return 9;
            }
            case 61: {
                return 10;
            }
            case 62: {
                return 11;
            }
            case 63: {
                return 12;
            }
            case 55: {
                return 5;
            }
            case 53: {
                return 3;
            }
            case 64: {
                return 13;
            }
            case 59: {
                return -1;
            }
            default: {
                return -1;
            }
        }
    }
    

    public void drawList(final Graphics g) {
        animateScroll();
        // The clip covers four rows of 41 pixels from y 42, so a row sliding past the top or
        // bottom during a scroll is cut off.
        g.setClip(0, 42, 320, 41 * 4);
        int tempz = -15;
        int tempy = 3;
    	// rebuildVisible leaves visibleCount at 4 or 6, which are the two cases drawn here.
    	switch (visibleCount) {
    	case 6:
    		if (visibleTitles != null) {
       		 for (int i = 0; i < visibleCount; ++i) {
            if (visibleIconIds != null) {
            	// Only positive icon ids are drawn. Variant 2 draws the entry's own animation with
            	// its stored frame. Otherwise animation 70 is drawn with the frame from
            	// keyToIndex, and the icon is skipped when that frame is -1.
            	if (visibleIconIds[i] > 0) {
            		if (GameScreen.assetVariant == 2) {
            			Animation.getAnimation(visibleIconIds[i]).draw(g, tempz + 64+3, tempy + 30 - 1 + scrollOffset + i * 41, visibleFrames[i], 0, 0);
            		} else if (keyToIndex(visibleIconIds[i]) != -1) {
            			Animation.getAnimation(70).draw(g, tempz + 64+3, tempy + 60 - 1 + scrollOffset + (i - 1) * 42, keyToIndex(visibleIconIds[i]), 0, 0);
            		}
            	}
                // Slot i is drawn on row i - 1, so slot 0 stays above the clip until an upward
                // scroll brings it into view.
                drawItemName(g, visibleTitles[i], i-1);
            }
       		 }
    	}
                break;
    	case 4:
    		if (visibleTitles != null) {
        		 // With four or fewer items visibleTitles is the full list, so every entry gets
        		 // its own row.
        		 for (int i = 0; i < visibleTitles.length; ++i) {
                 if (visibleIconIds != null && visibleIconIds[i] > 0) {
                	if (GameScreen.assetVariant == 2) {
                		Animation.getAnimation(visibleIconIds[i]).draw(g, tempz + 64+3, tempy + 60 - 1 + scrollOffset + i * 42, visibleFrames[i], 0, 0);
                	} else if (keyToIndex(visibleIconIds[i]) != -1) {
                		Animation.getAnimation(70).draw(g, tempz + 64+3, tempy + 60 - 1 + scrollOffset + i * 42, keyToIndex(visibleIconIds[i]), 0, 0);
                	}
         		}
                drawItemName(g, visibleTitles[i], i);
        		}     
        	}
                break;
    	default:
    		break;
    	}
    }

    public void drawItemName(final Graphics g, final String str, final int i) {
        int tempz = -15;
        // The anchor 4|16 is Graphics.LEFT | TOP, so x and y give the top-left corner of the text.
        // Row 2 with no scroll puts a short title at y 45 + 80 = 125.
        if (str.length() > 5) {
        	// long titles are split over two lines
        	PuzzleText.drawShadowed(g, str.substring(0, 5), tempz + 160 - 10, 42 + scrollOffset + i * rowSpacing, textColor, highlightColor, 4|16);	
        	PuzzleText.drawShadowed(g, str.substring(5, str.length()), tempz + 160 - 10, 39 + GraphicsUtil.lineHeight + scrollOffset + i * rowSpacing, textColor, highlightColor, 4|16);
        }else {
        PuzzleText.drawShadowed(g, str, tempz + 160 - 10, 45 + scrollOffset + i * rowSpacing, textColor, highlightColor, 4|16);	
        }
    }
    
    public void drawDescription(final Graphics g) {
        g.setClip(0, 0, 320, 240);
        // The backing layer at (225, 30) is 70 pixels wide and tall enough for ten lines at the
        // lineHeight - 1 spacing used below.
        DrawUtil.setLayer(0x586488, 50, 1);
        DrawUtil.setTopLayer(g, 225, 30, 70, 10 * (GraphicsUtil.lineHeight - 1));
        int x=230;
        int y=35;
        if (wrappedLines != null) {
            for (int s = 0; s < wrappedLines.length; ++s) {
                     PuzzleText.drawOutlined(g, wrappedLines[s], x , y + s * (GraphicsUtil.lineHeight - 1), 0, 0, 4|16);
            }
        }
    }

    public void drawAll(final Graphics graphics) {
        // The list is drawn first, so the description box is painted over it.
        drawList(graphics);
        drawDescription(graphics);
    }
 
}
