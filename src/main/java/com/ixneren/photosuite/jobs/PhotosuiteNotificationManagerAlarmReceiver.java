package com.ixneren.photosuite.jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notifier's 09:00/16:00 alarm and shows the notification it carries.
 */
public class PhotosuiteNotificationManagerAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    PhotosuiteNotifier.getInstance().onAlarm(context, intent);
  }
}
