package detective.engine;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Read-only view over the three RMS record stores that hold saved games.
 *
 * <p>Each save slot is backed by one of {@code "Detective"},
 * {@code "Detective1"} and {@code "Detective2"}. This class opens, inspects and
 * dumps those stores without ever writing to them.</p>
 */
public final class SaveStore {

	/** Returns the total number of records across all three save slots. */
	public final int totalRecords() {
		int total;

		try {
			// Passing true creates each store if it is absent, so these reads can add empty
			// stores. Any failure makes the whole total 0.
			RecordStore db = RecordStore.openRecordStore("Detective", true);
			total = db.getNumRecords();
			db.closeRecordStore();

			db = RecordStore.openRecordStore("Detective1", true);
			total += db.getNumRecords();
			db.closeRecordStore();

			db = RecordStore.openRecordStore("Detective2", true);
			total += db.getNumRecords();
			db.closeRecordStore();

			return total;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Returns the number of records in the given save slot (0, 1 or 2). */
	public final int recordCount(int slot) {
		// Slots other than 0, 1 and 2 leave name null. Any exception from opening yields 0.
		String name = null;
		switch (slot) {
		case 0: name = "Detective"; break;
		case 1: name = "Detective1"; break;
		case 2: name = "Detective2"; break;
		}

		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(name, true);
			int count = db.getNumRecords();
			db.closeRecordStore();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** Reads the first record from the given save slot, or {@code null} on failure. */
	public final byte[] readRecord(int slot) {
		String name = null;
		switch (slot) {
		case 0: name = "Detective"; break;
		case 1: name = "Detective1"; break;
		case 2: name = "Detective2"; break;
		}

		try {
			RecordStore db = RecordStore.openRecordStore(name, true);
			byte[] bytes = null;
			// Without a comparator the enumeration order is undefined, so the record returned is
			// the first one enumerated, not necessarily the lowest id. An empty store yields null.
			RecordEnumeration rs = db.enumerateRecords(null, null, false);
			if (rs.hasNextElement()) {
				bytes = rs.nextRecord();
			}
			rs.destroy();
			db.closeRecordStore();
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}
}
