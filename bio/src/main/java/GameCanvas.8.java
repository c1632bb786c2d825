/*
 * Runs a game canvas that turns raw key bits into edge-triggered presses, moves between screens
 * from menu selections and chooses briefing actions from save-buffer flags. It also wraps and
 * draws text and paces the frame loop. It rebuilds a mission map image by rewriting the palette of
 * a bundled PNG in place, then recomputing that chunk's CRC-32 before decoding it. Most decisions
 * read or change state held in the shared gameData and renderer objects. Because the PNG bytes are
 * cached in mapData, each rebuild overwrites the previous palette instead of starting from a fresh
 * copy.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private int nextScreen;
	private int animFrame;
	private int step;
	private int mainScreen;

	public boolean active = false;
	public Image previewImage;
	public Image overlayImage;
	public Image[] icons = new Image[20];
	public Image[] images;
	public Image cursorImage;
	public int bestScore = 0;
	public int[] itemIds = new int[3];
	public int[] itemCounts = new int[3];
	public int[] bonusIds = new int[3];
	public boolean[] missionChosen = new boolean[3];

	public boolean[] itemActive = new boolean[3];
	public int slotCount = 0;

	public int activeCount = 0;
	public byte[] byteBuffer = new byte[10];
	public byte lastKey = -1;
	public int[] cursorRow = new int[5];
	public int[] counts = new int[4];
	public int hintIndex = 0;
	public int lastSelection = 0;

	public GameState renderer;
	public GameData gameData;
	public int keyPressed = 0;
	public int keyHeld = 0;
	private int prevKeyState = 0;
	public boolean busy = false;

	public int briefingRow = 0;
	public int[] keySequence = new int[3];
	public int briefingScroll = 0;
	public int menuCursor;
	public int selectionIndex = 0;
	public Image textureImage;

	public int chapterIndex = 0;

	private static String[] stringTable;

	/**
	 * Colours each palette entry from its item's state, then repaints the entries for the current
	 * slots. The last index, 6, replaces every slot colour whenever frame is odd, so calls that
	 * alternate the frame's parity make those entries alternate.
	 */
	private void createMapImage(int frame) {
		try {
			int[] colors = { 4471941, 15127912, 12885504, 9069568, 3156032, 14945061, 0 };

			int step;
			byte color;
			if (mapData == null) mapData = readResource("/effects.png");
			// palette colours start past the PLTE tag and its first entry
			int chunkType = 0;

			// chunkType ends up seven bytes past the last PLTE tag found, so chunkType - 11 is
			// that chunk's length field, which fixChunkCrc expects.
			for (int i = 0; i < (mapData.length); i++)
				if (mapData[i] == 80 && mapData[i + 1] == 76 && mapData[i + 2] == 84 && mapData[i + 3] == 69)
					chunkType = i + 4 + 3;

			int pos = chunkType;

			// Item ids are 1-based, so item i + 1 owns palette entry i. Each colour's high, middle
			// and low bytes are written in that order.
			for (int i = 0; i < 118; i++) {
				step = getItemState(i + 1);
				if ((step == 4) && (getCategory(i + 1) == 2))
					step = 6;
				color = (byte) (colors[step] >> 16 & 0xFF);
				final byte blue = (byte) (colors[step] >> 8 & 0xFF);
				final byte green = (byte) (colors[step] & 0xFF);
				mapData[pos++] = color;
				mapData[pos++] = blue;
				mapData[pos++] = green;
			}

			// Slot overrides run after the base pass so they win. An active slot paints its bonus
			// id instead of its item id.
			for (int i = 0; i < slotCount; i++) {
				step = getItemState(itemIds[i]);
				if (cursorRow[0] == i)
					step = 5;
				final int id;
				if (itemActive[i]) {
					id = bonusIds[i] - 1;
					step = 5;
				} else {
					id = itemIds[i] - 1;
				}
				if (frame % 2 == 1)
					step = 6;
				color = (byte) (colors[step] >> 16 & 0xFF);

				final byte blue = (byte) (colors[step] >> 8 & 0xFF);
				final byte green = (byte) (colors[step] & 0xFF);
				mapData[chunkType + id * 3] = color;
				mapData[chunkType + id * 3 + 1] = blue;
				mapData[chunkType + id * 3 + 2] = green;
			}
			fixChunkCrc(mapData, chunkType - 8 - 3);
			textureImage = Image.createImage(mapData, 0, mapData.length);
		} catch (Exception e) {
			logError("CreateMissonMapPlt: " + e);
		}
	}

	/**
	 * Checks a value against keyId's rule, and every keyId not listed allows all values. For
	 * example, keyId 3 with isRight accepts only value 2, so value 1 returns false. keyId 8
	 * rejects 6 and 7 whatever isRight is.
	 */
	public boolean isKeyAllowed(final int keyId, final int value, final boolean isRight) {
		switch (keyId) {
			case 1:
				if (isRight && value != 50)
					return false;
				if (value == 5)
					return false;
				break;
			case 2:
				if (isRight && value != 51)
					return false;
				if (value == 5)
					return false;
				break;
			case 3:
				if (isRight && value != 2)
					return false;
				break;
			case 4:
				if (isRight && value != 1)
					return false;
				break;
			case 5:
				if (isRight && value != 0)
					return false;
				break;
			case 6:
				if (isRight && value == 50)
					return false;
				if (value == 5 || value == 6 || value == 7)
					return false;
				break;
			case 7:
				if (isRight && value == 50)
					return false;
				if (value == 5)
					return false;
				break;
			case 8:
				if (value == 6 || value == 7)
					return false;
				break;
			case 9:
				if (isRight && value != 51)
					return false;
				if (value == 5 || value == 6 || value == 7)
					return false;
				break;
			case 10:
				if (isRight && value != 50)
					return false;
				if (value == 5 || value == 6 || value == 7)
					return false;
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Fills keySequence from briefingRow for up to three entries. resolveAction always gets the
	 * same level, so any change between iterations comes from the setItem calls. It stops on a
	 * negative action, stops on 39 unless it is the first row, and stops after storing 36 or 37.
	 */
	public void readKeySequence() {
		for (int i = 0; i < keySequence.length; i++) {
			final int action = resolveAction(renderer.level);

			if (!((action < 0) || ((action == 39) && (briefingRow != 0)))) {
				keySequence[briefingRow] = action;
			} else
				break;

			if (((action >= 8) && (action <= 16)) || (action == 38))
				gameData.setItem(action);
			else if ((action == 46) || (action == 47) || (action == 39))
				gameData.setItem(action);
			else
				gameData.setItem(action);

			briefingRow++;

			if ((action == 36) || (action == 37))
				break;
		}
	}

	public void clearAllKeys() {
		for (int i = 0; i <= 47; i++)
			gameData.setItem(i);
	}

	/**
	 * Writes 4 into save bytes 103 to 221, which is 119 entries, before storing the two defaults
	 * and the item flag.
	 */
	public void setupDefaultKeys() {
		for (int i = 103; i < 222; i++)
			gameData.saveBuffer[i] = 4;
		gameData.writeInt2(329, 10);
		gameData.writeInt2(325, 90);
		gameData.setItem(38);
	}

	/**
	 * Tries candidates in a fixed priority: the keyMap entry, then 36, 37, 46, 47 and finally 39.
	 * A candidate is taken only if isUnlocked passes. keyMap has 19 entries, so the lookup covers
	 * keys 100 to 118.
	 */
	public int resolveAction(final int key) {
		int action = -1;

		final int[] keyMap = { 2, 14, 40, 0, 38, 8, 1, 13, 41, 11, 9, 3, 12, 15, 10, 1, 16, 45, 4 };

		if (isSpecialId(key)) {
			if (key >= 100 && isUnlocked(keyMap[key - 100])) {
				action = keyMap[key - 100];
			}
			if ((action == -1) && isUnlocked(36))
				if (GameData.animFrames[renderer.stageIndex][0] == 6)
					action = 36;

			if ((action == -1) && isUnlocked(37))
				if (GameData.animFrames[renderer.stageIndex][0] == 7)
					action = 37;

			// Counts save bytes 203 to 221 that are at least 2. For example, three such bytes give
			// 46, while 47 needs all 19.
			if ((action == -1) && isUnlocked(46)) {
				int count = 0;
				for (int j = 100; j <= 118; j++)
					if (gameData.saveBuffer[103 + j] >= 2)
						count++;
				if (count >= 3)
					action = 46;
			}

			if ((action == -1) && isUnlocked(47)) {
				int count = 0;
				for (int j = 100; j <= 118; j++)
					if (gameData.saveBuffer[103 + j] >= 2)
						count++;
				if (count >= 19)
					action = 47;
			}

			if ((action == -1) && !busy && isUnlocked(39))
				action = 39;
		}

		if (action < 0)
			return -1;

		return action;
	}

	/**
	 * Returns true exactly when gameData does not report the id through hasItem.
	 */
	public boolean isUnlocked(final int id) {
		if (!gameData.hasItem(id))
			return true;
		else
			return false;
	}

	/**
	 * A press of the 0x20000 bit takes precedence over 0x40000. Either one records the target in
	 * mainScreen, sets nextScreen to 98 and restarts step and animFrame. Target 99 quits.
	 */
	public void onMenuSelect(final int start, final int end) {
		if ((start >= 0) && ((keyPressed & 0x20000) != 0)) {
			nextScreen = 98;
			mainScreen = start;
			step = (animFrame = 0);

			if (start == 200) {
				cursorRow[0] = 1;
				setMessage(0, gameData.allText[317]);
				setMessage(1, "");
			}

			if (start == 99) {
				BioMain.instance.quit();
			}
		} else if ((end >= 0) && ((keyPressed & 0x40000) != 0)) {
			nextScreen = 98;
			mainScreen = end;
			step = (animFrame = 0);

			if (end == 99) {
				BioMain.instance.quit();
			}
		}
	}

	public void releaseResources() {
		previewImage = null;
		gameData.resetAll();
		if (images != null) {
			for (int i = 0; i < images.length; i++)
				images[i] = null;

			images = null;
		}
		gameData.clearMessages();
		renderer.dataBuffer = null;
		renderer.bitmapB = null;
		System.gc();
	}

	/**
	 * Returns true if there are no matching entries, and false as soon as one action mapped to
	 * mission lacks its resource file.
	 */
	public boolean isMissionDone(final int mission) {
		for (int j = 0; j < gameData.actionIds.length; j++)
			if ((gameData.actionIds[j] == mission) && !gameData.resourceExists(gameData.getFileName(j)))
				return false;

		return true;
	}

	private long frameDelayMs = frameTicks;
	private long lastSecondMark = 0L;
	private long nowMillis = 0L;
	private long frameTicks2 = 2L;
	private long frameStartMs = 0L;
	private long lastFps = 20L;

	/**
	 * frameStartMs first holds the previous frame's end time and is turned into the elapsed time
	 * here. For example, a 50 ms delay with 30 ms elapsed sleeps 20 ms, while an overrun still
	 * sleeps 2 ms. Once per second it moves frameTicks2 into lastFps and sets renderer.hasKey. If
	 * the clock runs backwards, the mark is reset.
	 */
	private void throttleFrame() {
		nowMillis = System.currentTimeMillis();

		if ((nowMillis - lastSecondMark) >= 1000) {
			lastFps = frameTicks2;
			frameTicks2 = 0L;
			lastSecondMark = System.currentTimeMillis();
			renderer.hasKey = true;
		} else if ((nowMillis - lastSecondMark) < 0L) {
			lastSecondMark = nowMillis;
		}
		frameStartMs = nowMillis - frameStartMs;
		if (frameStartMs < frameDelayMs) {
			try {
				Thread.sleep(frameDelayMs - frameStartMs);
			} catch (final InterruptedException e) {
				logError("trouble in fps update");
			}
		} else {
			try {
				Thread.sleep(2);
			} catch (final InterruptedException e) {
				logError("trouble in fps update");
			}
		}
		frameStartMs = System.currentTimeMillis();
	}

	private void clearHooks() {
	}

	public void drawText(Graphics g, String text, int x, int y) {
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns the number of lines so callers can advance y by lines times renderer.lineHeight.
	 */
	public int drawWrappedText(Graphics g, String text, int x, int y, int width) {
		String[] lines = wrapText(text, width, renderer.font);
		for (int i = 0; i < lines.length; i++) {
			drawText(g, lines[i], x, y + i * renderer.lineHeight);
		}
		return lines.length;
	}

	public int drawTextLines(Graphics g, String text, int y, int width) {
		String[] lines = wrapText(text, width, renderer.font);
		for (int i = 0; i < lines.length; i++) {
			drawCenteredText(g, lines[i], y + i * renderer.lineHeight);
		}
		return lines.length;
	}

	public void drawCenteredText(Graphics g, String text, int y) {
		drawText(g, text, (getWidth() - renderer.font.stringWidth(text)) / 2, y);
	}

	/**
	 * Breaks at the last space once the text since lineStart reaches maxWidth, and always breaks
	 * at a newline. A newline whose line is already too wide emits two lines. The shared
	 * stringTable limits the result to 32 lines.
	 */
	public final String[] wrapText(final String s, final int maxWidth, final Font font) {
		int lastSpace = 0;
		int lineStart = 0;
		int count = 0;

		stringTable = new String[32];

		for (int i = 0; i < s.length(); i++) {
			if ((s.charAt(i) == ' ') || (s.charAt(i) == '\n')) {
				if (s.charAt(i) == '\n') {
					if (font.stringWidth(s.substring(lineStart, i)) >= maxWidth) {
						stringTable[count++] = s.substring(lineStart, lastSpace);
						lineStart = lastSpace + 1;
					}
					stringTable[count++] = s.substring(lineStart, i);
					lineStart = i + 1;
					lastSpace = i;
				} else if (font.stringWidth(s.substring(lineStart, i)) >= maxWidth) {
					stringTable[count++] = s.substring(lineStart, lastSpace);
					lineStart = lastSpace + 1;
					lastSpace = i;
				} else {
					lastSpace = i;
				}
			}
		}
		// This final width test leaves out the last character before deciding whether to split at
		// the last space.
		if (font.stringWidth(s.substring(lineStart, s.length() - 1)) >= maxWidth) {
			stringTable[count++] = s.substring(lineStart, lastSpace);
			lineStart = lastSpace + 1;
		}
		stringTable[count++] = s.substring(lineStart);

		final String[] result = new String[count];
		System.arraycopy(stringTable, 0, result, 0, result.length);
		return result;
	}

	/**
	 * briefingScroll carries the current raw key bits. keyPressed keeps only the bits that were
	 * not held before. For example, a held 0x20000 and a current 0x60000 give keyPressed 0x40000.
	 */
	public void updateKeyState() {
		keyPressed = (briefingScroll & (briefingScroll ^ keyHeld));
		prevKeyState = keyHeld;
		keyHeld = briefingScroll;
	}

	/**
	 * Vibrates for 40 ms, or passes 0 to stop. Any failure from the display is ignored.
	 */
	public void setVibration(boolean on) {
		try {
			if (on != false) {
				Display.getDisplay(BioMain.instance).vibrate(40);
			} else {
				Display.getDisplay(BioMain.instance).vibrate(0);
			}
		} catch (Exception e) {
		}
	}

	public void logError(String msg) {
	}

	private void drawMenu(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		int y;
		for (int i = 0; i < 5; i++) {
			// Spaces the five entries by a sixth of the height. For example, a height of 240 puts
			// them at y 32, 72, 112, 152 and 192, and the chapterIndex entry uses style 0.
			y = (getHeight() / 6) * (i + 1) - 8;
			renderer.drawTextCentered(g, gameData.languages[i].toUpperCase(), y, (chapterIndex == i) ? 0 : 1);
		}
	}

	/**
	 * Reads the whole stream in one read sized by available(). It returns null if opening or
	 * reading fails.
	 */
	public byte[] readResource(String path) {
		byte[] data = null;
		try {
			DataInputStream is = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
			data = new byte[is.available()];
			is.read(data);
		} catch (Exception e) {
			logError("getImageAsBytes: " + e);
		}
		return (data);
	}


	public byte[] mapData = null;

	/**
	 * Rounds the stored length down to whole three-byte entries. It computes the CRC over the type
	 * and data, then writes it right after the data. For example, a length of 354 hashes position
	 * + 4 up to position + 362 and stores the CRC at position + 362.
	 */
	public void fixChunkCrc(byte[] pngBuff, int position) {
		byte[] size = new byte[4];
		for (int q = 0; q < 4; q++)
			size[q] = pngBuff[position + q];
		int chunkSize = readBigEndianInt(size);
		chunkSize /= 3;
		byte[] crc = computeCrcBytes(pngBuff, position + 4, position + 8 + chunkSize * 3);
		for (int q = 0; q < 4; q++)
			pngBuff[position + 8 + chunkSize * 3 + q] = crc[q];
	}
	public long[] crcTable = new long[256];
	public boolean crcTableReady = false;

	/**
	 * Builds the standard reflected CRC-32 table from polynomial 0xEDB88320, one entry per byte
	 * value.
	 */
	private void initCrcTable() {
		for (int n = 0; n < 256; ++n) {
			long c = (long) n;
			for (int k = 0; k < 8; ++k) {
				if ((c & 1L) != 0L) {
					c = (0xEDB88320L ^ (c >> 1));
				} else {
					c = c >> 1;
				}
			}
			this.crcTable[n] = c;
		}
		this.crcTableReady = true;
	}

	/**
	 * len is an exclusive end index, not a count. The table is built lazily on first use.
	 */
	private long updateCrc(long crc, byte[] buf, int offset, int len) {
		long c = crc;
		if (!this.crcTableReady) {
			initCrcTable();
		}
		for (int n = offset; n < len; ++n) {
			c = this.crcTable[(int) ((c ^ buf[n]) & 0xFFL)] ^ (c >> 8);
		}
		return c;
	}

	/**
	 * Starts from all ones and inverts the result at the end, as PNG CRC-32 requires, then returns
	 * the four bytes most significant first.
	 */
	private byte[] computeCrcBytes(byte[] pngBuff, int offset, int len) {
		long c = 0xFFFFFFFFL;
		c = updateCrc(c, pngBuff, offset, len);
		c ^= 0xFFFFFFFFL;
		byte[] crc = new byte[4];
		crc[3] = (byte) (c);
		crc[2] = (byte) (c >> 8);
		crc[1] = (byte) (c >> 16);
		crc[0] = (byte) (c >> 24);
		return crc;
	}

	/**
	 * Decodes the four bytes as a big-endian int. It returns 0 if the stream throws, for example
	 * when fewer than four bytes are supplied.
	 */
	public int readBigEndianInt(byte[] b) {
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(b);
			DataInputStream di = new DataInputStream(bi);
			return di.readInt();
		} catch (IOException e) {
		}
		return 0;
	}
}
