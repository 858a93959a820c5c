/*
 * open reads a stream from StreamReader.openSkipping with the given mode, then a count and that
 * many RecordEntry records, then a count and that many SkipRecord entries. FlagStore opens modes 0
 * and 1 and StringTable opens mode 2; only the records list is read outside this class.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceFile {
    Vector records = new Vector(100);
    /**
     * Filled only to consume the second block's bytes.
     */
    private Vector entries = new Vector(100);

    private ResourceFile() {
    }

    public static ResourceFile open(String resourcePath, int mode)
            throws IOException {
        ResourceFile resourceFile = new ResourceFile();
        InputStream inputStream = null;
        try {
            // The stream is assigned inside the call so the finally block can close it even if the
            // first read fails.
            short recordCount = StreamReader.readShort(inputStream = StreamReader.openSkipping(resourcePath, mode));
            for (int index = 0; index < recordCount; index++) {
                resourceFile.records.addElement(new RecordEntry(inputStream));
            }
            short entryCount = StreamReader.readShort(inputStream);
            for (int index = 0; index < entryCount; index++) {
                resourceFile.entries.addElement(new SkipRecord(inputStream));
            }
            return resourceFile;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
