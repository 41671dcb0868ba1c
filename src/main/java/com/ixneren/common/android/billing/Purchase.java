package com.ixneren.common.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, from the purchase data the billing service signed (its "productId" is the SKU).
 */
public class Purchase {
	private final String itemType;
	private final String sku;
	private final String json;

	Purchase(String itemType, String json) throws JSONException {
		this.itemType = itemType;
		this.sku = new JSONObject(json).getString("productId");
		this.json = json;
	}

	public String getSku() {
		return sku;
	}

	public String getItemType() {
		return itemType;
	}

	@Override
	public String toString() {
		return "Purchase(" + itemType + "): " + json;
	}
}
