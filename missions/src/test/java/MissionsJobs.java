import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Each job of the game as a player does it: the MIDlet started from its manifest, keys in through
 * the display, the game's own frames in between; the screen state, the saved record or the frame
 * out. A saved 're2d' record stands in for the stages played before.
 */
public abstract class MissionsJobs {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6;

	MissionCanvas game;
	MIDletAccess access;

	@Before
	public void setUp() throws Exception {
		MicroEmu.setUp();
		MissionCanvasTest.deleteSavedGame();
	}

	@After
	public void tearDown() throws Exception {
		if (access != null)
			access.destroyApp(true);
	}

	/** Starts the MIDlet with its manifest, as the README's command does; one started before ends. */
	void start() throws Exception {
		if (access != null)
			access.destroyApp(true);
		access = MIDletBridge.getMIDletAccess(MicroEmu.startMIDlet(MissionsMIDlet.class));
		for (long end = System.currentTimeMillis() + 5000; !(display().getCurrent() instanceof MissionCanvas); Thread.sleep(10))
			assertTrue("the game on the display", System.currentTimeMillis() < end);
		game = (MissionCanvas) display().getCurrent();
	}

	/** Start, then the preselected language: the title. */
	void title() throws Exception {
		start();
		await(35);
		key(FIRE);
		await(3);
	}

	/** The title's first entry: continue, or a new game when there is nothing to continue. */
	void hub() throws Exception {
		title();
		key(FIRE);
		await(2);
	}

	/** From the progress hub: the map's stage, its briefing, no mode, play. */
	void toPlay() throws Exception {
		key(FIRE);
		await(4);
		key(FIRE);
		await(21);
		toPlayFromBriefing();
	}

	/** Fire on the briefing, then on the mode picker if modes are owned, then start. */
	void toPlayFromBriefing() throws Exception {
		key(FIRE);
		if ((Byte) get("modeBits") != 0) {
			await(20);
			key(FIRE);
		}
		await(33);
		key(FIRE);
		play();
	}

	/** The stage is set up; its opening sweep may still run. */
	void play() throws Exception {
		await(6);
	}

	/** The stage's goal is met: enough kills, and the key item taken where the stage asks for it. */
	void win() throws Exception {
		set("keyItemTaken", true);
		set("destroyedUnits", 100);
	}

	/** Waits for a standing unit, moves the aim onto it and waits until the aim is in the given phase. */
	int aim(int phase) throws Exception {
		int target = -1;
		for (long end = System.currentTimeMillis() + 8000; target == -1; Thread.sleep(20)) {
			assertTrue("a unit to aim at", System.currentTimeMillis() < end);
			int[][] units = (int[][]) get("units");
			for (int i = 0; i < units.length; i++)
				if (units[i][1] == 0)
					target = i;
		}
		while ((Integer) get("targetSlot") != target)
			key((Integer) get("targetSlot") > target ? LEFT : RIGHT);
		until("aimPhase", phase);
		return target;
	}

	/** One press and release, handled by the game's next frame. Menus take fire from their third frame on. */
	void key(int code) throws Exception {
		for (long end = System.currentTimeMillis() + 2000; code == FIRE && (Integer) get("frameCounter") < 3; Thread.sleep(10))
			assertTrue("frames go on", System.currentTimeMillis() < end);
		display().keyPressed(code);
		display().keyReleased(code);
		final CountDownLatch delivered = new CountDownLatch(1);
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				delivered.countDown();
			}
		});
		assertTrue("keys delivered", delivered.await(2, TimeUnit.SECONDS));
		frames(1);
	}

	/** Waits until `count` more frames have begun; a frame begins once the one before has ended. */
	void frames(int count) throws Exception {
		int frame = (Integer) get("frameCount");
		for (long end = System.currentTimeMillis() + 2000; (Integer) get("frameCount") < frame + count; Thread.sleep(5))
			assertTrue("frames go on", System.currentTimeMillis() < end);
	}

	/** Waits until the screen is set up and drawn: its second frame has begun. */
	void await(int screen) throws Exception {
		for (long end = System.currentTimeMillis() + 8000; ((Byte) get("screenState")) != screen || ((Byte) get("subState")) == 0
				|| (Integer) get("frameCounter") < 2; Thread.sleep(10))
			if (System.currentTimeMillis() > end)
				fail("screen " + get("screenState") + " instead of " + screen);
	}

	void until(String field, Object value) throws Exception {
		for (long end = System.currentTimeMillis() + 8000; !value.equals(get(field)); Thread.sleep(10))
			if (System.currentTimeMillis() > end)
				fail(field + " " + get(field) + " instead of " + value);
	}

	DisplayAccess display() {
		return access.getDisplayAccess();
	}

	Object get(String field) throws Exception {
		return MissionCanvasTest.get(game, field);
	}

	void set(String field, Object value) throws Exception {
		MissionCanvasTest.set(game, field, value);
	}

	/**
	 * The 're2d' record of a game played before: item bits, mode bits, the count of each supply, the last
	 * stage cleared (0 for none) and the stages open besides the ones it opens.
	 */
	static void save(int items, int modes, int supplies, int lastStage, int... open) throws Exception {
		byte[] data = new byte[9 + 52];
		data[1] = 2; // volume
		data[2] = 1; // vibration
		data[3] = (byte) items;
		data[4] = (byte) modes;
		data[5] = data[6] = data[7] = (byte) supplies;
		data[8] = (byte) lastStage;
		if (lastStage > 0)
			data[9 + lastStage] = 3;
		for (int stage : open)
			data[9 + stage] = 1;
		RecordStore rs = RecordStore.openRecordStore("re2d", true);
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}
}
