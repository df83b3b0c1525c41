/*
 * Runs the egg-smashing panel. The constructor fixes the egg kind and loads its images, harvest
 * checks the player's holdings and payment and removes the eggs, tickAnimation advances a frame
 * counter once per call, and paint draws the chun sequence, the breaking egg, the rising coin text
 * and a summary. Kinds 0, 1 and 2 use buffAmounts 0, 1 and 2 and buffs 70, 71 and 69, worth 500,
 * 200 and 1000 each, while kind 3 takes all three. harvest must run before the animation so that
 * paint shows the counts and earnings it set.
 */
package ui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.DrawUtil;
import tools.ScreenMetrics;

// 砸蛋界面，负责砸蛋动画、收益计算与绘制
public final class HarvestPanel {
    // 砸蛋类型，3 表示全部砸开
    private int kind = 0;
    // 本次获得的米币
    private int earnings = 0;
    // 本次砸开的米蛋、春蛋、曾蛋数量
    private int[] harvestCounts = {0, 0, 0};
    // chun 序列图片
    private Image[] sunImages = new Image[5];
    // 蛋的图片
    private Image[] cropImages = new Image[8];
    // 用于计算动画进行程度
    private int tick = 0;
    // 每个动画阶段的帧数
    private int cropCount = 3;
    // 当前动画阶段
    private int stage = 0;
    // chun 图片的锚点
    private int anchorY = 0;
    // 动画数值
    private int stepX = 2;
    /**
     * stepX sets the vertical drift and stepY the sideways drift of the pieces. With cropCount 3,
     * they move by offset1 = stepX*(tick-15) and offset2 = stepY*(tick-15).
     */
    private int stepY = 1;
    /**
     * Pixels per tick that the chun image moves up and right once the stage passes 8.
     */
    private int dropStep = 5;
    /**
     * Frame cap, 42 with cropCount 3; tick stops there.
     */
    private int totalTicks = 14 * cropCount;
    // 获得的米币数值颜色渐变变量
    private int textColor = 0;
    /**
     * Per-tick RGB steps of the coin text colour, set in the constructor: 217/12 = 18 for red and
     * green, and 25/12 = 2 for blue.
     */
    private int[] colorDelta = {0, 0, 0};

    /**
     * 砸开指定数量的蛋，支持使用道具或花费米币两种方式
     *
     * @param numberToHarvest 要砸开的数量
     * @param useCoins        true表示花费米币，false表示使用道具
     * @return 成功返回获得的米币数，-1表示数量不足或类型无效，-2表示米币不足
     */
    public final int harvest(int numberToHarvest, boolean useCoins) {
        // Kind 3 smashes every egg held, the others at most the eggs held of their kind.
        if (kind == 3) {
            // Holdings of {2, 1, 3} give 6 eggs.
            numberToHarvest = GameScene.player.buffAmounts[0] + GameScene.player.buffAmounts[1] + GameScene.player.buffAmounts[2];
        } else if (kind >= 0 && kind < 3 && numberToHarvest > GameScene.player.buffAmounts[kind]) {
            // Only kinds 0 to 2 are checked against their own holding. Asking for 4 of kind 0 with
            // buffAmounts[0] at 3 returns -1 with nothing changed.
            return -1;
        }
        if (!useCoins) {
            // Using items requires buffAmounts[3] to be at least the quantity, and buff 72 is
            // reduced by that quantity. Paying with coins skips this check.
            if (numberToHarvest <= GameScene.player.buffAmounts[3]) {
                // Items are removed before the eggs. The returned earnings are not added to gold
                // in this class.
                GameScene.player.removeBuff(72, numberToHarvest);
                earnings = harvestOne(numberToHarvest);

                return earnings;
            } else {
                return -1;
            }
        } else {
            // The coins path returns -2 without changing anything when gold is short.
            earnings = harvestCoins(numberToHarvest);
            return earnings;
        }
    }

    private int harvestOne(int quantity) {
        tick = 0;
        stage = 0;

        // Holdings of {2, 1, 3} earn 3*1000 + 1*200 + 2*500 = 4200.
        if (kind == 3) {
            // Each tally below reads buffAmounts before the three removeBuff calls at the end, so
            // it sees the holdings as they were.
            int total = 0;
            total += GameScene.player.buffAmounts[2] * 1000;
            total += GameScene.player.buffAmounts[1] * 200;
            total += GameScene.player.buffAmounts[0] * 500;

            // 计入累计数量
            GameScene.player.eggsSmashed[1] += GameScene.player.buffAmounts[0];
            GameScene.player.eggsSmashed[0] += GameScene.player.buffAmounts[2];
            GameScene.player.eggsSmashed[2] += GameScene.player.buffAmounts[1];

            // 记录本次各类数量
            harvestCounts[0] = GameScene.player.buffAmounts[2];
            harvestCounts[1] = GameScene.player.buffAmounts[0];
            harvestCounts[2] = GameScene.player.buffAmounts[1];

            // 扣除对应数量
            GameScene.player.removeBuff(71, GameScene.player.buffAmounts[1]);
            GameScene.player.removeBuff(70, GameScene.player.buffAmounts[0]);
            GameScene.player.removeBuff(69, GameScene.player.buffAmounts[2]);

            return total;
        } else {
            switch (kind) {
                case 0:
                    // 春蛋
                    GameScene.player.removeBuff(70, quantity);
                    // Slot 1 of harvestCounts and eggsSmashed belongs to kind 0. Kind 1 uses slot
                    // 2 and kind 2 uses slot 0, the order of the summary text in paint.
                    harvestCounts[1] = quantity;
                    GameScene.player.eggsSmashed[1] += harvestCounts[1];

                    return quantity * 500;
                case 1:
                    // 曾蛋
                    GameScene.player.removeBuff(71, quantity);
                    harvestCounts[2] = quantity;
                    GameScene.player.eggsSmashed[2] += harvestCounts[2];

                    return quantity * 200;
                case 2:
                    // 米蛋
                    GameScene.player.removeBuff(69, quantity);
                    harvestCounts[0] = quantity;
                    GameScene.player.eggsSmashed[0] += harvestCounts[0];

                    return quantity * 1000;
                default:
                    return -1;
            }
        }
    }

    private int harvestCoins(int quantity) {
        tick = 0;
        stage = 0;

        if (kind == 3) {
            int total = 0;
            total += GameScene.player.buffAmounts[2] * 1000;
            total += GameScene.player.buffAmounts[1] * 200;
            total += GameScene.player.buffAmounts[0] * 500;

            // 花费所得米币的十分之一，不足则不执行
            if (GameScene.player.gold - total / 10 >= 0) {
                // Costs a tenth of the earnings, rounded down: 4200 costs 420 gold. With 400 gold
                // this falls through to -2.
                GameScene.player.gold -= total / 10;

                // 计入累计数量
                GameScene.player.eggsSmashed[1] += GameScene.player.buffAmounts[0];
                GameScene.player.eggsSmashed[0] += GameScene.player.buffAmounts[2];
                GameScene.player.eggsSmashed[2] += GameScene.player.buffAmounts[1];

                // 记录本次各类数量
                harvestCounts[0] = GameScene.player.buffAmounts[2];
                harvestCounts[1] = GameScene.player.buffAmounts[0];
                harvestCounts[2] = GameScene.player.buffAmounts[1];

                // 扣除对应数量
                GameScene.player.removeBuff(71, GameScene.player.buffAmounts[1]);
                GameScene.player.removeBuff(70, GameScene.player.buffAmounts[0]);
                GameScene.player.removeBuff(69, GameScene.player.buffAmounts[2]);

                return total;
            }
        } else {
            switch (kind) {
                case 0:
                    // 春蛋
                    if (GameScene.player.gold - quantity * 500 / 10 >= 0) {
                        // Kind 0 with 3 eggs costs 3*500/10 = 150 gold and earns 1500. The check
                        // lets gold reach exactly 0.
                        GameScene.player.gold -= quantity * 500 / 10;
                        GameScene.player.removeBuff(70, quantity);
                        harvestCounts[1] = quantity;
                        GameScene.player.eggsSmashed[1] += harvestCounts[1];

                        return quantity * 500;
                    }
                    break;
                case 1:
                    // 曾蛋
                    if (GameScene.player.gold - quantity * 200 / 10 >= 0) {
                        GameScene.player.gold -= quantity * 200 / 10;
                        GameScene.player.removeBuff(71, quantity);
                        harvestCounts[2] = quantity;
                        GameScene.player.eggsSmashed[2] += harvestCounts[2];

                        return quantity * 200;
                    }
                    break;
                case 2:
                    // 米蛋
                    if (GameScene.player.gold - quantity * 1000 / 10 >= 0) {
                        GameScene.player.gold -= quantity * 1000 / 10;
                        GameScene.player.removeBuff(69, quantity);
                        harvestCounts[0] = quantity;
                        GameScene.player.eggsSmashed[0] += harvestCounts[0];

                        return quantity * 1000;
                    }
                    break;
                default:
                    return -1;
            }
        }

        // Reached when the gold check fails for any kind from 0 to 3.
        return -2;
    }

    /**
     * Images are loaded here, so paint relies on the constructor having run. Kinds 2 and 3 share
     * the jin set.
     */
    public HarvestPanel(int type) {
        this.kind = type;
        harvestCounts[0] = 0;
        harvestCounts[0] = 0;

        harvestCounts[0] = 0;
        earnings = 0;

        textColor = 0;
        // Over 12 ticks, 21 to 32, these steps take the colour to 216, 216, 24.
        colorDelta[0] = 217 / (cropCount * 4);
        colorDelta[1] = 217 / (cropCount * 4);
        // 颜色变化值
        colorDelta[2] = 25 / (cropCount * 4);

        // 加载 chun 序列图片
        for (int i2 = 1; i2 <= sunImages.length; i2++) {
            // Frames chun1 to chun5 fill indices 0 to 4.
            sunImages[i2 - 1] = DrawUtil.loadImage("/dantong/chun" + i2 + ".png");
        }

        // 根据类型加载蛋的图片
        switch (kind) {
            case 0:
                for (int i3 = 1; i3 <= cropImages.length; i3++) {
                    cropImages[i3 - 1] = DrawUtil.loadImage("/dantong/s" + i3 + ".png");
                }
                break;
            case 1:
                for (int i4 = 1; i4 <= cropImages.length; i4++) {
                    cropImages[i4 - 1] = DrawUtil.loadImage("/dantong/yin" + i4 + ".png");
                }
                break;
            case 2:
            case 3:
                for (int i5 = 1; i5 <= cropImages.length; i5++) {
                    cropImages[i5 - 1] = DrawUtil.loadImage("/dantong/jin" + i5 + ".png");
                }
                break;
            default:
                break;
        }
    }

    // 推进砸蛋动画：帧计数、阶段切换与文字颜色
    public final void tickAnimation() {
        // 推进动画帧
        if (tick < totalTicks) {
            // tick stops at totalTicks, 42.
            tick++;
        }

        if (stage < 9) {
            // stage is tick / 3, so it rises by one every three ticks and reaches 9 at tick 27.
            if (stage != tick / cropCount) {
                stage = tick / cropCount;
            }

            // anchorY is passed as the drawImage anchor: 36 is BOTTOM|LEFT, 40 BOTTOM|RIGHT and 24
            // TOP|RIGHT.
            switch (stage) {
                case 0:
                case 1:
                case 8:
                    anchorY = 36;
                    break;
                case 2:
                case 7:
                    anchorY = 40;
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    anchorY = 24;
                    break;
                default:
                    break;
            }
        } else {
            // stage is no longer updated once it is 9, so finishHarvest is called on every later
            // tick.
            GameEngine.finishHarvest();
        }

        // 米币文字颜色渐变
        if (tick < cropCount * 11) {
            // The factor is tick - 20. Tick 21 gives 18, 18, 2, and tick 32, the last update,
            // gives 216, 216, 24. Before tick 21 the factor is zero or less.
            textColor = ((tick - cropCount * 7 + 1) * colorDelta[0] << 16) + ((tick - cropCount * 7 + 1) * colorDelta[1] << 8) + (tick - cropCount * 7 + 1) * colorDelta[2];
        }
    }

    // 绘制砸蛋界面
    public final void paint(Graphics graphics) {
        // Clears a 110-pixel band around the centre before drawing.
        graphics.setClip(0, ScreenMetrics.centerY - 55, ScreenMetrics.width, 110);
        graphics.setColor(0);
        graphics.fillRect(0, ScreenMetrics.centerY - 55, ScreenMetrics.width, 110);
        graphics.setColor(textColor);

        if (stage <= 4) {
            // Stages 0 to 4 show chun frames 0 to 4 over the whole egg, placed by anchorY. Anchor
            // 33 is BOTTOM|HCENTER.
            graphics.drawImage(sunImages[stage], ScreenMetrics.centerX + 28, ScreenMetrics.centerY - 15, anchorY);
            graphics.drawImage(cropImages[0], ScreenMetrics.centerX, ScreenMetrics.centerY + 47, 33);
        } else if (stage > 4 && stage <= 8) {
            // Tick 21 gives offset1 12 and offset2 6. The pieces drift sideways by offset2 and
            // down by offset1, with the top piece moving down twice as fast.
            int offset1 = stepX * (tick - 5 * cropCount);
            int offset2 = stepY * (tick - 5 * cropCount);

            // Stage 5 shows frame 4 and stage 8 frame 1, so the chun frames play backwards.
            graphics.drawImage(sunImages[9 - stage], ScreenMetrics.centerX + 28, ScreenMetrics.centerY - 15, anchorY);
            graphics.drawImage(cropImages[7], ScreenMetrics.centerX + offset2, ScreenMetrics.centerY + 10 + (offset1 << 1), 33);
            graphics.drawImage(cropImages[3], ScreenMetrics.centerX - 12 - offset2, ScreenMetrics.centerY + 28 + offset1, 33);
            graphics.drawImage(cropImages[1], ScreenMetrics.centerX, ScreenMetrics.centerY + 47, 33);
            graphics.drawImage(cropImages[2], ScreenMetrics.centerX, ScreenMetrics.centerY + 30 + offset1, 33);
            graphics.drawImage(cropImages[4], ScreenMetrics.centerX + 11 + offset2, ScreenMetrics.centerY + 28 + offset1, 33);
            graphics.drawImage(cropImages[6], ScreenMetrics.centerX - 13 - offset2, ScreenMetrics.centerY + 24 + offset1, 33);
            graphics.drawImage(cropImages[5], ScreenMetrics.centerX - offset2, ScreenMetrics.centerY + 20 + offset1, 33);

            if (cropCount > 6) {
                StringBuffer coinsBuf = new StringBuffer(10);
                coinsBuf.append(earnings);
                coinsBuf.append("米币");
                String shape = coinsBuf.toString();
                DrawUtil.drawCentered(graphics, shape, ScreenMetrics.centerX, ScreenMetrics.centerY + 20 - stepX * (tick - 7 * cropCount), DrawUtil.font.stringWidth(shape), DrawUtil.font.getHeight());
            }
        } else {
            // Pieces stay where stage 8 left them, at 24 and 12 pixels with cropCount 3.
            int offset1 = stepX * 4 * cropCount;
            int offset2 = stepY * 4 * cropCount;

            // The chun frame moves 5 pixels up and right per tick after tick 24, so at tick 30 it
            // is 30 pixels off.
            graphics.drawImage(sunImages[1], ScreenMetrics.centerX + 28 + (tick - 8 * cropCount) * dropStep, ScreenMetrics.centerY - 15 - (tick - 8 * cropCount) * dropStep, 36);
            // 绘制蛋
            graphics.drawImage(cropImages[7], ScreenMetrics.centerX + offset2, ScreenMetrics.centerY + 10 + (offset1 << 1), 33);
            graphics.drawImage(cropImages[3], ScreenMetrics.centerX - 12 - offset2, ScreenMetrics.centerY + 28 + offset1, 33);
            graphics.drawImage(cropImages[1], ScreenMetrics.centerX, ScreenMetrics.centerY + 47, 33);
            graphics.drawImage(cropImages[2], ScreenMetrics.centerX, ScreenMetrics.centerY + 30 + offset1, 33);
            graphics.drawImage(cropImages[4], ScreenMetrics.centerX + 11 + offset2, ScreenMetrics.centerY + 28 + offset1, 33);
            graphics.drawImage(cropImages[6], ScreenMetrics.centerX - 13 - offset2, ScreenMetrics.centerY + 24 + offset1, 33);
            graphics.drawImage(cropImages[5], ScreenMetrics.centerX - offset2, ScreenMetrics.centerY + 20 + offset1, 33);

            int coinYOffset = offset1;
            // The coin text rises 2 pixels per tick from tick 21 and stops at tick 33, where both
            // formulas give 24.
            if (tick < cropCount * 11) {
                coinYOffset = stepX * (tick - cropCount * 7);
            }

            StringBuffer coinsBuf = new StringBuffer(10);
            coinsBuf.append(earnings);
            coinsBuf.append("米币");
            String coinsText = coinsBuf.toString();
            DrawUtil.drawCentered(graphics, coinsText, ScreenMetrics.centerX, ScreenMetrics.centerY + 20 - coinYOffset, DrawUtil.font.stringWidth(coinsText), DrawUtil.font.getHeight());
        }

        // 绘制提示文字
        graphics.setClip(10, ScreenMetrics.height - 68, ScreenMetrics.width - 20, 68);
        String info2;
        // 准备输出的字符串
        StringBuffer buffer = new StringBuffer(50);

        // The summary appears from stage 8, one stage before finishHarvest is first called.
        if (stage < 8) {
            buffer.append("砸蛋有惊喜 米森送好礼");
        } else {
            // 动画结束后显示结果
            buffer.append("您砸了");
            // Only kinds with a nonzero count are listed.
            if (harvestCounts[0] != 0) {
                buffer.append("一共");
                buffer.append(harvestCounts[0]);
                buffer.append("个米蛋，");
            }

            if (harvestCounts[1] != 0) {
                buffer.append("一共");
                buffer.append(harvestCounts[1]);
                buffer.append("个春蛋，");
            }

            if (harvestCounts[2] != 0) {
                buffer.append("一共");
                buffer.append(harvestCounts[2]);
                buffer.append("个曾蛋，");
            }
            // 输出获得的米币数
            buffer.append("一共获得");
            buffer.append(earnings);
            buffer.append("米币");
        }
        info2 = buffer.toString();
        // 提示文字颜色
        graphics.setColor(0x00FFF8A2);
        // 分行绘制提示文字
        DrawUtil.drawWrapped(graphics, info2, 10, ScreenMetrics.height - 68, ScreenMetrics.width - 30, 20);
    }

    public final void release() {
        if (sunImages != null) {
            sunImages = null;
        }

        if (cropImages != null) {
            cropImages = null;
        }

        // Images are dropped and a collection is requested, so paint must not run after this.
        System.gc();
    }
}
