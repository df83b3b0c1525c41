/*
 * Runs the title menu as a small state machine: the `state` field picks which page `paint` draws
 * and which key map `onKey` applies, while `update` advances the purchase bookkeeping, the fade
 * and the animation tick once per frame. `load` must run before the first `paint`, because it
 * fills the images, starts the music, reads the three save slots into `GameConfig.slotScores` and
 * restores the purchase flag from store 4. The SMS purchase handshake is carried by static flags
 * in `GameEngine`: `onKey` raises them, code outside this class answers, and `update` reads the
 * answer. `release` and `hide` stop the shared music player, and `resume` restarts it.
 */
package ui.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameConfig;
import control.rms.RecordStorage;

import tools.SoundPlayer;
import tools.DrawUtil;
import tools.ScreenMetrics;

import ui.Screen;
import ui.game.GameEngine;

/**
 * 主菜单场景，包含短信购买提示、主菜单、存档选择、声音设置、说明、关于等
 */
public final class MainMenu extends Screen {

    // 菜单状态
    private int state = 6;                // 当前状态：0通知，2音乐开关，3说明，6菜单，7存档，8关于
    /**
     * The state values are sparse. `paint` switches on the literal numbers 0, 2, 3, 6, 7 and 8
     * rather than on these names, so changing a constant also means changing paint's case labels.
     */
    private static final int NOTICE = 0, MUSIC = 2, LEGEND = 3, MAIN_MENU = 6, SAVE_SELECT = 7, ABOUT = 8;

    // 图像
    private Image backgroundImage = null;
    /**
     * These images are set by loadImages and set back to null by release. The background, text,
     * text-background and menu images feed drawMainScreen, the rims and map icons feed
     * drawStatsLegend, and systemImage and dcImage feed drawSaveSlots.
     */
    private Image textImage = null;
    private Image textBgImage = null;
    private Image menuImage = null;
    private Image dcImage = null;
    private Image systemImage = null;
    private Image hpRimImage = null;
    private Image skillRimImage = null;
    private Image expRimImage = null;
    private Image heroIcon;
    private Image weaponIcon;
    private Image medicineIcon;
    private Image shopIcon;

    // 数据
    public boolean smsSent = false;          // 是否已完成短信购买
    /**
     * Filled by load from store 4 only when that store opens. Element 0 equal to 1 marks the
     * purchase as complete.
     */
    private int[] saveData = null;
    /**
     * Counts the messages still owed, in units of GameConfig.progressValue. load sets it to 4, and
     * each confirmed reply in update lowers it by progressValue.
     */
    private int smsRemaining = 0;

    // 菜单索引
    public static int menuIndex = 0;
    /**
     * Counts frames only while no fade runs, and wraps to 0 past 1000000 so tick/2 in
     * drawMainScreen stays non-negative.
     */
    private int tick = 0;
    /**
     * Ranges from 0 to 16. It is also the thickness in pixels of each blind stripe in drawFade, so
     * 16 covers the screen fully.
     */
    private int fadeFrame = 0;               // 转场帧数
    /**
     * Chooses column stripes (true) or row stripes (false) in drawFade.
     */
    private boolean verticalWipe = false;

    // 地图（存档界面使用）
    private int[][] tileMap = {
            {1,2,2,2,2,2,2,2,2,2,2,2,2,2,3},
            {4,5,5,5,5,5,5,5,5,5,5,5,5,5,6},
            {14,0,0,0,0,0,0,0,0,0,0,0,0,0,7},
            {14,0,0,0,0,0,0,0,0,0,0,0,0,0,7},
            {14,0,0,0,0,0,0,0,0,0,0,0,0,0,7},
            {14,0,1,2,2,2,2,2,2,2,2,2,3,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,8,9,9,9,9,9,9,9,9,9,10,0,7},
            {14,0,1,2,2,2,2,2,2,2,2,2,3,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,8,9,9,9,9,9,9,9,9,9,10,0,7},
            {14,0,1,2,2,2,2,2,2,2,2,2,3,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,8,9,9,9,9,9,9,9,9,9,10,0,7},
            {14,0,0,0,0,0,0,0,0,0,0,0,0,0,7},
            {11,12,12,12,12,12,12,12,12,12,12,12,12,12,13},
            {8,9,9,9,9,9,9,9,9,9,9,9,9,9,10}
    };
    /**
     * Selected save slot, 0 to 2. onKey wraps it, and load, the save page's back key and the about
     * page's back key reset it to 0.
     */
    public static int slotIndex = 0;

    /**
     * Font height, taken in load. drawSaveSlots uses it to size each label and to lift the scene
     * name one line above the slot label.
     */
    private int slotHeight = 0;
    /**
     * Its instance calls (loadSlot, loadAll, saveFlag) follow a static RecordStorage.openStore or
     * createStore call for the store index in use.
     */
    private RecordStorage saveStore;

    /**
     * drawAbout shows all eight lines only when layoutStyle is 3; otherwise the last two are
     * dropped.
     */
    private String[] infoLines = {
            "版本1.0.0", "示例科技出品", "电话：", "(+8600)-00000000",
            "客服信箱：", "service@mail.example", "更多游戏：", "   games.example"
    };
    /**
     * Two halves of the purchase prompt. paint inserts the message count and price between them
     * and appends the progress after them.
     */
    private String[] smsText = {
            "您是否还在寻找乱世争雄的终极意义？您是否也想置身于百家争鸣、英雄辈出的时代演绎一场战国英雄的传说？发送短信",
            "元每条，不含通信费）即可永久开启rpg游戏巨作《索伦战纪》，尽享淋漓尽致的游戏体验并可能获得psp3000等神秘大奖！你还等什么呢？"
    };

    /**
     * Only keeps the canvas, used later for setScreen and stop; no resources are taken until load.
     */
    public MainMenu(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final boolean load() {
        // Starting at 16 with fadingIn set makes update count the blinds down to 0, so the menu is
        // revealed.
        if (GameConfig.fading) {
            fadeFrame = 16;
            GameConfig.fadingIn = true;
        }
        loadImages();
        if (GameConfig.musicOn) {
            GameConfig.controller = new SoundPlayer("/5.mid", 0, -1);
            GameConfig.controller.play();
        }
        saveStore = new RecordStorage();
        // Slots 0 to 2 map to stores 0 to 2. A slot whose store does not open keeps whatever
        // slotScores entry it already had.
        for (int i = 0; i < 3; i++) {
            if (RecordStorage.openStore(i)) {
                GameConfig.slotScores[i] = saveStore.loadSlot();
            }
        }
        slotIndex = 0;
        menuIndex = 0;
        slotHeight = DrawUtil.font.getHeight();
        smsRemaining = 4;
        // The && short-circuits, so saveData is assigned only when store 4 opens. Otherwise
        // smsSent is false and saveData keeps its earlier value.
        smsSent = RecordStorage.openStore(4) && (saveData = saveStore.loadAll())[0] == 1;
        return true;
    }

    private final void loadImages() {
        // When GameEngine reports itself loaded, the image fields are left as they are.
        if (GameEngine.isLoaded()) return;
        backgroundImage = DrawUtil.loadImage("/menu/background.png");
        textImage = DrawUtil.loadImage("/menu/ziti.png");
        textBgImage = DrawUtil.loadImage("/menu/zitibeijing.png");
        menuImage = DrawUtil.loadImage("/menu/menu.png");
        systemImage = DrawUtil.loadImage("/game/system1.png");
        dcImage = DrawUtil.loadImage("/game/dc.png");
        hpRimImage = DrawUtil.loadImage("/game/hmrim.png");
        skillRimImage = DrawUtil.loadImage("/game/skillrim.png");
        expRimImage = DrawUtil.loadImage("/game/exprim.png");
        heroIcon = DrawUtil.loadImage("/game/smallmapheroicon.png");
        weaponIcon = DrawUtil.loadImage("/game/smallmapwuqidianicon.png");
        medicineIcon = DrawUtil.loadImage("/game/smallmapyaodianicon.png");
        shopIcon = DrawUtil.loadImage("/game/smallmapludianicon.png");
        DrawUtil.loadImage("/game/chukou.png");
    }

    /**
     * Sets the font once, then draws the page for the current state. The purchase page (state 0)
     * is built inline: a prompt, a failure notice, or a success notice once
     * GameEngine.purchaseDone is set.
     */
    public final void paint(Graphics g) {
        g.setFont(DrawUtil.font);
        switch (state) {
            case 0:
                g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                g.setColor(0x000000);
                g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                if (!GameEngine.purchaseDone) {
                    if (!GameEngine.sendFailed) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                        g.setColor(0x835F23);
                        StringBuffer sb = new StringBuffer(50);
                        // With progressValue 2 and smsRemaining 4, this gives a total of 4/2=2
                        // messages at price 2, sent (4-4)/2=0, still needed 4/2=2. After one
                        // confirmed reply, smsRemaining is 2, so it shows sent 1 and needed 1.
                        sb.append(smsText[0]).append(4 / GameConfig.progressValue)
                                .append("条（").append(GameConfig.progressValue).append(smsText[1])
                                .append("已发送").append((4 - smsRemaining) / GameConfig.progressValue)
                                .append("条，还需要发送").append(smsRemaining / GameConfig.progressValue).append("条");
                        // Layout style 1 appends a service hotline to the prompt.
                        if (GameConfig.layoutStyle == 1) sb.append(",客服电话：010-00000000");
                        String msg = sb.toString();
                        g.setColor(0x835F23);
                        DrawUtil.drawWrapped(g, msg, 10, 20, ScreenMetrics.width - 20, 20);
                        g.setColor(0xFFCC99);
                        // The 40x20 highlight box sits behind the left button (confirm) when
                        // yesSelected is set, and behind the right one (cancel) otherwise.
                        if (GameEngine.yesSelected) g.fillRect(ScreenMetrics.centerX - 50, ScreenMetrics.height - 20, 40, 20);
                        else g.fillRect(ScreenMetrics.centerX + 10, ScreenMetrics.height - 20, 40, 20);
                        // Anchor 17 is Graphics.TOP|HCENTER, so each button label is centred at 30
                        // px left or right of screen centre.
                        DrawUtil.drawText(g, "确定", 0xE39530, ScreenMetrics.centerX - 30, ScreenMetrics.height - 20, 17);
                        DrawUtil.drawText(g, "取消", 0xE39530, ScreenMetrics.centerX + 30, ScreenMetrics.height - 20, 17);
                    } else {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                        g.setColor(0x835F23);
                        g.drawString("发送失败", ScreenMetrics.centerX, ScreenMetrics.centerY - 15,
                                Graphics.TOP | Graphics.HCENTER);
                        g.drawString("请重试", ScreenMetrics.centerX, ScreenMetrics.centerY + 5,
                                Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xFFCC99);
                        // The failure view uses the same button pair, so confirming here retries
                        // the send through onKey.
                        if (GameEngine.yesSelected) g.fillRect(ScreenMetrics.centerX - 50, ScreenMetrics.height - 20, 40, 20);
                        else g.fillRect(ScreenMetrics.centerX + 10, ScreenMetrics.height - 20, 40, 20);
                        DrawUtil.drawText(g, "确定", 0xE39530, ScreenMetrics.centerX - 30, ScreenMetrics.height - 20, 17);
                        DrawUtil.drawText(g, "取消", 0xE39530, ScreenMetrics.centerX + 30, ScreenMetrics.height - 20, 17);
                    }
                } else {
                    g.setColor(0x835F23);
                    DrawUtil.drawText(g, "购买成功", 0xE39530, ScreenMetrics.centerX, ScreenMetrics.centerY - 15, 17);
                    DrawUtil.drawText(g, "祝您愉快", 0xE39530, ScreenMetrics.centerX, ScreenMetrics.centerY + 5, 17);
                }
                break;
            case 2:
                drawSound(g);
                break;
            case 3:
                drawStatsLegend(g);
                break;
            case 6:
                drawMainScreen(g);
                // The blind overlay is drawn only on the main page, which is the only place a fade
                // starts or ends.
                if (GameConfig.fading) drawFade(g);
                break;
            case 7:
                drawSaveSlots(g);
                break;
            case 8:
                drawAbout(g);
                break;
        }
    }

    /**
     * Lines are drawn every 20 px from y=20 with anchor 0 (top-left). The back label uses anchor
     * 40, which is BOTTOM|RIGHT, pinning it to the bottom-right corner.
     */
    private void drawAbout(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.setColor(0x000000);
        g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.setColor(0xFFFFFF);
        int len = GameConfig.layoutStyle == 3 ? infoLines.length : infoLines.length - 2;
        for (int i = 0; i < len; i++) {
            g.drawString(infoLines[i], 0, 20 + i * 20, 0);
        }
        g.drawString("返回", ScreenMetrics.width, ScreenMetrics.height, 40);
    }

    /**
     * Anchor 33 is BOTTOM|HCENTER, so the title and the on/off word sit centred with their
     * baselines at fixed y 160 and 210.
     */
    private void drawSound(Graphics g) {
        clearScreen(g);
        DrawUtil.drawText(g, "声音:(确定键开关)", -1, ScreenMetrics.centerX, 160, 33);
        if (GameConfig.musicOn) {
            DrawUtil.drawText(g, "开", -1, ScreenMetrics.centerX, 210, 33);
        } else {
            DrawUtil.drawText(g, "关", -1, ScreenMetrics.centerX, 210, 33);
        }
        DrawUtil.drawText(g, "返回", -1, ScreenMetrics.width, ScreenMetrics.height, 40);
    }

    /**
     * Lays out a fixed 176x208 diagram of the in-game HUD and map icons with labelled leader
     * lines, centred on the screen by translating the origin.
     */
    private void drawStatsLegend(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.setColor(0x000000);
        g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        // For a 240x320 screen the origin moves by (64>>1, 112>>1) = (32, 56). Every coordinate
        // below is relative to that point.
        g.translate((ScreenMetrics.width - 176) >> 1, (ScreenMetrics.height - 208) >> 1);
        g.drawImage(hpRimImage, 0, 0, 0);
        for (int i = 0; i < 4; i++) {
            // Four 24x24 skill frames side by side at x = 3, 28, 53 and 78.
            DrawUtil.drawImageRegion(g, skillRimImage, 3 + 25 * i, 70, 24, 24);
        }
        DrawUtil.drawImageRegion(g, expRimImage, 2, 95, 107, 6);
        // Clip is reset to the whole screen before the white lines and labels are drawn.
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.setColor(-1);
        g.drawLine(90, 30, 90, 15);
        g.drawLine(90, 15, 120, 15);
        g.drawString("生命", 120, 5, 0);
        g.drawLine(107, 40, 120, 40);
        g.drawString("魔法", 120, 30, 0);
        g.drawLine(50, 50, 50, 60);
        g.drawLine(50, 60, 120, 60);
        g.drawString("等级", 120, 50, 0);
        g.drawLine(101, 80, 120, 80);
        g.drawString("技能", 120, 70, 0);
        g.drawLine(105, 100, 120, 100);
        g.drawString("经验", 120, 90, 0);
        g.drawImage(heroIcon, 15, 115, 0);
        g.drawImage(weaponIcon, 55, 115, 0);
        g.drawImage(medicineIcon, 95, 115, 0);
        g.drawImage(shopIcon, 135, 115, 0);
        // Leader lines drop from each icon to its label. Labels alternate between y 150 and 170 so
        // neighbours 40 px apart do not overlap.
        g.drawLine(21, 127, 21, 150);
        g.drawLine(61, 127, 61, 170);
        g.drawLine(101, 127, 101, 150);
        g.drawLine(141, 127, 141, 170);
        g.drawString("主角", 21, 150, 17);
        g.drawString("武器店", 61, 170, 17);
        g.drawString("药品店", 101, 150, 17);
        g.drawString("医院", 141, 170, 17);
        // Undoes the translation so later painting on this Graphics is not shifted.
        g.translate(-((ScreenMetrics.width - 176) >> 1), -((ScreenMetrics.height - 208) >> 1));
    }

    /**
     * Draws a 15x20 grid of 16 px tiles (240x320) as the frame, then three slot labels, all offset
     * by ScreenMetrics.offsetX/offsetY.
     */
    private void drawSaveSlots(Graphics g) {
        g.setColor(0x000000);
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.translate(ScreenMetrics.offsetX, ScreenMetrics.offsetY);
        for (byte r = 0; r < tileMap.length; r++) {
            for (byte c = 0; c < tileMap[0].length; c++) {
                g.setClip(c << 4, r << 4, 16, 16);
                // Each cell is clipped to 16x16, and the sheet is shifted so that tile value v
                // shows sheet column v-1. For example, c=3 and v=2 put the sheet at x=32, so cell
                // x=48 shows sheet pixels 16-31. For v=0 the sheet starts 16 px right of the cell,
                // so the cell stays black.
                g.drawImage(systemImage, (c - tileMap[r][c] + 1) << 4, r << 4, 20);
            }
        }
        g.setFont(DrawUtil.font);
        for (int i = 0; i < 3; i++) {
            // g.setColor(-1) keeps the low 24 bits, giving white for the selected slot; the others
            // are orange.
            g.setColor(i == slotIndex ? -1 : 0xE39530);
            String label;
            // A positive first field marks a filled slot. Fields 0-2 are joined with slashes,
            // fields 3-5 with colons, and field 6 indexes the scene name drawn above.
            if (GameConfig.slotScores[i][0] > 0) {
                // Slot rows sit at y = 136, 200 and 264 (i<<6 adds 64 each). The scene name goes
                // slotHeight+3 px higher.
                DrawUtil.drawCentered(g, ui.game.BattleScene.sceneNames[GameConfig.slotScores[i][6]],
                        ScreenMetrics.centerX, 136 + (i << 6) - slotHeight - 3,
                        ScreenMetrics.width, slotHeight);
                label = GameConfig.slotScores[i][0] + "/" + GameConfig.slotScores[i][1] + "/"
                        + GameConfig.slotScores[i][2] + "   " + GameConfig.slotScores[i][3]
                        + ":" + GameConfig.slotScores[i][4] + ":" + GameConfig.slotScores[i][5];
            } else {
                switch (i) {
                    case 0: label = "存档一"; break;
                    case 1: label = "存档二"; break;
                    case 2: label = "存档三"; break;
                    default: label = " "; break;
                }
            }
            DrawUtil.drawCentered(g, label, ScreenMetrics.centerX, 136 + (i << 6),
                    ScreenMetrics.width, slotHeight);
        }
        // Frames 0 and 1 of dcImage, each 22x23, go in the bottom-left and bottom-right corners
        // beside the soft keys.
        DrawUtil.drawImageCell(g, dcImage, 0, 22, 23, 0, ScreenMetrics.height - 21);
        DrawUtil.drawImageCell(g, dcImage, 1, 22, 23, ScreenMetrics.width - 21, ScreenMetrics.height - 21);
        // Restores the origin moved at the start of this method.
        g.translate(-ScreenMetrics.offsetX, -ScreenMetrics.offsetY);
    }

    public final void update() {
        // A message counts only once GameEngine has sent it and the answer has come back.
        if (GameEngine.smsActive && !GameEngine.smsSending && GameEngine.purchaseRequest && !smsSent) {
            if (GameEngine.purchaseRequest && !GameEngine.purchaseDone) {
                // An answer that is not paid is a failed send: smsRemaining is left unchanged and
                // the attempt ends until the player confirms again.
                GameEngine.sendFailed = true;
                GameEngine.purchaseConfirmed = false;
                GameEngine.smsActive = false;
            } else {
                // A paid reply consumes progressValue units. With progressValue 2, smsRemaining
                // goes 4, 2, 0, so two replies complete the purchase.
                GameEngine.sendFailed = false;
                smsRemaining -= GameConfig.progressValue;
                if (smsRemaining <= 0) {
                    smsSent = true;
                    // Store 4 is created and the flag written so that load reads it back and skips
                    // the prompt next time.
                    RecordStorage.createStore(4);
                    saveStore.saveFlag(smsSent);
                    GameEngine.smsActive = false;
                    // Starts the fade-out. menuIndex is still 0 here, because it was 0 when the
                    // notice page opened and the notice page never changes it, so the fade ends in
                    // the new-game branch below.
                    GameConfig.fading = true;
                    GameConfig.fadingIn = false;
                } else {
                    // More messages are owed: the reply flags are cleared and smsSending is raised
                    // again so the next message goes out.
                    GameEngine.purchaseRequest = false;
                    GameEngine.purchaseDone = false;
                    GameEngine.smsSending = true;
                }
            }
        }
        // The fade runs in two phases. While fadingIn is set, fadeFrame counts down from
        // 16 to 0, so the screen reveals itself. With it cleared, fadeFrame counts up to 16 to
        // cover the screen, and then the menu selection moves to the next screen.
        if (GameConfig.fading) {
            if (GameConfig.fadingIn) {
                if (fadeFrame > 0) {
                    fadeFrame--;
                } else {
                    GameConfig.fading = false;
                    GameConfig.fadingIn = false;
                }
            } else {
                if (fadeFrame < 16) {
                    fadeFrame++;
                } else {
                    // Index 0 resets the level and cartoon counters, sets entryPoint to 1 and
                    // rewardStage to 1, and switches to screen 10. Any other index switches to
                    // screen 4.
                    if (menuIndex == 0) {
                        GameConfig.levelCount = 0;
                        GameConfig.cartoonId = 0;
                        GameConfig.entryPoint = 1;
                        canvas.setScreen(10);
                        ui.game.BattleScene.rewardStage = 1;
                    } else {
                        canvas.setScreen(4);
                    }
                }
            }
        } else {
            if (++tick > 1000000) tick = 0;
        }
    }

    // 按键码：-1上 -2下 -3左 -4右 -5确定 -6左软键 -7右软键，50/52/53/54/56 为数字键 2/4/5/6/8
    public final void onKey(int keyCode) {
        // All keys are ignored while a fade runs, so the menu cannot change mid-transition.
        if (GameConfig.fading) return;
        switch (state) {
            case MAIN_MENU:
                switch (keyCode) {
                    // Right, down and digits 6/8 step forward; left, up and digits 2/4 step back.
                    // Both wrap around the six entries 0 to 5.
                    case -4: case -2: case 54: case 56:
                        menuIndex = ++menuIndex > 5 ? 0 : menuIndex;
                        break;
                    case -3: case -1: case 50: case 52:
                        menuIndex = --menuIndex < 0 ? 5 : menuIndex;
                        break;
                    case -5: case 53:
                        if (menuIndex == 0) {
                            // Before the purchase, the first entry opens the purchase page;
                            // afterwards it starts the fade-out that leads to screen 10.
                            if (!smsSent) state = NOTICE;
                            else {
                                GameConfig.fading = true;
                                GameConfig.fadingIn = false;
                            }
                        } else if (menuIndex == 1) state = SAVE_SELECT;
                        else if (menuIndex == 2) state = LEGEND;
                        else if (menuIndex == 3) state = MUSIC;
                        else if (menuIndex == 4) state = ABOUT;
                        else if (menuIndex == 5) canvas.stop();
                        break;
                    // Soft keys do nothing on the main page.
                    case -7: case -6:
                        break;
                }
                break;
            case SAVE_SELECT:
                switch (keyCode) {
                    case -4: case -2: case 54: case 56:
                        // Stepping forward goes 0, 1, 2, 0; stepping back from 0 goes to 2.
                        slotIndex = (++slotIndex) % 3;
                        break;
                    case -3: case -1: case 50: case 52:
                        slotIndex--;
                        if (slotIndex < 0) slotIndex = 2;
                        break;
                    case -7:
                        state = MAIN_MENU;
                        slotIndex = 0;
                        break;
                    case -6: case -5: case 53:
                        // The slot's store is opened only to test it and is closed before leaving.
                        // If openStore fails, the key has no effect.
                        if (RecordStorage.openStore(slotIndex)) {
                            RecordStorage.closeStore();
                            canvas.setScreen(4);
                        }
                        break;
                }
                break;
            case MUSIC:
                switch (keyCode) {
                    case -7:
                        state = MAIN_MENU;
                        break;
                    case -5: case 53:
                        // Turning music on first disposes of any existing player, so only one
                        // instance of the tune runs. Turning it off stops and drops the player.
                        GameConfig.musicOn = !GameConfig.musicOn;
                        if (GameConfig.musicOn) {
                            if (GameConfig.controller != null) {
                                GameConfig.controller.stop();
                                GameConfig.controller.release();
                                GameConfig.controller = null;
                            }
                            GameConfig.controller = new SoundPlayer("/5.mid", 0, -1);
                            GameConfig.controller.play();
                        } else if (GameConfig.controller != null) {
                            GameConfig.controller.stop();
                            GameConfig.controller.release();
                            GameConfig.controller = null;
                        }
                        break;
                }
                break;
            case NOTICE:
                switch (keyCode) {
                    // Every direction key flips between confirm and cancel, since there are only
                    // two buttons.
                    case -4: case -2: case 54: case 56:
                    case -3: case -1: case 50: case 52:
                        GameEngine.yesSelected = !GameEngine.yesSelected;
                        break;
                    case -5: case 53:
                        // Confirm raises smsActive and smsSending; the reply is then read in
                        // update. Cancel returns to the main page.
                        if (GameEngine.yesSelected) {
                            GameEngine.smsActive = true;
                            GameEngine.smsSending = true;
                        } else {
                            state = MAIN_MENU;
                        }
                        // Cleared on both paths so the next paint of the purchase page shows the
                        // prompt rather than the failure view.
                        GameEngine.sendFailed = false;
                        break;
                }
                break;
            case LEGEND:
                switch (keyCode) {
                    case -7:
                        state = MAIN_MENU;
                        break;
                }
                break;
            case ABOUT:
                switch (keyCode) {
                    case -7:
                        state = MAIN_MENU;
                        slotIndex = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Key releases are ignored; all input is handled on key press.
     */
    public final void onKeyRelease(int keyCode) {}

    /**
     * Pointer input is ignored; the menu is driven only by keys.
     */
    public final void onPointer(int x, int y) {}

    /**
     * Stops and drops the music player and all image references, then hints a collection. load
     * must run again before this screen paints.
     */
    public final void release() {
        if (GameConfig.controller != null) {
            GameConfig.controller.stop();
            GameConfig.controller.release();
            GameConfig.controller = null;
        }
        backgroundImage = null;
        textImage = null;
        textBgImage = null;
        menuImage = null;
        dcImage = null;
        systemImage = null;
        hpRimImage = null;
        skillRimImage = null;
        expRimImage = null;
        heroIcon = null;
        weaponIcon = null;
        medicineIcon = null;
        shopIcon = null;
        System.gc();
    }

    /**
     * Stops only the music; the images stay loaded for when the screen comes back.
     */
    public final void hide() {
        if (GameConfig.controller != null) {
            GameConfig.controller.stop();
            GameConfig.controller.release();
            GameConfig.controller = null;
        }
    }

    /**
     * Recreates the player only when music is enabled and none exists, so repeated resume calls do
     * not stack players.
     */
    public final void resume() {
        if (GameConfig.musicOn && GameConfig.controller == null) {
            GameConfig.controller = new SoundPlayer("/5.mid", 0, -1);
            GameConfig.controller.play();
        }
    }

    /**
     * 清屏
     */
    private static void clearScreen(Graphics g) {
        // Resets the clip before filling, so the whole screen is cleared even after a narrow clip
        // was left by earlier drawing.
        g.setColor(0x000000);
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    }

    /**
     * 绘制转场百叶窗效果
     */
    private void drawFade(Graphics g) {
        // Draws blinds: a stripe every 16 px, each fadeFrame px thick. At 8 the screen is half
        // covered, at 16 fully. A 320 px height gives (320>>4)+1 = 21 row stripes, the extra one
        // covering any partial band at the bottom.
        g.setColor(0x000000);
        if (verticalWipe) {
            for (int i = 0; i < (ScreenMetrics.width >> 4) + 1; i++) {
                g.setClip(i << 4, 0, fadeFrame, ScreenMetrics.height);
                g.fillRect(i << 4, 0, fadeFrame, ScreenMetrics.height);
            }
        } else {
            for (int i = 0; i < (ScreenMetrics.height >> 4) + 1; i++) {
                g.setClip(0, i << 4, ScreenMetrics.width, fadeFrame);
                g.fillRect(0, i << 4, ScreenMetrics.width, fadeFrame);
            }
        }
    }

    /**
     * 绘制主菜单界面
     */
    private final void drawMainScreen(Graphics g) {
        // tick/2 % 5 gives 0-4, and values 3 and 4 fold to 1 and 0. The background frame therefore
        // runs 0, 1, 2, 1, 0, holding each frame for two ticks.
        int frame = (tick / 2) % 5;
        if (frame > 2) frame = 4 - frame;
        clearScreen(g);
        g.drawImage(backgroundImage, 0, 0, 0);
        // textBgImage stacks three frames vertically; the clip shows one third, and the image is
        // shifted up by that height times the frame.
        g.setClip(ScreenMetrics.centerX - (textBgImage.getWidth() >> 1),
                ScreenMetrics.height - 47,
                textBgImage.getWidth(), textBgImage.getHeight() / 3);
        g.drawImage(textBgImage, ScreenMetrics.centerX - (textBgImage.getWidth() >> 1),
                ScreenMetrics.height - 47 - (textBgImage.getHeight() / 3) * frame, 0);
        // textImage stacks six labels, one per menu entry. For menuIndex 2 the image is drawn two
        // sixths of its height higher, so the third label fills the clip.
        g.setClip(ScreenMetrics.centerX - (textImage.getWidth() >> 1),
                ScreenMetrics.height - 42,
                textImage.getWidth(), textImage.getHeight() / 6);
        g.drawImage(textImage, ScreenMetrics.centerX - (textImage.getWidth() >> 1),
                ScreenMetrics.height - 42 - (textImage.getHeight() / 6) * menuIndex, 0);
        // Clip returns to the full screen before the menu frame is drawn over the labels at 52 px
        // above the bottom.
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.drawImage(menuImage, ScreenMetrics.centerX - (menuImage.getWidth() >> 1),
                ScreenMetrics.height - 52, 0);
    }
}
