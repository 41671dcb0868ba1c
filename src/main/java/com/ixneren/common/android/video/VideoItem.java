/*
 * Holds a video's name, size, speed, volume, looping flag, crop and effects. It picks the effect
 * for a timestamp: the first span containing it, otherwise the default effect.
 */
package com.ixneren.common.android.video;

import com.ixneren.common.android.media.model.Crop;

import java.util.List;

public class VideoItem {

	private String name;
	private float speed;
	private int width;
	private int height;
	private float volume;

	private boolean looping;
	private Effect defaultEffect;

	private List<EffectSpan> effectSpans;

	private Crop crop;
	
	private static class EffectSpan {
		private long start;
		private long end;
		private Effect effect;
	}

	public String getName() {
		return name;
	}

	float getSpeed() {
		return speed;
	}

	public int getWidth() {
		return width;
	}

	boolean hasDefaultEffect() {
		return defaultEffect != null;
	}

	/**
	 * Spans cover start up to but not including end and are checked in list order, so the first
	 * match wins. With no match or no spans, the default is returned, which may be null.
	 */
	Effect getEffectAt(long timestamp) {
		Effect e = defaultEffect;

		if (effectSpans != null) {
			for (EffectSpan span : effectSpans) {
				if (span.start <= timestamp && span.end > timestamp) {
					e = span.effect;
					break;
				}
			}
		}

		return e;
	}

	public Crop getCrop() {
		return crop;
	}

	public int getHeight() {
		return height;
	}

	public float getVolume() {
		return volume;
	}

	public boolean isLooping() {
		return looping;
	}

}
