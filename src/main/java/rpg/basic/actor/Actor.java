/*
 * Actor keeps one sprite's animation state, fixed-point position (pixels shifted left by 10) and
 * its collision boxes. applyState decodes a state word and sets the boxes, and advanceFrame steps
 * the frame counter under looping or repeat rules. An actor moves in one of three ways: free
 * velocity and acceleration in update, target movement while moveMode is 1, or tile routes that
 * buildRoute gets from PathFinder and that updatePath and updateAlongRoute walk waypoint by
 * waypoint. The resolve*Move methods scan map cells to clip moveDistX and moveDistY at blocking
 * tiles. bindScene supplies the scene and map that removal, routing and cell scans depend on.
 */
package rpg.basic.actor;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.input.Input;
import module.ekernel.map.mutilayers.MultiLayerMap;

import app.extend.game.CampusScene;
import pzg.extend.gameUtil.CellData;
import pzg.extend.gameUtil.CellStore;

import rpg.basic.gameUtil.GraphicsUtil;
import rpg.basic.gameUtil.PathFinder;
import rpg.basic.scene.MapScene;
import rpg.basic.scene.SceneActorInfo;

public class Actor {

	public boolean active;// 是否激活
	/**
	 * 状态带有高位标志时只用低8位作为动作索引
	 */
	protected boolean byteFrames;

	/**
	 * 是否允许更新
	 */
	protected static boolean updatesEnabled = true;

	/**
	 * Copied from data.isInteractable() in loadFromInfo, set true by resetState, and read through
	 * isReady.
	 */
	protected boolean ready;

	/**
	 * 如果为true，角色在完成动画时会重置到第一帧；如果为false，按repeatsLeft重复，次数用完后停在最后一帧
	 */
	public boolean looping;
	/**
	 * Determines whether the actor's current frame is at the last frame
	 */
	protected boolean atLastFrame;
	/**
	 * Number of repeats left if it is not looping.
	 */
	public int repeatsLeft;

	/**
	 * Animation type id that hasMoreFrames, isIdleState, isMoveState and draw switch on; type 31
	 * also makes buildRoute save a snapshot to CellStore.
	 */
	protected int type;
	/**
	 * 动作总数
	 */
	protected int actionCount;
	/**
	 * 当前状态，低16位为动作索引，高位为翻转标志
	 */
	public int state;
	/**
	 * 当前动作索引
	 */
	protected int stateIndex;
	/**
	 * 状态的高4位标志
	 */
	protected int flags;
	/**
	 * 当前计数器
	 */
	protected int frameTick;
	/**
	 * 当前动作的帧数
	 */
	protected short frameDuration;
	/**
	 * 规定角色大小碰撞范围
	 */
	public int boundLeft, boundRight, boundTop, boundBottom;
	/**
	 * Sprite extents taken from the whole Animation and mirrored by applyState; draw uses them for
	 * culling and drawLayer uses them as its paint rectangle.
	 */
	protected int spriteLeft, spriteRight, spriteTop, spriteBottom;
	/**
	 * Per-action hit box, filled only when the animation has hasHitBox, and negated and swapped
	 * under the flip flags like the bounds.
	 */
	protected int hitLeft, hitRight, hitTop, hitBottom;
	/**
	 * actor's ID. If ID is greater than 268435455, it gets removed once a non-looping animation
	 * has finished.
	 */
	public int id;
	/**
	 * X Position*2^10
	 */
	public int posX;
	/**
	 * Y Position*2^10
	 */
	public int posY;

	/**
	 * X Velocity*2^10
	 */
	public int velX;
	/**
	 * Y Velocity*2^10
	 */
	public int velY;
	/**
	 * X Accleration*2^10
	 */
	public int accelX;
	/**
	 * Y Accleration*2^10
	 */
	public int accelY;
	/**
	 * Animation layer passed to draw; setLayer clamps it to the animation's last layer.
	 */
	public int layer;

	/*
	 * 为1时表示正在向目标点移动
	 */
	public int moveMode;
	/**
	 * Pending displacement in fixed point that the resolve*Move methods shrink so the box stops
	 * beside a blocking cell.
	 */
	public int moveDistX;
	public int moveDistY;

	/**
	 * 初始位置
	 */
	public int startX, startY;

	protected Animation animation;

	/**
	 * Taken from the static MapScene.map when bindScene runs; null until then, which drawLayer
	 * checks for.
	 */
	protected MultiLayerMap tileMap;

	protected MapScene scene;

	/**
	 * Set by loadFromInfo and cleared by removeFromScene and destroy.
	 */
	protected SceneActorInfo sceneData;

	/**
	 * Set once advancePath passes the last waypoint or clearRoute runs; hasArrived reports it.
	 */
	private boolean routeDone;

	/**
	 * First-step displacement in fixed point from computePathStep; setPathTarget consumes it one
	 * axis at a time before any route waypoint is used.
	 */
	private int pendingDx;

	private int pendingDy;

	/**
	 * Rows are [tileX, tileY]; a non-null route means the actor is following a path, and this is
	 * what updatePath and updateAlongRoute test.
	 */
	protected byte[][] route;
	/**
	 * buildRoute starts this at 1, and advancePath increments it before reading, so the first
	 * waypoint it reads is route[2].
	 */
	private int pathIndex;
	/**
	 * Set by buildRoute and tryArrive; updatePath picks a new target only while it is true, and
	 * chooseDirection clears it.
	 */
	private boolean needsRepath;
	private int targetX;
	private int targetY;
	/**
	 * One-element out parameter for scanLine, which writes the coordinate of the first blocking
	 * cell it finds.
	 */
	int[] hitOut = new int[1];
	/**
	 * fadeStep counts up to 10 in fade mode 1 and down to 0 in mode 2; fadeParam is the maxStep
	 * divisor passed to drawRotating.
	 */
	private int fadeStep;
	private int fadeParam;
	private int fadeMode;
	private boolean drawEffect;
	private boolean fadeDone;
	/**
	 * State that drawFade restores through applyState just before a mode-2 fade removes the actor.
	 */
	private int savedState;

	/**
	 * When true and no fade is running, draw calls updateBump instead of drawing the animation.
	 */
	public boolean drawOverride = false;

	/**
	 * updateBump adds 2 per draw to one counter and removes the actor once either counter exceeds
	 * its max.
	 */
	public int moveCounterX, maxMoveX;
	public int moveCounterY, maxMoveY;
	/**
	 * Chase related
	 */
	private int chaseX, chaseRange;

	/**
	 * Snapshot of state index and position that lives in CellStore under this scene and id;
	 * setExtra creates it lazily.
	 */
	private CellData extra;

	/**
	 * The actor stays inactive until bindScene sets active.
	 */
	public Actor(int type, Animation anim) {
		this.type = type;
		animation = anim;
		actionCount = animation.getActionCount();
		active = false;
	}

	/**
	 * Only masks to the low 8 bits when flag bits are set, so 0x80000003 counts as action 3.
	 * Compares against the shared Animation.getAnimation(type), not this actor's animation. For
	 * example, a type with 8 actions in state 7 returns false. Any type above 23 also returns
	 * false.
	 */
	public boolean hasMoreFrames() {
		// 类型不超过23且当前动作不是最后一个动作
		int curState;
		if (byteFrames) {
			curState = state & 0xff;
		} else {
			curState = state;
		}
		if (type <= 23 && curState != Animation.getAnimation(type).getActionCount() - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Each listed type has one idle action index, 0 for most but 6 for type 16 and 1 for type 18.
	 * Unlisted types are never idle.
	 */
	public boolean isIdleState() {
		int curState;
		if (byteFrames) {
			curState = state & 0xff;
		} else {
			curState = state;
		}
		switch (type) {
		case 3:
			return curState == 0;
		case 11:
			return curState == 0;
		case 12:
			return curState == 0;
		case 14:
			return curState == 0;
		case 15:
			return curState == 0;
		case 16:
			return curState == 6;
		case 17:
			return curState == 0;
		case 18:
			return curState == 1;
		case 19:
			return curState == 0;
		case 20:
			return curState == 0;
		case 22:
			return curState == 0;
		case 23:
			return curState == 0;
		default:
			return false;
		}
	}

	/**
	 * Types 22 and 23 count both actions 1 and 2 as moving; type 0 moves only in action 10.
	 */
	public boolean isMoveState() {
		int curState;
		if (byteFrames) {
			curState = state & 0xff;
		} else {
			curState = state;
		}
		switch (type) {
		case 0:
			return curState == 10;
		case 3:
			return curState == 1;
		case 13:
			return curState == 1;
		case 20:
			return curState == 1;
		case 21:
			return curState == 0;
		case 22:
			return curState == 1 || curState == 2;
		case 23:
			return curState == 1 || curState == 2;
		default:
			return false;
		}
	}

	public int getType() {
		return type;
	}

	/**
	 * resetState runs first so the velocity and looping defaults do not overwrite what follows.
	 * Offsets are pixels and are shifted into fixed point. A saved CellStore entry for this scene
	 * and id then overrides both state and position, so id must already be bound. The method
	 * always returns true.
	 */
	public boolean loadFromInfo(SceneActorInfo data) {

		sceneData = data;

		resetState();
		// 转为地图层坐标
		posX = data.getOffsetX() << 10;
		posY = data.getOffsetY() << 10;

		startX = posX;
		startY = posY;

		layer = 0;

		// For example, frame 3 mirrored on X gives 0x80000003, which applyState reads as index 3
		// with a horizontal flip.
		int s = data.getFrameIndex();
		if (data.isMirroredX()) {
			s |= 0x80000000;
		}
		if (data.isMirroredY()) {
			s |= 0x40000000;
		}
		ready = data.isInteractable();

		applyState(s);

		CellData extra = CellStore.get(MapScene.sceneId, id);
		if (extra != null) {
			applyState(extra.getIndex());
			// Stored coordinates are already fixed point, as buildRoute writes posX - 16384, which
			// is 16 pixels left.
			posX = extra.getX();
			posY = extra.getY();
		}
		return true;
	}

	public void resetState() {
		ready = true;
		velY = 0;
		velX = 0;
		looping = true;
	}

	/**
	 * Also moves the start point, so startX and startY track the last explicit placement.
	 */
	public void setPositionAndState(int posX, int posY, int state) {
		this.posX = posX;
		this.posY = posY;
		startX = posX;
		startY = posY;
		applyState(state);
	}

	/**
	 * Writes the static flag, so this affects every actor, not just this one; then calls the
	 * onReset hook.
	 */
	public void setUpdating(boolean updating) {
		updatesEnabled = updating;
		onReset();
	}

	/**
	 * Returns this so creation and binding can be chained.
	 */
	public Actor bindScene(final MapScene scene, int id) {
		this.id = id;
		active = true;
		this.scene = scene;
		tileMap = MapScene.map;
		return this;
	}

	/**
	 * Both removal paths clear sceneData; this one uses scene.removeActor, while destroy uses
	 * removeActorSilently. Both need bindScene to have set scene.
	 */
	public void removeFromScene() {
		sceneData = null;
		scene.removeActor(id);
	}

	public void destroy() {
		sceneData = null;
		scene.removeActorSilently(id);
	}

	/**
	 * Only the low 16 bits select the action. Under the 0x80000000 bit, left and right are negated
	 * and swapped so the box stays ordered: bounds of -8..12 become -12..8. The 0x40000000 bit
	 * does the same for top and bottom. The frame counter and atLastFrame reset, and byteFrames
	 * turns on whenever any of the top four bits are set, so later type checks compare only the
	 * low 8 bits.
	 */
	public void applyState(int stateValue) {
		// 设置状态，计数器归零
		state = stateValue;
		int index = stateValue & 0xFFFF;//只需要低16位

		if ((state & 0x80000000) == 0) {
			if (animation.hasBounds) {
				boundLeft = animation.boundLeft[index];
				boundRight = animation.boundRight[index];
			}
			if (animation.hasHitBox) {
				hitLeft = animation.hitLeft[index];
				hitRight = animation.hitRight[index];
			}

			spriteLeft = animation.spriteLeft;
			spriteRight = animation.spriteRight;
		} else {//水平翻转
			if (animation.hasBounds) {
				boundLeft = -animation.boundRight[index];
				boundRight = -animation.boundLeft[index];
			}
			if (animation.hasHitBox) {
				hitLeft = -animation.hitRight[index];
				hitRight = -animation.hitLeft[index];
			}
			spriteLeft = -animation.spriteRight;
			spriteRight = -animation.spriteLeft;
		}

		if ((state & 0x40000000) == 0) {
			if (animation.hasBounds) {
				
				boundTop = animation.boundTop[index];
				
				//碰撞范围
				boundBottom = animation.boundBottom[index];
			}
			if (animation.hasHitBox) {
				hitTop = animation.hitTop[index];
				hitBottom = animation.hitBottom[index];
			}

			spriteTop = animation.spriteTop;
			spriteBottom = animation.spriteBottom;
		} else {//垂直翻转
			if (animation.hasBounds) {
				boundTop = -animation.boundBottom[index];
				boundBottom = -animation.boundTop[index];
			}
			if (animation.hasHitBox) {
				hitTop = -animation.hitBottom[index];
				hitBottom = -animation.hitTop[index];
			}
			spriteTop = -animation.spriteBottom;
			spriteBottom = -animation.spriteTop;
		}

		// from frameIndex get specific frame
		frameDuration = animation.getFrameCount(index);

		frameTick = 0;

		stateIndex = index;

		atLastFrame = false;

		flags = (state & 0xf0000000);

		byteFrames = (state & 0xf0000000) != 0;//是否带有高位标志

	}

	/**
	 * On reaching frameDuration, a looping actor restarts at 0. A non-looping actor restarts while
	 * --repeatsLeft stays positive. Otherwise frameTick drops back to frameDuration - 1 to hold
	 * the last frame. For example, with 4 frames and repeatsLeft 1, ticks 1..3 run and tick 4 is
	 * pulled back to 3. Ids above 268435455 (0x0FFFFFFF) are removed at that point.
	 */
	public final void advanceFrame() {//更新当前帧

		frameTick++;
		if (frameTick >= frameDuration) {
			if (looping) {
				frameTick = 0;
				atLastFrame = false;
			} else {
				if (--repeatsLeft > 0) {
					frameTick = 0;
					atLastFrame = false;
				} else {
					frameTick--;
					if (id > 268435455) {
						removeFromScene();
					}
				}
			}
		}
		// Also true right after the hold-back above, so a finished non-looping animation keeps
		// reporting its last frame.
		if (frameTick == frameDuration - 1) {
			atLastFrame = true;
		}
	}

	/**
	 * isMovable has side effects: it runs a route step or a target step if one applies, and only
	 * when neither did is free motion integrated here. So each call advances exactly one kind of
	 * movement.
	 */
	public void update() {
		if (isMovable()) {
			advanceFrame();
			// 速度加上加速度
			velX += accelX;
			velY += accelY;
			// 位置数值计算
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
	 * 不在沿路径移动且允许更新
	 */
	public final boolean isFree() {
		// Calling this may pick the next waypoint through updatePath; it returns false whenever a
		// route exists.
		return !updatePath() && updatesEnabled;
	}

	/**
	 * 不在沿路径移动也不在向目标点移动
	 */
	public final boolean isMovable() {
		// Short-circuits, so updateMoving is not run while a route exists.
		return !updateAlongRoute() && !updateMoving();
	}

	/**
	 * Converts to screen pixels by dropping the 10 fixed-point bits and subtracting the map origin
	 * and world offset. For example, posX 102400 (100 px) with x 40 gives screenX 60. The actor is
	 * culled when its sprite extents fall outside a 320 by 240 view.
	 */
	public void draw(Graphics g, int x, int y, int worldX, int worldY) {//x为地图的坐标，y为地图的坐标
		int screenX = (posX >> 10) - x - worldX;//在当前窗口的范围
		int screenY = (posY >> 10) - y - worldY;

		if (screenX + spriteRight < 0 || screenX + spriteLeft > 320) {
			return;
		}
		if (screenY + spriteBottom < 0 || screenY + spriteTop > 240) {
			return;
		}

		// Shadow
		if (hasMoreFrames() && !isMoveState() && !isIdleState()) {
			if (type == 1 && state == 5) {
				Animation.getAnimation(29).draw(g, screenX + 1, screenY + 2, 0, 0, 0);
			} else {
				Animation.getAnimation(29).draw(g, screenX + 1, screenY + 1, 0, 0, 0);
			}
		}

		// Flagged idle actors draw shadow action 1 with the 0x80000000 bit, which applyState-style
		// decoding treats as horizontal flip.
		if (isIdleState() && !byteFrames) {
			// Shadow 2
			Animation.getAnimation(29).draw(g, screenX, screenY + 2, 1, 0, 0);
		} else if (isIdleState() && byteFrames) {
			// Shadow 3
			Animation.getAnimation(29).draw(g, screenX, screenY + 2, 0x80000001, 0, 0);
		}

		// A fade effect takes precedence over drawOverride, which takes precedence over the plain
		// animation draw.
		if (drawEffect) {
			drawFade(g, screenX, screenY, this.state, this.frameTick, this.layer, spriteRight - spriteLeft, spriteBottom - spriteTop);
		} else if (drawOverride) {
			updateBump(g, screenX, screenY, this.state, this.frameTick, this.layer);
		} else {
			// Draw the animation
			//绘制帧图片
			animation.draw(g, screenX, screenY, state, frameTick, layer);
		}
	}

	public void drawLayer(Graphics g) {
		if (tileMap == null) {
			return;
		}
		int x = posX >> 10;
		int y = posY >> 10;
		int left = x + spriteLeft;
		int right = x + spriteRight;
		int top = y + spriteTop;
		int bottom = y + spriteBottom;//在map世界坐标中的分布的位置
		// The rectangle is the sprite's extent in world pixels, not the collision bounds.
		tileMap.paintClipped(g, left, top, right, bottom);
		
		tileMap.paintAll(g);
	}

	/*
	 * 检查角色碰撞范围是否与给定矩形相交
	 */
	public boolean overlapsRect(int left, int top, int right, int bottom) {
		if (boundLeft == boundRight || boundTop == boundBottom) {
			return false;
		}
		if (left == right || top == bottom) {
			return false;
		}
		int myLeft = (posX >> 10) + boundLeft;
		int myRight = (posX >> 10) + boundRight;
		int myTop = (posY >> 10) + boundTop;
		int myBottom = (posY >> 10) + boundBottom;
		//检查两个矩形是否碰撞的方法
		return myRight > left && myLeft < right && myBottom > top && myTop < bottom;
	}

	/**
	 * Bounds are stored as [left, right, top, bottom] and are reordered here into the argument
	 * order.
	 */
	public final boolean collidesWith(SceneActorInfo other) {
		short[] bounds = other.getBounds();//碰撞数据
		return overlapsRect(bounds[0], bounds[2], bounds[1], bounds[3]);
	}

	/**
	 * Since the other actor's overlapsRect runs the check, an empty box on either side gives
	 * false.
	 */
	public boolean collidesActor(Actor other) {
		// No bounding box
		if (boundLeft == boundRight || boundTop == boundBottom) {
			return false;
		}

		int myLeft = boundLeft + (posX >> 10);
		int myRight = boundRight + (posX >> 10);
		int myTop = boundTop + (posY >> 10);
		int myBottom = boundBottom + (posY >> 10);

		// This actor's own box in world pixels.
		return other.overlapsRect(myLeft, myTop, myRight, myBottom);
	}

	/**
	 * Subtracts half the given size from the fixed-point position; width 2048 gives posX - 1024.
	 */
	public int centerX(int width) {
		return posX - (width >> 1);
	}

	public int centerY(int height) {
		return posY - (height >> 1);
	}

	public int leftEdge(int amount) {
		return posX - (amount);
	}

	public int topEdge(int amount) {
		return posY - (amount);
	}

	public void drawExtra(Graphics g) {
	}

	/**
	 * Clamps only from above; a negative index is stored as given.
	 */
	protected final void setLayer(int index) {
		int count = animation.getLayerCount();
		if (index < count) {
			layer = index;
		} else {
			layer = count - 1;
		}
	}

	public final int getTileX() {
		return (posX >> 10) / MultiLayerMap.cellWidth;
	}

	public final int getTileY() {
		return (posY >> 10) / MultiLayerMap.cellHeight;
	}

	protected void onStateChanged(int s) {
	}

	public final void reset() {
		onReset();
	}

	public void onReset() {
	}

	/**
	 * Returns true on every tick in mode 1, including the tick where tryArrive snaps to the target
	 * and sets moveMode back to 0.
	 */
	public boolean updateMoving() {
		if (moveMode == 1) {
			advanceFrame();
			// 速度加上加速度
			velX += accelX;
			velY += accelY;
			// 位置数值计算
			posX += velX;
			posY += velY;
			snapToTarget();
			return true;
		}
		return false;
	}

	/**
	 * Velocity is zeroed only on arrival, so a later free update does not drift past the target.
	 */
	private void snapToTarget() {
		if (tryArrive()) {
			velX = 0;
			velY = 0;
		}
	}

	/**
	 * Places the actor at the tile's center. With 16-pixel cells, tile 3 gives 56 px, which is
	 * 57344 in fixed point.
	 */
	public void setTilePosition(int tileX, int tileY) {
		int px = tileX * MultiLayerMap.cellWidth + (MultiLayerMap.cellWidth >> 1);
		int py = tileY * MultiLayerMap.cellHeight + (MultiLayerMap.cellHeight >> 1);
		posX = px << 10;
		posY = py << 10;
	}

	private final boolean hasPendingMove() {
		return pendingDx != 0 || pendingDy != 0;
	}

	/**
	 * Applies velocity without acceleration, then snaps to the waypoint once it is crossed.
	 */
	private boolean updateAlongRoute() {
		// 沿着路径移动
		if (route != null) {
			advanceFrame();
			posX += velX;
			posY += velY;
			tryArrive();
			return true;
		}
		return false;
	}

	private boolean updatePath() {
		if (route == null) {
			return false;
		}
		if (needsRepath) {
			if (hasPendingMove()) {
				setPathTarget();
			} else {
				advancePath();
			}
			chooseDirection();
		}
		return true;
	}

	/**
	 * Moves along only one axis per call, X first. If both deltas are pending, pendingDy survives
	 * and becomes the next target, which gives an L-shaped first step.
	 */
	private final void setPathTarget() {
		// 准备角色的移动方向
		if (pendingDx != 0) {
			targetX = posX + pendingDx;
			targetY = posY;
			pendingDx = 0;
		} else if (pendingDy != 0) {
			targetX = posX;
			targetY = posY + pendingDy;
			pendingDy = 0;
		}
	}

	public final byte[][] getRoute() {
		return route;
	}

	public final boolean hasNoRoute() {
		return route == null;
	}

	/**
	 * The start tile comes from the current pixel position. Any exception from computePathStep is
	 * printed and swallowed, and the route state below is reset either way. The target begins at
	 * the current position, so the first updatePath call chooses a real target.
	 */
	public final void buildRoute(int destTileX, int destTileY) {
		PathFinder pathFinder = PathFinder.getInstance();
		MultiLayerMap layerMap = tileMap;
		// mapData表示的是角色应该走的路径
		route = pathFinder.findPath((posX >> 10) / MultiLayerMap.cellWidth,
				(posY >> 10) / MultiLayerMap.cellHeight, destTileX,
				destTileY, layerMap);
		try {
			// If findPath returns null, route.length throws here and is caught, leaving no path
			// loaded.
			computePathStep();
		} catch (Exception e) {
			e.printStackTrace();
		}
		routeDone = false;
		targetX = posX;
		targetY = posY;
		needsRepath = true;
		pathIndex = 1;
		
		
		// For type 31, the horizontal-flip bit is forced onto the low 8-bit action, and a snapshot
		// 16 pixels to the left is stored in CellStore under this id.
		if (type == 31) {
			applyState(state&0xff|0x80000000);

			setExtra(state&0xff|0x80000000, posX-16384, posY);
			CellStore.put(id, getExtra());
		}
	}

	/**
	 * Compares the centers of route[0] and route[1] per axis; both branches use the same formula,
	 * so the comparison only decides whether that axis moves. For example, with 16-pixel cells, x
	 * at 20 px and tiles 1 then 2 (centers 24 and 40), pendingDx becomes 20 px, which is 20480.
	 */
	private final void computePathStep() {
		if (route.length < 2) {
			return;
		}
		int tileX1 = posX >> 10;
		int tileY1 = posY >> 10;
		int tileX2 = route[0][0] * MultiLayerMap.cellWidth + (MultiLayerMap.cellWidth >> 1);
		int tileY2 = route[0][1] * MultiLayerMap.cellHeight + (MultiLayerMap.cellHeight >> 1);
		int tileX3 = route[1][0] * MultiLayerMap.cellWidth + (MultiLayerMap.cellWidth >> 1);
		int tileY3 = route[1][1] * MultiLayerMap.cellHeight + (MultiLayerMap.cellHeight >> 1);

		//计算下一步
		if (tileX2 < tileX3) {
			pendingDx = tileX3 - tileX1;
		} else if (tileX2 > tileX3) {
			pendingDx = tileX3 - tileX1;
		} else {
			pendingDx = 0;
		}
		if (tileY2 < tileY3) {
			pendingDy = tileY3 - tileY1;
		} else if (tileY2 > tileY3) {
			pendingDy = tileY3 - tileY1;
		} else {
			pendingDy = 0;
		}
		pendingDx <<= 10;
		pendingDy <<= 10;
	}

	public boolean hasArrived() {
		return routeDone;
	}

	/**
	 * Past the last row, the route ends with onReset, routeDone and a null route. Otherwise the
	 * next tile's center becomes the fixed-point target.
	 */
	private final void advancePath() {
		pathIndex++;
		if (pathIndex >= route.length) {
			onReset();
			route = null;
			routeDone = true;
			return;
		}
		int px = route[pathIndex][0] * MultiLayerMap.cellWidth + (MultiLayerMap.cellWidth >> 1);
		targetX = px << 10;
		int py = route[pathIndex][1] * MultiLayerMap.cellHeight + (MultiLayerMap.cellHeight >> 1);
		targetY = py << 10;
	}

	/**
	 * X takes priority over Y. The leftward code -2147483644 is 0x80000004: the same low index 4
	 * as the rightward code, with the 0x80000000 bit set. Standing on the target calls onReset.
	 */
	private final void chooseDirection() {
		needsRepath = false;
		if (posX > targetX) {
			onStateChanged(-2147483644);
		} else if (posX < targetX) {
			onStateChanged(4);
		} else if (posY > targetY) {
			onStateChanged(5);
		} else if (posY < targetY) {
			onStateChanged(3);
		} else {
			onReset();
		}
	}

	/**
	 * Checks only the first nonzero velocity axis, X before Y, and zero velocity never arrives. A
	 * position that has reached or passed the target is snapped to it exactly, which stops target
	 * movement and asks for a new waypoint.
	 */
	private final boolean tryArrive() {
		if (velX > 0) {
			if (posX < targetX) {
				return false;
			}
		} else if (velX < 0) {
			if (posX > targetX) {
				return false;
			}
		} else if (velY > 0) {
			if (posY < targetY) {
				return false;
			}
		} else if (velY < 0) {
			if (posY > targetY) {
				return false;
			}
		} else {
			return false;
		}
		posX = targetX;
		posY = targetY;
		moveMode = 0;
		needsRepath = true;
		return true;
	}

	public void clearRoute() {
		onReset();
		route = null;
		routeDone = true;
	}

	protected Actor() {
	}

	/**
	 * Returns the constant 1, independent of the layer field.
	 */
	public int getLayer() {
		return 1;
	}

	/**
	 * Exact equality with the key state, so any extra held key makes this false.
	 */
	public final boolean isSelectPressed() {
		return Input.getInstance().getKeyState() == 16;
	}

	/**
	 * The player is the scene's hover actor. Unlike overlapsRect, these comparisons are inclusive,
	 * so boxes that only touch count as colliding.
	 */
	public final boolean collidesWithPlayer() {
		if (boundLeft == 0 && boundRight == 0 && boundTop == 0 && boundBottom == 0) {
			// 角色没有边界
			return false;
		}
		int playerLeft, playerRight, playerTop, playerBottom;
		Actor player = scene.getHoverActor();
		playerLeft = (player.posX >> 10) + player.boundLeft;
		playerRight = (player.posX >> 10) + player.boundRight;
		playerTop = (player.posY >> 10) + player.boundTop;
		playerBottom = (player.posY >> 10) + player.boundBottom;
		if (playerLeft == playerRight || playerTop == playerBottom) {
			return false;
		}
		int myLeft = (posX >> 10) + boundLeft;
		int myRight = (posX >> 10) + boundRight;
		int myTop = (posY >> 10) + boundTop;
		int myBottom = (posY >> 10) + boundBottom;//获取角色碰撞的范围

		return myRight >= playerLeft && myLeft <= playerRight && myBottom >= playerTop
				&& myTop <= playerBottom;
	}

	/**
	 * Integer division truncates toward zero, so negatives step one tile lower: -5 with 16-pixel
	 * cells gives -1.
	 */
	public final int toTileFloor(int value) {
		int result = value / MultiLayerMap.cellWidth;
		return value < 0 ? result - 1 : result;
	}

	/**
	 * Maps an exclusive right or bottom edge to the tile of its last pixel: 32 with 16-pixel cells
	 * gives tile 1.
	 */
	public final int toTileCeil(int value) {
		return (value - 1) / MultiLayerMap.cellWidth;
	}

	public final int toTileFloorY(int value) {
		return value / MultiLayerMap.cellHeight;
	}

	public final int toTileCeilY(int value) {
		return (value - 1) / MultiLayerMap.cellHeight;
	}

	/**
	 * Blocking ids are 1 and 30; subclasses can override this.
	 */
	public boolean isBlockingTile(int tileId) {
		return tileId == 1 || tileId == 30;
	}

	/**
	 * (posX + moveDistX) >> 10 is how + and >> group here. Scans each covered row from the current
	 * left-edge column to the destination column. On the first blocking cell, moveDistX is set so
	 * the left edge ends at hitOut[0] + cellWidth + 1, which is 33 for a cell at 16 with 16-pixel
	 * cells.
	 */
	public boolean resolveLeftMove() {
		if (moveDistX >= 0) {
			return false;
		}
		int leftBound = boundLeft;
		int cellWidth = MultiLayerMap.cellWidth;
		int cellHeight = MultiLayerMap.cellHeight;
		int startX = toTileFloor((posX >> 10) + leftBound) * cellWidth;
		int endX = toTileFloor((posX + moveDistX >> 10) + leftBound) * cellWidth;
		int startY = toTileFloorY((posY >> 10) + boundTop) * cellHeight;
		int endY = toTileCeilY((posY >> 10) + boundBottom) * cellHeight;
		int y = startY;
		while (y <= endY) {
			if (scanLine(startX, y, endX, y, -cellWidth, 0, hitOut)) {
				velX = 0;
				moveDistX = (hitOut[0] + cellWidth << 10)
						- (posX + (boundLeft - 1 << 10));
				adjustVertical(startY, endY, endX);
				return true;
			}
			y += cellHeight;
		}
		return false;
	}

	/**
	 * Mirror of resolveLeftMove: a hit leaves the right edge at hitOut[0] - 1, so a blocking cell
	 * starting at 48 stops the edge at 47.
	 */
	public boolean resolveRightMove() {
		int rightBound = boundRight;
		if (moveDistX <= 0) {
			return false;
		}
		int cellWidth = MultiLayerMap.cellWidth;
		int cellHeight = MultiLayerMap.cellHeight;
		int startX = toTileCeil((posX >> 10) + rightBound) * cellWidth;
		int endX = toTileCeil((posX + moveDistX >> 10) + rightBound) * cellWidth;
		int startY = toTileFloorY((posY >> 10) + boundTop) * cellHeight;
		int endY = toTileCeilY((posY >> 10) + boundBottom) * cellHeight;
		int y = startY;
		while (y <= endY) {
			if (scanLine(startX, y, endX, y, cellWidth, 0, hitOut)) {
				velX = 0;
				moveDistX = (hitOut[0] << 10)
						- (posX + (boundRight + 1 << 10));
				adjustVertical(startY, endY, endX);
				return true;
			}
			y += cellHeight;
		}
		return false;
	}

	/**
	 * Scans each covered column upward; a hit leaves the top edge at hitOut[0] + cellHeight + 1
	 * and may nudge X through adjustHorizontal.
	 */
	public boolean resolveUpMove() {
		int leftBound = boundLeft;
		int rightBound = boundRight;
		if (moveDistY >= 0) {
			return false;
		}
		int cellWidth = MultiLayerMap.cellWidth;
		int cellHeight = MultiLayerMap.cellHeight;
		int startX = toTileFloor((posX >> 10) + leftBound) * cellWidth;
		int endX = toTileCeil((posX >> 10) + rightBound) * cellWidth;
		int startY = toTileFloorY((posY >> 10) + boundTop) * cellHeight;
		int endY = toTileFloorY((posY + moveDistY >> 10) + boundTop) * cellHeight;
		int x = startX;
		while (x <= endX) {
			if (scanLine(x, startY, x, endY, 0, -cellHeight, hitOut)) {
				velY = 0;
				moveDistY = (hitOut[0] + cellHeight << 10)
						- (posY + (boundTop - 1 << 10));
				adjustHorizontal(startX, endX, endY);
				return true;
			}
			x += cellWidth;
		}
		return false;
	}

	/**
	 * A hit leaves the bottom edge at hitOut[0] - 1 and then tries adjustHorizontal on the
	 * destination row.
	 */
	public boolean resolveDownMove() {
		int leftBound = boundLeft;
		int rightBound = boundRight;
		if (moveDistY <= 0) {
			return false;
		}
		int cellWidth = MultiLayerMap.cellWidth;
		int cellHeight = MultiLayerMap.cellHeight;
		int startX = toTileFloor((posX >> 10) + leftBound) * cellWidth;
		int endX = toTileCeil((posX >> 10) + rightBound) * cellWidth;
		int startY = toTileCeilY((posY >> 10) + boundBottom) * cellHeight;
		int endY = toTileCeilY((posY + moveDistY >> 10) + boundBottom) * cellHeight;
		int x = startX;
		while (x <= endX) {
			if (scanLine(x, startY, x, endY, 0, cellHeight, hitOut)) {
				velY = 0;
				moveDistY = (hitOut[0] << 10)
						- (posY + (boundBottom + 1 << 10));
				adjustHorizontal(startX, endX, endY);
				return true;
			}
			x += cellWidth;
		}
		return false;
	}

	public void adjustHorizontal(int startX, int endX, int y) {
		int centerLeft = (posX >> 10) + boundLeft / 2;
		int centerRight = (posX >> 10) + boundRight / 2;
		int leftOverlap = ((posX >> 10) + boundRight)
				/ MultiLayerMap.cellWidth * MultiLayerMap.cellWidth;
		int rightOverlap = ((posX >> 10) + boundLeft) / MultiLayerMap.cellWidth
				* MultiLayerMap.cellWidth + MultiLayerMap.cellWidth;
		if (velX == 0) {
			if (!scanLine(startX, y, startX - MultiLayerMap.cellWidth, y,
					-MultiLayerMap.cellWidth, 0, hitOut)
					&& centerLeft < leftOverlap) {
				moveDistX = -((posX >> 10) + boundRight - leftOverlap) << 10;
			}
			if (!scanLine(endX, y, endX + MultiLayerMap.cellWidth, y, MultiLayerMap.cellWidth, 0,
					hitOut)
					&& centerRight > rightOverlap) {
				moveDistX = -((posX >> 10) + boundLeft - rightOverlap) << 10;
			}
		}
	}

	/**
	 * Like adjustHorizontal on the other axis; the lower check compares the last pixel row,
	 * bottom, rather than a half point.
	 */
	public void adjustVertical(int startY, int endY, int x) {
		int centerTop = (posY >> 10) + boundTop / 2;
		int bottom = (posY >> 10) + boundBottom - 1;
		int bottomOverlap = ((posY >> 10) + boundBottom)
				/ MultiLayerMap.cellWidth * MultiLayerMap.cellWidth;
		int topOverlap = ((posY >> 10) + boundTop) / MultiLayerMap.cellWidth
				* MultiLayerMap.cellWidth + MultiLayerMap.cellWidth;
		if (velY == 0) {
			if (!scanLine(x, startY, x, startY - MultiLayerMap.cellHeight, 0,
					-MultiLayerMap.cellHeight, hitOut)) {
				if (centerTop < bottomOverlap) {
					moveDistY = -((posY >> 10) + boundBottom - bottomOverlap) << 10;
				}
			}

			if (!scanLine(x, endY, x, endY + MultiLayerMap.cellHeight, 0, MultiLayerMap.cellHeight,
					hitOut)) {
				if (bottom > topOverlap) {
					moveDistY = -((posY >> 10) + boundTop - topOverlap) << 10;
				}
			}
		}
	}

	/**
	 * Scans along X when dx is nonzero and along Y otherwise, including the end point, and writes
	 * the first blocking coordinate on that axis to out[0]. If start is already past end for the
	 * step's sign, the loop does not run and the result is false.
	 */
	public boolean scanLine(int startX, int startY, int endX, int endY, int dx, int dy, int[] out) {
		MultiLayerMap map = tileMap;
		int x = startX;
		int y = startY;
		if (dx != 0) {
			if (dx < 0) {
				for (x = startX; x >= endX; x += dx) {
					if (isBlockingTile(map.getCellValue(x, startY))) {
						out[0] = x;
						return true;
					}
				}
			} else {
				for (x = startX; x <= endX; x += dx) {
					if (isBlockingTile(map.getCellValue(x, startY))) {
						out[0] = x;
						return true;
					}
				}
			}
		} else {
			if (dy < 0) {
				for (y = startY; y >= endY; y += dy) {
					if (isBlockingTile(map.getCellValue(startX, y))) {
						out[0] = y;
						return true;
					}
				}
			} else {
				for (y = startY; y <= endY; y += dy) {
					if (isBlockingTile(map.getCellValue(startX, y))) {
						out[0] = y;
						return true;
					}
				}
			}
		}
		return false;
	}

	public int getState() {
		return state;
	}

	/**
	 * Callers pass state, frameTick and layer as frameId, frameStep and color. Mode 1 draws up to
	 * 10 growing steps. Mode 2 counts down, then restores savedState and removes the actor. In any
	 * other mode nothing is drawn and drawEffect stays set.
	 */
	public void drawFade(Graphics g, int x, int y, int frameId, int frameStep, int color, int cx,
			int cy) {
		//cx,cy为图像的宽和高
		switch (fadeMode) {
		case 1:
			if (fadeStep < 10) {
				fadeStep += 1;
				drawRotating(g, fadeStep, fadeParam, 0, animation, frameId, frameStep, color, x, y,
						cx, cy, 5);
			} else {
				fadeDone = true;
			}
			break;

		case 2:
			if (fadeStep > 0) {
				fadeStep -= 1;
				drawRotating(g, fadeStep, fadeParam, 0, animation, frameId, frameStep, color, x, y, cx, cy,
						5);
			} else {
				fadeDone = true;
				applyState(savedState);
				scene.removeActor(id);
			}
			break;
		}
		// Clearing drawEffect hands later draws back to the normal path.
		if (fadeDone) {
			fadeDone = false;
			drawEffect = false;
		}
	}

	/**
	 * Draws one-pixel strips, one per unit of height, each stripWidth = width*step/maxStep wide
	 * and centered. Each strip is shifted by amplitude*cosDeg(angle) >> 10 as the angle advances
	 * 360*ticks/height per strip. For example, width 32, height 40 and step 5 of 10 give strip 16,
	 * amplitude 4, start angle 180 and step 45. A nonzero flag draws vertical strips instead.
	 */
	public void drawRotating(Graphics g, int step, int maxStep, int flag, Animation anim,
			int stateIndex, int state, int color, int x, int y, int width, int height, int ticks) {
		int drawWidth = width, drawHeight = height;//最终绘制的范围
		int midWidth = drawWidth / 2;
		int midHeight = drawHeight / 1;
		int stripWidth = drawWidth * step / maxStep;//当前条幅宽度
		int amplitude = drawWidth * (maxStep - step) / (maxStep * 4);//距离中心的最大距离
		int startAngle = 360 * step / maxStep;
		int angleStep = 360 * ticks / midHeight;

		for (int i = 0; i < midHeight; i++) {
			int fd = amplitude * GraphicsUtil.cosDeg(startAngle) >> 10;
			if (flag == 0) {
				anim.drawClipped(g, x + fd, y, stateIndex, state, color, x + spriteLeft + midWidth
						- stripWidth / 2 + fd, y + spriteTop + i * 1, stripWidth, 1);//每次绘制一条带状图片
			} else {
				anim.drawClipped(g, x, y + fd, stateIndex, state, color, x + spriteLeft + i * 1, y
						+ spriteTop + midWidth - stripWidth / 2 + fd, 1, stripWidth);
			}
			startAngle += angleStep;
		}
	}

	/**
	 * Draws nothing: it advances moveCounterX by 2 when maxMoveX > 0, otherwise moveCounterY. With
	 * maxMoveX 10, the sixth call reaches 12 and removes the actor.
	 */
	public void updateBump(Graphics g, int x, int y, int frameId, int frameStep, int color) {
		if (maxMoveX > 0) {
			moveCounterX += 2;
		} else if (maxMoveY > 0) {
			moveCounterY += 2;
		}
		if (moveCounterX > maxMoveX || moveCounterY > maxMoveY) {
			drawOverride = false;
			removeFromScene();
		}
	}

	/**
	 * Calling this can change moveDistX and velX, because the resolve checks run when the actor is
	 * within range. For example, with range 40 and chaseX 100, x 150 gives diff 50 and returns
	 * true without them. It is also true when stopped exactly at chaseX.
	 */
	public boolean isChasing() {
		int range = chaseRange;
		int startX = chaseX;
		int x = posX >> 10;
		if (range > 0) {
			int diff = Math.abs(x - startX);
			return diff > range || resolveRightMove() || resolveLeftMove() || x - startX == 0 && velX == 0;
		}
		return false;
	}

	public static void enableUpdates() {
		updatesEnabled = true;
	}

	/**
	 * Also resets the focus actor of the CampusScene instance.
	 */
	public static void disableUpdates() {
		updatesEnabled = false;
		(CampusScene.getInstance()).getFocusActor().onReset();
	}

	public CellData getExtra() {
		return extra;
	}
	/**
	 * Reuses an existing CellStore entry for this scene and id before creating one, and updates it
	 * in place; buildRoute puts it into the store afterwards.
	 */
	public void setExtra(int index, int x, int y) {
		if(extra == null){
			extra = CellStore.get(MapScene.sceneId, id);
			if(extra == null)
				extra = new CellData();
		}
		extra.setIndex(index);
		extra.setPosition(x, y);
	}
}
