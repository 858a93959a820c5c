/*
 * Reads one record as seven shorts, stored in the order x, y, w, h, frame, speed, duration; each
 * short widens to int and keeps its sign.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;

public final class PuzzleRecord {
    public int x;
    public int y;
    public int w;
    public int h;
    public int frame;
    public int speed;
    public int duration;

    public PuzzleRecord(InputStream is) throws IOException {
        x = StreamReader.readShort(is);
        y = StreamReader.readShort(is);
        w = StreamReader.readShort(is);
        h = StreamReader.readShort(is);
        frame = StreamReader.readShort(is);
        speed = StreamReader.readShort(is);
        duration = StreamReader.readShort(is);
    }
}
