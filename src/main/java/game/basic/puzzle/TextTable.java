/*
 * Looks up two text fields of the levels that are loaded once, as PuzzleData index 3, into a list
 * shared by every instance.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.util.Vector;

public class TextTable {
    private static PuzzleData source;
    private static Vector entries;
    private String textB;
    private String textA;
    private PuzzleLevel current;

    static {
        TextTable.entries = new Vector(100);
    }

    public TextTable(final String dir) throws IOException {
        if (TextTable.source == null) {
            TextTable.source = PuzzleData.load(dir, 3);
            TextTable.entries = TextTable.source.getLevels();
        }
    }

    public String getFirstText(final int i) {
        // Out-of-range indexes and -1 return the last text found, or null before any hit.
        if (i < TextTable.entries.size() && i != -1) {
            this.current = (PuzzleLevel) TextTable.entries.elementAt(i);
            this.textA = this.current.file;
        }
        return this.textA;
    }

    public String getSecondText(final int i) {
        // There is no range check here, so a bad index throws ArrayIndexOutOfBoundsException from
        // elementAt.
        this.current = (PuzzleLevel) TextTable.entries.elementAt(i);
        return this.textB = this.current.name;
    }
}
