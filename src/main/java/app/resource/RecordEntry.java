/*
 * Reads one record: a short id, a kind byte, a count byte, two strings, a flag byte, two optional
 * extra bytes and one trailing byte.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;

public final class RecordEntry {
    /**
     * Stays {0, 0} when the flag byte is zero.
     */
    public int[] extra = new int[2];
    public int id;
    public String text;
    public String label;
    public int kind;
    public int count;
    private int hasExtra;

    public RecordEntry(InputStream inputStream) throws IOException {
        // Read the fixed header fields and any trailing extra bytes for this record.
        id = StreamReader.readShort(inputStream);
        kind = StreamReader.readByte(inputStream);
        count = StreamReader.readByte(inputStream);
        text = StreamReader.readString(inputStream);
        label = StreamReader.readString(inputStream);
        hasExtra = StreamReader.readByte(inputStream);
        if (hasExtra != 0) {
            extra[0] = StreamReader.readByte(inputStream);
            extra[1] = StreamReader.readByte(inputStream);
        }
        // The trailing byte is consumed so the next record starts at the right offset.
        StreamReader.readByte(inputStream);
    }
}
