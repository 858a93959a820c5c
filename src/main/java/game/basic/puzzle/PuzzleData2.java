/*
 * Tracks two sets of boolean flags, visited and marked, over two level lists loaded from the same
 * directory as PuzzleData indexes 0 and 1. The lists, sources and flag arrays are static, so every
 * instance shares them and only the first construction loads anything. Each flag array is as long
 * as its list, so a list index is also a flag index. Each getter looks up a PuzzleLevel by index,
 * keeps it in current, and stores the field it returns in a per-instance field.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.util.Vector;

public class PuzzleData2 {
    /**
     * Shared by all instances; ReelView reads it directly when it builds its slots.
     */
    protected static boolean[] visited;
    protected static boolean[] marked;
    private static PuzzleData visitedSource;
    private static PuzzleData markedSource;
    private static Vector visitedItems = new Vector(100);
    private static Vector markedItems = new Vector(100);
    private PuzzleLevel current;
    private int cachedValue;
    private String cachedText;
    private String textValue;
    private int intValue;
    private String labelText;
    private String nameText;
    private int secondValue;
    private int lastIndex;

    public PuzzleData2(String dir) throws IOException {
        // Each list is loaded at most once per run; a later construction with another dir reuses
        // the first data.
        if (PuzzleData2.markedSource == null) {
            PuzzleData2.markedSource = PuzzleData.load(dir, 1);
            PuzzleData2.markedItems = PuzzleData2.markedSource.getLevels();
            int max = PuzzleData2.markedItems.size();
            PuzzleData2.marked = new boolean[max];
            for (int i = 0; i < max; ++i) {
                PuzzleData2.marked[i] = false;
            }
        }
        if (PuzzleData2.visited != null) {
            return;
        }
        PuzzleData2.visitedSource = PuzzleData.load(dir, 0);
        PuzzleData2.visitedItems = PuzzleData2.visitedSource.getLevels();
        int max = PuzzleData2.visitedItems.size();
        PuzzleData2.visited = new boolean[max];
        for (int i = 0; i < max; ++i) {
            PuzzleData2.visited[i] = false;
        }
    }

    public void clearFlags() {
        for (int i = 0; i < PuzzleData2.visited.length; ++i) {
            PuzzleData2.visited[i] = false;
        }
        for (int i = 0; i < PuzzleData2.marked.length; ++i) {
            PuzzleData2.marked[i] = false;
        }
    }

    public int getCode(int id) {
        this.current = (PuzzleLevel) PuzzleData2.visitedItems.elementAt(id);
        // Yields the level's cost; elementAt throws ArrayIndexOutOfBoundsException for an index
        // outside the list.
        return this.cachedValue = this.current.cost;
    }

    public int getCount(int id) {
        this.current = (PuzzleLevel) PuzzleData2.visitedItems.elementAt(id);
        // Yields the id stored in the level record.
        return this.cachedValue = this.current.id;
    }

    public String getName(int id) {
        // Out-of-range ids and -1 leave textValue unchanged, so the previous name comes back
        // again, or null if none has been read yet.
        if (id < PuzzleData2.visitedItems.size() && id != -1) {
            this.current = (PuzzleLevel) PuzzleData2.visitedItems.elementAt(id);
            this.textValue = this.current.file;
        }
        return this.textValue;
    }

    public String getLabel(int id) {
        this.current = (PuzzleLevel) PuzzleData2.visitedItems.elementAt(id);
        return this.cachedText = this.current.name;
    }

    public int getSecondValue(int id) {
        this.current = (PuzzleLevel) PuzzleData2.visitedItems.elementAt(id);
        // Reads the second element of positions, so that array needs at least two entries.
        return this.secondValue = this.current.positions[1];
    }

    public void markVisited(int i) {
        if (PuzzleData2.visited == null) {
            return;
        }
        if (!PuzzleData2.visited[i]) {
            PuzzleData2.visited[i] = true;
            // lastIndex records the last index whose visited flag actually changed, set here or in
            // unmarkVisited; setting a flag that is already set leaves lastIndex alone.
            this.lastIndex = i;
        }
    }

    public void markMarked(int i) {
        if (PuzzleData2.marked == null) {
            return;
        }
        if (!PuzzleData2.marked[i]) {
            PuzzleData2.marked[i] = true;
        }
    }

    public void unmarkMarked(int i) {
        if (PuzzleData2.marked == null) {
            return;
        }
        if (PuzzleData2.marked[i]) {
            PuzzleData2.marked[i] = false;
        }
    }

    public void unmarkVisited(int i) {
        if (PuzzleData2.visited == null) {
            return;
        }
        if (PuzzleData2.visited[i]) {
            PuzzleData2.visited[i] = false;
            this.lastIndex = i;
        }
    }

    public boolean isVisited(int i) {
        // Out-of-range indexes and 255 report false instead of throwing.
        if (i >= PuzzleData2.visited.length || i < 0 || i == 255) {
            return false;
        }
        return PuzzleData2.visited[i];
    }

    public boolean isMarked(int i) {
        if (i >= PuzzleData2.marked.length || i < 0 || i == 255) {
            return false;
        }
        return PuzzleData2.marked[i];
    }

    public int getAltValue(int id) {
        this.current = (PuzzleLevel) PuzzleData2.markedItems.elementAt(id);
        // The alt getters read the marked list rather than the visited one.
        return this.intValue = this.current.cost;
    }

    public String getAltName(int id) {
        if (id < PuzzleData2.markedItems.size() && id != -1) {
            this.current = (PuzzleLevel) PuzzleData2.markedItems.elementAt(id);
            this.nameText = this.current.file;
        }
        return this.nameText;
    }

    public String getAltLabel(int id) {
        this.current = (PuzzleLevel) PuzzleData2.markedItems.elementAt(id);
        return this.labelText = this.current.name;
    }

    public static boolean[] getVisited() {
        return PuzzleData2.visited;
    }

    public static boolean[] getMarked() {
        return PuzzleData2.marked;
    }

    public void setMarked(boolean[] marked) {
        // Replaces the shared array for every instance without touching the list loaded from index
        // 1, so flag and list lengths can then differ.
        PuzzleData2.marked = marked;
    }
}
