/*
 * Runs a full-screen game on a MIDP canvas. run executes one frame and queues the next through
 * callSerially: it consumes the keys recorded by keyPressed and keyReleased, steps the handler
 * chosen by screenState, then repaints through paint, which draws the screen for the same state.
 * Every handler follows the sub-state scheme that setState starts: sub-state 0 is a one-time
 * set-up, and 10, 20 and 21 are actions injected by handleKeys. Play happens in the five slots of
 * the units table, which spawn from stageDefs, buildRules and pointTable, attack the player's
 * health and are shot through an aim cursor. Progress, settings and the language choice persist in
 * two RecordStore stores, and text is drawn with bitmap fonts whose PNG palettes are patched and
 * re-checksummed to make tinted copies.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

  /*=====================================================================
 
  Main game canvas: key input, menus, particles and drawing helpers.
  ======================================================================*/
public final class MissionCanvas extends Canvas implements Runnable {

    // reference to the MIDlet
    private MissionsMIDlet midlet;

    static {
        int[] frames = {42, 50, 52, 54, 35};
    }

    /**
     * Lines of the current text page, produced by wrapText. Screen set-ups fill it and their draw
     * methods hand it to drawMenuList, so many screens share it and each one overwrites it freely.
     */
    public String[] wrappedLines;

    /**
     * Volume setting from 0 to 3, cycled on the state 16 screen and stored as the second byte of
     * the progress record.
     */
    public byte volume = 2;

    // screen height and width
    private int screenHeight;
    private int screenWidth;

    // y offset that centres the panel vertically
    private int baseY;

    // panel height
    private int panelHeight;

    // random number source
    private static Random random;

    /**
     * Frames since start. Only run increments it and nothing resets it. It drives every blink
     * (modulo 2, 4, 6 and 15), the spawn interval and the every-second-frame steps.
     */
    private int frameCount;

    /**
     * While true, sub-state 2 of the game update skips the whole simulation step for that frame.
     */
    private boolean paused;

    // Time values used for delta time and frame pacing
    private long frameStartTime;

    /**
     * Start time of the previous frame. run subtracts it from the new start time to get
     * frameDelta.
     */
    private long lastTickTime;

    /**
     * Time taken after drawing and sound have run. run derives sleepTime from it.
     */
    private long frameEndTime;

    /**
     * Sleep that pads a frame to 100 ms, never less than 3 ms.
     */
    private long sleepTime;

    /**
     * Elapsed milliseconds between two frame starts. It is fed to the unit clocks, the charge
     * timer, the stage timer and every wait counter.
     */
    private int frameDelta;

    // Enables device vibration
    private boolean vibrationOn = true;

    /**
     * True once any cell is owned (status 3). Main menu set-up sets it, and it decides whether the
     * continue entry is drawn and reachable.
     */
    private boolean hasProgress;

    /**
     * Pending out-of-ammo hints. While it is above 0 and the magazine is empty, the HUD shows
     * strings 71 and 72. A dry fire moves one hint in from hintsLeft, and each reload takes one
     * away.
     */
    private byte hintLevel;

    /**
     * Budget of hints. It is set to 2 only when no saved progress loads, and dry fires use it up.
     */
    private byte hintsLeft;

    private boolean redParticles = true;//picks red or green particle colours

    /**
     * Stage background from /res/bg<n>.png. drawWeapon uses its height as the ground line, so it
     * must be loaded before the game scene paints.
     */
    private Image backgroundImage;

    /**
     * Extra layer bg_ov.png. It is loaded only with background 3 and drawn at (120, baseY + 85).
     */
    private Image overlayImage;

    // sprite sheets loaded from elz, esz, elh, esh, en and civ
    private Image[] enemyImages;

    // sprite sheets loaded from w1 to w4
    private Image[] weaponImages;

    // title image
    private Image titleImage;

    // title warp image
    private Image titleWarpImage;

    /**
     * Drawn around the aim point, 32 pixels left and 40 up, when flag 16 narrows the view.
     */
    private Image cursorImage;

    /**
     * Strip of 28x13 map cells. drawGrid picks the cell at x = stageStatus times 28.
     */
    private Image mapImage;

    /**
     * Picture drawn at (11, 41) on the progress screen.
     */
    private Image jillImage;

    /**
     * Shown by state 25 and set to null after the 1800 ms wait.
     */
    private Image logoImage;

    /**
     * Loaded on first use by showEnding and framed on the end screen.
     */
    private Image endImage;

    /**
     * Badge drawn on the progress screen once progressPercent reaches 100.
     */
    private Image bdgImage;

    /**
     * Sheet of 22x19 frames, one column per aimSlot. drawWeapon draws one frame after a shot.
     */
    private Image muzzleFlashImage;

    // icon sheet
    private Image iconsImage;

    /**
     * Image shown in state 26 once the text reveal ends. It is loaded once and kept.
     */
    private Image addImage;

    // Current state, its sub-step, the state to go back to, and a state queued for the next frame
    private byte screenState;//sets the screen state, ie: page display

    // sub-state counter during loading
    private byte subState;

    /**
     * State recorded by setState. Back actions return here: help goes back to options or to the
     * pause menu, whichever opened it.
     */
    private byte previousState;

    /**
     * Applied at the start of the next run call, so a change requested during an update takes
     * effect one frame later. A value of 0 means none. Unlike setState, it leaves subState and
     * previousState as they are.
     */
    private byte nextState;

    // Each unit row: [0] type, [1] state (-1 = free slot), [2] animation frame, [3] x, [4] y,
    // [5] health, [7] attack delay, [8] attack timer, [9] animation timer, [10] attack strength,
    // [11] displayed health
    public int[][] units;

    /**
     * Attack strength per unit type. initUnit copies it into column 10, and each damaging attack
     * step passes that value to takeDamage. Type 5 deals 0.
     */
    private int[] unitStrengths = {16, 16, 60, 60, 72, 0};

    /**
     * Six rows, as in attackTable and animFrames.
     * One row per unit type 0..5: [0],[1] is the health bar origin and [2],[3] the point where
     * state icons are centred.
     * There is one row per unit type, so the type must stay within 0..5. Columns 2 and 3 offset the
     * aim point, and column 5 sets how far a charge lifts it.
     */
    private static final byte[][] spriteBounds = {{25, 2, 39, 38, 35, 14}, {25, 8, 39, 40, 27, 19},
            {67, 30, 82, 56, 26, 41}, {49, 23, 64, 46, 26, 35}, {79, 29, 93, 71, 26, 42}, {28, 15, 55, 62, 26, 36}};
    /**
     * Frame table indexed by the numbers in animFrames. Columns 0 and 1 offset the frame from the
     * unit position, 2 and 3 give its width and height, and 4 and 5 its source x and y in that
     * type's sprite sheet, as drawSpriteLayer passes them to drawRegion.
     */
    private static final short[][] unitTable = {{22, 16, 42, 105, 278, 104}, {22, 16, 43, 105, 140, 0},
            {22, 17, 43, 104, 275, 0}, {22, 16, 40, 105, 238, 104}, {17, 17, 53, 103, 128, 105},
            {12, 21, 49, 98, 91, 0}, {13, 19, 43, 99, 0, 0}, {9, 90, 52, 39, 0, 157}, {15, 76, 46, 54, 0, 99},
            {17, 73, 48, 50, 43, 0}, {5, 40, 57, 82, 181, 108}, {14, 20, 52, 101, 223, 0}, {21, 12, 41, 107, 46, 50},
            {21, 11, 41, 108, 87, 98}, {21, 11, 40, 108, 183, 0}, {23, 21, 38, 95, 167, 0}, {23, 21, 39, 95, 252, 0},
            {23, 22, 40, 94, 169, 95}, {23, 24, 40, 92, 127, 0}, {19, 22, 48, 93, 42, 0}, {14, 26, 45, 87, 245, 95},
            {15, 24, 40, 89, 79, 96}, {12, 87, 47, 35, 0, 145}, {17, 75, 42, 49, 0, 0}, {19, 72, 43, 45, 36, 93},
            {9, 43, 50, 73, 119, 96}, {16, 25, 47, 90, 205, 0}, {23, 17, 37, 96, 90, 0}, {23, 17, 36, 96, 0, 49},
            {23, 16, 36, 97, 209, 90}, {40, 36, 89, 78, 250, 183}, {42, 38, 87, 76, 0, 73}, {41, 40, 87, 73, 0, 0},
            {43, 15, 80, 74, 254, 0}, {40, 32, 84, 66, 87, 0}, {27, 54, 109, 60, 94, 147}, {19, 80, 129, 36, 203, 147},
            {45, 53, 96, 65, 164, 82}, {42, 63, 118, 51, 132, 207}, {32, 62, 132, 53, 0, 207}, {26, 62, 94, 53, 0, 149},
            {39, 40, 83, 82, 171, 0}, {46, 49, 77, 75, 87, 66}, {38, 42, 81, 73, 260, 74}, {32, 29, 70, 62, 132, 146},
            {34, 30, 68, 61, 0, 60}, {33, 32, 68, 58, 0, 149}, {34, 13, 64, 58, 0, 0}, {32, 26, 66, 53, 124, 0},
            {21, 45, 87, 46, 175, 94}, {16, 65, 101, 28, 0, 121}, {35, 43, 77, 51, 190, 0}, {33, 50, 94, 41, 173, 53},
            {25, 49, 105, 44, 68, 60}, {21, 50, 74, 42, 101, 104}, {31, 32, 66, 65, 202, 140}, {37, 39, 60, 60, 64, 0},
            {30, 34, 64, 57, 68, 149}, {59, 24, 73, 147, 86, 127}, {31, 48, 86, 123, 0, 127},
            {70, 50, 81, 121, 133, 274}, {39, 46, 79, 125, 0, 250}, {67, 39, 53, 132, 214, 265},
            {67, 39, 54, 132, 267, 265}, {66, 39, 56, 132, 281, 132}, {65, 143, 70, 30, 0, 0}, {67, 135, 69, 54, 0, 30},
            {75, 99, 54, 84, 79, 274}, {75, 62, 57, 111, 125, 0}, {72, 44, 53, 134, 159, 133}, {67, 47, 55, 127, 70, 0},
            {68, 40, 53, 133, 182, 0}, {61, 39, 69, 132, 212, 133}, {43, 39, 105, 132, 235, 0},
            {36, 28, 46, 114, 115, 110}, {33, 33, 54, 109, 0, 142}, {24, 27, 55, 115, 0, 0}, {13, 52, 70, 98, 55, 0},
            {19, 50, 58, 95, 57, 98}, {21, 94, 53, 54, 54, 193}, {19, 130, 57, 27, 0, 115}, {35, 34, 37, 109, 161, 0},
            {35, 33, 36, 110, 161, 109}, {35, 32, 36, 110, 125, 0}};
    /**
     * Indexed [type][state]: each row lists unitTable frames, and units[i][2] is the position
     * within the row. Types 0 to 3 have rows for states 0 to 5. Type 4 has a seventh row, used by
     * the hidden state 6. Type 5 has empty rows for states 1 and 3.
     */
    private static final byte[][][] animFrames = {{{12, 13, 14, 13}, {7, 8, 9, 10, 11},
            {10, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7}, {0, 1, 2, 0, 1, 2, 0, 1, 2, 3}, {4, 5, 4}, {4, 5, 6, 5, 4}},
            {{27, 28, 29, 28}, {22, 23, 24, 25, 26}, {25, 23, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22},
            {15, 16, 17, 15, 16, 17, 15, 16, 17, 18}, {19, 20, 19}, {19, 20, 21, 20, 19}},
            {{30, 31, 32, 31}, {34, 33, 33}, {33, 34, 35, 36, 36, 36, 36, 36, 36, 36}, {37, 38, 39, 40, 43},
            {41, 42, 41}, {41, 42, 41}},
            {{44, 45, 46, 45}, {48, 47, 47}, {47, 48, 49, 50, 50, 50, 50, 50, 50, 50, 50}, {51, 52, 53, 54, 55},
            {56, 57, 56}, {56, 57, 56}},
            {{62, 63, 64, 63}, {65, 66, 67, 68, 69}, {68, 67, 65, 65, 65, 65, 65, 65}, {58, 59, 60, 61}, {71, 71, 70},
            {71, 71, 69, 68}, {72, 73, 72}},
            {{81, 82, 83, 82}, new byte[0], {74, 75, 76, 77, 78, 79, 80, 80, 80, 80, 80}, new byte[0], {74, 75, 76, 75},
            {74, 75, 74}}};

    /**
     * Hops that the type 4 unit stays hidden for. Callers set it before moveHero: 1 to 3 at random
     * when it idles, 2 when it leaves, and 20 in the finale.
     */
    private byte hiddenHops;

    /**
     * Hops made since the last reset. moveHero compares it with hiddenHops.
     */
    private byte hopCount;

    /**
     * Set when the type 4 unit first drops to zero health and cleared by loadLevel. Without flag 8
     * it wins the mission. It also decides the colour of the HUD loss band for that unit.
     */
    private boolean heroDowned;

    /**
     * Makes the next moveHero leave a pickup in the slot the unit leaves: state 9 under flag 8192,
     * or 10 under flag 16384.
     */
    private boolean heroRespawn;

    /**
     * When set, the final hop of the type 4 unit frees its slot instead of showing the unit.
     */
    private boolean heroLeaving;

    /**
     * Raised by checkMissionResult on a win. updateUnits consumes it and starts the leaving hops.
     */
    private boolean heroPending;

    /**
     * Frames between spawn attempts. frameCount modulo this value gates spawnRandomUnit.
     */
    private byte spawnInterval = 15;

    private byte pressedKeys;//bit flags of pressed keys: 1 left, 2 right, 4 up, 8 down, 16 fire

    /**
     * Aim and fire phase: 0 idle, 1 aim rising, 2 aimed, 3 after a hit, 4 charging weapon 3, 5
     * reloading, 6 aiming at a pickup. Drawing, damage, input and the weapon animation all branch
     * on it.
     */
    private int aimPhase;

    /**
     * Aim steps built so far, 0 to aimSteps. For weapons 0 and 2 it scales the damage.
     */
    private int aimLevel;

    /**
     * Steps needed for the aim to settle: 3 normally and 2 in mode 4.
     */
    private int aimSteps = 3;
    /**
     * Index into recoilOffsets. A shot sets it to 2 and updateWeapon lowers it by one per frame
     * down to 0, where it stays. loadLevel also sets 0.
     */
    private int recoilStep = -1;
    /**
     * Slot 0 to 4 that the cursor points at. Left and right step it, and loadLevel puts it back on
     * 2.
     */
    private int targetSlot = 2;
    /**
     * Screen position of the aim, recomputed by updateAim from the target unit and spriteBounds.
     */
    private int targetX;
    private int targetY;
    /**
     * Pixel gap between the cursor centre and the start of each arm. It shrinks as the aim builds.
     */
    private int aimSpread;
    /**
     * Length of each of the four cursor arms in pixels.
     */
    private int cursorArm = 4;
    /**
     * Charge steps weapon 3 needs for full power: 10, or 7 in mode 4.
     */
    private int maxCharge = 10;
    /**
     * True while a shot sequence is active: weapon 2 is held, weapon 3 is charging, or a shot has
     * just landed.
     */
    private boolean firing;
    /**
     * Charge built while weapon 3 is held, from 0 to maxCharge at one step per 100 ms.
     */
    private int charge;
    /**
     * Milliseconds collected toward the next charge step. The remainder carries over.
     */
    private long chargeTimer;
    /**
     * Asks the next drawWeapon for one muzzle flash. The charged release sets it because it does
     * not set recoilStep.
     */
    private boolean flashPending;
    /**
     * Pending cursor drift: 1 left, 2 right, 0 none. While it is set, updateTimers keeps stepping
     * the cursor that way until it lands on a hittable slot.
     */
    private int moveDir = 0;
    /**
     * Slots the aim sweeps through at stage start, one entry every second frame: from the centre
     * to the right end, across to the left end, and back to the centre.
     */
    private byte[] openingPath = {2, 3, 4, 3, 2, 1, 0, 1,
            2};
    /**
     * Position in openingPath. It runs a few steps past the end, which gives a short pause before
     * play.
     */
    private byte openingIndex = 0;
    /**
     * Checked before hit particles are spawned. pressFire clears it at its start.
     */
    private boolean flashing;

    /**
     * One row per weaponType. Entries 0 to 5 are the left edges of the five aim frames in the
     * weapon sheet, so entry k+1 minus entry k is the width of frame k. Entries 6 to 10 are the x
     * offset of frame k from the screen centre, and entry 11 is the height drawn above the ground
     * line. Example: weapon 0, frame 0 is 61 pixels wide, drawn 48 left of centre.
     */
    public int[][] weaponLayout = {{0, 61, 110, 158, 202, 261, -48, -37, -32, -17, -6, 50},
            {0, 45, 88, 131, 178, 238, -63, -42, -37, -14, -4, 59},
            {0, 60, 104, 138, 179, 240, -66, -41, -29, -15, -3, 63},
            {0, 67, 116, 157, 201, 264, -60, -38, -30, -15, -9, 59}};
    /**
     * Magazine size per weapon, indexed by weaponType.
     */
    public byte[] baseAmmo = {8, 2, 30, 12};
    /**
     * Indexed [aimSlot][recoilStep]; each entry is {dx, dy} added to the player unit's
     * position.
     */
    public int[][][] recoilOffsets = {{{1, -2}, {2, -5}, {3, -9}}, {{0, -2}, {1, -5}, {1, -9}}, {{0, -2}, {0, -3}, {0, -9}},
            {{0, -2}, {-1, -5}, {-1, -9}}, {{0, -2}, {-1, -5}, {-1, -9}}};
    /**
     * Rows follow unit type. Columns 0 to 3 give base damage per weapon (weaponType), and column 4
     * gives bomb damage.
     */
    private static final byte[][] attackTable = {{34, 50, 16, 100, 50}, {34, 50, 16, 100, 50}, {20, 34, 16, 100, 50},
            {20, 34, 16, 100, 50}, {6, 12, 3, 25, 10}, {100, 100, 100, 100, 100}};
    /**
     * One row per weaponType. Row 0 gives the flash x for each aimSlot, and row 1 how far above
     * the panel bottom the flash sits.
     */
    private int[][][] flashOffsets = {{{57, 82, 104, 137, 170}, {58, 59, 64, 61, 57}},
            {{44, 77, 103, 144, 173}, {70, 71, 77, 72, 67}}, {{40, 73, 103, 135, 171}, {71, 72, 78, 72, 70}},
            {{44, 72, 103, 141, 173}, {71, 73, 78, 73, 73}}};
    /**
     * Slot the weapon currently faces. advanceAim moves it one step per frame toward targetSlot,
     * so the weapon trails the cursor. It also picks the weapon frame and the flash frame.
     */
    public int aimSlot;
    /**
     * Active weapon 0 to 3. It indexes baseAmmo, weaponLayout, flashOffsets, particleParams and
     * the first four columns of attackTable.
     */
    private int weaponType;
    /**
     * Weapon used on stage 1. Pickups for itemBits 1, 2 and 4 set it, and resetProgress returns it
     * to 0.
     */
    private int pickedWeapon;
    /**
     * Step of the reload lowering animation. updateTimers counts it while aimPhase is 5.
     */
    private int reloadStep;
    /**
     * Hits landed in a row. Weapon 2's automatic fire turns heavy once three have landed. It is
     * cleared while the type 4 unit is hidden.
     */
    private int shotCount;
    /**
     * A fire press that could not shoot yet. updateWeapon retries it.
     */
    private boolean fireQueued;
    /**
     * Calls of updateWeapon since the press was queued.
     */
    private byte fireQueueTicks;
    /**
     * Bomb blast countdown, set to 5. paint draws a white panel at 4 and a black underlay at 3,
     * and shakes the scene while it is above 0. run vibrates while it is above 1.
     */
    private byte blastTicks;
    /**
     * Empty trigger pulls. While it is above 0 and ammo is 0, the HUD flashes the reload prompt.
     * It starts at 5 and each reload lowers it.
     */
    private byte dryFireCount = 5;
    /**
     * 1 while an attack is hitting the player. It blocks firing, bombs and new attacks, and shakes
     * the view and the weapon.
     */
    private int playerHit;
    /**
     * Rounds in the magazine. Only shots that hit spend one.
     */
    public byte ammo;
    /**
     * Items carried, each capped at 99 when picked up. Key 3 or star uses a repair kit, key 0 a
     * full repair, and key 1 or pound a bomb.
     */
    public byte repairKits;
    public byte fullRepairs;
    public byte bombs;
    /**
     * Saved copies: several screens restore repairKits, fullRepairs and bombs from these before a
     * stage is entered again.
     */
    public byte savedRepairKits;
    public byte savedFullRepairs;
    public byte savedBombs;
    /**
     * Player health, 0 to 500, drawn as the top HUD bar. Each stage sets its start value from
     * stageDefs column 6, which can be as low as 10.
     */
    private int health;
    /**
     * Items found on pickup stages. Bits 1, 2 and 4 are the weapons 1 to 3, and 8 and 16 are two
     * further items. stageRequirements are checked against these bits.
     */
    private byte itemBits;
    /**
     * Unlocked play modes as bits 1, 2, 4 and 8, plus bit 16, which opens replays.
     */
    private byte modeBits;
    /**
     * Mode chosen before a stage. 1 deals half again as much damage, 2 takes a third less, 4
     * shortens aiming and charging, and 8 doubles the magazine. 0 means no mode.
     */
    private byte mode;
    /**
     * Set by collecting a state 10 pickup. It stops the flag 2048 health drain.
     */
    private boolean drainStopped;
    /**
     * Fourteen flags rebuilt by refreshUnlockedItems for the item and mode grids.
     */
    private boolean[] unlockedItems;
    /**
     * Cell from 1 to 49 being chosen or played. loadLevel briefly sets it to 52, and the finale
     * borrows 12.
     */
    private byte currentStage;
    /**
     * Last cell cleared. It is saved in the record and decides where map selection resumes.
     */
    private byte lastStage;
    /**
     * Milliseconds shown in the HUD. It counts down under flag 1 and up otherwise. Reaching 0
     * under flag 1 ends the mission.
     */
    private long stageTimer;
    /**
     * Stage bits from stageDefs column 8: 1 countdown, 2 countdown end is a win, 4 waves, 8
     * downing the type 4 unit does not win, 16 narrow view, 32 a type 5 unit in slot 2 that must
     * not be shot, 64 repair kit drops, 128 pickup goal, 256 bomb drops, 512 limited reserve ammo,
     * 1024 a kit always drops, 2048 health drain, 4096 no repair items, 8192 and 16384 key item
     * drops. Example: 4099 is 4096 + 2 + 1.
     */
    private int flags;
    /**
     * Attack delay given to new units: stageDefs column 5 times 120 ms. Each key item taken cuts
     * it by a quarter.
     */
    private int defaultDelay;
    /**
     * Most units allowed at once. spawnRandomUnit needs more than 5 minus this number of free
     * slots, so occupied slots never exceed it.
     */
    private int maxActiveUnits;
    /**
     * Repair kits to collect on flag 128 stages, taken from stageDefs column 3.
     */
    private byte pickupQuota;
    /**
     * Repair kits taken this stage. Without flag 128, random kit drops stop once three have been
     * taken.
     */
    private byte pickupCount;
    /**
     * Deaths since the last kit drop under flags 64 and 128.
     */
    private byte pickupSpawnCount;
    /**
     * Under flag 512, rounds left beyond the magazine, taken from stageDefs column 7. Running out
     * of these and of ammo loses.
     */
    private byte reserveAmmo;
    /**
     * Spawns allowed in the current wave, minus one. startWave picks 3 to 6.
     */
    private byte waveSize;
    /**
     * Spawns made in the current wave.
     */
    private byte waveSpawned;
    /**
     * Limits the keycard or vaccine drop to one per stage. moveHero also sets it when the leaving
     * type 4 unit drops a keycard.
     */
    private boolean keyItemDropped;
    /**
     * Set when a state 9 or 10 pickup is collected. Stages with a key item flag need it to win.
     */
    private boolean keyItemTaken;

    /**
     * Bombs picked up this stage. A bomb drops only while this is 0.
     */
    private byte bombPickups;

    /**
     * True when the stage is retried rather than entered from the map. It hides the back soft key
     * on the intro.
     */
    private boolean restarted;
    /**
     * Spawns made this stage, compared with killQuota.
     */
    private int spawnedUnits = 0;

    /**
     * Units destroyed this stage. Reaching killQuota wins, unless a key item is still needed.
     */
    private int destroyedUnits;
    /**
     * Weapon 3 releases that hit, reset on each stage load.
     */
    private int chargedShots;
    /**
     * Static kill goal, set by loadLevel from column 3, or to 1000 on pickup-goal stages.
     */
    private static int killQuota;

    /**
     * Nine colours from green to red. The HUD health bar and the unit attack bars index it by
     * fraction.
     */
    private static final int[] healthColors = {65280, 10551040, 13827840, 16776960, 16765440, 16752640, 16737280, 16711680, 16711680};

    /**
     * Spawn positions (x, y) relative to the panel, chosen by column 1 of a buildRules entry.
     */
    private static final short[][] pointTable = {{-2, 62}, {34, 50}, {74, 38}, {117, 48}, {156, 61}, {-39, 63}, {19, 71}, {50, 55}, {81, 63}, {99, 63}, {-52, 22}, {-16, 6}, {29, 11}, {71, 6}, {111, 18}, {65, 39}, {164, 48}, {70, 35}};
    /**
     * Indexed [layout][slot][variant]. Each entry is {unit type, pointTable row, draw layer}, and
     * the layout is stageDefs column 0. Slots with two variants let spawnRandomUnit choose between
     * them. Example: layout 2, slot 0 offers type 2 at point 5 on layer 3, or type 0 at point 0 on
     * layer 3.
     */
    private static final byte[][][][] buildRules = {{{{0, 0, 3}}, {{1, 1, 1}}, {{1, 2, 0}}, {{1, 3, 2}}, {{0, 4, 4}}},
            {{{2, 5, 3}}, {{3, 6, 1}}, {{3, 7, 0}}, {{3, 8, 2}}, {{2, 9, 4}}},
            {{{2, 5, 3}, {0, 0, 3}}, {{3, 6, 1}, {1, 1, 1}}, {{3, 7, 0}, {1, 2, 0}}, {{3, 8, 2}, {1, 3, 2}},
                    {{2, 9, 4}, {0, 4, 4}}}, {{{2, 5, 2}}, {{3, 6, 0}}, {{5, 15, 4}}, {{3, 8, 1}}, {{2, 9, 3}}},
            {{{2, 5, 3}, {0, 0, 3}}, {{3, 6, 1}, {1, 1, 1}}, {{5, 15, 4}}, {{3, 8, 2}, {1, 3, 2}},
                    {{2, 9, 4}, {0, 4, 4}}}, {{{4, 10, 1}}, {{4, 11, 3}}, {{4, 12, 0}}, {{4, 13, 4}}, {{4, 14, 2}}},
            {{{4, 10, 1}, {0, 0, 3}}, {{4, 11, 3}, {1, 1, 1}}, {{4, 12, 0}, {1, 2, 0}}, {{4, 13, 4}, {1, 3, 2}},
                    {{4, 14, 2}, {0, 4, 4}}}, {{{0, 0, 3}}, {{1, 1, 1}}, {{1, 2, 0}}, {{1, 3, 2}}, {{0, 16, 4}}},
            {{{2, 5, 3}}, {{3, 6, 1}}, {{3, 7, 0}}, {{3, 8, 2}}, {{2, 9, 4}}},
            {{{0, 0, 3}}, {{1, 1, 1}}, {{5, 15, 4}}, {{1, 3, 2}}, {{0, 4, 4}}}};

    /**
     * One row per stage cell; row 0 is empty and row 52 replaces stage 1 until that cell is owned.
     * The columns are: buildRules layout, background number, weaponType, kill or pickup quota,
     * maxActiveUnits, attack delay in 120 ms units, starting health, timer in ms or reserve ammo
     * under flag 512, and flag bits.
     */
    private static final int[][] stageDefs = {new int[0], {0, 1, 0, 8, 3, 30, 500, 0, 4},
            {0, 1, 0, 5, 2, 30, 500, 45000, 1}, {1, 2, 1, 1000, 3, 25, 500, 60000, 7},
            {1, 2, 2, 10, 3, 30, 500, 0, 260}, {1, 2, 0, 1000, 2, 30, 10, 30000, 4099},
            {1, 2, 0, 5, 3, 28, 500, 60000, 257}, {1, 4, 1, 4, 3, 26, 500, 0, 196},
            {0, 4, 2, 1000, 3, 25, 500, 90000, 259}, {1, 1, 3, 8, 3, 25, 500, 0, 4},
            {2, 4, 0, 3, 3, 26, 500, 0, 196}, {3, 4, 0, 6, 4, 26, 500, 0, 292}, {5, 2, 1, 1, 1, 17, 500, 0, 0},
            {1, 4, 1, 7, 2, 28, 500, 0, 16}, {4, 2, 2, 10, 4, 25, 500, 60000, 35},
            {3, 3, 1, 1000, 4, 25, 500, 60000, 35}, {0, 1, 3, 6, 3, 28, 500, 6, 512},
            {5, 2, 0, 1, 1, 21, 500, 0, 256}, {0, 1, 0, 6, 3, 25, 500, 20, 772},
            {4, 1, 1, 15, 4, 25, 250, 0, 32}, {5, 2, 2, 1, 1, 17, 500, 0, 0},
            {6, 2, 2, 1000, 3, 34, 500, 0, 0}, {5, 2, 0, 1, 1, 19, 500, 0, 16},
            {9, 4, 0, 15, 3, 25, 500, 0, 308}, {9, 1, 3, 8, 3, 19, 500, 8, 544}, {2, 1, 3, 8, 3, 19, 500, 8, 516},
            {0, 4, 0, 1000, 3, 25, 500, 45000, 7171}, {6, 1, 0, 1000, 3, 23, 500, 60000, 259},
            {6, 1, 1, 1000, 3, 25, 500, 0, 0}, {2, 2, 0, 16, 3, 23, 500, 0, 260}, {2, 4, 2, 5, 3, 23, 500, 0, 196},
            {4, 1, 2, 8, 3, 28, 166, 0, 48}, {7, 3, 3, 4, 3, 25, 500, 0, 192}, {1, 2, 2, 5, 3, 25, 500, 50000, 1},
            {7, 3, 0, 8, 3, 21, 500, 24, 772}, {5, 3, 3, 1, 1, 20, 500, 0, 16}, {5, 3, 0, 1, 1, 16, 500, 0, 0},
            {0, 4, 0, 16, 3, 24, 500, 0, 8204}, {0, 4, 0, 10, 3, 27, 500, 90000, 23563},
            {2, 2, 1, 1000, 3, 22, 500, 90000, 15}, {1, 4, 1, 16, 3, 22, 500, 0, 8204},
            {5, 2, 2, 1, 1, 17, 500, 0, 8200}, {0, 4, 2, 1000, 3, 32, 500, 60000, 7179},
            {2, 2, 2, 14, 3, 28, 500, 0, 8204}, {2, 4, 0, 1000, 4, 30, 25, 60000, 4111},
            {8, 3, 3, 18, 3, 21, 25, 0, 12300}, {2, 2, 2, 8, 3, 32, 500, 0, 23560}, {5, 1, 3, 1, 1, 32, 500, 0, 8200},
            {7, 3, 0, 20, 4, 27, 500, 0, 8204}, {6, 1, 0, 1000, 3, 28, 500, 100000, 8201},
            {7, 4, 1, 18, 4, 32, 500, 0, 23816}, {5, 2, 2, 2, 2, 22, 500, 0, 8}, {0, 1, 3, 3, 1, 30, 500, 0, 0}};
    /**
     * For each cell, the itemBits that must all be owned before markStageCleared can open it. 0
     * means open to all. Example: 31 needs all five item bits.
     */
    private static final byte[] stageRequirements = {0, 0, 0, 1, 2, 0, 0, 1, 2, 4, 0, 0, 1, 9, 2, 17, 4, 0, 0, 1, 2, 2, 8, 8, 4,
            20, 0, 0, 1, 1, 2, 10, 20, 2, 16, 12, 16, 0, 0, 1, 1, 2, 2, 2, 2, 20, 2, 4, 16, 31};
    // maps a pickup stage (from 37 on) to the kind of item it holds
    private static final byte[] pickupKinds = {0, 0, 1, 1, 2, 3, 4, 9, 8, 7, 5, 6, 10};

    /**
     * Icon shown on the reward screen, set by showPickupMessage.
     */
    private int rewardIcon;
    /**
     * Up to three cells offered on the map, with -1 for an unused entry. markStageCleared fills it
     * with the three successors of the cleared cell.
     */
    private byte[] nextStages = new byte[3];
    /**
     * Marks which nextStages entries the last clear opened, so the result screen can list them.
     */
    private boolean[] newlyOpened = new boolean[3];
    /**
     * Status per cell: 0 closed, 1 open, 3 owned. It is saved as the tail of the progress record,
     * and drawGrid uses it to pick the map tile.
     */
    private byte[] stageStatus;
    /**
     * Scroll position of a stage card's name. setState and stage changes set it to -20, which
     * delays the scroll.
     */
    private int panelScroll;

    /**
     * Packed 0xRRGGBB colours.
     * Indexed by the info panel type, 0..3.
     */
    private int[] bannerColors = new int[]{
            3156032,
            4471941,
            16711680,
            15127912,
    };

    /**
     * Owned cells out of 51, as a whole percentage.
     */
    private byte progressPercent;
    /**
     * True when the stage was picked on the replay grid. Progress is then neither recorded nor
     * saved.
     */
    private boolean isReplay;
    /**
     * Base names of the three font strips. /res/<name>.png holds the glyphs and /res/<name>.bmf
     * their metrics. Fonts 1 and 2 work as a pair: punctuation asked of font 1 is drawn from font
     * 2.
     */
    private static final String[] fontNames = new String[]{
            "title_font", "small", "small_sp",
    };

    /**
     * Six images: the base strips 0 to 2, then tinted copies 3 to 5, which drawText reaches by
     * adding a tintOffset of 3.
     */
    public Image[] fontImages;
    /**
     * Characters each font covers, in strip order. indexOf on this string gives the glyph index.
     */
    public String[] fontChars;
    public Boolean[] fontFlags;
    /**
     * Glyph widths per font, read from the .bmf file.
     */
    public byte[][] glyphWidths;
    /**
     * X of each glyph in its strip: the running sum of the widths before it.
     */
    public short[][] glyphOffsets;

    /**
     * Highlighted menu entry, 0 to menuSize - 1. Up and down wrap around.
     */
    private byte menuIndex;
    /**
     * Number of entries on the current menu. handleKeys wraps menuIndex within it.
     */
    private byte menuSize;
    /**
     * While set, setState leaves previousState alone and paint skips its blanking.
     */
    private boolean browsingItems;
    /**
     * Grid cursor, bounded by columnCount and rowCount, which drawItemScreens and runModeSelect
     * set.
     */
    private byte columnIndex;
    private byte columnCount;
    private byte rowIndex;
    private byte rowCount;
    /**
     * Page of the current text box. handleKeys moves it without limits and drawMenuList clamps it.
     */
    private byte scrollPage;
    /**
     * Frames since the last setState. List screens ignore fire until it exceeds 2.
     */
    private int frameCounter = 0;
    /**
     * Step of the 15-colour pulse used by drawFlashingBar.
     */
    private byte colorIndex;
    public int[][] warpRegions = {{10, 12, 66, 111, 156}, {38, 85, 68, 43, 68}, {0, 38, 123, 191, 234}};
    /**
     * Frame of the title sweep. drawTitleMenu bounces it between 5 and -11.
     */
    public int warpFrame = 0;
    public boolean warpForward = true;
    /**
     * Millisecond counter shared by the loading waits, the intro reveal and the win delay. Each
     * user sets it to 0 before counting.
     */
    private int waitMillis;
    /**
     * Left and right soft key captions drawn by drawSoftKeys. updateScreenSize creates the array,
     * so it must run before any setSoftKey.
     */
    private String[] softKeyLabels;
    /**
     * 139 strings read from all.txt for the chosen language.
     */
    public String[] strings;
    /**
     * Index of the text block, 0 to 4, chosen in state 35 and kept in both stores.
     */
    public byte language = 0;
    public String[] helpText;
    public String[] aboutText;
    /**
     * Stage names from names.txt, indexed by cell number.
     */
    public String[] stageNames;
    /**
     * Single caption shown under the loading bar, from boot.txt.
     */
    public String[] bootStrings;
    /**
     * Five language names, read in capitals from the head of all.txt.
     */
    public String[] languageNames;
    /**
     * Label per unit type, from strings 121 to 124. Types 0 and 1 share one label, as do types 2
     * and 3.
     */
    private String[] unitNames;
    // Simple sound helper used to play effects
    private SoundManager soundPlayer;
    /**
     * Shake offset for the scene and the weapon. paint, advanceAim and updateUnits set it, and the
     * end of an attack sets it back to 0.
     */
    private int jitterX = 0;
    private int jitterY = 0;
    /**
     * Frames left of the red border pulse after damage. takeDamage sets 5 and tickHurtTimer counts
     * down.
     */
    private int hurtTimer;
    /**
     * Red levels of the border pulse, indexed by hurtTimer.
     */
    private static final short[] flashAlpha = new short[]{0x40, 0xA4, 0xFF, 0xA4, 0x40};
    /**
     * CRC-32 lookup table used to re-checksum patched PNG chunks. updateCrc fills it on first use.
     */
    public long[] crcTable = new long[256];
    public boolean crcReady = false;
    /**
     * Cleared together with wipeProgress on each stage load.
     */
    private boolean[] flags2 = new boolean[33];
    /**
     * Progress of the closing wipe drawn in state 9.
     */
    private int wipeProgress = 0;
    /**
     * Raw code of the latest key press. handleKeys consumes it once per frame and sets it to 0, so
     * only the last press before a frame counts.
     */
    private int pressedKey;
    /**
     * Raw code of the latest key release, consumed by processReleasedKey.
     */
    private int releasedKey;
    /**
     * Gate for idle units starting an attack.
     */
    private boolean attacksEnabled = true;
    /**
     * Scratch counter reused by spawnRandomUnit, moveHero and drawWipeTransition. Its value means
     * nothing between calls.
     */
    public int scratchCount;
    /**
     * Finale flag. moveHero then steers the type 4 unit to slot 2 and shows it in attack state 3.
     */
    private boolean endingScene;
    /**
     * Set once the finale unit has surfaced. Confirm is ignored until then.
     */
    private boolean endingReady;
    /**
     * Characters of the intro text shown so far.
     */
    public int revealedChars;
    /**
     * Frames until the next intro character appears, 0 to 3 at random.
     */
    public int revealPause = 0;
    private byte weaponDrop;
    /**
     * True between the reload key and the refill.
     */
    private boolean reloading;
    /**
     * updateWeapon calls since the reload started.
     */
    private byte reloadTicks;
    // per weapon: {particle life, particle speed range, speed decay percent}
    private short[][] particleParams = {{9, 300, 60}, {5, 500, 70}, {9, 750, 50}, {18, 600, 35}};
    private Vector particles; // particles, each an int[11]

    /**
     * Scratch array for wrapText, replaced with 32 fresh entries on each call.
     */
    private static String[] wrapBuffer;

    // When true, any stage can be replayed from the unlock screen
    public boolean cheatEnabled = false;

    /**
     * setState(25) starts the loading sequence with the logo, and records screenState 0 as
     * previousState.
     */
    public MissionCanvas(MissionsMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        setState((byte) 25);
    }

    /**
     * Also allocates the two soft key slots that setSoftKey writes. Calling it again clears both
     * captions.
     */
    public final void updateScreenSize() {
        softKeyLabels = new String[2];
        screenHeight = getHeight();
        screenWidth = getWidth();
    }

    /**
     * Each call performs the one loading step selected by subState. Values outside 1 to 8 load
     * nothing. saveLanguage runs after every step that completes, but not after a step that
     * throws.
     */
    private void loadResources() {
        try {
            switch (this.subState) {
                case 1:
                    // The panel is a 180-pixel band centred by baseY. Example: a 320-pixel screen
                    // gives (320 - 180) / 2 = 70.
                    panelHeight = 180;
                    baseY = (screenHeight - panelHeight) / 2;
                    // Five unit slots of twelve ints each, with the layout described at the units
                    // field. Every loop over units relies on there being five.
                    units = new int[5][12];
                    unlockedItems = new boolean[14];
                    redParticles = false;
                    // One Random, shared through the static randomInt by all spawning, hopping,
                    // shaking and particles.
                    random = new Random();
                    initParticles();
                    break;
                case 2:

                    // Each case loads only a few images, so that one frame's work stays small. The
                    // loading bar grows 15 pixels per step.
                    titleImage = Image.createImage("/res/title.png");
                    titleWarpImage = Image.createImage("/res/title_warp.png");
                    cursorImage = Image.createImage("/res/tch.png");
                    mapImage = Image.createImage("/res/map.png");
                    jillImage = Image.createImage("/res/jill.png");
                    iconsImage = Image.createImage("/res/icons.png");
                    bdgImage = Image.createImage("/res/bdg.png");
                    muzzleFlashImage = Image.createImage("/res/mf.png");
                    break;
                case 3:
                    weaponImages = new Image[4];
                    weaponImages[0] = Image.createImage("/res/w1.png");
                    weaponImages[1] = Image.createImage("/res/w2.png");
                    weaponImages[2] = Image.createImage("/res/w3.png");
                    weaponImages[3] = Image.createImage("/res/w4.png");

                    break;
                case 4:
                    System.gc();

                    enemyImages = new Image[6];
                    enemyImages[0] = Image.createImage("/res/elz.png");
                    enemyImages[1] = Image.createImage("/res/esz.png");
                    enemyImages[2] = Image.createImage("/res/elh.png");
                    break;
                case 5:
                    enemyImages[3] = Image.createImage("/res/esh.png");
                    enemyImages[4] = Image.createImage("/res/en.png");
                    enemyImages[5] = Image.createImage("/res/civ.png");
                    break;
                case 6:
                    System.gc();
                    // all.txt and names.txt both start with five entries, the language names,
                    // before their per-language blocks.
                    this.strings = new String[139];
                    loadTextLines(this.strings, "all.txt", 5, 139);
                    this.stageNames = new String[52];
                    loadTextLines(this.stageNames, "names.txt", 5, 52);
                    buildHelpText();
                    buildAboutText();
                    this.unitNames = new String[6];
                    // unitNames is built after strings because it copies entries from it.
                    this.unitNames[0] = this.strings[121];
                    this.unitNames[1] = this.strings[121];
                    this.unitNames[2] = this.strings[122];
                    this.unitNames[3] = this.strings[122];
                    this.unitNames[4] = this.strings[123];
                    this.unitNames[5] = this.strings[124];
                    break;
                case 7:
                    System.gc();
                    soundPlayer = new SoundManager(this);
                    break;
                case 8:
                    // setState sets subState to 0. It is then set to -1 so that the subState++ in
                    // run lands state 3 on 0, its set-up step.
                    setState((byte) 3);
                    subState = -1;

                    break;
            }
            saveLanguage(language);
            return;
        } catch (Exception e) {
            // After this decrement, run adds one back, so the step that failed runs again on the
            // next frame.
            System.gc();
            subState--; // step back one loading step
            return;
        }

    }

    // clear all entries, then set entry 1
    private void resetStageStatus() {
        // stageStatus must already hold at least 52 entries. A null or shorter array makes this loop
        // throw.
        for (int i = 0; i < 52; i++) {
            stageStatus[i] = 0;
        }
        // Cell 1 starts open, the only playable cell on a fresh start.
        stageStatus[1] = 1;
    }

    // Builds the help page lines from the loaded strings.
    private void buildHelpText() {
        // Twenty-two lines: headings from strings 76, 79, 82, 85, 88 and 90, each followed by one
        // or two body lines and a blank spacer. The body lines carry the [alt] prefix, which
        // drawMenuList removes before drawing them in tint 3.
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
        // Name and version come from the application descriptor. Strings 136 to 138 supply the
        // version label and two further lines.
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
            // A queued state replaces screenState without resetting subState, so the new state
            // carries on at the current step.
            if (nextState != 0) {
                screenState = nextState;
                nextState = 0;
            }
            handleKeys();
            processReleasedKey();
            lastTickTime = frameStartTime;
            frameStartTime = System.currentTimeMillis();
            frameCount++;
            frameCounter++;
            // Milliseconds since the previous frame's start, including that frame's sleep.
            // Handlers add it to waitMillis to time their waits.
            frameDelta = (int) (frameStartTime - lastTickTime);

            switch (screenState) {
                case 2:
                    runProgressMenu();
                    break;
                case 3:
                    runMainMenu();
                    break;
                case 4:
                    runMapSelect();
                    break;
                case 28:
                    // waitMillis adds up milliseconds. Once past 1400 ms the state changes and that
                    // frame skips the game update. Retries go to state 8; otherwise stages 37 to
                    // 48 go to the end screen (29) and all others to state 8.
                    if ((waitMillis += frameDelta) > 1400) {
                        if (isReplay) {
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
                    if (vibrationOn && (playerHit == 1 || blastTicks > 1)) {
                        try {
                            Display.getDisplay(midlet).vibrate(34);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 7:
                    runGameOver();
                    break;
                case 8:
                    runResult();
                    break;
                case 10:
                    runPauseMenu();
                    break;
                case 11:
                case 12:
                case 13:
                    runItemScreens();
                    break;
                case 14:
                    runOptionsMenu();
                    break;
                case 15:
                    runHelpScreen();
                    break;
                case 16:
                case 17:
                    runSettingScreen();
                    break;
                case 18:
                    runAboutScreen();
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
                    runModeSelect();
                    break;
                case 21:
                    runStageIntro();
                    break;
                case 25:
                case 26:
                    // States 25 and 26 share one handler, which tells them apart by screenState.
                    stepLoading(frameDelta);
                    break;
                case 27:
                    // One loading step per frame. loadResources handles steps 1 to 8, and step 8
                    // hands over to state 3.
                    loadResources();
                    subState++;
                    break;
                case 29:
                    runRewardScreen();
                    break;
                case 30:
                    runEndScreen();
                    break;
                case 31:
                    runReplaySelect();
                    break;
                case 34:
                    runFinale();
                    break;
                case 35:
                    runLanguageMenu();
                    break;
                case 36:
                    runPortalLink();
                    break;
                default:
                    break;
            }

            // Render and pump UI events
            repaint();
            // Makes paint finish before the sound and the sleep run.
            this.serviceRepaints();
            Thread.sleep(1L);

            if (soundPlayer != null) {
                soundPlayer.run();
            }

            // Pad the frame to about 100 ms; state 27 only waits the minimum
            frameEndTime = System.currentTimeMillis();
            if (screenState == 27) {
                sleepTime = 3L;
            } else {
                // Example: a frame that took 30 ms sleeps 70. One that took 98 ms gets 2, which
                // the floor below raises to 3.
                sleepTime = 100L - (frameEndTime - frameStartTime);
            }

            try {
                if (sleepTime >= 3L) {
                    Thread.sleep(sleepTime);
                } else {
                    Thread.sleep(3L);
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        } catch (Exception e) {
            // An exception drops the rest of its frame
        } finally {
            // Reschedule the next frame
            Display.getDisplay(midlet).callSerially(this);
        }
    }

    // States 25 and 26: load (or release) resources, then wait before moving on (25) or exiting (26).
    private void stepLoading(int dt) {
        switch (subState) {
            case 0:       // Set-up
                if (screenState == 25) {
                    try {
                        // A missing logo leaves logoImage null.
                        logoImage = Image.createImage("/res/logo.png");
                    } catch (IOException e) {
                    }
                    loadFonts();
                    subState = 1;
                    // Leaves the switch, so sub-state 1 runs on the next frame and calls
                    // loadFonts again.
                    break;
                } else {
                    // State 26 clears the captions and frees the stage images before loading its
                    // own image.
                    setSoftKey(0, "");
                    setSoftKey(1, "");
                    backgroundImage = null;
                    for (int i = 0; i < 6; i++) {
                        enemyImages[i] = null;
                    }
                    System.gc();
                    if (addImage == null) {
                        try {
                            addImage = Image.createImage("/res/add.png");
                        } catch (Exception e) {
                        }
                    }
                    // Skips sub-state 1, which only does work for state 25.
                    subState = 2;
                    return;
                }
            case 1:
                if (screenState == 25) {
                    loadFonts();
                    loadLanguageNames();
                    // Allocated before loadProgress, which reads the saved bytes into it.
                    stageStatus = new byte[52];
                    // With no saved progress, play starts fresh at stage 1 with range {1, -1, -1},
                    // cleared flags and the default hintLevel and hintsLeft.
                    if (!loadProgress()) {
                        nextStages[0] = 1;
                        nextStages[1] = -1;
                        nextStages[2] = -1;
                        currentStage = 1;
                        resetStageStatus();
                        hintLevel = 1;
                        hintsLeft = 2;
                    } else if (lastStage == 0) {
                        nextStages[0] = 1;
                        nextStages[1] = -1;
                        nextStages[2] = -1;
                        currentStage = 1;
                    } else if (lastStage > 36) {
                        nextStages[0] = 1;
                        nextStages[1] = -1;
                        nextStages[2] = -1;
                        currentStage = 1;
                    } else {
                        markStageCleared(lastStage);
                    }
                }
                subState = 2;
                return;
            case 2:
                waitMillis += dt;
                // The closing screen waits 2.5 s before the MIDlet exits. drawIntroScreen holds
                // waitMillis at 0 during its reveal, so the wait starts when the image shows.
                if (screenState == 26) {
                    if (waitMillis >= 2500) {
                        waitMillis = 0;
                        midlet.exit();
                    }
                } else if (waitMillis >= 1800) {
                    waitMillis = 0;
                    logoImage = null;
                    setState((byte) 35);
                }
                return;
            default:
                return;
        }
    }

    // The screen handlers below share one scheme: sub-state 0 sets the screen up, 2 waits,
    // 10/21 act on the current choice and 20 goes back.
    private void runLanguageMenu() {
        switch (subState) {
            case 0:       // Set-up
                setSoftKey(0, "");
                setSoftKey(1, "");
                menuSize = 5;
                subState = 2;
                // The loaded value, cut to a byte, becomes the preselected choice. Confirming
                // copies it to language.
                menuIndex = (byte) loadLanguage();
                return;
            case 2:
                return;
            case 10:
                // From here on, language picks the text block for every loadTextLines and
                // readStoryPage call.
                language = menuIndex;
                bootStrings = new String[1];
                // boot.txt supplies only the caption under the loading bar.
                loadTextLines(bootStrings, "boot.txt", 5, 1);
                // State 27 runs loadResources, which also writes the chosen language back through
                // saveLanguage.
                setState((byte) 27);
                return;
            case 20:
                // Neither soft key leaves this menu.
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
                setSoftKey(0, strings[0]);
                setSoftKey(1, strings[3]);
                // Counts any owned cell. With progress, the continue entry (index 2, strings 8) is
                // shown and preselected.
                hasProgress = hasClearedStage();
                if (hasProgress) {
                    menuSize = 3;
                    menuIndex = 2;
                } else {
                    menuSize = 2;
                    menuIndex = 0;
                }
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                if (menuIndex == 3) {
                    return;
                }
                // Entry 2 continues to the progress menu.
                if (menuIndex == 2) {
                    menuIndex = 0;
                    setState((byte) 2);
                    return;
                } else if (menuIndex == 0) {
                    if (!hasProgress) {
                        setState((byte) 2);
                        return;
                    }
                    setState((byte) 32);
                    return;
                } else if (menuIndex == 1) {
                    // Entry 1 opens the options menu.
                    menuIndex = 0;
                    setState((byte) 14);
                    return;
                } else {
                    return;
                }
            case 20:
                // Back asks whether to quit, through confirmation 24, whose yes enters state 26
                // and exits.
                setState((byte) 24);
                return;
            default:
                return;
        }
    }

    /**
     * Set-up leaves menuIndex alone, so the caller's value picks the highlighted entry. Map select
     * sets 0, grid back sets 1 and unlock back sets 2, matching the three choices below.
     */
    private void runProgressMenu() {
        switch (subState) {
            case 0:       // Set-up
                setSoftKey(0, strings[1]);
                setSoftKey(1, strings[3]);
                // menuSize matches the number of choices handled below, here 3.
                menuSize = 3;
                countClearedStages();
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                if (menuIndex == 0) {
                    // Choices are map select (4), the item browser (11) and replay select (31).
                    setState((byte) 4);
                    return;
                } else if (menuIndex == 1) {
                    setState((byte) 11);
                    return;
                } else if (menuIndex == 2) {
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
                setSoftKey(0, strings[1]);
                setSoftKey(1, strings[3]);
                menuSize = 5;
                menuIndex = 0;
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                // Entries open volume (16), vibration (17), help (15), about (18) and the reset
                // confirmation (19).
                if (menuIndex == 0) {
                    setState((byte) 16);
                    return;
                } else if (menuIndex == 1) {
                    setState((byte) 17);
                    return;
                } else if (menuIndex == 2) {
                    setState((byte) 15);
                    return;
                } else if (menuIndex == 3) {
                    setState((byte) 18);
                    return;
                } else if (menuIndex == 4) {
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

    private void runHelpScreen() {
        switch (subState) {
            case 0:       // Set-up
                setSoftKey(0, strings[1]);
                setSoftKey(1, "");
                // Confirm does nothing here. handleKeys scrolls the pages, and back returns to
                // whichever menu opened help.
                menuSize = 1;
                scrollPage = 0;
                subState = 2;
                return;
            case 2:
                return;
            case 10:
                return;
            case 20:
                setState(previousState);
                return;
            default:
                return;
        }
    }

    private void runSettingScreen() {
        switch (subState) {
            case 0:       // Set-up
                setSoftKey(0, strings[1]);
                setSoftKey(1, "");
                menuSize = 1;
                // A sound is queued on entry to either setting screen.
                soundPlayer.addSound((byte) 61, (byte) 0);
                subState = 2;
                return;
            case 2:
                return;
            case 10:
                // In state 16, confirm plays effect 11 unless volume is 0. In state 17 it
                // vibrates for 100 ms when vibrationOn is set.
                if (screenState == 16) {
                    if (volume != 0) {
                        soundPlayer.addSound((byte) 11, (byte) 0);
                    }
                } else if (vibrationOn) {
                    try {
                        Display.getDisplay(midlet).vibrate(100);
                    } catch (Exception e) {
                    }
                }
                subState = 2;
                return;
            case 20:
                // Volume and vibration are part of the progress record, so leaving saves it.
                saveProgress();
                setState(previousState);
                return;
            default:
                return;
        }
    }

    private void runAboutScreen() {
        switch (subState) {
            case 0:       // Set-up
                setSoftKey(0, strings[1]);
                setSoftKey(1, "");
                // Only back does anything here. The other sub-states fall to default.
                menuSize = 1;
                subState = 2;
                return;
            case 20:
                setState(previousState);
                return;
            default:
                return;
        }
    }

    // Yes/No dialog shared by several confirmations.
    private void runConfirmMenu() {
        switch (subState) {
            case 0:       // Set-up
                setSoftKey(0, strings[1]);
                setSoftKey(1, strings[3]);
                menuSize = 2;
                // The reset confirmation opens on entry 1, which cancels. Every other confirmation
                // opens on entry 0, which acts.
                if (screenState == 19) {
                    menuIndex = 1;
                } else {
                    menuIndex = 0;
                }
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                if (menuIndex == 0) {
                    // Yes on 22 retries the stage, 23 returns to the main menu, 24 quits, 19 wipes
                    // progress, and 32 starts a new game.
                    if (screenState == 22) {
                        if (!isReplay) {
                            restarted = true;
                        }
                        // Yes on state 22 restores repairKits, fullRepairs and bombs from their saved
                        // copies before the intro.
                        repairKits = savedRepairKits;
                        fullRepairs = savedFullRepairs;
                        bombs = savedBombs;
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
                        // A new game moves the map choices back to cell 1 but keeps stageStatus as
                        // it is.
                        menuIndex = 0;
                        lastStage = 0;
                        currentStage = 1;
                        nextStages[0] = 1;
                        nextStages[1] = -1;
                        nextStages[2] = -1;
                        setState((byte) 2);
                        return;
                    } else {
                        return;
                    }
                }
                // No returns to the state that opened the dialog.
                setState(previousState);
                return;
            case 20:
                setState(previousState);
                return;
            default:
                return;
        }
    }

    // States 11-13: group list, stage list within a group, and the chosen stage's page.
    private void runItemScreens() {
        switch (screenState) {
            case 11:
                switch (subState) {
                    case 0:
                        setSoftKey(0, strings[1]);
                        setSoftKey(1, strings[3]);
                        menuSize = 3;
                        menuIndex = 0;
                        // browsingItems stays true while the group list is shown and is cleared when
                        // the list is left.
                        browsingItems = true;
                        refreshUnlockedItems();
                        subState = 2;
                        return;
                    case 2:
                        return;
                    case 10:
                    case 21:
                        // The stage list opens on its first cell, the icon that leads back to the
                        // tabs.
                        columnIndex = 0;
                        rowIndex = 0;
                        setState((byte) 12);
                        return;
                    case 20:
                        browsingItems = false;
                        // Coming back from the progress menu re-highlights that menu's items entry
                        // (1).
                        if (previousState == 2) {
                            menuIndex = 1;
                        }
                        setState(previousState);
                        return;
                    default:
                        return;
                }
            case 12:
                switch (subState) {
                    case 0:
                        setSoftKey(0, strings[1]);
                        setSoftKey(1, strings[3]);
                        subState = 2;
                        return;
                    case 2:
                        return;
                    case 10:
                    case 21:
                        if (columnIndex == 0 && rowIndex == 0) {
                            setState((byte) 11);
                            return;
                        }
                        // stageBase is the tab's first unlockedItems index, as in drawItemScreens:
                        // 0, 4 or 7. Example: tab 2, column 2, row 1 gives 7 + (2 - 1 + 1 * 4) =
                        // 12.
                        int stageBase = 0;
                        if (menuIndex == 1) {
                            stageBase = 4;
                        } else if (menuIndex == 2) {
                            stageBase = 7;
                        }
                        int stageIdx = stageBase + (columnIndex - 1 + rowIndex * columnCount);
                        // unlockedItems must cover the highest index that the row and column
                        // counts can reach.
                        if (unlockedItems[stageIdx]) {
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
                        setSoftKey(0, strings[1]);
                        setSoftKey(1, "");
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
                setSoftKey(0, strings[1]);
                setSoftKey(1, strings[3]);
                // The stage is clamped to 1 to 49 before firstOpenStage's result replaces it.
                if (currentStage < 1) {
                    currentStage = 1;
                } else if (currentStage > 49) {
                    currentStage = 49;
                }
                currentStage = firstOpenStage();
                // Wrap the selection around the selectable range
                if (currentStage < nextStages[0] && nextStages[2] != -1) {
                    currentStage = nextStages[2];
                } else if (currentStage > nextStages[2] && nextStages[0] != -1) {
                    currentStage = nextStages[0];
                }
                subState = 2;
                return;
            case 2:
                // Applied every frame because handleKeys steps currentStage by one without knowing
                // the range. Example: with choices {2, 3, 4}, going above 4 wraps to 2 and going
                // below 2 wraps to 4.
                if (currentStage < nextStages[0] && nextStages[2] != -1) {
                    currentStage = nextStages[2];
                    return;
                } else if (currentStage > nextStages[2] && nextStages[0] != -1) {
                    currentStage = nextStages[0];
                    return;
                } else {
                    return;
                }
            case 10:
            case 21:
                // Only open (1) or owned (3) cells can be played. Anything else keeps the list
                // open.
                if (stageStatus[currentStage] != 1 && stageStatus[currentStage] != 3) {
                    subState = 2;
                    return;
                }
                // A map pick is a fresh attempt: neither a replay nor a retry.
                isReplay = false;
                restarted = false;
                setState((byte) 21);
                return;
            case 20:
                menuIndex = 0;
                setState((byte) 2);
                return;
            default:
                return;
        }
    }

    private void runReplaySelect() {
        switch (subState) {
            case 0:       // Set-up
                setSoftKey(0, strings[1]);
                setSoftKey(1, strings[3]);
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
                // Replays need mode bit 16 and an owned cell, unless cheatEnabled is set.
                if ((hasModeBit((byte) 16) && stageStatus[currentStage] == 3) || cheatEnabled) {
                    isReplay = true;
                    restarted = false;
                    setState((byte) 21);
                    return;
                }
                subState = 2;  // stage still locked
                return;
            case 20:
                // Back re-highlights the replay entry (2) of the progress menu.
                menuIndex = 2;
                setState((byte) 2);
                return;
            default:
                return;
        }
    }

    private void runModeSelect() {
        switch (subState) {
            case 0:       // Set-up
                setSoftKey(0, strings[1]);
                setSoftKey(1, strings[3]);
                // With modeBits set, the player first picks one of five columns. mode values 1,
                // 2, 4 and 8 select columns 1 to 4; any other value leaves columnIndex as it was.
                if (modeBits != 0) {
                    menuSize = 1;
                    columnCount = 5;
                    if (mode == 1) {
                        columnIndex = 1;
                    }
                    if (mode == 2) {
                        columnIndex = 2;
                    }
                    if (mode == 4) {
                        columnIndex = 3;
                    }
                    if (mode == 8) {
                        columnIndex = 4;
                    }
                    rowIndex = 0;
                } else {
                    // Without modeBits the column step is skipped: mode becomes 0 and the
                    // second step (33) starts at once.
                    columnIndex = 0;
                    mode = 0;
                    // screenState is switched directly instead of through setState, so subState
                    // and previousState are kept.
                    screenState = 33;
                    setSoftKey(1, strings[2]);
                    subState = 2;
                }
                refreshUnlockedItems();
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                // The confirm sound id is weaponType, cut to a byte.
                soundPlayer.addSound((byte) weaponType, (byte) 0);
                if (screenState == 20) {
                    // A column counts only when its mode bit is unlocked, and column 0 always
                    // means no mode. A valid pick moves to the second step (33); a locked column
                    // leaves the screen as it was.
                    boolean selected = false;
                    if (columnIndex == 0) {
                        mode = 0;
                        selected = true;
                    } else if (columnIndex == 1 && hasModeBit((byte) 1)) {
                        mode = 1;
                        selected = true;
                    } else if (columnIndex == 2 && hasModeBit((byte) 2)) {
                        mode = 2;
                        selected = true;
                    } else if (columnIndex == 3 && hasModeBit((byte) 4)) {
                        mode = 4;
                        selected = true;
                    } else if (columnIndex == 4 && hasModeBit((byte) 8)) {
                        mode = 8;
                        selected = true;
                    }
                    if (selected) {
                        screenState = 33;
                        setSoftKey(1, strings[2]);
                    }
                    subState = 2;
                    return;
                }
                // In state 33, confirm starts play.
                setState((byte) 6);
                return;
            case 20:
                // Back from the first step, or when there is no first step, returns to the intro.
                // Back from 33 returns to the column step.
                if (modeBits == 0 || screenState == 20) {
                    setState((byte) 21);
                    return;
                }
                screenState = 20;
                setSoftKey(1, strings[3]);
                subState = 2;
                return;
            default:
                return;
        }
    }

    private void runStageIntro() {
        switch (subState) {
            case 0:       // Set-up
                // The back soft key is blank whenever back would do nothing: on a retry, on pickup
                // cells above 36 outside replays, and from cell 50 on.
                if (currentStage >= 50 || ((restarted || currentStage > 36) && !isReplay)) {
                    setSoftKey(0, "");
                } else {
                    setSoftKey(0, strings[1]);
                }
                // Builds the story page in wrappedLines, which drawStageIntro shows.
                showStoryPage(currentStage);
                setSoftKey(1, strings[5]);
                scrollPage = 0;
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                // Confirm moves on to mode selection (20), which skips its first step when no mode
                // is unlocked.
                setState((byte) 20);
                return;
            case 20:
                if (currentStage < 50) {
                    // Back from a replay returns to the replay grid, and from a normal entry to
                    // the map.
                    if (isReplay) {
                        setState((byte) 31);
                        return;
                    } else if (restarted || currentStage >= 37) {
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

    private void runResult() {
        switch (subState) {
            case 0:       // Set-up
                // A single entry, continue, for replays and pickup cells. Other results also offer
                // a retry.
                if (isReplay || currentStage > 36) {
                    menuSize = 1;
                } else {
                    menuSize = 2;
                }
                menuIndex = 0;
                setSoftKey(0, "");
                setSoftKey(1, strings[3]);
                // A sound is queued as the result appears.
                soundPlayer.addSound((byte) 13, (byte) 0);
                if (!isReplay) {
                    // With flag 4096, repairKits is restored and savedFullRepairs is added to fullRepairs instead
                    // of replacing it.
                    if (hasFlag(4096)) {
                        repairKits = savedRepairKits;
                        fullRepairs = (byte) (fullRepairs + savedFullRepairs);
                    }
                    // Stages above 36 are marked type 3 and recorded in lastStage, while earlier
                    // stages go through markStageCleared. Progress is saved only outside replays.
                    if (currentStage > 36) {
                        stageStatus[currentStage] = 3;
                        lastStage = currentStage;
                        countClearedStages();
                    } else {
                        markStageCleared(currentStage);
                    }
                    saveProgress();
                }
                // Retints fonts 4 and 5 with 9868950 for the menus. Entering play retints them
                // with 16731212.
                recolorFonts(9868950);
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                if (menuIndex == 0) {
                    if (isReplay) {
                        // After a replay, the item counts go back to what they were before it.
                        repairKits = savedRepairKits;
                        fullRepairs = savedFullRepairs;
                        bombs = savedBombs;
                        setState((byte) 31);
                        return;
                    } else if (lastStage < 49) {
                        // After a pickup cell (lastStage above 36), the map choices reset to cell
                        // 1.
                        if (lastStage > 36) {
                            nextStages[0] = 1;
                            nextStages[1] = -1;
                            nextStages[2] = -1;
                            lastStage = 0;
                            currentStage = 1;
                        }
                        setState((byte) 4);
                        return;
                    } else {
                        // Only reached with lastStage of 49 or more, so the first test never
                        // holds here.
                        if (lastStage < 49 || lastStage > 50) {
                            setState((byte) 29);
                            return;
                        }
                        currentStage++;
                        setState((byte) 21);
                        return;
                    }
                } else if (menuIndex == 1) {
                    if (!isReplay) {
                        restarted = true;
                    }
                    // The second choice replays the recorded stage with the saved repair kit, full repair and
                    // bomb counts.
                    currentStage = lastStage;
                    // A retry restores the item counts saved at the stage start.
                    repairKits = savedRepairKits;
                    fullRepairs = savedFullRepairs;
                    bombs = savedBombs;
                    setState((byte) 21);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void runGameOver() {
        switch (subState) {
            case 0:       // Set-up
                menuSize = 2;
                menuIndex = 0;
                setSoftKey(0, "");
                setSoftKey(1, strings[3]);
                soundPlayer.addSound((byte) 14, (byte) 0);
                // Game over restores the item counts saved at the stage start, undoing any items
                // spent.
                repairKits = savedRepairKits;
                fullRepairs = savedFullRepairs;
                bombs = savedBombs;
                recolorFonts(9868950);
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                // Entry 0 retries the stage, and entry 1 gives up to the main menu.
                if (menuIndex == 0) {
                    if (!isReplay) {
                        restarted = true;
                    }
                    setState((byte) 21);
                    return;
                } else if (menuIndex == 1) {
                    currentStage = lastStage;
                    setState((byte) 3);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void runRewardScreen() {
        switch (subState) {
            case 0:       // Set-up
                // menuSize 0: the page only scrolls and confirms.
                menuSize = 0;
                menuIndex = 0;
                scrollPage = 0;
                setSoftKey(0, "");
                setSoftKey(1, strings[5]);
                // showPickupMessage grants the reward as well as wording it, so each entry to this
                // screen grants one.
                showPickupMessage();
                subState = 2;
                return;
            case 2:
                return;
            case 10:
            case 21:
                // lastStage above 50 leads to state 34; anything else leads to state 30.
                if (lastStage > 50) {
                    setState((byte) 34);
                    return;
                }
                setState((byte) 30);
                return;
            default:
                return;
        }
    }

    private void runFinale() {
        switch (this.subState) {
            case 0: {
                this.menuSize = 0;
                this.menuIndex = 0;
                this.setSoftKey(0, "");
                this.setSoftKey(1, "");
                // Cell 12 is borrowed only for its layout: stageDefs row 12 picks buildRules
                // layout 5, which supplies the spawn points for moveHero.
                this.currentStage = 12;
                this.resetUnits();
                this.heroRespawn = false;
                this.endingScene = true;
                // Slot 1 gets the type 4 unit in the hidden state 6 at pointTable row 12, with
                // health 100.
                this.setUnitFields(1, 4, 6, 0, MissionCanvas.pointTable[12][0], MissionCanvas.pointTable[12][1], 100, 0, 99999999, 0, 0, 0);
                // With 20 hidden hops, the unit stays hidden until moveHero forces slot 2. That
                // happens on the seventh hop, once hopCount exceeds 5, and the unit then shows in
                // state 3.
                this.hiddenHops = 20;
                this.hopCount = 0;
                break;
            }
            case 2: {
                // While the unit hops, the loop returns right after it. Once visible, its state 3
                // loop sets endingReady.
                for (int i = 0; i < this.units.length; ++i) {
                    if (this.units[i][1] == 6) {
                        if (++this.units[i][2] >= MissionCanvas.animFrames[this.units[i][0]][this.units[i][1]].length) {
                            this.units[i][2] = 0;
                            this.moveHero(i);
                        }
                        return;
                    }
                    if (this.units[i][1] == 3) {
                        this.endingReady = true;
                        // A state 3 animation loops, but it skips advancing on every third frame
                        // (frameCount % 3 == 0). It also sets endingReady, which case 10 waits
                        // for.
                        if (this.frameCount % 3 == 0 || ++this.units[i][2] < MissionCanvas.animFrames[this.units[i][0]][this.units[i][1]].length) continue;
                        this.units[i][2] = 0;
                        continue;
                    }
                    // A state 2 animation does not loop. It holds on frames where frameCount %
                    // 5 == 0, and once its last frame is passed the screen moves to state 3.
                    if (this.units[i][1] != 2 || this.frameCount % 5 == 0 || ++this.units[i][2] < MissionCanvas.animFrames[this.units[i][0]][this.units[i][1]].length) continue;
                    this.currentStage = 1;
                    this.setState((byte)3);
                }
                return;
            }
            case 10: {
                // Confirm is ignored until the unit has surfaced.
                if (!this.endingReady) break;
                for (int i = 0; i < this.units.length; ++i) {
                    if (this.units[i][1] == -1) continue;
                    this.units[i][2] = 0;
                    // Every live unit plays its state 2 animation. When it ends, case 2 returns to
                    // the main menu.
                    this.units[i][1] = 2;
                }
                this.menuIndex = 0;
                this.lastStage = 0;
                this.currentStage = 1;
                this.nextStages[0] = 1;
                this.nextStages[1] = -1;
                this.nextStages[2] = -1;
                // A sound is queued as the finale closes.
                this.soundPlayer.addSound((byte)1, (byte)1);
                break;
            }
            default: {
                return;
            }
        }
        // Set-up and confirm both continue at sub-state 2.
        this.subState = 2;
    }

    private void runEndScreen() {
        switch (this.subState) {
            case 0: {
                this.menuSize = 0;
                this.menuIndex = 0;
                this.setSoftKey(0, "");
                this.setSoftKey(1, this.strings[5]);
                this.showEnding();
                this.scrollPage = 0;
                this.subState = 2;
                break;
            }
            case 2: {
                break;
            }
            case 10: 
            case 21: {
                // Confirm goes on to the result screen (8).
                this.setState((byte)8);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void runPauseMenu() {
        switch (this.subState) {
            case 0: {
                this.setSoftKey(0, this.strings[6]);
                this.setSoftKey(1, "");
                this.menuSize = 6;
                this.menuIndex = 0;
                this.recolorFonts(9868950);
                // While paused, sound stops and any bomb shake is cancelled.
                this.soundPlayer.reset();
                this.blastTicks = 0;
                this.subState = 2;
                break;
            }
            case 2: {
                break;
            }
            case 10: {
                // menuIndex is the highlighted menu entry. Values 0 to 5 each open a different
                // state, and any other value leaves the menu as it is.
                if (this.menuIndex == 0) {
                    this.setState((byte)16);
                    break;
                }
                if (this.menuIndex == 1) {
                    this.setState((byte)17);
                    break;
                }
                if (this.menuIndex == 2) {
                    this.setState((byte)15);
                    break;
                }
                if (this.menuIndex == 3) {
                    this.setState((byte)11);
                    break;
                }
                if (this.menuIndex == 4) {
                    this.setState((byte)22);
                    break;
                }
                if (this.menuIndex == 5) {
                    this.setState((byte)23);
                    break;
                }
                break;
            }
            case 20: {
                // setState(6) sets subState to 0, but the line after sets 2, so resuming does not
                // reload the stage.
                this.setState((byte)6);
                this.setSoftKey(0, this.strings[4]);
                this.recolorFonts(16731212);
                this.subState = 2;
                break;
            }
        }
    }

    private void runPortalLink() {
        switch (this.subState) {
            case 0: {
                // Only back leaves this screen, to the main menu.
                this.setSoftKey(0, this.strings[1]);
                this.setSoftKey(1, "");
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
                this.setSoftKey(0, this.strings[4]);
                this.setSoftKey(1, "");
                // loadLevel builds the units, ammo, health and timers from stageDefs.
                this.loadLevel();
                // Counts are saved only on a real start (6), not in state 28, so a retry restores
                // what the player had before the stage.
                if (this.screenState == 6) {
                    this.savedRepairKits = this.repairKits;
                    this.savedFullRepairs = this.fullRepairs;
                    this.savedBombs = this.bombs;
                }
                // Flag 4096 stages are played without repair items. runResult puts the kit count
                // back afterwards.
                if (this.hasFlag(4096)) {
                    this.repairKits = 0;
                    this.fullRepairs = 0;
                }
                // mode 4 uses shorter timings: aimSteps 2 and maxCharge 7 instead of 3 and 10.
                if (this.mode == 4) {
                    this.aimSteps = 2;
                    this.maxCharge = 7;
                } else {
                    this.aimSteps = 3;
                    this.maxCharge = 10;
                }
                // Drops the story page lines from the intro.
                this.wrappedLines = null;
                this.soundPlayer.addSound((byte)12, (byte)0);
                // Sub-state 1 plays the opening sweep before play starts.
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
                // A random unit spawns every spawnInterval frames (15 by default), except in state
                // 28.
                if (this.screenState != 28 && this.frameCount % this.spawnInterval == 0) {
                    this.spawnRandomUnit();
                }
                if (this.blastTicks > 0) {
                    --this.blastTicks;
                }
                // Each step below uses the frameDelta measured by run.
                this.updateUnits(this.frameDelta);
                this.updateWeapon();
                this.updateTimers(this.frameDelta);
                this.tickStageTimer(this.frameDelta);
                this.advanceAim();
                this.updateParticles();
                this.tickHurtTimer();
                // Results are checked only in state 6. In state 28 the scene keeps animating until
                // run's 1.4 s delay ends.
                if (this.screenState != 6) break;
                // 1 is a win, 0 a loss, and -1 undecided.
                int n = this.checkMissionResult();
                if (n == 1) {
                    this.playerHit = 0;
                    this.blastTicks = 0;
                    // A win goes through state 28, which keeps the scene running for 1.4 s. A loss
                    // goes to state 9, whose paint draws the closing wipe.
                    this.nextState = 28;
                    this.firing = false;
                    this.waitMillis = 0;
                    break;
                }
                if (n != 0) break;
                this.playerHit = 0;
                this.blastTicks = 0;
                this.nextState = 9;
                this.firing = false;
                break;
            }
            case 10: {
                break;
            }
            case 20: {
                // Back opens the pause menu at its first entry.
                this.menuIndex = 0;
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
     * setup step and paint shows as a cleared screen. previousState keeps the previous state except
     * while browsingItems.
     */
    private void setState(byte state) {
        if (!this.browsingItems) {
            this.previousState = this.screenState;
        }
        this.screenState = state;
        this.subState = 0;
        this.frameCounter = 0;
        this.panelScroll = -20;
    }

    private void setSoftKey(int n, String string) {
        this.softKeyLabels[n] = string;
    }

    private void clearFlags() {
        // Called by loadLevel, so each stage starts with a fresh wipe.
        for (int i = 0; i < this.flags2.length; ++i) {
            this.flags2[i] = false;
        }
        this.wipeProgress = 0;
    }

    @Override
    public final void paint(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The first frame of a state only blanks the screen, except while the item browser is
        // open.
        if (this.subState == 0 && !this.browsingItems) {
            this.clearScreen(g);
            return;
        }
        // Black bands above and below the panel, skipped in state 9 and in the item browser.
        if (this.screenState != 9 && !this.browsingItems) {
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
                this.drawMapSelect(g);
                break;
            }
            case 6: 
            case 28: {
                // blastTicks 4 draws a white flash in place of the scene. blastTicks 3 blacks the panel and
                // still draws the scene over it.
                if (this.blastTicks == 4) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, this.baseY, this.screenWidth, this.panelHeight);
                } else {
                    if (this.blastTicks == 3) {
                        g.setColor(0);
                        g.fillRect(0, this.baseY, this.screenWidth, this.panelHeight);
                    }
                    // screen shake offsets
                    if (this.blastTicks > 0) {
                        // While blastTicks counts down, a fresh shake offset is picked every frame. The
                        // values are kept in fields so the matching un-translate uses the same
                        // pair; with playerHit 1 and blastTicks 0, the last pair is reused unchanged.
                        this.jitterX = MissionCanvas.randomInt(5) - 2;
                        this.jitterY = MissionCanvas.randomInt(5) - 2;
                    }
                    if (this.playerHit == 1 || this.blastTicks > 0) {
                        g.translate(this.jitterX / 2, this.jitterY / 2);
                    }
                    // Flag 16 blacks the panel and clips the scene to a 64x64 window around the
                    // aim, which the cursor image then frames.
                    if (this.hasFlag(16)) {
                        g.setColor(0);
                        g.fillRect(0, 0, this.screenWidth, this.baseY);
                        g.fillRect(0, this.baseY + this.panelHeight, this.screenWidth, this.screenHeight - this.baseY - this.panelHeight);
                        g.setColor(12, 12, 12);
                        g.fillRect(0, this.baseY, this.screenWidth, this.panelHeight);
                        // Fixes targetX and targetY for the clip without advancing the aim.
                        this.updateAim(false);
                        g.clipRect(this.targetX - 32, this.targetY - 32 - 8, 64, 64);
                    }
                    // Drawing order: background, units, overlay, health bars, cursor, particles,
                    // weapon. The HUD and the border are drawn after the shake is undone.
                    this.drawBackdrop(g);
                    this.drawSpriteLayer(g);
                    this.drawOverlay(g);
                    this.drawHealthBars(g);
                    this.drawAimCursor(g);
                    this.drawParticles(g);
                    this.drawWeapon(g);
                    if (this.playerHit == 1 || this.blastTicks > 0) {
                        g.translate(-this.jitterX / 2, -this.jitterY / 2);
                    }
                }
                this.drawHud(g);
                this.drawBorderFlash(g);
                if (this.screenState != 28) break;
                // The caption is strings 15. A two-line caption moves up 10 pixels so it stays
                // centred on y 150.
                this.wrappedLines = this.wrapText(this.strings[15], this.screenWidth - 10, 0);
                int i = 0;
                while (i < this.wrappedLines.length) {
                    this.drawText(g, this.wrappedLines[i], 0, 150 + i * 20 - (this.wrappedLines.length > 1 ? 10 : 0), this.screenWidth, 1, 0, 0);
                    ++i;
                }
                break;
            }
            case 7: {
                this.drawGameOver(g);
                break;
            }
            case 8: {
                this.drawResult(g);
                break;
            }
            case 9: {
                // drawWipeTransition returns true once it is finished; the state switch to 7 is
                // made from paint, not from an update method.
                if (!this.drawWipeTransition(g)) break;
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
                this.drawItemScreens(g);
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
                this.drawModeSelect(g);
                break;
            }
            case 21: {
                this.drawStageIntro(g);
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
                this.drawRewardScreen(g);
                break;
            }
            case 30: {
                this.drawEndScreen(g);
                break;
            }
            case 31: {
                this.drawReplaySelect(g);
                break;
            }
            case 34: {
                this.drawFinale(g);
                break;
            }
            case 35: {
                this.drawLanguageMenu(g);
                break;
            }
            case 36: {
                this.drawPortalLink(g);
            }
        }
        if (this.screenState == 9) {
            // State 9 draws strings 14 as its caption over the wipe.
            this.wrappedLines = this.wrapText(this.strings[14], this.screenWidth - 10, 0);
            int i = 0;
            while (i < this.wrappedLines.length) {
                this.drawText(g, this.wrappedLines[i], 0, 150 + i * 20 - (this.wrappedLines.length > 1 ? 10 : 0), this.screenWidth, 1, 0, 0);
                ++i;
            }
        }
        // A 2x2 red dot marks cheat mode.
        if (this.cheatEnabled) {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, 2, 2);
        }
        // Soft keys come last, so they overlay every screen.
        this.drawSoftKeys(g);
    }

    private void drawLogoScreen(Graphics g) {
        this.clearScreen(g);
        // Centres the logo on the whole screen.
        int x = (this.screenWidth - this.logoImage.getWidth()) / 2;
        int y = (this.screenHeight - this.logoImage.getHeight()) / 2;
        g.drawImage(this.logoImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawIntroScreen(Graphics g) {
        this.clearScreen(g);
        // reveal the intro text one character at a time, with random pauses
        --this.revealPause;
        // Once the whole text is shown, revealedChars advances every frame. After 16 more frames, the
        // branch below replaces the text with the image.
        if (this.revealPause <= 0 || this.revealedChars >= this.strings[73].length()) {
            ++this.revealedChars;
            this.revealPause = MissionCanvas.randomInt(4);
        }
        this.wrappedLines = this.wrapText(this.strings[73], this.screenWidth - 5, 0);
        int posChar = 0;
        int offset = 4;
        // Lines are 20 pixels apart. posY centres the block and adds 4.
        int posY = (this.screenHeight - this.wrappedLines.length * 20) / 2 + offset;
        // shown is the number of characters revealed so far. It is clamped to the text length and
        // spent line by line against the wrapped lines' own lengths (posChar).
        int shown = this.revealedChars;
        if (this.revealedChars < this.strings[73].length() + 16) {
            if (shown > this.strings[73].length()) {
                shown = this.strings[73].length();
            }
            int i = 0;
            while (i < this.wrappedLines.length) {
                int lineX = (this.screenWidth - this.measureText(this.wrappedLines[i], 0)) / 2;
                if (shown <= posChar) break;
                if (shown - posChar <= this.wrappedLines[i].length()) {
                    this.drawText(g, this.wrappedLines[i].substring(0, shown - posChar), lineX, posY + i * 20, 0, 4, 0, 0);
                } else if (this.wrappedLines[i].length() > 0) {
                    this.drawText(g, this.wrappedLines[i], lineX, posY + i * 20, 0, 4, 0, 0);
                }
                posChar += this.wrappedLines[i].length();
                ++i;
            }
            // waitMillis stays 0 during the reveal, so stepLoading's 2.5 s exit wait only starts
            // once the image shows.
            this.waitMillis = 0;
        } else {
            g.drawImage(this.addImage, 0, (this.screenHeight - 240) / 2, Graphics.TOP | Graphics.LEFT);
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
        // The bar grows 15 pixels per sub-state and fills its 120 pixels at step 8.
        g.fillRect((this.screenWidth - 120) / 2, posY, 15 * this.subState, 14);
        g.setColor(0xFFFFFF);
        this.drawText(g, this.bootStrings[0], (this.screenWidth - this.measureText(this.bootStrings[0], 1)) / 2, posY - 20 - 4, this.screenWidth, 1, 1, 0);
    }

    private void drawLanguageMenu(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int j = 0; j < 5; ++j) {
            // Five names at sixths of the screen height. Tint 3 marks the unselected ones.
            this.drawText(g, this.languageNames[j], 0, this.screenHeight / 6 * (j + 1) - 8, this.screenWidth, 1, 0, this.menuIndex == j ? 0 : 3);
        }
    }

    private void drawTitleMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.titleImage != null) {
            g.drawImage(this.titleImage, 0, 20, Graphics.TOP | Graphics.LEFT);
        }
        if (this.titleWarpImage != null && this.warpFrame >= 0 && this.warpFrame < 5) {
            // warpRegions rows are destination x, region width and source x in the strip, all
            // indexed by warpFrame. The region is 41 pixels tall and drawn at y 20.
            g.drawRegion(this.titleWarpImage, this.warpRegions[2][this.warpFrame], 0, this.warpRegions[1][this.warpFrame], 41, 0, this.warpRegions[0][this.warpFrame], 20, Graphics.TOP | Graphics.LEFT);
        }
        if (this.warpForward) {
            ++this.warpFrame;
        } else {
            --this.warpFrame;
        }
        // warpFrame bounces between 5 and -11, but only frames 0 to 4 are drawn. The negative
        // range acts as a pause between sweeps.
        if (this.warpFrame >= 5) {
            this.warpForward = false;
        }
        if (this.warpFrame < -10) {
            this.warpForward = true;
        }
        g.setColor(0xFFFFFF);
        this.drawText(g, this.strings[7], 0, 95, this.screenWidth, 1, 0, 0);
        int offsetY = 0;
        // When hasProgress is false, the strings[8] entry (menuIndex 2) is hidden and the entries below
        // move up 20 pixels to close the gap.
        if (!this.hasProgress) {
            offsetY += 20;
        }
        if (this.hasProgress) {
            this.drawText(g, this.strings[8], 0, 144 - offsetY, this.screenWidth, 1, 0, this.menuIndex == 2 ? 0 : 3);
        }
        this.drawText(g, this.strings[9], 0, 172 - offsetY, this.screenWidth, 1, 0, this.menuIndex == 0 ? 0 : 3);
        this.drawText(g, this.strings[17], 0, 200 - offsetY, this.screenWidth, 1, 0, this.menuIndex == 1 ? 0 : 3);
        // strings 48 is drawn at y 252 with font 1.
        this.drawText(g, this.strings[48], 0, 252, this.screenWidth, 1, 1, 0);
    }

    private void drawProgressScreen(Graphics g) {
        int columnWidth = 0;
        int textColor;
        this.clearScreen(g);
        this.drawWrappedText(g, this.strings[10]);
        g.drawImage(this.jillImage, 11, 41, Graphics.TOP | Graphics.LEFT);
        int textX = 0;
        // The text column lies right of the 80-pixel picture and stops 5 pixels short of the edge.
        columnWidth = this.screenWidth - 80 - 5;
        int offsetY = 0;
        // At 100%, a badge appears, the text moves down 16 pixels and uses tint 0 instead of 3.
        if (this.progressPercent >= 100) {
            textColor = 0;
            offsetY = 16;
            int badgeX = (columnWidth - this.bdgImage.getWidth()) / 2;
            g.drawImage(this.bdgImage, 80 + badgeX, 41, Graphics.TOP | Graphics.LEFT);
        } else {
            textColor = 3;
        }
        this.wrappedLines = this.wrapText(this.strings[49], columnWidth, 1);
        int i = 0;
        while (i < this.wrappedLines.length) {
            textX = (columnWidth - this.measureText(this.wrappedLines[i], 1)) / 2;
            this.drawText(g, this.wrappedLines[i], 80 + textX, 82 + offsetY + i * 20, this.screenWidth, 4, 1, textColor);
            ++i;
        }
        textX = (columnWidth - this.measureText(this.progressPercent + "%", 1)) / 2;
        this.drawText(g, this.progressPercent + "%", 80 + textX, 82 + i * 20 + offsetY, this.screenWidth, 4, 1, textColor);
        this.wrappedLines = this.wrapText(this.strings[49] + "\n" + this.progressPercent + "%", this.screenWidth - 80 - 5, 1);
        // The three entries map to menuIndex 0, 1 and 2, as runProgressMenu expects.
        this.drawText(g, this.strings[11], 0, 169, this.screenWidth, 1, 0, this.menuIndex == 0 ? 0 : 3);
        this.drawText(g, this.strings[12], 0, 196, this.screenWidth, 1, 0, this.menuIndex == 1 ? 0 : 3);
        this.drawText(g, this.strings[13], 0, 224, this.screenWidth, 1, 0, this.menuIndex == 2 ? 0 : 3);
    }

    private void drawOptionsMenu(Graphics g) {
        this.clearScreen(g);
        this.drawWrappedText(g, this.strings[17]);
        this.drawText(g, this.strings[28], 0, 88, this.screenWidth, 1, 1, this.menuIndex == 0 ? 0 : 3);
        this.drawText(g, this.strings[29], 0, 109, this.screenWidth, 1, 1, this.menuIndex == 1 ? 0 : 3);
        this.drawText(g, this.strings[18], 0, 129, this.screenWidth, 1, 1, this.menuIndex == 2 ? 0 : 3);
        this.drawText(g, this.strings[26], 0, 150, this.screenWidth, 1, 1, this.menuIndex == 3 ? 0 : 3);
        // The reset label may wrap over two lines. Both lines highlight together.
        this.wrappedLines = this.wrapText(this.strings[27], this.screenWidth - 2, 1);
        if (this.wrappedLines != null) {
            int i = 0;
            while (i < this.wrappedLines.length) {
                this.drawText(g, this.wrappedLines[i], 0, 170 + 20 * i, this.screenWidth, 1, 1, this.menuIndex == 4 ? 0 : 3);
                ++i;
            }
        }
    }

    private void drawHelpScreen(Graphics g) {
        this.clearScreen(g);
        this.drawWrappedText(g, this.strings[18]);
        // Twelve rows from y 44 in the grey box, with pages overlapping by one line.
        this.drawMenuList(g, 7, 44, 226, 12, 1, this.helpText, 0x7D7D7D, 0x313131, true, 1);
    }

    private void drawSettingScreen(Graphics g) {
        this.clearScreen(g);
        if (this.screenState == 16) {
            this.drawWrappedText(g, this.strings[28]);
            String val = "";
            // Volume 0 reuses strings[31], the same label as sound off. Higher values index
            // from 41, e.g. volume 2 reads strings[42].
            val = this.volume == 0 ? this.strings[31] : this.strings[41 + (this.volume - 1)];
            this.drawText(g, val, 0, 100, this.screenWidth, 1, 1, 0);
            // The arrows blink off one frame in six.
            if (this.frameCount % 6 != 1) {
                this.drawArrow(g, 50, 103, 2);
                this.drawArrow(g, this.screenWidth - 50, 103, 3);
            }
            return;
        }
        this.drawWrappedText(g, this.strings[29]);
        this.drawText(g, this.vibrationOn ? this.strings[30] : this.strings[31], 0, 100, this.screenWidth, 1, 1, 0);
        if (this.frameCount % 6 != 1) {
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
        String title = null;
        String message = null;
        this.clearScreen(g);
        switch (this.screenState) {
            case 19: {
                title = this.strings[27];
                message = this.strings[44];
                break;
            }
            case 22: {
                title = this.strings[16];
                message = this.strings[45];
                break;
            }
            case 23: {
                title = this.strings[16];
                message = this.strings[46];
                break;
            }
            case 24: {
                title = null;
                message = this.strings[47];
                break;
            }
            case 32: {
                title = this.strings[39];
                // Confirmation 32 joins two strings on separate lines.
                message = this.strings[62] + "\n" + this.strings[63];
            }
        }
        if (title != null) {
            this.drawWrappedText(g, title);
        }
        // The message is wrapped to the full width and drawn without a scroll bar.
        this.wrappedLines = this.wrapText(message, this.screenWidth, 1);
        this.drawMenuList(g, 0, 34 + 34, this.screenWidth, this.wrappedLines.length, 0, this.wrappedLines, 0, 0, false, 1);
        this.drawText(g, this.strings[32], 0, 114 + 49, this.screenWidth, 1, 1, this.menuIndex == 0 ? 0 : 3);
        this.drawText(g, this.strings[33], 0, 114 + 71, this.screenWidth, 1, 1, this.menuIndex == 1 ? 0 : 3);
    }

    private void drawItemScreens(Graphics graphics) {
        clearScreen(graphics);

        drawWrappedText(graphics, strings[12]);

        drawText(graphics, this.strings[21], 0, 35, this.screenWidth, 1, 1,
                this.menuIndex != 0 ? 3 : 0);
        drawText(graphics, this.strings[22], 0, 55, this.screenWidth, 1, 1,
                this.menuIndex != 1 ? 3 : 0);
        drawText(graphics, this.strings[23], 0, 75, this.screenWidth, 1, 1,
                this.menuIndex != 2 ? 3 : 0);

        // Tab 0 is 5 columns by 1 row, tab 1 is 4 by 1, and tab 2 is 4 by 2. handleKeys bounds the
        // cursor with these counts, so they reflect the last draw.
        if (this.menuIndex == 0) {
            this.columnCount = 5;
            this.rowCount = 1;
        }
        else if (this.menuIndex == 1) {
            this.columnCount = 4;
            this.rowCount = 1;
        }
        else if (this.menuIndex == 2) {
            this.columnCount = 4;
            this.rowCount = 2;
        }

        int rowX = 0;
        int slot = 0;
        // Cells are 32 px wide on a 33 px pitch, so rowX centres the row: 5 * 33 - 1 = 164 and 4 * 33
        // - 1 = 131. slot is the tab's first unlockedItems index: 0, 4 or 7.
        if (this.menuIndex == 0) {
            rowX = (this.screenWidth - 164) / 2;
        }
        else if (this.menuIndex == 1) {
            rowX = (this.screenWidth - 131) / 2;
            slot = 4;
        }
        else if (this.menuIndex == 2) {
            rowX = (this.screenWidth - 131) / 2;
            slot = 7;
        }
        // The highlight sits one pixel outside the 32x24 cell, 33 pixels per column and 25 per
        // row.
        if ((this.screenState == 12) || (this.screenState == 13)) {
            drawFlashingBar(graphics, -1 + (rowX + this.columnIndex * 33),
                    97 + 25 * this.rowIndex, 34, 26);
        }

        int x = rowX;
        int y = 98;
        // column starts at 1 because icon 14 fills column 0; later rows restart at 0. Tab 2
        // therefore covers unlockedItems 7 to 13.
        int column = 1;
        drawIcon(graphics, 14, x, 98);
        x += 33;
        for (int row = 0; row < this.rowCount; ++row) {
            for (; column < this.columnCount; ++column) {
                graphics.setColor(4471941);
                graphics.fillRect(x, y, 32, 24);
                // Locked cells stay as an empty box.
                if (this.unlockedItems[slot]) {
                    drawIcon(graphics, slot, x, y);
                }
                x += 33;
                slot++;
            }
            y += 25;
            x = rowX;
            column = 0;
        }

        String s = null;
        this.wrappedLines = null;
        // Row 0 serves tab 1 (3 cells) and row 1 serves tab 2 (7 cells), indexed by (columnIndex -
        // 1) + rowIndex * 4.
        byte[][] itemIds = { { 8, 7, 9 }, { 0, 1, 2, 3, 6, 5, 4 } };

        // This branch comes first so that column 0 of row 0 never reaches the unlockedItems[-1 +
        // columnIndex] lookups below.
        if (this.columnIndex == 0 && this.rowIndex == 0
                && this.screenState != 11) {
            this.wrappedLines = wrapText(this.strings[60], 213, 1);
        }
        else if (this.screenState == 13) {
            if (this.menuIndex == 0) {

                // Tab 0 columns 1 to 4 show weapons 0 to 3, using strings 93, 97, 101 and 105 plus
                // the weapon.
                if (this.unlockedItems[-1 + this.columnIndex]) {
                    s = this.strings[93 + (-1 + this.columnIndex)] + "\n"
                            + this.strings[97 + (-1 + this.columnIndex)] + "\n"
                            + this.strings[101 + (-1 + this.columnIndex)] + "\n\n"
                            + this.strings[57] + "\n"
                            + this.strings[105 + (-1 + this.columnIndex)];
                }
            }
            else if (this.menuIndex == 1) {
                // Tab 1 cells are repair kits, full repairs and bombs. A cell opens only while its
                // count is above 0.
                byte itemId = itemIds[this.menuIndex - 1][(-1 + this.columnIndex)
                        + this.rowIndex * 4];

                byte itemCount = 0;
                // Ids 8, 7 and 9 show repairKits, fullRepairs and bombs in brackets after the name.
                if (itemId == 8) {
                    itemCount = this.repairKits;
                }
                else if (itemId == 7) {
                    itemCount = this.fullRepairs;
                }
                else if (itemId == 9) {
                    itemCount = this.bombs;
                }
                if (this.unlockedItems[4 + (-1 + this.columnIndex)]) {
                    s = this.strings[109 + itemId] + " (" + itemCount + ") " + "\n"
                            + this.strings[126 + itemId];
                }

            }
            else {
                // Tab 2 cells are the modes and the two further items, unlockedItems 7 to 13.
                byte itemId = itemIds[this.menuIndex - 1][(-1 + this.columnIndex)
                        + this.rowIndex * 4];

                if (this.unlockedItems[7 + (-1 + this.columnIndex)
                        + this.rowIndex * 4]) {
                    s = this.strings[109 + itemId] + "\n"
                            + this.strings[126 + itemId];
                }
            }
            if (s != null) {
                this.wrappedLines = wrapText(s, 213, 1);
            }
        }
        else if (this.screenState == 12) {
            if (this.menuIndex == 0) {

                if (this.unlockedItems[-1 + this.columnIndex]) {
                    s = this.strings[93 + (-1 + this.columnIndex)] + "\n"
                            + this.strings[97 + (-1 + this.columnIndex)] + "\n"
                            + this.strings[59];
                }
            }
            else if (this.menuIndex == 1) {
                byte itemId = itemIds[this.menuIndex - 1][(-1 + this.columnIndex)
                        + this.rowIndex * 4];

                byte itemCount = 0;
                if (itemId == 8) {
                    itemCount = this.repairKits;
                }
                else if (itemId == 7) {
                    itemCount = this.fullRepairs;
                }
                else if (itemId == 9) {
                    itemCount = this.bombs;
                }
                if (this.unlockedItems[4 + (-1 + this.columnIndex)]) {
                    s = this.strings[109 + itemId] + " (" + itemCount + ") " + "\n"
                            + this.strings[59];
                }
            }
            else {
                byte itemId = itemIds[this.menuIndex - 1][(-1 + this.columnIndex)
                        + this.rowIndex * 4];

                if (this.unlockedItems[7 + (-1 + this.columnIndex)
                        + this.rowIndex * 4]) {
                    s = this.strings[109 + itemId] + "\n"
                            + this.strings[59];
                }
            }

            // When the cell is locked, s stays null and wrapText returns null, which leaves the
            // box empty.
            this.wrappedLines = wrapText(s, 213, 1);
        }
        else {
            // State 11 shows the tab hint, strings 58.
            this.wrappedLines = wrapText(this.strings[58], 213, 1);

        }

        drawMenuList(graphics, 6, 155, 228, 6, 1, this.wrappedLines, 4471940,
                2367556, true, 4);
    }

    private void drawMapSelect(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, strings[11]);

        byte pos = 0;

        // Choice k sits 25 pixels right of and 20 pixels below choice k - 1. The selected one is
        // skipped in the loop and drawn last, over a flashing bar.
        byte[] order = { 0, 2, 1 };
        for (int i = 0; i < 3; i++) {
            if (this.nextStages[order[i]] == -1)
                continue;
            if (this.nextStages[order[i]] != this.currentStage) {
                drawStageCard(graphics, this.nextStages[order[i]],
                        this.stageNames[this.nextStages[order[i]]],
                        8 + 25 * order[i], 41 + 20 * order[i],
                        this.stageStatus[this.nextStages[order[i]]], false);
            }
            else {
                pos = order[i];
            }
        }
        drawFlashingBar(graphics, 8 + 25 * pos - 1, 41 + 20 * pos - 1, 177, 42);
        drawStageCard(graphics, this.currentStage,
                this.stageNames[this.currentStage], 8 + 25 * pos,
                41 + 20 * pos, this.stageStatus[this.currentStage], true);

        // The stage grid sits below the cards.
        drawGrid(graphics, 8, 237);
    }

    private void drawReplaySelect(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, strings[13]);
        drawStageCard(graphics, this.currentStage,
                this.stageNames[this.currentStage], 33, 33,
                this.stageStatus[this.currentStage], true);

        drawGrid(graphics, 8, 196);

        // The hint depends on whether replays are unlocked.
        if (hasModeBit((byte) 16))
            this.wrappedLines = wrapText(this.strings[67], this.screenWidth - 8,
                    1);
        else
            this.wrappedLines = wrapText(this.strings[66], this.screenWidth - 8,
                    1);
        drawMenuList(graphics, 0, 212, this.screenWidth,
                this.wrappedLines.length, 0, this.wrappedLines, 0, 0, false, 1);
    }

    private void drawModeSelect(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, strings[34]);
        graphics.setColor(5066061);
        graphics.fillRect(31, 57, 178, 39);
        graphics.setColor(0);
        graphics.fillRect(37, 64, 166, 26);

        // The highlight steps 33 pixels per column from the box at x 37.
        drawFlashingBar(graphics, 37 + this.columnIndex * 33, 64, 34, 26);

        drawIcon(graphics, 15, 38, 65);

        for (int i = 1; i < 5; ++i) {
            // Cells 1 to 4 show unlockedItems 7 to 10.
            if (this.unlockedItems[6 + i]) {
                drawIcon(graphics, 6 + i, 38 + i * 33, 65);
            }
            else {
                graphics.setColor(4471941);
                graphics.fillRect(38 + i * 33, 65, 32, 24);
            }
        }
        String s = null;

        // Column k is described with strings 108 + k and 125 + k, the same entries that
        // showPickupMessage uses for mode messages 100 to 103.
        if (this.columnIndex != 0 && this.unlockedItems[6 + this.columnIndex]) {
            s = this.strings[108 + this.columnIndex] + "\n"
                    + this.strings[125 + this.columnIndex];
        }
        this.wrappedLines = wrapText(s, 213, 1);

        drawMenuList(graphics, 5, 115, 230, 8, 1,
                this.wrappedLines, 4471940, 2367556, false, 20);
    }

    private void drawStageIntro(Graphics graphics) {
        clearScreen(graphics);
        // Card type 1 for the chosen cell, with the story page built by showStoryPage in an 11-row
        // box.
        drawStageCard(graphics, this.currentStage,
                this.stageNames[this.currentStage], 33, 6, 1, true);

        drawMenuList(graphics, 5, 52, 230, 11,
                1, this.wrappedLines, 4471941, 3156032, true, 4);
    }


    // Closes the play area with horizontal lines from top and bottom; true once fully closed.
    private boolean drawWipeTransition(Graphics graphics) {
        // wipeProgress grows by 2 per call; clearFlags sets it back to 0 when a stage is loaded.
        this.wipeProgress += 2;

        graphics.setColor(40, 40, 40);
        // scratchCount is reused as a line-pair counter, so its previous value is overwritten on
        // every call.
        this.scratchCount = 0;
        // One line every 4 pixels from each edge.
        for (int i = 0; i < this.panelHeight; i += 4) {
            // At most wipeProgress + 1 line pairs are drawn per call. For example, wipeProgress 2 draws rows 0,
            // 4 and 8 from each edge and then reports not closed.
            if (this.scratchCount++ > this.wipeProgress) {
                return false;
            }
            graphics.drawLine(0, this.baseY + i, this.screenWidth, this.baseY
                    + i);
            graphics.drawLine(0, this.baseY + this.panelHeight - i - 2,
                    this.screenWidth, this.baseY + this.panelHeight - i - 2);
        }
        // The wipe counts as closed once wipeProgress reaches half the panel; a 160 px panel needs 40
        // calls.
        if (this.wipeProgress >= this.panelHeight / 2)
            return true;
        return false;
    }

    private void drawResult(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, this.strings[15]);

        if (!this.isReplay) {
            drawStageCard(graphics, this.lastStage,
                    this.stageNames[this.lastStage],
                    (this.screenWidth - 174) / 2, 41, 3, true);

            // A lastStage above 36 shows a loading percentage instead of the requirement list,
            // and the strings[35] option is hidden.
            if (this.lastStage > 36) {
                drawText(graphics, this.strings[49], 0, 117, this.screenWidth,
                        1, 1, 3);

                drawText(graphics, this.progressPercent + "%", 0, 133,
                        this.screenWidth, 1, 1, 3);
            }
            else {
                // Three entries match the three nextStages, so req cannot overflow.
                String[] req = new String[3];
                int currentReq = 0;
                for (int i = 0; i < this.nextStages.length; i++) {
                    // Lists only the cells this clear opened. Pickup cells are numbered from 1
                    // with strings 68, so cell 38 reads as 2.
                    if (this.newlyOpened[i]) {
                        if (this.nextStages[i] < 37)
                            req[currentReq] = this.strings[51] + " "
                                    + this.nextStages[i] + " "
                                    + this.strings[50];
                        else
                            req[currentReq] = this.strings[68] + " "
                                    + (this.nextStages[i] - 36) + " "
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
                    this.menuIndex != 0 ? 3 : 0);

            // The retry entry appears only for cells up to 36, matching menuSize in runResult.
            if (this.lastStage < 37) {
                drawText(graphics, this.strings[35], 0, 224, this.screenWidth,
                        1, 1, this.menuIndex != 1 ? 3 : 0);
            }

        }
        else {
            drawStageCard(graphics, this.currentStage,
                    this.stageNames[this.currentStage],
                    (this.screenWidth - 174) / 2, 41, 3, true);

            drawText(graphics, this.strings[8], 0, 196, this.screenWidth, 1, 1,
                    this.menuIndex != 0 ? 3 : 0);
        }
    }




    private void drawEndScreen(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, this.strings[37]);

        // Centres the image inside a 4-pixel light frame.
        final int logoX = (this.screenWidth - this.endImage.getWidth()) / 2;
        graphics.setColor(14737632);
        graphics.fillRect(logoX - 4, 44, this.endImage.getWidth() + 8,
                this.endImage.getHeight() + 8);
        graphics.drawImage(this.endImage, logoX, 48, Graphics.TOP | Graphics.LEFT);
        // The ending text from showEnding, in a 4-row scrolling box.
        drawMenuList(graphics, 5, 199, 230, 4, 1, this.wrappedLines, 4471941,
                3156032, true, 4);
    }


    private void drawRewardScreen(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, this.strings[38]);

        int x = (this.screenWidth - 32) / 2;
        // The bar surrounds the 32x24 icon cell by 2 px; rewardIcon is used as the icon index.
        drawFlashingBar(graphics, x - 2, 39, 36, 28);
        graphics.setColor(4471941);
        graphics.fillRect(x, 41, 32, 24);
        drawIcon(graphics, this.rewardIcon, x, 41);

        drawMenuList(graphics, 5, 76, 230, 10, 1, this.wrappedLines, 4471941,
                3156032, true, 4);
    }

    private void drawGameOver(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, strings[14]);

        // Card type 2 marks the failed stage.
        drawStageCard(graphics, this.currentStage,
                this.stageNames[this.currentStage],
                (this.screenWidth - 174) / 2, 41, 2, true);

        drawText(graphics, this.strings[20], 0, 196, this.screenWidth, 1, 1,
                this.menuIndex != 0 ? 3 : 0);
        drawText(graphics, this.strings[19], 0, 224, this.screenWidth, 1, 1,
                this.menuIndex != 1 ? 3 : 0);
    }

    private void drawPauseMenu(Graphics graphics) {
        clearScreen(graphics);
        drawWrappedText(graphics, strings[16]);
        // menuIndex 0..5 marks the selected entry with colour 0; the others use 3.
        drawText(graphics, this.strings[28], 0, 88, this.screenWidth, 1, 1,
                this.menuIndex != 0 ? 3 : 0);
        drawText(graphics, this.strings[29], 0, 109, this.screenWidth, 1, 1,
                this.menuIndex != 1 ? 3 : 0);
        drawText(graphics, this.strings[18], 0, 129, this.screenWidth, 1, 1,
                this.menuIndex != 2 ? 3 : 0);
        drawText(graphics, this.strings[12], 0, 150, this.screenWidth, 1, 1,
                this.menuIndex != 3 ? 3 : 0);
        drawText(graphics, this.strings[20], 0, 170, this.screenWidth, 1, 1,
                this.menuIndex != 4 ? 3 : 0);
        drawText(graphics, this.strings[19], 0, 191, this.screenWidth, 1, 1,
                this.menuIndex != 5 ? 3 : 0);
    }

    private void drawFinale(Graphics g) {
        clearScreen(g);
        drawWrappedText(g, strings[40]);
        this.wrappedLines = wrapText(
                this.strings[64] + "\n " + this.strings[65], this.screenWidth
                        - 8, 1);
        drawMenuList(g, 0, 226, this.screenWidth, this.wrappedLines.length, 0,
                this.wrappedLines, 0, 0, false, 1);

        // The units are drawn 35 pixels higher than in play, and the translate is undone
        // afterwards.
        g.translate(0, -35);
        drawSpriteLayer(g);
        g.translate(0, 35);
    }

    private void drawPortalLink(Graphics g) {
        clearScreen(g);

        if (titleImage != null) {
            g.drawImage(titleImage, 0, 20, Graphics.TOP | Graphics.LEFT);
        }

        this.wrappedLines = wrapText(
                "Go to the video games section of the portal",
                this.screenWidth - 8, 1);

        // The message block is centred vertically at 20 pixels per line.
        drawMenuList(g, 0, (this.screenHeight - 20 * this.wrappedLines.length) / 2,
                this.screenWidth, this.wrappedLines.length, 0,
                this.wrappedLines, 0, 0, false, 1);
    }

    private void drawBackdrop(Graphics graphics) {
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, 0, this.baseY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws units layer by layer; unit states 7 to 10 are shown as shaking icons.
    private void drawSpriteLayer(Graphics graphics) {
        if (!hasFlag(16))
            graphics.setClip(0, this.baseY, this.screenWidth, this.panelHeight);
        if (this.enemyImages != null)
            for (int layer = 0; layer < 5; layer++) {
                for (int i = 0; i < 5; i++) {
                    int frame = -1;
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
                            // From frame 9 on, these icons are skipped on odd frameCount
                            // values, so they flicker.
                            if ((this.units[i][2] >= 9) && (this.frameCount % 2 != 0))
                                continue;
                            // Pickup icons are centred on the unit's aim point (spriteBounds
                            // columns 2 and 3) less half the 32x24 icon, with a random one-pixel
                            // wobble.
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
                            // Types 2 and 3 slide down while in state 1: their three frames are
                            // drawn 100, 67 and 34 pixels higher than rest.
                            if (((this.units[i][0] == 3) || (this.units[i][0] == 2))
                                    && (this.units[i][1] == 1)) {
                                stepOffset = 100 - this.units[i][2] * 33;
                            }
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
                                            + MissionCanvas.unitTable[f][1], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        if (!hasFlag(16))
            graphics.setClip(0, this.baseY, this.screenWidth, this.panelHeight);
    }

    private void drawOverlay(Graphics graphics) {
        // The marker is drawn only when stageDefs[currentStage][1] is 3.
        if (MissionCanvas.stageDefs[this.currentStage][1] == 3) {
            graphics.drawImage(this.overlayImage, 120,
                    this.baseY + 85, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawHealthBars(Graphics graphics) {
        for (int i = 0; i < this.units.length; i++) {
            // Bars show for live units in states 0 and 2 to 6 that still have health, but not for
            // type 5. Falling units (1) and pickups (7 up) get none.
            if ((this.units[i][1] < 7) && (this.units[i][1] != -1)
                    && (this.units[i][1] != 1) && (this.units[i][0] != 5)
                    && (this.units[i][5] > 0)) {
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

                // In state 3 the fill is drawn only on odd frameCount values, so the bar blinks
                // while the grey track stays.
                if ((this.units[i][1] == 3) && (this.frameCount % 2 != 1)) {
                    continue;
                }
                // The bar tracks the attack timer against the delay, not health, so it fills as
                // the attack nears. The colour index is timer times 9 over delay, capped at 8.
                // Example: timer 600 of 3000 gives 1.
                graphics.setColor(MissionCanvas.healthColors[Math
                        .min(this.units[i][8]
                                * MissionCanvas.healthColors.length
                                / this.units[i][7],
                                MissionCanvas.healthColors.length - 1)]);
                int l;
                // The bar is 28 pixels at full: timer 1500 of 3000 fills 14.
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
        // No cursor is drawn when the slot is empty, dying (2) or hidden (6), or in state 28.
        if ((this.units[this.targetSlot][1] == -1)
                || (this.units[this.targetSlot][1] == 2)
                || (this.units[this.targetSlot][1] == 6)
                || (this.screenState == 28))
            ;
        else
        {
            // Each arm runs from aimSpread to aimSpread + cursorArm from the centre. With
            // range 3 and arm 4, an arm covers 3 to 7 px. Phase 6 draws it green.
            if (this.aimPhase == 6) {
                graphics.setColor(65280);
                graphics.drawLine(this.targetX - this.aimSpread
                        - this.cursorArm, this.targetY, this.targetX
                        - this.aimSpread, this.targetY);
                graphics.drawLine(this.targetX + this.aimSpread, this.targetY,
                        this.targetX + this.aimSpread + this.cursorArm,
                        this.targetY);
                graphics.drawLine(this.targetX, this.targetY - this.aimSpread
                        - this.cursorArm, this.targetX, this.targetY
                        - this.aimSpread);
                graphics.drawLine(this.targetX, this.targetY + this.aimSpread,
                        this.targetX, this.targetY + this.aimSpread
                                + this.cursorArm);
            }
            else if ((this.aimPhase != 0)
                    && ((this.aimPhase != 3) || (this.weaponType == 2))
                    && (this.aimPhase != 5) && (this.ammo != 0)) {
                graphics.setColor(16711680);
                graphics.drawLine(this.targetX - this.aimSpread
                        - this.cursorArm, this.targetY, this.targetX
                        - this.aimSpread, this.targetY);
                graphics.drawLine(this.targetX + this.aimSpread, this.targetY,
                        this.targetX + this.aimSpread + this.cursorArm,
                        this.targetY);
                graphics.drawLine(this.targetX, this.targetY - this.aimSpread
                        - this.cursorArm, this.targetX, this.targetY
                        - this.aimSpread);
                graphics.drawLine(this.targetX, this.targetY + this.aimSpread,
                        this.targetX, this.targetY + this.aimSpread
                                + this.cursorArm);
            }
        }

        if (hasFlag(16))
            graphics.drawImage(this.cursorImage, this.targetX - 32, this.targetY
                    - 32 - 8, Graphics.TOP | Graphics.LEFT);
    }

    private void drawWeapon(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if ((this.recoilStep == 1) || (this.flashPending)) {
            this.flashPending = false;
            // Explosion frames are 22x19, laid side by side; weaponType 2 takes them from the second
            // row.
            graphics.drawRegion(this.muzzleFlashImage,
                    this.aimSlot * 22,
                    (this.weaponType == 2 ? 19 : 0),
                    22,
                    19,
                    0,
                    this.flashOffsets[this.weaponType][0][this.aimSlot],
                    this.baseY + this.panelHeight
                            - this.flashOffsets[this.weaponType][1][this.aimSlot],
                    Graphics.TOP | Graphics.LEFT);
        }
        // The ground line is the bottom of the background image.
        int groundY = this.baseY + this.backgroundImage.getHeight();
        // recoilStep -1 means no offset. Otherwise recoilOffsets[aimSlot][recoilStep] supplies
        // {dx, dy}, so aimSlot must be 0..4 and recoilStep 0..2.
        int xOffset = this.recoilStep == -1 ? 0
                : this.recoilOffsets[this.aimSlot][this.recoilStep][0];
        int yOffset = this.recoilStep == -1 ? 0
                : this.recoilOffsets[this.aimSlot][this.recoilStep][1];
        // Negative yOffset lowers the weapon: the image moves down while the clip stays fixed at
        // the ground line. A full charge of 10 lowers it 2 pixels.
        if (this.aimPhase == 4) {
            yOffset -= this.charge / 4;
        }
        else if (this.aimPhase == 5) {
            // Reload lowers the weapon over its steps: weapon 1 by 12, 8, 8 and 12; the others by
            // 36, 12, 24, 36, 24 and 12 for steps 0 to 5.
            if (this.weaponType == 1) {
                if (this.reloadStep < 1)
                    yOffset -= 12;
                else if (this.reloadStep > 2)
                    yOffset -= 12;
                else
                    yOffset -= 8;
            }
            else if ((this.reloadStep == 1) || (this.reloadStep == 5))
                yOffset -= 12;
            else if ((this.reloadStep == 2) || (this.reloadStep == 4))
                yOffset -= 24;
            else {
                yOffset -= 36;
            }
        }
        // A hit shakes the weapon sideways and sinks it.
        if (this.playerHit == 1) {
            xOffset += this.jitterX;
            yOffset -= Math.abs(this.jitterY);
        }
        // In screen state 28, weaponDrop climbs 7 per frame up to 21 (0, 7, 14, 21). It replaces
        // yOffset rather than adding to it.
        if (this.screenState == 28) {
            if (this.weaponDrop < 21) {
                this.weaponDrop += 7;
            }
            yOffset = -this.weaponDrop;
        }
        // Clip covers one frame strip of the unit image: x from screen centre plus weaponLayout[6 +
        // aimSlot], width weaponLayout[aimSlot + 1] - weaponLayout[aimSlot]. Top plus height
        // always sums to groundY, so nothing shows below the ground line whatever yOffset is.
        graphics.setClip(
                this.screenWidth
                        / 2
                        + this.weaponLayout[this.weaponType][6 + this.aimSlot]
                        + xOffset,
                groundY
                        - this.weaponLayout[this.weaponType][11]
                        + yOffset,
                this.weaponLayout[this.weaponType][this.aimSlot + 1]
                        - this.weaponLayout[this.weaponType][this.aimSlot],
                this.weaponLayout[this.weaponType][11] - yOffset);
        // The image is shifted left by the strip start weaponLayout[aimSlot], so only that frame
        // falls inside the clip.
        graphics.drawImage(this.weaponImages[this.weaponType], this.screenWidth / 2
                + this.weaponLayout[this.weaponType][6 + this.aimSlot]
                - this.weaponLayout[this.weaponType][this.aimSlot] + xOffset,
                groundY - this.weaponLayout[this.weaponType][11] - yOffset, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

	private void drawHud(Graphics graphics) {
		if(this.stageTimer < 0L) {
			this.stageTimer = 0L;
		}

		// Example: stageTimer 75300 gives 1 minute and 15 seconds, shown as 1:15.
		int minutes = (int)(this.stageTimer / 1000L / 60L);
		int seconds;
		String secondsText = (seconds = (int)(this.stageTimer / 1000L - minutes * 60)) >= 10? (new StringBuffer()).append("").append(seconds).toString()
			:(new StringBuffer()).append("0").append(seconds).toString();

		String stageLabel;
		// The label depends on flag 32: strings 124 or 125.
		if(this.hasFlag(32)) {
			stageLabel = this.strings[124];
		} else {
			stageLabel = this.strings[125];
		}

		stageLabel = (new StringBuffer()).append(stageLabel).append(":").toString();
		this.drawText(graphics, (new StringBuffer()).append(this.strings[69]).append(" ").append(minutes).append(":").append(secondsText).toString(), 0, 2, this.screenWidth, 1, 1, 0);
		this.drawText(graphics, stageLabel, 57 - this.measureText(stageLabel, 1) - 2, 18, this.screenWidth, 4, 1, 0);
		int selected = this.getSelectedIndex();
		if(selected != -1) {
			String unitLabel;
			// Pickups name themselves with strings 117 to 120, for states 7 to 10.
			if(this.units[selected][1] >= 7) {
				unitLabel = this.strings[117 + (this.units[selected][1] - 7)];
			} else if(this.units[selected][0] == 5) {
				unitLabel = this.strings[70];
			} else {
				unitLabel = (new StringBuffer()).append(this.unitNames[this.units[selected][0]]).append(":").toString();
			}

			this.drawText(graphics, unitLabel, 128 - this.measureText(unitLabel, 1) - 2, 37, this.screenWidth, 4, 1, 0);
			if(this.units[selected][1] < 7 && this.units[selected][0] != 5) {
				graphics.setColor(100, 100, 100);
				graphics.fillRect(128, 42, 82, 8);

				// Real health fills 82 pixels less 2, so health 50 gives 39. A unit with any
				// health left keeps at least 1 pixel.
				int healthWidth = 82 * this.units[selected][5] / 100 - 2;
				if(this.units[selected][5] > 0 && healthWidth <= 0) {
					healthWidth = 1;
				} else if(healthWidth < 0) {
					healthWidth = 0;
				}

				// the part of the bar that the displayed health still shows above the real health
				int lostWidth;
				// lostWidth is how far the displayed health (column 11) still lags the real
				// health. The loop at the end lowers column 11 by 4 per frame, so the band
				// shrinks.
				if((lostWidth = 82 * this.units[selected][11] / 100 - 2 - healthWidth) > 0) {
					// Type 4 shows the band in colour 255 until its extra life is used, and in red
					// after that.
					if(this.units[selected][0] == 4 && !this.heroDowned) {
						graphics.setColor(255);
					} else {
						graphics.setColor(16711680);
					}

					graphics.fillRect(129 + healthWidth, 43, lostWidth, 6);
				}

				graphics.setColor(16765440);
				graphics.fillRect(129, 43, healthWidth, 6);
			}
		}

		graphics.setColor(100, 100, 100);
		graphics.fillRect(57, 23, 138, 8);

		// A draining stage paints the bar in one fixed colour.
		if(this.hasFlag(2048) && !this.drainStopped) {
			graphics.setColor(7150419);
		} else {
			// The index stays inside healthColors for health 0 to 500. At 500 it is 8 - 499*9/500
			// = 0, the first colour; at 1 or 0 it is 8, the last.
			graphics.setColor(healthColors[healthColors.length - 1 - (this.health - 1) * healthColors.length / 500]);
		}

		// The bar blinks while the player is being hit.
		if(this.playerHit != 1 || this.frameCount % 2 != 0) {
			// 136 pixels at 500, so health 250 draws 68.
			graphics.fillRect(58, 24, 136 * this.health / 500, 6);
		}

		// With ammo 0, the weapon icon and count blink.
		if(this.ammo != 0 || this.frameCount % 2 != 1) {
			this.drawIcon(graphics, this.weaponType, 2, this.baseY + this.panelHeight + 1);
			// The count switches to tint 3 at 1 or below.
			this.drawText(graphics, "" + this.ammo, 37, this.baseY + this.panelHeight + 6, this.screenWidth, 4, 1, this.ammo > 1? 0:3);
		}

		if(this.ammo <= 0 && this.screenState == 6 && this.hintLevel > 0) {
			this.drawText(graphics, this.strings[71], 0, 130, this.screenWidth, 1, 1, 0);
			this.drawText(graphics, this.strings[72], 0, 153, this.screenWidth, 1, 1, 0);
		}

		if(this.bombs != 0) {
			this.drawIcon(graphics, 6, 64, this.baseY + this.panelHeight + 1);
			this.drawText(graphics, "" + this.bombs, 94, this.baseY + this.panelHeight + 6, this.screenWidth, 4, 1, 0);
		}

		if(this.fullRepairs != 0) {
			this.drawIcon(graphics, 5, 127, this.baseY + this.panelHeight + 1);
			this.drawText(graphics, "" + this.fullRepairs, 154, this.baseY + this.panelHeight + 6, this.screenWidth, 4, 1, 0);
		}

		if(this.repairKits != 0) {
			this.drawIcon(graphics, 4, 180, this.baseY + this.panelHeight + 1);
			this.drawText(graphics, "" + this.repairKits, 214, this.baseY + this.panelHeight + 6, this.screenWidth, 4, 1, 0);
		}

		// The reload prompt is strings 61, framed by two blinking copies of icon 19 at the top
		// right of the panel.
		if(this.dryFireCount > 0 && this.ammo == 0) {
			int labelWidth = this.measureText(this.strings[61], 1);
			if(this.frameCount % 2 != 1) {
				this.drawIcon(graphics, 19, this.screenWidth - labelWidth - 14 - 2 - 2, this.baseY + 2);
				this.drawIcon(graphics, 19, this.screenWidth - 7 - 2, this.baseY + 2);
			}

			this.drawText(graphics, this.strings[61], this.screenWidth - labelWidth - 7 - 2 - 1, this.baseY + 2, 0, 4, 1, 3);
		}

		// let the displayed health catch up with the real health
		for(int i = 0; i < this.units.length; ++i) {
			if(this.units[i][1] != -1) {
				// For type 4, column 11 is pinned at 100, so its HUD band always spans from
				// current health to full.
				if(this.units[i][0] == 4) {
					this.units[i][11] = 100;
				} else if(this.units[i][11] > this.units[i][5]) {
					this.units[i][11] -= 4;
				} else {
					this.units[i][11] = this.units[i][5];
				}
			}
		}

	}

	private void drawWrappedText(Graphics graphics, String text) {
		String[] lines;
		if((lines = this.wrapText(text, this.screenWidth - 10, 0)) != null) {
			for(int i = 0; i < lines.length; ++i) {
				// The y starts at 11 divided by the line count: one line sits at 11, two lines at
				// 5 and 25.
				this.drawText(graphics, lines[i], 0, 11 / lines.length + i * 20, this.screenWidth, 1, 0, 0);
			}
		}

	}

	private void drawBorderFlash(Graphics graphics) {
		if(this.hurtTimer > 0) {
			// Valid only for hurtTimer 1 to 4, the indices of flashAlpha after the check above.
			graphics.setColor(flashAlpha[this.hurtTimer], 0, 0);
			graphics.fillRect(0, this.baseY - 1, this.screenWidth, 1);
			graphics.fillRect(0, this.baseY + this.panelHeight, this.screenWidth, 1);
		}

	}

	private void drawSoftKeys(Graphics graphics) {
		if(this.softKeyLabels[0] != null) {
			this.drawText(graphics, this.softKeyLabels[0], 1, this.screenHeight - 20 + 2, 0, 4, 1, 0);
		}

		if(this.softKeyLabels[1] != null) {
			// Alignment 8 puts the right caption flush against x screenWidth - 1.
			this.drawText(graphics, this.softKeyLabels[1], 0, this.screenHeight - 20 + 2, this.screenWidth - 1, 8, 1, 0);
		}

	}

	private void updateUnits(int delta) {
		for(int index = 0; index < this.units.length; ++index) {
			if(this.units[index][1] != -1) {
				// A pending exit starts here from the type 4 unit's own slot, before it takes its
				// step.
				if(this.units[index][0] == 4 && this.heroPending) {
					this.heroPending = false;
					this.heroLeaving = true;
					this.hiddenHops = 2;
					this.hopCount = 0;
					this.moveHero(index);
				}

				// A hidden unit hops every frame rather than every 200 ms. The return ends this
				// call, so the later slots are not processed that frame.
				if(this.units[index][1] == 6) {
					this.shotCount = 0;
					++this.units[index][2];
					if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
						this.units[index][2] = 0;
						this.moveHero(index);
					}

					return;
				}

				// Each slot keeps its own 200 ms animation clock in column 9. Leftover time
				// carries over, so 230 ms leaves 30.
				this.units[index][9] += delta;
				if(this.units[index][9] > 200) {
					this.units[index][9] -= 200;
					switch(this.units[index][1]) {
					case 0:
						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							this.units[index][2] = 0;
						}

						// An idle unit adds delta to its attack timer (column 8) on each 200 ms
						// step, not every frame. Once past its delay (column 7) it enters attack
						// state 3. Type 5 never attacks, and no unit starts while the player is
						// hit or in state 28.
						if(this.units[index][0] != 5 && this.attacksEnabled && this.playerHit != 1 && this.screenState != 28 && (this.units[index][8] += delta) > this.units[index][7]) {
							this.units[index][2] = 0;
							this.units[index][1] = 3;
							if(this.hasFlag(32)) {
								this.soundPlayer.addSound((byte)9, (byte)0);
							} else if(this.units[index][0] != 1 && this.units[index][0] != 0) {
								if(this.units[index][0] == 3 || this.units[index][0] == 2) {
									this.soundPlayer.addSound((byte)6, (byte)0);
								} else if(this.units[index][0] == 4) {
									this.soundPlayer.addSound((byte)7, (byte)0);
								}
							} else {
								this.soundPlayer.addSound((byte)5, (byte)0);
							}
						} else if(this.units[index][0] == 4 && this.randomInt(6) == 0) {
							this.hopCount = 0;
							this.hiddenHops = (byte)(this.randomInt(3) + 1);
							this.moveHero(index);
						}
						break;
					case 1:
						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
							this.units[index][1] = 0;
							// Finishing the entry trims that unit's delay by 50 ms while it is
							// above 300: 3000 becomes 2950.
							if(this.units[index][7] > 300) {
								this.units[index][7] -= 50;
							}
						}
						break;
					case 2:
						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							// A type 5 death sets screenState to 9 directly, keeping subState, so
							// paint starts the closing wipe at once.
							if(this.units[index][0] == 5) {
								this.screenState = 9;
							} else if(this.shouldDropKeycard()) {
								this.units[index][1] = 9;
								this.units[index][2] = 0;
								this.units[index][8] = 0;
							} else if(this.shouldDropVaccine()) {
								this.units[index][1] = 10;
								this.units[index][2] = 0;
								this.units[index][8] = 0;
							} else if(this.shouldDropRepairKit()) {
								this.units[index][1] = 7;
								this.units[index][2] = 0;
								this.units[index][8] = 0;
							} else if(this.shouldDropBomb()) {
								this.units[index][1] = 8;
								this.units[index][2] = 0;
								this.units[index][8] = 0;
							} else {
								this.units[index][1] = -1;
							}
						}
						break;
					case 3:
						// Under flag 32, any attack makes the slot 2 unit react (state 5) unless
						// it is already dying, and restarts every attack timer.
						if(this.hasFlag(32)) {
							if(this.units[2][1] != 5 && this.units[2][1] != 2) {
								this.units[2][1] = 5;
								this.units[2][2] = 0;
								this.units[2][8] = 0;
								this.resetTimers();
							}

							if(this.units[index][0] != 2 && this.units[index][0] != 3) {
								if(this.units[index][0] == 4) {
									if(this.units[index][2] > 0) {
										this.takeDamage(this.units[index][10]);
									}
								} else {
									this.takeDamage(this.units[index][10]);
								}
							} else if(this.units[index][2] > 1) {
								this.takeDamage(this.units[index][10]);
							}
						} else if(this.units[index][0] != 2 && this.units[index][0] != 3) {
							// Damage is dealt on every animation step of the attack. Types 2 and 3
							// start at frame 2, type 4 at frame 1, and others at frame 0. Without
							// flag 32 the hit also sets playerHit, which stops other idle units
							// from starting an attack until this one finishes.
							if(this.units[index][0] != 4 || this.units[index][2] > 0) {
								this.takeDamage(this.units[index][10]);
								this.playerHit = 1;
								this.resetAim();
							}
						} else if(this.units[index][2] > 1) {
							this.takeDamage(this.units[index][10]);
							this.playerHit = 1;
							this.resetAim();
						}

						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
							this.units[index][1] = 0;
							// The end of an attack clears the hit and the shake and restarts every
							// attack timer, so each unit waits its full delay again.
							this.playerHit = 0;
							this.jitterY = 0;
							this.jitterX = 0;
							this.resetTimers();
						}
						break;
					case 4:
						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
							this.units[index][1] = 0;
						}
						break;
					case 5:
						++this.units[index][2];
						if(this.units[index][2] >= animFrames[this.units[index][0]][this.units[index][1]].length) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
							// Type 4 ends its heavy hit reaction by going hidden (6), which also
							// cancels the player's shot and aim.
							if(this.units[index][0] == 4) {
								this.units[index][1] = 6;
								this.soundPlayer.requestClear();
								this.firing = false;
								this.aimPhase = 0;
							} else {
								this.units[index][1] = 0;
							}
						}
						break;
					// Pickups 7 and 8 vanish after 18 steps (3.6 s) if not taken. Pickups 9 and 10
					// loop and stay.
					case 7:
					case 8:
						++this.units[index][2];
						if(this.units[index][2] >= 18) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
							this.units[index][1] = -1;
						}
						break;
					case 9:
					case 10:
						++this.units[index][2];
						if(this.units[index][2] >= 18) {
							this.units[index][2] = 0;
							this.units[index][8] = 0;
						}
						break;
					default:
						break;
					}
				}
			}
		}

	}

	private void spawnRandomUnit() {
		int[] freeSlots = new int[5];
		this.scratchCount = 0;
		// Spawning stops once killQuota units have spawned. Pickup-goal stages raise it to 1000.
		if(this.spawnedUnits >= killQuota) {
			return;
		}

		// Under flag 4, a wave ends after waveSize + 1 spawns, and the next wave starts only when
		// no regular unit is left.
		if(this.hasFlag(4) && this.waveSpawned > this.waveSize) {
			if(this.hasActiveRegularUnits()) {
				return;
			}

			this.startWave();
		}

		for(int i = 0; i < this.units.length; ++i) {
			if(this.units[i][1] == -1) {
				freeSlots[this.scratchCount++] = i;
			}
		}

		// The free count must exceed 5 minus maxActiveUnits. With maxActiveUnits 2, at least four slots
		// must be free. freeSlots holds at most five entries.
		if(this.scratchCount > 5 - this.maxActiveUnits) {
			// A random free slot. Its unit comes from the stage layout for that slot.
			int slot = freeSlots[this.randomInt(this.scratchCount)];
			int variant = 0;
			// With two variants, a type 4 already present forces variant 1, layout 6 forces
			// variant 0, and otherwise the variant is random.
			if(buildRules[stageDefs[this.currentStage][0]][slot].length > 1) {
				if(this.hasHero()) {
					variant = 1;
				} else if(this.isCurrentWaveSpecial()) {
					variant = 0;
				} else {
					variant = this.randomInt(buildRules[stageDefs[this.currentStage][0]][slot].length);
				}
			} else if(stageDefs[this.currentStage][0] == 6 && this.hasHero()) {
				return;
			}

			this.initUnit(slot, buildRules[stageDefs[this.currentStage][0]][slot][variant][0], pointTable[buildRules[stageDefs[this.currentStage][0]][slot][variant][1]][0], pointTable[buildRules[stageDefs[this.currentStage][0]][slot][variant][1]][1], buildRules[stageDefs[this.currentStage][0]][slot][variant][2], 1);
			++this.spawnedUnits;
			++this.waveSpawned;
		}
	}

	/**
	 * Looks at type only, so a slot whose state is -1 but whose type is still 4 also counts.
	 */
	private boolean hasHero() {
		for(int i = 0; i < this.units.length; ++i) {
			if(this.units[i][0] == 4) {
				return true;
			}
		}

		return false;
	}

	private boolean isCurrentWaveSpecial() {
		// True only for buildRules layout 6.
		if(stageDefs[this.currentStage][0] == 6) {
			return true;
		} else {
			return false;
		}
	}

	private void setUnitFields(int index, int type, int state, int frame, int x, int y, int health, int layer, int delay, int timer, int animTimer, int strength) {
		this.units[index][0] = type;
		this.units[index][1] = state;
		this.units[index][2] = frame;
		this.units[index][3] = x;
		this.units[index][4] = y;
		this.units[index][5] = health;
		this.units[index][6] = layer;
		this.units[index][7] = delay;
		this.units[index][8] = timer;
		this.units[index][9] = animTimer;
		this.units[index][10] = strength;
		// Column 11, the displayed health, starts equal to health, so no loss band shows.
		this.units[index][11] = health;
	}

	private void initUnit(int index, int type, int x, int y, int layer, int state) {
		this.units[index][0] = type;
		this.units[index][1] = state;
		this.units[index][2] = 0;
		this.units[index][3] = x;
		this.units[index][4] = y;
		this.units[index][5] = 100;
		this.units[index][6] = layer;
		this.units[index][7] = this.defaultDelay;
		this.units[index][8] = 0;
		this.units[index][9] = 0;
		// Attack strength comes from unitStrengths by type, so type must be 0 to 5.
		this.units[index][10] = this.unitStrengths[type];
		this.units[index][11] = 100;
	}

	private void resetUnits() {
		for(int i = 0; i < this.units.length; ++i) {
			this.units[i][1] = -1;
			// Free slots are reset to type 1, so hasHero is false afterwards.
			this.units[i][0] = 1;
		}

	}

	// Moves the type 4 unit from the given slot to a random free slot.
	private boolean moveHero(int index) {
		boolean hidden = false;

		try {
			int[] freeSlots = new int[5];
			this.scratchCount = 0;

			for(int i = 0; i < this.units.length; ++i) {
				if(this.units[i][1] == -1) {
					freeSlots[this.scratchCount++] = i;
				}
			}

			// With no free slot, randomInt(0) throws, the catch swallows it, and the unit stays
			// where it was.
			int target = freeSlots[this.randomInt(this.scratchCount)];
			if(this.endingScene && this.hopCount > 5 && this.units[2][1] == -1) {
				target = 2;
				this.hiddenHops = 0;
			}

			int state;
			// hopCount counts hops and hiddenHops is how many hops stay hidden (state 6) before
			// the unit reappears. With hiddenHops 2 and hopCount 0, hops 1 and 2 are hidden and
			// hop 3 shows it. When heroLeaving is set it reappears as a free slot instead.
			if(++this.hopCount > this.hiddenHops) {
				if(!this.heroLeaving) {
					state = 0;
				} else {
					state = -1;
				}
			} else {
				state = 6;
				hidden = true;
			}

			if(this.endingScene && this.hiddenHops == 0) {
				state = 3;
			}

			// The unit keeps its health and attack timer but takes the spawn point and layer of
			// the new slot's first variant.
			this.setUnitFields(target, 4, state, 0, pointTable[buildRules[stageDefs[this.currentStage][0]][target][0][1]][0], pointTable[buildRules[stageDefs[this.currentStage][0]][target][0][1]][1], this.units[index][5], buildRules[stageDefs[this.currentStage][0]][target][0][2], this.defaultDelay, this.units[index][8], 0, this.unitStrengths[4]);
			// The slot left behind becomes a pickup when a respawn was requested, and is freed
			// otherwise.
			if(this.heroRespawn) {
				if(this.hasFlag(8192)) {
					this.units[index][1] = 9;
					this.keyItemDropped = true;
				} else if(this.hasFlag(16384)) {
					this.units[index][1] = 10;
				} else {
					this.units[index][1] = -1;
				}

				this.heroRespawn = false;
			} else {
				this.units[index][1] = -1;
			}
		} catch (Exception e) {
		}

		return hidden;
	}

	/**
	 * Returns whether the hit counted; callers spend ammo only then. Idle units (0) take hits. A
	 * type 4 unit already in the light reaction 4 also takes hits that are not forced. Units in
	 * entry state 1 past frame 2 take damage too. heavy picks reaction 5 over 4.
	 */
	private boolean applyDamage(int index, int damage, boolean heavy, boolean force) {
		if(this.mode == 1) {
			// Mode 1 adds half the damage, rounded down: 34 becomes 51.
			damage += damage / 2;
		}

		// Under flag 32, hitting the type 5 unit sets the player's health to 0.
		if(this.hasFlag(32) && this.units[index][0] == 5) {
			this.units[index][1] = 2;
			this.health = 0;
			return true;
		} else if(this.units[index][1] == 0 || this.units[index][0] == 4 && !force && this.units[index][1] == 4) {
			// A new reaction starts from frame 0, but a hit during a reaction keeps its frame.
			if(this.units[index][1] != 4 && this.units[index][1] != 5) {
				this.units[index][2] = 0;
			}

			this.units[index][8] = 0;
			// Type 5 dies in one hit.
			if(this.units[index][0] == 5) {
				this.units[index][1] = 2;
			} else if(this.units[index][0] == 4) {
				this.units[index][5] -= damage;
				if(this.units[index][5] <= 0) {
					// The first lethal hit on type 4 is survived: heroDowned marks that extra
					// life as used and health is refilled. The next lethal hit kills it.
					if(this.heroDowned) {
						this.units[index][1] = 2;
						++this.destroyedUnits;
					} else {
						this.heroRespawn = true;
						this.units[index][1] = 6;
						this.heroDowned = true;
						this.restoreHeroHealth();
					}
				} else if(heavy) {
					this.units[index][1] = 5;
				} else {
					this.units[index][1] = 4;
				}
			} else {
				this.units[index][5] -= damage;
				if(this.units[index][5] <= 0) {
					this.units[index][1] = 2;
					++this.destroyedUnits;
				} else if(heavy) {
					this.units[index][1] = 5;
				} else {
					this.units[index][1] = 4;
				}
			}

			return true;
		} else if(this.units[index][1] == 1 && this.units[index][2] > 2) {
			// During entry, types 0 and 1 take damage only above 50 health and then restart their
			// entry. Other types take it without interruption.
			if(this.units[index][0] != 1 && this.units[index][0] != 0) {
				this.units[index][5] -= damage;
			} else if(this.units[index][5] > 50) {
				this.units[index][2] = 0;
				this.units[index][8] = 0;
				this.units[index][5] -= damage;
			}

			if(this.units[index][5] <= 0) {
				this.units[index][1] = 2;
				++this.destroyedUnits;
			}

			return true;
		} else {
			return false;
		}
	}

	private void restoreHeroHealth() {
		for(int i = 0; i < this.units.length; ++i) {
			// Refills to 100 every slot whose type is 4.
			if(this.units[i][0] == 4) {
				this.units[i][5] = 100;
			}
		}

	}

	private boolean hasActiveRegularUnits() {
		for(int i = 0; i < this.units.length; ++i) {
			// True when a slot holding a type other than 4 or 5 is in use, including pickups.
			if(this.units[i][0] != 5 && this.units[i][0] != 4 && (this.units[i][1] != -1 || this.units[i][1] >= 7)) {
				return true;
			}
		}

		return false;
	}

	private void resetTimers() {
		// Only slots in use have their attack timer cleared.
		for(int i = 0; i < this.units.length; ++i) {
			if(this.units[i][1] != -1) {
				this.units[i][8] = 0;
			}
		}

	}

	private boolean shouldDropRepairKit() {
		// Flag 1024 always drops a kit. Under flag 64 with 128, a kit drops on the sixth death
		// without one, or at 20% each time. Under 64 alone, the chance is 20% while fewer than
		// three kits have been taken.
		if(this.hasFlag(1024)) {
			return true;
		} else {
			if(this.hasFlag(64)) {
				if(this.hasFlag(128)) {
					if(this.pickupSpawnCount++ > 4) {
						this.pickupSpawnCount = 0;
						return true;
					}

					if(this.randomInt(10) < 2) {
						this.pickupSpawnCount = 0;
						return true;
					}
				} else if(this.pickupCount <= 2 && this.randomInt(10) < 2) {
					return true;
				}
			}

			return false;
		}
	}

	private boolean shouldDropBomb() {
		// Under flag 256, a 15% chance while no bomb has been picked up this stage.
		return this.hasFlag(256)? this.bombPickups < 1 && this.randomInt(20) < 3:false;
	}

	private boolean shouldDropKeycard() {
		// Fires at most once, after half the quota is destroyed. killQuota 7 needs 3. The keycard is
		// checked before the vaccine, so with both flags set the vaccine never fires here.
		if(!this.keyItemDropped && this.hasFlag(8192) && this.destroyedUnits >= killQuota / 2) {
			this.keyItemDropped = true;
			return true;
		}

		return false;
	}

	private boolean shouldDropVaccine() {
		// Same rule as the keycard, for flag 16384. Both share keyItemDropped, so at most one
		// drops per stage.
		if(!this.keyItemDropped && this.hasFlag(16384) && this.destroyedUnits >= killQuota / 2) {
			this.keyItemDropped = true;
			return true;
		}

		return false;
	}

	private void updateTimers(int delta) {
		if(this.aimPhase == 5) {
			if(this.weaponType == 1) {
				// With weaponType 1, the fourth call ends action state 5. Otherwise the sixth call
				// ends it.
				if(this.reloadStep++ >= 3) {
					this.reloadStep = 0;
					this.aimPhase = 0;
				}
			} else if(this.reloadStep++ >= 5) {
				this.reloadStep = 0;
				this.aimPhase = 0;
			}
		}

		if(this.weaponType == 3 && this.firing) {
			this.chargeTimer += delta;
			// Adds one charge per 100 ms, keeping the remainder, capped at maxCharge.
			if(this.chargeTimer > 100L) {
				this.chargeTimer -= 100L;
				if(this.charge < this.maxCharge) {
					++this.charge;
				}
			}
		}

		// Under flag 16, the drift moves every second frame.
		if(!this.hasFlag(16) || this.frameCount % 2 == 0) {
			if(this.moveDir == 1) {
				this.moveCursorLeft();
			} else if(this.moveDir == 2) {
				this.moveCursorRight();
			}

		}
	}

   private void updateAim(boolean recalcTimer) {
      // The aim point is the target's position plus spriteBounds columns 2 and 3, in screen
      // coordinates.
      this.targetX = this.units[this.targetSlot][3] + spriteBounds[this.units[this.targetSlot][0]][2];
      this.targetY = this.baseY + this.units[this.targetSlot][4] + spriteBounds[this.units[this.targetSlot][0]][3];
      if (this.units[this.targetSlot][1] >= 7) {
         // A pickup target pulses its arms from 9 down to 3 over seven frames and puts the aim in
         // phase 6.
         this.aimSpread = 9 - this.frameCount % 7;
         this.aimPhase = 6;
      } else {
         if (recalcTimer) {
            // The timer is 12 at aimLevel 0 and 0 once aimLevel reaches aimSteps. With aimSteps 3
            // and aimLevel 1 it is 8.
            this.aimSpread = 12 - 12 * this.aimLevel / this.aimSteps;
         }

         // The adjustments below apply only when the weapon faces a live, non-dying target with
         // ammo, or under flag 16.
         if (this.hasFlag(16)
            || this.units[this.targetSlot][1] != -1 && this.aimSlot == this.targetSlot && this.ammo != 0
               && this.units[this.targetSlot][1] != 2) {
            if (this.playerHit == 1) {
               this.targetX += this.jitterX * 2;
               this.targetY = this.targetY + this.jitterY * 2;
            }

            // While weapon 2 is held, the aim jumps 1 pixel up on even frames.
            if (this.weaponType == 2 && this.firing) {
               this.targetY = this.targetY - (this.frameCount % 2 == 0 ? 1 : 0);
            }

            if (this.aimPhase != 1) {
               // Once aimed, the gap closes to 1 pixel.
               if (this.aimPhase == 2) {
                  if (this.weaponType == 1) {
                     this.aimSpread = 5;
                  } else {
                     this.aimSpread = 1;
                  }
               } else if (this.aimPhase == 3) {
                  // After a hit the aim keeps settling, one level per call from drawAimCursor, up
                  // to aimSteps.
                  if (this.aimLevel < this.aimSteps && recalcTimer) {
                     this.aimLevel++;
                  }
               } else if (this.aimPhase == 4) {
                  if (this.weaponType == 3 && this.firing) {
                     byte top = spriteBounds[this.units[this.targetSlot][0]][3];
                     byte bottom = spriteBounds[this.units[this.targetSlot][0]][5];
                     // Charging lifts the aim by a share of the span between spriteBounds columns
                     // 3 and 5. For type 0 that span is 38 - 14 = 24 pixels, so half charge lifts
                     // 12.
                     int lift = (top - bottom) * this.charge / this.maxCharge;
                     this.targetY = this.targetY - lift;
                  }

                  if (recalcTimer) {
                     // The gap shrinks with charge: 12 at 0 and 0 at full.
                     this.aimSpread = 12 - 12 * this.charge / this.maxCharge;
                  }
               }
            }

            // A falling target (state 1, except types 2 and 3) moves the aim from 40 pixels lower
            // up to rest. With 5 frames, frame 2 adds 40 - 16 = 24.
            if (this.units[this.targetSlot][1] == 1 && this.units[this.targetSlot][0] != 2 && this.units[this.targetSlot][0] != 3) {
               int drop = 40 - 40 * this.units[this.targetSlot][2] / animFrames[this.units[this.targetSlot][0]][this.units[this.targetSlot][1]].length;
               this.targetY += drop;
            }

            if (this.weaponType == 1) {
               this.aimSpread = 1;
            }
         }
      }
   }

   private int getSelectedIndex() {
      // -1 when the cursor's slot is empty.
      return this.units[this.targetSlot][1] == -1 ? -1 : this.targetSlot;
   }

   private void moveCursorLeft() {
      // Slots run from 0 to 4. moveDir is 1 here and 2 when moving right, recording direction
      // when the new slot holds nothing hittable.
      if (this.targetSlot > 0) {
         this.targetSlot--;
         // A slot counts as hittable when it is idle, falling past frame 0, or holding a pickup.
         // Otherwise moveDir keeps the cursor drifting.
         if (this.units[this.targetSlot][1] == 0
            || this.units[this.targetSlot][1] == 1 && this.units[this.targetSlot][2] > 0
            || this.units[this.targetSlot][1] >= 7) {
            this.moveDir = 0;
         } else {
            this.moveDir = 1;
         }

         // Moving the cursor cancels the aim build-up.
         this.resetAim();
      }
   }

   private void moveCursorRight() {
      // Slot 4 is the right edge.
      if (this.targetSlot < 4) {
         this.targetSlot++;
         if (this.units[this.targetSlot][1] == 0
            || this.units[this.targetSlot][1] == 1 && this.units[this.targetSlot][2] > 0
            || this.units[this.targetSlot][1] >= 7) {
            this.moveDir = 0;
         } else {
            this.moveDir = 2;
         }

         this.resetAim();
      }
   }

   private void resetAim() {
      // Weapon 3 restarts its charge, while other weapons let an ongoing reload (state 5) finish.
      if (this.weaponType == 3) {
         this.charge = 0;
         this.aimPhase = 0;
      } else if (this.aimPhase != 5) {
         this.aimPhase = 0;
         this.aimLevel = 0;
      }

      this.firing = false;
   }

   private void advanceAim() {
      // The weapon turns one slot per frame, and the aim builds only once it faces the target.
      if (this.targetSlot > this.aimSlot) {
         this.aimSlot++;
      } else if (this.targetSlot < this.aimSlot) {
         this.aimSlot--;
      } else if (this.aimPhase == 1) {
         // Rising aim reaches phase 2 after aimSteps frames: three normally, two in mode 4.
         this.aimLevel++;
         if (this.aimLevel >= this.aimSteps) {
            this.aimPhase = 2;
         }
      } else if (this.aimPhase == 0 && this.units[this.targetSlot][1] != -1
         && (this.units[this.targetSlot][1] == 0 || this.units[this.targetSlot][1] == 1 && this.units[this.targetSlot][2] > 2)) {
         // Aiming starts only on a unit standing (0) or falling past frame 2. Weapon 3 starts
         // charging; the others start rising unless the weapon is firing.
         if (this.weaponType == 3) {
            this.aimPhase = 4;
            this.aimLevel = 0;
         } else if (!this.firing) {
            this.aimPhase = 1;
            this.aimLevel = 0;
         }
      }

      // A hit also jolts the aim.
      if (this.playerHit == 1) {
         // Rerolls the shake offsets that updateAim applies, doubled, while playerHit is 1.
         this.jitterX = randomInt(7) - 3;
         this.jitterY = randomInt(7) - 3;
      }
   }

   private void playOpeningMoves() {
      if (this.hasFlag(16)) {
         this.updateAim(false);
      }

      // The nine path entries take 18 frames at one per two frames. Three more even frames then
      // pass before play begins.
      if (this.frameCount % 2 == 0) {
         if (this.openingIndex < openingPath.length) {
            this.aimSlot = openingPath[this.openingIndex++];
            this.targetSlot = this.aimSlot;
         } else if (this.openingIndex++ > openingPath.length + 1) {
            this.openingIndex = 0;
            this.subState = 2;
            this.soundPlayer.addSound((byte)(this.weaponType + 50), (byte)0);
         }
      }
   }

   private int computeAttackPower() {
      // Base damage from the target type and the weapon.
      int power = attackTable[this.units[this.targetSlot][0]][this.weaponType];
      // Weapons 0 and 2 scale with the aim timer and lose a third while still rising. With base
      // 34, aimLevel 2 and aimSteps 3: 68/3 = 22, then 22 - 7 = 15.
      if (this.weaponType == 0 || this.weaponType == 2) {
         power = power * this.aimLevel / this.aimSteps;
         if (this.aimPhase == 1) {
            power -= power / 3;
         }
      }

      if (this.weaponType == 3) {
         power = power * this.charge / this.maxCharge;
      }

      if (this.weaponType == 2 && this.charge == this.maxCharge) {
         power = 0;
      }

      return power;
   }

   private void startWave() {
      // waveSize is 3 to 6, so a wave brings 4 to 7 spawns.
      this.waveSize = (byte)(randomInt(4) + 3);
      this.waveSpawned = 0;
   }

   private void startReload() {
      // updateWeapon refills after the delay, while updateTimers runs the lowering animation
      // through reloadStep.
      this.aimPhase = 5;
      this.reloading = true;
   }

   private void updateWeapon() {
      if (this.reloading) {
         if (this.weaponType == 1) {
            // Reload lasts 3 ticks for weapon 1 and 5 for the others. The counter is checked
            // before it is incremented, so from zero the refill comes on the 4th or 6th call.
            if (this.reloadTicks >= 3) {
               this.reloadClip();
               this.reloadTicks = 0;
               this.reloading = false;
            }
         } else if (this.reloadTicks >= 5) {
            this.reloadClip();
            this.reloadTicks = 0;
            this.reloading = false;
         }

         this.reloadTicks++;
      }

      // While firing, weapon 2 fires by itself every second frame and spends one
      // point per hit.
      if (this.playerHit != 1
         && (this.aimPhase == 2 || this.aimPhase == 1 || this.aimPhase == 3)
         && this.ammo > 0
         && this.weaponType == 2
         && this.firing
         && this.frameCount % 2 == 0) {
         // A hit counts only under applyDamage's rules. The weapon keeps recoiling even on a miss.
         int power = this.computeAttackPower();
         int effect = 0;
         boolean hit;
         if (this.aimPhase == 1 || this.shotCount <= 2) {
            hit = this.applyDamage(this.targetSlot, power, false, true);
         } else {
            hit = this.applyDamage(this.targetSlot, power, true, true);
            effect = 10;
         }

         if (hit) {
            this.soundPlayer.queueAssault();
            this.shotCount++;
            this.aimPhase = 3;
            this.spawnParticles(this.targetX, this.targetY, 10, effect);
            this.ammo--;
         }

         this.recoilStep = 2;
      }

      // A queued press is retried once per call while fireQueueTicks is 0 to 4, so five times, and then
      // dropped.
      if (this.fireQueued) {
         if (this.fireQueueTicks >= 5) {
            this.fireQueued = false;
         } else {
            this.pressFire();
         }

         this.fireQueueTicks++;
      }

      // Recoil runs 2, 1, 0 over the following frames.
      if (this.recoilStep > 0) {
         this.recoilStep--;
      }
   }

   private void pressFire() {
      this.flashing = false;
      // Ignored during the opening sweep (sub-state 1).
      if (this.subState == 1) {
         return;
      }

      // States 7 to 10 are pickups, and collecting one empties the slot (-1). State 7 adds a
      // repair kit to repairKits, capped at 99.
      if (this.units[this.targetSlot][1] == 7) {
         this.soundPlayer.addSound((byte)11, (byte)1);
         this.units[this.targetSlot][1] = -1;
         this.pickupCount++;
         if (this.repairKits < 99) {
            this.repairKits++;
         }

         return;
      }

      if (this.units[this.targetSlot][1] == 8) {
         this.soundPlayer.addSound((byte)11, (byte)1);
         this.units[this.targetSlot][1] = -1;
         this.bombPickups++;
         if (this.bombs < 99) {
            this.bombs++;
         }

         return;
      }

      if (this.units[this.targetSlot][1] == 9) {
         this.soundPlayer.addSound((byte)11, (byte)1);
         this.units[this.targetSlot][1] = -1;
         // Key items cut the attack delay for new units by a quarter: 3000 becomes 2250.
         this.defaultDelay = this.defaultDelay - this.defaultDelay / 4;
         this.keyItemTaken = true;
         return;
      }

      if (this.units[this.targetSlot][1] == 10) {
         this.soundPlayer.addSound((byte)11, (byte)1);
         this.units[this.targetSlot][1] = -1;
         this.defaultDelay = this.defaultDelay - this.defaultDelay / 4;
         this.keyItemTaken = true;
         // Also stops the health drain in tickStageTimer.
         this.drainStopped = true;
      } else {
         // When out of ammo, play the empty sound and move one hint from hintsLeft into hintLevel.
         if (this.ammo <= 0) {
            this.soundPlayer.addSound((byte)4, (byte)1);
            this.dryFireCount++;
            // Only the first two dry fires of a fresh game add a hint.
            if (this.hintsLeft > 0) {
               this.hintLevel++;
               this.hintsLeft--;
            }

            return;
         }

         // ammo is positive here. The shot is fired only outside screenState 28,
         // playerHit 1 and reload; otherwise it is queued below.
         if (this.screenState != 28 && this.playerHit != 1 && this.ammo > 0 && this.aimPhase != 5) {
            int power = this.computeAttackPower();
            boolean hit;
            int effect;
            // Weapon 2 only opens the burst here. updateWeapon keeps firing while it is held.
            if (this.weaponType == 2) {
               hit = this.applyDamage(this.targetSlot, power, false, false);
               if (hit) {
                  this.shotCount++;
                  this.firing = true;
                  this.soundPlayer.addSound((byte)2, (byte)1);
                  this.aimPhase = 3;
                  this.recoilStep = 2;
                  this.ammo--;
                  if (!this.flashing) {
                     this.spawnParticles(this.targetX, this.targetY, 10, 0);
                  }
               }
            } else if (this.weaponType == 0) {
               effect = 0;
               // Weapon 0 hits lightly while the aim is still rising (phase 1), and heavily once
               // aimed.
               if (this.aimPhase == 1) {
                  hit = this.applyDamage(this.targetSlot, power, false, false);
               } else {
                  hit = this.applyDamage(this.targetSlot, power, true, false);
                  effect = 10;
               }

               if (hit) {
                  this.shotCount++;
                  this.soundPlayer.addSound((byte)0, (byte)1);
                  this.firing = true;
                  this.aimPhase = 3;
                  this.recoilStep = 2;
                  this.ammo--;
                  if (!this.flashing) {
                     this.spawnParticles(this.targetX, this.targetY, 10, effect);
                  }
               }
            } else if (this.weaponType == 3) {
               // Weapon 3 only starts charging here. Its point is spent when releaseFire
               // releases the shot.
               this.shotCount++;
               this.charge = 0;
               this.firing = true;
               this.aimPhase = 4;
            } else if (this.weaponType == 1) {
               // Weapon 1 always lands a heavy hit and does not add to shotCount.
               hit = this.applyDamage(this.targetSlot, power, true, false);
               if (hit) {
                  this.soundPlayer.addSound((byte)1, (byte)1);
                  this.reloadStep = 0;
                  this.firing = true;
                  this.aimPhase = 3;
                  this.recoilStep = 2;
                  this.ammo--;
                  if (!this.flashing) {
                     this.spawnParticles(this.targetX, this.targetY, 10, 10);
                  }
               }
            }

            // A shot attempt, hit or not, clears any queued press.
            this.fireQueued = false;
         } else {
            // From idle or reload, a fresh queue restarts the five-call window, and a second
            // press while queued does nothing. In other states the window keeps running.
            if (this.aimPhase == 0 || this.aimPhase == 5) {
               if (this.fireQueued) {
                  return;
               }

               this.fireQueueTicks = 0;
            }

            this.fireQueued = true;
         }
      }
   }

   private void reloadClip() {
      byte capacity;
      // mode 8 doubles the magazine. The largest, 30, becomes 60, which still fits in a byte.
      if (this.mode == 8) {
         capacity = (byte)(this.baseAmmo[this.weaponType] * 2);
      } else {
         capacity = this.baseAmmo[this.weaponType];
      }

      // Under flag 512 the refill comes out of reserveAmmo. For example, capacity 12 with 5 left
      // and 10 owed moves 7, leaving 3 owed. If ammo is above capacity, missing is
      // negative and the surplus goes back into reserveAmmo.
      if (this.hasFlag(512)) {
         byte missing = (byte)(capacity - this.ammo);
         if (this.reserveAmmo > missing) {
            this.reserveAmmo -= missing;
            this.ammo += missing;
         } else if (this.reserveAmmo > 0) {
            this.ammo += this.reserveAmmo;
            this.reserveAmmo = 0;
         } else {
            this.reserveAmmo = 0;
         }
      } else {
         this.ammo = capacity;
      }

      // Each reload also takes back one dry-fire count and one hint.
      if (this.dryFireCount > 0) {
         this.dryFireCount--;
      }

      if (this.hintLevel > 0) {
         this.hintLevel--;
      }
   }

   private void applyRepairKit() {
      if (this.repairKits > 0 && this.health != 500) {
         // Adds 190 health, capped at 500: 400 becomes 500 and a kit is still spent.
         this.health = this.health + 190 > 500 ? 500 : this.health + 190;
         this.repairKits--;
      }
   }

   private void applyFullRepair() {
      if (this.fullRepairs > 0 && this.health != 500) {
         // A full repair is not spent at full health.
         this.health = 500;
         this.fullRepairs--;
      }
   }

   private void detonateBombs() {
      if (this.playerHit != 1 && this.bombs > 0) {
         for (int index = 0; index < this.units.length; index++) {
            if (this.units[index][1] != -1) {
               // Hidden type 4 units are brought out so the blast can reach them.
               if (this.units[index][1] == 6) {
                  this.units[index][2] = 0;
                  this.units[index][8] = 0;
                  this.units[index][1] = 0;
               }

               // Bomb damage comes from attackTable column 4 and always lands heavy.
               this.applyDamage(index, attackTable[this.units[index][0]][4], true, false);
            }

            // Starts the flash and shake countdown that paint reads.
            this.blastTicks = 5;
         }

         this.soundPlayer.addSound((byte)10, (byte)0);
         this.bombs--;
         // Thirty particles from screen point (120, 177).
         this.spawnParticles(120, 177, 11, 0);
      }
   }

   private void releaseFire() {
      // Releasing only acts in the aiming, aimed, post-hit or charging phases, with ammo left and
      // no hit in progress.
      if (this.playerHit != 1
         && (this.aimPhase == 2 || this.aimPhase == 1 || this.aimPhase == 3 || this.aimPhase == 4)
         && this.ammo > 0) {
         if (this.weaponType == 3) {
            int power = this.computeAttackPower();
            int effect = 0;
            boolean hit;
            // Releasing at full charge, when charge equals maxCharge, lands a heavy hit.
            if (this.charge == this.maxCharge) {
               hit = this.applyDamage(this.targetSlot, power, true, false);
               effect = 10;
            } else {
               hit = this.applyDamage(this.targetSlot, power, false, false);
            }

            if (hit) {
               this.soundPlayer.addSound((byte)0, (byte)1);
               this.chargedShots++;
               this.ammo--;
               this.firing = false;
               this.aimPhase = 0;
               this.charge = 0;
               this.flashPending = true;
               this.spawnParticles(this.targetX, this.targetY, 10, effect);
            }
         }

         // Letting go of weapon 2 ends its burst.
         if (this.weaponType == 2) {
            this.soundPlayer.requestClear();
            this.firing = false;
            this.aimPhase = 0;
         }
      }
   }

   private void tickStageTimer(int amount) {
      // Flag 1 makes stageTimer count down instead of up.
      if (this.hasFlag(1)) {
         this.stageTimer -= amount;
      } else {
         this.stageTimer += amount;
      }

      // Flag 2048 drains health on every call until a state 10 pickup sets drainStopped. Stage
      // 26 drains 1 instead of 2.
      if (this.hasFlag(2048) && !this.drainStopped) {
         // At about ten frames per second, 2 per call drains 500 health in roughly 25 s.
         if (this.currentStage == 26) {
            this.health--;
         } else {
            this.health -= 2;
         }
      }
   }

   /**
    * Builds a stage from stageDefs[currentStage]. Any exception is swallowed, which can leave the
    * stage only partly set up.
    */
   private void loadLevel() {
      try {
         this.resetUnits();
         this.clearFlags();
         this.clearParticles();
         this.backgroundImage = null;
         this.overlayImage = null;
         // Old images are dropped, then a collection and a short sleep come before the new
         // background is decoded.
         System.gc();
         Thread.sleep(20L);
         this.destroyedUnits = 0;
         // The pickedWeapon is read before currentStage may change to 52, so stage 1 always uses it.
         if (this.currentStage == 1) {
            this.weaponType = this.pickedWeapon;
         } else {
            this.weaponType = stageDefs[this.currentStage][2];
         }

         // When cell 1 is not owned, stage 1 takes its setup from row 52. It is switched back to 1
         // below, after every stageDefs and buildRules read.
         if (this.currentStage == 1 && this.stageStatus[1] != 3) {
            this.currentStage = 52;
         }

         this.flags = stageDefs[this.currentStage][8];
         this.loadBackground(stageDefs[this.currentStage][1]);
         // Flag 128 stages are won by collecting: column 3 becomes the pickup goal and the kill
         // goal rises to 1000.
         if (this.hasFlag(128)) {
            this.pickupQuota = (byte)stageDefs[this.currentStage][3];
            killQuota = 1000;
         } else {
            killQuota = stageDefs[this.currentStage][3];
            this.pickupQuota = 0;
         }

         this.maxActiveUnits = stageDefs[this.currentStage][4];
         // Column 5 times 120 ms: 25 gives 3000 ms.
         this.defaultDelay = stageDefs[this.currentStage][5] * 120;
         this.health = stageDefs[this.currentStage][6];
         if (this.hasFlag(512)) {
            // reserveAmmo must be set before reloadClip below. Under flag 512 that call
            // refills from it, starting from zero points.
            this.reserveAmmo = (byte)stageDefs[this.currentStage][7];
            this.stageTimer = 0L;
         } else {
            this.stageTimer = stageDefs[this.currentStage][7];
         }

         this.pickupCount = 0;
         // ammo is zeroed first, so reloadClip fills the whole magazine, or counts the full
         // magazine as missing under flag 512.
         this.ammo = 0;
         this.reloadClip();
         if (this.hasFlag(4)) {
            this.startWave();
         }

         // Flag 16 fills all five slots at once with state -1, so each free slot still carries a
         // type and position for the narrow view.
         if (this.hasFlag(16)) {
            for (int slot = 0; slot < 5; slot++) {
               this.initUnit(
                  slot,
                  buildRules[stageDefs[this.currentStage][0]][slot][0][0],
                  pointTable[buildRules[stageDefs[this.currentStage][0]][slot][0][1]][0],
                  pointTable[buildRules[stageDefs[this.currentStage][0]][slot][0][1]][1],
                  buildRules[stageDefs[this.currentStage][0]][slot][0][2],
                  -1
               );
            }

            this.advanceAim();
         }

         // Flag 32 places the type 5 unit, idle, in slot 2.
         if (this.hasFlag(32)) {
            this.initUnit(
               2,
               5,
               pointTable[buildRules[stageDefs[this.currentStage][0]][2][0][1]][0],
               pointTable[buildRules[stageDefs[this.currentStage][0]][2][0][1]][1],
               buildRules[stageDefs[this.currentStage][0]][2][0][2],
               0
            );
         }

         if (this.currentStage == 52) {
            this.currentStage = 1;
         }

         this.chargedShots = 0;
         this.spawnedUnits = 0;
         this.hurtTimer = 0;
         this.playerHit = 0;
         this.keyItemDropped = false;
         this.heroLeaving = false;
         this.heroDowned = false;
         this.nextState = 0;
         this.weaponDrop = 0;
         this.bombPickups = 0;
         this.drainStopped = false;
         this.keyItemTaken = false;
         this.openingIndex = 0;
         // The cursor and the weapon start on slot 2, the centre.
         this.targetSlot = 2;
         this.aimSlot = 2;
         this.moveDir = 0;
         this.recoilStep = 0;
         this.aimPhase = 0;
         this.resetAim();
      } catch (Exception e) {
      }
   }

   private boolean hasFlag(int mask) {
      // Tests the bits taken from stageDefs column 8 for the stage in play.
      return (this.flags & mask) != 0;
   }

   /**
    * Maps a grid cell to the first of the three cells beneath it in the next grid row. Rows hold
    * cells 1, 2 to 4, 5 to 9, and so on up to 37 to 49, and a cell in row r (from 0) maps to cell
    * + 2r + 1. Example: 3 gives 6, so its successors are 6, 7 and 8. Cells 37 and up give 0, and
    * cell 0 gives -1.
    */
   private static byte toRingIndex(byte value) {
      int step = 1;
      int lower = 0;
      int upper = 1;

      for (int ring = 0; ring < 7; ring++) {
         if (value >= lower && value < upper) {
            return (byte)(value + step - 2);
         }

         lower = upper;
         upper += step;
         step += 2;
      }

      return 0;
   }

   /**
    * Returns a cell in the row above whose three successors include the given cell: the middle one
    * for inner cells and the nearer end for edge cells. Example: 7 gives 3, and 5 and 9 give 2 and
    * 4. Cell 1 wraps to 43, the middle of the last row.
    */
   private static byte mapCellIndex(byte value) {
      switch (value) {
         case 1:
            return 43;
         case 2:
            return 1;
         case 3:
            return 1;
         case 4:
            return 1;
         case 5:
            return 2;
         case 9:
            return 4;
         case 10:
            return 5;
         case 16:
            return 9;
         case 17:
            return 10;
         case 25:
            return 16;
         case 26:
            return 17;
         case 36:
            return 25;
         case 37:
            return 26;
         case 49:
            return 36;
         default:
            if (value > 37 && value < 49) {
               return (byte)(value - 12);
            } else if (value > 26 && value < 37) {
               return (byte)(value - 10);
            } else if (value > 17 && value < 25) {
               return (byte)(value - 8);
            } else if (value > 10 && value < 16) {
               return (byte)(value - 6);
            } else {
               return (byte)(value > 5 && value < 9 ? value - 4 : 1);
            }
      }
   }

   private void countClearedStages() {
      byte owned = 0;

      for (int cell = 1; cell < 52; cell++) {
         if (this.stageStatus[cell] == 3) {
            owned++;
         }
      }

      // Example: 17 owned cells give 17 * 100 / 51 = 33.
      this.progressPercent = (byte)(owned * 100 / 51);
   }

   /**
    * Returns the first listed cell of type 1, or nextStages[0] whatever its type if none
    * qualifies.
    */
   private byte firstOpenStage() {
      for (int index = 0; index < this.nextStages.length; index++) {
         if (this.nextStages[index] != -1 && this.stageStatus[this.nextStages[index]] == 1) {
            return this.nextStages[index];
         }
      }

      return this.nextStages[0];
   }

   private boolean hasClearedStage() {
      // True on the first owned cell from 1 to 51.
      for (int cell = 1; cell < 52; cell++) {
         if (this.stageStatus[cell] == 3) {
            return true;
         }
      }

      return false;
   }

   /**
    * Marks the cell as owned (3) and rebuilds nextStages as its three successors. first must be
    * at least 0, and first + 2 must be a valid index into stageStatus.
    */
   private void markStageCleared(byte cell) {
      this.stageStatus[cell] = 3;
      this.lastStage = cell;
      // Example: clearing 3 offers 6, 7 and 8. With all requirements met, the loop ends with
      // currentStage 6.
      byte first = toRingIndex(cell);
      this.nextStages[0] = first;
      this.nextStages[1] = (byte)(first + 1);
      this.nextStages[2] = (byte)(first + 2);
      this.newlyOpened[0] = false;
      this.newlyOpened[1] = false;
      this.newlyOpened[2] = false;

      // Offsets run from 2 down to 0, so currentStage ends on the lowest successor that meets its
      // requirement. A failing successor is reset to 0 even if it was open or owned. newlyOpened
      // marks only cells newly opened here.
      for (int offset = 2; offset >= 0; offset--) {
         if (this.isRequirementMet(first + offset)) {
            if (this.stageStatus[first + offset] == 0) {
               this.newlyOpened[offset] = true;
               this.stageStatus[first + offset] = 1;
            }

            this.currentStage = (byte)(first + offset);
         } else {
            this.stageStatus[first + offset] = 0;
         }
      }
   }

    // ============ showPickupMessage ============
    private void showPickupMessage() {
        // Each kind sets one bit in itemBits or modeBits the first time it is found. Finding the
        // same kind again increments fullRepairs and shows message 107 instead. currentStage must
        // lie in 37..49, the range pickupKinds covers. Outside it the exception is swallowed and
        // wrappedLines keeps its old text.
        try {
            String text = this.strings[56] + " :" + "\n";
            int message = -1;
            switch (pickupKinds[this.currentStage - 37]) {
                case 0:
                    if ((1 & this.itemBits) != 0) {
                        if (hasModeBit((byte) 2)) {
                            this.fullRepairs++;
                            message = 107;
                            // rewardIcon values match the unlockedItems slots filled in
                            // refreshUnlockedItems, e.g. 5 is the fullRepairs slot.
                            this.rewardIcon = 5;
                            break;
                        }
                        // The mode 2 unlock comes only from a first clear of the cell. Clearing it
                        // again gives a full repair.
                        if (this.stageStatus[this.currentStage] != 3) {
                            setModeBit((byte) 2);
                            message = 101;
                            this.rewardIcon = 8;
                            break;
                        }
                        this.fullRepairs++;
                        message = 107;
                        this.rewardIcon = 5;
                        break;
                    }
                    this.itemBits |= 1;
                    message = 1;
                    this.rewardIcon = 1;
                    // pickedWeapon records which of items 1 to 3 was taken. showStoryPage uses it while
                    // currentStage is 1.
                    this.pickedWeapon = 1;
                    break;
                case 1:
                    if ((2 & this.itemBits) != 0) {
                        this.fullRepairs++;
                        message = 107;
                        this.rewardIcon = 5;
                        break;
                    }
                    this.itemBits |= 2;
                    message = 2;
                    this.rewardIcon = 2;
                    this.pickedWeapon = 2;
                    break;
                case 2:
                    if ((8 & this.itemBits) != 0) {
                        this.fullRepairs++;
                        message = 107;
                        this.rewardIcon = 5;
                        break;
                    }
                    this.itemBits |= 8;
                    message = 105;
                    this.rewardIcon = 12;
                    break;
                case 3:
                    if ((0x10 & this.itemBits) != 0) {
                        this.fullRepairs++;
                        message = 107;
                        this.rewardIcon = 5;
                        break;
                    }
                    this.itemBits |= 0x10;
                    message = 106;
                    this.rewardIcon = 11;
                    break;
                case 4:
                    if ((4 & this.itemBits) != 0) {
                        this.fullRepairs++;
                        message = 107;
                        this.rewardIcon = 5;
                        break;
                    }
                    this.itemBits |= 4;
                    message = 3;
                    this.rewardIcon = 3;
                    this.pickedWeapon = 3;
                    break;
                case 5:
                    this.fullRepairs++;
                    message = 107;
                    this.rewardIcon = 5;
                    break;
                case 6:
                    if (hasModeBit((byte) 16)) {
                        this.fullRepairs++;
                        message = 107;
                        this.rewardIcon = 5;
                        break;
                    }
                    setModeBit((byte) 16);
                    message = 104;
                    this.rewardIcon = 13;
                    break;
                case 7:
                    if (hasModeBit((byte) 4)) {
                        this.fullRepairs++;
                        message = 107;
                        this.rewardIcon = 5;
                        break;
                    }
                    setModeBit((byte) 4);
                    message = 102;
                    this.rewardIcon = 9;
                    break;
                case 8:
                    if (hasModeBit((byte) 8)) {
                        this.fullRepairs++;
                        message = 107;
                        this.rewardIcon = 5;
                        break;
                    }
                    setModeBit((byte) 8);
                    message = 103;
                    this.rewardIcon = 10;
                    break;
                case 9:
                    if (hasModeBit((byte) 1)) {
                        this.fullRepairs++;
                        message = 107;
                        this.rewardIcon = 5;
                        break;
                    }
                    setModeBit((byte) 1);
                    message = 100;
                    this.rewardIcon = 7;
                    break;
                default:
                    break;
            }
            // Messages 100 and up are modes and further items, worded from strings 109 and 126
            // onwards. Lower messages are weapons, worded like the item grid.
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
        // Slot numbers equal the rewardIcon values set in showPickupMessage. Slot 0 is always
        // available.
        this.unlockedItems[0] = true;
        this.unlockedItems[1] = (1 & this.itemBits) != 0;
        this.unlockedItems[2] = (2 & this.itemBits) != 0;
        this.unlockedItems[3] = (4 & this.itemBits) != 0;
        this.unlockedItems[4] = this.repairKits != 0;
        this.unlockedItems[5] = this.fullRepairs != 0;
        this.unlockedItems[6] = this.bombs != 0;
        this.unlockedItems[7] = hasModeBit((byte) 1);
        this.unlockedItems[8] = hasModeBit((byte) 2);
        this.unlockedItems[9] = hasModeBit((byte) 4);
        this.unlockedItems[10] = hasModeBit((byte) 8);
        this.unlockedItems[11] = (0x10 & this.itemBits) != 0;
        this.unlockedItems[12] = (8 & this.itemBits) != 0;
        this.unlockedItems[13] = hasModeBit((byte) 16);
    }

    // ============ requirements ============
    private boolean isRequirementMet(int index) {
        // An entry of 0 opens the cell to all. Otherwise every listed item bit must be owned.
        if (stageRequirements[index] == 0) {
            return true;
        }
        return hasAllBits(stageRequirements[index], this.itemBits);
    }

    /**
     * Tests the eight bits from high to low and is true when every bit set in required is also set
     * in owned. Example: required 10 (8 + 2) passes with owned 11 and fails with owned 9, which
     * lacks 2.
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
        if (hasFlag(1) && this.stageTimer <= 0L) {
            if (hasFlag(2)) {
                return 1;
            }
            return 0;
        }
        // Pickup-goal stages win as soon as enough kits are taken.
        if (hasFlag(128) && this.pickupCount >= this.pickupQuota) {
            return 1;
        }
        if (this.health <= 0) {
            if (!hasFlag(32)) {
                this.soundPlayer.addSound((byte) 8, (byte) 0);
                return 0;
            }
            // Under flag 32, empty health kills the slot 2 unit instead, and updateUnits ends the
            // mission when its death animation finishes.
            this.units[2][1] = 2;
        }
        // Unless flag 8 is set, knocking the type 4 unit down once (heroDowned) wins, and
        // heroPending then sends it away in updateUnits.
        if (!hasFlag(8) && this.heroDowned) {
            this.heroPending = true;
            return 1;
        }
        if (this.destroyedUnits >= killQuota) {
            // With flag 8192 or 16384, the progress goal also needs keyItemTaken.
            if (!hasFlag(8192) && !hasFlag(16384)) {
                return 1;
            }
            if (this.keyItemTaken) {
                return 1;
            }
        }
        // Running out of both reserve and loaded ammo loses.
        if (hasFlag(512) && this.reserveAmmo == 0 && this.ammo == 0) {
            return 0;
        }
        // Cell 49 is won by taking its key item.
        if (this.currentStage == 49 && this.keyItemTaken) {
            return 1;
        }
        return -1;
    }

    // ============ damage ============
    private void takeDamage(int damage) {
        if (this.mode == 2 && !hasFlag(32)) {
            // Mode 2 takes a third less: 60 becomes 40.
            damage -= damage / 3;
        }
        this.health -= damage;
        if (this.health < 0) {
            this.health = 0;
        }
        // A hit during the pulse does not restart it.
        if (this.hurtTimer == 0) {
            this.hurtTimer = 5;
        }
    }

    private void tickHurtTimer() {
        if (this.hurtTimer > 0) {
            this.hurtTimer--;
        }
    }

    private void setModeBit(byte flag) {
        this.modeBits |= flag;
    }

    private boolean hasModeBit(byte flag) {
        if ((this.modeBits & flag) != 0) {
            return true;
        }
        return false;
    }

    // ============ backgrounds / ending ============
    private void loadBackground(int index) {
        try {
            // Backgrounds are numbered by stageDefs column 1. A missing file leaves
            // backgroundImage null.
            this.backgroundImage = Image.createImage("/res/bg" + index + ".png");
            if (index == 3) {
                this.overlayImage = Image.createImage("/res/bg_ov.png");
            }
        } catch (Exception e) {}
    }

    private void showEnding() {
        try {
            if (this.endImage == null) {
                this.endImage = Image.createImage("/res/end.png");
            }
        } catch (Exception e) {}
        // The ending text is strings 55, wrapped to 215 pixels.
        this.wrappedLines = wrapText(this.strings[55], 215, 1);
    }

    // ============ text resources ============
    private final void loadTextLines(String[] target, String resource, int skip, int count) {
        // Each resource holds skip leading entries, then blocks of count entries; language selects
        // which block is read. After a read error, the remaining target entries keep their old
        // values.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/" + resource));
            for (int i = 0; i < skip; i++) dis.readUTF();
            for (int i = 0; i < count * language; i++) dis.readUTF();
            for (int i = 0; i < count; i++) target[i] = dis.readUTF();
        } catch (Exception e) {
        } finally {
            try { if (dis != null) dis.close(); } catch (Exception e) {}
        }
    }

    private void loadLanguageNames() {
        DataInputStream dis = null;
        // The five names are the leading entries of all.txt, the same ones loadTextLines skips.
        this.languageNames = new String[5];
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/all.txt"));
            for (int i = 0; i < 5; i++) {
                this.languageNames[i] = dis.readUTF();
                this.languageNames[i] = this.languageNames[i].toUpperCase();
            }
        } catch (Exception e) {
        } finally {
            try { if (dis != null) dis.close(); } catch (Exception e) {}
        }
    }

    // ============ readStoryPage ============
    private String[] readStoryPage(int stageIndex) {
        // story.txt has five header entries, then one 106-entry block per language. In a block,
        // entry stageIndex holds the first part and stageIndex + 52 the second. A trailing "#n" on
        // the first part names an extra entry at 104 + n. Example: stageIndex 3 reads entries 3
        // and 55, and "text#1" adds entry 105. Without "#", parts[2] stays null.
        String[] parts = new String[3];
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/story.txt"));
            for (int i = 0; i < 5; i++) dis.readUTF();
            for (int i = 0; i < 106 * language; i++) dis.readUTF();
            int skip = -1;
            for (int i = 0; i < 106; i++) {
                if (i == stageIndex) {
                    parts[0] = dis.readUTF();
                } else if (i == stageIndex + 52) {
                    parts[1] = dis.readUTF();
                    int hash = parts[0].indexOf("#");
                    // Without a marker, the loop stops once both parts are read.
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
            // item chosen at pickup; other stages use column 2 of stageDefs.
            String text = "..." + parts[0] + "\n\n"
                + this.strings[52] + "\n" + parts[1]
                + (parts[2] != null ? "\n\n" + this.strings[54] + "\n" + parts[2] : "")
                + "\n\n" + this.strings[53] + "\n"
                + this.strings[93 + ((currentStage == 1) ? this.pickedWeapon : stageDefs[stageIndex][2])]
                + "\n" + this.strings[97 + ((currentStage == 1) ? this.pickedWeapon : stageDefs[stageIndex][2])]
                + "\n\n" + this.strings[57] + "\n"
                + this.strings[105 + ((currentStage == 1) ? this.pickedWeapon : stageDefs[stageIndex][2])];
            this.wrappedLines = wrapText(text, 216, 1);
        } catch (Exception e) {}
    }

    // ============ saveProgress / loadProgress ============
    private boolean loadProgress() {
        RecordStore rs = null;
        DataInputStream dis = null;
        try {
            // Record 1 holds language, volume, vibration, itemBits, modeBits, repairKits, bombs,
            // fullRepairs and lastStage, then the stageStatus bytes, in the order saveProgress
            // writes them.
            rs = RecordStore.openRecordStore("re2d", true);
            if (rs.getNumRecords() == 0) return false;
            byte[] data = rs.getRecord(1);
            dis = new DataInputStream(new ByteArrayInputStream(data));
            this.language = dis.readByte();
            this.volume = dis.readByte();
            this.vibrationOn = dis.readBoolean();
            this.itemBits = dis.readByte();
            this.modeBits = dis.readByte();
            this.repairKits = dis.readByte();
            this.bombs = dis.readByte();
            this.fullRepairs = dis.readByte();
            this.lastStage = dis.readByte();
            // stageStatus must already be allocated. A shorter record fills fewer bytes, and the
            // rest keep their values.
            dis.read(this.stageStatus);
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
        // Deleting the store first means addRecord always creates record 1, the id loadProgress
        // reads, since a new record store numbers its records from 1.
        try { RecordStore.deleteRecordStore("re2d"); } catch (Exception e) {}
        try {
            rs = RecordStore.openRecordStore("re2d", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeByte(this.language);
            dos.writeByte(this.volume);
            dos.writeBoolean(this.vibrationOn);
            dos.writeByte(this.itemBits);
            dos.writeByte(this.modeBits);
            dos.writeByte(this.repairKits);
            dos.writeByte(this.bombs);
            dos.writeByte(this.fullRepairs);
            dos.writeByte(this.lastStage);
            dos.write(this.stageStatus);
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
     * The cleared values are saved before currentStage and nextStages are reset; neither is part
     * of the record. stageStatus is saved as it stands.
     */
    private void resetProgress() {
        this.itemBits = 0;
        this.modeBits = 0;
        this.repairKits = 0;
        this.bombs = 0;
        this.fullRepairs = 0;
        this.lastStage = 0;
        this.weaponType = 0;
        this.pickedWeapon = 0;
        resetStageStatus();
        this.hasProgress = false;
        saveProgress();
        this.currentStage = 1;
        this.nextStages[0] = 1;
        this.nextStages[1] = -1;
        this.nextStages[2] = -1;
    }

    // ============ loadLanguage / saveLanguage ============
    private static int loadLanguage() {
        int language = 0;
        RecordStore rs = null;
        try {
            // Returns 0 when the store is empty or cannot be read. Otherwise it returns the int in
            // record 1.
            rs = RecordStore.openRecordStore("lg", true);
            if (rs.getNumRecords() != 0) {
                byte[] data = rs.getRecord(1);
                DataInputStream dis;
                language = (dis = new DataInputStream(new ByteArrayInputStream(data))).readInt();
                dis.close();
            }
        } catch (Exception e) {
            return 0;
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
        return language;
    }

    private static void saveLanguage(int language) {
        RecordStore rs = null;
        // Same delete-then-add scheme as saveProgress, so the language sits in record 1.
        try { RecordStore.deleteRecordStore("lg"); } catch (Exception e) {}
        try {
            rs = RecordStore.openRecordStore("lg", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(language);
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }


    // ============ loadFonts ============
    private void loadFonts() {
        try {
            this.fontImages = new Image[6];
            this.fontChars = new String[3];
            this.fontFlags = new Boolean[3];
            this.glyphWidths = new byte[3][];
            this.glyphOffsets = new short[3][];
            // Fonts are loaded again on every call, replacing the previous arrays.
            this.fontImages[0] = Image.createImage("/res/" + MissionCanvas.fontNames[0] + ".png");
            this.fontImages[1] = Image.createImage("/res/" + MissionCanvas.fontNames[1] + ".png");
            this.fontImages[2] = Image.createImage("/res/" + MissionCanvas.fontNames[2] + ".png");
            // Tinted copies: font 0 darkened by 70, and fonts 1 and 2 recoloured with 9868950.
            this.fontImages[3] = this.loadTintedImage(0, 0, 70);
            this.fontImages[4] = this.loadTintedImage(1, 9868950, 0);
            this.fontImages[5] = this.loadTintedImage(2, 9868950, 0);
            this.loadFontMetrics(0);
            this.loadFontMetrics(1);
            this.loadFontMetrics(2);
        } catch (Exception e) {
        }
    }

    private void recolorFonts(int tintColor) {
        // Only the tinted copies of fonts 1 and 2 change. drawText reaches them with a tintOffset
        // of 3.
        this.fontImages[5] = null;
        System.gc();
        this.fontImages[4] = this.loadTintedImage(1, tintColor, 0);
        this.fontImages[5] = this.loadTintedImage(2, tintColor, 0);
    }

    private void loadFontMetrics(int fontIndex) {
        try {
            // Each .bmf holds a boolean, a UTF string of the glyph characters, then one width byte
            // per character. Example: widths 5, 3 and 6 give offsets 0, 5 and 8.
            DataInputStream reader = new DataInputStream(this.getClass().getResourceAsStream("/res/" + MissionCanvas.fontNames[fontIndex] + ".bmf"));
            this.fontFlags[fontIndex] = new Boolean(reader.readBoolean());
            this.fontChars[fontIndex] = reader.readUTF();
            int charCount = this.fontChars[fontIndex].length();
            this.glyphWidths[fontIndex] = new byte[charCount];
            this.glyphOffsets[fontIndex] = new short[charCount];
            short offset = 0;
            for (int i = 0; i < charCount; ++i) {
                this.glyphWidths[fontIndex][i] = reader.readByte();
                this.glyphOffsets[fontIndex][i] = offset;
                offset = (short)(offset + this.glyphWidths[fontIndex][i]);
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

    private int measureText(String text, int fontIndex) {
        int width = 0;
        try {
            // Spaces count 4 pixels. Each glyph adds its width plus 1, and the last extra pixel is
            // removed at the end. Example: glyphs 5 and 3 wide with a space between measure 6 + 4
            // + 4 - 1 = 13. A character missing from the font throws, and the width reached so far
            // is returned.
            for (int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                if (ch == ' ' || ch == '\u00a0') {
                    width += 4;
                    continue;
                }
                if (MissionCanvas.isPunctuation(ch) && fontIndex != 0) {
                    width += this.glyphWidths[fontIndex + 1][this.fontChars[fontIndex + 1].indexOf(ch)] + 1;
                    continue;
                }
                width += this.glyphWidths[fontIndex][this.fontChars[fontIndex].indexOf(ch)] + 1;
            }
            --width;
        }
        catch (Exception exception) {
        }
        return width;
    }

    /**
     * alignment 1 centres within areaWidth, and 8 treats x as a right margin. Width 240 and a
     * 100-pixel text give x 70 when centred and 132 with margin 8. tintOffset shifts only the
     * image index, so metrics still come from the base font.
     */
    private void drawText(Graphics g, String text, int x, int y, int areaWidth, int alignment, int fontIndex, int tintOffset) {
        int glyphIndex = 0;
        int charIndex = 0;
        try {
            int lineWidth;
            if (alignment == 1 || alignment == 8) {
                lineWidth = this.measureText(text, fontIndex);
                if (alignment == 1) {
                    x = areaWidth / 2 - lineWidth / 2;
                } else if (alignment == 8) {
                    x = areaWidth - lineWidth - x;
                }
            }
            for (int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                int fi = fontIndex;
                if (MissionCanvas.isPunctuation(ch) && fontIndex != 0) {
                    fi++;
                }
                // Characters missing from the font are skipped without advancing.
                glyphIndex = this.fontChars[fi].indexOf(ch);
                if (ch == ' ' || ch == '\u00a0') {
                    charIndex += 4;
                    continue;
                }
                if (glyphIndex < 0) continue;
                g.drawRegion(this.fontImages[fi + tintOffset], this.glyphOffsets[fi][glyphIndex], 0, this.glyphWidths[fi][glyphIndex], this.fontImages[fi + tintOffset].getHeight(), 0, x + charIndex, y, Graphics.TOP | Graphics.LEFT);
                charIndex += this.glyphWidths[fi][glyphIndex] + 1;
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Decodes a font strip with its palette edited and returns null on any failure. With darken 0,
     * the palette entry after the first becomes the RGB of color. Otherwise the palette bytes
     * after the first entry are lowered by darken.
     */
    private Image loadTintedImage(int fontIndex, int color, int darken) {
        Image img = null;
        try {
            byte[] data = this.loadResource("/res/" + MissionCanvas.fontNames[fontIndex] + ".png");
            // position just past the "PLTE" chunk tag and its first three bytes
            int offset = 0;
            for (int i = 0; i < data.length; ++i) {
                if (data[i] != 80 || data[i + 1] != 76 || data[i + 2] != 84 || data[i + 3] != 69) continue;
                offset = i + 4 + 3;
            }
            if (darken == 0) {
                data[offset] = (byte)(color >> 16 & 0xFF);
                data[offset + 1] = (byte)(color >> 8 & 0xFF);
                data[offset + 2] = (byte)(color & 0xFF);
            } else {
                // palSize is read from the chunk's length field, 4 bytes before the tag, so the
                // loop covers every palette byte after the first entry.
                int palSize = readIntAt(data, offset - 8 - 3);
                for (int i = offset; i < offset + (palSize - 3); ++i) {
                    int val;
                    // Bytes from 0 to 127 are lowered and stop at 0.
                    if (data[i] >= 0) {
                        val = (byte)(data[i] - darken);
                        if (val < 0) {
                            val = 0;
                        }
                    } else {
                        val = (byte)(data[i] - darken);
                        if (val < -128) {
                            val += 256;
                        }
                    }
                    data[i] = (byte)val;
                }
            }
            // The edit changes the chunk data, so its CRC is recomputed before decoding.
            this.patchChunkCrc(data, offset - 8 - 3);
            img = Image.createImage(data, 0, data.length);
        }
        catch (Exception exception) {
        }
        return img;
    }

    /**
     * Helper to load resource data
     */
    private byte[] loadResource(String path) {
        // Reads byte by byte to the end of the stream. It returns null when the resource is
        // missing.
        byte[] data = null; 
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream(path); 
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b = in.read();
            while (b >= 0) {
                bos.write(b);
                b = in.read();
            }
            data = bos.toByteArray(); 
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return data;
    }
    /**
     * Helper to read a big-endian 4-byte integer at offset
     */
    private int readIntAt(byte[] data, int offset) {
        // Copies four bytes and decodes them big-endian.
        byte[] intBuf = new byte[4];
        for (int i = 0; i < 4; i++) {
            intBuf[i] = data[offset + i];
        }
        return bytesToInt(intBuf);
    }
    /**
     * Writes the CRC of a length-prefixed chunk right after its data
     */
    private void patchChunkCrc(byte[] data, int offset) {
        // offset is the chunk's length field. As in PNG, the CRC covers the 4-byte type and the
        // data, and is stored right after the data. Example: a 48-byte palette is summed from
        // offset + 4 up to offset + 56, and the CRC is written at offset + 56 to 59.
        try {
            byte[] lenBuf = new byte[4];
            for (int i = 0; i < 4; i++) {
                lenBuf[i] = data[offset + i];
            }
            int chunkLen = bytesToInt(lenBuf) / 3;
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
        // The usual reflected CRC-32 table with polynomial 0xEDB88320, as PNG uses. Entry 1 comes
        // out as 0x77073096.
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
        if (!crcReady) {
            initCrcTable();
        }
        for (int i = startPos; i < endPos; i++) {
            // For each byte, the low byte of the running value, xored with the data byte, picks
            // the table entry, which is xored with the value shifted right by 8.
            checkValue = crcTable[(int)((checkValue ^ data[i]) & 0xFF)] ^ (checkValue >> 8);
        }
        return checkValue;
    }

    /**
     * Calculate and return 4-byte CRC
     */
    private byte[] crcBytes(byte[] data, int startPos, int endPos) {
        // Starts from all ones and inverts at the end, then stores the result most significant
        // byte first, as PNG does.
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
            // Example: {0, 0, 1, 2} gives 258.
            result += (data[i] & 0xFF) << (8 * (3 - i));
        }
        return result;
    }   
    /**
     * Records pressed direction and fire keys as bit flags
     */
    public final void keyPressed(int keyCode) {
        
			// The negative device code and the number key set the same bit.
			if ((keyCode == -3) || (keyCode == KEY_NUM4)) //left
			{
            pressedKeys |= 1;
			}
			
        if ((keyCode == -4) || (keyCode == KEY_NUM6)) {// right
            pressedKeys |= 2;
			}
			else
			if ((keyCode == -1) || (keyCode == KEY_NUM2)) 
			{//up
            pressedKeys |= 4;
			}
			else
			if ((keyCode == -2) || (keyCode == KEY_NUM8)) 
			{//down
            pressedKeys |= 8;
			}
			else
			if ((keyCode == -5) || (keyCode == KEY_NUM5)) 
			{//centre fire
            pressedKeys |= 16;
        }
        // The raw code is kept as well, for keys that have no bit, such as the soft keys and the
        // item keys.
        pressedKey = keyCode;
    }
    public final void keyReleased(int keyCode) {
        // Only the last release before a frame is seen.
        this.releasedKey = keyCode;
    }
    
    
    public final int getGameAction(int keyCode) {
        // A fixed table replaces the canvas mapping. Unmapped codes come back unchanged, so
        // callers can still compare them with KEY_NUM constants.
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
        if (pressedKey == 0) {
            return;
        }
		
        // In cheat mode, 7 jumps straight to the win state 28, and 9 is consumed.
        if (cheatEnabled) {
            if (pressedKey == KEY_NUM7) {
                subState = 2;
                setState((byte) 28);
                waitMillis = 0;
                this.pressedKey = 0;
                return;
            }
            if (pressedKey == KEY_NUM9) {
                this.pressedKey = 0;
                return;
            }
        }
     
        // -6 asks for back (sub-state 20), which opens the pause menu during play. -7 asks for the
        // right soft key action (21), except during play.
        if (screenState != 26 && screenState != 27 && screenState != 25) { // Not in
            // these states
            if (pressedKey == -6) {
                subState = 20;
            } else if (pressedKey == -7 && screenState != 6 && screenState != 28) {
                subState = 21;
            }         
		}
        pressedKey = getGameAction(pressedKey);
        switch (screenState) {
			case 31:
                if ((pressedKeys & 2) != 0) {//right
                    // On the replay grid, right moves to the middle cell below (toRingIndex + 1)
                    // and left to a cell above (mapCellIndex). Both then fall through to the up,
                    // down and range handling.
                    currentStage = (byte) (toRingIndex(currentStage) + 1);
                }
                if ((pressedKeys & 1) != 0) {//left
                    currentStage = mapCellIndex(currentStage);
                }
                // falls through to the stage selection handling
            case 4: { // Stage selection
                if ((pressedKeys & 4) != 0) {
					currentStage--;
					
					 if (currentStage == 0) {
                        currentStage = 1;
					}
					panelScroll=-20;

                }
                if ((pressedKeys & 8) != 0) {
					 currentStage++; 
					 panelScroll=-20;       
                    }
                
                if (currentStage < 1) {
                        currentStage = 1;
                		} 
				         else
                        if (currentStage > 49) {
                        currentStage = 49; // 49 stages max
                    }
					
                if ((pressedKeys & 16) != 0) {
                    subState = 10;
                }
                break;
           }
            case 6:
		    case 28:{
                // Down takes priority: while it is set, left, right and fire are ignored. Reload
                // also needs ammo to differ from the weapon's starting value in baseAmmo.
                if ((pressedKeys & 8) != 0) // down
					{
                    if (ammo != baseAmmo[weaponType]) {
                        startReload();
                    }
                } else {
                    if ((pressedKeys & 1) != 0) {//left
                        moveCursorLeft();
                    }
                    if ((pressedKeys & 2) != 0) {//right
                        moveCursorRight();
                    }
                    if ((pressedKeys & 16) != 0) {//fire
                        pressFire();
                    }
                }
                // The item keys are matched on the converted code, which getGameAction leaves
                // unchanged for these keys.
                if ((pressedKey == KEY_NUM3) || (pressedKey == KEY_STAR)) {
                    applyRepairKit();
                }
                if (pressedKey == KEY_NUM0) {
                    applyFullRepair();
                }
                if ((pressedKey == KEY_NUM1) || (pressedKey == KEY_POUND)) {
                    detonateBombs();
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
                if ((pressedKeys & 4) != 0) { // up
                    // The highlight wraps: up from 0 goes to menuSize - 1, and down from the
                    // last entry returns to 0.
                    if (menuIndex == 0) {
                        menuIndex = (byte) (menuSize - 1);
                    } else {
                        menuIndex--;
                    }
                }
                if ((pressedKeys & 8) != 0) { // down
                    if (menuIndex < (byte) (menuSize - 1)) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                }
                if ((pressedKeys & 16) != 0) {
                    // Fire is ignored in the first frames after the menu opens.
                    if (frameCounter > 2) {
                        subState = 10;
                    }
                }
                break;
            }
            case 12:
            case 20: {
                // Two-dimensional selection
                if ((pressedKeys & 4) != 0) {
                    if (rowIndex == 0) {
                        rowIndex = (byte) (rowCount - 1);
                    } else {
                        rowIndex--;
                    }
                }
                if ((pressedKeys & 8) != 0) {
                    if (rowIndex < (byte) (rowCount - 1)) {
                        rowIndex++;
                    } else {
                        rowIndex = 0;
                    }
                }
                // rowCount and columnCount come from the last drawItemScreens or runModeSelect.
                if ((pressedKeys & 1) != 0) {
                    if (columnIndex == 0) {
                        columnIndex = (byte) (columnCount - 1);
                    } else {
                        columnIndex--;
                    }
                }
                if ((pressedKeys & 2) != 0) {
                    if (columnIndex < (byte) (columnCount - 1)) {
                        columnIndex++;
                    } else {
                        columnIndex = 0;
                    }
                }
                if ((pressedKeys & 16) != 0) {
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
                if ((pressedKeys & 4) != 0) {
                    // scrollPage is unbounded here; drawMenuList clamps it to a valid page when
                    // drawing.
                    scrollPage--;
                }
                if ((pressedKeys & 8) != 0) {
                    scrollPage++;
                }
                if ((pressedKeys & 16) != 0) {
                    subState = 10;
                }
                break;
            }
            case 33:
            case 34: {
                if ((pressedKeys & 16) != 0) {
                    subState = 10;
                }
                break;
            }
            case 16: { 
                // Settings screen (Volume)
                if ((pressedKeys & 2) != 0) {
                    // Volume cycles through 0..3 in both directions.
                    volume++;
                    if (volume > 3) {
                        volume = 0;
                    }
                    subState = 10;
                    break;
                }
                if ((pressedKeys & 1) != 0) {
                    volume--;
                    if (volume < 0) {
                        volume = 3;
                    }
                    subState = 10;
                    break;
                }
                if ((pressedKeys & 16) != 0) {
                    subState = 20;
                }
                break;
            }
            case 17: { // Settings screen (Vibration)
                if (((pressedKeys & 1) != 0) || ((pressedKeys & 2) != 0)) {
                    vibrationOn = !vibrationOn;
                    subState = 10; 
                } else if ((pressedKeys & 16) != 0) {
                    subState = 20;
                }
                break;
            }
            default:
                break;
        }
        // The bits are cleared after each frame, so each press acts once and holding a key does
        // not repeat.
        pressedKeys = 0;
        pressedKey = 0;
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
                // Uses the same table as presses, so both select codes give FIRE.
                releasedKey = getGameAction(releasedKey);
            } catch (Exception e) {
            }
            // Only a released fire key in state 6 triggers releaseFire, followed by
            // resetAim.
            if (releasedKey == FIRE) {
                releaseFire();
                resetAim();
            }
        }
        releasedKey = 0;
    }
    /**
     * Draw paginated menu list
     */
    private void drawMenuList(Graphics g, int baseX, int baseY, int boxListWidth, int rows, int overlapRows, String[] options, int boxColor, int scrollBarColor, boolean scrollEnabled, int alignment) {
        g.setColor(boxColor);
        // The box is rows times 20, plus 5, pixels tall.
        g.drawRect(baseX, baseY, boxListWidth, (rows * 20) + 5);
        
        int rowsDrawn = 0; 
        int count = 0;
        if (options != null) {
            if (scrollEnabled) {
                // Paged list with scroll markers
                if (scrollPage < 0) {
                    scrollPage = 0;
                } else if (options.length == rows) {
                    scrollPage = 0;
                } else if ((overlapRows == 0) && (scrollPage * rows >= options.length)) {
                    scrollPage = (byte) ((options.length - 1) / rows);
                } else {
                    if (scrollPage * rows >= options.length) {
                        // find the last page that still shows the end of the list
                        scrollPage = 0;
                        while (true) {
                            count = scrollPage * (rows - overlapRows); 
                            while ((count < options.length) && (rowsDrawn < rows)) {
                                // A blank first row is not counted, so a page never starts with an
                                // empty line.
                                if ((options[count] != null) && ((rowsDrawn != 0) || (!options[count].equals("") && !options[count].equals("\n"))) && (count < options.length)) {
                                    rowsDrawn++;
                                }
                                count++;
                            }
                            if (count >= options.length) {
                                break;
                            }
                            rowsDrawn = 0;
                            scrollPage++;
                        }
                    }
                }
                
                rowsDrawn = 0;
                // Pages overlap by overlapRows rows. With 5 rows and overlapRows 1, page 2
                // starts at option 8.
                count = scrollPage * (rows - overlapRows);
                while ((count < options.length) && (rowsDrawn < rows)) {
                    if ((options[count] != null) && ((rowsDrawn != 0) || (!options[count].equals("") && !options[count].equals("\n"))) && (count < options.length)) {
                        if (options[count].startsWith("[alt]")) {
                            drawText(g, options[count].substring(5), baseX + 4, baseY + 4 + (rowsDrawn * 20), screenWidth, alignment, 1, 3);
                        } else {
                            drawText(g, options[count], baseX + 4, baseY + 4 + (rowsDrawn * 20), screenWidth, alignment, 1, 0);
                        }
                        rowsDrawn++;
                    }
                    count++;
                }
                // Bit 1 means earlier pages exist and bit 2 means more lines follow. The arrows
                // blink off one frame in fifteen.
                byte scrollMask = 0;
                if (scrollPage != 0) {
                    scrollMask = (byte) (scrollMask | 1);
                }
                if (count < options.length) {
                    scrollMask |= 2;
                }
                if (scrollMask != 0) {
                    if (scrollEnabled) {
                        g.setColor(scrollBarColor);
                        g.fillRect(baseX + (boxListWidth - 9), baseY + 2, 9, (rows * 20) + 2);
                    }
                    if (((scrollMask & 1) != 0) && ((frameCount % 15) != 1)) {
                        drawArrow(g, (baseX + boxListWidth - 9) + 1, baseY + 3, 0);
                    }
                    if (((scrollMask & 2) != 0) && ((frameCount % 15) != 1)) {
                        drawArrow(g, baseX + (boxListWidth - 9) + 1, ((baseY + (rows * 20)) - 2), 1);
                    }
                }
            } else {
                // No scroll
                for (int i = 0; i < options.length && rowsDrawn < rows; i++) {
                    if (i < options.length && options[i] != null) {
                        if (options[i].startsWith("[alt]")) {
                            drawText(g, options[i].substring(5), baseX + 4, baseY + 4 + (rowsDrawn * 20), screenWidth, alignment, 1, 3);
                        } else {
                            drawText(g, options[i], baseX + 4, baseY + 4 + (rowsDrawn * 20), screenWidth, alignment, 1, 0);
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
        // Each arrow is four strips of 1, 3, 5 and 7 pixels.
        g.setColor(0xFFFFFF);
        if (type == 0) { // Up arrow
            int w = 1;
            int dx = 3;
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
        // colorIndex advances on every call, so the pulse speed depends on how many bars a frame
        // draws. State 33 uses solid green instead.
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
        // 49-stage clamp in handleKeys. index runs 1..49, so stageStatus needs at least 50 entries.
        int rowWidth = 1;
        int index = 0;
        int posX = startX;
        int posY = startY;
        // Each row starts 16 pixels right of and 16 pixels above the previous row's start. Cells
        // within a row step 8 pixels right and 8 down.
        for (int rowIndex = 0; rowIndex < 7; rowIndex++) {
            for (int col = 0; col < rowWidth; col++) {
                index++;
                if (index == currentStage) {
                    if (!((frameCount % 4) < 2)) {
                        // Selected cell blinks
                    } else {
                        g.drawRegion(mapImage, 56, 0, 28, 13, 0, posX, posY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // The status picks the source tile at status times 28, so 0, 1 and 3 give x 0,
                    // 28 and 84. The selected cell uses x 56 on the frames it shows.
                    int cellType = stageStatus[index] * 28;
                    g.drawRegion(mapImage, cellType, 0, 28, 13, 0, posX, posY, Graphics.TOP | Graphics.LEFT);
                }
                posX += 8;
                posY += 8;
            }
            rowWidth += 2;
            posX += 8 - (rowIndex * 16);
            posY -= rowWidth * 8;
        }
    }
    /**
     * Draw a stage card
     */
    private void drawStageCard(Graphics g, int stage, String text, int x, int y, int type, boolean isScrolling) {
        if (isScrolling) {
            panelScroll += 2;
        }
        int width = 174;
        int height = 39;
        g.setColor(0x000000);
        g.fillRect(x, y, width, height);
        g.setColor(bannerColors[type]);
        g.fillRect(x, y, 20, height);
        g.drawRect(x, y, width, height);
        if (type == 0) {
            drawIcon(g, 16, x - 5, y + 8);
        }
        // Cells above 36 are labelled with strings 25 and a number from 1.
        if (stage > 36) {
            drawText(g, strings[25] + " " + (stage - 36), x + 20 + 3, y + 1, 0, 4, 1, type != 0 ? 0 : 3);
        } else {
            drawText(g, strings[24] + " " + stage, x + 20 + 3, y + 1, 0, 4, 1, type != 0 ? 0 : 3);
        }
        int textWidth = measureText(text, 1);
        g.setClip(x + 20 + 1, y + 22, width - 22, 20);//裁剪
        // Scrolling starts only once panelScroll turns positive. Each scrolling call adds 2, so the
        // -20 set on stage change delays it by 10 draws. Only text wider than 174 - 24 = 150
        // pixels scrolls.
        if (isScrolling && panelScroll > 0 && textWidth > width - 24) {
            // Two copies, 33 pixels apart beyond the text width, so the name wraps around as it
            // scrolls.
            int scrollWidth = textWidth + 33;
            // Draw twice so the scrolling text wraps around
            drawText(g, text, x + 20 + 3 - (panelScroll % scrollWidth), y + 22, 0, 4, 1, type != 0 ? 0 : 3);
            drawText(g, text, x + 20 + 3 + scrollWidth - (panelScroll % scrollWidth), y + 22, 0, 4, 1, type != 0 ? 0 : 3);
        } else {
            drawText(g, text, x + 20 + 3, y + 22, 0, 4, 1, type != 0 ? 0 : 3);
        }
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
        // The sheet holds four 32x24 icons per row: icon 14 sits at column 2, row 3, which is
        // source (64, 72).
        g.drawRegion(iconsImage, (iconIndex % 4) * 32, (iconIndex / 4) * 24, 32, 24, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Create the particle list
     */
    private void initParticles() {
        particles = new Vector(40);
    }
    /**
     * Spawn a burst of particles
     */
    private void spawnParticles(int x, int y, int particleType, int extra) {
        switch (particleType) {
            case 10: {
                // data:[x,y,speed_x,speed_y,speed_decrease_ratio,size,color,color2,life,life_max,alive]
                int particleCount = randomInt(10) + extra;
                for (int i = 0; i < particleCount; i++) {
                    int data[] = new int[11];
                    data[0] = x;
                    data[1] = y;
                    // Speeds are random within plus or minus the range less one: weapon 2 gives up
                    // to 749 either way.
                    data[2] = (random.nextInt() % particleParams[weaponType][1]);
                    data[3] = (random.nextInt() % particleParams[weaponType][1]);
                    data[4] = particleParams[weaponType][2];
                    if (weaponType==1) {
                        data[5] = (randomInt(10) < 5) ? 2 : 1;// size
                    } else {
                        data[5] = (randomInt(10) < 3) ? 2 : 1;// size     
                    }
                    if (redParticles) {
                        // Red or green hue, chosen by redParticles, which loadResources sets to
                        // false.
                        data[6] = (randomInt(155) + 100) << 16 | (randomInt(100) << 8) | randomInt(100);
                    } else {
                        data[6] = (randomInt(100) << 16) | (randomInt(155) + 100) << 8 | randomInt(100);
                    }
                    data[7] = -1;// no fade colour
                    data[8] = 0;
                    data[9] = particleParams[weaponType][0];
                    data[10] = 1;
                    particles.addElement(data);
                }
            } break;

            case 11: {
                // Bomb burst: thirty particles living 19 ticks, fading toward white.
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
                    particles.addElement(data);
                }
            } break;
        }
    }
    /**
     * Move particles and age them
     */
    private void updateParticles() {
        int[] data;
        int count = particles.size();
        for (int i = 0; i < count; i++) {
            data = (int[]) particles.elementAt(i);
            if (data[10] == 1) {
                // Position moves by speed times age over 100. The vertical speed gains 20 before
                // each decay. Dead particles stay in the vector until clearParticles.
                data[0] += data[2] * data[8] / 100;
                data[1] += data[3] * data[8] / 100;
                data[3] = (data[3]+20) * data[4] / 100;
                data[2] = data[2] * data[4] / 100;
                if (++data[8] > data[9]) {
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
        particles.removeAllElements();
    }
    /**
     * Particle rendering
     */
    private void drawParticles(Graphics g) {
        int[] data;
        int count = particles.size();
        for (int i = 0; i < count; i++) {
            data = (int[]) particles.elementAt(i);
            if (data[10] != 1) {
                continue;
            }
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
                    // A linear fade in whole steps per tick: red 200 toward 255 over 19 ticks
                    // moves by (200 - 255) / 19 = -2, so it rises 2 per tick.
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
        // Example: range 5 gives 0 to 4. The range must be positive, since 0 throws.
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
        // More than 32 lines would overflow the buffer.
        wrapBuffer = new String[32];  //at most 32 lines
        for (int c = 0; c < text.length(); c++) {
            if ((text.charAt(c) == ' ') || (text.charAt(c) == '\n')) {
                if (text.charAt(c) == '\n') { //a newline always ends the line

                    i = measureText(text.substring(startLineCharIdx, c), font);
                    if (i >= maxWidth) { //too wide: break at the previous space first
                        wrapBuffer[lineCount] = text.substring(startLineCharIdx, lastSafeCharIdx);
                        lineCount++;
                        startLineCharIdx = lastSafeCharIdx+1;
                    }
                    wrapBuffer[lineCount] = text.substring(startLineCharIdx, c);
                    lineCount++;
                    startLineCharIdx = c + 1;
                } else { //a space breaks the line only once it gets too wide
                    i = measureText(text.substring(startLineCharIdx, c), font);
                    if (i >= maxWidth) {
                        wrapBuffer[lineCount] = text.substring(startLineCharIdx, lastSafeCharIdx);
                        lineCount++;
                        startLineCharIdx = lastSafeCharIdx + 1;
                    }
                }
                // lastSafeCharIdx is the last space or newline seen. A break there drops that
                // character from both lines.
                lastSafeCharIdx = c;
            }
        }
        //the remaining text is split the same way
        j = measureText(text.substring(startLineCharIdx), font);
        if (j >= maxWidth) {
            wrapBuffer[lineCount] = text.substring(startLineCharIdx, lastSafeCharIdx);
            lineCount++;
            startLineCharIdx = lastSafeCharIdx+1;
        }
        wrapBuffer[lineCount] = text.substring(startLineCharIdx);
        lineCount++;

        String[] lines = new String[lineCount];
        System.arraycopy(wrapBuffer, 0, lines, 0, lines.length);

        return lines;
    }

    public final void hideNotify() {
        if (soundPlayer != null) {
            soundPlayer.reset();
        }
        // Losing the screen during play opens the pause menu, and during the loss wipe it jumps to
        // game over.
        if (screenState == 6) {
            setState((byte) 10);
        }else if(screenState ==9){
        		   setState((byte) 7);
        }
    }
    public final void showNotify() {
    }
}
