/*
 * Plays a single game through town field play, set up once by toTown and driven by GameBoot's key,
 * frame, screen-capture and wait helpers. The tests are sorted by name, so each one starts where
 * the one before left the hero, the map and the quest cells; renaming a test changes what it sees.
 * Because "c_d" sorts before "c_t", the dialog-command test runs before the village head's. The
 * helpers here read quest cells and held items, confirm dialogs and cross portals by watching the
 * fade.
 */
package ui.game;

import static control.GameBoot.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import control.GameCanvas;
import control.GameConfig;
import elements.Cell;
import elements.Element;

/**
 * Field play from a new game in the town (奈希尔镇, the hero at tile (8,8)) to the west outskirts
 * (奈希尔西郊) and the lair: walking, the NPCs and the village head's quest, the minimap and the
 * portals. The tests run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest
{

    static GameScene game;

    @BeforeClass
    public static void newGameInTheTown() throws Exception
    {
        game = toTown();
    }

    /**
     * Quest and gate cells sit in the mission's scenes map under the decimal string of their
     * number; the cast fails if that key holds anything else.
     */
    static Cell cell(int key)
    {
        return (Cell)GameScene.mission.scenes.get(Integer.toString(key));
    }

    /**
     * Each buffTable row is {id, count}; this returns the count of the first row with the id, and
     * 0 when the hero holds none.
     */
    static int held(int id)
    {
        for(int i = 0; i < GameScene.player.buffTable.length; i++)
            if(GameScene.player.buffTable[i][0] == id)
                return GameScene.player.buffTable[i][1];
        return 0;
    }

    /** Confirms the open dialog line by line until it closes. */
    static void talk() throws Exception
    {
        // Phase 1 means a dialog is open; up to 60 confirms, two frames apart, are given before
        // the assertion reports that it is still open.
        for(int i = 0; i < 60 && BattleScene.phase == 1; i++)
        {
            press(-5);
            frames(2);
        }
        assertEquals("the dialog closed", 0, BattleScene.phase);
    }

    /** Walks into a portal tile and waits until the next scene has faded in. */
    static void takePortal(int key) throws Exception
    {
        // The old map is kept so the last wait can tell when a new one has replaced it.
        BattleScene from = game.gameMap;
        call("keyPressed", key);
        waitUntil(() -> GameConfig.fading, 3000);
        call("keyReleased", key);
        waitUntil(() -> GameScene.fadeAlpha == 16, 3000);
        waitUntil(() -> game.gameMap != from && GameScene.currentScene == 1 && !GameConfig.fading, 20000);
    }

    @Test
    public void a_theTravellerWandersNearHisHome() throws Exception
    {
        Element walker = (Element)game.gameMap.scene.npcs.get("43");
        assertTrue(walker.wanderRange > 0);
        int x = walker.posX, y = walker.posY;
        boolean moved = false;
        for(int i = 0; i < 30; i++)
        {
            frames(1);
            moved |= walker.posX != x || walker.posY != y;
            // The test bounds every frame to 3 tiles, 96 px, from home on each axis.
            assertTrue(Math.abs(walker.posX - walker.homeX) <= 3 * 32 && Math.abs(walker.posY - walker.homeY) <= 3 * 32);
        }
        assertTrue("he walked", moved);
    }

    @Test
    public void b_wallsStopTheHeroAndTheMapScrollsWithHim() throws Exception
    {
        BattleScene field = game.gameMap;
        // For tile (8,8) with 32-px tiles, x is the tile's centre, 8*32+16 = 272, and y is its
        // bottom edge, 8*32+32 = 288.
        assertEquals(8 * 32 + 16, field.player.posX);
        assertEquals(8 * 32 + 32, field.player.posY);
        assertEquals(-80, field.map.scrollY);
        hold(-1, 36);
        assertEquals("the wall of row 0 stops him", 64, field.player.posY);
        assertEquals(0, field.map.scrollY);
        hold(-3, 36);
        assertEquals("the wall of column 0 stops him", 48, field.player.posX);
        assertEquals(0, field.map.scrollX);
        assertViewIsAFullRedraw(field);
        hold(-4, 16);
        hold(-2, 16);
        assertTrue("scrolled back right and down", field.map.scrollX < 0 && field.map.scrollY < 0);
        assertViewIsAFullRedraw(field);
    }

    /** The view kept up row by row and column by column while scrolling equals a full redraw. */
    static void assertViewIsAFullRedraw(BattleScene field) throws Exception
    {
        // running is set back before the assertion, so a mismatch still leaves it true for the
        // later tests.
        GameCanvas.running = false;
        frames(2);
        int[] kept = screen();
        // Zeroing the cache offsets makes the next draw repaint the whole view, which is then
        // compared with the view kept while scrolling.
        field.map.cacheX = 0;
        field.map.cacheY = 0;
        field.map.draw((Graphics)get(field, "mapGraphics"));
        int[] redrawn = screen();
        GameCanvas.running = true;
        assertArrayEquals(redrawn, kept);
    }

    @Test
    public void c_theVillageHeadTurnsToTheHeroAndOffersChecksAndCompletesHisQuest() throws Exception
    {
        BattleScene field = game.gameMap;
        Element head = (Element)field.scene.npcs.get("41");
        assertEquals("he faces down", 1, head.action);
        // The hero is placed 40 px left of the head, so four frames of walking right reach him.
        field.player.setPosition(head.posX - 40, head.posY);

        hold(-4, 4);
        assertEquals("walking into him opens his dialog", 1, BattleScene.phase);
        assertEquals("he turned left, to the hero", 2, head.action);
        talk();
        assertEquals(1, head.action);
        assertEquals("quest offered: Change(1,1)", 1, cell(1).state);
        assertTrue(GameMenu.questActive[0]);

        // These values are taken just before the hand-in, so the checks below are relative and
        // unaffected by the earlier dialog test taking gold and experience.
        int gold = GameScene.player.gold, exp = GameScene.player.expPool, potions = held(40);
        int level = GameScene.player.level, need = GameScene.player.expToNextLevel;
        hold(-4, 4);
        talk();
        assertEquals("no furs yet: the quest stays open", 1, cell(1).state);
        assertEquals(gold, GameScene.player.gold);

        // Gives the hero three of item 52, which the hand-in takes back with Give(52,3).
        GameScene.player.addBuff(52, 3);
        hold(-4, 4);
        talk();
        assertEquals("done: Change(1,2)", 2, cell(1).state);
        assertFalse(GameMenu.questActive[0]);
        assertEquals("Give(52,3)", 0, held(52));
        assertEquals("Get(1,300)", gold + 300, GameScene.player.gold);
        assertEquals("Get(2,100) is experience: it levels the hero up", level + 1, GameScene.player.level);
        // Leftover experience carries over: for example, expPool 20 and expToNextLevel 80 give 20
        // + 100 - 80 = 40.
        assertEquals(exp + 100 - need, GameScene.player.expPool);
        assertEquals("Get(40,2)", potions + 2, held(40));
    }

    @Test
    public void c_dialogCommandsTakeGoldAndExp() throws Exception
    {
        // Builds dialog 99 in memory as an id byte followed by UTF lines: two commands, a spoken
        // line and DialogE.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeByte(99);
        out.writeUTF("Give(1,50)");
        out.writeUTF("Give(2,5)");
        out.writeUTF("3#谢谢惠顾。");
        out.writeUTF("DialogE");
        dialog.DialogPlayer.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        BattleScene field = game.gameMap;
        Element keeper = (Element)field.scene.npcs.get("42");
        // Setting the keeper's idleText to 99 makes walking into him play this dialog.
        keeper.idleText = "99";
        int gold = GameScene.player.gold, exp = GameScene.player.expPool;
        field.player.setPosition(keeper.posX - 40, keeper.posY);
        hold(-4, 4);
        talk();
        assertEquals("Give(1,50)", gold - 50, GameScene.player.gold);
        assertEquals("Give(2,5)", exp - 5, GameScene.player.expPool);
    }

    @Test
    public void d_keyZeroOpensTheMinimapWithItsIconsAndClosesIt() throws Exception
    {
        BattleScene field = game.gameMap;
        // 48 is the code of the 0 key; it switches to the minimap (scene 3) and back to the field
        // (scene 1).
        press(48);
        frames(1);
        assertEquals(3, GameScene.currentScene);
        int[] pixels = screen();
        // The minimap draws each tile as 4 by 4 px from (originX, originY), and the capture is
        // indexed as row times screen width plus column.
        int x = field.map.originX, y = field.map.originY, w = tools.ScreenMetrics.width;
        assertEquals("the corner wall", 0xFFFFFFFF, pixels[y * w + x]);
        assertEquals("the village head's icon at (14,3)", 0xFFFF78FF, pixels[(y + 3 * 4) * w + x + 14 * 4]);
        assertEquals("the weapon shop's icon at (14,14)", 0xFFFF5050, pixels[(y + 14 * 4) * w + x + 14 * 4]);
        // The hero's tile comes from his foot point: (posX - 4) >> 5 divides by 32, so 272 gives
        // 8, which is drawn at 8 * 4 = 32 px.
        int heroX = (field.player.posX - 4 >> 5) * 4, heroY = (field.player.posY - 4 >> 5) * 4;
        assertEquals("the hero's icon", 0xFF00FF00, pixels[(y + heroY) * w + x + heroX]);
        press(-4);
        assertEquals("the town fits on the screen: no panning", x, field.map.originX);
        press(48);
        frames(1);
        assertEquals(1, GameScene.currentScene);
    }

    @Test
    public void e_theEastGateIsBlockedAndTheWestPortalFadesIntoTheOutskirts() throws Exception
    {
        BattleScene town = game.gameMap;
        // x 592 is the centre of column 18, beside the east gate, and three frames to the right
        // hit it.
        town.player.setPosition(19 * 32 - 16, 9 * 32 + 28);
        hold(-4, 3);
        assertTrue("此场景无法进入", town.showBlocked);
        assertEquals(1, GameConfig.levelCount);
        assertFalse(GameConfig.fading);

        GameConfig.musicOn = true;
        Object music = GameConfig.controller;
        town.player.setPosition(48, 9 * 32 + 28);
        takePortal(-3);
        BattleScene field = game.gameMap;
        assertEquals(2, GameConfig.levelCount);
        // 62*32+16 = 2000 and 12*32+32 = 416 are the centre and the bottom edge of the entry tile.
        assertEquals("entry 1 of the outskirts, tile (62,12)", 62 * 32 + 16, field.player.posX);
        assertEquals(12 * 32 + 32, field.player.posY);
        assertEquals(Boolean.TRUE, get(field, "showTitle"));
        assertEquals("奈希尔西郊", BattleScene.sceneNames[GameConfig.levelCount]);
        assertNotNull("its music plays", GameConfig.controller);
        assertNotSame(music, GameConfig.controller);
        assertEquals(30, field.monsters.length);
    }

    @Test
    public void f_theArrowsPanTheMinimapOfAWideMap() throws Exception
    {
        BattleScene field = game.gameMap;
        press(48);
        frames(1);
        int x = field.map.originX, y = field.map.originY;
        press(-4);
        // Each arrow moves the origin by one 4-px tile against its direction: right moves it left,
        // and two lefts leave it 4 px right of the start.
        assertEquals(x - 4, field.map.originX);
        press(-3);
        press(-3);
        assertEquals(x + 4, field.map.originX);
        press(-2);
        assertEquals("24 rows fit: no vertical panning", y, field.map.originY);
        press(48);
        frames(1);
        assertEquals(1, GameScene.currentScene);
    }

    @Test
    public void g_theLairGateOpensOnlyOnceTheBossQuestIsTaken() throws Exception
    {
        BattleScene field = game.gameMap;
        field.player.setPosition(48, 12 * 32 + 28);
        hold(-3, 4);
        // The gate is hit but no portal opens: cell 3 stays 1 and the level stays 2.
        assertEquals(22, field.hitResult[0]);
        assertEquals("closed while quest 2 is not taken", 1, cell(3).state);
        assertEquals(2, GameConfig.levelCount);
        assertFalse(GameConfig.fading);

        // This marks quest 2 as taken directly; crossing the gate then sets cell 3 to 2 and lands
        // at x 92*32+16 = 2960 on level 15.
        cell(2).state = 1;
        takePortal(-3);
        assertEquals("the gate opened", 2, cell(3).state);
        assertEquals(15, GameConfig.levelCount);
        assertEquals(92 * 32 + 16, game.gameMap.player.posX);
    }
}
