/*
 * Runs the game's menu screens as state machines that advance one step per call, driven by the key
 * bits latched in keyPressed. updateMainState forwards keys to renderer.runState, reacts to the
 * choice it reports, and hands off to runSlotSelect or runConfirmPhase. Those two advance their
 * own subMode and return a nonzero value when finished. saveProgress and runLoadFlow are separate
 * step machines: the first records level results into gameData.resourceTypes, the second edits
 * settings and copies files between stages, and both end by choosing nextScreen. All of them share
 * cursorCol, cursorRow, menuIndex and missionOptions as scratch state, and reset them in their
 * first step, so entering a machine at a later step would read stale values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static String[] stringTable;

    /**
     * Screen id chosen when a flow finishes: 5 when the main menu exits, 1 after loading, and 6,
     * 11, 12, 15 or 98 from the result and load screens.
     */
    private int nextScreen;
    /**
     * Current step of whichever top-level machine is running. Each machine sets it back to 0 when
     * it hands off, so the next one starts at its setup step.
     */
    private int step;
    /**
     * Inner step for runSlotSelect and runConfirmPhase. updateMainState zeroes it before entering
     * either, and both wait at 99 to return their result.
     */
    private int subMode;
    private int frameTimer;
    /**
     * Set at each phase change: 4 on return to the main menu, 8 for slot select, 10 for the
     * settings screen, 12 for results, 3 and 23 in the load flow.
     */
    private int animFrame;
    /**
     * Sub-phase marker changed together with the step. In runLoadFlow it is 2 on every error step
     * (90 and 91), 3 for step 92 and for editing row 2, and 1 while a row is being edited or files
     * are copied.
     */
    private int menuState;
    /**
     * Set when leaving a flow: 8 from the main menu's third choice, 15 or 1 from the settings
     * rows, and 1 or 3 from the restart prompt.
     */
    private int mainScreen;

    public boolean active = false;

    public int animFrame2 = 0;

    /**
     * Index into gameData.fileNames during runLoadFlow's copy passes. The other flows only zero it
     * when they start.
     */
    private int loadCounter = 0;
    /**
     * Number of files to copy, taken from gameData.fileNames.length at runLoadFlow step 4. It
     * bounds loadCounter in both copy passes.
     */
    private int frameTick = 0;
    /**
     * When zero, saveProgress records the level in the history list (or clears items), and step 99
     * chooses between nextScreen 6 and 11 instead of 12.
     */
    private int loadedFlag = 0;
    private int bonus = 0;
    private int bonusStars = 0;

    /**
     * Loaded when runSlotSelect starts and set to null at its step 90 before System.gc(), so it
     * holds memory only during slot selection.
     */
    public Image previewImage;
    public Image overlayImage;
    public Image[] images;

    public int[] rowIds = new int[8];

    /**
     * Copy of the per-level record at resourceTypes[103 + level]. saveProgress raises the stored
     * record when renderer.hudAlpha is higher.
     */
    public int bestScore = 0;

    /**
     * Parallel arrays of up to three entries. saveProgress walks the first slotCount of them after
     * loadSlots, and clears itemActive for an id whose flag was already set, so each id is only
     * marked new once.
     */
    public int[] itemIds = new int[3];
    public int[] itemCounts = new int[3];
    public boolean[] itemActive = new boolean[3];

    public int slotCount = 0;
    /**
     * Counts how many of the ids 48 and 49 were newly accepted by setItem in saveProgress.
     */
    public int activeCount = 0;

    /**
     * Fifteen bytes copied into resourceTypes[239..253] when a level result is saved (239 comes
     * from 256 - 17).
     */
    public byte[] bagItems = new byte[15];

    /**
     * Scratch cursors shared by all the flows. cursorCol holds a left/right choice per row, with
     * menuIndex picking the row. cursorRow mostly holds a two-way answer, where 0 means the first
     * (confirming) option.
     */
    public int[] cursorCol = new int[5];
    public int[] cursorRow = new int[5];

    /**
     * 28 >> 1 gives 14 entries, but the flows use only indices 0 to 2. In runSlotSelect they hold
     * the two row lengths and a status grade. In runConfirmPhase, entry 0 is the value that will
     * be returned. In saveProgress, entries 0 and 1 flag which result page is showing.
     */
    public int[] missionOptions = new int[28 >> 1];
    public int[] counts = new int[4];
    public int hintIndex = 0;
    public int menuIndex = 0;

    public GameState renderer;
    public GameData gameData;

    public int keyPressed = 0;
    public int keyHeld = 0;

    /**
     * Lets updateMainState switch vibration off once renderer.timerActive is false.
     */
    public boolean pauseRequested = false;
    /**
     * Set only at saveProgress step 99, when the second answer is picked while paused with
     * loadedFlag 0. While it is true, step 0 keeps the briefing cursor, keySequence and the level
     * history unchanged.
     */
    public boolean busy = false;

    public int briefingRow = 0;
    public int briefingCol = 0;

    public int[] keySequence = new int[3];

    public String[] messages;

    private int tick = 0;

    public int maxLevel = 2;

    public int introTimer = 0;

    public int introPosition;

    public int returnScreenId;

    public byte[] mapData = null;

    /**
     * Runs one frame of the main menu. Step 0 resets the renderer's menu state, step 1 reacts to
     * the choice renderer.runState reports, steps 2 and 4 run the sub-machines until they return
     * nonzero, and step 5 releases the renderer and sets nextScreen to 5. Any exception during the
     * frame is swallowed, and step keeps whatever value it had reached.
     */
    private void updateMainState() {
        try {
            switch (step) {
                case 0:
                    resetScreenState();
                    renderer.menuTimer = 0;
                    renderer.menuCursor = 0;
                    renderer.menuScroll = 0;
                    renderer.menuIndex = 0;
                    // release() runs before System.gc(), so whatever it drops can be collected in
                    // the same frame.
                    renderer.release();
                    System.gc();
                    loadCounter = 0;
                    renderer.panelX = 0;
                    renderer.panelY = 0;
                    renderer.panelHeight = 38;
                    renderer.panelFrame = 0;
                    subMode = 0;
                    animFrame = 4;
                    step = 1;
                    break;
                case 1:
                    renderer.runState(keyPressed, keyHeld);
                    // runState reports a choice through renderer.menuIndex, where 0 means none
                    // yet. Choices 1 to 3 leave for steps 2, 4 and 5. Choices 4 and 5 only change
                    // the two message lines, then reset menuIndex to 0 so the same choice is not
                    // handled again next frame.
                    if (renderer.menuIndex > 0) {
                        switch (renderer.menuIndex) {
                            case 1:
                                renderer.timerActive = false;
                                step = 2;
                                subMode = 0;
                                animFrame = 0;
                                setMessage(0, "");
                                setMessage(1, "");
                                break;
                            case 2:
                                renderer.timerActive = false;
                                step = 4;
                                subMode = 0;
                                animFrame = 0;
                                setMessage(0, "");
                                setMessage(1, "");
                                break;
                            case 3:
                                renderer.timerActive = false;
                                step = 5;
                                subMode = 0;
                                animFrame = 98;
                                mainScreen = (1 << 3);
                                setMessage(0, "");
                                setMessage(1, "");
                                active = false;
                                break;
                            case 4:
                                setMessage(0, gameData.allText[319]);
                                setMessage(1, gameData.allText[320]);
                                renderer.menuIndex = 0;
                                break;
                            case 5:
                                setMessage(0, "");
                                setMessage(1, "");
                                renderer.menuIndex = 0;
                                break;
                        }
                    }
                    break;
                case 2:
                    // runSlotSelect only ever returns 1, so the menu resumes at step 1 without
                    // rerunning the step 0 reset. menuIndex is cleared so the old choice 1 is not
                    // seen again.
                    final int nextStep = runSlotSelect();
                    if (nextStep > 0) {
                        step = nextStep;
                        animFrame = ((1 << 2) + 0);
                        renderer.menuIndex = 0;
                    }
                    break;
                
                case 4:
                    // Result 1 comes from backing out at subMode 2 and returns to the menu. Result
                    // 5 comes from confirming row 2 or 3 at subMode 3 and leaves through step 5,
                    // keeping the mainScreen set there (15 or 1).
                    final int result = runConfirmPhase();
                    if (result == 1) {
                        step = result;
                        animFrame = ((1 << 2) + 0);
                        renderer.menuIndex = 0;
                    } else if (result > 0) {
                        step = 5;
                        subMode = 0;
                        animFrame = 0;
                    }
                    break;
                case 5:
                    renderer.release();
                    step = 0;
                    nextScreen = 5;
                    break;
            }

            // Runs after every step. Vibration is switched on while renderer.timerActive is set,
            // and switched off only when pauseRequested is set. Menu choices 1 to 3 clear
            // timerActive first.
            if (renderer.timerActive) {
                setVibration(true);
            } else if (!renderer.timerActive && pauseRequested) {
                setVibration(false);
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Runs the four-row settings screen one frame per call and returns 0 until subMode 99, where
     * it saves and returns missionOptions[0]. subMode 0 loads the stored values from
     * resourceTypes[2] and [3] into cursorCol[0] and [1]. subMode 1 shows the prompt, 2 moves
     * between rows, and 3 edits the chosen row.
     */
    private int runConfirmPhase() {
        switch (subMode) {
            case 0:
                menuIndex = 0;
                cursorCol[0] = gameData.resourceTypes[2];
                cursorCol[1] = gameData.resourceTypes[3];
                cursorCol[2] = 0;
                cursorCol[3] = 0;
                cursorRow[0] = 0;
                // Default result of 1, so backing out of the row list returns to the menu unless a
                // later row replaces it with 5.
                missionOptions[0] = 1;
                loadCounter = 0;
                subMode++;
                break;
            case 1:
                menuIndex = 0;
                counts[0] = 0;
                animFrame = (1 << 3) + (1 << 1);
                menuState = 0;
                subMode++;
                setMessage(0, gameData.allText[317]);
                setMessage(1, "");
                break;
            case 2:
                // Four rows (0 to 3). Bit 16 opens the highlighted row with cursorRow[0] on the
                // first answer. Bit 17 leaves with missionOptions[0] set to 1.
                menuIndex = stepIndexUpDown(menuIndex, (1 << 2));
                if ((keyPressed & (1 << 16)) != 0) {
                    cursorRow[0] = 0;
                    subMode++;
                    menuState = 1;
                }
                if ((keyPressed & (1 << 17)) != 0) {
                    missionOptions[0] = 1;
                    subMode = 99;
                }
                break;
            case 3:
                // Row 0 passes a count of 4 to stepIndexLeftRight and the other rows pass 2. Rows
                // 2 and 3 also step cursorCol[2] or [3], although only cursorRow[0] decides their
                // outcome.
                if (menuIndex != 0) {
                    cursorCol[menuIndex] = stepIndexLeftRight(cursorCol[menuIndex], (1 << 1));
                } else {
                    cursorCol[menuIndex] = stepIndexLeftRight(cursorCol[menuIndex], (1 << 2));
                }
                cursorRow[0] = stepIndexUpDown(cursorRow[0], (1 << 1));
                if ((keyPressed & (1 << 12)) != 0) {
                    tick--;
                } else if ((keyPressed & (1 << 15)) != 0) {
                    tick++;
                }
                // Rows 0 and 1 commit on either bit 16 or bit 17, so backing out still stores the
                // edited values. Rows 2 and 3 need bit 16 and read cursorRow[0] as the answer.
                if ((keyPressed & (1 << 16)) != 0 || (menuIndex < (1 << 1) && (keyPressed & (1 << 17)) != 0)) {
                    switch (menuIndex) {
                        case 0:
                        case 1:
                            // The byte casts store the cursor values into the persistent settings.
                            // They are also copied to renderer, so they take effect at once,
                            // before saveAll runs at subMode 99.
                            gameData.resourceTypes[2] = (byte) cursorCol[0];
                            gameData.resourceTypes[3] = (byte) cursorCol[1];
                            renderer.gameMode = cursorCol[0];
                            renderer.aimAngle = cursorCol[1];

                            // A gameMode of 3 calls stopAllSounds immediately, the same check
                            // runLoadFlow makes.
                            if (renderer.gameMode == 3) {
                                renderer.stopAllSounds();
                            }
                            menuState = 0;
                            subMode = (1 << 1);
                            break;
                        case (1 << 1):
                            // Answer 0 on row 2 ends with result 5 and mainScreen 15
                            // ((1<<3)+(1<<2)+(1<<1)+1). Any other answer returns to the row list.
                            if (cursorRow[0] == 0) {
                                missionOptions[0] = 5;
                                subMode = 99;
                                mainScreen = ((1 << 3) + (1 << 2) + (1 << 1) + 1);
                            } else {
                                menuState = 0;
                                subMode = (1 << 1);
                            }
                            break;
                        case (1 << 1) + 1:
                            if (cursorRow[0] == 0) {
                                missionOptions[0] = 5;
                                subMode = 99;
                                mainScreen = 1;
                            } else {
                                menuState = 0;
                                subMode = (1 << 1);
                            }
                            break;
                    }
                }
                // Bit 17 is not taken above for rows 2 and 3, so here it cancels back to the row
                // list without changing anything.
                if (menuIndex >= (1 << 1) && (keyPressed & (1 << 17)) != 0) {
                    menuState = 0;
                    subMode = (1 << 1);
                }
                break;
            case 99:
                // saveAll runs on the way out. While subMode stays 99, every call returns the same
                // value, so the caller must set subMode to 0 before starting the screen again.
                gameData.saveAll();
                setMessage(0, "");
                setMessage(1, "");
                return missionOptions[0];
        }
        return 0;
    }

    /**
     * Runs a two-row selection screen. Row 0 picks one of renderer.equippedItems[0..1] to become
     * renderer.stageIndex. Row 1 uses one of renderer.alertLevel[1..3] through applyActionEffect.
     * It returns 0 each frame until subMode 99, then returns 1. missionOptions[0] and [1] hold the
     * row lengths and missionOptions[2] a grade derived from cursorPage and health[0].
     */
    private int runSlotSelect() {
        switch (subMode) {
            case 0:
                renderer.playEffect(4);
                try {
                    // Loads resource group 36 ((1<<5)+(1<<2)) for the current stage. A failure is
                    // ignored and leaves previewImage as it was.
                    previewImage = gameData.createImage(gameData.loadResource((1 << 5) + (1 << 2) + 0, GameData.animFrames[renderer.stageIndex][0]));
                } catch (Exception ignored) {
                }
                System.gc();
                loadCounter = 0;
                subMode++;
                break;
            case (1 << 1) - 1:
                cursorCol[0] = 0;
                cursorCol[1] = 0;
                cursorRow[0] = 0;
                cursorRow[1] = 0;
                menuIndex = 0;
                missionOptions[0] = 0;
                missionOptions[1] = 0;
                counts[0] = 0;
                // Counts the non-negative entries of equippedItems[0..1] and alertLevel[1..3]. The
                // cursor wrap below uses these counts as row lengths, so live entries must sit at
                // the front; step 90 compacts alertLevel to keep that true.
                for (int i = 0; i < (1 << 1); i++) {
                    if (renderer.equippedItems[i] >= 0) {
                        missionOptions[0]++;
                    }
                }
                for (int i = 1; i < (1 << 2); i++) {
                    if (renderer.alertLevel[i] >= 0) {
                        missionOptions[1]++;
                    }
                }
                // A cursorPage of 4 or 5 gives a grade of that number. Otherwise health[0] picks 3
                // up to 20, 2 up to 60, 1 up to 100 and 0 up to 200. For example, health 45 fails
                // the 20 test and passes the 60 test, so the grade is 2.
                if (renderer.cursorPage == (1 << 2)) {
                    missionOptions[2] = (1 << 2);
                } else if (renderer.cursorPage == 5) {
                    missionOptions[2] = 5;
                } else if (renderer.health[0] <= (1 << 4) + (1 << 2)) {
                    missionOptions[2] = (1 << 1) + 1;
                } else if (renderer.health[0] <= 60) {
                    missionOptions[2] = (1 << 1);
                } else if (renderer.health[0] <= (1 << 6) + (1 << 5) + (1 << 2)) {
                    missionOptions[2] = 1;
                } else if (renderer.health[0] <= (1 << 7) + (1 << 6) + (1 << 3)) {
                    missionOptions[2] = 0;
                }
                animFrame = (1 << 3);
                menuState = 0;
                subMode++;
                setMessage(0, gameData.allText[317]);
                setMessage(1, "");
                break;
            case (1 << 1):
                // Bits 12 and 15 switch between the two rows, wrapping 0 to 1 and back, but only
                // when row 1 has at least one entry.
                if ((keyPressed & (1 << 12)) != 0 && missionOptions[1] > 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 1;
                    }
                } else if ((keyPressed & (1 << 15)) != 0 && missionOptions[1] > 0) {
                    menuIndex++;
                    if (menuIndex >= (1 << 1)) {
                        menuIndex = 0;
                    }
                } else if ((keyPressed & (1 << 13)) != 0) {
                    cursorCol[menuIndex]--;
                    if (cursorCol[menuIndex] < 0) {
                        cursorCol[menuIndex] = missionOptions[menuIndex] - 1;
                    }
                } else if ((keyPressed & (1 << 14)) != 0) {
                    cursorCol[menuIndex]++;
                    if (cursorCol[menuIndex] >= missionOptions[menuIndex]) {
                        cursorCol[menuIndex] = 0;
                    }
                } else if ((keyPressed & (1 << 16)) != 0) {
                    // Confirming row 0 opens the yes/no prompt only when the chosen item differs
                    // from the current stageIndex. Row 1 needs a live entry. With grade 5 and an
                    // entry of 6 or 7, it jumps two steps to subMode 4 instead of showing the
                    // prompt.
                    if (menuIndex == 0 && renderer.stageIndex != renderer.equippedItems[cursorCol[menuIndex]]) {
                        cursorRow[menuIndex] = 0;
                        setMessage(0, "");
                        setMessage(1, "");
                        subMode++;
                    } else if (menuIndex == 1 && renderer.alertLevel[cursorCol[menuIndex] + 1] >= 0) {
                        if (missionOptions[2] == 5 && (renderer.alertLevel[cursorCol[menuIndex] + 1] == (1 << 2) + (1 << 1) || renderer.alertLevel[cursorCol[menuIndex] + 1] == (1 << 2) + (1 << 1) + 1)) {
                            cursorRow[menuIndex] = 0;
                            subMode += (1 << 1);
                            menuState = 1;
                        } else {
                            cursorRow[menuIndex] = 0;
                            subMode++;
                            menuState = 0;
                        }
                        setMessage(0, "");
                        setMessage(1, "");
                    }
                } else if ((keyPressed & (1 << 17)) != 0 || (keyPressed & 42) != 0 || (keyPressed & (1 << 11)) != 0 || (keyPressed & 50) != 0) {
                    animFrame = 0;
                    subMode = 90;
                    setMessage(0, "");
                    setMessage(1, "");
                }
                break;
            case (1 << 1) + 1:
                // Answer 0 applies the choice. Either answer returns to subMode 2 with the prompt
                // message restored.
                cursorRow[menuIndex] = stepIndexUpDown(cursorRow[menuIndex], (1 << 1));
                if ((keyPressed & (1 << 16)) != 0) {
                    if (cursorRow[menuIndex] == 0) {
                        renderer.playEffect(0);
                        if (menuIndex == 0) {
                            renderer.stageIndex = renderer.equippedItems[cursorCol[menuIndex]];
                        } else if (menuIndex == 1) {
                            // The used entry is marked -1 and the grade is recomputed with the
                            // setup ladder after applyActionEffect. missionOptions[1] keeps its
                            // old length, and the >= 0 test at confirmation skips the marked entry
                            // until step 90 compacts the list.
                            renderer.applyActionEffect(renderer.alertLevel[cursorCol[menuIndex] + 1]);
                            renderer.alertLevel[cursorCol[menuIndex] + 1] = -1;
                            if (renderer.cursorPage == (1 << 2)) {
                                missionOptions[2] = (1 << 2);
                            } else if (renderer.cursorPage == 5) {
                                missionOptions[2] = 5;
                            } else if (renderer.health[0] <= (1 << 4) + (1 << 2)) {
                                missionOptions[2] = (1 << 1) + 1;
                            } else if (renderer.health[0] <= 60) {
                                missionOptions[2] = (1 << 1);
                            } else if (renderer.health[0] <= (1 << 6) + (1 << 5) + (1 << 2)) {
                                missionOptions[2] = 1;
                            } else if (renderer.health[0] <= (1 << 7) + (1 << 6) + (1 << 3)) {
                                missionOptions[2] = 0;
                            }
                        }
                    }
                    setMessage(0, gameData.allText[317]);
                    setMessage(1, "");
                    subMode--;
                }
                break;
            case (1 << 2):
                // Only waits for bit 16, then goes back two steps to the selection without
                // applying the entry.
                if ((keyPressed & (1 << 16)) != 0) {
                    setMessage(0, gameData.allText[317]);
                    setMessage(1, "");
                    menuState = 0;
                    subMode -= (1 << 1);
                }
                break;
            case 90:
                // close the gaps left by used entries
                for (int i = 1; i < (1 << 2); i++) {
                    // Each gap takes the next live entry after it, so the order is kept. For
                    // example, slots 1 to 3 holding {-1, 5, 9} become {5, -1, 9} and then {5, 9,
                    // -1}. Slot 0 is never moved.
                    if (renderer.alertLevel[i] == -1) {
                        for (int j = i + 1; j < (1 << 2); j++) {
                            if (renderer.alertLevel[j] >= 0) {
                                renderer.alertLevel[i] = renderer.alertLevel[j];
                                renderer.alertLevel[j] = -1;
                                break;
                            }
                        }
                    }
                }
                previewImage = null;
                System.gc();
                subMode = 99;
                break;
            case 99:
                // Returns 1 on every call while subMode stays 99.
                return 1;
        }
        return 0;
    }

    /**
     * Runs the level result flow. Step 0 records the score, counters and items into gameData and
     * saves. Step 1 loads the result message and picks the page to show. Steps 2 and 3 wait for
     * bit 16, with a two-way answer on step 3. Step 99 turns that answer, renderer.paused and
     * loadedFlag into nextScreen. When paused is false, step 0 only reads the stored record.
     */
    private void saveProgress() {
        switch (step) {
            case 0:
                // Per-level records live at resourceTypes[103 + level], where 103 is
                // (1<<6)+(1<<5)+(1<<2)+(1<<1)+1.
                bestScore = gameData.resourceTypes[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + renderer.level];
                if (!renderer.paused) {
                    step++;
                    break;
                }
                int count = 0;
                
                bonus = 0;
                bonusStars = 0;
                renderer.playEffect(4);
                // The stored record only ever rises. hudAlpha replaces it when larger, then
                // bestScore is read again so it holds the kept value.
                if (renderer.hudAlpha > bestScore) {
                    gameData.resourceTypes[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + renderer.level] = renderer.hudAlpha;
                }
                bestScore = gameData.resourceTypes[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + renderer.level];
                int k = 0;
                // Scans the 119 per-level records. Every value of at least 2 adds to k, and every
                // value of exactly 4 also adds to count. For records {4, 2, 1}, k is 2 and count
                // is 1.
                for (int i = 0; i < 119; i++) {
                    if (gameData.resourceTypes[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + i] >= (1 << 1)) {
                        if (gameData.resourceTypes[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + i] == (1 << 2)) {
                            count++;
                        }
                        k++;
                    }
                }
                gameData.writeInt2(333, k);
                // For levels that isSpecialId accepts, the value read back from slot 333 plus
                // count is added to renderer.hudX. The highest total is kept at 222, and the
                // latest total is always written to 226.
                if (isSpecialId(renderer.level)) {
                    bonus = gameData.readInt(333);
                    bonusStars = count;
                    renderer.hudX += bonus + bonusStars;
                    final int prevBest = gameData.readInt(222);
                    if (renderer.hudX > prevBest) {
                        gameData.writeInt2(222, renderer.hudX);
                    }
                    gameData.writeInt2(226, renderer.hudX);
                }
                for (int i = 0; i < 15; i++) {
                    gameData.resourceTypes[(1 << 8) - 17 + i] = bagItems[i];
                }
                // All three entries are passed to setItem, whatever their value.
                for (int i = 1; i < (1 << 2); i++) {
                    gameData.setItem(renderer.alertLevel[i]);
                }
                activeCount = 0;
                // Each of the first cardCount keyIds goes to setItem. When it returns true for id
                // 48 or 49, the id is kept in missionOptions[2] and counted, so if both are
                // accepted the later one in keyIds wins.
                for (int i = 0; i < renderer.cardCount; i++) {
                    if (gameData.setItem(renderer.keyIds[i])) {
                        if (renderer.keyIds[i] == 48 || renderer.keyIds[i] == 49) {
                            missionOptions[2] = renderer.keyIds[i];
                            activeCount++;
                        }
                    }
                }
                // If loadSlots fails, the step ends here without saving or advancing, and all of
                // step 0 runs again next frame.
                if (!loadSlots(renderer.level)) {
                    break;
                }
                
                System.gc();
                // An item's flag at 103 + id goes from 0 to 1 the first time it is seen. An item
                // whose flag was already set is cleared from itemActive, so only new items stay
                // marked.
                for (int i = 0; i < slotCount; i++) {
                    if (itemActive[i]) {
                        if (gameData.resourceTypes[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + itemIds[i]] == 0) {
                            gameData.resourceTypes[(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1) + 1 + itemIds[i]] = 1;
                        } else {
                            itemActive[i] = false;
                        }
                    }
                }
                if (!busy) {
                    briefingRow = 0;
                    briefingCol = 0;
                    for (int i = 0; i < keySequence.length; i++) {
                        keySequence[i] = -1;
                    }
                }
                if (loadedFlag == 0) {
                    if (!busy) {
                        if (isSpecialId(renderer.level)) {
                            gameData.clearItems();
                        } else {
                            // Non-special levels append the level to a history list. Slot 329
                            // holds the count, and entry n lives at 289 + 4n, so the third entry
                            // (n = 2) goes to 297.
                            final int slot = gameData.readInt(329);
                            gameData.writeInt2(289 + (slot * 4), renderer.level);
                            gameData.writeInt2(329, slot + 1);
                        }
                        readKeySequence();
                    }
                }
                gameData.saveAll();
                step++;
                break;
            case (1 << 1) - 1:
                renderer.playEffect(4);
                gameData.loadMessage(renderer.level, 39, 0, 1);
                System.gc();
                cursorRow[0] = 0;
                missionOptions[0] = 0;
                missionOptions[1] = 0;
                loadCounter = 0;
                // resultMode 1 while paused shows the extra page at step 2 first, flagged by
                // missionOptions[1]. Otherwise it goes straight to step 3 with missionOptions[0]
                // set.
                if (renderer.resultMode == 1 && renderer.paused) {
                    missionOptions[1] = 1;
                    step++;
                } else {
                    missionOptions[0] = 1;
                    step += (1 << 1);
                }
                resetScroll();
                animFrame = (1 << 3) + (1 << 2);
                setMessage(0, "");
                setMessage(1, "");
                break;
            case (1 << 1):
                if ((keyPressed & (1 << 16)) != 0) {
                    missionOptions[0] = 1;
                    missionOptions[1] = 0;
                    step++;
                    resetScroll();
                }
                break;
            case (1 << 1) + 1:
                // Bit 16 is tested before the cursor moves, so the answer taken is the one on the
                // screen when the key arrived.
                if ((keyPressed & (1 << 16)) != 0) {
                    step = 99;
                }
                cursorRow[0] = stepIndexUpDown(cursorRow[0], (1 << 1));
                break;
            case 99:
                renderer.busy = false;
                loadCounter = 0;
                step = 0;
                animFrame = 0;
                // While paused, answer 0 leads to 11, 6 or 12 and answer 1 leads to 15. When not
                // paused, the answers swap roles. loadedFlag and isSpecialId choose among 11, 6
                // and 12. For example, a paused non-special level with loadedFlag 0 and answer 0
                // gives nextScreen 6.
                if (renderer.paused) {
                    if (cursorRow[0] == 0) {
                        if (loadedFlag == 0) {
                            if (isSpecialId(renderer.level)) {
                                nextScreen = (1 << 3) + (1 << 1) + 1;
                            } else {
                                nextScreen = (1 << 3) - 2;
                            }
                        } else {
                            nextScreen = (1 << 3) + (1 << 2);
                        }
                    } else {
                        if (loadedFlag == 0) {
                            busy = true;
                        }
                        nextScreen = (1 << 3) + (1 << 2) + (1 << 1) + 1;
                    }
                } else if (cursorRow[0] == 0) {
                    nextScreen = (1 << 3) + (1 << 2) + (1 << 1) + 1;
                } else if (loadedFlag == 0) {
                    if (isSpecialId(renderer.level) && busy) {
                        nextScreen = (1 << 3) + (1 << 1) + 1;
                    } else {
                        nextScreen = (1 << 3) - 2;
                    }
                } else {
                    nextScreen = (1 << 3) + (1 << 2);
                }
                gameData.saveAll();
                break;
        }
    }

    /**
     * Runs a settings and stage-copy screen. Steps 0 to 3 edit two settings and pick a target
     * stage in cursorCol[2]. Steps 4 to 9 copy each file named in gameData.fileNames from the
     * stored stage (resourceTypes[1]) to the target, then pass each source file to onMessage.
     * Steps 90 to 92 handle errors, and step 99 stores the target stage and sets nextScreen to 1.
     */
    private void runLoadFlow() {
        switch (step) {
            case 0:
                menuIndex = 0;
                // cursorCol[2] and gameData.stage both start from the stored stage,
                // resourceTypes[1].
                cursorCol[0] = gameData.resourceTypes[2];
                cursorCol[1] = gameData.resourceTypes[3];
                cursorCol[(1 << 1)] = gameData.resourceTypes[1];
                gameData.stage = gameData.resourceTypes[1];
                animFrame = ((1 << 1) + 1);
                menuState = 0;
                setMessage(0, gameData.allText[317]);
                setMessage(1, "");
                step++;
                break;
            case 1:
                // Four rows. Bit 16 opens row 3 with cursorRow[0] on the second answer and the
                // other rows on the first. Row 2 uses menuState 3 and the others use 1. Without
                // bit 16, onMenuSelect(1, -1) handles the frame.
                menuIndex = stepIndexUpDown(menuIndex, (1 << 2));
                if ((keyPressed & (1 << 16)) != 0) {
                    if (menuIndex == (1 << 1) + 1) {
                        cursorRow[0] = 1;
                    } else {
                        cursorRow[0] = 0;
                    }
                    step++;
                    if (menuIndex == (1 << 1)) {
                        menuState = 3;
                    } else {
                        menuState = 1;
                    }
                } else {
                    onMenuSelect(1, -1);
                }
                break;
            case (1 << 1):
                // Row 3 is a yes/no prompt. Both answers set nextScreen to 98 ((1<<6)+(1<<5)+2).
                // The first answer calls restartGame and sets mainScreen 1; the second sets
                // mainScreen 3.
                if (menuIndex == (1 << 1) + 1) {
                    cursorRow[0] = stepIndexUpDown(cursorRow[0], (1 << 1));
                    if ((keyPressed & (1 << 16)) != 0) {
                        if (cursorRow[0] == 0) {
                            gameData.restartGame();
                            nextScreen = (1 << 6) + (1 << 5) + (1 << 1);
                            mainScreen = 1;
                            animFrame = 0;
                            step = 0;
                        } else {
                            nextScreen = (1 << 6) + (1 << 5) + (1 << 1);
                            mainScreen = (1 << 1) + 1;
                            animFrame = 0;
                            step = 0;
                        }
                    }
                }
                if (menuIndex > 0) {
                    cursorCol[menuIndex] = stepIndexLeftRight(cursorCol[menuIndex], (1 << 1));
                } else {
                    cursorCol[menuIndex] = stepIndexLeftRight(cursorCol[menuIndex], (1 << 2));
                }
                if ((keyPressed & (1 << 12)) != 0) {
                    tick--;
                } else if ((keyPressed & (1 << 15)) != 0) {
                    tick++;
                }
                // Rows 0 to 2 commit on bit 16 or 17, store and save both settings, and return to
                // step 1. The chosen stage in cursorCol[2] is stored only at step 99.
                if (menuIndex != (1 << 1) + 1) {
                    if ((keyPressed & (1 << 17)) != 0 || (keyPressed & (1 << 16)) != 0) {
                        setMessage(1, "");
                        renderer.stopAllSounds();
                        gameData.resourceTypes[2] = (byte) cursorCol[0];
                        gameData.resourceTypes[3] = (byte) cursorCol[1];
                        renderer.gameMode = cursorCol[0];
                        renderer.aimAngle = gameData.resourceTypes[3];
                        if (renderer.gameMode == 3) {
                            renderer.stopAllSounds();
                        }
                        gameData.saveAll();
                        step = 1;
                        menuState = 0;
                    }
                } else {
                    onMenuSelect(1 + (1 << 1), -1);
                }
                break;
            // Answer 0 points gameData.stage at the target. If resourceExists("") is false there,
            // the stage is set back to the stored one and copying starts at step 4. Otherwise step
            // 92 waits for bit 16 and returns to step 0.
            case (1 << 1) + 1:
                cursorRow[0] = stepIndexUpDown(cursorRow[0], (1 << 1));
                if ((keyPressed & (1 << 16)) != 0) {
                    if (cursorRow[0] == 0) {
                        setMessage(0, "");
                        setMessage(1, "");
                        gameData.stage = cursorCol[(1 << 1)];
                        if (!gameData.resourceExists("")) {
                            gameData.stage = gameData.resourceTypes[1];
                            loadCounter = 0;
                            frameTick = 0;
                            menuState = 0;
                            animFrame = (1 << 4) + (1 << 1) + 1;
                            step++;
                        } else {
                            step = 92;
                            menuState = 3;
                        }
                    } else {
                        step = 1;
                        menuState = 0;
                    }
                } else {
                    onMenuSelect(1, -1);
                }
                break;
            case (1 << 2):
                // fileNames.length is read after onEvent(), and frameTick then bounds loadCounter
                // in both copy passes.
                gameData.onEvent();
                frameTick = gameData.fileNames.length;
                renderer.playEffect(4);
                step++;
                System.gc();
                break;
            case (1 << 2) + 1:
                // If the target still fails resourceExists(""), a false isEnabled() raises error
                // code 14, and a second failed check returns to step 0. If the second check
                // passes, the step repeats and moves on next frame.
                gameData.stage = cursorCol[(1 << 1)];
                if (!gameData.resourceExists("")) {
                    if (!gameData.isEnabled()) {
                        gameData.menuIndex = (1 << 3) + (1 << 2) + (1 << 1);
                        menuState = (1 << 1);
                        step = 90;
                        break;
                    }
                    if (!gameData.resourceExists("")) {
                        menuState = 0;
                        step = 0;
                        break;
                    }
                } else {
                    renderer.dataBuffer = null;
                    step++;
                }
                try {
                    System.gc();
                    // Each copy step calls System.gc() and then sleeps on the calling thread (800
                    // ms here), so these frames take at least that long. An interrupted sleep is
                    // ignored.
                    Thread.sleep(800L);
                } catch (Exception ignored) {
                }
                break;
            case (1 << 2) + (1 << 1):
                gameData.stage = gameData.resourceTypes[1];
                // Reads file loadCounter from the stored stage into renderer.dataBuffer, then
                // switches to the target. If the file is absent there and tryWrite fails, step 91
                // hands input to gameData.updateState, with code 14 and the file name in
                // currentFile.
                renderer.dataBuffer = gameData.readResource(gameData.fileNames[loadCounter], 0);
                gameData.stage = cursorCol[(1 << 1)];
                if (!gameData.resourceExists(gameData.fileNames[loadCounter]) && !gameData.tryWrite(gameData.fileNames[loadCounter], renderer.dataBuffer)) {
                    gameData.state = 0;
                    gameData.currentFile = gameData.fileNames[loadCounter];
                    gameData.menuIndex = (1 << 3) + (1 << 2) + (1 << 1);
                    menuState = (1 << 1);
                    step = 91;
                    break;
                }
                // A file still missing after the write raises code 9, and bit 16 at step 90
                // retries the same file at step 6.
                if (!gameData.resourceExists(gameData.fileNames[loadCounter])) {
                    renderer.dataBuffer = null;
                    gameData.menuIndex = (1 << 3) + 1;
                    menuState = (1 << 1);
                    step = 90;
                } else {
                    renderer.dataBuffer = null;
                    loadCounter++;
                    // After the last file, for example loadCounter reaching 3 with three names,
                    // the counter is reset and the second pass starts at step 7.
                    if (loadCounter >= frameTick) {
                        menuState = 1;
                        loadCounter = 0;
                        step = (1 << 2) + (1 << 1) + 1;
                    }
                }
                try {
                    System.gc();
                    Thread.sleep(800L);
                } catch (Exception ignored) {
                }
                break;
            // A 500 ms pause between the copy pass and the second pass.
            case (1 << 2) + (1 << 1) + 1:
                try {
                    System.gc();
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }
                step++;
                break;
            case (1 << 2) + (1 << 1) + (1 << 1):
                // Walks the same names on the stored stage. An absent file is counted and skipped.
                // Otherwise onMessage is called; if the file still exists, code 15 lets bit 16
                // retry the same index. If it is gone, it is counted next frame when the first
                // test sees it absent.
                gameData.stage = gameData.resourceTypes[1];
                if (!gameData.resourceExists(gameData.fileNames[loadCounter])) {
                    loadCounter++;
                    if (loadCounter >= frameTick) {
                        step =  (1 << 3) + 1;
                    }
                } else {
                    gameData.onMessage(gameData.fileNames[loadCounter]);
                    if (gameData.resourceExists(gameData.fileNames[loadCounter])) {
                        gameData.menuIndex = (1 << 3) + (1 << 2) + (1 << 1) + 1;
                        menuState = (1 << 1);
                        step = 90;
                    }
                }
                try {
                    System.gc();
                    Thread.sleep(800L);
                } catch (Exception ignored) {
                }
                break;
            case (1 << 3) + 1:
                // The same check on the name "", with code 16 on failure. Once it is absent, the
                // flow finishes at step 99.
                if (!gameData.resourceExists("")) {
                    step = 99;
                } else {
                    gameData.onMessage("");
                    if (gameData.resourceExists("")) {
                        gameData.menuIndex = (1 << 4) + 0;
                        menuState = (1 << 1);
                        step = 90;
                    }
                }
                try {
                    System.gc();
                    Thread.sleep(800L);
                } catch (Exception ignored) {
                }
                break;
            case 90:
                // Codes 9, 15 and 16 resume at steps 6, 8 and 9. Any other code, such as 14, ends
                // the program through BioMain.instance.quit().
                if ((keyPressed & (1 << 16)) != 0) {
                    if (gameData.menuIndex == (1 << 3) + 1) {
                        menuState = 0;
                        step = (1 << 2) + (1 << 1);
                    } else if (gameData.menuIndex == (1 << 3) + (1 << 2) + (1 << 1) + 1) {
                        menuState = 1;
                        step = (1 << 2) + (1 << 1) + (1 << 1);
                    } else if (gameData.menuIndex == (1 << 4) + 0) {
                        menuState = 1;
                        step =  (1 << 3) + 1;
                    } else {
                        BioMain.instance.quit();
                    }
                }
                break;
            case 91:
                // gameData.updateState receives the keys each frame, and the program quits once
                // gameData.menuIndex becomes 8.
                gameData.updateState(keyPressed);
                if (gameData.menuIndex == (1 << 3)) {
                    BioMain.instance.quit();
                }
                break;
            case 92:
                // Waits for bit 16, then restarts the screen from step 0.
                if ((keyPressed & (1 << 16)) != 0) {
                    menuIndex = 0;
                    step = 0;
                    menuState = 0;
                }
                break;
            case 99:
                renderer.stopAllSounds();
                // Only here does the target stage become the stored one in resourceTypes[1].
                // fileNames is set to null after the copy, so step 4 must run again before another
                // copy reads it.
                gameData.resourceTypes[2] = (byte) cursorCol[0];
                gameData.resourceTypes[3] = (byte) cursorCol[1];
                gameData.stage = cursorCol[(1 << 1)];
                gameData.resourceTypes[1] = (byte) gameData.stage;
                gameData.fileNames = null;
                renderer.gameMode = cursorCol[0];
                renderer.aimAngle = cursorCol[1];
                if (renderer.gameMode == 3) {
                    renderer.stopAllSounds();
                }
                gameData.saveAll();
                nextScreen = 1;
                animFrame = 0;
                step = 0;
                loadCounter = 0;
                System.gc();
                break;
        }
    }
}
