/*
 * Shows the logo frames listed in /logo.fs one after another, each centered on a white 320 by 240
 * screen for at least 2000 ms, then replaces all screens with the main menu. The same file can
 * carry an optional title and link text, which are stored in GameData. A missing or blank file
 * goes straight to the menu, and so does a file whose frames all fail to load.
 */
package com.fs.arpg;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends Widget {
	private Image image;
	private Vector frames;
	private long lastFrameTime;
	private int imageX;
	private int imageY;
	private int frameIndex;

	public LogoScreen() {
		this.visible = true;
		String v;
		String data;
		if ((data = (v = GameUtils.readVerifiedString("/logo.fs")) != null
				&& (v = v.trim()).length() != 0 ? v : null) == null) {
			openNextScreen();
			return;
		}

		// format: frames[;title;text] or frames[;text]
		int semi;
		// Text after the first ';' holds title;link or just the link; for "a.png&b.png;T;L" the
		// frames part is "a.png&b.png", the title is T and the link is L.
		v = ((semi = data.indexOf(';')) > 0 ? data
				.substring(semi + 1) : null);

		loadFrames(data.substring(0, semi <= 0 ? data.length() : semi));

		if (v != null) {
			if ((semi = v.indexOf(';')) > 0) {
				GameData.linkTitle = v.substring(0, semi);
				GameData.linkUrl = v.substring(semi + 1);
			} else {
				GameData.linkUrl = v;
			}
		}

		if (this.frames.isEmpty()) {
			openNextScreen();
			return;
		}

		this.image = (Image) this.frames.elementAt(0);
		centerImage();
	}

	private void centerImage() {
		// The shift applies after the subtraction, so a frame 200 pixels wide gets x = 60.
		this.imageX = 320 - this.image.getWidth() >> 1;
		this.imageY = 240 - this.image.getHeight() >> 1;
		this.lastFrameTime = System.currentTimeMillis();
	}

	private void loadFrames(String logoSequence) {
		this.frames = new Vector();
		int end;
		// frame file names are separated by '&'
		for (int i = 0; i < logoSequence.length(); i = end + 1) {
			end = logoSequence.indexOf('&', i + 1);

			if (end < 0) {
				end = logoSequence.length();
			}

			String framesStr;
			framesStr = logoSequence.substring(i, end);
			// A frame that fails to load is skipped, so the sequence just gets shorter.
			try {
				byte[] data;
				Image frame = Image.createImage(data = GameUtils
						.loadBytes(new StringBuffer().append("/")
								.append(framesStr).toString()), 0, data.length);

				this.frames.addElement(frame);
			} catch (Exception expn) {
			}
		}
	}

	private static void openNextScreen() {
		MainCanvas.clearScreens();
		MainMenuScreen mainMenu = new MainMenuScreen();
		MainCanvas.setScreen(mainMenu);
	}

	public final void paint(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 320, 240);
		if (this.image == null) {
			return;
		}
		g.drawImage(this.image, this.imageX, this.imageY, 20);
	}

	public final void onUpdate() {
		long now;
		if ((now = System.currentTimeMillis()) - this.lastFrameTime < 2000L) {
			return;
		}

		if (++this.frameIndex >= this.frames.size()) {
			openNextScreen();
			return;
		}
		this.lastFrameTime = now;

		this.image = (Image) this.frames.elementAt(this.frameIndex);
		centerImage();
	}
}
