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

	// MIDI Player
	public Player players[];
	public byte currentPlayer;
	public int hudFlag = 0;

	// Vibração
	public int vibration = 0;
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

	public void playSound(byte index, int maxIndex, int volume, int repeat) {
		if (volume == 0)
			return;
		if (index >= hudFlag)
			return;
		if (players[index] == null)
			return;

		try {
			// The host closes a player once its last loop has played; it is loaded again.
			if (players[index].getState() == Player.CLOSED) {
				loadMidi(index);
			}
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

	/** Makes sure menu music (player 0) is loaded before it is played. */
	public void prepareMusic() {
		if (players[0] == null) {
			try {
				loadMidi((byte) 0);
			} catch (IOException e) {
			}
		}
	}

	/** Mode 0 stops the menu music; mode 1 stops it only when the sound level is off. */
	public void setAudioMode(int mode) {
		if (mode == 0 || VOLUME_LEVELS[soundLevel] == 0) {
			stopMidi(0);
		}
	}

	public void vibrate(int unused, long tempo) {
		// Level 0 disables vibration entirely.
		if (vibration == 0) {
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

	/** End of every frame: ends a vibration whose time has run out. */
	public void finishPaint() {
		updateVibration();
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
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (RecordStoreException notOpen) {
			}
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

			// A slot beyond the saved records gives null; a missing store throws and yields null.
			if (recordStore.getNumRecords() < slot) {
				recordStore.closeRecordStore();
				return null;
			}
			record = recordStore.getRecord(slot);

			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			record = null;
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (RecordStoreException notOpen) {
			}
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
	public static StringBuffer[] menuItems;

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

					String auxStr = menuItems[i3 - 1].toString();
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

	public int keyState;
	public int keysPrev;
	public int pressedKeys;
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
		keysBefore = screenFrame;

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
		pressedKeys = ((keyState ^ keysPrev) & keyState);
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
		pressedKeys = ((keyState ^ keysPrev) & keyState);
		keysPrev = keyState;
	}

	public void resetInput() {
		for (screenFrame = 0; screenFrame < 16; screenFrame++) {
			pathX2[screenFrame] = pathY[screenFrame] = 0;
		}

		itemIndex = keysBefore = drawMode = pressedKeys = keysPrev = keyState = 0;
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

		if (menuItems != null) {
			for (int i = 0; i < 20; ++i) {
				menuItems[i] = null;
			}

			menuItems = null;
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

		menuItems = new StringBuffer[20];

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
	public byte frameData[];
	public int currentSprite;
	public Image spriteSheet = null;
	public String currentDataName;

	public int loadSprites(String dataFile, String sprtFile, int dataIndex) {
		frameData = null;
		spriteOriginY = spriteOriginX = spriteHeights = spriteWidths = null;
		spriteAnchorY = spriteAnchorX = null;

		imageCache = null;
		imageBuffer = null;

		System.gc();

		currentDataName = sprtFile;

		try {
			InputStream in = ((Object) this).getClass()
					.getResourceAsStream(dataFile);

			// Read byte by byte: skip may skip fewer bytes than asked.
			for (int i = 0; i < dataIndex; i++)
				in.read();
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
			spriteWidths = new int[recordCount];
			spriteHeights = new int[recordCount];
			spriteOriginX = new int[recordCount];
			spriteOriginY = new int[recordCount];

			for (int i = 0; i < recordCount; ++i) {
				spriteAnchorX[i] = in.read();
				spriteAnchorX[i] |= in.read() << 8;
				spriteAnchorY[i] = in.read();
				spriteAnchorY[i] |= in.read() << 8;
				spriteWidths[i] = in.read();
				spriteWidths[i] |= in.read() << 8;
				spriteHeights[i] = in.read();
				spriteHeights[i] |= in.read() << 8;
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

		drawSprite(x, y, spriteIndex, spriteWidths[index], spriteHeights[index],
				f, target, aux, x2, y2);
	}

	public int screenState = 0;
	public int musicOn = 1;
	public int baseScale;
	public int firstVisibleRow;
	public int groundRow;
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
	public byte menuIndex = 0;
	public byte subMenuIndex = 0;
	public byte difficulty = 1;
	public byte pauseState = 0;
	public byte soundEnabled = 1;
	public byte gameMode;
	public byte subState = 0;
	public int bonusEn = 0;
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


    public int frameCounter = 0;

    public Graphics screenGraphics;
    public Graphics targetGraphics;


    public int[] spriteOriginX;
    public int[] spriteOriginY;
    public int[] spriteAnchorX;     // бит 15: рисовать изображение слота 1 вместо собственного
    public int[] spriteAnchorY;

    public Image imageBuffer;       // изображение слота 1
    public Image imageCache;        // изображение последнего нарисованного спрайта

    public byte[] groundMap;
    public byte[] tileFlags;

    public Image[] gradientBands;   // 6 градиентных изображений

    public int track = 1;
    public int animFrame2;
    public int finished;
    public int finishedCount;
    public int[] finishOrder;
    public int cameraPos;
    public int pendingCount;
    public int playerIndex;
    public int hudTop;
    public int bonusTimer;
    public int cameraLane;
    public int maxStage;

    public int[] bossSlots;
    public int[] bulletDir;
    public int[] ranking;
    public int[] enemyY;
    public int[] delayValues;
    public int[] countValues;
    public int[] lanes;
    public int[] cooldowns;
    public int[] lapLengths;
    public int[][] accelTables;
    public int[] headerValues;

    /**
     * ◄◄ Нарисовать спрайт с заданным индексом в точке (x, y) за вычетом его начала.
     *
     * Знак индекса не учитывается. Рисуется область w×h,
     * обрезанная по текущей области отсечения g; рисование идёт в g2.
     */
    public void drawSprite(int x, int y, int index, int w, int h,
                           int effect,
                           Graphics g, Graphics g2,
                           int scaleX, int scaleY) {

        // The index may arrive negative; only its magnitude selects the sprite, so -5 and 5 draw
        // the same sprite. Index 0 with bit 15 clear loads slot 2, because slots 0 and 1 are not
        // per-sprite images.
        if (index < 0) index = -index;

        int drawX = x - spriteOriginX[index];
        int drawY = y - spriteOriginY[index];

        // Save clip parameters
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // видимая часть спрайта
        int visX = drawX;
        int visY = drawY;

        // ◄◄ Fix on right limit ►►
        if (visX + w > clipX + clipW) {
            // Trims the width so the right edge stops at the clip edge. Example: clip 0..176, visX
            // 170, w 20 gives w 6.
            w -= (visX + w) - (clipX + clipW);
        }
        if (visY + h > clipY + clipH) {
            h -= (visY + h) - (clipY + clipH);
        }

        // ◄◄ Fix on left/top limits ►►
        if (visX < clipX) {
            // Left trimming runs after right trimming, so a sprite wider than the clip on both
            // sides is cut on both sides. Example: clip starts at 10, visX 4, w 30 gives w 24 and
            // visX 10.
            w -= clipX - visX;
            visX = clipX;
        }
        if (visY < clipY) {
            h -= clipY - visY;
            visY = clipY;
        }

        // Nothing is drawn when the sprite lies wholly outside the clip. The clip of g is left
        // unchanged in that case, so no restore is needed.
        if (w <= 0 || h <= 0) return;
        // The clip is narrowed on g while the image is drawn through g2. The narrowing only limits
        // the drawing when both refer to the same target.
        g.setClip(visX, visY, w, h);

        // ◄◄ Draw sprite ►►
        if ((spriteAnchorX[index] & 32768) == 32768) {
            // изображение слота 1, сдвинутое на якорь спрайта
            if (imageBuffer == null) {
                imageBuffer = loadSpriteImage(imageBuffer, 1);
            }
            // Bit 15 is masked off, so the low 15 bits of spriteAnchorX hold the anchor offset
            // into the shared slot-1 image.
            int bufX = drawX - (spriteAnchorX[index] & 32767);
            int bufY = drawY - spriteAnchorY[index];
            // Slot 1 is loaded once and then kept for every sprite that has bit 15 set.
            g2.drawImage(imageBuffer, bufX, bufY, 0);
        } else {
            // собственное изображение спрайта (слот index + 2), загружается при смене индекса
            if (imageCache == null || currentSprite != index) {
                currentSprite = index;
                imageCache = loadSpriteImage(imageCache, index + 2);
            }
            g2.drawImage(imageCache, drawX, drawY, 0);
        }

        // ◄◄ Restore clip ►►
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * ◄◄ Создание пустого изменяемого изображения w×h (dest не используется)
     */
    public Image createBlankImage(Image dest, int w, int h) {
        return Image.createImage(w, h);
    }

    /**
     * ◄◄ Загрузка изображения по номеру слота
     *
     * Читает смещение и длину из таблицы в начале frameData
     * и создаёт Image.
     */
    public Image loadSpriteImage(Image dest, int slot) {
        // Each slot takes 8 bytes at the start of frameData: an offset at +0 and a length at +4.
        // Example: slot 3 reads bytes 24 and 28.
        int offset = readInt(frameData, slot * 8 + 0);
        int length = readInt(frameData, slot * 8 + 4);
        return Image.createImage(frameData, offset, length);
    }

    /**
     * ◄◄ Построение шести градиентных изображений шириной 176 пикселей
     */
    public void buildGradients() {
        int depth = 95;
        // The value is 95*380/607, which is 59, so each band is 60 rows high.
        int totalH = depth * 380 / (depth + 512);  // нижняя строка градиента

        gradientBands = new Image[6];

        // шесть полос, каждая имеет 176 пикселей в ширину и totalH + 1 строк в высоту
        for (int b = 0; b < 6; b++) {
            gradientBands[b] = createBlankImage(gradientBands[b], 176, totalH + 1);
        }

        int rowY;               // последняя нарисованная строка
        int rgb;                // базовый цвет полосы

        // Полоса 0
        Graphics g0 = gradientBands[0].getGraphics();
        rgb = 0x206400;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            // The mapping is nonlinear, so several i values can give the same row. The rowY check
            // draws only the first i that reaches a new, smaller y. Rows are drawn from the bottom
            // up.
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                // All three channels get the same increment i/2, which is at most 47, added
                // straight onto the base colour. If a base channel exceeds 208, the sum carries
                // into the next channel.
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g0.setColor(rgb + light + medium + dark);
                g0.drawLine(0, y, 176, y);
            }
        }
        g0 = null;
        // The Graphics reference is dropped and GC requested between bands, which keeps peak
        // memory down on small heaps.
        System.gc();

        // Полоса 1
        Graphics g1 = gradientBands[1].getGraphics();
        rgb = 0xCF;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g1.setColor(rgb + light + medium + dark);
                g1.drawLine(0, y, 176, y);
            }
        }
        g1 = null;
        System.gc();

        // Полоса 2
        Graphics g2 = gradientBands[2].getGraphics();
        rgb = 0x2D5C;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g2.setColor(rgb + light + medium + dark);
                g2.drawLine(0, y, 176, y);
            }
        }
        g2 = null;
        System.gc();

        // Полоса 3
        Graphics g3 = gradientBands[3].getGraphics();
        rgb = 0xAE951D;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g3.setColor(rgb + light + medium + dark);
                g3.drawLine(0, y, 176, y);
            }
        }
        g3 = null;
        System.gc();

        // Полоса 4
        Graphics g4 = gradientBands[4].getGraphics();
        rgb = 0x0F5C00;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g4.setColor(rgb + light + medium + dark);
                g4.drawLine(0, y, 176, y);
            }
        }
        g4 = null;
        System.gc();

        // Полоса 5
        Graphics g5 = gradientBands[5].getGraphics();
        rgb = 0x358FA3;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g5.setColor(rgb + light + medium + dark);
                g5.drawLine(0, y, 176, y);
            }
        }
        g5 = null;
        System.gc();
    }

    /**
     * ◄◄ Загрузка уровня (стадии)
     *
     * Параметры:
     *   stage       – номер стадии
     *   levelSeed   – сдвиг начальных значений поля 0 у первых четырёх записей
     */
    public void startRace(int stage, int levelSeed) {
        byte[] laneBuf = null;      // буфер тайлов стадии
        int   reverseFlag = 0;    // зеркальный режим
        int   episodeBase = -1;   // фиксированное значение флагов в зеркальном режиме

        // Earlier images are released before the large buffers for the new stage are allocated.
        releaseImages();

        cameraLane = -1;

        // ◄◄ Пересчёт номера стадии; некоторые стадии читаются зеркально ►►
        if (stage >= 3) {
            stage = stage - 1;

            if (stage == 2) {
                stage = 3;
                reverseFlag = 1;
                episodeBase = 0x52;
                cameraLane = 1;
            } else if (stage >= 6) {
                stage = stage - 1;

                if (stage == 5) {
                    stage = 5;
                    reverseFlag = 1;
                } else if (stage >= 9) {
                    stage = 8;
                    reverseFlag = 1;
                }
            }
        }

        // ◄◄ Чтение данных из Data.dat ►►
        try {
            InputStream in = getClass().getResourceAsStream("Data.dat");
            // The level data starts 8430 bytes into the file; read byte by byte, since skip may
            // skip fewer bytes than asked.
            for (int i = 0; i < 8430; i++) {
                in.read();
            }

            // 8 16-битных значений заголовка
            headerValues = new int[8];
            for (int i = 0; i < 8; i++) {
                headerValues[i] = in.read();
                // Each header value is 16-bit little-endian: the low byte comes first.
                headerValues[i] |= in.read() << 8;
            }

            // 4 таблицы по 65 байт
            accelTables = new int[4][];
            for (int r = 0; r < 4; r++) {
                accelTables[r] = new int[65];
                for (int i = 0; i < 65; i++) {
                    accelTables[r][i] = in.read();
                }
            }

            // ◄◄ Разбор стадий 0..stage; в буферах остаётся последняя ◄◄
            laneBuf = new byte[64];
            byte[] auxBuf = new byte[64];
            int[] blockBuf = new int[256];
            int rowIdx = 0;
            int r = 0;

            // Records are variable length and have no index, so every earlier stage is parsed only
            // to move through the stream. Only the last pass survives in the buffers and in r and
            // rowIdx.
            for (int level = 0; level <= stage; level++) {

                int header = in.read();

                if (level == stage) {

                    // тип берётся из заголовка, если не задан выше
                    if (cameraLane < 0) {
                        cameraLane = header;
                    }

                    if (cameraLane == 0) {
                        // The colour depends on the lane type before the +102 offset is applied.
                        maxStage = 0xBAA4FF;
                    } else if (cameraLane == 1) {
                        maxStage = 0xBB8833;
                    } else {
                        maxStage = 0x9C72F4;
                    }

                    cameraLane += 102;
                }

                baseScale = in.read();
                // InputStream.read returns 0..255 or -1, so this branch only fires at end of
                // stream.
                if (baseScale < 0) {
                    baseScale += 256;
                }

                int skip = in.read();
                if (skip > 127) {
                    skip -= 256;
                }

                // ◄◄ Парсинг пар (тайл, флаги) ►►
                r = 0;
                rowIdx    = 0;

                int tile = 0;   // первый тайл строки равен 0

                // A row is stored before its terminator is read. The value 127 ends the record and
                // is never stored. Rows are limited to 64 by laneBuf.
                while (tile != 0x7F) {
                    laneBuf[rowIdx] = (byte) tile;
                    auxBuf[rowIdx]  = (byte) in.read();

                    // читаем следующий тайл (127 = конец)
                    tile = in.read();
                    if (tile > 127) {
                        tile -= 256;
                    }

                    // значения >= 60 описывают блоки, привязанные к текущей строке
                    while (tile >= 0x3C && tile != 0x7F) {

                        int blockType;
                        if (tile == 61) {
                            blockType = 6;
                        } else if (tile == 62) {
                            blockType = 127;
                        } else {
                            blockType = 5;
                        }

                        // первое слово: строка * 256 + байт; второе: тип в битах 16..23, байт в битах 24..31
                        blockBuf[r + 1] = (blockType << 16);
                        // The low word packs row*256 plus a byte. Example: row 3 with byte 0x10
                        // gives 0x310. Mirroring later computes rowIdx*256 minus this value.
                        blockBuf[r + 0] = (rowIdx * 256
                                           | (in.read() & 0xFF));

                        int blockB = (in.read() & 0xFF);
                        blockBuf[r + 1] |= (blockB << 24);

                        // типы 5 и 6: ещё 2 байта
                        if (blockType > 4 && blockType < 7) {
                            int b0 = in.read();
                            if (b0 < 0) {
                                b0 = b0 + 256;
                            }
                            blockBuf[r + 1] |= (b0 << 8);

                            int b1 = in.read();
                            if (b1 < 0) {
                                b1 += 256;
                            }
                            blockBuf[r + 1] |= b1;
                        }

                        // читаем следующий тайл (127 = конец)
                        tile = in.read();
                        if (tile > 127) {
                            tile = tile - 256;
                        }

                        // blockBuf holds 256 ints, which is 128 blocks per stage.
                        r += 2;  // ◄◄ каждый блок занимает 2 int в буфере
                    }

                    rowIdx++;
                }
            }

            // ◄◄ Заполнение основных массивов результатом парсинга ◄◄
            groundMap = new byte[rowIdx];
            tileFlags = new byte[rowIdx];
            lanes     = new int[r];

            if (reverseFlag == 0) {
                // ◄◄ Обычный режим ►►
                for (int i = 0; i < rowIdx; i++) {
                    groundMap[i] = laneBuf[i];
                    tileFlags[i] = auxBuf[i];
                }
                for (int i = 0; i < r; i += 2) {
                    lanes[i + 0] = blockBuf[i + 0];
                    lanes[i + 1] = blockBuf[i + 1];
                }
            } else {
                // ◄◄ Зеркальный режим: обратный порядок и смена знака ►►
                for (int i = 0; i < rowIdx; i++) {
                    // Mirroring reverses the row order and negates each tile value.
                    groundMap[i] = (byte) -laneBuf[rowIdx - 1 - i];

                    if (episodeBase < 0) {
                        // биты 0..2 и 5..7 меняются местами, биты 3..4 остаются
                        int f = auxBuf[rowIdx - 1 - i];

                        int msb  = (f & 0x07);
                        int lsb  = (f & 0xE0) >> 5;

                        // Example: flags 0b101_10_011 become 0b011_10_101.
                        tileFlags[i] = (byte) ((msb << 5) | (f & 0x18) | (lsb << 0));
                    } else {
                        tileFlags[i] = (byte)(episodeBase);
                    }
                }
                for (int i = 0; i < r; i += 2) {
                    // The write index r-2-i reverses the order of the blocks while keeping each
                    // word pair together.
                    lanes[r - 2 - (i - 0)] = rowIdx * 256 - blockBuf[i + 0];

                    if (((blockBuf[i + 1] >> 16) & 0xFF) == 6) {
                        // тип 6: старший байт = -(старший байт + байт в битах 8..15)
                        lanes[r - 2 - (i - 1)] =
                        (-((blockBuf[i + 1] >> 24) + ((blockBuf[i + 1] >> 8) & 0xFF)) << 24)
                        | (blockBuf[i + 1] & 0xFFFFFF);
                    } else {
                        // старший байт меняет знак
                        lanes[r - 2 - (i - 1)] =
                        ((-(blockBuf[i + 1] >> 24)) << 24)
                        | (blockBuf[i + 1] & 0xFFFFFF);
                    }
                }
            }

            // ◄◄ По одному счётчику на блок ◄◄
            cooldowns = new int[lanes.length / 2];
            for (int i = 0; i < cooldowns.length; i++) {
                cooldowns[i] = 0;
            }

            // Освободить временные ссылки
            laneBuf  = null;
            auxBuf   = null;
            blockBuf = null;

            System.gc();
            // On an IOException the stream is not closed, and arrays set earlier in the method are
            // kept.
            in.close();
        } catch (IOException ignore) {
            // ошибка чтения Data.dat - игнорируем
        }

        // ◄◄ Инициализация массива записей: 12 записей × 19 полей ◄◄
        entities = new int[19 * 12];

        bossSlots   = new int[12];
        bulletDir   = new int[4];
        ranking      = new int[4];

        // ◄◄ Первые четыре записи ◄◄
        int activeCar;

        for (activeCar = 0; activeCar < 4; activeCar++) {
            bulletDir[activeCar] = activeCar;
            ranking[activeCar]    = activeCar;

            bossSlots[activeCar] = activeCar;

            // поле 15 = -spriteParam[105] * 256
            entities[activeCar * 19 + 15] = -(spriteWidths[105]) << 8;

            // поле 1 = (-base/4 + base/2 * (i&1)) * 256
            entities[activeCar * 19 + 1] =
                ((-baseScale / 4) + (baseScale / 2) * (activeCar & 1)) << 8;

            // поле 8 = 5120 * (i&2)
            entities[activeCar * 19 + 8] = 5120 * (activeCar & 2);

            // поле 3 = поле 8 по модулю длины трассы
            entities[activeCar * 19 + 3] =
                 (entities[activeCar * 19 + 8]
               + (groundMap.length << 16))
               % (groundMap.length << 16);

            // поле 0 = значение 0..3
            entities[activeCar * 19 + 0] =
                (levelSeed + 0 + activeCar) % 4;

            // поле 9 зависит от поля 0
            int levelClass = entities[activeCar * 19 + 0];
            int carClass;
            if (levelClass == 0) {
                carClass = 0x18000;
            } else if (levelClass == 1) {
                carClass = 0x10000;
            } else if (levelClass == 2) {
                carClass = 0x10000;
            } else {
                carClass = 0x18000;
            }

            entities[activeCar * 19 + 9] = carClass | 0x2000;

            // поля 18, 12, 11, 10, 6 = 0
            entities[activeCar * 19 + 18] = 0;
            entities[activeCar * 19 + 12] = 0;
            entities[activeCar * 19 + 11] = 0;
            entities[activeCar * 19 + 10] = 0;
            entities[activeCar * 19 + 6]  = 0;

            entities[activeCar * 19 + 17] = -1;
        }

        bgOffsets = new int[5];

        // ◄◄ Записи 4..11: поле 3 = MIN_VALUE ◄◄
        for (int i = activeCar; i < 12; i++) {
            bossSlots[i]             = i;
            // MIN_VALUE marks entries 4..11 as not placed on the track.
            entities[i * 19 + 3]    = Integer.MIN_VALUE;
        }

        // ◄◄ Число ненулевых элементов в начале каждой таблицы × 64 ◄◄
        lapLengths = new int[4];
        for (int tidx = 0; tidx < 4; tidx++) {
            int len = 0;
            for (int i = 0; i < accelTables[tidx].length
                          && accelTables[tidx][i] != 0; i++) {
                len++;
            }
            lapLengths[tidx] = len << 6;
        }

        // ◄◄ Сброс счётчиков ◄◄
        bonusTimer = 0;
        enemyY     = new int[6];
        delayValues  = new int[6];
        countValues = new int[6];
        finished  = 0;
        finishedCount   = 0;
        animFrame2   = 0;

        finishOrder = new int[4];
        int rti = 0;
        while (rti < 4) {
            finishOrder[rti++] = -1;
        }

        playerIndex   = 0;

        pendingCount = 0;
        activeIndex  = 0;

        // ◄◄ Начальная камера ◄◄
        // Позиция: (pos - 0x1400 + (len << 16)) % (len << 16)
        int posX = entities[playerIndex * 19 + 3] - 5120;
        if (posX < 0) {
            posX += groundMap.length << 16;
        }
        cameraPos = (posX + (groundMap.length << 16))
                  % (groundMap.length << 16);

        cameraHeight = entities[playerIndex * 19 + 1];

        hudTop = 0;

        // ◄◄ Построить градиенты ►►
        buildGradients();
        frameCounter = 0;
        System.gc();
    }

    /** A new race opens driving, not in the pause menu. */
    public void initRace() {
        pauseSelection = 0;
    }

    /** Frees what startRace allocated; safe before the first race. */
    public void releaseRace() {
        headerValues = null;
        accelTables = null;
        groundMap = null;
        tileFlags = null;
        lanes = null;
        cooldowns = null;
        entities = null;
        bossSlots = null;
        bulletDir = null;
        ranking = null;
        bgOffsets = null;
        lapLengths = null;
        enemyY = null;
        delayValues = null;
        countValues = null;
        finishOrder = null;
        gradientBands = null;
        System.gc();
    }
    public StringBuffer[] labels;
    public int[] spriteWidths;
    public Random aiRandom;
    public int[] entities;

    public int soundLevel = 2;

    // Advances one entity (19 ints per record in entities) by one tick: item pick and use,
    // steering by keys or by AI, track objects and collisions with the entities before it.
    public void updateCar(int index, int aiControlled) {
        // Each entity is a record of 19 ints starting at index*19; every offset below is relative
        // to that base.
        int base = index * 19;
        if ((this.entities[base + 9] & 64) != 0) {
            // Bit 64 of word 9 marks an item roll in progress; the low byte of word 16 counts down
            // the roll ticks and the item sits in the bits above it.
            if ((this.entities[base + 16] & 255) == 0) {
                this.entities[base + 9] &= -65;
                this.entities[base + 9] |= 128;
                int row = 0;
                // A row below 4 is this entity's place in enemyX, and that place picks a row of
                // difficultyRates; an entity not found gets row 4, and AI entities always use row
                // 4.
                while (row < 4 && this.ranking[row] != index) {
                    row++;
                }
                if (aiControlled != 0) {
                    row = 4;
                }
                byte maxRate = 0;
                for (int k = 0; k < 5; k++) {
                    if (difficultyRates[row][k] > maxRate) {
                        maxRate = difficultyRates[row][k];
                    }
                }
                // The roll is in [0, maxRate), so an item with the row's highest rate can never be
                // missed. With row {10, 20, 5, 35, 30}, maxRate is 35 and a roll of 12 keeps items
                // 1, 3 and 4. The roll is made modulo maxRate, so a row of all zeros would divide
                // by zero.
                int roll = Math.abs(this.aiRandom.nextInt()) % maxRate;
                int count = 0;
                for (int k = 0; k < 5; k++) {
                    if (roll < difficultyRates[row][k]) {
                        // bgOffsets is reused here as scratch space for the candidate items; it
                        // has to hold at least five entries.
                        this.bgOffsets[count] = k;
                        count++;
                    }
                }
                // count is at least 1, because the item with the largest rate always qualifies.
                // The chosen item goes in the high bits and the low byte counter is cleared, which
                // ends the roll.
                this.entities[base + 16] = this.bgOffsets[Math.abs(this.aiRandom.nextInt()) % count] << 8;
            } else {
                this.entities[base + 16]--;
                // While the roll runs, the shown item moves ahead by 1 to 3 places, wrapping
                // modulo 5, and the tick counter is kept.
                int nextItem = ((this.entities[base + 16] >> 8) + 1 + Math.abs(this.aiRandom.nextInt()) % 3) % 5;
                this.entities[base + 16] &= 255;
                this.entities[base + 16] |= nextItem << 8;
            }
        }
        // The position before this tick is saved in words 13 and 14; the overlap test against
        // earlier entities compares these old positions to decide how the two touched.
        this.entities[base + 13] = this.entities[base + 1];
        this.entities[base + 14] = this.entities[base + 3];
        if (aiControlled == 0) {
            if (this.entities[base + 6] <= 0) {
                this.entities[base + 9] &= -33;
            }
            // Bit 32 latches acceleration. Key 4 sets it, and so does steering while word 6 is
            // below 1024; key 8 slows by 128 instead. The latch is cleared when word 6 reaches 0
            // or below.
            if ((this.keyState & 4) != 0 || ((this.keyState & 3) != 0 && this.entities[base + 6] < 1024)) {
                this.entities[base + 9] |= 32;
            } else if ((this.keyState & 8) != 0) {
                this.entities[base + 6] -= 128;
            }
            if ((this.keyState & 1) != 0) {
                // headerValues holds two ints per kind taken from word 0: the even entry is the
                // steering step and the odd entry is the lateral speed cap.
                this.entities[base + 4] -= this.headerValues[this.entities[base + 0] << 1];
            } else if ((this.keyState & 2) != 0) {
                this.entities[base + 4] += this.headerValues[this.entities[base + 0] << 1];
            }
            if ((this.keyState & 8) == 0 && (this.entities[base + 9] & 32) != 0 && this.entities[base + 6] >= 0
                    && (this.entities[base + 6] >> 6) < this.accelTables[this.entities[base + 0]].length) {
                this.entities[base + 6] += this.accelTables[this.entities[base + 0]][this.entities[base + 6] >> 6];
            }
            // Bit 256 asks for the held item (bit 128) to be used. While bonusTimer runs, only the
            // entity holding bit 2048 may use one.
            if ((this.pressedKeys & 16) != 0 && (this.entities[base + 9] & 128) != 0 && (this.bonusTimer == 0 || (this.entities[base + 9] & 2048) != 0)) {
                this.entities[base + 9] |= 256;
            }
        } else if ((this.entities[base + 9] & 16388) == 0) {
            int steerMode = 0;
            boolean hasTarget = false;
            int targetX = this.entities[base + 1];
            // When bit 32768 is set and the entity is behind entity 0, it looks for the nearest
            // entity ahead of it in bossSlots to pass around.
            if ((this.entities[base + 9] & 32768) != 0 && this.entities[base + 8] < this.entities[8]) {
                int slot = 0;
                while (slot < 12 && this.bossSlots[slot] != index) {
                    slot++;
                }
                int ahead = slot - 1;
                // The search skips entries that are inactive (word 3 equal to Integer.MIN_VALUE),
                // flagged with bit 4, and faster than this one.
                while (ahead >= 0 && this.entities[(this.bossSlots[ahead] * 19) + 3] == Integer.MIN_VALUE && (this.entities[(this.bossSlots[ahead] * 19) + 9] & 4) != 0 && this.entities[base + 6] < this.entities[(this.bossSlots[ahead] * 19) + 6]) {
                    ahead--;
                }
                if (ahead >= 0) {
                    int other = this.bossSlots[ahead] * 19;
                    // Only kind 134 counts here. The overlap uses a reach of 15360 along the track
                    // and a width of 6912 across it. The target is moved two widths to one side,
                    // and if that lands within 24 units of the edge it switches to the other side.
                    if (this.entities[other + 0] == 134 && this.entities[base + 8] + 15360 > this.entities[other + 8] - 2560
                            && this.entities[base + 1] - 3328 - 3456 < this.entities[other + 1] - 3328 + 6912
                            && this.entities[base + 1] - 3328 + 6912 + 3456 > this.entities[other + 1] - 3328) {
                        hasTarget = true;
                        if (this.entities[base + 1] < this.entities[other + 1]) {
                            targetX = this.entities[other + 1] - 6912 - 6912;
                            if (targetX >> 8 < -(this.baseScale / 2) + 24) {
                                targetX = this.entities[other + 1] + 6912 + 6912;
                            }
                        } else {
                            targetX = this.entities[other + 1] + 6912 + 6912;
                            if (targetX >> 8 > this.baseScale / 2 - 24) {
                                targetX = this.entities[other + 1] - 6912 - 6912;
                            }
                        }
                    }
                }
                if (!hasTarget) {
                    // lanes holds pairs: an even entry is the track position in >>8 units, and the
                    // odd entry packs x (top byte), kind (next byte), a parameter byte and a
                    // length byte. The pairs are scanned backwards to find the last object within
                    // 15360 ahead.
                    int lane = this.lanes.length - 2;
                    while (lane >= 0 && this.lanes[lane] > (this.entities[base + 3] + 15360) >> 8) {
                        lane -= 2;
                    }
                    // cooldowns is indexed by pair (lane >> 1). An object stays inactive until
                    // animFrame2 reaches its cooldown.
                    if (lane >= 0 && this.cooldowns[lane >> 1] - this.animFrame2 <= 0 && this.lanes[lane] > this.entities[base + 3] >> 8) {
                        int laneX = (this.lanes[lane + 1] >> 24) << 8;
                        if (((this.lanes[lane + 1] >> 16) & 255) == 6) {
                            // For kind 6 the target is laneX plus half of the width byte, in <<8
                            // units; (v >> 1) & 32640 equals ((v >> 8) & 255) << 7. Kind 127 aims
                            // at laneX itself.
                            targetX = laneX + ((this.lanes[lane + 1] >> 1) & 32640);
                            hasTarget = true;
                        } else if (((this.lanes[lane + 1] >> 16) & 255) == 127) {
                            targetX = laneX;
                            hasTarget = true;
                        }
                    }
                }
            }
            if (!hasTarget) {
                int pos = 0;
                // The same pass-around logic as above, using the order kept in bulletDir. Because
                // of 2048, a leader only chases directly.
                while (pos < 4 && this.bulletDir[pos] != index) {
                    pos++;
                }
                int ahead = pos - 1;
                while (ahead >= 0 && (this.entities[(this.bulletDir[ahead] * 19) + 9] & 4) != 0 && this.entities[base + 6] < this.entities[(this.bulletDir[ahead] * 19) + 6]) {
                    ahead--;
                }
                if (ahead >= 0) {
                    int other = this.bulletDir[ahead] * 19;
                    if ((this.entities[base + 9] & 2048) == 0) {
                        if (this.entities[base + 8] + 15360 > this.entities[other + 8] - 2560
                                && this.entities[base + 1] - 3328 - 3456 < this.entities[other + 1] - 3328 + 6912
                                && this.entities[base + 1] - 3328 + 6912 + 3456 > this.entities[other + 1] - 3328) {
                            hasTarget = true;
                            if (this.entities[base + 1] < this.entities[other + 1]) {
                                targetX = this.entities[other + 1] - 6912 - 6912;
                                if (targetX >> 8 < -(this.baseScale / 2) + 24) {
                                    targetX = this.entities[other + 1] + 6912 + 6912;
                                }
                            } else {
                                targetX = this.entities[other + 1] + 6912 + 6912;
                                if (targetX >> 8 > this.baseScale / 2 - 24) {
                                    targetX = this.entities[other + 1] - 6912 - 6912;
                                }
                            }
                        }
                    } else if (other != 0) {
                        if (this.entities[base + 8] + 15360 > this.entities[other + 8] - 2560) {
                            hasTarget = true;
                            targetX = this.entities[other + 1];
                        }
                    }
                }
            }
            if (!hasTarget && (this.entities[base + 9] & 65536) != 0) {
                // Looks at groundMap for the current segment when the entity is in the first half
                // of it (bits 8 to 15 below 32768), and for the next segment otherwise. Beyond ±9
                // the target moves toward that edge, keeping a 36 unit margin.
                if ((this.entities[base + 8] & 65280) < 32768) {
                    if (this.groundMap[(this.entities[base + 8] >> 16) % this.groundMap.length] > 9) {
                        targetX = (this.baseScale / 2) - 36 << 8;
                    } else if (this.groundMap[(this.entities[base + 8] >> 16) % this.groundMap.length] < -9) {
                        targetX = -((this.baseScale / 2) - 36) << 8;
                    }
                } else if (this.groundMap[(this.entities[base + 8] + 65536 >> 16) % this.groundMap.length] > 9) {
                    targetX = (this.baseScale / 2) - 36 << 8;
                } else if (this.groundMap[(this.entities[base + 8] + 65536 >> 16) % this.groundMap.length] < -9) {
                    targetX = -((this.baseScale / 2) - 36) << 8;
                }
                if (this.entities[base + 6] != 0) {
                    // The target is spread over the ticks left before the next 32768 boundary. For
                    // example, 16384 units remaining at speed 2048 gives 8 ticks, so 1/8 of the
                    // gap is added each tick. A speed of 0 is guarded against.
                    int ticksLeft = (32768 - (this.entities[base + 8] & 32767)) / this.entities[base + 6];
                    if (ticksLeft != 0) {
                        this.entities[base + 4] += (targetX - this.entities[base + 1]) / ticksLeft;
                    }
                }
                // The lateral push has already been applied, so targetX is reset to stop the
                // steering below from adding to it.
                targetX = this.entities[base + 1];
            }
            // Steers toward targetX within ±(baseScale/2 − 24). If the target equals the current
            // x, it steers inward only when past the left limit.
            if (targetX >= this.entities[base + 1] && this.entities[base + 1] >> 8 <= (this.baseScale / 2) - 24) {
                if (targetX > this.entities[base + 1] || this.entities[base + 1] >> 8 < (-(this.baseScale / 2)) + 24) {
                    this.entities[base + 4] += this.headerValues[this.entities[base + 0] << 1];
                }
            } else {
                this.entities[base + 4] -= this.headerValues[this.entities[base + 0] << 1];
            }
            // steerMode is always 0 here, so the speed table always applies.
            if ((steerMode == 0 || (steerMode == 1 && this.entities[base + 6] < 1024)) && this.entities[base + 6] >= 0 && (this.entities[base + 6] >> 6) < this.accelTables[this.entities[base + 0]].length) {
                this.entities[base + 6] += this.accelTables[this.entities[base + 0]][this.entities[base + 6] >> 6];
            }
            // When word 17 is −1, a held item is used on about 7/8 of the ticks, since |nextInt| >
            // 2^28.
            if (this.entities[base + 17] == -1 && Math.abs(this.aiRandom.nextInt()) > 268435456 && (this.entities[base + 9] & 128) != 0 && (this.bonusTimer == 0 || (this.entities[base + 9] & 2048) != 0)) {
                this.entities[base + 9] |= 256;
            }
        }
        // Bits 8192 and 16384 freeze all motion.
        if ((this.entities[base + 9] & 24576) != 0) {
            this.entities[base + 5] = 0;
            this.entities[base + 4] = 0;
            this.entities[base + 6] = 0;
        }
        // Uses an item only when bit 256 is set and neither 8192 nor 16384 is. The request and
        // held bits are cleared first, so the item fires exactly once.
        if ((this.entities[base + 9] & 24832) == 256) {
            this.entities[base + 9] &= ~384;
            if (this.entities[base + 16] >> 8 == 0) {
                this.entities[base + 9] |= 512;
                this.entities[base + 11] = 48;
            } else if (this.entities[base + 16] >> 8 == 2) {
                for (int k = 0; k < 4; k++) {
                    // Item 2 takes bit 2048 away from the first four entities and gives it only to
                    // this one, so there is a single holder for the 72 ticks of bonusTimer.
                    this.entities[k * 19 + 9] &= ~2048;
                }
                this.entities[base + 9] |= 2048;
                this.bonusTimer = 72;
                if (index != this.playerIndex && this.finished == 0) {
                    playSound((byte) 2, 1, VOLUME_LEVELS[soundLevel], 1);
                }
            } else if (this.entities[base + 16] >> 8 == 3) {
                this.entities[base + 9] |= 4096;
                this.entities[base + 12] = 96;
                if (index == this.playerIndex && this.finished == 0) {
                    playSound((byte) 2, 1, VOLUME_LEVELS[soundLevel], 1);
                }
            } else if (this.entities[base + 16] >> 8 == 1 || this.entities[base + 16] >> 8 == 4) {
                // look for a free record among slots 4..11
                int slot = 4;
                // Slots 0 to 3 are racers. A projectile takes the first free slot from 4 to 11,
                // marked by word 3 equal to Integer.MIN_VALUE; if there is none, the item is used
                // up and nothing spawns.
                while (slot < 12 && this.entities[slot * 19 + 3] != Integer.MIN_VALUE) {
                    slot++;
                }
                if (slot < 12) {
                    this.entities[slot * 19 + 1] = this.entities[base + 1];
                    this.entities[slot * 19 + 16] = 0;
                    this.entities[slot * 19 + 15] = 0;
                    this.entities[slot * 19 + 14] = 0;
                    this.entities[slot * 19 + 13] = 0;
                    this.entities[slot * 19 + 12] = 0;
                    this.entities[slot * 19 + 11] = 0;
                    this.entities[slot * 19 + 10] = 0;
                    this.entities[slot * 19 + 9] = 0;
                    this.entities[slot * 19 + 6] = 0;
                    this.entities[slot * 19 + 5] = 0;
                    this.entities[slot * 19 + 4] = 0;
                    this.entities[slot * 19 + 2] = 0;
                    int offset;
                    if (this.entities[base + 16] >> 8 == 4) {
                        this.entities[slot * 19 + 0] = 134;
                        this.entities[slot * 19 + 10] = 360;
                        offset = -3072;
                    } else {
                        this.entities[slot * 19 + 0] = 142;
                        this.entities[slot * 19 + 10] = 72;
                        this.entities[slot * 19 + 2] = 256;
                        this.entities[slot * 19 + 6] = 3584;
                        offset = 3072;
                    }
                    // Item 4 drops kind 134 3072 behind, and item 1 fires kind 142 3072 ahead. A
                    // negative result wraps by one track length, where the track length is
                    // groundMap.length << 16.
                    int spawnPos = offset + this.entities[base + 3];
                    if (spawnPos < 0) {
                        spawnPos += this.groundMap.length << 16;
                    }
                    this.entities[slot * 19 + 8] = spawnPos;
                    this.entities[slot * 19 + 3] = (spawnPos + (this.groundMap.length << 16)) % (this.groundMap.length << 16);
                }
            }
        }
        // Clears the per-tick bits 1, 2, 16 and 1024, and bit 256, before they are set again
        // below.
        this.entities[base + 9] &= ~1043;
        if ((this.entities[base + 9] & 4096) != 0) {
            this.entities[base + 12]--;
            if (this.entities[base + 12] < 0) {
                this.entities[base + 12] = 0;
                this.entities[base + 9] &= ~4096;
            }
        }
        if ((this.entities[base + 9] & 16384) != 0) {
            this.entities[base + 10] = this.entities[base + 10] - 1;
            if (this.entities[base + 10] < 0) {
                this.entities[base + 10] = 0;
                this.entities[base + 9] = this.entities[base + 9] & ~16384;
            }
        }
        // Bit 4 means crashed. With bit 8 (knocked up) it recovers after 3 or more ticks on the
        // ground; otherwise it respawns centred after 7 ticks with 12 ticks of bit 16384.
        if ((this.entities[base + 9] & 4) != 0) {
            this.entities[base + 6] = 0;
            this.entities[base + 4] = 0;
            this.entities[base + 9] = this.entities[base + 9] & ~4624;
            if ((this.entities[base + 9] & 8) != 0) {
                if (this.entities[base + 10] > 2 && this.entities[base + 2] == 0) {
                    this.entities[base + 9] = this.entities[base + 9] & ~12;
                    this.entities[base + 9] = this.entities[base + 9] | 16384;
                    this.entities[base + 10] = 12;
                }
            } else if (this.entities[base + 10] > 6) {
                this.entities[base + 1] = 0;
                this.entities[base + 9] = this.entities[base + 9] & ~4;
                this.entities[base + 9] = this.entities[base + 9] | 16384;
                this.entities[base + 10] = 12;
            }
            this.entities[base + 10] = this.entities[base + 10] + 1;
        } else {
            // tileFlags bits 5 to 7 equal to 1 mark the left edge as a drop-off, and bits 0 to 2
            // equal to 1 mark the right edge. Going past baseScale*128 + 3072 there causes a
            // crash.
            byte tile = this.tileFlags[(this.entities[base + 3] >> 16) % this.groundMap.length];
            if (this.entities[base + 1] < (-(this.baseScale << 7)) - 3072 && (tile & 224) == 32) {
                this.entities[base + 10] = 0;
                this.entities[base + 6] = 0;
                this.entities[base + 4] = 0;
                this.entities[base + 9] = this.entities[base + 9] | 4;
                if (index == this.playerIndex && this.finished == 0) {
                    playSound((byte) 2, 1, VOLUME_LEVELS[soundLevel], 1);
                }
            } else if (this.entities[base + 1] > (this.baseScale << 7) + 3072 && (tile & 7) == 1) {
                this.entities[base + 10] = 0;
                this.entities[base + 6] = 0;
                this.entities[base + 4] = 0;
                this.entities[base + 9] = this.entities[base + 9] | 4;
                if (index == this.playerIndex && this.finished == 0) {
                    playSound((byte) 2, 1, VOLUME_LEVELS[soundLevel], 1);
                }
            }
        }
        // Entities other than entity 0 adjust their speed toward entity 0's distance within ±24576
        // units; this works as rubber banding.
        if (index != 0) {
            if (this.entities[base + 2] <= 0) {
                if (this.entities[base + 8] - 24576 > this.entities[8]) {
                    if (this.entities[base + 6] > 1920) {
                        this.entities[base + 6] -= 64;
                    }
                } else if (this.entities[base + 8] < this.entities[8] - 24576) {
                    if (this.entities[base + 6] < 2560) {
                        this.entities[base + 6] += 32;
                    }
                } else if (this.entities[base + 6] > 2048) {
                    this.entities[base + 6] -= 64;
                }
            }
            // Boost (bit 512) holds the speed at a fixed value while word 11 counts down, by 2 per
            // tick here and by 1 per tick for entity 0.
            if ((this.entities[base + 9] & 516) == 512) {
                this.entities[base + 6] = 3072;
                this.entities[base + 11] = this.entities[base + 11] - 2;
                if (this.entities[base + 11] < 0) {
                    this.entities[base + 11] = 0;
                    this.entities[base + 9] = this.entities[base + 9] & ~512;
                } else {
                    this.entities[base + 9] = this.entities[base + 9] | 1024;
                }
            }
        } else {
            if (this.entities[base + 6] > this.lapLengths[this.entities[base + 0]]) {
                this.entities[base + 6] -= 32;
            }
            if ((this.entities[base + 9] & 516) == 512) {
                this.entities[base + 6] = 3584;
                this.entities[base + 11] = this.entities[base + 11] - 1;
                if (this.entities[base + 11] < 0) {
                    this.entities[base + 11] = 0;
                    this.entities[base + 9] = this.entities[base + 9] & ~512;
                } else {
                    this.entities[base + 9] = this.entities[base + 9] | 1024;
                }
            }
        }
        if (this.entities[base + 6] < 0) {
            this.entities[base + 6] = 0;
        }
        // Lateral speed is capped at 4 × forward speed, then damped by a quarter, then capped by
        // the kind's limit.
        if (Math.abs(this.entities[base + 4]) > this.entities[base + 6] * 4) {
            if (this.entities[base + 4] < 0) {
                this.entities[base + 4] = -this.entities[base + 6] * 4;
            } else {
                this.entities[base + 4] = this.entities[base + 6] * 4;
            }
        }
        this.entities[base + 4] -= this.entities[base + 4] >> 2;
        if (Math.abs(this.entities[base + 4]) > this.headerValues[(this.entities[base + 0] << 1) + 1]) {
            if (this.entities[base + 4] < 0) {
                this.entities[base + 4] = -this.headerValues[(this.entities[base + 0] << 1) + 1];
            } else {
                this.entities[base + 4] = this.headerValues[(this.entities[base + 0] << 1) + 1];
            }
        }
        // Curvature from groundMap pushes the entity outward in proportion to speed. For example,
        // a curve of 10 at speed 2048 gives a drift of 1280.
        int drift = (this.groundMap[(this.entities[base + 3] >> 16) % this.groundMap.length] * this.entities[base + 6]) / 16;
        if ((this.entities[base + 9] & 2048) == 0 && this.bonusTimer != 0) {
            this.entities[base + 1] += this.entities[base + 4] >> 1;
            drift >>= 1;
        } else {
            this.entities[base + 1] = this.entities[base + 1] + this.entities[base + 4];
        }
        this.entities[base + 7] = this.entities[base + 4];
        // When bit 131072 is set, an AI entity ignores drift, and word 7 records the drift
        // instead, but only when lateral speed is 0.
        if (aiControlled == 0 || (this.entities[base + 9] & 131072) == 0) {
            this.entities[base + 1] = this.entities[base + 1] - drift;
        } else if (this.entities[base + 4] == 0) {
            this.entities[base + 7] = drift;
        }
        if (Math.abs(this.entities[base + 1]) > (this.baseScale / 2) + 36 << 8) {
            if (this.entities[base + 1] > 0) {
                this.entities[base + 1] = (this.baseScale / 2) + 36 << 8;
                if (this.entities[base + 4] > 0) {
                    this.entities[base + 4] = 0;
                }
            } else {
                this.entities[base + 1] = -((this.baseScale / 2) + 36 << 8);
                if (this.entities[base + 4] < 0) {
                    this.entities[base + 4] = 0;
                }
            }
        }
        // Sets the skid bit when drift is large against a strong steer while on the ground;
        // skidding costs 64 speed.
        if (this.entities[base + 2] == 0 && ((drift > 0 && this.entities[base + 4] > (this.headerValues[this.entities[base + 0] << 1] << 1) && drift > (this.entities[base + 4] >> 1)) || (drift < 0 && this.entities[base + 4] < (-(this.headerValues[this.entities[base + 0] << 1] << 1)) && drift < (this.entities[base + 4] >> 1)))) {
            this.entities[base + 9] = this.entities[base + 9] | 1;
            this.entities[base + 6] -= 64;
        }
        // Past baseScale × 128 off centre the entity is off the road: it slows down, and the
        // player's device may vibrate on about half of these ticks.
        if (Math.abs(this.entities[base + 1] >> 7) > this.baseScale) {
            this.entities[base + 9] = this.entities[base + 9] | 2;
            if (this.entities[base + 6] > 768) {
                this.entities[base + 6] -= 128;
            }
            if (index == this.playerIndex && this.finished == 0 && (this.entities[base + 9] & 4) == 0 && this.entities[base + 6] > 0 && (this.aiRandom.nextInt() & 1) != 0) {
                vibrate(100, 166L);
            }
        }
        if (this.entities[base + 6] < 0) {
            this.entities[base + 6] = 0;
        }
        // Word 2 is height and word 5 is vertical velocity, with gravity at 768 per tick. On
        // landing the entity bounces at half speed, reversed.
        this.entities[base + 5] -= 768;
        this.entities[base + 2] += this.entities[base + 5];
        if (this.entities[base + 2] < 0) {
            this.entities[base + 2] = 0;
            this.entities[base + 5] = (-this.entities[base + 5]) / 2;
        }
        // While bonusTimer runs, entities without 2048 that are on the ground move at half speed.
        if (this.entities[base + 2] > 0 || (this.entities[base + 9] & 2048) != 0 || this.bonusTimer == 0) {
            this.entities[base + 8] = this.entities[base + 8] + this.entities[base + 6];
        } else {
            this.entities[base + 8] = this.entities[base + 8] + (this.entities[base + 6] >> 1);
        }
        // Word 8 is the unwrapped distance and word 3 is the position wrapped into one lap.
        this.entities[base + 3] = (this.entities[base + 8] + (this.groundMap.length << 16)) % (this.groundMap.length << 16);
        int lane = this.lanes.length - 2;
        // Finds the objects whose span overlaps ±2560 of the position, working backwards from the
        // last one that starts in range.
        while (lane >= 0 && this.lanes[lane] > (this.entities[base + 3] + 2560) >> 8) {
            lane -= 2;
        }
        for (; lane >= 0 && this.lanes[lane] + (this.lanes[lane + 1] & 255) > (this.entities[base + 3] - 2560) >> 8; lane -= 2) {
            if (this.cooldowns[lane >> 1] - this.animFrame2 <= 0) {
                int objX = (this.lanes[lane + 1] >> 24) << 8;
                int kind = (this.lanes[lane + 1] >> 16) & 255;
                int objWidth;
                if (kind == 5) {
                    objX = -this.baseScale / 2 << 8;
                    objWidth = this.baseScale;
                } else if (kind == 6) {
                    objWidth = (this.lanes[lane + 1] >> 8) & 255;
                } else {
                    objWidth = this.spriteWidths[kind];
                }
                int objSpan = objWidth << 8;
                if (kind == 5) {
                    // Kind 5 spans the whole width. Hitting its first quarter on the ground
                    // launches the entity. Otherwise, while it is short of that quarter, the
                    // entity is pushed back and crashes, and it respawns past the object after 7
                    // ticks.
                    if (this.entities[base + 1] - 3328 < objX + objSpan && (this.entities[base + 1] - 3328) + 6912 > objX && this.entities[base + 2] == 0 && (this.entities[base + 3] >> 8) < this.lanes[lane] + ((this.lanes[lane + 1] & 255) / 4)) {
                        if (this.entities[base + 6] < 2560) {
                            this.entities[base + 6] = 2560;
                        }
                        this.entities[base + 5] = 3328;
                    } else if (this.entities[base + 2] == 0) {
                        if ((this.entities[base + 9] & 4) == 0) {
                            if ((this.entities[base + 3] >> 8) < this.lanes[lane] + ((this.lanes[lane + 1] & 255) / 4)) {
                                this.entities[base + 3] = (this.lanes[lane] + ((this.lanes[lane + 1] & 255) / 4)) << 8;
                                // Keeps the completed laps in word 8 while replacing the position
                                // within the lap.
                                this.entities[base + 8] = (this.entities[base + 8] / (this.groundMap.length << 16)) * (this.groundMap.length << 16)
                                        + this.entities[base + 3];
                            }
                            this.entities[base + 10] = 0;
                            this.entities[base + 6] = 0;
                            this.entities[base + 4] = 0;
                            this.entities[base + 9] = this.entities[base + 9] & ~4632;
                            this.entities[base + 9] = this.entities[base + 9] | 4;
                            if (index == this.playerIndex && this.finished == 0) {
                                playSound((byte) 2, 1, VOLUME_LEVELS[soundLevel], 1);
                            }
                        } else {
                            this.entities[base + 6] = 0;
                            this.entities[base + 4] = 0;
                            if (this.entities[base + 10] > 6) {
                                this.entities[base + 3] = ((this.lanes[lane] + (this.lanes[lane + 1] & 255)) << 8) + 2560 + 2560;
                                this.entities[base + 8] = (this.entities[base + 8] / (this.groundMap.length << 16)) * (this.groundMap.length << 16)
                                        + this.entities[base + 3];
                                this.entities[base + 1] = 0;
                                this.entities[base + 9] = this.entities[base + 9] & ~4;
                                this.entities[base + 9] = this.entities[base + 9] | 16384;
                                this.entities[base + 10] = 12;
                            }
                            this.entities[base + 10] = this.entities[base + 10] + 1;
                        }
                    }
                } else if (this.entities[base + 1] - 3328 < objX + objSpan && (this.entities[base + 1] - 3328) + 6912 > objX) {
                    if (kind == 6) {
                        if (this.entities[base + 2] == 0) {
                            this.entities[base + 6] = 4096;
                            this.entities[base + 9] = this.entities[base + 9] | 1024;
                        }
                        // Only the first overlapping object in the scan is handled.
                        break;
                    }
                    if (kind == 127 && (this.entities[base + 9] & 192) == 0) {
                        // An item box (kind 127) starts a 12-tick roll and is then unavailable for
                        // 48 frames.
                        this.cooldowns[lane >> 1] = this.animFrame2 + 48;
                        this.entities[base + 9] = this.entities[base + 9] | 64;
                        this.entities[base + 16] = 12;
                        if (index == this.playerIndex && this.finished == 0) {
                            playSound((byte) 1, 1, VOLUME_LEVELS[soundLevel], 1);
                        }
                    }
                    break;
                }
            }
        }
        // Tests overlap only against lower indices, so each pair is handled once per tick, when
        // the higher index is stepped.
        for (int j = 0; j < index; j++) {
            if ((this.entities[base + 9] & 16388) == 0 && (this.entities[(j * 19) + 9] & 16388) == 0 && this.entities[base + 3] + 2560 > this.entities[(j * 19) + 3] - 2560 && this.entities[base + 3] - 2560 < this.entities[(j * 19) + 3] + 2560 && this.entities[base + 1] - 3328 < ((this.entities[(j * 19) + 1] - 3328) + 6912) && (this.entities[base + 1] - 3328) + 6912 > this.entities[(j * 19) + 1] - 3328) {
                // While bonusTimer runs and exactly one of the two holds 2048, a contact knocks
                // one of them up. The shield bit 4096 reverses who is hit and is consumed in doing
                // so.
                if (this.bonusTimer != 0 && (this.entities[base + 9] & 2048) != (this.entities[(j * 19) + 9] & 2048)) {
                    if ((this.entities[base + 9] & 2048) != 0) {
                        if ((this.entities[(j * 19) + 9] & 4096) != 0 && ((this.entities[(j * 19) + 9] & 4096) == 0 || (this.entities[base + 9] & 4096) == 0)) {
                            this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] & ~4096;
                            this.entities[base + 6] = 0;
                            this.entities[base + 4] = 0;
                            this.entities[base + 9] = this.entities[base + 9] | 12;
                            this.entities[base + 10] = 0;
                            this.entities[base + 5] = 3328;
                        } else {
                            if ((this.entities[(j * 19) + 9] & 4096) != 0) {
                                this.entities[base + 9] = this.entities[base + 9] & ~4096;
                                this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] & ~4096;
                            }
                            this.entities[(j * 19) + 6] = 0;
                            this.entities[(j * 19) + 4] = 0;
                            this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] | 12;
                            this.entities[(j * 19) + 10] = 0;
                            this.entities[(j * 19) + 5] = 3328;
                        }
                    } else if ((this.entities[base + 9] & 4096) != 0 && ((this.entities[base + 9] & 4096) == 0 || (this.entities[(j * 19) + 9] & 4096) == 0)) {
                        this.entities[base + 9] = this.entities[base + 9] & ~4096;
                        this.entities[(j * 19) + 6] = 0;
                        this.entities[(j * 19) + 4] = 0;
                        this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] | 12;
                        this.entities[(j * 19) + 10] = 0;
                        this.entities[(j * 19) + 5] = 3328;
                    } else {
                        if ((this.entities[base + 9] & 4096) != 0) {
                            this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] & ~4096;
                            this.entities[base + 9] = this.entities[base + 9] & ~4096;
                        }
                        this.entities[base + 6] = 0;
                        this.entities[base + 4] = 0;
                        this.entities[base + 9] = this.entities[base + 9] | 12;
                        this.entities[base + 10] = 0;
                        this.entities[base + 5] = 3328;
                    }
                } else {
                    int contact;
                    this.entities[base + 9] = this.entities[base + 9] | 16;
                    this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] | 16;
                    // contact: 1 means they already overlapped sideways before, so the hit is
                    // along the track; 2 means a side hit; 3 means both.
                    if (this.entities[base + 13] - 3328 < this.entities[(j * 19) + 13] - 3328 + 6912 && (this.entities[base + 13] - 3328) + 6912 > this.entities[(j * 19) + 13] - 3328) {
                        if (this.entities[base + 14] + 2560 > this.entities[(j * 19) + 14] - 2560 && this.entities[base + 14] - 2560 < this.entities[(j * 19) + 14] + 2560) {
                            contact = 3;
                        } else {
                            contact = 1;
                        }
                    } else {
                        contact = 2;
                    }
                    // A shield on only one side knocks the other entity up and cancels the push;
                    // shields on both sides cancel each other.
                    if ((this.entities[base + 9] & 4096) != 0 && (this.entities[(j * 19) + 9] & 4096) == 0) {
                        this.entities[base + 9] = this.entities[base + 9] & ~4112;
                        this.entities[(j * 19) + 6] = 0;
                        this.entities[(j * 19) + 4] = 0;
                        this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] | 12;
                        this.entities[(j * 19) + 10] = 0;
                        this.entities[(j * 19) + 5] = 3328;
                        contact = 0;
                    } else if ((this.entities[base + 9] & 4096) == 0 && (this.entities[(j * 19) + 9] & 4096) != 0) {
                        this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] & ~4112;
                        this.entities[base + 6] = 0;
                        this.entities[base + 4] = 0;
                        this.entities[base + 9] = this.entities[base + 9] | 12;
                        this.entities[base + 10] = 0;
                        this.entities[base + 5] = 3328;
                        contact = 0;
                    } else {
                        this.entities[base + 9] = this.entities[base + 9] & ~4096;
                        this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] & ~4096;
                    }
                    if ((contact & 3) != 0 && index == this.playerIndex && this.finished == 0) {
                        vibrate(100, 166L);
                    }
                    if ((contact & 1) != 0) {
                        if (this.entities[base + 3] > this.entities[(j * 19) + 3]) {
                            this.entities[(j * 19) + 6] = this.entities[base + 6] - 128;
                            // The entity behind takes the speed of the one in front minus 128, and
                            // is placed a gap of 5122 ahead or behind so they no longer overlap.
                            this.entities[base + 3] = this.entities[(j * 19) + 3] + 2560 + 2560 + 2;
                        } else {
                            this.entities[base + 6] = this.entities[(j * 19) + 6] - 128;
                            this.entities[(j * 19) + 3] = this.entities[base + 3] + 2560 + 2560 + 2;
                        }
                        if (this.entities[(j * 19) + 6] < 0) {
                            this.entities[(j * 19) + 6] = 0;
                        }
                        if (this.entities[base + 3] < 0) {
                            this.entities[base + 3] = 0;
                        }
                    }
                    if ((contact & 2) != 0) {
                        if (Math.abs(this.entities[base + 4]) < Math.abs(this.entities[(j * 19) + 4])) {
                            // Entity 0 receives the other's lateral speed unchanged; any other
                            // entity receives it ×4. The faster one bounces back at half speed.
                            if (base == 0) {
                                this.entities[base + 4] = this.entities[(j * 19) + 4];
                            } else {
                                this.entities[base + 4] = this.entities[(j * 19) + 4] << 2;
                            }
                            this.entities[(j * 19) + 4] = -(this.entities[(j * 19) + 4] >> 1);
                            if (this.entities[base + 1] < this.entities[(j * 19) + 1]) {
                                this.entities[base + 1] = (this.entities[(j * 19) + 1] - 6912) - 2;
                            } else {
                                this.entities[base + 1] = (this.entities[(j * 19) + 1] + 6912) + 2;
                            }
                        } else {
                            if (j == 0) {
                                this.entities[(j * 19) + 4] = this.entities[base + 4];
                            } else {
                                this.entities[(j * 19) + 4] = this.entities[base + 4] << 2;
                            }
                            this.entities[base + 4] = -(this.entities[base + 4] >> 1);
                            if (this.entities[(j * 19) + 1] < this.entities[base + 1]) {
                                this.entities[(j * 19) + 1] = (this.entities[base + 1] - 6912) - 2;
                            } else {
                                this.entities[(j * 19) + 1] = (this.entities[base + 1] + 6912) + 2;
                            }
                        }
                    }
                }
            }
        }
    }
	public int stage;
	public int horizonY;
	public int[] lineStartX;
	public int[] levelCount;
	public int[] lineDepth;
	public Random random;

	/**
	 * void updateSprites() スプライトの更新 エネミーの追跡移動処理や、その他もろもろ処理
	 */
	public void updateSprites() {
		for (int i = 4; i < 12; i++) {
			int b = i * 19;
			if (entities[b + 3] == Integer.MIN_VALUE)
				continue;
			if (entities[b + 0] == 142)	// エネミー[142]の追跡移動処理
			{
				int k;
				// Find this entity's place in the depth-sorted bossSlots, then step back to the
				// nearest earlier slot below 4 as the target to chase; if there is none, wrap and
				// search from the far end.
				for (k = 0; (k < 12) && (bossSlots[k] != i); k++);
				k--;
				for (; (k >= 0) && (bossSlots[k] >= 4); k--);
				if (k < 0)
					for (k = 11; (k >= 0) && (bossSlots[k] >= 4); k--);
				if (k >= 0) {
					if (entities[b + 1] < entities[bossSlots[k] * 19 + 1]) {
						// Sideways speed steers toward the target by 768 a frame and is clamped to
						// ±1536, so it takes two frames to reach full speed from rest.
						entities[b + 4] += 768;
						if (entities[b + 4] > 1536)
							entities[b + 4] = 1536;
					} else {
						entities[b + 4] -= 768;
						if (entities[b + 4] < -1536)
							entities[b + 4] = -1536;
					}
				} else
					entities[b + 4] = 0;
				entities[b + 1] += entities[b + 4];
				entities[b + 8] += entities[b + 6];
				// Distance wraps round the circular track: adding groundMap.length << 16 before
				// the modulo keeps the result in [0, length << 16) even after the position goes
				// negative, since Java's % keeps the dividend's sign.
				entities[b + 3] = (entities[b + 8] + (groundMap.length << 16))
						% (groundMap.length << 16);
			}
			int k;
			// k stops at the first of entities 0..3 that is not flagged 0x4004 and lies within
			// ±2560 in depth and inside a sideways window of 6912 starting 3328 left of it; k == 4
			// means no hit.
			for (k = 0; (k < 4)
					&& (((entities[k * 19 + 9] & 0x4004) != 0)
							|| (entities[b + 3] <= entities[k * 19 + 3] - 2560)
							|| (entities[b + 3] >= entities[k * 19 + 3] + 2560)
							|| (entities[b + 1] >= entities[k * 19 + 1] - 3328
									+ 6912) || (entities[b + 1] <= entities[k * 19 + 1]
							- 3328)); k++);
			if (k < 4) {
				entities[b + 3] = Integer.MIN_VALUE;
				// A hit clears flag 0x1000 if it is set and otherwise knocks the entity down:
				// speeds are zeroed, flags 0xC are set and field 5 becomes 3328.
				if ((entities[k * 19 + 9] & 0x1000) != 0)
					entities[k * 19 + 9] &= ~0x1000;
				else {
					entities[k * 19 + 6] = entities[k * 19 + 4] = 0;
					entities[k * 19 + 9] |= 0xC;
					entities[k * 19 + 10] = 0;
					entities[k * 19 + 5] = 3328;
				}
			}
			if ((entities[b + 0] == 142) || (entities[b + 0] == 134)) {
				if (entities[b + 10] > 0)
					entities[b + 10]--;
				if (entities[b + 10] <= 0) {
					// Once the countdown has run out, an entity more than 96 units ahead of the
					// camera, after wrap correction, is retired by setting its depth to
					// Integer.MIN_VALUE.
					k = entities[b + 3] - cameraPos >> 8;
					if (k < 0)
						k += groundMap.length << 8;
					if (k > 96)
						entities[b + 3] = Integer.MIN_VALUE;
				}
			}
		}
	}

	/**
	 * void renderScene() マップ(背景と敵兵)の描画
	 */
	public void renderScene() {
		int sz = (128);
		int w = 32;
		// Fixed band at 128 units: if the camera has passed its whole width, move it one lap ahead
		// so that it stays ahead of the camera after wrapping.
		if ((sz < cameraPos >> 8) && (sz + w < cameraPos >> 8))
			sz += groundMap.length << 8;
		if (sz > cameraPos >> 8)
			w = (w << 8) - (((sz << 8) - cameraPos) / 3) >> 8;
		if ((sz < lineDepth[horizonY]
				% (groundMap.length << 8))
				&& (sz + w >= lineDepth[175]
						% (groundMap.length << 8))) {
			int j;
			for (j = horizonY; (j < 176)
					&& (lineDepth[j] > sz + w); j++);
			for (; (j < 176) && (lineDepth[j] >= sz); j++) {
				screenGraphics.setColor(0x00FFFFFF);
				screenGraphics.drawLine(
						(int) lineStartX[j],
						(int) j,
						(int) lineStartX[j]
								+ levelCount[j],
						(int) j);
				screenGraphics.setColor(0x0);
				// Starts with the even or odd dash according to depth, so the stripes scroll; at
				// widths of 3 or less the divisor would be 0, so the phase is held at 0.
				int k = (w > 3) ? (lineDepth[j] / (w / 4)) & 0x1 : 0;
				for (; k < 8; k += 2)
					screenGraphics.drawLine(
							(int) lineStartX[j]
									+ (levelCount[j] * k >> 3),
							(int) j,
							(int) lineStartX[j]
									+ (levelCount[j]
											* (k + 1) >> 3),
							(int) j);
			}
		}
		int i;

		// i ends on the last lane pair (start, packed info) that does not begin more than 96 units
		// past the camera; it is reused for the sprite pass below.
		for (i = lanes.length - 2; (i >= 0)
				&& (lanes[i] > (cameraPos >> 8) + 96); i -= 2);
		for (int p = i; p >= 0; p -= 2) {
			if (lanes[p] + (lanes[p + 1] & 0xFF) < cameraPos >> 8)
				for (; (p > 0)
						&& (lanes[p] + (groundMap.length << 8)
								+ (lanes[p + 1] & 0xFF) - 96 >= cameraPos >> 8); p -= 2);
			if (((lanes[p + 1] & 0xFF) != 0)
					&& (cooldowns[p >> 1] - animFrame2 <= 0)) {
				sz = lanes[p];
				int y = lanes[p + 1] >> 24;
				w = lanes[p + 1] & 0xFF;
				int h = lanes[p + 1] >> 8 & 0xFF;
				if ((sz < cameraPos >> 8)
						&& (sz + w < cameraPos >> 8))
					sz += groundMap.length << 8;
				if (sz > cameraPos >> 8)
					w = (w << 8)
							- (((sz << 8) - cameraPos) / 2) >> 8;
				if ((sz < lineDepth[horizonY])
						&& (sz + w >= lineDepth[175])) {
					// 327680 is 5 << 16: lane kind 5 fills whole rows with a flat or shaded band
					// and then a pulsing green gradient.
					if ((lanes[p + 1] & 0xFF0000) == 327680) {
						int j = horizonY;
						for (; (j < 176)
								&& (lineDepth[j] > sz + w); j++);
						if (h == 0) {
							screenGraphics
									.setColor(0x0);
							for (; (j < 176)
									&& (lineDepth[j] >= sz
											+ w / 4); j++)
								screenGraphics
										.drawLine(
												(int) lineStartX[j],
												(int) j,
												(int) lineStartX[j]
														+ levelCount[j],
												(int) j);
						} else if (h == 1) {
							for (; (j < 176)
									&& (lineDepth[j] >= sz
											+ w / 4); j++) {
								int x = lineDepth[j]
										- (cameraPos >> 8);
								screenGraphics
										.setColor(0x00CF
												+ ((x >> 1 << 16) | (x >> 1 << 8)
												| (x >> 1)));
								screenGraphics
										.drawLine(
												0,
												(int) j,
												176,
												(int) j);
							}
						}
						for (; (j < 176)
								&& (lineDepth[j] >= sz); j++) {
							int x = lineDepth[j]
									- (animFrame2 << 2);
							// Triangle wave over 32 steps: brightness rises from 128 to 248 and
							// falls back, moved along by animFrame2 so it shimmers.
							int y2 = ((x & 0x10) == 0) ? (128 + ((x & 0xF) << 3))
									: (248 - ((x & 0xF) << 3));

							screenGraphics
									.setColor(y2
											<< 8);
							screenGraphics
									.drawLine(
											(int) lineStartX[j],
											(int) j,
											(int) lineStartX[j]
													+ levelCount[j],
											(int) j);
						}
					} else {
						int j = horizonY;
						for (; (j < 176)
								&& (lineDepth[j] > sz + w); j++);
						for (; (j < 176)
								&& (lineDepth[j] >= sz); j++) {
							int sx = lineStartX[j]
									+ (levelCount[j] >> 1)
									+ y * levelCount[j] / baseScale;
							int sw = h * levelCount[j] / baseScale;
							int x = lineDepth[j]
									- (animFrame2 << 2);
							int y2 = ((x & 0x10) == 0) ? (128 + ((x & 0xF) << 3))
									: (248 - ((x & 0xF) << 3));

							screenGraphics
									.setColor(y2
											<< 16);
							screenGraphics.drawLine(sx,
									(int) j, sx + sw,
									(int) j);
						}
					}
				}
			}
		}
		int h = 42;
		for (int k = 0; (k < 6) && ((tileFlags[0] & 0x18) != 0x18); k++) {
			int x = (cameraPos >> 8) / h + (k >> 1);
			// Seeding with the block index makes each 42-unit block place the same roadside
			// objects every frame, so nothing flickers.
			random.setSeed(x);
			int y = x * h
					+ Math.abs(random.nextInt()) % h;
			enemyY[k] = y << 8;
			byte k2 = tileFlags[(y >> 8) % groundMap.length];
			int x2 = Math.abs(random.nextInt())
					% (baseScale * 6 / 8);
			if ((k & 1) == 0) {
				delayValues[k] = (x2 + (baseScale / 2 + 36)) << 8;
				if (((k2 & 0x7) == 0) || ((k2 & 0x7) == 3))
					countValues[k] = 81;
				else if (((k2 & 0x7) == 2) || ((k2 & 0x7) == 4)
						|| ((k2 & 0x7) == 5)) {
					countValues[k] = 95;
					enemyY[k] = (x * h + (h >> 1)) << 8;
					delayValues[k] = (baseScale / 2 + 36 + (baseScale / 2 + 36 >> 1)) << 8;
				} else
					countValues[k] = 74;
			} else {
				delayValues[k] = (-x2 - (baseScale / 2 + 36)) << 8;
				if (((k2 & 0xE0) == 0) || ((k2 & 0xE0) == 96))
					countValues[k] = 81;
				else if (((k2 & 0xE0) == 64)
						|| ((k2 & 0xE0) == 128)
						|| ((k2 & 0xE0) == 160)) {
					countValues[k] = 88;
					enemyY[k] = (x * h + (h >> 1)) << 8;
					delayValues[k] = -(baseScale / 2 + 36 + (baseScale / 2 + 36 >> 1)) << 8;
				} else
					countValues[k] = 74;
				// Odd slots swap with the slot before them so that within each pair the larger
				// depth comes first, as the back-to-front merge expects.
				if (enemyY[k] < enemyY[k - 1]) {
					x = enemyY[k];
					enemyY[k] = enemyY[k - 1];
					enemyY[k - 1] = x;
				}
			}
		}
		// Sorts by descending depth so the far objects are drawn first and near ones cover them.
		for (int k = 0; k < 12; k++)
			for (int x = k + 1; x < 12; x++)
				if (entities[bossSlots[k] * 19 + 3] < entities[bossSlots[x]
						* 19 + 3]) {
					int y = bossSlots[k];
					bossSlots[k] = bossSlots[x];
					bossSlots[x] = y;
				}
		for (int k = 0; k < 4; k++)
			for (int x = k + 1; x < 4; x++)
				if (entities[bulletDir[k] * 19 + 3] < entities[bulletDir[x]
						* 19 + 3]) {
					int y = bulletDir[k];
					bulletDir[k] = bulletDir[x];
					bulletDir[x] = y;
				}
		int j = 0, k = 5;
		// Three-way merge by depth of lane objects (i), live entities (j) and roadside objects
		// (k): each step draws the farthest one and moves on only in that stream.
		while (i >= 0) {
			if (lanes[i] + (lanes[i + 1] & 0xFF) < cameraPos >> 8)
				for (; (i > 0)
						&& (lanes[i] + (groundMap.length << 8)
								+ (lanes[i + 1] & 0xFF) - 96 >= cameraPos >> 8); i -= 2);
			if (((lanes[i + 1] & 0xFF) == 0)
					&& (cooldowns[i >> 1] - animFrame2 <= 0)) {
				sz = lanes[i] << 8;
				if (sz < cameraPos)
					sz += groundMap.length << 16;
				int x = (lanes[i + 1] >> 24) << 8;
				int y = (lanes[i + 1] >> 8 & 0xFF) << 8;
				int h2 = lanes[i + 1] >> 16 & 0xFF;
				int x2 = 0;
				if ((j < 12)
						&& (entities[bossSlots[j] * 19 + 3] < cameraPos + 24576)
						&& (entities[bossSlots[j] * 19 + 3] >> 8 > sz)) {
					sz = entities[bossSlots[j] * 19 + 3];
					x = entities[bossSlots[j] * 19 + 1];
					y = entities[bossSlots[j] * 19 + 2];
					h2 = entities[bossSlots[j] * 19 + 0];
					x2 = 1;
				}
				if ((k >= 0) && (enemyY[k] > sz)
						&& ((tileFlags[0] & 0x18) != 0x18)) {
					sz = enemyY[k];
					x = delayValues[k];
					y = 0;
					h2 = countValues[k];
					x2 = 2;
				}
				if ((h2 > 3) || (h2 < 0))
					if (h2 == 127) {
						// Type 127 bobs vertically, 1 to 4 and back, over an 8-frame cycle.
						if ((animFrame2 & 0x4) == 0)
							y += ((animFrame2 & 0x3) + 1 << 8);
						else
							y += (5 - (animFrame2 & 0x3) << 8);
						drawSprite(x, y, sz, h2);

					} else
						drawSprite(x, y, sz, h2);
				else
					drawEntity(bossSlots[j]);
				if (x2 == 0)
					i -= 2;
				else if (x2 == 1)
					j++;
				else if (x2 == 2)
					k--;
			} else
				i -= 2;
		}
		for (; (k >= 0) && ((tileFlags[0] & 0x18) != 0x18);) {
			sz = enemyY[k];
			int x = delayValues[k];
			int y = 0;
			h = countValues[k];
			int x2 = 2;
			if ((j < 12)
					&& (entities[bossSlots[j] * 19 + 3] < cameraPos + 24576)
					&& (entities[bossSlots[j] * 19 + 3] >> 8 > sz)) {
				sz = entities[bossSlots[j] * 19 + 3];
				x = entities[bossSlots[j] * 19 + 1];
				y = entities[bossSlots[j] * 19 + 2];
				h = entities[bossSlots[j] * 19 + 0];
				x2 = 1;
			}
			if ((h > 3) || (h < 0))
				if (h == 127) {
					if ((animFrame2 & 0x4) == 0)
						y += ((animFrame2 & 0x3) + 1 << 8);
					else
						y += (5 - (animFrame2 & 0x3) << 8);
					drawSprite(x, y, sz, h);

				} else
					drawSprite(x, y, sz, h);
			else
				drawEntity(bossSlots[j]);
			if (x2 == 1)
				j++;
			else
				k--;
		}
		for (; (j < 12)
				&& (entities[bossSlots[j] * 19 + 3] != Integer.MIN_VALUE); j++) {
			int h2 = entities[bossSlots[j] * 19 + 0];
			if (h2 > 3)
				drawSprite(
						entities[bossSlots[j] * 19 + 1],
						entities[bossSlots[j] * 19 + 2],
						entities[bossSlots[j] * 19 + 3],
						h2);
			else
				drawEntity(bossSlots[j]);
		}
	}

	/**
	 * void drawSprite() スプライトの描画
	 */
	public void drawSprite(int y, int z, int x, int type) {
		// Depth in whole units ahead of the camera, with a wrap fix; only objects fewer than 96
		// ahead are drawn.
		int zz = x - cameraPos >> 8;
		if (zz < 0)
			zz += groundMap.length << 8;
		if (zz < 96) {
			// The size step is one per 13 units, clamped to 0..6, and is added to the frame index.
			int i = zz / 13;
			if (i < 0)
				i = 0;
			else if (i > 6)
				i = 6;
			int k = (x >> 16) % groundMap.length;
			int zz2;
			// Perspective row: 176 at distance 0, falling toward 176-380; for example, at 64 it
			// gives 176 - 24320/576 = 134.
			zz2 = 176 - zz * 380 / (zz + 512);
			int zz3 = zz2
					- ((z >> 8) - (z >> 8) * zz / 112);
			int xx = y >> 8;
			int yy = 88 - (cameraHeight >> 8)
					+ (((zz < hillStart) ? ((zz + 1) * (zz * groundMap[k]) / 2)
							: ((zz + 1 - hillStart)
									* ((zz - hillStart) * groundMap[k]) / 2
									+ baseHeight + slope * (zz - hillStart))) >> 10)
					+ (xx - xx * zz / 112);
			// A shadow frame is drawn at ground level only when the object is raised off the
			// ground.
			if (zz2 != zz3)
				drawSprite(yy, zz2, 16 + i, 0,
						screenGraphics,
						targetGraphics, 176, 176);
			if (type < 0) {
				drawSprite(yy, zz3, type - i, 0,
						screenGraphics,
						targetGraphics, 176, 176);
			} else
				drawSprite(yy, zz3, type + i, 0,
						screenGraphics,
						targetGraphics, 176, 176);
		}
	}
    public GameCanvas( GameMidlet midlet ) { controls = midlet; }

    public int screenFrame = 0;

    public int index = 0;
    public int[] spriteHeights;

    public int selectedDriver = 0;
    public int cup = 0;

    public void drawEntity( int i ) {
        int base = i * 19;
        if ( ( entities[ base + 9 ] & 0x4000 ) != 0 &&
                ( animFrame2 & 1 ) != 0 ) {
            return;
        }
        // Depth is the entity's distance ahead of the camera in whole units (position >> 8). A
        // negative result means the entity sits past the track's wrap point, so one full track
        // length (groundMap.length << 8) is added back.
        int depth = entities[ base + 3 ] - cameraPos >> 8;
        if ( depth < 0 ) {
            depth += groundMap.length << 8;
        }
        // Entities 96 or more units ahead are not drawn. The perspective formulas below assume
        // depth stays in 0..95.
        if ( depth >= 96 ) {
            return;
        }
        // The sprite size step grows with distance, e.g. depth 40 gives 40 / 13 - 1 = 2. The
        // result is clamped to 0..6 below, so sprite indexes like 16 + size stay inside each size
        // run.
        int size = depth / 13;
        size--;
        // While bonusTimer runs, entities without bit 0x800 are drawn 3 steps larger. In the first
        // and last 10 ticks of the 72-tick span, the enlargement shows only on even frames, so it
        // flickers in and out.
        if ( bonusTimer != 0 && ( entities[ base + 9 ] & 0x800 ) == 0 &&
                ( 72 - bonusTimer > 10 && bonusTimer > 10 ||
                ( animFrame2 & 1 ) == 0 ) ) {
            size += 3;
        }
        if ( size < 0 ) {
            size = 0;
        } else if ( size > 6 ) {
            size = 6;
        }
        // The upper bits of the track position select the groundMap cell. The modulo wraps it onto
        // the looping map.
        int mapIndex = ( entities[ base + 3 ] >> 16 ) % groundMap.length;
        // This is perspective projection of the ground line: depth 0 lands at y 176, the bottom of
        // the 176-pixel screen, and depth 96 lands at 176 - 96 * 380 / 608 = 116.
        int groundY = 176 - depth * 380 / ( depth + 512 );
        // Height above ground shrinks linearly with depth and would vanish at 112. Because depth
        // is capped below 96, some height always remains.
        int bodyY = groundY - ( ( entities[ base + 2 ] >> 8 ) -
                ( entities[ base + 2 ] >> 8 ) * depth / 112 );
        int x_pos = entities[ base + 1 ] >> 8;
        int curve;
        // Curvature adds up quadratically with depth using the current groundMap value. Past
        // hillStart, a second segment begins from baseHeight with a linear slope term, so the two
        // pieces join.
        if ( depth < hillStart ) {
            curve = ( depth + 1 ) * ( depth * groundMap[ mapIndex ] ) / 2;
        } else {
            curve = ( depth + 1 - hillStart ) * ( ( depth - hillStart ) *
                    groundMap[ mapIndex ] ) / 2 +
                    baseHeight + slope * ( depth - hillStart );
        }
        // The screen x is centred on 88, half of 176. It is offset by the camera, the accumulated
        // curve (scaled down by 2^10), and the lateral position narrowed by depth.
        x_pos = 88 - ( cameraHeight >> 8 ) + ( curve >> 10 ) +
                ( x_pos - ( x_pos * depth ) / 112 );
        // Bit 4 set without bit 8 takes the frame-only branch. In that branch only the frame
        // sprites are drawn, and only for frames 0..2.
        if ( ( entities[ base + 9 ] & 4 ) != 0 &&
                ( entities[ base + 9 ] & 8 ) == 0 ) {
            int frame = entities[ base + 10 ] >> 1;
            if ( ( tileFlags[ 0 ] & 0x18 ) == 24 ) {
                if ( frame < 3 ) {
                    drawSprite( x_pos, groundY, 166 + frame, 0,
                            screenGraphics, targetGraphics,
                            176, 176 );
                }
            } else if ( frame < 3 ) {
                drawSprite( x_pos, groundY, 161 + frame, 0, screenGraphics, targetGraphics,
                        176, 176 );
            }
        } else {
            // Size 0 is the closest sprite scale and the only one that gets tilt, bob, lean and
            // effect overlays. Farther sprites use the simpler branch below.
            if ( size < 1 ) {
                // Tilt is half the rounded steer value, clamped to -2..2. It picks one of 5 sprite
                // variants, which is why the index below adds 2 + tilt.
                int tilt = ( entities[ base + 7 ] >> 8 ) + 1 >> 1;
                if ( tilt < -2 ) {
                    tilt = -2;
                }
                if ( tilt > 2 ) {
                    tilt = 2;
                }
                int bob = 0;
                // On the ground (height 0), shake from field 6 jitters the body by a random offset
                // between -1 and 1. In the air, bob follows the sign of field 5.
                if ( entities[ base + 2 ] == 0 ) {
                    int shake = entities[ base + 6 ] >> 9;
                    if ( shake != 0 ) {
                        if ( ( entities[ base + 9 ] & 2 ) != 0 ) {
                            // Java's % keeps the sign of nextInt(), so this offset can be
                            // negative. The further % 2 limits it to -1, 0 or 1.
                            bodyY += random.nextInt() % shake % 2;
                        }
                        bob = random.nextInt() % shake % 2;
                    }
                } else if ( entities[ base + 5 ] > 0 ) {
                    bob = 1;
                } else {
                    bob = -1;
                }
                drawSprite( x_pos, groundY, 16 + size, 0, screenGraphics, targetGraphics,
                        176, 176 );
                int lean = entities[ base + 7 ] >> 8;
                if ( lean > 5 ) {
                    lean = 5;
                }
                if ( lean < -5 ) {
                    lean = -5;
                }
                drawSprite( x_pos + lean, bodyY, 11 + size, 0, screenGraphics, targetGraphics, 176, 176 );
                // Each entity type owns a block of 11 sprites starting at 23. Within it, size
                // steps by 5 and tilt picks within the step.
                int sprite = entities[ base + 0 ] * 11 + 23 + 2 + tilt + size * 5;
                drawSprite( x_pos, bodyY + bob, sprite, 0, screenGraphics, targetGraphics,
                        176, 176 );
                // Bit 0x1000 swaps the overlay to sprite 67 + size. As with the bonus, it flickers
                // during the first and last 10 of field 12's 96 ticks.
                if ( ( entities[ base + 9 ] & 0x1000 ) != 0 &&
                        ( 96 - entities[ base + 12 ] > 10 && entities[ base + 12 ] > 10 ||
                        ( animFrame2 & 1 ) == 0 ) ) {
                    drawSprite( x_pos, bodyY, 67 + size, 0, screenGraphics, targetGraphics,
                            176, 176 );
                } else {
                    drawSprite( x_pos, bodyY, 1 + size, 0, screenGraphics, targetGraphics,
                            176, 176 );
                }
                if ( entities[ base + 6 ] != 0 ) {
                    // The blink period shortens as field 6 approaches this type's lapLengths
                    // value. It is clamped to 1 so the division by blink cannot be by zero.
                    int blink = ( lapLengths[ entities[ base + 0 ] ] -
                            entities[ base + 6 ] ) >> 8;
                    if ( blink < 1 ) {
                        blink = 1;
                    }
                    if ( ( animFrame2 / blink & 1 ) != 0 ) {
                        drawSprite( x_pos, bodyY, 0 + size, 0, screenGraphics, targetGraphics, 176, 176 );
                    }
                }
                if ( ( entities[ base + 9 ] & 1 ) != 0 ) {
                    if ( entities[ base + 7 ] > 0 ) {
                        drawSprite( x_pos, bodyY, 8 + size + animFrame2 % 3, 0, screenGraphics, targetGraphics, 176, 176 );
                    } else {
                        drawSprite( x_pos, bodyY, 12 + size + animFrame2 % 3, 0, screenGraphics, targetGraphics, 176, 176 );
                    }
                }
                if ( ( entities[ base + 9 ] & 2 ) != 0 &&
                        entities[ base + 6 ] != 0 ) {
                    int blink = ( lapLengths[ entities[ base + 0 ] ] -
                            entities[ base + 6 ] ) >> 8;
                    if ( blink < 1 ) {
                        blink = 1;
                    }
                    if ( ( animFrame2 / blink & 1 ) != 0 ) {
                        if ( ( animFrame2 & 2 ) != 2 ) {
                            drawSprite( x_pos, bodyY, 8 + size + animFrame2 % 3, 0,
                                    screenGraphics, targetGraphics, 176, 176 );
                        } else {
                            drawSprite( x_pos, bodyY, 12 + size + animFrame2 % 3, 0,
                                    screenGraphics, targetGraphics, 176, 176 );
                        }
                    }
                }
                // This masks bits 0x4000, 0x2000, 0x400 and 4, and fires only when 0x400 alone is
                // set among them. The result is drawn on even frames.
                if ( ( entities[ base + 9 ] & 0x6404 ) == 1024 &&
                        ( ( animFrame2 & 1 ) == 0 ) ) {
                    drawSprite( x_pos, bodyY, 15 + size, 0, screenGraphics, targetGraphics,
                            176, 176 );
                }
            } else {
                drawSprite( x_pos, groundY, 16 + size, 0, screenGraphics, targetGraphics, 176, 176 );
                // At farther sizes the tilt is fixed at its centre, matching the near-branch index
                // with tilt 0.
                int sprite = entities[ base + 0 ] * 11 + 23 + 5 - 1 + size;
                drawSprite( x_pos, bodyY, sprite, 0, screenGraphics, targetGraphics,
                        176, 176 );
                if ( ( entities[ base + 9 ] & 0x1000 ) != 0 ) {
                    drawSprite( x_pos, bodyY, 67 + size, 0, screenGraphics, targetGraphics,
                            176, 176 );
                } else {
                    drawSprite( x_pos, bodyY, 1 + size, 0, screenGraphics, targetGraphics, 176, 176 );
                }
                if ( ( entities[ base + 9 ] & 0x200 ) != 0 && size < 3 &&
                        ( animFrame2 & 1 ) == 0 ) {
                    drawSprite( x_pos, bodyY, 15, 0, screenGraphics, targetGraphics,
                            176, 176 );
                }
            }
            if ( ( entities[ base + 9 ] & 4 ) != 0 &&
                    ( entities[ base + 9 ] & 8 ) != 0 ) {
                // The flame sprite advances with size plus a 2-frame flicker and is capped at 155.
                // It is jittered randomly by up to ±11 in x and ±4 in y.
                int flame = 149 + size + ( animFrame2 & 1 );
                if ( flame > 155 ) {
                    flame = 155;
                }
                drawSprite( x_pos + aiRandom.nextInt() % 12,
                        bodyY + aiRandom.nextInt() % 5, flame, 0,
                        screenGraphics, targetGraphics,
                        176, 176 );
            }
        }
    }

    public int hudMode = 0;
    public byte screenReady = 0;
    public byte hintFlag = 0;
    public byte screen = 1;
    public byte transition = 0;
    public int transitionStep = 0;
    public int cursor = 1;
    public int contentTop = 0;
    public int lineCount = 0;

    // Each record starts with its own length as a 4-byte int.
    public int validSaveFlags()
    {
        int result = 0;
        byte[] v = loadRecord( "S0", 0 );
        if ( v != null && readInt( v, 0 ) == 9 ) result |= 1;
        v = loadRecord( "S1", 0 );
        if ( v != null && readInt( v, 0 ) == 487 ) result |= 2;
        v = loadRecord( "S2", 0 );
        if ( v != null && readInt( v, 0 ) == 32 ) result |= 4;
        return result;
    }

    public void saveSettings() {

        // The layout is: bytes 0..3 hold the length 9, then music, level, HUD mode, difficulty and
        // hint flag in bytes 4..8.
        byte[] bits = new byte[ 9 ];
        bits[ 4 ] = (byte) musicOn;
        bits[ 7 ] = (byte) soundLevel;
        bits[ 6 ] = (byte) hudMode;
        bits[ 5 ] = (byte) vibration;
        bits[ 8 ] = hintFlag;
        writeInt( 9, bits, 0 );
        if ( saveRecord( "S0", 0, 9, bits ) != 9 ) {
            // a failed write leaves a record marked as invalid
            writeInt( 0, bits, 0 );
            saveRecord( "S0", 0, 4, bits );
        }
    }

    public void loadSettings() {
        byte[] bits = loadRecord( "S0", 0 );
        // Reads succeed only when the stored length matches. Otherwise the defaults below apply
        // and hintFlag keeps its current value.
        if ( bits != null && ( validSaveFlags() & 1 ) != 0 ) {
            musicOn = bits[ 4 ];
            soundLevel = bits[ 7 ];
            hudMode =  bits[ 6 ];
            vibration = bits[ 5 ];
            hintFlag =  bits[ 8 ];
        } else {
            musicOn = 1;
            soundLevel = 1;
            hudMode = 1;
            vibration = 0;
        }
    }

    public void saveRecords() {
        // The layout is: 4 length bytes, 3 name chars at 4..6, 60 ints at 7..246, 60 three-char
        // names at 247..426, then 60 tile bytes at 427..486.
        byte[] bits = new byte[ 487 ];
        for ( int i = 0; i < 3; i++ ) {
            // Chars are narrowed to one byte, so only the low 8 bits of each name char survive a
            // save.
            bits[ 4 + i ] = (byte) charBuffer[ i ];
        }
        int m = 0;
        for ( int i = 0; i < 12; i++ ) {
            for ( int s = 0; s < 5; s++ ) {
                writeInt(
                        layoutTable[ i ][ s ],
                        bits, 7 + 4 * s + i * 4 * 5 );
                bits[ 427 + m ] = frameTiles[ i ][ s ];
                for ( int k = 0; k < 3; k++ ) {
                    bits[ 247 + m * 3 + k ] = (byte) rankNames[ i ][ s ][ k ];
                }
                m++;
            }
        }
        writeInt( 487, bits, 0 );
        if ( saveRecord( "S1", 0, 487, bits ) != 487 ) {
            writeInt( 0, bits, 0 );
            saveRecord( "S1", 0, 4, bits );
        }
    }

    public void loadRecords() {
        byte[] bits = loadRecord( "S1", 0 );
        if ( bits != null && ( validSaveFlags() & 2 ) != 0 ) {
            for ( int i = 0; i < 3; i++ ) {
                charBuffer[ i ] = (char) bits[ 4 + i ];
            }
            int m = 0;
            for ( int i = 0; i < 12; i++ ) {
                for ( int s = 0; s < 5; s++ ) {
                    layoutTable[ i ][ s ] = 
                            readInt( bits, 7 + 4 * s + i * 4 * 5 );
                    frameTiles[ i ][ s ] = bits[ 427 + m ];
                    for ( int k = 0; k < 3; k++ ) {
                        rankNames[ i ][ s ][ k ] = 
                                (char) bits[ 247 + m * 3 + k ];
                    }
                    m++;
                }
            }
        } else {
            for ( int i = 0; i < 12; i++ ) {
                for ( int s = 0; s < 5; s++ ) {
                    // A value of -1 marks an empty table entry when no valid progress record
                    // exists.
                    layoutTable[ i ][ s ] = -1;
                    frameTiles[ i ][ s ] = 0;
                    for ( int k = 0; k < 3; k++ ) {
                        rankNames[ i ][ s ][ k ] = 0;
                    }
                }
            }
        }
    }

    public void saveProgress() {
        // The layout is: 4 length bytes, three flag bytes at 4..6, 4 best-time ints at 7..22, 4
        // lane bytes at 23..26, the recordFlags int at 27..30, and scale at 31.
        byte[] bits = new byte[ 32 ];
        bits[ 4 ] = (byte) cup;
        bits[ 5 ] = (byte) cupRace;
        bits[ 6 ] = (byte) selectedDriver;
        for ( int i = 0; i < 4; i++ ) {
            writeInt( cupPoints[ i ], bits, 7 + 4 * i );
            bits[ 23 + i ] = (byte) standings[ i ];
        }
        writeInt( unlockedTracks, bits, 27 );
        bits[ 31 ] = (byte) unlockedCups;
        writeInt( 32, bits, 0 );
        if ( saveRecord( "S2", 0, 32, bits ) != 32 ) {
            writeInt( 0, bits, 0 );
            saveRecord( "S2", 0, 4, bits );
        }
    }

    public void loadProgress() {
        byte[] bits = loadRecord( "S2", 0 );
        if ( bits != null && ( validSaveFlags() & 4 ) != 0 ) {
            cup = bits[ 4 ];
            cupRace = bits[ 5 ];
            selectedDriver = bits[ 6 ];
            for ( int i = 0; i < 4; i++ ) {
                cupPoints[ i ] = readInt( bits, 7 + 4 * i );
                standings[ i ] = bits[ 23 + i ];
            }
            unlockedTracks = readInt( bits, 27 );
            unlockedCups = bits[ 31 ];
        } else {
            cup = 0;
            cupRace = 0;
            selectedDriver = 0;
            for ( int i = 0; i < 4; i++ ) {
                cupPoints[ i ] = 0;
                // With no saved data, the default lane order is the identity 0, 1, 2, 3.
                standings[ i ] = i;
            }
        }
        raceFinished = 0;
    }

    /** Reads back the best times (S1) and the cup progress (S2) when the main menu opens. */
    public void loadMenu() {
        loadRecords();
        loadProgress();
    }

    public void releaseImages() { for ( int i = 0; i < 15; i++ )
        blockImages[ i ] = null; freeTexts();
    System.gc(); }

    public int layoutText( Graphics pg, 
            int textIndex, int listIndex, int top, int fx, int fy, 
            int fillColor, int align, int width ) {
        
        int h = drawWrappedText( labelLines[ textIndex ], null, 88, 0, 
                17, 0, 0, 0, 17, width, -1, 0, 0 ) + 1;
        int boxH = h + 2;
        // The image height is the text height plus a 2-pixel border, rounded up to a multiple of
        // 8. For example, h = 13 gives 15, which becomes 16. The text is centred vertically within
        // it.
        int imageH = boxH + 7 >> 3 << 3;
        int textY = imageH - boxH >> 1;
        // The width is the font width plus 6 padding, rounded up to a multiple of 8.
        int w = fontWidth + 6 + 7 >> 3 << 3;
        if ( align == 0 ) {
            // blockX holds the resting x,y pair of item listIndex at indexes 2i and 2i+1. Align 0
            // is left, 2 is right, and anything else is centred.
            textTargets[ listIndex << 1 ] = 15;
        } else if ( align == 2 ) {
            textTargets[ listIndex << 1 ] = 166 - w - 5;
        } else {
            textTargets[ listIndex << 1 ] = 5 + ( width - w >> 1 );
        }
        textTargets[ ( listIndex << 1 ) + 1 ] = top;
        blockImages[ listIndex ] = createBlankImage(
                blockImages[ listIndex ], w, imageH );
        Graphics pg2 = blockImages[ listIndex ].getGraphics();
        pg2.setColor( fillColor );
        pg2.fillRect( 0, 0, blockImages[ listIndex ].getWidth(),
                blockImages[ listIndex ].getHeight() );
            pg2.setColor( 0x000000 );
            pg2.drawRect( 0, 0, blockImages[ listIndex ].getWidth() - 1,
                blockImages[ listIndex ].getHeight() - 1 );
        drawWrappedText( labelLines[ textIndex ], pg2, 
                blockImages[ listIndex ].getWidth() >> 1,
            textY + 1, 17, 0, 0, 0, 
                17, width, -1, 1, 0 );
        // start position the item slides in from
        gridCells[ listIndex << 1 ] = textTargets[ listIndex << 1 ];
        gridCells[ ( listIndex << 1 ) + 1 ] =
                textTargets[ ( listIndex << 1 ) + 1 ];
        // gridSize picks the slide-in edge: 3 for right, 2 for left, 0 for top, 1 for bottom.
        // Other values make the item appear in place.
        if ( textEffect == 3 ) {
            gridCells[ listIndex << 1 ] = 10 + width;
        } else if ( textEffect == 2 ) {
            gridCells[ listIndex << 1 ] = -w;
        } else if ( textEffect == 0 ) {
            gridCells[ ( listIndex << 1 ) + 1 ] = -imageH;
        } else if ( textEffect == 1 ) {
            gridCells[ ( listIndex << 1 ) + 1 ] = 176;
        }
        textSizes[ listIndex << 1 ] = w;
        textSizes[ ( listIndex << 1 ) + 1 ] = imageH;
        return imageH;
		
    }

    public void drawText( int i, boolean shake ) {

        int x = textTargets[ i << 1 ];
        int y = textTargets[ ( i << 1 ) + 1 ];
        if ( transition == 0 ) {
            // resumeFlag 0 slides each item from its start toward its resting place over 10 steps
            // of cursorIndex. resumeFlag 2 slides it back out toward the start over 5 steps.
            x = gridCells[ i << 1 ] +
                    transitionStep * ( x - gridCells[ i << 1 ] ) / 10;
            y = gridCells[ ( i << 1 ) + 1 ] +
                    transitionStep * ( y - gridCells[ ( i << 1 ) + 1 ] ) / 10;
        } else if ( transition == 2 ) {
            x += transitionStep * ( gridCells[ i << 1 ] - x ) / 5;
            y += transitionStep * ( gridCells[ ( i << 1 ) + 1 ] - y ) / 5;
        }
        
        if ( shake && i == cursor ) {
            x += random.nextInt() % 2;
            y += random.nextInt() % 2;
        }
            // gridX is the shared vertical scroll applied to every item.
            screenGraphics.drawImage( blockImages[ i ], x, y + scrollY,
            0 );
        textPositions[ i << 1 ] = x;
        textPositions[ ( i << 1 ) + 1 ] = y;
    }

    public int showMenu ( Graphics pg, 
            int firstText, int count, int fx, int fy, int fillColor, 
            int align
        ) {
        
        // The list is built one item per call, so 128 is returned until all count items exist.
        // This spreads image creation across frames.
        if ( screenReady == 0 ) {
            if ( screenFrame == 0 ) {
                for ( int i = 0; i < 15; i++ )
                    blockImages[ i ] = null;
                lineCount = 0;
            }
            System.gc();
            // one item is built per call, below the previous one
            int oy = contentTop;
            if ( lineCount != 0 ) {
                oy = textTargets[ 1 + ( lineCount - 1 << 1 ) ] +
                        textSizes[ 1 + ( lineCount - 1 << 1 ) ] + 2;
            }
            
            cursor = screenValues[ screen ];
            layoutText( pg, firstText + lineCount, 
                    lineCount, oy,
                    fx, fy, fillColor, align, 166 );
                
            scrollY = 0;
            targetScrollY = 0;
            lineCount++;
            if ( lineCount == count ) {
                int finalX = 171;
                if ( textTargets[ 1 + ( lineCount - 1 << 1 ) ] +
                        textSizes[ 1 + ( lineCount - 1 << 1 ) ] < finalX )
                {
                    // center the list vertically when it fits on screen
                    int off = finalX - contentTop -
                            ( textTargets[ 1 + ( lineCount - 1 << 1 ) ] +
                            textSizes[ 1 + ( lineCount - 1 << 1 ) ] -
                            textTargets[ 1 ] );
                    
                    for ( int i = 0; i < lineCount; i++ ) {
                        textTargets[ 1 + ( i << 1 ) ] += off >> 1;
                        if ( textEffect == 2 || textEffect == 3 ) {
                            gridCells[ 1 + ( i << 1 ) ] += off >> 1;
                        }
                    }
                }
                screenReady = 1;
                transitionStep = 0;
            } else {
                return 128;
            }
        }
        // This scrolls so the selected item's bottom stays above y 171, easing halfway toward the
        // target each call.
        if ( transition == 1 ) {
            if ( cursor != -1 ) {
                targetScrollY = 0;
                if ( textTargets[ ( cursor << 1 ) + 1 ] +
                        textSizes[ ( cursor << 1 ) + 1 ] > 171 ) {
                    targetScrollY = 171 -
                            ( textTargets[ ( cursor << 1 ) + 1 ] +
                            textSizes[ ( cursor << 1 ) + 1 ] );
                }
            }
            int off = scrollY - targetScrollY;
            if ( off != 0 ) {
                scrollY -= off >> 1;
            }
        }
        for ( int i = 0; i < lineCount; i++ ) {
            drawText( i, true );
        }
        if ( cursor != -1 ) {
            
            if ( ( pressedKeys & 0x80 ) != 0 ) {
                // Flag 0x80 cancels the list and returns -1.
                return -1;
            }
            if ( ( pressedKeys & 8 ) != 0 ) {
                cursor++;
            } else if ( ( pressedKeys & 4 ) != 0 ) {
                cursor--;
            } else if ( ( pressedKeys & 0x10 ) != 0 ) {
                return cursor;
            }
            if ( cursor < 0 ) {
                cursor = count - 1;
            } else if ( cursor == count ) {
                cursor = 0;
            }
            // Bit 0x80 marks "still choosing". A plain index with that bit clear means the item
            // was confirmed with flag 0x10.
            return cursor | 0x80;
        } else {
            // no selectable item: the keys scroll the text
            if ( ( pressedKeys & 4 ) != 0 ) {
                targetScrollY += 8;
            } else if ( ( pressedKeys & 8 ) != 0 ) {
                targetScrollY -= 8;
            } else if ( ( keyState & 4 ) != 0 ) {
                targetScrollY += 2;
            } else if ( ( keyState & 8 ) != 0 ) {
                targetScrollY -= 2;
            } else if ( pressedKeys != 0 ) {
                return -1;
            }
            // Scrolling is allowed only when the first block is taller than the space below
            // hintTimer. It is clamped so the block's bottom never rises above y 171 and its top
            // never drops below its rest position.
            if ( textSizes[ 1 ] > 176 - contentTop ) {
                if ( targetScrollY + textTargets[ 1 ] + textSizes[ 1 ] + 5 < 176 ) {
                    targetScrollY = 171 - textTargets[ 1 ] - textSizes[ 1 ];
                }
                if ( targetScrollY > 0 ) {
                    targetScrollY = 0;
                }
            } else {
                targetScrollY = 0;
            }
        }
        return 0;
    }

    public int[] textTargets;
    public int[] textPositions;
    public Image[] blockImages;
    public int[] textSizes;
    public int[] screenValues;
    public int textEffect = 2;
    public int[] gridCells;
    public int scrollY;
    public int targetScrollY;
    public int[] statBars;
    public byte[] recordDrivers;
    public int[] standings;
    public StringBuffer editBuffer;
    public int digitKeyFrame;
    public int hitCount;
    
    public int editText ( char[] promptText, int maxLength ) {
        int mode = 0;
        // The first call (tick 0) only copies the prompt into editBuffer.
        if ( screenFrame == 0 ) {
            cursorChar = 0;
            editBuffer = new StringBuffer().append( promptText );
            return 0;
        } else if ( pressedKeys != 0 ) {
            // number keys cycle through the letters printed on the key
            if ( drawMode >= 48 && drawMode <= 57 ) {
                StringBuffer letters = labelLines[ 65 +
                        ( drawMode - 48 ) ];
                // Pressing a different digit commits the current letter and moves right. Repeats
                // of the same key cycle through letters via itemIndex.
                if ( hitCount != drawMode ) {
                    if ( hitCount != 0 && cursorChar <
                            maxLength - 1 ) {
                        cursorChar++;
                    }
                    itemIndex = 0;
                    hitCount = drawMode;
                    digitKeyFrame = screenFrame;
                }
                editBuffer.setCharAt( cursorChar,
                        letters.charAt( itemIndex %
                        letters.length() ) );
                return mode;
            } else {
                hitCount = 0;
            }
            // '#' (35) returns -1 and '*' (42) returns 1.
            if ( drawMode == 35 ) {
                return -1;
            } else if ( drawMode == 42 ) {
                return 1;
            }
            int action = this.getGameAction( drawMode );
            if ( action == 8 ) {
                return 1;
            }
            String inputChars = labelLines[ 64 ].toString();
            if ( cursorChar > 0 && action == 2 ) {
                cursorChar--;
            }
            // Game action 5 moves the cursor right and 2 moves it left. Actions 1 and 6 step the
            // current character forward or back through labelLines 64, wrapping at both ends.
            if ( cursorChar < maxLength - 1 && action ==
                    ( ( 2 << 1 ) | 1 ) ) {
                cursorChar++;
            }
            if ( action == ( 1 << 0 ) ||
                    action == ( ( 3 << 1 ) | 0 ) ) {
                int pos = inputChars.indexOf(
                        editBuffer.charAt( cursorChar ) );
                pos += 1;
                if ( action == ( ( 3 << 1 ) | 0 ) ) {
                    pos -= 2;
                }
                if ( pos >= inputChars.length() ) {
                    pos = 0;
                }
                if ( pos < 0 ) {
                    pos = inputChars.length() - 1;
                }
                editBuffer.setCharAt( cursorChar, inputChars.charAt( pos ) );
                return mode;
            }
        } else {
            // After more than 15 idle ticks since the last digit key, the letter is committed and
            // the cursor advances.
            if ( screenFrame - digitKeyFrame > 15 && cursorChar < maxLength - 1 &&
                    hitCount != 0 ) {
                hitCount = 0;
                itemIndex = 0;
                cursorChar++;
            }
        }
        mode = 0x80;
            return mode;
    }

    public int unlockedCups = 1;
    public int cupRace = 0;
    public int[] cupPoints;
    public int raceFinished = 0;
    public int unlockedTracks;
    public byte[][] frameTiles;
    public char[][][] rankNames;
    public int[][] layoutTable;

    /**
     * When hidden, both audio channels are silenced and stopped and vibration ends. A full repaint
     * is requested for when the canvas shows again.
     */
    public void hideNotify() {
        setVolume( 0, 0 );
        setVolume( 1, 0 );
        stopMidi( 0 );
        stopMidi( 1 );
        stopVibrate();
        needsRepaint = true;
        System.gc();
    }

    public void showNotify() {
        System.gc();
    }

    public void loadResources() {
        allocatePlayers( 2, 5 );
        try {
            loadMidi( (byte) 0 ); loadMidi( (byte) 1 ); loadMidi( (byte) 2 );
            loadMidi( (byte) 3 ); loadMidi( (byte) 4 ); } catch ( Exception e ) { }
        pathX2 = new int[ 16 ];
        pathY = new int[ 16 ];
        resetInput();
        
        try {
            InputStream in = getClass()
                    .getResourceAsStream( "Data.dat" );
            // skip the 5 x 76 zero-terminated strings in front of the labels
            for ( int i = 0; i < 5; i++ )
                for ( int k = 0; k < 76; k++ )
                    for ( int m = in.read(); m != 0; m = in.read() );
            labels = new StringBuffer[ 5 ];
            for ( int i = 0; i < 5; i++ )
            {
                labels[ i ] = new StringBuffer();
                for ( int m = in.read(); m != 0; m = in.read() )
                    labels[ i ].append( (char)m );
            }
            in.close();
        } catch (IOException e) {}
        // The language index is the first character of the app property as a digit. A missing
        // property makes this throw.
        loadTexts( controls.getAppProperty( "Kaolink-Language" ).charAt( 0 ) - '0' );
        loadSprites( "Data.dat", "", 6045 );
        screenValues = new int[ 32 ];
        textTargets = new int[ 30 ];
        gridCells = new int[ 30 ];
        textPositions = new int[ 30 ];
        textSizes = new int[ 30 ];
        blockImages = new Image[ 15 ];
        statBars = new int[ 3 ];
        recordDrivers = new byte[ 5 ];
        unlockedTracks = 7;
        charBuffer = new char[ 3 ];
        frameTiles = new byte[ 12 ][ 5 ];
        rankNames = new char[ 12 ][ 5 ][ 3 ];
        layoutTable = new int[ 12 ][ 5 ];
        charBuffer[ 0 ] = '.';
        charBuffer[ 1 ] = '.';
        charBuffer[ 2 ] = '.';
        cupPoints = new int[ 4 ];
        standings = new int[ 4 ];
        // loadSettings runs last because it overwrites level and the other settings fields.
        selectedDriver = 0; track = 0; loadSettings();
        
        lineStartX = new int[ 177 ];
        levelCount = new int[ 177 ];
        lineDepth = new int[ 177 ];

        random = new Random();
        aiRandom = new Random();
        controls.ready = 0; }
    
    public int pauseSelection = 0;
    public byte mode;
    public static final int[] VOLUME_LEVELS = {0, 50, 70, 99};
    public long startTime;
    public int frameCount = 0;
    public int lastKey;
    public int keyRepeat;
    public int keyDelay;
    public int horizonDepth;
    public int[] values;
    /**
     * Cars are stored 19 ints per car in one flat array, so field k of car n is cars[n * 19 + k];
     * the screen is a fixed 176 by 176 pixels throughout.
     */
    public int cameraSteer;
    public int backgroundY;
    public int backgroundScroll = 0;
    public int jitterSeed = 0;
    public int layer1Scroll = 0;
    public int layer2Scroll = 0;
    public int layer3Scroll = 0;
    public byte paintedScreen = 0;
    public byte nextScreen = 1;
    public byte previousScreen;
    public byte vibrationPulse;
    public byte autoPilot = 0;
    public Image tileImage;
    public int titleOffset = 0;
    public int titleInSpeed;
    public int titleOutSpeed;
    public int animFrame = 0;
    public int drawTitle;
    public int previousCursor = 1;
    public int shownTrack = 1;
    public int[] barColors = {-65536, -16711936, -16776961};
    public int[] driverStats = {80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230};
    public int shakeTimer = 0;
    public int recordRank;

    /**
     * Runs one frame of the whole game per call: screen 0 is the race (or its pause menu when
     * pauseSelection is non-zero) and every other screen value is a menu or info page driven by
     * the transition state machine.
     */
    public void paint(Graphics g) {
        screenFrame++;
        // A pending repaint request drops the race into its pause menu with input cleared, so a
        // key held before the interruption is not acted on.
        if (needsRepaint) {
            resetInput();
            pauseSelection = 1;
            screenFrame = 0;
        }
        needsRepaint = false;
        screenGraphics = g;
        this.targetGraphics = g;
        // Entering a new screen clears input and restarts screenFrame at 0, which many screens use
        // as their one-time setup frame.
        if (paintedScreen != screen) {
            resetInput();
            previousScreen = paintedScreen;
            paintedScreen = screen;
            screenFrame = 0;
        }
        if (screen == 0) {
            updateInput();
        } else {
            advanceInput();
        }
        if (screen == 0) {
            if (pauseSelection == 0) {
                if ((pressedKeys & 0x80) != 0) {
                    pauseSelection = 1;
                    resetInput();
                }
                controls.frameDelay = 83L;
                updateCar(0, finished | autoPilot);
                updateCar(1, 1);
                updateCar(2, 1);
                updateCar(3, 1);
                updateSprites();
                if (bonusTimer != 0) {
                    bonusTimer--;
                    if (bonusTimer == 0) {
                        for (int i = 0; i < 4; i++) {
                            // When the flag timer runs out, bit 0x800 is cleared on all four cars
                            // in the same frame.
                            entities[i * 19 + 9] &= ~0x800;
                        }
                    }
                }
                // camera follows the viewed car, lagging behind when it pulls away
                int targetZ = entities[playerIndex * 19 + 3] - 5120;
                // Positions wrap at trackCurves.length << 16, one 65536-unit span per curve entry;
                // adding one lap length keeps the target non-negative.
                if (targetZ < 0) {
                    targetZ += groundMap.length << 16;
                }
                int distance = targetZ - cameraPos;
                if (distance < 0) {
                    distance += groundMap.length << 16;
                }
                // If the car pulls ahead by more than its top speed but less than 24576, the
                // camera closes only a quarter of the excess each frame, so it lags behind briefly
                // instead of snapping.
                if (distance > lapLengths[entities[playerIndex * 19 + 0]] && distance < 24576) {
                    targetZ = cameraPos + lapLengths[entities[playerIndex * 19 + 0]] + (distance - lapLengths[entities[playerIndex * 19 + 0]]) / 4;
                }
                int heightDiff = entities[playerIndex * 19 + 1] - cameraHeight;
                // Height eases a quarter of the remaining gap per frame; for example a gap of 400
                // moves the camera by 100.
                cameraHeight += heightDiff / 4;
                cameraPos = (targetZ + (groundMap.length << 16)) % (groundMap.length << 16);
                cameraSteer = entities[playerIndex * 19 + 6];
                int step1 = 1;
                int step2 = 2;
                int step3 = 3;
                int step4 = 4;
                int y = 0;
                // Clearing every row's width marks it as not yet projected; the gap filler below
                // relies on zero meaning unset.
                while (y < 176) {
                    levelCount[y++] = 0;
                }
                horizonY = 177;
                horizonDepth = 106;
                // cameraSegment counts 256ths of a curve entry, so its low byte is the position
                // inside the current entry and the bits above it index trackCurves.
                int cameraSegment = cameraPos >> 8;
                hillStart = 256 - (cameraSegment & 0xff);
                slope = hillStart * groundMap[(cameraSegment >> 8) % groundMap.length];
                // Curvature adds up quadratically: the arithmetic sum (r + 1) * r * c / 2 is the
                // lateral offset built up over the rest of the current entry, and it is the base
                // for farther depths.
                baseHeight = (hillStart + 1) * (hillStart * groundMap[(cameraSegment >> 8) % groundMap.length]) / 2;
                int depth = 0;
                int spareDepth = 0;
                // project the road, sampling depth more coarsely the farther it gets
                for (; depth < 24; depth += step1) {
                    int segment = (depth + cameraSegment >> 8) % groundMap.length;
                    // Perspective row: depth 0 gives row 176 and the row climbs toward 176 - 380
                    // as depth grows, for example depth 24 gives 176 - 9120 / 536 = 159.
                    int screenY = 176 - depth * 380 / (depth + 512);
                    // Only a row above the last one drawn is kept, so each screen row receives the
                    // nearest depth that reaches it and horizonY ends at the highest row drawn.
                    if (screenY >= 0 && horizonY > screenY) {
                        int curve;
                        // Depths still inside the camera's entry use only the local curve; past it
                        // the bend continues from curveBase plus the slope curveOffset carried
                        // over from that entry.
                        if (depth < hillStart) {
                            curve = (depth + 1) * (depth * groundMap[segment]) / 2;
                        } else {
                            curve = (depth + 1 - hillStart) * ((depth - hillStart) * groundMap[segment]) / 2 + baseHeight + slope * (depth - hillStart);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        // Width shrinks linearly and would reach zero at depth 112; depths stop
                        // below 96, so rows always keep some width.
                        levelCount[screenY] = baseScale - baseScale * depth / 112;
                        // The road is centered on x 88, shifted by camera height and by the
                        // accumulated bend scaled down by 1024.
                        lineStartX[screenY] = 88 - (cameraHeight >> 8) + (curve >> 10) - levelCount[screenY] / 2;
                        lineDepth[screenY] = depth + cameraSegment;
                    }
                }
                for (; depth < 36; depth += step2) {
                    int segment = (depth + cameraSegment >> 8) % groundMap.length;
                    int screenY = 176 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int curve;
                        if (depth < hillStart) {
                            curve = (depth + 1) * (depth * groundMap[segment]) / 2;
                        } else {
                            curve = (depth + 1 - hillStart) * ((depth - hillStart) * groundMap[segment]) / 2 + baseHeight + slope * (depth - hillStart);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        levelCount[screenY] = baseScale - baseScale * depth / 112;
                        lineStartX[screenY] = 88 - (cameraHeight >> 8) + (curve >> 10) - levelCount[screenY] / 2;
                        lineDepth[screenY] = depth + cameraSegment;
                    }
                }
                for (; depth < 48; depth += step3) {
                    int segment = (depth + cameraSegment >> 8) % groundMap.length;
                    int screenY = 176 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int curve;
                        if (depth < hillStart) {
                            curve = (depth + 1) * (depth * groundMap[segment]) / 2;
                        } else {
                            curve = (depth + 1 - hillStart) * ((depth - hillStart) * groundMap[segment]) / 2 + baseHeight + slope * (depth - hillStart);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        levelCount[screenY] = baseScale - baseScale * depth / 112;
                        lineStartX[screenY] = 88 - (cameraHeight >> 8) + (curve >> 10) - levelCount[screenY] / 2;
                        lineDepth[screenY] = depth + cameraSegment;
                    }
                }
                for (; depth < 96; depth += step4) {
                    int segment = (depth + cameraSegment >> 8) % groundMap.length;
                    int screenY = 176 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int curve;
                        if (depth < hillStart) {
                            curve = (depth + 1) * (depth * groundMap[segment]) / 2;
                        } else {
                            curve = (depth + 1 - hillStart) * ((depth - hillStart) * groundMap[segment]) / 2 + baseHeight + slope * (depth - hillStart);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        levelCount[screenY] = baseScale - baseScale * depth / 112;
                        lineStartX[screenY] = 88 - (cameraHeight >> 8) + (curve >> 10) - levelCount[screenY] / 2;
                        lineDepth[screenY] = depth + cameraSegment;
                    }
                }
                // Depth 95 is projected on its own, in case the step-4 loop stopped short of the
                // farthest depth.
                int lastDepth = 95;
                int lastSegment = (lastDepth + cameraSegment >> 8) % groundMap.length;
                int lastY = 176 - lastDepth * 380 / (lastDepth + 512);
                if (lastY >= 0 && horizonY > lastY) {
                    int lastCurve;
                    if (lastDepth < hillStart) {
                        lastCurve = (lastDepth + 1) * (lastDepth * groundMap[lastSegment]) / 2;
                    } else {
                        lastCurve = (lastDepth + 1 - hillStart) * ((lastDepth - hillStart) * groundMap[lastSegment]) / 2 + baseHeight + slope * (lastDepth - hillStart);
                    }
                    horizonY = lastY;
                    horizonDepth = lastDepth;
                    levelCount[lastY] = baseScale - baseScale * lastDepth / 112;
                    lineStartX[lastY] = 88 - (cameraHeight >> 8) + (lastCurve >> 10) - levelCount[lastY] / 2;
                    lineDepth[lastY] = lastDepth + cameraSegment;
                }
                // The backdrop sits directly on the last projected row.
                backgroundY = lastY - spriteHeights[cameraLane];
                backgroundScroll -= entities[playerIndex * 19 + 4];
                // Background scroll wraps at 29184, which is 114 pixels in 8.8 fixed point; that
                // matches the 114-pixel spacing of the three copies drawn below.
                if (backgroundScroll < 0) {
                    backgroundScroll += 29184;
                } else if (backgroundScroll >= 29184) {
                    backgroundScroll -= 29184;
                }
                // Style value 24 in bits 0x18 of the first entry selects a layout where the
                // backdrop drops 10 pixels and black fills beneath it, and the side images are
                // skipped.
                if ((tileFlags[0] & 0x18) == 24) {
                    backgroundY += 10;
                    screenGraphics.setColor(0);
                    int groundTop = backgroundY + spriteHeights[cameraLane];
                    screenGraphics.fillRect(0, groundTop, 176, 176 - groundTop);
                }
                drawSprite(-114 + (backgroundScroll >> 8), backgroundY, cameraLane, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(backgroundScroll >> 8, backgroundY, cameraLane, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(114 + (backgroundScroll >> 8), backgroundY, cameraLane, 0, screenGraphics, this.targetGraphics, 176, 176);
                screenGraphics.setColor(maxStage);
                screenGraphics.fillRect(0, 0, 176, backgroundY);
                // The jitter seed changes only on even frames, and reseeding jitterRandom on every
                // frame repeats the same row shake for two frames in a row.
                if ((screenFrame & 1) == 0) {
                    jitterSeed = aiRandom.nextInt();
                }
                aiRandom.setSeed(jitterSeed);
                int stripe = lineDepth[horizonY] ^ 0x100;
                int style = 65280;
                int baseColor = 0;
                int rightImage = 0;
                int leftImage = 0;
                int widthJitter = 0;
                int xJitter = 0;
                int widthShake = 0;
                int xShake = 0;
                int firstLine = horizonY;
                int firstStripe = lineDepth[firstLine] & 0x10;
                int segmentStart = lineDepth[horizonY] & ~0xff;
                int bandTop = horizonY;
                int bandRight = 0;
                int done = 0;
                int line = horizonY;
                // Walks the rows from the horizon down to the bottom. Each time the curve entry
                // changes, the band gathered so far is painted with its style and the next band
                // starts.
                while (done == 0) {
                    if (line < 176) {
                        // A width of zero is a row that the coarse depth steps skipped; it is
                        // filled linearly between the last known row and the next known one.
                        if (levelCount[line] == 0) {
                            // fill rows skipped by the depth steps by interpolating between known rows
                            int gapEnd;
                            for (gapEnd = line + 1; gapEnd < 176 && levelCount[gapEnd] == 0; gapEnd++) {}
                            int gapLength = gapEnd - line + 1;
                            int gapStep = 1;
                            int fillLine = line;
                            while (fillLine < gapEnd) {
                                // Division by gapLength, one more than the gap, means filled rows
                                // never quite reach the far end value; for example a 2-row gap
                                // gets 1/3 and 2/3 of the way.
                                levelCount[fillLine] = levelCount[line - 1] + (levelCount[gapEnd] - levelCount[line - 1]) * gapStep / gapLength;
                                lineStartX[fillLine] = lineStartX[line - 1] + (lineStartX[gapEnd] - lineStartX[line - 1]) * gapStep / gapLength;
                                lineDepth[fillLine] = lineDepth[line - 1] + (lineDepth[gapEnd] - lineDepth[line - 1]) * gapStep / gapLength;
                                fillLine++;
                                gapStep++;
                            }
                        }
                    } else {
                        line--;
                        done = 1;
                    }
                    if (done != 0 || segmentStart != (lineDepth[line] & ~0xff)) {
                        if (stripe != (lineDepth[bandTop] & 0x100)) {
                            stripe = lineDepth[bandTop] & 0x100;
                            // A new style resets every jitter and shake flag before the style bits
                            // pick which of them apply.
                            if (style != tileFlags[(lineDepth[bandTop] >> 8) % groundMap.length]) {
                                style = tileFlags[(lineDepth[bandTop] >> 8) % groundMap.length];
                                widthJitter = 0;
                                xJitter = 0;
                                widthShake = 0;
                                xShake = 0;
                                if ((style & 0xe7) != 0 && (style & 0xe7) != 3 && (style & 0xe7) != 96 && (style & 0xe7) != 99) {
                                    if ((style & 0xe0) != 0 && (style & 0xe0) != 96) {
                                        if ((style & 7) == 0 || (style & 7) == 3) {
                                            widthJitter = 1;
                                        }
                                    } else {
                                        xJitter = 1;
                                        widthJitter = -1;
                                    }
                                } else {
                                    xJitter = 1;
                                }
                                if ((tileFlags[0] & 0x18) != 24) {
                                    if ((style & 0xe7) == 33) {
                                        xShake = 1;
                                    } else if ((style & 0xe0) == 32) {
                                        xShake = 1;
                                        widthShake = -1;
                                    } else if ((style & 7) == 1) {
                                        widthShake = 1;
                                    }
                                }
                                leftImage = (style & 0xe0) >> 5;
                                rightImage = (style & 7) >> 0;
                                if ((style & 0x18) == 0) {
                                    baseColor = 11248711;
                                } else if ((style & 0x18) == 8) {
                                    baseColor = 13546813;
                                }
                            }
                        }
                        if ((tileFlags[0] & 0x18) != 24) {
                            // Clip rectangles split the band at the widest road left edge seen, so
                            // the left side image is drawn on one side and the right image on the
                            // other.
                            screenGraphics.setClip(0, bandTop, bandRight, line);
                            screenGraphics.drawImage(gradientBands[leftImage], 0, horizonY, 0);
                            screenGraphics.setClip(bandRight, bandTop, 176 - bandRight, line);
                            screenGraphics.drawImage(gradientBands[rightImage], 0, horizonY, 0);
                        }
                        screenGraphics.setClip(0, 0, 176, 176);
                        for (int row = bandTop; row < line + done; row++) {
                            // The per-row jitter is seeded from the row's track depth, so the
                            // pattern moves with the road and does not flicker between frames.
                            random.setSeed(lineDepth[row] / 2);
                            int jitter = random.nextInt() % 10 * levelCount[row] / baseScale;
                            int shade = lineDepth[row] - (cameraPos >> 8);
                            // The shade grows with the distance ahead of the camera and is added
                            // equally to red, green and blue, so farther rows look lighter.
                            int shadeColor = shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1;
                            int shake = aiRandom.nextInt() % 6 * levelCount[row] / baseScale;
                            int left = lineStartX[row] + jitter * xJitter + shake * xShake;
                            int width = levelCount[row] + jitter * widthJitter + shake * widthShake;
                            if ((style & 0x18) == 16) {
                                screenGraphics.setColor(5263440 + shadeColor);
                                screenGraphics.drawLine(left, row, left + width, row);
                            } else if ((style & 0x18) == 24) {
                                // A row that crosses a 16-unit stripe boundary is drawn darker,
                                // which gives this style visible bands.
                                if (row < 175 && (lineDepth[row] & 0x10) != (lineDepth[row + 1] & 0x10)) {
                                    screenGraphics.setColor(13586448 + shadeColor - 2105360);
                                } else {
                                    screenGraphics.setColor(13586448 + shadeColor);
                                }
                                screenGraphics.drawLine(left, row, left + width, row);
                            } else {
                                screenGraphics.setColor(baseColor + shadeColor);
                                screenGraphics.drawLine(left, row, left + width, row);
                            }
                        }
                        segmentStart = lineDepth[line] & ~0xff;
                        bandTop = line;
                        bandRight = 0;
                    }
                    if (lineStartX[line] > bandRight) {
                        bandRight = lineStartX[line];
                    }
                    line++;
                }
                renderScene();
                layer1Scroll -= entities[playerIndex * 19 + 4] / 2;
                layer2Scroll -= entities[playerIndex * 19 + 4] / 3;
                layer3Scroll -= entities[playerIndex * 19 + 4] / 4;
                // All three parallax layers wrap at 45056, which is 176 pixels in 8.8 fixed point,
                // so two copies 176 apart tile the full width.
                if (layer1Scroll < 0) {
                    layer1Scroll += 45056;
                } else if (layer1Scroll >= 45056) {
                    layer1Scroll -= 45056;
                }
                if (layer2Scroll < 0) {
                    layer2Scroll += 45056;
                } else if (layer2Scroll >= 45056) {
                    layer2Scroll -= 45056;
                }
                if (layer3Scroll < 0) {
                    layer3Scroll += 45056;
                } else if (layer3Scroll >= 45056) {
                    layer3Scroll -= 45056;
                }
                int layerSprite;
                // Track indexes below 4 use one set of three layer sprites and the rest use the
                // set before it; each layer is the previous sprite index and stacks above the
                // layer drawn before it.
                if (track < 4) {
                    layerSprite = 184;
                } else {
                    layerSprite = 181;
                }
                int scroll1 = layer1Scroll;
                int layerY1 = backgroundY - spriteHeights[layerSprite] - 24;
                drawSprite(-176 + (scroll1 >> 8), layerY1, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(scroll1 >> 8, layerY1, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                layerSprite--;
                int scroll2 = layer2Scroll;
                int layerY2 = layerY1 - spriteHeights[layerSprite];
                drawSprite(-176 + (scroll2 >> 8), layerY2, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(scroll2 >> 8, layerY2, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                layerSprite--;
                int scroll3 = layer3Scroll;
                int layerY3 = layerY2 - spriteHeights[layerSprite];
                drawSprite(-176 + (scroll3 >> 8), layerY3, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(scroll3 >> 8, layerY3, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                if (finished == 0) {
                    // The lap shown is the total distance divided by one lap, capped at 2 for
                    // display.
                    int lap = entities[playerIndex * 19 + 8] / (groundMap.length << 16);
                    if (lap > 2) {
                        lap = 2;
                    }
                    drawSprite(144, hudTop + 27, 115 + lap, 0, screenGraphics, this.targetGraphics, 176, 176);
                    drawSprite(154, hudTop + 27, 125, 0, screenGraphics, this.targetGraphics, 176, 176);
                    drawSprite(164, hudTop + 27, 117, 0, screenGraphics, this.targetGraphics, 176, 176);
                    if ((entities[playerIndex * 19 + 9] & 0xc0) != 0) {
                        drawSprite(2, hudTop + 27, 109 + (entities[playerIndex * 19 + 16] >> 8), 0, screenGraphics, this.targetGraphics, 176, 176);
                    }
                    // order cars by distance travelled
                    for (int first = 0; first < 4; first++) {
                        for (int second = first + 1; second < 4; second++) {
                            if (entities[ranking[first] * 19 + 8] < entities[ranking[second] * 19 + 8]) {
                                int swap = ranking[first];
                                ranking[first] = ranking[second];
                                ranking[second] = swap;
                            }
                        }
                    }
                    for (int rank = 0; rank < 4; rank++) {
                        int carBase = ranking[rank] * 19;
                        // Portrait x eases toward 42 + 23 * rank pixels, in 8.8 units, by a
                        // quarter of the gap each frame, so portraits slide to their new places
                        // when positions change.
                        int offset = (42 + 23 * rank << 8) - entities[carBase + 15];
                        entities[carBase + 15] += offset / 4;
                        drawSprite(entities[carBase + 15] >> 8, hudTop + 2, 105 + entities[carBase + 0], 0, screenGraphics, this.targetGraphics, 176, 176);
                        if ((animFrame2 & 1) == 0 && (entities[carBase + 9] & 0xc) == 12) {
                            drawSprite((entities[carBase + 15] >> 8) + 11, hudTop + 2 + 10, 149, 0, screenGraphics, this.targetGraphics, 176, 176);
                        }
                    }
                    screenGraphics.setColor(16777215);
                    // The progress bar runs from after the icon at sprite 109 to 34 pixels before
                    // the right edge; the + 176 - 176 terms cancel.
                    screenGraphics.fillRect(2 + spriteWidths[109] + 2, hudTop + (27 + spriteHeights[109] / 2) - 2,
                            176 - (2 + spriteWidths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2, 6);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(2 + spriteWidths[109] + 2, hudTop + (27 + spriteHeights[109] / 2),
                            176 - (2 + spriteWidths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2, 2);
                    for (int car = 0; car < 4; car++) {
                        // Rival markers appear only for cars on the same lap as the viewed car.
                        if (car != playerIndex && entities[playerIndex * 19 + 8] / (groundMap.length << 16) == entities[car * 19 + 8] / (groundMap.length << 16)) {
                            // Lap position in 256ths times the bar length, divided by the lap
                            // length in 256ths, maps the car onto the bar.
                            int markerX = (entities[car * 19 + 3] >> 8)
                                    * (176 - (2 + spriteWidths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2 - spriteWidths[169])
                                    / (groundMap.length << 8);
                            drawSprite(2 + spriteWidths[109] + 2 + markerX, hudTop + (27 + spriteHeights[109] / 2), 170, 0, screenGraphics, this.targetGraphics, 176, 176);
                        }
                    }
                    if ((animFrame2 & 1) == 0) {
                        int playerX = (entities[playerIndex * 19 + 3] >> 8)
                                * (176 - (2 + spriteWidths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2 - spriteWidths[169])
                                / (groundMap.length << 8);
                        drawSprite(2 + spriteWidths[109] + 2 + playerX, hudTop + (27 + spriteHeights[109] / 2), 169, 0, screenGraphics, this.targetGraphics, 176, 176);
                    }
                } else {
                    if (cup != 0) {
                        for (int place = 0; place < 4 && finishOrder[place] != -1; place++) {
                            int left = (176 - spriteWidths[114] * 4 - spriteWidths[105] - 4) / 2;
                            int top = (176 - hudTop - (spriteHeights[105] + 2) * 4) / 2 + place * (spriteHeights[105] + 2);
                            drawSprite(left, hudTop + top + 4, 115 + place, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[114] * 1, hudTop + top + 4, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[114] * 2, hudTop + top + 4, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[114] * 3, hudTop + top + 4, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[114] * 4 + 4, hudTop + top, 105 + entities[finishOrder[place] * 19 + 0], 0, screenGraphics, this.targetGraphics, 176, 176);
                        }
                    } else {
                        for (int place = 0; place < 4 && finishOrder[place] != -1; place++) {
                            int left = (176 - spriteWidths[114] * 9 - spriteWidths[105] - 4) / 2;
                            int top = (176 - hudTop - (spriteHeights[105] + 2) * 4) / 2 + place * (spriteHeights[105] + 2);
                            int time = entities[finishOrder[place] * 19 + 18];
                            // 71999 ticks at 12 per second is 99:59 with the largest fraction, so
                            // the two minute digits never overflow.
                            if (time > 71999) {
                                time = 71999;
                            }
                            drawSprite(left, hudTop + top, 105 + entities[finishOrder[place] * 19 + 0], 0, screenGraphics, this.targetGraphics, 176, 176);
                            int minutesTens = time / 12 / 60 / 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 0, hudTop + top + 4, 114 + minutesTens, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int minutesOnes = time / 12 / 60 % 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 1, hudTop + top + 4, 114 + minutesOnes, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 2, hudTop + top + 4, 114 + 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int secondsTens = time / 12 % 60 / 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 3, hudTop + top + 4, 114 + secondsTens, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int secondsOnes = time / 12 % 60 % 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 4, hudTop + top + 4, 114 + secondsOnes, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 5, hudTop + top + 4, 114 + 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                            // The fraction of a second is time % 12 turned into milliseconds; for
                            // example 5 ticks gives 5000 / 12 = 416, shown as 4, 1, 6.
                            int msHundreds = time % 12 * 1000 / 12 / 100;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 6, hudTop + top + 4, 114 + msHundreds, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int msTens = time % 12 * 1000 / 12 % 100 / 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 7, hudTop + top + 4, 114 + msTens, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int msOnes = time % 12 * 1000 / 12 % 100 % 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 8, hudTop + top + 4, 114 + msOnes, 0, screenGraphics, this.targetGraphics, 176, 176);
                        }
                    }
                    if ((pressedKeys & 0x10) != 0) {
                        if (finishedCount != 4) {
                            // place the cars still racing by their estimated finish time
                            for (int place = 1; place <= 4; place++) {
                                if (entities[ranking[place - 1] * 19 + 17] == -1) {
                                    finishOrder[finishedCount] = ranking[place - 1];
                                    entities[ranking[place - 1] * 19 + 17] = finishedCount++;
                                    entities[ranking[place - 1] * 19 + 18] = ((groundMap.length << 16) * 3 - entities[ranking[place - 1] * 19 + 8])
                                            / lapLengths[entities[ranking[place - 1] * 19 + 0]] + animFrame2 - 48;
                                }
                            }
                        }
                        screen = 10;
                        nextScreen = 10;
                    }
                }
                // The first 48 ticks are the countdown; finish times are counted from its end.
                if (animFrame2 >= 48) {
                    for (int car = 0; car < 4; car++) {
                        // A car finishes once it has 3 whole laps and its lap position is past
                        // 36864.
                        if (entities[car * 19 + 17] == -1 && entities[car * 19 + 8] / (groundMap.length << 16) >= 3
                                && entities[car * 19 + 3] > 36864) {
                            finishOrder[finishedCount] = car;
                            entities[car * 19 + 17] = finishedCount++;
                            entities[car * 19 + 18] = animFrame2 - 48;
                            if (car == 0) {
                                finished = 1;
                                if (finishedCount == 1) {
                                    playSound((byte) 3, 1, VOLUME_LEVELS[soundLevel], 1);
                                } else {
                                    playSound((byte) 4, 1, VOLUME_LEVELS[soundLevel], 1);
                                }
                            }
                        }
                    }
                } else {
                    // Bit 0x2000 is cleared on every car at tick 36, 12 ticks before the countdown
                    // ends.
                    if (animFrame2 == 36) {
                        for (int car = 0; car < 4; car++) {
                            entities[car * 19 + 9] &= ~0x2000;
                        }
                    }
                    drawSprite(88, hudTop + (176 - hudTop) / 2, 177, 0, screenGraphics, this.targetGraphics, 176, 176);
                    int lightSprite = 178;
                    // One more quarter of the light sprite shows every 12 ticks, for example tick
                    // 30 shows 3 quarters.
                    int lights = 1 + animFrame2 / 12;
                    drawSprite(88, hudTop + (176 - hudTop) / 2, lightSprite, spriteWidths[lightSprite] * lights / 4, spriteHeights[lightSprite], 0, screenGraphics, this.targetGraphics, 176, 176);
                }
                // The finish music starts only when neither sound channel reports state 400, so it
                // is not restarted while already playing.
                if (finished == 1 && getPlayState(1) != 400 && getPlayState(0) != 400) {
                    playSound((byte) 0, 0, VOLUME_LEVELS[soundLevel], -1);
                }
                animFrame2++;
            } else {
                controls.setCommands(controls.actionCommand, controls.pauseCommand);
                int itemCount;
                // The cup pause menu has an extra entry; entry 0 of pauseTexts is the title, so
                // the selection cycles over 1 to itemCount - 1.
                if (cup != 0) {
                    itemCount = 4;
                } else {
                    itemCount = 3;
                }
                if ((pressedKeys & 0x80) != 0) {
                    pauseSelection = 0;
                    controls.setCommands(controls.menuCommand, null);
                    resetInput();
                    // A screenFrame of -1 becomes 0 on the next paint, which reruns that frame's
                    // one-time setup.
                    screenFrame = -1;
                }
                if ((pressedKeys & 4) != 0) {
                    pauseSelection--;
                    if (pauseSelection < 1) {
                        pauseSelection = itemCount - 1;
                    }
                } else if ((pressedKeys & 8) != 0) {
                    pauseSelection++;
                    if (pauseSelection >= itemCount) {
                        pauseSelection = 1;
                    }
                } else if ((pressedKeys & 0x10) != 0) {
                    if (pauseSelection == 1) {
                        pauseSelection = 0;
                        controls.setCommands(controls.menuCommand, null);
                        resetInput();
                        screenFrame = -1;
                    } else if (pauseSelection == 2) {
                        // Leaving a cup race goes to the results screen only when all four cars
                        // have finished, otherwise to the cup standings.
                        if (cup != 0) {
                            int finished;
                            for (finished = 0; finished < 4 && finishOrder[finished] != -1; finished++) {}
                            if (finished == 4) {
                                screen = 10;
                                nextScreen = 10;
                            } else {
                                screen = 14;
                                nextScreen = 14;
                            }
                        } else {
                            screen = 3;
                            nextScreen = 3;
                        }
                    } else if (pauseSelection == 3) {
                        screen = 3;
                        nextScreen = 3;
                    }
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 176);
                screenGraphics.setColor(16776960);
                int textY = (176 - 17 * (itemCount + 1)) / 2;
                screenGraphics.drawString(labelTexts[0].toString(), 88, textY, 17);
                textY += 34;
                for (int item = 1; item < itemCount; item++) {
                    if (item == pauseSelection) {
                        screenGraphics.setColor(16777215);
                    } else {
                        screenGraphics.setColor(7368816);
                    }
                    screenGraphics.drawString(labelTexts[0 + item].toString(), 88, textY, 17);
                    textY += 17;
                }
            }
        } else {
            int menuIndex = 0;
            // Screen 10 is passed through at once: a cup race moves on to the standings, and a
            // single race checks the best-time table.
            if (screen == 10) {
                raceFinished = 1;
                if (cup != 0) {
                    cupRace++;
                    paintedScreen = 14;
                    nextScreen = 14;
                    screen = 14;
                } else {
                    recordRank = 0;
                    // Record slots are sorted ascending with -1 as empty; a time equal to an
                    // existing one goes after it. cars[18] is car 0's finish time.
                    while (recordRank < 5 && layoutTable[track][recordRank] != -1 && layoutTable[track][recordRank] <= entities[18]) {
                        recordRank++;
                    }
                    if (recordRank != 5) {
                        // The new record is inserted by shifting the slots below it down one
                        // place, which drops the fifth entry.
                        for (int slot = 4; slot > recordRank; slot--) {
                            layoutTable[track][slot] = layoutTable[track][slot - 1];
                            frameTiles[track][slot] = frameTiles[track][slot - 1];
                            for (int ch = 0; ch < 3; ch++) {
                                rankNames[track][slot][ch] = rankNames[track][slot - 1][ch];
                            }
                        }
                        layoutTable[track][recordRank] = entities[18];
                        frameTiles[track][recordRank] = (byte) selectedDriver;
                        for (int ch = 0; ch < 3; ch++) {
                            rankNames[track][recordRank][ch] = charBuffer[ch];
                        }
                        paintedScreen = 11;
                    } else {
                        paintedScreen = 3;
                    }
                    screen = nextScreen = paintedScreen;
                }
            }
            controls.frameDelay = 66L;
            if (screenFrame == 0) {
                if (labelLines == null) {
                    // The stored language is a digit code; 48 turns it into a character to look up
                    // in the language property.
                    int languageChar = (screenValues[30] & 0x7f) + 48;
                    loadTexts(controls.getAppProperty("Kaolink-Language").indexOf(languageChar));
                }
                transitionStep = 0;
                // The checkered tile and title sizes are rebuilt only when coming from the splash,
                // the race or an unset screen, because the race drops tileImage.
                if (previousScreen == 2 || previousScreen == 0 || previousScreen == -1) {
                    tileImage = createBlankImage(tileImage, 32, 32);
                    Graphics graphics = tileImage.getGraphics();
                    graphics.setColor(-2963713);
                    graphics.fillRect(0, 0, tileImage.getWidth(), tileImage.getHeight());
                    graphics.setColor(-4873729);
                    graphics.fillRect(0, 0, 16, 16);
                    graphics.fillRect(16, 16, 16, 16);
                    Object o = null;
                    titleOffset = -spriteHeights[165];
                    this.contentTop = spriteHeights[165] + spriteHeights[172] + 5;
                    animFrame = 0;
                    // The title slides in over 10 steps and out over 5.
                    titleInSpeed = spriteHeights[165] / 10;
                    titleOutSpeed = spriteHeights[165] / 5;
                }
            }
            if (screen != 1 && screen != 2 && screen != 18) {
                animFrame++;
                drawTitle = 1;
                if (transition == 0) {
                    if (screenReady == 1) {
                        titleOffset += titleInSpeed;
                        // Any key skips the slide-in; pressedKeys is then cleared so the same
                        // press does not also select a menu entry.
                        if (titleOffset >= 0 || pressedKeys != 0) {
                            transition = 1;
                            titleOffset = 0;
                            pressedKeys = 0;
                        }
                    }
                } else if (transition == 2) {
                    titleOffset -= titleOutSpeed;
                    if (titleOffset <= -spriteHeights[165] || pressedKeys != 0) {
                        titleOffset = -spriteHeights[165];
                        transitionStep = 5;
                        pressedKeys = 0;
                    }
                } else if (screenFrame != 0) {
                    drawTitle = 0;
                } else {
                    titleOffset = 0;
                }
                if (drawTitle == 1) {
                    screenGraphics.setColor(-7851077);
                    screenGraphics.fillRect(0, 0, 176, spriteHeights[165] + titleOffset);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.drawLine(0, spriteHeights[165] + titleOffset - 1, 176, spriteHeights[165] + titleOffset - 1);
                    drawSprite(88, titleOffset + 1, 165, 0, screenGraphics, this.targetGraphics, 176, 176);
                }
                screenGraphics.setClip(0, spriteHeights[165] + titleOffset, 176, 176);
                // scrolling checkered backdrop
                int tileOffset = -(animFrame & 0x1f);
                for (int tileX = 0; tileX < 208; tileX += 32) {
                    for (int tileY = 0; tileY < 208; tileY += 32) {
                        screenGraphics.drawImage(tileImage, tileOffset + tileX, tileOffset + tileY, 0);
                    }
                }
            }
            if (screen == 1) {
                if (screenFrame == 0) {
                    controls.setCommands(null, null);
                    screenGraphics.setColor(-1);
                    screenGraphics.fillRect(0, 0, 176, 176);
                    drawSprite(176 - spriteWidths[185] >> 1, 176 - spriteHeights[185] >> 1, 185, 0, screenGraphics, this.targetGraphics, 176, 176);
                } else if (screenFrame == 24) {
                    screenGraphics.setColor(-1);
                    screenGraphics.fillRect(0, 0, 176, 176);
                    drawSprite(176 - spriteWidths[186] >> 1, 176 - spriteHeights[186] >> 1, 186, 0, screenGraphics, this.targetGraphics, 176, 176);
                } else if (screenFrame > 48) {
                    nextScreen = 2;
                    screen = 2;
                }
            } else if (screen == 9) {
                int itemCount = 2;
                if (screenFrame == 0) {
                    controls.setCommands(controls.actionCommand, controls.pauseCommand);
                }
                if (cup != 0) {
                    itemCount++;
                }
                int choice = showMenu(screenGraphics, 1, itemCount, 0, 0, 2147448320, 1);
                if (choice == -1) {
                    nextScreen = 0;
                } else if (choice == 0) {
                    nextScreen = 0;
                } else if (choice == 1) {
                    if (cup != 0) {
                        int finished;
                        for (finished = 0; finished < 4 && finishOrder[finished] != -1; finished++) {}
                        if (finished == 4) {
                            nextScreen = 10;
                        } else {
                            nextScreen = 14;
                        }
                    } else {
                        nextScreen = 3;
                    }
                } else if (choice == 2) {
                    nextScreen = 3;
                }
            } else if (screen == 2) {
                if (screenFrame == 0) {
                    controls.setCommands(controls.fireCommand, null);
                    screenGraphics.setColor(-6314504);
                    screenGraphics.fillRect(0, 0, 176, 176);
                    drawSprite(176 - spriteWidths[187] >> 1, 176 - spriteHeights[187] >> 1, 187, 0, screenGraphics, this.targetGraphics, 176, 176);
                }
                if (pressedKeys != 0) {
                    if (previousScreen == 3) {
                        nextScreen = 3;
                    } else {
                        nextScreen = 30;
                    }
                }
            } else if (screen == 30) {
                if (screenFrame == 0) {
                    screenValues[screen] = hintFlag;
                    StringBuffer buffer = new StringBuffer().append(controls.getAppProperty("Kaolink-Language"));
                    for (int i = 0; i < 5; i++) {
                        // Each language character is a digit, and minus 48 gives its index into
                        // languageNames.
                        menuItems[i] = new StringBuffer().append((Object) labels[buffer.charAt(i) - 48]);
                    }
                    if (previousScreen == 21) {
                        controls.setCommands(controls.actionCommand, controls.pauseCommand);
                    } else {
                        controls.setCommands(controls.actionCommand, null);
                    }
                }
                int choice = showMenu(screenGraphics, 20, 5, 0, 0, 2147448320, 1);
                if (choice == -1 && previousScreen == 21) {
                    nextScreen = 21;
                } else if ((choice & 0x80) == 0) {
                    hintFlag = (byte) (choice & 0x7f);
                    loadTexts(controls.getAppProperty("Kaolink-Language").indexOf(hintFlag + 48));
                    if (previousScreen == 21) {
                        nextScreen = 21;
                    } else {
                        nextScreen = 3;
                    }
                    saveSettings();
                }
            } else if (screen == 3) {
                if (transition == 0 && screenFrame == 0) {
                    controls.setCommands(controls.actionCommand, controls.pauseCommand);
                    releaseRace();
                    loadMenu();
                    prepareMusic();
                }
                int choice = showMenu(screenGraphics, 13, 7, 0, 0, 2147448320, 1);
                if (choice == -1) {
                    nextScreen = 2;
                } else if (choice == 0) {
                    cup = 0;
                    nextScreen = 6;
                } else if (choice == 1) {
                    if (cup != 0) {
                        nextScreen = 12;
                    } else {
                        cup = 1;
                        nextScreen = 6;
                    }
                } else if (choice == 2) {
                    nextScreen = 26;
                } else if (choice == 3) {
                    nextScreen = 21;
                } else if (choice == 4) {
                    nextScreen = 19;
                } else if (choice == 5) {
                    nextScreen = 4;
                } else if (choice == 6) {
                    controls.state = 0;
                }
            } else if (screen == 6) {
                if (screenReady == 0) {
                    controls.setCommands(controls.actionCommand, controls.pauseCommand);
                    screenReady = 1;
                    cursor = selectedDriver;
                    textEffect = 0;
                    layoutText(screenGraphics, 48 + cursor, 0, this.contentTop, 0, 0, 2147448320, 1, 166);
                    for (int i = 0; i < 3; i++) {
                        statBars[i] = 0;
                    }
                }
                drawText(0, false);
                drawSprite(textPositions[0] - (spriteWidths[160] >> 1) - 2 - (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1), 160, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(textPositions[0] + textSizes[0] + (spriteWidths[160] >> 1) + 2 + (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1), 159, 0, screenGraphics, this.targetGraphics, 176, 176);
                int barX = 88;
                if (transition == 0) {
                    barX = 176 + transitionStep * (barX - 176) / 10;
                } else if (transition == 2) {
                    barX += transitionStep * (176 - barX) / 5;
                }
                // The space left under the header is split into four equal gaps around the three
                // stat bars.
                int barGap = 176 - this.contentTop - spriteHeights[160] - 5 - 3 * (spriteHeights[173] + spriteHeights[156]) >> 2;
                int barY = this.contentTop + spriteHeights[160] + barGap;
                for (int stat = 0; stat < 3; stat++) {
                    int delta = statBars[stat] - driverStats[cursor * 3 + stat];
                    if (delta != 0) {
                        // Each bar moves half of the way to its target every frame.
                        statBars[stat] -= delta >> 1;
                    }
                    int barLength = statBars[stat] * spriteWidths[173] >> 8;
                    screenGraphics.setColor(barColors[stat]);
                    screenGraphics.fillRect(barX + 1, barY + 7, barLength - 2, spriteHeights[173] - 1);
                    drawSprite(barX, barY, 156 + stat, 0, screenGraphics, this.targetGraphics, 176, 176);
                    drawSprite(barX, barY, 173, 0, screenGraphics, this.targetGraphics, 176, 176);
                    barY += spriteHeights[173] + spriteHeights[156] + barGap;
                }
                int engineY = barY - barGap - (spriteHeights[173] >> 1);
                int portraitX = 44 - (spriteWidths[105] >> 1);
                if (transition == 0) {
                    portraitX = -(spriteWidths[105] >> 1) + transitionStep * (portraitX + (spriteWidths[105] >> 1)) / 10;
                } else if (transition == 2) {
                    portraitX -= transitionStep * (portraitX + (spriteWidths[105] >> 1)) / 5;
                }
                drawSprite(portraitX, (176 - this.contentTop - textSizes[1] - spriteHeights[105] >> 1) + this.contentTop, 105 + cursor, 0, screenGraphics, this.targetGraphics, 176, 176);
                int carX = portraitX + (spriteWidths[105] >> 1);
                int carY = engineY;
                drawSprite(carX, carY + random.nextInt() % 2, 25 + cursor * 11, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(carX, carY, 1, 0, screenGraphics, this.targetGraphics, 176, 176);
                if ((screenFrame & 1) == 0) {
                    drawSprite(carX, carY, 0, 0, screenGraphics, this.targetGraphics, 176, 176);
                }
                if (transition == 1) {
                    if ((pressedKeys & 0x80) != 0) {
                        nextScreen = 3;
                    } else if ((pressedKeys & 1) != 0) {
                        cursor--;
                    } else if ((pressedKeys & 2) != 0) {
                        cursor++;
                    } else if ((pressedKeys & 0x10) != 0) {
                        selectedDriver = cursor;
                        if (cup == 0) {
                            nextScreen = 7;
                        } else {
                            nextScreen = 13;
                        }
                    }
                    // The driver cursor wraps over 0 to 3 and the track cursor over 0 to 11.
                    if (cursor < 0) {
                        cursor = 3;
                    } else if (cursor == 4) {
                        cursor = 0;
                    }
                    if (previousCursor != cursor) {
                        textEffect = 0;
                        layoutText(screenGraphics, 48 + cursor, 0, this.contentTop, 0, 0, 2147448320, 1, 166);
                    }
                }
            } else if (screen == 7) {
                if (screenReady == 0) {
                    controls.setCommands(controls.actionCommand, controls.pauseCommand);
                    screenReady = 1;
                    cursor = track;
                    textEffect = 0;
                    menuItems[0] = new StringBuffer().append((cursor & 3) + 1);
                    layoutText(screenGraphics, 45 + (cursor >> 2), 0, this.contentTop, 0, 0, 2147448320, 1, 166);
                    shakeTimer = 0;
                }
                drawText(0, false);
                drawSprite(textPositions[0] - (spriteWidths[160] >> 1) - 2 - (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1), 160, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(textPositions[0] + textSizes[0] + (spriteWidths[160] >> 1) + 2 + (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1), 159, 0, screenGraphics, this.targetGraphics, 176, 176);
                int lockSprite = -1;
                // Each track has one bit in unlockedTracks; a track whose bit is clear gets the
                // lock sprite and only shakes when chosen.
                if ((unlockedTracks & 1 << cursor) == 0) {
                    lockSprite = 164;
                }
                int shakeX = 0;
                int shakeY = 0;
                if (shakeTimer > 0) {
                    shakeTimer--;
                    shakeX = random.nextInt() % 3;
                    shakeY = random.nextInt() % 3;
                }
                int imageX = 176 - spriteWidths[174] >> 1;
                int space = 176 - (textTargets[1] + textSizes[1] + 5 + 5) - spriteHeights[174];
                int imageY = textTargets[1] + textSizes[1] + 5 + (space >> 1);
                if (transition == 0) {
                    imageX = 176 + spriteWidths[174] + transitionStep * (imageX - 176 - spriteWidths[174]) / 10;
                } else if (transition == 2) {
                    imageX -= transitionStep * (imageX - 176 - spriteWidths[174]) / 5;
                }
                drawSprite(shakeX + imageX, shakeY + imageY, 174 + (cursor >> 2), 0, screenGraphics, this.targetGraphics, 176, 176);
                if (lockSprite != -1) {
                    drawSprite(shakeY + imageX, shakeX + imageY, lockSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                }
                if (transition == 1) {
                    if ((pressedKeys & 0x80) != 0) {
                        nextScreen = 6;
                    } else if ((pressedKeys & 1) != 0) {
                        cursor--;
                        shakeTimer = 0;
                    } else if ((pressedKeys & 2) != 0) {
                        cursor++;
                        shakeTimer = 0;
                    } else if ((pressedKeys & 0x10) != 0) {
                        if (lockSprite == -1) {
                            track = cursor;
                            nextScreen = 8;
                        } else {
                            shakeTimer = 10;
                            vibrate(50, 300L);
                        }
                    }
                    if (cursor < 0) {
                        cursor = 11;
                    } else if (cursor == 12) {
                        cursor = 0;
                    }
                    if (previousCursor != cursor) {
                        textEffect = 0;
                        menuItems[0] = new StringBuffer().append((cursor & 3) + 1);
                        layoutText(screenGraphics, 45 + (cursor >> 2), 0, this.contentTop, 0, 0, 2147448320, 1, 166);
                    }
                }
            } else if (screen != 26 && screen != 11) {
                if (screen == 21) {
                    if (screenFrame == 0) {
                        controls.setCommands(controls.actionCommand, controls.pauseCommand);
                    }
                    int count = 0;
                    count++;
                    int vibrationItem = count;
                    count++;
                    int soundItem = count;
                    count++;
                    int choice = showMenu(screenGraphics, 36, count, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        nextScreen = 3;
                    } else if (choice == 0) {
                        nextScreen = 30;
                    } else if (choice == vibrationItem) {
                        nextScreen = 23;
                    } else if (choice == soundItem) {
                        nextScreen = 25;
                    }
                } else if (screen == 19) {
                    if (screenFrame == 0) {
                        controls.setCommands(controls.actionCommand, controls.pauseCommand);
                    }
                    int choice = showMenu(screenGraphics, 31, 2, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        nextScreen = 3;
                    } else if ((choice & 0x80) == 0) {
                        cursor = choice & 0x7f;
                        nextScreen = 20;
                    }
                } else if (screen == 23) {
                    if (screenFrame == 0) {
                        controls.setCommands(controls.actionCommand, controls.pauseCommand);
                        setAudioMode(0);
                        screenValues[screen] = vibration;
                        vibrationPulse = 0;
                    }
                    int choice = showMenu(screenGraphics, 43, 2, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        vibration = screenValues[screen];
                        stopVibrate();
                        nextScreen = 21;
                    } else if ((choice & 0x80) == 0) {
                        vibration = cursor;
                        nextScreen = 21;
                        stopVibrate();
                        saveSettings();
                    } else {
                        if (previousCursor != cursor) {
                            vibration = cursor;
                            if (cursor == 0) {
                                stopVibrate();
                            } else {
                                vibrate(50, 300L);
                                vibrationPulse = 0;
                            }
                        }
                        if (cursor == 1 && isVibrating() == 0) {
                            if (vibrationPulse == 20) {
                                vibrationPulse = 0;
                                vibrate(50, 300L);
                            }
                            vibrationPulse++;
                        }
                    }
                } else if (screen == 25) {
                    if (screenFrame == 0) {
                        controls.setCommands(controls.actionCommand, controls.pauseCommand);
                        screenValues[25] = soundLevel;
                        if (VOLUME_LEVELS[soundLevel] == 0) {
                            playSound((byte) 0, 0, 1, -1);
                        } else {
                            playSound((byte) 0, 0, VOLUME_LEVELS[soundLevel], -1);
                        }
                        setVolume(0, VOLUME_LEVELS[soundLevel]);
                    }
                    int choice = showMenu(screenGraphics, 39, 4, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        setVolume(1, VOLUME_LEVELS[soundLevel]);
                        nextScreen = 21;
                        setAudioMode(1);
                    } else if ((choice & 0x80) == 0) {
                        soundLevel = cursor;
                        nextScreen = 21;
                        saveSettings();
                        setAudioMode(1);
                    } else if (previousCursor != cursor) {
                        setVolume(0, VOLUME_LEVELS[cursor & 0x7f]);
                    }
                } else if (screen != 20 && screen != 4) {
                    if (screen == 12) {
                        if (screenFrame == 0) {
                            controls.setCommands(controls.actionCommand, controls.pauseCommand);
                        }
                        int choice = showMenu(screenGraphics, 52, 2, 0, 0, 2147448320, 1);
                        if (choice == -1) {
                            nextScreen = 3;
                        } else if (choice == 0) {
                            nextScreen = 6;
                        } else if (choice == 1) {
                            nextScreen = 14;
                        }
                    } else if (screen == 13) {
                        if (screenFrame == 0) {
                            controls.setCommands(controls.actionCommand, controls.pauseCommand);
                        }
                        int choice = showMenu(screenGraphics, 54, unlockedCups, 0, 0, 2147448320, 1);
                        if (choice == -1) {
                            nextScreen = 6;
                        } else if ((choice & 0x80) == 0) {
                            cup = choice + 1;
                            cupRace = 0;
                            for (int i = 0; i < 4; i++) {
                                cupPoints[i] = 0;
                                // Standings start with the chosen driver first and the others in
                                // order, wrapping after 3.
                                standings[i] = selectedDriver + i & 3;
                            }
                            nextScreen = 14;
                        }
                    } else if (screen == 14) {
                        if (screenFrame == 0) {
                            controls.setCommands(controls.actionCommand, controls.pauseCommand);
                        }
                        if (screenReady == 0) {
                            textEffect = 0;
                            layoutText(screenGraphics, 54 + (cup - 1), lineCount++, this.contentTop, 0, 0, 2147448320, 1, 166);
                            textEffect = 0;
                            menuItems[0] = new StringBuffer().append(cupRace).append("/3");
                            layoutText(screenGraphics, 57, lineCount++, this.contentTop + textSizes[1] + 5, 0, 0, 2147448320, 1, 166);
                            // Points halve by place, 4, 2, 1, then 0, and a bubble sort then
                            // orders standings by points.
                            if (cupRace != 0 && raceFinished == 1) {
                                // award 4, 2, 1 and 0 points, then re-sort the standings
                                int points = 4;
                                for (int place = 0; place < 4; place++) {
                                    cupPoints[entities[finishOrder[place] * 19 + 0]] += points;
                                    points >>= 1;
                                }
                                int swapped = 1;
                                while (swapped == 1) {
                                    swapped = 0;
                                    for (int i = 1; i < 4; i++) {
                                        if (cupPoints[standings[i - 1]] < cupPoints[standings[i]]) {
                                            int swap = standings[i - 1];
                                            standings[i - 1] = standings[i];
                                            standings[i] = swap;
                                            swapped = 1;
                                        }
                                    }
                                }
                            }
                            raceFinished = 0;
                            screenReady = 1;
                            saveProgress();
                        }
                        for (int i = 0; i < lineCount; i++) {
                            drawText(i, false);
                        }
                        int rowY = textTargets[3] + scrollY + textSizes[3] + 5;
                        if (transition == 0) {
                            rowY = 176 + transitionStep * (rowY - 176) / 10;
                        } else if (transition == 2) {
                            rowY -= transitionStep * (rowY - 176) / 5;
                        }
                        for (int row = 0; row < 4; row++) {
                            int bounce = 0;
                            if (standings[row] == selectedDriver) {
                                bounce -= animFrame & 3;
                            }
                            int placeX = 176 - spriteWidths[114] * 5 - spriteWidths[105] - 20 >> 1;
                            drawSprite(placeX, rowY + 4, 115 + row, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int driverX = placeX + (spriteWidths[114] + 4);
                            drawSprite(driverX + bounce, rowY, 105 + standings[row], 0, screenGraphics, this.targetGraphics, 176, 176);
                            int dash1X = driverX + (spriteWidths[105] + 4);
                            drawSprite(dash1X, rowY, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int dash2X = dash1X + (spriteWidths[114] + 4);
                            drawSprite(dash2X, rowY, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int tensX;
                            if (cupPoints[standings[row]] > 9) {
                                tensX = dash2X + (spriteWidths[114] + 4);
                                drawSprite(tensX, rowY, 114 + cupPoints[standings[row]] / 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                            } else {
                                tensX = dash2X + (spriteWidths[114] + 4);
                                drawSprite(tensX, rowY, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            }
                            drawSprite(tensX + (spriteWidths[114] + 4), rowY, 114 + cupPoints[standings[row]] % 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                            rowY += spriteHeights[105] + 5;
                        }
                        int listEnd = rowY - (scrollY + 5);
                        if ((pressedKeys & 0x10) != 0) {
                            if (cupRace != 3) {
                                nextScreen = 8;
                            } else {
                                nextScreen = 15;
                            }
                        } else if ((pressedKeys & 0x80) != 0) {
                            nextScreen = 3;
                        } else if ((pressedKeys & 8) != 0) {
                            scrollY -= 8;
                        } else if ((keyState & 8) != 0) {
                            scrollY -= 2;
                        } else if ((pressedKeys & 4) != 0) {
                            scrollY += 8;
                        } else if ((keyState & 4) != 0) {
                            scrollY += 2;
                        }
                        if (scrollY > 0) {
                            scrollY = 0;
                        }
                        // The limit stops the standings list from scrolling above the bottom of
                        // the screen.
                        if (scrollY <= 176 - listEnd - spriteHeights[105]) {
                            scrollY = 176 - listEnd - spriteHeights[105];
                        }
                    } else if (screen == 15) {
                        if (screenFrame == 0) {
                            controls.setCommands(controls.actionCommand, null);
                        }
                        int itemCount = 1;
                        int cupBits = 0;
                        int perfectBits = 0;
                        int newUnlocked = cup + 1;
                        int tie = 0;
                        int won = 0;
                        screenValues[15] = 0;
                        if (standings[0] == selectedDriver) {
                            won = 1;
                        }
                        for (int i = 1; i < 4; i++) {
                            // A tie with the leader counts as a win when the tying driver is the
                            // player, but it blocks the perfect bonus.
                            if (cupPoints[standings[i]] == cupPoints[standings[0]]) {
                                tie = 1;
                                if (standings[i] == selectedDriver) {
                                    won = 1;
                                }
                            }
                        }
                        if (won == 1) {
                            menuItems[0] = labelLines[60];
                            // Each cup owns four bits of unlockedTracks: three for its tracks and
                            // a fourth for the perfect-win bonus.
                            cupBits = 7 << (cup - 1 << 2);
                            if (unlockedCups < newUnlocked && newUnlocked <= 3) {
                                menuItems[itemCount] = labelLines[61];
                                itemCount++;
                            }
                            if (tie == 0) {
                                perfectBits = 8 << (cup - 1 << 2);
                            }
                            if (cupBits != 0 && (unlockedTracks & cupBits) == 0) {
                                menuItems[itemCount] = labelLines[62];
                                itemCount++;
                            } else if (perfectBits != 0 && (unlockedTracks & perfectBits) == 0) {
                                menuItems[itemCount] = labelLines[63];
                                itemCount++;
                            }
                        } else {
                            menuItems[0] = labelLines[59];
                            newUnlocked = unlockedCups;
                        }
                        int choice = showMenu(screenGraphics, 20, itemCount, 0, 0, 2147448320, 1);
                        if (choice == -1 || (choice & 0x80) == 0) {
                            if (newUnlocked <= 3 && newUnlocked > unlockedCups) {
                                unlockedCups = newUnlocked;
                            }
                            unlockedTracks |= perfectBits | cupBits;
                            cup = 0;
                            saveProgress();
                            // A newUnlocked value of 4 means the third cup was won, which leads to
                            // the closing screen.
                            if (newUnlocked == 4) {
                                nextScreen = 18;
                            } else {
                                nextScreen = 3;
                            }
                        }
                    } else if (screen == 18) {
                        if (screenFrame == 0) {
                            controls.setCommands(controls.actionCommand, null);
                            screenGraphics.setColor(-6314504);
                            screenGraphics.fillRect(0, 0, 176, 176);
                            drawSprite(176 - spriteWidths[188] >> 1, 176 - spriteHeights[188] >> 1, 188, 0, screenGraphics, this.targetGraphics, 176, 176);
                        }
                        if (pressedKeys != 0) {
                            nextScreen = 3;
                        }
                    } else if (screen == 8) {
                        if (screenFrame == 0) {
                            controls.setCommands(controls.fireCommand, controls.pauseCommand);
                        }
                        if (screenReady == 0) {
                            int top = this.contentTop;
                            int titleText = 57;
                            lineCount = 0;
                            if (cup != 0) {
                                textEffect = 0;
                                layoutText(screenGraphics, 54 + (cup - 1), 0, top, 0, 0, 2147448320, 1, 166);
                                top += textSizes[1] + 5;
                                lineCount++;
                                // In a cup, the track is the cup's group of four plus the race
                                // number.
                                track = (cup - 1 << 2) + cupRace;
                                textEffect = 0;
                                menuItems[0] = new StringBuffer().append(cupRace + 1).append("/3");
                            } else {
                                textEffect = 0;
                                menuItems[0] = new StringBuffer().append((track & 3) + 1);
                                titleText = 45 + (track >> 2);
                            }
                            layoutText(screenGraphics, titleText, lineCount, top, 0, 0, 2147448320, 1, 166);
                            lineCount++;
                            screenReady = 1;
                        }
                        int trackX = 88 - spriteWidths[174] >> 1;
                        int driverX = 264 - spriteWidths[105] >> 1;
                        int areaTop = textTargets[1 + (lineCount - 1 << 1)] + textSizes[1 + (lineCount - 1 << 1)] + 5;
                        int centerY = areaTop + (171 - areaTop >> 1);
                        if (transition == 0) {
                            trackX = -spriteWidths[174] + transitionStep * (trackX + spriteWidths[174]) / 10;
                            driverX = 176 + transitionStep * (driverX - 176) / 10;
                        } else if (transition == 2) {
                            trackX -= transitionStep * (trackX + (spriteWidths[174] << 1)) / 5;
                            driverX -= transitionStep * (driverX - (176 + spriteWidths[105])) / 5;
                        }
                        drawSprite(trackX, centerY - (spriteHeights[174] >> 1), 174 + (track >> 2), 0, screenGraphics, this.targetGraphics, 176, 176);
                        drawSprite(driverX, centerY - (spriteHeights[105] >> 1), 105 + selectedDriver, 0, screenGraphics, this.targetGraphics, 176, 176);
                        for (int i = 0; i < lineCount; i++) {
                            drawText(i, false);
                        }
                        if (pressedKeys != 0) {
                            if ((pressedKeys & 0x80) != 0) {
                                if (cup != 0) {
                                    nextScreen = 14;
                                } else {
                                    nextScreen = 7;
                                }
                            } else {
                                nextScreen = 0;
                            }
                        }
                    }
                } else {
                    if (screenFrame == 0) {
                        if (screen == 4) {
                            cursor = 2;
                        }
                        controls.setCommands(controls.pauseCommand, null);
                    }
                    screenValues[screen] = -1;
                    if (showMenu(screenGraphics, 33 + cursor, 1, 0, 0, 2147448320, 1) == -1) {
                        if (screen == 4) {
                            nextScreen = 3;
                        } else {
                            nextScreen = 19;
                        }
                    }
                }
            } else {
                if (screen == 11 && screenFrame == 0) {
                    controls.setCommands(controls.actionCommand, null);
                    editText(charBuffer, 3);
                    screenValues[26] = track;
                } else {
                    controls.setCommands(controls.actionCommand, null);
                }
                int rowOffset = spriteHeights[105] - textSizes[1] >> 1;
                // Record screens lay out one line per frame until screenReady is set, and only
                // then draw and take input.
                if (screenReady != 0 || transition != 0) {
                    int scrollDelta = scrollY - targetScrollY;
                    if (scrollDelta != 0) {
                        scrollY -= scrollDelta >> 1;
                    }
                    for (int i = 0; i < lineCount; i++) {
                        drawText(i, false);
                    }
                    if (screen == 26) {
                        drawSprite(textPositions[0] - (spriteWidths[160] >> 1) - 2 - (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1) + scrollY, 160, 0, screenGraphics, this.targetGraphics, 176,
                                176);
                        drawSprite(textPositions[0] + textSizes[0] + (spriteWidths[160] >> 1) + 2 + (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1) + scrollY, 159, 0, screenGraphics,
                                this.targetGraphics, 176, 176);
                    }
                    for (int rank = 0; rank < 5 && layoutTable[shownTrack][rank] != -1; rank++) {
                        int x;
                        int y;
                        if (screen == 11) {
                            x = textPositions[rank + 2 << 1] - spriteWidths[105];
                            y = textPositions[1 + (rank + 2 << 1)] + scrollY - rowOffset;
                            if (rank == recordRank) {
                                x -= animFrame & 3;
                            }
                        } else {
                            x = textPositions[rank + 1 << 1] - spriteWidths[105];
                            y = textPositions[1 + (rank + 1 << 1)] + scrollY - rowOffset;
                        }
                        drawSprite(x, y, 105 + recordDrivers[rank], 0, screenGraphics, this.targetGraphics, 176, 176);
                        if (rank == recordRank && screen == 11) {
                            x += animFrame & 3;
                        }
                        int nameX = x + (spriteWidths[105] + 2);
                        int timeX;
                        if (screen == 11) {
                            timeX = nameX + textSizes[rank + 2 << 1];
                        } else {
                            timeX = nameX + textSizes[rank + 1 << 1];
                        }
                        if (transition == 0) {
                            timeX = 176 + transitionStep * (timeX - 176) / 10;
                        } else if (transition == 2) {
                            timeX -= transitionStep * (timeX - 176) / 5;
                        }
                        int time = layoutTable[shownTrack][rank];
                        if (time > 71999) {
                            time = 71999;
                        }
                        drawSprite(timeX, y + 4, 114 + time / 12 / 60 / 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX1 = timeX + spriteWidths[114];
                        drawSprite(digitX1, y + 4, 114 + time / 12 / 60 % 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX2 = digitX1 + spriteWidths[114];
                        int colon = 10;
                        drawSprite(digitX2, y + 4, 114 + colon, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX3 = digitX2 + spriteWidths[114 + colon];
                        drawSprite(digitX3, y + 4, 114 + time / 12 % 60 / 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX4 = digitX3 + spriteWidths[114];
                        drawSprite(digitX4, y + 4, 114 + time / 12 % 60 % 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX5 = digitX4 + spriteWidths[114];
                        int separator = 10;
                        drawSprite(digitX5, y + 4, 114 + separator, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX6 = digitX5 + spriteWidths[114 + separator];
                        drawSprite(digitX6, y + 4, 114 + time % 12 * 1000 / 12 / 100, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX7 = digitX6 + spriteWidths[114];
                    }
                    if (transition == 1) {
                        if (screen == 26) {
                            if ((pressedKeys & 0x80) != 0) {
                                nextScreen = 3;
                            } else if ((pressedKeys & 1) != 0) {
                                cursor--;
                            } else if ((pressedKeys & 2) != 0) {
                                cursor++;
                            } else if ((pressedKeys & 4) != 0) {
                                targetScrollY += 8;
                            } else if ((pressedKeys & 8) != 0) {
                                targetScrollY -= 8;
                            } else if ((keyState & 4) != 0) {
                                targetScrollY += 2;
                            } else if ((keyState & 8) != 0) {
                                targetScrollY -= 2;
                            } else if ((pressedKeys & 0x10) != 0) {
                                nextScreen = 3;
                            }
                            // The record list can scroll up only as far as its last line plus a
                            // 5-pixel margin.
                            if (targetScrollY + textTargets[1 + (lineCount - 1 << 1)] + textSizes[1 + (lineCount - 1 << 1)] + 5 < 176) {
                                targetScrollY = 171 - textTargets[1 + (lineCount - 1 << 1)] - textSizes[1 + (lineCount - 1 << 1)];
                            }
                            if (targetScrollY > 0) {
                                targetScrollY = 0;
                            }
                            if (cursor < 0) {
                                cursor = 11;
                            } else if (cursor == 12) {
                                cursor = 0;
                            }
                            // A changed track cursor starts an exit transition on the same screen,
                            // which rebuilds the list for the new track.
                            if (previousCursor != cursor) {
                                targetScrollY = 0;
                                screenReady = 0;
                                transition = 2;
                                transitionStep = 0;
                                shownTrack = previousCursor;
                                screenValues[26] = cursor;
                            }
                        } else {
                            if ((screenFrame & 2) == 2) {
                                // blinking box around the character being edited
                                int stringWidth = menuFont.stringWidth(editBuffer.toString());
                                int prefixWidth = menuFont.stringWidth(editBuffer.toString().substring(0, cursorChar));
                                int cursorX = (textSizes[2 + recordRank << 1] - stringWidth >> 1) + textTargets[2 + recordRank << 1] + prefixWidth - 1;
                                int cursorY = textTargets[(2 + recordRank << 1) + 1] + 1 + scrollY;
                                screenGraphics.setColor(-1);
                                screenGraphics.drawRect(cursorX, cursorY, menuFont.stringWidth(editBuffer.toString().substring(cursorChar, cursorChar + 1)) + 2,
                                        textSizes[(2 + recordRank << 1) + 1] - 2);
                            }
                            if (targetScrollY + textTargets[1 + (recordRank + 2 << 1)] + textSizes[1 + (recordRank + 2 << 1)] + 5 > 176) {
                                targetScrollY -= 2;
                            }
                            int choice = editText(charBuffer, 3);
                            if ((choice & 0x80) == 0) {
                                int lineY = textTargets[3] + textSizes[3] + (2 + recordRank) * 5 + recordRank * spriteHeights[105] + rowOffset;
                                textEffect = 2;
                                menuItems[2 + recordRank] = editBuffer;
                                layoutText(screenGraphics, 22 + recordRank, 2 + recordRank, lineY, 0, 0, 2147448320, 0, 176);
                                // The name line is re-centered so that driver icon, name and time
                                // digits together sit in the middle of the row.
                                int left = 176 - textSizes[2 + recordRank << 1] - 5 * spriteWidths[114] - 2 * spriteWidths[124] - spriteWidths[105] - 4 >> 1;
                                textTargets[2 + recordRank << 1] = left + spriteWidths[105];
                            }
                            // Both results 1 and -1 store the 3-letter name in the record table
                            // and as the default player name.
                            if (choice == 1 || choice == -1) {
                                charBuffer[0] = rankNames[cursor][recordRank][0] = editBuffer.charAt(0);
                                charBuffer[1] = rankNames[cursor][recordRank][1] = editBuffer.charAt(1);
                                charBuffer[2] = rankNames[cursor][recordRank][2] = editBuffer.charAt(2);
                                saveRecords();
                                nextScreen = 26;
                            }
                        }
                    }
                } else {
                    transitionStep = 0;
                    if (screen == 11) {
                        cursor = track;
                    } else {
                        cursor = screenValues[26];
                    }
                    shownTrack = cursor;
                    scrollY = 0;
                    targetScrollY = 0;
                    // lay out one line per frame until all records are added
                    if (lineCount == 0) {
                        textEffect = 0;
                        int top = this.contentTop;
                        menuItems[0] = new StringBuffer().append((cursor & 3) + 1);
                        layoutText(screenGraphics, 45 + (cursor >> 2), lineCount++, top, 0, 0, 2147448320, 1, 166);
                        if (screen == 11) {
                            int lineY = top + (textSizes[1] + 2);
                            layoutText(screenGraphics, 58, lineCount++, lineY, 0, 0, 2147448320, 1, 166);
                        }
                    } else {
                        int rank = lineCount - 1;
                        if (screen == 11) {
                            rank--;
                        }
                        if (layoutTable[cursor][rank] != -1) {
                            int lineY;
                            if (screen == 11) {
                                lineY = textTargets[3] + textSizes[3] + lineCount * 5 + (lineCount - 2) * spriteHeights[105] + rowOffset;
                            } else {
                                lineY = textTargets[1] + textSizes[1] + lineCount * 5 + (lineCount - 1) * spriteHeights[105] + rowOffset;
                            }
                            textEffect = 2;
                            menuItems[lineCount] = new StringBuffer().append(rankNames[cursor][rank]);
                            layoutText(screenGraphics, 20 + lineCount, lineCount, lineY, 0, 0, 2147448320, 0, 176);
                            int left = 176 - textSizes[lineCount << 1] - 5 * spriteWidths[114] - 2 * spriteWidths[124] - spriteWidths[105] - 4 >> 1;
                            textTargets[lineCount << 1] = left + spriteWidths[105];
                            recordDrivers[rank] = frameTiles[cursor][rank];
                            lineCount++;
                            if (rank == 4) {
                                screenReady = 1;
                            }
                        } else {
                            screenReady = 1;
                        }
                    }
                }
            }
            if (screen != 1 && screen != 2 && screen != 18) {
                screenGraphics.setColor(-16777216);
                screenGraphics.drawLine(0, spriteHeights[165] + titleOffset + 1, 176, spriteHeights[165] + titleOffset + 1);
                drawSprite(88, titleOffset + 1, 172, 0, screenGraphics, this.targetGraphics, 176, 176);
                // The exit slide ends at step 5, when the next screen takes over with a random
                // text effect from 0 to 3.
                if (transition == 2) {
                    scrollY >>= 1;
                    if (transitionStep == 5) {
                        scrollY = 0;
                        screenReady = 0;
                        previousScreen = screen;
                        screen = nextScreen;
                        transitionStep = 0;
                        transition = 0;
                        lineCount = 0;
                        textEffect = random.nextInt() % 4;
                        if (textEffect < 0) {
                            textEffect = -textEffect;
                        }
                    }
                }
            }
            // Menu music restarts when the sound channel is not in state 400, except on the logo,
            // vibration and sound screens.
            if (soundLevel != 0 && screen != 1 && screen != 23 && screen != 25 && screen != 24 && getPlayState(0) != 400) {
                prepareMusic();
                playSound((byte) 0, 0, VOLUME_LEVELS[soundLevel], 1);
            }
            transitionStep++;
            // Entering the race frees the menu tile and starts the race, unless it is resuming
            // from the race menu on screen 9.
            if (screen == 0) {
                setAudioMode(0);
                tileImage = null;
                System.gc();
                controls.setCommands(controls.menuCommand, null);
                initRace();
                if (previousScreen != 9) {
                    paintedScreen = 0;
                    startRace(track, selectedDriver);
                    screenFrame = -1;
                }
            } else if (nextScreen != screen) {
                // A screen change first plays the exit transition and remembers the cursor; the
                // title and closing screens switch at once.
                if (screen != 2 && screen != 18) {
                    shownTrack = cursor;
                    screenValues[screen] = cursor;
                    if (transition != 2) {
                        transition = 2;
                        transitionStep = 0;
                    }
                } else {
                    screenReady = 0;
                    screen = nextScreen;
                    transitionStep = 0;
                    transition = 0;
                    lineCount = 0;
                    textEffect = random.nextInt() % 4;
                    if (textEffect < 0) {
                        textEffect = -textEffect;
                    }
                }
            } else if (cursor != previousCursor) {
                shownTrack = previousCursor;
                previousCursor = cursor;
            }
        }
        finishPaint();
        screenGraphics = null;
        this.targetGraphics = null;
        controls.ready = 0;
    }
}
