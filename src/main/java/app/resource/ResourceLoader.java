/*
 * Reads a count and that many GroupRecord entries, then a count and that many ResourceHeader
 * entries, from a stream opened through StreamReader.openSkipping. Unlike ResourceFile it never
 * throws: errors are printed, and the loader is returned with whatever was read.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceLoader {
    Vector records = new Vector(100);
    Vector entries = new Vector(100);

    public static ResourceLoader load(String resourcePath, int mode) {
        ResourceLoader resourceLoader = new ResourceLoader();
        InputStream inputStream = null;
        try {
            short recordCount = StreamReader.readShort(inputStream = StreamReader.openSkipping(resourcePath, 0));
            for (int index = 0; index < recordCount; index++) {
                resourceLoader.records.addElement(new GroupRecord(inputStream));
            }
            short entryCount = StreamReader.readShort(inputStream);
            for (int index = 0; index < entryCount; index++) {
                resourceLoader.entries.addElement(new ResourceHeader(inputStream));
            }
            return resourceLoader;
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }
        return resourceLoader;
    }
}
