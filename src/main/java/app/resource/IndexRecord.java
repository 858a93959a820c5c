/*
 * Reads four shorts, drops the first and keeps the next three as id, kind and value.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;

public final class IndexRecord {
    int id;
    int kind;
    int value;

    public IndexRecord(InputStream inputStream) {
        try {
            StreamReader.readShort(inputStream);
            id = StreamReader.readShort(inputStream);
            kind = StreamReader.readShort(inputStream);
            value = StreamReader.readShort(inputStream);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}
