package com.ixneren.common;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

	/**
	 * Closes c if it is not null, ignoring a failure to close.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignore) {
			}
		}
	}
}
