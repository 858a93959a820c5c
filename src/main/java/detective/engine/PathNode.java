package detective.engine;

import module.ekernel.map.mutilayers.MultiLayerMap;

/**
 * One node in a breadth-first pathfinding search over a {@link MultiLayerMap}.
 *
 * <p>The {@link #row} and {@link #column} bytes identify the tile. The
 * {@link #next} pointer links back toward the start of the search so the path
 * can be reconstructed once the target is reached. {@link #expand(MultiLayerMap, NodeQueue)}
 * pushes the four orthogonal neighbours that are standable onto the
 * {@link NodeQueue}; the queue is then advanced by {@link PathFinder#findPath(int, int, int, int, MultiLayerMap)}.</p>
 *
 * <p>Tiles whose value is {@code 0}, {@code 2} or {@code -1} are treated as
 * standable; any other tile value blocks the path.</p>
 */
public final class PathNode {

	/** Row of the tile this node points at. */
	public byte row;
	/** Column of the tile this node points at. */
	public byte column;
	/** Previous node in the search tree (forms the reconstructed path). */
	public PathNode next;

	/**
	 * Coordinates are narrowed to bytes, so values outside -128..127 wrap and the node then points
	 * at a different tile.
	 */
	public PathNode(int r, int c, PathNode n) {
		row = (byte) r;
		column = (byte) c;
		next = n;
	}

	/** Returns true if this node points at the given row and column. */
	public final boolean matches(int r, int c) {
		if (row == r && column == c) {
			return true;
		}
		return false;
	}

	/** Pushes all four adjacent, standable neighbours onto the given queue. */
	public final void expand(MultiLayerMap map, NodeQueue queue) {
		boolean standable;

		for (int dir = 0; dir < 4; dir++) {
			int dr, dc;
			switch (dir) {
			// Neighbours are tried in the order left, down, right, up. Among routes of equal
			// length, this order decides which one the search returns.
			case 0: dr = 0; dc = -1; break;
			case 1: dr = 1; dc = 0;  break;
			case 2: dr = 0; dc = 1;  break;
			default: dr = -1; dc = 0; break;
			}

			int neighborRow = row + dr;
			int neighborColumn = column + dc;
			// Tile indices become pixel coordinates for getCellValue. Row is scaled by tile height
			// and column by tile width.
			int tx = neighborRow * MultiLayerMap.cellHeight;
			int ty = neighborColumn * MultiLayerMap.cellWidth;

			if (map.getCellValue(tx, ty) == 0
					|| map.getCellValue(tx, ty) == 2
					|| map.getCellValue(tx, ty) == -1) {
				standable = true;
			} else {
				standable = false;
			}

			// The contains check keeps a tile from being queued twice within the levels the queue
			// still scans.
			if (standable && !queue.contains(neighborRow, neighborColumn)) {
				queue.enqueue(new PathNode(neighborRow, neighborColumn, this));
			}
		}
	}
}
