/*
 * Draws a nine-item shop list with icons and prices, a wrapped description of the selected entry,
 * and the static detectivePoints total. init must run before paint, because drawItems reads
 * descLines and init is what sets it. selectedIndex and scrollOffset place the highlight bar and
 * choose the first listed item. The dialog and message box are drawn only while they are non-null,
 * and closeDialog and closeMessageBox clear them.
 */
package app.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import app.basic.puzzle.GameHolder;
import app.basic.puzzle.TextUtil;
import app.extend.game.MainMenu;
import module.ekernel.animation.AnimationPool;
import pzg.extend.gameUtil.ChoiceDialog;
import pzg.extend.gameUtil.DrawUtil;
import pzg.extend.gameUtil.MessageBox;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.gameUtil.GameRuntime;
import rpg.basic.gameUtil.MessageListener;

public class ShopPage extends GameScreen implements MessageListener,
		DialogListener {
	private ChoiceDialog dialog;
	private MessageBox messageBox;
	private String[] buttonLabels = { "\u8d2d\u4e70", "\u8fd4\u56de", };
	/**
	 * Parallel to itemPrices and itemIcons: drawItems uses the same index i to read all three
	 * arrays.
	 */
	private String[] itemNames = { "\u4fa6\u63a2\u52065000",
			"\u98de\u901f\u8dd1\u978b", "\u8b66\u5458\u4f2a\u88c5\u5668",
			"\u7fbd\u7ffc\u4e4b\u978b", "\u9690\u8eab\u8863",
			"\u4fe1\u606f\u5206\u6790\u5668", "\u4fbf\u643a\u76d1\u89c6\u5668",
			"\u4e07\u80fd\u7535\u6c60", "\u6062\u590d\u4fe1\u5fc3", };
	private int[] itemPrices = { 0, 0, 2500, 4500, 6500, 4000, 200, 2500, 1200,
			 };
	private int selectedIndex, scrollOffset;
	/**
	 * Caps the list at 5 rows. Through (visibleRows - 2), it also sets the height of the
	 * background box and the y of the points line.
	 */
	private static int visibleRows = 5;
	private static int[] itemIcons = { 15, 11, 8, 9, 10, 14, 12, 16, 17,
			 };
	private String[] descLines;

	public static int detectivePoints = 0;

	public void update() {
	}

	public void paint(Graphics g) {
		drawBackground(g);
		drawItems(g);
		if (dialog != null) {
			dialog.a(g);
		}
		if (messageBox != null) {
			messageBox.a(g);
		}
	}

	public void init() {
		// Indexes 0 and 1 use fixed text, and index 8 appends GameHolder.E. The rest read entry 5
		// + selectedIndex, so index 3 reads entry 8. All text is wrapped to width 140.
		if (selectedIndex == 0) {
			descLines = TextUtil.a(
					"\u8d2d\u4e70\u540e\u5373\u53ef\u83b7\u5f975000\u4fa6\u63a2\u5206", 140);
		} else if (selectedIndex == 1) {
			descLines = TextUtil.a(
					"\u8d2d\u4e70\u540e\u70b9\u51fb\u6570\u5b57\u952e1\u53ef\u5207\u6362\u8dd1\u6b65\u72b6\u6001", 140);
		} else if (selectedIndex == 8) {
			descLines = TextUtil.a(
					GameHolder.w().r.b(5
							+ selectedIndex)
							+ "\u76ee\u524d\u4fe1\u5fc3\uff1a" + GameHolder.E, 140);
		}else {
			descLines = TextUtil.a(
					GameHolder.w().r.b(5
							+ selectedIndex), 140);
		}
	}

	public void drawBackground(Graphics g) {
		g.setClip(0, 0, 240, 320);
		DrawUtil.a(0x586488, 50, 1);
		// Box height is 3 * GameRuntime.a when visibleRows is 5.
		DrawUtil.c(g, 25, 225, 190, GameRuntime.a
				* (visibleRows - 2));
	}

	public void drawItems(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.drawString("\u4fa6\u63a2\u5206:", 40, (GameRuntime.a + 3) * (visibleRows - 2),
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(detectivePoints + "", 200, (GameRuntime.a + 3)
				* (visibleRows - 2), Graphics.BOTTOM | Graphics.RIGHT);
		DrawUtil.a(0xf29f00, 50, 1);
		// Highlight y is 77 + scrollOffset * iconSpriteB.f(0), which puts it on the row of
		// selectedIndex.
		DrawUtil.c(g, 25, 77 + scrollOffset
				* MainMenu.iconSpriteB.f(0),
				190, GameRuntime.a + 3);
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		for (int i = 0; i < descLines.length; i++) {
			g.drawString(descLines[i], 50, 227 + i * (GameRuntime.a - 1),
					Graphics.TOP | Graphics.LEFT);
		}
		// Starts at selectedIndex - scrollOffset. For example, index 6 with offset 2 lists items 4
		// to 8, stopping after five rows or at the end of the list.
		for (int i = selectedIndex - scrollOffset, j = 0; i < itemNames.length
				&& j < visibleRows; i++, j++) {
			// the first two items are shown without a price
			if(i > 1){
			g.drawString(itemNames[i], 80,
					77 + MainMenu.iconSpriteB.f(0) * j, 0);
			g.drawString(itemPrices[i] + "", 180, 77
					+ MainMenu.iconSpriteB.f(0) * j, 0);
			}else {
				g.drawString(itemNames[i], 80,
						77 + MainMenu.iconSpriteB.f(0) * j, 0);
			}
			// Icons sit half a row height plus 6 below the row's text y.
			AnimationPool.b(
					72)
					.a(g, 40,
							83 + MainMenu.iconSpriteB.f(0) / 2
									+ MainMenu.iconSpriteB.f(0) * j,
							itemIcons[i], 0, 0);
		}
	}

	public void onResult(int id) {
	}

	public void closeDialog() {
		dialog = null;
	}

	public void closeMessageBox() {
		messageBox = null;
	}
	public static int shopCounter;
}
