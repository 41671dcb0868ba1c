/*
 * Settings screen that combines preference switches with the purchase that removes ads. onCreate
 * starts billing first, then binds switches to PackPreferences and AppPreferences, saving
 * asynchronously on each change. The billing base class calls back onInventoryQueried, which
 * restores an owned removal or, when opened with OPEN_IAP, starts the purchase. It also calls
 * onPurchaseSucceeded, which marks ads removed. The rated-app flag serves as the ads-removed
 * marker: markAdsRemoved sets it, and while it is set the remove-ads row is hidden and the
 * pay-to-enable gate lifted.
 */
package com.ixneren.photosuite.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixneren.ads.AdConfig;
import com.ixneren.ads.lib.AdManager;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.iap.BillingKeys;
import com.ixneren.common.android.iap.BillingKeysProvider;
import com.ixneren.common.android.billing.BillingActivity;
import com.ixneren.common.android.billing.BillingHelper;
import com.ixneren.common.android.billing.BillingResult;
import com.ixneren.common.android.billing.Inventory;
import com.ixneren.common.android.billing.Purchase;
import com.ixneren.content.packs.PackPreferences;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.PhotoSuiteConfig;
import com.ixneren.photosuite.res.R;

public class SettingsActivity extends BillingActivity {
	
	private static final String TAG = SettingsActivity.class.getSimpleName();
	private PackPreferences packManager;
	private AdManager adManager;
	private LinearLayout removeAdsLayout;
	private CompoundButton showMovieBannerSwitch;
	private CompoundButton movieRenderAccelerationSwitch;
	private View progressBar;
	/**
	 * True only when launched with the OPEN_IAP extra on first creation while ads are not yet
	 * removed; cleared after the first inventory result.
	 */
	private boolean openIapOnStart = false;
    /**
     * Supplies the key parts for billing setup and the remove-ads SKU used for purchase and
     * restore.
     */
    private final BillingKeys iapHelper = BillingKeysProvider.getKeys();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Billing is started with a payload that BillingHelper builds from the three key parts,
		// before the layout is set.
		super.initBilling(savedInstanceState, BillingHelper.decryptPayload(this, iapHelper.getKeyPart1(), iapHelper.getKeyPart2(), iapHelper.getKeyPart3()));
		setContentView(R.layout.photosuite_editor_activity_settings);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.settings);

		final AppPreferences prefs = AppPreferences.getInstance(this);
		packManager = PackPreferences.getInstance(this);

		CompoundButton notificationsSwitch = (CompoundButton) findViewById(R.id.enable_notifications);
		notificationsSwitch.setChecked(packManager.isNotificationsEnabled());
		notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				packManager.setNotificationsEnabled(b);
				packManager.saveAsync(SettingsActivity.this);
			}
		});

		final CompoundButton notficationsSwitch2 = notificationsSwitch;
		findViewById(R.id.enable_notifications_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the row flips the stored value; setChecked then also fires the switch
				// listener, which sets and saves the same value a second time.
				boolean newValue = !packManager.isNotificationsEnabled();
				packManager.setNotificationsEnabled(newValue);
				notficationsSwitch2.setChecked(newValue);
				packManager.saveAsync(SettingsActivity.this);
			}
		});


		boolean removeAdsVisible = !prefs.isRatedApp();
		removeAdsLayout = (LinearLayout) findViewById(R.id.remove_ads_layout);
		removeAdsLayout.setVisibility(removeAdsVisible? View.VISIBLE: View.GONE);
		if(removeAdsVisible) {
			removeAdsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onRemoveAdsClicked();
				}
			});

            // Reading the extra only when savedInstanceState is null keeps a recreated activity,
            // e.g. after rotation, from opening the purchase again.
            if (savedInstanceState == null) {
                openIapOnStart = getIntent().getBooleanExtra("OPEN_IAP", false);
            }
		}

		movieRenderAccelerationSwitch = (CompoundButton) findViewById(R.id.movie_render_enable_acceleration);
		showMovieBannerSwitch = (CompoundButton) findViewById(R.id.show_movie_banner);

		// Acceleration also requires API level 18 (JELLY_BEAN_MR2) or later and config support; an
		// unsupported row is hidden through its wrapper.
		boolean movieRenderingAccelerationSupported = PhotoSuiteConfig.isMovieSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && PhotoSuiteConfig.isAccelerationSupported();
		boolean movieBannerSupported = PhotoSuiteConfig.isMovieSupported();

		if (movieRenderingAccelerationSupported) {
			// The switch shows the inverse of the reminder-done flag and the listener stores the
			// inverse back, so checked means the reminder is not done.
			movieRenderAccelerationSwitch.setChecked(!prefs.isHdMediaReminderDone());
			movieRenderAccelerationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					AppPreferences.getInstance(SettingsActivity.this).setHdMediaReminderDone(!b).saveAsync(SettingsActivity.this);
				}
			});
			findViewById(R.id.movie_render_row).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					movieRenderAccelerationSwitch.toggle();
				}
			});
		} else {
			findViewById(R.id.movie_render_row_wrapper).setVisibility(View.GONE);
		}

		if (movieBannerSupported) {
			showMovieBannerSwitch.setChecked(prefs.isHighEndTextureEnabled());
			showMovieBannerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					AppPreferences.getInstance(SettingsActivity.this).setHighEndTextureEnabled(b).saveAsync(SettingsActivity.this);
				}
			});
			findViewById(R.id.movie_banner_row).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showMovieBannerSwitch.toggle();
				}
			});
		} else {
			findViewById(R.id.movie_banner_row_wrapper).setVisibility(View.GONE);
		}

		progressBar = findViewById(R.id.progress_bar_layout);

		adManager = BannerAds.createAdView(this);
	}

	private void onRemoveAdsClicked() {
		// When subscriptions are supported the user gets a wait message and no purchase starts;
		// otherwise the remove-ads SKU purchase flow is launched.
		if (isSubscriptionSupported()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.wait_for_iap);
			alert.setPositiveButton(android.R.string.ok, null);
			alert.create().show();
		} else {
			launchPurchase(iapHelper.getRemoveAdsSku());
		}
	}

	private void setBannerEnabled(boolean enabled) {
		showMovieBannerSwitch.setEnabled(enabled);
		showMovieBannerSwitch.setClickable(enabled);
		findViewById(R.id.movie_banner_row).setEnabled(enabled);
	}

	private void setPayToEnableVisible(boolean visible) {
		findViewById(R.id.pay_to_enable_textview).setVisibility(visible? View.VISIBLE: View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsProvider.getAnalytics().onActivityStart(this);
		// The progress bar stays visible until onInventoryQueried hides it.
		if (openIapOnStart) {
            showProgress();
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AnalyticsProvider.getAnalytics().onActivityStop(this);
	}
	
	@Override
	public void onPause() {
		adManager.pause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		adManager.resume();
		// Checked on every resume, so the gate follows a purchase made meanwhile: the banner
		// switch is disabled and the pay-to-enable note shown only when config requires payment
		// and ads are not removed.
		if (PhotoSuiteConfig.isPayToEnableRequired() && !AppPreferences.getInstance(this).isRatedApp()) {
			setBannerEnabled(false);
			setPayToEnableVisible(true);
		} else {
			setBannerEnabled(true);
			setPayToEnableVisible(false);
		}
	}
	
	@Override
	public void onDestroy() {
		adManager.destroy();
		super.onDestroy();
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onPurchaseSucceeded(Purchase purchase) {
		AppLog.log(TAG, "onProductPurchaseConfirmed: " + purchase);
        AnalyticsProvider.getAnalytics().logEvent("iap_ads", new String[]{"confirmed"});
        // Asserts that the purchase is for the remove-ads SKU.
        AppLog.check(purchase.getSku().equals(iapHelper.getRemoveAdsSku()));
        markAdsRemoved(this);
		onAdsRemoved();
        // If openIapOnStart is still set the screen closes; otherwise the banner switch is
        // re-synced, and it reads false because markAdsRemoved cleared the high-end texture flag.
        if (openIapOnStart) {
            finish();
        } else {
            showMovieBannerSwitch.setChecked(AppPreferences.getInstance(this).isHighEndTextureEnabled());
        }
	}

    /**
     * Returns true only when the query succeeded, the inventory holds removeAdsSku and ads are not
     * already marked removed. A user already marked gets false, so the removal UI is not repeated.
     * Being static and public, it can be used without this screen.
     */
    public static boolean restoreAdsRemovalIfOwned(Context context, String removeAdsSku, BillingResult result, Inventory inventory) {
        AppPreferences prefs = AppPreferences.getInstance(context);

        boolean success = false;
        if (result.isSuccess() && inventory != null && inventory.hasPurchase(removeAdsSku) && !prefs.isRatedApp()) {
			AppLog.log(TAG, "Restoring Ads Removal");
			AnalyticsProvider.getAnalytics().logEvent("iap_ads", new String[]{"restored"});
			markAdsRemoved(context);
            success = true;
        }

        return success;
    }

	@Override
	public void onInventoryQueried(BillingResult result, Inventory inventory) {
		hideProgress();
		AppLog.log(TAG, "onQueryInventoryFinished: " + result + " inventory: " + inventory);
		// When nothing was restored and the screen was opened with OPEN_IAP, the purchase starts
		// now that the inventory is known.
		if (restoreAdsRemovalIfOwned(this, iapHelper.getRemoveAdsSku(), result, inventory)) {
			onAdsRemoved();
        } else {
            if (openIapOnStart) {
                onRemoveAdsClicked();
            }
        }
        // Cleared after the first inventory result, so later results do not start the purchase
        // again.
        openIapOnStart = false;
	}

	/**
	 * Sets the rated-app flag, clears the high-end texture flag, writes with save rather than
	 * saveAsync, then turns ads off through AdConfig.
	 */
	private static void markAdsRemoved(Context context) {
		AppLog.log(TAG, "Marking ads for removal");
        AnalyticsProvider.getAnalytics().logEvent("iap_ads", new String[]{"removed"});
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.setRatedApp();
        prefs.setHighEndTextureEnabled(false);
        prefs.save(context);
        AdConfig.disableAds();
    }

	/**
	 * Updates this screen after removal: hides the banner ad and the remove-ads row, confirms with
	 * a toast and lifts the pay-to-enable gate.
	 */
	private void onAdsRemoved() {
		adManager.hideBanner(this);
		removeAdsLayout.setVisibility(View.GONE);
		Toast.makeText(this, R.string.ads_removed_successfully, Toast.LENGTH_LONG).show();
		setBannerEnabled(true);
		setPayToEnableVisible(false);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}
	
}
