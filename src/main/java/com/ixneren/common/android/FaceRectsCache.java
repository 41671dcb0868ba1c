package com.ixneren.common.android;

import android.util.LruCache;

import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.List;

/**
 * The face rectangles last found in each media file, by its URI.
 */
public class FaceRectsCache {
	private static final LruCache<String, List<ImageAreaOfInterest2>> CACHE = new LruCache<String, List<ImageAreaOfInterest2>>(200);

	public static void put(String uri, List<ImageAreaOfInterest2> faceRects) {
		CACHE.put(uri, faceRects);
	}
}
