/*
 * Finds a route between two grid cells by breadth-first search, using a NodeQueue for the frontier
 * and PathNode to step into walkable neighbours. Because nodes are expanded layer by layer, the
 * first node that matches the target gives a route with the fewest steps. The route is rebuilt by
 * following parent links back to the start.
 */
package rpg.basic.gameUtil;

import module.ekernel.map.mutilayers.MultiLayerMap;

public class PathFinder
{

    private static PathFinder instance;

    /**
     * Returns the cells from start to target inclusive as {x, y} pairs, or null if the target is
     * never reached. The start cell is not tested for walkability, so equal start and target give
     * the single pair [start].
     */
    public final byte[][] findPath(int startX, int startY, int targetX, int targetY, MultiLayerMap map)
    {
        NodeQueue queue = new NodeQueue();
        queue.startWith(new PathNode(startX, startY, null));

        PathNode node;
        while ((node = queue.peek()) != null)
        {
            if (node.matches(targetX, targetY))
            {
                return buildPath(node);
            }
            node.expand(map, queue);
            queue.advance();
        }

        return null;
    }

    /**
     * Counts the chain first to size the array, then fills it from the end so index 0 is the start
     * cell.
     */
    private final byte[][] buildPath(PathNode node)
    {
        int len = 0;
        PathNode n = node;
        do
        {
            len++;
            n = n.parent;
        } while (n != null);

        n = node;
        byte[][] path = new byte[len][2];
        for (int i = len - 1; i >= 0; i--)
        {
            path[i][0] = n.x;
            path[i][1] = n.y;
            n = n.parent;
        }
        return path;
    }

    /**
     * One shared instance, created on the first call.
     */
    public static final PathFinder getInstance()
    {
        if (instance == null)
        {
            instance = new PathFinder();
        }
        return instance;
    }

    private PathFinder() {}
}
