/*
 * Provides a base patrol actor bound to a SceneActorInfo. Placing it through setPositionAndState
 * picks a phase: 1 when the info has extra data, otherwise 0. onTick then runs that phase on every
 * free tick. Each phase acts only when canAct allows it, and that answer comes from the info's
 * speed mode. Phase 0 hands the actor's script bytes to the scene, while phase 1 saves the state,
 * calls onPause and parks in phase 3, which does nothing. The actor can also loop a bubble
 * animation above its head; the animation is loaded once and shared by all instances.
 */
package app.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.actor.Actor;
import rpg.basic.gameUtil.GraphicsUtil;
import rpg.basic.scene.SceneActorInfo;
import pzg.extend.gameUtil.TextDialog;

/**
 * guard patrol
 */
public class PatrolActor extends Actor {

    /**
     * 0 reads the script, 1 waits, 2 runs the script for this type, 3 idles; updateState and
     * pauseState set only 0, 1 and 3.
     */
    private int patrolState;      // 当前巡逻阶段 
    private int pauseFrames;      // 停留帧计数
    /**
     * State saved by pauseState when the wait phase ends.
     */
    private int savedState2;       // 暂存状态

    /**
     * Cleared by removeFromScene and destroy; checkScene returns false while it is null, so a
     * removed actor cannot act.
     */
    protected SceneActorInfo actorInfo;

    /**
     * The four standing states, the same set that onReset produces.
     */
    private static final int[] stateCycle = {
        1,
        -2147483647,
        0,
        2
    };

    /**
     * Drawn by draw when non-null; GuardActor2 declares a static field of the same name that hides
     * this one.
     */
    TextDialog messageBox; 

    /** 构造函数 */
    public PatrolActor(int id, Animation anim) {
        super(id, anim);
    }

    /**
     * 绑定场景摆放数据
     * 额外数据第 5 字节为 1 时设置帧 1
     */
    public boolean loadFromInfo(SceneActorInfo s) {
        // Stored before the super call, so actorInfo is set even if super returns false.
        this.actorInfo = s;

        boolean ok = super.loadFromInfo(s);

        byte[] extra = s.getExtraData();
        // When present, extra must hold at least six bytes, since index 5 is read.
        if (extra != null && extra[5] == 1) {
            setLayer(1);
        }
        return ok;

    }

    /**
     * 设置位置与状态后进入巡逻初始化
     */
    public void setPositionAndState(int x, int y, int ts) {
        // Every placement through this method resets the patrol phase.
        super.setPositionAndState(x, y, ts);

        updateState();
    }

    /** 根据是否关联场景数据选择巡逻阶段 */
    private final void updateState() {
        if (this.hasScene()) {
            // 有场景数据则进入等待
            patrolState = 1;   
            randomizePause();
        } else {
            // 无场景数据则读取脚本
            patrolState = 0;
        }
    }

    /** 停止并切换到指定状态 */
    public void stopAt(int state) {
        velX = 0;
        velY = 0;
        applyState(state);
    }

    /** 是否关联了场景数据 */
    private final boolean hasScene() {
        return actorInfo != null && actorInfo.getExtraData() != null;
    }

    /** 随机停留帧数 */
    private final void randomizePause() {
        pauseFrames = GraphicsUtil.randomInt(20, true) + 20;
    }

    /** 从场景移除 */
    public void removeFromScene() {

        // Cleared before the super call, so canAct already returns false while the actor leaves
        // the scene.
        actorInfo = null;

        super.removeFromScene();
    }

    /** 状态 2 的动画播放到最后一帧时切换到状态 3 */
    public boolean tryAdvance() {
        // Fires once, on the last frame tick of state 2; with frameDuration 6 that is frameTick 5.
        if (state == 2 && frameTick == frameDuration - 1) {
            applyState(3);
            return true;
        }
        return false;
    }

    /** 每逻辑帧 */
    public void onTick() {
        // 正在追击时，不进行巡逻
        if (isChasing()) {
            // 清零速度，防止走动
            velY = 0;
            // Zeroes speed without returning; the isFree check below still decides whether a phase
            // runs.
            velX = 0;

        }
        // 只有空闲状态下才进行巡逻
        if (!isFree()) {
            return;
        }

        // 根据当前阶段执行不同行为
        switch (patrolState) {
            case 0:
                readScript(); 
                break;
            case 1:
                waitStep();
                break;
            case 2:
                gotoNext();
                break;
            case 3:  
                idle();
            default:
                break;

        }
    }

    /** 条件满足时暂停并保存状态 */
    public void waitStep() {

        // The wait ends only when canAct is true; until then the actor stays in phase 1 on each
        // tick.
        if (canAct()) {
            pauseState();
        }

    }

    /** 执行当前角色编号对应的脚本 */
    public void gotoNext() {

        if (canAct()) {

            // Passes this actor's type as the target, whereas readScript passes extra[1].
            CampusScene.getInstance().puzzleController.jumpToPosition(type, 0);
        }
    }

    /** 读取并执行当前脚本数据（可能关联其它角色或触发剧情） */
    public final void readScript() {

        // Looks up the info from the scene by id instead of using actorInfo, and that info must
        // exist with extra data. If extra[0] is 1, extra[1] goes to jumpToPosition; otherwise the
        // whole array goes to applyPacket. The phase stays 0, so this repeats on every tick that
        // canAct allows.
        if (canAct()) {
            //获取场景数据 
            SceneActorInfo sActor = CampusScene.getInstance().findActorInfo(id);
            // 获取额外数据
            byte[] extra = sActor.getExtraData();

            if (extra[0] == 1) {
                //执行关联角色的脚本
                CampusScene.getInstance().puzzleController.jumpToPosition(extra[1], 0);
            } else {
                //执行自身脚本
                CampusScene.getInstance().applyPacket(extra);
            }

        }
    }

    /** 暂停 */
    public final void idle() {

    }

    /** 暂停并保存当前状态 */
    public final void pauseState() {

        // Saved before onPause runs, so savedState2 holds the state from before any override
        // changes it.
        savedState2 = state;

        onPause();

        // Phase 3 only calls the empty idle, so the actor stays parked until patrolState is set
        // again.
        patrolState = 3;

    }

    /** 根据新状态设置速度，若状态改变则切换 */
    protected void onStateChanged(int newState) {

        // Speeds are set only for the four normal walk states and only when there is a route;
        // otherwise the old speed stays while the state still switches.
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
            }
        }

        if (state == newState) {
            return; // 状态未变则不切换
        }
        applyState(newState);
    }

    /** 松开按键：立即停止并设置行走定格帧 */
    public void onReset() {

        // Same mapping as GuardActor2.onReset, without the fast states.
        velY = 0;
        velX = 0;

        // 内部转待机
        switch (state) {
            case -2147483644:
                applyState(-2147483647);
                break;

            case 3:
                applyState(0);

                break;

            case 4:
                applyState(1);
                break;

            case 5:
                applyState(2);
                break;
        }
    }

    /** 销毁：解绑场景数据 */
    public void destroy() {

        actorInfo = null;

        super.destroy();

    }

    /** 是否可以执行动作 */
    protected boolean canAct() {
        return checkScene();
    }

    /** 按场景数据速度模式决定是否有效：0无动作 1接近+触发 2接近 3一直有效 */
    protected boolean checkScene() {
        // A null info, as left by removeFromScene or destroy, turns off every mode.
        if (actorInfo == null) {
            return false;
        }
        int spd = actorInfo.getSpeed();
        switch (spd) {
            case 0:
                return false;
            case 1:
                // Mode 1 needs all three conditions: select pressed, touching the player and no
                // alert.
                return isSelectPressed() && collidesWithPlayer() && !GuardActor.alerted;
            case 2:
                return collidesWithPlayer();
            case 3:
                return true;
            default:
                return false;
        }
    }

    /** 绘制：绘制气泡与消息框 */
    public void draw(Graphics g, int cx, int cy, int sw, int sh) {

        super.draw(g, cx, cy, sw, sh);

        // The bubble goes after the sprite so it lies on top; it is drawn only while animActive is
        // true.
        drawAnim(g);

        if (messageBox != null) {
            messageBox.render(g);
        }
    }

    /**
     * Hook called by pauseState after savedState2 is stored; it is empty here.
     */
    public void onPause() {
    }

    /** 获取绘制层级 */
    public int getLayer() {

        // Checks run in order, so types 30, 82 and 44 get layer 0 first. Type 33 gets 3 when its
        // state has the sign bit set or equals 2: state -2147483647 gives 3 and state 1 gives 1.
        if (type == 30) {
            return 0;
        }
        if (type == 82 || type == 44) {
            return 0;
        }

        if (type == 33 && ((this.state & 0x80000000) != 0 || state == 2)) {
            return 3;
        }
        if (type == 34 || type == 4) {
            return 3;
        }
        return 1;

    }

    public PatrolActor() {
    }
    //气泡动画  start------------------------------------------------------------

    private static Animation bubbleAnimation; // 气泡动画 

    /**
     * Animation index within bubbleAnimation, chosen through setAnimId.
     */
    private int animId; // 当前播放的动画 

    private int animTick;     // 动画帧计时器 

    /**
     * Stays false until initAnim runs, so drawAnim cannot use bubbleAnimation before it is loaded.
     */
    private boolean animActive;  // 动画是否激活 

    /** 初始化 */
    public void initAnim() {

        // Static, so the file is loaded once and shared by every PatrolActor.
        if (bubbleAnimation == null) {
            bubbleAnimation = Animation.loadAnimation("/res/ani.bin", 79, 1);
        }

        animId = 0;
        animTick = 0;
        animActive = true;
    }

    /** 设置播放的动画 */
    public void setAnimId(int newAnimId) {

        // initAnim runs first, resetting animTick to 0 and setting animActive, so each new id
        // starts at its first frame.
        initAnim();
        animId = newAnimId;
    }

    public int getAnimId() {
        return animId;
    }

    /** 停止当前动画循环 */
    public void stopAnim() {
        // Only initAnim or setAnimId restart the bubble, and both reset animTick to 0.
        animActive = false;
    }

    /** 绘制：在头顶显示动画帧 */
    public void drawAnim(Graphics g) {

        if (animActive) {
            //计算屏幕坐标
            int x = posX - CampusScene.getInstance().cameraX >> 10;
            // Subtraction binds tighter than >>, so the camera offset is taken off before
            // converting to pixels: posX 100 << 10 with cameraX 40 << 10 gives x = 60.
            int y = posY - CampusScene.getInstance().cameraY >> 10;
            // 绘制动画
            bubbleAnimation.draw(g, x + 5, y + spriteTop, animId, animTick, 0);
            // 推进帧时间
            animTick++;
            // 播放完后从头循环
            if (animTick > bubbleAnimation.getFrameCount(animId) - 1) {
                // Advances once per draw call; with 4 frames, animTick runs 0, 1, 2, 3, 0.
                animTick = 0;
            }
        }
    }
    //气泡动画  end------------------------------------------------------------

}
