/*
 * Runs a scripted tutorial on top of a BattleScene, with most shared state kept in static fields
 * of GameScene and GameConfig. load builds the tables, the mission scenes and the player, then
 * arms a fade. update then spreads the battle's loading over several frames while currentScene is
 * 0. Once the battle has loaded, currentScene becomes 1 and a fade reveals it. From there step
 * moves from 0 to 8: onKey forwards only the key each step asks for, and step advances when the
 * player has moved far enough, the minimap key has been pressed or the monsters are dead. The skip
 * key, or any key at step 8, switches the canvas to screen 4.
 */
package ui.game;

import control.GameCanvas;
import control.GameConfig;
import control.rms.RecordStorage;
import elements.GameDataTables;
import elements.MissionScenes;
import elements.UnitState;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import tools.DrawUtil;
import tools.ScreenMetrics;
import ui.Screen;

public final class TutorialScene extends Screen {
  /**
   * Null until update reaches sceneState 2, and loaded over the frames after that; resume and the
   * scene-1 paths rely on loading having finished.
   */
  public BattleScene battle = null;
  /**
   * Index into hints, from 0 to 8; it only rises by one, from update for steps 0–3, 6 and 7 and
   * from onKey for steps 4 and 5.
   */
  public int step = 0;
  /**
   * Holds the player's posX captured when the battle finished loading; steps 2 and 3 compare
   * against it.
   */
  public int savedWidth = 0;
  /**
   * Holds the player's posY captured at that same moment; steps 0 and 1 compare against it.
   */
  public int savedX = 0;
  /**
   * One hint per step; paint draws hints[step].
   */
  public String[] hints = {
/*   0 */ "欢迎来到这个世界。下面由我来帮助您熟悉游戏功能。首先我们要迈出人生中的第一步。请按住2号键向上移动。",
/*   1 */ "做的不错！下面请按8号键向下移动。",
/*   2 */ "很好！接下来请按4号键向左移动。",
/*   3 */ "非常不错！最后请按6号键向右移动。",
/*   4 */ "太棒了！在游戏过程中难免会迷路那么我们该如何避免呢？请按0号键开启小地图。",
/*   5 */ "下面我们按0号键关闭小地图。",
/*   6 */ "不好！出现怪物了！必须要消灭他！请按5号键攻击。",
/*   7 */ "糟糕！怪物的亲友团前来复仇了！请按1号键释放魔法。",
/*   8 */ "你是我见过最出色的勇士！按任意键开启游戏！拿起手中的武器背负起拯救世界的责任，冲吧！"};
  /**
   * Copied into GameScene.currentScene and pendingScene when a fade-out finishes in scene 1.
   */
  private static int nextState = 0;
  private static int nextLevel = 0;
  /**
   * Selects which of three tips drawFade shows on the fully covered screen.
   */
  public static int hintType;
  /**
   * Thickness of each fade bar, from 0 to 16; at 16 the bars cover the screen, because a bar
   * starts every 16 pixels.
   */
  public static int fadeStep = 0;
  /**
   * When true, drawFade draws full-height columns spaced across the screen; when false, it draws
   * full-width rows spaced down it.
   */
  private boolean horizontal = false;

  public TutorialScene(GameCanvas canvas) {
    this.canvas = canvas;
    GameScene.firstRun = true;
    GameScene.currentScene = 0;
    // A game played before leaves the loader's counter and pending scene behind; loading starts
    // from both at 0.
    GameScene.sceneState = GameScene.pendingScene = 0;
  }

  private static void logException(Exception error) {
    error.toString();
  }

  public final boolean load() {
    new RecordStorage();
    GameScene.dataTables = new GameDataTables();
    GameScene.mission = new MissionScenes();
    // A failed mission load is only reported, and loading carries on.
    try {
      GameScene.mission.loadScenes("/sceneScript/mission.bin");
    } catch (Exception error) {
      logException(error);
      error.printStackTrace();
    }
    // The tutorial player starts at level 10 with 800 gold; both exit paths drop the level to 1
    // before leaving.
    GameScene.player = new UnitState(10);
    GameScene.player.gold = 800;
    GameScene.player.level = 10;
    int nextLevelIndex;
    // When levelCount is 1 and cartoonId is 2, entryPoint is set to 1 and the next level index
    // is 1. These are the same values the skip key and step 8 store.
    if(GameConfig.levelCount == 1 && GameConfig.cartoonId == 2) {
      GameConfig.entryPoint = 1;
      nextLevelIndex = 1;
    }
    else {
      nextLevelIndex = 0;
    }
    // The scene-1 fade code does not run while currentScene is 0, and the loading branch of update
    // later overwrites fadeStep and fadingIn.
    TutorialScene.prepare(nextLevelIndex);
    return true;
  }

  public final void onKey(int key) {
    Object ignored = null;
    // Input is dropped while an overlay is shown or a fade is running, so a step cannot advance in
    // mid-transition.
    if(Overlay.isVisible()) {
      return;
    }
    if(GameConfig.fading) {
      return;
    }
    // -7 skips the tutorial at any step, storing the same levelCount, cartoonId and player level
    // as step 8 before switching to screen 4.
    if(key == -7) {
      GameConfig.levelCount = 1;
      GameConfig.cartoonId = 2;
      GameScene.player.level = 1;
      this.canvas.setScreen(4);
      return;
    }
    // Each step forwards only its own keys to the battle; any other key falls out of the switch
    // and is ignored. Steps 0–3 turn keypad 2, 8, 4 and 6 into the codes -1 to -4.
    switch(this.step) {
      case 0: {
        if(key == -1 || key == Canvas.KEY_NUM2) {
          this.battle.onKey(-1);
          return;
        }
        break;
      }
      case 1: {
        if(key == -2 || key == Canvas.KEY_NUM8) {
          this.battle.onKey(-2);
          return;
        }
        break;
      }
      case 2: {
        if(key == -3 || key == Canvas.KEY_NUM4) {
          this.battle.onKey(-3);
          return;
        }
        break;
      }
      case 3: {
        if(key == -4 || key == Canvas.KEY_NUM6) {
          this.battle.onKey(-4);
          return;
        }
        break;
      }
      case 4: {
        if(key == Canvas.KEY_NUM0) {
          this.battle.onKey(Canvas.KEY_NUM0);
          // Opening the minimap is enough to finish step 4; update has no check for it.
          ++this.step;
          return;
        }
        break;
      }
      case 5: {
        if(key == Canvas.KEY_NUM0) {
          // Here the minimap key goes straight to the map, not through battle.onKey.
          this.battle.map.handleKey(Canvas.KEY_NUM0);
          // Every monster was put in state 3 at load; monster 4 now goes to state 0, and step 6
          // waits for it to return to 3.
          this.battle.monsters[4].state = 0;
          ++this.step;
          return;
        }
        break;
      }
      case 6: {
        if(key == -5 || key == Canvas.KEY_NUM5) {
          this.battle.onKey(-5);
          return;
        }
        break;
      }
      case 7: {
        // Casting is forwarded only while castState is 0, so a press during a cast is dropped.
        if(key == Canvas.KEY_NUM1 && this.battle.castState == 0) {
          this.battle.onKey(Canvas.KEY_NUM1);
          return;
        }
        break;
      }
      case 8: {
        // Any key at the last step leaves with the same values as the skip key.
        GameConfig.levelCount = 1;
        GameConfig.cartoonId = 2;
        GameScene.player.level = 1;
        this.canvas.setScreen(4);
      }
    }
  }

  public final void onKeyRelease(int key) {
    BattleScene target;
    int releasedKey;
    // Only the negative codes and keys 0 and 1 are released to the battle, and only for the
    // current step; at step 8, or for any other key, nothing is forwarded.
    switch(this.step) {
      case 0: {
        if(key == -1) {
          target = this.battle;
          releasedKey = -1;
          break;
        }
        return;
      }
      case 1: {
        if(key == -2) {
          target = this.battle;
          releasedKey = -2;
          break;
        }
        return;
      }
      case 2: {
        if(key == -3) {
          target = this.battle;
          releasedKey = -3;
          break;
        }
        return;
      }
      case 3: {
        if(key == -4) {
          target = this.battle;
          releasedKey = -4;
          break;
        }
        return;
      }
      case 4: {
        if(key == Canvas.KEY_NUM0) {
          target = this.battle;
          releasedKey = Canvas.KEY_NUM0;
          break;
        }
        return;
      }
      case 5: {
        if(key == Canvas.KEY_NUM0) {
          target = this.battle;
          releasedKey = Canvas.KEY_NUM0;
          break;
        }
        return;
      }
      case 6: {
        if(key == -5) {
          target = this.battle;
          releasedKey = -5;
          break;
        }
        return;
      }
      case 7: {
        if(key == Canvas.KEY_NUM1) {
          target = this.battle;
          releasedKey = Canvas.KEY_NUM1;
          break;
        }
        return;
      }
      default: {
        return;
      }
    }
    target.onKeyRelease(releasedKey);
  }

  public final void paint(Graphics graphics) {
    graphics.setFont(DrawUtil.font);
    // Scene 1 draws the whole battle and scene 3 only the world; during loading in scene 0 only
    // the text below is drawn.
    if(GameScene.currentScene == 1) {
      this.battle.paint(graphics);
    }
    else if(GameScene.currentScene == 3) {
      this.battle.drawWorld(graphics);
    }
    // During a fade, the bars and tip replace the hint and the skip label.
    if(GameConfig.fading) {
      this.drawFade(graphics);
      return;
    }
    // Lines are wrapped to the screen width minus 10 and drawn 20 pixels apart from y 50, anchored
    // HCENTER|TOP (17).
    String[] lines = DrawUtil.wrapText(DrawUtil.font, ScreenMetrics.width - 10, this.hints[this.step]);
    graphics.setColor(0xFFFFFF);
    graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    if(this.step <= 8) {
      for(int row = 0; row < lines.length; ++row) {
        graphics.drawString(lines[row], ScreenMetrics.centerX, row * 20 + 50, 17);
      }
    }
    // The skip label sits in the bottom-right corner: anchor 0x28 is RIGHT|BOTTOM.
    graphics.drawString("跳过", ScreenMetrics.width, ScreenMetrics.height, 0x28);
  }

  private static void prepare(int levelIndex) {
    // The unsigned shift makes the value non-negative, so the remainder is 0, 1 or 2.
    TutorialScene.hintType = (GameScene.random.nextInt() >>> 1) % 3;
    TutorialScene.nextState = 0;
    TutorialScene.nextLevel = levelIndex;
    GameConfig.fadingIn = false;
    // fading set with fadingIn cleared means the bars grow to full screen; update
    // then switches to nextState and nextLevel.
    GameConfig.fading = true;
  }

  public final void update() {
    // Refills the player's mp to 100000 on every frame.
    GameScene.player.mp = 100000;
    if(GameScene.currentScene == 1) {
      // Screen transition: the bars shrink while revealing, and grow to full before switching scene
      if(GameConfig.fading) {
        if(GameConfig.fadingIn) {
          if(TutorialScene.fadeStep > 0) {
            --TutorialScene.fadeStep;
            return;
          }
          GameConfig.fadingIn = false;
          GameConfig.fading = false;
          return;
        }
        // Fade-out: from 0, sixteen frames bring fadeStep to 16, and the scene switch happens on
        // the frame after that.
        if(TutorialScene.fadeStep < 16) {
          ++TutorialScene.fadeStep;
          return;
        }
        if(GameConfig.returnToTitle) {
          GameConfig.returnToTitle = false;
          this.canvas.setScreen(3);
          return;
        }
        // Resetting sceneState restarts the frame-by-frame loading count for the next scene.
        GameScene.sceneState = 0;
        GameScene.currentScene = TutorialScene.nextState;
        GameScene.pendingScene = TutorialScene.nextLevel;
        return;
      }
      this.battle.update();
      switch(this.step) {
        case 0: {
          // Step 0 ends once the player is exactly 32 pixels above the saved row; with savedX 200
          // it fires at posY 168. The release of -1 is sent here before advancing.
          if(this.battle.player.posY == this.savedX - 32) {
            this.onKeyRelease(-1);
            ++this.step;
          }
          break;
        }
        case 1: {
          // Returning to the saved row ends step 1; steps 2 and 3 do the same to the left and
          // right, using posX.
          if(this.battle.player.posY == this.savedX) {
            this.onKeyRelease(-2);
            ++this.step;
          }
          break;
        }
        case 2: {
          if(this.battle.player.posX == this.savedWidth - 32) {
            this.onKeyRelease(-3);
            ++this.step;
          }
          break;
        }
        case 3: {
          if(this.battle.player.posX == this.savedWidth) {
            this.onKeyRelease(-4);
            ++this.step;
          }
          break;
        }
        case 6: {
          // When monster 4 is back in state 3, monsters 1, 3, 4 and 6 are reset for the magic
          // step.
          if(this.battle.monsters[4].state == 3) {
            this.battle.monsters[1].reset();
            this.battle.monsters[3].reset();
            this.battle.monsters[4].reset();
            this.battle.monsters[6].reset();
            ++this.step;
          }
          break;
        }
        case 7: {
          // Step 7 ends only when every monster is in state 3; with 8 monsters and 7 of them in
          // state 3, it keeps waiting.
          int killed = 0;
          int index = 0;
          while(true) {
            if(index >= this.battle.monsters.length) {
              if(this.battle.monsters.length == killed) {
                BattleScene.showDamage = false;
                ++this.step;
              }
              break;
            }
            if(this.battle.monsters[index].state == 3) {
              ++killed;
            }
            ++index;
          }
        }
      }
    }
    else if(GameScene.currentScene == 0 && GameScene.pendingScene == 0) {
      // Loading is spread over the first frames
      if(GameScene.sceneState == 1) {
        // At sceneState 1 any old battle is released, at 2 the controller is stopped and a new
        // BattleScene is built, and above 2 load is polled on each frame until it returns true.
        if(this.battle != null) {
          this.battle.release();
        }
      }
      else if(GameScene.sceneState == 2) {
        if(GameConfig.controller != null) {
          GameConfig.controller.stop();
          GameConfig.controller.release();
          GameConfig.controller = null;
        }
        this.battle = null;
        this.battle = new BattleScene(this.canvas);
      }
      else if(GameScene.sceneState > 2 && this.battle.load()) {
        // Starts a fade-in from a fully covered screen, puts every monster in state 3 and stores
        // the start position for steps 0–3.
        TutorialScene.fadeStep = 16;
        GameConfig.fadingIn = true;
        GameConfig.fading = true;
        GameScene.currentScene = 1;
        for(int index = 0; index < this.battle.monsters.length; ++index) {
          this.battle.monsters[index].state = 3;
        }
        this.savedWidth = this.battle.player.posX;
        this.savedX = this.battle.player.posY;
      }
    }
    // The frame counter wraps to 0 once it passes 100000.
    if(++GameScene.sceneState > 100000) {
      GameScene.sceneState = 0;
    }
  }

  public final void onPointer(int x, int y) {
    // Scene 0 is loading: the battle is not there, or not yet loaded.
    if(GameScene.currentScene != 0) this.battle.onPointer(x, y);
  }

  /**
   * release frees both the battle and the controller; hide stops only the controller and keeps the
   * battle for resume.
   */
  public final void release() {
    if(this.battle != null) {
      this.battle.release();
      this.battle = null;
    }
    if(GameConfig.controller != null) {
      GameConfig.controller.stop();
      GameConfig.controller.release();
      GameConfig.controller = null;
    }
  }

  public final void hide() {
    if(GameConfig.controller != null) {
      GameConfig.controller.stop();
      GameConfig.controller.release();
      GameConfig.controller = null;
    }
  }

  /**
   * Needs battle to be non-null, so it is only valid after loading has created the battle.
   */
  public final void resume() {
    this.battle.resume();
  }

  private void drawFade(Graphics graphics) {
    graphics.setFont(DrawUtil.font);
    graphics.setColor(0);
    if(this.horizontal) {
      // An extra bar covers any remainder; a width of 240 gives 240>>4 = 15, plus 1, for 16
      // columns.
      for(int bar = 0; bar < (ScreenMetrics.width >> 4) + 1; ++bar) {
        graphics.setClip(bar << 4, 0, TutorialScene.fadeStep, ScreenMetrics.height);
        graphics.fillRect(bar << 4, 0, TutorialScene.fadeStep, ScreenMetrics.height);
      }
    }
    else {
      for(int bar = 0; bar < (ScreenMetrics.height >> 4) + 1; ++bar) {
        graphics.setClip(0, bar << 4, ScreenMetrics.width, TutorialScene.fadeStep);
        graphics.fillRect(0, bar << 4, ScreenMetrics.width, TutorialScene.fadeStep);
      }
    }
    // Once the bars reach 16 the screen is all black, and the tip for hintType is drawn centred in
    // white (-1).
    if(TutorialScene.fadeStep >= 16) {
      graphics.setColor(-1);
      graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
      String tip;
      switch(TutorialScene.hintType) {
        case 0: {
          tip = "按1号键可以使用技能";
          break;
        }
        case 1: {
          tip = "迷路的时候可以按0号键";
          break;
        }
        case 2: {
          tip = "5号键攻击敌人";
          break;
        }
        // A hintType outside 0 to 2 draws no tip.
        default: {
          return;
        }
      }
      graphics.drawString(tip, ScreenMetrics.centerX, ScreenMetrics.centerY, 17);
    }
  }
}
