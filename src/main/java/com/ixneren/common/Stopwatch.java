package com.ixneren.common;

/**
 * Measures wall time from start() until stop(), or until now while it runs.
 */
public class Stopwatch {

	private final String label;
	private final long startTime;
	private long stopTime;

	private Stopwatch(String label) {
		this.label = label;
		startTime = System.currentTimeMillis();
	}

	public static Stopwatch start(String label) {
		return new Stopwatch(label);
	}

	public Stopwatch stop() {
		stopTime = System.currentTimeMillis();
		return this;
	}

	/**
	 * The time so far, or up to stop() once stopped, e.g. "120 ms".
	 */
	public String elapsed() {
		return ((stopTime != 0 ? stopTime : System.currentTimeMillis()) - startTime) + " ms";
	}

	@Override
	public String toString() {
		return label + ": " + elapsed();
	}
}
