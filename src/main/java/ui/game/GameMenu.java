/*
 * Runs the three in-game menus that BattleScene hands keys, updates and paints to: the character
 * menu, the shop with its egg-smashing mode, and the system menu. All three share one cursor over
 * one id list: a fill method writes ids into list, sets count and listMode, and drawList turns
 * each id into a line according to listMode. Item ids carry their group in the tens digit (1
 * weapons, 2 armour, 3 accessories, 4 potions) and their table row in the units digit, while ids
 * of 50 and up index the item tables. Paid items go out through GameEngine's SMS flags, which
 * updateSystemMenu polls, and the score upload runs through a ScoreSubmitter whose status it
 * reads.
 */
package ui.game;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameConfig;
import control.Globals;
import control.rms.RecordStorage;
import elements.GameDataTables;
import elements.UnitState;
import tools.DrawUtil;
import tools.ScreenMetrics;

/**
 * 游戏内菜单：左软键的角色菜单（状态、物品、装备），对话命令 ToShop(1) 打开的商店、ToShop(5) 打开的砸蛋，
 * 右软键的系统菜单（任务提示、存档、提示设置、返回标题、购买道具、上传积分）。关闭时回到 BattleScene 的 phase 0。
 */
public final class GameMenu {

    /**
     * 任务：[i][0] 名称，[i][1] 提示
     */
    public static String[][] questNames = {
            {"收集皮毛", "村长需要3张完整的皮毛，西郊的怪物身上就有。集齐后交给村长。"},
            {"讨伐玛纳", "恶魔玛纳藏在西郊最西边的巢穴里，去打倒它。"}
    };
    /**
     * 已接受的任务
     */
    public static boolean[] questActive = new boolean[questNames.length];
    /**
     * 任务表键减 1 所对应的任务下标，-1 为不是任务
     */
    public static int[] questIndex = {0, 1, -1, -1};
    /**
     * 随存档保存的任务状态
     */
    public static int questState = 0;

    /**
     * Logical keys that key() maps raw codes to; any other code gives 0, which no handler acts on.
     */
    private static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, BACK = 6;
    // 列表内容：0持有物品 1商品 2可出售物品 3可装备物品 4任务 5付费道具
    private static final int ITEMS = 0, GOODS = 1, SELL = 2, EQUIP = 3, QUESTS = 4, PRODUCTS = 5;
    /**
     * Character menu pages in page order 0..2; LEFT and RIGHT cycle through them.
     */
    private static final String[] TABS = {"状态", "物品", "装备"};
    private static final String[] SLOTS = {"武器", "防具", "饰品"};
    /**
     * The first four entries set shopKind 0..3, whose goods are item group shopKind + 1; the fifth
     * opens the sell list.
     */
    private static final String[] SHOP_LIST = {"武器", "防具", "饰品", "药品", "出售"};
    /**
     * Choosing an entry opens page index + 1; index 2 toggles hints in place and the last entry
     * closes the menu.
     */
    private static final String[] SYSTEM_LIST = {"任务提示", "保存进度", "提示设置", "返回标题", "购买道具", "上传积分", "返回游戏"};
    // 砸蛋的种类（HarvestPanel 的 kind），前三种依次是 buffAmounts[0..2]；每个蛋砸出的米币，花塔露时付十分之一
    private static final String[] EGGS = {"春蛋", "曾蛋", "米蛋", "全部的蛋"};
    /**
     * Coins per egg of kinds 0..2, also the base of the gold price drawEggs shows: 3 米蛋 show as 3
     * * 1000 / 10 = 300 gold.
     */
    private static final int[] EGG_COINS = {500, 200, 1000};
    /**
     * 付费道具 0..9（EventChecker.checkEvent 所给的东西）的名称与说明；0、1、9 的名称取自物品表
     */
    private static final String[] PRODUCT_NAMES = {null, null, "五万塔露", "升10级", "升到30级", "必杀时间",
            "魔法减免", "双倍塔露", "双倍经验", null};
    /**
     * Indexed like PRODUCT_NAMES; entries 0 and 1 are null because productText builds them from
     * the item descriptions.
     */
    private static final String[] PRODUCT_TEXTS = {null, null, "获得50000塔露，另送20个米蛋",
            "等级提升10级（最高30级），另送10000塔露和20个米蛋", "等级直接升到30级，另送10000塔露和20个米蛋",
            "必杀时间加60，其间每次攻击都暴击；另送10000塔露和20个米蛋", "施放技能只耗1点魔法，另送20个米蛋",
            "打怪得到的塔露加倍，另送小卜林灵药、中卜林灵药各30个和20个米蛋",
            "打怪得到的经验加倍，另送小普斯秘药、中普斯秘药各30个和20个米蛋",
            "获得80个米蛋；此后除五万塔露外的道具不再出售"};

    private BattleScene scene;
    private Image systemImage = null;
    private Image dcImage = null;

    // 角色菜单：0状态 1物品 2装备；系统菜单：0列表，其余为所选项下标加 1（1任务提示 2存档栏 4返回标题确认）
    private int page = 0;
    // 正在更换的装备栏：0武器 1防具 2饰品，-1 为未选
    private int equipSlot = -1;
    // 商店类别：0武器 1防具 2饰品 3药品
    private int shopKind = 0;
    /**
     * Whether the confirm step (subMenuState 4) buys or sells pending; it also picks the list
     * state (2 or 3) that confirmation returns to.
     */
    private boolean buying = false;
    // 待确认买卖的物品编号
    private int pending = 0;
    /**
     * Ids of the list on screen; only the first count entries are valid, and listMode says how
     * drawList reads them.
     */
    private int[] list = new int[41];
    private int listMode = ITEMS;
    private int count = 0;
    private int cursor = 0;
    /**
     * First list row in view; drawList moves it so the cursor row stays visible.
     */
    private int top = 0;
    /**
     * A short notice drawn over the soft key bar until messageTimer runs out.
     */
    private String message = null;
    private int messageTimer = 0;

    // 砸蛋（商店的 subMenuState：1选蛋 2数量与付款 4动画与结果）
    private boolean eggs = false;
    /**
     * Egg kind chosen in state 1: 0..2 a single kind, 3 all kinds at once.
     */
    private int eggKind = 0;
    private int eggCount = 1;
    /**
     * The panel of the last successful smash, painted and ticked while subMenuState is 4.
     */
    private HarvestPanel harvest = null;
    // 购买道具：0列表 1确认 2发送短信中
    private int buyStep = 0;
    /**
     * Created anew for each upload; updateSystemMenu turns its status into uploadText.
     */
    private ScoreSubmitter submitter = null;
    private String uploadText = null;

    public GameMenu(BattleScene scene) {
        this.scene = scene;
    }

    /**
     * Must run before any draw method, as drawFrame and drawKeys paint from these two images.
     */
    public final void init() {
        systemImage = DrawUtil.loadImage("/game/system1.png");
        dcImage = DrawUtil.loadImage("/game/dc.png");
    }

    public final void release() {
        systemImage = null;
        dcImage = null;
        if (harvest != null) harvest.release();
    }

    /**
     * True when any of stores 0..2 opens; the opened store is closed again before returning.
     */
    public static boolean hasSaveData() {
        for (int i = 0; i < 3; i++) {
            if (RecordStorage.openStore(i)) {
                RecordStorage.closeStore();
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors GameEngine.busy, which is set while a purchase message is being sent.
     */
    public static boolean isBusy() {
        return GameEngine.busy;
    }

    // ---------------------------------------------------------------- 角色菜单（phase 2）

    public final void mainMenuKeyPressed(int keyCode) {
        UnitState p = GameScene.player;
        switch (key(keyCode)) {
            case LEFT:
            case RIGHT:
                // Pages do not change while a slot's equipment list is open.
                if (equipSlot < 0) {
                    // LEFT adds 2, which is -1 modulo 3: page 0 goes to 2, and RIGHT from 2 wraps
                    // to 0.
                    page = (page + (key(keyCode) == LEFT ? 2 : 1)) % 3;
                    cursor = 0;
                    fillPage();
                }
                break;
            case UP:
            case DOWN:
                move(keyCode, count);
                break;
            case FIRE:
                if (equipSlot >= 0) {
                    // Row 0 of the equip list is the unequip entry; (equipSlot + 1) * 10 is the
                    // slot's group base, e.g. 20 for armour.
                    if (cursor == 0) p.clearSkillSlot((equipSlot + 1) * 10);
                    else p.setSkillSlot(list[cursor]);
                    // The cursor goes back to the slot row that was just edited before the slot
                    // page is refilled.
                    cursor = equipSlot;
                    equipSlot = -1;
                    fillPage();
                } else if (page == 2) {
                    // On the equipment page the cursor row 0..2 is the slot whose list opens.
                    equipSlot = cursor;
                    fillEquip();
                } else if (page == 1 && count > 0 && list[cursor] >= 40 && list[cursor] <= 45) {
                    p.consumeItem(list[cursor]);
                    // Refilled because using an item can empty its row and shorten the list.
                    fillPage();
                }
                break;
            case BACK:
                if (equipSlot >= 0) {
                    cursor = equipSlot;
                    equipSlot = -1;
                    fillPage();
                } else {
                    close();
                }
                break;
        }
    }

    public final void updateMainMenu() {
        tick();
    }

    public final void drawMainMenu(Graphics g) {
        UnitState p = GameScene.player;
        int y = drawFrame(g);
        for (int i = 0; i < TABS.length; i++) {
            // The current tab is white (colour -1 draws white) and the others orange; each is
            // centred in its third of the width, e.g. x = 40, 120 and 200 at width 240.
            DrawUtil.drawText(g, TABS[i], i == page ? -1 : 0xE39530, ScreenMetrics.width * (2 * i + 1) / 6, y, Graphics.TOP | Graphics.HCENTER);
        }
        y += lineHeight() + 4;
        if (page == 0) {
            String[] lines = {"等级  " + p.level, "生命  " + p.hp + "/" + p.maxHp, "魔法  " + p.mp + "/" + p.maxMp,
                    "攻击  " + p.attack, "防御  " + p.intellect, "敏捷  " + p.agility,
                    "经验  " + p.expPool + "/" + p.expToNextLevel, "塔露  " + p.gold, "米币  " + p.coins};
            for (int i = 0; i < lines.length; i++) {
                DrawUtil.drawText(g, lines[i], -1, 24, y + i * lineHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } else if (page == 2 && equipSlot < 0) {
            for (int i = 0; i < SLOTS.length; i++) {
                int id = equippedId(i);
                DrawUtil.drawText(g, SLOTS[i] + "：" + (id < 0 ? "无" : nameOf(id)), i == cursor ? -1 : 0xE39530,
                        24, y + i * lineHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawList(g, y);
        }
        drawKeys(g);
    }

    // ---------------------------------------------------------------- 商店（phase 3，BattleScene.subMenuState 1列表 2购买 3出售 4确认）

    public final void shopListKeyPressed(int keyCode) {
        // In egg mode every shop state sends its keys to eggKeyPressed.
        if (eggs) {
            eggKeyPressed(keyCode);
            return;
        }
        switch (key(keyCode)) {
            case UP:
            case DOWN:
                move(keyCode, SHOP_LIST.length);
                break;
            case FIRE:
                // Rows 0..3 open that category's goods in state 2; row 4 opens the sell list in
                // state 3.
                if (cursor < 4) {
                    shopKind = cursor;
                    fillGoods();
                    scene.subMenuState = 2;
                } else {
                    fillSell();
                    scene.subMenuState = 3;
                }
                cursor = 0;
                break;
            case BACK:
                close();
                break;
        }
    }

    public final void shopBuyKeyPressed(int keyCode) {
        shopPick(keyCode, true);
    }

    public final void shopSellKeyPressed(int keyCode) {
        shopPick(keyCode, false);
    }

    private void shopPick(int keyCode, boolean buy) {
        if (eggs) {
            eggKeyPressed(keyCode);
            return;
        }
        switch (key(keyCode)) {
            case UP:
            case DOWN:
                move(keyCode, count);
                break;
            case FIRE:
                // FIRE on an empty list is ignored, so pending always comes from a listed row.
                if (count > 0) {
                    pending = list[cursor];
                    buying = buy;
                    scene.subMenuState = 4;
                }
                break;
            case BACK:
                // BACK puts the cursor on the shop entry that opened this list: shopKind when
                // buying, 4 when selling.
                cursor = buy ? shopKind : 4;
                scene.subMenuState = 1;
                break;
        }
    }

    public final void shopConfirmKeyPressed(int keyCode) {
        UnitState p = GameScene.player;
        int k = key(keyCode);
        if (eggs) {
            eggKeyPressed(keyCode);
        } else if (k == FIRE) {
            if (buying) {
                int price = buyPrice(pending);
                // Gold is checked first; it is taken only when addBuff reports the item was added.
                if (p.gold < price) {
                    show("塔露不足");
                } else if (p.addBuff(pending, 1)) {
                    p.gold -= price;
                    show("购买成功");
                } else {
                    show("物品栏已满");
                }
            } else if (p.removeBuff(pending, 1)) {
                p.gold += sellPrice(pending);
                // 卖掉最后一件正在装备的物品时同时卸下
                if (!p.hasBuff(pending, 1) && equippedId(pending / 10 - 1) == pending) {
                    p.clearSkillSlot(pending);
                }
                show("出售成功");
                // Refilled because the sold row may now be empty; fillSell also pulls the cursor
                // back into range.
                fillSell();
            }
        }
        // FIRE or BACK returns to the list that led here; any other key keeps the confirmation up.
        if (!eggs && (k == FIRE || k == BACK)) {
            scene.subMenuState = buying ? 2 : 3;
        }
    }

    public final void updateShop() {
        // ToShop(5) 打开砸蛋；BattleScene 只把 1..4 的按键交给菜单，所以换成 1
        if (scene.subMenuState == 5) {
            eggs = true;
            scene.subMenuState = 1;
            cursor = 0;
        }
        // The egg animation only advances while its result state 4 is showing.
        if (eggs && scene.subMenuState == 4) harvest.tickAnimation();
        tick();
    }

    public final void drawShop(Graphics g) {
        // State 5 can be drawn before the first updateShop has switched it to egg mode.
        if (eggs || scene.subMenuState == 5) {
            drawEggs(g);
            return;
        }
        UnitState p = GameScene.player;
        int y = drawFrame(g);
        int state = scene.subMenuState;
        // The title is 商店 on the category list, 出售 for the sell list or a sale being confirmed,
        // and otherwise the goods category.
        DrawUtil.drawText(g, state == 1 ? "商店" : state == 3 || state == 4 && !buying ? "出售" : SHOP_LIST[shopKind],
                -1, ScreenMetrics.centerX, y, Graphics.TOP | Graphics.HCENTER);
        DrawUtil.drawText(g, "塔露 " + p.gold, 0xE39530, ScreenMetrics.width - 16, y, Graphics.TOP | Graphics.RIGHT);
        y += lineHeight() + 4;
        if (state == 1) {
            for (int i = 0; i < SHOP_LIST.length; i++) {
                DrawUtil.drawText(g, SHOP_LIST[i], i == cursor ? -1 : 0xE39530, 24, y + i * lineHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } else if (state == 4) {
            DrawUtil.drawText(g, (buying ? "购买" : "出售") + nameOf(pending) + "？", -1, ScreenMetrics.centerX, y, Graphics.TOP | Graphics.HCENTER);
            DrawUtil.drawText(g, (buying ? buyPrice(pending) : sellPrice(pending)) + "塔露", -1,
                    ScreenMetrics.centerX, y + lineHeight(), Graphics.TOP | Graphics.HCENTER);
        } else {
            drawList(g, y);
        }
        drawKeys(g);
    }

    // ---------------------------------------------------------------- 砸蛋（蛋蛋堂，ToShop(5)）

    private void eggKeyPressed(int keyCode) {
        int k = key(keyCode);
        int state = scene.subMenuState;
        if (state == 4) {
            // 动画播完（GameEngine.finishHarvest）后结果留在屏幕上，按任意键回到游戏
            if (GameEngine.harvestDone) close();
        } else if (k == UP || k == DOWN) {
            // State 1 cycles the four egg kinds, state 2 the two ways to pay.
            move(keyCode, state == 1 ? EGGS.length : 2);
        } else if (k == BACK && state == 1) {
            close();
        } else if (k == BACK) {
            cursor = eggKind;
            scene.subMenuState = 1;
        } else if (k == FIRE && state == 1) {
            eggKind = cursor;
            // The count starts at every egg of the kind held, at least 1; for kind 3 eggsHeld sums
            // all three kinds.
            eggCount = Math.max(1, eggsHeld(eggKind));
            cursor = 0;
            scene.subMenuState = 2;
        } else if ((k == LEFT || k == RIGHT) && state == 2 && eggKind < 3) {
            eggCount = Math.max(1, Math.min(eggsHeld(eggKind), eggCount + (k == LEFT ? -1 : 1)));
        } else if (k == FIRE) {
            smash();
        }
    }

    /**
     * 用蛋锤（cursor 0）或塔露（cursor 1）砸 eggCount 个蛋；砸出的米币记入 coins，然后播放动画
     */
    private void smash() {
        HarvestPanel panel = new HarvestPanel(eggKind);
        // A result of 0 or less means nothing was smashed: -2 reports too little gold; otherwise
        // no eggs of the kind, or, with eggs held, too few hammers.
        int earned = panel.harvest(eggCount, cursor == 1);
        if (earned <= 0) {
            panel.release();
            show(earned == -2 ? "塔露不足" : eggsHeld(eggKind) == 0 ? "蛋不足" : "蛋锤不足");
        } else {
            GameScene.player.coins += earned;
            harvest = panel;
            // Cleared so eggKeyPressed ignores keys until this panel's animation has ended.
            GameEngine.harvestDone = false;
            scene.subMenuState = 4;
        }
    }

    private static int eggsHeld(int kind) {
        int[] held = GameScene.player.buffAmounts;
        // buffAmounts[0..2] hold the three egg kinds; kind 3 is their sum.
        return kind < 3 ? held[kind] : held[0] + held[1] + held[2];
    }

    private void drawEggs(Graphics g) {
        UnitState p = GameScene.player;
        if (scene.subMenuState == 4) {
            g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
            g.setColor(0x000000);
            g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
            harvest.paint(g);
            return;
        }
        int y = drawFrame(g);
        DrawUtil.drawText(g, "砸蛋", -1, ScreenMetrics.centerX, y, Graphics.TOP | Graphics.HCENTER);
        DrawUtil.drawText(g, "塔露 " + p.gold, 0xE39530, ScreenMetrics.width - 16, y, Graphics.TOP | Graphics.RIGHT);
        y += lineHeight() + 4;
        // buffAmounts[3] is the hammer count, one spent per egg when paying with hammers.
        DrawUtil.drawText(g, "蛋锤x" + p.buffAmounts[3] + "  米币 " + p.coins, 0xE39530, 24, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight() + 4;
        if (scene.subMenuState == 2) {
            // Kind 3 shows every egg held; single kinds show the chosen count.
            int n = eggKind < 3 ? eggCount : eggsHeld(3);
            int gold = 0;
            for (int i = 0; i < 3; i++) {
                // One kind costs n * coins / 10, e.g. 4 春蛋 = 4 * 500 / 10 = 200 gold; for all
                // kinds the coin values are summed first and divided once below, e.g. one of each
                // = (500 + 200 + 1000) / 10 = 170.
                if (eggKind == i) gold = n * EGG_COINS[i] / 10;
                if (eggKind == 3) gold += p.buffAmounts[i] * EGG_COINS[i];
            }
            if (eggKind == 3) gold /= 10;
            DrawUtil.drawText(g, EGGS[eggKind] + " x" + n + (eggKind < 3 ? "  左右键改数量" : ""), -1, 24, y, Graphics.TOP | Graphics.LEFT);
            String[] pay = {"用蛋锤砸（" + n + "把）", "花塔露砸（" + gold + "塔露）"};
            for (int i = 0; i < 2; i++) {
                DrawUtil.drawText(g, pay[i], i == cursor ? -1 : 0xE39530, 24, y + (i + 1) * lineHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            for (int i = 0; i < EGGS.length; i++) {
                DrawUtil.drawText(g, EGGS[i] + (i < 3 ? " x" + eggsHeld(i) : ""), i == cursor ? -1 : 0xE39530,
                        24, y + i * lineHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        drawKeys(g);
    }

    // ---------------------------------------------------------------- 系统菜单（phase 6）

    public final void systemMenuKeyPressed(int keyCode) {
        int k = key(keyCode);
        if (page == 0) {
            if (k == UP || k == DOWN) {
                move(keyCode, SYSTEM_LIST.length);
            } else if (k == BACK || k == FIRE && cursor == SYSTEM_LIST.length - 1) {
                close();
            } else if (k == FIRE && cursor == 2) {
                // The hint flag is saved to store 3 at once, apart from any game save.
                GameConfig.hintsEnabled = !GameConfig.hintsEnabled;
                RecordStorage.createStore(3);
                new RecordStorage().saveOptions();
            } else if (k == FIRE) {
                // Pages are 1 quests, 2 save slots, 4 title confirmation, 5 products and 6 upload;
                // page 3 is never opened since cursor 2 is handled above.
                page = cursor + 1;
                cursor = 0;
                if (page == 1) fillQuests();
                else if (page == 5) fillProducts();
                else if (page == 6) upload();
            }
        } else if (page == 5 && buyStep > 0) {
            // 确认后逐条发送短信，发送中不理会按键
            if (buyStep == 1 && k == FIRE) buy();
            else if (buyStep == 1 && k == BACK) buyStep = 0;
        } else if (k == UP || k == DOWN) {
            // Lists scroll on pages 1 and 5, page 2 has three save slots, and other pages pass 0,
            // which move ignores.
            move(keyCode, page == 1 || page == 5 ? count : page == 2 ? 3 : 0);
        } else if (k == FIRE && page == 2) {
            // After saving, the menu returns to its list with the cursor on 保存进度 (index 1).
            save(cursor);
            show("保存成功");
            page = 0;
            cursor = 1;
        } else if (k == FIRE && page == 4) {
            // Closing first resets the phase; returnToTitle and the fade flags are set after it.
            close();
            GameConfig.returnToTitle = true;
            GameConfig.fadingIn = false;
            GameConfig.fading = true;
        } else if (k == FIRE && page == 5) {
            // Only a non-empty product list can move on to confirmation.
            if (count > 0) buyStep = 1;
        } else if (k == BACK) {
            // BACK returns to the list with the cursor on the entry of this page, page - 1.
            cursor = page - 1;
            page = 0;
        }
    }

    public final void updateSystemMenu() {
        // GameEngine 发完一条短信后置 purchaseRequest（已回复）与 purchaseDone（已付费），并清 smsSending
        if (buyStep == 2 && !GameEngine.smsSending && GameEngine.purchaseRequest) answered();
        if (submitter != null) {
            // Status 6 is success, with Globals.serverRank as the rank, 7 a server error and 8 a
            // network failure; any other value shows the upload still running.
            int s = submitter.status;
            uploadText = s == 6 ? "上传成功，排名第" + Globals.serverRank + "名" : s == 7 ? "服务器出错，请稍后再试"
                    : s == 8 ? "上传失败，请检查网络" : "正在上传……";
        }
        tick();
    }

    public final void drawSystemMenu(Graphics g) {
        int y = drawFrame(g);
        DrawUtil.drawText(g, page == 0 ? "系统菜单" : SYSTEM_LIST[page - 1], -1, ScreenMetrics.centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight() + 4;
        if (page == 0) {
            for (int i = 0; i < SYSTEM_LIST.length; i++) {
                // Entry 2 also shows the current hint setting, on or off.
                String s = i == 2 ? SYSTEM_LIST[i] + (GameConfig.hintsEnabled ? "：开" : "：关") : SYSTEM_LIST[i];
                DrawUtil.drawText(g, s, i == cursor ? -1 : 0xE39530, ScreenMetrics.centerX, y + i * lineHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        } else if (page == 1) {
            if (count == 0) DrawUtil.drawText(g, "暂无任务", -1, ScreenMetrics.centerX, y, Graphics.TOP | Graphics.HCENTER);
            else drawList(g, y);
        } else if (page == 2) {
            for (int i = 0; i < 3; i++) {
                // A slot row as save writes it: year, month, day, hour, minute, second, scene
                // index; a year above 0 marks a filled slot, which shows its scene, month/day and
                // hour:minute.
                int[] s = GameConfig.slotScores[i];
                String label = s != null && s[0] > 0 ? BattleScene.sceneNames[s[6]] + " " + s[1] + "/" + s[2] + " "
                        + s[3] + ":" + s[4] : "存档" + (i + 1);
                // Save slot rows are spaced two lines apart.
                DrawUtil.drawText(g, label, i == cursor ? -1 : 0xE39530, ScreenMetrics.centerX, y + i * lineHeight() * 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (page == 5) {
            int id = list[cursor];
            if (buyStep == 0 && count == 0) DrawUtil.drawText(g, "暂无可购买的道具", -1, ScreenMetrics.centerX, y, Graphics.TOP | Graphics.HCENTER);
            else if (buyStep == 0) drawList(g, y);
            else if (buyStep == 2) DrawUtil.drawText(g, "正在发送短信……", -1, ScreenMetrics.centerX, y, Graphics.TOP | Graphics.HCENTER);
            else {
                DrawUtil.drawText(g, "购买" + productName(id) + "？", -1, ScreenMetrics.centerX, y, Graphics.TOP | Graphics.HCENTER);
                // The price in yuan comes from skillCooldowns[id]; progressValue is shown as the
                // price of one message.
                DrawUtil.drawText(g, "价格" + GameScene.player.skillCooldowns[id] + "元（每条短信" + GameConfig.progressValue + "元）",
                        -1, ScreenMetrics.centerX, y + lineHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        } else if (page == 6) {
            DrawUtil.drawText(g, "积分（米币） " + GameScene.player.coins, -1, ScreenMetrics.centerX, y, Graphics.TOP | Graphics.HCENTER);
            DrawUtil.drawText(g, uploadText, -1, ScreenMetrics.centerX, y + lineHeight(), Graphics.TOP | Graphics.HCENTER);
        } else {
            // The title confirmation page warns when the game has not been saved yet.
            if (GameScene.player.newGame) DrawUtil.drawText(g, "尚未存档，", -1, ScreenMetrics.centerX, y, Graphics.TOP | Graphics.HCENTER);
            DrawUtil.drawText(g, "确定返回标题？", -1, ScreenMetrics.centerX, y + lineHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        drawKeys(g);
    }

    /**
     * 付费道具：价格（元）先记入 turnCounter，再经 GameEngine 的短信计费发出第一条
     */
    private void buy() {
        GameScene.player.turnCounter = GameScene.player.skillCooldowns[list[cursor]];
        // buyStep 2 ignores keys until answered() ends the purchase.
        buyStep = 2;
        sendMessage();
    }

    private static void sendMessage() {
        // The reply flags are cleared so updateSystemMenu waits for this message's answer;
        // smsSending makes GameEngine's loop send it.
        GameEngine.purchaseRequest = false;
        GameEngine.purchaseDone = false;
        GameEngine.smsActive = true;
        GameEngine.smsSending = true;
    }

    /**
     * 一条短信有了回复：付费的计入 checkEvent（turnCounter 减到 0 时给予道具），否则购买失败、什么也不给
     */
    private void answered() {
        if (GameEngine.purchaseDone) {
            EventChecker.checkEvent(list[cursor]);
            if (GameScene.player.turnCounter > 0) {
                // Still owing: the next message goes out and the menu stays in step 2.
                sendMessage();
                return;
            }
            show("购买成功");
        } else {
            show("购买失败");
        }
        // Turning smsActive off stops GameEngine's loop from sending.
        GameEngine.smsActive = false;
        buyStep = 0;
        // Refilled because fillProducts lists only products whose price is still above 0.
        fillProducts();
    }

    private void upload() {
        uploadText = "正在上传……";
        // The upload starts at once; updateSystemMenu reads its status on every tick.
        submitter = new ScoreSubmitter(GameEngine.midlet);
        submitter.submitScore(null);
    }

    /**
     * 存档到 0..2 号栏：先填存档栏的时间与场景，再建库写入
     */
    private void save(int slot) {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence the +1; the last field, GameConfig.levelCount, is what
        // drawSystemMenu shows as a scene name.
        GameConfig.slotScores[slot] = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND), GameConfig.levelCount};
        // The slot's store is created before the game data is written into it.
        RecordStorage.createStore(slot);
        new RecordStorage().saveGame(slot, scene);
        // From now on the title confirmation no longer warns about an unsaved game.
        GameScene.player.newGame = false;
    }

    // ---------------------------------------------------------------- 共用

    private void close() {
        // The phase is reset before the scene closes its sub-menu.
        BattleScene.phase = 0;
        scene.closeSubMenu();
    }

    private static int key(int keyCode) {
        switch (keyCode) {
            case -1: case Canvas.KEY_NUM2: return UP;
            case -2: case Canvas.KEY_NUM8: return DOWN;
            case -3: case Canvas.KEY_NUM4: return LEFT;
            case -4: case Canvas.KEY_NUM6: return RIGHT;
            // -5, -6 and the 5 key all confirm; only -7 goes back.
            case -5: case -6: case Canvas.KEY_NUM5: return FIRE;
            case -7: return BACK;
        }
        return 0;
    }

    private void move(int keyCode, int n) {
        // UP adds n - 1, which is -1 modulo n, so the cursor wraps both ways: with n = 3, UP from
        // 0 gives 2.
        if (n > 0) cursor = (cursor + (key(keyCode) == UP ? n - 1 : 1)) % n;
    }

    private void show(String s) {
        message = s;
        // Notices last 15 ticks, counted down by tick() from each update method.
        messageTimer = 15;
    }

    private void tick() {
        if (messageTimer > 0 && --messageTimer == 0) message = null;
    }

    private void fillPage() {
        // Only the item page holds a list; the equipment page has three slot rows and the status
        // page none. The cursor is then clamped into the new count.
        if (page == 1) fillHeld(ITEMS);
        else count = page == 2 ? 3 : 0;
        if (cursor >= count) cursor = count > 0 ? count - 1 : 0;
    }

    private void fillEquip() {
        UnitState p = GameScene.player;
        int[] ids = equipSlot == 0 ? p.getSlot10Skills() : equipSlot == 1 ? p.getSlot20Skills() : p.getSlot30Skills();
        listMode = EQUIP;
        // Row 0 stands for unequip; the slot's own ids follow from row 1.
        list[0] = 0;
        count = 1;
        for (int i = 0; ids != null && i < ids.length; i++) list[count++] = ids[i];
        cursor = 0;
    }

    private void fillGoods() {
        int[][] rows = table(shopKind + 1);
        listMode = GOODS;
        count = 0;
        for (int i = 0; i < rows.length; i++) {
            // Goods ids are group * 10 + row, e.g. row 3 of armour is 23; rows priced 0 are left
            // out.
            if (buyPrice((shopKind + 1) * 10 + i) > 0) list[count++] = (shopKind + 1) * 10 + i;
        }
    }

    private void fillSell() {
        fillHeld(SELL);
        if (cursor >= count) cursor = count > 0 ? count - 1 : 0;
    }

    private void fillHeld(int mode) {
        int[][] held = GameScene.player.buffTable;
        listMode = mode;
        count = 0;
        for (int i = 0; i < held.length; i++) {
            // An id of 0 marks an empty row; the sell list keeps only items with a sell price
            // above 0.
            if (held[i][0] != 0 && (mode == ITEMS || sellPrice(held[i][0]) > 0)) list[count++] = held[i][0];
        }
    }

    private void fillQuests() {
        listMode = QUESTS;
        count = 0;
        for (int i = 0; i < questActive.length; i++) {
            // The quest list holds quest indexes, which drawList reads through questNames.
            if (questActive[i]) list[count++] = i;
        }
    }

    /**
     * 仍在出售（价格不为 0）的付费道具
     */
    private void fillProducts() {
        listMode = PRODUCTS;
        count = 0;
        for (int i = 0; i < 10; i++) {
            if (GameScene.player.skillCooldowns[i] > 0) list[count++] = i;
        }
        if (cursor >= count) cursor = count > 0 ? count - 1 : 0;
    }

    private static String productName(int i) {
        GameDataTables t = GameScene.dataTables;
        // Products 0 and 1 take row 8 of the weapon and armour names, and 9 puts 80个 before item
        // name 19.
        return i == 0 ? t.weaponNames[8] : i == 1 ? t.armorNames[8] : i == 9 ? "80个" + t.itemNames[19] : PRODUCT_NAMES[i];
    }

    private static String productText(int i) {
        // Ids 18 and 28 are weapon row 8 and armour row 8, matching productName.
        return i < 2 ? descriptionOf(i == 0 ? 18 : 28) + "，另送20个米蛋" : PRODUCT_TEXTS[i];
    }

    private static int[][] table(int group) {
        GameDataTables t = GameScene.dataTables;
        // Groups 1..3 are weapons, armour and accessories; any other group reads the potion table.
        return group == 1 ? t.weaponStats : group == 2 ? t.armorStats : group == 3 ? t.accessoryStats : t.potionStats;
    }

    /**
     * 武器、防具的买价在第 1 列，饰品、药品在第 0 列
     */
    private static int buyPrice(int id) {
        // For example id 32 costs accessoryStats[2][0], and id 14 costs weaponStats[4][1].
        int[] row = table(id / 10)[id % 10];
        return id / 10 <= 2 ? row[1] : row[0];
    }

    /**
     * 卖价在买价的下一列；50 以上的物品只有 itemStats 第 0 列为 0 时可卖
     */
    private static int sellPrice(int id) {
        if (id >= 50) {
            int[] row = GameScene.dataTables.itemStats[id - 50];
            return row[0] == 0 ? row[1] : 0;
        }
        int[] row = table(id / 10)[id % 10];
        // For example id 14 sells for weaponStats[4][2], and id 41 for potionStats[1][1].
        return id / 10 <= 2 ? row[2] : row[1];
    }

    private static String nameOf(int id) {
        GameDataTables t = GameScene.dataTables;
        // Ids of 50 and up index the item tables from row 0.
        if (id >= 50) return t.itemNames[id - 50];
        String[] names = id / 10 == 1 ? t.weaponNames : id / 10 == 2 ? t.armorNames
                : id / 10 == 3 ? t.accessoryNames : t.potionNames;
        return names[id % 10];
    }

    private static String descriptionOf(int id) {
        GameDataTables t = GameScene.dataTables;
        if (id >= 50) return t.itemDescriptions[id - 50];
        // Weapons add their attack from column 3; armour adds defence from column 3 and life from
        // column 4.
        if (id / 10 == 1) return t.weaponDescriptions[id % 10] + " 攻击+" + t.weaponStats[id % 10][3];
        if (id / 10 == 2) return t.armorDescriptions[id % 10] + " 防御+" + t.armorStats[id % 10][3] + " 生命+" + t.armorStats[id % 10][4];
        return id / 10 == 3 ? t.accessoryDescriptions[id % 10] : t.potionDescriptions[id % 10];
    }

    /**
     * 0武器 1防具 2饰品栏当前装备的物品编号，-1 为空
     */
    private static int equippedId(int slot) {
        UnitState p = GameScene.player;
        // Each slot field holds a table row or -1; skillSlot20 = 4, for example, gives id 24.
        int index = slot == 0 ? p.skillSlot10 : slot == 1 ? p.skillSlot20 : slot == 2 ? p.skillSlot30 : -1;
        return index < 0 ? -1 : (slot + 1) * 10 + index;
    }

    private static int holding(int id) {
        int[][] held = GameScene.player.buffTable;
        for (int i = 0; i < held.length; i++) {
            // The amount in the first row with that id, or 0 when none holds it.
            if (held[i][0] == id) return held[i][1];
        }
        return 0;
    }

    private static int lineHeight() {
        // Four pixels of spacing on top of the font height.
        return DrawUtil.font.getHeight() + 4;
    }

    /**
     * 画满屏的边框（system1.png 的 16 像素格：1 2 3 上边，14 7 左右，8 9 10 下边），返回正文首行的 y
     */
    private int drawFrame(Graphics g) {
        // 16-pixel cells fill the width and everything above the bottom 24 pixels, where drawKeys
        // puts the soft key cells.
        int cols = ScreenMetrics.width >> 4;
        int rows = (ScreenMetrics.height - 24) >> 4;
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.setColor(0x000000);
        g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Corners and edges take tiles 1, 3, 8 and 10, and 2, 9, 14 and 7; inner cells are
                // 0 and stay black.
                int t = c == 0 ? (r == 0 ? 1 : r == rows - 1 ? 8 : 14)
                        : c == cols - 1 ? (r == 0 ? 3 : r == rows - 1 ? 10 : 7)
                        : r == 0 ? 2 : r == rows - 1 ? 9 : 0;
                if (t == 0) continue;
                g.setClip(c << 4, r << 4, 16, 16);
                // Tile t begins at (t - 1) * 16 in the strip, so shifting the image left by that
                // much puts it in the clipped cell.
                g.drawImage(systemImage, (c - t + 1) << 4, r << 4, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.setFont(DrawUtil.font);
        // Text starts 20 pixels down, below the top border row.
        return 20;
    }

    /**
     * 画 list 中可见的几行，并在下方画选中行的说明
     */
    private void drawList(Graphics g, int y) {
        int lh = lineHeight();
        // Rows left after the bottom 40 pixels and three lines kept for the description: with lh
        // 20 and y 44 at height 320, (320 - 40 - 44 - 60) / 20 = 8.
        int rows = (ScreenMetrics.height - 24 - 16 - y - 3 * lh) / lh;
        // Scrolls just enough to keep the cursor row among the visible rows.
        if (cursor < top) top = cursor;
        if (cursor >= top + rows) top = cursor - rows + 1;
        for (int i = top; i < count && i < top + rows; i++) {
            int id = list[i];
            String s;
            if (listMode == QUESTS) s = questNames[id][0];
            else if (listMode == EQUIP) s = i == 0 ? "卸下" : nameOf(id);
            else if (listMode == GOODS) s = nameOf(id) + "  " + buyPrice(id) + "塔露";
            else if (listMode == SELL) s = nameOf(id) + "x" + holding(id) + "  " + sellPrice(id) + "塔露";
            else if (listMode == PRODUCTS) s = productName(id) + "  " + GameScene.player.skillCooldowns[id] + "元";
            else s = nameOf(id) + "x" + holding(id);
            DrawUtil.drawText(g, s, i == cursor ? -1 : 0xE39530, 24, y + (i - top) * lh, Graphics.TOP | Graphics.LEFT);
        }
        // No description is drawn for an empty list or for the unequip row.
        if (count > 0 && (listMode != EQUIP || cursor > 0)) {
            g.setColor(0xFFFFFF);
            DrawUtil.drawWrapped(g, listMode == QUESTS ? questNames[list[cursor]][1]
                            : listMode == PRODUCTS ? productText(list[cursor]) : descriptionOf(list[cursor]),
                    16, y + rows * lh + 4, ScreenMetrics.width - 32, lh);
        }
    }

    /**
     * 底部的两个软键格（dc.png：0 确定，1 返回）与提示文字
     */
    private void drawKeys(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        // The confirm and back cells, 22 by 23 pixels, sit in the bottom left and right corners.
        DrawUtil.drawImageCell(g, dcImage, 0, 22, 23, 0, ScreenMetrics.height - 21);
        DrawUtil.drawImageCell(g, dcImage, 1, 22, 23, ScreenMetrics.width - 21, ScreenMetrics.height - 21);
        // A notice from show() is drawn between the two key cells until tick clears it.
        if (message != null) {
            DrawUtil.drawText(g, message, -1, ScreenMetrics.centerX, ScreenMetrics.height - 20, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
