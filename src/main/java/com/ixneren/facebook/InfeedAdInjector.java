/*
 * Loads one native ad and places it into a grid feed at a fixed position. The constructor starts
 * loading the ad, and attachTo adds a placeholder item to the caller's list. These two steps can
 * finish in either order, so whichever finishes second calls injectAd. When the placeholder
 * reports that the ad is set, injected becomes true and the optional listener is told.
 */
package com.ixneren.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.gallerygrid.GridItem;
import com.ixneren.common.android.gallerygrid.NativeAdGridItem;

import java.util.List;

public class InfeedAdInjector {

  private static final String TAG = InfeedAdInjector.class.getSimpleName();

  private NativeAd nativeAd;
  private int position;
  private NativeAdGridItem placeholder;
  private boolean injected = false;
  private InfeedAdListener listener;

  public interface InfeedAdListener {
    void onInjectionReady();
  }

  public InfeedAdInjector(Context context, String placementId, int positionInFeed, InfeedAdListener listener) {
    this.listener = listener;
    loadAd(context, placementId, positionInFeed);
  }

  private void loadAd(Context context, String placementId, int positionInFeed) {
    position = positionInFeed;
    nativeAd = new NativeAd(context, placementId);
    nativeAd.setAdListener(new AdListener() {
      @Override
      public void onError(Ad ad, AdError adError) {
        // A failed load is only logged: an attached placeholder stays in the list without an ad,
        // and injected stays false.
        AppLog.debug(TAG, "infeed: error loading ad: " + adError.getErrorMessage());
      }

      @Override
      public void onAdLoaded(Ad ad) {
        AppLog.debug(TAG, "infeed: onAdLoaded");

        // The ad arrived before attachTo, so injection is left to attachTo, which checks
        // isAdLoaded.
        if (placeholder == null) {
          AppLog.debug(TAG, "infeed: gallery not ready. not injecting.");
        } else {
          AppLog.debug(TAG, "infeed: gallery placeholder exist, requesting inject");
          injectAd();
        }
      }

      @Override
      public void onAdClicked(Ad ad) {
      }

      @Override
      public void onLoggingImpression(Ad ad) {
      }
    });
    nativeAd.loadAd();
  }

  private void injectAd() {
    AppLog.debug(TAG, "infeed: Injecting native ad");
    placeholder.setNativeAd(nativeAd);
  }

  public void attachTo(List<GridItem> itemsList) {
    // The placeholder's callback, not injectAd, is what marks the ad as injected and notifies the
    // listener.
    placeholder = new NativeAdGridItem(new NativeAdGridItem.Listener() {
      @Override
      public void onAdInjected() {
        injected = true;
        if (listener != null) {
          listener.onInjectionReady();
        }
      }
    });

    placeholder.setPosition(position);
    itemsList.add(placeholder);
    //nativeAd may be loaded already, just didn't inject the ad inside the placeholder as it wasn't ready
    if (nativeAd.isAdLoaded()) {
      injectAd();
    }
  }

  public boolean isInjected() {
    return injected;
  }
}
