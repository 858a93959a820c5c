/*
 * Shows a list of unlocked items with a wrapped hint for the item under the cursor. The indices of
 * set PuzzleData2.marked flags become item ids, whose labels, icon values and hint names come from
 * ScriptPlayer's puzzleData. paint runs init on its first call, then draws the list rotated so the
 * cursor item comes first, plus the hint. One instance is shared through getInstance, and
 * cursorIndex, itemIds and visibleCounts are static.
 */
package game.basic.puzzle;

import app.extend.gameUI.EquipPanel;
import app.extend.gameUI.ItemShopPanel;
import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.gameUtil.GraphicsUtil;

public class PuzzleScreen{
    public int phase;
    private int originX;
    public int originY;
    private int boardWidth;
    protected int boardHeight;
    public int rowHeight;
    public int leftX;
    public int topY;
    private int textWidth;
    public static int cursorIndex;
    /**
     * -1 means nothing selected; isItemSelected compares against it.
     */
    public int selected = -1;
    /**
     * Up to 15 ids, padded with -1 by loadItems.
     */
    public static int[] itemIds = new int[15];
    private String[] hintLines;
    public String[] itemNames;
    private int[] itemCounts;
    public int itemCount;
    public String[] visibleNames;
    public static int[] visibleCounts;
    public int scrollCounter;

    private static PuzzleScreen cachedInstance;

    public static PuzzleScreen getInstance() {
        if (cachedInstance == null) {
            cachedInstance = new PuzzleScreen();
        }
        return cachedInstance;
    }

    public void init(int x, int y) {
        originX = x;
        originY = y;
        // With init(40, 120), leftX is 62, topY is 130 and textWidth is 320 - 124 + 3 = 199, so
        // hints wrap at 189.
        leftX = originX + 26 - 4;
        topY   = originY + 10;
        boardWidth  = 320;
        boardHeight = 130;
        rowHeight = 25;
        textWidth = boardWidth - 2 * leftX + 3;
        // Items must be loaded before labels, since refreshLabels sizes its loop by itemNames and
        // reads itemIds.
        loadItems();
        refreshLabels();
    }

    private void loadItems() {
        int[] ids = collectUnlocked();
        int i = 0;
        // All 15 slots are rewritten, so ids left from an earlier init become -1.
        for (i = 0; i < itemIds.length; i++) {
            if (i < ids.length) {
                itemIds[i] = ids[i];
            } else {
                itemIds[i] = -1;
            }
        }
        itemCount = ids.length;
        // When nothing is unlocked, the arrays and the hint are cleared.
        if (itemCount > 0) {
            itemNames= new String[itemCount];
            itemCounts = new int[itemCount];
        } else {
            itemNames = null;
            itemCounts = null;
            hintLines = null;
        }
        // Each init puts the cursor back on the first item.
        cursorIndex = 0;
    }

    private void refreshLabels() {
        if (itemNames != null) {
            int i;
            for (i = 0; i < itemNames.length; i++) {
                // Padding ids of -1 are skipped.
                if (itemIds[i] >= 0) {
                    itemNames[i] = ScriptPlayer.getInstance().puzzleData.getAltLabel(itemIds[i]);
                    itemCounts[i] = ScriptPlayer.getInstance().puzzleData.getAltValue(itemIds[i]);
                }
            }
            // Item id 12 also shows the remaining count from ItemShopPanel.spareBatteries in its hint.
            if (itemIds[cursorIndex] == 12) {
                hintLines = PuzzleText.wrapText(ScriptPlayer.getInstance().puzzleData.getAltName(itemIds[cursorIndex]) + "剩余数量：" + ItemShopPanel.spareBatteries, textWidth - 10);
            } else {
                hintLines = PuzzleText.wrapText(ScriptPlayer.getInstance().puzzleData.getAltName(itemIds[cursorIndex]), textWidth - 10);
            }
        }
    }

    /**
     * Rebuilds the hint after cursorIndex changes and restarts scrollCounter; on a -1 slot the
     * previous hint stays.
     */
    public void updateHint(){
        scrollCounter = 0;
        if (itemIds[cursorIndex] != -1) {
            if (itemIds[cursorIndex] == 12) {
                hintLines = PuzzleText.wrapText(ScriptPlayer.getInstance().puzzleData.getAltName(itemIds[cursorIndex]) + "剩余数量：" + ItemShopPanel.spareBatteries, textWidth - 10);
            } else {
                hintLines = PuzzleText.wrapText(ScriptPlayer.getInstance().puzzleData.getAltName(itemIds[cursorIndex]), textWidth - 10);
            }
        }
    }

    /**
     * Collects the indices of set flags into a full-size buffer, then copies the first count into
     * an exact-size array. Flags {false, true, false, true} give {1, 3}, and no set flag gives an
     * empty array.
     */
    private int[] collectUnlocked() {
        ScriptPlayer.getInstance();
        int[] all = new int[PuzzleData2.marked.length];
        int count = 0;
        int i = 0;
        for (i = 0; i < PuzzleData2.marked.length; i++) {
            if (PuzzleData2.marked[i]) {
                all[count++] = i;
            }
        }
        int[] result = new int[count];
        for (i = 0; i < count; i++){
            result[i] = all[i];
        }
        return result;
    }

    /**
     * Copies up to count entries starting at cursorIndex, wrapping once past the end; the rest
     * stay null. With four values, cursorIndex 3 and count 2, the result is {v3, v0, null, null}.
     * The single subtraction needs cursorIndex below the length.
     */
    private String[] rotateStrings(String[] values, int count) {
        String[] result = new String[values.length];
        int i;
        i = 0;
        int limit;
        if (values.length > count) {
            limit = count;
        } else {
            limit = values.length;
        }
        i = 0;
        while (i < limit) {
            int source = cursorIndex + i;
            if (source > values.length - 1){
                source -= values.length;
            }
            if (values[source] != null) {
                result[i] = values[source];
            }
            i++;
        }
        return result;
    }

    /**
     * Same rotation as rotateStrings, for ints; unfilled entries stay 0.
     */
    private int[] rotateInts(int[] values, int count) {
        int[] result = new int[values.length];
        int i;
        i = 0;
        int limit;
        if (values.length > count) {
            limit = count;
        } else {
            limit = values.length;
        }
        i = 0;
        while (i < limit) {
            int source = cursorIndex + i;
            if (source > values.length - 1) {
                source -= values.length;
            }
            result[i] = values[source];
            i++;
        }
        return result;
    }

    /**
     * Entry 0, the cursor item, is drawn above the list at topY - count * 10; later non-null
     * entries take one row each at topY + (1 + row) * (rowHeight + 15). Each name gets icon action
     * visibleCounts[i] of animation 72 when that action exists. paint passes count 1, so rotation
     * fills only entry 0 and only the cursor item appears, at y 120 for init(40, 120).
     */
    public void paintList(Graphics graphics, int count) {
        if (itemNames != null) {
            visibleNames = rotateStrings(itemNames, count);
            visibleCounts = rotateInts(itemCounts, count);
            if (itemNames != null) {
                int row = 0;
                for (int i = 0; i < visibleNames.length; i++) {
                    if (row < count){
                        if (i != 0) {
                            row++;
                            if (visibleNames[i] != null) {
                                PuzzleText.drawOutlined(
                                        graphics,
                                        visibleNames[i],
                                        leftX + 50,
                                        topY + (1 + row) * (rowHeight + 15),
                                        0xFFFFFF,
                                        0,
                                        4 | 16);
                                if (visibleCounts[i] < Animation.getAnimation(72).getActionCount()) {
                                    graphics.setClip(0,0,240, 320);
                                    Animation.getAnimation(72).draw(graphics, leftX + 12, topY + 14 + (1 + row) * (rowHeight + 15), visibleCounts[i], 0, 0);
                                }
                            }
                        } else {
                            if (visibleNames != null && visibleNames[i] != null) {
                                PuzzleText.drawOutlined(
                                        graphics,
                                        visibleNames[i],
                                        leftX + 50,
                                        topY - count * 10,
                                        0xFFFFFF,
                                        0,
                                        4 | 16);
                                if (visibleCounts[i] < Animation.getAnimation(72).getActionCount()) {
                                    Animation.getAnimation(72).draw(graphics, leftX + 11, topY -  count * 10  + 12, visibleCounts[i], 0, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lines start yOffset below topY at leftX and are spaced by GraphicsUtil.lineHeight.
     */
    public void paintHint(Graphics g, int yOffset) {
        g.setClip(0,0,320,240);
        if (hintLines != null) {
            for (int i = 0; i < hintLines.length; i++) {
                PuzzleText.drawOutlined(g, hintLines[i], leftX, topY + yOffset + i * GraphicsUtil.lineHeight, 0xFFFFFF, 0, 4 | 16);
            }
        }
    }

    public void paint(Graphics g) {
        g.setClip(0,0,320,240);
        // Phase 0 runs init once and moves on; setting phase back to 0 rebuilds the list on the
        // next paint.
        switch (phase){
            case 0:
                init(40,120);
                phase ++;
                break;
            case 1 :
                // Draws one list entry and the hint 20 below topY.
                paintList(g,1);
                paintHint(g,20);
                break;
        }

    }
    public static boolean isItemSelected(int index) {
        // True only when index is the selected one and EquipPanel.slotLimits at that index differs
        // from EquipPanel.defaultSlotValue.
        if (PuzzleScreen.getInstance().selected == index && EquipPanel.slotLimits[PuzzleScreen.getInstance().selected] != EquipPanel.defaultSlotValue) {
            return true;
        }
        return false;
    }
}
