package com.ixneren.common.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product on sale, from the details the billing service lists (its "productId" is the SKU).
 */
public class SkuDetails {
	private final String sku;

	SkuDetails(String json) throws JSONException {
		this.sku = new JSONObject(json).getString("productId");
	}

	public String getSku() {
		return sku;
	}
}
