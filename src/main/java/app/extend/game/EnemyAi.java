/*
 * Drives one map enemy that watches for the player and reports a capture through the current Hider
 * scene. load reads the enemy's mode and its list of directions or patrol waypoints from the map
 * object's extra bytes. onTick makes the per-tick decision, and update applies velocity to
 * position. Mode 7 only checks a small box around the enemy; other modes look along a cone that
 * depends on facing, chase the player once spotted, and send the message when close. The static
 * phase, caught and player fields are shared by every enemy, so one enemy's sighting moves all of
 * them into the chase.
 */
package app.extend.game;

import app.base.anim.AnimationData;
import app.tilemap.TileMap;
import detective.engine.Screen;
import game.scene.MapObject;
import game.sprite.Sprite;

public final class EnemyAi extends Actor {
    private static int defaultSpeed;
    /**
     * Mode taken from the first extra-data byte: 5 turns to random directions, 6 patrols
     * waypoints, and 7 only does the close-range check. The constructor's 6 holds until load
     * overwrites it.
     */
    private int state;
    /**
     * Set when any enemy has an unobstructed sight of the player; load clears it.
     */
    public static boolean caught;
    /**
     * Tile coordinates (x, y) of each patrol target, in the order the extra data lists them.
     */
    private int[][] waypoints;
    private boolean[] visited;
    private int waypointIndex;
    private int[] randomDirections;
    /**
     * Counts down only in mode 5; it starts at 0, so the first idle tick picks a direction at
     * once.
     */
    private int idleTimer;
    private Hider messenger;
    /**
     * Shared target the enemy turns toward while the scene is moving; it must be set through
     * setPlayer first, since phase 0 reads its tiles without a null check.
     */
    public static Sprite player;
    /**
     * Shared stage of detection for all enemies: 0 watching, 1 chasing, 2 reporting.
     */
    private static int phase;

    static {
        defaultSpeed = 60;
        caught = false;
    }

    public EnemyAi(int type, AnimationData data) {
        super(type, data);
        this.state = 6;
        this.waypointIndex = 0;
    }

    /**
     * Reads the mode from byte 0 and sizes the mode's array by the count of nonzero bytes after
     * it. In mode 5, nonzero bytes at positions 1 to 4 each store a fixed facing frame. In mode 6,
     * a positive byte is a target tile X on the current row, and a negative byte is a negated
     * target tile Y on the current column; for example {6, 5, -3} gives waypoints (5, tileY) and
     * (tileX, 3).
     */
    public final boolean load(MapObject mapObject) {
        this.cell = mapObject;
        boolean loaded = super.load(mapObject);
        byte[] data = mapObject.getExtraData();
        EnemyAi self = this;
        self.state = data[0];
        int count = 0;
        int index = 0;
        for (int i = 1; i < data.length; i = i + 1) {
            if (data[i] != 0) {
                count = count + 1;
            }
        }

        if (self.state == 5) {
            self.randomDirections = new int[count];
            for (int i = 1; i < data.length; i = i + 1) {
                if (data[i] != 0) {
                    switch (i) {
                        case 1:
                            self.randomDirections[index] = -2147483647;
                            break;
                        case 2:
                            self.randomDirections[index] = 1;
                            break;
                        case 3:
                            self.randomDirections[index] = 0;
                            break;
                        case 4:
                            self.randomDirections[index] = 2;
                            break;
                        default:
                            break;
                    }
                    index = index + 1;
                }
            }
        } else if (self.state == 6) {
            self.waypoints = new int[count][2];
            self.visited = new boolean[count];
            for (int i = 1; i < data.length; i = i + 1) {
                if (data[i] > 0) {
                    self.waypoints[index][0] = data[i];
                    self.waypoints[index][1] = self.getTileY();
                    self.visited[index] = false;
                    index = index + 1;
                } else if (data[i] < 0) {
                    self.waypoints[index][0] = self.getTileX();
                    self.waypoints[index][1] = -data[i];
                    self.visited[index] = false;
                    index = index + 1;
                }
            }
        }

        // Each load rebinds to the current scene, which must be a Hider for the cast to succeed.
        // It also clears caught, Hider.refreshed and the shared phase, so loading any enemy
        // restarts detection for all of them.
        messenger = (Hider) GameScene.getInstance().getCurrentScene();
        caught = false;
        Hider.refreshed = false;
        phase = 0;
        return loaded;
    }

    public final void onTick() {

        // While the scene's refreshed flag is set, each enemy only resets every tick and skips all
        // detection.
        if (Hider.refreshed) {
            onReset();
            return;
        }

        // Mode 7 ignores facing and phase. It sends the message when the player is within 49152
        // horizontally and 1024 vertically, and only while Hider.discovered is false; it then sets
        // that flag so the message goes out once.
        if (this.state == 7) {
            Sprite self = this;
            int left = this.posX - 49152;
            int right = self.posX + 49152;
            int top = self.posY - 1024;
            int bottom = self.posY + 1024;
            int playerX = self.scene.getPlayer().posX;
            int playerY = self.scene.getPlayer().posY;
            boolean playerInRange = false;
            if (playerX <= right && playerX >= left && playerY <= bottom && playerY >= top) {
                playerInRange = true;
            }
            if (playerInRange && !Hider.discovered) {
                onReset();
                this.messenger.advance("\u88ab\u6293\u4f4f\u4e86!");
                Hider.discovered = true;
                return;
            }
            return;

        } else {
            switch (phase) {
                case 0: {
                    Sprite self = this;
                    int left = 0;
                    int right = 0;
                    int top = 0;
                    int bottom = 0;
                    // The cone reaches 163840 ahead along the facing and 49152 to each side.
                    // Frames -2147483647 and -2147483644 look toward smaller X, 0 and 3 toward
                    // larger Y, 1 and 4 toward larger X, and 2 and 5 toward smaller Y. Any other
                    // frame leaves all bounds at 0.
                    switch (self.frame) {
                        case -2147483647:
                        case -2147483644:
                            left = self.posX - 163840;
                            right = self.posX;
                            top = self.posY - 49152;
                            bottom = self.posY + 49152;
                            break;
                        case 0:
                        case 3:
                            left = self.posX - 49152;
                            right = self.posX + 49152;
                            top = self.posY;
                            bottom = self.posY + 163840;
                            break;
                        case 1:
                        case 4:
                            left = self.posX;
                            right = self.posX + 163840;
                            top = self.posY - 49152;
                            bottom = self.posY + 49152;
                            break;
                        case 2:
                        case 5:
                            left = self.posX - 49152;
                            right = self.posX + 49152;
                            top = self.posY - 163840;
                            bottom = self.posY;
                            break;
                        default:
                            break;
                    }

                    // Check if player is within the detection cone
                    int playerX = self.scene.getPlayer().posX;
                    int playerY = self.scene.getPlayer().posY;
                    boolean playerInCone = false;
                    if (playerX <= right && playerX >= left && playerY <= bottom && playerY >= top) {
                        playerInCone = true;
                    }

                    if (playerInCone) {
                        // Look for blocking tiles in the tile area spanned by enemy and player
                        int minY = Math.min(this.scene.getPlayer().getTileY(), this.getTileY());
                        int maxY = Math.max(this.scene.getPlayer().getTileY(), this.getTileY());
                        int minX = Math.min(this.scene.getPlayer().getTileX(), this.getTileX());
                        int maxX = Math.max(this.scene.getPlayer().getTileX(), this.getTileX());
                        boolean hasObstacle = false;
                        for (int y = minY; y <= maxY && !hasObstacle; y++) {
                            for (int x = minX; x <= maxX && !hasObstacle; x++) {
                                if (this.isBlockingTile(GameScene.getInstance().getMap().queryTile(x * TileMap.tileWidth, y * TileMap.tileHeight))) {
                                    hasObstacle = true;
                                }
                            }
                        }

                        if (!hasObstacle) {
                            caught = true;
                            phase = 1;
                            return;
                        }
                    }

                    // While the scene reports movement, the enemy only turns toward the static
                    // player and skips its idle or patrol behaviour.
                    if (GameScene.getInstance().isMoving()) {
                        // Turn to face the player
                        int dx = player.getTileX() - this.getTileX();
                        int dy = player.getTileY() - this.getTileY();
                        // Integer division picks the dominant axis. With dx=3, dy=1 the quotient
                        // is 3, so the enemy faces frame 1. With dx=3, dy=2 the quotient is 1,
                        // which is not above 1, so the dy>0 branch picks frame 0. When dx and dy
                        // are both 0 nothing matches and the tick ends.
                        if (dx > 0 && (dy == 0 || dx / dy > 1 || dx / dy < -1)) {
                            if (this.frame != 1) {
                                this.setFrame(1);
                            }
                            break;
                        } else if (dx < 0 && (dy == 0 || dx / dy > 1 || dx / dy < -1)) {
                            if (this.frame != -2147483647) {
                                this.setFrame(-2147483647);
                            }
                            break;
                        } else if (dy > 0 && (dx == 0 || dx / dy <= 1 && dx / dy >= -1)) {
                            if (this.frame != 0) {
                                this.setFrame(0);
                            }
                            break;
                        } else if (dy < 0 && (dx == 0 || dx / dy <= 1 && dx / dy >= -1)) {
                            if (this.frame != 2) {
                                this.setFrame(2);
                            }
                            break;
                        }
                        return;
                    }

                    // Auto change the direction
                    if (this.state == 5) {
                        // Random direction when idle
                        this.idleTimer--;
                        if (this.idleTimer <= 0) {
                            setFrame(randomDirections[Screen.randomInt(randomDirections.length, true)]);
                            this.idleTimer = 40;
                        }
                    } else if (this.state == 6) {
                        // Move along waypoints
                        EnemyAi enemy = this;
                        // A new route is built only when no route is active and the current
                        // waypoint is unvisited. Running past the last waypoint wraps to the first
                        // and clears every visited flag. An empty list wraps on every tick and
                        // never builds a route.
                        enemy.stepRoute();
                        if (enemy.waypointIndex >= enemy.waypoints.length) {
                            enemy.waypointIndex = 0;
                            for (int i = 0; i < enemy.waypoints.length; i++) {
                                enemy.visited[i] = false;
                            }
                        } else if (!enemy.visited[enemy.waypointIndex] & enemy.getRoute() == null) {
                            enemy.buildRoute(enemy.waypoints[enemy.waypointIndex][0], enemy.waypoints[enemy.waypointIndex][1]);
                            enemy.waypointIndex = enemy.waypointIndex + 1;
                        }
                        return;
                    }
                    return;
                }
                case 1: {
                    // The player has been spotted: walk toward the player until close enough
                    if (this.route != null) {
                        this.cancelRoute();
                    }
                    if (this.getAnimId() != 1) {
                        this.tileX(1);
                    }

                    Sprite self = this;
                    // The capture range is a square reaching 20480 from the enemy's position on
                    // each side; until the player enters it, the enemy keeps steering toward them.
                    int left = this.posX - 20480;
                    int right = self.posX + 20480;
                    int top = self.posY - 20480;
                    int bottom = self.posY + 20480;
                    int playerX = self.scene.getPlayer().posX;
                    int playerY = self.scene.getPlayer().posY;
                    boolean playerInRange = false;
                    if (playerX <= right && playerX >= left && playerY <= bottom && playerY >= top) {
                        playerInRange = true;
                    }

                    if (!playerInRange) {
                        this.stepRoute();
                        Sprite player = (Hider) this.scene.getPlayer();
                        int playerTileX = player.getTileX();
                        int playerTileY = player.getTileY();
                        int selfTileX = this.getTileX();
                        int selfTileY = this.getTileY();
                        int dx = playerTileX - selfTileX;
                        int dy = playerTileY - selfTileY;

                        // Move toward the player
                        if (dx > 0 && Math.abs(dx) > Math.abs(dy)) {
                            this.velX = 6144;
                            this.velY = 0;
                            if (this.frame != 4) {
                                this.setFrame(4);
                            }
                        } else if (dx < 0 && Math.abs(dx) > Math.abs(dy)) {
                            this.velX = -6144;
                            this.velY = 0;
                            if (this.frame != -2147483644) {
                                this.setFrame(-2147483644);
                            }
                        }
                        if (dy > 0 && Math.abs(dy) > Math.abs(dx)) {
                            this.velY = 6144;
                            this.velX = 0;
                            if (this.velX == 0 && this.frame != 3) {
                                this.setFrame(3);
                            }
                        } else if (dy < 0 && Math.abs(dy) > Math.abs(dx)) {
                            this.velY = -6144;
                            this.velX = 0;
                            if (this.velX == 0 && this.frame != 5) {
                                this.setFrame(5);
                            }
                        }
                        return;
                    }

                    // Because phase is shared, the next enemy to tick sends the report.
                    phase = 2;
                    return;
                }
                case 2:
                    // Only the first enemy to tick in phase 2 sends the message, because it sets
                    // Hider.discovered; the others only reset.
                    onReset();
                    if (!Hider.discovered) {
                        this.messenger.advance("\u88ab\u6293\u4f4f\u4e86");
                        Hider.discovered = true;
                        return;
                    }
                    return;
                default:
                    onReset();
                    return;
            }
        }
    }

    /**
     * Acts only when isFinished is true. Velocity is copied into remainX and remainY, the four
     * slide calls work on those remainders, and what is left is added to the position, so the
     * slides must run before the additions.
     */
    public final void update() {
        if (this.isFinished()) {
            this.advanceFrame();
            velX = velX;
            velY = velY;
            this.remainX = this.velX;
            this.remainY = this.velY;
            this.slideLeft();
            this.slideRight();
            this.slideUp();
            this.slideDown();
            this.posX += this.remainX;
            this.posY += this.remainY;
        }
    }

    /**
     * Sets the shared target that every enemy faces in phase 0 while the scene is moving.
     */
    public static void setPlayer(Sprite player) {
        EnemyAi.player = player;
    }
}
