/*
 * Calls GameCanvas methods directly on a canvas that is built but never shown, with no MIDlet
 * running. The emulator is set up once for the class, and each test gets its own canvas with a new
 * game, so save changes do not carry from one test to the next. Private methods and fields are
 * reached by reflection through call, set and get. press puts a key through one updateKeyState, so
 * the screen method a test calls next sees it as freshly pressed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest {

	private GameCanvas canvas;

	@BeforeClass
	public static void setUpEmulator() throws Exception {
		MicroEmu.setUp();
	}

	@Before
	public void setUp() {
		canvas = new GameCanvas();
		canvas.gameData.newGame();
	}

	private Object call(String method) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(canvas);
	}

	private void set(String field, int value) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(field);
		f.setAccessible(true);
		f.setInt(canvas, value);
	}

	private int get(String field) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(canvas);
	}

	/**
	 * updateKeyState runs between press and release so that the press is latched into keyPressed
	 * before the release clears keyHeld.
	 */
	private void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.updateKeyState();
		canvas.keyReleased(keyCode);
	}

	@Test
	public void missionIsOpenOnlyWhenEveryFileMappedToItIsInTheSuite() {
		GameData d = canvas.gameData;
		// With fileList[0] naming a jar that is not in the suite and actionIds[37] set to 5,
		// hasItemFiles fails for 5 and holds for 6, which no entry of actionIds names.
		d.fileList[0] = "no-such-file.jar";
		d.actionIds = new int[38];
		d.actionIds[37] = 5;
		assertFalse(canvas.hasItemFiles(5));
		assertTrue(canvas.hasItemFiles(6));
	}

	@Test
	public void keyRulesAcceptOnlyTheirValues() {
		// The third argument changes the outcome for one rule and value: rule 3 with true accepts
		// 2 but not 1, and with false it accepts 1.
		assertTrue(canvas.isItemAllowed(3, 2, true));
		assertFalse(canvas.isItemAllowed(3, 1, true));
		assertTrue(canvas.isItemAllowed(3, 1, false));
		assertFalse(canvas.isItemAllowed(1, 5, false));
		assertFalse(canvas.isItemAllowed(8, 7, false));
		assertFalse(canvas.isItemAllowed(6, 50, true));
		assertTrue(canvas.isItemAllowed(11, 5, true));
	}

	@Test
	public void gradeOfAMissionGivesItsCardState() {
		GameData d = canvas.gameData;
		// Indexed by the grade stored at saveBuffer[103 + mission]: grade 0 gives card state 4,
		// grade 1 gives 0, grade 2 gives 3, grade 3 gives 2 and grade 4 gives 1.
		int[] states = { 4, 0, 3, 2, 1 };
		for (int grade = 0; grade <= 4; grade++) {
			d.saveBuffer[103 + 20] = (byte) grade;
			assertEquals(states[grade], canvas.getMissionState(20));
		}
		// The grade is still 4 from the last pass of the loop, yet the ints at 289 and 329 change
		// the state to 5.
		d.writeInt(289, 20);
		d.writeInt(329, 1);
		assertEquals(5, canvas.getMissionState(20));
	}

	@Test
	public void bonusMissionOpensWithItsCondition() {
		GameData d = canvas.gameData;
		// 19 is the last value at 333 that keeps unlock 1 shut, and 20 opens mission 85. Unlock 2
		// needs item 41 and gives 73, and unlock 10 needs saveBuffer[113] set to 4 and gives 79.
		d.writeInt(333, 19);
		assertEquals(0, canvas.checkUnlock(1));
		d.writeInt(333, 20);
		assertEquals(85, canvas.checkUnlock(1));
		assertEquals(0, canvas.checkUnlock(2));
		d.setItem(41);
		assertEquals(73, canvas.checkUnlock(2));
		assertEquals(0, canvas.checkUnlock(10));
		d.saveBuffer[113] = 4;
		assertEquals(79, canvas.checkUnlock(10));
	}

	@Test
	public void keyReleasedWhileHiddenStaysReleased() {
		canvas.keyPressed(Canvas.KEY_NUM5);
		canvas.updateKeyState();
		// hideNotify comes between the press and the release, but the release still clears
		// keyHeld, and the next press of key 5 is reported as new with mask 0x20.
		canvas.hideNotify();
		canvas.keyReleased(Canvas.KEY_NUM5);
		canvas.updateKeyState();
		assertEquals(0, canvas.keyHeld);
		canvas.keyPressed(Canvas.KEY_NUM5);
		canvas.updateKeyState();
		assertEquals(0x20, canvas.keyPressed);
	}

	@Test
	public void starAndTwoLeaveTheItemScreenButOtherDigitsDoNot() throws Exception {
		int[] keys = { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_NUM2 };
		int[] subModes = { 2, 2, 2, 2, 90, 90 };
		for (int i = 0; i < keys.length; i++) {
			set("subMode", 2);
			press(keys[i]);
			call("runSlotSelect");
			assertEquals(subModes[i], get("subMode"));
		}
	}

	@Test
	public void leavingItem14ReturnsBothSlotItemsToTheBag() throws Exception {
		canvas.gameData.allText = new String[329];
		// The 15 bag cells from save offset 239 are emptied with -1, then items 5 and 6 go into
		// the first two.
		for (int i = 0; i < 15; i++)
			canvas.gameData.saveBuffer[239 + i] = -1;
		canvas.gameData.saveBuffer[239] = 5;
		canvas.gameData.saveBuffer[240] = 6;
		// lastWeapon 14 with step 1 makes updateLoadout set the loadout up before the picks at
		// step 3.
		canvas.lastWeapon = 14;
		set("step", 1);
		call("updateLoadout");
		// slot 2 from bag cell 0, then from cell 1, which takes back the first item; then slot 0
		// from the empty weapon cell
		int[][] picks = { { 2, 0 }, { 2, 1 }, { 0, 0 } };
		for (int i = 0; i < picks.length; i++) {
			set("step", 3);
			canvas.menuIndex = picks[i][0];
			canvas.cursorCol[picks[i][0] == 0 ? 0 : 1] = picks[i][1];
			// 0x10000 is the fire mask, the same value GameStateTest uses for FIRE. cursorCol[0]
			// picks for slot 0, and cursorCol[1] picks for the item slots.
			canvas.keyPressed = 0x10000;
			call("updateLoadout");
		}
		assertEquals(-1, canvas.renderer.slotItems[2]);
		int found = 0;
		// The sum only comes to 11 when 5 and 6 are each back in the bag once: a lost item or a
		// doubled one gives 5, 6, 10 or 16.
		for (int i = 0; i < 15; i++)
			if (canvas.bagItems[i] == 5 || canvas.bagItems[i] == 6)
				found += canvas.bagItems[i];
		assertEquals(5 + 6, found);
	}

	@Test
	public void resultRetriedAfterTheMissionFileFailedAddsTheBonusOnce() throws Exception {
		GameState s = canvas.renderer;
		s.level = 100;
		s.missionCleared = true;
		s.missionRank = 4;
		s.missionScore = 500;
		String[] missions = GameData.resourceFiles[24];
		GameData.resourceFiles[24] = new String[] { "no-such-file", ".mis" };
		// The finally puts back the static resourceFiles entry, which every canvas shares, so
		// later tests read the real mission file.
		try {
			call("saveProgress");
		} finally {
			GameData.resourceFiles[24] = missions;
		}
		// The failed save leaves step at 0, so the retry runs the whole save again, and the 2
		// point bonus must still be added only once: 500 becomes 502, both in missionScore and in
		// the int at 226.
		assertEquals(0, get("step"));
		call("saveProgress");
		assertEquals(1, get("step"));
		// one mission at rank A: 1 done plus 1 at A
		assertEquals(500 + 2, s.missionScore);
		assertEquals(502, canvas.gameData.readInt(226));
	}

	@Test
	public void wrapKeepsEmptyTextAndATrailingNewline() {
		Font font = Font.getDefaultFont();
		// Empty text gives one empty line, and a trailing newline adds an empty last line, so
		// "Go\n" wraps to two lines.
		assertArrayEquals(new String[] { "" }, canvas.wrapText("", 100, font));
		assertArrayEquals(new String[] { "Go", "" }, canvas.wrapText("Go\n", 100, font));
	}
}
