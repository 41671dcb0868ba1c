package com.ixneren.photosuite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixneren.common.android.AppLog;
import com.ixneren.photosuite.jobs.PeriodicTaskService;

/**
 * A {@link android.content.BroadcastReceiver} responsible for receiving broadcasted
 * intents that are global to the application.
 */
public class GlobalBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.debug("GlobalBroadcastReceiver", "Received intent action: " + intent.getAction());
		// Every received action, whatever it is, leads to the same rescheduling; the action is
		// only logged.
		PeriodicTaskService.schedule(context, PeriodicTaskService.ScheduleMode.ON_SCHEDULE);
	}
}
