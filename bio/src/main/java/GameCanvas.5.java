/*
 * Renders several full-screen game views onto an MIDP Canvas: an intro with a scrolling briefing,
 * an item slot grid, a four-option menu, a battle status panel with an animated gauge, an
 * inventory and a footer. Each draw method clears its own area and reads its content from public
 * cursor, selection and item arrays that other code writes. Text comes from gameData by index, and
 * images come from icons by index. Text, icon and overlay drawing is handed to renderer, while
 * this class keeps only small layout state: the briefing caches, the scroll offset and the gauge
 * phase in counts[0]. Both renderer and gameData must be set before any draw method runs.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Canvas that draws the game screens.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Mode value read by drawItemGrid, which adds the overlay from 4 on, and by drawInventory,
     * where 2 describes a side slot and 3 describes a grid cell.
     */
    private int step;
    /**
     * Sub-screen selector for drawBattleStatus: 3 shows an action prompt with two choices, and 4
     * shows a message that depends on menuState.
     */
    private int subMode;
    /**
     * In drawMainMenu2, 0 lists the four options and 1 opens the panel of the option at menuIndex;
     * drawBattleStatus also reads value 1 under subMode 4.
     */
    private int menuState;
    
    public boolean active = false;
    
    // Shared animation frame.
    public int animFrame2 = 0;
    public javax.microedition.lcdui.Image previewImage;
    /**
     * Indexed by item or frame values taken from the data arrays; entry 19 fills an empty first
     * cell of the inventory's upper grid.
     */
    public javax.microedition.lcdui.Image[] icons = new javax.microedition.lcdui.Image[20];
    
    public int currentIndex = 0;
    public int money = 0;
    public int bestScore = 0;
    public int[] itemCounts = new int[3];
    public boolean[] missionChosen = new boolean[3];
    public int activeCount = 0;
    /**
     * Ten-cell upper inventory grid laid out as two rows of five; a negative entry means the cell
     * is empty.
     */
    public byte[] byteBuffer = new byte[10];
    /**
     * Fifteen-cell bag grid laid out as three rows of five; a negative entry means the cell is
     * empty.
     */
    public byte[] bagItems = new byte[15];
    /**
     * Per-menu cursor columns; several screens pick the entry with menuIndex, while the grids use
     * entries 0 and 1.
     */
    public int[] cursorCol = new int[5];
    public int[] cursorRow = new int[5];
    
    /**
     * In drawItemGrid the entries are item ids per slot, with negative meaning empty.
     * drawBattleStatus reads entry 0 as an equip mode, entry 1 as how many lower slots get a
     * background, and entry 2 as the gauge color row, which must stay within 0 to 5.
     */
    public int[] missionOptions = new int[14];
    /**
     * Per-slot flag in the item grid: the details are shown only when it is true, otherwise a
     * generic text appears.
     */
    public boolean[] itemKnown = new boolean[8];
    /**
     * counts[0] is the gauge animation phase; each battle status draw advances it, keeping it in 0
     * to 38.
     */
    public int[] counts = new int[4];
    /**
     * multipliers[0] is the row stride that turns cursorCol[0] and cursorRow[0] into a slot index
     * in drawItemGrid.
     */
    public int[] multipliers = new int[4];
    public int menuIndex = 0;
    /**
     * A value above zero selects the first of two status prompts in drawItemGrid.
     */
    public int hasPrevious = 0;
    public int pendingIndex = 0;
    public int lastSelection = 0;
    
    // Text rendering helper.
    public GameState renderer;
    
    public GameData gameData;
    
    public int keyPressed = 0;
    public int briefingScroll = 0;
    // Scroll position of the briefing text.
    private int scrollOffset2 = 0;
    
    /**
     * Pixel margin for the scroll box's top inset and indicator placement; this is separate from
     * renderer.lineHeight, which sets the row spacing.
     */
    private int lineHeight = 11;
    
    /**
     * Frame colors for the briefing box, indexed by the item state from getItemState, so that
     * state must lie in 0 to 5.
     */
    private int[] colorPalette = new int[] { 4471941, 15127912, 12885504, 9069568, 3156032, 14945061 };
    
    
    /**
     * drawIntro builds this once and never rebuilds it; to show different text, set it back to
     * null together with briefingLines.
     */
    private String briefingText = null;
    /**
     * Filled on the first drawScrollingText call and reused afterwards, so later calls ignore
     * their text argument while this is non-null.
     */
    private String[] briefingLines = null;
    /**
     * When 0, the inventory shows an extra label above the side slots.
     */
    public int chapterIndex = 0;

    /**
     * Draws the current item's card at the top and the briefing text below it, framed in the color
     * for that item's state.
     */
    public void drawIntro(javax.microedition.lcdui.Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        int itemState = 0;
        int boxHeight;
        if (!this.missionChosen[this.cursorRow[0]]) {
        
            itemState = this.getItemState(this.currentIndex);
            // The card reads save data at offset 103 plus currentIndex, so currentIndex must keep
            // that index inside saveBuffer.
            this.drawItemCard(graphics, this.currentIndex, gameData.messages[0], gameData.saveBuffer[103 + this.currentIndex], 32, 16, itemState, true);
        
        }
        else {
        
            itemState = this.getItemState(this.currentIndex);
            this.drawItemCard(graphics, this.currentIndex, gameData.messages[0], gameData.saveBuffer[103 + this.currentIndex], 32, 16, itemState, true);
        
        }		// Build briefing text once the first render pass needs it.
        if (this.briefingText == null) {
            this.briefingText = "..." + gameData.messages[1] + "\n\n" + gameData.allText[165] + "\n" + gameData.messages[6]
                    + "\n\n" + gameData.allText[166] + "\n" + gameData.messages[8];
        }
        
        // The box starts 58 pixels down and leaves 22 plus 8 pixels below it; on a canvas 320
        // pixels high this gives a height of 232.
        boxHeight = this.getHeight() - 58 - 22 - 8;
        this.drawScrollingText(graphics, this.briefingText, 58, 3, this.getWidth() - 6, boxHeight, this.colorPalette[itemState]);
    }
    
    // Scrolling text box.
    public void drawScrollingText(javax.microedition.lcdui.Graphics graphics, String text, int top, int left, int width, int height, int color) {
        // Number of rows that fit after two margins and 4 pixels of padding. For example, height
        // 232 with renderer.lineHeight 12 gives (232 - 22 - 4) / 12 = 17.
        int visibleLines = (height - this.lineHeight * 2 - 4) / renderer.lineHeight;
        
        int margin = this.lineHeight;
        
        // Render framed text panel.
        graphics.setColor(color);
        // The frame starts 5 pixels above top and spans the canvas width less 4, with a 2-pixel
        // inset on each side.
        graphics.drawRect(2, top - 5, this.getWidth() - 4, height);
        
        // Wrap the text once and cache the lines.
        if (this.briefingLines == null) {
            // The wrap width is the canvas width less 12, which matches each line being drawn at x
            // 6.
            this.briefingLines = this.wrapText(text, this.getWidth() - 12, renderer.font);
        }
        
        // The largest start line that still fills the box. With 20 lines and 17 visible rows it is
        // 3; with fewer lines than rows it is 0.
        int maxScroll = Math.max(this.briefingLines.length - visibleLines, 0);
        
        // Clamp scroll position to the available range.
        if (this.scrollOffset2 < 0) {
            this.scrollOffset2 = 0;
        } else if (this.scrollOffset2 > maxScroll) {
            // For example, an offset of 9 with maxScroll 3 is pulled back to 3, so input code may
            // change scrollOffset2 without checking bounds.
            this.scrollOffset2 = maxScroll > 0 ? maxScroll : 0;
        }
        
        // Draw visible lines.
        graphics.setColor(0xFFFFFF);
        int row = 0;
        int lineIndex = this.scrollOffset2;
        // Stops when either the rows or the lines run out; lineIndex is then just past the last
        // drawn line, and the down indicator tests it.
        for (; row < visibleLines && lineIndex < this.briefingLines.length; lineIndex++, row++) {
            this.drawText(graphics, this.briefingLines[lineIndex], 6, top + margin + 2 + row * renderer.lineHeight);
        }
        
        // Draw up and down scroll indicators.
        
        if (this.scrollOffset2 != 0) {
            // The up arrow shows while lines are hidden above. Its y moves by one pixel as
            // animFrame2 % 4 switches between 0–1 and 2–3.
            renderer.drawIcon(graphics, 101, (this.getWidth() - margin) / 2, top - ((this.animFrame2 % 4 >= 2) ? 6 : 7), false);
        }
        
        if (lineIndex < this.briefingLines.length) {
            // The down arrow shows while lines remain below the last one drawn, and it bobs the
            // same way as the up arrow.
            renderer.drawIcon(graphics, 102, (this.getWidth() - margin) / 2, top + height - margin - ((this.animFrame2 % 4 >= 2) ? 8 : 7), false);
        }
    }
    
    // Draws the slot grid with the selected item's description.
    public void drawItemGrid(javax.microedition.lcdui.Graphics graphics) {
        // Pixel positions of seven slots, three in the first row and four in the second; offsetY
        // lifts the whole set by 65 pixels.
        int[][] slots = new int[][] { { 34, 115 }, { 59, 115 }, { 84, 115 },
        		{ 34, 134 }, { 59, 134 }, { 84, 134 }, { 109, 134 } };
        
        int offsetY = -65;
        
        // Clear background.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        // Screen title.
        renderer.drawTextCentered(graphics, gameData.allText[231], 16, 0);
        // Draw selected slot highlight.
        int selected = this.cursorCol[0] + this.cursorRow[0] * this.multipliers[0];
        // Example: cursorCol 1, cursorRow 1 and multipliers[0] 3 give slot 4 at (59, 134), so the
        // highlight is drawn at (58, 68).
        this.fillPulseRect(graphics, slots[selected][0] - 1, slots[selected][1] - 1 + offsetY, 26, 20);
        
        // Highlight the last slot when its item is known.
        if (this.itemKnown[this.activeCount - 1]) {
            // No color is set between this fill and fillPulseRect, so it uses whatever color that
            // call leaves; activeCount must be 1 to 7 to index the slots.
            graphics.fillRect(slots[this.activeCount - 1][0] - 1, slots[this.activeCount - 1][1] - 1 + offsetY, 26, 20);
        }
        
        // Draw item icons by type.
        
        graphics.setColor(4471941);
        // Every slot except the last shows an icon or an empty placeholder; the last slot is drawn
        // separately below.
        for (int slot = 0; slot < this.activeCount - 1; slot++) {
            if (this.missionOptions[slot] >= 0) {
            	graphics.drawImage(this.icons[GameData.animFrames[this.missionOptions[slot]][4]], slots[slot][0], slots[slot][1] + offsetY, 20);
            
            } else {
            
                graphics.fillRect(slots[slot][0], slots[slot][1] + offsetY, 24, 18);
            }
        }
        
        
        // The last active slot's icon is drawn without a check, so its missionOptions entry must
        // be non-negative.
        graphics.drawImage(this.icons[GameData.animFrames[this.missionOptions[this.activeCount - 1]][4]], slots[this.activeCount - 1][0],
                slots[this.activeCount - 1][1] + offsetY, 20);
        
        
        // Stays empty when the selected slot holds nothing, and then the text drawing is skipped.
        String description = "";
        
        
        selected = this.cursorCol[0] + this.cursorRow[0] * this.multipliers[0];
        if (this.missionOptions[selected] >= 0) {
            
            byte textIndex = GameData.animFrames[this.missionOptions[selected]][2];
            if (this.itemKnown[selected]) {
                description = description + this.gameData.messageText[textIndex] + "\n" + this.gameData.fullText[textIndex];
                
                // A labelled number is appended only when the item's playerInit value is positive.
                if (GameData.playerInit[GameData.animFrames[this.missionOptions[selected]][1]] > 0) {
                    description = description + "\n" + gameData.allText[168] + ": " + GameData.playerInit[GameData.animFrames[this.missionOptions[selected]][1]];
                    
                }
            } else {
                description = description + gameData.allText[169];
            }
        }
        
        // Draw description box outline.
        graphics.setColor(5066061);
        graphics.drawRect(8, 104, this.getWidth() - 15, 155);
        
        // Draw wrapped description text.
        graphics.setColor(0xFFFFFF);
        if (description.length() > 0) {
            this.drawWrappedText(graphics, description, 12, 106, this.getWidth() - 23);
        }
        
        // Status prompt.
        if (this.hasPrevious > 0) {
            // The prompt sits above the bottom 22 pixels, one renderer line plus 4 pixels higher.
            this.drawCenteredText(graphics, gameData.allText[170], this.getHeight() - 22 - renderer.lineHeight - 4);
        } else {
            this.drawCenteredText(graphics, gameData.allText[171], this.getHeight() - 22 - renderer.lineHeight - 4);
        }
        
        // Draw overlay from step 4 on.
        if (this.step >= 4 && this.menuIndex >= 0) {
        	renderer.drawOverlay(graphics, 0, 172, 224, 750, -330, -100, 0);
        }
    }
    
    /**
     * Clears only the band from y 220 down, across a fixed width of 240 pixels, and then lets the
     * renderer draw the footer for the current frame on top.
     */
    public void drawFooter(javax.microedition.lcdui.Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 220, 240, this.getHeight() - 220);
        
        // Draw the footer for the current frame.
        renderer.render(graphics, this.animFrame2);
    }
    
    // Draws the four-option menu and its sub-panels.
    public void drawMainMenu2(javax.microedition.lcdui.Graphics graphics) {
        // Background.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        
        // Labels and hints share the same index order, and hints is indexed by menuIndex, so
        // menuIndex must stay within 0 to 3.
        String[] labels = { gameData.allText[200], gameData.allText[201], gameData.allText[203], gameData.allText[204] };
        
        String[] hints = { gameData.allText[172], gameData.allText[173], gameData.allText[175], gameData.allText[176] };
        
        
        
        
        renderer.drawTextCentered(graphics, gameData.allText[236], 16, 0);
        
        // Draw menu content.
        graphics.setColor(0xFFFFFF);
        switch (this.menuState) {
            case 0:
                
                for (int option = 0; option < 4; option++) {
                    if (option == this.menuIndex) {
                        // The selected option uses style 2 and the others use style 4, with rows
                        // 13 pixels apart starting at y 108.
                        renderer.drawTextCentered(graphics, labels[option], 108 + option * 13, 2);				
                    }
                    else {
                        renderer.drawTextCentered(graphics, labels[option], 108 + option * 13, 4);	
                    }
                    
                }
                
                drawCenteredText(graphics, hints[menuIndex], 260);	
                break;
            
            case 1:
                if (this.menuIndex != 0) {
                    // A title of n characters starts 4n pixels left of x 120; for example, 6
                    // characters start at x 96. Option 0 gets no title.
                    renderer.drawText(graphics, labels[this.menuIndex], 120 - labels[this.menuIndex].length() * 4, 46, 2);
                }
                
                // Options 0 to 3 open panels 0, 1, 4 and 5. The column comes from that option's
                // cursorCol entry, but the row always comes from cursorRow[0].
                switch (this.menuIndex) {
                    
                    case 0:
                        drawMenuPanel(graphics, 0, this.cursorCol[this.menuIndex], this.cursorRow[0]);	
                        break;
                    case 1:
                        drawMenuPanel(graphics, 1, this.cursorCol[this.menuIndex], this.cursorRow[0]);	
                        break;
                        
                        
                    case 2:
                        drawMenuPanel(graphics, 4, this.cursorCol[this.menuIndex], this.cursorRow[0]);	
                        break;
                        
                    case 3:
                        drawMenuPanel(graphics, 5, this.cursorCol[this.menuIndex], this.cursorRow[0]);	
                        break;
                        
                    default:
                        break;
                }

                break;
            
            default:
                break;
        }
    }
    
    
    // Draws the two equipped slots, the four item slots and the gauge.
    public void drawBattleStatus(javax.microedition.lcdui.Graphics graphics) {
        // Six rows of eight color values. missionOptions[2] picks the row: its first entry colors
        // the static fill, and the entries in order color the moving band.
        int[][] barColors = new int[][] { { 65280, 1638168, 3211056, 4783944, 6356832, 7929720, 9502608, 11075496 },
                { 16773120, 16773144, 16773168, 16773192, 16773216, 16773240, 16773264, 16773288 },
                { 16724016, 16730184, 16736352, 16742520, 16748688, 16754856, 16761024, 16767192 },
                { 14155776, 14686232, 14692400, 15222856, 15229024, 15759480, 16289936, 16754856 },
                { 16711935, 16718079, 16724223, 16730367, 16736511, 16742655, 16748799, 16754943 },
                { 16711935, 16718079, 16724223, 16730367, 16736511, 16742655, 16748799, 16754943 } };
        
        
        
        
        // Background.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        int slotY = 82;
        for (int slot = 0; slot < 2; slot++) {
            
            // The two slots are 25 pixels apart starting at x 106, which leaves a one-pixel gap
            // between 24-pixel icons.
            int slotX = slot * 25 + 106;
            if (this.menuIndex == 0 && slot == this.cursorCol[0]) {
                this.fillPulseRect(graphics, slotX - 1, slotY - 1, 26, 20);
            }
            
            if (renderer.equippedItems[slot] > 0) {
                // A negative cooldown is shown as 0; it is drawn only beside an equipped item
                // whose id is above 0.
                int count = (renderer.cooldown3 < 0) ? 0 : renderer.cooldown3;
                renderer.drawNumber(graphics, count, slotX + 25, slotY + 9, 3, 3);
            }
            
            if (renderer.equippedItems[slot] >= 0) {
                graphics.drawImage(this.icons[GameData.animFrames[renderer.equippedItems[slot]][4]], slotX, slotY, 20);
            }
            
            // An E marks the slot whose item id equals renderer.stageIndex.
            if (renderer.stageIndex == renderer.equippedItems[slot]) {
            	renderer.drawText(graphics,"E", slotX+2,slotY+8,2);
            }
        }
        
        slotY = 114;
        for (int slot = 0; slot < 4; slot++) {
            int slotX = slot * 25 + 106;
            // The lower row's cursor is offset by one: cursorCol[1] 0 highlights slot 1, so slot 0
            // is never highlighted here.
            if (this.menuIndex == 1 && slot == this.cursorCol[1] + 1) {
                this.fillPulseRect(graphics, slotX - 1, slotY - 1, 26, 20);
            }
            
            // Slots 1 up to missionOptions[1] get a background; with a value of 2, slots 1 and 2
            // are filled.
            if (slot > 0 && slot - 1 < this.missionOptions[1]) {
                graphics.setColor(4471941);
                graphics.fillRect(slot * 25 + 106, slotY, 24, 18);
            }
            
            if (renderer.alertLevel[slot] >= 0) {
                graphics.drawImage(this.icons[renderer.alertLevel[slot]], slotX, slotY, 20);
            }
        }
        

        graphics.drawImage(this.previewImage, 35, 36, 20);
        
        // Only stage types 0, 6, 7 and 8 get a label; any other type draws none.
        switch (GameData.animFrames[renderer.stageIndex][0]) {
            case 0:
            	renderer.drawText(graphics,gameData.allText[219], 35,25, 2);
                break;
            case 6:
            	renderer.drawText(graphics,gameData.allText[220], 35,25, 2);
                break;
            case 7:
            	renderer.drawText(graphics,gameData.allText[221], 35,25, 2);
                break;
            case 8:
            	renderer.drawText(graphics,gameData.allText[222], 35,25, 2);
                break;
        }
    	renderer.drawText(graphics,gameData.allText[239], 106, 71, 2);			
    	
        renderer.drawText(graphics,gameData.allText[246],  106, 103, 2);
        // Entry 0 of the chosen color row is also the color of the static fill below. Values 1 and
        // 2 share the same label.
        graphics.setColor(barColors[this.missionOptions[2]][0]);
        switch (this.missionOptions[2]) {
            case 0:
            	drawText(graphics,gameData.allText[247], 108,33);
                break;
            case 1:
            	drawText(graphics,gameData.allText[248],108,33);
                break;
            case 2:
            	drawText(graphics,gameData.allText[248], 108,33);
                break;
            case 3:
            	drawText(graphics,gameData.allText[249], 108, 33);
                break;
            case 4:
            	drawText(graphics,gameData.allText[250], 108, 33);
                break;
            case 5:
            	drawText(graphics,gameData.allText[251], 108, 33);
                break;
        }
        int gaugeHeight = 0;
        // Lower health gives a thinner bar and a faster band. At 0 or up to 20 the band moves 4
        // per draw, with height 1 or 4. Up to 60 it moves 3 with height 8, up to 100 it moves 2
        // with height 12, and up to 200 it moves 1 with height 16. Above 200 or below 0 the height
        // is 0 and the phase stays still.
        if (renderer.health[0] == 0) {
            this.counts[0] = (this.counts[0] + 4) % 39;
            gaugeHeight = 1;
        } else if (renderer.health[0] <= 20) {
            this.counts[0] = (this.counts[0] + 4) % 39;
            gaugeHeight = 4;
        } else if (renderer.health[0] <= 60) {
            this.counts[0] = (this.counts[0] + 3) % 39;
            gaugeHeight = 8;
        } else if (renderer.health[0] <= 100) {
            this.counts[0] = (this.counts[0] + 2) % 39;
            gaugeHeight = 12;
        } else if (renderer.health[0] <= 200) {
            this.counts[0] = (this.counts[0] + 1) % 39;
            gaugeHeight = 16;
        }
        
        
        // Centers the bar in a 16-pixel band that starts at y 52; a height of 8 places it at y 56.
        graphics.fillRect(106, 52 + (16 - gaugeHeight) / 2, 96, gaugeHeight);
        graphics.drawRect(106, 34, 96, 16);
        for (int segment = 0; segment < 16; segment++) {
            // Sixteen segments trail the head at counts[0], and only columns 0 to 23 fit the
            // 96-pixel width at 4 pixels each. With counts[0] at 30, segments 7 to 15 fall on
            // columns 23 down to 15. Phases 24 to 38 let the band slide out before it wraps.
            int segmentX = this.counts[0] - segment;
            if (segmentX >= 0 && segmentX < 24) {
                if (segment < 8) {
                    graphics.setColor(barColors[this.missionOptions[2]][segment]);
                } else {
                    // Segments 0–7 walk up the color row and segments 8–15 walk back down it, so
                    // the band's colors are mirrored around its middle.
                    graphics.setColor(barColors[this.missionOptions[2]][15 - segment]);
                }
                
                graphics.fillRect(106 + segmentX * 4, 52 + (16 - gaugeHeight) / 2, 4, gaugeHeight);
            }
        }
        int boxTop = 135;
        
        
        byte textIndex;
        // The box runs from y 135 to 234, which makes it 99 pixels high.
        int boxHeight = 237 - boxTop - 3;
        graphics.setColor(5066061);
        graphics.drawRect(8, boxTop, this.getWidth() - 15, boxHeight);
        graphics.setColor(0xFFFFFF);
        
        
        if (this.menuIndex == 0) {
            // On the equipped row the text index is the item's animFrames entry 2, so the equipped
            // slot under the cursor must hold a non-negative id.
            textIndex = GameData.animFrames[renderer.equippedItems[this.cursorCol[this.menuIndex]]][2];
        } else {
            // The lower-row cursor adds one here, matching the highlight offset; a negative value
            // shows no text.
            textIndex = renderer.alertLevel[this.cursorCol[this.menuIndex] + 1];
        }
        
        if (textIndex >= 0) {
            this.drawWrappedText(graphics, this.gameData.messageText[textIndex] + "\n" + this.gameData.fullText[textIndex], 12, boxTop + 2, this.getWidth() - 23);
        }
        
        if (this.subMode == 3) {
            // The first matching case wins. A selected slot value of 5 gets text 178 only when the
            // equip mode and cooldown checks pass; otherwise any filled slot falls through to text
            // 179.
            if (this.menuIndex == 0) {
                this.drawTextLines(graphics, gameData.allText[177], 237, this.getWidth() - 16);
            } else if (this.missionOptions[0] == 1 && GameData.animFrames[renderer.equippedItems[0]][1] == 0
                    && renderer.alertLevel[this.cursorCol[this.menuIndex] + 1] == 5) {
                this.drawTextLines(graphics, gameData.allText[178], 237, this.getWidth() - 16);
            } else if (this.missionOptions[0] == 1 && renderer.cooldown3 >= GameData.playerInit[GameData.animFrames[renderer.equippedItems[0]][1]]
                    && renderer.alertLevel[this.cursorCol[this.menuIndex] + 1] == 5) {
                this.drawTextLines(graphics, gameData.allText[178], 237, this.getWidth() - 16);
            } else if (this.missionOptions[0] > 1 && renderer.cooldown3 >= GameData.playerInit[GameData.animFrames[renderer.equippedItems[1]][1]]
                    && renderer.alertLevel[this.cursorCol[this.menuIndex] + 1] == 5) {
                this.drawTextLines(graphics, gameData.allText[178], 237, this.getWidth() - 16);
            } else if (renderer.alertLevel[this.cursorCol[this.menuIndex] + 1] >= 0) {
                this.drawTextLines(graphics, gameData.allText[179], 237, this.getWidth() - 16);
            }
            
            // The cursor row decides which of the two choices is drawn in style 0; the other is
            // drawn in style 1.
            if (this.cursorRow[this.menuIndex] == 0) {
                renderer.drawTextCentered(graphics, gameData.allText[194], 276, 0); 			
            } else {
                renderer.drawTextCentered(graphics, gameData.allText[194], 276, 1); 			
            }
            
            if (this.cursorRow[this.menuIndex] == 1) {
                renderer.drawTextCentered(graphics, gameData.allText[195], 294, 0); 			
            } else {
                renderer.drawTextCentered(graphics, gameData.allText[195], 294, 1); 			
            }
        } else if (this.subMode == 4) {
            graphics.setColor(0xFFFFFF);
            switch (this.menuState) {
                case 1:
                    this.drawTextLines(graphics, gameData.allText[180], 237, this.getWidth() - 16);
                    break;
            }
        }
    }
    
    // Inventory screen.
    public void drawInventory(javax.microedition.lcdui.Graphics graphics) {
        // Eight panel rectangles. The first three are drawn in the panel color and the rest in
        // black, which cuts the grids and slot column out of the earlier panels.
        int[] panelX = new int[] { 26, 162, 208, 30, 30, 171, 171, 165 };
        int[] panelY = new int[] { 52, 46, 52, 66, 120, 69, 107, 169 };
        int[] panelW = new int[] { 134, 44, 4, 126, 126, 26, 26, 37 };
        int[] panelH = new int[] { 129, 138, 130, 39, 58, 20, 58, 12 };
        
        // Background.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        // Panel color.
        graphics.setColor(5066061);
        int index;
        
        // Draw panels.
        for (index = 0; index < 8; index++) {
            if (index == 3) {
                graphics.setColor(0);
            }
            
            // Unless alertLevel[0] is 14, only the middle cell of the three-cell slot column is
            // drawn.
            if (index == 6 && renderer.alertLevel[0] != 14) {
                graphics.fillRect(panelX[index], panelY[index] + 19, 26, 20);
            } else {
                graphics.fillRect(panelX[index], panelY[index], panelW[index], panelH[index]);
            }
        }
        
        // menuIndex 0 marks the top side slot, 1 to 3 mark the slot column, and 4 marks the small
        // panel at (165, 169).
        switch (this.menuIndex) {
            case 0:
                this.fillPulseRect(graphics, panelX[5], panelY[5], 26, 20);
                break;
            case 1:
            case 2:
            case 3:
                if (renderer.alertLevel[0] == 14) {
                    // With the full column, menuIndex 2 steps 19 pixels down to y 126; otherwise
                    // every index lands on the single middle cell.
                    this.fillPulseRect(graphics, panelX[6], panelY[6] + (this.menuIndex - 1) * 19, 26, 20);
                } else {
                    this.fillPulseRect(graphics, panelX[6], panelY[6] + 19, 26, 20);
                }
                break;
            case 4:
                this.fillPulseRect(graphics, 165, 169, 37, 12);
                break;
        }
        
        // Draw active selection overlay.
        if (this.step == 3) {
            if (this.menuIndex == 0) {
                // Marks the grid cell under the cursor in whatever color fillPulseRect leaves set.
                graphics.fillRect(panelX[3] + this.cursorCol[0] * 25, panelY[3] + this.cursorRow[0] * 19, 26, 20);
            } else {
                graphics.fillRect(panelX[4] + this.cursorCol[1] * 25, panelY[4] + this.cursorRow[1] * 19, 26, 20);
            }
        }
        
        graphics.setColor(4471941);
        int slotX = 172;
        
        
        for (index = 0; index < 4; index++) {
            // Slot 0 always shows. Slots 1 to 3 show only when alertLevel[0] is 14, at y 108, 127
            // and 146; otherwise only slot 1 shows, at y 127.
            if (renderer.alertLevel[0] == 14 || index < 2) {
                int slotY;
                if (index == 0) {
                    slotY = 70;
                } else if (renderer.alertLevel[0] != 14) {
                    slotY = 127;
                } else {
                    slotY = 108 + (index - 1) * 19;
                }
                
                if (renderer.alertLevel[index] >= 0) {
                    graphics.drawImage(this.icons[renderer.alertLevel[index]], slotX, slotY, 20);
                } else {
                    graphics.fillRect(slotX, slotY, 24, 18);
                }
            }
        }
        
        for (index = 0; index < 10; index++) {
            // Cells form rows of five, 25 pixels apart, with rows 19 pixels apart; index 7 lands
            // at (81, 86).
            int cellX = index % 5 * 25 + 31;
            int cellY = index / 5 * 19 + 67;
            if (this.byteBuffer[index] >= 0) {
                graphics.drawImage(this.icons[this.byteBuffer[index]], cellX, cellY, 20);
            } else if (index == 0) {
                // An empty first cell shows icon 19 instead of the plain placeholder.
                graphics.drawImage(this.icons[19], cellX, cellY, 20);
            } else {
                graphics.fillRect(cellX, cellY, 24, 18);
            }
        }
        
        for (index = 0; index < 15; index++) {
            int cellX = index % 5 * 25 + 31;
            // Same layout as the upper grid, but it starts at y 121 and has three rows.
            int cellY = index / 5 * 19 + 121;
            if (this.bagItems[index] >= 0) {
                graphics.drawImage(this.icons[this.bagItems[index]], cellX, cellY, 20);
            } else {
            
                graphics.fillRect(cellX, cellY, 24, 18);
            }
                }
        
        
        renderer.drawTextCentered(graphics,gameData.allText[232], 16, 0);
        
        // Inventory section labels.
        
        renderer.drawText(graphics,this.gameData.allText[233], 65,55, 2);
        renderer.drawText(graphics,this.gameData.allText[234],69, 109, 2);
        
        if (this.chapterIndex == 0) {
        	renderer.drawText(graphics,this.gameData.allText[235],164, 49,2);
        }
        
        
        
        renderer.drawText(graphics,this.gameData.allText[321],176,170,4);
        
        byte itemIndex = -1;
        if (this.step == 2) {
            if (this.menuIndex < 4) {
                // In step 2 the highlighted side slot's item is described; the panel at menuIndex
                // 4 has no item.
                itemIndex = renderer.alertLevel[this.menuIndex];
            }
        } else if (this.step == 3) {
            if (this.menuIndex == 0) {
                // In step 3 the cell index is the column plus five times the row, matching the
                // five-wide grid layout.
                itemIndex = this.byteBuffer[this.cursorCol[0] + this.cursorRow[0] * 5];
            } else {
                itemIndex = this.bagItems[this.cursorCol[1] + this.cursorRow[1] * 5];
            }
        }
        
        // Draw selected item details.
        int boxTop = 187;
        // The box fills the space above the bottom 22 pixels, less one renderer line and one more
        // pixel.
        int boxHeight = this.getHeight() - boxTop - 22 - renderer.lineHeight - 1;
        graphics.setColor(5066061);
        graphics.drawRect(8, boxTop, this.getWidth() - 15, boxHeight);
        graphics.setColor(0xFFFFFF);
        String description;
        if (itemIndex >= 0) {
            // An item that fails isKeyAllowed for the current money shows the generic text instead
            // of its details.
            if (this.isKeyAllowed(this.money, itemIndex, false)) {
                description = this.gameData.messageText[itemIndex] + "\n" + this.gameData.fullText[itemIndex];
                // Items 5, 6 and 7 each get one extra line appended to their description.
                if (itemIndex == 5) {
                    description = description + "\n" + gameData.allText[181];
                } else if (itemIndex == 6) {
                    description = description + "\n" + gameData.allText[182];
                } else if (itemIndex == 7) {
                    description = description + "\n" + gameData.allText[183];
                }
                
                this.drawWrappedText(graphics, description, 12, boxTop + 2, this.getWidth() - 23);
            } else {
                this.drawCenteredText(graphics, gameData.allText[169], boxTop + 2);
            }
        }
    }

}
