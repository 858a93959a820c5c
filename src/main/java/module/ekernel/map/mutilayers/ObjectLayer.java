/*
 * Holds freely positioned sprites read from a stream and draws them, using a coarse grid built at
 * load time to limit which sprites each call examines. load fills the parallel tileIds, xs and ys
 * arrays and, for every view-sized grid cell, the sprites touching a 2x2 block of cells starting
 * there. paintRegion draws each sprite of one block that overlaps a region, wrapping into a
 * cycle-sized buffer. paintClipped gathers sprites overlapping a clip box into an active list it
 * draws at once and a kind-2 deferred list that paint draws and update clears, so the order is
 * paintClipped, paint, then update.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ObjectLayer extends Layer
{
	/**
	 * Low 12 bits index map.animations (image, kind, extent); bits 12 and 13 are the flip hints
	 * read by drawPart.
	 */
	private short tileIds[];
	private short xs[];
	private short ys[];
	/**
	 * One list of sprite numbers per grid cell, row-major with mapWidth / viewWidth columns;
	 * within a list, sprite numbers keep load order.
	 */
	private short cellLists[][];
	private int activeCount;
	private int deferredCount;
	/**
	 * Rows are {sprite number, position in the cell list}; each list holds 100 rows, so a 101st
	 * distinct entry throws ArrayIndexOutOfBoundsException.
	 */
	private short activeList[][];
	private short deferredList[][];

	public ObjectLayer(MultiLayerMap map)
	{
		super(map);
		// Allocated here so the lists exist before the first paint or update.
		resetActive();
		resetDeferred();
	}

	public final void release()
	{
		tileIds = null;
		xs = null;
		ys = null;
		for (int i = 0;
		 i < MultiLayerMap.cellHeight * MultiLayerMap.rows / map.viewHeight;
		 i++)
		{
			cellLists[i] = null;
		}
		cellLists = null;
		activeList = null;
		deferredList = null;
	}

	public final void paintRegion(Graphics g, int startx, int starty, int w, int h,
	 int cyclew, int cycleh)
	{
		// w and h act as the right and bottom coordinates of the region here, extended by one tile
		// size.
		int endx = w + MultiLayerMap.cellWidth;
		int endy = h + MultiLayerMap.cellHeight;

		int mapWidth = MultiLayerMap.cellWidth * MultiLayerMap.columns;
		int mapHeight = MultiLayerMap.cellHeight * MultiLayerMap.rows;
		int cellWidth = map.viewWidth;
		int cellHeight = map.viewHeight;
		int gridCols = mapWidth / cellWidth;
		int cellY = starty / cellHeight;
		int cellX = startx / cellWidth;
		// Near the right or bottom edge, step back one cell so the chosen cell's 2x2 block still
		// covers the view. Example: mapWidth 480, viewWidth 240, startx 300 gives cellX 1, and 300
		// + 240 > 480 moves it to 0, whose list spans x 0 to 480.
		if (cellY > 0 && starty + cellHeight > mapHeight)
		{
			cellY--;
		}
		if (cellX > 0 && startx + cellWidth > mapWidth)
		{
			cellX--;
		}
		short[] cell = cellLists[cellY * gridCols + cellX];
		int count = cell.length;
		for (int i = 0; i < count; i++)
		{
			int index = (int)cell[i];
			short tid = (short)tileIds[index];
			int x0 = (int)xs[index];
			int y0 = (int)ys[index];
			short imid = (short)(tid & 4095);
			Image img = map.animations[imid].image;
			int x1 = (int)xs[index] + img.getWidth();
			int y1 = (int)ys[index] + img.getHeight();
			
			// Half-open overlap test between the sprite box and the region; passing sprites are
			// clipped and drawn by drawFullSprite.
			if (x1 > startx && x0 < endx && y1 > starty && y0 < endy)
			{
				drawFullSprite(g, index, startx, starty, endx, endy, cyclew, cycleh);
			}
		}
	}

	/**
	 * Rebuilds the active list on each call. The deferred list only empties in update(), so kind-2
	 * sprites accumulate across calls, with duplicates dropped. Non-kind-2 sprites are kept only
	 * if y0 + extent passes cliph.
	 */
	public final void paintClipped(Graphics g, int x, int y, int w, int h, int clipx,
	 int clipy, int clipw, int cliph)
	{
		resetActive();

		int mapWidth = MultiLayerMap.cellWidth * MultiLayerMap.columns;
		int mapHeight = MultiLayerMap.cellHeight * MultiLayerMap.rows;
		// w and h also serve as the grid cell size, so they must equal the view size used in load
		// for the index to match cellLists.
		int cellWidth = w;
		int cellHeight = h;
		int gridCols = mapWidth / cellWidth;
		int cellY = y / cellHeight;
		int cellX = x / cellWidth;
		if (cellY > 0 && y + cellHeight > mapHeight)
		{
			cellY--;
		}
		if (cellX > 0 && x + cellWidth > mapWidth)
		{
			cellX--;
		}
		short[] cell = cellLists[cellY * gridCols + cellX];
		int count = cell.length;
		for (int i = 0; i < count; i++)
		{
			int index = (int)cell[i];
			short tid = (short)tileIds[index];
			int kind = map.animations[tid & 4095].kind;
			if (kind == 0)
			{
				continue;
			}
			short imid = (short)(tid & 4095);
			Image img = map.animations[imid].image;
			int x0 = (int)xs[index];
			int y0 = (int)ys[index];
			int x1 = (int)xs[index] + img.getWidth();
			int y1 = (int)ys[index] + img.getHeight();
			
			// The first test keeps sprites overlapping the view; the second treats clipw and cliph
			// as the clip rectangle's right and bottom coordinates, not its size.
			if (x1 > x && x0 < x + w && y1 > y && y0 < y + h)
			{
				if (x1 > clipx && x0 < clipw && y1 > clipy && y0 < cliph)
				{
					if (map.animations[tid & 4095].kind == 2)
					{
						addDeferred(index, i);
						continue;
					} else if (y0 + map.animations[tid & 4095].extent > cliph)
					{
						addActive(index, i);
						continue;
					} else
					{
						continue;
					}
				}
			}
		}
		
		// Collision gathering and both sorts run only when something is active; otherwise the
		// deferred list is not re-sorted on this call.
		if (activeCount > 0)
		{
			collectCollisions(cell, 0, x, y, cellWidth, cellHeight);
			// Sorting by sprite number makes draw order follow load order. Only column 0 is
			// swapped; column 1 is read only by collectCollisions, which has already run.
			sortByIndex(activeCount, activeList);
			sortByIndex(deferredCount, deferredList);
		}
		paintList(g, x, y, activeCount, activeList);
	}

	/**
	 * Draws every deferred entry offset by clipx and clipy; clipw and cliph are not used.
	 */
	public final void paint(Graphics g, int clipx, int clipy, int clipw,
	 int cliph)
	{
		paintList(g, clipx, clipy, deferredCount, deferredList);
	}

	protected final void update()
	{
		resetDeferred();
	}

	// adds the sprites overlapping each active sprite, recursing over newly added ones
	private void collectCollisions(short[] cell, int cellStart, int startx,
	 int starty, int w, int h)
	{
		// Only cell entries after this sprite's own position are compared with it, so each sprite
		// is tested only against those that follow it in the cell list.
		int index = (int)activeList[cellStart][0];
		short tid = (short)tileIds[index];
		short imid = (short)(tid & 4095);
		Image img = map.animations[imid].image;
		int x0 = (int)xs[index];
		int y0 = (int)ys[index];
		int x1 = (int)xs[index] + img.getWidth();
		int y1 = (int)ys[index] + img.getHeight();
		for (int i = (int)activeList[cellStart][1] + 1; i < cell.length; i++)
		{
			int index2 = (int)cell[i];
			int tid2 = (int)tileIds[index2];
			img = map.animations[tid2 & 4095].image;
			int otherSpriteX0 = (int)xs[index2];
			int otherSpriteY0 = (int)ys[index2];
			int otherSpriteX1 = (int)xs[index2] + img.getWidth();
			int otherSpriteY1 = (int)ys[index2] + img.getHeight();
			int kind = map.animations[tid2 & 4095].kind;
			if (kind == 0)
			{
				continue;
			}
			
			if (otherSpriteX1 > startx && otherSpriteX0 < startx + w &&
			 otherSpriteY1 > starty && otherSpriteY0 < starty + h)
			{
				if (otherSpriteX1 > x0 && otherSpriteX0 < x1 && otherSpriteY1 > y0 &&
				 otherSpriteY0 < y1)
				{
					// Unlike paintClipped, non-kind-2 overlaps become active without the extent
					// test.
					if (map.animations[tid2 & 4095].kind == 2)
					{
						addDeferred(index2, i);
						continue;
					} else
					{
						addActive(index2, i);
						continue;
					}
				}
			}
		}

		// Recurses once per active entry, including entries appended during this pass, so depth is
		// bounded by the 100-row list.
		if (cellStart + 1 < activeCount)
		{
			collectCollisions(cell, cellStart + 1, startx, starty, w, h);
		}
	}

	// draws the visible part of a sprite, split where it wraps around the cycle size
	private void drawFullSprite(Graphics g, int index, int startx,
	 int starty, int endx, int endy, int cyclew, int cycleh)
	{
		short tid = (short)tileIds[index];
		int flip = tid & (15 << 12);
		short imid = (short)(tid & 4095);
		Image img = map.animations[imid].image;
		int x0 = (int)xs[index];
		int y0 = (int)ys[index];
		int x1 = (int)xs[index] + img.getWidth();
		int y1 = (int)ys[index] + img.getHeight();
		int cx = x0;
		int cy = y0;
		int cx1 = x1;
		int cy1 = y1;
		// Clip the sprite box to the region; rx and ry are where the clipped part begins inside
		// the image.
		if (cx < startx)
		{
			cx = startx;
		}
		if (cy < starty)
		{
			cy = starty;
		}
		if (cx1 > endx)
		{
			cx1 = endx;
		}
		if (cy1 > endy)
		{
			cy1 = endy;
		}
		int cw = cx1 - cx;
		int ch = cy1 - cy;
		int rx = cx - x0;
		int ry = cy - y0;
		// Destinations wrap modulo the cycle size; when the end offset is not past the start
		// offset, the box crosses a wrap edge and is split there. Example: cyclew 256, cx 240, cx1
		// 270 give offX 240, endOffX 14, cw 30, so 16 columns go at 240 and the last 14 at 0.
		int offX = cx % cyclew;
		int offY = cy % cycleh;
		int endOffX = cx1 % cyclew;
		int endOffY = cy1 % cycleh;
		if (endOffX > offX)
		{
			if (endOffY > offY)
			{
				drawPart(g, rx, ry, cw, ch, offX, offY, img, flip);
			} else
			{
				drawPart(g, rx, ry, cw, ch - endOffY, offX, offY, img, flip);
				drawPart(g, rx, ry + ch - endOffY, cw, endOffY, offX, 0, img, flip);
			}
		} else
		if (endOffY > offY)
		{
			drawPart(g, rx, ry, cw - endOffX, ch, offX, offY, img, flip);
			drawPart(g, rx + cw - endOffX, ry, endOffX, ch, 0, offY, img, flip);
		} else
		{
			// Crossing both edges gives four parts, the far ones placed at destination 0.
			drawPart(g, rx, ry, cw - endOffX, ch - endOffY, offX, offY, img, flip);
			drawPart(g, rx, ry + ch - endOffY, cw - endOffX, endOffY, offX, 0, img, flip);
			drawPart(g, rx + cw - endOffX, ry, endOffX, ch - endOffY, 0, offY, img, flip);
			drawPart(g, rx + cw - endOffX, ry + ch - endOffY, endOffX, endOffY, 0, 0, img, flip);
		}
	}

	private void paintList(Graphics g, int clipx, int clipy, int count, short[][] list)
	{
		for (int i = 0; i < count; i++)
		{
			// Each sprite is drawn whole at its map position minus clipx, clipy, with no clipping
			// here.
			short index = (short)list[i][0];
			short tid = (short)tileIds[index];
			short imid = (short)(tid & 4095);
			Image img = map.animations[imid].image;
			short x = (short)xs[index];
			short y = (short)ys[index];
			drawPart(g, 0, 0, img.getWidth(), img.getHeight(), x - clipx,
			 y - clipy, img, tid & (15 << 12));
		}
	}

	private void sortByIndex(int count, short[][] list)
	{
		for (int i = 0; i < count - 1; i++)
		{
			int min = i;
			for (int j = i + 1; j < count; j++)
			{
				if (list[j][0] < list[min][0])
				{
					min = j;
				}
			}
			if (i != min)
			{
				int temp = list[i][0];
				list[i][0] = list[min][0];
				list[min][0] = (short)temp;
			}
		}
	}

	private void resetActive()
	{
		// The array is allocated once and reused; resetting only zeroes the count, leaving old
		// rows beyond it.
		if (activeList == null)
		{
			activeList = new short[100][2];
		}
		activeCount = 0;
	}

	private void resetDeferred()
	{
		if (deferredList == null)
		{
			deferredList = new short[100][2];
		}
		deferredCount = 0;
	}

	private void addActive(int index, int cellvalue)
	{
		// Linear search drops a sprite already listed, so a sprite reached from several active
		// entries appears once.
		for (int i = 0; i < activeCount; i++)
		{
			if (activeList[i][0] == index)
			{
				return;
			}
		}
		activeList[activeCount][0] = (short)index;
		activeList[activeCount][1] = (short)cellvalue;
		activeCount++;
	}

	private void addDeferred(int index, int cellvalue)
	{
		for (int i = 0; i < deferredCount; i++)
		{
			if (deferredList[i][0] == index)
			{
				return;
			}
		}
		deferredList[deferredCount][0] = (short)index;
		deferredList[deferredCount][1] = (short)cellvalue;
		deferredCount++;
	}

	public final void load(DataInputStream is) throws IOException
	{
		try
		{
			// A signed short count, then one (tile id, x, y) triple of shorts per sprite.
			int size = is.readShort();
			tileIds = new short[size];
			xs = new short[size];
			ys = new short[size];
			for (int i = 0; i < size; i++)
			{
				tileIds[i] = is.readShort();
				xs[i] = is.readShort();
				ys[i] = is.readShort();
			}

			// Integer division: a 500-pixel-wide map with 240-pixel views gives 2 columns.
			int maxCellsHorz = MultiLayerMap.cellWidth * MultiLayerMap.columns / map.viewWidth;
			int maxCellsVert = MultiLayerMap.cellHeight * MultiLayerMap.rows / map.viewHeight;
			cellLists = new short[maxCellsHorz * maxCellsVert][];

			// each cell lists the sprites touching a 2x2 block of view-sized areas
			short tempTilesList[] = new short[tileIds.length];
			for (int y = 0; y < maxCellsVert; y++)
			{
				for (int x = 0; x < maxCellsHorz; x++)
				{
					int x0 = x * map.viewWidth;
					int y0 = y * map.viewHeight;
					int x1 = (x + 2) * map.viewWidth;
					int y1 = (y + 2) * map.viewHeight;
					int count = 0;
					for (int i = 0; i < tileIds.length; i++)
					{
						short tid = tileIds[i];
						Image img = map.animations[(tid & 4095)].image;
						int spriteX0 = (int)xs[i];
						int spriteY0 = (int)ys[i];
						int spriteX1 = (int)xs[i] + img.getWidth();
						int spriteY1 = (int)ys[i] + img.getHeight();

						// Inclusive bounds over two cells; blocks overlap, so one sprite is listed
						// in several cells.
						if (spriteY1 >= y0 && spriteY0 <= y1 &&
						 spriteX1 >= x0 && spriteX0 <= x1)
						{
							tempTilesList[count++] = (short)i;
						}
					}

					// Each cell gets a right-sized copy; tempTilesList is reused as scratch for
					// every cell.
					cellLists[y * maxCellsHorz + x] = new short[count];
					System.arraycopy(tempTilesList, 0, cellLists[y * maxCellsHorz + x],
					 0, count);
				}
			}
		} catch (IOException t)
		{
			// Lets an IOException escape to the caller.
			throw t;
		}
	}

	public final int getCell(int x, int y)
	{
		return -1;
	}

	private final void drawPart(Graphics g, int sx, int sy, int sw, int sh,
	 int dx, int dy, Image image, int hint)
	{
		// The region (sx, sy, sw, sh) is in the flipped sprite's coordinates and drawRegion crops
		// before transforming, so the source is mirrored on each flipped axis. Example: iw 32, sx
		// 0, sw 10 with bit 12 gives sx2 22, the image's right 10 columns, shown leftmost once
		// mirrored.
		int flip = Sprite.TRANS_NONE;
		int sx2 = sx;
		int sy2 = sy;
		int iw = image.getWidth();
		int ih = image.getHeight();
		
		if ((hint & 4096) != 0 && (hint & 8192) != 0)
		{
			flip = Sprite.TRANS_ROT180;
			sx2 = iw - sx - sw;
			sy2 = ih - sy - sh;
		} else if ((hint & 4096) != 0)
		{
			flip = Sprite.TRANS_MIRROR;
			sx2 = iw - sx - sw;
		} else if ((hint & 8192) != 0)
		{
			// TRANS_MIRROR_ROT180 amounts to a vertical flip.
			flip = Sprite.TRANS_MIRROR_ROT180;
			sy2 = ih - sy - sh;
		}
		
		g.drawRegion(image, sx2, sy2, sw, sh, flip, dx, dy, Graphics.LEFT |
		 Graphics.TOP);
	}
}
