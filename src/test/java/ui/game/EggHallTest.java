/*
 * Walks from the town into scene 17, talks to the egg master and smashes eggs through live key
 * presses; the second test drives a GameMenu on a bare BattleScene directly, for gold payment and
 * refusals. Both share the hero made by toTown, and the second first clears items 70 and 72.
 */
package ui.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import control.GameBoot;
import control.GameConfig;
import elements.UnitState;

/** The egg master in the egg hall (scene 17) opens the egg smashing (HarvestPanel). */
public class EggHallTest
{

    private static GameScene game;

    @BeforeClass
    public static void toTown() throws Exception
    {
        game = GameBoot.toTown();
    }

    /** Holds a direction key until the condition holds. */
    private static void walk(int key, java.util.function.BooleanSupplier until) throws Exception
    {
        // Releases the key in finally, so a timed-out wait does not leave the hero walking into
        // the next test.
        GameBoot.call("keyPressed", key);
        try
        {
            GameBoot.waitUntil(until, 15000);
        }
        finally
        {
            GameBoot.call("keyReleased", key);
        }
    }

    @Test
    public void eggMasterSmashesEggsForHammersAndShowsTheResult() throws Exception
    {
        BattleScene map = game.gameMap;
        // Right until x 332, below the door at tile (10,3), then up through it into scene 17, then
        // up until the egg master's dialog opens at phase 1.
        walk(-4, () -> map.player.posX >= 10 * 32 + 12);                    // below the door (10,3)
        walk(-1, () -> GameConfig.levelCount == 17 && !GameConfig.fading);
        walk(-1, () -> BattleScene.phase == 1);                             // up to the egg master
        UnitState p = GameScene.player;
        // Item 70 is counted in buffAmounts[0] and item 72 in buffAmounts[3], as the checks below
        // show.
        p.addBuff(70, 3);
        p.addBuff(72, 4);
        int coins = p.coins;
        long end = System.currentTimeMillis() + 20000;
        while(BattleScene.phase != 3 && System.currentTimeMillis() < end)
        {
            GameBoot.press(-5);                                             // through dialog 20
            GameBoot.frames(2);
        }
        GameBoot.waitUntil(() -> game.gameMap.subMenuState == 1, 2000);
        GameBoot.press(-5);                                                 // 春蛋, all 3
        GameBoot.press(-5);                                                 // 用蛋锤砸
        assertEquals(4, game.gameMap.subMenuState);
        // Three eggs at 500 米币 each add 1500 and use 3 of the 4 hammers.
        assertEquals("3 x 500 米币", coins + 1500, p.coins);
        assertEquals(0, p.buffAmounts[0]);
        assertEquals(1, p.buffAmounts[3]);

        // Until harvestDone a key is ignored; afterwards the result stays up until one more
        // confirm closes the menu to phase 0.
        GameBoot.press(-5);
        assertEquals("a key during the animation is ignored", 3, BattleScene.phase);
        GameBoot.waitUntil(() -> GameEngine.harvestDone, 10000);
        GameBoot.frames(5);
        assertEquals("the result stays on screen", 3, BattleScene.phase);
        GameBoot.press(-5);
        assertEquals(0, BattleScene.phase);
        assertNull(game.gameMap.subMenu);
    }

    @Test
    public void goldPaysATenthAndShortEggsHammersOrGoldAreRefused() throws Exception
    {
        UnitState p = GameScene.player;
        p.removeBuff(70, p.buffAmounts[0]);
        p.removeBuff(72, p.buffAmounts[3]);
        p.addBuff(69, 2);
        p.gold = 150;
        int coins = p.coins;
        // A BattleScene with no game: the menu's handlers are called directly, without the screen.
        BattleScene scene = new BattleScene(null);
        GameMenu menu = new GameMenu(scene);
        scene.subMenu = menu;
        scene.subMenuState = 5;                                             // ToShop(5)
        menu.updateShop();
        menu.shopListKeyPressed(-5);                                        // 春蛋, none held
        menu.shopBuyKeyPressed(-2);
        menu.shopBuyKeyPressed(-5);                                         // 花塔露砸
        assertEquals("蛋不足", GameBoot.get(menu, "message"));
        menu.shopBuyKeyPressed(-7);
        menu.shopListKeyPressed(-2);
        menu.shopListKeyPressed(-2);
        menu.shopListKeyPressed(-5);                                        // 米蛋, both
        menu.shopBuyKeyPressed(-5);                                         // 用蛋锤砸
        assertEquals("蛋锤不足", GameBoot.get(menu, "message"));
        menu.shopBuyKeyPressed(-2);
        menu.shopBuyKeyPressed(-5);                                         // 200 塔露
        assertEquals("塔露不足", GameBoot.get(menu, "message"));
        // After three refusals the menu is back at state 2 with gold, eggs and coins unchanged.
        assertEquals(2, scene.subMenuState);
        assertEquals(150, p.gold);
        assertEquals(2, p.buffAmounts[2]);
        assertEquals(coins, p.coins);

        // With 250 gold the 200 is paid: 2 eggs give 2000 coins, so gold pays a tenth.
        p.gold = 250;
        menu.shopBuyKeyPressed(-5);
        assertEquals(4, scene.subMenuState);
        assertEquals(50, p.gold);
        assertEquals(0, p.buffAmounts[2]);
        assertEquals(coins + 2000, p.coins);
    }
}
