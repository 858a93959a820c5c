/*
 * Drives the game's Input singleton through a ContainerHandler canvas, with no MIDlet started, and
 * reads the key bits back through getKeyState. Each test begins from an emptied state. endFrame
 * marks a frame boundary, which shows held keys lasting across frames and a tap lasting until the
 * next boundary.
 */
package module.ekernel.input;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Host;

/** The key state every screen reads, fed by the canvas's key events. */
public class InputTest {

    private static Object canvas;
    private static Object input;

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start(null);
        // Created through Host.type so the canvas comes from the emulator's MIDlet loader, the
        // same loader as the Input it feeds.
        canvas = Host.type("module.ekernel.container.ContainerHandler").newInstance();
        input = Host.call(Host.type("module.ekernel.input.Input"), "getInstance");
    }

    @Before
    public void clearKeys() throws Exception {
        // clear empties the held keys and endFrame closes a frame, so no hold or tap from an
        // earlier test reaches the next.
        Host.call(input, "clear");
        Host.call(input, "endFrame");
    }

    private int keys() throws Exception {
        return (Integer) Host.call(input, "getKeyState");
    }

    @Test
    public void heldKeysStaySetUntilReleased() throws Exception {
        Host.call(canvas, "keyPressed", -6);
        Host.call(canvas, "keyPressed", (int) '1');
        Host.call(input, "endFrame");
        Host.call(input, "endFrame");
        // -6 sets 262144 and '1' sets 1024, so both held give 263168 even after two frame
        // boundaries.
        assertEquals(262144 | 1024, keys());
        Host.call(canvas, "keyReleased", -6);
        assertEquals(1024, keys());
        Host.call(input, "clear");
        assertEquals(0, keys());
    }

    @Test
    public void aTapBetweenFramesIsSeenByTheNextFrame() throws Exception {
        Host.call(canvas, "keyPressed", -7);
        Host.call(canvas, "keyReleased", -7);
        // The key was released before any frame ended, yet its bit stays until endFrame.
        assertEquals(524288, keys());
        Host.call(input, "endFrame");
        assertEquals(0, keys());
    }

    @Test
    public void digitKeysAndGameActionsMapToTheirBits() throws Exception {
        int[] codes = { '0', '2', '3', '4', '5', '6', '7', '8', '9' };
        int[] bits = { 512, 4, 4096, 1, 16, 2, 32768, 8, 131072 };
        for (int i = 0; i < codes.length; i++) {
            Host.call(canvas, "keyPressed", codes[i]);
            assertEquals(bits[i], keys());
            // Clearing between digits lets each assertion see one bit alone, e.g. '5' gives 16.
            Host.call(input, "clear");
        }
    }
}
