// A stand-in for Google Play's in-app billing service interface (IInAppBillingService, API version 3),
// which can't be had here: the calls the app's BillingClient makes, and the Stub a service implements
// and a bound client reads back from its binder. PlayBillingService is the service that answers.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			return binder != null ? (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR) : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
