/*
 * Runs the title and menu flow as a state machine driven by frames: each call to paintScene draws
 * the screen for the current state, reads keys inside the same paint methods and moves the state
 * on. Startup goes from the logo stage (27) through the startup (0) and loading-dots (1) screens,
 * which step the owner's loader and then load sprites, animations and title images, to the splash
 * (14) and the main menu (3). Menu choices lead to the save slots (19), the opening scene (21),
 * the help and about pages (9, 10), volume (12), quit and exit screens (13, 28) and a page-visit
 * prompt (29). Much of the state is static and shared with CampusScene, GameFlow and SaveManager,
 * so images and music indices set here are read by that code too.
 */
package app.extend.game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.basic.puzzle.PuzzleData2;
import game.basic.puzzle.ScriptPlayer;
import module.ekernel.animation.Animation;
import module.ekernel.input.Input;
import module.ekernel.sptset.midp2image.Sprite;
import module.utils.ResourceUtils;
import pzg.extend.glogo.LogoInput;
import pzg.extend.glogo.LogoScreen;
import pzg.extend.gameUtil.CellStore;
import pzg.extend.gameUtil.DrawUtil;
import pzg.extend.gameUtil.SelectionMenu;
import app.extend.gameUI.Screen;
import rpg.basic.gameUtil.Callback;
import rpg.basic.gameUtil.Dispatcher;
import rpg.basic.gameUtil.GraphicsUtil;
import rpg.basic.gameUtil.Listener;
import rpg.basic.scene.MapScene;

/**
 * Drawing and input handling happen in the same paint call. A screen that changes state usually
 * clears key input as well, so the next screen does not act on the same press.
 */
public class GameScreen implements Listener, Callback, LogoInput {

	/**
	 * Set to 4 by paintStartup, copied from loadPercent while the bar runs, and set to 0 on each
	 * reset.
	 */
	private int progress;

	/**
	 * Runs from 0 to 100. advanceProgress adds 4 per progress-bar frame and clamps at 100, so a
	 * full bar takes 25 frames.
	 */
	private int loadPercent;

	/**
	 * Screen id that paintScene switches on. A value with no case there draws nothing.
	 */
	private int state;

	/**
	 * Supplies the load stepping (stepLoad, stepSubState), the timer reset, the platform check
	 * used to swap soft-key labels, and exitGame.
	 */
	GameFlow owner;

	public static boolean quitFromGame;

	/**
	 * Yes/no prompt opened from the first menu entry. While it is non-null it replaces the menu
	 * for that frame.
	 */
	private SelectionMenu dialog;

	private static final String[] menuItems = { "新的故事", "旧的回忆", "声音", "帮助", "关于",
			"离开游戏" };

	/**
	 * Index into menuFrameIds and menuOffsets. updateMenu wraps it within 0 to 6.
	 */
	private int menuIndex;

	/**
	 * Written only by enableSound and disableSound, which keep it matching volumeLevel in the
	 * volume screen.
	 */
	private static boolean soundOn;

	/**
	 * sliderX and sliderOffset place the volume label and the percent number, and sliderY places
	 * the bar. openSettings sets all three.
	 */
	private int sliderX;

	private int sliderY;

	private int sliderOffset;

	/**
	 * The static sprites and animations are filled by loadAssets from fixed ids in the sprite and
	 * animation bins. paintProgressBar draws only when barFrameSprite is non-null.
	 */
	public static Sprite cursorSprite;

	public static Sprite arrowSprite;

	public static Sprite barFrameSprite;

	public static Sprite itemSpriteA;

	public static Sprite itemSpriteB;

	public static Sprite itemSpriteC;

	public static Animation flashAnim;

	public static Animation pulseAnim;

	public static Sprite menuSprite;

	/**
	 * Music table handed to GraphicsUtil.initSounds. The playMusic calls here pass index 1 or 6,
	 * taken from CampusScene.musicIndex.
	 */
	public static String[] musicFiles = { "/res/0.mid", "/res/1.mid",
			"/res/2.mid", "/res/3.mid", "/res/4.mid", "/res/5.mid",
			"/res/6.mid", "/res/sound1.mid" };

	/**
	 * Its alpha is the grey level of the intro text in paintFadeIn.
	 */
	private FadeTimer fader;

	private boolean fadeDone;

	/**
	 * Picks which of the three intro lines paintFadeIn shows. When it reaches 3, the fade ends and
	 * the splash animation begins.
	 */
	private int introStep;

	/**
	 * MIDP face, style and size constants: system face in all three fonts; bold large, plain
	 * medium and plain small.
	 */
	public static Font boldFont = Font.getFont(0, 1, 16);

	public static Font plainFont = Font.getFont(0, 0, 0);

	public static Font smallFont = Font.getFont(0, 0, 8);

	/**
	 * Counts frames once the intro has finished, so the press-5 prompt shows on every fifth frame.
	 */
	private int blinkCounter;

	private long startTime;

	private static int maxLevel = 3;

	private static boolean pendingLoad = false;

	private static boolean pendingSave = false;

	private static boolean tutorialShown = false;

	/**
	 * hintX/hintY position the left title image and hintTargetX/hintTargetY the right one. They
	 * slide in from -100 and 440 toward 150, then rise to y 97 once skipped.
	 */
	private int hintX = -100;

	private int hintTargetX = 440;

	private int hintY = 160;

	private int hintTargetY = 160;

	/**
	 * Starts at 100 and drops by 10 per frame after the fade. It is passed to DrawUtil.setLayer
	 * for the white overlay, and the logo reveal starts when it reaches 0.
	 */
	private int slideOffset = 100;

	/**
	 * Both grow by one sixth of the logo size per frame and are capped at that size. The title
	 * images start sliding only once the width is capped.
	 */
	private int revealWidth;

	private int revealHeight;

	/**
	 * Set when the player leaves the splash, either by the action key before the intro ends or by
	 * key 16 after it.
	 */
	private boolean skipped;

	private boolean introDone;

	private static int fadeAlpha = 255;

	private static final String[] yesNoLabels = { "是", "否" };

	/**
	 * Options for the load-save prompt. Choosing the first one reaches onValue with 0 and opens
	 * the load slots.
	 */
	private static String[] dialogOptions = { "是", "否" };

	public static int assetVariant = 2;

	/**
	 * Filled by DrawUtil.loadText. paintTextPage compares index 0 with index 1 as a total line
	 * count against lines per page, and passes indices 3 and 4 on to drawWrappedText.
	 */
	private static int[] pageInfo = new int[5];

	/**
	 * First line shown on the text page. It moves by pageInfo[1] per page turn.
	 */
	private int pageIndex;

	private String pageText;

	private String pageTitle;

	public int resetFlag;

	/**
	 * Cycles 0 to 6, so the loading text gains one dot per frame and then starts over.
	 */
	private int dotCount = 0;

	/**
	 * enterTip picks one of these at random each time the progress screen opens.
	 */
	private static final String[] tips = {
			"在场景中多多使用数字键５来获得意想不到的档案情报或者物品哦！",
			"在询问过程中，“追问”不会减信心值，所以多多使用追问没有坏处哦！", "数字键“1”可以切换“走路”与“跑步”。",
			"调查过程中，提示亮点只有靠近才会显示。",
			"在游戏功能菜单“记事本”中有任务提示，可以随时查看。",
			"游戏进行中得到新的线索后及时查看有助于在举证中的使用。",
			"每次动作关卡或询问关卡后都会将信心值恢复为最大值。", "如果是动作达人，可以“不走寻常路”哦！", "游戏中仔细阅读对话内容有助于之后的询问。",
			"动作关卡失败后地图起点重新开始。", "动作关卡中，一定要仔细观察再进行行动哦！",
			"平时多注意存档没有坏处哦！" };

	private String currentTip;

	private int tipMargin = 20;

	private int slotRight;

	private int slotWidth;

	private int slotBottom;

	private int slotGap;

	/**
	 * 0 when the slots were opened for loading, 1 for saving.
	 */
	private int saveMode = 0;

	Dispatcher dialogHandle;

	/**
	 * Index 0 titles the load list, 1 the save list and 2 the volume screen.
	 */
	public static final String[] slotLabels = { "读档", "存档", "声音" };

	private String[] slotTitles;

	private int slotTop;

	private int titleY;

	/**
	 * Selected save slot, 0 or 1, kept between openings of the slot list.
	 */
	private int selectedIndex = 0;

	private int slotLeft;

	private int listTop;

	private int slotW;

	private int slotH;

	private int slotRowGap;

	private int volumeBarWidth = 0;

	public int lastKey = -1;

	/**
	 * One menuSprite frame per menu entry. Its position in this array is the case number
	 * handleMenuAction runs, and its length sets how far menuIndex wraps.
	 */
	private static int[] menuFrameIds = { 6, 7, 5, 3, 0, 1, 2 };

	/**
	 * Every entry is -82, so every menu label is drawn at x 160 + 82 = 242.
	 */
	private static int[] menuOffsets = { -82, -82, -82, -82, -82, -82, -82 };

	/**
	 * paintSettings shows four rows, so settingValues must hold at least four entries.
	 */
	private static String[] settingLabels = { "场景切换", "剧情之修改", "是否开启全道具",
			"是否添加全部线索" };

	/**
	 * paintSettings reads indices 0 to 3 of this array.
	 */
	public static int[] settingValues;

	/**
	 * Both are set only when every setting value is 0 as the settings screen continues.
	 */
	public static boolean codeEntered;

	public static boolean codeAccepted;

	private int settingIndex;

	/**
	 * Digits typed into the current setting so far. appendDigit resets it after a fourth digit.
	 */
	private int digitCount;

	private int textX;

	private int textY;

	public static boolean muted = false;

	/**
	 * Opening scene of state 21. It is created by enterSkipScene and its images are released when
	 * it ends.
	 */
	private DialogScene skipScene;

	/**
	 * Sub-step of the logo state: 0 creates the logo screen, 1 runs it until it finishes.
	 */
	private int stage;

	private LogoScreen logoAnim;

	private static final String[] aboutLines = { "更多精彩游戏", "尽在游戏频道", "wap.games.example" };

	private static final String[] visitPrompt = { "是否访问页面", "wap.games.example" };

	private static final String[] confirmLabels = { "确认", "退出" };

	/**
	 * Loaded lazily from entry 13 of the logo bin. The quit, visit and about screens share it.
	 */
	Image logoImage;

	/**
	 * Volume in steps 0 to 5. Each step is shown and set as 20 percent.
	 */
	public static int volumeLevel;

	/**
	 * Builds the screen in its logo state. Volume starts at step 5, and the caches and sound table
	 * are prepared before any asset load.
	 */
	public GameScreen(GameFlow owner) {
		this.owner = owner;
		progress = 0;
		state = 0;
		volumeLevel = 5;
		this.fader = new FadeTimer();
		Animation.initCache(300);
		Sprite.initCache(300);
		GraphicsUtil.initSounds(musicFiles);
		enterLogo();
	}

	/**
	 * Called once per frame. Each case both paints and, in most screens, polls keys, so a state
	 * change takes effect on the next call.
	 */
	public final void paintScene(Graphics g) {
		switch (state) {
		case 0:
			paintStartup(g);
			break;
		case 1:
			paintLoadingDots(g);
			break;
		// Main menu over the title splash. paintAdventure redraws the splash images each frame.
		case 3:
			paintAdventure(g);
			// A non-null dialog takes input instead of the menu. onValue and onComplete set it
			// back to null.
			if (!(dialog != null))
				updateMenu(g);
			else
				dialog.drawByState(g);
			break;
		case 4:
			paintProgress(g);
			break;
		case 5:
			paintNone(g);
			break;
		// Lasts one frame: enterTip switches to the progress screen with a fresh tip.
		case 6:
			paintRedirect(g);
			break;
		case 7:
			paintDefeat(g);
			break;
		// Help and about share the page code. setState loaded the text on entry, and paging reads
		// keys before handleTextPageInput clears them.
		case 9:
			paintTextPage(g);
			handleTextPageInput();
			Screen.drawBottomBar(g);
			break;
		case 10:
			paintTextPage(g);
			handleTextPageInput();
			Screen.drawBottomBar(g);
			break;
		case 11:
			paintSoundConfirm(g);
			break;
		case 12:
			paintBackdrop(g);
			paintFrame(g);
			paintVolumeScreen(g);
			Screen.drawBottomBar(g);
			break;
		case 13:
			paintQuitConfirm(g);
			break;
		// Splash animation. updateIntro runs after drawing, so a skip takes effect from the next
		// frame.
		case 14:
			paintSplash(g);
			updateIntro();
			break;
		case 16:
			paintBlank(g);
			break;
		case 18:
			paintSettings(g);
			break;
		// Save-slot list. Drawing comes before updateSlots so the current selection is shown
		// before keys move it.
		case 19:
			paintBackdrop(g);
			paintFrame(g);
			paintSlots(g);
			Screen.drawYesNoBar(g);
			updateSlots();
			break;
		// Opening scene. Its end or the action key starts a run through resetGame, which moves to
		// the progress screen, and only then are its images released.
		case 21:
			skipScene.paint(g);
			g.setColor(0xffffff);
			g.setFont(smallFont);
			g.drawString("跳过", 320, 240, (Graphics.RIGHT | Graphics.BOTTOM));
			if (skipScene.isFinished() || GameFlow.isActionPressed()) {
				resetGame();
				skipScene.releaseImages();
			}
			break;
		// Logo stage. When it finishes, control goes to state 0, which starts loading.
		case 27:
			paintLogoStage(g);
			break;
		case 28:
			paintAboutScreen(g);
			break;
		case 29:
			paintVisitPrompt(g);
			break;
		}
	}

	/**
	 * Black screen with one intro line whose grey level follows fader.alpha. Each time the alpha
	 * drops below 20 the step advances, and on the third time the fade ends and music 6 starts.
	 * Nothing is drawn on the frame that reaches step 3.
	 */
	private void paintFadeIn(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 320, 240);
		fader.tick();
		g.setColor(fader.alpha, fader.alpha, fader.alpha);
		if (fader.alpha < 20) {
			introStep++;
			if (introStep == 3) {
				fader.alpha = 0;
				fadeDone = true;
				CampusScene.musicIndex = 6;
				GraphicsUtil.playMusic(CampusScene.musicIndex, -1);
			}
		}
		if (introStep == 0) {
			g.drawString("流动的水没有形状", 160, 120, Graphics.TOP | Graphics.HCENTER);
		} else if (introStep == 1) {
			g.drawString("漂流的风找不到踪迹", 160, 120, Graphics.TOP | Graphics.HCENTER);
		} else if (introStep == 2) {
			g
					.drawString("任何案件的推理都取决于心", 160, 120, Graphics.TOP
							| Graphics.HCENTER);
		}
	}

	/**
	 * Before the intro finishes, the action key jumps straight to the menu with the title images
	 * at their end positions and starts music 6 at the current volume. Afterwards, key 16 (digit 5
	 * in mapKeyToDigit, as the prompt says) starts the slide-up that paintSplash finishes.
	 */
	private void updateIntro() {
		if (GameFlow.isActionPressed()) {
			if (!introDone) {
				setState(3);
				skipped = true;
				CampusScene.musicIndex = 6;
				GraphicsUtil.setVolume(volumeLevel * 20, volumeLevel);
				GraphicsUtil.playMusic(CampusScene.musicIndex, -1);
				fadeAlpha = 0;
				hintX = 160;
				hintTargetX = 160;
				hintY = 97;
				hintTargetY = 97;
			}
			return;
		}
		switch (Input.getInstance().getKeyState()) {
		case 16:
			if (introDone && !skipped) {
				skipped = true;
				fadeAlpha = 255;
				Input.getInstance().clear();
			}
			break;
		}
	}

	/**
	 * Draws the splash and runs its animation. paintAdventure also calls it as the menu
	 * background. The three title images are reloaded here if onValue or enterSkipScene dropped
	 * them. titleLogo is never dropped, so it is not reloaded.
	 */
	private void paintSplash(Graphics g) {
		GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0x000000);
		if (CampusScene.titleBackground == null) {
			try {
				CampusScene.titleBackground = Image.createImage("/res/w1.png");
				CampusScene.titleRightImage = Image.createImage("/res/w2.png");
				CampusScene.titleLeftImage = Image.createImage("/res/w3.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Subtraction binds before the shift, so this is (320 - width) / 2. A 200-wide image lands
		// at x 60.
		g.drawImage(CampusScene.titleBackground, 320
				- CampusScene.titleBackground.getWidth() >> 1, 0, 0x0);
		if (!skipped) {
			if (fadeDone) {
				// The offset goes from 100 to 0 in 10 frames. Then the reveal grows by width/6 per
				// frame. For a 100-wide logo that is 16 per frame, giving 96 after six frames and
				// 112 after seven, which is capped to 100.
				slideOffset -= 10;
				if (!skipped && slideOffset <= 0) {
					slideOffset = 0;
					revealWidth += CampusScene.titleLogo.getWidth() / 6;
					revealHeight += CampusScene.titleLogo.getHeight() / 6;
				}
				if (!skipped && revealWidth >= CampusScene.titleLogo.getWidth()) {
					revealWidth = CampusScene.titleLogo.getWidth();
					revealHeight = CampusScene.titleLogo.getHeight();
					// The images move 20 pixels per frame. hintX goes from -100 to 160 in 13
					// frames and is then clamped to 150 along with hintTargetX. After that this
					// branch runs every frame, since hintX is pushed to 170 and clamped back.
					hintX += 20;
					hintTargetX -= 20;
					if (!skipped && hintX >= 150) {
						hintX = 150;
						hintTargetX = 150;
						introDone = true;
						blinkCounter++;
					}
				}
				g.drawImage(CampusScene.titleLogo, 69, 260, Graphics.BOTTOM
						| Graphics.HCENTER);
				DrawUtil.setLayer(0xffffff, slideOffset, 1);
				DrawUtil.setTopLayer(g, 0, 0, 320, 240);
			} else {
				paintFadeIn(g);
			}
		}
		// After a skip the images rise 10 per frame. From y 160 that is 150, 140 … 90; at 90 both
		// are set to 97 and the menu state starts, seven frames in.
		if (skipped && slideOffset <= 0) {
			hintY -= 10;
			hintTargetY -= 10;
			slideOffset = 0;
			if (hintTargetY <= 97) {
				hintY = 97;
				hintTargetY = 97;
				setState(3);
			}
		}
		if (skipped) {
			g.drawImage(CampusScene.titleLogo, 69, 260, Graphics.BOTTOM
					| Graphics.HCENTER);
		}
		g.drawImage(CampusScene.titleLeftImage, hintX - 17, hintY, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(CampusScene.titleRightImage, hintTargetX + 56, hintTargetY - 5,
				Graphics.TOP | Graphics.HCENTER);
		// The prompt shows only after the intro, on frames where blinkCounter is a multiple of 5.
		// Before that, the skip label is shown instead.
		if (introDone && !skipped && blinkCounter % 5 == 0) {
			g.setColor(0xffffff);
			g.setFont(smallFont);
			g.drawString("按5键继续", 160, 220, Graphics.TOP | Graphics.HCENTER);
		} else if (!introDone && !skipped) {
			g.setColor(0xffffff);
			g.setFont(smallFont);
			g.drawString("跳过", 320, 240,
					(Graphics.RIGHT | Graphics.BOTTOM));
		}
	}

	private void paintBlank(Graphics g) {
	}

	/**
	 * The key state is read before Input is cleared, so the switch acts on this frame's key. The
	 * cancel key also activates the current entry. Keys 1 and 2 step left and right with
	 * wrap-around, and key 16 activates.
	 */
	private void updateMenu(Graphics g) {
		int key = Input.getInstance().getKeyState();
		if (GameFlow.isCancelKey()) {
			handleMenuAction(menuIndex);
		}
		// The menu length comes from menuFrameIds (7 entries). It must match the cases 0 to 6 in
		// handleMenuAction and the length of menuOffsets.
		int len = menuFrameIds.length;
		Input.getInstance().clear();
		switch (key) {
		case 1:
			menuIndex--;
			if (menuIndex < 0)
				menuIndex = len - 1;
			break;
		case 2:
			menuIndex++;
			if (menuIndex >= len)
				menuIndex = 0;
			break;
		case 16:
			handleMenuAction(menuIndex);
			break;
		}

	}

	/**
	 * Starts a fresh run. It starts the owner's timer, opens the progress screen with a new
	 * PlayerState and tip, and resets game mode, scene ids, camera lock, stored cells and energy.
	 * It is called when the opening scene ends, from onComplete and when the settings screen
	 * continues.
	 */
	private final void resetGame() {
		GameFlow.getInstance().startTimer();
		enterTip();
		CampusScene.clearPendingTarget();
		GameFlow.gameMode = 0;
		CampusScene.getInstance().clearSession();
		CampusScene.getInstance();
		MapScene.sceneId = 1;
		CampusScene.getInstance();
		MapScene.savedSceneId = 1;
		CampusScene.getInstance().cameraLocked = false;
		CellStore.clearAll();
		ScriptPlayer.resetEnergy();
	}

	/**
	 * Cases 0 to 6 follow the menuFrameIds order.
	 */
	private final void handleMenuAction(int idx) {
		switch (idx) {
		case 0:
			// With any save present, the yes/no prompt's answer arrives in onValue. Without one,
			// the opening scene starts here with music 1.
			if (SaveManager.hasAnySave()) {
				dialog = SelectionMenu.getInstance(this);
				dialog.open("是否读取存档", dialogOptions);
			} else {
				startNewGame();
				CampusScene.musicIndex = 1;
				GraphicsUtil.playMusic(CampusScene.musicIndex, -1);
			}
			break;
		// Writes state directly rather than through setState, then lays out the slot list for
		// loading.
		case 1:
			state = 19;
			openLoadSlots();
			break;
		// Music is stopped and flagged as stopped before the visit prompt. That prompt clears the
		// flag or restarts music 6, depending on the key.
		case 2:
			GraphicsUtil.musicStopped = true;
			GraphicsUtil.stopMusic();
			setState(29);
			break;
		case 3:
			state = 12;
			openSettings();
			break;
		case 4:
			setState(9);
			break;
		case 5:
			setState(10);
			break;
		// Clearing quitFromGame makes the quit screen's action key return to the menu.
		case 6:
			GraphicsUtil.musicStopped = true;
			GraphicsUtil.stopMusic();
			state = 13;
			quitFromGame = false;
			break;
		}
	}

	/**
	 * Shown for one frame after the logo: clears the screen and moves to the loading-dots state.
	 */
	public final void paintStartup(Graphics g) {
		g.setClip(0, 0, 320, 240);
		progress = 4;
		GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0x000000);
		startLoading();
	}

	/**
	 * Each frame asks the owner to load one more step. Once stepLoad returns true, loadAssets runs
	 * and switches to the splash.
	 */
	private void stepLoadScreen() {
		if (owner.stepLoad())
			loadAssets();
	}

	/**
	 * Loads the fixed sprite and animation ids, plus extra animation sets chosen by assetVariant:
	 * 50 to 64 for variant 2, 70 for variant 1. It then loads the map and title images and enters
	 * the splash state.
	 */
	private final void loadAssets() {
		menuIndex = 0;
		arrowSprite = Sprite.loadSprite("/res/spt.bin", 80, 1);
		barFrameSprite = Sprite.loadSprite("/res/spt.bin", 81, 1);
		cursorSprite = Sprite.loadSprite("/res/spt.bin", 73, 1);
		menuSprite = Sprite.loadSprite("/res/spt.bin", 91, 1);
		Animation.loadAnimation("/res/ani.bin", 29, 1);
		if (assetVariant == 2) {
			for (int i = 50; i < 65; i++) {
				Animation.loadAnimation("/res/ani.bin", i, 1);
			}
		}
		CampusScene.destinationAnimation = Animation.loadAnimation(
				"/res/ani.bin", 48, 1);
		try {
			CampusScene.mapImage = Image.createImage("/res/lmap.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (assetVariant == 1) {
			Animation.loadAnimation("/res/ani.bin", 70, 1);
		}
		for (int i = 71; i < 73; i++) {
			Animation.loadAnimation("/res/ani.bin", i, 1);
		}
		for (int i = 76; i < 80; i++) {
			Animation.loadAnimation("/res/ani.bin", i, 1);
		}
		Animation.loadAnimation("/res/ani.bin", 83, 1);
		itemSpriteA = Sprite.get(71);
		itemSpriteB = Sprite.get(72);
		// Animations 76 and 77 come from the cache that the loop over 76 to 79 filled just above.
		pulseAnim = Animation.getAnimation(76);
		flashAnim = Animation.getAnimation(77);
		try {
			CampusScene.titleBackground = Image.createImage("/res/w1.png");
			CampusScene.titleRightImage = Image.createImage("/res/w2.png");
			CampusScene.titleLeftImage = Image.createImage("/res/w3.png");
			CampusScene.titleLogo = Image.createImage("/res/w4.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Set directly, so setState's page loading does not run.
		state = 14;
	}

	/**
	 * Loads text block 0 and resets paging. pageInfo is refilled for this block.
	 */
	public void loadHelpPage() {
		pageTitle = "帮助";
		pageText = DrawUtil.loadText("/res/string.bin", 0, pageInfo);
		titleY = 30;
		pageIndex = 0;
	}

	/**
	 * Draws a translucent panel at (18, 25), 280 by 190, then two rounded outlines one pixel
	 * apart, which gives a two-pixel border.
	 */
	public final void paintFrame(Graphics g) {
		DrawUtil.setLayer(0xd7c6b4, 80, 1);
		DrawUtil.setTopLayer(g, 18, 25, 280, 190);
		g.setClip(0, 0, 320, 240);
		g.setColor(0x4e3c2e);
		g.drawRoundRect(16, 23, 283, 193, 10, 10);
		g.drawRoundRect(17, 24, 281, 191, 10, 10);
	}

	/**
	 * Draws the title, a page indicator when the text spans more than one page, and the current
	 * page. It also handles paging: key 2 moves forward only while drawWrappedText reports more
	 * text, and key 1 moves back while not on the first page.
	 */
	public final void paintTextPage(Graphics g) {
		paintBackdrop(g);
		paintFrame(g);
		GraphicsUtil.drawOutlinedString(g, pageTitle, 160,
				titleY, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
		int total = pageInfo[0];
		int perPage = pageInfo[1];
		if (total > perPage) {
			// With 25 lines, 8 per page and pageIndex 16, the page is 16/8 + 1 = 3 and the count
			// is (25 + 7)/8 = 4, so "3/4" is shown.
			int page = pageIndex / perPage + 1;
			int pages = (total + perPage - 1) / perPage;
			String indicator = new StringBuffer().append(page).append("/")
					.append(pages).toString();
			g.setClip(0, 0, 320, 240);
			g.setColor(0xffffff);
			g.drawString(indicator, 160, 240
					- GraphicsUtil.lineHeight - 13, Graphics.BOTTOM
					| Graphics.HCENTER);
		}
		g.setClip(0, 0, 320, 240);
		g.setColor(0xffffff);
		boolean finished = GraphicsUtil.drawWrappedText(g, pageText, pageIndex,
				pageInfo[1], 160, pageInfo[3], pageInfo[4],
				Graphics.HCENTER | Graphics.TOP);
		int action = GameFlow.getKeyCode();
		if (action == 2) {
			if (!finished)
				pageIndex += pageInfo[1];
		} else if (action == 1 && pageIndex > 0) {
			pageIndex -= pageInfo[1];
		}
	}

	/**
	 * The action key returns to the menu. Input is cleared every frame, so a held key turns only
	 * one page.
	 */
	private void handleTextPageInput() {
		if (GameFlow.isActionPressed()) {
			setState(3);
		}
		GameFlow.clearKeyInput();
	}

	/**
	 * Loads text block 1 the same way as the help page.
	 */
	public void loadAboutPage() {
		pageTitle = "关于";
		pageText = DrawUtil.loadText("/res/string.bin", 1, pageInfo);
		pageIndex = 0;
		titleY = 30;
	}

	private final void resetLoadProgress() {
		resetFlag = 0;
		resetProgress();
	}

	/**
	 * Dots start 2.5 small-character widths right of centre and are half a width apart. With
	 * 12-pixel characters they fall at 190, 196, 202 and so on.
	 */
	private void paintLoadingDots(Graphics g) {
		dotCount++;
		if (dotCount > 6)
			dotCount = 0;
		GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0x000000);
		g.setColor(0xffffff);
		g.drawString("加载数据中", 160, 180, Graphics.HCENTER
				| Graphics.TOP);
		for (int i = 0; i < dotCount; i++) {
			g.drawString(".", 160 + GraphicsUtil.smallCharWidth * 5
					/ 2 + i * GraphicsUtil.smallCharWidth / 2, 180, (Graphics.LEFT
					| Graphics.TOP));
		}
		stepLoadScreen();
	}

	/**
	 * Progress screen shown while a run starts. The owner advances its sub-state each frame, and
	 * the bar fills from advanceProgress on its own.
	 */
	private void paintProgress(Graphics g) {
		paintBackdrop(g);
		owner.stepSubState();
		paintProgressBar(g);
		paintTip(g);
	}

	private void advanceProgress() {
		loadPercent += 4;
		if (loadPercent >= 100)
			loadPercent = 100;
		progress = loadPercent;
	}

	public void resetProgress() {
		loadPercent = 0;
		progress = 0;
	}

	/**
	 * At percent p the arrow sits at x 13 + 240·p/100. Two black fills cover parts of the frame
	 * sprite around it.
	 */
	private final void paintProgressBar(Graphics g) {
		advanceProgress();
		int x = 40;
		int y = 180;
		if (barFrameSprite != null) {
			barFrameSprite.draw(g, x, y, 0, 0);
			// At 50 percent the first fill covers x 0 to 148 and the arrow is drawn at 133. The
			// second fill starts at arrow width + 3 + 80.
			GraphicsUtil.fillClipRect(g, 0, y, 13 + 240 * loadPercent / 100 + 15, 30,
					0x000000);
			GraphicsUtil.fillClipRect(g, 13 + arrowSprite.getRegionWidth(0) - 10 + 160
					* loadPercent / 100, y, 160, 30,
					0x000000);
			g.setClip(0, 0, 320, 240);
			arrowSprite.draw(g, 13 + 240 * loadPercent / 100, 150 - 15, 0, 0);
		}
	}

	/**
	 * The tip gets its label prefixed and is passed to the timed scroller each frame.
	 */
	private void paintTip(Graphics g) {
		g.setFont(smallFont);
		GraphicsUtil.drawScrollingTextTimed(g, new StringBuffer()
				.append("小提示: ").append(currentTip).toString(), 40, 30, 120,
				0xffffff);
	}

	/**
	 * quitFromGame is cleared when this screen is entered, and nothing in this class sets it. So
	 * the action key returns to the menu unless another holder sets the flag, in which case
	 * control passes to owner state 2. The cancel key goes to the about screen, which exits.
	 */
	private void paintQuitConfirm(Graphics g) {
		GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0x000000);
		if (logoImage == null) {
			try {
				logoImage = ResourceUtils.loadImage("/res/logoPng.bin", 13);
			} catch (IOException e) {
			}
		}
		g.drawImage(logoImage, 320 - logoImage.getWidth() >> 1,
				240 - logoImage.getHeight() >> 1, 0x00);
		int color = 0xffffff;
		int bg = 0x000000;
		GraphicsUtil.drawOutlinedString(g, "是否退出", 160,
				120, (Graphics.TOP | Graphics.HCENTER), color, bg);
		String leftLabel;
		String rightLabel;
		int y = 238;
		leftLabel = "是";
		rightLabel = "否";

		GraphicsUtil.drawOutlinedString(g, leftLabel, 2, y,
				(Graphics.LEFT | Graphics.BOTTOM), color, bg);
		GraphicsUtil.drawOutlinedString(g, rightLabel,
				318, y, (Graphics.RIGHT | Graphics.BOTTOM),
				color, bg);
		// The cancel key is checked first. Input is cleared every frame whichever branch runs.
		if (GameFlow.isCancelKey()) {
			setState(28);
		} else if (GameFlow.isActionPressed()) {
			if (quitFromGame) {
				GraphicsUtil.playMusic(CampusScene.musicIndex, -1);
				this.owner.setState((byte) 2);
			} else {
				CampusScene.musicIndex = 6;
				GraphicsUtil.playMusic(CampusScene.musicIndex, -1);
				setState(3);
			}
		}
		GameFlow.clearKeyInput();
	}

	/**
	 * Used as a one-frame hop into the progress screen.
	 */
	private void paintRedirect(Graphics g) {
		enterTip();
	}

	/**
	 * The cancel key opens the load slots and the action key returns to the menu. Input is cleared
	 * each frame.
	 */
	private void paintDefeat(Graphics g) {
		paintBackdrop(g);
		GraphicsUtil.drawOutlinedString(g, "您已战败", 160, 90,
				(Graphics.TOP | Graphics.HCENTER), 0xffffff, 0xa06811);
		GraphicsUtil.drawOutlinedString(g, "是否读取存档？", 160, 115,
				(Graphics.TOP | Graphics.HCENTER), 0xffffff, 0xa06811);
		GraphicsUtil.drawOutlinedString(g, "是", 3, 237,
				(Graphics.BOTTOM | Graphics.LEFT), 0xffffff, 0xa06811);
		GraphicsUtil.drawOutlinedString(g, "否", 317, 237,
				(Graphics.BOTTOM | Graphics.RIGHT), 0xffffff, 0xa06811);
		if (GameFlow.isCancelKey()) {
			setState(19);
			openLoadSlots();
		}
		if (GameFlow.isActionPressed()) {
			setState(3);
		}
		GameFlow.clearKeyInput();
	}

	private void paintVolumeScreen(Graphics g) {
		paintVolume(g);
		updateVolume();
	}

	/**
	 * The menu key turns sound on at step 2 (40 percent) and the action key turns it off at step
	 * 0. Either one records startTime and returns to the splash. setSoundOn receives the step held
	 * before the change.
	 */
	private void paintSoundConfirm(Graphics g) {
		paintBackground(g);
		GraphicsUtil.drawOutlinedString(g, "是否开启声音", 160,
				120, (Graphics.TOP | Graphics.HCENTER),
				0xffffff, 0x000000);
		g.setColor(0xffff00);
		g.drawString("关闭声音可提高游戏速度", 160, 165, Graphics.TOP
				| Graphics.HCENTER);
		int y = 238;
		int color = 0xffffff;
		int bg = 0x000000;
		String leftLabel;
		String rightLabel;
		// Only the labels trade sides on platforms other than 0. Which key does what does not
		// change.
		if (owner.currentPlatform() == 0) {
			leftLabel = "是";
			rightLabel = "否";
		} else {
			leftLabel = "否";
			rightLabel = "是";
		}
		GraphicsUtil.drawOutlinedString(g, leftLabel, 2, y,
				(Graphics.LEFT | Graphics.BOTTOM), color, bg);
		GraphicsUtil.drawOutlinedString(g, rightLabel,
				318, y, (Graphics.RIGHT | Graphics.BOTTOM),
				color, bg);
		boolean leave = false;
		if (GameFlow.isMenuKey()) {
			GraphicsUtil.setSoundOn(true, volumeLevel);
			volumeLevel = 2;
			GraphicsUtil.setVolume(volumeLevel * 20, volumeLevel);
			enableSound();
			leave = true;
		} else if (GameFlow.isActionPressed()) {
			GraphicsUtil.setSoundOn(false, volumeLevel);
			volumeLevel = 0;
			disableSound();
			leave = true;
		}
		if (leave) {
			startTime = System.currentTimeMillis();
			GameFlow.clearKeyInput();
			setState(14);
		}
	}

	private final void paintNone(Graphics g) {
	}

	public void enterLoading() {
		state = 1;
		resetLoadProgress();
	}

	/**
	 * Each entry makes a new PlayerState and picks a random tip before resetting the bar to 0.
	 */
	public void enterTip() {
		state = 4;
		PlayerState.instance = new PlayerState();
		currentTip = tips[GraphicsUtil.randomInt(tips.length, true)];
		resetLoadProgress();
	}

	public void startLoading() {
		enterLoading();
	}

	public void paintBackground(Graphics g) {
		GraphicsUtil.fillClipRect(g, 0, 0, 320, 240,
				0x000000);
	}

	/**
	 * The only path that loads page text. Code that writes state directly skips these branches.
	 */
	public void setState(int state) {
		this.state = state;
		if (this.state == 9) {
			loadHelpPage();
		} else if (this.state == 10) {
			loadAboutPage();
		} else if (this.state == 3) {
		}
	}

	public void invoke() {
	}

	/**
	 * Lays out the two-slot list in load mode with a single load title. selectedIndex keeps its
	 * last value.
	 */
	public void openLoadSlots() {
		layoutSlots();
		saveMode = 0;
		onSlotsOpened();
		slotTitles = new String[] { slotLabels[0] };
	}

	public void openSaveSlots() {
		layoutSlots();
		saveMode = 1;
		onSlotsOpened();
		slotTitles = new String[] { slotLabels[1] };
	}

	public void paintSlots(Graphics g) {
		paintSlotList(g);
	}

	/**
	 * The menu key loads the selected slot if it exists, restores its play time and enters the
	 * progress screen. On an empty slot it only clears input. The action key returns to the menu,
	 * and keys 4 and 8 move the selection.
	 */
	public void updateSlots() {
		if (GameFlow.isMenuKey()) {
			if (SaveManager.slotExists(selectedIndex)) {
				SaveManager.loadSlot(selectedIndex);
				ScriptPlayer.resetEnergy();
				int[] data = new int[2];
				data[0] = SaveManager.playHours[selectedIndex];
				data[1] = SaveManager.playMinutes[selectedIndex];
				GameFlow.getInstance().setPlayTime(data);
				enterTip();
			}
			GameFlow.clearKeyInput();
			return;
		}
		if (GameFlow.isActionPressed()) {
			setState(3);
			GameFlow.clearKeyInput();
			return;
		}
		int key = GameFlow.getKeyCode();
		GameFlow.clearKeyInput();
		switch (key) {
		case 4:
			moveSlotUp();
			break;
		case 8:
			moveSlotDown();
			break;
		}
	}

	/**
	 * Chapter comes from the saved game mode: below 95 is the first, 95 to 199 the second, and 200
	 * or more the third. A mode of 150 shows the second.
	 */
	private String chapterName(int i) {
		if (SaveManager.gameModes[i] < 95) {
			return "第一章";
		} else if (SaveManager.gameModes[i] < 200) {
			return "第二章";
		} else {
			return "第三章";
		}
	}

	/**
	 * Rows start at y 37 + i·(65 + 10), so at 37 and 112. The selected row gets an inner highlight
	 * inset by 3 pixels. A saved slot shows its chapter, the location named by its saved scene id,
	 * and its play time.
	 */
	private void paintSlotList(Graphics g) {
		for (int i = 0; i < 2; i++) {
			DrawUtil.setLayer(0xdbded7, 60, 1);
			DrawUtil.setTopLayer(g, slotLeft, 37 + i * (slotH + slotRowGap), slotW,
					slotH);
			g.setColor(0x596b6d);
			g.drawRoundRect(slotLeft + 1, 38 + i * (slotH + slotRowGap),
					slotW - 3, slotH - 3, 10, 10);
			g.drawRoundRect(slotLeft + 2, 39 + i * (slotH + slotRowGap),
					slotW - 5, slotH - 5, 10, 10);
			g.setClip(0, 0, 320, 240);
			if (selectedIndex == i) {
				DrawUtil.setLayer(0xfdb289, 60, 1);
				DrawUtil.setTopLayer(g, slotLeft + 3, 40 + i
						* (slotH + slotRowGap), slotW - 6, slotH - 6);
			}
			if (!SaveManager.slotSaved[i]) {
				g.setColor(0x000000);
				g
						.drawString("无存档", 160, 40 + i
								* (slotH + slotRowGap) + slotH / 3,
								Graphics.HCENTER | Graphics.TOP);
			} else {
				g.setColor(0x000000);
				String title = chapterName(i);
				g.drawString(title, slotLeft + 5,
						40 + i * (slotH + slotRowGap), (Graphics.LEFT | Graphics.TOP));
				String loc = CampusScene.locationNames[SaveManager.sceneIds[i]];
				g.drawString(loc, 160, 40 + i * (slotH + slotRowGap)
						+ slotH / 2, Graphics.HCENTER | Graphics.TOP);
				DrawUtil.drawTime(g, SaveManager.playHours[i],
						SaveManager.playMinutes[i], slotLeft + 80,
						40 + i * (slotH + slotRowGap));
			}
		}
	}

	/**
	 * paintSlotList reads slotLeft, slotW, slotH and slotRowGap. The derived values work out as
	 * slotRight 320 − 66 − 5 = 249 and slotBottom 45 + 65 − 15 = 95.
	 */
	private void layoutSlots() {
		slotTop = 80;
		titleY = 15;
		slotLeft = 66;
		listTop = titleY + 30;
		slotRowGap = 10;
		slotW = 186;
		slotH = 65;
		slotRight = 320 - slotLeft - 5;
		slotBottom = listTop + slotH - 15;
		slotWidth = slotLeft + 25 + GraphicsUtil.smallCharWidth * 2;
		slotGap = (320 - slotLeft - slotWidth) / 4;
	}

	public void onSlotsOpened() {
	}

	/**
	 * With two slots, moving up from 0 wraps to 1 and moving down from 1 wraps to 0.
	 */
	public void moveSlotUp() {
		selectedIndex--;
		if (selectedIndex < 0)
			selectedIndex = 1;
	}

	public void moveSlotDown() {
		selectedIndex++;
		if (selectedIndex > 1)
			selectedIndex = 0;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Prepares the volume screen's layout and brings soundOn in line with the current step.
	 */
	public void openSettings() {
		titleY = 34;
		sliderX = 106;
		sliderOffset = 40;
		sliderY = 144;
		if (volumeLevel > 0) {
			enableSound();
		} else {
			disableSound();
		}
	}

	public void paintVolume(Graphics g) {
		GraphicsUtil.drawOutlinedString(g, slotLabels[2],
				160, titleY + 4, Graphics.TOP | Graphics.HCENTER,
				0xffffff, 0x000000);
		GraphicsUtil.drawOutlinedString(g, "音量", sliderX + 10, 120,
				(Graphics.TOP | Graphics.HCENTER), 0xffffff, 0x000000);
		// Shows the step as a percent, so step 3 reads 60.
		GraphicsUtil.drawOutlinedString(g, new StringBuffer().append(
				20 * volumeLevel).append("").toString(),
				sliderX + 15 + sliderOffset, 120, (Graphics.TOP | Graphics.HCENTER),
				0xffffff, 0x000000);
		paintVolumeBar(g);
	}

	public void paintVolumeBar(Graphics g) {
		// 23 pixels per step, so step 5 fills 115 of the 116-pixel track. The lines at x 91 to 97
		// and 233 to 240 draw the side arrows.
		volumeBarWidth = volumeLevel * 23;
		g.setClip(0, 0, 320, 240);
		g.setColor(0x68726f);
		g.drawRect(106, sliderY + 1, 117, 9);
		g.setColor(0x592830);
		g.fillRect(107, sliderY + 2, 116, 7);
		g.setColor(0x4f9a55);
		g.fillRect(107, sliderY + 2, volumeBarWidth, 7);
		g.setColor(0xa4e6a4);
		g.drawLine(107, sliderY + 3, 106 + volumeBarWidth, sliderY + 3);
		g.setColor(0x346130);
		g.drawRect(107, sliderY + 2, volumeBarWidth, 6);
		g.setColor(0xffffff);
		g.drawLine(107, sliderY, 222, sliderY);
		g.drawLine(107, sliderY + 9, 222, sliderY + 9);
		g.drawLine(105, sliderY + 1, 105, sliderY + 9);
		g.drawLine(224, sliderY + 1, 224, sliderY + 9);
		g.drawLine(97, sliderY + 1, 91, sliderY + 4);
		g.drawLine(91, sliderY + 5, 97, sliderY + 9);
		g.drawLine(233, sliderY + 1, 239, sliderY + 4);
		g.drawLine(240, sliderY + 5, 233, sliderY + 9);
	}

	/**
	 * The action key returns to the menu. Key 1 lowers the step and key 2 raises it, clamped to
	 * 0..5. Reaching 0 turns the sound flag off, and any raise turns it on. Each change sets the
	 * volume as a percent and replays the music.
	 */
	public void updateVolume() {
		if (GameFlow.isMenuKey()) {
		}
		if (GameFlow.isActionPressed()) {
			setState(3);
		}
		int key = GameFlow.getKeyCode();
		switch (key) {
		case 1:
			volumeLevel--;
			if (volumeLevel <= 0) {
				volumeLevel = 0;
				disableSound();
			}
			GraphicsUtil.setVolume(volumeLevel * 20, volumeLevel);
			GraphicsUtil.replayMusic();
			break;
		case 2:
			volumeLevel++;
			if (volumeLevel > 0) {
				enableSound();
			}
			if (volumeLevel >= 5) {
				volumeLevel = 5;
			}
			GraphicsUtil.setVolume(volumeLevel * 20, volumeLevel);
			GraphicsUtil.replayMusic();
			break;
		}
		GameFlow.clearKeyInput();
	}

	public static void enableSound() {
		soundOn = true;
	}

	public static void disableSound() {
		soundOn = false;
	}

	/**
	 * Draws the menu over the splash: title text, then the current entry's frame and its two side
	 * arrows.
	 */
	private void paintAdventure(Graphics g) {
		int titleOffset = 20;
		paintBackdrop(g);
		paintSplash(g);
		paintTitle(g, titleOffset);
		int x = 160;
		int y = 200;
		// Every menuOffsets entry is -82, so the entry is centred at x 242.
		int selected = menuIndex;
		// The frame drawn is menuFrameIds[menuIndex]; frames 8 and 9 are the side arrows.
		menuSprite.drawFrame(g, x - menuOffsets[selected], y,
				menuFrameIds[selected], 0, Graphics.TOP | Graphics.HCENTER);
		// The arrows are placed from the entry's width. For a 60-pixel frame the right one sits at
		// 242 + 30 + 8 = 280 and the left one at 242 − 30 − 10 = 202.
		menuSprite.drawFrame(g, x + 82 + menuSprite
				.getRegionWidth(menuFrameIds[selected])
				/ 2
				+ 8, y + 8, 8, 0, Graphics.TOP | Graphics.HCENTER);
		menuSprite.drawFrame(g, x + 82 - menuSprite
				.getRegionWidth(menuFrameIds[selected])
				/ 2 - 10, y + 7, 9, 0, Graphics.TOP | Graphics.HCENTER);
	}

	public void paintBackdrop(Graphics g) {
		g.setClip(0, 0, 320, 240);
		GraphicsUtil.fillClipRect(g, 0, 0, 320, 240,
				0x000000);
	}

	private void paintTitle(Graphics g, int offset) {
		GraphicsUtil.drawOutlinedString(g, "少年名侦探", 160, 80,
				(Graphics.TOP | Graphics.HCENTER), 0xffffff, 0x000000);
		g.setColor(0xffffff);
		g.drawString("- 被诅咒的谋杀", 280, 110, (Graphics.TOP
				| Graphics.RIGHT));
	}

	/**
	 * Drops the dialog and starts a fresh run through resetGame.
	 */
	public void onComplete() {
		dialogHandle = null;
		dialog = null;
		resetGame();
	}

	/**
	 * Option 0 opens the load slots and drops the title images, which paintSplash reloads if the
	 * menu is shown again. Any other option starts the opening scene with music 1.
	 */
	public void onValue(int param) {
		dialogHandle = null;
		dialog = null;
		if (param == 0) {
			state = 19;
			CampusScene.titleBackground = null;
			CampusScene.titleRightImage = null;
			CampusScene.titleLeftImage = null;
			openLoadSlots();
		} else {
			enterSkipScene();
			CampusScene.musicIndex = 1;
			GraphicsUtil.playMusic(CampusScene.musicIndex, -1);
		}
	}

	private void startNewGame() {
		enterSkipScene();
	}

	/**
	 * Four numeric rows; the selected one is white on black and the others are inverted. Key
	 * 262144 (next item) moves to the next row and restarts digit entry, key 524288 (continue)
	 * applies the values, and any other key may add a digit.
	 */
	private void paintSettings(Graphics g) {
		GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0x000000);
		for (int i = 0; i < settingLabels.length; i++) {
			if (settingIndex == i) {
				GraphicsUtil.drawOutlinedString(g, settingLabels[i], textX,
						textY + i * GraphicsUtil.lineHeight,
						Graphics.TOP | Graphics.LEFT, 0xffffff, 0x000000);
				GraphicsUtil.drawOutlinedString(g, String
						.valueOf(settingValues[i]), 320
						- textX, textY + i * GraphicsUtil.lineHeight,
						Graphics.TOP | Graphics.RIGHT, 0xffffff, 0x000000);
			} else {
				GraphicsUtil.drawOutlinedString(g, settingLabels[i], textX,
						textY + i * GraphicsUtil.lineHeight,
						Graphics.TOP | Graphics.LEFT, 0x000000, 0xffffff);
				GraphicsUtil.drawOutlinedString(g, String
						.valueOf(settingValues[i]), 320
						- textX, textY + i * GraphicsUtil.lineHeight,
						Graphics.TOP | Graphics.RIGHT, 0x000000, 0xffffff);
			}
		}
		GraphicsUtil.drawOutlinedString(g, "下一项", 2, 238, Graphics.BOTTOM
				| Graphics.LEFT, 0xffffff, 0x000000);
		GraphicsUtil.drawOutlinedString(g, "继续", 318,
				238, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 0x000000);
		int key = GameFlow.getKeyCode();
		switch (key) {
		case 262144:
			if (++settingIndex >= settingLabels.length) {
				settingIndex = 0;
			}
			digitCount = 0;
			GameFlow.clearKeyInput();
			break;
		case 524288: {
			int i;
			// Stops at the first non-zero value. i reaches the length only when all values are 0.
			for (i = 0; i < settingValues.length && settingValues[i] == 0; i++)
				;
			if (i >= settingValues.length) {
				codeEntered = false;
				codeAccepted = true;
			}
			// The run is reset before the flags are applied, and gameMode is written after
			// resetGame sets it to 0, so the typed mode takes effect.
			resetGame();
			if (settingValues[2] != 0) {
				boolean[] weaponFlags = PuzzleData2.getMarked();
				for (i = 0; i < PuzzleData2.getMarked().length; i++) {
					weaponFlags[i] = true;
				}
			}
			if (settingValues[3] != 0) {
				boolean[] flags = PuzzleData2.getVisited();
				// Marks entries 1 to 26 as visited; entry 0 is left as it was.
				for (i = 1; i < 27; i++)
					flags[i] = true;
			}
			GameFlow.gameMode = settingValues[1];
			GameFlow.clearKeyInput();
			break;
		}
		default:
			appendDigit(mapKeyToDigit(key));
			GameFlow.clearKeyInput();
		}
	}

	/**
	 * The first digit replaces the value and later digits shift it up by 10. Typing 1, 2, 3 gives
	 * 1, 12 and 123. A fourth digit makes 1234, which is reset to 0 along with the count, so
	 * values stay within 0..999.
	 */
	private void appendDigit(int digit) {
		if (digit < 0)
			return;
		if (digitCount > 0) {
			settingValues[settingIndex] *= 10;
		} else {
			settingValues[settingIndex] = 0;
		}
		settingValues[settingIndex] += digit;
		digitCount++;
		if (digitCount > 3) {
			digitCount = 0;
			settingValues[settingIndex] = 0;
		}
	}

	// maps a key bit to the digit printed on that key, -1 for other keys
	private int mapKeyToDigit(int key) {
		switch (key) {
		case 1:
			return 4;
		case 2:
			return 6;
		case 4:
			return 2;
		case 8:
			return 8;
		case 16:
			return 5;
		case 512:
			return 0;
		case 1024:
			return 1;
		case 4096:
			return 3;
		case 32768:
			return 7;
		case 131072:
			return 9;
		default:
			return -1;
		}
	}

	/**
	 * Sets the transparent colour before the scene loads its images, enters state 21 and resets
	 * the scene progress and the owner's timer. The title images are dropped so their memory is
	 * freed; paintSplash reloads them if needed.
	 */
	private void enterSkipScene() {
		Sprite.setTransparentColor(0xff00ff);
		state = 21;
		skipScene = new DialogScene();
		skipScene.loadImages();
		CampusScene.getInstance().resetProgress();
		owner.resetTimer();
		CampusScene.titleBackground = null;
		CampusScene.titleRightImage = null;
		CampusScene.titleLeftImage = null;
	}

	public final void enterLogo() {
		state = 27;
		stage = 0;
	}

	/**
	 * Stage 0 creates the logo screen once, with this object as its key source and the 320 by 240
	 * screen size. Stage 1 updates it each frame until it finishes, then moves to state 0 and
	 * drops the reference.
	 */
	public final void paintLogoStage(Graphics g) {
		switch (stage) {
		case 0: {
			int soundType = GraphicsUtil.getSoundType();
			GameFlow.getInstance();
			logoAnim = LogoScreen.create(3, this, soundType, 320,
					240, GameFlow.midlet);
			stage++;
			break;
		}
		case 1:
			GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0x000000);
			logoAnim.update(g);
			if (logoAnim.isFinished()) {
				resetToMenu();
				logoAnim = null;
			}
			break;
		}
	}

	/**
	 * State 0 is the startup screen, which goes on to loading, not to the menu.
	 */
	public final void resetToMenu() {
		progress = 0;
		state = 0;
	}

	public void openWebsite() {
		openUrl("http://portal.example/go", false);
	}

	public void openUrl(String url, boolean flag) {
		// Any exception from platformRequest is caught and dropped, so the caller continues either
		// way.
		try {
			GameFlow.getInstance();
			((MIDlet) GameFlow.midlet).platformRequest(url);
		} catch (Exception e) {
		}
	}

	/**
	 * The two lines are centred with the first one line above y 120. The cancel key returns to the
	 * menu, clears the music-stopped flag and opens the page. The action key returns to the menu
	 * and restarts music 6.
	 */
	public void paintVisitPrompt(Graphics g) {
		paintBackground(g);
		if (logoImage == null) {
			try {
				logoImage = ResourceUtils.loadImage("/res/logoPng.bin", 13);
			} catch (IOException e) {
			}
		}
		g.drawImage(logoImage, 320 - logoImage.getWidth() >> 1,
				240 - logoImage.getHeight() >> 1, 0);
		for (int i = 0; i < visitPrompt.length; i++) {
			GraphicsUtil
					.drawOutlinedString(g, visitPrompt[i],
							160, 120 + (i - 1)
									* GraphicsUtil.lineHeight, Graphics.TOP
									| Graphics.HCENTER, 0xffffff, 0x000000);
		}
		String leftLabel;
		String rightLabel;
		int y = 232;
		int color = 0xffffff;
		int bg = 0x000000;
		if (this.owner.currentPlatform() == 0) {
			leftLabel = "是";
			rightLabel = "否";
		} else {
			leftLabel = "否";
			rightLabel = "是";
		}
		GraphicsUtil.drawOutlinedString(g, leftLabel, 10, y,
				(Graphics.LEFT | Graphics.BOTTOM), color, bg);
		GraphicsUtil.drawOutlinedString(g, rightLabel,
				310, y, (Graphics.RIGHT | Graphics.BOTTOM),
				color, bg);
		boolean leave = false;
		if (GameFlow.isCancelKey()) {
			setState(3);
			GraphicsUtil.musicStopped = false;
			openWebsite();
			leave = true;
		} else if (GameFlow.isActionPressed()) {
			setState(3);
			CampusScene.musicIndex = 6;
			GraphicsUtil.playMusic(CampusScene.musicIndex, -1);
			leave = true;
		}
		if (leave) {
			GameFlow.clearKeyInput();
		}
	}

	/**
	 * Either key ends the game through owner.exitGame. The cancel key first asks the platform to
	 * open the page.
	 */
	public void paintAboutScreen(Graphics g) {
		GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0x000000);
		if (logoImage == null) {
			try {
				logoImage = ResourceUtils.loadImage("/res/logoPng.bin", 13);
			} catch (IOException e) {
			}
		}
		g.drawImage(logoImage, 320 - logoImage.getWidth() >> 1,
				240 - logoImage.getHeight() >> 1, 0x00);
		for (int i = 0; i < aboutLines.length; i++) {
			GraphicsUtil.drawOutlinedString(g, aboutLines[i],
					160, 90 + i * GraphicsUtil.lineHeight, Graphics.HCENTER
							| Graphics.TOP, 0xffffff, 0x000000);
		}
		String leftLabel;
		String rightLabel;
		int y = 232;
		int color = 0xffffff;
		int bg = 0x000000;
		if (this.owner.currentPlatform() == 0) {
			leftLabel = confirmLabels[0];
			rightLabel = confirmLabels[1];
		} else {
			leftLabel = confirmLabels[1];
			rightLabel = confirmLabels[0];
		}
		GraphicsUtil.drawOutlinedString(g, leftLabel, 10, y,
				(Graphics.LEFT | Graphics.BOTTOM), color, bg);
		GraphicsUtil.drawOutlinedString(g, rightLabel,
				310, y, (Graphics.RIGHT | Graphics.BOTTOM),
				color, bg);
		boolean leave = false;
		if (GameFlow.isCancelKey()) {
			openUrl("http://portal.example/go", false);
			leave = true;
		} else if (GameFlow.isActionPressed()) {
			leave = true;
		}
		if (leave) {
			this.owner.exitGame();
		}
	}

	// maps the soft keys to the logo screen's key events
	public int pollEvent() {
		int key = GameFlow.getKeyCode();
		switch (key) {
		case 262144:
			return 65536;
		case 524288:
			return 131072;
		default:
			return 0;
		}
	}

}
