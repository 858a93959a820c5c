/*
 * Polled each frame during LogoScreen's prompt for a yes or no code.
 */
package pzg.extend.glogo;

public interface LogoInput {

	public static final int EVENT_NO = 0x20000;

	public static final int EVENT_YES = 0x10000;

	public int pollEvent();

}
