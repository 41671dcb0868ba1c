/*
 * Checks Line.clip against the square 0..100. A segment is cut to the part that lies inside and
 * keeps its start-to-end direction; when no part lies inside, clip returns null.
 */
package com.ixneren.common.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ixneren.common.math.Point2D;

public class LineTest {

	private static void assertLine(float x1, float y1, float x2, float y2, Line line) {
		assertEquals(x1, line.x1, 1e-3f);
		assertEquals(y1, line.y1, 1e-3f);
		assertEquals(x2, line.x2, 1e-3f);
		assertEquals(y2, line.y2, 1e-3f);
	}

	@Test
	public void clipKeepsThePartInsideInItsDirectionOrNothing() {
		// This segment runs right to left, so the clipped start lands on the right edge at x = 100
		// and the end on the left edge at x = 0.
		assertLine(100, 50, 0, 50, new Line(new Point2D(150, 50), new Point2D(-50, 50)).clip(0, 0, 100, 100));
		assertLine(0, 0, 50, 50, new Line(new Point2D(-10, -10), new Point2D(50, 50)).clip(0, 0, 100, 100));
		assertLine(10, 20, 30, 40, new Line(new Point2D(10, 20), new Point2D(30, 40)).clip(0, 0, 100, 100));
		// The whole segment lies at y = 200, below the square, so nothing is left.
		assertNull(new Line(new Point2D(-10, 200), new Point2D(110, 200)).clip(0, 0, 100, 100));
		// Passes the top-left corner on the outside.
		assertNull(new Line(new Point2D(-10, 5), new Point2D(5, -10)).clip(0, 0, 100, 100));
	}
}
