/*
 * Checks where the app's ad slots appear and when they fill: the home's in-feed ad, the two row
 * slots of DocListPromo and the list on PostShareWallActivity. Before each test, setup empties
 * AdSettings' test-device set and clears the wall's static adProvider, so a slot's fill depends
 * only on what that test registers with AdSettings.addTestDevice. Each check walks views or
 * adapter rows for a TextView with an exact text, such as "Test ad".
 */
package com.ixneren.photosuite.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.AdSettings;
import com.ixneren.common.android.gallerygrid.GridItem;
import com.ixneren.common.android.gallerygrid.RowItem;
import com.ixneren.facebook.InfeedAdInjector;
import com.ixneren.photosuite.editor.MainActivity;
import com.ixneren.photosuite.res.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private Activity activity;

	/**
	 * Both fields are static and outlive a single test, so reflection resets them each time; the
	 * plain Activity built here is the Context handed to injectors, promos and the wall intent.
	 */
	@Before
	public void noTestDeviceNorLoadedWallAds() throws Exception {
		Field devices = AdSettings.class.getDeclaredField("testDevices");
		devices.setAccessible(true);
		((Set<?>) devices.get(null)).clear();
		Field provider = PostShareWallActivity.class.getDeclaredField("adProvider");
		provider.setAccessible(true);
		provider.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Runs the main looper's queued tasks, so posted work such as load callbacks takes effect
	 * before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "w400dp-h2400dp")
	public void homeShowsTheInfeedTestAdOnceItsTestDeviceIsRegistered() {
		List<GridItem> items = new ArrayList<>();
		// With no test device registered yet, the injector must stay uninjected after the looper
		// runs.
		InfeedAdInjector noFill = new InfeedAdInjector(activity, "", 0, null);
		noFill.attachTo(items);
		idle();
		assertFalse(noFill.isInjected());

		// The home's presenter registers its test devices before it loads the in-feed ad.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Five passes let the home's chain of posted work, registering devices, loading the ad and
		// then showing it, run through.
		for (int i = 0; i < 5; i++) {
			idle();
		}
		View ad = shownWithText(home.getWindow().getDecorView(), "Test ad");
		assertTrue(ad != null && ad.isShown());
	}

	/**
	 * Returns how many ad positions come before list position 13 once both slots are placed; the
	 * row between them must place nothing.
	 */
	private static int placeBothSlots(DocListPromo promo, Activity activity) {
		// Rows 1 and 4 of a 3-column list: the first slot ends row 1, the second starts row 4.
		assertTrue(promo.placeRowAds(activity, 1, 20, new RowItem(3), 3, 2, 5));
		assertFalse(promo.placeRowAds(activity, 2, 20, new RowItem(3), 3, 2, 8));
		assertTrue(promo.placeRowAds(activity, 4, 20, new RowItem(3), 3, 0, 12));
		return promo.countAdPositionsBefore(13);
	}

	@Test
	public void docListPlacesTwoAdsThatLoadOnlyWithTheTestDevice() {
		// A one-element array lets the anonymous callback count calls, since it can capture only
		// effectively final locals.
		final int[] ready = {0};
		DocListPromo.ReadyCallback callback = new DocListPromo.ReadyCallback() {
			@Override
			public void onReady() {
				ready[0]++;
			}
		};
		// Placing counts both positions even without a test device; only readiness needs the
		// device, so no callback fires yet.
		assertEquals(2, placeBothSlots(new DocListPromo(activity, 1, 4, 0, callback, null), activity));
		idle();
		assertEquals(0, ready[0]);

		AdSettings.addTestDevice("test");
		DocListPromo promo = new DocListPromo(activity, 1, 4, 0, callback, null);
		assertEquals(2, placeBothSlots(promo, activity));
		// Only the first slot lies before position 12, so one position is counted there against
		// two before 13.
		assertEquals(1, promo.countAdPositionsBefore(12));
		idle();
		assertEquals(2, ready[0]);
	}

	/**
	 * Builds each row straight from the adapter rather than from laid-out children, so rows
	 * outside the visible area are included.
	 */
	private static List<View> wallRows(Activity wall) {
		ListView grid = (ListView) ((ViewGroup) wall.findViewById(R.id.main_content_container)).getChildAt(0);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			rows.add(grid.getAdapter().getView(i, null, grid));
		}
		return rows;
	}

	private static View rowWithText(List<View> rows, String text) {
		for (View row : rows) {
			if (shownWithText(row, text) != null) {
				return row;
			}
		}
		return null;
	}

	private static View shownWithText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = shownWithText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The wall gets an intent with action remove_ads under korai, 7 under koraid and a string
	 * resource under kmri; the last test expects 7 back as the request code.
	 */
	private static Intent wallIntent(Activity activity) {
		return new Intent(activity, PostShareWallActivity.class)
				.putExtra("korai", new Intent("remove_ads")).putExtra("koraid", 7)
				.putExtra("kmri", R.string.app_name);
	}

	@Test
	public void postShareWallWithoutAnAdClosesWhenLeft() {
		ActivityController<PostShareWallActivity> controller = Robolectric.buildActivity(PostShareWallActivity.class, wallIntent(activity)).setup();
		idle();
		List<View> rows = wallRows(controller.get());
		assertTrue(rowWithText(rows, "Photosuite") != null);
		assertTrue(rowWithText(rows, "Recommended for you") != null);
		assertTrue(rowWithText(rows, "Test ad") == null);
		controller.pause();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void postShareWallShowsTheTestAdAndHandsOnTheRemoveAdsResult() {
		AdSettings.addTestDevice("test");
		ActivityController<PostShareWallActivity> controller = Robolectric.buildActivity(PostShareWallActivity.class, wallIntent(activity)).setup();
		idle();
		PostShareWallActivity wall = controller.get();
		List<View> rows = wallRows(wall);
		assertTrue(rowWithText(rows, "Test ad") != null);

		rowWithText(rows, wall.getString(R.string.gallery_iap_title)).performClick();
		ShadowActivity.IntentForResult started = shadowOf(wall).getNextStartedActivityForResult();
		assertEquals("remove_ads", started.intent.getAction());
		assertEquals(7, started.requestCode);
		// While the started screen is open, pausing must not finish the wall; the RESULT_OK it
		// returns becomes the wall's result and then closes it.
		controller.pause();
		assertFalse(wall.isFinishing());
		shadowOf(wall).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(wall).getResultCode());
		assertTrue(wall.isFinishing());
	}
}
