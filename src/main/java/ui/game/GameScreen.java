/*
 * Runs the NPC dialog overlay and the map-exit events for a BattleScene. loadElementGroup picks
 * the Element for the current hit, then checkUnlocks, checkRequirements and showPendingDialog
 * compare Cell states in GameScene.mission.scenes to choose which text opens in a fresh
 * DialogPlayer, setting app.menuOpen and BattleScene.phase to 1. render draws one of the message,
 * subtitle, banner or dialog, and handleKey or update advances it. When the dialog finishes, they
 * restore the group's saved action, refresh the potion slots and set phase back to 0. runEvent
 * checks exit gates and cartoon-script conditions, then setEventState writes the destination level
 * and entry point into GameConfig before a fade starts.
 */
package ui.game;

import javax.microedition.lcdui.Graphics;

import elements.CartoonLoader;
import elements.Cell;
import elements.Element;

public final class GameScreen {
	public BattleScene app = null;

	// Dialog sub-system
	public Cell currentElement = null;
	/**
	 * Scratch slot for each prerequisite cell looked up during a check; it is overwritten on every
	 * lookup.
	 */
	public Cell tempElement = null;
	/**
	 * Set by loadElementGroup; every dialog check and every dialog close dereferences it, so it
	 * must be non-null first.
	 */
	public Element currentGroup = null;
	/**
	 * Replaced by a new DialogPlayer whenever a text opens, with the old one released first; it is
	 * null once a dialog closes.
	 */
	public dialog.DialogPlayer dialog = null;

	// Owns the CartoonLoader lifetime.
	private CartoonLoader cartoonLoader = null;

	// Banner / prompt overlay fields
	public boolean showingBanner = false;
	public String bannerText = null;

	// Custom dialog (subtitle) overlay flag
	public boolean showingSubtitle = false;
	public String subtitleText = null;

	/**
	 * Holds currentGroup.action as captured by applyDirection, and is written back when the dialog
	 * closes, which undoes the turn made by face().
	 */
	public int savedStateIndex = 0;
	public boolean showingMessage = false;
	/**
	 * Counted down once per update call while showingMessage is set; at zero the dialog is
	 * advanced.
	 */
	public int messageTimer = 0;
	public String messageText = null;

	// Frame counter, reset when a dialog key is confirmed
	private int frameCounter = 0;

	// When set, closing the dialog leaves BattleScene.phase unchanged once
	public boolean skipNext = false;

	public GameScreen(BattleScene app) {
		this.app = app;
	}

	// ---- Banner / prompt overlay ----

	private void drawBanner(Graphics g) {
		g.setFont(tools.DrawUtil.font);
		int clipX = 0;
		int clipY = 0;
		int width = tools.DrawUtil.font.stringWidth(bannerText) + 10;
		int height = tools.DrawUtil.font.getHeight();
		g.setClip(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		int bgX = 0;
		int bgY = 0;
		// bgW and bgH hold the left and top edges of the centred text box; with centerX 120 and
		// text 100 wide, width is 110 and the edge is 120 - 55 = 65.
		int bgW = tools.ScreenMetrics.centerX - (width >> 1);
		int bgH = tools.ScreenMetrics.centerY - (height >> 1);
		// Each of the three boxes is 2 narrower and 2 shorter than the one before it, leaving a
		// one-pixel ring of each of the first two colours around the innermost fill.
		g.setColor(837120);
		g.fillRect(bgW - 10, bgH - 4, width + 20, height + 8);
		g.setColor(16776960);
		g.fillRect(bgW - 9, bgH - 3, width + 18, height + 6);
		g.setColor(6684672);
		g.fillRect(bgW - 8, bgH - 2, width + 16, height + 4);
		g.setColor(16777215);
		// Confines the text to the padded width and one line height, starting 10 above centre.
		g.setClip(tools.ScreenMetrics.centerX - (width >> 1), tools.ScreenMetrics.centerY - 10, width, height);
		// Anchor 17 is HCENTER | TOP, so the string is centred on centerX with its top at centerY
		// - 10.
		g.drawString(bannerText, tools.ScreenMetrics.centerX, tools.ScreenMetrics.centerY - 10, 17);
	}

	/**
	 * Draws the same frame as drawBanner, but keeps the full-screen clip while drawing the text.
	 */
	private void drawSubtitle(Graphics g) {
		g.setFont(tools.DrawUtil.font);
		int clipX = 0;
		int clipY = 0;
		int width = tools.DrawUtil.font.stringWidth(subtitleText) + 10;
		int height = tools.DrawUtil.font.getHeight();
		g.setClip(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		int bgX = 0;
		int bgY = 0;
		int bgW = tools.ScreenMetrics.centerX - (width >> 1);
		int bgH = tools.ScreenMetrics.centerY - (height >> 1);
		g.setColor(837120);
		g.fillRect(bgW - 10, bgH - 4, width + 20, height + 8);
		g.setColor(16776960);
		g.fillRect(bgW - 9, bgH - 3, width + 18, height + 6);
		g.setColor(6684672);
		g.fillRect(bgW - 8, bgH - 2, width + 16, height + 4);
		g.setColor(16777215);
		g.drawString(subtitleText, tools.ScreenMetrics.centerX, tools.ScreenMetrics.centerY - 10, 17);
	}

	// ---- Dialog / element system ----

	public final void checkUnlocks() {
		// Walks cellKeys in order and opens texts[i] for the first cell in state 0 whose keys[0]
		// prerequisites all match expected[0], or which has none; the return stops at that first
		// match.
		if (currentGroup.cellKeys.length != 0) {
			for (int i = 0; i < currentGroup.cellKeys.length; ++i) {
				currentElement = (Cell) GameScene.mission.scenes.get(currentGroup.cellKeys[i]);
				if (currentElement.state == 0) {
					if (currentElement.keys[0].length == 0) {
						if (dialog != null) {
							dialog.release();
						}
						dialog = null;
						dialog = new dialog.DialogPlayer(2, 0, 10, this);
						dialog.show(currentGroup.texts[i], 0, 0, tools.ScreenMetrics.width, 59);
						app.menuOpen = true;
						BattleScene.phase = 1;
						return;
					}
					// With 3 prerequisites and only 2 matching, no text opens and the loop moves
					// on to the next cell.
					int count = 0;
					for (int j = 0; j < currentElement.keys[0].length; ++j) {
						tempElement = (Cell) GameScene.mission.scenes.get(currentElement.keys[0][j]);
						if (tempElement.state == currentElement.expected[0][j]) {
							++count;
						}
					}
					if (count == currentElement.keys[0].length) {
						if (dialog != null) {
							dialog.release();
						}
						dialog = null;
						dialog = new dialog.DialogPlayer(2, 0, 10, this);
						dialog.show(currentGroup.texts[i], 0, 0, tools.ScreenMetrics.width, 59);
						app.menuOpen = true;
						BattleScene.phase = 1;
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns false right after opening a dialog for the first checkKeys cell in state 1; returns
	 * true only when no such cell exists.
	 */
	public final boolean checkRequirements() {
		if (currentGroup.checkKeys.length != 0) {
			for (int i = 0; i < currentGroup.checkKeys.length; ++i) {
				currentElement = (Cell) GameScene.mission.scenes.get(currentGroup.checkKeys[i]);
				if (currentElement.state == 1) {
					int count = 0;
					int matchCount = 0;
					int failCount = 0;
					// Every condition is either a keys[2] cell match or a requirement row, and
					// each one satisfied adds one to count.
					int keysLen = currentElement.keys[2].length;
					int reqLen = currentElement.requirements.length;
					if (keysLen != 0) {
						for (int j = 0; j < keysLen; ++j) {
							tempElement = (Cell) GameScene.mission.scenes.get(currentElement.keys[2][j]);
							if (tempElement.state == currentElement.expected[2][j]) {
								++count;
							}
						}
					}
					if (reqLen != 0) {
						for (int j = 0; j < reqLen; ++j) {
							int type;
							// Rows are [type, amount]: type 1 tests gold, type 2 tests coins, and
							// types above 9 pass both values to hasBuff. A row {1, 50} counts when
							// gold is at least 50; other types never count, so they block success.
							if ((type = currentElement.requirements[j][0]) == 1) {
								if (GameScene.player.gold >= currentElement.requirements[j][1]) {
									++count;
								}
							} else if (type == 2) {
								if (GameScene.player.coins >= currentElement.requirements[j][1]) {
									++count;
								}
							} else if (type > 9 && GameScene.player.hasBuff(currentElement.requirements[j][0], currentElement.requirements[j][1])) {
								++count;
							}
						}
					}
					// When every condition holds, doneTexts[i] opens; otherwise failTexts[i]
					// opens, or idleText if failTexts is empty.
					if (count == keysLen + reqLen) {
						if (dialog != null) {
							dialog.release();
						}
						dialog = null;
						dialog = new dialog.DialogPlayer(2, 0, 10, this);
						dialog.show(currentGroup.doneTexts[i], 0, 0, tools.ScreenMetrics.width, 60);
						app.menuOpen = true;
						BattleScene.phase = 1;
						return false;
					}
					if (currentGroup.failTexts.length == 0) {
						if (dialog != null) {
							dialog.release();
						}
						dialog = null;
						dialog = new dialog.DialogPlayer(2, 0, 10, this);
						dialog.show(currentGroup.idleText, 0, 0, tools.ScreenMetrics.width, 60);
						app.menuOpen = true;
						BattleScene.phase = 1;
						return false;
					}
					if (dialog != null) {
						dialog.release();
					}
					dialog = null;
					dialog = new dialog.DialogPlayer(2, 0, 10, this);
					dialog.show(currentGroup.failTexts[i], 0, 0, tools.ScreenMetrics.width, 60);
					app.menuOpen = true;
					BattleScene.phase = 1;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Any cellKeys cell in state 5 suppresses the idle text; otherwise idleText opens only when no
	 * dialog is already open, so a text chosen by the checks is kept.
	 */
	public final void showPendingDialog() {
		if (currentGroup.cellKeys != null) {
			for (int i = 0; i < currentGroup.cellKeys.length; ++i) {
				if (((Cell) GameScene.mission.scenes.get(currentGroup.cellKeys[i])).state == 5) {
					return;
				}
			}
		}
		if (dialog == null) {
			if (dialog != null) {
				dialog.release();
			}
			dialog = null;
			dialog = new dialog.DialogPlayer(2, 0, 10, this);
			dialog.show(currentGroup.idleText, 0, 0, tools.ScreenMetrics.width, 59);
			app.menuOpen = true;
			BattleScene.phase = 1;
		}
	}

	public final void loadElementGroup() {
		Object obj = null;
		// The key is the decimal string of hitResult[0], e.g. 7 gives "7"; if the scene has no
		// such entry, currentGroup becomes null.
		String elemName = Integer.toString(app.hitResult[0]);
		currentGroup = null;
		currentGroup = (Element) app.scene.npcs.get(elemName);
	}

	/**
	 * Saves the action before turning so that closing the dialog restores it. Only groups with
	 * more than two slots turn, and every path returns false.
	 */
	public final boolean applyDirection() {
		savedStateIndex = currentGroup.action;
		if (currentGroup.slotCount > 2) {
			// Key -2 faces 0, -1 faces 1, -4 faces 2 and -3 faces 3.
			switch (app.keyA) {
				case -2: {
					currentGroup.face(0);
					break;
				}
				case -1: {
					currentGroup.face(1);
					break;
				}
				case -4: {
					currentGroup.face(2);
					break;
				}
				case -3: {
					currentGroup.face(3);
					break;
				}
				default:
					return false;
			}
		}
		return false;
	}

	// ---- Event / cartoon system ----

	public final void runEvent(int eventSlot) {
		Object elemKey = null;
		// While Platform reports busy, the call does nothing.
		if (Platform.isBusy()) {
			return;
		}
		// Event slots start at 21, so slot 21 reads row 0 of outInterfaces and outLinks; a 0 in
		// column 2 means the exit has no gate cell.
		if (app.scene.outInterfaces[eventSlot - 21][2] == 0) {
			if (app.scene.outLinks[eventSlot - 21] != null) {
				// Tries each linked cartoon script in order and skips any that fail to load. The
				// first script whose conditions all hold starts fade 1 and returns; conditions[0]
				// holds cell keys and conditions[1] holds their expected states as decimal
				// strings.
				for (int i = 0; i < app.scene.outLinks[eventSlot - 21].length; ++i) {
					control.GameConfig.cartoonId = app.scene.outLinks[eventSlot - 21][i];
					cartoonLoader = new CartoonLoader();
					try {
						cartoonLoader.loadInitData("/cartoonScript/cartoon" + control.GameConfig.cartoonId + ".bin");
					} catch (Exception e) {
						logException(e);
						e.printStackTrace();
						continue;
					}
					int count = 0;
					for (int j = 0; j < cartoonLoader.conditions[0].size(); ++j) {
						String key = (String) cartoonLoader.conditions[0].elementAt(j);
						int val = Integer.parseInt((String) cartoonLoader.conditions[1].elementAt(j));
						Cell elem;
						if ((elem = (Cell) GameScene.mission.scenes.get(key)).state == val) {
							++count;
						}
					}
					if (count == cartoonLoader.conditions[0].size()) {
						app.frameCounter = 0;
						setEventState(eventSlot);
						GameScene.startFade(1);
						cartoonLoader.release();
						cartoonLoader = null;
						return;
					}
				}
			}
			// If no links exist or no script matched, the exit runs as a plain transition with
			// fade 0.
			app.frameCounter = 0;
			setEventState(eventSlot);
			control.GameConfig.fading = true;
			control.GameConfig.fadingIn = false;
			GameScene.startFade(0);
		} else {
			Object elemName = null;
			Cell elem;
			// The gate cell is looked up by the decimal string of column 2. State 2 takes the same
			// cartoon-then-transition path, state 3 shows the blocked text, state 1 tries to open
			// the gate, and any other state does nothing.
			if ((elem = (Cell) GameScene.mission.scenes.get(Integer.toString(app.scene.outInterfaces[eventSlot - 21][2]))).state == 2) {
				if (app.scene.outLinks[eventSlot - 21] != null) {
					for (int i = 0; i < app.scene.outLinks[eventSlot - 21].length; ++i) {
						control.GameConfig.cartoonId = app.scene.outLinks[eventSlot - 21][i];
						cartoonLoader = new CartoonLoader();
						try {
							cartoonLoader.loadInitData("/cartoonScript/cartoon" + control.GameConfig.cartoonId + ".bin");
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						int count = 0;
						for (int j = 0; j < cartoonLoader.conditions[0].size(); ++j) {
							String key = (String) cartoonLoader.conditions[0].elementAt(j);
							int val = Integer.parseInt((String) cartoonLoader.conditions[1].elementAt(j));
							Cell elem2;
							if ((elem2 = (Cell) GameScene.mission.scenes.get(key)).state == val) {
								++count;
							}
						}
						if (count == cartoonLoader.conditions[0].size()) {
							app.frameCounter = 0;
							setEventState(eventSlot);
							GameScene.startFade(1);
							cartoonLoader.release();
							cartoonLoader = null;
							return;
						}
					}
				}
				app.frameCounter = 0;
				setEventState(eventSlot);
				control.GameConfig.fading = true;
				control.GameConfig.fadingIn = false;
				GameScene.startFade(0);
			} else if (elem.state == 3) {
				app.showBlocked = true;
				app.textTimer = 0;
			} else if (elem.state == 1) {
				// This branch only changes states; the exit itself runs on a later call, once the
				// gate is found in state 2.
				int count = 0;
				if (elem.keys[2].length > 0) {
					Object name = null;
					for (int j = 0; j < elem.keys[2].length; ++j) {
						Cell elem2;
						if ((elem2 = (Cell) GameScene.mission.scenes.get(elem.keys[2][j])).state == elem.expected[2][j]) {
							++count;
						}
					}
				}
				// Every keys[2] cell must match. On success the gate moves to state 2 and every
				// cell in keys[3] is set to its expected[3] value.
				if (elem.keys[2].length == count) {
					elem.state = 2;
					for (int j = 0; j < elem.keys[3].length; ++j) {
						Cell nextElem;
						(nextElem = (Cell) GameScene.mission.scenes.get(elem.keys[3][j])).state = elem.expected[3][j];
					}
				}
			}
		}
	}

	private static void logException(Exception e) {
		String out = (e = e).toString();
	}

	/**
	 * Clears the whole screen to black, then centres the message, using the string's width as the
	 * box width.
	 */
	private void drawMessage(Graphics g) {
		g.setFont(tools.DrawUtil.font);
		g.setColor(0);
		g.setClip(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		g.fillRect(0, 0, tools.ScreenMetrics.width, tools.ScreenMetrics.height);
		if (messageText != null) {
			g.setColor(16777215);
			int btnW = tools.DrawUtil.font.stringWidth(messageText);
			tools.DrawUtil.drawCentered(g, messageText, tools.ScreenMetrics.centerX, tools.ScreenMetrics.centerY, btnW, tools.DrawUtil.lineSpacing);
		}
	}

	/**
	 * Graphics.translate adds to the current origin. With translateY at 3, the calls move by
	 * +translateX, -translateX, +translateX, then -translateX (Java gives -1 % 2 as -1), and the
	 * fifth call translates back to the origin and clears the flags.
	 */
	public final void applyShake(Graphics g) {
		if (dialog.translating) {
			Graphics gDialog;
			int txOff;
			int tyOff;
			int tx;
			if (dialog.translateY-- < 0) {
				dialog.translateX = 0;
				dialog.translateY = 0;
				dialog.translating = false;
				gDialog = g;
				txOff = -g.getTranslateX();
				tyOff = g.getTranslateY();
				tx = -tyOff;
			} else if (dialog.translateY % 2 == 0) {
				gDialog = g;
				txOff = 0;
				tx = dialog.translateX;
			} else {
				gDialog = g;
				txOff = 0;
				tyOff = dialog.translateX;
				tx = -tyOff;
			}
			gDialog.translate(txOff, tx);
		}
	}

	/**
	 * Column 0 is the destination level and column 1 the entry point. Level 20 returns to the
	 * saved scene and clears arenaMode, and 17 outside the arena saves the return point and enters
	 * arena mode. Level 21 goes to 14 outside the arena or to 17, entry 1, inside it; anything
	 * else, including 17 while in the arena, copies the row directly.
	 */
	private void setEventState(int eventSlot) {
		if (app.scene.outInterfaces[eventSlot - 21][0] == 20) {
			control.GameConfig.levelCount = control.GameConfig.returnScene;
			control.GameConfig.entryPoint = control.GameConfig.returnEntryPoint;
			GameScene.player.arenaMode = false;
		} else if (app.scene.outInterfaces[eventSlot - 21][0] == 17 && !GameScene.player.arenaMode) {
			control.GameConfig.returnScene = control.GameConfig.levelCount;
			// A level not listed here, such as 4, leaves returnEntryPoint at its previous value.
			switch (control.GameConfig.levelCount) {
				case 2: {
					control.GameConfig.returnEntryPoint = 3;
					break;
				}
				case 7:
				case 13: {
					control.GameConfig.returnEntryPoint = 2;
					break;
				}
				case 3: {
					control.GameConfig.returnEntryPoint = 1;
					break;
				}
				case 5:
				case 9: {
					control.GameConfig.returnEntryPoint = 2;
					break;
				}
			}
			control.GameConfig.levelCount = app.scene.outInterfaces[eventSlot - 21][0];
			control.GameConfig.entryPoint = app.scene.outInterfaces[eventSlot - 21][1];
			GameScene.player.arenaMode = true;
		} else if (app.scene.outInterfaces[eventSlot - 21][0] == 21 && !GameScene.player.arenaMode) {
			control.GameConfig.levelCount = 14;
			control.GameConfig.entryPoint = app.scene.outInterfaces[eventSlot - 21][1];
		} else if (app.scene.outInterfaces[eventSlot - 21][0] == 21 && GameScene.player.arenaMode) {
			control.GameConfig.levelCount = 17;
			control.GameConfig.entryPoint = 1;
		} else {
			control.GameConfig.levelCount = app.scene.outInterfaces[eventSlot - 21][0];
			control.GameConfig.entryPoint = app.scene.outInterfaces[eventSlot - 21][1];
		}
	}

	// ---- Public lifecycle methods ----

	public final void render(Graphics g) {
		// Exactly one layer is drawn per frame, in priority message, subtitle, banner, then
		// dialog; the last case needs dialog to be non-null.
		if (showingMessage) {
			drawMessage(g);
		} else if (showingSubtitle) {
			drawSubtitle(g);
		} else if (showingBanner) {
			drawBanner(g);
		} else {
			dialog.render(g);
		}
	}

	/**
	 * The dialog only advances while a message shows. With messageTimer at 2, two calls count down
	 * and the third forces the line done, closes the dialog if update reports it finished, and
	 * always clears showingMessage; frameCounter rises on every call.
	 */
	public final void update() {
		if (showingMessage) {
			if (messageTimer <= 0) {
				dialog.lineDone = true;
				if (dialog.update()) {
					if (dialog != null) {
						dialog.release();
					}
					dialog = null;
					app.menuOpen = false;
					app.skillSlotA = GameScene.player.findHpPotion();
					app.skillSlotB = GameScene.player.findMpPotion();
					currentGroup.action = savedStateIndex;
					BattleScene.phase = 0;
				}
				showingMessage = false;
			} else {
				--messageTimer;
			}
		}
		++frameCounter;
	}

	public final void handleKey(int keyCode) {
		switch (keyCode) {
			// 53 is Canvas.KEY_NUM5; both codes act as confirm.
			case 53:
			case -5: {
				// Confirm is ignored while a message shows; the message closes only through the
				// timer in update.
				if (showingMessage) {
					return;
				}
				// The first confirm on a subtitle or banner dismisses the overlay and forces the
				// line done before advancing, whereas the plain dialog branch advances without
				// setting lineDone.
				if (showingSubtitle) {
					showingSubtitle = false;
					dialog.lineDone = true;
					frameCounter = 0;
					if (dialog.update()) {
						if (dialog != null) {
							dialog.release();
						}
						dialog = null;
						app.menuOpen = false;
						app.skillSlotA = GameScene.player.findHpPotion();
						app.skillSlotB = GameScene.player.findMpPotion();
						currentGroup.action = savedStateIndex;
						// skipNext covers a single close: it is cleared after every close, whether
						// or not it held phase.
						if (!skipNext) {
							BattleScene.phase = 0;
						}
						skipNext = false;
						return;
					}
				} else if (showingBanner) {
					showingBanner = false;
					dialog.lineDone = true;
					frameCounter = 0;
					if (dialog.update()) {
						if (dialog != null) {
							dialog.release();
						}
						dialog = null;
						app.menuOpen = false;
						app.skillSlotA = GameScene.player.findHpPotion();
						app.skillSlotB = GameScene.player.findMpPotion();
						currentGroup.action = savedStateIndex;
						if (!skipNext) {
							BattleScene.phase = 0;
						}
						skipNext = false;
						return;
					}
				} else {
					frameCounter = 0;
					if (dialog.update()) {
						if (dialog != null) {
							dialog.release();
						}
						dialog = null;
						app.menuOpen = false;
						app.skillSlotA = GameScene.player.findHpPotion();
						app.skillSlotB = GameScene.player.findMpPotion();
						currentGroup.action = savedStateIndex;
						if (!skipNext) {
							BattleScene.phase = 0;
						}
						skipNext = false;
						return;
					}
				}
				// When dialog.update() returns false, the dialog stays open and phase is
				// unchanged.
				break;
			}
		}
	}
}
