/*
 * Holds three ints in an array the constructor creates.
 */
package app.extend.game;

public final class Vec3{
	public Vec3() {
		values = new int[3];
	}
	public int[] values;
}
