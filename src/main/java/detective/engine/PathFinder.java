package detective.engine;

import module.ekernel.map.mutilayers.MultiLayerMap;

/**
 * Singleton breadth-first pathfinder used to compute walking routes on a
 * {@link MultiLayerMap}.
 *
 * <p>{@link #findPath(int, int, int, int, MultiLayerMap)} returns an array of
 * (row, column) tile coordinates from start to target, or {@code null} if the
 * target is unreachable. The search delegates to {@link NodeQueue} for the
 * frontier and to {@link PathNode#expand(MultiLayerMap, NodeQueue)} for the per-tile
 * neighbour expansion.</p>
 */
public final class PathFinder {

	private static PathFinder instance;

	/**
	 * Returns a list of {@code {row, column}} coordinates from
	 * {@code (sr, sc)} to {@code (er, ec)}, inclusive of both endpoints, or
	 * {@code null} if no route exists.
	 */
	public final byte[][] findPath(int sr, int sc, int er, int ec, MultiLayerMap map) {
		// A new queue per call keeps the singleton free of state between searches.
		NodeQueue queue = new NodeQueue();
		queue.begin(new PathNode(sr, sc, null));

		PathNode cursor;
		while ((cursor = queue.peek()) != null) {
			// The target is tested before expanding, so equal start and target give a one-entry
			// path. Coordinates outside byte range never match, and the search then returns null
			// after exhausting every reachable tile.
			if (cursor.matches(er, ec)) {
				int length = 0;

				PathNode p = cursor;
				do {
					length++;
				} while ((p = p.next) != null);

				p = cursor;
				byte[][] path = new byte[length][2];
				// The chain runs from target to start, so filling from the end puts the start at
				// index 0.
				for (int i = length - 1; i >= 0; i--) {
					path[i][0] = p.row;
					path[i][1] = p.column;
					p = p.next;
				}
				return path;
			}

			cursor.expand(map, queue);
			queue.advance();
		}

		return null;
	}

	/** Returns the singleton instance, creating it lazily. */
	public static final PathFinder getInstance() {
		if (instance == null) {
			instance = new PathFinder();
		}
		return instance;
	}

	private PathFinder() {
	}
}
