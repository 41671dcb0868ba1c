// A stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobTrigger: when a job is due.
package com.firebase.jobdispatcher;

public class JobTrigger {

	/**
	 * The job is due windowStart seconds after it is scheduled and should have run by windowEnd.
	 */
	public static final class ExecutionWindowTrigger extends JobTrigger {
		final int windowStart;
		final int windowEnd;

		ExecutionWindowTrigger(int windowStart, int windowEnd) {
			this.windowStart = windowStart;
			this.windowEnd = windowEnd;
		}
	}
}
