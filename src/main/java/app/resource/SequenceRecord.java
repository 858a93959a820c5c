/*
 * Reads one animation sequence: a skipped short, a speed byte, two skipped shorts, a frame count
 * with that many FrameHeader entries, then an optional block of strings.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class SequenceRecord {
    public static int FORMAT_VERSION;
    private Vector frames;
    private StringRecord extra;
    public int speed;

    public SequenceRecord(InputStream inputStream) throws IOException {
        // Read the sequence header before the frame headers.
        StreamReader.readShort(inputStream);
        speed = StreamReader.readByte(inputStream);
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
        int frameCount = StreamReader.readShort(inputStream);
        // Each FrameHeader reads its own length from the stream, so frames must be parsed one
        // after another.
        frames = new Vector(100);
        for (int index = 0; index < frameCount; index++) {
            frames.addElement(new FrameHeader(inputStream));
        }
        int extraCount = StreamReader.readShort(inputStream);
        // A zero or negative count leaves extra null, and getExtra then returns null.
        if (extraCount > 0) {
            extra = new StringRecord(inputStream, extraCount);
        }
    }

    public final Vector getFrames() {
        return frames;
    }

    public final StringRecord getExtra() {
        return extra;
    }

    static {
        FORMAT_VERSION = 2;
    }
}
