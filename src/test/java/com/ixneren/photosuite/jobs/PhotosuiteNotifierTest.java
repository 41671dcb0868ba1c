/*
 * Checks both paths of the notifier's showOrSchedule under Robolectric. With true, the
 * notification is posted at once. With false, at 03:00 local time, nothing is posted; an alarm set
 * for 09:00 posts it when fired. The default time zone is swapped for the test and put back in
 * finally.
 */
package com.ixneren.photosuite.jobs;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixneren.common.android.notification.NotificationChannel;
import com.ixneren.common.android.notification.NotificationInfo;
import com.ixneren.photosuite.editor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotosuiteNotifierTest {

	/**
	 * A time zone where the hour is now the given one.
	 */
	static TimeZone zoneWhereItIs(int hour) {
		// Hours from the UTC hour to the wanted one: UTC hour 20 with hour 3 gives (3 + 24 - 20) %
		// 24 = 7, and the added 24 keeps the difference non-negative.
		int offset = (hour + 24 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24;
		// Offsets above 12 go west instead: UTC hour 10 gives 17, then "GMT-7". %+d always writes
		// the sign.
		return TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset));
	}

	@Test
	public void showsNowOrAtNineWhenItsAlarmFires() {
		Application app = RuntimeEnvironment.getApplication();
		TimeZone zone = TimeZone.getDefault();
		// now is in the night slot, which waits for 09:00
		TimeZone.setDefault(zoneWhereItIs(3));
		try {
			NotificationType type = NotificationType.byName("NEW_PHOTOSHOOT");
			int id = NotificationChannel.TYPE_PHOTOSHOOT.getNotificationId();
			NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			ShadowNotificationManager notifications = shadowOf(manager);
			PhotosuiteNotifier.getInstance().showOrSchedule(app, type, new NotificationInfo("Now", "text", null, new Intent(app, MainActivity.class), null), true);
			assertEquals("Now", notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE));
			// Clears the first notification so the null check below sees only what the scheduling
			// call did.
			manager.cancelAll();

			long at = PhotosuiteNotifier.getInstance().showOrSchedule(app, type, new NotificationInfo("At nine", "text", null, new Intent(app, MainActivity.class), null), false);
			Calendar alarmTime = Calendar.getInstance();
			alarmTime.setTimeInMillis(at);
			assertEquals(9, alarmTime.get(Calendar.HOUR_OF_DAY));
			assertEquals(0, alarmTime.get(Calendar.MINUTE));
			assertNull(notifications.getNotification(id));

			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				// Fires only the alarm at the time the call returned.
				if (alarm.triggerAtTime == at) {
					alarms.fireAlarm(alarm);
				}
			}
			// Runs the work the fired alarm queued on the main thread before the title is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("At nine", notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE));
		} finally {
			// Restores the zone so later tests run with the usual default.
			TimeZone.setDefault(zone);
		}
	}
}
