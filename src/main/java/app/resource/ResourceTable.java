/*
 * Holds nine static table slots, each filled by load with SequenceRecord entries read from a
 * class-path resource. load puts a new empty table into the slot before reading, so a failed read
 * leaves that slot empty or partly filled.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceTable {
    public static ResourceTable[] tables = new ResourceTable[9];
    private Vector entries = new Vector(100);

    private ResourceTable() {
    }

    public static void load(String resourcePath, int slot) {
        // slot must be 0 to 8, because the array has nine entries.
        tables[slot] = new ResourceTable();
        InputStream inputStream = null;
        try {
            short count = StreamReader.readShort(inputStream = resourcePath.getClass().getResourceAsStream(resourcePath));
            for (int index = 0; index < count; index++) {
                tables[slot].entries.addElement(new SequenceRecord(inputStream));
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                }
            }
        }
    }

    public final Vector getEntries() {
        return this.entries;
    }
}
