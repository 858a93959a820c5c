/*
 * Draws a shop screen listing nine entries with icons and prices. It shows a highlighted row, a
 * scrolling window of up to visibleRows entries, the static points total, and a wrapped
 * description of the selected entry. enter builds that description from selectedIndex, so it must
 * run before paint, since paintItems reads descriptionLines.length. paint layers the background,
 * the items, and then any choice dialog and message popup on top.
 */
package app.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import game.basic.puzzle.PuzzleText;
import game.basic.puzzle.ScriptPlayer;
import app.extend.game.GameScreen;
import module.ekernel.animation.Animation;
import pzg.extend.gameUtil.DrawUtil;
import pzg.extend.gameUtil.SelectionMenu;
import pzg.extend.gameUtil.TextDialog;
import rpg.basic.gameUtil.Callback;
import rpg.basic.gameUtil.GraphicsUtil;
import rpg.basic.gameUtil.Listener;

public class  ItemShopPanel extends Screen implements Listener, Callback {
    /**
     * Shared across instances and drawn as the points total in paintItems.
     */
    public static int points = 0;
    private SelectionMenu choiceDialog;
    private TextDialog messagePopup;
    private String[] buttonLabels;
    private String[] itemNames;
    /**
     * Indexed in parallel with itemNames. Prices for entries 0 and 1 are never drawn.
     */
    private int[] itemPrices;
    private int selectedIndex;
    private int scrollOffset;
    private static int visibleRows;
    /**
     * Frame numbers in animation 72, one per entry and in the same order as itemNames.
     */
    private static int[] itemIconIds;
    private String[] descriptionLines;
    public static int spareBatteries;

    public ItemShopPanel() {
        buttonLabels = new String[]{"购买", "返回"};
        itemNames = new String[]{"侦探分5000", "飞速跑鞋", "警员伪装器",
                "羽翼之鞋", "隐身衣", "信息分析器", "便携监视器",
                "万能电池", "恢复信心"};
        // itemNames, itemPrices and itemIconIds each hold nine entries, and every display index
        // must stay below nine.
        itemPrices = new int[]{0, 0, 2500, 4500, 6500, 4000, 200,
                2500, 1200};
    }

    static {
        visibleRows = 4;
        itemIconIds = new int[]{15, 11, 8, 9, 10, 14, 12, 16, 17};
    }

    public void update() {
    }

    public void paint(Graphics g) {
        this.paintBackground(g);
        this.paintItems(g);

        if (choiceDialog != null) {
            choiceDialog.drawByState(g);
        }

        if (messagePopup != null) {
            messagePopup.render(g);
        }

    }

    public void enter() {
        if (selectedIndex == 0) {
            // Entries 0 and 1 use fixed texts. The others read text-table entry 5 + selectedIndex,
            // so index 3 reads entry 8. Entry 8 also appends the current energy value. All lines
            // wrap at width 220.
            descriptionLines = PuzzleText.wrapText("购买后即可获得5000侦探分", 220);

        } else if (selectedIndex == 1) {
            descriptionLines = PuzzleText.wrapText("购买后点击数字键1可切换跑步状态", 220);
        } else if (selectedIndex == 8) {
            descriptionLines = PuzzleText.wrapText(ScriptPlayer.getInstance().textTable.getFirstText(5 + selectedIndex) + "目前信心：" + ScriptPlayer.energy, 220);
        } else {
            descriptionLines = PuzzleText.wrapText(ScriptPlayer.getInstance().textTable.getFirstText(5 + selectedIndex), 220);
        }

    }

    public void paintBackground(Graphics g) {
        g.setClip(0, 0, 320, 240);
        DrawUtil.setLayer(5792904, 50, 1);
        // With visibleRows 4, the panel height is two line heights.
        DrawUtil.setTopLayer(g, 25, 170, 270, GraphicsUtil.lineHeight * (visibleRows - 2));
    }

    public void paintItems(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        // In MIDP Graphics, anchor 36 is BOTTOM|LEFT, and anchor 40 on the next line is
        // BOTTOM|RIGHT, which right-aligns the number at x 280.
        g.drawString("侦探分:", 53, (GraphicsUtil.lineHeight + 3) * (visibleRows - 2), 36);
        g.drawString(points + "", 280, (GraphicsUtil.lineHeight + 3) * (visibleRows - 2), 40);
        DrawUtil.setLayer(15900416, 50, 1);
        // The highlight bar sits on display row scrollOffset, and each row is as tall as the width
        // of item sprite region 0.
        DrawUtil.setTopLayer(g, 25, 57 + scrollOffset * GameScreen.itemSpriteB.getRegionWidth(0), 270, GraphicsUtil.lineHeight + 3);
        g.setClip(0, 0, 320, 240);
        g.setColor(0);

        for (int i = 0; i < descriptionLines.length; ++i) {
            g.drawString(descriptionLines[i], 50, 169 + i * (GraphicsUtil.lineHeight - 1), 20);
        }

        // The list starts at selectedIndex - scrollOffset, which keeps the selected entry on the
        // highlighted row. For example, with selectedIndex 5 and scrollOffset 2, entries 3 to 6
        // are shown and entry 5 lands on row 2.
        int startIndex = selectedIndex - scrollOffset;
        int row = 0;

        for (int i = startIndex; i < itemNames.length && row < visibleRows; ++i) {
            // the first two entries are shown without a price
            if (i > 1) {
                g.drawString(itemNames[i], 106, 57 + GameScreen.itemSpriteB.getRegionWidth(0) * row, 0);
                g.drawString("" + itemPrices[i], 240, 57 + GameScreen.itemSpriteB.getRegionWidth(0) * row, 0);
            } else {
                g.drawString(itemNames[i], 106, 57 + GameScreen.itemSpriteB.getRegionWidth(0) * row, 0);
            }

            // The icon is vertically centred in its row by adding half the row height.
            Animation.getAnimation(72).draw(g, 53, 63 + GameScreen.itemSpriteB.getRegionWidth(0) / 2 + GameScreen.itemSpriteB.getRegionWidth(0) * row, itemIconIds[i], 0, 0);
            ++row;
        }

    }

    public void onValue(int buttonIndex) {

    }

    public void onComplete() {
        choiceDialog = null;
    }

    public void invoke() {
        messagePopup = null;
    }
}
