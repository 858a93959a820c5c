/*
 * Runs the game's front end as a state machine that advances once per frame. paint dispatches on
 * sceneState, and each state's draw method both renders and polls KeyInput, then moves on through
 * setState or a direct assignment. Startup goes from the constructor into the logo (27), then
 * loading (0, 1) until the host is ready, resource loading, the splash and intro (14) and the
 * title menu (3). From the menu, states lead to text pages, volume, save slots, exit prompts and
 * the opening scene (21), which hands over to the tip-and-progress screen (4). Much of the state
 * is shared with GameMain, KeyInput, SaveStore and GameRuntime through their static fields.
 */
package app.extend.game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import module.ekernel.animation.AnimationPool;
import module.ekernel.input.InputManager;
import module.ekernel.sptset.midp2image.SpriteSet;
import module.utils.ResourceReader;
import app.basic.puzzle.GameHolder;
import app.basic.puzzle.ItemBook;
import app.extend.gameUI.GameScreen;
import pzg.extend.gameUtil.ChoiceDialog;
import pzg.extend.gameUtil.DrawUtil;
import pzg.extend.gameUtil.GameProgress;
import pzg.extend.glogo.LogoListener;
import pzg.extend.glogo.LogoPlayer;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.gameUtil.GameRuntime;
import rpg.basic.gameUtil.MenuBox;
import rpg.basic.gameUtil.MessageListener;
import rpg.basic.scene.Scene;

/**
 * Passes itself as the listener to ChoiceDialog.create and LogoPlayer.create. onMenuResult clears
 * subDialog, which is what lets the title menu go back to reading keys instead of painting the
 * dialog.
 */
public class MainMenu implements MessageListener, DialogListener, LogoListener {
    /**
     * Mirrors loadPercent while the bar runs. drawLoading sets it to 4, but the resetProgress
     * reached through returnToLoadMenu puts it back to 0 in the same call.
     */
    private int progress;
    /**
     * Percentage shown by drawProgressBar. It rises by 4 per frame and is capped at 100, so a full
     * bar from zero takes 25 frames.
     */
    private int loadPercent;
    /**
     * Current screen, read by paint each frame. Handled values: 0 and 1 loading, 3 title menu, 4
     * tip and progress, 6 tip redirect, 7 defeat prompt, 9 and 10 text pages, 11 sound prompt, 12
     * volume, 13 exit confirm, 14 splash, 18 settings entry, 19 save slots, 21 opening scene, 27
     * logo, 28 about, 29 page prompt. States 5 and 16 draw nothing, and any other value leaves the
     * frame untouched.
     */
    private int sceneState;
    KeyInput gameHost;
    /**
     * When true, the right soft key on the exit confirmation (state 13) resumes music and asks the
     * host for mode 2. When false, it returns to the title menu. Menu entry 6 clears it before
     * showing that screen.
     */
    public static boolean quitPending;
    /**
     * Non-null while the load-save question is open. paint then draws the dialog instead of
     * running updateMainMenu, so menu keys are not read.
     */
    private ChoiceDialog subDialog;
    private static final String[] mainMenuLabels = {"新的故事", "旧的回忆", "声音", "帮助", "关于", "离开游戏"};
    /**
     * Selected title-menu entry, wrapping over 0..6 (the length of menuFrameIds). It indexes
     * menuFrameIds and menuOffsets when drawn and chooses the runMenuItem case.
     */
    private int menuIndex;
    /**
     * On/off flag kept in step with volumeLevel: it is turned off when the step reaches 0 and on
     * when it rises above 0.
     */
    private static boolean musicOn;
    private int volumeLabelX;
    private int volumeBarY;
    private int volumeValueOffset;
    /**
     * The static sprite and animation handles below are filled by loadResources from the packed
     * sprite and animation files and are shared across screens. loadBgSprite also decides whether
     * the progress bar is drawn at all.
     */
    public static SpriteSet arrowSprite;
    public static SpriteSet loadBarSprite;
    public static SpriteSet loadBgSprite;
    public static SpriteSet iconSpriteA;
    public static SpriteSet iconSpriteB;
    public static SpriteSet spareSprite;
    public static AnimationPool titleAnimB;
    public static AnimationPool titleAnimA;
    public static SpriteSet digitSprite;
    public static String[] musicPaths;
    /**
     * Fader whose brightness drives the intro lines; drawIntro calls update on it once per intro
     * frame.
     */
    private IntroFader introScreen;
    /**
     * introDone flips when introStep reaches 3, which switches drawSplash from the intro lines to
     * the logo fade and slide-in.
     */
    private boolean introDone;
    private int introStep;
    public static Font boldFont;
    public static Font plainFont;
    public static Font smallFont;
    /**
     * Counts frames once the splash is ready. The continue prompt shows only on frames where it is
     * a multiple of 5.
     */
    private int blinkCounter;
    private long lastTickMillis;
    private static int retryLimit;
    private static boolean spareFlag;
    private static boolean auxFlag;
    private static boolean extraFlag;
    /**
     * Positions of the two side images on the splash. X starts off screen at -100 and 360 and ends
     * at 100. Y starts at 213 and rises to 140 during the exit transition.
     */
    private int leftSpriteX;
    private int rightSpriteX;
    private int leftSpriteY;
    private int rightSpriteY;
    /**
     * Opacity of the white overlay on the splash. It starts at 100 and drops 10 per frame after
     * the intro, so it clears in 10 frames.
     */
    private int fadeAlpha;
    /**
     * These grow by one sixth of the logo size per frame once the overlay is gone. Reaching full
     * width starts the side-image slide.
     */
    private int revealWidth;
    private int revealHeight;
    /**
     * Set when the splash starts leaving for the title menu, either by the select key once ready
     * or by the skip key. It stops the intro and fade logic in drawSplash.
     */
    private boolean transitionOut;
    /**
     * Set when the side images reach x 100. Before that the right soft key skips; after it, the
     * select key (code 16) continues.
     */
    private boolean readyForInput;
    private static int fadeLevel;
    private static final String[] yesNoLabelsA;
    private static String[] yesNoLabels;
    public static int versionType;
    /**
     * Five values filled by DrawUtil.loadText together with the text. Index 0 is compared with
     * index 1 as a total against a page step, and indexes 3 and 4 are passed on to drawPagedText.
     */
    private static int[] textParams;
    /**
     * Offset into the text in units of textParams[1]. Page turns add or subtract that step, so it
     * stays a multiple of it.
     */
    private int textScroll;
    private String textBody;
    private String title;
    public int pageIndex;
    /**
     * Cycles 1..6 and then 0 on the loading screen, drawing a growing row of dots.
     */
    private int loadDots;
    private static final String[] tipTexts;
    private String tipText;
    private int spacing;
    private int slotRight;
    private int slotWidth;
    private int slotBottomY;
    private int slotGap;
    /**
     * 0 when the slot list is opened for loading and 1 for saving. It picks which saveMenuLabels
     * entry goes into saveMenuItems.
     */
    private int saveMode;
    MenuBox menuCtrl;
    public static final String[] saveMenuLabels;
    private String[] saveMenuItems;
    private int listTop;
    private int titleY;
    /**
     * Highlighted save slot, 0..2 with wraparound, matching the three rows drawn by drawSaveSlots.
     */
    private int saveSelected;
    private int slotLeft;
    private int slotsTopY;
    private int slotW;
    private int slotHeight;
    private int rowGap;
    /**
     * Volume step from 0 to 5. GameRuntime.setVolume receives it times 20, so the screen shows 0
     * to 100. The bar is 18 px per step, so step 5 fills its 90-px trough. The constructor starts
     * it at 5.
     */
    public static int volumeLevel;
    private int volumeBarW;
    public int selectedItem;
    /**
     * Parallel tables indexed by menuIndex: the digitSprite frame for each title-menu entry, and a
     * small left shift applied when that frame is centred.
     */
    private static int[] menuFrameIds;
    private static int[] menuOffsets;
    private static String[] settingsLabels;
    /**
     * Values typed on the settings screen (state 18), one per settingsLabels entry. Index 1
     * becomes KeyInput.storyStage, and a non-zero index 2 or 3 turns on all item flags or clue
     * flags 1..26.
     */
    public static int[] settingValues;
    /**
     * Written only when settings are applied with every value zero: inputLocked becomes false and
     * solved becomes true.
     */
    public static boolean inputLocked;
    public static boolean solved;
    /**
     * The row being edited and the number of digits typed into it. digitCount returns to 0 when
     * moving to the next row or after a fourth digit.
     */
    private int settingIndex;
    private int digitCount;
    private int settingsX;
    private int settingsY;
    public static boolean busy;
    /**
     * Opening scene shown in state 21. It is released once it finishes or is skipped.
     */
    private OpeningScene puzzleScreen;
    /**
     * Step of drawLogoAnimation: 0 creates the logo player, and 1 paints it until it is finished.
     */
    private int initStep;
    private LogoPlayer logoAnim;
    private static final String[] aboutLabels;
    private static final String[] confirmLabels;
    private static final String[] confirmButtons;
    /**
     * Read lazily from the packed logo file by whichever of the exit confirm, page prompt or about
     * screen draws first, then reused by the others.
     */
    Image logoImage;

    /**
     * Sets the splash start positions, initialises both resource pools with 300, hands musicPaths
     * to the sound system and ends in state 27, so the first paint begins the logo sequence.
     */
    public MainMenu(KeyInput host) {
        this.leftSpriteX = -100;
        this.rightSpriteX = 360;
        this.leftSpriteY = 213;
        this.rightSpriteY = 213;
        this.fadeAlpha = 100;
        this.loadDots = 0;
        this.spacing = 20;
        this.saveMode = 0;
        this.saveSelected = 0;
        this.volumeBarW = 0;
        this.selectedItem = -1;
        this.gameHost = host;
        this.progress = 0;
        this.sceneState = 0;
        MainMenu.volumeLevel = 5;
        this.introScreen = new IntroFader();
        AnimationPool.initPool(300);
        SpriteSet.initPool(300);
        GameRuntime.initSounds(MainMenu.musicPaths);
        this.startLogoAnim();
    }

    /**
     * Called once per frame. Each state draws and polls input here, so a state change takes effect
     * on the next paint.
     */
    public final void paint(Graphics g) {
        switch (this.sceneState) {
            case 0: {
                this.drawLoading(g);
                break;
            }
            case 1: {
                this.drawLoadingBar(g);
                break;
            }
            // The title menu reuses the splash background. While a dialog is open, it is painted
            // on top and menu keys are not read.
            case 3: {
                this.drawCreditsScreen(g);
                if (this.subDialog != null) {
                    this.subDialog.paint(g);
                    break;
                }
                this.updateMainMenu(g);
                break;
            }
            case 4: {
                this.drawStartup(g);
                break;
            }
            case 5: {
                this.drawEmptyPage(g);
                break;
            }
            case 6: {
                this.drawResultRedirect(g);
                break;
            }
            case 7: {
                this.drawLoseScreen(g);
                break;
            }
            // States 9 and 10 share one renderer; setState has already loaded a different text for
            // each.
            case 9: {
                this.drawHelpPage(g);
                this.handleCancel();
                GameScreen.drawBottomBarOk(g);
                break;
            }
            case 10: {
                this.drawHelpPage(g);
                this.handleCancel();
                GameScreen.drawBottomBarOk(g);
                break;
            }
            case 11: {
                this.drawSoundSettings(g);
                break;
            }
            case 12: {
                this.clearScreen(g);
                this.drawFrame(g);
                this.drawVolumePage(g);
                GameScreen.drawBottomBarOk(g);
                break;
            }
            case 13: {
                this.drawExitConfirm(g);
                break;
            }
            case 14: {
                this.drawSplash(g);
                this.handleIntroInput();
                break;
            }
            case 16: {
                this.drawBlank(g);
                break;
            }
            case 18: {
                this.drawSettingsList(g);
                break;
            }
            case 19: {
                this.clearScreen(g);
                this.drawFrame(g);
                this.drawSaveList(g);
                GameScreen.drawBottomBarSwitch(g);
                this.handleSaveMenuInput();
                break;
            }
            case 21: {
                this.puzzleScreen.paint(g);
                g.setColor(0xFFFFFF);
                g.setFont(MainMenu.smallFont);
                // Anchor 40 is RIGHT|BOTTOM, so the skip label sits in the bottom-right corner
                // over the right soft key. The scene ends when it finishes or that key is pressed.
                // resetGame then moves to state 4 before the scene is released.
                g.drawString("\u8df3\u8fc7", 240, 320, 40);
                if (!this.puzzleScreen.isFinished() && !KeyInput.isRightSoftPressed()) {
                    break;
                }
                this.resetGame();
                this.puzzleScreen.release();
                break;
            }
            case 27: {
                this.drawLogoAnimation(g);
                break;
            }
            case 28: {
                this.drawAboutScreen(g);
                break;
            }
            case 29: {
                this.drawExitScreen(g);
                break;
            }
        }
    }

    /**
     * Shows three lines in turn over black, coloured as a grey level equal to the fader's
     * brightness. Each frame in which the brightness is below 20 advances introStep. At 3, the
     * intro is marked done, music index 6 starts and drawSplash switches to the logo fade.
     */
    private void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.introScreen.update();
        g.setColor(this.introScreen.brightness, this.introScreen.brightness, this.introScreen.brightness);
        if (this.introScreen.brightness < 20) {
            this.introStep++;
            if (this.introStep == 3) {
                this.introScreen.brightness = 0;
                this.introDone = true;
                GameMain.musicIndex = 6;
                GameRuntime.playMusic(GameMain.musicIndex, -1);
            }
        }
        if (this.introStep == 0) {
            g.drawString("\u6d41\u52a8\u7684\u6c34\u6ca1\u6709\u5f62\u72b6", 120, 160, 17);
        } else if (this.introStep == 1) {
            g.drawString("\u6f02\u6d41\u7684\u98ce\u627e\u4e0d\u5230\u8e2a\u8ff9", 120, 160, 17);
        } else if (this.introStep == 2) {
            g.drawString("\u4efb\u4f55\u6848\u4ef6\u7684\u63a8\u7406\u90fd\u53d6\u51b3\u4e8e\u5fc3", 120, 160, 17);
        }
    }

    /**
     * A right soft key before the splash is ready skips straight to the title menu. It puts the
     * side images at their final spot (x 100, y 140), applies the current volume, starts music 6
     * and drops the logo. Once the splash is ready, right soft is ignored but still returns, so
     * the select key is not read on that frame.
     */
    private void handleIntroInput() {
        if (KeyInput.isRightSoftPressed()) {
            if (!this.readyForInput) {
                this.setState(3);
                this.transitionOut = true;
                GameMain.musicIndex = 6;
                GameRuntime.setVolume(MainMenu.volumeLevel * 20, MainMenu.volumeLevel);
                GameRuntime.playMusic(GameMain.musicIndex, -1);
                MainMenu.fadeLevel = 0;
                this.leftSpriteX = 100;
                this.rightSpriteX = 100;
                this.leftSpriteY = 140;
                this.rightSpriteY = 140;
                GameMain.titleLogo = null;
            }
            return;
        }
        switch (InputManager.getInstance().getKey()) {
            // Key 16 is the select key (mapKey gives it digit 5). It starts the exit transition
            // only once, and clear drops the queued key.
            case 16: {
                if (this.readyForInput && !this.transitionOut) {
                    this.transitionOut = true;
                    MainMenu.fadeLevel = 255;
                    InputManager.getInstance().clear();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Runs the splash in phases, one step per frame. First the intro lines, then the white overlay
     * fades by 10, then the reveal counters grow, then the side images slide in until input is
     * accepted. After transitionOut with the overlay gone, both images rise to y 140 and the title
     * menu takes over. State 3 calls this each frame too; with transitionOut set, the rise is
     * clamped back to 140 at once, so only the background and side images are drawn.
     */
    private void drawSplash(Graphics g) {
        GameRuntime.fillRect(g, 0, 0, 240, 320, 0);
        // The title images are set to null when a game starts or a save is loaded, so they are
        // reloaded here on the next visit. A failed load is only printed, and the remaining loads
        // in the block are skipped.
        if (GameMain.titleBackground == null) {
            try {
                GameMain.titleBackground = Image.createImage("/res/w1.png");
                GameMain.titleRightImage = Image.createImage("/res/w2.png");
                GameMain.titleLeftImage = Image.createImage("/res/w3.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Minus binds tighter than shift, so this is (240 - width) >> 1, which centres the image;
        // a 200-px image lands at x 20.
        g.drawImage(GameMain.titleBackground, 240 - GameMain.titleBackground.getWidth() >> 1, 0, 0);
        if (!this.transitionOut) {
            if (this.introDone) {
                this.fadeAlpha -= 10;
                if (!this.transitionOut && this.fadeAlpha <= 0) {
                    this.fadeAlpha = 0;
                    this.revealWidth += GameMain.titleLogo.getWidth() / 6;
                    this.revealHeight += GameMain.titleLogo.getHeight() / 6;
                }
                if (!this.transitionOut && this.revealWidth >= GameMain.titleLogo.getWidth()) {
                    this.revealWidth = GameMain.titleLogo.getWidth();
                    this.revealHeight = GameMain.titleLogo.getHeight();
                    this.leftSpriteX += 20;
                    this.rightSpriteX -= 20;
                    // Left starts at -100 and gains 20 per frame, reaching 100 after 10 frames.
                    // Right starts at 360, loses 20 per frame and is snapped to 100 at the same
                    // moment.
                    if (!this.transitionOut && this.leftSpriteX >= 100) {
                        this.leftSpriteX = 100;
                        this.rightSpriteX = 100;
                        this.readyForInput = true;
                        ++this.blinkCounter;
                    }
                }
                g.drawImage(GameMain.titleLogo, 120, 340, 33);
                // White overlay at fadeAlpha opacity over the whole screen; at 0 it no longer
                // hides anything.
                DrawUtil.setAlphaColor(16777215, this.fadeAlpha, 1);
                DrawUtil.fillAlphaRect(g, 0, 0, 240, 320);
            } else {
                this.drawIntro(g);
            }
        }
        // From y 213 in steps of 10, the images pass 140 after 8 frames (133). They are clamped to
        // 140 and the state becomes 3.
        if (this.transitionOut && this.fadeAlpha <= 0) {
            this.leftSpriteY -= 10;
            this.rightSpriteY -= 10;
            this.fadeAlpha = 0;
            if (this.rightSpriteY <= 140) {
                this.leftSpriteY = 140;
                this.rightSpriteY = 140;
                this.setState(3);
                GameMain.titleLogo = null;
            }
        }
        g.drawImage(GameMain.titleLeftImage, this.leftSpriteX - 17, this.leftSpriteY, 17);
        g.drawImage(GameMain.titleRightImage, this.rightSpriteX + 56, this.rightSpriteY - 5, 17);
        // The prompt appears on one frame in five. Before the splash is ready, the skip label is
        // shown in the bottom-right corner instead.
        if (this.readyForInput && !this.transitionOut && this.blinkCounter % 5 == 0) {
            g.setColor(0xFFFFFF);
            g.setFont(MainMenu.smallFont);
            g.drawString("\u63095\u952e\u7ee7\u7eed", 120, 300, 17);
        } else if (!this.readyForInput && !this.transitionOut) {
            g.setColor(0xFFFFFF);
            g.setFont(MainMenu.smallFont);
            g.drawString("\u8df3\u8fc7", 240, 320, 40);
        }
    }

    private void drawBlank(Graphics g) {
    }

    /**
     * Reads one InputManager key and clears the queue before acting on it. Keys 1 and 2 step the
     * selection back and forth with wraparound; with seven entries, key 1 at index 0 selects 6.
     * The left soft key or key 16 runs the selected entry.
     */
    private void updateMainMenu(Graphics g) {
        int evt = InputManager.getInstance().getKey();
        if (KeyInput.isLeftSoftPressed()) {
            this.runMenuItem(this.menuIndex);
        }
        int count = MainMenu.menuFrameIds.length;
        InputManager.getInstance().clear();
        switch (evt) {
            case 1: {
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = count - 1;
                    break;
                }
                break;
            }
            case 2: {
                ++this.menuIndex;
                if (this.menuIndex >= count) {
                    this.menuIndex = 0;
                    break;
                }
                break;
            }
            case 16: {
                this.runMenuItem(this.menuIndex);
                break;
            }
        }
    }

    /**
     * Returns the game to a new-game state. It clears the host session and moves this screen to
     * state 4 with a fresh tip. It also resets GameMain data and scene, sets storyStage to 0, sets
     * stage and step to 1, unpauses, and resets progress and the puzzle holder.
     */
    private final void resetGame() {
        KeyInput.getInstance().resetSession();
        this.showRandomTip();
        GameMain.resetData();
        KeyInput.storyStage = 0;
        GameMain.getInstance().resetScene();
        GameMain.getInstance();
        Scene.stageIndex = 1;
        GameMain.getInstance();
        Scene.stepIndex = 1;
        GameMain.getInstance().paused = false;
        GameProgress.reset();
        GameHolder.reset();
    }

    /**
     * Acts on a title-menu index. The seven cases line up with the seven menuFrameIds entries.
     */
    private final void runMenuItem(int n) {
        switch (n) {
            case 0: {
                // If any save exists, the player is asked whether to load it and the answer
                // arrives in onMenuResult. Otherwise a new game starts at once with music index 1.
                if (SaveStore.hasAnySave()) {
                    this.subDialog = ChoiceDialog.create(this);
                    this.subDialog.show("\u662f\u5426\u8bfb\u53d6\u5b58\u6863", MainMenu.yesNoLabels);
                    break;
                }
                this.startPuzzleFromMenu();
                GameMain.musicIndex = 1;
                GameRuntime.playMusic(GameMain.musicIndex, -1);
                break;
            }
            case 1: {
                this.sceneState = 19;
                this.openLoadList();
                break;
            }
            // Entry 2 stops the music and opens the page prompt (state 29), whose soft keys return
            // to the menu.
            case 2: {
                GameRuntime.musicPaused = true;
                GameRuntime.stopMusic();
                this.setState(29);
                break;
            }
            // Entry 3 assigns state 12 directly and relies on openVolumeMenu for layout. Entries 4
            // and 5 go through setState so that states 9 and 10 load their text.
            case 3: {
                this.sceneState = 12;
                this.openVolumeMenu();
                break;
            }
            case 4: {
                this.setState(9);
                break;
            }
            case 5: {
                this.setState(10);
                break;
            }
            // Entry 6 silences music and shows the exit confirmation with quitPending cleared, so
            // its right soft key comes back here.
            case 6: {
                GameRuntime.musicPaused = true;
                GameRuntime.stopMusic();
                this.sceneState = 13;
                MainMenu.quitPending = false;
                break;
            }
        }
    }

    /**
     * State 0 lasts one frame. It blanks the screen and, through returnToLoadMenu and
     * openLoadMenu, switches to state 1 with progress reset to 0.
     */
    public final void drawLoading(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.progress = 4;
        GameRuntime.fillRect(g, 0, 0, 240, 320, 0);
        this.returnToLoadMenu();
    }

    /**
     * Polled each frame by the loading screen. Loading happens on the first frame the host reports
     * ready, and loadResources then leaves state 1, so it runs once.
     */
    private void loadResourcesWhenReady() {
        if (this.gameHost.isReady()) {
            this.loadResources();
        }
    }

    /**
     * Loads the shared sprites by id from the sprite file, plus animations by id and by range from
     * the animation file. It also loads the map image and the four title images, then enters the
     * splash (state 14). The extra ranges depend on versionType: 2 loads ids 50 to 64, and 1 loads
     * id 70.
     */
    private final void loadResources() {
        this.menuIndex = 0;
        MainMenu.loadBarSprite = SpriteSet.load("/res/spt.bin", 80, 1);
        MainMenu.loadBgSprite = SpriteSet.load("/res/spt.bin", 81, 1);
        MainMenu.arrowSprite = SpriteSet.load("/res/spt.bin", 73, 1);
        MainMenu.digitSprite = SpriteSet.load("/res/spt.bin", 91, 1);
        AnimationPool.load("/res/ani.bin", 29, 1);
        if (MainMenu.versionType == 2) {
            for (int i = 50; i < 65; ++i) {
                AnimationPool.load("/res/ani.bin", i, 1);
            }
        }
        GameMain.mapAnim = AnimationPool.load("/res/ani.bin", 48, 1);
        try {
            GameMain.mapImage = Image.createImage("/res/lmap.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (MainMenu.versionType == 1) {
            AnimationPool.load("/res/ani.bin", 70, 1);
        }
        for (int i = 71; i < 73; ++i) {
            AnimationPool.load("/res/ani.bin", i, 1);
        }
        for (int i = 76; i < 80; ++i) {
            AnimationPool.load("/res/ani.bin", i, 1);
        }
        AnimationPool.load("/res/ani.bin", 83, 1);
        MainMenu.iconSpriteA = SpriteSet.get(71);
        MainMenu.iconSpriteB = SpriteSet.get(72);
        MainMenu.titleAnimA = AnimationPool.get(76);
        MainMenu.titleAnimB = AnimationPool.get(77);
        try {
            GameMain.titleBackground = Image.createImage("/res/w1.png");
            GameMain.titleRightImage = Image.createImage("/res/w2.png");
            GameMain.titleLeftImage = Image.createImage("/res/w3.png");
            GameMain.titleLogo = Image.createImage("/res/w4.png");
        } catch (IOException ex2) {
            ex2.printStackTrace();
        }
        this.sceneState = 14;
    }

    /**
     * Loads text entry 0 and its layout values into textParams and starts at the top of the text.
     */
    public void initHelpPage() {
        this.title = "\u5e2e\u52a9";
        this.textBody = DrawUtil.loadText("/res/string.bin", 0, MainMenu.textParams);
        this.titleY = 40;
        this.textScroll = 0;
    }

    /**
     * Shared panel: a translucent fill 200 by 270 at (18, 25), then two nested rounded outlines
     * one pixel apart.
     */
    public final void drawFrame(Graphics g) {
        DrawUtil.setAlphaColor(14141108, 80, 1);
        DrawUtil.fillAlphaRect(g, 18, 25, 200, 270);
        g.setClip(0, 0, 240, 320);
        g.setColor(5127214);
        g.drawRoundRect(16, 23, 203, 273, 10, 10);
        g.drawRoundRect(17, 24, 201, 271, 10, 10);
    }

    /**
     * Draws the title, the page counter and the current page. Key 2 moves forward unless
     * drawPagedText reported the end, and key 1 moves back while not at the top.
     */
    public final void drawHelpPage(Graphics g) {
        this.clearScreen(g);
        this.drawFrame(g);
        GameRuntime.drawOutlinedString(g, this.title, 120, this.titleY, 17, 0xFFFFFF, 0);
        if (MainMenu.textParams[0] > MainMenu.textParams[1]) {
            // The counter appears only when the total exceeds one page. With a total of 25 and a
            // step of 10, pages = (25 + 9) / 10 = 3, and textScroll 10 shows 2/3.
            int currentPage = this.textScroll / MainMenu.textParams[1] + 1;
            final int totalPages = (MainMenu.textParams[0] + MainMenu.textParams[1] - 1) / MainMenu.textParams[1];
            final StringBuffer pageText = new StringBuffer().append(currentPage).append("/").append(totalPages);
            g.setClip(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString(pageText.toString(), 120, 320 - GameRuntime.lineHeight - 13, 33);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        final boolean reachedEnd = GameRuntime.drawPagedText(g, this.textBody, this.textScroll, MainMenu.textParams[1], 120, MainMenu.textParams[3], MainMenu.textParams[4], 17);
        final int keys = KeyInput.getKeyState();
        if (keys == 2) {
            if (!reachedEnd) {
                this.textScroll += MainMenu.textParams[1];
            }
        } else if (keys == 1 && this.textScroll > 0) {
            this.textScroll -= MainMenu.textParams[1];
        }
    }

    /**
     * Runs after the text page is drawn. The right soft key returns to the title menu. Key state
     * is cleared every frame, so each press turns only one page.
     */
    private void handleCancel() {
        if (KeyInput.isRightSoftPressed()) {
            this.setState(3);
        }
        KeyInput.clearKeyState();
    }

    /**
     * Same set-up as initHelpPage, with text entry 1.
     */
    public void initAboutPage() {
        this.title = "\u5173\u4e8e";
        this.textBody = DrawUtil.loadText("/res/string.bin", 1, MainMenu.textParams);
        this.textScroll = 0;
        this.titleY = 40;
    }

    private final void resetScrollState() {
        this.pageIndex = 0;
        this.resetProgress();
    }

    /**
     * Loading screen (state 1). It redraws the message with 0 to 6 dots, each half a character
     * apart, starting two and a half characters right of centre. Then it checks whether loading
     * can start.
     */
    private void drawLoadingBar(Graphics g) {
        ++this.loadDots;
        if (this.loadDots > 6) {
            this.loadDots = 0;
        }
        GameRuntime.fillRect(g, 0, 0, 240, 320, 0);
        g.setColor(0xFFFFFF);
        g.drawString("\u52a0\u8f7d\u6570\u636e\u4e2d", 120, 240, 17);
        for (int i = 0; i < this.loadDots; ++i) {
            g.drawString(".", 120 + GameRuntime.charWidth * 5 / 2 + i * GameRuntime.charWidth / 2, 240, 20);
        }
        this.loadResourcesWhenReady();
    }

    /**
     * State 4: lets the host advance its own loading each frame, then draws the bar and the
     * current tip.
     */
    private void drawStartup(Graphics g) {
        this.clearScreen(g);
        this.gameHost.updateLoading();
        this.drawProgressBar(g);
        this.drawTip(g);
    }

    private void advanceProgress() {
        this.loadPercent += 4;
        if (this.loadPercent >= 100) {
            this.loadPercent = 100;
        }
        this.progress = this.loadPercent;
    }

    public void resetProgress() {
        this.progress = 0;
        this.loadPercent = 0;
    }

    /**
     * Skipped until loadBgSprite exists. Draws the background sprite at (30, 240), then two black
     * rectangles whose extents depend on the percentage. At 50 percent, the first covers x 0 to
     * 115. Finally the bar sprite is placed at x = 10 + 180 * percent / 100, moving from 10 to
     * 190.
     */
    private final void drawProgressBar(Graphics g) {
        this.advanceProgress();
        if (MainMenu.loadBgSprite != null) {
            MainMenu.loadBgSprite.draw(g, 30, 240, 0, 0);
            int width = 10 + 180 * this.loadPercent / 100;
            GameRuntime.fillRect(g, 0, 240, width + 15, 30, 0);
            GameRuntime.fillRect(g, 10 + MainMenu.loadBarSprite.getWidth(0) - 10 + 120 * this.loadPercent / 100, 240, 120, 30, 0);
            g.setClip(0, 0, 240, 320);
            MainMenu.loadBarSprite.draw(g, 10 + 180 * this.loadPercent / 100, 210 + 0, 0, 0);
        }
    }

    /**
     * Prefixes the tip with a label and wraps it in a 160-px column starting at (30, 40).
     */
    private void drawTip(Graphics g) {
        GameRuntime.drawWrappedText(g, new StringBuffer().append("\u5c0f\u63d0\u793a: ").append(this.tipText).toString(), 30, 40, 160, 0xFFFFFF);
    }

    /**
     * State 13. The left soft key leads to the about screen (state 28), which ends the game. The
     * right soft key hands control to the host as mode 2 when quitPending is set; otherwise it
     * restarts title music and returns to the menu. Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM)
     * place the labels in the bottom corners.
     */
    private void drawExitConfirm(Graphics g) {
        GameRuntime.fillRect(g, 0, 0, 240, 320, 0);
        if (this.logoImage == null) {
            try {
                this.logoImage = ResourceReader.readImage("/res/logoPng.bin", 13);
            } catch (IOException ex) {
            }
        }
        // Both offsets centre the image with (difference) >> 1, because minus binds tighter than
        // shift.
        g.drawImage(this.logoImage, 240 - this.logoImage.getWidth() >> 1, 320 - this.logoImage.getHeight() >> 1, 0);
        GameRuntime.drawOutlinedString(g, "\u662f\u5426\u9000\u51fa", 120, 160, 17, 0xFFFFFF, 0);
        int off = 318;
        GameRuntime.drawOutlinedString(g, "\u662f", 2, off, 36, 0xFFFFFF, 0);
        GameRuntime.drawOutlinedString(g, "\u5426", 238, off, 40, 0xFFFFFF, 0);
        if (KeyInput.isLeftSoftPressed()) {
            this.setState(28);
        } else if (KeyInput.isRightSoftPressed()) {
            if (MainMenu.quitPending) {
                GameRuntime.playMusic(GameMain.musicIndex, -1);
                this.gameHost.changeMode((byte)2);
            } else {
                GameMain.musicIndex = 6;
                GameRuntime.playMusic(GameMain.musicIndex, -1);
                this.setState(3);
            }
        }
        KeyInput.clearKeyState();
    }

    /**
     * State 7: the left soft key opens the save list for loading and the right soft key returns to
     * the title menu. Key state is cleared each frame.
     */
    private final void drawLoseScreen(Graphics g) {
        this.clearScreen(g);
        GameRuntime.drawOutlinedString(g, "\u60a8\u5df2\u6218\u8d25", 120, 130, 17, 0xFFFFFF, 0xA06811);
        GameRuntime.drawOutlinedString(g, "\u662f\u5426\u8bfb\u53d6\u5b58\u6863\uff1f", 120, 155, 17, 0xFFFFFF, 0xA06811);
        GameRuntime.drawOutlinedString(g, "\u662f", 3, 317, 36, 0xFFFFFF, 0xA06811);
        GameRuntime.drawOutlinedString(g, "\u5426", 237, 317, 40, 0xFFFFFF, 0xA06811);
        if (KeyInput.isLeftSoftPressed()) {
            this.setState(19);
            this.openLoadList();
        }
        if (KeyInput.isRightSoftPressed()) {
            this.setState(3);
        }
        KeyInput.clearKeyState();
    }

    /**
     * State 6 only switches to state 4 with a fresh tip and progress reset.
     */
    private void drawResultRedirect(Graphics g) {
        this.showRandomTip();
    }

    private void drawVolumePage(Graphics g) {
        this.drawVolumeMenu(g);
        this.handleVolumeInput();
    }

    /**
     * State 11. The label order follows the host's soft-key layout, with layout 0 putting the
     * first label on the left. Select turns sound on at step 2, sending setVolume(40, 2); the
     * right soft key turns it off at step 0. Either choice records the time and goes on to the
     * splash (state 14).
     */
    private void drawSoundSettings(Graphics g) {
        this.fillBackground(g);
        GameRuntime.drawOutlinedString(g, "\u662f\u5426\u5f00\u542f\u58f0\u97f3", 120, 160, 17, 0xFFFFFF, 0);
        g.setColor(0xFFFF00);
        g.drawString("\u5173\u95ed\u58f0\u97f3\u53ef\u63d0\u9ad8\u6e38\u620f\u901f\u5ea6", 120, 205, 17);
        int off = 318;
        int fg = 0xFFFFFF;
        int bg = 0;
        String left;
        String right;
        if (this.gameHost.getSoftKeyLayout() == 0) {
            left = "\u662f";
            right = "\u5426";
        } else {
            left = "\u5426";
            right = "\u662f";
        }
        GameRuntime.drawOutlinedString(g, left, 2, off, 36, fg, bg);
        GameRuntime.drawOutlinedString(g, right, 238, off, 40, fg, bg);
        boolean handled = false;
        if (KeyInput.isSelectPressed()) {
            // setSoundEnabled receives volumeLevel as it was before being set to 2.
            GameRuntime.setSoundEnabled(true, MainMenu.volumeLevel);
            MainMenu.volumeLevel = 2;
            GameRuntime.setVolume(MainMenu.volumeLevel * 20, MainMenu.volumeLevel);
            setSoundOn();
            handled = true;
        } else if (KeyInput.isRightSoftPressed()) {
            GameRuntime.setSoundEnabled(false, MainMenu.volumeLevel);
            MainMenu.volumeLevel = 0;
            setSoundOff();
            handled = true;
        }
        if (handled) {
            this.lastTickMillis = System.currentTimeMillis();
            KeyInput.clearKeyState();
            this.setState(14);
        }
    }

    private final void drawEmptyPage(Graphics g) {
    }

    /**
     * Enters the loading screen (state 1) with the page index and progress reset.
     */
    public void openLoadMenu() {
        this.sceneState = 1;
        this.resetScrollState();
    }

    /**
     * Picks a tip through GameRuntime.random over the tip count and enters state 4 with progress
     * at 0, so the bar starts empty.
     */
    public void showRandomTip() {
        this.sceneState = 4;
        this.tipText = MainMenu.tipTexts[GameRuntime.random(MainMenu.tipTexts.length, true)];
        this.resetScrollState();
    }

    public void returnToLoadMenu() {
        this.openLoadMenu();
    }

    public void fillBackground(Graphics g) {
        GameRuntime.fillRect(g, 0, 0, 240, 320, 0);
    }

    /**
     * Changes state and, for 9 and 10 only, loads that page's text and resets scrolling. Callers
     * that assign sceneState directly skip this step, and only those two states need it.
     */
    public final void setState(int state) {
        this.sceneState = state;
        if (this.sceneState == 9) {
            this.initHelpPage();
        } else if (this.sceneState == 10) {
            this.initAboutPage();
        } else if (this.sceneState == 3) {
        }
    }

    public void onShow() {
    }

    /**
     * Prepares the save-slot screen in mode 0; callers set state 19 themselves. openSaveList does
     * the same in mode 1 with the other label.
     */
    public void openLoadList() {
        this.layoutSaveMenu();
        this.saveMode = 0;
        this.refreshSaveList();
        this.saveMenuItems = new String[]{MainMenu.saveMenuLabels[0]};
    }

    public void openSaveList() {
        this.layoutSaveMenu();
        this.saveMode = 1;
        this.refreshSaveList();
        this.saveMenuItems = new String[]{MainMenu.saveMenuLabels[1]};
    }

    public void drawSaveList(Graphics g) {
        this.drawSaveSlots(g);
    }

    /**
     * Select on a used slot loads it, resets the puzzle holder, passes the slot's hours and
     * minutes to the host and shows a tip (state 4). On an empty slot, the press is just consumed.
     * The right soft key returns to the title menu, and keys 4 and 8 move the cursor up and down.
     */
    public void handleSaveMenuInput() {
        if (KeyInput.isSelectPressed()) {
            if (SaveStore.isSlotUsed(this.saveSelected)) {
                SaveStore.loadSlot(this.saveSelected);
                GameHolder.reset();
                int[] saveData = {SaveStore.slotHours[this.saveSelected], SaveStore.slotMinutes[this.saveSelected]};
                KeyInput.getInstance().applySaveData(saveData);
                this.showRandomTip();
            }
            KeyInput.clearKeyState();
            return;
        }
        if (KeyInput.isRightSoftPressed()) {
            this.setState(3);
            KeyInput.clearKeyState();
            return;
        }
        int keys = KeyInput.getKeyState();
        KeyInput.clearKeyState();
        switch (keys) {
            case 4: {
                this.moveSaveCursorUp();
                break;
            }
            case 8: {
                this.moveSaveCursorDown();
                break;
            }
        }
    }

    /**
     * Chooses one of three labels from the slot's progress: 200 or more gives the last, 95 to 199
     * the middle, and below 95 the first. Progress 120 gives the middle label.
     */
    private String chapterName(int slot) {
        if (SaveStore.slotProgress[slot] >= 200) {
            return "\u7b2c\u4e09\u7ae0";
        }
        if (SaveStore.slotProgress[slot] >= 95) {
            return "\u7b2c\u4e8c\u7ae0";
        }
        return "\u7b2c\u4e00\u7ae0";
    }

    /**
     * Draws three rows at y = 50 + 75 * i (50, 125, 200), each a translucent box with two rounded
     * outlines, and highlights the selected row. An empty slot shows a centred placeholder. A
     * filled slot shows the chapter label, the scene name from GameMain.sceneNames by its saved
     * index, and the saved time.
     */
    private void drawSaveSlots(Graphics g) {
        for (int i = 0; i < 3; ++i) {
            int textOffset = 0;
            DrawUtil.setAlphaColor(14409431, 60, 1);
            DrawUtil.fillAlphaRect(g, this.slotLeft, 50 + (this.slotHeight + this.rowGap) * i, this.slotW, this.slotHeight);
            g.setColor(5860205);
            g.drawRoundRect(this.slotLeft + 1, 51 + (this.slotHeight + this.rowGap) * i, this.slotW - 3, this.slotHeight - 3, 10, 10);
            g.drawRoundRect(this.slotLeft + 2, 52 + (this.slotHeight + this.rowGap) * i, this.slotW - 5, this.slotHeight - 5, 10, 10);
            g.setClip(0, 0, 240, 320);
            if (this.saveSelected == i) {
                DrawUtil.setAlphaColor(16626313, 60, 1);
                DrawUtil.fillAlphaRect(g, this.slotLeft + 3, 53 + (this.slotHeight + this.rowGap) * i, this.slotW - 6, this.slotHeight - 6);
            }
            if (!SaveStore.slotFilled[i]) {
                g.setColor(0);
                g.drawString("\u65e0\u5b58\u6863", 120, 53 + i * (this.slotHeight + this.rowGap) + this.slotHeight / 3, 17);
            } else {
                g.setColor(0);
                g.drawString(this.chapterName(i), this.slotLeft + 5, 53 + i * (this.slotHeight + this.rowGap), 20);
                g.drawString(GameMain.sceneNames[SaveStore.slotScene[i]], 120, 53 + i * (this.slotHeight + this.rowGap) + this.slotHeight / 2, 17);
                DrawUtil.drawTime(g, SaveStore.slotHours[i], SaveStore.slotMinutes[i], this.slotLeft + 80, 53 + i * (this.slotHeight + this.rowGap));
            }
        }
    }

    /**
     * Sets the save-screen geometry. drawSaveSlots reads slotLeft, slotW, slotHeight and rowGap,
     * giving 140-px rows 65 high from x 50, 10 px apart. Here slotsTopY is 72, slotRight 185 and
     * slotBottomY 122. titleY is shared with the text and volume pages, and each opener sets its
     * own value.
     */
    private void layoutSaveMenu() {
        this.listTop = 60;
        this.titleY = 42;
        this.slotLeft = 50;
        this.slotsTopY = this.titleY + 30;
        this.rowGap = 10;
        this.slotW = 140;
        this.slotHeight = 65;
        this.slotRight = 240 - this.slotLeft - 5;
        this.slotBottomY = this.slotsTopY + this.slotHeight - 15;
        this.slotWidth = this.slotLeft + 25 + GameRuntime.charWidth * 2;
        this.slotGap = (240 - this.slotLeft - this.slotWidth) / 4;
    }

    public void refreshSaveList() {
    }

    /**
     * Wraps from 0 to 2 across the three slots; moveSaveCursorDown wraps the other way.
     */
    public void moveSaveCursorUp() {
        --this.saveSelected;
        if (this.saveSelected < 0) {
            this.saveSelected = 2;
        }
    }

    public void moveSaveCursorDown() {
        ++this.saveSelected;
        if (this.saveSelected > 2) {
            this.saveSelected = 0;
        }
    }

    public int getSaveSelected() {
        return this.saveSelected;
    }

    /**
     * Sets the volume page layout and brings the on/off flag in line with the current step.
     */
    public void openVolumeMenu() {
        this.titleY = 45;
        this.volumeLabelX = 80;
        this.volumeValueOffset = 30;
        this.volumeBarY = 192;
        if (MainMenu.volumeLevel > 0) {
            setSoundOn();
        } else {
            setSoundOff();
        }
    }

    /**
     * Shows the title, the label and the value 20 * volumeLevel (step 3 shows 60), then the bar.
     */
    public void drawVolumeMenu(Graphics g) {
        GameRuntime.drawOutlinedString(g, MainMenu.saveMenuLabels[2], 120, this.titleY + 4, 17, 0xFFFFFF, 0);
        GameRuntime.drawOutlinedString(g, "\u97f3\u91cf", this.volumeLabelX + 10, 160, 17, 0xFFFFFF, 0);
        GameRuntime.drawOutlinedString(g, new StringBuffer().append(20 * MainMenu.volumeLevel).append("").toString(), this.volumeLabelX + 15 + this.volumeValueOffset, 160, 17, 0xFFFFFF, 0);
        this.drawVolumeBar(g);
    }

    /**
     * The 90 by 7 trough at x 81 is filled 18 px per step, so step 5 fills it completely. White
     * lines frame the trough, and two arrowheads sit to its left and right.
     */
    public void drawVolumeBar(Graphics g) {
        this.volumeBarW = MainMenu.volumeLevel * 18;
        g.setClip(0, 0, 240, 320);
        g.setColor(6845039);
        g.drawRect(80, this.volumeBarY + 1, 91, 9);
        g.setColor(5842992);
        g.fillRect(81, this.volumeBarY + 2, 90, 7);
        g.setColor(5216853);
        g.fillRect(81, this.volumeBarY + 2, this.volumeBarW, 7);
        g.setColor(10806948);
        g.drawLine(81, this.volumeBarY + 3, 80 + this.volumeBarW, this.volumeBarY + 3);
        g.setColor(3432752);
        g.drawRect(81, this.volumeBarY + 2, this.volumeBarW, 6);
        g.setColor(0xFFFFFF);
        g.drawLine(81, this.volumeBarY, 170, this.volumeBarY);
        g.drawLine(81, this.volumeBarY + 9, 170, this.volumeBarY + 9);
        g.drawLine(79, this.volumeBarY + 1, 79, this.volumeBarY + 9);
        g.drawLine(172, this.volumeBarY + 1, 172, this.volumeBarY + 9);
        // arrows on both sides of the bar
        g.drawLine(71, this.volumeBarY + 1, 65, this.volumeBarY + 4);
        g.drawLine(65, this.volumeBarY + 5, 71, this.volumeBarY + 9);
        g.drawLine(181, this.volumeBarY + 1, 187, this.volumeBarY + 4);
        g.drawLine(188, this.volumeBarY + 5, 181, this.volumeBarY + 9);
    }

    /**
     * The right soft key returns to the title menu, but the arrow keys are still read on that
     * frame. Key 1 lowers the step and turns sound off at 0. Key 2 raises it, turns sound on and
     * caps it at 5. The result is sent as setVolume(step * 20, step) even after clamping: at 5,
     * key 2 gives 6, is cut back to 5 and sent as 100.
     */
    public void handleVolumeInput() {
        if (KeyInput.isSelectPressed()) {
        }
        if (KeyInput.isRightSoftPressed()) {
            this.setState(3);
        }
        switch (KeyInput.getKeyState()) {
            case 1: {
                --MainMenu.volumeLevel;
                if (MainMenu.volumeLevel <= 0) {
                    MainMenu.volumeLevel = 0;
                    setSoundOff();
                }
                GameRuntime.setVolume(MainMenu.volumeLevel * 20, MainMenu.volumeLevel);
                GameRuntime.applyVolume();
                break;
            }
            case 2: {
                ++MainMenu.volumeLevel;
                if (MainMenu.volumeLevel > 0) {
                    setSoundOn();
                }
                if (MainMenu.volumeLevel >= 5) {
                    MainMenu.volumeLevel = 5;
                }
                GameRuntime.setVolume(MainMenu.volumeLevel * 20, MainMenu.volumeLevel);
                GameRuntime.applyVolume();
                break;
            }
        }
        KeyInput.clearKeyState();
    }

    public static void setSoundOn() {
        MainMenu.musicOn = true;
    }

    public static void setSoundOff() {
        MainMenu.musicOn = false;
    }

    /**
     * Title menu view (state 3): the splash background and side images, the title text, then the
     * selected entry's digitSprite frame at y 266. Frames 9 and 8 sit beside it as markers, placed
     * from that frame's width. For a 60-px frame, the right marker is at 155 and the left one at
     * 80.
     */
    private void drawCreditsScreen(Graphics g) {
        final int column = 0;
        final int yPos = 20;
        this.clearScreen(g);
        this.drawSplash(g);
        this.drawTitleText(g, yPos);
        final int centerX = 120;
        final int baseY = 266;
        final int itemSpacing = GameRuntime.charWidth * 5;
        MainMenu.digitSprite.drawAnchored(g, centerX - MainMenu.menuOffsets[this.menuIndex], baseY, MainMenu.menuFrameIds[this.menuIndex], 0, 17);
        MainMenu.digitSprite.drawAnchored(g, centerX + MainMenu.digitSprite.getWidth(MainMenu.menuFrameIds[this.menuIndex]) / 2 + 5, baseY + 8, 8, 0, 17);
        MainMenu.digitSprite.drawAnchored(g, centerX - MainMenu.digitSprite.getWidth(MainMenu.menuFrameIds[this.menuIndex]) / 2 - 10, baseY + 7, 9, 0, 17);
    }

    public void clearScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        GameRuntime.fillRect(g, 0, 0, 240, 320, 0);
    }

    /**
     * Draws the title centred at y 106 and the subtitle right-aligned to x 200 at y 136, using
     * anchor 24 (RIGHT|TOP).
     */
    private void drawTitleText(Graphics g, int offset) {
        GameRuntime.drawOutlinedString(g, "\u5c11\u5e74\u540d\u4fa6\u63a2", 120, 106, 17, 0xFFFFFF, 0);
        g.setColor(0xFFFFFF);
        g.drawString("- \u88ab\u8bc5\u5492\u7684\u8c0b\u6740", 200, 136, 24);
    }

    /**
     * Drops the dialog references and runs resetGame, which also moves to state 4.
     */
    public void releaseResources() {
        this.menuCtrl = null;
        this.subDialog = null;
        this.resetGame();
    }

    /**
     * Answer to the load-save question. 0 opens the save list for loading and frees the title
     * images. Any other value starts a new game with music index 1.
     */
    public void onMenuResult(int n) {
        this.menuCtrl = null;
        this.subDialog = null;
        if (n == 0) {
            this.sceneState = 19;
            GameMain.titleBackground = null;
            GameMain.titleRightImage = null;
            GameMain.titleLeftImage = null;
            this.openLoadList();
        } else {
            this.startPuzzle();
            GameMain.musicIndex = 1;
            GameRuntime.playMusic(GameMain.musicIndex, -1);
        }
    }

    private void startPuzzleFromMenu() {
        this.startPuzzle();
    }

    /**
     * State 18, a numeric entry screen. Each row shows a label and its value, with the current row
     * in white on a black outline and the others inverted. Key 262144 moves to the next row and
     * key 524288 applies the values. Any other key is turned into a digit by mapKey.
     */
    private void drawSettingsList(Graphics g) {
        GameRuntime.fillRect(g, 0, 0, 240, 320, 0);
        for (int i = 0; i < MainMenu.settingsLabels.length; ++i) {
            if (this.settingIndex == i) {
                GameRuntime.drawOutlinedString(g, MainMenu.settingsLabels[i], this.settingsX, this.settingsY + i * GameRuntime.lineHeight, 20, 0xFFFFFF, 0);
                GameRuntime.drawOutlinedString(g, String.valueOf(MainMenu.settingValues[i]), 240 - this.settingsX, this.settingsY + i * GameRuntime.lineHeight, 24, 0xFFFFFF, 0);
            } else {
                GameRuntime.drawOutlinedString(g, MainMenu.settingsLabels[i], this.settingsX, this.settingsY + i * GameRuntime.lineHeight, 20, 0, 0xFFFFFF);
                GameRuntime.drawOutlinedString(g, String.valueOf(MainMenu.settingValues[i]), 240 - this.settingsX, this.settingsY + i * GameRuntime.lineHeight, 24, 0, 0xFFFFFF);
            }
        }
        GameRuntime.drawOutlinedString(g, "\u4e0b\u4e00\u9879", 2, 318, 36, 0xFFFFFF, 0);
        GameRuntime.drawOutlinedString(g, "\u7ee7\u7eed", 238, 318, 40, 0xFFFFFF, 0);
        int keys = KeyInput.getKeyState();
        switch (keys) {
            case 262144: {
                ++this.settingIndex;
                if (this.settingIndex >= MainMenu.settingsLabels.length) {
                    this.settingIndex = 0;
                }
                this.digitCount = 0;
                KeyInput.clearKeyState();
                return;
            }
            case 524288: {
                int i = 0;
                // Finds the first non-zero value. If there is none, input is unlocked and the
                // puzzle is marked solved.
                while (i < MainMenu.settingValues.length) {
                    if (MainMenu.settingValues[i] != 0) {
                        break;
                    }
                    ++i;
                }
                if (i >= MainMenu.settingValues.length) {
                    MainMenu.inputLocked = false;
                    MainMenu.solved = true;
                }
                // resetGame sets storyStage to 0, so the entered stage and flags must be written
                // after it.
                this.resetGame();
                final ItemBook puzzleState = GameMain.getInstance().storyData.itemBook;
                if (MainMenu.settingValues[2] != 0) {
                    final boolean[] items = ItemBook.getItemFlags();
                    for (int j = 0; j < ItemBook.getItemFlags().length; ++j) {
                        items[j] = true;
                    }
                }
                if (MainMenu.settingValues[3] != 0) {
                    final boolean[] clues = ItemBook.getClueFlags();
                    for (int j = 1; j < 27; ++j) {
                        clues[j] = true;
                    }
                }
                KeyInput.storyStage = MainMenu.settingValues[1];
                KeyInput.clearKeyState();
                return;
            }
            default: {
                this.appendDigit(this.mapKey(keys));
                KeyInput.clearKeyState();
            }
        }
    }

    /**
     * Builds the current value in decimal: the first digit replaces it and later digits shift it
     * one place left. Typing 1, 2, 3 gives 123. A fourth digit makes 1234, the count then passes 3
     * and the value is cleared to 0. Keys with no digit (-1) are ignored.
     */
    private void appendDigit(int n) {
        if (n < 0) {
            return;
        }
        if (this.digitCount > 0) {
            final int[] settingValues = MainMenu.settingValues;
            final int settingIndex = this.settingIndex;
            settingValues[settingIndex] *= 10;
        } else {
            MainMenu.settingValues[this.settingIndex] = 0;
        }
        final int[] settingValues2 = MainMenu.settingValues;
        final int settingIndex2 = this.settingIndex;
        settingValues2[settingIndex2] += n;
        ++this.digitCount;
        if (this.digitCount > 3) {
            this.digitCount = 0;
            MainMenu.settingValues[this.settingIndex] = 0;
        }
    }

    // Maps a key code to the digit printed on that key, or -1.
    private int mapKey(int evt) {
        // Key codes are single bits, so a state with two keys held matches no case and gives -1.
        switch (evt) {
            case 1: {
                return 4;
            }
            case 2: {
                return 6;
            }
            case 4: {
                return 2;
            }
            case 8: {
                return 8;
            }
            case 16: {
                return 5;
            }
            case 512: {
                return 0;
            }
            case 1024: {
                return 1;
            }
            case 4096: {
                return 3;
            }
            case 32768: {
                return 7;
            }
            case 131072: {
                return 9;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Sets the sprite transparency colour and enters state 21 with a freshly started opening
     * scene. It then prepares GameMain's scene and tells the host the game has started. The three
     * title images are freed, and drawSplash reloads them if the title is shown again.
     */
    private void startPuzzle() {
        SpriteSet.setTransparentColor(16711935);
        this.sceneState = 21;
        (this.puzzleScreen = new OpeningScene()).start();
        GameMain.getInstance().prepareScene();
        this.gameHost.startGame();
        GameMain.titleBackground = null;
        GameMain.titleRightImage = null;
        GameMain.titleLeftImage = null;
    }

    public final void startLogoAnim() {
        this.sceneState = 27;
        this.initStep = 0;
    }

    /**
     * Step 0 only builds the logo player for the 240 by 320 screen with the device type and the
     * MIDlet, so the first frame draws nothing. Step 1 paints the player over black each frame.
     * When it reports finished, the state drops to 0, which starts loading, and the player is
     * released.
     */
    public final void drawLogoAnimation(Graphics g) {
        switch (this.initStep) {
            case 0: {
                final int deviceType = GameRuntime.getDeviceType();
                KeyInput.getInstance();
                this.logoAnim = LogoPlayer.create(3, this, deviceType, 240, 320, KeyInput.midlet);
                ++this.initStep;
                break;
            }
            case 1: {
                GameRuntime.fillRect(g, 0, 0, 240, 320, 0);
                this.logoAnim.paint(g);
                if (this.logoAnim.isFinished()) {
                    this.returnToMenu();
                    this.logoAnim = null;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Enters state 0; the next paint turns that into the loading screen (state 1) with progress
     * reset.
     */
    public final void returnToMenu() {
        this.progress = 0;
        this.sceneState = 0;
    }

    public void openWebsite() {
        this.openUrl("http://games.example/gamecms/go/jpgd", false);
    }

    /**
     * Asks the platform to open the address through the MIDlet held by KeyInput. Any exception is
     * discarded, so the caller continues the same way whether or not the request worked.
     */
    public void openUrl(final String url, final boolean external) {
        try {
            KeyInput.getInstance();
            ((MIDlet)KeyInput.midlet).platformRequest(url);
        }
        catch (Exception ex) {}
    }

    /**
     * State 29 shows the logo and the two prompt lines, the first at 160 - lineHeight and the
     * second at 160. The left soft key returns to the title menu, clears musicPaused and opens the
     * page. The right soft key returns with title music. Only the labels swap with the soft-key
     * layout; the actions stay on the physical left and right keys.
     */
    public void drawExitScreen(Graphics g) {
        this.fillBackground(g);
        if (this.logoImage == null) {
            try {
                this.logoImage = ResourceReader.readImage("/res/logoPng.bin", 13);
            }
            catch (IOException ex) {}
        }
        g.drawImage(this.logoImage, 240 - this.logoImage.getWidth() >> 1, 320 - this.logoImage.getHeight() >> 1, 0);
        for (int i = 0; i < MainMenu.confirmLabels.length; ++i) {
            GameRuntime.drawOutlinedString(g, MainMenu.confirmLabels[i], 240 / 2, 320 / 2 + (i - 1) * GameRuntime.lineHeight, 17, 0xFFFFFF, 0);
        }
        final int off = 312;
        int fg = 0xFFFFFF;
        int bg = 0;
        String left;
        String right;
        if (this.gameHost.getSoftKeyLayout() == 0) {
            left = "\u662f";
            right = "\u5426";
        } else {
            left = "\u5426";
            right = "\u662f";
        }
        GameRuntime.drawOutlinedString(g, left, 10, off, 36, fg, bg);
        GameRuntime.drawOutlinedString(g, right, 230, off, 40, fg, bg);
        boolean handled = false;
        if (KeyInput.isLeftSoftPressed()) {
            this.setState(3);
            GameRuntime.musicPaused = false;
            this.openWebsite();
            handled = true;
        }
        else if (KeyInput.isRightSoftPressed()) {
            this.setState(3);
            GameMain.musicIndex = 6;
            GameRuntime.playMusic(GameMain.musicIndex, -1);
            handled = true;
        }
        if (handled) {
            KeyInput.clearKeyState();
        }
    }

    /**
     * State 28 stacks its lines from y 130, one lineHeight apart, with button labels ordered by
     * the soft-key layout. Either soft key ends the game through the host, and the left one first
     * requests the page.
     */
    public void drawAboutScreen(Graphics g) {
        GameRuntime.fillRect(g, 0, 0, 240, 320, 0);
        if (this.logoImage == null) {
            try {
                this.logoImage = ResourceReader.readImage("/res/logoPng.bin", 13);
            }
            catch (IOException ex) {}
        }
        g.drawImage(this.logoImage, 240 - this.logoImage.getWidth() >> 1, 320 - this.logoImage.getHeight() >> 1, 0);
        for (int i = 0; i < MainMenu.aboutLabels.length; ++i) {
            GameRuntime.drawOutlinedString(g, MainMenu.aboutLabels[i], 120, 130 + i * GameRuntime.lineHeight, 17, 0xFFFFFF, 0);
        }
        final int off = 312;
        int fg = 0xFFFFFF;
        int bg = 0;
        String left;
        String right;
        if (this.gameHost.getSoftKeyLayout() == 0) {
            left = MainMenu.confirmButtons[0];
            right = MainMenu.confirmButtons[1];
        } else {
            left = MainMenu.confirmButtons[1];
            right = MainMenu.confirmButtons[0];
        }
        GameRuntime.drawOutlinedString(g, left, 10, off, 36, fg, bg);
        GameRuntime.drawOutlinedString(g, right, 230, off, 40, fg, bg);
        boolean handled = false;
        if (KeyInput.isLeftSoftPressed()) {
            this.openUrl("http://games.example/gamecms/go/jpgd", false);
            handled = true;
        }
        else if (KeyInput.isRightSoftPressed()) {
            handled = true;
        }
        if (handled) {
            this.gameHost.exitGame();
        }
    }

    /**
     * Maps each of the two soft-key states to a quarter of its value: 262144 gives 65536 and
     * 524288 gives 131072. Any other state gives 0.
     */
    public int getMenuResult() {
        switch (KeyInput.getKeyState()) {
            case 262144: {
                return 65536;
            }
            case 524288: {
                return 131072;
            }
            default: {
                return 0;
            }
        }
    }

    static {
        // Eight tracks by index; the title screens use 6 and a started game uses 1.
        MainMenu.musicPaths = new String[]{"/res/0.mid", "/res/1.mid", "/res/2.mid", "/res/3.mid", "/res/4.mid", "/res/5.mid", "/res/6.mid", "/res/sound1.mid"};
        // MIDP constants: face 0 is FACE_SYSTEM and style 1 is STYLE_BOLD. Size 16 is SIZE_LARGE,
        // 0 is SIZE_MEDIUM and 8 is SIZE_SMALL.
        MainMenu.boldFont = Font.getFont(0, 1, 16);
        MainMenu.plainFont = Font.getFont(0, 0, 0);
        MainMenu.smallFont = Font.getFont(0, 0, 8);
        MainMenu.retryLimit = 3;
        MainMenu.spareFlag = false;
        MainMenu.auxFlag = false;
        MainMenu.extraFlag = false;
        MainMenu.fadeLevel = 255;
        yesNoLabelsA = new String[]{"\u662f", "\u5426"};
        yesNoLabels = new String[]{"\u662f", "\u5426"};
        // Version 2 makes loadResources load the extra animation range 50 to 64.
        MainMenu.versionType = 2;
        // Five slots, filled each time a text page is opened.
        MainMenu.textParams = new int[5];
        tipTexts = new String[]{"在场景中多多使用数字键５来获得意想不到的档案情报或者物品哦！", "在询问过程中，“追问”不会减信心值，所以多多使用追问没有坏处哦！", "数字键“1”可以切换“走路”与“跑步”。", "调查过程中，提示亮点只有靠近才会显示。", "在游戏功能菜单“记事本”中有任务提示，可以随时查看。", "游戏进行中得到新的线索后及时查看有助于在举证中的使用。", "每次动作关卡或询问关卡后都会将信心值恢复为最大值。", "如果是动作达人，可以“不走寻常路”哦！", "游戏中仔细阅读对话内容有助于之后的询问。", "动作关卡失败后地图起点重新开始。", "动作关卡中，一定要仔细观察再进行行动哦！", "平时多注意存档没有坏处哦！"};
        saveMenuLabels = new String[]{"读档", "存档", "声音"};
        // Seven entries each, matching the seven runMenuItem cases.
        MainMenu.menuFrameIds = new int[]{4, 0, 3, 6, 7, 5, 2};
        MainMenu.menuOffsets = new int[]{2, 2, 1, 1, 3, 2, 2};
        MainMenu.settingsLabels = new String[]{"场景切换", "剧情之修改", "是否开启全道具", "是否添加全部线索"};
        MainMenu.busy = false;
        aboutLabels = new String[]{"更多精彩游戏", "尽在游戏频道", "games.example"};
        confirmLabels = new String[]{"是否访问页面", "games.example"};
        confirmButtons = new String[]{"确认", "退出"};
    }
}
