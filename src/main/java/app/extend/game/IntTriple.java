/*
 * Wraps a zeroed three-int array; set writes one slot, index 0 to 2.
 */
package app.extend.game;

/**
 * 三个整数的数组
 */
public class IntTriple {

    public int[] values;

    public IntTriple() {
        values = new int[3];
    }

    /** 给指定分量赋值 */
    public void set(int index, int value) {
        values[index] = value;
    }
}
