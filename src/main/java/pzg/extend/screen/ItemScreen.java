/*
 * Item-list screen built around the shared MenuScreen widget. update turns the frame's input code
 * into moves of MenuScreen.selected and of a highlight row kept in selectedIndex, or into stepping
 * between the screens in BaseScreen.screens. paint draws an overlay strip, the widget, selection
 * frames at the highlighted row and blinking markers. enter must run before update or paint, since
 * it sets up listWidget.
 */
package pzg.extend.screen;

import javax.microedition.lcdui.Graphics;

import app.extend.game.CampusScene;
import app.extend.game.GameScreen;
import app.extend.game.GameStateManager;
import app.resource.MenuScreen;
import detective.engine.Screen;
import pzg.extend.text.TextOverlay;

public final class ItemScreen extends BaseScreen {
    private static ItemScreen instance;
    /**
     * Visible highlight row, from 0 to 3; paint places it 41 pixels per row.
     */
    public static int selectedIndex;
    /**
     * While set, codes 4 and 8 only mark the list for refresh. It is set here when the highlight
     * moves away from row 0 or row 3 of a list longer than four names.
     */
    public static boolean atLimit;
    private MenuScreen listWidget;

    public static ItemScreen getInstance() {
        if (instance == null) {
            instance = new ItemScreen();
        }

        return instance;
    }

    public final void update() {
        // In mode A/E with mapView.flags clear, the screen drops map focus and sets the highlight
        // colour instead of moving the list.
        if (!CampusScene.getInstance().mapView.flags && GameStateManager.isModeAOrE()) {
            if (CampusScene.getInstance().mapView != null) {
                CampusScene.getInstance().mapView.clearFocus();
                MenuScreen.highlightColor = 12648446;
            }

            GameStateManager.resetPlatform();
        } else if (ToolbarScreen.active && GameStateManager.isModeC()) {
            CampusScene.getInstance().clearCommand();
            GameStateManager.resetPlatform();
        } else {
            // The code is copied before resetPlatform runs, because the switch needs it
            // afterwards.
            int key = GameStateManager.getPlatformMode();
            GameStateManager.resetPlatform();
            switch (key) {
                case 1:
                    // Codes 1 and 2 step currentIndex within 0 to screenCount-1 and enter the
                    // screen at the new index.
                    if (ToolbarScreen.active && CampusScene.getInstance().mapView.flags && BaseScreen.currentIndex > 0) {
                        --BaseScreen.currentIndex;
                        this.switchScreen(BaseScreen.screens[BaseScreen.currentIndex]);
                    }
                    break;
                case 2:
                    if (ToolbarScreen.active && CampusScene.getInstance().mapView.flags && BaseScreen.currentIndex < BaseScreen.screenCount - 1) {
                        ++BaseScreen.currentIndex;
                        this.switchScreen(BaseScreen.screens[BaseScreen.currentIndex]);
                    }
                    break;
                case 4:
                    if (!atLimit) {
                        this.listWidget.scrollingDown = true;
                        this.listWidget.scrollingUp = false;
                        if (this.listWidget.names != null && selectedIndex == 0 && this.listWidget.names.length > 4) {
                            atLimit = true;
                        }

                        // Moving back wraps to the last name only for lists of more than four;
                        // shorter lists stop at 0.
                        --MenuScreen.selected;
                        if (MenuScreen.selected < 0 && this.listWidget.names.length > 4) {
                            MenuScreen.selected = this.listWidget.names.length - 1;
                        }

                        if (MenuScreen.selected < 0 && this.listWidget.names.length <= 4) {
                            MenuScreen.selected = 0;
                        }

                        --selectedIndex;
                        if (selectedIndex <= 0) {
                            selectedIndex = 0;
                        }
                    }

                    this.listWidget.needsRefresh = true;
                    break;
                case 8:
                    if (!atLimit) {
                        this.listWidget.scrollingDown = false;
                        this.listWidget.scrollingUp = true;

                        // Moving forward wraps to 0 past the end. The row advances until it
                        // reaches 3 or the last name; with 3 names it stops at 2.
                        ++MenuScreen.selected;
                        if (this.listWidget.names != null && MenuScreen.selected >= this.listWidget.names.length) {
                            MenuScreen.selected = 0;
                        }

                        if (this.listWidget.names != null && selectedIndex == 3 && this.listWidget.names.length > 4) {
                            atLimit = true;
                        }

                        if (this.listWidget.names != null && selectedIndex < this.listWidget.names.length - 1) {
                            ++selectedIndex;
                        }

                        if (selectedIndex > 3) {
                            selectedIndex = 3;
                        }
                    }

                    this.listWidget.needsRefresh = true;
            }

        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        TextOverlay.setFade(5792904, 50, 1);
        TextOverlay.applyOverlayA(g, 25, 230, 190, 3 * (Screen.lineHeight - 1));
        g.setClip(0, 0, 240, 320);
        this.listWidget.paint(g);
        // Row 1 places the selection frames at y 88 and the side frames at y 123.
        GameScreen.sprite.drawFrame(g, 96, 50 + selectedIndex * 41 - 3, 6, 0);
        GameScreen.sprite.drawFrame(g, 48, 50 + selectedIndex * 41 - 3, -2147483642, 0);
        GameScreen.sprite.drawFrame(g, 48 - GameScreen.sprite.frameWidth(48), 82 + selectedIndex * 41, 48, 0);
        GameScreen.sprite.drawFrame(g, 96 + GameScreen.sprite.frameWidth(48), 82 + selectedIndex * 41, -2147483600, 0);
        // The markers bob between y 45/46 and y 220/221 on alternate paints.
        this.drawBlink(g, 109, 50, 213);
    }

    public final void enter() {
        selectedIndex = 0;
        // listWidget is the shared MenuScreen instance, fetched once and re-initialised on every
        // entry.
        if (this.listWidget == null) {
            this.listWidget = MenuScreen.getInstance();
        }

        this.listWidget.needsRefresh = true;
        this.listWidget.init(26, 100);
    }
}
