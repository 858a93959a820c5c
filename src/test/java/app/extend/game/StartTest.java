package app.extend.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emu.Host;

/** The MIDlet starts in the headless host and reaches the title menu. */
public class StartTest {

    @Test
    public void logoSoundPromptThenIntroThenTitleMenu() throws Exception {
        Host.start(Host.MIDLET);
        final Object screen = Host.get(Host.call(Host.type("app.extend.game.GameFlow"), "getInstance"), "gameMenu");
        assertTrue("sound prompt", Host.await(new Host.Condition() {
            public boolean holds() throws Exception {
                Object logo = Host.get(screen, "logoAnim");
                return logo != null && (Integer) Host.get(logo, "state") == 2;
            }
        }, 20));
        Host.shot("logo-prompt");
        Host.press(-7);
        assertTrue("intro", awaitState(screen, 14, 30));
        assertTrue("intro captions done", Host.await(new Host.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) Host.get(screen, "introDone");
            }
        }, 20));
        Host.press('5');
        assertTrue("title menu", awaitState(screen, 3, 10));
        Host.shot("title-menu");
    }

    static boolean awaitState(final Object screen, final int state, double seconds) throws Exception {
        return Host.await(new Host.Condition() {
            public boolean holds() throws Exception {
                return (Integer) Host.get(screen, "state") == state;
            }
        }, seconds);
    }
}
