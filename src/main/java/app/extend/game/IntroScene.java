/*
 * Plays a scripted intro cutscene frame by frame. load reads the images and sets step 1. Each
 * paint call draws the current scene (1 to 5) and counts waitTimer down; when the timer has run
 * out while waitingForTimer is set, it moves on through advanceStep, which only changes fields for
 * later frames. Dialog steps instead clear waitingForTimer and are advanced by drawDialog once the
 * text drawer reports the line done. Step 37 sets the flag read by isFinished, and unload drops
 * the images.
 */
package app.extend.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.anim.AnimationData;
import detective.engine.Screen;
import pzg.extend.text.TextOverlay;

public final class IntroScene {
    /**
     * 0 until load sets 1; paint has no case for 0 and draws nothing then.
     */
    private int sceneId = 0;
    /**
     * Script position read by advanceStep; paint and drawDialog add one before each call.
     */
    private int step = 0;

    private Image background;

    private AnimationData leftSprite;
    private AnimationData rightSprite;
    private int leftAnim;
    private int leftFrame;
    private int leftX;
    private int leftY;
    private int rightX;
    private int rightY;
    /**
     * Passed to the right sprite's drawWithAlpha while the shadow image gets 255 - fadeAlpha, so
     * the two always sum to 255. Steps 15 to 18 move it 255, 170, 85, 0.
     */
    private int fadeAlpha;
    private boolean leftSpeaking;
    private boolean rightSpeaking;

    private String dialogText;
    /**
     * Raised by one on every drawDialog call and handed to the text drawer; setDialog and step 31
     * reset it.
     */
    private int textProgress;

    private Image shadowImage;
    private Image flashImage;
    private boolean flashing;
    /**
     * Countdown shared by the scene-3 flash and the effect image. startEffect and step 13 both set
     * it, and drawEffect and the flash drawing each decrement it, so it runs down twice per frame
     * while both are on.
     */
    private int flashTime;
    private int flashX;
    private int flashY;

    private Image effectImage;
    private boolean effectActive;
    private int effectX;
    private int effectY;
    /**
     * Frames left in a timed step; paint acts on it only while waitingForTimer is true.
     */
    private int waitTimer;
    private boolean waitingForTimer;

    private Image textBoxImage;
    private boolean flickering;
    private int flickerCount;

    private Image spriteA;
    /**
     * Alphas of the three images crossfaded in scene 4. Steps 21 to 27 keep their sum at 255 while
     * moving weight from A through B to C in steps of 85.
     */
    private int spriteAAlpha;
    private Image spriteB;
    private int spriteBAlpha;
    private Image spriteC;
    private int spriteCAlpha;
    private Image overlayImage;
    private boolean overlayVisible;
    private Image finalImage;
    private int finalAlpha;
    private boolean finished;

    /**
     * Pause in frames after each of the lines set in steps 1, 3, 5 and 7.
     */
    private int waitFrames = 20;
    private int spriteX = 55;
    private int spriteY = 200;
    /**
     * Base values: effect, flash and shadow positions add cameraX - 180 and cameraY - 200, which
     * is 0 while these keep their initial values.
     */
    private int cameraX = 180;
    private int cameraY = 200;
    private int zeroOffset = 0;
    private int textX = 20;
    private int textY = 245;
    private int zeroOffsetX = 0;
    private int zeroOffsetY = 0;

    /**
     * The highlight lists are static on TextOverlay, so clearing them here keeps highlights from
     * earlier text out of this intro.
     */
    public IntroScene() {
        TextOverlay.highlightPositions.removeAllElements();
        TextOverlay.highlightStyles.removeAllElements();
    }

    /**
     * All images share one try block, so a failure leaves that image and every later one null.
     * Display mode 2 takes animations 53 and 52 already held in memory; other modes read them from
     * ani.bin. The script then starts at step 1 in scene 1, so load must run before paint.
     */
    public final void load() {
        try {
            this.background = Image.createImage("/res/l0.png");

            if (GameView.displayMode == 2) {
                this.leftSprite = AnimationData.getPreloaded(53);
                this.rightSprite = AnimationData.getPreloaded(52);
            } else {
                this.leftSprite = AnimationData.load("/res/ani.bin", 53, 0);
                this.rightSprite = AnimationData.load("/res/ani.bin", 52, 0);
            }

            this.flashImage = Image.createImage("/res/l11.png");
            this.effectImage = Image.createImage("/res/l1.png");
            this.textBoxImage = Image.createImage("/res/l10.png");
            this.spriteA = Image.createImage("/res/l4.png");
            this.spriteB = Image.createImage("/res/l5.png");
            this.spriteC = Image.createImage("/res/l6.png");
            this.shadowImage = Image.createImage("/res/l12.png");
            this.overlayImage = Image.createImage("/res/l7.png");
            this.finalImage = Image.createImage("/res/l8.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.step = 1;
        this.advanceStep();
        this.sceneId = 1;
        this.finished = false;
    }

    /**
     * paint must not run after this, as it draws these images.
     */
    public final void unload() {
        this.background = null;
        this.leftSprite = null;
        this.rightSprite = null;
        this.flashImage = null;
        this.effectImage = null;
        this.textBoxImage = null;
        this.spriteA = null;
        this.spriteB = null;
        this.spriteC = null;
        this.shadowImage = null;
        this.overlayImage = null;
        this.finalImage = null;
        System.gc();
    }

    /**
     * Called once per frame. Scenes 1 and 3 reach drawDialog through drawSprites and scene 4 calls
     * it directly, so those scenes can also advance on finished text; scenes 2 and 5 advance only
     * by timer.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);

        switch (this.sceneId) {
            case 1:
                Screen.fillRect(g, 0, 0, 240, 320, 0);
                // Shift binds looser than subtraction, so this is (320 - h) >> 1, centring the
                // image vertically: a 160-pixel-high background is drawn at y 80. Anchor 20 is TOP
                // | LEFT.
                g.drawImage(this.background, 0, 320 - this.background.getHeight() >> 1, 20);
                this.drawSprites(g);
                this.drawEffect(g);
                this.tickWait();
                if (this.waitTimer <= 0 && this.waitingForTimer) {
                    this.step++;
                    this.advanceStep();
                }
                break;
            case 2:
                Screen.fillRect(g, 0, 0, 240, 320, 0);
                g.setColor(10197915);
                g.fillRect(0, 80, 240, 160);
                g.setColor(7559464);

                // Twenty random lines per frame. With r = 110, x is 120 and both lines reach the
                // side edges at y 80 + 120 * 5 / 12 = 130, one starting from the top of the band
                // and one from its bottom.
                for (int i = 0; i < 20; i++) {
                    int r = Screen.randomInt(200, true);
                    g.drawLine(0 + r + 10, 80, 0, 80 + (0 + r + 10) * 5 / 12);
                    g.drawLine(0 + r + 10, 240, 240, 80 + (0 + r + 10) * 5 / 12);
                }

                // Anchor 17 is TOP | HCENTER, so the box is centred on x 120.
                g.drawImage(this.textBoxImage, 120, 130, 17);
                this.tickWait();
                if (this.waitTimer <= 0 && this.waitingForTimer) {
                    this.step++;
                    this.advanceStep();
                }
                break;
            case 3:
                g.drawImage(this.background, 0, 320 - this.background.getHeight() >> 1, 20);
                this.drawSprites(g);
                this.drawEffect(g);

                // Decrements the same flashTime as drawEffect just above.
                if (this.flashing) {
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(this.flashImage, this.flashX, this.flashY, 20);
                    if (--this.flashTime < 0) {
                        this.flashTime = 0;
                        this.flashing = false;
                    }
                }

                this.drawFlicker(g, 160);
                this.tickWait();
                if (this.waitTimer <= 0 && this.waitingForTimer) {
                    this.step++;
                    this.advanceStep();
                }
                break;
            case 4:
                Screen.fillRect(g, 0, 0, 240, 320, 0);
                g.drawImage(this.background, 0, 80, 20);
                g.setClip(0, 0, 240, 320);
                // Three images at fixed spots, blended by the alphas from steps 21 to 27.
                this.drawFadedImage(g, this.spriteA, this.spriteAAlpha, 55, 90);
                this.drawFadedImage(g, this.spriteB, this.spriteBAlpha, 55, 80);
                this.drawFadedImage(g, this.spriteC, this.spriteCAlpha, 15, 80);

                g.setClip(0, 0, 240, 320);
                if (this.overlayVisible) {
                    g.drawImage(this.overlayImage, 50, 80, 20);
                }

                this.drawFlicker(g, 146);
                // Scene 4 skips drawSprites, so the dialog is drawn here, and this is where step
                // 31 can finish.
                this.drawDialog(g);
                this.tickWait();
                if (this.waitTimer <= 0 && this.waitingForTimer) {
                    this.step++;
                    this.advanceStep();
                }
                break;
            case 5:
                Screen.fillRect(g, 0, 0, 240, 320, 0);
                g.drawImage(this.background, 0, 135, 20);
                this.drawFadedImage(g, this.finalImage, this.finalAlpha, 105, 152);
                this.tickWait();
                if (this.waitTimer <= 0 && this.waitingForTimer) {
                    this.step++;
                    this.advanceStep();
                }
        }
    }

    /**
     * Only sets fields for the current step; it never draws. Steps 1, 3, 5 and 7 show a line with
     * waitingForTimer false, so drawDialog moves on when the text is done. The even step after
     * each starts a waitFrames pause, and from step 9 on most steps are timed directly by
     * waitTimer.
     */
    private void advanceStep() {
        switch (this.step) {
            case 1:
                this.setDialog(true, false, 0, 0, "\u6885\u5185\u65af\uff0c\u4f60\u5148\u770b\u4e00\u4e0b\u4f60\u7684\u8bba\u6587\u4e2d\u7684\u8fd9\u4e00\u6bb5", 0);
                this.setSprites(this.spriteX, this.spriteY, this.cameraX, this.cameraY);
                this.fadeAlpha = 255;
                this.waitingForTimer = false;
                break;
            case 2:
                this.waitTimer = this.waitFrames;
                this.waitingForTimer = true;
                break;
            case 3:
                this.setDialog(false, true, 0, 0, "\u597d\u7684\uff0c\u7247\u6850\u8001\u5e08", 0);
                this.setSprites(this.spriteX, this.spriteY, this.cameraX, this.cameraY);
                this.waitingForTimer = false;
                break;
            case 4:
                this.waitTimer = this.waitFrames;
                this.waitingForTimer = true;
                break;
            case 5:
                this.setDialog(true, false, 0, 0, "\u4ed4\u7ec6\u8bfb\u4e00\u4e0b\uff0c\u4f60\u51fa\u7684\u9519\u8bef\u5c31\u5728\u8fd9\u4e00\u6bb5\u91cc\u9762\u2026\u2026", 0);
                this.setSprites(this.spriteX, this.spriteY, this.cameraX, this.cameraY);
                this.waitingForTimer = false;
                break;
            case 6:
                this.waitTimer = this.waitFrames;
                this.waitingForTimer = true;
                break;
            case 7:
                this.setDialog(false, false, 0, 0, "\u2026\u2026", 0);
                this.setSprites(this.spriteX, this.spriteY, this.cameraX, this.cameraY);
                this.waitingForTimer = false;
                break;
            case 8:
                this.waitTimer = this.waitFrames;
                this.waitingForTimer = true;
                break;
            case 9:
                this.startEffect(195, 150, 5, true);
                this.waitTimer = 10;
                this.waitingForTimer = true;
                break;
            case 10:
                // Scene 2 lasts the 10 frames set here, then step 11 returns to scene 3.
                this.sceneId = 2;
                this.waitTimer = 10;
                this.waitingForTimer = true;
                break;
            case 11:
                this.sceneId = 3;
                this.setDialog(false, false, 0, 0, "\u2026\u2026", 6);
                this.setSprites(this.spriteX, this.spriteY, this.cameraX, this.cameraY);
                this.startEffect(195, 150, 5, true);
                this.waitTimer = 5;
                this.waitingForTimer = true;
                break;
            case 12:
                try {
                    // The effect image is swapped before startEffect, so this effect draws the new
                    // picture.
                    this.effectImage = Image.createImage("/res/l2.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.setDialog(false, false, 0, 0, "\u2026\u2026", 6);
                this.setSprites(this.spriteX, this.spriteY, this.cameraX, this.cameraY);
                this.startEffect(203, 168, 3, true);
                this.waitTimer = 3;
                this.waitingForTimer = true;
                break;
            case 13:
                this.setDialog(true, false, 0, 3, "\u554a\uff01", 0);
                this.setSprites(this.spriteX, this.spriteY, 175, 195);
                // The right sprite moves to (175, 195), but cameraX and cameraY stay 180 and 200,
                // so the flash lands at (105, 120).
                this.flashX = 105 + (this.cameraX - 180);
                this.flashY = 120 + (this.cameraY - 200);
                this.flashTime = 10;
                this.flashing = true;
                this.waitTimer = 5;
                this.waitingForTimer = true;
                break;
            case 14:
                this.flickering = true;
                this.flickerCount = 4;
                this.waitTimer = 5;
                this.waitingForTimer = true;
                break;
            case 15:
                // An empty line timed by waitTimer, with fadeAlpha back at 255 so steps 16 to 18
                // can fade the right sprite out against the shadow.
                this.setDialog(true, false, 0, 2, "", 0);
                this.setSprites(this.spriteX, this.spriteY, this.cameraX, this.cameraY);
                this.fadeAlpha = 255;
                this.waitTimer = 2;
                this.waitingForTimer = true;
                break;
            case 16:
                this.fadeAlpha = 170;
                this.waitTimer = 2;
                this.waitingForTimer = true;
                break;
            case 17:
                this.fadeAlpha = 85;
                this.waitTimer = 2;
                this.waitingForTimer = true;
                break;
            case 18:
                this.fadeAlpha = 0;
                this.waitTimer = 2;
                this.waitingForTimer = true;
                break;
            case 19:
                this.setDialog(false, false, 1, 2, "\u8001\u5e08\uff0c\u4f60\u600e\u4e48\u4e86\uff1f\u8001\u5e08\u2026", 0);
                this.waitingForTimer = false;
                break;
            case 20:
                this.waitTimer = 6;
                this.waitingForTimer = true;
                break;
            case 21:
                // Scene 4 uses a new background, starts the crossfade with A fully shown, and
                // blanks the text.
                this.sceneId = 4;

                try {
                    this.background = Image.createImage("/res/l3.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.spriteAAlpha = 255;
                this.spriteBAlpha = 0;
                this.spriteCAlpha = 0;
                this.dialogText = "";
                this.waitTimer = 10;
                this.waitingForTimer = true;
                break;
            case 22:
                this.spriteAAlpha = 170;
                this.spriteBAlpha = 85;
                this.spriteCAlpha = 0;
                this.waitTimer = 1;
                this.waitingForTimer = true;
                break;
            case 23:
                this.spriteAAlpha = 85;
                this.spriteBAlpha = 170;
                this.spriteCAlpha = 0;
                this.waitTimer = 1;
                this.waitingForTimer = true;
                break;
            case 24:
                this.spriteAAlpha = 0;
                this.spriteBAlpha = 255;
                this.spriteCAlpha = 0;
                this.waitTimer = 1;
                this.waitingForTimer = true;
                break;
            case 25:
                this.spriteAAlpha = 0;
                this.spriteBAlpha = 170;
                this.spriteCAlpha = 85;
                this.waitTimer = 1;
                this.waitingForTimer = true;
                break;
            case 26:
                this.spriteAAlpha = 0;
                this.spriteBAlpha = 85;
                this.spriteCAlpha = 170;
                this.waitTimer = 1;
                this.waitingForTimer = true;
                break;
            case 27:
                this.spriteAAlpha = 0;
                this.spriteBAlpha = 0;
                this.spriteCAlpha = 255;
                this.waitTimer = 1;
                this.waitingForTimer = true;
                break;
            case 28:
                this.waitTimer = 6;
                this.waitingForTimer = true;
                break;
            case 29:
                this.flickering = true;
                this.flickerCount = 4;
                this.waitTimer = 4;
                this.waitingForTimer = true;
                break;
            case 30:
                this.overlayVisible = true;
                this.waitTimer = 4;
                this.waitingForTimer = true;
                break;
            case 31:
                // Sets the text without setDialog, so the speaker flags and frames stay as step 19
                // left them. waitingForTimer is false, so drawDialog in scene 4 moves to step 32
                // once the line is done.
                this.dialogText = "\u600e\u2026\u600e\u4e48\u56de\u4e8b\uff1f";
                this.textProgress = 0;
                this.waitTimer = 4;
                this.waitingForTimer = false;
                break;
            case 32:
                this.waitTimer = 6;
                this.waitingForTimer = true;
                break;
            case 33:
                try {
                    this.background = Image.createImage("/res/l9.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.sceneId = 5;
                this.finalAlpha = 0;
                this.waitTimer = 5;
                this.waitingForTimer = true;
                break;
            case 34:
                this.finalAlpha = 85;
                this.waitTimer = 5;
                this.waitingForTimer = true;
                break;
            case 35:
                this.finalAlpha = 170;
                this.waitTimer = 5;
                this.waitingForTimer = true;
                break;
            case 36:
                this.finalAlpha = 255;
                this.waitTimer = 10;
                this.waitingForTimer = true;
                break;
            case 37:
                // Falls through to default. Scene 5 keeps advancing on the spent timer afterward,
                // so step runs past 37, where every step does nothing.
                this.finished = true;
            default:
                break;
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Stops at 0 rather than going negative, so a timer of N runs out on the Nth call. In scenes 1
     * and 3 it runs after drawSprites, so a wait set when a line finishes is ticked in that same
     * frame: step 2's 20 becomes 19 at once.
     */
    private void tickWait() {
        if (--this.waitTimer < 0) {
            this.waitTimer = 0;
        }
    }

    /**
     * animId and frame feed both portraits: animId sets the left sprite's animation and frame the
     * frame the right sprite is drawn with.
     */
    private void setDialog(boolean leftSpeak, boolean rightSpeak, int animId, int frame, String text, int progress) {
        this.leftSpeaking = leftSpeak;
        this.rightSpeaking = rightSpeak;
        this.leftAnim = animId;
        this.leftFrame = frame;
        this.dialogText = text;
        this.textProgress = progress;
    }

    private void setSprites(int lx, int ly, int rx, int ry) {
        this.leftX = lx;
        this.leftY = ly;
        this.rightX = rx;
        this.rightY = ry;
    }

    /**
     * Display mode 2 always draws both portraits and draws the speaker's again through
     * drawWithOptions. Display mode 1 draws the right one while the left speaks, the left one
     * while the right speaks, and both when neither does. The shadow crossfade, the black strip at
     * y 240 to 320 and the dialog follow in that order, so the text lands on top of the strip.
     */
    private void drawSprites(Graphics g) {
        if (GameView.displayMode == 2) {
            this.leftSprite.draw(g, this.leftX, this.leftY, -0x80000000 | this.leftAnim, 0, 0);
        }

        if (this.leftSpeaking) {
            if (GameView.displayMode == 1) {
                this.rightSprite.drawWithAlpha(g, this.rightX, this.rightY, this.leftFrame, 0, 0, 0, 0, 0, this.fadeAlpha, false);
            }

            if (GameView.displayMode == 2) {
                this.leftSprite.drawWithOptions(g, this.leftX, this.leftY, -0x80000000 | this.leftAnim, 0, 0, 0, 0, 100, true, 0);
            }
        }

        if (GameView.displayMode == 2) {
            this.rightSprite.drawWithAlpha(g, this.rightX, this.rightY, this.leftFrame, 0, 0, 0, 0, 0, this.fadeAlpha, false);
        }

        if (this.rightSpeaking) {
            if (GameView.displayMode == 1) {
                this.leftSprite.draw(g, this.leftX, this.leftY, -0x80000000 | this.leftAnim, 0, 0);
            }

            if (GameView.displayMode == 2) {
                this.rightSprite.drawWithOptions(g, this.rightX, this.rightY, this.leftFrame, 0, 0, 0, 0, 100, true, 0);
            }
        }

        if (!this.rightSpeaking && !this.leftSpeaking && GameView.displayMode == 1) {
            this.rightSprite.drawWithAlpha(g, this.rightX, this.rightY, this.leftFrame, 0, 0, 0, 0, 0, this.fadeAlpha, false);
            this.leftSprite.draw(g, this.leftX, this.leftY, -0x80000000 | this.leftAnim, 0, 0);
        }

        this.drawFadedImage(g, this.shadowImage, 255 - this.fadeAlpha, 145 + (this.cameraX - 180), 119 + (this.cameraY - 200));
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 240, 240, 80);
        g.setClip(0, 0, 240, 320);
        this.drawDialog(g);
    }

    private void drawDialog(Graphics g) {
        // charWidth 12 gives 200 / 12 = 16 characters per line; charWidth must not be 0.
        int maxChars = 200 / Screen.charWidth;
        boolean finished = TextOverlay.drawHighlightedText(g, this.textX, this.textY, Screen.charWidth, Screen.lineHeight, this.dialogText, this.textProgress, maxChars, 16777215, 0);
        this.textProgress++;
        // Only dialog steps advance here. While a timed step waits, the finished text stays on
        // screen and paint advances instead.
        if (finished && !this.waitingForTimer) {
            this.step++;
            this.advanceStep();
        }
    }

    private void startEffect(int imgX, int imgY, int countdown, boolean active) {
        // Positions are shifted by the camera offset, e.g. (195, 150) stays (195, 150) with the
        // base camera. The countdown goes into flashTime, and drawEffect shows the image for
        // countdown + 1 frames: 5 gives frames at flashTime 5 down to 0.
        this.effectX = imgX + (this.cameraX - 180);
        this.effectY = imgY + (this.cameraY - 200);
        this.flashTime = countdown;
        this.effectActive = true;
    }

    private void drawEffect(Graphics g) {
        if (this.effectActive) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(this.effectImage, this.effectX, this.effectY, 20);
            if (--this.flashTime < 0) {
                this.flashTime = 0;
                this.effectActive = false;
            }
        }
    }

    private void drawFlicker(Graphics g, int height) {
        // flickerCount is decremented before the test. From 4 it becomes 3, 2, 1, 0, so the white
        // band shows on the frames at 3 and 1. After that it goes negative, where % 2 is 0 or -1,
        // so nothing more is drawn even though flickering stays true. Height 160 covers y 80 to
        // 240 in scene 3 and 146 is used in scene 4.
        if (this.flickering && --this.flickerCount % 2 > 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.fillRect(0, 80, 240, height);
        }
    }

    /**
     * Reads the image's ARGB pixels and draws them with processAlpha on. Pixels whose RGB is
     * 0xFF00FF or 0 become 0x00FFFFFF, whose alpha of 0 makes them invisible. Other pixels keep
     * their colour, and their alpha is ANDed with the given value, so an opaque pixel at alpha 170
     * is drawn with alpha 0xAA and alpha 0 hides the image. Only the low 8 bits of alpha survive
     * the shift.
     */
    private void drawFadedImage(Graphics g, Image img, int alpha, int x, int y) {
        g.setClip(0, 0, 240, 320);
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = new int[w * h];
        int[] alphaPixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);

        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 16777215) == 16711935 || (pixels[i] & 16777215) == 0) {
                pixels[i] = 16777215;
            } else {
                pixels[i] &= 16777215 | alpha << 24;
            }
        }

        System.arraycopy(pixels, 0, alphaPixels, 0, alphaPixels.length);
        g.drawRGB(alphaPixels, 0, w, x, y, w, h, true);
    }
}
