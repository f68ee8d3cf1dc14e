package com.fs.arpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Registers the display, the midlet and the engine in GameData before MainCanvas.start(), so
 * whatever starts there can reach them.
 */
public class GameMidlet extends MIDlet {

	public MainCanvas canvas;

	private Display display;

	public GameMidlet() {
		this.display = Display.getDisplay(this);
		GameData.display = this.display;
		GameData.midlet = this;

		this.canvas = new MainCanvas();
		GameData.canvas = this.canvas;
		MainCanvas.start();

		this.display.setCurrent(this.canvas);
	}

	public void startApp() {
	}

	public void pauseApp() {
		this.canvas.pause();
	}

	public void destroyApp(boolean unconditional) {
	}
}
