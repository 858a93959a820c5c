package app.resource;

import java.io.IOException;
import java.io.InputStream;

public final class StringRecord {
    public String[] strings;
    public int count;

    /**
     * A negative count makes the array allocation throw. The caller here passes only positive
     * counts.
     */
    public StringRecord(InputStream inputStream, int count) throws IOException {
        // Load lookup strings exactly in the order stored by the resource file.
        this.count = count;
        strings = new String[count];
        for (int index = 0; index < count; index++) {
            strings[index] = StreamReader.readString(inputStream);
        }
    }
}
