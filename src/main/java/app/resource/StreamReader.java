/*
 * Reads little-endian values and length-prefixed UTF-16 strings from streams, and opens a resource
 * at the offset stored in its entry table. The read buffers are static and shared by every call.
 */
package app.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import module.utils.ResourceUtils;

public final class StreamReader {
    private static byte[] byteBuf = new byte[1];
    private static byte[] shortBuf = new byte[2];
    private static byte[] intBuf = new byte[4];

    public static byte readByte(InputStream in) throws IOException {
        in.read(byteBuf);
        return byteBuf[0];
    }

    // little-endian 16-bit value
    public static short readShort(InputStream in) throws IOException {
        new DataInputStream(in).readFully(shortBuf);
        // Bytes 0x34, 0x12 give 0x1234. The high byte is not masked, so its sign carries into the
        // result.
        return (short) ((shortBuf[1] << 8) | (shortBuf[0] & 0xFF));
    }

    // length prefix is in bytes, followed by 16-bit chars
    public static String readString(InputStream in) throws IOException {
        // A prefix of 6 bytes gives 3 chars, each read as one little-endian 16-bit value.
        int length = readShort(in) / 2;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) readShort(in);
        }
        return new String(chars);
    }

    // reads the entry table and skips to the offset stored for the target entry
    public static InputStream openSkipping(String resource, int target) {
        DataInputStream input;
        int skip = 0;
        try {
            input = new DataInputStream(resource.getClass().getResourceAsStream(resource));
            input.readFully(intBuf);
            int count = ResourceUtils.readInt(intBuf, 0, 4);
            for (int i = 0; i < count; i++) {
                input.readFully(intBuf);
                if (i == target) {
                    skip = ResourceUtils.readInt(intBuf, 0, 4);
                }
            }
            input.skipBytes(skip);
            return input;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
