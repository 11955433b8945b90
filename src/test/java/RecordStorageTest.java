/*
 * Checks that RecordStorage stores ints and bytes and reads them back unchanged. A save returns
 * false when it had to create the record, and true when it overwrote one that already existed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordStorageTest {

	@Test
	public void intsAndBytesRoundTripAndAMissingRecordIsCreated() throws Exception {
		// The host provides the MIDP record store that RecordStorage writes to.
		new GameDriver(); // the host's record store
		RecordStorage storage = new RecordStorage("scores");
		int[] ints = new int[2];
		assertFalse("no store yet", storage.loadInts(ints, 1));
		assertFalse("the first save creates the store and record", storage.saveInts(new int[] { 300, -56 }, 2));
		assertTrue(storage.loadInts(ints, 2));
		assertArrayEquals(new int[] { 300, -56 }, ints);
		assertTrue("an existing record is overwritten", storage.saveInts(new int[] { 7, 8 }, 2));
		assertTrue(storage.loadInts(ints, 2));
		assertArrayEquals(new int[] { 7, 8 }, ints);

		byte[] bytes = new byte[3];
		// The store already exists, but record 3 does not, so this save creates it and returns
		// false.
		assertFalse("record 3 does not exist yet", storage.saveBytes(new byte[] { 1, -2, 3 }, 3));
		assertTrue(storage.loadBytes(bytes, 3));
		assertArrayEquals(new byte[] { 1, -2, 3 }, bytes);
	}
}
