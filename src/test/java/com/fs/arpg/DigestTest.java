package com.fs.arpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestTest {

	@Test
	public void digestIsTheLowerCaseHexMd5() throws Exception {
		// This is the well-known MD5 of "abc", written as lower-case hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72",
				Digest.getInstance().digest("abc".getBytes("US-ASCII")));
	}
}
