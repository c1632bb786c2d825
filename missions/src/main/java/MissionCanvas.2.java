import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class MissionCanvas extends Canvas implements Runnable {

    // The MIDlet that created this canvas. Used for app properties and device display.
    private MissionsMIDlet midlet;
    private int screenHeight;
    private int screenWidth;

    private int baseY;
    public int[][] units;

    private int panelHeight;
    private int frameCounter2;

    private boolean paused;

    // Time values used for delta time and frame pacing
    private long frameStartTime;
    private long lastTickTime;
    private long elapsedMillis;
    private long elapsedTime;
    private int frameDelta;

    public byte difficulty = 2;

    // Enables device vibration
    private boolean soundOn = true;

    private boolean dirty;

    private byte hintLevel;

    private byte startMode;

    private Image backgroundImage;
    private Image[] enemyImages;
    private Image animSheet;
    private Image iconImage;
    private Image badgeImage;
    private Image addImage;

    private Image backgroundImage2;

    // Current state, its sub-step, the state to go back to, and a state queued for the next frame
    private byte screenState;
    private byte subState;
    private byte fadeState;
    private byte nextState;

    private int[] layoutOffsets = {16, 16, 60, 60, 72, 0};

    private static final byte[][] spriteBounds;
    private byte cursorRow2;
    private byte cursorCol;
    private byte cursorRange = 15;
    private byte cursorRadius;
    private int cursorArm = 4;
    private int delayFrames = 10;
    private int charge;
    private int idleTicks;
    private int cursorX2;

    private int choice;
    private int originZ;
    private byte dirY;
    private int pendingWave;

    public byte ammoCount;
    public byte failCount;
    public byte bombs;

    /**
     * Saved copies: several screens restore ammoCount, failCount and bombs from these before a
     * stage is entered again.
     */
    public byte keyFire;
    public byte keyMenu;
    public byte keyBack;

    private byte aiTarget;
    private byte aiMode;
    private boolean[] clearedStages;
    private byte currentStage;
    /**
     * 0 means no recorded stage. The values 49, 50 and above 50 decide what follows a cleared
     * stage.
     */
    private byte attackRange;
    private boolean eventFlag;

    /**
     * Selectable stage range for the map: [0] is the low end and [2] the high end, with -1 meaning
     * unset. New games use {1, -1, -1}.
     */
    private byte[] cursorCells = new byte[3];

    /**
     * One type per stage number. The map accepts types 1 and 3, and replays need type 3.
     */
    private byte[] cellTypes;

    private boolean isRetry;

    private byte bonusType;

    private byte bonusLevel;

    private boolean bonusActive;

    private byte columnIndex;

    private byte columnCount;

    private byte listIndex;

    private byte layer;

    private int frameCounter = 0;

    private int animStep;

    public String[] strings;

    public byte bootMode = 0;

    public String[] helpText;

    public String[] aboutText;
    public String[] bootStrings;

    // Simple sound helper used to play effects
    private SoundManager soundPlayer;

    // When true, any stage can be replayed from the unlock screen
    public boolean cheatEnabled = false;

    // Builds the help page lines from the loaded strings.
    private void buildHelpText() {
        // Needs strings up to index 92. Lines marked "[alt]" follow a heading line, and blank
        // entries separate the six groups.
        helpText = new String[22];
        helpText[0] = strings[76];
        helpText[1] = new StringBuffer().append("[alt]").append(strings[77]).toString();
        helpText[2] = new StringBuffer().append("[alt]").append(strings[78]).toString();
        helpText[3] = "";
        helpText[4] = strings[79];
        helpText[5] = new StringBuffer().append("[alt]").append(strings[80]).toString();
        helpText[6] = new StringBuffer().append("[alt]").append(strings[81]).toString();
        helpText[7] = "";
        helpText[8] = strings[82];
        helpText[9] = new StringBuffer().append("[alt]").append(strings[83]).toString();
        helpText[10] = new StringBuffer().append("[alt]").append(strings[84]).toString();
        helpText[11] = "";
        helpText[12] = strings[85];
        helpText[13] = new StringBuffer().append("[alt]").append(strings[86]).toString();
        helpText[14] = new StringBuffer().append("[alt]").append(strings[87]).toString();
        helpText[15] = "";
        helpText[16] = strings[88];
        helpText[17] = new StringBuffer().append("[alt]").append(strings[89]).toString();
        helpText[18] = "";
        helpText[19] = strings[90];
        helpText[20] = new StringBuffer().append("[alt]").append(strings[91]).toString();
        helpText[21] = new StringBuffer().append("[alt]").append(strings[92]).toString();
    }

    // Builds the about page from the application properties and the loaded strings.
    private void buildAboutText() {
        aboutText = new String[5];
        // getAppProperty returns null for a missing attribute, and the version line would then
        // read "null".
        aboutText[0] = midlet.getAppProperty("MIDlet-Name");
        aboutText[1] = new StringBuffer().append(strings[136]).append(" ")
                .append(midlet.getAppProperty("MIDlet-Version")).toString();
        aboutText[2] = "";
        aboutText[3] = strings[137];
        aboutText[4] = strings[138];
    }

    // One frame: handles input, steps the current state, repaints and reschedules itself (about 100 ms per frame).
    public final void run() {
        try {
            // A queued state takes effect at the start of a frame, before input is read.
            if (nextState != (byte) 0) {
                screenState = nextState;
                nextState = 0;
            }
            handleKeys();
            processReleasedKey();
            lastTickTime = frameStartTime;
            frameStartTime = System.currentTimeMillis();
            frameCounter2++;
            frameCounter++;
            // Milliseconds since the previous frame's start, including that frame's sleep.
            // Handlers add it to animStep to time their waits.
            frameDelta = (int) (frameStartTime - lastTickTime);

            switch (screenState) {
                case 2:
                    runTitleMenu();
                    break;
                case 3:
                    runMainMenu();
                    break;
                case 4:
                    runMapSelect();
                    break;
                case 28:
                    // animStep adds up milliseconds. Once past 1400 ms the state changes and that
                    // frame skips the game update. Retries go to state 8; otherwise stages 37 to
                    // 48 go to the end screen (29) and all others to state 8.
                    if ((animStep += frameDelta) > 1400) {
                        if (isRetry) {
                            setState((byte) 8);
                        } else if (currentStage > 36 && currentStage < 49) {
                            setState((byte) 29);
                        } else {
                            setState((byte) 8);
                        }
                        break;
                    }
                    // Until the delay has passed, the game keeps running
                case 6:
                    updateGameState();

                    // Device vibration feedback
                    if (soundOn && (pendingWave == 1 || dirY > 1)) {
                        try {
                            Display.getDisplay(midlet).vibrate(34);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 7:
                    runRestartStage();
                    break;
                case 8:
                    runStageStart();
                    break;
                case 10:
                    updateMainMenu();
                    break;
                case 11:
                case 12:
                case 13:
                    runGridScreen();
                    break;
                case 14:
                    runOptionsMenu();
                    break;
                case 15:
                    runSelectMenu();
                    break;
                case 16:
                case 17:
                    runInfoScreen();
                    break;
                case 18:
                    runHelpScreen();
                    break;
                case 19:
                case 22:
                case 23:
                case 24:
                case 32:
                    runConfirmMenu();
                    break;
                case 20:
                case 33:
                    runSlotMenu();
                    break;
                case 21:
                    runStageIntro();
                    break;
                case 25:
                case 26:
                    stepLoading(frameDelta);
                    break;
                case 27:
                    loadResources();
                    subState++;
                    break;
                case 29:
                    runEndScreen();
                    break;
                case 30:
                    updateTitleState();
                    break;
                case 31:
                    runUnlockScreen();
                    break;
                case 34:
                    updateMissionState();
                    break;
                case 35:
                    initBoot();
                    break;
                case 36:
                    updateHelpState();
                    break;
                default:
                    break;
            }

            // Render and pump UI events
            repaint();
            // serviceRepaints returns only after the pending paint completes, so the frame is
            // drawn before the pacing sleep.
            this.serviceRepaints();
            Thread.sleep(1L);

            // The state handlers call addSound without this check, so they rely on soundPlayer
            // being set.
            if (soundPlayer != null) {
                soundPlayer.run();
            }

            // Pad the frame to about 100 ms; state 27 only waits the minimum
            elapsedMillis = System.currentTimeMillis();
            if (screenState == 27) {
                elapsedTime = 3L;
            } else {
                // Pads the frame to 100 ms from its start. With 40 ms of work the sleep is 60 ms.
                // With 120 ms of work the result is -20, which the check below raises to 3 ms.
                elapsedTime = 100L - (elapsedMillis - frameStartTime);
            }

            try {
                if (elapsedTime >= 3L) {
                    Thread.sleep(elapsedTime);
                } else {
                    Thread.sleep(3L);
                }
            } catch (InterruptedException ie) {
                // An interrupted sleep only prints the trace, and the next frame is still
                // scheduled.
                ie.printStackTrace();
            }

            // Reschedule the next frame
            Display.getDisplay(midlet).callSerially(this);
        } catch (Exception e) {
            // Exceptions in the main loop are swallowed
        }
    }

    static {
        spriteBounds = new byte[][]{
                {25, 2, 39, 38, 35, 14},
                {25, 8, 39, 40, 27, 19},
                {67, 30, 82, 56, 26, 41},
                {49, 23, 64, 46, 26, 35},
                {79, 29, 93, 71, 26, 42},
                {28, 15, 55, 62, 26, 36}
        };

    }

    // States 25 and 26: load (or release) resources, then wait before moving on (25) or exiting (26).
    private void stepLoading(int dt) {
        switch (subState) {
            case 0:       // Set-up
                if (screenState == 25) {
                    try {
                        iconImage = Image.createImage("/res/logo.png");
                    } catch (IOException e) {
                    }
                    loadImages();
                    subState = 1;
                    // Leaves the switch, so sub-state 1 runs on the next frame and calls
                    // loadImages again.
                    break;
                } else {
                    setText(0, "");
                    setText(1, "");
                    backgroundImage = null;
                    // Assumes enemyImages already holds six slots.
                    for (int i = 0; i < 6; i++) {
                        enemyImages[i] = null;
                    }
                    // The images are dropped before add.png is loaded, so their memory can be
                    // reclaimed first.
                    System.gc();
                    if (addImage == null) {
                        try {
                            addImage = Image.createImage("/res/add.png");
                        } catch (Exception e) {
                        }
                    }
                    subState = 2;
                    return;
                }
            case 1:
                if (screenState == 25) {
                    loadImages();
                    loadMenuLabels();
                    // One entry per stage number, 0 to 51.
                    cellTypes = new byte[52];
                    // With no saved progress, play starts fresh at stage 1 with range {1, -1, -1},
                    // cleared flags and the default hintLevel and startMode.
                    if (!loadProgress()) {
                        cursorCells[0] = 1;
                        cursorCells[1] = -1;
                        cursorCells[2] = -1;
                        currentStage = 1;
                        resetFlags();
                        hintLevel = 1;
                        startMode = 2;
                    } else if (attackRange == 0) {
                        cursorCells[0] = 1;
                        cursorCells[1] = -1;
                        cursorCells[2] = -1;
                        currentStage = 1;
                    } else if (attackRange > 36) {
                        cursorCells[0] = 1;
                        cursorCells[1] = -1;
                        cursorCells[2] = -1;
                        currentStage = 1;
                    } else {
                        claimTile(attackRange);
                    }
                }
                subState = 2;
                return;
            case 2:
                // Waits 2500 ms and then exits for state 26, or 1800 ms and then opens the boot
                // screen (35) for state 25.
                animStep += dt;
                if (screenState == 26) {
                    if (animStep >= 2500) {
                        animStep = 0;
                        midlet.exit();
                    }
                } else if (animStep >= 1800) {
                    animStep = 0;
                    // The logo is only shown during this wait.
                    iconImage = null;
                    setState((byte) 35);
                }
                return;
            default:
                return;
        }
    }

    // The screen handlers below share one scheme: sub-state 0 sets the screen up, 2 waits,
    // 10/21 act on the current choice and 20 goes back.
    private void initBoot() {
        switch (subState) {
            case 0:       // Set-up
                setText(0, "");
                setText(1, "");
                bonusLevel = 5;
                subState = 2;
                // The loaded value, cut to a byte, becomes the preselected choice. Confirming
                // copies it to bootMode.
                bonusType = (byte) loadBestScore();
                return;
            case 2:
                return;
            case 10:
                bootMode = bonusType;
                bootStrings = new String[1];
                // boot.txt fills the single entry of bootStrings before state 27 loads resources.
                loadTextLines(bootStrings, "boot.txt", 5, 1);
                setState((byte) 27);
                return;
            // Back only returns to waiting; this screen has nowhere to go back to.
            case 20:
                subState = 2;
                return;
            case 21:
                subState = 2;
                return;
            default:
                return;
        }
    }

    private void runMainMenu() {
        switch (subState) {
            case 0:       // Set-up
                setText(0, strings[0]);
                setText(1, strings[3]);
                // With owned tiles the menu offers three entries and starts on entry 2. Without
                // them it offers two entries and starts on 0.
                dirty = hasAnyOwnedTile();
                if (dirty) {
                    bonusLevel = 3;
                    bonusType = 2;
                } else {
                    bonusLevel = 2;
                    bonusType = 0;
                }
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                // Entry 3 does nothing. Entry 0 goes straight to the title only when there is no
                // progress; otherwise it asks first (32), and yes there restarts at stage 1.
                if (bonusType == 3) {
                    return;
                }
                if (bonusType == 2) {
                    // Cleared so the title menu opens on its first entry.
                    bonusType = 0;
                    setState((byte) 2);
                    return;
                } else if (bonusType == 0) {
                    if (!dirty) {
                        setState((byte) 2);
                        return;
                    }
                    setState((byte) 32);
                    return;
                } else if (bonusType == 1) {
                    bonusType = 0;
                    setState((byte) 14);
                    return;
                } else {
                    return;
                }
            case 20:
                // Back asks before quitting; state 24 leads to 26, which ends the app.
                setState((byte) 24);
                return;
            default:
                return;
        }
    }

    /**
     * Set-up leaves bonusType alone, so the caller's value picks the highlighted entry. Map select
     * sets 0, grid back sets 1 and unlock back sets 2, matching the three choices below.
     */
    private void runTitleMenu() {
        switch (subState) {
            case 0:       // Set-up
                setText(0, strings[1]);
                setText(1, strings[3]);
                // bonusLevel matches the number of choices handled below, here 3.
                bonusLevel = 3;
                countOwnedTiles();
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                if (bonusType == 0) {
                    setState((byte) 4);
                    return;
                } else if (bonusType == 1) {
                    setState((byte) 11);
                    return;
                } else if (bonusType == 2) {
                    setState((byte) 31);
                    return;
                } else {
                    return;
                }
            case 20:
                setState((byte) 3);
                return;
            default:
                return;
        }
    }

    private void runOptionsMenu() {
        switch (subState) {
            case 0:       // Set-up
                setText(0, strings[1]);
                setText(1, strings[3]);
                bonusLevel = 5;
                bonusType = 0;
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                // Choices 0 to 4 open states 16, 17, 15, 18 and 19. State 19 asks before resetting
                // progress.
                if (bonusType == 0) {
                    setState((byte) 16);
                    return;
                } else if (bonusType == 1) {
                    setState((byte) 17);
                    return;
                } else if (bonusType == 2) {
                    setState((byte) 15);
                    return;
                } else if (bonusType == 3) {
                    setState((byte) 18);
                    return;
                } else if (bonusType == 4) {
                    setState((byte) 19);
                    return;
                } else {
                    return;
                }
            case 20:
                setState((byte) 3);
                return;
            default:
                return;
        }
    }

    private void runSelectMenu() {
        switch (subState) {
            case 0:       // Set-up
                setText(0, strings[1]);
                setText(1, "");
                bonusLevel = 1;
                layer = 0;
                subState = 2;
                return;
            case 2:
                return;
            case 10:
                return;
            case 20:
                setState(fadeState);
                return;
            default:
                return;
        }
    }

    private void runInfoScreen() {
        switch (subState) {
            case 0:       // Set-up
                setText(0, strings[1]);
                setText(1, "");
                bonusLevel = 1;
                soundPlayer.addSound((byte) 61, (byte) 0);
                subState = 2;
                return;
            case 2:
                return;
            case 10:
                // In state 16, confirm plays effect 11 unless difficulty is 0. In state 17 it
                // vibrates for 100 ms when soundOn is set.
                if (screenState == 16) {
                    if (difficulty != 0) {
                        soundPlayer.addSound((byte) 11, (byte) 0);
                    }
                } else if (soundOn) {
                    try {
                        Display.getDisplay(midlet).vibrate(100);
                    } catch (Exception e) {
                    }
                }
                subState = 2;
                return;
            case 20:
                // Progress is saved on every exit from these screens.
                saveProgress();
                setState(fadeState);
                return;
            default:
                return;
        }
    }

    private void runHelpScreen() {
        // Confirm is not handled; every sub-state other than 0 and 20 just returns.
        switch (subState) {
            case 0:       // Set-up
                setText(0, strings[1]);
                setText(1, "");
                bonusLevel = 1;
                subState = 2;
                return;
            case 20:
                setState(fadeState);
                return;
            default:
                return;
        }
    }

    // Yes/No dialog shared by several confirmations.
    private void runConfirmMenu() {
        switch (subState) {
            case 0:       // Set-up
                setText(0, strings[1]);
                setText(1, strings[3]);
                bonusLevel = 2;
                // Choice 0 means yes. The reset dialog (19) opens on the other choice, so an
                // immediate confirm does not wipe progress.
                if (screenState == 19) {
                    bonusType = 1;
                } else {
                    bonusType = 0;
                }
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                if (bonusType == 0) {
                    if (screenState == 22) {
                        if (!isRetry) {
                            eventFlag = true;
                        }
                        // Yes on state 22 restores ammoCount, failCount and bombs from their saved
                        // copies before the intro.
                        ammoCount = keyFire;
                        failCount = keyMenu;
                        bombs = keyBack;
                        setState((byte) 21);
                        return;
                    } else if (screenState == 23) {
                        setState((byte) 3);
                        return;
                    } else if (screenState == 24) {
                        setState((byte) 26);
                        return;
                    } else if (screenState == 19) {
                        resetProgress();
                        setState((byte) 3);
                        return;
                    } else if (screenState == 32) {
                        // Yes on state 32 restarts at stage 1 with range {1, -1, -1} and opens the
                        // title on its first entry.
                        bonusType = 0;
                        attackRange = 0;
                        currentStage = 1;
                        cursorCells[0] = 1;
                        cursorCells[1] = -1;
                        cursorCells[2] = -1;
                        setState((byte) 2);
                        return;
                    } else {
                        return;
                    }
                }
                // Any choice other than 0 acts like back.
                setState(fadeState);
                return;
            case 20:
                setState(fadeState);
                return;
            default:
                return;
        }
    }

    // States 11-13: group list, stage list within a group, and the chosen stage's page.
    private void runGridScreen() {
        switch (screenState) {
            case 11:
                switch (subState) {
                    case 0:
                        setText(0, strings[1]);
                        setText(1, strings[3]);
                        bonusLevel = 3;
                        bonusType = 0;
                        // bonusActive stays true while the group list is shown and is cleared when
                        // the list is left.
                        bonusActive = true;
                        refreshMenuFlags();
                        subState = 2;
                        return;
                    case 2:
                        return;
                    case 10:
                    case 21:
                        columnIndex = 0;
                        listIndex = 0;
                        setState((byte) 12);
                        return;
                    case 20:
                        bonusActive = false;
                        // Going back to the title puts its cursor on the grid entry (choice 1).
                        if (fadeState == 2) {
                            bonusType = 1;
                        }
                        setState(fadeState);
                        return;
                    default:
                        return;
                }
            case 12:
                switch (subState) {
                    case 0:
                        setText(0, strings[1]);
                        setText(1, strings[3]);
                        subState = 2;
                        return;
                    case 2:
                        return;
                    case 10:
                    case 21:
                        // Column 0 on row 0 is the back cell.
                        if (columnIndex == 0 && listIndex == 0) {
                            setState((byte) 11);
                            return;
                        }
                        int stageBase = 0;
                        if (bonusType == 1) {
                            stageBase = 4;
                        } else if (bonusType == 2) {
                            stageBase = 7;
                        }
                        // Groups start at offsets 0, 4 and 7. Column 0 on row 0 is the back cell,
                        // so columns count from 1. Example: group 1, column 2, row 0 gives 4 + 1 =
                        // 5; group 2, column 3, row 0 gives 7 + 2 = 9.
                        int stageIdx = stageBase + (columnIndex - 1 + listIndex * columnCount);
                        // clearedStages must cover the highest index that the row and column
                        // counts can reach.
                        if (clearedStages[stageIdx]) {
                            setState((byte) 13);
                            return;
                        }
                        subState = 2;  // stage locked, stay on list
                        return;
                    case 20:
                        setState((byte) 11);
                        return;
                    default:
                        return;
                }
            case 13:
                switch (subState) {
                    case 0:
                        setText(0, strings[1]);
                        setText(1, "");
                        subState = 2;
                        return;
                    case 2:
                        return;
                    case 10:
                    case 20:
                        setState((byte) 12);  // back to stage list
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void runMapSelect() {
        switch (subState) {
            case 0:       // Set-up
                setText(0, strings[1]);
                setText(1, strings[3]);
                // The stage is clamped to 1 to 49 before findAvailableSlot's result replaces it.
                if (currentStage < 1) {
                    currentStage = 1;
                } else if (currentStage > 49) {
                    currentStage = 49;
                }
                currentStage = findAvailableSlot();
                // Wrap the selection around the selectable range
                if (currentStage < cursorCells[0] && cursorCells[2] != -1) {
                    currentStage = (byte) cursorCells[2];
                } else if (currentStage > cursorCells[2] && cursorCells[0] != -1) {
                    currentStage = (byte) cursorCells[0];
                }
                subState = 2;
                return;
            case 2:
                if (currentStage < cursorCells[0] && cursorCells[2] != -1) {
                    currentStage = (byte) cursorCells[2];
                    return;
                } else if (currentStage > cursorCells[2] && cursorCells[0] != -1) {
                    currentStage = (byte) cursorCells[0];
                    return;
                } else {
                    return;
                }
            case 10:
            case 21:
                // Only stages of type 1 or 3 can be entered; any other type keeps the player on
                // the map.
                if (cellTypes[currentStage] != 1 && cellTypes[currentStage] != 3) {
                    subState = 2;
                    return;
                }
                // A stage entered from the map is a normal run, with no retry and no event.
                isRetry = false;
                eventFlag = false;
                setState((byte) 21);
                return;
            case 20:
                // The title cursor returns to the map entry.
                bonusType = 0;
                setState((byte) 2);
                return;
            default:
                return;
        }
    }

    private void runUnlockScreen() {
        switch (subState) {
            case 0:       // Set-up
                setText(0, strings[1]);
                setText(1, strings[3]);
                if (currentStage < 1) {
                    currentStage = 1;
                } else if (currentStage > 49) {
                    currentStage = 49;
                }
                subState = 2;
                return;
            case 2:
                if (currentStage < 1) {
                    currentStage = 1;
                    return;
                } else if (currentStage > 49) {
                    currentStage = 49;
                    return;
                } else {
                    return;
                }
            case 10:
            case 21:
                // A replay needs flag 16 and a stage of type 3; cheatEnabled skips both checks.
                // The run is marked as a retry so that it ends back here.
                if ((hasUsedFlag((byte) 16) && cellTypes[currentStage] == 3) || cheatEnabled) {
                    isRetry = true;
                    eventFlag = false;
                    setState((byte) 21);
                    return;
                }
                subState = 2;  // stage still locked
                return;
            case 20:
                // The title cursor returns to the unlock entry.
                bonusType = 2;
                setState((byte) 2);
                return;
            default:
                return;
        }
    }

    private void runSlotMenu() {
        switch (subState) {
            case 0:       // Set-up
                setText(0, strings[1]);
                setText(1, strings[3]);
                // With an aiTarget, the player first picks one of five columns. aiMode values 1,
                // 2, 4 and 8 select columns 1 to 4; any other value leaves columnIndex as it was.
                if (aiTarget != 0) {
                    bonusLevel = 1;
                    columnCount = 5;
                    if (aiMode == 1) {
                        columnIndex = 1;
                    }
                    if (aiMode == 2) {
                        columnIndex = 2;
                    }
                    if (aiMode == 4) {
                        columnIndex = 3;
                    }
                    if (aiMode == 8) {
                        columnIndex = 4;
                    }
                    listIndex = 0;
                } else {
                    // Without an aiTarget the column step is skipped: aiMode becomes 0 and the
                    // second step (33) starts at once.
                    columnIndex = 0;
                    aiMode = 0;
                    screenState = 33;
                    setText(1, strings[2]);
                    subState = 2;
                }
                refreshMenuFlags();
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                // The confirm sound id is cursorX2, cut to a byte.
                soundPlayer.addSound((byte) cursorX2, (byte) 0);
                if (screenState == 20) {
                    boolean selected = false;
                    // Column 0 is always allowed. Columns 1 to 4 need the matching flag bit; a
                    // refused column keeps the player on the picker.
                    if (columnIndex == 0) {
                        aiMode = 0;
                        selected = true;
                    } else if (columnIndex == 1 && hasUsedFlag((byte) 1)) {
                        aiMode = 1;
                        selected = true;
                    } else if (columnIndex == 2 && hasUsedFlag((byte) 2)) {
                        aiMode = 2;
                        selected = true;
                    } else if (columnIndex == 3 && hasUsedFlag((byte) 4)) {
                        aiMode = 4;
                        selected = true;
                    } else if (columnIndex == 4 && hasUsedFlag((byte) 8)) {
                        aiMode = 8;
                        selected = true;
                    }
                    if (selected) {
                        screenState = 33;
                        setText(1, strings[2]);
                    }
                    subState = 2;
                    return;
                }
                // Confirm in the second step (33) starts play in state 6.
                setState((byte) 6);
                return;
            case 20:
                // Back from the picker, or when no picker was shown, returns to the intro. Back
                // from step 33 returns to the picker.
                if (aiTarget == 0 || screenState == 20) {
                    setState((byte) 21);
                    return;
                }
                screenState = 20;
                setText(1, strings[3]);
                subState = 2;
                return;
            default:
                return;
        }
    }

    private void runStageIntro() {
        switch (subState) {
            case 0:       // Set-up
                // The heading is blank for stages 50 and up, and for event stages or stages above
                // 36 unless the run is a replay.
                if (currentStage >= 50 || ((eventFlag || currentStage > 36) && !isRetry)) {
                    setText(0, "");
                } else {
                    setText(0, strings[1]);
                }
                showStoryPage(currentStage);
                setText(1, strings[5]);
                layer = 0;
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                setState((byte) 20);
                return;
            case 20:
                // Back goes to the unlock screen for a replay and to the map for an ordinary early
                // stage. Event stages, stages from 37 and stages of 50 and up ignore back.
                if (currentStage < 50) {
                    if (isRetry) {
                        setState((byte) 31);
                        return;
                    } else if (eventFlag || currentStage >= 37) {
                        return;
                    } else {
                        setState((byte) 4);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    private void runStageStart() {
        switch (subState) {
            case 0:       // Set-up
                // Replays and stages above 36 offer one choice; all other stages offer two.
                if (isRetry || currentStage > 36) {
                    bonusLevel = 1;
                } else {
                    bonusLevel = 2;
                }
                bonusType = 0;
                setText(0, "");
                setText(1, strings[3]);
                soundPlayer.addSound((byte) 13, (byte) 0);
                if (!isRetry) {
                    // With flag 4096, ammo is refilled and keyMenu is added to failCount instead
                    // of replacing it.
                    if (hasFlag(4096)) {
                        ammoCount = keyFire;
                        failCount = (byte) (failCount + keyMenu);
                    }
                    // Stages above 36 are marked type 3 and recorded in attackRange, while earlier
                    // stages go through claimTile. Progress is saved only outside replays.
                    if (currentStage > 36) {
                        cellTypes[currentStage] = 3;
                        attackRange = currentStage;
                        countOwnedTiles();
                    } else {
                        claimTile(currentStage);
                    }
                    saveProgress();
                }
                recolorFonts(9868950);
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                if (bonusType == 0) {
                    if (isRetry) {
                        ammoCount = keyFire;
                        failCount = keyMenu;
                        bombs = keyBack;
                        setState((byte) 31);
                        return;
                    } else if (attackRange < 49) {
                        if (attackRange > 36) {
                            cursorCells[0] = 1;
                            cursorCells[1] = -1;
                            cursorCells[2] = -1;
                            attackRange = 0;
                            currentStage = 1;
                        }
                        setState((byte) 4);
                        return;
                    } else {
                        // Only reached with attackRange of 49 or more, so the first test never
                        // holds here.
                        if (attackRange < 49 || attackRange > 50) {
                            setState((byte) 29);
                            return;
                        }
                        currentStage++;
                        setState((byte) 21);
                        return;
                    }
                } else if (bonusType == 1) {
                    if (!isRetry) {
                        eventFlag = true;
                    }
                    // The second choice replays the recorded stage with the saved ammo, fail and
                    // bomb counts.
                    currentStage = attackRange;
                    ammoCount = keyFire;
                    failCount = keyMenu;
                    bombs = keyBack;
                    setState((byte) 21);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void runRestartStage() {
        switch (subState) {
            case 0:       // Set-up
                bonusLevel = 2;
                bonusType = 0;
                setText(0, "");
                setText(1, strings[3]);
                soundPlayer.addSound((byte) 14, (byte) 0);
                // The counts are restored as soon as the screen opens, whichever choice follows.
                ammoCount = keyFire;
                failCount = keyMenu;
                bombs = keyBack;
                recolorFonts(9868950);
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                if (bonusType == 0) {
                    if (!isRetry) {
                        eventFlag = true;
                    }
                    setState((byte) 21);
                    return;
                } else if (bonusType == 1) {
                    // The second choice selects the recorded stage and returns to the main menu.
                    currentStage = attackRange;
                    setState((byte) 3);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void runEndScreen() {
        switch (subState) {
            case 0:       // Set-up
                bonusLevel = 0;
                bonusType = 0;
                layer = 0;
                setText(0, "");
                setText(1, strings[5]);
                showEndScreen();
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                // attackRange above 50 leads to state 34; anything else leads to state 30.
                if (attackRange > 50) {
                    setState((byte) 34);
                    return;
                }
                setState((byte) 30);
                return;
            default:
                return;
        }
    }
}
