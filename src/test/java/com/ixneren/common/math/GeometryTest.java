/*
 * Checks the math helpers: linear interpolation and clamping, Quad transforms and corner drags in
 * screen coordinates with y pointing down, and LineSegment and Geometry distances and angles.
 */
package com.ixneren.common.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixneren.common.geometry.Bounds;

public class GeometryTest {
	private static final float EPS = 1e-3f;

	private static void assertPoint(float x, float y, Point2D p) {
		assertEquals(x, p.x, EPS);
		assertEquals(y, p.y, EPS);
	}

	@Test
	public void interpolateMapsLinearlyWithoutClampingAndClampKeepsRange() {
		// 45 lies halfway along 5..85, since (45 - 5) / 80 = 0.5, and halfway along 0..90 is 45.
		assertEquals(45f, Interpolation.interpolate(5, 85, 45, 0, 90), EPS);
		// A reversed output range: 50 / 200 = 0.25, and 255 + 0.25 * (0 - 255) = 191.25.
		assertEquals(191.25f, Interpolation.interpolate(0, 200, 50, 255, 0), EPS);
		// An input past its range is carried past the output range the same way; it is not
		// clamped.
		assertEquals(1.2f, Interpolation.interpolate(0, 1, 1.2f, 0, 1), EPS);
		assertEquals(0f, Interpolation.clamp(-0.5f, 0f, 1f), 0);
		assertEquals(0.25f, Interpolation.clamp(0.25f, 0f, 1f), 0);
		assertEquals(5, Interpolation.clamp(12, 3, 5));
		assertEquals(3, Interpolation.clamp(0, 3, 5));
	}

	@Test
	public void quadTurnsClockwiseAboutItsCentreAndResizesAlongItsSides() {
		Quad q = new Quad();
		// Built as the plugins build it: the centre ends where the translation puts it.
		q.setRect(0, 0, 100, 50);
		q.scale(2);
		q.rotate(30);
		q.translate(300 - 50, 200 - 25);
		assertPoint(300, 200, q.getCenter());
		assertEquals(200, q.getWidth(), EPS);

		q.setRect(0, 0, 100, 50);
		q.rotate(90);
		// A turn of 90° about the centre (50, 25) moves corner 0 from offset (-50, -25) to (25,
		// -50), which puts it at (75, -25).
		assertPoint(75, -25, q.getCorner(0));
		assertPoint(25, 75, q.getBottomRight());
		assertEquals(90, q.getRotation(), 0);
		assertTrue(q.contains(50, -20));
		assertFalse(q.contains(10, 25));

		// A drag of 10 px down on the rotated quad's bottom-right corner lengthens its width side.
		q.moveCorner(2, 0, 10);
		// The opposite corner stays where it was; only the dragged corner's side changes length,
		// from 100 to 110.
		assertPoint(75, -25, q.getTopLeft());
		assertPoint(25, 85, q.getBottomRight());
		assertEquals(110, q.getWidth(), EPS);
		assertEquals(50, q.getHeight(), EPS);

		q.setRect(0, 0, 100, 50);
		q.rotate(90);
		// After inflating, the quad is 120 by 60. Turned 90° about (50, 25), it has bounds 60 wide
		// and 120 tall, so left = 50 - 30 = 20 and top = 25 - 60 = -35.
		q.inflate(10, 5);
		Bounds b = new Bounds();
		q.getBounds(b);
		assertEquals(20, b.left, EPS);
		assertEquals(-35, b.top, EPS);
		assertEquals(60, b.getWidth(), EPS);
		assertEquals(120, b.getHeight(), EPS);

		q.setRect(0, 0, 100, 50);
		// On the unturned quad, corner 0 moves to (10, 5) and the far corner (100, 50) stays put.
		// The other two corners follow.
		q.moveCorner(0, 10, 5);
		assertPoint(10, 50, q.getBottomLeft());
		assertPoint(100, 5, q.getTopRight());
	}

	@Test
	public void segmentPointsAlongFromEitherEndAndAnglesCountCounterClockwiseOnScreen() {
		LineSegment line = new LineSegment(100, 100, 130, 100);
		Point2D p = new Point2D();
		// A distance past the length goes on beyond the end: 2 * 30 = 60 from x = 100 gives 160.
		line.pointAlong(line.length() * 2, p, false);
		assertPoint(160, 100, p);
		// With the flag true, the distance is measured back from the end: 130 - 10 = 120.
		line.pointAlong(10, p, true);
		assertPoint(120, 100, p);
		// A zero-length segment gives back its own point for any distance.
		new LineSegment(5, 5, 5, 5).pointAlong(3, p, false);
		assertPoint(5, 5, p);

		assertEquals(0, line.angle(), EPS);
		// Moving up the screen (y falling) counts as +π/2.
		assertEquals((float) Math.PI / 2, new LineSegment(0, 10, 0, 0).angle(), EPS);
		// Moving right and down the screen counts as a clockwise, negative angle.
		assertEquals((float) -Math.PI / 4, Geometry.angle(0, 0, 10, 10), EPS);
		assertEquals(5, Geometry.distance(1, 1, 4, 5), EPS);
	}
}
