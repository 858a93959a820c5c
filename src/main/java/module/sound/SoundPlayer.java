/*
 * Base for one-at-a-time sound players: create picks a subclass by type and loads it, openStream
 * supplies resource streams, and players[currentIndex] is the sound in use, with -1 meaning none.
 * volume feeds play and setVolume.
 */
package module.sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer {
    protected int 		count;
    protected String 	resourcePath;
    protected String[] 	resourceNames;
    protected int		volume = 60;
    protected Player[] 	players;
    protected int 		currentIndex;
    protected boolean 	packed;

    /**
     * Types 0 to 7 map to the subclasses below; any other type leaves player null and the load
     * call throws NullPointerException. The result of load is not checked.
     */
    public static final SoundPlayer create(int type, String[] path) {
		SoundPlayer player = null;
		switch(type) {
		case 0:
		    player = new PreloadSoundPlayer(path.length);
		    break;
		case 1:
		    player = new LazySoundPlayer(path.length);
		    break;
		case 2:
		    player = new DeallocSoundPlayer(path.length);
		    break;
		case 3:
		    player = new LazyClipSoundPlayer(path.length);
		    break;
		case 4:
		    player = new ClipSoundPlayer(path.length);
		    break;
		case 5:
			player = new CustomSoundPlayer(path.length);
			break;
		case 6:
			player = new AlternateSoundPlayer(path.length);
			break;
		case 7:
			player = new RestartSoundPlayer(path.length);
			break;
		}
		player.load(path);
		return player;
    }

    protected abstract boolean load(String[] resourcePath);

	/**
	 * Reads pByte bytes from pOffset with the last byte most significant; only that byte keeps its
	 * sign. Example: {0x34, 0x12} with pByte 2 gives 0x12, then 0x1234.
	 */
	protected final int readInt(byte[] pStream, final int pOffset, int pByte) {
	    int rtn = 0x00000000;
	    for(int i = pByte - 1; i >= 0; i--) {
			rtn = rtn << 8;
			if( i == (pByte - 1) )
			    rtn = rtn | pStream[i + pOffset];
			else
			    rtn = rtn | (pStream[i + pOffset] & 0xFF);
	    }
	    return rtn;
	}

	/**
	 * Packed layout is a 4-byte count and count 4-byte offsets measured from the end of that
	 * table; an entry's length is the next offset minus its own. Example: offsets 0, 100, 250 and
	 * index 1 skip 100 bytes and read 150; the last index gets length 0. Any error prints and
	 * returns null.
	 */
	protected final InputStream openStream(int index) {
	    InputStream is = null;
	    try {
			if( packed ) {
				// packed resource: entry count, offset table, then the data
				DataInputStream rs = new DataInputStream(getClass().getResourceAsStream(resourcePath));
				byte[] bval = new byte[4];
				int offset = 0;
				int length = 0;
				rs.readFully(bval);
				int count = readInt(bval, 0, 4);
				for( int i = 0; i < count; i++) {
					rs.readFully(bval);
					if( i == index )
						offset = readInt(bval, 0, 4);
					else if( i == index+1 )
						length = readInt(bval, 0, 4) - offset;
				}
				rs.skipBytes(offset);
				byte[] data = new byte[length];
				rs.readFully(data);
				rs.close();
				rs = null;
				is = new ByteArrayInputStream(data);
			} else {
				is = getClass().getResourceAsStream(resourceNames[index]);
			}
	    } catch(Exception ex) {
			ex.printStackTrace();
	    }
	    return is;
	}

    public final void setVolume(int vol) {
		volume = vol;
		if( isPlaying() ) {
			VolumeControl vc = (VolumeControl)((Controllable)players[currentIndex]).getControl("VolumeControl");
			if( vc != null )
				vc.setLevel( volume );
		}
    }

    public abstract void play(int index, int times);

    public abstract void stop();

    public final void stopIfMuted() {
		if (isPlaying() && volume <= 0) {
			stop();
			return;
		}
    }

    public final boolean isPlaying() {
		return currentIndex >= 0 && players[currentIndex] != null && players[currentIndex].getState() ==  Player.STARTED;
    }

    /**
     * Level 3 gives volume 60, the default; disabling mutes and stops.
     */
    public final void setEnabled(boolean val, int level) {
		if(val) {
			setVolume(level * 20);
		} else {
			setVolume(0);
			stopIfMuted();
		}
    }
}
