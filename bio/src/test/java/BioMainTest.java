import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu jobs of BioMain, each from a fresh start of the MIDlet in the headless emulator: keys go
 * in through the canvas, and the screen, the saved record or the frame come out.
 */
public class BioMainTest {

	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	private BioMain midlet;
	private GameCanvas canvas;
	/** The display's event thread, which runs the game loop. */
	private Thread loop;

	@Before
	public void clearStores() throws Exception {
		MicroEmu.setUp();
		String[] stores = { "0", "2", "lg" };
		for (int i = 0; i < stores.length; i++) {
			try {
				RecordStore.deleteRecordStore(stores[i]);
			} catch (Exception e) {
			}
		}
	}

	/** Ends the MIDlet as its quit does, then waits for its game loop to stop. */
	@After
	public void quit() throws Exception {
		if (midlet == null)
			return;
		if (MIDletBridge.getMIDletContext(midlet) != null)
			midlet.quit();
		loop.join(5000);
		midlet = null;
	}

	/** Starts the MIDlet on the saved game in data (none when null). */
	private void start(GameData data) throws Exception {
		if (data != null)
			data.saveAll();
		midlet = (BioMain) MicroEmu.startMIDlet(BioMain.class);
		canvas = BioMain.gameCanvas;
		loop = null;
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				loop = Thread.currentThread();
			}
		});
		until("the game loop", () -> loop != null);
	}

	/** Starts, takes the preselected language and waits for the title menu. */
	private void startToTitle(GameData data) throws Exception {
		start(data);
		waitFor(-1, 0);
		keys(FIRE);
		waitFor(1, data == null ? 2 : 1);
	}

	/** A save to start from: a new game, with what the test adds. */
	private GameData save() throws Exception {
		GameData data = new GameCanvas().gameData;
		data.newGame();
		return data;
	}

	private int get(String field) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(canvas);
	}

	private interface Check {
		boolean holds() throws Exception;
	}

	/** Waits up to ten seconds for the check to hold. */
	private void until(String what, Check check) throws Exception {
		for (int i = 0; !check.holds(); i++) {
			if (i == 2000)
				throw new AssertionError("no " + what);
			Thread.sleep(5);
		}
	}

	/** Waits until the canvas runs screen `screen` at step `step`, ready for keys. */
	private void waitFor(int screen, int step) throws Exception {
		until("screen " + screen + " step " + step + " (at " + get("nextScreen") + " step " + get("step") + ")",
				() -> get("nextScreen") == screen && get("step") == step && canvas.active);
	}

	/** Presses and releases each key in turn, the press and the release each seen by a frame. */
	private void keys(int... codes) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod("keyToMask", int.class);
		m.setAccessible(true);
		for (int code : codes) {
			int mask = (Integer) m.invoke(canvas, code);
			canvas.keyPressed(code);
			until("press of " + code, () -> (canvas.keyHeld & mask) != 0);
			canvas.keyReleased(code);
			until("release of " + code, () -> (canvas.keyHeld & mask) == 0);
		}
	}

	private Object field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	/** The colour of a pixel of the last frame on the display. */
	private int pixel(int x, int y) {
		return MicroEmu.DISPLAY.getDisplayImage() == null ? -1 : MicroEmu.frame().getRGB(x, y) & 0xFFFFFF;
	}

	/** The saved record, as the next start would load it. */
	private byte[] saved() throws Exception {
		return canvas.gameData.readRecord(0);
	}

	@Test
	public void startShowsTheLogoThenLoadsInTheLanguageKeptInLg() throws Exception {
		start(null);
		until("logo", () -> pixel(120, 160) == 0x404040);
		assertEquals(-2, get("nextScreen"));

		waitFor(-1, 0);
		assertEquals(0, canvas.language);
		keys(DOWN, DOWN, FIRE);
		waitFor(1, 2);
		assertEquals(3, get("loadCounter"));
		assertNotNull(canvas.renderer.stageData[1]);
		for (int i = 0; i < canvas.icons.length; i++)
			assertNotNull(canvas.icons[i]);
		assertEquals("NEW GAME", canvas.gameData.allText[197]);
		assertEquals(2, canvas.gameData.readLanguage());

		quit();
		start(null);
		waitFor(-1, 0);
		assertEquals(2, canvas.language);
	}

	@Test
	public void newGameAsksBeforeOverwritingTheSaveThenOffersTheChapters() throws Exception {
		GameData data = save();
		data.setItem(40);
		data.saveBuffer[110] = 4;
		startToTitle(data);
		keys(DOWN, FIRE);
		waitFor(1, 4);
		keys(FIRE);
		waitFor(16, 1);
		assertEquals(1, saved()[0]);
		assertEquals(0, saved()[110]);
		until("arrow beside the chapter", () -> pixel(75, 125) == 0xC0C0C0);

		keys(RIGHT);
		assertEquals(1, canvas.renderer.textureSet);
		keys(RIGHT);
		assertEquals(0, canvas.renderer.textureSet);
		keys(LEFT, FIRE);
		waitFor(2, 1);
		assertEquals(1, canvas.gameData.saveBuffer[101]);
		assertEquals(0, canvas.renderer.chapter);
	}

	@Test
	public void continueCarriesOnTheRunToTheNextMissionsAndTheirBonus() throws Exception {
		GameData data = save();
		data.setItem(40);
		data.saveBuffer[100] = 7;
		data.saveBuffer[103 + 1] = 4;
		data.writeInt(289, 1);
		data.writeInt(329, 1);
		data.writeInt(333, 12);
		startToTitle(data);
		keys(FIRE);
		waitFor(1, 3);
		keys(FIRE);
		waitFor(2, 1);
		assertEquals(6, canvas.renderer.chapter);
		assertEquals(12, canvas.missionOptions[0]);

		keys(FIRE);
		waitFor(6, 2);
		assertEquals(3, canvas.slotCount);
		int[] next = { 2, 3, 4 };
		for (int i = 0; i < 3; i++) {
			assertEquals(next[i], canvas.missionIds[i]);
			assertTrue(canvas.missionOpen[i]);
		}
		assertEquals(73, canvas.bonusIds[0]);
		assertEquals(0, canvas.bonusIds[1]);
		keys(RIGHT);
		assertTrue(canvas.bonusChosen[0]);
		assertEquals(1, canvas.gameData.saveBuffer[103 + 73]);

		keys(FIRE);
		waitFor(15, 2);
		assertEquals(73, get("currentIndex"));
		assertEquals("Night Patrol", canvas.gameData.messages[0]);
		assertTrue(canvas.gameData.messages[8].startsWith("Any character"));
		keys(FIRE);
		waitFor(9, 4);
		assertEquals(73, canvas.renderer.level);
	}

	@Test
	public void deploymentAndLoadoutTakeOnlyWhatTheMissionAllows() throws Exception {
		GameData data = save();
		data.setItem(14);
		data.setItem(5);
		data.writeInt(333, 20);
		startToTitle(data);
		keys(FIRE);
		waitFor(2, 1);
		keys(FIRE);
		waitFor(6, 2);
		keys(RIGHT, FIRE);
		waitFor(15, 2);
		keys(FIRE);
		waitFor(9, 4);
		// bonus mission 85: only Lena Cross (characters row 0, the last cell) may go
		assertEquals(10, canvas.equipmentRule);
		assertEquals(6, canvas.cursorRow[0] * 3 + canvas.cursorCol[0]);
		keys(UP, LEFT, LEFT, FIRE);
		assertEquals(4, get("step"));
		keys(RSK);
		waitFor(9, 4);
		assertEquals(1, canvas.menuIndex);
		assertEquals(11, get("previewParts"));
		keys(DOWN, RIGHT, RIGHT, RIGHT, FIRE);
		waitFor(7, 2);
		assertEquals(0, canvas.renderer.team[0]);
		assertEquals(-1, canvas.renderer.team[1]);

		// the knife (14) opens item slots 2 and 3; the rule turns the ammo box (5) away
		keys(FIRE);
		waitFor(7, 3);
		keys(DOWN, RIGHT, RIGHT, FIRE);
		waitFor(7, 2);
		assertEquals(14, canvas.renderer.slotItems[0]);
		keys(DOWN, DOWN);
		assertEquals(2, canvas.menuIndex);
		keys(FIRE);
		waitFor(7, 3);
		keys(FIRE);
		waitFor(7, 2);
		assertEquals(-1, canvas.renderer.slotItems[2]);
		assertEquals(5, canvas.bagItems[0]);
		keys(DOWN, DOWN, FIRE);
		waitFor(4, 1);
		assertEquals(14, canvas.lastWeapon);
	}

	@Test
	public void collectionShowsWhatWasFoundAndItsBonusPicture() throws Exception {
		GameData data = save();
		data.setItem(39);
		startToTitle(data);
		keys(FIRE);
		waitFor(2, 1);
		keys(DOWN, FIRE);
		waitFor(10, 2);
		keys(UP, FIRE);
		waitFor(10, 3);
		assertEquals(4, canvas.menuIndex);
		keys(RIGHT, RSK);
		waitFor(10, 4);
		assertNotNull(field("previewImage"));
		assertEquals(1, get("menuState"));
		keys(LSK);
		waitFor(10, 3);
		keys(LSK);
		waitFor(2, 1);
	}

	@Test
	public void optionsSetSoundAndControlsShowTheCreditsAndResetProgress() throws Exception {
		GameData data = save();
		data.setItem(40);
		startToTitle(data);
		keys(RSK);
		waitFor(3, 1);
		keys(FIRE, RIGHT, FIRE);
		waitFor(3, 1);
		assertEquals(2, canvas.renderer.soundLevel);
		assertEquals(2, saved()[2]);

		keys(DOWN, FIRE, RIGHT, DOWN, FIRE);
		waitFor(3, 1);
		assertEquals(1, canvas.renderer.controlType);
		assertEquals(1, saved()[3]);

		keys(DOWN, FIRE);
		assertEquals(3, get("menuState"));
		assertEquals("[h]Bio", ((String[]) field("creditLines"))[0]);
		keys(FIRE);
		waitFor(3, 1);

		keys(DOWN, FIRE, UP, FIRE);
		waitFor(1, 2);
		assertEquals(0, saved()[0]);
		assertFalse(canvas.gameData.hasItem(40));
	}

	@Test
	public void quitTypesTheFarewellShowsTheAgeBannerAndEnds() throws Exception {
		startToTitle(null);
		keys(LSK);
		waitFor(200, 0);
		keys(UP, FIRE);
		until("farewell typed", () -> canvas.introPosition >= 8);
		assertEquals(-3, get("nextScreen"));
		until("age banner", () -> pixel(120, 160) == 0x303030);
		loop.join(5000);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
