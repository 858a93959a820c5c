/*
 * Base class for screens that are driven each frame through update() and paint(), with enter() run
 * when a screen becomes active. It also holds static helpers that draw the bottom bar from
 * GameScreen.sprite frames. The static screens array, currentIndex and current are shared by every
 * screen; switchScreen writes into them.
 */
package pzg.extend.screen;

import javax.microedition.lcdui.Graphics;

import app.extend.game.GameScreen;

public abstract class BaseScreen {
    public static int screenCount;
    /**
     * Screens reachable by index: currentIndex picks the slot, and ItemScreen keeps that index
     * between 0 and screenCount-1 when it steps between them.
     */
    public static BaseScreen[] screens;
    public static BaseScreen current;
    public static int currentIndex;
    /**
     * Flips on every drawBlink call, so the markers move by one pixel between one paint and the
     * next.
     */
    private static boolean blinkPhase;

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void enter();

    /**
     * Tiles the bar from both ends. From the left it draws frame 7, two frame-15 tiles and a
     * closing frame. From the right it draws frame 7, count frame-15 tiles and frame 39. With
     * count 2 the right-hand run ends at 240 minus w7 minus 2·w15, and frame 39 sits just left of
     * that.
     */
    public static void drawBackground(Graphics g, int x, int count) {
        g.setClip(0, 0, 240, 320);
        GameScreen.sprite.drawFrameAnchored(g, 0, 320, 7, 0, 36);

        for (int i = 0; i < 2; ++i) {
            GameScreen.sprite.drawFrameAnchored(g, GameScreen.sprite.frameWidth(7) + i * GameScreen.sprite.frameWidth(15), 320, 15, 0, 36);
        }

        GameScreen.sprite.drawFrameAnchored(g, GameScreen.sprite.frameWidth(7) + 2 * GameScreen.sprite.frameWidth(15) + GameScreen.sprite.frameWidth(39), 320, -2147483609, 0, 36);
        GameScreen.sprite.drawFrameAnchored(g, 240, 320, -2147483641, 0, 36);

        for (int i = 1; i <= count; ++i) {
            GameScreen.sprite.drawFrameAnchored(g, 240 - GameScreen.sprite.frameWidth(7) - i * GameScreen.sprite.frameWidth(15), 320, 15, 0, 36);
        }

        GameScreen.sprite.drawFrameAnchored(g, 240 - GameScreen.sprite.frameWidth(7) - count * GameScreen.sprite.frameWidth(15) - GameScreen.sprite.frameWidth(39), 320, 39, 0, 36);
    }

    /**
     * Alternates on each call: one paint draws the top marker at y-5 and the bottom one at
     * bottomY+7, the next at y-4 and bottomY+8, so the pair bobs by one pixel.
     */
    public final void drawBlink(Graphics g, int x, int y, int bottomY) {
        g.setClip(0, 0, 240, 320);
        if (blinkPhase) {
            blinkPhase = !blinkPhase;
            GameScreen.sprite.drawFrame(g, 114, y - 5, 1073741829, 0);
            GameScreen.sprite.drawFrame(g, 114, bottomY + 7, 5, 0);
        } else {
            blinkPhase = !blinkPhase;
            GameScreen.sprite.drawFrame(g, 114, bottomY + 8, 5, 0);
            GameScreen.sprite.drawFrame(g, 114, y - 4, 1073741829, 0);
        }

    }

    /**
     * Draws the right half of the bar with two fixed tiles, plus frame 25 at the bottom-right
     * corner. GameMenu uses it while a volume or help page is shown.
     */
    public static void drawFooter(Graphics g) {
        GameScreen.sprite.drawFrameAnchored(g, 240, 320, -2147483641, 0, 36);

        for (int i = 1; i <= 2; ++i) {
            GameScreen.sprite.drawFrameAnchored(g, 240 - GameScreen.sprite.frameWidth(7) - i * GameScreen.sprite.frameWidth(15), 320, 15, 0, 36);
        }

        GameScreen.sprite.drawFrameAnchored(g, 240 - GameScreen.sprite.frameWidth(7) - 2 * GameScreen.sprite.frameWidth(15) - GameScreen.sprite.frameWidth(39), 320, 39, 0, 36);

        GameScreen.sprite.drawFrameAnchored(g, 232, 318, 25, 0, 40);
    }

    /**
     * Draws the full bar with two tiles on the right, then frames 26 and 25 near the bottom-left
     * and bottom-right corners.
     */
    public static void drawMainFooter(Graphics g) {
        drawBackground(g, 2, 2);

        GameScreen.sprite.drawFrameAnchored(g, 8, 318, 26, 0, 36);
        GameScreen.sprite.drawFrameAnchored(g, 232, 318, 25, 0, 40);
    }

    /**
     * Stores screen in the slot at currentIndex, makes it current and runs its enter(), so its own
     * state is reset before its next update.
     */
    public final void switchScreen(BaseScreen screen) {
        screens[currentIndex] = screen;
        screens[currentIndex].enter();
        current = screens[currentIndex];
        current.enter();
    }
}
