package ui.game;

import static org.junit.Assert.*;

import org.junit.Test;

import control.GameBoot;
import control.GameConfig;

/** The tutorial (screen 10) played through with its own keys, into the game proper. */
public class TutorialTest
{

    /** Holds a direction down until the tutorial moves past the step, then lets it go. */
    private static void walk(final TutorialScene t, int key) throws Exception
    {
        // Movement needs the key held, so it is released only once the step has advanced.
        final int step = t.step;
        GameBoot.call("keyPressed", key);
        GameBoot.waitUntil(() -> t.step > step, 10000);
        GameBoot.call("keyReleased", key);
    }

    /** Presses the key until the tutorial moves past the step. */
    private static void repeat(TutorialScene t, int key, long ms) throws Exception
    {
        int step = t.step;
        long end = System.currentTimeMillis() + ms;
        // Stops at the time limit without failing, and the assert after each call catches a step
        // that never advanced.
        while(t.step == step && System.currentTimeMillis() < end)
        {
            GameBoot.press(key);
            // Frames between presses so that each press is taken as a separate key.
            GameBoot.frames(4);
        }
    }

    @Test
    public void theStepsPlayedWithTheirKeysLeadIntoTheGame() throws Exception
    {
        GameBoot.toMainMenu(true);
        GameBoot.press(-5);                     // new game
        final TutorialScene t = (TutorialScene)GameBoot.waitForScreen(TutorialScene.class, 10000);
        // Waits for the fade-in to end before sending the first key.
        GameBoot.waitUntil(() -> GameScene.currentScene == 1 && !GameConfig.fading, 15000);
        walk(t, -1);
        walk(t, -2);
        walk(t, -3);
        walk(t, -4);
        assertEquals("one tile each way", 4, t.step);
        GameBoot.press(48);
        assertEquals("the minimap", 3, GameScene.currentScene);
        GameBoot.frames(2);
        GameBoot.press(48);
        assertEquals(1, GameScene.currentScene);
        assertEquals(6, t.step);
        repeat(t, -5, 40000);
        assertEquals("monster 4 is down", 7, t.step);
        repeat(t, 49, 60000);
        assertEquals("all monsters are down", 8, t.step);
        GameBoot.press(50);                     // any key
        GameBoot.waitForScreen(GameScene.class, 10000);
        assertEquals(1, GameConfig.levelCount);
        assertEquals(2, GameConfig.cartoonId);
        assertEquals(1, GameScene.player.level);
        GameBoot.waitUntil(() -> GameScene.currentScene == 2, 15000);   // the opening cartoon

        // Hiding with music on but no track playing must not fail. Music is then turned off so the
        // key that follows resumes the game quietly.
        GameConfig.musicOn = true;              // music on, and no track yet
        GameBoot.canvas.hideNotify();
        GameConfig.musicOn = false;
        GameBoot.press(50);
        assertTrue("hidden and resumed", control.GameCanvas.running);
    }
}
