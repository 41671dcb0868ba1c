package com.ixneren.common.android.debug;

import android.util.Log;

/**
 * Verbose debug output is on when the "ixneren" log tag is loggable at DEBUG
 * (adb shell setprop log.tag.ixneren DEBUG).
 */
public class DebugConfig {

	public static boolean isEnabled() {
		return Log.isLoggable("ixneren", Log.DEBUG);
	}
}
