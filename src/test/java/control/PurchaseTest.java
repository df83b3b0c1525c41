/*
 * Checks that a new game stays behind an SMS purchase. An unpaid answer sends one message, shows
 * the failure and writes nothing. Once the billing stub answers paid, the rest of the messages go
 * out, purchase store 4 is written and the tutorial opens.
 */
package control;

import static org.junit.Assert.*;

import org.junit.Test;

import billing.SmsBilling;
import control.rms.RecordStorage;
import ui.game.GameEngine;
import ui.game.TutorialScene;
import ui.menu.MainMenu;

public class PurchaseTest
{

    @Test
    public void newGameStaysBehindThePurchaseUntilThePaymentIsAnswered() throws Exception
    {
        MainMenu menu = GameBoot.toMainMenu();
        GameBoot.press(-5);
        assertEquals("new game without the purchase opens the notice", 0, GameBoot.state(menu));

        GameBoot.press(-5);
        // The answer to the message comes later, so the test polls every 20 ms for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while(!GameEngine.sendFailed && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("the unpaid answer shows 发送失败", GameEngine.sendFailed);
        assertEquals(1, SmsBilling.sentCount());
        // Five more frames prove the failure is final: no resend, no smsSent flag and no store.
        GameBoot.frames(5);
        assertEquals("nothing more is sent or counted", 1, SmsBilling.sentCount());
        assertFalse(menu.smsSent);
        assertFalse("no purchase flag is written", RecordStorage.openStore(4));

        GameBoot.press(-4);
        GameBoot.press(-5);
        assertEquals("cancel returns to the menu", 6, GameBoot.state(menu));

        // From here on every message is answered as paid.
        SmsBilling.answerPaid(true);
        GameBoot.press(-5);
        GameBoot.press(-4);
        GameBoot.press(-5);
        GameBoot.waitForScreen(TutorialScene.class, 15000);
        // Counts include the failed message, so 1 + 2 = 3.
        assertEquals("4 yuan at 2 a message: two messages after the failed one", 3, SmsBilling.sentCount());
        assertTrue(RecordStorage.openStore(4));
        // The first value in the store is the purchase flag, 1.
        assertEquals(1, new RecordStorage().loadAll()[0]);
    }
}
