// A stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.FirebaseJobDispatcher: Google Play services can't
// be had here, so a job is an AlarmManager alarm that starts its JobService (ACTION_EXECUTE) when the job is due.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class FirebaseJobDispatcher {
	private final Context context;

	public FirebaseJobDispatcher(GooglePlayDriver driver) {
		context = driver.context;
	}

	/**
	 * newJobBuilder.
	 */
	public Job.Builder a() {
		return new Job.Builder();
	}

	/**
	 * mustSchedule: the alarm (one per tag) fires when the window opens; a recurring job's alarm repeats
	 * every windowEnd seconds.
	 */
	public void b(Job job) {
		Intent intent = new Intent(JobService.ACTION_EXECUTE).setClass(context, job.service);
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			throw new ScheduleFailedException("No service declared for " + JobService.ACTION_EXECUTE + ": " + job.service.getName());
		}
		intent.putExtra(JobService.EXTRA_JOB_EXTRAS, job.extras);
		PendingIntent operation = PendingIntent.getService(context, job.tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long due = SystemClock.elapsedRealtime() + job.trigger.windowStart * 1000L;
		if (job.recurring) {
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, job.trigger.windowEnd * 1000L, operation);
		} else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, operation);
		}
	}

	public static class ScheduleFailedException extends RuntimeException {
		ScheduleFailedException(String message) {
			super(message);
		}
	}
}
