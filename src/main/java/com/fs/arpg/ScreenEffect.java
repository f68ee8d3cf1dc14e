package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * The transition curtain: two black bars close over the screen below in eight painted frames and
 * then cover it until the screen is replaced. play() restarts it; clearing the static visible
 * hides every curtain.
 */
public final class ScreenEffect extends Widget {

	/**
	 * Static, so play() on any curtain shows all of them.
	 */
	static boolean curtainsShown = true;
	private int step;

	public ScreenEffect() {
		super.visible = true;
	}

	public final void play() {
		step = 0;
		curtainsShown = true;
	}

	public final void paint(Graphics g) {
		if (!curtainsShown) {
			return;
		}
		// Bars grow 15 px per painted frame and stop at 8. Two bars of 8 × 15 = 120 cover the
		// 240-px screen.
		if (step < 8) {
			step++;
		}
		int h = step * 15;
		g.setColor(0);
		g.fillRect(0, 0, 320, h);
		g.fillRect(0, 240 - h, 320, h);
	}
}
