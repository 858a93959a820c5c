/*
 * Switches an actor between animation states depending on whether the hover actor overlaps the
 * actor's bounds widened by hitRadius. loadFromInfo restores activeState from CellStore for the
 * current scene and this id. It also keeps the scene's extra data as the script, whose first byte
 * selects the rule onTick applies.
 */
package app.extend.game;

import module.ekernel.animation.Animation;
import pzg.extend.gameUtil.CellData;
import pzg.extend.gameUtil.CellStore;
import rpg.basic.actor.Actor;
import rpg.basic.scene.MapScene;
import rpg.basic.scene.SceneActorInfo;

public class ScriptedActor extends Actor {

    private final int hitRadius;
    public int activeState;
    private byte[] script;
    private boolean wasInView;

    public ScriptedActor(int id, Animation anim) {
        super(id, anim);
        hitRadius = 32;
        // State 4 is shown while out of view; activeState also starts at 4 until CellStore
        // supplies an index.
        activeState = 4;
    }

    public boolean loadFromInfo(SceneActorInfo sceneInfo) {
        super.loadFromInfo(sceneInfo);
        CellData cellData = CellStore.get(MapScene.sceneId, id);
        if (cellData != null) {
            activeState = cellData.getIndex();
        }
        // Without extra data, script stays null and onTick uses the default rule.
        if (sceneInfo.getExtraData() != null) {
            script = sceneInfo.getExtraData();
        }
        return true;
    }

    public void onTick() {
        if (script != null && script[0] == 1) {
            if (stateIndex != activeState) {
                applyState(activeState);
            }
        // Type 10 applies state 1 once on entering view, except in game mode 220, and 4 once on
        // leaving it. Type 1 holds activeState and skips both.
        } else if (script != null && script[0] == 10) {
            if (isInView()) {
                if (GameFlow.gameMode != 220) {
                    if (!wasInView){
                        wasInView = true;
                        applyState(1);
                    }
                }
            } else if (stateIndex != 4) {
                wasInView = false;
                applyState(4);
            }
        } else {
            // Default rule: activeState while in view and state 4 otherwise, each applied only
            // when it differs from the current state.
            if (isInView()) {
                if (stateIndex != activeState) {
                    applyState(activeState);
                }
            } else {
                if (stateIndex != 4) {
                    applyState(4);
                }
            }
        }

    }

    /**
     * Always draws on layer 1.
     */
    public int getLayer() {
        return 1;
    }

    public boolean isInView() {
        // The bound offsets are added to the integer position and widened by hitRadius on every
        // side. For bounds 0 to 16 and posX 10240, the x span is -22 to 58.
        int left = boundLeft;
        int right = boundRight;
        int top = boundTop;
        int bottom = boundBottom;
        // positions are fixed point with 10 fractional bits
        int x1 = left + (posX >> 10);
        int x2 = right + (posX >> 10);
        int y1 = top + (posY >> 10);
        int y2 = bottom + (posY >> 10);
        x1 -= hitRadius;
        x2 += hitRadius;
        y1 -= hitRadius;
        y2 += hitRadius;
        return CampusScene.getInstance().getHoverActor().overlapsRect(x1, y1, x2, y2);
    }

}
