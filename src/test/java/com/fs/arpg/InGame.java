package com.fs.arpg;

import static org.junit.Assert.assertTrue;

/**
 * Test fixture for the in-game menu: a new game on the first map, keys that check that the screen
 * goes on being painted (paint errors stop the frames, not the loop), and answers to the message box.
 */
final class InGame {

	private InGame() {
	}

	/** A new game, its intro messages read. */
	static void start() throws Exception {
		Play.start();
		Play.frames(30);
		Play.press(Play.FIRE);
		Play.until(() -> GameData.currentMap != null && GameData.currentMap.mapId == 1);
		Play.until(() -> GameData.battleManager.dialog.isOpen());
		read();
	}

	/** Presses the keys; every page they open must paint. */
	static void keys(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			// The frame count is taken before the press. More than two frames must follow it.
			int painted = MainCanvas.frames;
			Play.press(keys[i]);
			assertTrue("the screen stopped painting", MainCanvas.frames > painted + 2);
		}
	}

	/** Closes the messages that show, as the player reads them. */
	static void read() throws Exception {
		// Read at most 20 pages. The 8 frames before each one let the box take the key.
		for (int i = 0; i < 20 && GameData.battleManager.dialog.isOpen(); i++) {
			Play.frames(8);
			keys(Play.FIRE);
		}
	}

	/** Answers the question that shows: yes (its first line) or no. */
	static void answer(boolean yes) throws Exception {
		Play.until(() -> GameData.battleManager.dialog.isOpen());
		// A few frames first, since the box ignores keys right after it opens.
		Play.frames(6);
		if (!yes) {
			keys(Play.DOWN);
		}
		keys(Play.FIRE);
	}

	/** A field of the menu that only its pages show. */
	static Object menu(String field) throws Exception {
		// The field belongs to the menu screen held in GameData.mainState and is read by
		// reflection.
		java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(GameData.mainState);
	}
}
