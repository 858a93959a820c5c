/*
 * Keeps up to three save slots, each in its own MIDP record store holding one record. Slot indices
 * 0 to 2 choose the store name, and saveRecord overwrites the store's record or creates it when
 * the store is empty. Each method opens a store and closes it again before returning on success.
 * Failures are not thrown to the caller: counts become 0, loads return null and saves are dropped.
 */
package rpg.basic.gameUtil;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SaveStore
{

    public int countRecords()
    {
        try
        {
            // Opening with true creates a missing store, so counting also creates empty stores for
            // all three slots.
            RecordStore store = RecordStore.openRecordStore("Detective", true);
            int count1 = store.getNumRecords();
            store.closeRecordStore();
            store = null;
            store = RecordStore.openRecordStore("Detective1", true);
            int count2 = store.getNumRecords();
            store.closeRecordStore();
            store = null;
            store = RecordStore.openRecordStore("Detective2", true);
            int count3 = store.getNumRecords();
            store.closeRecordStore();
            store = null;
            return count1 + count2 + count3;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public int countRecordsAt(int index)
    {
        String name = null;
        // Only indices 0 to 2 select a store name; for other values the name stays null.
        switch (index)
        {
            case 0:
                name = "Detective";
                break;
            case 1:
                name = "Detective1";
                break;
            case 2:
                name = "Detective2";
                break;
        }

        RecordStore store = null;
        int count = 0;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            count = store.getNumRecords();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
        return count;
    }

    public final void saveRecord(byte[] data, int index)
    {
        String name = null;
        switch (index)
        {
            case 0:
                name = "Detective";
                break;
            case 1:
                name = "Detective1";
                break;
            case 2:
                name = "Detective2";
                break;
        }

        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            // Without a filter or comparator the enumeration order is unspecified, which does not
            // matter while the store holds at most one record.
            RecordEnumeration it = store.enumerateRecords(null, null, false);
            if (it.hasNextElement())
            {
                // The existing record is overwritten in place, so repeated saves keep a single
                // record.
                store.setRecord(it.nextRecordId(), data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
            it.destroy();
            store.closeRecordStore();
            store = null;
        }
        catch (Exception e)
        {
            // Errors are swallowed after the store is closed, so the caller cannot tell a failed
            // save from a successful one.
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex) {}
            }
        }
    }

    public byte[] loadRecord(int index)
    {
        String name = null;
        switch (index)
        {
            case 0:
                name = "Detective";
                break;
            case 1:
                name = "Detective1";
                break;
            case 2:
                name = "Detective2";
                break;
        }

        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            RecordEnumeration it = store.enumerateRecords(null, null, false);
            byte[] data = null;
            // An empty store leaves data null, just as a failure does.
            if (it.hasNextElement())
            {
                data = it.nextRecord();
            }
            it.destroy();
            store.closeRecordStore();
            store = null;
            return data;
        }
        catch (Exception e) {}
        return null;
    }
}
