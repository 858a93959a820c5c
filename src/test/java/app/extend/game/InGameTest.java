package app.extend.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import emu.Host;

/**
 * The in-game jobs, played through the running MIDlet from a new story: explore, talk and
 * examine, the tab menu, presenting evidence, reasoning; and the IF rule the scripted scenes rest on.
 */
public class InGameTest {

    private static Object game;    // GameFlow
    private static Object scene;   // CampusScene
    private static Object player;  // ScriptPlayer
    private static Object hero;    // the player's actor (GuardActor2)

    @Test
    public void exploreWalksBlocksSneaksAndNamesThePlace() throws Exception {
        newStory();
        Host.page(player, InGameTest::done);                     // the opening script
        int x0 = pos(hero, "posX");
        holdUntilStopped('6', "posX");                           // right, into Xiaolin
        Object xiaolin = Host.call(player, "findNpc", 2);
        assertTrue(pos(hero, "posX") > x0);
        assertEquals(pos(xiaolin, "posX") + num(xiaolin, "boundLeft"), pos(hero, "posX") + num(hero, "boundRight"));
        int camY = num(scene, "cameraY");
        holdUntilStopped('2', "posY");                           // up, under the desks' wall (row 6 ends at y 112)
        int top = pos(hero, "posY") + num(hero, "boundTop");
        assertTrue("stopped below the wall: " + top, top >= 112 && top < 118);
        assertTrue("camera follows", num(scene, "cameraY") < camY);
        Host.press('1');                                         // sneak: the fast walk, 9 px a tick
        Class<?> guard = Host.type("app.extend.game.GuardActor2");
        assertTrue((Boolean) Host.get(guard, "sneaking"));
        Host.hold('8');
        assertTrue(Host.await(() -> num(hero, "velY") == 0x2400, 2));
        Host.release('8');
        Host.press('1');
        assertFalse((Boolean) Host.get(guard, "sneaking"));
        Host.shot("explore");
        assertTrue("place name drawn", Host.await(() -> {         // its black glyphs, top centre, in a whole frame
            int dark = 0;
            for (int x = 120; x < 200; x++) {
                for (int y = 0; y < 16; y++) {
                    dark += Host.rgb(x, y) == 0 ? 1 : 0;
                }
            }
            return dark > 20;
        }, 3));
    }

    @Test
    public void talkAndExamineRunTheirScriptScenes() throws Exception {
        newStory();
        assertTrue("the chapter text opens the story", Host.await(() -> num(player, "commandType") == 30, 3));
        int scroll = num(Host.type("rpg.basic.gameUtil.GraphicsUtil"), "textScroll");
        assertTrue("from its first line, in its 80 px box: " + scroll, scroll < 80);
        Thread.sleep(500);
        assertTrue("it scrolls", num(Host.type("rpg.basic.gameUtil.GraphicsUtil"), "textScroll") > scroll);
        Host.page(player, () -> num(player, "commandType") == 0);
        assertEquals("我", Host.get(player, "speakerName"));
        Host.page(player, () -> num(player, "commandType") == 1); // the info banner
        Host.shot("talk-banner");
        Host.page(player, InGameTest::done);
        assertEquals("story value set", 1, num(Host.type("app.extend.game.GameFlow"), "gameMode"));

        holdUntilStopped('6', "posX");                           // to Xiaolin, select: her conversation
        Host.press('5');
        assertEquals(1, num(player, "sceneIndex"));
        assertEquals("小林", Host.get(player, "speakerName"));
        assertTrue("portrait slides in", Host.await(() -> num(scene, "effectLeftX") == 80, 3));
        Host.shot("talk-dialogue");
        Host.page(player, () -> num(player, "lineIndex") == 1);  // her long line: select turns its page
        final Object dialog = Host.get(player, "dialog");
        assertTrue(num(dialog, "pageCount") > 1);
        pressUntil('5', () -> num(dialog, "pageIndex") == 1);
        assertEquals(1, num(player, "lineIndex"));
        Host.page(player, () -> num(player, "lineIndex") == 2);  // 我 answers: hers slides out, mine in from the right
        assertTrue(Host.await(() -> num(scene, "effectLeftX") == -100 && num(scene, "effectRightX") == 240, 3));
        Host.page(player, () -> Host.get(player, "options") != null);
        Host.shot("talk-options");
        Host.press('8');
        Host.press('5');                                         // 先不问了
        assertEquals(12, num(player, "lineIndex"));
        Host.page(player, InGameTest::done);
        Host.press('5');                                         // again, and 问他看到了什么
        Host.page(player, () -> Host.get(player, "options") != null);
        Host.press('5');
        assertEquals(4, num(player, "lineIndex"));
        Host.page(player, InGameTest::done);
        Object flags = Host.get(player, "puzzleData");
        boolean[] clues = (boolean[]) Host.get(flags.getClass(), "visited");
        boolean[] items = (boolean[]) Host.get(flags.getClass(), "marked");
        assertTrue("clues and items given", clues[6] && clues[7] && items[0] && items[1]);

        Object xiaolin = Host.call(player, "findNpc", 2);        // her next conversation moves her and the camera
        int y0 = pos(xiaolin, "posY");
        Class<?> campus = Host.type("app.extend.game.CampusScene");
        assertTrue(num(campus, "musicIndex") != 3);
        Host.press('5');
        assertEquals(2, num(player, "sceneIndex"));
        assertTrue("the music changes", Host.await(() -> num(campus, "musicIndex") == 3, 3));
        Host.page(player, () -> num(player, "commandType") == 12);
        assertTrue(Host.await(() -> pos(xiaolin, "posY") > y0 + 40 && num(scene, "cameraX") > 0, 5));
        Host.shot("talk-walk");
        Host.page(player, InGameTest::done);
        assertTrue(clues[8]);

        Host.hold('8');                                          // the east door, a hotspot: its menu, then scene 12
        Host.await(() -> pos(hero, "posY") >= 184, 3);
        Host.release('8');
        Host.hold('6');
        Host.await(() -> pos(hero, "posX") >= 444, 8);
        Host.release('6');
        Host.press('5');
        Thread.sleep(300);
        assertNotNull("the door's choices show", Host.get(player, "options"));
        Host.shot("talk-door");
        Host.press('5');                                         // 化学教师办公室
        waitForScene(12);
        assertEquals(3 * 16 + 8, pos(hero, "posX"));
    }

    @Test
    public void tabMenuShowsCluesItemsLogAndAbilitiesAndEquips() throws Exception {
        freePlay();
        play(0, 3, 0);                                           // the blackboard: a clue, log, archive and abilities
        play(0, 1, 4);                                           // Xiaolin's two clues and two items
        play(0, 4, 0);                                           // the cabinet: the flashlight
        Class<?> screen = Host.type("app.extend.gameUI.Screen");
        Host.press(-7);
        assertEquals(9, num(scene, "spareInt"));
        assertEquals(0, num(screen, "currentIndex"));
        Object reel = Host.call(Host.type("game.basic.puzzle.ReelView"), "getInstance");
        assertEquals("[粉笔灰, 白色脚印, 值日表]", Arrays.toString((String[]) Host.get(reel, "titles")));
        Host.press('8');
        assertEquals("从后门一直走到讲台的白色脚印。", String.join("", (String[]) Host.get(reel, "wrappedLines")));
        Host.shot("menu-clues");
        Host.press('6');
        assertEquals(1, num(screen, "currentIndex"));
        Object list = Host.call(Host.type("game.basic.puzzle.PuzzleScreen"), "getInstance");
        assertEquals("[旧钥匙, 粉笔盒, 手电筒]", Arrays.toString((String[]) Host.get(list, "itemNames")));
        Host.press('8');
        Host.press('8');
        Host.press('5');                                         // the flashlight, in a classroom
        Object dialog = Host.get(Host.type("pzg.extend.gameUtil.TextDialog"), "instance");
        assertEquals("当前不能装备", ((String[]) Host.get(dialog, "wrappedLines"))[0]);
        Host.shot("menu-refused");
        Host.press('5');
        Host.press('6');
        assertEquals(2, num(screen, "currentIndex"));
        assertEquals(2, ((Vector<?>) Host.get(Host.type("app.extend.gameUI.MessageListPanel"), "allMessages")).size());
        Host.shot("menu-log");
        Host.press('6');
        assertEquals(3, num(screen, "currentIndex"));
        assertEquals(2, ((Vector<?>) Host.get(Host.type("app.extend.gameUI.AbilityPanel"), "titleList")).size());
        Host.shot("menu-abilities");
        Host.press('4');
        assertEquals(2, num(screen, "currentIndex"));
        Host.press(-7);
        assertEquals(0, num(scene, "spareInt"));

        Host.call(scene, "enterScene", 50, 2, 16);               // outdoors the flashlight can be equipped
        waitForScene(50);
        Host.press(-7);
        Host.press('6');
        Host.press('8');
        Host.press('8');
        Host.press('5');
        assertNotNull("装备/卸下 asked", Host.get(Host.call(Host.type("app.extend.gameUI.EquipPanel"), "getInstance"), "choiceDialog"));
        Host.shot("menu-equip");
        Host.press('5');                                         // 装备
        assertEquals(3, num(list, "selected"));
        Host.press(-7);
        assertEquals(0, num(scene, "spareInt"));
        Thread.sleep(300);
        Host.shot("menu-equipped");
    }

    @Test
    public void presentingEvidenceBranchesAndZeroConfidenceIsDefeat() throws Exception {
        freePlay();
        play(0, 1, 4);                                           // clues 6 and 7
        Host.call(scene, "enterScene", 12, 25, 5);               // the office, on the item-grid hotspot
        waitForScene(12);
        Host.press('5');                                         // the grid: the flour bag is at row 1, column 1
        assertTrue((Boolean) Host.get(scene, "puzzleActive"));
        Host.press('8');
        Host.press('6');
        Host.press('5');
        pressUntil('5', () -> num(scene, "spareInt") == 0);      // its text closes: the clue is taken
        Object flags = Host.get(player, "puzzleData");
        boolean[] clues = (boolean[]) Host.get(flags.getClass(), "visited");
        assertTrue(clues[9]);
        pressUntil('5', () -> Host.get(scene, "dialogBox") == null);
        Host.press(-7);                                          // leave the grid and walk to Mr Wang
        assertFalse((Boolean) Host.get(scene, "puzzleActive"));
        Host.hold('8');
        Host.await(() -> pos(hero, "posY") >= 152, 5);
        Host.release('8');
        holdUntilStopped('4', "posX");

        Class<?> sp = player.getClass();
        Host.press('5');                                         // his question: 9 opens the clue tab
        Host.page(player, () -> num(player, "lineIndex") == 2);
        Host.press('9');
        assertTrue(Host.await(() -> num(scene, "spareInt") == 9, 3));
        Thread.sleep(200);
        Host.shot("evidence-clues");
        Host.press('5');                                         // row 0, 粉笔灰: wrong
        assertEquals(2, num(player, "sceneIndex"));
        Host.page(player, InGameTest::done);
        assertEquals("confidence costs one", 9, num(sp, "energy"));
        Host.press('5');
        Host.page(player, () -> num(player, "lineIndex") == 2);
        Host.press('9');
        assertTrue(Host.await(() -> num(scene, "spareInt") == 9, 3));
        Host.press('8');
        Host.press('8');
        Host.press('5');                                         // row 2, 一小袋面粉: right
        assertEquals(1, num(player, "sceneIndex"));
        Host.page(player, InGameTest::done);
        assertTrue(clues[10]);

        Host.call(player, "startScene", 1, 7, 0);                // his question for an item opens the item tab
        Host.page(player, () -> num(scene, "spareInt") == 9);
        assertEquals(1, num(Host.type("app.extend.gameUI.Screen"), "currentIndex"));
        Host.press('5');                                         // row 0, 旧钥匙: right
        assertEquals(8, num(player, "sceneIndex"));
        Host.page(player, InGameTest::done);

        Host.press('5');                                         // next, 显示线索 opens the tab itself
        Host.page(player, () -> num(scene, "spareInt") == 9);
        Host.set(sp, "energy", 1);
        Host.press('5');                                         // wrong again, at one point of confidence
        assertEquals(10, num(player, "sceneIndex"));
        Host.page(player, () -> num(scene, "spareInt") == 101);
        assertEquals(0, num(sp, "energy"));
        Host.shot("evidence-retry");
        Host.page(player, () -> num(Host.get(game, "gameMenu"), "state") == 7); // 失败了… closes onto the defeat screen
        Host.shot("evidence-defeat");
    }

    @Test
    public void reasoningPairsTwoCluesOrSaysTheyDoNotConnect() throws Exception {
        freePlay();
        play(1, 5, 0);                                           // Mr Wang's answer leaves three reasoning entries
        assertTrue("reasoning hint", Host.await(() -> (Boolean) Host.get(player, "paused"), 3));
        Host.press('9');
        assertEquals(11, num(scene, "spareInt"));
        Host.press('5');
        Host.press('8');
        Host.press('8');
        Host.press('5');
        Host.press('5');                                         // 白色的脚印 with 今天的值日生
        Object dialog = Host.get(Host.type("pzg.extend.gameUtil.TextDialog"), "instance");
        assertEquals("这个好像没什么联系吧", ((String[]) Host.get(dialog, "wrappedLines"))[0]);
        Host.shot("reasoning-no");
        Host.press('5');
        Host.press(-6);                                          // drop the second, take 化学室的面粉 instead
        Host.press('2');
        Host.press('5');
        Host.press('5');
        assertEquals("推理成功", ((String[]) Host.get(dialog, "wrappedLines"))[0]);
        assertEquals("[今天的值日生]", Host.get(Host.type("app.extend.gameUI.ReasoningPanel"), "entries").toString());
        Host.shot("reasoning-yes");
        Host.press('5');
        assertEquals(0, num(scene, "spareInt"));
        assertEquals(6, num(player, "sceneIndex"));              // script (1,6,0)
        Host.page(player, InGameTest::done);
        boolean[] clues = (boolean[]) Host.get(Host.get(player, "puzzleData").getClass(), "visited");
        assertTrue(clues[12]);
    }

    /**
     * IF语句: the first enabled group decides; true goes on, false ends the scene or resumes after
     * the else line, and a line with no group enabled counts as false instead of stalling. Run at the
     * title menu, where no scene updates the script player.
     */
    @Test
    public void ifLinesGoOnJumpOrEnd() throws Exception {
        Host.toTitleMenu();
        player = Host.call(Host.type("game.basic.puzzle.ScriptPlayer"), "getInstance");
        Host.call(player, "loadScene");                          // group 0 scene 0: six lines
        Object flags = Host.get(player, "puzzleData");
        ((boolean[]) Host.get(flags.getClass(), "visited"))[6] = true;
        String none = "0，0，0，0，0，0，0，";
        String[][] cases = {
            // line, then waiting / sceneDone / lineIndex after it
            {"IF语句：" + none + none + "1，1，6，0，0，0，0，0，0，0", "true false 0"},     // clue 6 held
            {"IF语句：" + none + none + "1，1，7，0，0，0，0，0，0，0", "false true 0"},     // clue 7 not held: ends
            {"IF语句：" + none + none + "1，1，7，0，0，0，0，1，0，2", "true false 2"},     // else: resumes after line 2
            {"IF语句：" + none + none + none + "0，0，0", "false true 0"},                   // nothing enabled: ends
            {"IF语句：1，1，5，0，0，0，0，" + none + none + "0，0，0", "false true 0"},     // story value 0 == 5: no
            {"IF语句：" + none + "1，3，0，0，0，0，0，" + none + "0，0，0", "true false 0"}, // item 0 not held
        };
        for (String[] c : cases) {
            Host.set(player, "sceneDone", false);
            Host.set(player, "waiting", false);
            Host.set(player, "lineIndex", 0);
            Host.call(player, "parseLine", c[0]);
            Host.call(player, "executeCommand");
            assertEquals(c[0], c[1], Host.get(player, "waiting") + " " + Host.get(player, "sceneDone") + " " + Host.get(player, "lineIndex"));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Plays from the title menu into a new story (新的故事, cutscene skipped) until scene 1 runs. */
    private static void newStory() throws Exception {
        Host.toTitleMenu();
        Host.toNewStory();
        waitForScene(1);
    }

    /** A new story past its opening script, the player out of the start area and touching nothing. */
    private static void freePlay() throws Exception {
        newStory();
        Host.page(player, InGameTest::done);
        holdUntilStopped('2', "posY");
    }

    private static void waitForScene(final int id) throws Exception {
        final Class<?> flow = Host.type("app.extend.game.GameFlow");
        game = Host.call(flow, "getInstance");
        Host.check("scene " + id, () -> num(game, "state") == 2 && num(Host.type("rpg.basic.scene.MapScene"), "sceneId") == id
                && num(Host.get(flow, "sceneManager"), "spareInt") == 0, 30);
        scene = Host.get(flow, "sceneManager");
        player = Host.get(scene, "puzzleController");
        hero = Host.get(scene, "hoverActor");
    }

    /** Starts a story script scene and pages it to its end. */
    private static void play(int group, int index, int line) throws Exception {
        Host.call(player, "startScene", group, index, line);
        Host.page(player, InGameTest::done);
    }

    private static void pressUntil(int key, Host.Condition condition) throws Exception {
        for (int i = 0; i < 60 && !condition.holds(); i++) {
            Host.press(key);
        }
        assertTrue(condition.holds());
    }

    private static void holdUntilStopped(int key, String field) throws Exception {
        Host.hold(key);
        int last;
        do {
            last = num(hero, field);
            Thread.sleep(300);
        } while (num(hero, field) != last);
        Host.release(key);
        Thread.sleep(150);
    }

    private static boolean done() throws Exception {
        return (Boolean) Host.get(player, "sceneDone");
    }

    private static int pos(Object actor, String field) throws Exception {
        return num(actor, field) >> 10;
    }

    private static int num(Object target, String field) throws Exception {
        return ((Number) Host.get(target, field)).intValue();
    }
}
