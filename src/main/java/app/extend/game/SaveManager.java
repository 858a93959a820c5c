/*
 * Saves and loads two game slots as SaveStore records. Each record starts with four ints (scene
 * id, play hours, play minutes and game mode), followed by what CampusScene.saveSceneId writes.
 * loadAll reads only these headers into the static per-slot arrays, while loadSlot skips them and
 * passes the rest to CampusScene.loadSceneId. Slot numbers are 0 and 1; the arrays have two
 * entries, so other numbers index past them.
 */
package app.extend.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import rpg.basic.gameUtil.SaveStore;
import rpg.basic.scene.MapScene;

public class SaveManager {

    private static SaveStore store = new SaveStore();
    /**
     * Per-slot header values, filled by writeSlot when saving and by loadAll from stored records.
     */
    public static int[] sceneIds = new int[2];
    public static int[] playHours = new int[2];
    public static int[] playMinutes = new int[2];
    public static int[] gameModes = new int[2];
    public static boolean[] slotSaved = new boolean[2];

    public static final void saveSlot(int slot) {
        try {
            // Set before writing, and reset from the store after it, as SaveStore drops write errors.
            slotSaved[slot] = true;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(stream);
            CampusScene campus = CampusScene.getInstance();
            // The header must be written first, since both loaders read four ints before anything
            // else.
            writeSlot(slot, data);
            campus.saveSceneId(data);
            store.saveRecord(stream.toByteArray(), slot);
            slotSaved[slot] = slotExists(slot);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final boolean loadSlot(int slot) {
        try {
            if (!slotExists(slot)) {
                // A slot without a record returns false and leaves the scene untouched.
                reset();
                return false;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(store.loadRecord(slot));
            DataInputStream data = new DataInputStream(stream);
            CampusScene campus = CampusScene.getInstance();
            // Skips the four header ints in the order writeSlot writes them.
            data.readInt();
            data.readInt();
            data.readInt();
            data.readInt();
            campus.loadSceneId(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // true means the record existed; a failure while reading is printed and still returns
        // true.
        return true;
    }

    public static final boolean loadAll() {
        // A slot with no record keeps its previous array values and slotSaved flag.
        try {
            for (int i = 0; i < 2; i++) {
                if (slotExists(i)) {
                    slotSaved[i] = true;
                    ByteArrayInputStream stream = new ByteArrayInputStream(store.loadRecord(i));
                    DataInputStream data = new DataInputStream(stream);
                    sceneIds[i] = data.readInt();
                    playHours[i] = data.readInt();
                    playMinutes[i] = data.readInt();
                    gameModes[i] = data.readInt();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static final boolean writeSlot(int slot, DataOutputStream stream) {
        byte[] playTime = GameFlow.getInstance().getPlayTimeBytes();
        // Hours and minutes come from bytes 0 and 1 of the play time and are widened as signed
        // bytes.
        playHours[slot] = playTime[0];
        playMinutes[slot] = playTime[1];
        sceneIds[slot] = MapScene.sceneId;
        gameModes[slot] = GameFlow.gameMode;
        try {
            stream.writeInt(MapScene.sceneId);
            stream.writeInt(playHours[slot]);
            stream.writeInt(playMinutes[slot]);
            stream.writeInt(GameFlow.gameMode);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public static final void reset() {

    }

    public static final boolean hasAnySave() {
        return store.countRecords() > 0;
    }

    public static final boolean slotExists(int slot) {
        // A slot counts as existing when the store holds at least one record at that index.
        return store.countRecordsAt(slot) > 0;
    }
}
