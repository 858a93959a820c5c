package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class StageInfo {
    // One character of r.bin.
    int version; // actor type the character is played by
    String name; // speaker name, "-1" hides it
    int flags; // portrait animation id, -1 for none
    int limit; // slot in ScriptPlayer.positionTable (0..22)
    Vector entries; // ItemRecord script entry points

    /**
     * Layout: version, name, flags, limit, record count, then that many records. On an IOException
     * the constructor does not throw; fields read so far are kept and the rest stay at defaults.
     */
    public StageInfo(InputStream in) {
        try {
            this.version = StreamReader.readShort(in);
            this.name = StreamReader.readString(in);
            this.flags = (int) StreamReader.readShort(in);
            this.limit = (int) StreamReader.readShort(in);
            short cnt = StreamReader.readShort(in);
            this.entries = new Vector(100);
            for (short i = 0; i < cnt; i = (short) (i + 1)) {
                this.entries.addElement(new ItemRecord(in));
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public int getVersion() {
        return this.version;
    }

    public String getName() {
        return this.name;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getLimit() {
        return this.limit;
    }

    public Vector getEntries() {
        return this.entries;
    }
}
