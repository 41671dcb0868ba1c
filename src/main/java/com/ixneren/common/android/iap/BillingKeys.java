package com.ixneren.common.android.iap;

/**
 * The app's billing keys: its Play public key, kept obfuscated as the three parts
 * BillingHelper.decryptPayload takes (the encrypted key, a user id and a product id of at least
 * 20 bytes), and the SKU of the product that removes the ads.
 */
public class BillingKeys {
	private final String keyPart1;
	private final String keyPart2;
	private final String keyPart3;
	private final String removeAdsSku;

	public BillingKeys(String keyPart1, String keyPart2, String keyPart3, String removeAdsSku) {
		this.keyPart1 = keyPart1;
		this.keyPart2 = keyPart2;
		this.keyPart3 = keyPart3;
		this.removeAdsSku = removeAdsSku;
	}

	public String getKeyPart1() {
		return keyPart1;
	}

	public String getKeyPart2() {
		return keyPart2;
	}

	public String getKeyPart3() {
		return keyPart3;
	}

	public String getRemoveAdsSku() {
		return removeAdsSku;
	}
}
