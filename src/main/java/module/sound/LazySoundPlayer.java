/*
 * Plays one sound at a time, building its player inside play: open the stream, create a player
 * typed from the file name, realize, prefetch, apply volume and loop count, start. stop closes it
 * again.
 */
package module.sound;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Creates a player on demand in play and closes it in stop, so at most one player holds resources
 * at a time.
 */
class LazySoundPlayer extends SoundPlayer {

	LazySoundPlayer(int length) {
		count = length;
		currentIndex = -1;
		players = new Player[length];
		return;
	}

	/**
	 * Only stores the names; no resource is opened until play, so it always returns true.
	 */
	protected boolean load(String [] resourcePath) {
		resourceNames = resourcePath;
		packed = false;
		return true;
	}

    public void play(int index, int times) {
		if (volume <= 0)
			return;
		if (currentIndex >= 0)
			stop();
		try {
			InputStream is = openStream(index);
			if( packed )
				players[index] = Manager.createPlayer(is, "audio/midi");
			else {
				// The first matching extension wins, in the order .mid, .wav, .amr, .mp3; for
				// example "a.amr" gives "audio/amr", and a name with none of these gets
				// "audio/unknow".
				players[index] = Manager.createPlayer(is, resourceNames[index].indexOf(".mid") >= 0 ? "audio/midi" : resourceNames[index].indexOf(".wav") >= 0 ? "audio/x-wav" : resourceNames[index].indexOf(".amr") >= 0 ? "audio/amr" : resourceNames[index].indexOf(".mp3") >= 0 ? "audio/mpeg" : "audio/unknow");
			}
			// Realizing first makes the VolumeControl reachable by getControl below.
			players[index].realize();
			players[index].prefetch();
			// set volume to players
			VolumeControl vc = (VolumeControl)((Controllable)players[index]).getControl("VolumeControl");
			if( vc != null )
				vc.setLevel( volume );
			players[index].setLoopCount(times);
			players[index].start();
			currentIndex = index;
		} catch (Exception ex) {
			ex.printStackTrace();
			// On any failure the half-built player is closed and its slot cleared; currentIndex is
			// still -1 from stop, so nothing counts as playing.
			if (index >= 0 && index < players.length && players[index] != null) {
				players[index].close();
				players[index] = null;
			}
		}
    }

    public void stop() {
		try {
	    	if( isPlaying() ) {
				players[currentIndex].stop();
				while( players[currentIndex].getState() ==  Player.STARTED) {
		    		System.out.println("wait..");
				}
	    	}
	    	if( currentIndex >= 0 && players[currentIndex] != null) {
		    	players[currentIndex].deallocate();
		    	players[currentIndex].close();
		    	// Clearing the slot makes isPlaying and stop skip it until play creates it again.
		    	players[currentIndex] = null;
	    	}
	    	currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
    }
}
