/*
 * Moves an actor along a fixed list of tile waypoints, pausing at some of them to look around, and
 * ends the chase with a failure message if it sees the hider. onTick plans each route leg, runs
 * the look-around phases, starts or cancels a short countdown when the actor leaves or re-enters
 * the view, and runs a tile line-of-sight test. paintChase and paintCountdown draw and advance the
 * timers and raise a MessageBox with a scene fade when time runs out. Most flags are static and
 * shared with the scene. isAtRestFrame resets everything and sets escapeReady so that onTick can
 * start the first leg.
 */
package app.extend.game;

import app.core.anim.AnimationData;
import app.tilemap.TileMap;
import detective.engine.Action;
import detective.engine.IntListener;
import game.sprite.Sprite;
import javax.microedition.lcdui.Graphics;
import pzg.extend.text.MenuPanel;
import pzg.extend.text.MessageBox;
import pzg.extend.text.TextOverlay;

public final class ChaseScreen extends Actor implements Action,IntListener {
    private static int initialTime = 60;
    private GameScene gameManager;
    /**
     * True while the out-of-view countdown runs; paintChase draws and checks the timer only then.
     */
    private static boolean countdownActive;
    private static MenuPanel overlay;
    /**
     * Shared by both timers; isTimeUp lowers seconds, and the timer text is drawn while either
     * value is non-negative.
     */
    private static int minutes = 0;
    private static int seconds = 0;
    /**
     * Whole seconds already counted against startTime; both must be reset together when a timer
     * starts.
     */
    private int elapsedSeconds;
    private long startTime;
    /**
     * Set when the next waypoint leg should be planned; onTick consumes it on its next run.
     */
    private boolean pendingMove;
    private static boolean chaseActive;
    private boolean detected;
    /**
     * Armed while the actor is visible and the hider is outside its view box, so that leaving the
     * view starts the countdown only once.
     */
    private static boolean resetPending;
    /**
     * Set by isAtRestFrame so that onTick starts the first leg once the scene is ready.
     */
    private static boolean escapeReady;
    /**
     * Non-null while a message is open; this blocks detection and makes renderExtra paint it.
     */
    public static MessageBox popup;
    /**
     * True while the timer in paintCountdown runs; onTick clears it when it starts the out-of-view
     * countdown.
     */
    public static boolean failed;
    /**
     * Tile (x, y) pairs passed to buildRoute in order; entry i matches waypointVisited[i] and
     * waypointNeedsWait[i].
     */
    private static int[][] waypoints = { { 40, 4 }, { 40, 17 }, { 28, 17 }, { 4, 17 }, { 4, 30 }, { 37, 30 }, { 39, 42 }, { 43, 43 } };
    private boolean[] waypointVisited = { false, false, false, false, false, false, false, false, };
    /**
     * The last entry is never read, because reaching index 8 ends the chase before any flag is
     * checked.
     */
    private boolean[] waypointNeedsWait = { true, false, true, false, true, true, true, false };
    private int waypointIndex = 0;
    /**
     * Look-around step from 0 to 8, advanced every fifth tick through roundCounter.
     */
    private int phase = 0;
    private int roundCounter = 0;

    public ChaseScreen( final int id, final AnimationData animation ) {
        super( id, animation );
        String[] labels = { "购买", "返回" };
        this.gameManager = CampusScene.getInstance();
        // Registering with the CampusScene singleton is what lets the scene call back into this
        // actor.
        this.gameManager.register( this );
    }

    public final void onTick() {
        if ( ChaseScreen.chaseActive && Sprite.enabled && CampusScene.getInstance().mapView.ready ) {
            this.updateMotion();
            // The index moves ahead as soon as a leg is built, so the code below refers to the
            // waypoint just targeted as waypointIndex - 1.
            if ( this.pendingMove ) {
                if ( this.waypointIndex < waypoints.length && !this.waypointVisited[this.waypointIndex] ) {
                    this.buildRoute( ChaseScreen.waypoints[this.waypointIndex][0], ChaseScreen.waypoints[this.waypointIndex][1] );
                    ++this.waypointIndex;
                }
                this.pendingMove = false;
            }
            // Set by the line-of-sight test at the end of the previous tick, so a failure is
            // handled one tick after the hider is seen.
            if ( this.detected ) {
                ( popup = MessageBox.getInstance(this) ).show(0,"","被发现了，跟踪失败。",0,0);
                CampusScene.getInstance().fadeOut();
                ChaseScreen.chaseActive = false;
                this.detected = false;
                countdownActive = false;
                resetPending = false;
                this.snapToTarget();
                // Velocity is zeroed before turning, so the new frame is not replaced by further
                // movement.
                this.velX = ( this.velY = 0 );
                // turn to face the player
                switch ( this.frame ) {
                // Each moving frame maps to the frame that isPlayerNearby treats as facing the
                // opposite side, used only if the player is on that side; e.g. frame 4 with the
                // player at a smaller posX becomes -2147483647.
                case -2147483644:
                    if ( this.posX < CampusScene.getInstance().getPlayer().posX ) {
                        this.setFrame( 1 );
                        break;
                    }
                    break;
                case 3:
                    if ( this.posY > CampusScene.getInstance().getPlayer().posY ) {
                        this.setFrame( 2 );
                        break;
                    }
                    break;
                case 4:
                    if ( this.posX > CampusScene.getInstance().getPlayer().posX ) {
                        this.setFrame( -2147483647 );
                        break;
                    }
                    break;
                case 5:
                    if ( this.posY < CampusScene.getInstance().getPlayer().posY ) {
                        this.setFrame( 0 );
                        break;
                    }
                    break;
                }
                this.tileX( 1 );
            }
            // Runs once the current leg is finished; waypointIndex > 0 skips the state before any
            // leg was built.
            if ( this.isRouteDone() && this.waypointIndex > 0 ) {
                if ( this.waypointIndex < this.waypointVisited.length ) {
                    if ( this.waypointNeedsWait[this.waypointIndex - 1] ) {
                        // look around in each direction before moving on
                        boolean finished = false;
                        // Phases 0 to 7 turn through four facings twice, five ticks each, so a
                        // stop lasts 40 ticks before phase 8 marks the waypoint visited; phases 0
                        // and 4 also call onReset.
                        switch ( this.phase ) {
                        case 0:
                        case 4:
                            this.onReset();
                            this.setFrame( 1 );
                            break;
                        case 1:
                        case 5:
                            this.setFrame( 2 );
                            break;
                        case 2:
                        case 6:
                            this.setFrame( -2147483647 );
                            break;
                        case 3:
                        case 7:
                            this.setFrame( 0 );
                            break;
                        case 8:
                            finished = true;
                            this.phase = 0;
                            break;
                        }
                        if ( !finished ) {
                            // roundCounter is never reset, so the five-tick rhythm carries across
                            // stops.
                            ++this.roundCounter;
                            if ( this.roundCounter % 5 == 0 ) {
                                ++this.phase;
                            }
                        }
                        if ( finished ) {
                            this.pendingMove = true;
                            this.waypointVisited[this.waypointIndex - 1] = true;
                        }
                    }
                    else {
                        this.pendingMove = true;
                        this.waypointVisited[this.waypointIndex - 1] = true;
                    }
                }
                else if ( this.waypointIndex == this.waypointVisited.length ) {
                    ChaseScreen.chaseActive = false;
                    countdownActive = false;
                    minutes = 0;
                    seconds = 30;
                    this.gameManager.mapView.startEvent(5, 32, 0);
                }
            }
            // Starts a 5-second countdown on the first tick the actor is out of view; clearing
            // resetPending keeps it from restarting every tick.
            if ( this.isOutOfView() && resetPending ) {
                minutes = 0;
                seconds = 5;
                countdownActive = true;
                failed = false;
                resetPending = false;
                this.startTime = System.currentTimeMillis();
            }
            // Back in view without spotting the hider: the countdown is cancelled and rearmed.
            if ( !this.isOutOfView() && !this.isPlayerNearby() ) {
                resetPending = true;
                this.elapsedSeconds = 0;
                countdownActive = false;
            }
            // One-shot start after isAtRestFrame, waiting for scene state 0 and no open message.
            if ( CampusScene.getInstance().state == 0 && ChaseScreen.escapeReady && ChaseScreen.popup == null ) {
                this.pendingMove = true;
                ChaseScreen.escapeReady = false;
                resetPending = true;
                CampusScene.getInstance();
                Sprite.enableAll();
            }
            // line of sight: any blocking tile in the box between the two tiles hides the player
            final int min = Math.min( this.world.getHider().getTileY(), this.getTileY() );
            final int max = Math.max( this.world.getHider().getTileY(), this.getTileY() );
            final int min2 = Math.min( this.world.getHider().getTileX(), this.getTileX() );
            final int max2 = Math.max( this.world.getHider().getTileX(), this.getTileX() );
            // The box includes both end rows and columns, so even equal or adjacent tiles are
            // tested; tile indices become map pixels for queryTile.
            boolean blocked = false;
        scan:
            for ( int j = min; j <= max; ++j ) {
                for ( int k = min2; k <= max2; ++k ) {
                    if ( this.isBlockingTile( CampusScene.getInstance().getMap().queryTile( k * TileMap.tileWidth, j * TileMap.tileHeight ) ) ) {
                        blocked = true;
                        break scan;
                    }
                }
            }
            // Detection needs a clear box, the hider inside the view box and no open message.
            if ( !blocked && this.isPlayerNearby() && ChaseScreen.popup == null ) {
                this.detected = true;
            }
        }
    }

    @Override
    protected final void onEvent( final int direction ) {
        if ( this.getRoute() != null ) {
            switch ( direction ) {
            case 5:
                this.velY = -4096;
                this.velX = 0;
                break;
            case 3:
                this.velY = 4096;
                this.velX = 0;
                break;
            case 4:
                this.velX = 4096;
                this.velY = 0;
                break;
            case -2147483644:
                this.velX = -4096;
                this.velY = 0;
                break;
            }
        }
        if ( this.frame == direction ) {
            return;
        }
        this.setFrame( direction );
    }

    /**
     * Any activation plans the next leg on the next tick and rearms the countdown; the argument is
     * not read.
     */
    public final void onActivated( final boolean active ) {
        this.pendingMove = true;
        resetPending = true;
    }

    public final void setChaseActive( final boolean chaseActive ) {
        ChaseScreen.chaseActive = chaseActive;
    }

    public final void render( final Graphics graphics, final int x, final int y, final int width, final int height ) {
        super.render( graphics, x, y, width, height );
    }

    /**
     * isTimeUp is private and called only from the two paint methods, so a countdown advances only
     * while its paint method runs.
     */
    public final void paintChase( final Graphics graphics ) {
        if ( ChaseScreen.chaseActive ) {
            this.drawAnim( graphics );
            final Graphics graphics2 = graphics;
            if ( ChaseScreen.countdownActive ) {
                if ( minutes >= 0 || seconds >= 0 ) {
                    graphics2.setColor( 16711680 );
                    graphics2.setFont( GameScreen.font );
                    // The text sits two font lines plus 5 above y = 320; with a 16-pixel font that
                    // is 320 - 32 - 5 = 283.
                    TextOverlay.drawTimeWithDay(graphics2, minutes, seconds, 70, 320 - 2 * GameScreen.font.getHeight() - 5, 16711680, 16777215);
                }
                // Losing the actor shows a message, fades the scene, stops the chase and halts the
                // hider.
                if ( this.isTimeUp() ) {
                    ( popup = MessageBox.getInstance(this) ).show(0,"","糟糕，跟丢了。",0,20);
                    CampusScene.getInstance().fadeOut();
                    ChaseScreen.countdownActive = false;
                    ChaseScreen.chaseActive = false;
                    this.elapsedSeconds = 0;
                    this.snapToTarget();
                }
            }
        }
    }

    public final void paintCountdown( final Graphics graphics ) {
        // keyState 123 starts a 30-second timer once; moving it to 124 stops the start from
        // repeating, and 121 is set when the timer ends.
        if ( GameStateManager.keyState == 123 ) {
            ++GameStateManager.keyState;
            minutes = 0;
            ChaseScreen.seconds = 30;
            this.elapsedSeconds = 0;
            this.startTime = System.currentTimeMillis();
            ChaseScreen.failed = true;
        }
        if ( ChaseScreen.failed ) {
            if ( minutes >= 0 || ChaseScreen.seconds >= 0 ) {
                graphics.setFont( GameScreen.font );
                TextOverlay.drawTimeWithDay(graphics, minutes, seconds, 70, 320 - 2 * GameScreen.font.getHeight() - 5, 16711680, 16777215);
            }
            if ( this.isTimeUp() ) {
                GameStateManager.keyState = 121;
                ChaseScreen.failed = false;
                ( popup = MessageBox.getInstance(this) ).show(0,"","逃跑失败！",0,20);
                CampusScene.getInstance().fadeOut();
                this.snapToTarget();
            }
        }
    }

    public final void renderExtra( final Graphics graphics ) {
        // The HUD panel is drawn first so the message appears on top of it.
        if ( ChaseScreen.popup != null ) {
            CampusScene.getInstance().hud.drawAt(graphics, 0, 240, 80);
            ChaseScreen.popup.paint( graphics );
        }
    }

    public static void renderEmpty( final Graphics graphics ) {
    }

    /**
     * Freezes the scene after an outcome by halting the hider and disabling all sprites.
     */
    private void snapToTarget() {
        ((Hider) CampusScene.getInstance().getHider()).halt();
        CampusScene.getInstance();
        Sprite.disableAll();
    }

    private boolean isTimeUp() {
        // One decrement per new whole second: 10000 ms after startTime with elapsedSeconds 9 gives
        // 10 > 9, so seconds falls and elapsedSeconds becomes 10.
        if ( ( System.currentTimeMillis() - this.startTime ) / 1000L > this.elapsedSeconds ) {
            this.elapsedSeconds = (int) ( ( System.currentTimeMillis() - this.startTime ) / 1000L );
            --ChaseScreen.seconds;
        }
        if ( ChaseScreen.minutes > 0 && ChaseScreen.seconds == 0 ) {
            ChaseScreen.seconds = 5;
            --ChaseScreen.minutes;
        }
        // Time is up only when both values are at or below zero and TextOverlay.dayIndex is the
        // last index of dayNames; seconds is then clamped to 0 and elapsedSeconds cleared for the
        // next timer.
        if ( ChaseScreen.minutes <= 0 && ChaseScreen.seconds <= 0 && TextOverlay.dayIndex == TextOverlay.dayNames.length - 1) {
            ChaseScreen.seconds = 0;
            this.elapsedSeconds = 0;
            return true;
        }
        return false;
    }

    // true when the player stands inside the view box in front of this actor
    private boolean isPlayerNearby() {
        // Offsets are in units the code elsewhere shifts right by 10, so 122880, 61440 and 40960
        // are 120, 60 and 40. The box reaches 120 ahead, 40 behind and 60 to each side: frames 0
        // and 3 look toward larger Y, 2 and 5 toward smaller Y, 1 and 4 toward larger X, the
        // negative codes toward smaller X.
        int left = 0, right = 0, top = 0, bottom = 0;
        switch ( this.frame ) {
        case 0:
            left = this.posX - 61440;
            right = this.posX + 61440;
            top = this.posY - 40960;
            bottom = this.posY + 122880;
            break;
        case 2:
            left = this.posX - 61440;
            right = this.posX + 61440;
            top = this.posY - 122880;
            bottom = this.posY + 40960;
            break;
        case 1:
            left = this.posX - 40960;
            right = this.posX + 122880;
            top = this.posY - 61440;
            bottom = this.posY + 61440;
            break;
        case -2147483647:
            left = this.posX - 122880;
            right = this.posX + 40960;
            top = this.posY - 61440;
            bottom = this.posY + 61440;
            break;
        case 3:
            left = this.posX - 61440;
            right = this.posX + 61440;
            top = this.posY - 40960;
            bottom = this.posY + 122880;
            break;
        case 5:
            left = this.posX - 61440;
            right = this.posX + 61440;
            top = this.posY - 122880;
            bottom = this.posY + 40960;
            break;
        case 4:
            left = this.posX - 40960;
            right = this.posX + 122880;
            top = this.posY - 61440;
            bottom = this.posY + 61440;
            break;
        case -2147483644:
            left = this.posX - 122880;
            right = this.posX + 40960;
            top = this.posY - 61440;
            bottom = this.posY + 61440;
            break;
        }
        final int posX = this.world.getHider().posX;
        final int posY = this.world.getHider().posY;
        // The bounds are strict, and a frame not listed leaves all four at 0, which no position
        // can satisfy.
        if ( posX < right && posX > left && posY < bottom && posY > top ) {
            return true;
        }
        return false;
    }

    // true when this actor is far enough outside the visible screen area
    private boolean isOutOfView() {
        // Out of view means the center is more than 260 right of cameraX or 20 left of it, or more
        // than 350 below cameraY or 20 above it; e.g. cameraX 100 and centerX 75 give 240 + 100 -
        // 75 = 265 > 260.
        final int centerY = this.centeredY( 0 ) >> 10;
        final int centerX = this.centeredX( 0 ) >> 10;
        boolean farRight = false;
        boolean farLeft = false;
        boolean farBelow = false;
        boolean farAbove = false;
        if ( centerX - TileMap.cameraX > 0 ) {
            farRight = ( centerX - TileMap.cameraX > 260 );
        }
        if ( centerX - TileMap.cameraX < 0 ) {
            farLeft = ( 240 + TileMap.cameraX - centerX > 260 );
        }
        if ( centerY - TileMap.cameraY > 0 ) {
            farBelow = ( centerY - TileMap.cameraY > 350 );
        }
        if ( centerY - TileMap.cameraY < 0 ) {
            farAbove = ( 320 + TileMap.cameraY - centerY > 340 );
        }
        if ( !farRight && !farLeft && !farBelow && !farAbove ) {
            return false;
        }
        return true;
    }

    /**
     * Resets and restarts a chase: it clears the message and visited flags, puts the actor on tile
     * (10, 4) and the player on (2, 2), and leaves phase and roundCounter unchanged.
     */
    public final void isAtRestFrame() {
        ChaseScreen.popup = null;
        this.stopAnim();
        for ( int i = 0; i < 8; ++i ) {
            this.waypointVisited[i] = false;
        }
        ChaseScreen.chaseActive = true;
        this.waypointIndex = 0;
        Sprite.enabled = true;
        countdownActive = false;
        ChaseScreen.escapeReady = true;
        resetPending = false;
        this.placeOnTile( 10, 4 );
        this.floorTileX( 1 );
        ((Hider) CampusScene.getInstance().getHider()).floorTileX(1);
        CampusScene.getInstance().getPlayer().placeOnTile( 2, 2 );
        this.activate();
    }

    @Override
    public final void onResult( final int result ) {
        ChaseScreen.overlay = null;
    }

}
