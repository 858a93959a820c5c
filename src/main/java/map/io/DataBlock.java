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
			int done = 0, n;
			while (done < blockSize && (n = in.read(mapDataBlock.data, done, blockSize - done)) > 0) {
				done += n;
			}
			if (done != blockSize) {
				return null;
			}
			return mapDataBlock;
		}
		catch (IOException ex) {
			return null;
		}
	}
}
