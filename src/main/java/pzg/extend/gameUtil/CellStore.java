/*
 * Keeps CellData records in a static two-level table that maps a scene id to an inner table of
 * cell index to cell. put files cells under the current MapScene.sceneId, while get can look up
 * any scene. save and load write and read the whole table in the same field order: a flag byte, a
 * scene count byte, then for each scene a byte id, an int cell count, and for each cell a byte key
 * and three ints (index, x, y).
 */
package pzg.extend.gameUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import rpg.basic.scene.MapScene;

public class CellStore {
	private static Hashtable cells = new Hashtable();
    
	
	/**
	 * If the scene has no inner table yet, a fresh one is used. A cell index already present is
	 * overwritten by the new cell.
	 */
	public static void put(int cellIndex, CellData cell) {
		Hashtable s = new Hashtable();
        if (cells.containsKey(new Integer(MapScene.sceneId))) {
        	s = (Hashtable)cells.get(new Integer(MapScene.sceneId));
        }
        s.put(new Integer(cellIndex), cell);
        cells.put(new Integer(MapScene.sceneId), s);
	}
	
	public static void removeScene(int sceneId) {
    	cells.remove(new Integer(sceneId));
    }

    public static void clearAll() {
        cells = new Hashtable();
    }
	
	/**
	 * Returns null when either the scene or the cell index is absent.
	 */
	public static CellData get(int sceneId, int cellIndex) {
		Hashtable s = (Hashtable)cells.get(new Integer(sceneId));
		
		if (s == null) {
			return null;
		}
		
		if (s.containsKey(new Integer(cellIndex))) {
			return (CellData)s.get(new Integer(cellIndex));
		}
		
		return null;
	}
	
	/**
	 * A flag byte of 0 returns at once and leaves the current table untouched. Otherwise the table
	 * is emptied and then refilled. Any read error is printed, and the table keeps whatever scenes
	 * were loaded before the error.
	 */
	public static void load(DataInputStream stream){
        CellData cell = null;
        try {
            int loaded = stream.readByte();
        	
            if (loaded == 0) {
            	return;
            } else if (cells == null) {
                cells = new Hashtable();
            } else {
                cells.clear();
            }

            int count = stream.readByte();

            for (int i = 0; i < count; i++) {
            	// Scene ids and cell keys are stored as one byte and read back sign-extended, so
            	// only values from -128 to 127 come back unchanged; 200 reads back as -56.
            	int scene = stream.readByte();
            	Hashtable s = new Hashtable();
            	
            	int numCell = stream.readInt();
            	for (int j = 0; j < numCell; j++) {
            		int index = stream.readByte();
            		cell = new CellData();
            		cell.setIndex(stream.readInt());
            		// Java evaluates arguments left to right, so x is read before y, which matches
            		// the order save writes them in.
            		cell.setPosition(stream.readInt(), stream.readInt());
            		s.put(new Integer(index), cell);
            	}
            	
            	cells.put(new Integer(scene), s);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	public static void save(DataOutputStream stream) {
        try {
        	// A null table is written as the 0 flag, which load treats as "nothing stored".
        	if (cells == null) {
        		stream.writeByte(0);
        		return;
        	}
            stream.writeByte(1);
            int size = cells.size();
            // The scene count is also a single byte, so load expects at most 127 scenes.
            stream.writeByte(size);
            Enumeration e = cells.keys();

            while (e.hasMoreElements()) {
                Integer key = (Integer) e.nextElement();
                stream.writeByte(key.byteValue());
                Hashtable s = (Hashtable) cells.get(key);
                int numCell = s.size();
                stream.writeInt(numCell);
                Enumeration e2 = s.keys();

                while (e2.hasMoreElements()) {
                    key = (Integer) e2.nextElement();
                    stream.writeByte(key.byteValue());
                    CellData c = (CellData) s.get(key);
                    stream.writeInt(c.getIndex());
                    stream.writeInt(c.getX());
                    stream.writeInt(c.getY());
                }	
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
