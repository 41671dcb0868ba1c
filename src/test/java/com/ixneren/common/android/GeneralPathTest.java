/*
 * Checks path bounds from three sources: a crop's rectangle path, a catalog shape and a path
 * string.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.textrendering.ShapeCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralPathTest {

	@Test
	public void cropAndShapePathsGiveTheirBounds() {
		Crop crop = new Crop(Crop.createRectPath(200, 100), 0, 0, 1, 0);
		// A 200 by 100 rectangle comes out scaled to 1 by 0.5 around the origin, so the bounds run
		// to ±0.5 and ±0.25.
		assertEquals(new RectF(-0.5f, -0.25f, 0.5f, 0.25f), crop.getGeneralPath().getBounds());
		// Shape 8 packs its numbers: "M-.5 -.345L.5 -.345L.5 .148...Z".
		assertEquals(new RectF(-0.5f, -0.345f, 0.5f, 0.345f), new ShapeCatalog().findShape(8).getFirstPathBounds());
	}

	@Test
	public void smoothCurveMirrorsThePreviousControlPoint() {
		// The S curve's first control point is (1,1) mirrored about (1,0): (1,-1).
		RectF bounds = GeneralPath.fromString("M0 0C0 1 1 1 1 0S2 0 2 0").getBounds();
		// The curve itself only reaches y=0.75 (at t=0.5: 0.375 + 0.375) and y=-0.375, so bounds
		// of -1 and 1 show that getBounds counts the control points.
		assertEquals(new RectF(0, -1, 2, 1), bounds);
	}
}
