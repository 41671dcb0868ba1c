/*
 * Holds SKU details and purchases keyed by SKU. Only package code can construct and fill it, and
 * adding a second entry for the same SKU replaces the first.
 */
package com.ixneren.common.android.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetails = new HashMap<>();
    Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {}

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * The order of the result follows HashMap iteration and is unspecified. An unknown item type
     * gives an empty list.
     */
    List<String> getPurchasedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchases.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
