/*
 * Follows a stage from the map through the briefing and the mode choice into play, then checks
 * special stages, the last stages and replays. Each test seeds progress with save and reads the
 * game's values and the re2d record to check the order of the screens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The way into a stage, the special stages, the last stages and the replay. */
public class MissionsStagesTest extends MissionsJobs {

	@Test
	public void mapBriefingAndModeSelectLeadIntoPlay() throws Exception {
		save(0, 1, 0, 6); // stage 6 cleared, the power shot mode owned
		hub();
		key(FIRE);
		await(4);
		// The map opens with stage 11 selected for this seeded progress.
		assertEquals((byte) 11, get("currentStage"));
		key(FIRE);
		await(21);
		String[] briefing = (String[]) get("wrappedLines");
		assertEquals("...Flooded Tunnel", briefing[0]);
		// The briefing's wrapped lines hold the stage title, a hint and the weapon to be used.
		assertTrue(Arrays.asList(briefing).containsAll(Arrays.asList("Hint:", "Weapon:", "Handgun")));
		key(FIRE);
		await(20);
		key(RIGHT);
		key(FIRE);
		await(33);
		// RIGHT on the mode screen picked the power shot mode, stored as 1.
		assertEquals((byte) 1, get("mode"));
		key(FIRE);
		play();
		assertEquals((byte) 11, get("currentStage"));
	}

	@Test
	public void aSpecialStageGivesItsRewardAndTheEndingThenTheMapStartsOver() throws Exception {
		save(0, 0, 0, 26); // special stage 37 open
		hub();
		toPlay();
		assertEquals((byte) 37, get("currentStage"));
		win();
		await(29);
		// The reward screen names the shotgun on its second wrapped line.
		assertEquals("Shotgun", ((String[]) get("wrappedLines"))[1]);
		key(FIRE);
		await(30);
		assertEquals("You fought your way out and got away", ((String[]) get("wrappedLines"))[0]);
		key(FIRE);
		await(8);
		// After the ending, byte 3 of re2d is 1.
		assertEquals(1, record("re2d")[3]);
		key(FIRE);
		await(4);
		assertEquals((byte) 1, get("currentStage"));
	}

	@Test
	public void theLastStagesEndOnTheFinalScreen() throws Exception {
		save(31, 0, 0, 36); // stages 47 to 49 open
		hub();
		key(FIRE);
		await(4);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		// Each win moves straight to the next of stages 49 to 51, whose briefing opens in turn.
		for (int stage = 49; stage <= 51; stage++) {
			await(21);
			assertEquals((byte) stage, get("currentStage"));
			toPlayFromBriefing();
			win();
			await(8);
			key(FIRE);
		}
		await(29);
		key(FIRE);
		await(34);
		// The final screen takes FIRE only once endingReady is true.
		until("endingReady", true);
		key(FIRE);
		await(3);
		assertEquals((byte) 1, get("currentStage"));
	}

	@Test
	public void aClearedStageCanBeReplayedWithTheReplayPass() throws Exception {
		save(0, 16, 0, 1);
		hub();
		key(DOWN);
		key(DOWN);
		key(FIRE);
		await(31);
		key(FIRE); // stage 2 is not cleared
		await(31);
		key(UP);
		key(FIRE);
		await(21);
		assertEquals((byte) 1, get("currentStage"));
		byte[] saved = record("re2d");
		toPlayFromBriefing();
		win();
		await(8);
		key(FIRE);
		await(31);
		// A replayed stage leaves the saved record unchanged.
		assertArrayEquals(saved, record("re2d"));
	}
}
