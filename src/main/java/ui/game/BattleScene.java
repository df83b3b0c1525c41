/*
 * Runs one playable level: the player walks a scrolling tile map, NPCs wander, monsters react, and
 * the player can swing a melee attack, cast two skills and use two potion slots, with a HUD drawn
 * over it all. A host feeds key and pointer events to onKey, onKeyRelease and onPointer, then
 * calls update once per frame and paint after it. The static phase picks which branch each of
 * these takes: 0 is live play, 1 the action panel, 2 and 6 the two sub menus, 3 the shop, and 4
 * and 5 the defeat sequence. Requests such as exitRequest are only raised by key handling; update
 * consumes them at the end of the frame. load must run before the first update or paint, because
 * it builds the map buffer, scene, map, player, images and action panel; release frees them and
 * resets the shared statics.
 */
package ui.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameConfig;
import dialog.DialogPlayer;
import elements.Element;
import elements.Player;
import elements.SceneLoader;
import elements.TileMap;
import elements.UnitState;
import tools.DrawUtil;
import tools.ScreenMetrics;
import tools.SkillAnimation;
import tools.SoundPlayer;
import ui.Screen;
import ui.menu.MainMenu;

public final class BattleScene extends Screen {
 /**
  * When true in phase 1, keys, updates and drawing go to the action panel; in phase 0 it also
  * stops NPC wandering.
  */
 public boolean menuOpen;
 public Random random;
 /**
  * Graphics of the off-screen map buffer; map.scroll and each monster's update draw into it, so it
  * must stay tied to mapImage.
  */
 private Graphics mapGraphics;
 /**
  * Countdown shared by the drop text and the blocked message; update increments it once for each
  * flag that is set, so it can advance twice in one frame when both are set.
  */
 public int textTimer;
 public boolean showDropText;
 /**
  * Per-frame x offset of the combo badge, indexed by comboTimer; its ten entries match the reset
  * of comboTimer at 10.
  */
 public int[] comboOffsetX;
 /**
  * 0 draws the HUD under the monster overlays; any larger value draws it on top of them.
  */
 public static int hudMode = 0;
 /**
  * Indices into player.buffTable from findHpPotion and findMpPotion; -1 hides the HUD slot and
  * makes keys 7 and 9 do nothing.
  */
 public int skillSlotA, skillSlotB;
 /**
  * Number of 3-pixel scroll steps the quest banner takes to cross the screen; set in update when
  * the text is built.
  */
 private int bannerLength;
 /**
  * Non-null only while skillPlaying is true; paint releases it and nulls it once it reports
  * finished.
  */
 public SkillAnimation skillAnim = null;
 /**
  * Counts paints of the scene title; the title hides after 81 paints.
  */
 private int bannerTimer;
 public int[] comboOffsetY;
 /**
  * Raised elsewhere to show incoming damage; paint subtracts damageValue on tick 0, then shows the
  * number until damageTick passes 5.
  */
 public static boolean showDamage = false;
 public GameCanvas host;
 /**
  * Set when gainExperience returns true; paint keeps calling the player's drawEffect until it
  * returns true.
  */
 public boolean lootPending;
 public boolean showNoMagic;
 private boolean showTitle;
 public Monster[] monsters;
 public int[] spawnIds;
 public int comboTimer;
 /**
  * Shared by every instance; loaded in load and nulled in release.
  */
 public static Image missImage = null;
 public TileMap map;
 private Image avatarImage;
 public GameMenu subMenu;
 private int hpBarWidth = 0;
 private int mpBarWidth = 0;
 private int expBarWidth = 0;
 private Image hpFrame;
 /**
  * Quest banner text; drawn only while showBanner is set.
  */
 public String extraText;
 /**
  * Turn count of the defeat spin in phase 4; starts at 10 and counts down to 0.
  */
 public int returnSteps;
 private Image hpBarImage;
 public String dropText;
 public String expText;
 /**
  * Set by key -7 in phase 0; update then opens a fresh GameMenu and enters phase 6.
  */
 public static boolean exitRequest = false;
 /**
  * Scroll step of the banner; the text's x is width + 1 - 3 * bannerOffset.
  */
 private int bannerOffset;
 private boolean showBanner;
 /**
  * The subset of scene NPCs with wanderRange above 0, filled by loadScene and moved by
  * updateWalkers.
  */
 public Element[] walkers;
 /**
  * Scratch slot reused by every NPC loop; holds whatever element the last loop looked at.
  */
 public Element currentElement = null;
 private String elementKey = null;
 private Image expFrame;
 /**
  * 0 means no melee swing is in progress; 1 means update is running the attack animation and its
  * hit checks.
  */
 public byte castState = 0;
 /**
  * While set, phase 0 ignores keys and update clears every held and saved key each frame.
  */
 public static boolean inputLocked = false;
 public String coinText;
 /**
  * Screen mode for all instances: 0 play, 1 action panel, 2 main sub menu, 3 shop, 4 defeat spin,
  * 5 defeat screen, 6 system menu.
  */
 public static int phase = 0;
 /**
  * Incremented at the end of every update and wrapped to 0 past 100000; it paces animation and
  * also serves as the step timer in phase 4.
  */
 public int frameCounter;
 private Image mapImage;
 public Player player;
 private Image mpBarImage;
 public int noMagicTimer;
 public static boolean openShopRequest = false;
 private Image tileMarker;
 public SceneLoader scene;
 public boolean skillPlaying = false;
 /**
  * Snapshot of scrollX, scrollY, player x, player y and player action, taken just before a menu is
  * opened.
  */
 public static int[] savedPos = new int[5];
 private Image skillFrame;
 /**
  * Extra translation applied around the whole paint and removed again at its end.
  */
 public static int cameraX = 0;
 private Image itemIcon1;
 private Image skillIcon;
 /**
  * With savedKeyA, the direction pair that was held when a newer direction was pressed; releasing
  * the newer key brings it back.
  */
 private int savedKeyB = 0;
 /**
  * Frames since incoming damage was shown; must be 0 when showDamage is raised, or the hp loss is
  * skipped.
  */
 public static int damageTick = 0;
 private int textFrame;
 public boolean showBlocked;
 /**
  * Result of the last move: [0] holds the tile code from checkCollision or, failing that, 41 plus
  * the index of a touched NPC; 0 means nothing was hit.
  */
 public int[] hitResult;
 public static int cameraY = 0;
 /**
  * Which shop handler gets keys in phase 3: 1 list, 2 buy, 3 sell, 4 confirm; any other value
  * drops the key.
  */
 public int subMenuState;
 /**
  * Hits landed in the current combo; the badge shows from 2 hits, and the count clears 10 updates
  * after the last hit.
  */
 public int comboCount;
 private int savedKeyA = 0;
 public static int damageValue = 0;
 public static Image doubleHitImage = null;
 /**
  * Starts at 20 and must reach 0 before either skill key works; update lowers it on every second
  * frame, and the HUD uses it as the height of the cooldown shade.
  */
 private int skillCooldown = 20;
 /**
  * Game context whose savedData loadScene reads when continuing a save.
  */
 public GameScene stateData;
 /**
  * Title shown on entry, indexed by GameConfig.levelCount; one entry for each level index 0 to 18.
  */
 public static String[] sceneNames = {
     "教学关",
     "奈希尔镇",
     "奈希尔西郊",
     "奈希尔东郊",
     "洞穴第一层",
     "洞穴第二层",
     "洞穴第三层",
     "鲍内斯东郊",
     "鲍内斯镇",
     "鲍内斯南郊",
     "索伦废墟",
     "地牢",
     "索伦塔一层",
     "索伦塔二层",
     "无限回廊",
     "玛纳的巢穴",
     "圣光殿堂",
     "蛋蛋堂",
     "蛋怪屋"
 };
 /**
  * Set by key -6; update consumes it, builds a GameMenu and enters phase 2.
  */
 public static boolean openSubMenuRequest = false;
 private Image itemIcon2;
 /**
  * Counts update frames spent in attack actions; every 8th one lowers player.cooldown by one.
  */
 public int stepCounter;
 private Image numberImage;
 /**
  * Restored from the save on continue and set to 0 when a kind 9 monster dies in arena mode or a
  * kind 11 monster dies.
  */
 public static int rewardStage = 1;
 /**
  * The held direction as a pair (arrow code, number-key code), 0 when none is held; movePlayer
  * reads only keyA.
  */
 public int keyA, keyB;
 /**
  * Created in load; handles phase 1, tile events and NPC interaction.
  */
 private GameScreen actionPanel = null;

 /**
  * Sets every field to its idle default and keeps the game context and canvas. The combo offsets
  * give the badge a jolt of -8 then +4 pixels vertically on its first two frames and no movement
  * after that.
  */
 public BattleScene(GameScene gameContext, GameCanvas gameCanvas) {
     int[][] table = {{3, 7, 11}, {3, 7, 12}, {3, 7, 13}, {3, 7, 12}};
     this.lootPending = false;
     this.menuOpen = false;
     this.walkers = null;
     this.map = null;
     this.scene = null;
     this.monsters = null;
     this.subMenu = null;
     this.player = null;
     this.stateData = null;
     this.host = null;
     this.mapGraphics = null;
     this.bannerTimer = 0;
     this.subMenuState = 0;
     this.noMagicTimer = 0;
     this.mapImage = null;
     this.avatarImage = null;
     this.hpFrame = null;
     this.hpBarImage = null;
     this.mpBarImage = null;
     this.numberImage = null;
     this.skillFrame = null;
     this.skillIcon = null;
     this.itemIcon1 = null;
     this.itemIcon2 = null;
     this.expFrame = null;
     this.tileMarker = null;
     this.showBanner = false;
     this.bannerLength = 0;
     this.bannerOffset = 0;
     this.showTitle = false;
     this.frameCounter = 0;
     this.returnSteps = 10;
     this.hitResult = new int[]{0, 0};
     this.stepCounter = 0;
     this.keyA = 0;
     this.keyB = 0;
     this.textFrame = 0;
     this.comboCount = 0;
     this.comboTimer = 0;
     this.comboOffsetX = new int[]{0, -1, 0, 0, 0, 0, 0, 0, 0, 0};
     this.comboOffsetY = new int[]{-8, 4, 0, 0, 0, 0, 0, 0, 0, 0};
     this.stateData = gameContext;
     this.host = gameCanvas;
     this.random = new Random();
 }
    /**
     * Same defaults as the other constructor but leaves stateData null; loadScene reads stateData
     * only when MainMenu.menuIndex is 1.
     */
    public BattleScene(GameCanvas gameCanvas) {
        int[][] table = {{3, 7, 11}, {3, 7, 12}, {3, 7, 13}, {3, 7, 12}};
        lootPending = false;
        menuOpen = false;
        walkers = null;
        map = null;
        scene = null;
        monsters = null;
        subMenu = null;
        player = null;
        stateData = null;
        host = null;
        mapGraphics = null;
        bannerTimer = 0;
        subMenuState = 0;
        noMagicTimer = 0;
        mapImage = null;
        avatarImage = null;
        hpFrame = null;
        hpBarImage = null;
        mpBarImage = null;
        numberImage = null;
        skillFrame = null;
        skillIcon = null;
        itemIcon1 = null;
        itemIcon2 = null;
        expFrame = null;
        tileMarker = null;
        showBanner = false;
        bannerLength = 0;
        bannerOffset = 0;
        showTitle = false;
        frameCounter = 0;
        returnSteps = 10;
        hitResult = new int[]{0, 0};
        stepCounter = 0;
        keyA = 0;
        keyB = 0;
        textFrame = 0;
        comboCount = 0;
        comboTimer = 0;
        comboOffsetX = new int[]{0, -1, 0, 0, 0, 0, 0, 0, 0, 0};
        comboOffsetY = new int[]{-8, 4, 0, 0, 0, 0, 0, 0, 0, 0};
        this.host = gameCanvas;
        random = new Random();
    }

 /**
  * Routes a key by phase. Number-key codes 48 to 57 are the MIDP KEY_NUM0 to KEY_NUM9 values; the
  * negative codes are the arrow, fire and soft keys as this class uses them: -1 moves up, -2 down,
  * -3 left, -4 right. Phase 4 has no case, so keys are ignored during the defeat spin.
  */
 public final void onKey(int n) {
     switch (phase) {
         case 0: {
             // Locked input drops every phase 0 key, soft keys included.
             if (inputLocked) {
                 return;
             }
             switch (n) {
                 // Clears all held keys so the player does not keep walking, snapshots positions,
                 // and leaves the menu to update.
                 case -7: {
                     this.keyA = 0;
                     this.keyB = 0;
                     this.savedKeyA = 0;
                     this.savedKeyB = 0;
                     this.savePositions();
                     exitRequest = true;
                     return;
                 }
                 // Same preparation as the exit key, but the request leads to the main sub menu.
                 case -6: {
                     this.keyA = 0;
                     this.keyB = 0;
                     this.savedKeyA = 0;
                     this.savedKeyB = 0;
                     this.savePositions();
                     openSubMenuRequest = true;
                     return;
                 }
                 case -5:
                 case 53: {
                     // A swing starts only when none is running, no skill is playing and the level
                     // has enemies. The attack action is the facing plus 8: a player in combat
                     // action 5, facing down, gets action 9.
                     if (this.castState != 0 || TileMap.enemyCounts[GameConfig.levelCount] == 0 || this.skillPlaying) break;
                     this.castState = 1;
                     this.player.setAction(this.player.action % 4 + 8);
                     this.player.frame = 0;
                     return;
                 }
                 case 49: {
                     // Skill 1 needs level 10, a zero cooldown, enemies in the level and no swing
                     // or skill running. Otherwise the key falls through and does nothing.
                     if (GameScene.player.level >= 10 && this.skillCooldown == 0 && TileMap.enemyCounts[GameConfig.levelCount] != 0 && !this.skillPlaying && this.castState == 0) {
                         this.keyA = 0;
                         this.keyB = 0;
                         // Cost check: while stunned with at least 1 mp the skill costs 1 mp,
                         // otherwise it needs 25. With mp 20 and no stun, only the no-magic
                         // message is raised and no animation starts.
                         if (GameScene.player.stunned && GameScene.player.mp >= 1) {
                             GameScene.player.mp--;
                         } else if (GameScene.player.mp >= 25) {
                             GameScene.player.mp -= 25;
                         } else {
                             this.showNoMagic = true;
                             return;
                         }
                         this.skillAnim = new SkillAnimation("/AnmiationBin/skill01", "/AnmiationImg/skill01.png", 0, this.player);
                         this.skillPlaying = true;
                         this.player.frame = 0;
                         this.player.setAction(0);
                         return;
                     }
                     break;
                 }
                 // Skill 2 unlocks at level 5 and costs 10 mp, or 1 while stunned. Unlike skill 1
                 // it leaves the player's action and frame as they are.
                 case 51: {
                     if (GameScene.player.level >= 5 && this.skillCooldown == 0 && TileMap.enemyCounts[GameConfig.levelCount] != 0 && !this.skillPlaying && this.castState == 0) {
                         this.keyA = 0;
                         this.keyB = 0;
                         if (GameScene.player.stunned && GameScene.player.mp >= 1) {
                             GameScene.player.mp--;
                         } else if (GameScene.player.mp >= 10) {
                             GameScene.player.mp -= 10;
                         } else {
                             this.showNoMagic = true;
                             return;
                         }
                         this.skillAnim = new SkillAnimation("/AnmiationBin/skill02", "/AnmiationImg/skill02.png", 1, this.player);
                         this.skillPlaying = true;
                         return;
                     }
                     break;
                 }
                 // Key 7 uses the item in slot A. Both slots are looked up again after use, so the
                 // HUD and keys follow the inventory and a slot turns -1 once findHpPotion or
                 // findMpPotion reports none.
                 case 55: {
                     if (this.skillSlotA == -1) break;
                     GameScene.player.consumeItem(GameScene.player.buffTable[this.skillSlotA][0]);
                     this.skillSlotA = GameScene.player.findHpPotion();
                     this.skillSlotB = GameScene.player.findMpPotion();
                     return;
                 }
                 case 57: {
                     if (this.skillSlotB == -1) break;
                     GameScene.player.consumeItem(GameScene.player.buffTable[this.skillSlotB][0]);
                     this.skillSlotA = GameScene.player.findHpPotion();
                     this.skillSlotB = GameScene.player.findMpPotion();
                     return;
                 }
                 // Pressing a direction moves the currently held pair into the saved pair, so
                 // releasing this key can fall back to the older one. The facing comes from the
                 // combat set 4 to 7 when the level has enemies and from the walking set 0 to 3
                 // otherwise: right gives 7 or 3.
                 case -4:
                 case 54: {
                     if (this.castState != 0 || this.skillPlaying) break;
                     this.savedKeyA = this.keyA;
                     this.savedKeyB = this.keyB;
                     this.player.action = TileMap.enemyCounts[GameConfig.levelCount] != 0 ? 7 : 3;
                     this.keyA = -4;
                     this.keyB = 54;
                     return;
                 }
                 case -3:
                 case 52: {
                     if (this.castState != 0 || this.skillPlaying) break;
                     this.savedKeyA = this.keyA;
                     this.savedKeyB = this.keyB;
                     this.player.action = TileMap.enemyCounts[GameConfig.levelCount] != 0 ? 6 : 2;
                     this.keyA = -3;
                     this.keyB = 52;
                     return;
                 }
                 case -2:
                 case 56: {
                     if (this.castState != 0 || this.skillPlaying) break;
                     this.savedKeyA = this.keyA;
                     this.savedKeyB = this.keyB;
                     this.player.action = TileMap.enemyCounts[GameConfig.levelCount] != 0 ? 5 : 1;
                     this.keyA = -2;
                     this.keyB = 56;
                     return;
                 }
                 case -1:
                 case 50: {
                     if (this.castState != 0 || this.skillPlaying) break;
                     this.savedKeyA = this.keyA;
                     this.savedKeyB = this.keyB;
                     this.player.action = TileMap.enemyCounts[GameConfig.levelCount] != 0 ? 4 : 0;
                     this.keyA = -1;
                     this.keyB = 50;
                     return;
                 }
                 // Key 0 sets GameScene.currentScene to 3 and clears all held keys.
                 case 48: {
                     GameScene.currentScene = 3;
                     this.keyB = 0;
                     this.keyA = 0;
                     this.savedKeyA = 0;
                     this.savedKeyB = 0;
                 }
             }
             return;
         }
         // Phase 1 keys reach the action panel only while it is open.
         case 1: {
             if (!this.menuOpen) break;
             this.actionPanel.handleKey(n);
             return;
         }
         case 2: {
             this.subMenu.mainMenuKeyPressed(n);
             return;
         }
         // The shop sub state picks which of the four shop key handlers runs.
         case 3: {
             if (this.subMenuState == 1) {
                 this.subMenu.shopListKeyPressed(n);
                 return;
             }
             if (this.subMenuState == 2) {
                 this.subMenu.shopBuyKeyPressed(n);
                 return;
             }
             if (this.subMenuState == 3) {
                 this.subMenu.shopSellKeyPressed(n);
                 return;
             }
             if (this.subMenuState != 4) break;
             this.subMenu.shopConfirmKeyPressed(n);
             return;
         }
         // Any key on the defeat screen fades back to the title.
         case 5: {
             GameConfig.returnToTitle = true;
             GameConfig.fadingIn = false;
             GameConfig.fading = true;
             GameScene.fadeAlpha = 0;
             break;
         }
         // Phase 6 keys go to the system menu built when exitRequest was consumed.
         case 6: {
             this.subMenu.systemMenuKeyPressed(n);
             return;
         }
     }
 }
    /**
     * Restores an older held direction when the newer one is released. Example: hold right (-4),
     * then press up (-1): keyA is -1 and the saved pair is right. Releasing up puts right back
     * into keyA and keyB and faces the player right (action 7 with enemies, 3 without).
     */
    public final void onKeyRelease(int n) {
        // Releasing the older key forgets it, so a later release of the newer key stops movement
        // instead of reviving it.
        if (n == savedKeyA || n == savedKeyB) {
            this.savedKeyA = 0;
            this.savedKeyB = 0;
        }
        if (n == this.keyA || n == this.keyB) {
            this.keyA = 0;
            this.keyB = 0;
            if (this.savedKeyA != 0 || this.savedKeyB != 0) {
                this.keyA = this.savedKeyA;
                this.keyB = this.savedKeyB;
                // The restored pair is tested for up, down, left and right in that order, and the
                // player is faced that way; a saved pair that is no direction changes no action.
                if (this.keyA != -1 && this.keyA != 50 && this.keyB != -1 && this.keyB != 50) {
                    if (this.keyA != -2 && this.keyA != 56 && this.keyB != -2 && this.keyB != 56) {
                        if (this.keyA != -3 && this.keyA != 52 && this.keyB != -3 && this.keyB != 52) {
                            if (this.keyA != -4 && this.keyA != 54 && this.keyB != -4 && this.keyB != 54) {
                                return;
                            }
                            this.player.setAction(TileMap.enemyCounts[GameConfig.levelCount] != 0 ? 7 : 3);
                            return;
                        }
                        this.player.setAction(TileMap.enemyCounts[GameConfig.levelCount] != 0 ? 6 : 2);
                        return;
                    }
                    this.player.setAction(TileMap.enemyCounts[GameConfig.levelCount] != 0 ? 5 : 1);
                    return;
                }
                this.player.setAction(TileMap.enemyCounts[GameConfig.levelCount] != 0 ? 4 : 0);
            }
        }
    }

    /**
     * Draws one frame in layers: clear, map buffer, trigger markers, things behind the player, the
     * player, things in front of it, overhead tiles, any skill animation, then the phase overlay.
     * The shake and camera translations set at the start are undone piece by piece, so every early
     * return path would leave the Graphics translated.
     */
    public final void paint(Graphics graphics) {
        int n;
        graphics.setFont(DrawUtil.font);
        int[] arrn = null;
        // Black fill over the whole screen, so any gap the map does not cover shows black.
        fillScreen(graphics, 0);
        // During a skill the shake offset is added; otherwise any earlier translation is cancelled
        // back to the origin. The offset is kept in arrn so the HUD can be drawn without it.
        if (this.skillPlaying) {
            arrn = this.skillAnim.getShake();
            graphics.translate(arrn[0], arrn[1]);
        } else {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        }
        // The camera offset is added on top of the shake and removed as the last step of paint.
        graphics.translate(cameraX, cameraY);
        // While the action panel is open it may add its own translation.
        if (this.menuOpen) {
            this.actionPanel.applyShake(graphics);
        }
        graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);

        if (!this.skillPlaying) {
            graphics.setColor(-1);
            // mapImage is a wrap-around buffer of bufferCols by bufferRows tiles, and cacheX and
            // cacheY mark the tile where it wraps. The four draws place its quadrants so that
            // buffer column cacheX lands at the left edge. Example: with cacheX 3 the first copy
            // is shifted 96 pixels left and the second starts at (bufferCols - 3) * 32, so columns
            // 3 onward appear first, followed by columns 0 to 2.
            this.mapGraphics.setClip(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());
            int offsetX = this.map.scrollX % 32; // 32 is the tile size
            int offsetY = this.map.scrollY % 32;
            // Draw the 2x2 repeating pattern
            graphics.drawImage(this.mapImage, offsetX - (this.map.cacheX * 32), offsetY - (this.map.cacheY * 32), 0);
            graphics.drawImage(this.mapImage, offsetX - (this.map.cacheX * 32), offsetY + ((ScreenMetrics.bufferRows - this.map.cacheY) * 32), 0);
            graphics.drawImage(this.mapImage, offsetX + ((ScreenMetrics.bufferCols - this.map.cacheX) * 32), offsetY + ((ScreenMetrics.bufferRows - this.map.cacheY) * 32), 0);
            graphics.drawImage(this.mapImage, offsetX + ((ScreenMetrics.bufferCols - this.map.cacheX) * 32), offsetY - (this.map.cacheY * 32), 0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        }
        graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        graphics.setColor(65280);
        // Trigger markers: each entry's [1] is used as the tile column and [0] as the row, both
        // shifted by tileShift into pixels. Only markers on screen are drawn.
        if (!this.skillPlaying && this.map.triggerPoints != null) {
            for (n = 0; n < this.map.triggerPoints.length; ++n) {
                int[] arrn2 = this.map.toScreenPosition(this.map.triggerPoints[n][1] << ScreenMetrics.tileShift, this.map.triggerPoints[n][0] << ScreenMetrics.tileShift);
                if (!DrawUtil.isOnScreen(arrn2[0], arrn2[1], 32, 32)) continue;
                graphics.setClip(arrn2[0], arrn2[1], 32, 32);
                // The marker image is a strip of five 32-pixel frames; clipping to one cell and
                // shifting left by (frameCounter % 5) << tileShift shows one frame. Frame counter
                // 7 selects frame 2. The image is centered vertically in the cell by (32 - height)
                // >> 1.
                graphics.drawImage(this.tileMarker, arrn2[0] - (this.frameCounter % 5 << ScreenMetrics.tileShift), arrn2[1] + (32 - this.tileMarker.getHeight() >> 1), 0);
            }
        }
        // Depth order: pass false draws monsters and NPCs whose posY is above the player's, then
        // the player, then pass true draws those at or below it, so lower things overlap the
        // player.
        this.drawMonsterLayer(graphics, false);
        this.drawSceneElements(graphics, false);
        // The player is not drawn during a skill; the skill animation is drawn at the player's
        // position instead.
        if (!this.skillPlaying) {
            this.player.sprite.setSequence(this.player.action);
            this.player.sprite.frameIndex = this.player.frame;
            graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
            this.player.sprite.draw(graphics, this.player.posX + this.map.scrollX, this.player.posY + this.map.scrollY);
        }
        // The effect is drawn every frame until drawEffect returns true, which ends it.
        if (this.lootPending && GameScene.player.drawEffect(graphics, this.player.posX + this.map.scrollX, this.player.posY + this.map.scrollY)) {
            this.lootPending = false;
        }
        this.drawSceneElements(graphics, true);
        this.drawMonsterLayer(graphics, true);
        // Overhead tiles are drawn again over the player and each monster so they pass under them.
        if (!this.skillPlaying) {
            this.map.drawTopLayer(graphics, this.player);
            if (this.monsters != null) {
                for (n = 0; n < this.monsters.length; ++n) {
                    this.map.drawTopLayer(graphics, this.monsters[n]);
                }
            }
        }
        graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        if (this.skillPlaying) {
            this.skillAnim.draw(graphics, this.player.posX + this.map.scrollX, this.player.posY + this.map.scrollY);
            // Skill clean-up happens here in paint: the animation is freed, the cooldown goes back
            // to 20, and monsters left in state 8 by skill kind 0 are resumed.
            if (this.skillAnim.isFinished()) {
                this.skillAnim.release();
                this.skillAnim = null;
                System.gc();
                this.skillPlaying = false;
                this.skillCooldown = 20;
                for (n = 0; n < this.monsters.length; ++n) {
                    if (this.monsters[n].state != 8) continue;
                    this.monsters[n].resume();
                }
            }
        }
        // Overlays per phase; phase 4 has no case, so the defeat spin shows only the world.
        switch (phase) {
            case 0: {
                // With hudMode 0 the HUD is drawn before the monster overlays, with the shake
                // removed so the HUD stays still.
                if (hudMode == 0) {
                    if (this.skillPlaying) {
                        graphics.translate(-arrn[0], -arrn[1]);
                    }
                    this.drawHud(graphics);
                    if (this.skillPlaying) {
                        graphics.translate(arrn[0], arrn[1]);
                    }
                }
                // Monster overlays are drawn in map coordinates by translating by the scroll, then
                // the translation is removed.
                if (this.monsters != null) {
                    graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                    graphics.translate(this.map.scrollX, this.map.scrollY);
                    for (n = 0; n < this.monsters.length; ++n) {
                        this.monsters[n].drawFrame(graphics, this.player.damageDigits);
                    }
                    graphics.translate(-this.map.scrollX, -this.map.scrollY);
                }
                if (hudMode > 0) {
                    if (this.skillPlaying) {
                        graphics.translate(-arrn[0], -arrn[1]);
                    }
                    this.drawHud(graphics);
                    if (this.skillPlaying) {
                        graphics.translate(arrn[0], arrn[1]);
                    }
                }
                if (this.showTitle) {
                    graphics.setClip(ScreenMetrics.centerX, 0, ScreenMetrics.centerX, 30);
                    graphics.setFont(DrawUtil.font);
                    // Anchor 24 is TOP | RIGHT, so the name ends 10 pixels from the right edge
                    // inside the clipped top-right strip.
                    DrawUtil.drawOutlinedString(graphics, sceneNames[GameConfig.levelCount], 16776960, ScreenMetrics.width - 10, 0, 24);
                    ++this.bannerTimer;
                    // bannerTimer advances only here, so the title lasts 81 painted frames in
                    // phase 0.
                    if (this.bannerTimer > 80) {
                        this.showTitle = false;
                        this.bannerTimer = 0;
                    }
                }
                if (showDamage) {
                    // Incoming damage is applied once, on tick 0, and never on level 0. Hp of 0
                    // or below moves to the defeat phase.
                    if (damageTick == 0 && GameConfig.levelCount != 0) {
                        // Example: with hp 12 and damageValue 15, hp becomes -3 and the player
                        // enters phase 4 with frameCounter reset, which times the defeat spin.
                        GameScene.player.hp -= damageValue;
                        if (GameScene.player.hp <= 0) {
                            phase = 4;
                            this.player.setAction(0);
                            this.player.frame = 0;
                            this.frameCounter = 0;
                        }
                    }
                    // A locked player shows the miss image rising for four frames instead of a
                    // number: each frame moves it 2 pixels left and 4 pixels up, and then locked
                    // is cleared. The 40 / (6 - tileShift) lift is 40 pixels at tileShift 5 and 20
                    // at tileShift 4.
                    if (GameScene.player.locked) {
                        graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                        graphics.drawImage(missImage, this.player.posX + this.map.scrollX - (GameScene.player.bonusPoints << 1), this.player.posY + this.map.scrollY - (GameScene.player.bonusPoints << 2) - 40 / (5 - ScreenMetrics.tileShift + 1), 17);
                        ++GameScene.player.bonusPoints;
                        if (GameScene.player.bonusPoints == 4) {
                            GameScene.player.bonusPoints = 0;
                            GameScene.player.locked = false;
                        }
                    } else {
                        // The damage number drifts right by damageTick / 2 and up by damageTick
                        // pixels, starting 43 pixels above the player.
                        DrawUtil.drawNumber(graphics, this.player.hurtDigits, 13, 13, this.player.posX + 8 + (damageTick >> 1) + this.map.scrollX, this.player.posY - 43 - damageTick + this.map.scrollY, damageValue);
                    }
                    // Drawn on ticks 0 to 5, so the number shows for six frames.
                    if (++damageTick > 5) {
                        showDamage = false;
                    }
                }
                // A pending message sits in a centered box made of three filled rectangles, each
                // inset by one pixel, giving a two-color border around a dark fill. It clears
                // itself after 20 paints.
                if (DialogPlayer.pendingMessage != null) {
                    graphics.setFont(DrawUtil.font);
                    n = DrawUtil.font.stringWidth(DialogPlayer.pendingMessage);
                    int n19 = DrawUtil.font.getHeight();
                    graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                    int n20 = ScreenMetrics.centerX - (n >> 1);
                    int n21 = ScreenMetrics.centerY - (n19 >> 1);
                    graphics.setColor(837120);
                    graphics.fillRect(n20 - 10, n21 - 4, n + 20, n19 + 8);
                    graphics.setColor(16776960);
                    graphics.fillRect(n20 - 9, n21 - 3, n + 18, n19 + 6);
                    graphics.setColor(6684672);
                    graphics.fillRect(n20 - 8, n21 - 2, n + 16, n19 + 4);
                    graphics.setColor(16777215);
                    graphics.setClip(ScreenMetrics.centerX - (n >> 1), ScreenMetrics.centerY - 10, n, n19);
                    graphics.drawString(DialogPlayer.pendingMessage, ScreenMetrics.centerX, ScreenMetrics.centerY - 10, 17);
                    ++this.textFrame;
                    if (this.textFrame == 20) {
                        DialogPlayer.pendingMessage = null;
                        this.textFrame = 0;
                    }
                }
                if (this.showDropText) {
                    this.drawDropText(graphics);
                }
                if (this.showBlocked) {
                    drawSceneBlocked(graphics);
                }
                // The no-magic message lasts 15 painted frames.
                if (this.showNoMagic) {
                    graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                    graphics.setColor(16777215);
                    graphics.drawString("当前魔法值不足", ScreenMetrics.centerX, ScreenMetrics.centerY, 17);
                    ++this.noMagicTimer;
                    if (this.noMagicTimer == 15) {
                        this.showNoMagic = false;
                        this.noMagicTimer = 0;
                    }
                }
                // The combo badge appears from the second hit, at the top right, jolted by the
                // offset for the current comboTimer, with the count drawn in the damage digit
                // strip.
                if (this.comboCount >= 2) {
                    graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                    graphics.drawImage(doubleHitImage, ScreenMetrics.width - 50 + this.comboOffsetX[this.comboTimer], 30 + this.comboOffsetY[this.comboTimer], 0);
                    DrawUtil.drawDigits(graphics, this.player.damageDigits, ScreenMetrics.width - 50 + this.comboOffsetX[this.comboTimer], 30 + this.comboOffsetY[this.comboTimer], 13, 13, DrawUtil.digitCount(this.comboCount), this.comboCount);
                }
                break;
            }
            case 1: {
                if (!this.menuOpen) break;
                this.actionPanel.render(graphics);
                break;
            }
            case 6: {
                this.subMenu.drawSystemMenu(graphics);
                break;
            }
            case 3: {
                this.subMenu.drawShop(graphics);
                break;
            }
            case 2: {
                this.subMenu.drawMainMenu(graphics);
                break;
            }
            case 5: {
                graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
                graphics.setColor(16777215);
                // Four centered lines spaced 21 pixels apart, the first two above center.
                graphics.drawString("真正的勇士！", ScreenMetrics.centerX, ScreenMetrics.centerY - 21 * 2, 17);
                graphics.drawString("是不会就这样跌倒的。", ScreenMetrics.centerX, ScreenMetrics.centerY - 21, 17);
                graphics.drawString("再次勇敢的站起来，", ScreenMetrics.centerX, ScreenMetrics.centerY, 17);
                graphics.drawString("世界还需要你来拯救！", ScreenMetrics.centerX, ScreenMetrics.centerY + 21, 17);
                break;
            }
        }
        // Removes the camera offset added at the start of paint.
        graphics.translate(-cameraX, -cameraY);
    }

    /**
     * Draws the map's minimap view with the player marked, as rendered by the map.
     */
    public final void drawWorld(Graphics graphics) {
        this.map.drawMinimap(graphics, this.player);
    }

    /**
     * Draws only the overhead tile layer over the player.
     */
    public final void drawPlayerCover(Graphics graphics) {
        this.map.drawTopLayer(graphics, this.player);
    }

    /**
     * Frees the previous level's objects, then builds the current one in the order scene, map,
     * camera, player, NPCs and walkers, reading the save block only when MainMenu.menuIndex is 1.
     * The saved level index must be read before the file names are built, because both script
     * paths use GameConfig.levelCount. The map is rendered into the given buffer Graphics at the
     * end.
     */
    private void loadScene(Graphics graphics) {
        // Old monsters, scene and map are freed first so two levels never hold resources at once.
        if (this.monsters != null) {
            for (int i = 0; i < this.monsters.length; ++i) {
                this.monsters[i].release();
            }
        }
        if (this.scene != null) {
            this.scene.release();
        }
        this.scene = null;
        if (this.map != null) {
            this.map.release();
        }
        this.map = null;
        // The level block of the save starts after 121 fixed entries plus one per mission scene: a
        // mission with 4 scenes starts at 125. The fields follow in a fixed order: reward stage,
        // level, cartoon id, return scene, return entry point, quest state, score, high score,
        // checksum, then scroll x and y, player x, player y and action, then an (x, y) pair for
        // each NPC.
        int n = 121 + GameScene.mission.scenes.size();
        if (MainMenu.menuIndex == 1) {
            rewardStage = this.stateData.savedData[n];
            ++n;
            GameConfig.levelCount = this.stateData.savedData[n];
            ++n;
            GameConfig.cartoonId = this.stateData.savedData[n];
            ++n;
            GameConfig.returnScene = this.stateData.savedData[n];
            ++n;
            GameConfig.returnEntryPoint = this.stateData.savedData[n];
            ++n;
            GameMenu.questState = this.stateData.savedData[n];
            ++n;
            GameConfig.score = this.stateData.savedData[n];
            ++n;
            GameConfig.scoreHigh = this.stateData.savedData[n];
            ++n;
            GameConfig.savedChecksum = this.stateData.savedData[n];
            ++n;
        }
        this.scene = new SceneLoader();
        try {
            this.scene.loadScene(new StringBuffer().append("/sceneScript/scene").append(GameConfig.levelCount).append(".bin").toString());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        this.map = new TileMap();
        try {
            this.map.loadMap(new StringBuffer().append("/mapScript/map").append(GameConfig.levelCount).append(".bin").toString(), this);
        } catch (Exception exception) {
            BattleScene.logException(exception);
            exception.printStackTrace();
        }
        // On continue the saved scroll is restored; otherwise the map is centered on the entry
        // point's tile.
        if (MainMenu.menuIndex == 1) {
            this.map.scrollX = this.stateData.savedData[n];
            ++n;
            this.map.scrollY = this.stateData.savedData[n];
            ++n;
        } else {
            this.map.centerOn(this.scene.inInterfaces[GameConfig.entryPoint][0], this.scene.inInterfaces[GameConfig.entryPoint][1]);
        }
        if (this.player != null) {
            this.player.release();
        }
        this.player = null;
        // The player's bounds scale with the tile size by the divisor 6 - tileShift: at tileShift
        // 5 they are 6, 26 and 18, at tileShift 4 they are 3, 13 and 9.
        this.player = new Player(1 << ScreenMetrics.tileShift, 1 << ScreenMetrics.tileShift << 1, 0);
        if (MainMenu.menuIndex == 1) {
            this.player.setPosition(this.stateData.savedData[n], this.stateData.savedData[n + 1]);
            n += 2;
            this.player.setBounds(6 / (5 - ScreenMetrics.tileShift + 1), 26 / (5 - ScreenMetrics.tileShift + 1), 18 / (5 - ScreenMetrics.tileShift + 1), false);
            this.player.setAction(this.stateData.savedData[n]);
            ++n;
            // NPC positions are read in key order "41", "42" and so on, matching the order in
            // which they were saved.
            for (int i = 0; i < this.scene.npcs.size(); ++i) {
                this.elementKey = Integer.toString(i + 41);
                this.currentElement = (Element) this.scene.npcs.get(this.elementKey);
                this.currentElement.posX = this.stateData.savedData[n];
                ++n;
                this.currentElement.posY = this.stateData.savedData[n];
                ++n;
            }
        } else {
            // Without a save, each entry point row holds tile x, tile y and facing; the player
            // stands 16 pixels right and 32 pixels down from the tile's corner.
            this.player.setPosition((this.scene.inInterfaces[GameConfig.entryPoint][0] << ScreenMetrics.tileShift) + 16, (this.scene.inInterfaces[GameConfig.entryPoint][1] << ScreenMetrics.tileShift) + 32);
            this.player.setBounds(6 / (5 - ScreenMetrics.tileShift + 1), 26 / (5 - ScreenMetrics.tileShift + 1), 18 / (5 - ScreenMetrics.tileShift + 1), false);
            this.player.setAction(this.scene.inInterfaces[GameConfig.entryPoint][2]);
        }
        // The walkers array is sized by the scene's animated count and filled in order with each
        // NPC that has a wander range, so the two counts need to agree.
        this.walkers = new Element[this.scene.animatedCount];
        int n2 = 0;
        for (int i = 0; i < this.scene.npcs.size(); ++i) {
            this.elementKey = Integer.toString(i + 41);
            this.currentElement = (Element) this.scene.npcs.get(this.elementKey);
            if (this.currentElement.wanderRange > 0) {
                this.walkers[n2] = this.currentElement;
                ++n2;
            }
        }
        this.map.draw(graphics);
        // Clearing the menu indices makes the next level load use the entry point instead of the
        // save.
        MainMenu.menuIndex = 0;
        MainMenu.slotIndex = 0;
    }

    private static void logException(Exception exception) {
        exception.toString();
    }

    /**
     * Draws the HUD: the two avatar halves in the bottom corners, the hp and mp panel, level and
     * timer, the centered four-slot bar with skill and item icons, the experience bar, and the
     * quest banner. Bar widths are recomputed from the player's values on every call.
     */
    public final void drawHud(Graphics graphics) {
        DrawUtil.drawImageRegion(graphics, this.avatarImage, 1, ScreenMetrics.height - 24, 22, 23);
        graphics.setClip(ScreenMetrics.width - 23, ScreenMetrics.height - 24, 22, 23);
        // The right-corner draw clips a 22-pixel window and places the image 45 pixels from the
        // edge, so only image columns 22 to 43 show there.
        graphics.drawImage(this.avatarImage, ScreenMetrics.width - 45, ScreenMetrics.height - 24, 20);
        DrawUtil.drawImageRegion(graphics, this.hpFrame, 2, 2, 108, 72);
        // The bars are 58 pixels at full value: hp 30 of 120 gives 14 pixels.
        this.hpBarWidth = 58 * GameScene.player.hp / GameScene.player.maxHp;
        DrawUtil.drawImageRegion(graphics, this.hpBarImage, 47, 36, this.hpBarWidth, 3);
        this.mpBarWidth = 58 * GameScene.player.mp / GameScene.player.maxMp;
        DrawUtil.drawImageRegion(graphics, this.mpBarImage, 47, 41, this.mpBarWidth, 2);
        // Two-digit levels shift 2 pixels right.
        DrawUtil.drawNumber(graphics, this.numberImage, 5, 8, 48 + (GameScene.player.level > 9 ? 2 : 0), 54, GameScene.player.level);
        // A running player cooldown is shown as three numbers: the value / 3600, (value % 3600) /
        // 60 and value % 60. 3725 shows 1, 2 and 5.
        if (GameScene.player.cooldown > 0) {
            DrawUtil.drawNumber(graphics, this.numberImage, 5, 8, 67, 56, GameScene.player.cooldown / 3600);
            // Each separator is one 5 by 8 cell of the digit strip, picked by clipping a 5-pixel
            // window and offsetting the image.
            graphics.setClip(70, 48, 5, 8);
            graphics.drawImage(this.numberImage, 15, 48, 20);
            DrawUtil.drawNumber(graphics, this.numberImage, 5, 8, 82, 56, GameScene.player.cooldown % 3600 / 60);
            graphics.setClip(85, 48, 5, 8);
            graphics.drawImage(this.numberImage, 30, 48, 20);
            DrawUtil.drawNumber(graphics, this.numberImage, 5, 8, 97, 56, GameScene.player.cooldown % 60);
        }
        // The slot bar is centered using the experience frame's width; this translation is undone
        // after the experience bar is drawn.
        graphics.translate(ScreenMetrics.centerX - (this.expFrame.getWidth() >> 1), 0);
        for (int i = 0; i < 4; ++i) {
            DrawUtil.drawImageRegion(graphics, this.skillFrame, 3 + i * 25, ScreenMetrics.height - 35, 24, 24);
        }
        // Skill 1's icon shows from level 10. A second draw shows image columns 40 to 59 over it,
        // clipped to the lowest skillCooldown pixels of the 20-pixel cell: a cooldown of 20 shades
        // the whole icon, 10 the lower half and 0 nothing. The small number is the key that casts
        // it.
        if (GameScene.player.level >= 10) {
            graphics.setClip(5, ScreenMetrics.height - 33, 20, 20);
            graphics.drawImage(this.skillIcon, 5, ScreenMetrics.height - 33, 0);
            graphics.setClip(5, ScreenMetrics.height - 13 - this.skillCooldown, 20, 20);
            graphics.drawImage(this.skillIcon, -35, ScreenMetrics.height - 33, 20);
            DrawUtil.drawNumber(graphics, this.numberImage, 5, 8, 20, ScreenMetrics.height - 13, 1);
        }
        if (GameScene.player.level >= 5) {
            graphics.setClip(30, ScreenMetrics.height - 33, 20, 20);
            graphics.drawImage(this.skillIcon, 10, ScreenMetrics.height - 33, 0);
            graphics.setClip(30, ScreenMetrics.height - 13 - this.skillCooldown, 20, 20);
            graphics.drawImage(this.skillIcon, -10, ScreenMetrics.height - 33, 20);
            DrawUtil.drawNumber(graphics, this.numberImage, 5, 8, 45, ScreenMetrics.height - 13, 3);
        }
        // Item slots are drawn only when a matching item exists, centered in their 20-pixel cell
        // with anchor 3 (HCENTER | VCENTER) and labelled with keys 7 and 9.
        if (this.skillSlotA != -1) {
            graphics.setClip(55, ScreenMetrics.height - 33, 20, 20);
            graphics.drawImage(this.itemIcon1, 65, ScreenMetrics.height - 23, 3);
            DrawUtil.drawNumber(graphics, this.numberImage, 5, 8, 70, ScreenMetrics.height - 13, 7);
        }
        if (this.skillSlotB != -1) {
            graphics.setClip(80, ScreenMetrics.height - 33, 20, 20);
            graphics.drawImage(this.itemIcon2, 90, ScreenMetrics.height - 23, 3);
            DrawUtil.drawNumber(graphics, this.numberImage, 5, 8, 95, ScreenMetrics.height - 13, 9);
        }
        // The experience bar is 103 pixels at a full level: 50 of 200 points gives 25 pixels,
        // drawn yellow over a black track.
        this.expBarWidth = (int)((long)(103 * GameScene.player.expPool) / GameScene.player.expToNextLevel);
        DrawUtil.fillBar(graphics, 0, 3, ScreenMetrics.height - 7, 103, 2, true);
        DrawUtil.fillBar(graphics, 16776960, 3, ScreenMetrics.height - 7, this.expBarWidth, 2, true);
        DrawUtil.drawImageRegion(graphics, this.expFrame, 2, ScreenMetrics.height - 10, 107, 6);
        graphics.translate(-(ScreenMetrics.centerX - (this.expFrame.getWidth() >> 1)), 0);
        // The banner moves 3 pixels left each paint from just past the right edge and turns itself
        // off once bannerOffset passes bannerLength.
        if (this.showBanner && this.extraText != null) {
            graphics.setClip(0, 0, ScreenMetrics.width, 20);
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenMetrics.width, 20);
            graphics.setColor(16777215);
            if (this.bannerOffset <= this.bannerLength) {
                graphics.drawString(this.extraText, ScreenMetrics.width + 1 - 3 * this.bannerOffset, 0, 20);
                ++this.bannerOffset;
            } else {
                this.showBanner = false;
            }
        }
    }

    /**
     * Draws the NPCs on one side of the player for the depth order: pass false draws those above
     * the player, pass true those at or below. Overhead tiles are drawn for every on-screen NPC in
     * both passes.
     */
    private void drawSceneElements(Graphics graphics, boolean  bl) {
        // scene elements are stored under the keys "41", "42", ...
        for (int n = 0; n < this.scene.npcs.size(); ++n) {
            this.elementKey = Integer.toString(n + 41);
            this.currentElement = (Element) this.scene.npcs.get(this.elementKey);
            // Element positions are bottom-center anchors, so the on-screen test uses left = posX
            // - width / 2 and top = posY - height.
            if (!DrawUtil.isOnScreen(this.currentElement.posX - (this.currentElement.width >> 1) + this.map.scrollX, this.currentElement.posY - this.currentElement.height + this.map.scrollY, this.currentElement.width, this.currentElement.height)) continue;
            // NPCs that are active in the mission take action 1 when their mission state is 5 and
            // action 0 otherwise.
            if (this.currentElement.isActive(GameScene.mission)) {
                this.currentElement.action = this.currentElement.getState(GameScene.mission) == 5 ? 1 : 0;
            }
            if (bl ? this.player.posY <= this.currentElement.posY : this.player.posY > this.currentElement.posY) {
                this.currentElement.sprite.setSequence(this.currentElement.action);
                this.currentElement.sprite.frameIndex = this.currentElement.frame;
                this.currentElement.sprite.draw(graphics, this.currentElement.posX + this.map.scrollX, this.currentElement.posY + this.map.scrollY);
            }
            this.map.drawTopLayer(graphics, this.currentElement);
        }
    }

    /**
     * Draws living, on-screen monsters on one side of the player, using the same depth rule as
     * drawSceneElements. Monsters in state 3 are skipped here and in every other monster loop.
     */
    private void drawMonsterLayer(Graphics graphics, boolean  bl) {
        if (this.monsters != null) {
            for (int i = 0; i < this.monsters.length; ++i) {
                if (!DrawUtil.isOnScreen(this.monsters[i].posX - (this.monsters[i].width >> 1) + this.map.scrollX, this.monsters[i].posY - this.monsters[i].height + this.map.scrollY, this.monsters[i].width, this.monsters[i].height) || this.monsters[i].state == 3 || !(bl ? this.player.posY <= this.monsters[i].posY : this.player.posY > this.monsters[i].posY)) continue;
                this.monsters[i].draw(graphics, this.map.scrollX, this.map.scrollY);
                // The player's hit effect is drawn 20 pixels left of and 18 pixels above each
                // drawn monster's anchor.
                this.monsters[i].drawEffect(graphics, this.player.hitEffectImage, this.monsters[i].posX + this.map.scrollX - 20, this.monsters[i].posY + this.map.scrollY - 18);
            }
        }
    }

    /**
     * Sizes a bordered box to the widest line and the line count, then draws the kill report
     * centered on screen. Lines: level 16 uses five (drop, two fixed item names, experience,
     * coins), other levels use three with a drop or two without, and arena mode shows only the
     * drop line. At level 30 or above the experience line reads as the level-cap message. Example:
     * font height 12 and three lines give a 36-pixel box whose top line starts at centerY - 18.
     */
    private void drawDropText(Graphics graphics) {
        graphics.setFont(DrawUtil.font);
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        // Outside arena mode the coin line is always counted; on level 16 only the drop text is
        // measured for width.
        if (!GameScene.player.arenaMode) {
            if (GameConfig.levelCount == 16) {
                n = DrawUtil.font.stringWidth(this.dropText);
                n3 = n2 = DrawUtil.font.getHeight();
                n2 *= 5;
            } else if (this.dropText != null) {
                n = DrawUtil.font.stringWidth(this.dropText);
                if (this.expText != null) {
                    n = n < DrawUtil.font.stringWidth(this.expText) ? DrawUtil.font.stringWidth(this.expText) : n;
                }
                n = n < DrawUtil.font.stringWidth(this.coinText) ? DrawUtil.font.stringWidth(this.coinText) : n;
                n3 = n2 = DrawUtil.font.getHeight();
                n2 *= 3;
            } else {
                n = DrawUtil.font.stringWidth(this.coinText);
                if (this.expText != null) {
                    n = n < DrawUtil.font.stringWidth(this.expText) ? DrawUtil.font.stringWidth(this.expText) : n;
                }
                n3 = n2 = DrawUtil.font.getHeight();
                n2 *= 2;
            }
        } else if (this.dropText != null) {
            // In arena mode only a drop is reported, as a single line.
            n = DrawUtil.font.stringWidth(this.dropText);
            n3 = n2 = DrawUtil.font.getHeight();
            n2 *= 1;
        }
        graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        int n5 = ScreenMetrics.centerX - n / 2;
        int n6 = ScreenMetrics.centerY - n2 / 2;
        // In arena mode with no drop, neither box nor text is drawn.
        if (!GameScene.player.arenaMode || this.dropText != null) {
            graphics.setColor(837120);
            graphics.fillRect(n5 - 10, n6 - 4, n + 20, n2 + 8);
            graphics.setColor(16776960);
            graphics.fillRect(n5 - 9, n6 - 3, n + 18, n2 + 6);
            graphics.setColor(6684672);
            graphics.fillRect(n5 - 8, n6 - 2, n + 16, n2 + 4);
        }
        graphics.setColor(16777215);
        if (GameScene.player.arenaMode) {
            if (this.dropText == null) {
                return;
            }
            graphics.drawString(this.dropText, ScreenMetrics.centerX, ScreenMetrics.centerY - (n3 >> 1), 17);
        } else if (GameConfig.levelCount == 16) {
            // Level 16 adds two lines from itemNames entries 17 and 18 below the drop line.
            if (GameScene.player.level < 30) {
                graphics.drawString(this.dropText, ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1), 17);
                graphics.drawString(GameScene.dataTables.itemNames[17], ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + n3, 17);
                graphics.drawString(GameScene.dataTables.itemNames[18], ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + 2 * n3, 17);
                graphics.drawString(this.expText, ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + 3 * n3, 17);
                graphics.drawString(this.coinText, ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + 4 * n3, 17);
            } else {
                graphics.drawString(this.dropText, ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1), 17);
                graphics.drawString(GameScene.dataTables.itemNames[17], ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + n3, 17);
                graphics.drawString(GameScene.dataTables.itemNames[18], ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + 2 * n3, 17);
                graphics.drawString("等级已到上限", ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + 3 * n3, 17);
                graphics.drawString(this.coinText, ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + 4 * n3, 17);
            }
        } else if (this.dropText != null) {
            if (GameScene.player.level < 30) {
                graphics.drawString(this.dropText, ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1), 17);
                graphics.drawString(this.expText, ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + n3, 17);
                graphics.drawString(this.coinText, ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + 2 * n3, 17);
            } else {
                graphics.drawString(this.dropText, ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1), 17);
                graphics.drawString("等级已到上限", ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + n3, 17);
                graphics.drawString(this.coinText, ScreenMetrics.centerX, ScreenMetrics.centerY - (n2 >> 1) + 2 * n3, 17);
            }
        } else if (GameScene.player.level < 30) {
            // With no drop, two lines sit just above and at the center instead of being placed
            // from the box top.
            graphics.drawString(this.expText, ScreenMetrics.centerX, ScreenMetrics.centerY - n3, 17);
            graphics.drawString(this.coinText, ScreenMetrics.centerX, ScreenMetrics.centerY, 17);
        } else {
            graphics.drawString("等级已到上限", ScreenMetrics.centerX, ScreenMetrics.centerY - n3, 17);
            graphics.drawString(this.coinText, ScreenMetrics.centerX, ScreenMetrics.centerY, 17);
        }
    }

    /**
     * Shows the scene-blocked message in the same bordered box style as the pending message.
     */
    private static void drawSceneBlocked(Graphics graphics) {
        graphics.setFont(DrawUtil.font);
        String string = "此场景无法进入";
        int n = DrawUtil.font.stringWidth(string);
        int n2 = DrawUtil.font.getHeight();
        graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        int n3 = ScreenMetrics.centerX - n / 2;
        int n4 = ScreenMetrics.centerY - n2 / 2;
        graphics.setColor(837120);
        graphics.fillRect(n3 - 10, n4 - 4, n + 20, n2 + 8);
        graphics.setColor(16776960);
        graphics.fillRect(n3 - 9, n4 - 3, n + 18, n2 + 6);
        graphics.setColor(6684672);
        graphics.fillRect(n3 - 8, n4 - 2, n + 16, n2 + 4);
        graphics.setColor(16777215);
        graphics.setClip(ScreenMetrics.centerX - n / 2, ScreenMetrics.centerY - 10, n, n2);
        graphics.drawString("此场景无法进入", ScreenMetrics.centerX, ScreenMetrics.centerY - 10, 17);
    }

    /**
     * Advances one frame for the current phase, then counts the frame and handles any menu or exit
     * request raised since the last frame. The requests are handled after the phase logic, so a
     * key pressed this frame takes effect on the next paint.
     */
    public final void update() {
        switch (phase) {
            case 0: {
                // score * 13 % 390 is 0 exactly when score is a multiple of 30. The first active
                // quest found sets the banner text and restarts its scroll.
                if (GameConfig.score * 13 % 390 == 0) {
                    this.extraText = null;
                    for (int i = 0; i < GameMenu.questActive.length; ++i) {
                        StringBuffer stringBuffer;
                        if (!GameMenu.questActive[i]) continue;
                        this.extraText = null;
                        this.showBanner = true;
                        this.bannerOffset = 0;
                        (stringBuffer = new StringBuffer(50)).append("您已经取得");
                        stringBuffer.append(GameMenu.questNames[i][0]);
                        stringBuffer.append("任务，请右键呼出系统菜单至任务提示中查看");
                        this.extraText = stringBuffer.toString();
                        // The banner needs enough 3-pixel steps for the text to cross the whole
                        // screen. Example: 20 characters of width 12 on a 240-pixel screen give
                        // (240 + 240) / 3 + 1 = 161 steps.
                        this.bannerLength = (this.extraText.length() * DrawUtil.font.charWidth('好') + ScreenMetrics.width) / 3 + 1;
                        break;
                    }
                }
                // Clearing keys every frame while locked keeps the player from walking on with a
                // key held before the lock.
                if (inputLocked) {
                    this.savedKeyA = 0;
                    this.keyA = 0;
                    this.savedKeyB = 0;
                    this.keyB = 0;
                }
                // comboTimer is reset to 0 by each hit, so a combo survives as long as hits come
                // less than 10 updates apart.
                if (this.comboCount != 0) {
                    ++this.comboTimer;
                    if (this.comboTimer >= 10) {
                        this.comboTimer = 0;
                        this.comboCount = 0;
                    }
                }
                if (this.showDropText) {
                    ++this.textTimer;
                    if (this.textTimer == 15) {
                        this.textTimer = 0;
                        this.showDropText = false;
                    }
                }
                if (this.showBlocked) {
                    ++this.textTimer;
                    if (this.textTimer == 15) {
                        this.textTimer = 0;
                        this.showBlocked = false;
                    }
                }
                // NPCs stand still while the action panel is open.
                if (!this.menuOpen) {
                    this.updateWalkers();
                }
                if (this.monsters != null) {
                    for (int i = 0; i < this.monsters.length; ++i) {
                        // Monsters off screen are frozen unless their mode is 4, which updates
                        // them everywhere. Each updated monster's sprite is advanced and the new
                        // frame is copied back so it survives the next setSequence.
                        if (!DrawUtil.isOnScreen(this.monsters[i].posX - (this.monsters[i].width >> 1) + this.map.scrollX, this.monsters[i].posY - this.monsters[i].height + this.map.scrollY, this.monsters[i].width, this.monsters[i].height) && this.monsters[i].mode != 4) continue;
                        this.monsters[i].update(this.map, this.player, this.mapGraphics);
                        this.monsters[i].sprite.setSequence(this.monsters[i].action);
                        this.monsters[i].sprite.frameIndex = this.monsters[i].frame;
                        this.monsters[i].sprite.advance();
                        this.monsters[i].frame = this.monsters[i].sprite.frameIndex;
                    }
                }
                // A swing in progress: build the hit area for the facing, test every living
                // on-screen monster against it, then advance the player's attack animation.
                if (this.castState == 1) {
                    // Attack actions are 8 to 11, so action % 4 gives the facing: 0 up, 1 down, 2
                    // left, 3 right.
                    int n = this.player.action % 4;
                    // corners of the attack area, relative to the player
                    int[] arrn = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
                    switch (n) {
                        case 0: {
                            // Each corner is divided by 6 - tileShift, so the box shrinks with the
                            // tiles. Facing up at tileShift 5 covers x -12 to 12 and y -40 to -20
                            // from the player; at tileShift 4 the same box is x -6 to 6 and y -20
                            // to -10.
                            arrn[0] = -12 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[1] = -40 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[2] = 12 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[3] = -40 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[4] = -12 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[5] = -20 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[6] = 12 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[7] = -20 / (5 - ScreenMetrics.tileShift + 1);
                            break;
                        }
                        case 1: {
                            arrn[0] = -12 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[1] = 0 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[2] = 12 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[3] = 0 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[4] = -12 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[5] = 20 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[6] = 12 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[7] = 20 / (5 - ScreenMetrics.tileShift + 1);
                            break;
                        }
                        case 2: {
                            arrn[0] = -40 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[1] = -30 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[2] = -20 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[3] = -30 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[4] = -40 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[5] = -6 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[6] = -20 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[7] = -6 / (5 - ScreenMetrics.tileShift + 1);
                            break;
                        }
                        case 3: {
                            arrn[0] = 20 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[1] = -30 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[2] = 40 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[3] = -30 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[4] = 20 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[5] = -6 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[6] = 40 / (5 - ScreenMetrics.tileShift + 1);
                            arrn[7] = -6 / (5 - ScreenMetrics.tileShift + 1);
                        }
                    }
                    if (this.monsters != null) {
                        for (int i = 0; i < this.monsters.length; ++i) {
                            // A monster is hit when the attack quad overlaps the rectangle from
                            // its bounds offsets.
                            if (!DrawUtil.isOnScreen(this.monsters[i].posX - (this.monsters[i].width >> 1) + this.map.scrollX, this.monsters[i].posY - this.monsters[i].height + this.map.scrollY, this.monsters[i].width, this.monsters[i].height) || this.monsters[i].state == 3 || !DrawUtil.quadsIntersect(this.player.posX + arrn[0], this.player.posY + arrn[1], this.player.posX + arrn[2], this.player.posY + arrn[3], this.player.posX + arrn[4], this.player.posY + arrn[5], this.player.posX + arrn[6], this.player.posY + arrn[7], this.monsters[i].posX + this.monsters[i].bounds[0], this.monsters[i].posY + this.monsters[i].bounds[1], this.monsters[i].posX + this.monsters[i].bounds[2], this.monsters[i].posY + this.monsters[i].bounds[1], this.monsters[i].posX + this.monsters[i].bounds[0], this.monsters[i].posY + this.monsters[i].bounds[3], this.monsters[i].posX + this.monsters[i].bounds[2], this.monsters[i].posY + this.monsters[i].bounds[3])) continue;
                            // The player's attack frame picks the monster's effect frame, and
                            // damage lands only on frames 4, 9 and 12, so one swing can strike the
                            // same monster up to three times. Frames 2, 3 and 4 map to 0, 1 and 2,
                            // frames 6, 8 and 9 to 3, 4 and 5, frames 10, 11 and 12 to 0, 1 and 2,
                            // and any other frame to -1.
                            switch (this.player.frame) {
                                case 2: {
                                    this.monsters[i].frameIndex = 0;
                                    break;
                                }
                                case 3: {
                                    this.monsters[i].frameIndex = 1;
                                    break;
                                }
                                case 4: {
                                    this.monsters[i].frameIndex = 2;
                                    this.applyDamage(this.monsters[i], this.calcDamage(this.monsters[i], GameScene.player));
                                    break;
                                }
                                case 6: {
                                    this.monsters[i].frameIndex = 3;
                                    break;
                                }
                                case 8: {
                                    this.monsters[i].frameIndex = 4;
                                    break;
                                }
                                case 9: {
                                    this.monsters[i].frameIndex = 5;
                                    this.applyDamage(this.monsters[i], this.calcDamage(this.monsters[i], GameScene.player));
                                    break;
                                }
                                case 10: {
                                    this.monsters[i].frameIndex = 0;
                                    break;
                                }
                                case 11: {
                                    this.monsters[i].frameIndex = 1;
                                    break;
                                }
                                case 12: {
                                    this.monsters[i].frameIndex = 2;
                                    this.applyDamage(this.monsters[i], this.calcDamage(this.monsters[i], GameScene.player));
                                    break;
                                }
                                default: {
                                    this.monsters[i].frameIndex = -1;
                                }
                            }
                        }
                    }
                    // advance reports true when the attack sequence ends; until then the new frame
                    // is copied back to the player.
                    this.player.sprite.frameIndex = this.player.frame;
                    boolean bl2 = this.player.sprite.advance();
                    // While in an attack action, every 8th update lowers the player's HUD cooldown
                    // by one, so 120 takes 960 such updates.
                    if (this.player.action > 7 && this.player.action < 12) {
                        ++this.stepCounter;
                        if (this.stepCounter == 8) {
                            this.stepCounter = 0;
                            if (GameScene.player.cooldown > 0) GameScene.player.cooldown--;
                        }
                    }
                    // At the end of the swing the player returns to the combat facing (action % 4
                    // + 4), castState returns to 0 and every monster's effect frame is cleared.
                    if (bl2) {
                        this.player.setAction(this.player.action % 4 + 4);
                        this.player.frame = 0;
                        this.castState = 0;
                        for (int i = 0; i < this.monsters.length; ++i) {
                            this.monsters[i].frameIndex = -1;
                        }
                    } else {
                        this.player.frame = this.player.sprite.frameIndex;
                    }
                } else if (this.keyA != 0) {
                    // Walking moves 8 pixels per update. A hit code from 21 to 40 runs an action
                    // panel event; 41 to 110 covers NPC keys and starts an interaction.
                    this.movePlayer(8);
                    if (this.hitResult[0] != 0) {
                        if (this.hitResult[0] > 20 && this.hitResult[0] < 41) {
                            this.actionPanel.runEvent(this.hitResult[0]);
                        } else if (this.hitResult[0] > 40 && this.hitResult[0] < 111) {
                            this.attackNearby();
                        }
                    }
                }
                // On the skill's hit frame each living monster whose anchor lies strictly inside
                // the skill's box around the player is struck. Skill kind 0 pauses those monsters
                // until paint resumes them at the animation's end.
                if (this.skillPlaying && this.skillAnim.isHitFrame()) {
                    int[] arrn = this.skillAnim.getHitArea();
                    for (int i = 0; i < this.monsters.length; ++i) {
                        if (this.monsters[i].state == 3 || this.monsters[i].posX <= this.player.posX + arrn[0] || this.monsters[i].posX >= this.player.posX + arrn[1] || this.monsters[i].posY <= this.player.posY + arrn[2] || this.monsters[i].posY >= this.player.posY + arrn[3]) continue;
                        if (this.monsters[i].state != 8 && this.skillAnim.kind == 0) {
                            this.monsters[i].pause();
                        }
                        // Mode 4 monsters take no skill damage; they are only marked active with
                        // flash frame 1, the same marking calcDamage uses for a dodge.
                        if (this.monsters[i].mode == 4) {
                            this.monsters[i].active = true;
                            this.monsters[i].flashFrame = 1;
                        } else {
                            this.applyDamage(this.monsters[i], this.skillAnim.calcDamage(this.monsters[i], GameScene.player));
                        }
                        this.comboTimer = 0;
                        ++this.comboCount;
                    }
                }
                // The cooldown falls only on even frames, so 20 takes 40 updates to reach 0.
                if (this.skillCooldown <= 0 || this.frameCounter % 2 != 0) break;
                --this.skillCooldown;
                break;
            }
            // Phases 1, 2, 3 and 6 hand the frame to the action panel or the sub menu, and do
            // nothing if that object is missing.
            case 1: {
                if (!this.menuOpen) break;
                this.actionPanel.update();
                break;
            }
            case 6: {
                if (this.subMenu == null) break;
                this.subMenu.updateSystemMenu();
                break;
            }
            case 3: {
                if (this.subMenu == null) break;
                this.subMenu.updateShop();
                break;
            }
            case 2: {
                if (this.subMenu == null) break;
                this.subMenu.updateMainMenu();
                break;
            }
            // Defeat spin: the player turns through facings 0, 2, 1, 3. Each turn lasts until
            // frameCounter reaches returnSteps, then frameCounter resets, so the turns get shorter
            // (10, 9, 8 and so on frames), about 55 frames in all.
            case 4: {
                if (this.returnSteps != 0) {
                    switch ((10 - this.returnSteps) % 4) {
                        case 0: {
                            this.player.setAction(0);
                            break;
                        }
                        case 1: {
                            this.player.setAction(2);
                            break;
                        }
                        case 2: {
                            this.player.setAction(1);
                            break;
                        }
                        case 3: {
                            this.player.setAction(3);
                        }
                    }
                    if (this.returnSteps != this.frameCounter) break;
                    --this.returnSteps;
                    this.frameCounter = 0;
                    break;
                }
                // Once returnSteps is 0, the facing changes every frame, and after frameCounter
                // passes 8 the phase moves to the defeat screen.
                switch (this.frameCounter % 4) {
                    case 0: {
                        this.player.setAction(0);
                        break;
                    }
                    case 1: {
                        this.player.setAction(2);
                        break;
                    }
                    case 2: {
                        this.player.setAction(1);
                        break;
                    }
                    case 3: {
                        this.player.setAction(3);
                    }
                }
                if (this.frameCounter <= 8) break;
                phase = 5;
            }
        }
        // The wrap keeps the counter from overflowing; the modulo users only need its low values.
        ++this.frameCounter;
        if (this.frameCounter > 100000) {
            this.frameCounter = 0;
        }
        // The three requests are checked in this order, so if several are set in one frame the
        // last one checked decides the phase. Each builds a new GameMenu first.
        if (openSubMenuRequest) {
            this.openSubMenu();
            phase = 2;
            openSubMenuRequest = false;
        }
        if (openShopRequest) {
            this.openSubMenu();
            phase = 3;
            openShopRequest = false;
        }
        // The new-game flag is set from whether any save exists, before the system menu opens.
        if (exitRequest) {
            this.openSubMenu();
            GameScene.player.newGame = !GameMenu.hasSaveData();

            phase = 6;
            exitRequest = false;
        }
    }

    /**
     * NPC interaction after walking into one: the action panel loads the touched element group,
     * turns to face it, checks its requirements and, only if they pass, its unlocks, then shows
     * any dialog that is waiting.
     */
    private void attackNearby() {
        this.actionPanel.loadElementGroup();
        this.actionPanel.applyDirection();
        if (this.actionPanel.checkRequirements()) {
            this.actionPanel.checkUnlocks();
        }
        this.actionPanel.showPendingDialog();
    }

    /**
     * Returns melee damage before variance and records the hit. Example: attack 30 and defense 20
     * give ((60 - 20) >> 1) + 20 = 40. A critical roll, or any running player cooldown, doubles it
     * to 80. A dodge instead marks the monster active, which applyDamage treats as no hit, and
     * returns 0 without counting a combo.
     */
    private int calcDamage(Monster monster, UnitState unitState) {
        monster.active = false;
        monster.flashFrame = 0;
        int i = ((unitState.attack << 1) - monster.defense >> 1) + 20;
        // (nextInt() >>> 1) clears the sign bit, so % 100 yields 0 to 99 and the crit chance is
        // critRate percent.
        if ((this.random.nextInt() >>> 1) % 100 < unitState.critRate || GameScene.player.cooldown > 0) {
            i *= 2;
        }
        // Dodge chance is chaseRange / 10 percent, checked after the crit roll.
        if ((this.random.nextInt() >>> 1) % 100 < monster.chaseRange / 10) {
            monster.active = true;
            monster.flashFrame = 1;
            return 0;
        }
        // Defense can exceed twice the attack; the result is clamped to 0.
        if (i < 0) {
            i = 0;
        }
        this.comboTimer = 0;
        ++this.comboCount;
        // Monsters below mode 3 flinch: state 5, the hurt action for their facing, frame 0 and a
        // pause timer of 10.
        if (monster.mode < 3) {
            monster.state = 5;
            monster.action = 8 + monster.action % 4;
            monster.frame = 0;
            monster.pauseTimer = 10;
        }
        return i;
    }

    /**
     * Applies damage with random variance, then handles death: gold, state 3, kill report text, a
     * drop table chosen by monster kind, and experience. A monster marked active, a dodge or a
     * mode 4 skill mark, takes nothing.
     */
    private void applyDamage(Monster monster, int n) {
        StringBuffer stringBuffer = new StringBuffer(30);
        if (monster.active) {
            return;
        }
        // Variance subtracts 0 to level + 2: 40 damage at level 7 becomes 31 to 40. A negative
        // result becomes 1; exactly 0 stays 0.
        monster.hitTimer = n - (this.random.nextInt() >>> 1) % (GameScene.player.level + 3);
        if (monster.hitTimer < 0) {
            monster.hitTimer = 1;
        }
        monster.hp -= monster.hitTimer;
        if (monster.hp < 1) {
            if (!GameScene.player.arenaMode) {
                // Gold is (15 + 3 * level + 0..30) times the player's attack multiplier: level 10
                // with a roll of 12 and multiplier 1 gives 57.
                int n2 = (15 + GameScene.player.level * 3 + DrawUtil.randomInt(0, 30)) * GameScene.player.attackMultiplier;
                GameScene.player.gold += n2;
                stringBuffer.reverse();
                stringBuffer = new StringBuffer(30);
                stringBuffer.append("获得");
                stringBuffer.append(n2);
                stringBuffer.append("塔露");
                this.coinText = stringBuffer.toString();
            }
            // State 3 is the dead state that draw, update, hit and collision loops skip; the
            // effect frame is cleared and the report starts its timer.
            monster.state = 3;
            monster.frame = 0;
            String string = null;
            long l = 0L;
            String string2 = null;
            monster.lastTime = TimeUtil.now();
            monster.frameIndex = -1;
            // dropText is cleared before the tables run, so a roll that falls in no band leaves a
            // report without a drop line.
            this.dropText = null;
            this.showDropText = true;
            this.textTimer = 0;
            // Each drop table rolls 0 to 99 against fixed bands. The addBuff id minus 50 is the
            // itemNames index shown, such as 56 and entry 6. For kind 3 the bands are 10, 10, 30,
            // 5, 5, 5 and 30 percent, leaving 95 to 99 with no drop.
            if (monster.kind == 3) {
                int roll = DrawUtil.randomInt(0, 99);
                if (roll >= 0 && roll < 10) {
                    GameScene.player.addBuff(56, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[6]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 10 && roll < 20) {
                    GameScene.player.addBuff(54, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[4]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 20 && roll < 50) {
                    GameScene.player.addBuff(50, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[0]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 50 && roll < 55) {
                    GameScene.player.addBuff(71, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[21]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 55 && roll < 60) {
                    GameScene.player.addBuff(70, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[20]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 60 && roll < 65) {
                    GameScene.player.addBuff(69, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[19]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 65 && roll < 95) {
                    GameScene.player.addBuff(57, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[7]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                }
            } else if (monster.kind == 5) {
                // Kind 5 uses a different table in arena mode: 30, 20 and 40 percent, with 90 to
                // 99 giving nothing. Outside it, 65 to 99 give nothing.
                int roll = DrawUtil.randomInt(0, 99);
                if (!GameScene.player.arenaMode) {
                    if (roll >= 0 && roll < 10) {
                        GameScene.player.addBuff(56, 1);
                        stringBuffer.reverse();
                        stringBuffer = new StringBuffer(30);
                        stringBuffer.append("获得");
                        stringBuffer.append(" ");
                        stringBuffer.append(GameScene.dataTables.itemNames[6]);
                        this.dropText = stringBuffer.toString();
                        this.textTimer = 0;
                    } else if (roll >= 10 && roll < 20) {
                        GameScene.player.addBuff(54, 1);
                        stringBuffer.reverse();
                        stringBuffer = new StringBuffer(30);
                        stringBuffer.append("获得");
                        stringBuffer.append(" ");
                        stringBuffer.append(GameScene.dataTables.itemNames[4]);
                        this.dropText = stringBuffer.toString();
                        this.textTimer = 0;
                    } else if (roll >= 20 && roll < 50) {
                        GameScene.player.addBuff(53, 1);
                        stringBuffer.reverse();
                        stringBuffer = new StringBuffer(30);
                        stringBuffer.append("获得");
                        stringBuffer.append(" ");
                        stringBuffer.append(GameScene.dataTables.itemNames[3]);
                        this.dropText = stringBuffer.toString();
                        this.textTimer = 0;
                    } else if (roll >= 50 && roll < 55) {
                        GameScene.player.addBuff(71, 1);
                        stringBuffer.reverse();
                        stringBuffer = new StringBuffer(30);
                        stringBuffer.append("获得");
                        stringBuffer.append(" ");
                        stringBuffer.append(GameScene.dataTables.itemNames[21]);
                        this.dropText = stringBuffer.toString();
                        this.textTimer = 0;
                    } else if (roll >= 55 && roll < 60) {
                        GameScene.player.addBuff(70, 1);
                        stringBuffer.reverse();
                        stringBuffer = new StringBuffer(30);
                        stringBuffer.append("获得");
                        stringBuffer.append(" ");
                        stringBuffer.append(GameScene.dataTables.itemNames[20]);
                        this.dropText = stringBuffer.toString();
                        this.textTimer = 0;
                    } else if (roll >= 60 && roll < 65) {
                        GameScene.player.addBuff(69, 1);
                        stringBuffer.reverse();
                        stringBuffer = new StringBuffer(30);
                        stringBuffer.append("获得");
                        stringBuffer.append(" ");
                        stringBuffer.append(GameScene.dataTables.itemNames[19]);
                        this.dropText = stringBuffer.toString();
                        this.textTimer = 0;
                    }
                } else if (roll >= 0 && roll < 30) {
                    GameScene.player.addBuff(70, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[20]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 30 && roll < 50) {
                    GameScene.player.addBuff(69, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[19]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 50 && roll < 90) {
                    GameScene.player.addBuff(71, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[21]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                }
            } else if (monster.kind == 7) {
                // Kind 7: bands of 10, 10, 20, 20, 5, 5 and 5 percent; 75 to 99 give nothing.
                int roll = DrawUtil.randomInt(0, 99);
                if (roll >= 0 && roll < 10) {
                    GameScene.player.addBuff(56, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[6]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 10 && roll < 20) {
                    GameScene.player.addBuff(54, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[4]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 20 && roll < 40) {
                    GameScene.player.addBuff(52, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[2]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 40 && roll < 60) {
                    GameScene.player.addBuff(55, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[5]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 60 && roll < 65) {
                    GameScene.player.addBuff(71, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[21]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 65 && roll < 70) {
                    GameScene.player.addBuff(70, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[20]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                } else if (roll >= 70 && roll < 75) {
                    GameScene.player.addBuff(69, 1);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[19]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                }
            } else if (monster.kind == 9) {
                // Kind 9 outside the arena starts cartoon 4 with a fade; in the arena it grants 10
                // of one item and sets rewardStage to 0.
                if (!GameScene.player.arenaMode) {
                    GameConfig.cartoonId = 4;
                    GameScene.startFade(1);
                } else {
                    GameScene.player.addBuff(72, 10);
                    stringBuffer.reverse();
                    stringBuffer = new StringBuffer(30);
                    stringBuffer.append("获得");
                    stringBuffer.append(" ");
                    stringBuffer.append(GameScene.dataTables.itemNames[22]);
                    this.dropText = stringBuffer.toString();
                    this.textTimer = 0;
                    rewardStage = 0;
                }
            }
            // Kind 11 is checked separately from the chain above: it grants three items but
            // reports only itemNames entry 13.
            if (monster.kind == 11) {
                GameScene.player.addBuff(63, 1);
                GameScene.player.addBuff(67, 1);
                GameScene.player.addBuff(68, 1);
                stringBuffer.reverse();
                stringBuffer = new StringBuffer(30);
                stringBuffer.append("获得");
                stringBuffer.append(" ");
                stringBuffer.append(GameScene.dataTables.itemNames[13]);
                this.dropText = stringBuffer.toString();
                this.textTimer = 0;
                rewardStage = 0;
            }
            // Experience is granted only outside arena mode; below level 30 its line is built
            // here, and at 30 drawDropText shows the cap message instead.
            if (!GameScene.player.arenaMode) {
                if (GameScene.player.level < 30) {
                    stringBuffer.reverse();
                    StringBuffer stringBuffer2 = new StringBuffer(30);
                    stringBuffer2.append("获得");
                    stringBuffer2.append(monster.reward);
                    stringBuffer2.append("经验");
                    this.expText = stringBuffer2.toString();
                }
                if (GameScene.player.gainExperience(monster.reward)) {
                    this.lootPending = true;
                }
            }
        }
    }

    /**
     * Moves the player by n pixels in the held direction, then tests the new spot against tiles,
     * on-screen NPCs and living monsters in that order. If all are clear the map scrolls to keep
     * the player near the center; if anything blocks, the move is undone by the same n. The edge
     * limits refuse a step outright: moving right stops at mapWidth * 32 - 8, so 632 for a 20-tile
     * map.
     */
    private void movePlayer(int n) {
        if (this.keyA == -1) {
            if (this.player.posY - n < 32) {
                return;
            }
            this.player.move(0, -n);
        } else if (this.keyA == -2) {
            if (this.player.posY + n >= this.map.mapHeight * 32 + 4) {
                return;
            }
            this.player.move(0, n);
        } else if (this.keyA == -3) {
            if (this.player.posX - n < 8) {
                return;
            }
            this.player.move(-n, 0);
        } else if (this.keyA == -4) {
            if (this.player.posX + n >= this.map.mapWidth * 32 - 8) {
                return;
            }
            this.player.move(n, 0);
        }
        // The walk animation advances on even frames only, half the update rate.
        if (this.frameCounter % 2 == 0) {
            this.player.sprite.frameIndex = this.player.frame;
            this.player.sprite.advance();
            this.player.frame = this.player.sprite.frameIndex;
        }
        // The tile test result is kept in hitResult; only when it is 0 are NPCs tested, and the
        // first touching one stores its key i + 41.
        this.hitResult = this.player.checkCollision(this.map.tiles, 0);
        if (this.hitResult[0] == 0) { // no tile was hit
            for (int i = 0; i < this.scene.npcs.size(); ++i) {
                this.elementKey = Integer.toString(i + 41);
                this.currentElement = (Element) this.scene.npcs.get(this.elementKey);
                if (!DrawUtil.isOnScreen(this.currentElement.posX - (this.currentElement.width >> 1) + this.map.scrollX, this.currentElement.posY - this.currentElement.height + this.map.scrollY, this.currentElement.width, this.currentElement.height)) continue;
                int n2 = this.player.posX + this.player.bounds[0];
                int n3 = this.player.posY + this.player.bounds[1];
                int n4 = this.player.posX + this.player.bounds[2];
                int n5 = this.player.posY + this.player.bounds[3];
                int n6 = this.currentElement.posX + this.currentElement.bounds[0];
                int n7 = this.currentElement.posY + this.currentElement.bounds[1];
                int n8 = this.currentElement.posX + this.currentElement.bounds[2];
                int n9 = this.currentElement.posY + this.currentElement.bounds[3];
                if (!DrawUtil.quadsIntersect(n2, n3, n4, n3, n2, n5, n4, n5, n6, n7, n8, n7, n6, n9, n8, n9)) continue;
                this.hitResult[0] = i + 41;
                break;
            }
        }
        boolean bl = false;
        // Monsters block without setting hitResult, so walking into one never starts an event.
        if (this.monsters != null && this.hitResult[0] == 0) {
            for (int i = 0; i < this.monsters.length; ++i) {
                if (!DrawUtil.isOnScreen(this.monsters[i].posX - (this.monsters[i].width >> 1) + this.map.scrollX, this.monsters[i].posY - this.monsters[i].height + this.map.scrollY, this.monsters[i].width, this.monsters[i].height)) continue;
                // A type 3 monster in state 1 does not block; the scan goes on with the next one.
                if (this.monsters[i].mode == 3 && this.monsters[i].state == 1) continue;
                if (this.monsters[i].state == 3) continue;
                int n2 = this.player.posX + this.player.bounds[0];
                int n3 = this.player.posY + this.player.bounds[1];
                int n4 = this.player.posX + this.player.bounds[2];
                int n5 = this.player.posY + this.player.bounds[3];
                int n6 = this.monsters[i].posX + this.monsters[i].bounds[0];
                int n7 = this.monsters[i].posY + this.monsters[i].bounds[1];
                int n8 = this.monsters[i].posX + this.monsters[i].bounds[2];
                int n9 = this.monsters[i].posY + this.monsters[i].bounds[3];
                if (bl = DrawUtil.quadsIntersect(n2, n3, n4, n3, n2, n5, n4, n5, n6, n7, n8, n7, n6, n9, n8, n9)) break;
            }
        }
        // Scrolling goes opposite to the move, and only once the player's screen position has
        // passed the center in that direction.
        if (this.hitResult[0] == 0 && !bl) {
            if (this.keyA == -1) {
                if (this.map.toScreenPosition(this.player.posX, this.player.posY)[1] < ScreenMetrics.centerY) {
                    this.map.scroll(0, n, this.mapGraphics);
                }
            } else if (this.keyA == -2) {
                if (this.map.toScreenPosition(this.player.posX, this.player.posY)[1] > ScreenMetrics.centerY) {
                    this.map.scroll(0, -n, this.mapGraphics);
                }
            } else if (this.keyA == -3) {
                if (this.map.toScreenPosition(this.player.posX, this.player.posY)[0] < ScreenMetrics.centerX) {
                    this.map.scroll(n, 0, this.mapGraphics);
                }
            } else if (this.keyA == -4 && this.map.toScreenPosition(this.player.posX, this.player.posY)[0] > ScreenMetrics.centerX) {
                this.map.scroll(-n, 0, this.mapGraphics);
            }
        } else {
            // The push-back reverses the step for the held direction; a blocked tile event
            // therefore still fires but leaves the player in place.
            int n10;
            int n11;
            if (this.keyA == -1) {
                n11 = 0;
                n10 = n;
            } else if (this.keyA == -2) {
                n11 = 0;
                n10 = -n;
            } else if (this.keyA == -3) {
                n11 = n;
                n10 = 0;
            } else if (this.keyA == -4) {
                n11 = -n;
                n10 = 0;
            } else {
                return;
            }
            this.player.move(n11, n10);
        }
    }

    /**
     * Random wandering for on-screen walkers. Direction 5 means waiting: when waitTimer reaches 0
     * a roll of 0 to 99 divided by 25 picks direction 0 to 3 and a step count. Each step moves 4
     * pixels; leaving the home area or touching the player steps back and ends the walk, and a
     * finished walk waits 40 to 50 updates.
     */
    private void updateWalkers() {
        for (int i = 0; i < this.walkers.length; ++i) {
            if (!DrawUtil.isOnScreen(this.walkers[i].posX - (this.walkers[i].width >> 1) + this.map.scrollX, this.walkers[i].posY - this.walkers[i].height + this.map.scrollY, this.walkers[i].width, this.walkers[i].height)) continue;
            if (this.walkers[i].waitTimer == 0 && this.walkers[i].direction == 5) {
                int n = DrawUtil.randomInt(0, 99);
                this.walkers[i].steps = Element.randomSteps();
                this.walkers[i].direction = n / 25;
                this.walkers[i].lastDirection = this.walkers[i].direction;
                this.walkers[i].face(this.walkers[i].direction);
            }
            if (this.walkers[i].direction == 5) {
                this.walkers[i].waitTimer -= 1;
                continue;
            }
            if (this.walkers[i].steps > 0) {
                this.walkers[i].action = this.walkers[i].direction;
                --this.walkers[i].steps;
                if (this.walkers[i].direction == 0) {
                    this.walkers[i].move(0, -4);
                } else if (this.walkers[i].direction == 1) {
                    this.walkers[i].move(0, 4);
                } else if (this.walkers[i].direction == 2) {
                    this.walkers[i].move(-4, 0);
                } else if (this.walkers[i].direction == 3) {
                    this.walkers[i].move(4, 0);
                }
                int n = this.player.posX + this.player.bounds[0];
                int n2 = this.player.posY + this.player.bounds[1];
                int n3 = this.player.posX + this.player.bounds[2];
                int n4 = this.player.posY + this.player.bounds[3];
                int n5 = this.walkers[i].posX + this.walkers[i].bounds[0];
                int n6 = this.walkers[i].posY + this.walkers[i].bounds[1];
                int n7 = this.walkers[i].posX + this.walkers[i].bounds[2];
                int n8 = this.walkers[i].posY + this.walkers[i].bounds[3];
                if (this.walkers[i].direction == 0) {
                    // The area is wanderRange tiles around home: with range 2 at tileShift 5, x
                    // stays within homeX ± 64, while the y limits are both shifted 32 pixels down
                    // from home.
                    if (this.walkers[i].posY < this.walkers[i].homeY - (this.walkers[i].wanderRange << ScreenMetrics.tileShift) + 32 || DrawUtil.quadsIntersect(n, n2, n3, n2, n, n4, n3, n4, n5, n6, n7, n6, n5, n8, n7, n8)) {
                        this.walkers[i].move(0, 4);
                        this.walkers[i].steps = 0;
                    }
                } else if (this.walkers[i].direction == 1) {
                    if (this.walkers[i].posY > this.walkers[i].homeY + (this.walkers[i].wanderRange << ScreenMetrics.tileShift) + 32 || DrawUtil.quadsIntersect(n, n2, n3, n2, n, n4, n3, n4, n5, n6, n7, n6, n5, n8, n7, n8)) {
                        this.walkers[i].move(0, -4);
                        this.walkers[i].steps = 0;
                    }
                } else if (this.walkers[i].direction == 2) {
                    if (this.walkers[i].posX < this.walkers[i].homeX - (this.walkers[i].wanderRange << ScreenMetrics.tileShift) || DrawUtil.quadsIntersect(n, n2, n3, n2, n, n4, n3, n4, n5, n6, n7, n6, n5, n8, n7, n8)) {
                        this.walkers[i].move(4, 0);
                        this.walkers[i].steps = 0;
                    }
                } else if (this.walkers[i].direction == 3 && (this.walkers[i].posX > this.walkers[i].homeX + (this.walkers[i].wanderRange << ScreenMetrics.tileShift) || DrawUtil.quadsIntersect(n, n2, n3, n2, n, n4, n3, n4, n5, n6, n7, n6, n5, n8, n7, n8))) {
                    this.walkers[i].move(-4, 0);
                    this.walkers[i].steps = 0;
                }
                // The sprite advances only while the walker still has steps, so a walker stopped
                // by its limit or the player holds its frame.
                if (this.walkers[i].steps != 0) {
                    this.walkers[i].sprite.setSequence(this.walkers[i].action);
                    this.walkers[i].sprite.frameIndex = this.walkers[i].frame;
                    this.walkers[i].sprite.advance();
                    this.walkers[i].frame = this.walkers[i].sprite.frameIndex;
                }
            } else {
                this.walkers[i].direction = 5;
                this.walkers[i].frame = 0;
                this.walkers[i].waitTimer = 40 + DrawUtil.randomInt(0, 10);
            }
        }
    }

    /**
     * Clears held keys and stops and frees the music player when music is on.
     */
    public final void hide() {
        this.keyB = 0;
        this.keyA = 0;
        this.savedKeyA = 0;
        this.savedKeyB = 0;
        if (GameConfig.musicOn && GameConfig.controller != null) {
            GameConfig.controller.stop();
            GameConfig.controller.release();
            GameConfig.controller = null;
        }
    }

    /**
     * Restarts level music: levels 0, 1, 8 and 17 use track 1, levels 2, 3, 7, 9 and 10 use track
     * 3, and the rest of 0 to 18 use track 2. Level 9 plays "/3.mid". Any current player is
     * stopped and freed first.
     */
    public final void resume() {
        if (GameConfig.musicOn) {
            int n = 0;
            switch (GameConfig.levelCount) {
                case 0:
                case 1:
                case 8:
                case 17: {
                    n = 1;
                    break;
                }
                case 2:
                case 3:
                case 7:
                case 9:
                case 10: {
                    n = 3;
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 18: {
                    n = 2;
                }
            }
            if (GameConfig.controller != null) {
                GameConfig.controller.stop();
                GameConfig.controller.release();
                GameConfig.controller = null;
            }
            GameConfig.controller = new SoundPlayer(new StringBuffer().append("/").append(n).append(".mid").toString(), 0, -1);
            GameConfig.controller.play();
        }
    }

    /**
     * Sets up the level before the first frame. The map buffer must exist and be cleared to black
     * before loadScene, which renders into it. The HUD images, action panel, title timer, potion
     * slots and music follow, the music using the same level mapping as resume. Returns true in
     * every case.
     */
    public final boolean load() {
        showDamage = false;

        // Load map image
        this.mapImage = null;
        this.mapGraphics = null;
        // The buffer holds bufferCols by bufferRows tiles: 10 by 8 at tileShift 5 is 320 by 256
        // pixels.
        this.mapImage = Image.createImage(ScreenMetrics.bufferCols << ScreenMetrics.tileShift, ScreenMetrics.bufferRows << ScreenMetrics.tileShift);
        this.mapGraphics = this.mapImage.getGraphics();
        this.mapGraphics.setColor(0x000000);
        this.mapGraphics.setClip(0, 0, ScreenMetrics.bufferCols << ScreenMetrics.tileShift, ScreenMetrics.bufferRows << ScreenMetrics.tileShift);
        this.mapGraphics.fillRect(0, 0, ScreenMetrics.bufferCols << ScreenMetrics.tileShift, ScreenMetrics.bufferRows << ScreenMetrics.tileShift);
        this.loadScene(this.mapGraphics);

        // Load other images
        this.avatarImage = DrawUtil.loadImage("/game/zouyou.png");
        this.hpFrame = DrawUtil.loadImage("/game/hmrim.png");
        this.hpBarImage = DrawUtil.loadImage("/game/hp.png");
        this.mpBarImage = DrawUtil.loadImage("/game/mp.png");
        this.skillFrame = DrawUtil.loadImage("/game/skillrim.png");
        this.numberImage = DrawUtil.loadImage("/game/hmnum.png");
        this.skillIcon = DrawUtil.loadImage("/game/skillicon.png");
        this.itemIcon1 = DrawUtil.loadImage("/wupinicon/wupinicon8.png");
        this.itemIcon2 = DrawUtil.loadImage("/wupinicon/wupinicon9.png");
        this.expFrame = DrawUtil.loadImage("/game/exprim.png");
        this.tileMarker = DrawUtil.loadImage("/game/xuanwo.png");
        missImage = DrawUtil.loadImage("/game/miss.png");
        doubleHitImage = DrawUtil.loadImage("/game/doublehit.png");

        this.actionPanel = new GameScreen(this);

        // Set initial state
        this.showTitle = true;
        this.bannerTimer = 0;
        // Potion slots are found before the first HUD draw, which hides any that are -1.
        this.skillSlotA = GameScene.player.findHpPotion();
        this.skillSlotB = GameScene.player.findMpPotion();

        // Music
        int musicIndex = 0;
        if (GameConfig.musicOn) {
            switch (GameConfig.levelCount) {
                case 0:
                case 1:
                case 8:
                case 17:
                    musicIndex = 1;

                    break;
                case 2:
                case 3:
                case 7:
                case 9:
                case 10:
                    musicIndex = 3;

                    break;
                case 4:
                case 5:
                case 6:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 18:
                    musicIndex = 2;
            }

            GameConfig.controller = new SoundPlayer(("/" + musicIndex + ".mid"), 0, -1);
            GameConfig.controller.play();
        }

        return true;
    }

    /**
     * Stores the snapshot into the static savedPos, so it outlives this instance.
     */
    private void savePositions() {
        savedPos[0] = this.map.scrollX;
        savedPos[1] = this.map.scrollY;
        savedPos[2] = this.player.posX;
        savedPos[3] = this.player.posY;
        savedPos[4] = this.player.action;
    }

    /**
     * Fills the full screen with the given color, resetting the clip first.
     */
    private static void fillScreen(Graphics graphics, int n) {
        graphics.setColor(n);
        graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        graphics.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    }

    /**
     * Each call builds and initializes a new GameMenu for this scene, replacing any earlier
     * reference.
     */
    private void openSubMenu() {
        this.subMenu = new GameMenu(this);
        this.subMenu.init();
    }

    // 释放子菜单
    public final void closeSubMenu() {
        Object object = null;
        // Returns without doing anything while the menu reports busy; otherwise potion slots are
        // refreshed, since the menu may have changed the inventory, before the menu is freed.
        if (GameMenu.isBusy()) {
            return;
        }
        this.skillSlotA = GameScene.player.findHpPotion();
        this.skillSlotB = GameScene.player.findMpPotion();
        this.subMenu.release();
        this.subMenu = null;
        System.gc();
    }

    /**
     * Maps a tap on the slot bar to the matching number key. The bar starts at the same centered x
     * as in drawHud, and the slots span 20 pixels at offsets 5, 30, 55 and 80, bounds included. A
     * tap at bar x + 40 hits the second slot and sends key 51.
     */
    public final void onPointer(int x, int y) {
        int n = ScreenMetrics.centerX - (this.expFrame.getWidth() >> 1);
        if (x >= n + 5 && x <= n + 25 && y >= ScreenMetrics.height - 33 && y <= ScreenMetrics.height - 13) {
            this.onKey(49);
        } else if (x >= n + 30 && x <= n + 50 && y >= ScreenMetrics.height - 33 && y <= ScreenMetrics.height - 13) {
            this.onKey(51);
        } else if (x >= n + 55 && x <= n + 75 && y >= ScreenMetrics.height - 33 && y <= ScreenMetrics.height - 13) {
            this.onKey(55);
        } else if (x >= n + 80 && x <= n + 100 && y >= ScreenMetrics.height - 33 && y <= ScreenMetrics.height - 13) {
            this.onKey(57);
        }
    }

    /**
     * Frees everything load and loadScene built and resets the shared statics, so the next scene
     * starts in phase 0 with no damage display or pending requests. It calls player.release
     * without a null check, so load must have run first.
     */
    public final void release() {
        int i;
        if (this.monsters != null) {
            for (i = 0; i < this.monsters.length; ++i) {
                this.monsters[i].release();
            }
        }
        if (this.scene != null) {
            this.scene.release();
        }
        this.scene = null;
        if (this.map != null) {
            this.map.release();
        }
        if (this.subMenu != null) {
            this.subMenu.release();
            this.subMenu = null;
        }
        this.player.release();

        this.mapImage = null;
        this.avatarImage = null;
        this.hpFrame = null;
        this.hpBarImage = null;
        this.mpBarImage = null;
        this.numberImage = null;
        this.skillFrame = null;
        this.skillIcon = null;
        this.itemIcon1 = null;
        this.itemIcon2 = null;
        this.expFrame = null;
        missImage = null;
        doubleHitImage = null;
        this.tileMarker = null;
        phase = 0;
        showDamage = false;
        damageValue = 0;
        damageTick = 0;
        openSubMenuRequest = false;
        openShopRequest = false;
        exitRequest = false;
        this.dropText = null;
        this.expText = null;
        this.coinText = null;
        this.extraText = null;
        // Potion slots are recomputed from the inventory even though the scene is closing.
        this.skillSlotA = GameScene.player.findHpPotion();
        this.skillSlotB = GameScene.player.findMpPotion();
        if (GameConfig.controller != null) {
            GameConfig.controller.stop();
            GameConfig.controller.release();
            GameConfig.controller = null;
        }
    }
}
