/*
 * Keeps short keys ascending in a keys array, with values in a parallel array, so size, keyAt and
 * valueAt walk the entries in key order. put searches with indexOf and replaces the value on a
 * hit; otherwise it shifts later entries right to insert, doubling both arrays when they are full.
 * remove shifts later entries left.
 */
package com.fs.arpg;

/**
 * Map with short keys and object values, kept sorted by key.
 * 
 */
public final class SortedShortMap {

	private short[] keys;

	private Object[] values;

	private int size;

	public SortedShortMap(final int capacity) {
		allocate(capacity);
	}

	public SortedShortMap() {
		allocate(10);
	}
	private void allocate(int capacity) {
		keys = new short[capacity];
		values = new Object[capacity];
		size = 0;
	}

	/**
	 * Searches the first l keys, which must be ascending. Each step checks both ends and the
	 * middle, then drops the half that cannot hold the key plus the already checked slot at the
	 * other end. Returns -1 when the key is absent or l is 0.
	 */
	public static int indexOf(final short[] k, final int l, final short key) {
		int mid;
		int start = 0; 
		int end = l - 1; 
		while (start <= end) {
			if (k[start] == key) {
				return start;
			}
			if (k[end] == key) {
				return end;
			}
			mid = start + end >> 1;
			if (k[mid] == key) {
				return mid;
			}
			
			if(k[mid] > key){
				start ++;
				end = mid - 1;
			}else{
				start = mid+1;
				end --;
			}
		}
		return -1;
	}

	public final void put(final short key, final Object value) {

		if (size >= keys.length) {
			final int length = keys.length;
			final int newLength = length << 1;
			final short[] newKeys = new short[newLength];
			System.arraycopy(keys, 0, newKeys, 0, length);
			final Object[] newValues = new Object[newLength];
			System.arraycopy(values, 0, newValues, 0, length);
			keys = null;
			keys = newKeys;
			values = null;
			values = newValues;
		}
		if (size == 0) {
			keys[0] = key;
			values[0] = value;
			size += 1;
			return;
		}
		final int i = indexOf(keys, size, key);
		if (i >= 0) {
			values[i] = value;
			return;
		}
		int m = -1;
		
		// Finds the first key greater than the new one. For keys 2, 5, 9 and key 7, m is 2, so 9
		// moves to index 3 and 7 goes in at index 2. If no key is greater, the new key is
		// appended.
		for (int n = 0; n < size; n++) {
			if (keys[n] > key) {
				m = n;
				break;
			}
		}
		if(m >= 0){
			for (int n = size - 1; n >= m; n--) {
				keys[n + 1] = keys[n];
				values[n + 1] = values[n];
			}
			keys[m] = key;
			values[m] = value;
			size += 1;
			return;
		}
		keys[size] = key;
		values[size] = value;
		size += 1;
	}

	public final Object get(final short key) {
		final int i = indexOf(keys, size, key);
		if (i < 0) {
			return null;
		}
		return values[i];
	}

	public final void remove(final short key) {
		final int i = indexOf(keys, size, key);
		if (i < 0) {
			return;
		}
		for (int j = i; j < size - 1; j++) {
			keys[j] = keys[j + 1];
			values[j] = values[j + 1];
		}
		// Only the value slot is cleared; the stale key past size is ignored, because searches
		// stop at size.
		values[size - 1] = null;
		size -= 1;
	}

	public final int size() {
		return size;
	}

	/**
	 * No check against size; i should be in the range 0 to size - 1.
	 */
	public final short keyAt(final int i) {
		return keys[i];
	}

	public final Object valueAt(final int i) {
		return values[i];
	}

	/**
	 * Keeps the current capacity for later puts.
	 */
	public final void clear() {

		final short[] mapKey = keys;
		final Object[] mapObject = values;
		for (int i = 0; i < size; i++) {
			mapObject[i] = null;
			mapKey[i] = 0;
		}

		size = 0;
	}

}
