/*
 * Reads big-endian integers, booleans and length-prefixed strings one after another from a byte
 * array, each read advancing position; setData swaps in a new array and rewinds to 0.
 */
package com.fs.arpg;

public final class ByteReader {
	byte[] data;
	int   position;
	
	public ByteReader() {
	}
	
	public ByteReader(byte[] data) {
	    this.setData(data); 
	}

	public final boolean isEnd() {
	    if (position == data.length)
	        return true;
	    return false;
	}

	public final void setData(byte[] data) {
	    this.data = data;
	    position = 0;
	}

	/**
	 * Reading at data.length throws ArrayIndexOutOfBoundsException; isEnd tells callers when the
	 * array is used up.
	 */
	public final byte readByte() {
	    return data[position++];
	}

	public final short readShort() {
	    short value;
	    // High byte first: bytes 0x01, 0x02 give 258.
	    value = (short) (((data[position] & 0xff) << 8) | ((data[position + 1] & 0xff) << 0));
	    position += 2;
	    return value;
	}

	public final int readInt() {
	    int value;
	    value = ((data[position] & 0xff) << 24)
	            | ((data[position + 1] & 0xff) << 16)
	            | ((data[position + 2] & 0xff) << 8)
	            | ((data[position + 3] & 0xff) << 0);
	    position += 4;
	    return value;
	}

	public final String readString() {
	    short count;
	    // The prefix counts bytes, not characters, and position skips exactly that many bytes at
	    // the end.
	    count = readShort();
	    StringBuffer sb = new StringBuffer();
	    int start, end;
	    start = position;
	    end = start + count;
	    while (start < end) {
	        byte d;
	        d = data[start];
	        if ((d & 0x80) == 0) {
	            sb.append((char) d);
	            ++start;
	        } else if ((d & 0xE0) == 0xE0) {
	            sb.append((char) (((d & 0x0F) << 12)
	                    | ((data[start + 1] & 0x3F) << 6) | ((data[start + 2] & 0x3F) << 0)));
	            start += 3;
	        } else if ((d & 0xC0) == 0xC0) {
	            sb.append((char) (((d & 0x1F) << 6)
	                    | ((data[start + 1] & 0x3F) << 0)));
	            start += 2;
	        }
	    }
	    position += count;
	    return sb.toString();
	}

	public final boolean readBoolean() {
	    if (readByte() == 1)
	        return true;
	    return false;
	}
}
