/*
 * Keeps one shared registry that maps font names to sets of Android Typefaces, keyed by
 * FontModifier. The constructor registers the four platform typefaces first, under lowercase
 * display names. After that, loadFonts records .ttf files from a directory by name and path, and
 * addTypefaces stores typeface maps that are already built. getTypeface resolves a name by
 * checking built-ins, then stored maps, then font files, and falls back to the default set; it
 * then picks a style, falling back to regular. The name list keeps the built-ins at the front, and
 * each later addition is inserted right after them.
 */
package com.ixneren.common.android.textrendering;

import android.graphics.Typeface;

import com.ixneren.common.Files;
import com.ixneren.common.Stopwatch;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FontManager {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static FontManager instance;
    private static final String TAG = FontManager.class.getSimpleName();
    /**
     * Fixed locale for lowercasing, so display names and the ttf suffix test don't depend on the
     * device locale.
     */
    private static final Locale LOCALE = Locale.ENGLISH;

    private enum BuiltInFont {
        DEFAULT,

        MONOSPACE,

        SANS_SERIF,

        SERIF,
    }

    /**
     * Style sets for the four built-in names, filled once in the static block; only the default
     * set has a BOLD entry, and the other three hold REGULAR alone.
     */
    private static Map<FontModifier, Typeface> defaultTypefaces = new HashMap<FontModifier, Typeface>(2);
    private static Map<FontModifier, Typeface> monospaceTypefaces = new HashMap<FontModifier, Typeface>(1);
    private static Map<FontModifier, Typeface> serifTypefaces = new HashMap<FontModifier, Typeface>(1);
    private static Map<FontModifier, Typeface> sansSerifTypefaces = new HashMap<FontModifier, Typeface>(1);

    /**
     * Maps a display name to its built-in enum. Its size, four after construction, is the index at
     * which added fonts are inserted into fontNames.
     */
    private Map<String, BuiltInFont> builtInNames = new HashMap<String, BuiltInFont>();
	/**
	 * Names in the order callers see them: built-ins first in enum order, then added fonts with
	 * the most recent first.
	 */
	private List<String> fontNames;
    /**
     * Font name to .ttf path, filled by loadFonts; the Typeface is created from the path at lookup
     * time, not here.
     */
    private Map<String, String> fontPaths;
	/**
	 * Style maps handed in through addTypefaces; getTypefaces checks these before font file paths.
	 */
	private Map<String, Map<FontModifier, Typeface>> typefaceCache;

    static {
        defaultTypefaces.put(FontModifier.REGULAR, Typeface.DEFAULT);
        defaultTypefaces.put(FontModifier.BOLD, Typeface.DEFAULT_BOLD);

        monospaceTypefaces.put(FontModifier.REGULAR, Typeface.MONOSPACE);

        serifTypefaces.put(FontModifier.REGULAR, Typeface.SERIF);

        sansSerifTypefaces.put(FontModifier.REGULAR, Typeface.SANS_SERIF);
    }

	public static FontManager getInstance() {
		if (instance == null) {
			instance = new FontManager();
		}

		return instance;
	}
	
	/**
	 * Built-ins must be registered before any font is added, because added fonts are inserted at
	 * builtInNames.size().
	 */
	private FontManager() {
        fontPaths = new HashMap<String, String>();
        typefaceCache = new HashMap<String, Map<FontModifier, Typeface>>();
		fontNames = new ArrayList<String>();

        registerBuiltInFonts();
	}

    /**
     * Lists the directory and records each .ttf entry. When list() returns null for a missing or
     * unreadable directory, that is only logged. Calling again with another directory adds to the
     * same maps and list.
     */
    public void loadFonts(String fontDir) {
        AppLog.d(TAG, "Loading fonts from dir: " + fontDir);
        Stopwatch perfTimer = Stopwatch.start("loading fonts");

        File fontsDirFile = new File(fontDir);
        String[] fontFiles = fontsDirFile.list();
        if (fontFiles == null) {
            AppLog.d(TAG, "Fonts dir does not exist: " + fontDir);
        } else {
            addFontFiles(fontFiles, fontDir, fontPaths);
            AppLog.d(TAG, perfTimer.stop().toString());
        }
    }

	/**
	 * Returns the list held by the manager itself, so later loads and additions show up in it.
	 */
	public synchronized List<String> getFontNames() {
		return fontNames;
	}

    /**
     * Resolves a name in this order: built-in display names, maps from addTypefaces, font file
     * paths, the literal "default bold", and finally the default set with a warning.
     */
    private synchronized Map<FontModifier, Typeface> getTypefaces(String fontName) {
        Map<FontModifier, Typeface> typefaces = null;

        BuiltInFont builtInFont = builtInNames.get(fontName);
        if (builtInFont != null) {
            switch (builtInFont) {
                // default shares the DEFAULT branch, so an enum value without its own case gets
                // the default set.
                default:
                case DEFAULT:
                    typefaces = defaultTypefaces;
                    break;
                case MONOSPACE:
                    typefaces = monospaceTypefaces;
                    break;
                case SERIF:
                    typefaces = serifTypefaces;
                    break;
                case SANS_SERIF:
                    typefaces = sansSerifTypefaces;
                    break;
            }

        } else {

            typefaces = typefaceCache.get(fontName);
            if (typefaces != null) {
                AppLog.d(TAG, fontName + " found in cached typefaces");
            } else {
                // A file-backed font gets a fresh map holding only REGULAR on each call; the map
                // is returned but not put into typefaceCache.
                String fontPath = fontPaths.get(fontName);
                if (fontPath != null) {
                    try {
                        typefaces = new HashMap<FontModifier, Typeface>(1);
                        typefaces.put(FontModifier.REGULAR, Typeface.createFromFile(fontPath));
                    } catch (Throwable t) {
                        ErrorReporter.getInstance().report("Failed font path: " + fontPath);
                        ErrorReporter.getInstance().report(t);
                        typefaces = defaultTypefaces;
                    }
                } else {
                    // "default bold" is not a built-in display name. It yields a map whose REGULAR
                    // entry is the bold default, so getTypeface("default bold", ITALIC) returns
                    // Typeface.DEFAULT_BOLD.
                    if ("default bold".equals(fontName)) {
                        typefaces = new HashMap<FontModifier, Typeface>(1);
                        typefaces.put(FontModifier.REGULAR, Typeface.DEFAULT_BOLD);
                    } else {
                        AppLog.warn(TAG, "Could not find font by name: " + fontName + " returning default");
                        typefaces = defaultTypefaces;
                    }
                }
            }
        }

        return typefaces;
    }
	
	/**
	 * Tries an exact style match first; BOLD_ITALIC then tries BOLD, then ITALIC; any style still
	 * missing falls back to REGULAR. For example, ("default", BOLD_ITALIC) finds no entry, so BOLD
	 * gives Typeface.DEFAULT_BOLD, while ("serif", BOLD) returns Typeface.SERIF. The result is
	 * null if the set has no REGULAR entry.
	 */
	public synchronized Typeface getTypeface(String fontName, FontModifier fontModifier) {
		Typeface typeface = null;
		
		Map<FontModifier, Typeface> typefaces = getTypefaces(fontName);
		if (typefaces != null) {
			typeface = typefaces.get(fontModifier);

			if (typeface == null && fontModifier == FontModifier.BOLD_ITALIC) {
                // Try bold, then italic
                typeface = typefaces.get(FontModifier.BOLD);

                if (typeface == null) {
                    typeface = typefaces.get(FontModifier.ITALIC);
                }
            }

            if (typeface == null) {
                // try to get regular font even if don't have a font for the requested style
                typeface = typefaces.get(FontModifier.REGULAR);
            }
		}
		
		return typeface;
	}

	/**
	 * Checks the exact style only, without getTypeface's fallbacks, so ("default", BOLD_ITALIC) is
	 * false even though getTypeface returns a bold face. An unknown name resolves to the default
	 * set and is answered for that set.
	 */
	public synchronized boolean hasTypeface(String fontName, FontModifier fontModifier) {

		Map<FontModifier, Typeface> typefaces = getTypefaces(fontName);
		boolean hasTypeface;

		if (typefaces == null) {
			AppLog.error(TAG, "Asked about modifiers for a non registered font: " + fontName);
			hasTypeface = false;
		} else {
			hasTypeface = typefaces.containsKey(fontModifier);
		}

		return hasTypeface;
	}

    /**
     * Returns "default", the display name of BuiltInFont.DEFAULT.
     */
    public String getDefaultFontName() {
        return toDisplayName(BuiltInFont.DEFAULT);
    }

    /**
     * Inserts the name just after the built-ins and stores the map, which getTypefaces then finds
     * before any file path with the same name.
     */
    public synchronized void addTypefaces(String fontName, Map<FontModifier, Typeface> typefaces){
        fontNames.add(builtInNames.size(), fontName);
        typefaceCache.put(fontName, typefaces);
    }

    /**
     * Each file ending in ttf, in any case, becomes a display name: '-' turns into spaces and
     * ".ttf" is dropped. For example, "Open-Sans.ttf" becomes "Open Sans", with its path from
     * Files.join(fontDir, file). A name already in fontPaths gets its path replaced but is not
     * listed twice.
     */
    private synchronized void addFontFiles(String[] fontFiles, String fontDir, Map<String, String> fontPaths) {
        for (String fontFile : fontFiles) {
            if (fontFile.toLowerCase(LOCALE).endsWith("ttf")) {
                String fontName = fontFile.replace('-', ' ').replace(".ttf", "");
                String fontPath = fontDir != null ? Files.join(fontDir, fontFile) : fontFile;
                if (fontPaths.put(fontName, fontPath) == null) {
                    fontNames.add(builtInNames.size(), fontName);
                }
            }
        }
    }

    /**
     * Appends the four display names in enum order, so fontNames starts with default, monospace,
     * sans serif, serif.
     */
    private synchronized void registerBuiltInFonts() {
       for (BuiltInFont builtInFont : BuiltInFont.values()) {
           String displayName = toDisplayName(builtInFont);
           builtInNames.put(displayName, builtInFont);
           fontNames.add(displayName);
       }
    }

    /**
     * Lowercases the enum name and turns underscores into spaces, e.g. SANS_SERIF becomes "sans
     * serif".
     */
    private static String toDisplayName(BuiltInFont builtInFont) {
        return builtInFont.name().toLowerCase(LOCALE).replace('_', ' ');
    }

}
