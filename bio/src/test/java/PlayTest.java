/*
 * Runs the real MIDlet once for the whole class. startGame launches it, takes the preselected
 * language and waits for the title, and every test then shares that instance and its record store
 * until quit ends it. A test puts the game on a screen by writing its fields on the game's own
 * thread through onGame and enter, then sends device key codes through DisplayAccess and polls
 * fields until they change. letGo releases the keys a test held, so no key stays down into the
 * next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The play and what follows it, through BioMain and GameCanvas running in the headless emulator:
 * each test puts the game where the loadout or the play leaves it, then goes on with keys.
 */
public class PlayTest {

	/**
	 * Device key codes as the display reports them, unlike the masks GameStateTest passes to
	 * runState.
	 */
	private static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static DisplayAccess display;
	private static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		// DisplayAccess lets the test send key events the way the emulator's keypad does.
		display = MIDletBridge.getMIDletAccess(MicroEmu.startMIDlet(BioMain.class)).getDisplayAccess();
		canvas = BioMain.gameCanvas;
		waitFor("nextScreen", -1);
		press(FIRE);
		waitFor("nextScreen", 1);
	}

	@AfterClass
	public static void quit() {
		BioMain.instance.quit();
	}

	@After
	public void letGo() {
		display.keyReleased(FIRE);
		display.keyReleased(LEFT);
		display.keyReleased(UP);
	}

	private static int get(String field) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(canvas);
	}

	/** Sends the game to `screen`'s first step, as its last screen does; on the game's thread. */
	private static void enter(int screen) {
		try {
			String[] fields = { "nextScreen", "step", "replayMode" };
			int[] values = { screen, 0, 0 };
			for (int i = 0; i < fields.length; i++) {
				Field f = GameCanvas.class.getDeclaredField(fields[i]);
				f.setAccessible(true);
				f.setInt(canvas, values[i]);
			}
		} catch (Exception e) {
			// The Runnable that calls enter cannot throw checked exceptions, so reflection
			// failures are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	private static void waitFor(String field, int value) throws Exception {
		// Polls every 20 ms, up to 1500 times, which is about 30 seconds. The assert then names
		// the field that never reached the value.
		for (int i = 0; i < 1500 && get(field) != value; i++)
			Thread.sleep(20);
		assertEquals(field, value, get(field));
	}

	private static void press(int key) throws Exception {
		display.keyPressed(key);
		// The 150 ms pauses let the game loop see the press and the release in separate frames.
		Thread.sleep(150);
		display.keyReleased(key);
		Thread.sleep(150);
	}

	/** Runs job on the game's own thread between two frames. */
	private static void onGame(final Runnable job) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs the job on the display's event thread between frames, so the field
		// writes never land in the middle of a frame. If the job has not run within 5 seconds, the
		// test fails.
		Display.getDisplay(BioMain.instance).callSerially(new Runnable() {
			public void run() {
				job.run();
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** A new game, then mission `level` as the loadout starts it: Lena alone, nothing in the slots. */
	private static void startMission(final int level) throws Exception {
		onGame(new Runnable() {
			public void run() {
				canvas.gameData.newGame();
				// Saving the new game resets store 0, so savedRecord below shows only what this
				// mission wrote.
				canvas.gameData.saveAll();
				GameState s = canvas.renderer;
				s.level = level;
				s.character = 0;
				s.team[0] = 0;
				s.team[1] = -1;
				for (int i = 0; i < 4; i++)
					s.slotItems[i] = -1;
				enter(4);
			}
		});
		// enter sets only nextScreen, so the test waits until the canvas actually shows screen 4.
		waitFor("shownScreen", 4);
	}

	private static byte[] savedRecord() throws Exception {
		// Opens store 0 directly to read what is stored, bypassing GameData's buffer.
		RecordStore rs = RecordStore.openRecordStore("0", false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	private static int savedInt(byte[] record, int pos) {
		// A big-endian int: bytes 0, 0, 1, 2 give 258.
		return (record[pos] & 0xFF) << 24 | (record[pos + 1] & 0xFF) << 16 | (record[pos + 2] & 0xFF) << 8 | (record[pos + 3] & 0xFF);
	}

	@Test
	public void turningAndShootingDefeatsMissionOnesEnemiesAndClearsIt() throws Exception {
		startMission(1);
		// Both keys stay held until the result screen 12 appears, and letGo releases them.
		display.keyPressed(FIRE);
		display.keyPressed(LEFT);
		waitFor("shownScreen", 12);
		GameState s = canvas.renderer;
		assertTrue(s.missionCleared);
		assertEquals(3, s.resultFigures[1]);
		assertTrue(s.missionRank >= 2);
		assertEquals(2, get("step"));
	}

	@Test
	public void standingStillLetsTheEnemiesWinAndNothingIsSaved() throws Exception {
		startMission(1);
		waitFor("shownScreen", 12);
		assertFalse(canvas.renderer.missionCleared);
		assertEquals(0, canvas.renderer.health[0]);
		// The grade byte of mission 1 keeps the value from the save that startMission wrote, so a
		// lost mission writes no grade.
		assertEquals(1, savedRecord()[103 + 1]);
	}

	@Test
	public void clearedResultIsSavedAndOpensTheNextMissions() throws Exception {
		onGame(new Runnable() {
			public void run() {
				canvas.gameData.newGame();
				GameState s = canvas.renderer;
				s.level = 1;
				s.missionCleared = true;
				s.missionRank = 4;
				s.foundCount = 1;
				s.foundItems[0] = 17;
				enter(8);
			}
		});
		// Result screen 8 is ready at step 2. Two fire presses then move on, and the mission
		// screen 6 follows.
		waitFor("step", 2);
		press(FIRE);
		press(FIRE);
		waitFor("nextScreen", 6);
		byte[] record = savedRecord();
		// Mission 1 is stored with grade 4, missions 2 to 4 are set to 1, the ints at 329 and 289
		// are 1, and byte 254 holds the found item 17.
		assertEquals(4, record[103 + 1]);
		for (int next = 2; next <= 4; next++)
			assertEquals(1, record[103 + next]);
		assertEquals(1, savedInt(record, 329));
		assertEquals(1, savedInt(record, 289));
		assertEquals(17, record[254]);
	}

	@Test
	public void replayOfAClearedFinalMissionKeepsTheBestTotalAndShowsTheLast() throws Exception {
		onGame(new Runnable() {
			public void run() {
				canvas.gameData.newGame();
				// Mission 100 starts at grade 3, and both ints at 222 and 226 start at 900, so the
				// replay's lower total shows up only in 226.
				canvas.gameData.saveBuffer[103 + 100] = 3;
				canvas.gameData.writeInt(333, 1);
				canvas.gameData.writeInt(222, 900);
				canvas.gameData.writeInt(226, 900);
				enter(2);
			}
		});
		waitFor("shownScreen", 2);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("shownScreen", 17);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		waitFor("nextScreen", 15);
		assertEquals(1, get("replayMode"));
		waitFor("shownScreen", 13);
		press(FIRE);
		waitFor("shownScreen", 14);
		press(FIRE);
		waitFor("shownScreen", 7);
		press(UP);
		press(FIRE);
		waitFor("shownScreen", 4);
		// Up is held through the play until result screen 12 appears, because mission 100 clears
		// with up held.
		display.keyPressed(UP);
		waitFor("shownScreen", 12);
		display.keyReleased(UP);
		int total = canvas.renderer.missionScore;
		assertTrue(canvas.renderer.missionCleared);
		press(FIRE);
		press(FIRE);
		waitFor("shownScreen", 17);
		// Offset 222 keeps the better 900, while 226 takes this play's lower total.
		assertEquals(900, canvas.gameData.readInt(222));
		assertEquals(total, canvas.gameData.readInt(226));
		assertTrue(total < 900);
	}

	@Test
	public void hidingPausesThePlayAndStartAppResumesIt() throws Exception {
		startMission(1);
		waitFor("step", 1);
		// The pause lets the play run some frames before it is hidden.
		Thread.sleep(300);
		onGame(new Runnable() {
			public void run() {
				canvas.hideNotify();
			}
		});
		// hideNotify sets playState 7 at once. It is still 7 after 500 ms, so the loop does not
		// resume play by itself, and the frame shows the red pause title at y 90.
		assertEquals(7, canvas.renderer.playState);
		Thread.sleep(500);
		assertEquals(7, canvas.renderer.playState);
		assertTrue(redTextIn(MicroEmu.frame(), 90));
		onGame(new Runnable() {
			public void run() {
				BioMain.instance.startApp();
			}
		});
		// startApp puts playState back to 4, and after 300 ms of frames the red title is gone.
		assertEquals(4, canvas.renderer.playState);
		Thread.sleep(300);
		assertFalse(redTextIn(MicroEmu.frame(), 90));
	}

	/** Whether the 14 rows from y hold text of style 0 (red), as the pause's title. */
	private static boolean redTextIn(BufferedImage frame, int y) {
		// Scans the full width of the 14 rows from y for the exact colour 0xFF3030.
		for (int row = y; row < y + 14; row++)
			for (int x = 0; x < frame.getWidth(); x++)
				if ((frame.getRGB(x, row) & 0xFFFFFF) == 0xFF3030)
					return true;
		return false;
	}
}
