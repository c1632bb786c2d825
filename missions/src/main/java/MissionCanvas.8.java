import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

  /*=====================================================================
 
  Main game canvas: key input, menus, particles and drawing helpers.
  ======================================================================*/
public final class MissionCanvas extends Canvas implements Runnable {

    private MissionsMIDlet midlet;
    private int screenHeight;
    private int screenWidth;
    private int panelHeight;
    private static Random random;
    private int frameCounter2;
    private long lastTickTime;
    private long elapsedMillis;
    public byte difficulty = 2;
    private boolean soundOn = true;
    private boolean firstWave = true;//picks red or green particle colours
    private Image backgroundImage;
    private Image mapImage;
    private Image addImage;
    private Image backgroundImage2;
    private byte screenState;//sets the screen state, ie: page display
    private byte subState;
    private byte cursorRadius;//bit flags of pressed keys: 1 left, 2 right, 4 up, 8 down, 16 fire
    public byte[] baseAmmo = {8, 2, 30, 12};
   public int[][][]spawnTable={
    		{{1,-2},{2,-5},{3,-9}},
    		{{0,-2},{1,-5},{1,-9}},
    		{{0,-2},{0,-3},{0,-9}},
    		{{0,-2},{-1,-5},{-1,-9}},
    		{{0,-2},{-1,-5},{-1,-9}}
    };
    
    
    
    private int modeIndex;
    public byte actionPoints;
    private byte currentStage;
    private int activeUnits;
    private byte cursorRow;
    private byte armour;
    private byte[] cellTypes;
    private int flagCount;
    /**
     * Indexed by the info panel type, 0..3.
     */
    private int[] bannerColors = {3156032, 4471941, 16711680, 15127912};
    
    private byte bonusType;
    private byte bonusLevel;
    
    private byte columnIndex;
    private byte columnCount;
    private byte listIndex;
    private byte listSize;
    private byte layer;
    private int frameCounter = 0;
    private byte colorIndex;
    private int animStep;
    public String[] strings;
    private SoundManager soundPlayer;
    // CRC-32 lookup table
    public long[] crcTable = new long[256];
    public boolean crcReady = false;
    
    private int lastKey;
    private int releasedKey;
    
    // per mode: {particle life, particle speed range, speed decay percent}
    private short[][] difficultyTable={
    		{9,300,60},
    		{5,500,70},
    		{9,750,50},
    		{18,600,35},
    };
    private Vector eventQueue; // particles, each an int[11]
    private static String[] fontStrings;
    public boolean cheatEnabled = false;
    
    /**
     * Helper to load resource data
     */
    private byte[] loadResource(String path) {
        byte[] data = null; 
        try {
            // A missing resource or a read error is swallowed, and null is returned.
            InputStream in = this.getClass().getResourceAsStream(path); 
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b = in.read();
            while (b >= 0) {
                bos.write(b);
                b = in.read();
            }
            data = bos.toByteArray(); 
        } catch (Exception e) {
        }
        return data;
    }
    /**
     * Helper to read a big-endian 4-byte integer at offset
     */
    private int readInt2(byte[] data, int offset) {
        byte[] intBuf = new byte[4];
        for (int i = 0; i < 4; i++) {
            // offset + 4 must not exceed the array length.
            intBuf[i] = data[offset + i];
        }
        return bytesToInt(intBuf);
    }
    /**
     * Writes the CRC of a length-prefixed chunk right after its data
     */
    private void patchChunkCrc(byte[] data, int offset) {
        // An offset or length running past the array is swallowed here, so the array can come back
        // unchanged or with only part of the CRC written.
        try {
            byte[] lenBuf = new byte[4];
            for (int i = 0; i < 4; i++) {
                lenBuf[i] = data[offset + i];
            }
            // The stored length is rounded down to a multiple of 3, so a stored 10 covers 9 data
            // bytes, and the CRC is written right after those 9 bytes.
            int chunkLen = bytesToInt(lenBuf) / 3;
            // The CRC covers the 4 bytes that follow the length, plus the data; the length field
            // itself is excluded.
            byte[] crcBuf = crcBytes(data, offset + 4, offset + 8 + chunkLen * 3);
            for (int i = 0; i < 4; i++) {
                data[offset + 8 + chunkLen * 3 + i] = crcBuf[i];
            }
        } catch (Exception e) {
        }
    } 
    /**
     * Initialize CRC lookup table
     */
    private void initCrcTable() {
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int j = 0; j < 8; j++) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }
            }
            crcTable[i] = c;
        }
        crcReady = true;
    }

    /**
     * Update CRC value
     */
    private long updateCrc(long crc, byte[] data, int startPos, int endPos) {
        long checkValue = crc;
        // The table is built on first use.
        if (!crcReady) {
            initCrcTable();
        }
        for (int i = startPos; i < endPos; i++) {
            // Only the low 8 bits of crc XOR the signed byte index the table, so sign extension of
            // the byte does not matter.
            checkValue = crcTable[(int)((checkValue ^ data[i]) & 0xFF)] ^ (checkValue >> 8);
        }
        return checkValue;
    }

    /**
     * Calculate and return 4-byte CRC
     */
    private byte[] crcBytes(byte[] data, int startPos, int endPos) {
        // Starts from all ones and inverts at the end, using the 0xEDB88320 table as standard
        // CRC-32 does. The result is stored big-endian.
        long crc = updateCrc(0xFFFFFFFFL, data, startPos, endPos);
        byte[] result = new byte[4];
        crc = 0xFFFFFFFFL ^ crc;
        result[3] = (byte) crc;
        result[2] = (byte) (crc >> 8);
        result[1] = (byte) (crc >> 16);
        result[0] = (byte) (crc >> 24);
        return result;
    }
    /**
     * Convert big-endian 4-byte array to integer
     */
    private static int bytesToInt(byte[] data) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: {0, 0, 1, 2} gives 258.
            result += (data[i] & 0xFF) << (8 * (3 - i));
        }
        return result;
    }   
    /**
     * Records pressed direction and fire keys as bit flags
     */
    public final void keyPressed(int keyCode) {
        
			// Key codes are distinct, so each press sets at most one bit. Bits collect until
			// handleKeys clears them.
			if ((keyCode == -3) || (keyCode == KEY_NUM4)) //left
			{
            cursorRadius |= (byte) 1;
			}
			
        if ((keyCode == -4) || (keyCode == KEY_NUM6)) {// right
            cursorRadius |= 2;
			}
			else
			if ((keyCode == -1) || (keyCode == KEY_NUM2)) 
			{//up
            cursorRadius |= 4;
			}
			else
			if ((keyCode == -2) || (keyCode == KEY_NUM8)) 
			{//down
            cursorRadius |= 8;
			}
			else
			if ((keyCode == -5) || (keyCode == KEY_NUM5)) 
			{//centre fire
            cursorRadius |= 16;
        }
        lastKey = keyCode;
    }
    public final void keyReleased(int keyCode) {
        this.releasedKey = keyCode;
    }
    
    
    /**
     * Maps both the negative direction codes and the number keys to game actions. Any other code
     * comes back unchanged.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case -3:
            case KEY_NUM4: {
                return LEFT;
            }
            case -4:
            case KEY_NUM6: {
                return RIGHT;
            }
            case -1:
            case KEY_NUM2: {
                return UP;
            }
            case -2:
            case KEY_NUM8: {
                return DOWN;
            }
            case -5:
            case KEY_NUM5: {
                return FIRE;
            }
            default:
                return keyCode;
        }
    }
    /**
     * Handle keypress events based on current screen state
     */
    private void handleKeys() {
        if (lastKey == 0) {
            return;
        }
		
        // When enabled, 7 and 9 are consumed here before normal handling.
        if (cheatEnabled) {
            if (lastKey == KEY_NUM7) {
                subState = 2;
                setState((byte) 28);
                animStep = 0;
                this.lastKey = 0;
                return;
            }
            if (lastKey == KEY_NUM9) {
                this.lastKey = 0;
                return;
            }
        }
     
        // Soft-key codes are tested before the translation below.
        if (screenState != 26 && screenState != 27 && screenState != 25) { // Not in
            // these states
            if (lastKey == -6) {
                subState = 20;
            } else if (lastKey == -7 && screenState != 6 && screenState != 28) {
                subState = 21;
            }         
		}
        // Codes without a mapping come back unchanged. That keeps the KEY_NUM0, KEY_NUM1,
        // KEY_NUM3, KEY_STAR and KEY_POUND checks below working. Digits 2, 4, 5, 6 and 8 become
        // game actions and cannot be tested as digits after this.
        lastKey = getGameAction(lastKey);
        switch (screenState) {
			case 31:
                // Either direction can leave the stage out of range. The clamp in the stage
                // selection case keeps it in 1..49.
                if ((cursorRadius & 2) != 0) {//right
                    currentStage = (byte) (rightStageBase(currentStage) + 1);
                }
                if ((cursorRadius & 1) != 0) {//left
                    currentStage = leftStage(currentStage);
                }
                // falls through to the stage selection handling
            case 4: { // Stage selection
                if ((cursorRadius & 4) != 0) {
					currentStage--;
					
					 if (currentStage == 0) {
                        currentStage = 1;
					}
					// Resets the info panel scroll delay so the new stage's text starts
					// unscrolled.
					flagCount=-20;

                }
                if ((cursorRadius & 8) != 0) {
					 currentStage++; 
					 flagCount=-20;       
                    }
                
                if (currentStage < 1) {
                        currentStage = 1;
                		} 
				         else
                        if (currentStage > 49) {
                        currentStage = 49; // 49 stages max
                    }
					
                if ((cursorRadius & 16) != 0) {
                    subState = 10;
                }
                break;
           }
            case 6:
		    case 28:{
                // Down takes priority: while it is set, left, right and fire are ignored. Retreat
                // also needs actionPoints to differ from the mode's starting value in baseAmmo.
                if ((cursorRadius & 8) != 0) // down
					{
                    if (actionPoints != baseAmmo[modeIndex]) {
                        startRetreat();
                    }
                } else {
                    if ((cursorRadius & 1) != 0) {//left
                        moveCursorLeft();
                    }
                    if ((cursorRadius & 2) != 0) {//right
                        moveCursorRight();
                    }
                    if ((cursorRadius & 16) != 0) {//fire
                        performUnitAction();
                    }
                }
                if ((lastKey == KEY_NUM3) || (lastKey == KEY_STAR)) {
                    applyRepairKit();
                }
                if (lastKey == KEY_NUM0) {
                    applyFullRepair();
                }
                if ((lastKey == KEY_NUM1) || (lastKey == KEY_POUND)) {
                    callSupport();
                }
                break;
            }
            
            case 2:
            case 32:
            case 35:
            case 22:
            case 23:
            case 24:
            case 3:
            case 7:
            case 8:
            case 10:
            case 11:
            case 14:
            case 19: { 
                // Paginated lists
                if ((cursorRadius & 4) != 0) { // up
                    // The highlight wraps: up from 0 goes to bonusLevel - 1, and down from the
                    // last entry returns to 0.
                    if (bonusType == 0) {
                        bonusType = (byte) (bonusLevel - 1);
                    } else {
                        bonusType--;
                    }
                }
                if ((cursorRadius & 8) != 0) { // down
                    if (bonusType < (byte) (bonusLevel - 1)) {
                        bonusType++;
                    } else {
                        bonusType = 0;
                    }
                }
                if ((cursorRadius & 16) != 0) {
                    // Fire is ignored until frameCounter passes 2.
                    if (frameCounter > 2) {
                        subState = 10;
                    }
                }
                break;
            }
            case 12:
            case 20: {
                // Two-dimensional selection
                if ((cursorRadius & 4) != 0) {
                    if (listIndex == 0) {
                        listIndex = (byte) (listSize - 1);
                    } else {
                        listIndex--;
                    }
                }
                if ((cursorRadius & 8) != 0) {
                    if (listIndex < (byte) (listSize - 1)) {
                        listIndex++;
                    } else {
                        listIndex = 0;
                    }
                }
                if ((cursorRadius & 1) != 0) {
                    if (columnIndex == 0) {
                        columnIndex = (byte) (columnCount - 1);
                    } else {
                        columnIndex--;
                    }
                }
                if ((cursorRadius & 2) != 0) {
                    if (columnIndex < (byte) (columnCount - 1)) {
                        columnIndex++;
                    } else {
                        columnIndex = 0;
                    }
                }
                if ((cursorRadius & 16) != 0) {
                    subState = 10;
                }
                break;
            }
            case 15:
            case 21:
            case 29:
            case 30:
            case 13: { 
                // Scrolled text pages
                if ((cursorRadius & 4) != 0) {
                    // layer is unbounded here; drawMenuList clamps it to a valid page when
                    // drawing.
                    layer--;
                }
                if ((cursorRadius & 8) != 0) {
                    layer++;
                }
                if ((cursorRadius & 16) != 0) {
                    subState = 10;
                }
                break;
            }
            case 33:
            case 34: {
                if ((cursorRadius & 16) != 0) {
                    subState = 10;
                }
                break;
            }
            case 16: { 
                // Settings screen (Difficulty)
                if ((cursorRadius & 2) != 0) {
                    // Difficulty cycles through 0..3 in both directions.
                    difficulty++;
                    if (difficulty > 3) {
                        difficulty = 0;
                    }
                    subState = 10;
                    break;
                }
                if ((cursorRadius & 1) != 0) {
                    difficulty--;
                    if (difficulty < 0) {
                        difficulty = 3;
                    }
                    subState = 10;
                    break;
                }
                if ((cursorRadius & 16) != 0) {
                    subState = 20;
                }
                break;
            }
            case 17: { // Settings screen (Sound)
                if (((cursorRadius & 1) != 0) || ((cursorRadius & 2) != 0)) {
                    soundOn = !soundOn;
                    subState = 10; 
                } else if ((cursorRadius & 16) != 0) {
                    subState = 20;
                }
                break;
            }
            default:
                break;
        }
        // Flags and the last key are cleared after every handled press, so each press is acted on
        // once.
        cursorRadius = 0;
        lastKey = 0;
    }
    /**
     * Process key release events
     */
    private void processReleasedKey() {
        if (releasedKey == 0) {
            return;
        }
        if (screenState == 6) {
            try {
                releasedKey = getGameAction(releasedKey);
            } catch (Exception e) {
            }
            // Only a released fire key in state 6 triggers the special attack, followed by a unit
            // state reset.
            if (releasedKey == FIRE) {
                performSpecialAttack();
                resetUnitState();
            }
        }
        releasedKey = 0;
    }
    /**
     * Draw paginated menu list
     */
    private void drawMenuList(Graphics g, int baseX, int baseY, int boxListWidth, int rows, int linesPerPage, String[] options, int boxColor, int boxTextColor, boolean scrollEnabled, int textColor) {
        g.setColor(boxColor);
        // The frame is 20 pixels per row plus 5.
        g.drawRect(baseX, baseY, boxListWidth, (rows * 20) + 5);
        
        int rowsDrawn = 0; 
        int count = 0;
        if (options != null) {
            if (scrollEnabled) {
                // Paged list with scroll markers
                if (layer < 0) {
                    layer = 0;
                } else if (options.length == rows) {
                    layer = 0;
                } else if ((linesPerPage == 0) && (layer * rows >= options.length)) {
                    layer = (byte) ((options.length / rows) - 1);
                } else {
                    if (layer * rows >= options.length) {
                        // find the last page that still shows the end of the list
                        layer = 0;
                        // Counts visible rows per page exactly as the drawing loop does, so
                        // skipped blank rows are taken into account.
                        while (true) {
                            count = layer * (rows - linesPerPage); 
                            while ((count < options.length) && (rowsDrawn < rows)) {
                                if (((rowsDrawn != 0) || (!options[count].equals("") && !options[count].equals("\n"))) && ((count < options.length) && (options[count] != null))) {
                                    rowsDrawn++;
                                }
                                count++;
                            }
                            if (count >= options.length) {
                                break;
                            }
                            rowsDrawn = 0;
                            layer++;
                        }
                    }
                }
                
                rowsDrawn = 0;
                // Pages overlap by linesPerPage rows. With 5 rows and linesPerPage 1, page 2
                // starts at option 8.
                count = layer * (rows - linesPerPage);
                while ((count < options.length) && (rowsDrawn < rows)) {
                    // An empty or "\n" option at the top of a page is skipped, so a page never
                    // opens with a blank row. Blanks further down are drawn.
                    if (((rowsDrawn != 0) || (!options[count].equals("") && !options[count].equals("\n"))) && ((count < options.length) && (options[count] != null))) {
                        // The 5-character "[alt]" prefix is stripped and the rest is drawn in
                        // style 3 instead of 0.
                        if (options[count].startsWith("[alt]")) {
                            drawText(g, options[count].substring(5), baseX + 4, baseY + 4 + (rowsDrawn * 20), screenWidth, textColor, 1, 3);
                        } else {
                            drawText(g, options[count], baseX + 4, baseY + 4 + (rowsDrawn * 20), screenWidth, textColor, 1, 0);
                        }
                        rowsDrawn++;
                    }
                    count++;
                }
                byte scrollMask = 0;
                // Bit 1 means earlier pages exist; bit 2 means more options follow this page.
                if (layer != 0) {
                    scrollMask = (byte) (scrollMask | 1);
                }
                if (count < options.length) {
                    scrollMask |= 2;
                }
                if (scrollMask != 0) {
                    if (scrollEnabled) {
                        g.setColor(boxTextColor);
                        g.fillRect(baseX + (boxListWidth - 9), baseY + 2, 9, (rows * 20) + 2);
                    }
                    // Each arrow is hidden on one frame in every 15, so it blinks.
                    if (((scrollMask & 1) != 0) && ((frameCounter2 % 15) != 1)) {
                        drawArrow(g, (baseX + boxListWidth - 9) + 1, baseY + 3, 0);
                    }
                    if (((scrollMask & 2) != 0) && ((frameCounter2 % 15) != 1)) {
                        drawArrow(g, baseX + (boxListWidth - 9) + 1, ((baseY + (rows * 20)) - 2), 1);
                    }
                }
            } else {
                // No scroll
                for (int i = 0; i < options.length && rowsDrawn < rows; i++) {
                    if (i < options.length && options[i] != null) {
                        if (options[i].startsWith("[alt]")) {
                            drawText(g, options[i].substring(5), baseX + 4, baseY + 4 + (rowsDrawn * 20), screenWidth, textColor, 1, 3);
                        } else {
                            drawText(g, options[i], baseX + 4, baseY + 4 + (rowsDrawn * 20), screenWidth, textColor, 1, 0);
                        }
                        rowsDrawn++;
                    }
                }
            }
        }
    }
    /**
     * Draw arrow for scrolling
     */
    private static void drawArrow(Graphics g, int x, int y, int type) {
        g.setColor(0xFFFFFF);
        if (type == 0) { // Up arrow
            int w = 1;
            int dx = 3;
            // Rows widen 1, 3, 5, 7 while the start moves left, giving a triangle 7 pixels wide
            // and 4 rows tall.
            for (int j = 0; j < 4; j++) {
                g.fillRect(x + dx, y + j, w, 1);
                w += 2;
                dx--;
            }
        } else if (type == 1) { // Down arrow
            int w = 1;
            int dx = 3;
            for (int j = 0; j < 4; j++) {
                g.fillRect(x + dx, ((y + 4) - j), w, 1);
                w += 2;
                dx--;
            }
        } else if (type == 2) { // Left arrow
            int h = 1;
            int dy = 3;
            for (int j = 0; j < 4; j++) {
                g.fillRect(x + j, y + dy, 1, h);
                h += 2;
                dy--;
            }
        } else if (type == 3) { // Right arrow
            int h = 1;
            int dy = 3;
            for (int j = 4; j > 0; j--) {
                g.fillRect(x + j, y + dy, 1, h);
                h += 2;
                dy--;
            }
        }
    }
    /**
     * Draw a bar that cycles through shades of red
     */
    private void drawFlashingBar(Graphics g, int x, int y, int w, int h) {
        int[] colors = {0xD80000, 0xE01818, 0xE03030, 0xE84848, 0xE86060, 0xF07878, 0xF89090, 0xFFA8A8, 0xF89090, 0xF07878, 0xE86060, 0xE84848, 0xE03030, 0xE01818, 0xD80000};
        // Advances one shade per call through the 15-step red cycle. State 33 draws solid green
        // instead.
        colorIndex = (byte) ((colorIndex + 1) % colors.length);
        if (screenState == 33) {
            g.setColor(0x00FF00);
        } else {
            g.setColor(colors[colorIndex]);
        }
        g.fillRect(x, y, w, h);
    }
    /**
     * Draw the stage grid
     */
    private void drawGrid(Graphics g, int startX, int startY) {
        // Seven rows of widths 1, 3, 5 ... 13 give 1+3+5+7+9+11+13 = 49 cells, matching the
        // 49-stage clamp in handleKeys. index runs 1..49, so cellTypes needs at least 50 entries.
        int rowWidth = 1;
        int index = 0;
        int posX = startX;
        int posY = startY;
        for (int rowIndex = 0; rowIndex < 7; rowIndex++) {
            for (int col = 0; col < rowWidth; col++) {
                index++;
                if (index == currentStage) {
                    // The selected cell is drawn on 2 of every 4 frames and left blank on the
                    // other 2.
                    if (!((frameCounter2 % 4) < 2)) {
                        // Selected cell blinks
                    } else {
                        g.drawRegion(mapImage, 56, 0, 28, 13, 0, posX, posY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // The cell type picks a 28-pixel-wide column of the 28x13 map sprite. The
                    // selected cell uses the column at x 56 instead.
                    int cellType = cellTypes[index] * 28;
                    g.drawRegion(mapImage, cellType, 0, 28, 13, 0, posX, posY, Graphics.TOP | Graphics.LEFT);
                }
                // Within a row each cell steps 8 right and 8 down, so rows run diagonally.
                posX += 8;
                posY += 8;
            }
            rowWidth += 2;
            // Each row starts 16 right and 16 up from the previous row's start. After row 0 the
            // next row begins at (startX+16, startY-16), and row 2 begins at (startX+32,
            // startY-32).
            posX += 8 - (rowIndex * 16);
            posY -= rowWidth * 8;
        }
    }
    /**
     * Draw HUD
     */
    private void drawInfoPanel(Graphics g, int value, String text, int idx, int y, int type, boolean isScrolling) {
        if (isScrolling) {
            flagCount += 2;
        }
        int width = 174;
        int height = 39;
        g.setColor(0x000000);
        g.fillRect(idx, y, width, height);
        g.setColor(bannerColors[type]);
        g.fillRect(idx, y, 20, height);
        g.drawRect(idx, y, width, height);
        if (type == 0) {
            drawIcon(g, 16, idx - 5, y + 8);
        }
        // Values above 36 switch to the second label and count again from 1. 40 shows strings[25]
        // and 4, while 36 shows strings[24] and 36.
        if (value > 36) {
            drawText(g, strings[25] + " " + (value - 36), idx + 20 + 3, y + 1, 0, 4, 1, type != 0 ? 0 : 3);
        } else {
            drawText(g, strings[24] + " " + value, idx + 20 + 3, y + 1, 0, 4, 1, type != 0 ? 0 : 3);
        }
        int textWidth = measureText(text, 1);
        g.setClip(idx + 20 + 1, y + 22, width - 22, 20);//裁剪
        // Scrolling starts only once flagCount turns positive. Each scrolling call adds 2, so the
        // -20 set on stage change delays it by 10 draws. Only text wider than 174 - 24 = 150
        // pixels scrolls.
        if (isScrolling && flagCount > 0 && textWidth > width - 24) {
            // The repeat period is the text width plus a 33-pixel gap. Text 200 wide repeats every
            // 233 pixels of offset.
            int scrollWidth = textWidth + 33;
            // Draw twice so the scrolling text wraps around
            drawText(g, text, idx + 20 + 3 - (flagCount % scrollWidth), y + 22, 0, 4, 1, type != 0 ? 0 : 3);
            drawText(g, text, idx + 20 + 3 + scrollWidth - (flagCount % scrollWidth), y + 22, 0, 4, 1, type != 0 ? 0 : 3);
        } else {
            drawText(g, text, idx + 20 + 3, y + 22, 0, 4, 1, type != 0 ? 0 : 3);
        }
        // Restores the full-screen clip so later drawing is not cut to the text strip.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    /**
     * Fill the screen with black
     */
    private void clearScreen(Graphics g) {
        g.setColor(0x000000);//黑
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
    /**
     * Draw an icon from the sprite sheet
     */
    private void drawIcon(Graphics g, int iconIndex, int x, int y) {
        // The sheet is 4 icons wide, each 32x24. Icon 16 sits at column 0, row 4, which is pixel
        // (0, 96).
        g.drawRegion(backgroundImage2, (iconIndex % 4) * 32, (iconIndex / 4) * 24, 32, 24, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Create the particle list
     */
    private void initParticles() {
        eventQueue = new Vector(40);
    }
    /**
     * Spawn a burst of particles
     */
    private void spawnParticles(int x, int y, int particleType, int radius) {
        switch (particleType) {
            case 10: {
                // data:[x,y,speed_x,speed_y,speed_decrease_ratio,size,color,color2,life,life_max,alive]
                int particleCount = randomInt(10) + radius;
                for (int i = 0; i < particleCount; i++) {
                    int data[] = new int[11];
                    data[0] = x;
                    data[1] = y;
                    data[2] = (random.nextInt() % difficultyTable[modeIndex][1]);
                    data[3] = (random.nextInt() % difficultyTable[modeIndex][1]);
                    data[4] = difficultyTable[modeIndex][2];
                    if (modeIndex==1) {
                        data[5] = (randomInt(10) < 5) ? 2 : 1;// size
                    } else {
                        data[5] = (randomInt(10) < 3) ? 2 : 1;// size     
                    }
                    // The first wave keeps red at 100..254 with green and blue below 100;
                    // otherwise green is the raised channel.
                    if (firstWave) {
                        data[6] = (randomInt(155) + 100) << 16 | (randomInt(100) << 8) | randomInt(100);
                    } else {
                        data[6] = (randomInt(100) << 16) | (randomInt(155) + 100) << 8 | randomInt(100);
                    }
                    data[7] = -1;// no fade colour
                    data[8] = 0;
                    data[9] = difficultyTable[modeIndex][0];
                    data[10] = 1;
                    eventQueue.addElement(data);
                }
            } break;

            case 11: {
                // A fixed burst of 30 particles that fade to white over 19 steps with 85 percent
                // decay.
                for (int i = 0; i < 30; i++) {
                    int data[] = new int[11];
                    data[0] = x;
                    data[1] = y;
                    data[2] = (random.nextInt() % 1100);
                    data[3] = (random.nextInt() % 1100);
                    data[4] = 85;
                    data[5] = (randomInt(10) < 5) ? 2 : 1;// size
                     
                    data[6] = data[6] = (randomInt(155) + 100) << 16 | (randomInt(155) << 8) | randomInt(100);
                    data[7] = 0xFFFFFF;
                    data[8] = 0;
                    data[9] = 19;
                    data[10] = 1;
                    eventQueue.addElement(data);
                }
            } break;
        }
    }
    /**
     * Move particles and age them
     */
    private void updateParticles() {
        int[] data;
        int queue_size = eventQueue.size();
        for (int i = 0; i < queue_size; i++) {
            data = (int[]) eventQueue.elementAt(i);
            if (data[10] == 1) {
                // Displacement is velocity times age over 100. A particle can still move farther
                // per tick as it ages while its speed decays.
                data[0] += data[2] * data[8] / 100;
                data[1] += data[3] * data[8] / 100;
                // Vertical speed gains 20 before the decay, pulling particles downward. With decay
                // 60, a horizontal speed of 300 becomes 180, then 108.
                data[3] = (data[3]+20) * data[4] / 100;
                data[2] = data[2] * data[4] / 100;
                if (++data[8] > data[9]) {
                    // Dead particles stay in the list and are skipped by drawing until
                    // clearParticles empties it.
                    data[10] = 0;
                }
                data[8]++;
            }
        }
    }
    /**
     * Remove all particles
     */
    private void clearParticles() {
        eventQueue.removeAllElements();
    }
    /**
     * Particle rendering
     */
    private void drawParticles(Graphics g) {
        int[] data;
        int queue_size = eventQueue.size();
        for (int i = 0; i < queue_size; i++) {
            data = (int[]) eventQueue.elementAt(i);
            if (data[10] != 1) {
                continue;
            }
            // A second colour of -1, or age 0, draws the first colour. Once age reaches life, the
            // second colour is used.
            if (data[7] < 0 || data[8] == 0) {
                g.setColor(data[6]);
            } else {
                if (data[8] >= data[9]) {
                    g.setColor(data[7]);
                } else {
                    // fade from color towards color2 over the particle's life
                    int r1 = (data[6] >> 16) & 0xFF;
                    int g1 = (data[6] >> 8) & 0xFF;
                    int b1 = data[6] & 0xFF;
                    int r2 = (data[7] >> 16) & 0xFF;
                    int g2 = (data[7] >> 8) & 0xFF;
                    int b2 = data[7] & 0xFF;
                    // The fade divides before multiplying. Fading 200 towards 255 over a life of
                    // 19 steps moves by (200-255)/19 = -2 per step, so at age 10 the channel is
                    // 220.
                    r1 = r1 - (((r1 - r2) / data[9]) * data[8]);
                    g1 = g1 - (((g1 - g2) / data[9]) * data[8]);
                    b1 = b1 - (((b1 - b2) / data[9]) * data[8]);
                    g.setColor(r1, g1, b1);
                }
            }
            g.fillRect(data[0], data[1], data[5], data[5]);
        }
    }
    /**
     * Non-negative random number below range
     */
    private static int randomInt(int range) {
        // The remainder lies strictly between -range and range, so the result is 0..range-1. range
        // must not be 0.
        return Math.abs(random.nextInt() % range);
    }
    /**
     * Split text into lines no wider than maxWidth, breaking at spaces and newlines
     */
    private String[] wrapText(String text, int maxWidth, int font) {
        if (text == null) {
            return null;
        }
        int lastSafeCharIdx;
        int startLineCharIdx;
        int endLineCharIdx;
        int i;
        int j;
        int lineCount;

        lastSafeCharIdx = 0;
        startLineCharIdx = 0;
        endLineCharIdx = 0;
        lineCount = 0;
        // This buffer is shared between calls, and the text must wrap to at most 32 lines.
        fontStrings = new String[32];  //at most 32 lines
        for (int c = 0; c < text.length(); c++) {
            if ((text.charAt(c) == ' ') || (text.charAt(c) == '\n')) {
                if (text.charAt(c) == '\n') { //a newline always ends the line

                    i = measureText(text.substring(startLineCharIdx, c), font);
                    // The line breaks at the previous space, and that space belongs to neither
                    // line.
                    if (i >= maxWidth) { //too wide: break at the previous space first
                        fontStrings[lineCount] = text.substring(startLineCharIdx, lastSafeCharIdx);
                        lineCount++;
                        startLineCharIdx = lastSafeCharIdx+1;
                    }
                    fontStrings[lineCount] = text.substring(startLineCharIdx, c);
                    lineCount++;
                    startLineCharIdx = c + 1;
                } else { //a space breaks the line only once it gets too wide
                    i = measureText(text.substring(startLineCharIdx, c), font);
                    if (i >= maxWidth) {
                        fontStrings[lineCount] = text.substring(startLineCharIdx, lastSafeCharIdx);
                        lineCount++;
                        startLineCharIdx = lastSafeCharIdx + 1;
                    }
                }
                // Remembers this space as the break point for the next overlong line.
                lastSafeCharIdx = c;
            }
        }
        //the remaining text is split the same way
        j = measureText(text.substring(startLineCharIdx, text.length()-1), font);
        if (j >= maxWidth) {
            fontStrings[lineCount] = text.substring(startLineCharIdx, lastSafeCharIdx);
            lineCount++;
            startLineCharIdx = lastSafeCharIdx+1;
        }
        fontStrings[lineCount] = text.substring(startLineCharIdx);
        lineCount++;

        String[] lines = new String[lineCount];
        System.arraycopy(fontStrings, 0, lines, 0, lines.length);

        return lines;
    }

    public final void hideNotify() {
        if (soundPlayer != null) {
            soundPlayer.reset();
        }
        // On hide, state 6 moves to 10 and state 9 to 7; sound is reset first.
        if (screenState == 6) {
            setState((byte) 10);
        }else if(screenState ==9){
        		   setState((byte) 7);
        }
    }
    public final void showNotify() {
    }
    
}
