import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MissionCanvas extends Canvas implements Runnable
{

    private MissionsMIDlet midlet;
    private static Random random;
    private byte screenState;
    private byte fadeState;
    private byte nextState;
    private long lastTickTime;
    public String[] wrappedLines;
    private Image[] unitImages;
    private Image[] enemyImages;
    public int[][] units;
    private int screenWidth;
    private int screenHeight;
    private Image backgroundImage;
    private Image backgroundImage2;
    private Image backBuffer;
    private Image badgeImage;

    private int baseY;

    private int panelHeight;
    private byte[] cellTypes;
    private int aimPhaseState;


    private int frameCounter2;

    private int[] layoutOffsets = { 16, 16, 60, 60, 72, 0 };
    /**
     * One row per unit type 0..5: [0],[1] is the health bar origin and [2],[3] the point where
     * state icons are centred.
     */
    private static final byte[][] spriteBounds = { { 25, 2, 39, 38, 35, 14 },
            { 25, 8, 39, 40, 27, 19 }, { 67, 30, 82, 56, 26, 41 },
            { 49, 23, 64, 46, 26, 35 }, { 79, 29, 93, 71, 26, 42 },
            { 28, 15, 55, 62, 26, 36 } };

    private byte rangeLimit = 15;
    private byte rangeCounter;
    private int cursorArm = 4;
    private int cursorRange;
    private int aimDirection = -1;
    private int cursorX;
    private int cursorY;
    private Image addImage;
    private int activeUnit = 2;

    private int deathFrame = 0;


    private int delayFrames = 10;
    private int idleTicks;

    /**
     * Indexed [aimFrame][aimDirection]; each entry is {dx, dy} added to the player unit's
     * position.
     */
    public int[][][] spawnTable = { { { 1, -2 }, { 2, -5 }, { 3, -9 } },
            { { 0, -2 }, { 1, -5 }, { 1, -9 } },
            { { 0, -2 }, { 0, -3 }, { 0, -9 } },
            { { 0, -2 }, { -1, -5 }, { -1, -9 } },
            { { 0, -2 }, { -1, -5 }, { -1, -9 } } };

    public int aimFrame;
    private byte fallTimer;
    private int actionCount;
    private int pendingWave;
    private int actionPoints;
    public byte timedAimDelay;
    public byte ammoCount;
    public byte failCount;
    public byte bombs;
    private int cameraX;
    private int unitData;

    /**
     * Nine colours running from green (0x00FF00) to red (0xFF0000).
     */
    private static final int[] healthColors = { 65280, 10551040, 13827840,
            16776960, 16765440, 16752640, 16737280, 16711680, 16711680 };
    private int budget;
    private byte[] cursorVals = new byte[3];
    private boolean[] cursorFlags = new boolean[3];
    private byte movementRange2;
    private byte selectedSlot;

    private boolean isRetry;
    public String[] strings;
    public String[] playerNames;

    private int scrollOffset = 0;
    private int scrollDirection = 0;
    public int cursorColor;

    private void drawDifficultyMenu2(Graphics graphics) {
        clearScreen(graphics);

        drawWrappedText(graphics, strings[12]);

        drawText(graphics, this.strings[21], 0, 35, this.screenWidth, 1, 1,
                this.bonusType != 0 ? 3 : 0);
        drawText(graphics, this.strings[22], 0, 55, this.screenWidth, 1, 1,
                this.bonusType != 1 ? 3 : 0);
        drawText(graphics, this.strings[23], 0, 75, this.screenWidth, 1, 1,
                this.bonusType != 2 ? 3 : 0);

        // Tab 0 has one row of 5 columns, tab 1 one row of 4, and tab 2 two rows of 4. Column 0 of
        // the first row always holds icon 14.
        if (this.bonusType == 0) {
            this.columnCount = 5;
            this.listSize = 1;
        }
        else if (this.bonusType == 1) {
            this.columnCount = 4;
            this.listSize = 1;
        }
        else if (this.bonusType == 2) {
            this.columnCount = 4;
            this.listSize = 2;
        }

        int k = 0;
        int i1 = 0;
        // Cells are 32 px wide on a 33 px pitch, so k centres the row: 5 * 33 - 1 = 164 and 4 * 33
        // - 1 = 131. i1 is the tab's first clearedStages index: 0, 4 or 7.
        if (this.bonusType == 0) {
            k = (this.screenWidth - 164) / 2;
        }
        else if (this.bonusType == 1) {
            k = (this.screenWidth - 131) / 2;
            i1 = 4;
        }
        else if (this.bonusType == 2) {
            k = (this.screenWidth - 131) / 2;
            i1 = 7;
        }
        if ((this.screenState == 12) || (this.screenState == 13)) {
            // The bar is one pixel larger than the 32x24 cell on every side; rows are 25 px apart.
            drawFlashingBar(graphics, -1 + (k + this.columnIndex * 33),
                    97 + 25 * this.listIndex, 34, 26);
        }

        int x = k;
        int i = 98;
        // column starts at 1 because icon 14 fills column 0; later rows restart at 0. Tab 2
        // therefore covers clearedStages 7 to 13.
        int column = 1;
        drawIcon(graphics, 14, x, 98);
        x += 33;
        for (int k1 = 0; k1 < this.listSize; ++k1) {
            for (; column < this.columnCount; ++column) {
                graphics.setColor(4471941);
                graphics.fillRect(x, i, 32, 24);
                if (this.clearedStages[i1]) {
                    drawIcon(graphics, i1, x, i);
                }
                x += 33;
                i1++;
            }
            i += 25;
            x = k;
            column = 0;
        }

        String s = null;
        this.wrappedLines = null;
        // Row 0 serves tab 1 (3 cells) and row 1 serves tab 2 (7 cells), indexed by (columnIndex -
        // 1) + listIndex * 4.
        byte[][] abyte1 = { { 8, 7, 9 }, { 0, 1, 2, 3, 6, 5, 4 } };

        // This branch comes first so that column 0 of row 0 never reaches the clearedStages[-1 +
        // columnIndex] lookups below.
        if (this.columnIndex == 0 && this.listIndex == 0
                && this.screenState != 11) {
            this.wrappedLines = wrapText(this.strings[60], 213, 1);
        }
        else if (this.screenState == 13) {
            if (this.bonusType == 0) {

                if (this.clearedStages[-1 + this.columnIndex]) {
                    s = this.strings[93 + (-1 + this.columnIndex)] + "\n"
                            + this.strings[97 + (-1 + this.columnIndex)] + "\n"
                            + this.strings[101 + (-1 + this.columnIndex)] + "\n\n"
                            + this.strings[57] + "\n"
                            + this.strings[105 + (-1 + this.columnIndex)];
                }
            }
            else if (this.bonusType == 1) {
                byte byte2 = abyte1[this.bonusType - 1][(-1 + this.columnIndex)
                        + this.listIndex * 4];

                byte byte3 = 0;
                // Ids 8, 7 and 9 show ammoCount, failCount and bombs in brackets after the name.
                if (byte2 == 8) {
                    byte3 = this.ammoCount;
                }
                else if (byte2 == 7) {
                    byte3 = this.failCount;
                }
                else if (byte2 == 9) {
                    byte3 = this.bombs;
                }
                if (this.clearedStages[4 + (-1 + this.columnIndex)]) {
                    s = this.strings[109 + byte2] + " (" + byte3 + ") " + "\n"
                            + this.strings[126 + byte2];
                }

            }
            else {
                byte byte2 = abyte1[this.bonusType - 1][(-1 + this.columnIndex)
                        + this.listIndex * 4];

                if (this.clearedStages[7 + (-1 + this.columnIndex)
                        + this.listIndex * 4]) {
                    s = this.strings[109 + byte2] + "\n"
                            + this.strings[126 + byte2];
                }
            }
            // For a locked cell nothing is wrapped, so wrappedLines stays null.
            if (s != null) {
                this.wrappedLines = wrapText(s, 213, 1);
            }
        }
        else if (this.screenState == 12) {
            if (this.bonusType == 0) {

                if (this.clearedStages[-1 + this.columnIndex]) {
                    s = this.strings[93 + (-1 + this.columnIndex)] + "\n"
                            + this.strings[97 + (-1 + this.columnIndex)] + "\n"
                            + this.strings[59];
                }
            }
            else if (this.bonusType == 1) {
                byte byte4 = abyte1[this.bonusType - 1][(-1 + this.columnIndex)
                        + this.listIndex * 4];

                byte l = 0;
                if (byte4 == 8) {
                    l = this.ammoCount;
                }
                else if (byte4 == 7) {
                    l = this.failCount;
                }
                else if (byte4 == 9) {
                    l = this.bombs;
                }
                if (this.clearedStages[4 + (-1 + this.columnIndex)]) {
                    s = this.strings[109 + byte4] + " (" + l + ") " + "\n"
                            + this.strings[59];
                }
            }
            else {
                byte byte5 = abyte1[this.bonusType - 1][(-1 + this.columnIndex)
                        + this.listIndex * 4];

                if (this.clearedStages[7 + (-1 + this.columnIndex)
                        + this.listIndex * 4]) {
                    s = this.strings[109 + byte5] + "\n"
                            + this.strings[59];
                }
            }

            this.wrappedLines = wrapText(s, 213, 1);
        }
        else {
            this.wrappedLines = wrapText(this.strings[58], 213, 1);

        }

        drawMenuList(graphics, 6, 155, 228, 6, 1, this.wrappedLines, 4471940,
                2367556, true, 4);
    }

    private void drawSquadSelect(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, strings[11]);

        byte pos = 0;

        // Slots are drawn in order 0, 2, 1; a slot holding -1 is empty and skipped.
        byte[] order = { 0, 2, 1 };
        for (int i = 0; i < 3; i++) {
            if (this.cursorVals[order[i]] == -1)
                continue;
            // The slot matching currentStage is held back and drawn last, highlighted, so it sits
            // on top. If none matches, the highlight uses slot 0's position.
            if (this.cursorVals[order[i]] != this.currentStage) {
                // Each slot is offset 25 px right and 20 px down per index.
                drawInfoPanel(graphics, this.cursorVals[order[i]],
                        this.playerNames[this.cursorVals[order[i]]],
                        8 + 25 * order[i], 41 + 20 * order[i],
                        this.cellTypes[this.cursorVals[order[i]]], false);
            }
            else {
                pos = order[i];
            }
        }
        drawFlashingBar(graphics, 8 + 25 * pos - 1, 41 + 20 * pos - 1, 177, 42);
        drawInfoPanel(graphics, this.currentStage,
                this.playerNames[this.currentStage], 8 + 25 * pos,
                41 + 20 * pos, this.cellTypes[this.currentStage], true);

        drawGrid(graphics, 8, 237);
    }

    private void drawConfirmDialog(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, strings[13]);
        drawInfoPanel(graphics, this.currentStage,
                this.playerNames[this.currentStage], 33, 33,
                this.cellTypes[this.currentStage], true);

        drawGrid(graphics, 8, 196);

        if (hasUsedFlag((byte) 16))
            this.wrappedLines = wrapText(this.strings[67], this.screenWidth - 8,
                    1);
        else
            this.wrappedLines = wrapText(this.strings[66], this.screenWidth - 8,
                    1);
        drawMenuList(graphics, 0, 212, this.screenWidth,
                this.wrappedLines.length, 0, this.wrappedLines, 0, 0, false, 1);
    }

    private void drawStageGrid(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, strings[34]);
        graphics.setColor(5066061);
        graphics.fillRect(31, 57, 178, 39);
        graphics.setColor(0);
        // The black strip is 5 * 33 + 1 = 166 px wide, holding five cells at a 33 px pitch.
        graphics.fillRect(37, 64, 166, 26);

        drawFlashingBar(graphics, 37 + this.columnIndex * 33, 64, 34, 26);

        drawIcon(graphics, 15, 38, 65);

        for (int i = 1; i < 5; ++i) {
            // Cells 1 to 4 show clearedStages 7 to 10.
            if (this.clearedStages[6 + i]) {
                drawIcon(graphics, 6 + i, 38 + i * 33, 65);
            }
            else {
                graphics.setColor(4471941);
                graphics.fillRect(38 + i * 33, 65, 32, 24);
            }
        }
        String s = null;

        if (this.columnIndex != 0 && this.clearedStages[6 + this.columnIndex]) {
            s = this.strings[108 + this.columnIndex] + "\n"
                    + this.strings[125 + this.columnIndex];
        }
        this.wrappedLines = wrapText(s, 213, 1);

        drawMenuList(graphics, 5, 115, 230, 8, 1,
                this.wrappedLines, 4471940, 2367556, false, 20);
    }

    private void drawMissionResult(Graphics graphics) {
        clearScreen(graphics);
        drawInfoPanel(graphics, this.currentStage,
                this.playerNames[this.currentStage], 33, 6, 1, true);

        drawMenuList(graphics, 5, 52, 230, 11,
                1, this.wrappedLines, 4471941, 3156032, true, 4);
    }

    private int wipeY = 0;

    // Closes the play area with horizontal lines from top and bottom; true once fully closed.
    private boolean drawWipeTransition(Graphics graphics) {
        // wipeY grows by 2 per call and is not reset here, so a leftover value makes the next wipe
        // report closed at once.
        this.wipeY += 2;

        graphics.setColor(40, 40, 40);
        // cursorColor is reused as a line-pair counter, so its previous value is overwritten on
        // every call.
        this.cursorColor = 0;
        for (int i = 0; i < this.panelHeight; i += 4) {
            // At most wipeY + 1 line pairs are drawn per call. For example, wipeY 2 draws rows 0,
            // 4 and 8 from each edge and then reports not closed.
            if (this.cursorColor++ > this.wipeY) {
                return false;
            }
            graphics.drawLine(0, this.baseY + i, this.screenWidth, this.baseY
                    + i);
            graphics.drawLine(0, this.baseY + this.panelHeight - i - 2,
                    this.screenWidth, this.baseY + this.panelHeight - i - 2);
        }
        // The wipe counts as closed once wipeY reaches half the panel; a 160 px panel needs 40
        // calls.
        if (this.wipeY >= this.panelHeight / 2)
            return true;
        return false;
    }

    private void drawMissionBriefing(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, this.strings[15]);

        if (!this.isRetry) {
            drawInfoPanel(graphics, this.attackRange,
                    this.playerNames[this.attackRange],
                    (this.screenWidth - 174) / 2, 41, 3, true);

            // An attackRange above 36 shows a loading percentage instead of the requirement list,
            // and the strings[35] option is hidden.
            if (this.attackRange > 36) {
                drawText(graphics, this.strings[49], 0, 117, this.screenWidth,
                        1, 1, 3);

                drawText(graphics, this.loadProgress + "%", 0, 133,
                        this.screenWidth, 1, 1, 3);
            }
            else {
                // Three entries match the three cursorVals, so req cannot overflow.
                String[] req = new String[3];
                int currentReq = 0;
                for (int i = 0; i < this.cursorVals.length; i++) {
                    if (this.cursorFlags[i]) {
                        // Values below 37 are shown as they are. Higher ones are shown with 36
                        // subtracted, using strings[68], so 40 appears as 4.
                        if (this.cursorVals[i] < 37)
                            req[currentReq] = this.strings[51] + " "
                                    + this.cursorVals[i] + " "
                                    + this.strings[50];
                        else
                            req[currentReq] = this.strings[68] + " "
                                    + (this.cursorVals[i] - 36) + " "
                                    + this.strings[50];
                        currentReq++;
                    }
                }
                if (currentReq > 0) {
                    drawMenuList(graphics, 3, 101, this.screenWidth - 6,
                            currentReq, 0, req, 15127912, 0, false, 4);
                }
            }

            drawText(graphics, this.strings[8], 0, 196, this.screenWidth, 1, 1,
                    this.bonusType != 0 ? 3 : 0);

            if (this.attackRange < 37) {
                drawText(graphics, this.strings[35], 0, 224, this.screenWidth,
                        1, 1, this.bonusType != 1 ? 3 : 0);
            }

        }
        else {
            drawInfoPanel(graphics, this.currentStage,
                    this.playerNames[this.currentStage],
                    (this.screenWidth - 174) / 2, 41, 3, true);

            drawText(graphics, this.strings[8], 0, 196, this.screenWidth, 1, 1,
                    this.bonusType != 0 ? 3 : 0);
        }
    }

    private byte loadProgress;
    private byte bonusType;
    private byte columnIndex;
    private byte columnCount;
    private byte listIndex;
    private byte listSize;
    private boolean[] clearedStages;
    private byte attackRange;
    private byte currentStage;
    private byte movementRange;
    private boolean flashPending;

    private Image cursorImage;

    private Image buttonImage;
    private Image explosionImage;

    private void drawTitleScreen(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, this.strings[37]);

        final int logoX = (this.screenWidth - this.badgeImage.getWidth()) / 2;
        graphics.setColor(14737632);
        // The light box leaves a 4 px margin around the badge on every side.
        graphics.fillRect(logoX - 4, 44, this.badgeImage.getWidth() + 8,
                this.badgeImage.getHeight() + 8);
        graphics.drawImage(this.badgeImage, logoX, 48, 20);
        drawMenuList(graphics, 5, 199, 230, 4, 1, this.wrappedLines, 4471941,
                3156032, true, 4);
    }

    private int unitKey;

    private void drawUnitInfo(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, this.strings[38]);

        int x = (this.screenWidth - 32) / 2;
        // The bar surrounds the 32x24 icon cell by 2 px; budget is used as the icon index.
        drawFlashingBar(graphics, x - 2, 39, 36, 28);
        graphics.setColor(4471941);
        graphics.fillRect(x, 41, 32, 24);
        drawIcon(graphics, this.budget, x, 41);

        drawMenuList(graphics, 5, 76, 230, 10, 1, this.wrappedLines, 4471941,
                3156032, true, 4);
    }

    private void drawSettingsMenu2(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, strings[14]);

        drawInfoPanel(graphics, this.currentStage,
                this.playerNames[this.currentStage],
                (this.screenWidth - 174) / 2, 41, 2, true);

        drawText(graphics, this.strings[20], 0, 196, this.screenWidth, 1, 1,
                this.bonusType != 0 ? 3 : 0);
        drawText(graphics, this.strings[19], 0, 224, this.screenWidth, 1, 1,
                this.bonusType != 1 ? 3 : 0);
    }

    private void drawMainMenuOptions(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, strings[16]);
        // bonusType 0..5 marks the selected entry with colour 0; the others use 3.
        drawText(graphics, this.strings[28], 0, 88, this.screenWidth, 1, 1,
                this.bonusType != 0 ? 3 : 0);
        drawText(graphics, this.strings[29], 0, 109, this.screenWidth, 1, 1,
                this.bonusType != 1 ? 3 : 0);
        drawText(graphics, this.strings[18], 0, 129, this.screenWidth, 1, 1,
                this.bonusType != 2 ? 3 : 0);
        drawText(graphics, this.strings[12], 0, 150, this.screenWidth, 1, 1,
                this.bonusType != 3 ? 3 : 0);
        drawText(graphics, this.strings[20], 0, 170, this.screenWidth, 1, 1,
                this.bonusType != 4 ? 3 : 0);
        drawText(graphics, this.strings[19], 0, 191, this.screenWidth, 1, 1,
                this.bonusType != 5 ? 3 : 0);
    }

    private void drawInfoScreen(Graphics g) {
        clearScreen(g);
        drawWrappedText(g, strings[40]);
        this.wrappedLines = wrapText(
                this.strings[64] + "\n " + this.strings[65], this.screenWidth
                        - 8, 1);
        drawMenuList(g, 0, 226, this.screenWidth, this.wrappedLines.length, 0,
                this.wrappedLines, 0, 0, false, 1);

        // The sprite layer and its clip are drawn 35 px higher. Translating back keeps later draws
        // in place.
        g.translate(0, -35);
        drawSpriteLayer(g);
        g.translate(0, 35);
    }

    private void drawPortalLink(Graphics g) {
        clearScreen(g);

        if (buttonImage != null) {
            g.drawImage(buttonImage, 0, 20, 20);
        }

        this.wrappedLines = wrapText(
                "Go to the video games section of the portal",
                this.screenWidth - 8, 1);

        // Centres the text vertically at 20 px per line.
        drawMenuList(g, 0, (this.screenHeight - 20 * this.wrappedLines.length) / 2,
                this.screenWidth, this.wrappedLines.length, 0,
                this.wrappedLines, 0, 0, false, 1);
    }

    private void drawBackdrop(Graphics graphics) {
        if (this.backgroundImage != null) {
            // Anchor 20 is TOP | LEFT.
            graphics.drawImage(this.backgroundImage, 0, this.baseY, 20);
        }
    }

    // Draws units layer by layer; unit states 7 to 10 are shown as shaking icons.
    private void drawSpriteLayer(Graphics graphics) {
        // Without flag 16, drawing is clipped to the play panel.
        if (!hasFlag(16))
            graphics.setClip(0, this.baseY, this.screenWidth, this.panelHeight);
        if (this.enemyImages != null)
            for (int layer = 0; layer < 5; layer++) {
                for (int i = 0; i < 5; i++) {
                    int frame = -1;
                    // Row layout read here: [0] type, [1] state, [2] frame, [3] x, [4] y below
                    // baseY, [6] layer. States 7 to 10 map to icons 4, 6, 17 and 18.
                    if (this.units[i][1] == 7)
                        frame = 4;
                    else if (this.units[i][1] == 8)
                        frame = 6;
                    else if (this.units[i][1] == 9)
                        frame = 17;
                    else if (this.units[i][1] == 10)
                        frame = 18;

                    if (frame != -1) {
                        if (this.units[i][6] == layer) {
                            // From frame 9 on, these icons are skipped on odd frameCounter2
                            // values, so they flicker.
                            if ((this.units[i][2] >= 9) && (this.frameCounter2 % 2 != 0))
                                continue;
                            // Icons are 32x24, so subtracting 16 and 12 centres them on the
                            // spriteBounds [2],[3] point. randomInt(3) - 1 shakes each axis.
                            drawIcon(graphics, frame, this.units[i][3]
                                    + MissionCanvas.spriteBounds[this.units[i][0]][2]
                                    + (randomInt(3) - 1) - 16,
                                    this.baseY + this.units[i][4]
                                            + MissionCanvas.spriteBounds[this.units[i][0]][3]
                                            + (randomInt(3) - 1)
                                            - 12);
                        }
                    }
                    else if (this.units[i][1] != -1) {
                        if (this.units[i][6] == layer) {
                            int stepOffset = 0;
                            if (((this.units[i][0] == 3) || (this.units[i][0] == 2))
                                    && (this.units[i][1] == 1)) {
                                // Types 2 and 3 in state 1 drop in from above, raised 100, 67, 34
                                // and 1 px for frames 0 to 3.
                                stepOffset = 100 - this.units[i][2] * 33;
                            }
                            // The animFrames entry selects a unitTable row: [0],[1] draw offset,
                            // [2],[3] size, [4],[5] source position in that type's sheet.
                            byte f = MissionCanvas.animFrames[this.units[i][0]][this.units[i][1]][this.units[i][2]];
                            graphics.drawRegion(
                                    this.enemyImages[this.units[i][0]],
                                    MissionCanvas.unitTable[f][4],
                                    MissionCanvas.unitTable[f][5],
                                    MissionCanvas.unitTable[f][2],
                                    MissionCanvas.unitTable[f][3], 0,
                                    this.units[i][3]
                                            + MissionCanvas.unitTable[f][0],
                                    this.baseY + this.units[i][4] - stepOffset
                                            + MissionCanvas.unitTable[f][1], 20);
                        }
                    }
                }
            }
        if (!hasFlag(16))
            graphics.setClip(0, this.baseY, this.screenWidth, this.panelHeight);
    }

    private void drawBonusMarker(Graphics graphics) {
        // The marker is drawn only when unitDefs[currentStage][1] is 3.
        if (MissionCanvas.unitDefs[this.currentStage][1] == 3) {
            graphics.drawImage(this.backBuffer, 120,
                    this.baseY + 85, 20);
        }
    }

    private void drawHealthBars(Graphics graphics) {
        for (int i = 0; i < this.units.length; i++) {
            // Bars are drawn only for units in states 0 or 2 to 6, whose type is not 5 and whose
            // units[i][5] is positive.
            if ((this.units[i][1] < 7) && (this.units[i][1] != -1)
                    && (this.units[i][1] != 1) && (this.units[i][0] != 5)
                    && (this.units[i][5] > 0)) {
                // The black 30x5 box sits one pixel outside the 28x3 grey track and forms its
                // border.
                graphics.setColor(0, 0, 0);
                graphics.fillRect(
                        this.units[i][3]
                                + MissionCanvas.spriteBounds[this.units[i][0]][0] - 1,
                        this.baseY + this.units[i][4]
                                + MissionCanvas.spriteBounds[this.units[i][0]][1] - 1, 30, 5);
                graphics.setColor(100, 100, 100);
                graphics.fillRect(
                        this.units[i][3]
                                + MissionCanvas.spriteBounds[this.units[i][0]][0],
                        this.baseY + this.units[i][4]
                                + MissionCanvas.spriteBounds[this.units[i][0]][1], 28, 3);

                // In state 3 the fill is drawn only on odd frameCounter2 values, so the bar blinks
                // while the grey track stays.
                if ((this.units[i][1] == 3) && (this.frameCounter2 % 2 != 1)) {
                    continue;
                }
                // Colour index is units[i][8] * 9 / units[i][7], clamped to 8, running from green
                // at 0 to red. For example, 14 of 28 gives 126 / 28 = 4. units[i][7] must be
                // nonzero.
                graphics.setColor(MissionCanvas.healthColors[Math
                        .min(this.units[i][8]
                                * MissionCanvas.healthColors.length
                                / this.units[i][7],
                                MissionCanvas.healthColors.length - 1)]);
                int l;
                // Bar length scales the same ratio to 28 px and is capped there, so 14 of 28 gives
                // 14 px.
                if ((l = 28 * this.units[i][8] / this.units[i][7]) > 28) {
                    l = 28;
                }
                graphics.fillRect(
                        this.units[i][3]
                                + MissionCanvas.spriteBounds[this.units[i][0]][0],
                        this.baseY + this.units[i][4]
                                + MissionCanvas.spriteBounds[this.units[i][0]][1],
                        l, 3);
            }
        }
    }

    private void drawAimCursor(Graphics graphics) {
        updateAim(true);
        // No crosshair is drawn while the active unit is in state -1, 2 or 6, or during screen
        // state 28.
        if ((this.units[this.activeUnit][1] == -1)
                || (this.units[this.activeUnit][1] == 2)
                || (this.units[this.activeUnit][1] == 6)
                || (this.screenState == 28))
            ;
        else
        {
            // Each arm runs from cursorRange to cursorRange + cursorArm from the centre. With
            // range 3 and arm 4, an arm covers 3 to 7 px. Phase 6 draws it green.
            if (this.aimPhaseState == 6) {
                graphics.setColor(65280);
                graphics.drawLine(this.cursorX - this.cursorRange
                        - this.cursorArm, this.cursorY, this.cursorX
                        - this.cursorRange, this.cursorY);
                graphics.drawLine(this.cursorX + this.cursorRange, this.cursorY,
                        this.cursorX + this.cursorRange + this.cursorArm,
                        this.cursorY);
                graphics.drawLine(this.cursorX, this.cursorY - this.cursorRange
                        - this.cursorArm, this.cursorX, this.cursorY
                        - this.cursorRange);
                graphics.drawLine(this.cursorX, this.cursorY + this.cursorRange,
                        this.cursorX, this.cursorY + this.cursorRange
                                + this.cursorArm);
            }
            else if ((this.aimPhaseState != 0)
                    && ((this.aimPhaseState != 3) || (this.unitData == 2))
                    && (this.aimPhaseState != 5) && (this.timedAimDelay != 0)) {
                graphics.setColor(16711680);
                graphics.drawLine(this.cursorX - this.cursorRange
                        - this.cursorArm, this.cursorY, this.cursorX
                        - this.cursorRange, this.cursorY);
                graphics.drawLine(this.cursorX + this.cursorRange, this.cursorY,
                        this.cursorX + this.cursorRange + this.cursorArm,
                        this.cursorY);
                graphics.drawLine(this.cursorX, this.cursorY - this.cursorRange
                        - this.cursorArm, this.cursorX, this.cursorY
                        - this.cursorRange);
                graphics.drawLine(this.cursorX, this.cursorY + this.cursorRange,
                        this.cursorX, this.cursorY + this.cursorRange
                                + this.cursorArm);
            }
        }

        // With flag 16 the cursor image is drawn regardless of the checks above, its top-left 32
        // px left of and 40 px above the cursor.
        if (hasFlag(16))
            graphics.drawImage(this.cursorImage, this.cursorX - 32, this.cursorY
                    - 32 - 8, 20);
    }

    private void drawPlayerUnit(Graphics graphics) {
        // The clip is reset first because drawSpriteLayer may leave it limited to the play panel.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // flashPending forces the explosion for one frame only, since it is cleared as soon as it
        // is used.
        if ((this.aimDirection == 1) || (this.flashPending)) {
            this.flashPending = false;
            // Explosion frames are 22x19, laid side by side; unitData 2 takes them from the second
            // row.
            graphics.drawRegion(this.explosionImage,
                    this.aimFrame * 22,
                    (this.unitData == 2 ? 19 : 0),
                    22,
                    19,
                    0,
                    this.unitBars[this.unitData][0][this.aimFrame],
                    this.baseY + this.panelHeight
                            - this.unitBars[this.unitData][1][this.aimFrame],
                    20);
        }
        // Needs backgroundImage loaded; its height marks the ground line.
        int groundY = this.baseY + this.backgroundImage.getHeight();
        // aimDirection -1 means no offset. Otherwise spawnTable[aimFrame][aimDirection] supplies
        // {dx, dy}, so aimFrame must be 0..4 and aimDirection 0..2.
        int xOffset = this.aimDirection == -1 ? 0
                : this.spawnTable[this.aimFrame][this.aimDirection][0];
        int yOffset = this.aimDirection == -1 ? 0
                : this.spawnTable[this.aimFrame][this.aimDirection][1];
        if (this.aimPhaseState == 4) {
            yOffset -= this.idleTicks / 4;
        }
        else if (this.aimPhaseState == 5) {
            if (this.unitData == 1) {
                if (this.actionPoints < 1)
                    yOffset -= 12;
                else if (this.actionPoints > 2)
                    yOffset -= 12;
                else
                    yOffset -= 8;
            }
            else if ((this.actionPoints == 1) || (this.actionPoints == 5))
                yOffset -= 12;
            else if ((this.actionPoints == 2) || (this.actionPoints == 4))
                yOffset -= 24;
            else {
                yOffset -= 36;
            }
        }
        if (this.pendingWave == 1) {
            xOffset += this.scrollOffset;
            yOffset -= Math.abs(this.scrollDirection);
        }
        // In screen state 28, fallTimer climbs 7 per frame up to 21 (0, 7, 14, 21). It replaces
        // yOffset rather than adding to it.
        if (this.screenState == 28) {
            if (this.fallTimer < 21) {
                this.fallTimer += 7;
            }
            yOffset = -this.fallTimer;
        }
        // Clip covers one frame strip of the unit image: x from screen centre plus terrainData[6 +
        // aimFrame], width terrainData[aimFrame + 1] - terrainData[aimFrame]. Top plus height
        // always sums to groundY, so nothing shows below the ground line whatever yOffset is.
        graphics.setClip(
                this.screenWidth
                        / 2
                        + this.terrainData[this.unitData][6 + this.aimFrame]
                        + xOffset,
                groundY
                        - this.terrainData[this.unitData][11]
                        + yOffset,
                this.terrainData[this.unitData][this.aimFrame + 1]
                        - this.terrainData[this.unitData][this.aimFrame],
                this.terrainData[this.unitData][11] - yOffset);
        // The image is shifted left by the strip start terrainData[aimFrame], so only that frame
        // falls inside the clip.
        graphics.drawImage(this.unitImages[this.unitData], this.screenWidth / 2
                + this.terrainData[this.unitData][6 + this.aimFrame]
                - this.terrainData[this.unitData][this.aimFrame] + xOffset,
                groundY - this.terrainData[this.unitData][11] - yOffset, 20);
        // Restores the full-screen clip so later draws are not cut to the unit strip.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

}
