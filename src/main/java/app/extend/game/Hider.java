/*
 * Input-driven actor that registers itself as the scene's background and overlay, then moves
 * through its own collision-resolving update. onTick maps input state bits to direction events,
 * and inverted selects the faster set; onEvent sets velocity and frame, and onReset maps those
 * frames back to four facings. advance is a step machine: each call turns through frames, then
 * blinks visibility, and on the final step re-enables sprites, fades out and opens a message box.
 * Closing that box re-enters the current location unless time is up. Static discovered, refreshed
 * and popup are read or set by Seeker and this class.
 */
package app.extend.game;

import detective.engine.Action;
import game.scene.SceneMap;
import game.sprite.Sprite;
import toolkit.base.input.GameState;
import toolkit.base.anim.AnimationData;
import javax.microedition.lcdui.Graphics;
import pzg.extend.text.MessageBox;

public final class Hider extends Actor implements Action {

	/**
	 * Seeker checks this so only the first sighting calls advance.
	 */
	public static boolean discovered = false;//标记是否被发现
	/**
	 * Selects the 18*512 speed codes in onTick; set by setInverted and returned by snapToTarget.
	 */
	private static boolean inverted;
	/**
	 * Counts render calls; the clip is narrowed only for the first four.
	 */
	private int clipStep;
    private CampusScene world;
    /**
     * Position in the advance sequence, 0 through 12.
     */
    public int step;
    private boolean visible;
    /**
     * Set when advance finishes; Seeker.onTick returns at once while this is true.
     */
    public static boolean refreshed;
    /**
     * Non-null while the box opened by advance is showing; onTick ignores input until
     * onMessageClosed clears it.
     */
    public static MessageBox popup;
    
    
    public Hider(int i, AnimationData animationdata) {
        super(i, animationdata);
        clipStep = 0;
        step= 0;
        visible = true;
        world = CampusScene.getInstance();
        world.setBackground(this);
        // Seeker's constructor casts getOverlay() to Hider, so this registration must happen
        // before any Seeker is built.
        world.setOverlay(this);
    }
    
    public final void onTick() {
        if(isAirborne()) {
            velY = 0;
            velX = 0;
        }
        if(!stepRoute()){
            return;
        }
        else{
        	// While either message box is open, input is skipped and the current velocity is kept.
        	if (popup == null && CampusScene.getInstance().popupWindow == null) {
        		// Only the single bits 1, 2, 4 and 8 choose a direction. Any other value, such as
        		// 0 or 3, calls onReset and stops movement.
        		int s = GameState.getInstance().getState();
            	// Each bit keeps the same direction either way; inverted only swaps in codes whose
            	// speed is 18*512 rather than 12*512.
            	if (inverted) {
            		switch (s) {
                	case 0x01:
                		this.onEvent(-0x7FFFFFF9);
                		break;
                    case 0x02:
                    	this.onEvent(7);
                        break;
                    case 0x04:
                    	this.onEvent(8);
                        break;
                    case 0x08:
                    	this.onEvent(6);
                    	break;
                    default:
                    	this.onReset();
                	}
            	} else {
	        		switch (s) {
	            	case 0x01:
	            		this.onEvent(-0x7FFFFFFC);
	                    break;
	            	case 0x02:
	                	this.onEvent(4);
	                    break;
	            	case 0x04:
	                	this.onEvent(5);
	                    break;
	            	case 0x08:
	                	this.onEvent(3);
	                    break;
	            	default:
	                	this.onReset();
	        		}
            	}
        	}
        	
        }
    }

    /**
     * Runs only when followRoute returns true. The four block calls trim remainX and remainY
     * before the move. Visible sprites are then checked, and the first active overlapping one is
     * resolved by snapping flush along the axis of the current frame, zeroing that velocity
     * component and returning. At most one overlap is handled per update.
     */
    public final void update() {
        if(!followRoute()){
            return;
        }
        beginMove();
        velX = velX;
        velY = velY;
        remainX = velX;
        remainY = velY;
        blockLeft();
        blockRight();
        blockUp();
        blockDown();
        posX += remainX;
        posY += remainY; 
        // One-element array so getVisibleCells can report how many leading entries of the returned
        // array the loop reads.
        int count[] = {0};
        Sprite cells[] = scene.getVisibleCells(count);
        for(int i1 = 0; i1 < count[0]; i1++) {
            Sprite other = cells[i1];
            if(other.active && other != this && overlapsSprite(other)) {
                switch(frame) {
                
                    default:
                        break;

                    // horizontal frames: push out along x
                    case 0x80000001:
                    case -0x7FFFFFFC:
                    case -0x7FFFFFF9:
                    case 1:
                    case 4:
                    case 7:
                        if(posX < other.posX) {
                            // Box edges are pixels, so they are shifted by 10 to match positions.
                            // Example: other.posX 102400, other.boxLeft -8 and own boxRight 8 give
                            // 86016, pixel 84, so the right edge at 92 meets the other's left edge
                            // at 92.
                            posX = other.posX + (other.boxLeft << 10) - (boxRight << 10);
                        } else {
                            posX = other.posX + (other.boxRight << 10) - (boxLeft << 10);
                        }
                        velX = 0;
                        return;

                    // vertical frames: push out along y
                    case 0:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                        if(posY < other.posY) {
                            posY = other.posY + (other.boxTop << 10) - (boxBottom << 10);
                        } else {
                            posY = other.posY + (other.boxBottom << 10) - (boxTop << 10);
                        }
                        velY = 0;
                        break;
                }
                return;
            }
        }
    }
    
    
    /**
     * Switches to type 0 and the given sheet, restarting at frame 0, tick 0.
     */
    public final void reset(int index, AnimationData animdata){
        type = 0;
        sheet = animdata;
        frame = 0;
        frameTick = 0;
    } 
    
    /**
     * For clipStep 1 to 4 the clip is a 30-pixel-wide band starting at load + clipStep*20 with
     * height (5 - clipStep) << 3: step 1 gives y load+20 and height 32, step 4 gives load+80 and
     * height 8. From the fifth call no clip is set here.
     */
    public final void render(Graphics g, int offset, int load, int k, int l) {
    	if (visible) {
    		clipStep++;
    		if (clipStep < 5) {
    			g.setClip(offset, load+clipStep*20, 30, 5-clipStep<<3);
    		}
    		super.render(g, offset, load, k, l); 
    	}
        
    }
    
    /**
     * Codes -0x7FFFFFFC, 3, 4 and 5 use speed 12*512 = 6144; codes -0x7FFFFFF9, 6, 7 and 8 use
     * 18*512 = 9216 in the same four directions. Unknown codes keep velocity and only change the
     * frame.
     */
    protected final void onEvent(int i) {
        if(getRoute() != null) {
            switch(i){
                
                default:
                    break;

                case -0x7FFFFFFC:
                    velX = -12 * 512;
                    velY = 0;
                    break;

                case -0x7FFFFFF9:
                    velX = -18 * 512;
                    velY = 0;
                    break;

                case 3:
                    velX = 0;
                    velY = 12 * 512;
                    break;

                case 4:
                    velX = 12 * 512;
                    velY = 0;
                    break;

                case 5:
                    velX = 0;
                    velY = -12 * 512;
                    break;

                case 6:
                    velX = 0;
                    velY = 18 * 512;
                    break;

                case 7:
                    velX = 18 * 512;
                    velY = 0;
                    break;

                case 8:
                    velX = 0;
                    velY = -18 * 512;
                    break;
            }
        } else {
            switch(i) {
                
                default:
                    break;

                case -0x7FFFFFFC:
                    velX = -12 * 512;
                    velY = 0;
                    break;

                case -0x7FFFFFF9:
                    velX = -18 * 512;
                    velY = 0;
                    break;

                case 3:
                    velX = 0;
                    velY = 12 * 512;
                    break;

                case 4:
                    velX = 12 * 512;
                    velY = 0;
                    break;

                case 5:
                    velX = 0;
                    velY = -12 * 512;
                    break;

                case 6:
                    velX = 0;
                    velY = 18 * 512;
                    break;

                case 7:
                    velX = 18 * 512;
                    velY = 0;
                    break;

                case 8:
                    velX = 0;
                    velY = -18 * 512;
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
     * The slow and fast code of one direction map to the same frame, so 4 and 7 both give frame 1.
     */
    public final void onReset() {
        velY = 0;
        velX = 0;
        
        switch(frame) {
        
        	default:
                break;

        	case -0x7FFFFFFC:
        	case -0x7FFFFFF9:
        		setFrame(0x80000001);
        		break;
        		
        	case 3:
        	case 6:
        		setFrame(0);
        		break;
        	
        	case 4:
        	case 7:
        		setFrame(1);
        		break;
        		
        	case 5:
        	case 8:
        		setFrame(2);
        		break;
        }
    }
    
	public static void setInverted(boolean state) {
		inverted = state;
	}

	public final boolean snapToTarget() {
		return inverted;
	}

	/**
	 * Each call runs one step. Steps 0-3 and 4-7 turn through frames 1, 2, 0x80000001 and 0, and
	 * steps 0 and 4 also disable Sprite.enabled and stop motion. Steps 8-11 toggle visible off and
	 * on twice, and step 12 resets step to 0 and re-enables sprites. That makes 13 calls per
	 * sequence, and text is used only on the last.
	 */
	public final void advance(String text) {
		boolean flag = false;
    	switch (step) {
    	    	case 0:
    	    	case 4:
    	    		Sprite.enabled = false;
    	    		onReset();
    	    		setFrame(1);
    	    		step++;
    	    		break;
    	    		
    	    	case 1:
    	    	case 5:
    	    		setFrame(2);
    	    		step++;
    	    		break;
    	    		
    	    	case 2:
    	    	case 6:
    	    		setFrame(0x80000001);
    	    		step++;
    	    		break;
    	    		
    	    	case 3:
    	    	case 7:
    	    		setFrame(0);
    	    		step++;
    	    		break;
    	    		
    	    	case 8: 
    	    		
    	    		visible = false;
    	    		step++;
    	    		break;
    	    	case 9: 
    	    		
    	    		visible = true;
    	    		step++;
    	    		break;
    	    	case 10: 
    	    		
    	    		visible = false;
    	    		step++;
    	    		break;
    	    	case 11: 
    	    		
    	    		visible = true;
    	    		step++;
    	    		break;
    	    		
    	    	case 12: 
    	    		step= 0;
    	    		Sprite.enabled = true;
    	    		flag = true;
    	    		break;
    	    		
    	    	default:
    	    		step++;
    	    		break;
    	    	}
        	// The box gets this object as its listener, so closing it calls onMessageClosed.
        	if(flag){
                CampusScene.getInstance().fadeOut();
                popup = MessageBox.getInstance(this);
                popup.showAnimated(0, 0, text, 10);
            	refreshed = true;
        	  }
	}

	/**
	 * Clearing popup lets onTick read input again; unless time is up, the scene is re-entered at
	 * the stored player column and row.
	 */
	public final void onMessageClosed() {
		popup = null;
        if(!CampusScene.getInstance().isTimeUp())
        {
            CampusScene.getInstance().enterLocation(SceneMap.currentSceneId, CampusScene.playerCol, CampusScene.playerRow);
        }
	}
	
}
