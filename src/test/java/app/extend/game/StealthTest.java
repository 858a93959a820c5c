package app.extend.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emu.Host;

/**
 * Stealth, timed scenes and the item-grid search, played in the headless host with the
 * sample story. One game runs through the tests (name order); a scene is entered as the scripts'
 * 场景转换 enters it (CampusScene.enterScene), and a story value is set as 剧情值操作 sets it
 * (GameFlow.gameMode). Where the game would wait 30 s or 5 min, the test moves the game's own
 * clock fields instead of sleeping.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StealthTest {

    private static Object screen, scene, script;
    private static Class<?> flow, map, player, guard, tail, dialog;

    /** Plays to a free scene: from start (or from the defeat screen) a new game, past the opening. */
    @Before
    public void playing() throws Exception {
        if (screen == null) {
            screen = Host.toTitleMenu();
            flow = Host.type("app.extend.game.GameFlow");
            map = Host.type("rpg.basic.scene.MapScene");
            player = Host.type("app.extend.game.GuardActor2");
            guard = Host.type("app.extend.game.GuardActor");
            tail = Host.type("app.extend.game.StealthEscapeScene");
            dialog = Host.type("pzg.extend.gameUtil.TextDialog");
            scene = Host.get(flow, "sceneManager");
            script = Host.get(scene, "puzzleController");
        } else if (i(screen, "state") == 7) {
            Host.press(-7);     // 您已战败: 否, to the title menu
        } else {
            return;
        }
        await("title menu", "state", screen, 3);
        Host.toNewStory();
        through();  // the opening script: it sets story value 1
        assertEquals(1, i(flow, "gameMode"));
    }

    @Test
    public void a_propOpenedByItsScriptChangesWhenThePlayerComesNear() throws Exception {
        enter(1, 20, 5);        // in front of the cabinet (type 78)
        final Object cabinet = actor(78);
        assertEquals(4, i(cabinet, "state"));
        Host.press('5');        // its script opens it (操作动画 sets the prop's activeState 1) and gives the flashlight
        through();  // the cabinet's script
        await("near: open", "state", cabinet, 1);
        walk('4', 1500);
        await("away: closed", "state", cabinet, 4);
        walk('6', 1500);
        await("near again: open", "state", cabinet, 1);
        look("stealth-prop-near");
    }

    @Test
    public void b_viewConeSentryTurnsSpotsAndCatches() throws Exception {
        enter(56, 2, 10);
        final Object sentry = actor(4);
        // a point 80 px ahead of a left-facing sentry: floor while it faces down, cone while it faces left
        final int x = (i(sentry, "posX") >> 10) - (i(scene, "cameraX") >> 10) - 80;
        final int y = (i(sentry, "posY") >> 10) - (i(scene, "cameraY") >> 10) - 10;
        await("it turns down", "state", sentry, 0);
        Thread.sleep(300);
        final int floor = Host.rgb(x, y);
        await("it turns on, to the left", "state", sentry, 0x80000001);
        Host.check("its cone is drawn", new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.rgb(x, y) != floor;
            }
        }, 2);
        look("stealth-cone-left");
        int energy = i(script.getClass(), "energy");
        // the cone counts half areas: (1,1) lies inside (0,0), (3,0), (0,3), whose doubled areas are odd
        assertTrue((Boolean) Host.call(sentry.getClass(), "inTriangle", 0, 0, 3, 0, 0, 3, 1, 1));
        walk('6', 1200);        // into the cone
        await("spotted", "messageBox", player, dialog());
        look("stealth-cone-spotted");
        assertTrue(text().contains("被发现了！"));
        assertEquals(energy - 1, i(script.getClass(), "energy"));
        close(player, "messageBox");
        restartsAt(2, 10);
    }

    @Test
    public void c_sneakKeyAndFlashlightBattery() throws Exception {
        enter(50, 2, 16);       // outdoor scenes start sneaking
        assertTrue((Boolean) Host.get(player, "sneaking"));
        Host.press('1');
        assertFalse((Boolean) Host.get(player, "sneaking"));
        Host.hold('8');
        await("normal walk down", "state", Host.get(scene, "hoverActor"), 3);
        Host.release('8');
        Host.press('1');
        assertTrue((Boolean) Host.get(player, "sneaking"));
        Host.hold('8');
        await("fast walk down", "state", Host.get(scene, "hoverActor"), 6);
        Host.release('8');

        // the flashlight from the cabinet (test a), equipped in the menu's equipment tab
        Class<?> shop = Host.type("app.extend.gameUI.ItemShopPanel");
        Host.set(shop, "spareBatteries", 1);      // one spare battery (nothing in this tree adds one)
        Host.press(-7);
        await("menu", "spareInt", scene, 9);
        Host.press('6');
        Host.press('5');        // 是否装备
        Host.press('5');        // 装备
        Host.press(-7);
        await("back outdoors", "spareInt", scene, 0);
        Object items = Host.call(Host.type("game.basic.puzzle.PuzzleScreen"), "getInstance");
        assertEquals(3, i(items, "selected"));
        int[] bar = (int[]) Host.get(Host.type("app.extend.gameUI.EquipPanel"), "slotLimits");
        assertEquals("a spare refills the empty light", 0, bar[3]);
        assertEquals(0, i(shop, "spareBatteries"));
        second(bar);
        assertEquals("it drains a pixel a second", 1, bar[3]);
        look("stealth-battery");
        for (int n = 0; n < 2; n++) {   // 9 lights it; once its countdown has run out, 9 lights it again
            assertTrue("time is up", (Boolean) Host.get(script, "timeUp"));
            Host.press('9');
            assertFalse("9 lights it", (Boolean) Host.get(script, "timeUp"));
            assertTrue("the bar restarts at 27", i(script, "timeLeft") > 20);
            if (n == 0) {               // lit 2 s, the guards go after the type-45 figure; 10 s, the camera shows it
                Host.set(script, "startTime", System.currentTimeMillis() - 2000);
                await("the guards go after it", "minigameActive", scene, true);
                Host.set(script, "startTime", System.currentTimeMillis() - 10000);
                await("the camera shows it", "focusActor", scene, Host.get(guard, "target"));
            }
            Host.set(script, "timeLeft", 0);
            Host.set(script, "startTime", System.currentTimeMillis() - 30000);
            await("time runs out", "timeUp", script, true);
        }
        while ((Boolean) Host.get(scene, "batteryActive")) {
            second(bar);
        }
        assertFalse("the player reverts to walking", (Boolean) Host.get(player, "sneaking"));
    }

    @Test
    public void d_tailingMissionThenEscapeTimer() throws Exception {
        enter(25, 2, 2);
        final Object man = actor(16);
        Host.check("the man walks his first leg", new Host.Condition() {
            public boolean holds() throws Exception {
                return i(man, "posX") >> 10 > 10 * 16 + 8 + 32;
            }
        }, 10);
        int energy = i(script.getClass(), "energy");
        walk('6', 3000);        // overtake him: into his view
        await("seen", "dialog", tail, dialog());
        look("stealth-tail-seen");
        assertTrue(text(), text().contains("被发现了，跟踪失败。"));
        assertEquals(energy - 1, i(script.getClass(), "energy"));
        close(tail, "dialog");
        restarted(man);
        // standing still, he walks off the screen; 5 s later the run is lost
        await("lost", "dialog", tail, dialog());
        look("stealth-tail-lost");
        assertTrue(text().contains("糟糕，跟丢了。"));
        assertEquals(energy - 2, i(script.getClass(), "energy"));
        close(tail, "dialog");
        restarted(man);

        // play would take a minute: put him on his seventh waypoint with the first six done, the
        // player off his view but on screen, and let him walk the last leg
        await("on his way", "waypointIndex", man, 1);
        boolean[] waypointVisited = (boolean[]) Host.get(man, "waypointVisited");
        for (int n = 0; n < 7; n++) {
            waypointVisited[n] = true;
        }
        Host.set(man, "waypointIndex", 7);
        Host.call(man, "setTilePosition", 39, 42);
        Host.call(Host.get(scene, "hoverActor"), "setTilePosition", 33, 36);
        Host.call(man, "clearRoute");
        Host.check("the end runs script (5,32,0)", new Host.Condition() {
            public boolean holds() throws Exception {
                return text().contains("他进了新教学楼");
            }
        }, 20);
        look("stealth-tail-end");
        Host.set(man, "startTime", 0L);     // as a run that never lost him leaves it
        through();  // script (5,32,0): it sets story value 123
        await("the escape timer starts", "gameMode", flow, 124);
        Thread.sleep(1000);
        assertTrue("30 s, counted in seconds", i(tail, "seconds") >= 28);
        look("stealth-escape-timer");
        energy = i(script.getClass(), "energy");
        while (i(tail, "seconds") > 0) {
            tick(man, "startTime", tail, "seconds");
        }
        await("逃跑失败", "gameMode", flow, 121);
        look("stealth-escape-failed");
        assertTrue(text().contains("逃跑失败！"));
        assertEquals(energy - 1, i(script.getClass(), "energy"));
        close(tail, "dialog");
    }

    @Test
    public void e_itemGridSearchFindsTheFlour() throws Exception {
        enter(12, 25, 4);       // on the search spot
        Host.press('5');
        await("the grid opens", "puzzleActive", scene, true);
        Host.press('6');
        Host.press('8');
        assertEquals(1, i(scene, "cursorRow"));
        assertEquals(1, i(scene, "cursorColumn"));
        look("stealth-grid");
        Host.press('5');        // shows the item's text
        Host.check("the item's text", new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.get(scene, "dialogBox") != null && text().contains("面粉");
            }
        }, 5);
        for (int n = 0; n < 20 && !text().contains("一小袋面粉"); n++) {
            Host.press('5');
        }
        look("stealth-grid-clue");
        assertTrue(text().contains("获得线索“一小袋面粉”"));
        assertTrue((Boolean) Host.call(script.getClass().getField("puzzleData").get(script), "isVisited", 9));
        close(scene, "dialogBox");
        assertEquals(2, i(scene, "cursorColumn"));
        Host.press('4');        // over the emptied cell to the next filled one
        assertEquals(0, i(scene, "cursorColumn"));
        Host.press(-7);
        await("right soft leaves", "puzzleActive", scene, false);
    }

    @Test
    public void f_alarmCountdownRunsOutToTheRetryDialog() throws Exception {
        Host.set(flow, "gameMode", 245);
        enter(18, 3, 10);
        await("the countdown starts", "timerActive", scene, true);
        assertEquals(4, i(scene, "minutesLeft"));
        assertTrue(i(scene, "secondsLeft") >= 57);
        look("stealth-countdown");
        Host.set(scene, "secondsLeft", 1);
        tick(scene, "startMillis", scene, "secondsLeft");
        assertEquals("4:00 shows", 400, i(scene, "minutesLeft") * 100 + i(scene, "secondsLeft"));
        tick(scene, "startMillis", scene, "secondsLeft");
        assertEquals("then 3:59", 359, i(scene, "minutesLeft") * 100 + i(scene, "secondsLeft"));
        Host.set(scene, "startMillis", (Long) Host.get(scene, "startMillis") - 10000);
        tick(scene, "startMillis", scene, "secondsLeft");   // ten seconds on the clock, one counted
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Host.call(scene, "saveSceneId", new DataOutputStream(saved));    // as SaveManager saves and loads,
        Host.call(scene, "loadSceneId", new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        enter(18, 3, 10);                               // in the same run: the clock restarts
        final int loaded = i(scene, "secondsLeft");
        Host.check("a second after loading counts", new Host.Condition() {
            public boolean holds() throws Exception {
                return i(scene, "secondsLeft") != loaded;
            }
        }, 2.5);
        Host.set(scene, "minutesLeft", 0);     // 3:38 on
        Host.set(scene, "secondsLeft", 21);
        tick(scene, "startMillis", scene, "secondsLeft");
        assertEquals(20, i(scene, "secondsLeft"));
        assertTrue("the screen shakes every 20 s", i(scene, "shakeTimer") > 0);
        while (i(scene, "secondsLeft") > 0) {
            tick(scene, "startMillis", scene, "secondsLeft");
        }
        await("at zero, story value 240", "gameMode", flow, 240);
        await("and the retry dialog", "spareInt", scene, 101);
        look("stealth-countdown-retry");
        assertTrue(text().contains("是否再试一次"));
        toDefeat();
    }

    @Test
    public void g_guardsPatrolSpotChaseCatchAndRestart() throws Exception {
        enter(50, 2, 16);
        actor(10);
        final Object[] guards = (Object[]) Host.get(scene, "activeActors");
        final int[] x = new int[guards.length];
        Object patrol = null;
        for (int n = 0; n < guards.length; n++) {
            if (guards[n] != null && i(guards[n], "type") == 10 && i(guards[n], "mode") == 6) {
                patrol = guards[n];     // the one walking its route (row 9)
            }
        }
        final Object g = patrol;
        final int x0 = i(g, "posX");
        Host.check("the guard patrols", new Host.Condition() {
            public boolean holds() throws Exception {
                return Math.abs(i(g, "posX") - x0) > 32 << 10;
            }
        }, 5);
        int energy = i(script.getClass(), "energy");
        walk('2', 600);         // up into its row: in its facing box once it turns, no wall between
        await("it sees the player", "alerted", guard, true);
        for (int n = 0; n < guards.length; n++) {
            x[n] = guards[n] != null ? i(guards[n], "posX") : 0;
        }
        Host.check("every guard chases", new Host.Condition() {
            public boolean holds() throws Exception {
                boolean all = i(guard, "chaseState") > 0;
                for (int n = 0; n < guards.length; n++) {
                    all &= guards[n] == null || i(guards[n], "type") != 10 || i(guards[n], "posX") < x[n];
                }
                return all;
            }
        }, 3);
        await("caught within reach", "messageBox", player, dialog());
        look("stealth-guard-caught");
        assertTrue(text().contains("被抓住了"));
        assertEquals(energy - 1, i(script.getClass(), "energy"));
        close(player, "messageBox");
        restartsAt(2, 16);
        assertFalse((Boolean) Host.get(guard, "alerted"));

        Host.set(script.getClass(), "energy", 1);     // the last confidence point
        walk('2', 600);
        await("at zero confidence the retry dialog", "spareInt", scene, 101);
        look("stealth-guard-retry");
        assertEquals(0, i(script.getClass(), "energy"));
        assertTrue(text().contains("是否再试一次"));
        toDefeat();
        playing();              // 否, then a new game from the title menu
        Object p = Host.get(scene, "hoverActor");
        int start = i(p, "posX");
        walk('6', 500);
        assertTrue("the new game's player walks", i(p, "posX") > start);
    }

    /** Moves the battery's clock a second on and waits for the frame that drains it. */
    private static void second(final int[] bar) throws Exception {
        final int before = bar[3];
        Host.set(scene, "lastBatteryMillis", System.currentTimeMillis() - 1000);
        Host.check("a second drained", new Host.Condition() {
            public boolean holds() throws Exception {
                return bar[3] != before || !(Boolean) Host.get(scene, "batteryActive");
            }
        }, 3);
    }

    /** Moves a game clock (a millisecond field) a second back and waits for the frame that counts it. */
    private static void tick(Object clockOwner, String clock, final Object owner, final String counter)
            throws Exception {
        final Object before = Host.get(owner, counter);
        Host.set(clockOwner, clock, (Long) Host.get(clockOwner, clock) - 1000);
        Host.check("a second counted", new Host.Condition() {
            public boolean holds() throws Exception {
                return !before.equals(Host.get(owner, counter));
            }
        }, 3);
    }

    /** After the caught message closes, the scene is entered again with the player on its saved tile. */
    private static void restartsAt(final int tx, final int ty) throws Exception {
        Host.check("the scene restarts at the saved tile", new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.get(player, "messageBox") == null && i(scene, "spareInt") == 0 && onTile(tx, ty)
                        && ((Byte) Host.get(Host.get(flow, "instance"), "state")) == 2;
            }
        }, 10);
    }

    /** The run starts over: him on his first tile, the player on tile (2,2). */
    private static void restarted(final Object man) throws Exception {
        Host.check("the run restarts", new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.get(tail, "dialog") == null && (Boolean) Host.get(tail, "running") && onTile(2, 2)
                        && i(man, "posY") >> 10 == 4 * 16 + 8 && i(man, "posX") >> 10 < 16 * 16;
            }
        }, 10);
    }

    /** A picture of the screen once the frame has settled (target/shots/NAME.png). */
    private static void look(String name) throws Exception {
        Thread.sleep(400);
        Host.shot(name);
    }

    private static Object dialog() throws Exception {
        return Host.get(dialog, "instance");
    }

    /** The pages (or wrapped lines) of the one TextDialog. */
    private static String text() throws Exception {
        Object d = dialog();
        String[] lines = (String[]) Host.get(d, i(d, "state") == 1 ? "wrappedLines" : "pages");
        StringBuilder b = new StringBuilder();
        for (String s : lines) {
            if (s != null) {
                b.append(s);
            }
        }
        return b.toString();
    }

    /** Enters the scene as a 场景转换 line does and waits until it is playable. */
    private static void enter(final int id, final int tx, final int ty) throws Exception {
        Host.call(scene, "enterScene", id, tx, ty);
        Host.check("scene " + id, new Host.Condition() {
            public boolean holds() throws Exception {
                return i(map, "sceneId") == id && i(scene, "spareInt") == 0 && onTile(tx, ty)
                        && ((Byte) Host.get(Host.get(flow, "instance"), "state")) == 2;
            }
        }, 15);
    }

    /** Whether the player stands on the tile's centre. */
    private static boolean onTile(int tx, int ty) throws Exception {
        Object p = Host.get(scene, "hoverActor");
        return p != null && i(p, "posX") >> 10 == tx * 16 + 8 && i(p, "posY") >> 10 == ty * 16 + 8;
    }

    /** Presses 5 until the dialog held in the field has closed. */
    private static void close(final Object owner, final String field) throws Exception {
        for (int n = 0; n < 15 && Host.get(owner, field) != null; n++) {
            Host.press('5');
        }
        assertEquals(field + " closed", null, Host.get(owner, field));
    }

    /** Closes the retry dialog: the game goes to its defeat screen (您已战败). */
    private static void toDefeat() throws Exception {
        for (int n = 0; n < 15 && i(screen, "state") != 7; n++) {
            Host.press('5');
        }
        assertEquals(7, i(screen, "state"));
    }

    /** Presses 5 until the running script ends. */
    private static void through() throws Exception {
        Host.page(script, new Host.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) Host.get(script, "sceneDone");
            }
        });
    }

    /** The active actor of the type, once spawned. */
    private static Object actor(final int type) throws Exception {
        final Object[] found = new Object[1];
        Host.check("actor " + type, new Host.Condition() {
            public boolean holds() throws Exception {
                for (Object a : (Object[]) Host.get(scene, "activeActors")) {
                    if (a != null && i(a, "type") == type) {
                        found[0] = a;
                    }
                }
                return found[0] != null;
            }
        }, 5);
        return found[0];
    }

    private static void walk(int key, long ms) throws Exception {
        Host.hold(key);
        Thread.sleep(ms);
        Host.release(key);
        Thread.sleep(100);
    }

    private static int i(Object o, String field) throws Exception {
        return (Integer) Host.get(o, field);
    }

    private static void await(String what, final String field, final Object owner, final Object value)
            throws Exception {
        Host.check(what, new Host.Condition() {
            public boolean holds() throws Exception {
                return value.equals(Host.get(owner, field));
            }
        }, 30);
    }
}
