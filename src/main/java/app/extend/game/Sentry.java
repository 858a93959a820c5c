/*
 * Switches a map sprite's frame according to whether a widened copy of its box overlaps something
 * in the current scene. load takes the value of speed, which is used as a frame number, from
 * FrameCache; it also keeps the map object's extra bytes. The first of those bytes selects the
 * mode that onTick applies.
 */
package app.extend.game;

import app.base.anim.AnimationData;
import game.scene.MapObject;
import game.scene.SceneMap;
import game.sprite.Sprite;
import pzg.extend.text.FrameCache;
import pzg.extend.text.FrameData;

public final class Sentry extends Sprite {
    public int speed;
    private byte[] pathData;
    private boolean alerted;

    public Sentry(int type, AnimationData data) {
        super(type, data);
        this.speed = 4;
    }

    public final boolean load(MapObject mapObject) {
        super.load(mapObject);
        FrameData data = null;
        // A cached entry for the current scene id and this sprite's index replaces the default of
        // 4.
        if ((data = FrameCache.getFrame(SceneMap.currentSceneId, this.index)) != null) {
            this.speed = data.getSpeed();
        }
        // Without extra data, pathData stays null and onTick always takes its last two branches.
        if (mapObject.getExtraData() != null) {
            this.pathData = mapObject.getExtraData();
        }
        return true;
    }

    public final void onTick() {
        // Mode 1 sets the speed frame here and skips the branches below.
        // Mode 10 sets frame 1 once on entering overlap and frame 4 on leaving, unless keyState is
        // 220.
        if (this.pathData != null && this.pathData[0] == 1) {
            if (this.frameIndex != this.speed) {
                this.setFrame(this.speed);
            }
        } else if (this.pathData != null && this.pathData[0] == 10) {
            // If keyState is 220 while the box overlaps, neither branch fires and the frame stays
            // as it is.
            if (this.isAtRestFrame() && GameStateManager.keyState != 220 && !this.alerted) {
                this.alerted = true;
                this.setFrame(1);
            } else if (!this.isAtRestFrame() && this.frameIndex != 4) {
                this.alerted = false;
                this.setFrame(4);
            }
        } else if (this.isAtRestFrame()) {
            if (this.frameIndex != this.speed) {
                this.setFrame(this.speed);
            }
        } else if (this.frameIndex != 4) {
            this.setFrame(4);
        }
    }

    /**
     * Adds the box offsets to posX and posY shifted right by 10, widens the result by 32 on each
     * side, and returns the current scene's overlaps check for that box.
     */
    private boolean isAtRestFrame() {
        int scratch1 = 0;
        scratch1 = 0;
        scratch1 = 0;
        scratch1 = 0;
        int boxLeft = this.boxLeft;
        int boxRight = this.boxRight;
        int boxTop = this.boxTop;
        int boxBottom = this.boxBottom;
        int left = boxLeft + (this.posX >> 10);
        int right = boxRight + (this.posX >> 10);
        int top = boxTop + (this.posY >> 10);
        int bottom = boxBottom + (this.posY >> 10);
        left -= 32;
        right += 32;
        top -= 32;
        bottom += 32;
        return GameScene.getInstance().getCurrentScene().overlaps(left, top, right, bottom);
    }

    public final int getWeight() {
        return 1;
    }
}
