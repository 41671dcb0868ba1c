// A stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobService: the service the dispatcher's alarm
// starts with ACTION_EXECUTE; it runs the job and stops once every job it started is finished.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public abstract class JobService extends Service {
	static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
	static final String EXTRA_JOB_EXTRAS = "extras";

	private final List<JobParameters> runningJobs = new ArrayList<>();

	/**
	 * onStartJob: returns true while the job goes on in the background, until jobFinished.
	 */
	public abstract boolean a(JobParameters job);

	/**
	 * onStopJob: the service is stopped before the job finished.
	 */
	public abstract boolean b(JobParameters job);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
			JobParameters job = new JobParameters(intent.getBundleExtra(EXTRA_JOB_EXTRAS));
			synchronized (runningJobs) {
				runningJobs.add(job);
			}
			if (!a(job)) {
				jobFinished(job, false);
			}
		}
		return START_NOT_STICKY;
	}

	public final void jobFinished(JobParameters job, boolean needsReschedule) {
		synchronized (runningJobs) {
			runningJobs.remove(job);
			if (runningJobs.isEmpty()) {
				stopSelf();
			}
		}
	}

	@Override
	public void onDestroy() {
		synchronized (runningJobs) {
			for (JobParameters job : runningJobs) {
				b(job);
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
