/*
 * Keeps up to nine static tables of level entries. load fills one from a resource holding a
 * little-endian short record count followed by that many LevelEntry records.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class DataTable {
    Vector items;
    public static DataTable[] tables;

    static {
        // Slots run 0 to 8; load with any other slot throws ArrayIndexOutOfBoundsException.
        DataTable.tables = new DataTable[9];
    }

    private DataTable() {
        this.items = new Vector(100);
    }

    public static void load(final String path, final int slot) {
        // The slot is replaced before reading starts, so after an IOException it holds only the
        // entries read so far.
        DataTable.tables[slot] = new DataTable();
        InputStream _in = null;
        try {
            _in = path.getClass().getResourceAsStream(path);
            final short cnt = StreamReader.readShort(_in);
            for (short i = 0; i < cnt; ++i) {
                DataTable.tables[slot].items.addElement(new LevelEntry(_in));
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (_in != null) {
                try {
                    _in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public Vector getItems() {
        return this.items;
    }
}
