package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation file: source cells on the animation's stacked image parts, and groups of frames
 * built from those cells. Big-endian layout:
 *
 * <pre>
 * short nCells;  nCells × {short srcX, short srcY, short w, short h}
 * short nGroups; nGroups × short frameCount
 * then, for every frame of every group in order:
 *   byte delay (ticks)
 *   4 × short  drawn bounds   x1,y1,x2,y2 relative to the sprite's origin
 *   4 × short  body box
 *   4 × short  attack box (x1 > x2: the frame does not attack)
 *   byte nPieces; nPieces × {short cell, short dx, short dy, byte transform}
 * </pre>
 */
public final class SpriteFrames {

	/** Set by AnimationCache to the file index after loading. */
	public short groupCount;
	/** (srcX, srcY) per cell. */
	short[] srcRects;
	/** (w, h) per cell. */
	short[] cellSizes;
	/** First frame of each group. */
	short[] groupStart;
	/** Delay of each frame. */
	byte[] frameDelays;
	/** Three boxes of 4 shorts per frame: drawn, body, attack. */
	private short[] boxes;
	/** First piece of each frame, and one more entry for the end. */
	private short[] pieceStart;
	/** cell, dx, dy, transform per piece. */
	private short[] pieces;

	public SpriteFrames(DataInputStream in) throws IOException {
		int nCells = in.readShort();
		// Two shorts per cell, so cell i sits at 2i and 2i + 1.
		srcRects = new short[nCells << 1];
		cellSizes = new short[nCells << 1];
		for (int i = 0; i < nCells; i++) {
			srcRects[i << 1] = in.readShort();
			srcRects[(i << 1) + 1] = in.readShort();
			cellSizes[i << 1] = in.readShort();
			cellSizes[(i << 1) + 1] = in.readShort();
		}
		int nGroups = in.readShort();
		// Running sums: groupStart[g] is the first frame of group g and groupStart[nGroups] is the
		// total. Frame counts 3 and 2 give {0, 3, 5}.
		groupStart = new short[nGroups + 1];
		for (int i = 0; i < nGroups; i++) {
			groupStart[i + 1] = (short) (groupStart[i] + in.readShort());
		}
		int nFrames = groupStart[nGroups];
		frameDelays = new byte[nFrames];
		// Twelve shorts per frame: three boxes of x1, y1, x2, y2.
		boxes = new short[nFrames * 12];
		pieceStart = new short[nFrames + 1];
		// The piece total is known only at the end, so pieces collect in a buffer that doubles
		// whenever the next 4 shorts would not fit.
		short[] buf = new short[64];
		int n = 0;
		for (int f = 0; f < nFrames; f++) {
			frameDelays[f] = in.readByte();
			for (int k = 0; k < 12; k++) {
				boxes[f * 12 + k] = in.readShort();
			}
			int count = in.readByte();
			for (int p = 0; p < count; p++) {
				if (n + 4 > buf.length) {
					short[] grown = new short[buf.length << 1];
					System.arraycopy(buf, 0, grown, 0, n);
					buf = grown;
				}
				buf[n++] = in.readShort();
				buf[n++] = in.readShort();
				buf[n++] = in.readShort();
				// The transform is read as a signed byte and stored as a short.
				buf[n++] = in.readByte();
			}
			// Four shorts per piece, so n >> 2 counts the pieces so far. This entry closes frame f
			// and opens f + 1.
			pieceStart[f + 1] = (short) (n >> 2);
		}
		pieces = new short[n];
		System.arraycopy(buf, 0, pieces, 0, n);
	}

	public int getGroupSize(int group) {
		// Works for the last group too, thanks to the extra total entry.
		return groupStart[group + 1] - groupStart[group];
	}

	private void box(int group, int frame, int which, Rect out) {
		int at = (groupStart[group] + frame) * 12 + which * 4;
		// x1 > x2 marks an absent box, and the out rect is reset instead.
		if (boxes[at] > boxes[at + 2]) {
			out.reset();
		} else {
			out.set(boxes[at], boxes[at + 1], boxes[at + 2], boxes[at + 3]);
		}
	}

	/** The drawn bounds. */
	public void getDrawBounds(int group, int frame, Rect out) {
		box(group, frame, 0, out);
	}

	/** The body (hurt) box. */
	public void getBodyBox(int group, int frame, Rect out) {
		box(group, frame, 1, out);
	}

	/** The attack box; empty when the frame does not attack. */
	public void getAttackBox(int group, int frame, Rect out) {
		box(group, frame, 2, out);
	}

	/**
	 * Draws the frame's pieces with (x, y) as the origin, from the image parts that
	 * AnimationCache.prepareAnimation resolved for the sprite.
	 */
	public void drawFrame(Graphics g, int group, int frame, int x, int y, Sprite sprite) {
		int f = groupStart[group] + frame;
		ImageCache cache = ImageCache.getInstance();
		for (int p = pieceStart[f]; p < pieceStart[f + 1]; p++) {
			int cell = pieces[p << 2];
			int sx = srcRects[cell << 1];
			int sy = srcRects[(cell << 1) + 1];
			Image img;
			// With a single image, every cell is read from it at its own srcY.
			if (sprite.singleImage) {
				img = cache.getImage(sprite.singlePartId);
			} else {
				int part = sprite.partOffsets[cell];
				img = cache.getImage(sprite.partIds[part & 0xFFFF]);
				// The high 16 bits hold the part's start row in the stacked image, the low 16 bits
				// its index. A cell at y 130 on a part starting at 100 is drawn from y 30.
				sy -= part >>> 16;
			}
			// Pieces whose image is not in the cache are skipped, and the rest of the frame still
			// draws.
			if (img != null) {
				g.drawRegion(img, sx, sy, cellSizes[cell << 1], cellSizes[(cell << 1) + 1], pieces[(p << 2) + 3],
						x + pieces[(p << 2) + 1], y + pieces[(p << 2) + 2], Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
