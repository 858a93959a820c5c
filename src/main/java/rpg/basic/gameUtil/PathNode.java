/*
 * One search cell with a link to the cell it was reached from. expand adds each walkable, not yet
 * queued neighbour to the queue, checking the directions y-1, x+1, y+1 and x-1 in that order; ties
 * between equally short routes follow this order.
 */
package rpg.basic.gameUtil;

import module.ekernel.map.mutilayers.MultiLayerMap;

public class PathNode
{

    public byte x;
    public byte y;
    public PathNode parent;

    public PathNode(int x, int y, PathNode parent)
    {
        // Coordinates are stored as bytes, so values outside -128 to 127 wrap.
        this.x = (byte) x;
        this.y = (byte) y;
        this.parent = parent;
    }

    public boolean matches(int x, int y)
    {
        return this.x == x && this.y == y;
    }

    public void expand(MultiLayerMap map, NodeQueue queue)
    {
        for (int dir = 0; dir < 4; dir++)
        {
            int nx = x + dx(dir);
            int ny = y + dy(dir);
            // The column is multiplied by MultiLayerMap.cellHeight and the row by cellWidth before
            // the lookup, and the queue check keeps a cell from being added twice.
            if (isWalkable(map, nx * MultiLayerMap.cellHeight, ny * MultiLayerMap.cellWidth)
                    && !queue.containsPosition(nx, ny))
            {
                queue.add(new PathNode(nx, ny, this));
            }
        }
    }

    private boolean isWalkable(MultiLayerMap map, int x, int y)
    {
        // Cell values 0, 2 and -1 count as walkable; any other value blocks the cell.
        return map.getCellValue(x, y) == 0 || map.getCellValue(x, y) == 2 || map.getCellValue(x, y) == -1;
    }

    private final int dx(int dir)
    {
        switch (dir)
        {
            case 1:
                return 1;
            case 3:
                return -1;
            default:
                return 0;
        }
    }

    private final int dy(int dir)
    {
        switch (dir)
        {
            case 0:
                return -1;
            case 2:
                return 1;
            default:
                return 0;
        }
    }
}
