/*
 * Draws the game's menu, collection and item-card screens on a MIDP Canvas, and holds the rules
 * that decide item slot availability, item state and unlock rewards from saved progress. Drawing
 * methods take their text from gameData.allText by fixed index and their progress bytes from
 * gameData.saveBuffer, and pass glyphs and icons to renderer. Animation state lives in fields that
 * the draw calls read or advance themselves: animFrame2 is read modulo 4 for bobbing arrows, while
 * colorIndex, loadCounter and scrollTick step forward inside the calls that use them, so each
 * repaint moves those effects by one step. keyPressed is a bit mask that the two index-stepping
 * helpers read to move a cursor with wrap-around.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int gameNum;
    /**
     * Chooses the branch in drawScreen: 0 is the collection grid, 1 a centered image, 99 a single
     * message; any other value leaves only the black clear.
     */
    private int menuState;
    public boolean active = false;
    /**
     * Only animFrame2 % 4 is used: values 2 and 3 give one arrow pose and 0 and 1 the other, so
     * the arrows alternate every two frames.
     */
    public int animFrame2 = 0;
    /**
     * Step counter for drawWipe; it is incremented once per call and not reset there, so it must
     * start at 0 for a wipe to run from the beginning.
     */
    private int loadCounter = 0;
    /**
     * Position in the 15-entry pulse cycle of fillPulseRect.
     */
    private int colorIndex = 0;
    /**
     * While 0, getItemState first runs the list, gameNum and busy checks that can return 5.
     */
    private int loadedFlag = 0;
    public Image loadedImage;
    public Image backImage;
    public Image[] icons = new Image[20];
    public Image[] images;
    public int[] params = new int[8];
    public int state = 0;
    /**
     * itemIds, itemTypes, itemCounts and itemActive are parallel by slot; loadSlots packs valid
     * slots to the front, and only the first slotCount entries belong to the last load.
     */
    public int[] itemIds = new int[3];
    public int[] itemTypes = new int[3];
    public int[] itemCounts = new int[3];
    public boolean[] itemActive = new boolean[3];
    public int slotCount = 0;
    public byte[] codes = new byte[10];
    /**
     * In drawScreen, cursorCol[0] and cursorRow[0] give the selected grid cell, and a negative
     * column hides both the highlight and the description; drawMenuPanel uses cursorCol[menuIndex]
     * == 0 to choose between its two lists.
     */
    public int[] cursorCol = new int[5];
    public int[] cursorRow = new int[5];
    public int[] indices = new int[4];
    public int menuIndex = 0;
    public Renderer renderer;
    public GameData gameData;
    /**
     * Bit mask read by stepIndexUpDown (4096 back, 32768 forward) and stepIndexLeftRight (8192
     * back, 16384 forward).
     */
    public int keyPressed = 0;
    public boolean busy = false;
    public String[] messages;
    /**
     * First list entry shown by drawMenuPanel case 1; it is clamped to 0..maxScroll on every call.
     */
    private int scrollOffset = 0;
    /**
     * Height of the top and bottom bars of the list panel; it is taken off twice when working out
     * how many lines fit.
     */
    private int barHeight = 11;
    /**
     * Horizontal scroll position of long card titles; it grows by 2 per animated drawItemCard call
     * and drops to -20 after each full loop, which holds the title still for 10 animated calls.
     */
    private int scrollTick;
    /**
     * Card stripe colours indexed by drawItemCard's type, so type must be in 0..5.
     */
    private int[] colorPalette = {4471941, 15127912, 12885504, 9069568, 3156032, 14945061};
    private boolean shown = false;
    public int level = 2;
    public int offset = 0;
    public int counter;

    /**
     * Draws the panel chosen by menuID: 0 is an option flanked by bobbing arrows, 1 a scrolling
     * two-column list under a title, 3 and 4 a wrapped text page, and 5 a centered line; 3 to 5
     * add a two-option prompt at the bottom. curpos picks the option text from str[menuID]. y is
     * the style of the first prompt line and (y + 1) % 2 the style of the second, so y = 0 gives
     * styles 0 and 1 and y = 1 gives 1 and 0.
     */
    public void drawMenuPanel(Graphics g3, int menuID, int curpos, int y) {
        String[][] str = {new String[]{gameData.allText[279], gameData.allText[280], gameData.allText[281], gameData.allText[193]}, new String[]{gameData.allText[285], gameData.allText[286]}, new String[]{gameData.allText[287], gameData.allText[288]}, new String[]{gameData.allText[287], gameData.allText[288]}};
        // Each entry is a label and a right-aligned value; an empty value draws nothing. A label
        // starting with "[" is drawn half a line lower.
        String[][] staffer = {new String[]{gameData.allText[289], gameData.allText[290]}, new String[]{gameData.allText[291], gameData.allText[292]}, new String[]{gameData.allText[293], gameData.allText[294]}, new String[]{gameData.allText[295], gameData.allText[296]}, new String[]{gameData.allText[297], gameData.allText[298]}, new String[]{gameData.allText[299], gameData.allText[300]}, new String[]{gameData.allText[301], ""}, new String[]{gameData.allText[302], gameData.allText[292]}, new String[]{gameData.allText[303], gameData.allText[304]}, new String[]{gameData.allText[305], gameData.allText[306]}, new String[]{gameData.allText[312], ""}, new String[]{gameData.allText[313], gameData.allText[292]}};
        // Used when cursorCol[menuIndex] is not 0; it holds 13 entries against staffer's 12, and
        // maxScroll and the down-arrow test follow whichever list is active.
        String[][] stafferAlt = {new String[]{gameData.allText[307], gameData.allText[304]}, new String[]{gameData.allText[308], gameData.allText[306]}, new String[]{gameData.allText[309], gameData.allText[292]}, new String[]{gameData.allText[293], gameData.allText[294]}, new String[]{gameData.allText[295], gameData.allText[296]}, new String[]{gameData.allText[297], gameData.allText[298]}, new String[]{gameData.allText[299], gameData.allText[300]}, new String[]{gameData.allText[301], ""}, new String[]{gameData.allText[302], gameData.allText[292]}, new String[]{gameData.allText[303], gameData.allText[304]}, new String[]{gameData.allText[305], gameData.allText[306]}, new String[]{gameData.allText[312], ""}, new String[]{gameData.allText[313], gameData.allText[292]}};
        int showBottom = 0;
        int showTitle = 0;
        int top = 85;
        // Worked example: on a 320-pixel-high canvas, panelHeight = 320 - 85 - 22 = 213, and with
        // a lineHeight of 13, visibleLines = (213 - 22) / 13 = 14 rows, which is 7 entries at two
        // rows each.
        int panelHeight = getHeight() - top - 22;
        int visibleLines = (panelHeight - barHeight * 2) / renderer.lineHeight;
        // The bars and frame are drawn before any text, so list text lies over them.
        if (menuID == 1) {
            g3.setColor(50, 50, 50);
            g3.fillRect(12, top - 3, getWidth() - 23, barHeight);
            g3.fillRect(12, top + panelHeight - barHeight - 2 - 4, getWidth() - 23, barHeight);
            g3.setColor(100, 100, 100);
            g3.drawRect(10, top - 5, getWidth() - 20, panelHeight);
        }
        g3.setColor(255, 255, 255);
        // Each entry takes two rows, so the last offset is entries minus visibleLines / 2; with 12
        // entries and 14 rows, maxScroll = 12 - 7 = 5, which brings the last entry to the bottom.
        // A negative maxScroll clamps to 0. The clamp runs for every menuID, although only case 1
        // reads scrollOffset.
        int maxScroll = (cursorCol[menuIndex] == 0 ? staffer.length : stafferAlt.length) - visibleLines / 2;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll > 0 ? maxScroll : 0;
        }
        switch (menuID) {
            case 0:
                renderer.drawTextCentered(g3, gameData.allText[200], 80, 2);
                // The arrows move 2 pixels between the two animFrame2 poses.
                if (animFrame2 % 4 >= 2) {
                    renderer.drawIcon(g3, 1, 60, 96, false);
                    renderer.drawIcon(g3, 1, 164, 96, true);
                } else {
                    renderer.drawIcon(g3, 1, 58, 96, false);
                    renderer.drawIcon(g3, 1, 166, 96, true);
                }
                drawCenteredText(g3, str[menuID][curpos], 96);
                break;
            case 1: {
                int row = 0;
                int index;
                if (cursorCol[menuIndex] == 0) {
                    index = scrollOffset;
                    // Row steps by 2 and index by 1, because each entry uses a label row and a
                    // value row. On exit, index is the first entry not drawn, which the down-arrow
                    // test below relies on.
                    for (; row < visibleLines && index < staffer.length; row += 2, index++) {
                        int indent;
                        if (staffer[index][0].startsWith("[")) {
                            indent = renderer.lineHeight / 2;
                        } else {
                            indent = 0;
                        }
                        // shadow first, then the text itself
                        g3.setColor(120, 120, 120);
                        // Anchor 20 is TOP|LEFT; the grey copy sits one pixel right and down so
                        // the white text drawn next shows a shadow.
                        g3.drawString(staffer[index][0], 21, top + barHeight + renderer.lineHeight * row + 1 + indent, 20);
                        g3.setColor(255, 255, 255);
                        g3.drawString(staffer[index][0], 20, top + barHeight + renderer.lineHeight * row + indent, 20);
                        // Anchor 24 is TOP|RIGHT, so values line up on their right edge 20 pixels
                        // from the canvas edge, one row under their label.
                        g3.drawString(staffer[index][1], getWidth() - 20, top + barHeight + renderer.lineHeight * (row + 1), 24);
                    }
                } else {
                    index = scrollOffset;
                    for (; row < visibleLines && index < stafferAlt.length; row += 2, index++) {
                        int indent;
                        if (stafferAlt[index][0].startsWith("[")) {
                            indent = renderer.lineHeight / 2;
                        } else {
                            indent = 0;
                        }
                        g3.setColor(120, 120, 120);
                        g3.drawString(stafferAlt[index][0], 21, top + barHeight + renderer.lineHeight * row + 1 + indent, 20);
                        g3.setColor(255, 255, 255);
                        g3.drawString(stafferAlt[index][0], 20, top + barHeight + renderer.lineHeight * row + indent, 20);
                        g3.drawString(stafferAlt[index][1], getWidth() - 20, top + barHeight + renderer.lineHeight * (row + 1), 24);
                    }
                }
                showTitle = 1;
                // scroll arrows
                if (scrollOffset != 0) {
                    // The up arrow shows only when scrolled past the first entry; its y alternates
                    // with animFrame2.
                    renderer.drawIcon(g3, 101, (getWidth() - 12) / 2, top - (animFrame2 % 4 >= 2 ? 6 : 7), false);
                }
                // The down arrow shows only when the loop stopped on rows before reaching the end
                // of the active list.
                if (index < (cursorCol[menuIndex] == 0 ? staffer.length : stafferAlt.length)) {
                    renderer.drawIcon(g3, 102, (getWidth() - 12) / 2, top + panelHeight - barHeight - (animFrame2 % 4 >= 2 ? 8 : 7), false);
                }
                break;
            }
            // No case 2 exists, so menuID 2 reaches default and draws nothing here.
            case 3:
                showTitle = 0;
                drawTextLines(g3, gameData.allText[275], 126, getWidth() - 12);
                showBottom = 1;
                break;
            case 4:
                drawTextLines(g3, gameData.allText[311], 126, getWidth() - 10);
                showBottom = 1;
                showTitle = 0;
                break;
            case 5:
                drawCenteredText(g3, gameData.allText[176], 126);
                showBottom = 1;
                showTitle = 0;
                break;
            default:
                break;
        }
        // The title is drawn after the switch and only for case 1, with its arrows 12 pixels
        // further apart than in case 0.
        if (showTitle == 1) {
            if (animFrame2 % 4 >= 2) {
                renderer.drawIcon(g3, 1, 50, 60, false);
                renderer.drawIcon(g3, 1, 174, 60, true);
            } else {
                renderer.drawIcon(g3, 1, 48, 60, false);
                renderer.drawIcon(g3, 1, 176, 60, true);
            }
            drawCenteredText(g3, str[menuID][curpos], 60);
        }
        if (showBottom == 1) {
            int selected = y;
            renderer.drawTextCentered(g3, gameData.allText[194], 180, selected);
            int other = (selected + 1) % 2;
            renderer.drawTextCentered(g3, gameData.allText[195], 204, other);
        }
    }

    /**
     * Clears the canvas to black, then draws the screen chosen by menuState. In case 0 it lists
     * the five category names with the current one highlighted, then a grid of that category's
     * entries, and a box describing the selected cell. posMenu and strLens give each category's
     * start and length in saveBuffer. These runs tile bytes 230 to 288 with no gaps: 230+9=239,
     * 239+15=254, 254+18=272, 272+7=279 and 279+10=289.
     */
    public void drawScreen(Graphics g3) {
        int[] posMenu = {272, 239, 230, 254, 279};
        int[] strLens = {7, 15, 9, 18, 10};
        String[] menus = {gameData.allText[239], gameData.allText[240], gameData.allText[241], gameData.allText[242], gameData.allText[243]};
        g3.setColor(0);
        g3.fillRect(0, 0, getWidth(), getHeight());
        switch (menuState) {
            case 0:
                renderer.drawTextCentered(g3, gameData.allText[226], 16, 0);
                for (int i2 = 0; i2 < menus.length; i2++) {
                    if (i2 == menuIndex) {
                        renderer.drawTextCentered(g3, menus[i2], 48 + i2 * 13, 2);
                    } else {
                        renderer.drawTextCentered(g3, menus[i2], 48 + i2 * 13, 4);
                    }
                }
                // The highlight is one pixel left of and above the cell and two pixels larger, so
                // it frames a 24x18 cell; it is drawn first so the cell image covers its middle.
                if (cursorCol[0] >= 0) {
                    fillPulseRect(g3, cursorCol[0] * 25 + 44, cursorRow[0] * 19 + 126, 26, 20);
                }
                try {
                    g3.setColor(4471941);
                    // For menuIndex 4, the first three bytes of the run are skipped, so only 7 of
                    // its 10 cells are drawn.
                    if (menuIndex == 4) {
                        for (int i3 = 0; i3 < strLens[menuIndex] - 3; i3++) {
                            byte idx = gameData.saveBuffer[posMenu[menuIndex] + i3 + 3];
                            if (idx >= 0) {
                                // Cell i sits at column i % 6 and row i / 6; for example, i = 7
                                // gives column 1, row 1, drawn at (70, 146). A non-negative byte
                                // indexes images; a negative byte draws a filled placeholder in
                                // the current colour.
                                g3.drawImage(images[idx], i3 % 6 * 25 + 45, i3 / 6 * 19 + 127, 20);
                            } else {
                                g3.fillRect(i3 % 6 * 25 + 45, i3 / 6 * 19 + 127, 24, 18);
                            }
                        }
                    } else {
                        for (int i4 = 0; i4 < strLens[menuIndex]; i4++) {
                            byte idx2 = gameData.saveBuffer[posMenu[menuIndex] + i4];
                            if (idx2 >= 0) {
                                g3.drawImage(images[idx2], i4 % 6 * 25 + 45, i4 / 6 * 19 + 127, 20);
                            } else {
                                g3.fillRect(i4 % 6 * 25 + 45, i4 / 6 * 19 + 127, 24, 18);
                            }
                        }
                    }
                } catch (Exception e3) {
                    // Any exception while drawing the grid, such as an image index outside images,
                    // blanks the screen, sets errorCode 17 and skips the rest of this frame.
                    g3.setColor(0);
                    g3.fillRect(0, 0, getWidth(), getHeight());
                    gameData.errorCode = 17;
                    return;
                }
                int boxTop = 185;
                // The box runs from y 185 down to two pixels above the footer line, which sits 22
                // pixels above the bottom edge.
                int boxHeight = getHeight() - boxTop - 22 - renderer.lineHeight - 2;
                g3.setColor(5066061);
                g3.drawRect(8, boxTop, getWidth() - 15, boxHeight);
                g3.setColor(16777215);
                if (cursorCol[0] >= 0) {
                    // The cell number uses the same six-per-row layout as the grid, and the +3 for
                    // menuIndex 4 matches the grid's skip, so the description always belongs to
                    // the highlighted cell.
                    int tmpHpMapPos = cursorRow[0] * 6 + cursorCol[0];
                    byte idx3;
                    if (menuIndex == 4) {
                        idx3 = gameData.saveBuffer[posMenu[menuIndex] + tmpHpMapPos + 3];
                    } else {
                        idx3 = gameData.saveBuffer[posMenu[menuIndex] + tmpHpMapPos];
                    }
                    if (idx3 >= 0) {
                        // The short message text and the full text for the same byte are joined by
                        // a newline and wrapped to the box width.
                        drawWrappedText(g3, new StringBuffer().append(gameData.messageText[idx3]).append("\n").append(gameData.fullText[idx3]).toString(), 12, boxTop + 2, getWidth() - 23);
                    }
                }
                drawCenteredText(g3, gameData.allText[237], getHeight() - 22 - renderer.lineHeight);
                return;
            case 1:
                if (loadedImage != null) {
                    // Anchor 3 is HCENTER|VCENTER, so the image is centered on the canvas; nothing
                    // is drawn while loadedImage is null.
                    g3.drawImage(loadedImage, getWidth() / 2, getHeight() / 2, 3);
                }
                return;
            case 99:
                g3.setColor(16777215);
                drawCenteredText(g3, gameData.allText[238], 60);
                return;
            default:
                return;
        }
    }

    // Closes the screen in horizontal stripes, one step per call.
    public void drawWipe(Graphics g3) {
        g3.setColor(0);
        int stripe = 0;
        // Even rows 0, 2 to 32 give 17 stripes counted by stripe. Stripe k grows while loadCounter
        // runs from k to k+4, as a black band of height 2 * offset centered on y = 4 + i2 * 8. For
        // example, at loadCounter 3 stripe 0 fills y 1 to 7 and stripe 1 fills y 18 to 22.
        for (int i2 = 0; i2 < 33; i2++) {
            if (i2 % 2 != 0) {
                continue;
            } else {
                if (loadCounter >= stripe && loadCounter <= stripe + 4) {
                    int stripeOffset = loadCounter - stripe;
                    g3.fillRect(0, 4 + i2 * 8 - stripeOffset, getWidth(), stripeOffset * 2);
                }
                stripe++;
            }
        }
        int stripe2 = 0;
        // Odd rows count from the bottom through (32 - i4), so these 16 stripes close upward while
        // the even ones close downward. Fully grown bands are 8 pixels tall with centers every 8
        // pixels, so together they cover y 0 to 264. The last stripe is complete at loadCounter
        // 20.
        for (int i4 = 0; i4 < 33; i4++) {
            if (i4 % 2 != 1) {
                continue;
            } else {
                if (loadCounter >= stripe2 && loadCounter <= stripe2 + 4) {
                    int stripeOffset2 = loadCounter - stripe2;
                    g3.fillRect(0, 4 + (32 - i4) * 8 - stripeOffset2, getWidth(), stripeOffset2 * 2);
                }
                stripe2++;
            }
        }
        loadCounter++;
    }

    public void fillPulseRect(Graphics g3, int x, int y, int width, int height) {
        // The colours rise to a peak and fall back symmetrically, so stepping through them gives a
        // smooth pulse.
        int[] PULSECOLORS = {14155776, 14686232, 14692400, 15222856, 15229024, 15759480, 16289936, 16754856, 16289936, 15759480, 15229024, 15222856, 14692400, 14686232, 14155776};
        // The index advances before it is used, so the first call after a reset shows entry 1.
        // Each call moves one step, so calling this more than once per frame speeds up the pulse.
        colorIndex = (colorIndex + 1) % PULSECOLORS.length;
        g3.setColor(PULSECOLORS[colorIndex]);
        g3.fillRect(x, y, width, height);
    }

    /**
     * Draws a 175x29 black card with a 25-pixel stripe in colorPalette[type]. The badge is icon 0
     * for type 4 when circleImg is in circleList; for other types it is the letter C, B or A for
     * cardType 2, 3 or 4. Then come the title paren and a category label followed by a number
     * taken from circleImg. isAni advances scrollTick, so only one animated card per frame keeps
     * the expected scroll speed.
     */
    public void drawItemCard(Graphics g3, int circleImg, String paren, int cardType, int x, int y, int type, boolean isAni) {
        if (isAni) {
            scrollTick += 2;
        }
        int[] circleList = {4, 7, 12, 15, 30, 33, 36, 39, 43, 46, 49, 52, 55, 58, 61, 64, 67, 70};
        g3.setColor(0);
        g3.fillRect(x, y, 175, 29);
        g3.setColor(colorPalette[type]);
        g3.fillRect(x, y, 25, 29);
        g3.drawRect(x, y, 175, 29);
        int defTextType;
        int textType;
        // Type 4 draws in dimmer colours with text style 4. Types other than 4 use white with
        // styles 2 and 3, and circleImg == 1 forces those white styles even for type 4.
        if (type == 4) {
            for (int i2 = 0; i2 < circleList.length; i2++) {
                if (circleList[i2] == circleImg) {
                    renderer.drawIcon(g3, 0, x + 6, y + 7, false);
                    break;
                }
            }
            defTextType = 4;
            textType = 4;
            g3.setColor(3156032);
        } else {
            switch (cardType) {
                case 2:
                    renderer.drawText(g3, "C", x + 6, y + 7, 0);
                    break;
                case 3:
                    renderer.drawText(g3, "B", x + 6, y + 7, 0);
                    break;
                case 4:
                    renderer.drawText(g3, "A", x + 6, y + 7, 0);
                    break;
                default:
                    break;
            }
            g3.setColor(16777215);
            defTextType = 2;
            textType = 3;
        }
        if (circleImg == 1) {
            g3.setColor(16777215);
            defTextType = 2;
            textType = 3;
        }
        // One scroll loop is the title width plus a 24-pixel gap.
        int tmpText = renderer.font.stringWidth(paren) + 24;
        // long titles scroll inside the clipped card area
        if (renderer.font.stringWidth(paren) > 143) {
            // Titles wider than 143 pixels are clipped to the 148-pixel area right of the stripe.
            g3.setClip(x + 26, y + 1, 148, 28);
            if (isAni && scrollTick > 0) {
                // Two copies are drawn one loop apart, so one enters as the other leaves. For
                // example, width 200 gives tmpText 224, and scrollTick 100 draws copies at
                // x+31-100 and x+31+124. scrollTick is even from -20 upward, so it hits 224
                // exactly; there the title is drawn unshifted and scrollTick restarts at -20.
                if (scrollTick % tmpText < 2 && scrollTick % tmpText >= 0) {
                    scrollTick = -20;
                    drawText(g3, paren, x + 31, y + 14 - 3);
                } else {
                    drawText(g3, paren, x + 31 - scrollTick % tmpText, y + 14 - 3);
                    drawText(g3, paren, x + 31 + tmpText - scrollTick % tmpText, y + 14 - 3);
                }
            } else {
                drawText(g3, paren, x + 31, y + 14 - 3);
            }
            // Resets the clip to the whole canvas so later drawing is not cut to the card.
            g3.setClip(0, 0, getWidth(), getHeight());
        } else {
            drawText(g3, paren, x + 31, y + 14 - 3);
        }
        // The label text 228, 229 or 230 follows getCategory. The number starts 3 pixels past the
        // label's end, because the label begins at x+31 and the number at x + width + 34.
        if (getCategory(circleImg) == 1) {
            renderer.drawText(g3, gameData.allText[228], x + 31, y + 3, defTextType);
            renderer.drawNumber(g3, toLocalIndex(circleImg), x + renderer.textWidth(gameData.allText[228], defTextType) + 34, y + 3, textType, 2);
        } else if (getCategory(circleImg) == 2) {
            renderer.drawText(g3, gameData.allText[229], x + 31, y + 3, defTextType);
            renderer.drawNumber(g3, toLocalIndex(circleImg), x + renderer.textWidth(gameData.allText[229], defTextType) + 34, y + 3, textType, 2);
        } else {
            renderer.drawText(g3, gameData.allText[230], x + 31, y + 3, defTextType);
            renderer.drawNumber(g3, toLocalIndex(circleImg), x + renderer.textWidth(gameData.allText[230], defTextType) + 34, y + 3, textType, 2);
        }
    }

    /**
     * Returns a state from 0 to 5. While loadedFlag is 0 it returns 5 in these cases: the id is
     * among the readInt(329) ints stored every 4 bytes from offset 289, gameNum is 12 with
     * renderer paused or busy, or gameNum is 13 while busy. Otherwise it maps the progress byte at
     * saveBuffer[103 + id]: 1 gives 0, 2 gives 3, 3 gives 2, 4 gives 1, 0 or negative gives 4, and
     * values above 4 fall through the switch and give 0.
     */
    public int getItemState(int id) {
        int spare = 0;
        if (loadedFlag == 0) {
            int count = gameData.readInt(329);
            for (int i2 = 0; i2 < count; i2++) {
                if (gameData.readInt(289 + i2 * 4) == id) {
                    return 5;
                }
            }
            if (gameNum == 12 && (renderer.paused || busy)) {
                return 5;
            }
            if (gameNum == 13 && busy) {
                return 5;
            }
        }
        if (gameData.saveBuffer[103 + id] >= 2) {
            switch (gameData.saveBuffer[103 + id]) {
                case 2:
                    spare = 3;
                    break;
                case 3:
                    spare = 2;
                    break;
                case 4:
                    spare = 1;
                    break;
                default:
                    break;
            }
        } else if (gameData.saveBuffer[103 + id] == 1) {
            spare = 0;
        } else {
            spare = 4;
        }
        return spare;
    }

    /**
     * messages must be set to an array of at least two entries before this or drawMessages is
     * used.
     */
    private void setMessage(int type, String mes) {
        messages[type] = mes;
    }

    private void drawMessages(Graphics g3) {
        g3.setColor(255, 255, 255);
        if (messages[0] != null) {
            // Anchor 36 is BOTTOM|LEFT for slot 0, and anchor 40 below is BOTTOM|RIGHT for slot 1;
            // a null slot is skipped.
            g3.drawString(messages[0], 2, getHeight() - 2, 36);
        }
        if (messages[1] != null) {
            g3.drawString(messages[1], getWidth() - 2, getHeight() - 2, 40);
        }
    }

    /**
     * Moves pos back when bit 4096 is set, otherwise forward when bit 32768 is set; if both are
     * set, back wins. Both directions wrap: with max 5, back from 0 gives 4 and forward from 4
     * gives 0.
     */
    public int stepIndexUpDown(int pos, int max) {
        int pos2 = pos;
        if ((keyPressed & 4096) != 0) {
            pos2--;
            if (pos2 < 0) {
                pos2 = max - 1;
            }
        } else if ((keyPressed & 32768) != 0) {
            pos2 = (pos2 + 1) % max;
        }
        return pos2;
    }

    /**
     * Works the same way as stepIndexUpDown, with bit 8192 stepping back and bit 16384 stepping
     * forward.
     */
    public int stepIndexLeftRight(int pos, int max) {
        int pos2 = pos;
        if ((keyPressed & 8192) != 0) {
            pos2--;
            if (pos2 < 0) {
                pos2 = max - 1;
            }
        } else if ((keyPressed & 16384) != 0) {
            pos2 = (pos2 + 1) % max;
        }
        return pos2;
    }

    /**
     * Loads record id from record set 24 and fills up to three item slots from the triples at
     * offsets 6 to 14: item id, type and count. If the record is missing it returns false and
     * leaves every array as it was.
     */
    public boolean loadSlots(int id) {
        int[] shData = gameData.loadResource(gameData.getRecordSet(24, -1), id);
        if (shData == null) {
            return false;
        }
        slotCount = 0;
        for (int i2 = 0; i2 < 3; i2++) {
            itemActive[i2] = false;
        }
        int slotMax = 0;
        for (int i3 = 0; i3 < 3; i3++) {
            itemIds[slotMax] = shData[6 + (i3 * 3)];
            itemTypes[slotMax] = shData[7 + (i3 * 3)];
            itemCounts[slotMax] = shData[8 + (i3 * 3)];
            itemActive[slotMax] = false;
            boolean available = false;
            // Triples with an item id of 0 or less are dropped, and the rest move to the front.
            // For example, ids {0, 5, 7} fill slots 0 and 1 with 5 and 7 and give slotCount 2.
            if (itemIds[slotMax] > 0) {
                // An item whose own progress byte is at least 1 is available whatever its type.
                if (gameData.saveBuffer[103 + itemIds[slotMax]] >= 1) {
                    available = true;
                } else {
                    switch (itemTypes[slotMax]) {
                        case 0:
                            available = true;
                            break;
                        case 1:
                            // Type 1 is available when any byte in the collection runs 230 to 288
                            // equals the slot count, taken as a byte.
                            for (int i4 = 230; i4 < 289; i4++) {
                                if (gameData.saveBuffer[i4] == (byte) itemCounts[slotMax]) {
                                    available = true;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            // Type 2 reads the progress byte of the record id, not the item id. A
                            // count of 0 needs at least 4, a count of 1 needs at least 3, a count
                            // of 2 is always met, and any other count never is.
                            byte diagnose = gameData.saveBuffer[103 + id];
                            if ((itemCounts[slotMax] == 0 && diagnose >= 4) || (itemCounts[slotMax] == 1 && diagnose >= 3) || itemCounts[slotMax] == 2) {
                                available = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (available) {
                    itemActive[slotMax] = true;
                } else {
                    itemActive[slotMax] = false;
                }
                slotCount += 1;
                slotMax += 1;
            }
        }
        return true;
    }

    /**
     * Returns a reward id from 73 to 90 when keyId's condition holds, otherwise 0. Keys 10, 25,
     * 44, 16, 20 and 47 each test their own progress byte at 103 + keyId (for example, 103 + 10 =
     * 113) for the value 4. Keys 1, 6, 29, 50, 57 and 72 compare readInt(333) with rising
     * thresholds from 20 to 100.
     */
    public int checkUnlock(int keyId) {
        int spare = 0;
        // Key 2 needs at least one of items 40, 41 and 45, while key 31 below needs at least two
        // of the same three.
        if (keyId == 2) {
            int item = 0;
            if (gameData.hasItem(40)) {
                item += 1;
            }
            if (gameData.hasItem(41)) {
                item += 1;
            }
            if (gameData.hasItem(45)) {
                item += 1;
            }
            if (item >= 1) {
                spare = 73;
            }
        } else if (keyId == 31) {
            int item2 = 0;
            if (gameData.hasItem(40)) {
                item2 += 1;
            }
            if (gameData.hasItem(41)) {
                item2 += 1;
            }
            if (gameData.hasItem(45)) {
                item2 += 1;
            }
            if (item2 >= 2) {
                spare = 74;
            }
        } else if (keyId == 13) {
            if (gameData.hasItem(2)) {
                spare = 75;
            }
        } else if (keyId == 9) {
            if (gameData.hasItem(0)) {
                spare = 76;
            }
        } else if (keyId == 34) {
            if (gameData.hasItem(9)) {
                spare = 77;
            }
        } else if (keyId == 53) {
            if (gameData.hasItem(1) && gameData.hasItem(13)) {
                spare = 78;
            }
        } else if (keyId == 10) {
            if (gameData.saveBuffer[113] == 4) {
                spare = 79;
            }
        } else if (keyId == 25) {
            if (gameData.saveBuffer[128] == 4) {
                spare = 80;
            }
        } else if (keyId == 44) {
            if (gameData.saveBuffer[147] == 4) {
                spare = 81;
            }
        } else if (keyId == 16) {
            if (gameData.saveBuffer[119] == 4) {
                spare = 82;
            }
        } else if (keyId == 20) {
            if (gameData.saveBuffer[123] == 4) {
                spare = 83;
            }
        } else if (keyId == 47) {
            if (gameData.saveBuffer[150] == 4) {
                spare = 84;
            }
        } else if (keyId == 1) {
            if (gameData.readInt(333) >= 20) {
                spare = 85;
            }
        } else if (keyId == 6) {
            if (gameData.readInt(333) >= 30) {
                spare = 86;
            }
        } else if (keyId == 29) {
            if (gameData.readInt(333) >= 50) {
                spare = 87;
            }
        } else if (keyId == 50) {
            if (gameData.readInt(333) >= 60) {
                spare = 88;
            }
        } else if (keyId == 57) {
            if (gameData.readInt(333) >= 80) {
                spare = 89;
            }
        } else if (keyId == 72 && gameData.readInt(333) >= 100) {
            spare = 90;
        }
        return spare;
    }

    /**
     * Turns an id into the number shown on a card: category 1 gives keyId - 90 (91 becomes 1),
     * category 2 gives keyId - 72 (73 becomes 1, 90 becomes 18), and anything else is returned
     * unchanged.
     */
    private int toLocalIndex(int keyId) {
        int spare;
        if (getCategory(keyId) == 1) {
            spare = (keyId - 91) + 1;
        } else if (getCategory(keyId) == 2) {
            spare = (keyId - 73) + 1;
        } else {
            spare = keyId;
        }
        return spare;
    }

    /**
     * Ids of 91 and above are category 1, ids 73 to 90 are category 2 (the checkUnlock rewards),
     * and all lower ids are category 0.
     */
    private int getCategory(int keyId) {
        int spare;
        if (keyId >= 91) {
            spare = 1;
        } else if (keyId >= 73 && keyId <= 90) {
            spare = 2;
        } else {
            spare = 0;
        }
        return spare;
    }

    /**
     * True for 100 to 118, which lie in category 1, and for 89 and 90, the top two category 2 ids.
     */
    private boolean isSpecialId(int keyId) {
        int spare = 0;
        if ((keyId >= 100 && keyId <= 118) || (keyId >= 89 && keyId <= 90)) {
            spare = 1;
        }
        return spare == 1;
    }
}
