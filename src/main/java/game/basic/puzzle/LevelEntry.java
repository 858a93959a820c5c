/*
 * Parses one level record in this order: id (short), kind (byte), weight, score, a count followed
 * by that many PuzzleHeader records, then a count followed by that many strings. Any IOException
 * propagates to the caller.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class LevelEntry {
    public static int KIND_NONE;
    public static int KIND_SINGLE;
    public static int KIND_MULTI;
    Vector entries;
    public int id;
    public int kind;
    public int weight;
    public int score;
    TextBlock extra;

    static {
        // The kind codes are 0, 1 and 2, set as plain static fields in this block.
        LevelEntry.KIND_NONE = 0;
        LevelEntry.KIND_SINGLE = 1;
        LevelEntry.KIND_MULTI = 2;
    }

    public LevelEntry(final InputStream in) throws IOException {
        this.id = StreamReader.readShort(in);
        this.kind = StreamReader.readByte(in);
        this.weight = StreamReader.readShort(in);
        this.score = StreamReader.readShort(in);
        final short entryCnt = StreamReader.readShort(in);
        this.entries = new Vector(100);
        for (short i = 0; i < entryCnt; ++i) {
            this.entries.addElement(new PuzzleHeader(in));
        }
        final short extraCnt = StreamReader.readShort(in);
        // A zero or negative count leaves extra null, so callers of getExtra must check for null.
        if (extraCnt > 0) {
            this.extra = new TextBlock(in, extraCnt);
        }
    }

    public Vector getEntries() {
        return this.entries;
    }

    public TextBlock getExtra() {
        return this.extra;
    }
}
