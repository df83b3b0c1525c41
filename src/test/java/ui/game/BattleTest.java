/*
 * Plays combat on one shared game taken from a new game into the west outskirts. Setup walks the
 * hero through the west portal and gives one healing and one magic potion. The tests then run in
 * name order (a_, b_, c_, cb_, d_; '_' sorts before 'b'), each building on the hero, monsters and
 * cooldowns the last left behind. Helpers read the inventory, the private skill cooldown and the
 * first live monster fully on screen.
 */
package ui.game;

import static control.GameBoot.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import control.GameConfig;
import elements.UnitState;

/**
 * Combat in the west outskirts (奈希尔西郊), reached from a new game through the town's west
 * portal: melee, the two skills, the potion keys and defeat. The tests run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{

    /**
     * Kept static so every ordered test uses the same scene and outskirts map.
     */
    static GameScene game;
    static BattleScene field;

    @BeforeClass
    public static void newGameToTheOutskirts() throws Exception
    {
        game = toTown();
        // Items 40 and 43 are the potions that test c_ drinks with keys 7 and 9.
        GameScene.player.addBuff(40, 1);
        GameScene.player.addBuff(43, 1);
        BattleScene town = game.gameMap;
        // This puts the hero at x 48, row 9, beside the west portal, and the left arrow is held
        // until the fade starts.
        town.player.setPosition(48, 9 * 32 + 28);
        call("keyPressed", -3);
        waitUntil(() -> GameConfig.fading, 3000);
        call("keyReleased", -3);
        // The map object changes first, so the test also waits for scene 1 and for the fade to
        // end.
        waitUntil(() -> game.gameMap != town && GameScene.currentScene == 1 && !GameConfig.fading, 20000);
        field = game.gameMap;
        assertEquals(2, GameConfig.levelCount);
    }

    /**
     * Looks through the inventory rows of {id, count} and returns 0 when the id is missing.
     */
    static int held(int id)
    {
        for(int i = 0; i < GameScene.player.buffTable.length; i++)
            if(GameScene.player.buffTable[i][0] == id)
                return GameScene.player.buffTable[i][1];
        return 0;
    }

    /**
     * The field is private and read by reflection, and checked exceptions are wrapped so the
     * method can be used inside waitUntil lambdas.
     */
    static int skillCooldown()
    {
        try
        {
            return ((Integer)get(field, "skillCooldown")).intValue();
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Map coordinates plus scroll give screen coordinates. The monster must not be dead (state 3)
     * and must fit a 45-pixel margin at each side and 60 above inside 240×320. For example, posX
     * 100 with scrollX -50 gives x 50, which lies between 5 and 95.
     */
    static Monster aliveOnScreen()
    {
        for(int i = 0; i < field.monsters.length; i++)
        {
            Monster m = field.monsters[i];
            int x = m.posX + field.map.scrollX, y = m.posY + field.map.scrollY;
            if(m.state != 3 && x - 45 >= 0 && x + 45 <= 240 && y - 60 >= 0 && y <= 320)
                return m;
        }
        return null;
    }

    @Test
    public void a_meleeKillsAMonsterForGoldExpALevelAndLoot() throws Exception
    {
        UnitState hero = GameScene.player;
        Monster m = field.monsters[14];
        assertEquals("tile (59,10) spawns a kind-3 monster", 3, m.kind);
        // chaseRange 0 keeps the monster in place, and critRate 0 keeps each hit at or below the
        // formula. expPool one short of the next level makes the kill level the hero up.
        m.chaseRange = 0;
        hero.critRate = 0;
        hero.cooldown = 0;
        hero.maxHp = hero.hp = 10000;
        hero.expPool = hero.expToNextLevel - 1;
        int level = hero.level, gold = hero.gold, life = m.hp;
        // The shift binds after the minus, so this is ((2·attack − defense) >> 1) + 20; attack 30
        // and defense 10 give 25 + 20 = 45.
        int hit = ((hero.attack << 1) - m.defense >> 1) + 20;

        field.player.setPosition(m.posX + 64, m.posY);
        // Ten frames walking left from 64 px away would pass the monster if it did not block.
        hold(-3, 10);
        assertTrue("the monster stops the hero", field.player.posX > m.posX);
        press(-5);
        waitUntil(() -> m.hp < life, 5000);
        int dealt = life - m.hp;
        // A hit may fall below the bound by as much as level + 2; at level 1, a bound of 45 allows
        // 42 to 45.
        assertTrue("a hit of " + dealt + " for at most " + hit, dealt <= hit && dealt >= hit - (level + 2));
        // Each swing waits until the previous one is done (castState 0), with at most ten swings.
        for(int i = 0; i < 10 && m.state != 3; i++)
        {
            waitUntil(() -> field.castState == 0, 5000);
            press(-5);
            frames(14);
        }
        assertEquals("dead", 3, m.state);
        assertEquals("level up", level + 1, hero.level);
        // Two characters are cut from each end to leave the number, which is checked against the
        // range for the level before the kill.
        int coins = Integer.parseInt(field.coinText.substring(2, field.coinText.length() - 2));
        assertTrue(coins >= 15 + 3 * level && coins <= 45 + 3 * level);
        assertTrue(hero.gold >= gold + coins);
        assertEquals("获得" + m.reward + "经验", field.expText);
        if(field.dropText != null)
        {
            boolean got = false;
            // Loot ids 50 to 73 match itemNames[id − 50], and a dropped item must also be in the
            // inventory.
            for(int id = 50; id < 74; id++)
                got |= field.dropText.equals("获得 " + GameScene.dataTables.itemNames[id - 50]) && held(id) > 0;
            assertTrue(field.dropText, got);
        }
    }

    @Test
    public void b_skillsNeedTheirLevelAndMagicAndCoolDown() throws Exception
    {
        UnitState hero = GameScene.player;
        waitUntil(() -> field.castState == 0, 5000);
        hero.maxHp = hero.hp = 10000;
        hero.mp = 50;
        // Below level 5 and level 10, the skill 3 and skill 1 keys do nothing and leave MP at 50.
        hero.level = 4;
        press(51);
        hero.level = 9;
        press(49);
        assertFalse("skill 3 needs level 5, skill 1 level 10", field.skillPlaying);
        assertEquals(50, hero.mp);

        hero.level = 10;
        hero.mp = 30;
        waitUntil(() -> skillCooldown() == 0, 5000);
        // This is (2000, 416), where monsters appear. The hero stands 40 px to the right of the
        // first one that is fully visible.
        field.player.setPosition(62 * 32 + 16, 12 * 32 + 32);
        waitUntil(() -> aliveOnScreen() != null, 15000);
        Monster near = aliveOnScreen();
        field.player.setPosition(near.posX + 40, near.posY);
        int life = near.hp;
        press(49);
        assertTrue(field.skillPlaying);
        assertEquals("skill 1 costs 25 MP", 5, hero.mp);
        waitUntil(() -> !field.skillPlaying, 5000);
        assertTrue("it hit the monster", near.hp < life);
        // The cooldown is read as soon as the skill ends, and the check expects 20.
        assertEquals(20, skillCooldown());
        hero.mp = 30;
        press(49);
        assertFalse("cooling down", field.skillPlaying);
        assertEquals(30, hero.mp);

        waitUntil(() -> skillCooldown() == 0, 5000);
        // With 5 MP, skill 1 shows the low-magic notice and takes nothing.
        hero.mp = 5;
        press(49);
        assertTrue("当前魔法值不足", field.showNoMagic);
        assertFalse(field.skillPlaying);
        assertEquals(5, hero.mp);
        hero.mp = 10;
        press(51);
        assertTrue(field.skillPlaying);
        assertEquals("skill 3 costs 10 MP", 0, hero.mp);
        waitUntil(() -> !field.skillPlaying, 5000);
    }

    @Test
    public void c_keys7And9DrinkTheFirstHealingAndMagicPotions() throws Exception
    {
        UnitState hero = GameScene.player;
        // Recomputes the stats before the heal is measured against maxHp.
        hero.recalculateStats();
        field.player.setPosition(4 * 32, 12 * 32 + 32);
        frames(3);
        hero.hp = 10;
        hero.mp = 0;
        int healing = held(40), magic = held(43);
        press(55);
        // The heal uses integer percent, so a maxHp of 200 raises 10 to 60.
        assertEquals("小普斯秘药 heals 25%", 10 + hero.maxHp * 25 / 100, hero.hp);
        assertEquals(healing - 1, held(40));
        press(57);
        assertEquals("小卜林灵药 gives 30 MP", 30, hero.mp);
        assertEquals(magic - 1, held(43));
    }

    @Test
    public void cb_aMonsterInReachStrikesOncePerCycleOfItsAttackAndNoFasterThanTheHeroSwings() throws Exception
    {
        UnitState hero = GameScene.player;
        hero.maxHp = hero.hp = 10000;
        hero.critRate = 0;
        final Monster m = field.monsters[19];
        assertEquals("tile (59,14) spawns a kind-3 monster", 3, m.kind);
        // The other monsters are paused so that any HP loss comes from monster 19, and they are
        // resumed before the checks so a failure does not leave them paused.
        for(int i = 0; i < field.monsters.length; i++)
            if(field.monsters[i] != m)
                field.monsters[i].pause();
        m.attack = 100;
        m.chaseRange = 0;
        field.player.setPosition(m.posX + 40, m.posY);
        waitUntil(() -> m.state == 2, 10000);
        int[] strikes = new int[4];
        long end = System.currentTimeMillis() + 20000;
        // Every 2 ms for up to 20 s, the loop records the frame of each HP drop until it has four.
        for(int n = 0, hp = hero.hp; n < strikes.length && System.currentTimeMillis() < end; Thread.sleep(2))
        {
            if(hero.hp < hp)
                strikes[n++] = field.frameCounter;
            hp = hero.hp;
        }
        int cycle = m.sprite.sheet.sequenceIndices[m.action].length;
        for(int i = 0; i < field.monsters.length; i++)
            if(field.monsters[i] != m)
                field.monsters[i].resume();
        // Four strikes span three cycles; a cycle of 8 frames needs a gap of 23 to 25. strikes[3]
        // stays 0 if the fourth strike never came.
        assertTrue("three strikes in three cycles of " + cycle + " frames: " + java.util.Arrays.toString(strikes),
                strikes[3] > 0 && Math.abs(strikes[3] - strikes[0] - 3 * cycle) <= 1);
        assertTrue("no faster than the hero's swing", cycle >= field.player.sprite.sheet.sequenceIndices[8].length);
    }

    @Test
    public void d_defeatSpinsTheHeroShowsTheTextAndAnyKeyReturnsToTheTitle() throws Exception
    {
        // At 1 HP, the first hit near the monsters at (2000, 416) starts phase 4.
        GameScene.player.hp = 1;
        field.player.setPosition(62 * 32 + 16, 12 * 32 + 32);
        waitUntil(() -> BattleScene.phase == 4, 30000);
        boolean[] facings = new boolean[4];
        while(BattleScene.phase == 4)
        {
            // Sampling every 20 ms marks each facing, as action % 4, that shows during phase 4.
            facings[field.player.action % 4] = true;
            Thread.sleep(20);
        }
        assertTrue("it spun through all four facings", facings[0] && facings[1] && facings[2] && facings[3]);
        assertEquals("the defeat text", 5, BattleScene.phase);
        frames(2);
        // After two frames of phase 5, a key press sets returnToTitle, and the flag is cleared
        // once the main menu is back.
        press(-5);
        assertTrue(GameConfig.returnToTitle);
        waitForScreen(ui.menu.MainMenu.class, 10000);
        assertFalse(GameConfig.returnToTitle);
    }
}
