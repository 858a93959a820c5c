/*
 * Ping-pongs level between 0 and 255 in steps of 20, clamping and reversing direction at each end.
 */
package app.extend.game;

public final class Fader {
	public Fader() {
		level= 0;
		dir= false;
	}
	public int level;
	private boolean dir;
	private int delta;
	
	public final void fade(){
		delta++;
		if (!dir && (level -= 20) <= 0) {
            level = 0;
            dir = true;
        }
        if (dir && (level += 20) >= 255) {
            level = 255;
            dir = false;
        }
	}
}
