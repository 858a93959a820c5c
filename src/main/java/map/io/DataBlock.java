package map.io;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataBlock {
	
	private byte[] data;
	
	/**
	 * Reads a 4-byte length, then the payload. Returns null if the stream ends before the payload is complete.
	 */
	public static DataBlock read(DataInputStream in) {
		DataBlock mapDataBlock = new DataBlock();
		try {
			int blockSize = in.readInt();
			mapDataBlock.data = new byte[blockSize];
			in.readFully(mapDataBlock.data);
			return mapDataBlock;
		}
		catch (IOException ex) {
			return null;
		}
	}
}
