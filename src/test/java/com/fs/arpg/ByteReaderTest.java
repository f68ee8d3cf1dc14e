package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ByteReaderTest {

	@Test
	public void readsBigEndianValuesUntilTheEnd() {
		// Nine bytes read as short, int, byte, short; the end falls exactly after the last.
		ByteReader in = new ByteReader(new byte[] { 0x12, 0x34, (byte) 0x89, (byte) 0xAB,
				(byte) 0xCD, (byte) 0xEF, (byte) 0xFF, (byte) 0x80, 0x01 });
		assertEquals(0x1234, in.readShort());
		assertEquals(0x89ABCDEF, in.readInt());
		// 0xFF gives -1 because readByte is signed.
		assertEquals(-1, in.readByte());
		assertFalse(in.isEnd());
		// 0x8001 is negative as a short because readShort sign-extends.
		assertEquals((short) 0x8001, in.readShort());
		assertTrue(in.isEnd());
	}

	@Test
	public void readBooleanIsTrueOnlyForByteOne() {
		// Only byte 1 is true; 2 and -1 are false, unlike DataInputStream, where any nonzero byte
		// is true.
		ByteReader in = new ByteReader(new byte[] { 1, 0, 2, -1 });
		assertTrue(in.readBoolean());
		assertFalse(in.readBoolean());
		assertFalse(in.readBoolean());
		assertFalse(in.readBoolean());
	}

	@Test
	public void readStringDecodesOneTwoAndThreeByteCharactersAndSkipsItsLength() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("A\u00e9\u4e2d"); // 2-byte length 6, then 1 + 2 + 3 bytes
		out.writeByte(7);
		ByteReader in = new ByteReader(bytes.toByteArray());
		assertEquals("A\u00e9\u4e2d", in.readString());
		assertEquals(7, in.readByte());
		assertTrue(in.isEnd());
	}
}
