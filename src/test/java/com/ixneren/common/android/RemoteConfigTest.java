/*
 * Checks that defaults loaded into RemoteConfig are what AppPreferences returns, and what an unset
 * key gives.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixneren.common.android.photoshoot.PhotoshootRemoteSettings;
import com.ixneren.photosuite.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

	@Test
	public void defaultsSetByTheAppAreReadAndUnsetKeysFallBack() {
		Context context = RuntimeEnvironment.getApplication();
		// The defaults are set before any read; the expected 400, 800 and native-ad values come
		// from AppPreferences.getDefaultRemoteConfig.
		RemoteConfig.getInstance().setDefaults(AppPreferences.getDefaultRemoteConfig());
		AppPreferences prefs = AppPreferences.getInstance(context);
		assertEquals(400, prefs.getExportSizeSmall());
		assertEquals(800, prefs.getExportSizeMedium());
		assertTrue(prefs.isNativeAdInDocList());

		// Unset: the Google Maps fallback stays off, photoshoot processing keeps its default (on).
		assertFalse(RemoteConfig.getInstance().getBoolean("googleMapDecodingAllowed"));
		assertTrue(PhotoshootRemoteSettings.getInstance(context).isProcessingEnabled());
	}
}
