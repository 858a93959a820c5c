/*
 * Draws a scrolling reel of the visited puzzle entries, each with an icon and a label, plus the
 * wrapped description of the selected entry. init builds slotIndexes from the visited flags in
 * PuzzleData2. loadItems then fills parallel per-item arrays through ScriptPlayer's puzzleData,
 * and rebuildWindows copies a window of four or six entries, placed from focusIndex and
 * PuzzleScreen.selectedRow. Each paint call runs updateScroll, which steps scrollOffset by 10
 * until it reaches plus or minus 50 and then rebuilds the windows, before drawing from the window
 * arrays. The instance, focusIndex, slotIndexes and valueWindow are static and shared.
 */
package game.basic.puzzle;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import app.extend.game.GameScreen;
import app.extend.gameUI.PuzzleScreen;
import rpg.basic.gameUtil.GraphicsUtil;

public class ReelView {
    private static ReelView instance;
    private int screenWidth;
    protected int screenHeight;
    private int areaWidth;
    protected int areaHeight;
    private int topOffset;
    private int centerX;
    private int centerY;
    private String[] wrappedLines;
    /**
     * Holds each item's getCount result, the level id. It feeds valueWindow, where the value 21
     * switches the icon to an animation.
     */
    public int[] itemWidths;
    public String[] titles;
    public String[] subtitles;
    /**
     * Holds getCode results, the level cost. In the window, a value above zero selects sprite
     * frame value minus one; zero or less draws no icon.
     */
    public int[] itemCounts;
    public static int focusIndex;
    /**
     * Maps reel position to list index in ascending order, with -1 past itemTotal. Its 50 entries
     * cap the reel, which is why collectEnabledSlots drops indexes above 49.
     */
    public static int[] slotIndexes = new int[50];
    int lineWidth = 0;
    public int itemTotal;
    public static int textColor = 0x094d9b;
    public static int shadowColor = 0xc0fffe;
    /**
     * Vertical pixel shift added to every drawn row during a scroll animation, ranging from -50 to
     * 50.
     */
    private int scrollOffset = 0;
    public boolean scrollingUp;
    public boolean scrollingDown;
    public boolean changed;
    public boolean dirty;
    public boolean pendingRefresh;
    public String[] titleWindow;
    public String[] subtitleWindow;
    public static int[] valueWindow;
    private int[] countWindow;
    public int rowHeight;
    /**
     * 4 when the window arrays are the full arrays and 6 for the copied reel; 5 exists only inside
     * rebuildWindows.
     */
    public static int windowSize = 4;

    public static ReelView getInstance() {
        if (instance == null) {
            instance = new ReelView();
        }
        return instance;
    }

    public void init(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.areaWidth = 320;
        this.areaHeight = 130;
        this.topOffset = 20;
        this.rowHeight = 42;
        this.centerX = this.screenWidth + 13;
        this.lineWidth = 50;
        this.centerY = this.screenHeight + 5;
        // The order matters: buildSlots allocates the per-item arrays and resets focusIndex,
        // loadItems fills them, and rebuildWindows copies from them.
        buildSlots();
        loadItems();
        rebuildWindows();
    }

    public void loadItems() {
        if (this.titles.length > 0 && this.titles != null) {
            // Runs over all 50 slot positions, but only the first itemTotal hold indexes of 0 or
            // more, so writes stay within the arrays sized by buildSlots.
            for (int idx = 0; idx < slotIndexes.length; idx++) {
                if (slotIndexes[idx] >= 0) {
                    this.titles[idx] = ScriptPlayer.getInstance().puzzleData.getLabel(slotIndexes[idx]);
                    this.itemCounts[idx] = ScriptPlayer.getInstance().puzzleData.getCode(slotIndexes[idx]);
                    this.subtitles[idx] = ScriptPlayer.getInstance().puzzleData.getName(slotIndexes[idx]);
                    this.itemWidths[idx] = ScriptPlayer.getInstance().puzzleData.getCount(slotIndexes[idx]);
                }
            }
            if (this.subtitles != null) {
                // The description is wrapped for focusIndex directly rather than through the
                // window, so selectedRow plays no part here.
                this.wrappedLines = PuzzleText.wrapText(this.subtitles[focusIndex], this.lineWidth);
                return;
            }
            return;
        }
        // With no items there is no description to show.
        this.wrappedLines = null;
    }

    public void refreshWindow() {
        // With four or fewer items the window array is the full array, so selectedRow indexes it
        // directly.
        if (windowSize <= 4) {
            if (this.subtitleWindow != null && this.subtitleWindow.length > 0) {
                this.wrappedLines = PuzzleText.wrapText(this.subtitleWindow[PuzzleScreen.selectedRow], this.lineWidth);
                return;
            }
            return;
        }
        // the six-slot window has one hidden row above the visible ones
        if (this.subtitleWindow != null && this.subtitleWindow.length > 0) {
            this.wrappedLines = PuzzleText.wrapText(this.subtitleWindow[PuzzleScreen.selectedRow + 1], this.lineWidth);
        }
    }

    public void buildSlots() {
        int[] accessible = collectEnabledSlots();
        for (int idx = 0; idx < slotIndexes.length; idx++) {
            if (idx < accessible.length) {
                slotIndexes[idx] = accessible[idx];
            } else {
                slotIndexes[idx] = -1;
            }
        }
        // Example: visited flags set at 2, 5 and 9 give slotIndexes {2, 5, 9, -1, ...} and
        // itemTotal 3.
        this.itemTotal = accessible.length;
        this.titles = new String[this.itemTotal];
        this.subtitles = new String[this.itemTotal];
        this.itemCounts = new int[this.itemTotal];
        this.itemWidths = new int[this.itemTotal];
        accessible = null;
        // A rebuild always resets the focus to the first item.
        focusIndex = 0;
    }

    private int[] collectEnabledSlots() {
        ScriptPlayer.getInstance();
        int[] temp = new int[PuzzleData2.visited.length];
        int cnt = 0;
        ScriptPlayer.getInstance();
        for (int j = 0; j < PuzzleData2.visited.length; j++) {
            ScriptPlayer.getInstance();
            // Indexes are collected in ascending order, and any index above 49 is dropped even
            // when visited.
            if (PuzzleData2.visited[j] && j <= 49) {
                temp[cnt] = j;
                cnt++;
            }
        }
        // temp is sized for the case where every flag is set, so the hits are copied into an array
        // of exact length.
        int[] trimmed = new int[cnt];
        for (int j = 0; j < cnt; j++) {
            trimmed[j] = temp[j];
        }
        temp = null;
        return trimmed;
    }

    public void updateScroll() {
        if (this.titles != null) {
            if (PuzzleScreen.scrolling && this.scrollingUp) {
                // Five calls of 10 pixels take the offset to -50. At that point the window is
                // rebuilt from the current focusIndex and selectedRow, and the offset snaps back
                // to zero.
                scrollOffset -= 10;
                if (scrollOffset <= -50) {
                    rebuildWindows();
                    refreshWindow();
                    scrollOffset = 0;
                    this.scrollingUp = false;
                    this.changed = true;
                    this.dirty = true;
                    // Clearing PuzzleScreen.scrolling ends the animation; only this upward path
                    // also sets dirty.
                    PuzzleScreen.scrolling = false;
                    return;
                }
                return;
            }
            if (PuzzleScreen.scrolling && this.scrollingDown) {
                scrollOffset += 10;
                if (scrollOffset >= 50) {
                    scrollOffset = 0;
                    rebuildWindows();
                    refreshWindow();
                    this.scrollingDown = false;
                    this.changed = true;
                    PuzzleScreen.scrolling = false;
                    return;
                }
                return;
            }
            // With no scroll in progress, a pending refresh re-wraps the description for the
            // current selected row once.
            if (this.pendingRefresh) {
                refreshWindow();
                this.pendingRefresh = false;
            }
        }
    }

    public void rebuildWindows() {
        if (this.titles != null && this.itemCounts != null) {
            // There are three layouts: up to four items use the full arrays, five are expanded to
            // a six-slot reel, and six or more take six entries.
            if (this.itemTotal > 4) {
                if (this.itemTotal >= 6) {
                    // Example: eight items with focusIndex 0 and selectedRow 0 give a start of -1,
                    // wrapped to 7, so the window holds items 7, 0, 1, 2, 3, 4 and slot 1 is the
                    // focused one.
                    windowSize = 6;
                    this.titleWindow = copyTitles(this.titles, windowSize);
                    this.countWindow = copyCounts(this.itemCounts, windowSize);
                    this.subtitleWindow = copyTitles(this.subtitles, windowSize);
                    valueWindow = copyCounts(this.itemWidths, windowSize);
                    return;
                }
                // five items: fill five slots and repeat the first one to get a six-slot reel
                windowSize = 5;
                // The shift helpers write into these window arrays in place, so the arrays must
                // first be allocated with six slots.
                this.titleWindow = new String[6];
                this.countWindow = new int[6];
                this.subtitleWindow = new String[6];
                valueWindow = new int[6];
                this.titleWindow = shiftTitles(this.titles, windowSize);
                this.countWindow = shiftCounts(this.itemCounts, windowSize);
                this.subtitleWindow = shiftSubtitles(this.subtitles, windowSize);
                valueWindow = shiftValues(this.itemWidths, windowSize);
                // Example: five items with focusIndex 0 and selectedRow 0 fill slots 0 to 4 with
                // items 4, 0, 1, 2, 3, and slot 5 repeats item 4.
                this.titleWindow[5] = this.titleWindow[0];
                this.countWindow[5] = this.countWindow[0];
                this.subtitleWindow[5] = this.subtitleWindow[0];
                valueWindow[5] = valueWindow[0];
                windowSize = 6;
                return;
            }
            windowSize = 4;
            // Here the window arrays are the same objects as the per-item arrays, not copies.
            this.titleWindow = this.titles;
            this.countWindow = this.itemCounts;
            this.subtitleWindow = this.subtitles;
            valueWindow = this.itemWidths;
        }
    }

    private String[] shiftTitles(String[] array, int size) {
        for (int idx = 0; idx < size; idx++) {
            // The start is focusIndex minus (selectedRow + 1), so the focused item lands at window
            // index selectedRow + 1. Only one wrap is applied in each direction, which works while
            // the offset stays within one array length of the bounds.
            int index = (focusIndex - (PuzzleScreen.selectedRow + 1)) + idx;
            if (index < 0) {
                index += array.length;
            }
            if (index > array.length - 1) {
                index -= array.length;
            }
            this.titleWindow[idx] = array[index];
        }
        return this.titleWindow;
    }

    /**
     * Uses the same start and single wrap as shiftTitles, writing into countWindow in place.
     */
    private int[] shiftCounts(int[] arr, int size) {
        for (int idx = 0; idx < size; idx++) {
            int position = (focusIndex - (PuzzleScreen.selectedRow + 1)) + idx;
            if (position < 0) {
                position += arr.length;
            }
            if (position > arr.length - 1) {
                position -= arr.length;
            }
            this.countWindow[idx] = arr[position];
        }
        return this.countWindow;
    }

    /**
     * Uses the same start and single wrap as shiftTitles, writing into the static valueWindow in
     * place.
     */
    private int[] shiftValues(int[] data, int count) {
        for (int idx = 0; idx < count; idx++) {
            int offset = (focusIndex - (PuzzleScreen.selectedRow + 1)) + idx;
            if (offset < 0) {
                offset += data.length;
            }
            if (offset > data.length - 1) {
                offset -= data.length;
            }
            valueWindow[idx] = data[offset];
        }
        return valueWindow;
    }

    /**
     * Uses the same start and single wrap as shiftTitles, writing into subtitleWindow in place.
     */
    private String[] shiftSubtitles(String[] names, int count) {
        for (int idx = 0; idx < count; idx++) {
            int cursor = (focusIndex - (PuzzleScreen.selectedRow + 1)) + idx;
            if (cursor < 0) {
                cursor += names.length;
            }
            if (cursor > names.length - 1) {
                cursor -= names.length;
            }
            this.subtitleWindow[idx] = names[cursor];
        }
        return this.subtitleWindow;
    }

    private String[] copyTitles(String[] src, int len) {
        // The result is as long as the source, but only its first len entries are filled; the rest
        // stay null, and paintItems reads only windowSize of them.
        String[] result = new String[src.length];
        for (int idx = 0; idx < len; idx++) {
            int offset = (focusIndex - (PuzzleScreen.selectedRow + 1)) + idx;
            if (offset < 0) {
                offset += src.length;
            }
            if (offset > src.length - 1) {
                offset -= src.length;
            }
            result[idx] = src[offset];
        }
        return result;
    }

    private int[] copyCounts(int[] source, int len) {
        // Only the first len entries are filled; the rest stay 0.
        int[] output = new int[source.length];
        for (int idx = 0; idx < len; idx++) {
            int pos = (focusIndex - (PuzzleScreen.selectedRow + 1)) + idx;
            if (pos < 0) {
                pos += source.length;
            }
            if (pos > source.length - 1) {
                pos -= source.length;
            }
            output[idx] = source[pos];
        }
        return output;
    }

    public void paintItems(Graphics g) {
        // Each paint advances any scroll animation before drawing.
        updateScroll();
        switch (windowSize) {
            // In the four-item layout, window index i draws at row i.
            case 4:
                if (this.titleWindow != null) {
                    for (int i = 0; i < this.titleWindow.length; i++) {
                        // Items whose count is zero or less get a label but no icon.
                        if (this.countWindow != null && this.countWindow[i] > 0) {
                            int offset = -20;
                            g.setClip(0, 37, 320, 160);
                            // An item whose value is 21 draws an animation chosen by
                            // GameScreen.assetVariant instead of a sprite frame.
                            if (valueWindow[i] == 21) {
                                if (GameScreen.assetVariant == 2) {
                                    Animation.getAnimation(55).draw(g, offset + 64 + 4, (36 + this.scrollOffset + (i * GameScreen.itemSpriteA.getRegionHeight(0))) + 28, 1, 0, 0);
                                } else {
                                    Animation.getAnimation(70).draw(g, offset + 64 + 4, (40 + this.scrollOffset + (i * GameScreen.itemSpriteA.getRegionHeight(0))) + 28, 5, 0, 0);
                                }
                            } else {
                                // The sprite frame is count minus one, so a count of 3 draws frame
                                // 2.
                                GameScreen.itemSpriteA.draw(g, offset + 64 - 6, 36 + this.scrollOffset + (i * GameScreen.itemSpriteA.getRegionHeight(this.countWindow[i] - 1)), this.countWindow[i] - 1, 0);
                            }
                        }
                        // The label clip is four rows tall, which is 4 * 42 = 168 pixels after
                        // init.
                        g.setClip(0, 35, 320, 4 * this.rowHeight);
                        drawLabel(g, this.titleWindow[i], i);
                    }
                    return;
                }
                return;
            // In the six-slot layout, window index i2 draws at row i2 - 1. This puts index 0's
            // label above the clip at row -1, ready to scroll in, and index 5 just below the
            // fourth row.
            case 6:
                if (this.titleWindow != null) {
                    for (int i2 = 0; i2 < windowSize; i2++) {
                        if (this.countWindow != null && this.countWindow[i2] > 0) {
                            int offset2 = -20;
                            g.setClip(0, 37, 320, 160);
                            if (valueWindow[i2] == 21) {
                                if (GameScreen.assetVariant == 2) {
                                    Animation.getAnimation(55).draw(g, offset2 + 64 + 4, 37 + this.scrollOffset + ((i2 - 1) * GameScreen.itemSpriteA.getRegionHeight(0)) + 28, 1, 0, 0);
                                } else {
                                    Animation.getAnimation(70).draw(g, offset2 + 64 + 4, (40 + this.scrollOffset + ((i2 - 1) * GameScreen.itemSpriteA.getRegionHeight(0))) + 28, 5, 0, 0);
                                }
                            } else {
                                GameScreen.itemSpriteA.draw(g, offset2 + 64 - 6, 37 + this.scrollOffset + ((i2 - 1) * GameScreen.itemSpriteA.getRegionHeight(this.countWindow[i2] - 1)), this.countWindow[i2] - 1, 0);
                            }
                        }
                        g.setClip(0, 35, 320, (4 * this.rowHeight) - 1);
                        drawLabel(g, this.titleWindow[i2], i2 - 1);
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void drawLabel(Graphics g, String text, int row) {
        int adjX = -30;
        // labels longer than five characters are split over two lines
        if (text == null || text.length() > 5) {
            if (text != null) {
                // Example: "ABCDEFG" draws "ABCDE" on the first line and "FG" one line height
                // lower; 4 | 16 is Graphics.LEFT | Graphics.TOP.
                PuzzleText.drawShadowed(g, text.substring(0, 5), adjX + 160 - 10, 34 + this.scrollOffset + (this.rowHeight * row), textColor, shadowColor, 4 | 16);
                PuzzleText.drawShadowed(g, text.substring(5, text.length()), adjX + 160 - 10, 33 + GraphicsUtil.lineHeight + this.scrollOffset + (this.rowHeight * row), textColor, shadowColor, 4 | 16);
                return;
            }
            // A null text draws nothing.
            return;
        }
        // A short label sits 8 pixels lower (42 versus 34) than the first line of a split one.
        PuzzleText.drawShadowed(g, text.substring(0), adjX + 160 - 10, 42 + this.scrollOffset + (this.rowHeight * row), textColor, shadowColor, 4 | 16);
    }

    public void paintLines(Graphics g) {
        int textX = 230;
        int startY = 35;
        // Resets the clip to the full 320 by 240 area, which paintItems left narrowed.
        g.setClip(0, 0, 320, 240);
        if (this.wrappedLines != null) {
            for (int i = 0; i < this.wrappedLines.length; i++) {
                // Lines are spaced one pixel tighter than GraphicsUtil.lineHeight.
                PuzzleText.drawOutlined(g, this.wrappedLines[i], textX, startY + (i * (GraphicsUtil.lineHeight - 1)), 0, 0, 4 | 16);
            }
        }
    }

    public void paint(Graphics g) {
        // Items are drawn first, so the description text is painted over them after the clip is
        // reset.
        paintItems(g);
        paintLines(g);
    }
}
