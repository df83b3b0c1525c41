/*
 * Plays scripted dialogs read from a data stream. load stores each script as a Vector of lines in
 * a shared table, keyed by its byte id as a decimal string. show picks a script, and runCommands
 * walks it: entries with '#' are text lines whose number before the '#' picks a portrait, and any
 * other entry is a command run in sequence until the next text line. render draws the portrait, a
 * bottom strip and the current text each frame, then sets the static ready flag. update advances
 * the script on player input and returns true when the dialog should close.
 */
package dialog;

import elements.Element;
import elements.Cell;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.DrawUtil;
import tools.ScreenMetrics;

import ui.game.BattleScene;
import ui.game.GameEngine;
import ui.game.GameMenu;
import ui.game.GameScene;
import ui.game.GameScreen;

public final class DialogPlayer {
	/**
	 * Position in entries of the current line or command; advanced by update and by the command
	 * loop in runCommands.
	 */
	public int entryIndex = 0;
	private int entryCount = 0;
	public int imageId = 0;
	public int lastImageId = 0;
	public Image portrait;
	private int textWidth = 0;
	/**
	 * Flipped on every shown line; in anchor mode 1 it alternates the bubble between top and
	 * bottom, in mode 2 its x position.
	 */
	private boolean atTop = false;
	/**
	 * Result of drawText in the last render; update moves to the next entry only when it is true,
	 * and otherwise reveals the whole line.
	 */
	public boolean lineDone = false;
	private int anchorX = 0;
	private int anchorY = 0;
	private int maxWidth = 0;
	private int textHeight = 0;
	private int bubbleX = 0;
	private int bubbleY = 0;
	private int boxWidth = 0;
	private int boxHeight = 0;
	private GameCanvas textRenderer = null;
	private Vector entries = null;
	private int colorStyle = 0;
	private int boxStyle = 0;
	private int anchorMode = 0;
	private Image edgeImage = null;
	private GameScreen hud = null;
	/**
	 * Static gate shared by all players: cleared when a new text line starts and set at the end of
	 * render, so update ignores input until that line has been drawn once.
	 */
	public static boolean ready = false;
	boolean waiting;
	/**
	 * Counts renders while waiting is set; update resets it to 0.
	 */
	int frameCount = 0;
	public boolean translating = false;
	public int translateX = 0, translateY = 0;
	/**
	 * Script table filled by load, keyed by the dialog id byte as a decimal string, for example
	 * byte 7 gives "7".
	 */
	private static Hashtable dialogs = null;
	/**
	 * Accept or complete notice set by the Change command; it is only written here.
	 */
	public static String pendingMessage = null;
	public boolean shopRequested = false;

	public DialogPlayer(int boxStyle, int anchorMode, int colorStyle, GameScreen hud) {
		this.boxStyle = boxStyle;
		this.anchorMode = anchorMode;
		this.colorStyle = colorStyle;
		this.textRenderer = new GameCanvas(DrawUtil.font);
		this.edgeImage = DrawUtil.loadImage("/game/dialogui.png");
		this.edgeImage.getHeight();
		this.hud = hud;
	}

	public final synchronized void show(String key, int x, int y, int width, int height) {
		ready = false;
		this.anchorX = x;
		// Leaves a 20 px margin; with width 240 and textWidth 0, layoutBubble gives boxWidth 240 -
		// 20 - 0 - 4 = 216.
		this.maxWidth = width - 20;
		this.anchorY = y;
		this.textHeight = height;
		// The key must exist in the table, or entries is null and the size call below throws.
		this.entries = (Vector) dialogs.get(key);
		this.entryIndex = 0;
		this.entryCount = this.entries.size();
		this.textWidth = 0;
		this.atTop = false;
		// Leading commands run first; only if a text line follows is a bubble laid out and text
		// set.
		if (this.runCommands()) {
			this.showEntry();
		}
	}

	public final synchronized void render(Graphics g) {
		if (GameEngine.isPaused())
			return;

		// The caller's clip is saved here and restored at the end, because the strip drawing below
		// narrows it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);

		// Portrait 0 means none; any other id loads "/dialog/dialog<id>.png" once and reloads only
		// when the id changes.
		if (this.imageId != 0) {
			if (this.portrait == null) {
				this.lastImageId = this.imageId;
				this.portrait = DrawUtil.loadImage("/dialog/dialog"
						+ this.imageId + ".png");
			} else if (this.imageId != this.lastImageId) {
				this.lastImageId = this.imageId;
				// Dropping the old image before System.gc lets it be collected before the new one
				// is loaded.
				this.portrait = null;
				System.gc();
				this.portrait = DrawUtil.loadImage("/dialog/dialog"
						+ this.imageId + ".png");
			}

			// Anchored to the right edge, with its bottom 50 px above the screen bottom.
			g.drawImage(this.portrait, ScreenMetrics.width - this.portrait.getWidth(), ScreenMetrics.height - 50
					- this.portrait.getHeight(), 0);
		}

		// Each 16 px middle column is clipped to 16 px and the image is drawn 16 px left of it, so
		// the image's second 16 px slice repeats; at x = 32 the image starts at 16 and its columns
		// 16 to 31 show.
		for (int frames = 16; frames < ScreenMetrics.width - 16; frames += 16) {
			g.setClip(frames, ScreenMetrics.height - this.edgeImage.getHeight(), 16,
					this.edgeImage.getHeight());
			g.drawImage(this.edgeImage, frames - 16, ScreenMetrics.height - this.edgeImage.getHeight(),
					0);
		}

		// Left cap shows image columns 0 to 15.
		g.setClip(0, ScreenMetrics.height - this.edgeImage.getHeight(), 16, this.edgeImage.getHeight());
		g.drawImage(this.edgeImage, 0, ScreenMetrics.height - this.edgeImage.getHeight(), 0);
		g.setClip(ScreenMetrics.width - 16, ScreenMetrics.height - this.edgeImage.getHeight(), 16,
				this.edgeImage.getHeight());
		// Right cap: drawing at width - 48 with the clip at width - 16 shows image columns 32 to
		// 47.
		g.drawImage(this.edgeImage, ScreenMetrics.width - 48, ScreenMetrics.height - this.edgeImage.getHeight(),
				0);
		g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
		this.lineDone = this.textRenderer.drawText(g, this.imageId, this.frameCount);

		if (this.waiting)
			++this.frameCount;

		// The equality test sends key -5 to the hud once per wait, on the sixth render after
		// update set waiting.
		if (this.frameCount == 6)
			this.hud.handleKey(-5);

		g.setClip(clipX, clipY, clipWidth, clipHeight);

		ready = true;
	}

	/**
	 * Two calls make one step: the first sets waiting and returns false; the next clears it and
	 * either reveals the rest of the line or advances. Returns true when the script runs out or
	 * runCommands stops with shopRequested set.
	 */
	public final synchronized boolean update() {
		if (!ready)
			return false;

		if (this.waiting) {
			this.waiting = false;
			this.frameCount = 0;

			if (this.lineDone) {
				this.lineDone = false;
				++this.entryIndex;

				// End of script: the portrait is freed and both ids reset to 0, so the next dialog
				// loads its portrait again.
				if (this.entryIndex >= this.entryCount) {
					if (this.portrait != null) {
						this.portrait = null;
						this.lastImageId = 0;
						this.imageId = 0;
						System.gc();
					}

					return true;
				}

				// A false result without shopRequested means a Get, Give, Box or Dark command
				// stopped the loop; entryIndex stays on that command with waiting set, so a later
				// update steps past it.
				if (this.runCommands()) {
					this.showEntry();
				} else if (this.shopRequested) {
					this.shopRequested = false;
					return true;
				}
			} else {
				this.textRenderer.showAll();
			}
		} else {
			this.waiting = true;
		}

		return false;
	}

	// Entries containing '#' are text lines ("image#text"); all others are commands like "Name(args)".
	private synchronized boolean runCommands() {
		String entry;
		String command;
		// A text line needs no command run; only its portrait id is recorded.
		if ((entry = (String) this.entries.elementAt(this.entryIndex)).indexOf('#') != -1) {
			this.imageId = Integer.parseInt(entry.substring(0, entry.indexOf('#')));
			return true;
		}

		do {
			// Set on every command so update can act at once without a render.
			ready = true;
			this.waiting = true;
			command = entry.substring(0, entry.indexOf('('));
			String text;
			int id;
			// Change(n,s): n is both the mission scene key and a 1-based index into questIndex;
			// state 1 marks that quest active with an accept notice, state 2 clears it with a
			// complete notice, and -1 in questIndex skips both.
			if (command.equals("Change")) {
				text = entry.substring(entry.indexOf('(') + 1, entry.indexOf(','));
				Cell missionEntry = (Cell) GameScene.mission.scenes.get(text);
				missionEntry.state = Integer.parseInt(entry.substring(entry.indexOf(',') + 1, entry.indexOf(')')));

				if (GameMenu.questIndex[Integer.parseInt(text) - 1] != -1) {
					if (missionEntry.state == 1) {
						pendingMessage = "接受[" + GameMenu.questNames[GameMenu.questIndex[Integer.parseInt(text) - 1]][0]
								+ "]" + "任务";
						GameMenu.questActive[GameMenu.questIndex[Integer.parseInt(text) - 1]] = true;
					} else if (missionEntry.state == 2) {
						pendingMessage = "完成[" + GameMenu.questNames[GameMenu.questIndex[Integer.parseInt(text) - 1]][0]
								+ "]" + "任务";
						GameMenu.questActive[GameMenu.questIndex[Integer.parseInt(text) - 1]] = false;
					}
				}
			} else if (command.equals("Get")) {
				// Get(id,amount): 1, 2 and 3 give gold, experience and coins; ids 10 to 49 pick
				// the weapon, armor, accessory or potion table by tens digit and the name by ones
				// digit (23 gives armorNames[3]); 50 and above index itemNames by id - 50 (57
				// gives itemNames[7]).
				id = Integer.parseInt(entry.substring(entry.indexOf('(') + 1, entry.indexOf(',')));
				int amount = Integer.parseInt(entry.substring(entry.indexOf(',') + 1, entry.indexOf(')')));
				this.hud.bannerText = null;
				if (id == 1) {
					this.hud.bannerText = "得到" + amount + "塔露币";
					GameScene.player.gold += amount;
				} else if (id == 2) {
					this.hud.bannerText = "得到" + amount + "经验";
					GameScene.player.gainExperience(amount);
				} else if (id == 3) {
					GameScene.player.coins += amount;
					this.hud.bannerText = "得到" + amount + "米币";
				} else if (id / 10 == 1) {
					text = GameScene.dataTables.weaponNames[id % 10];
					this.hud.bannerText = "得到" + text + "x" + amount;
					GameScene.player.addBuff(id, amount);
				} else if (id / 10 == 2) {
					text = GameScene.dataTables.armorNames[id % 10];
					this.hud.bannerText = "得到" + text + "x" + amount;
					GameScene.player.addBuff(id, amount);
				} else if (id / 10 == 3) {
					text = GameScene.dataTables.accessoryNames[id % 10];
					this.hud.bannerText = "得到" + text + "x" + amount;
					GameScene.player.addBuff(id, amount);
				} else if (id / 10 == 4) {
					text = GameScene.dataTables.potionNames[id % 10];
					this.hud.bannerText = "得到" + text + "x" + amount;
					GameScene.player.addBuff(id, amount);
				} else if (id / 10 > 4) {
					text = GameScene.dataTables.itemNames[id - 50];
					this.hud.bannerText = "得到" + text + "x" + amount;
					GameScene.player.addBuff(id, amount);
				}

				// Ids that match no branch, such as 0 or 4 to 9, leave bannerText null and no
				// banner shows.
				this.hud.showingBanner = this.hud.bannerText != null;
				// Stops the command run here, so the banner is shown before anything else runs.
				return false;
			} else if (command.equals("Give")) {
				id = Integer.parseInt(entry.substring(entry.indexOf('(') + 1, entry.indexOf(',')));
				int amount = Integer.parseInt(entry.substring(entry.indexOf(',') + 1, entry.indexOf(')')));
				this.hud.subtitleText = null;
				if (id == 1) {
					this.hud.subtitleText = "失去" + amount + "塔露币";
					GameScene.player.gold -= amount;
				} else if (id == 2) {
					this.hud.subtitleText = "失去" + amount + "经验";
					// Experience loss is taken straight from expPool, unlike Get, which calls
					// gainExperience.
					GameScene.player.expPool -= amount;
				} else if (id / 10 == 1) {
					text = GameScene.dataTables.weaponNames[id % 10];
					this.hud.subtitleText = "失去" + text + "x" + amount + "";
					GameScene.player.removeBuff(id, amount);
				} else if (id / 10 == 2) {
					text = GameScene.dataTables.armorNames[id % 10];
					this.hud.subtitleText = "失去" + text + "x" + amount + "";
					GameScene.player.removeBuff(id, amount);
				} else if (id / 10 == 3) {
					text = GameScene.dataTables.accessoryNames[id % 10];
					this.hud.subtitleText = "失去" + text + "x" + amount + "";
					GameScene.player.removeBuff(id, amount);
				} else if (id / 10 == 4) {
					text = GameScene.dataTables.potionNames[id % 10];
					this.hud.subtitleText = "失去" + text + "x" + amount + "";
					GameScene.player.removeBuff(id, amount);
				} else if (id / 10 > 4) {
					text = GameScene.dataTables.itemNames[id - 50];
					this.hud.subtitleText = "失去" + text + "x" + amount + "";
					GameScene.player.removeBuff(id, amount);
				}

				this.hud.showingSubtitle = this.hud.subtitleText != null;
				return false;
			} else if (command.equals("Box")) {
				// Takes everything after '(' except the last character, so the entry must end with
				// ')'.
				this.hud.subtitleText = entry.substring(entry.indexOf('(') + 1,
						entry.length() - 1);
				this.hud.showingSubtitle = true;
				return false;
			} else if (command.equals("Dark")) {
				// Dark(t,text) sets the hud message timer and text; Sun below clears them.
				this.hud.messageTimer = Integer.parseInt(entry.substring(entry.indexOf('(') + 1, entry.indexOf(',')));
				this.hud.messageText = entry.substring(entry.indexOf(',') + 1, entry.indexOf(')'));
				this.hud.showingMessage = true;
				return false;
			} else {
				if (command.equals("Sun")) {
					this.hud.messageTimer = 0;
					this.hud.messageText = null;
					this.hud.showingMessage = false;
				} else {
					Element npc;
					byte block;
					// NPCPut(name,col,row): pixel positions are turned into 32 px tiles with >> 5.
					// The tile one row below the NPC is moved to the new cell, and the NPC is
					// placed 16 px above that cell's top. posX 96 and posY 64 give old cell col 3,
					// row 4; a new cell of col 5, row 2 gives a position of (160, 48).
					if (command.equals("NPCPut")) {
						command = entry.substring(entry.indexOf('(') + 1, entry.indexOf(','));
						// Remainder after the first comma, still ending in ')', which the row
						// parse below relies on.
						text = entry.substring(entry.indexOf(',') + 1, entry.length());
						npc = (Element) this.hud.app.scene.npcs
								.get(command);
						id = npc.posX >> 5;
						int row = (npc.posY >> 5) + 1;
						block = this.hud.app.map.tiles[row][id];
						this.hud.app.map.tiles[row][id] = 0;
						int newCol = Integer.parseInt(text.substring(0, text.indexOf(',')));
						int newRow = Integer.parseInt(text.substring(text.indexOf(',') + 1, text.indexOf(')')));
						this.hud.app.map.tiles[newRow][newCol] = block;
						npc.setPosition(newCol << 5, (newRow << 5) - 16);
					} else if (!command.equals("OpenCartoon")) {
						if (command.equals("Translate")) {
							this.translateX = Integer.parseInt(entry.substring(entry.indexOf('(') + 1, entry.indexOf(',')));
							this.translateY = Integer.parseInt(entry.substring(entry.indexOf(',') + 1, entry.indexOf(')')));
							this.translating = true;
						} else if (command.equals("ToShop")) {
							this.hud.app.subMenuState = Integer.parseInt(entry.substring(entry.indexOf('(') + 1, entry.indexOf(')')));
							this.hud.skipNext = true;
							this.shopRequested = true;
							BattleScene.openShopRequest = true;
							return false;
						}
					}
				}
			}

			// Change, Sun, NPCPut, OpenCartoon, Translate and unknown commands fall through here
			// and continue with the next entry.
			++this.entryIndex;

			if (this.entryIndex >= this.entryCount) {
				// Running off the end sets shopRequested, which update treats as the end of the
				// dialog.
				this.shopRequested = true;
				return false;
			}
		} while ((entry = (String) this.entries.elementAt(this.entryIndex)).indexOf('#') == -1);

		this.imageId = Integer.parseInt(entry.substring(0, entry.indexOf('#')));
		// A new text line starts, so update waits for a render.
		ready = false;
		return true;
	}

	private synchronized void showEntry() {
		// Flipped before layout, so the first line of a dialog lays out with atTop true.
		this.atTop = !this.atTop;
		this.layoutBubble();

		String entry = (String) this.entries.elementAt(this.entryIndex);
		this.imageId = Integer.parseInt(entry.substring(0, entry.indexOf('#')));
		String text = entry.substring(entry.indexOf('#') + 1, entry.length());
		this.textRenderer.setText(text, this.bubbleX, this.bubbleY, this.boxWidth, this.boxHeight, this.colorStyle);
	}

	/**
	 * textWidth is only set, to 0, in show, so each bubble starts at the anchor x plus a fixed
	 * inset. In mode 0 with height 60 on a 320 px screen, bubbleY is 266 and anchorY is 260.
	 */
	private final synchronized void layoutBubble() {
		switch (this.anchorMode) {
		case 0:
			this.bubbleX = this.anchorX + this.textWidth + 14;
			this.bubbleY = ScreenMetrics.height - this.textHeight + 6;
			this.anchorX = 0;
			this.anchorY = ScreenMetrics.height - this.textHeight;
			break;
		case 1:
			this.anchorY = this.atTop ? 0 : ScreenMetrics.height - this.textHeight;
			this.bubbleX = this.anchorX + this.textWidth + 10;
			this.bubbleY = this.anchorY + 7;
			break;
		case 2:
			this.bubbleX = this.atTop ? this.anchorX + this.textWidth + 4 : 2;
			this.bubbleY = ScreenMetrics.height - this.textHeight + 6;
			this.anchorY = ScreenMetrics.height - this.textHeight;
			break;
		}

		// The 4 px trims keep the text inside the bubble frame.
		this.boxWidth = this.maxWidth - this.textWidth - 4;
		this.boxHeight = this.textHeight - 4;
	}

	/**
	 * Reads one dialog per call: an id byte, then UTF lines up to one starting with "DialogE". If
	 * the stream ends first, readUTF throws, the exception is caught, and nothing is stored.
	 */
	public static synchronized void load(DataInputStream stream) {
		try {
			byte dialogId = stream.readByte();
			Vector lines = new Vector();

			String line = null;
			while((line = stream.readUTF()).startsWith("DialogE") == false) {
				lines.addElement(line);
			}
			// The list is trimmed to its final size after the "DialogE" line, which is not stored.
			lines.trimToSize();
			dialogs.put(Integer.toString(dialogId), lines);
		} catch (Exception e) {
			logError(e);
			e.printStackTrace();
		}
	}

	private static void logError(Exception e) {
		e.toString();
	}

	/**
	 * Drops both image references; render draws them, so it must not run after this.
	 */
	public final void release() {
		this.portrait = null;
		this.edgeImage = null;
	}

	static {
		dialogs = null;
		// The table is created when the class is loaded, so load can be called before any player
		// exists.
		dialogs = new Hashtable();
	}
}
