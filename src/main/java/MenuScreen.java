/*
 * Runs a soft-key menu for a MIDP canvas. setState picks which string ids go into items, sets
 * itemCount, and calls Display.navigate for the new state. handleKey sends the -6 and -7 keys to
 * the select and back handlers, moves the cursor with keys 4 and 6, and wraps it. In state 0,
 * paint draws the highlighted entry as a bar with an arrow on each side. The static pendingAction
 * keeps the last soft key, and applyPending replays it unless a handler has set it to 1000 after
 * opening a message box.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the menu state, its list of string ids and a wrapping cursor; all of its logic depends on
 * static fields of Display.
 */
public final class MenuScreen {
	/**
	 * The canvas passed to MessageBox.show and switched with setScreen when a game is loaded.
	 */
	public Display canvas;

	/**
	 * Selects the item list in setState; handleSelect, handleBack and paint act only in state 0.
	 */
	public byte state;

	/**
	 * Number of valid slots at the start of items; the cursor wraps within 0..itemCount-1.
	 */
	public byte itemCount;

	/**
	 * String ids shown by the menu; handleSelect also switches on these ids.
	 */
	public int[] items;

	public byte cursor;

	/**
	 * Static, so it outlives any one instance; 1000 marks that nothing should be replayed.
	 */
	public static int pendingAction;

	public MenuScreen(Display canvas) {
		this.canvas = canvas;
	}

	/**
	 * Resets the cursor before the list is rebuilt, so the old position never indexes a shorter
	 * list. States that do not set itemCount keep the previous list.
	 */
	public final void setState(byte newState) {
		state = newState;
		resetCursor();
		// Allocated once and reused; later states overwrite only the slots they need.
		if (items == null)
			items = new int[15];

		switch (state) {
			case 0 : {
				// From level 2 on, id 24 is put in front, giving seven entries instead of six.
				if (Display.level < 2) {
					items[0] = 2;
					items[1] = 3;
					items[2] = 5;
					items[3] = 4;
					items[4] = 6;
					items[5] = 8;
					itemCount = 6;
				} else {
					items[0] = 24;
					items[1] = 2;
					items[2] = 3;
					items[3] = 5;
					items[4] = 4;
					items[5] = 6;
					items[6] = 8;
					itemCount = 7;
				}
				Display.navigate(2, 1);
				return;
			}
			case 1 : {
				Drawing.setText(Drawing.getString(51), 0, Display.screenWidth - 20);
				itemCount = 0;
				Display.navigate(0, 5);
				return;
			}
			case 2 : {
				Display.navigate(2, 5);
				return;
			}
			case 4 : {
				items[0] = 24;
				items[1] = 1;
				items[2] = 3;
				items[3] = 5;
				items[4] = 26;
				itemCount = 5;
				Display.navigate(2, 5);
				return;
			}
			case 5 : {
				Drawing.setText(
						"Example Studio\nJ. Doe\n"
								+ Display.app
										.getAppProperty("MIDlet-Version")
								+ '\n' + Drawing.getString(235),
						0, Display.screenWidth - 20);
				itemCount = 0;
				Display.navigate(0, 5);
				break;
			}
			default :
				break;
		}
	}

	public final void resetCursor() {
		cursor = 0;
	}

	/**
	 * Replays the stored soft key only while Display is both active and scrolling.
	 */
	public final void applyPending() {
		if (Display.active && Display.scrolling
				&& pendingAction != 1000) {
			handleKey(pendingAction);
		}
	}

	/**
	 * Stores -6 first; each branch that opens a message box then replaces it with 1000.
	 */
	private void handleSelect() {
		pendingAction = -6;
		switch (state) {
			case 0 : {
				// While Display is inactive, a soft key only marks Display busy and opens nothing.
				if (!Display.active) {
					Display.setBusy(Display.currentTime, true);
					return;
				}
				if (Display.scrolling) {
					switch (items[cursor]) {
						case 2 : {
							// Id 2 sits at slot 0 only in the level below 2 list of state 0, so
							// the cursor position chooses which of the two dialogs opens.
							if (cursor == 0) {
								byte[] options = new byte[4];
								for (byte i = 0; i < 4; i++)
									options[i] = (byte) (34 + i);
								MessageBox.show(canvas, 7, Display.currentTime, 0, 0,
										Drawing.getString(30), null, options,
										true, false, 0);
								MessageBox.selectedOption = 1;
								Display.setBusy(Display.currentTime, false);
								Config.muted = 0;
								Display.navigate(8, 0);
								Options.stopAll();
								return;
							}
							byte[] options = new byte[2];
							options[0] = 3;
							options[1] = 4;
							MessageBox.show(canvas, 16, Display.currentTime, 0, 0, null,
									Drawing.getString(237), options, true, false,
									0);
							Display.setBusy(Display.currentTime, false);
							Display.navigate(2, 0);
							pendingAction = 1000;
							return;
						}
						case 3 : {
							MessageBox.show(canvas, 3, Display.currentTime, 0, 0, null,
									Drawing.getString(51), null, true, false, 0);
							Display.setBoxTop(Display.screenHeight - 10);
							Display.setBusy(Display.currentTime, false);
							Display.navigate(0, 5);
							pendingAction = 1000;
							return;
						}
						case 4 : {
							String s = "";
							// Builds six numbered lines from highScores, for example "1.   "
							// followed by the first score.
							for (int i = 0; i < 6; i++) {
								s += "" + (i + 1) + ".   " + Display.highScores[i] + '\n';
							}
							MessageBox.show(canvas, 3, Display.currentTime, 0, 0,
									Drawing.getString(236), s, null, true, false,
									0);
							Display.setBusy(Display.currentTime, false);
							Display.navigate(0, 5);
							pendingAction = 1000;
							return;
						}
						case 5 : {
							byte[] options = new byte[4];
							options[0] = 27;
							options[1] = 31;
							options[2] = 32;
							options[3] = 33;
							MessageBox.show(canvas, 6, Display.currentTime, 0, 0,
									Drawing.getString(5), null, options, true,
									false, 0);
							Display.setBusy(Display.currentTime, false);
							Display.navigate(2, 5);
							pendingAction = 1000;
							return;
						}
						case 6 : {
							String s = Display.app
									.getAppProperty("MIDlet-Version")
									+ '\n'
									+ Drawing.getString(235)
									+ '\n'
									+ Display.app
											.getAppProperty("MIDlet-Version");
							MessageBox.show(canvas, 3, Display.currentTime, 0, 0, null,
									s, null, true, false, 0);
							Display.setBoxTop(Display.screenHeight - 10);
							Display.setBusy(Display.currentTime, false);
							Display.navigate(0, 5);
							pendingAction = 1000;
							return;
						}
						case 8 : {
							byte[] options = new byte[2];
							options[0] = 3;
							options[1] = 4;
							MessageBox.show(canvas, 2, Display.currentTime, 0, 0, null,
									Drawing.getString(23), options, true, false,
									0);
							Display.setBoxTop(Display.screenHeight - 10);
							Display.setBusy(Display.currentTime, false);
							Display.navigate(2, 0);
							pendingAction = 1000;
							break;
						}
						// Loads the game and switches the canvas to screen 3. pendingAction is
						// left at -6 here.
						case 24 : {
							ACode.loadGame();
							Display.setBusy(Display.currentTime, false);
							MessageBox.show(canvas, 4, Display.currentTime, 0, 0, null,
									Drawing.getString(21), null, true, false, 0);
							Display.setBoxTop(Display.screenHeight - 10);
							canvas.setScreen((byte) 3);
							Display.navigate(0, 0);
							return;
						}
						default :
							break;
					}
				}
				break;
			}
			default :
				break;
		}
	}

	/**
	 * The back key opens the same two-option dialog as item id 8 in handleSelect.
	 */
	private void handleBack() {
		pendingAction = -7;
		switch (state) {
			case 0 : {
				if (!Display.active) {
					Display.setBusy(Display.currentTime, true);
					return;
				}
				if (Display.scrolling) {
					byte[] options = new byte[2];
					options[0] = 3;
					options[1] = 4;
					MessageBox.show(canvas, 2, Display.currentTime, 0, 0, null,
							Drawing.getString(23), options, true, false, 0);
					Display.setBoxTop(Display.screenHeight - 10);
					Display.setBusy(Display.currentTime, false);
					Display.navigate(2, 0);
					pendingAction = 1000;
				}
				break;
			}
			default :
				break;
		}
	}

	public final void handleKey(int key) {
		// -6 and -7 are the soft key codes
		if (key == -6) {
			handleSelect();
		} else if (key == -7) {
			handleBack();
		} else if (key == Canvas.KEY_NUM4) {
			cursor--;
		} else if (key == Canvas.KEY_NUM6) {
			cursor++;
		}
		// Wraps in both directions; with itemCount 6, moving left from 0 gives 5 and moving right
		// from 5 gives 0. With itemCount 0 the cursor stays at 0.
		if (cursor < 0) {
			cursor = (byte) (itemCount - 1);
		} else if (cursor > itemCount - 1) {
			cursor = 0;
		}
	}

	public final void paint(Graphics g) {
		switch (state) {
			case 0 : {
				drawMenu(g);
				break;
			}
			default :
				break;
		}
	}

	private void drawMenu(Graphics g) {
		// The cover is skipped when ACode.mode is 2. Otherwise it is loaded once after System.gc()
		// and cached in Display.coverImage.
		if (ACode.mode != 2) {
			if (Display.coverImage == null) {
				System.gc();
				Display.coverImage = Drawing.loadImage("cover");
			}
			g.drawImage(Display.coverImage, Display.centerX, 0, Graphics.HCENTER | Graphics.TOP);
		}

		String item = Drawing.getString(items[cursor]);
		int x = Display.centerX
				- Drawing.textWidth(item, 0) / 2;
		// The bar's top edge sits 1.5 text cells plus 10 pixels above the bottom; for a height of
		// 208 and a cell of 12, that is 208-10-18=180.
		int barY = Display.screenHeight - 10 - (3 * Drawing.cellSizes[0] / 2);
		int itemY = barY + Drawing.cellSizes[0] / 2 - Display.frames[65].height / 2;
		// tile the shading sprite across the whole width
		for (int tileX = 0; tileX < Display.screenWidth; tileX += Display.frames[65].width) {
			Drawing.drawSprite(g, Display.spriteSheet, 65, tileX, itemY);
		}
		Drawing.drawText(g, x, barY, item, 0);
		// The arrow sprites sit 3 pixels outside each end of the centred text and are centred
		// vertically in the text cell.
		Drawing.drawSprite(g, Display.spriteSheet,
				17, x
						- Display.frames[17].width
						- 3, barY
						+ (Drawing.cellSizes[0] - Display.frames[17].height)
						/ 2);
		Drawing.drawSprite(g, Display.spriteSheet,
				18, Display.centerX
						+ Drawing.textWidth(item, 0) / 2 + 3, barY
						+ (Drawing.cellSizes[0] - Display.frames[18].height)
						/ 2);
	}
}
