/*
 * Draws a fixed grid of tiles and answers cell-type queries from a row-encoded type table that
 * load reads after the grid. paintRegion draws every non-empty tile of a region into a buffer
 * wrapping at tw by th; paintClipped redraws only type 2 or 19 tiles inside a clip box whose
 * same-type run reaches below the clip bottom. paint and update do nothing.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileLayer extends Layer
{
	/**
	 * Row-major, columns wide; -1 marks an empty cell. Bits 12 to 15 pick map.tileImages, bits 8
	 * and 9 are flip flags, the low 8 bits the tile in that image.
	 */
	private short grid[];
	private int rowLength;
	private int rowCount;
	/**
	 * Element 0 of each row is its encoding tag: 0 all zero, 1 raw bytes from index 1, otherwise
	 * (type, length) pairs from index 2.
	 */
	private byte rowData[][];

	public TileLayer(MultiLayerMap map)
	{
		super(map);
	}

	public final void release()
	{
		grid = null;
		for (int i = 0; i < rowCount; i++)
		{
			rowData[i] = null;
		}
		rowData = null;
	}

	public final void paintRegion(Graphics g, int x, int y, int maxx, int maxy,
	 int tw, int th)
	{
		int i = 0;
		int j = 0;
		int k = 0;
		int tileW = MultiLayerMap.cellWidth;
		int tileH = MultiLayerMap.cellHeight;
		int cols = (MultiLayerMap.columns);
		int row = y % th;

		for (i = y; i <= maxy; i += tileH)
		{
			for (k = x % tw, j = x; j <= maxx; j += tileW)
			{
				short tile = 0;
				if (((i / tileH) * cols + j / tileW) < grid.length &&
				 (tile = grid[(i / tileH) * cols + j / tileW]) != -1)
				{
					drawTile(g, tile, k, row);
				}
				if ((k += tileW) >= tw)
				{
					k = 0;
				}
			}
			if ((row += tileH) >= th)
			{
				row = 0;
			}
		}
	}

	public final void paintClipped(Graphics g, int x, int y, int w, int h, int clipx,
	 int clipy, int clipw, int cliph)
	{
		int i = 0;
		int j = 0;
		int tileW = MultiLayerMap.cellWidth;
		int tileH = MultiLayerMap.cellHeight;
		int cols = (MultiLayerMap.columns);
		int tx = x / tileW;
		int ty = y / tileH;
		int lastColumn = (x + w) / tileW;

		for (i = ty; i <= (y + h) / tileH; i++)
		{
			for (j = tx; j <= lastColumn; j++)
			{
				// Indices only grow, so the first one past the grid ends the whole call.
				if (!((i * cols + j) < grid.length))
				{
					return;
				}

				short tile = 0;
				if ((tile = grid[i * cols + j]) != -1)
				{
					int type = getCell(j, i);
					if ((type == 2 || type == 19))
					{
						if (j >= clipx / tileW && j <= clipw / tileW &&
						 i >= clipy / tileH && i <= cliph / tileH)
						{
							// find the end of the vertical run of cells with the same type
							int k0 = i;
							// k0 stops at the first row below with a different type, then moves
							// one further unless at the map bottom. Example: tileH 16, run rows 3
							// to 5 give k0 6 then 7, and 112 > cliph 100 draws the tile.
							for (; k0 < MultiLayerMap.rows &&
							 getCell(j, k0) == type; k0++)
							{
							}
							if (k0 < MultiLayerMap.rows)
							{
								k0++;
							}
							if (k0 * tileH > cliph)
							{
								drawTile(g, tile, j * tileW - x, i * tileH - y);
							}
						}
					}
				}
			}
		}
	}

	public final void paint(Graphics g, int x, int y, int w, int h)
	{
	}

	protected final void update()
	{
	}

	public final void load(DataInputStream is) throws IOException
	{
		int size = MultiLayerMap.columns * MultiLayerMap.rows;
		grid = new short[size];
		for (int i = 0; i < size; i++)
		{
			grid[i] = is.readShort();
		}
		is.readByte();
		is.readByte();
		rowLength = is.readShort();
		rowCount = is.readShort();
		rowData = new byte[rowCount][];
		for (int i = 0; i < rowCount; i++)
		{
			byte type = is.readByte();
			if (type == 0)
			{
				rowData[i] = new byte[1];
				rowData[i][0] = 0;
			} else if (type == 1)
			{
				rowData[i] = new byte[rowLength + 1];
				is.readFully(rowData[i], 1, rowLength);
				rowData[i][0] = 1;
			} else
			{
				int len = is.readByte();
				if (len < 0)
				{
					len += 256;
				}
				rowData[i] = new byte[(len + 1) << 1];
				is.readFully(rowData[i], 2, len << 1);
				rowData[i][0] = 2;
			}
		}
	}

	public final int getCell(int x, int y)
	{
		if ((x < 0 || y < 0 || x >= MultiLayerMap.columns || y >= MultiLayerMap.rows))
		{
			// Outside the map or past the loaded rows, a cell reads as type 1.
			return 1;
		}
		if (y >= rowData.length)
		{
			return 1;
		}

		int i;
		if (rowData[y][0] == 0)
		{
			return 0;
		}
		if (rowData[y][0] == 1)
		{
			return rowData[y][x + 1];
		}

		try
		{
			// row data is stored as (type, run length) pairs starting at index 2
			int count = 0;
			// Example with pairs (3,5),(7,2) and x 6: count reaches 5, then 7, the loop ends with
			// i 6, steps back to 4 and returns type 7. Running past the last pair throws, caught
			// and reported as type 1.
			i = 2;
			do
			{
				count += rowData[y][i + 1];
				if (rowData[y][i + 1] < 0)
				{
					count += 256;
				}
				i += 2;
			} while (count < x + 1);

			i -= 2;
		} catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}
		return rowData[y][i];
	}

	private final void drawTile(Graphics g, int index, int x, int y)
	{
		int imgid = (index >> 12) & 0xf;
		int flipBits = index & 0xf00;
		index &= 0xff;

		Image image = map.tileImages[imgid];
		// Example: width 128 and cellWidth 16 give 8 tiles per row, so tile 19 is read from (48,
		// 32).
		int tilesPerRow = image.getWidth() / MultiLayerMap.cellWidth;

		int flip = Sprite.TRANS_NONE;
		if ((flipBits & 0x100) != 0 && (flipBits & 0x200) != 0)
		{
			flip = Sprite.TRANS_ROT180;
		} else if ((flipBits & 0x100) != 0)
		{
			flip = Sprite.TRANS_MIRROR;
		} else if ((flipBits & 0x200) != 0)
		{
			flip = Sprite.TRANS_MIRROR_ROT180;
		}

		g.drawRegion(image, index % tilesPerRow * MultiLayerMap.cellWidth, index / tilesPerRow *
		 MultiLayerMap.cellHeight, MultiLayerMap.cellWidth, MultiLayerMap.cellHeight, flip, x, y, Graphics.LEFT |
		 Graphics.TOP);
	}
}
