/*
 * Loads every game string once, when the first getInstance call builds the table, from the packed
 * resource /txt.dat. All characters live in one char array. Parallel keys, offsets and lengths
 * arrays describe each string's slice. Lookups find the key with SortedShortMap.indexOf, then copy
 * or append that slice.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A repository for game string.
 */
public final class StringTable {

	private static StringTable instance;

	public static StringTable getInstance() {
		if (instance == null)
			instance = new StringTable();
		return instance;
	}

	private short[] keys;

	private short[] offsets;

	private short[] lengths;

	private char[] chars;

	private StringTable() {
		loadStrings();
	}

	private void loadStrings() {
		// Any exception ends loading quietly, leaving the arrays parsed so far in place and the
		// rest null.
		try {
			final byte[] data;
			DataInputStream reader = GameUtils.openDataStream("/txt.dat");
			// The leading short gives the packed byte count, so the packed data can hold at most
			// 32767 bytes; it is unpacked before parsing.
			data = new byte[reader.readShort()];
			reader.readFully(data);
			final byte[] unpacked = GameUtils.unpackStream(data);

			try {
				reader.close();
			} catch (Exception ex) {
			}

			final ByteArrayInputStream bais = new ByteArrayInputStream(unpacked);
			final DataInputStream dis = new DataInputStream(bais);

			final short charCount = dis.readShort();
			chars = new char[charCount];

			int i = 0;
			for (; i < charCount; i++) {
				chars[i] = dis.readChar();
			}

			final short stringCount = dis.readShort();
			keys = new short[stringCount];
			offsets = new short[stringCount];
			lengths = new short[stringCount];

			i = 0;
			// After the character block come a count and one key, offset and length triple per
			// string; keys must be ascending for indexOf to find them.
			for (; i < stringCount; i++) {
				keys[i] = dis.readShort();
				offsets[i] = dis.readShort();
				lengths[i] = dis.readShort();
			}

			try {
				dis.close();
			} catch (Exception ex) {
			}

		} catch (final Exception e) {
		}
	}

	/**
	 * Returns a new array on each call, or null for an unknown id.
	 */
	public final char[] getString(final short strId) {
		final int index = SortedShortMap.indexOf(keys, keys.length, strId);
		if (index < 0) {
			return null;
		}

		final short start = offsets[index];
		final short length = lengths[index];
		final char[] ret = new char[length];
		for (int i = 0; i < length; i++) {
			ret[i] = chars[start + i];
		}
		return ret;
	}


	/**
	 * Appends nothing for an unknown id.
	 */
	public final void appendString(final short strId,
			final StringBuffer buffer) {
		final int index = SortedShortMap.indexOf(keys, keys.length, strId);
		if (index < 0) {
			return;
		}

		final short start = offsets[index];
		final short length = lengths[index];
		for (int i = 0; i < length; i++) {
			buffer.append(chars[start + i]);
		}
	}
}
