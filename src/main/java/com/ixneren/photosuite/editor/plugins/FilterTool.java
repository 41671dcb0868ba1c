/*
 * Lets the user pick an image filter from a horizontal icon strip, renders it on a background task
 * into a separate bitmap, and shows that bitmap over the image at a user-set opacity. A tap in the
 * list commits pending changes, then starts FilterApplyTask with the tapped index. The task
 * switches currentFilterIndex and filteredBitmap when filtering succeeds and restores the previous
 * index when it does not. onDrawBelow previews filteredBitmap through the screen matrix, and
 * onImageChanged blends it into the image bitmap at the same alpha. createToolbarView must run
 * before onStart, which dereferences filterList and alphaSlider.
 */
package com.ixneren.photosuite.editor.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.FilterFactory;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.photosuite.res.R;
import com.ixneren.photosuite.editor.gallery.FilterCatalog;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;

import java.util.ArrayList;
import java.util.List;

public class FilterTool extends EditorPlugin implements ToolSeekBar.SeekListener {
  /**
   * Runs one filter application per tap: the UI thread reserves memory, the worker thread filters
   * a copy of the image, and the UI thread installs the result.
   */
  public class FilterApplyTask extends AsyncTask<Integer, Void, ImageFilter.FilterOutput> {
    protected void onPreExecute() {
      if (isStarted()) {
        // Reserves room for two image-sized bitmaps: the mutable copy made in applyFilter and the
        // filter's output.
        bitmapStore.ensureMemory(BitmapHelper.getByteCount(getImageBitmap()) * 2);
      }
    }
    
    protected ImageFilter.FilterOutput applyFilter(Integer... params) {
      ImageFilter.FilterOutput result = null;
      int index = params[0];
      // Remembered so the index can be rolled back; the new index is set before filtering so that
      // onFilterApplied reads it.
      int previousIndex = currentFilterIndex;
      
      // Tapping the filter that is already current skips filtering and leaves result null.
      if (index != currentFilterIndex) {
        currentFilterIndex = index;
          
        ImageFilter filter = FilterFactory.create(filterItems.get(index).filterType);
        
        if (isStarted()) {
          // The filter works on a mutable copy, so the image bitmap itself is not altered here.
          Bitmap bitmap = getImageBitmap().copy(getImageBitmap().getConfig(), true);
          if (isStarted()) {
            try {
              result = filter.apply(getContext(), bitmap, null);
            }catch (FilterException e) {
              AppLog.error("ApplyFilterTask", "Error appying filter:", e);
            }
          }
        }
      }
      
      // Covers every path without output (same index, plugin stopped, FilterException): the index
      // reverts, so a failed tap leaves the previous filter current.
      if (result == null) {
        currentFilterIndex = previousIndex;
      }
      return result;
    }
    
    protected void onFilterApplied(ImageFilter.FilterOutput fo) {
      if (getHost() == null) {
        return;
      }
    
      // Counterpart of the commitChanges call made in onIconClick before the task was started; it
      // runs even when no output arrived.
      getHost().cancelPlugin();

      if (!isStarted()) {
        return;
      }
      
      if (fo != null) {
        Bitmap bitmap = fo.getBitmap();
        if (bitmap != null) {
          // Kept as an immutable copy; hasChanges is cleared when index 0 is current, as after
          // tapping the first icon.
          filteredBitmap = bitmap.copy(bitmap.getConfig(), false);
          setHasChanges(currentFilterIndex != 0);
          invalidateEditor();
        }
      }
    }
    
    @Override
    protected ImageFilter.FilterOutput doInBackground(Integer ... params) {
      return applyFilter(params);
    }
    
    @Override
    protected void onPostExecute(ImageFilter.FilterOutput fo) {
      onFilterApplied(fo);
    }
  }

  /**
   * Pairs a list icon with the filter type it applies; its position in filterItems equals the
   * icon's index in filterList.
   */
  static class FilterItem {
    public FilterItem(HorizontalIconListView.IconItem icon, FilterFactory.FilterType filterType) {
      this.icon = icon;
      this.filterType = filterType;
    }
    private HorizontalIconListView.IconItem icon;
    private FilterFactory.FilterType filterType;
  }
  
  private static List<FilterItem> filterItems = new ArrayList<FilterTool.FilterItem>();
  static {
    List<FilterFactory.FilterType> allFilters = 
        FilterCatalog.getInstance().getFilterTypes();
  
    for (FilterFactory.FilterType filterType : allFilters) {
      HorizontalIconListView.IconItem iconItem;
      if (filterType == FilterFactory.FilterType.NONE) {
        iconItem = new HorizontalIconListView.IconItem(R.drawable.ic_cancel);
        iconItem.setAlignment(HorizontalIconListView.IconAlignment.CENTER);
      } else {
        iconItem = new HorizontalIconListView.IconItem(filterType.getIconRes(), filterType.getNameRes());
      }
      filterItems.add(new FilterItem(iconItem, filterType));
    }
  }
  
  private HorizontalIconListView filterList;
  /**
   * Filtered full-size rendering of the image; it is null after onPause, which also stops
   * onImageChanged from drawing it.
   */
  private Bitmap filteredBitmap;
  private int currentFilterIndex;
  /**
   * Keeps onDrawBelow from drawing filteredBitmap until the user taps a filter after onStart.
   */
  private boolean overlayHidden = true;
  private Matrix transform = new Matrix();
  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private View secondaryView;
  private ToolSeekBar alphaSlider;
  /**
   * Overlay opacity from 0 to 255, shared by the preview paint and the final blend.
   */
  private int alpha;

  @Override
  public View createToolbarView() {
    final View view = getLayoutInflater().inflate(R.layout.plugin_filter, null);
    
    secondaryView = getLayoutInflater().inflate(R.layout.plugin_filter_secondary, null);
    alphaSlider = (ToolSeekBar) secondaryView.findViewById(R.id.filter_alpha);
    alphaSlider.setMax(255);
    alphaSlider.setProgress(alpha);
    alphaSlider.setOnSeekBarChangeListener(this);
    
    filterList = (HorizontalIconListView) view.findViewById(R.id.palette_filters);
    
    filterList.setSelectedColor(
        getContext().getResources().getColor(R.color.photosuite_editor_background_toolbar_selected));
    filterList.setSelectionMarkType(HorizontalIconListView.SelectionMarkType.RECT);
    
    // Icons are added in filterItems order so that the click index selects the matching FilterItem
    // in the task.
    List<HorizontalIconListView.IconItem> icons = new ArrayList<HorizontalIconListView.IconItem>(filterItems.size());
    for (FilterItem filterItem : filterItems) {
      icons.add(filterItem.icon);
    }
    filterList.setIcons(icons);

    filterList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
      
      @Override
      public void onIconClick(int index) {
        AnalyticsProvider.getAnalytics().logEvent("filterClick", new String[]{String.valueOf(index)});
        
        overlayHidden = false;
        filterList.setSelectedIndex(index);
        // Index 0 hides the opacity slider and any other index shows it; every tap resets the
        // opacity to fully opaque.
        if (index == 0) {
          hideSecondaryToolbar();
        } else {
          showSecondaryToolbar(secondaryView, getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_small));
        }
        alpha = 255;
        alphaSlider.setProgress(alpha);
        getHost().commitChanges();        
        new FilterApplyTask().execute(index);
      }
    });

    return view;
  }
  
  @Override
  public void onStart() {
    super.onStart();
    setTouchMode(TouchMode.BLOCK);
    currentFilterIndex = 0;
    filterList.setSelectedIndex(currentFilterIndex);
    // Starts as a mutable copy of the unfiltered image, so applying before any tap blends the
    // image onto itself.
    filteredBitmap = getImageBitmap().copy(getImageBitmap().getConfig(), true);
    alpha = 255;
    alphaSlider.setProgress(alpha);
    alphaSlider.setOnSeekBarChangeListener(this);
    overlayHidden = true;
    setUndoEnabled(true);
    
    float fullScale = getFitScale(48);    
    getHost().moveBy(getScreenWidth()/2, getScreenHeight()/2, fullScale);
    setSecondaryToolbarHeight((int) DensityUtils.dpToPx(getContext(), 36));
  }
  
  @Override
  public void onPause() {
    filteredBitmap = null;
    
    if (alphaSlider != null) {
      alphaSlider.setOnSeekBarChangeListener(null);
    }
    
    if (filterList != null) {
      filterList.setOnIconClickListener(null);
    }

    super.onPause();
  }
  
  @Override
  public boolean hasUndoState() {
    return true;
  }
  
  @Override
  public void onDrawBelow(Canvas canvas) {
    if (!overlayHidden && filteredBitmap != null) {
      // Recomputed each frame so the overlay follows the current pan and zoom of the image.
      computeImageMatrix(transform);
      paint.setAlpha(alpha);
      canvas.drawBitmap(filteredBitmap, transform, paint);
    }
  }
  
  @Override
  public void onImageChanged() {
    if (filteredBitmap != null) {
      Bitmap bitmap = getImageBitmap();
      Canvas canvas = new Canvas(bitmap);
      paint.setAlpha(alpha);
      // Drawn at the bitmap origin without scaling, in bitmap pixels rather than through the
      // screen matrix that onDrawBelow uses.
      canvas.drawBitmap(filteredBitmap, 0, 0, paint);
    }
  }
  
  @Override
  public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
    alpha = progress;
    if (fromUser) {
      // The tip shows opacity as a whole percent; for example, progress 128 gives 128 * 100 / 255
      // = 50.
      showSeekBarTip(seekBar, formatPercent(alpha * 100 / 255));
    }
    invalidateEditor();
  }

  @Override
  public void onTouchStart(ToolSeekBar seekBar) {
    showSeekBarTip(seekBar, formatPercent(alpha * 100 /255));
  }

  @Override
  public void onTouchEnd(ToolSeekBar seekBar) {
    setTip((String) null);
  }

}
