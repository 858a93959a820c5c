package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;

public final class PuzzleHeader {
    // One header per script line. In questioning scenes (LevelEntry.KIND_MULTI) ScriptPlayer reads
    // the seven shorts as the evidence branch, in the argument order of its present-evidence line:
    int width; // required id
    int height; // success scene
    int columns; // success line
    int rows; // fail scene
    int type; // fail line
    int frames; // cancel scene
    int delay; // cancel line
    boolean flipped; // single choice: no cancel branch (the twin reader keeps only this byte)
    boolean hasExtra;
    int extraWidth;
    int extraHeight;
    int extraColumns;
    int extraRows;
    int extraType;
    int extraDelay;
    int pattern[];
    boolean looping;

    /**
     * Fields are read in a fixed order, seven shorts and then three flag bytes where nonzero means
     * true, so the file and this order must match.
     */
    public PuzzleHeader(InputStream is) throws IOException {
        width = StreamReader.readShort(is);
        height = StreamReader.readShort(is);
        columns = StreamReader.readShort(is);
        rows = StreamReader.readShort(is);
        type = StreamReader.readShort(is);
        frames = StreamReader.readShort(is);
        delay = StreamReader.readShort(is);
        looping = StreamReader.readByte(is) != 0;
        flipped = StreamReader.readByte(is) != 0;
        hasExtra = StreamReader.readByte(is) != 0;
        // When hasExtra is false nothing more is read, the extra fields stay 0 and pattern stays
        // null.
        if (hasExtra) {
            extraWidth = StreamReader.readShort(is);
            extraHeight = StreamReader.readShort(is);
            extraColumns = StreamReader.readShort(is);
            extraRows = StreamReader.readShort(is);
            extraType = StreamReader.readShort(is);
            extraDelay = StreamReader.readShort(is);
            short patternLength = StreamReader.readShort(is);
            // A pattern length of zero or less leaves pattern null.
            if (patternLength > 0) {
                pattern = new int[patternLength];
                for (int i = 0; i < patternLength; i++)
                    pattern[i] = StreamReader.readShort(is);

            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getType() {
        return type;
    }

    public int getFrames() {
        return frames;
    }

    public int getDelay() {
        return delay;
    }

    public boolean isFlipped() {
        return flipped;
    }
}
