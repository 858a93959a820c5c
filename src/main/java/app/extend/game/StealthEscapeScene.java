/*
 * Runs a patrolling actor that the player must tail unseen along a fixed chain of waypoints.
 * onTick queues each route leg, runs look-around checkpoints, starts a short countdown when the
 * actor leaves the screen, re-arms after a restart, and marks the player caught when they stand in
 * its vision box with no blocking tile between them. The paint methods draw the countdown. When it
 * expires they open a failure dialog, cost energy and reset the hover actor. Closing that dialog
 * calls invoke, which resets positions and waypoints, and checkRestart then resumes once the
 * camera is at x 0. Much of the state is static, so all instances share it.
 */
package app.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import module.ekernel.map.mutilayers.MultiLayerMap;
import pzg.extend.gameUtil.DrawUtil;
import pzg.extend.gameUtil.SelectionMenu;
import pzg.extend.gameUtil.TextDialog;
import rpg.basic.actor.Actor;
import rpg.basic.gameUtil.Callback;
import rpg.basic.gameUtil.Listener;

public class StealthEscapeScene extends PatrolActor implements Callback,Listener {
	private int timeLeft;
	private static int initialTime = 60;
	private CampusScene game;
	/**
	 * True while the off-screen countdown runs; paintAlert draws and checks the clock only then.
	 */
	private static boolean alerted;
	private static SelectionMenu dialogOverlay;
	private String[] options = {"购买", "返回"};
	/**
	 * Countdown read by drawClock and lowered by isTimeUp; each spent minute reloads seconds to 5,
	 * not 60.
	 */
	private static int minutes=0;
	private static int  seconds=0;
	/**
	 * Whole seconds since startTime that isTimeUp has already counted; it is set back to 0 each
	 * time a countdown starts.
	 */
	private int elapsedSeconds;
	private long startTime;
	/**
	 * When set, the next handlePending call queues the route to the next waypoint.
	 */
	private boolean pendingStep;
	private static boolean running;
	private boolean caught;
	/**
	 * Lets updateAlert start only one countdown per exit from the screen; it is set again once the
	 * actor is back in view and the player is outside its vision box.
	 */
	private static boolean armed;
	private static boolean restartPending;
	public static TextDialog dialog;
	public static boolean failed;
	/**
	 * Tile column and row pairs, visited in order; waypointVisited and waypointNeedsWait are
	 * indexed in step with this array, so all three must keep the same length.
	 */
	private static int[][] waypoints = {
			{40,4},{40,17},{28,17},{4,17},{4,30},{37,30},{39,42},{43,43}
	};
	private boolean[] waypointVisited = {
			false,false,false,false,false,false,false,false};
	private boolean[] waypointNeedsWait = {
			true,false,true,false,true,true,true,false
	};
	private int waypointIndex = 0;
	/**
	 * Phase of runCheckpoint, 0 to 8; roundCounter counts its calls so that each phase lasts five
	 * calls.
	 */
	private int  step=0;
	private int roundCounter = 0;
	public StealthEscapeScene(int roleType, Animation animation) {
		super(roleType, animation);
		this.game = CampusScene.getInstance();
		// Registers this actor with the shared scene.
		this.game.setLinkedActor(this);
		this.timeLeft = initialTime;
	}
	
	public void onTick() {
		// The order matters: a leg queued by handlePending is seen by advanceWaypoint, and
		// checkRestart re-enables updates only after the other steps have run.
		if (running && Actor.updatesEnabled&&CampusScene.getInstance().puzzleController.sceneDone) {
			isFree();
			handlePending();
			advanceWaypoint();
			updateAlert();
			checkRestart();
			checkSpotted();
		}
	}
	
	protected void onStateChanged(int dirType) {
		// Velocity is 0x1000 per tick along the facing, set only while a route exists; applyState
		// runs only on a real change, so repeated calls leave the animation alone.
		if (getRoute() != null) {
			// -2147483644 faces left, 3 down, 4 right, 5 up
			switch (dirType) {
			case -2147483644:
					this.velX = -0x1000;
					this.velY = 0;
					break;
			case 3:
				this.velX = 0;
				this.velY=  0x1000;

				break;
			case 4:
				this.velX = 0x1000;
				this.velY = 0;

				break;
			case 5:
				this.velX = 0;
				this.velY = -0x1000;

				break;
			}
		}
		if (this.state == dirType) {
			return;
		}
		this.applyState(dirType);
	}


	private void checkSpotted() {
		// Caught needs a clear line, the player inside the vision box and no open dialog;
		// handlePending acts on it on the next tick.
		if(!isTileBlocked()&&isInZone()&&dialog==null) {
			caught = true;
		}
	}

	public void setStepPending(boolean i) {
		this.pendingStep = i;
		// Arming here lets updateAlert start a countdown if the actor then leaves the screen.
		armed = true;
	}
	public void setRunning(boolean bb) {
		running = bb;
	}

	/**
	 * waypointIndex was already advanced by advanceStep, so the waypoint just reached is
	 * waypointIndex - 1. Flagged waypoints run the look-around before the next leg is queued.
	 * Reaching the last one ends the escape instead.
	 */
	private void advanceWaypoint() {
		// No route means the current leg is finished; waypointIndex 0 is the start, before any leg
		// was queued.
		if(hasNoRoute()&&waypointIndex > 0){
			if (waypointIndex < waypointVisited.length) {
				if (waypointNeedsWait[waypointIndex - 1]) {
					if (runCheckpoint()) {
						pendingStep = true;
						waypointVisited[waypointIndex - 1] = true;
					}
				} else {
					pendingStep = true;
					waypointVisited[waypointIndex - 1] = true;
				}
			} else {
				// All eight waypoints are reached, so the tail ends, a 30-second clock is set and
				// the next scene starts.
				if (waypointIndex == waypointVisited.length) {
					running = false;
					alerted = false;
					minutes = 0;
					seconds = 30;
					game.puzzleController.startScene(5,32,0);
				}
			}
		}
	}

	private void updateAlert() {
		// Leaving the screen while armed starts a 5-second countdown from now.
		if (isOffScreen()&&armed){
			minutes = 0;
			seconds = 5;
			alerted = true;
			failed = false;
			armed = false;
			startTime = System.currentTimeMillis();
		}
		if (!isOffScreen()&&!isInZone()){
			armed = true;
			elapsedSeconds = 0;
			alerted = false;
		}

	}

	public void draw(Graphics graphics, int x, int y, int worldX,int worldY) {
		super.draw(graphics,x, y, worldX,worldY);
	}

	public void paintScene(Graphics graphics) {
		if (running){
			drawAnim(graphics);
			paintAlert(graphics);
		}
	}

	public void paintEscape(Graphics graphics) {
		if (GameFlow.gameMode == 123){
			// The bump to 124 stops this block running again on the next frame.
			GameFlow.gameMode = GameFlow.gameMode + 1;
			minutes = 0;
			seconds = 30;
			failed = true;
			startTime = System.currentTimeMillis();
			elapsedSeconds = 0;
		}
		if(failed){
			if (minutes>=0||seconds>=0){
				graphics.setFont(GameScreen.boldFont);
				DrawUtil.drawClock(graphics,minutes,seconds,96,240-2*GameScreen.boldFont.getHeight()-5,0xff0000,0xffffff);
			}
			// On expiry gameMode goes to 121, a failure dialog opens and the hover actor is reset.
			if(isTimeUp()) {
				GameFlow.gameMode = 121;
				failed = false;
				dialog = TextDialog.getInstance(this);
				dialog.open(0, "", "逃跑失败！", 0, 20);
				CampusScene.getInstance().loseEnergy();
				resetPlayer();
			}
		}
	}

	public void drawExtra(Graphics g) {
		if (dialog != null) {
			CampusScene.getInstance().textRenderer.drawPanelFrame(g,0,160,80);
			dialog.render(g);
		}
	}

	public static void paintOverlay(Graphics g) {
		if (dialogOverlay != null) {
			dialogOverlay.drawByState(g);
		}
	}

	private void paintAlert(Graphics g) {
		if (alerted) {
			if (minutes>=0||seconds>=0){
				g.setColor(0xff0000);
				g.setFont(GameScreen.boldFont);
				DrawUtil.drawClock(g,minutes,seconds,96,240-2* GameScreen.boldFont.getHeight()-5,0xff0000,0xffffff);
			}
			// Losing sight too long ends the run the same way a capture does, but leaves armed as
			// it is.
			if (isTimeUp()) {
				dialog =TextDialog.getInstance(this);
				dialog.open(0,"","糟糕，跟丢了。",0,20);
				CampusScene.getInstance().loseEnergy();
				this.alerted = false;
				running = false;
				elapsedSeconds = 0;
				resetPlayer();
			}
		}
	}

	private void handlePending() {
		// The pending leg is queued before the caught check, so a capture on the same tick still
		// cancels it through resetPlayer.
		if(this.pendingStep){
			advanceStep();
			this.pendingStep = false;
		}
		if (this.caught) {
			dialog = TextDialog.getInstance(this);
			dialog.open(0,"","被发现了，跟踪失败。",0,0);
			CampusScene.getInstance().loseEnergy();
			this.running = false;
			this.caught = false;
			alerted =false;
			armed = false;
			resetPlayer();
			resetDirection();
			setAnimId(1);
		}

	}
	private void resetPlayer(){
		((GuardActor2)CampusScene.getInstance().getHoverActor()).onReset();
		Actor.disableUpdates();
	}
	/**
	 * The run starts only after startGame has set restartPending, the camera is back at x 0 and
	 * the dialog is closed.
	 */
	private void checkRestart() {
		if (CampusScene.getInstance().cameraX == 0) {
			if (restartPending) {
				if (dialog == null) {
					this.pendingStep = true;
					restartPending = false;
					armed = true;
					Actor.enableUpdates();
				}
			}
		}
	}
	private boolean isTileBlocked(){
		// Scans every cell of the rectangle spanned by the two actors' tiles. For tiles (3,5) and
		// (6,2) that is x 3 to 6 and y 2 to 5, 16 cells. Any blocking cell counts, so the test is
		// a coarse line-of-sight check.
		int startY = Math.min(scene.getHoverActor().getTileY(), getTileY());
		int endY = Math.max(scene.getHoverActor().getTileY(), getTileY());
		int startX = Math.min(scene.getHoverActor().getTileX(), getTileX());
		int endX = Math.max(scene.getHoverActor().getTileX(), getTileX());
		for (int y = startY; y <= endY; y ++) {
			for (int x = startX; x <=endX; x ++) {
				int cellValue = CampusScene.getInstance().getMap().getCellValue(x * MultiLayerMap.cellWidth, y * MultiLayerMap.cellHeight);
				if (isBlockingTile(cellValue))
				return true;
			}
		}
			return false;
	}
	/**
	 * Counts down once per call that sees a new whole second since startTime, so seconds drops
	 * at most one per call. When it reaches 0 with minutes left, it reloads to 5 and minutes
	 * drops. With minutes 1 and seconds 5, that is about 10 seconds. It reports true only once
	 * the label animation is on its last entry.
	 */
	public boolean isTimeUp(){
			if ((System.currentTimeMillis() - this.startTime)/1000L > elapsedSeconds){
				elapsedSeconds = (int)(System.currentTimeMillis() - startTime) / 1000;
				seconds -- ;
			}
			if (minutes >0 && seconds ==0){
				seconds = 5;
				minutes -- ;
			}
			if (minutes <= 0 && seconds <= 0 && DrawUtil.fractionIndex == DrawUtil.fractionDigits.length-1){
				seconds = 0;
				elapsedSeconds = 0;
				return true;
			}
		return false;
	}
	public void resetDirection(){
		velY=0;
		velX=0;
			// Turn to face the focus actor when it is behind
			switch (this.state) {
			case -2147483644:
				if (this.posX < CampusScene.getInstance().getFocusActor().posX) {
					this.applyState(1);
				}
				break;
			case 3:
				if (this.posY > CampusScene.getInstance().getFocusActor().posY) {
					this.applyState(2);
				}
				break;
			case 4:
				if (this.posX > CampusScene.getInstance().getFocusActor().posX) {
					this.applyState(-2147483647);
				}
				break;
			case 5:
				if (this.posY <CampusScene.getInstance(). getFocusActor().posY) {
					this.applyState(0);
				}
				break;
			}
	}


	/**
	 * This clears all eight waypointVisited flags so every waypoint can be entered again.
	 */
	private void startGame() {
		for (int i = 0; i < 8; i++) {
			waypointVisited[i] = false;
		}
		this.running = true;
		this.waypointIndex = 0;
		Actor.updatesEnabled = true;
		this.alerted = false;
		restartPending = true;
		this.armed = false;
		// Fixed start tiles for this actor and the focus actor.
		this.setTilePosition(10, 4);
		this.stopAt(1);
		((GuardActor2)CampusScene. getInstance().getHoverActor()).stopAt(1);
		CampusScene.getInstance().getFocusActor().setTilePosition(2,2);
	}
	private void advanceStep() {
		// The index moves past the queued waypoint, which is why advanceWaypoint reads index - 1.
		if (waypointIndex < waypoints.length && !waypointVisited[waypointIndex]) {
			this.buildRoute(waypoints[this.waypointIndex][0], waypoints[this.waypointIndex][1]);
			waypointIndex++;
		}
	}

	// Looks around twice; each direction is held for five calls
	public boolean runCheckpoint() {
		// Phases 0 to 7 take 40 calls and the next call returns true. roundCounter is never reset,
		// but 40 is a multiple of 5, so the phases stay aligned.
		switch (this.step) {
		case 0:
			onReset();
			applyState(1);
			break;
		case 1:
			applyState(2);
			break;
		case 2:
			applyState(-2147483647);
			break;
		case 3:
			applyState(0);
			break;
		case 4:
			onReset();
			applyState(1);
			break;
		case 5:
			applyState(2);
			break;
		case 6:
			applyState(-2147483647);
			break;
		case 7:
			applyState(0);
			break;
		case 8:
			step = 0;
			return true;
		}
		roundCounter++;
		if (roundCounter %5==0){
			step++;
		}
		return false;
	}

	public boolean isInZone() {
		// Bounds are fixed point at 1024 per pixel: 160 px ahead, 53 px behind and 80 px to each
		// side. Facing state 4 at posX 100*1024 gives left 47*1024 and right 260*1024. The tests
		// are strict, so an edge does not count. Any other state leaves all bounds at 0, so the
		// result is false.
		int top=0;
		int bottom=0;
		int left = 0;
		int right = 0;
		// Vision box in front of the actor, by facing
		switch (state){
			case -2147483647:
			case -2147483644:
				left = posX - 160*1024;
				right = posX + 53*1024;
				top = posY - 80*1024;
				bottom = posY + 80*1024;
				break;
			case 1:
			case 4:
				left = posX - 53*1024;
				right = posX + 160*1024;
				top = posY - 80*1024;
				bottom = posY + 80*1024;
				break;
			case 2:
			case 5:
				top = posY - 160*1024;
				bottom = posY + 53*1024;
				left = posX - 80*1024;
				right = posX + 80*1024;
				break;
			case 0:
			case 3:
				left = posX - 80*1024;
				right = posX + 80*1024;
				top = posY - 53*1024;
				bottom = posY + 160*1024;
				break;
		}
		int hx = scene.getHoverActor().posX;
		int hy = scene.getHoverActor().posY;
		return (hx < right && hx > left && hy < bottom && hy > top);
	}

	public boolean isOffScreen() {
		// The >> 10 turns fixed point into pixels. The view is 320 by 240, with a 20 px margin on
		// three sides and 30 px below. flag2 is true only when pixelX < offsetX - 20.
		int pixelY = this.centerY(0) >> 10;
		int pixelX = this.centerX(0) >> 10;
		boolean flag1 =false;
		boolean flag2 =false;
		boolean flag3 =false;
		boolean flag4 =false;
		if (pixelX - MultiLayerMap.offsetX > 0) {
			flag1= pixelX - MultiLayerMap.offsetX > 320 + 20;
		}
		if (pixelX - MultiLayerMap.offsetX < 0) {
			flag2= MultiLayerMap.offsetX + 320 - pixelX > 320 + 20;
		}
		if (pixelY - MultiLayerMap.offsetY > 0) {
			flag3= pixelY - MultiLayerMap.offsetY > 240 + 30;
		}
		if (pixelY - MultiLayerMap.offsetY < 0) {
			flag4= MultiLayerMap.offsetY + 240 - pixelY > 240 + 20;
		}
		return (flag1 || flag2 || flag3 || flag4);
	}

	@Override
	public void invoke() {
		// Clearing the dialog first is what lets checkRestart proceed.
		dialog = null;
		this.stopAnim();
		this.startGame();
		clearRoute();
	}

	@Override
	public void onValue(int value) {
		// Any chosen value closes the overlay menu.
		dialogOverlay =null;
	}

	@Override
	public void onComplete() {

	}
}
