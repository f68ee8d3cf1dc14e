package com.fs.arpg;

import java.security.MessageDigest;

/**
 * MD5 of a byte array as 32 lower-case hex characters; GameUtils.readVerifiedString compares a
 * resource's signature with it.
 */
public final class Digest {

	private static Digest instance;

	public static Digest getInstance() {
		if (instance == null) {
			instance = new Digest();
		}
		return instance;
	}

	public String digest(byte[] data) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(data);
			StringBuffer sb = new StringBuffer(32);
			for (int i = 0; i < hash.length; i++) {
				// High nibble first, two characters per byte, so 16 bytes give 32 characters; byte
				// 0x0a gives "0a".
				sb.append(Character.forDigit((hash[i] >> 4) & 15, 16));
				sb.append(Character.forDigit(hash[i] & 15, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// null when MD5 is unavailable or the digest fails.
			return null;
		}
	}
}
