/*
 * Runs one enemy: its level-scaled stats, its per-tick behaviour and its drawing. A monster must
 * be given its place and stats with spawn before update runs, because spawn creates homePos.
 * Update is a state machine picked by mode. Modes 0 to 2 wander, chase, attack and respawn; mode 3
 * homes in on the player; mode 4 charges in a straight line and knocks the player back. Each hit
 * goes through rollAttack, which writes the damage into BattleScene's static fields. The Random,
 * the flash image and escapeCount are static, so every monster shares them.
 */
package ui.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameConfig;
import elements.Creature;
import elements.TileMap;
import elements.UnitState;
import tools.Animation;
import tools.DrawUtil;
import tools.ScreenMetrics;

public final class Monster extends Creature {
	/**
	 * Spawn point as {x, y}. In modes 0 to 2 the wander limits are measured from it. It stays null
	 * until spawn and is set back to null by release.
	 */
	public int[] homePos;
	/**
	 * Wander radius around homePos, in pixels. At tileShift 5 it is 3 << 5 = 96.
	 */
	public int sightRange;
	/**
	 * Half-size of the square around the monster that makes it notice the player and switch from
	 * state 0 to 1.
	 */
	public int reach;
	public int closeRange;
	/**
	 * In modes 0 to 2: 0 wander, 1 chase, 2 attack, 3 wait to respawn, 4 held, 5 timed pause back
	 * into 2. State 8, set by pause, matches no branch, so the monster freezes. Modes 3 and 4 use
	 * their own numbers.
	 */
	public int state;
	public int reward;
	public static Random random;
	public int timer;
	/**
	 * Facing: 0 up, 1 down, 2 left, 3 right. Adding 4 gives the matching attack action.
	 */
	public int direction;
	public int hitTimer;
	public int effectFrame;
	public int flashFrame;
	public int effectTicks;
	public int kind;
	public int hp;
	public int attack;
	public int chaseRange;
	public int defense;
	/**
	 * Behaviour set chosen in the constructor: 0 to 2 share the melee machine, 3 is the homing
	 * mover, 4 is the charger.
	 */
	public int mode;
	public int waitTimer;
	public boolean active;
	public int pauseTimer;
	/**
	 * Pixels of sideways drift per tick during a mode-4 charge.
	 */
	public int step;
	public boolean shaking;
	public int shakeIndex;
	public int hitFlash;
	/**
	 * Four-frame horizontal strip that draw plays while hitFlash runs from 1 to 4. It is loaded
	 * once for all monsters.
	 */
	public static Image refreshImage;
	/**
	 * Counts respawns on level 18. It is shared, and each constructor call sets it back to 0.
	 */
	public static int escapeCount;
	/**
	 * Player position and map scroll saved when an attack starts. The attack only goes on while
	 * all four still match.
	 */
	private int lastTargetX;
	private int lastTargetY;
	private int lastOtherX;
	private int lastOtherY;
	private int spawnX;
	private int spawnY;
	public long lastTime;
	/**
	 * State saved by pause and put back by resume.
	 */
	public int savedState;
	/**
	 * Cell drawn by drawEffect. -1 means nothing is drawn.
	 */
	public int frameIndex;

	static {
		Monster.escapeCount = 0;
	}

	public Monster(final int x, final int y, final int mode) {
		super(x, y, 2);
		this.homePos = null;
		this.sightRange = 0;
		this.reach = 0;
		this.closeRange = 0;
		this.state = 0;
		this.reward = 0;
		this.timer = 0;
		this.direction = 0;
		this.hitTimer = 0;
		this.effectFrame = 0;
		this.flashFrame = 0;
		this.effectTicks = 0;
		this.kind = 0;
		this.hp = 0;
		this.attack = 0;
		this.chaseRange = 0;
		this.defense = 0;

		this.waitTimer = 30;
		this.active = false;
		this.pauseTimer = 0;
		this.step = 0;
		this.shaking = false;
		this.shakeIndex = 0;
		this.hitFlash = 0;
		this.lastTargetX = 0;
		this.lastTargetY = 0;
		this.lastOtherX = 0;
		this.lastOtherY = 0;
		this.spawnX = 0;
		this.spawnY = 0;
		this.lastTime = 0L;
		this.frameIndex = -1;
		if (Monster.refreshImage == null) {
			Monster.refreshImage = DrawUtil.loadImage("/game/shuaxin.png");
		}
		if (Monster.random == null) {
			Monster.random = new Random();
		}
		this.mode = mode;
		// Each new monster clears the shared level-18 respawn count for every instance.
		Monster.escapeCount = 0;
		this.setAction(0);
	}

	/**
	 * Reward example at level 3: ((2*2) << 5) + 20 = 148, then 148 / 7 = 21, plus 3 / 11 * 150 =
	 * 0, so 21 before speedMultiplier. For kinds 3, 5 and 7 at level 3: hp 192 + 128 = 320, then
	 * 32 + 50 = 82; attack (48 + 32) / 10 = 8; defense (24 + 8) / 10 = 3. A kind not listed here
	 * keeps zero stats.
	 */
	public final void spawn(final int spawnX, final int spawnY, final int kind) {
		this.spawnX = spawnX;
		this.spawnY = spawnY;
		this.setPosition(spawnX, spawnY);
		this.homePos = new int[] { spawnX, spawnY };
		this.reward = ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 5) + 20;
		this.reward = this.reward / (GameScene.player.level + 4)
				+ GameScene.player.level / 11 * 150;
		this.reward *= GameScene.player.speedMultiplier;
		if ((this.kind = kind) == 3) {
			this.hp = (GameScene.player.level << 6) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 5);
			this.hp = this.hp / 10 + 50 + GameScene.player.level / 5 * 200;
			this.attack = (GameScene.player.level << 4) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 3);
			this.attack /= 10;
			this.defense = (GameScene.player.level << 3) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 1);
			this.defense /= 10;
			this.chaseRange = 200;
			// At tileShift 5 these ranges are 96, 128 and 48 pixels.
			this.sightRange = 3 << ScreenMetrics.tileShift;
			this.reach = 4 << ScreenMetrics.tileShift;
			this.closeRange = (2 << ScreenMetrics.tileShift) - 16;
			// The divisor is 1 at tileShift 5 and 2 at tileShift 4, so the box shrinks on small
			// tiles. Example at tileShift 5: (22, 16, 32, 32) gives bounds -22, -16, 10, 16.
			this.setBounds(22 / (5 - ScreenMetrics.tileShift + 1), 16 / (5 - ScreenMetrics.tileShift + 1), 32 / (5 - ScreenMetrics.tileShift + 1),
					32 / (5 - ScreenMetrics.tileShift + 1));
		} else if (this.kind == 5) {
			this.hp = (GameScene.player.level << 6) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 5);
			this.hp = this.hp / 10 + 50 + GameScene.player.level / 5 * 200;
			this.attack = (GameScene.player.level << 4) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 3);
			this.attack /= 10;
			this.defense = (GameScene.player.level << 3) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 1);
			this.defense /= 10;
			this.chaseRange = 250;
			this.sightRange = 3 << ScreenMetrics.tileShift;
			this.reach = 4 << ScreenMetrics.tileShift;
			this.closeRange = (2 << ScreenMetrics.tileShift) - 16;
			this.setBounds(22 / (5 - ScreenMetrics.tileShift + 1), 20 / (5 - ScreenMetrics.tileShift + 1), 32 / (5 - ScreenMetrics.tileShift + 1),
					32 / (5 - ScreenMetrics.tileShift + 1));
		} else if (this.kind == 7) {
			this.hp = (GameScene.player.level << 6) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 5);
			this.hp = this.hp / 10 + 50 + GameScene.player.level / 5 * 200;
			this.attack = (GameScene.player.level << 4) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 3);
			this.attack /= 10;
			this.defense = (GameScene.player.level << 3) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 1);
			this.defense /= 10;
			this.chaseRange = 200;
			this.sightRange = 3 << ScreenMetrics.tileShift;
			this.reach = 4 << ScreenMetrics.tileShift;
			this.closeRange = (2 << ScreenMetrics.tileShift) - 16;
			this.setBounds(18 / (5 - ScreenMetrics.tileShift + 1), 20 / (5 - ScreenMetrics.tileShift + 1), 32 / (5 - ScreenMetrics.tileShift + 1),
					32 / (5 - ScreenMetrics.tileShift + 1));
		}
		else if (this.kind == 9) {
			// Kinds 9 and 11 use fixed stats that ignore the player level; reset restores only their
			// hp, and recalcStats changes none of them.
			this.hp = 20000;
			this.attack = 400;
			this.chaseRange = 500;
			this.defense = 100;
			this.sightRange = 3 << ScreenMetrics.tileShift;
			this.reach = 4 << ScreenMetrics.tileShift;
			this.closeRange = (2 << ScreenMetrics.tileShift) - 16;
			this.setBounds(20 / (5 - ScreenMetrics.tileShift + 1), 30 / (5 - ScreenMetrics.tileShift + 1), 40 / (5 - ScreenMetrics.tileShift + 1),
					40 / (5 - ScreenMetrics.tileShift + 1));
		}
		else if(this.kind == 11) {
			this.hp = 20000;
			this.attack = 1600;
			this.chaseRange = 300;
			this.defense = 100;
			this.sightRange = 3 << ScreenMetrics.tileShift;
			this.reach = 4 << ScreenMetrics.tileShift;
			this.closeRange = (2 << ScreenMetrics.tileShift) - 16;
			this.setBounds(20 / (5 - ScreenMetrics.tileShift + 1), 30/ (5 - ScreenMetrics.tileShift + 1), 40 / (5 - ScreenMetrics.tileShift + 1),
					40 / (5 - ScreenMetrics.tileShift + 1));
			// When rewardStage is 0, a kind-11 monster starts in state 3 and waits there to
			// respawn.
			if(BattleScene.rewardStage == 0)
			{
				this.state = 3;
			}
		}
	}

	/**
	 * Stores the box relative to posX/posY as left, top, right, bottom. n and n2 are the offsets
	 * from the origin, and n3 and n4 are the width and height.
	 */
	private void setBounds(final int n, final int n2, final int n3, final int n4) {
		this.bounds[0] = -n;
		this.bounds[1] = -n2;
		this.bounds[2] = n3 - n;
		this.bounds[3] = n4 - n2;
	}

	/**
	 * While hitFlash is set, the sprite is not drawn. Instead, one quarter of refreshImage is
	 * clipped, centred on posX with its bottom at posY, and the strip is shifted left by hitFlash
	 * - 1 cells. After four drawn frames it stops.
	 */
	public final void draw(final Graphics graphics, final int x, final int y) {
		if (this.hitFlash > 0) {
			graphics.setClip(this.posX + x - (Monster.refreshImage.getWidth() / 4 >> 1), this.posY + y - Monster.refreshImage.getHeight(),
					Monster.refreshImage.getWidth() / 4, Monster.refreshImage.getHeight());
			graphics.drawImage(Monster.refreshImage, this.posX + x - (Monster.refreshImage.getWidth() / 4 >> 1)
					- (this.hitFlash - 1) * Monster.refreshImage.getWidth() / 4, this.posY + y - Monster.refreshImage.getHeight(),
					0);
			if (++this.hitFlash == 5) {
				this.hitFlash = 0;
			}
		} else {
			this.sprite.setSequence(this.action);
			this.sprite.frameIndex = this.frame;
			this.sprite.draw(graphics, this.posX + x, this.posY + y);
		}
	}

	public final void update(final TileMap map, final Creature player, final Graphics graphics) {
		switch (this.mode) {
		case 0:
		case 1:
		case 2: {
			if (this.state == 0) {
				if (this.timer == 0) {
					// Picks a fresh walk length and direction. If the roll lies in 0..99, dividing
					// by 25 gives one of the four directions.
					this.timer = DrawUtil.randomInt(4, 16);
					this.direction = DrawUtil.randomInt(0, 99) / 25;
					return;
				}
				if (this.timer > 0) {
					--this.timer;
					if (this.direction == 0) {
						// Moves first and tests afterwards: a blocked or out-of-range step is
						// undone by the opposite 2-pixel move, and timer 0 forces a new pick next
						// tick.
						this.move(0, -2);
					}
					else if (this.direction == 1) {
						this.move(0, 2);
					}
					else if (this.direction == 2) {
						this.move(-2, 0);
					}
					else if (this.direction == 3) {
						this.move(2, 0);
					}
					/* step back when the monster left its wander range, touched the player or hit a tile */

					if (this.direction == 0) {
						// The vertical limits are shifted 32 pixels down against homePos, so the
						// wander area is off-centre vertically.
						if (this.posY < this.homePos[1] - this.sightRange + 32
								|| DrawUtil.collides(player, this) || this.hitsTile(map.tiles, 32, 32, 0)) {
							this.move(0, 2);
							this.timer = 0;
						}
						else {
							this.setAction(this.direction);
						}
					}
					else if (this.direction == 1) {
						if (this.posY > this.homePos[1] + this.sightRange + 32 || DrawUtil.collides(player, this)
								|| this.hitsTile(map.tiles, 32, 32, 0)) {
							this.move(0, -2);
							this.timer = 0;
						}
						else {
							this.setAction(this.direction);
						}
					}
					else if (this.direction == 2) {
						if (this.posX < this.homePos[0] - this.sightRange || DrawUtil.collides(player, this)
								|| this.hitsTile(map.tiles, 32, 32, 0)) {
							this.move(2, 0);
							this.timer = 0;
						}
						else {
							this.setAction(this.direction);
						}
					}
					else if (this.direction == 3) {
						if (this.posX > this.homePos[0] + this.sightRange || DrawUtil.collides(player, this)
								|| this.hitsTile(map.tiles, 32, 32, 0)) {
							this.move(-2, 0);
							this.timer = 0;
						}
						else {
							this.setAction(this.direction);
						}
					}
					//Whenever the player is in range, 
					//the monster will take it as reference point  

					if (player.posX >= this.posX - this.reach && player.posX <= this.posX + this.reach
							&& player.posY >= this.posY - this.reach && player.posY <= this.posY + this.reach) {	

						this.state = 1;  //MONSTER HAS FOUND THE PLAYER'S LOCI
						this.timer = 0;
						this.direction = 0;
					}
					return;
				}
			}
			else if (this.state == 1) {
				// The lower edge is tightened by 16 pixels, so the player must be a bit closer
				// below the monster than above it before an attack starts.
				if (this.posX >= player.posX - this.closeRange && this.posX <= player.posX + this.closeRange
						&& this.posY >= player.posY - this.closeRange && this.posY <= player.posY + this.closeRange - 16) {
					if (this.direction == 0) {
						this.setAction(4);
					}
					else if (this.direction == 2) {
						this.setAction(6);
					}
					else if (this.direction == 1) {
						this.setAction(5);
					}
					else if (this.direction == 3) {
						this.setAction(7);
					}
					this.state = 2;
					this.frame = 0;
					this.lastTargetX = player.posX;
					this.lastTargetY = player.posY;
					this.lastOtherX = map.scrollX;
					this.lastOtherY = map.scrollY;
				}
				else {
					// Closes the horizontal gap first and only moves vertically once posX matches,
					// 2 pixels per tick.
					if (player.posX > this.posX) {
						if (this.direction != 3) {
							this.setAction(this.direction = 3);
						}
						this.move(2, 0);
					}
					else if (player.posX < this.posX) {
						if (this.direction != 2) {
							this.setAction(this.direction = 2);
						}
						this.move(-2, 0);
					}
					else if (player.posY < this.posY) {
						if (this.direction != 0) {
							this.setAction(this.direction = 0);
						}
						this.move(0, -2);
					}
					else if (player.posY > this.posY) {
						if (this.direction != 1) {
							this.setAction(this.direction = 1);
						}

						this.move(0, 2);
					}
				}

				// Undoes the last chase step if it entered a solid tile.
				if (this.hitsTile(map.tiles, 32, 32, 0)) {
					switch (this.direction) {
					case 0: {
						this.move(0, 2);
						break;
					}
					case 1: {
						this.move(0, -2);
						break;
					}
					case 2: {
						this.move(2, 0);
						break;
					}
					case 3: {
						this.move(-2, 0);
						break;
					}
					}
				}
			}
			else if (this.state == 2) {
				// Any player move, map scroll or negative hero hp cancels the attack and sends the
				// monster back to chasing.
				if (this.lastTargetX == player.posX && this.lastTargetY == player.posY && this.lastOtherX == map.scrollX
						&& this.lastOtherY == map.scrollY && GameScene.player.hp >= 0) {
					final int n = player.posX - 16;
					final int n2 = player.posY - 16;
					final int n3 = this.posX - 10;
					final int n4 = this.posY - 10;
					// Faces along the larger axis gap. The -16 and -10 offsets compare points near
					// the sprite centres, not the origins.
					if (Math.abs(n - n3) > Math.abs(n2 - n4)) {
						if (player.posX > this.posX) {
							if (this.direction != 3) {
								this.direction = 3;
								this.setAction(7);
							}
						}
						else if (player.posX < this.posX && this.direction != 2) {
							this.direction = 2;
							this.setAction(6);
						}
					}
					else if (player.posY < this.posY) {
						if (this.direction != 0) {
							this.direction = 0;
							this.setAction(4);
						}
					}
					else if (player.posY > this.posY && this.direction != 1) {
						this.direction = 1;
						this.setAction(5);
					}
				}
				else {
					this.state = 1;
					// Attack actions 4 to 7 map back to walk actions 0 to 3 by subtracting 4.
					this.setAction(this.action - 4);
					this.frame = 0;
				}
				// Damage lands once per swing, on the second-to-last frame of the attack sequence;
				// kind 7 uses frame 2 instead. Kinds 9 and 11 never reach this damage code.
				if (this.kind == 3) {
					if (this.action > 3 && this.action < 8
							&& this.frame == this.sprite.sheet.sequenceIndices[this.action].length - 2) {
						BattleScene.showDamage = true;
						BattleScene.damageValue = rollAttack(this, GameScene.player);
						BattleScene.damageTick = 0;
					}
				}
				else if (this.kind == 5) {
					if (this.action > 3 && this.action < 8
							&& this.frame == this.sprite.sheet.sequenceIndices[this.action].length - 2) {
						BattleScene.showDamage = true;
						BattleScene.damageValue = rollAttack(this, GameScene.player);
						BattleScene.damageTick = 0;
					}
				}
				else if (this.kind == 7) {
					if (this.action > 3 && this.action < 8 && this.frame == 2) {
						BattleScene.showDamage = true;
						BattleScene.damageValue = rollAttack(this, GameScene.player);
						BattleScene.damageTick = 0;
					}
				}
			}
			else if (this.state == 3) {
				// respawn at the spawn point once the player is far enough away
				if (GameConfig.levelCount != 0) {
					// Respawn needs more than 5 seconds since lastTime and the spawn point outside
					// a 60-pixel square around the player. The divisor is 1 at tileShift 5 and 2 at
					// tileShift 4, as in setBounds.
					if (TimeUtil.now() - this.lastTime > 5000L
							&& (this.spawnX < player.posX - 60 / (5 - ScreenMetrics.tileShift + 1)
									|| this.spawnX > player.posX + 60 / (5 - ScreenMetrics.tileShift + 1)
									|| this.spawnY < player.posY - 60 / (5 - ScreenMetrics.tileShift + 1)
									|| this.spawnY > player.posY + 60 / (5 - ScreenMetrics.tileShift + 1))) {
						// On level 18 the count allows 21 respawns (0 through 20) and then stops.
						// On other levels only kinds 7 and below come back.
						if (GameConfig.levelCount == 18 && Monster.escapeCount > 20) {
							return;
						}
						if (GameConfig.levelCount == 18) {
							this.reset();
							++Monster.escapeCount;
							return;
						}
						if (this.kind <= 7) {
							this.reset();
							return;
						}
					}
				}
			}
			else {
				if (this.state == 4) {
					//定住
					return;
				}
				if (this.state == 5) {
					--this.pauseTimer;
					if (this.pauseTimer == 0) {
						this.state = 2;
						// Resumes the attack with the attack action that matches the current
						// facing (action % 4).
						this.action = 4 + this.action % 4;
						this.frame = 0;
						return;
					}
				}
			}
			break;
		}
		case 3: {
			switch (this.state) {
			case 0: {
				// Mode 3 cycles between waiting 30 ticks and homing in for 100 ticks.
				--this.waitTimer;
				if (this.waitTimer == 0) {
					this.state = 1;
					this.action = 1;
					this.waitTimer = 100;
				}
				break;
			}
			case 1: {
				// Steps 6 pixels on each axis toward the player, so the path runs diagonally until
				// one axis lines up.
				if (this.posX > player.posX) {
					this.posX -= 6;
				}
				else if (this.posX < player.posX) {
					this.posX += 6;
				}
				if (this.posY > player.posY) {
					this.posY -= 6;
				}
				else if (this.posY < player.posY) {
					this.posY += 6;
				}
				final int n6;
				// Hits when the Manhattan distance is under 20. Example: dx 12 and dy 6 give 18,
				// and 18 squared is 324, below 400. Damage repeats on every tick it stays that
				// close.
				if ((n6 = Math.abs(this.posX - player.posX) + Math.abs(this.posY - player.posY)) * n6 < 400) {
					BattleScene.showDamage = true;
					BattleScene.damageValue = rollAttack(this, GameScene.player);
					// The extra random cut can push damage to zero or below; the fallback keeps it
					// between 1 and 5, or 0 when the hero dodged.
					BattleScene.damageValue -= (Monster.random.nextInt() >>> 1)
							% (GameScene.player.level + 3);
					if (BattleScene.damageValue < 1) {
						BattleScene.damageValue = GameScene.player.locked ? 0 : DrawUtil.randomInt(1, 5);
					}
					BattleScene.damageTick = 0;
				}
				--this.waitTimer;
				if (this.waitTimer == 0) {
					this.state = 0;
					this.action = 0;
					this.waitTimer = 30;
					final int n7 = player.posX + player.bounds[0] + 0;
					final int n8 = player.posY + player.bounds[1] + 0;
					final int n9 = player.posX + player.bounds[2] - 0;
					final int n10 = player.posY + player.bounds[3] - 0;
					final int n11 = this.posX + this.bounds[0] + 0;
					final int n12 = this.posY + this.bounds[1] + 0;
					final int n13 = this.posX + this.bounds[2] - 0;
					final int n14 = this.posY + this.bounds[3] - 0;
					if (DrawUtil.quadsIntersect(n7, n8, n9, n8, n7, n10, n9, n10, n11, n12, n13, n12, n11, n14, n13, n14)) {
						// The left side is half the map height in pixels. If the monster ends its
						// run overlapping the player in the upper half, it jumps 30 pixels below
						// the player; otherwise it jumps 30 pixels above.
						if (this.posY <= map.tiles.length << ScreenMetrics.tileShift >> 1) {
							this.posY = player.posY + 30;
						}
						else {
							this.posY = player.posY - 30;
						}
					}
				}
				break;
			}
			}
			break;
		}
		case 4: {
			switch (this.state) {
			case 0: {
				// Mode 4 runs as idle 30 ticks, wind-up 10 ticks, then the charge, then a 30-tick
				// recovery in state 4.
				--this.waitTimer;
				if (this.waitTimer == 0) {
					this.waitTimer = 10;
					this.state = 1;
					this.setAction(1);
				}
				break;
			}
			case 1: {
				--this.waitTimer;
				if (this.waitTimer == 0) {
					this.waitTimer = 30;
					this.state = 2;
					// Charges along the larger axis. Actions 2 and 3 go up and down, and 4 and 5
					// go left and right. A tenth of the other gap becomes sideways drift: dx -100
					// and dy 30 give action 4 and step 3, so each tick moves (-10, 3).
					final int n15 = player.posX - this.posX;
					final int n16 = player.posY - this.posY;
					if (Math.abs(n15) > Math.abs(n16)) {
						if (n15 < 0) {
							this.setAction(4);
						}
						else {
							this.setAction(5);
						}
						this.step = n16 / 10;
					}
					else {
						if (n16 < 0) {
							this.setAction(2);
						}
						else {
							this.setAction(3);
						}
						this.step = n15 / 10;
					}
				}
				break;
			}
			case 2: {
				// Subtracting 2 and taking the remainder turns actions 2 to 5 into 0 up, 1 down, 2
				// left and 3 right. The stun actions 6 to 9 map to the same index, so later code
				// keeps the charge axis.
				switch ((this.action - 2) % 4) {
				case 0: {
					this.move(this.step, -10);
					break;
				}
				case 1: {
					this.move(this.step, 10);
					break;
				}
				case 2: {
					this.move(-10, this.step);
					break;
				}
				case 3: {
					this.move(10, this.step);
					break;
				}
				}
				if (this.hitsTile(map.tiles, 32, 32, 0)) {
					switch ((this.action - 2) % 4) {
					case 0: {
						this.move(-this.step, 10);
						break;
					}
					case 1: {
						this.move(-this.step, -10);
						break;
					}
					case 2: {
						this.move(10, -this.step);
						break;
					}
					case 3: {
						this.move(-10, -this.step);
						break;
					}
					}
					this.waitTimer = 30;
					this.state = 4;
					// Hitting a wall ends the charge in state 4 with a screen shake, waits 30
					// ticks, then uses a defense of 500.
					this.setAction((this.action - 2) % 4 + 6);
					this.shaking = true;
					this.shakeIndex = 0;
					// Defense drops to 20 for the recovery window and only returns to 500 when
					// state 4 ends.
					this.defense = 20;
					return;
				}
				else {
					final int n17 = player.posX + player.bounds[0] + 0;
					final int n18 = player.posY + player.bounds[1] + 0;
					final int n19 = player.posX + player.bounds[2] - 0;
					final int n20 = player.posY + player.bounds[3] - 0;
					final int n21 = this.posX + this.bounds[0] + 0;
					final int n22 = this.posY + this.bounds[1] + 0;
					final int n23 = this.posX + this.bounds[2] - 0;
					final int n24 = this.posY + this.bounds[3] - 0;
					if (DrawUtil.quadsIntersect(n17, n18, n19, n18, n17, n20, n19, n20, n21, n22, n23, n22, n21, n24, n23, n24)) {
						switch ((this.action - 2) % 4) {
						case 0: {
							this.move(-this.step, 10);
							break;
						}
						case 1: {
							this.move(-this.step, -10);
							break;
						}
						case 2: {
							this.move(10, -this.step);
							break;
						}
						case 3: {
							this.move(-10, -this.step);
							break;
						}
						}
						this.waitTimer = 30;
						this.state = 4;
						// Picks the player action whose % 4 drives the knockback step below in the
						// same direction as the charge. Example: a charge going up sets action 5,
						// which gives 1 and a move of (0, -20).
						switch ((this.action - 2) % 4) {
						case 0: {
							player.setAction(5);
							break;
						}
						case 1: {
							player.setAction(4);
							break;
						}
						case 2: {
							player.setAction(7);
							break;
						}
						case 3: {
							player.setAction(6);
							break;
						}
						}
						this.setAction((this.action - 2) % 4 + 6);
						// While inputLocked is set, the code below pushes the player 20 pixels per
						// tick until the player hits a tile.
						BattleScene.inputLocked = true;
						this.defense = 20;
						return;
					}
				}
				break;
			}
			case 4: {
				--this.waitTimer;
				if (this.waitTimer == 0) {
					this.waitTimer = 30;
					this.state = 0;
					this.setAction(0);
					this.defense = 500;
				}
				break;
			}
			}
			int n25 = 0;
			if (this.shaking) {
				// Shake offsets shrink and alternate in sign. They are used for shakeIndex 0 to 6;
				// shaking ends when the index reaches 7.
				switch (this.shakeIndex) {
				case 0: {
					n25 = -10;
					break;
				}
				case 1: {
					n25 = 18;
					break;
				}
				case 2: {
					n25 = -14;
					break;
				}
				case 3: {
					n25 = 10;
					break;
				}
				case 4: {
					n25 = -6;
					break;
				}
				case 5: {
					n25 = 3;
					break;
				}
				case 6: {
					n25 = -1;
					break;
				}
				case 7: {
					n25 = 0;
					break;
				}
				}
				++this.shakeIndex;
				if (this.shakeIndex == 7) {
					this.shaking = false;
				}
			}
			// A vertical charge shakes the camera on Y and a horizontal one on X. When not
			// shaking, this writes 0 and clears the offset.
			if ((this.action - 2) % 4 / 2 == 0) {
				BattleScene.cameraY = n25;
			}
			else {
				BattleScene.cameraX = n25;
			}
			if (BattleScene.inputLocked) {
				// Advances the knocked-back player's animation by one frame through its sprite.
				player.sprite.frameIndex = player.frame;
				player.sprite.advance();
				player.frame = player.sprite.frameIndex;
				switch (player.action % 4) {
				case 0: {
					player.move(0, 20);
					break;
				}
				case 1: {
					player.move(0, -20);
					break;
				}
				case 2: {
					player.move(20, 0);
					break;
				}
				case 3: {
					player.move(-20, 0);
					break;
				}
				}
				final int[] array = player.checkCollision(map.tiles, 0);
				// A non-zero collision result means the push entered a wall. The push is undone,
				// the camera shakes, input is unlocked and the wall impact does the damage.
				if (array[0] != 0 || array[1] != 0) {
					switch (player.action % 4) {
					case 0: {
						player.move(0, -20);
						break;
					}
					case 1: {
						player.move(0, 20);
						break;
					}
					case 2: {
						player.move(-20, 0);
						break;
					}
					case 3: {
						player.move(20, 0);
						break;
					}
					}
					this.shaking = true;
					this.shakeIndex = 0;
					BattleScene.inputLocked = false;
					BattleScene.showDamage = true;
					BattleScene.damageTick = 0;
					BattleScene.damageValue = rollAttack(this, GameScene.player);
					return;
				}
				int[] screenPos = null;
				// Scrolls the map 20 pixels with the push only while the player is past the screen
				// centre in the push direction, so the view follows the player.
				switch (player.action % 4) {
				case 0: {
					screenPos = map.toScreenPosition(player.posX, player.posY);
					if (screenPos[1] > ScreenMetrics.centerY) {
						map.scroll(0, -20, graphics);
						return;
					}
					break;
				}
				case 1: {
					screenPos = map.toScreenPosition(player.posX, player.posY);
					if (screenPos[1] < ScreenMetrics.centerY) {
						map.scroll(0, 20, graphics);
						return;
					}
					break;
				}
				case 2: {
					screenPos = map.toScreenPosition(player.posX, player.posY);
					if (screenPos[0] > ScreenMetrics.centerX) {
						map.scroll(-20, 0, graphics);
						return;
					}
					break;
				}
				case 3: {
					screenPos = map.toScreenPosition(player.posX, player.posY);
					if (screenPos[0] < ScreenMetrics.centerX) {
						map.scroll(20, 0, graphics);
					}
					break;
				}
				}
				break;
			}
			break;
		}
		}
	}

	/**
	 * Also clears, then possibly sets, the player's bonusPoints and locked flags, which later code
	 * reads to tell a miss from a hit.
	 */
	private static int rollAttack(final Monster monster, final UnitState unitState) {
		unitState.bonusPoints = 0;
		unitState.locked = false;
		// Example: attack 8 and intellect 6 give ((16 - 6) >> 1) + 20 = 25.
		int n = ((monster.attack << 1) - unitState.intellect >> 1) + 20;
		// The chance to double is chaseRange / 10 percent: 20% at 200, 25% at 250, 50% at 500. The
		// unsigned shift keeps each roll non-negative before the remainder.
		if ((Monster.random.nextInt() >>> 1) % 100 < monster.chaseRange / 10) {
			n *= 2;
		}
		// A roll below critRate is a dodge: the return is 0 and the player state is flagged, so
		// the hit shows as a miss.
		if ((Monster.random.nextInt() >>> 1) % 100 < unitState.critRate) {
			unitState.bonusPoints = 1;
			unitState.locked = true;
			return 0;
		}
		// Takes off 0 to level + 2. If the result is 0 or less, it is replaced by a roll from 0 to
		// 7.
		if ((n -= (Monster.random.nextInt() >>> 1) % (GameScene.player.level + 3)) <= 0) {
			n = ((Monster.random.nextInt() >>> 1) & 0x7);
		}
		return n;
	}

	/**
	 * Update has no branch for state 8, so a paused monster neither moves nor attacks until
	 * resume.
	 */
	public final void pause() {
		this.savedState = this.state;
		this.state = 8;
	}

	public final void resume() {
		this.state = this.savedState;
	}

	/**
	 * Puts the monster back at its spawn point, re-derives reward, and re-derives stats for the
	 * current player level like spawn does. Kinds above 7 only get hp 20000 back. It writes into
	 * homePos, so spawn must have run first.
	 */
	public final void reset() {
		
		this.setPosition(this.spawnX, this.spawnY);
		this.homePos[0] = this.spawnX;
		this.homePos[1] = this.spawnY;
		this.reward = ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 5) + 20;
		this.reward = this.reward / (GameScene.player.level + 4) + GameScene.player.level / 11 * 150;
		this.reward *= GameScene.player.speedMultiplier;
		
		
		if (this.kind == 3 || this.kind == 7) {
			this.hp = (GameScene.player.level << 6) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 5);
			this.hp = this.hp / 10 + 50 + GameScene.player.level / 5 * 200;
			this.attack = (GameScene.player.level << 4) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 3);
			this.attack /= 10;
			this.defense = (GameScene.player.level << 3) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 1);
			this.defense /= 10;
			this.chaseRange = 200;
		}
		else if (this.kind == 5) {
			this.hp = (GameScene.player.level << 6) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 5);
			this.hp = this.hp / 10 + 50 + GameScene.player.level / 5 * 200;
			this.attack = (GameScene.player.level << 4) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 3);
			this.attack /= 10;
			this.defense = (GameScene.player.level << 3) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 1);
			this.defense /= 10;
			this.chaseRange = 250;
		}
		else if (this.kind > 7) {
			this.hp = 20000;
		}
		this.state = 0;
		this.frame = 0;
		this.timer = 0;
	}

	/**
	 * Clears the behaviour state like reset does, so any chase or attack in progress is dropped.
	 */
	public final void recalcStats() {
		this.reward = ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 5) + 20;
		this.reward = this.reward / (GameScene.player.level + 4) + GameScene.player.level / 11 * 150;
		this.reward *= GameScene.player.speedMultiplier;
		// Unlike reset, hp is not recalculated here, only reward and attack stats.
		if (this.kind == 3 || this.kind == 7) {
			this.attack = (GameScene.player.level << 4) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 3);
			this.attack /= 10;
			this.defense = (GameScene.player.level << 3) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 1);
			this.defense /= 10;
			this.chaseRange = 200;
		}
		else if (this.kind == 5) {
			this.attack = (GameScene.player.level << 4) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 3);
			this.attack /= 10;
			this.defense = (GameScene.player.level << 3) + ((GameScene.player.level - 1) * (GameScene.player.level - 1) << 1);
			this.defense /= 10;
			this.chaseRange = 250;
		}
		this.state = 0;
		this.frame = 0;
		this.timer = 0;
	}

	public final void drawEffect(final Graphics graphics, final Image image, final int n, final int n2) {
		if (TimeUtil.shouldSkipDraw()) {
			return;
		}
		
		// Draws one 40 by 28 cell of the given sheet at (n, n2).
		if (this.frameIndex > -1) {
			DrawUtil.drawImageCell(graphics, image, this.frameIndex, 40, 28, n, n2);
		}
	}

	public final void drawFrame(final Graphics graphics, final Image image) {
		// Shows hitTimer as a number for three calls. The first call jumps effectFrame to 6, the
		// second sets effectTicks to 1, and the third clears all three fields. At frame 6 the
		// number sits 12 pixels left and 6 pixels higher than at frame 0.
		if (this.hitTimer > 0) {
			DrawUtil.drawNumber(graphics, image, 13, 13, this.posX + 30 - (this.effectFrame << 1),
					this.posY - 16 - this.effectFrame, this.hitTimer);
			if (this.effectFrame < 6) {
				this.effectFrame = 6;
				return;
			}
			if (this.effectFrame == 6 && this.effectTicks++ == 1) {
				this.effectFrame = 0;
				this.hitTimer = 0;
				this.effectTicks = 0;
			}
			return;
		}
		else if (this.flashFrame > 0) {
			// Anchor 17 is HCENTER | TOP. The miss image rises 4 pixels and moves 2 pixels left
			// per frame, is drawn for flashFrame 1 to 3, and then clears active.
			graphics.drawImage(BattleScene.missImage, this.posX - (this.flashFrame << 1),
					this.posY - 16 - (5 - ScreenMetrics.tileShift + 1) - (this.flashFrame << 2), 17);
			++this.flashFrame;
			if (this.flashFrame == 4) {
				this.active = false;
				this.flashFrame = 0;
			}
		}
	}

	/**
	 * Converts the bounds box to tile rows and columns. Any edge past the map counts as blocked,
	 * as does any covered cell whose value is not n3; callers pass 0 as the free value.
	 */
	private boolean hitsTile(final byte[][] array, final int n, final int n2, final int n3) {
		final int n4 = (this.posY + this.bounds[1] + 0) / n2;
		final int n5 = (this.posY + this.bounds[3] - 0) / n2;
		final int n6 = (this.posX + this.bounds[0] + 0) / n;
		final int n7 = (this.posX + this.bounds[2] - 0) / n;
		if (n4 < 0) {
			return true;
		}
		if (n5 >= array.length) {
			return true;
		}
		if (n6 < 0 || n7 >= array[0].length) {
			return true;
		}
		int n8 = n4;
		while (n8 <= n5) {
			int n9 = n6;
			while (n9 <= n7) {
				if (array[n8][n9] != n3) {
					return true;
				}
				++n9;
			}
			++n8;
		}
		return false;
	}

	/**
	 * After this, homePos is null, so reset or a mode 0 to 2 wander step on this monster would
	 * fail.
	 */
	public final void release() {
		if (TimeUtil.shouldSkipRelease()) {
			return;
		}
		
		this.sprite.release();
		this.homePos = null;
	}

}
