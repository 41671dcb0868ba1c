/*
 * Checks two caches: an LruCache capped at two entries, and a PersistentMap written to a file in a
 * temporary folder and read back through a second instance at the same path.
 */
package com.ixneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lruCacheEvictsLeastRecentlyUsedPastMaxEntries() {
		LruCache<String, Integer> cache = new LruCache<String, Integer>(2);
		cache.put("a", 1);
		cache.put("b", 2);
		// Reading "a" makes it the more recent entry, so "b" becomes the least recently used.
		cache.get("a");
		// A third entry goes over the cap of 2 and evicts "b", not "a".
		cache.put("c", 3);
		assertNull(cache.get("b"));
		assertEquals(Integer.valueOf(1), cache.get("a"));
		assertEquals(Integer.valueOf(3), cache.get("c"));
	}

	@Test
	public void persistentMapSavesAndLoadsInANewInstance() throws Exception {
		String path = Files.join(tmp.getRoot().getPath(), "face.db");
		PersistentMap<Integer, List<String>> db = new PersistentMap<Integer, List<String>>(path);
		// Before any save the file is absent, and load reports false instead of throwing.
		assertFalse(db.exists());
		assertFalse(db.load());
		db.put(7, Arrays.asList("x", "y"));
		db.save();

		PersistentMap<Integer, List<String>> reopened = new PersistentMap<Integer, List<String>>(path);
		assertTrue(reopened.exists());
		// A new instance finds the file but stays unloaded until load is called.
		assertFalse(reopened.isLoaded());
		assertTrue(reopened.load());
		assertTrue(reopened.isLoaded());
		assertEquals(Arrays.asList("x", "y"), reopened.get(7));
	}
}
