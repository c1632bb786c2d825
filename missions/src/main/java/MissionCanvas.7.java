import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MissionCanvas extends Canvas implements Runnable {
    private MissionsMIDlet midlet;
    private int screenWidth;
    private int screenHeight;
    private int frameCounter;
    private int frameCounter2;
    private int tickCount;
    private long lastTick;
    public int[][] units;
    public  String[] wrappedLines;
    public byte difficulty = 2;
    private boolean soundOn = true;
    private boolean dirty;
    private Image background;
    private Image backgroundOverlay;
    private Image panelImage;
    private Image iconImage;
    private Image endImage;
    private int[] panelMetrics = {16, 16, 60, 60, 72, 0};
    private static final byte[][] spriteRects = {{25, 2, 39, 38, 35, 14}, {25, 8, 39, 40, 27, 19}, {67, 30, 82, 56, 26, 41},
            {49, 23, 64, 46, 26, 35}, {79, 29, 93, 71, 26, 42}, {28, 15, 55, 62, 26, 36}};
    private boolean atExit;
    private boolean exitedLevel;
    private byte selection;
    public byte[] marginValues = {8, 2, 30, 12};
    private static final byte[][] statTable = {{34, 50, 16, 100, 50}, {34, 50, 16, 100, 50}, {20, 34, 16, 100, 50},
            {20, 34, 16, 100, 50}, {6, 12, 3, 25, 10}, {100, 100, 100, 100, 100}};
    private int cursorX2;
    private int choice;
    public byte reserveRounds;
    public byte ammoCount;
    public byte failCount;
    public byte bombs;
    private int health;
    private byte aiState;
    private byte aiTarget;
    private byte armorType;
    private boolean[] unlockedItems;
    private byte currentStage;
    private byte attackRange;
    private long timeLeft;
    private byte killTarget;
    private byte killCount;
    private byte loadedRounds;
    private boolean objectiveDone;
    private int progress;
    private static int progressGoal;
    // maps a pickup stage (from 37 on) to the kind of item it holds
    private static final byte[] pickupKinds = {0, 0, 1, 1, 2, 3, 4, 9, 8, 7, 5, 6, 10};
    private int pickupType;
    private byte[] cursorCells = new byte[3];
    private byte[] cellTypes;

    // ============ showPickupMessage ============
    private void showPickupMessage() {
        // Each kind sets one bit in aiState or aiTarget the first time it is found. Finding the
        // same kind again increments failCount and shows message 107 instead. currentStage must
        // lie in 37..49, the range pickupKinds covers. Outside it the exception is swallowed and
        // wrappedLines keeps its old text.
        try {
            String text = this.strings[56] + " :" + "\n";
            int message = -1;
            switch (pickupKinds[this.currentStage - 37]) {
                case 0:
                    if ((1 & this.aiState) != 0) {
                        if (hasTargetFlag((byte) 2)) {
                            this.failCount++;
                            message = 107;
                            // pickupType values match the unlockedItems slots filled in
                            // refreshUnlockedItems, e.g. 5 is the failCount slot.
                            this.pickupType = 5;
                            break;
                        }
                        // A second kind-0 pickup grants target flag 2, unless this stage's cell
                        // type is 3.
                        if (this.cellTypes[this.currentStage] != 3) {
                            setTargetFlag((byte) 2);
                            message = 101;
                            this.pickupType = 8;
                            break;
                        }
                        this.failCount++;
                        message = 107;
                        this.pickupType = 5;
                        break;
                    }
                    this.aiState |= 1;
                    message = 1;
                    this.pickupType = 1;
                    // choice records which of items 1 to 3 was taken. showStoryPage uses it while
                    // currentStage is 1.
                    this.choice = 1;
                    break;
                case 1:
                    if ((2 & this.aiState) != 0) {
                        this.failCount++;
                        message = 107;
                        this.pickupType = 5;
                        break;
                    }
                    this.aiState |= 2;
                    message = 2;
                    this.pickupType = 2;
                    this.choice = 2;
                    break;
                case 2:
                    if ((8 & this.aiState) != 0) {
                        this.failCount++;
                        message = 107;
                        this.pickupType = 5;
                        break;
                    }
                    this.aiState |= 8;
                    message = 105;
                    this.pickupType = 12;
                    break;
                case 3:
                    if ((0x10 & this.aiState) != 0) {
                        this.failCount++;
                        message = 107;
                        this.pickupType = 5;
                        break;
                    }
                    this.aiState |= 0x10;
                    message = 106;
                    this.pickupType = 11;
                    break;
                case 4:
                    if ((4 & this.aiState) != 0) {
                        this.failCount++;
                        message = 107;
                        this.pickupType = 5;
                        break;
                    }
                    this.aiState |= 4;
                    message = 3;
                    this.pickupType = 3;
                    this.choice = 3;
                    break;
                case 5:
                    // Kind 5 has no first-time grant and is counted as a repeat.
                    this.failCount++;
                    message = 107;
                    this.pickupType = 5;
                    break;
                case 6:
                    if (hasTargetFlag((byte) 16)) {
                        this.failCount++;
                        message = 107;
                        this.pickupType = 5;
                        break;
                    }
                    setTargetFlag((byte) 16);
                    message = 104;
                    this.pickupType = 13;
                    break;
                case 7:
                    if (hasTargetFlag((byte) 4)) {
                        this.failCount++;
                        message = 107;
                        this.pickupType = 5;
                        break;
                    }
                    setTargetFlag((byte) 4);
                    message = 102;
                    this.pickupType = 9;
                    break;
                case 8:
                    if (hasTargetFlag((byte) 8)) {
                        this.failCount++;
                        message = 107;
                        this.pickupType = 5;
                        break;
                    }
                    setTargetFlag((byte) 8);
                    message = 103;
                    this.pickupType = 10;
                    break;
                case 9:
                    if (hasTargetFlag((byte) 1)) {
                        this.failCount++;
                        message = 107;
                        this.pickupType = 5;
                        break;
                    }
                    setTargetFlag((byte) 1);
                    message = 100;
                    this.pickupType = 7;
                    break;
                default:
                    break;
            }
            // Messages from 100 read two strings, e.g. 107 reads strings[116] and strings[133].
            // Messages 1 to 3 read five, e.g. 2 reads 95, 99, 103, 57 and 107. Message -1 leaves
            // only the header line.
            if (message >= 100) {
                text = text + this.strings[109 + (message - 100)] + "\n\n"
                    + this.strings[126 + (message - 100)];
            } else if (message != -1) {
                text = text + this.strings[93 + message] + "\n" + this.strings[97 + message] + "\n"
                    + this.strings[101 + message] + "\n\n" + this.strings[57] + "\n" + this.strings[105 + message];
            }
            this.wrappedLines = wrapText(text, 215, 1);
        } catch (Exception e) {}
    }

    // ============ refreshUnlockedItems ============
    private void refreshUnlockedItems() {
        // Slot numbers equal the pickupType values set in showPickupMessage. Slot 0 is always
        // available.
        this.unlockedItems[0] = true;
        this.unlockedItems[1] = (1 & this.aiState) != 0;
        this.unlockedItems[2] = (2 & this.aiState) != 0;
        this.unlockedItems[3] = (4 & this.aiState) != 0;
        this.unlockedItems[4] = this.ammoCount != 0;
        this.unlockedItems[5] = this.failCount != 0;
        this.unlockedItems[6] = this.bombs != 0;
        this.unlockedItems[7] = hasTargetFlag((byte) 1);
        this.unlockedItems[8] = hasTargetFlag((byte) 2);
        this.unlockedItems[9] = hasTargetFlag((byte) 4);
        this.unlockedItems[10] = hasTargetFlag((byte) 8);
        this.unlockedItems[11] = (0x10 & this.aiState) != 0;
        this.unlockedItems[12] = (8 & this.aiState) != 0;
        this.unlockedItems[13] = hasTargetFlag((byte) 16);
    }

    // ============ requirements ============
    private boolean isRequirementMet(int index) {
        // Zero means no requirement; hasAllBits would also accept it.
        if (requirements[index] == 0) {
            return true;
        }
        return hasAllBits(requirements[index], this.aiState);
    }

    /**
     * True when every bit set in required is also set in owned. Masks run from 128 down to 1, so
     * only the low eight bits count.
     */
    private static boolean hasAllBits(byte required, byte owned) {
        for (int bit = 1; bit <= 8; bit++) {
            int mask = 1 << 8 - bit;
            if ((mask & required) != 0 && (mask & owned) == 0) {
                return false;
            }
        }
        return true;
    }

    // ============ checkMissionResult ============
    // -1 while the mission is not decided yet
    private int checkMissionResult() {
        // Returns 1 on success and 0 on failure. The order decides ties: a timed-out stage is
        // settled before health is read, and a reached kill target wins even at zero health. Flag
        // 1 marks a timed stage; with flag 2 also set, outlasting the timer counts as success.
        if (hasStageFlag(1) && this.timeLeft <= 0L) {
            if (hasStageFlag(2)) {
                return 1;
            }
            return 0;
        }
        if (hasStageFlag(128) && this.killCount >= this.killTarget) {
            return 1;
        }
        if (this.health <= 0) {
            // With stage flag 32, zero health does not end the mission. units[2][1] is set to 2
            // and the later checks still run.
            if (!hasStageFlag(32)) {
                this.soundPlayer.play((byte) 8, (byte) 0);
                return 0;
            }
            this.units[2][1] = 2;
        }
        // Reaching the exit wins unless flag 8 is set. exitedLevel records that the win came from
        // the exit.
        if (!hasStageFlag(8) && this.atExit) {
            this.exitedLevel = true;
            return 1;
        }
        if (this.progress >= progressGoal) {
            // With flag 8192 or 16384, the progress goal also needs objectiveDone.
            if (!hasStageFlag(8192) && !hasStageFlag(16384)) {
                return 1;
            }
            if (this.objectiveDone) {
                return 1;
            }
        }
        // Flag 512 fails the mission once both loaded and reserve rounds are zero.
        if (hasStageFlag(512) && this.loadedRounds == 0 && this.reserveRounds == 0) {
            return 0;
        }
        if (this.currentStage == 49 && this.objectiveDone) {
            return 1;
        }
        return -1;
    }

    // ============ damage ============
    private void takeDamage(int damage) {
        // Armor type 2 removes a third, rounded down, unless flag 32 is set: 10 becomes 7, and 2
        // stays 2. Health is clamped at 0.
        if (this.armorType == 2 && !hasStageFlag(32)) {
            damage -= damage / 3;
        }
        this.health -= damage;
        if (this.health < 0) {
            this.health = 0;
        }
        // The timer restarts only from 0, so hits during its 5 ticks do not extend it.
        if (this.hurtTimer == 0) {
            this.hurtTimer = 5;
        }
    }

    private void tickHurtTimer() {
        if (this.hurtTimer > 0) {
            this.hurtTimer--;
        }
    }

    private void setTargetFlag(byte flag) {
        this.aiTarget |= flag;
    }

    private boolean hasTargetFlag(byte flag) {
        if ((this.aiTarget & flag) != 0) {
            return true;
        }
        return false;
    }

    // ============ backgrounds / ending ============
    private void loadBackground(int index) {
        // A failed load keeps the previous background. Index 3 also loads the overlay.
        try {
            this.background = Image.createImage("/res/bg" + index + ".png");
            if (index == 3) {
                this.backgroundOverlay = Image.createImage("/res/bg_ov.png");
            }
        } catch (Exception e) {}
    }

    private void showEnding() {
        try {
            // The image is loaded once and kept. The ending text is set even if the image fails to
            // load.
            if (this.endImage == null) {
                this.endImage = Image.createImage("/res/end.png");
            }
        } catch (Exception e) {}
        this.wrappedLines = wrapText(this.strings[55], 215, 1);
    }

    // ============ text resources ============
    private final void loadStrings(String[] target, String resource, int skip, int count) {
        // Each resource holds skip leading entries, then blocks of count entries; bootMode selects
        // which block is read. After a read error, the remaining target entries keep their old
        // values.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/" + resource));
            for (int i = 0; i < skip; i++) dis.readUTF();
            for (int i = 0; i < count * bootMode; i++) dis.readUTF();
            for (int i = 0; i < count; i++) target[i] = dis.readUTF();
        } catch (Exception e) {
        } finally {
            try { if (dis != null) dis.close(); } catch (Exception e) {}
        }
    }

    /**
     * Reads the first five entries of all.txt, upper-cased. Entries after a failed read stay null.
     */
    private void loadMenuLabels() {
        DataInputStream dis = null;
        this.menuLabels = new String[5];
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/all.txt"));
            for (int i = 0; i < 5; i++) {
                this.menuLabels[i] = dis.readUTF();
                this.menuLabels[i] = this.menuLabels[i].toUpperCase();
            }
        } catch (Exception e) {
        } finally {
            try { if (dis != null) dis.close(); } catch (Exception e) {}
        }
    }

    // ============ readStoryPage ============
    private String[] readStoryPage(int stageIndex) {
        // story.txt has five header entries, then one 106-entry block per bootMode. In a block,
        // entry stageIndex holds the first part and stageIndex + 52 the second. A trailing "#n" on
        // the first part names an extra entry at 104 + n. Example: stageIndex 3 reads entries 3
        // and 55, and "text#1" adds entry 105. Without "#", parts[2] stays null.
        String[] parts = new String[3];
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/story.txt"));
            for (int i = 0; i < 5; i++) dis.readUTF();
            for (int i = 0; i < 106 * bootMode; i++) dis.readUTF();
            int skip = -1;
            for (int i = 0; i < 106; i++) {
                if (i == stageIndex) {
                    parts[0] = dis.readUTF();
                } else if (i == stageIndex + 52) {
                    parts[1] = dis.readUTF();
                    int hash = parts[0].indexOf("#");
                    if (hash == -1) break;
                    skip = Integer.parseInt(parts[0].substring(hash + 1, parts[0].length()));
                    parts[0] = parts[0].substring(0, hash);
                } else if (i == skip + 104) {
                    parts[2] = dis.readUTF();
                    break;
                } else {
                    dis.readUTF();
                }
            }
        } catch (Throwable e) {
        } finally {
            try { if (dis != null) dis.close(); } catch (Exception e) {}
        }
        return parts;
    }

    // ============ showStoryPage ============
    private void showStoryPage(int stageIndex) {
        try {
            String[] parts = readStoryPage(stageIndex);
            // The parts[2] section and its heading appear only when parts[2] is present. The item
            // strings use the same 93, 97 and 105 offsets as showPickupMessage. Stage 1 uses the
            // item chosen at pickup; other stages use column 2 of stageTable.
            String text = "..." + parts[0] + "\n\n"
                + this.strings[52] + "\n" + parts[1]
                + (parts[2] != null ? "\n\n" + this.strings[54] + "\n" + parts[2] : "")
                + "\n\n" + this.strings[53] + "\n"
                + this.strings[93 + ((currentStage == 1) ? this.choice : stageTable[stageIndex][2])]
                + "\n" + this.strings[97 + ((currentStage == 1) ? this.choice : stageTable[stageIndex][2])]
                + "\n\n" + this.strings[57] + "\n"
                + this.strings[105 + ((currentStage == 1) ? this.choice : stageTable[stageIndex][2])];
            this.wrappedLines = wrapText(text, 216, 1);
        } catch (Exception e) {}
    }

    // ============ saveProgress / loadProgress ============
    private boolean loadProgress() {
        // Field order must match saveProgress byte for byte. The store is created if absent, and
        // an empty store returns false. Record 1 is read because saveProgress recreates the store
        // before each write.
        RecordStore rs = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("re2d", true);
            if (rs.getNumRecords() == 0) return false;
            byte[] data = rs.getRecord(1);
            dis = new DataInputStream(new ByteArrayInputStream(data));
            this.bootMode = dis.readByte();
            this.difficulty = dis.readByte();
            this.soundOn = dis.readBoolean();
            this.aiState = dis.readByte();
            this.aiTarget = dis.readByte();
            this.ammoCount = dis.readByte();
            this.bombs = dis.readByte();
            this.failCount = dis.readByte();
            this.attackRange = dis.readByte();
            // cellTypes must already be allocated. A shorter record fills fewer bytes, and the
            // rest keep their values.
            dis.read(this.cellTypes);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (dis != null) dis.close();
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    private void saveProgress() {
        RecordStore rs = null;
        DataOutputStream dos = null;
        // Deleting first gives the new record id 1, the one loadProgress reads. The failure when
        // no store exists yet is ignored.
        try { RecordStore.deleteRecordStore("re2d"); } catch (Exception e) {}
        try {
            rs = RecordStore.openRecordStore("re2d", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeByte(this.bootMode);
            dos.writeByte(this.difficulty);
            dos.writeBoolean(this.soundOn);
            dos.writeByte(this.aiState);
            dos.writeByte(this.aiTarget);
            dos.writeByte(this.ammoCount);
            dos.writeByte(this.bombs);
            dos.writeByte(this.failCount);
            dos.writeByte(this.attackRange);
            dos.write(this.cellTypes);
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try {
                if (dos != null) dos.close();
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * The cleared values are saved before currentStage and cursorCells are reset; neither is part
     * of the record. cellTypes is saved as it stands.
     */
    private void resetProgress() {
        this.aiState = 0;
        this.aiTarget = 0;
        this.ammoCount = 0;
        this.bombs = 0;
        this.failCount = 0;
        this.attackRange = 0;
        this.cursorX2 = 0;
        this.choice = 0;
        resetFlags();
        this.dirty = false;
        saveProgress();
        this.currentStage = 1;
        this.cursorCells[0] = 1;
        this.cursorCells[1] = -1;
        this.cursorCells[2] = -1;
    }

    // ============ loadBestScore / saveBestScore ============
    private static int loadBestScore() {
        // Returns 0 when the "lg" store is empty or cannot be read.
        int score = 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("lg", true);
            if (rs.getNumRecords() != 0) {
                byte[] data = rs.getRecord(1);
                DataInputStream dis;
                score = (dis = new DataInputStream(new ByteArrayInputStream(data))).readInt();
                dis.close();
            }
        } catch (Exception e) {
            return 0;
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
        return score;
    }

    private static void saveBestScore(int score) {
        RecordStore rs = null;
        // Same delete-then-add scheme as saveProgress, so the score sits in record 1.
        try { RecordStore.deleteRecordStore("lg"); } catch (Exception e) {}
        try {
            rs = RecordStore.openRecordStore("lg", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(score);
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    // ============ loadImages ============
    private static final String[] fontNames = new String[]{"title_font", "small", "small_sp"};
    public Image[] fontImages;
    public String[] fontChars;
    public Boolean[] flagBoxes;
    public byte[][] byteTables;
    public short[][] glyphOffsets;
    public String[] strings;
    public byte bootMode = 0;
    public String[] menuLabels;
    private SoundPlayer soundPlayer;
    private int hurtTimer;

    /**
     * Slots 0 to 2 hold the font strips. Slots 3 to 5 hold tinted copies of fonts 0 to 2, which
     * drawText reaches by adding 3. Slot 3 is darkened by 70 instead of recoloured.
     */
    private void loadImages() {
        try {
            this.fontImages = new Image[6];
            this.fontChars = new String[3];
            this.flagBoxes = new Boolean[3];
            this.byteTables = new byte[3][];
            this.glyphOffsets = new short[3][];
            this.fontImages[0] = Image.createImage("/res/" + MissionCanvas.fontNames[0] + ".png");
            this.fontImages[1] = Image.createImage("/res/" + MissionCanvas.fontNames[1] + ".png");
            this.fontImages[2] = Image.createImage("/res/" + MissionCanvas.fontNames[2] + ".png");
            this.fontImages[3] = this.loadTintedImage(0, 0, 70);
            this.fontImages[4] = this.loadTintedImage(1, 9868950, 0);
            this.fontImages[5] = this.loadTintedImage(2, 9868950, 0);
            this.loadFontMetrics(0);
            this.loadFontMetrics(1);
            this.loadFontMetrics(2);
        } catch (Exception e) {
        }
    }

    /**
     * Dropping slot 5 before System.gc() lets the old strip be reclaimed before two new images are
     * decoded.
     */
    private void recolorFonts(int tintColor) {
        this.fontImages[5] = null;
        System.gc();
        this.fontImages[4] = this.loadTintedImage(1, tintColor, 0);
        this.fontImages[5] = this.loadTintedImage(2, tintColor, 0);
    }

    /**
     * A .bmf file holds a boolean, the character list as UTF, then one width byte per character.
     * glyphOffsets are running sums of the widths, giving each glyph's x in the strip. Widths 5,
     * 3, 6 give offsets 0, 5, 8.
     */
    private void loadFontMetrics(int fontIndex) {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/res/" + MissionCanvas.fontNames[fontIndex] + ".bmf");
            DataInputStream reader = new DataInputStream(stream);
            this.flagBoxes[fontIndex] = new Boolean(reader.readBoolean());
            this.fontChars[fontIndex] = reader.readUTF();
            int charCount = this.fontChars[fontIndex].length();
            this.byteTables[fontIndex] = new byte[charCount];
            this.glyphOffsets[fontIndex] = new short[charCount];
            short offset = 0;
            for (int i = 0; i < charCount; ++i) {
                this.byteTables[fontIndex][i] = reader.readByte();
                this.glyphOffsets[fontIndex][i] = offset;
                offset = (short)(offset + this.byteTables[fontIndex][i]);
            }
            try {
                reader.close();
            }
            catch (IOException iOException) {}
        }
        catch (Exception e) {
            return;
        }
    }

    // true for every character that is not a digit or a latin letter
    private static boolean isPunctuation(char ch) {
        if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
            return false;
        }
        return true;
    }

    /**
     * Spaces and no-break spaces count 4 pixels. Each glyph adds its width plus one gap pixel, and
     * the final decrement drops the trailing gap. Widths 5 and 6 give 12; an empty string gives
     * -1. For every font but 0, non-alphanumeric characters are measured in the next font.
     */
    private int measureText(String text, int fontIndex) {
        int width = 0;
        try {
            for (int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                if (ch == ' ' || ch == '\u00a0') {
                    width += 4;
                    continue;
                }
                if (MissionCanvas.isPunctuation(ch) && fontIndex != 0) {
                    width += this.byteTables[fontIndex + 1][this.fontChars[fontIndex + 1].indexOf(ch)] + 1;
                    continue;
                }
                width += this.byteTables[fontIndex][this.fontChars[fontIndex].indexOf(ch)] + 1;
            }
            --width;
        }
        catch (Exception exception) {
        }
        return width;
    }

    /**
     * alignment 1 centres within screenWidth2, and 8 treats x as a right margin. Width 240 and a
     * 100-pixel text give x 70 when centred and 132 with margin 8. forceOrange shifts only the
     * image index, so metrics still come from the base font.
     */
    private void drawText(Graphics g, String text, int x, int y, int screenWidth2, int alignment, int fontIndex, int forceOrange) {
        int glyphIndex = 0;
        int charIndex = 0;
        try {
            int lineWidth;
            if (alignment == 1 || alignment == 8) {
                lineWidth = this.measureText(text, fontIndex);
                if (alignment == 1) {
                    x = screenWidth2 / 2 - lineWidth / 2;
                } else if (alignment == 8) {
                    x = screenWidth2 - lineWidth - x;
                }
            }
            for (int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                int fi = fontIndex;
                if (MissionCanvas.isPunctuation(ch) && fontIndex != 0) {
                    fi++;
                }
                glyphIndex = this.fontChars[fi].indexOf(ch);
                // Characters missing from the font are skipped without advancing.
                if (ch == ' ') {
                    charIndex += 4;
                    continue;
                }
                if (glyphIndex < 0) continue;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawRegion(this.fontImages[fi + forceOrange], this.glyphOffsets[fi][glyphIndex], 0, this.byteTables[fi][glyphIndex], this.fontImages[fi + forceOrange].getHeight(), 0, x + charIndex, y, 20);
                charIndex += this.byteTables[fi][glyphIndex] + 1;
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Decodes a font strip with its palette edited and returns null on any failure. With flag 0,
     * the palette entry after the first becomes the RGB of color. Otherwise the palette bytes
     * after the first entry are lowered by flag.
     */
    private Image loadTintedImage(int fontIndex, int color, int flag) {
        Image img = null;
        try {
            byte[] data = this.loadResource("/res/" + MissionCanvas.fontNames[fontIndex] + ".png");
            // position just past the "PLTE" chunk tag and its first three bytes
            int offset = 0;
            // The scan runs to the end, so the last "PLTE" match sets offset.
            for (int i = 0; i < data.length; ++i) {
                if (data[i] != 80 || data[i + 1] != 76 || data[i + 2] != 84 || data[i + 3] != 69) continue;
                offset = i + 4 + 3;
            }
            if (flag == 0) {
                data[offset] = (byte)(color >> 16 & 0xFF);
                data[offset + 1] = (byte)(color >> 8 & 0xFF);
                data[offset + 2] = (byte)(color & 0xFF);
            } else {
                int palSize = readInt2(data, offset - 8 - 3);
                for (int i = offset; i < offset + (palSize - 3); ++i) {
                    int val;
                    // Positive bytes are lowered and stop at 0.
                    if (data[i] > 0) {
                        val = (byte)(data[i] - flag);
                        if (val < 0) {
                            val = 0;
                        }
                    } else {
                        val = (byte)(data[i] - flag);
                        if (val < -128) {
                            val += 256;
                        }
                    }
                    data[i] = (byte)val;
                }
            }
            // PNG chunk CRCs cover the palette bytes, so the edited chunk is passed from its
            // length field before decoding.
            this.patchChunkCrc(data, offset - 8 - 3);
            img = Image.createImage(data, 0, data.length);
        }
        catch (Exception exception) {
        }
        return img;
    }

}
