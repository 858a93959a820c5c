package module.sound;

/**
 * Behaves exactly like PreloadSoundPlayer. create maps type 5 here.
 */
final class CustomSoundPlayer extends PreloadSoundPlayer {

	CustomSoundPlayer( int length ) {
		super( length );
	}

}
