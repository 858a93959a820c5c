/*
 * Reads a pack stream into two lists: a short count of level records followed by those records,
 * then a short count of group records followed by those. Only the level list has a getter here.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PuzzleData {
    Vector levels;
    Vector groups;

    private PuzzleData() {
        levels = new Vector(100);
        groups = new Vector(100);
    }

    public static PuzzleData load(String path, int pathIndex) throws IOException {
        PuzzleData pack = new PuzzleData();
        InputStream is = StreamReader.openStream(path, pathIndex);
        try {
        short count = StreamReader.readShort(is);
        for (int i = 0; i < count; i++) {
            pack.levels.addElement(new PuzzleLevel(is));
        }
        
        count = StreamReader.readShort(is);
        for (int i = 0; i < count; i++) {
            pack.groups.addElement(new PuzzleRecord(is));
        }
        
        return pack;
        } finally {
            // Runs on both return and failure, so a bad record still closes the stream before the
            // IOException propagates.
            is.close();
        }
    }
    
    public Vector getLevels(){
    	return levels;  
    }
}
