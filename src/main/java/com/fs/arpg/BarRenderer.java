package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * The column of light an actor appears in or vanishes into: nine one-pixel stripes, the five colours
 * from the edges in to the middle, rising height pixels from the actor's feet.
 */
public final class BarRenderer {

	static void drawBar(Graphics g, int x, int y, int height, int cameraX, int cameraY, int c1, int c2, int c3,
			int c4, int c5) {
		int[] colors = { c1, c2, c3, c4, c5, c4, c3, c2, c1 };
		// x is the column's centre. Subtracting 4 puts stripe 4, in colour c5, exactly on x.
		int left = x - cameraX - 4;
		int top = y - cameraY - height;
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.fillRect(left + i, top, 1, height);
		}
	}
}
