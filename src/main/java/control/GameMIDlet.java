/*
 * Starts and resumes the MIDlet and loads the screen and text configuration. On the first startApp
 * it hands off to a new GameEngine; later calls only show the canvas. createScreens must run
 * before showCanvas, because it loads the configuration into ScreenMetrics and GameConfig and then
 * builds the canvas and gets the Display. pauseApp and showCanvas switch the canvas's static
 * running flags.
 */
package control;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import tools.ScreenMetrics;
import ui.game.GameEngine;

public class GameMIDlet extends MIDlet
{

    public GameMIDlet()
    {
        canvas = null;
        display = null;
    }

    protected void startApp()
    {
        // launchCount tells the first start apart from a resume after a pause.
        if(launchCount == 0)
        {
            (new GameEngine(this, 0)).start();
            launchCount++;
        } else
        {
            showCanvas();
        }
    }

    protected void destroyApp(boolean flag)
    {
    }

    protected void pauseApp()
    {
        if(!GameCanvas.running)
            return;
        // Both flags are cleared even when hideNotify skipped its work because GameEngine.busy was
        // set.
        canvas.hideNotify();
        GameCanvas.running = false;
        GameCanvas.anyKeyPending = false;
    }

    public static void loadConfig()
    {
        // Reads the packed resource in order: 20 skipped bytes, a size string, a level-name
        // string, a level-text string, a suffix string, three ints and one more string.
        InputStream inputstream = GameMIDlet.class.getResourceAsStream("/scnb.png");
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try
        {
            datainputstream.skip(20L);
            String s = datainputstream.readUTF();
            // Width comes from the first three characters and height from index 4 onward, so
            // "240x320" gives 240 and 320. The character at index 3 is skipped.
            ScreenMetrics.width = Integer.parseInt(s.substring(0, 3));
            ScreenMetrics.height = Integer.parseInt(s.substring(4, s.length()));
            ScreenMetrics.centerX = ScreenMetrics.width >> 1;
            ScreenMetrics.centerY = ScreenMetrics.height >> 1;
            // One extra buffer column or row is added when the size is not a multiple of 32.
            ScreenMetrics.bufferCols = ScreenMetrics.width % 32 != 0 ? (ScreenMetrics.width >> ScreenMetrics.tileShift) + 2 : (ScreenMetrics.width >> ScreenMetrics.tileShift) + 1;
            ScreenMetrics.bufferRows = ScreenMetrics.height % 32 != 0 ? (ScreenMetrics.height >> ScreenMetrics.tileShift) + 2 : (ScreenMetrics.height >> ScreenMetrics.tileShift) + 1;
            // These offsets center a 240x320 area. For example, a 176-pixel width gives offsetX
            // -32.
            ScreenMetrics.offsetX = (ScreenMetrics.width - 240) / 2;
            ScreenMetrics.offsetY = (ScreenMetrics.height - 320) / 2;
            String s1 = datainputstream.readUTF();
            String s2 = datainputstream.readUTF();
            // The first character of s1 is the level count, so only a single digit (0 to 9) can be
            // read.
            GameConfig.levelNames = new String[Integer.parseInt(s1.substring(0, 1))];
            GameConfig.levelTexts = new String[Integer.parseInt(s1.substring(0, 1))];
            String s3 = s1.substring(1, s1.length());
            int i = 0;
            int j = 0;
            int k = 0;
            int l = 0;
            for(int i1 = 0; i1 < GameConfig.levelNames.length; i1++)
            {
                // Each entry is the text between one '*' and the next, and the first entry starts
                // after the character at index 0. For s3 "*A*B*" with a count of 2, the first pass
                // takes index 1 to 2 ("A") and the second takes index 3 to 4 ("B").
                i = j;
                j = s3.indexOf('*', i + 1);
                GameConfig.levelNames[i1] = s3.substring(i + 1, j);
                k = l;
                l = s2.indexOf('*', k + 1);
                GameConfig.levelTexts[i1] = s2.substring(k + 1, l);
            }

            GameConfig.textSuffix = datainputstream.readUTF();
            GameConfig.progressValue = datainputstream.readInt();
            GameConfig.layoutStyle = datainputstream.readInt();
            GameConfig.extraValue = datainputstream.readInt();
            String s4 = null;
            s4 = datainputstream.readUTF();
            // Only layout style 4 appends the final string to every level text. With any other
            // style that string is read and then dropped.
            if(GameConfig.layoutStyle == 4)
            {
                for(int j1 = 0; j1 < GameConfig.levelNames.length; j1++)
                    GameConfig.levelTexts[j1] = (new StringBuffer()).append(GameConfig.levelTexts[j1]).append(s4).toString();

            }
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        finally
        {
            try
            {
                datainputstream.close();
            }
            catch(IOException ioexception1)
            {
                logError(ioexception1);
                ioexception1.printStackTrace();
            }
        }
    }

    public static void logError(Exception e)
    {
        e.toString();
    }

    public void createScreens()
    {
        canvas = null;
        display = null;
        // The configuration is loaded first so that screen sizes and level text are set before the
        // canvas builds its first screens and starts its loop thread.
        loadConfig();
        canvas = new GameCanvas(this);
        display = Display.getDisplay(this);
    }

    public void showCanvas()
    {
        display.setCurrent(canvas);
        if(GameCanvas.running)
        {
            return;
        } else
        {
            canvas.showNotify();
            GameCanvas.running = true;
            return;
        }
    }

    /**
     * Builds a new configuration, canvas and Display reference, replacing the old ones.
     */
    public void restart()
    {
        createScreens();
    }

    public void resume()
    {
        showCanvas();
    }

    private GameCanvas canvas;
    private Display display;
    public static int launchCount = 0;
}
