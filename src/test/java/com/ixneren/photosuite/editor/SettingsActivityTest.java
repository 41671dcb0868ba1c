/*
 * Robolectric tests of the settings screen: its three switches are saved to preferences and read
 * back by a new screen, and remove-ads leaves the app unpaid unless the bound billing service
 * reports a purchase whose signature matches the key the helper was given. Each test reaches the
 * screen through MainActivity and builds SettingsActivity from the intent that MainActivity
 * started. Billing tests bind a PlayBillingService object to the shadow application, then run a
 * BillingHelper whose callbacks pass results on to the screen and record them in a list. reset
 * runs before and after every test, so no paid state carries from one test to the next.
 */
package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CompoundButton;

import com.android.vending.billing.PlayBillingService;
import com.ixneren.ads.AdConfig;
import com.ixneren.common.android.billing.BillingException;
import com.ixneren.common.android.billing.BillingHelper;
import com.ixneren.common.android.billing.BillingResult;
import com.ixneren.common.android.billing.InAppBillingManager;
import com.ixneren.common.android.billing.Inventory;
import com.ixneren.common.android.billing.Purchase;
import com.ixneren.common.android.iap.BillingKeysProvider;
import com.ixneren.common.android.prefs.PrefsFactory;
import com.ixneren.content.packs.PackPreferences;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.res.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** The preferences and ad switches are process-wide: each test starts and ends unpaid. */
	@Before
	@After
	public void reset() throws Exception {
		// Each singleton's static field named instance is set to null by reflection, dropping the
		// object an earlier test cached; getDeclaredField throws if a class has no such field.
		for (Class<?> singleton : new Class<?>[]{AppPreferences.class, PackPreferences.class}) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Both ad types are switched back on, because ownedPurchaseSetByATestRemovesTheAds turns
		// banner ads off.
		AdConfig.setEnabled(AdConfig.AdType.BANNER, true);
		AdConfig.setEnabled(AdConfig.AdType.NATIVE, true);
	}

	/**
	 * fromMenu picks the route: true clicks the settings menu item and asserts the click was
	 * handled, false calls openUpgradeScreen(true). Either way the intent MainActivity started
	 * goes to the new SettingsActivity, so the screen gets the same extras, such as the OPEN_IAP
	 * flag one test checks.
	 */
	private static SettingsActivity openSettings(boolean fromMenu) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (fromMenu) {
			assertTrue(shadowOf(main).clickMenuItem(R.string.settings));
		} else {
			main.openUpgradeScreen(true);
		}
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void switchesAreSavedAndReadBack() throws Exception {
		SettingsActivity settings = openSettings(true);
		// rows and switches are parallel arrays: clicking row i is expected to toggle switch i.
		int[] rows = {R.id.enable_notifications_row, R.id.movie_render_row, R.id.movie_banner_row};
		int[] switches = {R.id.enable_notifications, R.id.movie_render_enable_acceleration, R.id.show_movie_banner};
		boolean[] before = new boolean[3];
		for (int i = 0; i < 3; i++) {
			// Each switch is read before its row is clicked, so the test holds whatever the
			// defaults are.
			before[i] = ((CompoundButton) settings.findViewById(switches[i])).isChecked();
			settings.findViewById(rows[i]).performClick();
		}
		// On disk the acceleration switch is stored inverted, as "HD media reminder done".
		SharedPreferences prefs = settings.getSharedPreferences("photosuite", 0);
		// Polls up to 100 times with 20 ms sleeps (about 2 s) until all three values have flipped,
		// since the writes may land after the clicks. Each default makes a missing key read as not
		// yet written. For example, if acceleration was on (before[1] true), the click turns it
		// off, the inverted store must hold true, and the default !before[1] = false keeps the
		// loop waiting until it does.
		for (int i = 0; i < 100 && !(PrefsFactory.get(settings).getBoolean("com.ixneren.contentpacks.sn", before[0]) != before[0]
				&& prefs.getBoolean("uhdmr", !before[1]) == before[1] && prefs.getBoolean("uhet", before[2]) != before[2]); i++) {
			Thread.sleep(20);
		}
		// The asserts are repeated after the loop because the loop also ends on timeout.
		assertEquals(before[1], prefs.getBoolean("uhdmr", !before[1]));
		assertEquals(!before[2], prefs.getBoolean("uhet", before[2]));
		// The notifications switch is stored through PrefsFactory, not in the "photosuite" file
		// read above.
		assertEquals(!before[0], PrefsFactory.get(settings).getBoolean("com.ixneren.contentpacks.sn", before[0]));

		// A second screen, built with no intent, must show every switch in its new state,
		// !before[i].
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (int i = 0; i < 3; i++) {
			assertEquals(!before[i], ((CompoundButton) again.findViewById(switches[i])).isChecked());
		}
	}

	/** The billing key is kept obfuscated and nothing decodes it here, so the screen runs without billing. */
	@Test
	public void removeAdsWithoutTheBillingKeyStaysUnpaid() {
		// Opened through openUpgradeScreen, so the intent carries OPEN_IAP set to true.
		SettingsActivity settings = openSettings(false);
		assertTrue(settings.getIntent().getBooleanExtra("OPEN_IAP", false));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.progress_bar_layout).getVisibility());
		// With no billing answer, clicking remove-ads must not set isRatedApp, hide the row or
		// turn banner ads off.
		settings.findViewById(R.id.remove_ads_layout).performClick();
		assertFalse(AppPreferences.getInstance(settings).isRatedApp());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.remove_ads_layout).getVisibility());
		assertTrue(AdConfig.isEnabled(AdConfig.AdType.BANNER));
	}

	/**
	 * Binding the component ("com.android.vending", "billing") now connects to the given service
	 * object instead of failing.
	 */
	private static void installStore(PlayBillingService store) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), store);
	}

	/** Joins a billing helper with a test key to the screen, as BillingActivity does with the app's key. */
	private static BillingHelper startBilling(final SettingsActivity settings, String key, final List<Object> answers) throws Exception {
		// The helper passes inventories and successful purchases on to the screen and records
		// inventories and failed purchase results in answers in arrival order, so get(0) is the
		// first inventory and a later failure sits at get(1).
		BillingHelper helper = new BillingHelper() {
			@Override
			public void onInventoryQueried(BillingResult result, Inventory inv) {
				answers.add(inv);
				settings.onInventoryQueried(result, inv);
			}

			@Override
			public void onPurchaseSucceeded(Purchase purchase) {
				settings.onPurchaseSucceeded(purchase);
			}

			@Override
			public void onPurchaseFailed(BillingResult result) {
				answers.add(result);
			}
		};
		helper.setup(settings, null, key);
		// Runs the main looper up to 50 times with 10 ms sleeps (about 0.5 s) until the first
		// answer arrives; if none comes, the helper is returned anyway and a caller's
		// answers.get(0) throws IndexOutOfBoundsException.
		for (int i = 0; i < 50 && answers.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return helper;
	}

	/**
	 * The RSA public key in its encoded form, as Base64 on one line, which is the form setup takes
	 * as its key.
	 */
	private static String publicKey(KeyPair keys) {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	@Test
	public void purchaseThroughTheStandInEndsUnpaid() throws Exception {
		installStore(new PlayBillingService());
		SettingsActivity settings = openSettings(true);
		List<Object> answers = new ArrayList<Object>();
		// The key comes from a new pair whose private half signs nothing, so the inventory must
		// not hold the remove-ads SKU.
		BillingHelper helper = startBilling(settings, publicKey(KeyPairGenerator.getInstance("RSA").generateKeyPair()), answers);
		assertFalse(((Inventory) answers.get(0)).hasPurchase(BillingKeysProvider.getKeys().getRemoveAdsSku()));

		helper.launchPurchaseFlow(BillingKeysProvider.getKeys().getRemoveAdsSku());
		// The purchase flow ends in onPurchaseFailed, recorded second, after the inventory.
		assertTrue(((BillingResult) answers.get(1)).isFailure());
		assertFalse(AppPreferences.getInstance(settings).isRatedApp());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.remove_ads_layout).getVisibility());
	}

	@Test
	public void failedSetupRefusesPurchases() throws Exception {
		// Binding for the billing action now fails, so the helper's setup fails.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		SettingsActivity settings = openSettings(true);
		BillingHelper helper = startBilling(settings, "key", new ArrayList<Object>());
		helper.launchPurchaseFlow(BillingKeysProvider.getKeys().getRemoveAdsSku());
		// After the failed setup, launching a purchase shows an alert with BillingMessages.MESSAGE
		// instead of starting a flow.
		assertEquals(BillingHelper.BillingMessages.MESSAGE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		final List<BillingResult> setup = new ArrayList<BillingResult>();
		InAppBillingManager manager = new InAppBillingManager();
		manager.setup(settings, "key", new InAppBillingManager.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				setup.add(result);
			}
		});
		// Checked right after setup with no looper pumping, so the listener must already have been
		// called with a failure.
		assertTrue(setup.get(0).isFailure());
		// queryInventory must throw a BillingException that holds a failure result; the
		// AssertionError is not caught by this catch, so reaching it fails the test.
		try {
			manager.queryInventory(null, null);
			throw new AssertionError("queried without billing");
		} catch (BillingException e) {
			assertTrue(e.getResult().isFailure());
		}
		assertFalse(AppPreferences.getInstance(settings).isRatedApp());
	}

	/** Paid is set here only: the store owns a purchase signed with the test's key; one signed otherwise is not owned. */
	@Test
	public void ownedPurchaseSetByATestRemovesTheAds() throws Exception {
		final String sku = BillingKeysProvider.getKeys().getRemoveAdsSku();
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The purchase data is JSON holding only the productId.
		final String data = "{\"productId\":\"" + sku + "\"}";
		// SHA1withRSA over the data bytes, signed with the test's private key, so only a helper
		// given publicKey(keys) can verify it.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes());
		final String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		// The override appends SKU, data and signature to the three lists of super's bundle,
		// keeping them at the same index; it relies on super returning those lists non-null and
		// mutable.
		installStore(new PlayBillingService() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
				owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(sku);
				owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(data);
				owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(signature);
				return owned;
			}
		});
		SettingsActivity settings = openSettings(true);
		List<Object> answers = new ArrayList<Object>();
		// The first helper gets an unrelated key, so the signature check fails and the purchase is
		// not owned.
		startBilling(settings, publicKey(KeyPairGenerator.getInstance("RSA").generateKeyPair()), answers);
		assertFalse(((Inventory) answers.get(0)).hasPurchase(sku));
		assertFalse(AppPreferences.getInstance(settings).isRatedApp());

		// Cleared so the second startBilling waits for its own inventory instead of returning at
		// once on the old one.
		answers.clear();
		// With the matching key, the screen sets isRatedApp, turns banner ads off and hides the
		// remove-ads row.
		startBilling(settings, publicKey(keys), answers);
		assertTrue(AppPreferences.getInstance(settings).isRatedApp());
		assertFalse(AdConfig.isEnabled(AdConfig.AdType.BANNER));
		assertEquals(View.GONE, settings.findViewById(R.id.remove_ads_layout).getVisibility());
	}
}
