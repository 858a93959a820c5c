/*
 * Runs a startup splash sequence, one step per call to paint, and ends by setting a finished flag
 * that callers poll with isFinished. A count of paint calls drives it. The first paint loads every
 * image from one resource pack. From the 30th paint a prompt waits for one of two key codes from
 * GameScreen.pollEvent. The screen then shows three static column images and plays the animation
 * table one row per paint. It waits a few more paints, then drops all image references. The state
 * and tick fields are shared across calls, so a single instance must be painted repeatedly from
 * its first frame.
 */
package pzg.extend.logo;

import detective.engine.Screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.extend.game.GameScreen;
import app.extend.game.PzgGameMidlet;
import module.utils.ResourceUtils;

public final class LogoScreen {
    /**
     * Phase selector for paint: 1 after loading, 2 prompt, 3 static columns, 4 table animation, 5
     * closing wait; 0 never survives the first paint because loading sets 1.
     */
    private int state;

    private GameScreen gameScreen;

    /**
     * drawLogo draws images only when this is positive; create always passes 3.
     */
    private int mode;

    /**
     * Width and height pick layout offsets, and create fixes them at 240 by 320, so the 240-wide
     * branches are the ones taken.
     */
    private int width;

    private int height;

    private Image logoImage;

    private Image promptImage;

    private Image frontImage = null;

    private Image backImage = null;

    private Image backgroundImage = null;

    /**
     * Six images from pack indexes 5 to 10; the frame values in the animation table index this
     * array, and 5 is the flip image.
     */
    private Image[] frames;

    private boolean finished = false;

    /**
     * Phase changes are keyed to exact values of this counter, so branches that reset it (to 60
     * after the key, to 100 after the animation) restart the later thresholds from there.
     */
    private int tick = 0;

    private static int frameDelay = 40;

    /**
     * Row of the animation table; paint pre-increments it, so the first row drawn is row 1.
     */
    private int frameIndex = 0;

    /**
     * Horizontal centres of the three columns, added to the left offset; at width 240 column 0
     * lands at 35 + 32 = 67.
     */
    private int[] columnX = {35, 88, 140};

    /**
     * Vertical offsets added to top + 100 for ordinary frames.
     */
    private int[] bounceOffsets = {16, 14, 5, 1, -3, -2, 2};

    /**
     * For flip frames (value 5) these offsets are compared by value to choose an image, not added
     * to a position.
     */
    private int[] flipOffsets = {18, 15, -2, 0};

    // Each row: a (frame, y offset) pair for each of the three columns and a delay; -1 hides a column, 5 marks a flip.
    private int[][] animation = {{2, bounceOffsets[2], 0, bounceOffsets[2], 1, bounceOffsets[2], LogoScreen.frameDelay}, {2, bounceOffsets[1], 0, bounceOffsets[1], 1, bounceOffsets[1], LogoScreen.frameDelay}, {2, bounceOffsets[0], 0, bounceOffsets[0], 1, bounceOffsets[0], LogoScreen.frameDelay}, {-1, flipOffsets[0], -1, flipOffsets[0], -1, flipOffsets[0], LogoScreen.frameDelay}, {-1, flipOffsets[0], 5, flipOffsets[0], -1, flipOffsets[0], LogoScreen.frameDelay}, {-1, flipOffsets[0], 5, flipOffsets[1], -1, flipOffsets[0], LogoScreen.frameDelay}, {-1, flipOffsets[0], 5, flipOffsets[2], -1, flipOffsets[0], LogoScreen.frameDelay}, {-1, flipOffsets[0], 5, flipOffsets[3], -1, flipOffsets[0], LogoScreen.frameDelay}, {-1, flipOffsets[0], 5, flipOffsets[0], -1, flipOffsets[0], LogoScreen.frameDelay}, {-1, flipOffsets[0], 5, flipOffsets[1], 5, flipOffsets[0], LogoScreen.frameDelay}, {-1, flipOffsets[0], 5, flipOffsets[2], 5, flipOffsets[1], LogoScreen.frameDelay}, {5, flipOffsets[0], 5, flipOffsets[3], 5, flipOffsets[2], LogoScreen.frameDelay}, {5, flipOffsets[1], 5, flipOffsets[0], 5, flipOffsets[3], LogoScreen.frameDelay}, {5, flipOffsets[2], 5, flipOffsets[1], 5, flipOffsets[0], LogoScreen.frameDelay}, {5, flipOffsets[3], 5, flipOffsets[2], 5, flipOffsets[1], LogoScreen.frameDelay}, {5, flipOffsets[0], 5, flipOffsets[3], 5, flipOffsets[2], LogoScreen.frameDelay}, {5, flipOffsets[1], 5, flipOffsets[0], 5, flipOffsets[3], LogoScreen.frameDelay}, {5, flipOffsets[2], 2, bounceOffsets[0], 5, flipOffsets[0], LogoScreen.frameDelay}, {5, flipOffsets[3], 2, bounceOffsets[1], 5, flipOffsets[1], LogoScreen.frameDelay}, {5, flipOffsets[0], 2, bounceOffsets[2], 5, flipOffsets[2], LogoScreen.frameDelay}, {5, flipOffsets[1], 2, bounceOffsets[3], 5, flipOffsets[3], LogoScreen.frameDelay}, {5, flipOffsets[2], 2, bounceOffsets[4], 5, flipOffsets[0], LogoScreen.frameDelay}, {5, flipOffsets[3], 2, bounceOffsets[5], 5, flipOffsets[1], LogoScreen.frameDelay}, {3, bounceOffsets[0], 2, bounceOffsets[6], 5, flipOffsets[2], LogoScreen.frameDelay}, {3, bounceOffsets[1], 2, bounceOffsets[6], 5, flipOffsets[3], LogoScreen.frameDelay}, {3, bounceOffsets[2], 2, bounceOffsets[6], 5, flipOffsets[0], LogoScreen.frameDelay}, {3, bounceOffsets[3], 2, bounceOffsets[6], 5, flipOffsets[1], LogoScreen.frameDelay}, {3, bounceOffsets[4], 2, bounceOffsets[6], 5, flipOffsets[2], LogoScreen.frameDelay}, {3, bounceOffsets[5], 2, bounceOffsets[6], 5, flipOffsets[3], LogoScreen.frameDelay}, {4, bounceOffsets[0], 2, bounceOffsets[6], 3, bounceOffsets[6], LogoScreen.frameDelay}, {4, bounceOffsets[1], 2, bounceOffsets[6], 3, bounceOffsets[6], LogoScreen.frameDelay}, {4, bounceOffsets[2], 2, bounceOffsets[6], 3, bounceOffsets[6], LogoScreen.frameDelay}, {4, bounceOffsets[6], 2, bounceOffsets[6], 3, bounceOffsets[6], 1000}};

    /**
     * The requested mode, width and height do not affect the result: every instance gets mode 3
     * and a 240 by 320 area.
     */
    public static LogoScreen create(int requestedMode, GameScreen screen, int option, int requestedWidth, int requestedHeight, PzgGameMidlet midlet) {
        LogoScreen logo = new LogoScreen(3, screen, option, 240, 320, midlet);
        return logo;
    }

    private LogoScreen(int mode, GameScreen gameScreen, int option, int width, int height, PzgGameMidlet midlet) {
        this.mode = mode;
        this.gameScreen = gameScreen;
        this.state = 0;
        this.width = width;
        this.height = height;
    }

    /**
     * Becomes true on the paint where state 5's tick reaches 110; by then every image field is
     * null.
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * Clears to the dark fill, then places the logo by screen width; any unlisted width falls back
     * to (22, 108). At width 240 the logo's top-left corner is at (30, 67), and frames[2] is
     * centred 10 pixels below the logo's bottom edge.
     */
    private void drawLogo(Graphics graphics) {
        graphics.setColor(14, 18, 11);
        graphics.fillRect(0, 0, width, height);
        int x;
        int y;
        if (mode > 0) {
            logoImage.getWidth();
            logoImage.getHeight();
            if (width == 240) {
                x = 30;
                y = 67;
            } else {
                if (width == 176) {
                    x = 22;
                    y = 108;
                } else if (width == 208) {
                    x = 28;
                    y = 108;
                } else if (width == 320) {
                    x = 75;
                    y = 30;
                } else {
                    x = 22;
                    y = 108;
                }
            }
            graphics.drawImage(logoImage, x, y, 20);
            graphics.drawImage(frames[2], width / 2, y + logoImage.getHeight() + 10, 17);
        }
    }

    /**
     * Resets the clip to the whole area before filling, so a clip left by other drawing cannot
     * limit the clear; the background is centred horizontally at a width-dependent top.
     */
    private void drawBackground(Graphics graphics) {
        int top;
        if (width == 240) {
            top = 55;
        } else {
            if (width == 320) {
                top = 15;
            } else {
                top = 0;
            }
        }
        graphics.setClip(0, 0, width, height);
        graphics.setColor(14, 18, 11);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(backgroundImage, width >> 1, top, 17);
    }

    /**
     * The tick increment comes first, so the thresholds below compare against this paint's count.
     */
    public final void paint(Graphics graphics) {
        tick += 1;
        // Loading happens inside the first paint, so nothing is read before the screen is first
        // drawn; state becomes 1 even when a load throws.
        if (tick == 1) {
            try {
                logoImage = ResourceUtils.loadImage("/res/logoPng.bin", 0);
                promptImage = ResourceUtils.loadImage("/res/logoPng.bin", 1);
                backgroundImage = ResourceUtils.loadImage("/res/logoPng.bin", 2);
                frames = new Image[6];
                for (int index = 0; index < 6; index++) {
                    frames[index] = ResourceUtils.loadImage("/res/logoPng.bin", index + 5);
                }
                frontImage = ResourceUtils.loadImage("/res/logoPng.bin", 11);
                backImage = ResourceUtils.loadImage("/res/logoPng.bin", 12);
                ResourceUtils.loadImage("/res/logoPng.bin", 13);

            } catch (IOException e) {
                // images that failed to load stay null
            }

            state = 1;
        } else if (tick == 30) {
            state = 2;
        }
        int left;
        int row;
        int top;
        switch (state) {
            case 0:
                drawLogo(graphics);
                break;
            case 1:
                drawLogo(graphics);
                break;
            case 2:
                drawLogo(graphics);
                // Subtraction binds tighter than the shift, giving (width - promptWidth) / 2;
                // anchor 36 is BOTTOM|LEFT, so the prompt's bottom edge sits on the screen's
                // bottom.
                graphics.drawImage(promptImage, width - promptImage.getWidth() >> 1, height, 36);
                // Polled on every paint of this phase; any other code leaves the state at 2, so
                // the prompt stays up.
                int key = gameScreen.pollEvent();

                // wait for one of the two soft keys on the prompt
                switch (key) {
                    // Both accepted codes move to state 3 with tick set to 60, so state 3 is drawn
                    // for ticks 61 to 65, five paints; this code also pauses, sets volume 2 and
                    // starts a transition, while the other unpauses and sets volume 0.
                    case 65536:
                        Screen.setPaused(true, 2);
                        GameScreen.volumeLevel = 2;
                        Screen.transition(40, 2);
                        state = 3;
                        tick = 60;
                        break;
                    case 131072:
                        Screen.setPaused(false, 2);
                        GameScreen.volumeLevel = 0;
                        state = 3;
                        tick = 60;
                        break;
                    default:
                        break;
                }

                break;
            // Three frames are centred on the screen middle at x offsets -52, 0 and +50; on the
            // paint reaching tick 65 the phase switches to 4 and Screen.show(7, 1) is called.
            case 3:
                drawBackground(graphics);
                graphics.drawImage(frames[2], width / 2 - 52, height / 2, 3);
                graphics.drawImage(frames[0], width / 2, height / 2, 3);
                graphics.drawImage(frames[1], width / 2 + 50, height / 2, 3);
                if (tick == 65) {
                    state = 4;
                    Screen.show(7, 1);
                }
                break;
            case 4:
                // Once the index passes the last row the phase moves to 5 with tick 100, and
                // nothing is drawn on that paint.
                if (++frameIndex >= animation.length) {
                    state = 5;
                    tick = 100;
                } else {
                    drawBackground(graphics);
                    // Centres a 176-wide layout: at width 240, (240 - 176) >> 1 = 32.
                    left = width - 176 >> 1;
                    row = 0;
                    if (width == 240) {
                        top = 52;
                    } else {
                        if (width == 320) {
                            top = 12;
                        } else {
                            top = 0;
                        }
                    }
                    // Each column reads its frame at index column * 2 and its offset at column * 2
                    // + 1 of the current row.
                    for (int column = 0; column < 3; column++) {
                        if (animation[frameIndex][(column << 1)] != -1) {
                            int columnLeft = columnX[column];
                            // Frames 3 and 4 are placed at column 0's and column 2's x whichever
                            // column holds them; the last rows put 4 in column 0 and 3 in column
                            // 2, swapping their sides.
                            if (animation[frameIndex][(column << 1)] == 3) {
                                columnLeft = columnX[0];
                            } else if (animation[frameIndex][(column << 1)] == 4) {
                                columnLeft = columnX[2];
                            }
                            // Offset 18 draws the front image top-anchored at top + 73, 15 draws
                            // frames[5] centred at top + 100, and -2 draws the back image at top +
                            // 72. Offset 0 matches no branch, so that column is blank on that row.
                            // The shift moves columns 1 and 2 one pixel left.
                            if (animation[frameIndex][(column << 1)] == 5) {
                                int[] shift = new int[]{0, -1, -1};
                                if (animation[frameIndex][((column << 1) + 1)] == flipOffsets[0]) {
                                    graphics.drawImage(frontImage, columnLeft + left + shift[column], top + 73, 17);
                                } else if (animation[frameIndex][((column << 1) + 1)] == flipOffsets[1]) {
                                    graphics.drawImage(frames[animation[frameIndex][(column << 1)]], columnLeft + left, top + 100, 3);
                                } else if (animation[frameIndex][((column << 1) + 1)] == flipOffsets[2]) {
                                    graphics.drawImage(backImage, columnLeft + left + shift[column], top + 72, 17);
                                }
                            } else {
                                // Row {2, 14, 0, 14, 1, 14} at width 240 draws frames[2] in column
                                // 0 centred at (35 + 32, 52 + 14 + 100) = (67, 166).
                                graphics.drawImage(frames[animation[frameIndex][(column << 1)]], columnLeft + left, top + animation[frameIndex][((column << 1) + 1)] + 100, 3);
                            }
                        }
                    }
                }
                break;
            case 5:
                // The tick gets one step at the top of paint and one here, so from 100 it reads
                // 102, 104, 106, 108 and 110, finishing on the fifth paint.
                if (++tick == 110) {
                    finished = true;
                    // With the references dropped, the images can be reclaimed; later paints in
                    // this state draw nothing.
                    logoImage = null;
                    promptImage = null;
                    frontImage = null;
                    backImage = null;
                    backgroundImage = null;
                    frames = null;
                }
                break;
            default:
                break;
        }
    }
}
