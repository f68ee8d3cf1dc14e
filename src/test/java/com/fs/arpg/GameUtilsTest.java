package com.fs.arpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class GameUtilsTest {

	@Test
	public void splitCaretTrimsFieldsAndDropsOnlyATrailingEmptyField() {
		// Fields are trimmed. The inner empty field is kept; the one after the last caret is
		// dropped.
		assertArrayEquals(new String[] { "a", "", "b" }, GameUtils.splitCaret(" a ^^ b ^", '^'));
		assertArrayEquals(new String[] { "", "x" }, GameUtils.splitCaret("^x", '^'));
	}

	@Test
	public void splitCaretGivesNullForNullOrEmptyInput() {
		assertNull(GameUtils.splitCaret(null, '^'));
		assertNull(GameUtils.splitCaret("", '^'));
	}

	@Test
	public void digitCountCountsDecimalDigitsUpToSevenAndNegativesAsOne() {
		// Both ends of every width are checked: 0 and 9, 10 and 99, up to 1000000 and 9999999.
		for (int digits = 1, low = 1; digits <= 7; digits++, low *= 10) {
			assertEquals(digits, GameUtils.digitCount(digits == 1 ? 0 : low));
			assertEquals(digits, GameUtils.digitCount(low * 10 - 1));
		}
		assertEquals(1, GameUtils.digitCount(-123));
	}

	@Test
	public void integerSqrtIsTheFloorSquareRoot() {
		for (int n = 1; n <= 200000; n++) {
			long r = GameUtils.integerSqrt(n);
			// r*r <= n < (r+1)*(r+1), computed in long.
			if (r * r > n || (r + 1) * (r + 1) <= n) {
				throw new AssertionError("integerSqrt(" + n + ") = " + r);
			}
		}
		// 46340 squared is 2147395600, which is at most MAX_VALUE; 46341 squared is 2147488281,
		// which is above it.
		assertEquals(46340, GameUtils.integerSqrt(Integer.MAX_VALUE));
		assertEquals(0, GameUtils.integerSqrt(0));
		assertEquals(0, GameUtils.integerSqrt(-9));
	}

	@Test
	public void replaceAllReplacesNonOverlappingMatchesLeftToRight() {
		assertEquals("-a--b-", GameUtils.replaceAll(".a..b.", ".", "-"));
		// "aa" matches at 0 and the scan goes on after the match, so the last "a" stays.
		assertEquals("xa", GameUtils.replaceAll("aaa", "aa", "x"));
		assertEquals("abc", GameUtils.replaceAll("abc", "z", "-"));
	}

	/** The format unpackStream reads: little-endian length, then XOR-mixed 8-byte blocks. */
	private static byte[] pack(byte[] plain) {
		// Rounded up to whole 8-byte blocks: 261 becomes 264, and the output is 2 + 264 = 266
		// bytes.
		int padded = (plain.length + 7) / 8 * 8;
		ByteBuffer in = ByteBuffer.wrap(Arrays.copyOf(plain, padded));
		ByteBuffer out = ByteBuffer.allocate(2 + padded);
		// The length is written low byte first.
		out.put((byte) plain.length).put((byte) (plain.length >> 8));
		while (in.hasRemaining()) {
			// ByteBuffer reads big-endian. The second word is also XORed with the first word's
			// output.
			int j = in.getInt() ^ 0x76f74372;
			int k = (in.getInt() ^ 0x1244fd19) ^ j;
			out.putInt(j).putInt(k);
		}
		return out.array();
	}

	private static byte[] payload() {
		byte[] plain = new byte[261]; // length 0x0105, not a multiple of 8
		for (int i = 0; i < plain.length; i++) {
			// The bytes differ from position to position, so a block decoded out of place would
			// show.
			plain[i] = (byte) (i * 37 + 11);
		}
		return plain;
	}

	@Test
	public void unpackStreamDecodesPackedBytes() throws IOException {
		assertArrayEquals(payload(), GameUtils.unpackStream(pack(payload())));
	}

	@Test
	public void unpackSkipShortSkipsATwoBytePrefix() throws IOException {
		byte[] packed = pack(payload());
		byte[] prefixed = new byte[packed.length + 2];
		// The prefix bytes are non-zero, so a decoder that read them as data would fail.
		prefixed[0] = 0x7f;
		prefixed[1] = 0x7f;
		System.arraycopy(packed, 0, prefixed, 2, packed.length);
		assertArrayEquals(payload(), GameUtils.unpackSkipShort(prefixed));
	}
}
