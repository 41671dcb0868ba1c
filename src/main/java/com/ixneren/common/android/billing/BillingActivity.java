/*
 * Base activity that owns an optional BillingHelper and ties it to the activity lifecycle.
 * initBilling builds the helper only when a key is given, and each method that uses the helper
 * checks it for null first, so an activity without a key runs with billing switched off. The
 * helper's inventory and purchase callbacks are passed straight to the two abstract methods a
 * subclass must implement.
 */
package com.ixneren.common.android.billing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;

public abstract class BillingActivity extends AppCompatActivity {
	private static final String TAG = BillingActivity.class.getSimpleName();
	/**
	 * The billing helper instance
	 */
	private BillingHelper billingHelper = null;
	
	/**
	 * Calls the superclass onCreate itself, then builds the helper. setup must follow construction
	 * so that isStarted is already true when onStart checks it.
	 */
	public void initBilling(Bundle savedInstanceState, String base64Key) {
		super.onCreate(savedInstanceState);
		if (base64Key != null) {
			billingHelper = new BillingHelper(){
			    @Override
			    public void onPurchaseSucceeded(Purchase purchase) {
			        BillingActivity.this.onPurchaseSucceeded(purchase);
			    }

			    @Override
			    public void onInventoryQueried(BillingResult result, Inventory inv) {
			        BillingActivity.this.onInventoryQueried(result, inv);
			    }
			};
			billingHelper.setup(this, savedInstanceState, base64Key);
		}
	}

	public boolean isSubscriptionSupported() {
	    return billingHelper != null ? billingHelper.isSubscriptionSupported() : false;
    }

	public void launchPurchase(String sku) {
		try {
			// billingHelper is set only when initBilling received a non-null key; without one no
			// purchase can be made.
			if (billingHelper != null) {
				billingHelper.launchPurchaseFlow(sku);
			}
		} catch (BillingClient.BillingClientException e) {
			AppLog.debug(TAG, "Error: ", e);
		}
	}
	
	@Override
	protected void onStart() {
		if (billingHelper != null) {
			AppLog.assertTrue(billingHelper.isStarted(), "must call onCreate(bundle, base64publicKey) first.");
		}
		super.onStart();
	}
	
	@Override
    protected void onStop() {
        super.onStop();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billingHelper != null) {
			billingHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroy() {
	    // Any throwable from dispose is reported and swallowed so that super.onDestroy still runs.
	    try {
	        if (billingHelper != null) {
	            billingHelper.dispose();
	        }
	    } catch (Throwable t) {
	        ErrorReporter.getInstance().report(t);
	    }
		
		super.onDestroy();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores whether the purchase progress dialog is open. setup reads this flag back from the
        // saved bundle and shows the dialog again after the activity is recreated.
        if (billingHelper != null) {
            billingHelper.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }
    
	public abstract void onInventoryQueried(BillingResult result, Inventory inv);
    public abstract void onPurchaseSucceeded(Purchase purchase);
}
