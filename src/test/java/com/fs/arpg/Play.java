package com.fs.arpg;

import java.util.concurrent.Callable;

/**
 * Test fixture that starts GameMidlet in the test JVM on MicroEmulator's device, as a user does,
 * and plays it: keys go in through the canvas, and the game's own loop runs the frames.
 */
final class Play {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Play() {
	}

	/** Starts the game and waits for the title menu to finish loading. */
	static void start() throws Exception {
		Host.startGame();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return GameData.battleManager != null && GameData.slotNames != null && Constants.ticks > 10;
			}
		});
	}

	/** Waits up to 10 seconds of game time for the condition; fails the test otherwise. */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the game");
			}
			Thread.sleep(20);
		}
	}

	/** Lets n frames of the game pass. */
	static void frames(int n) throws Exception {
		final int end = Constants.ticks + n;
		until(new Callable<Boolean>() {
			public Boolean call() {
				return Constants.ticks >= end;
			}
		});
	}

	/** Presses and releases each key, a few frames apart. */
	static void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			GameData.gameEngine.keyPressed(keys[i]);
			frames(2);
			GameData.gameEngine.keyReleased(keys[i]);
			frames(3);
		}
	}

	/** Holds a key down for n frames. */
	static void hold(int key, int n) throws Exception {
		GameData.gameEngine.keyPressed(key);
		frames(n);
		GameData.gameEngine.keyReleased(key);
		frames(2);
	}
}
