package com.fs.arpg;

/**
 * Implemented by objects read from a ByteReader and identified by an id.
 */
public interface Loadable {
	/**
	 * Reads the object's data from a ByteReader.
	 *
	 * @param reader the ByteReader to read from
	 */
	void readFrom(ByteReader reader);

	/**
	 * @return the object's ID.
	 */
	int evaluate();
}
