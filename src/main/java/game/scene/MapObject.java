/*
 * Decodes one placed scene object from a binary stream into a fixed record. read chooses by the
 * sign of mode between per-frame state and an origin-relative bounding box, then reads the layer,
 * optional extra bytes and a list of MapData effects. SceneMap finds records by spriteId and
 * clears active while a sprite cell stands for the object.
 */
package game.scene;

import map.io.MapData;

import java.io.DataInputStream;

public final class MapObject {
	/**
	 * False after read; only activate sets it.
	 */
	private boolean active;
	private int spriteId;
	private int originX;
	private int originY;
	private int mode;
	private boolean[] frameFlags;
	private byte[] frameValues;
	private byte[] stateBytes;
	private short[] bounds;
	private int layer;
	private byte[] extraData;
	private MapData[] effects;

	public final boolean isActive() {
		return this.active;
	}

	public final void deactivate() {
		this.active = false;
	}

	public final void activate() {
		this.active = true;
	}

	public final short[] getBounds() {
		return this.bounds;
	}

	public final int getLayer() {
		return this.layer;
	}

	public final byte[] getExtraData() {
		return this.extraData;
	}

	public final int getSpriteId() {
		return this.spriteId;
	}

	public final int getOriginX() {
		return this.originX;
	}

	public final int getOriginY() {
		return this.originY;
	}

	public final int getStateByte() {
		return this.stateBytes[0];
	}

	public final boolean isFlagThree() {
		return this.stateBytes[3] == 1;
	}

	public final boolean isFlagFour() {
		return this.stateBytes[4] == 1;
	}

	public final int getMode() {
		return this.mode;
	}

	/**
	 * Any exception, including a negative effect count, discards the partial record and returns
	 * null.
	 */
	public static final MapObject read(final DataInputStream dataInputStream) {
		MapObject mapObject;
		try {
			(mapObject = new MapObject()).spriteId = dataInputStream.readInt();
			mapObject.originX = dataInputStream.readShort();
			mapObject.originY = dataInputStream.readShort();
			mapObject.mode = dataInputStream.readShort();
			// Non-negative mode: 5 state bytes, then three frame slots, each a boolean followed by
			// a byte only when true; bounds stays null.
			if (mapObject.mode >= 0) {
				dataInputStream.readFully(mapObject.stateBytes = new byte[5]);
				mapObject.frameFlags = new boolean[3];
				mapObject.frameValues = new byte[3];
				for (int i = 0; i < 3; ++i) {
					mapObject.frameFlags[i] = dataInputStream.readBoolean();
					if (mapObject.frameFlags[i]) {
						mapObject.frameValues[i] = dataInputStream.readByte();
					}
				}
			}
			else {
				mapObject.bounds = new short[4];
				for (int j = 0; j < 4; ++j) {
					mapObject.bounds[j] = dataInputStream.readShort();
				}
				// Makes the origin-relative box absolute, x pair then y pair; e.g. origin (100,
				// 50) with (-8, 8, -16, 0) gives (92, 108, 34, 50); stateBytes stays null on this
				// branch, so the state getters need mode >= 0.
				mapObject.bounds[0] += mapObject.originX;
				mapObject.bounds[1] += mapObject.originX;
				mapObject.bounds[2] += mapObject.originY;
				mapObject.bounds[3] += mapObject.originY;
			}

			mapObject.layer = dataInputStream.readByte();
			// Six extra bytes follow only when this boolean is true; otherwise extraData stays
			// null.
			if (dataInputStream.readBoolean()) {
				dataInputStream.readFully(mapObject.extraData = new byte[6]);
			}

			final byte count = dataInputStream.readByte();
			mapObject.effects = new MapData[count];
			for (int n3 = 0; n3 < count; ++n3) {
				mapObject.effects[n3] = MapData.read(dataInputStream);
			}
		}
		catch (Exception ex) {
			return null;
		}
		return mapObject;
	}

	private MapObject() {
	}
}
