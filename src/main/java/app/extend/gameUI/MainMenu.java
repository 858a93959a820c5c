/*
 * Hosts a tabbed menu. It builds the shared page table in Screen once, switches to the page at
 * Screen.currentIndex, and then forwards update and paint each frame to whichever screen is
 * current. paint draws the tiled frame and the tab strip first, then the current page over them,
 * then the yes/no bar or the page bar on top. Every enter sets the static active and pageOpen
 * flags, and active chooses which bottom bar is drawn. spacing is computed in enter, and every tab
 * position in drawFrame2 is derived from it.
 */
package app.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import app.extend.game.GameScreen;

public class MainMenu extends Screen {

	private static MainMenu instance;
	/**
	 * Set true by enter. While it is true, paint draws the yes/no bar instead of the page bar.
	 */
	public static boolean active;
	public static boolean pageOpen;
	/**
	 * These three tables are indexed by Screen.currentIndex. A zero in iconSubIds means the current
	 * tab draws no second icon.
	 */
	private int[] iconIds = new int[]{27, 28, 29, 31, 33};
	private int[] iconSubIds = new int[]{0, 0, 30, 32, 34};
	/**
	 * tabIcons gives the small side icons for every tab, both the current one and those drawn to
	 * its left and right.
	 */
	private int[] tabIcons = new int[]{3, 4, 2, 0, 1};
	/**
	 * Tab pitch base: region 1's width plus 10. Tabs are placed spacing - 2 px apart. It stays
	 * zero until enter runs.
	 */
	public int spacing;

	/**
	 * Does nothing until enter has chosen a current page.
	 */
	public void update() {
		if (Screen.current != null) {
			current.update();
		}
	}

	public static MainMenu getInstance() {
		if (instance == null) {
			instance = new MainMenu();
		}

		return instance;
	}

	public void paint(Graphics graphics) {
		// The frame is drawn before the page so the page paints over it.
		drawFrame(graphics);
		drawFrame2(graphics);
		if (Screen.current != null) {
			current.paint(graphics);
		}

		// While active is set, the yes/no bar replaces the page bar. The page bar appears only
		// when currentIndex is 1.
		if (active) {
			Screen.drawYesNoBar(graphics);
		} else if (Screen.currentIndex == 1) {
			Screen.drawPageBar(graphics);
		}

	}

	/**
	 * page becomes the index into screens and the icon tables, so it must be 0 to 3. Only
	 * those four slots are filled.
	 */
	public void setPage(int page) {
		Screen.currentIndex = page;
		enter();
	}

	public void enter() {
		// These run on every call, including a tab switch through setPage, so the menu is always
		// treated as four pages with both flags on.
		Screen.screenCount = 4;
		active = true;
		pageOpen = true;
		// The screens are built once. Later calls reuse the same panel instances and only switch
		// to the slot for currentIndex.
		if (Screen.screens == null) {
			// Nine slots are allocated but only indices 0 to 3 are filled. A screenCount of 4
			// keeps the tab strip drawing within those indices.
			Screen.screens = new Screen[9];
			Screen.screens[0] = PuzzleScreen.getInstance();
			Screen.screens[1] = EquipPanel.getInstance();
			Screen.screens[2] = MessageListPanel.getInstance();
			Screen.screens[3] = AbilityPanel.getInstance();
		}

		switchScreen(Screen.screens[Screen.currentIndex]);
		spacing = GameScreen.cursorSprite.getRegionWidth(1) + 10;
	}

	// Number of tiles of the given frame needed to cover the screen height
	private int tileCountY(int frame) {

		// Ceiling division. A 32 px tall frame gives 240 / 32 = 7 with remainder 16, so 8 tiles. A
		// 40 px frame divides exactly, giving 6. A region height of 0 throws ArithmeticException.
		if (240 % GameScreen.cursorSprite.getRegionHeight(frame) == 0) {
			return 240 / GameScreen.cursorSprite.getRegionHeight(frame);
		} else {
			return 240 / GameScreen.cursorSprite.getRegionHeight(frame) + 1;
		}

	}

	// Number of tiles of the given frame needed to cover the screen width
	private int tileCountX(int frame) {
		// Same ceiling rule across the 320 px width, so a 30 px wide frame needs 11 tiles.
		if (320 % GameScreen.cursorSprite.getRegionWidth(frame) == 0) {
			return 320 / GameScreen.cursorSprite.getRegionWidth(frame);
		} else {
			return 320 / GameScreen.cursorSprite.getRegionWidth(frame) + 1;
		}
	}

	/**
	 * Draws in this order: the top border row, the right-hand double column and its caps, the left
	 * column with a line under each tile, and then the tab strip. The tab strip draws tabs before
	 * the current one, then tabs after it, and the highlighted current tab last so it overlaps its
	 * neighbours.
	 */
	public void drawFrame2(Graphics graphics) {
		GameScreen.cursorSprite.draw(graphics, 0, 5, 54, 0);
		int i;
		// The row starts after region 54 and stops three tiles short of a full screen-width row.
		for (i = 0; i < tileCountX(35) - 3; ++i) {
			GameScreen.cursorSprite.draw(graphics, GameScreen.cursorSprite.getRegionWidth(54) + GameScreen.cursorSprite.getRegionWidth(35) * i, 5, 35, 0);
		}

		// Using <= draws one tile more than tileCountY. The column therefore still reaches past
		// the bottom edge even though it starts several pixels down.
		for (i = 0; i <= tileCountY(63); ++i) {
			GameScreen.cursorSprite.draw(graphics, 320 - GameScreen.cursorSprite.getRegionWidth(59) - GameScreen.cursorSprite.getRegionWidth(63) - 5, 5 + GameScreen.cursorSprite.getRegionHeight(58) + GameScreen.cursorSprite.getRegionHeight(62) + GameScreen.cursorSprite.getRegionHeight(63) * i, 63, 0);
		}

		for (i = 0; i <= tileCountY(59); ++i) {
			GameScreen.cursorSprite.draw(graphics, 320 - GameScreen.cursorSprite.getRegionWidth(59) - 5, 5 + GameScreen.cursorSprite.getRegionHeight(58) + GameScreen.cursorSprite.getRegionHeight(59) * i, 59, 0);
		}

		GameScreen.cursorSprite.draw(graphics, 320 - GameScreen.cursorSprite.getRegionWidth(59) - GameScreen.cursorSprite.getRegionWidth(63) - 5, 5 + GameScreen.cursorSprite.getRegionHeight(58), 62, 0);
		GameScreen.cursorSprite.draw(graphics, 320 - GameScreen.cursorSprite.getRegionWidth(58) - 5, 5, 58, 0);

		int lineY;
		for (i = 0; i < tileCountY(12); ++i) {
			GameScreen.cursorSprite.draw(graphics, 0, 5 + GameScreen.cursorSprite.getRegionHeight(54) + GameScreen.cursorSprite.getRegionHeight(12) * i, 12, 0);

			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(14606046);
			lineY = 12 + GameScreen.cursorSprite.getRegionHeight(54);
			int tileHeight = GameScreen.cursorSprite.getRegionHeight(12);
			// The line sits at the bottom of tile i. lineY is 12 plus region 54's height, 7 px
			// below where the column starts. With region 54 20 px tall and region 12 30 px tall,
			// tile 0's line lands at y = 32 + 30 = 62.
			graphics.drawLine(35, lineY + tileHeight * (i + 1), 290, lineY + tileHeight * (i + 1));
		}

		// Tabs before the current one are drawn at x = 22 + (spacing - 2) * i. With spacing 30,
		// tab 2 lands at x = 78.
		for (i = 0; i < Screen.currentIndex; ++i) {
			if (i < Screen.currentIndex) {
				GameScreen.cursorSprite.draw(graphics, 23 + (spacing - 2) * i, 5, -2147483593, 0);
				GameScreen.cursorSprite.draw(graphics, 22 + (spacing - 2) * i, 5, 64, 0);
				GameScreen.cursorSprite.draw(graphics, 30 + (spacing - 2) * i, 5, 64, 0);
				GameScreen.cursorSprite.draw(graphics, 22 + (spacing - 2) * i, 10, tabIcons[i], 0);
			}
		}

		// Tabs after the current one are drawn from the last tab back toward it, using larger x
		// offsets than the left-side tabs. With currentIndex 1 and screenCount 4, tabs 3 and then
		// 2 are drawn.
		for (i = Screen.screenCount - 1; i > Screen.currentIndex; --i) {
			if (i > Screen.currentIndex) {
				if (i == Screen.screenCount - 1) {
					GameScreen.cursorSprite.draw(graphics, 68 + (spacing - 2) * i, 5, 55, 0);
				} else {
					GameScreen.cursorSprite.draw(graphics, 68 + (spacing - 2) * i, 5, 55, 0);
				}

				GameScreen.cursorSprite.draw(graphics, 58 + (spacing - 2) * i, 5, 64, 0);
				GameScreen.cursorSprite.draw(graphics, 52 + (spacing - 2) * i, 5, 64, 0);
				GameScreen.cursorSprite.draw(graphics, 58 + (spacing - 2) * i, 10, tabIcons[i], 0);
			}
		}

		// The clip limits the highlighted tab to a 60x25 box starting 17 px into its slot, so its
		// white fill and pieces cannot spill onto the tabs beside it.
		graphics.setClip(17 + (spacing - 2) * Screen.currentIndex, 5, 60, 25);
		graphics.setColor(16777215);
		graphics.fillRect(21 + (spacing - 2) * Screen.currentIndex, 5, 50, 25);
		GameScreen.cursorSprite.draw(graphics, 67 + (spacing - 2) * Screen.currentIndex, 5, 57, 0);
		GameScreen.cursorSprite.draw(graphics, 27 + (spacing - 2) * Screen.currentIndex, 5, -2147483591, 0);
		GameScreen.cursorSprite.draw(graphics, 32 + (spacing - 2) * Screen.currentIndex, 10, iconIds[Screen.currentIndex], 0);
		if (iconSubIds[Screen.currentIndex] != 0) {
			GameScreen.cursorSprite.draw(graphics, 44 + (spacing - 2) * Screen.currentIndex, 10, iconSubIds[Screen.currentIndex], 0);
		}

		// The current tab's side icon is drawn at both ends of the highlight, 44 px apart.
		GameScreen.cursorSprite.draw(graphics, 19 + (spacing - 2) * Screen.currentIndex, 10, tabIcons[Screen.currentIndex], 0);
		GameScreen.cursorSprite.draw(graphics, 63 + (spacing - 2) * Screen.currentIndex, 10, tabIcons[Screen.currentIndex], 0);
	}

}
