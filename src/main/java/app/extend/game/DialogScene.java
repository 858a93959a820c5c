/*
 * Plays a fixed, scripted cutscene on a 320 by 240 screen. loadImages loads the art and starts
 * step 1, and each call to paint draws the current phase and may move the script on. setupStep is
 * a table of numbered steps that set the text, speaker poses, effect timers, alpha levels and the
 * next phase. A step either waits for its text to finish revealing, which paintText checks, or
 * counts delayCounter down by one per painted frame. Phases 1 to 5 select the dialog, stripe
 * burst, action, portrait cross-fade and fade-out painters. Step 37 sets finished, which
 * isFinished reports, and releaseImages drops the art afterwards.
 */
package app.extend.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.animation.Animation;
import pzg.extend.gameUtil.DrawUtil;
import rpg.basic.gameUtil.GraphicsUtil;

public class DialogScene {
    /**
     * Selects the painter in paint. It stays 0 until loadImages runs, so paint draws nothing
     * before then.
     */
    private int phase;
    /**
     * Current script step read by setupStep. Every painter increments it and calls setupStep again
     * when the step's wait ends.
     */
    private int step;
    private Image background;
    private boolean leftSpeaking;
    private Animation leftAnim;
    private int leftAnimId;
    private boolean rightSpeaking;
    private Animation rightAnim;
    private Image frameImage;
    private int rightAnimId;
    /**
     * Opacity from 0 to 255 passed to the right animation. The frame image is drawn with 255 minus
     * this value, so steps 15 to 18 fade one out while the other fades in.
     */
    private int rightAlpha;
    private int leftAnimX;
    private int leftAnimY;
    private int rightAnimX;
    private int rightAnimY;
    private String dialogText;
    /**
     * Grows by one on every paintText call and is passed to the text drawer along with the string.
     */
    private int textProgress;
    private Image flashImage;
    private boolean flashVisible;
    /**
     * Frames left for the flash image, counted down in paintFlash.
     */
    private int effectTimer;
    private int flashX;
    private int flashY;
    private boolean sparkVisible;
    private Image sparkImage;
    private int sparkDuration;
    private int sparkX;
    private int sparkY;
    /**
     * Frames left before an auto-advancing step moves on. tickDelay lowers it once per painted
     * frame and stops it at zero.
     */
    private int delayCounter;
    /**
     * When true, a step ends as soon as delayCounter reaches zero. When false, it ends only once
     * paintText reports the whole text shown.
     */
    private boolean autoAdvance;
    private int defaultDelay;
    private boolean finished;
    private int shakeTimer;
    private boolean shaking;
    /**
     * Opacities of the three portraits in phase 4. Steps 21 to 27 move them 85 units per frame
     * from A to B to C, and A plus B plus C stays 255 at every step.
     */
    private int portraitAlphaA;
    private int portraitAlphaB;
    private int portraitAlphaC;
    private Image portraitImageA;
    private Image portraitImageB;
    private Image portraitImageC;
    private Image emoteImage;
    private boolean emoteVisible;
    private Image fadeImage;
    private int fadeAlpha;
    Image overlayImage;
    /**
     * Base speaker positions. showSpark, showFlash and the frame image offset their coordinates by
     * rightBaseX minus 180 and rightBaseY minus 200, so moving the right base moves those effects
     * with it.
     */
    public int leftBaseX;
    public int leftBaseY;
    public int rightBaseX;
    public int rightBaseY;
    /**
     * Raises both images of the fade-out phase by this many pixels.
     */
    public int logoOffset;
    public int textX;
    public int textY;
    /**
     * Offsets shared by the phase 4 background, portraits and emote. A portraitOffsetY of -42 puts
     * the background's top at y 38.
     */
    int portraitOffsetX;
    int portraitOffsetY;

    /**
     * Sets layout defaults only and loads no images, so loadImages must run before the first
     * paint. The right speaker shares the left speaker's y of 150.
     */
    public DialogScene() {
        this.phase = 0;
        this.step = 0;
        this.defaultDelay = 20;
        this.leftBaseX = 73;
        this.leftBaseY = 150;
        this.rightBaseX = 240;
        this.rightBaseY = this.leftBaseY;
        this.logoOffset = 30;
        this.textX = 20;
        this.textY = 190;
        this.portraitOffsetY = -42;
        this.portraitOffsetX = 20;
        // Empties DrawUtil's two static vectors before this scene draws any text through it.
        DrawUtil.yinhaoIndex.removeAllElements();
        DrawUtil.yinhaoRGB.removeAllElements();
    }

    /**
     * Loads all art inside one try block, so a failing file skips every later load in the block
     * and leaves those fields null. Afterwards it starts the script at step 1 in phase 1 whatever
     * happened.
     */
    public void loadImages() {
        try {
            this.background = Image.createImage("/res/l0.png");
            // Variant 2 loads animations 53 and 52 by id alone. Any other variant reads the same
            // ids from /res/ani.bin.
            if (GameScreen.assetVariant == 2) {
                this.leftAnim = Animation.loadAnimation(53);
                this.rightAnim = Animation.loadAnimation(52);
            } else {
                this.leftAnim = Animation.loadAnimation("/res/ani.bin", 53, 0);
                this.rightAnim = Animation.loadAnimation("/res/ani.bin", 52, 0);
            }
            this.flashImage = Image.createImage("/res/l11.png");
            this.sparkImage = Image.createImage("/res/l1.png");
            this.overlayImage = Image.createImage("/res/l10.png");
            this.portraitImageA = Image.createImage("/res/l4.png");
            this.portraitImageB = Image.createImage("/res/l5.png");
            this.portraitImageC = Image.createImage("/res/l6.png");
            this.frameImage = Image.createImage("/res/l12.png");
            this.emoteImage = Image.createImage("/res/l7.png");
            this.fadeImage = Image.createImage("/res/l8.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Step 1 is set up here because nothing else calls setupStep for the first step; every
        // later step is reached from a painter.
        this.step = 1;
        setupStep();
        this.phase = 1;
        this.finished = false;
    }

    /**
     * Drops every art reference and requests garbage collection. paint must not run afterwards,
     * because each painter draws these images without null checks.
     */
    public void releaseImages() {
        this.background = null;
        this.leftAnim = null;
        this.rightAnim = null;
        this.flashImage = null;
        this.sparkImage = null;
        this.overlayImage = null;
        this.portraitImageA = null;
        this.portraitImageB = null;
        this.portraitImageC = null;
        this.frameImage = null;
        this.emoteImage = null;
        this.fadeImage = null;
        System.gc();
    }

    /**
     * Resets the clip to the full 320 by 240 screen, then hands the frame to the painter for the
     * current phase. Phases outside 1 to 5 draw nothing.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        switch (this.phase) {
            case 1:
                paintDialog(g);
                return;
            case 2:
                paintStripes(g);
                return;
            case 3:
                paintAction(g);
                return;
            case 4:
                paintPortraitScene(g);
                return;
            case 5:
                paintFadeOut(g);
                return;
            default:
                return;
        }
    }

    /**
     * Applies the settings of the current step. Text steps 1, 3, 5, 7, 19 and 31 clear autoAdvance
     * so the script waits for the text, while the other steps set a frame count in delayCounter.
     * For example, step 2 waits 20 frames (defaultDelay) after step 1's text is complete.
     */
    public void setupStep() {
        switch (this.step) {
            case 1:
                setDialog(true, false, 0, 0, "\u6885\u5185\u65af\uff0c\u4f60\u5148\u770b\u4e00\u4e0b\u4f60\u7684\u8bba\u6587\u4e2d\u7684\u8fd9\u4e00\u6bb5", 0);
                setSpeakerPositions(this.leftBaseX, this.leftBaseY, this.rightBaseX, this.rightBaseY);
                this.rightAlpha = 255;
                this.autoAdvance = false;
                return;
            case 2:
                // Pause of defaultDelay frames between two lines of dialog; steps 4, 6 and 8
                // repeat it.
                this.delayCounter = this.defaultDelay;
                this.autoAdvance = true;
                return;
            case 3:
                setDialog(false, true, 0, 0, "\u597d\u7684\uff0c\u7247\u6850\u8001\u5e08", 0);
                setSpeakerPositions(this.leftBaseX, this.leftBaseY, this.rightBaseX, this.rightBaseY);
                this.autoAdvance = false;
                return;
            case 4:
                this.delayCounter = this.defaultDelay;
                this.autoAdvance = true;
                return;
            case 5:
                setDialog(true, false, 0, 0, "\u4ed4\u7ec6\u8bfb\u4e00\u4e0b\uff0c\u4f60\u51fa\u7684\u9519\u8bef\u5c31\u5728\u8fd9\u4e00\u6bb5\u91cc\u9762\u2026\u2026", 0);
                setSpeakerPositions(this.leftBaseX, this.leftBaseY, this.rightBaseX, this.rightBaseY);
                this.autoAdvance = false;
                return;
            case 6:
                this.delayCounter = this.defaultDelay;
                this.autoAdvance = true;
                return;
            case 7:
                setDialog(false, false, 0, 0, "\u2026\u2026", 0);
                setSpeakerPositions(this.leftBaseX, this.leftBaseY, this.rightBaseX, this.rightBaseY);
                this.autoAdvance = false;
                return;
            case 8:
                this.delayCounter = this.defaultDelay;
                this.autoAdvance = true;
                return;
            case 9:
                // Places the spark at (195, 150) relative to the right base, which lands at (255,
                // 100) with the defaults. A duration of 5 keeps it on screen for six frames.
                showSpark(195, 150, 5, true);
                this.delayCounter = 10;
                this.autoAdvance = true;
                return;
            case 10:
                // Phase 2 shows the stripe burst for 10 frames before step 11 switches to the
                // action phase.
                setPhase(2);
                this.delayCounter = 10;
                this.autoAdvance = true;
                return;
            case 11:
                setPhase(3);
                setDialog(false, false, 0, 0, "\u2026\u2026", 6);
                setSpeakerPositions(this.leftBaseX, this.leftBaseY, this.rightBaseX, this.rightBaseY);
                showSpark(195, 150, 5, true);
                this.delayCounter = 5;
                this.autoAdvance = true;
                return;
            case 12:
                try {
                    // Swaps the spark art for step 12 onward. A failed load keeps the previous
                    // spark image.
                    this.sparkImage = Image.createImage("/res/l2.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setDialog(false, false, 0, 0, "\u2026\u2026", 6);
                setSpeakerPositions(this.leftBaseX, this.leftBaseY, this.rightBaseX, this.rightBaseY);
                showSpark(203, 168, 3, true);
                this.delayCounter = 3;
                this.autoAdvance = true;
                return;
            case 13:
                setDialog(true, false, 0, 3, "\u554a\uff01", 0);
                // Step 13 is the only step that moves the right speaker off its base, to (233,
                // 146), and step 15 puts it back.
                setSpeakerPositions(this.leftBaseX, this.leftBaseY, 233, 146);
                // Only paintAction draws the flash; phase 3, set at step 11, uses that painter.
                showFlash(105, 120, 10, true);
                this.delayCounter = 5;
                this.autoAdvance = true;
                return;
            case 14:
                // Starts a four-frame shake. paintShake lowers shakeTimer and paints white when it
                // reaches 3 and 1.
                this.shaking = true;
                this.shakeTimer = 4;
                this.delayCounter = 5;
                this.autoAdvance = true;
                return;
            case 15:
                // Sets empty text with autoAdvance on, so the box stays black while steps 15 to 18
                // fade the right animation from 255 to 0 in 85-unit steps, two frames each.
                setDialog(true, false, 0, 2, "", 0);
                setSpeakerPositions(this.leftBaseX, this.leftBaseY, this.rightBaseX, this.rightBaseY);
                this.rightAlpha = 255;
                this.delayCounter = 2;
                this.autoAdvance = true;
                return;
            case 16:
                this.rightAlpha = 170;
                this.delayCounter = 2;
                this.autoAdvance = true;
                return;
            case 17:
                this.rightAlpha = 85;
                this.delayCounter = 2;
                this.autoAdvance = true;
                return;
            case 18:
                this.rightAlpha = 0;
                this.delayCounter = 2;
                this.autoAdvance = true;
                return;
            case 19:
                // This text step is shown in phase 3, where paintSpeakers calls paintText.
                // paintText moves to step 20 once the text is complete.
                setDialog(false, false, 1, 2, "老师，你怎么了？老师…", 0);
                this.autoAdvance = false;
                return;
            case 20:
                this.delayCounter = 6;
                this.autoAdvance = true;
                return;
            case 21:
                // Phase 4 draws a new background at y 38. A failed load keeps the old image.
                setPhase(4);
                try {
                    this.background = Image.createImage("/res/l3.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.portraitAlphaA = 255;
                this.portraitAlphaB = 0;
                this.portraitAlphaC = 0;
                // Empty text keeps the box blank until step 31 sets a line, although paintText
                // still runs every frame in phase 4.
                this.dialogText = "";
                this.delayCounter = 10;
                this.autoAdvance = true;
                return;
            case 22:
                this.portraitAlphaA = 170;
                this.portraitAlphaB = 85;
                this.portraitAlphaC = 0;
                // Each cross-fade step lasts one frame, so the dissolve from A to C takes six
                // frames.
                this.delayCounter = 1;
                this.autoAdvance = true;
                return;
            case 23:
                this.portraitAlphaA = 85;
                this.portraitAlphaB = 170;
                this.portraitAlphaC = 0;
                this.delayCounter = 1;
                this.autoAdvance = true;
                return;
            case 24:
                this.portraitAlphaA = 0;
                this.portraitAlphaB = 255;
                this.portraitAlphaC = 0;
                this.delayCounter = 1;
                this.autoAdvance = true;
                return;
            case 25:
                this.portraitAlphaA = 0;
                this.portraitAlphaB = 170;
                this.portraitAlphaC = 85;
                this.delayCounter = 1;
                this.autoAdvance = true;
                return;
            case 26:
                this.portraitAlphaA = 0;
                this.portraitAlphaB = 85;
                this.portraitAlphaC = 170;
                this.delayCounter = 1;
                this.autoAdvance = true;
                return;
            case 27:
                this.portraitAlphaA = 0;
                this.portraitAlphaB = 0;
                this.portraitAlphaC = 255;
                this.delayCounter = 1;
                this.autoAdvance = true;
                return;
            case 28:
                this.delayCounter = 6;
                this.autoAdvance = true;
                return;
            case 29:
                this.shaking = true;
                this.shakeTimer = 4;
                this.delayCounter = 4;
                this.autoAdvance = true;
                return;
            case 30:
                // The emote stays visible from here until the scene ends, because nothing clears
                // emoteVisible.
                this.emoteVisible = true;
                this.delayCounter = 4;
                this.autoAdvance = true;
                return;
            case 31:
                // textProgress restarts at 0 so the new line reveals from its start. Because
                // autoAdvance is false, the delayCounter set here only counts down, and step 32
                // comes from paintText.
                this.dialogText = "怎…怎么回事？";
                this.textProgress = 0;
                this.delayCounter = 4;
                this.autoAdvance = false;
                return;
            case 32:
                this.delayCounter = 6;
                this.autoAdvance = true;
                return;
            case 33:
                try {
                    this.background = Image.createImage("/res/l9.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Phase 5 fades the image in over steps 33 to 36, five frames per 85-unit level,
                // then holds full opacity for 10 frames.
                setPhase(5);
                this.fadeAlpha = 0;
                this.delayCounter = 5;
                this.autoAdvance = true;
                return;
            case 34:
                this.fadeAlpha = 85;
                this.delayCounter = 5;
                this.autoAdvance = true;
                return;
            case 35:
                this.fadeAlpha = 170;
                this.delayCounter = 5;
                this.autoAdvance = true;
                return;
            case 36:
                this.fadeAlpha = 255;
                this.delayCounter = 10;
                this.autoAdvance = true;
                return;
            case 37:
                // Step 37 only raises the flag. autoAdvance is still on, so later frames keep
                // incrementing step, but setupStep ignores those values and finished stays set.
                this.finished = true;
                return;
            default:
                return;
        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    /**
     * Called once per painted frame by each painter. Clamping at zero means a count that is
     * already spent stays 0 instead of drifting negative.
     */
    public void tickDelay() {
        this.delayCounter--;
        if (this.delayCounter < 0) {
            this.delayCounter = 0;
        }
    }

    /**
     * Draws a phase 1 frame: it clears to black, centres the background vertically, then draws the
     * speakers, the text box and the spark. The countdown is checked after drawing, so a step
     * change shows from the next frame.
     */
    private void paintDialog(Graphics g) {
        GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0);
        // The shift binds after the subtraction, so y is (240 - height) / 2; a background 160
        // pixels high is drawn at y 40. Anchor 4 | 16 is LEFT | TOP.
        g.drawImage(this.background, 0, 240 - this.background.getHeight() >> 1, 4 | 16);
        paintSpeakers(g);
        paintSpark(g);
        tickDelay();
        if (this.delayCounter <= 0 && this.autoAdvance) {
            this.step++;
            setupStep();
        }
    }

    /**
     * Callers pass a textProgress of 0 to reveal from the start, except steps 11 and 12, which
     * pass 6.
     */
    private void setDialog(boolean leftSpeaking, boolean rightSpeaking, int leftAnimId, int rightAnimId, String text, int textProgress) {
        this.leftSpeaking = leftSpeaking;
        this.rightSpeaking = rightSpeaking;
        this.leftAnimId = leftAnimId;
        this.rightAnimId = rightAnimId;
        this.dialogText = text;
        this.textProgress = textProgress;
    }

    private void setSpeakerPositions(int leftAnimX, int leftAnimY, int rightAnimX, int rightAnimY) {
        this.leftAnimX = leftAnimX;
        this.leftAnimY = leftAnimY;
        this.rightAnimX = rightAnimX;
        this.rightAnimY = rightAnimY;
    }

    /**
     * Draws the two speaker animations, the frame image, the black text box and the text. Variant
     * 2 draws both animations every frame and draws the speaking side a second time through drawEx
     * with extra arguments. Variant 1 draws only the side that is not speaking, or both sides when
     * nobody speaks. Other variants draw no animation.
     */
    private void paintSpeakers(Graphics g) {
        if (GameScreen.assetVariant == 2) {
            // Every left animation id is passed with its top bit set.
            this.leftAnim.draw(g, this.leftAnimX, this.leftAnimY, this.leftAnimId | Integer.MIN_VALUE, 0, 0);
        }
        if (this.leftSpeaking) {
            if (GameScreen.assetVariant == 1) {
                this.rightAnim.drawEx(g, this.rightAnimX, this.rightAnimY, this.rightAnimId, 0, 0, 0, 0, 0, this.rightAlpha, false);
            }
            if (GameScreen.assetVariant == 2) {
                this.leftAnim.drawEx(g, this.leftAnimX, this.leftAnimY, this.leftAnimId | Integer.MIN_VALUE, 0, 0, 0, 0, 100, true, 0);
            }
        }
        if (GameScreen.assetVariant == 2) {
            this.rightAnim.drawEx(g, this.rightAnimX, this.rightAnimY, this.rightAnimId, 0, 0, 0, 0, 0, this.rightAlpha, false);
        }
        if (this.rightSpeaking) {
            if (GameScreen.assetVariant == 1) {
                this.leftAnim.draw(g, this.leftAnimX, this.leftAnimY, this.leftAnimId | Integer.MIN_VALUE, 0, 0);
            }
            if (GameScreen.assetVariant == 2) {
                this.rightAnim.drawEx(g, this.rightAnimX, this.rightAnimY, this.rightAnimId, 0, 0, 0, 0, 100, true, 0);
            }
        }
        if (!this.rightSpeaking && !this.leftSpeaking && GameScreen.assetVariant == 1) {
            this.rightAnim.drawEx(g, this.rightAnimX, this.rightAnimY, this.rightAnimId, 0, 0, 0, 0, 0, this.rightAlpha, false);
            this.leftAnim.draw(g, this.leftAnimX, this.leftAnimY, this.leftAnimId | Integer.MIN_VALUE, 0, 0);
        }
        // The frame image is drawn with the inverse of rightAlpha, at (205, 69) with the default
        // bases.
        drawFaded(g, this.frameImage, 255 - this.rightAlpha, 145 + (this.rightBaseX - 180), 119 + (this.rightBaseY - 200));
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        // The 80-pixel box starting at textY 190 runs past the bottom edge. The clip at 240 cuts
        // it off, leaving 50 visible rows.
        g.fillRect(0, this.textY, 320, 80);
        g.setClip(0, 0, 320, 240);
        paintText(g);
    }

    /**
     * Draws the dialog text in white from (textX, textY), wrapping at 280 pixels' worth of small
     * characters; with a small character width of 14, for example, a line holds 20. textProgress
     * grows on each call, and when the drawer reports the text done, a step that waits for text
     * advances.
     */
    private void paintText(Graphics g) {
        int width = 280 / GraphicsUtil.smallCharWidth;
        boolean done = DrawUtil.drawStringWithYinhao(g, this.textX, this.textY, GraphicsUtil.smallCharWidth, GraphicsUtil.lineHeight, this.dialogText, this.textProgress, width, 16777215, 0);
        this.textProgress++;
        // Only steps that wait for text advance here. For auto-advancing steps, the painter's
        // delay check decides.
        if (done && !this.autoAdvance) {
            this.step++;
            setupStep();
        }
    }

    /**
     * The duration is stored in sparkDuration, which paintSpark counts down.
     */
    private void showSpark(int x, int y, int duration, boolean visible) {
        this.sparkX = (this.rightBaseX - 180) + x;
        this.sparkY = (this.rightBaseY - 200) + y;
        this.sparkDuration = duration;
        this.sparkVisible = visible;
    }

    /**
     * Draws before counting down, so a duration of n shows the spark for n + 1 frames: a duration
     * of 5 draws at counts 5, 4, 3, 2, 1 and 0, then hides.
     */
    private void paintSpark(Graphics g) {
        if (this.sparkVisible) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(this.sparkImage, this.sparkX, this.sparkY, 4 | 16);
            this.sparkDuration--;
            if (this.sparkDuration < 0) {
                this.sparkDuration = 0;
                this.sparkVisible = false;
            }
        }
    }

    /**
     * Places the flash relative to the right base, as showSpark does; with the defaults, (105,
     * 120) becomes (165, 70).
     */
    private void showFlash(int x, int y, int duration, boolean visible) {
        this.flashX = (this.rightBaseX - 180) + x;
        this.flashY = (this.rightBaseY - 200) + y;
        this.effectTimer = duration;
        this.flashVisible = visible;
    }

    /**
     * Only phase 3 calls this. The flash lasts duration + 1 frames, so step 13's duration of 10
     * gives 11 frames, which carries on through the following steps.
     */
    private void paintFlash(Graphics g) {
        if (this.flashVisible) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(this.flashImage, this.flashX, this.flashY, 4 | 16);
            this.effectTimer--;
            if (this.effectTimer < 0) {
                this.effectTimer = 0;
                this.flashVisible = false;
            }
        }
    }

    /**
     * Once shakeTimer goes below zero, Java's remainder is 0 or -1, so no more white is painted
     * even though shaking stays true.
     */
    private void paintShake(Graphics g, int y) {
        if (this.shaking) {
            this.shakeTimer--;
            // white flash on every other frame
            if (this.shakeTimer % 2 > 0) {
                g.setClip(0, 0, 320, 240);
                g.setColor(16777215);
                g.fillRect(0, 40, 320, 150);
            }
        }
    }

    /**
     * Draws the three portraits stacked at their current opacities: A at (99, 49), B at (99, 39)
     * and C at (59, 39) with the default offsets. A portrait at alpha 0 is still converted and
     * drawn, fully transparent.
     */
    private void paintPortraits(Graphics g) {
        g.setClip(0, 0, 320, 240);
        drawFaded(g, this.portraitImageA, this.portraitAlphaA, 55 + this.portraitOffsetX + 24, 90 + this.portraitOffsetY + 1);
        drawFaded(g, this.portraitImageB, this.portraitAlphaB, 55 + this.portraitOffsetX + 24, 80 + this.portraitOffsetY + 1);
        drawFaded(g, this.portraitImageC, this.portraitAlphaC, 15 + this.portraitOffsetX + 24, 80 + this.portraitOffsetY + 1);
    }

    private void paintEmote(Graphics g) {
        g.setClip(0, 0, 320, 240);
        if (this.emoteVisible) {
            // With the defaults, the emote lands at (70, 38), the same top edge as the phase 4
            // background.
            g.drawImage(this.emoteImage, 50 + this.portraitOffsetX, 80 + this.portraitOffsetY, 4 | 16);
        }
    }

    /**
     * Draws a phase 2 frame: a band from y 50 to 190 in one colour, then 20 pairs of lines from
     * random points on its top and bottom edges to the screen sides, regenerated every frame. For
     * a random x of 120, the lines run from (120, 50) to (0, 100) and from (120, 190) to (320,
     * 100).
     */
    private void paintStripes(Graphics g) {
        int y = 50;
        int height = 240 - (y * 2);
        int x = 0;
        GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0);
        g.setColor(10197915);
        g.fillRect(x, y, 320, 240 - (y * 2));
        g.setColor(7559464);
        int lines = 20;
        for (int i = 0; i < lines; i++) {
            int rand = 10 + GraphicsUtil.randomInt(280, true);
            g.drawLine(x + rand, y, x, ((x + rand) * 5) / 12 + y);
            g.drawLine(x + rand, y + height, x + 320, ((x + rand) * 5) / 12 + y);
        }
        // Anchor 1 | 16 is HCENTER | TOP, so the overlay is centred on x 160 with its top at y
        // 130.
        g.drawImage(this.overlayImage, 160, 130, 1 | 16);
        tickDelay();
        if (this.delayCounter <= 0 && this.autoAdvance) {
            this.step++;
            setupStep();
        }
    }

    /**
     * Draws a phase 3 frame. Unlike phase 1, there is no black clear first, so the background is
     * drawn straight over the previous frame, and the flash and shake layers go on top of the
     * speakers and spark.
     */
    private void paintAction(Graphics g) {
        g.drawImage(this.background, 0, 240 - this.background.getHeight() >> 1, 4 | 16);
        paintSpeakers(g);
        paintSpark(g);
        paintFlash(g);
        paintShake(g, 160);
        tickDelay();
        if (this.delayCounter <= 0 && this.autoAdvance) {
            this.step++;
            setupStep();
        }
    }

    /**
     * Draws a phase 4 frame: background, portraits, emote, shake and text in that order. The white
     * shake band therefore covers the portraits and emote but not the text below it.
     */
    private void paintPortraitScene(Graphics g) {
        GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0);
        g.drawImage(this.background, 0, 80 + this.portraitOffsetY, 4 | 16);
        paintPortraits(g);
        paintEmote(g);
        paintShake(g, 146);
        paintText(g);
        tickDelay();
        if (this.delayCounter <= 0 && this.autoAdvance) {
            this.step++;
            setupStep();
        }
    }

    /**
     * Draws a phase 5 frame: the background at y 105 and the fade image at (140, 122), with the
     * default logoOffset of 30.
     */
    private void paintFadeOut(Graphics g) {
        GraphicsUtil.fillClipRect(g, 0, 0, 320, 240, 0);
        g.drawImage(this.background, 0, 135 - this.logoOffset, 4 | 16);
        paintFadeImage(g);
        tickDelay();
        if (this.delayCounter <= 0 && this.autoAdvance) {
            this.step++;
            setupStep();
        }
    }

    private void paintFadeImage(Graphics g) {
        drawFaded(g, this.fadeImage, this.fadeAlpha, 140, 152 - this.logoOffset);
    }

    /**
     * Converts the image to ARGB on every call, allocating two w*h int arrays per draw. Alpha is
     * meant to be 0 to 255 and is ANDed with each pixel's own alpha, so a fully opaque source ends
     * at exactly the given level, and 255 leaves pixels unchanged.
     */
    private void drawFaded(Graphics g, Image image, int alpha, int x, int y) {
        g.setClip(0, 0, 320, 240);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb1 = new int[(w * h)];
        int[] rgb2 = new int[(w * h)];
        image.getRGB(rgb1, 0, w, 0, 0, w, h);
        // magenta and black pixels become fully transparent, the rest takes the given alpha
        for (int i = 0; i < rgb1.length; i++) {
            if ((rgb1[i] & 16777215) == 16711935 || (rgb1[i] & 16777215) == 0) {
                rgb1[i] = 16777215;
            } else {
                rgb1[i] = rgb1[i] & (16777215 | (alpha << 24));
            }
        }
        System.arraycopy(rgb1, 0, rgb2, 0, rgb2.length);
        g.drawRGB(rgb2, 0, w, x, y, w, h, true);
    }
}
