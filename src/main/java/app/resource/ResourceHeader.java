/*
 * Reads a resource header from a stream: a 16-bit value that is discarded, then a name and a label
 * as length-prefixed strings. A read failure is rethrown unchecked.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceHeader {
    String name;
    String label;

    public ResourceHeader(InputStream in) {
        try {
            StreamReader.readShort(in);
            this.name = StreamReader.readString(in);
            this.label = StreamReader.readString(in);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }
}
