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
	 * The maximum number of photoshoots to return.
	 */
	public int maxCount = 4;

	/**
	 * If set to false, no photoshoots are returned.
	 */
	public boolean enabled = true;

	/**
	 * After requesting the photoshoot, wait this long before executing the query (in milliseconds).
	 */
	public int delayMillis = 5000;

	
}
