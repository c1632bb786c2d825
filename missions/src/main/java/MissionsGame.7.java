import com.telrivia.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MissionsGame extends FullCn implements Runnable
{
	private MissionsMIDlet game;
	private int screenWidth;
	private int screenHeight;
	private int originX;
	private int originY;
	private long lastFrameTime;
	public String[] lines;			//inits to null
	public byte level = 2;
	private boolean active = true;
	private boolean dirty;
	private Image background;
	private Image backgroundImage;
	private Image[] frames;
	private Image titleImage;
	private Image buttonImage;
	private Image endImage;
	public int[][] rooms;
	private int[] levelTerrain = {16, 16, 60, 60, 72, 0};
	private static final byte[][] levelEnemies = {{19, 2, 28, 28, 35, 11}, {19, 7, 28, 30, 27, 14}, {50, 32, 60, 51, 26, 41},
			{37, 24, 47, 41, 26, 33}, {59, 23, 69, 53, 26, 32}, {28, 15, 39, 48, 26, 31}};
	private boolean alarmActive;
	private boolean bossTriggered;
	private byte totalFrames = 15;
	public byte[] ammoPerWeapon = {8, 2, 30, 12};
	private static final byte[][] weaponDamage = {{34, 50, 16, 100, 50}, {34, 50, 16, 100, 50}, {20, 34, 16, 100, 50},
			{20, 34, 16, 100, 50}, {6, 12, 3, 25, 10}, {100, 100, 100, 100, 100}};
	private int difficulty;
	private int cursorIndex;
	public byte ammo2;
	public byte attackBonus;
	public byte defenseBonus;
	public byte hintUsed;
	private int energy;
	private byte doneFlags;
	private byte itemFlags;
	private byte damageMode;
	private boolean[] solvedFlags;
	private byte cursorPos;
	private byte lastLevel;
	private long messageTimer;
	private byte directionIndex;
	private byte layerIndex;
	private byte maxFrame;
	private boolean dirty2;
	private int bestScore;
	private static int enemyTotal;
	private static final byte[] order = {0, 0, 1, 1, 2, 3, 4, 9, 8, 7, 5, 6, 10};
	private int pendingAction;
	private byte[] sel = new byte[3];
	private boolean[] fresh = new boolean[3];
	private byte[] stageStatus;
	private static final String[] fontNames = {"title_font", "small", "small_sp"};
	public Image[] fonts;
	public String[] charSets;
	public Boolean[] flags;
	public byte[][] charWidths;
	public short[][] charOffsets;
	public String[] labels;
	public byte language = 0;
	public String[] languageNames;
	private SoundPlayer soundPlayer;
	private int delay;

	private boolean hasMarkedCell() {
		// Index 0 and entries from 52 up are not scanned.
		for (int i = 1; i < 52; i++)
			if (stageStatus[i] == 3) return true;
		return false;
	}

	private void markCell(byte pos) {
		stageStatus[pos] = 3;
		lastLevel = pos;
		byte startPos = triangularIndex(pos);
		sel[0] = startPos;
		sel[1] = (byte) (startPos + 1);
		sel[2] = (byte) (startPos + 2);
		fresh[0] = false;
		fresh[1] = false;
		fresh[2] = false;
		// Walking from 2 down to 0 leaves cursorPos on the lowest placeable cell of the three.
		for (int i = 2; i >= 0; i--) {
			if (canPlace(startPos + i)) {
				// Only untouched cells become 1 and count as fresh; higher statuses are kept, and
				// unplaceable cells are reset to 0.
				if (stageStatus[startPos + i] == 0) {
					fresh[i] = true;
					stageStatus[startPos + i] = 1;
				}
				cursorPos = (byte) (startPos + i);
			} else
				stageStatus[startPos + i] = 0;
		}
	}

	private void showHelp() {
		try {
			String text = labels[56] + " :" + "\n";
			int rzi = -1;
			// order has 13 entries, so cursorPos must be 37..49 here.
			switch (order[cursorPos - 37]) {
				case 0:
					// First visit sets the done bit and shows entry rzi; later visits only raise
					// defenseBonus and show message 107.
					if ((doneFlags & 1) != 0) {
						if (hasFlag((byte) 2)) {
							defenseBonus++;
							rzi = 107;
							pendingAction = 5;
						} else if (stageStatus[cursorPos] != 3) {
							setFlag((byte) 2);
							rzi = 101;
							pendingAction = 8;
						} else {
							defenseBonus++;
							rzi = 107;
							pendingAction = 5;
						}
					} else {
						doneFlags |= 1;
						rzi = 1;
						pendingAction = 1;
						cursorIndex = 1;
					}
					break;
				case 1:
					if ((doneFlags & 2) != 0) {
						defenseBonus++;
						rzi = 107;
						pendingAction = 5;
					} else {
						doneFlags |= 2;
						rzi = 2;
						pendingAction = 2;
						cursorIndex = 2;
					}
					break;
				case 2:
					if ((doneFlags & 8) != 0) {
						defenseBonus++;
						rzi = 107;
						pendingAction = 5;
					} else {
						doneFlags |= 8;
						rzi = 105;
						pendingAction = 12;
					}
					break;
				case 3:
					if ((doneFlags & 0x10) != 0) {
						defenseBonus++;
						rzi = 107;
						pendingAction = 5;
					} else {
						doneFlags |= 0x10;
						rzi = 106;
						pendingAction = 11;
					}
					break;
				case 4:
					if ((doneFlags & 4) != 0) {
						defenseBonus++;
						rzi = 107;
						pendingAction = 5;
					} else {
						doneFlags |= 4;
						rzi = 3;
						pendingAction = 3;
						cursorIndex = 3;
					}
					break;
				case 5:
					defenseBonus++;
					rzi = 107;
					pendingAction = 5;
					break;
				case 6:
					if (hasFlag((byte) 16)) {
						defenseBonus++;
						rzi = 107;
						pendingAction = 5;
					} else {
						setFlag((byte) 16);
						rzi = 104;
						pendingAction = 13;
					}
					break;
				case 7:
					if (hasFlag((byte) 4)) {
						defenseBonus++;
						rzi = 107;
						pendingAction = 5;
					} else {
						setFlag((byte) 4);
						rzi = 102;
						pendingAction = 9;
					}
					break;
				case 8:
					if (hasFlag((byte) 8)) {
						defenseBonus++;
						rzi = 107;
						pendingAction = 5;
					} else {
						setFlag((byte) 8);
						rzi = 103;
						pendingAction = 10;
					}
					break;
				case 9:
					if (hasFlag((byte) 1)) {
						defenseBonus++;
						rzi = 107;
						pendingAction = 5;
					} else {
						setFlag((byte) 1);
						rzi = 100;
						pendingAction = 7;
					}
					break;
				default:
					break;
			}
			// rzi 100 and up use two parallel label blocks 17 apart; lower values use the
			// four-entry blocks from 93.
			if (rzi >= 100) {
				text += labels[109 + (rzi - 100)] + "\n\n" + labels[126 + (rzi - 100)];
			} else if (rzi != -1) {
				text += labels[93 + rzi] + "\n" + labels[97 + rzi] + "\n" + labels[101 + rzi] + "\n\n" + labels[57] + "\n" + labels[105 + rzi];
			}
			lines = wrapText(text, 154, 1);
		} catch (Exception exception45) {
		}
	}

	private void updateChecks() {
		// Entry 0 is always shown as solved; the rest mirror the saved flag bytes.
		solvedFlags[0] = true;
		solvedFlags[1] = (doneFlags & 1) != 0;
		solvedFlags[2] = (doneFlags & 2) != 0;
		solvedFlags[3] = (doneFlags & 4) != 0;
		solvedFlags[4] = attackBonus != 0;
		solvedFlags[5] = defenseBonus != 0;
		solvedFlags[6] = hintUsed != 0;
		solvedFlags[7] = hasFlag((byte) 1);
		solvedFlags[8] = hasFlag((byte) 2);
		solvedFlags[9] = hasFlag((byte) 4);
		solvedFlags[10] = hasFlag((byte) 8);
		solvedFlags[11] = (doneFlags & 0x10) != 0;
		solvedFlags[12] = (doneFlags & 8) != 0;
		solvedFlags[13] = hasFlag((byte) 16);
	}

	private boolean canPlace(int index) {
		if (costTable[index] == 0)
			return true;
		// Every bit in costTable[index] must already be set in doneFlags; cost 0 is always
		// placeable.
		return matchesMask(costTable[index], doneFlags);
	}

	// true when every bit set in sel is also set in diff
	public boolean matchesMask(byte sel, byte diff) {
		int bitMask = 0x800000;
		// Bits 7 down to 0 are tested; sel 0x05 passes with diff 0x07 and fails with 0x04.
		for (int loop = 1; loop <= 8; loop++) {
			int selectedClass = 1 << 8 - loop;
			boolean classSelected = (selectedClass & sel) != 0;
			boolean difficultyOk = (selectedClass & diff) != 0;
			if (classSelected) {
				if (!difficultyOk)
					return false;
			}
		}
		return true;
	}

	// 1 = mission won, 0 = mission lost, -1 = still running
	private int evaluate() {
		// Timer expiry is checked first, so a timed mission ends on rule 2 even if energy is also
		// gone.
		if (hasMissionRule(1) && messageTimer <= 0L) {
			if (hasMissionRule(2)) return 1;
			else return 0;
		}
		if (hasMissionRule(128) && layerIndex >= directionIndex) return 1;
		if (energy <= 0) {
			// Under rule 32 running out of energy does not lose the mission; rooms[2][1] is set to
			// 2 and checks go on.
			if (!hasMissionRule(32)) {
				soundPlayer.addSound((byte) 8, (byte) 0);
				return 0;
			}
			rooms[2][1] = 2;
		}

		if (!hasMissionRule(8)) {
			if (alarmActive) {
				bossTriggered = true;
				return 1;
			}
		}
		if (bestScore >= enemyTotal) {
			// With rule 8192 or 16384 reaching enemyTotal only wins once dirty2 is set.
			if ((hasMissionRule(8192)) || (hasMissionRule(16384))) {
				if (dirty2) return 1;
			}
			else return 1;
		}
		if (hasMissionRule(512)) if ((maxFrame == 0) && (ammo2 == 0)) return 0;
		if ((cursorPos == 49) && (dirty2)) return 1;
		return -1;
	}

	private void applyDamage(int damage) {
		if ((damageMode == 2) && (!hasMissionRule(32))) {
			// Integer third: 34 damage becomes 34 - 11 = 23.
			damage -= (damage / 3);
		}
		energy -= damage;
		if (energy < 0)
			energy = 0;
		// The cooldown starts only when idle, so hits during it do not extend it; tickCooldown
		// counts it down.
		if (delay == 0) delay = 5;
	}

	private void tickCooldown() {
		if (delay > 0)	delay--;
	}

	private void setFlag(byte flag) {itemFlags |= flag;}

	private boolean hasFlag(byte flag) {
		return (itemFlags & flag) != 0;
	}

	private void loadBackground(int index) {
		try {
			background = Image.createImage("/res/bg" +index+ ".png");
			// Background 3 also needs an overlay; a failed load keeps the previous images.
			if (index == 3)
				backgroundImage = Image.createImage("/res/bg_ov.png");
		} catch (Exception exception38) {}
	}

	private void loadEndScreen()
	{
		try {
			// The end image is loaded once and kept.
			if (endImage == null)
				endImage = Image.createImage("/res/end.png");
		} catch (Exception exception) {}
		lines = wrapText(labels[55], 154, 1);
	}

	private final void loadTextTable(String[] out, String path, int start, int stride) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(((Object) this).getClass()
				.getResourceAsStream("/" + path));
			for (int i = 0; i < start; i++)
				in.readUTF();
			// The file holds start header entries, then stride entries per language.
			for (int i = 0; i < stride * language; i++)
				in.readUTF();
			for (int i = 0; i < stride; i++)
				out[i] = in.readUTF();
		} catch (Exception exception) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception exception1) {
				}
			}
		}
	}

	public final void loadLanguages() {
		DataInputStream in = null;
		languageNames = new String[5];
		try {
			in = new DataInputStream(((Object) this).getClass().getResourceAsStream("/all.txt"));
			// all.txt starts with five language names; Spanish and French get fixed accented
			// spellings, the rest are only upper-cased.
			for (int i = 0; i < 5; i++) {
				languageNames[i] = in.readUTF();
				if (languageNames[i].startsWith("Es"))
					languageNames[i] = "ESPA\u00d1OL";
				else if (languageNames[i].startsWith("Fr"))
					languageNames[i] = "FRAN\u00c7AIS";
				else
					languageNames[i] = languageNames[i].toUpperCase();
			}
		} catch (Exception exception) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception exception1) {
				}
			}
		}
	}

	private String[] loadStory(int room) {
		String[] room_story = new String[3];
		DataInputStream in = null;
		try {
			in = new DataInputStream(((Object) this).getClass().getResourceAsStream("/story.txt"));
			// Skip the 5 header entries and the sections of the other languages
			for (int i = 0; i < 5; i++) in.readUTF();
			// Each language has 106 entries after the 5 header entries, so language must match the
			// order of those names.
			for (int i = 0; i < 106 * language; i++) in.readUTF();
			int weaponIndex = -1;
			// Each language section holds 52 titles, then 52 descriptions, then hints from 104;
			// room must be 0..51.
			for (int section = 0; section < 106; section++) {
				if (section == room) room_story[0] = in.readUTF();           // room title, followed by "#" and hint number
				else if (section == 52 + room) {          // room description
					room_story[1] = in.readUTF();
					int markerPos = room_story[0].indexOf("#");
					// A title without "#" ends the read with no hint, and showStory then leaves
					// the hint block out.
					if (markerPos == -1) break;
					// The number after "#" in the title picks hint 104 + n, so the title must be
					// parsed before the hint section is reached.
					weaponIndex = Integer.parseInt(room_story[0].substring(markerPos + 1, room_story[0].length()));
					room_story[0] = room_story[0].substring(0, markerPos);
				} else if (section == 104 + weaponIndex) {          // hint
					room_story[2] = in.readUTF();
					break;
				} else in.readUTF(); // skip other entries
			}
		} catch (Throwable exception) {
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception exception1) {}
			}
		}
		return room_story;
	}

	private void showStory(int room) {
		try {
			String[] roomData = loadStory(room);
			lines = wrapText(
				"..." + roomData[0] + "\n\n"
				+ labels[52]
				+ "\n" + roomData[1]
				+ (roomData[2] == null ? "" : ("\n\n" + labels[
							54] + "\n" + roomData[2]))
				+ "\n\n" + labels[53]
				+ "\n" + labels[93 + (cursorPos == 1 ? cursorIndex : directionTable[room][2])]
				+ "\n" + labels[97 + (cursorPos == 1 ? cursorIndex : directionTable[room][2])]
				+ "\n\n" + labels[57] +
				"\n" + labels[105 + (cursorPos == 1 ? cursorIndex : directionTable[room][2])], 154, 1);
		} catch (Exception exception39) { }
	}

	public boolean loadState() {
		RecordStore rs = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore("re2d", true);
			if (rs.getNumRecords() != 0) {
				byte[] data = rs.getRecord(1);
				dis = new DataInputStream(new ByteArrayInputStream(data));
				// Fields must be read in the same order and widths that saveState writes them.
				language = dis.readByte();
				level = dis.readByte();
				active = dis.readBoolean();
				doneFlags = dis.readByte();
				itemFlags = dis.readByte();
				attackBonus = dis.readByte();
				hintUsed = dis.readByte();
				defenseBonus = dis.readByte();
				lastLevel = dis.readByte();
				// stageStatus must already be allocated at its saved length, since read fills
				// exactly the array.
				dis.read(stageStatus);
				return true;
			} else
				return false;
		} catch (Exception exception42) {
			return false;
		} finally {
			try {
				if (dis != null)
					dis.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception arecordstoreexception) {}
		}
	}

	public void saveState() {
		RecordStore rs = null;
		DataOutputStream dos = null;
		try {
			// The store is deleted first so the new record is always id 1, which loadState and
			// loadHighScore read.
			RecordStore.deleteRecordStore("re2d");
		} catch (Exception exception27) {
		}
		try {
			rs = RecordStore.openRecordStore("re2d", true);
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			dos = new DataOutputStream(arrayOutputStream);
			dos.writeByte(language);
			dos.writeByte(level);
			dos.writeBoolean(active);
			dos.writeByte(doneFlags);
			dos.writeByte(itemFlags);
			dos.writeByte(attackBonus);
			dos.writeByte(hintUsed);
			dos.writeByte(defenseBonus);
			dos.writeByte(lastLevel);
			dos.write(stageStatus);
			byte[] data = arrayOutputStream.toByteArray();
			rs.addRecord(data, 0, data.length);
		} catch (Exception exception30) {
		} finally {
			try {
				if (dos != null)
					dos.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception arecordstoreexception) {}
		}
	}

	private void resetGame() {
		doneFlags = 0;
		itemFlags = 0;
		attackBonus = 0;
		hintUsed = 0;
		defenseBonus = 0;
		lastLevel = 0;
		difficulty = 0;
		cursorIndex = 0;
		resetLevelStatus();
		dirty = false;
		saveState();
		cursorPos = 1;
		sel[0] = 1;
		// -1 marks slots 1 and 2 as holding no cell.
		sel[1] = -1;
		sel[2] = -1;
	}

	public int loadHighScore() {
		RecordStore rs = null;
		int data = 0;
		try {
			rs = RecordStore.openRecordStore("lg", true);
			if (rs.getNumRecords() != 0) {
				byte[] arrayOfByte = rs.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
				data = dis.readInt();
				dis.close();
			}
		} catch (Exception exception44) {
			// An empty store or a read error both yield 0.
			return 0;
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception arecordstoreexception) {}
		}
		return data;
	}

	public void saveHighScore(int score) {
		RecordStore rs = null;
		try {
			RecordStore.deleteRecordStore("lg");
		} catch (Exception exception39) {
		}
		try {
			rs = RecordStore.openRecordStore("lg", true);
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			new DataOutputStream(arrayOutputStream).writeInt(score);
			byte[] data = arrayOutputStream.toByteArray();
			rs.addRecord(data, 0, data.length);
		} catch (Exception exception43) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception arecordstoreexception) {}
		}
	}

	private void loadFonts() {
		try {
			fonts = new Image[6];
			charSets = new String[3];
			flags = new Boolean[3];
			charWidths = new byte[3][];
			charOffsets = new short[3][];
			fonts[0] = Image.createImage("/res/" +fontNames[0]+ ".png");
			fonts[1] = Image.createImage("/res/" +fontNames[1]+ ".png");
			fonts[2] = Image.createImage("/res/" +fontNames[2]+ ".png");
			fonts[3] = makeFontImage(0, 0, 70);
			fonts[4] = makeFontImage(1, 0x969696, 0);
			fonts[5] = makeFontImage(2,
					0x969696, 0);
			loadFontMetrics(0);
			loadFontMetrics(1);
			loadFontMetrics(2);
		} catch (Exception exception)
		{ }

	}

	private void rebuildFontsWithColor(int color) {
		// fonts[5] is released and collected before rebuilding so two copies are not held at once.
		fonts[5] = null;
		System.gc();
		fonts[4] = makeFontImage(1, color, 0);
		fonts[5] = makeFontImage(2, color, 0);
	}

	private void loadFontMetrics(int index) {
		try {
			InputStream is = ((Object) this).getClass()
					.getResourceAsStream(
							("/res/" + fontNames[index])
									+ ".bmf");
			DataInputStream dis = new DataInputStream(is);
			flags[index] = new Boolean(dis
					.readBoolean());
			charSets[index] = dis.readUTF();
			int len = charSets[index].length();
			charWidths[index] = new byte[len];
			charOffsets[index] = new short[len];
			short offset = 0;
			for (int i = 0; i < len; i++) {
				charWidths[index][i] = dis
						.readByte();
				charOffsets[index][i] = offset;
				// Offsets are running sums of widths, i.e. each glyph's x in the strip; widths 3,
				// 5, 4 give offsets 0, 3, 8.
				offset += charWidths[index][i];
			}
			try {
				dis.close();
			}
			catch (IOException ioexception) {
			}
		} catch (Exception exception) { }
	}

	private boolean isSeparator(char ch) {
		// Accented letters, space and punctuation all count as separators here.
		if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') return false;
		else	return true;
	}

	private int measureText(String str, int fontGroup) {
		int w = 0;
		int spaceWidth = 4; // width of ' ' and non-breaking space
		try {
			for (int i = 0; i < str.length(); i++) {
				char ch = str.charAt(i);
				if (ch == ' ' || ch == '\u00A0')
					w += spaceWidth;
				else if (isSeparator(ch)
					&& fontGroup != 0) // non-alphanumerics come from the next font
						w += charWidths[fontGroup + 1][charSets[fontGroup + 1].indexOf(ch)] + 1;
				else w += charWidths[fontGroup][charSets[fontGroup].indexOf(ch)] + 1;
			}
			// Each glyph adds its width plus a 1 px gap and the last gap is removed; glyphs 5 and
			// 6 wide give 12. An empty string gives -1.
			w--;
		} catch (Exception exception1) { }
		return w;
	}

	private void drawAligned(Graphics g, String str, int x, int y, int w, int alignment, int fontGroup, int font) {
		int xPos = 0;
		int tempFontGroup = 0;
		try {
			if (alignment == 1 || alignment == 8) {// centered or right aligned
				int strWidth = measureText(str, fontGroup);
				// Centring ignores x and uses w only; right alignment treats x as a right margin,
				// so w 176, text 40, x 2 draws at 134.
				if (alignment == 1)	x = w / 2 - strWidth / 2;
				else if (alignment == 8) x = w - strWidth - x;
			}
			int fg = fontGroup;
			int ch = ' ';
			for (int i = 0; i < str.length(); i++) {
				ch = str.charAt(i);
				tempFontGroup = fontGroup;
				// Group 0 draws every character itself; groups 1 and 2 take non-alphanumerics from
				// the next set.
				if (isSeparator((char) ch) && fontGroup != 0) tempFontGroup++; // non-alphanumerics come from the next font
				int charIndex = charSets[tempFontGroup].indexOf((char) ch);
				if (ch == ' ') {
					xPos += 4;
				}
				else if (charIndex >= 0) {
					g.drawRegion(
							fonts[tempFontGroup + font],
							charOffsets[tempFontGroup][charIndex],
							0,
							charWidths[tempFontGroup][charIndex],
							fonts[tempFontGroup + font].getHeight(),
							0, x + xPos, y, Graphics.TOP | Graphics.LEFT );
					xPos += charWidths[tempFontGroup][charIndex] + 1;
				}
			}
		} catch (Exception exception30) {
		}
	}

	// Recolours a font PNG by patching its palette, then rebuilds the image
	private Image makeFontImage(int i, int color, int bg) {
		Image dst = null;
		try {
			byte[] buf = readResource("/res/"
					+ fontNames[i] + ".png");
			int headerLen = 0;
			for (int j = 0; j < buf.length; j++) {
				// The scan keeps the last "PLTE" match and skips its tag plus the 3-byte first
				// palette entry, so headerLen lands on the red byte of palette entry 1.
				if (buf[j] == 80 && buf[j + 1] == 76 && buf[j + 2] == 84 && buf[j + 3] == 69)	headerLen = j + 4 + 0x03; // second palette entry after the "PLTE" tag
			}
			if (bg == 0) {
				// With bg 0, palette entry 1 is overwritten with the RGB of color; 0x969696 gives
				// 150, 150, 150.
				buf[headerLen] = (byte) (color >> 16 & 0xff);
				buf[headerLen + 1] = (byte) (color >> 8 & 0xff);
				buf[headerLen + 2] = (byte) (color & 0xff);
			} else {
				// headerLen - 11 is the 4-byte chunk length stored just before "PLTE"; the first
				// entry is skipped, so palLen - 3 bytes are darkened.
				int palLen = readIntAt(buf, headerLen - 8 - 3);
				for (int k = headerLen; k < headerLen + (palLen - 3); k++) {
					byte vbyte = buf[k];
					byte cbyte;
					// Bytes 0..127 lose bg and clamp at 0; with bg 70, 100 becomes 30 and 50
					// becomes 0.
					if (vbyte > 0) {
						cbyte = (byte) (vbyte - bg);
						if (cbyte < 0) cbyte = 0;
					}
					else {
						cbyte = (byte) (vbyte - bg);
						if (cbyte < -128) cbyte += 256;
					}
					buf[k] = (byte) cbyte;
				}
			}
			// PNG decoders check each chunk's CRC, so it is recomputed over the patched palette
			// chunk before decoding.
			patchCrc(buf, headerLen - 8 - 3);
			dst = Image.createImage(buf, 0, buf.length);
		} catch (Exception exception) {
		}
		return dst;
	}
}
