/*
 * Plays one part of an animation at a fixed screen spot, one frame per draw call, and tells a
 * FinishListener each time that part's frames wrap back to the first frame. start must run before
 * draw, because draw reads the animation, part and position that start sets. setListener must run
 * before the first wrap, because advanceFrame calls the listener directly.
 */
package pzg.extend.gameUtil;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;

public class AnimationOverlay {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    static AnimationOverlay instance;

    FinishListener listener;

    Animation animation;

    private int animId;

    private int duration = 0;

    private int frame = 0;

    private int x;

    private int y;

    public static AnimationOverlay getInstance() {
        if (instance == null) {
            instance = new AnimationOverlay();
        }
        return instance;
    }

    public void draw(Graphics g) {
        drawFrame(g);
        advanceFrame();
    }

    /**
     * Front parts 0 and 1 are pinned to the left (53, 97) or the right (288, 97). Other front
     * parts keep the last position. A part that is not in front is centred at (160, 120).
     */
    public final void start(Animation ani, int duration, int part, boolean isFront) {
        this.duration = duration;
        this.animation = ani;
        this.animId = part;
        this.frame = 0;
        if (isFront) {
            if (part == 0) {
                this.x = 53;
                this.y = 97;
            } else if (part == 1) {
                this.x = 288;
                this.y = 97;
            }
        } else {
            this.x = 160;
            this.y = 120;
        }
    }


    private final void drawFrame(Graphics g) {
        // The clip is reset to the full 320x240 screen so that a clip left by earlier drawing
        // cannot cut the frame.
        g.setClip(0, 0, 320, 240);
        this.animation.draw(g, this.x, this.y, this.animId, this.frame, 0);
    }

    // Notifies the listener each time the animation wraps around
    private final void advanceFrame() {
        // With 4 frames, the frame counter steps through 1, 2 and 3, then reaches 4, goes back to
        // 0 and fires onFinish.
        if (++this.frame >= this.animation.getFrameCount(this.animId)) {
            this.frame = 0;
            this.listener.onFinish();
        }
        if (--this.duration < 0) {
            this.duration = 0;
        }
    }

    public void setListener(FinishListener listener) {
        this.listener = listener;
    }


}
