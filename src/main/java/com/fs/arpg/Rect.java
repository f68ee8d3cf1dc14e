/*
 * Axis-aligned rectangle with inclusive edges for hit and overlap tests; an empty state is marked
 * by Integer.MIN_VALUE in x1, and the rectangle has a 16-bit binary form.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Rect {
	public int x1;
	public int y1;
	public int x2;
	public int y2;

	public Rect() {
		this.reset();
	}

	public Rect(int left, int top, int right, int bottom) {
		this.set(left, top, right, bottom);
	}

	/**
	 * Each coordinate is written as a short, so read() restores only values within the short
	 * range.
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeShort(this.x1);
		out.writeShort(this.y1);
		out.writeShort(this.x2);
		out.writeShort(this.y2);
	}

	public final void read(DataInputStream in) throws IOException {
		this.x1 = in.readShort();
		this.y1 = in.readShort();
		this.x2 = in.readShort();
		this.y2 = in.readShort();
	}

	public final void copyFrom(Rect other) {
		this.x1 = other.x1;
		this.y1 = other.y1;
		this.x2 = other.x2;
		this.y2 = other.y2;
	}

	/**
	 * Orders the corners: set(5, 2, 1, 8) gives x1 = 1, x2 = 5, y1 = 2, y2 = 8.
	 */
	public final void set(int ax, int ay, int bx, int by) {
		if (ax < bx) {
			this.x1 = ax;
			this.x2 = bx;
		} else {
			this.x1 = bx;
			this.x2 = ax;
		}

		if (ay < by) {
			this.y1 = ay;
			this.y2 = by;
		} else {
			this.y1 = by;
			this.y2 = ay;
		}
	}

	public final void reset() {
		this.x1 = Integer.MIN_VALUE;
		this.x2 = Integer.MIN_VALUE;
		this.y1 = Integer.MIN_VALUE;
		this.y2 = Integer.MIN_VALUE;
	}

	/**
	 * Checks x1 alone, the same field translate() uses as the empty marker.
	 */
	public final boolean isEmpty() {
		return this.x1 == Integer.MIN_VALUE;
	}

	public final void translate(int dx, int dy) {
		if (this.x1 != Integer.MIN_VALUE) {
			this.x1 += dx;
			this.x2 += dx;
			this.y1 += dy;
			this.y2 += dy;
		}
	}

	/**
	 * Edges are inclusive, so rectangles that only touch count as intersecting; an empty rectangle
	 * never intersects.
	 */
	public final boolean intersects(Rect other) {
		if (this.isEmpty() || other.isEmpty()) {
			return false;
		}

		return this.x1 <= other.x2 &&
			   other.x1 <= this.x2 &&
			   this.y1 <= other.y2 &&
			   other.y1 <= this.y2;
	}

	public final boolean contains(int px, int py) {
		return this.x1 <= px && px <= this.x2 &&
			   this.y1 <= py && py <= this.y2;
	}

	public final void inflateX(int amount) {
		this.x1 -= amount;
		this.x2 += amount;
	}

	public final void inflateY(int amount) {
		this.y1 -= amount;
		this.y2 += amount;
	}

	/**
	 * Returns x2 - x1, so set(1, 0, 5, 0) has width 4 even though contains() accepts five x
	 * values.
	 */
	public final int getWidth() {
		return this.x2 - this.x1;
	}

	public final int getHeight() {
		return this.y2 - this.y1;
	}
}
