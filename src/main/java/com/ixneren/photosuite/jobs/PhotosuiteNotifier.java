/*
 * Packs a notification's title, text, image and tap intent into a Bundle. It then either shows the
 * notification at once or sets a wake-up alarm for 9:00 or 16:00, and onAlarm reads the bundle
 * back from the alarm intent's "n" extra. showNotification checks the type's unlock condition
 * first and posts under the channel's fixed id, replacing that channel's previous notification.
 * lastShownTimes holds, in memory per channel, the last display or alarm time; cancel treats a
 * future value there as a pending alarm.
 */
package com.ixneren.photosuite.jobs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.ColorUtils;
import com.ixneren.common.android.EventTracker;
import com.ixneren.common.android.notification.NotificationCanceller;
import com.ixneren.common.android.notification.NotificationChannel;
import com.ixneren.common.android.notification.NotificationInfo;
import com.ixneren.common.android.res.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows an android notification, either right now or at a preferred hour of the day.
 */
public class PhotosuiteNotifier implements NotificationCanceller {
  private static final String LOG_TAG = PhotosuiteNotifier.class.getSimpleName();
  private static PhotosuiteNotifier instance = new PhotosuiteNotifier();

  /**
   * These keys are shared by showOrSchedule, which writes the bundle, and showNotification, which
   * reads it, possibly after an alarm; both sides must agree.
   */
  private static final String BUNDLE_NOTIFICATION_TYPE_EXTRA = "y";
  private static final String BUNDLE_NOTIFICATION_TITLE_EXTRA = "t";
  private static final String BUNDLE_NOTIFICATION_IMAGE_PATH_EXTRA = "p";
  private static final String BUNDLE_NOTIFICATION_CONTENT_EXTRA = "x";
  private static final String BUNDLE_NOTIFICATION_IMAGE_RESOURCE_EXTRA = "i";
  private static final String BUNDLE_NOTIFICATION_PENDING_INTENT_EXTRA = "a";

  /**
   * Hour at which a deferred notification is shown; NOW's -1 is never used as an hour, since only
   * the other slots reach scheduleAlarm.
   */
  private enum TimeSlot {
    NOW(-1), MORNING(9), EVENING(16);
    int hour;

    TimeSlot(int hour) {
      this.hour = hour;
    }
  }

  private Map<NotificationChannel, Long> lastShownTimes;

  private PhotosuiteNotifier() {
    lastShownTimes = new HashMap<>(NotificationChannel.values().length);
  }

  public static PhotosuiteNotifier getInstance() {
    return instance;
  }

  /**
   * Returns the time the notification is recorded under: the current time when shown, or the alarm
   * time when deferred. Example without showImmediately: at 13:00 the slot is EVENING, so an alarm
   * is set for 16:00 today and that time is returned. At 10:00 the slot is NOW and the
   * notification shows at once.
   */
  public long showOrSchedule(Context context, NotificationType type, NotificationInfo notification, boolean showImmediately) {
    Bundle bundle = new Bundle();
    bundle.putString(BUNDLE_NOTIFICATION_TYPE_EXTRA, type.getName());
    bundle.putString(BUNDLE_NOTIFICATION_TITLE_EXTRA, notification.getTitle());
    bundle.putString(BUNDLE_NOTIFICATION_IMAGE_PATH_EXTRA, notification.getImagePath());
    // 0 stands for no resource, matching the check in showNotification.
    bundle.putInt(BUNDLE_NOTIFICATION_IMAGE_RESOURCE_EXTRA, notification.getImageResource() != null ? notification.getImageResource() : 0);
    bundle.putString(BUNDLE_NOTIFICATION_CONTENT_EXTRA, notification.getText());

    Intent sourceIntent = notification.getIntent();
    long time = System.currentTimeMillis();
    // Android matches pending intents without comparing extras, so a distinct action keeps
    // FLAG_UPDATE_CURRENT from merging this tap intent with an earlier notification's.
    sourceIntent.setAction(Long.toString(time)); // unique action per notification
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    Class parentActivity = notification.getParentActivity();
    if (parentActivity != null) {
      stackBuilder.addParentStack(parentActivity);
    }
    stackBuilder.addNextIntent(sourceIntent);
    PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    bundle.putParcelable(BUNDLE_NOTIFICATION_PENDING_INTENT_EXTRA, pendingIntent);

    TimeSlot timeSlot = currentTimeSlot();
    if (!showImmediately && (timeSlot != TimeSlot.NOW)) {
      time = scheduleAlarm(context, bundle, timeSlot.hour);
    } else {
      showNotification(context, bundle, false);
      // Stored after showNotification, so the cancel inside it still sees the channel's previous
      // time and can cancel a pending alarm.
      lastShownTimes.put(type.getChannel(), time);
    }
    return time;
  }


  /**
   * A future time for this channel means its alarm has not fired yet. The rebuilt intent matches
   * the one scheduleAlarm used, because extras are not compared.
   */
  @Override
  public void cancel(Context context, NotificationChannel channel) {
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(channel.getNotificationId());
    long nowMillis = System.currentTimeMillis();
    Long lastShownTime = lastShownTimes.get(channel);
    if (lastShownTime != null && lastShownTime > nowMillis) {
      Intent alarmIntent = new Intent(context, PhotosuiteNotificationManagerAlarmReceiver.class);
      PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(alarmPendingIntent);
    }
  }

  /**
   * isDelayed only changes the analytics label to "shownDelayed".
   */
  void onAlarm(Context context, Intent intent) {
    showNotification(context, intent.getBundleExtra("n"), true);
  }

  /**
   * The unlock condition is checked here, at display time, so a deferred notification is dropped
   * if the condition no longer holds. Either outcome is logged as an analytics event named like
   * "new_photoshoot_notification".
   */
  private void showNotification(Context context, Bundle bundle, boolean isDelayed) {
    String notificationTypeStr = bundle.getString(BUNDLE_NOTIFICATION_TYPE_EXTRA);
    NotificationType type = NotificationType.byName(notificationTypeStr);
    String notificationName = type.getName().toLowerCase() + "_notification";
    if (!type.getCondition().isAvailable(context)) {
      AnalyticsProvider.getAnalytics().logEvent(notificationName, new String[]{"disallowed"});
      AppLog.debug(LOG_TAG, "User doesn't want notification of type " + notificationTypeStr);
    } else {
      AnalyticsProvider.getAnalytics().logEvent(notificationName, new String[]{isDelayed ? "shownDelayed" : "shown"});
      EventTracker.getInstance().trackEvent(context, "notification", type.getName().toLowerCase(), null);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setContentTitle(bundle.getString(BUNDLE_NOTIFICATION_TITLE_EXTRA));
      String content = bundle.getString(BUNDLE_NOTIFICATION_CONTENT_EXTRA);
      builder.setContentText(content);
      builder.setTicker(content);
      builder.setAutoCancel(true);
      builder.setSmallIcon(R.drawable.notification_icon);
      builder.setColor(ColorUtils.getThemeColor(context));

      String imagePath = bundle.getString(BUNDLE_NOTIFICATION_IMAGE_PATH_EXTRA);
      int imgRes = bundle.getInt(BUNDLE_NOTIFICATION_IMAGE_RESOURCE_EXTRA);

      Bitmap bigPicture = null;
      if (imagePath != null) {
        // An image path wins over a resource id; having both set trips the assertion.
        AppLog.assertTrue(imgRes == 0, "Notification request with both image path and image resource");
        bigPicture = BitmapHelper.loadBitmapSampled(imagePath, 2, 2);
      } else if (imgRes != 0){
        Resources res = context.getResources();
        bigPicture = BitmapFactory.decodeResource(res, imgRes);
      }

      if (bigPicture != null) {
        NotificationCompat.BigPictureStyle picStyle = new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(content);
        builder.setStyle(picStyle);
      }
      PendingIntent pendingIntent = bundle.getParcelable(BUNDLE_NOTIFICATION_PENDING_INTENT_EXTRA);
      builder.setContentIntent(pendingIntent);

      Notification notification = builder.build();
      // Cancels the channel's current notification, and any alarm still ahead for it, before
      // posting under the same id.
      cancel(context, type.getChannel());
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(type.getChannel().getNotificationId(), notification);
    }
  }

  /**
   * Targets today at preferredHour with the minute set to 0 (seconds kept from now), or tomorrow
   * if that moment has passed. Example: at 23:00 the slot is MORNING and 9:00 today is past, so
   * the alarm is set for 9:00 tomorrow; at 7:00 it is 9:00 today. The alarm time is stored per
   * channel so cancel can find it.
   */
  private long scheduleAlarm(Context context, Bundle bundle, int preferredHour) {
    GregorianCalendar now = new GregorianCalendar();

    Calendar nowPlusAnHour = new GregorianCalendar();
    nowPlusAnHour.set(Calendar.HOUR_OF_DAY, preferredHour);
    nowPlusAnHour.set(Calendar.MINUTE, 0);
    if (nowPlusAnHour.before(now)) {
      nowPlusAnHour.add(Calendar.DATE, 1);
    }
    AppLog.debug(LOG_TAG, "Scheduling notification for: " + SimpleDateFormat.getInstance().format(nowPlusAnHour.getTime()));
    Intent intent = new Intent(context, PhotosuiteNotificationManagerAlarmReceiver.class);
    intent.putExtra("n", bundle);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    long when = nowPlusAnHour.getTimeInMillis();
    alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);

    NotificationType type = NotificationType.byName(bundle.getString(BUNDLE_NOTIFICATION_TYPE_EXTRA));
    lastShownTimes.put(type.getChannel(), when);
    return when;
  }


  /**
   * Hours 22–8 defer to MORNING, 11–15 defer to EVENING, and 9–10 and 16–21 show immediately.
   */
  private static TimeSlot currentTimeSlot() {
    GregorianCalendar time = new GregorianCalendar();
    int hour = time.get(Calendar.HOUR_OF_DAY);

    if (hour < 9 || hour >= 22) {
      return TimeSlot.MORNING;
    }

    if (hour < 16 && hour >= 11) {
      return TimeSlot.EVENING;
    }
    return TimeSlot.NOW;
  }

}
