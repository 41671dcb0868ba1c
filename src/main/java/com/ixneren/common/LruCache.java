package com.ixneren.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxEntries entries; past that the least recently used one is evicted.
 */
public class LruCache<K, V> {

	private final Map<K, V> map;

	public LruCache(final int maxEntries) {
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		};
	}

	public V get(K key) {
		return map.get(key);
	}

	public void put(K key, V value) {
		map.put(key, value);
	}

	public void clear() {
		map.clear();
	}
}
