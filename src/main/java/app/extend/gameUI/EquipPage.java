/*
 * Runs an equip screen as a lazily created singleton GameScreen. update handles input each frame,
 * and paint draws the title area, the slot frames and the InfoPanel, then any open message box or
 * confirm dialog on top. When KeyInput.s() is true, control goes to GameMain.w().P, to a
 * two-button ChoiceDialog, or to a message, depending on GameMain checks and the panel's first
 * visible count. Direction codes step through GameScreen's history or wrap
 * InfoPanel.selectedIndex. The dialog and message box report back through onResult, closeDialog
 * and closeMessageBox, which null the matching field so paint stops drawing it.
 */
package app.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import app.basic.puzzle.InfoPanel;
import app.basic.puzzle.TextUtil;
import app.extend.game.GameMain;
import app.extend.game.KeyInput;
import app.extend.game.MainMenu;
import app.extend.game.PlayScene;
import module.ekernel.animation.AnimationPool;
import pzg.extend.gameUtil.ChoiceDialog;
import pzg.extend.gameUtil.MessageBox;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.gameUtil.MessageListener;

public class EquipPage extends GameScreen implements DialogListener,
		MessageListener {
	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static EquipPage instance;
	MessageBox messageBox;
	ChoiceDialog confirmDialog;
	private String[] buttonLabels = { "\u88c5\u5907", "\u5378\u4e0b", };
	InfoPanel equipList;
	public static boolean needsRefresh;
	public static int maxSlots = 24;
	/**
	 * Holds fifteen entries copied from maxSlots at class load, so a later change to maxSlots
	 * leaves these values as they were.
	 */
	public static int[] slotLimits = { maxSlots, maxSlots, maxSlots,
			maxSlots, maxSlots, maxSlots, maxSlots, maxSlots, maxSlots,
			maxSlots, maxSlots, maxSlots, maxSlots, maxSlots, maxSlots, };

	/**
	 * Fifteen entries, the same length as slotLimits and slotColors.
	 */
	public static int[] slotLevels = { 0, 0, 0, 60, 0, 0, 0, 0, 24,
			24, 15, 0, 39, 0, 0, };

	public static int[] slotColors = { 0x5ff46d, 0x5ff46d, 0x5ff46d,
			0x5ff46d, 0x5ff46d, 0x5ff46d, 0x5ff46d, 0x5ff46d, 0x5ff46d,
			0x5ff46d, 0x5ff46d, 0x5ff46d, 0x5ff46d, 0x5ff46d, 0x5ff46d, };

	public EquipPage() {
		if (equipList == null) {
			equipList = InfoPanel.getInstance();
		}
	}

	public static EquipPage getInstance() {
		if (instance == null) {
			instance = new EquipPage();
		}
		return instance;
	}

	private void showMessage(String msg) {
		// Replaces any open message box with a new one that takes this page as its
		// MessageListener.
		messageBox = MessageBox.b(this);
		messageBox.a(0, 0, msg,
				Graphics.TOP | Graphics.LEFT);
	}

	public void showUnusable() {
		messageBox = MessageBox.b(this);
		messageBox.a(0, 0, "\u65e0\u6cd5\u4f7f\u7528",
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * True only when visibleCounts[0] is 3, 8, 9, 10 or 12. Callers must first check visibleCounts
	 * for null, as update does, or this throws NullPointerException.
	 */
	public boolean canEquip() {
		return InfoPanel.visibleCounts[0] == 3
				|| InfoPanel.visibleCounts[0] == 12
				|| InfoPanel.visibleCounts[0] == 8
				|| InfoPanel.visibleCounts[0] == 9
				|| InfoPanel.visibleCounts[0] == 10;
	}

	public void update() {
		KeyInput.r();
		if (KeyInput.s()) {
			// Takes priority: when P exists and its x flag is false, P.C() runs and no dialog or
			// message opens.
			if ((GameMain.w().P != null)
					&& !GameMain.w().P.x) {
				GameMain.w().P.C();
			} else if ((InfoPanel.visibleCounts != null)
					&& canEquip()) {
				// One of the three GameMain checks must pass for the confirm dialog to open;
				// otherwise a message is shown.
				if (GameMain.w().I()
						|| GameMain.w().t()
						|| GameMain.w().o()) {
					confirmDialog = ChoiceDialog.b(this);
					confirmDialog.a("\u662f\u5426\u88c5\u5907", buttonLabels);
				} else {
					showMessage("\u5f53\u524d\u4e0d\u80fd\u88c5\u5907");
				}
			} else {
				showMessage("\u4e0d\u53ef\u88c5\u5907");
			}
			// Returning here skips the direction handling below for this frame.
			KeyInput.j();
			return;
		}
		if (GameFlags.g && KeyInput.a()) {
			GameMain.w().W();
			KeyInput.j();
			return;
		}
		// The code is read once and KeyInput.j() runs before acting on it. Codes 1 and 2 walk the
		// history, 4 and 8 move the selection, and any other code is ignored.
		int key = KeyInput.g();
		KeyInput.j();
		switch (key) {
		case 1:
			// Back stops at index 0 and forward stops at historyCount - 1, so history is only read
			// inside its filled range. Both moves also need GameFlags.g.
			if (GameFlags.g && GameScreen.historyIndex > 0) {
				GameScreen.historyIndex--;
				switchTo(GameScreen.history[GameScreen.historyIndex]);
			}
			break;
		case 2:
			if (GameFlags.g
					&& GameScreen.historyIndex < GameScreen.historyCount - 1) {
				GameScreen.historyIndex++;
				switchTo(GameScreen.history[GameScreen.historyIndex]);
			}
			break;
		case 4:
			if (equipList.slotCount > 0) {
				// Wraps to the last slot: with slotCount 5 and index 0, the index becomes -1 and
				// then 4.
				InfoPanel.selectedIndex--;
				InfoPanel.selectedIndex = InfoPanel.selectedIndex < 0
						? equipList.slotCount - 1
						: InfoPanel.selectedIndex;
				if (InfoPanel.selectedIndex < 0) {
					InfoPanel.selectedIndex = 0;
				}
				equipList.resetDescription();
			}
			break;
		case 8:
			if (equipList.slotCount > 0) {
				// Wraps to the first slot: with slotCount 5, index 4 becomes 5 and then 0.
				InfoPanel.selectedIndex++;
				InfoPanel.selectedIndex = InfoPanel.selectedIndex >= equipList.slotCount ? 0
						: InfoPanel.selectedIndex;
				equipList.resetDescription();
			}
			break;
		default:
			break;
		}
	}

	public void paint(Graphics g) {
		drawTitle(g);
		drawOverlays(g);

	}

	public void init() {
		// Resets the list state each time this screen is initialised.
		equipList.state = 0;
	}

	/**
	 * Places eight arrowSprite pieces relative to (x, y). The offsets come from arrowSprite.f and
	 * arrowSprite.a values for 40, 50, 68 and 69.
	 */
	public void drawFrame(Graphics g, int x, int y) {
		MainMenu.arrowSprite.a(g, x
				+ MainMenu.arrowSprite.f(40)
				+ MainMenu.arrowSprite.f(69) - 1, y
				+ MainMenu.arrowSprite.a(68) + 1, 50, 0);
		MainMenu.arrowSprite.a(g, x, y + 1, 68, 0);
		MainMenu.arrowSprite.a(g, x
				+ MainMenu.arrowSprite.f(50), y
				+ MainMenu.arrowSprite.a(68) + 5, 69, 0);
		MainMenu.arrowSprite.a(g, x
				+ MainMenu.arrowSprite.f(50), y
				+ MainMenu.arrowSprite.a(68) + 1, -2147483598, 0);
		MainMenu.arrowSprite.a(g, x, y - 10, 40, 0);
		MainMenu.arrowSprite.a(g, x + 2
				* MainMenu.arrowSprite.f(40)
				+ MainMenu.arrowSprite.f(69) - 5, y + 1, 68, 0);
		MainMenu.arrowSprite.a(g, x
				+ MainMenu.arrowSprite.f(40) - 1, y - 9, 69, 0);
		MainMenu.arrowSprite.a(g, x + 35, y - 10, -2147483608, 0);
	}

	public void drawTitle(Graphics g) {
		drawPanel(g, 37, 106, MainMenu.arrowSprite.f(42), 110, 0x29);
		// Sets the clip back to the full 240x320 area after drawPanel.
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.drawLine(40, 85, 200, 85);
		g.drawLine(40, 87, 200, 87);
		drawBlinkCursor(g, 109, 105, 290);
		TextUtil.b(g, "\u5f53\u524d\u5df2\u88c5\u5907", 50, 55, 0xaa1f, 0xfff000,
				Graphics.LEFT | Graphics.TOP);
		drawFrame(g, 150, 60);
		// Shows a placeholder string when nothing is equipped (selectedId -1) or visibleCounts is
		// null. Otherwise it draws selectedId through AnimationPool entry 72.
		if (InfoPanel.visibleCounts == null
				|| equipList.selectedId == -1) {
			g.setColor(0);
			g.drawString("\u7a7a", 158, 58, 20);
		} else {
			AnimationPool.b(
					72).a(g, 162, 70, equipList.selectedId, 0, 0);
		}
		drawSlots(g);
	}

	public void drawSlots(Graphics g) {
		// Three passes draw three frames: i=0 at y 125, i=1 with count 1 at 158+80=238, and i=2
		// with count 2 at 278.
		int count = 0;
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				drawFrame(g, 50, 125);
			} else if (count < 6) {
				count++;
				drawFrame(g, 50, 158 + 40 * (1 + count));
			}
		}
	}

	public void drawOverlays(Graphics g) {
		// Draw order puts the message box above the panel and the dialog above both.
		equipList.drawPanel(g);
		if (messageBox != null) {
			messageBox.a(g);
		}
		if (confirmDialog != null) {
			confirmDialog.a(g);
		}
	}

	public void closeMessageBox() {
		messageBox = null;
		// Uses the same P test as update and calls P.T() when P exists and its x flag is false.
		if ((GameMain.w().P != null)
				&& !GameMain.w().P.x) {
			GameMain.w().P.T();
		}
	}

	/**
	 * The dialog is only opened after update has checked visibleCounts for null. Id 0 copies
	 * visibleCounts[0] into selectedId, which drawTitle then draws. Any other id clears the
	 * selection.
	 */
	public void onResult(int id) {
		confirmDialog = null;
		if (id == 0) {
			equipList.selectedId = InfoPanel.visibleCounts[0];
		} else {
			// This reads selectedId before it is set to -1 below, so the PlayScene reset only
			// happens when the cleared item was 8 and GameMain.w().I() holds.
			if (InfoPanel.getInstance().selectedId == 8
					&& GameMain.w().I()) {
				PlayScene scene = (PlayScene) GameMain.w().E();
				scene.X = 0;
				scene.a(0, AnimationPool.b(0));
				PlayScene.b(false);
			}
			needsRefresh = false;
			GameMain.w().R = false;
			equipList.selectedId = -1;
		}
	}

	public void closeDialog() {
		confirmDialog = null;
	}
}
