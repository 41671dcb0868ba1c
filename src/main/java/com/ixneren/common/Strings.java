package com.ixneren.common;

import java.util.Locale;
import java.util.Random;

/**
 * Random strings over a character set, and duration text.
 */
public class Strings {

	public enum CharacterSet {
		ALPHANUMERIC("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");

		private final String characters;

		CharacterSet(String characters) {
			this.characters = characters;
		}
	}

	private static final Random random = new Random();

	private final CharacterSet characterSet;

	public Strings(CharacterSet characterSet) {
		this.characterSet = characterSet;
	}

	/**
	 * Each character is drawn uniformly from the set.
	 */
	public String generate(int length) {
		String characters = characterSet.characters;
		char[] result = new char[length];
		for (int i = 0; i < length; i++) {
			result[i] = characters.charAt(random.nextInt(characters.length()));
		}
		return new String(result);
	}

	public static String random(CharacterSet characterSet, int length) {
		return new Strings(characterSet).generate(length);
	}

	/**
	 * Seconds with two decimals in the locale's format, e.g. 1234 ms gives "1.23 s".
	 */
	public static String formatDuration(Locale locale, long millis) {
		return String.format(locale, "%.2f s", millis / 1000.0);
	}
}
