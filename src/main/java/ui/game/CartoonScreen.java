/*
 * Plays a scripted cutscene. load() reads the cartoon script and map chosen by
 * GameConfig.cartoonId, renders the map into an off-screen buffer and starts music. Each update()
 * that finds needRepaint set moves scriptIndex on and runs one script step, possibly several
 * commands chained by "&" lines; commands only set flags and targets such as moving, shaking or
 * showDialog. Later updates play those effects out tick by tick, and each one that ends sets
 * needRepaint again, which requests the next step. paint() draws map, actors, bubble and overlays
 * from the same fields, onKey() closes dialogs and popups, and running past the last line starts a
 * fade.
 */
package ui.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CartoonScreen extends ui.Screen {

	private elements.TileMap map;

	private elements.CartoonLoader script;

	/**
	 * Wrapped lines of the current dialog text; stays null until the first setDialogText call.
	 */
	private Vector messages;

	/**
	 * Id of the actor that gets the speech bubble, as parsed from command 6; it may hold the
	 * literal NULL or null, which leave the bubble off.
	 */
	private String activeActor;

	private String moveDir;

	/**
	 * Camera move length in tiles; moveCamera runs steps * 8 ticks of 4 pixels, so each step is 32
	 * pixels.
	 */
	private int moveSteps;

	/**
	 * Ticks elapsed in the current camera move; reset to 0 when the move ends.
	 */
	private int moveCount;

	private boolean moving;

	private boolean actorDirty;

	private boolean stepping;

	/**
	 * Target first column and row in view for command 8, already shifted by the script offsets.
	 */
	private int targetCol;

	private int targetRow;

	/**
	 * Paints left in the current shake; shake() counts it down once per paint, not per update.
	 */
	private int shakeCount;

	/**
	 * Vertical shake amplitude in pixels, applied alternately up and down.
	 */
	private int shakeOffset;

	private boolean shaking;

	private boolean pendingAction;

	/**
	 * Actor whose animation is driven by actorFrame and frameTick instead of its own state;
	 * cleared by command 14.
	 */
	private String actorId;

	/**
	 * One-based animation sequence for actorId; paintActors subtracts 1.
	 */
	private int actorFrame;

	private boolean clearActor;

	/**
	 * Fixed pool of 15 move slots reused every step; command 17 fills them from index 0 up to
	 * actorCount.
	 */
	private ActorMove[] actors;

	private int actorCount;

	private String text;

	/**
	 * Index of the first dialog line on screen; pages hold two lines, so it advances by 2.
	 */
	private int scrollLine;

	private Image dialogFrame;

	private Image bubbleImage;

	/**
	 * Off-screen image of bufferCols by bufferRows tiles; map.scroll updates it through
	 * bufferGraphics, and paint() tiles it four times.
	 */
	private Image mapBuffer;

	private boolean showDialog;

	private boolean actorsMoving;

	/**
	 * Tick counter shared by animation, dialog and popups; update wraps it to 0 after 20, so the
	 * checks for values above 25 only pass after onKey sets it to 26.
	 */
	private int frameTick;

	private Graphics bufferGraphics;

	private int scriptIndex;

	/**
	 * Setting this asks the next non-waiting update to reset the move slots and run the next
	 * script step.
	 */
	public boolean needRepaint;

	private boolean continueScript;

	private boolean showBubble;

	private int waitTicks;

	private boolean waiting;

	private boolean showLoss;

	private boolean showGain;

	private boolean showNotice;

	private String noticeText;

	private int lossId;

	private int lossCount;

	private String lossName;

	private String gainName;

	private int gainId;

	private int gainCount;

	private boolean fadeInBg;

	private boolean fadeOutBg;

	private boolean blackout;

	private boolean actorPlaced;

	private boolean waitInput;

	/**
	 * Portrait number from command 6; 0 means no portrait.
	 */
	private int dialogId;

	/**
	 * Portrait number whose image paintDialog last reloaded.
	 */
	private int lastDialogId;

	public Image dialogImage;

	/**
	 * Pixel offsets that center a map smaller than the screen; left 0 when the map is at least as
	 * large.
	 */
	private int offsetX;

	private int offsetY;

	/**
	 * Scratch reference reused by the actor loops in paint and paintActors.
	 */
	private elements.ActorData currentActor;

	/**
	 * Per-axis flags for moveToTarget; cleared once scroll reports the axis clamped, so that axis
	 * is given up.
	 */
	private boolean movedX;

	private boolean movedY;

	/**
	 * Two-phase dialog advance: the first confirm sets this and lets paintDialog count autoTicks
	 * to 6, when it fires the confirm again and the next update pages the dialog.
	 */
	private boolean autoAdvance;

	private int autoTicks;

	public CartoonScreen() {
		this.map = null;

		this.script = null;

		this.messages = null;

		this.activeActor = null;

		this.moveDir = null;

		this.moveSteps = 0;

		this.moveCount = 0;

		this.moving = false;

		this.actorDirty = false;

		this.stepping = false;

		this.targetCol = 0;

		this.targetRow = 0;

		this.shakeCount = 0;

		this.shakeOffset = 0;

		this.shaking = false;

		this.pendingAction = false;

		this.actorId = null;

		this.actorFrame = 0;

		this.clearActor = false;

		this.actors = null;

		this.actorCount = 0;

		this.text = null;

		this.scrollLine = 0;

		this.dialogFrame = null;

		this.bubbleImage = null;

		this.mapBuffer = null;

		this.showDialog = false;

		this.actorsMoving = false;

		this.frameTick = 0;

		this.bufferGraphics = null;

		this.scriptIndex = -1;

		// True so the very first update runs the first script step.
		this.needRepaint = true;

		this.continueScript = false;

		this.showBubble = false;

		this.waitTicks = 0;

		this.waiting = false;

		this.showLoss = false;

		this.showGain = false;

		this.showNotice = false;

		this.noticeText = null;

		this.lossId = 0;

		this.lossCount = 0;

		this.lossName = null;

		this.gainName = null;

		this.gainId = 0;

		this.gainCount = 0;

		this.fadeInBg = false;

		this.fadeOutBg = false;

		this.blackout = false;

		this.actorPlaced = false;

		this.waitInput = false;

		this.dialogId = 0;

		this.lastDialogId = 0;

		this.offsetX = 0;

		this.offsetY = 0;

		this.currentActor = null;

		this.movedX = false;

		this.movedY = false;
	}

	public final boolean load() {
		this.dialogFrame = tools.DrawUtil.loadImage("/game/dialogui.png");
		this.bubbleImage = tools.DrawUtil.loadImage("/game/paopao.png");
		// Slots are created once here and cleared, not reallocated, before each script step.
		this.actors = new ActorMove[15];
		for (int i = 0; i < this.actors.length; i++)
			this.actors[i] = new ActorMove();
		// Pixel size is the buffer tile count shifted by tileShift; it is filled black so areas
		// the map does not cover stay dark.
		this.mapBuffer = Image.createImage(tools.ScreenMetrics.bufferCols << tools.ScreenMetrics.tileShift, tools.ScreenMetrics.bufferRows
				<< tools.ScreenMetrics.tileShift);
		this.bufferGraphics = this.mapBuffer.getGraphics();
		this.bufferGraphics.setColor(0);
		this.bufferGraphics.setClip(0, 0, tools.ScreenMetrics.bufferCols << tools.ScreenMetrics.tileShift,
				tools.ScreenMetrics.bufferRows << tools.ScreenMetrics.tileShift);
		this.bufferGraphics.fillRect(0, 0, tools.ScreenMetrics.bufferCols << tools.ScreenMetrics.tileShift,
				tools.ScreenMetrics.bufferRows << tools.ScreenMetrics.tileShift);
		// Must follow buffer creation, since loadMap draws the initial view into bufferGraphics.
		loadMap(this.bufferGraphics);
		if (control.GameConfig.musicOn) {
			if (control.GameConfig.controller != null) {
				// Any track still playing is stopped and released before a new one is created, so
				// only one controller is held.
				control.GameConfig.controller.stop();
				control.GameConfig.controller.release();
				control.GameConfig.controller = null;
			}
			// levelCount 0, 1, 8 or 17 gives /1.mid, 2, 3, 7, 9 or 10 gives /3.mid, and the other
			// listed levels give /2.mid; a level outside 0 to 18 keeps 0 and plays /0.mid.
			int musicName = 0;
			switch (control.GameConfig.levelCount) {
			case 0:
			case 1:
			case 8:
			case 17:
				musicName = 1;
				break;
			case 2:
			case 3:
			case 7:
			case 9:
			case 10:
				musicName = 3;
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
				musicName = 2;
				break;
			}
			control.GameConfig.controller = new tools.SoundPlayer("/" + musicName + ".mid", 0, -1);
			control.GameConfig.controller.play();
		}
		// Always returns true; a failed map or script load is caught inside loadMap.
		return true;
	}

	private void setDialogText(String text) {
		this.text = text;
		if (this.messages != null) {
			this.messages.removeAllElements();
			this.messages = null;
		}
		this.scrollLine = 0;
		this.messages = new Vector();
		// Lines are wrapped to the screen width minus 20 pixels, matching the 10-pixel left inset
		// paintDialog draws text at.
		tools.DrawUtil.splitText(this.messages, this.text, tools.ScreenMetrics.width - 20);
		// Resetting frameTick keeps a pending 26 from an earlier key press from paging the new
		// dialog at once.
		this.frameTick = 0;
		this.showDialog = true;
	}

	private void loadMap(Graphics bmp) {
		this.map = new elements.TileMap();
		this.script = new elements.CartoonLoader();
		try {
			// The script's delay field selects both the map script and the map image name.
			this.script.loadCartoon("/cartoonScript/cartoon" + control.GameConfig.cartoonId
					+ ".bin");
			this.map.loadMap("/mapScript/map" + this.script.delay + ".bin", null);
			this.map.mapImage = tools.DrawUtil.loadImage("/mapImage/"
					+ tools.ScreenMetrics.mapNames[this.script.delay] + ".png");
			// Tile numbers start at 1 and run row by row through the tile sheet; slot 0 is unused,
			// hence len + 1. A 64 by 64 sheet gives tiles 1 to 4 at (0,0), (32,0), (0,32) and
			// (32,32).
			int len = (this.map.mapImage.getWidth() >> tools.ScreenMetrics.tileShift)
					* (this.map.mapImage.getHeight() >> tools.ScreenMetrics.tileShift);
			this.map.tileOffsetX = new int[len + 1];
			this.map.tileOffsetY = new int[len + 1];
			int num = 1;
			int x = 0;
			for (int y = 0; y < this.map.mapImage.getHeight(); y += 32) {
				for (x = 0; x < this.map.mapImage.getWidth(); x += 32) {
					this.map.tileOffsetX[num] = x;
					this.map.tileOffsetY[num] = y;
					num++;
				}
			}
		} catch (Exception e) {
			// Load failures are printed and the method goes on with whatever was loaded.
			ignoreError(e);
			e.printStackTrace();
		}
		elements.Cell cell = null;
		// initActions[0] holds scene names and initActions[1] their states at the same index; a
		// state of 1 also sets StoryFlags.flags at that same index i.
		for (int i = 0; i < this.script.initActions[0].size(); i++) {
			String actionName = (String) this.script.initActions[0].elementAt(i);
			(cell = (elements.Cell) GameScene.mission.scenes.get(actionName)).state = Integer
					.parseInt((String) this.script.initActions[1].elementAt(i));
			if (cell.state == 1)
				StoryFlags.flags[i] = true;
		}
		// A set pauseFlag starts the cutscene blacked out until a command 11 clears it.
		if (this.script.pauseFlag)
			this.blackout = true;
		// Centers the view on the script's start position before the buffer is drawn.
		this.map.centerOn(this.script.initPosition[0], this.script.initPosition[1]);
		// Two border tiles are left out of the map width. Example: a 240-pixel screen and rows 7
		// tiles long give 5 tiles, 160 pixels, so offsetX = (240 - 160) >> 1 = 40.
		if ((this.map.tiles[0].length - 2 << tools.ScreenMetrics.tileShift) <= tools.ScreenMetrics.width)
			this.offsetX = tools.ScreenMetrics.width - (this.map.tiles[0].length - 2)
					* 32 >> 1;
		// Same centering on the vertical axis, using the row count.
		if ((this.map.tiles.length - 2 << tools.ScreenMetrics.tileShift) <= tools.ScreenMetrics.height)
			this.offsetY = tools.ScreenMetrics.height - (this.map.tiles.length - 2)
					* 32 >> 1;
		// Draws the initial view into the off-screen buffer that paint() copies.
		this.map.draw(bmp);
	}

	/**
	 * Only evaluates the exception's string form; loadMap prints the stack trace itself.
	 */
	private static void ignoreError(Exception ex) {
		ex.toString();
	}

	public final void paint(Graphics g) {
		// The whole screen is cleared black first, so any area outside the map shows black.
		g.setClip(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		g.setColor(0);
		g.fillRect(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		// Shaking translates the graphics before the centering translation is added.
		if (this.shaking)
			shake(g);
		g.translate(this.offsetX, this.offsetY);
		g.setClip(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		// Sub-tile scroll remainder. The buffer is drawn four times, offset by cacheX and cacheY
		// tiles and by whole buffer widths and heights, so a buffer whose content wraps at those
		// tiles still covers the view.
		int offSetX = this.map.scrollX % 32;
		int offSetY = this.map.scrollY % 32;
		g.drawImage(this.mapBuffer, offSetX - this.map.cacheX * 32, offSetY
				- this.map.cacheY * 32, 0);
		g.drawImage(this.mapBuffer, offSetX - this.map.cacheX * 32, offSetY
				+ (tools.ScreenMetrics.bufferRows - this.map.cacheY) * 32, 0);
		g.drawImage(this.mapBuffer, offSetX
				+ (tools.ScreenMetrics.bufferCols - this.map.cacheX) * 32, offSetY
				+ (tools.ScreenMetrics.bufferRows - this.map.cacheY) * 32, 0);
		g.drawImage(this.mapBuffer, offSetX
				+ (tools.ScreenMetrics.bufferCols - this.map.cacheX) * 32, offSetY
				- this.map.cacheY * 32, 0);
		// Actors are drawn over the map before the bubbles, so a bubble is never hidden by an
		// actor.
		paintActors(g);

		int actorX = 0;
		int actorY = 0;
		for (int i = 1; i <= this.script.npcMap.size(); i++) {
			this.currentActor = (elements.ActorData) this.script.npcMap
					.get(Integer.toString(i));
			actorX = this.currentActor.posX + this.map.scrollX;
			actorY = this.currentActor.posY + this.map.scrollY;
			// Bubble only over the actor named by the current dialog. Actors whose first frames
			// value exceeds 3 get it 70 pixels above instead of 22, and it bobs 2 pixels with the
			// parity of frameTick.
			if (this.showBubble && this.activeActor.equals(this.currentActor.id))
				if (this.currentActor.frames[0] > 3) {
					tools.DrawUtil.drawImageRegion(g, this.bubbleImage, actorX - 5, actorY
							- 70 - (this.frameTick % 2 > 0 ? -2 : 2), 20, 20);
				} else {
					tools.DrawUtil.drawImageRegion(g, this.bubbleImage, actorX + 11, actorY
							- 22 - (this.frameTick % 2 > 0 ? -2 : 2), 20, 20);
				}
		}
		// Undo the centering so dialog and popups are placed in screen coordinates.
		g.translate(-this.offsetX, -this.offsetY);
		// Blackout hides the map and actors but is drawn before the dialog and popups, which stay
		// visible on top.
		if (this.blackout) {
			g.setClip(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
			g.setColor(0);
			g.fillRect(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		}
		if (this.showDialog)
			paintDialog(g);
		if (this.showLoss)
			paintLoss(g);
		if (this.showGain)
			paintGain(g);
		if (this.showNotice)
			paintNotice(g);
	}

	private void paintActors(Graphics g) {

		int actorX = 0;
		int actorY = 0;
		// Looks actors up by the keys "1" up to npcMap.size().
		for (int i = 1; i <= this.script.npcMap.size(); i++) {
			this.currentActor = (elements.ActorData) this.script.npcMap
					.get(Integer.toString(i));
			actorX = this.currentActor.posX;
			actorY = this.currentActor.posY;
			// The actor named by command 13 plays sequence actorFrame - 1 with its frame cycling
			// on frameTick; every other actor shows the sequence and frame held in state.
			if (this.currentActor.id.equals(this.actorId)) {
				this.currentActor.animation.setSequence(
						this.actorFrame - 1);
				this.currentActor.animation.frameIndex = this.frameTick
						% this.currentActor.frames[1];
			} else {
				this.currentActor.animation
						.setSequence(this.currentActor.state[0]);
				this.currentActor.animation
						.frameIndex = this.currentActor.state[1];
			}
			this.currentActor.animation.draw(g, actorX
					+ this.map.scrollX, actorY + this.map.scrollY);
			// The map's top layer is drawn after each actor so overhanging tiles cover it.
			this.map.drawTopLayer(g, this.currentActor);
		}
	}

	public final void update() {
		// While waiting, nothing else in update runs; a command 9 value of n lasts n + 1 updates,
		// e.g. 2 counts 2, 1, 0 and ends on the third when it drops to -1.
		if (this.waiting) {
			this.waitTicks--;
			if (this.waitTicks < 0) {
				this.needRepaint = true;
				this.waiting = false;
				this.waitTicks = 0;
			}
		} else {
			if (this.needRepaint) {
				// All move slots are cleared before the step so command 17 lines fill them from
				// slot 0.
				this.actorCount = 0;
				for (int i = 0; i < this.actors.length; i++) {
					this.actors[i].direction = null;
					this.actors[i].actorId = null;
					this.actors[i].steps = 0;
					this.actors[i].counter = 0;
					this.actors[i].done = false;
				}
				this.scriptIndex++;
				// Runs in the same update as the effects below, so a command's flags are first
				// acted on in this very tick.
				runScriptCommands();
				this.needRepaint = false;
			}

			// Dialog paging waits for a confirm (frameTick 26) and is held back while any popup is
			// open, so the popup closes first.
			if ((this.showDialog) && (this.frameTick > 25) && (!this.showLoss)
					&& (!this.showGain) && (!this.showNotice)) {
				// The first trigger arms autoAdvance; the next one, fired by paintDialog after six
				// paints, pages or closes the dialog.
				if (this.autoAdvance) {
					advanceDialog();
					this.autoAdvance = false;
				} else {
					this.autoAdvance = true;
				}
				this.autoTicks = 0;
				this.frameTick = 0;
			}
			int normalCount;
			// All listed movers step together; once every slot is done, the next step is requested
			// unless a dialog is still open, in which case closing the dialog requests it.
			if (this.actorsMoving) {
				for (int i = 0; i < this.actorCount; i++)
					if (!this.actors[i].done)
						stepActor(this.actors[i]);
				normalCount = 0;
				for (int i = 0; i < this.actorCount; i++) {
					if (this.actors[i].done)
						normalCount++;
					if (normalCount == this.actorCount) {
						if (!this.showDialog)
							this.needRepaint = true;
						this.actorsMoving = false;
					}
				}
			}
			// A camera move takes precedence over a command 8 target; stepping waits until the
			// move is over.
			if (this.moving)
				moveCamera(this.moveDir, this.moveSteps);
			else if (this.stepping) {
				moveToTarget();
			}
			// An open dialog holds back the next step; advanceDialog requests it when the dialog
			// closes.
			if (this.actorDirty) {
				this.actorDirty = false;
				if (!this.showDialog)
					this.needRepaint = true;
			}
			// Command 13 and 14 effects show on the next paint, so they just request the next
			// step.
			if (this.pendingAction) {
				this.pendingAction = false;
				this.needRepaint = true;
			} else if (this.clearActor) {
				this.actorId = null;
				this.clearActor = false;
				this.needRepaint = true;
			}
			// Fades switch blackout at once; no gradual fade is drawn here.
			if (this.fadeInBg) {
				this.blackout = true;
				this.fadeInBg = false;
				this.needRepaint = true;
			}
			if (this.fadeOutBg) {
				this.blackout = false;
				this.fadeOutBg = false;
				this.needRepaint = true;
			}
			if (this.actorPlaced) {
				this.actorPlaced = false;
				this.needRepaint = true;
			}
			if (this.showLoss) {
				// A null lossName marks the loss as not yet applied, so it is taken once.
				if (this.lossName == null) {
					// Id 1 is gold; ids above 49 index itemNames from 50, so 52 reads
					// itemNames[2]. Other ids apply nothing.
					if (this.lossId == 1) {
						GameScene.player.gold -= this.lossCount;
						this.lossName = "金钱";
					} else if (this.lossId > 49) {
						GameScene.player.removeBuff(this.lossId, this.lossCount);
						this.lossName = GameScene.dataTables.itemNames
								[this.lossId - 50];
					}
				}
				// Closes only once onKey has set frameTick past 25, clearing the fields so the
				// next loss is applied afresh.
				if (this.frameTick > 25) {
					this.lossId = 0;
					this.lossName = null;
					this.lossCount = 0;
					this.showLoss = false;
					this.needRepaint = true;
				}

			} else if (this.showGain) {
				// A null gainName marks the gain as not yet applied, so the reward is added once
				// even though this branch runs every tick until it closes. Ids 10–18 map to
				// weaponNames from index 0 (id 10 gives 0); later bands, up to each table's size, map the
				// same way to the next table.
				if (this.gainName == null) {
					if (this.gainId == 2) {
						GameScene.player.gainExperience(this.gainCount);
						this.gainName = "经验";
					} else if (this.gainId == 1) {
						GameScene.player.gold += this.gainCount;
						this.gainName = "金钱";
					} else if (this.gainId == 3) {
						GameScene.player.coins += this.gainCount;
						this.gainName = "米币";
					} else if ((this.gainId > 9) && (this.gainId < 19)) {
						GameScene.player.addBuff(this.gainId, this.gainCount);
						this.gainName = GameScene.dataTables.weaponNames
								[this.gainId - 9 - 1];
					} else if ((this.gainId > 19) && (this.gainId < 29)) {
						// Example: id 21 adds a buff and reads armorNames[21 - 19 - 1], index 1.
						GameScene.player.addBuff(this.gainId, this.gainCount);
						this.gainName = GameScene.dataTables.armorNames
								[this.gainId - 19 - 1];
					} else if ((this.gainId > 29) && (this.gainId < 37)) {
						GameScene.player.addBuff(this.gainId, this.gainCount);
						this.gainName = GameScene.dataTables.accessoryNames
								[this.gainId - 29 - 1];
					} else if ((this.gainId > 39) && (this.gainId < 46)) {
						GameScene.player.addBuff(this.gainId, this.gainCount);
						this.gainName = GameScene.dataTables.potionNames
								[this.gainId - 39 - 1];
					} else if ((this.gainId > 49) && (this.gainId < 74)) {
						GameScene.player.addBuff(this.gainId, this.gainCount);
						this.gainName = GameScene.dataTables.itemNames
								[this.gainId - 49 - 1];
					}
				}

				// Same confirm-driven close as the loss popup.
				if (this.frameTick > 25) {
					this.gainId = 0;
					this.gainName = null;
					this.gainCount = 0;
					this.showGain = false;
					this.needRepaint = true;
				}
			} else if (this.showNotice) {
				// A notice has no effect beyond its text and closes on confirm.
				if (this.frameTick > 25) {
					this.noticeText = null;
					this.showNotice = false;
					this.needRepaint = true;
				}
			} else if (this.waitInput) {
				// Command 19 only stores the next level and entry point; this tick requests the
				// next step unless a dialog is open.
				if (!this.showDialog)
					this.needRepaint = true;
				this.waitInput = false;
			}
		}
		// Incremented even while waiting, so bubbles and animations keep moving during a pause.
		this.frameTick += 1;
		if (this.frameTick > 20)
			this.frameTick = 0;
	}

	// Script lines look like "command#args"; a following "&" line chains the next command into the same step.
	private void runScriptCommands() {
		// Past the end: cartoon 4 hands over to cartoon 5 at level 1, entry 0 and state 1; cartoon
		// 5 leads to state 3; any other cartoon fades to state 0.
		if (this.scriptIndex >= this.script.script.size()) {
			int nextState = 0;
			if (control.GameConfig.cartoonId == 4) {
				control.GameConfig.cartoonId = 5;
				control.GameConfig.levelCount = 1;
				control.GameConfig.entryPoint = 0;
				nextState = 1;
			} else if (control.GameConfig.cartoonId == 5) {
				nextState = 3;
			}
			GameScene.startFade(nextState);
			return;
		}
		String line = null;
		int commandId = 0;
		line = (String) this.script.script.elementAt(this.scriptIndex);
		// The command number is the text before the first '#'; a line with no '#' makes substring
		// throw.
		commandId = Integer.parseInt(line.substring(0, line.indexOf('#')));
		do {
			switch (commandId) {
			// Format 5#offset,count: shake by offset pixels for count paints.
			case 5:
				this.shakeOffset = Integer.parseInt(line.substring(
						line.indexOf('#') + 1, line.indexOf(',')));
				this.shakeCount = Integer.parseInt(line.substring(
						line.indexOf(',') + 1, line.length()));
				this.shaking = true;
				break;
			case 6:
				// The field between the first '#' and '*' holds the dialog portrait id, a '#' and
				// the actor whose bubble shows. The dialog text is everything after '*'.
				this.activeActor = line.substring(line.indexOf('#') + 1, line
						.indexOf('*'));
				// Example: 6#3#2*Hello sets dialogId 3, puts the bubble on actor 2 and shows
				// Hello.
				this.dialogId = Integer.parseInt(this.activeActor.substring(0,
						this.activeActor.indexOf('#')));
				this.activeActor = this.activeActor
						.substring(this.activeActor.indexOf('#') + 1);
				if ((!this.activeActor.equals("NULL"))
						&& (!this.activeActor.equals("null"))) {
					this.showBubble = true;
				}
				setDialogText(line.substring(line.indexOf('*') + 1, line
						.length()));
				break;
			// Format 7#dir,steps with dir up, down, left or right; steps are tiles.
			case 7:
				this.moveDir = line.substring(line.indexOf('#') + 1, line
						.indexOf(','));
				this.moveSteps = Integer.parseInt(line.substring(
						line.indexOf(',') + 1, line.length()));
				this.moving = true;
				break;
			// Format 9#ticks.
			case 9:
				this.waitTicks = Integer.parseInt(line.substring(
						line.indexOf('#') + 1, line.length()));
				this.waiting = true;
				break;
			case 8:
				// Script coordinates are shifted by fixed amounts here so they can be compared
				// directly with the first map column and row in view in moveToTarget.
				this.targetCol = Integer.parseInt(line.substring(
						line.indexOf('#') + 1, line.indexOf(','))) - 6;
				this.targetRow = Integer.parseInt(line.substring(
						line.indexOf(',') + 1, line.length())) - 7;
				this.stepping = true;
				this.movedX = this.movedY = true;
				break;
			// 10 turns the blackout on and 11 off, both applied later in this same update.
			case 10:
				this.fadeInBg = true;
				break;
			case 11:
				this.fadeOutBg = true;
				break;
			// Format 13#actorId,sequence.
			case 13:
				this.actorId = line.substring(line.indexOf('#') + 1, line
						.indexOf(','));
				this.actorFrame = Integer.parseInt(line.substring(
						line.indexOf(',') + 1, line.length()));
				this.pendingAction = true;
				break;
			case 14:
				this.clearActor = true;
				break;
			// Format 15#id,count for a gain; case 4 below uses the same layout for a loss.
			case 15:
				this.gainId = Integer.parseInt(line.substring(
						line.indexOf('#') + 1, line.indexOf(',')));
				this.gainCount = Integer.parseInt(line.substring(
						line.indexOf(',') + 1, line.length()));
				this.showGain = true;
				break;
			case 4:
				this.lossId = Integer.parseInt(line.substring(
						line.indexOf('#') + 1, line.indexOf(',')));
				this.lossCount = Integer.parseInt(line.substring(
						line.indexOf(',') + 1, line.length()));
				this.showLoss = true;
				break;
			// Format 16#actorId,sequence,frame, both one-based.
			case 16:
				setActorState(line);
				break;
			// Format 17#actorId,dir,steps; each such line takes the next free move slot.
			case 17:
				this.actors[this.actorCount].actorId = line.substring(line
						.indexOf('#') + 1, line.indexOf(','));
				String tmp = null;
				tmp = line.substring(line.indexOf(',') + 1, line.length());
				this.actors[this.actorCount].direction = tmp.substring(0, tmp
						.indexOf(','));
				this.actors[this.actorCount].steps = Integer.parseInt(tmp
						.substring(tmp.indexOf(',') + 1, tmp.length()));
				this.actorCount += 1;
				this.actorsMoving = true;
				break;
			// Format 18#actorId,col,row,sequence,frame.
			case 18:
				placeActor(line);
				break;
			case 19:
				// The script value is stored minus one as the entryPoint, so a script value of 1
				// gives entryPoint 0.
				control.GameConfig.levelCount = Integer.parseInt(line.substring(
						line.indexOf('#') + 1, line.indexOf(',')));
				control.GameConfig.entryPoint = (Integer.parseInt(line.substring(
						line.indexOf(',') + 1, line.length())) - 1);
				this.waitInput = true;
				break;
			// Format 20#text.
			case 20:
				this.showNotice = true;
				this.noticeText = line.substring(line.indexOf('#') + 1, line.length());
				break;
			}
			// After a command, look one line ahead: an "&" line is skipped and the line after it
			// runs in this same step. Otherwise the index is stepped back so update's next
			// increment lands on that unrun line. Example with A, &, B, C: one step runs A and B,
			// leaves scriptIndex at 2, and the next step runs C.
			this.scriptIndex += 1;
			this.continueScript = false;
			if (this.scriptIndex < this.script.script.size()) {
				line = (String) this.script.script.elementAt(this.scriptIndex);
				if (line.equals("&")) {
					this.scriptIndex += 1;
					if (this.scriptIndex < this.script.script.size()) {
						line = (String) this.script.script.elementAt(this.scriptIndex);
						commandId = Integer.parseInt(line.substring(0, line
								.indexOf('#')));
						this.continueScript = true;
					}
				} else {
					this.scriptIndex -= 1;
					line = null;
					this.continueScript = false;
				}
			}
			// Every executed command restarts frameTick, discarding a pending confirm.
			this.frameTick = 0;
		} while (this.continueScript);
	}

	public final void onKey(int keyState) {
		switch (keyState) {
		// Confirm only pushes a dialog past its wait when nothing is moving, so text cannot be
		// skipped mid-move. Notice, gain and loss popups close regardless.
		case -7:
			if (this.showDialog && (!this.actorsMoving) && (!this.moving)
					&& (!this.stepping)) {
				this.frameTick = 26;
			}
			if (this.showNotice) {
				this.frameTick = 26;
			} else if (this.showGain || this.showLoss) {
				this.frameTick = 26;
			}
			break;
		// Key code 53 (the 5 key) and -5 act the same as -7.
		case 53:
		case -5:
			onKey(-7);
			break;
		}
	}

	/**
	 * Cutscenes ignore key release and pointer input.
	 */
	public final void onKeyRelease(int keyState) {
	}

	public final void onPointer(int x, int y) {
	}

	private void paintDialog(Graphics g) {
		g.setClip(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		// Portrait 0 draws none. The image is loaded on first use and reloaded when dialogId
		// differs from lastDialogId, then drawn flush right with its bottom 50 pixels above the
		// screen bottom.
		if (this.dialogId != 0) {
			if (this.dialogImage == null)
				this.dialogImage = tools.DrawUtil.loadImage("/dialog/dialog" + this.dialogId
						+ ".png");
			else if (this.dialogId != this.lastDialogId) {
				this.lastDialogId = this.dialogId;
				this.dialogImage = null;
				// The old portrait is dropped and a collection requested before loading the next
				// one.
				System.gc();
				this.dialogImage = tools.DrawUtil.loadImage("/dialog/dialog" + this.dialogId
						+ ".png");
			}
			g.drawImage(this.dialogImage, tools.ScreenMetrics.width - this.dialogImage.getWidth(),
					tools.ScreenMetrics.height - 50 - this.dialogImage.getHeight(), 0);
		}
		// The frame image is sliced into 16-pixel columns: its slice 16..31 repeats across the
		// middle, 0..15 forms the left edge, and drawing at width - 48 clipped to the last 16
		// pixels shows 32..47 on the right, so the image must be at least 48 pixels wide.
		for (int x = 16; x < tools.ScreenMetrics.width - 16; x += 16) {
			g.setClip(x, tools.ScreenMetrics.height - this.dialogFrame.getHeight(), 16, this.dialogFrame
					.getHeight());
			g.drawImage(this.dialogFrame, x - 16, tools.ScreenMetrics.height
					- this.dialogFrame.getHeight(), 0);
		}
		g.setClip(0, tools.ScreenMetrics.height - this.dialogFrame.getHeight(), 16,
				this.dialogFrame.getHeight());
		g.drawImage(this.dialogFrame, 0, tools.ScreenMetrics.height
				- this.dialogFrame.getHeight(), 0);
		g.setClip(tools.ScreenMetrics.width - 16, tools.ScreenMetrics.height
				- this.dialogFrame.getHeight(), 16, this.dialogFrame
				.getHeight());
		g.drawImage(this.dialogFrame, tools.ScreenMetrics.width - 48, tools.ScreenMetrics.height
				- this.dialogFrame.getHeight(), 0);
		g.setClip(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		// Shows at most two lines from scrollLine, at y = height - 53 and 20 pixels lower.
		for (int i = this.scrollLine; (i < this.messages.size())
				&& (i < this.scrollLine + 2); i++)
			tools.DrawUtil.drawText(g, (String) this.messages.elementAt(i), 0,
					16777215, tools.DrawUtil.font, 10, tools.ScreenMetrics.height - 53
							+ (i - this.scrollLine) * 20, 20, this.autoTicks);
		// While armed, autoTicks counts paints; at exactly 6 it presses confirm, which update then
		// turns into a page turn.
		if (this.autoAdvance) {
			this.autoTicks += 1;
			if (this.autoTicks == 6)
				onKey(-5);
		}
	}

	private void paintLoss(Graphics g) {
		// The popup label is a fixed prefix, the name set by update, 'x' and the count.
		String text = "失去" + this.lossName + "x" + this.lossCount;
		g.setFont(tools.DrawUtil.font);
		int x = 0;
		int y = 0;
		int textWidth = tools.DrawUtil.font.stringWidth(text) + 10;
		int textHeight = tools.DrawUtil.font.getHeight();
		g.setClip(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		// Three filled rectangles, each 1 pixel smaller on every side, draw a two-ring border
		// around a text box centered on screen.
		x = tools.ScreenMetrics.centerX - (textWidth >> 1);
		y = tools.ScreenMetrics.centerY - (textHeight >> 1);
		g.setColor(837120);
		g.fillRect(x - 10, y - 4, textWidth + 20, textHeight + 8);
		g.setColor(16776960);
		g.fillRect(x - 9, y - 3, textWidth + 18, textHeight + 6);
		g.setColor(6684672);
		g.fillRect(x - 8, y - 2, textWidth + 16, textHeight + 4);
		g.setColor(16777215);

		// Anchor 17 is HCENTER | TOP, so the text is centered at centerX with its top 10 pixels
		// above centerY.
		g.setClip(tools.ScreenMetrics.centerX - (textWidth >> 1), tools.ScreenMetrics.centerY - 10,
				textWidth, textHeight);
		g.drawString(text, tools.ScreenMetrics.centerX, tools.ScreenMetrics.centerY - 10, 17);
	}

	private void paintGain(Graphics g) {
		// Same layout as paintLoss with the gain prefix, name and count.
		String text = "得到" + this.gainName + "x" + this.gainCount;
		g.setFont(tools.DrawUtil.font);
		int x = 0;
		int y = 0;
		int textWidth = tools.DrawUtil.font.stringWidth(text) + 10;
		int textHeight = tools.DrawUtil.font.getHeight();
		g.setClip(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		x = tools.ScreenMetrics.centerX - (textWidth >> 1);
		y = tools.ScreenMetrics.centerY - (textHeight >> 1);
		g.setColor(837120);
		g.fillRect(x - 10, y - 4, textWidth + 20, textHeight + 8);
		g.setColor(16776960);
		g.fillRect(x - 9, y - 3, textWidth + 18, textHeight + 6);
		g.setColor(6684672);
		g.fillRect(x - 8, y - 2, textWidth + 16, textHeight + 4);
		g.setColor(16777215);

		g.setClip(tools.ScreenMetrics.centerX - (textWidth >> 1), tools.ScreenMetrics.centerY - 10,
				textWidth, textHeight);
		g.drawString(text, tools.ScreenMetrics.centerX, tools.ScreenMetrics.centerY - 10, 17);
	}

	private void paintNotice(Graphics g) {
		// Same box as the loss and gain popups, sized to noticeText.
		String text = this.noticeText;
		g.setFont(tools.DrawUtil.font);
		int textWidth = tools.DrawUtil.font.stringWidth(text) + 10;
		int textHeight = tools.DrawUtil.font.getHeight();
		g.setClip(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		int x = tools.ScreenMetrics.centerX - (textWidth >> 1);
		int y = tools.ScreenMetrics.centerY - (textHeight >> 1);
		g.setColor(837120);
		g.fillRect(x - 10, y - 4, textWidth + 20, textHeight + 8);
		g.setColor(16776960);
		g.fillRect(x - 9, y - 3, textWidth + 18, textHeight + 6);
		g.setColor(6684672);
		g.fillRect(x - 8, y - 2, textWidth + 16, textHeight + 4);
		g.setColor(16777215);
		g.setClip(tools.ScreenMetrics.centerX - (textWidth >> 1), tools.ScreenMetrics.centerY - 10,
				textWidth, textHeight);
		g.drawString(text, tools.ScreenMetrics.centerX, tools.ScreenMetrics.centerY - 10, 17);
	}

	private void advanceDialog() {
		// Closes when fewer than three lines remain from scrollLine, else pages by two. With 5
		// lines: 0 to 2, 2 to 4, then 1 line remains and the dialog closes, hiding the bubble and
		// requesting the next step.
		if (this.messages.size() - this.scrollLine < 3) {
			this.showBubble = false;
			this.needRepaint = true;
			this.showDialog = false;
			return;
		}
		this.frameTick = 0;
		this.scrollLine += 2;
	}

	private void stepActor(ActorMove m) {
		m.counter += 1;
		int posX = 0;
		int posY = 0;
		elements.ActorData currentActor = null;
		// Each call moves the matching actor 4 pixels, so steps * 8 calls cover steps tiles.
		for (int i = 1; i <= this.script.npcMap.size(); i++) {
			currentActor = (elements.ActorData) this.script.npcMap
					.get(Integer.toString(i));
			if (currentActor.id.equals(m.actorId)) {
				// Ends on call steps * 8 + 1: e.g. 2 steps move 16 times by 4 pixels, 64 pixels,
				// and finish on call 17, resetting the frame to 0.
				if (m.counter == m.steps * 8 + 1) {
					m.counter = 0;
					currentActor.state[1] = 0;
					m.done = true;
					return;
				}
				// Direction also picks the walking sequence: 0 up, 1 down, 2 left, 3 right.
				if (m.direction.equals("up")) {
					currentActor.state[0] = 0;
					advanceFrame(currentActor);
					currentActor.posY -= 4;
				} else if (m.direction.equals("down")) {
					currentActor.state[0] = 1;
					advanceFrame(currentActor);
					currentActor.posY += 4;
				} else if (m.direction.equals("left")) {
					currentActor.state[0] = 2;
					advanceFrame(currentActor);
					currentActor.posX -= 4;
				} else if (m.direction.equals("right")) {
					currentActor.state[0] = 3;
					advanceFrame(currentActor);
					currentActor.posX += 4;
				}
			}
		}
	}

	private static void advanceFrame(elements.ActorData currentActor) {
		int[] state = currentActor.state;
		// Cycles the frame within frames[1] frames per sequence, e.g. frame 3 of 4 wraps to 0.
		state[1] = (state[1] + 1) % currentActor.frames[1];
	}

	private void moveCamera(String dir, int steps) {
		this.moveCount += 1;
		// Ends on call steps * 8 + 1; 3 steps scroll 24 times by 4 pixels, 96 pixels, and end on
		// the 25th call.
		if (this.moveCount > steps * 8) {
			this.moveCount = 0;
			this.moveDir = null;
			this.moveSteps = 0;
			this.moving = false;
			this.needRepaint = true;
			return;
		}
		// A positive scroll moves the view up or left, so up passes +4 on y and right passes -4 on
		// x.
		if (dir.equals("up")) {
			this.map.scroll(0, 4, this.bufferGraphics);
		} else if (dir.equals("down")) {
			this.map.scroll(0, -4, this.bufferGraphics);
		} else if (dir.equals("left")) {
			this.map.scroll(4, 0, this.bufferGraphics);
		} else if (dir.equals("right"))
			this.map.scroll(-4, 0, this.bufferGraphics);
	}

	private void moveToTarget() {
		// Columns are approached first and rows only after the column matches, 8 pixels per tick.
		// A negative scroll step moves the view right or down.
		int col = -this.map.scrollX >> tools.ScreenMetrics.tileShift;
		int row = -this.map.scrollY >> tools.ScreenMetrics.tileShift;
		if ((this.targetCol != col) && this.movedX) {
			if (this.targetCol - col > 0) {
				this.movedX = !this.map.scroll(-8, 0, this.bufferGraphics);
			} else {
				this.movedX = !this.map.scroll(8, 0, this.bufferGraphics);
			}
		} else if ((this.targetRow != row) && this.movedY) {
			if (this.targetRow - row > 0) {
				this.movedY = !this.map.scroll(0, -8, this.bufferGraphics);
			} else {
				this.movedY = !this.map.scroll(0, 8, this.bufferGraphics);
			}
		// Stepping ends when each axis is on its target or scroll reports (true) that it was
		// clamped at the map edge, so an unreachable target cannot stall the script.
		} else {
			this.needRepaint = true;
			this.stepping = false;
		}
	}

	private void setActorState(String line) {
		String tmp = null;
		String tmp2 = null;
		int i = 0;
		// Sets state on each actor with a matching id and flags actorDirty so update requests the
		// next step; no match sets nothing and no flag.
		tmp = line.substring(line.indexOf('#') + 1, line.indexOf(','));
		for (i = 1; i <= this.script.npcMap.size(); i++) {
			elements.ActorData currentActor = (elements.ActorData) this.script.npcMap
					.get(Integer.toString(i));
			if (tmp.equals(currentActor.id)) {
				tmp2 = line.substring(line.indexOf(',') + 1, line.length());
				// Example: 16#2,3,1 gives actor 2 sequence 2 and frame 0.
				currentActor.state[0] = (Integer.parseInt(tmp2.substring(0,
						tmp2.indexOf(','))) - 1);
				currentActor.state[1] = (Integer.parseInt(tmp2.substring(tmp2
						.indexOf(',') + 1, tmp2.length())) - 1);
				this.actorDirty = true;
			}
		}
	}

	private void placeActor(String line) {
		// When StoryFlags reports blocked, the command changes nothing and sets no flag.
		if (StoryFlags.isBlocked())
			return;
		String tmp = null;
		String tmp2 = null;
		int i = 0;
		tmp = line.substring(line.indexOf('#') + 1, line.indexOf(','));
		for (i = 1; i <= this.script.npcMap.size(); i++) {
			elements.ActorData currentActor = (elements.ActorData) this.script.npcMap
					.get(Integer.toString(i));
			if (tmp.equals(currentActor.id)) {
				tmp2 = line.substring(line.indexOf(',') + 1, line.length());
				// Example: 18#a,3,4,2,5 puts actor a at pixel (96, 128) with sequence 1 and frame
				// 4; the last field is read after a further comma if there is one, else whole.
				currentActor.posX = (Integer
						.parseInt(tmp2.substring(0, tmp2.indexOf(',')))
						* 32);
				tmp2 = tmp2.substring(tmp2.indexOf(',') + 1, tmp2.length());
				currentActor.posY = (Integer
						.parseInt(tmp2.substring(0, tmp2.indexOf(',')))
						* 32);
				tmp2 = tmp2.substring(tmp2.indexOf(',') + 1, tmp2.length());
				currentActor.state[0] = (Integer.parseInt(tmp2.substring(0, tmp2.indexOf(',')))
						- 1);
				tmp2 = tmp2.substring(tmp2.indexOf(',') + 1, tmp2.length());
				currentActor.state[1] = (Integer.parseInt(tmp2.substring(tmp2.indexOf(',') + 1,
						tmp2.length())) - 1);
				this.actorPlaced = true;
			}
		}
	}

	private void shake(Graphics g) {
		// Post-decrement: a count of 4 gives four shaking paints and the fifth ends the shake.
		if (this.shakeCount-- > 0) {
			if (this.shakeCount % 2 == 0) {
				g.translate(0, this.shakeOffset);
			} else {
				g.translate(0, -this.shakeOffset);
			}
		} else {
			this.shakeCount = 0;
			this.shaking = false;
			this.needRepaint = true;
			// Removes the whole vertical translation, taking the view back to its unshaken
			// position before centering is added.
			g.translate(0, -g.getTranslateY());
		}
	}

	public final void hide() {
		// Only stops the music; resume() starts it again.
		if (control.GameConfig.controller != null) {
			control.GameConfig.controller.stop();
			control.GameConfig.controller.release();
			control.GameConfig.controller = null;
		}
	}

	public final void release() {
		if (control.GameConfig.controller != null) {
			control.GameConfig.controller.stop();
			control.GameConfig.controller.release();
			control.GameConfig.controller = null;
		}
		this.actors = null;

		this.dialogFrame = null;
		this.bubbleImage = null;
		this.mapBuffer = null;
		if (this.map != null) {
			this.map.release();
			this.map = null;
		}
		this.bufferGraphics = null;
		// messages is created only by setDialogText, so a script without a dialog leaves it null.
		if (this.messages != null)
			this.messages.removeAllElements();
		this.messages = null;
		this.dialogImage = null;
		// script is not null-checked, so release requires load to have created it.
		this.script.release();
		this.script = null;
		System.gc();
	}

	public final void resume() {
		if (control.GameConfig.musicOn) {
			if (control.GameConfig.controller != null) {
				control.GameConfig.controller.stop();
				control.GameConfig.controller.release();
				control.GameConfig.controller = null;
			}
			// Repeats load's level-to-track choice and creates a new player for that track.
			int musicName = 0;
			switch (control.GameConfig.levelCount) {
			case 0:
			case 1:
			case 8:
			case 17:
				musicName = 1;
				break;
			case 2:
			case 3:
			case 7:
			case 9:
			case 10:
				musicName = 3;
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
				musicName = 2;
				break;
			}
			control.GameConfig.controller = new tools.SoundPlayer("/" + musicName + ".mid", 0, -1);
			control.GameConfig.controller.play();
		}
	}
}
