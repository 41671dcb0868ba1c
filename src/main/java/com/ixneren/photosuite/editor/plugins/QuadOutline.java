package com.ixneren.photosuite.editor.plugins;

import android.graphics.Path;

import com.ixneren.common.geometry.Line;
import com.ixneren.common.math.Point2D;
import com.ixneren.common.math.Quad;

/**
 * Builds an outline path of a quad. 
 */
public class QuadOutline {
	private Point2D topLeft;
	private Point2D topRight;
	private Point2D bottomRight;
	private Point2D bottomLeft;
	
	public QuadOutline(Quad quad) {
		topLeft = new Point2D(quad.getTopLeft());
		topRight = new Point2D(quad.getTopRight());
		bottomRight = new Point2D(quad.getBottomRight());
		bottomLeft = new Point2D(quad.getBottomLeft());
	}
	
	/**
	 * builds a Path which outlines the quad, will be populated only with the parts inside current view
	 * @param width screen width in pixels
	 * @param height screen height in pixels
	 * @return path, null if quad is not even partially in the screen view rectangle
	 */
	public Path buildOutline(int width, int height) {
		// Sides go TL→TR→BR→BL→TL, so the four lines close the quad.
		Line[] lines = new Line[] {
				new Line(topLeft, topRight),
				new Line(topRight, bottomRight),
				new Line(bottomRight, bottomLeft),
				new Line(bottomLeft, topLeft)
			};
		
		Path path = null;
		for (int i=0; i<lines.length; i++) {
			// Each side is clipped to the screen on its own. Every visible piece becomes its own
			// subpath, so the clipped sides are not joined.
			Line visibleLine = lines[i].clip(0.0f, 0, width, height);
			if (visibleLine != null) {
				// The path is created lazily, so null means that no side is visible.
				if (path == null) {
					path = new Path();
				}
				path.moveTo(visibleLine.x1, visibleLine.y1);
				path.lineTo(visibleLine.x2, visibleLine.y2);
			}
		}
		return path;
	}
}
