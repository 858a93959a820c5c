/*
 * Moves a player-controlled actor from key input. The constructor makes it the scene's focus and
 * hover actor. When the actor is free, onTick maps the current key to a walk state and speed.
 * update then integrates velocity, resolves collisions and pushes the actor out of the first actor
 * it overlaps. Positions and speeds are fixed point with 1024 units per pixel. The static fields
 * sneaking, detected, alerted and messageBox are shared by all instances, and ViewConeActor sets
 * detected and reads alerted. Once caught, showMessage steps through advanceScript's
 * turn-and-blink sequence and then opens a dialog; its callback invoke clears messageBox so input
 * resumes, and re-enters the scene if energy remains.
 */
package app.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import module.ekernel.input.Input;
import rpg.basic.actor.Actor;
import rpg.basic.gameUtil.Callback;
import rpg.basic.scene.MapScene;
import pzg.extend.gameUtil.TextDialog;

/**
 * 由按键控制移动的角色
 */
public class GuardActor2 extends PatrolActor implements Callback {

    /**
     * Shared by all instances; selects the fast key map, 9 pixels per tick (0x2400 / 1024) instead
     * of 6 (0x1800 / 1024).
     */
    private static boolean sneaking;

    private CampusScene game;


    /**
     * Set by the first ViewConeActor that sees the player; a cone reacts to a sighting only while
     * this is false.
     */
    public static boolean detected = false;    

    private int idleTicks;    
    private int aiPhase = 0;           
    private int wipeStep = 0;    

    /**
     * Next step of advanceScript, from 0 to 12; it is set back to 0 when the sequence ends.
     */
    public int scriptStep = 0;

    /**
     * advanceScript toggles this in steps 8 to 11 to blink the actor; draw skips the sprite and
     * the wipe while it is false.
     */
    private boolean visible = true;         
    /**
     * Set when the alert dialog opens; every ViewConeActor.onTick returns at once while it is
     * true.
     */
    public static boolean alerted;

    /**
     * Static, so it hides PatrolActor's instance field of the same name; PatrolActor.draw reads
     * that inherited field, not this one. While it is non-null, tryStartState ignores keys.
     */
    public static TextDialog messageBox; 

    /** 构造函数：绑定动画并注册到场景 */
    public GuardActor2(int id, Animation anim) {

        super(id, anim);

        // 注册到场景
        game = CampusScene.getInstance();
        game.setFocusActor(this);
        // A ViewConeActor reads the hover actor and casts it to GuardActor2 while it is being
        // built, so this constructor must run before any cone is created.
        game.setHoverActor(this);

        idleTicks = 0; 
    }

    /** 每逻辑帧 */
    public void onTick() {
        // 追击时不主动移动
        if (isChasing()) {
            // Zeroes speed but does not return, so the isFree check below still runs in the same
            // tick.
            velY = 0;
            velX = 0;
        }
        // 自由状态下允许决策
        if (isFree()) {
            // 空闲占位
            onIdle();
            // 尝试进入新状态（根据输入选择方向）
            tryStartState();
        }
    }

    /** 每帧移动 */
    public void update() {
        if (isMovable()) {
            // 推进动画帧
            advanceFrame();
            // 速度积分
            velX += accelX;
            // Acceleration adds to speed each frame, while onStateChanged and onReset overwrite
            // velX/velY directly, so a key change replaces any speed built up this way.
            velY += accelY;
            // 预计移动距离
            moveDistX = velX;
            // moveDistX/Y hold this frame's planned step. The resolve calls run before it is added
            // to posX/posY, so any change they make to it decides the final move.
            moveDistY = velY;

            // 水平方向碰撞处理
            resolveLeftMove();
            resolveRightMove();
            // 垂直方向碰撞处理
            resolveUpMove();
            resolveDownMove();

            // 应用最终位移
            posX += moveDistX;
            posY += moveDistY;

            // 与其它角色相互作用（碰撞触发等）
            interactNearby();
        }
    }

    /** 初始化角色 */
    public void setup(int type, Animation anim) {
        this.type = type;
        this.animation = anim;
        // Assigns state directly instead of going through applyState.
        this.state = 0;                

        this.frameTick = 0;            // 动画帧计时从 0 开始
    }

    /** 寻找并执行角色交互 */
    private final void interactNearby() {
        // count is a one-element array. The loop scans only the first count[0] entries of the
        // returned array, so getActorArray must write the used length into it.
        int[] count = new int[]{0};
        Actor[] actors = scene.getActorArray(count);
        for (int i = 0; i < count[0]; i++) {
            Actor other = actors[i];
            if (other.active && other != this) {
                if (collidesActor(other)) {
                    collidesWith(other);
                    // Only the first overlapping active actor is resolved per frame; any other
                    // overlap is left for later frames.
                    break;                     
                }
            }
        }
    }

    /** 空闲占位 */
    public void onIdle() {
    }

    /** 绘制（开场几帧逐步调整裁剪区域） */
    public void draw(Graphics g, int cx, int cy, int sw, int sh) {

        if (visible) {

            // 调整裁剪区域
            drawWipe(g, cx, cy);

            // 绘制角色精灵
            super.draw(g, cx, cy, sw, sh);
        }
    }

    /**
     * 每帧推进裁剪效果
     * @return true=已推进 5 步，不再裁剪
     */
    private boolean drawWipe(Graphics g, int cx, int cy) {
        // wipeStep counts draw calls and keeps growing past 5, and only calls 1 to 4 set a clip.
        // Call 1 clips to a 30 by 32 strip at cy + 20, and call 4 clips to 30 by 8 at cy + 80.
        // draw ignores the return value.
        wipeStep++;
        if (wipeStep >= 5) {

            return true;
        }

        g.setClip(cx, cy + wipeStep * 20, 30, (5 - wipeStep) * 8);

        return false;
    }

    /** 与其它角色发生重叠：沿移动轴推回 */
    protected final void collidesWith(Actor b1) {

        // a移动到b外部（根据 a.state 的轴向选择推回方向）
        switch (state) {
            // 水平方向：贴到 b 的左边或右边
            case -2147483647:
            case -2147483644:
            case -2147483641:
            case 1:
            case 4:
            case 7:
                // Horizontal group: 1, 4 and 7, and the same values with the sign bit set
                // (-2147483647 is 0x80000001). Bounds are in pixels and are shifted into fixed
                // point. Example: b at 100 px with b.boundLeft -8 and this actor's boundRight 8
                // puts posX at (100 - 8 - 8) << 10, which is 84 px, with its right edge on b's
                // left edge.
                if (posX < b1.posX) {
                    posX = b1.posX + (b1.boundLeft << 10) - (boundRight << 10) ;
                } else {
                    posX = b1.posX + (b1.boundRight << 10) - (boundLeft << 10);
                }
                velX = 0;
                break;

            // 垂直方向：贴到 b 的上边或下边
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
                if (posY < b1.posY) {
                    posY = b1.posY + (b1.boundTop << 10) - (boundBottom << 10) ;
                } else {
                    posY = b1.posY + (b1.boundBottom << 10) - (boundTop << 10);
                }
                velY = 0;
                break;
            // A state outside both groups leaves the overlap unresolved and keeps the speed.
            default:
                break;
        }
    }

    /** 若无弹窗：依据输入映射到移动状态 */
    public void tryStartState() {
        // Keys are read only while neither this class's static messageBox nor the scene's
        // dialogBox is open, so an open dialog stops any new choice of state.
        if (GuardActor2.messageBox == null && CampusScene.getInstance().dialogBox == null) {
            chooseDirectionByInput();
        }
    }

    /** 根据按键选择移动方向并应用 */
    private final void chooseDirectionByInput() {
        // Only the exact values 1, 2, 4 and 8 pick left, right, up and down, as the case comments
        // in onStateChanged label them; any other value, including 0, calls onReset.
        int key = Input.getInstance().getKeyState();

        // Sneaking picks the fast walk states -2147483641, 7, 8 and 6, and otherwise the normal
        // ones -2147483644, 4, 5 and 3.
        if (GuardActor2.sneaking) {
            // sneaking 状态下的移动（速度较快）
            switch (key) {
                case 1:
                    onStateChanged(-2147483641);
                    break;
                case 2:
                    onStateChanged(7);
                    break;
                case 4:
                    onStateChanged(8);
                    break;
                case 8:
                    onStateChanged(6);
                    break;
                default:
                    onReset();
            }
        } else {
            // 普通移动
            switch (key) {
                case 1:
                    onStateChanged(-2147483644);
                    break;
                case 2:
                    onStateChanged(4);
                    break;
                case 4:
                    onStateChanged(5);
                    break;
                case 8:
                    onStateChanged(3);
                    break;
                default:
                    onReset();
            }
        }
    }

    /** 状态变更：设置速度，若状态改变则切换 */
    protected void onStateChanged(int newState) {

        // Speed is set for the requested walk state before any state change: 0x1800 (6 pixels per
        // tick) for a normal step and 0x2400 (9 pixels) for a fast one.
        if (getRoute() != null) {
            switch (newState) {
                case -2147483644:         // 向左
                    velX = -0x1800;
                    velY = 0;
                    break;

                case 4:        // 向右
                    velX = 0x1800;
                    velY = 0;
                    break;

                case 5:           // 向上
                    velX = 0;
                    velY = -0x1800;
                    break;

                case 3:         // 向下
                    velX = 0;
                    velY = 0x1800;
                    break;

                case -2147483641:  // 向左（快）
                    velX = -0x2400;
                    velY = 0;
                    break;

                case 7: // 向右（快）
                    velX = 0x2400;
                    velY = 0;
                    break;

                case 8:  // 向上（快）
                    velX = 0;
                    velY = -0x2400;
                    break;

                case 6:  // 向下（快）
                    velX = 0;
                    velY = 0x2400;
                    break;
            }

        } else {
            // v is 1, so this branch gives the same speeds as the route branch above.
            int v = 2 - 1;
            switch (newState) {
                case -2147483644:         // 向左
                    velX = -0x1800 * v;
                    velY = 0 * v;
                    break;

                case 4:        // 向右
                    velX = 0x1800 * v;
                    velY = 0 * v;
                    break;

                case 5:           // 向上
                    velX = 0 * v;
                    velY = -0x1800 * v;
                    break;

                case 3:         // 向下
                    velX = 0 * v;
                    velY = 0x1800 * v;
                    break;

                case -2147483641:  // 向左（快）
                    velX = -0x2400;
                    velY = 0;
                    break;

                case 7: // 向右（快）
                    velX = 0x2400;
                    velY = 0;
                    break;

                case 8:  // 向上（快）
                    velX = 0;
                    velY = -0x2400;
                    break;

                case 6:  // 向下（快）
                    velX = 0;
                    velY = 0x2400;
                    break;
            }
        }

        // A held key calls this every tick; returning here keeps the same state from being applied
        // again while the speed is still refreshed.
        if (state == newState) {
            return; // 状态未变则不切
        }
        applyState(newState);
    }

    /** 松开按键：立即停止并设置行走定格帧 */
    public void onReset() {

        // Maps each walk state, normal or fast, to the standing state of its direction: left to
        // -2147483647, down to 0, right to 1, up to 2. A standing state is left as it is.
        velY = 0;
        velX = 0;

        // 内部转待机
        switch (state) {
            case -2147483644:
            case -2147483641:
                applyState(-2147483647);
                break;

            case 3:
            case 6:
                applyState(0);
                break;

            case 4:
            case 7:
                applyState(1);
                break;

            case 5:
            case 8:
                applyState(2);
                break;
        }
    }

    /**
     * Static, so it switches the key map for every GuardActor2 at once.
     */
    public static void setSneaking(boolean sneaking) {
        GuardActor2.sneaking = sneaking;
    }

    /**
     * 是否处于 sneaking 状态
     *
     * @return true 表示处于 sneaking 状态
     */
    public boolean isSneaking() {
        return GuardActor2.sneaking;
    }

    /**
     * 逐步执行的脚本动画：依次转向两圈后闪烁
     * @return true 表示全部步骤完成
     */
    public boolean advanceScript() {
        //确保每一步只执行一次 
        switch (scriptStep) {
            // Each call runs one step and then increments scriptStep. Steps 0 to 7 face 1, 2,
            // -2147483647, 0 twice, steps 8 to 11 blink, and step 12 finishes, so from step 0 the
            // 13th call returns true. Steps 0 and 4 clear the static Actor.updatesEnabled and stop
            // this actor, and step 12 sets it again.
            case 0:
            case 4:
                Actor.updatesEnabled = false;
                onReset();
                applyState(1);
                break;
            case 1:
            case 5:
                applyState(2);
                break;
            case 2:
            case 6:
                applyState(-2147483647);
                break;
            case 3:
            case 7:
                applyState(0);
                break;
            case 8:
                visible = false;
                break; 
            case 9:
                visible = true;
                break; 
            case 10:
                visible = false;
                break; 
            case 11:
                visible = true;
                break; 
            case 12:  
                // Resetting here lets the next caught sequence start at step 0; the return skips
                // the increment below.
                scriptStep = 0;
                Actor.updatesEnabled = true;
                return true;
            default:

        }
        scriptStep++;
        return false;
    }

    /**       
     * @param msg 显示的消息内容
     */
    public void showMessage(String msg) {
        // 脚本动画结束后弹出消息
        if (advanceScript()) {

            // Reached only on the call that finishes the script, such as the 13th call from step
            // 0; earlier calls only advance the script, so a caller must keep calling.
            CampusScene.getInstance().loseEnergy();

            // This actor is handed to the dialog as its Callback; invoke clears the field again.
            messageBox = TextDialog.getInstance(this);

            messageBox.openWithAnimation(0, 0, msg, 10);

            GuardActor2.alerted = true;

        }
    }

    public void invoke() {

        // Clearing the static field lets tryStartState read keys again.
        messageBox = null;

        // 关闭消息框后按需重新进入场景
        if (!CampusScene.getInstance().isOutOfEnergy()) {
            // While energy is left, re-enters the current scene at the stored player position.
            CampusScene.getInstance().enterScene(MapScene.sceneId, CampusScene.playerX, CampusScene.playerY);
        }

    }
}
