/*
 * Checks three text formats: a MultiTypeMap field filled from JSON by Gson and read with typed
 * getters, a ListSerializer round trip, and a CharacterSet parsed from and written to a string.
 */
package com.ixneren.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.google.gson.Gson;

public class SerializationTest {

	static class Item {
		MultiTypeMap attributes;
	}

	@Test
	public void multiTypeMapReadsJsonValuesAsTheTypeAsked() {
		Gson gson = new Gson();
		Item item = gson.fromJson("{\"attributes\":{\"layer\":3,\"naturalWidth\":0.5,\"isGif\":true,"
				+ "\"frames\":[1,2],\"tags\":[\"a\",\"b c\"],\"mode\":\"tint\"}}", Item.class);
		MultiTypeMap map = item.attributes;
		// getInt returns the stored number and falls back to the given default, 5 here, only when
		// the key is missing.
		assertEquals(3, map.getInt("layer", 5));
		assertEquals(5, map.getInt("missing", 5));
		assertEquals(0.5f, map.getFloat("naturalWidth", 0.3f), 0f);
		assertTrue(map.getBoolean("isGif", false));
		assertArrayEquals(new int[] {1, 2}, map.getIntArray("frames"));
		assertArrayEquals(new String[] {"a", "b c"}, map.getStringArray("tags"));
		assertEquals("tint", map.getString("mode"));
		assertFalse(map.containsKey("missing"));
		// A missing key gives null from the array getters rather than an empty array.
		assertNull(map.getIntArray("missing"));

		// Written and read again, as stored packs are.
		map.putFloatArray("posInfo", new float[] {0.25f, 1f});
		// Serializing the whole Item and parsing it again must keep both the values read from the
		// first JSON and the float array added afterwards.
		MultiTypeMap again = gson.fromJson(gson.toJson(item), Item.class).attributes;
		assertArrayEquals(new int[] {1, 2}, again.getIntArray("frames"));
		assertArrayEquals(new float[] {0.25f, 1f}, again.getFloatArray("posInfo"), 0f);
		assertEquals(3, again.getInt("layer", 5));
	}

	@Test
	public void listSerializerRoundTripsTrickyStrings() {
		// Each string holds something a plain separated format could confuse: a pipe, a comma,
		// quotes, a newline or a backslash, and one string is empty.
		List<String> list = Arrays.asList("TYPE|123", "a,b", "\"quoted\"", "new\nline", "", "ü\\");
		assertEquals(list, ListSerializer.deserialize(ListSerializer.serialize(list)));
		// An empty input decodes to null, not to an empty list.
		assertNull(ListSerializer.deserialize(""));
	}

	@Test
	public void characterSetKeepsEachCharacterOnce() {
		CharacterSet set = CharacterSet.parse("ab");
		// 'b' is already present, so only 'c' is added and the result is "abc", not "abbc".
		set.add('b');
		set.add('c');
		assertTrue(set.contains('c'));
		assertFalse(set.contains('d'));
		assertEquals("abc", set.serialize());
		assertEquals("abc", CharacterSet.parse(set.serialize()).serialize());
	}
}
