import com.telrivia.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class MissionsGame extends FullCn
        implements Runnable {
    private MissionsMIDlet parent;
    private int screenHeight;
    private int screenWidth;
    private int baseY;
    private int panelHeight;
    /**
     * Static, yet phase 1 of loadStage assigns a new Random each time it runs, so the generator
     * shared by every instance is replaced whenever any instance loads.
     */
    private static Random random;
    private int frameCount;
    private boolean paused;
    private long startTime;
    private long lastTickTime;
    private long lastFrameTime;
    private long sleepTime;
    private int deltaTime;
    public String[] textLines;
    public byte level = 2;
    private boolean active = true;
    private boolean dirty;
    private byte alertTimer;
    private byte cursor;
    private boolean active2 = true;
    private boolean done;
    private Image background;
    private Image backgroundImage;
    private Image[] frames;
    private Image[] icons;
    private Image titleImage;
    private Image buttonImage;
    private Image cursorImage;
    private Image bannerImage;
    private Image bannerImage2;
    private Image logoImage;
    private Image endImage;
    private Image bdgImage;
    private Image frameImage;
    private Image addImage;
    private Image iconsImage;
    private byte screenState;
    private byte phase;
    private byte direction;
    private byte colCount;
    public int[][] grid;
    private int[] viewBounds = {16, 16, 60, 60, 72, 0};
    private static final byte[][] spriteRects = new byte[][]{{19, 2, 28, 28, 35, 11},
            {19, 7, 28, 30, 27, 14},
            {50, 32, 60, 51, 26, 41},
            {37, 24, 47, 41, 26, 33},
            {59, 23, 69, 53, 26, 32},
            {28, 15, 39, 48, 26, 31}};

    private static final short[][] levelData = new short[][]{{16, 11, 30, 78, 30, 0},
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
     * Six groups; group 4 holds seven sequences, the others six. Sequences 1 and 3 of the last
     * group are empty, so taking a position modulo their length throws ArithmeticException and
     * indexing them throws ArrayIndexOutOfBoundsException.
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

    private byte spawnTimer;
    private byte spawnCount;
    private boolean hasActions;
    private boolean alarmActive;
    private boolean autoAdvance;
    private boolean needsRefresh;
    private byte interval = 15;
    private byte focus;
    private int shakePhase;
    private int shakeTimer;
    private int shakeOffset = 3;
    private int selectedIndex = -1;
    private int bonus = 2;
    private int ammo3;
    private int cooldown2;
    private int cursor2;
    private int columns = 4;
    private int cellHeight = 10;
    private boolean alive;
    private int pauseTicks;
    private long chargeTimer;
    private boolean hasActed;
    private int combo = 0;
    /**
     * Climbs from 2 to 4, drops to 0 and returns to 2, so the sequence starts and ends on the same
     * value; every entry is within 0..4.
     */
    private byte[] pathDirs = {2, 3, 4, 3, 2, 1, 0, 1, 2};
    private byte mode = 0;
    private boolean hasBonus;
    private boolean hasShield;
    public int[][] weaponDamage = {{0, 46, 82, 117, 151, 195, -39, -30, -22, -17, -5, 37},
            {0, 34, 66, 98, 133, 178, -41, -31, -24, -12, -5, 43},
            {0, 43, 75, 100, 131, 176, -45, -30, -22, -7, -4, 46},
            {0, 49, 84, 114, 147, 193, -43, -26, -21, -10, -4, 43}};
    public byte[] ammoCosts = {8, 2, 30, 12};
    public int[][][] aimTable = {{{1, -2}, {2, -5}, {3, -9}},
            {{0, -2}, {1, -5}, {1, -9}},
            {{0, -2}, {0, -3}, {0, -9}},
            {{0, -2}, {-1, -5}, {-1, -9}},
            {{0, -2}, {-1, -5}, {-1, -9}}};
    private static final byte[][] damageTable = new byte[][]{{34, 50, 16, 100, 50},
            {34, 50, 16, 100, 50},
            {20, 34, 16, 100, 50},
            {20, 34, 16, 100, 50},
            {6, 12, 3, 25, 10},
            {100, 100, 100, 100, 100}};

    private int[][][] towerStats = new int[][][]{{{40, 58, 78, 98, 123},
            {41, 43, 47, 45, 41}},
            {{37, 59, 79, 105, 124},
                    {49, 49, 53, 50, 47}},
            {{33, 56, 77, 104, 124},
                    {51, 52, 55, 52, 52}},
            {{34, 55, 77, 105, 128},
                    {51, 52, 55, 52, 47}}};

    public int currentFrame;
    private int difficulty;
    private int cursorIndex;
    private int bobTimer;
    private int idleTimer;
    private boolean dragging;
    private byte pendingTicks2;
    private byte buttonState;
    private byte hintCounter = 5;
    private int attackMode;
    public byte ammo2;
    public byte attackBonus;
    public byte defenseBonus;
    public byte hintUsed;
    public byte backupA;
    public byte backupB;
    public byte backupC;
    private int energy;
    private byte fadeLevel;
    private byte doneFlags;
    private byte damageMode;
    private boolean bonusActive;
    private boolean[] solvedFlags;
    private byte currentStage;
    private byte lastLevel;
    private long pauseStart;
    private int abilityFlags;
    private int extraB;
    private int extraC;
    private byte alignX;
    private byte alignY;
    private byte anchorX;
    private byte anchorY;
    private byte bonusLevel;
    private byte fireCooldown;
    private boolean hasTapped;
    private boolean dirty2;
    private byte hint;
    private boolean animating;
    private int hits = 0;
    private int bestScore;
    private int lastScore;
    private static int enemyTotal;
    /**
     * RGB values run from 0x00FF00 through 0xFFFF00 to 0xFF0000; the last two entries are both
     * 0xFF0000.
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
     * Row 0 is empty, so reading any column of waveConfig[0] throws; rows 1..52 each hold nine
     * values.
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

    private static final byte[] costTable = new byte[]{0, 0, 0, 1, 2,
            0, 0, 1, 2, 4,
            0, 0, 1, 9, 2,
            17, 4, 0, 0, 1,
            2, 2, 8, 8, 4,
            20, 0, 0, 1, 1,
            2, 10, 20, 2, 16,
            12, 16, 0, 0, 1,
            1, 2, 2, 2, 2,
            20, 2, 4, 16, 31};

    private static final byte[] order = new byte[]{0, 0, 1, 1, 2,
            3, 4, 9, 8, 7,
            5, 6, 10
    };
    private int pendingAction;
    private byte[] keyStates = new byte[3];
    private boolean[] fresh = new boolean[3];
    private byte[] stageStatus;
    private int animTimer;
    private int[] barColors = {3156032, 4471941, 16711680, 15127912};
    private byte colorIndex;
    private boolean isFocused;
    public byte speed = 1;
    private static final String[] fontNames = new String[]{"title_font", "small", "small_sp"};
    public Image[] fonts;
    public String[] charSets;
    public Boolean[] flags;
    public byte[][] charWidths;
    public short[][] charOffsets;
    private byte menuIndex;
    private byte ammo;
    private boolean menuVisible;
    private byte cellW;
    private byte cellH;
    private byte spawnCount2;
    private byte lastOption;
    private byte selectedOption;
    private int frameCounter = 0;
    private byte scrollStep;
    private int[][] angleTable = {{7, 9, 48, 83, 116}, {28, 62, 50, 32, 48}, {0, 28, 91, 141, 173}};
    public int pendingTicks = 0;
    public boolean soundEnabled = true;
    private int textScroll;
    private String[] hudLabels;
    public String[] labels;
    public byte language = 0;
    public String[] helpLines;
    public String[] aboutLines;
    public String[] playerNames;
    public String[] storyLines;
    public String[] creditLines;
    private String[] shortNames;
    private SoundPlayer soundPlayer;
    private int jitterX = 0;
    private int jitterY = 0;
    private int cooldown3;
    /**
     * Symmetric around index 2, where it peaks at 255; index 0 and index 4 give the same value,
     * 64.
     */
    private static final short[] easingCurve = new short[]{64, 164, 255, 164, 64};
    /**
     * 256 entries, so any value from 0 to 255 is a valid index.
     */
    public long[] crcTable = new long[256];
    public boolean crcTableReady = false;
    private boolean[] cellsDone = new boolean[33];
    private int selectedIndex2 = 0;
    private int targetX;
    private int targetY;
    private int visibleRows = 6;
    private boolean autoRepeat = true;
    public int freeCount;
    private boolean paintPending;
    private boolean creatureHit;
    public int charIndex;
    public int charDelay = 0;
    private byte deathDrop;
    private boolean endingStarted;
    private byte endingTicks;
    private short[][] enemyStats = {{9, 300, 60}, {5, 500, 70}, {9, 750, 50}, {18, 600, 35}};
    private int[][] particles;
    private int particleCount;
    private static String[] cachedStrings;
    /**
     * Equal to the MIDP Canvas key codes KEY_STAR, KEY_NUM2, KEY_NUM4, KEY_NUM6 and KEY_POUND.
     */
    private static final int[] keyCodes = new int[]{42, 50, 52, 54, 35};
    public int totalScore = 0;
    public boolean cheatMode = false;

    /**
     * Only chooses full-screen mode and screen 25; sizes and resources are set up later by
     * initScreen and loadStage.
     */
    public MissionsGame(MissionsMIDlet midlet) {
        parent = midlet;
        // Full-screen mode is requested before anything reads the canvas size, so getWidth in
        // initScreen measures the whole display.
        setFullScreenMode(true);
        setScreen((byte) 25);
    }

    /**
     * Must run before phase 1 of loadStage, which derives baseY from screenHeight.
     */
    public void initScreen() {
        hudLabels = new String[2];
        // Height is fixed at 204 whatever the device reports, while width comes from the canvas.
        screenHeight = 204;
        screenWidth = getWidth();
    }

    // Loads resources one step per call; a failed step is retried on the next call.
    private void loadStage() {
        try {
            // Any phase outside 1..8, including 0 and -1, matches no case; only saveHighScore runs
            // then.
            switch (phase) {
                case 1:
                    panelHeight = 124;
                    // With screenHeight 204 and panelHeight 124, baseY = (204 - 124) / 2 = 40. If
                    // initScreen has not run, screenHeight is 0 and baseY becomes -62.
                    baseY = (screenHeight - panelHeight) / 2;
                    grid = new int[5][12];
                    solvedFlags = new boolean[14];
                    random = new Random();
                    active2 = false;
                    initParticles();
                    break;
                case 2:
                    cursorImage = Image.createImage("/res/tch.png");
                    bannerImage = Image.createImage("/res/map.png");
                    break;
                case 3:
                    iconsImage = Image.createImage("/res/icons.png");
                    frameImage = Image.createImage("/res/mf.png");
                    break;
                case 4:
                    // Both arrays start with every element null; nothing in this method fills
                    // them.
                    icons = new Image[4];
                    frames = new Image[6];
                    break;
                case 5:
                    // The size passed to loadTextTable matches the array length; phase 6 reads
                    // labels[121] to labels[124], so this table must be loaded first.
                    labels = new String[139];
                    loadTextTable(labels, "all.txt", 5, 139);
                    break;
                case 6:
                    playerNames = new String[52];
                    loadTextTable(playerNames, "names.txt", 5, 52);
                    // Runs only after phase 5 has completed, because a failed phase is repeated
                    // before the next one is reached.
                    buildHelpText();
                    buildAboutText();
                    shortNames = new String[6];
                    // Entries 0 and 1 share labels[121], and entries 2 and 3 share labels[122].
                    shortNames[0] = labels[121];
                    shortNames[1] = labels[121];
                    shortNames[2] = labels[122];
                    shortNames[3] = labels[122];
                    shortNames[4] = labels[123];
                    shortNames[5] = labels[124];
                    break;
                case 7:
                    // Collection is requested here, after the text tables were loaded, before the
                    // sound player is created.
                    System.gc();
                    soundPlayer = new SoundPlayer(this);
                    break;
                case 8:
                    setScreen((byte) 3);
                    // Set to -1 rather than 0: advancing by one lands on 0, which no case handles,
                    // so loading does not restart at phase 1.
                    phase = -1;
                    break;
            }
            // Called after every step, including phases that match no case. If it throws, phase is
            // still stepped back, so a case that has just completed runs again.
            saveHighScore(language);
        } catch (Exception e) {
            // Only Exception is caught; an Error such as OutOfMemoryError passes straight out of
            // this method.
            System.gc();
            // Stepping back by one makes the same case run again if phase is advanced by one
            // before the next call.
            phase--;
        }
    }

}
