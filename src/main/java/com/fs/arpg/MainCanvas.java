package com.fs.arpg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import cost.Cost;

/**
 * The game's canvas and loop. It keeps a stack of screens (Widgets): every frame each visible one
 * is updated and painted, bottom first, and keys go to the top one. The loop ends when running is
 * cleared, and the MIDlet is then destroyed.
 */
public final class MainCanvas extends Canvas implements Runnable {

	/**
	 * Read by the loop thread. Clearing it ends the loop after the current frame, then music is
	 * released and the MIDlet destroyed.
	 */
	public static boolean running;
	/** System time in ms, refreshed at the start of every frame. */
	public static long currentTime;
	/** Logic updates since start. */
	public static int ticks;
	/** Painted frames since start. */
	public static int frames;
	/** Bit 0 draws debug boxes. */
	public static int debugFlags;
	/** The screen, 320x240. */
	public static Rect viewport = new Rect(0, 0, 319, 239);

	private static final int FRAME_MS = 60;
	private static MainCanvas instance;
	private static Widget[] screens = new Widget[8];
	private static int screenCount;
	private static int[] keys = new int[16];
	private static boolean[] released = new boolean[16];
	private static int keyHead, keyTail;
	private boolean paused;

	public MainCanvas() {
		setFullScreenMode(true);
		instance = this;
	}

	/**
	 * Starts the loop; the logo comes first unless it has nothing to show and opened the menu. The
	 * billing code and its screen are set up before the menu asks them anything.
	 */
	public static void start() {
		running = true;
		GameData.costTable = new Cost();
		GameData.overlay = new SmsStoryScreen();
		GameData.costTable.init(GameData.midlet, GameData.display, GameData.overlay, null, 0, 0, 0, 0, "", "", "", "");
		clearScreens();
		LogoScreen logo = new LogoScreen();
		if (screenCount == 0) {
			pushScreen(logo);
		}
		new Thread(instance).start();
	}

	/** Makes the screen the only one. */
	public static void setScreen(Widget screen) {
		clearScreens();
		pushScreen(screen);
	}

	/** Puts the screen on top of the others, which go on being updated and painted below it. */
	public static void pushScreen(Widget screen) {
		synchronized (screens) {
			if (screenCount == screens.length) {
				// Capacity doubles, e.g. 8 to 16, so pushes never fail.
				Widget[] grown = new Widget[screenCount << 1];
				System.arraycopy(screens, 0, grown, 0, screenCount);
				screens = grown;
			}
			screens[screenCount++] = screen;
		}
	}

	public static void clearScreens() {
		synchronized (screens) {
			while (screenCount > 0) {
				screens[--screenCount] = null;
			}
		}
	}

	/** Drops keys not handled yet. */
	public static void clearInput() {
		// Moving the head to the tail empties the ring without clearing its slots.
		keyHead = keyTail;
		if (GameData.battleManager != null) {
			GameData.battleManager.keyState.keyBits = 0;
		}
	}

	final void pause() {
		paused = true;
		MusicPlayer.getInstance().stop();
	}

	protected void showNotify() {
		paused = false;
	}

	protected void keyPressed(int keyCode) {
		queue(keyCode, false);
	}

	protected void keyReleased(int keyCode) {
		queue(keyCode, true);
	}

	private static synchronized void queue(int keyCode, boolean up) {
		// A 16-slot ring that keeps one slot free to tell full from empty, so at most 15 keys
		// wait. A key that arrives when it is full is dropped.
		int next = (keyTail + 1) & 15;
		if (next != keyHead) {
			keys[keyTail] = keyCode;
			released[keyTail] = up;
			keyTail = next;
		}
	}

	protected void keyRepeated(int keyCode) {
		// Repeats are queued as extra presses with no release between them.
		keyPressed(keyCode);
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			currentTime = start;
			if (!paused) {
				update();
				repaint();
				serviceRepaints();
			}
			// Frames are paced to 60 ms, but the loop always sleeps at least 10 ms. A 75 ms frame
			// still sleeps 10.
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
			}
		}
		MusicPlayer.getInstance().release();
		GameData.midlet.notifyDestroyed();
	}

	private void update() {
		while (keyHead != keyTail) {
			int key = keys[keyHead];
			boolean up = released[keyHead];
			keyHead = (keyHead + 1) & 15;
			// The top screen is looked up for every key, so if a key pushes a screen, later keys
			// go to the new one.
			Widget top = top();
			if (top != null && up) {
				top.onRelease(key);
			} else if (top != null) {
				top.onPress(key);
			}
		}
		// Works on a snapshot, so a screen pushed during update is first updated on the next
		// frame.
		Widget[] current = visibleScreens();
		for (int i = 0; i < current.length; i++) {
			current[i].onUpdate();
		}
		MusicPlayer.getInstance().tick();
		ticks++;
	}

	/** The visible screens, bottom first, as they are now. */
	private static Widget[] visibleScreens() {
		synchronized (screens) {
			int n = 0;
			Widget[] current = new Widget[screenCount];
			for (int i = 0; i < screenCount; i++) {
				if (screens[i].visible) {
					current[n++] = screens[i];
				}
			}
			Widget[] list = new Widget[n];
			System.arraycopy(current, 0, list, 0, n);
			return list;
		}
	}

	static Widget top() {
		synchronized (screens) {
			return screenCount == 0 ? null : screens[screenCount - 1];
		}
	}

	protected void paint(Graphics g) {
		Widget[] current = visibleScreens();
		for (int i = 0; i < current.length; i++) {
			// The clip is reset before each screen, so a clip set by one screen does not cut off
			// the next.
			g.setClip(0, 0, 320, 240);
			current[i].paint(g);
		}
		frames++;
	}
}
