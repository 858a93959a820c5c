/*
 * Creates and realizes every player up front in load; play and stop then only start and stop them,
 * so a sound keeps its resources between plays.
 */
package module.sound;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class PreloadSoundPlayer extends SoundPlayer {

    PreloadSoundPlayer( int length ) {
		count = length;
		currentIndex = -1;
		players = new Player[length];
		return;
    }

    protected boolean load(String [] resourcePath) {
		packed = false;
		resourceNames = resourcePath;
		try {
	    	// Stops at the first failing resource and returns false; that slot and all later ones
	    	// stay null.
	    	for(int i = 0; i < count; i++) {
				InputStream is = openStream(i);
				players[i] = Manager.createPlayer(is, this.resourceNames[i].indexOf(".mid") >= 0 ? "audio/midi" : this.resourceNames[i].indexOf(".wav") >= 0 ? "audio/x-wav" : this.resourceNames[i].indexOf(".amr") >= 0 ? "audio/amr" : this.resourceNames[i].indexOf(".mp3") >= 0 ? "audio/mpeg" : "audio/unknow");
				players[i].realize();
            }
		} catch(Exception ex) {
	    	ex.printStackTrace();
	    	return false;
		}
		return true;
    }

    /**
     * The media time is not reset here, so a stopped sound starts again from where it was left.
     */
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
			// set loop count to players
			players[index].setLoopCount(times);
			// play start
			players[index].start();
			// Set only after start succeeds, so a failed start leaves currentIndex at -1.
			currentIndex = index;
		} catch (MediaException e) {
			e.printStackTrace();
		}
    }

    public void stop() {
		try {
			if( isPlaying() ) {
	    		players[currentIndex].stop();
				// Busy-waits until the player has left STARTED, so isPlaying is false once stop
				// returns.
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
