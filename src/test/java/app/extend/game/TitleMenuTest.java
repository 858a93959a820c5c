/*
 * Drives the running MIDlet through the title menu with simulated key presses, and reads the
 * game's private state through Host's reflection helpers to check which screen, flow state, music
 * track and volume each entry leads to. Each test starts on the title menu reached in the @Before
 * method. Each test ends by destroying the MIDlet and stopping music, so the next test's frame
 * loop runs alone. Waits poll with Host.check: awaitScreen needs both the title screen's state and
 * a flow state of 0, while awaitFlow watches the flow state alone.
 */
package app.extend.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import emu.Host;

/**
 * The title menu's entries and the screens around it, played through the running MIDlet. Menu
 * entries: 0 new story, 1 load, 2 more games, 3 sound, 4 help, 5 about, 6 quit.
 */
public class TitleMenuTest {

    /**
     * The title screen object from Host.toTitleMenu, reassigned before every test and read only by
     * reflection.
     */
    private Object screen;

    @Before
    public void toTitleMenu() throws Exception {
        screen = Host.toTitleMenu();
    }

    /** Ends the test's MIDlet as the host ends one, so its frame loop stops before the next starts. */
    @After
    public void endMidlet() throws Exception {
        MIDletContext context = MIDletBridge.getMIDletContext((MIDlet) midlet());
        // The null check lets teardown go on when no context is found for the MIDlet.
        if (context != null) {
            context.getMIDletAccess().destroyApp(true);
        }
        // Music is stopped apart from destroyApp, so no track carries into the next test.
        Host.call(Host.type("rpg.basic.gameUtil.GraphicsUtil"), "stopMusic");
    }

    @Test
    public void newStoryWithoutSavePlaysOpeningThenTipThenScene1() throws Exception {
        // With no save, selecting new story goes straight to the opening (screen state 21) with
        // music track 1.
        Host.press('5');
        awaitScreen(21);
        assertEquals(1, music());
        shot("new-story-opening");
        // The right soft key (-7) skips the opening to the tip screen, state 4; the flow then
        // reaches state 2 in map scene 1.
        Host.press(-7);
        awaitScreen(4);
        shot("new-story-tip");
        awaitFlow(2);
        assertEquals(1, Host.get(Host.type("rpg.basic.scene.MapScene"), "sceneId"));
        shot("new-story-scene1");
    }

    @Test
    public void withASaveNewStoryAsksYesLoadsTheSlotNoStartsAfresh() throws Exception {
        Host.toNewStory();
        int start = playerX();
        // Holding '6' for a second moves the player, so the saved x differs from the start; the
        // later equality then proves the slot was loaded rather than a fresh start.
        Host.hold('6');
        Thread.sleep(1000);
        Host.release('6');
        int saved = playerX();
        assertNotEquals(start, saved);
        saveSlot0AndReturnToTitle();
        // Now that slot 0 holds a save, new story asks a question first, and '5' answers yes.
        Host.press('5');
        assertEquals("是否读取存档", Host.get(Host.get(screen, "dialog"), "title"));
        shot("new-story-load-question");
        Host.press('5');
        awaitScreen(19);
        shot("load-slots");
        // the empty second slot takes the key and nothing else
        Host.press('8');
        Host.press('5');
        Thread.sleep(300);
        assertEquals(19, screenState());
        assertEquals(0, flowState());
        // '2' moves back up to the first slot, which holds the save; loading it passes through the
        // tip to play with the saved x.
        Host.press('2');
        Host.press('5');
        awaitScreen(4);
        awaitFlow(2);
        assertEquals(saved, playerX());
        // Back on the title menu, the other answer is tried: '8' moves the dialog to it, and the
        // new story then starts afresh at the opening.
        Host.call(flow(), "openMenuScreen", 3);
        awaitScreen(3);
        Host.press('5');
        Host.press('8');
        Host.press('5');
        awaitScreen(21);
    }

    @Test
    public void loadEntryAndDefeatScreenOpenTheSlotsAndGoBack() throws Exception {
        Host.toNewStory();
        // as ScriptPlayer does when the player loses
        Host.call(flow(), "openMenuScreen", 7);
        awaitScreen(7);
        shot("defeat");
        // From the defeat screen the right soft key goes to the title menu (state 3), where the
        // load entry opens the slot list (19), and the right soft key leaves that again.
        Host.press(-7);
        awaitScreen(3);
        choose(1);
        awaitScreen(19);
        Host.press(-7);
        awaitScreen(3);
        Host.call(flow(), "openMenuScreen", 7);
        awaitScreen(7);
        // The left soft key on the defeat screen opens the slot list directly.
        Host.press(-6);
        awaitScreen(19);
    }

    @Test
    public void soundLevelGoesFrom0To5AndTheMusicFollows() throws Exception {
        choose(3);
        awaitScreen(12);
        // Three presses of '4' bring the level down to 0 from where it starts, and at 0 nothing
        // plays (-1).
        for (int i = 0; i < 3; i++) {
            Host.press('4');
        }
        assertEquals(0, Host.get(screen, "volumeLevel"));
        assertEquals(-1, music());
        // One step up to level 1 restarts the title music, track 6.
        Host.press('6');
        assertEquals(6, music());
        // Six more steps from 1 would reach 7, but the level stops at 5, where the player's volume
        // is 100.
        for (int i = 0; i < 6; i++) {
            Host.press('6');
        }
        assertEquals(5, Host.get(screen, "volumeLevel"));
        assertEquals(100, Host.get(soundPlayer(), "volume"));
        shot("sound");
        Host.press(-7);
        awaitScreen(3);
    }

    @Test
    public void helpAndAboutShowTheirPagesAndTurnThem() throws Exception {
        choose(4);
        awaitScreen(9);
        String help = (String) Host.get(screen, "pageText");
        // pageInfo is a static array whose element 1 is how far one '6' moves pageIndex: from 0 it
        // lands on exactly that value, and '4' takes it back to 0.
        int perPage = ((int[]) Host.get(Host.type("app.extend.game.GameScreen"), "pageInfo"))[1];
        shot("help");
        Host.press('6');
        assertEquals(perPage, Host.get(screen, "pageIndex"));
        shot("help-page2");
        Host.press('4');
        assertEquals(0, Host.get(screen, "pageIndex"));
        Host.press(-7);
        awaitScreen(3);
        choose(5);
        awaitScreen(10);
        // The about page must show text other than help's, so the two states do not share one
        // page.
        assertFalse(help.equals(Host.get(screen, "pageText")));
        shot("about");
        Host.press(-7);
        awaitScreen(3);
    }

    @Test
    public void moreGamesLeftSoftOpensTheAddressRightSoftReturns() throws Exception {
        // Cleared so the list holds only this test's requests; the left soft key must leave
        // exactly one.
        Host.requests.clear();
        choose(2);
        awaitScreen(29);
        shot("more-games");
        Host.press(-6);
        awaitScreen(3);
        assertEquals(Arrays.asList("http://portal.example/go"), Host.requests);
        choose(2);
        awaitScreen(29);
        // The second visit leaves by the right soft key, and the title music is still track 6
        // afterwards.
        Host.press(-7);
        awaitScreen(3);
        assertEquals(6, music());
    }

    @Test
    public void quitNoReturnsToTheMenuYesEndsTheMidlet() throws Exception {
        choose(6);
        awaitScreen(13);
        shot("quit-confirm");
        // Right soft answers no (back to state 3), left soft answers yes (state 28).
        Host.press(-7);
        awaitScreen(3);
        assertEquals(6, music());
        choose(6);
        awaitScreen(13);
        Host.press(-6);
        awaitScreen(28);
        shot("quit-closing");
        // The MIDlet and its handler are captured before it ends, so the condition can compare
        // them once the emulator has moved on.
        final Object midlet = midlet();
        final Object handler = Host.get(midlet, "handler");
        // the key is not released: the emulator has gone on to its launcher, which has no display
        Host.hold(-7);
        // Passes when the handler's loop field is cleared and the bridge's current MIDlet is
        // another one, within a limit of 5.
        Host.check("the MIDlet ends", new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.get(handler, "loop") == null && MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5);
    }

    @Test
    public void pausedByTheHostShowsPauseAndRightSoftResumesPlayAndMusic() throws Exception {
        Host.toNewStory();
        int track = music();
        // Pausing from the host stops the music; starting again shows the pause screen (flow state
        // 3), and the right soft key gives back play and the same track.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(-1, music());
        MIDletBridge.getMIDletAccess().startApp();
        awaitFlow(3);
        shot("pause");
        Host.press(-7);
        awaitFlow(2);
        assertEquals(track, music());
        shot("pause-resumed");
    }

    /** Lets the screen show the state reached (a few frames) before taking its picture. */
    private static void shot(String name) throws Exception {
        // 400 ms lets the new state draw for a few frames.
        Thread.sleep(400);
        Host.shot(name);
    }


    private void saveSlot0AndReturnToTitle() throws Exception {
        // Writes slot 0 directly, without the in-game menu, then opens the title menu screen (3)
        // from play.
        Host.call(Host.type("app.extend.game.SaveManager"), "saveSlot", 0);
        Host.call(flow(), "openMenuScreen", 3);
        awaitScreen(3);
    }

    /** Moves the menu to the entry with the right arrow and selects it. */
    private void choose(int entry) throws Exception {
        // The loop has no limit, so the entry must be one the menu reaches by stepping right.
        while ((Integer) Host.get(screen, "menuIndex") != entry) {
            Host.press('6');
        }
        Host.press('5');
    }

    private Object midlet() throws Exception {
        return Host.get(Host.type("app.extend.game.GameFlow"), "midlet");
    }

    private static Object flow() throws Exception {
        return Host.get(Host.type("app.extend.game.GameFlow"), "instance");
    }

    private int screenState() throws Exception {
        return (Integer) Host.get(screen, "state");
    }

    private static int flowState() throws Exception {
        // The flow state is a byte field, widened here to int.
        return (Byte) Host.get(flow(), "state");
    }

    /** Where the player's actor stands across the scene. */
    private static int playerX() throws Exception {
        Object scene = Host.get(Host.type("app.extend.game.GameFlow"), "sceneManager");
        // The hover actor of the static scene manager is the player's actor.
        return (Integer) Host.get(Host.call(scene, "getHoverActor"), "posX");
    }

    private static Object soundPlayer() throws Exception {
        return Host.get(Host.type("rpg.basic.gameUtil.GraphicsUtil"), "sound");
    }

    /** The music index the sound player is playing, -1 for none. */
    private static int music() throws Exception {
        return (Integer) Host.get(soundPlayer(), "currentIndex");
    }

    private void awaitScreen(final int state) throws Exception {
        Host.check("title screen state " + state, new Host.Condition() {
            public boolean holds() throws Exception {
                // The flow must also be in state 0, so a screen state left over while the flow is
                // elsewhere does not satisfy the wait.
                return screenState() == state && flowState() == 0;
            }
        }, 10);
    }

    private static void awaitFlow(final int state) throws Exception {
        Host.check("flow state " + state, new Host.Condition() {
            public boolean holds() throws Exception {
                // Its limit of 30 is three times that of awaitScreen.
                return flowState() == state;
            }
        }, 30);
    }
}
