/*
 * Hands out ads one at a time from a NativeAdsManager that the caller supplies; nextAd returns
 * whatever nextNativeAd gives.
 */
package com.ixneren.facebook;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

public class NativeAdProvider {

  private static final String TAG = NativeAdProvider.class.getSimpleName();

  private NativeAdsManager adsManager;

  public NativeAdProvider(NativeAdsManager adsManager) {
    this.adsManager = adsManager;
  }

  public NativeAd nextAd(){
    return adsManager.nextNativeAd();
  }
}
