package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyStateTest {

	@Test
	public void keyToIndexMapsTheMidpKeyCodes() {
		for (int digit = 0; digit <= 9; digit++) {
			// The codes of '0' to '9' map to indices 0 to 9.
			assertEquals(digit, KeyState.keyToIndex('0' + digit));
		}
		// Each pair is a key code and the index it must map to.
		int[][] codeToIndex = { { -3, 10 }, { -1, 11 }, { -4, 12 }, { -2, 13 }, { -5, 14 },
				{ '*', 15 }, { '#', 16 }, { -6, 17 }, { -7, 18 } };
		for (int[] pair : codeToIndex) {
			assertEquals("code " + pair[0], pair[1], KeyState.keyToIndex(pair[0]));
		}
	}

	@Test
	public void keyToIndexGivesMinusOneForOtherCodes() {
		// 47 and 58 lie just outside '0' to '9', and -8 lies just past the lowest code mapped.
		for (int code : new int[] { 0, 47, 58, 'a', -8, 10 }) {
			assertEquals("code " + code, -1, KeyState.keyToIndex(code));
		}
	}

	@Test
	public void pressKeyKeepsOnlyTheLatestKey() {
		KeyState keys = new KeyState();
		keys.pressKey('1');
		keys.pressKey(-5);
		assertTrue(keys.isKeyDown(14));
		assertFalse(keys.isKeyDown(1));
	}

	@Test
	public void pressKeyIgnoresAnUnknownKey() {
		KeyState keys = new KeyState();
		keys.pressKey('#');
		keys.pressKey(100);
		assertTrue(keys.isKeyDown(16));
		// Only bit 16 is set: the unknown 100 neither set a bit nor cleared the one for '#'.
		assertEquals(1 << 16, keys.keyBits);
	}
}
