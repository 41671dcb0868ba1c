/*
 * Decides at construction, and again on each reset, whether an app promo applies, then fills ad
 * slots in a grid as the caller walks its cells. placeRowAds is called per cell. On the two
 * configured row indexes it puts an AdPlaceholderItem into the grid, starts loading a native ad
 * the first time, and records the grid row in mAdPositions; countAdPositionsBefore and
 * hasAdPositions read that array back. AdLoadListener hands a loaded ad to its placeholder and
 * calls ReadyCallback, or shows a fallback that opens the offer wall. The static helpers build
 * promo tags, offer rows, config defaults and the promo gallery intent.
 */
package com.ixneren.photosuite.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.ixneren.ads.RemoteAdSettings;
import com.ixneren.ads.lib.Offer;
import com.ixneren.ads.lib.OfferWallActivity;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.Sizes;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.promo.PromoSource;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.gallerygrid.AdPlaceholderItem;
import com.ixneren.common.android.gallerygrid.RowItem;
import com.ixneren.common.android.image.ImageDownloader;
import com.ixneren.photosuite.drawer.GenericPromoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Places native ads into two configured rows of an RowItem grid and records the grid rows used.
 * It also decides, once per load, whether an app promo applies and at which ad slot it is checked.
 */
public class DocListPromo {

    public final static String LOG_TAG = DocListPromo.class.getSimpleName();

    /**
     * Grid rows that got an ad slot, in placement order. It is null until placeRowAds matches a
     * slot row, holds one entry after the first slot and up to two after the second, and is
     * cleared by reset.
     */
    private int[] mAdPositions = null;
    private int mRowIndexFirst;
    private int mRowIndexSecond;
    /**
     * Passed to the placeholder's fallback when an ad fails to load.
     */
    private int mRowMediaIndex;
    /**
     * Each native ad is created and loaded only while it is null, so it loads once per reset; its
     * placeholder is created alongside it and put back into the grid on later passes.
     */
    private NativeAd mFirstNativeAd;
    private NativeAd mSecondNativeAd;
    private AdPlaceholderItem mFirstRowPlaceholder;
    private AdPlaceholderItem mSecondRowPlaceholder;
    /**
     * Package picked for the app promo, or null when none applies; set by loadPromoPackage.
     */
    private String mPromoPackage = null;
    /**
     * 0 - the promo is checked at the first ad slot
     * 1 - the promo is checked at the second ad slot
     */
    private int mPromoVariant = 0;
    private ReadyCallback mCallback;
    private PromoPicker mPromoPicker;

    public interface ReadyCallback {

        public void onReady();

    }

    public interface PromoPicker {

        /**
         * @param row
         * @param column
         * @return true if the promo should be skipped on slot row,column
         */
        public boolean shouldSkipPackage(String promoPackage, RowItem row, int column);

        /**
         * @param eligiblePackages
         * @return the selected promo package. if null, no app promo should be shown.
         */
        public String pickPromoPackage(List<String> eligiblePackages);
    }

    public DocListPromo(Activity activity, int rowIndexFirst, int rowIndexSecond, int rowMediaIndex, ReadyCallback callback, PromoPicker promoPicker) {
        mRowIndexFirst = rowIndexFirst;
        mRowIndexSecond = rowIndexSecond;
        mRowMediaIndex = rowMediaIndex;
        mCallback = callback;
        mPromoPicker = promoPicker;
        // A null picker is replaced by one that never skips a slot and never picks a package, so
        // with it no promo ever applies.
        if (mPromoPicker == null) {
            mPromoPicker = new PromoPicker() {

                @Override
                public boolean shouldSkipPackage(String promoPackage, RowItem row,
                                                 int column) {
                    return false;
                }

                @Override
                public String pickPromoPackage(List<String> eligiblePackages) {
                    return null;
                }
            };
        }
        // Runs after the picker is set because loadPromoPackage calls it.
        loadPromoPackage(activity);
    }

    /**
     * A promo is kept only if the picker returns a package and a random draw falls under the
     * remote chance; with the default chance of 0.5, about half the loads keep it. Of those, about
     * 75% check it at the first slot (variant 0) and 25% at the second (variant 1). An empty
     * eligible list is reported and leaves mPromoPackage and mPromoVariant as they were.
     */
    private void loadPromoPackage(Context context) {
        List<String> allEligiblePackages = getEligiblePackages(context);
        if (allEligiblePackages.size() == 0) {
            ErrorReporter.getInstance().report("No ixneren app eligible for doc list promotion");
        } else {
            mPromoPackage = mPromoPicker.pickPromoPackage(allEligiblePackages);
            if (mPromoPackage != null) {
                float adsRatio = RemoteConfig.getInstance().getFloat("doclist_promo_apps_chance");
                if (Math.random() < adsRatio) {
                    double promoVariantRatio = 0.75;
                    if (Math.random() < promoVariantRatio) {
                        mPromoVariant = 0;
                    } else {
                        mPromoVariant = 1;
                    }
                } else {
                    mPromoPackage = null;
                }
            }
        }
    }


    /**
     * Clears the recorded positions and both native ads so the next placeRowAds pass creates and
     * loads fresh ones, then draws the promo again; the placeholders are replaced only when their
     * ad is recreated.
     */
    public void reset(Context context) {
        mAdPositions = null;
        mFirstNativeAd = null;
        mSecondNativeAd = null;
        loadPromoPackage(context);
    }

    /**
     * Counts recorded ad rows strictly below pos by walking from the last entry down while pos is
     * at or under it, so it relies on the entries being ascending. Example: with positions {3, 7},
     * pos 5 gives 1, pos 3 gives 0 and pos 8 gives 2; with none recorded it gives 0.
     */
    public int countAdPositionsBefore(int pos) {
        int positionsBefore = 0;
        if (mAdPositions != null) {
            positionsBefore = mAdPositions.length;
            boolean doneCounting = false;
            while (!doneCounting) {
                if (positionsBefore != 0 && pos <= mAdPositions[positionsBefore - 1]) {
                    positionsBefore--;
                } else {
                    doneCounting = true;
                }
            }
        }
        return positionsBefore;
    }

    /**
     * Called for one cell of the grid being built: rows is compared with the configured row
     * indexes, and currentColumn and currentRow locate the cell. Returns true whenever the row and
     * column match a slot, even if the picker skipped it and nothing was put into the grid.
     */
    public boolean placeRowAds(final Activity activity, int rows, int totalRowCount, RowItem grid, int columns, int currentColumn, int currentRow) {
        boolean resultedInPlacingAd = false;
        // The first slot goes in the last column, or in whatever column is current on the final
        // row, so a short last row still gets it.
        if (rows == mRowIndexFirst && //is the current row a match to place the Ad?
                (currentColumn == (columns - 1) || currentRow == totalRowCount)) {//we display if we are at the end of the row or at the very last row
            boolean showPromo = true;
            // The picker is consulted only at the slot that matches the promo variant; a true from
            // shouldSkipPackage leaves this cell as it was.
            if (mPromoPackage != null && mPromoVariant == 0) {
                showPromo = !mPromoPicker.shouldSkipPackage(mPromoPackage, grid, currentColumn);
            }
            if (showPromo) {
                // Three cases: a loaded ad is set on the existing placeholder; a null ad creates
                // the placeholder and the ad and starts loading, and the listener fills the
                // placeholder later; an ad still loading just has the same placeholder put back.
                if (mFirstNativeAd != null && mFirstNativeAd.isAdLoaded()) {
                    mFirstRowPlaceholder.setNativeAd(mFirstNativeAd);
                } else if (mFirstNativeAd == null) {
                    mFirstRowPlaceholder = new AdPlaceholderItem();
                    final String fbDocList = RemoteAdSettings.getPlacementId(RemoteAdSettings.Placement.FB_DOC_LIST);
                    AppLog.assertTrue(fbDocList != null, "Must define NativeAdsIds.FB_DOC_LIST");
                    mFirstNativeAd = new NativeAd(activity,
                            fbDocList);
                    mFirstNativeAd.setAdListener(new AdLoadListener(activity, mFirstNativeAd, mFirstRowPlaceholder));
                    AppLog.debug(LOG_TAG, "loading 1st pos");
                    mFirstNativeAd.loadAd();
                }
                AppLog.debug(LOG_TAG, "setting row best post to: " + currentColumn);
                grid.setItem(currentColumn, mFirstRowPlaceholder);
            }
            // Starts the position list afresh with this row.
            mAdPositions = new int[1];
            mAdPositions[0] = currentRow;
            resultedInPlacingAd = true;
        } else if (rows == mRowIndexSecond &&
                currentColumn == 0) {//is the current row a match to place the Ad?
            boolean showPromo = true;
            if (mPromoPackage != null && mPromoVariant == 1) {
                showPromo = !mPromoPicker.shouldSkipPackage(mPromoPackage, grid, currentColumn);
            }
            if (showPromo) {
                if (mSecondNativeAd != null && mSecondNativeAd.isAdLoaded()) {
                    mSecondRowPlaceholder.setNativeAd(mSecondNativeAd);
                } else if (mSecondNativeAd == null) {
                    mSecondRowPlaceholder = new AdPlaceholderItem();
                    final String fbDocList2 = RemoteAdSettings.getPlacementId(RemoteAdSettings.Placement.FB_DOC_LIST_2ND);
                    AppLog.assertTrue(fbDocList2 != null, "Must define NativeAdsIds.FB_DOC_LIST_2ND");
                    mSecondNativeAd = new NativeAd(activity,
                            fbDocList2);
                    mSecondNativeAd.setAdListener(new AdLoadListener(activity, mSecondNativeAd, mSecondRowPlaceholder));
                    AppLog.debug(LOG_TAG, "loading 2nd pos");
                    mSecondNativeAd.loadAd();
                }
                AppLog.debug(LOG_TAG, "setting row 2nd post to: " + currentColumn);
                grid.setItem(currentColumn, mSecondRowPlaceholder);
            }
            // Keeps only the first recorded row and appends this one, so the array never holds
            // more than two entries.
            if (mAdPositions != null) {//we have previously placed a row ad. we need to add this one also
                int[] oldAdPositions = mAdPositions;
                mAdPositions = new int[2];
                mAdPositions[0] = oldAdPositions[0];
                mAdPositions[1] = currentRow;
            } else {//no ads are placed so far. place only this one.
                mAdPositions = new int[1];
                mAdPositions[0] = currentRow;
            }
            resultedInPlacingAd = true;
        }
        return resultedInPlacingAd;
    }

    public boolean hasAdPositions() {
        return mAdPositions != null;
    }

    /**
     * aPromoPackage must not be null because equals is called on it; any package other than the
     * four listed gets the generic tag.
     */
    public static String getPromoTag(String aPromoPackage) {
        if (aPromoPackage.equals(IxnerenAppInfo.COLLAGE_MAKER.getPackageName())) {
            return "_PCM-PRO_";
        } else if (aPromoPackage.equals(IxnerenAppInfo.FACE_CHANGER2.getPackageName())) {
            return "_FC2-PRO_";
        } else if (aPromoPackage.equals(IxnerenAppInfo.FACE_EDITOR.getPackageName())) {
            return "_FE-PRO_";
        } else if (aPromoPackage.equals(IxnerenAppInfo.SLIDESHOW_MAKER.getPackageName())) {
            return "_SM-PRO_";
        }
        return "_OTHER-PRO_";
    }


    /**
     * Offer ids that start with "." are short forms completed with "com.ixneren", so ".pcm"
     * becomes "com.ixneren.pcm". Returns the first matching offer that has a non-empty image URL,
     * or null when there is none.
     */
    public static RowItem.DownloadedImageItem createOfferRow(ImageDownloader imageDownloader, String promoPackage, boolean isPromotion) {
        List<Offer> offers = IxnerenAds.get().getOffers();
        if (offers != null) {

            for (Offer offer : offers) {
                String currentId = offer.getId();
                if (currentId.startsWith(".")) {
                    currentId = "com.ixneren" + currentId;
                }
                if (currentId.equals(promoPackage)) {
                    String offerImageUrl = offer.getImageUrl();
                    if (!Sizes.isEmpty(offerImageUrl)) {
                        return new RowItem.DownloadedImageItem(imageDownloader, offerImageUrl, isPromotion);
                    }
                }
            }
        }


        return null;
    }

    /**
     * Alternating key and value pairs for RemoteConfig: the promo app list in short form, which
     * getEligiblePackages expands, and the chance read by loadPromoPackage.
     */
    public static String[] getConfigDefaults() {
        return new String[]{"doclist_promo_apps", ".pcm,.sm,.fc2,.vcm,.fe,.tf",
                "doclist_promo_apps_chance", "0.5"};
    }

    /**
     * Starts GenericPromoActivity with the doc list source and the given tag as extras, then logs
     * the analytics event.
     */
    public static void openPromoGallery(Context ctx, String tag) {
        Intent myIntent = new Intent(ctx, GenericPromoActivity.class);
        myIntent.putExtra("source", PromoSource.DOC_LIST.getName());
        myIntent.putExtra("etpn", tag);
        ctx.startActivity(myIntent);
        AnalyticsProvider.getAnalytics().logEvent("openOtherPromotionGallery");
    }

    /**
     * Short names starting with "." are mapped through IxnerenAppInfo, so ".pcm" becomes that
     * app's package name, while an unknown short name stays as written. A package is eligible when
     * it is not installed and is not this app.
     */
    private List<String> getEligiblePackages(Context context) {
        String packagesList = RemoteConfig.getInstance().getString("doclist_promo_apps");
        String[] packages = packagesList.split(",");
        for (int i = 0; i < packages.length; i++) {
            packages[i] = packages[i].trim();
            String aPackage = packages[i];
            if (aPackage.trim().startsWith(".")) {
                IxnerenAppInfo appInfo = IxnerenAppInfo.valueOfShortName(aPackage.substring(1));
                if (appInfo != IxnerenAppInfo.UNKNOWN) {
                    packages[i] = appInfo.getPackageName();
                }
            }
        }

        List<String> allEligiblePackages = new ArrayList<>(packages.length);
        for (String aPackage : packages) {
            if (!AppEnvironment.isPackageInstalled(context, aPackage)//not installed and
                    &&
                    !aPackage.equals(context.getPackageName())//not the current app
                    ) {
                allEligiblePackages.add(aPackage);
            }
        }
        return allEligiblePackages;
    }

    /**
     * Binds one native ad to the placeholder it should fill; a new listener is created for each ad
     * that placeRowAds creates.
     */
    private class AdLoadListener implements AdListener {

        private NativeAd mNativeAd;
        private AdPlaceholderItem mRowPlaceholder;
        private Activity mApp;

        private AdLoadListener(Activity app, NativeAd nativeAd, AdPlaceholderItem rowPlaceholder) {
            mNativeAd = nativeAd;
            mRowPlaceholder = rowPlaceholder;
            mApp = app;
        }

        /**
         * On failure the placeholder shows a fallback at mRowMediaIndex; tapping it opens the
         * offer wall if one exists, and otherwise the tap is only reported.
         */
        @Override
        public void onError(Ad ad, AdError error) {
            AppLog.log(error.getErrorMessage());
            mRowPlaceholder.showFallback(mRowMediaIndex, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (IxnerenAds.get().hasOfferWall()) {
                        Intent i = new Intent(mApp, OfferWallActivity.class);
                        mApp.startActivity(i);
                    } else {
                        ErrorReporter.getInstance().report(LOG_TAG + ": doc list place holder pressed, but no offers available.");
                    }
                }
            });
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Nothing happens if the activity is finishing; otherwise the ready callback runs
            // first and then the placeholder receives the ad.
            AppLog.assertUiThread();
            if (!AppEnvironment.isActivityFinishing(mApp)) {
                if (mCallback != null) {
                    AppLog.debug(LOG_TAG, "calling callback");
                    mCallback.onReady();
                }
                mRowPlaceholder.setNativeAd(mNativeAd);
            }
        }

        @Override
        public void onAdClicked(Ad arg0) {
        }

        @Override
        public void onLoggingImpression(Ad arg0) {
        }
    }
}
