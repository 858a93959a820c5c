/*
 * Loads one RecordEntry table from mode 2 of the resource on first construction and shares it
 * through static fields with every later instance. getLabel and getText check the range and return
 * the previous result on a miss; getCount and getKind index directly.
 */
package app.resource;

import java.io.IOException;
import java.util.Vector;

public final class StringTable {
    private static ResourceFile file;
    private static Vector entries = new Vector(100);
    private String lastText;
    private String lastLabel;
    private RecordEntry current;
    /**
     * Shared by getCount and getKind, so each call overwrites the other's last value.
     */
    private int lastValue;

    public StringTable(String resourcePath) throws IOException {
        // Load the string table on first instantiation and keep it shared by id reads.
        if (file != null) {
            return;
        }
        file = ResourceFile.open(resourcePath, 2);
        entries = file.records;
    }

    public final String getLabel(int id) {
        // An index that is out of range or -1 returns the label from the previous successful call,
        // or null when there was none.
        if (id < entries.size() && id != -1) {
            current = (RecordEntry) entries.elementAt(id);
            lastLabel = current.label;
        }
        return lastLabel;
    }

    public final int getCount(int id) {
        // This lookup has no range check.
        current = (RecordEntry) entries.elementAt(id);
        lastValue = current.count;
        return lastValue;
    }

    public final int getKind(int id) {
        current = (RecordEntry) entries.elementAt(id);
        lastValue = current.kind;
        return lastValue;
    }

    public final String getText(int id) {
        if (id < entries.size() && id != -1) {
            current = (RecordEntry) entries.elementAt(id);
            lastText = current.text;
        }
        return lastText;
    }
}
