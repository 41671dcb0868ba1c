package com.ixneren.common.time;

/**
 * Wall-clock time in milliseconds.
 */
public class Clock {

	public long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Sleeps the calling thread; an interrupt ends the sleep early and stays set on the thread.
	 */
	public void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
