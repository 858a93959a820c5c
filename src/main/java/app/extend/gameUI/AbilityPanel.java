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
 * holds one piece of the same entry, and ids, icons and frames are kept as decimal strings.
 */
public class AbilityPanel extends Screen {

	private static AbilityPanel instance;
    private static final String[] Stat = { "\u653b\u51fb:", "\u66b4\u51fb:", "\u9632\u5fa1:", "\u95ea\u907f:"};
    public static int cursor = 0;

    static Vector names = new Vector();
    static Vector descriptions = new Vector();
    static Vector frames = new Vector();
    static Vector iconImg = new Vector();
    static Vector ids = new Vector();
    int temp3;
    private int x1;
    private int listX;
    protected int listY;
    protected int listH;
    private int listW;
    private String[] letters;
    private String[] descLines;
    private String[] descriptions2;
    private int[] tempv;
    private int[] tempv2;
    private int[] allIds;
    public static int itemIdx=0;

    public static int fontColor = 0x094D9B;
    public static int fontColor2 = 0xC0FFFE;
    private int scrollOffset = 0;
    public boolean flag91;
    public boolean flag92;
    public boolean flag9;
    private boolean flag94;
    public int rowSpacing;

    public static int visibleCount = 4;
    private String[] descriptions3;
    public static int[] iconIm;
    private int[] iconImg2;
    private int[] visibleFrames;
    private String[] descriptions23;
    
    public static AbilityPanel getInstance() {
		if(instance == null) {
			instance = new AbilityPanel();
		}
		return instance;
	}

	/**
	 * paintBackground draws the list and description, so the title bar and cursor arrows are drawn
	 * on top of them.
	 */
	public void paint(Graphics g) {
        paintBackground(g);
        g.setClip(0, 0, 320, 240);
        drawBlink(g, 145, 37, 200);
        arrows(g);
    }
	 public void arrows(Graphics g) {
		    // The cursor row steps 41 pixels, matching drawList's row pitch; for cursor 2 the top
		    // arrows sit at y = 50 + 82 - 11 = 121.
		    GameScreen.cursorSprite.draw(g, 96, 50 + cursor * 41 - 8 - 3, 6, 0);
	        GameScreen.cursorSprite.draw(g, 48, 50 + cursor * 41 - 8 - 3, -2147483642, 0);
	        GameScreen.cursorSprite.draw(g, 48 - GameScreen.cursorSprite.getRegionWidth(48), 72 + cursor * 41 - 8, 48, 0);
	        GameScreen.cursorSprite.draw(g, 96 + GameScreen.cursorSprite.getRegionWidth(48), 72 + cursor * 41 - 8, -2147483600, 0);
	}
    /**
     * An id already present is ignored, so each ability appears once. Otherwise one value is
     * appended to each of the five vectors to keep them index-aligned.
     */
    public void addItem(int i) {
    	for (int j = 0; j < ids.size(); j++) {
			int tempj = Integer.parseInt((String)ids.elementAt(j));
    		if (i == tempj) {
    			return;
    		}
    	}
    	ids.addElement(i+"");
    	descriptions.addElement(ScriptPlayer.abilityCatalog.getCaption(i));
    	frames.addElement(ScriptPlayer.abilityCatalog.getScore(i)+"");
    	iconImg.addElement(ScriptPlayer.abilityCatalog.getCost(i)+"");
    	names.addElement(ScriptPlayer.abilityCatalog.getText(i));
    }

    /**
     * Writes five sections in a fixed order: descriptions, ids, icons, frames, names. Each is a
     * short count followed by that many UTF strings, and load reads them back in exactly this
     * order. Each section has its own try, so an IOException in one still lets the later sections
     * be attempted.
     */
    public static void save(DataOutputStream dos) {
        Enumeration enu = descriptions.elements();
        try {
            dos.writeShort(descriptions.size());
            for (int i = 0; i < descriptions.size(); ++i) {
                dos.writeUTF((String) enu.nextElement());
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        Enumeration enu5 = ids.elements();
        try {
            dos.writeShort(ids.size());
            for (int i = 0; i < ids.size(); ++i) {
                dos.writeUTF(enu5.nextElement().toString());
            }
        }
        catch (IOException io) {
        }
        Enumeration enu2 = iconImg.elements();
        try {
            dos.writeShort(iconImg.size());
            for (int i = 0; i < iconImg.size(); ++i) {
                dos.writeUTF(enu2.nextElement().toString());
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        Enumeration enu3 = frames.elements();
        try {
            dos.writeShort(frames.size());
            for (int i = 0; i < frames.size(); ++i) {
                dos.writeUTF(enu3.nextElement().toString());
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        Enumeration enu4 = names.elements();
        try {
            dos.writeShort(names.size());
            for (int i = 0; i < names.size(); ++i) {
                dos.writeUTF((String) enu4.nextElement());
            }
        }
        catch (IOException io) {
            io.printStackTrace();
        }
    }

    public static void clearAll() {
        descriptions.removeAllElements();
        iconImg.removeAllElements();
        names.removeAllElements();
        ids.removeAllElements();
        frames.removeAllElements();
    }

    /**
     * All five vectors are emptied first, so loaded data replaces the current list rather than
     * merging with it. An IOException stops reading, and the sections after it stay empty.
     */
    public static void load(DataInputStream dis) {
        descriptions.removeAllElements();
        iconImg.removeAllElements();
        names.removeAllElements();
        ids.removeAllElements();
        frames.removeAllElements();
        try {
            // The count was written with writeShort and is read back as a signed short.
            int size = dis.readShort();
            for (int i = 0; i < size; ++i) {
                descriptions.addElement(dis.readUTF().toString());
            }
            int size2 = dis.readShort();
            for (int i = 0; i < size2; ++i) {
            	ids.addElement(dis.readUTF().toString());
            }
            int size3 = dis.readShort();
            for (int i = 0; i < size3; ++i) {
                iconImg.addElement(dis.readUTF().toString());
            }
            int size4 = dis.readShort();
            for (int i = 0; i < size4; ++i) {
                frames.addElement(dis.readUTF().toString());
            }
            int size5 = dis.readShort();
            for (int i = 0; i < size5; ++i) {
                names.addElement(dis.readUTF().toString());
            }
        }
        catch (IOException is) {
            is.printStackTrace();
        }
    }

    /**
     * Copies the vectors into arrays for drawing. letters holds the names, descriptions2 the
     * descriptions, tempv the icon ids and tempv2 the frames. With no entries, the cursor state is
     * reset and the drawing arrays are cleared.
     */
    public void enter() {
        itemIdx = 0;
        rowSpacing = 40;
        cursor = 0;
        flag94 = true;
        int tempz = names.size();
            if (tempz > 0) {
            allIds = new int[tempz];
            letters = new String[tempz];
            descriptions2 = new String[tempz];
            tempv = new int[tempz];
            tempv2 = new int[tempz];
            for (int i = 0; i < tempz; ++i) {
                allIds[i] = Integer.parseInt((String) ids.elementAt(i));
                letters[i] = (String) names.elementAt(i);
                descriptions2[i] = (String) descriptions.elementAt(i);
                tempv[i] = Integer.parseInt((String) iconImg.elementAt(i));
                tempv2[i] = Integer.parseInt((String) frames.elementAt(i));
            }
            // The order of these calls matters. updateDatas3 reads descriptions23, filled by
            // rebuildVisible, and wraps to temp3, set by setDirection.
            rebuildVisible();
  
            setDirection(35, 75);
            updateDatas3();
        }
        else {
            descriptions2 = null;
            descriptions3 = null;
            descLines = null;
        }
    }

    /**
     * cursor is the on-screen row (0 to 3), and itemIdx is the index into the whole list, which
     * wraps at both ends. While flag9 is set a scroll animation is running, and up/down keys are
     * ignored until animateScroll clears it.
     */
    public void update() {
        GameFlow.getInstance();
        if (GameFlow.isMenuKey()) {
        	if (CampusScene.getInstance().puzzleController != null && !CampusScene.getInstance().puzzleController.sceneDone) {
        		CampusScene.getInstance().puzzleController.checkSelectAnswer();
        		// Resets the name shadow colour whenever the puzzle controller is brought back.
        		fontColor2 = 0xC0FFFE;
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
                if (MainMenu.active && Screen.stackTop > 0) {
                    Screen.stackTop--;
                    push(Screen.screenStack[Screen.stackTop]);
                }
                break;
            }
            case 4: {
                if (!flag9) {
                    flag92 = true;
                    flag91 = false;
                    // at the top row with more than four items the list scrolls instead
                    if (descriptions2 != null && descriptions2.length > 4 && cursor == 0) {
                        flag9=true;
                    }
                    --cursor;
                    if (cursor <= 0) {
                        cursor = 0;
                    }
                    if (descriptions2 != null) {
                        --itemIdx;
                        if (itemIdx < 0) {
                            itemIdx = descriptions2.length - 1;
                        }
                    }  
                }
                // Set even when the key was ignored, so the description is rewrapped on the next
                // animateScroll.
                flag94 = true;
                break;
            }
            case 8: {
                if (!flag9) {
                    flag91 = true;
                    flag92 = false;
                    // at the bottom row with more than four items the list scrolls instead
                    if (descriptions2 != null && descriptions2.length > 4 && cursor == 3) {
                        flag9=true;
                    }
                    if (descriptions2 != null && cursor < descriptions2.length-1) {
                        ++cursor;
                        if (cursor > 3) {
                            cursor = 3;
                        }
                    }
                    if (descriptions2 != null) {
                        ++itemIdx;
                        if (itemIdx >= descriptions2.length) {
                            itemIdx = 0;
                        }
                    }
                }
                flag94 = true;
                break;
            }
            default:
                break;
        }
        GameFlow.clearKeyInput();
    }

    /**
     * With the six-slot window, slot 0 is the row above the screen, so the selected row is slot
     * cursor + 1. Example: itemIdx 7 and cursor 2 give a window starting at item 4, and slot 3 is
     * item 7. With four or fewer items the arrays are the full list and cursor indexes them
     * directly.
     */
    public void updateDatas3() {
        if (visibleCount <= 4) {
            descLines = PuzzleText.wrapText(descriptions23[cursor], temp3);
        }
        else {
            descLines = PuzzleText.wrapText(descriptions23[cursor + 1], temp3);
        }
    }

    public void paintBackground(Graphics g) {
        int tempz = 320;
        int tempy = 240;
        g.setClip(0, 0, tempz, tempy);
        g.setColor(0);
        drawAll(g);
    }

    public void setDirection(int i, int j) {
        listX = i;
        listY = j;
        listH = 130;
        listW = 20;
        x1 = listX + 26;
        // Wrap width used for the description text.
        temp3 = 50;
    }

    /**
     * Called once per frame from drawList. A scroll moves 10 pixels a frame and finishes after
     * five frames at ±50, when the window is rebuilt around the new itemIdx and the offset snaps
     * back to 0.
     */
    public void animateScroll() {
        if (descriptions2 != null) {
            if (flag9 && flag91) {
                scrollOffset -= 10;
                if (scrollOffset <= -50) {
                    scrollOffset = 0;
                    rebuildVisible();
                    updateDatas3();
                    flag91 = false;
                    flag9=false;
                }
            }
            else if (flag9 && flag92) {
                scrollOffset+=10;
                if (scrollOffset >= 50) {
                    scrollOffset = 0;
                    rebuildVisible();
                    updateDatas3();
                    flag92 = false;
                    flag9=false;
                }
            }
            else if (flag94) {
                updateDatas3();
                flag94 = false;
            }
        }
    }

    /**
     * Builds the arrays drawList reads. With at least six items they hold a six-slot window around
     * itemIdx. With five, the window's sixth slot is the first again. With four or fewer, the full
     * arrays are shared without copying.
     */
    public void rebuildVisible() {
        if (descriptions2 != null && tempv != null) {
            if (descriptions2.length > 4) {
                if (descriptions2.length >= 6) {
                	visibleCount = 6;
                    iconIm = fillVisibleLevels(allIds, visibleCount);
                    descriptions3 = fillVisibleStrings(descriptions2, visibleCount);
                    iconImg2 = fillVisibleLevels(tempv, visibleCount);
                    visibleFrames = fillVisibleLevels(tempv2, visibleCount);
                    descriptions23 = fillVisibleStrings(letters, visibleCount);
                }
                else {
                	// five items: the sixth slot repeats the first so the list can wrap
                	visibleCount = 5;
                	// These must be allocated before the fill calls, because those helpers write
                	// into these fields and return them.
                	descriptions3 = new String[6];
                    iconImg2 = new int[6];
                    visibleFrames = new int[6];
                    descriptions23 = new String[6];
                    iconIm = new int[6];
                    descriptions3 = fillVisibleNames(descriptions2, visibleCount);
                    iconImg2 = fillVisibleIds(tempv, visibleCount);
                    descriptions23 = fillVisibleDescs(letters, visibleCount);
                    visibleFrames = fillVisibleCosts(tempv2, visibleCount);
                    iconIm = fillVisibleIdsCopy(allIds, visibleCount);
                    iconIm[visibleCount] = iconIm[0];
                    descriptions3[visibleCount] = descriptions3[0];
                    iconImg2[visibleCount] = iconImg2[0];
                    visibleFrames[visibleCount] = visibleFrames[0];
                    descriptions23[visibleCount] = descriptions23[0];
                    visibleCount =6;
                }
            }
            else {
                visibleCount = 4;
                iconIm = allIds;
                descriptions3 = descriptions2;
                iconImg2 = tempv;
                visibleFrames = tempv2;
                descriptions23 = letters;
            }
        }
    }

 // the fill helpers copy a window of the list starting one row above the cursor, wrapping around
 private String[] fillVisibleNames(final String[] array, final int n) {
    for (int i = 0; i < n; ++i) {
        int n2 = itemIdx - (cursor + 1) + i;
        if (n2 < 0) {
            n2 += array.length;
        }
        if (n2 > array.length - 1) {
            n2 -= array.length;
        }
        descriptions3[i] = array[n2];
    }
    return descriptions3;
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
         iconImg2[i] = array[n2];
     }
     return iconImg2;
 }
 
 private int[] fillVisibleIdsCopy(final int[] array, final int n) {
     for (int i = 0; i < n; ++i) {
         int n2 = itemIdx - (cursor + 1) + i;
         if (n2 < 0) {
             n2 += array.length;
         }
         if (n2 > array.length - 1) {
             n2 -= array.length;
         }
         iconIm[i] = array[n2];
     }
     return iconIm;
 }
 
 private int[] fillVisibleCosts(final int[] array, final int n) {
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
 
 private String[] fillVisibleDescs(final String[] array, final int n) {
     for (int i = 0; i < n; ++i) {
         int n2 = itemIdx - (cursor + 1) + i;
         if (n2 < 0) {
             n2 += array.length;
         }
         if (n2 > array.length - 1) {
             n2 -= array.length;
         }
         descriptions23[i] = array[n2];
     }
     return descriptions23;
 }
 
 /**
  * Returns a new array of the full list length, of which only the first n slots are filled.
  * Example: 8 items, itemIdx 0, cursor 0 give start index -1, which wraps to 7, so the slots hold
  * items 7, 0, 1, 2, 3, 4. A single add or subtract is enough because the offset never strays more
  * than one list length.
  */
 private int[] fillVisibleLevels(final int[] array, final int n) {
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
 
 private String[] fillVisibleStrings(final String[] array, final int n) {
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
        // Only four rows of 41 pixels are visible from y 42. The extra window slots above and
        // below stay clipped until a scroll slides them in.
        g.setClip(0, 42, 320, 41 * 4);
        int tempz = -15;
        int tempy = 3;
    	switch (visibleCount) {
    	case 6:
    		if (descriptions3 != null) {
       		 for (int i = 0; i < visibleCount; ++i) {
            if (iconImg2 != null) {
            	if (iconImg2[i] > 0) {
            		if (GameScreen.assetVariant == 2) {
            			Animation.getAnimation(iconImg2[i]).draw(g, tempz + 64+3, tempy + 30 - 1 + scrollOffset + i * 41, visibleFrames[i], 0, 0);
            		} else if (keyToIndex(iconImg2[i]) != -1) {
            			Animation.getAnimation(70).draw(g, tempz + 64+3, tempy + 60 - 1 + scrollOffset + (i - 1) * 42, keyToIndex(iconImg2[i]), 0, 0);
            		}
            	}
                // Slot i is drawn one row up, so slot 0 sits above the clip.
                drawItemName(g, descriptions3[i], i-1);
            }
       		 }
    	}
                break;
    	case 4:
    		if (descriptions3 != null) {
        		 // With four or fewer items descriptions3 is the full list, so every entry gets
        		 // its own row.
        		 for (int i = 0; i < descriptions3.length; ++i) {
                 if (iconImg2 != null && iconImg2[i] > 0) {
                	if (GameScreen.assetVariant == 2) {
                		Animation.getAnimation(iconImg2[i]).draw(g, tempz + 64+3, tempy + 60 - 1 + scrollOffset + i * 42, visibleFrames[i], 0, 0);
                	} else if (keyToIndex(iconImg2[i]) != -1) {
                		Animation.getAnimation(70).draw(g, tempz + 64+3, tempy + 60 - 1 + scrollOffset + i * 42, keyToIndex(iconImg2[i]), 0, 0);
                	}
         		}
                drawItemName(g, descriptions3[i], i);
        		}     
        	}
                break;
    	default:
    		break;
    	}
    }

    public void drawItemName(final Graphics g, final String str, final int i) {
        int tempz = -15;
        // Names longer than five characters are split after the fifth character.
        if (str.length() > 5) {
        	// long names are split over two lines
        	PuzzleText.drawShadowed(g, str.substring(0, 5), tempz + 160 - 10, 42 + scrollOffset + i * rowSpacing, fontColor, fontColor2, 4|16);	
        	PuzzleText.drawShadowed(g, str.substring(5, str.length()), tempz + 160 - 10, 39 + GraphicsUtil.lineHeight + scrollOffset + i * rowSpacing, fontColor, fontColor2, 4|16);
        }else {
        PuzzleText.drawShadowed(g, str.substring(0), tempz + 160 - 10, 45 + scrollOffset + i * rowSpacing, fontColor, fontColor2, 4|16);	
        }
    }
    
    public void drawDescription(final Graphics g) {
        g.setClip(0, 0, 320, 240);
        DrawUtil.setLayer(0x586488, 50, 1);
        // The panel is tall enough for ten lines at the same lineHeight - 1 pitch used for the
        // text below.
        DrawUtil.setTopLayer(g, 225, 30, 70, 10 * (GraphicsUtil.lineHeight - 1));
        int x=230;
        int y=35;
        if (descLines != null) {
            for (int s = 0; s < descLines.length; ++s) {
                     PuzzleText.drawOutlined(g, descLines[s], x , y + s * (GraphicsUtil.lineHeight - 1), 0, 0, 4|16);
            }
        }
    }

    public void drawAll(final Graphics graphics) {
        drawList(graphics);
        drawDescription(graphics);
    }
 
}
