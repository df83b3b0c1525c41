/*
 * Runs an upload from the system menu end to end against a ScoreServer on a free localhost port,
 * which the emulator proxy names as Score-Server. The statics the menu reads (the midlet, the data
 * tables and a player with 1500 coins) are set before the menu is built. The test then polls the
 * menu's uploadText, calling updateSystemMenu between sleeps so the text can leave its uploading
 * state.
 */
package ui.game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import control.GameMIDlet;
import elements.GameDataTables;
import elements.UnitState;
import scoreserver.ScoreServer;

/** 上传积分 in the system menu uploads the score and shows the rank the server gave. */
public class ScoreUploadTest
{

    @Test
    public void systemMenuShowsTheRank() throws Exception
    {
        ScoreServer server = new ScoreServer();
        String host = "localhost:" + server.start(0);
        try
        {
            MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {MicroEmulator.class},
                    (proxy, method, args) -> "getAppProperty".equals(method.getName()) && "Score-Server".equals(args[0]) ? host : null));
            GameEngine.midlet = new GameMIDlet();
            GameScene.dataTables = new GameDataTables();
            GameScene.player = new UnitState(1);
            GameScene.player.coins = 1500;
            GameMenu menu = new GameMenu(new BattleScene(null));
            // Five presses of -2 move the selection down onto the entry that -5 then opens.
            for(int i = 0; i < 5; i++)
                menu.systemMenuKeyPressed(-2);
            menu.systemMenuKeyPressed(-5);                                  // 上传积分
            for(int i = 0; i < 100 && "正在上传……".equals(shown(menu)); i++)
            {
                Thread.sleep(50);
                menu.updateSystemMenu();
            }
            // The server is new and holds only this score, so nothing ranks higher and the rank is
            // 1.
            assertEquals("上传成功，排名第1名", shown(menu));
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    private static Object shown(GameMenu menu) throws Exception
    {
        return control.GameBoot.get(menu, "uploadText");
    }
}
