package module.sound;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Preloaded player that releases the current player's resources on stop, so each play has to
 * prefetch again.
 */
class DeallocSoundPlayer extends PreloadSoundPlayer {

	DeallocSoundPlayer( int length ) {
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
			// stop deallocates the player back to REALIZED, so its resources are reacquired here
			// before start.
			players[index].prefetch();
			// set loop count to players
			players[index].setLoopCount(times);
			// play start
			players[index].start();
			currentIndex = index;
		} catch (MediaException e) {
			e.printStackTrace();
		}
    }

    public void stop() {
		try {
			if( isPlaying() ) {
	    		players[currentIndex].stop();
				while(players[currentIndex].getState() ==  Player.STARTED) {
	    			System.out.println("wait..");
				}
			}
			// Deallocate even when not playing, so a sound that ended by itself also gives back
			// its resources.
			if( currentIndex >= 0 && players[currentIndex] != null)
				players[currentIndex].deallocate();
			currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
    }
}
