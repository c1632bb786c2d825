import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MissionCanvas
extends Canvas
implements Runnable {
    private MissionsMIDlet midlet;
    private int screenHeight;
    private int screenWidth;
    private int baseY;
    private int panelHeight;
    private static Random random;
    private int frameCounter2;
    private boolean paused;
    private long lastTickTime;
    private long elapsedMillis;
    private int frameDelta;
    public String[] wrappedLines;
    public byte difficulty = 2;
    private boolean soundOn = true;
    private boolean dirty;
    private Image buttonImage;
    private Image spriteStripImage;
    private Image jillImage;
    private Image iconImage;
    private Image menuFrameImage;
    private Image addImage;
    private Image backgroundImage;
    private byte screenState;
    private byte subState;
    private byte fadeState;
    private byte nextState;
    /**
     * Each row holds: [0] unit type and [1] animation state, which together index animFrames, and
     * [2] the current frame. State -1 marks an unused slot.
     */
    public int[][] units;
    private static final byte[][] spriteBounds = new byte[][]{{25, 2, 39, 38, 35, 14}, {25, 8, 39, 40, 27, 19}, {67, 30, 82, 56, 26, 41}, {49, 23, 64, 46, 26, 35}, {79, 29, 93, 71, 26, 42}, {28, 15, 55, 62, 26, 36}};
    private byte cursorRow2;
    private byte cursorCol;
    private boolean heroRespawn;
    private byte cursorRange = 15;
    private byte cursorRadius;
    private int maxTimer = 3;
    private int cursorX;
    private int battleRound;
    private int cursorArm = 4;
    private int delayFrames = 10;
    private boolean comboActive;
    private int charge;
    private int idleTicks = 0;
    public int[][][] spawnTable = new int[][][]{{{1, -2}, {2, -5}, {3, -9}}, {{0, -2}, {1, -5}, {1, -9}}, {{0, -2}, {0, -3}, {0, -9}}, {{0, -2}, {-1, -5}, {-1, -9}}, {{0, -2}, {-1, -5}, {-1, -9}}};
    private static final byte[][] attackTable = new byte[][]{{34, 50, 16, 100, 50}, {34, 50, 16, 100, 50}, {20, 34, 16, 100, 50}, {20, 34, 16, 100, 50}, {6, 12, 3, 25, 10}, {100, 100, 100, 100, 100}};
    private int cursorX2;
    private int choice;
    private int originZ;
    private int actionCount;
    private byte dirY;
    private int attackRange;
    public byte ammoCount;
    public byte failCount;
    public byte bombs;
    public byte keyFire;
    public byte keyMenu;
    public byte keyBack;
    private int cameraX;
    private byte aiMode;
    private byte currentStage;
    private byte attackRange2;
    private int flags;
    private int defaultDelay;
    private int activeUnits;
    private byte cursorRow;
    private byte armour;
    private byte ammo;
    private static int gameCount;
    private static final short[][] pointTable = new short[][]{{-2, 62}, {34, 50}, {74, 38}, {117, 48}, {156, 61}, {-39, 63}, {19, 71}, {50, 55}, {81, 63}, {99, 63}, {-52, 22}, {-16, 6}, {29, 11}, {71, 6}, {111, 18}, {65, 39}, {164, 48}, {70, 35}};
    private byte[] cursorCells = new byte[3];
    private int flagCount;
    private byte loadProgress;
    private byte bonusType;
    private byte bonusLevel;
    private boolean bonusActive;
    private byte columnIndex;
    private byte layer;
    private int frameCounter = 0;
    public int[][] menuLayout = new int[][]{{10, 12, 66, 111, 156}, {38, 85, 68, 43, 68}, {0, 38, 123, 191, 234}};
    public int introFrame = 0;
    public boolean introDirection = true;
    private int animStep;
    private String[] lineBuffer;
    public String[] strings;
    public String[] helpText;
    public String[] aboutText;
    public String[] bootStrings;
    public String[] menuLabels;
    private SoundManager soundPlayer;
    private int dialogIndex = 0;
    private int dialogStep = 0;
    private boolean[] flags2 = new boolean[33];
    private int flagIndex = 0;
    private int bonus;
    private boolean canContinue;
    private boolean drawLabels;
    public int frameDelay;
    public int pauseCount = 0;
    public boolean cheatEnabled = false;

    private void updateMissionState() {
        switch (this.subState) {
            case 0: {
                this.bonusLevel = 0;
                this.bonusType = 0;
                this.setText(0, "");
                this.setText(1, "");
                this.currentStage = 12;
                this.prepareStage();
                this.heroRespawn = false;
                this.canContinue = true;
                // The unit starts at pointTable entry 12, matching currentStage 12 set just above.
                this.setUnitFields(1, 4, 6, 0, MissionCanvas.pointTable[12][0], MissionCanvas.pointTable[12][1], 100, 0, 99999999, 0, 0, 0);
                this.cursorRow2 = 20;
                this.cursorCol = 0;
                break;
            }
            case 2: {
                for (int i = 0; i < this.units.length; ++i) {
                    if (this.units[i][1] == 6) {
                        if (++this.units[i][2] >= MissionCanvas.animFrames[this.units[i][0]][this.units[i][1]].length) {
                            this.units[i][2] = 0;
                            this.placeUnit(i);
                        }
                        // This returns from the whole method, not just the loop, so units after
                        // the one that finishes state 6 are not advanced this tick.
                        return;
                    }
                    if (this.units[i][1] == 3) {
                        this.drawLabels = true;
                        // A state 3 animation loops, but it skips advancing on every third frame
                        // (frameCounter2 % 3 == 0). It also sets drawLabels, which case 10 waits
                        // for.
                        if (this.frameCounter2 % 3 == 0 || ++this.units[i][2] < MissionCanvas.animFrames[this.units[i][0]][this.units[i][1]].length) continue;
                        this.units[i][2] = 0;
                        continue;
                    }
                    // A state 2 animation does not loop. It holds on frames where frameCounter2 %
                    // 5 == 0, and once its last frame is passed the screen moves to state 3.
                    if (this.units[i][1] != 2 || this.frameCounter2 % 5 == 0 || ++this.units[i][2] < MissionCanvas.animFrames[this.units[i][0]][this.units[i][1]].length) continue;
                    this.currentStage = 1;
                    // setState runs inside the loop and the loop keeps going, so later units are
                    // still updated this tick under the new state.
                    this.setState((byte)3);
                }
                return;
            }
            case 10: {
                // Input is ignored until some unit has reached anim state 3. Every live unit
                // (state not -1) is then restarted in state 2.
                if (!this.drawLabels) break;
                for (int i = 0; i < this.units.length; ++i) {
                    if (this.units[i][1] == -1) continue;
                    this.units[i][2] = 0;
                    this.units[i][1] = 2;
                }
                this.bonusType = 0;
                this.attackRange2 = 0;
                this.currentStage = 1;
                this.cursorCells[0] = 1;
                this.cursorCells[1] = -1;
                this.cursorCells[2] = -1;
                this.soundPlayer.addSound((byte)1, (byte)1);
                break;
            }
            default: {
                return;
            }
        }
        // Only cases 0 and 10 reach this line; case 2 and unknown subStates return before it.
        this.subState = 2;
    }

    private void updateTitleState() {
        switch (this.subState) {
            case 0: {
                this.bonusLevel = 0;
                this.bonusType = 0;
                this.setText(0, "");
                this.setText(1, this.strings[5]);
                this.buildHelpText();
                this.layer = 0;
                this.subState = 2;
                break;
            }
            case 2: {
                break;
            }
            case 10: 
            case 21: {
                this.setState((byte)8);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void updateMainMenu() {
        switch (this.subState) {
            case 0: {
                this.setText(0, this.strings[6]);
                this.setText(1, "");
                this.bonusLevel = 6;
                this.bonusType = 0;
                this.recolorFonts(9868950);
                this.soundPlayer.reset();
                this.dirY = 0;
                this.subState = 2;
                break;
            }
            case 2: {
                break;
            }
            case 10: {
                // bonusType is the highlighted menu entry. Values 0 to 5 each open a different
                // state, and any other value leaves the menu as it is.
                if (this.bonusType == 0) {
                    this.setState((byte)16);
                    break;
                }
                if (this.bonusType == 1) {
                    this.setState((byte)17);
                    break;
                }
                if (this.bonusType == 2) {
                    this.setState((byte)15);
                    break;
                }
                if (this.bonusType == 3) {
                    this.setState((byte)11);
                    break;
                }
                if (this.bonusType == 4) {
                    this.setState((byte)22);
                    break;
                }
                if (this.bonusType == 5) {
                    this.setState((byte)23);
                    break;
                }
                break;
            }
            case 20: {
                // Setting subState to 2 right after setState overrides the reset to 0, so state 6
                // skips its subState 0 step (loadLevel, sound reset) and resumes where it was.
                this.setState((byte)6);
                this.setText(0, this.strings[4]);
                this.recolorFonts(16731212);
                this.subState = 2;
                break;
            }
        }
    }

    private void updateHelpState() {
        switch (this.subState) {
            case 0: {
                this.setText(0, this.strings[1]);
                this.setText(1, "");
                this.subState = 2;
                break;
            }
            case 2: {
                break;
            }
            case 10: 
            case 21: {
                this.subState = 2;
                break;
            }
            case 20: {
                this.setState((byte)3);
                break;
            }
        }
    }

    private void updateGameState() {
        switch (this.subState) {
            case 0: {
                this.soundPlayer.reset();
                this.setText(0, this.strings[4]);
                this.setText(1, "");
                this.loadLevel();
                if (this.screenState == 6) {
                    // The counters are copied to the key fields before flag 4096 zeroes them, so
                    // this order keeps the pre-reset values. The copy happens only in state 6.
                    this.keyFire = this.ammoCount;
                    this.keyMenu = this.failCount;
                    this.keyBack = this.bombs;
                }
                if (this.hasFlag(4096)) {
                    this.ammoCount = 0;
                    this.failCount = 0;
                }
                // aiMode 4 uses shorter timings: maxTimer 2 and delayFrames 7 instead of 3 and 10.
                if (this.aiMode == 4) {
                    this.maxTimer = 2;
                    this.delayFrames = 7;
                } else {
                    this.maxTimer = 3;
                    this.delayFrames = 10;
                }
                this.wrappedLines = null;
                this.soundPlayer.addSound((byte)12, (byte)0);
                this.subState = 1;
                this.recolorFonts(16731212);
                break;
            }
            case 1: {
                this.playOpeningMoves();
                break;
            }
            case 2: {
                if (this.paused) break;
                // A random unit spawns every cursorRange frames (15 by default), except in state
                // 28.
                if (this.screenState != 28 && this.frameCounter2 % this.cursorRange == 0) {
                    this.spawnRandomUnit();
                }
                if (this.dirY > 0) {
                    --this.dirY;
                }
                this.updateUnits(this.frameDelta);
                this.updateAttackTimers();
                this.updateTimers(this.frameDelta);
                this.adjustCredits(this.frameDelta);
                this.advanceTurnState();
                this.updateParticles();
                this.tickHitTimer();
                if (this.screenState != 6) break;
                // Only state 6 checks the outcome. 1 queues state 28, 0 queues state 9, and any
                // other value keeps play going.
                int n = this.resolveState();
                if (n == 1) {
                    this.attackRange = 0;
                    this.dirY = 0;
                    this.nextState = 28;
                    this.comboActive = false;
                    this.animStep = 0;
                    break;
                }
                if (n != 0) break;
                this.attackRange = 0;
                this.dirY = 0;
                this.nextState = 9;
                this.comboActive = false;
                break;
            }
            case 10: {
                break;
            }
            case 20: {
                this.bonusType = 0;
                this.setState((byte)10);
                break;
            }
            case 21: {
                this.subState = 2;
                break;
            }
        }
    }

    /**
     * Every state change restarts at subState 0, which each update method treats as its one-time
     * setup step and paint shows as a cleared screen. fadeState keeps the previous state except
     * while bonusActive.
     */
    private void setState(byte state) {
        if (!this.bonusActive) {
            this.fadeState = this.screenState;
        }
        this.screenState = state;
        this.subState = 0;
        this.frameCounter = 0;
        this.flagCount = -20;
    }

    private void setText(int n, String string) {
        this.lineBuffer[n] = string;
    }

    private void clearFlags() {
        for (int i = 0; i < this.flags2.length; ++i) {
            this.flags2[i] = false;
        }
        this.flagIndex = 0;
    }

    @Override
    public final void paint(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // On the first frame of any state, nothing but a cleared screen is drawn. Screen 9 is
        // excluded from the letterbox bars below.
        if (this.subState == 0 && !this.bonusActive) {
            this.clearScreen(g);
            return;
        }
        if (this.screenState != 9 && !this.bonusActive) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.baseY);
            g.fillRect(0, this.baseY + this.panelHeight, this.screenWidth, this.screenHeight - this.baseY - this.panelHeight);
        }
        if (this.subState == 0) {
            return;
        }
        switch (this.screenState) {
            case 2: {
                this.drawProgressScreen(g);
                break;
            }
            case 3: {
                this.drawTitleMenu(g);
                break;
            }
            case 4: {
                this.drawMapScreen(g);
                break;
            }
            case 6: 
            case 28: {
                // dirY 4 draws a white flash in place of the scene. dirY 3 blacks the panel and
                // still draws the scene over it.
                if (this.dirY == 4) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, this.baseY, this.screenWidth, this.panelHeight);
                } else {
                    if (this.dirY == 3) {
                        g.setColor(0);
                        g.fillRect(0, this.baseY, this.screenWidth, this.panelHeight);
                    }
                    // screen shake offsets
                    if (this.dirY > 0) {
                        // While dirY counts down, a fresh shake offset is picked every frame. The
                        // values are kept in fields so the matching un-translate uses the same
                        // pair; with attackRange 1 and dirY 0, the last pair is reused unchanged.
                        this.dialogIndex = MissionCanvas.randomInt(5) - 2;
                        this.dialogStep = MissionCanvas.randomInt(5) - 2;
                    }
                    if (this.attackRange == 1 || this.dirY > 0) {
                        // Java integer division truncates toward zero, so -a/2 equals -(a/2) and
                        // the restoring translate below exactly cancels this one. The HUD and
                        // status bar are therefore always drawn unshifted.
                        g.translate(this.dialogIndex / 2, this.dialogStep / 2);
                    }
                    if (this.hasFlag(16)) {
                        g.setColor(0);
                        g.fillRect(0, 0, this.screenWidth, this.baseY);
                        g.fillRect(0, this.baseY + this.panelHeight, this.screenWidth, this.screenHeight - this.baseY - this.panelHeight);
                        g.setColor(12, 12, 12);
                        g.fillRect(0, this.baseY, this.screenWidth, this.panelHeight);
                        this.updateAim(false);
                        // clipRect intersects with the full-screen clip set at the top of paint.
                        // Only a 64x64 window around the aim point, raised 8 pixels, is drawn over
                        // the dark panel.
                        g.clipRect(this.cursorX - 32, this.battleRound - 32 - 8, 64, 64);
                    }
                    this.drawBackground(g);
                    this.drawMapLayer(g);
                    this.drawEnemies(g);
                    this.drawPlayer(g);
                    this.drawProjectiles(g);
                    this.drawEffects(g);
                    this.drawForeground(g);
                    if (this.attackRange == 1 || this.dirY > 0) {
                        g.translate(-this.dialogIndex / 2, -this.dialogStep / 2);
                    }
                }
                this.drawHud(g);
                this.drawStatusBar(g);
                if (this.screenState != 28) break;
                this.wrappedLines = this.wrapText(this.strings[15], this.screenWidth - 10, 0);
                int i = 0;
                while (i < this.wrappedLines.length) {
                    // Lines are 20 pixels apart, and the block is raised 10 pixels when there is
                    // more than one line.
                    this.drawText(g, this.wrappedLines[i], 0, 150 + i * 20 - (this.wrappedLines.length > 1 ? 10 : 0), this.screenWidth, 1, 0, 0);
                    ++i;
                }
                break;
            }
            case 7: {
                this.drawGameOverScreen(g);
                break;
            }
            case 8: {
                this.drawBriefingScreen(g);
                break;
            }
            case 9: {
                // drawDefeatTransition returns true once it is finished; the state switch to 7 is
                // made from paint, not from an update method.
                if (!this.drawDefeatTransition(g)) break;
                this.setState((byte)7);
                break;
            }
            case 10: {
                this.drawPauseMenu(g);
                break;
            }
            case 11: 
            case 12: 
            case 13: {
                this.drawInstructionsScreen(g);
                break;
            }
            case 14: {
                this.drawOptionsMenu(g);
                break;
            }
            case 15: {
                this.drawHelpScreen(g);
                break;
            }
            case 16: 
            case 17: {
                this.drawSettingScreen(g);
                break;
            }
            case 18: {
                this.drawAboutScreen(g);
                break;
            }
            case 19: 
            case 22: 
            case 23: 
            case 24: 
            case 32: {
                this.drawConfirmScreen(g);
                break;
            }
            case 20: 
            case 33: {
                this.drawMessageScreen(g);
                break;
            }
            case 21: {
                this.drawResultScreen(g);
                break;
            }
            case 25: {
                this.drawLogoScreen(g);
                break;
            }
            case 26: {
                this.drawIntroScreen(g);
                break;
            }
            case 27: {
                this.drawLoadingScreen(g);
                break;
            }
            case 29: {
                this.drawVictoryScreen(g);
                break;
            }
            case 30: {
                this.drawCreditsScreen(g);
                break;
            }
            case 31: {
                this.drawRecordsScreen(g);
                break;
            }
            case 34: {
                this.drawUnlockScreen(g);
                break;
            }
            case 35: {
                this.drawLabelMenu(g);
                break;
            }
            case 36: {
                this.drawExitScreen(g);
            }
        }
        if (this.screenState == 9) {
            this.wrappedLines = this.wrapText(this.strings[14], this.screenWidth - 10, 0);
            int i = 0;
            while (i < this.wrappedLines.length) {
                this.drawText(g, this.wrappedLines[i], 0, 150 + i * 20 - (this.wrappedLines.length > 1 ? 10 : 0), this.screenWidth, 1, 0, 0);
                ++i;
            }
        }
        if (this.cheatEnabled) {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, 2, 2);
        }
        this.drawSoftKeys(g);
    }

    private void drawLogoScreen(Graphics g) {
        this.clearScreen(g);
        int x = (this.screenWidth - this.iconImage.getWidth()) / 2;
        int y = (this.screenHeight - this.iconImage.getHeight()) / 2;
        g.drawImage(this.iconImage, x, y, 20);
    }

    private void drawIntroScreen(Graphics g) {
        this.clearScreen(g);
        // reveal the intro text one character at a time, with random pauses
        --this.pauseCount;
        // Once the whole text is shown, frameDelay advances every frame. After 16 more frames, the
        // branch below replaces the text with the image.
        if (this.pauseCount <= 0 || this.frameDelay >= this.strings[73].length()) {
            ++this.frameDelay;
            this.pauseCount = MissionCanvas.randomInt(4);
        }
        this.wrappedLines = this.wrapText(this.strings[73], this.screenWidth - 5, 0);
        int posChar = 0;
        int total_lines = this.wrappedLines.length;
        int offset = 4;
        int posY = (this.screenHeight - total_lines * 20) / 2 + offset;
        // curl is the number of characters revealed so far. It is clamped to the text length and
        // spent line by line against the wrapped lines' own lengths (posChar).
        int curl = this.frameDelay;
        if (this.frameDelay < this.strings[73].length() + 16) {
            if (curl > this.strings[73].length()) {
                curl = this.strings[73].length();
            }
            int i = 0;
            while (i < this.wrappedLines.length) {
                int width2 = (this.screenWidth - this.measureText(this.wrappedLines[i], 0)) / 2;
                if (curl <= posChar) break;
                if (curl - posChar <= this.wrappedLines[i].length()) {
                    this.drawText(g, this.wrappedLines[i].substring(0, curl - posChar), width2, posY + i * 20, 0, 4, 0, 0);
                } else if (this.wrappedLines[i].length() > 0) {
                    this.drawText(g, this.wrappedLines[i], width2, posY + i * 20, 0, 4, 0, 0);
                }
                posChar += this.wrappedLines[i].length();
                ++i;
            }
            this.animStep = 0;
        } else {
            // The image is treated as 240 pixels tall and centred vertically. The caption sits a
            // quarter of the leftover height above the bottom, e.g. height 320 gives offset 20 and
            // y 292.
            g.drawImage(this.addImage, 0, (this.screenHeight - 240) / 2, 20);
            offset = (this.screenHeight - 240) / 4;
            this.drawText(g, "18+ (USK & PEGI) / 15+ (BBFC)", 0, this.screenHeight - offset - 8, this.screenWidth, 1, 1, 0);
        }
    }

    private void drawLoadingScreen(Graphics g) {
        this.clearScreen(g);
        int posY = (this.screenHeight - 14) / 2;
        g.setColor(0x4D4D4D);
        g.fillRect((this.screenWidth - 120) / 2, posY, 120, 14);
        g.setColor(0xFF0000);
        // The bar is 15 pixels per subState step out of 120, so subState 8 fills it. For example,
        // subState 4 draws 60 pixels.
        g.fillRect((this.screenWidth - 120) / 2, posY, 15 * this.subState, 14);
        g.setColor(0xFFFFFF);
        this.drawText(g, this.bootStrings[0], (this.screenWidth - this.measureText(this.bootStrings[0], 1)) / 2, posY - 20 - 4, this.screenWidth, 1, 1, 0);
    }

    private void drawLabelMenu(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, ((Canvas)this).getWidth(), ((Canvas)this).getHeight());
        for (int j = 0; j < 5; ++j) {
            // Rows sit at sixths of the screen height, using integer division first. For example,
            // height 320 gives 53 per row and y values 45, 98, 151, 204, 257. The selected entry
            // uses colour 0, the others 3.
            this.drawText(g, this.menuLabels[j], 0, this.screenHeight / 6 * (j + 1) - 8, this.screenWidth, 1, 0, this.bonusType == j ? 0 : 3);
        }
    }

    private void drawTitleMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ((Canvas)this).getWidth(), ((Canvas)this).getHeight());
        if (this.buttonImage != null) {
            g.drawImage(this.buttonImage, 0, 20, 20);
        }
        if (this.spriteStripImage != null && this.introFrame >= 0 && this.introFrame < 5) {
            // menuLayout rows are destination x, region width and source x in the strip, all
            // indexed by introFrame. The region is 41 pixels tall and drawn at y 20. Anchor 20 is
            // TOP | LEFT.
            g.drawRegion(this.spriteStripImage, this.menuLayout[2][this.introFrame], 0, this.menuLayout[1][this.introFrame], 41, 0, this.menuLayout[0][this.introFrame], 20, 20);
        }
        if (this.introDirection) {
            ++this.introFrame;
        } else {
            --this.introFrame;
        }
        // introFrame bounces between 5 and -11, but only frames 0 to 4 are drawn. The negative
        // range acts as a pause between sweeps.
        if (this.introFrame >= 5) {
            this.introDirection = false;
        }
        if (this.introFrame < -10) {
            this.introDirection = true;
        }
        g.setColor(0xFFFFFF);
        this.drawText(g, this.strings[7], 0, 95, this.screenWidth, 1, 0, 0);
        int offsetY = 0;
        // When dirty is false, the strings[8] entry (bonusType 2) is hidden and the entries below
        // move up 20 pixels to close the gap.
        if (!this.dirty) {
            offsetY += 20;
        }
        if (this.dirty) {
            this.drawText(g, this.strings[8], 0, 144 - offsetY, this.screenWidth, 1, 0, this.bonusType == 2 ? 0 : 3);
        }
        this.drawText(g, this.strings[9], 0, 172 - offsetY, this.screenWidth, 1, 0, this.bonusType == 0 ? 0 : 3);
        this.drawText(g, this.strings[17], 0, 200 - offsetY, this.screenWidth, 1, 0, this.bonusType == 1 ? 0 : 3);
        this.drawText(g, this.strings[48], 0, 252, this.screenWidth, 1, 1, 0);
    }

    private void drawProgressScreen(Graphics g) {
        int widthpix = 0;
        int textColor;
        this.clearScreen(g);
        this.drawWrappedText(g, this.strings[10]);
        g.drawImage(this.jillImage, 11, 41, 20);
        int textx = 0;
        // The text column starts at x 80, to the right of the portrait, and is 85 pixels narrower
        // than the screen.
        widthpix = this.screenWidth - 80 - 5;
        int offsetY = 0;
        // At 100 percent or more, the frame image appears above the text, the text moves down 16
        // pixels and switches from colour 3 to 0.
        if (this.loadProgress >= 100) {
            textColor = 0;
            offsetY = 16;
            int indent_img = (widthpix - this.menuFrameImage.getWidth()) / 2;
            g.drawImage(this.menuFrameImage, 80 + indent_img, 41, 20);
        } else {
            textColor = 3;
        }
        this.wrappedLines = this.wrapText(this.strings[49], widthpix, 1);
        int i = 0;
        while (i < this.wrappedLines.length) {
            textx = (widthpix - this.measureText(this.wrappedLines[i], 1)) / 2;
            this.drawText(g, this.wrappedLines[i], 80 + textx, 82 + offsetY + i * 20, this.screenWidth, 4, 1, textColor);
            ++i;
        }
        textx = (widthpix - this.measureText(this.loadProgress + "%", 1)) / 2;
        this.drawText(g, this.loadProgress + "%", 80 + textx, 82 + i * 20 + offsetY, this.screenWidth, 4, 1, textColor);
        this.wrappedLines = this.wrapText(this.strings[49] + "\n" + this.loadProgress + "%", this.screenWidth - 80 - 5, 1);
        this.drawText(g, this.strings[11], 0, 169, this.screenWidth, 1, 0, this.bonusType == 0 ? 0 : 3);
        this.drawText(g, this.strings[12], 0, 196, this.screenWidth, 1, 0, this.bonusType == 1 ? 0 : 3);
        this.drawText(g, this.strings[13], 0, 224, this.screenWidth, 1, 0, this.bonusType == 2 ? 0 : 3);
    }

    private void drawOptionsMenu(Graphics g) {
        this.clearScreen(g);
        this.drawWrappedText(g, this.strings[17]);
        this.drawText(g, this.strings[28], 0, 88, this.screenWidth, 1, 1, this.bonusType == 0 ? 0 : 3);
        this.drawText(g, this.strings[29], 0, 109, this.screenWidth, 1, 1, this.bonusType == 1 ? 0 : 3);
        this.drawText(g, this.strings[18], 0, 129, this.screenWidth, 1, 1, this.bonusType == 2 ? 0 : 3);
        this.drawText(g, this.strings[26], 0, 150, this.screenWidth, 1, 1, this.bonusType == 3 ? 0 : 3);
        this.wrappedLines = this.wrapText(this.strings[27], this.screenWidth - 2, 1);
        if (this.wrappedLines != null) {
            int i = 0;
            while (i < this.wrappedLines.length) {
                this.drawText(g, this.wrappedLines[i], 0, 170 + 20 * i, this.screenWidth, 1, 1, this.bonusType == 4 ? 0 : 3);
                ++i;
            }
        }
    }

    private void drawHelpScreen(Graphics g) {
        this.clearScreen(g);
        this.drawWrappedText(g, this.strings[18]);
        this.drawMenuList(g, 7, 44, 226, 12, 1, this.helpText, 0x7D7D7D, 0x313131, true, 1);
    }

    private void drawSettingScreen(Graphics g) {
        this.clearScreen(g);
        if (this.screenState == 16) {
            this.drawWrappedText(g, this.strings[28]);
            String val = "";
            // Difficulty 0 reuses strings[31], the same label as sound off. Higher values index
            // from 41, e.g. difficulty 2 reads strings[42].
            val = this.difficulty == 0 ? this.strings[31] : this.strings[41 + (this.difficulty - 1)];
            this.drawText(g, val, 0, 100, this.screenWidth, 1, 1, 0);
            // The arrows are hidden on one frame in six, which makes them blink.
            if (this.frameCounter2 % 6 != 1) {
                this.drawArrow(g, 50, 103, 2);
                this.drawArrow(g, this.screenWidth - 50, 103, 3);
            }
            return;
        }
        this.drawWrappedText(g, this.strings[29]);
        this.drawText(g, this.soundOn ? this.strings[30] : this.strings[31], 0, 100, this.screenWidth, 1, 1, 0);
        if (this.frameCounter2 % 6 != 1) {
            this.drawArrow(g, 50, 103, 2);
            this.drawArrow(g, this.screenWidth - 50, 103, 3);
        }
    }

    private void drawAboutScreen(Graphics g) {
        this.clearScreen(g);
        this.drawWrappedText(g, this.strings[26]);
        int i = 0;
        while (i < 5) {
            this.drawText(g, this.aboutText[i], 0, 48 + 20 * i, this.screenWidth, 1, 1, 0);
            ++i;
        }
    }

    private void drawConfirmScreen(Graphics g) {
        String option1 = null;
        String option2 = null;
        this.clearScreen(g);
        switch (this.screenState) {
            case 19: {
                option1 = this.strings[27];
                option2 = this.strings[44];
                break;
            }
            case 22: {
                option1 = this.strings[16];
                option2 = this.strings[45];
                break;
            }
            case 23: {
                option1 = this.strings[16];
                option2 = this.strings[46];
                break;
            }
            case 24: {
                // State 24 has no title line. State 32 joins two strings with a newline, so the
                // message wraps as two parts.
                option1 = null;
                option2 = this.strings[47];
                break;
            }
            case 32: {
                option1 = this.strings[39];
                option2 = this.strings[62] + "\n" + this.strings[63];
            }
        }
        if (option1 != null) {
            this.drawWrappedText(g, option1);
        }
        this.wrappedLines = this.wrapText(option2, this.screenWidth, 1);
        this.drawMenuList(g, 0, 34 + 34, this.screenWidth, this.wrappedLines.length, 0, this.wrappedLines, 0, 0, false, 1);
        this.drawText(g, this.strings[32], 0, 114 + 49, this.screenWidth, 1, 1, this.bonusType == 0 ? 0 : 3);
        this.drawText(g, this.strings[33], 0, 114 + 71, this.screenWidth, 1, 1, this.bonusType == 1 ? 0 : 3);
    }

}
