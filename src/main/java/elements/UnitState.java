/*
 * Holds one character's stats, equipment slots, buff and item inventory, and level-up animation.
 * recalculateStats derives the stats from level and then adds equipment values from
 * GameScene.dataTables. It is rerun by the constructor, gainExperience, evolve and the slot
 * setters, which afterwards refill or clamp hp and mp. buffTable is a 40-row list of [id, amount]
 * rows packed at the front, with id 0 marking free rows; addBuff, removeBuff, the slot queries and
 * the potion lookups all depend on that packing. buffAmounts mirrors the amounts of ids 70, 71, 69
 * and 72.
 */
package elements;

import javax.microedition.lcdui.Graphics;

import tools.Animation;
import ui.game.GameEngine;
import ui.game.GameScene;

/**
 * 角色状态类
 * 角色的基本信息，能力值，技能，Buff，效果动画
 *
 */
public final class UnitState {
	/**
	 * 生命值
	 */
	public int hp					= 0;
	/**
	 * 魔法值
	 */
	public int mp					= 0;
	/**
	 * 攻击力
	 */
	public int attack				= 0;
	/**
	 * 防御力
	 */
	public int defense				= 0;
	/**
	 * 敏捷度
	 */
	public int agility				= 0;
	/**
	 * 体力
	 */
	public int strength				= 0;
	/**
	 * 智力
	 */
	public int intellect			= 0;
	/**
	 * 暴率
	 */
	public int critRate				= 0;
	/**
	 * 等级
	 */
	public int level				= 0;
	/**
	 * 最大生命值
	 */
	public int maxHp				= 0;
	/**
	 * 最大魔法值
	 */
	public int maxMp				= 0;
	/**
	 * 到下一级经验值
	 */
	public int expToNextLevel		= 0;
	/**
	 * 金币
	 */
	public int gold					= 0;
	/**
	 * 击杀数
	 */
	public int kills				= 0;
	/**
	 * 经验值
	 */
	public int expPool				= 0;
	/**
	 * 第一个技能
	 */
	public int skillSlot10			= -1;
	/**
	 * 第二个技能
	 */
	public int skillSlot20			= -1;
	/**
	 * 第三个技能
	 */
	public int skillSlot30			= -1;
	/**
	 * 防卫状态
	 */
	public boolean shielded			= false;
	/**
	 * 升级时的效果动画对象
	 */
	public Animation effect			= null;
	/**
	 * 加点点数
	 */
	public int bonusPoints			= 0;
	/**
	 * 锁定
	 */
	public boolean locked			= false;
	/**
	 * 回合冷却
	 */
	public int cooldown				= 0;
	/**
	 * 攻击力倍数
	 */
	public int attackMultiplier		= 1;
	/**
	 * 速度倍数
	 */
	public int speedMultiplier		= 1;
	/**
	 * 不死状态
	 */
	public boolean invincible		= false;
	/**
	 * 不动
	 */
	public boolean stunned			= false;
	/**
	 * 禁魔
	 */
	public boolean silenced			= false;

	/**
	 * 基础技能恢复所需回合数
	 */
	public final int[] skillCooldowns	= {2,2,2,2,4,2,2,2,2,6};
	public int turnCounter = 0;
	/**
	 * Buff量
	 * [0]~[3] 分别对应 Buff 70、71、69、72
	 */
	public int[] buffAmounts	= {0,0,0,0};
	public int[] eggsSmashed		= {0,0,0,0};
	public int pendingCount		= 0;
	/**
	 * 米币
	 */
	public int coins			= 0;
	/**
	 * 在蛋蛋堂中
	 */
	public boolean arenaMode	= false;
	/**
	 * 尚无存档
	 */
	public boolean newGame		= false;
	/**
	 * Buff表
	 * [0]Buff编号 [1]Buff量
	 */
	public int[][] buffTable	= null;

	/**
	 * 构造函数
	 * @param lv 等级
	 */
	public UnitState(int lv) {
		// The slots are cleared before recalculateStats so no equipment bonus applies. hp and mp
		// start full because the clamp at the end of recalculateStats only lowers them.
		level		= lv;
		skillSlot10	= -1;
		skillSlot20	= -1;
		skillSlot30	= -1;

		recalculateStats();

		hp = maxHp;
		mp = maxMp;

		initBuffTable();
	}

	public final void recalculateStats() {
		// Integer division floors each step. At level 10, strength is 2+10*(80+200)/100 = 30 and
		// defense is 1+10*(40+100)/100 = 15, which gives maxHp 220, attack 60, intellect 30 and
		// maxMp 100.
		strength		= 2 + (10) * (level * 8 + (level * level) * 2) / 100;
		defense			= 1 + (10) * (level * 4 + level * level) / 100;

		maxHp			= 100 + defense * 8;
		maxMp			= 50 + 5 * level;
		attack			= strength * 2;
		intellect		= defense * 2;
		agility			= 1 + (10) * (level * 2 + level * level) / 100;
		// Division binds tighter than the shift, so this is 10*((agility/(level+1))>>1). At level
		// 10, agility is 13, 13/11 = 1 and 1>>1 = 0, so critRate is 0.
		critRate		= 10 * (agility / (level + 1) >> 1);
		// The shift applies to the squared term, and the last term is 0 below level 10 because
		// level/10 is 0 there. Level 1 needs 20; level 10 needs 20+2592+1000 = 3612.
		expToNextLevel	= 20 + ((level - 1) * (level - 1) << 5) + 100 * level * (level / 10);

		// Slot values are table rows 0 to 9 set by setSkillSlot, and -1 means empty.
		if (skillSlot10 != -1) {
			attack		+= GameScene.dataTables.weaponStats[skillSlot10][3];
		}

		if (skillSlot20 != -1) {
			intellect	+= GameScene.dataTables.armorStats[skillSlot20][3];
			maxHp		+= GameScene.dataTables.armorStats[skillSlot20][4];
		}

		// When both slots hold row 8, a flat set bonus is added on top of the table values.
		if (skillSlot10 == 8 && skillSlot20 == 8) {
			attack	+= 300;
			intellect	+= 200;
			maxHp		+= 2000;
		}

		// The slot-30 row scales the totals built so far by percentages, so it also multiplies the
		// weapon, armor and set bonuses. For example, a column value of 20 turns maxHp 220 into
		// 264.
		if (skillSlot30 != -1) {
			maxHp = maxHp * (100 + GameScene.dataTables.accessoryStats[skillSlot30][2]) / 100;
			maxMp = maxMp * (100 + GameScene.dataTables.accessoryStats[skillSlot30][3]) / 100;
			agility = agility * (100 + GameScene.dataTables.accessoryStats[skillSlot30][4]) / 100;
			intellect = intellect * (100 + GameScene.dataTables.accessoryStats[skillSlot30][5]) / 100;
			attack = attack * (100 + GameScene.dataTables.accessoryStats[skillSlot30][6]) / 100;
		}

		// This only clamps downward; callers that want full hp and mp set them afterwards.
		if (maxHp < hp) hp = maxHp;
		if (maxMp < mp) mp = maxMp;
	}

	/**
	 * 角色名，成绩上传时使用
	 */
	public final String getName() {
		return "勇士";
	}

	public final int getRewardScale() {
		// Kills 0 to 9 give 2, 10 to 19 give 4, and 25 gives (2+1)*2 = 6.
		return (kills / 10 + 1) << 1;
	}

	public final void addCooldown(boolean isCrit) {
		cooldown += isCrit ? 60 : 30;
	}

	public final void setAttackMultiplier(boolean enable) {
		attackMultiplier = enable ? 2 : 1;
	}

	public final void setSpeedMultiplier(boolean enable) {
		speedMultiplier = enable ? 2 : 1;
	}

	public final void addGold(int base) {
		// A base of 3 adds 30000.
		gold += base * 10000;
	}

	/**
	 * With levelUp true the level jumps straight to 30. Otherwise it rises by 10, capped at 30, so
	 * 12 becomes 22 and 25 becomes 30. Only this capped path zeroes cooldown entries 3 and 4.
	 */
	public final void evolve(boolean levelUp) {

		if (levelUp) {
			level = 30;
		} else {
			level = (level + 10) <= 30 ? (level + 10) : 30;

			if (level == 30) {
				skillCooldowns[3] = 0;
				skillCooldowns[4] = 0;
			}
		}

		recalculateStats();

		hp = maxHp;
		mp = maxMp;
		expToNextLevel	= 20 + ((level - 1) * (level - 1) << 5) + 100 * level * (level / 10);
	}

	/**
	 * At level 30 no more experience is stored and no level is gained. Only one level is gained
	 * per call, even if the pool covers several.
	 */
	public final boolean gainExperience(int amount) {
		if (level < 30)
			expPool += amount;

		if (level < 30 && expPool >= expToNextLevel) {
			// The surplus carries over. With 25 in the pool at level 1, which needs 20, 5 remains
			// and the level-2 threshold becomes 20+32+0 = 52.
			expPool -= expToNextLevel;
			level++;

			recalculateStats();
			hp = maxHp;
			mp = maxMp;
			expToNextLevel	= 20 + ((level - 1) * (level - 1) << 5) + 100 * level * (level / 10);

			// drawEffect plays this animation and sets effect back to null when it finishes.
			effect = new Animation("/AnmiationBin/skill05", "/AnmiationImg/skill05.png", 0);

			return true;
		}
		return false;
	}

	/**
	 * Requires effect to be non-null. Draws the current frame five times, at vertical offsets from
	 * -15 to +5 around (x, y), then advances one frame. When the sequence wraps to frame 0, it
	 * releases the sheet, clears effect and returns true so the caller can stop drawing it.
	 */
	public final boolean drawEffect(Graphics g, int x, int y) {
		effect.draw(g, x, y);
		effect.draw(g, x, y - 5);
		effect.draw(g, x, y - 10);
		effect.draw(g, x, y - 15);
		effect.draw(g, x, y + 5);

		if (effect.advance()) {
			effect.release();
			effect = null;
			return true;
		}
		return false;
	}

	private void initBuffTable() {
		// 40 rows of [id, amount], where id 0 marks a free row.
		buffTable = new int[40][2];
	}

	/**
	 * Returns true if some row holds this id with at least amount. An amount of 0 or less succeeds
	 * for any id that is present.
	 */
	public final boolean hasBuff(int index, int amount) {
		for (int i = 0; i < buffTable.length; ++i) {
			if (buffTable[i][0] == index && buffTable[i][1] >= amount)
				return true;
		}

		return false;
	}

	public final boolean addBuff(int index, int amount) {
		// Because the rows stay packed, the first row that either already has this id or is free
		// gets used. An existing id therefore accumulates, and a new id takes the first free row.
		// Returns false only when all 40 rows hold other ids.
		for (int i = 0; i < buffTable.length; ++i) {
			if (buffTable[i][0] == index || buffTable[i][0] == 0) {
				buffTable[i][0] = index;
				buffTable[i][1] += amount;

				if (index == 70)		buffAmounts[0] = buffTable[i][1];
				else if (index == 71)	buffAmounts[1] = buffTable[i][1];
				else if (index == 69)	buffAmounts[2] = buffTable[i][1];
				else if (index == 72)	buffAmounts[3] = buffTable[i][1];

				return true;
			}
		}

		return false;
	}

	/**
	 * Lowers the amount, floored at 0, and updates the buffAmounts mirror. When the amount drops
	 * below 1, every later row slides up by one, so the table stays packed for the potion lookups,
	 * which stop at the first free row. Returns false if the id is absent.
	 */
	public final boolean removeBuff(int index, int amount) {
		for (int i = 0; i < buffTable.length; ++i) {
			if (buffTable[i][0] == index) {
				buffTable[i][1] -= amount;
				if (buffTable[i][1] < 0) buffTable[i][1] = 0;

				if (buffTable[i][0] == 70)		buffAmounts[0] = buffTable[i][1];
				else if (buffTable[i][0] == 71)	buffAmounts[1] = buffTable[i][1];
				else if (buffTable[i][0] == 69)	buffAmounts[2] = buffTable[i][1];
				else if (buffTable[i][0] == 72)	buffAmounts[3] = buffTable[i][1];

				if (buffTable[i][1] < 1) {
					for (int j = i + 1; j < buffTable.length; ++j) {
						buffTable[j - 1][0] = buffTable[j][0];
						buffTable[j - 1][1] = buffTable[j][1];
					}
					// The shift leaves the last row free.
					buffTable[39][0] = 0;
					buffTable[39][1] = 0;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Does nothing while GameEngine.isBusy() is true. Otherwise the tens digit picks which slot to
	 * empty (23 empties skillSlot20), and the recompute may lower hp and mp.
	 */
	public final void clearSkillSlot(int slot) {
		if (GameEngine.isBusy()) return;

		if (slot >= 10 && slot < 20) skillSlot10 = -1;
		else if (slot >= 20 && slot < 30) skillSlot20 = -1;
		else if (slot >= 30 && slot < 40) skillSlot30 = -1;

		recalculateStats();
	}

	/**
	 * The tens digit picks the slot and the units digit becomes the table row, so 17 sets
	 * skillSlot10 to 7. Values outside 10 to 39 change nothing but still trigger a recompute.
	 * Unlike clearSkillSlot, this method does not check GameEngine.isBusy().
	 */
	public final void setSkillSlot(int slot) {
		if (slot >= 10 && slot < 20) skillSlot10 = slot % 10;
		else if (slot >= 20 && slot < 30) skillSlot20 = slot % 10;
		else if (slot >= 30 && slot < 40) skillSlot30 = slot % 10;

		recalculateStats();
	}

	/**
	 * Collects the ids 10 to 19 found in buffTable, in table order, and returns null when there
	 * are none.
	 */
	public final int[] getSlot10Skills() {
		int[] temp = new int[40];
		int index = 0;

		for (int i = 0; i < buffTable.length; ++i) {
			if (buffTable[i][0] >= 10 && buffTable[i][0] < 20) {
				temp[index] = buffTable[i][0];
				index++;
			}
		}

		if (index == 0) return null;

		int[] buffs = new int[index];
		for (int i = 0; i < index; ++i) {
			buffs[i] = temp[i];
		}

		return buffs;
	}

	/**
	 * Works like getSlot10Skills but for ids 20 to 29, and returns null while GameEngine.isBusy()
	 * is true.
	 */
	public final int[] getSlot20Skills() {
		if (GameEngine.isBusy()) return null;

		int[] temp = new int[40];
		int index = 0;

		for (int i = 0; i < buffTable.length; ++i) {
			if (buffTable[i][0] >= 20 && buffTable[i][0] < 30) {
				temp[index] = buffTable[i][0];
				index++;
			}
		}

		if (index == 0) return null;

		int[] buffs = new int[index];
		for (int i = 0; i < index; ++i) {
			buffs[i] = temp[i];
		}

		return buffs;
	}

	/**
	 * Works like getSlot20Skills but for ids 30 to 39.
	 */
	public final int[] getSlot30Skills() {
		if (GameEngine.isBusy()) return null;

		int[] temp = new int[40];
		int index = 0;

		for (int i = 0; i < buffTable.length; ++i) {
			if (buffTable[i][0] >= 30 && buffTable[i][0] < 40) {
				temp[index] = buffTable[i][0];
				index++;
			}
		}

		if (index == 0) return null;

		int[] buffs = new int[index];
		for (int i = 0; i < index; ++i) {
			buffs[i] = temp[i];
		}

		return buffs;
	}

	/**
	 * Returns the row index, not the id, of the first row with an id from 40 to 42. Because the
	 * table is packed, it stops at the first free row and returns -1 when nothing matches.
	 */
	public final int findHpPotion() {
		for (int i = 0; i < buffTable.length; ++i) {
			if (buffTable[i][0] == 0)
				return -1;

			if (buffTable[i][0] >= 40 && buffTable[i][0] <= 42)
				return i;
		}

		return -1;
	}

	/**
	 * Works like findHpPotion but for ids 43 to 45.
	 */
	public final int findMpPotion() {
		for (int i = 0; i < buffTable.length; ++i) {
			if (buffTable[i][0] == 0)
				return -1;

			if (buffTable[i][0] >= 43 && buffTable[i][0] <= 45)
				return i;
		}

		return -1;
	}

	/**
	 * buff is an id, not the row index that the find methods return. One unit is removed, and only
	 * if it was present does row buff-40 of potionStats apply: column 2 restores a percent of
	 * maxHp and column 3 restores a flat amount of mp, both capped at their maxima. For example, a
	 * 30 in column 2 with maxHp 220 restores 66 hp.
	 */
	public final void consumeItem(int buff) {
		if (!removeBuff(buff, 1)) return;

		hp += maxHp * GameScene.dataTables.potionStats[buff - 40][2] / 100;
		mp += GameScene.dataTables.potionStats[buff - 40][3];

		if (hp > maxHp) hp = maxHp;
		if (mp > maxMp) mp = maxMp;
	}
}
