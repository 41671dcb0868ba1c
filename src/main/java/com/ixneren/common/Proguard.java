package com.ixneren.common;

public class Proguard {

	/**
	 * Marks a class whose names must survive obfuscation, e.g. because Gson reads its fields.
	 */
	public interface Keep {
	}
}
