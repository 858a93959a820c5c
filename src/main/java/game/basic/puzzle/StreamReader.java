/*
 * Decodes bytes, little-endian shorts and UTF-16 strings from resource streams, and opens a packed
 * resource positioned at one entry. The buffers are static and shared by every call, so calls must
 * not run concurrently.
 */
package game.basic.puzzle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import module.utils.ResourceUtils;

public class StreamReader {
    private static byte[] byteBuf;
    private static byte[] shortBuf;
    private static byte[] intBuf;

    static {
        StreamReader.byteBuf = new byte[1];
        StreamReader.shortBuf = new byte[2];
        StreamReader.intBuf = new byte[4];
    }

    public static byte readByte(InputStream in) throws IOException {
        in.read(StreamReader.byteBuf);
        return StreamReader.byteBuf[0];
    }

    // little-endian 16-bit value
    public static short readShort(InputStream in) throws IOException {
        // readFully throws EOFException if fewer than two bytes remain. Example: bytes 0x34, 0x12
        // give 0x1234, and because the high byte is signed, 0x00, 0x80 give -32768.
        new DataInputStream(in).readFully(StreamReader.shortBuf);
        return (short) (StreamReader.shortBuf[1] << 8 | (StreamReader.shortBuf[0] & 0xFF));
    }

    // the length prefix counts bytes, two per character
    public static String readString(InputStream in) throws IOException {
        // Example: a prefix of 6 reads three 16-bit units, and an odd prefix is rounded down.
        int len = readShort(in) / 2;
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) readShort(in);
        }
        String result = new String(chars);
        chars = null;
        return result;
    }

    // the resource starts with an entry count and a table of offsets; skips to the requested entry
    public static InputStream openStream(String dir, int resIndex) {
        int offset = 0;
        try {
            DataInputStream in = new DataInputStream(dir.getClass().getResourceAsStream(dir));
            in.readFully(StreamReader.intBuf);
            // The first 4-byte value is the entry count; each following 4-byte value is one
            // entry's offset.
            int resCnt = ResourceUtils.readInt(StreamReader.intBuf, 0, 4);
            for (int i = 0; i < resCnt; i++) {
                in.readFully(StreamReader.intBuf);
                if (i == resIndex) {
                    offset = ResourceUtils.readInt(StreamReader.intBuf, 0, 4);
                }
            }
            // The offset is skipped from the end of the offset table. An index outside 0 to count
            // - 1 leaves it at 0, so the stream then sits at the first byte after the table.
            in.skipBytes(offset);
            return in;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing resource, gives null.
            return null;
        }
    }
}
