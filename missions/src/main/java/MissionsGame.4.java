import com.telrivia.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MissionsGame extends FullCn implements Runnable {
    private MissionsMIDlet midlet;
    private int SCREEN_HEIGHT;
    private int SCREEN_WIDTH;
    private int BoardY;
    private int paddingTop;
    private static Random random;
    private int total;
    private long lastTime;
    private int stateTimer;
    public String[] lines;
    public byte act = 2;
    private boolean active = true;
    private boolean halted;
    private Image backgroundImage;
    private Image markerImage;
    private Image[] frames;
    private Image titleImage;
    private Image bannerImage2;
    private Image endImage;
    private Image bdgImage;
    private Image extraImage;
    private byte phase;
    private byte nextPhase;
    private byte previousPhase;
    private byte subState;
    public int[][] grid;
    private static final byte[][] spriteRects = {{19, 2, 28, 28, 35, 11}, {19, 7, 28, 30, 27, 14}, {50, 32, 60, 51, 26, 41},
            {37, 24, 47, 41, 26, 33}, {59, 23, 69, 53, 26, 32}, {28, 15, 39, 48, 26, 31}};
    private byte menuIndex;
    private byte menuCount;
    private byte menuLimit = 15;
    private byte menuOffset;
    private int speed = 4;
    private int maxSpeed = 10;
    private int scroll;
    private int scrollOffset = 0;
    public int[][][] trajectories = {{{1, -2}, {2, -5}, {3, -9}}, {{0, -2}, {1, -5}, {1, -9}}, {{0, -2}, {0, -3}, {0, -9}},
            {{0, -2}, {-1, -5}, {-1, -9}}, {{0, -2}, {-1, -5}, {-1, -9}}};
    private int targetX;
    private int targetY;
    private int targetIndex;
    public byte attackBonus;
    public byte defenseBonus;
    public byte hintUsed;
    private boolean[] LevelA;
    private byte levelIndex;
    private byte lastLevel;
    private int animTick;
    // health bar colours, from full (green) to empty (red)
    private static final int[] healthColors = {65280, 10551040, 13827840, 16776960, 16765440, 16752640, 16737280, 16711680,
            16711680};
    private int selectedIcon;
    private byte[] keyStates = new byte[3];
    private boolean[] fresh = new boolean[3];
    private byte[] stageStatus;
    private byte colorIndex;
    private boolean flag;
    private byte focus;
    private byte BoardX;
    private byte gridColumns;
    private byte BoardRow;
    private byte gridRows;
    public String[] labels;
    public String[] helpLines;
    public String[] aboutLines;
    public String[] playerNames;
    private int selectedIndex = 0;
    public int freeCount;

    private void drawProgress(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[10]);
        g.drawImage(bannerImage2, 8, 30, Graphics.LEFT | Graphics.TOP);
        int CPx = 0;
        int lineOffset = 0;
        // The text column starts at x 59, right of the banner, and keeps a 4-pixel right margin.
        int textWidth = SCREEN_WIDTH - 59 - 4;
        int color;
        // At 100 % or more the badge is shown, the text moves down 12 pixels and switches to
        // colour 0.
        if (colorIndex >= 100) {
            color = 0;
            CPx = 12;
            int badgeX = (textWidth - bdgImage.getWidth()) / 2;
            g.drawImage(bdgImage, 59 + badgeX, 30, Graphics.LEFT | Graphics.TOP);
        } else {
            color = 3;
        }
        lines = splitTextToLines(labels[49], textWidth, 1);
        int i;
        for (i = 0; i < lines.length; i++) {
            int lineX = (textWidth - stringWidth(lines[i], 1)) / 2;
            drawAligned(g, lines[i], 59 + lineX, 60 + CPx + i * 15, SCREEN_WIDTH, 4, 1, color);
        }
        int percentX = (textWidth - stringWidth(colorIndex + "%", 1)) / 2;
        drawAligned(g, colorIndex + "%", 59 + percentX, 60 + i * 15 + CPx, SCREEN_WIDTH, 4, 1, color);
        lines = splitTextToLines(labels[49] + "\n" + colorIndex + "%", SCREEN_WIDTH - 59 - 4, 1);
        drawAligned(g, labels[11], 0, 124, SCREEN_WIDTH, 1, 0, focus == 0 ? 0 : 3);
        drawAligned(g, labels[12], 0, 144, SCREEN_WIDTH, 1, 0, focus == 1 ? 0 : 3);
        drawAligned(g, labels[13], 0, 164, SCREEN_WIDTH, 1, 0, focus == 2 ? 0 : 3);
    }

    private void drawOptionsMenu(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[17]);
        drawAligned(g, labels[28], 0, 65, SCREEN_WIDTH, 1, 1, focus == 0 ? 0 : 3);
        drawAligned(g, labels[18], 0, 80, SCREEN_WIDTH, 1, 1, focus == 1 ? 0 : 3);
        drawAligned(g, labels[26], 0, 95, SCREEN_WIDTH, 1, 1, focus == 2 ? 0 : 3);
        lines = splitTextToLines(labels[27], SCREEN_WIDTH - 2, 1);
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                drawAligned(g, lines[i], 0, 110 + i * 15, SCREEN_WIDTH, 1, 1, focus == 3 ? 0 : 3);
            }
        }
    }

    private void drawScoreTable(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[18]);
        drawTextBox(g, 5, 32, 166, 10, 1, helpLines, 8224125, 3223857, true, 1);
    }

    private void drawConfirmDialog(Graphics g) {
        clearScreen(g);
        if (phase == 16) {
            drawMessage(g, labels[28]);
            String value;
            if (act == 0) {
                value = labels[31];
            } else {
                // act 1 and above selects labels[41] onwards.
                value = labels[41 + (act - 1)];
            }
            drawAligned(g, value, 0, 90, SCREEN_WIDTH, 1, 1, 0);
            // The arrows are hidden one frame in six, which makes them blink.
            if (total % 6 != 1) {
                drawArrow(g, 50, 93, 2);
                drawArrow(g, SCREEN_WIDTH - 50, 93, 3);
            }
        } else {
            drawMessage(g, labels[29]);
            drawAligned(g, active ? labels[30] : labels[31], 0, 90, SCREEN_WIDTH, 1, 1, 0);
            if (total % 6 != 1) {
                drawArrow(g, 50, 93, 2);
                drawArrow(g, SCREEN_WIDTH - 50, 93, 3);
            }
        }
    }

    private void drawMissionList(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[26]);
        for (int i = 0; i < 5; i++) {
            drawAligned(g, aboutLines[i], 0, 48 + (i * 15), SCREEN_WIDTH, 1, 1, 0);
        }
    }

    private void drawBriefing(Graphics g) {
        clearScreen(g);
        String text = null;
        String headerText = null;
        switch (phase) {
            case 19:
                headerText = labels[27];
                text = labels[44];
                break;
            case 22:
                headerText = labels[16];
                text = labels[45];
                break;
            case 23:
                headerText = labels[16];
                text = labels[46];
                break;
            case 24:
                text = labels[47];
                headerText = null;
                break;
            case 32:
                headerText = labels[39];
                text = labels[62] + "\n" + labels[63];
                break;
            default:
                break;
        }
        if (headerText != null) {
            drawMessage(g, headerText);
        }
        lines = splitTextToLines(text, SCREEN_WIDTH, 1);
        drawTextBox(g, 0, 50, SCREEN_WIDTH, lines.length, 0, lines, 0, 0, false, 1);
        drawAligned(g, labels[32], 0, 120, SCREEN_WIDTH, 1, 1, focus == 0 ? 0 : 3);
        drawAligned(g, labels[33], 0, 136, SCREEN_WIDTH, 1, 1, focus == 1 ? 0 : 3);
    }

    private void drawLevelSelect(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[12]);

        drawAligned(g, labels[21], 0, 26, SCREEN_WIDTH, 1, 1, focus == 0 ? 0 : 3);
        drawAligned(g, labels[22], 0, 41, SCREEN_WIDTH, 1, 1, focus == 1 ? 0 : 3);
        drawAligned(g, labels[23], 0, 56, SCREEN_WIDTH, 1, 1, focus == 2 ? 0 : 3);

        if (focus == 0) {
            gridColumns = 5;
            gridRows = 1;
        } else if (focus == 1) {
            gridColumns = 4;
            gridRows = 1;
        } else if (focus == 2) {
            gridColumns = 4;
            gridRows = 2;
        }

        int startX = 0;
        int iconIndex = 0;

        if (focus == 0) {
            // 124 is 5 cells at a 25-pixel pitch minus 1, and 99 is 4 cells. Both centre the grid.
            startX = (SCREEN_WIDTH - 124) / 2;
        } else if (focus == 1) {
            startX = (SCREEN_WIDTH - 99) / 2;
            // LevelA ranges per tab are 0..3 for focus 0, 4..6 for focus 1 and 7..13 for focus 2.
            iconIndex = 4;
        } else if (focus == 2) {
            startX = (SCREEN_WIDTH - 99) / 2;
            iconIndex = 7;
        }
        if (phase == 12 || phase == 13) {
            drawSelection(g, startX - 1 + BoardX * 25, 71 + 19 * BoardRow, 26, 20);
        }
        int x2 = startX;
        int y2 = 72;
        int x = 1;

        // the first cell always holds icon 14
        drawButtonIcon(g, 14, x2, y2);
        x2 += 25;

        for (int y = 0; y < gridRows; y++) {
            for (; x < gridColumns; x++) {
                g.setColor(4471941);
                g.fillRect(x2, y2, 24, 18);
                if (LevelA[iconIndex]) {
                    drawButtonIcon(g, iconIndex, x2, y2);
                }
                x2 += 25;
                iconIndex++;
            }
            y2 += 19;
            x2 = startX;
            x = 0;
        }

        String desc = null;
        lines = null;
        // Row 0 lists the 3 skills of focus 1. Row 1 lists the 7 skills of the 4x2 grid of focus
        // 2, excluding the fixed first cell. Both are indexed by BoardX - 1 + BoardRow * 4.
        byte[][] skill = {{8, 7, 9}, {0, 1, 2, 3, 6, 5, 4}};

        // The fixed first cell is handled here. This is what keeps BoardX - 1 from being -1 on row
        // 0 below.
        if (BoardX == 0 && BoardRow == 0 && phase != 11) {
            lines = splitTextToLines(labels[60], 152, 1);
        } else if (phase == 13) {
            if (focus == 0) {
                if (LevelA[BoardX - 1]) {
                    desc = labels[93 + (BoardX - 1)] + "\n" + labels[97 + (BoardX - 1)] + "\n" + labels[101 + (BoardX - 1)]
                            + "\n\n" + labels[57] + "\n" + labels[105 + (BoardX - 1)];
                }
            } else if (focus == 1) {
                byte ski = skill[focus - 1][BoardX - 1 + (BoardRow * 4)];
                byte re = 0;
                if (ski == 8) {
                    re = attackBonus;
                } else if (ski == 7) {
                    re = defenseBonus;
                } else if (ski == 9) {
                    re = hintUsed;
                }
                if (LevelA[4 + (BoardX - 1)]) {
                    // labels[109 + skill] is a skill's name and labels[126 + skill] its
                    // description. Skills 8, 7 and 9 also show their counters.
                    desc = labels[109 + ski] + " (" + re + ") " + "\n" + labels[126 + ski];
                }
            } else {
                byte ski = skill[focus - 1][BoardX - 1 + (BoardRow * 4)];
                if (LevelA[7 + (BoardX - 1) + (BoardRow * 4)]) {
                    desc = labels[109 + ski] + "\n" + labels[126 + ski];
                }
            }
            if (desc != null) {
                lines = splitTextToLines(desc, 152, 1);
            }
        } else if (phase == 12) {
            if (focus == 0) {
                if (LevelA[BoardX - 1]) {
                    desc = labels[93 + (BoardX - 1)] + "\n" + labels[97 + (BoardX - 1)] + "\n" + labels[59];
                }
            } else if (focus == 1) {
                byte ski = skill[focus - 1][BoardX - 1 + (BoardRow * 4)];
                byte re = 0;
                if (ski == 8) {
                    re = attackBonus;
                } else if (ski == 7) {
                    re = defenseBonus;
                } else if (ski == 9) {
                    re = hintUsed;
                }
                if (LevelA[4 + (BoardX - 1)]) {
                    desc = labels[109 + ski] + " (" + re + ") " + "\n" + labels[59];
                }
            } else {
                byte ski = skill[focus - 1][BoardX - 1 + (BoardRow * 4)];
                if (LevelA[7 + (BoardX - 1) + (BoardRow * 4)]) {
                    desc = labels[109 + ski] + "\n" + labels[59];
                }
            }
            lines = splitTextToLines(desc, 152, 1);
        } else {
            lines = splitTextToLines(labels[58], 152, 1);
        }
        drawTextBox(g, 5, 114, 166, 4, 1, lines, 4471940, 2367556, true, 4);
    }

    private void drawWeaponSelect(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[11]);

        byte selectedSlot = 0;
        byte[] slotOrder = {0, 2, 1};
        // Slot order 0, 2, 1 draws slot 1 over slot 2, since cards overlap diagonally. An entry of
        // -1 is an empty slot.
        for (int i = 0; i < 3; i++) {
            byte cIndex = keyStates[slotOrder[i]];
            if (cIndex != -1) {
                if (cIndex != levelIndex) {
                    drawCard(g, cIndex, playerNames[cIndex], 0, 6 + (18 * slotOrder[i]), 30 + (15 * slotOrder[i]), stageStatus[cIndex], false);
                } else {
                    selectedSlot = slotOrder[i];
                }
            }
        }

        // the selected card is drawn last, on top of the others
        drawSelection(g, 6 + (18 * selectedSlot) - 1, 30 + (15 * selectedSlot) - 1, 131, 32);
        drawCard(g, levelIndex, playerNames[levelIndex], 0, 6 + (18 * selectedSlot), 30 + (15 * selectedSlot), stageStatus[levelIndex], true);

        drawBoard(g, 6, 171);
    }

    private void drawUnitInfo(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[13]);
        drawCard(g, levelIndex, playerNames[levelIndex], 0, 24, 24, stageStatus[levelIndex], true);
        drawBoard(g, 6, 132);
        if (fmtEntry((byte) (1 << 4))) {
            lines = splitTextToLines(labels[67], SCREEN_WIDTH - 8, 1);
        } else {
            lines = splitTextToLines(labels[66], SCREEN_WIDTH - 8, 1);
        }
        drawTextBox(g, 0, 140, SCREEN_WIDTH, lines.length, 0, lines, 0, 0, false, 1);
    }

    private void drawGridSelect(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[34]);

        g.setColor(5066061);
        g.fillRect(21, 42, 134, 30);
        g.setColor(0);
        g.fillRect(25, 47, 126, 20);

        drawSelection(g, 25 + (BoardX * 25), 47, 26, 20);

        drawButtonIcon(g, 15, 26, 48);

        // Cells 1 to 4 show skills 7 to 10. Locked ones are drawn as empty grey cells. Cell 0
        // always shows icon 15.
        for (int i = 1; i < 5; i++) {
            if (LevelA[6 + i]) {
                drawButtonIcon(g, 6 + i, 26 + (i * 25), 48);
            } else {
                g.setColor(4471941);
                g.fillRect(26 + (i * 25), 48, 24, 18);
            }
        }

        String desc = null;
        if (BoardX != 0 && LevelA[6 + BoardX]) {
            // labels[108 + BoardX] lines up with labels[109 + skill] for skill 6 + BoardX.
            desc = labels[108 + BoardX] + "\n" + labels[125 + BoardX];
        }
        lines = splitTextToLines(desc, 152, 1);
        drawTextBox(g, 4, 84, 168, 6, 1, lines, 4471940, 2367556, false, 20);
    }

    private void drawSelectedItem(Graphics g) {
        clearScreen(g);
        drawCard(g, levelIndex, playerNames[levelIndex], 0, 24, 4, 1, true);
        // Draws whatever lines already holds, so it must be filled before this screen is shown.
        drawTextBox(g, 4, 38, 168, 9, 1, lines, 4471941, 3156032, true, 4);
    }

    // Closes the board with lines from the top and bottom edges; true once it is fully covered.
    private boolean drawTransition(Graphics g) {
        // selectedIndex keeps the progress between frames and only grows here, so it must be 0
        // when a transition starts. Each call adds 2 and allows one more line pair than the new
        // value.
        selectedIndex += 2;
        int color = 40;
        g.setColor(color, color, color);
        freeCount = 0;
        // Top lines move down and bottom lines move up in 4-pixel steps. The loop stops early once
        // freeCount passes selectedIndex. For example, with selectedIndex at 6, seven pairs are
        // drawn.
        for (int i = 0; i < paddingTop; i += 4) {
            if (freeCount++ > selectedIndex) {
                return false;
            }
            g.drawLine(0, BoardY + i, SCREEN_WIDTH, BoardY + i);
            g.drawLine(0, BoardY + paddingTop - i - 2, SCREEN_WIDTH, BoardY + paddingTop - i - 2);
        }
        // Reached after paddingTop / 4 calls. With paddingTop 160, that is the 40th call, when
        // selectedIndex is 80.
        if (selectedIndex >= paddingTop / 2) {
            return true;
        }
        return false;
    }

    private void drawCostPanel(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[15]);
        if (!flag) {
            drawCard(g, lastLevel, playerNames[lastLevel], 0, (SCREEN_WIDTH - 128) / 2, 30, 3, true);
            if (lastLevel > 36) {
                drawAligned(g, labels[49], 0, 86, SCREEN_WIDTH, 1, 1, 3);
                drawAligned(g, colorIndex + "%", 0, 102, SCREEN_WIDTH, 1, 1, 3);
            } else {
                String[] queue = new String[3];
                int count = 0;
                // At most 3 entries, matching the 3 slots in keyStates and fresh, so queue never
                // overflows.
                for (int i = 0; i < keyStates.length; i++) {
                    if (fresh[i]) {
                        int itemId = keyStates[i];
                        String skillName;
                        if (itemId < 37) {
                            skillName = labels[51] + " " + itemId + " " + labels[50];
                        } else {
                            // Ids from 37 use a second numbering. For example, 40 is shown as 4.
                            skillName = labels[68] + " " + (itemId - 36) + " " + labels[50];
                        }
                        count++;
                        queue[count - 1] = skillName;
                    }
                }

                if (count > 0) {
                    drawTextBox(g, 2, 74, SCREEN_WIDTH - 4, count, 0, queue, 15127912, 0, false, 4);
                }
            }
            drawAligned(g, labels[8], 0, 144, SCREEN_WIDTH, 1, 1, focus == 0 ? 0 : 3);

            // The second option exists only for ids below 37, so focus should not reach 1
            // otherwise.
            if (lastLevel < 37) {
                drawAligned(g, labels[35], 0, 164, SCREEN_WIDTH, 1, 1, focus == 1 ? 0 : 3);
            }
        } else {
            drawCard(g, levelIndex, playerNames[levelIndex], 0, (SCREEN_WIDTH - 128) / 2, 30, 3, true);
            drawAligned(g, labels[8], 0, 144, SCREEN_WIDTH, 1, 1, focus == 0 ? 0 : 3);
        }
    }

    private void drawPreview(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[37]);
        int padding = 4;
        int endRelX = (SCREEN_WIDTH - endImage.getWidth()) / 2;
        g.setColor(14737632);
        g.fillRect(endRelX - padding, 35 - padding, endImage.getWidth() + padding * 2, endImage.getHeight() + padding * 2);
        g.drawImage(endImage, endRelX, 35, Graphics.LEFT | Graphics.TOP);
        // Draws whatever lines already holds, so it must be filled before this screen is shown.
        drawTextBox(g, 4, 146, 168, 2, 1, lines, 4471941, 3156032, true, 4);
    }

    private void drawLoadout(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[38]);

        int iconX = (SCREEN_WIDTH - 24) / 2;
        drawSelection(g, iconX - 2, 28, 28, 22);
        g.setColor(4471941);
        g.fillRect(iconX, 30, 24, 18);
        drawButtonIcon(g, selectedIcon, iconX, 30);
        // Draws whatever lines already holds, so it must be filled before this screen is shown.
        drawTextBox(g, 4, 56, 168, 8, 1, lines, 4471941, 3156032, true, 4);
    }

    private void drawYesNo(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[14]);
        drawCard(g, levelIndex, playerNames[levelIndex], 0, (SCREEN_WIDTH - 128) / 2, 30, 2, true);

        drawAligned(g, labels[20], 0, 144, SCREEN_WIDTH, 1, 1, focus == 0 ? 0 : 3);
        drawAligned(g, labels[19], 0, 164, SCREEN_WIDTH, 1, 1, focus == 1 ? 0 : 3);
    }

    private void drawSettingsMenu(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[16]);
        drawAligned(g, labels[28], 0, 65, SCREEN_WIDTH, 1, 1, focus == 0 ? 0 : 3);
        drawAligned(g, labels[18], 0, 80, SCREEN_WIDTH, 1, 1, focus == 1 ? 0 : 3);
        drawAligned(g, labels[12], 0, 95, SCREEN_WIDTH, 1, 1, focus == 2 ? 0 : 3);
        drawAligned(g, labels[20], 0, 110, SCREEN_WIDTH, 1, 1, focus == 3 ? 0 : 3);
        drawAligned(g, labels[19], 0, 125, SCREEN_WIDTH, 1, 1, focus == 4 ? 0 : 3);
    }

    private void drawHelp(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[40]);

        lines = splitTextToLines(labels[64] + "\n " + labels[65], SCREEN_WIDTH - 8, 1);

        drawTextBox(g, 0, 155, SCREEN_WIDTH, lines.length, 0, lines, 0, 0, false, 1);
        // Sprites are drawn 35 pixels higher here. The translate must be undone afterwards because
        // the Graphics object is shared with later drawing.
        g.translate(0, -35);
        drawUnitSprites(g);
        g.translate(0, 35);
    }

    private void drawPortalLink(Graphics g) {
        clearScreen(g);
        if (titleImage != null) {
            g.drawImage(titleImage, 0, 16, Graphics.LEFT | Graphics.TOP);
        }
        lines = splitTextToLines("Go to the video games section of the portal", SCREEN_WIDTH - 8, 1);
        // Centred vertically at 15 pixels per line.
        drawTextBox(g, 0, (SCREEN_HEIGHT - (15 * lines.length)) / 2, SCREEN_WIDTH, lines.length, 0, lines, 0, 0, false, 1);
    }

    private void drawBackground(Graphics g) {
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, BoardY, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawUnitSprites(Graphics g) {
        // Flag 16 lets sprites leave the board area; otherwise drawing is clipped to it.
        if (!hasFlag(16)) {
            g.setClip(0, BoardY, SCREEN_WIDTH, paddingTop);
        }
        int yOffset = 0;

        if (frames != null) {
            // units are drawn layer by layer, by the layer held in grid[col][6]
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 5; col++) {
                    int type = -1;

                    // States 7 to 10 are drawn as icons 4, 6, 17 and 18 instead of animation
                    // frames. State -1 draws nothing.
                    if (grid[col][1] == 7) {
                        type = 4;
                    } else if (grid[col][1] == 8) {
                        type = 6;
                    } else if (grid[col][1] == 9) {
                        type = 17;
                    } else if (grid[col][1] == 10) {
                        type = 18;
                    }

                    if (type != -1) {
                        // Effect icons are drawn only on their unit's layer. From frame 9 on they
                        // appear only on even ticks, so they flicker out.
                        if ((grid[col][6] == row) && (grid[col][2] < 9 || total % 2 == 0)) {
                            // randomInt(3) - 1 jitters the icon by -1..1 pixel on each axis.
                            // Subtracting 12 and 9 centres the 24x18 icon on the point given by
                            // spriteRects columns 2 and 3.
                            drawButtonIcon(g, type, grid[col][3] + spriteRects[grid[col][0]][2] + (randomInt(3) - 1) - 12,
                                    BoardY + grid[col][4] + spriteRects[grid[col][0]][3] + (randomInt(3) - 1) - 9);
                        }
                    } else if (grid[col][1] != -1 && grid[col][6] == row) {
                        int c = 0;
                        if ((grid[col][0] == 3 || grid[col][0] == 2) && grid[col][1] == 1) {
                            // Kinds 2 and 3 in state 1 are raised by 100 - 33 * frame pixels: 100,
                            // 67, 34, then 1.
                            c = 100 - (33 * grid[col][2]);
                        }
                        // animFrames maps kind, state and frame to a levelData row. That row holds
                        // the draw offset (0, 1), the size (2, 3) and the source position (4, 5)
                        // inside frames[kind].
                        byte j = animFrames[grid[col][0]][grid[col][1]][grid[col][2]];
                        g.drawRegion(frames[grid[col][0]], levelData[j][4], levelData[j][5], levelData[j][2], levelData[j][3],
                                Graphics.TRANS_NONE, grid[col][3] + levelData[j][0], BoardY + grid[col][4] - c + levelData[j][1],
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        if (!hasFlag(16)) {
            g.setClip(0, BoardY, SCREEN_WIDTH, paddingTop);
        }
    }

    private void drawCursor2(Graphics g) {
        if (waveConfig[levelIndex][1] == 3) {
            g.drawImage(markerImage, 87, BoardY + 63 - 8, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawHealthBars(Graphics g) {
        for (int i = 0; i < grid.length; i++) {
            // Bars show only for states below 7 other than -1 and 1, for kinds other than 5, and
            // while grid[i][5] is positive.
            if (grid[i][1] < 7 && grid[i][1] != -1 && grid[i][1] != 1 && grid[i][0] != 5 && grid[i][5] > 0) {
                int shade = 100;
                g.setColor(0, 0, 0);
                // A 22x4 black frame sits one pixel outside the 20x2 bar. Its position comes from
                // spriteRects columns 0 and 1.
                g.fillRect(grid[i][3] + spriteRects[grid[i][0]][0] - 1, BoardY + grid[i][4] + spriteRects[grid[i][0]][1] - 1, 22, 4);

                g.setColor(shade, shade, shade);
                g.fillRect(grid[i][3] + spriteRects[grid[i][0]][0], BoardY + grid[i][4] + spriteRects[grid[i][0]][1], 20, 2);
                // state 3 makes the filled part blink
                if (grid[i][1] != 3 || total % 2 == 1) {
                    // Colour index is grid[i][8] * 9 / grid[i][7], clamped to 8. With 5 of 10,
                    // that is 45 / 10 = 4. grid[i][7] must not be 0.
                    g.setColor(healthColors[Math.min(grid[i][8] * healthColors.length / grid[i][7], healthColors.length - 1)]);
                    // Multiplying before dividing keeps integer precision. With 5 of 10 the bar is
                    // 10 of 20 pixels. The clamp covers values above the maximum.
                    int bar_w = 20 * grid[i][8] / grid[i][7];
                    if (bar_w > 20) {
                        bar_w = 20;
                    }
                    g.fillRect(grid[i][3] + spriteRects[grid[i][0]][0], BoardY + grid[i][4] + spriteRects[grid[i][0]][1], bar_w, 2);
                }
            }
        }
    }
}
