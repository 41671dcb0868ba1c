package com.ixneren.common.android;

import com.ixneren.common.MultiTypeMap;

/**
 * App settings read by key. The Application hands in the defaults as alternating key, value
 * pairs (AppPreferences.getDefaultRemoteConfig, DocListPromo.getConfigDefaults); a later value
 * for a key replaces the earlier one, so a run can point a URL setting at this machine. A key
 * never set reads as false, 0 or "".
 */
public class RemoteConfig {
	private static final RemoteConfig instance = new RemoteConfig();

	private final MultiTypeMap values = new MultiTypeMap();

	public static RemoteConfig getInstance() {
		return instance;
	}

	public synchronized void setDefaults(String[] keyValues) {
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			values.put(keyValues[i], keyValues[i + 1]);
		}
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public synchronized boolean getBoolean(String key, boolean defaultValue) {
		return values.getBoolean(key, defaultValue);
	}

	public synchronized int getInt(String key) {
		return values.getInt(key, 0);
	}

	public synchronized float getFloat(String key) {
		return values.getFloat(key, 0f);
	}

	public synchronized String getString(String key) {
		String value = values.getString(key);
		return value != null ? value : "";
	}
}
