package com.ixneren.common.android.collagemaker.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A collage layout: its id and the holes the images fill, in order.
 */
public class Layout implements Cloneable {
	private String id;
	private List<Hole> holes;

	public Layout(String id, List<Hole> holes) {
		this.id = id;
		this.holes = holes;
	}

	public String getId() {
		return id;
	}

	public List<Hole> getHoles() {
		return holes;
	}

	@Override
	public Layout clone() {
		return new Layout(id, new ArrayList<Hole>(holes));
	}
}
