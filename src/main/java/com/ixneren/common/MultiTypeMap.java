/*
 * Stores every value as a string and converts it on read: numbers and booleans through the Java
 * parsers, arrays through Gson from JSON text. The Adapter writes the map as a JSON object of
 * string values and reads any object back, so arrays survive a round trip as quoted text.
 */
package com.ixneren.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * String values under string keys, read back as the type asked for. Arrays are kept as JSON text,
 * e.g. "[1,2]". In JSON it is an object whose values are read as their text.
 */
@JsonAdapter(MultiTypeMap.Adapter.class)
public class MultiTypeMap {

	private static final Gson gson = new Gson();

	private final Map<String, String> values = new HashMap<String, String>();

	public void put(String key, String value) {
		values.put(key, value);
	}

	public void putFloatArray(String key, float[] value) {
		values.put(key, gson.toJson(value));
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public String getString(String key) {
		return values.get(key);
	}

	public int getInt(String key, int defaultValue) {
		String value = values.get(key);
		// A missing key gives the default, but a present value that is not a number, such as "x",
		// throws NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public float getFloat(String key, float defaultValue) {
		String value = values.get(key);
		return value == null ? defaultValue : Float.parseFloat(value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = values.get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public int[] getIntArray(String key) {
		// A missing key passes null to Gson, which returns null rather than an empty array.
		return gson.fromJson(values.get(key), int[].class);
	}

	public float[] getFloatArray(String key) {
		return gson.fromJson(values.get(key), float[].class);
	}

	public String[] getStringArray(String key) {
		return gson.fromJson(values.get(key), String[].class);
	}

	@Override
	public String toString() {
		return values.toString();
	}

	static class Adapter extends TypeAdapter<MultiTypeMap> {
		@Override
		public void write(JsonWriter out, MultiTypeMap map) throws IOException {
			out.beginObject();
			for (Map.Entry<String, String> entry : map.values.entrySet()) {
				// Every value goes out as a JSON string, so an array stored as [1,2] is written as
				// "[1,2]".
				out.name(entry.getKey()).value(entry.getValue());
			}
			out.endObject();
		}

		@Override
		public MultiTypeMap read(JsonReader in) throws IOException {
			MultiTypeMap map = new MultiTypeMap();
			for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
				JsonElement value = entry.getValue();
				// Primitives keep their text without quotes, so 3 becomes "3" and "[1,2]" becomes
				// [1,2]; arrays and objects are stored as their JSON text.
				map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
			}
			return map;
		}
	}
}
