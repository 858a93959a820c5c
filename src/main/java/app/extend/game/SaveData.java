/*
 * Keeps three save slots, one per device record store. Each record holds four header ints from
 * writeSlot (scene id, two play-time values and keyState), followed by the data from
 * GameScene.writeState. loadAll reads only the headers into the static slot arrays. load skips the
 * header and passes the rest to GameScene.readState, so both readers depend on the header staying
 * exactly four ints in this order.
 */
package app.extend.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import detective.engine.SaveStore;
import game.scene.SceneMap;

public final class SaveData {
    private static SaveStore store = new SaveStore();
    /**
     * Header values for each slot, indexed 0 to 2; writeSlot fills them when saving and loadAll
     * fills them when reading.
     */
    public static int[] slotIds = new int[3];
    /**
     * Holds getPlayTimeBytes()[0] from the last save of that slot; slotPositionY holds element 1.
     */
    public static int[] slotPositionX = new int[3];
    public static int[] slotPositionY = new int[3];
    public static int[] slotStates = new int[3];
    public static boolean[] slotSaved = new boolean[3];

    public SaveData() {
    }

    public static final void save(int slot) {
        try {
            // slotSaved is set before anything is written and is reset below if the write
            // fails. A slot outside 0..2 throws here and is caught below.
            slotSaved[slot] = true;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1 = new DataOutputStream(stream);
            GameScene gameScene = GameScene.getInstance();
            writeSlot(slot, stream1);
            gameScene.writeState(stream1);
            SaveStore saveStore = store;
            byte[] bytes = stream.toByteArray();
            int index = slot;
            byte[] data = bytes;
            SaveStore storeRef = saveStore;
            String name = null;
            // Each slot number maps to its own record store name.
            switch (index) {
                case 0:
                    name = "Detective";
                    break;
                case 1:
                    name = "Detective1";
                    break;
                case 2:
                    name = "Detective2";
            }
            RecordStore recordStore = null;
            RecordEnumeration enumeration = null;
            try {
                // The store is created if it is absent. If it already holds a record, the first
                // one the enumeration returns is overwritten; otherwise a record is added, so
                // saving never adds a second record to a store.
                if ((enumeration = (recordStore = RecordStore.openRecordStore(name, true)).enumerateRecords(null, null, false)).hasNextElement()) {
                    recordStore.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
            } catch (Exception ignored) {
                slotSaved[slot] = hasSlot(slot);
            } finally {
                if (enumeration != null) {
                    enumeration.destroy();
                }
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (Exception closeError) {}
                }
            }
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when the slot has no record. A read error is printed and the method still
     * returns true, possibly after readState has consumed part of the data.
     */
    public static final boolean load(int slot) {
        try {
            if (!hasSlot(slot)) {
                return false;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(store.readRecord(slot));
            DataInputStream stream1 = new DataInputStream(stream);
            GameScene gameScene = GameScene.getInstance();
            // These four reads skip the header so that readState starts where writeState began.
            stream1.readInt();
            stream1.readInt();
            stream1.readInt();
            stream1.readInt();
            gameScene.readState(stream1);
        } catch (Exception e1) {
            Exception e2 = e1;
            e1.printStackTrace();
        }
        return true;
    }

    /**
     * Slots without a record keep the values the arrays held before. An exception ends the loop
     * and leaves later slots unread; the method returns true either way.
     */
    public static final boolean loadAll() {
        try {
            for (int i = 0; i < 3; i = i + 1) {
                if (hasSlot(i)) {
                    slotSaved[i] = true;
                    ByteArrayInputStream stream = new ByteArrayInputStream(store.readRecord(i));
                    DataInputStream stream1 = new DataInputStream(stream);
                    slotIds[i] = stream1.readInt();
                    slotPositionX[i] = stream1.readInt();
                    slotPositionY[i] = stream1.readInt();
                    slotStates[i] = stream1.readInt();
                }
            }
        } catch (Exception e1) {
            Exception e2 = e1;
            e1.printStackTrace();
        }
        return true;
    }

    /**
     * Copies the header into the slot arrays and writes it in the order loadAll reads it back. An
     * IOException is printed and true is still returned.
     */
    private static boolean writeSlot(int slot, DataOutputStream stream) {
        slotPositionX[slot] = GameStateManager.getInstance().getPlayTimeBytes()[0];
        slotPositionY[slot] = GameStateManager.getInstance().getPlayTimeBytes()[1];
        slotIds[slot] = SceneMap.currentSceneId;
        slotStates[slot] = GameStateManager.keyState;
        try {
            stream.writeInt(SceneMap.currentSceneId);
            stream.writeInt(slotPositionX[slot]);
            stream.writeInt(slotPositionY[slot]);
            stream.writeInt(GameStateManager.keyState);
        } catch (IOException e1) {
            IOException e2 = e1;
            e1.printStackTrace();
        }
        return true;
    }

    public static final boolean hasSave() {
        if (store.totalRecords() > 0) {
            return true;
        }
        return false;
    }

    public static final boolean hasSlot(int slot) {
        if (store.recordCount(slot) > 0) {
            return true;
        }
        return false;
    }
}
