package app.resource;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.lib.anim.AnimationData;
import app.lib.input.GameState;
import app.tilemap.TileMap;
import detective.engine.Action;
import detective.engine.IntListener;
import detective.engine.Screen;
import game.sprite.Sprite;
import app.extend.game.Actor;
import app.extend.game.CampusScene;
import app.extend.game.GameScreen;
import app.extend.game.GameStateManager;
import app.extend.game.Hider;
import app.extend.game.ScreenEffects;
import app.extend.game.Sentry;
import app.extend.game.Session;
import pzg.extend.screen.EquipScreen;
import pzg.extend.screen.ItemInfoPanel;
import pzg.extend.screen.ItemScreen;
import pzg.extend.screen.ToolbarScreen;
import pzg.extend.text.CustomCursor;
import pzg.extend.text.FrameCache;
import pzg.extend.text.MenuPanel;
import pzg.extend.text.MessageBox;
import pzg.extend.text.ProgressBar;

/**
 * Serves both as the main interpreter returned by getInstance and as the type of the extra
 * interpreters that createBranches builds for parallel lines; those extras keep their own line
 * index and command state but read the same static script and args.
 */
public final class StoryScene implements Action, IntListener {
    private Font font;
    private static StoryScene instance;
    /**
     * Item and clue store read from /res/p.bin; commands 3 and 4 change it and the item and clue
     * groups of command 20 test it.
     */
    public FlagStore flagData;
    /**
     * Page index from the same resource file; command 26 with kind 1 takes a quest title and page
     * from it by id.
     */
    private PageIndex stageData;
    /**
     * Static, so every construction of a StoryScene, including each branch interpreter, reloads it
     * and replaces the shared table.
     */
    public static StringTable mapData;
    /**
     * Must be set through setGame before any dialog, prompt or jump runs, since those paths call
     * it without a null check.
     */
    private static CampusScene game;
    /**
     * Resource table of the stage named by loadedStage; loadStage replaces it only when
     * currentStage differs from loadedStage.
     */
    private ResourceTable stageCache;
    private static int currentStage = 0;
    private int sequenceIndex = 0;
    private int lineIndex = 0;
    private static int loadedStage = 0;
    private int lineCount;
    /**
     * SequenceRecord entries of the cached stage, indexed by sequenceIndex in loadStage.
     */
    private static Vector sequences = new Vector(100);
    private static SequenceRecord stageInfo;
    /**
     * Copied from the sequence's speed field; when it equals SequenceRecord.FORMAT_VERSION, dialog
     * lines get the save and load keys, the prompt and the choice targets read in advance.
     */
    private static int stageFormat;
    /**
     * One ChoiceRecord per script line; advance reads the element at the new lineIndex, so this
     * list needs an entry for every line that advance reaches.
     */
    private static Vector frames = new Vector(100);
    private static ChoiceRecord currentChoice;
    private static StringRecord script;
    /**
     * Rows are slots, columns are stage, sequence and line; loadStageCoords fills the defaults,
     * command 27 rewrites one row and jumpTo reads one.
     */
    public static int[][] stageTable;
    public int dialogWidth;
    public int dialogHeight;
    private int boxTop;
    private int textY;
    public String speakerName;
    private int sceneType;
    private int subState;
    private int faceId;
    private int panelHeight;
    private boolean pendingSave;
    private boolean pendingLoad;
    private int choiceId;
    private int mapMode;
    /**
     * choiceJumpA and choiceJumpB are the sequence and line to enter when the picked item matches
     * choiceId; defaultJumpA and defaultJumpB are the fallback used otherwise, and they are static
     * so every instance shares them.
     */
    private int choiceJumpA;
    private int choiceJumpB;
    private static int defaultJumpA;
    private static int defaultJumpB;
    /**
     * Sequence and line that a confirmed load key press enters in onDialogClosed; advance sets
     * them only for lines whose ChoiceRecord has timeUp false.
     */
    private int nextJumpA;
    private int nextJumpB;
    private int textColor;
    private MessageBox messageBox;
    private boolean visible;
    private boolean hudVisible;
    private int hudFlag1;
    private int hudFlag2;
    private int hudFlag3;
    private int hudFlag4;
    private boolean inputEnabled;
    private AnimationData animSprite;
    private int animFrame;
    private static ResourceLoader scriptData;
    /**
     * Kept in 0..10 by adjustLives; the health bar draws 9 pixels per life.
     */
    public static int lives = 10;
    /**
     * Starts at 90, because lives is initialised to 10 before this field; drawHealthBar moves it
     * one pixel per call toward 9 * lives.
     */
    private static int healthBarWidth = 9 * StoryScene.lives;
    private Sprite actor;
    private int actionMode;
    private int camX;
    private int camY;
    private int followMode;
    private int overlayFlag;
    private int animType;
    private int animTick;
    private int animIndex;
    private int animX;
    private int animY;
    private boolean musicOn;
    /**
     * These branch fields are static, so only one parallel group can be tracked at a time, across
     * every instance.
     */
    private static boolean isBranching;
    private static Vector branches;
    private static int branchIndex;
    private static boolean branchDone;
    private static int branchFinished;
    private boolean finished;
    /**
     * Parallel arrays built by loadOptions, one slot per shown option; onResult reads optionStage
     * and optionLine by the menu's chosen index.
     */
    private int[] optionIds;
    private String[] optionTexts;
    private int[] optionStage;
    private int[] optionLine;
    private MenuPanel optionMenu;
    private int waitTicks;
    private boolean overlayShown;
    private int overlayY;
    private AnimationData overlayImage;
    private boolean hpChanged;
    private boolean hpIncreasing;
    private boolean hpDecreasing;
    public boolean timeUp;
    /**
     * Countdown counter and its millisecond start time, used by the HUD timer in render.
     */
    private int countdown;
    private long countdownStart;
    private boolean skipRetry;
    private boolean tipShown;
    private int choiceSelected;
    public boolean retryPending;
    private int subMode;
    private String titleText;
    /**
     * The position of a name in this array is the commandType that executeCommand,
     * checkCommandDone and render switch on; for example a line whose name equals the entry at
     * index 20 runs the three-group condition test.
     */
    private static String[] commandNames = new String[]{"显示对话", "显示信息", "队伍管理", "增减道具", "增减线索", "增减信心",
            "显示表情", "等待", "声音播放", "声音停止", "剧情值操作", "场景转换", "角色移动",
            "生成动画", "操作动画", "特殊效果", "焦点移动", "焦点锁定", "焦点解锁", "AI控制",
            "IF语句", "WHILE语句", "同步语句", "GOTO语句", "显示选项", "模式开关", "获得资料",
            "变更对话", "图片开关", "显示线索", "显示文字"};
    /**
     * Stays -1 until parseLine first matches a name; an unmatched later line keeps the previous
     * value.
     */
    private int commandType;
    private int colonIndex;
    private String currentLine;
    private String currentText;
    /**
     * True while no script runs; advance then does nothing, and render shows the dismiss prompt
     * when the dialog is visible.
     */
    public boolean idle;
    /**
     * Set when the current command has finished; the next advance call moves to the following
     * line, and parseLine clears it for each new line.
     */
    public boolean advanceReady;
    /**
     * Static, so parsing a line in any instance, including a branch, replaces the arguments seen
     * by all of them.
     */
    private static String[] args;
    private CustomCursor effectLayer;
    private Actor partner;

    /**
     * Loads the three tables from the same file; on IOException the trace is printed and the
     * fields not yet assigned stay null.
     */
    private StoryScene() {
        this.commandType = -1;
        this.colonIndex = -1;
        this.idle = true;
        // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
        this.font = Font.getFont(0, 0, 8);
        try {
            this.flagData = new FlagStore("/res/p.bin");
            this.stageData = new PageIndex("/res/p.bin");
            mapData = new StringTable("/res/p.bin");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Lazily creates the single main interpreter; there is no locking, so first use is expected
     * from one thread.
     */
    public static StoryScene getInstance() {
        if (instance == null) {
            instance = new StoryScene();
        }

        return instance;
    }

    /**
     * Reloads the stage table only when the stage changed or nothing is cached, then always
     * reselects the sequence at sequenceIndex and refreshes its speed, frame list and script, so a
     * call with the same stage but a new sequence costs only the lookups.
     */
    private void loadStage() {
        if (this.stageCache == null || currentStage != loadedStage) {
            if (this.stageCache != null) {
                this.stageCache = null;
            }

            this.stageCache = CampusScene.loadSlot(currentStage);
            loadedStage = currentStage;
            sequences = this.stageCache.getEntries();
        }

        stageInfo = (SequenceRecord) sequences.elementAt(this.sequenceIndex);
        stageFormat = stageInfo.speed;
        frames = stageInfo.getFrames();
        script = stageInfo.getExtra();
        this.lineCount = script.count;
    }

    public final void enterScene(int stage, int sequence, int line) {
        if (stage >= 0) {
            currentStage = stage;
        }

        this.sequenceIndex = sequence;
        this.lineIndex = line;
        this.loadStage();
        this.idle = false;
        this.currentLine = script.strings[this.lineIndex];
        this.parseLine(this.currentLine);
        this.executeCommand();
    }

    /**
     * Jumps to the stage, sequence and line stored for a slot in stageTable; the second parameter
     * is ignored, and the camera is reset after the first command has started.
     */
    public final void jumpTo(int slot, int unused) {
        currentStage = stageTable[slot][0];
        this.sequenceIndex = stageTable[slot][1];
        this.lineIndex = stageTable[slot][2];
        this.loadStage();
        this.idle = false;
        this.currentLine = script.strings[this.lineIndex];
        this.parseLine(this.currentLine);
        this.executeCommand();
        CampusScene.getInstance().getCamera().reset();
    }

    /**
     * Mode 0 means the test is switched off and gives false; with mode 1, op 1 passes the flag
     * through and op 3 negates it, and every other op or mode gives false. For example mode 1, op
     * 3 and a held item give false.
     */
    private boolean evaluateBoolCond(int mode, int op, boolean value) {
        switch (mode) {
            case 0:
                return false;
            case 1:
                switch (op) {
                    case 1:
                        return value;
                    case 3:
                        return !value;
                    default:
                        return false;
                }
            default:
                break;
        }

        return false;
    }

    /**
     * Only 1 counts as true; 0 and any other value give false, so a mode of 2 disables a test just
     * like 0.
     */
    private boolean isTrue(int value) {
        if (value == 0) {
            return false;
        } else {
            return value == 1;
        }
    }

    /**
     * With mode 1, ops 0 to 3 test greater, equal, less and not equal; mode 0, other modes and
     * other ops give false. For example mode 1, op 0, left 7 and right 5 give true.
     */
    private boolean compareInts(int mode, int op, int left, int right) {
        switch (mode) {
            case 0:
                return false;
            case 1:
                switch (op) {
                    case 0:
                        return left > right;
                    case 1:
                        return left == right;
                    case 2:
                        return left < right;
                    case 3:
                        return left != right;
                    default:
                        return false;
                }
            default:
                break;
        }

        return false;
    }

    private void skipToNextOrEnd() {
        if (Integer.parseInt(args[21]) == 1) {
            Integer.parseInt(args[22]);
            int target = Integer.parseInt(args[23]);
            if (target < script.strings.length - 1) {
                this.advanceReady = true;
                this.lineIndex = target;
                return;
            }
        }

        this.advanceReady = false;
        this.idle = true;
        game.clearCommand();
    }

    public final boolean isDialogShown() {
        return this.visible;
    }

    public final void setDialogShown(boolean shown) {
        this.visible = shown;
    }

    /**
     * Only the colour argument is used; the box is a fixed 255 by 65 and boxTop becomes 256.
     */
    private void initDialogLayout(int unused1, int unused2, int unused3, int unused4, int unused5, int unused6,
                                  int color) {
        this.dialogWidth = 255;
        this.dialogHeight = 65;
        this.textColor = color;
        this.textY = 30;
        this.boxTop = this.dialogWidth + 1;
        this.font.getHeight();
    }

    /**
     * For each group record with at least one child, the first child's id, kind and value become
     * the default stage, sequence and line of the record's slot; records without children leave
     * their row untouched. scriptData and a large enough stageTable must exist first.
     */
    public static void loadStageCoords(int unused) {
        for (int index = 0; index < scriptData.records.size(); ++index) {
            int slot = ((GroupRecord) scriptData.records.elementAt(index)).slot;
            if (((GroupRecord) scriptData.records.elementAt(index)).children.size() > 0) {
                stageTable[slot][0] = ((IndexRecord) ((GroupRecord) scriptData.records.elementAt(index)).children.elementAt(
                        0)).id;
                stageTable[slot][1] = ((IndexRecord) ((GroupRecord) scriptData.records.elementAt(index)).children.elementAt(
                        0)).kind;
                stageTable[slot][2] = ((IndexRecord) ((GroupRecord) scriptData.records.elementAt(index)).children.elementAt(
                        0)).value;
            }
        }

    }

    /**
     * The x argument is ignored and animation 83 is drawn at x 120; the frame index advances once
     * per call and wraps to 0 at the frame count of sequence 0.
     */
    public final void drawAnimation(Graphics graphics, int unused, int y) {
        if (this.animSprite == null) {
            this.animSprite = AnimationData.loadAnimation(83);
        }

        ++this.animFrame;
        if (this.animFrame >= this.animSprite.frameCount(0)) {
            this.animFrame = 0;
        }

        this.animSprite.draw(graphics, 120, y, 0, this.animFrame, 0);
    }

    /**
     * Loads the script resource and then builds the 23-row slot table that loadStageCoords fills;
     * the 12-row table made first is replaced before it is used.
     */
    public static void init(String name) {
        stageTable = new int[12][3];
        scriptData = ResourceLoader.load(name, 0);
        if (stageTable != null) {
            stageTable = null;
        }

        stageTable = new int[23][3];
        loadStageCoords(0);
    }

    /**
     * Mode 0 subtracts and clamps at 0, mode 1 adds and clamps at 10, any other mode changes
     * nothing. With lives at 3, mode 0 and amount 5 leave 0; the flags set here make drawHealthBar
     * animate the bar toward the new width.
     */
    public final void adjustLives(int mode, int amount) {
        switch (mode) {
            case 0:
                lives -= amount;
                this.hpChanged = true;
                if (lives <= 0) {
                    lives = 0;
                }

                this.hpDecreasing = true;
                return;
            case 1:
                this.hpIncreasing = true;
                lives += amount;
                this.hpChanged = true;
                if (lives >= 10) {
                    lives = 10;
                }
        }

    }

    /**
     * Also snaps the bar width to full, so no animation runs after a reset.
     */
    public static void resetLives() {
        lives = 10;
        healthBarWidth = 9 * lives;
    }

    /**
     * Draws the optional picture with a 2-pixel black frame, the portrait, and, while a message
     * box exists, the frame, speaker name, text, animated cursor and, for format-version stages,
     * the key prompt.
     */
    public final void draw(Graphics graphics) {
        if (this.overlayShown) {
            this.overlayImage.draw(graphics, 15, 190, this.overlayY, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(7, 158, 61, 2);
            graphics.fillRect(7, 158, 2, 41);
            graphics.fillRect(66, 158, 2, 41);
            graphics.fillRect(7, 197, 61, 2);
        }

        // Scene offsets shift the speaker name so it follows the dialog frame.
        int offsetX = CampusScene.getInstance().offsetX;
        int offsetY = CampusScene.getInstance().offsetY;
        game.drawPortrait(graphics, this.faceId, this.sceneType, this.subState);
        if (this.messageBox != null) {
            game.drawDialogFrame(graphics);
            // "-1" marks a line without a speaker
            if (!"-1".equals(this.speakerName)) {
                // The name's x grows by 8 pixels per character beyond two: a 4-character name
                // starts at 43 plus offsetX.
                TextUtil.drawOutlined(graphics, this.speakerName,
                        27 + 8 * (this.speakerName.length() - 2) + offsetX,
                        this.boxTop + 2 + offsetY, 0, this.textColor, 33);
            }

            // The text is hidden while a load request is waiting for its effect to finish.
            if (!this.pendingLoad) {
                this.messageBox.paint(graphics);
            }

            // The computed first argument is ignored by drawAnimation, which uses x 120 and the y
            // of 312 given here.
            this.drawAnimation(graphics, this.textY + this.panelHeight / 2 - 3, 312);

            if (stageFormat == SequenceRecord.FORMAT_VERSION) {
                game.drawPrompt(graphics, 0, this.dialogHeight, 24, 23);
            }
        }

    }

    /**
     * Must be called before scripts run, since many paths use the static game reference.
     */
    public final void setGame(CampusScene scene) {
        game = scene;
    }

    /**
     * When more than four entries are visible the list index is shifted by one before reading the
     * level id. A match with choiceId whose flag is set enters the choice target; anything else
     * enters the default target. Both paths clear the pending game command first.
     */
    public final void isAtRestFrame() {
        int itemId;
        if (MenuScreen.visibleCount <= 4) {
            itemId = MenuScreen.visibleLevels[ItemScreen.selectedIndex];
        } else {
            itemId = MenuScreen.visibleLevels[ItemScreen.selectedIndex + 1];
        }

        if (itemId != -1 && itemId == this.choiceId && FlagStore.flags[itemId]) {
            game.clearCommand();
            this.enterScene(-1, this.choiceJumpA, this.choiceJumpB);
        } else {
            game.clearCommand();
            this.enterScene(-1, defaultJumpA, defaultJumpB);
        }

    }

    /**
     * Same selection as isAtRestFrame but from ItemInfoPanel and without a flag check: only the id
     * must match choiceId.
     */
    public final void jumpOnChoiceA() {
        int itemId;
        if (ItemInfoPanel.visibleCount <= 4) {
            itemId = ItemInfoPanel.visibleIds[ItemInfoPanel.selectedIndex];
        } else {
            itemId = ItemInfoPanel.visibleIds[ItemInfoPanel.selectedIndex + 1];
        }

        if (itemId != -1 && itemId == this.choiceId) {
            game.clearCommand();
            this.enterScene(-1, this.choiceJumpA, this.choiceJumpB);
        } else {
            game.clearCommand();
            this.enterScene(-1, defaultJumpA, defaultJumpB);
        }

    }

    /**
     * Does nothing until item values exist. The first value minus one is the id, so a value of 5
     * tests id 4; on a mismatch or unset secondary flag the script does not move and the equip
     * screen reports the item as unusable.
     */
    public final void jumpOnChoiceB() {
        if (SelectionScreen.itemValues == null) {
            return;
        }

        int itemId = SelectionScreen.itemValues[0] - 1;

        if (itemId != -1 && itemId == this.choiceId && FlagStore.secondaryFlags[itemId]) {
            game.clearCommand();
            this.enterScene(-1, this.choiceJumpA, this.choiceJumpB);
        } else {
            EquipScreen.getInstance().showUnusable();
        }

    }

    /**
     * Clears the pending command and enters the shared default target without testing any choice.
     */
    public final void jumpDefault() {
        game.clearCommand();
        this.enterScene(-1, defaultJumpA, defaultJumpB);
    }

    /**
     * Runs when a dialog or message finishes: it drops the message box, reacts to special story
     * values and retries, and decides whether the script may move on.
     */
    public final void isAtRestFrameAction() {
        if (this.subState == 0) {
            CampusScene.getInstance();
            CampusScene.sliderDone = true;
        }

        this.messageBox = null;
        // Story value 300 switches music to track 6, stops snow, on difficulty 1 frees animations
        // and the first four resource tables, and moves the game to state 3.
        if (GameStateManager.keyState == 300) {
            Screen.select(6, -1);
            ScreenEffects.stopSnow();
            if (GameScreen.difficulty == 1) {
                AnimationData.clearAll();

                for (int index = 0; index < 4; ++index) {
                    if (ResourceTable.tables[index] != null) {
                        ResourceTable.tables[index].getEntries()
                                .removeAllElements();
                    }
                }

                System.gc();
            }

            GameStateManager.getInstance().setState(3);
        }

        // If the next line is dialog by the same speaker, the script advances at once; otherwise
        // the portrait state changes, 1 to 3 and 2 to 4.
        if (this.commandType == 0 || this.commandType == 28) {
            if (!this.peekNextIsChoice()) {
                if (this.subState == 1) {
                    this.subState = 3;
                }

                if (this.subState == 2) {
                    this.subState = 4;
                }
            } else {
                this.advanceReady = true;
            }
        }

        // Returns the speaking actor to tile 0 after command 0 moved it to tile 2.
        if (this.partner != null) {
            this.partner.tileX(0);
        }

        this.partner = null;
        GameState.getInstance().clearKeyState();
        // Set by showFailDialog: closing that dialog stops music and sprites, clears the player
        // and switches to state 7.
        if (this.retryPending) {
            this.retryPending = false;
            this.musicOn = false;
            this.idle = true;
            Sprite.disableAll();
            Hider.player = null;
            Screen.stop();
            Screen.select(6, -1);
            GameStateManager.getInstance().setState(7);
        }

        // Message lines of command 1 finish as soon as their box closes.
        if (this.commandType == 1) {
            this.advanceReady = true;
        }

    }

    /**
     * script stays null until the next loadStage call reassigns it.
     */
    public final void releaseScript() {
        script = null;
    }

    /**
     * Command 14: args are group flag, target, mode, frame, flip and an optional notify flag. With
     * the group flag set, the last sprite whose type equals the group record's type is chosen;
     * otherwise the scene cell at target is used. Mode 1 sets the frame with the flip bit and
     * records it in FrameCache.
     */
    private void runSpecialCommand() {
        int useGroup = Integer.parseInt(args[0]);
        int target = Integer.parseInt(args[1]);
        int mode = Integer.parseInt(args[2]);
        int frame = Integer.parseInt(args[3]);
        int flip = Integer.parseInt(args[4]);
        // the high bit mirrors the frame
        if (flip == 1) {
            flip = Integer.MIN_VALUE;
        }

        int notify = 0;
        if (args.length > 5) {
            notify = Integer.parseInt(args[5]);
        }

        Sprite sprite = null;
        if (useGroup != 0) {
            int type = ((GroupRecord) scriptData.records.elementAt(target)).type;

            for (int index = 0; index < CampusScene.getInstance().sprites.length; ++index) {
                if (CampusScene.getInstance().sprites[index] != null
                        && type == CampusScene.getInstance().sprites[index].getType()) {
                    sprite = CampusScene.getInstance().sprites[index];
                }
            }
        } else {
            sprite = CampusScene.getInstance().findCell(target);
        }

        if (mode == 1) {
            try {
                if (sprite != null) {
                    sprite.setFrame(frame | flip);
                    sprite.initExtra(frame | flip, sprite.posX, sprite.posY);
                    FrameCache.addFrame(sprite.index, sprite.getExtra());
                    // Sprites of type 78 are Sentry objects whose speed also takes the new frame
                    // value.
                    if (sprite.getType() == 78) {
                        Sentry sentry = (Sentry) sprite;
                        sentry.speed = frame | flip;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (notify == 1 && sprite != null) {
            sprite.notifyEnd();
        }
    }

    /**
     * Command 22 with args[0] equal to 1 starts a group: each following line runs in a new
     * interpreter until one of them is a command 22 line without that flag, which clears
     * isBranching. That closing line is not counted, so lines L+1 and L+2 followed by a closing
     * line at L+3 leave branchIndex at 2 with two branches.
     */
    private void createBranches() {
        if (Integer.parseInt(args[0]) == 1) {
            isBranching = true;
            branchDone = false;
            branchFinished = 0;
            branchIndex = 0;
            branches = new Vector();
        } else {
            isBranching = false;
        }

        while (isBranching) {
            ++branchIndex;
            StoryScene branch;
            (branch = new StoryScene()).lineIndex = this.lineIndex + branchIndex;
            branch.currentLine = script.strings[branch.lineIndex];
            branch.parseLine(branch.currentLine);
            branch.executeCommand();
            branch.finished = false;
            if (isBranching) {
                branches.addElement(branch);
            } else {
                --branchIndex;
            }
        }

    }

    /**
     * Each of up to four options uses four args: enabled flag, text, target and line. count is the
     * number of flags equal to 1, and the first count groups are taken, so flags 1, 1, 0, 0 give
     * two options from args[0] to args[7].
     */
    private void loadOptions() {
        int count = 0;

        for (int index = 0; index < 4; ++index) {
            if (Integer.parseInt(args[index << 2]) == 1) {
                ++count;
            }
        }

        this.optionIds = new int[count];
        this.optionTexts = new String[count];
        this.optionStage = new int[count];
        this.optionLine = new int[count];

        for (int index = 0; index < count; ++index) {
            this.optionIds[index] = Integer.parseInt(args[index << 2]);
            this.optionTexts[index] = args[(index << 2) + 1];
            this.optionStage[index] = Integer.parseInt(args[(index << 2) + 2]);
            this.optionLine[index] = Integer.parseInt(args[(index << 2) + 3]);
        }

        // The menu reports the pick through onResult, which is why this instance is passed.
        this.optionMenu = MenuPanel.getInstance(this);
        this.optionMenu.init((int[]) null, this.optionTexts);
    }

    /**
     * While a change is pending, the bar width moves one pixel per call toward 9 * lives; on the
     * call that reaches it the flags clear, true is returned and nothing is drawn that frame.
     * Otherwise the bar is drawn and false is returned. From 7 to 4 lives the width steps from 63
     * down to 36.
     */
    public final boolean drawHealthBar(Graphics graphics) {
        if (this.hpChanged) {
            if (this.hpIncreasing) {
                ++healthBarWidth;
                if (healthBarWidth >= 9 * lives) {
                    healthBarWidth = 9 * lives;
                    this.hpChanged = false;
                    this.hpIncreasing = false;
                    return true;
                }
            }

            if (this.hpDecreasing) {
                --healthBarWidth;
                if (healthBarWidth <= 9 * lives) {
                    healthBarWidth = 9 * lives;
                    this.hpChanged = false;
                    this.hpDecreasing = false;
                    return true;
                }
            }
        }

        // A 90-pixel inner fill is the full bar, matching 9 pixels for each of 10 lives.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(6845039);
        graphics.drawRect(75, Screen.lineHeight + 1, 91, 9);
        graphics.setColor(5842992);
        graphics.fillRect(76, Screen.lineHeight + 2, 90, 7);
        graphics.setColor(5216853);
        graphics.fillRect(76, Screen.lineHeight + 2, healthBarWidth, 7);
        graphics.setColor(10806948);
        graphics.drawLine(76, Screen.lineHeight + 3, 75 + healthBarWidth, Screen.lineHeight + 3);
        graphics.setColor(3432752);
        graphics.drawRect(76, Screen.lineHeight + 2, healthBarWidth, 6);
        graphics.setColor(16777215);
        graphics.drawLine(76, Screen.lineHeight, 165, Screen.lineHeight);
        graphics.drawLine(76, Screen.lineHeight + 9, 165, Screen.lineHeight + 9);
        graphics.drawLine(74, Screen.lineHeight + 1, 74, Screen.lineHeight + 9);
        graphics.drawLine(167, Screen.lineHeight + 1, 167, Screen.lineHeight + 9);
        return false;
    }

    /**
     * Called each tick. With advanceReady set it moves to the next line, starts it and, in
     * format-version stages, enables input and loads the line's choice targets; otherwise it polls
     * the running command. Nothing happens while idle.
     */
    public final void advance() {
        if (!this.idle) {
            if (this.advanceReady) {
                ++this.lineIndex;
                this.currentLine = script.strings[this.lineIndex];
                this.parseLine(this.currentLine);
                this.executeCommand();
                currentChoice = (ChoiceRecord) frames.elementAt(this.lineIndex);
                if (stageFormat == SequenceRecord.FORMAT_VERSION) {
                    this.inputEnabled = true;
                    // The next-load targets are only refreshed for records whose timeUp is false;
                    // otherwise the previous nextJump values stay.
                    if (currentChoice.timeUp) {
                        this.choiceId = currentChoice.type;
                        this.choiceJumpA = currentChoice.flags;
                        this.choiceJumpB = currentChoice.extra;
                        defaultJumpA = currentChoice.count;
                        defaultJumpB = currentChoice.value;
                    } else {
                        this.choiceId = currentChoice.type;
                        this.choiceJumpA = currentChoice.flags;
                        this.choiceJumpB = currentChoice.extra;
                        defaultJumpA = currentChoice.count;
                        defaultJumpB = currentChoice.value;
                        this.nextJumpA = currentChoice.speed;
                        this.nextJumpB = currentChoice.speedB;
                    }
                }
                return;
            }

            this.checkCommandDone();
        }

    }

    /**
     * Draws the parts owned by the running command, then the idle prompt, the HUD with its
     * countdown and any effect layer.
     */
    public final void render(Graphics graphics) {
        if (this.musicOn) {
            this.drawHealthBar(graphics);
        }

        switch (this.commandType) {
            case 0:
            case 28: {
                this.draw(graphics);
                // In format-version stages with input enabled, key code 131072 requests a save and
                // 32768 a load; each starts a side animation and is carried out in onDialogClosed.
                int key = GameState.getInstance().getKeyState();
                if (stageFormat == SequenceRecord.FORMAT_VERSION && key == 131072 && this.inputEnabled) {
                    this.pendingSave = true;
                    this.showEffect(GameScreen.sideAnim, 1, true);
                    GameState.getInstance().clearKeyState();
                }

                if (stageFormat == SequenceRecord.FORMAT_VERSION && key == 32768 && this.inputEnabled) {
                    this.pendingLoad = true;
                    this.showEffect(GameScreen.sideAnim, 0, true);
                    GameState.getInstance().clearKeyState();
                }
                break;
            }
            case 1:
                if (this.messageBox != null) {
                    this.messageBox.paint(graphics);
                }
                break;
            case 13:
                switch (this.animType) {
                    case 3:
                    case 4:
                        GameScreen.centerAnim.draw(graphics, 120, 150, this.animIndex, this.animTick, 0);
                        break;
                    case 5:
                    case 6:
                        GameScreen.sideAnim.draw(graphics, this.animX, this.animY, this.animIndex, this.animTick, 0);
                        break;
                    default:
                        break;
                }
                break;
            // Each branch interpreter draws its own command; branches is filled only by
            // createBranches.
            case 22: {
                Enumeration elements = branches.elements();
                while (elements.hasMoreElements()) {
                    ((StoryScene) elements.nextElement()).render(graphics);
                }
                break;
            }
            case 24:
                this.optionMenu.paint(graphics);
                break;
            // Sub mode 0 clears the screen and scrolls titleText; the script may advance once the
            // scroll reports completion. Key 16 speeds the scroll by 10 each press.
            case 30: {
                if (this.subMode == 0) {
                    Screen.fillBackground(graphics, 0, 0, 240, 320, 0);
                    if (Screen.drawScrollText(graphics, this.titleText, 20, 106, 106, 3653543)) {
                        this.advanceReady = true;
                    }
                }

                if (GameState.getInstance().getKeyState() == 16) {
                    Screen.scrollOffset += 10;
                    GameState.getInstance().clearKeyState();
                }
                break;
            }
            default:
                break;
        }

        // Dialog and option commands have their own prompts, so the generic one shows only for
        // other commands.
        if (this.idle && this.commandType != 24 && this.commandType != 0 && this.visible) {
            game.drawPrompt(graphics, 0, this.dialogHeight, 0, 20);
            if (this.isFireKeyPressed()) {
                game.dismissPrompt();
            }
        }

        // HUD panel: a light box with sprite borders, then the current selection and a countdown.
        if (this.hudVisible) {
            graphics.setColor(15461355);
            graphics.fillRect(203, 3, 30, 27);
            // frames with the high bit set are drawn mirrored
            GameScreen.hudSprites.drawFrame(graphics,
                    200 + GameScreen.hudSprites.frameWidth(40) + GameScreen.hudSprites.frameWidth(69) - 1,
                    10 + GameScreen.hudSprites.frameHeight(68) + 1, 50, 0);
            GameScreen.hudSprites.drawFrame(graphics, 200, 11, 68, 0);
            GameScreen.hudSprites.drawFrame(graphics, 200 + GameScreen.hudSprites.frameWidth(50),
                    10 + GameScreen.hudSprites.frameHeight(68) + 5, 69, 0);
            GameScreen.hudSprites.drawFrame(graphics, 200 + GameScreen.hudSprites.frameWidth(50),
                    10 + GameScreen.hudSprites.frameHeight(68) + 1, -2147483598, 0);
            GameScreen.hudSprites.drawFrame(graphics, 200, 0, 40, 0);
            GameScreen.hudSprites.drawFrame(graphics,
                    200 + 2 * GameScreen.hudSprites.frameWidth(40) + GameScreen.hudSprites.frameWidth(69) - 5,
                    11, 68, 0);
            GameScreen.hudSprites.drawFrame(graphics, 200 + GameScreen.hudSprites.frameWidth(40) - 1, 1, 69, 0);
            GameScreen.hudSprites.drawFrame(graphics, 235, 0, -2147483608, 0);
            // current of -1 means nothing is selected, and a placeholder character is drawn
            // instead.
            if (SelectionScreen.getInstance().current != -1) {
                // skipRetry, set by a fire press, suppresses this block for one frame and is then
                // cleared.
                if (!this.skipRetry) {
                    AnimationData.loadAnimation(72).draw(graphics, 212, 21, SelectionScreen.getInstance().current, 0, 0);
                    if (SelectionScreen.getInstance().current != 3) {
                        SelectionScreen.getInstance();
                        // Selection 12 in its active equip state, while item 12 is not completed,
                        // starts the time-up state: the scene timer pauses and all sprites stop.
                        if (!SelectionScreen.isCompleted(12)) {
                            if (!this.timeUp && SelectionScreen.getInstance().current == 12
                                    && EquipScreen.slotStates[SelectionScreen.getInstance().current]
                                    == EquipScreen.activeState) {
                                this.timeUp = true;
                                this.tipShown = false;
                                CampusScene.getInstance().pauseTimer();
                                CampusScene.getInstance();
                                Sprite.disableAll();
                            }
                        } else {
                            GameScreen.hudSprites.drawFrame(graphics, 203, 17, 89, 0);
                        }
                    } else {
                        GameScreen.hudSprites.drawFrame(graphics, 203, 17, 89, 0);
                    }
                } else {
                    this.skipRetry = false;
                }

                // The elapsed-second tests use equality, so they hold on every frame drawn during
                // seconds 2 and 10, not just once.
                if (!this.timeUp) {
                    if ((System.currentTimeMillis() - this.countdownStart) / 1000L == 2L) {
                        CampusScene.getInstance().pauseTimer();
                    }

                    if ((System.currentTimeMillis() - this.countdownStart) / 1000L == 10L) {
                        this.applyEffect(45, 1, false);
                        CampusScene.getInstance().showTimeWarning();
                    }

                    // The countdown drops on frames whose elapsed milliseconds are a multiple of
                    // 12, so its pace depends on when frames happen to be drawn.
                    if ((System.currentTimeMillis() - this.countdownStart) % 12L == 0L) {
                        --this.countdown;
                    }

                    // Time is up only after at least 30 seconds and once the countdown has reached
                    // 0.
                    if ((System.currentTimeMillis() - this.countdownStart) / 1000L >= 30L && this.countdown <= 0) {
                        this.timeUp = true;
                    }

                    ProgressBar.configure(0, 50, 1);
                    ProgressBar.draw(graphics, 203, 3, 30, this.countdown);
                }

                // After time-up, fire with an active session and selection 3 restarts the
                // countdown at 27 and resets and resumes the timer.
                if (this.timeUp && this.isFireKeyPressed()) {
                    if (Session.active != null && SelectionScreen.getInstance().current == 3) {
                        this.timeUp = false;
                        this.countdownStart = System.currentTimeMillis();
                        this.countdown = 27;
                        this.applyEffect(45, 0, false);
                        CampusScene.getInstance().resetTimer();
                        CampusScene.getInstance().resumeTimer();
                    }
                } else if (!this.timeUp && this.isFireKeyPressed()) {
                    this.skipRetry = true;
                }
            } else {
                graphics.setColor(0);
                graphics.drawString("空", 212, 8, 20);
            }
        }

        if (this.effectLayer != null) {
            this.effectLayer.paint(graphics);
        }
    }

    /**
     * Key code 131072 counts as fire; a true result also calls GameStateManager.resetPlatform, so
     * this check has a side effect.
     */
    private boolean isFireKeyPressed() {
        int key = GameState.getInstance().getKeyState();
        if (key == 131072) {
            GameStateManager.resetPlatform();
            return true;
        } else {
            return false;
        }
    }

    public final void showHud() {
        this.hudVisible = true;
    }

    public final void hideHud() {
        this.hudVisible = false;
    }

    /**
     * Only the frame argument is used: it is set on the last sprite of type 45 found; none found
     * means no change.
     */
    private void applyEffect(int unused, int frame, boolean unusedFlag) {
        Sprite target = null;

        for (int index = 0; index < CampusScene.getInstance().sprites.length; ++index) {
            if (CampusScene.getInstance().sprites[index] != null
                    && 45 == CampusScene.getInstance().sprites[index]
                    .getType()) {
                target = CampusScene.getInstance().sprites[index];
            }
        }

        if (target != null) {
            target.setFrame(frame);
        }
    }

    /**
     * Shows a retry question with the speaker and portrait of group record 1 and marks a retry so
     * that closing it leads to state 7.
     */
    public final void showFailDialog() {
        this.retryPending = true;
        this.sceneType = 3;
        this.subState = 1;
        this.speakerName = ((GroupRecord) scriptData.records.elementAt(1)).name;
        this.faceId = ((GroupRecord) scriptData.records.elementAt(1)).portrait;
        game.releaseCell(this.faceId);
        this.showDialog(0, "", "失败了，是否再试一次呢？", 0,
                1);
        if (this.messageBox != null) {
            this.initDialogLayout(0, 255, 30, 240, 65, 11816448, 16764239);
        }

    }

    /**
     * Only the title and text are passed on; the box always gets 0 and 1 for its other parameters.
     */
    private void showDialog(int unused1, String title, String text, int unused2,
                            int unused3) {
        this.messageBox = MessageBox.getInstance(this);
        this.messageBox.show(0, title, text, 0, 1);
    }

    /**
     * Starts the command of the just-parsed line. Commands that end at once get advanceReady in
     * checkCommandDone; conditions, jumps and branch groups change the line position here.
     */
    private void executeCommand() {
        switch (this.commandType) {
            case 0: {
                int speaker = 0;
                int mode = 0;
                int state = 0;
                // Without args[0] equal to 1 the speaker, mode and state stay 0, so record 0
                // supplies the name and portrait.
                if (Integer.parseInt(args[0]) == 1) {
                    this.choiceSelected = speaker = Integer.parseInt(args[1]);
                    mode = Integer.parseInt(args[2]);
                    state = Integer.parseInt(args[3]);
                }

                if (speaker >= 0) {
                    this.sceneType = mode;
                    this.subState = state;
                    // Speakers 20 and 21 and record 0 are not looked up as actors; others are
                    // moved to tile 2 while they speak.
                    if (speaker >= 1 && speaker != 21 && speaker != 20) {
                        this.partner = this.findActor(speaker);
                        if (this.partner != null) {
                            this.partner.tileX(2);
                        }
                    }

                    this.speakerName = ((GroupRecord) scriptData.records.elementAt(speaker)).name;
                    this.faceId = ((GroupRecord) scriptData.records.elementAt(speaker)).portrait;
                    // When the next line continues with the same speaker, the scene offsets are
                    // shifted before the dialog opens.
                    if (this.peekNextIsChoice()) {
                        CampusScene.getInstance().rightOffset = -100;
                        CampusScene.getInstance().bottomOffset = 300;
                    }

                    game.releaseCell(this.faceId);
                    this.textY = 15;
                    this.panelHeight = 180;
                }

                CampusScene.getInstance();
                CampusScene.sliderDone = false;
                // the dialog text follows the first full-width comma after position 8
                args[4] = this.currentText.substring(this.currentText
                        .lastIndexOf('，', 8) + 1);
                // args[4] now holds the text after the last full-width comma at or before index 8;
                // with none found lastIndexOf gives -1 and the whole text is kept. For a
                // hypothetical text of four single-character fields and a message, with commas at
                // 1, 3, 5 and 7, the message after index 7 is shown.
                this.showDialog(0, "", args[4], 0,
                        1);
                if (this.messageBox != null) {
                    this.initDialogLayout(0, 255, 30, 240, 65, 11816448, 16764239);
                }
                break;
            }
            case 1:
                // Command 1 shows an animated message at the x and y of args[0] and args[1].
                this.messageBox = MessageBox.getInstance(this);
                this.messageBox.showAnimated(Integer.parseInt(args[0]),
                        Integer.parseInt(args[1]), args[2], 20);
                break;
            case 2:
            default:
                break;
            case 3: {
                int item = Integer.parseInt(args[0]);
                if (Integer.parseInt(args[1]) == 1) {
                    this.flagData.addItem(item);
                } else {
                    this.flagData.removeItem(item);
                }
                break;
            }
            // Clue ids up to 49 are only added; higher ids show their name and value in the
            // inventory view, and of those only 53 is also stored.
            case 4: {
                int clue = Integer.parseInt(args[0]);
                if (Integer.parseInt(args[1]) == 1) {
                    if (clue <= 49) {
                        this.flagData.addClue(clue);
                    } else {
                        if (clue == 53) {
                            this.flagData.addClue(clue);
                        }

                        CampusScene.getInstance().inventoryView
                                .setName(this.flagData.getClueName(clue));
                        CampusScene.getInstance().inventoryView
                                .setValue(this.flagData.getClueValue(clue) + "");
                    }
                } else {
                    this.flagData.removeClue(clue);
                }
                break;
            }
            case 5:
                this.adjustLives(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                break;
            case 6: {
                int actorId = Integer.parseInt(args[0]);
                int tile = Integer.parseInt(args[1]);
                Actor target = this.findActor(actorId);
                if (target != null) {
                    target.tileX(tile);
                }
                break;
            }
            // checkCommandDone decrements after comparing, so a wait of 2 advances on the third
            // poll, and 0 on the first.
            case 7:
                this.waitTicks = Integer.parseInt(args[0]);
                break;
            // args[1] of 1 passes loop 1, any other value passes -1; the track is also kept in
            // CampusScene.score.
            case 8: {
                int loop;
                int track = Integer.parseInt(args[0]);
                if (Integer.parseInt(args[1]) == 1) {
                    loop = 1;
                } else {
                    loop = -1;
                }

                CampusScene.score = track;
                Screen.setPaused(true, GameScreen.volume);
                Screen.select(track, loop);
                break;
            }
            case 9:
                Screen.toggle(0);
                Screen.stop();
                break;
            // Only with args[0] equal to 1 is the story value replaced; command 20 compares
            // against it and 300 triggers the ending path in isAtRestFrameAction.
            case 10:
                if (Integer.parseInt(args[0]) == 1) {
                    GameStateManager.keyState = Integer.parseInt(args[1]);
                }
                break;
            // Positions are tile coordinates turned into 10-bit fixed point: tile 3 with 16-pixel
            // tiles is 48 pixels, or 49152 after the shift. args[7] and args[8] are always read,
            // so the line needs at least nine arguments.
            case 11: {
                int location = Integer.parseInt(args[0]);
                int tileX = Integer.parseInt(args[1]);
                int tileY = Integer.parseInt(args[2]);
                int frame = Integer.parseInt(args[7]);
                int flip = Integer.parseInt(args[8]);
                if (flip == 1) {
                    flip = Integer.MIN_VALUE;
                }

                if (args.length > 3 && Integer.parseInt(args[3]) == 1) {
                    tileX = Integer.parseInt(args[4]);
                    tileY = Integer.parseInt(args[5]);
                    int posX = tileX * TileMap.tileWidth << 10;
                    int posY = tileY * TileMap.tileHeight << 10;
                    CampusScene.getInstance().setPosition(posX, posY);
                    CampusScene.getInstance().setTarget(posX, posY);
                }

                // Location 100 loads animations and 101 toggles an unlock entry: it is set true
                // and then false again when tileY is not 0; any other location changes scene.
                if (location == 100) {
                    CampusScene.getInstance().loadAnimations();
                } else if (location == 101) {
                    CampusScene.getInstance().unlocked[tileX] = true;
                    if (tileY != 0) {
                        CampusScene.getInstance().unlocked[tileX] = false;
                    }
                } else {
                    CampusScene.getInstance().getStepper().setStep(frame | flip);
                    CampusScene.getInstance().enterLocation(location, tileX, tileY);
                }
                break;
            }
            case 12: {
                int target = Integer.parseInt(args[0]);
                int tileX = Integer.parseInt(args[1]);
                int tileY = Integer.parseInt(args[2]);
                // Mode 1 walks along a route, mode 3 places the actor at once and mode 2 inverts
                // Hider; only mode 1 makes checkCommandDone wait.
                this.actionMode = Integer.parseInt(args[3]);
                CampusScene.getInstance();
                // Walking the hero clears the inversion that mode 2 sets.
                if (this.actionMode == 1 && target == -1) {
                    Hider.setInverted(false);
                }

                // Target -1 is the hero, which the scene holds as its overlay.
                this.actor = target == -1 ? (Actor) CampusScene.getInstance().getOverlay() : this.findActor(target);
                if (this.actionMode == 1) {
                    this.actor.buildRoute(tileX, tileY);
                } else if (this.actionMode == 3) {
                    this.actor.posX = tileX * TileMap.tileWidth << 10;
                    this.actor.posY = tileY * TileMap.tileHeight << 10;
                } else if (this.actionMode == 2) {
                    Hider.setInverted(true);
                }
                break;
            }
            // overlayFlag 1 spawns a sprite from a pool at the tile; otherwise animType picks a
            // screen effect. Types 3 and 4 also switch the health bar on and off.
            case 13: {
                this.overlayFlag = Integer.parseInt(args[5]);
                this.animType = Integer.parseInt(args[0]);
                if (this.animType == 3) {
                    this.musicOn = true;
                } else if (this.animType == 4) {
                    this.musicOn = false;
                }

                int frame = Integer.parseInt(args[1]);
                if (this.overlayFlag == 1) {
                    int flip = Integer.parseInt(args[2]);
                    if (flip == 1) {
                        flip = Integer.MIN_VALUE;
                    }

                    int tileX = Integer.parseInt(args[3]);
                    int tileY = Integer.parseInt(args[4]);
                    Sprite cell = CampusScene.getInstance().obtainCell(
                            this.animType, -1);
                    cell.spawnAt(tileX * TileMap.tileWidth << 10, tileY
                            * TileMap.tileHeight << 10, frame | flip);
                    break;
                }

                switch (this.animType) {
                    case 1:
                        ScreenEffects.loadAnimation();
                        break;
                    case 2:
                        if (frame == 1) {
                            ScreenEffects.initStars(240, 200);
                        } else {
                            ScreenEffects.stopStars();
                        }
                        break;
                    // Types 3 to 6 reset animTick; checkCommandDone advances it each poll and
                    // render draws it, with 5 and 6 on opposite sides at x 40 and 215.
                    case 3:
                        this.animTick = 0;
                        this.animIndex = 2;
                        break;
                    case 4:
                        this.animTick = 0;
                        this.animIndex = 3;
                        break;
                    case 5:
                        this.animX = 40;
                        this.animY = 130;
                        this.animTick = 0;
                        this.animIndex = 0;
                        break;
                    case 6:
                        this.animX = 215;
                        this.animY = 130;
                        this.animTick = 0;
                        this.animIndex = 1;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 14:
                this.runSpecialCommand();
                break;
            // Each part is optional: focus when args[0] is 1, a fade when args[3] is 1, and snow
            // starts only when args[6] is 1, otherwise it stops.
            case 15: {
                int focus = Integer.parseInt(args[0]);
                int focusX = Integer.parseInt(args[1]);
                int focusY = Integer.parseInt(args[2]);
                if (focus == 1) {
                    CampusScene.getInstance().setFocus(focusX, focusY);
                }

                int fade = Integer.parseInt(args[3]);
                int fadeSpeed = Integer.parseInt(args[4]);
                if (fade == 1) {
                    ScreenEffects.startFade(fadeSpeed);
                }

                Integer.parseInt(args[5]);
                if (Integer.parseInt(args[6]) == 1) {
                    ScreenEffects.startSnow();
                } else {
                    ScreenEffects.stopSnow();
                }
                break;
            }
            // Computes a camera goal in pixels, clamps it so a 240 by 320 view stays inside the
            // map, and stores it in fixed point; with 40 columns of 16 pixels camX is capped at
            // 399.
            case 16: {
                this.followMode = Integer.parseInt(args[0]);
                int moveMode = Integer.parseInt(args[7]);
                int useDelta = Integer.parseInt(args[4]);
                // Follow mode 0 attaches the camera to an actor; 245760 and 327680 are 240 and 320
                // shifted left by 10, the screen size in fixed point.
                if (this.followMode == 0) {
                    Actor target = this.findActor(Integer.parseInt(args[1]));
                    CampusScene.getInstance().addActor(target);
                    CampusScene.getInstance().clearTarget();
                    CampusScene.getInstance().positionLocked = false;
                    this.camX = CampusScene.getInstance().getCamera()
                            .getCameraX(245760) >> 10;
                    this.camY = CampusScene.getInstance().getCamera()
                            .getCameraY(327680) >> 10;
                    CampusScene.getInstance();
                    this.camX = Math.min(this.camX, TileMap.columns * TileMap.tileWidth - 240 - 1);
                    this.camX = Math.max(this.camX, 0);
                    CampusScene.getInstance();
                    this.camY = Math.min(this.camY, TileMap.rows * TileMap.tileHeight - 320 - 1);
                    this.camY = Math.max(this.camY, 0);
                    this.camX <<= 10;
                    this.camY <<= 10;
                } else {
                    this.camX = Integer.parseInt(args[2])
                            * TileMap.tileWidth;
                    this.camY = Integer.parseInt(args[3])
                            * TileMap.tileHeight;
                    CampusScene.getInstance();
                    this.camX = Math.min(this.camX, TileMap.columns * TileMap.tileWidth - 240 - 1);
                    this.camX = Math.max(this.camX, 0);
                    CampusScene.getInstance();
                    this.camY = Math.min(this.camY, TileMap.rows * TileMap.tileHeight - 320 - 1);
                    this.camY = Math.max(this.camY, 0);
                    this.camX <<= 10;
                    this.camY <<= 10;
                    if (moveMode == 0) {
                        CampusScene.getInstance().setPosition(this.camX,
                                this.camY);
                    } else {
                        CampusScene.getInstance().setTarget(this.camX,
                                this.camY);
                        CampusScene.getInstance().positionLocked = false;
                        if (useDelta == 1) {
                            CampusScene.getInstance().deltaX = Integer
                                    .parseInt(args[5]) << 10;
                            CampusScene.getInstance().deltaY = Integer
                                    .parseInt(args[6]) << 10;
                        }
                    }
                }
                break;
            }
            // Lock keeps the camera where it is by targeting its current position; command 18
            // removes the target.
            case 17:
                CampusScene.getInstance().setTarget(
                        CampusScene.getInstance().cameraX,
                        CampusScene.getInstance().cameraY);
                break;
            case 18:
                CampusScene.getInstance().clearTarget();
                break;
            // args[2] of 0 stops every sprite and any other value restarts them.
            case 19:
                if (Integer.parseInt(args[2]) == 0) {
                    Sprite.disableAll();
                } else {
                    Sprite.enableAll();
                }
                break;
            case 20:
                // three condition groups: story value (0..6), items (7..13), clues (14..20)
                if (Integer.parseInt(args[0]) == 0 && Integer.parseInt(args[3]) == 0) {
                    // The item group is used when the story group is off and either item mode is
                    // set; with every mode 0 none of the groups runs and advanceReady stays
                    // cleared.
                    if (Integer.parseInt(args[7]) == 0 && Integer.parseInt(args[10]) == 0) {
                        if (Integer.parseInt(args[14]) != 0 || Integer.parseInt(args[17]) != 0) {
                            int firstMode = Integer.parseInt(args[14]);
                            int firstOp = Integer.parseInt(args[15]);
                            int firstId = Integer.parseInt(args[16]);
                            int secondMode = Integer.parseInt(args[17]);
                            int secondOp = Integer.parseInt(args[18]);
                            int secondId = Integer.parseInt(args[19]);
                            int join = Integer.parseInt(args[20]);
                            boolean first = this.evaluateBoolCond(firstMode, firstOp,
                                    this.flagData.hasClue(firstId));
                            boolean second = this.evaluateBoolCond(secondMode, secondOp,
                                    this.flagData.hasClue(secondId));
                            boolean result;
                            // When both modes are 1, join 0 means AND and join 1 means OR; with
                            // only the first set its result alone counts, and with only the second
                            // set the result is false.
                            if (this.isTrue(firstMode) && this.isTrue(secondMode)) {
                                switch (join) {
                                    case 0:
                                        result = first && second;
                                        break;
                                    case 1:
                                        result = first || second;
                                        break;
                                    default:
                                        result = false;
                                        break;
                                }
                            } else if (this.isTrue(firstMode)) {
                                result = first;
                            } else {
                                result = false;
                            }

                            if (result) {
                                this.advanceReady = true;
                            } else {
                                this.skipToNextOrEnd();
                            }
                        }
                        break;
                    }

                    int firstMode = Integer.parseInt(args[7]);
                    int firstOp = Integer.parseInt(args[8]);
                    int firstId = Integer.parseInt(args[9]);
                    int secondMode = Integer.parseInt(args[10]);
                    int secondOp = Integer.parseInt(args[11]);
                    int secondId = Integer.parseInt(args[12]);
                    int join = Integer.parseInt(args[13]);
                    boolean first = this.evaluateBoolCond(firstMode, firstOp,
                            this.flagData.hasItem(firstId));
                    boolean second = this.evaluateBoolCond(secondMode, secondOp,
                            this.flagData.hasItem(secondId));
                    boolean result;
                    if (this.isTrue(firstMode) && this.isTrue(secondMode)) {
                        switch (join) {
                            case 0:
                                result = first && second;
                                break;
                            case 1:
                                result = first || second;
                                break;
                            default:
                                result = false;
                                break;
                        }
                    } else if (this.isTrue(firstMode)) {
                        result = first;
                    } else {
                        result = false;
                    }

                    if (result) {
                        this.advanceReady = true;
                    } else {
                        this.skipToNextOrEnd();
                    }
                    break;
                }

                {
                    // Example: story value 7, first test mode 1 op 0 value 5, second test mode 1
                    // op 2 value 10, join 0 gives 7 > 5 and 7 < 10, so the script moves on.
                    int storyValue = GameStateManager.keyState;
                    int firstMode = Integer.parseInt(args[0]);
                    int firstOp = Integer.parseInt(args[1]);
                    int firstValue = Integer.parseInt(args[2]);
                    int secondMode = Integer.parseInt(args[3]);
                    int secondOp = Integer.parseInt(args[4]);
                    int secondValue = Integer.parseInt(args[5]);
                    int join = Integer.parseInt(args[6]);
                    boolean first = this.compareInts(firstMode, firstOp, storyValue, firstValue);
                    boolean second = this.compareInts(secondMode, secondOp, storyValue, secondValue);
                    boolean result;
                    if (this.isTrue(firstMode) && this.isTrue(secondMode)) {
                        switch (join) {
                            case 0:
                                result = first && second;
                                break;
                            case 1:
                                result = first || second;
                                break;
                            default:
                                result = false;
                                break;
                        }
                    } else if (this.isTrue(firstMode)) {
                        result = first;
                    } else {
                        result = false;
                    }

                    // Only the story-value group also resets the stepper and platform when it
                    // passes.
                    if (result) {
                        this.advanceReady = true;
                        CampusScene.getInstance().getStepper().reset();
                        GameStateManager.resetPlatform();
                    } else {
                        this.skipToNextOrEnd();
                    }
                }
                break;
            case 21:
                break;
            // Branch creation runs the branch lines at once; checkCommandDone then waits for every
            // branch.
            case 22:
                this.createBranches();
                break;
            case 23:
                this.enterScene(-1, Integer.parseInt(args[0]),
                        Integer.parseInt(args[1]));
                break;
            case 24:
                this.loadOptions();
                break;
            // hudFlag1 enables the dialog toggle and hudFlag2 picks show or hide, playing centre
            // frame 0 or 1; the visible flag itself changes in onDialogClosed. hudFlag3 and
            // hudFlag4 work the same way for the HUD, directly.
            case 25:
                this.hudFlag1 = Integer.parseInt(args[0]);
                this.hudFlag2 = Integer.parseInt(args[1]);
                this.hudFlag3 = Integer.parseInt(args[2]);
                this.hudFlag4 = Integer.parseInt(args[3]);
                if (this.hudFlag1 == 1 && this.hudFlag2 == 1) {
                    this.showEffect(GameScreen.centerAnim, 0, false);
                } else if (this.hudFlag1 == 1 && this.hudFlag2 == 0) {
                    this.showEffect(GameScreen.centerAnim, 1, false);
                }

                if (this.hudFlag3 == 1 && this.hudFlag4 == 1) {
                    this.hudVisible = true;
                } else if (this.hudFlag3 == 1 && this.hudFlag4 == 0) {
                    this.hudVisible = false;
                }
                break;
            // Kind 0 copies a name and label from a scriptData entry, kind 1 starts a quest page,
            // kind 3 opens a shop; other kinds do nothing.
            case 26: {
                int kind = Integer.parseInt(args[0]);
                int id = Integer.parseInt(args[1]);
                if (kind == 0) {
                    CampusScene.getInstance().playerData.setValues(
                            ((ResourceHeader) scriptData.entries.elementAt(id)).name,
                            ((ResourceHeader) scriptData.entries.elementAt(id)).label);
                } else if (kind == 1) {
                    CampusScene.getInstance().questManager
                            .startQuest(this.stageData.getTitle(id),
                                    this.stageData.getPage(id));
                } else if (kind == 3) {
                    CampusScene.getInstance().shopManager.open(id);
                }
                break;
            }
            // Replaces a slot's jump target with another child of the same group record, so a
            // later jumpTo on that slot enters the new stage, sequence and line.
            case 27: {
                int slot = Integer.parseInt(args[0]);
                int entry = Integer.parseInt(args[1]);
                stageTable[slot][0] = ((IndexRecord) ((GroupRecord) scriptData.records.elementAt(
                        slot)).children.elementAt(entry)).id;
                stageTable[slot][1] = ((IndexRecord) ((GroupRecord) scriptData.records.elementAt(
                        slot)).children.elementAt(entry)).kind;
                stageTable[slot][2] = ((IndexRecord) ((GroupRecord) scriptData.records.elementAt(
                        slot)).children.elementAt(entry)).value;
                break;
            }
            case 28:
                if (Integer.parseInt(args[0]) == 1) {
                    this.overlayShown = true;
                } else {
                    this.overlayShown = false;
                }

                this.overlayImage = AnimationData.loadAnimation(Integer.parseInt(args[1]));
                this.overlayY = Integer.parseInt(args[2]);
                break;
            // Stores the choice and default targets used by the jump methods, then opens a mode:
            // mode 3 is dispatched as 3, others one lower, so mode 1 dispatches 0.
            case 29:
                this.mapMode = Integer.parseInt(args[0]);
                this.choiceId = Integer.parseInt(args[1]);
                this.choiceJumpA = Integer.parseInt(args[2]);
                this.choiceJumpB = Integer.parseInt(args[3]);
                defaultJumpA = Integer.parseInt(args[4]);
                defaultJumpB = Integer.parseInt(args[5]);
                if (this.mapMode == 3) {
                    game.dispatchAction(this.mapMode);
                } else {
                    game.dispatchAction(this.mapMode - 1);
                }

                ToolbarScreen.active = false;
                break;
            // The first two characters of the argument text are dropped, and the scroll restarts
            // one line height down.
            case 30:
                this.subMode = Integer.parseInt(args[0]);
                this.titleText = this.currentText.substring(2);
                Screen.scrollOffset = Screen.lineHeight;
                break;
        }

    }

    /**
     * Sets advanceReady once the running command is over, then marks the script idle if that
     * happened on the last line.
     */
    private void checkCommandDone() {
        switch (this.commandType) {
            // Dialog ends when the scene reports its slider done, which isAtRestFrameAction sets
            // for sub state 0.
            case 0:
                CampusScene.getInstance();
                if (CampusScene.sliderDone) {
                    this.advanceReady = true;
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
                this.advanceReady = true;
                break;
            case 7:
                if (this.waitTicks-- <= 0) {
                    this.advanceReady = true;
                }
                break;
            case 12:
                if (this.actionMode == 1) {
                    if (this.actor.isFinished()) {
                        this.advanceReady = true;
                    }
                } else {
                    this.advanceReady = true;
                }
                break;
            // Spawned sprites finish at once; screen animations finish once animTick reaches one
            // less than the frame count.
            case 13:
                if (this.overlayFlag != 1) {
                    switch (this.animType) {
                        case 1:
                        case 2:
                            this.advanceReady = true;
                            break;
                        case 3:
                        case 4:
                            if (++this.animTick >= GameScreen.centerAnim.frameCount(this.animIndex) - 1) {
                                this.advanceReady = true;
                            }
                            break;
                        case 5:
                        case 6:
                            if (++this.animTick >= GameScreen.sideAnim.frameCount(this.animIndex) - 1) {
                                this.advanceReady = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                this.advanceReady = true;
                break;
            // Done when the camera's whole-pixel part equals the goal; follow mode 1 then keeps
            // the goal as the target.
            case 16:
                if (CampusScene.getInstance().cameraX >> 10 == this.camX >> 10
                        && CampusScene.getInstance().cameraY >> 10 == this.camY >> 10) {
                    if (this.followMode == 1) {
                        CampusScene.getInstance().setTarget(this.camX, this.camY);
                    }

                    this.advanceReady = true;
                }
                break;
            // Each unfinished branch is polled, and one that reports advanceReady is counted once.
            // When all are done the main line skips the branch lines and the closing line: from L
            // with two branches, lineIndex becomes L + 3 and advance then runs L + 4.
            case 22: {
                Enumeration elements = branches.elements();

                while (elements.hasMoreElements()) {
                    StoryScene branch;
                    if (!(branch = (StoryScene) elements.nextElement()).finished) {
                        if (branch.advanceReady) {
                            branch.finished = true;
                            ++branchFinished;
                        } else {
                            branch.checkCommandDone();
                        }
                    }

                    if (branchFinished == branchIndex) {
                        branchDone = true;
                        break;
                    }
                }

                if (branchDone) {
                    this.advanceReady = true;
                    this.lineIndex += branchIndex + 1;
                }
                break;
            }
            default:
                break;
        }

        // On difficulty 1 cached animations are freed when the script ends.
        if (this.advanceReady && this.lineIndex >= script.strings.length - 1) {
            this.idle = true;
            if (GameScreen.difficulty == 1) {
                AnimationData.clearAll();
            }
        }

    }

    /**
     * Needs a full-width colon: without one indexOf gives -1 and substring throws
     * StringIndexOutOfBoundsException. A name not in commandNames leaves commandType, currentText
     * and args from the previous line.
     */
    private void parseLine(String line) {
        int separator = line.indexOf('：');
        String name = line.substring(0, separator);
        this.colonIndex = separator;

        for (int index = 0; index < commandNames.length; ++index) {
            if (name.equals(commandNames[index])) {
                this.commandType = index;
                this.currentText = line.substring(this.colonIndex + 1);
                args = TextUtil.split(this.currentText);
            }
        }

        this.advanceReady = false;
    }

    /**
     * Despite the name, reports whether the next line is a dialog line whose args[1] equals the
     * last speaker id. A next line with an unknown name keeps type 0 and an array of nulls, so
     * parseInt throws NumberFormatException.
     */
    private boolean peekNextIsChoice() {
        if (this.lineIndex + 1 >= script.strings.length) {
            return false;
        } else {
            String nextLine = script.strings[this.lineIndex + 1];
            int nextType = 0;
            int separator = nextLine.indexOf('：');
            String name = nextLine.substring(0, separator);
            String[] nextArgs = new String[10];

            for (int index = 0; index < commandNames.length; ++index) {
                if (name.equals(commandNames[index])) {
                    nextType = index;
                    nextArgs = TextUtil.split(nextLine.substring(separator + 1));
                }
            }

            if (nextType == 0 && this.choiceSelected == Integer
                    .parseInt(nextArgs[1])) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Input stays disabled until onDialogClosed restores it, so a second save or load press cannot
     * start while the effect runs.
     */
    private void showEffect(AnimationData animation, int frame, boolean loop) {
        this.inputEnabled = false;
        this.effectLayer = CustomCursor.getInstance();
        this.effectLayer.setCallback(this);
        this.effectLayer.start(animation, 20, frame, loop);
    }

    /**
     * Finishes the save or load request once the effect layer is gone, then applies the dialog
     * visibility chosen by command 25.
     */
    public final void onDialogClosed() {
        this.effectLayer = null;
        this.inputEnabled = true;
        if (this.pendingSave) {
            game.dispatchAction(0);
            this.pendingSave = false;
        }

        if (this.pendingLoad && stageFormat == SequenceRecord.FORMAT_VERSION) {
            this.pendingLoad = false;
            this.enterScene(-1, this.nextJumpA, this.nextJumpB);
        }

        if (this.hudFlag1 == 1 && this.hudFlag2 == 0) {
            this.visible = false;
        } else if (this.hudFlag1 == 1 && this.hudFlag2 == 1) {
            this.visible = true;
        }

    }

    /**
     * Receives the chosen option index; the option's target is passed to enterScene as the
     * sequence and its line as the line.
     */
    public final void onResult(int option) {
        this.optionMenu = null;
        this.advanceReady = true;
        // 99/99 ends the script instead of jumping
        if (this.optionStage[option] == 99 && this.optionLine[option] == 99) {
            this.idle = true;
            game.dispatchAction(4);
            CampusScene.getInstance();
            Sprite.disableAll();
            return;
        }

        this.enterScene(-1, this.optionStage[option], this.optionLine[option]);
    }

    /**
     * Returns the first sprite whose type equals the group record's type, cast to Actor, or null
     * if none; a matching sprite that is not an Actor makes the cast throw ClassCastException.
     */
    private Actor findActor(int groupIndex) {
        int type = ((GroupRecord) scriptData.records.elementAt(groupIndex)).type;
        Actor found = null;

        for (int index = 0; index < CampusScene.getInstance().sprites.length; ++index) {
            if (CampusScene.getInstance().sprites[index] != null
                    && type == CampusScene.getInstance().sprites[index].getType()) {
                found = (Actor) CampusScene.getInstance().sprites[index];
                break;
            }
        }

        return found;
    }
}
