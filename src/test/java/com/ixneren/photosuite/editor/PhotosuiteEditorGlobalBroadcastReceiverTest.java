/*
 * Tests the app's handling of the install-referrer broadcast by sending it to the Robolectric
 * application and reading the "photosuite" shared preferences. A referrer carrying a link value
 * stores it under "qidl"; a broadcast without a referrer extra leaves that key unset.
 */
package com.ixneren.photosuite.editor;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotosuiteEditorGlobalBroadcastReceiverTest {

	@Test
	public void installReferrerStoresTheIxnerenLink() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "ixnerenLink=q42"));
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences prefs = app.getSharedPreferences("photosuite", 0);
		// Polls up to 100 times with 20 ms sleeps, since the value may be stored after the looper
		// pass has finished.
		for (int i = 0; i < 100 && prefs.getString("qidl", null) == null; i++) {
			Thread.sleep(20);
		}
		assertEquals("q42", prefs.getString("qidl", null));
	}

	@Test
	public void installReferrerWithoutAReferrerIsIgnored() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		shadowOf(Looper.getMainLooper()).idle();

		// No value is stored when the referrer extra is missing.
		assertEquals(null, app.getSharedPreferences("photosuite", 0).getString("qidl", null));
	}
}
