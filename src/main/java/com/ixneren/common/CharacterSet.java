/*
 * Holds characters without duplicates, in the order they were first added, so
 * parse("abca").serialize() gives "abc"; parse reads each char of the string, and a null string
 * throws.
 */
package com.ixneren.common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of characters kept as a string of them, each once.
 */
public class CharacterSet {

	/**
	 * LinkedHashSet keeps the insertion order that serialize relies on.
	 */
	private final Set<Character> characters = new LinkedHashSet<Character>();

	public static CharacterSet parse(String s) {
		CharacterSet set = new CharacterSet();
		for (int i = 0; i < s.length(); i++) {
			set.add(s.charAt(i));
		}
		return set;
	}

	public void add(char c) {
		characters.add(c);
	}

	public boolean contains(char c) {
		return characters.contains(c);
	}

	public String serialize() {
		StringBuilder sb = new StringBuilder(characters.size());
		for (Character c : characters) {
			sb.append(c);
		}
		return sb.toString();
	}
}
