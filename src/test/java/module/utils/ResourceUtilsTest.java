/*
 * Writes a three-entry pack to target/test-res/res/pack.bin and puts that folder ahead of
 * target/classes on the emulator's MIDlet class path. It then reads the pack back through
 * ResourceUtils by reflection, both as whole entries and as a stream opened at an entry.
 */
package module.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import emu.Host;

/** The resource packs every part of the game reads its data from. */
public class ResourceUtilsTest {

    private static Class<?> utils;

    @BeforeClass
    public static void startHost() throws Exception {
        File dir = new File("target/test-res");
        new File(dir, "res").mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "res/pack.bin")));
        // The layout is the entry count, one int offset per entry counted from the data start,
        // then the data. An entry's length is the next offset minus its own, so entry 0 is 2-0=2
        // bytes {1,2} and entry 1 is 5-2=3 bytes {10,20,30}.
        out.writeInt(3);
        out.writeInt(0);
        out.writeInt(2);
        out.writeInt(5);
        out.write(new byte[] { 1, 2, 10, 20, 30 });
        out.close();
        Host.start(null, dir);
        utils = Host.type("module.utils.ResourceUtils");
    }

    @Test
    public void readsEachPackEntryFromTheMidletJar() throws Exception {
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) Host.call(utils, "readBytes", "/res/pack.bin", 0));
        assertArrayEquals(new byte[] { 10, 20, 30 }, (byte[]) Host.call(utils, "readBytes", "/res/pack.bin", 1));
        // the last entry has no end offset after it, so it reads as empty
        assertEquals(0, ((byte[]) Host.call(utils, "readBytes", "/res/pack.bin", 2)).length);
    }

    @Test
    public void opensAStreamAtAnEntry() throws Exception {
        // The stream starts at entry 1's offset 2 in the data, so its first byte is 10.
        DataInputStream in = (DataInputStream) Host.call(utils, "openStream", "/res/pack.bin", 1);
        assertEquals(10, in.read());
    }
}
