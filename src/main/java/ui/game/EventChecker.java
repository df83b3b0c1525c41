/*
 * Applies one of ten event outcomes to the shared player once its turn counter has run down. The
 * gate checks the pending purchase state in GameEngine. The counter is lowered on each gated call,
 * and the outcome fires on the same call that brings it to zero or below.
 */
package ui.game;

import control.GameConfig;

// 根据事件编号为玩家施加对应效果
public final class EventChecker {

    /**
     * @return 始终返回 false
     */
    public static boolean checkEvent(int eventId) {
        // Runs unless the last purchase message was answered and not paid.
        if (!GameEngine.purchaseRequest || GameEngine.purchaseDone) {
            // 计数未归零时按进度值递减
            if (GameScene.player.turnCounter > 0) {
                // Example: turnCounter 3 and progressValue 2 give 1, so no event fires yet. The
                // next call gives -1, and the event below fires in that same call.
                GameScene.player.turnCounter -= GameConfig.progressValue;
                // pendingCount only grows while the counter is still positive on entry.
                GameScene.player.pendingCount++;
            }

            // 计数归零后触发对应事件
            if (GameScene.player.turnCounter <= 0) {
                // Each case from 0 to 9 also adds buff 69: 20 for cases 0 to 8 and 80 for case 9.
                // An eventId outside 0 to 9 only sets silenced.
                GameScene.player.silenced = true;
                switch (eventId) {
                    case 0:
                        GameScene.player.addBuff(18, 30 / 30);
                        GameScene.player.addBuff(69, 20);
                        break;
                    case 1:
                        GameScene.player.addBuff(28, 1);
                        GameScene.player.addBuff(69, 20);
                        break;
                    case 2:
                        GameScene.player.addGold(5);
                        GameScene.player.addBuff(69, 20);
                        break;

                    case 3:
                        GameScene.player.evolve(false);
                        GameScene.player.addGold(1);
                        GameScene.player.addBuff(69, 20);
                        break;
                    case 4:
                        GameScene.player.evolve(true);
                        GameScene.player.addGold(1);
                        GameScene.player.addBuff(69, 20);
                        break;
                    case 5:
                        GameScene.player.addCooldown(true);
                        GameScene.player.addGold(1);
                        GameScene.player.addBuff(69, 20);
                        break;
                    case 6:
                        GameScene.player.stunned = true;
                        GameScene.player.addBuff(69, 20);
                        break;
                    case 7:
                        GameScene.player.setAttackMultiplier(true);
                        GameScene.player.addBuff(43, 30);
                        GameScene.player.addBuff(44, 30);
                        GameScene.player.addBuff(69, 20);
                        break;

                    case 8:
                        GameScene.player.setSpeedMultiplier(true);
                        GameScene.player.addBuff(40, 30);
                        GameScene.player.addBuff(41, 30);
                        GameScene.player.addBuff(69, 20);
                        break;

                    case 9:
                        GameScene.player.addBuff(69, 40 * 2);

                        // 清空除第 2 项外的全部冷却
                        for (int i_ = 0; i_ < 10; i_++) {
                            // Indexes 0 to 9 directly, so skillCooldowns needs at least ten
                            // entries. Index 2 keeps its value.
                            if (i_ != 2) {
                                GameScene.player.skillCooldowns[i_] = 0;
                            }
                        }
                        break;

                    default:
                }
            }
        }
        // Nothing here resets turnCounter, so once it is at or below zero, each later call that
        // passes the gate applies the event again.
        return false;
    }
}
