package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SortedShortMapTest {

	private static void assertKeys(SortedShortMap map, int... keys) {
		assertEquals(keys.length, map.size());
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], map.keyAt(i));
			assertEquals("v" + keys[i], map.valueAt(i));
		}
	}

	private static SortedShortMap mapOf(int... keys) {
		SortedShortMap map = new SortedShortMap();
		for (int key : keys) {
			map.put((short) key, "v" + key);
		}
		return map;
	}

	@Test
	public void putKeepsEntriesSortedByKey() {
		// Keys are inserted in mixed order with a negative one, so they sort as signed shorts.
		assertKeys(mapOf(5, -2, 9, 0, 7, 1), -2, 0, 1, 5, 7, 9);
	}

	@Test
	public void putOfAnExistingKeyOnlyReplacesItsValue() {
		SortedShortMap map = mapOf(1, 3, 5);
		map.put((short) 3, "new");
		assertEquals(3, map.size());
		assertEquals("new", map.get((short) 3));
		assertEquals(3, map.keyAt(1));
	}

	@Test
	public void removeShiftsLaterEntriesLeftAndIgnoresAbsentKeys() {
		SortedShortMap map = mapOf(1, 3, 5, 7);
		map.remove((short) 3);
		assertKeys(map, 1, 5, 7);
		assertNull(map.get((short) 3));
		// valueAt still reads the backing array past size. The slot freed by remove holds null,
		// not the old value.
		assertNull("the vacated last slot is cleared", map.valueAt(3));
		map.remove((short) 4);
		assertKeys(map, 1, 5, 7);
	}

	@Test
	public void growsPastItsCapacity() {
		// Capacity 4 with 25 descending keys: every put lands at index 0, which forces repeated
		// growth and shifting.
		SortedShortMap map = new SortedShortMap(4);
		for (int key = 50; key > 0; key -= 2) {
			map.put((short) key, "v" + key);
		}
		assertEquals(25, map.size());
		for (int i = 0; i < 25; i++) {
			assertEquals(2 * (i + 1), map.keyAt(i));
			assertEquals("v" + 2 * (i + 1), map.get((short) (2 * (i + 1))));
		}
	}

	@Test
	public void indexOfFindsEveryKeyOfASortedArray() {
		short[] keys = { -7, 2, 5, 9, 14, 20, 31 };
		for (int i = 0; i < keys.length; i++) {
			// Finds every position, including the first and the last.
			assertEquals(i, SortedShortMap.indexOf(keys, keys.length, keys[i]));
		}
	}

	@Test
	public void indexOfGivesMinusOneForAbsentKeysAndKeysPastTheLength() {
		short[] keys = { 2, 5, 9, 14 };
		// Absent keys lie below, between and above the stored ones.
		for (short absent : new short[] { -1, 3, 6, 10, 15 }) {
			assertEquals(-1, SortedShortMap.indexOf(keys, keys.length, absent));
		}
		// A length of 2 limits the search to the first two entries, so 9 at index 2 is not found.
		assertEquals(-1, SortedShortMap.indexOf(keys, 2, (short) 9));
		// A length of 0 always gives -1.
		assertEquals(-1, SortedShortMap.indexOf(keys, 0, (short) 2));
	}
}
