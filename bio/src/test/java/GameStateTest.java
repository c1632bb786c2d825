/*
 * Runs GameState, the canvas's renderer, without the display loop: setUp gives it a new game,
 * loaded text and character 0 alone in the team. start sets the level and runs the first frame.
 * play then feeds frames with secondTick set until playRequest reaches 3, and it reports
 * missionCleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the play: what a hit takes, when a mission ends, and the rank. */
public class GameStateTest {

	/**
	 * These are key masks as runState takes them, not device key codes.
	 */
	private static final int FIRE = 0x10000, UP = 0x1000, LEFT = 0x2000;

	private GameState state;

	@BeforeClass
	public static void setUpEmulator() throws Exception {
		MicroEmu.setUp();
	}

	@Before
	public void setUp() {
		GameCanvas canvas = new GameCanvas();
		canvas.gameData.newGame();
		canvas.gameData.loadText();
		canvas.gameData.assignStrings();
		state = canvas.renderer;
		state.character = 0;
		state.team[0] = 0;
		state.team[1] = -1;
	}

	/** Starts mission `level` as GameCanvas does: its first frame. */
	private void start(int level) {
		state.level = level;
		state.playFrames = 0;
		state.playRequest = 0;
		state.runState(0, 0);
	}

	/** Plays `level` holding `keys`, a second to each frame, until it ends; true when cleared. */
	private boolean play(int level, int keys) {
		start(level);
		// The 2000 frame cap turns a mission that never ends into a failure at the assert below
		// instead of a hang.
		for (int frame = 0; frame < 2000 && state.playRequest != 3; frame++) {
			state.secondTick = true;
			// The keys count as newly pressed only on frame 0 and as held on every frame.
			state.runState(frame == 0 ? keys : 0, keys);
		}
		assertEquals(3, state.playRequest);
		return state.missionCleared;
	}

	@Test
	public void hitTakesHealthInItsEnemysRangeAndSomeEnemiesPoison() {
		start(1);
		for (int i = 0; i < 20; i++) {
			// Health is set back to 200 before each hit, so the damage can be read as 200 minus
			// health and checked against columns 4 and 5 of enemy 1's characterData row.
			state.health[0] = 200;
			int damage = state.hit(1);
			assertTrue(damage >= GameData.characterData[1][4] && damage <= GameData.characterData[1][5]);
			assertEquals(200 - damage, state.health[0]);
		}
		assertEquals(0, state.playerCondition);
		// Enemy 23 sets condition 4. Action effect 7 clears it and brings health back to 200 after
		// the hits.
		state.hit(23);
		assertEquals(4, state.playerCondition);
		state.applyActionEffect(7);
		assertEquals(0, state.playerCondition);
		assertEquals(200, state.health[0]);
		assertEquals(10, state.shotDamage(0));
		assertEquals(1, state.shotDamage(6));
	}

	@Test
	public void missionEndsByItsClearCondition() {
		// Mission 1 is cleared by holding fire and left. Mission 100 is cleared with up held and
		// lost standing still, and mission 5 is cleared standing still.
		assertTrue(play(1, FIRE | LEFT));
		assertEquals(3, state.resultFigures[1]);
		assertTrue(play(100, UP));
		assertFalse(play(100, 0));
		assertEquals(90, state.resultFigures[0]);
		assertTrue(play(5, 0));
		assertEquals(40, state.resultFigures[0]);
	}

	@Test
	public void rankComesFromTheStagesScore() {
		start(1);
		// For stage 1, scores of 550 and up give rank 4, 275 to 549 give 3, and 274 gives 2; an
		// uncleared mission gives 0 even at 999.
		assertEquals(4, state.rank(true, 550));
		assertEquals(3, state.rank(true, 549));
		assertEquals(3, state.rank(true, 275));
		assertEquals(2, state.rank(true, 274));
		assertEquals(0, state.rank(false, 999));
	}
}
