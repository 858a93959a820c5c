/*
 * Displays a shop list. enter wraps a description text to a width of 140, and paint draws two
 * overlay bands, the explorePoints total, the wrapped lines, and the first visibleRows entries of
 * the item arrays with icons from animation 72. update and onResult are empty, so the screen only
 * displays data. paint reads descLines, so enter must run before the first paint.
 */
package pzg.extend.screen;

import javax.microedition.lcdui.Graphics;

import detective.engine.Action;
import detective.engine.IntListener;
import detective.engine.Screen;
import lib.gfx.anim.AnimationData;
import app.resource.TextUtil;
import app.extend.game.GameScreen;
import pzg.extend.text.MessageBox;
import pzg.extend.text.TextOverlay;

public final class ShopScreen extends BaseScreen implements Action, IntListener {
    private MessageBox dialog;
    private String[] itemNames;
    private int[] itemPrices;
    private String[] descLines;
    /**
     * Caps how many items paint lists, so only 5 of the 9 names are drawn; it also sizes the lower
     * overlay and sets the points line at (lineHeight + 3) * 3.
     */
    private static int visibleRows = 5;
    /**
     * Frame indexes into animation 72, one for each item, in the same order as itemNames.
     */
    private static int[] itemIcons = {15, 11, 8, 9, 10, 14, 12, 16, 17};
    public static int explorePoints = 0;
    public static int spareBatteries = 0;

    public ShopScreen() {
        String[] buttons = {"\u8d2d\u4e70", "\u8fd4\u56de"};
        this.itemNames = new String[]{"\u4fa6\u63a2\u52065000", "\u98de\u901f\u8dd1\u978b", "\u8b66\u5458\u4f2a\u88c5\u5668", "\u7fbd\u7ffc\u4e4b\u978b", "\u9690\u8eab\u8863", "\u4fe1\u606f\u5206\u6790\u5668", "\u4fbf\u643a\u76d1\u89c6\u5668", "\u4e07\u80fd\u7535\u6c60", "\u6062\u590d\u4fe1\u5fc3"};
        // Prices line up with itemNames by index; the first two are 0, and paint shows no price
        // for those rows.
        this.itemPrices = new int[]{0, 0, 2500, 4500, 6500, 4000, 200, 2500, 1200};
    }

    public final void isAtRestFrame() {
        this.dialog = null;
    }

    @Override
    public final void onResult(int result) {
    }

    @Override
    public final void update() {
    }

    @Override
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        TextOverlay.setFade(5792904, 50, 1);
        TextOverlay.applyOverlayA(g, 25, 225, 190, Screen.lineHeight * (visibleRows - 2));
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the label starts at x 40 and the
        // number ends at x 200, both on the same bottom line.
        g.drawString("\u4fa6\u63a2\u5206:", 40, (Screen.lineHeight + 3) * (visibleRows - 2), 36);
        g.drawString(explorePoints + "", 200, (Screen.lineHeight + 3) * (visibleRows - 2), 40);
        TextOverlay.setFade(15900416, 50, 1);
        TextOverlay.applyOverlayA(g, 25, 77 + (0 * GameScreen.spriteB.centeredX(0)), 190, Screen.lineHeight + 3);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        for (int i = 0; i < this.descLines.length; i++) {
            g.drawString(this.descLines[i], 50, 227 + (i * (Screen.lineHeight - 1)), 20);
        }
        // Rows start at y 77 and are spaced by spriteB.centeredX(0); MIDP treats an anchor of 0 as
        // TOP|LEFT.
        for (int i2 = 0; i2 < this.itemNames.length && i2 < visibleRows; i2++) {
            // Only rows from index 2 onward show a price, at x 180.
            if (i2 > 1) {
                g.drawString(this.itemNames[i2], 80, 77 + (GameScreen.spriteB.centeredX(0) * i2), 0);
                g.drawString("" + this.itemPrices[i2], 180, 77 + (GameScreen.spriteB.centeredX(0) * i2), 0);
            } else {
                g.drawString(this.itemNames[i2], 80, 77 + (GameScreen.spriteB.centeredX(0) * i2), 0);
            }
            AnimationData.get(72).paintFrame(g, 40, 83 + (GameScreen.spriteB.centeredX(0) / 2) + (GameScreen.spriteB.centeredX(0) * i2), itemIcons[i2], 0, 0);
        }
    }

    @Override
    public final void enter() {
        // The text is wrapped once each time the screen is entered, which fills descLines for
        // paint.
        this.descLines = TextUtil.wrap("\u8d2d\u4e70\u540e\u5373\u53ef\u83b7\u5f975000\u4fa6\u63a2\u5206", 140);
    }
}
