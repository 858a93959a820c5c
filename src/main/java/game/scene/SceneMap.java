/*
 * Runs one scene at a time: it loads the scene from resource streams, keeps pools of reusable
 * sprite cells per animation index, and spawns or retires cells as the camera crosses fixed-size
 * grid regions. loadNext must be called repeatedly until it returns true; it fills the tile
 * viewport, the grid id lists, the MapObject table and the cell pools in that order. Each frame,
 * scrollGrid moves the camera toward the background sprite or an explicit target. When the camera
 * enters a new grid, scrollGrid diffs the sorted id lists of the old and new grid to release
 * leaving cells and obtain entering ones. Live cells sit in a static table keyed by id string,
 * from which a cached list of ready cells is rebuilt for updating. Camera values are fixed point
 * with 10 fractional bits.
 */
package game.scene;

import app.anim.AnimationData;
import app.resource.ResourceLoader;
import app.tilemap.TileMap;

import detective.engine.Action;
import game.sprite.Sprite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import app.extend.game.GameStateManager;
import app.extend.game.Vec3;

public class SceneMap implements Action {
	/**
	 * Scene file stream, open only from load step 0 through step 3.
	 */
	private static DataInputStream reader;
	/**
	 * Current loadNext step, 0 to 5; it is static, so all instances share one load in progress.
	 */
	private static int loadStep;
	/**
	 * Live cells keyed by the decimal string of their id; ids below 268435455 are MapObject sprite
	 * ids, and higher ones come from obtainCell.
	 */
	private static Hashtable cellTable;
	/**
	 * obtainCell increments this before use, so the first dynamic id is 268435456; resetIds
	 * restores the start.
	 */
	private int nextId = 268435455;
	/**
	 * Sprite pools indexed by animation index, which is a MapObject's mode; a sprite counts as
	 * free while its active flag is false.
	 */
	public Sprite[][] cells;
	public Sprite[] visibleCells;
	public int visibleCount;
	/**
	 * Ids entering view during one grid change; room for 40.
	 */
	private int[] idBuffer;
	/**
	 * Per animation entry: [0] is the unsigned animation index and [1] is the pool size read from
	 * the scene file.
	 */
	private int[][] aniEntries;
	private int gridCount;
	public int gridWidth;
	public int gridHeight;
	public int currentGrid;
	private int[][] gridRefs;
	/**
	 * Per grid, the ids that should be live while the camera is in it; scrollGrid merges these
	 * lists, so each must be sorted ascending.
	 */
	public int[][] visibleGridRefs;
	private int aniCount = 0;
	public static int currentSceneId;
	public static int pendingSceneId;
	public int flags;
	private SceneMap self;

	public static int itemCount;

	public static int[] itemIds;

	public static TileMap viewport;
	public Sprite background;

	public Sprite overlay;

	private Sprite foreground;

	public int cameraX;

	public int cameraY;

	public int viewWidthFixed;

	public int viewHeightFixed;

	public int scrollX;

	public int scrollY;

	public int targetX;

	public int targetY;

	public boolean hasTarget;

	public int focusId;

	public int focusOffset;

	public int offsetX;

	public int offsetY;

	/**
	 * True while visibleCells matches cellTable; every add or removal sets it false so that the
	 * next rebuildVisibleCells rescans.
	 */
	private boolean cacheDirty;

	/**
	 * Per scene id, three object ids whose grid entries readGridData replaces with -1.
	 */
	private static Hashtable savedStates;
	public MapObject[] objects;

	public SceneMap() {
		SceneMap.currentSceneId = -1;
		cells = new Sprite[300][];
		aniEntries = new int[300][2];
		idBuffer = new int[40];
		visibleCells = new Sprite[60];
		// 245760 and 327680 are 240 and 320 pixels shifted left by 10, the viewport size in camera
		// units.
		viewWidthFixed = 245760;
		viewHeightFixed = 327680;
		self = this;
	}

	/**
	 * Passes each still-active object listed for the current grid to onActivate when the
	 * background sprite overlaps its spawn; ids that match no object, such as -1, are skipped.
	 */
	public void activateGridObjects() {
		int[] array2;
		if (gridRefs[currentGrid] == null) {
			return;
		}
		SceneMap scene2;
		MapObject object3;
		for (int n = (array2 = gridRefs[currentGrid]).length, i = 0; i < n; ++i)
			if ((object3 = findObject(array2[i])) != null && object3.isActive()
					&& (scene2 = this).background.overlapsSpawn(object3))
				scene2.onActivate(object3);
	}

	/**
	 * Steps the camera within the map's pixel size and runs onFocus unless focusId is -1. It then
	 * sends the camera to the viewport in whole pixels.
	 */
	public final void scrollGrid() {
		final SceneMap scene2 = this;
		final Sprite sprite = scene2.background;
		scene2.moveTowards(sprite,
				TileMap.tileWidth * TileMap.mapPixelWidth,
				TileMap.tileHeight * TileMap.mapPixelHeight);
		final SceneMap scene4 = this;
		if ((scene4.focusId != -1)) {
			scene4.onFocus();
		}
		final SceneMap scene5 = this;
		final int n = scene5.cameraX >> 10;
		final int n2 = scene5.cameraY >> 10;
		SceneMap.viewport.setCamera(n, n2);
		final SceneMap scene6 = scene5;
		int n3;
		// Grid index is row times grids per row plus column; e.g. a 480-pixel-wide map with 240 by
		// 320 grids puts pixel (250, 400) in grid 1 * 2 + 1 = 3.
		if ((n3 = (n2 / scene5.gridHeight * (TileMap.tileWidth * TileMap.mapPixelWidth / scene5.gridWidth)
				+ (n / scene5.gridWidth))) != scene6.currentGrid) {
			// 合并新旧网格的引用列表
			int n4 = 0;
			int n5 = 0;
			int n6 = 0;
			// Walks both sorted lists together: an id found only in the old grid is released, an
			// id found only in the new grid is queued, and a shared id stays; e.g. old [3, 5, 8]
			// and new [5, 9] release 3 and 8 and queue 9.
			while (true) {
				final SceneMap scene7 = scene6;
				if (scene7.visibleGridRefs[scene7.currentGrid] == null || scene6.visibleGridRefs[n3] == null
						|| n4 >= scene6.visibleGridRefs[scene6.currentGrid].length
						|| n5 >= scene6.visibleGridRefs[n3].length) {
					break;
				}
				final SceneMap scene8 = scene6;
				final int n7 = scene8.visibleGridRefs[scene8.currentGrid][n4];
				final int n8;
				final int n9 = n8 = scene6.visibleGridRefs[n3][n5];
				final int n10 = n7;
				if (n10 < n9) {
					scene6.releaseCell(n7);
					++n4;
				} else if (n7 > n8) {
					scene6.idBuffer[n6++] = scene6.visibleGridRefs[n3][n5++];
				} else {
					++n4;
					++n5;
				}
			}
			// Old ids left after the new list ran out all leave view.
			while (true) {
				final SceneMap scene9 = scene6;
				if (scene9.visibleGridRefs[scene9.currentGrid] == null
						|| n4 >= scene6.visibleGridRefs[scene6.currentGrid].length) {
					break;
				}
				scene6.releaseCell(scene6.visibleGridRefs[scene6.currentGrid][n4]);
				++n4;
			}
			// New ids left after the old list ran out all enter view; zero entries are skipped
			// here.
			while (true) {
				final SceneMap scene10 = scene6;
				if (scene10.visibleGridRefs[n3] == null || n5 >= scene6.visibleGridRefs[n3].length) {
					break;
				}
				if (scene6.visibleGridRefs[n3][n5] != 0) {
					scene6.idBuffer[n6++] = scene6.visibleGridRefs[n3][n5];
				}
				++n5;
			}
			// Cells are obtained only after all releases, with cellIndex -1 so that each id's pool
			// comes from its MapObject's mode.
			for (int n11 = 0; n11 < n6; ++n11) {
				scene6.obtainCell(-1, scene6.idBuffer[n11]);
			}
			scene6.currentGrid = n3;
		}
	}

	/**
	 * Takes the first free sprite of a pool and binds it to an id. It returns null when no object
	 * matches, when the pool is full or missing, or when the object is already inactive. A
	 * non-negative id loads that MapObject and deactivates it so it cannot spawn twice. An id of
	 * -1 allocates a fresh dynamic id and resets the sprite, and any other negative id gets
	 * nothing.
	 */
	public final Sprite obtainCell(int cellIndex, int id) {
		Sprite obtainedCell = null;
		MapObject mapObject = null;
		Sprite[][] cells = this.cells;
		if (cellIndex < 0) {
			if ((mapObject = findObject(id)) == null) {
				return null;
			}
			cellIndex = mapObject.getMode();
		}

		try {
			int numCells = cells[cellIndex].length;
			int slot;

			// 查找第一个未占用的格子
			for (slot = 0; slot < numCells; slot++) {
				obtainedCell = cells[cellIndex][slot];
				if (!obtainedCell.active) {
					break;
				}
			}

			if (slot < numCells) {
				if (id >= 0) {
					if (mapObject.isActive()) {
						mapObject.deactivate();
						obtainedCell.attach(this, id);
						obtainedCell.load(mapObject);
						registerCell(obtainedCell, id);
						return obtainedCell;
					}
				} else if (id == -1) {
					this.nextId = this.nextId + 1;
					obtainedCell.attach(this, this.nextId);
					obtainedCell.reset();
					registerCell(obtainedCell, this.nextId);
					return obtainedCell;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	public void onActivate(MapObject mapObject) {
	}

	public final void setTarget(final int targetX, final int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
		this.hasTarget = true;
	}

	public final void clearTarget() {
		this.hasTarget = false;
	}

	/**
	 * Snaps the camera onto the sprite at once and drops any target; n and n2 are the map size in
	 * pixels used for clamping.
	 */
	public final void centerOn(final Sprite sprite, final int n, final int n2) {
		this.hasTarget = false;
		this.cameraX = sprite.centeredX(this.viewWidthFixed);
		this.cameraY = sprite.centeredY(this.viewHeightFixed);
		this.scrollX = (this.scrollY = 0);
		this.clampCamera(n, n2);
	}

	/**
	 * Moves the camera toward the target if one is set, otherwise toward the sprite, by at most
	 * 10240 units (10 pixels) per axis per call. It snaps once within that distance; e.g. from 0
	 * toward 30720 the camera goes to 10240, then 20480, then snaps to 30720.
	 */
	public void moveTowards(final Sprite sprite, final int n, final int n2) {
		int targetX;
		int targetY;
		if (this.hasTarget) {
			targetX = this.targetX;
			targetY = this.targetY;
		} else {
			targetX = sprite.centeredX(this.viewWidthFixed);
			targetY = sprite.centeredY(this.viewHeightFixed);
		}
		this.scrollX = (this.scrollY = 0);
		if (this.cameraX < targetX) {
			if (targetX - this.cameraX > 10240) {
				this.scrollX = 10240;
			} else {
				this.cameraX = targetX;
			}
		} else if (this.cameraX > targetX) {
			if (this.cameraX - targetX > 10240) {
				this.scrollX = -10240;
			} else {
				this.cameraX = targetX;
			}
		}
		if (this.cameraY < targetY) {
			if (targetY - this.cameraY > 10240) {
				this.scrollY = 10240;
			} else {
				this.cameraY = targetY;
			}
		} else if (this.cameraY > targetY) {
			if (this.cameraY - targetY > 10240) {
				this.scrollY = -10240;
			} else {
				this.cameraY = targetY;
			}
		}
		// scrollX and scrollY stay 0 on an axis that snapped or was already there, so only the
		// stepping axes move here.
		this.cameraX += this.scrollX;
		this.cameraY += this.scrollY;
		this.clampCamera(n, n2);
	}

	/**
	 * Truncates to whole pixels and keeps x in 0..n-241 and y in 0..n2-321 for the 240 by 320
	 * view; e.g. n = 480 caps x at 239 pixels, and a map narrower than the view pins x at 0.
	 */
	public final void clampCamera(final int n, final int n2) {
		final int n3 = this.cameraX >> 10;
		final int n4 = this.cameraY >> 10;
		int max;
		max = Math.max(Math.min(n3, n - 240 - 1), 0);
		int max2;
		max2 = Math.max(Math.min(n4, n2 - 320 - 1), 0);
		this.cameraX = max << 10;
		this.cameraY = max2 << 10;
	}

	public final void setFocus(final int focusOffset, final int focusId) {
		this.focusOffset = focusOffset;
		this.focusId = focusId;
	}

	/**
	 * With focusId -1, scrollGrid no longer calls onFocus.
	 */
	public final void clearFocus() {
		this.focusId = -1;
		this.offsetY = (this.offsetX = 0);
	}

	public void onFocus() {
	}

	/**
	 * Frees the shared viewport and cell table and drops every pool, grid list and visible list.
	 * loadNext must run again before this scene is used, because readGridData and loadAnimations
	 * rebuild these.
	 */
	public final void dispose() {
		SceneMap.viewport.release();
		SceneMap.viewport = null;
		cellTable.clear();
		for (int viewHeightFixed = 0; viewHeightFixed < this.visibleCells.length; ++viewHeightFixed) {
			this.visibleCells[viewHeightFixed] = null;
		}
		this.visibleCells = null;
		for (int viewWidthFixed = 0; viewWidthFixed < this.cells.length; ++viewWidthFixed) {
			if (this.cells[viewWidthFixed] != null) {
				for (int j = 0; j < this.cells[viewWidthFixed].length; ++j) {
					this.cells[viewWidthFixed][j] = null;
				}
				this.cells[viewWidthFixed] = null;
			}
		}
		int gridWidth = 0;
		while (gridWidth < this.gridRefs.length) {
			this.gridRefs[gridWidth] = null;
			++gridWidth;
		}
		this.gridRefs = null;
		gridWidth = 0;
		while (gridWidth < this.visibleGridRefs.length) {
			this.visibleGridRefs[gridWidth] = null;
			++gridWidth;
		}
		this.visibleGridRefs = null;
		SceneMap.itemIds = null;
		System.gc();
	}

	public final Sprite getBackground() {
		return this.background;
	}

	public final Sprite getOverlay() {
		return this.overlay;
	}

	public final Sprite getForeground() {
		return this.foreground;
	}

	public final void setOverlay(final Sprite overlay) {
		this.overlay = overlay;
	}

	public final void setForeground(final Sprite foreground) {
		this.foreground = foreground;
	}

	public final int getViewWidth() {
		return TileMap.tileWidth * TileMap.mapPixelWidth;
	}

	public final int getViewHeight() {
		return TileMap.tileHeight * TileMap.mapPixelHeight;
	}

	public final TileMap getViewport() {
		return SceneMap.viewport;
	}

	public final void setBackground(final Sprite background) {
		this.background = background;
	}

	public final void resetIds() {
		this.nextId = 268435455;
	}

	private void registerCell(final Sprite value, final int n) {
		this.cacheDirty = false;
		cellTable.put(String.valueOf(n), value);
	}

	public final void invalidateVisible() {
		this.cacheDirty = false;
	}

	/**
	 * Refreshes the ready list if it is stale, then calls update and then onTick on each ready
	 * cell.
	 */
	public final void updateVisibleCells() {
		this.rebuildVisibleCells();
		final Sprite[] visibleCells = this.visibleCells;
		for (int visibleCount = this.visibleCount, i = 0; i < visibleCount; ++i) {
			visibleCells[i].update();
			visibleCells[i].onTick();
		}
	}

	/**
	 * Rescans only when cacheDirty is false, keeping each sprite whose isReady holds, in the
	 * table's enumeration order; visibleCells holds at most 60.
	 */
	public final void rebuildVisibleCells() {
		if (this.cacheDirty) {
			return;
		}
		this.cacheDirty = true;
		final Sprite[] visibleCells = this.visibleCells;
		int visibleCount = 0;
		final Enumeration elements = cellTable.elements();
		while (elements.hasMoreElements()) {
			final Sprite sprite;
			if ((sprite = (Sprite) elements.nextElement()).isReady()) {
				visibleCells[visibleCount++] = sprite;
			}
		}
		this.visibleCount = visibleCount;
	}

	/**
	 * Returns the sprite to its pool by clearing active. For a MapObject id below 268435455, it
	 * also reactivates that object so it can spawn again, so such an id must match an object.
	 */
	public final void removeCell(final int n) {
		this.cacheDirty = false;
		final Sprite sprite;
		if ((sprite = (Sprite) cellTable.remove(String.valueOf(n))) != null) {
			sprite.active = false;
		}
		if (n < 268435455) {
			this.findObject(n).activate();
		}
	}

	/**
	 * Like removeCell, but leaves the MapObject inactive.
	 */
	public final void unregisterCell(final int n) {
		this.cacheDirty = false;
		final Sprite sprite;
		if ((sprite = (Sprite) cellTable.remove(String.valueOf(n))) != null) {
			sprite.active = false;
		}
	}

	/**
	 * An id at or above 268435455 is read as a type: the first ready sprite of type n - 268435455
	 * is returned, e.g. 268435458 finds a ready type-3 sprite. Lower ids are looked up directly.
	 */
	public final Sprite findCell(final int n) {
		if (n >= 268435455) {
			// 动态分配的编号按类型查找
			final int type = n - 268435455;
			final Enumeration elements = cellTable.elements();
			while (elements.hasMoreElements()) {
				final Sprite sprite;
				if ((sprite = (Sprite) elements.nextElement()).isReady() && sprite.getType() == type) {
					return sprite;
				}
			}
			return null;
		}
		return (Sprite) cellTable.get(String.valueOf(n));
	}

	/**
	 * Writes the visible count into array[0] and returns the shared array; entries past that count
	 * are not part of the list.
	 */
	public final Sprite[] getVisibleCells(final int[] array) {
		array[0] = this.visibleCount;
		return this.visibleCells;
	}

	/**
	 * Notifies a cell that it is leaving view; the cell stays in cellTable.
	 */
	private void releaseCell(final int n) {
		final Sprite sprite;
		if ((sprite = (Sprite) cellTable.get(String.valueOf(n))) != null) {
			sprite.notifyStart();
		}
	}

	/**
	 * Runs one load step per call and returns true only on the call after the last step, resetting
	 * to step 0. An exception is printed, returns false and leaves the step unchanged, so the next
	 * call repeats that step.
	 */
	public final boolean loadNext(final GameStateManager gameStateManager) {
		try {
			switch (SceneMap.loadStep) {
				case 0: {
					SceneMap.currentSceneId = SceneMap.pendingSceneId;
					SceneMap.viewport = new TileMap(240, 320);
					// The tens digit of the scene id picks the file and the units digit is passed
					// to openStream; e.g. 23 opens /res/scene2.bin with 3.
					final int n = SceneMap.currentSceneId / 10;
					final int n2 = SceneMap.currentSceneId % 10;
					try {
						reader = ResourceLoader.openStream("/res/scene" + n + ".bin", n2);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					SceneMap.loadStep = 1;
					break;
				}
				case 1: {
					this.gridWidth = reader.readShort();
					this.gridHeight = reader.readShort();
					// Skips a string and two header bytes; the next byte names the tile map file
					// /res/m<byte>.tlmbin.
					reader.readUTF();
					reader.read();
					reader.readByte();
					final byte byte1 = reader.readByte();
					final DataInputStream b2 = ResourceLoader.openStream("/res/m" + byte1 + ".tlmbin", -1);
					SceneMap.viewport.load(b2);
					b2.close();
					SceneMap.loadStep = 2;
					break;
				}
				case 2: {
					this.readGridData();
					SceneMap.loadStep = 3;
					break;
				}
				case 3: {
					this.readObjects(SceneMap.reader);
					SceneMap.reader.close();
					SceneMap.reader = null;
					SceneMap.loadStep = 4;
					break;
				}
				case 4: {
					this.loadAnimations();
					SceneMap.loadStep = 5;
					break;
				}
				case 5: {
					SceneMap.loadStep = 0;
					return true;
				}
			}
		}
		catch (Exception ex2) {
			ex2.printStackTrace();
		}
		return false;
	}

	private Vec3 getSavedState() {
		final Vec3 vec3;
		if ((vec3 = (Vec3) SceneMap.savedStates.get(new Integer(SceneMap.currentSceneId))) != null) {
			return vec3;
		}
		return null;
	}

	/**
	 * Writes a presence byte, then the entry count and each scene id as single bytes, each id
	 * followed by its three ints; loadStates reads the same layout.
	 */
	public static void saveStates(final DataOutputStream dataOutputStream) {
		try {
			if (SceneMap.savedStates == null) {
				dataOutputStream.writeByte(0);
				return;
			}
			dataOutputStream.writeByte(1);
			dataOutputStream.writeByte(SceneMap.savedStates.size());
			final Enumeration keys = SceneMap.savedStates.keys();
			while (keys.hasMoreElements()) {
				final Integer n;
				dataOutputStream.writeByte((n = (Integer) keys.nextElement()).byteValue());
				final Vec3 vec3;
				dataOutputStream.writeInt((vec3 = (Vec3) SceneMap.savedStates.get(n)).values[0]);
				dataOutputStream.writeInt(vec3.values[1]);
				dataOutputStream.writeInt(vec3.values[2]);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void loadStates(final DataInputStream dataInputStream) {
		try {
			// A zero presence byte leaves any existing states untouched.
			if (dataInputStream.readByte() == 0) {
				return;
			}
			if (SceneMap.savedStates == null) {
				SceneMap.savedStates = new Hashtable();
			}
			else {
				SceneMap.savedStates.clear();
			}
			for (int byte1 = dataInputStream.readByte(), i = 0; i < byte1; ++i) {
				final byte byte2 = dataInputStream.readByte();
				final Vec3 vec3 = new Vec3();
				for (int j = 0; j < 3; ++j) {
					vec3.values[j] = dataInputStream.readInt();
				}
				SceneMap.savedStates.put(new Integer(byte2), vec3);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void readGridData() throws IOException {
		// read returns the byte unsigned, 0 to 255.
		this.aniCount = reader.read();
		for (int i = 0; i < this.aniCount; ++i) {
			this.aniEntries[i][0] = reader.readByte();
			// Restores the unsigned animation index, e.g. byte -2 becomes 254.
			if (this.aniEntries[i][0] < 0) {
				final int[] array = this.aniEntries[i];
				final int n = 0;
				array[n] += 256;
			}
			final byte readByte = reader.readByte();
			// Pool size is the sum of two signed bytes, e.g. 30 and 20 give 50.
			this.aniEntries[i][1] = reader.readByte() + readByte;
		}
		this.visibleCells = new Sprite[60];
		int currentGrid;
		// Grid count is rows times columns over the map's pixel size; e.g. a 480 by 640 map with
		// 240 by 320 grids has 2 * 2 = 4.
		this.gridCount = ((currentGrid = TileMap.tileHeight * TileMap.mapPixelHeight / this.gridHeight)
				* (TileMap.tileWidth * TileMap.mapPixelWidth / this.gridWidth));
		this.gridRefs = new int[this.gridCount][];
		for (int j = 0; j < this.gridCount; ++j) {
			// A count of zero or less, read signed, leaves the grid without a list.
			if ((currentGrid = reader.readByte()) > 0) {
				this.gridRefs[j] = new int[currentGrid];
				for (int k = 0; k < currentGrid; ++k) {
					this.gridRefs[j][k] = reader.readInt();
					// Any id equal to one of this scene's three saved values becomes -1.
					if (this.getSavedState() != null) {
						for (int l = 0; l < 3; ++l) {
							if (this.getSavedState().values[l] == this.gridRefs[j][k]) {
								this.gridRefs[j][k] = -1;
							}
						}
					}
				}
			}
		}
		SceneMap.itemCount = reader.readByte();
		SceneMap.itemIds = new int[itemCount];
		for (int n4 = 0; n4 < SceneMap.itemCount; ++n4) {
			SceneMap.itemIds[n4] = reader.readInt();
		}
		this.visibleGridRefs = new int[this.gridCount][];
		for (int n5 = 0; n5 < this.gridCount; ++n5) {
			// These per-grid counts are read unsigned, unlike the ones above.
			if ((currentGrid = reader.read()) > 0) {
				this.visibleGridRefs[n5] = new int[currentGrid];
				for (int n6 = 0; n6 < currentGrid; ++n6) {
					this.visibleGridRefs[n5][n6] = reader.readInt();
				}
			}
		}
	}

	/**
	 * Loads each listed animation and fills its pool the first time its index is seen; a recorded
	 * size of 50 is built as 10 sprites. The base createCell returns null, so pools hold nulls
	 * unless a subclass supplies sprites.
	 */
	private void loadAnimations() {
		for (int i = 0; i < this.aniCount; ++i) {
			AnimationData.load("/res/ani.bin", this.aniEntries[i][0], 2);
			int n = this.aniEntries[i][0];
			int n3 = this.aniEntries[i][1];
			if (n < 0) {
				n += 256;
			}
			if (this.cells[n] == null) {
				if (n3 == 50) {
					n3 -= 40;
				}
				this.cells[n] = new Sprite[n3];
				for (int n8 = 0; n8 < n3; ++n8) {
					this.cells[n][n8] = this.self.createCell(n, AnimationData.get(n));
				}
			}
		}
	}

	/**
	 * Reads a signed count and that many MapObjects; a record that fails to parse is stored as
	 * null, and other exceptions are swallowed.
	 */
	private void readObjects(final DataInputStream dataInputStream) {
		try {
			final int byte1 = SceneMap.reader.readByte();
			this.objects = new MapObject[byte1];
			for (int i = 0; i < byte1; ++i) {
				this.objects[i] = MapObject.read(dataInputStream);
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Binary search by spriteId, so objects must be sorted ascending by id and hold no null entry;
	 * returns null when the id is absent.
	 */
	public final MapObject findObject(final int n) {
		final MapObject[] objects = this.objects;
		int n2 = 0;
		int n3 = objects.length - 1;
		while (n2 <= n3) {
			final int n4 = n2 + n3 >> 1;
			final int spriteId;
			if ((spriteId = objects[n4].getSpriteId()) == n) {
				return objects[n4];
			}
			if (spriteId < n) {
				n2 = n4 + 1;
			}
			else {
				n3 = n4 - 1;
			}
		}
		return null;
	}

	public void isAtRestFrame() {
	}

	/**
	 * Saves only the current scene id, as one byte.
	 */
	public void writeState(final DataOutputStream dataOutputStream) {
		try {
			dataOutputStream.writeByte(SceneMap.currentSceneId);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void readState(final DataInputStream dataInputStream) {
		try {
			// Sets the pending id too, so the next loadNext reloads this scene.
			SceneMap.currentSceneId = (SceneMap.pendingSceneId = dataInputStream.readByte());
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public Sprite createCell(final int n, final AnimationData animationData) {
		return null;
	}

	static {
		SceneMap.reader = null;
		SceneMap.loadStep = 0;
		SceneMap.cellTable = new Hashtable(120);
		SceneMap.savedStates = new Hashtable(30);
	}
}
