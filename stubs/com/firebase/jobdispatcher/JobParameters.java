// A stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobParameters: the extras of the job being run.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {
	private final Bundle extras;

	JobParameters(Bundle extras) {
		this.extras = extras;
	}

	/**
	 * getExtras.
	 */
	public Bundle b() {
		return extras;
	}
}
