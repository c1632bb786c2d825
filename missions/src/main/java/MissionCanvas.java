import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class MissionCanvas extends Canvas implements Runnable {

    // reference to the MIDlet
    private MissionsMIDlet midlet;

    static {
        int[] frames = {42, 50, 52, 54, 35};
    }

    public String[] wrappedLines;

    public byte difficulty = 2;

    // screen height and width
    private int screenHeight;
    private int screenWidth;

    // y offset that centres the panel vertically
    private int baseY;

    // panel height
    private int panelHeight;

    // random number source
    private static Random random;

    private int frameCounter2;

    private boolean paused;

    private long frameStartTime;

    private long lastTickTime;

    private long elapsedMillis;

    private long elapsedTime;

    private int frameDelta;

    private boolean soundOn = true;

    private boolean dirty;

    private byte hintLevel;

    private byte startMode;

    private boolean firstWave = true;

    private Image backgroundImage;

    private Image backBuffer;

    // sprite sheets loaded from elz, esz, elh, esh, en and civ
    private Image[] enemyImages;

    // sprite sheets loaded from w1 to w4
    private Image[] unitImages;

    // title image
    private Image buttonImage;

    // title warp image
    private Image animSheet;

    private Image cursorImage;

    private Image mapImage;

    private Image jillImage;

    private Image iconImage;

    private Image badgeImage;

    private Image menuFrameImage;

    private Image explosionImage;

    private Image backgroundImage2;

    // icon sheet
    private Image addImage;

    private byte screenState;

    // sub-state counter during loading
    private byte subState;

    private byte fadeState;

    private byte nextState;

    public int[][] units;

    private int[] layoutOffsets = {16, 16, 60, 60, 72, 0};

    /**
     * Six rows, as in attackTable and animFrames.
     */
    private static final byte[][] spriteBounds = {{25, 2, 39, 38, 35, 14}, {25, 8, 39, 40, 27, 19},
            {67, 30, 82, 56, 26, 41}, {49, 23, 64, 46, 26, 35}, {79, 29, 93, 71, 26, 42}, {28, 15, 55, 62, 26, 36}};
    /**
     * 84 rows of six values each.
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
     * Six groups of frame sequences; the fifth has seven sequences, the others six. Frame numbers
     * run from 0 to 83, and unitTable has exactly 84 rows. Sequences 1 and 3 of the last group are
     * empty, so code picking a frame must check the length before indexing or taking a remainder
     * by it.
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

    private byte cursorRow2;

    private byte cursorCol;

    private boolean autoAdvance;

    private boolean heroRespawn;

    private boolean isDirty;

    private boolean heroPending;

    private byte cursorRange = 15;

    private byte cursorRadius;

    private int actionState;

    private int scrollY;

    private int maxTimer = 3;
    private int aimDirection = -1;
    private int activeUnit = 2;
    private int cursorX;
    private int battleRound;
    private int battleTimer;
    private int openingIndex = 4;
    private int delayFrames = 10;
    private boolean comboActive;
    private int charge;
    private long comboTimer;
    private boolean hasSave;
    private int idleTicks = 0;
    private byte[] fadeSteps = {(byte) 2, (byte) 3, (byte) 4, (byte) 3, (byte) 2, (byte) 1, (byte) 0, (byte) 1,
            (byte) 2};
    private byte openingIndex2 = 0;
    private boolean flashing;

    /**
     * Four rows of twelve. In each row the first six values rise from 0 and the last six run from
     * negative to positive.
     */
    public int[][] terrainData = {{0, 61, 110, 158, 202, 261, -48, -37, -32, -17, -6, 50},
            {0, 45, 88, 131, 178, 238, -63, -42, -37, -14, -4, 59},
            {0, 60, 104, 138, 179, 240, -66, -41, -29, -15, -3, 63},
            {0, 67, 116, 157, 201, 264, -60, -38, -30, -15, -9, 59}};
    public byte[] baseAmmo = {(byte) 8, (byte) 2, (byte) 30, (byte) 12};
    public int[][][] spawnTable = {{{1, -2}, {2, -5}, {3, -9}}, {{0, -2}, {1, -5}, {1, -9}}, {{0, -2}, {0, -3}, {0, -9}},
            {{0, -2}, {-1, -5}, {-1, -9}}, {{0, -2}, {-1, -5}, {-1, -9}}};
    private static final byte[][] attackTable = {{34, 50, 16, 100, 50}, {34, 50, 16, 100, 50}, {20, 34, 16, 100, 50},
            {20, 34, 16, 100, 50}, {6, 12, 3, 25, 10}, {100, 100, 100, 100, 100}};
    private int[][][] unitBars = {{{57, 82, 104, 137, 170}, {58, 59, 64, 61, 57}},
            {{44, 77, 103, 144, 173}, {70, 71, 77, 72, 67}}, {{40, 73, 103, 135, 171}, {71, 72, 78, 72, 70}},
            {{44, 72, 103, 141, 173}, {71, 73, 78, 73, 73}}};
    public int aimFrame;
    private int cursorX2;
    private int choice;
    private int originZ;
    private int actionCount;
    private boolean awaitingResult;
    private byte dirX;
    private byte dirY;
    private byte hintCooldown = 5;
    private int pendingWave;
    public byte actionPoints;
    public byte ammoCount;
    public byte failCount;
    public byte bombs;
    public byte keyFire;
    public byte keyMenu;
    public byte keyBack;
    private int cameraX;
    private byte aiState;
    private byte aiTarget;
    private byte aiMode;
    private boolean bonusCollected;
    private boolean[] clearedStages;
    private byte currentStage;
    private byte attackRange;
    private long cooldownMillis;
    private int flags;
    private int defaultDelay;
    private int activeUnits;
    private byte defense;
    private byte attack;
    private byte movement;
    private byte creditsOwed;
    private byte cursorRow;
    private byte armour;
    private boolean chargeUsed;
    private boolean bossDefeated;

    private byte ammo;

    private boolean eventFlag;
    private int eventCount = 0;

    private int destroyedUnits;
    private int movesDone;
    private static int gameCount;

    /**
     * Packed 0xRRGGBB colours running from 0x00FF00 green to 0xFF0000 red; the last two entries
     * are equal.
     */
    private static final int[] healthColors = {65280, 10551040, 13827840, 16776960, 16765440, 16752640, 16737280, 16711680, 16711680};

    private static final short[][] pointTable = {{-2, 62}, {34, 50}, {74, 38}, {117, 48}, {156, 61}, {-39, 63}, {19, 71}, {50, 55}, {81, 63}, {99, 63}, {-52, 22}, {-16, 6}, {29, 11}, {71, 6}, {111, 18}, {65, 39}, {164, 48}, {70, 35}};
    /**
     * Ten groups of five slots; each slot holds one or two triples of three values.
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
     * Row 0 is an empty array, while every other row holds nine values, so no field may be read
     * from row 0.
     */
    private static final int[][] unitDefs = {new int[0], {0, 1, 0, 8, 3, 30, 500, 0, 4},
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
    private static final byte[] expTable = {0, 0, 0, 1, 2, 0, 0, 1, 2, 4, 0, 0, 1, 9, 2, 17, 4, 0, 0, 1, 2, 2, 8, 8, 4,
            20, 0, 0, 1, 1, 2, 10, 20, 2, 16, 12, 16, 0, 0, 1, 1, 2, 2, 2, 2, 20, 2, 4, 16, 31};
    private static final byte[] levelTable = {0, 0, 1, 1, 2, 3, 4, 9, 8, 7, 5, 6, 10};

    private int budget;
    private byte[] cursorCells = new byte[3];
    private boolean[] cellFlags = new boolean[3];
    private byte[] cellTypes;
    private int flagCount;

    /**
     * Packed 0xRRGGBB colours.
     */
    private int[] bannerColors = new int[]{
            3156032,
            4471941,
            16711680,
            15127912,
    };

    private byte loadProgress;
    private boolean isRetry;
    private static final String[] fontNames = new String[]{
            "title_font", "small", "small_sp",
    };

    public Image[] fontImages;
    public String[] fontChars;
    public Boolean[] flagBoxes;
    public byte[][] byteTables;
    public short[][] glyphOffsets;

    private byte bonusType;
    private byte bonusLevel;
    private boolean bonusActive;
    private byte columnIndex;
    private byte columnCount;
    private byte listIndex;
    private byte listSize;
    private byte layer;
    private int frameCounter = 0;
    private byte flagStep;
    public int[][] menuLayout = {{10, 12, 66, 111, 156}, {38, 85, 68, 43, 68}, {0, 38, 123, 191, 234}};
    public int introFrame = 0;
    public boolean introDirection = true;
    private int animStep;
    private String[] lineBuffer;
    public String[] strings;
    public byte bootMode = 0;
    public String[] helpText;
    public String[] aboutText;
    public String[] playerNames;
    public String[] bootStrings;
    public String[] menuLabels;
    private String[] cityNames;
    private SoundManager soundPlayer;
    private int dialogIndex = 0;
    private int dialogStep = 0;
    private int dialogTimer;
    /**
     * Alpha ramp that peaks at 0xFF in the middle and falls back symmetrically to 0x40.
     */
    private static final short[] flashAlpha = new short[]{0x40, 0xA4, 0xFF, 0xA4, 0x40};
    /**
     * One entry per byte value; crcReady records whether the table has been filled.
     */
    public long[] crcTable = new long[256];
    public boolean crcReady = false;
    private boolean[] flags2 = new boolean[33];
    private int flagIndex = 0;
    private int fogRange;
    private int bonus;
    private boolean autoSpawn = true;
    public int cursorColor;
    private boolean canContinue;
    private boolean drawLabels;
    public int frameDelay;
    public int pauseCount = 0;
    private byte deathFallOffset;
    private boolean needRedraw;
    private byte retreatTicks;
    private short[][] difficultyTable = {{9, 300, 60}, {5, 500, 70}, {9, 750, 50}, {18, 600, 35}};
    private Vector eventQueue;

    private static String[] fontStrings;

    public boolean cheatEnabled = false;

    public MissionCanvas(MissionsMIDlet midlet) {
        this.midlet = midlet;
        // Full-screen mode changes the size that getWidth and getHeight report, and
        // updateScreenSize reads those values.
        setFullScreenMode(true);
        setState((byte) 25);
    }

    public final void updateScreenSize() {
        lineBuffer = new String[2];
        screenHeight = getHeight();
        screenWidth = getWidth();
    }

    /**
     * Each call performs the one loading step selected by subState. Values outside 1 to 8 load
     * nothing. applyBootMode runs after every step that completes, but not after a step that
     * throws.
     */
    private void loadResources() {
        try {
            switch (this.subState) {
                case 1:
                    panelHeight = 180;
                    // Centres the 180-pixel panel: a screenHeight of 208 gives a baseY of 14.
                    // screenHeight must already be set by updateScreenSize, or it is 0 and baseY
                    // becomes -90. Any screen shorter than 180 pixels also gives a negative baseY.
                    baseY = (screenHeight - panelHeight) / 2;
                    units = new int[5][12];
                    clearedStages = new boolean[14];
                    firstWave = false;
                    // random is static, so every pass through this step replaces the generator
                    // shared by all instances.
                    random = new Random();
                    initParticles();
                    break;
                case 2:

                    buttonImage = Image.createImage("/res/title.png");
                    animSheet = Image.createImage("/res/title_warp.png");
                    cursorImage = Image.createImage("/res/tch.png");
                    mapImage = Image.createImage("/res/map.png");
                    jillImage = Image.createImage("/res/jill.png");
                    addImage = Image.createImage("/res/icons.png");
                    menuFrameImage = Image.createImage("/res/bdg.png");
                    explosionImage = Image.createImage("/res/mf.png");
                    break;
                case 3:
                    unitImages = new Image[4];
                    unitImages[0] = Image.createImage("/res/w1.png");
                    unitImages[1] = Image.createImage("/res/w2.png");
                    unitImages[2] = Image.createImage("/res/w3.png");
                    unitImages[3] = Image.createImage("/res/w4.png");

                    break;
                case 4:
                    // Requests garbage collection before the next batch of images is allocated.
                    // Steps 6 and 7 do the same before their allocations.
                    System.gc();

                    // The array is created only here. Step 5 fills its last three slots and
                    // depends on this step having run first. Rerunning this step replaces the
                    // array and drops any sheets already loaded into it.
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
                    this.strings = new String[139];
                    // The array length and the line count passed here are both 139.
                    loadTextLines(this.strings, "all.txt", 5, 139);
                    this.playerNames = new String[52];
                    loadTextLines(this.playerNames, "names.txt", 5, 52);
                    loadTextTables();
                    buildLookupTables();
                    this.cityNames = new String[6];
                    // Indices 121 to 124 must lie within the 139 strings loaded above. Slots 0 and
                    // 1 share one string, and so do slots 2 and 3.
                    this.cityNames[0] = this.strings[121];
                    this.cityNames[1] = this.strings[121];
                    this.cityNames[2] = this.strings[122];
                    this.cityNames[3] = this.strings[122];
                    this.cityNames[4] = this.strings[123];
                    this.cityNames[5] = this.strings[124];
                    break;
                case 7:
                    System.gc();
                    soundPlayer = new SoundManager(this);
                    break;
                case 8:
                    setState((byte) 3);
                    // -1 matches no case, so later calls load nothing until subState is set again.
                    subState = -1;

                    break;
            }
            applyBootMode(bootMode);
            return;
        } catch (Exception e) {
            System.gc();
            subState--; // step back one loading step
            return;
        }

    }

    // clear all entries, then set entry 1
    private void resetFlags() {
        // cellTypes must already hold at least 52 entries. A null or shorter array makes this loop
        // throw.
        for (int i = 0; i < 52; i++) {
            cellTypes[i] = 0;
        }
        cellTypes[1] = 1;
    }

}
