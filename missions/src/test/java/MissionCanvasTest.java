import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The game's rules through MissionCanvas's own private methods, called by reflection. The canvas
 * starts as the logo screen (25) does: a new game, or the 're2d' record.
 */
public class MissionCanvasTest {

	@Before
	public void setUp() throws Exception {
		MicroEmu.setUp();
		deleteSavedGame();
	}

	/** No 're2d' or 'lg' record: the game starts as it does the first time. */
	static void deleteSavedGame() {
		for (String store : new String[] {"re2d", "lg"}) {
			try {
				RecordStore.deleteRecordStore(store);
			} catch (Exception e) {
			}
		}
	}

	@Test
	public void stageIsDecidedByItsTimerKillQuotaAndHealth() throws Exception {
		MissionCanvas c = play();
		load(c, 2); // flag 1: the timer running out loses
		assertEquals(-1, call(c, "checkMissionResult"));
		call(c, "tickStageTimer", 45000);
		assertEquals(0, call(c, "checkMissionResult"));
		load(c, 3); // flags 1 and 2: outlasting the timer wins
		call(c, "tickStageTimer", 60000);
		assertEquals(1, call(c, "checkMissionResult"));
		load(c, 9); // 8 kills win
		for (int i = 0; i < 8; i++) {
			assertEquals(-1, call(c, "checkMissionResult"));
			call(c, "initUnit", 0, 0, 0, 0, 0, 0);
			call(c, "applyDamage", 0, 100, false, false);
		}
		assertEquals(1, call(c, "checkMissionResult"));
		load(c, 9);
		call(c, "takeDamage", 500);
		assertEquals(0, call(c, "checkMissionResult"));
	}

	@Test
	public void knockingDownTheType4UnitWinsUnlessFlag8() throws Exception {
		MissionCanvas c = play();
		load(c, 9);
		call(c, "initUnit", 2, 4, 0, 0, 0, 0);
		call(c, "applyDamage", 2, 100, false, false);
		assertEquals(1, call(c, "checkMissionResult"));
		load(c, 51); // flag 8 only
		call(c, "initUnit", 2, 4, 0, 0, 0, 0);
		call(c, "applyDamage", 2, 100, false, false);
		assertEquals(-1, call(c, "checkMissionResult"));
	}

	@Test
	public void shotsAndBombsDealTheirTableDamageToTheUnitHit() throws Exception {
		MissionCanvas c = play();
		load(c, 9);
		int[][] units = (int[][]) get(c, "units");
		call(c, "initUnit", 2, 0, 0, 0, 0, 0); // standing in the selected slot
		set(c, "weaponType", 1);
		set(c, "ammo", (byte) 2);
		call(c, "pressFire");
		assertEquals(100 - 50, units[2][5]); // weapon 1 against type 0
		assertEquals((byte) 1, get(c, "ammo"));
		// a bomb also hits a type 2 unit still arriving (state 1, past frame 2) in another slot
		call(c, "initUnit", 0, 2, 0, 0, 0, 1);
		units[0][2] = 3;
		set(c, "bombs", (byte) 1);
		call(c, "detonateBombs");
		assertEquals(100 - 50, units[0][5]);
		assertEquals((byte) 0, get(c, "bombs"));
	}

	@Test
	public void clearingAStageOpensTheSuccessorsWhoseItemsAreOwned() throws Exception {
		MissionCanvas c = play(); // new game: only stage 1 is open
		set(c, "itemBits", (byte) 1); // stage 3 needs item bit 1, stage 4 bit 2
		call(c, "setState", (byte) 8);
		call(c, "runResult");
		assertArrayEquals(new byte[] {0, 3, 1, 1, 0}, Arrays.copyOf((byte[]) get(c, "stageStatus"), 5));
		assertArrayEquals(new byte[] {2, 3, 4}, (byte[]) get(c, "nextStages"));
		assertEquals((byte) 2, get(c, "currentStage"));
		MissionCanvas next = boot(); // the result screen saved it
		assertArrayEquals(new byte[] {0, 3, 1, 1, 0}, Arrays.copyOf((byte[]) get(next, "stageStatus"), 5));
		assertEquals((byte) 2, get(next, "currentStage"));
	}

	@Test
	public void progressRecordKeepsItsLayoutAndLoadsBack() throws Exception {
		MissionCanvas c = boot();
		Object[][] values = {{"language", (byte) 3}, {"volume", (byte) 1}, {"vibrationOn", false},
				{"itemBits", (byte) 5}, {"modeBits", (byte) 10}, {"repairKits", (byte) 4}, {"bombs", (byte) 2},
				{"fullRepairs", (byte) 7}, {"lastStage", (byte) 40}};
		for (Object[] v : values)
			set(c, (String) v[0], v[1]);
		((byte[]) get(c, "stageStatus"))[40] = 3;
		call(c, "saveProgress");
		RecordStore rs = RecordStore.openRecordStore("re2d", false);
		byte[] record = rs.getRecord(1);
		rs.closeRecordStore();
		assertArrayEquals(new byte[] {3, 1, 0, 5, 10, 4, 2, 7, 40}, Arrays.copyOf(record, 9));
		assertEquals(9 + 52, record.length);
		MissionCanvas next = boot();
		for (Object[] v : values)
			assertEquals((String) v[0], v[1], get(next, (String) v[0]));
		assertEquals(3, ((byte[]) get(next, "stageStatus"))[40]);
		// a last stage above 36 restarts the map at stage 1
		assertArrayEquals(new byte[] {1, -1, -1}, (byte[]) get(next, "nextStages"));
	}

	@Test
	public void darkenedFontPaletteStopsAtZero() throws Exception {
		// font 0 read from the test resource /res/palette_test.png: 2x1, palette (0, 0, 0), (0, 100, 200)
		MissionCanvas c = boot();
		String[] fontNames = (String[]) get(null, "fontNames");
		fontNames[0] = "palette_test";
		Image image;
		try {
			image = (Image) call(c, "loadTintedImage", 0, 0, 70);
		} finally {
			fontNames[0] = "title_font";
		}
		int[] rgb = new int[2];
		image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
		assertEquals(0x001E82, rgb[1] & 0xFFFFFF);
	}

	@Test
	public void wrappingTakesEmptyTextATrailingNewlineAndScrollsToTheRealLastPage() throws Exception {
		MissionCanvas c = boot();
		assertArrayEquals(new String[] {""}, (String[]) call(c, "wrapText", "", 100, 1));
		assertArrayEquals(new String[] {"Go", ""}, (String[]) call(c, "wrapText", "Go\n", 100, 1));
		// 7 lines in pages of 5: scrolled past the end, the list shows its second page
		String[] lines = {"a", "b", "c", "d", "e", "f", "g"};
		set(c, "scrollPage", (byte) 3);
		call(c, "drawMenuList", Image.createImage(240, 320).getGraphics(), 0, 0, 200, 5, 0, lines, 0, 0, true, 1);
		assertEquals((byte) 1, get(c, "scrollPage"));
	}

	@Test
	public void soundsQueuedAfterAResetPlayFirst() throws Exception {
		SoundManager sound = (SoundManager) get(play(), "soundPlayer");
		sound.addSound((byte) 3, (byte) 0);
		sound.addSound((byte) 4, (byte) 0);
		sound.reset();
		sound.addSound((byte) 5, (byte) 0);
		Field queue = SoundManager.class.getDeclaredField("queue");
		queue.setAccessible(true);
		assertEquals(5, ((byte[][]) queue.get(sound))[0][0]);
	}

	/** The logo screen's two steps: a new game, or the one that 're2d' holds. */
	private static MissionCanvas boot() throws Exception {
		MissionCanvas c = new MissionCanvas(new MissionsMIDlet());
		c.updateScreenSize();
		call(c, "stepLoading", 0);
		call(c, "stepLoading", 0);
		return c;
	}

	/** boot, then the loading steps that make the unit table (1), the texts (6) and the sound queue (7). */
	private static MissionCanvas play() throws Exception {
		MissionCanvas c = boot();
		for (byte step : new byte[] {1, 6, 7}) {
			set(c, "subState", step);
			call(c, "loadResources");
		}
		return c;
	}

	private static void load(MissionCanvas c, int stage) throws Exception {
		set(c, "currentStage", (byte) stage);
		call(c, "loadLevel");
	}

	private static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : MissionCanvas.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Object get(Object o, String name) throws Exception {
		Field f = MissionCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = MissionCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
