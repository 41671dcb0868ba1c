/*
 * Lets the user browse downloadable font families, filter them by language subset and by name, and
 * download one with a tap. onCreate loads the catalog minus the families FontManager already has.
 * applyFilter then rebuilds filteredFamilies whenever the spinner or the text changes, and
 * FontListAdapter shows each entry with a sample image fetched by URL. A tap starts a chain of
 * font requests driven by TypefaceCallback, one per available style, sharing the typefaces,
 * modifiers and modifierIndex fields. When the last style arrives, the family is registered with
 * FontManager, recorded in FontPickerPrefs and returned to the caller as the activity result.
 */
package com.ixneren.textpicker;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.image.ImageDownloader;
import com.ixneren.common.android.textrendering.FontManager;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.GoogleFonts;
import com.ixneren.common.Files;
import com.ixneren.resources.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamicFontPickerActivity extends android.support.v7.app.AppCompatActivity implements TextWatcher, TextView.OnEditorActionListener {
  private static final String TAG = DynamicFontPickerActivity.class.getSimpleName();

  /**
   * Null means all subsets; it also picks which folder of sample images is used.
   */
  private DynamicFontFamily.Subset selectedSubset;
  private List<DynamicFontFamily> allFamilies;
  /**
   * What the list shows: always a subset of allFamilies in the same order, replaced wholesale by
   * applyFilter.
   */
  private List<DynamicFontFamily> filteredFamilies;
  private ImageDownloader imageLoader;
  private Matrix thumbnailMatrix;
  private FontListAdapter fontAdapter;

  private View progressBarLayout;
  private RecyclerView fontList;
  private Spinner subsetSpinner;
  private EditText filterEditText;
  private View clearFilterButton;

  /**
   * Download state for the current tap. typefaces collects results keyed by style, modifiers lists
   * the styles to fetch in order, and modifierIndex points at the one being requested.
   */
  private Map<FontModifier, Typeface> typefaces;
  private List<FontModifier> modifiers;
  private int modifierIndex;
  private TypefaceCallback typefaceCallback;
  private FontPickerPrefs fontPrefs;

  /**
   * Builds the Intent that starts this picker; the chosen family name comes back in the "esfn"
   * extra of the result.
   */
  public static class IntentBuilder {
    private Intent intent;

    public IntentBuilder(Context context) {
      intent = new Intent(context, DynamicFontPickerActivity.class);
    }

    public Intent build() {
      return intent;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    fontPrefs = FontPickerPrefs.getInstance(this);

    // scale the font sample images to fit the list row
    float timageSize = DensityUtils.dpToPx(this, 48f);
    thumbnailMatrix = new Matrix();
    // Maps a 96-unit sample to 70% of the 48dp row height and shifts it down 15%, leaving 15%
    // above and below; at 2x density the row is 96px, giving scale 0.7 and a 14.4px offset.
    float thumbnailScale = timageSize / 96f * 0.7f;
    thumbnailMatrix.postScale(thumbnailScale, thumbnailScale, 0, 0);
    thumbnailMatrix.postTranslate(0, timageSize * 0.15f);
    imageLoader = new ImageDownloader(this, "fontpicker_samples", 50);

    setContentView(R.layout.fontpicker_dynamic_fonts_list_view);
    progressBarLayout = findViewById(R.id.progress_bar_layout);

    fontList = (RecyclerView) findViewById(R.id.palette_font_list);
    LinearLayoutManager llm = new LinearLayoutManager(this);
    fontList.setLayoutManager(llm);
    DividerItemDecoration itemDecoration = new DividerItemDecoration(this, llm.getOrientation());
    fontList.addItemDecoration(itemDecoration);

    // filter out fonts we already have
    FontManager fontManager = FontManager.getInstance();
    DynamicFontCatalog catalog = DynamicFontCatalog.getInstance(this);
    // A mutable copy, so installed families can be removed without touching the catalog's list; a
    // family counts as installed only on an exact name match.
    allFamilies = new ArrayList<DynamicFontFamily>(catalog.getAllDynamicFonts());
    for (Iterator<DynamicFontFamily> iterator = allFamilies.iterator(); iterator.hasNext(); ) {
      DynamicFontFamily dynamicFontFamily = iterator.next();
      if (fontManager.getFontNames().contains(dynamicFontFamily.getFamilyName())) {
        iterator.remove();
      }
    }

    // filtered list will be replaced as user types
    filteredFamilies = Collections.unmodifiableList(allFamilies);

    fontAdapter = new FontListAdapter();
    fontList.setAdapter(fontAdapter);


    subsetSpinner = (Spinner) findViewById(R.id.font_filter_subset);
    ArrayAdapter<String> subsetAdapter = new ArrayAdapter<String>(this, R.layout.fontpicker_filter_language_spinner_item);
    subsetAdapter.add(getResources().getString(R.string.font_filter_subset_value_all));
    // Spinner position 0 is "all" and position k is the k-th subset, so these titles must come in
    // the same order as Subset.values() for onItemSelected to pick the right subset.
    for (int subsetTitleResId : DynamicFontFamily.Subset.getAllDisplayResIds()) {
      subsetAdapter.add(getResources().getString(subsetTitleResId));
    }
    String lastSubset = fontPrefs.getLastSubset();
    if (lastSubset != null) {
      // valueOf throws IllegalArgumentException if the saved name matches no Subset constant.
      selectedSubset = DynamicFontFamily.Subset.valueOf(lastSubset);
    }
    // Shifted by one for the leading "all" entry, e.g. a saved subset with ordinal 2 selects
    // position 3.
    final int subsetIndex = selectedSubset != null ? (selectedSubset.ordinal() + 1) : 0;

    subsetSpinner.setAdapter(subsetAdapter);
    subsetSpinner.setSelection(subsetIndex);
    subsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        DynamicFontFamily.Subset newSelection = null;
        if (position > 0) {
          newSelection = DynamicFontFamily.Subset.values()[position - 1];
          AnalyticsProvider.getAnalytics().logEvent("fontsFilteredByLanguage", new String[]{newSelection.getStableId()});
        }

        // Stored and saved on a background thread at once, so the next launch opens with this
        // subset.
        selectedSubset = newSelection;
        fontPrefs.setLastSubset(selectedSubset != null ? selectedSubset.name() : null);
        fontPrefs.saveInBackground(DynamicFontPickerActivity.this);

        applyFilter();
        fontAdapter.notifyDataSetChanged();
      }
    });

    clearFilterButton = findViewById(R.id.font_filter_text_clear);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    clearFilterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearFilterText();
      }
    });

    filterEditText = (EditText) findViewById(R.id.font_filter_text);
    // Runs before the text watcher is added, so this first clear triggers no filter pass; later
    // clears through the button do, via afterTextChanged.
    clearFilterText();
    filterEditText.setOnEditorActionListener(this);
    filterEditText.addTextChangedListener(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Any configuration change delivered to the activity ends the picker without setting a result.
    finish();
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
  }

  @Override
  public void afterTextChanged(Editable editable) {
    String query = filterEditText.getText().toString().trim();
    // The clear button is visible only while the trimmed query is non-empty.
    clearFilterButton.setVisibility((query.length() == 0) ? View.INVISIBLE : View.VISIBLE);
    applyFilter();
    fontAdapter.notifyDataSetChanged();
  }

  private void clearFilterText() {
    filterEditText.setText("");
    clearFilterButton.setVisibility(View.INVISIBLE);
  }

  /**
   * Rebuilds the list from allFamilies. A family stays if it supports the selected subset (or none
   * is selected) and, when the trimmed query is non-empty, its name matches. Callers must notify
   * the adapter afterwards.
   */
  private void applyFilter() {
    String query = filterEditText.getText().toString().trim();
    filteredFamilies = new ArrayList<DynamicFontFamily>(allFamilies.size());
    for (DynamicFontFamily family : allFamilies) {
      if (selectedSubset != null) {
        List<DynamicFontFamily.Subset> subsets = Arrays.asList(family.getSubsets());
        if (!subsets.contains(selectedSubset)) {
          continue;
        }
      }

      if (query.length() != 0 && !matchesFilter(family, query)) {
        continue;
      }

      filteredFamilies.add(family);
    }
  }

  /**
   * Case-insensitive match at the start of the name or at the start of any later word: "sans"
   * matches "Open Sans" through " sans", but "pen" does not.
   */
  private boolean matchesFilter(DynamicFontFamily family, String query) {
    query = query.toLowerCase();
    return family.getFamilyName().toLowerCase().startsWith(query) || family.getFamilyName().toLowerCase().contains(" " + query);
  }

  private void hideKeyboard(Context context) {
    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
  }

  @Override
  public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
    // Search, Done or an Enter key-down only hide the keyboard and consume the event; other
    // actions return false and get default handling.
    boolean handled = false;
    if (action == EditorInfo.IME_ACTION_SEARCH ||
        action == EditorInfo.IME_ACTION_DONE ||
        event != null &&
            event.getAction() == KeyEvent.ACTION_DOWN &&
            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
      hideKeyboard(this);
      handled = true;
    }
    return handled;
  }

  /**
   * Posted to the UI thread so it can be called from the font callbacks, whatever thread they run
   * on.
   */
  private void showProgress() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressBarLayout.setVisibility(View.VISIBLE);
      }
    });
  }

  private void hideProgress() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressBarLayout.setVisibility(View.GONE);
      }
    });
  }

  private class FontListAdapter extends RecyclerView.Adapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View fontView = getLayoutInflater().inflate(R.layout.fontpicker_dynamic_fonts_list_item, parent, false);
      return new FontViewHolder(fontView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rcHolder, int position) {
      final FontViewHolder holder = (FontViewHolder) rcHolder;
      // The spinner stays until the sample loads or fails.
      holder.progressBar.setVisibility(View.VISIBLE);

      final DynamicFontFamily family = filteredFamilies.get(position);
      final String familyName = family.getFamilyName();

      // Samples are stored per subset; with no subset selected, the Latin samples are used.
      String subset = (selectedSubset != null) ? selectedSubset.getStableId() : DynamicFontFamily.Subset.LATIN.getStableId();

      // Spaces become underscores, e.g. "Open Sans" becomes "Open_Sans.png" under the subset's
      // folder.
      String fileName = subset + "/" + familyName.replace(' ', '_') + ".png";
      final String url = Files.join("http://cdn.example/sample_fonts/", new String[]{fileName});

      imageLoader.loadImageWithCallback(url, holder.previewImage, new ImageDownloader.LoadCallback() {
        @Override
        public void onLoaded() {
          holder.progressBar.setVisibility(View.GONE);
          // Reapplied once the image is set, so the loaded sample gets the row scaling.
          holder.previewImage.setImageMatrix(thumbnailMatrix);
        }

        @Override
        public void onError(ImageDownloader.LoadCallback.ErrorType errorType) {
          AppLog.warn(TAG, "Couldn't load [" + url + "] due to " + errorType);
          holder.progressBar.setVisibility(View.GONE);
        }
      });

      holder.previewImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Each tap starts a fresh download: the shared state is reset, and the first request is
          // for the plain weight, which matches REGULAR at index 0 of modifiers.
          int startWeight = family.getMatchingWeight(false, false);

          modifierIndex = 0;
          typefaces = new HashMap<FontModifier, Typeface>(4);
          modifiers = getAvailableModifiers(family);
          AnalyticsProvider.getAnalytics().logEvent("fontDownloadRequested", new String[]{familyName});
          typefaceCallback = new TypefaceCallback(family);
          GoogleFonts.getInstance().requestFont(DynamicFontPickerActivity.this, familyName, startWeight, false, typefaceCallback);
          showProgress();
        }
      });
    }

    @Override
    public int getItemCount() {
      return filteredFamilies.size();
    }
  }

  /**
   * Receives each fetched typeface. It then either requests the next style in modifiers or, after
   * the last one, installs the family and finishes the picker. It reads and advances the
   * activity's shared download fields.
   */
  class TypefaceCallback extends android.support.v4.provider.FontsContractCompat.FontRequestCallback {
    private DynamicFontFamily family;

    private TypefaceCallback(DynamicFontFamily family) {
      this.family = family;
    }

    @Override
    public void onTypefaceRetrieved(Typeface typeface) {
      AppLog.debug(TAG, "Typeface retrieved: " + typeface);
      String familyName = family.getFamilyName();
      // Stored under the style that was just requested, since modifierIndex has not yet advanced.
      typefaces.put(modifiers.get(modifierIndex), typeface);

      // variants are requested one after another until all of them have arrived
      modifierIndex++;
      // For example, modifiers [REGULAR, BOLD, ITALIC] leads to three requests; after the third,
      // modifierIndex is 3 and the family is installed.
      if (modifierIndex < modifiers.size()) {
        int weight = 400;
        boolean italic = false;
        FontModifier fontModifier = modifiers.get(modifierIndex);
        switch (fontModifier) {
          case BOLD:
            weight = family.getMatchingWeight(true, false);
            italic = false;
            break;
          case ITALIC:
            weight = family.getMatchingWeight(false, true);
            italic = true;
            break;
          case BOLD_ITALIC:
            weight = family.getMatchingWeight(true, true);
            italic = true;
            break;
          // REGULAR is only requested by the tap itself, so reaching here with it is treated as an
          // error.
          default:
            AppLog.assertFail(fontModifier + " unexpected now!");
        }
        GoogleFonts.getInstance().requestFont(DynamicFontPickerActivity.this, familyName, weight, italic, typefaceCallback);
        return;
      }

      // Registers every collected style at once, then records the name as downloaded and saves the
      // prefs off the UI thread.
      FontManager.getInstance().addTypefaces(familyName, typefaces);
      fontPrefs.addDownloadedFontName(familyName); // remember this is a downloaded font
      fontPrefs.saveInBackground(DynamicFontPickerActivity.this);

      hideProgress();
      finishWithFamily(familyName);
    }

    @Override
    public void onTypefaceRequestFailed(int errorCode) {
      // On any failed request, a message is shown and the spinner is hidden; the typefaces already
      // collected are not registered.
      AppLog.debug(TAG, "Typeface retrieve failed. Reason: " + errorCode);
      AppEnvironment.showMessage(DynamicFontPickerActivity.this, R.string.fontpicker_download_failed);
      hideProgress();
      finishActivity(0);
    }
  }

  /**
   * REGULAR always comes first, followed by BOLD, ITALIC and BOLD_ITALIC for each variant the
   * family meets; TypefaceCallback relies on this order.
   */
  static List<FontModifier> getAvailableModifiers(DynamicFontFamily family) {
    // install maximum possible
    List<FontModifier> availableModifiers = new ArrayList<FontModifier>();
    availableModifiers.add(FontModifier.REGULAR);
    if (family.meetsVariantCriteria(true, false)) {
      availableModifiers.add(FontModifier.BOLD);
    }

    if (family.meetsVariantCriteria(false, true)) {
      availableModifiers.add(FontModifier.ITALIC);
    }

    if (family.meetsVariantCriteria(true, true)) {
      availableModifiers.add(FontModifier.BOLD_ITALIC);
    }
    return availableModifiers;
  }

  private void finishWithFamily(String fontFamilyName) {
    Intent resultIntent = new Intent();
    // The key under which the caller reads the chosen family name.
    resultIntent.putExtra("esfn", fontFamilyName);
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  /**
   * The matrix is set at creation, so placeholders and reused rows are scaled before any image
   * loads.
   */
  private class FontViewHolder extends RecyclerView.ViewHolder {
    private ImageView previewImage;
    private View progressBar;

    FontViewHolder(View itemView) {
      super(itemView);
      previewImage = (ImageView) itemView.findViewById(R.id.font_image);
      previewImage.setImageMatrix(thumbnailMatrix);
      progressBar = itemView.findViewById(R.id.font_image_progress_bar);
    }
  }
}
