/*
 * Runs the frame loop and turns key codes into Input bits. AppContainer makes the canvas current
 * and calls start; setContent wires the content to the shared Input and PointerInput singletons.
 * Each pass paints one frame, then calls Input.endFrame, then sleeps. stop clears the thread
 * field, and the running thread leaves at its next check.
 */
package module.ekernel.container;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import module.ekernel.input.Input;
import module.ekernel.input.PointerInput;

/**
 * The full-screen canvas (320x240). Its thread repaints once a frame; paint hands the frame to the
 * content, whose paint does the frame's logic and drawing. Key presses and releases set and clear
 * the Input bits.
 */
public class ContainerHandler extends Canvas implements Runnable {

    private static final int FRAME_MILLIS = 70;

    private ScreenContainer content;
    private Thread loop;

    public ContainerHandler() {
        setFullScreenMode(true);
    }

    public void setContent(ScreenContainer content) {
        this.content = content;
        content.setKeyInput(Input.getInstance());
        content.setPointerInput(PointerInput.getInstance());
    }

    synchronized void start() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    synchronized void stop() {
        loop = null;
    }

    public void run() {
        // The loop ends once stop nulls the field or a later start sets a new thread, so at most
        // one thread keeps running.
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            repaint();
            // serviceRepaints waits until paint has run, so endFrame applies held-back releases
            // only after a frame has seen their presses.
            serviceRepaints();
            Input.getInstance().endFrame();
            // Sleeps out the rest of 70 ms, but never less than 10: a 50 ms frame sleeps 20, a 65
            // ms frame sleeps 10.
            long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        try {
            content.paint(g);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void keyPressed(int keyCode) {
        Input.getInstance().keyPressed(keyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Input.getInstance().keyReleased(keyBit(keyCode));
    }

    /**
     * Digits are checked before game actions, so 2, 4, 5, 6 and 8 give the same bits as up, left,
     * fire, right and down. -6 and -7 give the soft-key bits. Any other key gives 0, so its press
     * and release change nothing.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
        case -6:
            return 262144;
        case -7:
            return 524288;
        case KEY_NUM0:
            return 512;
        case KEY_NUM1:
            return 1024;
        case KEY_NUM2:
            return 4;
        case KEY_NUM3:
            return 4096;
        case KEY_NUM4:
            return 1;
        case KEY_NUM5:
            return 16;
        case KEY_NUM6:
            return 2;
        case KEY_NUM7:
            return 32768;
        case KEY_NUM8:
            return 8;
        case KEY_NUM9:
            return 131072;
        }
        switch (getGameAction(keyCode)) {
        case UP:
            return 4;
        case DOWN:
            return 8;
        case LEFT:
            return 1;
        case RIGHT:
            return 2;
        case FIRE:
            return 16;
        }
        return 0;
    }
}
