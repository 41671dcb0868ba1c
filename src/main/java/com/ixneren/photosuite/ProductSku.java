/*
 * Maps each store product to its SKU string and to whether it is a recurring purchase.
 */
package com.ixneren.photosuite;

/**
 * A list of products SKUs that we have in the store.
 *
 */
public enum ProductSku {
	SUBSCRIPTION_ANNUAL_BILLING("com.ixneren.slideshow.annual2", true),
	SUBSCRIPTION_MONTHLY_BILLING("com.ixneren.slideshow.sub.monthly2", true),
	SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017("com.ixneren.slideshow.sub.monthly3.eoy2017", true),
	_30_DAYS_PERIOD("com.ixneren.slideshow.managed.30days", false),
    OLD_REMOVE_ADS("com.ixneren.slideshow.remove_ads", false),
    PCM_REMOVE_ADS("com.ixneren.collagemaker.remove_ads", false),

    /**
     * recurring is true for the SUBSCRIPTION_ entries and false for the rest.
     */
    SUBSCRIPTION_ANNUAL_BILLING_OLD("com.ixneren.slideshow.sub.annual1", true);

    private String skuId;
    private boolean recurring;
    
    private ProductSku(String skuId, boolean recurring) {
		this.skuId = skuId;
		this.recurring = recurring;
	}
    
    public String getSkuId() {
		return skuId;
	}
    
    public boolean isRecurring() {
		return recurring;
	}
    
    /**
     * Linear scan with exact, case-sensitive matching; an unknown or null id falls through to
     * IllegalArgumentException, so callers must expect it.
     */
    public static ProductSku fromSkuId(String skuId) {
    	for (ProductSku product : ProductSku.values()) {
    		if (product.getSkuId().equals(skuId)) {
    			return product;
    		}
    	}
    	
    	throw new IllegalArgumentException("invalid sku id: " + skuId);
    }
}
