/*
 * Checks that DataTable reads the same values from a CRLF and an LF resource, that entries past a
 * short file's end read back from fixedAt as -10, and that a missing file throws only once a value
 * is read.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataTableTest {

	@Test
	public void readsCountThenTwiceCountValuesWithCrLfOrLf() {
		for (String name : new String[] { "/table.txt", "/lf-table.txt" }) {
			DataTable t = new DataTable(name);
			assertEquals(name, 9 + 10, t.getOffsetValue(1, 10));
			assertEquals(name, (5 << 16) - 10, t.fixedAt(0));
		}
	}

	@Test
	public void shortFileLeavesTheRestUnset() {
		DataTable t = new DataTable("/short-table.txt");
		assertEquals((2 << 16) - 10, t.fixedAt(1));
		assertEquals(-10, t.fixedAt(2));
	}

	@Test(expected = NullPointerException.class)
	public void missingFileLeavesTheTableUnsetWithoutThrowing() {
		new DataTable("/no-such-table.txt").fixedAt(0);
	}
}
