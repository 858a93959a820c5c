/*
 * Builds a scrolling list from the main flags of StoryScene's flagData. init gathers the set flags
 * with index 0 to 49 into slots, copies each one's name, level, text and kind, and wraps the
 * selected text. updateWindow turns these into visible arrays: lists of four or fewer are shown as
 * they are, and longer ones get a six-row window rotated around selected and
 * ItemScreen.selectedIndex. paint moves that window by 10 pixels per call while ItemScreen.atLimit
 * and a scroll direction are set, rebuilds it after 50 pixels, then draws row icons, names and the
 * wrapped description. selected, visibleCount, visibleLevels and highlightColor are static and
 * shared with other code.
 */
package app.resource;

import detective.engine.Screen;
import gfx.sprite.anim.AnimationData;
import javax.microedition.lcdui.Graphics;
import app.extend.game.GameScreen;
import pzg.extend.screen.ItemScreen;

public final class MenuScreen {
    private static MenuScreen instance;
    private static int textColor;
    public static int selected;
    public static int highlightColor;
    /**
     * Kind of each visible row; in paint a value of 21 draws an animation in place of a sprite
     * frame.
     */
    public static int[] visibleLevels;
    public static int visibleCount;
    /**
     * Thirty slots holding flag indices, with -1 marking an empty slot.
     */
    private static int[] slots;
    public String[] names;
    private String[] values;
    private int[] levels;
    private String[] wrapped;
    private int textX;
    private int wrapWidth;
    private int[] counts;
    private String[] visibleNames;
    private String[] visibleValues;
    private int[] visibleExtras;
    private int size;
    private int topY;
    private int rowHeight;
    private int scrollOffset;
    private int rowStep;
    public boolean scrollingUp;
    public boolean scrollingDown;
    public boolean needsRefresh;

    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        return instance;
    }

    public MenuScreen() {
        wrapWidth = 0;
        scrollOffset = 0;
    }

    /**
     * The layout fixes textX at 36, so wrapWidth is 240 - 72 = 168 pixels.
     */
    public final void init(int x, int y) {
        topY = 26;
        rowHeight = 100;
        rowStep = 42;
        textX = topY + 10;
        wrapWidth = 240 - (textX << 1);
        int[] array = new int[StoryScene.getInstance().flagData.getFlags().length];
        int index = 0;
        for (int i = 0; i < StoryScene.getInstance().flagData.getFlags().length; i++) {
            // Only set flags with index 0 to 49 qualify.
            if (StoryScene.getInstance().flagData.getFlags()[i] && i <= 49) {
                array[index++] = i;
            }
        }
        // Trims the candidate array to the number of flags found.
        int[] found = new int[index];
        for (int j = 0; j < index; j++) {
            found[j] = array[j];
        }
        array = found;
        // The first 30 found fill slots in order and the rest become -1; any flags found beyond 30
        // are dropped.
        for (int k = 0; k < slots.length; k++) {
            if (k < array.length) {
                slots[k] = array[k];
            } else {
                slots[k] = -1;
            }
        }
        // size never exceeds 30, and slots[i] >= 0 exactly when i < size, so the fill loop below
        // stays inside the arrays.
        this.size = Math.min(array.length, slots.length);
        this.names = new String[this.size];
        this.values = new String[this.size];
        this.levels = new int[this.size];
        this.counts = new int[this.size];
        selected = 0;
        if (this.names.length > 0 && this.names != null) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] >= 0) {
                    this.names[i] = StoryScene.getInstance().flagData.getNameA(slots[i]);
                    this.levels[i] = StoryScene.getInstance().flagData.getCount(slots[i]);
                    this.values[i] = StoryScene.getInstance().flagData.getTextA(slots[i]);
                    this.counts[i] = StoryScene.getInstance().flagData.getKind(slots[i]);
                }
            }
            if (this.values != null) {
                // selected was reset to 0 just above, so this wraps the first entry's text.
                this.wrapped = TextUtil.wrap(this.values[selected], this.wrapWidth);
            }
        } else {
            this.wrapped = null;
        }
        this.updateWindow();
    }

    private void refreshWrap() {
        // In a list of four or fewer rows, row n on screen is array index n; the six-row window
        // keeps one lead row above the screen, so the index shifts by one.
        if (visibleCount <= 4) {
            if (this.visibleValues != null && this.visibleValues.length > 0) {
                this.wrapped = TextUtil.wrap(this.visibleValues[ItemScreen.selectedIndex], this.wrapWidth);
            }
        } else if (this.visibleValues != null && this.visibleValues.length > 0) {
            this.wrapped = TextUtil.wrap(this.visibleValues[ItemScreen.selectedIndex + 1], this.wrapWidth);
        }
    }

    private void updateWindow() {
        if (this.names == null || this.levels == null) {
            return;
        }
        // With four or fewer entries the source arrays are shared without copying, and paint loops
        // over their real length.
        if (this.size <= 4) {
            visibleCount = 4;
            this.visibleNames = this.names;
            this.visibleExtras = this.levels;
            this.visibleValues = this.values;
            visibleLevels = this.counts;
        } else if (this.size < 6) {
            visibleCount = 5;
            this.visibleNames = new String[6];
            this.visibleExtras = new int[6];
            this.visibleValues = new String[6];
            visibleLevels = new int[6];
            // Fill the first five rows, then repeat the first row as the sixth.
            System.arraycopy(this.rotateStrings(this.names, visibleCount), 0, this.visibleNames, 0, visibleCount);
            System.arraycopy(this.rotateInts(this.levels, visibleCount), 0, this.visibleExtras, 0, visibleCount);
            System.arraycopy(this.rotateStrings(this.values, visibleCount), 0, this.visibleValues, 0, visibleCount);
            System.arraycopy(this.rotateInts(this.counts, visibleCount), 0, visibleLevels, 0, visibleCount);
            this.visibleNames[5] = this.visibleNames[0];
            this.visibleExtras[5] = this.visibleExtras[0];
            this.visibleValues[5] = this.visibleValues[0];
            visibleLevels[5] = visibleLevels[0];
            visibleCount = 6;
        } else {
            // For six or more entries the rotated arrays keep the source length, but only the
            // first six are filled and drawn.
            visibleCount = 6;
            this.visibleNames = this.rotateStrings(this.names, visibleCount);
            this.visibleExtras = this.rotateInts(this.levels, visibleCount);
            this.visibleValues = this.rotateStrings(this.values, visibleCount);
            visibleLevels = this.rotateInts(this.counts, visibleCount);
        }
    }

    /**
     * Row i takes source index selected - (selectedIndex + 1) + i, wrapped once in either
     * direction. Example: selected 0, selectedIndex 0, length 7 gives start -1, which wraps to 6,
     * so the rows are 6, 0, 1, 2, 3, 4.
     */
    private String[] rotateStrings(String[] source, int count) {
        String[] array = new String[source.length];
        for (int i = 0; i < count; i++) {
            int index;
            if ((index = selected - (ItemScreen.selectedIndex + 1) + i) < 0) {
                index += source.length;
            }
            if (index > source.length - 1) {
                index -= source.length;
            }
            array[i] = source[index];
        }
        return array;
    }

    private int[] rotateInts(int[] source, int count) {
        int[] rotated = new int[source.length];
        for (int j = 0; j < count; j++) {
            int index;
            if ((index = selected - (ItemScreen.selectedIndex + 1) + j) < 0) {
                index += source.length;
            }
            if (index > source.length - 1) {
                index -= source.length;
            }
            rotated[j] = source[index];
        }
        return rotated;
    }

    /**
     * Names of at most five characters go on one line at y 57; longer names break after five
     * characters into two lines. Anchor 20 is TOP plus LEFT in MIDP Graphics.
     */
    private void drawName(Graphics graphics, String s, int i) {
        if (s != null && s.length() <= 5) {
            TextUtil.drawOutlinedFont(graphics, s.substring(0), 110, 57 + this.scrollOffset + i * this.rowStep, textColor, highlightColor, 20);
        } else if (s != null) {
            TextUtil.drawOutlinedFont(graphics, s.substring(0, 5), 110, 47 + this.scrollOffset + i * this.rowStep, textColor, highlightColor, 20);
            TextUtil.drawOutlinedFont(graphics, s.substring(5, s.length()), 110, 46 + Screen.lineHeight + this.scrollOffset + i * this.rowStep, textColor, highlightColor, 20);
        }
    }

    public final void paint(Graphics graphics) {
        if (this.names != null) {
            // The offset drops by 10 per paint; after five paints it reaches -50, the window is
            // rebuilt before refreshWrap reads it, and the offset returns to 0.
            if (ItemScreen.atLimit && this.scrollingUp) {
                this.scrollOffset -= 10;
                if (this.scrollOffset <= -50) {
                    this.updateWindow();
                    this.refreshWrap();
                    this.scrollOffset = 0;
                    this.scrollingUp = false;
                    ItemScreen.atLimit = false;
                }
            } else if (ItemScreen.atLimit && this.scrollingDown) {
                // The offset is reset before the rebuild here; either order leaves the same state
                // for the next paint.
                this.scrollOffset += 10;
                if (this.scrollOffset >= 50) {
                    this.scrollOffset = 0;
                    this.updateWindow();
                    this.refreshWrap();
                    this.scrollingDown = false;
                    ItemScreen.atLimit = false;
                }
            } else if (this.needsRefresh) {
                this.refreshWrap();
                this.needsRefresh = false;
            }
        }
        switch (visibleCount) {
            case 4:
                if (this.visibleNames != null) {
                    for (int i = 0; i < this.visibleNames.length; i++) {
                        // A level above zero draws an icon with sprite frame level - 1.
                        if (this.visibleExtras != null && this.visibleExtras[i] > 0) {
                            graphics.setClip(0, 48 + 2, 240, 160);
                            if (visibleLevels[i] == 21) {
                                // Kind 21 rows draw animation 55 or 70, chosen by
                                // GameScreen.difficulty.
                                if (GameScreen.difficulty == 2) {
                                    AnimationData.get(55).draw(graphics, 52, 49 + this.scrollOffset + i * GameScreen.spriteA.frameHeight(0) + 28, 1, 0, 0);
                                } else {
                                    AnimationData.get(70).draw(graphics, 52, 53 + this.scrollOffset + i * GameScreen.spriteA.frameHeight(0) + 28, 5, 0, 0);
                                }
                            } else {
                                GameScreen.spriteA.drawFrame(graphics, 42, 49 + this.scrollOffset + i * GameScreen.spriteA.frameHeight(this.visibleExtras[i] - 1), this.visibleExtras[i] - 1, 0);
                            }
                        }
                        // Names are clipped to a band four rows tall starting at y 48.
                        graphics.setClip(0, 48, 240, 4 * this.rowStep);
                        this.drawName(graphics, this.visibleNames[i], i);
                    }
                    break;
                }
                break;
            // Each row is drawn one step higher (i - 1), so row 0 sits above the clip band and
            // scrolls into view.
            case 6:
                if (this.visibleNames != null) {
                    for (int i = 0; i < visibleCount; i++) {
                        if (this.visibleExtras != null && this.visibleExtras[i] > 0) {
                            graphics.setClip(0, 48 + 2, 240, 160);
                            if (visibleLevels[i] == 21) {
                                if (GameScreen.difficulty == 2) {
                                    AnimationData.get(55).draw(graphics, 52, 50 + this.scrollOffset + (i - 1) * GameScreen.spriteA.frameHeight(0) + 28, 1, 0, 0);
                                } else {
                                    AnimationData.get(70).draw(graphics, 52, 53 + this.scrollOffset + (i - 1) * GameScreen.spriteA.frameHeight(0) + 28, 5, 0, 0);
                                }
                            } else {
                                GameScreen.spriteA.drawFrame(graphics, 42, 50 + this.scrollOffset + (i - 1) * GameScreen.spriteA.frameHeight(this.visibleExtras[i] - 1), this.visibleExtras[i] - 1, 0);
                            }
                        }
                        graphics.setClip(0, 48, 240, 4 * this.rowStep - 1);
                        this.drawName(graphics, this.visibleNames[i], i - 1);
                    }
                    break;
                }
                break;
        }
        // The description starts 3 pixels left of the name column, at x 33.
        int n = this.textX - 3;
        graphics.setClip(0, 0, 240, 320);
        if (this.wrapped != null) {
            for (int j = 0; j < this.wrapped.length; j++) {
                // An outline colour of 0 makes drawOutlined skip the outline and fill in colour 0;
                // the lines start at y 231, spaced lineHeight - 1 apart.
                TextUtil.drawOutlined(graphics, this.wrapped[j], n, 231 + j * (Screen.lineHeight - 1), 0, 0, 20);
            }
        }
    }

    static {
        selected = 0;
        visibleCount = 4;
        slots = new int[30];
        textColor = 609691;
        highlightColor = 12648446;
    }
}
