/*
 * Shows a screen of rows after a share: a back row, a recommended native ad, a remove-ads purchase
 * row, a few extension packs, one random offer and a bottom spacer. onCreate reads the launching
 * intent's extras, creates the shared static ad provider once and inflates the grid, whose first
 * layout triggers refreshRows. Each add method builds its row once, caches it in a field and
 * appends it to the list that refreshRows passes to the grid. Taps on the remove-ads and extension
 * rows start the launcher's intents for a result, which is passed back before this screen closes.
 */
package com.ixneren.photosuite.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.ixneren.ads.RemoteAdSettings;
import com.ixneren.ads.lib.Offer;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.promo.PromoSource;
import com.ixneren.common.android.gallerygrid.ContentGridView;
import com.ixneren.common.android.gallerygrid.GridItem;
import com.ixneren.common.android.gallerygrid.HeaderItem;
import com.ixneren.common.android.gallerygrid.OfferItem;
import com.ixneren.common.android.gallerygrid.RowItem;
import com.ixneren.common.android.gallerygrid.NativeAdGridItem;
import com.ixneren.common.android.gallerygrid.IapPromotionItem;
import com.ixneren.common.android.gallerygrid.SpacerItem;
import com.ixneren.common.android.gallerygrid.LayoutItem;
import com.ixneren.common.android.image.ImageDownloader;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.PackInstaller;
import com.ixneren.content.packs.PackUnlocker;
import com.ixneren.facebook.NativeAdProvider;
import com.ixneren.photosuite.res.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

public class PostShareWallActivity extends AppCompatActivity {
  private static final String TAG = PostShareWallActivity.class.getSimpleName();

  /**
   * Static, so the ads manager is created and starts loading only on the first onCreate, and later
   * instances reuse it.
   */
  private static NativeAdProvider adProvider;
  private FrameLayout contentContainer;
  private int headerMargin;
  private ContentGridView gridView;
  private int itemSize;
  private ImageDownloader imageLoader;
  private LayoutItem goBackRow;
  private NativeAdGridItem nativeAdRow;
  private IapPromotionItem removeAdsRow;
  private SpacerItem spacerRow;
  private HeaderItem recommendedHeaderRow;
  private HeaderItem extensionsHeaderRow;
  private RowItem extensionsGrid;
  private int edgePadding;
  private Intent extensionsIntent;
  private int extensionsRequestCode;
  private int spacing;
  private Intent removeAdsIntent;
  private int removeAdsRequestCode;
  private int titleResId;
  private Toolbar toolbar;
  /**
   * Never cleared: once set, onPause no longer closes this instance, and it closes in
   * onActivityResult instead.
   */
  private boolean waitingForResult;

  @Override
  protected void onStart() {
    super.onStart();
    AnalyticsProvider.getAnalytics().onActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    AnalyticsProvider.getAnalytics().onActivityStop(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Leaving the screen closes it, including opening the offer link, so it is never resumed. An
    // activity started from the rows for a result keeps it open until that result arrives.
    if (!waitingForResult) {
      finish();
    }
  }

  /**
   * Every launch for a result from this screen passes through here, including the row taps.
   */
  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    waitingForResult = true;
    super.startActivityForResult(intent, requestCode);
  }

  /**
   * The result is handed on to the activity that opened this screen, which then closes.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    setResult(resultCode, data);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.photosuite_post_share_wall_activity);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    // itemSize is the minimum extension cell width used by computeColumns; the other values are
    // spacing, header margin and edge padding converted from dp to pixels.
    itemSize = (int) getResources().getDimension(R.dimen.photosuite_post_share_wall_item_size);
    spacing = (int) DensityUtils.dpToPx(this, 2f);
    headerMargin = (int) DensityUtils.dpToPx(this, 24f);
    edgePadding = (int) DensityUtils.dpToPx(this, 16f);
    contentContainer = (FrameLayout) findViewById(R.id.main_content_container);
    imageLoader = new ImageDownloader(this, "postsharewall", 1);

    // Intents and request codes for the extension rows and the remove-ads row; a missing code
    // defaults to 0.
    extensionsIntent = getIntent().getParcelableExtra("koei");
    extensionsRequestCode = getIntent().getIntExtra("koeid", 0);
    removeAdsIntent = getIntent().getParcelableExtra("korai");
    removeAdsRequestCode = getIntent().getIntExtra("koraid", 0);

    titleResId = getIntent().getIntExtra("kmri", 0);
    // The manager requests one ad and caches only its icon.
    if (adProvider == null) {
      NativeAdsManager adsManager = new NativeAdsManager(getApplicationContext(), RemoteAdSettings.getPlacementId(RemoteAdSettings.Placement.FB_POST_SHARE_WALL), 1);
      adsManager.loadAds(EnumSet.of(NativeAd.MediaCacheFlag.ICON));
      adProvider = new NativeAdProvider(adsManager);
    }
    setUpGridView();
  }

  private void setUpGridView() {
    contentContainer.removeAllViews();

    gridView = (ContentGridView) getLayoutInflater().inflate(R.layout.gallery_contentgrid, null);

    contentContainer.addView(gridView);
    // The listener removes itself and builds the rows on the first layout, when the grid has a
    // size.
    gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        refreshRows();
      }
    });
  }

  void refreshRows() {
    // Skips building while the grid has no size, because the extension cells are sized from its
    // width.
    if (gridView.getWidth() == 0 || gridView.getHeight() == 0) {
      return;
    }

    // Rows appear on screen in the order of these calls; a row whose method returns early is
    // simply absent.
    List<GridItem> rows = new ArrayList<>();
    addGoBackRow(rows);
    addRecommendedRows(rows);
    addRemoveAdsRow(rows);

    addExtensionRows(rows);
    addOffersRow(rows);

    // A 128dp spacer ends the list; it is created once and reused.
    if (spacerRow == null) {
      int spacerHeight = (int) DensityUtils.dpToPx(this, 128);
      spacerRow = new SpacerItem(spacerHeight);
    }
    rows.add(spacerRow);
    gridView.setRows(rows);
  }

  private void addOffersRow(List<GridItem> rows) {
    List<Offer> allOffers = IxnerenAds.get().getOffers();

    if (allOffers == null || allOffers.size() == 0) {
      return;
    }

    // Only the first four offers are candidates and one is picked at random, so with six offers
    // each of the first four has a one-in-four chance.
    int maxOffersToDisplay = 4;
    List<Offer> offers = allOffers.subList(0, Math.min(maxOffersToDisplay, allOffers.size()));
    final Offer offer = offers.get((new Random()).nextInt(offers.size()));
    String imagePath = offer.getImageUrl();

    // The image URL is decoded as a local file path; a null bitmap or an exception leaves the
    // offer row out.
    Bitmap image;
    try {
      image = BitmapFactory.decodeFile(imagePath);
    } catch (Exception e) {
      AppLog.error(TAG, "Could not load bitmap for offer: " + offer.getId(), e);
      return;
    }

    if (image == null) {
      AppLog.warn(TAG, "Could not load bitmap for offer: " + offer.getId());
      return;
    }


    OfferItem offerRow = new OfferItem(image, offer.getTitle(), offer.getDescription());
    offerRow.setPadding(edgePadding);
    offerRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        AnalyticsProvider.getAnalytics().logEvent("postShareWallClick", "AppPromotion");
        // The click URL gets a tracking suffix built from the post-share card source and this
        // app's package before it is opened.
        String tracking = com.ixneren.ads.lib.ClickTracking.buildSuffix(PromoSource.POST_SHARE_WALL_CARD, AppEnvironment.getPackageName(PostShareWallActivity.this), null);
        String url = offer.getClickUrl() + tracking;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
      }
    });
    rows.add(offerRow);

  }

  private void addGoBackRow(List<GridItem> rows) {
    if (goBackRow == null) {
      ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.photosuite_post_share_wall_go_back_row, null);
      TextView titleMessage = (TextView) contentView.findViewById(R.id.title_message);
      // 0 is also what getIntExtra returns when the title extra is absent, so the title is then
      // hidden.
      if (titleResId == 0) {
        titleMessage.setVisibility(View.GONE);
      } else {
        titleMessage.setVisibility(View.VISIBLE);
        titleMessage.setText(getResources().getString(titleResId));
      }

      goBackRow = new LayoutItem(contentView);
      goBackRow.setPadding(edgePadding);
    }
    rows.add(goBackRow);
  }

  private void addRecommendedRows(List<GridItem> rows) {
    if (recommendedHeaderRow == null) {
      String title = getResources().getString(R.string.photosuite_post_share_wall_recommended_for_you);
      recommendedHeaderRow = new HeaderItem(title, false);
      recommendedHeaderRow.setPadding(edgePadding);
      rows.add(recommendedHeaderRow);
    }

    // If the provider has no ad, no ad row is added this time, and because the field stays null
    // the next refresh tries again.
    if (nativeAdRow == null) {
      NativeAd nativeAd = adProvider.nextAd();
      if (nativeAd == null) {
        AppLog.info(TAG, "null nativeAd returned");
        return;
      }

      nativeAdRow = new NativeAdGridItem(null);
      nativeAdRow.setPadding(edgePadding);
      nativeAdRow.setNativeAd(nativeAd);
    }

    rows.add(nativeAdRow);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up button closes the screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  private void addExtensionRows(List<GridItem> rows) {
    // Built once; later refreshes re-add the cached header and grid.
    if (extensionsGrid == null) {
      Catalog catalog;
      try {
        catalog = CatalogProvider.getInstance(this).getCatalog();
      } catch (NullPointerException e) {
        // No catalog to read from: skip the extension rows.
        return;
      }

      PackUnlocker packUnlocker = ContentPacksManager.getInstance().getUnlocker();
      PackInstaller packInstaller = ContentPacksManager.getInstance().getInstaller();

      List<ContentPack> promotedExtensions = new ArrayList<>();
      for (ContentPack pack : catalog.getAllContentPacks()) {
        String id = pack.getId();

        // Only packs that are unlocked, visible, not auto-installed, not pre-installed, not yet
        // installed and not tagged music are promoted.
        if (pack.isInstallAutomatically() ||
                !packUnlocker.isUnlocked(pack) ||
                pack.hasTag("music") ||
                pack.isHidden() ||
                pack.isPreInstalled() ||
                packInstaller.isInstalled(id)) {
          continue;
        }

        promotedExtensions.add(pack);
      }

      int size = promotedExtensions.size();
      if (size == 0) {
        return;
      }

      // Shuffled so that a different set of packs can fill the cells each time the rows are built.
      Collections.shuffle(promotedExtensions, new Random());

      int maxColumns = 2;
      int columns = computeColumns(itemSize, maxColumns);
      String header = getResources().getString(R.string.photosuite_post_share_wall_extensions_header, getResources().getString(R.string.app_name));

      // When more packs qualify than there are cells, the header also becomes tappable and starts
      // the extensions intent.
      boolean hasMore = size > columns;

      extensionsHeaderRow = new HeaderItem(header, false);
      extensionsHeaderRow.setPadding(edgePadding);
      if (hasMore) {
        extensionsHeaderRow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            AnalyticsProvider.getAnalytics().logEvent("postShareWallClick", "open_extensions_header");
            startActivityForResult(extensionsIntent, extensionsRequestCode);
          }
        });
      }

      extensionsGrid = new RowItem(columns);
      extensionsGrid.setSpacing(spacing);

      // Row height is one cell plus a 48dp top margin.
      int itemHeight = RowItem.computeCellSize(gridView.getContext(), gridView.getWidth(), columns, spacing);
      int topMargin = (int) DensityUtils.dpToPx(gridView.getContext(), 48f);
      extensionsGrid.setHeight(itemHeight + topMargin);

      int index = 0;
      // Cells fill from left to right up to the column count; a pack without an icon is skipped
      // without using a cell, so a later pack can take it.
      for (int i = 0; i < size && index < columns; i++) {
        final ContentPack pack = promotedExtensions.get(i);
        String title = pack.getDescription(this);

        if (pack.getIconUri() == null) {
          continue;
        }

        AppLog.assertTrue(pack.getIconUri().isFromResources(), "we no longer support remote catalog updates");
        int imageId = pack.getIconUri().getResourceId(this);
        RowItem.LabeledImageCell extensionDisplayItem = new RowItem.LabeledImageCell(imageId, title);
        extensionsGrid.setItem(index++, extensionDisplayItem);
        extensionDisplayItem.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            AnalyticsProvider.getAnalytics().logEvent("postShareWallClick", "extension_" + pack.getId());
            startActivityForResult(extensionsIntent, extensionsRequestCode);
          }
        });
      }
      // With no cell filled, the header and grid are left out.
      if (index == 0) {
        return;
      }
    }

    rows.add(extensionsHeaderRow);
    rows.add(extensionsGrid);
  }


  private void addRemoveAdsRow(List<GridItem> rows) {
    if (removeAdsRow == null) {
      removeAdsRow = new IapPromotionItem();
      removeAdsRow.setPadding(edgePadding);
      removeAdsRow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AnalyticsProvider.getAnalytics().logEvent("postShareWallClick", "remove_ads");
          startActivityForResult(removeAdsIntent, removeAdsRequestCode);
        }
      });
    }

    rows.add(removeAdsRow);
  }


  /**
   * Divides the width by minWidth, rounds, and never returns less than maxColumns: a 1080px grid
   * with 300px items gives round(3.6) = 4, and a 500px grid gives 2.
   */
  private int computeColumns(int minWidth, int maxColumns) {
    float w = gridView.getWidth();
    int c1 = Math.round(w / minWidth);
    return Math.max(maxColumns, c1);
  }

  /**
   * Closes the screen, as the up button does.
   */
  public void backToEditorClicked(View view) {
    finish();
  }
}
