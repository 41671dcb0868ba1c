// A stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Trigger: builds job triggers.
package com.firebase.jobdispatcher;

public class Trigger {

	public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
		return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
	}
}
