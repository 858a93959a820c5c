/*
 * Plays preloaded players like PreloadSoundPlayer but rewinds each one before starting, so every
 * play begins at the start of the sound.
 */
package module.sound;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class RestartSoundPlayer extends PreloadSoundPlayer {

	RestartSoundPlayer(int length) {
		super(length);
	}

    public void play(int index, int times) {
		try {
			if (volume <= 0)
				return;
			else if ( currentIndex >= 0 )
				stop();
			// set volume to players
			VolumeControl vc = (VolumeControl)((Controllable)players[index]).getControl("VolumeControl");
			if( vc != null )
				vc.setLevel( volume );
			players[index].prefetch();
			try {
				// A player that cannot seek throws here; the exception is swallowed and playback
				// starts from the current position instead.
				players[index].setMediaTime(0);
			} catch( Exception ex ) {
				// ignored when the media time cannot be reset
			}
			// set loop count to players
			players[index].setLoopCount(times);
			// play start
			players[index].start();
			currentIndex = index;
		} catch (MediaException e) {
			e.printStackTrace();
		}
    }

    /**
     * Leaves the player prefetched, so the next play only needs the rewind.
     */
    public void stop() {
		try {
			if( isPlaying() ) {
	    		players[currentIndex].stop();
				while(players[currentIndex].getState() ==  Player.STARTED) {
	    			System.out.println("wait..");
				}
			}
			currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
    }
}
