package app.extend.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emu.Host;

/** The MIDlet starts in the headless host and reaches the title menu. */
public class StartTest {

    @Test
    public void logoSoundPromptThenIntroThenTitleMenu() throws Exception {
        Object screen = Host.toTitleMenu();
        Host.shot("title-menu");
        // the prompt's left soft key turned the sound on, and the menu plays its music
        assertTrue((Integer) Host.get(screen, "volumeLevel") > 0);
        assertEquals(6, Host.get(Host.type("app.extend.game.CampusScene"), "musicIndex"));
    }
}
