/*
 * Buys paid items from the system menu with SmsBilling answering paid or unpaid, then checks what
 * the hero got and how many messages were sent. Both tests share the town reached once through
 * toTown, and each closes the menu at its end.
 */
package ui.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import billing.SmsBilling;
import control.GameBoot;
import elements.UnitState;

/** The paid items of the system menu, bought through the SMS billing, granted by EventChecker. */
public class PaidItemsTest
{

    private static GameScene game;

    @BeforeClass
    public static void toTown() throws Exception
    {
        game = GameBoot.toTown();
    }

    /** Opens 购买道具 in the system menu and buys the product at the given row of the list. */
    private static void buy(int row) throws Exception
    {
        // -7 opens the system menu, four downs reach 购买道具, and after the row's downs two confirms
        // choose and buy.
        GameBoot.press(-7);
        GameBoot.waitUntil(() -> BattleScene.phase == 6 && game.gameMap.subMenu != null, 2000);
        for(int i = 0; i < 4; i++)
            GameBoot.press(-2);
        GameBoot.press(-5);
        for(int i = 0; i < row; i++)
            GameBoot.press(-2);
        GameBoot.press(-5);
        GameBoot.press(-5);
    }

    /**
     * Reads the menu's private message by reflection; the checked exception is rethrown unchecked,
     * as a BooleanSupplier cannot throw it.
     */
    private static void waitForMessage(String text) throws Exception
    {
        GameMenu menu = game.gameMap.subMenu;
        GameBoot.waitUntil(() -> {
            try
            {
                return text.equals(GameBoot.get(menu, "message"));
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }, 5000);
    }

    private static void closeMenu() throws Exception
    {
        // Two backs leave the product list and the system menu.
        GameBoot.press(-7);
        GameBoot.press(-7);
        GameBoot.waitUntil(() -> BattleScene.phase == 0, 2000);
    }

    @Test
    public void anUnpaidMessageGrantsNothing() throws Exception
    {
        SmsBilling.answerPaid(false);
        UnitState p = GameScene.player;
        int sent = SmsBilling.sentCount();
        int eggs = p.buffAmounts[2];
        buy(0);                                                             // 王刃, 2 元
        waitForMessage("购买失败");
        GameBoot.frames(5);
        // The unpaid answer stops the purchase after its first message: no weapon and no eggs.
        assertEquals("one message, none after the unpaid answer", sent + 1, SmsBilling.sentCount());
        assertFalse(p.hasBuff(18, 1));
        assertEquals(eggs, p.buffAmounts[2]);
        closeMenu();
    }

    @Test
    public void paidMessagesGrantTheProductOnceEnoughAreCountedAndLevelsStopAtThirty() throws Exception
    {
        SmsBilling.answerPaid(true);
        UnitState p = GameScene.player;
        int sent = SmsBilling.sentCount();
        int eggs = p.buffAmounts[2];
        buy(4);                                                             // 升到30级, 4 元
        waitForMessage("购买成功");
        // A 4 元 product at 2 元 a message sends 2; it lifts the hero to level 30 and adds 20 eggs.
        assertEquals("4 yuan at 2 a message", sent + 2, SmsBilling.sentCount());
        assertEquals(30, p.level);
        assertEquals(eggs + 20, p.buffAmounts[2]);
        closeMenu();

        // From 25, 升10级 stops at 30; afterwards the list is down to 8 products.
        p.level = 25;
        buy(3);                                                             // 升10级, 2 元
        waitForMessage("购买成功");
        assertEquals(30, p.level);
        assertEquals("升10级 and 升到30级 are no longer sold", 8, GameBoot.get(game.gameMap.subMenu, "count"));
        closeMenu();
        // Left answering unpaid.
        SmsBilling.answerPaid(false);
    }
}
