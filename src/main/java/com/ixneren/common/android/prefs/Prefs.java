/*
 * Wraps one SharedPreferences, reading straight from it and staging every put in a single editor
 * made at construction. Lists go through ListSerializer and long maps through Gson as strings
 * under the key, so getStringList and getLongMap need a value written by the matching put. Reads
 * don't see staged puts until commit.
 */
package com.ixneren.common.android.prefs;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixneren.common.ListSerializer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared preferences with lists and long maps kept as JSON text. Reads return copies the caller
 * may change; puts are written by commit.
 */
public class Prefs {
	private static final Gson gson = new Gson();

	private final SharedPreferences preferences;
	private final SharedPreferences.Editor editor;

	/**
	 * Package-private, so it is built within the package, as PrefsFactory does.
	 */
	Prefs(SharedPreferences preferences) {
		this.preferences = preferences;
		this.editor = preferences.edit();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	/**
	 * A set returned by SharedPreferences must not be changed, hence the copy; the default is
	 * returned as given, not copied.
	 */
	public Set<String> getStringSet(String key, Set<String> defaultValue) {
		Set<String> value = preferences.getStringSet(key, null);
		return value != null ? new HashSet<String>(value) : defaultValue;
	}

	public List<String> getStringList(String key, List<String> defaultValue) {
		String value = preferences.getString(key, null);
		return value != null ? ListSerializer.deserialize(value) : defaultValue;
	}

	public Map<String, Long> getLongMap(String key, Map<String, Long> defaultValue) {
		String value = preferences.getString(key, null);
		if (value == null) {
			return defaultValue;
		}
		// The TypeToken keeps the generic type, so Gson parses the values as Long rather than
		// Double.
		return gson.fromJson(value, new TypeToken<HashMap<String, Long>>() {}.getType());
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
	}

	public void putStringSet(String key, Set<String> value) {
		editor.putStringSet(key, value);
	}

	public void putStringList(String key, List<String> value) {
		editor.putString(key, ListSerializer.serialize(value));
	}

	public void putLongMap(String key, Map<String, Long> value) {
		editor.putString(key, gson.toJson(value));
	}

	/**
	 * Writes the staged puts synchronously and reports success; the same editor takes later puts.
	 */
	public boolean commit() {
		return editor.commit();
	}
}
