// A stand-in for Google Play's billing service (what the app binds to with
// com.android.vending.billing.InAppBillingService.BIND), which can't be had here: the store of a
// device where nothing was bought and nothing can be paid for. Billing (items and subscriptions) is
// supported, no purchase is owned, no product is on sale, and so a buy request answers
// ITEM_UNAVAILABLE and no purchase completes.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class PlayBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return response(RESULT_ITEM_UNAVAILABLE);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
