/*
 * Checks that a waiter blocks on the latch until it is released, and that after release await
 * returns at once.
 */
package com.ixneren.common.concurrent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class LatchTest {

	@Test
	public void awaitBlocksUntilReleasedThenPassesAtOnce() throws Exception {
		final Latch latch = new Latch();
		final AtomicBoolean passed = new AtomicBoolean();
		Thread waiter = new Thread() {
			@Override
			public void run() {
				try {
					latch.await();
					passed.set(true);
				} catch (InterruptedException ignore) {
				}
			}
		};
		waiter.start();
		// The 200 ms join only bounds the wait, so passed still false means the waiter is blocked.
		waiter.join(200);
		assertFalse(passed.get());

		latch.release();
		waiter.join(5000);
		assertTrue(passed.get());
		// This runs on the test thread and would hang the test if the release did not last.
		latch.await();
	}
}
