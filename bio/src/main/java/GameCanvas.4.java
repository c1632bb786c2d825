/*
 * Runs the game's screens as a state machine on a MIDP Canvas that also uses M3G textures. Each
 * update method moves through its own `step` cases. It reads the `keysPressed` and `keysHeld`
 * bitmasks, fills shared fields such as `stats`, `menuCursor` and `loadCounter`, and sets `screen`
 * and `subScreen`. `paint` reads `screen` and passes the frame to the matching draw method, so the
 * update methods decide what gets drawn. To leave a state, an update method writes `nextState`,
 * resets `step` to 0 and sets `screen` to 0, which `paint` draws as a black frame. Large resources
 * are loaded through `gameData` and set to null again before leaving, with `System.gc()` calls
 * between the steps.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

// Game canvas: per-frame state updates and screen drawing.
public final class GameCanvas extends Canvas implements Runnable {
    private static String[] stringTable;
    /**
     * Target state written by the update methods; each hand-off also resets `step` to 0 so the
     * next state starts from its setup case.
     */
    private int nextState;
    /**
     * Position inside the current update method's switch: case 0 usually loads or initialises,
     * later cases poll input, and 99/100 tear down.
     */
    private int step;
    /**
     * Read by `paint` to pick a draw method; 0 and any other unlisted value fall into `paint`'s
     * default branch, which clears the screen to black.
     */
    private int screen;
    /**
     * Used only when `screen` is 17: 0 draws `drawCombat` and 1 draws `drawDetails`.
     */
    private int subScreen;
    /**
     * Copied into `nextState` by `updateLoading` once `loadCounter` exceeds 20.
     */
    private int stateAfterLoad;
    /**
     * While false, `paint` only sets it to true and returns, so clearing it skips the drawing of
     * exactly one frame.
     */
    public boolean frameReady = false;
    /**
     * Counts painted frames and wraps to 0 after 99999; the blinking arrows use `frameCounter % 4`
     * to switch position every two frames.
     */
    public int frameCounter = 0;
    /**
     * Shared counter: `drawProgressBar` uses it as the bar length, `updateLoading` as its exit
     * threshold, and `drawSlotList` as the frame index passed to `createMapImage`.
     */
    private int loadCounter = 0;
    /**
     * Cycles 0, 1, 2 in `drawSlotList`; the map texture is rebuilt only when it is 0.
     */
    private int tickPhase = 0;
    private int auxCounter = 0;
    private int selectMode = 0;
    public Image mainImage;
    public Image menuSprites;
    public Image[] images = new Image[20];
    public Image splashImage;
    public int selectedItem = 0;
    public int pendingAction = 0;
    /**
     * The slot arrays are indexed by slot 0 to 2 and hold item ids; `useAltSlot[i]` chooses
     * whether `altSlotItems[i]` is drawn in place of `slotItems[i]`.
     */
    public int[] slotItems = new int[3];
    public int[] slotAmounts = new int[3];
    public int[] altSlotItems = new int[3];
    public boolean[] slotLocked = new boolean[3];
    public boolean[] useAltSlot = new boolean[3];
    public int slotCount = 0;
    public int selectionValue = 0;
    public byte[] byteData = new byte[10];
    /**
     * `[0]` is the page shown by `drawItemSelect` and also indexes `stats` and the name table;
     * `[1]` picks the mode name shown on page 0.
     */
    public int[] pageSelection = new int[5];
    /**
     * `[0]` is the highlighted row for the current menu; `updateSlotSelect` sets it to -1 when
     * `stats[0]` is not positive.
     */
    public int[] menuCursor = new int[5];
    /**
     * Filled by the update methods, for example with `getValue(333)` and a completion percentage,
     * and read by the draw methods.
     */
    public int[] stats = new int[14];
    public int[] rowValues = new int[4];
    public int[] columnValues = new int[4];
    public int menuIndex = 0;
    public int optionValue = 0;
    public int levelValue = 0;
    private long paintCount = 2L;
    public Renderer renderer;
    public GameData gameData;
    /**
     * Bitmask of keys pressed this tick, tested against masks such as 65536, 8192 and 16384 or
     * against `keyToMask` results.
     */
    public int keysPressed = 0;
    public int keysHeld = 0;
    /**
     * `updateSlotSelect` auto-repeats a held key once `holdTime` reaches 12 and then on every
     * multiple of 3: 12, 15, 18 and so on.
     */
    public int holdTime = 0;
    public boolean confirmed = false;
    public int resultCount = 0;
    public int resultIndex = 0;
    public int[] resultScores = new int[3];
    public int resultState = 0;
    public int debugSelection = 0;
    private int scrollPos = 0;
    /**
     * Extra leftward shift for the left arrow in `drawItemSelect`.
     */
    private int arrowOffset = 11;
    private int scrollStart;
    private boolean flagActive = false;
    private int hintWidth;
    public int defaultSetting = 2;
    public int timerValue = 0;
    public int viewValue;
    public int waitCounter = 0;
    public int extraValue;
    // Menu animation frames: destination x, region width, source x.
    public int[][] menuFrames = {{10, 12, 66, 111, 156}, {38, 85, 68, 43, 68}, {0, 38, 123, 191, 234}};
    public int menuFrame = 0;
    public boolean menuFrameForward = true;
    public String[] debugMenu = {"1: Print Debug", "2: Win mission", "3: Get all items", "4: Unlock all missions",
            "5: Infinite ammo", "6: Invincible", "7: Stop Timer", "8: clear memory", "", "9: Return to game"};
    /**
     * `drawDebugMenu` shows menu rows 4 to 6 with the state of `debugFlags[row - 2]`, so it
     * reports indices 2 to 4; index 0 is set by key '2'.
     */
    public boolean[] debugFlags = {false, false, false, false, false};
    public int savedScreen;
    public int savedState;
    public Image mapImage;
    public int layoutMode = 0;

    /**
     * Yes/no prompt shown on screen 200 by `drawPauseMenu`. Confirming with row 0 moves to state
     * -3; confirming with row 1 moves to state 98 with 1 queued as the state to follow loading.
     */
    private void updateConfirmMenu() {
        this.screen = 200;
        // Two entries, so the cursor stays 0 or 1.
        this.menuCursor[0] = navigateMenu(this.menuCursor[0], 2);
        if ((this.keysPressed & 65536) != 0) {
            if (this.menuCursor[0] == 0) {
                this.nextState = -3;
                this.screen = 0;
                setSoftKeyLabel(0, "");
            } else {
                this.nextState = 98;
                // `updateLoading` reads this once its wait ends.
                this.stateAfterLoad = 1;
                this.screen = 0;
                this.step = 0;
            }
        }
        // Called on every tick, whether or not a choice was confirmed.
        onMenuSelect(1, -1);
    }

    /**
     * Shows one result per `resultIndex`. Step 0 fills `stats` and switches to screen 16, step 1
     * waits for the 65536 key, and step 99 either moves to the next result or leaves to state 2.
     */
    private void updateResults() {
        switch (this.step) {
            case 0:
                this.stats[0] = this.gameData.getValue(333);
                int i = 0;
                // Counts how many of flags 0 to 51 are set.
                for (byte id = 0; id < 52; id++) {
                    if (this.gameData.isFlagSet(id))
                        i++;
                }
                // Integer percentage over a base of 47: 47 set flags give 100, and 23 give 2300 /
                // 47 = 48.
                this.stats[1] = 100 * i / 47;
                // Any negative score is stored as -1.
                if (this.resultScores[this.resultIndex] >= 0) {
                    this.stats[2] = this.resultScores[this.resultIndex];
                } else {
                    this.stats[2] = -1;
                }
                this.step++;
                this.screen = 16;
                break;
            case 1:
                if ((this.keysPressed & 65536) != 0)
                    this.step = 99;
                break;
            case 99:
                // While results remain, step 0 runs again for the next index; screen 0 gives one
                // black frame in between.
                this.resultIndex++;
                if (this.resultIndex < this.resultCount) {
                    this.screen = 0;
                    this.step = 0;
                } else {
                    this.nextState = 2;
                    this.screen = 0;
                    this.step = 0;
                }
                this.loadCounter = 0;
                System.gc();
                break;
        }
    }

    /**
     * Item chooser for the first slot. Step 0 frees the old resources and loads the slot model,
     * step 1 builds the map texture, step 2 cycles through available items, and step 3 confirms.
     * Steps 99 and 100 release everything and hand the chosen item to state 15.
     */
    private void updateSlotSelect() {
        boolean changed = false;
        switch (this.step) {
            case 0:
                // Loading work is wrapped in a `beginBatch`/`endBatch` pair; `endBatch` is called
                // in step 1 after the map texture is set.
                this.renderer.beginBatch(4);
                this.selectMode = 1;
                this.confirmed = false;
                this.slotItems[0] = this.selectedItem;
                this.slotCount = 1;
                this.useAltSlot[0] = false;
                // The three resources are set to null and `System.gc()` runs before the next load,
                // so the old and new data need not be in memory together.
                this.renderer.primaryResource = null;
                this.renderer.secondaryResource = null;
                this.gameData.slotResource = null;
                System.gc();
                this.gameData.slotResource = this.gameData.loadResource(39, -1);
                setSoftKeyLabel(0, this.gameData.texts[317]);
                // Both branches give the second soft key the same empty label.
                if (this.gameData.getValue(226) > 0) {
                    setSoftKeyLabel(1, "");
                } else {
                    setSoftKeyLabel(1, "");
                }
                this.gameData.prepareModel(this.slotItems[0], 39, 0, 1);
                this.stats[0] = this.gameData.getValue(333);
                this.loadCounter = 0;
                this.step++;
                System.gc();
                break;
            case 1:
                // With no positive `getValue(333)` the cursor is set to -1, and the item picker is
                // bypassed below.
                if (this.stats[0] > 0) {
                    this.menuCursor[0] = 0;
                } else {
                    this.menuCursor[0] = -1;
                }
                // A failure anywhere in this block is ignored, so step 1 still ends the batch and
                // shows screen 17.
                try {
                    this.renderer.primaryResource = this.gameData.loadResource(6, -1);
                    System.gc();
                    this.renderer.secondaryResource = this.gameData.loadResource(44, -1);
                    createMapImage(0);
                    if (this.renderer.mapObjects[0] == null)
                        this.renderer.createMapObject(0, 13, false, false);
                    System.gc();
                    // Format 100 is `Image2D.RGBA`; the texture is built from `mapImage` as filled
                    // by `createMapImage`.
                    this.renderer.setTexture(this.renderer.mapObjects[0], new Texture2D(new Image2D(100, this.mapImage)));
                    System.gc();
                } catch (Exception exception) {}
                this.renderer.endBatch();
                this.screen = 17;
                this.subScreen = 0;
                if (this.stats[0] > 0) {
                    this.step++;
                } else {
                    // Step 90 only calls `onMenuSelect`, and `slotCount` 0 makes `drawSlotList`
                    // draw no slot cards.
                    this.step = 90;
                    this.slotCount = 0;
                }
                System.gc();
                break;
            case 2:
                if ((this.keysPressed & 8192) != 0 || ((this.keysHeld & 8192) != 0 && this.holdTime % 3 == 0 && this.holdTime >= 12)) {
                    // Step back to the previous item that is available.
                    for (byte n = 0; n < 119; n++) {
                        // Walks down from the current id and wraps from 0 to 118. At most 119
                        // tries are made, and the walk stops at the first id whose `itemStates[103
                        // + id]` is at least 2. For example, from 0 it tries 118 first. If no id
                        // qualifies, 119 steps bring it back to the starting id.
                        this.slotItems[0] = this.slotItems[0] - 1;
                        if (this.slotItems[0] < 0)
                            this.slotItems[0] = 118;
                        if (this.gameData.itemStates[103 + this.slotItems[0]] >= 2)
                            break;
                    }
                    resetScroll();
                    changed = true;
                } else if ((this.keysPressed & 16384) != 0 || ((this.keysHeld & 16384) != 0 && this.holdTime % 3 == 0 && this.holdTime >= 12)) {
                    // Step forward to the next item that is available.
                    for (byte n = 0; n < 119; n++) {
                        // The same search upward, wrapping 118 to 0 through `% 119`.
                        this.slotItems[0] = (this.slotItems[0] + 1) % 119;
                        if (this.gameData.itemStates[103 + this.slotItems[0]] >= 2)
                            break;
                    }
                    changed = true;
                    resetScroll();
                }
                // The slot model is rebuilt only when the item changed this tick, not on every
                // frame.
                if (changed == true) {
                    this.renderer.beginBatch(4);
                    this.gameData.applyModel(this.gameData.slotResource, this.slotItems[0], 0, 1);
                    this.renderer.endBatch();
                }
                // Confirming is accepted only for items where `isSpecialId` holds, or for any item
                // once flag 38 is set.
                if ((this.keysPressed & 65536) != 0 && (isSpecialId(this.slotItems[0]) || this.gameData.isFlagSet(38))) {
                    this.menuCursor[0] = 0;
                    this.subScreen = 1;
                    setSoftKeyLabel(0, "");
                    setSoftKeyLabel(1, "");
                    this.step++;
                }
                onMenuSelect(2, -1);
                break;
            case 3:
                // Row 0 accepts the item; any other row restores the soft keys and the item view
                // and goes back to step 2.
                this.menuCursor[0] = navigateMenu(this.menuCursor[0], 2);
                if ((this.keysPressed & 65536) != 0)
                    if (this.menuCursor[0] == 0) {
                        this.step = 99;
                    } else {
                        setSoftKeyLabel(0, this.gameData.texts[317]);
                        if (this.gameData.getValue(226) > 0) {
                            setSoftKeyLabel(1, "");
                        } else {
                            setSoftKeyLabel(1, "");
                        }
                        this.menuCursor[0] = 0;
                        this.screen = 17;
                        this.subScreen = 0;
                        this.step = 2;
                    }
                break;
            case 90:
                onMenuSelect(2, -1);
                break;
            case 99:
                setSoftKeyLabel(0, "");
                setSoftKeyLabel(1, "");
                this.screen = 0;
                // Clearing `frameReady` makes the next `paint` skip drawing, so step 100 releases
                // resources after one blank frame.
                this.frameReady = false;
                this.step++;
                break;
            case 100:
                this.renderer.primaryResource = null;
                this.renderer.secondaryResource = null;
                this.gameData.slotResource = null;
                // The confirmed item is kept in `selectedItem` for state 15.
                this.selectedItem = this.slotItems[0];
                this.nextState = 15;
                this.screen = 0;
                this.step = 0;
                this.loadCounter = 0;
                System.gc();
                break;
        }
    }

    /**
     * Wait screen. Step 0 resets the counters, shows the screen-5 wipe and resets the renderer's
     * transition. Step 1 then waits until `loadCounter` passes 20 before entering
     * `stateAfterLoad`.
     */
    public void updateLoading() {
        switch (this.step) {
            case 0:
                this.loadCounter = 0;
                this.tickPhase = 0;
                this.auxCounter = 0;
                this.step++;
                this.screen = 5;
                this.renderer.transition.reset();
                break;
            case 1:
                if (this.loadCounter > 20) {
                    this.step = 0;
                    this.screen = 0;
                    this.nextState = this.stateAfterLoad;
                    System.gc();
                }
                break;
        }
    }

    /**
     * Draws one frame. It increments `paintCount` and `frameCounter`, sets the renderer font, and
     * then calls the draw method chosen by `screen`. Afterward it overlays `drawMessages` on every
     * screen except the debug screen 201.
     */
    public void paint(Graphics graphics) {
        this.paintCount++;
        this.frameCounter = (this.frameCounter + 1) % 100000;
        graphics.setFont(this.renderer.font);
        // The first frame only marks the canvas as ready.
        if (!this.frameReady) {
            this.frameReady = true;
            return;
        }
        switch (this.screen) {
            case -3:
                drawIntroText(graphics);
                break;
            case 1:
                drawMainMenu(graphics);
                break;
            case 2:
                drawStats(graphics);
                break;
            case 3:
                drawMenu2(graphics);
                break;
            case 4:
                drawFooter(graphics);
                break;
            case -1:
                drawMenu(graphics);
                break;
            case 5:
                drawWipe(graphics);
                break;
            case 6:
                drawSlotList(graphics);
                break;
            case 7:
                drawInventory(graphics);
                break;
            case 8:
                drawBattleStatus(graphics);
                break;
            case 10:
                drawMainMenu2(graphics);
                break;
            case 11:
                drawProgressBar(graphics);
                break;
            case 12:
                drawResults(graphics);
                break;
            case 13:
                drawIntro(graphics);
                break;
            case 14:
                drawItemGrid(graphics);
                break;
            case 15:
                drawScreen(graphics);
                break;
            case 16:
                drawInfo(graphics);
                break;
            case 17:
                switch (this.subScreen) {
                    case 0:
                        drawCombat(graphics);
                        break;
                    case 1:
                        drawDetails(graphics);
                        break;
                }
                break;
            case -2:
                drawSplash(graphics);
                break;
            case 19:
                drawEmpty(graphics);
                break;
            case 98:
            // Screens 98 and 100 draw nothing, which leaves the previous frame's contents in
            // place.
            case 100:
                break;
            case 200:
                drawPauseMenu(graphics);
                break;
            case 201:
                drawDebugMenu(graphics);
                break;
            case 21:
                drawItemSelect(graphics);
                break;
            default:
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                // Every unlisted screen value also restarts the scrolling text.
                resetScroll();
                break;
        }
        if (this.screen != 201)
            drawMessages(graphics);
    }

    // Resets the scrolling text position.
    private void resetScroll() {
        scrollPos = 0;
        scrollStart = -20;
    }

    /**
     * Black screen with a caption above a 120-pixel track centred near mid-height.
     */
    public void drawProgressBar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Top of the 14-pixel bar; on a 320-pixel-high screen this is (320 - 14) / 2 = 153.
        int i = (getHeight() - 14) / 2;
        graphics.setColor(16777215);
        drawCenteredText(graphics, this.gameData.texts[0], i - this.renderer.lineHeight - 4);
        graphics.setColor(5066061);
        graphics.fillRect(60, i, 120, 14);
        graphics.setColor(16711680);
        // The fill grows 40 pixels per count, so a `loadCounter` of 3 fills the whole 120-pixel
        // track.
        graphics.fillRect(60, i, 40 * this.loadCounter, 14);
    }

    /**
     * Title screen: background image, an animated sprite strip, and menu entries chosen by `step`.
     * An entry drawn with style 0 is the highlighted one.
     */
    public void drawMainMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        int i = 1;
        int j = 1;
        int k = 1;
        if (this.mainImage != null) {
            // Anchor 20 is `Graphics.TOP | Graphics.LEFT`.
            graphics.drawImage(this.mainImage, 0, 24, 20);
            this.renderer.drawMenuText(graphics, this.gameData.texts[198], 102, 0);
        }
        if (this.menuSprites != null &&
                this.menuFrame >= 0 && this.menuFrame < 5)
            graphics.drawRegion(this.menuSprites, this.menuFrames[2][this.menuFrame], 0, this.menuFrames[1][this.menuFrame], 56, 0, this.menuFrames[0][this.menuFrame], 24, 20);
        // The animation runs forward to the last frame, then back past it to make a pause.
        if (this.menuFrameForward) {
            this.menuFrame++;
        } else {
            this.menuFrame--;
        }
        // Traced, the drawn frames run 0 to 4, then 4 back down to 0. The values -1 to -11 draw
        // nothing, and the counter then turns forward again.
        if (this.menuFrame >= 5)
            this.menuFrameForward = false;
        if (this.menuFrame < -10)
            this.menuFrameForward = true;
        graphics.setColor(16777215);
        // The entry matching `menuIndex` gets style 0, the others keep 1.
        switch (this.menuIndex) {
            case 0:
                i = 0;
                break;
            case 1:
                j = 0;
                break;
            case 2:
                k = 0;
                break;
        }
        switch (this.step) {
            case 3:
                drawTextLines(graphics, this.gameData.texts[160], 150, getWidth());
                // In steps 3 and 4 the two entries always get opposite styles: cursor 0 gives
                // styles 0 and 1, and cursor 1 gives styles 1 and 0.
                i = this.menuCursor[0];
                this.renderer.drawMenuText(graphics, this.gameData.texts[194], 203, i);
                j = (i + 1) % 2;
                this.renderer.drawMenuText(graphics, this.gameData.texts[195], 227, j);
                break;
            case 4:
                drawTextLines(graphics, this.gameData.texts[159], 150, getWidth());
                i = this.menuCursor[0];
                this.renderer.drawMenuText(graphics, this.gameData.texts[194], 203, i);
                j = (i + 1) % 2;
                this.renderer.drawMenuText(graphics, this.gameData.texts[195], 227, j);
                break;
            case 1:
                this.renderer.drawMenuText(graphics, this.gameData.texts[196], 157, i);
                this.renderer.drawMenuText(graphics, this.gameData.texts[197], 181, j);
                break;
            case 2:
                this.renderer.drawMenuText(graphics, this.gameData.texts[197], 181, i);
                break;
            case 101:
                drawVideoHint(graphics);
                break;
        }
        this.renderer.drawMenuText(graphics, this.gameData.texts[199], 270, 2);
    }

    private void drawVideoHint(Graphics graphics) {
        graphics.setColor(16777215);
        // Wrapped to `hintWidth` rather than to the screen width.
        drawTextLines(graphics, "Go to the video games section of the portal", 157, this.hintWidth);
    }

    public void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Centres the image; for example, a 200-pixel-wide image on a 240-pixel screen is drawn at
        // x = 20.
        graphics.drawImage(this.splashImage, (getWidth() - this.splashImage.getWidth()) / 2, (getHeight() - this.splashImage.getHeight()) / 2, 20);
    }

    public void drawPauseMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        drawCenteredText(graphics, this.gameData.texts[276], 115);
        // The same two-entry highlight scheme as the main menu's steps 3 and 4.
        int i = this.menuCursor[0];
        this.renderer.drawMenuText(graphics, this.gameData.texts[194], 150, i);
        int j = (i + 1) % 2;
        this.renderer.drawMenuText(graphics, this.gameData.texts[195], 174, j);
    }

    private void drawDebugMenu(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(255, 255, 255);
        int i;
        for (i = 0; i < this.debugMenu.length; i++) {
            String str = this.debugMenu[i];
            // Rows 4, 5 and 6 are keys '5' to '7'; they show `debugFlags[2]` to `debugFlags[4]`,
            // the same flags `updateDebugMenu` toggles.
            if (i == 4 || i == 5 || i == 6)
                str = str + (this.debugFlags[i - 2] ? " (on)" : " (off)");
            graphics.drawString(str, 10, 10 + i * this.renderer.lineHeight, 20);
        }
        // Memory figures in kilobytes, placed one blank row below the last menu line; with 10
        // entries that is row 11, and the thread count is row 12.
        graphics.drawString("Total: " + (Runtime.getRuntime().totalMemory() / 1024L) + ", Used: " + ((
                        Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L), 10, 10 + (i + 1) * this.renderer.lineHeight, 20);
        graphics.drawString("Active Threads: " + Thread.activeCount(), 10, 10 + (i + 2) * this.renderer.lineHeight, 20);
    }

    // Handles the number keys '1' to '9' on the debug screen.
    private void updateDebugMenu() {
        // Keys are checked only while the bit for '1' (key code 49) is clear, and only the first
        // matching key is handled each tick.
        if ((this.keysPressed & keyToMask(49)) == 0) {
            if ((this.keysPressed & keyToMask(50)) != 0) {
                this.debugFlags[0] = true;
            } else if ((this.keysPressed & keyToMask(51)) != 0) {
                giveAllItems();
            } else if ((this.keysPressed & keyToMask(52)) != 0) {
                unlockAllMissions();
            } else if ((this.keysPressed & keyToMask(53)) != 0) {
                this.debugFlags[2] = !this.debugFlags[2];
            } else if ((this.keysPressed & keyToMask(54)) != 0) {
                this.debugFlags[3] = !this.debugFlags[3];
            } else if ((this.keysPressed & keyToMask(55)) != 0) {
                this.debugFlags[4] = !this.debugFlags[4];
            } else if ((this.keysPressed & keyToMask(56)) != 0) {
                System.gc();
                try {
                    Thread.sleep(50L);
                } catch (Exception exception) {}
            } else if ((this.keysPressed & keyToMask(57)) != 0) {
                // Key '9' puts back the state and screen saved before the debug screen opened.
                this.nextState = this.savedState;
                this.screen = this.savedScreen;
                this.debugSelection = 0;
            }
        }
    }

    /**
     * Page viewer: shows the page image and name when `stats[page]` is at least 0, and a filled
     * placeholder with a locked label otherwise. Blinking arrows are drawn on both sides.
     */
    public void drawItemSelect(Graphics graphics) {
        // Entries 0 to 3 name the pages; entries 4 to 7 are used for locked pages, as index `4 +
        // page`.
        String[] itemNames = {this.gameData.texts[206], this.gameData.texts[207], this.gameData.texts[208], this.gameData.texts[209], this.gameData.texts[206], this.gameData.texts[210] + " 01", this.gameData.texts[210] + " 02", this.gameData.texts[210] + " 03" };
        String[] modeNames = {this.gameData.texts[211], this.gameData.texts[212], this.gameData.texts[213], this.gameData.texts[214] };
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        this.renderer.drawMenuText(graphics, this.gameData.texts[215], 16, 0);
        int i = (getWidth() - 64) / 2;
        // Layout mode 1 moves the two placeholder lines down by 24 pixels.
        int j = (this.layoutMode == 0) ? 0 : 24;
        if (this.stats[this.pageSelection[0]] >= 0) {
            if (this.mainImage != null)
                graphics.drawImage(this.mainImage, i, 72, 20);
            this.renderer.drawMenuText(graphics, itemNames[this.pageSelection[0]], 170, 2);
        } else {
            graphics.setColor(4471941);
            graphics.fillRect(i, 72, 64, 96);
            this.renderer.drawMenuText(graphics, this.gameData.texts[216], 104 + j, 0);
            this.renderer.drawMenuText(graphics, this.gameData.texts[217], 120 + j, 0);
            this.renderer.drawMenuText(graphics, itemNames[4 + this.pageSelection[0]], 170, 2);
        }
        // On a 240-pixel screen i = (240 - 64) / 2 - 8 = 80. The left arrow is drawn at 80 - 11 =
        // 69 and the right at 240 - 80 - 5 = 155. On alternate two-frame phases each is pushed 2
        // pixels outward, to 67 and 157.
        i = (getWidth() - 64) / 2 - 8;
        if (this.frameCounter % 4 >= 2) {
            this.renderer.drawArrow(graphics, 1, i - this.arrowOffset, 120, false);
            this.renderer.drawArrow(graphics, 1, getWidth() - i - 5, 120, true);
        } else {
            this.renderer.drawArrow(graphics, 1, i - this.arrowOffset - 2, 120, false);
            this.renderer.drawArrow(graphics, 1, getWidth() - i - 5 + 2, 120, true);
        }
        if (this.pageSelection[0] == 0)
            this.renderer.drawMenuText(graphics, modeNames[this.pageSelection[1]], 200, 2);
        graphics.setColor(16777215);
        drawCenteredText(graphics, this.gameData.texts[161], 260);
    }

    /**
     * Shows two numbers from `stats` and a stage label from `GameData.stageInfo`, above three
     * entries. Help text for the highlighted entry is drawn at the bottom.
     */
    public void drawStats(Graphics graphics) {
        int i = 1;
        int j = 1;
        int k = 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        this.renderer.drawMenuText(graphics, this.gameData.texts[218], 16, 0);
        graphics.drawImage(this.mainImage, 10, 36, 20);
        // Only stage kinds 0, 6, 7 and 8 have a label; any other value draws none.
        switch (GameData.stageInfo[this.renderer.stageIndex][0]) {
            case 0:
                this.renderer.drawText(graphics, this.gameData.texts[219], 10, 134, 2);
                break;
            case 6:
                this.renderer.drawText(graphics, this.gameData.texts[220], 10, 134, 2);
                break;
            case 7:
                this.renderer.drawText(graphics, this.gameData.texts[221], 10, 134, 2);
                break;
            case 8:
                this.renderer.drawText(graphics, this.gameData.texts[222], 10, 134, 2);
                break;
        }
        this.renderer.drawText(graphics, this.gameData.texts[223], 81, 71, 2);
        this.renderer.drawNumber(graphics, this.stats[0], 146, 84, 3, 3);
        this.renderer.drawText(graphics, this.gameData.texts[224], 81, 103, 2);
        this.renderer.drawNumber(graphics, this.stats[1], 146, 116, 3, 3);
        this.renderer.drawText(graphics, "%", 170, 116, 2);
        graphics.setColor(16777215);
        // The mapping is reversed: cursor 0 highlights `texts[225]` through k, and cursor 2
        // highlights `texts[227]` through i.
        switch (this.menuCursor[0]) {
            case 0:
                drawTextLines(graphics, this.gameData.texts[162], 254, getWidth() - 12);
                k = 0;
                break;
            case 1:
                drawTextLines(graphics, this.gameData.texts[163], 254, getWidth() - 12);
                j = 0;
                break;
            case 2:
                drawTextLines(graphics, this.gameData.texts[164], 254, getWidth() - 12);
                i = 0;
                break;
        }
        this.renderer.drawMenuText(graphics, this.gameData.texts[225], 169, k);
        this.renderer.drawMenuText(graphics, this.gameData.texts[226], 193, j);
        this.renderer.drawMenuText(graphics, this.gameData.texts[227], 217, i);
    }

    /**
     * Draws up to three stacked item cards over the 3D map object. The map texture is refreshed
     * every third frame, and the selected card is drawn last.
     */
    public void drawSlotList(Graphics graphics) {
        graphics.setColor(0);
        this.tickPhase = (this.tickPhase + 1) % 3;
        if (this.renderer.mapObjects[0] == null)
            this.renderer.createMapObject(0, 13, false, false);
        // The map texture is rebuilt every third frame.
        if (this.tickPhase == 0)
            try {
                createMapImage(this.loadCounter);
                System.gc();
                this.renderer.setTexture(this.renderer.mapObjects[0], new Texture2D(new Image2D(100, this.mapImage)));
                // Wrapped at 30000 so the frame index given to `createMapImage` stays bounded.
                this.loadCounter = (this.loadCounter + 1) % 30000;
            } catch (Exception exception) {
                log("map setTexture: " + exception);
                // If the texture cannot be rebuilt, the failure is logged and a 262144 key bit is
                // injected for `onMenuSelect(-1, 6)`. The screen becomes 98, which draws nothing,
                // and the method returns before drawing.
                this.keysPressed = 262144;
                onMenuSelect(-1, 6);
                this.screen = 98;
                return;
            }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        this.renderer.drawSprite(graphics, 0, 122, 225, 1539, 0, 0, -1);
        // Cards are stacked in the order 0, 2, 1, and the selected one is moved to the end. With
        // three slots and cursor 0 the draw order is {2, 1, 0}; with cursor 2 it is {0, 1, 2}.
        int[] slotOrder = { 0, 2, 1 };
        int[] drawOrder = { 0, 0, 0 };
        int j = 0;
        // The selected slot is drawn last so it lies on top.
        for (byte n = 0; n < this.slotCount; n++) {
            if (slotOrder[n] == this.menuCursor[0]) {
                drawOrder[this.slotCount - 1] = this.menuCursor[0];
            } else {
                drawOrder[j] = slotOrder[n];
                j++;
            }
        }
        for (byte n = 0; n < this.slotCount; n++) {
            int state;
            int i = drawOrder[n];
            if (this.menuCursor[0] == i)
                fillPulseRect(graphics, 23 + i * 8, 41 + i * 15, 180, 34);
            boolean isLast = (n == this.slotCount - 1) ? true : false;
            if (!this.useAltSlot[i]) {
                state = getItemState(this.slotItems[i]);
                drawItemCard(graphics, this.slotItems[i], this.gameData.slotNames[i], this.gameData.itemStates[103 + this.slotItems[i]], 25 + i * 8, 43 + i * 15, state, isLast);
            } else {
                state = getItemState(this.altSlotItems[i]);
                // Alternate items use the second half of `slotNames`, at index i + 3.
                drawItemCard(graphics, this.altSlotItems[i], this.gameData.slotNames[i + 3], this.gameData.itemStates[103 + this.altSlotItems[i]], 25 + i * 8, 43 + i * 15, state, isLast);
            }
            // Arrows appear only on the selected slot, and only when that slot has an alternate
            // item id above 0.
            if (this.altSlotItems[i] > 0)
                if (this.menuCursor[0] == i)
                    if (this.frameCounter % 4 >= 2) {
                        this.renderer.drawArrow(graphics, 1, 5 + 8 * i, 50 + 15 * i, false);
                        this.renderer.drawArrow(graphics, 1, 206 + 8 * i, 50 + 15 * i, true);
                    } else {
                        this.renderer.drawArrow(graphics, 1, 5 + 8 * i - 2, 50 + 15 * i, false);
                        this.renderer.drawArrow(graphics, 1, 206 + 8 * i + 2, 50 + 15 * i, true);
                    }
        }
        this.renderer.drawMenuText(graphics, this.gameData.texts[225], 16, 0);
        graphics.setColor(16777215);
        drawTextLines(graphics, this.gameData.texts[162], 254, getWidth() - 12);
    }
}
