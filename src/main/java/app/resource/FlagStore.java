/*
 * Keeps two record tables read from one resource path, the main one from mode 0 and the secondary
 * one from mode 1, each with one boolean flag per record. Every table and flag array is static, so
 * all instances share them; the constructor loads each part only while it is still missing, and
 * later instances reuse what is loaded. Getters look up a RecordEntry by index and return one
 * field, copied through instance temp fields. Setters change single flags and do nothing while the
 * matching array is null.
 */
package app.resource;

import java.io.IOException;
import java.util.Vector;

public final class FlagStore {
    private static ResourceFile file;
    private static ResourceFile secondaryFile;
    /**
     * Replaced by the loaded file's record list in the constructor; index i here matches flags[i].
     */
    private static Vector entries = new Vector(100);
    private static Vector secondaryEntries = new Vector(100);
    /**
     * Null until the constructor loads the main table, so it also marks whether that table is
     * loaded.
     */
    protected static boolean[] flags;
    protected static boolean[] secondaryFlags;
    private RecordEntry entry;
    private String tempText;
    private String tempValue;
    private int tempId;
    private int tempCount;
    private String tempLabel;
    private String tempSecond;
    private int tempExtra;

    public FlagStore(String resourcePath) throws IOException {
        // Load the secondary flag table once.
        if (secondaryFile == null) {
            secondaryFile = ResourceFile.open(resourcePath, 1);
            secondaryEntries = secondaryFile.records;
            // Sized by the record count, so flag i belongs to secondaryEntries element i.
            secondaryFlags = new boolean[secondaryEntries.size()];
            for (int index = 0; index < secondaryFlags.length; index++) {
                secondaryFlags[index] = false;
            }
        }
        // Skip reloading the main flag table if it is already cached.
        if (flags != null) {
            return;
        }
        file = ResourceFile.open(resourcePath, 0);
        entries = file.records;
        flags = new boolean[entries.size()];
        for (int index = 0; index < flags.length; index++) {
            flags[index] = false;
        }
    }

    /**
     * Both arrays are dereferenced without a null check, so a constructor must have run first.
     */
    public final void clearFlags() {
        // Clear both flag tables together.
        for (int index = 0; index < flags.length; index++) {
            flags[index] = false;
        }
        for (int index = 0; index < secondaryFlags.length; index++) {
            secondaryFlags[index] = false;
        }
    }

    public final int getCount(int kind) {
        entry = (RecordEntry) entries.elementAt(kind);
        tempId = entry.count;
        return tempId;
    }

    public final int getKind(int kind) {
        entry = (RecordEntry) entries.elementAt(kind);
        tempId = entry.id;
        return tempId;
    }

    /**
     * Only indices below the size and not -1 are looked up; otherwise tempText is kept and the
     * label from the previous hit (or null) is returned.
     */
    public final String getTextA(int kind) {
        if (kind < entries.size() && kind != -1) {
            entry = (RecordEntry) entries.elementAt(kind);
            tempText = entry.label;
        }
        return tempText;
    }

    public final String getNameA(int kind) {
        entry = (RecordEntry) entries.elementAt(kind);
        tempValue = entry.text;
        return tempValue;
    }

    /**
     * Returns the second extra byte, which stays 0 when the record had no extra bytes.
     */
    public final int getExtra(int kind) {
        entry = (RecordEntry) entries.elementAt(kind);
        tempExtra = entry.extra[1];
        return tempExtra;
    }

    /**
     * An index outside the array throws, because only the null case is guarded here.
     */
    public final void setFlag(int kind) {
        if (flags == null) {
            return;
        }
        if (!flags[kind]) {
            flags[kind] = true;
        }
    }

    public final void setSecondaryFlag(int kind) {
        if (secondaryFlags == null) {
            return;
        }
        if (!secondaryFlags[kind]) {
            secondaryFlags[kind] = true;
        }
    }

    public final void clearSecondaryFlag(int index) {
        if (secondaryFlags == null) {
            return;
        }
        if (secondaryFlags[index]) {
            secondaryFlags[index] = false;
        }
    }

    public final void clearFlag(int kind) {
        if (flags == null) {
            return;
        }
        if (flags[kind]) {
            flags[kind] = false;
        }
    }

    /**
     * Out-of-range indices and 255 read as unset instead of throwing; for example, isFlag(255) is
     * false even when flags has more than 255 entries.
     */
    public final boolean isFlag(int index) {
        if (index < flags.length && index >= 0 && index != 255) {
            return flags[index];
        }
        return false;
    }

    public final boolean isSecondaryFlag(int index) {
        if (index < secondaryFlags.length && index >= 0 && index != 255) {
            return secondaryFlags[index];
        }
        return false;
    }

    /**
     * Unlike getTextB, this reads without a range check.
     */
    public final int getCountB(int kind) {
        entry = (RecordEntry) secondaryEntries.elementAt(kind);
        tempCount = entry.count;
        return tempCount;
    }

    public final String getTextB(int index) {
        if (index < secondaryEntries.size() && index != -1) {
            entry = (RecordEntry) secondaryEntries.elementAt(index);
            tempSecond = entry.label;
        }
        return tempSecond;
    }

    public final String getNameB(int kind) {
        entry = (RecordEntry) secondaryEntries.elementAt(kind);
        tempLabel = entry.text;
        return tempLabel;
    }

    public static boolean[] getFlags() {
        return flags;
    }

    public static boolean[] getSecondaryFlags() {
        return secondaryFlags;
    }

    /**
     * Replaces the shared array for every instance; the later bounds checks in isSecondaryFlag use
     * the new array's length.
     */
    public final void setSecondaryFlags(boolean[] secondaryFlags) {
        FlagStore.secondaryFlags = secondaryFlags;
    }
}
