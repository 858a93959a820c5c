/*
 * Loads a two-part pack, a counted list of StageInfo records then a counted list of NameEntry
 * records, and exposes both vectors. Read errors are printed rather than thrown, so load returns a
 * set even after an IOException.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PuzzleSet {
    Vector characters;
    Vector messages;

    public PuzzleSet() {
        characters = new Vector(100);
        messages = new Vector(100);
    }

    public static PuzzleSet load(String path, int pathIndex) {
        PuzzleSet set = new PuzzleSet();
        InputStream is = null;
        try {
            is = StreamReader.openStream(path, pathIndex);
            short count = StreamReader.readShort(is);
            for (int i = 0; i < count; i++) {
                set.characters.addElement(new StageInfo(is));
            }
            count = StreamReader.readShort(is);
            for (int i = 0; i < count; i++) {
                set.messages.addElement(new NameEntry(is));
            }

        } catch (IOException e) {
            // A failure midway leaves the lists holding what was read, for example three
            // characters and no messages if the fourth character fails.
            e.printStackTrace();
        } finally {
            // is stays null when openStream throws, so close is skipped.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return set;
    }

    public Vector getCharacters() {
        return characters;
    }
    
    
    public Vector getMessages() {
        return messages;
    }   
    
    
}
