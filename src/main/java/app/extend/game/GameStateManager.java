/*
 * Drives the game's top-level modes from a single instance set up by create: paint switches on a
 * state byte to draw the view (0), the running scene (2) or a pause screen (3). loadNext and
 * update are staged loaders called repeatedly, one step per call, and each returns true when done;
 * update ends by entering state 2. The current key code from the shared GameState object ends the
 * pause screen and backs the static key tests. The play-time methods keep a seconds total that is
 * saved and restored as hours and minutes.
 */
package app.extend.game;

import javax.microedition.lcdui.Graphics;

import engine.core.anim.AnimationData;
import engine.core.app.MidletContext;
import engine.core.graphics.sprite.Sprite;
import engine.core.input.GameState;
import engine.core.input.PlatformSetup;
import game.scene.SceneMap;
import detective.engine.Screen;
import app.resource.ResourceTable;
import app.resource.StoryScene;

public final class GameStateManager {

    private static GameStateManager instance;
    private static GameState platformApi;
    /**
     * State 1, and any value without a case, draws nothing; pause also leaves state 4 alone.
     */
    private byte state;
    private byte previousState;
    /**
     * Stage of update; onKey sets it back to 0.
     */
    private byte updateStep;
    private static boolean sceneLoaded;
    public static boolean pendingCleanup;
    public static int keyState;
    private int loadIndex = 0;
    public static boolean canPause = false;
    public static PzgGameMidlet midlet;
    public GameView gameView;
    private static GameScene mainScene = null;
    private long startTime;
    private long playSeconds;

    private GameStateManager(MidletContext context) {
    }

    /**
     * The instance is stored before GameView is built so the view receives it.
     */
    public static final GameStateManager create(MidletContext context) {
        instance = new GameStateManager(context);
        instance.setState((byte) 0);
        instance.gameView = new GameView(instance);
        platformApi = GameState.getInstance();
        PlatformSetup.init();
        midlet = (PzgGameMidlet) context;
        mainScene = GameScene.getInstance();
        return instance;
    }

    public final void paint(Graphics g) {
        try {
            switch (this.state) {
                case 0:
                    this.gameView.paint(g);
                    break;
                case 1:
                default:
                    break;
                case 2:
                    mainScene.readGridData();
                    mainScene.render(g);
                    break;
                case 3:
                    Screen.fillRect(g, 0, 0, 240, 320, 0);
                    Screen.drawOutlinedText(g, "暂停游戏", 120, 160, 17, 16777215, 0);
                    Screen.drawOutlinedText(g, "返回", 230, 312, 40, 16777215, 0);
                    // Redrawn every frame. The pause ends only when isModeC matches the current
                    // key code; that code is then cleared so the press is not read again, and the
                    // state saved by pause is restored.
                    boolean resume = false;
                    if (isModeC()) {
                        resume = true;
                    }

                    if (resume) {
                        platformApi.clearKeyCode();
                        this.state = this.previousState;
                        if (!Screen.needsRedraw) {
                            Screen.refresh();
                        }
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void setState(byte newState) {
        this.previousState = this.state;
        this.state = newState;
    }

    public final void onKey(int code) {
        // previousState is read before the view changes, so code 19 opens load slots only from
        // state 0 and save slots from any other state; setState(0) then stores that same old value
        // again.
        this.previousState = this.state;
        this.gameView.setState(code);
        if (code == 19) {
            if (this.previousState == 0) {
                this.gameView.showLoadSlot();
            } else {
                this.gameView.showSaveSlot();
            }
        } else if (code == 13) {
            GameView.soundEnabled = true;
        }

        this.setState((byte) 0);
        this.updateStep = (byte) 0;
    }

    /**
     * One stage per call, returning false until stage 3. Stage 3 loads Adjudgment0 to Adjudgment8
     * into slots 0 to 8 only in display mode 2, returns true in both modes and never advances
     * loadIndex, so later calls repeat it.
     */
    public final boolean loadNext() {
        switch (this.loadIndex) {
            case 0:
                StoryScene.init("/res/r.bin");
                ++this.loadIndex;
                break;
            case 1:
                StoryScene.getInstance();
                ++this.loadIndex;
                break;
            case 2:
                ResourceLoader.loadAll();
                ++this.loadIndex;
                break;
            case 3:
                if (GameView.displayMode == 2) {
                    for (int i = 0; i < 9; ++i) {
                        ResourceTable.load("/res/Adjudgment" + i + ".xaz", i);
                    }

                    return true;
                }

                return true;
        }

        return false;
    }

    /**
     * Stage 0 clears a scene built earlier and frees slot 33 if pendingCleanup is set. Stage 1
     * repeats until onActivate returns true, and stage 2 rebuilds the scene. Stages 3 to 14 only
     * count, so from stage 3 it takes 12 more calls to reach 15, which enters state 2 and returns
     * true.
     */
    protected final boolean update() {
        switch (this.updateStep) {
            case 0:
                if (sceneLoaded) {
                    mainScene.clearScene();
                }

                this.updateStep = 1;
                if (pendingCleanup) {
                    pendingCleanup = false;
                    AnimationData.release(33);
                    Sprite.clearSlot(33);
                }

                EnemyAi.player = null;
                break;
            case 1:
                if (keyState == 0 && SceneMap.currentSceneId == 41) {
                    canPause = true;
                } else {
                    canPause = false;
                }

                if (mainScene.onActivate(this)) {
                    this.updateStep = 2;
                    break;
                }
                break;
            case 2:
                sceneLoaded = true;
                mainScene.restoreScene();
                mainScene.refreshTileMap();
                this.updateStep = 3;
                break;
            case 3:
                ++this.updateStep;
                break;
            default:
                ++this.updateStep;
                break;
            case 15:
                this.setState((byte) 2);
                return true;
        }

        return false;
    }

    public final void setPlatform(GameState input) {
        platformApi = input;
    }

    public final void pause() {
        Screen.stop();
        // Pausing again from state 3 or 4 keeps previousState, so resuming returns to the state
        // before the first pause.
        if (this.state != 3 && this.state != 4) {
            this.previousState = this.state;
            this.state = 3;
        }

    }

    public static GameStateManager getInstance() {
        return instance;
    }

    public final void notifyMidlet() {
        try {
            midlet.onGameNotify();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static final boolean isModeA() {
        return platformApi.getKeyCode() == 262144;
    }

    public static final boolean isModeB() {
        return platformApi.getKeyCode() == 524288;
    }

    /**
     * True for code 16 or whatever code isModeD tests.
     */
    public static final boolean isModeAOrE() {
        return platformApi.getKeyCode() == 16 || isModeD();
    }

    public static final boolean isModeC() {
        return platformApi.getKeyCode() == 524288;
    }

    public static final boolean isModeD() {
        return platformApi.getKeyCode() == 262144;
    }

    public static void resetPlatform() {
        platformApi.clearKeyCode();
    }

    public static int getPlatformMode() {
        return platformApi.getKeyCode();
    }

    public final void markStartTime() {
        this.startTime = System.currentTimeMillis() / 1000L;
    }

    public final void resetTimers() {
        this.startTime = 0L;
        this.playSeconds = 0L;
    }

    /**
     * Adds the seconds since startTime, which markStartTime or restorePlayTime must have set, and
     * restarts the clock so no span is counted twice. For example, 5000 stored plus 700 elapsed
     * gives 5700 s, which is hours 1 and minutes 95 % 60 = 35. Leftover seconds stay in
     * playSeconds, and hours above 127 wrap in the byte cast.
     */
    public final byte[] getPlayTimeBytes() {
        byte[] time = new byte[]{0, 0};
        long previousSeconds = this.playSeconds;
        long start = this.startTime;
        long now = System.currentTimeMillis() / 1000L;
        this.playSeconds = previousSeconds + (now - start);
        this.markStartTime();
        time[0] = (byte) ((int) (this.playSeconds / 60L / 60L));
        time[1] = (byte) ((int) (this.playSeconds / 60L % 60L));
        return time;
    }

    public final void restorePlayTime(int[] time) {
        // time[0] is hours and time[1] minutes: {1, 35} gives 95 * 60 = 5700 seconds.
        this.playSeconds = (long) ((time[0] * 60 + time[1]) * 60);
        this.markStartTime();
    }
}
