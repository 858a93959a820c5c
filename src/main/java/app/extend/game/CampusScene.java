/*
 * Runs one campus map as a singleton MapScene. updateState and drawState are called each frame,
 * and both switch on the inherited spareInt state code. handleInput, dialogs and menus move that
 * code between states. In play states 0 and 1 the script player, the actors and the story triggers
 * advance, keyed on GameFlow.gameMode and visited flags, while drawing layers the map, actors,
 * HUD, countdown clock and battery gauge. Actor contacts start scripts or a six-cell item puzzle
 * whose grid is kept across visits. saveSceneId and loadSceneId write and read progress in one
 * fixed order, and onSceneLoaded then rebuilds the actors and places the hover actor.
 */
package app.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.animation.Animation;
import module.ekernel.input.Input;
import game.basic.puzzle.DataTable;
import game.basic.puzzle.PuzzleData2;
import game.basic.puzzle.PuzzleListener;
import game.basic.puzzle.PuzzleScreen;
import game.basic.puzzle.ScriptPlayer;
import app.extend.gameUI.AbilityPanel;
import app.extend.gameUI.EquipPanel;
import app.extend.gameUI.GameMenuScreen;
import app.extend.gameUI.ItemShopPanel;
import app.extend.gameUI.ItemSlotRenderer;
import app.extend.gameUI.MainMenu;
import app.extend.gameUI.MessageListPanel;
import app.extend.gameUI.ReasoningPanel;
import app.extend.gameUI.Screen;
import pzg.extend.gameUtil.CellStore;
import pzg.extend.gameUtil.DrawUtil;
import pzg.extend.gameUtil.SelectionMenu;
import pzg.extend.gameUtil.TextDialog;
import rpg.basic.actor.Actor;
import rpg.basic.gameUtil.Callback;
import rpg.basic.gameUtil.GraphicsUtil;
import rpg.basic.gameUtil.Listener;
import rpg.basic.scene.SceneActorInfo;
import rpg.basic.scene.MapScene;
import rpg.basic.ui.UiManager;

/**
 * spareInt selects the frame state: 0 and 1 are play, 2 updates actors only, 9 is the page menu,
 * 10 the panel, 11 the inventory panel, 12 the destination map, 18 the curtain, 51 the sort error
 * line, 100 a puzzle item text and 101 the retry dialog; 4, 20 and 21 only change what drawState
 * paints.
 */
public class CampusScene extends MapScene implements Callback, Listener, PuzzleListener
{
  private int retryLimit = 3;
  private static int frameCount = 0;
  private static int lastState;
  public static int playerStage;
  private static int hintLevel;
  public static Vector pendingActors;
  public static Vector actorPool;
  private static int[] actionButtonIds;
  private GameFlow gameState;
  private static UiManager uiManager;
  public static CampusScene instance2;

  public ScriptPlayer puzzleController;

  public MessageListPanel infoPanel;
  public static String[] locationNames;
  public static Image mapImage;
  public static Image titleBackground;
  public static Image titleRightImage;
  public static Image titleLeftImage;

  public static Image titleLogo;

  public static Animation destinationAnimation;

  private static int destinationIndex;
  /**
   * destinationOpen, destinationPositions, destinationSceneIds, destinationTileX, destinationTileY
   * and destinationNames are parallel by index. For example, entry 3 opens scene 22 at tile (26,
   * 3), and its marker is drawn at (195, 145). Only entry 1 starts open, which resetProgress also
   * restores.
   */
  public boolean[] destinationOpen = { false, true, false, false, false };
  private int[][] destinationPositions = { { 35, 150 }, { 120, 160 }, { 145, 80 }, { 195, 145 }, { 220, 125 } };
  private int[] destinationSceneIds = { 40, 20, 23, 22, 26 };
  private int[] destinationTileX = { 6, 40, 16, 26, 14 };
  private int[] destinationTileY = { 17, 39, 37, 3, 27 };
  private String[] destinationNames = { "医院", "教学楼", "档案馆", "教务楼", "新教学楼广场外" };

  /**
   * minutesLeft and secondsLeft are the clock that drawTimerBar shows. elapsedSeconds counts the
   * whole seconds since startMillis already taken off, so tickCountdown can tell when the next
   * second begins.
   */
  private int minutesLeft;
  private int secondsLeft;
  private int elapsedSeconds;
  private long startMillis;
  public long lastBatteryMillis;
  public boolean batteryVisible;
  public static int musicIndex;
  public boolean introDone;
  public boolean alarmDone;
  public GameMenuScreen panelMenu;

  public AbilityPanel statusPanel;
  public MainMenu shopMenu;

  public ItemSlotRenderer textRenderer;
  public int previousState;
  PatrolActor courierActor;

  private boolean timerActive;
  public boolean batteryActive;
  private SelectionMenu overlayScene;
  private String[] purchaseLabels = { "购买", "返回" };
  public static String errorText;
  public static CampusScene lastScene;
  private static final String[] menuLabels = { "返回游戏", "保存游戏", "声音", "帮助", "关于", "返回主菜单" };
  private boolean showPopup;
  private int curtainOffset;
  private int curtainTop;
  private int curtainStep;
  private Image popupImage;
  private boolean introVisible = false;
  private boolean introFinished = false;
  private int introPhase;
  public final int stateRunning;
  public final int stateWaiting;
  public final int stateDone;
  private int burstAngle;
  private int animationFrame;
  private int shakeMode;
  private Animation currentAnimation;
  private int animationId;
  public static Animation effectAnimation;
  public static boolean effectDone;
  public int effectLeftX;
  public int effectRightX;
  private static String[] dialogTexts;
  private int puzzleCenterX;
  private int puzzleCenterY;
  private int cursorColumn;
  private int cursorRow;
  /**
   * Entry 0 is the item value the puzzle accepts; entries 1 to 6 fill the grid in row order
   * through buildGrid.
   */
  private static int[] puzzleSolution;
  private boolean puzzleActive;
  public TextDialog dialogBox;
  /**
   * Two rows of gridColumns cells holding item values, with 0 meaning an empty cell; saved and
   * loaded with the rest of the progress.
   */
  private static int[][] puzzleGrid;
  public boolean puzzleStarted;
  private static int gridColumns;
  private static int gridRows;
  private static int cursorLimit;
  public boolean cameraLocked;
  /**
   * Tile position and state for the hover actor on the next scene load, set by enterScene; -1 in
   * pendingTargetX means there is no target.
   */
  public static int pendingTargetX;
  public static int pendingTargetY;
  public static int pendingTargetState;
  public ReasoningPanel inventoryPanel;
  /**
   * Hover actor id, pixel position and state read by loadSceneId and applied by onSceneLoaded
   * while restorePending is set.
   */
  private int savedHoverActorId;
  private int savedX;
  private int savedY;
  private int savedState;
  private boolean restorePending;
  public static int playerX;
  public static int playerY;
  private boolean minigameActive;
  private static boolean firstRun;
  /**
   * Scene ids of the puzzle tables that loadPuzzle keeps loaded, oldest first; -1 marks a free
   * slot.
   */
  public static int[] recentPuzzles;

  private CampusScene()
  {
    stateRunning = 1;
    stateWaiting = 2;
    stateDone = 3;

    animationFrame = 0;

    shakeMode = 0;

    effectLeftX = -100;

    effectRightX = 380;

    // puzzleSolution, gridColumns, gridRows and puzzleGrid are static but set here, so they take
    // these values when getInstance first builds the scene.
    puzzleSolution =new int[] { 5, 3, 6, 1, 2, 5, 4 };

    gridColumns = 3;
    gridRows = 2;

    puzzleGrid = new int[gridRows][gridColumns];
    minigameActive = false;
    // The static initializer creates recentPuzzles filled with zeros; marking all four slots -1
    // lets loadPuzzle treat them as free.
    for (int i = 0; i < 4; i++) {
      recentPuzzles[i] = -1;
    }
    this.gameState = GameFlow.getInstance();
    uiManager = UiManager.getInstance();
    this.puzzleController = ScriptPlayer.getInstance();
    this.puzzleController.setScreen(this);
    this.textRenderer = ItemSlotRenderer.getInstance();
    this.inventoryPanel = ReasoningPanel.getInstance();
    this.inventoryPanel.enter();
    this.infoPanel = MessageListPanel.getInstance();
    this.panelMenu = GameMenuScreen.getInstance();
    this.statusPanel = AbilityPanel.getInstance();
    this.shopMenu = MainMenu.getInstance();
  }

  /**
   * Leaves the current map. It records the destination tile and the hover actor's current state as
   * the pending target, stores sceneId in MapScene.savedSceneId, ends any running script and asks
   * GameFlow for menu screen 6. State 1 keeps play updating but skips block contact checks until
   * onSceneLoaded sets state 0.
   */
  public void enterScene(int sceneId, int targetX, int targetY)
  {
    spareInt = 1;
    getFocusActor().reset();
    setPendingTarget(targetX, targetY, getHoverActor().getState());
    MapScene.savedSceneId = sceneId;
    this.puzzleController.releaseScript();
    this.puzzleController.waiting = false;
    this.puzzleController.sceneDone = true;
    this.gameState.openMenuScreen(6);
  }

  public void setPendingTarget(int x, int y, int state)
  {
    pendingTargetX = x;
    pendingTargetY = y;
    pendingTargetState = state;
  }

  public boolean hasPendingTarget() {
    return pendingTargetX != -1;
  }

  public static void clearPendingTarget() {
    // The chained assignment sets all three fields to -1, which hasPendingTarget reads as no
    // target.
    pendingTargetState = (pendingTargetX = pendingTargetY = -1);
  }

  public void checkBlockContacts() {
    super.checkBlockContacts();
  }

  /**
   * Counts down a two-level clock. secondsLeft drops by one per real second and wraps from -1 to
   * 59 while minutesLeft is above zero, so each :00 shows for its second. Starting from 4 and
   * 59, as drawTimerBar does, takes 299 seconds to reach zero. It returns true when both are zero
   * and DrawUtil.fractionIndex is on its last label.
   */
  public boolean tickCountdown()
  {
    // Whole seconds since startMillis are compared with the count already taken off. A gap of
    // several seconds between calls still takes only one off secondsLeft, because elapsedSeconds
    // jumps to the full count.
    if ((System.currentTimeMillis() - this.startMillis) / 1000L > 
      this.elapsedSeconds) {
      this.elapsedSeconds = 
        ((int)(System.currentTimeMillis() - this.startMillis) / 1000);
      this.secondsLeft -= 1;
    }
    // Checked on every frame, so the shake is started again on each frame while secondsLeft sits
    // on 40, 20 or 0.
    if (this.secondsLeft % 20 == 0)
      getInstance().startShake(3, 15);
    if ((this.minutesLeft > 0) && (this.secondsLeft < 0)) {
      this.secondsLeft = 59;
      this.minutesLeft -= 1;
    }
    // At 0:00 the end also waits for DrawUtil.fractionIndex to reach the last fractionDigits
    // entry. Until then secondsLeft keeps falling below zero each second, and the return path puts
    // it back to 0.
    if ((this.minutesLeft <= 0) && (this.secondsLeft <= 0) && (DrawUtil.fractionIndex == 
      DrawUtil.fractionDigits.length - 1)) {
      this.secondsLeft = 0;
      this.elapsedSeconds = 0;
      return true;
    }
    return false;
  }

  /**
   * Per-frame logic chosen by spareInt; handleInput runs after every branch, including states that
   * have no case here.
   */
  public final void updateState() {
    switch (spareInt) {
    case 0:
    case 1:
      // Cleared at the start of each play frame, before the script and the actors update.
      GuardActor2.detected = false;
      if (this.puzzleController != null)
        this.puzzleController.update();
      updateActors();
      // State 1, set by enterScene, skips block contacts while the scene change is pending.
      if (spareInt != 1)
        checkBlockContacts();
      updateScene();
      // The solved flag is consumed here, so script (1, 6, 0) starts once per solve.
      if (this.inventoryPanel.solved) {
        this.inventoryPanel.solved = false;
        this.puzzleController.startScene(1, 6, 0);
      }
      // Raising gameMode past 42 makes this trigger fire only once.
      if ((isAtStep(42)) && (MapScene.sceneId == 20)) {
        GameFlow.gameMode += 1;
        this.puzzleController.startScene(3, 0, 0);
      }
      // introDone is cleared by onSceneLoaded and resetProgress, so this can start script (3, 18,
      // 0) again after a later load of scene 5 or 12 while flags 6 to 11 stay visited. Flag 9 is
      // the one that finishPuzzle marks.
      if ((!this.puzzleActive) && (!this.introDone)) {
        if ((this.puzzleController.puzzleData.isVisited(6)) && 
          (this.puzzleController.puzzleData.isVisited(7)) && 
          (this.puzzleController.puzzleData.isVisited(8)) && 
          (this.puzzleController.puzzleData.isVisited(9)) && 
          (this.puzzleController.puzzleData.isVisited(10)) && 
          (this.puzzleController.puzzleData.isVisited(11)) && (
          (MapScene.sceneId == 5) || (MapScene.sceneId == 12))) {
          this.introDone = true;
          this.puzzleController.startScene(3, 18, 0);
        }
      }
      // Puzzle keys are read only while no dialog is open, so the item text opened by updatePuzzle
      // holds the puzzle still until invoke clears dialogBox.
      if ((this.puzzleActive) && (this.dialogBox == null)) {
        updatePuzzle();
      }
      // Like introDone, alarmDone is reset on every scene load, so this fires at most once per
      // load of scene 17 or 18.
      if ((!this.alarmDone) && (
        (MapScene.sceneId == 18) || (MapScene.sceneId == 17)) && 
        (this.puzzleController.puzzleData.isVisited(25)) && 
        (this.puzzleController.puzzleData.isVisited(27)) && 
        (GameFlow.gameMode <= 279)) {
        this.alarmDone = true;
        this.puzzleController.startScene(8, 1, 0);
      }
      checkQuestStep();
      if ((getInstance().isOutOfEnergy()) && (!this.puzzleController.sceneEnding)) {
        StealthEscapeScene.dialog = null;
        // A guard's catch message left open would freeze the player of the next game.
        GuardActor2.messageBox = null;
        // Moving to state 101 leaves this branch, so the retry dialog is requested only once;
        // drawState then draws it over the world.
        spareInt = 101;
        this.puzzleController.showRetryDialog();
      }
      break;
    case 2:
      updateActors();
      onWaitEnd();
      break;
    // The curtain advances here and is drawn by drawCurtain in the same state.
    case 18:
      advanceCurtain();
    }

    handleInput();
  }

  private final boolean isReady()
  {
    return true;
  }

  /**
   * Opens the menu on pageIndex in state 9, where drawState paints and updates it each frame;
   * previousState keeps the state it came from.
   */
  public final void openMenu(int pageIndex)
  {
    saveState();
    this.shopMenu.setPage(pageIndex);
    this.shopMenu.enter();
    spareInt = 9;
  }

  public void saveState() {
    this.previousState = spareInt;
  }

  public final void drawMenu(Graphics g)
  {
    this.shopMenu.paint(g);
    this.shopMenu.update();
  }

  /**
   * State 10 shows the panel menu over the world; drawPanel paints it and then updates it each
   * frame.
   */
  public final void openPanel()
  {
    spareInt = 10;
    this.panelMenu.enter();
  }

  public final void drawPanel(Graphics g) {
    this.panelMenu.paint(g);
    this.panelMenu.update();
  }

  /**
   * Keys are ignored unless the camera follows the hover actor, no puzzle is open, the focus actor
   * is free, the script has finished and no guard message is showing.
   */
  private final void handleInput() {
    if ((getFocusActor() != getHoverActor()) || (this.puzzleActive) || 
      (!getFocusActor().isFree()) || (!this.puzzleController.sceneDone) || 
      (GuardActor2.messageBox != null)) return; if (!isReady()) return;

    switch (spareInt) {
    case 0:
    case 1:
      if (GameFlow.isRightSoftKey())
      {
        openMenu(0);
        GameFlow.clearKeyInput();
      }
      if (GameFlow.isLeftSoftKey())
      {
        openPanel();
        GameFlow.clearKeyInput();
      }if (GameFlow.getKeyCode() != 1024) break;
      GuardActor2.setSneaking(!((GuardActor2)this.hoverActor).isSneaking());
      GameFlow.clearKeyInput();
    }
  }

  public void checkQuestStep()
  {
    // At gameMode 260 the first type-44 actor becomes courierActor and the mode moves to 261. If
    // none is present, the mode stays at 260 and the search repeats on the next frame. At 261 the
    // search runs while courierActor is unset, as after loading a save made on that step.
    if (GameFlow.gameMode == 260) {
      this.timerActive = false;
      this.courierActor = null;
    }
    if (((GameFlow.gameMode == 260) || (GameFlow.gameMode == 261)) && (this.courierActor == null)) {
      for (int i = 0; i < getInstance().activeActors.length; i++) {
        if ((getInstance().activeActors[i] != null) && 
          (44 == getInstance().activeActors[i].getType()))
        {
          this.courierActor = ((PatrolActor)getInstance().activeActors[i]);
          if (GameFlow.gameMode == 260) GameFlow.gameMode += 1;
          break;
        }
      }
    }
    // A courier found at 261 moves the story to 262 on the frame its tryAdvance first returns
    // true.
    if ((GameFlow.gameMode == 261) && (this.courierActor != null) && (this.courierActor.tryAdvance()))
      GameFlow.gameMode += 1;
  }

  /**
   * Drawing chosen by spareInt. State 12 both draws and reads its keys here, because updateState
   * has no case for it.
   */
  public final void drawState(Graphics g)
  {
    switch (spareInt) {
    case 0:
      drawWorld(g);
      if (this.dialogBox != null) {
        this.dialogBox.render(g);
      }

      if (this.currentAnimation != null) {
        drawAnimation(g);
      }

      if (ScreenEffects.isStreaking()) {
        ScreenEffects.drawStreaks(g);
      }
      drawPuzzle(g);
      drawActorOverlay(g);
      // The countdown is started and ticked inside drawTimerBar, so it runs only while state 0 is
      // drawn.
      drawTimerBar(g);
      drawBatteryBar(g);

      if (this.overlayScene != null) {
        this.overlayScene.drawByState(g);
      }
      StealthEscapeScene.paintOverlay(g);
      break;
    case 4:
      drawWorld(g);
      drawLoading(g);
      break;
    // No break: after drawIntro, state 21 also draws the world and the menu, as state 9 does.
    case 21:
      drawIntro(g);
    case 9:
      drawWorld(g);
      drawMenu(g);
      break;
    case 10:
      drawWorld(g);
      drawPanel(g);
      break;
    case 11:
      drawWorld(g);
      this.inventoryPanel.paint(g);
      this.inventoryPanel.update();
      break;
    case 12:
      drawDestinationPick(g);
      break;
    case 18:
      drawCurtain(g);
      break;
    case 20:
      drawWorld(g);
      break;
    // Shows the text that sortActors builds when sorting throws, in red on a black strip.
    case 51:
      g.setClip(0, 5, 320, 30);
      g.setColor(0);
      g.fillRect(0, 5, 320, 30);
      g.setColor(16711680);
      g.drawString(errorText, 10, 10, 20);
      break;
    // State 100 is the puzzle item description that updatePuzzle sets.
    case 100:
      drawWorld(g);
      drawDialogBg(g, 175);
      this.puzzleController.drawLoading(g, 0, 232);
      break;
    case 101:
      drawWorld(g);
      this.puzzleController.drawDialog(g);
    }
  }

  private void drawPuzzle(Graphics g)
  {
    // The script's own drawing is left out while a puzzle item text or the puzzle board is up.
    if ((this.puzzleController == null) || (spareInt == 100) || (this.puzzleActive)) {
      return;
    }
    this.puzzleController.paint(g);
  }

  private void drawActorOverlay(Graphics g) {
    // The guard message and energy bar appear in outdoor, hall (56, 59, 60) and room (25) scenes,
    // the same set that drawBatteryBar checks through isOutdoorScene, isHallScene and isRoomScene.
    if ((isOutdoorScene()) || (MapScene.sceneId == 56) || 
      (MapScene.sceneId == 60) || (MapScene.sceneId == 59) || 
      (MapScene.sceneId == 25)) {
      if (GuardActor2.messageBox != null) {
        GuardActor2.messageBox.render(g);
      }
      this.puzzleController.drawEnergyBar(g);
    }
  }

  private void drawTimerBar(Graphics g) {
    // The clock starts once, at 4:59, when gameMode enters 245 to 259 with no overlay scene open.
    if ((this.overlayScene == null) && (GameFlow.gameMode >= 245) && 
      (GameFlow.gameMode < 260) && (!this.timerActive)) {
      this.timerActive = true;
      this.startMillis = System.currentTimeMillis();
      this.minutesLeft = 4;
      this.secondsLeft = 59;
    }
    // The clock is hidden and not ticked while a script runs.
    if ((this.timerActive) && (this.puzzleController.sceneDone)) {
      g.setFont(GameScreen.boldFont);
      DrawUtil.drawClock(g, this.minutesLeft, 
        this.secondsLeft, 96, 
        240 - 2 * GameScreen.boldFont.getHeight() - 5, 16711680, 
        16777215);
      // Running out sets gameMode back to 240, below the 245 start, so the clock does not restart
      // until the story returns to that range. State 101 then shows the retry dialog.
      if (tickCountdown()) {
        this.timerActive = false;
        GameFlow.gameMode = 240;
        spareInt = 101;
        this.puzzleController.showRetryDialog();
      }
    }
    if ((getLinkedActor() != null) && 
      (getInstance().puzzleController.sceneDone)) {
      ((StealthEscapeScene)getLinkedActor()).paintScene(g);
      ((StealthEscapeScene)getLinkedActor()).paintEscape(g);
    }
  }

  /**
   * Draws a battery icon for the selected slot and drains it one step per second while
   * batteryActive is set. EquipPanel.slotLimits holds the drained amount: the coloured fill starts
   * that many pixels below the top of the 24-pixel body, so 0 is a full bar.
   */
  private void drawBatteryBar(Graphics g) {
    if ((PuzzleScreen.getInstance().selected != -1) && 
      (getInstance().puzzleController.sceneDone) && (
      (isOutdoorScene()) || (isRoomScene()) || (isHallScene())) && 
      (this.batteryVisible)) {
      g.setColor(16777215);
      g.fillRect(185, 2, 5, 5);
      g.setColor(16777215);
      g.fillRect(180, 5, 15, 24);

      g.setColor(EquipPanel.slotColors[PuzzleScreen.getInstance().selected]);
      g.fillRect(180, 5 + EquipPanel.slotLimits[PuzzleScreen.getInstance().selected], 15, 24 - 
        EquipPanel.slotLimits[PuzzleScreen.getInstance().selected]);
      g.setColor(0);
      g.drawRect(180, 4, 15, 26);
      g.drawRect(181, 5, 13, 24);
      GraphicsUtil.drawOutlinedString(g, "剩余电池：", 35, 0, 17, 16777215, 
        16711680);

      GraphicsUtil.drawOutlinedString(g, ItemShopPanel.spareBatteries + "", 35, GraphicsUtil.lineHeight, 17, 
        16777215, 16711680);

      // lastBatteryMillis is reset at each step, so steps come at least one second apart.
      if ((this.batteryActive) && 
        ((System.currentTimeMillis() - this.lastBatteryMillis) / 1000L >= 1L)) {
        EquipPanel.slotLimits[PuzzleScreen.getInstance().selected] += 1;
        // The test is exact equality. The colour changes on the step where the drained count
        // reaches one third of defaultSlotValue, then turns red at two thirds. With a
        // defaultSlotValue of 24, that is steps 8 and 16.
        if (EquipPanel.slotLimits[PuzzleScreen.getInstance().selected] == EquipPanel.defaultSlotValue / 3)
        {
          EquipPanel.slotColors[PuzzleScreen.getInstance().selected] = 16097024;
        } else if (EquipPanel.slotLimits[PuzzleScreen.getInstance().selected] == EquipPanel.defaultSlotValue * 2 / 3)
        {
          EquipPanel.slotColors[PuzzleScreen.getInstance().selected] = 16711680;
        }
        this.lastBatteryMillis = System.currentTimeMillis();
        // A full drain uses one spare from ItemShopPanel.spareBatteries and restarts at 0. With no spare
        // left, the battery stops, the hover guard gets animation 0 and sneaking is turned off. In
        // both cases the colour goes back to 0x5FF46D.
        // >=: the drain adds one before this test, so a bar already empty (the start value) passes it.
        if (EquipPanel.slotLimits[PuzzleScreen.getInstance().selected] >= EquipPanel.defaultSlotValue) {
          if (ItemShopPanel.spareBatteries > 0) {
            EquipPanel.slotLimits[PuzzleScreen.getInstance().selected] = 0;
            ItemShopPanel.spareBatteries -= 1;
          } else {
            this.batteryActive = false;
            ((GuardActor2)getInstance().getHoverActor()).setup(0, 
              Animation.getAnimation(0));
            GuardActor2.setSneaking(false);
          }
          EquipPanel.slotColors[PuzzleScreen.getInstance().selected] = 6288493;
        }
      }
    }
  }

  /**
   * Only open destinations can be picked. Left and right skip locked entries, and if the search
   * ends on a locked entry at either end the current pick stays. Select (16) calls enterScene with
   * destinationSceneIds, destinationTileX and destinationTileY.
   */
  private void drawDestinationPick(Graphics g)
  {
    // Black screen, then the map image centred vertically, with the hint text above it and the
    // selected name below it.
    GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0);
    g.drawImage(mapImage, 0, (240 - mapImage.getHeight()) / 2, 20);
    GraphicsUtil.drawOutlinedString(g, "左右选择目的地", 160, 
      120 - mapImage.getHeight() / 2 - 35, 17, 
      16777215, 0);
    GraphicsUtil.drawOutlinedString(g, this.destinationNames[destinationIndex], 160, 
      120 + mapImage.getHeight() / 2 + 20, 17, 
      16777215, 0);
    int pick = destinationIndex;
    for (int i = 0; i < this.destinationOpen.length; i++) {
      // action 0: open, 1: open and selected, 2: locked
      int action = 0;
      if (this.destinationOpen[i])
      {
        if (destinationIndex == i)
          action = 1;
      }
      else {
        action = 2;
      }
      this.destinationAnimation.draw(g, this.destinationPositions[i][0], this.destinationPositions[i][1], action, 
        0, 0);
    }

    // Keys are read and cleared during drawing: key 1 moves left, 2 moves right and 16 selects.
    int key = GameFlow.getKeyCode();
    if ((key == 16) && (this.destinationOpen[destinationIndex])) {
      enterScene(this.destinationSceneIds[destinationIndex], this.destinationTileX[destinationIndex], 
        this.destinationTileY[destinationIndex]);
    }
    else if (key == 1)
    {
      // Example with only entry 1 open: left goes to 0, which is locked and at the end, so the
      // pick stays 1. Right walks 2, 3 and 4, all locked, and the pick also stays.
      pick--;

      if (pick < 0) {
        pick = 0;
      }
      while ((pick > 0) && (!this.destinationOpen[pick])) {
        pick--;
      }
      if (this.destinationOpen[pick])
        destinationIndex = pick;
    }
    else if (key == 2)
    {
      pick++;

      if (pick > this.destinationOpen.length - 1) {
        pick = this.destinationOpen.length - 1;
      }
      while ((pick < this.destinationOpen.length - 1) && (!this.destinationOpen[pick])) {
        pick++;
      }
      if (this.destinationOpen[pick])
        destinationIndex = pick;
    }
    GameFlow.clearKeyInput();
  }

  /**
   * Always starts on entry 1, the destination that resetProgress leaves open.
   */
  public void openDestinationSelect() {
    spareInt = 12;
    destinationIndex = 1;
  }

  /**
   * Shake offsets are updated first, so the map and the actors drawn after them use the same
   * offsets in this frame.
   */
  private final void drawWorld(Graphics g)
  {
    updateShake();

    drawMap(g);

    drawFade(g);

    drawActors(g);

    drawPuzzleOverlay(g);

    // Soft keys are left out in the loading (4), panel (10) and inventory (11) states and while
    // the puzzle board is shown.
    if ((spareInt != 4) && (!this.puzzleActive) && (spareInt !=10) && (spareInt != 11)) {
      drawSoftKeys(g);
    }
    drawTitle(g);

    drawHints(g);

    drawOverlay(g);
  }

  public void drawOverlay(Graphics g)
  {
    ScreenEffects.drawSplash(g);

    ScreenEffects.drawStreaks(g);
  }

  public final void drawHints(Graphics g)
  {
    if (ScreenEffects.isOverlayVisible()) {
      ScreenEffects.drawBlackScreen(g);
    }

    if (ScreenEffects.isFlashing())
      ScreenEffects.drawFlash(g);
  }

  public void drawFade(Graphics g)
  {
    if (this.showPopup) {
      GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0);
    }
  }

  /**
   * Rebuilds the scene after the map loads. It resets per-load triggers, drops stored cell data
   * for some scenes past story points and respawns actors. It then places the hover actor, sets
   * sneaking, the tool HUD and the camera by scene type, starts the music and enters state 0.
   */
  public void onSceneLoaded() {
    this.alarmDone = false;
    this.introDone = false;

    // CellStore's records for scene 20 are dropped only while gameMode is 90 to 99; the other
    // scenes lose theirs from a story point on, for example scene 15 from 160.
    if ((GameFlow.gameMode >= 90) && (GameFlow.gameMode <= 99) && 
      (MapScene.sceneId == 20)) {
      CellStore.removeScene(20);
    }

    if ((GameFlow.gameMode >= 160) && (MapScene.sceneId == 15)) {
      CellStore.removeScene(15);
    }

    if ((GameFlow.gameMode >= 265) && (MapScene.sceneId == 18)) {
      CellStore.removeScene(18);
    }

    if ((GameFlow.gameMode >= 79) && (MapScene.sceneId == 12)) {
      CellStore.removeScene(12);
    }

    // StealthEscapeScene.failed is kept only while the loaded scene is room scene 25.
    if (MapScene.sceneId != 25) {
      StealthEscapeScene.failed = false;
    }

    resetActorIds();
    // Every slot actor is deactivated before the scene's actor infos are activated again and the
    // global actors respawned.
    for (int i = 0; i < this.actorSlots.length; i++) {
      for (int j = 0; (this.actorSlots[i] != null) && (j < this.actorSlots[i].length); j++) {
        this.actorSlots[i][j].active = false;
      }
    }
    markListDirty();

    int n = sceneActorInfos.length;
    for (int i = 0; i < n; i++) {
      sceneActorInfos[i].activate();
    }
    for (int i = 0; i < MapScene.flagCount; i++) {
      spawnActor(-1, MapScene.globalIds[i]);
    }

    // pendingTargetX and pendingTargetY are tile coordinates, unlike the pixel position a save
    // restores below.
    if (hasPendingTarget()) {
      getHoverActor().setTilePosition(pendingTargetX, 
        pendingTargetY);
      getHoverActor().applyState(pendingTargetState);
    }

    refreshActiveList();

    // Runs after the pending target is applied and refreshActiveList, so a restored save position wins
    // over a pending target.
    if (this.restorePending) {
      setHoverActor(getActor(this.savedHoverActorId));

      getHoverActor().posX = this.savedX;
      getHoverActor().posY = this.savedY;
      getHoverActor().applyState(this.savedState);
      this.restorePending = false;
    }
    // The casts expect the hover actor to be a GuardActor2 and the linked actor, when present, to
    // be a StealthEscapeScene.
    GuardActor2 hover = (GuardActor2)getHoverActor();
    StealthEscapeScene linked = (StealthEscapeScene)getLinkedActor();
    playerX = hover.getTileX();
    playerY = hover.getTileY();

    // Outdoor scenes also stop any minigame and recentre on the hover actor, which leaves the
    // camera unlocked.
    if (isOutdoorScene()) {
      GuardActor2.setSneaking(true);
      this.puzzleController.showToolHud();
      this.puzzleController.timeUp = true;

      stopMinigame();
      centerOnPlayer();
    } else if (isRoomScene()) {
      GuardActor2.setSneaking(true);
      this.puzzleController.showToolHud();
      linked.setStepPending(true);
      linked.setRunning(true);
    } else {
      if (linked != null) {
        linked.setRunning(false);
      }
      this.puzzleController.hideToolHud();

      // Scenes that are not outdoor, room or hall set the selection to -1, which hides the battery
      // bar, and reset energy through isNormalScene.
      if (!isHallScene()) {
        PuzzleScreen.getInstance().selected = -1;
      }
      if (isNormalScene()) {
        ScriptPlayer.resetEnergy();
      }
      if (isHallScene()) {
        this.puzzleController.showToolHud();
        GuardActor2.setSneaking(true);
      }
    }
    GuardActor.alerted = false;

    GraphicsUtil.playMusic(musicIndex, -1);

    GuardActor2.alerted = false;

    Actor.enableUpdates();
    spareInt = 0;
    // create builds type 78 actors as ScriptedActor, and triggerActorEvent casts to that class.
    if ((GameFlow.gameMode >= 265) && (MapScene.sceneId == 18) && 
      (!this.puzzleController.puzzleData.isVisited(27)))
      triggerActorEvent(78);
  }

  /**
   * If several actors match, the last one in activeActors is used. It is put in state 5, its state
   * and position are stored in CellStore under its id, and activeState is set to that state.
   */
  private void triggerActorEvent(int actorType)
  {
    Actor actor = null;
    if (actor == null) {
      for (int i = 0; i < getInstance().activeActors.length; i++) {
        if ((getInstance().activeActors[i] != null) && 
          (actorType == getInstance().activeActors[i].getType())) {
          actor = getInstance().activeActors[i];
        }
      }
    }
    if (actor != null) {
      actor.applyState(5);
      actor.setExtra(actor.state, actor.posX, actor.posY);
      CellStore.put(actor.id, actor.getExtra());
      if (actor.getType() == actorType)
        ((ScriptedActor)actor).activeState = actor.state;
    }
  }

  /**
   * Recentres unless the camera is locked, then spawns the actors of the block under the camera
   * and runs contacts, the scene update and the script.
   */
  public void reloadMap()
  {
    if (!this.cameraLocked) {
      centerOn(focusActor, getMapWidth(), getMapHeight());
    }

    // Camera values are fixed point with 10 fraction bits, so >> 10 gives pixels.
    int blockX = cameraX >> 10;
    int blockY = cameraY >> 10;
    MapScene.map.setOffset(blockX, blockY);

    // Row-major index of the block under the camera. Example: blocks 160 by 120 on a map 640
    // pixels wide, with the camera at pixel (200, 130), give 130 / 120 * (640 / 160) + 200 / 160 =
    // 4 + 1 = 5.
    int i = blockY / blockHeight * (MapScene.map.getPixelWidth() / 
      blockWidth) + blockX / blockWidth;

    for (int j = 0; (blockRefs[i] != null) && (j < blockRefs[i].length); j++) {
      spawnActor(-1, blockRefs[i][j]);
    }
    this.currentBlock = i;

    checkBlockContacts();
    updateScene();
    if (this.puzzleController != null)
      this.puzzleController.update();
  }

  /**
   * The info's speed value picks the trigger mode: 0 never triggers, 1 needs select held while the
   * info is active and touching the focus actor, 2 needs only the active touch, and 3 always
   * triggers.
   */
  public boolean canTrigger(SceneActorInfo actorInfo)
  {
    switch (actorInfo.getSpeed()) {
    case 0:
      return false;
    case 1:
      return (isSelectKeyDown()) && (actorInfo.isActive()) && 
        (this.focusActor.collidesWith(actorInfo));
    case 2:
      return (actorInfo.isActive()) && (this.focusActor.collidesWith(actorInfo));
    case 3:
      return true;
    }
    return false;
  }

  public final boolean isSelectKeyDown()
  {
    // The whole key state must equal 16, so select held together with any other key does not
    // count.
    return Input.getInstance().getKeyState() == 16;
  }

  /**
   * Contacts are ignored while a script runs. Byte 0 of the extra data picks the action: 0 starts
   * the script named in bytes 1 to 3, and 20 opens the item puzzle.
   */
  public void onActorContact(SceneActorInfo actorInfo) {
    if (!this.puzzleController.sceneDone)
      return;
    byte[] extra = actorInfo.getExtraData();
    byte subType = extra[0];
    if (canTrigger(actorInfo))
      switch (subType) {
      case 0:
        applyPacket(extra);
        break;
      case 20:
        startPuzzle();

        // Deactivating the trigger stops it reopening the puzzle on each frame; updatePuzzle
        // activates the info with id 13 when the board closes.
        actorInfo.deactivate();

        break;
      }
  }

  private boolean isAtStep(int stepIndex)
  {
    return GameFlow.gameMode == stepIndex;
  }

  /**
   * A -1 in any of index, stage or cursor means no script, and nothing starts.
   */
  public void applyPacket(byte[] data) {
    byte index = data[1];
    byte stage = data[2];
    byte cursor = data[3];
    if ((index == -1) || (stage == -1) || (cursor == -1)) {
      return;
    }
    this.puzzleController = ScriptPlayer.getInstance();
    this.puzzleController.startScene(index, stage, cursor);
  }

  /**
   * Actors are sorted in place each frame, lower layer first and, within a layer, higher on screen
   * first, so actors lower on screen are drawn over those above them.
   */
  public void drawActors(Graphics g)
  {
    Actor[] actors = this.activeActors;
    int actorCount = this.activeCount;
    sortActorsByDepth(actors, actorCount);

    int blockX = cameraX >> 10;
    int blockY = cameraY >> 10;

    for (int i = 0; i < actorCount; i++) {
      g.setClip(0, 0, 320, 240);
      // While currentAnimation is set, actors whose type matches its ownerType are not drawn here.
      if (this.currentAnimation != null) {
        if (this.currentAnimation.ownerType != actors[i].getType())
          actors[i].draw(g, blockX, blockY, this.shakeX, this.shakeY);
      }
      else {
        actors[i].draw(g, blockX, blockY, this.shakeX, this.shakeY);
      }

      if (actors[i].getType() != 39) {
        actors[i].drawLayer(g);
      }
      // The linked actor's extra drawing is repeated after each actor, so the last call lands
      // above every actor.
      if ((getLinkedActor() != null) && (isRoomScene()))
        getLinkedActor().drawExtra(g);
    }
  }

  // Cycles the screen-shake offsets while the shake counter runs down.
  public void updateShake()
  {
    // A timer of 1073741823 (2^30 - 1) or more is treated as ended and stops the shake at once.
    if (this.shakeTimer >= 1073741823)
      this.shakeTimer = -1;
    if (this.shakeTimer >= 0) {
      // Six-step pattern: both offsets -shakeStrength, both +shakeStrength, rest, then mixed signs each way,
      // and rest again.
      switch (this.shakeTimer % 6) {
      case 0:
        this.shakeX = (-this.shakeStrength);
        this.shakeY = (-this.shakeStrength);
        break;
      case 1:
        this.shakeX = this.shakeStrength;
        this.shakeY = this.shakeStrength;
        break;
      case 2:
        this.shakeX = 0;
        this.shakeY = 0;
        break;
      case 3:
        this.shakeX = this.shakeStrength;
        this.shakeY = (-this.shakeStrength);
        break;
      case 4:
        this.shakeX = (-this.shakeStrength);
        this.shakeY = this.shakeStrength;
        break;
      case 5:
        this.shakeX = 0;
        this.shakeY = 0;
      }

      this.shakeTimer -= 1;
    }
    else
      stopShake();
  }

  public void drawMap(Graphics g)
  {
    g.setClip(0, 0, 320, 240);
    MapScene.map.paint(g, this.shakeX, this.shakeY);
  }

  /**
   * Selection sort over the first count entries using isDrawnBefore. If a step throws, the indices
   * are packed into errorText, state 51 shows it, and sorting goes on with the next position.
   */
  private final void sortActors(Actor[] actors, int count)
  {
    int i = 0; int j = 0; int k = 0;
    while (i < count - 1) {
      try {
        k = i;
        for (j = i + 1; j < count; j++) {
          if (isDrawnBefore(actors[j], actors[k]))
            k = j;
        }
        if (i != k) {
          Actor tmp = actors[i];
          actors[i] = actors[k];
          actors[k] = tmp;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        errorText = actors[i].getType() + "b" + i + "a" + actors.length + 
          "a" + k + "c" + j;

        spareInt = 51;
      }
      i++;
    }
  }

  private boolean isDrawnBefore(Actor a, Actor b) {
    if ((a == null) || (b == null))
      return false;
    if (a.getLayer() < b.getLayer())
      return true;
    if (a.getLayer() > b.getLayer()) {
      return false;
    }
    // Within a layer, the smaller posY is drawn first; a null entry never counts as earlier.
    return a.posY < b.posY;
  }

  public final void sortActorsByDepth(Actor[] actors, int count)
  {
    sortActors(actors, count);
  }

  private final void drawTitle(Graphics g)
  {
    String title = "";
    // Scene ids index locationNames directly; an empty entry draws a blank title.
    if ((locationNames != null) && (locationNames[MapScene.sceneId] != null))
      title = locationNames[MapScene.sceneId];
    g.setFont(GameScreen.smallFont);
    GraphicsUtil.drawOutlinedString(g, title, 160, 2, 17, 0, 
      16777215);
  }

  /**
   * Dialog close handler. It clears dialogBox so puzzle input resumes, resolves the item pick in
   * state 100, and clears input so the closing key does not also act on the scene.
   */
  public void invoke() {
    this.dialogBox = null;
    if (spareInt == 100) {
      finishPuzzle();
    }
    Input.getInstance().clear();
  }

  private final void onWaitEnd()
  {
  }

  /**
   * Frames 21 and 22 of the cursor sprite go in the bottom corners; the anchors 4|0x20 and 8|0x20
   * are LEFT|BOTTOM and RIGHT|BOTTOM.
   */
  private final void drawSoftKeys(Graphics g)
  {
    if (getFocusActor().isFree()) {
      Screen.drawTopBar(g, 2, 3);
      GameScreen.cursorSprite.drawFrame(g, 10, 238, 
        actionButtonIds[0], 0, 4 | 0x20);

      GameScreen.cursorSprite.drawFrame(g, 312, 238, 
        actionButtonIds[1], 0, 8 | 0x20);
    }
  }

  /**
   * Returns to play state 0 and remembers the current state in previousState. onStart calls it,
   * including at the end of every puzzle pick.
   */
  public final void resetToMenu()
  {
    this.previousState = spareInt;
    spareInt = 0;
  }

  private final void drawLoading(Graphics g)
  {
    uiManager.render(g);
  }

  /**
   * Grows curtainOffset by one each frame; on reaching curtainTop it holds there and returns to
   * state 0.
   */
  private void advanceCurtain()
  {
    this.curtainOffset += 1;

    if (this.curtainOffset >= this.curtainTop) {
      this.curtainOffset = this.curtainTop;
      spareInt = 0;
    }
  }

  /**
   * Draws black bands every curtainStep pixels, each 2 * curtainOffset tall. They grow as
   * advanceCurtain raises curtainOffset by one per frame up to curtainTop.
   */
  private void drawCurtain(Graphics g) {
    for (int i = this.curtainTop; i <= 240 + this.curtainTop; 
      i += this.curtainStep) {
      g.setClip(0, 0, 320, 240);
      g.setColor(0);

      g.fillRect(0, i - this.curtainOffset, 320, this.curtainOffset << 1);
    }
  }

  public void drawIntro(Graphics g)
  {
    if (this.introVisible)
      if (this.introFinished) {
        g.drawImage(this.popupImage, 160, 
          (240 - this.popupImage.getHeight()) / 2, 16 | Graphics.HCENTER);
      }
      else
        drawIntroPhase(g);
  }

  private final void drawIntroPhase(Graphics g)
  {
    switch (this.introPhase) {
    case 1:
    case 2:
      fadeInBurst(g);
      break;
    case 3:
      fadeOutBurst(g);
    }
  }

  /**
   * Six black wedges start at 0, 60 and so on up to 300 degrees, each burstAngle wide. They lie on
   * an ellipse 532 by 400 centred at (160, 120) that covers the whole 320 by 240 screen, so at 60
   * degrees they join into a solid fill.
   */
  private final void drawSunburst(Graphics g) {
    g.setClip(0, 0, 320, 240);
    g.setColor(0);
    int cx = -106; int cy = -80;
    for (int i = 0; i < 6; i++)
      g.fillArc(cx, cy, 532, 400, 60 * i, this.burstAngle);
  }

  private final void fadeInBurst(Graphics g)
  {
    // From 0, six calls reach 60; the seventh takes it to 70, which is clamped back to 60 and
    // marks the intro finished.
    this.burstAngle += 10;

    if (this.burstAngle > 60) {
      this.burstAngle = 60;
      this.introFinished = true;
    }
    drawSunburst(g);
  }

  private final void fadeOutBurst(Graphics g)
  {
    this.burstAngle -= 10;

    if (this.burstAngle < 0)
      this.burstAngle = 0;
    drawSunburst(g);
  }

  public void onComplete()
  {
  }

  public void onValue(int value)
  {
  }

  public void drawAnimation(Graphics g)
  {
    g.setClip(0, 0, 320, 240);

    // Only the frame counter advances here, wrapping to 0 at the frame count of animationId.
    this.animationFrame += 1;
    if (this.animationFrame >= this.currentAnimation.getFrameCount(this.animationId))
      this.animationFrame = 0;
  }

  /**
   * Lazy singleton: the first call runs the constructor, which also connects the shared panels and
   * the script player.
   */
  public static CampusScene getInstance() {
    if (instance2 == null) {
      instance2 = new CampusScene();
    }
    return instance2;
  }

  public void onStart() {
    resetToMenu();
  }

  /**
   * Draws the script's text frame at its textY, moved by the shake offsets. A name box sized by
   * the speaker name's length is added unless the name is null or "-1".
   */
  public void drawBackground(Graphics g) {
    this.textRenderer.drawPanelFrame(g, this.shakeX, this.puzzleController.textY + this.shakeY, 
      this.puzzleController.textHeight);
    if ((!"-1".equals(this.puzzleController.speakerName)) && (this.puzzleController.speakerName != null))
      this.textRenderer.drawLabelBox(g, this.shakeX, this.puzzleController.textY - 
        3 + 
        this.shakeY, this.puzzleController.textHeight, 
        this.puzzleController.speakerName.length());
  }

  public void setPortrait(int value)
  {
    if (value != -1) {
      effectAnimation = Animation.getAnimation(value);
      // With asset variant 1, a missing animation is loaded from /res/ani.bin on first use and
      // then looked up again.
      if ((GameScreen.assetVariant == 1) && 
        (effectAnimation == null)) {
        Animation.loadAnimation("/res/ani.bin", value, 0);
        effectAnimation = Animation.getAnimation(value);
      }
    }
  }

  /**
   * x selects the movement: 0 is centred at 160, 1 slides in from the left and stops at 80, 2
   * slides in from the right and stops at 240, and 3 and 4 slide out to -100 and 380 and set
   * effectDone. Each call moves 20 pixels, so sliding in from -100 takes 9 calls and from 380
   * takes 7.
   */
  public void drawPortrait(Graphics g, int phase, int index, int x)
  {
    if (phase != -1) {
      if (x == 0) {
        effectAnimation.draw(g, 160 + this.shakeX, 
          140 + this.shakeY, 
          index, 0, 0);
      }
      if (x == 1) {
        this.effectLeftX += 20;
        if (this.effectLeftX >= 80)
          this.effectLeftX = 80;
        effectAnimation.draw(g, this.effectLeftX + this.shakeX, 
          140 + this.shakeY, index, 0, 0);
      }
      if (x == 2) {
        this.effectRightX -= 20;
        if (this.effectRightX <= 240)
          this.effectRightX = 240;
        effectAnimation.draw(g, this.effectRightX + this.shakeX, 
          140 + this.shakeY, index, 0, 0);
      }
      if (x == 3) {
        this.effectLeftX -= 20;
        if (this.effectLeftX <= -100) {
          this.effectLeftX = -100;
          effectDone = true;
        }
        effectAnimation.draw(g, this.effectLeftX + this.shakeX, 
          140 + this.shakeY, index, 0, 0);
      }
      if (x == 4) {
        this.effectRightX += 20;
        if (this.effectRightX >= 380) {
          this.effectRightX = 380;
          effectDone = true;
        }
        effectAnimation.draw(g, this.effectRightX + this.shakeX, 
          140 + this.shakeY, index, 0, 0);
      }
    }
  }

  /**
   * The key value is used directly as the menu page.
   */
  public void onKey(int key) {
    openMenu(key);
  }

  public void drawOverlay(Graphics g, int x, int y, int w, int h)
  {
    this.textRenderer.drawHeaderBars(g, x, y, w, h);
  }

  private final void drawPuzzleOverlay(Graphics g)
  {
    if (this.puzzleActive) {
      drawPuzzleBoard(g);
      Screen.drawYesNoBar(g);
    }
  }

  /**
   * Centres the board at (160, 140) and marks the puzzle as built, so later starts keep the
   * current grid.
   */
  private final void resetCenter() {
    this.puzzleCenterX = 160;
    this.puzzleCenterY = 140;
    this.puzzleStarted = true;
  }

  private void setupLevel(int mapId) {
    switch (mapId)
    {
    case 12:
      puzzleSolution = new int[] { 5, 3, 6, 1, 2, 5, 4 };
    }
  }

  /**
   * idx is raised before it is read, so puzzleSolution[0] is skipped and entries 1 to 6 fill the
   * cells row by row. { 5, 3, 6, 1, 2, 5, 4 } gives row 0 = 3, 6, 1 and row 1 = 2, 5, 4, leaving
   * the wanted item 5 in the middle of row 1.
   */
  private final void buildGrid()
  {
    int idx = 0;
    for (int i = 0; i < gridRows; i++)
      for (int j = 0; j < gridColumns; j++) {
        idx++;
        if (idx < puzzleSolution.length)
          puzzleGrid[i][j] = puzzleSolution[idx];
      }
  }

  /**
   * Board frame 0 is anchored at its bottom centre (0x21). Row 0 items sit 60 pixels above the
   * centre and row 1 items 7 above, 50 pixels apart starting 60 left of centre, anchored
   * bottom-left (0x24). Empty cells are skipped, and cursor frame 66 steps 52 pixels per column
   * and 50 per row.
   */
  private final void drawPuzzleBoard(Graphics g)
  {
    DrawUtil.setLayer(0, 50, 1);

    DrawUtil.setTopLayer(g, 0, 0, 320, 240);
    GameScreen.itemSpriteC.drawFrame(g, this.puzzleCenterX, 
      this.puzzleCenterY, 0, 0, 0x21);

    for (int col = 0; col < puzzleGrid[0].length; col++) {
      for (int row = 0; row < puzzleGrid.length; row++) {
        if (puzzleGrid[0][col] != 0) {
          GameScreen.itemSpriteC.drawFrame(g, this.puzzleCenterX - 
            60 + 50 * col, this.puzzleCenterY - 60, 
            puzzleGrid[0][col], 0, 0x24);
        }
        if (puzzleGrid[1][col] != 0)
        {
          GameScreen.itemSpriteC.drawFrame(g, this.puzzleCenterX - 60 + 50 * col, 
            this.puzzleCenterY - 7, 
            puzzleGrid[1][col], 0, 0x24);
        }
      }
    }

    GameScreen.cursorSprite.drawFrame(g, this.puzzleCenterX - 70 + cursorColumn * 52, this.puzzleCenterY - 
      67 + cursorRow * 50, 66, 0, 0x21);
  }

  /**
   * Loads sprite set 74 if it was freed. The grid is built only on the first start; later starts
   * reuse it, including a grid that a loaded save restored through puzzleStarted. The hover actor
   * stops updating until the board closes.
   */
  private final void startPuzzle()
  {
    if (GameScreen.itemSpriteC == null) {
      GameScreen.itemSpriteC = module.ekernel.sptset.midp2image.Sprite
        .loadSprite("/res/spt.bin", 74, 1);
    }
    if (!this.puzzleActive) {
      if (!this.puzzleStarted) {
        this.puzzleActive = true;
        setupLevel(MapScene.sceneId);
        buildGrid();
      } else {
        this.puzzleActive = true;
      }
      resetCenter();
    }
    getHoverActor().setUpdating(false);
    GameFlow.clearKeyInput();
  }

  /**
   * The menu key shows the dialogTexts entry for the value under the cursor in state 100, after
   * which invoke calls finishPuzzle. The action key closes the board, reactivates info 13, resumes
   * the hover actor and frees sprite set 74.
   */
  private final void updatePuzzle() {
    if (GameFlow.isMenuKey()) {
      spareInt = 100;
      showDialog(0, "", dialogTexts[puzzleGrid[this.cursorRow][this.cursorColumn]], 
        0, 
        0);
      GameFlow.clearKeyInput();
    }
    if (this.puzzleActive) {
      if (GameFlow.isActionPressed()) {
        this.puzzleActive = false;
        findActorInfo(13).activate();
        getHoverActor().setUpdating(true);
        module.ekernel.sptset.midp2image.Sprite.free(74);
        GameScreen.itemSpriteC = null;
        GameFlow.clearKeyInput();
      }
      switch (GameFlow.getKeyCode()) {
      case 1:
        if (this.cursorColumn > 0)
          moveCursor('-');
        break;
      case 2:
        if (this.cursorColumn < cursorLimit - 1)
          moveCursor('+');
        break;
      // Up and down change the row only when the cell in that row and column holds an item.
      case 4:
        if (puzzleGrid[0][this.cursorColumn] != 0)
          this.cursorRow = 0; break;
      case 8:
        if (puzzleGrid[1][this.cursorColumn] != 0)
          this.cursorRow = 1;
        break;
      }GameFlow.clearKeyInput();
    }
  }

  /**
   * Steps right over empty cells by recursion. Example in row 1 after item 5 is taken, { 2, 0, 4
   * }: from column 0 it lands on empty column 1, which is below cursorLimit - 1, so it recurses
   * and stops on column 2. Stepping straight from column 1 onto an empty column 2 instead
   * subtracts 2 and wraps to column 0.
   */
  private void moveRight(int columnIndex)
  {
    this.cursorColumn += 1;
    if (this.cursorColumn > puzzleGrid[0].length - 1) {
      return;
    }
    if (puzzleGrid[this.cursorRow][this.cursorColumn] == 0) if (this.cursorColumn >= columnIndex - 1)
      this.cursorColumn -= columnIndex - 1; else
      moveRight(this.cursorColumn);
  }

  /**
   * Steps left over empty cells by recursion; in row { 2, 0, 4 }, starting from column 2, it lands
   * on empty column 1 and recurses to column 0.
   */
  private void moveLeft(int columnIndex)
  {
    this.cursorColumn -= 1;
    if (this.cursorColumn < 0)
      return;
    if (puzzleGrid[this.cursorRow][this.cursorColumn] == 0) if (this.cursorColumn < 0)
      this.cursorColumn += columnIndex - 1; else
      moveLeft(this.cursorColumn);
  }

  private void moveCursor(char direction)
  {
    switch (direction) {
    case '-':
      moveLeft(cursorLimit);
      break;
    case '+':
      moveRight(cursorLimit);
    }
  }

  private final void drawDialogBg(Graphics g, int y)
  {
    this.textRenderer.drawPanelFrame(g, 0, y, 240 - y);
    g.setClip(0, 0, 320, 240);
    if (this.dialogBox != null)
      this.dialogBox.render(g);
  }

  public final void showDialog(int speakerId, String name, String text, int portraitId, int flags)
  {
    this.dialogBox = TextDialog.getInstance(this);
    this.dialogBox.open(speakerId, name, text, portraitId, flags);
  }

  /**
   * Runs from invoke when the item description shown in state 100 closes. Only the item equal to
   * puzzleSolution[0] is taken: its cell becomes 0 (empty), the cursor steps right with wrap, and
   * flag 9 is marked. onStart then returns to state 0 in every case.
   */
  private final void finishPuzzle() {
    if (puzzleGrid[this.cursorRow][this.cursorColumn] == puzzleSolution[0])
    {
      puzzleGrid[this.cursorRow][this.cursorColumn] = 0;
      stepCursor(cursorLimit);
      this.dialogBox = TextDialog.getInstance(this);
      this.dialogBox.openWithAnimation(71, 3, 
        "获得线索“一小袋面粉”", 20);

      // Flag 9 is one of flags 6 to 11, which updateState checks before starting script (3, 18,
      // 0).
      this.puzzleController.puzzleData.markVisited(9);
    }

    onStart();
  }

  /**
   * After an item is taken, the cursor moves one column right and wraps with cursorLimit 3: column
   * 1 becomes 2, and column 2 becomes 0.
   */
  private final void stepCursor(int columnIndex) {
    this.cursorColumn += 1;
    if (this.cursorColumn >= columnIndex)
      this.cursorColumn = 0;
  }

  /**
   * reloadMap and scrollToward do not move a locked camera until centerOnPlayer unlocks it.
   */
  public void setCameraTarget(int nx, int ny)
  {
    cameraX = nx;
    cameraY = ny;
    this.cameraLocked = true;
  }

  /**
   * Moves the camera toward the explicit target, or else the actor's centre, by at most 10240
   * units (10 pixels) per axis per call, and snaps once closer than that. Example: a target 30
   * pixels away takes two 10-pixel steps and then a snap on the third call. Clamping runs even
   * while the camera is locked.
   */
  public void scrollToward(Actor actor, int widthPx, int heightPx)
  {
    int targetX;
    int targetY;
    if (this.hasTarget) {
      targetX = this.targetX;
      targetY = this.targetY;
    }
    else {
      targetX = actor.centerX(this.viewWidth);
      targetY = actor.centerY(this.viewHeight);
    }
    if (!this.cameraLocked) {
      this.scrollDy = 0;
      this.scrollDx = 0;
      if (cameraX < targetX) {
        if (targetX - cameraX > 10240)
          this.scrollDx = 10240;
        else {
          cameraX = targetX;
        }
      }
      else if (cameraX > targetX) {
        if (cameraX - targetX > 10240)
          this.scrollDx = -10240;
        else {
          cameraX = targetX;
        }
      }
      if (cameraY < targetY) {
        if (targetY - cameraY > 10240)
          this.scrollDy = 10240;
        else {
          cameraY = targetY;
        }
      }
      else if (cameraY > targetY) {
        if (cameraY - targetY > 10240)
          this.scrollDy = -10240;
        else {
          cameraY = targetY;
        }
      }
      cameraX += this.scrollDx;
      cameraY += this.scrollDy;
    }
    clampCamera(widthPx, heightPx);
  }

  /**
   * State 11 shows the inventory panel, which drawState paints and updates.
   */
  public void onStop() {
    spareInt = 11;
  }

  /**
   * Builds actor classes by type and scene. Type 0 is GuardActor2, the class the hover actor is
   * cast to; 4 becomes ViewConeActor in hall scenes; 10 becomes GuardActor outdoors; 16 becomes
   * StealthEscapeScene in room scene 25; 45 is a plain Actor set as GuardActor's target; 78 is
   * ScriptedActor. Every other case is a PatrolActor.
   */
  public Actor create(int type, Animation animSet)
  {
    switch (type) {
    case 0:
      return new GuardActor2(type, animSet);
    case 4:
      if ((MapScene.sceneId == 56) || (MapScene.sceneId == 59) || 
        (MapScene.sceneId == 60))
        return new ViewConeActor(type, animSet);
      return new PatrolActor(type, animSet);
    case 10:
      if (isOutdoorScene())
        return new GuardActor(type, animSet);
      return new PatrolActor(type, animSet);
    case 16:
      if (isRoomScene())
        return new StealthEscapeScene(type, animSet);
      return new PatrolActor(type, animSet);
    case 45:
      Actor actor = new Actor(type, animSet);
      GuardActor.setTarget(actor);
      return actor;
    case 78:
      return new ScriptedActor(type, animSet);
    }
    return new PatrolActor(type, animSet);
  }

  /**
   * Writes progress after the base class and the cell store, in an order that loadSceneId must
   * read back exactly. visited and marked carry their lengths, but the position table, puzzle
   * grid, destinations and slot limits do not, so their sizes must match on load. gameMode and the
   * hover id are shorts, so values above 32767 read back differently. An IOException stops the
   * write midway and is only printed.
   */
  public void saveSceneId(DataOutputStream out) {
    super.saveSceneId(out);

    MapScene.saveStates(out);

    CellStore.save(out);
    try {
      out.writeShort(GameFlow.gameMode);
      out.writeShort(getHoverActor().id);
      out.writeInt(getHoverActor().posX);
      out.writeInt(getHoverActor().posY);
      out.writeInt(getHoverActor().getState());
      for (int i = 0; i < ScriptPlayer.positionTable.length; i++) {
        for (int j = 0; j < ScriptPlayer.positionTable[i].length; j++) {
          out.writeInt(ScriptPlayer.positionTable[i][j]);
        }

      }

      boolean[] visited = PuzzleData2.getVisited();
      out.writeShort(visited.length);
      for (int i = 0; i < visited.length; i++) {
        out.writeBoolean(visited[i]);
      }

      boolean[] marked = PuzzleData2.getMarked();
      out.writeShort(marked.length);
      for (int i = 0; i < marked.length; i++) {
        out.writeBoolean(marked[i]);
      }

      ReasoningPanel.saveEntries(out);

      MessageListPanel.save(out);

      GameMenuScreen.writeSaves(out);

      AbilityPanel.save(out);

      out.writeBoolean(this.puzzleController.isPaused());

      out.writeInt(ScriptPlayer.energy);

      out.writeInt(PuzzleScreen.getInstance().selected);

      out.writeBoolean(this.puzzleStarted);
      for (int i = 0; i < puzzleGrid.length; i++) {
        for (int j = 0; j < puzzleGrid[i].length; j++) {
          out.writeInt(puzzleGrid[i][j]);
        }

      }

      for (int i = 0; i < this.destinationOpen.length; i++) {
        out.writeBoolean(this.destinationOpen[i]);
      }

      out.writeInt(musicIndex);

      out.writeInt(ItemShopPanel.points);

      out.writeInt(ItemShopPanel.spareBatteries);
      for (int i = 0; i < EquipPanel.slotLimits.length; i++) {
        out.writeInt(EquipPanel.slotLimits[i]);
      }

      out.writeBoolean(this.timerActive);

      out.writeInt(this.minutesLeft);

      out.writeInt(this.secondsLeft);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void loadSceneId(DataInputStream in) {
    // restorePending makes the next onSceneLoaded place the hover actor at the saved position and
    // state.
    this.restorePending = true;
    // Flags are cleared before reading, so only the flags saved as set are marked again.
    this.puzzleController.puzzleData.clearFlags();
    super.loadSceneId(in);

    MapScene.loadStates(in);

    CellStore.load(in);
    try {
      GameFlow.gameMode = in.readShort();
      this.savedHoverActorId = in.readShort();
      this.savedX = in.readInt();
      this.savedY = in.readInt();
      this.savedState = in.readInt();
      for (int i = 0; i < ScriptPlayer.positionTable.length; i++) {
        for (int j = 0; j < ScriptPlayer.positionTable[i].length; j++) {
          ScriptPlayer.positionTable[i][j] = in.readInt();
        }

      }

      // Visited flags are applied by index through markVisited, while the marked flags replace the
      // whole set through setMarked.
      int visitedSize = in.readShort();
      for (int i = 0; i < visitedSize; i++) {
        if (in.readBoolean()) this.puzzleController.puzzleData.markVisited(i);
      }
      int markedSize = in.readShort();
      boolean[] marked = new boolean[markedSize];
      for (int i = 0; i < markedSize; i++) {
        marked[i] = in.readBoolean();
      }
      this.puzzleController.puzzleData.setMarked(marked);

      ReasoningPanel.loadEntries(in);

      MessageListPanel.load(in);

      GameMenuScreen.readSaves(in);

      AbilityPanel.load(in);

      this.puzzleController.setPaused(in.readBoolean());

      ScriptPlayer.energy = in.readInt();

      PuzzleScreen.getInstance().selected = in.readInt();

      this.puzzleStarted = in.readBoolean();
      for (int i = 0; i < puzzleGrid.length; i++) {
        for (int j = 0; j < puzzleGrid[i].length; j++) {
          puzzleGrid[i][j] = in.readInt();
        }

      }

      for (int i = 0; i < this.destinationOpen.length; i++) {
        this.destinationOpen[i] = in.readBoolean();
      }

      musicIndex = in.readInt();

      ItemShopPanel.points = in.readInt();

      ItemShopPanel.spareBatteries = in.readInt();
      for (int i = 0; i < EquipPanel.slotLimits.length; i++) {
        EquipPanel.slotLimits[i] = in.readInt();
      }

      this.timerActive = in.readBoolean();

      this.minutesLeft = in.readInt();

      this.secondsLeft = in.readInt();

      // Restarts the countdown clock, so time that passed while the game was saved is not taken
      // off secondsLeft.
      this.startMillis = System.currentTimeMillis();
      this.elapsedSeconds = 0;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * New-game reset of story flags, the position table, destinations, the puzzle, the panels and
   * sneaking; afterwards entry 1 is the only open destination, as in the field's start value.
   */
  public void resetProgress() {
    this.puzzleController.puzzleData.clearFlags();

    ScriptPlayer.loadPositions(0);

    for (int i = 0; i < this.destinationOpen.length; i++) {
      if (i == 1)
        this.destinationOpen[i] = true;
      else {
        this.destinationOpen[i] = false;
      }
    }

    this.puzzleStarted = false;

    GameFlow.unloadAnimPending = true;

    ReasoningPanel.entries.removeAllElements();
    ReasoningPanel.values.removeAllElements();

    AbilityPanel.clearAll();

    MessageListPanel.clearAll();

    GameMenuScreen.clearSaves();

    GuardActor2.setSneaking(false);
    this.alarmDone = false;
    this.introDone = false;
  }

  /**
   * Called on a new game before scene 1 loads. Clears what an earlier run leaves behind that
   * resetProgress and the caller do not: the 4:59 countdown and the per-scene records a loaded
   * save put in MapScene.savedStates.
   */
  public void clearSession() {
    this.timerActive = false;
    this.elapsedSeconds = 0;
    MapScene.savedStates.clear();
  }

  /**
   * The outdoor, room (25) and hall (56, 59, 60) sets do not overlap; isNormalScene is every scene
   * outside all three.
   */
  public boolean isOutdoorScene() {
    return 
      (MapScene.sceneId == 50) || (MapScene.sceneId == 51) || 
      (MapScene.sceneId == 52) || (MapScene.sceneId == 53) || 
      (MapScene.sceneId == 54) || (MapScene.sceneId == 55) || 
      (MapScene.sceneId == 57) || (MapScene.sceneId == 58) || 
      (MapScene.sceneId == 61) || (MapScene.sceneId == 62);
  }

  public boolean isRoomScene() {
    return MapScene.sceneId == 25;
  }
  public boolean isNormalScene() {
    return (!isOutdoorScene()) && (!isRoomScene()) && 
      (MapScene.sceneId != 56) && (MapScene.sceneId != 59) && 
      (MapScene.sceneId != 60);
  }
  public boolean isHallScene() {
    return (MapScene.sceneId == 56) || (MapScene.sceneId == 59) || (MapScene.sceneId == 60);
  }

  public void loseEnergy()
  {
    this.puzzleController.adjustValue(0, 1);
  }

  /**
   * At 0 or below, updateState shows the retry dialog.
   */
  public boolean isOutOfEnergy() {
    return ScriptPlayer.energy <= 0;
  }

  public boolean isMinigameActive() {
    return this.minigameActive;
  }

  public void startMinigame() {
    this.minigameActive = true;
  }

  public void stopMinigame() {
    this.minigameActive = false;
  }

  /**
   * 163840 and 122880 are 160 and 120 pixels in the camera's 10-bit fixed point, half of the 320
   * by 240 screen, so the target sits at the screen centre. The camera stays locked, unlike in
   * centerOnPlayer.
   */
  public void centerOnTarget()
  {
    setCameraTarget(GuardActor.target.posX - 163840, GuardActor.target.posY - 
      122880);
    setFocusActor(GuardActor.target);
    MapScene.map.resetCache();
  }

  /**
   * After the same placement, centerOn takes over and the camera is unlocked, so scrolling follows
   * the hover actor again.
   */
  public void centerOnPlayer() {
    setCameraTarget(getHoverActor().posX - 163840, getHoverActor().posY - 
      122880);
    setFocusActor(getHoverActor());
    centerOn(this.focusActor, getMapWidth(), getMapHeight());
    this.cameraLocked = false;
    MapScene.map.resetCache();
  }

  // Keeps at most four puzzle tables loaded; the oldest is unloaded when a new one is needed.
  public static DataTable loadPuzzle(int sceneId) {
    // Scans from the last slot. A matching id is moved to the last slot without reloading.
    // Otherwise at the first -1 met from the end the later ids shift down, the id goes in the last
    // slot and its file is loaded. When all four
    // slots hold other ids, slot 0's table has its items cleared and the rest shift down. Example:
    // { 3, 7, 9, 12 } asked for 7 becomes { 3, 9, 12, 7 }; then asked for 5 it clears table 3 and
    // becomes { 9, 12, 7, 5 }.
    int j = recentPuzzles.length;
    int i;
    for (i = j - 1; i >= 0; i--)
    {
      if (recentPuzzles[i] == sceneId) {
        for (int k = i + 1; k < j; k++)
          recentPuzzles[(k - 1)] = recentPuzzles[k];
        recentPuzzles[(j - 1)] = sceneId;

        break;
      }
      if (recentPuzzles[i] == -1) {
        for (int k = i + 1; k < j; k++)
          recentPuzzles[(k - 1)] = recentPuzzles[k];
        recentPuzzles[(j - 1)] = sceneId;
        loadPuzzleFile(sceneId);

        return DataTable.tables[sceneId];
      }
    }

    // i is below zero only when the scan found neither the id nor a free slot.
    if (i < 0) {
      DataTable.tables[recentPuzzles[0]].getItems().removeAllElements();

      for (int k = 1; k < j; k++)
        recentPuzzles[(k - 1)] = recentPuzzles[k];
      recentPuzzles[(j - 1)] = sceneId;
      loadPuzzleFile(sceneId);
    }
    return DataTable.tables[sceneId];
  }

  /**
   * The scene id is both part of the resource name and the slot in DataTable.tables.
   */
  public static void loadPuzzleFile(int sceneId) {
    DataTable.load("/res/Adjudgment" + sceneId + ".xaz", sceneId);
  }

  static {
    lastState = 0;

    playerStage = 0;

    hintLevel = 0;

    pendingActors = new Vector(100);

    actorPool = new Vector(100);

    // Cursor sprite frames for the left and right soft keys in drawSoftKeys.
    actionButtonIds = new int[] { 21, 22 };

    // Indexed by scene id for drawTitle; empty strings give no title.
    locationNames = new String[] { "", "教室 2-5", "教室 3-2", "教室 1-6", "教室 2-1", 
      "化学实验室", "教学楼 2 楼东", "教学楼3楼东", 
      "教学楼 1 楼东", "教学楼 2 楼西", "教学楼3楼西", 
      "教学楼 1 楼西", "化学教师办公室", 
      "主任办公室", "教务楼", "档案馆 2 楼", 
      "档案馆 1 楼", "新教学楼1楼", "接待室", 
      "陈列室", "教学楼下", "教学楼侧", "教务楼下", 
      "档案馆楼下", "新教学楼前广场", 
      "新教学楼花园", "新教学楼广场外", 
      "新教学楼下", "", "", "地下 1", "地下 2", "地下 3", 
      "地下 4", "", "", "", "", "", "", "医院病房", "某房间", "", "", "", "", 
      "", "", "", "", "教学楼 1 楼东", "教学楼 1 楼西", 
      "教学楼 2 楼东", "教学楼 2 楼西", 
      "教学楼 3 楼东", "教学楼 3 楼西", "学生会仓库", 
      "新教学楼前广场", "新教学楼下", "某仓库", 
      "某仓库", "新教学楼前广场2", 
      "新教学楼前广场 3 " };

    mapImage = null;
    destinationIndex = 1;

    lastScene = null;

    // Indexed by puzzle cell value; entry 5 describes the item that finishPuzzle accepts.
    dialogTexts = new String[] { "", "这是一个普通的瓶子", "这是一个普通的瓶子", 
      "这只是个普通的瓶子", "这是一个普通的杯子", 
      "这个袋子……里面装的是面粉？怎么会有这个东西？我先拿着吧……", 
      "这是一本普通的书" };

    // Number of columns the puzzle cursor moves within, equal to gridColumns.
    cursorLimit = 3;

    firstRun = true;
    // Zero-filled here; the constructor then marks all four slots -1.
    recentPuzzles = new int[4];
  }
}
