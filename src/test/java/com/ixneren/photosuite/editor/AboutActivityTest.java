/*
 * Reaches the About screen and the screens it opens the way a user does: MainActivity's About menu
 * item starts AboutActivity, whose credits and terms items start CreditsActivity and
 * TermsActivity, and each started intent is then built into a live activity. The tests check the
 * build and support-tag texts, the seven-tap triggers on the build line and on the credits screen,
 * and the URL the terms page loads.
 */
package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixneren.common.android.FeatureFlags;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.photosuite.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	private static AboutActivity openAbout() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shadowOf(main).clickMenuItem(R.string.about));
		return Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Looks for an alarm due exactly 5000 ms after the current elapsed time, relying on the
	 * shadowed clock not moving between the tap and this check.
	 */
	private static boolean jobScheduledIn5s(Context context) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (alarm.triggerAtTime == SystemClock.elapsedRealtime() + 5000) {
				return true;
			}
		}
		return false;
	}

	private static void tap(View view, int times) {
		for (int i = 0; i < times; i++) {
			view.performClick();
		}
	}

	@Test
	public void aboutShowsBuildAndSupportTagAndSevenTapsRunTheJobNow() throws Exception {
		AboutActivity about = openAbout();
		TextView build = (TextView) about.findViewById(R.id.build_info);
		assertTrue(build.getText().toString().startsWith("Version 1.0 Built "));
		TextView tag = (TextView) about.findViewById(R.id.user_info);
		// The support tag fills in later; the loop waits up to 100 steps of 10 ms, stopping once
		// the text no longer ends with "...".
		for (int i = 0; i < 100 && tag.getText().toString().endsWith("..."); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(tag.getText().toString().matches("Support tag: [0-9a-f]{8}"));

		// Six taps must not schedule the job; the seventh does.
		tap(build, 6);
		assertFalse(jobScheduledIn5s(about));
		build.performClick();
		assertTrue(jobScheduledIn5s(about));
	}

	/**
	 * Seven taps on rd open a prompt with a text field; the answer is typed and confirmed, then
	 * the looper runs so the command takes effect.
	 */
	private static void answerQuest(CreditsActivity credits, String answer) {
		tap(credits.findViewById(R.id.rd), 7);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(answer);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void creditsShowTheHtmlAndTakeADebugCommandAfterSevenTaps() {
		AboutActivity about = openAbout();
		about.findViewById(R.id.credits).performClick();
		CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		assertTrue(shadowOf((WebView) credits.findViewById(R.id.webview)).getLastLoadData().data.contains("<li>Gson"));

		try {
			answerQuest(credits, "show_notifications_now");
			assertTrue(FeatureFlags.SHOW_NOTIFICATIONS_NOW.isEnabled());
			// An unknown answer only shows a toast and leaves the flag as the first command set
			// it.
			answerQuest(credits, "the holy grail");
			assertEquals("Your wish is my command.", ShadowToast.getTextOfLatestToast());
			assertTrue(FeatureFlags.SHOW_NOTIFICATIONS_NOW.isEnabled());
		} finally {
			FeatureFlags.SHOW_NOTIFICATIONS_NOW.setEnabled(false);
		}
	}

	@Test
	public void termsLoadTheTermsUrlSetting() {
		AboutActivity about = openAbout();
		about.findViewById(R.id.terms_privacy).performClick();
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		String url = RemoteConfig.getInstance().getString("terms_url");
		// The terms URL comes from RemoteConfig; the test expects a localhost address and that
		// exact string as the page the WebView loaded.
		assertTrue(url.startsWith("http://localhost:"));
		assertEquals(url, shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
