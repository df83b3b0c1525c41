/*
 * Saves and loads game data in MIDP record stores, one fixed store name for each type from 0 to 4.
 * A caller first opens a store with openStore or createStore into the shared static store field.
 * It then calls one save or load method, which writes or reads record 1 as big-endian ints and
 * always closes the store and sets it to null. Each save or load therefore needs its own open
 * first.
 */
package control.rms;

import control.GameConfig;

import elements.Cell;
import elements.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import ui.game.BattleScene;
import ui.game.GameEngine;
import ui.game.GameMenu;
import ui.game.GameScene;

public final class RecordStorage
{
  public RecordStorage()
  {
  }
    /**
     * Opens an existing store without creating it and returns false if that fails, for example
     * when the store was never created. A type outside 0 to 4 returns true and leaves store as it
     * was.
     */
    public static boolean openStore(int type) {
        try {
            String storeName = "";
            if (type == 0) {
                storeName = gameRecordName;
            } else if (type == 1) {
                storeName = optionsRecordName;
            } else if (type == 2) {
                storeName = scoresRecordName;
            } else if (type == 3) {
                storeName = statsRecordName;
            } else if (type == 4) {
                storeName = extraRecordName;
            } else {
                return true;
            }
            store = RecordStore.openRecordStore(storeName, false);
            return true;
        } catch (Exception Ex) {
            logError(Ex);
            return false;
        }
    }

    /**
     * Creates the store if needed. A type outside 0 to 4 does nothing, and any failure leaves
     * store unchanged.
     */
    public static void createStore(int type) {
        try {
            if (type == 0) {
                store = RecordStore.openRecordStore(gameRecordName, true);
            } else if (type == 1) {
                store = RecordStore.openRecordStore(optionsRecordName, true);
            } else if (type == 2) {
                store = RecordStore.openRecordStore(scoresRecordName, true);
            } else if (type == 3) {
                store = RecordStore.openRecordStore(statsRecordName, true);
            } else if (type == 4) {
                store = RecordStore.openRecordStore(extraRecordName, true);
            }
        } catch (Exception Ex) {
        }
    }

    /**
     * Nothing is written unless a store is open. Field order here sets the record layout that
     * loadAll callers read by position, so any change must be matched on the reading side.
     */
    public final void saveGame(int slot, BattleScene battleScene) {
        if (store != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
                for (int i = 0; i < 7; i++) {
                    out.writeInt(GameConfig.slotScores[slot][i]);
                }

                out.writeInt(GameScene.player.level);
                out.writeInt(GameScene.player.hp);
                out.writeInt(GameScene.player.mp);
                out.writeInt(GameScene.player.expPool);
                out.writeInt(GameScene.player.gold);
                out.writeInt(GameScene.player.skillSlot10);
                out.writeInt(GameScene.player.skillSlot20);
                out.writeInt(GameScene.player.skillSlot30);
                out.writeInt(GameScene.player.cooldown);
                out.writeInt(GameScene.player.attackMultiplier);
                out.writeInt(GameScene.player.speedMultiplier);
                out.writeInt(GameScene.player.kills);
                out.writeInt(GameScene.player.pendingCount);
                // The three boolean flags are stored as the ints 1 or 0.
                int iV = GameScene.player.invincible ? 1 : 0;
                out.writeInt(iV);
                out.writeInt(GameScene.player.stunned ? 1 : 0);
                out.writeInt(GameScene.player.silenced ? 1 : 0);

                for (int i = 0; i < GameScene.player.skillCooldowns.length; i++) {
                    out.writeInt(GameScene.player.skillCooldowns[i]);
                }

                for (int i = 0; i < GameScene.player.buffAmounts.length; i++) {
                    out.writeInt(GameScene.player.buffAmounts[i]);
                }

                for (int i = 0; i < GameScene.player.eggsSmashed.length; i++) {
                    out.writeInt(GameScene.player.eggsSmashed[i]);
                }

                for (int i = 0; i < GameScene.player.buffTable.length; i++) {
                    out.writeInt(GameScene.player.buffTable[i][0]);
                    out.writeInt(GameScene.player.buffTable[i][1]);
                }

                Cell cellRg = null;
                // Scene cells must be keyed "1" up to the map's size, because a missing key would
                // make cellRg null.
                for (int i = 1; i <= GameScene.mission.scenes.size(); i++) {
                    cellRg = (Cell) GameScene.mission.scenes.get(Integer.toString(i));
                    out.writeInt(cellRg.state);
                }

                out.writeInt(BattleScene.rewardStage);
                out.writeInt(GameConfig.levelCount);
                out.writeInt(GameConfig.cartoonId);
                out.writeInt(GameConfig.returnScene);
                out.writeInt(GameConfig.returnEntryPoint);
                out.writeInt(GameMenu.questState);
                out.writeInt(GameConfig.score);
                out.writeInt(GameConfig.scoreHigh);
                // For example, a level 7 player gives 7*2+5 = 19.
                GameConfig.savedChecksum = (GameScene.player.level << 1) + 5;
                out.writeInt(GameConfig.savedChecksum);

                for (int i = 0; i < BattleScene.savedPos.length; i++) {
                    out.writeInt(BattleScene.savedPos[i]);
                }

                // NPCs are read from keys starting at "41", one per entry in the map, and only
                // their x and y are saved.
                for (int i = 0; i < battleScene.scene.npcs.size(); i++) {
                    String key = Integer.toString(i + 41);
                    Element actor = (Element) battleScene.scene.npcs.get(key);
                    out.writeInt(actor.posX);
                    out.writeInt(actor.posY);
                }

                byte[] byteArray = byteArrayOutputStream.toByteArray();
                try {
                    // setRecord replaces record 1. If it fails, as it does when the store is still
                    // empty, addRecord adds the record, and a new store gives its first record id
                    // 1.
                    store.setRecord(1, byteArray, 0, byteArray.length);
                } catch (Exception Ex) {
                    store.addRecord(byteArray, 0, byteArray.length);
                }

                out.close();
                byteArrayOutputStream.close();
            } catch (Exception Ex) {
                Ex.printStackTrace();
            } finally {
                closeStore();
            }
        }
    }

    /**
     * Stores a single 1 or 0 as record 1 of the open store.
     */
    public final void saveFlag(boolean flag) {
        if (store != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
                int iV = flag ? 1 : 0;
                out.writeInt(iV);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                try {
                    store.setRecord(1, byteArray, 0, byteArray.length);
                } catch (Exception Ex) {
                    store.addRecord(byteArray, 0, byteArray.length);
                }

                out.close();
                byteArrayOutputStream.close();
            } catch (Exception Ex) {
                Ex.printStackTrace();
            } finally {
                closeStore();
            }
        }
    }

    /**
     * Writes every settings entry and then the hints flag, one int each.
     */
    public final void saveOptions() {
        if (store != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
                for (int i = 0; i < GameEngine.settings.length; i++) {
                    out.writeInt(GameEngine.settings[i]);
                }

                out.writeInt(GameConfig.hintsEnabled ? 1 : 0);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                try {
                    store.setRecord(1, byteArray, 0, byteArray.length);
                } catch (Exception Ex) {
                    store.addRecord(byteArray, 0, byteArray.length);
                }

                out.close();
                byteArrayOutputStream.close();
            } catch (Exception Ex) {
                Ex.printStackTrace();
            } finally {
                closeStore();
            }
        }
    }

    /**
     * Returns every whole int in record 1: a 100-byte record gives 25 ints, and 1 to 3 leftover
     * bytes are ignored. If no store is open or the record is missing, the exception is caught and
     * the method returns null.
     */
    public final int[] loadAll() {
        try {
            byte[] content = store.getRecord(1);
            int[] resultInts = new int[content.length >> 2];
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
            DataInputStream in = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < resultInts.length; i++) {
                resultInts[i] = in.readInt();
            }

            in.close();
            byteArrayInputStream.close();
            return resultInts;
        } catch (Exception Ex) {
            Ex.printStackTrace();
            return null;
        } finally {
            closeStore();
        }
    }

    /**
     * Reads only the first 7 ints, which saveGame fills with the slot scores. A record shorter
     * than 28 bytes fails and returns null.
     */
    public final int[] loadSlot() {
        try {
            byte[] content = store.getRecord(1);
            int[] result = new int[7];
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
            DataInputStream in = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < 7; i++) {
                result[i] = in.readInt();
            }

            in.close();
            byteArrayInputStream.close();
            return result;
        } catch (Exception Ex) {
            Ex.printStackTrace();
            return null;
        } finally {
            closeStore();
        }
    }

    /**
     * Does nothing when no store is open. Setting store to null makes later save calls no-ops
     * until the next open.
     */
    public static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception Ex) {
                Ex.printStackTrace();
            }

            store = null;
        }
    }

    private static void logError(Exception Ex) {
        Ex.toString();
    }

    private static RecordStore store = null;
    public static String gameRecordName = "rec001";
    public static String optionsRecordName = "rec002";
    public static String scoresRecordName = "rec003";
    public static String statsRecordName = "rec004";
    public static String extraRecordName = "rec005";
}
