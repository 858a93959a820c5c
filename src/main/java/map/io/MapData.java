/*
 * Reads a map header: a 3x3 grid in which each cell has a presence flag followed by a byte only
 * when the flag is set, then two skipped bytes, a count byte and that many length-prefixed
 * DataBlocks. Any read failure or incomplete block returns null rather than partial data.
 */
package map.io;

import java.io.DataInputStream;

public final class MapData {
	
	private boolean[][] cellUsed;
	private byte[][] cellValues;
	private DataBlock[] blocks;
	
	public static MapData read(DataInputStream in) {
		MapData byteData = new MapData();
		boolean[][] flag = byteData.cellUsed;
		byte[][] value = byteData.cellValues;
		try {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					flag[i][j] = in.readBoolean();
					if (flag[i][j]) {
						value[i][j] = in.readByte();
					}
				}
			}
			in.readByte();
			in.readByte();
			// The count is a signed byte; a negative value makes the array allocation throw, which
			// is caught and returns null.
			int nBlocks = in.readByte();
			byteData.blocks = new DataBlock[nBlocks];
			for (int i = 0; i < nBlocks; ++i) {
				DataBlock mapDataBlock = DataBlock.read(in);
				if (mapDataBlock == null) {
					return null;
				}
				byteData.blocks[i] = mapDataBlock;
			}
			return byteData;
		}
		catch (Exception ex) {
			return null;
		}
	}

	private MapData() {
		cellUsed = new boolean[3][3];
		cellValues = new byte[3][3];
	}
}
