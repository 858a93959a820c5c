/*
 * Represents one map sprite with a fixed-point position and velocity, a packed frame value that
 * carries mirror flags, and a collision box taken from its animation sheet. setFrame recomputes
 * the collision and draw bounds whenever the frame changes, so the bounds always match the current
 * frame and its mirroring. Route movement alternates two calls: stepRoute picks the next target
 * and raises a direction event through onEvent, then followRoute applies velocity until
 * snapToTarget lands on the target and sets moving so stepRoute will pick the next one. The slide
 * methods cut remainX and remainY short at blocking tiles, using scanTiles.
 */
package game.sprite;

import app.engine.anim.AnimationData;
import app.engine.core.GameState;
import app.tilemap.TileMap;
import detective.engine.PathFinder;
import game.scene.MapObject;
import game.scene.SceneMap;
import javax.microedition.lcdui.Graphics;
import app.extend.game.CampusScene;
import pzg.extend.text.FrameCache;
import pzg.extend.text.SpriteState;

// Positions, velocities and remaining moves are fixed-point values with 10 fractional bits.
public class Sprite {
	/**
	 * Set true by attach.
	 */
	public boolean active;
	/**
	 * True when any of the top four bits of frame is set; isAtRestFrame and render then use only
	 * the low 8 bits as the frame number.
	 */
	private boolean extendedFrame = false;
	/**
	 * Static, so it is shared by every sprite; stepRoute returns false while it is off.
	 */
	protected static boolean enabled = true;
	private boolean ready;
	private boolean loop;
	/**
	 * Counts down in advanceFrame each time a non-looping frame runs to its end.
	 */
	private int repeatsLeft;
	protected int type;
	/**
	 * Packed value: bit 31 mirrors horizontally, bit 30 vertically, and the low 16 bits index the
	 * sheet's frames.
	 */
	public int frame;
	protected int frameIndex;
	protected int frameTick;
	protected short frameLength;
	/**
	 * Collision box as pixel offsets from (posX >> 10, posY >> 10); equal left and right, or equal
	 * top and bottom, means no box.
	 */
	public int boxLeft;
	public int boxRight;
	public int boxTop;
	public int boxBottom;
	private int drawLeft;
	private int drawRight;
	protected int drawBottom;
	private int drawTop;
	/**
	 * Slot in the scene, set by attach; it is also the key for this sprite's saved state in
	 * FrameCache.
	 */
	public int index;
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	private int depth;
	private int stepCount;
	/**
	 * Pending moves in fixed point, which the slide methods shorten when a blocking tile is in the
	 * way.
	 */
	public int remainX;
	public int remainY;
	protected AnimationData sheet;
	private TileMap tileMap;
	protected SceneMap scene;
	private boolean finished;
	/**
	 * Fixed-point offsets for the first leg of a route, set by buildRoute; stepRoute uses them
	 * before any route entry.
	 */
	private int nudgeX;
	private int nudgeY;
	/**
	 * Rows of tile (x, y) pairs from PathFinder; null means there is no route.
	 */
	protected byte[][] route;
	private int routeIndex;
	/**
	 * When true, the next stepRoute picks a new target; buildRoute and snapToTarget set it and
	 * stepRoute clears it.
	 */
	private boolean moving;
	private int targetX;
	private int targetY;
	/**
	 * One-element out parameter for scanTiles, reused on every call.
	 */
	private int[] hitBuf = new int[1];
	private boolean dirty = false;
	private SpriteState extra;
	
	public Sprite(int type, AnimationData sheet) {
		this.type = type;
		this.sheet = sheet;
		active = false;
	}

	/**
	 * Each listed type treats one frame number as its rest frame; every other type returns false.
	 * render uses this to choose which shadow to draw.
	 */
	private boolean isAtRestFrame() {
		int f;
		if (extendedFrame) {
			f = (frame & 0xff);
		} else {
			f = frame;
		}
		switch (type) {
			case 3: return f == 0;
			case 11: return f == 0;
			case 12: return f == 0;
			case 14: return f == 0;
			case 15: return f == 0;
			case 16: return f == 6;
			case 17: return f == 0;
			case 18: return f == 1;
			case 19: return f == 0;
			case 20: return f == 0;
			case 22: return f == 0;
			case 23: return f == 0;
		}
		return false;
	}
	
	public final int getType() {
		return type;
	}
	
	/**
	 * Pixel origins become fixed point by shifting left 10, so origin 100 becomes 102400. Map
	 * flags three and four set the horizontal and vertical mirror bits. Any state saved in
	 * FrameCache for this scene and index then replaces both the frame and the position.
	 */
	public boolean load(MapObject obj) {
		reset();
		posX = obj.getOriginX() << 10;
		posY = obj.getOriginY() << 10;
		depth = 0;
		int frame = obj.getStateByte();
		if (obj.isFlagThree()) frame |= 0x80000000;
		if (obj.isFlagFour()) frame |= 0x40000000;
		ready = true;
		setFrame(frame);
		SpriteState frameData;
		if ((frameData = FrameCache.getFrame(SceneMap.currentSceneId, index)) != null) {
			setFrame(frameData.getFrame());
			posX = frameData.getX();
			posY = frameData.getY();
		}
		return true;
	}
	
	public final void reset() {
		ready = true;
		velY = 0;
		velX = 0;
		loop = true;
	}
	
	public void place(int x, int y, int frame) {
		posX = x;
		posY = y;
		setFrame(frame);
	}
	
	/**
	 * Changes the flag for all sprites, but calls onReset on this sprite only.
	 */
	public final void setEnabled(boolean state) {
		enabled = state;
		onReset();
	}
	
	/**
	 * Returns this so calls can be chained; the tile map is read from SceneMap.viewport at the
	 * moment of attaching.
	 */
	public final Sprite attach(SceneMap scene, int slot) {
		index = slot;
		active = true;
		this.scene = scene;
		tileMap = SceneMap.viewport;
		return this;
	}

	public void notifyStart() {
		scene.removeCell(index);
	}
	
	public void notifyEnd() {
		scene.unregisterCell(index);
	}
	
	/**
	 * When a mirror bit is set, the bounds on that axis are negated and swapped. For example,
	 * collLeft -5 and collRight 7 give boxLeft -7 and boxRight 5. frameTick restarts at 0 on every
	 * call.
	 */
	public final void setFrame(int frame) {
		this.frame = frame;
		int f = (this.frame & 0xffff);
		// bit 31 mirrors horizontally, bit 30 vertically
		if ((this.frame & 0x80000000) == 0) {
			if (sheet.hasCollision) {
				boxLeft = sheet.collLeft[f];
				boxRight = sheet.collRight[f];
			}
			drawLeft = sheet.boundsLeft;
			drawRight = sheet.boundsRight;
		} else {
			if (sheet.hasCollision) {
				boxLeft = -sheet.collRight[f];
				boxRight = -sheet.collLeft[f];
			}
			drawLeft = -sheet.boundsRight;
			drawRight = -sheet.boundsLeft;
		}
		if ((this.frame & 0x40000000) == 0) {
			if (sheet.hasCollision) {
				boxTop = sheet.collTop[f];
				boxBottom = sheet.collBottom[f];
			}
			drawBottom = sheet.boundsTop;
			drawTop = sheet.boundsBottom;
		} else {
			if (sheet.hasCollision) {
				boxTop = -sheet.collBottom[f];
				boxBottom = -sheet.collTop[f];
			}
			drawBottom = -sheet.boundsBottom;
			drawTop = -sheet.boundsTop;
		}
		frameLength = sheet.getFrameLength(f);
		frameTick = 0;
		frameIndex = f;
		// Covers bits 28 to 31, so a mirrored frame also counts as extended.
		extendedFrame = (this.frame & 0xf0000000) != 0;
	}
	
	/**
	 * A looping animation wraps frameTick to 0 at frameLength. A non-looping one uses up one
	 * repeat at each wrap; on the last, the decrement holds frameTick at frameLength - 1, so the
	 * final frame stays.
	 */
	public final void advanceFrame() {
		++frameTick;
		if (frameTick >= frameLength) {
			if (!loop) {
				if (--repeatsLeft <= 0) {
					frameTick--;
					// Only slots above 0x0FFFFFFF remove their cell from the scene when a
					// non-looping animation ends.
					if (index > 268435455) {
						notifyStart();
					}
				} else {
					frameTick = 0;
				}
			} else {
				frameTick = 0;
			}
		}
	}
	
	/**
	 * followRoute returns false while a route exists, after it has already advanced and moved the
	 * sprite, so this body runs only when there is no route.
	 */
	public void update() {
		if (followRoute()) {
			advanceFrame();
			velX = velX;
			velY = velY;
			posX += velX;
			posY += velY;
		}
	}
	
	public void onTick() {
	}
	
	public final boolean isReady() {
		return ready;
	}
	
	/**
	 * Does work only while moving. Pending nudges come first, X before Y, each giving a one-axis
	 * target. After that, each call moves to the next route entry's tile centre: with tileWidth 16
	 * and entry x = 3, targetX = (8 + 48) << 10 = 57344, because the shift applies to the whole
	 * sum.
	 */
	public final boolean stepRoute() {
		boolean done = false;
		if (route != null) {
			if (moving) {
				boolean lastMove = nudgeX != 0 || nudgeY != 0;
				if (lastMove) {
					if (nudgeX != 0) {
						targetX = (posX + nudgeX);
						targetY = posY;
						nudgeX = 0;
					} else if (nudgeY != 0) {
						targetX = posX;
						targetY = (posY + nudgeY);
						nudgeY = 0;
					}
				} else {
					routeIndex++;
					if (routeIndex >= route.length) {
						// Past the last entry the route is dropped and finished is set;
						// isRouteDone and isFinished report this.
						onReset();
						route = null;
						finished = true;
					} else {
						targetX = ((TileMap.tileWidth >> 1)
								+ (route[routeIndex][0] * TileMap.tileWidth) << 10);
						targetY = ((TileMap.tileHeight >> 1)
								+ (route[routeIndex][1] * TileMap.tileHeight) << 10);
					}
				}
				moving = false;
				// X is compared before Y, so only one direction event is raised per call.
				// -2147483644 is event 4 with bit 31 set, the same bit that mirrors frames.
				if (posX > targetX) {
					onEvent(-2147483644);
				} else if (posX < targetX) {
					onEvent(4);
				} else if (posY > targetY) {
					onEvent(5);
				} else if (posY < targetY) {
					onEvent(3);
				} else {
					onReset();
				}
			}
			done = true;
		}
		// True only when there is no route and sprites are enabled.
		return (done || (!enabled)) ? false : true;
	}
	
	public final boolean followRoute() {
		boolean done = false;
		if (route != null) {
			advanceFrame();
			posX += velX;
			posY += velY;
			snapToTarget();
			done = true;
		}
		return done ? false : true;
	}
	
	/**
	 * Positions are converted to pixels and then offset by both the map and the view.
	 */
	public void render(Graphics g, int mapOffsetX, int mapOffsetY,
			int viewOffsetX, int viewOffsetY) {
		int screenX = (posX >> 10) - mapOffsetX - viewOffsetX;
		int screenY = (posY >> 10) - mapOffsetY - viewOffsetY;
		// skip sprites outside the 240x320 screen
		if (screenX + drawRight < 0 || screenX + drawLeft > 240) {
			return;
		}
		if (screenY + drawTop < 0 || screenY + drawBottom > 320) {
			return;
		}
		int f;
		if (extendedFrame) {
			f = (frame & 0xff);
		} else {
			f = frame;
		}
		// Types 0 to 23 get a drop shadow from sheet 29 unless the frame is the type's last, a
		// listed no-shadow frame, or a rest frame.
		if (type <= 23 && f != AnimationData.get(type).getFrameCount() - 1) {
			boolean noShadow;
			switch (type) {
				case 0: noShadow = f == 10; break;
				case 3: noShadow = f == 1; break;
				case 13: noShadow = f == 1; break;
				case 20: noShadow = f == 1; break;
				case 21: noShadow = f == 0; break;
				case 22: noShadow = f == 1 || f == 2; break;
				case 23: noShadow = f == 1 || f == 2; break;
				default: noShadow = false; break;
			}
			// drop shadow below the sprite
			if (!noShadow && !isAtRestFrame()) {
				if (type == 1 && frame == 5) {
					AnimationData.get(29).paint(g, screenX + 1, screenY + 2, 0, 0, 0);
				} else {
					AnimationData.get(29).paint(g, screenX + 1, screenY + 1, 0, 0, 0);
				}
			}
		}
		// Rest frames get sheet 29 frame 1 instead; -2147483647 is that frame with the mirror bit
		// set, used for extended frames.
		if (isAtRestFrame() && !extendedFrame) {
			AnimationData.get(29).paint(g, screenX, screenY + 2, 1, 0, 0);
		} else if (isAtRestFrame() && extendedFrame) {
			AnimationData.get(29).paint(g, screenX, screenY + 2, -2147483647, 0, 0);
		}
		// The sprite is painted last, so it covers any shadow.
		sheet.paint(g, screenX, screenY, frame, frameTick, depth);
	}
	
	public final void renderTiles(Graphics g) {
		// Does nothing until attach has supplied a tile map.
		if (tileMap == null) {
			return;
		}
		int spriteTileX = posX >> 10;
		int spriteTileY = posY >> 10;
		int startTileX = spriteTileX + drawLeft;
		int startTileY = spriteTileX + drawRight;
		int endTileX = spriteTileY + drawBottom;
		int endTileY = spriteTileY + drawTop;
		tileMap.paintRegion(g, startTileX, endTileX, startTileY, endTileY);
		tileMap.paintLayers(g);
	}
	
	/**
	 * Uses strict comparisons, so boxes that only touch at an edge do not overlap: a box spanning
	 * 10..20 against a check of 20..30 fails thisRight > checkLeft. An empty box on either side
	 * always returns false.
	 */
	public final boolean overlaps(int checkLeft, int checkTop, int checkRight,
			int checkBottom) {
		if (boxLeft == boxRight
				|| boxTop == boxBottom
				|| checkLeft == checkRight
				|| checkTop == checkBottom) {
			return false;
		}
		int thisLeft = (posX >> 10) + boxLeft;
		int thisRight = (posX >> 10) + boxRight;
		int thisTop = (posY >> 10) + boxTop;
		int thisBottom = (posY >> 10) + boxBottom;
		boolean overlaps = (thisRight > checkLeft) && (thisLeft < checkRight)
				&& (thisBottom > checkTop) && (thisTop < checkBottom);
		return overlaps;
	}
	
	/**
	 * The bounds array is ordered left, right, top, bottom and is reordered here into the left,
	 * top, right, bottom order that overlaps takes.
	 */
	public final boolean overlapsSpawn(MapObject spawn) {
		short[] bounds = spawn.getBounds();
		short left = bounds[0];
		short right = bounds[1];
		return overlaps(left, bounds[2], right, bounds[3]);
	}
	
	/**
	 * Passes this sprite's world-space box to sp.overlaps, which checks sp's own box for
	 * emptiness.
	 */
	public final boolean overlapsSprite(Sprite sp) {
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
		int localBoxLeft = boxLeft;
		int localBoxRight = boxRight;
		int localBoxTop = boxTop;
		int localBoxBottom = boxBottom;
		if (localBoxLeft == localBoxRight || localBoxTop == localBoxBottom) {
			return false;
		}
		return sp.overlaps(
				(localBoxLeft + (posX >> 10)),
				(localBoxTop + (posY >> 10)),
				(localBoxRight + (posX >> 10)),
				(localBoxBottom + (posY >> 10)));
	}
	
	/**
	 * Works on the fixed-point posX, so width must be in the same units.
	 */
	public final int centeredX(int width) {
		return posX - (width >> 1);
	}
	
	public final int centeredY(int height) {
		return posY - (height >> 1);
	}
	
	public final int shiftX(int amount) {
		return posX - amount;
	}
	
	public final int shiftY(int amount) {
		return posY - amount;
	}
	
	public void renderExtra(Graphics g) {
	}
	
	/**
	 * Values at or above the sheet's depth count are clamped to the last depth; negative values
	 * are not clamped.
	 */
	protected final void setDepth(int value) {
		int maxDepth = sheet.getDepthCount();
		if (value < maxDepth) {
			depth = value;
			return;
		}
		depth = maxDepth - 1;
	}
	
	/**
	 * Integer division truncates toward zero, so pixel x = -5 with width 16 gives tile 0.
	 */
	public final int getTileX() {
		return (posX >> 10) / TileMap.tileWidth;
	}
	
	public final int getTileY() {
		return (posY >> 10) / TileMap.tileHeight;
	}
	
	protected void onEvent(int eventId) {
	}
	
	public final void halt() {
		onReset();
	}
	
	public void onReset() {
	}
	
	/**
	 * Places the sprite at the tile centre: tile 2 with width 16 gives 8 + 32 = 40 pixels, stored
	 * as 40960.
	 */
	public final void placeOnTile(int tileX, int tileY) {
		int worldX = (TileMap.tileWidth >> 1) + tileX * TileMap.tileWidth;
		int worldY = (TileMap.tileHeight >> 1) + tileY * TileMap.tileHeight;
		posX = worldX << 10;
		posY = worldY << 10;
	}
	
	public final byte[][] getRoute() {
		return route;
	}
	
	public final boolean isRouteDone() {
		return route == null;
	}
	
	/**
	 * Finds a path from the current tile to the destination tile. When the path has two or more
	 * entries, the first leg runs from the actual, possibly off-centre, position to the centre of
	 * route[1]. Each axis on which route[0] and route[1] differ gets a nudge; an axis on which
	 * they are equal gets zero.
	 */
	public final void buildRoute(int destTileX, int destTileY) {
		PathFinder pathfinder = PathFinder.getInstance();
		TileMap map = tileMap;
		route = pathfinder.findPath(((posX >> 10) / TileMap.tileWidth),
				((posY >> 10) / TileMap.tileHeight), destTileX, destTileY, map);
		try {
			if (route.length >= 2) {
				int curPosX = posX >> 10;
				int curPosY = posY >> 10;
				int nextPosX = (TileMap.tileWidth >> 1)
						+ (route[0][0] * TileMap.tileWidth);
				int nextPosY = (TileMap.tileHeight >> 1)
						+ (route[0][1] * TileMap.tileHeight);
				int targetPosX = (TileMap.tileWidth >> 1)
						+ (route[1][0] * TileMap.tileWidth);
				int targetPosY = (TileMap.tileHeight >> 1)
						+ (route[1][1] * TileMap.tileHeight);
				if (nextPosX < targetPosX) {
					nudgeX = targetPosX - curPosX;
				} else if (nextPosX > targetPosX) {
					nudgeX = targetPosX - curPosX;
				} else {
					nudgeX = 0;
				}
				if (nextPosY < targetPosY) {
					nudgeY = targetPosY - curPosY;
				} else if (nextPosY > targetPosY) {
					nudgeY = targetPosY - curPosY;
				} else {
					nudgeY = 0;
				}
				nudgeX <<= 10;
				nudgeY <<= 10;
			}
		} catch (Exception e) {
			// Any exception here, such as a null route failing on route.length, is printed, and
			// the setup below still runs.
			e.printStackTrace();
		}
		finished = false;
		// Targeting the current position makes the first stepRoute start from here; routeIndex
		// starts at 1 because entry 0 is the start tile.
		targetX = posX;
		targetY = posY;
		moving = true;
		routeIndex = 1;
		if (type != 31) {
			return;
		} else {
			// Type 31 forces the mirror bit onto the low 8 frame bits and saves that state to
			// FrameCache 16 pixels to the left (16384 = 16 << 10).
			setFrame(frame & 0xff | 0x80000000);
			initExtra(frame & 0xff | 0x80000000, posX - 16384, posY);
			int spriteIndex = index;
			FrameCache.addFrame(spriteIndex, extra);
			return;
		}
	}
	
	public final boolean isFinished() {
		return finished;
	}
	
	/**
	 * Checks only the axis of the first non-zero velocity, testing velX before velY. Reaching or
	 * passing the target snaps both coordinates onto it and sets moving for the next stepRoute.
	 */
	private boolean snapToTarget() {
		boolean snapped = false;
		if (velX > 0) {
			if (posX >= targetX) {
				snapped = true;
			}
		} else if (velX < 0) {
			if (posX <= targetX) {
				snapped = true;
			}
		} else if (velY > 0) {
			if (posY >= targetY) {
				snapped = true;
			}
		} else if (velY < 0) {
			if (posY <= targetY) {
				snapped = true;
			}
		}
		if (!snapped) {
			return false;
		} else {
			posX = targetX;
			posY = targetY;
			stepCount = 0;
			moving = true;
			return true;
		}
	}
	
	public final void cancelRoute() {
		onReset();
		route = null;
		finished = true;
	}
	
	protected Sprite() {
	}
	
	public int getPriority() {
		return 1;
	}
	
	public final boolean isInSpecialState() {
		if (GameState.getInstance().getState() == 16) {
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike overlaps, it uses inclusive comparisons, so touching edges count. It returns false
	 * when this box is all zeros or the overlay sprite's box is empty.
	 */
	public final boolean overlapsLeader() {
		if (boxLeft == 0 && boxRight == 0 && boxTop == 0 && boxBottom == 0) {
			return false;
		}
		Sprite leader = scene.getOverlay();
		int leaderLeft = (leader.posX >> 10) + leader.boxLeft;
		int leaderRight = (leader.posX >> 10) + leader.boxRight;
		int leaderTop = (leader.posY >> 10) + leader.boxTop;
		int leaderBottom = (leader.posY >> 10) + leader.boxBottom;
		if (leaderLeft == leaderRight || leaderTop == leaderBottom) {
			return false;
		}
		int thisLeft = (posX >> 10) + boxLeft;
		int thisRight = (posX >> 10) + boxRight;
		int thisTop = (posY >> 10) + boxTop;
		int thisBottom = (posY >> 10) + boxBottom;
		boolean overlaps = thisRight >= leaderLeft && thisLeft <= leaderRight
				&& thisBottom >= leaderTop && thisTop <= leaderBottom;
		return overlaps;
	}
	
	/**
	 * Subtracts one for negative x, so -5 with width 16 maps to -1 instead of 0.
	 */
	private int floorTileX(int screenX) {
		int tileX = screenX / TileMap.tileWidth;
		if (screenX < 0) {
			return tileX - 1;
		}
		return tileX;
	}
	
	/**
	 * Subtracting one first keeps an edge that lies exactly on a boundary in the earlier tile: 32
	 * with width 16 gives 1, not 2.
	 */
	private int tileX(int screenX) {
		return (screenX - 1) / TileMap.tileWidth;
	}
	
	private int tileY(int screenY) {
		return (screenY - 1) / TileMap.tileHeight;
	}
	
	public final boolean isBlockingTile(int tile) {
		return tile == 1 || tile == 30;
	}
	
	/**
	 * Runs only when moving left. It scans, in each row the box spans, the columns from the box's
	 * left edge to where that edge would end up. At the first blocking tile it stops velX and sets
	 * remainX so the left edge stops just right of the tile. For example, a hit at 32 with tileW
	 * 16, boxLeft -4 and pixel x 60 gives remainX = (48 - 55) << 10, which leaves the left edge at
	 * 49.
	 */
	public final boolean slideLeft() {
		if (remainX >= 0) {
			return false;
		}
		int localBoxLeft = boxLeft;
		int tileW = TileMap.tileWidth;
		int tileH = TileMap.tileHeight;
		int col0 = floorTileX((posX >> 10) + localBoxLeft) * tileW;
		int col1 = floorTileX((posX + remainX >> 10) + localBoxLeft) * tileW;
		int rowStart = ((posY >> 10) + boxTop) / TileMap.tileHeight * tileH;
		int rowEnd = tileY((posY >> 10) + boxBottom) * tileH;
		for (int y = rowStart; y <= rowEnd; y += tileH) {
			if (scanTiles(col0, y, col1, y, -tileW, 0, hitBuf)) {
				velX = 0;
				remainX = (hitBuf[0] + tileW << 10)
						- (posX + (boxLeft - 1 << 10));
				snapVertical(rowStart, rowEnd, col1);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The mirror of slideLeft. The right edge stops one pixel short of the hit column: a hit at 64
	 * with boxRight 4 leaves the sprite at 59 and its right edge at 63.
	 */
	public final boolean slideRight() {
		int localBoxRight = boxRight;
		if (remainX <= 0) {
			return false;
		}
		int tileW = TileMap.tileWidth;
		int tileH = TileMap.tileHeight;
		int col0 = tileX((posX >> 10) + localBoxRight) * tileW;
		int col1 = tileX((posX + remainX >> 10) + localBoxRight) * tileW;
		int rowStart = ((posY >> 10) + boxTop) / TileMap.tileHeight * tileH;
		int rowEnd = tileY((posY >> 10) + boxBottom) * tileH;
		for (int y = rowStart; y <= rowEnd; y += tileH) {
			if (scanTiles(col0, y, col1, y, tileW, 0, hitBuf)) {
				velX = 0;
				remainX = (hitBuf[0] << 10)
						- (posX + (boxRight + 1 << 10));
				snapVertical(rowStart, rowEnd, col1);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans each column the box spans upward from its top row. On a hit it stops velY, so the top
	 * edge lands one pixel below the blocking tile.
	 */
	public final boolean slideUp() {
		int localBoxLeft = boxLeft;
		int localBoxRight = boxRight;
		if (remainY >= 0) {
			return false;
		}
		int tileW = TileMap.tileWidth;
		int tileH = TileMap.tileHeight;
		int colLeft = floorTileX((posX >> 10) + localBoxLeft) * tileW;
		int colRight = tileX((posX >> 10) + localBoxRight) * tileW;
		int rowTop = ((posY >> 10) + boxTop) / TileMap.tileHeight * tileH;
		int rowBottom = ((posY + remainY >> 10) + boxTop) / TileMap.tileHeight
				* tileH;
		for (int x = colLeft; x <= colRight; x += tileW) {
			if (scanTiles(x, rowTop, x, rowBottom, 0, -tileH, hitBuf)) {
				velY = 0;
				remainY = (hitBuf[0] + tileH << 10)
						- (posY + (boxTop - 1 << 10));
				snapHorizontal(colLeft, colRight, rowBottom);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans downward from the bottom row, stopping the bottom edge one pixel above the blocking
	 * tile.
	 */
	public final boolean slideDown() {
		int localBoxLeft = boxLeft;
		int localBoxRight = boxRight;
		if (remainY <= 0) {
			return false;
		}
		int tileW = TileMap.tileWidth;
		int tileH = TileMap.tileHeight;
		int colLeft = floorTileX((posX >> 10) + localBoxLeft) * tileW;
		int colRight = tileX((posX >> 10) + localBoxRight) * tileW;
		int rowBottom = tileY((posY >> 10) + boxBottom) * tileH;
		int rowNext = tileY((posY + remainY >> 10) + boxBottom) * tileH;
		for (int x = colLeft; x <= colRight; x += tileW) {
			if (scanTiles(x, rowBottom, x, rowNext, 0, tileH, hitBuf)) {
				velY = 0;
				remainY = (hitBuf[0] << 10)
						- (posY + (boxBottom + 1 << 10));
				snapHorizontal(colLeft, colRight, rowNext);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Acts only when velX is already zero. If the tile left of the blocked span is free and the
	 * point halfway to the box's left edge lies left of the tile boundary under the right edge,
	 * remainX moves the box left until its right edge sits on that boundary. The right-hand check
	 * mirrors this and, when both apply, wins because it runs second.
	 */
	private void snapHorizontal(int startX, int endX, int rowY) {
		int indX1 =
				(posX >> 10) + boxLeft / 2;
		int indX2 =
				(posX >> 10) + boxRight / 2;
		int indX = ((posX >> 10) + boxRight) / TileMap.tileWidth
				* TileMap.tileWidth;
		int indX4 = ((posX >> 10) + boxLeft) / TileMap.tileWidth
				* TileMap.tileWidth
				+ TileMap.tileWidth;
		if (velX != 0) {
			return;
		}
		if (!scanTiles(
				startX, rowY, startX - TileMap.tileWidth, rowY,
				-TileMap.tileWidth, 0, hitBuf) && indX1 < indX) {
			remainX = -((posX >> 10) + boxRight - indX) << 10;
		}
		if (!scanTiles(
				endX, rowY, endX + TileMap.tileWidth, rowY,
				TileMap.tileWidth, 0, hitBuf) && indX2 > indX4) {
			remainX = -((posX >> 10) + boxLeft - indX4) << 10;
		}
	}
	
	/**
	 * The vertical counterpart of snapHorizontal: it acts only when velY is zero and sets remainY
	 * to line the box up with a row boundary.
	 */
	private void snapVertical(int startY, int endY, int colX) {
		int indY1 =
				(posY >> 10) + boxTop / 2;
		int indY2 = (posY >> 10)
				+ boxBottom - 1;
		int indY = ((posY >> 10) + boxBottom) / TileMap.tileWidth
				* TileMap.tileWidth;
		int indY4 = ((posY >> 10) + boxTop) / TileMap.tileWidth
				* TileMap.tileWidth
				+ TileMap.tileWidth;
		if (velY != 0) {
			return;
		}
		if (!scanTiles(colX, startY, colX, startY - TileMap.tileWidth,
				0, -TileMap.tileHeight, hitBuf) && indY1 < indY) {
			remainY = -((posY >> 10) + boxBottom - indY) << 10;
		}
		if (!scanTiles(colX, endY, colX, endY + TileMap.tileWidth,
				0, TileMap.tileWidth, hitBuf) && indY2 > indY4) {
			remainY = -((posY >> 10) + boxTop - indY4) << 10;
		}
	}
	
	/**
	 * Walks one axis from start to end, inclusive, in steps of stepX, or of stepY when stepX is
	 * zero, and holds the other coordinate fixed. The first blocking coordinate is written to
	 * outResult[0] and true is returned. If start is already past end in the step direction, no
	 * tile is checked.
	 */
	private boolean scanTiles(int startX, int startY, int endX, int endY,
			int stepX, int stepY, int[] outResult) {
		TileMap map = tileMap;
		int currentStepX = startX;
		int currentStepY = startY;
		if (stepX != 0) {
			if (stepX < 0) {
				while (currentStepX >= endX) {
					if (isBlockingTile(map.queryTile(currentStepX, startY))) {
						outResult[0] = currentStepX;
						return true;
					}
					currentStepX += stepX;
				}
				return false;
			} else {
				while (currentStepX <= endX) {
					if (isBlockingTile(map.queryTile(
							currentStepX,
							startY))) {
						outResult[0] = currentStepX;
						return true;
					}
					currentStepX += stepX;
				}
				return false;
			}
		} else if (stepY < 0) {
			while (currentStepY >= endY) {
				if (isBlockingTile(map.queryTile(
						startX,
						currentStepY))) {
					outResult[0] = currentStepY;
					return true;
				}
				currentStepY += stepY;
			}
			return false;
		} else {
			while (currentStepY <= endY) {
				if (isBlockingTile(map.queryTile(
						startX,
						currentStepY))) {
					outResult[0] = currentStepY;
					return true;
				}
				currentStepY += stepY;
			}
			return false;
		}
	}
	
	public final int getFrame() {
		return frame;
	}
	
	public final boolean isAirborne() {
		return false;
	}
	
	public static void enableAll() {
		enabled = true;
	}
	
	/**
	 * Also resets the CampusScene background, which setEnabled and enableAll do not do.
	 */
	public static void disableAll() {
		enabled = false;
		CampusScene.getInstance().getBackground().onReset();
	}
	
	public final SpriteState getExtra() {
		return extra;
	}
	
	/**
	 * The state object is created lazily, from this scene's FrameCache entry when there is one;
	 * frame and position are then always overwritten.
	 */
	public final void initExtra(int frame, int x, int y) {
		if (extra == null) {
			extra = FrameCache.getFrame(SceneMap.currentSceneId, index);
			if (extra == null) {
				extra = new SpriteState();
			}
		}
		extra.setFrame(frame);
		extra.setPosition(x, y);
	}
}
