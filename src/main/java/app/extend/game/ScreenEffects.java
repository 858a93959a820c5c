/*
 * Holds static full-screen effects that a caller draws once per frame: a blinking white flash, a
 * plain black screen, moving horizontal streaks and a one-shot splash animation. Each start call
 * sets up state, each draw call paints and advances one frame, and the is calls tell the caller
 * when to stop.
 */
package app.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.gameUtil.GraphicsUtil;

public class ScreenEffects {

    private static int flashTimer;
    private static boolean flashToggle;
    public static boolean overlayVisible;
    private static int[][] particles;
    private static boolean streaksActive = false;
    private static int streakWidth;
    private static int streakHeight;
    private static Animation splashAnim;
    private static boolean splashActive;
    private static int splashFrame;

    public static void startFlash(int duration) {
        flashTimer = duration;
        flashToggle = false;
    }

    /**
     * Fills the screen on every other call, starting with the first, and counts down on every
     * call. After startFlash(4), calls 1 and 3 draw white, and isFlashing turns false after the
     * fourth call.
     */
    public static void drawFlash(Graphics graphics) {
        if (flashToggle) {
            flashToggle = false;
        } else {
            GraphicsUtil.fillClipRect(graphics, 0, 0, 320, 240, 0x00FFFFFF);
            flashToggle = true;
        }
        --flashTimer;
    }

    public static boolean isFlashing() {
        // startFlash(0) reports not flashing at once.
        return flashTimer != 0;
    }

    public static void showOverlay() {
        overlayVisible = true;
    }

    public static void hideOverlay() {
        overlayVisible = false;
    }

    public static void drawBlackScreen(Graphics graphics) {
        GraphicsUtil.fillClipRect(graphics, 0, 0, 320, 240, 0);
    }

    public static boolean isOverlayVisible() {
        return overlayVisible;
    }

    /**
     * Places 60 particles at random, with x drawn from a span of width + 20 and y from a span of
     * height.
     */
    public static void startStreaks(int width, int height) {
        int i = 0;
        particles = new int[60][2];
        streakWidth = width;
        streakHeight = height;
        for (i = 0; i < 60; i++) {
            particles[i][0] = GraphicsUtil.randomInt(streakWidth + 20, true);
            particles[i][1] = GraphicsUtil.randomInt(streakHeight, true);
        }
        streaksActive = true;
    }

    public static void drawStreaks(Graphics graphics) {
        if (streaksActive) {
            // Blacks out the streak width over the full 240 height before drawing.
            GraphicsUtil.fillClipRect(graphics, 0, 0, streakWidth, 240, 0);
            for (int i = 0; i < 60; i++) {
                // Each particle moves 40 right per frame and wraps to 0 once beyond width + 60.
                // With width 320, a particle at 360 moves to 400, which is over 380, so it
                // restarts at 0.
                particles[i][0] += 40;
                if (particles[i][0] > streakWidth + 60) {
                    particles[i][0] = 0;
                }
                drawStreak(graphics, particles[i][0], particles[i][1]);
            }
        }
    }

    /**
     * Draws a 3-pixel white head to the right of (x, y) and a 60-pixel yellow tail to its left.
     */
    public static void drawStreak(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        g.drawLine(x, y, x + 3, y);
        g.setColor(0xFFFF00);
        g.drawLine(x, y, x - 60, y);
    }

    public static boolean isStreaking() {
        return streaksActive;
    }

    public static void stopStreaks() {
        streaksActive = false;
    }

    public static void startSplash() {
        if (splashAnim == null) {
            // Loaded on first use and reused by later splashes.
            splashAnim = Animation.loadAnimation("/res/ani.bin", 75, 1);
        }
        splashActive = true;
        splashFrame = 0;
    }

    public static void drawSplash(Graphics graphics) {
        if (splashActive) {
            GraphicsUtil.fillClipRect(graphics, 0, 0, 320, 240, 0);
            splashAnim.draw(graphics, 160, 135, 0,splashFrame, 0);
            // Stops once the last frame of action 0 has been drawn: with 5 frames, frames 0 to 4
            // are drawn and splashFrame 5 ends it.
            if (++splashFrame > splashAnim.getFrameCount(0) - 1) {
                splashActive = false;
            }
        }
    }

}
