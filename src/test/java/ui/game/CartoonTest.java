/*
 * Runs the game through its cartoons: a new game into the town, checking what the opening script
 * gave, then scene 15, where the boss is outrun, killed through the private applyDamage and the
 * ending confirmed through cartoons 4 and 5 to the main menu. The second test loads cartoon 2,
 * swaps its script for a hand-made list and steps update and onKey itself. Name order runs the
 * playthrough first, as the second test replaces the shared static dataTables and player.
 */
package ui.game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import control.GameBoot;
import control.GameConfig;
import elements.ActorData;
import elements.CartoonLoader;
import elements.GameDataTables;
import elements.UnitState;
import ui.menu.MainMenu;

/**
 * The opening cartoon into the town, the boss's death into cartoons 4 and 5 and the main
 * menu; then the rules of the script commands those cartoons rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CartoonTest
{

    @Test
    public void openingIntoTheTownThenTheEndingIntoTheMainMenu() throws Exception
    {
        final GameScene game = GameBoot.toTown();
        // The labels are the script commands that gave each value: 800 plus 100 gives 900.
        assertEquals("15#1,100 on the new game's 800", 900, GameScene.player.gold);
        assertTrue("15#40,2", GameScene.player.hasBuff(40, 2));
        assertEquals("19#1,1", 1, GameConfig.levelCount);
        assertEquals(0, GameConfig.entryPoint);
        assertEquals("entry 1 of scene 1 is tile (8,8)", 8 * 32 + 16, game.gameMap.player.posX);
        assertEquals(8 * 32 + 32, game.gameMap.player.posY);

        GameConfig.levelCount = 15;             // the lair, entry 1
        GameConfig.entryPoint = 0;
        GameScene.startFade(0);
        // After startFade(0), the wait needs scene 1 in front, the fade over and the lair's single
        // monster loaded.
        GameBoot.waitUntil(() -> GameScene.currentScene == 1 && !GameConfig.fading && game.gameMap != null
            && game.gameMap.monsters != null && game.gameMap.monsters.length == 1, 15000);
        Monster boss = game.gameMap.monsters[0];
        assertEquals(9, boss.kind);
        outrunTheDash(game.gameMap, boss);
        // applyDamage is private, so it is called by reflection with 1000 more than the boss's hp.
        Method hit = BattleScene.class.getDeclaredMethod("applyDamage", new Class[] {Monster.class, int.class});
        hit.setAccessible(true);
        hit.invoke(game.gameMap, new Object[] {boss, new Integer(boss.hp + 1000)});
        GameBoot.waitUntil(() -> GameScene.currentScene == 2, 15000);
        boolean four = GameConfig.cartoonId == 4, five = false;
        long end = System.currentTimeMillis() + 90000;
        while(!(GameBoot.canvas.currentScreen instanceof MainMenu))
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the ending stopped in cartoon " + GameConfig.cartoonId);
            // Confirms every 2 frames within 90 s; five records whether cartoon 5 was on at any
            // step.
            five |= GameConfig.cartoonId == 5 && GameScene.currentScene == 2;
            GameBoot.press(-5);
            GameBoot.frames(2);
        }
        assertTrue("cartoon 4 played", four);
        assertTrue("then cartoon 5", five);
    }

    /**
     * The lair is a hall long enough to outrun the boss's dash: walked up to while it waits, then
     * run from with it kept on the screen, it never reaches the hero before its dash runs out.
     */
    static void outrunTheDash(final BattleScene field, final Monster boss) throws Exception
    {
        int hp = GameScene.player.hp;
        GameBoot.call("keyPressed", -3);
        // Key -3 walks left toward the boss until within 64 px, then the hero waits for its dash,
        // state 1.
        GameBoot.waitUntil(() -> field.player.posX - boss.posX <= 64, 30000);
        GameBoot.call("keyReleased", -3);
        GameBoot.waitUntil(() -> boss.state == 1, 10000);
        while(boss.state == 1)
        {
            // The boss's box, left edge posX - width / 2 and top posY - height, shifted by the map
            // scroll; while it is on screen the hero steps right with -4, otherwise left, one
            // frame per press.
            boolean seen = tools.DrawUtil.isOnScreen(boss.posX - (boss.width >> 1) + field.map.scrollX,
                    boss.posY - boss.height + field.map.scrollY, boss.width, boss.height);
            int key = seen ? -4 : -3, frame = field.frameCounter;
            GameBoot.call("keyPressed", key);
            GameBoot.waitUntil(() -> field.frameCounter != frame, 2000);
            GameBoot.call("keyReleased", key);
        }
        assertEquals("the dash ran out", 0, boss.state);
        assertEquals("without reaching the hero", hp, GameScene.player.hp);
    }

    @Test(timeout = 120000)
    public void rulesOfTheScriptCommands() throws Exception
    {
        // Starts the canvas only when no earlier test has.
        if(GameBoot.canvas == null)
            GameBoot.start();
        GameScene.dataTables = new GameDataTables();
        GameScene.player = new UnitState(1);
        GameScene.player.gold = 500;
        GameScene.player.addBuff(51, 3);
        GameConfig.cartoonId = 2;
        // Loading cartoon 2 fills the actor map read below; its lines are then swapped for s.
        CartoonScreen c = new CartoonScreen();
        c.load();
        CartoonLoader script = (CartoonLoader)GameBoot.get(c, "script");
        Vector lines = script.script;
        lines.removeAllElements();
        String[] s = {"4#1,100", "4#51,2", "17#1,down,1", "&", "17#2,left,1", "20#end", "5#2,3", "&", "9#100"};
        for(int i = 0; i < s.length; i++)
            lines.addElement(s[i]);

        // Five updates with the loss popup open still take 100 gold only once: 500 becomes 400.
        for(int i = 0; i < 5; i++)
            c.update();
        assertEquals("the loss is taken once while its popup stays", 400, GameScene.player.gold);
        c.onKey(-5);
        c.update();
        assertFalse("confirm closes it", ((Boolean)GameBoot.get(c, "showLoss")).booleanValue());
        // After confirm, 4#51,2 takes 2 of the 3 held, leaving 1.
        for(int i = 0; i < 5; i++)
            c.update();
        assertTrue("and the next command ran: 2 of 3 skins taken", GameScene.player.hasBuff(51, 1));
        assertFalse(GameScene.player.hasBuff(51, 2));

        ActorData hero = (ActorData)script.npcMap.get("1"), elder = (ActorData)script.npcMap.get("2");
        int y = hero.posY, x = elder.posX;
        c.onKey(-5);
        // Twelve updates move hero and elder 32 px each in the same step; the next step then shows
        // a notice.
        for(int i = 0; i < 12; i++)
            c.update();
        assertEquals("walks chained by & run in one step", y + 32, hero.posY);
        assertEquals(x - 32, elder.posX);
        assertTrue("and the step after them follows", ((Boolean)GameBoot.get(c, "showNotice")).booleanValue());

        // After confirm, 5#2,3 and the 9#100 chained to it on the last line both run, ending with
        // waiting set.
        c.onKey(-5);
        c.update();
        c.update();
        assertTrue("a command chained on the last line runs, and the step ends", ((Boolean)GameBoot.get(c, "waiting")).booleanValue());
        c.release();                            // a cartoon that showed no dialog
    }
}
