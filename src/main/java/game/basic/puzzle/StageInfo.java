package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class StageInfo {
    // One character of r.bin.
    int actorType; // the actor the character is played by
    String name; // speaker name, "-1" hides it
    int portraitAnim; // -1 for none
    int slot; // in ScriptPlayer.positionTable (0..22)
    Vector entries; // ItemRecord script entry points

    /**
     * Layout: actorType, name, portraitAnim, slot, record count, then that many records. On an
     * IOException the constructor does not throw; fields read so far are kept and the rest stay at
     * defaults.
     */
    public StageInfo(InputStream in) {
        try {
            this.actorType = StreamReader.readShort(in);
            this.name = StreamReader.readString(in);
            this.portraitAnim = StreamReader.readShort(in);
            this.slot = StreamReader.readShort(in);
            short cnt = StreamReader.readShort(in);
            this.entries = new Vector(100);
            for (short i = 0; i < cnt; i = (short) (i + 1)) {
                this.entries.addElement(new ItemRecord(in));
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public int getActorType() {
        return this.actorType;
    }

    public String getName() {
        return this.name;
    }

    public int getPortraitAnim() {
        return this.portraitAnim;
    }

    public int getSlot() {
        return this.slot;
    }

    public Vector getEntries() {
        return this.entries;
    }
}
