/*
 * runJob schedules the periodic job to run at once, fires the elapsed-realtime wakeup alarm set 5
 * s ahead, builds PeriodicTaskService from the intent that alarm started, and polls until the
 * channel's notification appears. One test checks that the content notification's intent stack
 * runs from MainActivity to DownloadPacksCardsActivity. The other sets up geotagged photos from
 * yesterday afternoon, a local geocode server and a time zone where it is 17:00, then checks that
 * the photoshoot title joins day name, greeting and locality. The default time zone is global
 * state, so it is saved and restored around the run.
 */
package com.ixneren.photosuite.jobs;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.maps.GeocodeServer;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.TimeUtils;
import com.ixneren.common.android.notification.NotificationChannel;
import com.ixneren.content.packs.ui.DownloadPacksCardsActivity;
import com.ixneren.photosuite.editor.MainActivity;
import com.ixneren.stubs.MediaFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeriodicTaskServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Schedules the job to run at once (About's seven taps), fires its alarm and starts the service the
	 * alarm asks for; returns the notification the run shows on the channel.
	 */
	private Notification runJob(NotificationChannel channel) throws InterruptedException {
		PeriodicTaskService.schedule(app, PeriodicTaskService.ScheduleMode.IMMEDIATELY);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Only a wakeup alarm due exactly 5000 ms from now is fired; the match relies on the
			// clock not having moved since schedule set the alarm.
			if (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP && alarm.triggerAtTime == SystemClock.elapsedRealtime() + 5000) {
				alarms.fireAlarm(alarm);
			}
		}
		// The fired alarm started the service; its intent is taken here and used to build the
		// service.
		Intent job = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PeriodicTaskService.class, job).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls up to 200 times with 50 ms sleeps (10 s) while the run posts its notification;
		// returns null if none appears.
		for (int i = 0; i < 200 && shadowOf(notifications).getNotification(channel.getNotificationId()) == null; i++) {
			Thread.sleep(50);
		}
		return shadowOf(notifications).getNotification(channel.getNotificationId());
	}

	@Test
	public void jobRunsWhenItsAlarmFiresAndShowsTheUnlockedPack() throws Exception {
		Notification pack = runJob(NotificationChannel.TYPE_CONTENT);

		// The intents saved in the notification's pending intent form the activity stack that
		// opens on a tap.
		Intent[] stack = shadowOf(pack.contentIntent).getSavedIntents();
		assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
		assertEquals(DownloadPacksCardsActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
	}

	@Test
	public void newPhotoshootNotificationIsTitledWithDayGreetingAndLocality() throws Exception {
		// The EXIF tags below give 48 + 48/60 = 48.8° N and 2 + 18/60 = 2.3° E, closer to the
		// Paris entry than to Haifa.
		Map<String, double[]> places = new TreeMap<>();
		places.put("Haifa", new double[]{32.79, 34.99});
		places.put("Paris", new double[]{48.86, 2.35});
		GeocodeServer geocoder = new GeocodeServer(0, places);
		// The values come as key/value pairs: the geocoding URL points at the local server and map
		// decoding is allowed.
		RemoteConfig.getInstance().setDefaults(new String[]{"geocoding_base_url", geocoder.getBaseUrl(), "googleMapDecodingAllowed", "true"});
		// at 17:00-17:59 a notification shows at once, after the dated pack's
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(PhotosuiteNotifierTest.zoneWhereItIs(17));
		Calendar afternoon = Calendar.getInstance();
		afternoon.add(Calendar.DATE, -1);
		afternoon.set(Calendar.HOUR_OF_DAY, 16);
		// Yesterday in the 16:00 hour, with milliseconds dropped, for example 1700000123456
		// becoming 1700000123000.
		long t = afternoon.getTimeInMillis() / 1000 * 1000;
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// Four photos one minute apart, going back from t, each tagged with the same GPS position.
		for (int i = 0; i < 4; i++) {
			String photo = MediaFolder.photo(dcim, "Camera", "IMG_" + i + ".jpg", t - i * 60000L);
			ExifInterface exif = new ExifInterface(photo);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,48/1,0/1");
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,18/1,0/1");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			exif.saveAttributes();
			// saveAttributes rewrites the file, so the modified time is set afterwards to keep it
			// at the photo's timestamp.
			new File(photo).setLastModified(t - i * 60000L);
		}
		MediaFolder.serve(dcim);
		// The last seen date is set one day before t, so all four photos are newer than it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("photoshoot_lastSeenImageDateTaken", t - 86400000L).commit();

		Notification shoot = runJob(NotificationChannel.TYPE_PHOTOSHOOT);
		// The server is stopped and the zone restored before the assert, so a failing assert does
		// not leave them changed.
		geocoder.stop();
		TimeZone.setDefault(zone);

		// The 16:00 hour is expected to read as Afternoon, and the photos' position as Paris.
		assertEquals(TimeUtils.getDayName(t) + " Afternoon, Paris", shoot.extras.getString(Notification.EXTRA_TITLE));
	}
}
