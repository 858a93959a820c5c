/*
 * Shows a vertically rolling menu of unlocked puzzle entries (flag index at most 49), with an icon
 * and name per row and the wrapped text of the selected entry below. layout collects the ids,
 * fills the name, icon, text and level arrays from gameData and builds the visible window. draw
 * then, on each call, advances any running scroll, draws the rows and draws the wrapped text. With
 * four entries or fewer the window is the whole list; with more it is a six-row copy that starts
 * one row above the cursor and wraps around the list, so the hidden row can slide in during a
 * scroll.
 */
package app.basic.puzzle;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.AnimationPool;
import app.extend.game.MainMenu;
import app.extend.gameUI.PuzzleScreen;

public class RollerMenu {
	private static RollerMenu instance = null;
	private int originX;
	protected int originY;
	private int panelHeight;
	protected int panelWidth;
	private int itemHeight;
	public int rowStep; // vertical distance between two rows
	private int contentLeft;
	private int contentTop;
	private String[] wrappedLines;
	public int[] itemLevels;
	public String[] names;
	public String[] texts;
	public int[] itemCounts;
	public static int selectedIndex; // index of the selected entry in names
	public static int[] slotIds = new int[50];
	int textWidth = 0;
	public int count;
	public static int textColor = 0x094D9B;
	public static int outlineColor = 0xC0FFFE;
	/**
	 * Static and shared; updateVisibleWindow leaves it at 4 or 6, the only two cases drawItems
	 * handles.
	 */
	public static int visibleCount = 4;
	private int scrollOffset = 0; // vertical offset of the running scroll animation
	public boolean scrollingUp;
	public boolean scrollingDown;
	public boolean needsRefresh;
	public boolean pendingRefresh;
	public boolean needsTextRebuild;
	public String[] visibleNames;
	public String[] visibleTexts;
	public static int[] visibleLevels;
	private int[] visibleCounts;

	public static RollerMenu getInstance() {
		if (instance == null)
			instance = new RollerMenu();
		return instance;
	}

	// sets the panel geometry and loads the entries
	public void layout(int x, int y) {
		this.originX = x;
		this.originY = y;
		this.panelHeight = 180;
		this.panelWidth = 101;
		this.itemHeight = 35;
		this.rowStep = 42;
		this.contentLeft = originX + 10;
		// For example, x = 30 puts content at 40 and wraps text to 240 - 80 = 160.
		textWidth = 240 - contentLeft * 2;
		this.contentTop = originY + 5;

		// Order matters: resetSlots sizes the arrays and fills slotIds, loadItems fills the
		// arrays, and the window copies from the filled arrays.
		resetSlots();
		loadItems();
		updateVisibleWindow();
	}

	// fills names, icons, texts and levels of the collected ids
	public void loadItems() {
		if (names.length > 0 && names != null) {
			// slotIds entries past count are -1 after resetSlots, so each index written here stays
			// inside the arrays sized to count.
			for (int i = 0; i < slotIds.length; i++) {
				if (slotIds[i] >= 0) {
					names[i] = GameHolder.getInstance().gameData.getPuzzleName(slotIds[i]);
					itemCounts[i] = GameHolder.getInstance().gameData.getPuzzleIcon(slotIds[i]);
					texts[i] = GameHolder.getInstance().gameData.getPuzzleText(slotIds[i]);
					itemLevels[i] = GameHolder.getInstance().gameData.getPuzzleLevel(slotIds[i]);
				}
			}
			if (texts != null) {
				wrappedLines = TextUtil.wrapText(texts[selectedIndex], textWidth);
			}
		} else {
			// With no unlocked entries there is no text to show.
			wrappedLines = null;
		}
	}

	// wraps the text of the entry under the cursor
	public void wrapSelectedText() {

		if (visibleCount <= 4) {
			if (visibleTexts != null && visibleTexts.length > 0) {
				// For four or fewer entries the visible arrays are the full ones, so
				// PuzzleScreen.index addresses the entry directly.
				wrappedLines = TextUtil.wrapText(visibleTexts[PuzzleScreen.index], textWidth);
			}
		} else {

			if (visibleTexts != null && visibleTexts.length > 0) {
				// the window starts one row above the first visible row
				wrappedLines = TextUtil.wrapText(visibleTexts[PuzzleScreen.index + 1], textWidth);

			}
		}
	}

	// collects the unlocked ids and allocates the entry arrays
	public void resetSlots() {
		int[] ids = collectUnlockedSlots();
		// Unused tail entries are set to -1 so loadItems can tell them apart from real ids.
		for (int i = 0; i < slotIds.length; i++) {
			if (i < ids.length) {
				slotIds[i] = ids[i];
			} else {
				slotIds[i] = -1;
			}
		}
		this.count = ids.length;
		this.names = new String[ids.length];
		this.texts = new String[ids.length];
		this.itemCounts = new int[ids.length];
		this.itemLevels = new int[ids.length];
		ids = null;
		selectedIndex = 0;
	}

	private int[] collectUnlockedSlots() {
		int[] temp = new int[GameHolder.getInstance().unlockedFlags.length];
		int count = 0;
		for (int i = 0; i < GameHolder.getInstance().unlockedFlags.length; i++) {
			// Indices above 49 are left out to fit the 50 entries of slotIds; flags set at 3, 7
			// and 60 give {3, 7}.
			if (GameHolder.getInstance().unlockedFlags[i] && i <= 49) {
				temp[count++] = i;
			}
		}
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			ids[i] = temp[i];
		}
		temp = null;
		return ids;
	}

	// advances the scroll animation and rebuilds the window when a row is passed
	public void updateScroll() {
		if (names != null) {
			if (PuzzleScreen.scrollLocked && scrollingUp)
			{
				// Moves 10 pixels per call, so an upward scroll ends after five calls at -50.
				scrollOffset -= 10;
				if (scrollOffset <= -50) {
					// The window is rebuilt before rewrapping because wrapSelectedText reads
					// visibleTexts; the offset then returns to 0 so the rebuilt rows sit at rest.
					updateVisibleWindow();
					wrapSelectedText();
					scrollOffset = 0;
					scrollingUp = false;
					needsRefresh = true;
					pendingRefresh = true;
					PuzzleScreen.scrollLocked = false;
				}
			} else if (PuzzleScreen.scrollLocked && scrollingDown) {
				// Mirrors the upward scroll and ends at +50, but does not set pendingRefresh.
				scrollOffset += 10;
				if (scrollOffset >= 50) {
					scrollOffset = 0;
					updateVisibleWindow();
					wrapSelectedText();
					scrollingDown = false;
					needsRefresh = true;
					PuzzleScreen.scrollLocked = false;
				}
			} else if (needsTextRebuild) {
				// With no scroll running, a requested rewrap is done once and the request cleared.
				wrapSelectedText();
				needsTextRebuild = false;
			}
		}
	}

	// visible items
	public void updateVisibleWindow() {
		if (names == null || itemCounts == null)
			return;
		// With eight entries, selectedIndex 0 and PuzzleScreen.index 0, the six rows take entries
		// 7, 0, 1, 2, 3, 4; row 0 is the hidden row above the list.
		if (count > 4) {

			if (count >= 6) {
				visibleCount = 6;
				visibleNames = sliceNames(names, visibleCount);
				visibleCounts = sliceCounts(itemCounts, visibleCount);
				visibleTexts = sliceNames(texts, visibleCount);
				visibleLevels = sliceCounts(itemLevels, visibleCount);
			} else {
				visibleCount = 5;
				// With exactly five entries, selectedIndex 0 and PuzzleScreen.index 0, rows 0 to 4
				// hold entries 4, 0, 1, 2, 3, and the sixth row copies entry 4 from row 0.
				visibleNames = new String[6];
				visibleCounts = new int[6];
				visibleTexts = new String[6];
				visibleLevels = new int[6];
				windowNames(names, visibleCount);
				windowCounts(itemCounts, visibleCount);
				windowTexts(texts, visibleCount);
				windowLevels(itemLevels, visibleCount);

				// with five entries the sixth row repeats the first one
				visibleNames[visibleNames.length - 1] = visibleNames[0];
				visibleCounts[visibleCounts.length - 1] = visibleCounts[0];
				visibleTexts[visibleTexts.length - 1] = visibleTexts[0];
				visibleLevels[visibleLevels.length - 1] = visibleLevels[0];

				visibleCount = 6;
			}
		} else {
			visibleCount = 4;
			// Four or fewer entries share the full arrays, so nothing is copied and rows match
			// entry indices.
			visibleNames = names;
			visibleCounts = itemCounts;
			visibleTexts = texts;
			visibleLevels = itemLevels;
		}
	}

	private String[] windowNames(String[] src, int n) {

		for (int i = 0; i < n; i++) {
			// The window starts PuzzleScreen.index + 1 rows before the selection; a single add or
			// subtract wraps it, which covers offsets within one list length.
			int src_index = selectedIndex - (PuzzleScreen.index + 1) + i;
			if (src_index < 0)
				src_index += src.length;
			if (src_index > src.length - 1)
				src_index -= src.length;
			visibleNames[i] = src[src_index];
		}
		return visibleNames;

	}

	/**
	 * Same window as windowNames, filling visibleCounts in place; windowLevels and windowTexts do
	 * the same for levels and texts.
	 */
	private int[] windowCounts(int[] src, int n) {

		for (int i = 0; i < n; i++) {
			int src_index = selectedIndex - (PuzzleScreen.index + 1) + i;
			if (src_index < 0)
				src_index += src.length;
			if (src_index > src.length - 1)
				src_index -= src.length;
			visibleCounts[i] = src[src_index];
		}
		return visibleCounts;

	}

	private int[] windowLevels(int[] src, int n) {

		for (int i = 0; i < n; i++) {
			int src_index = selectedIndex - (PuzzleScreen.index + 1) + i;
			if (src_index < 0)
				src_index += src.length;
			if (src_index > src.length - 1)
				src_index -= src.length;
			visibleLevels[i] = src[src_index];
		}
		return visibleLevels;

	}

	private String[] windowTexts(String[] src, int n) {

		for (int i = 0; i < n; i++) {
			int src_index = selectedIndex - (PuzzleScreen.index + 1) + i;
			if (src_index < 0)
				src_index += src.length;
			if (src_index > src.length - 1)
				src_index -= src.length;
			visibleTexts[i] = src[src_index];
		}
		return visibleTexts;

	}

	// copies n entries around the selection into a new array, wrapping at the ends
	private String[] sliceNames(String[] src, int n) {
		// Unlike the window methods, this returns a new array sized to src with rows from n onward
		// left null; it runs only with at least six entries, so n never exceeds the list.
		String dest[] = new String[src.length];

		for (int i = 0; i < n; i++) {
			int src_index = selectedIndex - (PuzzleScreen.index + 1) + i;
			if (src_index < 0)
				src_index += src.length;
			if (src_index > src.length - 1)
				src_index -= src.length;
			dest[i] = src[src_index];
		}
		return dest;

	}

	private int[] sliceCounts(int[] src, int n) {

		int dest[] = new int[src.length];
		for (int i = 0; i < n; i++) {
			int src_index = selectedIndex - (PuzzleScreen.index + 1) + i;
			if (src_index < 0)
				src_index += src.length;
			if (src_index > src.length - 1)
				src_index -= src.length;
			dest[i] = src[src_index];
		}
		return dest;

	}

	// draws icons and names of the visible rows
	public void drawItems(Graphics g) {
		// Advancing the scroll first lets a finished scroll draw its rebuilt window in the same
		// frame.
		updateScroll();
		switch (visibleCount) {
		case 4:
			if (visibleNames != null) {
				for (int i = 0; i < visibleNames.length; i++) {
					int iconStartX = 0;
					// A stored icon of 0 or less draws no icon; other values are one-based frames
					// of iconSpriteA.
					if (visibleCounts != null && visibleCounts[i] > 0) {
						g.setClip(0, 50, 240, 160);
						// Entries with level 21 use a separate animation, chosen by
						// MainMenu.versionType.
						if (visibleLevels[i] == 21) {
							if (MainMenu.versionType == 2) {
								AnimationPool.getAnimation(55).draw(g, iconStartX + 48 + 4,
										49 + scrollOffset + i * (MainMenu.iconSpriteA.getFrameHeight(0)) + 28, 1, 0, 0);
							} else {
								AnimationPool.getAnimation(70).draw(g, iconStartX + 48 + 4,
										53 + scrollOffset + i * (MainMenu.iconSpriteA.getFrameHeight(0)) + 28, 5, 0,
										0);
							}
						} else {
							MainMenu.iconSpriteA.draw(g, iconStartX + 48 - 6,
									49 + +scrollOffset + i * (MainMenu.iconSpriteA.getFrameHeight(visibleCounts[i] - 1)),
									visibleCounts[i] - 1, 0);
						}
					}
					// Names are clipped to four rows below y 48, that is 48 to 216 with rowStep
					// 42.
					g.setClip(0, 48, 240, 4 * rowStep);

					drawItemName(g, visibleNames[i], i);
				}
			}
			break;

		case 6:
			// the first row lies above the clip and only shows while scrolling
			if (visibleNames != null) {
				// Rows are drawn one step higher (i - 1), so row 0's name lands at 57 - 42 = 15,
				// above the clip at 48, and moves to 65 once the offset reaches 50.
				for (int i = 0; i < visibleCount; i++) {
					int iconStartX = 0;
					if (visibleCounts != null && visibleCounts[i] > 0) {
						g.setClip(0, 50, 240, 160);

						if (visibleLevels[i] == 21) {
							if (MainMenu.versionType == 2) {
								AnimationPool.getAnimation(55).draw(g, iconStartX + 48 + 4,
										50 + scrollOffset + (i - 1) * (MainMenu.iconSpriteA.getFrameHeight(0)) + 28, 1,
										0, 0);
							} else {
								AnimationPool.getAnimation(70).draw(g, iconStartX + 48 + 4,
										53 + scrollOffset + (i - 1) * (MainMenu.iconSpriteA.getFrameHeight(0)) + 28, 5,
										0, 0);
							}
						} else {
							MainMenu.iconSpriteA.draw(g, iconStartX + 48 - 6, 50 + +scrollOffset + (i - 1) * (MainMenu.iconSpriteA.getFrameHeight(visibleCounts[i] - 1)),
									visibleCounts[i] - 1, 0);
						}
					}
					// One pixel shorter than the four-row clip of case 4, ending at 215.
					g.setClip(0, 48, 240, rowStep * 4 - 1);
					drawItemName(g, visibleNames[i], i - 1);
				}
			}
			break;
		}

	}

	// names longer than five characters are split over two lines
	public void drawItemName(Graphics g, String itemName, int i) {
		int textStartX = 0;
		// A seven-character name draws characters 0 to 4 at y 47 and characters 5 and 6 one
		// GameRuntime.lineHeight lower, both shifted by scrollOffset and the row; a null name
		// draws nothing.
		if (itemName != null && itemName.length() <= 5) {
			TextUtil.drawOutlinedString(g, itemName.substring(0), textStartX + 120 - 10,
					57 + scrollOffset + (i * rowStep), textColor,
					outlineColor, Graphics.LEFT | Graphics.TOP);
		} else if (itemName != null) {
			TextUtil.drawOutlinedString(g, itemName.substring(0, 5),
					textStartX + 120 - 10, 47 + scrollOffset + (i * rowStep),
					textColor, outlineColor, Graphics.LEFT | Graphics.TOP);
			TextUtil.drawOutlinedString(g, itemName.substring(5, itemName.length()),
					textStartX + 120 - 10, 46 + rpg.basic.gameUtil.GameRuntime.lineHeight
							+ scrollOffset + (i * rowStep), textColor,
					outlineColor, Graphics.LEFT | Graphics.TOP);

		}
	}

	// draws the wrapped text of the selected entry
	public void drawWrappedText(Graphics g) {
		int x = contentLeft - 3, startY = 231;
		// The clip is reset because drawItems leaves its narrow list clip in place.
		g.setClip(0, 0, 240, 320);
		if (wrappedLines != null) {
			for (int i = 0; i < wrappedLines.length; i++) {
				// Lines start at y 231, are spaced one pixel closer than GameRuntime.lineHeight
				// and are drawn in color 0.
				TextUtil.drawString(g, wrappedLines[i], x, startY + i * (rpg.basic.gameUtil.GameRuntime.lineHeight - 1), 0,
						0, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	public void draw(Graphics g) {
		// Items go first because drawItems runs updateScroll, which may rewrap the text drawn
		// next.
		drawItems(g);
		drawWrappedText(g);
	}

}
