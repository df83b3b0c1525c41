/*
 * Boots through splash and intro to the main menu, then pauses with hideNotify and resumes with a
 * key. It checks that the resuming key does not move the menu, and that an intro resumed with
 * music off starts no music controller.
 */
package control;

import static org.junit.Assert.*;

import org.junit.Test;

import ui.menu.MainMenu;

public class StartTest
{

    @Test
    public void bootsThroughSplashAndIntroToTheMainMenuAndPausesAndResumes() throws Exception
    {
        MainMenu menu = GameBoot.toMainMenu();
        assertFalse("right soft key on the sound question turns music off", GameConfig.musicOn);
        assertEquals(6, GameBoot.state(menu));
        // The boot path reads a 240-pixel-wide screen.
        assertEquals(240, tools.ScreenMetrics.width);

        GameBoot.canvas.hideNotify();
        assertFalse(GameCanvas.running);
        assertFalse("the canvas asks for any key", GameCanvas.anyKeyPending);
        int index = MainMenu.menuIndex;
        // A down arrow while paused only resumes, so menuIndex is unchanged.
        GameBoot.press(-2);
        assertTrue(GameCanvas.running);
        assertEquals("the key that resumes is swallowed", index, MainMenu.menuIndex);

        new ui.intro.IntroScreen(GameBoot.canvas).resume();
        assertNull("the intro resumed with music off starts no track", GameConfig.controller);
    }
}
