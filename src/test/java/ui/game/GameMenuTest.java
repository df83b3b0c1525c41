/*
 * Checks GameMenu by calling its key handlers directly: buying, selling and refusing in the shop,
 * equipping an item, and saving to a slot then loading a game from it. Before each test a fresh
 * data table, hero, BattleScene without a game and GameMenu set as its subMenu are made; the save
 * test builds a real GameScene and removes the record store afterwards.
 */
package ui.game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import control.GameBoot;
import control.GameConfig;
import elements.Cell;
import elements.GameDataTables;
import elements.SceneLoader;
import elements.UnitState;
import ui.menu.MainMenu;

public class GameMenuTest
{

    private BattleScene scene;
    private GameMenu menu;

    /**
     * Runs before each test, resetting the static dataTables and player so gold and items do not
     * carry over.
     */
    @Before
    public void openMenu()
    {
        GameScene.dataTables = new GameDataTables();
        GameScene.player = new UnitState(1);
        scene = new BattleScene(null);
        menu = new GameMenu(scene);
        scene.subMenu = menu;
    }

    @Test
    public void shopBuysSellsAndRefusesWhenGoldIsShort()
    {
        UnitState p = GameScene.player;
        p.gold = 200;
        // Phase 3 with subMenuState 1 is the shop's top list; confirm opens the buy list at 2, and
        // picking an item opens the confirmation at 4.
        BattleScene.phase = 3;
        scene.subMenuState = 1;
        menu.shopListKeyPressed(-5);            // 武器
        assertEquals(2, scene.subMenuState);
        menu.shopBuyKeyPressed(-5);             // 银斥, 300
        assertEquals(4, scene.subMenuState);
        menu.shopConfirmKeyPressed(-5);
        // 200 is short of the 300 price: nothing changes and the menu returns to the buy list.
        assertEquals("refused: 200 < 300", 200, p.gold);
        assertFalse(p.hasBuff(10, 1));
        assertEquals(2, scene.subMenuState);

        p.gold = 1000;
        menu.shopBuyKeyPressed(-5);
        menu.shopConfirmKeyPressed(-5);
        assertEquals(700, p.gold);
        assertTrue(p.hasBuff(10, 1));

        menu.shopBuyKeyPressed(-7);
        assertEquals(1, scene.subMenuState);
        // Up to the 出售 row opens the sell list at 3; selling the 300 item gives 150, half its
        // price.
        menu.shopListKeyPressed(-1);            // 出售
        menu.shopListKeyPressed(-5);
        assertEquals(3, scene.subMenuState);
        menu.shopSellKeyPressed(-5);
        menu.shopConfirmKeyPressed(-5);
        assertEquals("sold for 150", 850, p.gold);
        assertFalse(p.hasBuff(10, 1));

        // Backing out twice closes the shop: phase 0 and no subMenu.
        menu.shopSellKeyPressed(-7);
        menu.shopListKeyPressed(-7);
        assertEquals(0, BattleScene.phase);
        assertNull(scene.subMenu);
    }

    @Test
    public void equippingChangesTheStats()
    {
        UnitState p = GameScene.player;
        p.addBuff(11, 1);                       // 柏律, attack +30
        int attack = p.attack;
        BattleScene.phase = 2;
        // Equipping sets skillSlot10 to 1 and adds the item's 30 attack; 卸下 sets -1 and takes the
        // 30 back.
        menu.mainMenuKeyPressed(-3);            // 装备 page
        menu.mainMenuKeyPressed(-5);            // weapon slot
        menu.mainMenuKeyPressed(-2);
        menu.mainMenuKeyPressed(-5);
        assertEquals(1, p.skillSlot10);
        assertEquals(attack + 30, p.attack);

        menu.mainMenuKeyPressed(-5);            // weapon slot again, "卸下"
        menu.mainMenuKeyPressed(-5);
        assertEquals(-1, p.skillSlot10);
        assertEquals(attack, p.attack);
    }

    @Test
    public void saveThenContinueRestoresTheHero() throws Exception
    {
        if (GameBoot.canvas == null)
            GameBoot.start();
        // menuIndex 0 makes load start a new game; below, menuIndex 1 with slotIndex 1 loads 存档二.
        MainMenu.menuIndex = 0;
        GameScene game = new GameScene(GameBoot.canvas);
        game.load();
        UnitState p = GameScene.player;
        p.addBuff(20, 1);
        p.setSkillSlot(20);
        p.addBuff(41, 3);
        p.gold = 1234;
        p.hp = 50;
        ((Cell)GameScene.mission.scenes.get("1")).state = 2;
        GameConfig.levelCount = 3;
        scene = new BattleScene(game, GameBoot.canvas);
        scene.scene = new SceneLoader();
        menu = new GameMenu(scene);
        scene.subMenu = menu;
        BattleScene.phase = 6;
        menu.systemMenuKeyPressed(-2);          // 保存进度
        menu.systemMenuKeyPressed(-5);
        menu.systemMenuKeyPressed(-2);          // 存档二
        menu.systemMenuKeyPressed(-5);
        // The slot keeps levelCount, 3, in its last field.
        assertEquals(3, GameConfig.slotScores[1][6]);

        try
        {
            MainMenu.menuIndex = 1;
            MainMenu.slotIndex = 1;
            // Cleared so the hero checked below can only come from the loaded slot.
            GameScene.player = null;
            new GameScene(GameBoot.canvas).load();
            p = GameScene.player;
            assertEquals(1234, p.gold);
            assertEquals(50, p.hp);
            assertEquals(0, p.skillSlot20);
            // The equipped item's +10 is on intellect again after loading.
            assertEquals("armour defence", new UnitState(1).intellect + 10, p.intellect);
            assertTrue(p.hasBuff(41, 3));
            assertEquals(2, ((Cell)GameScene.mission.scenes.get("1")).state);
        }
        finally
        {
            MainMenu.menuIndex = 0;
            MainMenu.slotIndex = 0;
            // Runs even on failure, so later runs do not find this save.
            RecordStore.deleteRecordStore("rec002");
        }
    }
}
