/*
 * Tests GameData's save record, its mission line parser and its message loading on one canvas that
 * the class builds once and all its tests share. Static resourceFiles entries that a test points
 * at test resources are put back in a finally, so later tests load the real files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameDataTest {

	private static GameCanvas canvas;

	@BeforeClass
	public static void setUp() throws Exception {
		MicroEmu.setUp();
		canvas = new GameCanvas();
	}

	@Test
	public void saveIsWrittenToStoreZeroAndReadBack() {
		GameData d = canvas.gameData;
		// The record is cleared with null before the load. The fresh load then sets byte 2 to 1
		// and the int at 4 to the number passed in, and leaves -1 at int 8 and byte 288.
		d.writeRecord(0, null);
		d.loadGame(0, 356212);
		assertEquals(1, d.saveBuffer[2]);
		assertEquals(356212, d.readInt(4));
		assertEquals(-1, d.readInt(8));
		assertEquals(-1, d.saveBuffer[288]);

		d.saveBuffer[1] = 2;
		d.setItem(38);
		d.writeInt(333, 12);
		d.saveAll();

		// A second GameData loads the saved record and sees the stage from byte 1, item 38 and the
		// int at 333. The int at 4 comes out as 7, the value passed to loadGame, not the saved
		// 356212.
		GameData loaded = new GameData(canvas);
		loaded.loadGame(0, 7);
		assertEquals(2, loaded.stage);
		assertTrue(loaded.hasItem(38));
		assertEquals(12, loaded.readInt(333));
		assertEquals(7, loaded.readInt(4));
	}

	@Test
	public void missionLineGivesItsCountedFieldsAndDropsALastFieldWithoutComma() {
		byte[] mis = "3,10,11,\r\n5,1,2,3,4\r\n".getBytes();
		int[] first = canvas.gameData.parseLineValues(mis, 0);
		assertEquals(3, first[0]);
		assertEquals(10, first[1]);
		assertEquals(11, first[2]);
		assertEquals(0, first[3]);

		int[] second = canvas.gameData.parseLineValues(mis, 1);
		assertEquals(5, second[0]);
		assertEquals(3, second[3]);
		assertEquals(0, second[4]);
	}

	@Test
	public void missingMissionLineGivesNull() {
		assertNull(canvas.gameData.parseLineValues("3,10,11,\r\n".getBytes(), 4));
	}

	@Test
	public void messageStopsAtItsLineCountAtTheEndOfTheMessagesAndKeepsItsUtf8Text() throws Exception {
		String[] notes = GameData.resourceFiles[41], frenchNotes = GameData.resourceFiles[57];
		GameData.resourceFiles[41] = GameData.resourceFiles[57] = new String[] { "notes", ".mis" };
		try {
			// Two lines from offset 2 go into messages 8 and 9, each keeping its carriage return,
			// and the second keeps the newline in front of it.
			canvas.gameData.loadMessage(1, 41, 8, 2);
			canvas.language = 1; // French, whose texts are read as text
			canvas.gameData.loadMessage(0, 41, 0, 1);
		} finally {
			canvas.language = 0;
			GameData.resourceFiles[41] = notes;
			GameData.resourceFiles[57] = frenchNotes;
		}
		// UTF-8 text on a handset whose own charset is another (the tests run with ISO-8859-1)
		assertEquals("z\u00e9ro\r", canvas.gameData.messages[0]);
		assertEquals("first\r", canvas.gameData.messages[8]);
		assertEquals("\nsecond\r", canvas.gameData.messages[9]);
		// the replay screen's reader of a block it holds
		canvas.gameData.messages[1] = "story";
		// Only message 9 is filled from block 1, and message 1 keeps "story", so the reader writes
		// just the slots asked for.
		canvas.gameData.loadPageText("#\r\nname\r\nnext\r\n#".getBytes(), 1, 9, 1);
		assertEquals("name\r", canvas.gameData.messages[9]);
		canvas.gameData.loadPageText("#\r\nn\u00e4me\r\n#".getBytes("UTF-8"), 1, 0, 1);
		assertEquals("n\u00e4me\r", canvas.gameData.messages[0]);
		assertEquals("story", canvas.gameData.messages[1]);
	}
}
