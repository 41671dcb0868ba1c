package com.ixneren.common;

import java.util.Locale;

/**
 * Text for byte sizes, and small string checks.
 */
public class Sizes {

	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	/**
	 * Steps of 1024, one decimal above bytes: 1536 gives "1.5 KB", 100 gives "100 B".
	 */
	public static String format(long bytes) {
		int unit = 0;
		double value = bytes;
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
	}

	/**
	 * Upper-cases the first character; null and "" come back as they are.
	 */
	public static String capitalize(String s) {
		if (isEmpty(s)) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Null shows as "".
	 */
	public static String toDisplayString(String s) {
		return s == null ? "" : s;
	}
}
