/*
 * Builds the GridItem cards for the gallery screen: a header with up to two rows of recent photos
 * behind a camera cell, plus optional sections for other photo sources, demo photos, rating,
 * upgrade and offer promos, content-pack extensions and native in-feed ads. A caller assembles a
 * screen by passing one list through several add methods, and the cards appear in the order of
 * those calls. The more-sources, demo-photo, upgrade-promo and spacer cards are built once and
 * cached in fields; reset clears only the first two. Click handlers log analytics events and then
 * ask MainActivity to open the picker, camera, editor, upgrade screen, offer URL or extensions.
 */
package com.ixneren.photosuite.editor.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;

import com.ixneren.ads.AdConfig;
import com.ixneren.ads.lib.Offer;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.EventTracker;
import com.ixneren.common.android.gallerygrid.ContentGridView;
import com.ixneren.common.android.gallerygrid.GridItem;
import com.ixneren.common.android.gallerygrid.HeaderItem;
import com.ixneren.common.android.gallerygrid.IapPromotionItem;
import com.ixneren.common.android.gallerygrid.NegativeRatingDialog;
import com.ixneren.common.android.gallerygrid.OfferItem;
import com.ixneren.common.android.gallerygrid.PositiveRatingDialog;
import com.ixneren.common.android.gallerygrid.RatingItem;
import com.ixneren.common.android.gallerygrid.RowItem;
import com.ixneren.common.android.gallerygrid.SpacerItem;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.PackInstaller;
import com.ixneren.content.packs.PackUnlocker;
import com.ixneren.facebook.InfeedAdInjector;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.PhotoSuiteConfig;
import com.ixneren.photosuite.editor.GalleryFragment;
import com.ixneren.photosuite.editor.MainActivity;
import com.ixneren.photosuite.editor.PickerItem;
import com.ixneren.photosuite.lib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class GalleryItemFactory {
    private static final String TAG = GalleryItemFactory.class.getSimpleName();

    private GalleryFragment editor;
    private MainActivity activity;
    private InfeedAdInjector facebookNativeAd;

    /**
     * Top margin in pixels for most section cards, computed once from 16dp in the constructor.
     */
    private int padding;

    /**
     * Built lazily by addMorePhotoSources and reused until reset sets both fields back to null.
     */
    private HeaderItem getMorePhotosHeader = null;
    private RowItem morePhotoSourcesRow = null;

    /**
     * Built lazily by addDemoPhotos; later calls ignore new arguments until reset clears these.
     */
    private HeaderItem demoPhotosHeader = null;
    private RowItem demoPhotosRow = null;

    /**
     * Cached on first use by addIapPromotion; reset leaves it in place.
     */
    private GridItem iapPromoItem = null;
    private GridItem spacerItem = null;

    /**
     * Last shuffled order of eligible extension packs, kept so the order stays the same across
     * rebuilds while the number of eligible packs does not change.
     */
    private List<ContentPack> contentPacks = new ArrayList<ContentPack>();

    public interface ItemsListener {
        void addItems(List<GridItem> items);
    }

    /**
     * The editor must already return its MainActivity here, because both the activity field and
     * the padding conversion depend on it.
     */
    public GalleryItemFactory(GalleryFragment editor) {
        this.editor = editor;
        this.activity = editor.getMainActivity();
        padding = (int)DensityUtils.dpToPx(activity, 16);
    }

    public int getPadding() {
        return padding;
    }

    private Resources getResources() {
        return activity.getResources();
    }

    /**
     * Fills the first row with a camera cell plus photos, and adds a second row only when enough
     * photos exist. Example with 4 columns and 10 photos: row one is camera plus photos 0 to 2,
     * row two holds photos 3 to 5, and the more cell shows photo 6 as its thumbnail. With 5
     * photos, row two holds photos 3 and 4, column 2 stays empty, and the more cell shows text
     * only.
     */
    public List<GridItem> buildItems(List<GalleryImageLoader.Item> items) {
        List<GridItem> galleryItems = new ArrayList<GridItem>();

        // Header
        HeaderItem cameraPhotosCard = new HeaderItem(getResources().getString(R.string.select_photo_to_edit), true);
        // The header gets a top margin only when the editor reports existing documents.
        if (editor.hasDocuments()) {
            cameraPhotosCard.setMarginTop(padding);
        }
        galleryItems.add(cameraPhotosCard);

        // Click header to open picker
        cameraPhotosCard.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"open_photopicker_header"});
                AnalyticsProvider.getAnalytics().logEvent("newDocumentClicked", new String[]{"CardExistingPhotosHeader"});
                activity.openPhotoPicker(PhotoPickerActivity.Options.Source.GALLERY);
            }
        });

        // Camera photos card
        int columnsCount = computeSpan(editor.getMediumItemSize(), 2);

        RowItem row = new RowItem(columnsCount);
        galleryItems.add(row);
        row.setSpacing(editor.getSmallSpacing());


        // Next free column in the row currently being filled.
        int c = 0;

        // On API 21+ the camera is opened after a short delay
        RowItem.IconCell cameraItem = new RowItem.IconCell(R.drawable.ic_camera);
        cameraItem.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"take_photo"});
                AnalyticsProvider.getAnalytics().logEvent("newDocumentClicked", new String[]{"Camera"});

                if (Build.VERSION.SDK_INT >= 21) {
                    editor.getHandler().postDelayed(new Runnable() {
                        public void run() {
                            activity.openCamera();
                        }
                    }, 150);
                } else {
                    activity.openCamera();
                }
            }
        });
        // The camera always takes column 0, so at most columnsCount minus 1 photos fit after it.
        row.setItem(c++, cameraItem);



        // Runs across both rows, so the second row continues where the first stopped.
        int itemIndex = 0;
        // Starts at 1 because column 0 is the camera, and stops early when there are fewer photos
        // than columns.
        for (int i=1; i<columnsCount; ++i) {
            if (itemIndex >= items.size()) {
                break;
            }
            bindPhotoItem(row, c++, items, itemIndex++);
        }

        if (items.size() >= columnsCount) {
            // show second row only if column count is fulfilled
            row = new RowItem(columnsCount);
            galleryItems.add(row);
            row.setSpacing(editor.getSmallSpacing());
            row.setMarginTop(editor.getSmallSpacing());

            c = 0;
            for (int i=0; i<columnsCount-1; ++i) { // last cell in second row is the 'more' item
                if (itemIndex >= items.size()) {
                    break;
                }

                bindPhotoItem(row, c++, items, itemIndex++);
            }

            RowItem.Cell moreAdapterItem;
            // Any photo left over after both rows becomes the thumbnail of the more cell;
            // otherwise the cell shows only a label.
            if (itemIndex < items.size()) {

                final GalleryImageLoader.Item lastItem = items.get(itemIndex);
                moreAdapterItem = new RowItem.ImageIconCell(editor.getImageCache(), lastItem.getId(), getResources().getString(R.string.more), R.drawable.photopicker_ic_gallery);
            } else {
                moreAdapterItem = new RowItem.IconCell(getResources().getString(R.string.more));
            }

            // The more cell always sits in the last column, even when earlier columns of this row
            // are empty.
            row.setItem(columnsCount - 1, moreAdapterItem);
            moreAdapterItem.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"open_photopicker_last"});
                    AnalyticsProvider.getAnalytics().logEvent("newDocumentClicked", new String[]{"CardLastImageButton"});

                    activity.openPhotoPicker(PhotoPickerActivity.Options.Source.GALLERY);
                }
            });
        }

        return galleryItems;
    }

    /**
     * Places one photo cell, oriented from the item's metadata, and opens that photo's path in the
     * editor on click. On API 21 and above the open is posted with a 150 ms delay, matching the
     * camera cell.
     */
    private void bindPhotoItem(RowItem row, int columnIndex, List<GalleryImageLoader.Item> items, int itemIndex) {
        final GalleryImageLoader.Item item = items.get(itemIndex);
        RowItem.ImageCell cameraItem = new RowItem.ImageCell(editor.getImageCache(), item.getId());
        cameraItem.setOrientation(item.getOrientation());
        row.setItem(columnIndex, cameraItem);
        cameraItem.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"camera_photo"});
                AnalyticsProvider.getAnalytics().logEvent("newDocumentClicked", new String[]{"CardExistingPhoto"});

                if (Build.VERSION.SDK_INT >= 21) {
                    editor.getHandler().postDelayed(new Runnable() {
                        public void run() {
                            activity.editPhoto(item.getPath());
                        }
                    }, 150);
                } else {
                    activity.editPhoto(item.getPath());
                }
            }
        });
    }

    private int computeSpan(int itemSize, int minSpan) {
        return editor.computeColumns(itemSize, minSpan);
    }

    /**
     * One 128dp spacer instance is created on first use and the same object is appended on every
     * call.
     */
    public void addSpacer(List<GridItem> items) {
        if (spacerItem == null) {
            int itemHeight = (int) DensityUtils.dpToPx(activity, 128);
            spacerItem = new SpacerItem(itemHeight);
        }

        items.add(spacerItem);
    }

    /**
     * The row is built on first call only, so which apps count as installed is checked once until
     * reset. Facebook appears only if its package is installed, Instagram only if enabled in
     * config and installed, and Search always, so the row has one to three columns.
     */
    public void addMorePhotoSources(List<GridItem> items) {
        if (morePhotoSourcesRow == null) {
            getMorePhotosHeader = new HeaderItem(getResources().getString(R.string.get_more_photos), false);
            getMorePhotosHeader.setMarginTop(padding);

            final MainActivity activity = editor.getMainActivity();

            List<PickerItem> itemList = new ArrayList<PickerItem>();
            if (AppEnvironment.isPackageInstalled(activity, "com.facebook.katana")) {
                itemList.add(new PickerItem(PhotoPickerActivity.Options.Source.FACEBOOK, -12887656, R.drawable.ic_facebook, R.string.photopicker_facebook_tab_label));
            }

            if (PhotoSuiteConfig.isInstagramEnabled() && AppEnvironment.isPackageInstalled(activity, "com.instagram.android")) {
                itemList.add(new PickerItem(PhotoPickerActivity.Options.Source.INSTAGRAM, -11436124, R.drawable.ic_instagram, R.string.photopicker_instagram_tab_label));
            }

            itemList.add(new PickerItem(PhotoPickerActivity.Options.Source.SEARCH, -11162131, R.drawable.ic_search, R.string.photopicker_search_tab_label));

            morePhotoSourcesRow = new RowItem(itemList.size());
            morePhotoSourcesRow.setSpacing(editor.getSmallSpacing());
            morePhotoSourcesRow.setHeight((int) DensityUtils.dpToPx(activity, 72));
            for (int i = 0; i<itemList.size(); ++i) {
                final PickerItem pi = itemList.get(i);
                // The PickerItem getters are used as found: getSize supplies the caption resource,
                // getCount the icon, getIndex the background colour and getListener the picker
                // source.
                String caption = getResources().getString(pi.getSize());
                RowItem.IconCell phone = new RowItem.IconCell(pi.getCount(), caption);
                phone.setBackgroundColor(pi.getIndex());
                morePhotoSourcesRow.setItem(i, phone);

                // The analytics tag uses the column position, so with neither app installed Search
                // logs as morePhotoSources_0.
                final int index = i;
                phone.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        String tag = "morePhotoSources_" + index;
                        AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{tag});
                        AnalyticsProvider.getAnalytics().logEvent("newDocumentClicked", new String[]{tag});

                        if (Build.VERSION.SDK_INT >= 21) {
                            editor.getHandler().postDelayed(new Runnable() {
                                public void run() {
                                    openPicker(pi.getListener());
                                }
                            }, 150);
                        } else {
                            openPicker(pi.getListener());
                        }
                    }
                });
            }
        }

        items.add(getMorePhotosHeader);
        items.add(morePhotoSourcesRow);
    }

    /**
     * ids and photos are parallel arrays: cell i shows the image ids[i] and, when clicked, opens
     * photos[i], so photos must be at least as long as ids. omitHeaderAdjust is passed to
     * HeaderItem and also decides whether the header opens the custom picker. Always returns true.
     */
    public boolean addDemoPhotos(List<GridItem> items, int nameResId, final int[] ids, final String[] photos, boolean omitHeaderAdjust) {
        final int demoPhotosCount = ids.length;

        if (demoPhotosRow == null) {
            demoPhotosHeader = new HeaderItem(getResources().getString(nameResId), omitHeaderAdjust);
            demoPhotosHeader.setMarginTop(getPadding());
            if (omitHeaderAdjust) {
                demoPhotosHeader.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"open_demo_photos_header"});
                        AnalyticsProvider.getAnalytics().logEvent("newDocumentClicked", new String[]{"CardDemoPhotosHeader"});
                        activity.openPhotoPicker(PhotoPickerActivity.Options.Source.CUSTOM);
                    }
                });
            }

            // The number of demo photos is passed as the minimum span.
            int demoPhotosColumns = computeSpan(editor.getLargeItemSize(), demoPhotosCount);

            demoPhotosRow = new RowItem(demoPhotosColumns);
            demoPhotosRow.setSpacing(editor.getSmallSpacing());
            for (int i = 0; i < demoPhotosCount; ++i) {
                final int index = i;
                RowItem.Cell p1 = new RowItem.ImageCell(ids[index]);
                demoPhotosRow.setItem(index, p1);
                p1.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"demoPhoto_" + index});
                        AnalyticsProvider.getAnalytics().logEvent("newDocumentClicked", new String[]{"demoPhoto_" + index});

                        if (Build.VERSION.SDK_INT >= 21) {
                            editor.getHandler().postDelayed(new Runnable() {
                                public void run() {
                                    openSource(photos[index]);
                                }
                            }, 150);
                        } else {
                            openSource(photos[index]);
                        }
                    }
                });
            }
        }

        items.add(demoPhotosHeader);
        items.add(demoPhotosRow);
        return true;
    }

    private void openSource(String source) {
        editor.getMainActivity().editDemoPhoto(source);
    }

    /**
     * Adds a new rating card on every call once the editor has at least one document, unless the
     * reported flag is already saved. Either dialog runs saveRunnable when done, which sets that
     * flag and saves it asynchronously so later builds skip the card. GOOD opens the positive
     * dialog, while BAD and NEUTRAL open the negative one.
     */
    public void addRatingItem(List<GridItem> items) {
        final MainActivity activity = editor.getMainActivity();

        if (AppPreferences.getInstance(activity).isUpdatePromptReported()) {
            return;
        }

        if (editor.getDocumentCount() >= 1) {
            RatingItem ratingItem = new RatingItem();
            ratingItem.setMarginTop(padding);
            items.add(ratingItem);
            ratingItem.setOnRatingListener(new RatingItem.OnRatingListener() {
                public void onRated(RatingItem.OnRatingListener.Rating rating) {
                    AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"rate", rating.name()});
                    final Runnable saveRunnable = new Runnable() {
                        public void run() {
                            AppPreferences.getInstance(GalleryItemFactory.this.activity).setUpdatePromptReported(true)
                                    .saveAsync(GalleryItemFactory.this.editor.getContext());
                        }
                    };

                    // The rating's enum ordinal is what gets tracked.
                    EventTracker.getInstance().trackRating(activity, rating.ordinal(), "card");

                    switch (rating) {
                    case GOOD:
                        PositiveRatingDialog goodPromptFragment = new PositiveRatingDialog();
                        goodPromptFragment.setOnDoneAction(saveRunnable);
                        goodPromptFragment.show(GalleryItemFactory.this.activity.getSupportFragmentManager(), null);
                        break;
                    case BAD:
                    case NEUTRAL:
                        NegativeRatingDialog badPromptFragment = new NegativeRatingDialog();
                        badPromptFragment.setOnDoneAction(saveRunnable);
                        badPromptFragment.show(GalleryItemFactory.this.activity.getSupportFragmentManager(), null);
                    }
                }
            });
        }
    }

    /**
     * Delayed launches can run after the activity has begun finishing, so the picker opens only
     * while it is still active.
     */
    private void openPicker(PhotoPickerActivity.Options.Source source) {
        final MainActivity activity = editor.getMainActivity();
        if (!AppEnvironment.isActivityFinishing(activity)) {
            activity.openPhotoPicker(source);
        }
    }

    /**
     * Requires that the app is not marked rated and that at least one document exists. The card is
     * built once and cached; the click listener keeps the activity seen at that first build.
     */
    public void addIapPromotion(List<GridItem> items) {
        final MainActivity activity = editor.getMainActivity();

        if (AppPreferences.getInstance(activity).isRatedApp()) {
            return;
        }

        if (editor.getDocumentCount() < 1) { // at least one document to show the iap promo item
            return;
        }

        if (iapPromoItem == null) {
            // This local shadows the field until the assignment below stores it.
            IapPromotionItem iapPromoItem = new IapPromotionItem();
            iapPromoItem.setMarginTop(padding);
            iapPromoItem.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"IapPromotion"});
                    activity.openUpgradeScreen(true);
                }
            });
            this.iapPromoItem = iapPromoItem;
        }

        items.add(iapPromoItem);
    }

    /**
     * Uses the same rated-app and document gates as the upgrade promo; a chosen offer opens its
     * click URL.
     */
    public void addAppPromotion(List<GridItem> items) {
        if (AppPreferences.getInstance(activity).isRatedApp()) {
            return;
        }

        if (editor.getDocumentCount() < 1) { // at least one document to show the promo item
            return;
        }

        addOfferItem(items, padding, new ResultCallback<Offer>() {
            public void onResult(Offer offer) {
                activity.openUrl(offer.getClickUrl());
            }
        });
    }

    /**
     * Adds at most one offer card, picked at random from the first four offers; with 7 offers any
     * of indices 0 to 3 can be chosen, and with 2 offers index 0 or 1. The offer's image URL is
     * decoded as a local file path, and the card is skipped if decoding throws or returns null.
     */
    public static void addOfferItem(List<GridItem> items, int padding, final ResultCallback<Offer> listener) {
        List<Offer> offers = IxnerenAds.get().getOffers();
        if (offers == null || offers.size() == 0) {
            return;
        }

        offers = offers.subList(0, Math.min(4, offers.size()));

        Offer offer = offers.get(new Random().nextInt(offers.size()));

        String imagePath = offer.getImageUrl();
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(imagePath);
        } catch (Exception ex) {
            AppLog.error(TAG, "Could not load bitmap for offer: " + offer.getId(), ex);
            return;
        }
        if (bitmap == null) {
            AppLog.warning(TAG, "Could not load bitmap for offer: " + offer.getId());
            return;
        }

        OfferItem offerItem = new OfferItem(bitmap, offer.getTitle(), offer.getDescription());
        offerItem.setMarginTop(padding);
        final Offer finalOffer = offer;
        offerItem.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"AppPromotion"});
                listener.onResult(finalOffer);
            }
        });
        items.add(offerItem);
    }

    /**
     * Emptying the cached order makes the next addExtensions reshuffle, since any non-zero pack
     * count then differs from zero.
     */
    public void clearExtensions() {
        contentPacks.clear();
    }

    /**
     * Lists unlocked packs that are not auto-installed, pre-installed, hidden or already
     * installed. If the catalog lookup throws NullPointerException or no pack qualifies, nothing
     * is added. Cards go into a local list and are appended to galleryItems only at the end.
     */
    public void addExtensions(List<GridItem> galleryItems) {
        final MainActivity activity = editor.getMainActivity();

        Catalog catalog;
        try {
            catalog = CatalogProvider.getInstance(activity).getCatalog();
        } catch (NullPointerException ex) {
            return;
        }

        PackUnlocker packUnlocker = ContentPacksManager.getInstance().getUnlocker();
        PackInstaller packInstaller = ContentPacksManager.getInstance().getInstaller();

        List<ContentPack> cps = new ArrayList<ContentPack>();

        for (ContentPack cp : catalog.getAllContentPacks()) {
            String cpId = cp.getId();
            if (cp.isInstallAutomatically()) {
                continue;
            }

            if (!packUnlocker.isUnlocked(cp)) {
                continue;
            }

            if (cp.isPreInstalled() || cp.isHidden() || packInstaller.isInstalled(cpId)) {
                continue;
            }

            cps.add(cp);
        }

        int cpsSize = cps.size();
        if (cpsSize == 0) {
            return;
        }

        // The order is reshuffled only when the eligible count changes, so repeated rebuilds keep
        // showing the same packs in the same columns.
        if (cpsSize != contentPacks.size()) {
            Collections.shuffle(cps, new Random());
            contentPacks.clear();
            contentPacks.addAll(cps);
        }

        List<GridItem> items = new ArrayList<GridItem>();

        int columns = computeSpan(editor.getLargeItemSize(), 2);
        // The header offers a see-more link only when packs outnumber columns; for example, 5
        // packs in 3 columns shows 3 packs plus the link.
        boolean showSeeMore = (cpsSize > columns);

        HeaderItem h = new HeaderItem(getResources().getString(R.string.free_extensions), showSeeMore);
        h.setMarginTop(padding);
        items.add(h);
        if (showSeeMore) {
            h.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"open_extensions_header"});
                    activity.openExtensions((String)null);
                }
            });
        }

        RowItem ethnicityRow = new RowItem(columns);
        final ContentGridView gridView = editor.getGridView();
        items.add(ethnicityRow);
        ethnicityRow.setSpacing(editor.getLargeSpacing());
        ethnicityRow.setMarginTop(editor.getSmallSpacing());
        // Row height is the computed cell size for the grid's current width plus 48dp for the
        // label.
        ethnicityRow.setHeight(RowItem.computeCellSize(gridView.getContext(), gridView.getWidth(), columns, editor.getLargeSpacing()) + (int)DensityUtils.dpToPx(gridView.getContext(), 48));
        for (int i = 0; i < cpsSize && i < columns; ++i) {
            final ContentPack cp = contentPacks.get(i);

            String entryLabel = cp.getDescription(activity);

            AssetUri iconUri = cp.getIconUri();
            // A pack without an icon is reported and skipped, and its column stays empty because
            // later packs keep their own index.
            if (iconUri == null) {
                ErrorReporter.getInstance().report(new NullPointerException(cp.getId() + " has no icon uri"));
                continue;
            }

            // Icons must come from app resources, because the next line resolves a resource id.
            AppLog.assertTrue(iconUri.isFromResources(), "we no longer support catalog remote updates");

            RowItem.LabeledImageCell ethnicityItem = new RowItem.LabeledImageCell(iconUri.getResourceId(activity), entryLabel);
            final int position = i; // to prevent "inner classes can only use final local variables" error
            ethnicityRow.setItem(i, ethnicityItem);
            ethnicityItem.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"extension_" + position});
                    activity.openExtensions(cp.getId());
                }
            });
        }
        galleryItems.addAll(items);
    }

    /**
     * Only the more-sources and demo-photo caches are dropped, so those sections are rebuilt on
     * their next call with fresh arguments and installed-app checks. The upgrade promo, spacer,
     * extension order and ad injector are kept.
     */
    public void reset() {
        getMorePhotosHeader = null;
        morePhotoSourcesRow = null;

        demoPhotosHeader = null;
        demoPhotosRow = null;
    }

    /**
     * Does nothing when native ads are disabled. Once the injector reports readiness, the gallery
     * is refreshed only while it is the current screen and the ad is injected.
     */
    public void initFacebookAds(final Context context, final String placementId) {
        boolean adsEnabled = com.ixneren.ads.AdConfig.isEnabled(AdConfig.AdType.NATIVE);
        if (!adsEnabled) {
            return;
        }

        facebookNativeAd = new InfeedAdInjector(context, placementId, 0, new InfeedAdInjector.InfeedAdListener() {
            public void onInjectionReady() {
                if (GalleryItemFactory.this.activity.getScreen() == MainActivity.Screen.GALLERY && GalleryItemFactory.this.isFacebookAdReady()) {
                    GalleryItemFactory.this.activity.refreshGallery(false);
                }
            }
        });
    }

    /**
     * initFacebookAds must have run while ads were enabled, since this dereferences the injector
     * without a null check.
     */
    public void addFacebookAds(List<GridItem> items) {
        boolean adsEnabled = com.ixneren.ads.AdConfig.isEnabled(AdConfig.AdType.NATIVE);
        if (!adsEnabled) {
            return;
        }
        facebookNativeAd.attachTo(items);
    }

    /**
     * False when no injector was created or it has not yet injected.
     */
    public boolean isFacebookAdReady() {
        return facebookNativeAd != null && facebookNativeAd.isInjected();
    }
}
