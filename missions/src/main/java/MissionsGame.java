/*
 * Runs a screen-based shooting game on a full-screen canvas. run() reschedules itself on the
 * display thread; each call applies a pending screen, reads the keys stored by KEYPRESSED and
 * KEYRELEASED, dispatches on screenId to one update method and repaints. Each update method is a
 * small state machine over phase: 0 sets up, 2 idles, and input writes 10, 20 or 21; setScreen
 * changes the screen and resets phase to 0. Gameplay keeps five enemy columns in units and takes
 * its level rules from waveConfig and the levelFlags bits. Board progress, items and settings
 * persist in two record stores.
 */
import com.telrivia.fullscreen.FullCn;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class MissionsGame extends FullCn
        implements Runnable {
    /**
     * Supplies the application properties for the about text, the Display used for callSerially
     * and vibration, and exit() when screen 26 finishes its countdown.
     */
    private MissionsMIDlet midlet;
    /**
     * Fixed at 204 by initScreen whatever getHeight() reports; every vertical layout is computed
     * from it, including baseY and the soft key row at screenHeight - 15.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Top of the play panel, (204 - 124) / 2 = 40 once loadResources has run. Unit y coordinates
     * and spawnTable y values are relative to it and have it added when drawn.
     */
    private int baseY;
    /**
     * Height of the play panel. drawTransition, drawWeapon and the HUD rows under the panel all
     * measure from baseY + panelHeight.
     */
    private int panelHeight;
    /**
     * Static, yet phase 1 of loadResources assigns a new Random each time it runs, so the generator
     * shared by every instance is replaced whenever any instance loads.
     */
    private static Random rand;
    /**
     * Contador de ticks do loop.
     */
    private int frameCount;
    private boolean paused;
    /**
     * Time the current tick's work began; run subtracts it from the end time to size the sleep
     * that keeps ticks near 100 ms.
     */
    private long startTime;
    private long lastTickTime;
    private long lastFrameTime;
    private long sleepTime;
    /**
     * Milliseconds credited to each tick. run sets it to 100 on every tick instead of measuring,
     * so game timers advance per tick rather than by wall-clock time, and a slow device plays
     * slower instead of skipping.
     */
    private int deltaTime;
    /**
     * Shared buffer of wrapped text lines that many paint and setup methods overwrite. Screens 21,
     * 29 and 30 build it once in phase 0 and redraw it on every frame, and reloadLevelImages sets
     * it to null to free the memory.
     */
    public String[] lines;
    /**
     * Sound level 0 to 3, cycled by handleInput on screen 16. 0 stops playback and shows
     * labels[31]; 1 to 3 show labels 41 to 43. It is stored in the settings record.
     */
    public byte volume = 2;
    /**
     * Permite vibrar o aparelho nos alertas.
     */
    private boolean vibrationOn = true;
    /**
     * Indica se existe um jogo em andamento para continuar.
     */
    private boolean hasProgress;
    /**
     * While above 0 during play, an empty clip shows two hint lines in the HUD. Each dry fire
     * raises it while hintsLeft lasts, and each refillAmmo lowers it by one.
     */
    private byte hintLevel;
    /**
     * Dry fires that may still raise hintLevel; a game with no saved state starts with 2.
     */
    private byte hintsLeft;
    /**
     * Chooses red-dominant particle colours when true and green-dominant ones when false; phase 1
     * of loadResources sets it to false.
     */
    private boolean redParticles = true;
    private boolean done;
    /**
     * Backdrop of the current stage, /res/bg<n>.png with n taken from waveConfig column 1.
     * drawWeapon also uses its height to place the weapon at the panel bottom.
     */
    private Image background;
    /**
     * Drawn over the units only for background 3, so it hides whatever stands behind it.
     */
    private Image overlayImage;
    /**
     * Indexed by unit kind 0 to 5, so enemyImages[k] holds the sprite sheet drawn for kind k.
     * reloadLevelImages keeps only the sheets the current wave type spawns.
     */
    private Image[] enemyImages;
    /**
     * One sprite strip per weaponType; only the strip of the weapon in use is kept loaded.
     */
    private Image[] weaponImages;
    private Image titleImage;
    private Image titleWarpImage;
    private Image cursorImage;
    private Image mapImage;
    private Image jillImage;
    private Image logoImage;
    private Image endImage;
    private Image bdgImage;
    private Image muzzleFlashImage;
    /**
     * Full-screen image shown on screen 26 once the intro text has finished typing; loaded in
     * phase 0 of that screen.
     */
    private Image addImage;
    private Image iconsImage;
    /**
     * Screen currently updated and painted. It changes through setScreen, through run applying
     * nextScreen, or through a few direct assignments that keep phase as it is.
     */
    private byte screenId;
    /**
     * Estágio da tela atual.
     */
    private byte phase;
    /**
     * Tela para onde se volta.
     */
    private byte previousState;
    /**
     * Tela pendente, aplicada no início do próximo tick.
     */
    private byte nextScreen;
    /**
     * Five rows, one per target column, with 12 columns each: 0 kind, 1 state (-1 free), 2
     * animation frame, 3 x, 4 y, 5 health, 6 draw layer, 7 attack delay, 8 attack timer, 9 step
     * timer, 10 damage dealt to the player, 11 lagging health shown in the HUD.
     */
    public int[][] units;
    /**
     * Damage each unit kind deals per hit on the player, copied into column 10 of a unit when it
     * is created; kind 5 deals none.
     */
    private int[] unitStrengths = {16, 16, 60, 60, 72, 0};
    /**
     * Per unit kind: columns 0 and 1 place the small bar above the sprite, columns 2 and 3 the aim
     * point, and column 5 is the aim point height reached at full charge, which updateTarget moves
     * toward while the charge weapon charges.
     */
    private static final byte[][] spriteRects = new byte[][]{{19, 2, 28, 28, 35, 11},
            {19, 7, 28, 30, 27, 14},
            {50, 32, 60, 51, 26, 41},
            {37, 24, 47, 41, 26, 33},
            {59, 23, 69, 53, 26, 32},
            {28, 15, 39, 48, 26, 31}};

    /**
     * One row per sprite frame: columns 0 and 1 offset the frame from the unit position, 2 and 3
     * are its width and height, and 4 and 5 its top-left corner inside the kind's sprite sheet.
     */
    private static final short[][] unitTable = new short[][]{{16, 11, 30, 78, 30, 0},
            {16, 11, 31, 78, 67, 152},
            {16, 13, 32, 76, 95, 0},
            {16, 12, 30, 77, 128, 136},
            {13, 12, 38, 76, 72, 76},
            {9, 16, 35, 71, 60, 0},
            {9, 14, 32, 73, 127, 0},
            {7, 66, 38, 28, 34, 78},
            {11, 56, 34, 39, 0, 79},
            {12, 53, 35, 37, 0, 192},
            {4, 29, 41, 60, 110, 76},
            {10, 15, 38, 74, 0, 118},
            {16, 8, 30, 79, 98, 152},
            {16, 8, 29, 79, 38, 106},
            {15, 8, 30, 79, 0, 0},
            {17, 15, 28, 69, 29, 54},
            {17, 15, 28, 69, 57, 139},
            {17, 16, 29, 68, 85, 133},
            {17, 15, 27, 69, 114, 137},
            {14, 16, 35, 68, 71, 0},
            {11, 18, 31, 65, 84, 68},
            {11, 18, 29, 65, 0, 25},
            {9, 64, 34, 25, 0, 0},
            {13, 55, 30, 35, 0, 161},
            {14, 53, 31, 32, 26, 123},
            {6, 31, 37, 54, 34, 0},
            {12, 18, 34, 66, 106, 0},
            {17, 12, 27, 71, 57, 68},
            {17, 12, 26, 71, 0, 90},
            {17, 12, 26, 71, 115, 66},
            {30, 36, 63, 56, 0, 0},
            {29, 37, 65, 55, 63, 0},
            {29, 38, 64, 54, 128, 0},
            {32, 20, 57, 54, 0, 56},
            {31, 33, 58, 48, 57, 56},
            {20, 50, 79, 42, 273, 117},
            {13, 68, 94, 26, 179, 117},
            {33, 48, 69, 47, 183, 63},
            {31, 55, 85, 36, 0, 110},
            {24, 54, 94, 39, 85, 104},
            {19, 54, 68, 39, 115, 55},
            {26, 33, 64, 63, 192, 0},
            {33, 40, 57, 58, 256, 0},
            {28, 39, 60, 54, 252, 63},
            {23, 29, 51, 45, 0, 0},
            {24, 29, 51, 45, 51, 0},
            {24, 31, 50, 42, 102, 0},
            {25, 16, 46, 43, 0, 45},
            {23, 27, 48, 37, 46, 45},
            {15, 39, 64, 35, 218, 89},
            {12, 55, 74, 20, 144, 89},
            {26, 38, 55, 38, 148, 50},
            {24, 44, 69, 29, 0, 88},
            {19, 43, 75, 31, 69, 82},
            {15, 43, 54, 31, 94, 45},
            {22, 31, 48, 43, 203, 46},
            {21, 26, 51, 50, 152, 0},
            {26, 32, 45, 46, 203, 0},
            {44, 18, 53, 108, 102, 81},
            {23, 36, 63, 90, 0, 97},
            {51, 37, 61, 89, 80, 195},
            {29, 34, 58, 92, 141, 190},
            {50, 28, 38, 98, 199, 190},
            {50, 29, 39, 97, 155, 92},
            {49, 29, 41, 97, 52, 0},
            {49, 105, 52, 22, 0, 0},
            {51, 100, 51, 39, 0, 22},
            {57, 73, 39, 62, 135, 0},
            {57, 46, 42, 81, 93, 0},
            {54, 33, 39, 98, 63, 97},
            {49, 34, 41, 94, 39, 195},
            {50, 29, 39, 98, 0, 187},
            {43, 28, 53, 98, 194, 92},
            {34, 31, 72, 92, 174, 0},
            {26, 21, 34, 84, 26, 0},
            {25, 24, 39, 80, 85, 81},
            {17, 20, 41, 85, 124, 72},
            {9, 38, 52, 72, 113, 0},
            {14, 37, 43, 70, 42, 84},
            {15, 69, 40, 40, 0, 104},
            {14, 95, 42, 20, 0, 84},
            {26, 25, 27, 80, 86, 0},
            {26, 24, 26, 81, 60, 0},
            {26, 24, 26, 81, 0, 0}};

    /**
     * Indexed [kind][state][frame], giving a unitTable row. Only kind 4 has a seventh list, so
     * only it can use state 6; kind 5 has empty lists for states 1 and 3. A list's length is how
     * many steps that state's animation lasts before updateUnits moves the unit on.
     */
    private static final byte[][][] animFrames = new byte[][][]{{{12, 13, 14, 13},
            {7, 8, 9, 10, 11},
            {10, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7},
            {0, 1, 2, 0, 1, 2, 0, 1, 2, 3},
            {4, 5, 4},
            {4, 5, 6, 5, 4}},
            {{27, 28, 29, 28},
                    {22, 23, 24, 25, 26},
                    {25, 23, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22},
                    {15, 16, 17, 15, 16, 17, 15, 16, 17, 18},
                    {19, 20, 19},
                    {19, 20, 21, 20, 19}},
            {{30, 31, 32, 31},
                    {34, 33, 33},
                    {33, 34, 35, 36, 36, 36, 36, 36, 36, 36},
                    {37, 38, 39, 40, 43},
                    {41, 42, 41},
                    {41, 42, 41}},
            {{44, 45, 46, 45},
                    {48, 47, 47},
                    {47, 48, 49, 50, 50, 50, 50, 50, 50, 50, 50},
                    {51, 52, 53, 54, 55},
                    {56, 57, 56},
                    {56, 57, 56}},
            {{62, 63, 64, 63},
                    {65, 66, 67, 68, 69},
                    {68, 67, 65, 65, 65, 65, 65, 65},
                    {58, 59, 60, 61},
                    {71, 71, 70},
                    {71, 71, 69, 68},
                    {72, 73, 72}},
            {{81, 82, 83, 82},
                    new byte[0],
                    {74, 75, 76, 77, 78, 79, 80, 80, 80, 80, 80},
                    new byte[0],
                    {74, 75, 76, 75},
                    {74, 75, 74}}};

    /**
     * Number of moveHero relocations that still start the unit hidden in state 6; moveHero
     * compares it with hopCount.
     */
    private byte hiddenHops;
    /**
     * Relocations counted by moveHero since its caller last reset this to 0.
     */
    private byte hopCount;
    private boolean hasActions;
    /**
     * Set when a kind-4 unit first runs out of health. A second knockdown while it is set counts
     * as a kill, and evaluate treats it as a win unless flag 8 is set.
     */
    private boolean heroDowned;
    /**
     * Makes the next moveHero leave a pickup in the slot it vacates (state 9 under flag 8192, 10
     * under 16384) instead of freeing it.
     */
    private boolean heroRespawn;
    /**
     * Makes moveHero's later relocations leave the unit free (state -1) rather than idle, so the
     * unit leaves the field.
     */
    private boolean heroLeaving;
    /**
     * Set by evaluate; the next updateUnits pass starts the kind-4 unit's exit through moveHero
     * with heroLeaving set.
     */
    private boolean heroPending;
    /**
     * Ticks between spawn attempts; at 100 ms per tick, 15 gives one attempt every 1.5 seconds.
     */
    private byte interval = 15;
    /**
     * Bit set of directions and fire gathered by KEYPRESSED since the last handleInput pass.
     */
    private byte pressedKeys;
    /**
     * Weapon state: 0 idle, 1 aimLevel climbing, 2 fully aimed, 3 just fired, 4 charging the
     * charge weapon, 5 reloading, 6 a pickup under the cursor.
     */
    private int attackPhase;
    /**
     * Aiming progress from 0 to aimSteps. computeDamage scales a shot by aimLevel / aimSteps, and
     * updateTarget narrows the crosshair with it.
     */
    private int aimLevel;
    private int aimSteps = 3;
    /**
     * Counts down after a shot to index recoilOffsets. It is -1 only before the first level load,
     * which sets it to 0.
     */
    private int recoilStep = -1;
    /**
     * Column 0 to 4 the cursor is on; aimSlot follows it one column per tick.
     */
    private int targetSlot = 2;
    private int targetX;
    private int targetY;
    /**
     * Gap in pixels between the target point and the inner end of each crosshair arm.
     */
    private int aimSpread;
    private int cursorArm = 4;
    /**
     * Charge units needed for a full charge weapon shot; mode 4 lowers it to 7.
     */
    private int maxCharge = 10;
    private boolean firing;
    /**
     * Charge built while the charge weapon is held, one unit per full 100 ms, capped at maxCharge.
     */
    private int charge;
    private long chargeTimer;
    /**
     * Requests one muzzle flash frame after a charge weapon release, which does not go through
     * recoilStep.
     */
    private boolean flashPending;
    /**
     * Auto-move direction, 1 left and 2 right; the cursor keeps sliding while the column it lands
     * on holds nothing to shoot.
     */
    private int moveDir = 0;
    // Slots the cursor sweeps through during the intro
    private byte[] introPath = {2, 3, 4, 3, 2, 1, 0, 1, 2};
    /**
     * Next index into introPath during playOpeningMoves; loadLevel resets it to 0.
     */
    private byte pathStep = 0;
    /**
     * Set when a shot drops a kind-5 unit under flag 32; pressFire then queues sound 9 once.
     */
    private boolean hasBonus;
    private boolean skipEffects;
    /**
     * Per weaponType: entries 0 to 5 bound the five frames of the weapon strip, one per aimSlot;
     * entries 6 to 10 place that frame relative to the screen centre; entry 11 is the drawn
     * height.
     */
    public int[][] weaponLayout = {{0, 46, 82, 117, 151, 195, -39, -30, -22, -17, -5, 37},
            {0, 34, 66, 98, 133, 178, -41, -31, -24, -12, -5, 43},
            {0, 43, 75, 100, 131, 176, -45, -30, -22, -7, -4, 46},
            {0, 49, 84, 114, 147, 193, -43, -26, -21, -10, -4, 43}};
    /**
     * Rounds per full clip for weaponType 0 to 3. Mode 8 doubles them, and handleInput starts a
     * reload only when ammo differs from this value.
     */
    public byte[] clipSizes = {8, 2, 30, 12};
    /**
     * Indexed [aimSlot][recoilStep], giving {dx, dy}.
     */
    public int[][][] recoilOffsets = {{{1, -2}, {2, -5}, {3, -9}},
            {{0, -2}, {1, -5}, {1, -9}},
            {{0, -2}, {0, -3}, {0, -9}},
            {{0, -2}, {-1, -5}, {-1, -9}},
            {{0, -2}, {-1, -5}, {-1, -9}}};
    /**
     * Damage per unit kind (row) and weaponType (columns 0 to 3); column 4 is the bomb.
     * computeDamage scales the weapon columns by aiming or charge.
     */
    private static final byte[][] damageTable = new byte[][]{{34, 50, 16, 100, 50},
            {34, 50, 16, 100, 50},
            {20, 34, 16, 100, 50},
            {20, 34, 16, 100, 50},
            {6, 12, 3, 25, 10},
            {100, 100, 100, 100, 100}};

    /**
     * Muzzle flash placement per weaponType: row 0 holds x and row 1 the height above the panel
     * bottom, both indexed by aimSlot.
     */
    private int[][][] flashOffsets = new int[][][]{{{40, 58, 78, 98, 123},
            {41, 43, 47, 45, 41}},
            {{37, 59, 79, 105, 124},
                    {49, 49, 53, 50, 47}},
            {{33, 56, 77, 104, 124},
                    {51, 52, 55, 52, 52}},
            {{34, 55, 77, 105, 128},
                    {51, 52, 55, 52, 47}}};

    /**
     * Column the weapon points at. advanceAim moves it toward targetSlot one step per tick, and it
     * selects the weapon frame, recoil offsets and flash position.
     */
    public int aimSlot;
    /**
     * Weapon in use, 0 to 3. It indexes clipSizes, the damageTable columns, weaponLayout,
     * flashOffsets, particleParams and weaponImages, so it must stay in that range.
     */
    private int weaponType;
    /**
     * Weapon used on stage 1; reward stages 37 and up raise it to 1, 2 or 3.
     */
    private int pickedWeapon;
    /**
     * Reload step driving the weapon's lowering animation; tickTimers advances it and ends the
     * reload phase.
     */
    private int reloadStep;
    /**
     * Hits recorded by the current weapon; with weaponType 2, hits after shotCount passes 2 count
     * as charged.
     */
    private int shotCount;
    /**
     * Remembers a fire press made while firing was blocked; updateWeapon retries pressFire for up
     * to 5 ticks, counted in fireQueueTicks.
     */
    private boolean fireQueued;
    private byte fireQueueTicks;
    /**
     * Bomb effect countdown from 5: paint whites the panel at 4, blacks it at 3, and shakes the
     * scene while it is above 0.
     */
    private byte blastTicks;
    /**
     * While above 0 with an empty clip, the HUD shows the reload prompt. Dry fires raise it and
     * each refill lowers it.
     */
    private byte dryFireCount = 5;
    /**
     * 1 while a unit's attack lands on the player. It blocks firing, shakes the view and blinks
     * the energy bar until that attack animation ends.
     */
    private int playerHit;
    public byte ammo;
    public byte repairKits;
    public byte fullRepairs;
    public byte bombs;
    /**
     * Item counts at the start of the attempt. Retries, game over and replays copy them back, so
     * items spent in a failed attempt are returned.
     */
    public byte savedRepairKits;
    public byte savedFullRepairs;
    public byte savedBombs;
    /**
     * Player energy; 500 fills the HUD bar. It starts at waveConfig column 6, and the level is
     * lost at 0 unless flag 32 is set.
     */
    private int energy;
    /**
     * Saved bit set of collected items: bits 1, 2 and 4 unlock weapons 1 to 3, and bits 8 and 16
     * two further items. stageRequirements masks are tested against it.
     */
    private byte itemBits;
    /**
     * Saved bit set: bits 1, 2, 4 and 8 unlock the matching play modes, and bit 16 unlocks
     * replays.
     */
    private byte modeBits;
    /**
     * Play mode chosen on screen 20: 0 none, 1 adds half to damage dealt, 2 takes a third off
     * damage taken, 4 shortens aiming and charging, 8 doubles the clip.
     */
    private byte mode;
    /**
     * Stops the flag 2048 energy drain; set by collecting a state 10 pickup.
     */
    private boolean drainStopped;
    private boolean[] unlockedItems;
    /**
     * Stage being selected or played, normally 1 to 49. loadLevel switches it to 52 for a while,
     * and the result screen can push it to 50 and 51.
     */
    private byte currentStage;
    /**
     * Stage last finished. It is saved, and updateState uses it to rebuild nextStages when the
     * game loads.
     */
    private byte lastLevel;
    /**
     * Milliseconds on the level clock. It counts down under flag 1 and up otherwise, and the HUD
     * shows it as minutes and seconds.
     */
    private long levelTimer;
    /**
     * waveConfig column 8 of the level being played, tested bit by bit with hasFlag.
     */
    private int levelFlags;
    /**
     * Attack delay in milliseconds given to new units, waveConfig column 5 times 100. Each state 9
     * or 10 pickup cuts it by a quarter.
     */
    private int defaultDelay;
    /**
     * Number of occupied unit slots below which trySpawn still adds one.
     */
    private int maxActive;
    /**
     * Under flag 128, the number of state 7 pickups needed to win.
     */
    private byte pickupQuota;
    /**
     * State 7 pickups collected this level; without flag 128, repair kit drops under flag 64 stop
     * once more than two are collected.
     */
    private byte pickupCount;
    /**
     * Drop checks since the last forced repair kit drop under flags 64 and 128.
     */
    private byte pickupSpawnCount;
    /**
     * Under flag 512, rounds left for refills; the level is lost when both it and ammo reach 0.
     */
    private byte ammoReserve;
    /**
     * Spawns allowed in the current flag 4 wave, 3 to 6; waveSpawned counts the spawns made so
     * far.
     */
    private byte waveSize;
    private byte waveSpawned;
    /**
     * Set once a state 9 or 10 pickup has been dropped this level, so at most one of them appears.
     */
    private boolean keyItemDropped;
    /**
     * Set by collecting a state 9 or 10 pickup. Under flags 8192 or 16384 it is needed to win, and
     * on stage 49 it wins by itself.
     */
    private boolean powerUpTaken;
    /**
     * Bombs picked up this level; a bomb drop can happen only while it is 0.
     */
    private byte nukePickups;
    /**
     * Marks a retried attempt; the stage intro then keeps the text it already prepared and hides
     * the way back to the board.
     */
    private boolean restarted;
    /**
     * Units spawned this level; trySpawn stops once it reaches enemyTotal.
     */
    private int spawnedUnits = 0;
    /**
     * Units killed this level, compared with enemyTotal by evaluate and by the drop checks.
     */
    private int kills;
    private int chargeHits;
    /**
     * Kill target of the level, or 1000 under flag 128 so that kills do not end it.
     */
    private static int enemyTotal;
    /**
     * RGB values run from 0x00FF00 through 0xFFFF00 to 0xFF0000; the last two entries are both
     * 0xFF0000.
     * Ordered from full energy (green) to empty (red).
     */
    private static final int[] healthColors = new int[]{65280,
            10551040,
            13827840,
            16776960,
            16765440,
            16752640,
            16737280,
            16711680,
            16711680};

    /**
     * Spawn positions {x, y}, with y relative to baseY, picked by the second entry of a routeTable
     * route.
     */
    private static final byte[][] spawnTable = new byte[][]{{-1, 38},
            {25, 29},
            {54, 20},
            {86, 26},
            {114, 37},
            {-25, 30},
            {11, 38},
            {37, 23},
            {61, 34},
            {73, 31},
            {-38, 9},
            {-11, -4},
            {21, 0},
            {51, -4},
            {81, 5},
            {48, 20},
            {115, 26},
            {70, 27}};

    /**
     * Indexed [wave type][slot][route], each route holding {unit kind, spawnTable index, draw
     * layer}. Slots with two routes let trySpawn choose between two kinds.
     */
    private static final byte[][][][] routeTable = new byte[][][][]{{{{0, 0, 3}},
            {{1, 1, 1}},
            {{1, 2, 0}},
            {{1, 3, 2}},
            {{0, 4, 4}}},
            {{{2, 5, 3}},
                    {{3, 6, 1}},
                    {{3, 7, 0}},
                    {{3, 8, 2}},
                    {{2, 9, 4}}},
            {{{2, 5, 3}, {0, 0, 3}},
                    {{1, 1, 1}},
                    {{1, 2, 0}},
                    {{1, 3, 2}},
                    {{2, 9, 4}, {0, 4, 4}}},
            {{{2, 5, 2}},
                    {{3, 6, 0}},
                    {{5, 15, 4}},
                    {{3, 8, 1}},
                    {{2, 9, 3}}},
            {{{2, 5, 3}},
                    {{1, 1, 1}},
                    {{5, 15, 4}},
                    {{1, 3, 2}},
                    {{2, 9, 4}}},
            {{{4, 10, 1}},
                    {{4, 11, 3}},
                    {{4, 12, 0}},
                    {{4, 13, 4}},
                    {{4, 14, 2}}},
            {{{4, 10, 0}},
                    {{4, 11, 3}, {1, 1, 1}},
                    {{4, 12, 0}, {1, 2, 0}},
                    {{4, 13, 4}, {1, 3, 2}},
                    {{4, 14, 1}}},
            {{{0, 0, 3}},
                    {{1, 1, 1}},
                    {{1, 2, 0}},
                    {{1, 3, 2}},
                    {{0, 16, 4}}},
            {{{2, 5, 3}},
                    {{3, 6, 1}},
                    {{3, 7, 0}},
                    {{3, 8, 2}},
                    {{2, 9, 4}}},
            {{{0, 0, 3}},
                    {{1, 1, 1}},
                    {{5, 15, 4}},
                    {{1, 3, 2}},
                    {{0, 4, 4}}}};

    /**
     * One row per stage; row 0 is empty and row 52 stands in for stage 1 until stage 1 is
     * finished. Columns: 0 wave type, 1 background, 2 weapon, 3 kill total or pickup quota, 4
     * maxActive, 5 attack delay in tenths of a second, 6 starting energy, 7 level time in ms or
     * ammo reserve, 8 levelFlags.
     */
    private static final int[][] waveConfig = new int[][]{{},
            {0, 1, 0, 8, 3, 30, 500, 0, 4},
            {0, 1, 0, 5, 2, 30, 500, 45000, 1},
            {1, 2, 1, 1000, 3, 25, 500, 60000, 7},
            {1, 2, 2, 10, 3, 30, 500, 0, 260},
            {1, 2, 0, 1000, 2, 30, 10, 30000, 4099},
            {1, 2, 0, 5, 3, 28, 500, 60000, 257},
            {1, 4, 1, 4, 3, 26, 500, 0, 196},
            {0, 4, 2, 1000, 3, 25, 500, 90000, 259},
            {1, 1, 3, 8, 3, 25, 500, 0, 4},
            {2, 4, 0, 3, 3, 26, 500, 0, 196},
            {3, 4, 0, 6, 4, 26, 500, 0, 292},
            {5, 2, 1, 1, 1, 17, 500, 0, 0},
            {1, 4, 1, 7, 2, 28, 500, 0, 16},
            {4, 2, 2, 10, 4, 25, 500, 60000, 35},
            {3, 3, 1, 1000, 4, 25, 500, 60000, 35},
            {0, 1, 3, 6, 3, 28, 500, 6, 512},
            {5, 2, 0, 1, 1, 21, 500, 0, 256},
            {0, 1, 0, 6, 3, 25, 500, 20, 772},
            {4, 1, 1, 15, 4, 25, 250, 0, 32},
            {5, 2, 2, 1, 1, 17, 500, 0, 0},
            {6, 2, 2, 1000, 3, 34, 500, 0, 0},
            {5, 2, 0, 1, 1, 19, 500, 0, 16},
            {9, 4, 0, 15, 3, 25, 500, 0, 308},
            {9, 1, 3, 8, 3, 19, 500, 8, 544},
            {2, 1, 3, 8, 3, 19, 500, 8, 516},
            {0, 4, 0, 1000, 3, 25, 500, 45000, 7171},
            {6, 1, 0, 1000, 3, 23, 500, 60000, 259},
            {6, 1, 1, 1000, 3, 25, 500, 0, 0},
            {2, 2, 0, 16, 3, 23, 500, 0, 260},
            {2, 4, 2, 5, 3, 23, 500, 0, 196},
            {4, 1, 2, 8, 3, 28, 166, 0, 48},
            {7, 3, 3, 4, 3, 25, 500, 0, 192},
            {1, 2, 2, 5, 3, 25, 500, 50000, 1},
            {7, 3, 0, 8, 3, 21, 500, 24, 772},
            {5, 3, 3, 1, 1, 20, 500, 0, 16},
            {5, 3, 0, 1, 1, 16, 500, 0, 0},
            {0, 4, 0, 16, 3, 24, 500, 0, 8204},
            {0, 4, 0, 10, 3, 27, 500, 90000, 23563},
            {2, 2, 1, 1000, 3, 22, 500, 90000, 15},
            {1, 4, 1, 16, 3, 22, 500, 0, 8204},
            {5, 2, 2, 1, 1, 17, 500, 0, 8200},
            {0, 4, 2, 1000, 3, 32, 500, 60000, 7179},
            {2, 2, 2, 14, 3, 28, 500, 0, 8204},
            {2, 4, 0, 1000, 4, 30, 25, 60000, 4111},
            {8, 3, 3, 18, 3, 21, 25, 0, 12300},
            {2, 2, 2, 8, 3, 32, 500, 0, 23560},
            {5, 1, 3, 1, 1, 32, 500, 0, 8200},
            {7, 3, 0, 20, 4, 27, 500, 0, 8204},
            {6, 1, 0, 1000, 3, 28, 500, 100000, 8201},
            {7, 4, 1, 18, 4, 32, 500, 0, 23816},
            {5, 2, 2, 2, 2, 22, 500, 0, 8},
            {0, 1, 3, 3, 1, 30, 500, 0, 0}};

    /**
     * Indexed by board cell 0 to 49. Each value is an itemBits mask that must be fully owned
     * before markStageCleared opens the cell; 0 means no requirement.
     */
    private static final byte[] stageRequirements = new byte[]{0, 0, 0, 1, 2,
            0, 0, 1, 2, 4,
            0, 0, 1, 9, 2,
            17, 4, 0, 0, 1,
            2, 2, 8, 8, 4,
            20, 0, 0, 1, 1,
            2, 10, 20, 2, 16,
            12, 16, 0, 0, 1,
            1, 2, 2, 2, 2,
            20, 2, 4, 16, 31};

    /**
     * Reward kind for stages 37 to 49, indexed by currentStage - 37; showPickupMessage switches on
     * it.
     */
    private static final byte[] pickupKinds = new byte[]{0, 0, 1, 1, 2,
            3, 4, 9, 8, 7,
            5, 6, 10
    };
    /**
     * Icon shown by drawRewardScreen; showPickupMessage chooses it.
     */
    private int rewardIcon;
    /**
     * Entries 0 and 2 bound currentStage on the level screen. -1 marks an entry as unset.
     */
    private byte[] nextStages = new byte[3];
    /**
     * Marks which nextStages entries the last markStageCleared newly opened; drawResult lists
     * them.
     */
    private boolean[] fresh = new boolean[3];
    /**
     * Allocated with 52 entries when the state loads, and indexed by currentStage (kept within 1 to
     * 49).
     */
    private byte[] stageStatus;
    /**
     * Scroll position for long stage names on cards. setScreen and stage changes set it to -20,
     * and each scrolling card draw adds 2, so scrolling begins after about ten draws.
     */
    private int animTimer;
    /**
     * Card colour bar by style: 0 closed, 1 playable, 2 failed, 3 finished, matching the
     * stageStatus values where they overlap.
     */
    private int[] barColors = {3156032, 4471941, 16711680, 15127912};
    /**
     * Share of stages 1 to 51 with status 3, as a whole percent.
     */
    private byte progressPercent;
    /**
     * True while a finished stage is replayed from screen 31; runResult then saves nothing.
     */
    private boolean isReplay;
    public byte speed = 1;
    private static final String[] fontNames = new String[]{"title_font", "small", "small_sp"};
    /**
     * Entries 0 to 2 are the loaded font strips and 3 to 5 recoloured copies of them. drawAligned
     * picks fonts[group + font], so font 3 selects the copy.
     */
    public Image[] fonts;
    /**
     * Per font group: the characters present, their pixel widths and their x offsets in the font
     * strip, filled by loadFontMetrics.
     */
    public String[] charSets;
    public Boolean[] flags;
    public byte[][] charWidths;
    public short[][] charOffsets;
    /**
     * Opção selecionada no menu atual.
     */
    private byte menuIndex;
    /**
     * Número de opções no menu atual.
     */
    private byte menuSize;
    /**
     * True while screens 11 to 13 are browsed. It freezes previousState and makes paint skip the
     * black frame it normally shows on a screen's phase 0.
     */
    private boolean browsingItems;
    private byte columnIndex;
    /**
     * Grid size of the item category shown, set by drawItemScreens and used by handleInput to wrap
     * the cursor.
     */
    private byte gridColumns;
    private byte rowIndex;
    private byte gridRows;
    /**
     * First page shown by drawTextList; handleInput moves it by one and drawTextList clamps it to
     * a page that exists.
     */
    private byte scrollOffset;
    /**
     * Ticks since the last setScreen; menu screens ignore fire until it exceeds 2.
     */
    private int frameCounter = 0;
    private byte colorIndex;
    /**
     * Title animation regions by warpFrame: row 0 destination x, row 1 width, row 2 source x.
     */
    private int[][] warpRegions = {{7, 9, 48, 83, 116}, {28, 62, 50, 32, 48}, {0, 28, 91, 141, 173}};
    public int warpFrame = 0;
    public boolean warpForward = true;
    /**
     * Millisecond counter for timed waits on screens 25, 26 and 28.
     */
    private int waitMillis;
    /**
     * Left and right soft key texts drawn by drawSoftKeys; an empty string shows nothing.
     * initScreen creates the array.
     */
    private String[] softKeyLabels;
    /**
     * The 139 interface strings of the chosen language, read from all.txt.
     */
    public String[] labels;
    /**
     * Chosen language, 0 to 4; each text table skips that many language sections.
     */
    public byte language = 0;
    public String[] helpLines;
    public String[] aboutLines;
    public String[] bootLines;
    public String[] languageNames;
    public String[] stageNames;
    public String[] storyLines;
    public String[] creditLines;
    /**
     * HUD names by unit kind, filled from labels 121 to 124 in loadResources.
     */
    private String[] shortNames;
    private SoundManager soundPlayer;
    private int jitterX = 0;
    private int jitterY = 0;
    /**
     * Ticks left of the red border pulse after a hit, counted down by tickHurtTimer.
     */
    private int hurtTimer;
    /**
     * Symmetric around index 2, where it peaks at 255; index 0 and index 4 give the same value,
     * 64.
     * The red intensity for drawFlash is indexed by hurtTimer.
     */
    private static final short[] easingCurve = new short[]{64, 164, 255, 164, 64};
    /**
     * CRC-32 lookup table, built on first use by updateCrc.
     */
    public long[] crcTable = new long[256];
    public boolean crcTableReady = false;
    private boolean[] cellsDone = new boolean[33];
    private int wipeProgress = 0;
    /**
     * Last key code pressed or released; handleInput and handleRelease consume and clear them each
     * tick, and 0 means none.
     */
    private int pressedKey;
    private int releasedKey;
    private int visibleRows = 6;
    private boolean attacksEnabled = true;
    /**
     * Scratch counter shared by trySpawn, moveHero and drawTransition; each resets it before use.
     */
    public int scratchCount;
    /**
     * Set by the finale so moveHero eventually lands the unit in slot 2 in its attack loop.
     */
    private boolean endingScene;
    /**
     * Set once the finale unit reaches its attack loop; only then does fire end the finale.
     */
    private boolean endingReady;
    /**
     * Typewriter position for the screen 26 text; charDelay counts paints until the next advance.
     */
    public int charIndex;
    public int charDelay = 0;
    /**
     * Pixels the weapon has sunk on screen 28, growing by 7 per paint up to 21.
     */
    private byte weaponDrop;
    private boolean reloading;
    /**
     * Ticks spent in the current reload; the refill comes on the 4th tick for weapon 1 and the 6th
     * for the others.
     */
    private byte reloadTicks;
    /**
     * Indexed by weaponType (0..3): [0] is the particle lifetime, [1] bounds the random velocity to
     * ±(value-1), and [2] is the per-step damping percent.
     */
    private short[][] particleParams = {{9, 300, 60}, {5, 500, 70}, {9, 750, 50}, {18, 600, 35}};
    /**
     * 30 particle slots of 11 ints: 0 x, 1 y, 2 and 3 velocity, 4 damping percent, 5 size, 6 start
     * colour, 7 end colour or -1, 8 age, 9 lifetime, 10 active flag.
     */
    private int[][] particles;
    private int particleCount;
    /**
     * Scratch array that wrapText fills before copying out, so one text may wrap to at most 32
     * lines.
     */
    private static String[] wrapBuffer;
    private static final int[] keyCodes = new int[]{KEY_STAR, KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_POUND};
    public int totalScore = 0;
    /**
     * This class only reads it: it enables the 7 and 9 keys in handleInput, lets any stage be
     * replayed and marks the screen with a red dot.
     */
    public boolean cheatMode = false;

    /**
     * Only chooses full-screen mode and screen 25; sizes and resources are set up later by
     * initScreen and loadResources.
     */
    public MissionsGame(MissionsMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        setScreen((byte) 25);
    }

    /**
     * Must run before phase 1 of loadResources, which derives baseY from screenHeight.
     */
    public void initScreen() {
        softKeyLabels = new String[2];
        // A fixed logical height: the layout is built for 204 pixels and only the width follows
        // the device.
        screenHeight = 204;
        screenWidth = getWidth();
    }

    // Loads resources one step per call; a failed step is retried on the next call.
    private void loadResources() {
        try {
            // Any phase outside 1..8, including 0 and -1, matches no case; only saveLanguage runs
            // then.
            switch (phase) {
                // Phase 1 allocates the gameplay buffers and the shared Random before any image
                // loads, so randomInt and the particle pool exist for every later screen.
                case 1:
                    // baseY = (204 - 124) / 2 = 40 with the height set in initScreen.
                    panelHeight = 124;
                    baseY = (screenHeight - panelHeight) / 2;
                    units = new int[5][12];
                    unlockedItems = new boolean[14];
                    rand = new Random();
                    redParticles = false;
                    initParticles();
                    break;
                // Images load two per phase, so each tick of screen 27 does a small piece of work
                // and the loading bar in drawLoading grows by 11 px per phase.
                case 2:
                    cursorImage = Image.createImage("/res/tch.png");
                    mapImage = Image.createImage("/res/map.png");
                    break;
                case 3:
                    iconsImage = Image.createImage("/res/icons.png");
                    muzzleFlashImage = Image.createImage("/res/mf.png");
                    break;
                // Only the arrays are created here; reloadLevelImages fills them for each stage.
                case 4:
                    weaponImages = new Image[4];
                    enemyImages = new Image[6];
                    break;
                case 5:
                    // all.txt begins with 5 language names followed by 139 strings per language;
                    // loadTextTable skips to the chosen language.
                    labels = new String[139];
                    loadTextTable(labels, "all.txt", 5, 139);
                    break;
                // Must come after phase 5, because the help, about and short name texts are copied
                // out of labels.
                case 6:
                    stageNames = new String[52];
                    loadTextTable(stageNames, "names.txt", 5, 52);
                    buildHelpText();
                    buildAboutText();
                    shortNames = new String[6];
                    // Unit kinds 0 and 1 share one name, and kinds 2 and 3 another.
                    shortNames[0] = labels[121];
                    shortNames[1] = labels[121];
                    shortNames[2] = labels[122];
                    shortNames[3] = labels[122];
                    shortNames[4] = labels[123];
                    shortNames[5] = labels[124];
                    break;
                case 7:
                    // Collects freed memory before the sound manager is created.
                    System.gc();
                    soundPlayer = new SoundManager(this);
                    break;
                case 8:
                    // setScreen resets phase to 0; phase -1 then becomes 0 after the increment in
                    // run, so the title screen starts at its own phase 0.
                    setScreen((byte) 3);
                    phase = -1;
                    break;
            }
            // Runs after every step that did not throw, so the chosen language is stored as soon
            // as loading begins.
            saveLanguage(language);
        } catch (Exception e) {
            System.gc();
            // run adds 1 after this method returns, so the decrement makes the same phase run
            // again on the next tick.
            phase--;
        }
    }

	
	/**
	 * Keeps in enemyImages only the images that the current stage's wave type needs, and only the
	 * weapon image for the current weaponType. Everything unneeded is dropped and collected before anything is
	 * loaded, so the new images can use the freed heap. Wave types outside 0 to 9 leave enemyImages
	 * untouched. A failed load is swallowed and leaves the remaining slots null.
	 */
	private void reloadLevelImages()
	    {
	    	try
	    	{
	    		// Drops the wrapped text so the collection below can reclaim it too.
	    		lines = null;
	    		
	    		// Liberando as imagens que a fase atual não usa
	    		switch(waveConfig[currentStage][0])
	    		{
	    			// enemyImages is indexed by unit kind, and each wave type keeps exactly the
	    			// kinds its routeTable rows spawn; wave type 3, for example, spawns kinds 2, 3
	    			// and 5 and so keeps sheets 2, 3 and 5.
	    			case 0:
	    			case 7:
	    				enemyImages[2] = null;
			    		enemyImages[3] = null;
			    		enemyImages[4] = null;
			    		enemyImages[5] = null;
	    				break;
	    			
	    			case 1:
	    			case 8:
	    				enemyImages[0] = null;
			    		enemyImages[1] = null;
			    		enemyImages[4] = null;
			    		enemyImages[5] = null;
	    				break;
	    			
	    			case 2:
			    		enemyImages[3] = null;
			    		enemyImages[4] = null;
			    		enemyImages[5] = null;
	    				break;
	    			
	    			case 3:
	    				enemyImages[0] = null;
			    		enemyImages[1] = null;
			    		enemyImages[4] = null;
	    				break;
	    			
	    			case 4:
			    		enemyImages[4] = null;
			    		enemyImages[0] = null;
			    		enemyImages[3] = null;
			    		break;
	    			
	    			case 5:
			    		enemyImages[0] = null;                        
			    		enemyImages[1] = null;
			    		enemyImages[2] = null;
			    		enemyImages[3] = null;
			    		enemyImages[5] = null; 
			    		break;

	    			case 6:
			    		  enemyImages[0] = null;
			    		  enemyImages[2] = null;
			    		  enemyImages[3] = null;
			    		  enemyImages[5] = null;
	    				break;
	    			
	    			case 9:
			    		enemyImages[2] = null;
			    		enemyImages[3] = null;
			    		enemyImages[4] = null;
	    				break;
	    		}

	    		// Only the active weapon's strip is kept; weaponType was set by loadLevel, which
	    		// runs just before this method.
	    		for(int i=0; i<weaponImages.length; ++i)
	    		{
	    			if(i != weaponType)
	    				weaponImages[i] = null;
	    		}
                
	    		// Call the gc to free up large blocks of contiguous
                // heap memory so you can re-load the images
	    		System.gc();
                Thread.sleep(20);
	    		
	    		// Recarregando
	    		switch(waveConfig[currentStage][0])
	    		{
	    			// Loads each sheet of the current wave type that is still null, so sheets kept
	    			// from the previous stage are reused without decoding again.
	    			case 0:
	    			case 7:
	    				if(enemyImages[0] == null)
	    					enemyImages[0] = Image.createImage("/res/elz.png");
	    				
	    				if(enemyImages[1] == null)
	    					enemyImages[1] = Image.createImage("/res/esz.png");
	    				break;
	    			
	    			case 1:
	    			case 8:
	    				if(enemyImages[2] == null)
	    					enemyImages[2] = Image.createImage("/res/elh.png");
	    				
	    				if(enemyImages[3] == null)
	    					enemyImages[3] = Image.createImage("/res/esh.png");
	    				break;
	    				
	    			case 2:
	    				if(enemyImages[0] == null)
	    					enemyImages[0] = Image.createImage("/res/elz.png");
	    				
	    				if(enemyImages[1] == null)
	    					enemyImages[1] = Image.createImage("/res/esz.png");
	    				
	    				if(enemyImages[2] == null)
	    					enemyImages[2] = Image.createImage("/res/elh.png");
	    				break;
	    				
	    			case 3:
	    				if(enemyImages[5] == null)
	    					enemyImages[5] = Image.createImage("/res/civ.png");
	    				
	    				if(enemyImages[2] == null)
	    					enemyImages[2] = Image.createImage("/res/elh.png");
	    				
	    				if(enemyImages[3] == null)
	    					enemyImages[3] = Image.createImage("/res/esh.png");
	    				break;
	    			
	    			case 4:
	    				if(enemyImages[5] == null)
	    					enemyImages[5] = Image.createImage("/res/civ.png");
	    				
	    				if(enemyImages[1] == null)
	    					enemyImages[1] = Image.createImage("/res/esz.png");
	    				
	    				if(enemyImages[2] == null)
	    					enemyImages[2] = Image.createImage("/res/elh.png");
	    				break;
	    				
	    			case 5:	 		
    			    	if(enemyImages[4] == null)
                            enemyImages[4] = Image.createImage("/res/en.png");
    			    	break;
    			    	
	    			case 6:
	    				if(enemyImages[1] == null)
                            enemyImages[1] = Image.createImage("/res/esz.png");  
	    				
                        if(enemyImages[4] == null)
                            enemyImages[4] = Image.createImage("/res/en.png");
	    				break;
	    				
	    			case 9:
	    				if(enemyImages[5] == null)
	    					enemyImages[5] = Image.createImage("/res/civ.png");  
	    				
                        if(enemyImages[0] == null)
                            enemyImages[0] = Image.createImage("/res/elz.png"); 
	
	    				if(enemyImages[1] == null)
                            enemyImages[1] = Image.createImage("/res/esz.png");
	    				break;
	    		}
	    		
                if(weaponImages[weaponType] == null)
                {
                    // Weapon files are numbered from 1: weaponType 0 loads /res/w1.png.
                    weaponImages[weaponType] = 
                    		Image.createImage("/res/w"+(weaponType+1)+".png");
                }

	    	}
	    	catch(Exception e)
	    	{	    
	    	}
	    }
	    
	    /**
	     * Marks every cell 0 (not playable) and opens only cell 1; elsewhere 1 means playable and
	     * 3 finished. stageStatus must already be allocated with 52 entries.
	     */
	    private void resetLevelStatus()
	    {
	        for(int i = 0; i < 52; i++)
	        {
	            stageStatus[i] = 0;
	        }
	        
	        stageStatus[1] = 1;
	    }
	    
    /**
     * Builds 22 help lines from labels 76 to 92. Each group starts with a heading line, its
     * following lines carry the [alt] prefix that drawTextList strips and draws in the recoloured
     * font, and empty strings separate the groups.
     */
    private void buildHelpText()
    {
        helpLines = new String[22];
        helpLines[0] = labels[76];
        helpLines[1] = "[alt]" + labels[77];
        helpLines[2] = "[alt]" + labels[78];
        helpLines[3] = "";
        helpLines[4] = labels[79];
        helpLines[5] = "[alt]" + labels[80];
        helpLines[6] = "[alt]" + labels[81];
        helpLines[7] = "";
        helpLines[8] = labels[82];
        helpLines[9] = "[alt]" + labels[83];
        helpLines[10] = "[alt]" + labels[84];
        helpLines[11] = "";
        helpLines[12] = labels[85];
        helpLines[13] = "[alt]" + labels[86];
        helpLines[14] = "[alt]" + labels[87];
        helpLines[15] = "";
        helpLines[16] = labels[88];
        helpLines[17] = "[alt]" + labels[89];
        helpLines[18] = "";
        helpLines[19] = labels[90];
        helpLines[20] = "[alt]" + labels[91];
        helpLines[21] = "[alt]" + labels[92];
    }
    
    /**
     * Builds the five about lines: the application name, labels[136] with the version property, a
     * blank line, and labels 137 and 138.
     */
    private void buildAboutText()
    {
        aboutLines = new String[5];
        aboutLines[0] = midlet.getAppProperty("MIDlet-Name");
        aboutLines[1] = labels[136] + " " + midlet.getAppProperty("MIDlet-Version");
        aboutLines[2] = "";
        aboutLines[3] = labels[137];
        aboutLines[4] = labels[138];
    }
    
    /**
     * Does one tick and then re-queues itself through callSerially, so the whole game loop runs on
     * the display thread, one tick per call.
     */
    public void run()
    {
        try
    	{
    		// Aplicando a troca de tela pendente.
        	if(nextScreen != 0 )
        	{    		
        		// Plain assignment rather than setScreen, so phase and previousState stay as they
        		// were.
        		screenId = nextScreen;
        		nextScreen = 0;
        	}
        	onTick(pressedKey);	
        	// Input is read before the screen update, so a phase of 10, 20 or 21 written by a key
        	// press is acted on in this same tick.
        	handleInput();
        	handleRelease();
        	
                lastTickTime = startTime;
        	    // Marks the start of this tick's work; the sleep after painting is measured from
        	    // here.
        	    startTime = System.currentTimeMillis();        	   
                ++frameCount;
                ++frameCounter;
                
                // Cada tick vale 100ms.
                deltaTime = 100;
        	    
                switch(screenId)
                {
                    case 2:
                    	runProgressMenu();
                        break;
                    
                    case 3:
                        handleTitle();
                        break;
                        
                    case 4:
                    	handleLevelSelect();
                        break;
                    
                    case 28:
                    	// When the wait ends this leaves the switch. Otherwise it falls through
                    	// into case 6, so gameplay keeps updating during the wait. Screen 29 is
                    	// chosen only when isReplay is false and currentStage is 37 to 48.
                    	if((waitMillis += deltaTime) > 1400)
                    	{
                    		if(isReplay) 
                        		setScreen((byte) 8); 
                    		else
	                    		if((currentStage > 36) && (currentStage < 49))
	                    		{
	                    			setScreen((byte) 29);
	                    		}
	                    		else
	                        		setScreen((byte) 8);
                    		break;
                    	}
                    	// Enquanto espera, continua atualizando como na tela 6
               	    
               	    case 6:
               	        updateGameplay();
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
                        handleMenu();
                        break;
                        
                    case 15:
                        handleHelp();
                        break;
                        
                    case 16:
                    case 17:
                        runSettingScreen(); 
                        break;
                        
                    case 18:
               	        handleAbout();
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
                	    updateLevelInfo();
                	    break;
                    
                    case 25:
                    case 26:
                	    updateState(deltaTime);
                	    break;
                    
                    case 27:
                    	loadResources();
            			phase++;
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
                        handleBoot();
                        break;
                
                    case 36:
                	    runPortalLink();
                	    break;
                }

                // serviceRepaints waits for paint to finish, so the frame drawn matches the state
                // this tick produced before the thread sleeps.
                repaint();
                serviceRepaints();
				
		Thread.sleep(1);
		
		if(soundPlayer != null)
		{
			// Gives the sound manager one step per tick once it exists.
			soundPlayer.run();
		}
		
		lastFrameTime = System.currentTimeMillis();
	
		if(screenId == 27)
		{
			// The loading screen sleeps only the 3 ms minimum so resources load as fast as
			// possible.
			sleepTime = 3L;
		}
		else
		{
			// Mantém cerca de 100ms por tick
			sleepTime = (100L - (lastFrameTime - startTime));
		}
		
		try
		{
			// For example, work that took 30 ms leaves a 70 ms sleep; anything over 97 ms still
			// sleeps 3 ms.
			if( sleepTime >= 3L)
			{
				Thread.sleep(sleepTime);
			} 
			else 
			{
				Thread.sleep(3);
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
        }
        catch(Exception e)
        {
        }
        finally
        {
	    // Re-queues this same run() on the display thread, so each tick schedules the next one,
	    // also after a tick that threw.
	    Display.getDisplay(midlet).callSerially(this);
        }
	}
	
	 /**
	  * Screens 25 and 26 share these phases. Screen 25 loads the logo and fonts in phase 0, then
	  * languages and the saved state in phase 1, then opens screen 35 once waitMillis reaches
	  * 1800 (18 ticks from zero). Screen 26 drops the stage images in phase 0, skips phase 1, and
	  * exits the MIDlet at 2500 (25 ticks).
	  */
	 private void updateState(int delta)
	    {
	    	switch(phase)
	    	{
	    	case 0:
	    		if(screenId == 25)
	    		{
	    			try 
	    			{
	    				// A failed logo load leaves logoImage null.
	    				logoImage = Image.createImage("/res/logo.png");
					} 
	    			catch (IOException e) 
					{
						
					}
	    			
	    			// Fonts must be ready before any text is drawn on the following screens.
	    			loadFonts();
	
	    			phase = 1;
	    			break;
	    		}
	    		
	    		// Screen 26 is the exit path: it clears the soft keys, frees the stage images and
	    		// collects before loading the closing image.
	    		setSoftKey(0,"");
	    		setSoftKey(1,"");
	    			
	    		background = null;
	    		for(int i=0; i<6; ++i)
	    		{
	    			enemyImages[i] = null;
	    		}
	    			
	    		System.gc();
	    			
	    		if(addImage == null)
	    		{
	    			try
	    			{
	    				addImage = Image.createImage("/res/add.png");
	    			}
	    			catch(Exception e)
	    			{
	    				
	    			}	
	    		}	    			
	    			
	    		// Pula o case 1
	    		phase = 2;
	    		break;
	    		
	    	case 1: // Carregar jogo salvo
	    		if(screenId == 25)
	    		{
	    			loadFonts();
	    			loadLanguages();
	    			
	    	    	// Allocated before loadState, which reads the saved cells straight into it.
	    	    	stageStatus = new byte[52];

	    			// Without a saved state, progress starts at stage 1 with nextStages[1] and
	    			// nextStages[2] unset.
	    			if(!loadState())
	    			{
	    				nextStages[0] = 1; 
	    				nextStages[1] = -1;
	    				nextStages[2] = -1;
	    				
	    				currentStage = 1;
	    				
	    				resetLevelStatus();
	    				
	    				hintLevel = 1;
	    				hintsLeft = 2;
	    			}
	    			else
	    			{
	    				// A saved lastLevel of 0 or above 36 restarts the cursor at stage 1. Any
	    				// other value is passed to markStageCleared.
	    				if(lastLevel == 0)
	    				{
	    					nextStages[0] = 1;
	    					nextStages[1] = -1;
	    					nextStages[2] = -1;
	    					
	    					currentStage = 1;	
	    				}
	    				else if(lastLevel > 36)
	    				{
	    					nextStages[0] = 1;
	    					nextStages[1] = -1;
	    					nextStages[2] = -1;
	    					
	    					currentStage = 1;		
	    				}
	    				else
	    				{
	    					// Reopens the cells below the last finished stage and places
	    					// currentStage on one of them.
	    					markStageCleared(lastLevel);
	    				}		
	    			}
	    		}
	    		
	    		phase = 2;
	    		break;
	    		
	    	case 2:	
	    		waitMillis += delta;
	    		
	    		// Screen 26 effectively counts only after the intro text has finished typing,
	    		// because drawIntroText sets waitMillis back to 0 on every paint while it types.
	    		if(screenId == 26)
            	{	    			
	    			if(waitMillis >= 2500)
	        		{
	    				waitMillis = 0;
		    			midlet.exit();				
	        		}
	    			break;
            	}
	    		
            	if(waitMillis >= 1800)
	        	{
	    			waitMillis = 0;
	    			logoImage = null;
	    				
	    			setScreen((byte) 35);
	        	}
            	break;
	    	}
	    }
	 
	 /**
	  * Language menu, screen 35. The cursor starts on the saved language; select stores the
	  * choice, loads the single boot line in that language and opens loading screen 27. The soft
	  * keys do nothing here.
	  */
	 private void handleBoot()
	    {
	    	switch(phase)
	        {
	        case 0:
	        	setSoftKey(0,"");
		    	setSoftKey(1,"");
	        	
	        	menuSize = 5;
	        	
	        	phase = 2;
	        	
	        	// loadLanguage returns 0 when nothing is stored.
	        	menuIndex = (byte) loadLanguage();
	        	break;
	            
	        case 10:
	            language = menuIndex;
	                
	            bootLines = new String[1];
	            // boot.txt holds 5 header entries and one line per language.
	            loadTextTable(bootLines, "boot.txt", 5, 1);

	            setScreen((byte) 27);
	            break;
	            
	        case 20:
	        	phase = 2;
	        	break;
	        	
	        case 21:
	        	phase = 2;
	        	break;
	        }
	    }
	    
	    /**
	     * Title menu. With finished stages it has three entries: menuIndex 2 continues (drawn
	     * first), 0 starts a new game and 1 opens options; without them only 0 and 1 exist.
	     */
	    private void handleTitle()
	    {
	        switch(phase)
	        {
	        case 0:
	            setSoftKey(0,labels[0]);
	            setSoftKey(1,labels[3]);
	            
	            // hasClearedStage scans stageStatus, so the continue entry appears once any stage
	            // is finished.
	            hasProgress = hasClearedStage();
	            if(hasProgress)
	            {
	            	menuSize = 3;
	            	menuIndex = 2;
	            }
	            else
	            {
	            	menuSize = 2;
	            	menuIndex = 0;
	            }
	            
	            try
	            {	            
	                if(titleImage == null)
	                {
	                	titleImage = Image.createImage("/res/title.png");
	                }
	                
	                if(titleWarpImage == null)
	                {
	                    titleWarpImage = Image.createImage("/res/title_warp.png");
	                }
	            }
	            catch(Exception e)
	            {
	                
	            }        
	            
	            phase = 2;
	            break;
	            
	        case 10:
	        case 21:
	            if(menuIndex != 3)
	            {
	            	if (menuIndex == 2)
	            	{
	            		menuIndex = 0;
	            		setScreen((byte) 2);
	            	}            			
	            	else if(menuIndex == 0)
	            	{
	            		// Starting over while progress exists asks for confirmation on screen 32.
	            		if(hasProgress)
	            		{
	            			setScreen((byte) 32);
	            		}
	            		else
	            		{
	            			setScreen((byte) 2);
	            		}            			
	            	}
	            	else if(menuIndex == 1)
	            	{
	            		menuIndex = 0;
	            		setScreen((byte) 14);
	            	}
	            }
	            		
	            // Both title images are dropped when leaving; phase 0 reloads them when the title
	            // returns.
	            titleImage = null;
	            titleWarpImage = null;
	            System.gc();
	            break;            
	            
	        case 20:
	        	// The phase 20 key asks to exit through confirmation screen 24.
	        	setScreen((byte) 24);
	        	break;
	        }
	    }
	 
	/**
	 * Progress screen 2: shows the finished percentage and offers the board (0), the item browser
	 * (1) and replays (2); phase 20 returns to the title.
	 */
	private void runProgressMenu()
    {
        switch(phase)
        {
        case 0:
            setSoftKey(0, labels[1]);
            setSoftKey(1, labels[3]);
            menuSize = 3;
            
            // Recomputed on entry so the percentage includes any stage finished since the last
            // visit.
            computeProgress();
            
            try
            {	            
                if(jillImage == null)
                {
                	jillImage = Image.createImage("/res/jill.png");
                }
                
                if(bdgImage == null)
                {
                	bdgImage = Image.createImage("/res/bdg.png");
                }

            }
            catch(Exception e)
            {
                
            }        
            
            phase = 2;
            break;
            
        case 10:
        case 21:
        	if(menuIndex == 0)
			{
			    setScreen((byte) 4);
			}
        	else if(menuIndex == 1)
			{
				setScreen((byte) 11);
			}
        	else if(menuIndex == 2)
			{
        		setScreen((byte) 31);
			}  
        		
        	jillImage = null;
        	bdgImage = null;
        	System.gc();
            break;
            
        case 20:
            setScreen((byte) 3);
            break;
        }
    }
	 
	/**
	 * Options menu 14, whose entries in order open volume (16), help (15), about (18) and the
	 * reset confirmation (19).
	 */
	private void handleMenu()
    {
        switch(phase)
        {
        case 0:
            setSoftKey(0, labels[1]);
            setSoftKey(1, labels[3]);
            menuSize = 4;
            
            menuIndex = 0;
            
            phase = 2;
            break;
            
        case 10:
        case 21:
	        if(menuIndex == 0)
	        {
	            setScreen((byte) 16);
	        }
	        else if(menuIndex == 1)
	        {
	            setScreen((byte) 15);
	        }
	        else if(menuIndex == 2)
	        {
	            setScreen((byte) 18);
	        }
	        else if(menuIndex == 3)
	        {
	            setScreen((byte) 19);
	        }
            break;
            
        case 20:
            setScreen((byte) 3);
            break;
        }
    }
	 
	/**
	 * Help screen 15, reached from options or the pause menu; leaving returns to whichever screen
	 * opened it through previousState.
	 */
	private void handleHelp()
    {
        switch(phase)
        {
        case 0:
            setSoftKey(0,labels[1]);
            setSoftKey(1,"");
            
            menuSize = 1;
            scrollOffset = 0; // Garante que começa na primeira página
            
            phase = 2;
            break;
            
        case 20:
            setScreen(previousState);
            break;
        }

    }
	 
	/**
	 * Volume (16) and vibration (17) settings. handleInput changes the value and writes phase 10,
	 * this method gives immediate feedback, and leaving saves everything with saveState.
	 */
	private void runSettingScreen()
    {
        switch(phase)
        {
        case 0:
            setSoftKey(0,labels[1]);
            setSoftKey(1,"");
            menuSize = 1;            
            soundPlayer.addSound((byte)67, (byte)0);
            
            phase = 2;
            break;
            
        case 10:
        	// Screen 16 plays sound 17 when volume is non-zero and otherwise pauses the player.
        	// Screen 17 vibrates for 100 ms only while vibrationOn is set.
        	if(screenId == 16)
            {
                if(volume != 0)
                    soundPlayer.addSound((byte)17, (byte)0);
                else
                {
                    soundPlayer.reset();
                }
            }
            else if(vibrationOn)
            {
                try
                {
                	Display.getDisplay(midlet).vibrate(100);
                }
                catch(Exception e)
                {
                		
                }
            }
        	phase = 2;
            break;
           
        case 20:
        	saveState();
            setScreen(previousState);
            break;
        }
    }
	 
	/**
	 * About screen 18; like help, it only waits for the phase 20 key and returns to previousState.
	 */
	private void handleAbout()
    {
        switch(phase)
        {
        case 0:
            setSoftKey(0,labels[1]);
            setSoftKey(1,"");
            
            menuSize = 1;
            
            phase = 2;
            break;
            
        case 20:
            setScreen(previousState);
            break;
        }

    }
	 
	/**
	 * Yes/no confirmations: 19 resets all progress, 22 restarts the stage, 23 quits to the title,
	 * 24 exits the application and 32 starts over from stage 1. Option 0 confirms; option 1 or
	 * phase 20 returns to previousState.
	 */
	private void runConfirmMenu()
    {
        switch(phase)
        {
        case 0:
            setSoftKey(0,labels[1]);
            setSoftKey(1,labels[3]);
            menuSize =  2;
            
            // Screen 19 clears the save, so it opens with the second option selected; choosing
            // that option returns to previousState.
            if(screenId == 19)
            {
                menuIndex = 1;
            }
            else
            {
                menuIndex = 0;
            } 
            
            phase = 2;
            break;
            
            case 10:
            case 21:
           	 if(menuIndex == 0)
                {            		
                    if(screenId == 22)
                    {
                        // A retry of a normal attempt is marked restarted, which changes the
                        // intro's soft keys; replays stay unmarked.
                        if(!isReplay)
                        	restarted = true;
                        
                        // Restores the item counts from the backups before going back to screen
                        // 21.
                        repairKits = savedRepairKits;
                        fullRepairs = savedFullRepairs;
                        bombs = savedBombs;
                        
                        setScreen((byte) 21);
                    }
                    else if(screenId == 23)
                    {
                        setScreen((byte) 3);
                    }
                    else if(screenId == 24)
                    {
                        setScreen((byte) 26);
                    }
                    else if(screenId == 19)
                    {
                    	resetGame();
                        setScreen((byte) 3);                   
                    }
                    else if(screenId == 32)
                    {
                    	// Starts over from stage 1 with default nextStages. stageStatus is left as
                    	// it is.
                    	menuIndex = 0;
                    	
                    	lastLevel = 0;
                    	currentStage = 1;
                    	
						nextStages[0] = 1; 
						nextStages[1] = -1;
						nextStages[2] = -1;
						
                        setScreen((byte) 2);
                    }
                }
                else
                {
                	setScreen(previousState);
                }
            break;
            
        case 20:        	
            setScreen(previousState);
            break;
        }

    }
	 
	/**
	 * Item browser: screen 11 picks a category (0 weapons, 1 items, 2 modes and extras), 12 moves
	 * over its grid and 13 shows one entry. browsingItems stays set throughout, so leaving 11
	 * returns to the screen that first opened it.
	 */
	private void runItemScreens()
    {
		switch(screenId)
		{
		case 11:
	        switch(phase)
	        {
	        case 0:
	            setSoftKey(0, labels[1]);
	            setSoftKey(1, labels[3]);
	            menuSize = 3;
	            
	            menuIndex = 0;
	            browsingItems = true;
	            refreshUnlockedItems();
	            
	            phase = 2;
	            break;
	            
	        case 10:
	        case 21:
		        // The grid cursor starts on the fixed first cell, which leads back to screen 11.
		        columnIndex = 0;  
		        rowIndex = 0;
	        	setScreen((byte) 12);
	        	break;
	            
	        case 20:
	        	browsingItems = false;
	        	
	        	if(previousState == 2)
	        	{
	        		// Going back to the progress menu leaves its cursor on the item entry.
	        		menuIndex = 1;
	        	}
	        	setScreen(previousState);
	            break;
	        }
	        
	        break;    
	        
		case 12:
			switch(phase)
	        {
	        case 0:
	            setSoftKey(0, labels[1]);
	            setSoftKey(1, labels[3]);  
	            phase = 2;
	        	break;
	           
	        case 10:
	        case 21:
	        	if((columnIndex == 0) && (rowIndex == 0))
	        	{
	        		setScreen((byte) 11);
	        	}
	        	else
	        	{
		        	// Groups start at offsets 0, 4 and 7 in unlockedItems, and columnIndex counts from 1.
		        	// Example: menuIndex 1, columnIndex 2, rowIndex 1 and gridColumns 3 give 4 + 1 + 3 = 8.
		        	int offset = 0;
		        	if(menuIndex == 1) offset = 4;
		        	else if(menuIndex == 2) offset = 7;
		        		
		        	// Posição da célula (coluna a partir de 1) na tabela do grupo escolhido
		        	int index = offset + ((columnIndex-1) + (rowIndex*gridColumns));
		        	if(unlockedItems[index])
		        	{
		        		setScreen((byte) 13);
		        	}
		        	else
		        	{
		        		// A locked cell keeps the grid as it is.
		        		phase = 2;
		        	}
	        	}
	            break;
	            
	        case 20:
	        	setScreen((byte) 11);
	            break;
	        }
			
			break;
			
		case 13:
	        switch(phase)
	        {	        	
	        case 0:
	            setSoftKey(0, labels[1]);
	            setSoftKey(1, "");
	            phase = 2;
	        	break;
	            
	        case 10:
	        case 20:
	        	setScreen((byte) 12);
	        	break;
	        }
	        break;
	        
		}
    }
	 
	/**
	 * Board screen 4, choosing among the cells in nextStages. handleInput moves currentStage by
	 * one within 1 to 49 before this runs, and phase 2 wraps it inside nextStages[0] to
	 * nextStages[2]: after finishing stage 1 (next 2, 3, 4), moving up from 2 gives 1, which wraps
	 * to 4.
	 */
	private void handleLevelSelect()
    {	
		switch(phase)
	    {
		case 0: 
			setSoftKey(0, labels[1]);
			setSoftKey(1, labels[3]);
			
			if(currentStage < 1)
		    {
		    	currentStage = 1;
		    }
		    else if(currentStage > 49)
		    {
		    	currentStage = 49;
		    }
			
			// Starts on the first next cell with status 1, or on nextStages[0] when none is open;
			// this replaces the clamped value above.
			currentStage = firstOpenStage();
			// Keeps the cursor inside nextStages[0]..nextStages[2]. With the defaults 1, -1, -1,
			// every currentStage is above nextStages[2], so the cursor is always held at 1.
			if(currentStage < nextStages[0] && nextStages[2] != -1)
			{
				currentStage = nextStages[2];
			}
			else if(currentStage > nextStages[2] && nextStages[0] != -1)
			{
				currentStage = nextStages[0];
			}

			phase = 2;	
	    	break;

	    	case 2:
	    		if(currentStage < nextStages[0] && nextStages[2] != -1)
				{
					currentStage = nextStages[2];
				}
				else if(currentStage > nextStages[2] && nextStages[0] != -1)
				{
					currentStage = nextStages[0];
				}
	        break;
	    
	    	case 10:	    	
	    	case 21:        		
	    		// Only cells with status 1 or 3 can be played; a closed cell leaves the screen as
	    		// it is.
	    		if(stageStatus[currentStage] == 1 || stageStatus[currentStage] == 3)
				{
	    			isReplay = false;
	    			restarted = false;

	    			setScreen((byte) 21);
				}
	    		else
	    		{
	    			phase = 2;
	    		}
	    	break;
    		
	    	case 20:
	    		menuIndex = 0;
	    		setScreen((byte) 2);
	    		break;
	    }
		
    }
	 
	/**
	 * Replay screen 31: up and down step through cells 1 to 49, left and right jump between board
	 * rows through remapIndex and triangularIndex in handleInput, and the range is clamped again
	 * each tick.
	 */
	private void runReplaySelect()
	    {	
		switch(phase)
		    {
			case 0: 
				setSoftKey(0, labels[1]);
				setSoftKey(1, labels[3]);
				
				if(currentStage < 1)
			    {
			    	currentStage = 1;
			    }
			    else if(currentStage > 49)
			    {
			    	currentStage = 49;
			    }
				
				phase = 2;	
		    	break;
	
		    	case 2:
					if(currentStage < 1)
					{
						currentStage = 1;
					}
					else if(currentStage > 49)
					{
						currentStage = 49;
					}	
		        break;
		    
		    	case 10:	    	
		    	case 21:
		    		// Replay needs flag 16 and status 3 on the chosen stage, and cheatMode skips
		    		// both checks. Replays run with isReplay set, which decides where screen 28
		    		// goes afterwards.
		    		if((hasModeBit((byte) 16) &&
		    		 (stageStatus[currentStage] == 3)) || cheatMode)
					{
		        		isReplay = true;
		    			restarted = false;
		    			setScreen((byte) 21);
		        	}
		    		else
		    		{
		    			phase = 2;
		    		}
		    		break;
	    		
		    	case 20:
		    		menuIndex = 2;
		    		setScreen((byte) 2);
		    		break;
		    }
			
	    }

  
  /**
   * Screens 20 and 33 share this method. 20 is the mode grid, where column 0 means no mode and
   * columns 1 to 4 need mode bits 1, 2, 4 and 8; 33 asks to start, and confirming there opens
   * gameplay screen 6.
   */
  private void runModeSelect()
  {
    switch (phase)
    {
    case 0: 
      setSoftKey(0, labels[1]);
      setSoftKey(1, labels[3]);
      // With modeBits set the mode cursor starts on the current mode; the bit values 1, 2,
      // 4, 8 map to cursor rows 1 to 4.
      if (modeBits != 0)
      {
        menuSize = 1;
        gridColumns = 5;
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
      }
      else
      {
        // With no flags the mode choice is skipped: mode 0 and screen 33 shown directly.
        columnIndex = 0;
        mode = 0;
        // Assigning screenId directly, not through setScreen, keeps phase and previousState as
        // they are.
        screenId = 33;
        setSoftKey(1, labels[2]);
        phase = 2;
      }
      refreshUnlockedItems();
      
      phase = 2;
      break;
    case 10: 
    case 21: 
      if (screenId == 20)
      {
        boolean chosen = false;
        if (columnIndex == 0)
        {
          mode = 0;
          chosen = true;
        }
        else if ((columnIndex == 1) && (hasModeBit((byte)1)))
        {
          mode = 1;
          chosen = true;
        }
        else if ((columnIndex == 2) && (hasModeBit((byte)2)))
        {
          mode = 2;
          chosen = true;
        }
        else if ((columnIndex == 3) && (hasModeBit((byte)4)))
        {
          mode = 4;
          chosen = true;
        }
        else if ((columnIndex == 4) && (hasModeBit((byte)8)))
        {
          mode = 8;
          chosen = true;
        }
        // A locked column leaves the grid as it was.
        if (chosen)
        {
          screenId = 33;
          setSoftKey(1, labels[2]);
          phase = 2;
        }
        else
        {
          phase = 2;
        }
      }
      else
      {
        setScreen((byte)6);
      }
      break;
    case 20: 
      if (modeBits != 0)
      {
        if (screenId == 20) {
          setScreen((byte)21);
        } else {
          // Backing out of screen 33 returns to the grid without resetting its cursor.
          screenId = 20;
          setSoftKey(1, labels[3]);
          phase = 2;
        }
      }
      else {
        setScreen((byte)21);
      }
      break;
    }
  }
  
  /**
   * Stage intro screen 21: shows the story and weapon text for currentStage. Select moves on to
   * the mode screen, and phase 20 returns to the board or the replay list where that is allowed.
   */
  private void updateLevelInfo()
  {
    switch (phase)
    {
    case 0: 
      // The way back is offered for stages up to 36 on a first attempt and for every replay;
      // stages above 36 and retries hide it.
      if (currentStage < 50)
      {
        if (((!restarted) && (currentStage <= 36)) || (isReplay)) {
          setSoftKey(0, labels[1]);
        } else {
          setSoftKey(0, "");
        }
      }
      else {
        setSoftKey(0, "");
      }
      // While restarted is set, the lines already prepared are reused unless they were cleared.
      if ((!restarted) || (lines == null)) {
        showStory(currentStage);
      }
      setSoftKey(1, labels[5]);
      scrollOffset = 0;
      phase = 2;
      break;
    case 10: 
    case 21: 
      setScreen((byte)20);
      break;
    case 20: 
      if (currentStage < 50)
      {
        if (isReplay) {
          // isReplay is checked first; otherwise only levels below 37 not restarted open the map.
          setScreen((byte)31);
        } else if ((!restarted) && (currentStage < 37)) {
          setScreen((byte)4);
        }
      }
      break;
    }
  }
  
  /**
   * Result screen 8 after a won stage. On entry a normal attempt is recorded: stages above 36 are
   * marked finished and progress recomputed, others go through markStageCleared, and the state is
   * saved.
   */
  private void runResult()
  {
    switch (phase)
    {
    case 0: 
      // The retry entry exists only for normal attempts at stages up to 36.
      if ((!isReplay) && (currentStage <= 36)) {
        menuSize = 2;
      } else {
        menuSize = 1;
      }
      menuIndex = 0;
      
      setSoftKey(0, "");
      setSoftKey(1, labels[3]);
      if (!isReplay)
      {
        if (hasFlag(4096))
        {
          repairKits = savedRepairKits;
          // When flag 4096 is set, gameplay zeroed repairKits and fullRepairs on entry; here
          // repairKits is put back from the backup while fullRepairs adds the backup to whatever
          // was earned in the round.
          fullRepairs = (byte)(fullRepairs + savedFullRepairs);
        }
        if (currentStage > 36)
        {
          stageStatus[currentStage] = 3;
          lastLevel = currentStage;
          computeProgress();
        }
        else
        {
          markStageCleared(currentStage);
        }
        saveState();
      }
      rebuildFontsWithColor(9868950);
      phase = 2;
      break;
    case 10: 
    case 21: 
      if (menuIndex == 0)
      {
        if (isReplay)
        {
          repairKits = savedRepairKits;
          fullRepairs = savedFullRepairs;
          bombs = savedBombs;
          setScreen((byte)31);
        }
        else if (lastLevel < 49)
        {
          // Past level 36, progress is reset: nextStages back to {1, -1, -1}, lastLevel 0,
          // currentStage 1, before returning to the map.
          if (lastLevel > 36)
          {
            nextStages[0] = 1;
            nextStages[1] = -1;
            nextStages[2] = -1;
            lastLevel = 0;
            currentStage = 1;
          }
          setScreen((byte)4);
        }
        else if ((lastLevel >= 49) && (lastLevel <= 50))
        {
          currentStage = (byte)(currentStage + 1);
          setScreen((byte)21);
        }
        else
        {
          // After stage 51 the reward screen follows, and with lastLevel above 50 it leads on to
          // the finale.
          setScreen((byte)29);
        }
      }
      else if (menuIndex == 1)
      {
        if (!isReplay) {
          restarted = true;
        }
        // Retrying replays lastLevel with the items it started with.
        currentStage = lastLevel;
        repairKits = savedRepairKits;
        fullRepairs = savedFullRepairs;
        bombs = savedBombs;
        setScreen((byte)21);
      }
      break;
    
    }
  }
  
  /**
   * Game over screen 7, reached after the screen 9 closing transition. Items spent are given back
   * on entry; option 0 retries the stage and option 1 returns to the title.
   */
  private void runGameOver()
  {
    switch (phase)
    {
    case 0: 
      menuSize = 2;
      menuIndex = 0;
      
      setSoftKey(0, "");
      setSoftKey(1, labels[3]);
      repairKits = savedRepairKits;
      fullRepairs = savedFullRepairs;
      bombs = savedBombs;
      rebuildFontsWithColor(9868950);
      phase = 2;
      break;
    case 10: 
    case 21: 
      if (menuIndex == 0)
      {
        if (!isReplay) {
          restarted = true;
        }
        setScreen((byte)21);
      }
      else if (menuIndex == 1)
      {
        currentStage = lastLevel;
        setScreen((byte)3);
      }
      break;
    
    }
  }
  
  /**
   * Reward screen 29 after stages 37 to 48. showPickupMessage grants the stage's reward and builds
   * its text; select leads to end screen 30, or to finale screen 34 once lastLevel is above 50.
   */
  private void runRewardScreen()
  {
    switch (phase)
    {
    case 0: 
      menuSize = 0;
      menuIndex = 0;
      scrollOffset = 0;
      
      setSoftKey(0, "");
      setSoftKey(1, labels[5]);
      showPickupMessage();
      phase = 2;
      break;
    case 10: 
    case 21: 
      if (lastLevel > 50) {
        setScreen((byte)34);
      } else {
        setScreen((byte)30);
      }
      break;
    }
  }
  
  /**
   * Finale screen 34 plays a short scene with one kind-4 unit driven by the gameplay unit code;
   * currentStage 12 selects its spawn routes.
   */
  private void runFinale()
  {
    switch (phase)
    {
    case 0: 
      menuSize = 0;
      menuIndex = 0;
      
      setSoftKey(0, "");
      setSoftKey(1, "");
      currentStage = 12;
      resetUnits();
      heroRespawn = false;
      endingScene = true;
      // Slot 1, hidden in state 6 at spawn point 12, with an attack delay so large that its timer
      // never triggers an attack.
      spawnUnit(1, 4, 6, 0, spawnTable[12][0], spawnTable[12][1], 100, 0, 99999999, 0, 0, 0);
      // hiddenHops 20 keeps every relocation hidden; endingScene makes the seventh relocation land
      // in slot 2 in state 3. With the three-frame state 6 list that takes about 21 ticks.
      hiddenHops = 20;
      hopCount = 0;
      phase = 2;
      break;
    case 2: 
      for (int i = 0; i < units.length; i++) {
        if (units[i][1] == 6)
        {
          units[i][2] += 1;
          // Column 0 picks the animation set, column 1 the state and column 2 the frame; reaching
          // the end of the frames restarts at 0 and hands the unit to moveHero.
          if (units[i][2] >= animFrames[units[i][0]][units[i][1]].length)
          {
            units[i][2] = 0;
            moveHero(i);
          }
          // Ends the whole update for this tick, so only the first unit in state 6 advances and
          // units after it in units are not touched until it finishes.
          return;
        }
        if (units[i][1] == 3)
        {
          endingReady = true;
          // Advances the frame on two of every three ticks and wraps, so this state loops while
          // endingReady stays set.
          if (frameCount % 3 != 0)
          {
            units[i][2] += 1;
            if (units[i][2] >= animFrames[units[i][0]][units[i][1]].length) {
              units[i][2] = 0;
            }
          }
        }
        else if (units[i][1] == 2)
        {
          if (frameCount % 5 != 0)
          {
            units[i][2] += 1;
            if (units[i][2] >= animFrames[units[i][0]][units[i][1]].length)
            {
              // The fall animation ending sends the game back to the title on stage 1.
              currentStage = 1;
              setScreen((byte)3);
            }
          }
        }
      }
      break;
    case 10: 
      // Fire does nothing until the unit is in its loop; then every live unit starts its state 2
      // animation and the board cursor is reset to stage 1.
      if (endingReady)
      {
        for (int i = 0; i < units.length; i++) {
          if (units[i][1] != -1)
          {
            units[i][2] = 0;
            units[i][1] = 2;
          }
        }
        menuIndex = 0;
        lastLevel = 0;
        currentStage = 1;
        nextStages[0] = 1;
        nextStages[1] = -1;
        nextStages[2] = -1;
        soundPlayer.addSound((byte)1, (byte)1);
      }
      phase = 2;
      break;
    
    }
  }
  
  /**
   * End screen 30: shows the end image and its text; select opens result screen 8.
   */
  private void runEndScreen()
  {
    switch (phase)
    {
    case 0: 
      menuSize = 0;
      menuIndex = 0;
      
      setSoftKey(0, "");
      setSoftKey(1, labels[5]);
      loadEndScreen();
      scrollOffset = 0;
      phase = 2;
      break;
    case 10: 
    case 21: 
      setScreen((byte)8);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Pause screen 10, opened by phase 20 during play or when the canvas is hidden. Its entries open
   * volume, help, items, restart and quit; phase 20 resumes.
   */
  private void runPauseMenu()
  {
    switch (phase)
    {
    case 0: 
      setSoftKey(0, labels[6]);
      setSoftKey(1, "");
      menuSize = 5;
      menuIndex = 0;
      rebuildFontsWithColor(9868950);
      soundPlayer.reset();
      blastTicks = 0;
      phase = 2;
      break;
    case 10: 
      if (menuIndex == 0) {
        setScreen((byte)16);
      } else if (menuIndex == 1) {
        setScreen((byte)15);
      } else if (menuIndex == 2) {
        setScreen((byte)11);
      } else if (menuIndex == 3) {
        setScreen((byte)22);
      } else if (menuIndex == 4) {
        setScreen((byte)23);
      }
      break;
    case 20: 
      setScreen((byte)6);
      setSoftKey(0, labels[4]);
      rebuildFontsWithColor(16731212);
      if (currentStage > 36) {
        soundPlayer.addSound((byte)16, (byte)0);
      } else {
        soundPlayer.addSound((byte)15, (byte)0);
      }
      // Forces phase 2 after setScreen so updateGameplay resumes the running level instead of
      // reloading it in phase 0.
      phase = 2;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Screen 36 shows a fixed message and returns to the title on phase 20.
   */
  private void runPortalLink()
  {
    switch (phase)
    {
    case 0: 
      setSoftKey(0, labels[1]);
      setSoftKey(1, "");
      phase = 2;
      break;
    case 10: 
    case 21: 
      phase = 2;
      break;
    case 20: 
      setScreen((byte)3);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Gameplay for screens 6 and 28. Phase 0 loads the level, phase 1 plays the opening cursor
   * sweep, and phase 2 runs the simulation each tick in a fixed order: spawning, units and their
   * attacks, weapon, timers, aim and effects, then the win or loss check.
   */
  private void updateGameplay()
  {
    // Every 10 ticks, about once a second.
    if (frameCount % 10 == 0) {
      System.gc();
    }
    switch (phase)
    {
    case 0: 
      setSoftKey(0, labels[4]);
      setSoftKey(1, "");
      // loadLevel must run first: it sets currentStage, weaponType and the flags that
      // reloadLevelImages and the lines below read.
      loadLevel();
      reloadLevelImages();
      // Only a start on screen 6 records the item backups, so a phase 0 reached under screen 28
      // leaves them unchanged.
      if (screenId == 6)
      {
        savedRepairKits = repairKits;
        savedFullRepairs = fullRepairs;
        savedBombs = bombs;
      }
      // Flag 4096 levels start without repair items; runResult gives them back after a win.
      if (hasFlag(4096))
      {
        repairKits = 0;
        fullRepairs = 0;
      }
      if (mode == 4)
      {
        // mode 4 plays with aimSteps 2 in place of 3 and maxCharge 7 in place of 10; every other
        // mode restores the defaults.
        aimSteps = 2;
        maxCharge = 7;
      }
      else
      {
        aimSteps = 3;
        maxCharge = 10;
      }
      lines = null;
      if (currentStage > 36) {
        soundPlayer.addSound((byte)16, (byte)0);
      } else {
        soundPlayer.addSound((byte)15, (byte)0);
      }
      phase = 1;
      rebuildFontsWithColor(16731212);
      break;
    case 1: 
      playOpeningMoves();
      break;
    case 2: 
      if (!paused)
      {
        // No spawning during the screen 28 wait.
        if ((screenId != 28) && (frameCount % interval == 0)) {
          trySpawn();
        }
        if (blastTicks > 0) {
          blastTicks = (byte)(blastTicks - 1);
        }
        updateUnits(deltaTime);
        updateWeapon();
        tickTimers(deltaTime);
        tickStageTimer(deltaTime);
        advanceAim();
        updateParticles();
        tickHurtTimer();
        if (screenId == 6)
        {
          int result = evaluate();
          // Result 1 ends the tick early and also resets waitMillis; result 0 lets the rest of
          // the tick run.
          if (result == 1)
          {
            playerHit = 0;
            blastTicks = 0;
            // nextScreen is applied at the start of the next tick by plain assignment, so screen
            // 28 keeps phase 2 and continues this update without reloading the level.
            nextScreen = 28;
            firing = false;
            waitMillis = 0;
            soundPlayer.reset();
            soundPlayer.addSound((byte)13, (byte)1);
            return;
          }
          if (result == 0)
          {
            playerHit = 0;
            blastTicks = 0;
            // Screen 9 draws the closing transition and then opens game over screen 7.
            nextScreen = 9;
            firing = false;
            soundPlayer.reset();
            soundPlayer.addSound((byte)14, (byte)1);
          }
        }
      }
      break;
    case 20: 
      menuIndex = 0;
      setScreen((byte)10);
      break;
    case 21: 
      phase = 2;
      break;
    }
  }
  
  /**
   * Central screen change: records where to return, sends the new screen through its phase 0
   * setup, restarts the input guard counter and delays card name scrolling.
   */
  private void setScreen(byte screen)
  {
    // While browsingItems is set, previousState is kept so the screen to return to is not overwritten.
    if (!browsingItems) {
      previousState = screenId;
    }
    screenId = screen;
    phase = 0;
    frameCounter = 0;
    animTimer = -20;
  }
  
  private void setSoftKey(int index, String text)
  {
    softKeyLabels[index] = text;
  }
  
  /**
   * Resets wipeProgress along with the cellsDone flags, so each level's closing transition starts
   * from an open panel.
   */
  private void clearCheckedCells()
  {
    for (int i = 0; i < cellsDone.length; i++) {
      cellsDone[i] = false;
    }
    wipeProgress = 0;
  }
  
  /**
   * Draws the current screen. A screen's phase 0 frame shows only black, with the loading line on
   * 21 and 6; after that the bands above and below the panel are blacked, the screen's draw method
   * runs and the soft keys go on top.
   */
  public void paint(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    if ((phase == 0) && (!browsingItems))
    {
      clearScreen(g);
      if ((screenId == 21) || (screenId == 6)) {
        drawAligned(g, bootLines[0], (screenWidth - measureText(bootLines[0], 1)) / 2, (screenHeight - 15) / 2, screenWidth, 1, 1, 0);
      }
      return;
    }
    // Screen 9 skips this fill, so its closing lines draw over whatever the canvas already holds.
    if ((screenId != 9) && (!browsingItems))
    {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, baseY);
      g.fillRect(0, baseY + panelHeight, screenWidth, screenHeight - baseY - panelHeight);
    }
    if (phase == 0) {
      return;
    }
    switch (screenId)
    {
    case 2: 
      drawProgress(g);
      break;
    case 3: 
      drawMainMenu(g);
      break;
    case 4: 
      drawMapSelect(g);
      break;
    case 6: 
    case 28: 
      // blastTicks 4 whites out the whole panel and skips the scene; 3 blacks it but still draws
      // the scene on top.
      if (blastTicks == 4)
      {
        g.setColor(16777215);
        g.fillRect(0, baseY, screenWidth, panelHeight);
      }
      else
      {
        if (blastTicks == 3)
        {
          g.setColor(0);
          g.fillRect(0, baseY, screenWidth, panelHeight);
        }
        // shake the view while a hit effect is running
        if (blastTicks > 0)
        {
          jitterX = (randomInt(5) - 2);
          jitterY = (randomInt(5) - 2);
        }
        if ((playerHit == 1) || (blastTicks > 0)) {
          g.translate(jitterX / 2, jitterY / 2);
        }
        // Flag 16 darkens the panel and clips the scene to a 48 by 48 window around the target,
        // framed by cursorImage in drawCursor.
        if (hasFlag(16))
        {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, baseY);
          g.fillRect(0, baseY + panelHeight, screenWidth, screenHeight - baseY - panelHeight);
          g.setColor(12, 12, 12);
          g.fillRect(0, baseY, screenWidth, panelHeight);
          updateTarget(false);
          g.clipRect(targetX - 24, targetY - 24 - 8, 48, 48);
        }
        drawBackground(g);
        drawUnitSprites(g);
        drawOverlay(g);
        drawHealthBars(g);
        drawCursor(g);
        drawParticles(g);
        drawWeapon(g);
        if ((playerHit == 1) || (blastTicks > 0)) {
          g.translate(-jitterX / 2, -jitterY / 2);
        }
      }
      drawHud(g);
      drawFlash(g);
      if (screenId == 28)
      {
        // Screen 28 overlays labels[15] across the panel, one or two lines centred near y 98.
        lines = wrapText(labels[15], screenWidth - 8, 0);
        for (int i = 0; i < lines.length; i++) {
          drawAligned(g, lines[i], 0, 98 + i * 15 - (lines.length > 1 ? 7 : 0), screenWidth, 1, 0, 0);
        }
      }
      break;
    case 7: 
      drawYesNo(g);
      break;
    case 8: 
      drawResult(g);
      break;
    case 9: 
      if (drawTransition(g)) {
        setScreen((byte)7);
      }
      break;
    case 10: 
      drawPauseMenu(g);
      break;
    case 11: 
    case 12: 
    case 13: 
      drawItemScreens(g);
      break;
    case 14: 
      drawOptionsMenu(g);
      break;
    case 15: 
      drawHelpScreen(g);
      break;
    case 16: 
    case 17: 
      drawSettingScreen(g);
      break;
    case 18: 
      drawAboutScreen(g);
      break;
    case 19: 
    case 22: 
    case 23: 
    case 24: 
    case 32: 
      drawConfirmScreen(g);
      break;
    case 20: 
    case 33: 
      drawModeSelect(g);
      break;
    case 21: 
      drawStageIntro(g);
      break;
    case 25: 
      drawLogo(g);
      break;
    case 26: 
      drawIntroText(g);
      break;
    case 27: 
      drawLoading(g);
      break;
    case 29: 
      drawRewardScreen(g);
      break;
    case 30: 
      drawEndScreen(g);
      break;
    case 31: 
      drawReplaySelect(g);
      break;
    case 34: 
      drawFinale(g);
      break;
    case 35: 
      drawLanguageMenu(g);
      break;
    case 36: 
      drawPortalLink(g);
    }
    if (screenId == 9)
    {
      lines = wrapText(labels[14], screenWidth - 8, 0);
      for (int i = 0; i < lines.length; i++) {
        drawAligned(g, lines[i], 0, 98 + i * 15 - (lines.length > 1 ? 7 : 0), screenWidth, 1, 0, 0);
      }
    }
    // A 2 by 2 red dot in the corner marks cheatMode.
    if (cheatMode)
    {
      g.setColor(16711680);
      g.fillRect(0, 0, 2, 2);
    }
    drawSoftKeys(g);
  }
  
  /**
   * Centres the logo; it needs logoImage loaded by updateState.
   */
  private void drawLogo(Graphics g)
  {
    clearScreen(g);
    int x = (screenWidth - logoImage.getWidth()) / 2;
    int y = (screenHeight - logoImage.getHeight()) / 2;
    g.drawImage(logoImage, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Screen 26 types labels[73] one character at a time, advancing after a random 0 to 3 paints,
   * holds the full text for 16 more advances, then shows addImage with the age line.
   */
  private void drawIntroText(Graphics g)
  {
    clearScreen(g);
    String str = labels[73];
    charDelay -= 1;
    // Once typing has passed the end of the text, charIndex advances on every paint, so the hold
    // lasts 16 paints.
    if ((charDelay <= 0) || (charIndex >= str.length()))
    {
      charIndex += 1;
      charDelay = randomInt(4);
    }
    lines = wrapText(str, screenWidth - 5, 0);
    int x = 0;
    int charsBefore = 0;
    int top = (screenHeight - lines.length * 15) / 2 + 4;
    int shown = charIndex;
    int holdEnd = str.length() + 16;
    // type the text out character by character, then show the rating screen
    if (charIndex < holdEnd)
    {
      if (shown > str.length()) {
        shown = str.length();
      }
      for (int row = 0; row < lines.length; row++)
      {
        int lineX = (screenWidth - measureText(lines[row], 0)) / 2;
        // charsBefore counts the characters in the lines before this one, so each line shows only its share
        // of the characters typed so far.
        if (shown <= charsBefore) {
          break;
        }
        if (shown - charsBefore <= lines[row].length()) {
          drawAligned(g, lines[row].substring(0, shown - charsBefore), lineX, top + row * 15, 0, 4, 0, 0);
        } else if (lines[row].length() > 0) {
          drawAligned(g, lines[row], lineX, top + row * 15, 0, 4, 0, 0);
        }
        charsBefore += lines[row].length();
      }
      // Keeps the screen 26 exit timer in updateState at 0 until typing and the hold are done.
      waitMillis = 0;
    }
    else
    {
      g.drawImage(addImage, 0, (screenHeight - 166) / 2, Graphics.TOP | Graphics.LEFT);
      drawAligned(g, "18+ (USK & PEGI) / 15+ (BBFC)", x, screenHeight - (screenHeight - 166) / 4 - 8, screenWidth, 1, 1, 0);
    }
  }
  
  /**
   * Loading bar for screen 27: 88 px wide and filled 11 px per phase, so phase 8 fills it.
   */
  private void drawLoading(Graphics g)
  {
    clearScreen(g);
    int barY = (screenHeight - 10) / 2;
    g.setColor(5066061);
    g.fillRect((screenWidth - 88) / 2, barY, 88, 10);
    g.setColor(16711680);
    g.fillRect((screenWidth - 88) / 2, barY, 11 * phase, 10);
    g.setColor(16777215);
    drawAligned(g, bootLines[0], (screenWidth - measureText(bootLines[0], 1)) / 2, barY - 15 - 4, screenWidth, 1, 1, 0);
  }
  
  /**
   * Lists the five language names at y = 34 * (i + 1) - 8 for the 204 px height; the selected one
   * uses font 0 and the others the recoloured font.
   */
  private void drawLanguageMenu(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    for (int i = 0; i < 5; i++) {
      drawAligned(g, languageNames[i], 0, screenHeight / 6 * (i + 1) - 8, screenWidth, 1, 0, menuIndex == i ? 0 : 3);
    }
  }
  
  private void drawMainMenu(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (titleImage != null) {
      g.drawImage(titleImage, 0, 16, Graphics.TOP | Graphics.LEFT);
    }
    // The sprite is drawn only while warpFrame is 0..4, the range of the warpRegions columns;
    // warpFrame then swings down to -11 and back, so it is hidden for part of each cycle.
    if ((titleWarpImage != null) &&
      (warpFrame >= 0) && (warpFrame < 5)) {
      g.drawRegion(titleWarpImage, warpRegions[2][warpFrame], 0, warpRegions[1][warpFrame], 41, 0, warpRegions[0][warpFrame], 16, Graphics.TOP | Graphics.LEFT);
    }
    if (warpForward) {
      warpFrame += 1;
    } else {
      warpFrame -= 1;
    }
    if (warpFrame >= 5) {
      warpForward = false;
    }
    if (warpFrame < -10) {
      warpForward = true;
    }
    g.setColor(16777215);
    drawAligned(g, labels[7], 0, 70, screenWidth, 1, 0, 0);
    // Without a saved game the continue entry is left out and the other two entries move up 15 px.
    int i = 0;
    if (!hasProgress) {
      i += 15;
    }
    if (hasProgress) {
      drawAligned(g, labels[8], 0, 104 - i, screenWidth, 1, 0, menuIndex == 2 ? 0 : 3);
    }
    drawAligned(g, labels[9], 0, 124 - i, screenWidth, 1, 0, menuIndex == 0 ? 0 : 3);
    drawAligned(g, labels[17], 0, 144 - i, screenWidth, 1, 0, menuIndex == 1 ? 0 : 3);
    drawAligned(g, labels[48], 0, 173, screenWidth, 1, 1, 0);
  }

    /**
     * The wrapped labels[49] and the percentage are centred in the column right of the portrait,
     * screenWidth - 63 px wide, and move down 12 px under the badge at 100 percent.
     */
    private void drawProgress(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[10]);
        g.drawImage(jillImage, 8, 30, Graphics.LEFT | Graphics.TOP);
        int textShift = 0;
        int lineOffset = 0;
        int textWidth = screenWidth - 59 - 4;
        int color;
        if (progressPercent >= 100) {
            color = 0;
            textShift = 12;
            int badgeX = (textWidth - bdgImage.getWidth()) / 2;
            g.drawImage(bdgImage, 59 + badgeX, 30, Graphics.LEFT | Graphics.TOP);
        } else {
            color = 3;
        }
        lines = wrapText(labels[49], textWidth, 1);
        int i;
        for (i = 0; i < lines.length; i++) {
            int lineX = (textWidth - measureText(lines[i], 1)) / 2;
            drawAligned(g, lines[i], 59 + lineX, 60 + textShift + i * 15, screenWidth, 4, 1, color);
        }
        int percentX = (textWidth - measureText(progressPercent + "%", 1)) / 2;
        drawAligned(g, progressPercent + "%", 59 + percentX, 60 + i * 15 + textShift, screenWidth, 4, 1, color);
        lines = wrapText(labels[49] + "\n" + progressPercent + "%", screenWidth - 59 - 4, 1);
        drawAligned(g, labels[11], 0, 124, screenWidth, 1, 0, menuIndex == 0 ? 0 : 3);
        drawAligned(g, labels[12], 0, 144, screenWidth, 1, 0, menuIndex == 1 ? 0 : 3);
        drawAligned(g, labels[13], 0, 164, screenWidth, 1, 0, menuIndex == 2 ? 0 : 3);
    }

    private void drawOptionsMenu(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[17]);
        drawAligned(g, labels[28], 0, 65, screenWidth, 1, 1, menuIndex == 0 ? 0 : 3);
        drawAligned(g, labels[18], 0, 80, screenWidth, 1, 1, menuIndex == 1 ? 0 : 3);
        drawAligned(g, labels[26], 0, 95, screenWidth, 1, 1, menuIndex == 2 ? 0 : 3);
        // The fourth entry may wrap, so all of its lines share the selection colour.
        lines = wrapText(labels[27], screenWidth - 2, 1);
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                drawAligned(g, lines[i], 0, 110 + i * 15, screenWidth, 1, 1, menuIndex == 3 ? 0 : 3);
            }
        }
    }

    /**
     * Help text in a 10-row scrolling box, with one line repeated between pages.
     */
    private void drawHelpScreen(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[18]);
        drawTextList(g, 5, 32, 166, 10, 1, helpLines, 8224125, 3223857, true, 1);
    }

    private void drawSettingScreen(Graphics g) {
        clearScreen(g);
        if (screenId == 16) {
            drawMessage(g, labels[28]);
            String value;
            if (volume == 0) {
                value = labels[31];
            } else {
                // volume 1 and above selects labels[41] onwards.
                value = labels[41 + (volume - 1)];
            }
            drawAligned(g, value, 0, 90, screenWidth, 1, 1, 0);
            // The arrows blink off on one paint in six.
            if (frameCount % 6 != 1) {
                drawArrow(g, 50, 93, 2);
                drawArrow(g, screenWidth - 50, 93, 3);
            }
        } else {
            drawMessage(g, labels[29]);
            drawAligned(g, vibrationOn ? labels[30] : labels[31], 0, 90, screenWidth, 1, 1, 0);
            if (frameCount % 6 != 1) {
                drawArrow(g, 50, 93, 2);
                drawArrow(g, screenWidth - 50, 93, 3);
            }
        }
    }

    private void drawAboutScreen(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[26]);
        for (int i = 0; i < 5; i++) {
            drawAligned(g, aboutLines[i], 0, 48 + (i * 15), screenWidth, 1, 1, 0);
        }
    }

    /**
     * Chooses header and question per confirmation screen; screen 24 has no header, and screen 32
     * joins two labels on separate lines.
     */
    private void drawConfirmScreen(Graphics g) {
        clearScreen(g);
        String text = null;
        String headerText = null;
        switch (screenId) {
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
        lines = wrapText(text, screenWidth, 1);
        drawTextList(g, 0, 50, screenWidth, lines.length, 0, lines, 0, 0, false, 1);
        drawAligned(g, labels[32], 0, 120, screenWidth, 1, 1, menuIndex == 0 ? 0 : 3);
        drawAligned(g, labels[33], 0, 136, screenWidth, 1, 1, menuIndex == 1 ? 0 : 3);
    }

    /**
     * Draws the item browser. The grid's first cell always holds icon 14, the way back, and the
     * other cells hold icons in unlockedItems order, so the categories have 4, 3 and 7 entries:
     * 5x1, 4x1 and 4x2 grids minus that cell.
     */
    private void drawItemScreens(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[12]);

        drawAligned(g, labels[21], 0, 26, screenWidth, 1, 1, menuIndex == 0 ? 0 : 3);
        drawAligned(g, labels[22], 0, 41, screenWidth, 1, 1, menuIndex == 1 ? 0 : 3);
        drawAligned(g, labels[23], 0, 56, screenWidth, 1, 1, menuIndex == 2 ? 0 : 3);

        if (menuIndex == 0) {
            gridColumns = 5;
            gridRows = 1;
        } else if (menuIndex == 1) {
            gridColumns = 4;
            gridRows = 1;
        } else if (menuIndex == 2) {
            gridColumns = 4;
            gridRows = 2;
        }

        int startX = 0;
        int iconIndex = 0;

        if (menuIndex == 0) {
            startX = (screenWidth - 124) / 2;
        } else if (menuIndex == 1) {
            startX = (screenWidth - 99) / 2;
            // unlockedItems ranges per tab are 0..3 for menuIndex 0, 4..6 for menuIndex 1 and 7..13
            // for menuIndex 2.
            iconIndex = 4;
        } else if (menuIndex == 2) {
            startX = (screenWidth - 99) / 2;
            iconIndex = 7;
        }
        if (screenId == 12 || screenId == 13) {
            // Highlights the cursor cell at 25 px per column and 19 px per row from the grid
            // origin.
            drawPulsingRect(g, startX - 1 + columnIndex * 25, 71 + 19 * rowIndex, 26, 20);
        }
        int cellX = startX;
        int cellY = 72;
        int x = 1;

        // the first cell always holds icon 14
        drawIcon(g, 14, cellX, cellY);
        cellX += 25;

        for (int y = 0; y < gridRows; y++) {
            // x starts at 1 on the first row to step over the fixed cell, and at 0 on later rows.
            for (; x < gridColumns; x++) {
                g.setColor(4471941);
                g.fillRect(cellX, cellY, 24, 18);
                if (unlockedItems[iconIndex]) {
                    drawIcon(g, iconIndex, cellX, cellY);
                }
                cellX += 25;
                iconIndex++;
            }
            cellY += 19;
            cellX = startX;
            x = 0;
        }

        String desc = null;
        lines = null;
        // Row 0 lists the 3 skills of menuIndex 1. Row 1 lists the 7 skills of the 4x2 grid of
        // menuIndex 2, excluding the fixed first cell. Both are indexed by columnIndex - 1 +
        // rowIndex * 4.
        byte[][] skill = {{8, 7, 9}, {0, 1, 2, 3, 6, 5, 4}};

        // The fixed first cell is handled here. This is what keeps columnIndex - 1 from being -1 on row
        // 0 below.
        if (columnIndex == 0 && rowIndex == 0 && screenId != 11) {
            lines = wrapText(labels[60], 152, 1);
        } else if (screenId == 13) {
            if (menuIndex == 0) {
                if (unlockedItems[columnIndex - 1]) {
                    desc = labels[93 + (columnIndex - 1)] + "\n" + labels[97 + (columnIndex - 1)] + "\n" + labels[101 + (columnIndex - 1)]
                            + "\n\n" + labels[57] + "\n" + labels[105 + (columnIndex - 1)];
                }
            } else if (menuIndex == 1) {
                byte ski = skill[menuIndex - 1][columnIndex - 1 + (rowIndex * 4)];
                byte count = 0;
                if (ski == 8) {
                    count = repairKits;
                } else if (ski == 7) {
                    count = fullRepairs;
                } else if (ski == 9) {
                    count = bombs;
                }
                if (unlockedItems[4 + (columnIndex - 1)]) {
                    desc = labels[109 + ski] + " (" + count + ") " + "\n" + labels[126 + ski];
                }
            } else {
                byte ski = skill[menuIndex - 1][columnIndex - 1 + (rowIndex * 4)];
                if (unlockedItems[7 + (columnIndex - 1) + (rowIndex * 4)]) {
                    desc = labels[109 + ski] + "\n" + labels[126 + ski];
                }
            }
            if (desc != null) {
                lines = wrapText(desc, 152, 1);
            }
        } else if (screenId == 12) {
            if (menuIndex == 0) {
                if (unlockedItems[columnIndex - 1]) {
                    desc = labels[93 + (columnIndex - 1)] + "\n" + labels[97 + (columnIndex - 1)] + "\n" + labels[59];
                }
            } else if (menuIndex == 1) {
                byte ski = skill[menuIndex - 1][columnIndex - 1 + (rowIndex * 4)];
                byte count = 0;
                if (ski == 8) {
                    count = repairKits;
                } else if (ski == 7) {
                    count = fullRepairs;
                } else if (ski == 9) {
                    count = bombs;
                }
                if (unlockedItems[4 + (columnIndex - 1)]) {
                    desc = labels[109 + ski] + " (" + count + ") " + "\n" + labels[59];
                }
            } else {
                byte ski = skill[menuIndex - 1][columnIndex - 1 + (rowIndex * 4)];
                if (unlockedItems[7 + (columnIndex - 1) + (rowIndex * 4)]) {
                    desc = labels[109 + ski] + "\n" + labels[59];
                }
            }
            lines = wrapText(desc, 152, 1);
        } else {
            lines = wrapText(labels[58], 152, 1);
        }
        drawTextList(g, 5, 114, 166, 4, 1, lines, 4471940, 2367556, true, 4);
    }

    /**
     * Cards of the next stages are staggered 18 px right and 15 px down per slot; the selected one
     * is drawn last, over a pulsing frame, and the board goes below.
     */
    private void drawMapSelect(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[11]);

        byte selectedSlot = 0;
        byte[] slotOrder = {0, 2, 1};
        for (int i = 0; i < 3; i++) {
            byte cIndex = nextStages[slotOrder[i]];
            if (cIndex != -1) {
                if (cIndex != currentStage) {
                    drawCard(g, cIndex, stageNames[cIndex], 0, 6 + (18 * slotOrder[i]), 30 + (15 * slotOrder[i]), stageStatus[cIndex], false);
                } else {
                    selectedSlot = slotOrder[i];
                }
            }
        }

        // the selected card is drawn last, on top of the others
        drawPulsingRect(g, 6 + (18 * selectedSlot) - 1, 30 + (15 * selectedSlot) - 1, 131, 32);
        drawCard(g, currentStage, stageNames[currentStage], 0, 6 + (18 * selectedSlot), 30 + (15 * selectedSlot), stageStatus[currentStage], true);

        drawBoard(g, 6, 171);
    }

    private void drawReplaySelect(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[13]);
        drawCard(g, currentStage, stageNames[currentStage], 0, 24, 24, stageStatus[currentStage], true);
        drawBoard(g, 6, 132);
        // The hint text depends on whether replays are unlocked (mode bit 16).
        if (hasModeBit((byte) (1 << 4))) {
            lines = wrapText(labels[67], screenWidth - 8, 1);
        } else {
            lines = wrapText(labels[66], screenWidth - 8, 1);
        }
        drawTextList(g, 0, 140, screenWidth, lines.length, 0, lines, 0, 0, false, 1);
    }

    /**
     * Mode grid: icon 15 for no mode, then icons 7 to 10 for modes 1, 2, 4 and 8 when unlocked;
     * the description shows only for an unlocked non-zero column.
     */
    private void drawModeSelect(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[34]);

        g.setColor(5066061);
        g.fillRect(21, 42, 134, 30);
        g.setColor(0);
        g.fillRect(25, 47, 126, 20);

        drawPulsingRect(g, 25 + (columnIndex * 25), 47, 26, 20);

        drawIcon(g, 15, 26, 48);

        for (int i = 1; i < 5; i++) {
            if (unlockedItems[6 + i]) {
                drawIcon(g, 6 + i, 26 + (i * 25), 48);
            } else {
                g.setColor(4471941);
                g.fillRect(26 + (i * 25), 48, 24, 18);
            }
        }

        String desc = null;
        if (columnIndex != 0 && unlockedItems[6 + columnIndex]) {
            // labels[108 + columnIndex] lines up with labels[109 + skill] for skill 6 +
            // columnIndex.
            desc = labels[108 + columnIndex] + "\n" + labels[125 + columnIndex];
        }
        lines = wrapText(desc, 152, 1);
        drawTextList(g, 4, 84, 168, 6, 1, lines, 4471940, 2367556, false, 20);
    }

    /**
     * The stage card in style 1 above the story text in lines, scrollable 9 rows at a time.
     */
    private void drawStageIntro(Graphics g) {
        clearScreen(g);
        drawCard(g, currentStage, stageNames[currentStage], 0, 24, 4, 1, true);
        drawTextList(g, 4, 38, 168, 9, 1, lines, 4471941, 3156032, true, 4);
    }

    // Closes the board with lines from the top and bottom edges; true once it is fully covered.
    private boolean drawTransition(Graphics g) {
        // wipeProgress keeps the progress between frames and only grows here, so it must be 0
        // when a transition starts. Each call adds 2 and allows one more line pair than the new
        // value.
        wipeProgress += 2;
        int color = 40;
        g.setColor(color, color, color);
        scratchCount = 0;
        // Top lines move down and bottom lines move up in 4-pixel steps. The loop stops early once
        // scratchCount passes wipeProgress. For example, with wipeProgress at 6, seven pairs are
        // drawn.
        for (int i = 0; i < panelHeight; i += 4) {
            if (scratchCount++ > wipeProgress) {
                return false;
            }
            g.drawLine(0, baseY + i, screenWidth, baseY + i);
            g.drawLine(0, baseY + panelHeight - i - 2, screenWidth, baseY + panelHeight - i - 2);
        }
        // Reached after panelHeight / 4 calls. With panelHeight 160, that is the 40th call, when
        // wipeProgress is 80.
        if (wipeProgress >= panelHeight / 2) {
            // With the panelHeight of 124 set by loadResources, all 31 line pairs are drawn once
            // wipeProgress reaches 30, and true comes on the 31st call, at wipeProgress 62.
            return true;
        }
        return false;
    }

    /**
     * Result screen: for a normal attempt, the finished stage's card plus either the progress
     * percentage (stages above 36) or the stages just opened; replays show only the card.
     */
    private void drawResult(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[15]);
        if (!isReplay) {
            drawCard(g, lastLevel, stageNames[lastLevel], 0, (screenWidth - 128) / 2, 30, 3, true);
            if (lastLevel > 36) {
                drawAligned(g, labels[49], 0, 86, screenWidth, 1, 1, 3);
                drawAligned(g, progressPercent + "%", 0, 102, screenWidth, 1, 1, 3);
            } else {
                String[] queue = new String[3];
                int count = 0;
                // At most 3 entries, matching the 3 slots in nextStages and fresh, so queue never
                // overflows.
                for (int i = 0; i < nextStages.length; i++) {
                    if (fresh[i]) {
                        int itemId = nextStages[i];
                        String skillName;
                        if (itemId < 37) {
                            skillName = labels[51] + " " + itemId + " " + labels[50];
                        } else {
                            // Stages above 36 are numbered from 1 in their own series, as on the
                            // cards.
                            skillName = labels[68] + " " + (itemId - 36) + " " + labels[50];
                        }
                        count++;
                        queue[count - 1] = skillName;
                    }
                }

                if (count > 0) {
                    drawTextList(g, 2, 74, screenWidth - 4, count, 0, queue, 15127912, 0, false, 4);
                }
            }
            drawAligned(g, labels[8], 0, 144, screenWidth, 1, 1, menuIndex == 0 ? 0 : 3);

            // The second option exists only for ids below 37, so menuIndex should not reach 1
            // otherwise.
            if (lastLevel < 37) {
                drawAligned(g, labels[35], 0, 164, screenWidth, 1, 1, menuIndex == 1 ? 0 : 3);
            }
        } else {
            drawCard(g, currentStage, stageNames[currentStage], 0, (screenWidth - 128) / 2, 30, 3, true);
            drawAligned(g, labels[8], 0, 144, screenWidth, 1, 1, menuIndex == 0 ? 0 : 3);
        }
    }

    /**
     * Frames the end image with a 4 px light border and shows two rows of text under it.
     */
    private void drawEndScreen(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[37]);
        int padding = 4;
        int endRelX = (screenWidth - endImage.getWidth()) / 2;
        g.setColor(14737632);
        g.fillRect(endRelX - padding, 35 - padding, endImage.getWidth() + padding * 2, endImage.getHeight() + padding * 2);
        g.drawImage(endImage, endRelX, 35, Graphics.LEFT | Graphics.TOP);
        drawTextList(g, 4, 146, 168, 2, 1, lines, 4471941, 3156032, true, 4);
    }

    /**
     * Shows the reward icon in a pulsing frame above the reward text.
     */
    private void drawRewardScreen(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[38]);

        int iconX = (screenWidth - 24) / 2;
        drawPulsingRect(g, iconX - 2, 28, 28, 22);
        g.setColor(4471941);
        g.fillRect(iconX, 30, 24, 18);
        drawIcon(g, rewardIcon, iconX, 30);
        drawTextList(g, 4, 56, 168, 8, 1, lines, 4471941, 3156032, true, 4);
    }

    /**
     * Game over screen: the stage card in style 2 with the retry and quit entries.
     */
    private void drawYesNo(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[14]);
        drawCard(g, currentStage, stageNames[currentStage], 0, (screenWidth - 128) / 2, 30, 2, true);

        drawAligned(g, labels[20], 0, 144, screenWidth, 1, 1, menuIndex == 0 ? 0 : 3);
        drawAligned(g, labels[19], 0, 164, screenWidth, 1, 1, menuIndex == 1 ? 0 : 3);
    }

    private void drawPauseMenu(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[16]);
        drawAligned(g, labels[28], 0, 65, screenWidth, 1, 1, menuIndex == 0 ? 0 : 3);
        drawAligned(g, labels[18], 0, 80, screenWidth, 1, 1, menuIndex == 1 ? 0 : 3);
        drawAligned(g, labels[12], 0, 95, screenWidth, 1, 1, menuIndex == 2 ? 0 : 3);
        drawAligned(g, labels[20], 0, 110, screenWidth, 1, 1, menuIndex == 3 ? 0 : 3);
        drawAligned(g, labels[19], 0, 125, screenWidth, 1, 1, menuIndex == 4 ? 0 : 3);
    }

    /**
     * Units are drawn 35 px higher than in play, leaving room for the text below.
     */
    private void drawFinale(Graphics g) {
        clearScreen(g);
        drawMessage(g, labels[40]);

        lines = wrapText(labels[64] + "\n " + labels[65], screenWidth - 8, 1);

        drawTextList(g, 0, 155, screenWidth, lines.length, 0, lines, 0, 0, false, 1);
        g.translate(0, -35);
        drawUnitSprites(g);
        g.translate(0, 35);
    }

    private void drawPortalLink(Graphics g) {
        clearScreen(g);
        if (titleImage != null) {
            g.drawImage(titleImage, 0, 16, Graphics.LEFT | Graphics.TOP);
        }
        lines = wrapText("Go to the video games section of the portal", screenWidth - 8, 1);
        drawTextList(g, 0, (screenHeight - (15 * lines.length)) / 2, screenWidth, lines.length, 0, lines, 0, 0, false, 1);
    }

    private void drawBackground(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, baseY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws units layer by layer, so a unit with a higher layer value covers lower ones. Pickups
     * (states 7 to 10) are drawn as icons 4, 6, 17 and 18 at the unit's aim point with a one-pixel
     * random shake.
     */
    private void drawUnitSprites(Graphics g) {
        if (!hasFlag(16)) {
            g.setClip(0, baseY, screenWidth, panelHeight);
        }
        int yOffset = 0;

        if (enemyImages != null) {
            // units are drawn layer by layer, by the layer held in units[col][6]
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 5; col++) {
                    int type = -1;

                    if (units[col][1] == 7) {
                        type = 4;
                    } else if (units[col][1] == 8) {
                        type = 6;
                    } else if (units[col][1] == 9) {
                        type = 17;
                    } else if (units[col][1] == 10) {
                        type = 18;
                    }

                    if (type != -1) {
                        // A pickup blinks on odd frames once its frame counter reaches 9.
                        if ((units[col][6] == row) && (units[col][2] < 9 || frameCount % 2 == 0)) {
                            drawIcon(g, type, units[col][3] + spriteRects[units[col][0]][2] + (randomInt(3) - 1) - 12,
                                    baseY + units[col][4] + spriteRects[units[col][0]][3] + (randomInt(3) - 1) - 9);
                        }
                    } else if (units[col][1] != -1 && units[col][6] == row) {
                        int lift = 0;
                        if ((units[col][0] == 3 || units[col][0] == 2) && units[col][1] == 1) {
                            // Appearing kinds 2 and 3 rise into place: lifted 100, 67 and 34 px
                            // over the three frames of that state.
                            lift = 100 - (33 * units[col][2]);
                        }
                        // animFrames maps kind, state and frame to a unitTable row. That row holds
                        // the draw offset (0, 1), the size (2, 3) and the source position (4, 5)
                        // inside enemyImages[kind].
                        byte j = animFrames[units[col][0]][units[col][1]][units[col][2]];
                        g.drawRegion(enemyImages[units[col][0]], unitTable[j][4], unitTable[j][5], unitTable[j][2], unitTable[j][3],
                                Sprite.TRANS_NONE, units[col][3] + unitTable[j][0], baseY + units[col][4] - lift + unitTable[j][1],
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        if (!hasFlag(16)) {
            g.setClip(0, baseY, screenWidth, panelHeight);
        }
    }

    /**
     * Background 3's foreground piece is drawn after the units so it hides what stands behind it.
     */
    private void drawOverlay(Graphics g) {
        if (waveConfig[currentStage][1] == 3) {
            g.drawImage(overlayImage, 87, baseY + 63 - 8, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawHealthBars(Graphics g) {
        for (int i = 0; i < units.length; i++) {
            // Bars show only for states below 7 other than -1 and 1, for kinds other than 5, and
            // while units[i][5] is positive.
            if (units[i][1] < 7 && units[i][1] != -1 && units[i][1] != 1 && units[i][0] != 5 && units[i][5] > 0) {
                int shade = 100;
                g.setColor(0, 0, 0);
                g.fillRect(units[i][3] + spriteRects[units[i][0]][0] - 1, baseY + units[i][4] + spriteRects[units[i][0]][1] - 1, 22, 4);

                g.setColor(shade, shade, shade);
                g.fillRect(units[i][3] + spriteRects[units[i][0]][0], baseY + units[i][4] + spriteRects[units[i][0]][1], 20, 2);
                // state 3 makes the filled part blink
                if (units[i][1] != 3 || frameCount % 2 == 1) {
                    // Colour index is units[i][8] * 9 / units[i][7], clamped to 8. With 5 of 10,
                    // that is 45 / 10 = 4. units[i][7] must not be 0.
                    g.setColor(healthColors[Math.min(units[i][8] * healthColors.length / units[i][7], healthColors.length - 1)]);
                    // The bar fills as the attack timer in column 8 nears the delay in column 7,
                    // for example 20 * 400 / 800 = 10 px, so it shows how close the unit is to
                    // attacking.
                    int bar_w = 20 * units[i][8] / units[i][7];
                    if (bar_w > 20) {
                        bar_w = 20;
                    }
                    g.fillRect(units[i][3] + spriteRects[units[i][0]][0], baseY + units[i][4] + spriteRects[units[i][0]][1], bar_w, 2);
                }
            }
        }
    }

    /**
     * Draws a green crosshair over a pickup and a red one while aiming, firing or charging with
     * ammo; free, dying and hidden units get none.
     */
    private void drawCursor(Graphics graphics) {
        updateTarget(true);
        if ((units[targetSlot][1] != -1) && (units[targetSlot][1] != 2) && (units[targetSlot][1] != 6) && (screenId != 28)) {
            if (attackPhase == 6) {
                graphics.setColor(0x00ff00);
                // Crosshair: four arms, each cursorArm px long, set aimSpread px away from the
                // target point.
                graphics.drawLine(targetX - aimSpread - cursorArm, targetY, targetX - aimSpread, targetY);
                graphics.drawLine(targetX + aimSpread, targetY, targetX + aimSpread + cursorArm, targetY);
                graphics.drawLine(targetX, targetY - aimSpread - cursorArm, targetX, targetY - aimSpread);
                graphics.drawLine(targetX, targetY + aimSpread, targetX, targetY + aimSpread + cursorArm);
            } else if (attackPhase != 0 && !(attackPhase == 3 && weaponType != 2) && attackPhase != 5 && ammo != 0) {
                graphics.setColor(0xff0000);
                graphics.drawLine(targetX - aimSpread - cursorArm, targetY, targetX - aimSpread, targetY);
                graphics.drawLine(targetX + aimSpread, targetY, targetX + aimSpread + cursorArm, targetY);
                graphics.drawLine(targetX, targetY - aimSpread - cursorArm, targetX, targetY - aimSpread);
                graphics.drawLine(targetX, targetY + aimSpread, targetX, targetY + aimSpread + cursorArm);
            }
        }

        if (hasFlag(16)) {
            graphics.drawImage(cursorImage, targetX - 12 * 2, targetY - 12 * 2 - 8, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the muzzle flash and the weapon frame for aimSlot, shifted by recoil, charge, reload,
     * hit shake and the screen 28 drop.
     */
    private void drawWeapon(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A shot sets recoilStep 2 and updateWeapon lowers it to 1 in the same tick, so the flash
        // shows on the frame of the shot.
        if (recoilStep == 1 || flashPending) {
            flashPending = false;
            graphics.drawRegion(muzzleFlashImage, aimSlot * 16, weaponType == 2 ? 14 : 0, 16, 14, 0, flashOffsets[weaponType][0][aimSlot], baseY + panelHeight - flashOffsets[weaponType][1][aimSlot], Graphics.TOP | Graphics.LEFT);
        }
        int top = baseY + background.getHeight();
        // recoilStep -1 means no offset. Otherwise it must be 0..2, with aimSlot 0..4, to fit
        // recoilOffsets.
        int dx = recoilStep == -1 ? 0 : recoilOffsets[aimSlot][recoilStep][0];
        int dy = recoilStep == -1 ? 0 : recoilOffsets[aimSlot][recoilStep][1];
        if (attackPhase == 4) {
            // Charging lifts the weapon one pixel per 4 charge.
            dy -= charge / 4;
        }
        if (attackPhase == 5) {
            // A reload lowers the weapon: weapon 1 by 12, 8 and 12 px across its steps, the others
            // by 36 px at steps 0 and 3, 24 at 2 and 4, and 12 at 1 and 5.
            if (weaponType == 1) {
                if (reloadStep < 1) {
                    dy -= 12;
                } else if (reloadStep > 2) {
                    dy -= 12;
                } else {
                    dy -= 8;
                }
            } else {
                if (reloadStep == 1 || reloadStep == 5) {
                    dy -= 12;
                } else if (reloadStep == 2 || reloadStep == 4) {
                    dy -= 12 * 2;
                } else {
                    dy -= 12 * 3;
                }
            }
        }

        if (playerHit == 1) {
            dx += jitterX;
            dy -= Math.abs(jitterY);
        }
        if (screenId == 28) {
            if (weaponDrop < 21) {
                weaponDrop += 7;
            }
            dy = -weaponDrop;
        }
        // The clip is one frame wide, taken from the strip in weaponImages[weaponType]: width =
        // weaponLayout[d][frame+1] - weaponLayout[d][frame]. The image below is drawn shifted left
        // by weaponLayout[d][frame], so only that frame falls inside the clip.
        graphics.setClip(screenWidth / 2 + weaponLayout[weaponType][6 + aimSlot] + dx, top - weaponLayout[weaponType][11] + dy, weaponLayout[weaponType][aimSlot + 1] - weaponLayout[weaponType][aimSlot], weaponLayout[weaponType][11] - dy);
        graphics.drawImage(weaponImages[weaponType], screenWidth / 2 + weaponLayout[weaponType][6 + aimSlot] - weaponLayout[weaponType][aimSlot] + dx, top - weaponLayout[weaponType][11] - dy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the HUD: level clock, energy bar, the target's name and health, ammo and item counts,
     * and the reload prompt. It also moves each unit's lagging health one step toward its real
     * value.
     */
    private void drawHud(Graphics graphics) {
        String timerText = null, energyLabel = null, unitLabel = null;

        if (levelTimer < 0) {
            levelTimer = 0;
        }
        // levelTimer is in milliseconds. For example, 125000 shows as 2:05, with seconds padded to
        // two digits.
        int minutes = (int) (levelTimer / 1000 / 60);
        int seconds = (int) (levelTimer / 1000 - minutes * 60);
        String secondsText = seconds >= 10 ? "" + seconds : ("0" + seconds);

        if (hasFlag(32)) {
            energyLabel = labels[124];
        } else {
            energyLabel = labels[125];
        }
        timerText = labels[69] + " " + minutes + ":" + secondsText;

        drawAligned(graphics, timerText, 0, 0, screenWidth, 1, 1, 0);
        drawAligned(graphics, energyLabel + ":", 42 - measureText(energyLabel + ":", 1) - 2, 11, screenWidth, 4, 1, 0);
        int selected = getSelectedUnit();
        if (selected != -1) {
            if (units[selected][1] >= 7) {
                // Pickups (states 7 to 10) show labels 117 to 120.
                unitLabel = this.labels[(117 + (units[selected][1] - 7))];
            } else {
                if (units[selected][0] == 5) {
                    unitLabel = labels[70];
                } else {
                    unitLabel = shortNames[units[selected][0]] + ":";
                }
            }
            drawAligned(graphics, unitLabel, 94 - measureText(unitLabel, 1) - 2, 23, screenWidth, 4, 1, 0);
            if (units[selected][1] < 7 && units[selected][0] != 5) {
                graphics.setColor(100, 100, 100);
                graphics.fillRect(94, 28, 60, 6);
                int healthWidth = 60 * units[selected][5] / 100 - 2;
                if (units[selected][5] > 0 && healthWidth <= 0) {
                    healthWidth = 1;
                } else if (healthWidth < 0) {
                    healthWidth = 0;
                }
                // The red part is the lagging value units[b][11] minus the current health. For
                // example, 80 and 50 give 46 - 28 = 18 px. Type 4 uses blue (255) unless heroDowned.
                int lagWidth = 60 * units[selected][11] / 100 - 2 - healthWidth;
                if (lagWidth > 0) {
                    if (units[selected][0] == 4 && !heroDowned) {
                        graphics.setColor(255);
                    } else {
                        graphics.setColor(0xff0000);
                    }
                    graphics.fillRect(95 + healthWidth, 29, lagWidth, 4);
                }
                graphics.setColor(0xffd200);
                graphics.fillRect(95, 29, healthWidth, 4);
            }
        }
        graphics.setColor(100, 100, 100);
        graphics.fillRect(42, 16, 102, 6);

        // Flag 2048 gives the bar one fixed colour while the drain runs.
        if (hasFlag(2048) && !drainStopped) {
            graphics.setColor(0x6D1B53);
        } else {
            // Colour index is 8 - (energy - 1) * 9 / 500: 500 gives 0, the first colour, 250 gives
            // 4, and 1 or 0 gives 8, the last.
            graphics.setColor(healthColors[healthColors.length - 1 - (energy - 1) * healthColors.length / 500]);
        }
        // Blinks on alternate frames while playerHit is 1. The width is 100*energy/500, so 250
        // gives 50 px.
        if (playerHit != 1 || frameCount % 2 != 0) {
            graphics.fillRect(43, 17, 100 * energy / 500, 4);
        }

        if (ammo != 0 || frameCount % 2 != 1) {
            drawIcon(graphics, weaponType, 2, baseY + panelHeight + 1);
            drawAligned(graphics, "" + ammo, 29, (baseY + panelHeight + 6), screenWidth, 4, 1, ammo > 1 ? 0 : 3);
        }
        // The two hint lines show on an empty clip while hintLevel is above 0.
        if (ammo <= 0 && screenId == 6 && hintLevel > 0) {
            drawAligned(graphics, labels[(71)], 0, (95), screenWidth, 1, 1, 0);
            drawAligned(graphics, labels[(72)], 0, (112), screenWidth, 1, 1, 0);
        }

        if (bombs != 0) {
            drawIcon(graphics, 6, 48, (baseY + panelHeight + 1));
            drawAligned(graphics, "" + bombs, (70), (baseY + panelHeight + 6), screenWidth, 4, 1, 0);
        }
        if (fullRepairs != 0) {
            drawIcon(graphics, 5, 95, (baseY + panelHeight + 1));
            drawAligned(graphics, "" + fullRepairs, (114), (baseY + panelHeight + 6), screenWidth, 4, 1, 0);
        }
        if (repairKits != 0) {
            drawIcon(graphics, 4, 132, (baseY + panelHeight + 1));
            drawAligned(graphics, "" + repairKits, (158), (baseY + panelHeight + 6), screenWidth, 4, 1, 0);
        }
        if (dryFireCount > 0 && ammo == 0) {
            int labelWidth = measureText(labels[61], 1);
            if (frameCount % 2 != 1) {
                drawIcon(graphics, 19, screenWidth - labelWidth - 10 - 2 - 2, baseY + 2);
                drawIcon(graphics, 19, screenWidth - 5 - 2, baseY + 2);
            }
            drawAligned(graphics, labels[61], screenWidth - labelWidth - 5 - 2 - 1, baseY + 2, 0, 4, 1, 3);
        }

        // The lagging health in units[i][11] drops 4 per HUD paint until it reaches the real
        // health. Type 4 is pinned at 100.
        for (int i = 0; i < units.length; i++) {
            if (units[i][1] != -1) {
                if (units[i][0] == 4) {
                    units[i][11] = 100;
                } else {
                    if (units[i][11] > units[i][5]) {
                        units[i][11] -= 4;
                    } else {
                        units[i][11] = units[i][5];
                    }
                }
            }
        }
    }

    /**
     * Centres a header near the top, starting at y 8 for one line and y 4 for two.
     */
    private void drawMessage(Graphics graphics, String str) {
        String[] strArr = wrapText(str, screenWidth - 8, 0);
        if (strArr != null) {
            for (int i = 0; i < strArr.length; i++) {
                drawAligned(graphics, strArr[i], 0, 8 / strArr.length + i * 15, screenWidth, 1, 0, 0);
            }
        }
    }

    private void drawFlash(Graphics graphics) {
        if (hurtTimer > 0) { // red pulse on the play area borders
            // hurtTimer must stay within 1..4 to index easingCurve.
            graphics.setColor(easingCurve[hurtTimer], 0, 0);
            // takeDamage sets 5 and tickHurtTimer lowers it before the paint, so paints see 4, 3,
            // 2 and 1 and the red reads 64, 164, 255 and 164.
            graphics.fillRect(0, baseY - 1, screenWidth, 1);
            graphics.fillRect(0, baseY + panelHeight, screenWidth, 1);
        }
    }

    /**
     * Left label at x 1 and right label right-aligned 1 px from the edge, both on the bottom text
     * row.
     */
    private void drawSoftKeys(Graphics graphics) {
        if (softKeyLabels[0] != null) {
            drawAligned(graphics, softKeyLabels[0], 1, screenHeight - 15, 0, 4, 1, 0);
        }
        if (softKeyLabels[1] != null) {
            drawAligned(graphics, softKeyLabels[1], 0, screenHeight - 15, screenWidth - 1, 8, 1, 0);
        }
    }

    /**
     * Advances every live unit: hidden kind-4 relocation, idle attack timers, appearance, death
     * and drops, attacks on the player, hit reactions and pickup lifetimes.
     */
    private void updateUnits(int delta) {
        for (int i = 0; i < units.length; i++) {
            if (units[i][1] != -1) {
                // The next moveHero call raises hopCount to 1, which is at most 2, so the new
                // unit starts in state 6.
                if (units[i][0] == 4 && heroPending) {
                    heroPending = false;
                    this.heroLeaving = true;
                    hiddenHops = 2;
                    hopCount = 0;
                    moveHero(i);
                }
                if (units[i][1] == 6) {
                    shotCount = 0;
                    units[i][2]++;
                    if (units[i][2] >= animFrames[units[i][0]][units[i][1]].length) {
                        units[i][2] = 0;
                        moveHero(i);
                    }
                    return;
                }
                // A unit steps when its timer passes 200 ms; at 100 ms per tick that is the third
                // tick from 0, then every second tick.
                units[i][9] += delta;
                if (units[i][9] > 200) {
                    units[i][9] -= 200;
                } else {
                    continue;
                }
                switch (units[i][1]) {
                    case 0:
                        units[i][2]++;
                        if (units[i][2] >= animFrames[units[i][0]][units[i][1]].length) {
                            units[i][2] = 0;
                        }
                        // The attack timer units[i][8] grows only inside this condition. Because
                        // && short-circuits, it stops counting while the unit is type 5,
                        // attacksEnabled is off, playerHit is 1 or screenId is 28. Once it passes
                        // units[i][7], the unit goes to state 3.
                        if (units[i][0] != 5 && attacksEnabled && playerHit != 1 && screenId != 28 && (units[i][8] += delta) > units[i][7]) {
                            units[i][2] = 0;
                            units[i][1] = 3;
                            if (hasFlag(32)) {
                                soundPlayer.addSound((byte) 9, (byte) 0);
                            } else if (units[i][0] == 1 || units[i][0] == 0) {
                                soundPlayer.addSound((byte) 5, (byte) 0);
                            } else if (units[i][0] == 3 || units[i][0] == 2) {
                                soundPlayer.addSound((byte) 6, (byte) 0);
                            } else if (units[i][0] == 4) {
                                soundPlayer.addSound((byte) 7, (byte) 0);
                            }
                        } else {
                            if (units[i][0] == 4 && randomInt(6) == 0) {
                                hopCount = 0;
                                hiddenHops = (byte) ((randomInt(3) + 1));
                                moveHero(i);
                            }
                        }
                        break;

                    case 1:
                        units[i][2]++;
                        if (units[i][2] >= animFrames[units[i][0]][units[i][1]].length) {
                            units[i][2] = 0;
                            units[i][8] = 0;
                            units[i][1] = 0;
                            if (units[i][7] > 300) {
                                units[i][7] -= 50;
                            }
                        }
                        break;

                    case 2:
                        units[i][2]++;
                        if (units[i][2] >= animFrames[units[i][0]][units[i][1]].length) {
                            if (units[i][0] == 5) {
                                screenId = 9;
                                soundPlayer.reset();
                                soundPlayer.addSound((byte) 14, (byte) 1);
                            } else if (shouldDropKeycard()) {
                                units[i][1] = 9;
                                units[i][2] = 0;
                                units[i][8] = 0;
                            } else if (shouldDropVaccine()) {
                                units[i][1] = 10;
                                units[i][2] = 0;
                                units[i][8] = 0;
                            } else if (shouldDropRepairKit()) {
                                units[i][1] = 7;
                                units[i][2] = 0;
                                units[i][8] = 0;
                            } else if (shouldDropBomb()) {
                                units[i][1] = 8;
                                units[i][2] = 0;
                                units[i][8] = 0;
                            } else {
                                units[i][1] = -1;
                            }
                        }
                        break;

                    case 3:
                        // With flag 32, slot 2 is forced into state 5 once. Damage then repeats on
                        // every qualifying step, without setting playerHit.
                        if (hasFlag(32)) {
                            if (units[2][1] != 5 && units[2][1] != 2) {
                                units[2][1] = 5;
                                units[2][2] = 0;
                                units[2][8] = 0;
                                resetTimers();
                            }
                            if (units[i][0] == 2 || units[i][0] == 3) {
                                if (units[i][2] > 1) {
                                    takeDamage(units[i][10]);
                                }
                            } else if (units[i][0] == 4) {
                                if (units[i][2] > 0) {
                                    takeDamage(units[i][10]);
                                }
                            } else {
                                takeDamage(units[i][10]);
                            }
                        } else {
                            if (units[i][0] == 2 || units[i][0] == 3) {
                                if (units[i][2] > 1) {
                                    takeDamage(units[i][10]);
                                    playerHit = 1;
                                    done = true;
                                    resetAttackState();
                                }
                            } else if (units[i][0] == 4) {
                                if (units[i][2] > 0) {
                                    takeDamage(units[i][10]);
                                    playerHit = 1;
                                    done = true;
                                    resetAttackState();
                                }
                            } else {
                                takeDamage(units[i][10]);
                                playerHit = 1;
                                done = true;
                                resetAttackState();
                            }
                        }
                        units[i][2]++;
                        if (units[i][2] >= animFrames[units[i][0]][units[i][1]].length) {
                            units[i][2] = 0;
                            units[i][8] = 0;
                            units[i][1] = 0;
                            playerHit = 0;
                            jitterY = 0;
                            jitterX = 0;
                            resetTimers();
                        }
                        break;

                    case 4:
                        units[i][2]++;
                        if (units[i][2] >= animFrames[units[i][0]][units[i][1]].length) {
                            units[i][2] = 0;
                            units[i][8] = 0;
                            units[i][1] = 0;
                        }
                        break;

                    case 5:
                        units[i][2]++;
                        if (units[i][2] >= animFrames[units[i][0]][units[i][1]].length) {
                            units[i][2] = 0;
                            units[i][8] = 0;
                            // A type 4 unit goes on to state 6, which later re-activates it
                            // through moveHero.
                            if (units[i][0] == 4) {
                                units[i][1] = 6;
                                soundPlayer.requestClear();
                                firing = false;
                                attackPhase = 0;
                            } else {
                                units[i][1] = 0;
                            }
                        }
                        break;

                    case 7:
                    case 8:
                        units[i][2]++;
                        if (units[i][2] >= 18) {
                            units[i][2] = 0;
                            units[i][8] = 0;
                            units[i][1] = -1;
                        }
                        break;

                    case 9:
                    case 10:
                        units[i][2]++;
                        if (units[i][2] >= 18) {
                            units[i][2] = 0;
                            units[i][8] = 0;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void trySpawn() {
        // Sized 5, so units must have at most 5 rows.
        int[] freeSlots = new int[5];
        scratchCount = 0;
        // No spawns once spawnedUnits reaches enemyTotal.
        if (spawnedUnits >= enemyTotal) {
            return;
        }
        if (hasFlag(4) && waveSpawned > waveSize) {
            if (hasLivingEnemies()) {
                return;
            }
            startWave();
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i][1] == -1) {
                freeSlots[scratchCount++] = i;
            }
        }
        // freeSlots holds at most 5 slots, so busy slots = 5 - scratchCount. A spawn happens only while
        // busy < maxActive. For example, with maxActive 3, it needs at least 3 free slots.
        if (scratchCount > 5 - maxActive) {
            int slot = freeSlots[randomInt(scratchCount)];
            int route = 0;
            if (routeTable[waveConfig[currentStage][0]][slot].length > 1) {
                if (hasHero()) {
                    route = 1;
                } else if (isBossWave()) {
                    route = 0;
                } else {
                    route = randomInt(routeTable[waveConfig[currentStage][0]][slot].length);
                }
            } else if (waveConfig[currentStage][0] == 6 && hasHero()) {
                return;
            }
            initUnit(slot, routeTable[waveConfig[currentStage][0]][slot][route][0], spawnTable[routeTable[waveConfig[currentStage][0]][slot][route][1]][0], spawnTable[routeTable[waveConfig[currentStage][0]][slot][route][1]][1], routeTable[waveConfig[currentStage][0]][slot][route][2], 1);
            spawnedUnits++;
            waveSpawned++;
        }
    }

    private boolean hasHero() {
        for (int i = 0; i < units.length; i++) {
            if (units[i][0] == 4) {
                return true;
            }
        }
        return false;
    }

    private boolean isBossWave() {
        if (waveConfig[currentStage][0] == 6) {
            return true;
        }
        return false;
    }

    private void spawnUnit(int index, int unitType, int state, int frame, int posX, int posY, int health, int waypoint, int attackDelay, int attackTimer, int animTimer, int damage) {
        units[index][0] = unitType;
        units[index][1] = state;
        units[index][2] = frame;
        units[index][3] = posX;
        units[index][4] = posY;
        units[index][5] = health;
        units[index][6] = waypoint;
        units[index][7] = attackDelay;
        units[index][8] = attackTimer;
        units[index][9] = animTimer;
        units[index][10] = damage;
        units[index][11] = health;
    }

    private void initUnit(int index, int unitType, int posX, int posY, int waypoint, int state) {
        units[index][0] = unitType;
        units[index][1] = state;
        units[index][2] = 0;
        units[index][3] = posX;
        units[index][4] = posY;
        units[index][5] = 100;
        units[index][6] = waypoint;
        units[index][7] = defaultDelay;
        units[index][8] = 0;
        units[index][9] = 0;
        // unitStrengths is indexed by unit type 0..5 and gives the damage. Type 5 gets 0.
        units[index][10] = unitStrengths[unitType];
        units[index][11] = 100;
    }

    private void resetUnits() {
        for (int i = 0; i < units.length; i++) {
            units[i][1] = -1;
            units[i][0] = 1;
        }
    }

    private boolean moveHero(int triggerIndex) {
        int[] freeSlots = new int[5];
        int slot = 0;
        boolean hidden = false;
        try {
            scratchCount = 0;
            for (int i = 0; i < units.length; i++) {
                if (units[i][1] == -1) {
                    freeSlots[scratchCount++] = i;
                }
            }
            slot = freeSlots[randomInt(scratchCount)];
            int state = -1;
            // After more than five activations with endingScene set, slot 2 is used if it is
            // free. hiddenHops = 0 then makes the unit start attacking (state 3).
            if (endingScene && hopCount > 5) {
                if (units[2][1] == -1) {
                    slot = 2;
                    hiddenHops = 0;
                }
            }
            hopCount++;
            // hopCount counts activations since it was last reset. While it stays at or below
            // hiddenHops, the new unit starts in state 6. After that it starts in state 0, or
            // stays -1 (a free slot) when heroLeaving is set.
            if ((hopCount > hiddenHops)) {
                if (!heroLeaving) {
                    state = 0;
                }
            } else {
                state = 6;
                hidden = true;
            }
            if (endingScene && hiddenHops == 0) {
                state = 3;
            }
            spawnUnit(slot, 4, state, 0,
                    spawnTable[routeTable[waveConfig[currentStage][0]][slot][0][1]][0],
                    spawnTable[routeTable[waveConfig[currentStage][0]][slot][0][1]][1], units[triggerIndex][5], routeTable[waveConfig[currentStage][0]][slot][0][2],
                    defaultDelay, units[triggerIndex][8], 0, unitStrengths[4]);
            if (heroRespawn) {
                if (hasFlag(8192)) {
                    units[triggerIndex][1] = 9;
                    keyItemDropped = true;
                } else if (hasFlag(16384)) {
                    units[triggerIndex][1] = 10;
                } else {
                    units[triggerIndex][1] = -1;
                }
                heroRespawn = false;
            } else {
                units[triggerIndex][1] = -1;
            }
        } catch (Exception e) {
        }
        return hidden;
    }

    /**
     * Applies damage to the unit in units row targetCell and returns whether the hit counted.
     * Callers spend ammo and spawn particles only on true. Column 0 is the unit kind, column 1 its
     * state and column 5 its health; health at or below 0 sets state 2 and counts a kill.
     */
    private boolean attackUnit(int targetCell, int damage, boolean charged, boolean sustained) {
        if (mode == 1) {
            damage += damage / 2;
        }

        // With flag 32 a kind-5 unit drops at once whatever its state. Energy goes to 0, and
        // hasBonus makes pressFire queue sound 9.
        if (hasFlag(32) && units[targetCell][0] == 5) {
            units[targetCell][1] = 2;
            hasBonus = true;
            energy = 0;
            return true;
        } else if (units[targetCell][1] != 0 && (units[targetCell][0] != 4 || sustained || units[targetCell][1] != 4)) {
            if (units[targetCell][1] != 1 || units[targetCell][2] <= 2) {
                return false;
            } else {
                if (units[targetCell][0] != 1 && units[targetCell][0] != 0) {
                    units[targetCell][5] -= damage;
                } else if (units[targetCell][5] > 50) {
                    units[targetCell][2] = 0;
                    units[targetCell][8] = 0;
                    units[targetCell][5] -= damage;
                }

                if (units[targetCell][5] <= 0) {
                    units[targetCell][1] = 2;
                    ++kills;
                }

                return true;
            }
        } else {
            if (units[targetCell][1] != 4 && units[targetCell][1] != 5) {
                units[targetCell][2] = 0;
            }

            units[targetCell][8] = 0;
            if (units[targetCell][0] == 5) {
                units[targetCell][1] = 2;
            } else if (units[targetCell][0] == 4) {
                units[targetCell][5] -= damage;
                if (units[targetCell][5] <= 0) {
                    // The first time a kind-4 unit runs out of health, it enters state 6 and every
                    // kind-4 unit is healed back to 100. Only a knockdown while heroDowned is
                    // already set counts as a kill.
                    if (heroDowned) {
                        units[targetCell][1] = 2;
                        ++kills;
                    } else {
                        heroRespawn = true;
                        units[targetCell][1] = 6;
                        heroDowned = true;
                        this.restoreHeroHealth();
                    }
                } else if (charged) {
                    units[targetCell][1] = 5;
                } else {
                    units[targetCell][1] = 4;
                }
            } else {
                units[targetCell][5] -= damage;
                if (units[targetCell][5] <= 0) {
                    units[targetCell][1] = 2;
                    ++kills;
                } else if (charged) {
                    units[targetCell][1] = 5;
                } else {
                    units[targetCell][1] = 4;
                }
            }

            return true;
        }
    }

    private void restoreHeroHealth() {
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] == 4) {
                units[i][5] = 100;
            }
        }

    }

    private boolean hasLivingEnemies() {
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] != 5 && units[i][0] != 4 && (units[i][1] != -1 || units[i][1] >= 7)) {
                return true;
            }
        }
        return false;
    }

    private void resetTimers() {
        for (int i = 0; i < units.length; ++i) {
            if (units[i][1] != -1) {
                units[i][8] = 0;
            }
        }

    }

    private boolean shouldDropRepairKit() {
        if (hasFlag(1024)) {
            return true;
        } else if (hasFlag(64)) {
            if (hasFlag(128)) {
                if (pickupSpawnCount++ > 4) {
                    pickupSpawnCount = 0;
                    return true;
                }

                if (randomInt(10) < 2) {
                    pickupSpawnCount = 0;
                    return true;
                }
            } else if (pickupCount <= 2 && randomInt(10) < 2) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    private boolean shouldDropBomb() {
        return hasFlag(256) && nukePickups < 1 && randomInt(20) < 3;
    }

    /**
     * Shares keyItemDropped with shouldDropVaccine, so at most one of the two drops happens per
     * level. With enemyTotal 20 it needs 10 kills; with flag 128 (enemyTotal 1000) it needs 500.
     */
    private boolean shouldDropKeycard() {
        if (keyItemDropped) {
            return false;
        } else if (hasFlag(8192) && kills >= enemyTotal / 2) {
            keyItemDropped = true;
            return true;
        } else {
            return false;
        }
    }

    private boolean shouldDropVaccine() {
        if (keyItemDropped) {
            return false;
        } else if (hasFlag(16384) && kills >= enemyTotal / 2) {
            keyItemDropped = true;
            return true;
        } else {
            return false;
        }
    }

    private void tickTimers(int delta) {
        if (attackPhase == 5) {
            if (weaponType == 1) {
                if (reloadStep++ >= 3) {
                    reloadStep = 0;
                    attackPhase = 0;
                }
            } else if (reloadStep++ >= 5) {
                reloadStep = 0;
                attackPhase = 0;
            }
        }

        if (weaponType == 3 && this.firing) {
            chargeTimer += delta;
            if (chargeTimer > 100L) {
                chargeTimer -= 100L;
                if (charge < maxCharge) {
                    ++charge;
                }
            }
        }

        if (!hasFlag(16) || frameCount % 2 == 0) {
            if (moveDir == 1) {
                this.moveCursorLeft();
            } else if (moveDir == 2) {
                this.moveCursorRight();
            }
        }

    }

    private void updateTarget(boolean animate) {
        this.targetX = units[targetSlot][3] + spriteRects[units[targetSlot][0]][2];
        this.targetY = this.baseY + units[targetSlot][4] + spriteRects[units[targetSlot][0]][3];
        if (units[targetSlot][1] >= 7) {
            aimSpread = 9 - frameCount % 7;
            attackPhase = 6;
        } else {
            if (animate) {
                // Spread narrows as aiming progresses. With aimSteps 3 and aimLevel 1 it is
                // 12 - 4 = 8.
                aimSpread = 12 - 12 * aimLevel / aimSteps;
            }

            int offset;
            if (hasFlag(16) || units[targetSlot][1] != -1 && aimSlot == targetSlot && ammo != 0 && (units[targetSlot][1] == -1 || units[targetSlot][1] != 2)) {
                if (playerHit == 1) {
                    this.targetX += jitterX * 2;
                    this.targetY += jitterY * 2;
                }

                if (weaponType == 2 && this.firing) {
                    this.targetY -= frameCount % 2 == 0 ? 1 : 0;
                }

                if (attackPhase != 1) {
                    if (attackPhase == 2) {
                        if (weaponType == 1) {
                            aimSpread = 5;
                        } else {
                            aimSpread = 1;
                        }
                    } else if (attackPhase == 3) {
                        if (aimLevel < aimSteps && animate) {
                            ++aimLevel;
                        }
                    } else if (attackPhase == 4) {
                        if (weaponType == 3 && this.firing) {
                            offset = (spriteRects[units[targetSlot][0]][3] - spriteRects[units[targetSlot][0]][5]) * charge / maxCharge;
                            this.targetY -= offset;
                        }

                        if (animate) {
                            aimSpread = 12 - 12 * charge / maxCharge;
                        }
                    }
                }

                offset = 40;
                if (units[targetSlot][1] == 1 && units[targetSlot][0] != 2 && units[targetSlot][0] != 3) {
                    offset -= offset * units[targetSlot][2] / animFrames[units[targetSlot][0]][units[targetSlot][1]].length;
                    this.targetY += offset;
                }

                if (weaponType == 1) {
                    aimSpread = 1;
                }
            }

        }
    }

    private int getSelectedUnit() {
        return units[targetSlot][1] != -1 ? targetSlot : -1;
    }

    private void moveCursorLeft() {
        if (targetSlot > 0) {
            --targetSlot;
            if (units[targetSlot][1] != 0 && (units[targetSlot][1] != 1 || units[targetSlot][2] <= 0) && units[targetSlot][1] < 7) {
                moveDir = 1;
            } else {
                moveDir = 0;
            }

            resetAttackState();
        }

    }

    private void moveCursorRight() {
        if (targetSlot < 4) {
            ++targetSlot;
            if (units[targetSlot][1] != 0 && (units[targetSlot][1] != 1 || units[targetSlot][2] <= 0) && units[targetSlot][1] < 7) {
                moveDir = 2;
            } else {
                moveDir = 0;
            }

            resetAttackState();
        }

    }

    private void resetAttackState() {
        if (weaponType == 3) {
            charge = 0;
            attackPhase = 0;
        } else if (attackPhase != 5) {
            attackPhase = 0;
            aimLevel = 0;
        }

        this.firing = false;
    }

    /**
     * aimSlot steps one slot per call toward targetSlot. Aiming only advances once the two are
     * equal.
     */
    private void advanceAim() {
        if (targetSlot > aimSlot) {
            ++aimSlot;
        } else if (targetSlot < aimSlot) {
            --aimSlot;
        } else if (attackPhase == 1) {
            ++aimLevel;
            if (aimLevel >= aimSteps) {
                attackPhase = 2;
            }
        } else if (attackPhase == 0 && units[targetSlot][1] != -1 && (units[targetSlot][1] == 0 || units[targetSlot][1] == 1 && units[targetSlot][2] > 2)) {
            if (weaponType == 3) {
                attackPhase = 4;
                aimLevel = 0;
            } else if (!this.firing) {
                attackPhase = 1;
                aimLevel = 0;
            }
        }

        if (playerHit == 1) {
            jitterX = randomInt(7) - 3;
            jitterY = randomInt(7) - 3;
        }

    }

    private void playOpeningMoves() {
        if (hasFlag(16)) {
            this.updateTarget(false);
        }

        if (frameCount % 2 == 0) {
            if (pathStep < introPath.length) {
                aimSlot = introPath[pathStep++];
                targetSlot = aimSlot;
            } else if (pathStep++ > introPath.length + 1) {
                pathStep = 0;
                phase = 2;
            }
        }
    }

    private int computeDamage() {
        // Columns 0 to 3 are looked up by weaponType. For kind 0 with weapon 0 the base is 34,
        // which becomes 34 * 2 / 3 = 22 at aimLevel 2, and 22 - 7 = 15 in phase 1.
        int damage = damageTable[units[targetSlot][0]][weaponType];
        if (weaponType == 0 || weaponType == 2) {
            damage = damage * aimLevel / aimSteps;
            if (attackPhase == 1) {
                damage -= damage / 3;
            }
        }

        if (weaponType == 3) {
            damage = damage * charge / maxCharge;
        }

        if (weaponType == 2 && charge == maxCharge) {
            damage = 0;
        }

        return damage;
    }

    private void startWave() {
        waveSize = (byte) (randomInt(4) + 3);
        waveSpawned = 0;
    }

    private void startReload() {
        if (attackPhase != 5) {
            soundPlayer.addSound((byte) 3, (byte) 0);
        }

        attackPhase = 5;
        reloading = true;
    }

    private void updateWeapon() {
        if (reloading) {
            if (weaponType == 1) {
                if (reloadTicks >= 3) {
                    this.refillAmmo();
                    reloadTicks = 0;
                    reloading = false;
                }
            } else if (reloadTicks >= 5) {
                this.refillAmmo();
                reloadTicks = 0;
                reloading = false;
            }

            ++reloadTicks;
        }

        if (playerHit != 1 && (attackPhase == 2 || attackPhase == 1 || attackPhase == 3) && ammo > 0 && weaponType == 2 && this.firing && frameCount % 2 == 0) {
            int damage = this.computeDamage();
            int effect = 0;
            boolean attacked;
            if (attackPhase == 1) {
                attacked = this.attackUnit(targetSlot, damage, false, true);
            } else if (shotCount > 2) {
                attacked = this.attackUnit(targetSlot, damage, true, true);
                effect = 10;
            } else {
                attacked = this.attackUnit(targetSlot, damage, false, true);
            }

            if (attacked) {
                soundPlayer.queueAssault();
                ++shotCount;
                attackPhase = 3;
                this.spawnParticles(this.targetX, this.targetY, 10, units[targetSlot][0], effect);
                --ammo;
            }

            recoilStep = 2;
        }

        if (fireQueued) {
            if (fireQueueTicks >= 5) {
                fireQueued = false;
            } else {
                this.pressFire();
            }

            ++fireQueueTicks;
        }

        if (recoilStep > 0) {
            --recoilStep;
        }

    }

    private void pressFire() {
        skipEffects = false;
        if (phase == 1) {
            return;
        }

        if (units[targetSlot][1] == 7) {
            soundPlayer.addSound((byte) 11, (byte) 1);
            units[targetSlot][1] = -1;
            ++pickupCount;
            if (repairKits < 99) {
                ++repairKits;
            }

            return;
        }

        if (units[targetSlot][1] == 8) {
            soundPlayer.addSound((byte) 11, (byte) 1);
            units[targetSlot][1] = -1;
            ++nukePickups;
            if (bombs < 99) {
                ++bombs;
            }

            return;
        }

        if (units[targetSlot][1] == 9) {
            soundPlayer.addSound((byte) 11, (byte) 1);
            units[targetSlot][1] = -1;
            // Cuts defaultDelay by a quarter, so 800 becomes 600.
            defaultDelay -= defaultDelay / 4;
            powerUpTaken = true;
            return;
        }

        if (units[targetSlot][1] == 10) {
            soundPlayer.addSound((byte) 11, (byte) 1);
            units[targetSlot][1] = -1;
            defaultDelay -= defaultDelay / 4;
            powerUpTaken = true;
            drainStopped = true;
            return;
        }

        if (ammo <= 0) {
            soundPlayer.addSound((byte) 4, (byte) 1);
            ++dryFireCount;
            // hintLevel rises only while hintsLeft lasts.
            if (hintsLeft > 0) {
                ++hintLevel;
                --hintsLeft;
            }

        } else {
            if (screenId == 28 || playerHit == 1 || ammo <= 0 || attackPhase == 5) {
                // Not able to fire now: retry for a few ticks
                if ((attackPhase == 0 || attackPhase == 5) && !fireQueued) {
                    fireQueueTicks = 0;
                }

                fireQueued = true;
            } else {
                int damage = this.computeDamage();
                if (weaponType == 2) {
                    if (this.attackUnit(targetSlot, damage, false, false)) {
                        ++shotCount;
                        this.firing = true;
                        soundPlayer.addSound((byte) 2, (byte) 1);
                        attackPhase = 3;
                        recoilStep = 2;
                        --ammo;
                        if (!skipEffects) {
                            this.spawnParticles(this.targetX, this.targetY, 10, units[targetSlot][0], 0);
                        }
                    }
                } else if (weaponType == 0) {
                    int effect = 0;
                    boolean attacked;
                    if (attackPhase == 1) {
                        attacked = this.attackUnit(targetSlot, damage, false, false);
                    } else {
                        attacked = this.attackUnit(targetSlot, damage, true, false);
                        effect = 10;
                    }

                    if (attacked) {
                        ++shotCount;
                        soundPlayer.addSound((byte) 0, (byte) 1);
                        this.firing = true;
                        attackPhase = 3;
                        recoilStep = 2;
                        --ammo;
                        if (!skipEffects) {
                            this.spawnParticles(this.targetX, this.targetY, 10, units[targetSlot][0], effect);
                        }
                    }
                } else if (weaponType == 3) {
                    // The charge weapon only starts charging here; releaseFire releases the shot.
                    ++shotCount;
                    charge = 0;
                    this.firing = true;
                    attackPhase = 4;
                } else if (weaponType == 1 && this.attackUnit(targetSlot, damage, true, false)) {
                    soundPlayer.addSound((byte) 1, (byte) 1);
                    reloadStep = 0;
                    this.firing = true;
                    attackPhase = 3;
                    recoilStep = 2;
                    --ammo;
                    if (!skipEffects) {
                        this.spawnParticles(this.targetX, this.targetY, 10, units[targetSlot][0], 10);
                    }
                }

                fireQueued = false;
            }

            if (hasBonus) {
                hasBonus = false;
                soundPlayer.addSound((byte) 9, (byte) 0);
            }

        }
    }

    private void refillAmmo() {
        byte maxAmmo;
        if (mode == 8) {
            // mode 8 doubles the clip, so 30 becomes 60.
            maxAmmo = (byte) (clipSizes[weaponType] * 2);
        } else {
            maxAmmo = clipSizes[weaponType];
        }

        if (hasFlag(512)) {
            // Refill only from the limited reserve
            byte missing = (byte) (maxAmmo - ammo);
            if (ammoReserve > missing) {
                ammoReserve -= missing;
                ammo += missing;
            } else if (ammoReserve > 0) {
                ammo += ammoReserve;
                ammoReserve = 0;
            } else {
                ammoReserve = 0;
            }
        } else {
            ammo = maxAmmo;
        }

        if (dryFireCount > 0) {
            --dryFireCount;
        }

        if (hintLevel > 0) {
            --hintLevel;
        }

    }

    private void useEnergyPack() {
        if (repairKits > 0 && energy != 500) {
            energy = energy + 190 > 500 ? 500 : energy + 190;
            --repairKits;
        }

    }

    private void useFullRefill() {
        if (fullRepairs > 0 && energy != 500) {
            energy = 500;
            --fullRepairs;
        }

    }

    private void useNuke() {
        if (playerHit != 1 && bombs > 0) {
            for (int i = 0; i < units.length; ++i) {
                if (units[i][1] != -1) {
                    if (units[i][1] == 6) {
                        units[i][2] = 0;
                        units[i][8] = 0;
                        units[i][1] = 0;
                    }

                    this.attackUnit(i, damageTable[units[i][0]][4], true, false);
                }

                blastTicks = 5;
            }

            soundPlayer.addSound((byte) 10, (byte) 0);
            --bombs;
            this.spawnParticles(88, 130, 11, 0, 0);
        }

    }

    private void releaseFire() {
        if (playerHit != 1 && (attackPhase == 2 || attackPhase == 1 || attackPhase == 3 || attackPhase == 4) && ammo > 0) {
            if (weaponType == 3) {
                int damage = this.computeDamage();
                int effect = 0;
                boolean attacked;
                if (charge == maxCharge) {
                    attacked = this.attackUnit(targetSlot, damage, true, false);
                    effect = 10;
                } else {
                    attacked = this.attackUnit(targetSlot, damage, false, false);
                }

                if (attacked) {
                    soundPlayer.addSound((byte) 0, (byte) 1);
                    ++chargeHits;
                    --ammo;
                    this.firing = false;
                    attackPhase = 0;
                    charge = 0;
                    flashPending = true;
                    this.spawnParticles(this.targetX, this.targetY, 10, units[targetSlot][0], effect);
                }
            }

            if (weaponType == 2) {
                soundPlayer.requestClear();
                this.firing = false;
                attackPhase = 0;
            }

        }
    }

    private void tickStageTimer(int delta) {
        if (hasFlag(1)) {
            levelTimer -= delta;
        } else {
            levelTimer += delta;
        }

        if (hasFlag(2048) && !drainStopped) {
            if (currentStage == 26) {
                --energy;
            } else {
                energy -= 2;
            }
        }

    }

    private void loadLevel() {
        try {
            this.resetUnits();
            this.clearCheckedCells();
            this.clearParticles();
            background = null;
            this.overlayImage = null;
            System.gc();
            Thread.sleep(20L);
            kills = 0;
            if (currentStage == 1) {
                weaponType = pickedWeapon;
            } else {
                weaponType = waveConfig[currentStage][2];
            }

            // While level 1 is not completed (status 3), config row 52 is read instead. Everything
            // up to the restore below reads waveConfig[currentStage] and so sees row 52.
            if (currentStage == 1 && stageStatus[1] != 3) {
                currentStage = 52;
            }

            levelFlags = waveConfig[currentStage][8];
            this.loadBackground(waveConfig[currentStage][1]);
            if (this.hasFlag(128)) {
                pickupQuota = (byte) waveConfig[currentStage][3];
                enemyTotal = 1000;
            } else {
                enemyTotal = waveConfig[currentStage][3];
                pickupQuota = 0;
            }

            maxActive = waveConfig[currentStage][4];
            defaultDelay = waveConfig[currentStage][5] * 100;
            energy = waveConfig[currentStage][6];
            if (this.hasFlag(512)) {
                ammoReserve = (byte) waveConfig[currentStage][7];
                levelTimer = 0L;
            } else {
                levelTimer = waveConfig[currentStage][7];
            }

            pickupCount = 0;
            ammo = 0;
            this.refillAmmo();
            if (this.hasFlag(4)) {
                this.startWave();
            }

            if (this.hasFlag(16)) {
                for (int i = 0; i < 5; ++i) {
                    this.initUnit(i, routeTable[waveConfig[currentStage][0]][i][0][0], spawnTable[routeTable[waveConfig[currentStage][0]][i][0][1]][0], spawnTable[routeTable[waveConfig[currentStage][0]][i][0][1]][1], routeTable[waveConfig[currentStage][0]][i][0][2], -1);
                }

                this.advanceAim();
            }

            if (this.hasFlag(32)) {
                this.initUnit(2, 5, spawnTable[routeTable[waveConfig[currentStage][0]][2][0][1]][0], spawnTable[routeTable[waveConfig[currentStage][0]][2][0][1]][1], routeTable[waveConfig[currentStage][0]][2][0][2], 0);
            }

            if (currentStage == 52) {
                currentStage = 1;
            }

            chargeHits = 0;
            spawnedUnits = 0;
            hurtTimer = 0;
            playerHit = 0;
            keyItemDropped = false;
            heroLeaving = false;
            heroDowned = false;
            nextScreen = 0;
            weaponDrop = 0;
            nukePickups = 0;
            drainStopped = false;
            powerUpTaken = false;
            pathStep = 0;
            targetSlot = 2;
            aimSlot = 2;
            moveDir = 0;
            recoilStep = 0;
            attackPhase = 0;
            this.resetAttackState();
        } catch (Exception e) {
        }

    }

    private boolean hasFlag(int flag) {
        return (levelFlags & flag) != 0;
    }

    // Rows of a triangle with widths 1, 3, 5, ...
    private byte triangularIndex(byte n) {
        // Cells 1 to 49 form rows of 1, 3, 5, ... 13 starting at 1, 2, 5, 10, 17, 26 and 37. A
        // cell gives the cell at its offset in the next row: 1 gives 2, and 2 to 4 give 5 to 7.
        // n 0 gives -1, and 37 or more give 0.
        int width = 1;
        int start = 0;
        int end = start + width;

        for (int row = 0; row < 7; ++row) {
            if (n >= start && n < end) {
                return (byte) (n + width - 2);
            }

            start = end;
            end += width;
            width += 2;
        }

        return 0;
    }

    private byte remapIndex(byte i) {
        switch (i) {
            case 1:
                return 43;
            case 2:
            case 3:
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
                if (i > 37 && i < 49) {
                    return (byte) (i - 12);
                }
                if (i > 26 && i < 37) {
                    return (byte) (i - 10);
                }
                if (i > 17 && i < 25) {
                    return (byte) (i - 8);
                }
                if (i > 10 && i < 16) {
                    return (byte) (i - 6);
                }
                if (i > 5 && i < 9) {
                    return (byte) (i - 4);
                }
                return 1;
        }
    }

    private void computeProgress() {
        byte n = 0;

        for (int i = 1; i < 52; ++i) {
            if (this.stageStatus[i] == 3) {
                ++n;
            }
        }

        this.progressPercent = (byte) (n * 100 / 51);
    }

    private byte firstOpenStage() {
        for (int i = 0; i < this.nextStages.length; ++i) {
            // Returns the first next stage whose status is 1; otherwise nextStages[0], which
            // may be -1.
            if (this.nextStages[i] != -1 && this.stageStatus[this.nextStages[i]] == 1) {
                return this.nextStages[i];
            }
        }

        for (int i = 2; i > 0; --i) {
            if (this.nextStages[i] == 3) {
            }
        }

        return this.nextStages[0];
    }

	private boolean hasClearedStage() {
		for (int i = 1; i < 52; i++)
			if (stageStatus[i] == 3) return true;
		return false;
	}

	private void markStageCleared(byte pos) {
		stageStatus[pos] = 3;
		lastLevel = pos;
		byte startPos = triangularIndex(pos);
		nextStages[0] = startPos;
		nextStages[1] = (byte) (startPos + 1);
		nextStages[2] = (byte) (startPos + 2);
		fresh[0] = false;
		fresh[1] = false;
		fresh[2] = false;
		// Walking from 2 down to 0 leaves currentStage on the lowest placeable cell of the three.
		for (int i = 2; i >= 0; i--) {
			if (isRequirementMet(startPos + i)) {
				if (stageStatus[startPos + i] == 0) {
					fresh[i] = true;
					stageStatus[startPos + i] = 1;
				}
				currentStage = (byte) (startPos + i);
			} else
				stageStatus[startPos + i] = 0;
		}
	}

	private void showPickupMessage() {
		try {
			String text = labels[56] + " :" + "\n";
			int rewardId = -1;
			// pickupKinds has 13 entries, so currentStage must be 37..49 here.
			switch (pickupKinds[currentStage - 37]) {
				case 0:
					// First visit sets the done bit and shows entry rewardId; later visits only raise
					// fullRepairs and show message 107.
					if ((itemBits & 1) != 0) {
						if (hasModeBit((byte) 2)) {
							fullRepairs++;
							rewardId = 107;
							rewardIcon = 5;
						} else if (stageStatus[currentStage] != 3) {
							setModeBit((byte) 2);
							rewardId = 101;
							rewardIcon = 8;
						} else {
							fullRepairs++;
							rewardId = 107;
							rewardIcon = 5;
						}
					} else {
						itemBits |= 1;
						rewardId = 1;
						rewardIcon = 1;
						pickedWeapon = 1;
					}
					break;
				case 1:
					if ((itemBits & 2) != 0) {
						fullRepairs++;
						rewardId = 107;
						rewardIcon = 5;
					} else {
						itemBits |= 2;
						rewardId = 2;
						rewardIcon = 2;
						pickedWeapon = 2;
					}
					break;
				case 2:
					if ((itemBits & 8) != 0) {
						fullRepairs++;
						rewardId = 107;
						rewardIcon = 5;
					} else {
						itemBits |= 8;
						rewardId = 105;
						rewardIcon = 12;
					}
					break;
				case 3:
					if ((itemBits & 0x10) != 0) {
						fullRepairs++;
						rewardId = 107;
						rewardIcon = 5;
					} else {
						itemBits |= 0x10;
						rewardId = 106;
						rewardIcon = 11;
					}
					break;
				case 4:
					if ((itemBits & 4) != 0) {
						fullRepairs++;
						rewardId = 107;
						rewardIcon = 5;
					} else {
						itemBits |= 4;
						rewardId = 3;
						rewardIcon = 3;
						pickedWeapon = 3;
					}
					break;
				case 5:
					fullRepairs++;
					rewardId = 107;
					rewardIcon = 5;
					break;
				case 6:
					if (hasModeBit((byte) 16)) {
						fullRepairs++;
						rewardId = 107;
						rewardIcon = 5;
					} else {
						setModeBit((byte) 16);
						rewardId = 104;
						rewardIcon = 13;
					}
					break;
				case 7:
					if (hasModeBit((byte) 4)) {
						fullRepairs++;
						rewardId = 107;
						rewardIcon = 5;
					} else {
						setModeBit((byte) 4);
						rewardId = 102;
						rewardIcon = 9;
					}
					break;
				case 8:
					if (hasModeBit((byte) 8)) {
						fullRepairs++;
						rewardId = 107;
						rewardIcon = 5;
					} else {
						setModeBit((byte) 8);
						rewardId = 103;
						rewardIcon = 10;
					}
					break;
				case 9:
					if (hasModeBit((byte) 1)) {
						fullRepairs++;
						rewardId = 107;
						rewardIcon = 5;
					} else {
						setModeBit((byte) 1);
						rewardId = 100;
						rewardIcon = 7;
					}
					break;
				default:
					break;
			}
			// rewardId 100 and up use two parallel label blocks 17 apart; lower values use the
			// four-entry blocks from 93.
			if (rewardId >= 100) {
				text += labels[109 + (rewardId - 100)] + "\n\n" + labels[126 + (rewardId - 100)];
			} else if (rewardId != -1) {
				text += labels[93 + rewardId] + "\n" + labels[97 + rewardId] + "\n" + labels[101 + rewardId] + "\n\n" + labels[57] + "\n" + labels[105 + rewardId];
			}
			lines = wrapText(text, 154, 1);
		} catch (Exception e) {
		}
	}

	private void refreshUnlockedItems() {
		unlockedItems[0] = true;
		unlockedItems[1] = (itemBits & 1) != 0;
		unlockedItems[2] = (itemBits & 2) != 0;
		unlockedItems[3] = (itemBits & 4) != 0;
		unlockedItems[4] = repairKits != 0;
		unlockedItems[5] = fullRepairs != 0;
		unlockedItems[6] = bombs != 0;
		unlockedItems[7] = hasModeBit((byte) 1);
		unlockedItems[8] = hasModeBit((byte) 2);
		unlockedItems[9] = hasModeBit((byte) 4);
		unlockedItems[10] = hasModeBit((byte) 8);
		unlockedItems[11] = (itemBits & 0x10) != 0;
		unlockedItems[12] = (itemBits & 8) != 0;
		unlockedItems[13] = hasModeBit((byte) 16);
	}

	private boolean isRequirementMet(int index) {
		if (stageRequirements[index] == 0)
			return true;
		// Every bit in stageRequirements[index] must already be set in itemBits; cost 0 is always
		// placeable.
		return matchesMask(stageRequirements[index], itemBits);
	}

	// true when every bit set in required is also set in owned
	public boolean matchesMask(byte required, byte owned) {
		int bitMask = 0x800000;
		// Bits 7 down to 0 are tested; required 0x05 passes with owned 0x07 and fails with 0x04.
		for (int loop = 1; loop <= 8; loop++) {
			int bit = 1 << 8 - loop;
			boolean isRequired = (bit & required) != 0;
			boolean isOwned = (bit & owned) != 0;
			if (isRequired) {
				if (!isOwned)
					return false;
			}
		}
		return true;
	}

	// 1 = mission won, 0 = mission lost, -1 = still running
	private int evaluate() {
		if (hasFlag(1) && levelTimer <= 0L) {
			if (hasFlag(2)) return 1;
			else return 0;
		}
		if (hasFlag(128) && pickupCount >= pickupQuota) return 1;
		if (energy <= 0) {
			// Under rule 32 running out of energy does not lose the mission; units[2][1] is set to
			// 2 and checks go on.
			if (!hasFlag(32)) {
				soundPlayer.addSound((byte) 8, (byte) 0);
				return 0;
			}
			units[2][1] = 2;
		}

		if (!hasFlag(8)) {
			if (heroDowned) {
				heroPending = true;
				return 1;
			}
		}
		if (kills >= enemyTotal) {
			// With rule 8192 or 16384 reaching enemyTotal only wins once powerUpTaken is set.
			if ((hasFlag(8192)) || (hasFlag(16384))) {
				if (powerUpTaken) return 1;
			}
			else return 1;
		}
		if (hasFlag(512)) if ((ammoReserve == 0) && (ammo == 0)) return 0;
		if ((currentStage == 49) && (powerUpTaken)) return 1;
		return -1;
	}

	private void takeDamage(int damage) {
		if ((mode == 2) && (!hasFlag(32))) {
			damage -= (damage / 3);
		}
		energy -= damage;
		if (energy < 0)
			energy = 0;
		// hurtTimer starts only when idle, so hits during it do not extend it; tickHurtTimer
		// counts it down.
		if (hurtTimer == 0) hurtTimer = 5;
	}

	private void tickHurtTimer() {
		if (hurtTimer > 0)	hurtTimer--;
	}

	private void setModeBit(byte flag) {modeBits |= flag;}

	private boolean hasModeBit(byte flag) {
		return (modeBits & flag) != 0;
	}

	private void loadBackground(int index) {
		try {
			background = Image.createImage("/res/bg" +index+ ".png");
			if (index == 3)
				overlayImage = Image.createImage("/res/bg_ov.png");
		} catch (Exception e) {}
	}

	private void loadEndScreen()
	{
		try {
			if (endImage == null)
				endImage = Image.createImage("/res/end.png");
		} catch (Exception exception) {}
		lines = wrapText(labels[55], 154, 1);
	}

	private final void loadTextTable(String[] out, String path, int start, int stride) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(getClass()
				.getResourceAsStream("/" + path));
			for (int i = 0; i < start; i++)
				in.readUTF();
			for (int i = 0; i < stride * language; i++)
				in.readUTF();
			for (int i = 0; i < stride; i++)
				out[i] = in.readUTF();
		} catch (Exception exception) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public final void loadLanguages() {
		DataInputStream in = null;
		languageNames = new String[5];
		try {
			in = new DataInputStream(getClass().getResourceAsStream("/all.txt"));
			for (int i = 0; i < 5; i++) {
				languageNames[i] = in.readUTF();
				if (languageNames[i].startsWith("Es"))
					languageNames[i] = "ESPA\u00d1OL";
				else if (languageNames[i].startsWith("Fr"))
					languageNames[i] = "FRAN\u00c7AIS";
				else
					languageNames[i] = languageNames[i].toUpperCase();
			}
		} catch (Exception exception) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private String[] loadStory(int stage) {
		String[] story = new String[3];
		DataInputStream in = null;
		try {
			in = new DataInputStream(getClass().getResourceAsStream("/story.txt"));
			// Skip the 5 header entries and the sections of the other languages
			for (int i = 0; i < 5; i++) in.readUTF();
			for (int i = 0; i < 106 * language; i++) in.readUTF();
			int hintIndex = -1;
			// Each language section holds 52 titles, then 52 descriptions, then hints from 104;
			// stage must be 0..51.
			for (int section = 0; section < 106; section++) {
				if (section == stage) story[0] = in.readUTF();           // stage title, followed by "#" and hint number
				else if (section == 52 + stage) {          // stage description
					story[1] = in.readUTF();
					int markerPos = story[0].indexOf("#");
					if (markerPos == -1) break;
					hintIndex = Integer.parseInt(story[0].substring(markerPos + 1, story[0].length()));
					story[0] = story[0].substring(0, markerPos);
				} else if (section == 104 + hintIndex) {          // hint
					story[2] = in.readUTF();
					break;
				} else in.readUTF(); // skip other entries
			}
		} catch (Throwable exception) {
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) {}
			}
		}
		return story;
	}

	private void showStory(int stage) {
		try {
			String[] story = loadStory(stage);
			lines = wrapText(
				"..." + story[0] + "\n\n"
				+ labels[52]
				+ "\n" + story[1]
				+ (story[2] == null ? "" : ("\n\n" + labels[
							54] + "\n" + story[2]))
				+ "\n\n" + labels[53]
				+ "\n" + labels[93 + (currentStage == 1 ? pickedWeapon : waveConfig[stage][2])]
				+ "\n" + labels[97 + (currentStage == 1 ? pickedWeapon : waveConfig[stage][2])]
				+ "\n\n" + labels[57] +
				"\n" + labels[105 + (currentStage == 1 ? pickedWeapon : waveConfig[stage][2])], 154, 1);
		} catch (Exception e) { }
	}

	public boolean loadState() {
		RecordStore rs = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore("re2d", true);
			if (rs.getNumRecords() != 0) {
				dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				language = dis.readByte();
				volume = dis.readByte();
				vibrationOn = dis.readBoolean();
				itemBits = dis.readByte();
				modeBits = dis.readByte();
				repairKits = dis.readByte();
				bombs = dis.readByte();
				fullRepairs = dis.readByte();
				lastLevel = dis.readByte();
				dis.read(stageStatus);
				return true;
			} else
				return false;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (dis != null)
					dis.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {}
		}
	}

	public void saveState() {
		RecordStore rs = null;
		DataOutputStream dos = null;
		try {
			// The store is deleted first so the new record is always id 1, which loadState and
			// loadLanguage read.
			RecordStore.deleteRecordStore("re2d");
		} catch (Exception e) {
		}
		try {
			rs = RecordStore.openRecordStore("re2d", true);
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			dos = new DataOutputStream(arrayOutputStream);
			dos.writeByte(language);
			dos.writeByte(volume);
			dos.writeBoolean(vibrationOn);
			dos.writeByte(itemBits);
			dos.writeByte(modeBits);
			dos.writeByte(repairKits);
			dos.writeByte(bombs);
			dos.writeByte(fullRepairs);
			dos.writeByte(lastLevel);
			dos.write(stageStatus);
			byte[] data = arrayOutputStream.toByteArray();
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			try {
				if (dos != null)
					dos.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {}
		}
	}

	private void resetGame() {
		itemBits = 0;
		modeBits = 0;
		repairKits = 0;
		bombs = 0;
		fullRepairs = 0;
		lastLevel = 0;
		weaponType = 0;
		pickedWeapon = 0;
		resetLevelStatus();
		hasProgress = false;
		saveState();
		currentStage = 1;
		nextStages[0] = 1;
		nextStages[1] = -1;
		nextStages[2] = -1;
	}

	public int loadLanguage() {
		RecordStore rs = null;
		int data = 0;
		try {
			rs = RecordStore.openRecordStore("lg", true);
			if (rs.getNumRecords() != 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				data = dis.readInt();
				dis.close();
			}
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {}
		}
		return data;
	}

	public void saveLanguage(int languageIndex) {
		RecordStore rs = null;
		try {
			RecordStore.deleteRecordStore("lg");
		} catch (Exception e) {
		}
		try {
			rs = RecordStore.openRecordStore("lg", true);
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			new DataOutputStream(arrayOutputStream).writeInt(languageIndex);
			byte[] data = arrayOutputStream.toByteArray();
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {}
		}
	}

	private void loadFonts() {
		try {
			fonts = new Image[6];
			charSets = new String[3];
			flags = new Boolean[3];
			charWidths = new byte[3][];
			charOffsets = new short[3][];
			fonts[0] = Image.createImage("/res/" +fontNames[0]+ ".png");
			fonts[1] = Image.createImage("/res/" +fontNames[1]+ ".png");
			fonts[2] = Image.createImage("/res/" +fontNames[2]+ ".png");
			fonts[3] = makeFontImage(0, 0, 70);
			fonts[4] = makeFontImage(1, 0x969696, 0);
			fonts[5] = makeFontImage(2,
					0x969696, 0);
			loadFontMetrics(0);
			loadFontMetrics(1);
			loadFontMetrics(2);
		} catch (Exception exception)
		{ }

	}

	private void rebuildFontsWithColor(int color) {
		fonts[5] = null;
		System.gc();
		fonts[4] = makeFontImage(1, color, 0);
		fonts[5] = makeFontImage(2, color, 0);
	}

	private void loadFontMetrics(int index) {
		try {
			DataInputStream dis = new DataInputStream(getClass()
					.getResourceAsStream(
							("/res/" + fontNames[index])
									+ ".bmf"));
			flags[index] = new Boolean(dis
					.readBoolean());
			charSets[index] = dis.readUTF();
			int len = charSets[index].length();
			charWidths[index] = new byte[len];
			charOffsets[index] = new short[len];
			short offset = 0;
			for (int i = 0; i < len; i++) {
				charWidths[index][i] = dis
						.readByte();
				charOffsets[index][i] = offset;
				offset += charWidths[index][i];
			}
			try {
				dis.close();
			}
			catch (IOException e) {
			}
		} catch (Exception exception) { }
	}

	private boolean isSeparator(char ch) {
		if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') return false;
		else	return true;
	}

	private int measureText(String str, int fontGroup) {
		int w = 0;
		int spaceWidth = 4; // width of ' ' and non-breaking space
		try {
			for (int i = 0; i < str.length(); i++) {
				char ch = str.charAt(i);
				if (ch == ' ' || ch == '\u00A0')
					w += spaceWidth;
				else if (isSeparator(ch)
					&& fontGroup != 0) // non-alphanumerics come from the next font
						w += charWidths[fontGroup + 1][charSets[fontGroup + 1].indexOf(ch)] + 1;
				else w += charWidths[fontGroup][charSets[fontGroup].indexOf(ch)] + 1;
			}
			w--;
		} catch (Exception e) { }
		return w;
	}

	private void drawAligned(Graphics g, String str, int x, int y, int w, int alignment, int fontGroup, int font) {
		int xPos = 0;
		int tempFontGroup = 0;
		try {
			if (alignment == 1 || alignment == 8) {// centered or right aligned
				int strWidth = measureText(str, fontGroup);
				if (alignment == 1)	x = w / 2 - strWidth / 2;
				else if (alignment == 8) x = w - strWidth - x;
			}
			int fg = fontGroup;
			int ch = ' ';
			for (int i = 0; i < str.length(); i++) {
				ch = str.charAt(i);
				tempFontGroup = fontGroup;
				if (isSeparator((char) ch) && fontGroup != 0) tempFontGroup++; // non-alphanumerics come from the next font
				int charIndex = charSets[tempFontGroup].indexOf((char) ch);
				if (ch == ' ') {
					xPos += 4;
				}
				else if (charIndex >= 0) {
					g.drawRegion(
							fonts[tempFontGroup + font],
							charOffsets[tempFontGroup][charIndex],
							0,
							charWidths[tempFontGroup][charIndex],
							fonts[tempFontGroup + font].getHeight(),
							0, x + xPos, y, Graphics.TOP | Graphics.LEFT );
					xPos += charWidths[tempFontGroup][charIndex] + 1;
				}
			}
		} catch (Exception e) {
		}
	}

	// Recolours a font PNG by patching its palette, then rebuilds the image
	private Image makeFontImage(int i, int color, int bg) {
		Image dst = null;
		try {
			byte[] buf = readResource("/res/"
					+ fontNames[i] + ".png");
			int headerLen = 0;
			for (int j = 0; j < buf.length; j++) {
				if (buf[j] == 80 && buf[j + 1] == 76 && buf[j + 2] == 84 && buf[j + 3] == 69)	headerLen = j + 4 + 0x03; // second palette entry after the "PLTE" tag
			}
			if (bg == 0) {
				buf[headerLen] = (byte) (color >> 16 & 0xff);
				buf[headerLen + 1] = (byte) (color >> 8 & 0xff);
				buf[headerLen + 2] = (byte) (color & 0xff);
			} else {
				int palLen = readIntAt(buf, headerLen - 8 - 3);
				for (int k = headerLen; k < headerLen + (palLen - 3); k++) {
					byte vbyte = buf[k];
					byte cbyte;
					if (vbyte >= 0) {
						cbyte = (byte) (vbyte - bg);
						if (cbyte < 0) cbyte = 0;
					}
					else {
						cbyte = (byte) (vbyte - bg);
						if (cbyte < -128) cbyte += 256;
					}
					buf[k] = cbyte;
				}
			}
			patchCrc(buf, headerLen - 8 - 3);
			dst = Image.createImage(buf, 0, buf.length);
		} catch (Exception exception) {
		}
		return dst;
	}

  
  private byte[] readResource(String name)
  {
    byte[] res = null;
    InputStream is = null;
    try
    {
      is = getClass().getResourceAsStream(name);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int ch = is.read();
      while (ch >= 0)
      {
        baos.write(ch);ch = is.read();
      }
      res = baos.toByteArray();
    }
    catch (Exception exception) {}
    finally
    {
      try
      {
        is.close();
      }
      catch (Exception exception) {}
    }
    return res;
  }
  
  private int readIntAt(byte[] data, int offset)
  {
    byte[] tmp = new byte[4];
    for (int k = 0; k < 4; k++) {
      tmp[k] = data[(offset + k)];
    }
    return bytesToInt(tmp);
  }
  
  private void patchCrc(byte[] data, int offset)
  {
    try
    {
      byte[] tmp = new byte[4];
      for (int k = 0; k < 4; k++) {
        tmp[k] = data[(offset + k)];
      }
      int size = bytesToInt(tmp) / 3;
      byte[] crc = crcBytes(data, offset + 4, offset + 8 + size * 3);
      for (int k = 0; k < 4; k++) {
        data[(offset + 8 + size * 3 + k)] = crc[k];
      }
    }
    catch (Exception exception) {}
  }
  
  // Builds the CRC-32 lookup table
  private void initCrcTable()
  {
    for (int i = 0; i < 256; i++)
    {
      long crc = i;
      for (int j = 0; j < 8; j++) {
        if ((crc & 1L) != 0L) {
          crc = 0xEDB88320L ^ crc >> 1;
        } else {
          crc >>= 1;
        }
      }
      this.crcTable[i] = crc;
    }
    this.crcTableReady = true;
  }
  
  private long updateCrc(long c, byte[] data, int off, int len)
  {
    long crc = c;
    if (!this.crcTableReady) {
      initCrcTable();
    }
    for (int i = off; i < len; i++) {
      crc = this.crcTable[((int)((crc ^ data[i]) & 0xFF))] ^ crc >> 8;
    }
    return crc;
  }
  
  // CRC-32 of data[from..to) as four big-endian bytes
  private byte[] crcBytes(byte[] data, int from, int to)
  {
    long crc = updateCrc(4294967295L, data, from, to) ^ 0xFFFFFFFFL;
    byte[] ret = new byte[4];
    for (int i = 3; i >= 0; i--)
    {
      ret[i] = ((byte) crc);
      crc >>= 8;
    }
    return ret;
  }
  
  public int bytesToInt(byte[] bs)
  {
    int res = 0;
    for (int i = 0; i < 4; i++) {
      res += ((bs[i] & 0xFF) << (3 - i) * 8);
    }
    return res;
  }
  
  public void KEYPRESSED(int keyCode)
  {
    switch (keyCode)
    {
    case KEY_NUM2: 
    case 1: 
      // pressedKeys bits gather every direction pressed since the last handleInput: 1 left, 2 right, 4
      // up, 8 down, 0x10 fire. pressedKey keeps only the last code.
      this.pressedKeys = ((byte)(this.pressedKeys | 0x4));break;
    case KEY_NUM4: 
    case 2: 
      this.pressedKeys = ((byte)(this.pressedKeys | 0x1));break;
    case KEY_NUM6: 
    case 5: 
      this.pressedKeys = ((byte)(this.pressedKeys | 0x2));break;
    case KEY_NUM8: 
    case 6: 
      this.pressedKeys = ((byte)(this.pressedKeys | 0x8));break;
    case KEY_NUM5: 
    case 20: 
      this.pressedKeys = ((byte)(this.pressedKeys | 0x10));
    }
    this.pressedKey = keyCode;
  }
  
  public void KEYRELEASED(int keyCode)
  {
    this.releasedKey = keyCode;
  }
  
  public int getGameAction(int keyCode)
  {
    switch (keyCode)
    {
    case KEY_NUM2: 
      return UP;
    case KEY_NUM4: 
      return LEFT;
    case KEY_NUM6: 
      return RIGHT;
    case KEY_NUM8: 
      return DOWN;
    case 20: 
    case KEY_NUM5: 
      return FIRE;
    }
    return keyCode;
  }
  
  private void handleInput()
  {
    if (this.pressedKey == 0) {
      return;
    }
    if (this.cheatMode)
    {
      if (this.pressedKey == KEY_NUM7)
      {
        this.phase = 2;
        setScreen((byte)28);
        
        this.waitMillis = 0;this.pressedKey = 0;
        this.soundPlayer.reset();
        return;
      }
      if (this.pressedKey == KEY_NUM9)
      {
        this.pressedKey = 0;
        return;
      }
    }
    if ((this.screenId != 26) && (this.screenId != 27) && (this.screenId != 25)) {
      if (this.pressedKey == 21) {
        this.phase = 20;
      } else if ((this.pressedKey == 22) && (this.screenId != 6) && (this.screenId != 28)) {
        this.phase = 21;
      }
    }
    this.pressedKey = getGameAction(this.pressedKey);
    switch (this.screenId)
    {
    case 34: 
    case 33: 
      if ((this.pressedKeys & 0x10) != 0) {
        this.phase = 10;
      }
      break;
    case 2: 
    case 3: 
    case 7: 
    case 8: 
    case 10: 
    case 11: 
    case 14: 
    case 19: 
    case 22: 
    case 23: 
    case 24: 
    case 32: 
    case 35: 
      if ((this.pressedKeys & 0x4) != 0) {
        this.menuIndex = (this.menuIndex == 0 ? (byte)(this.menuSize - 1) : (byte)(this.menuIndex - 1));
      }
      if ((this.pressedKeys & 0x8) != 0) {
        this.menuIndex = (this.menuIndex < this.menuSize - 1 ? (byte)(this.menuIndex + 1) : 0);
      }
      if (((this.pressedKeys & 0x10) != 0) && (this.frameCounter > 2)) {
        this.phase = 10;
      }
      break;
    case 21: 
    case 29: 
    case 30: 
    case 13: 
    case 15: 
      if ((this.pressedKeys & 0x4) != 0) {
        this.scrollOffset = ((byte)(this.scrollOffset - 1));
      }
      if ((this.pressedKeys & 0x8) != 0) {
        this.scrollOffset = ((byte)(this.scrollOffset + 1));
      }
      if ((this.pressedKeys & 0x10) != 0) {
        this.phase = 10;
      }
      break;
    case 12: 
    case 20: 
      if ((this.pressedKeys & 0x4) != 0) {
        this.rowIndex = (this.rowIndex == 0 ? (byte)(this.gridRows - 1) : (byte)(this.rowIndex - 1));
      }
      if ((this.pressedKeys & 0x8) != 0) {
        this.rowIndex = (this.rowIndex < this.gridRows - 1 ? (byte)(this.rowIndex + 1) : 0);
      }
      if ((this.pressedKeys & 0x1) != 0) {
        this.columnIndex = (this.columnIndex == 0 ? (byte)(this.gridColumns - 1) : (byte)(this.columnIndex - 1));
      }
      if ((this.pressedKeys & 0x2) != 0) {
        this.columnIndex = (this.columnIndex < this.gridColumns - 1 ? (byte)(this.columnIndex + 1) : 0);
      }
      if ((this.pressedKeys & 0x10) != 0) {
        this.phase = 10;
      }
      break;
    case 16: 
      if ((this.pressedKeys & 0x2) != 0)
      {
        // Volume cycles through 0..3. Right is tested first, so it wins when both were pressed.
        if (++this.volume > 3) {
          this.volume = 0;
        }
        this.phase = 10;
        break;
      }
      if ((this.pressedKeys & 0x1) != 0)
      {
        if (--this.volume < 0) {
          this.volume = 3;
        }
        this.phase = 10;
        break;
      }
      if ((this.pressedKeys & 0x10) != 0) {
        this.phase = 20;
      }
      break;
    case 17: 
      if (((this.pressedKeys & 0x1) != 0) || ((this.pressedKeys & 0x2) != 0))
      {
        this.vibrationOn = (!this.vibrationOn);
        this.phase = 10;
      }
      else if ((this.pressedKeys & 0x10) != 0)
      {
        this.phase = 20;
      }
      break;
    case 31: 
      if ((this.pressedKeys & 0x2) != 0) {
        this.currentStage = ((byte)(triangularIndex(this.currentStage) + 1));
      }
      if ((this.pressedKeys & 0x1) != 0) {
        this.currentStage = remapIndex(this.currentStage);
      }
    case 4: 
      if ((this.pressedKeys & 0x4) != 0)
      {
        this.currentStage = ((byte)(this.currentStage - 1));
        if (this.currentStage == 0) {
          this.currentStage = 1;
        }
        this.animTimer = -20;
      }
      if ((this.pressedKeys & 0x8) != 0)
      {
        this.currentStage = ((byte)(this.currentStage + 1));
        this.animTimer = -20;
      }
      if (this.currentStage < 1) {
        this.currentStage = 1;
      } else if (this.currentStage > 49) {
        this.currentStage = 49;
      }
      if ((this.pressedKeys & 0x10) != 0) {
        this.phase = 10;
      }
      break;
    case 6: 
    case 28: 
      // Down excludes left, right and fire in the same input pass, and weaponType also indexes
      // clipSizes, so it must stay in 0..3.
      if ((this.pressedKeys & 0x8) != 0)
      {
        if (this.ammo != this.clipSizes[this.weaponType]) {
          startReload();
        }
      }
      else
      {
        if ((this.pressedKeys & 0x1) != 0) {
          moveCursorLeft();
        }
        if ((this.pressedKeys & 0x2) != 0) {
          moveCursorRight();
        }
        if ((this.pressedKeys & 0x10) != 0) {
          pressFire();
        }
      }
      if ((this.pressedKey == KEY_NUM3) || (this.pressedKey == KEY_STAR)) {
        useEnergyPack();
      }
      if (this.pressedKey == KEY_NUM0) {
        useFullRefill();
      }
      if ((this.pressedKey == KEY_NUM1) || (this.pressedKey == KEY_POUND)) {
        useNuke();
      }
    }
    // Both are cleared only after a full pass; the cheat-key returns leave pressedKeys untouched.
    this.pressedKeys = 0;this.pressedKey = 0;
  }
  
  private void handleRelease()
  {
    if (this.releasedKey == 0) {
      return;
    }
    if (this.screenId == 6)
    {
      try
      {
        this.releasedKey = getGameAction(this.releasedKey);
      }
      catch (Exception e) {}
      if (this.releasedKey == FIRE)
      {
        releaseFire();
        resetAttackState();
      }
    }
    this.releasedKey = 0;
  }
  
  private void drawTextList(Graphics g, int x, int y, int w, int rows, int overlapRows, String[] items, int boxColor, int scrollBarColor, boolean scrollEnabled, int alignment)
  {
    g.setColor(boxColor);
    g.drawRect(x, y, w, rows * 15 + 5);
    int drawn = 0;
    if (items != null)
    {
      if (scrollEnabled)
      {
        fitScroll:
        {
          if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
          } else if (items.length == rows) {
            this.scrollOffset = 0;
          } else if (this.scrollOffset * rows >= items.length) {
            if (overlapRows != 0)
            {
              // step to the first page whose lines reach the end of the list
              this.scrollOffset = 0;
              for (;;)
              {
                int line;
                // Pages start every rows-overlapRows lines, so overlapRows lines repeat between pages.
                // With rows 5 and overlapRows 1, pages start at lines 0, 4, 8.
                for (line = this.scrollOffset * (rows - overlapRows); (line < items.length) && (drawn < rows); line++) {
                  if ((items[line] != null) && ((drawn != 0) || ((!items[line].equals("")) && (!items[line].equals("\n")))) && (line < items.length)) {
                    drawn++;
                  }
                }
                if (line >= items.length) {
                  break fitScroll;
                }
                drawn = 0;
                this.scrollOffset = ((byte)(this.scrollOffset + 1));
              }
            }
            // Fallback: the last page, so 12 items with 5 rows gives offset 2.
            this.scrollOffset = ((byte)((items.length - 1) / rows));
          }
        }
        int shown = 0;
        int line;
        for (line = this.scrollOffset * (rows - overlapRows); (line < items.length) && (shown < rows); line++) {
          if ((items[line] != null) && ((shown != 0) || ((!items[line].equals("")) && (!items[line].equals("\n")))) && (line < items.length))
          {
            if (items[line].startsWith("[alt]")) {
              drawAligned(g, items[line].substring(5), x + 4, y + 4 + shown * 15, this.screenWidth, alignment, 1, 3);
            } else {
              drawAligned(g, items[line], x + 4, y + 4 + shown * 15, this.screenWidth, alignment, 1, 0);
            }
            shown++;
          }
        }
        byte arrows = 0;
        if (this.scrollOffset != 0) {
          arrows = (byte)(arrows | 0x1);
        }
        if (line < items.length) {
          arrows = (byte)(arrows | 0x2);
        }
        if (arrows != 0)
        {
          if (scrollEnabled)
          {
            g.setColor(scrollBarColor);
            g.fillRect(x + (w - 9), y + 2, 9, rows * 15 + 2);
          }
          if (((arrows & 0x1) != 0) && (this.frameCount % 15 != 1)) {
            drawArrow(g, x + w - 9 + 1, y + 3, 0);
          }
          if (((arrows & 0x2) != 0) && (this.frameCount % 15 != 1)) {
            drawArrow(g, x + w - 9 + 1, y + rows * 15 - 2, 1);
          }
        }
      }
      else
      {
        for (int line = 0; (line < items.length) && (drawn < rows); line++) {
          if ((line < items.length) && (items[line] != null))
          {
            if (items[line].startsWith("[alt]")) {
              drawAligned(g, items[line].substring(5), x + 4, y + 4 + drawn * 15, this.screenWidth, alignment, 1, 3);
            } else {
              drawAligned(g, items[line], x + 4, y + 4 + drawn * 15, this.screenWidth, alignment, 1, 0);
            }
            drawn++;
          }
        }
      }
    }
  }
  
  private void drawArrow(Graphics g, int x, int y, int dir)
  {
    g.setColor(16777215);
    int sz = 1;
    int off = 3;
    int i;
    if (dir == 0)
    {
      for (i = 0; i < 4; i++)
      {
        g.fillRect(x + off, y + i, sz, 1);
        sz += 2;
        off--;
      }
    }
    else if (dir == 1)
    {
      for (i = 4; i > 0; i--)
      {
        g.fillRect(x + off, y + i, sz, 1);
        sz += 2;
        off--;
      }
    }
    else if (dir == 2)
    {
      for (i = 0; i < 4; i++)
      {
        g.fillRect(x + i, y + off, 1, sz);
        sz += 2;
        off--;
      }
    }
    else if (dir == 3) {
      for (i = 4; i > 0; i--)
      {
        g.fillRect(x + i, y + off, 1, sz);
        sz += 2;
        off--;
      }
    }
  }
  
  private void drawPulsingRect(Graphics g, int x, int y, int w, int h)
  {
    int[] glow = { 14155776, 14686232, 14692400, 15222856, 15229024, 15759480, 16289936, 16754856, 16289936, 15759480, 15229024, 15222856, 14692400, 14686232, 14155776 };
    this.colorIndex = ((byte)((this.colorIndex + 1) % glow.length));
    if (this.screenId == 33) {
      g.setColor(65280);
    } else {
      g.setColor(glow[this.colorIndex]);
    }
    g.fillRect(x, y, w, h);
  }
  
  private void drawBoard(Graphics g, int x, int y)
  {
    int rows = 1;
    int cell = 0;
    for (int r = 0; r < 7; r++)
    {
      for (int c = 0; c < rows; c++)
      {
        cell++;
        int sx = 0;
        if (cell == this.currentStage)
        {
          sx = 38;
          if (this.frameCount % 4 < 2) {
            g.drawRegion(this.mapImage, sx, 0, 19, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
          }
        }
        else
        {
          sx = this.stageStatus[cell] * 19;
          g.drawRegion(this.mapImage, sx, 0, 19, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
        x += 6;
        y += 6;
      }
      rows += 2;
      // After the first row the cell count totals 1+3+5+...+13 = 49 over seven rows, which is why
      // currentStage is clamped to 1..49; stageStatus is read at indices 1..49, so it needs at least
      // 50 entries.
      x += 6 - (r << 1) * 6;
      y -= rows * 6;
    }
  }
  
  private void drawCard(Graphics g, int stage, String text, int extra, int x, int y, int style, boolean scrollText)
  {
    if (scrollText) {
      this.animTimer += 2;
    }
    g.setColor(0);
    g.fillRect(x, y, 128, 29);
    g.setColor(this.barColors[style]);
    g.fillRect(x, y, 15, 29);
    g.drawRect(x, y, 128, 29);
    if (style == 0) {
      drawIcon(g, 16, x - 4, y + 6);
    }
    if (stage > 36) {
      drawAligned(g, this.labels[25] + " " + (stage - 36), x + 15 + 3, y + 1, 0, 4, 1, style != 0 ? 0 : 3);
    } else {
      drawAligned(g, this.labels[24] + " " + stage, x + 15 + 3, y + 1, 0, 4, 1, style != 0 ? 0 : 3);
    }
    int sw = measureText(text, 1);
    g.setClip(x + 15 + 1, y + 16, 111, 15);
    if ((scrollText) && (this.animTimer > 0) && (sw > 109))
    {
      int d = sw + 24;
      drawAligned(g, text, x + 15 + 3 - this.animTimer % d, y + 16, 0, 4, 1, style != 0 ? 0 : 3);
      drawAligned(g, text, x + 15 + 3 + d - this.animTimer % d, y + 16, 0, 4, 1, style != 0 ? 0 : 3);
    }
    else
    {
      drawAligned(g, text, x + 15 + 3, y + 16, 0, 4, 1, style != 0 ? 0 : 3);
    }
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
  }
  
  private void clearScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
  }
  
  private void drawIcon(Graphics g, int icon, int x, int y)
  {
    g.drawRegion(this.iconsImage, icon % 4 * 24, icon / 4 * 18, 24, 18, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  private void initParticles()
  {
    this.particles = new int[30][11];
  }
  
  private void addParticle(int[] p)
  {
    if (this.particleCount < 30) {
      // particleCount is the next free slot; bursts beyond 30 particles are dropped.
      this.particles[(this.particleCount++)] = p;
    }
  }
  
  private void spawnParticles(int x, int y, int type, int unitType, int extra)
  {
    clearParticles();
    switch (type)
    {
    case 10: 
      int size = randomInt(10) + extra;
      for (int i = 0; i < size; i++)
      {
        int[] p = new int[11];
        p[0] = x;
        p[1] = y;
        p[2] = (rand.nextInt() % this.particleParams[this.weaponType][1]);
        p[3] = (rand.nextInt() % this.particleParams[this.weaponType][1]);
        p[4] = this.particleParams[this.weaponType][2];
        if (this.weaponType == 1) {
          p[5] = (randomInt(10) < 4 ? 2 : 1);
        } else {
          p[5] = (randomInt(10) < 1 ? 2 : 1);
        }
        if (this.redParticles) {
          p[6] = (100 + randomInt(155) << 16 | randomInt(100) << 8 | randomInt(100));
        } else {
          p[6] = (randomInt(100) << 16 | 100 + randomInt(155) << 8 | randomInt(100));
        }
        p[7] = -1;
        p[8] = 0;
        p[9] = this.particleParams[this.weaponType][0];
        p[10] = 1;
        addParticle(p);
      }
      break;
    case 11: 
      for (int i = 0; i < 30; i++)
      {
        int[] p = new int[11];
        p[0] = x;
        p[1] = y;
        p[2] = (rand.nextInt() % 1100);
        p[3] = (rand.nextInt() % 1100);
        p[4] = 85;
        p[5] = (randomInt(10) < 5 ? 2 : 1);
        p[6] = (100 + randomInt(155) << 16 | randomInt(155) << 8 | randomInt(100));
        p[7] = 16777215;
        p[8] = 0;
        p[9] = 19;
        p[10] = 1;
        addParticle(p);
      }
    }
  }
  
  private void updateParticles()
  {
    for (int i = 0; i < 30; i++)
    {
      int[] p = this.particles[i];
      if (p[10] == 1)
      {
        p[0] += p[2] * p[8] / 100;
        p[1] += p[3] * p[8] / 100;
        p[3] = (p[3] + 20) * p[4] / 100;
        p[2] = (p[2] * p[4] / 100);
        p[8]++;
        if (p[8] > p[9]) {
          p[10] = 0;
        }
        p[8]++;
      }
    }
  }
  
  private void clearParticles()
  {
    for (int i = 0; i < 30; i++) {
      this.particles[i][10] = 0;
    }
    this.particleCount = 0;
  }
  
  private void drawParticles(Graphics g)
  {
    for (int i = 0; i < 30; i++)
    {
      int[] p = this.particles[i];
      if (p[10] == 1)
      {
        if (p[7] >= 0)
        {
          if (p[8] == 0) {
            g.setColor(p[6]);
          } else if (p[8] >= p[9]) {
            g.setColor(p[7]);
          } else {
            g.setColor((p[6] >> 16 & 0xFF) - ((p[6] >> 16 & 0xFF) - (p[7] >> 16 & 0xFF)) / p[9] * p[8], (p[6] >> 8 & 0xFF) - ((p[6] >> 8 & 0xFF) - (p[7] >> 8 & 0xFF)) / p[9] * p[8], (p[6] & 0xFF) - ((p[6] & 0xFF) - (p[7] & 0xFF)) / p[9] * p[8]);
          }
        }
        else {
          g.setColor(p[6]);
        }
        g.fillRect(p[0], p[1], p[5], p[5]);
      }
    }
  }
  
  private static int randomInt(int range)
  {
    return Math.abs(rand.nextInt() % range);
  }
  
  public final String[] wrapText(String text, int width, int font)
  {
    if (text == null) {
      return null;
    }
    String[] wrapped = null;
    int totalLines = 0;
    int lineStart = 0;
    int lastWord = 0;
    wrapBuffer = new String[32];
    for (int i = 0; i < text.length(); i++) {
      if ((text.charAt(i) == ' ') || (text.charAt(i) == '\n')) {
        if (text.charAt(i) == '\n')
        {
          if (measureText(text.substring(lineStart, i), font) >= width)
          {
            wrapBuffer[(totalLines++)] = text.substring(lineStart, lastWord);
            lineStart = lastWord + 1;
          }
          wrapBuffer[(totalLines++)] = text.substring(lineStart, i);
          lineStart = i + 1;lastWord = i;
        }
        else if (measureText(text.substring(lineStart, i), font) >= width)
        {
          wrapBuffer[(totalLines++)] = text.substring(lineStart, lastWord);
          lineStart = lastWord + 1;lastWord = i;
        }
        else
        {
          lastWord = i;
        }
      }
    }
    if (measureText(text.substring(lineStart), font) >= width)
    {
      wrapBuffer[(totalLines++)] = text.substring(lineStart, lastWord);
      lineStart = lastWord + 1;
    }
    wrapBuffer[(totalLines++)] = text.substring(lineStart);
    wrapped = new String[totalLines];System.arraycopy(wrapBuffer, 0, wrapped, 0, wrapped.length);
    return wrapped;
  }
  
  public void hideNotify()
  {
    if (this.soundPlayer != null) {
      this.soundPlayer.reset();
    }
    if (this.screenId == 6) {
      setScreen((byte)10);
    } else if (this.screenId == 9) {
      setScreen((byte)7);
    }
  }
  
  public void showNotify() {}
  
  public void onEvent(String event) {}
  
  private void onTick(int t) {}
}
