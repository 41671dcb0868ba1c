package com.ixneren.common.android.photoshoot;

import java.util.concurrent.TimeUnit;

/**
 * Settings used to find photoshoots.
 */
public class PhotoshootSettings {

	/**
	 * Each query for a photoshoot searches for images/videos that are taken in this
	 * sliding time_frame.
	 */
	public long durationMillis = TimeUnit.HOURS.toMillis(1);

	/**
	 * A group of fewer images/videos than this is not a photoshoot.
	 */
	public int minPhotoshootSize = 4;

	/**
	 * If set, only media in the camera folders (DCIM, Pictures) is searched.
	 */
	public boolean onlyCameraFolders = true;

	/**
	 * The most images/videos one query looks at (less on older devices).
	 */
	public int maxMediaToProcess = 5000;

	
}
