package com.fs.arpg;

/**
 * Stub of the online community and challenge service, which this build cannot reach: every
 * request to it does nothing, so those pages stay where they are.
 */
final class Battle {

	static void open() {
	}
}
