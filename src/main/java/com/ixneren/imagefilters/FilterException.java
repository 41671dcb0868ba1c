package com.ixneren.imagefilters;

/**
 * Thrown when an image filter can't produce its output.
 */
public class FilterException extends Exception {

	public FilterException() {
	}

	public FilterException(String message) {
		super(message);
	}

	public FilterException(Throwable cause) {
		super(cause);
	}
}
