/*
 * Holds a crop shape as a path string, together with the image's center, scale and rotation inside
 * it. SerializedName gives these short JSON keys for Gson. The path string is parsed into a
 * GeneralPath only on first request and then kept; update changes the placement without touching
 * the path. createRectPath builds a rectangle path in the same text form. equals, hashCode and
 * clone cover the path string and the four placement values.
 */
package com.ixneren.common.android.media.model;

import com.google.gson.annotations.SerializedName;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.GeneralPath;

/**
 * A crop effect, described by a serialized path (see GeneralPath) and the placement of the image inside it.
 */
public class Crop  implements Proguard.Keep {

	@SerializedName("path")
	private String serializedPath;

	@SerializedName("cx")
	private float imageCenterX;

	@SerializedName("cy")
	private float imageCenterY;

	@SerializedName("scale")
	private float imageScale;

	@SerializedName("rotate")
	private float imageRotate;

	/**
	 * Parsed form of serializedPath. It is transient, so Gson leaves it out, and it is rebuilt on
	 * demand after deserialization or cloning.
	 */
	private transient GeneralPath generalPath;
	
	public Crop() {
	}
	
	public Crop(String serializedPath, float x, float y, float scale, float rotate) {
		this.serializedPath = serializedPath;
		this.imageCenterX = x;
		this.imageCenterY = y;
		this.imageScale = scale;
		this.imageRotate = rotate;
	}

	public void update(float x, float y, float scale, float rotate) {
		this.imageCenterX = x;
		this.imageCenterY = y;
		this.imageScale = scale;
		this.imageRotate = rotate;
	}
	
	public static String createRectPath(int width, int height) {
		// Width is normalized to 1 and height is kept in proportion, centered on the origin. For
		// 200 by 100 the half-height is 0.5/200*100 = 0.25, giving "M -0.5 -0.25 L 0.5 -0.25 L 0.5
		// 0.25 L -0.5 0.25 Z".
		float h = 0.5f/width*height;
		float w = 0.5f;
		
		StringBuilder sb = new StringBuilder();
		sb.append("M -").append(w).append(" -").append(h).append(" "); //move to point
		sb.append("L ").append(w).append(" -").append(h).append(" "); //line to point
		sb.append("L ").append(w).append(" ").append(h).append(" "); //line to point
		sb.append("L -").append(w).append(" ").append(h).append(" "); //line to point
		sb.append("Z"); //close path
		
		return sb.toString();
	}
	
	public String getSerializedPath() {
		return serializedPath;
	}

	public GeneralPath getGeneralPath() { 
		if (serializedPath == null) {
			return null;
		}
		
		// The cached path stays valid because nothing in this class changes serializedPath after
		// construction.
		if (generalPath != null) {
			return generalPath;
		}

		generalPath = GeneralPath.fromString(serializedPath);
		return generalPath;
	}

	public float getImageScale() {
		return imageScale;
	}

	public float getImageCenterX() {
		return imageCenterX;
	}

	public float getImageCenterY() {
		return imageCenterY;
	}
	
	public float getImageRotate() {
		return imageRotate;
	}

	@Override
	public Crop clone() {
		return new Crop(serializedPath, imageCenterX, imageCenterY, imageScale, imageRotate);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o==null || getClass()!=o.getClass()) {
			return false;
		}

		Crop other = (Crop) o;

		return (serializedPath != null ? serializedPath.equals(other.serializedPath) : other.serializedPath == null)
				&& imageCenterX==other.imageCenterX
				&&imageCenterY==other.imageCenterY && imageScale==other.imageScale&& imageRotate==other.imageRotate;
	}

	@Override
	public int hashCode() {
		int result = serializedPath != null ? serializedPath.hashCode() : 0;
		// Adding 0.0f turns -0.0f into +0.0f. Values that equals finds equal through == therefore
		// also hash alike.
		result = 31 * result + Float.floatToIntBits(imageCenterX + 0.0f);
		result = 31 * result + Float.floatToIntBits(imageCenterY + 0.0f);
		result = 31 * result + Float.floatToIntBits(imageScale + 0.0f);
		result = 31 * result + Float.floatToIntBits(imageRotate + 0.0f);
		return result;
	}
	
	@Override
	public String toString() {
		return serializedPath+"; "+imageCenterX+","+imageCenterY+" "+imageScale+" "+imageRotate;
	}
}
