package com.ixneren.common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Turns a list of strings into one string and back, as a JSON array.
 */
public class ListSerializer {

	private static final Gson gson = new Gson();

	public static String serialize(List<String> list) {
		return gson.toJson(list);
	}

	/**
	 * Returns null for "".
	 */
	public static List<String> deserialize(String s) {
		return gson.fromJson(s, new TypeToken<List<String>>() {}.getType());
	}
}
