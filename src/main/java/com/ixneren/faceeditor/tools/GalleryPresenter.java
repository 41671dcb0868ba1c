/*
 * Builds and refreshes the gallery grid of an attached GalleryFragment. The grid holds camera
 * folder rows, an optional no-documents tip, and a mixed block of photo sources, demo photos,
 * tutorials, extensions, ads and promotions. attachEditor must run first, since every other method
 * reaches the editor or the GalleryItemFactory it creates. resume starts a background
 * GalleryImageLoader over the camera images path, and its onImagesLoaded callback stores the
 * folders, drops the cached camera rows and asks the editor to refresh. destroy assembles the grid
 * from cached lists and rebuilds each one only when it is null, while pause and refresh clear
 * those caches.
 */
package com.ixneren.faceeditor.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.facebook.ads.AdSettings;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.gallerygrid.ContentGridView;
import com.ixneren.common.android.gallerygrid.GridItem;
import com.ixneren.common.android.gallerygrid.HeaderItem;
import com.ixneren.common.android.gallerygrid.LayoutItem;
import com.ixneren.common.android.gallerygrid.RowItem;
import com.ixneren.facedetection.FaceDb;
import com.ixneren.photosuite.editor.GalleryFragment;
import com.ixneren.photosuite.editor.MainActivity;
import com.ixneren.photosuite.editor.gallery.EditorPlugin;
import com.ixneren.photosuite.editor.gallery.GalleryImageLoader;
import com.ixneren.photosuite.editor.gallery.GalleryItemFactory;
import com.temo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryPresenter implements GalleryImageLoader.Callback, EditorPlugin {
  private static final String TAG = GalleryPresenter.class.getSimpleName();

  /**
   * Passed together with DEMO_PHOTO_THUMBS to addDemoPhotos; both arrays hold three entries in
   * matching order.
   */
  private static final String[] DEMO_PHOTO_NAMES = new String[] {
    "demo_photo-1", "demo_photo-2", "demo_photo-4"
  };

  private static final int[] DEMO_PHOTO_THUMBS = new int[] {
          R.drawable.demo_photo_thumb_1,
          R.drawable.demo_photo_thumb_2,
          R.drawable.demo_photo_thumb_4
  };

  private GalleryFragment editor;
  private GalleryItemFactory photoSource;
  /**
   * Camera folder rows cached between grid fills; null means they are rebuilt from selectedFolders
   * on the next fill.
   */
  private List<GridItem> cameraItems = null;
  /**
   * Cached block of rows produced by buildItems; null forces a rebuild, and the rebuild also
   * re-initialises Facebook ads.
   */
  private List<GridItem> allItems = null;
  /**
   * Folders from the last completed load, compared in onImagesLoaded to skip refreshes when
   * nothing changed.
   */
  private List<GalleryImageLoader.Item> selectedFolders = new ArrayList<>();
  /**
   * Tutorial header and row are built lazily by the first addTutorialGrid call and reused until
   * refresh clears them.
   */
  private HeaderItem tutorialsHeader = null;
  private RowItem tutorialGrid = null;
  private LayoutItem noDocsTip = null;
  /**
   * Most recent loader; resume cancels any previous one before starting a new one.
   */
  private GalleryImageLoader loadTask;

  @Override
  public void attachEditor(GalleryFragment galleryFragment) {
    editor = galleryFragment;
    // The factory is built from the editor here, so attachEditor must precede init and any call
    // that touches photoSource.
    photoSource = new GalleryItemFactory(editor);
  }

  @Override
  public void init() {
    AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID_1");
    AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID_2");
    // init ends by starting the first camera image load.
    resume();
  }

  @Override
  public boolean isEnabled() {
    // The plugin counts as enabled only while the factory reports a Facebook ad ready.
    return photoSource.isFacebookAdReady();
  }

  @Override
  public void pause() {
    // Dropping allItems makes the next fill run buildItems again, which re-initialises ads and
    // reshuffles the promotion order.
    allItems = null;
    photoSource.clearExtensions();

    // Ads in the main activity are switched off only when pausing on the gallery screen while an
    // ad is ready.
    if (getMainActivity().getScreen() == MainActivity.Screen.GALLERY
            && photoSource.isFacebookAdReady()) {
      getMainActivity().setAdsEnabled(false);
    }
  }

  @Override
  public void resume() {
    // Without read access no loader starts, so selectedFolders keeps its previous contents (empty
    // at first) and camera rows are built from those.
    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      AppLog.warn(TAG, "No read_external_storage permission, not showing camera images.");
    } else {
      if (loadTask != null) {
        // Clearing the field right after cancelling keeps the cancelled task from being reused.
        loadTask.cancel(true);
        loadTask = null;
      }
      String dcimPath = AppEnvironment.getCameraImagesPath((Context) getActivity());
      loadTask = new GalleryImageLoader(getActivity(), FaceDb.getInstance().dbExists(), this);
      // Runs on the thread pool executor so this load does not queue behind other AsyncTasks on
      // the default serial executor.
      loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dcimPath);
    }
  }

  @Override
  public void destroy() {
    ContentGridView gridView = editor.getGridView();
    int gridWidth = gridView.getWidth();

    // The grid has not been laid out yet, nothing to fill.
    if (gridWidth == 0) {
      return;
    }
    // Final grid order: the no-docs tip when the editor has no documents, then the camera rows,
    // then the allItems block.
    List<GridItem> items = new ArrayList<>();
    if (!editor.hasDocuments()) {
      initNoDocsTip();
      items.add(noDocsTip);
    }

    if (cameraItems == null) {
      // Camera rows are rebuilt only after a new folder list arrives or refresh clears the cache.
      cameraItems = photoSource.buildItems(selectedFolders);
    }
    items.addAll(cameraItems);

    if (allItems == null) {
      // Ads are initialised only when the block is rebuilt, just before buildItems adds the ad
      // rows.
      photoSource.initFacebookAds(getContext(),"YOUR_PLACEMENT_ID");
      buildItems();
    }
    items.addAll(allItems);

    // The list is new on each fill, but the GridItem objects in it are the cached ones reused
    // across fills.
    gridView.setItems(items);
  }

  private void initNoDocsTip() {
    // The tip is created once and kept until refresh; its click hands control to MainActivity.
    if (noDocsTip == null) {
      noDocsTip = new LayoutItem(R.layout.gallery_row_no_docs_tip);
      noDocsTip.setPadding(photoSource.getPadding());
      noDocsTip.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          getMainActivity().onNoDocumentsTipClicked();
        }
      });
    }
  }

  private void buildItems() {
    // Each listener appends one group of rows; startItems keep a fixed order at the top, and
    // shuffledItems follow in random order.
    List<GalleryItemFactory.ItemsListener> startItems = new ArrayList<>();
    List<GalleryItemFactory.ItemsListener> shuffledItems = new ArrayList<>();

    GalleryItemFactory.ItemsListener pix = new GalleryItemFactory.ItemsListener() {
      @Override
      public void addItems(List<GridItem> items) {
        photoSource.addMorePhotoSources(items);
      }
    };

    GalleryItemFactory.ItemsListener demoPhotos = new GalleryItemFactory.ItemsListener() {
      @Override
      public void addItems(List<GridItem> items) {
        photoSource.addDemoPhotos(items, R.string.demo_photos, DEMO_PHOTO_THUMBS, DEMO_PHOTO_NAMES, false);
      }
    };

    GalleryItemFactory.ItemsListener extensions = new GalleryItemFactory.ItemsListener() {
      @Override
      public void addItems(List<GridItem> items) {
        photoSource.addExtensions(items);
      }
    };

    GalleryItemFactory.ItemsListener facebookAds = new GalleryItemFactory.ItemsListener() {
      @Override
      public void addItems(List<GridItem> items) {
        photoSource.addFacebookAds(items);
      }
    };

    GalleryItemFactory.ItemsListener appPromotion = new GalleryItemFactory.ItemsListener() {
      @Override
      public void addItems(List<GridItem> items) {
        photoSource.addAppPromotion(items);
      }
    };

    GalleryItemFactory.ItemsListener iapPromotion = new GalleryItemFactory.ItemsListener() {
      @Override
      public void addItems(List<GridItem> items) {
        photoSource.addIapPromotion(items);
      }
    };

    GalleryItemFactory.ItemsListener rating = new GalleryItemFactory.ItemsListener() {
      @Override
      public void addItems(List<GridItem> items) {
        photoSource.addRatingItem(items);
      }
    };

    GalleryItemFactory.ItemsListener tutorials = new GalleryItemFactory.ItemsListener() {
      @Override
      public void addItems(List<GridItem> items) {
        addTutorialGrid(items);
      }
    };


    if (editor.getDocumentCount() < 2) {
      // there are less than 2 docs, prioritize showing the photos rows, extensions and facebook ads
      startItems.add(pix);
      startItems.add(tutorials);
      startItems.add(demoPhotos);
      startItems.add(extensions);
      startItems.add(facebookAds);
    } else if (editor.getDocumentCount() == 2) {
      // there are 2 docs, prioritize extensions, facebook ads and tutorials
      startItems.add(extensions);
      startItems.add(facebookAds);
      startItems.add(tutorials);
      // pix and demo photos below
      startItems.add(pix);
      startItems.add(demoPhotos);
    } else {
      // there are more than 2 docs, prioritize extensions, facebook ads and tutorials; pix and demo photos are shuffled with the rest
      startItems.add(extensions);
      startItems.add(facebookAds);
      startItems.add(tutorials);
      shuffledItems.add(pix);
      shuffledItems.add(demoPhotos);
    }

    // These three always go to the shuffled tail, so with more than two documents five groups are
    // shuffled, and otherwise three.
    shuffledItems.add(appPromotion);
    shuffledItems.add(iapPromotion);
    shuffledItems.add(rating);

    // shuffle the remaining items
    Collections.shuffle(shuffledItems);

    // The shuffle runs again on every rebuild, so the tail order can change after each pause or
    // refresh.
    List<GalleryItemFactory.ItemsListener> sortedItems = new ArrayList<>();
    sortedItems.addAll(startItems);
    sortedItems.addAll(shuffledItems);

    // The capacity is only a starting size; a listener may add several rows, and tutorials alone
    // adds two.
    List<GridItem> items = new ArrayList<>(sortedItems.size() + 1);
    for (GalleryItemFactory.ItemsListener itemsListener : sortedItems) {
      itemsListener.addItems(items);
    }
    // A spacer always closes the block, after every group.
    photoSource.addSpacer(items);

    allItems = items;
  }
  private void addTutorialGrid(List<GridItem> items) {
    // One cell per TutorialVideo constant, in declaration order; three with the current enum.
    int numTutorials = TutorialVideo.values().length;

    if (tutorialGrid == null) {
      tutorialsHeader = new HeaderItem(getResources().getString(R.string.tutorials), false);
      tutorialsHeader.setPadding(photoSource.getPadding());

      ContentGridView gridView = editor.getGridView();

      // The editor computes the column count from the large item size and the number of tutorials.
      int tutorialColumns = columnsFor(editor.getLargeItemSize(), numTutorials);
      tutorialGrid = new RowItem(tutorialColumns);
      tutorialGrid.setSpacing(editor.getSmallSpacing());
      tutorialGrid.setPadding(editor.getSmallSpacing());
      // This value is the computed cell size for the current grid width; the row height adds a
      // fixed 48dp to it. A laid-out width is required, which holds because buildItems runs only
      // from destroy after the zero-width check.
      int spacing = RowItem.computeCellSize(gridView.getContext(), gridView.getWidth(), tutorialColumns, editor.getLargeSpacing());
      tutorialGrid.setHeight((int) DensityUtils.dpToPx(gridView.getContext(), 48) + spacing);

      for (int j = 0; j < numTutorials; j++) {
        // Declared final so the click listener can capture this constant.
        final TutorialVideo tutorial = TutorialVideo.values()[j];
        RowItem.LabeledImageCell videoItem = new RowItem.LabeledImageCell(tutorial.getThumbResId(), getResources().getString(tutorial.getTitleResId()));

        tutorialGrid.setItem(j, videoItem);
        videoItem.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Each click logs a galleryItemClicked event tagged with the enum constant's name, for
            // example tutorial_MAKEUP.
            AnalyticsProvider.getAnalytics().logEvent("galleryItemClicked", new String[]{"tutorial_" + tutorial.name()});

            // On Lollipop and later the tutorial is opened after a short delay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              editor.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  openTutorial(tutorial);
                }
              },150);
            }
            else {
              openTutorial(tutorial);
            }
          }
        });
      }
    }

    // The header and row are appended on every call, including when they come from the cache.
    items.add(tutorialsHeader);
    items.add(tutorialGrid);
  }

  private void openTutorial(TutorialVideo tutorial) {
    getMainActivity().openVideo(tutorial.getVideoUrl());
  }

  @Override
  public void refresh() {
    // Clears every cached row so the next fill rebuilds them all, and resets the factory;
    // selectedFolders is kept, so camera rows are rebuilt from the last loaded folders.
    cameraItems = null;
    allItems = null;
    tutorialsHeader = null;
    tutorialGrid = null;
    noDocsTip = null;
    photoSource.reset();
  }

  @Override
  public void onImagesLoaded(List<GalleryImageLoader.Item> items) {
    // List.equals compares the size and then each element with equals, so a reload that returns
    // the same folders leaves the grid untouched.
    if (selectedFolders.equals(items)) {
      return;
    }
    selectedFolders.clear();
    selectedFolders.addAll(items);
    cameraItems = null;
    editor.refreshGrid();
  }

  @Override
  public int getPosition() {
    // Returns a drawable resource id, not an index.
    return R.drawable.photosuite_placeholder_doclist_icon;
  }

  private Activity getActivity() {
    return editor.getActivity();
  }

  private MainActivity getMainActivity() { return editor.getMainActivity(); }

  private Context getContext() {
    return editor.getContext();
  }

  private Resources getResources() {
    return editor.getResources();
  }

  /**
   * Delegates to the editor; the only caller passes the tutorial count as numRows.
   */
  private int columnsFor(int imageSide, int numRows) {
    return editor.computeColumns(imageSide, numRows);
  }

  /**
   * Each constant bundles a thumbnail, a title resource and the video address passed to openVideo.
   */
  private enum TutorialVideo {
    BASIC_PORTRAIT (R.drawable.tutorial_basic_portrait_thumb, R.string.tutorial_basic_portrait, "https://www.youtube.com/watch?v=bBcJd5v81Pg"),
    MAKEUP (R.drawable.tutorial_makeup_thumb, R.string.tutorial_makeup, "https://www.youtube.com/watch?v=Q0gwozog1qk"),
    RESHAPE (R.drawable.tutorial_reshape_thumb, R.string.tutorial_reshape, "https://www.youtube.com/watch?v=o0RuLR6nOo0"),;

    private int thumbResId;
    private int titleResId;
    private String videoUrl;

    TutorialVideo(int thumbResId, int titleResId, String videoUrl) {
      this.thumbResId = thumbResId;
      this.titleResId = titleResId;
      this.videoUrl = videoUrl;
    }

    public int getThumbResId() { return thumbResId; }
    public int getTitleResId() { return titleResId; }
    public String getVideoUrl() { return videoUrl; }
  }
}
