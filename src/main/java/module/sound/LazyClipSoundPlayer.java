/*
 * Adds nothing to LazySoundPlayer; players are still created per play.
 */
package module.sound;

final class LazyClipSoundPlayer extends LazySoundPlayer {

	LazyClipSoundPlayer( int length ) {
		super(length);
	}

}
