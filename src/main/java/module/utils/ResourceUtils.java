/*
 * Reads resources either whole or as one entry of a packed file whose header is a big-endian int
 * count and count int offsets, measured from the end of that header.
 */
package module.utils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceUtils {

	/**
	 * Big-endian: the first byte is most significant and keeps its sign. Example: {0x12, 0x34}
	 * with pByte 2 gives 0x1234.
	 */
	public static int readInt(byte[] pStream, int pOffset, int pByte) {
		int rtn = 0x00000000;
		for (int i = 0; i < pByte; i++) {
			rtn = rtn << 8;
			if (i == 0)
				rtn = rtn | pStream[i + pOffset];
			else
				rtn = rtn | (pStream[i + pOffset] & 0xFF);
		}
		return rtn;
	}

	public static Image loadImage(String path, int index) throws IOException {
		Image image;
		if (index >= 0) {
			byte[] data = readBytes(path, index);
			image = Image.createImage(data, 0, data.length);
			data = null;
		} else {
			image = Image.createImage(path);
		}

		return image;
	}

	/**
	 * Returns the stream positioned at the entry's start, without a length; the caller must close
	 * it.
	 */
	public static DataInputStream openStream(String path, int index) throws IOException {
		DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
		if (index >= 0) {
			int count = dis.readInt();
			int offset = 0;
			for (int i = 0; i < count; i++) {
				int tmp = dis.readInt();
				if (i == index) {
					offset = tmp;
				}
			}
			dis.skipBytes(offset);
		}
		return dis;
	}

	public static byte[] readBytes(String path, int index) throws IOException {
		byte[] data;
		DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
		int offset = 0;
		int length = 0;
		if (index >= 0) {
			int count = dis.readInt();
			for (int i = 0; i < count; i++) {
				int tmp = dis.readInt();
				if (i == index) {
					offset = tmp;
				} else if (i == index + 1) {
					// Length is the next offset minus this one, so the last index reads 0 bytes.
					length = tmp - offset;
				}
			}
			dis.skipBytes(offset);
		} else {
			length = dis.available();
		}

		data = new byte[length];
		dis.readFully(data);
		dis.close();
		dis = null;
		return data;
	}

}
