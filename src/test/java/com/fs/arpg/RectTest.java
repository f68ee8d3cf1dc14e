package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class RectTest {

	private static void assertBounds(Rect r, int x1, int y1, int x2, int y2) {
		assertEquals(x1, r.x1);
		assertEquals(y1, r.y1);
		assertEquals(x2, r.x2);
		assertEquals(y2, r.y2);
	}

	@Test
	public void setOrdersEachPair() {
		// x 10 and 0 become 0 to 10, while y 5 to 20 stays as it is.
		assertBounds(new Rect(10, 5, 0, 20), 0, 5, 10, 20);
	}

	@Test
	public void intersectsCountsSharedEdgesAndNeverAnEmptyRect() {
		Rect r = new Rect(0, 0, 10, 10);
		Rect corner = new Rect(10, 10, 20, 20);
		// Edges are inclusive, so rectangles touching only at the corner point (10, 10) count as
		// intersecting.
		assertTrue(r.intersects(corner));
		assertTrue(corner.intersects(r));
		assertFalse(r.intersects(new Rect(11, 0, 20, 10)));
		assertFalse(r.intersects(new Rect(0, 11, 10, 20)));
		Rect empty = new Rect();
		assertFalse(r.intersects(empty));
		assertFalse(empty.intersects(r));
	}

	@Test
	public void containsIncludesTheBounds() {
		Rect r = new Rect(0, 0, 10, 10);
		assertTrue(r.contains(0, 0));
		assertTrue(r.contains(10, 10));
		assertFalse(r.contains(11, 5));
		assertFalse(r.contains(5, -1));
	}

	@Test
	public void translateMovesARectButLeavesAnEmptyRectEmpty() {
		Rect r = new Rect(0, 0, 10, 10);
		r.translate(3, -4);
		assertBounds(r, 3, -4, 13, 6);
		Rect empty = new Rect();
		empty.translate(3, -4);
		assertTrue(empty.isEmpty());
		// An empty rect has all four bounds at Integer.MIN_VALUE. Translate leaves them there
		// instead of wrapping.
		assertBounds(empty, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	@Test
	public void writeAndReadRoundTripIn8Bytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Four shorts make 8 bytes, and the values sit at the short range's ends. Reading back
		// reorders y, so 7 and -32768 become -32768 to 7.
		new Rect(-300, 7, 32767, -32768).write(new DataOutputStream(bytes));
		assertEquals(8, bytes.size());
		Rect copy = new Rect();
		copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertBounds(copy, -300, -32768, 32767, 7);
	}
}
