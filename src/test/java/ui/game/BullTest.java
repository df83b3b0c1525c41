/*
 * Plays from a new game through two portals into scene 16 and checks its one monster: its charge
 * hurts the hero and pushes them to the wall, a last hit kills it for three items, and a later
 * visit finds it dead. takePortal reads the static game set from toTown and spots each scene
 * change by a new gameMap object, and held gives item counts so rewards are checked as
 * differences.
 */
package ui.game;

import static control.GameBoot.*;
import static org.junit.Assert.*;

import org.junit.Test;

import control.GameConfig;
import elements.UnitState;

/**
 * The charging bull (kind 11, mode 4) of 圣光殿堂 (scene 16), reached from a new game
 * through the town's west portal and the outskirts' north portal. It charges, knocks the hero
 * back to the wall, and its death gives items 63, 67 and 68 once: it then spawns dead.
 */
public class BullTest
{

    static GameScene game;

    /**
     * Scans buffTable rows of [id, amount] and returns the amount of the first row with the id, or
     * 0 when none has it, so items never held compare too.
     */
    static int held(int id)
    {
        for(int i = 0; i < GameScene.player.buffTable.length; i++)
            if(GameScene.player.buffTable[i][0] == id)
                return GameScene.player.buffTable[i][1];
        return 0;
    }

    /** Walks from (x,y) with the key into a portal tile and waits until the next scene is in. */
    static BattleScene takePortal(int x, int y, int key) throws Exception
    {
        BattleScene from = game.gameMap;
        from.player.setPosition(x, y);
        call("keyPressed", key);
        waitUntil(() -> GameConfig.fading, 3000);
        call("keyReleased", key);
        // Needs all three: a different map object, scene 1 in front again and the fade over; 20 s
        // allows for the load.
        waitUntil(() -> game.gameMap != from && GameScene.currentScene == 1 && !GameConfig.fading, 20000);
        return game.gameMap;
    }

    @Test
    public void theBullChargesKnocksTheHeroBackAndDropsItsRewardOnce() throws Exception
    {
        game = toTown();
        UnitState hero = GameScene.player;
        hero.maxHp = hero.hp = 100000;
        // Key -3 from x 48 on row 9 walks into the town's west portal; levelCount 2 is the
        // outskirts.
        takePortal(48, 9 * 32 + 28, -3);
        assertEquals(2, GameConfig.levelCount);
        final BattleScene field = takePortal(2 * 32 + 16, 1 * 32 + 28, -1);
        assertEquals("the outskirts' north portal", 16, GameConfig.levelCount);
        assertEquals("圣光殿堂", BattleScene.sceneNames[GameConfig.levelCount]);
        hero.critRate = 0;
        assertEquals(1, field.monsters.length);
        Monster bull = field.monsters[0];
        assertEquals(11, bull.kind);
        assertEquals(4, bull.mode);
        assertNotEquals("alive while rewardStage is 1", 3, bull.state);
        // A tile's posY is its bottom edge: row 8 gives 8 * 32 + 32 = 288, and the bull's row 3
        // gives 128.
        assertEquals("entry 1 is tile (5,8), below the bull at (5,3)", 8 * 32 + 32, field.player.posY);
        assertEquals(3 * 32 + 32, bull.posY);

        int hp = hero.hp;
        waitUntil(() -> hero.hp < hp, 20000);
        assertTrue("it charged down the column", bull.posY > 6 * 32 && bull.posX == 5 * 32 + 16);
        // 288 + 60 = 348: three 20 px ticks push the hero to the south wall.
        assertEquals("the hero was knocked back 20 px a tick to the south wall", 8 * 32 + 32 + 60, field.player.posY);
        assertEquals("turned to face the bull", 4, field.player.action);
        assertFalse("the wall gave the keys back", BattleScene.inputLocked);

        int seal = held(63), crown = held(67), heart = held(68);
        // One hit now kills, and chaseRange 0 keeps it from moving after the hero, who starts 64
        // px to its right and walks left into it.
        bull.hp = 1;
        bull.chaseRange = 0;
        field.player.setPosition(bull.posX + 64, bull.posY);
        hold(-3, 6);
        assertTrue("the bull stops the hero", field.player.posX > bull.posX + 20);
        // Up to five attacks, each only once castState is 0 and input is free, 14 frames apart,
        // stopping as soon as state 3 shows the kill.
        for(int i = 0; i < 5 && bull.state != 3; i++)
        {
            waitUntil(() -> field.castState == 0 && !BattleScene.inputLocked, 5000);
            press(-5);
            frames(14);
        }
        assertEquals("dead", 3, bull.state);
        assertEquals(seal + 1, held(63));
        assertEquals(crown + 1, held(67));
        assertEquals(heart + 1, held(68));
        assertEquals("获得 " + GameScene.dataTables.itemNames[13], field.dropText);
        assertEquals(0, BattleScene.rewardStage);

        waitUntil(() -> !BattleScene.inputLocked, 5000);
        takePortal(5 * 32 + 16, 10 * 32 + 28, -2);
        assertEquals("back at entry 3 of the outskirts", 2, GameConfig.levelCount);
        assertEquals(2 * 32 + 16, game.gameMap.player.posX);
        assertEquals(1 * 32 + 32, game.gameMap.player.posY);
        BattleScene again = takePortal(2 * 32 + 16, 1 * 32 + 28, -1);
        assertEquals(16, GameConfig.levelCount);
        assertEquals("it spawns dead once killed", 3, again.monsters[0].state);
    }
}
