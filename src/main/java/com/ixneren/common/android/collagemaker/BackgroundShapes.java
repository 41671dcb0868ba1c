/*
 * Keeps a static registry of background shapes, looked up by name, plus an ordered list of those
 * with a nonzero id, and builds rounded-rectangle outlines in a unit square. register fills both
 * collections and clears the cached shapeIndexes whenever the list grows.
 */
package com.ixneren.common.android.collagemaker;

import android.graphics.Path;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.collagemaker.model.BackgroundShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BackgroundShapes {
	@SuppressWarnings("unused")
	private static final String logTag = BackgroundShapes.class.getSimpleName();

	private static List<BackgroundShape> shapes = new ArrayList<BackgroundShape>();
	private static Map<String, BackgroundShape> shapesByName = new HashMap<String, BackgroundShape>();

	private static int[] shapeIndexes = null;

	public static BackgroundShape register(String name, int id, float scaleFactor) {
		BackgroundShape shape = new BackgroundShape(name, id, scaleFactor);
		// A duplicate name is only logged, and the returned shape is a new object that is never
		// stored.
		if (shapesByName.containsKey(name)) {
			AppLog.log(logTag, "Background shape already exists [" + name + "]");
		} else {
			shapesByName.put(shape.getName(), shape);

			// A shape with id 0 can be found by name but is left out of the list.
			if (id != 0) {
				shapes.add(shape);
				shapeIndexes = null;
			}
		}
		
		return shape;
	}

	public BackgroundShape find(String name) {
		return shapesByName.get(name);
	}

	/**
	 * Draws the outline in the unit square, with each corner a quadratic curve whose control point
	 * is the square's corner; with r = 0.1, each straight edge runs from 0.1 to 0.9.
	 */
	public static Path roundedRect(float r) {
		Path path = new Path();
		path.moveTo(0, r);
		path.quadTo(0, 0, r, 0);
		path.lineTo(1.0f - r, 0.0f);
		path.quadTo(1.0f, 0, 1.0f, r);
		path.lineTo(1.0f, 1.0f - r);
		path.quadTo(1.0f, 1.0f, 1.0f - r, 1.0f);
		path.lineTo(r, 1.0f);
		path.quadTo(0, 1.0f, 0, 1.0f - r);
		path.close();
		return path;
	}
}
