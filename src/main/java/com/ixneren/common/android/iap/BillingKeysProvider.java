package com.ixneren.common.android.iap;

/**
 * Static holder of the app's billing keys. getKeys() returns null until setKeys has been called.
 */
public class BillingKeysProvider {
	private static BillingKeys keys;

	public static BillingKeys getKeys() {
		return keys;
	}

	public static void setKeys(BillingKeys keys) {
		BillingKeysProvider.keys = keys;
	}
}
