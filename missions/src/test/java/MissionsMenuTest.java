/*
 * Drives the game through its title menus with the helpers inherited from MissionsJobs. Each test
 * sends keys, waits with await, then checks game values read by name with get and stored bytes
 * read with record. Tests that need a run in progress seed it with save before start or title, and
 * the others begin with none. The steps in each test follow the order of the screens, so one
 * step's keys act on the screen the step before it waited for.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the title, the progress hub with the items, the options and the exit. */
public class MissionsMenuTest extends MissionsJobs {

	@Test
	public void startShowsTheLogoAndTheLanguagesKeepsTheLanguageAndTheTitleAsksBeforeANewGame() throws Exception {
		start();
		// Polls the centre pixel of the emulator frame until it is no longer black, failing after
		// three seconds; the mask drops the alpha byte so that only the colour is tested.
		for (long end = System.currentTimeMillis() + 3000; (MicroEmu.frame().getRGB(120, 160) & 0xFFFFFF) == 0; Thread.sleep(10))
			assertTrue("logo", System.currentTimeMillis() < end);
		await(35);
		// With no stored language, the language list opens on its first entry.
		assertEquals((byte) 0, get("menuIndex"));
		key(DOWN);
		key(DOWN);
		key(FIRE);
		await(3); // through the loading bar, with its caption from boot.txt
		assertEquals("Loading...", ((String[]) get("bootStrings"))[0]);
		// Two DOWN presses from entry 0 picked language 2, and the lg record keeps that index as a
		// big-endian int.
		assertEquals(2, new DataInputStream(new ByteArrayInputStream(record("lg"))).readInt());
		assertEquals((byte) 2, get("menuSize")); // new game and options
		key(FIRE);
		await(2); // nothing to lose: no question
		// Seeds a run in progress so that the title screen offers continue.
		save(0, 0, 0, 1);
		start();
		await(35);
		// After the restart, the language list opens on the stored entry 2 rather than 0.
		assertEquals((byte) 2, get("menuIndex"));
		key(FIRE);
		await(3);
		assertEquals((byte) 3, get("menuSize")); // and continue
		key(FIRE);
		await(2);
		// Continuing the seeded run offers stages 2, 3 and 4 as the next choices.
		assertArrayEquals(new byte[] {2, 3, 4}, (byte[]) get("nextStages"));
		key(BACK);
		await(3);
		key(DOWN);
		key(FIRE); // new game
		await(32);
		// With a run in progress a new game asks first, and this first answer keeps the run.
		key(DOWN);
		key(FIRE); // no
		await(3);
		key(DOWN);
		key(FIRE);
		await(32);
		key(FIRE); // yes: the run starts again at stage 1
		await(2);
		assertArrayEquals(new byte[] {1, -1, -1}, (byte[]) get("nextStages"));
		assertEquals((byte) 0, get("lastStage"));
	}

	@Test
	public void aScreenThatFailsLeavesTheGameRunning() throws Exception {
		title();
		// The player is kept so that it can be put back once the failed set-up has been seen.
		Object sound = get("soundPlayer");
		key(UP);
		key(FIRE);
		await(14);
		set("soundPlayer", null); // the sound screen's set-up plays a sound
		key(FIRE);
		frames(3);
		// After three frames the sub-state is back at 0 instead of the loop having stopped.
		assertEquals((byte) 0, get("subState"));
		set("soundPlayer", sound);
		// With the player restored, the same screen must still open, which shows the failure left
		// the game running.
		await(16);
	}

	@Test
	public void exitTypesItsTextShowsTheAgeBannerAndEndsTheMIDlet() throws Exception {
		title();
		MIDlet midlet = (MIDlet) get("midlet");
		key(BACK);
		await(24);
		key(FIRE);
		await(26);
		String text = ((String[]) get("strings"))[73];
		// Waits up to twenty seconds for the revealed count to reach the exit text's length plus
		// 16; the exit text is entry 73 of the loaded strings.
		for (long end = System.currentTimeMillis() + 20000; (Integer) get("revealedChars") < text.length() + 16; Thread.sleep(20))
			assertTrue("text typed", System.currentTimeMillis() < end);
		// The MIDlet counts as ended once the bridge holds no context for it, checked for up to
		// five seconds.
		for (long end = System.currentTimeMillis() + 5000; MIDletBridge.getMIDletContext(midlet) != null; Thread.sleep(20))
			assertTrue("MIDlet ended", System.currentTimeMillis() < end);
	}

	@Test
	public void progressHubLeadsToTheMapTheReplayAndTheItemsWhichDescribeOwnedItemsOnly() throws Exception {
		hub();
		key(FIRE);
		await(4);
		key(BACK);
		await(2);
		key(UP);
		key(FIRE);
		await(31);
		key(BACK);
		await(2);
		key(UP);
		key(FIRE);
		await(11);
		key(FIRE); // weapons
		await(12);
		key(RIGHT);
		key(FIRE);
		await(13);
		// The owned handgun's description wraps into lines that include its name and its clip
		// size.
		assertTrue(Arrays.asList((String[]) get("wrappedLines")).containsAll(Arrays.asList("Handgun", "Clip: 8 rounds")));
		key(BACK);
		await(12);
		key(RIGHT);
		key(FIRE); // the shotgun is not owned yet
		// The awaited state is still 12, so no description opens for an item the player does not
		// own.
		await(12);
		key(BACK);
		await(11);
		key(BACK);
		await(2);
		key(BACK);
		await(3);
	}

	@Test
	public void optionsSetAndSaveSoundAndVibrationShowHelpAndAboutAndResetProgress() throws Exception {
		save(0, 0, 0, 1);
		title();
		key(UP);
		key(FIRE);
		await(14);
		key(FIRE);
		await(16);
		key(RIGHT);
		key(BACK);
		await(14);
		// RIGHT changed the sound setting and BACK saved it, leaving 3 in byte 1 of re2d.
		assertEquals(3, record("re2d")[1]);
		key(DOWN);
		key(FIRE);
		await(17);
		key(RIGHT);
		key(BACK);
		await(14);
		// The vibration setting is saved the same way, in byte 2 of re2d.
		assertEquals(0, record("re2d")[2]);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		await(15);
		assertEquals("Goal", ((String[]) get("helpText"))[0]);
		key(BACK);
		await(14);
		for (int i = 0; i < 3; i++)
			key(DOWN);
		key(FIRE);
		await(18);
		// Only the first two lines of the about text are compared.
		assertArrayEquals(new String[] {"Missions", "Version 1.0.0"}, Arrays.copyOf((String[]) get("aboutText"), 2));
		key(BACK);
		await(14);
		key(UP);
		key(FIRE);
		await(19);
		assertEquals((byte) 1, get("menuIndex")); // no
		key(UP);
		key(FIRE);
		await(3);
		assertEquals((byte) 2, get("menuSize")); // nothing to continue
		// After the reset, bytes 9 to 11 of the saved record hold 0, 1 and 0.
		assertArrayEquals(new byte[] {0, 1, 0}, Arrays.copyOfRange(record("re2d"), 9, 12));
	}
}
