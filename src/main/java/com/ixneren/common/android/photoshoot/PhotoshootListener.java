package com.ixneren.common.android.photoshoot;

import com.ixneren.common.android.result.DetectionResponse;

import java.util.List;

/**
 * A listener for photoshoot changes
 */
public interface PhotoshootListener {

	/**
	 * Called with the photoshoots found by the PhotoshootDetector
	 * @param photoshoots The new photoshoots
	 * @param isFirstTime - This is set to true if it's the first time photoshoots were scanned for
	 * @param historical - This is true if the photoshoots are older than the last search time
	 */
	public DetectionResponse onPhotoshootsDetected(List<Photoshoot> photoshoots, boolean isFirstTime, boolean historical);
}
