package module.sound;

/**
 * Behaves exactly like LazySoundPlayer. create maps type 6 here.
 */
final class AlternateSoundPlayer extends LazySoundPlayer {

	AlternateSoundPlayer( int length ) {
		super(length);
	}

}
