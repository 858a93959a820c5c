/*
 * Shows one shared message box in three states, chosen by the last setup call and handled each
 * paint. show splits a string into pages revealed one character per frame, and key 16 speeds this
 * up or moves to the next page. showAnimated shows wrapped lines in a centred box with an optional
 * looping sprite. State 2 shows only a band. Each state finishes by calling invoke on the Action
 * set through getInstance.
 */
package pzg.extend.text;

import lib.core.state.GameState;
import lib.core.sprite.AnimationData;
import app.extend.game.CampusScene;
import app.extend.game.GameStateManager;
import detective.engine.Action;
import detective.engine.ActionHolder;
import detective.engine.Screen;

import javax.microedition.lcdui.Graphics;

/**
 *
 * 底部对话框（字幕）
 *
 */
public final class MessageBox extends ActionHolder {

    private int state;

    private int dialogId;

    private int mode;

    private int pageIndex;

    private boolean finished;

    private boolean pageDone;

    private int charIndex;

    private String lines[];

    private int timer = 0;

    private String[] pageText = new String[100];

    private int pageCount = 0;

    private int charsPerLine;

    private int linesPerPage;

    private int textX;

    private int textRight;

    private AnimationData sprite;

    private int spriteIndex;

    private int spriteFrame;

    private int boxTop;

    private int boxLeft;

    private int boxWidth;

    private int boxHeight;

    private int textTop;

    private int textLeft;

    private int textInset;

    private int textWidth;

    private int lastId = -1;

    private boolean animating = false;

    private static MessageBox instance = null;

    /**
     * The first layout call runs while textInset is still 0; textLeft 120 with anchor 17 centres
     * lines, and textTop centres a single line in 320 pixels.
     */
    private MessageBox() {
        this.layout();
        this.textLeft = 120;
        this.textTop = (320 - Screen.lineHeight) >> 1;
    }

    @Override
    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                int textX = this.textX;
                switch (this.mode) {
                    case 1:
                        this.pageDone = TextOverlay.drawHighlightedText(g, textX, 80 - (320 - this.textRight), Screen.charWidth, Screen.lineHeight, this.pageText[this.pageIndex], this.charIndex, this.charsPerLine, 0xFDFDFD, this.pageIndex);
                        break;
                    case 2:
                        this.pageDone = TextOverlay.drawHighlightedText(g, textX, this.textRight - 3, Screen.charWidth, Screen.lineHeight, this.pageText[this.pageIndex], this.charIndex, this.charsPerLine, 0xFDFDFD, this.pageIndex);
                        break;
                    case 3:
                        this.pageDone = TextOverlay.drawHighlightedText(g, textX, 80 - (320 - this.textRight), Screen.charWidth, Screen.lineHeight, this.pageText[this.pageIndex], this.charIndex, this.charsPerLine, 0xFDFDFD, this.pageIndex);
                        break;

                    case 4:
                        this.pageDone = TextOverlay.drawHighlightedText(g, textX, this.textRight, Screen.charWidth, Screen.lineHeight, this.pageText[this.pageIndex], this.charIndex, this.charsPerLine, 0xFDFDFD, this.pageIndex);
                        break;
                    default:
                        this.pageDone = TextOverlay.drawHighlightedText(g, textX, this.textRight, Screen.charWidth, Screen.lineHeight, this.pageText[this.pageIndex], this.charIndex, this.charsPerLine, 0xFDFDFD, this.pageIndex);
                        break;
                }

                // charIndex grows by one per paint, so the page appears one character per frame;
                // drawHighlightedText reports via pageDone when the whole page is visible.
                this.charIndex++;

                // When finished is true, text is drawn but keys are ignored; show sets it back to
                // false.
                if (this.finished == true)
                    return;

                final int key = GameStateManager.getPlatformMode();
                switch (key) {
                    // Key 16 skips five characters ahead; once the page is complete, the same
                    // press turns the page or, on the last page, calls invoke.
                    case 16:
                        this.charIndex += 5;
                        if (this.pageDone) {
                            if (this.pageIndex < this.pageCount - 1)
                                this.nextPage();
                            else
                                invoke();
                        }
                        GameState.getInstance().reset();
                        break;
                    default:
                        break;
                }
                break;

            // 带图片的文本
            case 1:
                g.setClip(0, 0, 240, 320);

                TextOverlay.drawGoldBands(g, this.boxTop, this.boxHeight);

                // The sprite is drawn above the text at x 100 and loops its frames; the index
                // wraps after the last frame of spriteIndex.
                if (this.sprite != null) {
                    this.sprite.drawFrame(g, 100, this.textTop - 10, this.spriteIndex, this.spriteFrame, 0);
                    this.spriteFrame++;
                    if (this.spriteFrame > this.sprite.getFrameCount(this.spriteIndex) - 1) {
                        this.spriteFrame = 0;
                    }
                }

                g.setClip(0, 0, 240, 320);
                g.setColor(0xffffff);

                for (int i = 0; i < this.lines.length; i++) {
                    g.drawString(this.lines[i], this.textLeft, this.textTop + i * (Screen.lineHeight + 1), 17);
                }

                // mapView is drawn just below the last line, using a wider step of lineHeight+2
                // than the lines' own lineHeight+1.
                CampusScene.getInstance().mapView.draw(g, 0, this.textTop + this.lines.length * (Screen.lineHeight + 2));

                final int dialogMode = GameStateManager.getPlatformMode();
                GameState.getInstance().reset();
                // showAnimated sets animating, so the box waits for key 16; otherwise the timer
                // branch closes it once the timer drops below 0, and from 0 that is the first
                // paint.
                if (this.animating) {
                    if (dialogMode == 16) {
                        this.sprite = null;
                        invoke();
                    }
                } else {
                    this.timer--;
                    if (this.timer < 0) {
                        this.timer = 0;
                        this.sprite = null;
                        invoke();
                    }
                }
                break;

            // 其它信息
            case 2:
                TextOverlay.drawGoldBands(g, -5, 0 * Screen.lineHeight + 10);

                // This state has no content beyond the band and closes on the first confirm press.
                if (GameStateManager.isModeAOrE()) {
                    invoke();
                }

                GameStateManager.resetPlatform();
                break;
            default:
                break;
        }
    }

    /**
     * The shared box keeps its text state between calls, but each call replaces the Action that
     * invoke will target.
     */
    public static final MessageBox getInstance(Action actionTarget) {
        if (instance == null) {
            instance = new MessageBox();
        }
        instance.action = actionTarget;
        return instance;
    }

    public final void show(int panelId, String nameTag, String npcDialogId, int akiraDialogId, int dialogPattern) {
        this.state = 0;
        this.textX = 25;
        // The text width is 240 less a margin of textX on each side; with charWidth 12 this is
        // 190/12 = 15 characters per line.
        this.charsPerLine = (240 - (this.textX << 1)) / Screen.charWidth;
        this.dialogId = panelId;
        nameTag.trim();
        // textWidth is the name tag's pixel width plus 10.
        this.textWidth = nameTag.length() * Screen.charWidth + 10;

        // 文本样式
        switch (dialogPattern) {
            // Patterns 1 and 2 draw with mode 2 at textRight-3, patterns 3 and 4 use mode 4 at
            // textRight, and any other pattern uses mode 0 at textRight.
            case 1:
            case 2:
                this.mode = 2;
                // Each branch records this panel id as lastId.
                this.isSameDialog();
                break;
            case 3:
            case 4:
                this.mode = 4;
                this.isSameDialog();
                break;
            default:
                this.mode = 0;
                this.isSameDialog();
                break;
        }

        String dialog = TextOverlay.parseHighlights(npcDialogId);
        this.pageCount = 0;
        int seek = 0;
        int length = dialog.length();
        // Pages are fixed-size character slices; with 15 per line and 2 lines, 70 characters give
        // pages of 30, 30 and 10. The do-while stores one empty page for empty text, and pageText
        // holds at most 100 pages.
        int pageLength = this.charsPerLine * this.linesPerPage;
        int page;
        do {
            page = Math.min(seek + pageLength, length);
            this.pageText[this.pageCount++] = dialog.substring(seek, page);
            seek = page;
        } while (page < length);

        // Starting at -1 lets nextPage land on page 0 with charIndex and pageDone reset.
        this.pageIndex = -1;
        this.nextPage();

        GameState.getInstance().reset();

        finished = false;
    }

    /**
     * Checks if the panel ID is the same
     *
     */
    private boolean isSameDialog() {
        // Returns whether the id differs from the previous call's, and always stores the current
        // id for the next call.
        int tempId = this.lastId;
        this.lastId = this.dialogId;
        return tempId == this.dialogId;
    }

    private final void nextPage() {
        this.pageIndex++;
        this.charIndex = 0;
        this.pageDone = false;
    }

    private final void layout() {
        try {
            int bottomReserve = 0;
            // With lineHeight 16, boxWidth is 32+9 = 41 and boxLeft is 279; with textInset still
            // 0, the text area is 37, giving 2 lines per page, and textRight is 281.
            this.boxWidth = (Screen.lineHeight << 1) + 6 + 4 + 2 - 3 - bottomReserve;

            this.boxLeft = 320 - this.boxWidth;
            final int textAreaWidth = this.boxWidth - this.textInset - 4;
            this.linesPerPage = textAreaWidth / Screen.lineHeight;

            this.textRight = this.boxLeft + 2;
            this.textInset = Screen.lineHeight + 4;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示带动画的文本
     *
     * @param spriteId       图片资源
     * @param spriteFrameId  场景图片帧ID
     * @param contentId      显示的文本
     */
    public final void showAnimated(int spriteId, int spriteFrameId, String contentId, int maxLinesPerBox) {
        this.spriteFrame = 0;

        int spriteHeight = 0;
        // Id 0 means no sprite; otherwise the cached data is used, or it is loaded from the
        // resource file, and the chosen frame's height is reserved above the text.
        if (spriteId != 0) {
            this.sprite = AnimationData.getCached(spriteId);
            if (this.sprite == null) {
                this.sprite = AnimationData.load("/res/ani.bin", spriteId, 0);
            }
            this.spriteIndex = spriteFrameId;
            spriteHeight = this.sprite.bottoms[this.spriteIndex] - this.sprite.tops[this.spriteIndex];
        } else {
            this.sprite = null;
        }

        this.lines = Screen.splitLines(contentId, (240 - (2 * Screen.charWidth)) / Screen.charWidth);
        // The box is centred on y 160; with lineHeight 16, 3 lines and no sprite, it is 17*3+20 =
        // 71 high, boxTop is 125 and textTop is 135.
        this.boxHeight = (Screen.lineHeight + 1) * this.lines.length + 20 + spriteHeight;
        this.boxTop = 160 - this.boxHeight / 2;
        this.textTop = this.boxTop + 10 + spriteHeight;
        this.timer = 0;
        this.animating = true;
        this.state = 1;
        TextOverlay.setFade(0x30343C, 70, 2);

        GameState.getInstance().reset();
    }
}
