/*
 * Draws a vertically centred pick list with an optional title and moves the highlight from
 * platform key codes on every paint. init must run first to size the box and reset the selection.
 * paint reads and then clears the platform input each frame. A confirm press fires the selected
 * index to the listener set by getInstance.
 */
package pzg.extend.text;

import detective.engine.Action;
import detective.engine.CallbackHolder;
import detective.engine.IntListener;
import detective.engine.Screen;

import javax.microedition.lcdui.Graphics;

import app.extend.game.GameStateManager;

/**
 *
 * 菜单面板
 *
 */
public final class MenuPanel extends CallbackHolder implements Action {

    private int state;

    private String title;

    private String[] items;

    private int boxX;

    private int itemTop;

    private int titleY;

    private int boxHeight;

    private int itemHeight;

    private int selected;

    private MessageBox dialog;

    private static MenuPanel instance = null;

    @Override
    public final void paint(Graphics g) {
        if (this.title != null) {
            // Titles of 8 characters or more are split after the eighth character onto a second
            // line, and the box and item list each move down by one lineHeight.
            if (this.title.length() < 8) {
                TextOverlay.drawWhiteBands(g, this.boxX, this.boxHeight);
                g.setColor(0x5FF46D);
                g.drawString(this.title, 120, this.titleY, 17);
                TextOverlay.drawMenuItems(g, 120, this.itemTop, this.items, this.itemHeight, this.selected, 17);
            } else {
                TextOverlay.drawWhiteBands(g, this.boxX, this.boxHeight + Screen.lineHeight);
                g.setColor(0x5FF46D);
                g.drawString(this.title.substring(0, 8), 120, this.titleY, 17);
                g.setColor(0x5FF46D);
                g.drawString(this.title.substring(8, this.title.length()), 120, this.titleY + Screen.lineHeight, 17);
                TextOverlay.drawMenuItems(g, 120, this.itemTop + Screen.lineHeight, this.items, this.itemHeight, this.selected, 17);
            }
        } else {
            TextOverlay.drawWhiteBands(g, this.boxX, this.boxHeight);
            TextOverlay.drawMenuItems(g, 120, this.itemTop, this.items, this.itemHeight, this.selected, 17);
        }

        // A confirm press reports the current index to the listener; the platform state is reset
        // in both branches so one press acts only once.
        if (GameStateManager.isModeAOrE()) {
            fire(selected);
            GameStateManager.resetPlatform();
        } else {
          final int key = GameStateManager.getPlatformMode();
          GameStateManager.resetPlatform();
          // Key 4 moves up and key 8 moves down, each wrapping at the ends; with 3 items, moving
          // up from 0 lands on 2.
          switch (key) {
            case 4:
              selected--;
              if (selected < 0) {
                selected = items.length - 1;
              }
              return;

            case 8:
              selected++;
              if (selected > items.length - 1) {
                selected = 0;
              }
              break;
          }
        }
    }

    public final void init(String title, String[] items) {
        this.state = 0;
        this.title = title;
        this.items = items;
        this.itemHeight = Screen.lineHeight + 2;

        if (this.title != null) {
            // The box is centred in 320 pixels; with lineHeight 16, a title and 3 items,
            // itemHeight is 18, boxHeight is 4*18+16 = 88, boxX is 116, titleY is 124 and itemTop
            // is 142.
            this.boxHeight = (items.length + 1) * this.itemHeight + Screen.lineHeight;
            this.boxX = (320 - this.boxHeight) / 2;
            this.titleY = this.boxX + Screen.lineHeight / 2;
            this.itemTop = this.titleY + this.itemHeight;
        } else {
            this.boxHeight = items.length * this.itemHeight + Screen.lineHeight;
            this.boxX = (320 - this.boxHeight) / 2;
            this.itemTop = this.boxX + Screen.lineHeight / 2;
        }

        TextOverlay.setFade(0, 85, 2);
        this.selected = 0;
    }

    /**
     * One panel is shared, and each call replaces its listener, so the last caller receives the
     * selection.
     */
    public static final MenuPanel getInstance(IntListener callback) {
      if (instance == null) {
          instance = new MenuPanel();
      }
      instance.listener = callback;
      return instance;
    }

    public final void isAtRestFrame() {
        this.dialog = null;
    }
}
