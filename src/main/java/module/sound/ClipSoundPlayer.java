/*
 * Adds nothing to DeallocSoundPlayer, so each stop deallocates the player.
 */
package module.sound;

final class ClipSoundPlayer extends DeallocSoundPlayer {

	ClipSoundPlayer( int length ) {
		super( length );
	}

}
