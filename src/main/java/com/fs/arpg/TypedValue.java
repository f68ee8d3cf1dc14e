/*
 * Reads a byte-counted list of tagged values from a data stream, each holding an int or a pair of
 * short offsets.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class TypedValue {
	int type;
	int intValue;
	short offsetX;
	short offsetY;
	
	private TypedValue(int type) {
		this.type = type;
	}
	
	static TypedValue[] readArray(DataInputStream ds) throws IOException {
		TypedValue[] values = new TypedValue[ds.readByte()];
		for (int i = 0; i < values.length; i++) {
			TypedValue value = new TypedValue(ds.readByte() & 255);
			// Type bytes are read unsigned; types other than 0, 1 and 2 carry no payload and keep
			// zero fields.
			switch (value.type) {
				case 0:
				case 1:
					value.intValue = ds.readInt();
					break;
				case 2:
					value.offsetX = ds.readShort();
					value.offsetY = ds.readShort();
					break;
			}
			values[i] = value;
		}
		return values;
	}
}
