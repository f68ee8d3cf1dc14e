package com.fs.arpg;

/**
 * What the SMS purchases unlocked, kept in RMS by SmsStoryScreen, and the scene a failed revive
 * purchase returns to.
 */
public final class GameFlags {

	/**
	 * Starts false, like every flag here, until it is set from the stored purchases.
	 */
	static boolean hasSmsPack;
	/** The value pack: doubles experience and souls from kills (Unit). */
	static boolean hasSmsBonus;
	/** The map the hero goes back to after a death that is not revived. */
	static String returnScene;
}
