package com.ixneren.common.android.media.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A rectangle of interest in an image, such as a face: in pixels, or relative to the image's
 * size (0 to 1) after toRelative. FaceDb keeps lists of them in a file, hence Serializable.
 */
public class ImageAreaOfInterest2 implements Serializable {
	private final float left;
	private final float top;
	private final float right;
	private final float bottom;

	public ImageAreaOfInterest2(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public static List<ImageAreaOfInterest2> toRelative(List<ImageAreaOfInterest2> areas, int width, int height) {
		List<ImageAreaOfInterest2> relative = new ArrayList<ImageAreaOfInterest2>(areas.size());
		for (ImageAreaOfInterest2 a : areas) {
			relative.add(new ImageAreaOfInterest2(a.left / width, a.top / height, a.right / width, a.bottom / height));
		}
		return relative;
	}

	public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}

	public float getRight() {
		return right;
	}

	public float getBottom() {
		return bottom;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ImageAreaOfInterest2)) {
			return false;
		}
		ImageAreaOfInterest2 a = (ImageAreaOfInterest2) o;
		return left == a.left && top == a.top && right == a.right && bottom == a.bottom;
	}

	@Override
	public int hashCode() {
		int result = Float.floatToIntBits(left);
		result = 31 * result + Float.floatToIntBits(top);
		result = 31 * result + Float.floatToIntBits(right);
		return 31 * result + Float.floatToIntBits(bottom);
	}
}
