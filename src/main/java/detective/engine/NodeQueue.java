package detective.engine;

/**
 * Work queue used by {@link PathFinder} during breadth-first search.
 *
 * <p>Implemented as a growable ring buffer of {@link PathNode} references.
 * The nodes of the current search level are popped one by one; when the
 * level is used up, {@link #advance()} moves the level markers forward.</p>
 *
 * <p>The queue grows in 50-slot steps when {@link #enqueue(PathNode)} finds the
 * write index at the {@code barrier} index. {@link #contains(int, int)} scans
 * backwards from the write index to {@code barrier} so the search can avoid
 * visiting the same tile twice.</p>
 */
public final class NodeQueue {

	/** Ring buffer of queued nodes. */
	private PathNode[] nodes = new PathNode[100];
	/** Index of the next node to be popped. */
	private int head;
	/** Index where the next enqueued node will be written. */
	private int tail;
	/** Oldest index still scanned by {@link #contains(int, int)}; the buffer counts as full when {@link #tail} reaches it. */
	private int barrier;
	/** Head index recorded at the last level change; becomes {@link #barrier} at the next one. */
	private int nextBarrier;
	/** Number of nodes left to pop in the current level. */
	private int remaining;
	/** Number of nodes enqueued since the last level change. */
	private int added;

	/**
	 * Scans from the newest entry back to barrier, which covers the previous, current and next
	 * search levels. On a grid every neighbour lies one level up or down, so older levels never
	 * need checking. When tail equals barrier, the whole buffer is scanned.
	 */
	public final boolean contains(int r, int c) {
		PathNode[] buf = nodes;
		int steps = tail;
		do {
			if (--steps < 0) {
				steps = buf.length - 1;
			}
			if (buf[steps].matches(r, c)) {
				return true;
			}
		} while (steps != barrier);
		return false;
	}

	/**
	 * Returns the node at the head, or {@code null} when the queue is empty.
	 * The node is not removed; the caller must call {@link #advance()} after
	 * expanding it.
	 */
	public final PathNode peek() {
		if (head == tail) {
			return null;
		}
		return nodes[head];
	}

	/** Moves the head pointer forward and starts the next level when the current one is used up. */
	public final void advance() {
		if (++head == nodes.length) {
			head = 0;
		}
		// When the level's last node is popped, the previous level's start becomes barrier and the
		// new head marks where the next level begins.
		if (--remaining == 0) {
			barrier = nextBarrier;
			nextBarrier = head;
			remaining = added;
			added = 0;
		}
	}

	/** Resets the level markers and seeds the queue with the starting node. */
	public final void begin(PathNode start) {
		barrier = 0;
		nextBarrier = 0;
		added = 0;
		remaining = 1;
		// Assumes a fresh queue with tail at 0.
		nodes[tail++] = start;
	}

	/** Pushes a neighbour onto the queue, growing the backing array if needed. */
	public final void enqueue(PathNode node) {
		// When tail reaches barrier, every slot is still live. Growth unrolls the ring so barrier
		// lands at 0. For example, with length 100 and barrier 30, slots 30..99 move to 0..69,
		// head 10 becomes 80, and writing resumes at 100.
		if (tail == barrier) {
			PathNode[] old = nodes;
			int oldLen = old.length;
			nodes = new PathNode[oldLen + 50];
			System.arraycopy(old, barrier, nodes, 0, oldLen - barrier);
			System.arraycopy(old, 0, nodes, oldLen - barrier, barrier);
			head -= barrier;
			if (head < 0) {
				head += oldLen;
			}
			nextBarrier -= barrier;
			if (nextBarrier < 0) {
				nextBarrier += oldLen;
			}
			tail = oldLen;
			barrier = 0;
		}
		added++;
		nodes[tail++] = node;
		if (tail == nodes.length) {
			tail = 0;
		}
	}
}
