/*
 * Builds and draws a scrolling list of the entries flagged in GameScene.enabled, each with a name,
 * an icon frame from animation 72 picked by its count, and a wrapped description. render works in
 * two phases: state 0 sets the layout, gathers the enabled ids into itemIds, fills labels and
 * values from the StoryScene flag data, resets offset and wraps the first description, then moves
 * to state 1. In state 1 every call draws up to three entries starting at offset, then the
 * description lines. The description changes only through loadLines or another state-0 rebuild.
 */
package app.resource;

import javax.microedition.lcdui.Graphics;

import engine.graphics.animation.AnimationData;
import platform.ui.text.TextMetrics;
import pzg.extend.screen.EquipScreen;
import pzg.extend.screen.ShopScreen;

/**
 * Used as one shared instance from getInstance; offset, itemIds and itemValues are static, so they
 * are shared no matter how many instances exist.
 */
public final class MenuScreen2 {
    private static MenuScreen2 instance;
    /**
     * Only read by isSelectable, which compares it with id 12.
     */
    public int selectedIndex = -1;
    /**
     * 0 means the list must be rebuilt on the next render; 1 means draw. No other value is
     * handled, and only a state-0 render moves it on, so a rebuild needs this set back to 0.
     */
    public int state;
    /**
     * Index of the entry drawn first, above the text area, and of the description in lines. It
     * must stay below count, because drawLabels wraps an index only once.
     */
    public static int offset;
    private String[] labels;
    private int[] values;
    private String[] lines;
    private String[] itemNames;
    /**
     * Holds at most 15 ids. Slots past the current count hold -1 after a build.
     */
    private static int[] itemIds = new int[15];
    /**
     * Values of the entries drawn by the last drawLabels call, in the same order as itemNames;
     * slots past the third stay 0.
     */
    public static int[] itemValues;
    /**
     * Number of enabled entries found by the last rebuild.
     */
    public int count;
    private int left;
    private int top;
    private int width;
    private int height;
    private int textX;
    private int textY;
    private int lineHeight;

    public static MenuScreen2 getInstance() {
        if (instance == null) {
            instance = new MenuScreen2();
        }
        return instance;
    }

    /**
     * Rebuilds the description for the entry at offset. Id 12 also gets a suffix and
     * ShopScreen.spareBatteries appended.
     */
    public final void loadLines() {
        // An id of -1 marks an empty slot; lines is then left as it was. The wrap width is width -
        // 10, which is 133 after the state-0 layout and -10 before any render.
        if (itemIds[offset] != -1) {
            if (itemIds[offset] == 0xC) {
                this.lines = TextUtil.wrap(StoryScene.getInstance().flagData.getTextB(itemIds[offset]) + "\u5269\u4f59\u6570\u91cf\uff1a" + ShopScreen.spareBatteries, this.width - 10);
                return;
            }
            this.lines = TextUtil.wrap(StoryScene.getInstance().flagData.getTextB(itemIds[offset]), this.width - 10);
        }
    }

    private void drawLabels(Graphics g, int total) {
        if (this.labels != null) {
            // rotate the lists so that the entry at offset comes first, keeping at most 3
            String[] items = this.labels;
            // With 5 labels and offset 4, the window holds entries 4, 0 and 1; the other window
            // slots stay null and are skipped when drawing.
            int visible = 3;
            String[] window = new String[items.length];
            int copyCount = items.length > visible ? visible : items.length;
            for (int i = 0; i < copyCount; i++) {
                int idx = offset + i;
                // One subtraction is enough only while offset is below the array length.
                if (idx > items.length - 1) {
                    idx -= items.length;
                }
                if (items[idx] != null) {
                    window[i] = items[idx];
                }
            }
            this.itemNames = window;
            // Builds the matching window of counts in the same rotated order, so itemValues[i]
            // belongs to itemNames[i].
            int[] tmpVals = this.values;
            int[] valueWindow = new int[tmpVals.length];
            copyCount = tmpVals.length > visible ? visible : tmpVals.length;
            for (int i = 0; i < copyCount; i++) {
                int idx = offset + i;
                if (idx > tmpVals.length - 1) {
                    idx -= tmpVals.length;
                }
                valueWindow[i] = tmpVals[idx];
            }
            itemValues = valueWindow;
            if (this.labels != null) {
                int row = 0;
                for (int i = 0; i < this.itemNames.length; i++) {
                    // The check comes before the increment, so row reaches 3 at most, but only the
                    // first three window slots can hold names.
                    if (row < 3) {
                        if (i != 0) {
                            row++;
                            if (this.itemNames[i] != null) {
                                // Rows are 40 pixels apart with the state-0 layout: row 1 lands at
                                // y 235 and row 2 at y 275.
                                TextUtil.drawOutlined(g, this.itemNames[i], this.textX + 50, this.textY + (row + 1) * (this.lineHeight + 15), 0xFFFFFF, 0, 20);
                                // The count is used as the frame index, so an icon is drawn only
                                // when a frame with that number exists.
                                if (itemValues[i] < AnimationData.getAnimation(72).count()) {
                                    g.setClip(0, 0, 240, 320);
                                    AnimationData.getAnimation(72).draw(g, this.textX + 12, this.textY + 14 + (row + 1) * (this.lineHeight + 15), itemValues[i], 0, 0);
                                }
                            }
                        } else if (this.itemNames != null) {
                            // the selected entry is drawn above the text area
                            if (this.itemNames[i] != null) {
                                TextUtil.drawOutlined(g, this.itemNames[i], this.textX + 50, this.textY - 30, 0xFFFFFF, 0, 20);
                                if (itemValues[i] < AnimationData.getAnimation(72).count()) {
                                    // With the state-0 layout the top entry sits at y 125 and its
                                    // icon at y 137.
                                    AnimationData.getAnimation(72).draw(g, this.textX + 11, this.textY - 30 + 12, itemValues[i], 0, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void drawLines(Graphics g, int unused) {
        g.setClip(0, 0, 240, 320);
        if (this.lines != null) {
            for (int i = 0; i < this.lines.length; i++) {
                // Spacing comes from TextMetrics.lineHeight, not from this.lineHeight, which only
                // spaces the list rows.
                TextUtil.drawOutlined(g, this.lines[i], this.textX, this.textY + i * TextMetrics.lineHeight, 0xFFFFFF, 0, 20);
            }
        }
    }

    public final void render(Graphics g) {
        int visibleIndex;
        g.setClip(0, 0, 240, 320);
        switch (this.state) {
            case 0:
                // With these values textX is 50, textY is 155 and width is 240 - 100 + 3 = 143.
                this.left = 30;
                this.top = 160;
                this.textX = this.left + 20;
                this.textY = this.top - 5;
                this.height = 240;
                this.lineHeight = 25;
                this.width = this.height - 2 * this.textX + 3;
                // collect the ids of all enabled entries
                StoryScene.getInstance();
                // tempIds is sized for the worst case where every flag is set; the loop packs the
                // enabled indices to its front, so flags true, false, true give ids 0 and 2.
                int[] tempIds = new int[GameScene.enabled.length];
                visibleIndex = 0;
                for (int i = 0; i < GameScene.enabled.length; i++) {
                    StoryScene.getInstance();
                    if (GameScene.enabled[i]) {
                        tempIds[visibleIndex] = i;
                        visibleIndex++;
                    }
                }
                int[] tmpIds = new int[visibleIndex];
                for (int i = 0; i < visibleIndex; i++) {
                    tmpIds[i] = tempIds[i];
                }
                // Ids past the enabled count are set to -1 so that old ids from an earlier build
                // are not left behind.
                for (int i = 0; i < itemIds.length; i++) {
                    if (i < tmpIds.length) {
                        itemIds[i] = tmpIds[i];
                    } else {
                        itemIds[i] = -1;
                    }
                }
                this.count = tmpIds.length;
                // With no enabled entry, labels, values and lines are cleared and nothing is
                // listed.
                if (this.count > 0) {
                    this.labels = new String[this.count];
                    this.values = new int[this.count];
                } else {
                    this.labels = null;
                    this.values = null;
                    this.lines = null;
                }
                // Rebuilding always returns the list to its first entry.
                offset = 0;
                if (this.labels != null) {
                    for (int i = 0; i < this.labels.length; i++) {
                        // The -1 check skips empty slots in itemIds.
                        if (itemIds[i] >= 0) {
                            this.labels[i] = StoryScene.getInstance().flagData.getNameB(itemIds[i]);
                            this.values[i] = StoryScene.getInstance().flagData.getCountB(itemIds[i]);
                        }
                    }
                    // Same description building as loadLines, done here for the entry at offset 0.
                    if (itemIds[offset] == 0xC) {
                        this.lines = TextUtil.wrap(StoryScene.getInstance().flagData.getTextB(itemIds[offset]) + "\u5269\u4f59\u6570\u91cf\uff1a" + ShopScreen.spareBatteries, this.width - 10);
                    } else {
                        this.lines = TextUtil.wrap(StoryScene.getInstance().flagData.getTextB(itemIds[offset]), this.width - 10);
                    }
                }
                // Moves to the draw phase, so the rebuild runs once and not on every frame.
                this.state++;
                break;
            case 1:
                drawLabels(g, 3);
                drawLines(g, 0);
                break;
            default:
                break;
        }
    }

    /**
     * True only while selectedIndex is 12 and EquipScreen.slotIds[12] differs from
     * EquipScreen.slotCount; every other index gives false.
     */
    public static boolean isSelectable(int unused) {
        boolean selectable = false;
        if (getInstance().selectedIndex == 0xC) {
            if (EquipScreen.slotIds[getInstance().selectedIndex] != EquipScreen.slotCount) {
                selectable = true;
            }
        }
        return selectable;
    }
}
