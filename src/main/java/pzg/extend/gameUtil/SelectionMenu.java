/*
 * Shows a centred menu that drawByState runs once per frame in one of three states. In state 0 it
 * lists options, moves the highlight with direction keys and dispatches the chosen index. In state
 * 1 it shows an item with a count and a total, and dispatches the count. In state 2 it renders a
 * TextDialog sub-view. Results leave through the inherited dispatchValue and dispatchComplete to
 * the listener that getInstance installs. open lays out the band and resets the selection, and
 * invoke drops the sub-view.
 */
package pzg.extend.gameUtil;

import javax.microedition.lcdui.Graphics;

import app.extend.game.GameFlow;

import rpg.basic.gameUtil.Callback;
import rpg.basic.gameUtil.Dispatcher;
import rpg.basic.gameUtil.GraphicsUtil;
import rpg.basic.gameUtil.Listener;

public class SelectionMenu extends Dispatcher implements Callback {

    public int state;

    private int optionsY;

    private int menuTop;

    private int menuHeight;

    private int itemHeight;

    public int selectedIndex;

    private TextDialog subView;

    private String itemName;

    private int unitValue;

    private int maxCount;

    private int count;

    private String[] labels;

    private int labelX;

    private int boxY;

    private int boxX;

    private int titleY;

    private String title;

    private String[] options;

    public static SelectionMenu instance;

    /**
     * Each branch draws before it updates, so a key handled in one frame shows up in the next
     * frame's drawing. State values other than 0, 1 and 2 draw nothing.
     */
    public void drawByState(Graphics g) {
        switch (this.state) {
            case 0:
                drawOptions(g);
                updateOptions();
                break;

            case 2:
                drawSubView(g);
                updateInput();
                break;

            case 1:
                drawStats(g);
                updateCount();
                break;
        }

    }

    /**
     * With lineHeight 12 and three options, itemHeight is 14. With a title, the menu height is 4 *
     * 14 + 12 = 68, menuTop is 86, titleY is 92 and optionsY is 106. Without a title, the height
     * is 54, menuTop is 93 and optionsY is 99.
     */
    public void open(String title, String[] options) {
        this.state = 0;
        this.title = title;
        this.options = options;
        this.itemHeight = GraphicsUtil.lineHeight + 2;
        if (this.title != null) {
            this.menuHeight = (options.length + 1) * this.itemHeight + GraphicsUtil.lineHeight;
            this.menuTop = (240 - this.menuHeight) / 2;
            this.titleY = this.menuTop + GraphicsUtil.lineHeight / 2;
            this.optionsY = this.titleY + this.itemHeight;
        } else {
            this.menuHeight = options.length * this.itemHeight + GraphicsUtil.lineHeight;
            this.menuTop = (240 - this.menuHeight) / 2;
            this.optionsY = this.menuTop + GraphicsUtil.lineHeight / 2;
        }
        DrawUtil.setLayer(0, 85, 2);
        this.selectedIndex = 0;
        // As TextDialog.open does: the key that opened the menu (a hotspot's select) must not
        // also pick its first option.
        GameFlow.clearKeyInput();
    }

    public void drawOptions(Graphics g) {
        if (this.title != null) {
            // Titles of eight or more characters are split over two lines
            if (this.title.length() < 8) {
                DrawUtil.drawWhiteBand(g, this.menuTop, this.menuHeight);
                g.setColor(6288493);
                g.drawString(this.title, 160, this.titleY, 0x10 | 0x1);
                DrawUtil.drawText(g, 160, this.optionsY, this.options, this.itemHeight, this.selectedIndex, 0x10 | 0x1);
            } else {
                // The band grows by one line to fit the second title line, and the options move
                // down by the same amount.
                DrawUtil.drawWhiteBand(g, this.menuTop, this.menuHeight + GraphicsUtil.lineHeight);
                g.setColor(6288493);
                // An 11-character title is drawn as its first 8 characters, then the remaining 3
                // on the next line.
                g.drawString(this.title.substring(0, 8), 160, this.titleY, 0x10 | 0x1);
                g.setColor(6288493);
                g.drawString(this.title.substring(8, this.title.length()), 160, this.titleY + GraphicsUtil.lineHeight, 0x10 | 0x1);
                DrawUtil.drawText(g, 160, this.optionsY + GraphicsUtil.lineHeight, this.options, this.itemHeight, this.selectedIndex, 0x10 | 0x1);
            }
        } else {
            DrawUtil.drawWhiteBand(g, this.menuTop, this.menuHeight);
            DrawUtil.drawText(g, 160, this.optionsY, this.options, this.itemHeight, this.selectedIndex, 0x10 | 0x1);
        }
    }

    public void updateOptions() {
        GameFlow.getInstance();
        // The menu key confirms the highlighted index and returns before the direction keys are
        // read. Clearing input stops the same press from being handled again next frame.
        if (GameFlow.isMenuKey()) {
            dispatchValue(this.selectedIndex);
            GameFlow.clearKeyInput();
            return;
        }
        int keyCode = GameFlow.getKeyCode();
        GameFlow.clearKeyInput();
        switch (keyCode) {
            // Key code 4 moves the highlight up and key code 8 moves it down, each wrapping at the
            // ends; with 3 options, up from 0 goes to 2. Any other code leaves the selection
            // unchanged.
            case 4:
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.options.length - 1;
                    break;
                }
                break;

            case 8:
                this.selectedIndex++;
                if (this.selectedIndex > this.options.length - 1) {
                    this.selectedIndex = 0;
                    break;
                }
                break;
        }
    }

    public void drawSubView(Graphics g) {
        if (this.subView != null) {
            this.subView.render(g);
            return;
        }
    }

    /**
     * The action key dispatches completion. Input is cleared on every path, so a press never
     * carries over to the next frame.
     */
    public void updateInput() {
        if (GameFlow.isMenuKey()) {
            confirm();
            GameFlow.clearKeyInput();
            return;
        }
        if (GameFlow.isActionPressed()) {
            dispatchComplete();
            GameFlow.clearKeyInput();
            return;
        }
        GameFlow.clearKeyInput();
    }

    private final void confirm() {
    }

    public void drawStats(Graphics g) {
        DrawUtil.drawGrayBand(g, this.boxY, this.boxX);
        int textY = this.boxY + GraphicsUtil.lineHeight / 2;
        int lineHeight = GraphicsUtil.lineHeight + 2;
        g.setColor(16771200);
        g.drawString(this.labels[0], this.labelX, textY, 8 | 0x10);
        g.drawString(this.labels[1], this.labelX, textY + lineHeight, 8 | 0x10);
        g.drawString(this.labels[2], this.labelX, textY + 2 * lineHeight, 8 | 0x10);
        // Values start three small characters to the right of the labels. The count is centred 40
        // pixels further right, above the sign drawn at that same x.
        int valueX = this.labelX + 3 * GraphicsUtil.smallCharWidth;
        g.setColor(16777215);
        g.drawString(this.itemName, valueX, textY, 4 | 0x10);
        g.drawString(String.valueOf(this.count), valueX + 40, textY + lineHeight, 1 | 0x10);
        g.drawString(String.valueOf(this.unitValue * this.count), valueX, textY + 2 * lineHeight, 4 | 0x10);
        DrawUtil.drawSign(g, valueX + 40, textY + (lineHeight + 2), 40);
    }

    /**
     * Unlike updateOptions, the menu and action keys do not return early, so the same key code
     * still goes through the count switch in this frame.
     */
    public void updateCount() {
        if (GameFlow.isMenuKey()) {
            dispatchValue(this.count);
        }
        if (GameFlow.isActionPressed()) {
            dispatchComplete();
        }
        switch (GameFlow.getKeyCode()) {
            // Key code 1 lowers the count, stopping at 0, and key code 2 raises it, stopping at
            // maxCount; with maxCount 5, pressing up at 5 gives 6, which is clamped back to 5.
            case 1:
                this.count--;
                if (this.count < 0) {
                    this.count = 0;
                    break;
                }
                break;

            case 2:
                this.count++;
                if (this.count >= this.maxCount) {
                    this.count = this.maxCount;
                    break;
                }
                break;
        }
        GameFlow.clearKeyInput();
    }

    /**
     * Each call replaces the listener, so results go to whichever caller asked last.
     */
    public static final SelectionMenu getInstance(Listener l) {
        if (instance == null) {
            instance = new SelectionMenu();
        }
        instance.setListener(l);
        return instance;
    }

    /**
     * Callback hook: with the sub-view gone, state 2 draws nothing until a new sub-view is set.
     */
    public void invoke() {
        this.subView = null;
    }
}
