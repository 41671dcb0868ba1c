/*
 * Wraps a BillingClient. setup starts the client asynchronously and, once that succeeds, queries
 * the inventory, which marks billing as ready. launchPurchaseFlow then either shows a "can't make
 * purchases" alert or opens a progress dialog and starts the purchase, and the purchase listener
 * dismisses the dialog and calls onPurchaseSucceeded or onPurchaseFailed. dispose nulls the
 * client, and each listener checks for that, so callbacks that arrive after disposal are only
 * logged.
 */
package com.ixneren.common.android.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.crypto.DecryptionException;
import com.ixneren.common.android.crypto.StringDecryptor;

/**
 * Wrapper around the in-app billing helper.
 */
public abstract class BillingHelper {
    /**
     * Set true only after queryInventory returns without throwing in the setup callback. While it
     * is false, launchPurchaseFlow shows the no-billing alert instead of starting a purchase.
     */
    private boolean inventoryReady;

    /**
     * The fields are public and non-final, so other code can replace the dialog texts before they
     * are shown.
     */
    public static class BillingMessages {
        public static String TITLE = "Can't make purchases";
        public static String MESSAGE = "The Play billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.";
        public static String PLEASE_WAIT = "Please wait...";
        public static String WAITING_FOR_RESPONSE = "Waiting for Google Play's Response...";
    }

    /**
     * Set by setup. launchPurchaseFlow and BillingActivity.onStart both assert it.
     */
    private boolean started;
	private Activity activity;
    /**
     * Non-null exactly while a progress dialog shown by this helper is open. The cancel and
     * dismiss listeners and dismissProgressDialog reset it, and saveState records it.
     */
    private ProgressDialog progressDialog;
    /**
     * Never assigned in this class, so it stays false and the progress dialog can't be cancelled
     * by the user.
     */
    private boolean cancelable;
	/**
     * The billing helper instance.
     */
    private BillingClient iabHelper;
    
    /**
     * Initialize the IAP helper to support making IAP, in addition to the other features available.
     */
    public void setup(Activity activity, Bundle savedInstanceState, final String base64PublicKey) {
    	// The activity must be stored before showProgressDialog runs, because that method builds
    	// the dialog on it.
    	this.activity = activity;
    	this.started = true;
        if (savedInstanceState!=null) {
            if (savedInstanceState.getBoolean("purchaseDialogOpen")) {
                showProgressDialog();
            }
        }

        iabHelper = new BillingClient(activity, base64PublicKey);
        iabHelper.enableDebugLogging(false);
        // Start IAB setup process.
        AppLog.debug("IAP", "Starting setup.");
        // The listener runs once setup finishes. Purchases stay unavailable until it has started
        // the inventory query.
        iabHelper.startSetup(new BillingClient.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(BillingResult result) {
                AppLog.debug("IAP", "Setup finished.");

                // On failure inventoryReady is cleared and no inventory query is made.
                if (result.isFailure()) {
                    AppLog.error("IAP", "Problem setting up in-app billing: " + result);
                    inventoryReady = false;
                    return;
                }

                // dispose may have run before setup finished. In that case the client is null and
                // nothing more is done.
                if (iabHelper == null) {
                    AppLog.debug("IAP", "IAP disposed, doing nothing.");
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                AppLog.debug("IAP", "Setup successful. Querying purchased inventory.");
                try {
                    iabHelper.queryInventory(inventoryListener);
                    // Placed after the query so that an exception leaves billing marked as not
                    // ready.
                    inventoryReady = true;
                } catch (BillingClient.BillingClientException | IllegalStateException e) {
                    AppLog.error("IAP", "Error querying inventory: " + e.getMessage());
                    ErrorReporter.getInstance().report(e);
                }
            }
        });
    }

    public boolean isStarted() {
    	return started;
    }

    public boolean isSubscriptionSupported() {
        // False until setup has created the client, and false again after dispose has cleared it.
        return iabHelper != null ? iabHelper.subscriptionsSupported : false;
    }
    
    /**
     * Show the play purchase dialog
     * @param sku the sku to purchase
     */
    public void launchPurchaseFlow(String sku) throws BillingClient.BillingClientException {
    	AppLog.assertTrue(started, "must call onCreate(bundle, base64publicKey) first.");

    	if (!inventoryReady) {
            showNoBillingDialog();
    	} else {
            showProgressDialog();
            AnalyticsProvider.getAnalytics().logEvent("iap3", new String[]{"purchaseRequest"});
            iabHelper.launchPurchaseFlow(activity, sku, 1007, purchaseListener);
    	}
    }

    /**
     * Called when the inventory was queried successfully.
     */
    public abstract void onInventoryQueried(BillingResult result, Inventory inv);

    /**
     * Called when a purchase succeeded.
     */
    public abstract void onPurchaseSucceeded(Purchase purchase);

    /**
     * Called when consumption is finished
     */
    public void onConsumeFinished(Purchase purchase, BillingResult result) {
        // to be overriden
    }

    /**
     * The default handling only logs. Subclasses can override it to react to a failed purchase.
     */
    public void onPurchaseFailed(BillingResult result) {
        AppLog.debug("IAP", "onProductPurchaseFailed: " + result);
    }


    /*
     * helpers
     */
    /**
     * Decrypt the given payload, using the given metadata
     * @return the decrypted payload, or null in case of an error
     */
    public static String decryptPayload(Context context, String payload, String userId, String productId) {
        // the first 20 bytes of the product id serve as the encryption key
        byte[] b64Key = new byte[20];
        // productId must yield at least 20 bytes in the platform default charset; otherwise
        // System.arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(productId.getBytes(), 0, b64Key, 0, 20);

        StringDecryptor decryptor = new StringDecryptor(b64Key, userId, productId);
        String jsonPayload = null;

        // A DecryptionException is reported, and null is returned instead of the exception being
        // thrown.
        try {
            jsonPayload = decryptor.decrypt(payload);
        } catch (DecryptionException e) {
            ErrorReporter.getInstance().report(e);
        }

        return jsonPayload;
    }


    // Listener that's called when we finish querying the items and subscriptions we own
    BillingClient.InventoryListener inventoryListener = new BillingClient.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            AppLog.debug("IAP", "Query inventory finished.");

            // A failed query is only logged, and the subclass callback is not called.
            if (result.isFailure()) {
                AppLog.error("IAP", "Failed to query inventory: " + result);
                return;
            }

            AppLog.debug("IAP", "Query inventory was successful.");

            onInventoryQueried(result, inventory);
        }
    };
    
    /**
     * Listener for the result of the purchase flow.
     */
    BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			// Results that arrive after dispose are only logged. No analytics are sent, no
			// callbacks run, and the progress dialog is left as it is.
			if (iabHelper == null) {
				 AppLog.error("IAP", "Purchase finished: " + result + ", purchase: "
                         + purchase + " but iabHelper already disposed!");
			} else {
				AppLog.debug("IAP", "Purchase finished: " + result + ", purchase: "
                        + purchase);
				AnalyticsProvider.getAnalytics().logEvent("iap3", new String[]{result.toString()});
				if (result.isFailure()) {
					AppLog.error("IAP", "Error purchasing: " + result);
					onPurchaseFailed(result);
				} else {
					AppLog.debug("IAP", "Purchase successful.");
					onPurchaseSucceeded(purchase);
				}

				// Runs for both outcomes, after the subclass callback.
				dismissProgressDialog();
			}
		}
    };

    // Listener that's called when a consumption is finished
    BillingClient.ConsumeListener consumeListener = new BillingClient.ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            AppLog.debug("IAP", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (iabHelper == null) {
                AppLog.warn("IAP", "IapHelper already disposed");
            } else {
                // Success and failure both log an analytics event and dismiss the dialog, and then
                // both reach onConsumeFinished.
                if (result.isSuccess()) {
                    AppLog.debug("IAP", "Consumption successful.");
                    AnalyticsProvider.getAnalytics().logEvent("iap3", new String[]{"consumeSuccess"});
                } else {
                    AppLog.error("IAP", "Error while consuming: " + result);
                    AnalyticsProvider.getAnalytics().logEvent("iap3", new String[]{"consumeFail"});
                }

                dismissProgressDialog();
                BillingHelper.this.onConsumeFinished(purchase, result);
            }
        }
    };
    
    /**
     * Forwards an activity result to the billing helper.
     */
    protected void handleActivityResult(int reqCode, int resCode, Intent data) {
        if (iabHelper != null) {
            iabHelper.handleActivityResult(reqCode, resCode, data);
        }
    }

	public void dispose() {
        AppLog.debug("IAP", "Destroying helper.");
        if (iabHelper != null) {
            try {
				iabHelper.dispose();
            } catch (BillingClient.BillingClientException e) {
                AppLog.debug("IAP", "Error: ", e);
            }
            // Cleared even when dispose throws, so the listeners treat the client as gone.
            iabHelper = null;
        }
	}
	
    protected void saveState(Bundle outState) {
        outState.putBoolean("purchaseDialogOpen", progressDialog!=null);
    }

    private void showProgressDialog() {
        // The null check keeps a second dialog from being stacked, for example when setup has
        // re-shown it after a restore and a purchase then starts.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, BillingMessages.PLEASE_WAIT, BillingMessages.WAITING_FOR_RESPONSE, true, cancelable);
            // Resetting the field on cancel or dismiss keeps saveState from reporting a dialog
            // that is no longer shown.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog = null;
                }
            });
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    progressDialog = null;
                }
            });
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The alert has only an OK button with no listener. setCancelable(false) means it closes only
     * through that button.
     */
    private void showNoBillingDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setTitle(BillingMessages.TITLE)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(BillingMessages.MESSAGE)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null);

        alertDialog.show();
    }

}
