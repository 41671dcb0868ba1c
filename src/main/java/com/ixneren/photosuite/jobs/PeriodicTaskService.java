/*
 * Background job that, on each run, may unlock content packs, look for photoshoots and show or
 * schedule notifications. a() hands the work to a background-priority thread, which turns the
 * job's parameters into a SchedulerState and calls runTasks. runTasks sets the fields every helper
 * relies on, so the helpers only work after it. Each notification produced goes through
 * PhotosuiteNotifier and is appended to the NotificationScheduler history, whose length and newest
 * time decide when the next periodic notification is due. schedule() registers either a recurring
 * six-hour run or a one-shot run five seconds out.
 */
package com.ixneren.photosuite.jobs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;
import com.ixneren.common.Stopwatch;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.FeatureFlags;
import com.ixneren.common.android.DebugLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.notification.NotificationInfo;
import com.ixneren.common.android.photoshoot.Photoshoot;
import com.ixneren.common.android.photoshoot.PhotoshootDetector;
import com.ixneren.common.android.photoshoot.PhotoshootListener;
import com.ixneren.common.android.photoshoot.PhotoshootSettings;
import com.ixneren.common.android.result.DetectionResponse;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.PackUnlocker;
import com.ixneren.photosuite.PhotoSuiteConfig;
import com.ixneren.photosuite.editor.gallery.JobsHolder;
import com.ixneren.photosuite.R;
import com.ixneren.photosuite.editor.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PeriodicTaskService extends JobService implements PhotoshootListener {

  private static final String LOG_TAG = PeriodicTaskService.class.getSimpleName();

  private static final int PERIOD_SECONDS = (int) TimeUnit.HOURS.toSeconds(6);
  /**
   * Days to wait after the newest history entry, indexed by that entry's position. With only the
   * first-run entry the wait is 1 day, then 2 days each time. Once the history holds more entries
   * than this array, endOfWeekMillis takes over.
   */
  private static final int[] DEFAULT_INTERVALS_DAYS = {1, 2, 2, 2, 2, 2, 2, 2, 2, 2};

  private static final NotificationType NEW_PHOTOSHOOT_TYPE = NotificationType.byName("NEW_PHOTOSHOOT");
  private static final NotificationType HISTORIC_PHOTOSHOOT_TYPE = NotificationType.byName("HISTORIC_PHOTOSHOOT");
  private static final NotificationType DATE_CONTENT_PACK_TYPE = NotificationType.byName("DATE_CONTENT_PACK");
  private static final NotificationType NON_DATE_CONTENT_PACK_TYPE = NotificationType.byName("NON_DATE_CONTENT_PACK");

  public enum ScheduleMode {
    IMMEDIATELY,
    ON_SCHEDULE,
  }

  /**
   * fresh comes from the "ekii" extra and lets the first notification of a run skip the interval
   * wait and show at once; scheduleNotification clears it afterwards. Missing extras or a missing
   * "ekdbn" array fall back to the default intervals.
   */
  private static class SchedulerState {
    private boolean fresh = false;
    private int[] intervals = DEFAULT_INTERVALS_DAYS;

    SchedulerState(Bundle bundle) {
      if (bundle != null) {
        fresh = bundle.getBoolean("ekii");
        intervals = bundle.getIntArray("ekdbn");
        if (intervals == null) {
          intervals = DEFAULT_INTERVALS_DAYS;
        }
      }
    }

    public int[] getIntervals() {
      return intervals;
    }
  }

  private NotificationScheduler schedule;
  private PhotoshootDetector photoshootProvider;
  private PackUnlocker contentPacks;
  private ExtraNotificationSource extraNotificationSource;

  /**
   * Returns true at once while the work continues on its own thread. jobFinished runs in finally,
   * so the job is reported done even if runTasks throws, and false asks for no retry.
   */
  @Override
  public boolean a(final JobParameters jobParameters) {
    AppLog.trace();


    new Thread("PeriodicTask") {
      @Override
      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
          SchedulerState state = new SchedulerState(jobParameters.b());
          runTasks(state);
        } finally {
          jobFinished(jobParameters, false);
        }
      }
    }.start();


    return true;
  }

  @Override
  public boolean b(JobParameters jobParameters) {
    return false;
  }

  /**
   * Tasks run in a fixed order: date pack, new photoshoots, extra dated notification, then the
   * periodic notification. Order matters because the first task to produce a notification clears
   * state.fresh. Every produced notification is also appended to the history that
   * showPeriodicNotification measures its wait from.
   */
  private void runTasks(SchedulerState state) {
    AppLog.trace(); // in worker thread
    Stopwatch timer = Stopwatch.start("PeriodTasks");
    try {

      schedule = NotificationScheduler.getInstance(this);
      photoshootProvider = PhotoshootDetector.getInstance();
      // Registers this service so detected photoshoots are turned into notification content by
      // onPhotoshootsDetected.
      PhotoshootDetector.setListener(this);

      contentPacks = ContentPacksManager.getInstance().getUnlocker();
      // Without an unlocker nothing else runs: the run throws if no error reporter exists,
      // otherwise it reports and returns early.
      if (contentPacks == null) {
        DebugLog debugLog = ErrorReporter.getInstance();
        if (debugLog == null) {
          String error = "Null contentPacksUnlocker. Process:" + AppEnvironment.getProcessName(this) +
              " Application:" + getApplication().getPackageName();
          throw new IllegalStateException(error);
        } else {
          debugLog.setKeyValue("Process Name", AppEnvironment.getProcessName(getBaseContext()));
          debugLog.report(new IllegalStateException("No Content Pack Unlocker, assuming the Application didn't initialize correctly"));
          return;
        }
      }

      extraNotificationSource = JobsHolder.getJobs();

      if (PhotoSuiteConfig.isContentPacksEnabled()) {
        AppLog.debug(LOG_TAG, "Attempt to unlock date pack");
        unlockDatePack(state);
      } else {
        AppLog.debug(LOG_TAG, "Not attempting to unlock date pack because content packs activity is disabled");
      }
      if (photoshootProvider.hasListener()) {
        AppLog.debug(LOG_TAG, "Attempt to generate new photoshoot");
        generateNewPhotoshoot(state);
      } else {
        AppLog.debug(LOG_TAG, "Not attempting to generate new photoshoot because it is not supported in this app right now");
      }

      if (extraNotificationSource != null) {
        AppLog.debug(LOG_TAG, "Attempt to generate an extra dated notification");
        NotificationInfo notification = extraNotificationSource.getDatedNotification();
        if (notification != null) {
          scheduleNotification(state, notification, extraNotificationSource.getDatedNotificationType());
        }
      }

      AppLog.debug(LOG_TAG, "Attempt to generate periodic notification");
      showPeriodicNotification(state);
    } finally {
      AppLog.debug(LOG_TAG, "Done: " + timer.elapsed().toString());
    }
  }

  /**
   * Unless fresh, this waits until the interval after the newest history entry has passed.
   * Example: 3 entries give index 2 and intervalDays[2] = 2, so the next notification is due at
   * last + 2 × 86400000 = last + 172800000 ms. From index 10 onward, endOfWeekMillis gives the due
   * time. A recorded notification of any type counts as the newest entry.
   */
  private void showPeriodicNotification(SchedulerState state) {
    int intervalDays[] = state.getIntervals();

    List<NotificationScheduler.Entry> notificationsList = schedule.getEntries();
    int notificationsSize = notificationsList.size() - 1;

    if (!state.fresh) {
      AppLog.assertTrue(notificationsSize >= 0, "First one is a fake with the time of first run");
      long lastNotificationTime = notificationsList.get(notificationsSize).getTime();
      long nextNotificationTime;
      if (notificationsSize >= intervalDays.length) {
        nextNotificationTime = endOfWeekMillis(lastNotificationTime);
      } else {
        // The long literal keeps the multiplication in long arithmetic.
        nextNotificationTime = lastNotificationTime + intervalDays[notificationsSize] * 86400000L;
      }
      if (nextNotificationTime > System.currentTimeMillis()) {
        AppLog.debug(LOG_TAG, "Time to show periodic notification wasn't reached yet. Next notification time: "
            + SimpleDateFormat.getInstance().format(nextNotificationTime));
        return; // Wait a bit more
      }
    }

    // When the source offers an extra periodic notification, it takes this turn instead of a pack
    // or photoshoot.
    if (extraNotificationSource != null) {
      AppLog.debug(LOG_TAG, "Attempt to generate an extra periodic notification");
      NotificationInfo notification = extraNotificationSource.getPeriodicNotification(notificationsList);
      if (notification != null) {
        scheduleNotification(state, notification, extraNotificationSource.getPeriodicNotificationType());
        return;
      }
    }

    // Alternates between non-date packs and historic photoshoots, going by whichever of the two
    // was recorded last. After a historic photoshoot, or when the detector has no listener, a pack
    // is tried first with a photoshoot fallback. Otherwise a photoshoot is tried first with a pack
    // fallback. The first-run entry counts as a pack, so with a listener a new history starts with
    // a photoshoot.
    NotificationType last = lastNotificationType(notificationsList);
    if (PhotoSuiteConfig.isContentPacksEnabled() && (!photoshootProvider.hasListener() || last == HISTORIC_PHOTOSHOOT_TYPE)) {
      AppLog.debug(LOG_TAG, "Attempt to unlock non date based pack");
      boolean wasUnlocked = unlockNonDatePack(state);
      if (photoshootProvider.hasListener() && !wasUnlocked) {
        AppLog.debug(LOG_TAG, "Attempt to generate historic photoshoot");
        generateHistoricPhotoshoot(state);
      }
    } else if (photoshootProvider.hasListener()) {
      AppLog.debug(LOG_TAG, "Attempt to generate historic photoshoot");
      boolean wasGenerated = generateHistoricPhotoshoot(state);
      if (PhotoSuiteConfig.isContentPacksEnabled() && !wasGenerated) {
        AppLog.debug(LOG_TAG, "Attempt to unlock non date based pack");
        unlockNonDatePack(state);
      }
    }


  }

  /**
   * Scans newest to oldest and ignores every type but these two. Falls back to the non-date pack
   * type when neither appears.
   */
  private NotificationType lastNotificationType(List<NotificationScheduler.Entry> notificationsList) {
    List<NotificationScheduler.Entry> reversedList = new ArrayList<>(notificationsList);
    Collections.reverse(reversedList);
    for (NotificationScheduler.Entry entry : reversedList) {
      NotificationType notificationType = entry.getType();
      if (notificationType == NON_DATE_CONTENT_PACK_TYPE || notificationType == HISTORIC_PHOTOSHOOT_TYPE) {
        return notificationType;
      }
    }
    AppLog.assertFail("We should never reach here, because the list in the prefs is initialized with a dummy first CONTENT_PACKS notification");
    return NON_DATE_CONTENT_PACK_TYPE;
  }

  // if notification is null, does nothing (for logging purposes)
  private void scheduleNotification(SchedulerState state, NotificationInfo notification, NotificationType notificationType) {
    // The recorded time is the one showOrSchedule returns, so an alarm time hours ahead becomes
    // the start of the next wait. Clearing fresh means only the first notification in a run
    // bypasses the time slot.
    if (notification != null) {
      recordNotification(notificationType, PhotosuiteNotifier.getInstance().showOrSchedule(this, notificationType, notification, state.fresh));
      AppLog.debug(LOG_TAG, "Has notification of type " + notificationType.getName() + " (might not be shown eventually due to user preferences)");
      state.fresh = false;
    } else {
      AppLog.debug(LOG_TAG, "Has no notifications of type " + notificationType.getName());
    }
  }


  private void unlockDatePack(SchedulerState state) {
    NotificationInfo notification = PackUnlocker.createNewPackNotification(this, null, contentPacks.unlockNextDatePack());
    scheduleNotification(state, notification, DATE_CONTENT_PACK_TYPE);
  }

  /**
   * The returned flag tells showPeriodicNotification whether to try its fallback.
   */
  private boolean unlockNonDatePack(SchedulerState state) {
    NotificationInfo notification = PackUnlocker.createNewPackNotification(this, null, contentPacks.unlockNextNonDatePack());
    scheduleNotification(state, notification, NON_DATE_CONTENT_PACK_TYPE);
    return notification != null;
  }

  private void generateNewPhotoshoot(SchedulerState state) {
    scheduleNotification(state, photoshootProvider.detectNewPhotoshoots(this, new PhotoshootSettings()), NEW_PHOTOSHOOT_TYPE);
  }

  /**
   * Same fallback signal as unlockNonDatePack, for historic photoshoots.
   */
  private boolean generateHistoricPhotoshoot(SchedulerState state) {
    NotificationInfo historicNotification = photoshootProvider.detectHistoricPhotoshoots(this, new PhotoshootSettings());
    scheduleNotification(state, historicNotification, HISTORIC_PHOTOSHOOT_TYPE);
    return historicNotification != null;
  }

  /**
   * The newest photoshoot found becomes the notification; it opens the app.
   */
  @Override
  public DetectionResponse onPhotoshootsDetected(List<Photoshoot> photoshoots, boolean isFirstTime, boolean historical) {
    // Uses the first photoshoot and its first image, so an empty list or photoshoot throws
    // IndexOutOfBoundsException. The text embeds the photoshoot's size through
    // photoshoot_notification_text.
    Photoshoot photoshoot = photoshoots.get(0);
    return new DetectionResponse(photoshoot.getTitle(), getString(R.string.photoshoot_notification_text, photoshoot.size()),
        photoshoot.getImageInfoList().get(0).getFullMediaUri(), new Intent(this, MainActivity.class), null);
  }

  /**
   * Saves after every entry so the history survives the process ending before the next run.
   */
  private void recordNotification(NotificationType type, Long time) {
    schedule.addEntry(type, time);
    schedule.save(this);
  }

  /**
   * Calendar numbers weekdays 1 (Sunday) to 7 (Saturday), and adding 7 days leaves the weekday
   * unchanged. The result is millis plus (6 − weekday) days. Example: a Wednesday (4) gives millis
   * + 2 × 86400000, which is Friday at the same clock time.
   */
  private static long endOfWeekMillis(long millis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    calendar.add(Calendar.DAY_OF_WEEK, 7);
    return 24 * 3600 * 1000 * (6 - calendar.get(Calendar.DAY_OF_WEEK)) + millis;
  }


  /**
   * Recurring runs use tag "periodic-task-service" with a six-hour window (21600 seconds at both
   * ends). IMMEDIATELY instead makes a one-shot run five seconds out under its own tag and sets
   * the fresh flag. The SHOW_NOTIFICATIONS_NOW flag sets fresh on recurring runs too. A scheduling
   * failure is reported and not rethrown.
   */
  public static void schedule(Context context, ScheduleMode mode) {
    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

    int scheduleSeconds = PERIOD_SECONDS;
    JobTrigger.ExecutionWindowTrigger order = Trigger.executionWindow(scheduleSeconds, scheduleSeconds);
    int delay = 2;
    boolean recurring = true;

    String tag = "periodic-task-service";

    Bundle extras = new Bundle();
    if (mode == ScheduleMode.IMMEDIATELY) {
      AppLog.debug(LOG_TAG, "DEBUG PeriodicTaskService scheduled for 5 seconds from now.");
      scheduleSeconds = 5;
      order = Trigger.executionWindow(scheduleSeconds,scheduleSeconds);
      delay = 1;
      recurring = false;
      tag = "debug-periodic-task-service";
      extras.putBoolean("ekii", Boolean.TRUE);
    }

    if (FeatureFlags.SHOW_NOTIFICATIONS_NOW.isEnabled()) {
      extras.putBoolean("ekii", Boolean.TRUE);
    }

    Job job = dispatcher
        .a()
        .setService(PeriodicTaskService.class)
        .b(recurring)
        .a(delay)
        .setTag(tag)
        .a(true)
        .setTrigger(order)
        .setExtras(extras)
        .j();

    try {
      dispatcher.b(job);
      AppLog.debug(LOG_TAG, String.format("Scheduled PeriodicTasks. Tag: %s Recurring: %s, caller: %s", tag, recurring, AppLog.getCaller()));
    } catch (FirebaseJobDispatcher.ScheduleFailedException error) {
      ErrorReporter.getInstance().report(error);
    }
  }

}
