package ui.game;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

import control.GameBoot;
import control.GameConfig;
import elements.Cell;
import elements.Element;
import ui.menu.MainMenu;

/** Save from the town's system menu, back to the title, and continue from that slot. */
public class ContinueTest
{

    @Test
    public void aSlotSavedInTheTownRestoresTheGame() throws Exception
    {
        final GameScene game = GameBoot.toTown();
        BattleScene town = game.gameMap;
        GameBoot.call("keyPressed", -2);        // a few steps down, off the entry tile
        GameBoot.frames(3);
        GameBoot.call("keyReleased", -2);
        // Gold, HP, item 51 and mission cell 1 all change, so the load must bring back both hero
        // and mission data.
        GameScene.player.gold = 4321;
        GameScene.player.hp = 17;
        GameScene.player.addBuff(51, 2);
        ((Cell)GameScene.mission.scenes.get("1")).state = 1;
        int level = GameScene.player.level;

        GameBoot.press(-7);                     // the system menu
        GameBoot.waitUntil(() -> BattleScene.phase == 6, 5000);
        // Hero and walker 43 positions are read once the system menu is open (phase 6). They must
        // come back exactly.
        int x = town.player.posX, y = town.player.posY;
        Element walker = (Element)town.scene.npcs.get("43");
        int wx = walker.posX, wy = walker.posY;
        GameBoot.press(-2);                     // 保存进度
        GameBoot.press(-5);
        GameBoot.press(-2);                     // 存档二
        GameBoot.press(-5);
        GameConfig.slotScores = new int[3][7];  // as after a restart: the title reads the slots again
        GameBoot.press(-2);
        GameBoot.press(-2);                     // 返回标题
        GameBoot.press(-5);
        GameBoot.press(-5);
        MainMenu menu = (MainMenu)GameBoot.waitForScreen(MainMenu.class, 10000);
        GameBoot.waitUntil(() -> !GameConfig.fading, 5000);
        int[] slot = GameConfig.slotScores[1];
        // In a slot, [0] is the save's year and [6] its scene.
        assertEquals("the slot's date", Calendar.getInstance().get(Calendar.YEAR), slot[0]);
        assertEquals("and scene", 1, slot[6]);

        GameBoot.press(-2);                     // 继续游戏
        GameBoot.press(-5);
        GameBoot.press(-5);                     // 存档一 is empty: nothing happens
        GameBoot.frames(3);
        assertSame(menu, GameBoot.canvas.currentScreen);
        // Screen pixels, 240 to a row. Slot boxes are 64 px apart: 存档二 from row 200, 存档三 from row
        // 264.
        int[] shown = GameBoot.screen();
        int h = ((Integer)GameBoot.get(menu, "slotHeight")).intValue();
        assertTrue("存档二's date line is drawn in its box", labelIn(shown, 136 + 64, h));
        assertTrue("empty 存档三's label is drawn in its box", labelIn(shown, 136 + 128, h));
        GameBoot.press(-2);
        GameBoot.press(-5);
        final GameScene again = (GameScene)GameBoot.waitForScreen(GameScene.class, 10000);
        GameBoot.waitUntil(() -> GameScene.currentScene == 1 && again.gameMap != null, 15000);
        assertEquals(level, GameScene.player.level);
        assertEquals(4321, GameScene.player.gold);
        assertEquals(17, GameScene.player.hp);
        assertTrue(GameScene.player.hasBuff(51, 2));
        assertTrue(GameScene.player.hasBuff(40, 2));
        assertEquals(1, ((Cell)GameScene.mission.scenes.get("1")).state);
        assertEquals(1, GameConfig.levelCount);
        assertEquals(x, again.gameMap.player.posX);
        assertEquals(y, again.gameMap.player.posY);
        Element w = (Element)again.gameMap.scene.npcs.get("43");
        assertEquals(wx, w.posX);
        assertEquals(wy, w.posY);
    }

    /**
     * Whether the screen's rows y to y + h hold text of the unselected labels' orange (0xE39530),
     * also where smoothing blends it into the black box; the boxes' grey frames are never orange.
     */
    private static boolean labelIn(int[] pixels, int y, int h)
    {
        // Red minus blue above 0x40 marks orange: 0xE3 - 0x30 = 0xB3. Grey and black give about 0.
        for(int i = y * 240; i < (y + h) * 240; i++)
            if((pixels[i] >> 16 & 0xff) - (pixels[i] & 0xff) > 0x40)
                return true;
        return false;
    }
}
