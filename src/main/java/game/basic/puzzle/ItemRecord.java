/*
 * Reads one record of four consecutive little-endian shorts, stored in order as id, group, scene
 * and line; id has no getter.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;

public class ItemRecord {
    int id;
    int group;
    int scene;
    int line;

    public ItemRecord(InputStream in) {
        try {
            this.id = StreamReader.readShort(in);
            this.group = StreamReader.readShort(in);
            this.scene = StreamReader.readShort(in);
            this.line = StreamReader.readShort(in);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RuntimeException(ioe.toString());
        }
    }

    public int getGroup() {
        return this.group;
    }

    public int getScene() {
        return this.scene;
    }

    public int getLine() {
        return this.line;
    }
}
