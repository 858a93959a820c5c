/*
 * Gives indexed access to the level list of one puzzle data pack. The pack is loaded into static
 * fields on the first construction only, so later instances share it whatever path they pass. Each
 * getter stores the level it looked up in the shared current field.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.util.Vector;

public class PuzzleCatalog {
    private static PuzzleData data;
	private static Vector levels2 = new Vector(100);
	private String caption;
	private String text;
	private PuzzleLevel current;
	private int value;
	
    public PuzzleCatalog(String path) throws IOException {
    	  if (data == null) {
    	      data = PuzzleData.load(path, 2);
    	      levels2 = data.getLevels();
    	  }
    }
    
    /**
     * Index -1 or an index past the end keeps the text from the previous call, which is null
     * before any valid call.
     */
    public String getText(int index) {
    	if (index < levels2.size() && index != -1) {
    		current = (PuzzleLevel) levels2.elementAt(index);
    		text = current.file;
    	}
    	
    	return text;
    }
    
    public int getCost(int index) {
    	current = (PuzzleLevel) levels2.elementAt(index);
    	value = current.cost;
    	return value;    	
    }
    
    public int getScore(int index) {
    	current = (PuzzleLevel) levels2.elementAt(index);
    	value = current.score;
    	return value;    	
    }
    
    public String getCaption(int index) {
    	if (index < levels2.size() && index != -1) {
    		current = (PuzzleLevel) levels2.elementAt(index);
    		caption = current.name;
    	}
    	return caption;
    }	
}
