/*
 * Runs under Robolectric with the test application and covers Prefs storage of lists, sets and
 * long maps, PromoSource lookup by name, the notification mark on an intent, and StringDecryptor
 * failing with DecryptionException.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.ixneren.common.android.crypto.DecryptionException;
import com.ixneren.common.android.crypto.StringDecryptor;
import com.ixneren.common.android.prefs.Prefs;
import com.ixneren.common.android.prefs.PrefsFactory;
import com.ixneren.common.android.promo.PromoSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {

	@Test
	public void prefsKeepListsSetsAndLongMapsAcrossInstancesAndHandOutCopies() {
		Context context = RuntimeEnvironment.getApplication();
		Map<String, Long> times = new HashMap<String, Long>();
		times.put("pack|1", 1500000000000L);
		// Values are written through one Prefs instance and committed, then read through a second
		// one from the factory.
		Prefs prefs = PrefsFactory.get(context);
		// The first entry contains quotes and a pipe, and must come back unchanged despite
		// characters a list encoding might split on.
		prefs.putStringList("l", Arrays.asList("{\"a\":\"b|c\"}", "x"));
		prefs.putStringSet("s", new HashSet<String>(Collections.singleton("id")));
		prefs.putLongMap("m", times);
		prefs.commit();

		Prefs read = PrefsFactory.get(context);
		assertEquals(Arrays.asList("{\"a\":\"b|c\"}", "x"), read.getStringList("l", null));
		assertEquals(times, read.getLongMap("m", null));
		Set<String> ids = read.getStringSet("s", null);
		// Changing the returned set must not change what is stored: the next read still gives only
		// "id".
		ids.add("other");
		assertEquals(Collections.singleton("id"), read.getStringSet("s", null));
		// A missing key returns the default passed in.
		List<String> none = read.getStringList("missing", Collections.<String>emptyList());
		assertTrue(none.isEmpty());
	}

	@Test
	public void promoSourceNamesReadBackAndUnknownOnesFallToTheDrawer() {
		assertEquals(PromoSource.DOC_LIST, PromoSource.fromName(PromoSource.DOC_LIST.getName()));
		// A name that matches no source falls back to PHOTOSUITE_DRAWER.
		assertEquals(PromoSource.PHOTOSUITE_DRAWER, PromoSource.fromName("nonsense"));
	}

	@Test
	public void onlyAnIntentMarkedFromANotificationReadsAsOne() {
		Intent intent = new Intent();
		assertFalse(new NotificationLaunchInfo(intent).isFromNotification());
		// The mark is written into the intent itself, so a new NotificationLaunchInfo over the
		// same intent sees it.
		NotificationLaunchInfo.markFromNotification(intent);
		assertTrue(new NotificationLaunchInfo(intent).isFromNotification());
	}

	@Test
	public void hiddenStringsAreNeverDecoded() {
		try {
			// The test passes only if decrypt throws DecryptionException; reaching fail() means it
			// returned a value.
			new StringDecryptor(new byte[20], "key", "id").decrypt("c2VjcmV0");
			fail();
		} catch (DecryptionException expected) {
		}
	}
}
