package com.ixneren.common.android.collagemaker.model;

import android.graphics.Path;

/**
 * A shape that cuts the collage background. Its path is in unit coordinates; the border factor is
 * the part of the collage the shape leaves for the holes.
 */
public class BackgroundShape {
	private String name;
	private int id;
	private float borderFactor;
	private Path path;

	public BackgroundShape(String name, int id, float borderFactor) {
		this.name = name;
		this.id = id;
		this.borderFactor = borderFactor;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public float getBorderFactor() {
		return borderFactor;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}
}
