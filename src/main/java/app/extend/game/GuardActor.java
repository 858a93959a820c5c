/*
 * Drives a guard that patrols or turns at random until the hover actor enters its view box with no
 * blocking tile between them. It then walks toward the hover actor on the dominant axis and shows
 * a caught message once close. loadFromInfo must run first: it parses the script into a mode and
 * route data, caches the hover actor and calls resetChase. The chase phase and alert flag are
 * static, so one guard spotting the hover actor puts all guards outside mode 7 into the chase, and
 * loading any guard clears it for all. onTick picks velocity and state, and update moves the actor
 * by that velocity.
 */
package app.extend.game;

import module.ekernel.animation.Animation;
import module.ekernel.map.mutilayers.MultiLayerMap;
import rpg.basic.actor.Actor;
import rpg.basic.scene.SceneActorInfo;
import rpg.basic.gameUtil.GraphicsUtil;

public class GuardActor extends PatrolActor {

    private int initialTimer;
    private static int DEFAULT_DELAY = 60;
    /**
     * Set from the first script byte in parseScript. onTick treats 5 as random turning, 6 as route
     * patrol and 7 as a fixed guard that catches the hover actor only inside the narrow band of
     * isPlayerInRange.
     */
    private int mode = 6;
    /**
     * Static and shared by every guard: set when any guard spots the hover actor, cleared only by
     * resetChase.
     */
    public static boolean alerted = false;
    /**
     * One {tileX, tileY} target per nonzero script byte in mode 6, taken in order by patrolStep.
     */
    private int[][] patrolRoute;
    /**
     * Parallel to patrolRoute; patrolStep reads an entry before building a route and clears them
     * all when the route wraps.
     */
    private boolean[] visited;
    private int routeIndex = 0;

    /**
     * Mode 5 only: the states a guard may turn to, one per enabled script byte.
     */
    private int[] directions;
    /**
     * Ticks until the next random turn in mode 5. It starts at 0, so the first tick decrements it
     * to -1 and turns at once; after that it is reset to 40.
     */
    private int waitTimer;
    /**
     * Hover actor cached at load time and used only to show the caught messages.
     */
    private GuardActor2 player;
    /**
     * Actor that guards turn toward while the campus minigame is active; set through setTarget.
     */
    public static Actor target;
    /**
     * Static chase phase shared by all guards: 0 patrols and watches, 1 walks toward the hover
     * actor, and 2 resets and reports the catch; any other value just resets.
     */
    private static int chaseState;

    public GuardActor(int id, Animation anim) {
        super(id, anim);
        initialTimer = DEFAULT_DELAY;
    }

    /**
     * Parses the script and calls resetChase after the base load, so the mode and arrays exist
     * before the first tick and the static alert state starts cleared. The base result is returned
     * unchanged.
     */
    public boolean loadFromInfo(SceneActorInfo sceneInfo) {
        this.actorInfo = sceneInfo;
        boolean loaded = super.loadFromInfo(sceneInfo);
        parseScript(sceneInfo.getExtraData());
        // The hover actor must be a GuardActor2 here, otherwise the cast throws
        // ClassCastException.
        player = (GuardActor2) CampusScene.getInstance().getHoverActor();
        resetChase();
        return loaded;
    }

    /**
     * Moves only while isMovable is true. Acceleration is added to velocity and the velocity
     * becomes this frame's move distance. Position advances only after the four resolve calls, so
     * any change they make to moveDistX or moveDistY takes effect this frame.
     */
    public void update() {
        if (isMovable()) {
            advanceFrame();
            velX += accelX;
            velY += accelY;
            moveDistX = velX;
            moveDistY = velY;
            resolveLeftMove();
            resolveRightMove();
            resolveUpMove();
            resolveDownMove();
            posX += moveDistX;
            posY += moveDistY;
        }
    }

    public void onTick() {
        // While GuardActor2.alerted is set, every guard resets on each tick and nothing else runs.
        if (GuardActor2.alerted) {
            onReset();
        } else {
            // Mode 7 guards never use chaseState; they catch only inside isPlayerInRange, and
            // GuardActor2.detected keeps the message from repeating on later ticks.
            if (mode == 7) {
                if (isPlayerInRange() && !GuardActor2.detected) {
                    onReset();
                    player.showMessage("被抓住了!");
                    GuardActor2.detected = true;
                }
            } else {

                switch (chaseState) {
                    case 0 :
                        // Spotting needs both the view box of the current facing state and a tile
                        // rectangle with no blocking cell. Because chaseState is static, the next
                        // tick of every guard outside mode 7 runs the chase branch.
                        if (isTargetAhead() && !hasWallBetween()) {
                            alerted = true;
                            chaseState = 1;
                        } else {
                            // During the minigame, a guard that has not spotted the hover actor
                            // only turns toward target; it neither patrols nor turns at random.
                            if (CampusScene.getInstance().isMinigameActive()) {
                                faceTarget();
                            } else {
                                if (mode == 5) {
                                    waitTimer--;
                                    if (waitTimer <= 0) {
                                        // Applies a randomly chosen entry of directions and then
                                        // waits another 40 ticks.
                                        applyState(directions[GraphicsUtil.randomInt(directions.length, true)]);
                                        waitTimer = 40;
                                    }
                                } else if (mode == 6) {
                                    patrolStep();
                                }
                            }
                        }
                        break;
                    case 1 :
                        // Any patrol route is dropped before steering by velocity.
                        if (route != null) {
                            clearRoute();
                        }
                        if (getAnimId() != 1) {
                            setAnimId(1);
                        }
                        // Near means within 20480 position units on both axes. Until then the
                        // guard keeps steering; once near, the catch phase runs on the next tick.
                        if (!isTargetNear()) {
                            isFree();
                            moveTowardPlayer();
                        } else {
                            chaseState = 2;
                        }
                        break;
                    case 2 :
                        // detected is shared through GuardActor2, so only the first guard to reach
                        // this phase shows the message.
                        onReset();
                        if (!GuardActor2.detected) {
                            player.showMessage("被抓住了");
                            GuardActor2.detected = true;
                        }
                        break;
                    default :
                        onReset();
                }
            }
        }
    }

    /**
     * Clears both alert flags and the shared chase phase; it is static, so it affects every guard.
     */
    public static void resetChase() {
        alerted = false;
        GuardActor2.alerted = false;
        chaseState = 0;
    }

    // first byte selects the behaviour; the rest are directions (mode 5) or route targets (mode 6)
    private void parseScript(byte[] data) {
        // The script needs at least one byte. The first pass counts the nonzero bytes after it so
        // the arrays below are sized exactly.
        mode = data[0];
        int count = 0;
        int index = 0;
        for (int i = 1; i < data.length; i++) {
            if (data[i] != 0) {
                count++;
            }
        }
        if (mode == 5) {
            directions = new int[count];
            for (int i = 1; i < data.length; i++) {
                if (data[i] != 0) {
                    // In mode 5 a byte's position, not its value, picks the state: any nonzero
                    // byte at index 1 to 4 enables one of four states. For {5, 1, 0, 1, 0},
                    // directions becomes {-2147483647, 0}. A nonzero byte past index 4 still takes
                    // a slot, which stays 0.
                    switch (i) {
                        case 1:
                            directions[index] = -2147483647;
                            break;
                        case 2:
                            directions[index] = 1;
                            break;
                        case 3:
                            directions[index] = 0;
                            break;
                        case 4:
                            directions[index] = 2;
                            break;
                    }
                    index++;
                }
            }
        } else if (mode == 6) {
            patrolRoute = new int[count][2];
            visited = new boolean[count];
            for (int i = 1; i < data.length; i++) {
                // In mode 6 a positive byte is a target tile x on the guard's tile row at load
                // time, and a negative byte is a negated target tile y on its tile column. For {6,
                // 10, -4} loaded at tile (2, 3), the route is (10, 3) then (2, 4). One byte limits
                // targets to 127 and 128.
                if (data[i] > 0) {
                    patrolRoute[index][0] = data[i];
                    patrolRoute[index][1] = getTileY();
                    visited[index] = false;
                    index++;
                } else if (data[i] < 0) {
                    patrolRoute[index][0] = getTileX();
                    patrolRoute[index][1] = -data[i];
                    visited[index] = false;
                    index++;
                }
            }
        }
    }

    /**
     * Builds a route to the next target only when the actor has no current route, then advances
     * routeIndex, so targets are taken in order. When routeIndex passes the end, that tick only
     * rewinds to 0 and clears visited; with two targets the index goes 0, 1, 2, then back to 0.
     */
    private void patrolStep() {
        isFree();
        if (routeIndex >= patrolRoute.length) {
            routeIndex = 0;
            for (int i = 0; i < patrolRoute.length; i++) {
                visited[i] = false;
            }
        } else {
            if (!visited[routeIndex]&getRoute()==null) {
                buildRoute(patrolRoute[routeIndex][0],patrolRoute[routeIndex][1]);
                routeIndex++;
            }
        }
    }

    /**
     * Steers along the axis with the larger tile distance at a fixed speed of 6144, zeroing the
     * other axis and applying the matching state only if it differs. For dx = 3, dy = -1, velX
     * becomes 6144 and state 4. When |dx| equals |dy|, no branch matches and the previous velocity
     * is kept.
     */
    private void moveTowardPlayer() {
        Actor other = (GuardActor2) scene.getHoverActor();
        int otherX = other.getTileX();
        int otherY = other.getTileY();
        int myX = getTileX();
        int myY = getTileY();
        int dx = otherX - myX;
        int dy = otherY - myY;
        if (dx > 0 && Math.abs(dx) > Math.abs(dy)) {
            velX = 6144;
            velY = 0;
            if (state != 4) {
                applyState(4);
            }
        } else if (dx < 0 && Math.abs(dx) > Math.abs(dy)) {
            velX = -6144;
            velY = 0;
            if (state != -2147483644) {
                applyState(-2147483644);
            }
        }
        if (dy > 0 && Math.abs(dy) > Math.abs(dx)) {
            velY = 6144;
            velX = 0;
            if (velX == 0 && state != 3) {
                applyState(3);
            }
        } else if (dy < 0 && Math.abs(dy) > Math.abs(dx)) {
            velY = -6144;
            velX = 0;
            if (velX == 0 && state != 5) {
                applyState(5);
            }
        }
    }

    /**
     * Builds a view box from the facing state, reaching 163840 ahead and 49152 to each side: along
     * +y for states 0 and 3, +x for 1 and 4, -y for 2 and 5, and -x for -2147483647 and
     * -2147483644. Any other state leaves all bounds at 0, which matches only a hover actor
     * exactly at position (0, 0). Both ends are inclusive.
     */
    private boolean isTargetAhead() {
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        switch (state) {
            case 0:
            case 3:
                minX = posX - 49152;
                maxX = posX + 49152;
                minY = posY;
                maxY = posY + 163840;
                break;
            case 1:
            case 4:
                minX = posX;
                maxX = posX + 163840;
                minY = posY - 49152;
                maxY = posY + 49152;
                break;
            case 2:
            case 5:
                minX = posX - 49152;
                maxX = posX + 49152;
                minY = posY - 163840;
                maxY = posY;
                break;
            case -2147483647:
            case -2147483644:
                minX = posX - 163840;
                maxX = posX;
                minY = posY - 49152;
                maxY = posY + 49152;
                break;
            default:
                break;
        }
        int targetPosX = scene.getHoverActor().posX;
        int targetPosY = scene.getHoverActor().posY;
        return targetPosX <= maxX && targetPosX >= minX && targetPosY <= maxY && targetPosY >= minY;
    }

    /**
     * Square of half-side 20480 around the guard, inclusive; used to end the chase.
     */
    private boolean isTargetNear() {
        int minX = posX - 20480;
        int maxX = posX + 20480;
        int minY = posY - 20480;
        int maxY = posY + 20480;
        int targetPosX = scene.getHoverActor().posX;
        int targetPosY = scene.getHoverActor().posY;
        return targetPosX <= maxX && targetPosX >= minX && targetPosY <= maxY && targetPosY >= minY;
    }

    /**
     * Checks every tile in the rectangle spanned by the two actors' tiles, not only a line between
     * them, so any blocking cell in it hides the hover actor. For the guard at (2, 2) and the
     * hover actor at (5, 3), eight tiles are tested. Tile indices are scaled by the cell size to
     * map coordinates.
     */
    private boolean hasWallBetween() {
        int minY = Math.min(scene.getHoverActor().getTileY(), getTileY());
        int maxY = Math.max(scene.getHoverActor().getTileY(), getTileY());
        int minX = Math.min(scene.getHoverActor().getTileX(), getTileX());
        int maxX = Math.max(scene.getHoverActor().getTileX(), getTileX());
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                if (isBlockingTile(CampusScene.getInstance().getMap().getCellValue(x * MultiLayerMap.cellWidth, y * MultiLayerMap.cellHeight))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must be set before the minigame branch of onTick reaches faceTarget, which dereferences
     * target.
     */
    public static void setTarget(Actor actor) {
        target = actor;
    }

    /**
     * Uses integer division dx / dy, so the horizontal states 1 and -2147483647 win only when |dx|
     * is at least twice |dy|; otherwise vertical state 0 or 2 is applied. For dx = 4, dy = 2 the
     * quotient 2 gives state 1, while dx = 3, dy = 2 gives quotient 1 and state 0. With both zero,
     * nothing changes.
     */
    private void faceTarget() {
        int dx = target.getTileX() - getTileX();
        int dy = target.getTileY() - getTileY();
        if (dx > 0 && (dy == 0 || dx / dy > 1 || dx / dy < -1)) {
            if (state != 1) {
                applyState(1);
            }
        } else if (dx < 0 && (dy == 0 || dx / dy > 1 || dx / dy < -1)) {
            if (state != -2147483647) {
                applyState(-2147483647);
            }
        } else if (dy > 0 && (dx == 0 || dx / dy <= 1 && dx / dy >= -1)) {
            if (state != 0) {
                applyState(0);
            }
        } else if (dy < 0 && (dx == 0 || dx / dy <= 1 && dx / dy >= -1)) {
            if (state != 2) {
                applyState(2);
            }
        }
    }

    /**
     * Wide, flat band, inclusive: 49152 either side in x but only 1024 in y, so a mode 7 guard
     * catches the hover actor only at nearly the same height.
     */
    private boolean isPlayerInRange() {
        int minX = posX - 49152;
        int maxX = posX + 49152;
        int minY = posY - 1024;
        int maxY = posY + 1024;
        int playerX = scene.getHoverActor().posX;
        int playerY = scene.getHoverActor().posY;
        return playerX <= maxX && playerX >= minX && playerY <= maxY && playerY >= minY;
    }

}
