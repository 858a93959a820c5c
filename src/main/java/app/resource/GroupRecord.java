/*
 * Reads a group record, with its type, name and position followed by a count and that many
 * IndexRecord children.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class GroupRecord {
    int type;
    String name;
    int x;
    int y;
    Vector children;

    public GroupRecord(InputStream inputStream) {
        try {
            type = StreamReader.readShort(inputStream);
            name = StreamReader.readString(inputStream);
            x = StreamReader.readShort(inputStream);
            y = StreamReader.readShort(inputStream);
            int childCount = StreamReader.readShort(inputStream);
            children = new Vector(100);
            for (int index = 0; index < childCount; index++) {
                children.addElement(new IndexRecord(inputStream));
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}
