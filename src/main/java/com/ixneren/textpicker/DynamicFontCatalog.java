/*
 * Parses the bundled webfonts JSON into one shared catalog of font families, and restores the
 * typefaces of fonts the user downloaded earlier. getInstance builds the catalog on first use
 * through readFromResourceFile and fromJson. It falls back to an empty catalog when reading or
 * parsing fails, then calls init to index the families by name.
 * installPreviouslyInstalledDynamicFonts relies on that index. For each name saved in
 * FontPickerPrefs, it picks a weight per style modifier, loads the typeface through GoogleFonts
 * and registers the set with FontManager.
 */
package com.ixneren.textpicker;

import android.content.Context;
import android.graphics.Typeface;

import com.google.gson.Gson;
import com.ixneren.common.Stopwatch;
import com.ixneren.common.Files;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.textrendering.FontManager;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.GoogleFonts;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Catalog of dynamic font families, read from the bundled webfonts resource.
 */
public class DynamicFontCatalog implements Proguard.Keep {

    private static final String TAG = DynamicFontCatalog.class.getSimpleName();
    /**
     * Built once by getInstance and kept for the life of the process; both public entry points go
     * through it.
     */
    private static DynamicFontCatalog instance;
    /**
     * Gson fills this from the JSON key of the same name; the initializer leaves an empty list
     * when that key is absent, because Gson uses the no-argument constructor below.
     */
    private List<DynamicFontFamily> items = new LinkedList<>();
    /**
     * Derived from items by init; stays null until init runs, so every lookup must go through
     * getInstance.
     */
    private Map<String, DynamicFontFamily> dynamicFontFamilyMapByFontName;

    DynamicFontCatalog() {
    }

    public static DynamicFontCatalog getInstance(Context context) {
        if (instance == null) {
            try {
                instance = readFromResourceFile(context);
            } catch (IOException e) {
                // Failure is logged and reported rather than thrown, so callers always get a
                // usable, possibly empty, catalog.
                AppLog.error(TAG, "Can't read dynamic fonts, will have an empty list", e);
                ErrorReporter.getInstance().reportException(e);
                instance = new DynamicFontCatalog();
            }
            // Gson does not call init, so the name index is built here for both the parsed and the
            // fallback catalog.
            instance.init();
        }
        return instance;
    }

    /**
     * Loads the typefaces of previously installed dynamic fonts and registers them with the font manager.
     */
    public static void installPreviouslyInstalledDynamicFonts(Context context) {
        DynamicFontCatalog dynamicFontCatalog = getInstance(context);
        FontPickerPrefs fontPickerPrefs = FontPickerPrefs.getInstance(context);
        // Names saved from earlier sessions; a name that is no longer in the bundled catalog
        // reaches the else branch and is reported instead of loaded.
        Set<String> downloadedFontNames = fontPickerPrefs.getDownloadedFontNames();
        for (String previouslyDownloadedFont : downloadedFontNames) {
            DynamicFontFamily dynamicFontFamily = dynamicFontCatalog.getDynamicFontFamilyByName(previouslyDownloadedFont);


            if (dynamicFontFamily != null) {
                List<FontModifier> availableFontModifier = DynamicFontPickerActivity.getAvailableModifiers(dynamicFontFamily);

                // Sized for the four style modifiers handled in the switch below.
                Map<FontModifier, Typeface> typefaceMap = new HashMap<>(4);
                for (FontModifier fontModifier : availableFontModifier) {
                    boolean bold;
                    boolean italic;
                    int weight;
                    // Turns each modifier into bold and italic flags; REGULAR gives (false, false)
                    // and BOLD_ITALIC gives (true, true).
                    switch (fontModifier) {
                        case REGULAR:
                            bold = false;
                            italic = false;
                            break;
                        case BOLD:
                            bold = true;
                            italic = false;
                            break;
                        case ITALIC:
                            bold = false;
                            italic = true;
                            break;
                        case BOLD_ITALIC:
                            bold = true;
                            italic = true;
                            break;
                        default:
                            AppLog.assertFail(fontModifier + " unexpected now!");
                            bold = false;
                            italic = false;
                            break;
                    }

                    // The family picks the concrete weight. For example, bold over variants
                    // containing "700" gives 700, and a style the family lacks falls back to 400.
                    weight = dynamicFontFamily.getMatchingWeight(bold, italic);
                    Typeface typeface = GoogleFonts.getInstance().loadTypeface(context, previouslyDownloadedFont, weight, italic);
                    typefaceMap.put(fontModifier, typeface);
                }

                // All loaded styles are registered together under the family name.
                FontManager.getInstance().addTypefaces(previouslyDownloadedFont, typefaceMap);
            } else {
                ErrorReporter.getInstance().reportException(new IllegalStateException(previouslyDownloadedFont + " is previously installed but not in the catalog"));
            }
        }
    }

    private void init() {
        // With duplicate family names, the later entry in items replaces the earlier one.
        dynamicFontFamilyMapByFontName = new HashMap<>(items.size());
        for (DynamicFontFamily dynamicFontFamily : items) {
            dynamicFontFamilyMapByFontName.put(dynamicFontFamily.getFamilyName(), dynamicFontFamily);
        }
    }

    private static DynamicFontCatalog readFromResourceFile(Context context) throws IOException {
        InputStream is = context.getResources().openRawResource(R.raw.webfonts);
        byte[] readingBuffer = new byte[1024];
        try {
            // The whole resource is read into one string, using a 1024-byte working buffer, before
            // parsing.
            String s = Files.readAsString(is, readingBuffer);
            return fromJson(s);
        } finally {
            // A failure to close is only logged, so the parsed result, or the original read error,
            // still reaches the caller.
            try {
                is.close();
            } catch (IOException e) {
                AppLog.warning(TAG, "Couldn't close input stream");
            }
        }
    }

    public List<DynamicFontFamily> getAllDynamicFonts() {
        // Read-only view over the live list; callers cannot add or remove families.
        return Collections.unmodifiableList(items);
    }

    private DynamicFontFamily getDynamicFontFamilyByName(String previouslyDownloadedFont) {
        // Returns null for names not in the catalog, which installPreviouslyInstalledDynamicFonts
        // handles.
        return dynamicFontFamilyMapByFontName.get(previouslyDownloadedFont);
    }

    private static DynamicFontCatalog fromJson(String s) throws IOException {
        try {
            Gson gson = new Gson();
            Stopwatch timer = Stopwatch.start("loadCatalog");
            // Gson maps the JSON onto the fields of this class and of DynamicFontFamily.
            DynamicFontCatalog catalog = gson.fromJson(s, DynamicFontCatalog.class);
            AppLog.debug(TAG, timer.stop().toString());
            return catalog;
        } catch (Throwable e) {
            // Any failure, including runtime JSON syntax errors, is wrapped in IOException so
            // getInstance's fallback handles it.
            throw new IOException(e);
        }
    }
}
