/*
 * Holds one stored cell: an index value and an x, y position, set and read through plain
 * accessors; CellStore keeps these per scene.
 */
package pzg.extend.gameUtil;

public class CellData {
    private int index;
    private int x;
    private int y;

    public int getIndex() {
        return this.index;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
