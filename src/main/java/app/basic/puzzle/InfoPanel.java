/*
 * Lays out and draws an information panel listing the ids whose GameHolder availableFlags entry is
 * set, with a name and icon per slot and the wrapped description of the entry at selectedIndex.
 * drawPanel works as a small state machine: its first call only lays the panel out, which collects
 * the ids, looks up names and icon frames in gameData and wraps the description. Later calls draw
 * three slots starting at the selection, then the description. The selection index and slot ids
 * are static, so every caller shares them with the single instance from getInstance.
 */
package app.basic.puzzle;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.AnimationPool;
import app.extend.gameUI.EquipPage;
import app.extend.gameUI.ShopPage;

public class InfoPanel {
	private static InfoPanel instance;
	/**
	 * Driven by drawPanel: 0 means not laid out yet, 1 means laid out and drawn on each call, 2
	 * draws nothing.
	 */
	public int state;
	private int originX;
	public int originY;
	protected int baseY;
	private int panelWidth;
	public static int selectedIndex;
	public int selectedId = -1;
	public int textX, textY, lineHeight;
	private int textWrapWidth;
	/**
	 * Holds at most 15 available ids; loadSlots writes only the first slotCount entries.
	 */
	public static int[] slotIds = new int[15];
	private String[] descLines;
	public String[] slotNames;
	private int[] slotCounts;
	public int slotCount;
	public String[] visibleNames;
	public static int[] visibleCounts;
	public int pageOffset;

	public static InfoPanel getInstance() {
		if (instance == null)
			instance = new InfoPanel();
		return instance;
	}

	public void layout(int x, int y) {
		this.originX = x;
		this.originY = y;
		this.textX = originX + 20;
		this.textY = originY - 5;
		this.panelWidth = 240;
		this.baseY = 101;
		this.lineHeight = 25;
		// With layout(30, 160), textX is 50, so the wrap width is 240 - 100 + 3 = 143, and
		// descriptions are wrapped to 133.
		this.textWrapWidth = panelWidth - textX * 2 + 3;
		// Slots must be loaded first because refreshDescription reads slotNames and slotIds.
		loadSlots();
		refreshDescription();
	}

	private void loadSlots() {

		int[] ids = collectAvailable();
		for (int i = 0; i < ids.length; i++) {
			if (i < ids.length) {
				slotIds[i] = ids[i];
			} else {
				slotIds[i] = -1;
			}
		}
		this.slotCount = ids.length;
		// With no available ids the name and count arrays are not reallocated; before any earlier
		// load slotNames stays null, and refreshDescription and drawSlots then do nothing.
		if (slotCount > 0) {
			this.slotNames = new String[ids.length];
			this.slotCounts = new int[ids.length];
		}
		selectedIndex = 0;
	}

	private void refreshDescription() {
		if (slotNames != null) {
			for (int i = 0; i < slotNames.length; i++) {
				if (slotIds[i] >= 0) {
					slotNames[i] = GameHolder.getInstance().gameData.getItemName(slotIds[i]);
					// The stored count is the item's icon value, later used as a frame index of
					// animation 72.
					slotCounts[i] = GameHolder.getInstance().gameData.getItemIcon(slotIds[i]);
				}
			}
			// item 12 also shows the remaining shop count
			if (slotIds[selectedIndex] == 12) {
				descLines = TextUtil.wrapText(GameHolder.getInstance().gameData.getItemDescription(slotIds[selectedIndex]) + "剩余数量：" + ShopPage.shopCounter, textWrapWidth - 10);
			} else {
				descLines = TextUtil.wrapText(GameHolder.getInstance().gameData.getItemDescription(slotIds[selectedIndex]), textWrapWidth - 10);
			}
		}
	}

	/**
	 * Rewraps the description after the selection changes and returns to the first page; a slot id
	 * of -1 leaves the previous lines in place.
	 */
	public void resetDescription() {
		pageOffset = 0;
		if (slotIds[selectedIndex] != -1) {
			if (slotIds[selectedIndex] == 12) {
				descLines = TextUtil.wrapText(GameHolder.getInstance().gameData.getItemDescription(slotIds[selectedIndex]) + "剩余数量：" + ShopPage.shopCounter, textWrapWidth - 10);
			} else {
				descLines = TextUtil.wrapText(GameHolder.getInstance().gameData.getItemDescription(slotIds[selectedIndex]), textWrapWidth - 10);
			}
		}

	}

	/**
	 * Indices with a set flag are packed in ascending order into a scratch array sized for all
	 * flags, then copied into an array of exactly that count; flags {false, true, true, false,
	 * true} give {1, 2, 4}.
	 */
	private int[] collectAvailable() {
		int[] tmp = new int[GameHolder.getInstance().availableFlags.length];
		int count = 0;
		for (int i = 0; i < GameHolder.getInstance().availableFlags.length; i++) {
			if (GameHolder.getInstance().availableFlags[i]) {
				tmp[count++] = i;
			}
		}
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			ids[i] = tmp[i];
		}
		return ids;
	}

	// copies up to n entries starting at the selection into a new array, wrapping at the end
	private String[] windowNames(String[] src, int n) {
		// The result is as long as src and positions from n onward stay null; with five names,
		// selectedIndex 3 and n 3 it holds names 3, 4 and 0.
		String dest[] = new String[src.length];

		int Length = src.length > n ? n : src.length;

		for (int i = 0; i < Length; i++) {
			int src_index = selectedIndex + i;
			// One subtraction suffices because selectedIndex + i stays below twice the length
			// while both are valid indices.
			if (src_index > src.length - 1)
				src_index -= src.length;
			if (src[src_index] != null) {
				dest[i] = src[src_index];
			}
		}
		return dest;

	}

	/**
	 * Same window as windowNames for the icon values; unfilled positions stay 0.
	 */
	private int[] windowCounts(int[] src, int n) {

		int dest[] = new int[src.length];
		int Length = src.length > n ? n : src.length;

		for (int i = 0; i < Length; i++) {
			int src_index = selectedIndex + i;
			if (src_index > src.length - 1)
				src_index -= src.length;
			dest[i] = src[src_index];
		}
		return dest;

	}

	// the first entry is drawn above the others, the rest as a list below
	public void drawSlots(Graphics g, int visibleCount) {
		if (slotNames != null) {
			visibleNames = windowNames(slotNames, visibleCount);
			visibleCounts = windowCounts(slotCounts, visibleCount);

			if (slotNames != null) {
				// j counts list rows below the first entry, and rows past the copied window are
				// null and skipped. With visibleCount 3 the first entry sits 30 pixels above
				// textY, and list rows 1 and 2 land at textY + 80 and textY + 120.
				for (int i = 0, j = 0; i < visibleNames.length && j < visibleCount; i++) {
					if (i != 0) {
						j++;
						if (visibleNames[i] != null) {
							TextUtil.drawString(g, visibleNames[i], textX + 50, textY + (1 + j) * (lineHeight + 15), 0xFFFFFF, 0,
									Graphics.LEFT | Graphics.TOP);
							// The icon is drawn only when the stored value is a frame that exists
							// in animation 72.
							if (visibleCounts[i] < AnimationPool.getAnimation(72).getFrameCount()) {
								g.setClip(0, 0, 240, 320);
								AnimationPool.getAnimation(72).draw(g, textX + 12, textY + 14 + (1 + j) * (lineHeight + 15), visibleCounts[i], 0, 0);
							}
						}
					} else {
						if (visibleNames != null && visibleNames[i] != null) {
							TextUtil.drawString(g, visibleNames[i], textX + 50, textY - visibleCount * 10, 0xFFFFFF, 0,
									Graphics.LEFT | Graphics.TOP);
							if (visibleCounts[i] < AnimationPool.getAnimation(72).getFrameCount()) {
								AnimationPool.getAnimation(72).draw(g, textX + 11, textY - visibleCount * 10 + 12, visibleCounts[i], 0, 0);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * line shifts the whole block vertically; each wrapped line is one GameRuntime.lineHeight
	 * below the previous one.
	 */
	public void drawDescription(Graphics g, int line) {
		g.setClip(0, 0, 240, 320);
		if (descLines != null) {
			for (int i = 0; i < descLines.length; i++) {
				TextUtil.drawString(g, descLines[i], textX, textY + line + i * rpg.basic.gameUtil.GameRuntime.lineHeight, 0xFFFFFF, 0,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	// lays the panel out on the first call and draws it afterwards
	public void drawPanel(Graphics g) {
		g.setClip(0, 0, 240, 320);
		switch (this.state) {
		case 0:
			layout(30, 160);
			// Advancing the state makes layout run once; the panel is drawn from the next call on.
			state++;
			break;
		case 1:
			drawSlots(g, 3);
			drawDescription(g, 0);
			break;
		case 2:
			break;
		
		}
	}

	/**
	 * True only when the shared instance's selectedId equals id and that id's EquipPage.slotLimits
	 * entry differs from EquipPage.maxSlots.
	 */
	public static boolean isSelected(int id) {
		if (InfoPanel.getInstance().selectedId == id) {
			if (EquipPage.slotLimits[InfoPanel.getInstance().selectedId] != EquipPage.maxSlots) {
				return true;
			}
		}
		return false;
	}
}
