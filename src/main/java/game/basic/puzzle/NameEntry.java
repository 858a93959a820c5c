/*
 * Reads an id and two length-prefixed strings. On an IOException it only prints the trace, so any
 * field not yet read stays at its default.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;

public class NameEntry {
    int id;
    String first;
    String second;

    public NameEntry(InputStream in) {
        try {
            this.id = StreamReader.readShort(in);
            this.first = StreamReader.readString(in);
            this.second = StreamReader.readString(in);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }
}
