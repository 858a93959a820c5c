/*
 * Runs a single shared dialog in one of three modes, chosen by state and driven by render once per
 * frame. State 0 types out text page by page as a tick count grows, and a key moves it on. State 1
 * shows a centred grey banner with wrapped lines, an optional looping animation and a loading
 * indicator. State 2 lists options. open sets up state 0, openWithAnimation sets up state 1, and
 * each mode ends by calling fireUpdate on the callback that getInstance installs. The box layout
 * is computed once, in the private constructor.
 */
package pzg.extend.gameUtil;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.input.Input;

import app.extend.game.CampusScene;
import app.extend.game.GameFlow;

import rpg.basic.gameUtil.Callback;
import rpg.basic.gameUtil.CallbackHolder;
import rpg.basic.gameUtil.GraphicsUtil;

public class TextDialog extends CallbackHolder {

    public int state;

    public static TextDialog instance;

    private int textX;

    private int optionSpacing;

    private String[] optionTexts;

    private int screenWidth;

    private int optionCount;

    private int bannerHeight;

    private int textCenterX;

    private int tick;

    private int textY;

    private int startX;

    public int boxY;

    private int centerX;

    private int optionY;

    private int bannerY;

    private int timeoutCounter;

    private boolean waitForKey;

    private Animation animation;

    private int animIndex;

    private int animTick;

    private String[] wrappedLines;

    private int boxX;

    private int baseY;

    private int optionX;

    private int sourceId;

    private int textStyle;

    private int lastSourceId;

    private int paddingTop;

    public int boxHeight;

    private boolean keysDisabled;

    private int linesPerPage;

    private int iconIndex;

    private int pageIndex;

    private int displayTime;

    private boolean pageDone;

    private int slideX;

    private int pageCount;

    private int boxWidth;

    private int textWidth;

    private int charsPerLine;

    private String name;

    private String[] pages = new String[100];

    private int bannerTop;

    /**
     * lastSourceId starts at -1, so the first open counts as a new source unless its sourceId is
     * -1.
     */
    private TextDialog() {
        this.lastSourceId = -1;
        this.timeoutCounter = 0;
        this.waitForKey = false;
        initState();
    }

    private final void initState() {
        initLayout();
        initPositions();
    }

    /**
     * Every mode draws first and then reads input, the same order SelectionMenu uses.
     */
    public final void render(Graphics g) {
        switch (this.state) {
            case 0:
                drawDialog(g);
                updateText();
                break;

            case 1:
                drawAnimated(g);                                    
                updateBanner();
                break;

            case 2:
                drawOptions(g);
                updateClose();
                break;
        }

    }

    /**
     * Each call replaces the callback, so only the latest caller is notified.
     */
    public static final TextDialog getInstance(Callback listener) {
        if (instance == null) {
            instance = new TextDialog();
        }
        instance.setCallback(listener);
        return instance;
    }

    /**
     * iconIndex changes only when sourceId is positive; otherwise it keeps the previous value.
     * name is trimmed, so it must not be null.
     */
    public final void open(int sourceId, String name, String message, int sourceType, int optionIndex) {
        this.state = 0;
        this.textX = 25;
        // With smallCharWidth 6, each line holds (320 - 50) / 6 = 45 characters. splitPages below
        // depends on this value being set first.
        this.charsPerLine = (320 - this.textX * 2) / GraphicsUtil.smallCharWidth;
        this.sourceId = sourceId;
        this.name = name.trim();
        this.bannerTop = this.boxY - 2;
        // The width comes from the untrimmed name, so any surrounding spaces widen it.
        this.textWidth = name.length() * GraphicsUtil.smallCharWidth + 10;
        if (this.sourceId > 0) {
            this.iconIndex = sourceType;
        }
        // Options 1 and 2 use style 2, options 3 and 4 use style 4, and any other value style 0.
        switch (optionIndex) {
            case 1:
            case 2:
                this.textStyle = 2;
                this.startX = 320 - this.textWidth;
                // isSameSource also records the current source, so each branch calls it exactly
                // once. slideX is reset only when the speaker changes, and consecutive lines from
                // the same source keep their slide position.
                if (!isSameSource()) {
                    this.slideX = 0;
                }
                break;

            case 3:
            case 4:
                this.textStyle = 4;
                this.startX = 5;
                if (!isSameSource()) {
                    this.slideX = 320;
                }
                break;

            default:
                this.textStyle = 0;
                this.startX = 320 - this.textWidth;
                if (!isSameSource()) {
                    this.slideX = 0;
                }
                break;
        }

        // Pages are cut using the charsPerLine computed above, then page 0 is shown. Clearing
        // input drops the key that opened the dialog, and auto mode is switched off so keys
        // advance the pages.
        splitPages(message);
        firstPage();
        clearInput();
        setAutoMode(false);
    }

    // Remembers the current source and tells whether it was also the previous one
    private boolean isSameSource() {
        int prev = this.lastSourceId;
        this.lastSourceId = this.sourceId;
        return prev == this.sourceId;
    }

    /**
     * Cuts the text into pages of charsPerLine * linesPerPage characters; the pages array holds at
     * most 100. With 60 per page, 130 characters give pages of 60, 60 and 10. Empty text still
     * gives one empty page.
     */
    private final void splitPages(String text) {
        String parsed = DrawUtil.parse(text);
        this.pageCount = 0;
        int totalLen = parsed.length();
        int maxChars = this.charsPerLine * this.linesPerPage;
        int start = 0;
        do {
            int end = Math.min(start + maxChars, totalLen);
            this.pages[this.pageCount++] = parsed.substring(start, end);
            start = end;
        } while (start < totalLen);
    }

    private final void firstPage() {
        // Starting at -1 means nextPage lands on page 0 with tick 0.
        this.pageIndex = -1;
        nextPage();
    }

    private final void nextPage() {
        this.pageIndex++;
        this.tick = 0;
        this.pageDone = false;
    }

    /**
     * When enabled, updateText still advances tick but ignores every key.
     */
    public final void setAutoMode(boolean enabled) {
        this.keysDisabled = enabled;
    }

    /**
     * With 3 pages this is true on pages 0 and 1 and false on page 2, where a key press fires the
     * update instead.
     */
    private final boolean hasMorePages() {
        return this.pageIndex < this.pageCount - 1;
    }

    private final void initLayout() {
        try {
            this.displayTime = 80;
            int margin = 2;
            // The box is 2 * lineHeight + 9 pixels tall and sits at the bottom of the screen. With
            // lineHeight 12 it is 33 high at y 207, and textY is 209.
            int textHeight = GraphicsUtil.lineHeight * 2 + 3 * 2 + margin * 2 + 2 - 3;
            int margin_h = 0;
            this.boxHeight = textHeight;
            this.boxY = 240 - this.boxHeight;
            this.boxWidth = 320 - margin_h * 2;
            this.boxX = margin_h;
            this.linesPerPage = (this.boxHeight - this.paddingTop - 4) / GraphicsUtil.lineHeight;
            this.textY = this.boxY + margin;
            this.paddingTop = GraphicsUtil.lineHeight + 4;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void drawDialog(Graphics g) {
        drawText(g);
    }

    /**
     * pages[pageIndex] is read directly, so open must run before render is called in state 0.
     */
    private final void drawText(Graphics g) {
        int x = this.textX;
        // Styles 1 and 3 draw at textY - 160, style 2 three pixels above textY, and the others at
        // textY. pageDone records whether the page is fully drawn.
        switch (this.textStyle) {
            case 1:
                this.pageDone = DrawUtil.drawStringWithYinhao(g, x, 80 - (240 - this.textY), GraphicsUtil.smallCharWidth, GraphicsUtil.lineHeight, this.pages[this.pageIndex], this.tick, this.charsPerLine, 16645629, this.pageIndex);
                break;

            case 2:
                this.pageDone = DrawUtil.drawStringWithYinhao(g, x, this.textY - 3, GraphicsUtil.smallCharWidth, GraphicsUtil.lineHeight, this.pages[this.pageIndex], this.tick, this.charsPerLine, 16645629, this.pageIndex);
                break;

            case 3:
                this.pageDone = DrawUtil.drawStringWithYinhao(g, x, 80 - (240 - this.textY), GraphicsUtil.smallCharWidth, GraphicsUtil.lineHeight, this.pages[this.pageIndex], this.tick, this.charsPerLine, 16645629, this.pageIndex);
                break;

            case 4:
                this.pageDone = DrawUtil.drawStringWithYinhao(g, x, this.textY, GraphicsUtil.smallCharWidth, GraphicsUtil.lineHeight, this.pages[this.pageIndex], this.tick, this.charsPerLine, 16645629, this.pageIndex);
                break;

            default:
                this.pageDone = DrawUtil.drawStringWithYinhao(g, x, this.textY, GraphicsUtil.smallCharWidth, GraphicsUtil.lineHeight, this.pages[this.pageIndex], this.tick, this.charsPerLine, 16645629, this.pageIndex);
                break;
        }
    }

    /**
     * tick grows by one every frame and is passed to the drawing call as the current tick. Key
     * code 16 adds 5 more, so pressing at tick 10 gives 16 in that frame. The same press advances
     * the page or fires the update only if the page was already fully drawn on the previous draw.
     * Input is cleared only after key 16; other keys are left as they are.
     */
    private final void updateText() {
        this.tick++;
        if (this.keysDisabled) {
            return;
        }
        switch (GameFlow.getKeyCode()) {
            case 16:
                this.tick += 5;
                if (this.pageDone) {
                    if (hasMorePages()) {
                        nextPage();
                    } else {
                        fireUpdate();
                    }
                }
                Input.getInstance().clear();
                break;
        }
    }

    private final void initPositions() {
        this.screenWidth = 320;
        this.centerX = 160;
        this.textCenterX = 160;
        // Subtraction binds tighter than the shift, so this is (240 - lineHeight) / 2; with
        // lineHeight 12 that is 114.
        this.baseY = 240 - GraphicsUtil.lineHeight >> 1;
    }

    public final void openWithAnimation(int aniIndex, int frameIndex, String text, int autoMode) {
        int timeout = 0;
        this.animTick = 0;

        int aniHeight = 0;
        // An aniIndex of 0 means no animation. Otherwise the cached animation is used, or it is
        // loaded from the resource file, and the height of the chosen part reserves space above
        // the text.
        if (aniIndex != 0) {
            this.animation = Animation.getAnimation(aniIndex);
            if (this.animation == null) {
                this.animation = Animation.loadAnimation("/res/ani.bin", aniIndex, 0);
            }
            this.animIndex = frameIndex;
            aniHeight = this.animation.maxY[this.animIndex] - this.animation.minY[this.animIndex];
        } else {
            this.animation = null;
        }
        // Lines wrap at (320 - 2 * charWidth) / charWidth characters; with width 6 that is 308 /
        // 6, which truncates to 51.
        this.wrappedLines = GraphicsUtil.splitText(text, (320 - 2 * GraphicsUtil.smallCharWidth) / GraphicsUtil.smallCharWidth);
        // With 2 lines, lineHeight 12 and an animation 30 high, the banner is 13 * 2 + 20 + 30 =
        // 76 tall. bannerY is then 120 - 38 = 82, and text starts at baseY 82 + 10 + 30 = 122.
        this.bannerHeight = (GraphicsUtil.lineHeight + 1) * this.wrappedLines.length + 10 * 2 + aniHeight;
        this.bannerY = 120 - this.bannerHeight / 2;
        this.baseY = this.bannerY + 10 + aniHeight;
        // With no timeout the dialog waits for a key press
        this.timeoutCounter = timeout;
        if (timeout <= 0) {
            this.waitForKey = true;
        } else {
            this.waitForKey = false;
        }
        this.state = 1;
        DrawUtil.setLayer(3159100, 70, 2);
        clearInput();
    }

    /**
     * The animation is drawn at x 133, 10 pixels above the text, and its frame steps once per
     * draw, wrapping after the last frame. The loading indicator goes below the text, spaced
     * lineHeight + 2 per line.
     */
    private final void drawAnimated(Graphics g) {
        g.setClip(0, 0, 320, 240);
        DrawUtil.drawGrayBand(g, this.bannerY, this.bannerHeight);
        if (this.animation != null) {
            this.animation.draw(g, 133, this.baseY - 10,
                             this.animIndex,
                             this.animTick, 0);
            this.animTick++;
            if (this.animTick > this.animation.getFrameCount(this.animIndex) - 1) {
                this.animTick = 0;
            }
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(16777215);
        for (int i = 0; i < this.wrappedLines.length; i++) {
            g.drawString(this.wrappedLines[i], this.textCenterX, this.baseY +
                         i * (GraphicsUtil.lineHeight + 1), 1 | 0x10);
        }
        CampusScene.getInstance().puzzleController.drawLoading(g, 0, this.baseY + this.wrappedLines.length *
                         (GraphicsUtil.lineHeight + 1 + 1));
    }

    /**
     * Input is cleared before the check, so any key is used up even when it does not close the
     * banner. In key mode only code 16 closes it. Otherwise the counter closes the banner once it
     * drops below zero, so a timeout of n lasts n + 1 frames. The animation is dropped on close.
     */
    private final void updateBanner() {
        int keys = GameFlow.getKeyCode();
        clearInput();
        if (this.waitForKey) {
            if (keys == 16) {
                this.animation = null;
                fireUpdate();
            }
        } else {
            this.timeoutCounter--;
            if (this.timeoutCounter < 0) {
                this.timeoutCounter = 0;
                this.animation = null;
                fireUpdate();
            }
        }
    }

    /**
     * The grey band starts 5 pixels above the first option and is optionCount * lineHeight + 10
     * tall. Each option is centred on optionX in white with an outline.
     */
    private void drawOptions(Graphics g) {
        DrawUtil.drawGrayBand(g, this.optionY - 5, this.optionCount *
                              GraphicsUtil.lineHeight + 10);
        for (int i = 0; i < this.optionCount; i++) {
            GraphicsUtil.drawOutlinedString(g, this.optionTexts[i], this.optionX,
                                            this.optionY + i * this.optionSpacing,
                                            0x10 | 0x1, 0, 16777215);
        }
    }

    /**
     * Only the menu key closes the options; input is cleared every frame, so other keys are
     * discarded.
     */
    private void updateClose() {
        if (GameFlow.isMenuKey()) {
            fireUpdate();
        }
        GameFlow.clearKeyInput();
    }

}
