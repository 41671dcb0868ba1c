package com.ixneren.common.android.video;

/**
 * A chroma-key effect of a video: pixels near the key colour become transparent. Within the
 * threshold of the key they are cut fully, and over the next smoothing distance they blend back in.
 */
public class Effect {
	private int color;
	private float threshold;
	private float smoothing;

	/**
	 * Writes the key colour as normalized red, green, blue and alpha.
	 */
	public void getColor(float[] rgba) {
		rgba[0] = ((color >> 16) & 0xFF) / 255f;
		rgba[1] = ((color >> 8) & 0xFF) / 255f;
		rgba[2] = (color & 0xFF) / 255f;
		rgba[3] = ((color >>> 24) & 0xFF) / 255f;
	}

	public float getThreshold() {
		return threshold;
	}

	public float getSmoothing() {
		return smoothing;
	}
}
