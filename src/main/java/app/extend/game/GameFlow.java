/*
 * Top-level controller that a single create call builds as a static singleton. It records the
 * midlet and scene manager and routes each paint to the menu (state 0), the running scene (state
 * 2) or a pause screen (state 3). Loading is driven by repeated calls: stepLoad walks four stages,
 * and stepSubState releases the old scene, polls the scene manager's loader, then counts idle
 * calls before switching to state 2. Static helpers map raw key codes to soft-key and select
 * tests. A seconds-based timer tracks play time, which is stored as hours and minutes.
 */
package app.extend.game;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.container.ContainerHost;
import module.ekernel.container.ScreenContainer;
import module.ekernel.input.Input;
import module.ekernel.input.PointerInput;
import module.ekernel.sptset.midp2image.Sprite;
import game.basic.puzzle.DataTable;
import game.basic.puzzle.ScriptPlayer;
import rpg.basic.gameUtil.GraphicsUtil;
import rpg.basic.scene.MapScene;

public class GameFlow implements ScreenContainer {
    /**
     * Set by create before init runs, since init writes through this static rather than through
     * this.
     */
    private static GameFlow instance;
    protected static Input keyInput;
    protected static PointerInput pointerInput;
    /**
     * state selects the painter in paint. prevState is what resumeFromPause restores, and subState
     * is the position in stepSubState.
     */
    private byte state;
    private byte prevState;
    private byte subState;
    private static Graphics graphics;
    public static boolean loaded;
    public static PzgGameMidlet midlet;
    public GameScreen gameMenu;
    public static CampusScene sceneManager;
    public static int gameMode;
    public static boolean demoMode = false;
    /**
     * Stage of stepLoad; it stops advancing at 3.
     */
    private int loadStep = 0;
    public static boolean introActive = false;
    public static boolean unloadAnimPending = false;
    private long lastTick;
    /**
     * Whole seconds of play accumulated by stopTimer. lastTick is the second when counting last
     * restarted.
     */
    private long playSeconds;

    protected GameFlow(ContainerHost host) {
    }

    /**
     * The host must be a PzgGameMidlet, or the cast fails after init has already run. init must
     * follow the assignment to instance because it dereferences instance.
     */
    static final GameFlow create(ContainerHost host) {
        instance = new GameFlow(host);
        instance.init();
        midlet = (PzgGameMidlet) host;
        sceneManager = CampusScene.getInstance();
        return instance;
    }

    /**
     * Keeps the latest Graphics in a static, then paints according to state; states 1 and 4 draw
     * nothing. Any exception is printed, and the rest of that frame is skipped.
     */
    public void paint(Graphics g) {
        try {
            graphics = g;
            switch (this.state) {
                case 0:
                    this.gameMenu.paintScene(g);
                    return;
                case 2:
                    sceneManager.updateState();
                    sceneManager.drawState(g);
                    return;
                case 3:
                    paintPause(g);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts in the menu state, builds the menu screen with this controller, then binds the shared
     * input singletons.
     */
    protected void init() {
        instance.setState((byte) 0);
        instance.gameMenu = new GameScreen(instance);
        keyInput = Input.getInstance();
        pointerInput = PointerInput.getInstance();
    }

    /**
     * Records the state being left so that resumeFromPause can return to it.
     */
    public void setState(byte newState) {
        this.prevState = this.state;
        this.state = newState;
    }

    /**
     * prevState is captured before the menu is told the screen. For screen 19, load slots open only
     * if this was called from state 0, otherwise save slots. Every screen ends back in state 0 with
     * the sub-state reset.
     */
    public final void openMenuScreen(int screenState) {
        this.prevState = this.state;
        this.gameMenu.setState(screenState);
        if (screenState == 19) {
            if (this.prevState == 0) {
                this.gameMenu.openLoadSlots();
            } else {
                this.gameMenu.openSaveSlots();
            }
        } else if (screenState == 13) {
            GameScreen.quitFromGame = true;
        }
        setState((byte) 0);
        resetSubState();
    }

    /**
     * Performs one stage per call and returns true only at stage 3. loadStep never leaves stage 3,
     * so later calls repeat it. Variant 2 also loads nine data tables, /res/Adjudgment0.xaz to
     * /res/Adjudgment8.xaz, into slots 0 to 8.
     */
    public boolean stepLoad() {
        switch (this.loadStep) {
            case 0:
                ScriptPlayer.loadPuzzleSet("/res/r.bin");
                this.loadStep++;
                break;
            case 1:
                ScriptPlayer.getInstance();
                this.loadStep++;
                break;
            case 2:
                SaveManager.loadAll();
                this.loadStep++;
                break;
            case 3:
                if (GameScreen.assetVariant == 2) {
                    for (int i = 0; i < 9; i++) {
                        DataTable.load("/res/Adjudgment" + i + ".xaz", i);
                    }
                    return true;
                }
                return true;
        }
        return false;
    }

    /**
     * Advances the scene load by one sub-state per call and returns true once the scene is
     * running. Sub-state 1 can take many calls because it waits for runLoadStep to report done.
     * Sub-states 3 to 14 only count, giving twelve idle calls before 15 switches to state 2.
     * subState stays at 15 until resetSubState, so later calls keep returning true.
     */
    protected boolean stepSubState() {
        switch (this.subState) {
            case 0:
                if (loaded) {
                    // The old scene is released only if one was loaded; either way, the next
                    // sub-state is 1.
                    sceneManager.release();
                    this.subState = 1;
                } else {
                    this.subState = 1;
                }
                // Animation 33 and its sprite are dropped once per request, then the flag is
                // cleared.
                if (unloadAnimPending) {
                    unloadAnimPending = false;
                    Animation.unloadAnimation(33);
                    Sprite.evict(33);
                }
                GuardActor.target = null;
                break;
            case 1:
                // introActive is recomputed on every waiting call and is true only in game mode 0
                // on map scene 41.
                if (gameMode == 0 && MapScene.sceneId == 41) {
                    introActive = true;
                } else {
                    introActive = false;
                }
                if (sceneManager.runLoadStep(this)) {
                    this.subState = 2;
                    break;
                }
                break;
            case 2:
                // loaded is raised before onSceneLoaded and reloadMap run, so the next load
                // releases this scene first.
                loaded = true;
                sceneManager.onSceneLoaded();
                sceneManager.reloadMap();
                this.subState = 3;
                break;
            case 3:
                this.subState++;
                break;
            case 15:
                setState((byte) 2);
                return true;
            default:
                this.subState++;
                break;
        }
        return false;
    }

    public void resetSubState() {
        this.subState = 0;
    }

    public void setKeyInput(Input input) {
        keyInput = input;
    }

    public void setPointerInput(PointerInput input) {
        pointerInput = input;
    }

    /**
     * Stops music before switching to the pause screen; resumeFromPause replays it.
     */
    public void pause() {
        stopMusic();
        enterPauseState();
    }

    public void stopMusic() {
        GraphicsUtil.stopMusic();
    }

    /**
     * Ignored while already in state 3 or 4, so a second pause does not overwrite prevState with
     * the pause state itself.
     */
    public void enterPauseState() {
        if (this.state != 3 && this.state != 4) {
            this.prevState = this.state;
            this.state = (byte) 3;
        }
    }

    public boolean allowsExit() {
        return false;
    }

    public static GameFlow getInstance() {
        return instance;
    }

    public final void exitGame() {
        try {
            midlet.exitGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The switch selector is the constant 0, so the result is the case 0 branch: true only when
     * the whole key state equals 262144.
     */
    public static final boolean isLeftSoftKey() {
        switch (0) {
            case 0:
            case 1:
            case 4:
            case 5:
                return keyInput.getKeyState() == 262144;
            case 2:
            case 3:
                return keyInput.getKeyState() == 524288;
            default:
                return false;
        }
    }

    /**
     * With selector 0, this is true only when the whole key state equals 524288.
     */
    public static final boolean isRightSoftKey() {
        switch (0) {
            case 0:
            case 1:
            case 4:
            case 5:
                return keyInput.getKeyState() == 524288;
            case 2:
            case 3:
                return keyInput.getKeyState() == 262144;
            default:
                return false;
        }
    }

    /**
     * True for the clear key (16) or the cancel key.
     */
    public static final boolean isMenuKey() {
        return isClearKey() || isCancelKey();
    }

    public static final boolean isActionPressed() {
        return isSelectPressed();
    }

    /**
     * With selector 0, this is the same test as isRightSoftKey.
     */
    public static boolean isSelectPressed() {
        switch (0) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return keyInput.getKeyState() == 524288;
            case 1:
                return keyInput.getKeyState() == 262144;
            default:
                return false;
        }
    }

    /**
     * With selector 0, this returns false.
     */
    public static boolean isBackPressed() {
        switch (0) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return false;
            case 1:
                return true;
            default:
                return false;
        }
    }

    public static final boolean isClearKey() {
        return keyInput.getKeyState() == 16;
    }

    /**
     * With selector 0, this is the same test as isLeftSoftKey.
     */
    public static final boolean isCancelKey() {
        switch (0) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return keyInput.getKeyState() == 262144;
            case 1:
                return keyInput.getKeyState() == 524288;
            default:
                return false;
        }
    }

    /**
     * With selector 0, this returns 0.
     */
    public final int currentPlatform() {
        switch (0) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 0;
            case 1:
                return 1;
            default:
                return 0;
        }
    }

    public static void clearKeyInput() {
        keyInput.clear();
    }

    public static int getKeyCode() {
        return keyInput.getKeyState();
    }

    /**
     * Input holds the live key state, so there is nothing to fetch before reading it.
     */
    public static void refreshInput() {
    }

    /**
     * Timestamps are in whole seconds, so elapsed time is counted to the second.
     */
    public void startTimer() {
        this.lastTick = System.currentTimeMillis() / 1000;
    }

    public void resetTimer() {
        this.lastTick = 0;
        this.playSeconds = 0;
    }

    /**
     * Adds the seconds since lastTick and restarts from now, so repeated calls never count the
     * same interval twice.
     */
    public void stopTimer() {
        this.playSeconds += (System.currentTimeMillis() / 1000) - this.lastTick;
        startTimer();
    }

    /**
     * Folds elapsed time in first, then returns hours and minutes past the hour, dropping leftover
     * seconds. For 3725 seconds that is 62 minutes, giving {1, 2}. The byte cast wraps hours above
     * 127.
     */
    public byte[] getPlayTimeBytes() {
        byte[] result = new byte[2];
        stopTimer();
        result[0] = (byte) ((int) ((this.playSeconds / 60) / 60));
        result[1] = (byte) ((int) ((this.playSeconds / 60) % 60));
        return result;
    }

    /**
     * Reads time[0] as hours and time[1] as minutes; {1, 2} gives 62 * 60 = 3720 seconds. Counting
     * then restarts from now.
     */
    public void setPlayTime(int[] time) {
        this.playSeconds = (long) ((time[0] * 60) + time[1]);
        this.playSeconds *= 60;
        startTimer();
    }

    /**
     * Draws a black screen with two labels: the first centred with its top at (160, 120), the
     * second with its bottom-right corner at (310, 232). A select press resumes the game, and
     * input is cleared first so the same press does not act again in the restored state.
     */
    private void paintPause(Graphics g) {
        GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0);
        GraphicsUtil.drawOutlinedString(g, "暂停游戏", 160, 120, 0x10 | 1, 16777215, 0);
        GraphicsUtil.drawOutlinedString(g, "返回", 310, 232, 8 | 0x20, 16777215, 0);
        if (isActionPressed()) {
            clearKeyInput();
            resumeFromPause();
        }
    }

    /**
     * Sets state straight back to prevState, then restarts music unless GraphicsUtil reports it
     * was stopped.
     */
    public void resumeFromPause() {
        this.state = this.prevState;
        switch (this.state) {
            default:
                if (!GraphicsUtil.musicStopped) {
                    GraphicsUtil.replayMusic();
                    return;
                }
                return;
        }
    }
}
