/*
 * Small helpers on packed ARGB colour ints. They average two colours channel by channel, replace a
 * colour's alpha byte, and read the accent and primary colours from a context's theme through one
 * shared attribute lookup.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.appcompat.R;
import android.util.TypedValue;

public class ColorUtils {

	/**
	 * The two colours mixed half and half, alpha included.
	 */
	public static int blend(int color1, int color2) {
		// Each channel is averaged with integer division, so odd sums round down: alpha values 255
		// and 0 give 127.
		return Color.argb(
				(Color.alpha(color1) + Color.alpha(color2)) / 2,
				(Color.red(color1) + Color.red(color2)) / 2,
				(Color.green(color1) + Color.green(color2)) / 2,
				(Color.blue(color1) + Color.blue(color2)) / 2);
	}

	public static int withAlpha(int color, int alpha) {
		// Keeps the low 24 RGB bits and puts alpha in the top byte, with alpha expected in 0..255.
		// For example, colour 0xFF336699 with alpha 0x80 gives 0x80336699.
		return (color & 0x00FFFFFF) | (alpha << 24);
	}

	/**
	 * The colorAccent of the context's theme.
	 */
	public static int getAccentColor(Context context) {
		return getThemeAttrColor(context, R.attr.colorAccent);
	}

	/**
	 * The colorPrimary of the context's theme.
	 */
	public static int getThemeColor(Context context) {
		return getThemeAttrColor(context, R.attr.colorPrimary);
	}

	private static int getThemeAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references to the final value, so data holds the packed colour
		// rather than a resource id.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
