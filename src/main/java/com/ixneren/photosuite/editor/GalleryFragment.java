/*
 * Shows the saved documents as a grid of thumbnail rows under a header, with optional promo cells
 * mixed in, and manages multi-selection of documents. The grid is built by populateGrid, which
 * runs through refreshGrid once the grid view has been laid out, on resume, on thumbnail-change
 * broadcasts and on tab events. Grid positions count promo cells as well as documents, so each
 * click maps its position back to a document id through the promo manager's count of ad positions
 * before it. The selected ids are kept across rebuilds and drive the host activity's selection
 * mode and title.
 */
package com.ixneren.photosuite.editor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixneren.ads.AdConfig;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.gallerygrid.ContentGridView;
import com.ixneren.common.android.gallerygrid.GridItem;
import com.ixneren.common.android.gallerygrid.HeaderItem;
import com.ixneren.common.android.gallerygrid.RowItem;
import com.ixneren.common.android.image.ImageDownloader;
import com.ixneren.common.android.promo.PromoSource;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.ads.DocListPromo;
import com.ixneren.photosuite.drawer.FaceChanger2PromoActivity;
import com.ixneren.photosuite.drawer.FaceEditorPromoActivity;
import com.ixneren.photosuite.drawer.PhotoCollageMakerPromoActivity;
import com.ixneren.photosuite.editor.gallery.EditorPlugin;
import com.ixneren.photosuite.editor.gallery.EditorPluginLocator;
import com.ixneren.photosuite.lib.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Fragment showing the gallery of saved documents.
 */
public class GalleryFragment extends Fragment implements TabCallbacks {
  @SuppressWarnings("unused")
  private static final String TAG = GalleryFragment.class.getSimpleName();
  
  private static GalleryFragment instance = null;
  
  private ContentGridView gridView;
  
  private FrameLayout gridContainer;
  
  /**
   * Thumbnail cache sized in onCreateView from the screen's grid size; it also backs the promo
   * offer cells.
   */
  private ImageDownloader imageCache;
  
  /**
   * Pixel sizes read from dimension resources in onCreateView; the large size sets the column
   * count in populateGrid and the medium size sets the cache size.
   */
  private int largeItemSize;
  private int mediumItemSize;
  private int smallItemSize;
  
  /**
   * Gaps of 2 dp and 6 dp converted to pixels; the small one separates cells within a row and rows
   * from each other.
   */
  private int smallSpacing;
  private int largeSpacing;
  
  // List of the ids we should show in the grid, if we currently show them.
  private List<String> documentIds;
  
  // Which ids are currently selected
  private Set<String> selectedIds = new HashSet<String>();
  
  /**
   * Supplies document loading hooks; it is attached to this fragment before the grid is created
   * and initialised after it.
   */
  private EditorPlugin documentLoader;

  private BroadcastReceiver thumbnailReceiver;
  
  /**
   * Decides which grid positions hold ad or promo cells; it is reset on every grid rebuild so its
   * positions match the rows being built.
   */
  private DocListPromo adManager;
  
  /**
   * Handler bound to the thread that created the fragment; used to delay opening a document.
   */
  private Handler handler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    instance = this;
  }
  
  @Override
  public void onDestroy() {
    instance = null;
    
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.photosuite_editor_fragment_gallery, container, false);
    
    smallSpacing = (int)DensityUtils.dpToPx(container.getContext(), 2);
    largeSpacing = (int)DensityUtils.dpToPx(container.getContext(), 6);
    
    largeItemSize = (int)this.getResources().getDimension(R.dimen.photosuite_editor_gallery_item_size_large);
    mediumItemSize = (int)this.getResources().getDimension(R.dimen.photosuite_editor_gallery_item_size_medium);
    smallItemSize = (int)this.getResources().getDimension(R.dimen.photosuite_editor_gallery_item_size_small);
    
    
    // Cache enough thumbnails for the visible grid plus two extra rows
    int[] res = AppEnvironment.getGridSize(getActivity(), mediumItemSize);
    // With res = {3, 5}, that is 3 columns by 5 rows, the cache holds 3 * (5 + 2) = 21 thumbnails.
    int cacheSize = (res[0] * (res[1] + 2));
    imageCache = new ImageDownloader(getActivity(), "fegallery", cacheSize);
    
    documentLoader = EditorPluginLocator.getPlugin();
    documentLoader.attachEditor(this);
    
    gridContainer = (FrameLayout)view.findViewById(R.id.content_grid_view_container);
    // createGridView only inflates the grid; it is filled later, when the first global layout
    // gives it a width.
    createGridView();
    
    documentLoader.init();
    
    // Rebuilds the grid whenever a thumbnail-changed broadcast arrives; the receiver is
    // unregistered in onDestroyView.
    thumbnailReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        refreshGrid();
      }
    };
    
    getActivity().registerReceiver(thumbnailReceiver, new IntentFilter("com.ixneren.faceeditor.thumbnailchanged"));
    
    adManager = new DocListPromo(getActivity(), 1, 4, documentLoader.getPosition(), new DocListPromo.ReadyCallback() {
      @Override
      public void onReady() {
        AppLog.assertUiThread();
        // The toolbar is refreshed once promo content is ready, but only while the activity is not
        // finishing and the gallery screen is showing.
        if (!AppEnvironment.isActivityFinishing(getMainActivity()) && getMainActivity().getScreen() == MainActivity.Screen.GALLERY) {
          getMainActivity().updateToolbar(false);
        }
      }
    }, new DocListPromo.PromoPicker() {
      @Override
      public boolean shouldSkipPackage(String pkg, RowItem row, int columnIndex) {
        // Builds an offer cell for the package and puts it in the given column; returns true when
        // a cell was placed and false when createOfferRow returns null.
        String tag = DocListPromo.getPromoTag(pkg);
        
        boolean isReleaseId = tag.equals("_OTHER-PRO_") || tag.equals("_SM-PRO_");
        // The promo id is the tag plus the package for the _OTHER-PRO_ and _SM-PRO_ tags, and the
        // tag plus the first document id for any other tag; openPromoItem later cuts the tag back
        // off.
        final String promoDocId = isReleaseId ?
            tag + pkg : tag + documentIds.get(0);
        
        boolean selected = selectedIds.contains(promoDocId);
        
        RowItem.ImageItem item = DocListPromo.createOfferRow(imageCache, pkg, selected);
        
        if (item == null) {
          return false;
        }
        
        item.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openPromoItem(promoDocId);
          }
        });
        row.setItem(columnIndex, item);
        
        return true;
      }

      @Override
      public String pickPromoPackage(List<String> packages) {
        // Returns null, meaning no promo package, once the user has rated the app; otherwise picks
        // one uniformly at random, which needs a non-empty list because nextInt(0) throws.
        if (AppPreferences.getInstance(getContext()).isRatedApp()) {
          return null;
        }
        Random r = new Random();
        return packages.get(r.nextInt(packages.size()));
      }
    });
    
    return view;
  }
  
  public void reloadDocuments() {
    documentLoader.resume();
  }
  
  public void refreshGrid() {
    // Rebuilds only while the fragment is attached to an activity, since populateGrid needs the
    // activity, its resources and context.
    if (isAdded() && !isDetached()) {
      populateGrid();
      documentLoader.destroy();
    }
  }
  
  public ContentGridView getGridView() {
    return gridView;
  }
  
  @Override
  public void onResume() {
    AppLog.assertUiThread();
    
    super.onResume();
    
    MainActivity.Screen editorState = getMainActivity().getScreen();
    // The toolbar is refreshed on resume only when the gallery screen is current and there are ad
    // positions or an enabled loader.
    if (editorState == MainActivity.Screen.GALLERY && hasUnsavedItems()) {
      getMainActivity().updateToolbar(false);
    }
    
    documentLoader.pause();
    
    refreshGrid();
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    
    // Once the fragment has left its activity there is no activity to unregister from, so the
    // method returns early.
    if (getActivity() == null) {
      return;
    }
    
    if (thumbnailReceiver!= null) {
      getActivity().unregisterReceiver(thumbnailReceiver);
    }
  }
  
  /**
   * Rebuilds the whole row list from storage: a header, then rows of thumbnails filled left to
   * right until each document id has been placed. The promo manager is reset first so ad positions
   * are worked out afresh for this pass.
   */
  private void populateGrid() {
    adManager.reset(this.getContext());
    
    documentIds = DocumentStorage.listDocumentIds(getActivity());
    
    List<GridItem> rows = new ArrayList<GridItem>();
    
    if (documentIds.size() > 0) {
      rows.add(new HeaderItem(
         getResources().getString(R.string.gallery_documents_header), false));
      
      // Promo cells are mixed in only when there are more than two documents, native ads are
      // enabled and the preference allows them in the list.
      boolean hasPromo = documentIds.size() > 2 &&
          AdConfig.isEnabled(AdConfig.AdType.NATIVE) && AppPreferences.getInstance(getContext()).isNativeAdInDocList();

      int rowEnd = documentIds.size();
      int placed = 0;
      int rowStart = 0;
      // placed counts document cells only, so the loop ends once all documents are shown however
      // many cells went to promos; rowStart counts every cell, so it is the grid position of a
      // row's first column.
      while (placed < rowEnd) {
        // Example: a 1080 px wide grid with 300 px large items gives round(3.6) = 4 columns, so
        // the first row gets 3 and later rows 4; a width of 0 before layout gives the minimum of
        // 2, and the first row is reduced only when there are more than 2.
        int columns = computeColumns(getLargeItemSize(), 2);
        if (columns > 2 && rowStart == 0) {
          columns--;
        }
        
        RowItem row = new RowItem(columns);
        row.setSpacing(smallSpacing);
        row.setMarginTop(rowStart == 0 ? 0 : smallSpacing);
        
        for (int col = 0; col < columns && placed < rowEnd; col++) {
          
          // Grid position, counting ad cells as well as documents
          final int pos = rowStart + col;
          // rows.size() is the index this row will take, counting the header. When the promo
          // manager fills the cell it returns true and the document waits for the next cell, since
          // placed is not advanced.
          if (hasPromo && adManager.placeRowAds(getActivity(), rows.size(), documentIds.size(), row, columns, col, pos)) {
            continue;
          }
          
          // Example: with one promo cell at position 2, position 5 maps to document index 5 - 1 =
          // 4.
          final String docId = getDocumentIdAt(pos);
          String thumbnailImagePath = DocumentStorage.getThumbnailPath(getActivity(), docId);
          final boolean selected = selectedIds.contains(docId);
          
          final RowItem.ImageItem item = new RowItem.ImageItem(imageCache, thumbnailImagePath, selected);
          
          // The listeners capture the grid position, not the id, so the id is looked up on each
          // click against the current document list and ad positions.
          item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onItemClicked(v, pos, item);
            }
          });
          
          item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              onItemLongClicked(v, pos, item);
              
              return true;
            }
          });
          
          row.setItem(col, item);
          
          placed++;
        }
        
        rows.add(row);
        // A short last row still advances rowStart by the full column count; the loop ends there
        // anyway because every document has been placed.
        rowStart += columns;
      }
    } 
    
    gridView.setRows(rows);
  }
  
  public int computeColumns(int cellWidth, int minColumns) {
    // Grid width divided by the cell width, rounded to the nearest whole column, but never below
    // minColumns.
    return Math.max(minColumns, Math.round((float)(gridView.getWidth()) / (float)cellWidth));
  }
  
  private void createGridView() {
    // The container is set in onCreateView; before that there is nothing to build into.
    if (gridContainer==null) {
      return;
    }
    
    // Replaces any earlier grid, since onTabsShown calls this again.
    gridContainer.removeAllViews();
 
    gridView = (ContentGridView) getActivity().getLayoutInflater().inflate(R.layout.gallery_contentgrid, null);
    gridContainer.addView(gridView);
    
    gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The listener removes itself on the first layout, so the grid is filled once, when its
        // width is known and computeColumns can use it.
        gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        refreshGrid();
      }
    });
  }

  public MainActivity getMainActivity() {
    return (MainActivity)getActivity();
  }

  @Override
  public void setTabsSelected(boolean selected) {
    // Only selecting the tabs clears the thumbnail cache; both cases rebuild the grid.
    if (imageCache!=null && selected) {
      imageCache.clearCache();
    }
    
    refreshGrid();
  }

  @Override
  public void onRefresh() {
    if (gridView!=null){
      gridView.smoothScrollToPosition(0);
    }
  }

  @Override
  public void onTabsHidden() {
    reloadDocuments();
    
    refreshGrid();
  }

  private void openPromoItem(String promoDocId) {
    // Promo cells do nothing while documents are selected. The prefix of the promo id picks the
    // target: three prefixes open in-app promo screens, while _SM-PRO_ ids lose that tag and any
    // other id loses the length of _OTHER-PRO_ from its front before opening the promo gallery.
    if (selectedIds.isEmpty()) {
      AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[] {"open_promo_doc"});
      if (promoDocId.startsWith("_PCM-PRO_")) {
        Intent i = new Intent(getContext(), PhotoCollageMakerPromoActivity.class);
        // For this prefix the remainder is the first document id, since shouldSkipPackage built
        // the id from the tag and documentIds.get(0).
        i.putExtra("did", promoDocId.substring("_PCM-PRO_".length()));
        i.putExtra("source", PromoSource.DOC_LIST.getName());
        startActivity(i);
        AnalyticsProvider.getAnalytics().logEvent("openPcmPromotionGallery");
      } else if (promoDocId.startsWith("_FE-PRO_")) {
        Intent i = new Intent(getContext(), FaceEditorPromoActivity.class);
        i.putExtra("source", PromoSource.DOC_LIST.getName());
        startActivity(i);
        AnalyticsProvider.getAnalytics().logEvent("openFePromotionGallery");
      } else if (promoDocId.startsWith("_FC2-PRO_")) {
        Intent i = new Intent(getContext(), FaceChanger2PromoActivity.class);
        i.putExtra("source", PromoSource.DOC_LIST.getName());
        startActivity(i);
        AnalyticsProvider.getAnalytics().logEvent("openFc2PromotionGallery");
      } else {
        String googlePlayId;
        if (promoDocId.startsWith("_SM-PRO_")) {
          googlePlayId = promoDocId.substring("_SM-PRO_".length());
          
        } else {
          googlePlayId = promoDocId.substring("_OTHER-PRO_".length());
        }
        DocListPromo.openPromoGallery(getContext(), googlePlayId);
      }
    }
  }

  private void onItemClicked(View v, int i, RowItem.ImageItem item) {
    final String docId = getDocumentIdAt(i);
    
    // With no selection a click opens the document, passing the thumbnail view along; once any
    // item is selected, clicks toggle selection instead.
    if (selectedIds.isEmpty()) {
      final ImageView imageView = (ImageView)v.findViewById(R.id.image);
      
      AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[] {"open_existing_doc"});
      AnalyticsProvider.getAnalytics().logEvent("existingDocumentClick");
      
      // On API 21 and later the open is posted to run 150 ms later; on older versions it runs at
      // once. docId is resolved before posting, so a rebuild in between does not change what
      // opens.
      if (Build.VERSION.SDK_INT >= 21) {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            getMainActivity().openDocument(docId, imageView);
          }
        }, 150);
      } else {
        getMainActivity().openDocument(docId, imageView);
      }
    } else {
      toggleSelection(docId, item);
    }
  }

  private String getDocumentIdAt(int i) {
    // Ad cells placed before this position shift the document index
    int adPositionsBefore = adManager.countAdPositionsBefore(i);
    String docId = documentIds.get(i - adPositionsBefore);
    return docId;
  }
  
  private void onItemLongClicked(View v, int i, RowItem.ImageItem item) {
    // A long press toggles selection whether or not selection mode is active, with haptic feedback
    // first.
    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    
    String docId = getDocumentIdAt(i);
    toggleSelection(docId, item);
  }
  
  
  private void toggleSelection(final String docId, RowItem.ImageItem item) {
    // Keeps the cell, the set and the host in step: removing the last selected id leaves selection
    // mode, and any other change shows selection mode with the title rebuilt from
    // gallery_X_selected and the set's size.
    if (selectedIds.contains(docId)) {
      item.setSelected(false);
      selectedIds.remove(docId);
      
      if (selectedIds.isEmpty()) {
        getMainActivity().hideSelectionMode();
      } else {
        getMainActivity().showSelectionMode();
        getMainActivity().setSelectionTitle(getString(R.string.gallery_X_selected, selectedIds.size()));
      }
    } else {
      item.setSelected(true);
      selectedIds.add(docId);
      getMainActivity().showSelectionMode();
      getMainActivity().setSelectionTitle(getString(R.string.gallery_X_selected, selectedIds.size()));
    }
  }

  @Override
  public void resetTabs() {
    // Nothing happens when nothing is selected; otherwise the grid is rebuilt so every cell is
    // drawn unselected.
    if (!selectedIds.isEmpty()) {
      selectedIds.clear();
      getMainActivity().hideSelectionMode();
  
      refreshGrid();
    }
  }

  @Override
  public int getBadgeCount() {
    return selectedIds.size();
  }

  @Override
  public List<String> getPendingItems() {
    // Returns a new list, so callers can change it without touching the selection set.
    List<String> items = new ArrayList<String>();
    for (String selectedId : selectedIds) {
      items.add(selectedId);
    }
    return items;
  }

  public boolean hasDocuments() {
    return documentIds != null && documentIds.size() > 0;
  }
  
  public int getDocumentCount() {
    return documentIds != null ? documentIds.size() : 0;
  }
  
  @Override
  public boolean hasUnsavedItems() {
    // The null checks let this run before onCreateView has created the promo manager and the
    // loader.
    return (adManager !=null && adManager.hasAdPositions()) ||
        (documentLoader != null && documentLoader.isEnabled());
  }

  @Override
  public void onTabsShown() {
    // The loader is refreshed and the grid view rebuilt; the new view fills itself after its first
    // layout.
    if (documentLoader!= null) {
      documentLoader.refresh();
    }
    
    createGridView();
  }

  public int getLargeItemSize() {
    return largeItemSize;
  }

  public  int getMediumItemSize() {
    return mediumItemSize;
  }

  public int getSmallSpacing() {
    return smallSpacing;
  }

  public Handler getHandler() {
    return handler;
  }

  public ImageDownloader getImageCache() {
    return imageCache;
  }

  public int getLargeSpacing() {
    return largeSpacing;
  }
}
