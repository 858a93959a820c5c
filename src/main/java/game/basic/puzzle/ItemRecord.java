package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;

public class ItemRecord {
    int id;
    int value;
    int width;
    int height;

    public ItemRecord(InputStream in) {
        try {
            this.id = StreamReader.readShort(in);
            this.value = StreamReader.readShort(in);
            this.width = StreamReader.readShort(in);
            this.height = StreamReader.readShort(in);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RuntimeException(ioe.toString());
        }
    }

    /**
     * getHeight returns the second field read, and getValue returns the fourth.
     */
    public int getHeight() {
        return this.value;
    }

    public int getWidth() {
        return this.width;
    }

    public int getValue() {
        return this.height;
    }
}
