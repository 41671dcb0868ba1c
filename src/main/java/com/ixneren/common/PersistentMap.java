package com.ixneren.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * A map kept in a file: load() reads it, save() writes it. Keys and values must be Serializable.
 */
public class PersistentMap<K, V> {

	private final String path;
	private HashMap<K, V> map = new HashMap<K, V>();
	private boolean loaded;

	public PersistentMap(String path) {
		this.path = path;
	}

	public V get(K key) {
		return map.get(key);
	}

	public void put(K key, V value) {
		map.put(key, value);
	}

	public boolean exists() {
		return new File(path).exists();
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Replaces the entries with the file's. Returns false, keeping the entries, when the file is
	 * missing or unreadable.
	 */
	@SuppressWarnings("unchecked")
	public boolean load() {
		try {
			FileInputStream fin = new FileInputStream(path);
			try {
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(fin));
				map = (HashMap<K, V>) in.readObject();
			} finally {
				fin.close();
			}
			loaded = true;
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			return false;
		}
		return true;
	}

	public void save() throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
		try {
			out.writeObject(map);
		} finally {
			out.close();
		}
	}
}
