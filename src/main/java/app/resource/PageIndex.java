/*
 * Looks up text from record entries read from a resource archive that every instance shares. The
 * first construction opens the archive and takes its record list; later constructions reuse it and
 * ignore their name. textAt reads an entry's label and keyAt its text.
 */
package app.resource;

import java.io.IOException;
import java.util.Vector;

public final class PageIndex {
    private static ResourceFile archive;
    private static Vector entries = new Vector(100);
    private String key;
    private String text;
    private RecordEntry entry;

    public PageIndex(String name) throws IOException {
        // the archive is shared and only opened once
        if (archive == null) {
            archive = ResourceFile.open(name, 3);
            entries = archive.records;
        }
    }

    public final String textAt(int index) {
        // For an index that is too large or -1, the text from the last good lookup comes back, or
        // null if none has happened yet.
        if (index < entries.size() && index != -1) {
            this.entry = (RecordEntry) entries.elementAt(index);
            this.text = this.entry.label;
        }
        return this.text;
    }

    public final String keyAt(int index) {
        // No bounds check: Vector.elementAt throws for an index outside the vector.
        this.entry = (RecordEntry) entries.elementAt(index);
        this.key = this.entry.text;
        return this.key;
    }
}
