package com.fs.arpg;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;

/**
 * Test fixture that starts GameMidlet in the test JVM on MicroEmulator's device, as a user does,
 * and plays it: keys go in through the canvas, and the game's own loop runs the frames. What a
 * test changes in the game directly, it changes through onLoop, on the loop's thread.
 */
final class Play {

	/**
	 * Raw key codes handed straight to the canvas's keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Play() {
	}

	/** Starts the game and waits for the title menu to finish loading. */
	static void start() throws Exception {
		Host.startGame();
		until(new Callable<Boolean>() {
			public Boolean call() {
				// More than 10 ticks lets the title menu run a few frames before any key is
				// pressed.
				return GameData.battleManager != null && GameData.slotNames != null && MainCanvas.ticks > 10;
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
		// Counts from the tick at the call, so a frame already under way counts as one of the n.
		final int end = MainCanvas.ticks + n;
		until(new Callable<Boolean>() {
			public Boolean call() {
				return MainCanvas.ticks >= end;
			}
		});
	}

	/** Presses and releases each key, a few frames apart. */
	static void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			GameData.canvas.keyPressed(keys[i]);
			// Held for 2 frames so an update sees the press, then 3 frames up so the next key is
			// seen as a new press.
			frames(2);
			GameData.canvas.keyReleased(keys[i]);
			frames(3);
		}
	}

	/** Holds a key down for n frames. */
	static void hold(int key, int n) throws Exception {
		GameData.canvas.keyPressed(key);
		frames(n);
		GameData.canvas.keyReleased(key);
		frames(2);
	}

	/** A change to the game's state. */
	interface Change {
		void run() throws Exception;
	}

	/**
	 * Runs the change on the game's loop thread between two updates, as the game's own code runs,
	 * and waits for it: a screen pushed on top does it in its one update and takes itself off.
	 */
	static void onLoop(final Change change) throws Exception {
		// Carries a failure from the loop thread back to the waiting test thread.
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		Widget step = new Widget() {
			public void paint(Graphics g) {
			}

			public void onUpdate() {
				try {
					change.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				// Runs even when the change threw, so a failed change never leaves this widget on
				// the stack. A failure here replaces the change's failure.
				try {
					remove(this);
				} catch (Exception e) {
					failure[0] = e;
				}
				// Released only after the removal, so the caller resumes with the stack already
				// restored.
				done.countDown();
			}
		};
		step.visible = true;
		MainCanvas.pushScreen(step);
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("timed out waiting for the game");
		}
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		} else if (failure[0] != null) {
			throw (Error) failure[0];
		}
	}

	/** Takes the screen out of the canvas's stack, wherever the change left it. */
	private static void remove(Widget screen) throws Exception {
		// Reads private fields by name, so renaming screens or screenCount breaks every onLoop.
		Field stack = MainCanvas.class.getDeclaredField("screens");
		Field count = MainCanvas.class.getDeclaredField("screenCount");
		stack.setAccessible(true);
		count.setAccessible(true);
		Widget[] screens = (Widget[]) stack.get(null);
		synchronized (screens) {
			int n = count.getInt(null);
			for (int i = 0; i < n; i++) {
				if (screens[i] == screen) {
					// Shifts the later screens down one place, e.g. n = 3 and i = 0 moves two,
					// then clears the freed last slot.
					System.arraycopy(screens, i + 1, screens, i, n - i - 1);
					screens[n - 1] = null;
					count.setInt(null, n - 1);
					break;
				}
			}
		}
	}
}
