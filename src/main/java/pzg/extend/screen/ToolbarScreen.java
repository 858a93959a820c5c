/*
 * Draws the tabbed frame that holds the item, equipment, history and info screens, and forwards
 * update and paint to the screen that is shown. enter fills the shared screen table on first use,
 * picks the screen for currentIndex and sets slotWidth, which paint uses to space the tabs, so
 * enter has to run before paint. paint draws the borders from GameScreen.sprite frames, then the
 * tabs on each side of the current one, then the current tab, then the current screen. It ends
 * with the main footer while active is set, or with a bottom bar on tab 1 otherwise.
 */
package pzg.extend.screen;

import javax.microedition.lcdui.Graphics;

import app.extend.game.GameScreen;

public final class ToolbarScreen extends BaseScreen {
    private static ToolbarScreen instance;
    /**
     * Set by enter and never cleared in this class. While true, paint ends with the main footer
     * instead of the tab-1 bar.
     */
    public static boolean active = false;
    private int slotWidth;
    /**
     * Indexed by tab position: the icon frame drawn on the current tab.
     */
    private int[] slotIcons = new int[]{27, 28, 29, 31, 33};
    /**
     * Overlay frame for the current tab; 0 means no overlay is drawn.
     */
    private int[] slotTints = new int[]{0, 0, 30, 32, 34};
    /**
     * Frame drawn on both sides of the current tab and once on each other tab.
     */
    private int[] slotAlphas = new int[]{3, 4, 2, 0, 1};

    public final void update() {
        if (BaseScreen.current != null) {
            BaseScreen.current.update();
        }
    }

    public static ToolbarScreen getInstance() {
        if (instance == null) {
            instance = new ToolbarScreen();
        }
        return instance;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.fillRect(0, 5, 235, 315);
        GameScreen.sprite.draw(g, 0, 5, 54, 0);
        // top border tiles across the screen width
        for (int i = 0; i < (240 % GameScreen.sprite.width(35) == 0 ? 240 / GameScreen.sprite.width(35) : 240 / GameScreen.sprite.width(35) + 1) - 3; i++) {
            GameScreen.sprite.draw(g, GameScreen.sprite.width(54) + GameScreen.sprite.width(35) * i, 5, 35, 0);
        }
        // right border columns
        for (int i = 0; i <= tileCount(63); i++) {
            GameScreen.sprite.draw(g, 240 - GameScreen.sprite.width(59) - GameScreen.sprite.width(63) - 5,
                    5 + GameScreen.sprite.height(58) + GameScreen.sprite.height(62) + GameScreen.sprite.height(63) * i, 63, 0);
        }
        for (int i = 0; i <= tileCount(59); i++) {
            GameScreen.sprite.draw(g, 240 - GameScreen.sprite.width(59) - 5, 5 + GameScreen.sprite.height(58) + GameScreen.sprite.height(59) * i, 59, 0);
        }
        GameScreen.sprite.draw(g, 240 - GameScreen.sprite.width(59) - GameScreen.sprite.width(63) - 5, 5 + GameScreen.sprite.height(58), 62, 0);
        GameScreen.sprite.draw(g, 240 - GameScreen.sprite.width(58) - 5, 5, 58, 0);
        // left border with separator lines
        for (int i = 0; i < tileCount(12); i++) {
            GameScreen.sprite.draw(g, 0, 5 + GameScreen.sprite.height(54) + GameScreen.sprite.height(12) * i, 12, 0);
            g.setClip(0, 0, 240, 320);
            g.setColor(14606046);
            // One separator line is drawn under each left border tile.
            g.drawLine(35, GameScreen.sprite.height(54) + 12 + GameScreen.sprite.height(12) * (i + 1), 210,
                    GameScreen.sprite.height(54) + 12 + GameScreen.sprite.height(12) * (i + 1));
        }
        // tabs left of the current one
        for (int i = 0; i < currentIndex; i++) {
            if (i < currentIndex) {
                // Each tab is slotWidth - 2 pixels right of the one before it, so neighbouring
                // tabs overlap by 2 pixels.
                GameScreen.sprite.draw(g, 23 + (this.slotWidth - 2) * i, 5, -2147483593, 0);
                GameScreen.sprite.draw(g, 22 + (this.slotWidth - 2) * i, 5, 64, 0);
                GameScreen.sprite.draw(g, 30 + (this.slotWidth - 2) * i, 5, 64, 0);
                GameScreen.sprite.draw(g, 22 + (this.slotWidth - 2) * i, 10, this.slotAlphas[i], 0);
            }
        }
        // tabs right of the current one
        for (int i = screenCount - 1; i > currentIndex; i--) {
            if (i > currentIndex) {
                GameScreen.sprite.draw(g, 68 + (this.slotWidth - 2) * i, 5, 55, 0);
                GameScreen.sprite.draw(g, 58 + (this.slotWidth - 2) * i, 5, 64, 0);
                GameScreen.sprite.draw(g, 52 + (this.slotWidth - 2) * i, 5, 64, 0);
                GameScreen.sprite.draw(g, 58 + (this.slotWidth - 2) * i, 10, this.slotAlphas[i], 0);
            }
        }
        // current tab
        g.setClip(17 + (this.slotWidth - 2) * currentIndex, 5, 60, 25);
        g.setColor(16777215);
        g.fillRect(21 + (this.slotWidth - 2) * currentIndex, 5, 50, 25);
        GameScreen.sprite.draw(g, 67 + (this.slotWidth - 2) * currentIndex, 5, 57, 0);
        GameScreen.sprite.draw(g, 27 + (this.slotWidth - 2) * currentIndex, 5, -2147483591, 0);
        GameScreen.sprite.draw(g, 32 + (this.slotWidth - 2) * currentIndex, 10, this.slotIcons[currentIndex], 0);
        if (this.slotTints[currentIndex] != 0) {
            GameScreen.sprite.draw(g, 44 + (this.slotWidth - 2) * currentIndex, 10, this.slotTints[currentIndex], 0);
        }
        GameScreen.sprite.draw(g, 19 + (this.slotWidth - 2) * currentIndex, 10, this.slotAlphas[currentIndex], 0);
        GameScreen.sprite.draw(g, 63 + (this.slotWidth - 2) * currentIndex, 10, this.slotAlphas[currentIndex], 0);
        // The current screen paints over the frame, inside the area the borders leave.
        if (current != null) {
            current.paint(g);
        }
        if (active) {
            drawMainFooter(g);
            return;
        }
        if (currentIndex == 1) {
            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so these frames sit on the bottom edge
            // at y 320.
            GameScreen.sprite.draw(g, 0, 320, 7, 0, 36);
            for (int i = 0; i < 2; i++) {
                GameScreen.sprite.draw(g, GameScreen.sprite.width(7) + i * GameScreen.sprite.width(15), 320, 15, 0, 36);
            }
            GameScreen.sprite.draw(g, GameScreen.sprite.width(7) + 2 * GameScreen.sprite.width(15) + GameScreen.sprite.width(39), 320, -2147483609, 0, 36);
            GameScreen.sprite.draw(g, 8, 318, 26, 0, 36);
        }
    }

    public final void enter() {
        // Four tabs are used, though the table has room for 9 screens.
        screenCount = 4;
        active = true;
        if (screens == null) {
            screens = new BaseScreen[9];
            screens[0] = ItemScreen.getInstance();
            screens[1] = EquipScreen.getInstance();
            screens[2] = HistoryPanel.getInstance();
            screens[3] = ItemInfoPanel.getInstance();
        }
        // currentIndex keeps its value between entries, so the last tab shown is opened again.
        switchScreen(screens[currentIndex]);
        this.slotWidth = GameScreen.sprite.width(1) + 10;
    }

    // number of tiles needed to cover the screen height, rounded up
    private int tileCount(int tileId) {
        // Divides 320 by the tile height and rounds up: a 30-pixel tile gives 10 with a remainder,
        // so 11.
        if (320 % GameScreen.sprite.height(tileId) == 0) {
            return 320 / GameScreen.sprite.height(tileId);
        }
        return 320 / GameScreen.sprite.height(tileId) + 1;
    }
}
