// A stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.GooglePlayDriver: Google Play services can't be had
// here. It only hands the dispatcher the context whose AlarmManager runs the jobs.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
	final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context.getApplicationContext();
	}
}
