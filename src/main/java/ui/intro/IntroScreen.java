/*
 * Plays a timed intro of ten images, advanced one step per update() call and drawn by paint() from
 * the same shared fields. animPhase picks the stage (0 to 15) and elapsedTime counts ticks inside
 * it. update() changes both, along with the piece positions and the alpha of a black mask that
 * fades panels in and out; paint() only reads them. A band wipe, driven through the shared
 * GameConfig.fading and fadingIn flags, uncovers the screen on entry when fading is configured.
 * After the skip key it covers the screen and then switches the canvas to screen 3, which also
 * happens when stage 15 reaches 120 ticks. load() must run before paint() or update(), since both
 * read what it builds.
 */
package ui.intro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameConfig;
import tools.DrawUtil;
import tools.ScreenMetrics;
import tools.SoundPlayer;

import ui.Screen;

/**
 * 游戏启动界面
 * 显示游戏开场动画，可按键跳过
 */
public final class IntroScreen extends Screen {

    // 动画帧序列
    private Image[] animFrames = null;

    // 渐变遮罩像素
    private int[] gradientPixels = new int[256];

    // 状态变量
    private int elapsedTime = 0;
    /**
     * Stage of the intro, from 0 to 15. Any other value falls to the default cases, which draw
     * nothing but the black fill and the label and move nothing.
     */
    private int animPhase = 0;

    // 动画速度表
    private int[] moveSteps;

    // 图片位置数据
    private int[][] imageTopLeftPoints;

    // 转场带宽度
    private int wipeWidth = 0;

    // 转场擦除方向
    private boolean verticalWipe = false;

    /**
     * 构造函数
     */
    public IntroScreen(GameCanvas canvas) {
        // The canvas is kept so update() can switch to screen 3 when the intro ends or the skip
        // wipe completes.
        this.canvas = canvas;
    }

    @Override
    public boolean load() {
        loadAnimFrames();

        // Per-tick vertical moves for stage 0, indexed by elapsedTime 0 to 4. The first four sum
        // to 224 and the last pulls back 4, so the pieces overshoot and settle 220 pixels from
        // their start. The length must stay 5 to match the elapsedTime == 4 check in update().
        moveSteps = new int[5];
        moveSteps[0] = 70;
        moveSteps[1] = 60;
        moveSteps[2] = 50;
        moveSteps[3] = 44;
        moveSteps[4] = -4;

        // When fading is configured, the screen starts fully covered. A wipeWidth of 16 makes each
        // 16-pixel band solid, and fadingIn makes update() shrink the bands to 0 before any stage
        // advances.
        if (GameConfig.fading) {
            wipeWidth = 16;
            GameConfig.fadingIn = true;
        }

        // Top-left corners of the four pieces drawn from frames 0 to 3 in stages 0 to 2, at fixed
        // x positions. Pieces 0 and 2 start just below the screen and move up; pieces 1 and 3
        // start just above it and move down.
        imageTopLeftPoints = new int[4][2];
        imageTopLeftPoints[0][0] = 0;
        imageTopLeftPoints[1][0] = 46;
        imageTopLeftPoints[2][0] = 115;
        imageTopLeftPoints[3][0] = 171;
        imageTopLeftPoints[0][1] = ScreenMetrics.height;
        // Both top pieces use the height of frame 0, so loadAnimFrames() has to run before this.
        imageTopLeftPoints[1][1] = -animFrames[0].getHeight();
        imageTopLeftPoints[2][1] = ScreenMetrics.height;
        imageTopLeftPoints[3][1] = -animFrames[0].getHeight();

        // Fills the 16 by 16 mask with opaque black. The colour bytes stay zero and update() only
        // changes the top alpha byte, so the alpha alone decides how much of a panel shows
        // through.
        for (int i = 0; i < gradientPixels.length; i++) {
            gradientPixels[i] = 0xff000000;
        }

        // 初始化音频
        if (GameConfig.musicOn) {
            // The player is stored in the shared GameConfig.controller so hide(), resume() and
            // release() can find it; resume() only creates one when this field is null.
            GameConfig.controller = new SoundPlayer("/4.mid", 0, -1);
            GameConfig.controller.play();
        }

        return true;
    }

    /**
     * Loads intro1.png to intro10.png into indexes 0 to 9. paint() uses 0 to 3 for the sliding
     * pieces and 4 to 9 for the later panels.
     */
    private void loadAnimFrames() {
        animFrames = new Image[10];
        for (int i = 0; i < 10; i++) {
            animFrames[i] = DrawUtil.loadImage("/intro/intro" + (i + 1) + ".png");
        }
    }

    @Override
    public void onKey(int keyCode) {
        // 右软键跳过动画
        if (keyCode == -7) {
                // Skipping starts a covering wipe; update() counts wipeWidth down to 0 while
                // fadingIn is set, then up to 16 with it cleared.
                GameConfig.fading = true;
                // With fadingIn cleared, update() grows wipeWidth from its current value. If the
                // key is pressed during the entry wipe, the cover resumes from that width rather
                // than from zero. While fading is set, the stages do not advance, so the intro
                // freezes under the bands.
                GameConfig.fadingIn = false;
        }
    }

    @Override
    public void onKeyRelease(int keyCode) {}

    @Override
    public void onPointer(int x, int y) {
        // IntroScreen不处理触摸事件
    }

    @Override
    public void paint(Graphics g) {
        // 清空屏幕
        clearScreen(g);
        // The font is set for the skip label drawn at the end.
        g.setFont(DrawUtil.font);

        // 动画渲染
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        // The clip is reset first because stages 14 and 15 narrow it; the black fill is the
        // backdrop every stage draws onto.
        g.setColor(0x000000);
        g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);

        // Stages 3 to 10, 12 and 13 tile the mask over their image, so the alpha set by update()
        // decides how visible the panel is. Stages 11, 14 and 15 draw no mask.
        switch (animPhase) {
            case 0:
            case 1:
            case 2:
                // Logo进入动画
                for (int i = 0; i < 4; i++) {
                    g.drawImage(animFrames[i], imageTopLeftPoints[i][0], imageTopLeftPoints[i][1], Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 3:
                // Frame 4 is drawn at x offsets -720, -480, -240 and 0 in stages 3 to 6, and at
                // -960 in stages 7 to 9. Each stage shifts it by a multiple of 240 pixels and
                // shows a different part of it.
                g.drawImage(animFrames[4], -720, 100, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < (ScreenMetrics.width + 15) >> 4; j++) {
                        // The 16x16 mask is tiled over the 112-pixel band from y=100 to 211, in as
                        // many columns as cover the width; the phone does not clip drawRGB, so no
                        // column may start past the edge.
                        g.drawRGB(gradientPixels, 0, 16, j << 4, (i << 4) + 100, 16, 16, true);
                    }
                }
                for (int i = 0; i < (ScreenMetrics.width + 15) >> 4; i++) {
                    // This 8-pixel row covers y 212 to 219. With the seven 16-pixel rows, the mask
                    // spans 120 rows from y 100, the same band the clip uses in stages 14 and 15.
                    // Only the first 128 mask entries are read for it.
                    g.drawRGB(gradientPixels, 0, 16, i << 4, 212, 16, 8, true);
                }
                break;
            case 4:
                // 背景渐变
                g.drawImage(animFrames[4], -480, 100, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < (ScreenMetrics.width + 15) >> 4; j++) {
                        g.drawRGB(gradientPixels, 0, 16, j << 4, (i << 4) + 100, 16, 16, true);
                    }
                }
                for (int i = 0; i < (ScreenMetrics.width + 15) >> 4; i++) {
                    g.drawRGB(gradientPixels, 0, 16, i << 4, 212, 16, 8, true);
                }
                break;
            case 5:
                g.drawImage(animFrames[4], -240, 100, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < (ScreenMetrics.width + 15) >> 4; j++) {
                        g.drawRGB(gradientPixels, 0, 16, j << 4, (i << 4) + 100, 16, 16, true);
                    }
                }
                for (int i = 0; i < (ScreenMetrics.width + 15) >> 4; i++) {
                    g.drawRGB(gradientPixels, 0, 16, i << 4, 212, 16, 8, true);
                }
                break;
            case 6:
                g.drawImage(animFrames[4], 0, 100, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < (ScreenMetrics.width + 15) >> 4; j++) {
                        g.drawRGB(gradientPixels, 0, 16, j << 4, (i << 4) + 100, 16, 16, true);
                    }
                }
                for (int i = 0; i < (ScreenMetrics.width + 15) >> 4; i++) {
                    g.drawRGB(gradientPixels, 0, 16, i << 4, 212, 16, 8, true);
                }
                break;
            case 7:
            case 8:
            case 9:
                // Stages 7, 8 and 9 draw the same part of frame 4. Stage 7 fades it in over four
                // ticks, stage 8 fades it to black, and stage 9 holds the opaque mask for one
                // tick.
                g.drawImage(animFrames[4], -960, 100, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < (ScreenMetrics.width + 15) >> 4; j++) {
                        g.drawRGB(gradientPixels, 0, 16, j << 4, (i << 4) + 100, 16, 16, true);
                    }
                }
                for (int i = 0; i < (ScreenMetrics.width + 15) >> 4; i++) {
                    g.drawRGB(gradientPixels, 0, 16, i << 4, 212, 16, 8, true);
                }
                break;
            case 10:
                g.drawImage(animFrames[5], 0, 100, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < (ScreenMetrics.width + 15) >> 4; j++) {
                        g.drawRGB(gradientPixels, 0, 16, j << 4, (i << 4) + 100, 16, 16, true);
                    }
                }
                for (int i = 0; i < (ScreenMetrics.width + 15) >> 4; i++) {
                    g.drawRGB(gradientPixels, 0, 16, i << 4, 212, 16, 8, true);
                }
                break;
            case 11:
                // Frames 5 and 6 slide left 5 pixels per tick, with frame 6 starting 240 pixels to
                // the right. The last tick painted here has elapsedTime 56, which puts frame 6 at
                // 240 - 280 = -40. Stage 12 draws it at that same x, so the picture does not jump.
                g.drawImage(animFrames[5], 0 - elapsedTime * 5, 100, Graphics.LEFT | Graphics.TOP);
                g.drawImage(animFrames[6], 240 - elapsedTime * 5, 100, Graphics.LEFT | Graphics.TOP);
                break;
            case 12:
                g.drawImage(animFrames[6], -40, 100, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < (ScreenMetrics.width + 15) >> 4; j++) {
                        g.drawRGB(gradientPixels, 0, 16, j << 4, (i << 4) + 100, 16, 16, true);
                    }
                }
                for (int i = 0; i < (ScreenMetrics.width + 15) >> 4; i++) {
                    g.drawRGB(gradientPixels, 0, 16, i << 4, 212, 16, 8, true);
                }
                break;
            case 13:
                g.drawImage(animFrames[7], 0, 100, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < (ScreenMetrics.width + 15) >> 4; j++) {
                        g.drawRGB(gradientPixels, 0, 16, j << 4, (i << 4) + 100, 16, 16, true);
                    }
                }
                for (int i = 0; i < (ScreenMetrics.width + 15) >> 4; i++) {
                    g.drawRGB(gradientPixels, 0, 16, i << 4, 212, 16, 8, true);
                }
                break;
            case 14:
                // Drawing in stages 14 and 15 is clipped to the band from y 100 to 219.
                g.setClip(0, 100, ScreenMetrics.width, 120);
                // Frame 8 slides down one pixel per tick from y 70. elapsedTime reaches 29 before
                // stage 15 starts, giving y 99, one pixel above stage 15's fixed y of 100.
                g.drawImage(animFrames[8], 0, 70 + elapsedTime, Graphics.LEFT | Graphics.TOP);
                break;
            case 15:
                g.setClip(0, 100, ScreenMetrics.width, 120);
                g.drawImage(animFrames[8], 0, 100, Graphics.LEFT | Graphics.TOP);
                // From tick 101, frame 9 enters from the right edge, moving 40 pixels left and 20
                // down per tick. At tick 101 it sits at x = width - 40 with its bottom at y 120.
                if (elapsedTime > 100) {
                    g.drawImage(animFrames[9], ScreenMetrics.width - (elapsedTime - 100) * 40, 100 - animFrames[9].getHeight() + (elapsedTime - 100) * 20, Graphics.LEFT | Graphics.TOP);
                }
                break;
            default:
                break;
        }

        // 绘制跳过按钮
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.setColor(0xffffff);
        // The label is drawn after the stage content and before the wipe, so the wipe covers it
        // too.
        g.drawString("跳过", ScreenMetrics.width, ScreenMetrics.height, Graphics.RIGHT | Graphics.BOTTOM);

        // 跳过时在动画上绘制转场
        if (GameConfig.fading) drawTransition(g);
    }

    @Override
    public void update() {
        // 跳过时推进转场
        if (GameConfig.fading) {
            // Each update moves wipeWidth by one pixel and returns before the stage switch. The
            // entry wipe takes 16 ticks to open, and one more tick clears the flags.
            if (GameConfig.fadingIn) {
                if (wipeWidth > 0) {
                    wipeWidth--;
                } else {
                    // Clearing both flags hands control back to the stage logic on the next
                    // update.
                    GameConfig.fading = false;
                    GameConfig.fadingIn = false;
                    return;
                }
            } else {
                if (wipeWidth < 16) {
                    wipeWidth++;
                } else {
                    // Once the bands are solid, the intro ends the same way stage 15 does.
                    canvas.setScreen(3);
                    return;
                }
            }
            return;
        }

        switch (animPhase) {
            case 0:
                // Bottom pieces move up and top pieces move down by the same step each tick, using
                // moveSteps[0] to [4] over five ticks.
                imageTopLeftPoints[0][1] -= moveSteps[elapsedTime];
                imageTopLeftPoints[1][1] += moveSteps[elapsedTime];
                imageTopLeftPoints[2][1] -= moveSteps[elapsedTime];
                imageTopLeftPoints[3][1] += moveSteps[elapsedTime];
                if (elapsedTime == 4) {
                    elapsedTime = 0;
                    animPhase++;
                }
                // This runs after the reset, so stage 1 starts with elapsedTime 1 and lasts 14
                // ticks, not 15.
                elapsedTime++;
                break;
            case 1:
                elapsedTime++;
                if (elapsedTime == 15) {
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 2:
                // The pieces leave the way they came, at 80 pixels per tick. Piece 0 starts 220
                // above the bottom edge and passes it after three ticks (240), which ends the
                // stage. elapsedTime is untouched here, so stage 3 starts at 0.
                imageTopLeftPoints[0][1] += 80;
                imageTopLeftPoints[1][1] -= 80;
                imageTopLeftPoints[2][1] += 80;
                imageTopLeftPoints[3][1] -= 80;
                if (imageTopLeftPoints[0][1] > ScreenMetrics.height) {
                    animPhase++;
                }
                break;
            case 3:
                elapsedTime++;
                for (int i = 0; i < gradientPixels.length; i++) {
                    // Because the colour bytes are zero, subtracting from the whole int only
                    // lowers the alpha byte. At 12 per tick the alpha goes 255, 243 and so on,
                    // down to 3 after 21 ticks.
                    gradientPixels[i] -= 0x0C000000;
                }
                // The 22nd subtraction takes the alpha below zero and wraps it. The reset in the
                // same update replaces that value before paint() sees it and leaves the mask
                // opaque for the next stage.
                if (elapsedTime == 22) {
                    for (int i = 0; i < gradientPixels.length; i++) {
                        gradientPixels[i] = 0xff000000;
                    }
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 4:
                elapsedTime++;
                // Stages 4 to 6 fade faster: 15 per tick for 18 ticks, 18 for 15 ticks, and 30 for
                // 9 ticks. Each wraps on its last tick just before its reset.
                for (int i = 0; i < gradientPixels.length; i++) {
                    gradientPixels[i] -= 0x0F000000;
                }
                if (elapsedTime == 18) {
                    for (int i = 0; i < gradientPixels.length; i++) {
                        gradientPixels[i] = 0xff000000;
                    }
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 5:
                elapsedTime++;
                for (int i = 0; i < gradientPixels.length; i++) {
                    gradientPixels[i] -= 0x12000000;
                }
                if (elapsedTime == 15) {
                    for (int i = 0; i < gradientPixels.length; i++) {
                        gradientPixels[i] = 0xff000000;
                    }
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 6:
                elapsedTime++;
                for (int i = 0; i < gradientPixels.length; i++) {
                    gradientPixels[i] -= 0x1E000000;
                }
                if (elapsedTime == 9) {
                    for (int i = 0; i < gradientPixels.length; i++) {
                        gradientPixels[i] = 0xff000000;
                    }
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 7:
                elapsedTime++;
                for (int i = 0; i < gradientPixels.length; i++) {
                    // At 80 per tick the alpha is 15 after three ticks. The fourth result is
                    // replaced by a fully transparent mask, which stage 8 builds up from.
                    gradientPixels[i] -= 0x50000000;
                }
                if (elapsedTime == 4) {
                    for (int i = 0; i < gradientPixels.length; i++) {
                        gradientPixels[i] = 0;
                    }
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 8:
                elapsedTime++;
                for (int i = 0; i < gradientPixels.length; i++) {
                    // Adding raises the alpha from 0 and fades the panel to black, reaching 252
                    // after 21 ticks. The 22nd addition carries past 255 and is replaced by the
                    // opaque value.
                    gradientPixels[i] += 0x0C000000;
                }
                if (elapsedTime == 22) {
                    for (int i = 0; i < gradientPixels.length; i++) {
                        gradientPixels[i] = 0xff000000;
                    }
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 9:
                elapsedTime++;
                // One tick of full black before stage 10: elapsedTime goes from 0 to 1 and is
                // reset in the same update.
                if (elapsedTime == 1) {
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 10:
                elapsedTime++;
                for (int i = 0; i < gradientPixels.length; i++) {
                    gradientPixels[i] -= 0x0C000000;
                }
                if (elapsedTime == 22) {
                    for (int i = 0; i < gradientPixels.length; i++) {
                        // Left fully transparent so that stage 12 fades to black starting from it;
                        // stage 11 in between draws no mask.
                        gradientPixels[i] = 0;
                    }
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 11:
                elapsedTime++;
                if (elapsedTime == 57) {
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 12:
                elapsedTime++;
                for (int i = 0; i < gradientPixels.length; i++) {
                    gradientPixels[i] += 0x0C000000;
                }
                // Stage 12 fades frame 6 to black with the same 22-tick ramp as stage 8.
                if (elapsedTime == 22) {
                    for (int i = 0; i < gradientPixels.length; i++) {
                        gradientPixels[i] = 0xff000000;
                    }
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 13:
                elapsedTime++;
                for (int i = 0; i < gradientPixels.length; i++) {
                    // Stage 13 fades frame 7 in over 22 ticks. The opaque mask it leaves is not
                    // drawn by stages 14 and 15.
                    gradientPixels[i] -= 0x0C000000;
                }
                if (elapsedTime == 22) {
                    for (int i = 0; i < gradientPixels.length; i++) {
                        gradientPixels[i] = 0xff000000;
                    }
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 14:
                elapsedTime++;
                // 30 ticks let frame 8 slide from y 70 to 99 before stage 15 pins it at 100.
                if (elapsedTime == 30) {
                    elapsedTime = 0;
                    animPhase++;
                }
                break;
            case 15:
                elapsedTime++;

                // Frame 9 moves during ticks 101 to 119. At 120 the canvas switches to screen 3.
                if (elapsedTime == 120) {
                    // 动画结束后切换到下一界面
                    canvas.setScreen(3);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void hide() {
        // Music is stopped here only when musicOn is set, while release() stops any existing
        // player regardless.
        if (GameConfig.musicOn && GameConfig.controller != null) {
            GameConfig.controller.stop();
            GameConfig.controller.release();
            // Clearing the field lets a later resume() create a fresh player.
            GameConfig.controller = null;
        }
    }

    @Override
    public void resume() {
        // The player is created only when music is on and none exists, so a second call does not
        // start another track.
        if (GameConfig.musicOn && GameConfig.controller == null) {
            // Uses the same track and arguments as load(), so coming back after hide() plays the
            // intro music from a new player.
            GameConfig.controller = new SoundPlayer("/4.mid", 0, -1);
            GameConfig.controller.play();
        }
    }

    /**
     * 清空屏幕
     */
    private static void clearScreen(Graphics g) {
        // 清空屏幕
        g.setColor(0x000000);
        // The clip is widened so the fill reaches the whole screen even if a stage left it
        // narrowed.
        g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    }

    @Override
    public void release() {
        // animFrames is filled in load(), so release() must not run before load().
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = null;
        }
        animFrames = null;

        // 清理音频
        if (GameConfig.controller != null) {
            // Stops and frees whatever player is left in the shared field, then clears it.
            GameConfig.controller.stop();
            GameConfig.controller.release();
            GameConfig.controller = null;
        }
    }

    /**
     * 绘制转场动画
     */
    private void drawTransition(Graphics g) {
        // Draws height / 16 horizontal bands at y = 16 i, each wipeWidth pixels tall. At 16 the
        // bands meet and the area is black; at 0 nothing is drawn. Each band sets its own clip, so
        // the clip is left at the last band.
        g.setColor(0x000000);

        if (verticalWipe) {
            // 垂直带状擦除
            for (int i = 0; i < ScreenMetrics.width >> 4; i++) {
                // The vertical branch uses the same pattern turned on its side: width / 16
                // columns, each wipeWidth pixels wide.
                g.setClip(i << 4, 0, wipeWidth, ScreenMetrics.height);
                g.fillRect(i << 4, 0, wipeWidth, ScreenMetrics.height);
            }
        } else {
            // 水平带状擦除
            for (int i = 0; i < ScreenMetrics.height >> 4; i++) {
                g.setClip(0, i << 4, ScreenMetrics.width, wipeWidth);
                g.fillRect(0, i << 4, ScreenMetrics.width, wipeWidth);
            }
        }
    }
}
