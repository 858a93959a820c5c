/*
 * Builds one level entry from a stream in the order id short, score byte, cost byte, name, file,
 * kind byte, optional positions, lock byte.
 */
package game.basic.puzzle;

import java.io.IOException;
import java.io.InputStream;

public final class PuzzleLevel{
	public int id;
	public String name;
	public String file;
	public int score;
	public int cost;
	public int[] positions = new int[2];
	public boolean locked;
	public int kind;
	public boolean flag;
	    
	    public PuzzleLevel(InputStream is) throws IOException {
	    	id = StreamReader.readShort(is);
	    	score = StreamReader.readByte(is);
	    	cost = StreamReader.readByte(is);
	    	name = StreamReader.readString(is);
	    	file = StreamReader.readString(is);	    	
	    	kind = StreamReader.readByte(is);
	    	// Only a nonzero kind adds the two position bytes; kind 0 leaves positions as {0, 0}.
	    	if(kind !=0){
	    		flag = true;    		
	    		positions[0] = StreamReader.readByte(is);
	    		positions[1] = StreamReader.readByte(is);
	    	}
	    	else flag = false;
	    	// A lock byte of 0 means locked; any other value unlocks.
	    	if(StreamReader.readByte(is) == 0) locked = true;
	    	else locked = false;
	    }
 }
