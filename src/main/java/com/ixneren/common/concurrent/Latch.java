package com.ixneren.common.concurrent;

import java.util.concurrent.CountDownLatch;

/**
 * A one-time gate: await() blocks until release() has been called, and returns at once after.
 */
public class Latch {

	private final CountDownLatch latch = new CountDownLatch(1);

	public void await() throws InterruptedException {
		latch.await();
	}

	public void release() {
		latch.countDown();
	}
}
