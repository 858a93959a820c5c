/*
 * Interprets a scene script of text lines, each naming one of the commands in commandNames and its
 * arguments, and drives dialogue, camera, actors, effects and answer checks in the campus scene
 * from it. getInstance creates the shared player on first use, and startScene or jumpToPosition
 * loads a LevelEntry and runs its first line. update is then called each frame: when waiting is
 * set it moves to the next line and runs that line's handler through executeCommand; otherwise
 * updateCommand polls whether the current command has finished. The parsed arguments, the script,
 * the event headers, the fail target and the sync counters are static, so every ScriptPlayer, the
 * sync block's sub-players included, reads and overwrites the same copies. paint draws what the
 * current command shows, and the dialog, overlay and selection menu report back through invoke,
 * onFinish and onValue.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.input.Input;
import module.ekernel.map.mutilayers.MultiLayerMap;
import app.extend.game.CampusScene;
import app.extend.game.GameFlow;
import app.extend.game.GameScreen;
import app.extend.game.GuardActor;
import app.extend.game.GuardActor2;
import app.extend.game.PatrolActor;
import app.extend.game.PlayerState;
import app.extend.game.ScreenEffects;
import app.extend.game.ScriptedActor;
import app.extend.gameUI.AbilityPanel;
import app.extend.gameUI.EquipPanel;
import app.extend.gameUI.MainMenu;
import pzg.extend.gameUtil.AnimationOverlay;
import pzg.extend.gameUtil.CellStore;
import pzg.extend.gameUtil.DrawUtil;
import pzg.extend.gameUtil.FinishListener;
import pzg.extend.gameUtil.SelectionMenu;
import pzg.extend.gameUtil.TextDialog;
import rpg.basic.actor.Actor;
import rpg.basic.gameUtil.Callback;
import rpg.basic.gameUtil.GraphicsUtil;
import rpg.basic.gameUtil.Listener;

public class ScriptPlayer
  implements Callback, FinishListener, Listener {
   /**
    * Font.getFont(0, 0, 8) is the MIDP system face in plain style at small size; setTextArea takes
    * its line height and bubble offsets from this font.
    */
   private Font font = Font.getFont(0, 0, 8);
   private static ScriptPlayer instance = null;
   public PuzzleData2 puzzleData;
   public TextTable textTable;
   public static PuzzleCatalog abilityCatalog;
   private static PuzzleListener screen;
   DataTable gameData;
   /**
    * sceneGroup is static and picks which DataTable loadScene fetches, while sceneIndex and
    * lineIndex belong to each player; loadedGroup records the group gameData holds, so a group is
    * loaded again only when it changes.
    */
   public static int sceneGroup = 0;
   public int sceneIndex = 0;
   public int lineIndex = 0;
   private static int loadedGroup = 0;
   public int lineCount;
   public static Vector sceneList = new Vector(100);
   public static LevelEntry currentScene = null;
   public static int sceneType;
   /**
    * events holds one PuzzleHeader per script line, and prepareEvent reads it at lineIndex, so it
    * needs an entry for every line that is reached.
    */
   public static Vector events = new Vector(100);
   public static PuzzleHeader currentHeader = null;
   public static TextBlock script = null;
   /**
    * One row per character slot, holding group, scene and line in columns 0, 1 and 2;
    * jumpToPosition starts a scene from the row it is given.
    */
   public static int[][] positionTable = null;
   private int maxRetries = 3;
   protected int textX;
   public int textY;
   protected int textWidth;
   public int textHeight;
   public int bubbleX;
   public int bubbleY;
   private int lineHeight;
   private int bubbleInset;
   private int bubbleBaseY;
   public String speakerName;
   private int portraitAction;
   private int portraitPos;
   private int portraitAnim;
   private int bubbleMaxWidth;
   public static boolean skipFlag = false;
   public boolean advanced = false;
   public boolean cancelled = false;
   public int savedScene;
   public int savedLine;
   public int savedLineCount;
   private int requiredId;
   private int panelPage;
   private int successScene;
   private int successLine;
   /**
    * Unlike the success and cancel targets these two are static, so every player shares the fail
    * target written last, whether it came from a clue command or from an event header.
    */
   private static int failScene;
   private static int failLine;
   private int cancelScene;
   private int cancelLine;
   public int color1;
   public int color2;
   private boolean[] flags = new boolean[24];
   public TextDialog dialog;
   private boolean paused;
   private boolean toolHudVisible;
   int flagMode;
   int flagValue;
   int flagMode2;
   int flagValue2;
   private boolean branchActive;
   Animation animation;
   int animFrame;
   public static PuzzleSet puzzleSet;
   /**
    * energy runs from 0 to 10 and barWidth is its drawn width at 9 pixels per point, so 0 to 90;
    * drawEnergyBar moves barWidth one pixel per call toward 9 * energy.
    */
   public static int energy = 10;
   private static int barWidth = 9 * energy;
   private Actor actor;
   private int actorMode;
   private int camX;
   private int camY;
   private int focusMode;
   private int spawnsActor;
   private int animKind;
   private int animStep;
   private int animIndex;
   private int animX;
   private int animY;
   public boolean energyBarShown;
   /**
    * Sync state is static: an opening sync line resets it, handleSyncCommand fills subScriptList,
    * and updateCommand counts finished sub-players in subScriptsFinished until that equals
    * subScriptCount.
    */
   private static boolean syncing;
   private static Vector subScriptList;
   private static int subScriptCount;
   private static boolean subScriptsDone;
   private static int subScriptsFinished;
   private boolean subDone;
   /**
    * Parallel arrays for the options opened by handleOptionsCommand, indexed by the position that
    * onValue receives.
    */
   private int[] choiceIds;
   private String[] choiceTexts;
   private int[] choiceScenes;
   private int[] choiceLines;
   private SelectionMenu options;
   private int waitCount;
   private boolean overlayOn;
   private int overlayFrame;
   private Animation overlayAnim;
   private boolean barAnimating;
   private boolean barIncreasing;
   private boolean barDecreasing;
   public boolean timeUp;
   public int timeLeft;
   private long startTime;
   private boolean timerPaused = false;
   public boolean timerDone;
   private int speakerId;
   public boolean sceneEnding;
   private int textMode;
   private String textContent;
   /**
    * The index of a name here is the commandType that parseLine assigns and that executeCommand,
    * updateCommand and paint switch on. Lines match by exact name, so the order of this array
    * fixes the meaning of every type number.
    */
   public static final String[] commandNames = new String[]{
      "\u663e\u793a\u5bf9\u8bdd",
      "\u663e\u793a\u4fe1\u606f",
      "\u961f\u4f0d\u7ba1\u7406",
      "\u589e\u51cf\u9053\u5177",
      "\u589e\u51cf\u7ebf\u7d22",
      "\u589e\u51cf\u4fe1\u5fc3",
      "\u663e\u793a\u8868\u60c5",
      "\u7b49\u5f85",
      "\u58f0\u97f3\u64ad\u653e",
      "\u58f0\u97f3\u505c\u6b62",
      "\u5267\u60c5\u503c\u64cd\u4f5c",
      "\u573a\u666f\u8f6c\u6362",
      "\u89d2\u8272\u79fb\u52a8",
      "\u751f\u6210\u52a8\u753b",
      "\u64cd\u4f5c\u52a8\u753b",
      "\u7279\u6b8a\u6548\u679c",
      "\u7126\u70b9\u79fb\u52a8",
      "\u7126\u70b9\u9501\u5b9a",
      "\u7126\u70b9\u89e3\u9501",
      "AI\u63a7\u5236",
      "IF\u8bed\u53e5",
      "WHILE\u8bed\u53e5",
      "\u540c\u6b65\u8bed\u53e5",
      "GOTO\u8bed\u53e5",
      "\u663e\u793a\u9009\u9879",
      "\u6a21\u5f0f\u5f00\u5173",
      "\u83b7\u5f97\u8d44\u6599",
      "\u53d8\u66f4\u5bf9\u8bdd",
      "\u56fe\u7247\u5f00\u5173",
      "\u663e\u793a\u7ebf\u7d22",
      "\u663e\u793a\u6587\u5b57", };
   /**
    * Starts at -1, which no switch handles, until the first line is parsed. A line whose name
    * matches no entry keeps the previous type and arguments.
    */
   public int commandType = -1;
   public int commandPos = -1;
   public String currentLine;
   public String commandArgs;
   /**
    * Starts true, so update does nothing until startScene or jumpToPosition clears it.
    */
   public boolean sceneDone = true;
   public boolean waiting;
   /**
    * Static and replaced by every parseLine, sub-players included, so a handler reads it while its
    * own line is current.
    */
   public static String[] args;
   private AnimationOverlay overlay;
   private PatrolActor subject;

   /**
    * Loads the puzzle data, the text table and the static ability catalog from the same resource
    * path. An IOException is printed, and any of the three not yet built stays null.
    */
   private ScriptPlayer() {
      try {
         this.puzzleData = new PuzzleData2(getResourcePath());
         this.textTable = new TextTable(getResourcePath());
         abilityCatalog = new PuzzleCatalog(getResourcePath());
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public static ScriptPlayer getInstance() {
      if (instance == null) {
         instance = new ScriptPlayer();
      }

      return instance;
   }

   public static String getResourcePath() {
      return "/res/p.bin";
   }

   /**
    * The DataTable is fetched only when none is held or sceneGroup differs from the group loaded
    * last; otherwise the cached sceneList is reused. The LevelEntry at sceneIndex then gives the
    * scene kind, the per-line event headers and the script text, and lineCount is set from the
    * script's count.
    */
   public void loadScene() throws IOException {
      if (this.gameData == null || sceneGroup != loadedGroup) {
         this.gameData = CampusScene.loadPuzzle(sceneGroup);
         loadedGroup = sceneGroup;
         sceneList = this.gameData.getItems();
      }

      currentScene = (LevelEntry)sceneList.elementAt(this.sceneIndex);
      sceneType = currentScene.kind;
      events = currentScene.getEntries();
      script = currentScene.getExtra();
      this.lineCount = script.count;
   }

   /**
    * A negative group keeps the current sceneGroup, which every jump and answer check inside a
    * script relies on by passing -1. The line at lineIndex is parsed and run at once and its
    * header is loaded after it. A load failure is printed, and the line is then read from whatever
    * script is already held.
    */
   public void startScene(int group, int scene, int line) {
      if (group >= 0) {
         sceneGroup = group;
      }

      this.sceneIndex = scene;
      this.lineIndex = line;

      try {
         this.loadScene();
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.sceneDone = false;
      this.currentLine = script.strings[this.lineIndex];
      this.parseLine(this.currentLine);
      this.executeCommand();
      this.prepareEvent();
   }

   /**
    * 23 rows of three ints, all zero until loadPositions or a position-table command fills them.
    */
   public static void initPositionTable() {
      positionTable = new int[23][3];
   }

   public void jumpToPosition(int slot, int option) {
      // As for hotspots (CampusScene.onActorContact), nothing restarts while a scene runs: the
      // select key that turns a page would otherwise start the conversation over.
      if (!this.sceneDone) return;
      // Unlike startScene, the group here always comes from the table row as well.
      sceneGroup = positionTable[slot][0];
      this.sceneIndex = positionTable[slot][1];
      this.lineIndex = positionTable[slot][2];

      try {
         this.loadScene();
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.sceneDone = false;
      this.currentLine = script.strings[this.lineIndex];
      this.parseLine(this.currentLine);
      this.executeCommand();
      this.prepareEvent();
      // After the first line has run, the focus actor's state is reset.
      CampusScene.getInstance().getFocusActor().resetState();
   }

   // Two comparisons of a value, each as (enabled, operator, target), joined by AND (0) or OR (1).
   private boolean checkCondition(int offset, int value) {
      int enabled1 = Integer.parseInt(args[offset + 0]);
      int operator1 = Integer.parseInt(args[offset + 1]);
      int target1 = Integer.parseInt(args[offset + 2]);
      int enabled2 = Integer.parseInt(args[offset + 3]);
      int operator2 = Integer.parseInt(args[offset + 4]);
      int target2 = Integer.parseInt(args[offset + 5]);
      int combine = Integer.parseInt(args[offset + 6]);
      boolean first = this.compareValues(enabled1, operator1, value, target1);
      boolean second = this.compareValues(enabled2, operator2, value, target2);
      // The second comparison counts only when both are enabled. With only the second enabled, or
      // with a combine code other than 0 or 1, the result is false. Example: enabled1 1, operator
      // 0, target 5 and value 7 give 7 > 5, true, which is returned as is when enabled2 is 0.
      if (this.isFlagSet(enabled1) && this.isFlagSet(enabled2)) {
         switch (combine) {
            case 0:
               return first && second;
            case 1:
               return first || second;
         }
      } else if (this.isFlagSet(enabled1)) {
         return first;
      }

      return false;
   }

   /**
    * Same seven-argument layout as checkCondition, but each target is an item id tested with
    * puzzleData.isMarked; operator 1 asks that the item be marked and 3 that it not be.
    */
   private boolean checkFlagCondition(int offset) {
      int enabled1 = Integer.parseInt(args[offset + 0]);
      int operator1 = Integer.parseInt(args[offset + 1]);
      int id1 = Integer.parseInt(args[offset + 2]);
      int enabled2 = Integer.parseInt(args[offset + 3]);
      int operator2 = Integer.parseInt(args[offset + 4]);
      int id2 = Integer.parseInt(args[offset + 5]);
      int combine = Integer.parseInt(args[offset + 6]);
      boolean first = this.checkFlagValue(enabled1, operator1, this.puzzleData.isMarked(id1));
      boolean second = this.checkFlagValue(enabled2, operator2, this.puzzleData.isMarked(id2));
      if (this.isFlagSet(enabled1) && this.isFlagSet(enabled2)) {
         switch (combine) {
            case 0:
               return first && second;
            case 1:
               return first || second;
         }
      } else if (this.isFlagSet(enabled1)) {
         return first;
      }

      return false;
   }

   /**
    * Only enabled 1 can give true: operator 1 returns the value itself and operator 3 its
    * negation. Any other operator reaches the default case and gives false.
    */
   private boolean checkFlagValue(int enabled, int operator, boolean value) {
      switch (enabled) {
         case 0:
            return false;
         case 1:
            switch (operator) {
               case 1:
                  if (value) {
                     return true;
                  }

                  return false;
               case 3:
                  if (value) {
                     return false;
                  }

                  return true;
            }
         default:
            return false;
      }
   }

   /**
    * Clue form of checkFlagCondition: ids are tested with puzzleData.isVisited, the set that
    * handleClueCommand marks.
    */
   private boolean checkVarCondition(int offset) {
      int enabled1 = Integer.parseInt(args[offset + 0]);
      int operator1 = Integer.parseInt(args[offset + 1]);
      int id1 = Integer.parseInt(args[offset + 2]);
      int enabled2 = Integer.parseInt(args[offset + 3]);
      int operator2 = Integer.parseInt(args[offset + 4]);
      int id2 = Integer.parseInt(args[offset + 5]);
      int combine = Integer.parseInt(args[offset + 6]);
      boolean first = this.checkFlagValue(enabled1, operator1, this.puzzleData.isVisited(id1));
      boolean second = this.checkFlagValue(enabled2, operator2, this.puzzleData.isVisited(id2));
      if (this.isFlagSet(enabled1) && this.isFlagSet(enabled2)) {
         switch (combine) {
            case 0:
               return first && second;
            case 1:
               return first || second;
         }
      } else if (this.isFlagSet(enabled1)) {
         return first;
      }

      return false;
   }

   /**
    * True only for exactly 1; 0 and every other value count as off.
    */
   private boolean isFlagSet(int flag) {
      if (flag == 0) {
         return false;
      } else {
         return flag == 1;
      }
   }

   /**
    * Operators compare value against target: 0 greater than, 1 equal, 2 less than, 3 not equal. A
    * disabled check or an unknown operator gives false.
    */
   private boolean compareValues(int enabled, int operator, int value, int target) {
      switch (enabled) {
         case 0:
            return false;
         case 1:
            switch (operator) {
               case 0:
                  return value > target;
               case 1:
                  return value == target;
               case 2:
                  return value < target;
               case 3:
                  return value != target;
               default:
                  return false;
            }
         default:
            return false;
      }
   }

   /**
    * args[0] and args[1] are passed as the first two integers and args[2] as the text.
    * updateCommand has no case for type 1, so this line ends only when invoke sets waiting for
    * type 1.
    */
   private void handleInfoCommand() {
      this.dialog = TextDialog.getInstance(this);
      this.dialog.openWithAnimation(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], 20);
   }

   private void handleClueCommand() {
      int id = Integer.parseInt(args[0]);
      // args[1] of 1 gains the clue; any other value removes it from the visited set.
      if (Integer.parseInt(args[1]) == 1) {
         // Clue ids up to 49 are added silently. Above that the name and pairing value go to the
         // reasoning panel, and of those only 53 is also added.
         if (id <= 49) {
            this.puzzleData.markVisited(id);
         } else {
            if (id == 53) {
               this.puzzleData.markVisited(id);
            }

            CampusScene.getInstance().inventoryPanel.addEntry(this.puzzleData.getLabel(id));
            CampusScene.getInstance().inventoryPanel.addValue(this.puzzleData.getSecondValue(id) + "");
         }
      } else {
         this.puzzleData.unmarkVisited(id);
      }
   }

   /**
    * args[1] of 1 marks the item as held and any other value unmarks it; checkFlagCondition and
    * checkToolAnswer read this marked state.
    */
   private void handleItemCommand() {
      int id = Integer.parseInt(args[0]);
      if (Integer.parseInt(args[1]) == 1) {
         this.puzzleData.markMarked(id);
      } else {
         this.puzzleData.unmarkMarked(id);
      }
   }

   private void handleIfCommand() {
      // Argument layout: 0..6 test GameFlow.gameMode, 7..13 test held items, 14..20 test clues,
      // and 21..23 give the else jump. The first group with an enabled flag decides, and later
      // groups are not tried.
      if (Integer.parseInt(args[0]) == 0 && Integer.parseInt(args[3]) == 0) {
         // The item group is taken when args[7] or args[10] is nonzero. The clue group is taken
         // when args[14] or args[17] is nonzero. With no group enabled the test is false, as a
         // disabled check is everywhere.
         if (Integer.parseInt(args[7]) == 0 && Integer.parseInt(args[10]) == 0) {
            if (Integer.parseInt(args[14]) != 0 || Integer.parseInt(args[17]) != 0) {
               if (this.checkVarCondition(14)) {
                  // A true test sets waiting, so update runs the next line, the body of the IF; a
                  // false one goes to advanceScript for the else jump.
                  this.waiting = true;
               } else {
                  this.advanceScript();
               }
            } else {
               this.advanceScript();
            }
         } else if (this.checkFlagCondition(7)) {
            this.waiting = true;
         } else {
            this.advanceScript();
         }
      } else if (this.checkCondition(0, GameFlow.gameMode)) {
         // When the gameMode test passes, the hover actor state and the key input are also reset,
         // which the item and clue tests do not do.
         this.waiting = true;
         CampusScene.getInstance().getHoverActor().resetState();
         GameFlow.clearKeyInput();
      } else {
         this.advanceScript();
      }
   }

   /**
    * Handles a false IF. With args[21] at 1, lineIndex becomes args[23] and waiting is set, so
    * update's nextLine runs the line after it: an else line of 12 resumes at 13. An else line at
    * or past the last script index, or no else jump at all, ends the scene and calls
    * screen.onStart. The jump changes only lineIndex inside the current script.
    */
   private void advanceScript() {
      if (Integer.parseInt(args[21]) == 1) {
         int elseScene = Integer.parseInt(args[22]);
         int elseLine = Integer.parseInt(args[23]);
         if (elseLine >= script.strings.length - 1) {
            this.waiting = false;
            this.sceneDone = true;
            screen.onStart();
         } else {
            this.waiting = true;
            this.lineIndex = elseLine;
         }
      } else {
         this.waiting = false;
         this.sceneDone = true;
         screen.onStart();
      }
   }

   /**
    * Two switches, each a (mode, value) pair. When the first has mode 1, the pulse animation plays
    * sequence 0 for value 1 or sequence 1 for value 0, and onFinish then sets paused to true or
    * false to match. The second shows (1) or hides (0) the tool HUD at once. A mode other than 1
    * leaves that switch as it was.
    */
   private void handleFlagCommand() {
      this.flagMode = Integer.parseInt(args[0]);
      this.flagValue = Integer.parseInt(args[1]);
      this.flagMode2 = Integer.parseInt(args[2]);
      this.flagValue2 = Integer.parseInt(args[3]);
      if (this.flagMode == 1 && this.flagValue == 1) {
         this.playAnimation(GameScreen.pulseAnim, 0, false);
      } else if (this.flagMode == 1 && this.flagValue == 0) {
         this.playAnimation(GameScreen.pulseAnim, 1, false);
      }

      if (this.flagMode2 == 1 && this.flagValue2 == 1) {
         this.toolHudVisible = true;
      } else if (this.flagMode2 == 1 && this.flagValue2 == 0) {
         this.toolHudVisible = false;
      }
   }

   public boolean isPaused() {
      return this.paused;
   }

   public void setPaused(boolean paused) {
      this.paused = paused;
   }

   /**
    * args[1] of 1 passes a loop value of 1 and anything else passes -1. Sound is switched on at
    * the current volume before playing, and the id is kept in CampusScene.musicIndex.
    */
   private void handleMusicCommand() {
      int soundId = Integer.parseInt(args[0]);
      int loop;
      if (Integer.parseInt(args[1]) == 1) {
         loop = 1;
      } else {
         loop = -1;
      }

      CampusScene.musicIndex = soundId;
      GameFlow.getInstance();
      GraphicsUtil.setSoundOn(true, GameScreen.volumeLevel);
      GraphicsUtil.playMusic(soundId, loop);
   }

   private void stopSound() {
      GraphicsUtil.toggleSound(0);
      GraphicsUtil.stopMusic();
   }

   /**
    * Fills one row of positionTable from the args[1]-th entry of a character. Here args[0] serves
    * as both the position in puzzleSet.getCharacters() and the table row, whereas loadPositions
    * uses each character's getSlot() as the row.
    */
   private void loadPositionTable() {
      int slot = Integer.parseInt(args[0]);
      int index = Integer.parseInt(args[1]);
      positionTable[slot][0] = ((ItemRecord)((StageInfo)puzzleSet.getCharacters().elementAt(slot)).getEntries().elementAt(index)).getGroup();
      positionTable[slot][1] = ((ItemRecord)((StageInfo)puzzleSet.getCharacters().elementAt(slot)).getEntries().elementAt(index)).getScene();
      positionTable[slot][2] = ((ItemRecord)((StageInfo)puzzleSet.getCharacters().elementAt(slot)).getEntries().elementAt(index)).getLine();
   }

   private void handleShowCluesCommand() {
      // The line count, scene and line are saved before the panel switch.
      this.savedLineCount = this.lineCount;
      this.savedScene = this.sceneIndex;
      this.savedLine = this.lineIndex;
      this.panelPage = Integer.parseInt(args[0]);
      this.requiredId = Integer.parseInt(args[1]);
      this.successScene = Integer.parseInt(args[2]);
      this.successLine = Integer.parseInt(args[3]);
      failScene = Integer.parseInt(args[4]);
      failLine = Integer.parseInt(args[5]);
      // The panel index is panelPage - 1, except 3, which is passed unchanged. So both 3 and 4
      // open panel 3.
      if (this.panelPage == 3) {
         screen.onKey(this.panelPage);
      } else {
         screen.onKey(this.panelPage - 1);
      }

      MainMenu.pageOpen = false;
      MainMenu.active = false;
   }

   /**
    * args[0] picks the target and args[1] the index: 0 adds a message from puzzleSet, 1 adds a
    * save entry with the table's second text before its first, and 3 gives the status panel an
    * item. Kind 2 and other values do nothing.
    */
   private void handleObtainCommand() {
      int kind = Integer.parseInt(args[0]);
      int id = Integer.parseInt(args[1]);
      if (kind == 0) {
         CampusScene.getInstance().infoPanel.addMessage(((NameEntry)puzzleSet.getMessages().elementAt(id)).getFirst(), ((NameEntry)puzzleSet.getMessages().elementAt(id)).getSecond());
      } else if (kind == 1) {
         CampusScene.getInstance().panelMenu.addSave(this.textTable.getSecondText(id), this.textTable.getFirstText(id));
      } else if (kind == 3) {
         CampusScene.getInstance().statusPanel.addItem(id);
      }

   }

   /**
    * startScene parses and runs the target line straight away and replaces commandType, so
    * updateCommand then polls the target's command rather than the jump.
    */
   private void handleJumpCommand() {
      int scene = Integer.parseInt(args[0]);
      int line = Integer.parseInt(args[1]);
      this.startScene(-1, scene, line);
   }

   /**
    * Loads the event header for the current line. Only in KIND_MULTI scenes does it arm the branch
    * keys and copy the answer id and the success and fail targets that the answer checks use; a
    * header that is not single choice also gives the cancel target onFinish jumps to. Other scene
    * kinds leave the earlier targets in place.
    */
   public void prepareEvent() {
      currentHeader = (PuzzleHeader)events.elementAt(this.lineIndex);
      if (sceneType == LevelEntry.KIND_MULTI) {
         this.branchActive = true;
         if (currentHeader.isSingleChoice()) {
            this.requiredId = currentHeader.getRequiredId();
            this.successScene = currentHeader.getSuccessScene();
            this.successLine = currentHeader.getSuccessLine();
            failScene = currentHeader.getFailScene();
            failLine = currentHeader.getFailLine();
         } else {
            this.requiredId = currentHeader.getRequiredId();
            this.successScene = currentHeader.getSuccessScene();
            this.successLine = currentHeader.getSuccessLine();
            failScene = currentHeader.getFailScene();
            failLine = currentHeader.getFailLine();
            this.cancelScene = currentHeader.getCancelScene();
            this.cancelLine = currentHeader.getCancelLine();
         }
      }

   }

   public void handleKeyInput() {
      int key = this.getKeyPressed();
      // Both keys act only while branchActive. playAnimation clears it, so one press is taken per
      // animation, and the outcome is applied in onFinish.
      if (sceneType == LevelEntry.KIND_MULTI && key == 131072 && this.branchActive) {
         // Key code 131072 advances: it sets the skip, plays flash sequence 1, and leaves onFinish
         // to call screen.onKey(0).
         skipFlag = true;
         this.advanced = true;
         this.playAnimation(GameScreen.flashAnim, 1, true);
         this.clearKeyState();
      }

      if (sceneType == LevelEntry.KIND_MULTI && key == 32768 && this.branchActive) {
         // Key code 32768 cancels: flash sequence 0 plays, the dialog text is hidden, and onFinish
         // restarts at the header's cancel target.
         this.cancelled = true;
         skipFlag = true;
         this.playAnimation(GameScreen.flashAnim, 0, true);
         this.clearKeyState();
      }

   }

   /**
    * Draws the portrait on every call, and the background, name and text only while a dialog is
    * open.
    */
   public void drawHud(Graphics g, int x, int y) {
      int offsetX = -25;
      int offsetY = -19;
      screen.drawPortrait(g, this.portraitAnim, this.portraitAction, this.portraitPos);
      if (this.dialog != null) {
         screen.drawBackground(g);
         if (!"-1".equals(this.speakerName)) {
            // The name's x moves right one pixel per character beyond two and then 25 left: a
            // four-character name at bubbleX 10 starts at 10 + 2 - 25 = -13. The anchor 4 | 32 is
            // Graphics.LEFT | Graphics.BOTTOM, and a name equal to the string -1 is not drawn.
            PuzzleText.drawOutlined(g, this.speakerName, this.bubbleX + 1 * (this.speakerName.length() - 2) + offsetX, this.bubbleY + offsetY, this.color1, this.color2, 4 | 32);
         }

         if (!this.cancelled) {
            this.dialog.render(g);
         }

         if (sceneType == LevelEntry.KIND_MULTI) {
            screen.drawOverlay(g, 0, this.textHeight, 24, 23);
         }
      }

   }

   /**
    * The name bubble sits one font height plus 4 pixels below textY, and its width is 320 minus
    * the inset minus 60, so an inset of 30 gives 230. The dialog command calls this after setting
    * its own bubble values, so these values replace them.
    */
   public void setTextArea(int textX, int textY, int inset, int textWidth, int textHeight, int color1, int color2) {
      this.textY = textY;
      this.textX = textX;
      this.textWidth = textWidth;
      this.textHeight = textHeight;
      this.color1 = color1;
      this.color2 = color2;
      this.bubbleInset = inset;
      this.bubbleX = inset;
      this.bubbleY = this.textY + this.font.getHeight() + 4;
      this.bubbleBaseY = this.textY + this.font.getHeight() + 5;
      this.bubbleMaxWidth = 320 - this.bubbleInset - 60;
      this.lineHeight = this.font.getHeight();
   }

   /**
    * For each character that has entries, writes the index-th entry's group, scene and line into
    * the row named by the character's slot; characters without entries keep their row. index needs
    * to exist in every non-empty entry list.
    */
   public static void loadPositions(int index) {
      for (int i = 0; i < puzzleSet.getCharacters().size(); i++) {
         int slot = ((StageInfo)puzzleSet.getCharacters().elementAt(i)).getSlot();
         if (((StageInfo)puzzleSet.getCharacters().elementAt(i)).getEntries().size() > 0) {
            positionTable[slot][0] = ((ItemRecord)((StageInfo)puzzleSet.getCharacters().elementAt(i)).getEntries().elementAt(index)).getGroup();
            positionTable[slot][1] = ((ItemRecord)((StageInfo)puzzleSet.getCharacters().elementAt(i)).getEntries().elementAt(index)).getScene();
            positionTable[slot][2] = ((ItemRecord)((StageInfo)puzzleSet.getCharacters().elementAt(i)).getEntries().elementAt(index)).getLine();
         }
      }
   }

   /**
    * Animation 83 is loaded on first use and kept. Each call advances one frame of sequence 0,
    * wraps to 0 at the frame count, and draws at x 160.
    */
   public void drawLoading(Graphics g, int x, int y) {
      if (this.animation == null) {
         this.animation = Animation.loadAnimation(83);
      }

      ++this.animFrame;
      if (this.animFrame >= this.animation.getFrameCount(0)) {
         this.animFrame = 0;
      }

      this.animation.draw(g, 160, y, 0, this.animFrame, 0);
   }

   /**
    * Loads the character set; initPositionTable then replaces the 12-row table with a 23-row one
    * before loadPositions fills it from entry 0, so rows 0 to 22 are available.
    */
   public static void loadPuzzleSet(String path) {
      positionTable = new int[12][3];
      puzzleSet = PuzzleSet.load(path, 0);
      initPositionTable();
      loadPositions(0);
   }

   /**
    * Mode 0 spends the amount and clamps at 0; mode 1 adds it and clamps at 10. Both start the bar
    * animation in their direction, and other modes change nothing. Example: energy 10 with
    * adjustValue(0, 3) leaves 7, and drawEnergyBar then shrinks the bar from 90 to 63 pixels, one
    * per call.
    */
   public void adjustValue(int mode, int amount) {
      switch (mode) {
         case 0:
            energy -= amount;
            this.barAnimating = true;
            if (energy <= 0) {
               energy = 0;
            }

            this.barDecreasing = true;
            break;
         case 1:
            this.barIncreasing = true;
            energy += amount;
            this.barAnimating = true;
            if (energy >= 10) {
               energy = 10;
            }
      }

   }

   /**
    * Sets the value and the drawn width together, so no bar animation follows.
    */
   public static void resetEnergy() {
      energy = 10;
      barWidth = 9 * energy;
   }

   /**
    * The overlay picture is drawn first so the portrait and dialog go over it; the scene's shake
    * offsets are passed to drawHud.
    */
   public void drawDialog(Graphics g) {
      this.drawOverlay(g);
      this.drawHud(g, CampusScene.getInstance().shakeX, CampusScene.getInstance().shakeY);
   }

   public void setScreen(PuzzleListener listener) {
      screen = listener;
   }

   protected int getKeyPressed() {
      return Input.getInstance().getKeyState();
   }

   protected void clearKeyState() {
      Input.getInstance().clear();
   }

   public void checkItemAnswer() {
      int selected;
      // With more than four entries, the cursor is offset by one into ReelView.valueWindow.
      if (ReelView.windowSize <= 4) {
         selected = ReelView.valueWindow[app.extend.gameUI.PuzzleScreen.selectedRow];
      } else {
         selected = ReelView.valueWindow[app.extend.gameUI.PuzzleScreen.selectedRow + 1];
      }

      // A right answer needs the chosen id to equal requiredId and that clue to be in the visited
      // set. Either way screen.onStart runs before the jump to the success or fail target, and
      // skipFlag records which one it was.
      if (selected != -1 && selected == this.requiredId && PuzzleData2.visited[selected]) {
         screen.onStart();
         this.startScene(-1, this.successScene, this.successLine);
         skipFlag = false;
      } else {
         screen.onStart();
         this.startScene(-1, failScene, failLine);
         skipFlag = true;
      }
   }

   /**
    * Same check against the ability list, without a visited test; as with the clue list, the
    * cursor is offset by one when more than four entries are visible.
    */
   public void checkSelectAnswer() {
      int selected;
      if (AbilityPanel.visibleCount <= 4) {
         selected = AbilityPanel.visibleIds[AbilityPanel.cursor];
      } else {
         selected = AbilityPanel.visibleIds[AbilityPanel.cursor + 1];
      }

      if (selected != -1 && selected == this.requiredId) {
         screen.onStart();
         this.startScene(-1, this.successScene, this.successLine);
         skipFlag = false;
      } else {
         screen.onStart();
         this.startScene(-1, failScene, failLine);
         skipFlag = true;
      }
   }

   /**
    * The chosen tool is visibleCounts[0] - 1, so a first count of 0 gives -1 and fails. A wrong
    * tool only shows the unusable notice and keeps the current scene, whereas the other checks
    * jump to the fail target.
    */
   public void checkToolAnswer() {
      if (PuzzleScreen.visibleCounts == null) {
         return;
      }

      int selected = PuzzleScreen.visibleCounts[0] - 1;
      if (selected != -1 && selected == this.requiredId && PuzzleData2.marked[selected]) {
         screen.onStart();
         this.startScene(-1, this.successScene, this.successLine);
         skipFlag = false;
      } else {
         EquipPanel.getInstance().showUnusable();
         skipFlag = true;
      }
   }

   /**
    * Jumps to the shared fail target in the current group and leaves skipFlag as it is.
    */
   public void failAnswer() {
      screen.onStart();
      this.startScene(-1, failScene, failLine);
   }

   public void invoke() {
      // Only a dialog with portraitPos 0 reports effectDone, which updateCommand waits on for
      // dialog lines.
      if (this.portraitPos == 0) {
         CampusScene.getInstance();
         CampusScene.effectDone = true;
      }

      this.dialog = null;
      if (GameFlow.gameMode == 300) {
         GraphicsUtil.playMusic(6, -1);
         ScreenEffects.hideOverlay();
         GameFlow.getInstance().openMenuScreen(3);
      }

      // For dialog lines, a following line by the same speaker sets waiting at once. Otherwise a
      // portrait at position 1 moves to 3 and one at 2 moves to 4, and updateCommand ends the line
      // once effectDone is set.
      if (this.commandType == 0 || this.commandType == 28) {
         if (!this.isNextDialogSameSpeaker()) {
            if (this.portraitPos == 1) {
               this.portraitPos = 3;
            }

            if (this.portraitPos == 2) {
               this.portraitPos = 4;
            }
         } else {
            this.waiting = true;
         }
      }

      this.clearSpeaker();
      this.clearKeyState();
      // sceneEnding is set only by showRetryDialog, so closing the retry dialog ends the scene,
      // stops actor updates, drops the guard target, restarts music 6 and opens menu screen 7.
      if (this.sceneEnding) {
         this.sceneEnding = false;
         this.energyBarShown = false;
         this.sceneDone = true;
         Actor.disableUpdates();
         GuardActor.target = null;
         GraphicsUtil.stopMusic();
         GraphicsUtil.playMusic(6, -1);
         GameFlow.getInstance().openMenuScreen(7);
      }

      if (this.commandType == 1) {
         this.waiting = true;
      }
   }

   public void releaseScript() {
      script = null;
   }

   /**
    * Only args[0] of 1 writes args[1] into GameFlow.gameMode, the value the IF command's first
    * group compares against.
    */
   private void handleStoryValueCommand() {
      if (Integer.parseInt(args[0]) == 1) {
         GameFlow.gameMode = Integer.parseInt(args[1]);
      }
   }

   /**
    * Actor updates are switched as a whole: args[2] of 0 stops all of them and any other value
    * starts them.
    */
   private void handleAiCommand() {
      if (Integer.parseInt(args[2]) == 0) {
         Actor.disableUpdates();
      } else {
         Actor.enableUpdates();
      }
   }

   private void handleSceneChangeCommand() {
      int scene = Integer.parseInt(args[0]);
      int tileX = Integer.parseInt(args[1]);
      int tileY = Integer.parseInt(args[2]);
      // args[7] is the action applied to the hover actor, and args[8] of 1 mirrors it by setting
      // the top bit, so action 3 mirrored becomes Integer.MIN_VALUE | 3.
      int action = Integer.parseInt(args[7]);
      int mirror = Integer.parseInt(args[8]);
      if (mirror == 1) {
         mirror = Integer.MIN_VALUE;
      }

      // With args[3] at 1 the tiles come from args[4] and args[5] instead, and the camera and
      // scroll target move there before the scene changes; the replaced tiles also feed the 101
      // case.
      if (args.length > 3 && Integer.parseInt(args[3]) == 1) {
         tileX = Integer.parseInt(args[4]);
         tileY = Integer.parseInt(args[5]);
         // positions are fixed point with 10 fractional bits
         int x = tileX * MultiLayerMap.cellWidth << 10;
         int y = tileY * MultiLayerMap.cellHeight << 10;
         CampusScene.getInstance().setCameraTarget(x, y);
         CampusScene.getInstance().setScrollTarget(x, y);
      }

      // Scene 100 reloads the current scene. Scene 101 sets destinationOpen[tileX], which a nonzero
      // tileY clears again. Only other values change scene.
      if (scene == 100) {
         CampusScene.getInstance().reloadMap();
      } else if (scene == 101) {
         CampusScene.getInstance().destinationOpen[tileX] = true;
         if (tileY != 0) {
            CampusScene.getInstance().destinationOpen[tileX] = false;
         }
      } else {
         CampusScene.getInstance().getHoverActor().applyState(action | mirror);
         CampusScene.getInstance().enterScene(scene, tileX, tileY);
      }
   }

   private void handleMoveCommand() {
      int npc = Integer.parseInt(args[0]);
      int tileX = Integer.parseInt(args[1]);
      int tileY = Integer.parseInt(args[2]);
      // actorMode picks the move: 1 walks a route to the tile and updateCommand waits for arrival,
      // 3 places the actor there at once in fixed point, and 2 turns hero sneaking on. For mode 1
      // with the hero, sneaking is turned off first.
      this.actorMode = Integer.parseInt(args[3]);
      GuardActor2 hero = (GuardActor2)CampusScene.getInstance().getHoverActor();
      if (this.actorMode == 1 && npc == -1) {
         GuardActor2.setSneaking(false);
      }

      // Stage -1 is the hero.
      this.actor = npc == -1 ? hero : this.findNpc(npc);
      if (this.actorMode == 1) {
         this.actor.buildRoute(tileX, tileY);
      } else if (this.actorMode == 3) {
         this.actor.posX = tileX * MultiLayerMap.cellWidth << 10;
         this.actor.posY = tileY * MultiLayerMap.cellHeight << 10;
      } else if (this.actorMode == 2) {
         GuardActor2.setSneaking(true);
      }
   }

   private boolean isActorArrived() {
      if (this.actor.hasArrived()) {
         return true;
      }

      return false;
   }

   /**
    * Mode 0 focuses the camera on a character, taking the target from the actor's centerX and
    * centerY given 320 and 240 in 10-bit fixed point (327680 and 245760); no camera target is set
    * here. Any other mode aims at tile args[2], args[3].
    */
   private void handleFocusMoveCommand() {
      this.focusMode = Integer.parseInt(args[0]);
      int instant = Integer.parseInt(args[7]);
      int useSpeed = Integer.parseInt(args[4]);
      if (this.focusMode == 0) {
         PatrolActor npc = this.findNpc(Integer.parseInt(args[1]));
         CampusScene.getInstance().setFocusActor(npc);
         CampusScene.getInstance().clearScrollTarget();

         CampusScene.getInstance().cameraLocked = false;
         this.camX = CampusScene.getInstance().getFocusActor().centerX(327680) >> 10;
         this.camY = CampusScene.getInstance().getFocusActor().centerY(245760) >> 10;
         int targetX = this.camX;
         CampusScene.getInstance().getMap();
         // Clamped to 0 through columns * cellWidth - 321 so the 320-pixel view stays on the map:
         // 40 columns of 16 pixels allow 0 to 319. The vertical clamp does the same with 240 rows
         // of view.
         this.camX = Math.min(targetX, MultiLayerMap.columns * MultiLayerMap.cellWidth - 320 - 1);
         this.camX = Math.max(this.camX, 0);
         int targetY = this.camY;
         CampusScene.getInstance().getMap();
         this.camY = Math.min(targetY, MultiLayerMap.rows * MultiLayerMap.cellHeight - 240 - 1);
         this.camY = Math.max(this.camY, 0);
         // Shifted into fixed point only after clamping in pixels; isCameraArrived compares the
         // whole-pixel parts.
         this.camX <<= 10;
         this.camY <<= 10;
      } else {
         this.camX = Integer.parseInt(args[2]) * MultiLayerMap.cellWidth;
         this.camY = Integer.parseInt(args[3]) * MultiLayerMap.cellHeight;
         int targetX = this.camX;
         CampusScene.getInstance().getMap();
         this.camX = Math.min(targetX, MultiLayerMap.columns * MultiLayerMap.cellWidth - 320 - 1);
         this.camX = Math.max(this.camX, 0);
         int targetY = this.camY;
         CampusScene.getInstance().getMap();
         this.camY = Math.min(targetY, MultiLayerMap.rows * MultiLayerMap.cellHeight - 240 - 1);
         this.camY = Math.max(this.camY, 0);
         this.camX <<= 10;
         this.camY <<= 10;
         // instant 0 puts the camera there and locks it. Otherwise the camera pans toward the
         // target, and when args[4] is 1, args[5] and args[6] become its step in fixed point.
         if (instant == 0) {
            CampusScene.getInstance().setCameraTarget(this.camX, this.camY);
         } else {
            CampusScene.getInstance().setScrollTarget(this.camX, this.camY);
            CampusScene.getInstance().cameraLocked = false;
            if (useSpeed == 1) {
               CampusScene.getInstance().scrollDx = Integer.parseInt(args[5]) << 10;
               CampusScene.getInstance().scrollDy = Integer.parseInt(args[6]) << 10;
            }
         }
      }
   }

   /**
    * Compares whole pixels with the 10 fraction bits dropped, so a camera within one pixel of the
    * target counts as arrived.
    */
   private boolean isCameraArrived() {
      if (CampusScene.getInstance().cameraX >> 10 == this.camX >> 10 && CampusScene.getInstance().cameraY >> 10 == this.camY >> 10) {
         return true;
      }

      return false;
   }

   /**
    * Holds the camera still by making its current position the scroll target; focus unlock clears
    * that target again.
    */
   private void handleFocusLockCommand() {
      CampusScene.getInstance().setScrollTarget(CampusScene.getInstance().cameraX, CampusScene.getInstance().cameraY);
   }

   private void handleFocusUnlockCommand() {
      CampusScene.getInstance().clearScrollTarget();
   }

   /**
    * Each effect has its own switch: args[0] shakes with strength args[1] for duration args[2],
    * and args[3] flashes in mode args[4]. args[6] shows the overlay on 1 and hides it otherwise,
    * so every special-effect line also sets the overlay.
    */
   private void handleSpecialEffectCommand() {
      int shake = Integer.parseInt(args[0]);
      int strength = Integer.parseInt(args[1]);
      int duration = Integer.parseInt(args[2]);
      if (shake == 1) {
         CampusScene.getInstance().startShake(strength, duration);
      }

      int flash = Integer.parseInt(args[3]);
      int mode = Integer.parseInt(args[4]);
      if (flash == 1) {
         ScreenEffects.startFlash(mode);
      }

      Integer.parseInt(args[5]);
      if (Integer.parseInt(args[6]) == 1) {
         ScreenEffects.showOverlay();
      } else {
         ScreenEffects.hideOverlay();
      }
   }

   private void handleCreateAnimationCommand() {
      this.spawnsActor = Integer.parseInt(args[5]);
      this.animKind = Integer.parseInt(args[0]);
      // Kind 3 turns the energy bar on and kind 4 turns it off, whether or not spawnsActor is 1.
      if (this.animKind == 3) {
         this.energyBarShown = true;
      } else if (this.animKind == 4) {
         this.energyBarShown = false;
      }

      int action = Integer.parseInt(args[1]);
      if (this.spawnsActor == 1) {
         int mirror = Integer.parseInt(args[2]);
         if (mirror == 1) {
            mirror = Integer.MIN_VALUE;
         }

         int tileX = Integer.parseInt(args[3]);
         int tileY = Integer.parseInt(args[4]);
         // The spawned actor is placed at the tile in fixed point with the action and mirror bit;
         // updateCommand ends the line on its first poll when spawnsActor is 1.
         CampusScene.getInstance().spawnActor(this.animKind, -1)
               .setPositionAndState(tileX * MultiLayerMap.cellWidth << 10,
               tileY * MultiLayerMap.cellHeight << 10, action | mirror);
      } else {
         // With spawnsActor other than 1, kind 1 starts the splash and kind 2 starts or stops the
         // streaks. Kinds 3 and 4 play emotion (pulseAnim) sequences 2 and 3 centered, and kinds 5
         // and 6 play mark (flashAnim) sequences 0 and 1 at fixed spots.
         switch (this.animKind) {
            case 1:
               ScreenEffects.startSplash();
               break;
            case 2:
               if (action == 1) {
                  ScreenEffects.startStreaks(320, 200);
                  break;
               }

               ScreenEffects.stopStreaks();
               break;
            case 3:
               this.animStep = 0;
               this.animIndex = 2;
               break;
            case 4:
               this.animStep = 0;
               this.animIndex = 3;
               break;
            case 5:
               this.animX = 53;
               this.animY = 97;
               this.animStep = 0;
               this.animIndex = 0;
               break;
            case 6:
               this.animX = 288;
               this.animY = 97;
               this.animStep = 0;
               this.animIndex = 1;
               break;
         }
      }
   }

   private void handleOperateAnimationCommand() {
      int byStage = Integer.parseInt(args[0]);
      int actorIndex = Integer.parseInt(args[1]);
      int apply = Integer.parseInt(args[2]);
      int action = Integer.parseInt(args[3]);
      int mirror = Integer.parseInt(args[4]);
      if (mirror == 1) {
         mirror = Integer.MIN_VALUE;
      }

      int stopFlag = 0;
      // The stop flag is optional; a line with only five arguments leaves it at 0.
      if (args.length > 5) {
         stopFlag = Integer.parseInt(args[5]);
      }

      Actor target = null;
      // A nonzero args[0] treats args[1] as a character index and finds the actor by its type,
      // taking the last match in activeActors, where findNpc takes the first. Zero takes the actor
      // at index args[1] through getActor.
      if (byStage != 0) {
         actorIndex = ((StageInfo)puzzleSet.getCharacters().elementAt(actorIndex)).getActorType();
         for (int i = 0; i < CampusScene.getInstance().activeActors.length; i++) {
            if (CampusScene.getInstance().activeActors[i] != null && actorIndex == CampusScene.getInstance().activeActors[i].getType()) {
               target = CampusScene.getInstance().activeActors[i];
            }
         }
      } else {
         target = CampusScene.getInstance().getActor(actorIndex);
      }

      // args[2] of 1 applies the action, records it as the actor's extra state and stores that in
      // CellStore under the actor id. Otherwise a stop flag of 1 destroys the actor. Exceptions
      // while applying are printed and the line still ends.
      if (apply == 1) {
         try {
            if (target != null) {
               target.applyState(action | mirror);
               target.setExtra(action | mirror, target.posX, target.posY);
               CellStore.put(target.id, target.getExtra());
               // The cast requires actor 78 to be a ScriptedActor; its own activeState field gets the
               // same value.
               if (target.getType() == 78) {
                  ((ScriptedActor)target).activeState = action | mirror;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else if (stopFlag == 1 && target != null) {
         target.destroy();
      }
   }

   // Collects the following lines into sub-players that run side by side until the sync block ends.
   public void handleSyncCommand() {
      // An args[0] of 1 opens a block and resets the static counters; any other value closes it,
      // which is how the closing line, run by a sub-player, stops the loop below.
      if (Integer.parseInt(args[0]) == 1) {
         syncing = true;
         subScriptsDone = false;
         subScriptsFinished = 0;
         subScriptCount = 0;
         subScriptList = new Vector();
      } else {
         syncing = false;
      }

      // Each pass builds a sub-player for the next line and runs its command at once. The closing
      // sync line sets the static syncing to false, so its sub-player is dropped and uncounted: an
      // opening line at L followed by three command lines gives sub-players for L+1 to L+3 and a
      // subScriptCount of 3.
      while (syncing) {
         ++subScriptCount;
         // The constructor reloads the resource files and reassigns the static abilityCatalog for
         // every sub-player.
         ScriptPlayer sub = new ScriptPlayer();
         sub.lineIndex = this.lineIndex + subScriptCount;
         sub.currentLine = script.strings[sub.lineIndex];
         sub.parseLine(sub.currentLine);
         sub.executeCommand();
         sub.subDone = false;
         if (syncing) {
            subScriptList.addElement(sub);
            continue;
         }

         --subScriptCount;
      }
   }

   /**
    * Reads four slots of four arguments each: enabled flag, text, scene, line. count is the number
    * of slots whose flag is 1, and the first count slots are taken in order, so flags 1, 1, 0, 0
    * give two choices from slots 0 and 1. onValue later jumps to the chosen slot's scene and line.
    */
   public void handleOptionsCommand() {
      int count = 0;
      int stride = 4;
      for (int i = 0; i < stride; i++) {
         if (Integer.parseInt(args[i * stride]) == 1) {
            count++;
         }
      }

      this.choiceIds = new int[count];
      this.choiceTexts = new String[count];
      this.choiceScenes = new int[count];
      this.choiceLines = new int[count];
      for (int i = 0; i < count; i++) {
         this.choiceIds[i] = Integer.parseInt(args[i * stride]);
         this.choiceTexts[i] = args[i * stride + 1];
         this.choiceScenes[i] = Integer.parseInt(args[i * stride + 2]);
         this.choiceLines[i] = Integer.parseInt(args[i * stride + 3]);
      }

      this.options = SelectionMenu.getInstance(this);
      this.options.open(null, this.choiceTexts);
   }

   /**
    * Counted in polls: updateCommand decrements after testing, so a count of 3 ends on the fourth
    * poll and 0 on the first.
    */
   private void handleWaitCommand() {
      this.waitCount = Integer.parseInt(args[0]);
   }

   /**
    * The expression becomes the character's animation id; a character with no active actor is
    * skipped.
    */
   private void handleEmotionCommand() {
      int npc = Integer.parseInt(args[0]);
      int expression = Integer.parseInt(args[1]);
      PatrolActor found = this.findNpc(npc);
      if (found != null) {
         found.setAnimId(expression);
      }
   }

   /**
    * args[0] is the adjustValue mode, 0 to lower and 1 to raise, and args[1] the amount.
    */
   private void handleConfidenceCommand() {
      this.adjustValue(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
   }

   /**
    * args[0] only shows or hides the picture; the animation in args[1] is loaded and frame args[2]
    * kept either way, and drawOverlay draws it at 15, 142.
    */
   private void handleImageCommand() {
      if (Integer.parseInt(args[0]) == 1) {
         this.overlayOn = true;
      } else {
         this.overlayOn = false;
      }

      this.overlayAnim = Animation.loadAnimation(Integer.parseInt(args[1]));
      this.overlayFrame = Integer.parseInt(args[2]);
   }

   /**
    * After the picture, the clip is reset to the full 320 by 240 screen and a black 2-pixel frame,
    * 61 by 41, is drawn from 7, 110.
    */
   private void drawOverlay(Graphics g) {
      if (this.overlayOn) {
         this.overlayAnim.draw(g, 15, 142, this.overlayFrame, 0, 0);
         g.setClip(0, 0, 320, 240);
         g.setColor(0);
         g.fillRect(7, 110, 61, 2);
         g.fillRect(7, 110, 2, 41);
         g.fillRect(66, 110, 2, 41);
         g.fillRect(7, 149, 61, 2);
      }
   }

   /**
    * While animating, the width moves one pixel toward 9 * energy per call; on the call where it
    * arrives the flags are cleared and true is returned without drawing that frame. Otherwise the
    * outline, the 90-pixel track and a fill of barWidth are drawn from GraphicsUtil.lineHeight and
    * false is returned.
    */
   public boolean drawEnergyBar(Graphics g) {
      if (this.barAnimating) {
         if (this.barIncreasing) {
            barWidth++;
            if (barWidth >= 9 * energy) {
               barWidth = 9 * energy;
               this.barAnimating = false;
               this.barIncreasing = false;
               return true;
            }
         }

         if (this.barDecreasing) {
            barWidth--;
            if (barWidth <= 9 * energy) {
               barWidth = 9 * energy;
               this.barAnimating = false;
               this.barDecreasing = false;
               return true;
            }
         }
      }

      g.setClip(0, 0, 320, 240);
      g.setColor(6845039);
      g.drawRect(115, GraphicsUtil.lineHeight + 1, 91, 9);
      g.setColor(5842992);
      g.fillRect(116, GraphicsUtil.lineHeight + 2, 90, 7);
      g.setColor(5216853);
      g.fillRect(116, GraphicsUtil.lineHeight + 2, barWidth, 7);
      g.setColor(10806948);
      g.drawLine(116, GraphicsUtil.lineHeight + 3, 115 + barWidth, GraphicsUtil.lineHeight + 3);
      g.setColor(3432752);
      g.drawRect(116, GraphicsUtil.lineHeight + 2, barWidth, 6);
      g.setColor(16777215);
      g.drawLine(116, GraphicsUtil.lineHeight, 205, GraphicsUtil.lineHeight);
      g.drawLine(116, GraphicsUtil.lineHeight + 9, 205, GraphicsUtil.lineHeight + 9);
      g.drawLine(114, GraphicsUtil.lineHeight + 1, 114, GraphicsUtil.lineHeight + 9);
      g.drawLine(207, GraphicsUtil.lineHeight + 1, 207, GraphicsUtil.lineHeight + 9);
      return false;
   }

   /**
    * Per-frame driver. A finished command moves to the next line, runs it and loads its header in
    * the same frame; an unfinished one is polled once by updateCommand. Nothing runs once
    * sceneDone is set.
    */
   public void update() {
      if (!this.isSceneDone()) {
         if (this.isWaiting()) {
            this.nextLine();
            this.executeCommand();
            this.prepareEvent();
         } else {
            this.updateCommand();
         }
      }
   }

   /**
    * Draws the energy bar when shown, then what the current command type displays. Dialog keys
    * (types 0 and 28) and text scrolling (type 30) are read from here, so they react only in
    * frames that are painted. The skip hint, tool HUD and any running overlay animation are drawn
    * last, on top.
    */
   public void paint(Graphics g) {
      if (this.energyBarShown) {
         this.drawEnergyBar(g);
      }

      switch (this.commandType) {
         case 0:
         case 28:
            this.drawDialog(g);
            this.handleKeyInput();
            break;
         case 1:
            if (this.dialog != null) {
               this.dialog.render(g);
            }
            break;
         case 13:
            switch (this.animKind) {
               case 3:
               case 4:
                  GameScreen.pulseAnim.draw(g, 160, 110, this.animIndex, this.animStep, 0);
                  break;
               case 5:
               case 6:
                  GameScreen.flashAnim.draw(g, this.animX, this.animY, this.animIndex, this.animStep, 0);
                  break;
            }
            break;
         case 22:
            // A sync block paints each of its sub-players in turn.
            Enumeration subs = subScriptList.elements();
            while (subs.hasMoreElements()) {
               ((ScriptPlayer)subs.nextElement()).paint(g);
            }
            break;
         case 24:
            this.options.drawByState(g);
            break;
         case 30:
            this.drawText(g);
            this.handleTextInput();
            break;
      }

      this.drawSkipHint(g);
      this.drawToolHud(g);
      if (this.overlay != null) {
         this.overlay.draw(g);
      }
   }

   /**
    * Besides testing the key, a confirm press always calls GameFlow.clearKeyInput.
    */
   public boolean isConfirmPressed() {
      if (this.getKeyPressed() == 131072) {
         GameFlow.clearKeyInput();
         return true;
      }

      return false;
   }

   /**
    * Shown only after the scene is done, while paused, and not for option or dialog lines; a
    * confirm press then calls screen.onStop.
    */
   private void drawSkipHint(Graphics g) {
      if (this.sceneDone && this.commandType != 24 && this.commandType != 0 && this.paused) {
         screen.drawOverlay(g, 0, this.textHeight, 0, 20);
         if (this.isConfirmPressed()) {
            screen.onStop();
         }
      }
   }

   /**
    * Draws the tool frame and, when a tool is selected, its icon from animation 72 and a
    * countdown. A confirm press while the timer runs sets timerPaused, and the next frame skips
    * the icon and clears it again. Once time is up, confirm restarts the timer at 27 only when a
    * player state exists and tool 3 is selected.
    */
   private void drawToolHud(Graphics g) {
      if (this.toolHudVisible) {
         this.drawToolFrame(g, 280, 10);
         if (PuzzleScreen.getInstance().selected != -1) {
            if (!this.timerPaused) {
               Animation.loadAnimation(72).draw(g, 292, 21, PuzzleScreen.getInstance().selected, 0, 0);
               if (PuzzleScreen.getInstance().selected != 3) {
                  PuzzleScreen.getInstance();
                  if (!PuzzleScreen.isItemSelected(12)) {
                     // Tool 12, when item 12 is not selected and its slot limit still equals the
                     // default, ends the timer at once, starts the minigame and stops actor
                     // updates.
                     if (!this.timeUp && PuzzleScreen.getInstance().selected == 12 && EquipPanel.slotLimits[PuzzleScreen.getInstance().selected] == EquipPanel.defaultSlotValue) {
                        this.timeUp = true;
                        this.timerDone = false;
                        CampusScene.getInstance().startMinigame();
                        CampusScene.getInstance().getFocusActor();
                        Actor.disableUpdates();
                     }
                  } else {
                     GameScreen.cursorSprite.draw(g, 283, 17, 89, 0);
                  }
               } else {
                  GameScreen.cursorSprite.draw(g, 283, 17, 89, 0);
               }
            } else {
               this.timerPaused = false;
            }

            if (!this.timeUp && !this.timerDone) {
               // Every check uses time since startTime. While whole elapsed seconds equal 2 (2000
               // to 2999 ms) the minigame is started on every frame, and while they equal 10 actor
               // type 45 gets action 1 and the camera centers on the target. timeLeft drops on
               // each frame whose elapsed milliseconds are a multiple of 12, so its pace follows
               // frame timing, and time is up after 30 seconds once timeLeft has reached 0.
               if ((System.currentTimeMillis() - this.startTime) / 1000L == 2L) {
                  CampusScene.getInstance().startMinigame();
               }

               if ((System.currentTimeMillis() - this.startTime) / 1000L == 10L) {
                  this.setActorAction(45, 1, false);
                  CampusScene.getInstance().centerOnTarget();
               }

               if ((System.currentTimeMillis() - this.startTime) % 12L == 0L) {
                  --this.timeLeft;
               }

               if ((System.currentTimeMillis() - this.startTime) / 1000L >= 30L && this.timeLeft <= 0) {
                  this.timeUp = true;
               }

               DrawUtil.setLayer(0, 50, 1);
               DrawUtil.setTopLayer(g, 283, 3, 30, this.timeLeft);
            }

            if (this.timeUp && this.isConfirmPressed()) {
               if (PlayerState.instance != null && PuzzleScreen.getInstance().selected == 3) {
                  this.timeUp = false;
                  this.startTime = System.currentTimeMillis();
                  this.timeLeft = 27;
                  this.setActorAction(45, 0, false);
                  CampusScene.getInstance().stopMinigame();
                  CampusScene.getInstance().centerOnPlayer();
               }
            } else if (!this.timeUp && this.isConfirmPressed()) {
               this.timerPaused = true;
            }
         } else {
            // With no tool selected, a single character is drawn where the icon would be.
            g.setColor(0);
            g.drawString("\u7a7a", 292, 8, 20);
         }
      }
   }

   public void showToolHud() {
      this.toolHudVisible = true;
   }

   public void hideToolHud() {
      this.toolHudVisible = false;
   }

   /**
    * Applies the action to the last active actor of type actorId, mirrored by the top bit when
    * flip is set; nothing happens when no such actor is active.
    */
   public void setActorAction(int actorId, int action, boolean flip) {
      int mirror = 0;
      if (flip) {
         mirror = Integer.MIN_VALUE;
      }

      Actor target = null;
      if (target == null) {
         for (int i = 0; i < CampusScene.getInstance().activeActors.length; i++) {
            if (CampusScene.getInstance().activeActors[i] != null && actorId == CampusScene.getInstance().activeActors[i].getType()) {
               target = CampusScene.getInstance().activeActors[i];
            }
         }
      }

      if (target == null) {
         return;
      }

      target.applyState(action | mirror);
   }

   /**
    * Builds the frame from cursor sprite regions 40, 50, 68 and 69 over a light fill; -2147483598
    * and -2147483608 equal Integer.MIN_VALUE | 50 and Integer.MIN_VALUE | 40, those regions with
    * the same top bit that marks mirroring elsewhere in this class.
    */
   public void drawToolFrame(Graphics g, int x, int y) {
      g.setColor(15461355);
      g.fillRect(x + 3, y - 7, 30, 27);
      GameScreen.cursorSprite.draw(g, x + GameScreen.cursorSprite.getRegionWidth(40) + GameScreen.cursorSprite.getRegionWidth(69) - 1,
            y + GameScreen.cursorSprite.getRegionHeight(68) + 1, 50, 0);
      GameScreen.cursorSprite.draw(g, x, y + 1, 68, 0);
      GameScreen.cursorSprite.draw(g, x + GameScreen.cursorSprite.getRegionWidth(50), y + GameScreen.cursorSprite.getRegionHeight(68) + 5, 69, 0);
      GameScreen.cursorSprite.draw(g, x + GameScreen.cursorSprite.getRegionWidth(50), y + GameScreen.cursorSprite.getRegionHeight(68) + 1,
            -2147483598, 0);
      GameScreen.cursorSprite.draw(g, x, y - 10, 40, 0);
      GameScreen.cursorSprite.draw(g, x + 2 * GameScreen.cursorSprite.getRegionWidth(40) + GameScreen.cursorSprite.getRegionWidth(69) - 5, y + 1,
            68, 0);
      GameScreen.cursorSprite.draw(g, x + GameScreen.cursorSprite.getRegionWidth(40) - 1, y - 9, 69, 0);
      GameScreen.cursorSprite.draw(g, x + 35, y - 10, -2147483608, 0);
   }

   /**
    * Opens a dialog spoken by character 1 and sets sceneEnding, so when it closes, invoke ends the
    * scene and opens menu screen 7.
    */
   public void showRetryDialog() {
      this.sceneEnding = true;
      this.portraitAction = 3;
      this.portraitPos = 1;
      this.bubbleX = 23;
      this.speakerName = ((StageInfo)puzzleSet.getCharacters().elementAt(1)).getName();
      this.portraitAnim = ((StageInfo)puzzleSet.getCharacters().elementAt(1)).getPortraitAnim();
      screen.setPortrait(this.portraitAnim);
      this.openDialog(0, "", "\u5931\u8d25\u4e86\uff0c\u662f\u5426\u518d\u8bd5\u4e00\u6b21\u5462\uff1f", 0, 1);
      if (this.dialog != null) {
         this.setTextArea(0, 175, 30, 320, 65, 11816448, 16764239);
      }
   }

   /**
    * args[0] of 1 gives speaker args[1], portrait action args[2] and position args[3]; otherwise
    * all three are 0 and speakerId keeps its old value. Speakers 0, 20 and 21 are not highlighted
    * on the map. When the next line has the same speaker, the effect positions are set to -100 and
    * 380.
    */
   private void handleDialogCommand() {
      int speaker = 0;
      int position = 0;
      int mode = 0;
      if (Integer.parseInt(args[0]) == 1) {
         this.speakerId = speaker = Integer.parseInt(args[1]);
         position = Integer.parseInt(args[2]);
         mode = Integer.parseInt(args[3]);
      }

      if (speaker >= 0) {
         this.portraitAction = position;
         this.portraitPos = mode;
         if (speaker >= 1 && speaker != 21 && speaker != 20) {
            this.highlightSpeaker(speaker);
         }

         this.speakerName = ((StageInfo)puzzleSet.getCharacters().elementAt(speaker)).getName();
         this.portraitAnim = ((StageInfo)puzzleSet.getCharacters().elementAt(speaker)).getPortraitAnim();
         if (this.isNextDialogSameSpeaker()) {
            CampusScene.getInstance().effectLeftX = -100;
            CampusScene.getInstance().effectRightX = 380;
         }

         screen.setPortrait(this.portraitAnim);
         this.bubbleInset = 20;
         this.bubbleY = this.textY + 6;
         this.bubbleBaseY = this.textY + 10;
         this.bubbleX = 10;
         this.bubbleMaxWidth = 320 - 2 * this.bubbleInset;
      }

      CampusScene.getInstance();
      CampusScene.effectDone = false;
      // effectDone is cleared first so updateCommand waits for invoke. The text is cut from
      // commandArgs after the last character 65292 at index 8 or earlier; with none there,
      // lastIndexOf gives -1 and the whole argument string is used.
      args[4] = this.commandArgs.substring(this.commandArgs.lastIndexOf(65292, 8) + 1);
      this.openDialog(0, "", args[4], 0, 1);
      // setTextArea runs after the bubble values set above and replaces them, leaving bubbleX at
      // the inset of 30 and bubbleMaxWidth at 230.
      if (this.dialog != null) {
         this.setTextArea(0, 175, 30, 320, 65, 11816448, 16764239);
      }
   }

   public final void openDialog(int style, String title, String text, int offset, int flags) {
      this.dialog = TextDialog.getInstance(this);
      this.dialog.open(style, title, text, offset, flags);
   }

   // Runs the command parsed from the current line; the index follows commandNames.
   public void executeCommand() {
      // Types 2 and 21 have no handler here; updateCommand marks them finished on their first
      // poll.
      switch (this.commandType) {
         case 0:
            this.handleDialogCommand();
            break;
         case 1:
            this.handleInfoCommand();
            break;
         case 3:
            this.handleItemCommand();
            break;
         case 4:
            this.handleClueCommand();
            break;
         case 5:
            this.handleConfidenceCommand();
            break;
         case 6:
            this.handleEmotionCommand();
            break;
         case 7:
            this.handleWaitCommand();
            break;
         case 8:
            this.handleMusicCommand();
            break;
         case 9:
            this.stopSound();
            break;
         case 10:
            this.handleStoryValueCommand();
            break;
         case 11:
            this.handleSceneChangeCommand();
            break;
         case 12:
            this.handleMoveCommand();
            break;
         case 13:
            this.handleCreateAnimationCommand();
            break;
         case 14:
            this.handleOperateAnimationCommand();
            break;
         case 15:
            this.handleSpecialEffectCommand();
            break;
         case 16:
            this.handleFocusMoveCommand();
            break;
         case 17:
            this.handleFocusLockCommand();
            break;
         case 18:
            this.handleFocusUnlockCommand();
            break;
         case 19:
            this.handleAiCommand();
            break;
         case 20:
            this.handleIfCommand();
            break;
         case 22:
            this.handleSyncCommand();
            break;
         case 23:
            this.handleJumpCommand();
            break;
         case 24:
            this.handleOptionsCommand();
            break;
         case 25:
            this.handleFlagCommand();
            break;
         case 26:
            this.handleObtainCommand();
            break;
         case 27:
            this.loadPositionTable();
            break;
         case 28:
            this.handleImageCommand();
            break;
         case 29:
            this.handleShowCluesCommand();
            break;
         case 30:
            this.handleTextCommand();
            break;
      }
   }

   /**
    * substring(2) drops the first two characters of the argument text, which hold the mode and one
    * separator when the mode is a single digit. textScroll starts at GraphicsUtil.lineHeight.
    */
   private void handleTextCommand() {
      this.textMode = Integer.parseInt(args[0]);
      this.textContent = this.commandArgs.substring(2);
      GraphicsUtil.textScroll = GraphicsUtil.lineHeight;
   }

   /**
    * Only mode 0 draws: the screen is filled black and the text scrolls from 26, 80; when
    * drawScrollingText returns true, the line is finished.
    */
   private void drawText(Graphics g) {
      switch (this.textMode) {
         case 0:
            GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0);
            if (GraphicsUtil.drawScrollingText(g, this.textContent, 26, 80, 80, 3653543)) {
               this.waiting = true;
            }
            break;
      }
   }

   /**
    * Key code 16 moves the text on by 10 pixels per press.
    */
   private void handleTextInput() {
      if (this.getKeyPressed() == 16) {
         GraphicsUtil.textScroll += 10;
         this.clearKeyState();
      }
   }

   /**
    * Polls whether the current command has finished and sets waiting when it has. Most commands
    * finish on their first poll. Types 1, 20, 24, 29 and 30 have no case here and are ended by
    * their handler, invoke, onValue, drawText or an answer check.
    */
   public void updateCommand() {
      switch (this.commandType) {
         case 0:
            CampusScene.getInstance();
            // effectDone is cleared when a dialog line opens and set in invoke.
            if (CampusScene.effectDone) {
               this.waiting = true;
            }
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 8:
         case 9:
         case 10:
         case 11:
         case 14:
         case 15:
         case 17:
         case 18:
         case 19:
         case 21:
         case 23:
         case 25:
         case 26:
         case 27:
         case 28:
            this.waiting = true;
            break;
         case 7:
            if (this.waitCount-- <= 0) {
               this.waiting = true;
            }
            break;
         case 12:
            if (this.actorMode == 1) {
               if (this.isActorArrived()) {
                  this.waiting = true;
               }
               break;
            }

            this.waiting = true;
            break;
         case 13:
            if (this.spawnsActor != 1) {
               switch (this.animKind) {
                  case 1:
                  case 2:
                     this.waiting = true;
                     break;
                  case 3:
                  case 4:
                     // Animation kinds 3 to 6 step one frame per poll and finish when animStep
                     // reaches the sequence's last frame index: with 10 frames, at 9.
                     if (++this.animStep >= GameScreen.pulseAnim.getFrameCount(this.animIndex) - 1) {
                        this.waiting = true;
                     }
                     break;
                  case 5:
                  case 6:
                     if (++this.animStep >= GameScreen.flashAnim.getFrameCount(this.animIndex) - 1) {
                        this.waiting = true;
                     }
                     break;
               }
               break;
            }

            this.waiting = true;
            break;
         case 16:
            if (this.isCameraArrived()) {
               // In mode 1 the reached position becomes the scroll target, which holds the camera
               // there.
               if (this.focusMode == 1) {
                  CampusScene.getInstance().setScrollTarget(this.camX, this.camY);
               }

               this.waiting = true;
            }
            break;
         case 22:
            Enumeration subs = subScriptList.elements();
            // On each poll, a sub-player with waiting set is counted once as finished and the
            // others are polled. When all have finished, the main line skips the sub lines and the
            // closing sync line: opening at L with three sub-players, lineIndex becomes L+4 and
            // update's nextLine runs L+5.
            while (subs.hasMoreElements()) {
               ScriptPlayer sub = (ScriptPlayer)subs.nextElement();
               if (!sub.subDone) {
                  if (sub.waiting) {
                     sub.subDone = true;
                     subScriptsFinished++;
                  } else {
                     sub.updateCommand();
                  }
               }

               if (subScriptsFinished == subScriptCount) {
                  subScriptsDone = true;
                  break;
               }
            }

            if (subScriptsDone) {
               this.waiting = true;
               this.lineIndex += subScriptCount + 1;
            }
            break;
      }

      if (this.waiting && this.lineIndex >= script.strings.length - 1) {
         this.sceneDone = true;
         if (GameScreen.assetVariant == 1) {
            Animation.releaseAll();
         }
      }
   }

   // A script line reads "<command name>\uff1a<arguments>".
   public void parseLine(String line) {
      // The name is the text before the first separator, and args comes from PuzzleText.splitLines
      // on the rest. waiting is cleared on every parse, including one whose name matches no
      // command.
      int separator = line.indexOf("\uff1a");
      String name = line.substring(0, separator);
      this.commandPos = separator;
      for (int i = 0; i < commandNames.length; i++) {
         if (name.equals(commandNames[i])) {
            this.commandType = i;
            this.commandArgs = line.substring(this.commandPos + 1);
            args = PuzzleText.splitLines(this.commandArgs);
         }
      }

      this.waiting = false;
   }

   public boolean isSceneDone() {
      return this.sceneDone;
   }

   /**
    * Moves one line on and parses it without running it; the caller then runs executeCommand and
    * prepareEvent.
    */
   public void nextLine() {
      ++this.lineIndex;
      this.currentLine = script.strings[this.lineIndex];
      this.parseLine(this.currentLine);
   }

   /**
    * Looks one line ahead without changing state and answers false at the end of the script. The
    * next line's arguments go into a local array, leaving the static args untouched.
    */
   public boolean isNextDialogSameSpeaker() {
      if (this.lineIndex + 1 >= script.strings.length) {
         return false;
      }

      String next = script.strings[this.lineIndex + 1];
      int type = 0;
      int separator = next.indexOf("\uff1a");
      String name = next.substring(0, separator);
      String[] nextArgs = new String[10];
      for (int i = 0; i < commandNames.length; i++) {
         if (name.equals(commandNames[i])) {
            type = i;
            nextArgs = PuzzleText.splitLines(next.substring(separator + 1));
         }
      }

      // Only a following dialog line whose args[1] equals the current speakerId counts as the
      // same speaker.
      if (type == 0 && this.speakerId == Integer.parseInt(nextArgs[1])) {
         return true;
      }

      return false;
   }

   public boolean isWaiting() {
      return this.waiting;
   }

   /**
    * Clears branchActive so no second branch key is taken until onFinish. The shared overlay
    * reports to this player, and paint draws it while it is set.
    */
   public void playAnimation(Animation anim, int action, boolean flip) {
      this.branchActive = false;
      this.overlay = AnimationOverlay.getInstance();
      this.overlay.setListener(this);
      this.overlay.start(anim, 20, action, flip);
   }

   /**
    * Runs when the overlay animation ends: it clears the overlay, re-arms the branch keys, and
    * applies a pending advance (screen.onKey(0)) or cancel (restart at the cancel target). paused
    * is then set from the last flag command's first switch, and this happens after every overlay,
    * not only the one that command started.
    */
   public void onFinish() {
      this.overlay = null;
      this.branchActive = true;
      if (this.advanced) {
         screen.onKey(0);
         this.advanced = false;
         MainMenu.pageOpen = false;
      }

      if (this.cancelled && sceneType == LevelEntry.KIND_MULTI) {
         this.cancelled = false;
         this.startScene(-1, this.cancelScene, this.cancelLine);
      }

      if (this.flagMode == 1 && this.flagValue == 0) {
         this.paused = false;
      } else if (this.flagMode == 1 && this.flagValue == 1) {
         this.paused = true;
      }
   }

   public void onComplete() {
      this.options = null;
   }

   /**
    * A scene and line of 99 and 99 ends the scene, calls screen.onKey(4) and stops actor updates;
    * any other pair jumps there in the current group.
    */
   public void onValue(int index) {
      this.options = null;
      this.waiting = true;
      if (this.choiceScenes[index] == 99 && this.choiceLines[index] == 99) {
         this.sceneDone = true;
         screen.onKey(4);
         CampusScene.getInstance().getFocusActor();
         Actor.disableUpdates();
      } else {
         this.startScene(-1, this.choiceScenes[index], this.choiceLines[index]);
      }
   }

   /**
    * Maps a character index to its actor type and returns the first active actor of that type, or
    * null when none is active.
    */
   public PatrolActor findNpc(int stage) {
      int actorId = ((StageInfo)puzzleSet.getCharacters().elementAt(stage)).getActorType();
      PatrolActor found = null;
      for (int i = 0; i < CampusScene.getInstance().activeActors.length; i++) {
         if (CampusScene.getInstance().activeActors[i] != null && actorId == CampusScene.getInstance().activeActors[i].getType()) {
            found = (PatrolActor)CampusScene.getInstance().activeActors[i];
            break;
         }
      }

      return found;
   }

   /**
    * The speaking character gets animation id 2 and is kept so that clearSpeaker, run from invoke,
    * sets it back to 0 when the dialog closes.
    */
   private void highlightSpeaker(int stage) {
      this.subject = this.findNpc(stage);
      if (this.subject != null) {
         this.subject.setAnimId(2);
      }
   }

   private void clearSpeaker() {
      if (this.subject != null) {
         this.subject.setAnimId(0);
      }

      this.subject = null;
   }
}
