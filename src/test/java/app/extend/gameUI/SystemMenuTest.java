/*
 * Tests the in-play system menu by reaching free play anew in each test. freePlay gets there from
 * the title menu: it starts a new story, caches the flow, campus scene and panel menu, and pages
 * through the first script. openItem then opens the menu with the left soft key and steps down to
 * an entry. Host reads and sets private fields by reflection, and waitFor polls one field until it
 * equals an expected value or is null. The save test restarts the MIDlet while keeping its record
 * stores, then fetches the singletons again, because the cached objects belong to the ended run.
 */
package app.extend.gameUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emu.Host;

/**
 * The system menu (GameMenuScreen) that the left soft key opens in free play: its seven entries,
 * played through the running MIDlet, and a saved game that loads back after the MIDlet restarts.
 */
public class SystemMenuTest {

    /**
     * Each test sets all four through freePlay, and the restart test sets screen, flow and campus
     * again.
     */
    private Object screen; // GameScreen
    private Object flow; // GameFlow
    private Object campus; // CampusScene
    private Object menu; // GameMenuScreen

    @Test
    public void leftSoftKeyOpensTheMenuAndContinueGoesBackToPlay() throws Exception {
        freePlay();
        Object player = Host.call(campus, "getHoverActor");
        Object x = Host.get(player, "posX");
        Host.press(-6);
        // The campus scene's spareInt reads 10 while the menu is open and 0 back in play.
        waitFor("system menu open", 10, campus, "spareInt");
        Host.shot("system-menu");
        Host.press('5'); // 继续游戏
        waitFor("back in play", 0, campus, "spareInt");
        // An unchanged x shows that continue returned to play without the key moving the player.
        assertEquals(x, Host.get(player, "posX"));
    }

    @Test
    public void soundStepsTheVolumeAsTheTitleScreenDoesAndTurnsSoundOffAtZero() throws Exception {
        freePlay();
        openItem(1);
        // Reads the same GameScreen field the title menu's sound entry steps.
        int level = (Integer) Host.get(screen, "volumeLevel");
        Host.press('6');
        waitFor("louder", level + 1, screen, "volumeLevel");
        Host.shot("system-menu-sound");
        // From level+1, level+1 presses of '4' land exactly on 0: from 3, the press of '6' gives
        // 4, and four presses bring it back to 0.
        for (int i = 0; i <= level; i++) {
            Host.press('4');
        }
        waitFor("silent", 0, screen, "volumeLevel");
        // At level 0, isSoundOn reports false.
        assertFalse((Boolean) Host.call(Host.type("rpg.basic.gameUtil.GraphicsUtil"), "isSoundOn"));
        Host.press(-7);
        waitFor("back to the list", false, menu, "inSubmenu");
    }

    @Test
    public void helpShowsItsPagesAndTurnsThem() throws Exception {
        freePlay();
        openItem(2);
        assertEquals("帮助", Host.get(screen, "pageTitle"));
        Host.shot("system-menu-help");
        Host.press('6');
        // Element 1 of pageInfo is how far one '6' moves pageIndex.
        waitFor("page 2", ((int[]) Host.get(screen, "pageInfo"))[1], screen, "pageIndex");
        Host.press(-7);
        waitFor("back to the list", false, menu, "inSubmenu");
    }

    @Test
    public void saveAsksOnAnEmptyAndAUsedSlotAndIsRefusedInActionScenes() throws Exception {
        freePlay();
        openItem(3);
        // The first slot is empty, so selecting it asks one question, and yes writes slot 0;
        // selecting it again asks whether to overwrite, and '8' moves the dialog to no.
        Host.press('5');
        assertEquals("是否存档？", Host.get(Host.get(menu, "dialog"), "title"));
        Host.press('5'); // 是
        assertTrue((Boolean) Host.call(Host.type("app.extend.game.SaveManager"), "slotExists", 0));
        Host.press('5');
        assertEquals("是否覆盖存档？", Host.get(Host.get(menu, "dialog"), "title"));
        Host.press('8');
        Host.press('5'); // 否
        waitFor("dialog closed", null, menu, "dialog");
        // a room scene, by the scene id test CampusScene.isNormalScene makes
        Host.set(Host.type("rpg.basic.scene.MapScene"), "sceneId", 25);
        Host.press('5');
        // A refusal comes as a popup, with no dialog, and the popup's first wrapped line carries
        // the message.
        Host.check("refused", () -> Host.get(menu, "popup") != null, 3);
        assertEquals("动作关，不能存档", ((String[]) Host.get(Host.get(menu, "popup"), "wrappedLines"))[0]);
        assertNull(Host.get(menu, "dialog"));
        Host.shot("system-menu-save-refused");
    }

    @Test
    public void aSavedGameLoadsBackAfterTheMidletRestarts() throws Exception {
        freePlay();
        // story progress as the script leaves it: a clue, an item, an actor's state in this scene,
        // the scene's music, an hour of play (the equipped item is saved too, but entering a
        // normal scene, the only kind that saves, unequips it: CampusScene.onSceneLoaded)
        Object data = Host.get(Host.get(campus, "puzzleController"), "puzzleData");
        Host.call(data, "markVisited", 3);
        Host.call(data, "markMarked", 2);
        Object actor = otherActor();
        Host.call(actor, "setExtra", 1, 40960, 81920);
        // Stores the actor's extra data under its id, where the loaded game is later checked.
        Host.call(Host.type("pzg.extend.gameUtil.CellStore"), "put", Host.get(actor, "id"), Host.call(actor, "getExtra"));
        Host.set(Host.type("app.extend.game.CampusScene"), "musicIndex", 3);
        Host.call(Host.type("rpg.basic.gameUtil.GraphicsUtil"), "playMusic", 3, -1);
        // One hour and two minutes: the slot list later shows hours 1 and minutes 2, and the
        // restored bytes are {1, 2}.
        Host.call(flow, "setPlayTime", new int[] {1, 2});
        // The player moves, then stands for 600 ms before the position is taken, so the saved and
        // captured positions match.
        Host.hold('6');
        Thread.sleep(600);
        Host.release('6');
        Thread.sleep(600);
        Object player = Host.call(campus, "getHoverActor");
        Object[] before = {Host.get(player, "posX"), Host.get(player, "posY"), Host.get(Host.type("app.extend.game.GameFlow"), "gameMode")};

        openItem(3);
        // '8' picks the second slot (index 1), '5' selects it, and the next '5' answers the save
        // question.
        Host.press('8');
        Host.press('5');
        Host.press('5'); // 是: slot 2
        assertTrue((Boolean) Host.call(Host.type("app.extend.game.SaveManager"), "slotExists", 1));
        // the MIDlet restarted (Host.start ends the running one), keeping its record stores
        Host.keepRecords = true;
        try {
            screen = Host.toTitleMenu();
        } finally {
            // Reset in finally, so later tests start without the kept records even if the restart
            // fails.
            Host.keepRecords = false;
        }
        // After the restart the old flow and scene objects belong to the ended run, so both are
        // fetched anew.
        flow = Host.call(Host.type("app.extend.game.GameFlow"), "getInstance");
        campus = Host.call(Host.type("app.extend.game.CampusScene"), "getInstance");
        Host.press('6'); // 旧的回忆
        Host.press('5');
        waitFor("slot list", 19, screen, "state");
        Host.press('8');
        Host.shot("load-slots");
        Class<?> saves = Host.type("app.extend.game.SaveManager");
        // The slot list's static arrays are indexed by slot, and index 1 is the second slot saved
        // above.
        assertEquals(before[2], ((int[]) Host.get(saves, "gameModes"))[1]); // chapter
        assertEquals(1, ((int[]) Host.get(saves, "sceneIds"))[1]); // place
        assertEquals(1, ((int[]) Host.get(saves, "playHours"))[1]); // time 1:02
        assertEquals(2, ((int[]) Host.get(saves, "playMinutes"))[1]);
        Host.press('5');
        // The flow state is a byte, so the expected value must be a Byte for equals to match.
        waitFor("in play", (byte) 2, flow, "state");
        Thread.sleep(500);
        Host.shot("loaded");

        assertEquals(1, Host.get(Host.type("rpg.basic.scene.MapScene"), "sceneId"));
        player = Host.call(campus, "getHoverActor");
        assertArrayEquals(before, new Object[] {Host.get(player, "posX"), Host.get(player, "posY"),
                Host.get(Host.type("app.extend.game.GameFlow"), "gameMode")});
        data = Host.get(Host.get(campus, "puzzleController"), "puzzleData");
        assertTrue((Boolean) Host.call(data, "isVisited", 3));
        assertTrue((Boolean) Host.call(data, "isMarked", 2));
        // The actor's cell comes back with the index and coordinates given to setExtra before
        // saving.
        Object cell = Host.call(Host.type("pzg.extend.gameUtil.CellStore"), "get", 1, Host.get(actor, "id"));
        assertArrayEquals(new Object[] {1, 40960, 81920},
                new Object[] {Host.call(cell, "getIndex"), Host.call(cell, "getX"), Host.call(cell, "getY")});
        assertEquals(3, music());
        assertArrayEquals(new byte[] {1, 2}, (byte[]) Host.call(flow, "getPlayTimeBytes"));
    }

    @Test
    public void aGameLoadedAtTheCourierStepStillTakesKeys() throws Exception {
        freePlay();
        // story value 261 before its courier (a type-44 actor) is found, as a save made on that
        // step loads it: scene 1 has none
        Host.set(Host.type("app.extend.game.GameFlow"), "gameMode", 261);
        Host.press(-6);
        waitFor("system menu open", 10, campus, "spareInt");
    }

    @Test
    public void archiveListsRecordsOpensPagedTextAndBackCloses() throws Exception {
        freePlay();
        StringBuilder text = new StringBuilder();
        // Thirty repeats give text long enough to wrap into more than 12 lines.
        for (int i = 0; i < 30; i++) {
            text.append("旧校舍的楼梯在夜里多出了一级台阶。");
        }
        Host.call(menu, "addSave", "旧校舍的传说", text.toString()); // as the story script adds a record
        openItem(4);
        Host.shot("system-menu-archive");
        Host.press('5');
        waitFor("text open", true, menu, "inArchiveView");
        assertTrue(((String[]) Host.get(menu, "pageLines")).length > 12); // three pages or more
        Host.press('8');
        // One '8' moves the text by 6 lines, from offset 0 to 6, which is page index 1.
        waitFor("page 2", 6, menu, "pageOffset");
        assertEquals(1, Host.get(menu, "pageIndex"));
        Host.shot("system-menu-archive-text");
        // The first right soft key closes the text, and the second leaves the archive submenu.
        Host.press(-7);
        waitFor("text closed", false, menu, "inArchiveView");
        Host.press(-7);
        waitFor("back to the list", false, menu, "inSubmenu");
    }

    @Test
    public void returnToTitleAsksThenShowsTheTitleMenuWithItsMusic() throws Exception {
        freePlay();
        openItem(5);
        assertEquals("是否返回主菜单", Host.get(Host.get(menu, "dialog"), "title"));
        Host.press('5'); // 是
        // Yes returns to the title menu (state 3), with the flow at 0 and the title music, track
        // 6.
        waitFor("title menu", 3, screen, "state");
        assertEquals((byte) 0, Host.get(flow, "state"));
        assertEquals(6, music());
        Host.shot("system-menu-to-title");
    }

    @Test
    public void quitAsksAndNoGoesBackToTheGame() throws Exception {
        freePlay();
        openItem(6);
        waitFor("quit confirm", 13, screen, "state");
        Host.shot("system-menu-quit");
        // No returns to play (flow state 2) with the scene's track 1 still playing.
        Host.press(-7); // 否
        waitFor("back in the game", (byte) 2, flow, "state");
        assertEquals(1, music());
    }

    /** Title menu, 新的故事, the opening skipped with the right soft key, 5 through the first script. */
    private void freePlay() throws Exception {
        // Host.toTitleMenu starts a fresh MIDlet, so each test plays from a new game.
        screen = Host.toTitleMenu();
        flow = Host.call(Host.type("app.extend.game.GameFlow"), "getInstance");
        Host.toNewStory();
        campus = Host.call(Host.type("app.extend.game.CampusScene"), "getInstance");
        menu = Host.get(campus, "panelMenu");
        final Object script = Host.get(campus, "puzzleController");
        // Host.page advances the first script until its sceneDone field is true, leaving the
        // player in free play.
        Host.page(script, () -> (Boolean) Host.get(script, "sceneDone"));
    }

    /** Left soft key, down to the item, 5. */
    private void openItem(int item) throws Exception {
        Host.press(-6);
        waitFor("system menu open", 10, campus, "spareInt");
        for (int i = 0; i < item; i++) {
            Host.press('8');
        }
        Host.press('5');
    }

    private Object otherActor() throws Exception {
        Object player = Host.call(campus, "getHoverActor");
        // Returns the first non-null actor that is not the player; with none, the test fails with
        // a clear message.
        for (Object a : (Object[]) Host.get(campus, "activeActors")) {
            if (a != null && a != player) {
                return a;
            }
        }
        throw new AssertionError("no actor besides the player");
    }

    /** The music the sound player plays, -1 for none. */
    private static Object music() throws Exception {
        // Returned as Object, so assertEquals compares it with a boxed int.
        return Host.get(Host.get(Host.type("rpg.basic.gameUtil.GraphicsUtil"), "sound"), "currentIndex");
    }

    private static void waitFor(String what, Object expected, Object target, String field) throws Exception {
        Host.check(what + ": " + field + " " + expected, () -> {
            Object v = Host.get(target, field);
            // A null expected value is matched by identity and any other by equals, so the
            // expected value must share the field's boxed type: Integer 2 does not equal Byte 2.
            return expected == null ? v == null : expected.equals(v);
        }, 5);
    }
}
