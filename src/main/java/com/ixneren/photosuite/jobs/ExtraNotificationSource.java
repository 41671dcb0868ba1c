package com.ixneren.photosuite.jobs;

import com.ixneren.common.android.notification.NotificationInfo;

import java.util.List;

/**
 * Notifications an app adds to the periodic job (through JobsHolder): a dated one on every run, and one
 * in place of the periodic pack or photoshoot notification. Null means none this time.
 */
public interface ExtraNotificationSource {
  NotificationInfo getDatedNotification();

  NotificationType getDatedNotificationType();

  NotificationInfo getPeriodicNotification(List<NotificationScheduler.Entry> entries);

  NotificationType getPeriodicNotificationType();
}
