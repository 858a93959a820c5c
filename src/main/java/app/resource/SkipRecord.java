/*
 * Used by ResourceFile.open to step over each entry of the second block; the seven reads have to
 * match that block's size, or every later read shifts.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;

public final class SkipRecord {
    public SkipRecord(InputStream inputStream) throws IOException {
        // Skip a seven-value record without storing it.
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
    }
}
