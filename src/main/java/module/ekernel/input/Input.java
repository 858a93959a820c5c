package module.ekernel.input;

/**
 * The key state that every screen reads: one bit a key (1 left, 2 right, 4 up, 8 down, 16 fire/5,
 * 512 '0', 1024 '1', 4096 '3', 32768 '7', 131072 '9', 262144 left soft, 524288 right soft).
 * ContainerHandler sets a bit while its key is held and drops it on release; clear() drops all.
 * A key pressed and released between two frames is still seen by the next frame: its release
 * waits for endFrame().
 */
public class Input {

    private static Input instance;
    private int keyState;
    private int unseen;
    private int pendingRelease;

    public static Input getInstance() {
        if (instance == null) {
            instance = new Input();
        }
        return instance;
    }

    public int getKeyState() {
        return keyState;
    }

    public void clear() {
        keyState = 0;
        unseen = 0;
        pendingRelease = 0;
    }

    public void keyPressed(int bit) {
        keyState |= bit;
        unseen |= bit;
        pendingRelease &= ~bit;
    }

    public void keyReleased(int bit) {
        if ((unseen & bit) != 0) {
            pendingRelease |= bit;
        } else {
            keyState &= ~bit;
        }
    }

    /**
     * Called after each frame: the frame has seen every press, so the releases that waited apply.
     */
    public void endFrame() {
        keyState &= ~pendingRelease;
        pendingRelease = 0;
        unseen = 0;
    }
}
