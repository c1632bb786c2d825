/*
 * Plays stages through the MissionsJobs helpers: save seeds the items and stage, hub and toPlay
 * reach play, and the tests then drive keys and set game values by name. A test that sets health
 * or reads units acts on the running stage between frames, and until waits for a named value to
 * reach the given one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Play: the shots, the reload, the supplies, the pause and its menu, a loss and a win. */
public class MissionsPlayTest extends MissionsJobs {

	@Test
	public void aShotHitsThePickedTargetTheWeaponReloadsAndSuppliesAreSpentByTheirKeys() throws Exception {
		save(0, 0, 1, 0, 1);
		hub();
		toPlay();
		set("health", 100);
		key(Canvas.KEY_NUM3); // energy pack
		// The energy pack adds 190, taking health from 100 to 290.
		assertEquals(290, get("health"));
		assertEquals((byte) 0, get("repairKits"));
		set("health", 100);
		key(Canvas.KEY_NUM0); // full refill
		assertEquals(500, get("health"));
		assertEquals((byte) 0, get("fullRepairs"));
		// aim returns the index of the unit it aimed at, and that unit's row in units keeps its
		// health at index 5.
		int target = aim(2);
		key(FIRE);
		// One shot spends a round from the clip of 8.
		assertEquals((byte) 7, get("ammo"));
		int unitHealth = ((int[][]) get("units"))[target][5];
		assertTrue(unitHealth < 100);
		key(DOWN);
		// After DOWN, waits for the clip to be full again.
		until("ammo", (byte) 8);
		aim(2); // the unit hit stands again
		key(Canvas.KEY_POUND); // nuke
		assertEquals((byte) 0, get("bombs"));
		// The nuke takes exactly 50 more from the same unit's health.
		assertEquals(unitHealth - 50, ((int[][]) get("units"))[target][5]);
	}

	@Test
	public void aChargedRifleShotFiresOnRelease() throws Exception {
		save(4, 0, 0, 4); // stage 9, with the rifle, open
		hub();
		toPlay();
		assertEquals(3, get("weaponType"));
		int target = aim(4);
		// Press and release go as separate events, so the charge builds while the key is held.
		display().keyPressed(FIRE);
		until("charge", 10);
		display().keyReleased(FIRE);
		until("chargedShots", 1);
		assertTrue(((int[][]) get("units"))[target][5] <= 0);
	}

	@Test
	public void playPausesWhenHiddenAndThePauseMenuOpensSoundHelpItemsRestartAndQuit() throws Exception {
		hub();
		toPlay();
		Display display = Display.getDisplay((MIDlet) get("midlet"));
		// Showing a blank canvas hides the game, which makes play pause.
		display.setCurrent(new Canvas() {
			protected void paint(Graphics g) {
			}
		});
		await(10);
		display.setCurrent(game);
		// Each pair gives the DOWN presses for a pause-menu entry and the state to await, and BACK
		// returns to the pause menu.
		for (int[] entry : new int[][] {{0, 16}, {2, 15}, {3, 11}}) {
			for (int i = 0; i < entry[0]; i++)
				key(DOWN);
			key(FIRE);
			await(entry[1]);
			key(BACK);
			await(10);
		}
		key(BACK);
		until("screenState", (byte) 6);
		frames(1); // the frame that resumed it has ended
		// The sub-state is 2 because play resumed without running its set-up again.
		assertEquals((byte) 2, get("subState")); // resumed, not set up again
		key(BACK);
		await(10);
		key(UP);
		key(UP);
		key(FIRE);
		await(22);
		key(FIRE); // restart
		await(21);
		toPlayFromBriefing();
		key(BACK);
		await(10);
		key(UP);
		key(FIRE);
		await(23);
		key(FIRE); // quit
		await(3);
	}

	@Test
	public void aLossOffersRetryOrQuitAndAWinSavesTheStageAndOpensTheNextOnes() throws Exception {
		hub();
		toPlay();
		set("health", 0);
		await(7);
		key(DOWN);
		key(FIRE); // quit
		await(3);
		key(FIRE);
		await(2);
		toPlay();
		set("health", 0);
		await(7);
		key(FIRE); // retry
		await(21);
		toPlayFromBriefing();
		win();
		await(8);
		byte[] saved = record("re2d");
		// A win stores 1 in byte 8 of re2d, and bytes 9 to 11 become 0, 3 and 1.
		assertEquals(1, saved[8]);
		assertArrayEquals(new byte[] {0, 3, 1}, Arrays.copyOfRange(saved, 9, 12));
		key(FIRE);
		await(4);
		assertArrayEquals(new byte[] {2, 3, 4}, (byte[]) get("nextStages"));
	}
}
