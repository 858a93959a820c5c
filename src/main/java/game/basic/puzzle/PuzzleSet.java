package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PuzzleSet {
    Vector sprites;
    Vector animations;

    public PuzzleSet() {
        sprites = new Vector(100);
        animations = new Vector(100);
    }

    /**
     * Two sections in the same layout as PuzzleData. An IOException is printed and the partly
     * filled set is returned, so the result is never null.
     */
    public static PuzzleSet load(String path, int pathIndex) {
        PuzzleSet set = new PuzzleSet();
        InputStream is = null;
        try {
            is = StreamReader.openStream(path, pathIndex);
            short count = StreamReader.readShort(is);
            for (int i = 0; i < count; i++) {
                set.sprites.addElement(new StageInfo(is));
            }
            count = StreamReader.readShort(is);
            for (int i = 0; i < count; i++) {
                set.animations.addElement(new NameEntry(is));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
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

    public Vector getSprites() {
        return sprites;
    }
    
    
    public Vector getAnimations() {
        return animations;
    }   
    
    
}
