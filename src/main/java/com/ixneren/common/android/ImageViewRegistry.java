package com.ixneren.common.android;

import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds the image views registered with it for as long as they live elsewhere.
 */
public class ImageViewRegistry {

	private static final ImageViewRegistry instance = new ImageViewRegistry();

	private final Map<ImageView, Boolean> views = Collections.synchronizedMap(new WeakHashMap<ImageView, Boolean>());

	public static ImageViewRegistry getInstance() {
		return instance;
	}

	public void register(ImageView view) {
		views.put(view, Boolean.TRUE);
	}
}
