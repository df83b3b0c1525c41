/*
 * Hosts one of two child screens, a BattleScene or a CartoonScreen, and switches between them
 * through a striped fade and a loading step spread over several update ticks. load restores the
 * settings and either a saved slot or a fresh player into static fields shared with other classes,
 * then calls startFade to choose the first child. startFade arms the covering half of the fade.
 * update grows the stripes to full, then moves to scene 0, where the old child is released, the
 * new one is built and loaded, and the screen is uncovered. Input, painting and pointer events are
 * routed by currentScene, and keys are dropped while a fade runs.
 */
package ui.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import control.GameConfig;
import control.rms.RecordStorage;
import elements.Cell;
import elements.GameDataTables;
import elements.MissionScenes;
import elements.UnitState;
import tools.DrawUtil;
import tools.ScreenMetrics;
import ui.Screen;
import ui.menu.MainMenu;

public final class GameScene extends Screen {

    /**
     * Counts update ticks since the last scene switch. In scene 0, tick 1 releases the old child,
     * tick 2 builds the new one, and every tick from 3 calls its load until it returns true.
     */
    public static int sceneState = 0;
    public BattleScene gameMap = null;
    public CartoonScreen menuLayer = null;

    public static MissionScenes mission = null;
    public static GameDataTables dataTables = null;
    /**
     * Shared player state, created in load and read and changed by EventChecker and HarvestPanel.
     */
    public static UnitState player = null;
    /**
     * Child to build during scene 0: 0 builds a BattleScene, 1 a CartoonScreen, and 3 switches the
     * canvas to screen 3. Other values leave scene 0 idle.
     */
    public static int pendingScene = 0;
    /**
     * Routing key for input, painting and update: 0 is loading, 1 battle, 2 cartoon, and 3 the
     * battle drawn by drawWorld with keys sent to its map.
     */
    public static int currentScene = 0;
    // 记录文件所保存的值们
    private int[] savedValues = null;
    /**
     * Values of the loaded save slot, read by index in load. savedIndex is the cursor through its
     * arrays.
     */
    public int[] savedData = null;
    public int savedIndex = 0;
    // 初始化情况，当首次初始化时不渐变
    public static boolean firstRun = false;

    public RecordStorage recordStore;

    public static Random random = new Random();
    /**
     * startFade always sets this to 0, so a finished cover always returns to the loading scene.
     */
    private static int nextScene = 0;
    /**
     * Becomes pendingScene when the cover finishes, which selects the child that scene 0 builds.
     */
    private static int nextSceneOption = 0;
    // 转场提示文字下标
    private static int fadeTextIndex;
    // 转场遮罩条宽度
    public static int fadeAlpha = 0;
    // 为 true 时遮罩按竖条绘制，否则按横条绘制
    private boolean flagX;

    public GameScene(GameCanvas canvas) {
        flagX = false;
        this.canvas = canvas;
        // Makes the first startFade, called from load, skip the fade and go straight to loading.
        firstRun = true;
    }

    private static void logException(Exception e1) {
        e1.toString();
    }

    public final boolean load() {
        recordStore = new RecordStorage();
        dataTables = new GameDataTables();
        mission = new MissionScenes();

        try {
            mission.loadScenes("/sceneScript/mission.bin");
        } catch (Exception e1) {
            Exception e = e1;
            // A failed mission script load is only printed, and loading goes on. The save-slot
            // branch below walks mission.scenes, so it sees whatever was loaded.
            logException(e1);
            e.printStackTrace();
        }

        // 读取游戏设置与游戏记录
        if (RecordStorage.openStore(3)) {
            // Store 3 holds settings.length values, then one hints flag where 1 means on. With
            // four settings, the flag is at index 4.
            int recordIndex = 0;
            savedValues = recordStore.loadAll();
            int i = 0;
            for (i = 0; i < GameEngine.settings.length; i++) {
                // 读取记录文件的内容到游戏设置
                GameEngine.settings[i] = savedValues[recordIndex];
                recordIndex++;
            }
            // 读取 引导功能开启或关闭记录
            GameConfig.hintsEnabled = savedValues[recordIndex] == 1;
        }

        // 初始化游戏数据
        int sceneType = 0;
        // Menu entry 1 continues from slot slotIndex. Any other entry starts a new player built
        // with 1 and given 800 gold.
        if (MainMenu.menuIndex == 1) {
            RecordStorage.openStore(MainMenu.slotIndex);
            savedData = recordStore.loadAll();

            // Slot layout: index 7 is the constructor argument, 8 hp, 9 mp, 10 to 14 the exp pool,
            // gold and skill slots, and 15 to 22 the scalar fields and flags. Arrays start at 23.
            player = new UnitState(savedData[7]);
            player.expPool = savedData[10];
            player.gold = savedData[11];
            player.skillSlot10 = savedData[12];
            player.skillSlot20 = savedData[13];
            player.skillSlot30 = savedData[14];
            // Runs after the skill slots are restored and before hp and mp, so the saved hp and mp
            // are set last and stay.
            player.recalculateStats();
            player.hp = savedData[8];
            player.mp = savedData[9];
            player.cooldown = savedData[15];
            player.attackMultiplier = savedData[16];
            player.speedMultiplier = savedData[17];
            player.kills = savedData[18];
            player.pendingCount = savedData[19];
            // Flags are stored as 1 for true; any other value reads as false.
            player.invincible = savedData[20] == 1;
            player.stunned = savedData[21] == 1;
            player.silenced = savedData[22] == 1;
            // Each array starts at a fixed offset: 23 cooldowns, 33 egg counts, 37 eggs smashed, 41
            // item pairs. These offsets must match the write layout.
            savedIndex = 23;

            for (int i = 0; i < player.skillCooldowns.length; i++) {
                player.skillCooldowns[i] = savedData[savedIndex + i];
            }

            savedIndex = 33;

            for (int i = 0; i < player.buffAmounts.length; i++) {
                player.buffAmounts[i] = savedData[savedIndex + i];
            }

            savedIndex = 37;

            for (int i = 0; i < player.eggsSmashed.length; i++) {
                player.eggsSmashed[i] = savedData[savedIndex + i];
            }

            savedIndex = 41;

            for (int i = 0; i < player.buffTable.length; i++) {
                // Pair i sits at 41 + 2i and 42 + 2i, so pair 3 reads indices 47 and 48.
                player.buffTable[i][0] = savedData[savedIndex + (i << 1)];
                player.buffTable[i][1] = savedData[savedIndex + (i << 1) + 1];
            }

            // A fixed step of 80 values, forty pairs, so scene states begin at index 121 whatever
            // buffTable.length is.
            savedIndex += 80;

            Cell cell = null;

            int i;
            // Scenes are keyed by the strings "1" up to the count and read in that order: scene 1
            // takes index 121 and scene 2 index 122.
            for (i = 1; i <= mission.scenes.size(); i++) {
                cell = (Cell) mission
                        .scenes.get(Integer.toString(i));
                cell.state = savedData[savedIndex];
                savedIndex++;
            }
        } else {
            player = new UnitState(1);
            player.gold = 800;
            // A new game starts in the cartoon child only when levelCount is 1 and cartoonId is 2.
            // Otherwise sceneType 0 selects battle.
            if (GameConfig.levelCount == 1 && GameConfig.cartoonId == 2) {
                sceneType = 1;
            }
        }

        // With firstRun still set, this only sets currentScene 0 and pendingScene, so the next
        // update ticks load the chosen child without a fade.
        startFade(sceneType);
        return true;
    }

    public final void onKey(int keyCode) {
        // GameConfig.fading is set by startFade for the whole fade. While it is set, input
        // is dropped.
        if (GameConfig.fading) {
            return;
        }

        // Scene 0 ignores keys, and scene 3 sends them to the map rather than to the battle scene.
        switch (currentScene) {
            case 0:
            default:
                break;
            case 1:
                gameMap.onKey(keyCode);
                break;
            case 2:
                menuLayer.onKey(keyCode);
                break;
            case 3:
                gameMap.map.handleKey(keyCode);
                break;
        }
    }

    public final void onKeyRelease(int keyCode) {
        if (GameConfig.fading) {
            return;
        }

        // Scene 3 gets no release events here.
        switch (currentScene) {
            case 0:
            default:
                break;
            case 1:
                gameMap.onKeyRelease(keyCode);
                break;
            case 2:
                menuLayer.onKeyRelease(keyCode);
                break;
        }
    }

    public final void paint(Graphics graphics) {
        switch (currentScene) {
            case 0:
            default:
                break;
            case 1:
                gameMap.paint(graphics);
                break;
            case 2:
                menuLayer.paint(graphics);
                break;
            case 3:
                gameMap.drawWorld(graphics);
                break;
        }

        // Drawn last so the stripes cover whichever child was painted.
        if (GameConfig.fading) {
            drawFadeOverlay(graphics);
        }
    }


    public static void startFade(int scene) {
        if (firstRun) {
            firstRun = false;
            sceneState = 0;
            currentScene = 0;
            pendingScene = scene;
        } else {
            // The unsigned shift clears the sign bit, so the remainder is 0, 1 or 2 and picks one
            // of three hint texts.
            fadeTextIndex = (random.nextInt() >>> 1) % 3;
            nextScene = 0;
            nextSceneOption = scene;
            // fadingIn false means the screen is covering: fadeAlpha rises to 16, then
            // update() switches scene.
            GameConfig.fadingIn = false;
            GameConfig.fading = true;
        }
    }

    public final void update() {
        // In scene 1 the fade runs in two halves. Uncovering lowers fadeAlpha by one per tick to 0
        // and then clears both flags. Covering raises it to 16, then either leaves for screen 3
        // when returnToTitle is set or moves to scene 0 with the stored option.
        if (currentScene == 1) {
            if (GameConfig.fading) {
                if (GameConfig.fadingIn) {
                    if (fadeAlpha > 0) {
                        fadeAlpha--;
                    } else {
                        GameConfig.fadingIn = false;
                        GameConfig.fading = false;
                    }
                } else if (fadeAlpha < 16) {
                    fadeAlpha++;
                } else if (GameConfig.returnToTitle) {
                    GameConfig.returnToTitle = false;
                    canvas.setScreen(3);
                } else {
                    // sceneState is reset, and the return below skips the increment. The first
                    // tick in scene 0 therefore finds sceneState 0 and does nothing; release
                    // follows at 1, building at 2 and loading from 3.
                    sceneState = 0;
                    currentScene = nextScene;
                    pendingScene = nextSceneOption;
                }
                // 转场期间不推进场景计数
                return;
            } else {
                gameMap.update();
            }
        } else if (currentScene == 2) {
            // Same fade as scene 1, except that a finished cover never checks returnToTitle.
            if (GameConfig.fading) {
                if (GameConfig.fadingIn) {
                    if (fadeAlpha > 0) {
                        fadeAlpha--;
                    } else {
                        GameConfig.fadingIn = false;
                        GameConfig.fading = false;
                    }
                } else if (fadeAlpha < 16) {
                    fadeAlpha++;
                } else {
                    sceneState = 0;
                    currentScene = nextScene;
                    pendingScene = nextSceneOption;
                }
                // 转场期间不推进场景计数
                return;
            } else {
                menuLayer.update();
            }
        } else if (currentScene == 0) {
            if (pendingScene == 0) {
                // Both children are released before either reference is dropped at sceneState 2.
                if (sceneState == 1) {
                    if (gameMap != null) {
                        gameMap.release();
                    }

                    if (menuLayer != null) {
                        menuLayer.release();
                    }
                } else if (sceneState == 2) {
                    // The music controller is stopped and released before the new child is made.
                    if (GameConfig.controller != null) {
                        GameConfig.controller.stop();
                        GameConfig.controller.release();
                        GameConfig.controller = null;
                    }

                    menuLayer = null;
                    gameMap = null;
                    gameMap = new BattleScene(this, canvas);
                } else if (sceneState > 2) {
                    // load is retried on every tick until it returns true. The overlay then starts
                    // fully covering at 16 and uncovers over 16 ticks in scene 1.
                    boolean result = gameMap.load();
                    if (result) {
                        fadeAlpha = 16;
                        GameConfig.fadingIn = true;
                        GameConfig.fading = true;
                        currentScene = 1;
                    }
                }
            } else if (pendingScene == 1) {
                if (sceneState == 1) {
                    if (menuLayer != null) {
                        menuLayer.release();
                    }

                    if (gameMap != null) {
                        gameMap.release();
                    }
                } else if (sceneState == 2) {
                    if (GameConfig.controller != null) {
                        GameConfig.controller.stop();
                        GameConfig.controller.release();
                        GameConfig.controller = null;
                    }

                    menuLayer = null;
                    gameMap = null;
                    menuLayer = new CartoonScreen();
                } else if (sceneState > 2) {
                    boolean result = menuLayer.load();
                    if (result) {
                        fadeAlpha = 16;
                        GameConfig.fadingIn = true;
                        GameConfig.fading = true;
                        currentScene = 2;
                    }
                }
            } else if (pendingScene == 3) {
                // Called on every tick while pendingScene is 3 in scene 0.
                canvas.setScreen(3);
            }
        }

        sceneState++;
        // Wraps so the counter never overflows. Any value above 2 only repeats the load step.
        if (sceneState > 100000) {
            sceneState = 0;
        }
    }

    /**
     * Pointer events reach only scenes 1 and 2.
     */
    public final void onPointer(int x, int y) {
        if (currentScene == 1) {
            gameMap.onPointer(x, y);
        } else if (currentScene == 2) {
            menuLayer.onPointer(x, y);
        }
    }

    public final void release() {
        if (gameMap != null) {
            gameMap.release();
            gameMap = null;
        }

        if (menuLayer != null) {
            menuLayer.release();
        }

        if (GameConfig.controller != null) {
            GameConfig.controller.stop();
            GameConfig.controller.release();
            GameConfig.controller = null;
        }

        // The static tables are dropped here, so load must run again before they are used.
        dataTables = null;
    }

    public final void hide() {
        Object o = null;
        // Leaves music playing when GameEngine asks for it. Otherwise the controller is stopped
        // and released, but only when music is on.
        if (GameEngine.shouldKeepMusic()) {
            return;
        }

        if (GameConfig.musicOn && GameConfig.controller != null) {
            GameConfig.controller.stop();
            GameConfig.controller.release();
            GameConfig.controller = null;
        }
    }

    public final void resume() {
        // Scenes 1 and 3 both resume the battle child.
        if (currentScene == 1 || currentScene == 3) {
            gameMap.resume();
        } else if (currentScene == 2) {
            menuLayer.resume();
        }
    }

    private void drawFadeOverlay(Graphics graphics) {
        graphics.setFont(DrawUtil.font);
        graphics.setColor(0);
        if (flagX) {
            // Stripes start every 16 pixels and are fadeAlpha wide, so at 16 they touch and cover
            // the screen. The extra stripe covers the leftover: a width of 176 gives 176 >> 4 =
            // 11, plus 1, so 12 stripes starting at 0 through 176.
            for (int i = 0; i < (ScreenMetrics.width >> 4) + 1; i++) {
                graphics.setClip(i << 4, 0, fadeAlpha, ScreenMetrics.height);
                graphics.fillRect(i << 4, 0, fadeAlpha, ScreenMetrics.height);
            }
        } else {
            for (int i = 0; i < (ScreenMetrics.height >> 4) + 1; i++) {
                graphics.setClip(0, i << 4, ScreenMetrics.width, fadeAlpha);
                graphics.fillRect(0, i << 4, ScreenMetrics.width, fadeAlpha);
            }
        }

        if (fadeAlpha >= 16) {
            graphics.setColor(16777215);
            // The clip is reset because the stripe loop leaves it on the last stripe. Anchor 17 is
            // HCENTER | TOP.
            graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
            switch (fadeTextIndex) {
                case 0:
                    graphics.drawString("按1号键可以使用技能", ScreenMetrics.centerX, ScreenMetrics.centerY, 17);
                    return;
                case 1:
                    graphics.drawString("迷路的时候可以按0号键", ScreenMetrics.centerX, ScreenMetrics.centerY, 17);
                    return;
                case 2:
                    graphics.drawString("5号键攻击敌人", ScreenMetrics.centerX, ScreenMetrics.centerY, 17);
                    return;
                default:
                    return;
            }
        }
    }
}
