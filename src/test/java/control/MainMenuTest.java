/*
 * Drives the main menu with soft keys and arrows, checking that the highlight wraps, that each
 * entry opens its screen and goes back, and that the last entry ends the game. From the index
 * checks, entries 2 to 5 are help, sound, about and exit, and the highlight keeps its place after
 * each screen is closed with -7.
 */
package control;

import static org.junit.Assert.*;

import org.junit.Test;

import ui.menu.MainMenu;

public class MainMenuTest
{

    @Test
    public void entriesWrapAndOpenHelpAboutSoundAndExit() throws Exception
    {
        MainMenu menu = GameBoot.toMainMenu();
        // From index 0, -1 wraps to 5, which shows the menu has six entries; -2 then wraps back to
        // 0.
        GameBoot.press(-1);
        assertEquals("up from the first entry wraps to exit", 5, MainMenu.menuIndex);
        GameBoot.press(-2);
        assertEquals(0, MainMenu.menuIndex);

        GameBoot.press(-2);
        GameBoot.press(-2);
        GameBoot.press(-5);
        // Two moves down put the highlight on index 2, so help is state 3, and -7 returns to the
        // menu list, state 6.
        assertEquals("help", 3, GameBoot.state(menu));
        GameBoot.press(-7);
        assertEquals(6, GameBoot.state(menu));

        GameBoot.press(-2);
        GameBoot.press(-5);
        assertEquals("sound", 2, GameBoot.state(menu));
        GameBoot.press(-5);
        // Music starts off after boot, so the first select on the sound screen turns it on and the
        // second turns it off.
        assertTrue(GameConfig.musicOn);
        GameBoot.press(-5);
        assertFalse(GameConfig.musicOn);
        GameBoot.press(-7);

        GameBoot.press(-2);
        GameBoot.press(-5);
        assertEquals("about", 8, GameBoot.state(menu));
        GameBoot.press(-7);
        assertEquals(6, GameBoot.state(menu));

        GameBoot.press(-2);
        // The handler is called directly because the exit stops the loop, and the test then waits
        // up to 5 s for the MIDlet context to go.
        GameBoot.call("keyPressed", -5);
        assertFalse("exit stops the game loop", ((Boolean)GameBoot.get(GameBoot.canvas, "looping")).booleanValue());
        GameBoot.waitUntil(() -> org.microemu.MIDletBridge.getMIDletContext(GameBoot.midlet) == null, 5000);
    }
}
