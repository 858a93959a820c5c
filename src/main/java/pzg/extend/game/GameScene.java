/*
 * Runs the exploration map of the game as one lazily created scene that both updates and paints,
 * and dispatches both on the inherited flags value, so the two switches must agree on mode
 * numbers: 0 and 1 explore, 9 toolbar, 10 menu, 11 item bag, 12 destination select, 18 fade, 51
 * error text, 100 item dialog, 101 game over. Story progress is the shared
 * GameStateManager.storyStep, which update and paint test and bump to start StoryScene scripts and
 * a countdown. enterScene stores a pending tile and frame in static fields that onSceneLoaded
 * applies after the map reloads. writeState and readState move the same values in the same order.
 * loadJudgment keeps up to four resource tables loaded, dropping the least recently requested.
 */
package pzg.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.scene.MapObject;
import game.scene.SceneMap;
import engine.core.sprite.Sprite;
import app.state.StateHolder;
import detective.engine.Action;
import detective.engine.IntListener;
import detective.engine.Screen;
import lib.media.data.AnimationData;
import lib.media.gfx.sheet.SpriteSheet;
import lib.media.input.GameState;
import app.tilemap.TileMap;
import app.resource.FlagStore;
import pzg.core.story.Popup2;
import app.resource.ResourceTable;
import app.resource.StoryScene;
import pzg.extend.screen.BaseScreen;
import pzg.extend.screen.EquipScreen;
import pzg.extend.screen.FramePanel;
import pzg.extend.screen.GameMenu;
import pzg.extend.screen.HistoryPanel;
import pzg.extend.screen.ItemInfoPanel;
import pzg.extend.screen.ReasoningScreen;
import pzg.extend.screen.ShopScreen;
import pzg.extend.screen.ToolbarScreen;
import pzg.extend.text.FrameCache;
import pzg.extend.text.MessageBox;
import pzg.extend.text.TextOverlay;

public final class GameScene extends SceneMap implements Action, IntListener {
	/**
	 * Two sprite frame ids drawn at the bottom-left and bottom-right corners beside the soft keys
	 * in paintScene.
	 */
	private static int[] iconIds;

	private GameStateManager stateMachine;

	private static StateHolder storage;

	/**
	 * Created on the first getInstance call and kept for the rest of the run.
	 */
	private static GameScene instance;

	public StoryScene mapView;

	public HistoryPanel playerData;

	/**
	 * Indexed directly by currentSceneId in paintScene to get the title, so every scene id in use
	 * must be below this array's length; blank entries draw an empty title.
	 */
	public static String[] roomNames;

	public static Image menuImage;

	public static Image selectImage;

	public static Image markImage;

	public static Image cursorImage;

	public static Image badgeImage;

	public static AnimationData iconSprites;

	/**
	 * Index into the five destination arrays below; openLevelSelect resets it to 1 and paint mode
	 * 12 moves it with left and right.
	 */
	private static int selectedIndex;

	/**
	 * One entry per destination; only unlocked entries can be highlighted or entered, and the
	 * array is saved and loaded with the game, so its length must stay the same as in existing
	 * saves.
	 */
	public boolean[] unlocked;

	/**
	 * Screen x and y of each destination icon drawn in mode 12.
	 */
	private int[][] buttonPositions;

	/**
	 * Passed as the sceneId argument of enterScene in mode 12; for example index 1 calls
	 * enterScene(20, 40, 39).
	 */
	private int[] buttonCenterX;

	/**
	 * Passed as the tileX argument of enterScene in mode 12.
	 */
	private int[] buttonCenterY;

	/**
	 * Passed as the tileY argument of enterScene in mode 12.
	 */
	private int[] buttonTargets;

	private String[] buttonLabels;

	/**
	 * Countdown shown by paint mode 0; lastSecond holds how many whole seconds since startTime
	 * have already been taken off secondsLeft.
	 */
	private int minutesLeft;
	private int secondsLeft;
	private int lastSecond;
	private long startTime;

	public boolean isPaused;
	public static int score;

	/**
	 * One-shot guards for two scripted events in update; onSceneLoaded clears both, so each can
	 * fire again after a scene load.
	 */
	private boolean tutorialDone;
	private boolean eventTriggered;

	/* ========== 子面板 ========== */
	public GameMenu questManager;
	public ItemInfoPanel shopManager;
	private ToolbarScreen effectManager;
	public FramePanel framePanel;
	/**
	 * Actor of type 44 found while storyStep is 260; storyStep 261 waits for it to arrive. It is
	 * not saved, so a loaded game finds it again.
	 */
	private Actor targetNpc;
	private boolean timerActive;

	/**
	 * Built by sortCells when sorting throws and drawn while flags is 51.
	 */
	private static String errorText;
	private int fadeTicks;
	private boolean shopOpen;
	private boolean dialogOpen;
	private int pendingCount;

	private static AnimationData effectSprite;
	/**
	 * Set when paintSlider's slide-out modes 3 or 4 reach their outer limit.
	 */
	public static boolean sliderDone;
	/**
	 * Current x of the sliding shadow: leftOffset stays within -100 to 60, rightOffset within 180
	 * to 300.
	 */
	public int leftOffset;
	public int rightOffset;
	/**
	 * Text shown when a mini-game cell is inspected, indexed by the cell's value; solutionSeq
	 * values run from 1 to 6, all inside this array.
	 */
	private static String[] itemDescriptions;

	// 迷你游戏操作
	private int sceneCenterX;
	private int sceneCenterY;
	private int cursorCol, cursorRow;
	/**
	 * Element 0 is the value the player must inspect to get the clue; the remaining elements fill
	 * the grid in row order.
	 */
	private static int[] solutionSeq;
	private boolean inMiniGame;
	public MessageBox popupWindow;
	/**
	 * gridRows by gridCols cell values for the mini-game; 0 marks an empty cell that is not drawn
	 * and the cursor skips.
	 */
	private static int[][] gridState;
	private boolean puzzleInitialized;
	private static int gridCols, gridRows;
	private static int cellsPerRow;

	public boolean positionLocked;

	/**
	 * Tile and frame to place the player on after the next scene load; -1 in sagaPendingX means
	 * keep the map's own placement.
	 */
	private static int sagaPendingX;
	private static int sagaPendingY;
	private static int sagaPendingLayer;

	public ReasoningScreen inventoryView;

	/**
	 * Player cell index, position and frame read from a save; applied by onSceneLoaded when
	 * restorePending is set, then cleared.
	 */
	private int savedSceneId;
	private int savedPosX;
	private int savedPosY;
	private int savedFloor;
	private boolean restorePending;

	public static int playerCol;
	public static int playerRow;
	private boolean blocked;
	/**
	 * Judgment table ids in least-recent to most-recent order, -1 for an empty slot; loadJudgment
	 * keeps filled slots at the end.
	 */
	private static int[] loadedSlots;

	static {
		new Vector<>(100);
		new Vector<>(100);
		iconIds = new int[] { 21, 22 };
		roomNames = new String[] { "", "\u6559\u5ba4 2-5", "\u6559\u5ba4 3-2", "\u6559\u5ba4 1-6", "\u6559\u5ba4 2-1",
				"\u5316\u5b66\u5b9e\u9a8c\u5ba4", "\u6559\u5b66\u697c 2 \u697c\u4e1c",
				"\u6559\u5b66\u697c3\u697c\u4e1c", "\u6559\u5b66\u697c 1 \u697c\u4e1c",
				"\u6559\u5b66\u697c 2 \u697c\u897f", "\u6559\u5b66\u697c3\u697c\u897f",
				"\u6559\u5b66\u697c 1 \u697c\u897f", "\u5316\u5b66\u6559\u5e08\u529e\u516c\u5ba4",
				"\u4e3b\u4efb\u529e\u516c\u5ba4", "\u6559\u52a1\u697c", "\u6863\u6848\u9986 2 \u697c",
				"\u6863\u6848\u9986 1 \u697c", "\u65b0\u6559\u5b66\u697c1\u697c", "\u63a5\u5f85\u5ba4",
				"\u9648\u5217\u5ba4", "\u6559\u5b66\u697c\u4e0b", "\u6559\u5b66\u697c\u4fa7",
				"\u6559\u52a1\u697c\u4e0b", "\u6863\u6848\u9986\u697c\u4e0b",
				"\u65b0\u6559\u5b66\u697c\u524d\u5e7f\u573a", "\u65b0\u6559\u5b66\u697c\u82b1\u56ed",
				"\u65b0\u6559\u5b66\u697c\u5e7f\u573a\u5916", "\u65b0\u6559\u5b66\u697c\u4e0b", "", "",
				"\u5730\u4e0b 1", "\u5730\u4e0b 2", "\u5730\u4e0b 3", "\u5730\u4e0b 4", "", "", "", "", "", "",
				"\u533b\u9662\u75c5\u623f", "\u67d0\u623f\u95f4", "", "", "", "", "", "", "", "",
				"\u6559\u5b66\u697c 1 \u697c\u4e1c", "\u6559\u5b66\u697c 1 \u697c\u897f",
				"\u6559\u5b66\u697c 2 \u697c\u4e1c", "\u6559\u5b66\u697c 2 \u697c\u897f",
				"\u6559\u5b66\u697c 3 \u697c\u4e1c", "\u6559\u5b66\u697c 3 \u697c\u897f",
				"\u5b66\u751f\u4f1a\u4ed3\u5e93", "\u65b0\u6559\u5b66\u697c\u524d\u5e7f\u573a",
				"\u65b0\u6559\u5b66\u697c\u4e0b", "\u67d0\u4ed3\u5e93", "\u67d0\u4ed3\u5e93",
				"\u65b0\u6559\u5b66\u697c\u524d\u5e7f\u573a2", "\u65b0\u6559\u5b66\u697c\u524d\u5e7f\u573a 3 " };
		// Destination 1 is the default highlighted choice, matching unlocked in the constructor.
		selectedIndex = 1;
		String[] menuLabels = { "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9",
				"\u5173\u4e8e", "\u8fd4\u56de\u4e3b\u83dc\u5355" };
		itemDescriptions = new String[] { "", "\u8fd9\u662f\u4e00\u4e2a\u666e\u901a\u7684\u74f6\u5b50",
				"\u8fd9\u662f\u4e00\u4e2a\u666e\u901a\u7684\u74f6\u5b50",
				"\u8fd9\u53ea\u662f\u4e2a\u666e\u901a\u7684\u74f6\u5b50",
				"\u8fd9\u662f\u4e00\u4e2a\u666e\u901a\u7684\u676f\u5b50",
				"\u8fd9\u4e2a\u888b\u5b50\u2026\u2026\u91cc\u9762\u88c5\u7684\u662f\u9762\u7c89\uff1f\u600e\u4e48\u4f1a\u6709\u8fd9\u4e2a\u4e1c\u897f\uff1f\u6211\u5148\u62ff\u7740\u5427\u2026\u2026",
				"\u8fd9\u662f\u4e00\u672c\u666e\u901a\u7684\u4e66" };
		// Column count used by cursor movement and wrapping in the mini-game; it matches gridCols.
		cellsPerRow = 3;
		loadedSlots = new int[4];
	}

	/**
	 * 初始化场景及各子面板。
	 */
	private GameScene() {
		// Only destination 1 starts unlocked; resetProgress restores the same state.
		unlocked = new boolean[] { false, true, false, false, false };
		buttonPositions = new int[][] { { 25, 200 }, { 120, 160 }, { 145, 110 }, { 195, 145 }, { 220, 125 } };

		buttonCenterX = new int[] { 40, 20, 23, 22, 26 };
		buttonCenterY = new int[] { 6, 40, 16, 26, 14 };
		buttonTargets = new int[] { 17, 39, 37, 3, 27 };
		buttonLabels = new String[] { "医院", "教学楼", "档案馆", "教务楼", "新教学楼广场外" };

		String[] shopLabels = { "\u8d2d\u4e70", "\u8fd4\u56de" };
		shopOpen = false;
		dialogOpen = false;
		pendingCount = 0;
		leftOffset = -100;
		rightOffset = 300;
		solutionSeq = new int[] { 5, 3, 6, 1, 2, 5, 4 };

		gridCols = 3;
		gridRows = 2;
		// Allocated from the two sizes just set, so gridRows and gridCols must be assigned before
		// this line.
		gridState = new int[gridRows][gridCols];
		blocked = false;
		// Marks all four judgment slots empty so the first loads fill them without evicting
		// anything.
		for (int i = 0; i < 4; i++) {
			loadedSlots[i] = -1;
		}

		// The scene attaches itself to StoryScene here, so any StoryScene callbacks reach this
		// instance from construction on.
		this.stateMachine = GameStateManager.getInstance();
		storage = StateHolder.getInstance();

		mapView = StoryScene.getInstance();
		mapView.attach(this);
		framePanel = FramePanel.getInstance();

		inventoryView = ReasoningScreen.getInstance();

		// The reasoning screen is initialised once, when the scene singleton is built.
		inventoryView.init();

		playerData = HistoryPanel.getInstance();

		questManager = GameMenu.getInstance();
		shopManager = ItemInfoPanel.getInstance();

		effectManager = ToolbarScreen.getInstance();
	}

	public void enterScene(int sceneId, int tileX, int tileY) {
		// Mode 1 runs the same update path as mode 0 but skips activateGridObjects while the scene
		// is being switched.
		flags = 1;

		// Stops the followed sprite and reads the player's current frame so onSceneLoaded can face
		// the player the same way on the new map.
		this.getCameraTarget().halt();
		int frame = this.getOverlay().getFrame();

		sagaPendingX = tileX;
		sagaPendingY = tileY;
		sagaPendingLayer = frame;
		// The target scene id goes through SceneMap, while the tile and frame stay in this class's
		// static pending fields.
		SceneMap.pendingSceneId = sceneId;
		this.mapView.clearScript();

		this.mapView.playing = false;
		this.mapView.ready = true;
		// The running script is cleared and StoryScene marked ready and not playing before the
		// state change, so the new scene starts without a script left over.
		this.stateMachine.switchState(6);
	}

	/**
	 * Called so that the next onSceneLoaded leaves the player where the map places it.
	 */
	public static void clearPendingPosition() {
		sagaPendingX = -1;
		sagaPendingY = -1;
		sagaPendingLayer = -1;
	}

	public void activateGridObjects() {
		super.activateGridObjects();
	}

	/**
	 * 主循环逻辑更新：状态机分发与转换。
	 */
	public void update() {
		// Exploration logic runs only in modes 0, 1, 2 and 18; every other mode leaves update to
		// the panel painted for it.
		switch (flags) {
		case 0:
		case 1:

			// Input lock is released every exploring tick; the story script then advances before
			// objects move.
			Hider.inputLocked = false;
			if (mapView != null) {
				mapView.advance();
			}

			updateObjects();

			// Grid objects are activated only in mode 0, not during the scene switch started by
			// enterScene.
			if (flags != 1) {
				super.activateGridObjects();
			}
			scrollGrid();
			// A solved reasoning puzzle is consumed once and starts script 1, 6, 0.
			if (inventoryView.solved) {
				inventoryView.solved = false;
				mapView.play(1, 6, 0);
			}
			// Fires script 3, 0, 0 once: the step is bumped past 42 right away, so the test fails
			// on later ticks.
			if (GameStateManager.storyStep == 42
					&& currentSceneId == 20) {
				GameStateManager.storyStep++;

				mapView.play(3, 0, 0);

			}

			// 教学完成
			if (!inMiniGame && !tutorialDone && mapView.flagData.isFlag(6)
					&& mapView.flagData.isFlag(7) && mapView.flagData.isFlag(8)
					&& mapView.flagData.isFlag(9) && mapView.flagData.isFlag(10)
					&& mapView.flagData.isFlag(11) && (currentSceneId == 5 || currentSceneId == 12)) {

				// Requires flags 6 through 11, including flag 9 set by onDialogClosed when the
				// mini-game clue is found, in scene 5 or 12.
				tutorialDone = true;
				mapView.play(3, 18, 0);
			}

			// Mini-game input is read only while no item dialog is open.
			if (inMiniGame && popupWindow == null) {
				if (GameStateManager.isConfirmPressed()) {

					// Mode 100 makes paint show the dialog over the puzzle, and onDialogClosed
					// judges the inspected cell when the box closes.
					flags = 100;

					String string = itemDescriptions[gridState[cursorRow][cursorCol]];

					popupWindow = MessageBox.create(this);

					popupWindow.show(0, "", string, 0, 0);
					GameStateManager.clearInput();
				}
				if (inMiniGame) {
					// Cancel leaves the mini-game, disables map object 13, hands input back to the
					// player and drops sprite sheet 74.
					if (GameStateManager.isCancelPressed()) {
						inMiniGame = false;

						MapObject trigger = getMapObject(13);
						trigger.disable();

						this.getOverlay().setInputEnabled(true);
						SpriteSheet.unload(74);
						GameScreen.puzzleSprites = null;
						GameStateManager.clearInput();
					}

					// Key 1 and 2 move the cursor left and right, skipping empty cells; 4 and 8
					// pick the top or bottom row, and only when that row has a cell in the current
					// column.
					switch (GameStateManager.getKey()) {
					case 1:
						if (cursorCol > 0) {
							moveCursor('-');
						}
						break;
					case 2:
						if (cursorCol < cellsPerRow - 1) {
							moveCursor('+');
						}
						break;
					case 4:
						if (gridState[0][cursorCol] != 0) {
							cursorRow = 0;
						}
						break;
					case 8:
						if (gridState[1][cursorCol] != 0) {
							cursorRow = 1;
						}
						break;
					default:
						break;
					}

					// Input is cleared each tick, so a held key moves the cursor once.
					GameStateManager.clearInput();
				}
			}
			// Fires script 8, 1, 0 once in scene 17 or 18 when flags 25 and 27 are both set and
			// the story has not passed step 279.
			if (!eventTriggered && (currentSceneId == 18
					|| currentSceneId == 17)
					&& mapView.flagData.isFlag(25)
					&& mapView.flagData.isFlag(27) && GameStateManager.storyStep <= 279) {

				eventTriggered = true;

				this.mapView.play(8, 1, 0);
			}

			// Step 261 without an actor drops back to 260 to search again.
			if (GameStateManager.storyStep == 261 && targetNpc == null) {
				GameStateManager.storyStep = 260;
			}
			// Looks for the first visible cell of type 44; if none is found the step stays at 260
			// and the search repeats next tick.
			if (GameStateManager.storyStep == 260) {
				timerActive = false;
				targetNpc = null;
				for (int i2 = 0; i2 < getInstance().visibleCells.length; i2++) {
					if (getInstance().visibleCells[i2] != null
							&& 44 == getInstance().visibleCells[i2].getType()) {
						targetNpc = (Actor) getInstance().visibleCells[i2];
						GameStateManager.storyStep++;
						break;
					}
				}
			}
			// Step 261 ends when the found actor reports it has arrived.
			if (GameStateManager.storyStep == 261
					&& targetNpc.hasArrived()) {
				GameStateManager.storyStep++;
			}

			// With no lives left the scene switches to game-over mode 101, unless StoryScene is
			// already finishing.
			if (getInstance().isOutOfLives()
					&& !mapView.finishing) {
				ChaseScreen.popup = null;
				flags = 101;
				mapView.showGameOver();
			}

			break;
		case 2:
			updateObjects();
			break;
		case 18:
			// Each tick increments fadeTicks; once it reaches 0 it is reset and exploring resumes
			// in mode 0.
			if (++fadeTicks >= 0) {
				fadeTicks = 0;
				flags = 0;
			}
			break;
		default:
			break;
		}

		// Soft keys are handled only while the camera follows the player, the player is idle, no
		// mini-game or popup is open and the story is ready.
		if (getCameraTarget() == this.getOverlay()
				&& !inMiniGame
				&& getCameraTarget().isIdle() && mapView.ready && Hider.popup == null) {
			switch (flags) {
			case 0:
			case 1:
				// Left soft key opens toolbar tab 0 and switches to mode 9.
				if (GameStateManager.isLeftSoftPressed()) {
					this.openToolbar(0);
					GameStateManager.clearInput();
				}
				// Right soft key opens the game menu in mode 10.
				if (GameStateManager.isRightSoftPressed()) {
					flags = 10;
					questManager.open();
					GameStateManager.clearInput();
				}
				// Key 1024 flips the player's hidden state.
				if ((GameStateManager.getKey() == 1024)) {
					Hider playerChar = (Hider) this.overlay;

					Hider.setHidden(!playerChar.isHidden());
					GameStateManager.clearInput();

				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets the tab before opening so the toolbar starts on it; mode 9 makes paint draw the scene
	 * and then the toolbar.
	 */
	private void openToolbar(int index) {
		BaseScreen.toolbarIndex = index;
		this.effectManager.open();
		this.effectManager.open();

		flags = 9;
	}

	/**
	 * 主渲染分发。
	 *
	 * @param g
	 *            Graphics对象
	 */
	public void paint(Graphics g) {
		// Modes with no case here, such as 1, 2 and 51 after its text, end in the default branch
		// and return.
		switch (flags) {
		case 0: {
			paintScene(g);
			if (popupWindow != null) {
				popupWindow.paint(g);
			}
			if (ScreenEffects.isOverlayVisible()) {
				ScreenEffects.paintOverlay(g);
			}
			// StoryScene is painted on top unless an item dialog or the mini-game is showing.
			if (mapView != null && flags != 100 && !inMiniGame) {
				mapView.paint(g);
			}
			// Event scenes and scenes 25, 56, 59 and 60 also draw the player popup and the story
			// overlay.
			if (isEventScene() || currentSceneId == 56
					|| currentSceneId == 60
					|| currentSceneId == 59
					|| currentSceneId == 25) {

				if (Hider.popup != null) {
					Hider.popup.paint(g);
				}
				mapView.paintOverlay(g);
			}
			// 计时器
			if (GameStateManager.storyStep >= 245
					&& GameStateManager.storyStep < 260 && !timerActive) {
				// Story steps 245 to 259 start a 4:59 countdown once; timerActive keeps this from
				// restarting it every frame.
				timerActive = true;
				startTime = System.currentTimeMillis();
				minutesLeft = 4;
				secondsLeft = 59;
			}
			if (timerActive && mapView.ready) {
				g.setFont(GameScreen.timerFont);
				TextOverlay.paintTimer(g, minutesLeft, secondsLeft, 70, 320 - 2
						* GameScreen.timerFont.getHeight() - 5, 0x00ff0000, 0x00ffffff);

				// The countdown is tied to wall time: when the whole seconds since startTime pass
				// lastSecond, one second comes off. For example at 2300 ms elapsed with lastSecond
				// 1, lastSecond becomes 2 and secondsLeft drops by one.
				if ((System.currentTimeMillis() - startTime) / 1000L > lastSecond) {
					lastSecond = (int) (System.currentTimeMillis() - startTime) / 1000;
					if (secondsLeft > 0) {
						secondsLeft--;
					}
				}
				// The screen shakes on every frame while secondsLeft is a multiple of 20,
				// including 0.
				if (secondsLeft % 20 == 0) {
					getInstance().shake(3, 15);
				}
				// Rolls the minute over: at 3:00 the display becomes 2:59.
				if (minutesLeft > 0 && secondsLeft == 0) {
					secondsLeft = 59;
					minutesLeft--;
				}
				boolean overTime = false;

				// At 0:00 the countdown ends only once TextOverlay is on its last line.
				if (minutesLeft <= 0 && secondsLeft <= 0) // 时间用完
				{
					if (TextOverlay.lineIndex == TextOverlay.lines.length - 1) {
						overTime = true;
						secondsLeft = 0;
						lastSecond = 0;
					}
				}
				// Time out sends the story back to step 240 and shows the game-over screen.
				if (overTime) {
					timerActive = false;

					GameStateManager.storyStep = 240;
					flags = 101;
					mapView.showGameOver();
				}

			}
			// In chase scenes the foreground sprite draws its track and runner after the story
			// layers.
			if ((ChaseScreen) getForeground() != null && getInstance().mapView.ready) {
				((ChaseScreen) getForeground()).paintTrack(g);

				((ChaseScreen) getForeground()).paintRunner(g);
			}

			if (Popup2.getInstance().current != -1) {
				getInstance();
			}

			// The chase status is painted every frame in mode 0, whatever the scene.
			ChaseScreen.paintStatus(g);
			return;
		}
		case 4:
			paintScene(g);
			return;
		case 9:
			break;
		// Modes 10 and 11 run their panel's logic from inside paint, after drawing it.
		case 10:
			paintScene(g);
			questManager.paint(g);
			questManager.update();
			return;
		case 11:
			paintScene(g);
			inventoryView.paint(g);
			inventoryView.update();
			return;
		// Destination select also reads input here in paint: 16 enters, 1 and 2 move the
		// highlight.
		case 12: {
			Screen.fillRect(g, 0, 0, 240, 320, 0);

			g.drawImage(menuImage, 0, (320 - menuImage.getHeight())
					/ 2, Graphics.LEFT | Graphics.TOP);
			Screen.drawOutlinedString(g, "左右选择目的地", 120,
					160 - menuImage.getHeight() / 2 - 35,
					Graphics.HCENTER | Graphics.TOP, 0x00ffffff, 0);

			Screen.drawOutlinedString(g, buttonLabels[selectedIndex], 120,
					160 + menuImage.getHeight() / 2 + 20,
					Graphics.HCENTER | Graphics.TOP, 0x00ffffff, 0);

			int index = selectedIndex;
			for (int i2 = 0; i2 < unlocked.length; i2++) {
				// 选中高亮
				int frame;
				// Frame 1 marks the highlighted unlocked destination, 0 another unlocked one, 2 a
				// locked one.
				if (unlocked[i2]) {
					if (selectedIndex == i2) {
						frame = 1;
					} else {
						frame = 0;
					}
				} else {
					frame = 2;
				}

				iconSprites.paint(g, buttonPositions[i2][0],
						buttonPositions[i2][1], frame, 0, 0);
			}

			int key;
			// Only an unlocked destination can be entered; enterScene then switches the state and
			// resets the mode.
			if ((key = GameStateManager.getKey()) == 16 && unlocked[selectedIndex]) {
				enterScene(buttonCenterX[selectedIndex],
						buttonCenterY[selectedIndex],
						buttonTargets[selectedIndex]);
			} else if (key == 1) {
				// Moves left to the nearest unlocked entry. With only entry 1 unlocked and entry 3
				// highlighted, the scan passes 2 and lands on 1; from 1 it stops at locked entry
				// 0, so the highlight stays on 1.
				index = index - 1;
				if (index < 0) {
					index = 0;
				}
				while (index > 0 && !unlocked[index]) {
					index--;
				}
				if (unlocked[index]) {
					selectedIndex = index;
				}
			} else if (key == 2) {
				// Moves right the same way, stopping at the last entry; if that one is locked the
				// highlight does not move.
				index = index + 1;
				if (index > unlocked.length - 1) {
					index = unlocked.length - 1;
				}
				while (index < unlocked.length - 1 && !unlocked[index]) {
					index++;
				}
				if (unlocked[index]) {
					selectedIndex = index;
				}
			}
			GameStateManager.clearInput();
			return;
		}
		case 18:
			g.setClip(0, 0, 240, 320);
			g.setColor(0x00000000);
			// Draws a black band from -fadeTicks down to +fadeTicks on the y axis.
			g.fillRect(0, 0 - fadeTicks, 240, fadeTicks << 1);
			return;
		case 20:
			paintScene(g);
			return;
		case 21:
			break;
		// Shows the sorting error text from sortCells, then falls through to return.
		case 51:
			g.setClip(0, 5, 240, 30);
			g.setColor(0x00000000);
			g.fillRect(0, 5, 240, 30);
			g.setColor(0x00ff0000);
			g.drawString(errorText, 10, 10, Graphics.TOP | Graphics.LEFT);
		default:
			return;
		// Item dialog mode: the puzzle scene with frame, message box and a hint line at y 312.
		case 100:
			paintScene(g);
			framePanel.paint(g, 0, 255, 65);
			g.setClip(0, 0, 240, 320);
			if (popupWindow != null) {
				popupWindow.paint(g);
			}
			mapView.paintHint(g, 0, 312);
			return;
		case 101:
			paintScene(g);
			mapView.paintGameOver(g);
			return;
		}

		// Reached by modes 9 and 21; the toolbar is drawn and updated over the scene.
		paintScene(g);
		effectManager.paint(g);
		effectManager.update();
	}

	/**
	 * 打开目的地选择界面。
	 */
	public void openLevelSelect() {
		// Selection always starts again on destination 1.
		flags = 12;
		selectedIndex = 1;
	}

	private final void paintScene(Graphics g) {
		// Shake offsets are set first so the map, the sprites and the title all move together this
		// frame.
		updateShake();
		g.setClip(0, 0, 240, 320);
		SceneMap.viewport.paint(g, offsetX, offsetY);

		Sprite[] cellsToDraw = visibleCells;
		int count = visibleCount;
		// Sorted in place each frame so lower depth, then higher posY, is drawn first.
		sortCells(cellsToDraw, count);

		int tileX, tileY;

		// Camera coordinates keep 10 fraction bits; shifting by 10 gives whole units, so 122880
		// becomes 120.
		tileX = cameraX >> 10;

		tileY = cameraY >> 10;

		for (int i2 = 0; i2 < count; i2++) {
			g.setClip(0, 0, 240, 320);
			cellsToDraw[i2].paint(g, tileX, tileY, offsetX, offsetY);
			// Cells of type 39 do not draw their extras.
			if (cellsToDraw[i2].getType() != 39) {
				cellsToDraw[i2].paintExtras(g);
			}

			// In chase scenes the foreground is redrawn after each cell so it stays over every
			// sprite.
			if (this.getForeground() != null && isChaseScene()) {
				this.getForeground().paintForeground(g);
			}
		}

		// The mini-game darkens the screen and draws a 2 by 3 grid of items: column i sits at x
		// center-60+50i, for example 160 for column 2, with the top row at y center-60 and the
		// bottom at center-7; empty cells are skipped.
		if (inMiniGame) {
			TextOverlay.setFade(0, 50, 1);
			TextOverlay.fillOverlay(g, 0, 0, 240, 320);

			GameScreen.puzzleSprites.paint(g, sceneCenterX, sceneCenterY, 0, 0,
					Graphics.HCENTER | Graphics.BOTTOM);
			for (int i = 0; i < gridState[0].length; i++) {
				for (int j = 0; j < gridState.length; j++) {
					if (gridState[0][i] != 0) {
						GameScreen.puzzleSprites.paint(g, sceneCenterX - 60 + i * 50,
								sceneCenterY - 60, gridState[0][i], 0,
								Graphics.LEFT | Graphics.BOTTOM);
					}
					if (gridState[1][i] != 0) {
						GameScreen.puzzleSprites.paint(g, sceneCenterX - 60 + i * 50,
								sceneCenterY - 7, gridState[1][i], 0,
								Graphics.LEFT | Graphics.BOTTOM);
					}

				}
			}
			// Cursor spacing is 52 across and 50 down from center-70, center-67.
			GameScreen.sprite.paint(g, sceneCenterX - 70 + cursorCol * 52,
					sceneCenterY - 67 + cursorRow * 50, 66, 0,
					Graphics.HCENTER | Graphics.BOTTOM);
			BaseScreen.paintPopup(g);
		}

		// Soft-key icons are hidden in modes 4, 10 and 11, during the mini-game and while the
		// player moves.
		if (flags != 4 && !inMiniGame && flags != 10
				&& flags != 11) {
			if (getCameraTarget().isIdle()) {
				BaseScreen.paintSoftKeys(g, 2, 3);

				GameScreen.sprite.paint(g, 10, 318, iconIds[0], 0,
						Graphics.LEFT | Graphics.BOTTOM);
				GameScreen.sprite.paint(g, 232, 318, iconIds[1], 0,
						Graphics.RIGHT | Graphics.BOTTOM);
			}
		}

		String str = "";
		// A null room name leaves the title as an empty string.
		if (roomNames != null && roomNames[currentSceneId] != null) {
			str = roomNames[currentSceneId];
		}

		g.setFont(GameScreen.titleFont);
		Screen.drawOutlinedString(g, str, 120, 2, Graphics.HCENTER | Graphics.TOP, 0,
				0x00ffffff);

		if (ScreenEffects.isEnterVisible()) {
			ScreenEffects.paintEnter(g);
		}

		if (ScreenEffects.isMoveVisible()) {
			ScreenEffects.paintMove(g);
		}

		ScreenEffects.paintArrows(g);
		ScreenEffects.paintOverlay(g);
	}

	/**
	 * 场景载入后的初始化。
	 */
	public void onSceneLoaded() {
		eventTriggered = false;
		tutorialDone = false;

		// Each scene restores cached frames only after the story passes the step tied to it.
		if (GameStateManager.storyStep >= 90
				&& GameStateManager.storyStep <= 99
				&& currentSceneId == 20) {
			FrameCache.restoreScene(20);
		}
		if (GameStateManager.storyStep >= 160
				&& currentSceneId == 15) {
			FrameCache.restoreScene(15);
		}
		if (GameStateManager.storyStep >= 265
				&& currentSceneId == 18) {
			FrameCache.restoreScene(18);
		}

		if (GameStateManager.storyStep >= 79
				&& currentSceneId == 12) {
			FrameCache.restoreScene(12);
		}
		// The chase failure mark is kept only while staying in scene 25.
		if (currentSceneId != 25) {
			ChaseScreen.failed = false;
		}

		// All cells are deactivated and every object reset before items are created, so nothing
		// from the previous scene stays active.
		resetIds();

		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; (cells[i] != null)
					&& (j < cells[i].length); j++) {
				cells[i][j].active = false;
			}
		}

		invalidateVisible();

		int numObjects = objects.length;
		for (int i = 0; i < numObjects; i++) {
			objects[i].reset();
		}

		for (int i = 0; i < SceneMap.itemCount; i++) {
			createCell(-1, SceneMap.itemIds[i]);
		}

		// The pending tile and frame from enterScene are applied before the visible list is
		// rebuilt.
		if (sagaPendingX != -1) {
			getOverlay().placeOnTile(sagaPendingX, sagaPendingY);
			getOverlay().setFrame(sagaPendingLayer);
		}

		rebuildVisibleCells();

		// A restore from a save runs after the pending placement and so wins over it; the saved
		// index picks the cell that becomes the player.
		if (restorePending) {
			this.setOverlay(findCell(savedSceneId));

			this.getOverlay().posX = savedPosX;
			this.getOverlay().posY = savedPosY;

			this.getOverlay().setFrame(savedFloor);

			restorePending = false;
		}

		// The overlay is cast to Hider, so the player cell must have been built by createSprite
		// case 0.
		Hider p = (Hider) getOverlay();
		ChaseScreen fg = (ChaseScreen) getForeground();

		playerCol = p.getTileX();
		playerRow = p.getTileY();

		// Event scenes hide the player and lock the camera on it, chase scenes start the
		// foreground runner, and the others hide the foreground and leave event mode.
		if (isEventScene()) {
			Hider.setHidden(true);
			mapView.enterEventMode();
			mapView.eventMode = true;
			blocked = false;
			focusOnPlayer();
		} else if (isChaseScene()) {
			Hider.setHidden(true);
			mapView.enterEventMode();
			fg.setRunning(true);
			fg.setVisible(true);
		} else {
			if (fg != null) {
				fg.setVisible(false);
			}
			mapView.leaveEventMode();

			if (!isPursuitScene()) {
				Popup2.getInstance().current = -1;
			}
			if (isNormalScene()) {
				StoryScene.resetEvents();
			}
			if (isPursuitScene()) {
				mapView.enterEventMode();
				Hider.setHidden(true);
			}
		}
		EnemyAi.caught = false;
		Screen.setValue(score, -1);

		Hider.refreshed = false;
		Sprite.resetAll();

		// Mode 0 is set last so update does not run exploring logic on a half-loaded scene.
		flags = 0;

		// After step 265 in scene 18, before flag 27, the last visible sentry of type 78 is set to
		// frame 5, its extra data stored in FrameCache and its speed set to that frame.
		if (GameStateManager.storyStep >= 265
				&& currentSceneId == 18
				&& !mapView.flagData.isFlag(27)) {
			int sentryId = 78;

			Sprite sentrySprite = null;

			for (int i = 0; i < getInstance().visibleCells.length; i++) {
				if (getInstance().visibleCells[i] != null
						&& sentryId == getInstance().visibleCells[i].getType()) {
					sentrySprite = getInstance().visibleCells[i];
				}
			}
			if (sentrySprite != null) {

				sentrySprite.setFrame(5);
				sentrySprite.initExtra(sentrySprite.frame, sentrySprite.posX,
						sentrySprite.posY);

				FrameCache.storeFrame(sentrySprite.index, sentrySprite.getExtra());

				if (sentrySprite.getType() == 78) {
					Sentry c = (Sentry) sentrySprite;
					c.speed = sentrySprite.frame;
					return;
				}
			}
			return;
		}
	}

	public void refreshView() {

		int tileX, tileY;

		int gridIndex;

		int col;

		// 确保滚动游戏场景视图更新时显示玩家角色
		if (!positionLocked) {
			centerOn(
					background,
					getViewWidth(),
					getViewHeight());
		}

		tileX = cameraX >> 10;

		tileY = cameraY >> 10;

		SceneMap.viewport.setCamera(tileX, tileY);

		// Finds the map region under the camera as row times regions per row plus column. If
		// regions per row is 4, tileY 250 and tileX 130 with region size 100 give index 2 times 4
		// plus 1, which is 9.
		int gridRow = tileY / gridHeight;

		gridIndex = gridRow
				* (TileMap.tileWidth * TileMap.mapPixelWidth / gridWidth)
				+ tileX / gridWidth;

		// Creates every cell listed for that region; a null entry creates none.
		for (col = 0; (visibleGridRefs[gridIndex] != null
				&& (col < visibleGridRefs[gridIndex].length)); col++) {
			createCell(-1, visibleGridRefs[gridIndex][col]);
		}

		// The region index is stored before grid objects are activated.
		currentGrid = gridIndex;

		super.activateGridObjects();

		scrollGrid();
		if (mapView != null) {
			mapView.advance();
		}
	}

	/**
	 * 玩家触碰地图对象时的处理。
	 */
	public void onObjectTouched(MapObject c2) {

		// Touches are ignored while a story script is not ready.
		if (!mapView.ready) {
			return;
		}

		// Byte 0 of the extra data chooses the action; bytes 1 to 3 are script arguments for
		// action 0.
		byte[] y = c2.getExtraData();

		boolean atusid;
		// The object's layer decides whether the touch counts: 0 never, 3 always, 2 when active
		// and over the spawn area, 1 also needs GameState mode 16.
		switch (c2.getLayer()) {
		case 0:
			atusid = false;
			break;
		case 1:
			atusid = GameState.getInstance().getMode() == 16
					&& c2.isActive() && background.overlapsSpawn(c2);
			break;
		case 2:
			atusid = c2.isActive() && background.overlapsSpawn(c2);
			break;
		case 3:
			atusid = true;
			break;
		default:
			atusid = false;
			break;
		}

		if (atusid) {

			switch (y[0]) {
			case 0:
				startScript(y);
				return;

			case 4:
				return;

			case 20:
				// Sprite sheet 74 is loaded on first use and unloaded when the player cancels the
				// mini-game.
				if (GameScreen.puzzleSprites == null) {
					GameScreen.puzzleSprites = SpriteSheet.load("/res/spt.bin", 74, 1);
				}
				if (!inMiniGame) {
					// On the first entry the grid is filled from solutionSeq starting at index 1:
					// with 5, 3, 6, 1, 2, 5, 4 the rows become 3, 6, 1 and 2, 5, 4, and element 0,
					// 5, is the cell to inspect. Later entries keep the grid as left.
					if (!puzzleInitialized) {
						inMiniGame = true;

						switch (currentSceneId) {
						case 12:
							solutionSeq = new int[] { 5, 3, 6, 1, 2, 5, 4 };
							break;

						default:
							break;
						}
						// 按预设序列填充方块
						int index = 0;
						for (int i = 0; i < gridRows; i++) {
							for (int j = 0; j < gridCols; j++) {
								index++;
								if (index < solutionSeq.length) {
									gridState[i][j] = solutionSeq[index];
								}

							}
						}
					} else {
						inMiniGame = true;
					}
					sceneCenterX = 120;
					sceneCenterY = 180;

					puzzleInitialized = true;
				}
				// Player movement is disabled until cancel re-enables it, and the touched object
				// is consumed.
				this.getOverlay().setInputEnabled(false);
				GameStateManager.clearInput();
				c2.consume();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Plays script b2, b3, b4 unless any of them is -1.
	 */
	public void startScript(byte[] y) {
		byte b2 = y[1];
		byte b3 = y[2];
		byte b4 = y[3];
		if ((b2 != -1) && (b3 != -1) && (b4 != -1)) {
			mapView = StoryScene.getInstance();
			mapView.play(b2, b3, b4);
		}
	}

	/**
	 * focusId counts down one per painted frame while shaking; 7 gives 7 mod 6 = 1, offsets plus
	 * focusOffset on both axes. Values at half of Integer.MAX_VALUE or more are reset to -1, and a
	 * negative count clears the shake.
	 */
	public void updateShake() {

		int lookup;

		if (focusId >= (Integer.MAX_VALUE / 2)) {
			focusId = -1;
		}
		if (focusId >= 0) {
			// 按帧循环切换震动偏移
			lookup = focusId % 6;
			switch (lookup) {
			case 0:
				offsetX = -focusOffset;
				offsetY = -focusOffset;
				break;
			case 1:
				offsetX = focusOffset;
				offsetY = focusOffset;
				break;
			case 2:
				offsetX = 0;
				offsetY = 0;
				break;
			case 3:
				offsetX = focusOffset;
				offsetY = -focusOffset;
				break;
			case 4:
				offsetX = -focusOffset;
				offsetY = focusOffset;
				break;
			case 5:
				offsetX = 0;
				offsetY = 0;
				break;
			default:
				break;
			}
			focusId--;
			return;
		}
		clearFocus();
	}

	/**
	 * 按层级与纵坐标对精灵列表做选择排序。
	 */
	private final void sortCells(Sprite[] arr, int count) {
		int i3 = 0;
		int i4 = 0;
		for (int i2 = 0; i2 < count - 1; i2++) {
			try {
				i4 = i2;
				for (i3 = i2 + 1; i3 < count; i3++) {
					Sprite a = arr[i3];
					Sprite b = arr[i4];

					boolean pre = a != null && b != null ? (a.getDepth() < b
							.getDepth()) ? true : a.getDepth() <= b.getDepth() && a.posY < b.posY
							: false;
					if (pre) {
						i4 = i3;
					}
				}
				if (i2 != i4) {
					Sprite c3 = arr[i2];
					arr[i2] = arr[i4];
					arr[i4] = c3;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				errorText = new StringBuffer().append(arr[i2].getType()).append("b").append(i2).append("a")
						.append(arr.length).append("a").append(i4).append("c").append(i3).toString();
				flags = 51;
			}
		}
	}

	/**
	 * Closing the item dialog judges the inspected cell: if it equals solutionSeq[0] the cell is
	 * emptied, the cursor moves right wrapping at cellsPerRow, a clue message opens and flag 9 is
	 * set.
	 */
	public void onDialogClosed() {
		popupWindow = null;
		if (flags == 100) {
			if (gridState[cursorRow][cursorCol] == solutionSeq[0]) {
				gridState[cursorRow][cursorCol] = 0;
				int columns = cellsPerRow;
				cursorCol++;
				if (cursorCol >= columns) {
					cursorCol = 0;
				}
				popupWindow = MessageBox.create(this);
				popupWindow.show(71, 3, "\u83b7\u5f97\u7ebf\u7d22\u201c\u4e00\u5c0f\u888b\u9762\u7c89\u201d", 20);
				mapView.flagData.setFlag(9);
			}
			flags = 0;
		}
		// Input state is reset on every close, whatever mode was active.
		GameState.getInstance().reset();
	}

	public void resumeExplore() {
		flags = 0;
	}

	public void onAction(int i) {
	}

	public static GameScene getInstance() {

		// 懒加载方式创建单例
		if (instance == null) {
			instance = new GameScene();
		}
		return instance;
	}

	public void backToExplore() {
		flags = 0;
	}

	public void paintDialogFrame(Graphics g) {

		// The name tab is sized from the text length: 29 plus sprite 6's width plus charWidth+1
		// per character beyond two; the two outlines are 1 and 3 pixels wider.
		framePanel.paint(g, this.offsetX,
				mapView.dialogWidth + this.offsetY, mapView.dialogHeight);

		if ((mapView.dialogText != "-1") && (mapView.dialogText != null)) {
			int x = this.offsetX;
			int y = mapView.dialogWidth - 3 + this.offsetY;
			int nameLength = mapView.dialogText.length();

			g.setClip(0, 0, 240, 320);

			TextOverlay.setFade(5792904, 80, 1);

			TextOverlay.fillOverlay(g, x + 2, y - 13,
					29 + GameScreen.sprite.getWidth(6) + (Screen.charWidth + 1) * (nameLength - 2),
					Screen.lineHeight);

			g.setClip(0, 0, 240, 320);
			g.setColor(6579304);
			g.drawRoundRect(x + 1, y - 13,
					30 + GameScreen.sprite.getWidth(6) + (Screen.charWidth + 1) * (nameLength - 2),
					Screen.lineHeight - 1, 6, 6);

			g.setColor(10000540);
			g.drawRoundRect(x, y - 14,
					32 + GameScreen.sprite.getWidth(6) + (Screen.charWidth + 1) * (nameLength - 2),
					Screen.lineHeight + 1, 7, 7);

			g.setClip(0, 0, 240, 320);
		}

	}

	/**
	 * An id of -1 keeps the current sprite; in resource mode 1 a missing animation is loaded from
	 * file before it is fetched again.
	 */
	public void loadEffectSprite(int id) {
		if (id != -1) {
			effectSprite = AnimationData.get(id);

			if (GameScreen.resourceMode == 1 && effectSprite == null) {
				AnimationData.load("/res/ani.bin", id, 0);
				effectSprite = AnimationData.get(id);
			}
		}
	}

	// 黑影滑入
	public void paintSlider(Graphics g, int side, int a, int b) {
		if (side != -1) {
			if (b == 0) {
				effectSprite.paint(g, 120 + offsetX, 220 + offsetY, a,
						0, 0);
			}
			if (b == 1) {
				leftOffset = leftOffset + 20;
				if (leftOffset >= 60) {
					leftOffset = 60;
				}
				effectSprite.paint(g, leftOffset + offsetX, 220
						+ offsetY, a, 0, 0);
			}
			if (b == 2) {
				rightOffset = rightOffset - 20;
				if (rightOffset <= 180) {
					rightOffset = 180;
				}
				effectSprite.paint(g, rightOffset + offsetX, 220
						+ offsetY, a, 0, 0);
			}
			if (b == 3) {
				leftOffset = leftOffset - 20;
				if (leftOffset <= -100) {
					leftOffset = -100;
					sliderDone = true;
				}
				effectSprite.paint(g, leftOffset + offsetX, 220
						+ offsetY, a, 0, 0);
			}
			if (b == 4) {
				rightOffset = rightOffset + 20;
				if (rightOffset >= 300) {
					rightOffset = 300;
					sliderDone = true;
				}
				effectSprite.paint(g, rightOffset + offsetX, 220
						+ offsetY, a, 0, 0);
			}
		}
	}

	public void showToolbar(int action) {
		openToolbar(action);
	}

	/**
	 * Each bar is drawn only when its icon is non-zero: the left one across x 0 to 68, the right
	 * one across x 172 to 240.
	 */
	public void paintPortraitBars(Graphics g, int side, int a, int leftIcon, int rightIcon) {
		if (leftIcon != 0) {
			g.setClip(0, 0, 240, 320);

			g.setColor(8668224);
			g.fillRect(2, 0, 56, 27);
			g.fillRect(56, 13, 12, 14);
			GameScreen.sprite.paint(g, 15, 8, leftIcon, 0);
			GameScreen.sprite.paint(g, 56, 13, 85, 0);
			GameScreen.sprite.paint(g, 0, 0, 81, 0);
			GameScreen.sprite.paint(g, 48, 0, 10, 0);

			GameScreen.sprite.paint(g, 0, GameScreen.sprite.getHeight(81), 83, 0);
			GameScreen.sprite.paint(g, 0, 2 * GameScreen.sprite.getHeight(81), 83, 0);

			GameScreen.sprite.paint(g, 67, GameScreen.sprite.getHeight(10), 87, 0);
			GameScreen.sprite.paint(g, 68 - GameScreen.sprite.getWidth(86) + 1,
					GameScreen.sprite.getHeight(16) + 6, 86, 0);
			GameScreen.sprite.paint(g, GameScreen.sprite.getWidth(86),
					GameScreen.sprite.getHeight(16) + 6, -2147483562, 0);
			for (int i2 = 0; i2 < 5; i2++) {
				GameScreen.sprite.paint(g, 8 + i2 * GameScreen.sprite.getWidth(82), 0, 82, 0);
				if (i2 < 4) {
					GameScreen.sprite.paint(g, 6 + i2 * GameScreen.sprite.getWidth(88),
							GameScreen.sprite.getHeight(16) + 10, 88, 0);
				}
			}
		}

		if (rightIcon != 0) {
			g.setClip(0, 0, 240, 320);

			g.setColor(8668224);
			g.fillRect(182, 0, 56, 27);
			g.fillRect(172, 13, 20, 14);

			GameScreen.sprite.paint(g, 200, 8, rightIcon, 0);
			GameScreen.sprite.paint(g, 192, 0, -2147483638, 0);
			GameScreen.sprite.paint(g, 240, 0, -2147483567, 0);
			GameScreen.sprite.paint(g, 240, GameScreen.sprite.getHeight(81), -2147483565, 0);
			GameScreen.sprite.paint(g, 173, 13, 84, 0);

			GameScreen.sprite.paint(g, 173, GameScreen.sprite.getHeight(10), -2147483561, 0);
			GameScreen.sprite.paint(g, 240, 2 * GameScreen.sprite.getHeight(81), -2147483565, 0);

			GameScreen.sprite.paint(g, 240 - GameScreen.sprite.getHeight(86) + 1,
					GameScreen.sprite.getHeight(16) + 6, 86, 0);

			GameScreen.sprite.paint(g, 177, GameScreen.sprite.getHeight(16) + 6, -2147483562, 0);
			for (int i2 = 0; i2 < 5; i2++) {
				GameScreen.sprite.paint(g, 192 + i2 * GameScreen.sprite.getWidth(82), 0, 82, 0);
				if (i2 < 4) {
					GameScreen.sprite.paint(g, 174 + i2 * GameScreen.sprite.getWidth(88),
							GameScreen.sprite.getHeight(16) + 10, 88, 0);
				}
			}
			return;
		}
	}

	/**
	 * Moves one column right and keeps going past empty cells; from column 0 with column 1 emptied
	 * it lands on column 2. update only calls it when a column to the right exists.
	 */
	private void moveCursorRight(int maxColumns) {
		cursorCol++;
		if (cursorCol > gridState[0].length - 1) {
			return;
		}
		if (gridState[cursorRow][cursorCol] == 0) {
			// 如果超出本个格网，则回到该行首，否则开始递归
			if (cursorCol >= maxColumns - 1) {
				cursorCol -= maxColumns - 1;
				return;
			}
			moveCursorRight(cursorCol);
		}
	}

	/**
	 * Moves one column left past empty cells; from column 2 with column 1 empty it lands on column
	 * 0.
	 */
	private void moveCursorLeft(int maxColumns) {
		cursorCol--;
		if (cursorCol < 0) {
			return;
		}
		if (gridState[cursorRow][cursorCol] == 0) {
			if (cursorCol < 0) {
				cursorCol += maxColumns - 1;
				return;
			}
			moveCursorLeft(cursorCol);
		}
	}

	private void moveCursor(char chr) {
		switch (chr) {
		case '+':
			moveCursorRight(cellsPerRow);
			return;
		case '-':
			moveCursorLeft(cellsPerRow);
			break;
		default:
			break;
		}
	}

	/**
	 * Freezes the camera at x, y until focusOnPlayer clears positionLocked.
	 */
	public void lockCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
		positionLocked = true;
	}

	/**
	 * Moves the camera toward the fixed target or the sprite centre by at most 10240 per axis per
	 * call, snapping when closer: from 0 toward 30000 it steps to 10240, toward 5000 it jumps
	 * there. Clamping runs even when locked.
	 */
	public void updateCamera(Sprite target, int width, int height) {
		int i;
		int j;
		if (hasTarget) {
			i = targetX;
			j = targetY;
		} else {
			i = target.getCenterX(viewWidthFixed);
			j = target.getCenterY(viewHeightFixed);
		}

		if (!(positionLocked)) {
			velY = 0;
			velX = 0;
			if (cameraX < i) {
				if (i - cameraX > 10240) {
					velX = 10240;
				} else {
					cameraX = i;
				}
			} else if (cameraX > i) {
				if (cameraX - i > 10240) {
					velX = -10240;
				} else {
					cameraX = i;
				}
			}
			if (cameraY < j) {
				if (j - cameraY > 10240) {
					velY = 10240;
				} else {
					cameraY = j;
				}
			} else if (cameraY > j) {
				if (cameraY - j > 10240) {
					velY = -10240;
				} else {
					cameraY = j;
				}
			}
			cameraX += velX;
			cameraY += velY;
		}

		clampCamera(width, height);
	}

	public void openItemBag() {
		flags = 11;
	}

	/**
	 * The class built for a cell id depends on the current scene: id 4 becomes a pursuer in scenes
	 * 56, 59 and 60, id 10 an enemy in event scenes, id 16 the chase screen in scene 25.
	 */
	public Sprite createSprite(int cellId, AnimationData data) {
		switch (cellId) {
		case 0:
			return new Hider(cellId, data);
		case 4:
			if (currentSceneId != 56 && currentSceneId != 59 && currentSceneId != 60) {
				return new Actor(cellId, data);
			}
			return new PursuerActor(cellId, data);
		case 10:
			if (isEventScene()) {
				return new EnemyAi(cellId, data);
			}
			return new Actor(cellId, data);
		case 16:
			if (isChaseScene()) {
				return new ChaseScreen(cellId, data);
			}
			return new Actor(cellId, data);
		case 45: {
			Sprite sprite;
			// Cell 45 is a plain sprite that is also registered with EnemyAi.
			EnemyAi.register(sprite = new Sprite(cellId, data));
			return sprite;
		}
		case 78:
			return new Sentry(cellId, data);
		default:
			return new Actor(cellId, data);
		}
	}

	/**
	 * readState reads these values in exactly this order, so any field added here must be added
	 * there at the same point.
	 */
	public void writeState(DataOutputStream dos) {

		super.writeState(dos);

		SceneMap.saveStates(dos);
		FrameCache.writeState(dos);

		try {
			dos.writeShort(GameStateManager.storyStep);

			// The player cell index is written here and read back into savedSceneId, which
			// findCell uses to pick the player again.
			dos.writeShort(getOverlay().index);
			dos.writeInt(getOverlay().posX);
			dos.writeInt(getOverlay().posY);

			dos.writeInt(getOverlay().getFrame());

			int i;
			int j;
			for (i = 0; i < StoryScene.progressTable.length; i++) {
				for (j = 0; j < StoryScene.progressTable[i].length; j++) {
					dos.writeInt(StoryScene.progressTable[i][j]);
				}
			}
			int length;
			boolean[] buff = FlagStore.getFlags();

			length = buff.length;

			// Both flag arrays are written with a short length first, so the loader knows how many
			// booleans follow.
			dos.writeShort(length);

			for (i = 0; i < length; i++) {
				dos.writeBoolean(buff[i]);

			}
			buff = FlagStore.getSecondaryFlags();
			length = buff.length;

			dos.writeShort(length);

			for (i = 0; i < length; i++) {
				dos.writeBoolean(buff[i]);
			}
			ReasoningScreen.save(dos);
			HistoryPanel.save(dos);
			GameMenu.save(dos);

			ItemInfoPanel.save(dos);
			dos.writeBoolean(mapView.isDialogShown());
			dos.writeInt(StoryScene.lives);
			dos.writeInt(Popup2.getInstance().current);
			dos.writeBoolean(puzzleInitialized);
			for (i = 0; i < gridState.length; i++) {
				for (j = 0; j < gridState[i].length; j++) {
					dos.writeInt(gridState[i][j]);
				}
			}
			for (i = 0; i < unlocked.length; i++) {
				dos.writeBoolean(unlocked[i]);
			}
			dos.writeInt(score);
			dos.writeInt(ShopScreen.explorePoints);
			dos.writeInt(ShopScreen.spareBatteries);
			for (i = 0; i < EquipScreen.slotIds.length; i++) {
				dos.writeInt(EquipScreen.slotIds[i]);
			}

			dos.writeBoolean(timerActive);

			dos.writeInt(minutesLeft);
			dos.writeInt(secondsLeft);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void readState(DataInputStream dis) {

		// Set first so the next onSceneLoaded moves the player to the saved cell and position.
		restorePending = true;

		// Flags are cleared before loading because only true flags are set again below.
		mapView.flagData.clear();

		super.readState(dis);

		SceneMap.loadStates(dis);
		FrameCache.loadState(dis);

		try {
			GameStateManager.storyStep = dis.readShort();

			savedSceneId = dis.readShort();

			savedPosX = dis.readInt();
			savedPosY = dis.readInt();

			savedFloor = dis.readInt();

			int i;
			int j;
			for (i = 0; i < StoryScene.progressTable.length; i++) {
				for (j = 0; j < StoryScene.progressTable[i].length; j++) {
					StoryScene.progressTable[i][j] = dis.readInt();

				}
			}

			short flen = dis.readShort();

			boolean value;

			for (int i2 = 0; i2 < flen; i2++) {
				value = dis.readBoolean();

				if (value) {
					mapView.flagData.setFlag(i2);
				}
			}

			short secondaryLength = dis.readShort();
			boolean[] secondary = new boolean[secondaryLength];
			for (int i2 = 0; i2 < secondaryLength; i2++) {
				secondary[i2] = dis.readBoolean();
			}
			mapView.flagData.setSecondaryFlags(secondary);

			ReasoningScreen.load(dis);
			HistoryPanel.load(dis);

			GameMenu.load(dis);

			ItemInfoPanel.load(dis);

			boolean b = dis.readBoolean();

			mapView.setDialogShown(b);

			StoryScene.lives = dis.readInt();
			Popup2.getInstance().current = dis.readInt();
			puzzleInitialized = dis.readBoolean();
			for (i = 0; i < gridState.length; i++) {
				for (j = 0; j < gridState[i].length; j++) {
					gridState[i][j] = dis.readInt();
				}
			}
			for (i = 0; i < unlocked.length; i++) {
				unlocked[i] = dis.readBoolean();
			}
			score = dis.readInt();
			ShopScreen.explorePoints = dis.readInt();
			ShopScreen.spareBatteries = dis.readInt();
			for (i = 0; i < EquipScreen.slotIds.length; i++) {
				EquipScreen.slotIds[i] = dis.readInt();
			}

			timerActive = dis.readBoolean();
			minutesLeft = dis.readInt();
			secondsLeft = dis.readInt();
			// Remaining time comes from the save, while the elapsed-time base restarts now so the
			// countdown does not count time spent away.
			startTime = System.currentTimeMillis();
			lastSecond = 0;
		} catch (IOException ioe) {
			ioe.printStackTrace();

		}

	}

	/**
	 * Starts a new game: flags cleared, only destination 1 unlocked, puzzle grid to be filled
	 * again, panels reset and the player shown.
	 */
	public void resetProgress() {

		mapView.flagData.clear();

		StoryScene.resetLives(0);

		for (int i = 0; i < unlocked.length; i++) {
			if (i == 1) {
				unlocked[i] = true;
			} else {
				unlocked[i] = false;
			}
		}

		puzzleInitialized = false;

		GameStateManager.freshStart = true;

		ReasoningScreen.clues.removeAllElements();
		ReasoningScreen.notes.removeAllElements();

		ItemInfoPanel.reset();

		HistoryPanel.reset();

		GameMenu.reset();
		Hider.setHidden(false);

		eventTriggered = false;
		tutorialDone = false;

	}

	/**
	 * Event scenes are 50 to 55, 57, 58, 61 and 62.
	 */
	public boolean isEventScene() {
		if (currentSceneId == 50
				|| currentSceneId == 51
				|| currentSceneId == 52
				|| currentSceneId == 53
				|| currentSceneId == 54
				|| currentSceneId == 55
				|| currentSceneId == 57
				|| currentSceneId == 58
				|| currentSceneId == 61
				|| currentSceneId == 62) {
			return true;
		}
		return false;
	}

	public boolean isChaseScene() {
		if (currentSceneId == 25) {
			return true;
		}
		return false;
	}

	/**
	 * True for every scene that is not an event, chase or pursuit scene.
	 */
	public boolean isNormalScene() {
		if (isEventScene() || isChaseScene()
				|| currentSceneId == 56
				|| currentSceneId == 59
				|| currentSceneId == 60) {
			return false;
		}
		return true;
	}

	public boolean isPursuitScene() {
		if (currentSceneId == 56
				|| currentSceneId == 59
				|| currentSceneId == 60) {
			return true;
		}
		return false;
	}

	public void loseLife() {
		mapView.adjustLives(0, 1);
	}

	public boolean isOutOfLives() {
		if (StoryScene.lives <= 0) {
			return true;
		}
		return false;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void block() {
		blocked = true;
	}

	public void unblock() {
		blocked = false;
	}

	public void focusOnEnemy() {
		// 122880 and 163840 are 120 and 160 shifted left by 10, half of the 240 by 320 screen, so
		// the enemy is placed at the centre of the view.
		lockCamera(EnemyAi.target.posX - 122880,
				EnemyAi.target.posY - 163840);
		setCameraTarget(EnemyAi.target);

		SceneMap.viewport.invalidateCache();
	}

	public void focusOnPlayer() {
		// Locks on the player, centres on the background, then unlocks so normal following
		// resumes; the viewport cache is dropped to redraw from the new position.
		lockCamera(getOverlay().posX - 122880,
				getOverlay().posY - 163840);

		setCameraTarget(getOverlay());
		centerOn(background, getViewWidth(), getViewHeight());
		positionLocked = false;

		SceneMap.viewport.invalidateCache();
	}

	/**
	 * Keeps up to four tables loaded. From 7, 3, 9, 4, asking for 3 moves it to the end, 7, 9, 4,
	 * 3, with no load; asking then for 5 empties table 7, shifts, and loads 5, giving 9, 4, 3, 5.
	 */
	public static ResourceTable loadJudgment(int sqId) {
		int slot = -1;

		int len = loadedSlots.length;

		// 从后往前查找：已载入则移到末尾，遇到空位则直接载入
		for (int i = len - 1; i >= 0; i--) {
			if (loadedSlots[i] == sqId) {
				slot = i;
				for (int j = i + 1; j < len; j++) {
					loadedSlots[j - 1] = loadedSlots[j];
				}
				loadedSlots[len - 1] = sqId;
				break;
			}

			// An empty slot means spare room: the new id is appended at the end and loaded at
			// once.
			if (loadedSlots[i] == -1) {
				for (int j = i + 1; j < len; j++) {
					loadedSlots[j - 1] = loadedSlots[j];
				}
				loadedSlots[len - 1] = sqId;
				loadJudgmentFile(sqId);
				return ResourceTable.tables[sqId];
			}
		}
		if (slot < 0) {

			ResourceTable.tables[loadedSlots[0]].entries().removeAllElements();

			// 移除最早载入的一项，其余前移
			for (int i = 1; i < len; i++) {
				loadedSlots[i - 1] = loadedSlots[i];
			}
			loadedSlots[len - 1] = sqId;
			loadJudgmentFile(sqId);
		}

		return ResourceTable.tables[sqId];
	}

	/**
	 * The file name is built from the table id, and the table is loaded into ResourceTable.tables
	 * at that same index.
	 */
	private static void loadJudgmentFile(int fileId) {
		ResourceTable.load("/res/Adjudgment" + fileId + ".xaz", fileId);
	}
}
