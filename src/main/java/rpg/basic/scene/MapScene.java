/*
 * Loads a map scene in timed stages, moves a fixed-point camera toward a focus actor or a fixed
 * target, and swaps actors in and out as the camera crosses map blocks. Actors come from per-mode
 * pools in actorSlots, which spawnActor fills from the sorted scene definitions. They are
 * registered in the static actorTable under their id string and collected into activeActors
 * whenever the list is marked dirty. A definition's active flag is cleared when it is spawned and
 * set again by removeActor. runLoadStep must be called until it returns true before updateScene or
 * updateActors run, since they use the map, block tables and pools it builds.
 */
package rpg.basic.scene;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import module.ekernel.map.mutilayers.MultiLayerMap;

import app.extend.game.IntTriple;
import app.extend.game.GameScreen;

import rpg.basic.gameUtil.Callback;
import rpg.basic.actor.Actor;
import rpg.basic.actor.ActorFactory;
import module.ekernel.container.ScreenContainer;
import module.ekernel.animation.Animation;
import module.utils.ResourceUtils;

/**
 * Serves as its own ActorFactory, but the base create returns null, so a subclass must override it
 * for pools to hold real actors; onActorContact, updateShake, finishLoad and onLoadComplete are
 * empty hooks.
 */
public class MapScene implements Callback, ActorFactory
{
    /** 创建角色实例所用的工厂（默认为自身）. */
    ActorFactory actorFactory;
    /** 场景实例（供外部访问）. */
    public static MapScene instance = null;
    /** 场景资源输入流. */
    public static DataInputStream sceneStream = null;
    /** 地图加载进度步骤. */
    public static int loadStep = 0;
    /** 场景角色表（键为角色 ID 字符串）. */
    public static Hashtable actorTable = new Hashtable(120);
    /** 临时 ID 起始计数（0x0FFFFFFF 起）. */
    public int nextActorId = 268435455;
    /** 角色工厂池：actorSlots[角色模式][索引] = 角色实例. */
    public Actor[][] actorSlots;
    /** 本帧就绪角色列表. */
    public Actor[] activeActors;
    /**
     * Count of valid entries at the front of activeActors, written by refreshActiveList.
     */
    public int activeCount;
    /** 待出现角色 ID 暂存数组. */
    public int[] pendingIds;
    /** 当前场景动画索引表: animEntries[i][0]=模式, [i][1]=槽位数. */
    public int[][] animEntries;
    /** 地图块总数. */
    public int blockCount;
    /** 地图分块尺寸. */
    public int blockWidth;
    public int blockHeight;
    /** 当前地图块索引. */
    public int currentBlock;
    /** 各地图块角色列表. */
    public int[][] blockActors;
    /** 各地图块角色引用列表. */
    public int[][] blockRefs;
    /**
     * Number of rows of animEntries filled in step 2, which loadAnimations walks in step 4.
     */
    public int animCount = 0;
    /** 当前场景 ID（静态，保存用）. */
    public static int sceneId;
    /** 上次保存的场景 ID（静态）. */
    public static int savedSceneId;
    public int spareInt;
    /** 场景文件中读取的全局 ID 数量. */
    public static int flagCount;
    /** 场景文件中读取的全局 ID 列表. */
    public static int[] globalIds;
    /** 场景容器. */
    public static ScreenContainer container;
    /** 当前地图. */
    public static MultiLayerMap map;
    /** 主角色（跟随对象）. */
    public Actor focusActor;
    public Actor hoverActor;
    public Actor linkedActor;
    /** 摄像机 X（世界坐标，定点 <<10）. */
    public int cameraX;
    /** 摄像机 Y（世界坐标，定点 <<10）. */
    public int cameraY;
    /** 视口宽度（320 <<10）. */
    public int viewWidth;
    /** 视口高度（240 <<10）. */
    public int viewHeight;
    /** 当前帧水平滚动量（定点）. */
    public int scrollDx;
    /** 当前帧垂直滚动量（定点）. */
    public int scrollDy;
    /** 摄像机目标位置（定点）. */
    public int targetX;
    public int targetY;
    /** 是否有固定摄像机目标. */
    public boolean hasTarget;
    /** 待处理触发器编号（-1=无）. */
    public int shakeTimer;
    /**
     * shakeTimer starts at 0, which isShaking counts as shaking, so updateShake runs every frame
     * until stopShake stores -1.
     */
    public int shakeStrength;
    public int shakeX;
    public int shakeY;
    /**
     * False means activeActors no longer matches actorTable and must be rebuilt before use.
     */
    public boolean listCurrent;
    /** 各场景的已移除角色 ID 记录（键为场景 ID）. */
    public static Hashtable savedStates = new Hashtable(30);
    /** 场景角色定义表（已按 ID 升序排序）. */
    public SceneActorInfo[] sceneActorInfos;

    /**
     * The 300 pool rows hold modes 0..255 once negatives are shifted by 256; the view is 320x240
     * pixels in <<10 units, so 320<<10 = 327680 and 240<<10 = 245760.
     */
    public MapScene()
    {
        sceneId = -1;
        actorSlots = new Actor[300][];
        animEntries = new int[300][2];
        pendingIds = new int[40];
        activeActors = new Actor[60];
        viewWidth = 327680;
        viewHeight = 245760;
        actorFactory = this;
    }

    // =========================================================
    // 地图块管理
    // =========================================================

    /** 对当前地图块中的每个角色 ID 执行接触检测. */
    public void checkBlockContacts()
    {
        // The loop runs checkContact, which only tests for contact with the focus actor, on each
        // id listed for the current block.
        if (blockActors[currentBlock] == null) return;
        int[] ids = blockActors[currentBlock];
        for(int id : ids) checkContact(id);
    }

    /** 每帧场景更新入口. */
    public void updateScene()
    {
        // The camera moves first so that updateBlocks picks the block from this frame's position.
        scrollToward(getFocusActor(), getMapWidth(), getMapHeight());
        if (isShaking()) updateShake();
        updateBlocks();
    }

    /**
     * 根据摄像机位置更新当前地图块，管理角色出现/消失。
     */
    public void updateBlocks()
    {
        int pixelX = cameraX >> 10;
        int pixelY = cameraY >> 10;
        map.setOffset(pixelX, pixelY);
        // Blocks are numbered row by row. For a 640-pixel map with 160x120 blocks there are 4 per
        // row, and pixel (200,130) falls in row 1, column 1, which is block 5.
        int newBlock = pixelY / blockHeight * (map.getPixelWidth() / blockWidth) + pixelX / blockWidth;
        if (newBlock != currentBlock)
        {
            int oldIndex = 0, newIndex = 0, pendingIndex = 0;
            // Merges the two ref lists and relies on each being in ascending order. An id found
            // only in the old block is destroyed, one found only in the new block is queued, and
            // one in both stays. For example, old [3,5,9] and new [5,7] destroy 3, keep 5, queue
            // 7, and the tail loop then destroys 9.
            while(blockRefs[currentBlock] != null && blockRefs[newBlock] != null && oldIndex < blockRefs[currentBlock].length && newIndex < blockRefs[newBlock].length)
            {
                int oldValue = blockRefs[currentBlock][oldIndex];
                int newValue = blockRefs[newBlock][newIndex];
                if(oldValue < newValue)
                {
                    destroyActor(oldValue);
                    oldIndex++;
                }
                else if(oldValue > newValue)
                {
                    pendingIds[pendingIndex++] = blockRefs[newBlock][newIndex++];
                }
                else
                {
                    oldIndex++;
                    newIndex++;
                }
            }
            while(blockRefs[currentBlock] != null && oldIndex < blockRefs[currentBlock].length) destroyActor(blockRefs[currentBlock][oldIndex++]);
            // New ids left after the merge are queued, and a zero entry is skipped.
            for(; blockRefs[newBlock] != null && newIndex < blockRefs[newBlock].length; newIndex++)
                if (blockRefs[newBlock][newIndex] != 0) pendingIds[pendingIndex++] = blockRefs[newBlock][newIndex];
            // Spawning waits until all destroys are done and passes type -1, so each mode comes
            // from its definition.
            for(int k = 0; k < pendingIndex; k++) spawnActor(-1, pendingIds[k]);
            // Updated last because the loops above still read the old block's refs.
            currentBlock = newBlock;
        }
    }

    /**
     * 从角色定义中创建一个角色实例。
     *
     * @param type    角色模式（<0 表示从 ID 查找定义）
     * @param id      角色 ID（-1 表示分配临时 ID）
     * @return 新创建的角色实例，失败时为 null
     */
    public Actor spawnActor(int type, int id)
    {
        Actor actor = null;
        SceneActorInfo info = null;
        Actor[][] slots = actorSlots;
        // A negative type means the id names a definition whose mode picks the pool; an unknown id
        // returns null at once.
        if (type < 0)
        {
            info = findActorInfo(id);
            if (info == null) return null;
            type = info.getMode();
        }
        try
        {
            int length = slots[type].length, slot;
            // 寻找第一个未使用的槽位
            for(slot = 0; slot < length && (actor = slots[type][slot]).active; slot++)
                ;
            if (slot < length)
            {
                if (id >= 0)
                {
                    // Only an active definition spawns. Clearing its flag stops a second copy
                    // until removeActor sets it again.
                    if (info.isActive())
                    {
                        info.deactivate();
                        actor.bindScene(this, id);
                        actor.loadFromInfo(info);
                        registerActor(actor, id);
                        return actor;
                    }
                }
                else if (id == -1)
                {
                    // Ids of -1 get a fresh temporary id and reset state instead of loading a
                    // definition.
                    int newId = allocateActorId();
                    actor.bindScene(this, newId);
                    actor.resetState();
                    registerActor(actor, newId);
                    return actor;
                }
            }
        }
        catch (Exception e1)
        {
            // Failures such as a mode with no pool (slots[type] null) are printed, and null is
            // returned.
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * 若场景角色定义处于激活状态且与主角色接触，则触发回调。
     *
     * @param id 角色 ID
     */
    public void checkContact(int id)
    {
        SceneActorInfo info = findActorInfo(id);
        if (info == null) return;
        // Only active definitions trigger contact, that is, ones not currently spawned as actors.
        if (info.isActive() && focusActor.collidesWith(info)) onActorContact(info);
    }

    /**
     * 场景角色与主角色接触时的回调（子类覆盖）。
     *
     * @param info 对应的场景角色信息
     */
    public void onActorContact(SceneActorInfo info)
    {
    }

    // =========================================================
    // 摄像机
    // =========================================================

    /**
     * 设置摄像机固定目标位置。
     *
     * @param targetX X 坐标（定点 <<10）
     * @param targetY Y 坐标（定点 <<10）
     */
    public void setScrollTarget(int targetX, int targetY)
    {
        this.targetX = targetX;
        this.targetY = targetY;
        // While set, the target replaces the actor's centre in scrollToward until
        // clearScrollTarget or centerOn clears it.
        hasTarget = true;
    }

    /** 清除摄像机固定目标. */
    public void clearScrollTarget()
    {
        hasTarget = false;
    }

    /**
     * 将摄像机立即居中到指定角色位置。
     *
     * @param actor   目标角色
     * @param mapWidth  地图宽度像素
     * @param mapHeight 地图高度像素
     */
    public void centerOn(Actor actor, int mapWidth, int mapHeight)
    {
        // Clears any fixed target and jumps straight to the actor; the zeroed deltas show that no
        // scroll step was taken.
        hasTarget = false;
        cameraX = actor.centerX(viewWidth);
        cameraY = actor.centerY(viewHeight);
        scrollDy = scrollDx = 0;
        clampCamera(mapWidth, mapHeight);
    }

    /**
     * 摄像机缓动接近目标。
     *
     * @param actor      跟随的角色
     * @param mapWidth   地图宽度
     * @param mapHeight  地图高度
     */
    public void scrollToward(Actor actor, int mapWidth, int mapHeight)
    {
        int tx, ty;
        if (hasTarget)
        {
            tx = targetX;
            ty = targetY;
        }
        else
        {
            tx = actor.centerX(viewWidth);
            ty = actor.centerY(viewHeight);
        }
        // Deltas are non-zero only when a full step is taken, so a snap leaves them at 0.
        scrollDy = scrollDx = 0;
        if (cameraX < tx)
        {
            // Each axis moves at most 10240 (10 pixels) per call and snaps once closer than that.
            // From 0 toward 25600 the camera goes to 10240, then 20480, then snaps to 25600.
            if (tx - cameraX > 10240) scrollDx = 10240;
            else cameraX = tx;
        }
        else if (cameraX > tx)
        {
            if (cameraX - tx > 10240) scrollDx = -10240;
            else cameraX = tx;
        }
        if (cameraY < ty)
        {
            if (ty - cameraY > 10240) scrollDy = 10240;
            else cameraY = ty;
        }
        else if (cameraY > ty)
        {
            if (cameraY - ty > 10240) scrollDy = -10240;
            else cameraY = ty;
        }
        // The step is added before clamping, so at a map edge scrollDx and scrollDy can exceed the
        // real movement.
        cameraX += scrollDx;
        cameraY += scrollDy;
        clampCamera(mapWidth, mapHeight);
    }

    /**
     * 将摄像机限制在地图边界内。
     *
     * @param mapWidth  地图宽度像素
     * @param mapHeight 地图高度像素
     */
    public void clampCamera(int mapWidth, int mapHeight)
    {
        // The shift truncates toward negative infinity. When the map is smaller than the view,
        // mapWidth - 320 is negative and max brings it to 0.
        int pixelX = cameraX >> 10;
        int pixelY = cameraY >> 10;
        // The upper bound keeps a 320x240 view inside the map. A 640-pixel-wide map gives at most
        // 320. Converting back with <<10 also drops the sub-pixel bits.
        int clampedX = Math.max(Math.min(pixelX, mapWidth - 320), 0);
        int clampedY = Math.max(Math.min(pixelY, mapHeight - 240), 0);
        cameraX = clampedX << 10;
        cameraY = clampedY << 10;
    }

    // =========================================================
    // 屏幕震动
    // =========================================================

    /**
     * 开始屏幕震动。
     *
     * @param shakeStrength 震动幅度
     * @param shakeTimer    震动时长
     */
    public void startShake(int shakeStrength, int shakeTimer)
    {
        // The base class never counts the timer down, so the shake lasts until a subclass does so
        // or stopShake is called.
        this.shakeStrength = shakeStrength;
        this.shakeTimer = shakeTimer;
    }

    /** 停止屏幕震动. */
    public void stopShake()
    {
        // -1 is the value isShaking treats as no shake.
        shakeTimer = -1;
        // The offsets are zeroed so that no leftover displacement stays after the shake.
        shakeY = shakeX = 0;
    }

    /** 震动时的回调（子类覆盖）. */
    public void updateShake()
    {
    }

    /** @return 是否正在震动 */
    public boolean isShaking()
    {
        return shakeTimer != -1;
    }

    // =========================================================
    // 资源释放
    // =========================================================

    /** 释放场景所有资源. */
    public void release()
    {
        // After this, map, block tables, pools and the active list are null, so the scene must be
        // reloaded through runLoadStep before it updates again.
        map.release();
        map = null;
        // Empties the static actorTable that every scene shares.
        clearActors();
        for(int i = 0; i < activeActors.length; i++) activeActors[i] = null;
        activeActors = null;
        for(int i = 0; i < actorSlots.length; i++)
            if (actorSlots[i] != null)
            {
                for(int j = 0; j < actorSlots[i].length; j++) actorSlots[i][j] = null;
                actorSlots[i] = null;
            }
        for(int i = 0; i < blockActors.length; i++) blockActors[i] = null;
        blockActors = null;
        for(int i = 0; i < blockRefs.length; i++) blockRefs[i] = null;
        blockRefs = null;
        globalIds = null;
        System.gc();
    }

    public Actor getFocusActor()
    {
        return focusActor;
    }

    public Actor getHoverActor()
    {
        return hoverActor;
    }

    public Actor getLinkedActor()
    {
        return linkedActor;
    }

    public void setHoverActor(Actor hoverActor)
    {
        this.hoverActor = hoverActor;
    }

    public void setLinkedActor(Actor linkedActor)
    {
        this.linkedActor = linkedActor;
    }

    public int getMapWidth()
    {
        return map.getPixelWidth();
    }

    public int getMapHeight()
    {
        return map.getPixelHeight();
    }

    public MultiLayerMap getMap()
    {
        return map;
    }

    public void setFocusActor(Actor focusActor)
    {
        this.focusActor = focusActor;
    }

    // =========================================================
    // 角色 ID 管理
    // =========================================================

    public void resetActorIds()
    {
        // With this value, the first id handed out is 268435456.
        nextActorId = 268435455;
    }

    public int allocateActorId()
    {
        // Pre-increment, so every returned id is above 268435455 and isTemporaryId accepts it.
        return ++nextActorId;
    }

    public boolean isTemporaryId(int id)
    {
        // Same threshold getActor uses to treat an id as a type query.
        return id >= 268435455;
    }

    public void registerActor(Actor actor, int id)
    {
        // An existing entry with the same id string is replaced.
        markListDirty();
        actorTable.put(String.valueOf(id), actor);
    }

    public void markListDirty()
    {
        listCurrent = false;
    }

    // =========================================================
    // 角色列表管理
    // =========================================================

    /** 每帧更新所有就绪角色. */
    public void updateActors()
    {
        // The list is rebuilt before iterating. Removals made during update only mark it dirty, so
        // this frame finishes over the old snapshot.
        refreshActiveList();
        Actor[] list = activeActors;
        int count = activeCount;
        for(int i = 0; i < count; i++)
        {
            list[i].update();
            list[i].onTick();
        }
    }

    /** 刷新就绪角色列表（收集所有 isReady 角色到 activeActors）. */
    public void refreshActiveList()
    {
        if (listCurrent) return;
        listCurrent = true;
        Actor[] list = activeActors;
        // Grown to the table size when too small, which keeps index below list.length.
        if (list.length < actorTable.size()) activeActors = list = new Actor[actorTable.size()];
        int index = 0;
        // Hashtable enumeration order is unspecified, so actors are not updated in a stable order.
        // The list grows when the table holds more actors than it fits.
        Enumeration enumeration = actorTable.elements();
        while(enumeration.hasMoreElements())
        {
            Actor actor = (Actor) enumeration.nextElement();
            if (actor.isReady()) list[index++] = actor;
        }
        activeCount = index;
    }

    /**
     * 从表中移除角色（通知 SceneActorInfo 重新激活）。
     *
     * @param id 角色 ID
     */
    public void removeActor(int id)
    {
        // Sets the pooled instance inactive so spawnActor can reuse its slot.
        markListDirty();
        Actor actor = (Actor) actorTable.remove(String.valueOf(id));
        if (actor != null) actor.active = false;
        // A non-temporary id must have a definition, which is reactivated so that it can spawn
        // again when its block is entered.
        if (!isTemporaryId(id)) findActorInfo(id).activate();
    }

    /** 从表中静默移除角色（不重新激活场景定义）. */
    public void removeActorSilently(int id)
    {
        // The definition stays inactive, so this actor does not return when its block is
        // revisited.
        markListDirty();
        Actor actor = (Actor) actorTable.remove(String.valueOf(id));
        if (actor != null) actor.active = false;
    }

    // =========================================================
    // 角色查找
    // =========================================================

    /**
     * 根据 ID 获取角色。
     *
     * @return Actor 或 null
     */
    public Actor getActor(int id)
    {
        Actor actor;
        // Ids at or above 268435455 are read as 268435455 plus a type, so 268435458 returns the
        // first ready actor of type 3. Temporary ids fall in this range as well.
        if (id >= 268435455) actor = findActorByType(id);
        else actor = (Actor) actorTable.get(String.valueOf(id));
        return actor;
    }

    /**
     * 按类型 ID 查找角色（搜索 actorTable 中符合 getType() 的首个就绪角色）。
     *
     * @param id 类型 ID（= 268435455 + 实际类型）
     * @return 第一个匹配的角色，或 null
     */
    public Actor findActorByType(int id)
    {
        // Returns null once the enumeration runs out without a ready actor of that type.
        int type = id - 268435455;
        Enumeration enumeration = actorTable.elements();
        Actor actor;
        do
        {
            if (!enumeration.hasMoreElements()) return null;
            actor = (Actor) enumeration.nextElement();
        }while(!actor.isReady() || actor.getType() != type);
        return actor;
    }

    /**
     * 获取就绪角色数组和有效数量。
     *
     * @param count 输出参数：[0]=有效角色数量
     * @return 就绪角色数组
     */
    public Actor[] getActorArray(int[] count)
    {
        // Does not refresh, so the result reflects the last refreshActiveList even if the list is
        // dirty.
        count[0] = activeCount;
        return activeActors;
    }

    /**
     * 通过 ID 销毁角色。
     */
    public void destroyActor(int id)
    {
        Actor actor = (Actor) actorTable.get(String.valueOf(id));
        // Unknown ids are ignored; the rest of the removal is left to the actor's removeFromScene.
        if (actor != null) actor.removeFromScene();
    }

    /** 清空角色表. */
    public void clearActors()
    {
        actorTable.clear();
    }

    // =========================================================
    // 地图加载（多步骤状态机）
    // =========================================================

    /**
     * 执行地图加载的下一步。
     * 步骤：0=打开场景资源 → 1=读取分块大小并加载地图 → 2=读取动画/分块数据
     *       → 3=读取角色定义 → 4=加载动画 → 5=onLoadComplete
     *
     * @return 是否已完成全部加载
     */
    public boolean runLoadStep(ScreenContainer screen)
    {
        // Runs one stage per call, six calls in all. If a stage throws, it is printed and loadStep
        // stays unchanged, so the next call retries that stage. loadStep is static, so progress is
        // shared.
        try
        {
            switch(loadStep)
            {
                case 0:
                    loadScene(screen);
                    loadStep = 1;
                    break;
                case 1:
                    loadMapHeader();
                    loadStep = 2;
                    break;
                case 2:
                    loadBlockData();
                    loadStep = 3;
                    break;
                case 3:
                    loadActorDefs();
                    loadStep = 4;
                    break;
                case 4:
                    loadAnimations();
                    finishLoad();
                    loadStep = 5;
                    break;
                case 5:
                    // Reset before the callback so the next load starts at step 0.
                    loadStep = 0;
                    onLoadComplete();
                    return true;
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * 初始化场景地图（步骤0）。
     */
    public static void loadScene(ScreenContainer screen)
    {
        // A settings value at or above 0 overrides the saved scene only once; codeAccepted then
        // blocks the override.
        sceneId = savedSceneId;
        if (GameScreen.muted && !GameScreen.codeAccepted && GameScreen.settingValues[0] >= 0)
        {
            sceneId = GameScreen.settingValues[0];
            GameScreen.codeAccepted = true;
        }
        map = new MultiLayerMap(320, 240);
        container = screen;
        // Scene 23 gives group 2 and index 3, which opens entry 3 of "/res/scene2.bin".
        int group = sceneId / 10;
        int index = sceneId % 10;
        try
        {
            sceneStream = ResourceUtils.openStream("/res/scene" + group + ".bin", index);
        }
        catch (Exception e1)
        {
            // On failure sceneStream is not replaced, and step 1 then fails and is retried.
            e1.printStackTrace();
        }
    }

    /** 读取分块尺寸并加载地图文件（步骤1）. */
    public void loadMapHeader() throws IOException
    {
        // The header holds the block size, then a UTF string, two skipped bytes and the map file
        // number used in "/res/m<n>.tlmbin".
        blockWidth = sceneStream.readShort();
        blockHeight = sceneStream.readShort();
        sceneStream.readUTF();
        sceneStream.read();
        sceneStream.readByte();
        byte mapIndex = sceneStream.readByte();
        DataInputStream stream = ResourceUtils.openStream("/res/m" + mapIndex + ".tlmbin", -1);
        map.load(stream);
        stream.close();
    }

    /**
     * Looks up the removed-actor record under the current sceneId, or null if that scene has none.
     */
    public IntTriple getSceneState()
    {
        return (IntTriple) savedStates.get(new Integer(sceneId));
    }

    /**
     * 保存各场景的已移除角色记录到存档流。
     *
     * @param stream 输出流
     */
    public static void saveStates(DataOutputStream stream)
    {
        try
        {
            // Writes a flag byte, a count byte, then for each scene a key byte and three ints;
            // loadStates reads the same layout.
            if (savedStates == null)
            {
                stream.writeByte(0);
                return;
            }
            stream.writeByte(1);
            stream.writeByte(savedStates.size());
            Enumeration enumeration = savedStates.keys();
            while(enumeration.hasMoreElements())
            {
                Integer key = (Integer) enumeration.nextElement();
                stream.writeByte(key.byteValue());
                IntTriple state = (IntTriple) savedStates.get(key);
                stream.writeInt(state.values[0]);
                stream.writeInt(state.values[1]);
                stream.writeInt(state.values[2]);
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * 从存档流加载各场景的已移除角色记录。
     *
     * @param stream 输入流
     */
    public static void loadStates(DataInputStream stream)
    {
        try
        {
            // A zero flag leaves any records already held unchanged.
            if (stream.readByte() == 0) return;
            if (savedStates == null) savedStates = new Hashtable();
            else savedStates.clear();
            byte count = stream.readByte();
            for(int i = 0; i < count; i++)
            {
                byte key = stream.readByte();
                IntTriple state = new IntTriple();
                for(int j = 0; j < 3; j++) state.set(j, stream.readInt());
                savedStates.put(new Integer(key), state);
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * 读取动画索引、分块角色 ID、全局 ID 和所有块数据（步骤2）。
     */
    public void loadBlockData() throws IOException
    {
        // read() gives the count unsigned, from 0 to 255.
        animCount = sceneStream.read();
        for(int i = 0; i < animCount; i++)
        {
            animEntries[i][0] = sceneStream.readByte();
            // The mode is made unsigned, so -2 becomes 254, which fits the 300 pool rows.
            if (animEntries[i][0] < 0) animEntries[i][0] += 256;
            int base = sceneStream.readByte();
            // The pool size is the sum of two signed bytes.
            animEntries[i][1] = sceneStream.readByte() + base;
        }
        activeActors = new Actor[60];
        // Uses the same row-major block count as updateBlocks.
        blockCount = map.getPixelHeight() / blockHeight * (map.getPixelWidth() / blockWidth);
        blockActors = new int[blockCount][];
        for(int i = 0; i < blockCount; i++)
        {
            // A count of zero or less leaves the block null, and checkBlockContacts then returns
            // early.
            int actorCount = sceneStream.readByte();
            if (actorCount > 0)
            {
                blockActors[i] = new int[actorCount];
                for(int j = 0; j < actorCount; j++)
                {
                    blockActors[i][j] = sceneStream.readInt();
                    // Ids recorded in this scene's IntTriple are replaced by -1, which
                    // findActorInfo cannot match, so those actors are left out of contact checks.
                    if (getSceneState() != null) for(int k = 0; k < 3; k++)
                        if (getSceneState().values[k] == blockActors[i][j]) blockActors[i][j] = -1;
                }
            }
        }
        flagCount = sceneStream.readByte();
        globalIds = new int[flagCount];
        for(int i = 0; i < flagCount; i++) globalIds[i] = sceneStream.readInt();
        blockRefs = new int[blockCount][];
        for(int i = 0; i < blockCount; i++)
        {
            // Unlike the signed per-block actor count above, read() gives this ref count unsigned.
            int refCount = sceneStream.read();
            if (refCount > 0)
            {
                blockRefs[i] = new int[refCount];
                for(int j = 0; j < refCount; j++) blockRefs[i][j] = sceneStream.readInt();
            }
        }
    }

    /** 读取场景角色定义（步骤3）. */
    public void loadActorDefs() throws IOException
    {
        // The stream is closed once the definitions are read; step 4 no longer needs it.
        loadActorInfos(sceneStream);
        sceneStream.close();
        sceneStream = null;
    }

    /** 加载动画和角色工厂（步骤4）. */
    public void loadAnimations()
    {
        for(int i = 0; i < animCount; i++)
        {
            // Each listed mode gets its animation before its pool is built, because
            // createActorSlots fetches it with getAnimation.
            Animation.loadAnimation("/res/ani.bin", animEntries[i][0], 2);
            createActorSlots(animEntries[i][0], animEntries[i][1]);
        }
    }

    /** 地图加载完成回调（步骤5）. */
    public void onLoadComplete()
    {
    }

    /**
     * 为指定角色模式创建角色池。
     *
     * @param type  角色模式
     * @param count 角色数量
     */
    public void createActorSlots(int type, int count)
    {
        // Shifts a signed mode into 0..255 to match the unsigned form stored in step 2.
        if (type < 0) type += 256;
        // An existing pool is kept, so a mode listed twice keeps its first size.
        if (actorSlots[type] != null) return;
        // A count of 50 becomes a pool of 10.
        if (count == 50) count -= 40;
        actorSlots[type] = new Actor[count];
        for(int k = 0; k < count; k++) actorSlots[type][k] = actorFactory.create(type, Animation.getAnimation(type));
    }

    /** 步骤4 结束时的钩子（子类覆盖）. */
    public void finishLoad()
    {
    }

    /**
     * 读取场景初始角色定义表。
     */
    public void loadActorInfos(DataInputStream stream)
    {
        try
        {
            // The count is unsigned, from 0 to 255. SceneActorInfo.read yields null for an entry
            // it cannot parse.
            int count = sceneStream.readUnsignedByte();
            sceneActorInfos = new SceneActorInfo[count];
            for(int i = 0; i < count; i++) sceneActorInfos[i] = SceneActorInfo.read(stream);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            // Rethrown unchecked; runLoadStep catches it and leaves step 3 to run again.
            throw new RuntimeException(e1.toString());
        }
    }

    /**
     * 在场景角色定义表中二分查找指定 ID。
     *
     * @return SceneActorInfo 或 null
     */
    public SceneActorInfo findActorInfo(int id)
    {
        SceneActorInfo[] infos = sceneActorInfos;
        // Requires sceneActorInfos sorted by ascending id. Searching [2,5,9] for 9 checks mid 1 (5
        // < 9), then mid 2, and finds it.
        int low = 0, high = infos.length - 1;
        while(true)
        {
            if (low <= high)
            {
                // Shift binds looser than plus, so this is (low + high) / 2.
                int mid = low + high >> 1;
                int midId = infos[mid].getActorId();
                if (midId == id) return infos[mid];
                if (midId < id)
                {
                    low = mid + 1;
                    continue;
                }
                high = mid - 1;
                continue;
            }
            return null;
        }
    }

    /** 工厂方法：创建角色实例（由子类覆盖）. */
    public Actor create(int type, Animation animation)
    {
        return null;
    }

    public void invoke()
    {
    }

    /**
     * 保存场景 ID 到存档流。
     */
    public void saveSceneId(DataOutputStream stream)
    {
        try
        {
            stream.writeByte(MapScene.sceneId);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * 从存档流恢复场景 ID。
     */
    public void loadSceneId(DataInputStream stream)
    {
        try
        {
            // savedSceneId is also set so that the next loadScene opens this scene.
            savedSceneId = stream.readByte();
            MapScene.sceneId = savedSceneId;
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
    }
}
