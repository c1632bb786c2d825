/*
 * Keeps the game's persistent state and loads its data: a 377-byte save buffer mirrored to record
 * store "0", the localized strings read from /all.txt, and resource files looked up by numeric id.
 * loadGame fills the buffer from the store or builds a fresh one, then calls loadLanguages to
 * allocate allText; loadText must run after that to fill it, and assignStrings after loadText to
 * split it into the name and label arrays that getLabel combines. Resource ids pass through
 * resourceFiles and resourceTypes to one of several readers, and the pl_data entry is LZSS-style
 * decompressed after reading. Message text is cut between '#' markers into the ten-entry messages
 * array, updateState runs a small keyed state machine, and static tables at the end hold fixed
 * game data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameData
{
	/**
	 * Canvas that supplies the current language index and receives error logs.
	 */
	private GameCanvas game;
	
	/**
	 * loadGame sets this from its argument, then replaces it with save byte 1 when a save already
	 * exists.
	 */
	public int stage = 0;
	/**
	 * Cleared by readAll and readBytes at each call, and set to true only when a read throws.
	 */
	public boolean readError = false;
	public boolean isInitialized = false;
	/**
	 * Set to 17 by readResource and readTextResource when a read fails; nothing in this class
	 * resets it.
	 */
	public int errorCode = 0;
	/**
	 * Set by resourceExists when opening or measuring the resource throws; a zero-length resource
	 * leaves it false.
	 */
	public boolean resourceError = false;
	public boolean paused = false;
	/**
	 * Set by readResource when a failed name equals one of getFileName's entries 6 to 36; it is
	 * only ever set to true here.
	 */
	public boolean missingFile = false;
	/**
	 * Save image kept as record 1 of store "0". Offsets used here: bytes 0 to 2, big-endian ints
	 * at 4, 8, 12, 222, 226, 329 and 333, ten ints from 289, and item bytes 230 to 288 placed by
	 * findSlot.
	 */
	public byte[] saveBuffer = new byte[377];
	public String[] fileNames;
	/**
	 * Ten text lines filled by loadMessage and loadPageText; valid indexes are 0 to 9.
	 */
	public String[] messages = new String[10];
	public byte[][] roomMap = { { 16, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 40 }, { 3, 1, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3 }, { 37, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 37 }, { 2, 2, 2, 5, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 2 }, { 21, 21, 21, 21, 20, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 21 }, { 7, 7, 7, 7, 7, 8, 22, 10, 10, 10, 22, 22, 22, 22, 22, 7 }, { 23, 23, 23, 23, 23, 23, 22, 23, 23, 23, 24, 24, 24, 24, 24, 23 }, { 35, 35, 35, 35, 35, 35, 35, 34, 35, 35, 35, 35, 35, 35, 35, 35 }, { 33, 33, 33, 33, 33, 33, 33, 34, 35, 33, 33, 33, 33, 33, 33, 33 }, { 9, 9, 9, 9, 9, 9, 9, 32, 32, 33, 9, 9, 9, 9, 9, 9 }, { 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 27, 26, 26, 26, 26, 25 }, { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 30, 29, 29, 29, 27 }, { 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 29, 14, 14, 31 }, { 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 13, 15, 15 }, { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 13, 15, 12 } };
	/**
	 * This array and the five after it stay null until assignStrings builds them from allText.
	 */
	public String[] charNames;
	public String[] tagNames;
	public String[] weaponNames;
	/**
	 * Twenty-four rows of two parts read by getLabel type 0; a row with no second part holds
	 * emptyString there.
	 */
	public String[][] pairLabels;
	public String[] messageText;
	public String[] fullText;
	/**
	 * The 329 strings of one language: loadLanguages allocates the array empty and loadText fills
	 * it from the matching block of /all.txt.
	 */
	public String[] allText;
	/**
	 * The five names at the head of /all.txt, read by loadLanguages.
	 */
	public String[] languages;
	/**
	 * loadText and loadResource take the language index from the canvas, not from this field.
	 */
	public int language = 0;
	/**
	 * Used by assignStrings for label parts that have no text.
	 */
	public String emptyString = "";
	
	
	/**
	 * Prefix and suffix for each resource id; loadResource puts the index between them when it is
	 * not negative.
	 */
	public static String[][] resourceFiles;
	/**
	 * Reader for each resource id, parallel to resourceFiles: 0 and 2 read from the resource root,
	 * 1 from a record store, 3 from the /res/ folder, 4 as UTF-8 text.
	 */
	public static short[] resourceTypes;
	/**
	 * Rows of resource id and record store number, searched by loadResource for type 1.
	 */
	public static short[][] typeSlots;
	public static short[][] unitStats;
	public static short[][] moveData;
	public static byte[][] enemySpawns;
	public static short[][] itemData;
	public static short[][] eventData;
	public static short[] itemCounts;
	public static short[][] stageData;
	public static short[] backgroundTypes;
	public static int[][] enemyInfo;
	public static byte[][] characters;
	public static int[] levelScores;
	public static short[] maxAmmo;
	public static short[] characterInit;
	public static byte[] emptyFlags;
	public static byte[][] attackData;
	public static short[][] characterData;
	public static short[][] spritePositions;
	public static byte[] hitDelays;
	public static byte[] hitScores;
	public static byte[] messageIndex;
	public static byte[] messageLength;
	public static byte[] skillSlots;
	public static byte[] itemLevels;
	
	/**
	 * Decompression window size; positions wrap with a mask of windowSize - 1, so it must stay a
	 * power of two.
	 */
	public int windowSize = 4096;
	/**
	 * Longest copy decompress can produce, a length nibble of 15 plus 3; it also sets where the
	 * first window write lands.
	 */
	public int matchLength = 18;
	/**
	 * Names 37 to 55 of getFileName, 19 entries.
	 */
	public String[] fileList;
	public int[] actionIds;
	/**
	 * List searched by indexOf.
	 */
	public int[] selectedIds;
	public int nextState;
	/**
	 * Current step of updateState: 0, 1, 2, 3 or 90.
	 */
	public int state;
	public int subState;
	public String currentFile;
	public int counter;
	public int menuIndex;
	public int frame;
	public int selection;
	public int timeLeft;
	/**
	 * Steps left in updateState state 90.
	 */
	public int delay;
	/**
	 * This field and the next two are held between calls and released by closeStreams.
	 */
	public ByteArrayOutputStream buffer = null;
	public InputStream inputStream = null;
	public HttpConnection connection = null;
	public byte[] tempData;
	public byte[] loadedData;
	/** mi_name.mis of the current language while the replay screen shows it. */
	public byte[] slotResource;
	
	/**
	 * Only fills the name and id tables; no save or text is loaded until loadGame runs.
	 */
	public GameData(GameCanvas game)
	{
		this.fileList = new String[] { "Font.png", "mi_chui.mis", "mi_clear.mis", "mi_name.mis", "mi_story.mis", "mis_map.mbac", "Mission.mis", "tex_pl0.jar", "plt_pl0.plt", "plt_pl1.plt", "plt_pl2.plt", "plt_pl3.plt", "plt_pl4.plt", "plt_pl5.plt", "plt_pl6.plt", "se_dead_0.jar", "se_dmg_0.jar", "sta_pl0.jar", "Title.png" };
		this.actionIds = new int[] { -1, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 35, 35, 35, 35, 35, 35, 35, 36, 36, 36, 36, 36, 36, 36, 37, 37, 37, 37, 37, 37, 40, 41, 45, 46, 47, 39 };
		this.selectedIds = new int[] { 0, 1, 2, 3, 4, 35, 36, 37, 40, 41, 45, 46, 47, 39 };
		this.game = game;
	}
	
	/**
	 * Loads record 0 into saveBuffer or, when there is none, builds a default save and stores it
	 * at once. A fresh save is all zeros except byte 2 = 1, the id at offset 4, -1 ints at 8 and
	 * 12, and -1 (empty) item bytes 230 to 288. With an existing save the id is written only into
	 * memory and reaches the store on the next saveAll. It ends with loadLanguages, so loadText
	 * must be called after this.
	 */
	public void loadGame(int stage, int id)
	{
		this.stage = stage;
		byte[] loaded = readRecord(0);
		int i;
		if (loaded == null)
		{
			for (i = 0; i < 377; ++i)
			{
				saveBuffer[i] = 0;
			}
			saveBuffer[2] = 1;
			writeInt(4, id);
			writeInt(12, -1);
			writeInt(8, -1);
			for (i = 230; i < 289; ++i)
			{
				saveBuffer[i] = -1;
			}
			saveAll();
		}
		else
		{
			// Copies the record over the buffer; bytes past a shorter record keep their earlier
			// values, and the record must not be longer than 377 bytes.
			for (i = 0; i < loaded.length; ++i)
			{
				saveBuffer[i] = loaded[i];
			}
			writeInt(4, id);
			// The stored stage replaces the argument given to this method.
			this.stage = saveBuffer[1];
		}
		loadLanguages();
	}
	
	/**
	 * Splits allText into the named arrays by fixed index, so loadText must have filled allText
	 * first or every entry is null. Some entries share a string: pairLabels rows 12, 13 and 17 all
	 * take allText[47] as second part, rows 21 and 22 share allText[58], messageText 48 and 49
	 * repeat 67 and 68, and fullText 40, 41 and 45 repeat 155.
	 */
	public void assignStrings()
	{
		charNames = new String[8];
		charNames[0] = allText[1];
		charNames[1] = allText[2];
		charNames[2] = allText[3];
		charNames[3] = allText[4];
		charNames[4] = allText[5];
		charNames[5] = allText[6];
		charNames[6] = allText[7];
		charNames[7] = allText[8];
		tagNames = new String[13];
		tagNames[0] = allText[9];
		tagNames[1] = allText[10];
		tagNames[2] = allText[11];
		tagNames[3] = allText[12];
		tagNames[4] = allText[13];
		tagNames[5] = allText[14];
		tagNames[6] = allText[15];
		tagNames[7] = allText[16];
		tagNames[8] = allText[17];
		tagNames[9] = allText[18];
		tagNames[10] = allText[19];
		tagNames[11] = allText[20];
		tagNames[12] = allText[21];
		weaponNames = new String[7];
		weaponNames[0] = allText[22];
		weaponNames[1] = allText[23];
		weaponNames[2] = allText[24];
		weaponNames[3] = allText[25];
		weaponNames[4] = allText[26];
		weaponNames[5] = allText[27];
		weaponNames[6] = allText[28];
		pairLabels = new String[24][2];
		pairLabels[0][0] = allText[29];
		pairLabels[0][1] = emptyString;
		pairLabels[1][0] = allText[30];
		pairLabels[1][1] = emptyString;
		pairLabels[2][0] = allText[31];
		pairLabels[2][1] = allText[32];
		pairLabels[3][0] = allText[33];
		pairLabels[3][1] = allText[34];
		pairLabels[4][0] = allText[35];
		pairLabels[4][1] = emptyString;
		pairLabels[5][0] = allText[36];
		pairLabels[5][1] = emptyString;
		pairLabels[6][0] = allText[37];
		pairLabels[6][1] = emptyString;
		pairLabels[7][0] = allText[38];
		pairLabels[7][1] = emptyString;
		pairLabels[8][0] = allText[39];
		pairLabels[8][1] = allText[40];
		pairLabels[9][0] = allText[41];
		pairLabels[9][1] = allText[42];
		pairLabels[10][0] = allText[43];
		pairLabels[10][1] = allText[44];
		pairLabels[11][0] = allText[45];
		pairLabels[11][1] = emptyString;
		pairLabels[12][0] = allText[46];
		pairLabels[12][1] = allText[47];
		pairLabels[13][0] = allText[48];
		pairLabels[13][1] = allText[47];
		pairLabels[14][0] = allText[49];
		pairLabels[14][1] = allText[50];
		pairLabels[15][0] = allText[51];
		pairLabels[15][1] = emptyString;
		pairLabels[16][0] = allText[52];
		pairLabels[16][1] = allText[32];
		pairLabels[17][0] = allText[53];
		pairLabels[17][1] = allText[47];
		pairLabels[18][0] = allText[54];
		pairLabels[18][1] = emptyString;
		pairLabels[19][0] = allText[55];
		pairLabels[19][1] = allText[56];
		pairLabels[20][0] = allText[57];
		pairLabels[20][1] = emptyString;
		pairLabels[21][0] = allText[58];
		pairLabels[21][1] = allText[59];
		pairLabels[22][0] = allText[58];
		pairLabels[22][1] = allText[34];
		pairLabels[23][0] = allText[60];
		pairLabels[23][1] = allText[61];
		messageText = new String[53];
		messageText[0] = allText[62];
		messageText[1] = allText[63];
		messageText[2] = allText[64];
		messageText[3] = allText[65];
		messageText[4] = allText[66];
		messageText[5] = allText[67];
		messageText[6] = allText[68];
		messageText[7] = allText[69];
		messageText[8] = allText[70];
		messageText[9] = allText[71];
		messageText[10] = allText[72];
		messageText[11] = allText[73];
		messageText[12] = allText[74];
		messageText[13] = allText[75];
		messageText[14] = allText[76];
		messageText[15] = allText[77];
		messageText[16] = allText[78];
		messageText[17] = allText[79];
		messageText[18] = allText[80];
		messageText[19] = allText[81];
		messageText[20] = allText[82];
		messageText[21] = allText[83];
		messageText[22] = allText[84];
		messageText[23] = allText[85];
		messageText[24] = allText[86];
		messageText[25] = allText[87];
		messageText[26] = allText[88];
		messageText[27] = allText[89];
		messageText[28] = allText[90];
		messageText[29] = allText[91];
		messageText[30] = allText[92];
		messageText[31] = allText[93];
		messageText[32] = allText[94];
		messageText[33] = allText[95];
		messageText[34] = allText[96];
		messageText[35] = allText[97];
		messageText[36] = allText[98];
		messageText[37] = allText[99];
		messageText[38] = allText[100];
		messageText[39] = allText[101];
		messageText[40] = allText[102];
		messageText[41] = allText[103];
		messageText[42] = allText[104];
		messageText[43] = allText[105];
		messageText[44] = allText[106];
		messageText[45] = allText[107];
		messageText[46] = allText[108];
		messageText[47] = allText[109];
		messageText[48] = allText[67];
		messageText[49] = allText[68];
		messageText[50] = allText[110];
		messageText[51] = allText[111];
		messageText[52] = allText[112];
		fullText = new String[52];
		fullText[0] = allText[115];
		fullText[1] = allText[116];
		fullText[2] = allText[117];
		fullText[3] = allText[118];
		fullText[4] = allText[119];
		fullText[5] = allText[120];
		fullText[6] = allText[121];
		fullText[7] = allText[122];
		fullText[8] = allText[123];
		fullText[9] = allText[124];
		fullText[10] = allText[125];
		fullText[11] = allText[126];
		fullText[12] = allText[127];
		fullText[13] = allText[128];
		fullText[14] = allText[129];
		fullText[15] = allText[130];
		fullText[16] = allText[131];
		fullText[17] = allText[132];
		fullText[18] = allText[133];
		fullText[19] = allText[134];
		fullText[20] = allText[135];
		fullText[21] = allText[136];
		fullText[22] = allText[137];
		fullText[23] = allText[138];
		fullText[24] = allText[139];
		fullText[25] = allText[140];
		fullText[26] = allText[141];
		fullText[27] = allText[142];
		fullText[28] = allText[143];
		fullText[29] = allText[144];
		fullText[30] = allText[145];
		fullText[31] = allText[146];
		fullText[32] = allText[147];
		fullText[33] = allText[148];
		fullText[34] = allText[149];
		fullText[35] = allText[150];
		fullText[36] = allText[151];
		fullText[37] = allText[152];
		fullText[38] = allText[153];
		fullText[39] = allText[154];
		fullText[40] = allText[155];
		fullText[41] = allText[155];
		fullText[42] = emptyString;
		fullText[43] = emptyString;
		fullText[44] = emptyString;
		fullText[45] = allText[155];
		fullText[46] = allText[156];
		fullText[47] = allText[157];
		fullText[48] = emptyString;
		fullText[49] = emptyString;
		// The last two entries take allText 113 and 114, which lie before the block 115 to 157
		// used above.
		fullText[50] = allText[113];
		fullText[51] = allText[114];
	}
	
	/**
	 * Reads the strings of the canvas language from /all.txt, laid out as five language names
	 * followed by one block of 329 strings per language. The first loop skips the names and the
	 * second the earlier blocks: for language 2 that is 5 + 658 strings before 329 are kept. An
	 * error is logged, and entries read before it stay filled.
	 */
	public final void loadText()
	{
		DataInputStream ds = null;
		try
		{
			ds = new DataInputStream(this.getClass().getResourceAsStream("/all.txt"));
			for (int i = 0; i < 5; ++i)
			{
				ds.readUTF();
			}
			for (int i = 0; i < 329 * this.game.language; ++i)
			{
				ds.readUTF();
			}
			for (int i = 0; i < 329; ++i)
			{
				allText[i] = ds.readUTF();
			}
		}
		catch (Throwable e)
		{
			this.game.logError("loadText " + e);
		}
		finally
		{
			if (ds != null)
			{
				try
				{
					ds.close();
				}
				catch (Exception e)
				{
					this.game.logError("loadText " + e);
				}
			}
		}
	}
	
	/**
	 * Replaces allText with a new array of 329 nulls, then reads the five language names from the
	 * head of /all.txt. Because it discards allText, calling it after loadText undoes that load.
	 */
	public final void loadLanguages()
	{
		DataInputStream ds = null;
		this.languages = new String[5];
		allText = new String[329];
		try
		{
			ds = new DataInputStream(this.getClass().getResourceAsStream("/all.txt"));
			for (int i = 0; i < 5; ++i)
			{
				this.languages[i] = ds.readUTF();
			}
		}
		catch (Throwable e)
		{
			this.game.logError("loadLanguages " + e);
		}
		finally
		{
			if (ds != null)
			{
				try
				{
					ds.close();
				}
				catch (Exception e)
				{
					this.game.logError("loadLanguages " + e);
				}
			}
		}
	}
	
	/**
	 * Deletes store "0" and writes saveBuffer as its only record. After the delete writeRecord
	 * finds the store empty and uses addRecord, so the record comes back as number 1, the one
	 * readRecord reads.
	 */
	public void saveAll()
	{
		writeRecord(0, null);
		writeRecord(0, saveBuffer);
	}
	
	/**
	 * Zeroes the ten ints from offset 289 (bytes 289 to 328) and the int at 329; only memory
	 * changes until saveAll runs.
	 */
	public void clearItems()
	{
		for (int i = 0; i < 10; ++i)
		{
			writeInt(289 + i * 4, 0);
		}
		writeInt(329, 0);
	}
	
	/**
	 * Resets the save in memory for a new game and sets byte 0 to 1. It clears bytes 103 to 221
	 * and the ints at 222, 226, 289 to 328, 329 and 333, empties bytes 239 to 271, then sets byte
	 * 104 and places items 50 and 51. Bytes 230 to 238 and 274 to 288 keep their values;
	 * restartGame resets those too. Nothing is written to the store.
	 */
	public void newGame()
	{
		int i;
		for (i = 103; i < 222; ++i)
		{
			saveBuffer[i] = 0;
		}
		writeInt(333, 0);
		for (i = 239; i < 254; ++i)
		{
			saveBuffer[i] = -1;
		}
		for (i = 254; i < 272; ++i)
		{
			saveBuffer[i] = -1;
		}
		for (i = 0; i < 10; ++i)
		{
			writeInt(289 + i * 4, 0);
		}
		writeInt(329, 0);
		writeInt(222, 0);
		writeInt(226, 0);
		saveBuffer[0] = 1;
		// Byte 104 lies inside the range cleared above, so it must be set after that loop.
		saveBuffer[104] = 1;
		// Items 50 and 51 have fixed bytes 272 and 273, so these two calls always succeed.
		setItem(50);
		setItem(51);
	}
	
	/**
	 * Works like newGame, except that byte 0 becomes 0 and every item byte from 230 to 288 is
	 * emptied before items 50 and 51 are placed back.
	 */
	public void restartGame()
	{
		int i;
		for (i = 103; i < 222; ++i)
		{
			saveBuffer[i] = 0;
		}
		writeInt(333, 0);
		for (i = 230; i < 289; ++i)
		{
			saveBuffer[i] = -1;
		}
		for (i = 0; i < 10; ++i)
		{
			writeInt(289 + i * 4, 0);
		}
		writeInt(329, 0);
		writeInt(222, 0);
		writeInt(226, 0);
		saveBuffer[0] = 0;
		saveBuffer[104] = 1;
		setItem(50);
		setItem(51);
	}
	
	/**
	 * Builds a file name from resourceFiles and hands it to the reader chosen by resourceTypes. Id
	 * 0 with index 3 gives tex_pl3.jar; a negative index gives tex_pl.jar. The result is null for
	 * a type with no case, for a type 1 id absent from typeSlots, or when the reader fails.
	 */
	public byte[] loadResource(int id, int index)
	{
		String resName = null;
		byte[] data = null;
		short type;
		int i;
		// Ids 39 to 42 are swapped for the entry of the canvas language: language 1 adds 16, so 39
		// (mi_name.mis) becomes 55 (fr_name.mis); languages 2, 3 and 4 turn 39 into 59, 63 and 67.
		// Language 0 keeps the id.
		if (id >= 39 && id <= 42)
		{
			if (this.game.language == 1)
			{
				id += 16;
			}
			if (this.game.language == 2)
			{
				id += 20;
			}
			if (this.game.language == 3)
			{
				id += 24;
			}
			if (this.game.language == 4)
			{
				id += 28;
			}
		}
		if (index >= 0)
		{
			resName = "" + resourceFiles[id][0] + index + resourceFiles[id][1];
		}
		else
		{
			resName = "" + resourceFiles[id][0] + resourceFiles[id][1];
		}
		// The type is looked up after the shift, so shifted ids use their own type 4 and go
		// through readTextResource.
		type = resourceTypes[id];
		switch (type)
		{
			case 0:
			{
				// readResource receives the id in its type argument and decompresses only id 33.
				return this.readResource(resName, id);
			}
			case 1:
			{
				// Finds the row whose first value is the id; an index above 0 is added to the
				// store number, while 0 or a negative index uses the row's number as it is.
				for (i = 0; i < 4; ++i)
				{
					if (typeSlots[i][0] == id)
					{
						if (index > 0)
						{
							return this.readRecord(typeSlots[i][1] + index);
						}
						return this.readRecord(typeSlots[i][1]);
					}
				}
				break;
			}
			case 2:
			{
				return this.readResource(resName, id);
			}
			case 3:
			{
				return this.readJarResource(resName, id);
			}
			case 4:
			{
				return this.readTextResource(resName, id);
			}
		}
		return data;
	}
	
	/**
	 * Returns null, after logging, when the DataTable constructor throws.
	 */
	public DataTable createTable(String resName)
	{
		try
		{
			return new DataTable(resName);
		}
		catch (Exception e)
		{
			this.game.logError("GetAction: " + e);
			return null;
		}
	}
	
	/**
	 * Gives the saveBuffer offset that holds or would hold an item, or -1. The id is cast to a
	 * byte, so 200 becomes -56 and is refused, and 48 and 49 stand for 5 and 6. Items 5, 6 and 7
	 * share bytes 239 to 253: the result is the first empty (-1) byte, or -1 when the item already
	 * fills its limit of 5, 8 or 2 bytes or no byte is empty. Other accepted ids have fixed bytes,
	 * such as 277 for item 3 and 287 for item 46; ids with no branch, such as 42 or 60, give -1.
	 */
	public int findSlot(int itemId)
	{
		byte item = (byte) itemId;
		int slot = -1;
		if (item < 0)
		{
			return slot;
		}
		if (item == 48)
		{
			item = 5;
		}
		else if (item == 49)
		{
			item = 6;
		}
		int count;
		int i;
		if (item == 5 || item == 6 || item == 7)
		{
			count = 0;
			for (i = 0; i < 15; ++i)
			{
				if (this.saveBuffer[239 + i] == item)
				{
					++count;
				}
				// The limit is tested after each count update, so the scan stops as soon as it is
				// reached: with two 7s held, a third request gives -1.
				if ((item != 5 || count < 5) && (item != 6 || count < 8) && (item != 7 || count < 2))
				{
					continue;
				}
				return -1;
			}
			for (i = 0; i < 15; ++i)
			{
				if (this.saveBuffer[239 + i] == -1)
				{
					return 239 + i;
				}
			}
		}
		else if (item >= 0 && item <= 4)
		{
			// Items 0 to 4 follow the two bytes for items 50 and 51, giving 274 to 278.
			slot = 272 + (2 + item);
		}
		else if (item == 50)
		{
			slot = 272;
		}
		else if (item == 51)
		{
			slot = 273;
		}
		else if (item >= 8 && item <= 16)
		{
			slot = 230 + (item - 8);
		}
		else if (item >= 17 && item <= 34)
		{
			slot = 254 + (item - 17);
		}
		else if (item >= 35 && item <= 41)
		{
			slot = 279 + (item - 35);
		}
		else if (item >= 45 && item <= 47)
		{
			slot = 279 + (item - 45 + 7);
		}
		return slot;
	}
	
	/**
	 * Writes the item id into the byte chosen by findSlot and reports whether one was found. Ids
	 * 42 to 44 are refused. For fixed-byte items a repeated call rewrites the same byte; for 5, 6
	 * and 7 each call takes another shared byte, up to findSlot's limits.
	 */
	public boolean setItem(int itemId)
	{
		byte item = (byte) itemId;
		if (item < 0)
		{
			return false;
		}
		if (item == 48)
		{
			item = 5;
		}
		else if (item == 49)
		{
			item = 6;
		}
		else if (item == 42 || item == 43 || item == 44)
		{
			return false;
		}
		int pos = this.findSlot(item);
		if (pos >= 0)
		{
			this.saveBuffer[pos] = item;
			return true;
		}
		return false;
	}
	
	/**
	 * True when the item's byte holds its id. For 5, 6 and 7 the shared bytes 239 to 253 are
	 * scanned first; if none matches, findSlot returns an empty byte holding -1, or -1 itself, so
	 * the final test is false.
	 */
	public boolean hasItem(int itemId)
	{
		byte item = (byte) itemId;
		if (item < 0)
		{
			return false;
		}
		int i;
		if (item == 5 || item == 6 || item == 7)
		{
			for (i = 0; i < 15; ++i)
			{
				if (this.saveBuffer[239 + i] == item)
				{
					return true;
				}
			}
		}
		int pos = this.findSlot(item);
		return pos >= 0 && this.saveBuffer[pos] == item;
	}
	
	/**
	 * Stores value big-endian in the four bytes from pos: -1 becomes FF FF FF FF and 258 becomes
	 * 00 00 01 02. pos must be at most 373 to stay inside saveBuffer.
	 */
	public void writeInt(int pos, int value)
	{
		this.saveBuffer[pos + 0] = (byte) (value >> 24 & 0xFF);
		this.saveBuffer[pos + 1] = (byte) (value >> 16 & 0xFF);
		this.saveBuffer[pos + 2] = (byte) (value >> 8 & 0xFF);
		this.saveBuffer[pos + 3] = (byte) (value & 0xFF);
	}
	
	/**
	 * Reverse of writeInt. Bytes are masked so the sign is not extended, and FF FF FF FF reads
	 * back as -1.
	 */
	public int readInt(int pos)
	{
		return (this.saveBuffer[0 + pos] & 0xFF) << 24 | (this.saveBuffer[1 + pos] & 0xFF) << 16 | (this.saveBuffer[2 + pos] & 0xFF) << 8 | (this.saveBuffer[3 + pos] & 0xFF);
	}
	
	/**
	 * Decodes the bytes with Image.createImage; a decode error or null data is logged and gives
	 * null.
	 */
	public Image createImage(byte[] data)
	{
		Image image = null;
		try
		{
			image = Image.createImage(data, 0, data.length);
		}
		catch (Exception e)
		{
			this.game.logError("GetImage Exception: " + e);
		}
		return image;
	}
	
	/**
	 * Copies the whole stream into a new array in 256-byte chunks. readError is cleared first, so
	 * a null stream returns null with the flag false, while a read exception sets it and returns
	 * null. The input stream is left for the caller to close.
	 */
	public byte[] readAll(InputStream in)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		this.readError = false;
		if (in == null)
		{
			return null;
		}
		try
		{
			byte[] buffer = new byte[256];
			int len;
			// A short read writes only the bytes it got; -1 marks the end of the stream.
			while ((len = in.read(buffer, 0, buffer.length)) != -1)
			{
				baos.write(buffer, 0, len);
			}
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			this.readError = true;
			return null;
		}
		finally
		{
			try
			{
				if (baos != null)
				{
					baos.close();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Same steps as readAll; readResource uses this one.
	 */
	public byte[] readBytes(InputStream in)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		this.readError = false;
		if (in == null)
		{
			return null;
		}
		try
		{
			byte[] buffer = new byte[256];
			int len;
			while ((len = in.read(buffer, 0, buffer.length)) != -1)
			{
				baos.write(buffer, 0, len);
			}
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			this.readError = true;
			return null;
		}
		finally
		{
			try
			{
				if (baos != null)
				{
					baos.close();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Reads the saved language index from record 1 of store "lg", which saveLanguage writes as a
	 * big-endian int. Opening with create set means a first run makes an empty store and returns
	 * 0; any error also returns 0.
	 */
	public int readLanguage()
	{
		RecordStore rs = null;
		int result = 0;
		try
		{
			rs = RecordStore.openRecordStore("lg", true);
			if (rs.getNumRecords() != 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				result = in.readInt();
				in.close();
			}
		}
		catch (Exception e)
		{
			this.game.logError("readLanguage: " + e);
			return 0;
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception e)
			{
				this.game.logError("readLanguage: " + e);
			}
		}
		return result;
	}
	
	/**
	 * Deletes store "lg" and recreates it with one record holding language, so addRecord numbers
	 * it 1, the record readLanguage reads. On a first run the delete finds no store; that
	 * exception is only logged and the write goes on.
	 */
	public void saveLanguage(int language)
	{
		RecordStore rs = null;
		try
		{
			RecordStore.deleteRecordStore("lg");
		}
		catch (Exception e)
		{
			this.game.logError("deleteRecordStore: " + e);
		}
		try
		{
			try
			{
				rs = RecordStore.openRecordStore("lg", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				new DataOutputStream(baos).writeInt(language);
				byte[] bs = baos.toByteArray();
				rs.addRecord(bs, 0, bs.length);
			}
			finally
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
		}
		catch (Exception e)
		{
			this.game.logError("saveLanguage: " + e);
		}
	}
	
	/**
	 * Writes data as record 1 of the store named by num in decimal, adding it to an empty store or
	 * overwriting record 1. Null data deletes the store when it has records. Returns true on
	 * success, or false after printing the stack trace of any exception.
	 */
	public boolean writeRecord(int num, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("" + num, true);
			if (data != null)
			{
				if (rs.getNumRecords() == 0)
				{
					rs.addRecord(data, 0, data.length);
				}
				else
				{
					rs.setRecord(1, data, 0, data.length);
				}
			}
			else
			{
				if (rs.getNumRecords() != 0)
				{
					// A record store must be closed before it can be deleted, so it is closed
					// here; the later close in finally then throws on the closed store, and that
					// exception is ignored.
					rs.closeRecordStore();
					RecordStore.deleteRecordStore("" + num);
				}
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Returns record 1 of the store named by id in decimal. The store is opened without create, so
	 * a store that does not exist throws and gives null, as does any read failure.
	 */
	public byte[] readRecord(int id)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("" + id, false);
			return rs.getRecord(1);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Reads name from the /res/ folder of the application's resources.
	 */
	public byte[] readJarResource(String name, int index)
	{
		byte[] data = null;
		InputStream is = null;
		try
		{
			is = this.getClass().getResourceAsStream("/res/" + name);
			// A resource that is not found gives a null stream, so this call throws and the method
			// logs and returns null.
			is.available();
			data = this.readAll(is);
			if (is != null)
			{
				is.close();
				is = null;
			}
			return data;
		}
		catch (Exception e)
		{
			this.game.logError("ReadRecord_Jar: Exception " + e);
			return null;
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public boolean isEnabled()
	{
		return false;
	}
	
	public void release()
	{
	}
	
	/**
	 * updateState state 3 calls this between two resourceExists checks; its body is empty here.
	 */
	public void onMessage(String name)
	{
	}
	
	/**
	 * Lists in fileNames the data files that runOptions copies to another stage: every name that
	 * getFileName gives.
	 */
	public void listFileNames()
	{
		fileNames = new String[56];
		for (int i = 0; i < 56; ++i)
		{
			fileNames[i] = getFileName(i);
		}
	}
	
	public boolean tryWrite(String name, byte[] data)
	{
		return false;
	}
	
	/**
	 * Reads name from the root of the application's resources; the type argument carries the
	 * resource id, and id 33 is decompressed after reading. On any failure, including a resource
	 * not found, whose null stream makes close throw, errorCode becomes 17, missingFile is set
	 * when name equals one of getFileName's entries 6 to 36, and null is returned.
	 */
	public byte[] readResource(String name, int type)
	{
		Connection con = null;
		InputStream is = null;
		try
		{
			is = this.getClass().getResourceAsStream("/" + name);
			byte[] data = null;
			if (type != 33)
			{
				data = this.readBytes(is);
				is.close();
				return data;
			}
			data = this.readBytes(is);
			is.close();
			// The whole read buffer is compressed data, so its length is the input length; a null
			// from decompress is returned as it is.
			return this.decompress(data, data.length);
		}
		catch (Exception e)
		{
			for (int i = 6; i < 37; ++i)
			{
				if (name.equals(this.getFileName(i)))
				{
					this.missingFile = true;
				}
			}
			this.errorCode = 17;
			return null;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
					is = null;
				}
				catch (Exception ex)
				{
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
					con = null;
				}
				catch (Exception ex)
				{
				}
			}
		}
	}
	
	/**
	 * Reads name as UTF-8 text and returns it as UTF-8 bytes. A resource that is not found ends in
	 * an exception, which is logged, sets errorCode to 17 and gives null.
	 */
	public byte[] readTextResource(String name, int type)
	{
		byte[] data = null;
		InputStream is = null;
		InputStreamReader isr = null;
		try
		{
			is = this.getClass().getResourceAsStream("/" + name);
			isr = new InputStreamReader(is, "UTF-8");
			StringBuffer sb = new StringBuffer();
			int len = 0;
			char[] tmp = new char[256];
			while ((len = isr.read(tmp, 0, tmp.length)) != -1)
			{
				sb.append(tmp, 0, len);
			}
			// Encoded as UTF-8 again, as loadMessage and loadPageText decode it.
			data = sb.toString().getBytes("UTF-8");
			is.close();
			return data;
		}
		catch (Exception e)
		{
			this.game.logError("Get_FolderFileUTF " + e);
			this.errorCode = 17;
			return null;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
					is = null;
				}
				catch (Exception ex)
				{
				}
			}
		}
	}
	
	/**
	 * Parses comma-ended integers from text decoded with the platform encoding. The first pass
	 * counts commas up to the first '*'; the second reads that many fields, keeping only digits
	 * and '-', so spaces and line breaks drop out. "1, -2,3,*" gives [1, -2, 3]; text after the
	 * last comma is not read, so "1,2,3" gives [1, 2]. A field with no digits makes parseInt
	 * throw, which is logged and gives null.
	 */
	public int[] parseCsvInts(byte[] data)
	{
		int[] nums = null;
		int pos = 0;
		if (data == null)
		{
			return null;
		}
		try
		{
			int count = 0;
			String tmp = new String(data);
			String str = "";
			for (int i = 0; i < tmp.length(); ++i)
			{
				if (tmp.charAt(i) == ',')
				{
					++count;
				}
				else if (tmp.charAt(i) == '*')
				{
					break;
				}
			}
			// Text with no comma before '*' gives an empty array.
			nums = new int[count];
			for (int i = 0; i < count; ++i)
			{
				str = "";
				while (pos < tmp.length())
				{
					char c = tmp.charAt(pos);
					if (c == ',')
					{
						++pos;
						break;
					}
					if ((c >= '0' && c <= '9') || c == '-')
					{
						str += c;
					}
					++pos;
				}
				// The comma ending each field is consumed, so the next field starts after it.
				nums[i] = Integer.parseInt(str);
			}
			return nums;
		}
		catch (Exception e)
		{
			this.game.logError("ReadCsv: " + e);
		}
		return null;
	}
	
	/**
	 * Returns the integers of line lineNum, counted from 0, in a fixed array of 119 whose unused
	 * entries stay 0. The line's first field gives how many fields to read, and that count is
	 * stored as entry 0. "3,10,20,\n" gives 3, 10, 20; a field ended by the newline instead of a
	 * comma is not stored, so "3,10,20\n" leaves entry 2 at 0. A line past the end of the text or
	 * an empty field ends in an exception and gives null.
	 */
	public int[] parseLineValues(byte[] data, int lineNum)
	{
		int numLines = 0;
		int count = 0;
		int pos = 0;
		int[] nums = new int[119];
		boolean eol = false;
		if (data == null)
		{
			return null;
		}
		try
		{
			String str = new String(data);
			String currentStr = "";
			int i = 0;
			for (i = 0; i < str.length(); ++i)
			{
				if (str.charAt(i) == '\n')
				{
					++i;
					++numLines;
				}
				if (numLines == lineNum)
				{
					break;
				}
			}
			currentStr = "";
			for (int j = i; j < str.length(); ++j)
			{
				char c = str.charAt(j);
				if (c == ',')
				{
					++j;
					break;
				}
				if ((c >= '0' && c <= '9') || c == '-')
				{
					currentStr += c;
				}
			}
			count = Integer.parseInt(currentStr);
			// values are read again from the line start, so the count is stored as the first entry
			pos = i;
			for (i = 0; i < count; ++i)
			{
				currentStr = "";
				while (pos < str.length())
				{
					char c = str.charAt(pos);
					if (c == ',')
					{
						++pos;
						break;
					}
					// A newline ends the line: the field in progress is dropped and no more values
					// are read.
					if (c == '\n')
					{
						eol = true;
						break;
					}
					if ((c >= '0' && c <= '9') || c == '-')
					{
						currentStr += c;
					}
					++pos;
				}
				if (eol)
				{
					break;
				}
				nums[i] = Integer.parseInt(currentStr);
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return nums;
	}
	
	/**
	 * Fills messages from start onward with the text block after the index-th '#' of resource
	 * fileIndex, one entry per line, for at most lines entries. The resource is loaded with index
	 * -1, so ids 39 to 42 follow the canvas language. If the data cannot be decoded the text is
	 * empty and the entries are only cleared.
	 */
	public void loadMessage(int index, int fileIndex, int start, int lines)
	{
		byte[] csv = this.loadResource(fileIndex, -1);
		String cur = "";
		try
		{
			cur = new String(csv, "UTF-8");
		}
		catch (Exception ex)
		{
		}
		for (int i = 0; i < lines; ++i)
		{
			this.messages[i + start] = "";
		}
		int marker = 0;
		int pos = 0;
		// Stops on the index-th '#', or at once for index 0; with fewer markers pos ends past the
		// text and nothing is copied.
		for (pos = 0; pos < cur.length(); ++pos)
		{
			if (cur.charAt(pos) == '#')
			{
				++marker;
			}
			if (marker >= index)
			{
				break;
			}
		}
		if (marker > 0)
		{
			// Skips the '#' and the two characters after it.
			pos += 3;
		}
		int lineNum = start;
		int count = 0;
		for (int i = pos; i < cur.length(); ++i)
		{
			char c = cur.charAt(i);
			if (c == '\n')
			{
				++count;
				++lineNum;
			}
			if (c == '#')
			{
				break;
			}
			// The loop stops at the newline that ends the last line, before it would be appended
			// to a line past the range.
			if (count >= lines)
			{
				break;
			}
			String[] messages = this.messages;
			messages[lineNum] = String.valueOf(messages[lineNum]) + String.valueOf(c);
		}
	}
	
	/**
	 * Cuts text the same way as loadMessage, from bytes supplied by the caller. It returns with no
	 * change for null data or a range reaching past the ten messages, and it clears the range
	 * before searching, so an index past the last marker leaves those entries empty.
	 */
	public void loadPageText(byte[] csv, int index, int start, int lines)
	{
		if (csv == null)
		{
			return;
		}
		String str = "";
		try
		{
			str = new String(csv, "UTF-8");
		}
		catch (Exception ex)
		{
		}
		// messages has ten entries, so start + lines may be at most 10.
		if (start + lines > 10 || start > 10 || lines > 10)
		{
			return;
		}
		for (int i = 0; i < lines; ++i)
		{
			this.messages[i + start] = "";
		}
		int marker = 0;
		int pos = 0;
		for (pos = 0; pos < str.length(); ++pos)
		{
			if (str.charAt(pos) == '#')
			{
				++marker;
			}
			if (marker >= index)
			{
				break;
			}
		}
		if (marker > 0)
		{
			pos += 3;
		}
		int lineNum = start;
		int count = 0;
		if (pos >= str.length())
		{
			return;
		}
		for (int i = pos; i < str.length(); ++i)
		{
			char c = str.charAt(i);
			if (c == '\n')
			{
				++count;
				++lineNum;
			}
			if (c == '#')
			{
				break;
			}
			// As in loadMessage, the newline that ends the last line is not appended to a line
			// past the range.
			if (count >= lines)
			{
				break;
			}
			String[] messages = this.messages;
			messages[lineNum] = new StringBuffer().append(messages[lineNum]).append(c).toString();
		}
		System.gc();
	}
	
	public void clearMessages()
	{
		for (int i = 0; i < 10; ++i)
		{
			this.messages[i] = "";
		}
		System.gc();
	}
	
	/**
	 * Builds a display label from the string arrays: type picks the source, variant the first or
	 * second part, and level the form for types 3 and 4. Type 0 reads pairLabels directly; types 1
	 * and 2 give a name for variant 0 and "" for variant 1. Types 3 and 4 join messageText[id] and
	 * a tagNames entry with a space. Type 4 variant 1 gives tagNames[2] followed by " 3" for level
	 * 3, or allText[269] for level 0. Any combination without a branch returns "".
	 */
	public String getLabel(int type, byte id, int variant, int level)
	{
		switch (type)
		{
			case 0:
			{
				return this.pairLabels[id][variant];
			}
			case 1:
			{
				if (variant == 1)
				{
					return "";
				}
				return this.weaponNames[id];
			}
			case 2:
			{
				if (variant == 1)
				{
					return "";
				}
				return this.charNames[id];
			}
			case 3:
			{
				// Levels 0 to 3 choose order and tag: level 0 puts tagNames[0] after the text,
				// levels 1 and 3 put tagNames[1] before it for variant 0, and levels 2 and 3 give
				// tagNames[4] alone for variant 1; level 4 or higher returns "".
				if (level == 0)
				{
					if (variant == 1)
					{
						return "";
					}
					return new StringBuffer().append(this.messageText[id]).append(" ").append(this.tagNames[0]).toString();
				}
				else if (level == 1)
				{
					if (variant == 0)
					{
						return new StringBuffer().append(this.tagNames[1]).append(" ").append(this.messageText[id]).toString();
					}
					return new StringBuffer().append(this.messageText[id]).append(" ").append(this.tagNames[0]).toString();
				}
				else if (level == 2)
				{
					if (variant == 0)
					{
						return new StringBuffer().append(this.messageText[id]).append(" ").append(this.tagNames[3]).toString();
					}
					return this.tagNames[4];
				}
				else if (level == 3)
				{
					if (variant == 0)
					{
						return new StringBuffer().append(this.tagNames[1]).append(" ").append(this.messageText[id]).toString();
					}
					return this.tagNames[4];
				}
				break;
			}
			case 4:
			{
				if (variant == 0)
				{
					return new StringBuffer().append(this.messageText[id]).append(" ").append(this.tagNames[3]).toString();
				}
				if (variant == 1 && level > 0)
				{
					return new StringBuffer().append(this.tagNames[2]).append(" ").append(level).toString();
				}
				if (variant == 1 && level == 0)
				{
					return this.allText[269];
				}
				break;
			}
			case 5:
			{
				if (id == 0)
				{
					if (variant == 0)
					{
						return this.tagNames[7];
					}
					return this.tagNames[9];
				}
				else if (id == 1)
				{
					if (variant == 0)
					{
						return this.tagNames[8];
					}
					return this.tagNames[9];
				}
				break;
			}
			// Ids 0, 1, 3 and 4 give a tag only for variant 0, while id 2 gives one for both
			// variants.
			case 6:
			{
				if (id == 0)
				{
					if (variant == 0)
					{
						return this.tagNames[5];
					}
				}
				else if (id == 1)
				{
					if (variant == 0)
					{
						return this.tagNames[6];
					}
				}
				else if (id == 2)
				{
					if (variant == 0)
					{
						return this.tagNames[11];
					}
					return this.tagNames[9];
				}
				else if (id == 3 && variant == 0)
				{
					return this.tagNames[10];
				}
				if (id == 4 && variant == 0)
				{
					return this.tagNames[12];
				}
				break;
			}
		}
		return "";
	}
	
	/**
	 * Decodes an LZSS-style stream: four bytes of output size, least significant first, then
	 * groups of one flag byte and up to eight items. A flag bit of 1, taken from bit 0 upward,
	 * copies one literal byte; a 0 reads two bytes as a 12-bit window offset and a 4-bit length.
	 * Output and window are filled together, and the window starts as zeros. Any exception, such
	 * as output past the stated size or fewer than four bytes, gives null.
	 */
	public byte[] decompress(byte[] data, int len)
	{
		try
		{
			int decomp_pos = 0;
			// Writing starts 18 bytes before the window end, at 4096 - 18 = 4078.
			int write_pos = windowSize - matchLength;
			int win_pos = 0;
			int window[] = new int[windowSize + matchLength - 1];
			int data_pos = 4;
			// Example: header bytes 00 10 00 00 give 0 + 16 * 256 = 4096 output bytes. Negative
			// bytes are moved into 0 to 255 before they are weighted.
			long decomp_size = (data[0] >= 0 ? data[0] : 256 + data[0]) + (data[1] >= 0 ? data[1] : 256 + data[1]) * 256L + (data[2] >= 0 ? data[2] : 256 + data[2]) * 65536L + (data[3] >= 0 ? data[3] : 256 + data[3]) * 16777216L;
			byte[] decomp = new byte[(int) decomp_size];
			while (true)
			{
				// win_pos holds flag bits in its low byte and ones above them; each step shifts
				// one bit out, and after eight shifts the ones are gone, bit 8 is clear and a new
				// flag byte is loaded under 0xFF00.
				if (((win_pos >>= 1) & 256) == 0)
				{
					if (data_pos >= len)
					{
						break;
					}
					int c = data[data_pos] < 0 ? 256 + data[data_pos] : data[data_pos];
					++data_pos;
					win_pos = 65280 | c;
				}
				if ((win_pos & 1) == 1)
				{
					if (data_pos < len)
					{
						int d = data[data_pos] < 0 ? 256 + data[data_pos] : data[data_pos];
						++data_pos;
						decomp[decomp_pos] = (byte) d;
						++decomp_pos;
						window[write_pos] = d;
						++write_pos;
						write_pos &= windowSize - 1;
						continue;
					}
				}
				else
				{
					if (data_pos < len)
					{
						int j = data[data_pos] < 0 ? 256 + data[data_pos] : data[data_pos];
						++data_pos;
						if (data_pos < len)
						{
							int i = data[data_pos] < 0 ? 256 + data[data_pos] : data[data_pos];
							++data_pos;
							// Example: bytes 0x34, 0x52 give offset 0x34 | 0x500 = 0x534 and i = 2
							// + 2 = 4; the loop runs k from 0 to 4 and copies five bytes. Lengths
							// run from 3 to 18.
							j |= (i & 240) << 4;
							i = (i & 15) + 2;
							for (int k = 0; k <= i; ++k)
							{
								// The mask lets a copy run across the window end, and each copied
								// byte is written back, so a copy can repeat bytes it has just
								// produced.
								int s = window[j + k & windowSize - 1];
								decomp[decomp_pos] = (byte) s;
								++decomp_pos;
								window[write_pos] = s;
								++write_pos;
								write_pos &= windowSize - 1;
							}
							continue;
						}
					}
				}
				// Reached when the input ends partway through a literal or a pair.
				break;
			}
			data = null;
			System.gc();
			return decomp;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Advances a keyed state machine by one call; keyState is a bit set tested against 0x1000,
	 * 0x8000 and 0x10000. State 0 resets selection and streams and moves to 1, or to 2 when
	 * menuIndex is 14. State 1 toggles selection and on 0x10000 either starts the wait of state 90
	 * or sets menuIndex 7. State 90 leads back to 0, state 2 waits for 0x10000, and state 3 checks
	 * currentFile.
	 */
	public void updateState(int keyState)
	{
		switch (state)
		{
			case 0:
			{
				selection = 0;
				subState = 3;
				tempData = null;
				timeLeft = 0;
				this.closeStreams();
				if (menuIndex == 14)
				{
					state += 2;
				}
				else
				{
					++state;
				}
				System.gc();
				break;
			}
			case 1:
			{
				if ((keyState & 0x1000) != 0)
				{
					// Both keys wrap within two choices: going back from 0 gives 1, going forward
					// from 1 gives 0.
					selection = ((selection - 1 >= 0) ? (selection - 1) : 1);
				}
				else if ((keyState & 0x8000) != 0)
				{
					selection = (selection + 1) % 2;
				}
				if ((keyState & 0x10000) != 0)
				{
					if (selection == 0)
					{
						menuIndex = 0;
						subState = 1;
						delay = 30;
						state = 90;
					}
					else
					{
						menuIndex = 7;
					}
				}
				break;
			}
			case 90:
			{
				// The test comes before the decrement, so from 30 there are 31 decrementing calls
				// and the 32nd sets state 0 with nextState 1.
				if (delay < 0)
				{
					delay = 0;
					nextState = 1;
					state = 0;
					break;
				}
				--delay;
				break;
			}
			case 2:
			{
				if ((keyState & 0x10000) != 0)
				{
					menuIndex = 0;
					++state;
				}
				break;
			}
			case 3:
			{
				// When currentFile exists, state returns to 2 with menuIndex 15 if a second check
				// still finds it; when it does not exist, the int at offset 8 becomes -1 and is
				// saved at once before menuIndex becomes 8.
				if (resourceExists(currentFile))
				{
					this.onMessage(currentFile);
					if (resourceExists(currentFile))
					{
						--state;
						menuIndex = 15;
					}
				}
				else
				{
					writeInt(8, -1);
					saveAll();
					menuIndex = 8;
				}
				break;
			}
		}
	}
	
	/**
	 * Indexes 0 to 36 read the local table and 37 to 55 read fileList; 56 and above give null.
	 * readResource compares failed names with entries 6 to 36.
	 */
	public String getFileName(int index)
	{
		String[] names = { "BioData1.jar", "BioData2.jar", "BioData3.jar", "pl_data0.jar", "pl_data1.jar", "BioData4.jar", "pl_data2.jar", "pl_data3.jar", "pl_data4.jar", "pl_data5.jar", "pl_data6.jar", "pl_data7.jar", "pl_data8.jar", "pl_data9.jar", "tex_pl4.jar", "se_dmg_6.jar", "se_dead_6.jar", "sta_pl6.jar", "pl_data10.jar", "pl_data11.jar", "pl_data12.jar", "tex_pl5.jar", "se_dmg_7.jar", "se_dead_7.jar", "sta_pl7.jar", "pl_data13.jar", "pl_data14.jar", "tex_pl6.jar", "se_dmg_8.jar", "se_dead_8.jar", "sta_pl8.jar", "tex_pl1.jar", "tex_pl2.jar", "tex_pl3.jar", "end_0.png", "end_1.png", "omake.png" };
		if (index >= 56)
		{
			return null;
		}
		if (index < 37)
		{
			return names[index];
		}
		return this.fileList[index - 37];
	}
	
	/**
	 * Clears the state machine fields and held data, then closes streams; selection, delay and
	 * currentFile keep their values.
	 */
	public void resetAll()
	{
		this.counter = 0;
		this.nextState = 0;
		this.state = 0;
		this.subState = 0;
		this.menuIndex = 0;
		this.frame = 0;
		this.timeLeft = 0;
		this.loadedData = null;
		this.tempData = null;
		this.closeStreams();
		System.gc();
	}
	
	/**
	 * Closes buffer, inputStream and connection in that order and then sets all three to null, so
	 * a later call finds nothing to close. Exceptions from the closes are ignored.
	 */
	public void closeStreams()
	{
		try
		{
			if (this.buffer != null)
			{
				this.buffer.close();
			}
			if (this.inputStream != null)
			{
				this.inputStream.close();
			}
			if (this.connection != null)
			{
				this.connection.close();
			}
			this.buffer = null;
			this.inputStream = null;
			this.connection = null;
			System.gc();
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * True when the resource opens and available() reports more than 0 bytes. A resource that is
	 * not found gives a null stream, and the exception from available() sets resourceError and
	 * returns false; a zero count returns false without setting it.
	 */
	public boolean resourceExists(String path)
	{
		int len = 0;
		InputStream is = null;
		this.resourceError = false;
		is = this.getClass().getResourceAsStream("/" + path);
		try
		{
			len = is.available();
			if (len == 0)
			{
				return false;
			}
		}
		catch (Exception e)
		{
			this.resourceError = true;
			return false;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
		return true;
	}
	
	/**
	 * Position of id in selectedIds, for example 8 for id 40. An id not in the list also gives 0,
	 * the same result as id 0.
	 */
	public int indexOf(int id)
	{
		int result = 0;
		for (int i = 0; i < this.selectedIds.length; ++i)
		{
			if (this.selectedIds[i] == id)
			{
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Fixed tables indexed by the ids used above. resourceFiles and resourceTypes both have 71
	 * entries, one per resource id; ids 55 to 70 are the language variants that loadResource picks
	 * for 39 to 42.
	 */
	static
	{
		GameData.resourceFiles = new String[][] { { "tex_pl", ".jar" }, { "jil_han", ".mbac" }, { "jil_han", ".mtra" }, { "bg", ".bmp" }, { "bg", ".mbac" }, { "bg", ".mtra" }, { "en_all", ".bmp" }, { "simin", ".bmp" }, { "zonbi", ".mbac" }, { "zonbi", ".mtra" }, { "pursuer", ".mbac" }, { "pursuer", ".mtra" }, { "hanta", ".mbac" }, { "hanta", ".mtra" }, { "eff_trg", ".mbac" }, { "eff_trg", ".mtra" }, { "eff_hit", ".mbac" }, { "eff_hit", ".mtra" }, { "eff_itm", ".mbac" }, { "eff_itm", ".mtra" }, { "opt1_bg", ".mbac" }, { "opt1_bg", ".mtra" }, { "KabePos", ".txt" }, { "KabeMen", ".txt" }, { "Mission", ".mis" }, { "jil_han", ".mbac" }, { "jil_han", ".mtra" }, { "plt_bg", ".plt" }, { "plt_pl", ".plt" }, { "plt_en_all", ".plt" }, { "plt_simin", ".plt" }, { "EnPos", ".txt" }, { "Font", ".jar" }, { "pl_data", ".jar" }, { "ItmPos", ".txt" }, { "ic_", ".png" }, { "sta_pl", ".jar" }, { "bgm_", ".jar" }, { "se_", ".jar" }, { "mi_name", ".mis" }, { "mi_story", ".mis" }, { "mi_chui", ".mis" }, { "mi_clear", ".mis" }, { "simin", ".mbac" }, { "mis_map", ".mbac" }, { "Title", ".png" }, { "BioData1", ".jar" }, { "BioData2", ".jar" }, { "BioData3", ".jar" }, { "bgm_9", ".jar" }, { "se_dmg_", ".jar" }, { "se_dead_", ".jar" }, { "omake", ".png" }, { "end_0", ".png" }, { "end_1", ".png" }, { "fr_name", ".mis" }, { "fr_story", ".mis" }, { "fr_chui", ".mis" }, { "fr_clear", ".mis" }, { "it_name", ".mis" }, { "it_story", ".mis" }, { "it_chui", ".mis" }, { "it_clear", ".mis" }, { "de_name", ".mis" }, { "de_story", ".mis" }, { "de_chui", ".mis" }, { "de_clear", ".mis" }, { "es_name", ".mis" }, { "es_story", ".mis" }, { "es_chui", ".mis" }, { "es_clear", ".mis" } };
		
		// Entries 55 to 70 are 4, so language texts are decoded and re-encoded as UTF-8, while 39
		// to 42 for language 0 are type 2 and read as plain bytes.
		GameData.resourceTypes = new short[] { 2, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 2, 2, 2, 0, 2, 0, 0, 0, 2, 2, 0, 3, 2, 3, 3, 2, 2, 2, 2, 3, 2, 2, 2, 2, 2, 0, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
		
		// Each row's record store number equals its resource id, 0 to 3.
		GameData.typeSlots = new short[][] { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 } };
		
		GameData.unitStats = new short[][] { { -2060, 3200, 3000, 258, 1860, 0, 70, 30000 }, { 400, 2000, 2800, 320, 2222, 0, 49, 30000 }, { -600, 1740, 3800, 410, 1880, 0, 64, 30000 }, { 0, 900, 2800, 80, 1948, 0, 45, 30000 }, { 100, 820, 2800, 108, 2258, 0, 70, 30000 }, { 0, 760, 3400, 20, 1900, 0, 65, 30000 }, { 0, 2700, 2000, 508, 2318, 0, 80, 30000 }, { -300, 640, 2800, 15, 1968, 0, 45, 30000 }, { -110, 900, 1000, 32, 2128, 0, 45, 30000 }, { 0, 850, 1500, 110, 2188, 0, 60, 30000 }, { 400, 840, 5000, 138, 1896, 0, 75, 30000 }, { 0, 800, 5800, 84, 1790, 0, 78, 30000 }, { 0, 1000, 8000, 174, 1888, 0, 70, 30000 }, { 0, 720, 2800, 30, 2108, 0, 45, 30000 }, { -300, 760, 2800, 40, 1968, 0, 45, 30000 } };
		
		GameData.moveData = new short[][] { { 0, 0, 0, 0, 0 }, { 1404, 1166, -486, 901, 336 }, { 683, 305, -725, 1041, 3020 }, { 584, 221, -385, 226, 611 }, { 392, 684, -52, 728, 1599 }, { 0, 0, 0, 0, 0 }, { 960, 780, -1015, 1418, 1378 }, { 790, 1383, 13, 1242, -3400 }, { 752, 1947, -1506, 1823, -4860 }, { 0, 0, 0, 0, 0 }, { 1471, 557, 728, 500, 3137 }, { 845, 1426, 868, 1180, 4400 }, { 497, 1111, -452, 1200, 6578 }, { 556, 441, -143, 688, 1408 }, { 0, 0, 0, 0, 0 } };
		
		GameData.enemySpawns = new byte[][] { { 1, 10 }, { 2, 14 }, { 2, 15 }, { 3, 5 }, { 4, 7 }, { 5, 4 }, { 5, 5 }, { 6, 1 }, { 6, 9 }, { 7, 2 }, { 8, 2 }, { 8, 6 }, { 9, 4 }, { 9, 5 }, { 10, 4 }, { 10, 8 }, { 11, 1 }, { 11, 9 }, { 11, 10 }, { 12, 6 } };
		
		GameData.itemData = new short[][] { { 1, 3, 11 }, { 1, 4, 12 }, { 2, 0, 16 }, { 2, 1, 17 }, { 3, 20, 6 }, { 4, 21, 8 }, { 5, 22, 6 }, { 6, 23, 12 }, { 6, 24, 13 }, { 10, 25, 9 }, { 10, 26, 10 }, { 11, 27, 13 }, { 11, 28, 14 }, { 11, 29, 15 }, { 12, 30, 9 }, { 12, 31, 10 }, { 9, 32, 6 }, { 8, 33, 8 }, { 8, 34, 9 }, { 7, 35, 8 } };
		
		GameData.eventData = new short[][] { { 0, 39, 40, 5 }, { 0, 38, -1, 8 }, { 0, 37, 36, 9 }, { 1, 2, 5, 3 }, { 2, 36, 37, 0 }, { 3, 5, 2, 0 }, { 4, 6, -1, 3 }, { 4, 7, 8, 2 }, { 5, 8, 7, 3 }, { 5, 9, 10, 3 }, { 9, 10, 9, 2 }, { 11, 11, -1, 2 }, { 12, 12, 14, 1 }, { 14, 14, 12, 2 }, { 14, 15, 13, 2 }, { 13, 13, 15, 6 } };
		
		GameData.itemCounts = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 32, 0, 24, 0, 0, 0, 0 };
		
		GameData.stageData = new short[][] { { 1, 800, 0, -1000, 200, -1020, 3072, 1 }, { 1, 650, 0, 1300, 200, -1020, 3072, 1 }, { 1, -650, 0, -1180, 200, 1020, 0, 1 }, { 2, -1000, 0, 2500, 200, 1020, 1876, 1 }, { 2, 550, 0, 2800, 200, 1020, 2136, 1 }, { 3, -130, 0, 100, 200, -1020, 1024, 1 }, { 4, 230, 0, 1720, 200, 1020, 3072, 0 }, { 4, 50, 0, 120, 200, -1020, 0, 1 }, { 5, 830, 0, -3160, 350, 1020, 3072, 1 }, { 5, 830, 0, 150, 350, 1020, 3072, 1 }, { 9, -100, 0, -1280, 200, -1020, 0, 1 }, { 11, 680, 0, 2900, 350, 0, 3072, 0 }, { 12, 930, 0, 5500, 300, -2050, 3072, 1 }, { 13, 470, 0, -350, 200, -2050, 3072, 1 }, { 14, 580, 0, -6100, 350, 2050, 3072, 1 }, { 14, 580, 0, -1580, 350, 2050, 3072, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 4, -375, 0, 1400, 200, 2050, 2048, 1 }, { 3, 600, 0, 290, 200, -2050, 2048, 1 }, { 6, -900, 0, 400, 200, 1020, 1024, 1 }, { 5, 450, 0, 1700, 200, -1020, 2048, 1 }, { 10, 350, 0, 3900, 200, 2050, 2048, 1 }, { 6, 250, 0, 1100, 200, -2050, 2048, 1 }, { 11, 300, 0, 200, 200, -1020, 0, 1 }, { 10, 2250, 0, 1900, 200, 1020, 3072, 1 }, { 12, -150, 0, 5800, 200, 1020, 1024, 1 }, { 12, -100, 0, 7050, 200, 1020, 1024, 1 }, { 11, 2000, 0, 4300, 200, -1020, 2048, 1 }, { 11, 300, 0, 4300, 200, -1020, 2048, 1 }, { 8, -160, 0, -900, 200, -1020, 2700, 1 }, { 9, -400, 0, -250, 200, 1020, 2048, 1 }, { 7, -250, 0, -3400, 200, 1020, 3900, 1 }, { 8, -310, 0, -5340, 200, -1020, 0, 1 }, { 2, -1400, 0, 1220, 200, 0, 72, 1 }, { 0, 1700, 0, 150, 350, 0, 2048, 1 }, { 0, 2860, 0, -1100, 350, 0, 3072, 0 }, { 0, 200, 0, -4260, 350, 0, 0, 0 }, { 15, 0, 0, 0, 0, 0, 0, 0 } };
		
		GameData.backgroundTypes = new short[] { 4, 8, 6, 1, 4, 4, 4, 4, 4 };
		
		GameData.enemyInfo = new int[][] { { 2, 39, 15, 111, 96 }, { 2, 37, 2, 221, 146 }, { 2, 2, 3, 113, 48 }, { 2, 36, 0, 0, 56 }, { 2, 5, 1, 30, 74 }, { 2, 7, 5, 166, 76 }, { 2, 8, 4, 92, 106 }, { 2, 9, 9, 124, 97 }, { 0, 34, 8, 76, 100 }, { 1, 35, 7, 138, 100 }, { 2, 10, 5, 151, 76 }, { 2, 12, 14, 138, 67 }, { 2, 13, 14, 202, 68 }, { 2, 14, 12, 105, 92 }, { 2, 15, 13, 147, 80 } };
		
		GameData.characters = new byte[][] { { 0, 0, 50, 0, 17 }, { 0, 1, 51, 1, 18 }, { 0, 4, 0, 1, 0 }, { 0, 2, 1, 3, 1 }, { 0, 3, 2, 3, 2 }, { 0, 5, 3, 2, 3 }, { 0, 6, 4, 2, 4 }, { 6, 0, 50, 0, 17 }, { 6, 4, 0, 1, 0 }, { 6, 5, 3, 2, 3 }, { 7, 0, 50, 0, 17 }, { 7, 2, 1, 3, 1 }, { 7, 3, 2, 3, 2 }, { 8, 0, 50, 0, 17 }, { 8, 1, 51, 1, 18 } };
		
		GameData.levelScores = new int[] { 550, 670, 660, 660, 560, 570, 470, 630, 760, 640, 620, 750, 610, 640, 770 };
		
		GameData.maxAmmo = new short[] { 0, 15, 6, 7, 15, 150, 200 };
		
		GameData.characterInit = new short[] { 0, 0, 200, 0, 0, 0, 0, 0, 0, 0 };
		
		GameData.emptyFlags = new byte[] { 0, 0, 0, 0 };
		
		GameData.attackData = new byte[][] { { 10, 1, 2, 5, 10, 0, 0, 10, 30, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 10, 1, 2, 5, 10, 0, 0, 10, 30, 0 }, { 10, 1, 2, 5, 10, 0, 0, 10, 30, 0 }, { 10, 1, 2, 5, 10, 0, 0, 10, 30, 0 }, { 10, 1, 2, 5, 10, 0, 0, 10, 30, 0 } };
		
		GameData.characterData = new short[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 4, 1, 30, 20, 30, 2, 1, 1, 0, 0, 0 }, { 1, 30, 51, 30, 20, 30, 2, 0, 1, 0, 0, 2 }, { 1, 35, 94, 30, 20, 30, 2, 0, 1, 0, 0, 2 }, { 1, 30, 51, 30, 28, 36, 2, 0, 1, 2, 0, 4 }, { 1, 35, 94, 30, 28, 36, 2, 0, 1, 2, 0, 4 }, { 1, 128, 1, 30, 20, 30, 2, 0, 1, 2, 0, 4 }, { 1, 128, 1, 30, 28, 36, 2, 0, 1, 2, 0, 4 }, { 1, 30, 51, 30, 28, 36, 1, 1, 1, 4, 0, 3 }, { 1, 35, 94, 30, 28, 36, 1, 1, 1, 4, 0, 3 }, { 1, 30, 51, 30, 20, 30, 1, 2, 3, 2, 0, 0 }, { 1, 35, 94, 30, 20, 30, 1, 2, 3, 2, 0, 0 }, { 1, 30, 51, 30, 28, 36, 1, 2, 2, 3, 0, 3 }, { 1, 35, 94, 30, 28, 36, 1, 2, 2, 3, 0, 3 }, { 1, 30, 1, 30, 20, 30, 3, 1, 1, 3, 0, 2 }, { 1, 30, 51, 30, 28, 36, 3, 1, 1, 3, 0, 2 }, { 1, 21, 1, 30, 28, 36, 2, 3, 0, 0, 0, 3 }, { 1, 25, 1, 30, 32, 40, 2, 1, 1, 3, 0, 0 }, { 1, 160, 1, 30, 32, 40, 2, 0, 1, 3, 0, 4 }, { 1, 130, 1, 30, 32, 40, 2, 3, 0, 3, 0, 3 }, { 1, 30, 1, 30, 20, 30, 1, 2, 2, 3, 0, 0 }, { 1, 16, 1, 30, 28, 36, 1, 4, 4, 4, 0, 0 }, { 1, -1, 1, 30, 1, 1, 0, 4, 0, 0, 0, 0 }, { 2, 27, 1, 40, 30, 40, 1, 1, 1, 0, 1, 0 }, { 2, 59, 41, 40, 30, 40, 2, 0, 1, 0, 1, 2 }, { 2, 72, 49, 40, 30, 40, 2, 0, 1, 5, 1, 2 }, { 2, 59, 41, 40, 40, 50, 2, 0, 1, 3, 1, 3 }, { 2, 72, 49, 40, 40, 50, 2, 0, 1, 3, 1, 3 }, { 2, 120, 1, 40, 30, 40, 2, 0, 1, 6, 1, 3 }, { 2, 120, 1, 40, 40, 50, 2, 0, 1, 6, 1, 3 }, { 2, 59, 41, 40, 40, 50, 1, 1, 1, 4, 0, 0 }, { 2, 72, 49, 40, 40, 50, 1, 1, 1, 4, 0, 0 }, { 2, 59, 41, 40, 30, 40, 1, 2, 3, 0, 0, 0 }, { 2, 72, 49, 40, 30, 40, 1, 2, 3, 0, 0, 0 }, { 2, 59, 41, 40, 40, 50, 1, 2, 2, 4, 0, 3 }, { 2, 72, 49, 40, 40, 50, 1, 2, 2, 4, 0, 3 }, { 2, 59, 41, 40, 30, 40, 3, 1, 1, 0, 1, 2 }, { 2, 72, 49, 40, 30, 40, 3, 1, 1, 0, 1, 2 }, { 2, 20, 1, 40, 30, 40, 2, 1, 3, 1, 0, 0 }, { 2, 16, 1, 40, 40, 50, 2, 1, 4, 3, 1, 0 }, { 2, 180, 1, 40, 50, 60, 2, 0, 1, 4, 1, 3 }, { 2, 130, 1, 40, 50, 60, 2, 3, 0, 7, 0, 0 }, { 3, 580, 1, 50, 50, 110, 4, 1, 1, 0, 0, 2 }, { 3, 640, 1, 50, 50, 110, 4, 1, 1, 0, 0, 2 }, { 3, 30000, 1, 50, 50, 110, 4, 1, 1, 5, 0, 0 }, { 3, 580, 1, 50, 50, 110, 4, 1, 1, 0, 1, 2 }, { 3, 800, 1, 50, 50, 110, 4, 1, 1, 0, 1, 2 }, { 3, 680, 1, 50, 50, 110, 4, 1, 1, 3, 1, 2 }, { 4, 160, 41, 10, 50, 90, 1, 1, 0, 14, 0, 1 }, { 4, 160, 41, 10, 50, 90, 1, 1, 0, 15, 0, 1 }, { 4, 160, 41, 10, 50, 90, 3, 1, 0, 11, 0, 2 }, { 4, 160, 41, 10, 50, 90, 3, 1, 0, 12, 0, 2 }, { 4, 30, 30, 10, 25, 25, 3, 1, 0, 9, 0, 2 }, { 4, 30, 30, 10, 25, 25, 3, 1, 0, 10, 0, 2 }, { 4, 30, 30, 10, 25, 25, 3, 1, 0, 12, 0, 2 }, { 5, 200, 1, 10, 40, 80, 3, 1, 0, 9, 0, 2 }, { 5, 200, 1, 10, 40, 80, 3, 1, 0, 10, 0, 2 }, { 5, 200, 1, 10, 40, 80, 1, 1, 0, 16, 0, 1 }, { 5, 200, 1, 10, 40, 80, 1, 1, 0, 17, 0, 1 }, { 5, 60, 1, 10, 20, 20, 1, 1, 0, 14, 0, 1 }, { 5, 60, 1, 10, 20, 20, 3, 1, 0, 10, 0, 2 }, { 5, 60, 1, 10, 20, 20, 1, 1, 0, 17, 0, 1 }, { 1, 60, 1, 30, 20, 30, 1, 7, 1, 0, 0, 4 }, { 1, 90, 1, 30, 20, 30, 1, 7, 1, 0, 0, 4 }, { 2, 59, 41, 40, 30, 40, 1, 7, 1, 0, 0, 3 }, { 2, 72, 49, 40, 30, 40, 1, 7, 1, 5, 1, 3 }, { 3, 640, 1, 50, 50, 110, 4, 8, 0, 0, 1, 2 }, { 4, 60, 1, 10, 30, 40, 1, 6, 0, 13, 0, 1 }, { 5, 160, 1, 10, 50, 90, 1, 6, 0, 13, 0, 1 }, { 1, 60, 1, 30, 32, 40, 1, 8, 3, 0, 0, 0 }, { 1, 90, 1, 30, 32, 40, 1, 8, 3, 0, 0, 0 }, { 2, 59, 1, 40, 30, 40, 1, 8, 0, 0, 1, 4 }, { 2, 72, 1, 40, 30, 40, 1, 8, 0, 5, 1, 4 } };
		
		GameData.spritePositions = new short[][] { { 740, 620, 100, 620 }, { 778, 530, 100, 530 }, { 450, 255, 100, 255 }, { 920, 610, 100, 610 }, { 778, 530, 100, 530 }, { 778, 530, 100, 530 }, { 740, 620, 100, 620 }, { 740, 620, 100, 620 }, { 740, 620, 100, 620 } };
		
		GameData.hitDelays = new byte[] { 10, 9, 15, 25, 25, 25, 0, 20, 30, 20, 0 };
		
		GameData.hitScores = new byte[] { 0, 0, 0, 0, 0, 0, 0, 35, 35, 35, 0 };
		
		GameData.messageIndex = new byte[] { 0, 0, 0, 0, 17, 0, 0, 19, 0, 0, 0, 0, 0, 0, 1, 1, 4, 4, 5, 2, 2, 2, 1, 1, 1, 1, 3, 3, 6, 6, 7, 8, 8, 8, 8, 8, 9, 9, 10, 12, 11, 11, 11, 1, 18, 15, 16, 13, 8, 0, 8, 7 };
		
		GameData.messageLength = new byte[] { 0, 1, 1, 1, 1, 0, 1, 2, 0, 5, 3, 3, 3, 0, 4, 4, 7, 7, 7, 6, 6, 6, 4, 4, 4, 1, 1, 1, 1, 1, 1, 8, 20, 22, 21, 10, 6, 6, 11, 12, 11, 13, 14, 15, 16, 19, 19, 17, 9, 18, 23, 1 };
		
		GameData.skillSlots = new byte[] { 0, 1, 2, 6, 5, 4, 0, 6, 2, 3, 2 };
		
		GameData.itemLevels = new byte[] { 0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 6, 7 };
	}
}
