/*
 * Plays one sprite animation at a fixed screen spot, one frame per draw call, through a shared
 * single instance. start picks the animation and its position, and setCallback must supply a
 * StoryScene before the sequence ends. Each call to draw paints the current frame and advances it.
 * When the last frame has been shown, draw wraps to frame 0 and calls onDialogClosed on the
 * callback.
 */
package pzg.extend.text;

import lib.core.sprite.AnimationData;
import app.resource.StoryScene;

import javax.microedition.lcdui.Graphics;

/**
 *
 * 将多张图片连播成动画效果
 *
 */
public final class AnimationView {

    private static AnimationView instance = null;

    private AnimationData sprites;

    private int cooldown = 0;

    private int frameIndex = 0;

    private int frameCount;

    private StoryScene callback;

    private int spriteX;

    private int spriteY;

    public static AnimationView getInstance() {
        if (instance == null) {
            instance = new AnimationView();
        }
        return instance;
    }

    public final void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);

        // frameCount holds the spriteId passed to start and picks which animation of the data is
        // drawn, while frameIndex picks the frame within it.
        this.sprites.drawFrame(g, this.spriteX, this.spriteY, this.frameCount, this.frameIndex, 0);

        this.frameIndex++;
        // The end of the sequence is checked after each painted frame, so the callback fires once
        // per full loop; a null callback here throws.
        if (this.frameIndex >= this.sprites.getFrameCount(this.frameCount)) {
            this.frameIndex = 0;
            this.callback.onDialogClosed();
        }

        if (--this.cooldown < 0) {
            this.cooldown = 0;
        }
    }

    public final void start(AnimationData sprites, int summonCost, int spriteId, boolean playerSide) {
        this.cooldown = 20;
        this.sprites = sprites;
        this.frameCount = spriteId;
        this.frameIndex = 0;

        // Player-side ids 0 and 1 sit at (40,130) and (215,130); any other player-side id keeps
        // the previous position, and every non-player call centres at (120,160).
        if (playerSide) {
            if (spriteId == 0) {
                this.spriteX = 40;
                this.spriteY = 130;
            } else if (spriteId == 1) {
                this.spriteX = 215;
                this.spriteY = 130;
            }
        } else {
            this.spriteX = 120;
            this.spriteY = 160;
        }
    }

    public final void setCallback(StoryScene callback) {
        this.callback = callback;
    }
}
