/*
 * Reads one frame header from a stream in a fixed order: seven 16-bit values, a skipped byte, a
 * looping byte and a hasIndices byte, then an optional index block. Any change to the read order
 * shifts every later read in the same stream.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;

public final class FrameHeader {
    private int[] indices;
    int originX;
    int originY;
    int frameCount;
    int duration;
    int flags;
    int pivotX;
    int pivotY;
    boolean looping;
    private boolean hasIndices;

    public FrameHeader(InputStream inputStream)
            throws IOException {
        originX = StreamReader.readShort(inputStream);
        originY = StreamReader.readShort(inputStream);
        frameCount = StreamReader.readShort(inputStream);
        duration = StreamReader.readShort(inputStream);
        flags = StreamReader.readShort(inputStream);
        pivotX = StreamReader.readShort(inputStream);
        pivotY = StreamReader.readShort(inputStream);
        // The byte read here is not kept, but it must be consumed to stay aligned.
        StreamReader.readByte(inputStream);
        looping = StreamReader.readByte(inputStream) != 0;
        hasIndices = StreamReader.readByte(inputStream) != 0;
        // When hasIndices is zero, the header ends here and indices stays null.
        if (!hasIndices) {
            return;
        }
        // Six shorts before the count are read and dropped.
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
        StreamReader.readShort(inputStream);
        short count = StreamReader.readShort(inputStream);
        // A zero or negative count leaves indices null; the count is a short, so at most 32767
        // indices are read.
        if (count > 0) {
            indices = new int[count];
            for (int index = 0; index < count; index++) {
                indices[index] = StreamReader.readShort(inputStream);
            }
        }
    }
}
