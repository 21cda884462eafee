package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas {

	private GameMidlet controls;
	public Graphics screenGraphics, backGraphics;

	// MIDI Player
	public Player players[];
	public byte currentPlayer;
	public int hudFlag = 0;

	// Vibração
	public static final int stageTimes[] = { 0, 50, 70, 99 };
	public int level = 0;
	public long lastTime;
	public int counter = 0;

	/**
	 * All slots start empty and no player is current; a non-positive size keeps any existing
	 * array.
	 */
	public void allocatePlayers(int index, int size) {
		if (size <= 0)
			return;
		players = new Player[size];
		hudFlag = size;
		currentPlayer = -1;

		for (int i = 0; i < hudFlag; i++) {
			players[i] = null;
		}
	}

	public void loadMidi(byte index) throws IOException {
		if (players[index] != null) {
			stopMidi(index);
		}
		try {
			// Resource names are "S" followed by the decimal index, e.g. index 3 loads "S3".
			InputStream in = getClass().getResourceAsStream(
					new StringBuffer().append("S").append(index).toString());
			players[index] = Manager.createPlayer(in, "audio/midi");
			players[index].realize();

			while (players[index].getState() != Player.REALIZED);

		} catch (Exception e) {
		}
	}

	public void playMidi(byte index, int maxIndex, int volume, int repeat) {
		if (volume == 0)
			return;
		// An index equal to hudFlag is still let through and will index past the array.
		if (index > hudFlag)
			return;
		if (players[index] == null)
			return;

		try {
			// Switching tracks stops the current one first; replaying the same track only stops
			// and restarts it.
			if (index != currentPlayer) {
				stopMidi(maxIndex);
				players[index].prefetch();

				while (players[index].getState() != Player.PREFETCHED);

			} else {
				players[index].stop();
			}

			players[index].setLoopCount(repeat);
			players[index].start();

			currentPlayer = index;

			setVolume(maxIndex, volume);

		} catch (Exception ave) {
			currentPlayer = -1;
		}
	}

	public void setVolume(int max, int volume) {
		if (currentPlayer == -1)
			return;

		if (players[currentPlayer] != null) {
			try {
				VolumeControl volumeControl = (VolumeControl) ((Controllable) players[currentPlayer])
						.getControl("VolumeControl");
				if (volume == 0) {
					volumeControl.setMute(true);
				} else {
					volumeControl.setMute(false);
				}

				volumeControl.setLevel(volume);
			} catch (Exception e) {
			}
		}
	}

	public int getPlayState(int unused) {
		if (currentPlayer == -1)
			return 100;
		try {
			if (players[currentPlayer] != null) {
				int state = players[currentPlayer].getState();

				if (state == Player.REALIZED) {
					return 0;
				}
				if (state == Player.PREFETCHED) {
					return 0;
				}

				return state;
			}
		} catch (Exception ave) {
		}

		return 0;
	}

	public void stopMidi(int unused) {
		if (currentPlayer == -1)
			return;

		try {
			if (players[currentPlayer] != null) {
				players[currentPlayer].stop();

				while (players[currentPlayer].getState() != Player.PREFETCHED);

				players[currentPlayer].deallocate();
				while (players[currentPlayer].getState() != Player.REALIZED);
			}

		} catch (Exception v) {
		}

		currentPlayer = -1;
	}

	public void vibrate(int unused, long tempo) {
		// Level 0 disables vibration entirely.
		if (level == 0) {
			return;
		}

		try {
			controls.display.vibrate((int) tempo);
		} catch (Exception e) {
		}

		// The end time is stored so updateVibration can clear the counter once the vibration has
		// run its length.
		lastTime = tempo + System.currentTimeMillis();
		counter = 1;
	}

	public void stopVibrate() {
		counter = 0;

		try {
			controls.display.vibrate(0);
		} catch (Exception e) {
		}
	}

	public void updateVibration() {
		if (counter != 1) {
			return;
		}

		if (System.currentTimeMillis() > lastTime) {
			stopVibrate();
		}
	}

	public int isVibrating() {
		return counter;
	}

	public static int readInt(byte dat[], int p) {
		int value = dat[p++];

		if (value < 0) {
			// Bytes are signed in Java; adding 256 turns e.g. -1 into 255 so the OR below does not
			// smear sign bits into the upper bits.
			value = 256 + value;
		}

		int part = dat[p++];

		if (part < 0) {
			part = 256 + part;
		}

		value |= part << 8;

		part = dat[p++];

		if (part < 0) {
			part = 256 + part;
		}

		// The top byte is not masked, so bit 7 of dat[p + 3] carries the sign: the four bytes are
		// read little-endian as a signed 32-bit value, e.g. {0x01, 0x00, 0x00, 0xFF} gives
		// 0xFF000001.
		return value | (part << 16) | (dat[p] << 24);
	}

	/**
	 * Little-endian counterpart of readInt; returns the index just past the four written bytes so
	 * calls can be chained.
	 */
	public static int writeInt(int value, byte dst[], int p) {
		dst[p++] = (byte) (value & 0xFF);
		dst[p++] = (byte) ((value >> 8) & 0xFF);
		dst[p++] = (byte) ((value >> 16) & 0xFF);
		dst[p++] = (byte) ((value >> 24) & 0xFF);

		return p;
	}

	public static int saveRecord(String name, int slot, int length,
			byte content[]) {
		RecordStore recordStore = null;
		// Record IDs in a RecordStore start at 1, so slot 0 maps to record 1.
		slot++;

		try {
			recordStore = RecordStore.openRecordStore(name, true);
			int numRecords = recordStore.getNumRecords();

			// Pads the store with empty records so setRecord below has an existing ID to
			// overwrite; the new records get consecutive IDs only in a freshly created store.
			while (numRecords < slot) {
				recordStore.addRecord(null, 0, 0);
				numRecords++;
			}

			// The old record's bytes are freed when it is replaced, so they count toward the space
			// available for the new content.
			if ((recordStore.getSizeAvailable() + recordStore
					.getRecordSize(slot)) < length) {

				recordStore.closeRecordStore();
				return -1;
			}

			recordStore.setRecord(slot, content, 0, length);

			if (recordStore != null) {
				recordStore.closeRecordStore();
			}

			return length;
		} catch (RecordStoreException e) {
			return -1;
		}
	}

	public static byte[] loadRecord(String name, int slot) {
		RecordStore recordStore = null;
		byte[] record;
		// Same 0-based slot to 1-based record ID mapping as saveRecord.
		slot++;

		try {
			recordStore = RecordStore.openRecordStore(name, false);

			// An early return here leaves the store open; a missing store throws and yields null.
			if (recordStore.getNumRecords() < slot) {
				return null;
			}
			record = recordStore.getRecord(slot);

			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			record = null;
		}

		return record;
	}

	public static void drawOutlinedString(String string, Graphics g,
			int x, int y, int dir) {
		// Draws the string at all nine offsets in a 3x3 block; the caller then draws the text in
		// its own colour on top, leaving a one-pixel border.
		for (int i = -1; i < 2; ++i) {
			for (int j = -1; j < 2; ++j) {
				g.drawString(string, x + i, y + j, dir);
			}
		}
	}

	public static Font menuFont;

	public static int fontWidth;
	public static StringBuffer[] labelBuffers;

	/**
	 * Draws word-wrapped text. '@' ends a line, '&n' inserts labelBuffers[n - 1].
	 * Flag 1 draws an outline, flag 2 centers the text block vertically on y.
	 */
	public static int drawWrappedText(final StringBuffer text, Graphics g,
			final int x, int y, int anchor, final int fontFace,
			final int fontStyle, final int fontSize, final int fontHeight,
			final int boxWidth, final int textColor, final int flags,
			final int outlineColor) {
		String textString = text.toString();
		menuFont = Font.getFont(fontFace, fontStyle, fontSize);

		if (g != null) {
			g.setFont(menuFont);
		}

		String lastWord = "";
		int wordStartIndex = 0;
		int lineStartIndex = 0;
		int wordIndex = 0;
		int mlen = textString.length();

		StringBuffer lineBuffer = new StringBuffer();

		int stH = 0;
		fontWidth = 0;

		// Centring mode: the first pass only measures, starting from y = 0, and the original y is
		// kept in stH for the second, drawing pass.
		if ((flags & 0x2) != 0) {
			stH = y;
			y = 0;
		}

		final short charSpacing = 0;

		while (lineStartIndex < mlen) {
			wordIndex = textString.indexOf(" ", wordStartIndex);

			if (wordIndex == -1) {
				// With no space left, the final word runs to the last character.
				wordIndex = textString.length() - 1;
			}

			String word = textString.substring(wordStartIndex,
					wordIndex + 1);
			boolean plainWord = true;

			int i;
			int sindex = word.indexOf("@");

			if (sindex != -1) {
				// '@' cuts the word at the marker and forces a line break below; the skipped
				// marker is counted in lineStartIndex.
				word = word.substring(0, sindex);
				lineStartIndex++;
				plainWord = false;

			} else {
				int index = word.indexOf("&");

				if (index != -1) {
					int i3 = 0;

					for (i = 1; i < word.length(); i++) {
						// Digits after '&' are parsed as a decimal number, so "&12" refers to
						// labelBuffers[11]; index 0 or a non-digit gives an out-of-range index.
						i3 = ((i3 * 10) + (word.charAt(i) - '0'));
					}

					String auxStr = labelBuffers[i3 - 1].toString();
					StringBuffer result = new StringBuffer();
					result.append(textString.substring(0,
							wordStartIndex));
					result.append(auxStr);
					// The placeholder is spliced out of textString and replaced by the label text,
					// and the length grows by the label length so the loop also walks the inserted
					// text.
					result.append(textString.substring(wordStartIndex
							+ i));

					textString = result.toString();
					lineStartIndex += i;
					mlen += auxStr.length();
					word = "";
					plainWord = false;
				}
			}

			if (plainWord) {
				wordStartIndex += word.length();
			}

			int width = menuFont.stringWidth(new StringBuffer(String.valueOf(word))
					.append(String.valueOf(lineBuffer.toString())).toString())
					+ (lineBuffer.length() * charSpacing);

			// A line is emitted when adding the word would overflow the box, when the end of the
			// text is reached, or at an '@' break.
			if ((width > boxWidth)
					|| ((lineStartIndex + lineBuffer.length()) >= mlen)
					|| (sindex != -1)) {
				if (sindex != -1) {
					if (menuFont.stringWidth(new StringBuffer(String.valueOf(word))
							.append(String.valueOf(lineBuffer.toString())).toString())
							+ (lineBuffer.length() * charSpacing) < boxWidth) {
						lineBuffer.append(word);
						wordStartIndex += sindex + 1;
					}

					word = "";
				}

				// During the measuring pass nothing is drawn and fontWidth is not updated; only
				// the line count advances y.
				if ((flags & 0x2) == 0) {
					if (g != null) {
						if ((flags & 0x1) != 0) {
							g.setColor(outlineColor);

							if ((anchor & 0x1) != 0) {
								drawOutlinedString(lineBuffer.toString(),
										g,
										x - (lineBuffer.length() * charSpacing >> 1),
										y, anchor);
							} else {
								drawOutlinedString(lineBuffer.toString(),
										g, x, y, anchor);
							}
						}

						g.setColor(textColor);

						if ((anchor & 0x1) != 0) {
							g.drawString(lineBuffer.toString(),
									x - (lineBuffer.length() * charSpacing >> 1),
									y, anchor);
						} else {
							g.drawString(lineBuffer.toString(), x, y, anchor);
						}
					}

					width = menuFont.stringWidth(lineBuffer.toString())
							+ (lineBuffer.length() * charSpacing);

					// fontWidth ends up holding the widest drawn line, for callers that size a box
					// around the text.
					if (width > fontWidth) {
						fontWidth = width;
					}
				}

				lineStartIndex += lineBuffer.length();
				lineBuffer.setLength(0);
				y += fontHeight;
			}

			lineBuffer.append(word);
		}

		if ((flags & 0x2) != 0) {
			// Second pass: the block is moved up by half its measured height, so it is centred on
			// the original y; clearing flag 2 stops further recursion.
			return drawWrappedText(text, g, x, stH - (y >> 1),
					anchor, fontFace, fontStyle, fontSize, fontHeight,
					boxWidth, textColor, flags ^ 0x2, outlineColor);
		}
		// Returns the y just below the last line.
		return y;
	}

	public int tick = 0;
	public int keyState;
	public int keysPrev;
	public int flags;
	public int pathX2[];
	public int pathY[];
	public int keyWritePos;
	public int keyReadPos;
	public int keyMask;
	public int actionMask;
	public int drawMode;
	public int itemIndex;
	public int keysBefore;

	public void keyReleased(int keyCode) {

		if (keyCode == KEY_NUM1) {
			releaseKey(5);
		} else if (keyCode == KEY_NUM2) {
			releaseKey(4);
		} else if (keyCode == KEY_NUM3) {
			releaseKey(6);
		} else if (keyCode == KEY_NUM4) {
			releaseKey(1);
		} else if (keyCode == KEY_NUM5) {
			releaseKey(16);
		} else if (keyCode == KEY_NUM6) {
			releaseKey(2);
		} else if (keyCode == KEY_NUM7) {
			releaseKey(9);
		} else if (keyCode == KEY_NUM8) {
			releaseKey(8);
		} else if (keyCode == KEY_NUM9) {
			releaseKey(10);
		} else if (keyCode == KEY_NUM0) {
			releaseKey(32);
		} else if (keyCode == KEY_POUND) {
			releaseKey(128);
		} else if (keyCode == KEY_STAR) {
			releaseKey(48);
		} else {

			int gameAction = getGameAction(keyCode);

			if (gameAction == Canvas.UP) {
				releaseKey(4);
			} else if (gameAction == Canvas.DOWN) {
				releaseKey(8);
			} else if (gameAction == Canvas.LEFT) {
				releaseKey(1);
			} else if (gameAction == Canvas.RIGHT) {
				releaseKey(2);
			} else if (gameAction == Canvas.FIRE) {
				releaseKey(80);
			} else if (gameAction == Canvas.GAME_A) {
				releaseKey(16);
			} else if (gameAction == Canvas.GAME_B) {
				releaseKey(16);
			} else if (gameAction == Canvas.GAME_C) {
				releaseKey(16);
			} else if (gameAction == Canvas.GAME_D) {
				releaseKey(16);
			}
		}
	}

	public void keyPressed(int keyCode) {
		keysBefore = tick;

		// Counts repeated presses of the same key; any other key resets the count.
		if (drawMode == keyCode) {
			itemIndex++;
		} else {
			itemIndex = 0;
		}

		this.drawMode = keyCode;

		if (keyCode == KEY_NUM1) {
			pressKey(5);
		} else if (keyCode == KEY_NUM2) {
			pressKey(4);
		} else if (keyCode == KEY_NUM3) {
			pressKey(6);
		} else if (keyCode == KEY_NUM4) {
			pressKey(1);
		} else if (keyCode == KEY_NUM5) {
			pressKey(16);
		} else if (keyCode == KEY_NUM6) {
			pressKey(2);
		} else if (keyCode == KEY_NUM7) {
			pressKey(9);
		} else if (keyCode == KEY_NUM8) {
			pressKey(8);
		} else if (keyCode == KEY_NUM9) {
			pressKey(10);
		} else if (keyCode == KEY_NUM0) {
			pressKey(32);
		} else if (keyCode == KEY_POUND) {
			pressKey(128);
		} else if (keyCode == KEY_STAR) {
			pressKey(48);
		} else {
			int gameAction = getGameAction(keyCode);

			if (gameAction == Canvas.UP) {
				pressKey(4);
			} else if (gameAction == Canvas.DOWN) {
				pressKey(8);
			} else if (gameAction == Canvas.LEFT) {
				pressKey(1);
			} else if (gameAction == Canvas.RIGHT) {
				pressKey(2);
			} else if (gameAction == Canvas.FIRE) {
				pressKey(80);
			} else if (gameAction == Canvas.GAME_A) {
				pressKey(16);
			} else if (gameAction == Canvas.GAME_B) {
				pressKey(16);
			} else if (gameAction == Canvas.GAME_C) {
				pressKey(16);
			} else if (gameAction == Canvas.GAME_D) {
				pressKey(16);
			}
		}
	}

	// Key events are queued in a 16-entry ring buffer
	public void pressKey(int actionKey) {
		keyMask |= actionKey;
		// Presses and releases are recorded per slot in separate arrays, so a press and release
		// landing in the same slot are both applied when it is read.
		pathX2[keyWritePos++] |= actionKey;
		// Masks the write index to 0..15; the ring has 16 entries.
		keyWritePos &= 15;
	}

	public void releaseKey(int actionKey) {
		// Clears the action's bits; 255 - actionKey equals ~actionKey within the low eight bits.
		keyMask &= 255 - actionKey;
		pathY[keyWritePos++] |= actionKey;
		keyWritePos &= 15;
	}

	public void updateInput() {
		if (controls.pendingAction != 0) {
			// A pending action is fed in as a press and release; keyState is sampled between them
			// so the action is seen for this frame.
			keyPressed(controls.pendingAction);
			keyState = keyMask;
			keyReleased(controls.pendingAction);
			controls.pendingAction = 0;
		} else {
			keyState = keyMask;
		}

		// flags keeps only bits that became set since the previous frame: newly pressed actions.
		flags = ((keyState ^ keysPrev) & keyState);
		keysPrev = keyState;
	}

	public void advanceInput() {
		if (controls.pendingAction != 0) {
			keyPressed(controls.pendingAction);
			keyReleased(controls.pendingAction);
			controls.pendingAction = 0;
		}

		// Releases are applied before presses, so a slot holding both leaves the action held.
		actionMask &= 255 - pathY[keyReadPos];
		actionMask |= pathX2[keyReadPos];
		pathX2[keyReadPos] = pathY[keyReadPos] = 0;

		// The read index does not pass the write index, so an empty queue rereads the same,
		// already-cleared slot.
		if (keyReadPos != keyWritePos) {
			keyReadPos = (keyReadPos + 1) & 15;
		}

		keyState = actionMask;
		flags = ((keyState ^ keysPrev) & keyState);
		keysPrev = keyState;
	}

	public void resetInput() {
		for (tick = 0; tick < 16; tick++) {
			pathX2[tick] = pathY[tick] = 0;
		}

		itemIndex = keysBefore = drawMode = flags = keysPrev = keyState = 0;
		actionMask = keyMask = 0;
		keyWritePos = 0;
		// Read index starts one slot behind the write index, at 15.
		keyReadPos = 16 - 1;
	}

	public int selection = 0;
	public StringBuffer[] dialogLines;
	public StringBuffer[] labelLines;
	public StringBuffer[] labelTexts;

	public void freeTexts() {
		menuFont = null;

		if (labelLines != null) {
			// 76 is the number of strings per language block in Data.dat; it must match the array
			// size in loadTexts.
			for (int i = 0; i < 76; ++i) {
				labelLines[i] = null;
			}

			labelLines = null;
		}

		if (labelBuffers != null) {
			for (int i = 0; i < 20; ++i) {
				labelBuffers[i] = null;
			}

			labelBuffers = null;
		}

		System.gc();
	}

	public void loadTexts(int pathLevelsIndex) {
		freeTexts();

		try {
			InputStream in = ((Object) this).getClass()
					.getResourceAsStream("Data.dat");

			labelLines = new StringBuffer[76];

			// Each block is 76 zero-terminated strings; earlier blocks are skipped string by
			// string. An early end of stream returns -1 and never 0, so this loop does not end
			// there.
			while (pathLevelsIndex > 0) {
				for (int i = 0; i < 76; ++i) {
					for (int c = in.read(); c != 0; c = in.read())
						;
				}

				pathLevelsIndex--;
			}

			for (int i = 0; i < 76; ++i) {
				labelLines[i] = new StringBuffer();
				int c;

				for (c = in.read(); c != 0; c = in.read()) {
					labelLines[i].append((char) c);
				}
			}

			in.close();

		} catch (IOException e) {
		}

		labelTexts = null;
		System.gc();

		labelTexts = new StringBuffer[8];

		for (int i = 0; i < 8; ++i) {
			// The first eight strings are shared as labels; they are the same objects as in
			// labelLines, not copies.
			labelTexts[i] = labelLines[i];
		}

		labelBuffers = new StringBuffer[20];

		// initialize in game commands
		controls.setCommands(null, null);
		controls.actionCommand = new Command(labelLines[4]
				.toString(), Command.OK, 1);
		controls.exitCommand = new Command(labelLines[5]
				.toString(), Command.EXIT, 1);
		controls.fireCommand = new Command(labelLines[6]
				.toString(), Command.OK, 1);
		controls.pauseCommand = new Command(labelLines[7]
				.toString(), Command.BACK, 1);
		controls.menuCommand = new Command(labelLines[0]
				.toString(), Command.STOP, 1);
	}

	public int recordCount;
	public int spriteParam[], itemWidths[];
	public int spriteOriginX[], spriteOriginY[];
	public byte frameData[];
	public int spriteAnchorX[], spriteAnchorY[];
	public int currentSprite;
	public Image imageBuffer, imageCache;
	public Image spriteSheet = null;
	public String currentDataName;

	public int loadSprites(String dataFile, String sprtFile, int dataIndex) {
		frameData = null;
		spriteOriginY = spriteOriginX = itemWidths = spriteParam = null;
		spriteAnchorY = spriteAnchorX = null;

		imageCache = null;
		imageBuffer = null;

		System.gc();

		currentDataName = sprtFile;

		try {
			InputStream in = ((Object) this).getClass()
					.getResourceAsStream(dataFile);

			in.skip(dataIndex);
			in.read();
			in.read();
			in.read();
			in.read();
			recordCount = in.read();
			// The record count is read little-endian as four bytes, after four bytes that are
			// skipped.
			recordCount |= in.read() << 8;
			recordCount |= in.read() << 16;
			recordCount |= in.read() << 24;

			spriteAnchorX = new int[recordCount];
			spriteAnchorY = new int[recordCount];
			spriteParam = new int[recordCount];
			itemWidths = new int[recordCount];
			spriteOriginX = new int[recordCount];
			spriteOriginY = new int[recordCount];

			for (int i = 0; i < recordCount; ++i) {
				spriteAnchorX[i] = in.read();
				spriteAnchorX[i] |= in.read() << 8;
				spriteAnchorY[i] = in.read();
				spriteAnchorY[i] |= in.read() << 8;
				spriteParam[i] = in.read();
				spriteParam[i] |= in.read() << 8;
				itemWidths[i] = in.read();
				itemWidths[i] |= in.read() << 8;
				spriteOriginX[i] = in.read();
				int high = in.read();

				// origins are signed 16-bit values
				if (high > 127) {
					high -= 256;
				}

				spriteOriginX[i] |= high << 8;
				spriteOriginY[i] = in.read();
				high = in.read();

				if (high > 127) {
					high -= 256;
				}

				spriteOriginY[i] |= high << 8;
			}

			in.close();
			in = ((Object) this).getClass().getResourceAsStream("a");
			int size = in.read() | (in.read() << 8) | (in.read() << 16)
					| (in.read() << 24);
			// The stored size includes its own four-byte header, so the payload is four bytes
			// shorter.
			frameData = new byte[size - 4];

			int j = 0;

			for (size -= 4; size > 0; --size) {
				frameData[j++] = (byte) in.read();
			}
			in.close();
		} catch (IOException ioe) {
		}

		return recordCount;
	}

	public void drawSprite(int x, int y, int spriteIndex, int f,
			Graphics target, Graphics aux, int x2, int y2) {
		// The sign of spriteIndex is passed on to the drawing overload while the table lookup uses
		// its magnitude.
		int index = Math.abs(spriteIndex);

		drawSprite(x, y, spriteIndex, spriteParam[index], itemWidths[index],
				f, target, aux, x2, y2);
	}

	public int screenState = 0;
	public int musicOn = 1;
	public int baseScale;
	public int firstVisibleRow;
	public int groundRow;
	public byte groundMap[], tileFlags[];
	public int lineStartX[];
	public int levelCount[], levelUnlocked[];
	public int cooldownH, cooldownV, maxSpread;
	public Image[] tileImages;

	public static final byte[][] difficultyRates = {
			{ 10, 20, 5, 35, 30 },
			{ 35, 25, 5, 15, 20 },
			{ 30, 20, 30, 15, 5 },
			{ 25, 20, 40, 10, 5 },
			{ 30, 25, 5, 30, 10 },
	};

	public int[] enemyTypes;
	public int lives = 1, coinCount = 0, retryCount = 0;
	public int phaseH, phaseV;
	public int hillStart;
	public int[] hillHeights;
	public int slope, baseHeight, expBase, hillMax, hillCount, hillMaxY;

	public int cursorX = 0;
	public int cursorY = 0;
	public int selectedSlot = 0;

	public int hp = 0;
	public int mp = 0;

	public Random random, aiRandom;

	public int startY;
	public int cooldownValue;
	public int cursorChar;
	public int lastAction;

	public int[] slotX, slotY, slotState, slotTimer;
	public int[] objectX, objectY, objectType, objectState, objectTimer,
			objectFrame;
	public int[][] pathTable;
	public int[] valueTable;
	public int speed = 2;
	public int bonusTimer = 0;
	public byte menuIndex = 0;
	public byte subMenuIndex = 0;
	public byte difficulty = 1;
	public byte pauseState = 0;
	public byte soundEnabled = 1;
	public byte gameMode;
	public byte subState = 0;
	public int bonusEn = 0;
	public byte playerIndex;
	public byte finished = 0;
	public Image backgroundImage;
	public int effIndex = 0;
	public int levelWidth, maxX;
	public int enemyCount = 0;
	public int randomCount;
	public int stageNumber = 1;
	public int waveNumber = 1;
	public int multiplier = 1;
	public int bestScore = 0;
	public int finishCount = 0;
	public int[] bgTiles;
	public int[] bgOffsets;
	public Image[] spriteImages;
	public int[] animFrames;
	public int[] animDelays;
	public int animSpeed = 2;
	public int[] layerOffsets;
	public int cameraHeight;
	public int horizonLine;
	public int[] fadeLevels;
	public int[] rgbColors = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF };
	public int[] colorValues = { 80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230 };
	public int colorIndex = 0;
	public byte[] saveData;
	public int[] settings;
	public int activeIndex;
	public StringBuffer nameBuffer;
	public int altX;
	public int altY;
	public int pageCount = 1;
	public int pageIndex = 0;
	public int[] highScores;
	public int cursorPos = 0;
	public int menuScroll;
	public int menuRefresh;
	public char charBuffer[];
	public byte[][] levelsData;
	public char[][][] charTables;
	public int[][] layoutTables;
	public boolean needsRepaint = false;

}
