/*
 * Map actor that ties a sprite to a map cell and triggers scene events when layer conditions are
 * met. load stores the cell and can raise depth from the cell's extra data, and place picks the
 * action mode from whether that data exists. onTick acts only after stepRoute returns true: it
 * checks isAtRestFrame, which depends on the cell's layer, then runs a map event or passes extra
 * data to the scene. onEvent and onReset pair direction codes with velocities and frames. tileX
 * starts a looping overlay animation that drawAnim draws after each render.
 */
package app.extend.game;

import detective.engine.Screen;
import game.scene.MapObject;
import game.sprite.Sprite;
import toolkit.base.anim.AnimationData;
import javax.microedition.lcdui.Graphics;

public class Actor extends Sprite{

    /**
     * Action mode: place sets 1 when the cell carries extra data and 0 otherwise; onTick turns 1
     * into 3 and also handles 2.
     */
    private int action;
    /**
     * Cleared by notifyStart and notifyEnd; isAtRestFrame treats a null cell as layer 0.
     */
    protected MapObject cell;
    /**
     * Shared by every actor and loaded on the first tileX call.
     */
    private static AnimationData blinkAnim;
    private int animType;
    private int animFrame;
    private boolean blinkAnimActive;

    static {
        int[] frames = {1, 0x80000001, 0, 2};
    }

	public Actor(int type, AnimationData animationdata) {
		super(type, animationdata);
	}
	
	/**
	 * The cell is stored before super.load runs. A value of 1 at index 5 of the extra data sets
	 * depth 1, so extra data, when present, needs at least six bytes.
	 */
	public boolean load(MapObject mapobject){
        cell = mapobject;
        boolean flag = super.load(mapobject);
       
        byte abyte0[] = mapobject.getExtraData();
        if(abyte0 != null && abyte0[5] == 1) {
            setDepth(1);
        }
        return flag;
    }
	
	public final void place(int x, int y, int depth) {
        super.place(x, y, depth);
        boolean flag = cell != null && cell.getExtraData() != null;
        if(flag) {
            action = 1;
            Screen.randomInt(20, true);
        } else {
            action = 0;
        }
    }
	
	public final void floorTileX(int tileY) {
		velX = velY = 0;
		setFrame(1);
	}
	
	public final void notifyStart() {
        cell = null;
        super.notifyStart();
    }
	
	/**
	 * Switches to frame 3 and returns true only on the last tick of frame 2, when frameTick equals
	 * frameLength - 1; otherwise state is left alone.
	 */
	public final boolean tryEnd() {
        if(frame == 2 && frameTick == frameLength - 1) {
            setFrame(3);
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * Velocity is cleared while airborne, and nothing else runs unless stepRoute returns true.
	 */
	public void onTick() {
        if(isAirborne()){ //是否还在空中
            velX = velY = 0;
        }
        if(!stepRoute()){
            return;
        } else {
        	if (action == 0){
        		byte abyte0[];
    			if(isAtRestFrame()) {
                	// The object is looked up by index, not by cell. If extra byte 0 is 1, byte 1
                	// is the event id; any other value passes the whole array to setSceneIds.
                	MapObject o = CampusScene.getInstance().findObject(index);
                    if((abyte0 = o.getExtraData())[0] == 1) {
                        CampusScene.getInstance().mapView.runEvent(abyte0[1], 0);
                    } else {
                        CampusScene.getInstance().setSceneIds(abyte0);
                    }
                }
        	}else if (action == 1){
        		if(isAtRestFrame()) {
                    // Leaving mode 1 makes this fire once; mode 3 has no branch here.
                    action = 3;
                }
        	}else if (action == 2){
        		if(isAtRestFrame()) {
                    CampusScene.getInstance().mapView.runEvent(type, 0);
                }
        	}
        }
    }

	/**
	 * Velocity is set only while a route exists: 6144, or 6 after the >> 10 shift used for
	 * positions. The frame then changes to i unless it is already shown. Example: event 4 gives
	 * velX 6144 and frame 4.
	 */
	protected void onEvent(int i) {
		if(getRoute() != null) {
            switch(i) {           
                default:
                    break;

                case -0x7ffffffc:
                    velX = -6144;
                    velY = 0;
                    break;

                case 3:
                    velX = 0;
                    velY = 6144;
                    break;

                case 4:
                    velX = 6144;
                    velY = 0;
                    break;

                case 5:
                    velX = 0;
                    velY = -6144;
                    break;
            }
        }
        if(frame == i) {
            return;
        } else {
            setFrame(i);
            return;
        }
	}
	
	/**
	 * Maps frame -0x7ffffffc to 0x80000001, 3 to 0, 4 to 1 and 5 to 2; other frames are kept.
	 */
	public void onReset() {
		velY = 0;
        velX = 0;
        switch(frame) {
            default:
                break;

            case -0x7ffffffc:
                setFrame(0x80000001);
                break;

            case 3: 
                setFrame(0);
                break;

            case 4:
                setFrame(1);
                break;

            case 5:
                setFrame(2);
                break;
        }
	}
	
	public final void notifyEnd() {
        cell = null;
        super.notifyEnd();
    }
	
	/**
	 * Layer 0 or a null cell never fires. Layer 1 needs the special state, leader overlap and
	 * EnemyAi.caught false. Layer 2 needs overlap only, layer 3 always fires, and any other layer
	 * is false.
	 */
	private boolean isAtRestFrame() {
        switch(cell == null ? 0 : cell.getLayer()) {
            default:
                return false;

            case 0: 
                return false;

            case 1:
                return isInSpecialState() && overlapsLeader() && !EnemyAi.caught;

            case 2: 
                return overlapsLeader();

            case 3:
                return true;
        }
    }

	public void render(Graphics g, int i, int j, int k, int l) {
		super.render(g, i, j, k, l);
		drawAnim(g);
	}
	
	public Actor() {
	}
	
	/**
	 * Types 30, 82 and 44 weigh 0. Type 33 weighs 3 when the frame has its top bit set or is 2, so
	 * frame 0x80000001 gives 3 and frame 1 gives 1. Types 34 and 4 weigh 3, and all others weigh
	 * 1.
	 */
	public final int getWeight() {
		if(this.type == 30) {
            return 0;
        }
        if(this.type == 82 || this.type == 44) {
            return 0;
        }
        if((this.type == 33) && ((this.frame & 0x80000000) != 0 || frame == 2)) {
            return 3;
        }
        if(this.type == 34 || this.type == 4) {
            return 3;
        } else {
            return 1;
        }
	}
	
	/**
	 * Restarts the overlay at frame 0 with animation id tileY.
	 */
	public final void tileX(int tileY) {
		if(blinkAnim == null) {
	            blinkAnim = AnimationData.load("/res/ani.bin", 79, 1);
        }
        animType = 0;
        animFrame = 0;
        blinkAnimActive = true;
        animType = tileY;
	}
	
	public final int getAnimId() {
		return animType;
	}
	
	public final void stopAnim() {
		blinkAnimActive = false;
	}
	
	/**
	 * Positions carry 10 fractional bits, so posX 51200 with cameraX 10240 draws at 40 + 5 = 45.
	 * Each call advances one frame and wraps to 0 after the last frame of animType.
	 */
	public final void drawAnim(Graphics g) {
		if(blinkAnimActive) {
			int l = posX - CampusScene.getInstance().cameraX >> 10;
        	int i1 = posY - CampusScene.getInstance().cameraY >> 10;
        	blinkAnim.draw(g, l + 5, i1 + drawBottom, animType, animFrame, 0);
        	animFrame++;
        	if(animFrame > blinkAnim.getFrameCount(animType) - 1){
                    animFrame = 0;
        	}
		}
	}
	
}
