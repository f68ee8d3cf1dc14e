package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A named-entry archive over two resources. The index is a short count, then per entry a UTF name,
 * an int offset and an int length; the package holds the entries' bytes one after another, plain.
 */
public final class PackArchive {

	/** entry name → int[] {offset, length} */
	public Hashtable entries = new Hashtable();
	private String pkgPath;

	/**
	 * A missing or unreadable index is swallowed; entries keeps whatever was read before the
	 * failure, possibly nothing.
	 */
	public PackArchive(String idxPath, String pkgPath) {
		this.pkgPath = pkgPath;
		try {
			DataInputStream in = GameUtils.openDataStream(idxPath);
			// The count is a signed short, so a count above 32767 reads as negative and no entry
			// is loaded.
			int n = in.readShort();
			for (int i = 0; i < n; i++) {
				String name = in.readUTF();
				// Java evaluates arguments left to right, so the pair is {offset, length} in file
				// order.
				entries.put(name, new int[] { in.readInt(), in.readInt() });
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/** The whole entry, or null when the name is absent or the package can't be read. */
	public byte[] readBytes(String name) {
		int[] at = (int[]) entries.get(name);
		if (at == null) {
			return null;
		}
		try {
			// The package is reopened on every read and skipped up to the offset.
			InputStream in = GameUtils.openResource(pkgPath);
			DataInputStream dis = new DataInputStream(in);
			long skip = at[0];
			// skip may move fewer bytes than asked, so it repeats until the offset is reached.
			while (skip > 0) {
				skip -= dis.skip(skip);
			}
			byte[] data = new byte[at[1]];
			dis.readFully(data);
			dis.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/** A stream over the entry, or null when the name is absent. */
	public DataInputStream openStream(String name) {
		byte[] data = readBytes(name);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}
}
