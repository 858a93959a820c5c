/*
 * Circular queue that drives a layer-by-layer breadth-first search: head is the next node to
 * expand, tail the next free slot, and the layer bookkeeping tracks where each layer begins.
 * Entries from layerStart to tail hold the previous, current and next layers; on a grid a
 * neighbour of the current layer can only lie in those three, so that window is enough to detect
 * repeats, and older slots may be reused. startWith must be called once, on a fresh queue, before
 * add.
 */
package rpg.basic.gameUtil;

public class NodeQueue
{

    private PathNode[] nodes = new PathNode[10 * 10];
    private int head;
    private int tail;
    /**
     * Start of the layer before the one being expanded; nextLayerStart is the start of the layer
     * being expanded.
     */
    private int layerStart;
    private int nextLayerStart;
    private int layerRemaining;
    private int nextLayerCount;

    /**
     * Scans backward from the newest entry down to layerStart inclusive.
     */
    public boolean containsPosition(int x, int y)
    {
        PathNode[] arr = nodes;
        int i = tail;

        do
        {
            if (--i < 0)
            {
                i = arr.length - 1;
            }

            if (arr[i].matches(x, y))
            {
                return true;
            }
        } while (i != layerStart);

        return false;
    }

    public PathNode peek()
    {
        if (head == tail)
        {
            return null;
        }
        return nodes[head];
    }

    public void advance()
    {
        if (++head == nodes.length)
        {
            head = 0;
        }

        // When the last node of the current layer is expanded, each marker moves up one layer and
        // the nodes added meanwhile become the new current layer.
        if (--layerRemaining == 0)
        {
            layerStart = nextLayerStart;
            nextLayerStart = head;
            layerRemaining = nextLayerCount;
            nextLayerCount = 0;
        }
    }

    public void startWith(PathNode node)
    {
        layerStart = 0;
        nextLayerStart = 0;
        nextLayerCount = 0;
        layerRemaining = 1;
        nodes[tail++] = node;
    }

    public void add(PathNode node)
    {
        // Tail reaching layerStart means the buffer is full up to the oldest entry still needed,
        // so it grows before writing.
        if (tail == layerStart)
        {
            grow();
        }

        nextLayerCount++;
        nodes[tail++] = node;
        if (tail == nodes.length)
        {
            tail = 0;
        }
    }

    /**
     * Copies the live entries, from layerStart around the end, to the front of an array 50 slots
     * larger, then shifts head and nextLayerStart back by layerStart with wraparound. Example:
     * capacity 100 and layerStart 40 move an old head of 10 to 70.
     */
    private final void grow()
    {
        PathNode[] old = nodes;
        int cap = old.length;
        nodes = new PathNode[cap + 50];
        System.arraycopy(old, layerStart, nodes, 0, cap - layerStart);
        System.arraycopy(old, 0, nodes, cap - layerStart, layerStart);

        head -= layerStart;
        if (head < 0)
        {
            head += cap;
        }

        nextLayerStart -= layerStart;
        if (nextLayerStart < 0)
        {
            nextLayerStart += cap;
        }

        tail = cap;
        layerStart = 0;
    }
}
