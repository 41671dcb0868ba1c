package com.ixneren.common.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.ixneren.common.android.AppLog;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of Google Play's in-app billing service (API version 3). It binds to the service, checks
 * that in-app items (and subscriptions) are supported, lists what the user owns and runs the
 * purchase flow through the buy intent the service hands back. Purchase data counts only when its
 * signature verifies against the app's base64 public key; a purchase that fails the check is not
 * owned. One asynchronous operation (inventory query or purchase flow) runs at a time.
 */
public class BillingClient {
	private static final String TAG = "BillingClient";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_REMOTE_EXCEPTION = -1001;
	private static final int RESPONSE_BAD_RESPONSE = -1002;
	private static final int RESPONSE_VERIFICATION_FAILED = -1003;

	boolean subscriptionsSupported;

	private final Context context;
	private final String base64PublicKey;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private boolean setupDone;
	private boolean disposed;
	private String asyncOperation;
	private IInAppBillingService service;
	private ServiceConnection connection;
	private int purchaseRequestCode;
	private PurchaseListener purchaseListener;

	public BillingClient(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	/**
	 * Binds to the billing service. The listener hears the result on the main thread: a failure
	 * when the service can't be bound or doesn't support in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (!disposed) {
					service = IInAppBillingService.Stub.asInterface(binder);
					listener.onIabSetupFinished(checkSupport());
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onIabSetupFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	private BillingResult checkSupport() {
		try {
			int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
			if (response != RESPONSE_OK) {
				return new BillingResult(response, "In-app billing v3 not supported");
			}
			subscriptionsSupported = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS) == RESPONSE_OK;
			setupDone = true;
			debug("Setup done, subscriptions supported: " + subscriptionsSupported);
			return new BillingResult(RESPONSE_OK, "Setup successful");
		} catch (RemoteException e) {
			return new BillingResult(RESPONSE_REMOTE_EXCEPTION, "Remote exception during setup");
		}
	}

	/**
	 * Queries the owned items off the main thread; the listener hears the result on the main thread.
	 */
	public void queryInventory(final InventoryListener listener) throws BillingClientException {
		checkSetupDone("queryInventory");
		startAsync("queryInventory");
		new Thread() {
			@Override
			public void run() {
				BillingResult result = new BillingResult(RESPONSE_OK, "Inventory query successful");
				Inventory inventory = null;
				try {
					inventory = queryInventory(false, null, null);
				} catch (BillingException e) {
					result = e.getResult();
				}
				final BillingResult finalResult = result;
				final Inventory finalInventory = inventory;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						asyncOperation = null;
						if (!disposed) {
							listener.onQueryInventoryFinished(finalResult, finalInventory);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Lists the owned in-app items (and subscriptions where supported) and, when asked, the details
	 * of the owned SKUs and of the given ones. Blocks: call it off the main thread.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> inAppSkus, List<String> subsSkus) throws BillingException {
		checkSetupDone("queryInventory");
		Inventory inventory = new Inventory();
		try {
			queryPurchases(inventory, ITEM_TYPE_INAPP);
			if (querySkuDetails) {
				querySkuDetails(inventory, ITEM_TYPE_INAPP, inAppSkus);
			}
			if (subscriptionsSupported) {
				queryPurchases(inventory, ITEM_TYPE_SUBS);
				if (querySkuDetails) {
					querySkuDetails(inventory, ITEM_TYPE_SUBS, subsSkus);
				}
			}
		} catch (RemoteException e) {
			throw new BillingException(RESPONSE_REMOTE_EXCEPTION, "Remote exception while querying the inventory", e);
		} catch (JSONException e) {
			throw new BillingException(RESPONSE_BAD_RESPONSE, "Bad JSON from the billing service", e);
		}
		return inventory;
	}

	private void queryPurchases(Inventory inventory, String itemType) throws RemoteException, BillingException {
		String continuationToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
			checkResponse(owned, "getPurchases");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++) {
				Purchase purchase = verifiedPurchase(itemType, data.get(i), signatures.get(i));
				if (purchase != null) {
					inventory.addPurchase(purchase);
				}
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
	}

	private void querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus) throws RemoteException, BillingException, JSONException {
		ArrayList<String> skus = new ArrayList<String>(inventory.getPurchasedSkus(itemType));
		if (moreSkus != null) {
			skus.addAll(moreSkus);
		}
		if (skus.isEmpty()) {
			return;
		}
		Bundle request = new Bundle();
		request.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, request);
		checkResponse(details, "getSkuDetails");
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inventory.addSkuDetails(new SkuDetails(json));
		}
	}

	/**
	 * Asks the service for the SKU's buy intent and starts it for the activity's result, which
	 * handleActivityResult turns into the listener's answer. When the service gives no buy intent,
	 * the listener hears its response at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) throws BillingClientException {
		checkSetupDone("launchPurchaseFlow");
		startAsync("launchPurchaseFlow");
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buy);
			if (response != RESPONSE_OK) {
				asyncOperation = null;
				listener.onPurchaseFinished(new BillingResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			asyncOperation = null;
			purchaseListener = null;
			listener.onPurchaseFinished(new BillingResult(RESPONSE_REMOTE_EXCEPTION, "Failed to start the purchase flow: " + e), null);
		}
	}

	/**
	 * Takes the result of the purchase flow started with the same request code; returns false for
	 * any other result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		PurchaseListener listener = purchaseListener;
		purchaseListener = null;
		asyncOperation = null;
		int response = data != null ? getResponseCode(data.getExtras()) : RESPONSE_USER_CANCELED;
		if (resultCode != Activity.RESULT_OK && response == RESPONSE_OK) {
			response = RESPONSE_USER_CANCELED;
		}
		if (response != RESPONSE_OK) {
			listener.onPurchaseFinished(new BillingResult(response, "Purchase not completed"), null);
			return true;
		}
		Purchase purchase = verifiedPurchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		if (purchase == null) {
			listener.onPurchaseFinished(new BillingResult(RESPONSE_VERIFICATION_FAILED, "Purchase signature verification failed"), null);
		} else {
			listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Purchase successful"), purchase);
		}
		return true;
	}

	/**
	 * Unbinds from the service. Refused while an asynchronous operation is running.
	 */
	public void dispose() throws BillingClientException {
		if (asyncOperation != null) {
			throw new BillingClientException("Can't dispose while " + asyncOperation + " is in progress");
		}
		disposed = true;
		setupDone = false;
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
		service = null;
	}

	/**
	 * The purchase, when the data verifies against the app's key; null otherwise.
	 */
	private Purchase verifiedPurchase(String itemType, String data, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
			AppLog.warn(TAG, "Purchase not verified: key, data or signature missing");
			return null;
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			verifier.update(data.getBytes());
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return new Purchase(itemType, data);
			}
			AppLog.warn(TAG, "Purchase signature does not verify: " + data);
		} catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
			AppLog.warn(TAG, "Purchase not verified: " + e);
		}
		return null;
	}

	private void checkResponse(Bundle bundle, String call) throws BillingException {
		int response = getResponseCode(bundle);
		if (response != RESPONSE_OK) {
			throw new BillingException(response, call + " failed");
		}
	}

	/**
	 * A bundle without a response code means success, as the service leaves it out then.
	 */
	private static int getResponseCode(Bundle bundle) {
		Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
		return code != null ? ((Number) code).intValue() : RESPONSE_OK;
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("Billing is not set up, can't " + operation);
		}
	}

	private void startAsync(String operation) throws BillingClientException {
		if (asyncOperation != null) {
			throw new BillingClientException("Can't " + operation + " while " + asyncOperation + " is in progress");
		}
		asyncOperation = operation;
		debug("Started " + operation);
	}

	private void debug(String message) {
		if (debugLogging) {
			AppLog.debug(TAG, message);
		}
	}

	public static class BillingClientException extends Exception {
		public BillingClientException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface ConsumeListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}
}
