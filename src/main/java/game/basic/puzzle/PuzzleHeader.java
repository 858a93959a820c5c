/*
 * Decodes one fixed-order header record from a stream in the constructor; the getters only expose
 * fields already read there.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;

public final class PuzzleHeader {
    // One header per script line. In questioning scenes (LevelEntry.KIND_MULTI) ScriptPlayer reads
    // the seven shorts as the evidence branch, in the argument order of its present-evidence line:
    int requiredId;
    int successScene;
    int successLine;
    int failScene;
    int failLine;
    int cancelScene;
    int cancelLine;
    boolean singleChoice; // no cancel branch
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
     * Stream order: seven shorts, then three flag bytes read as looping, singleChoice and
     * hasExtra, where any nonzero byte is true, then the optional extra block. The flag order
     * differs from the order the fields are declared in.
     */
    public PuzzleHeader(InputStream is) throws IOException {
        requiredId = StreamReader.readShort(is);
        successScene = StreamReader.readShort(is);
        successLine = StreamReader.readShort(is);
        failScene = StreamReader.readShort(is);
        failLine = StreamReader.readShort(is);
        cancelScene = StreamReader.readShort(is);
        cancelLine = StreamReader.readShort(is);
        looping = StreamReader.readByte(is) != 0;
        singleChoice = StreamReader.readByte(is) != 0;
        hasExtra = StreamReader.readByte(is) != 0;
        // Without the extra block the six extra values stay 0 and pattern stays null.
        if (hasExtra) {
            extraWidth = StreamReader.readShort(is);
            extraHeight = StreamReader.readShort(is);
            extraColumns = StreamReader.readShort(is);
            extraRows = StreamReader.readShort(is);
            extraType = StreamReader.readShort(is);
            extraDelay = StreamReader.readShort(is);
            // A length of 0 or less reads no entries and leaves pattern null, so users of pattern
            // must test for null. Example: length 3 reads three more shorts into pattern[0..2].
            short patternLength = StreamReader.readShort(is);
            if (patternLength > 0) {
                pattern = new int[patternLength];
                for (int i = 0; i < patternLength; i++)
                    pattern[i] = StreamReader.readShort(is);

            }
        }
    }

    public int getRequiredId() {
        return requiredId;
    }

    public int getSuccessScene() {
        return successScene;
    }

    public int getSuccessLine() {
        return successLine;
    }

    public int getFailScene() {
        return failScene;
    }

    public int getFailLine() {
        return failLine;
    }

    public int getCancelScene() {
        return cancelScene;
    }

    public int getCancelLine() {
        return cancelLine;
    }

    public boolean isSingleChoice() {
        return singleChoice;
    }
}
