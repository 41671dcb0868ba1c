/*
 * Holds the picker's persisted settings, the set of downloaded font names and the last chosen
 * subset, in one in-memory instance loaded once from Prefs. Setters only change memory. save
 * writes both values and commits, and saveInBackground does the same on a new thread.
 */
package com.ixneren.textpicker;

import android.content.Context;

import com.ixneren.common.android.prefs.Prefs;
import com.ixneren.common.android.prefs.PrefsFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Shared preferences for font picker
 */
public class FontPickerPrefs {
  private static FontPickerPrefs instance;
  private static final String DOWNLOADED_FONT_NAMES_KEY = "com.ixneren.textpicker.dfn";
  private static final String LAST_SUBSET = "com.ixneren.textpicker.lss";

  private Set<String> downloadedFontNames;
  private String lastSubset;

  private FontPickerPrefs(Context context) {
    Prefs prefs = PrefsFactory.get(context);
    downloadedFontNames = prefs.getStringSet(DOWNLOADED_FONT_NAMES_KEY, new HashSet<String>());
    lastSubset = prefs.getString(LAST_SUBSET, null);
  }

  /**
   * Built with the application context, so the shared instance does not hold on to an activity.
   */
  public static synchronized FontPickerPrefs getInstance(Context context) {
    if (instance == null) {
      instance = new FontPickerPrefs(context.getApplicationContext());
    }
    return instance;
  }

  public void saveInBackground(Context context) {
    final Context appContext = context.getApplicationContext();
    new Thread() {
      @Override
      public void run() {
        save(appContext);
      }
    }.start();
  }

  /**
   * Synchronized with addDownloadedFontName, so a write never overlaps adding a name, and
   * concurrent background saves run one after another.
   */
  public synchronized void save(Context context) {
    Prefs prefs = PrefsFactory.get(context);
    prefs.putStringSet(DOWNLOADED_FONT_NAMES_KEY, downloadedFontNames);
    prefs.putString(LAST_SUBSET, lastSubset);
    prefs.commit();
  }

  /**
   * Returns the live set, not a copy.
   */
  Set<String> getDownloadedFontNames() {
    return downloadedFontNames;
  }

  String getLastSubset() {
    return lastSubset;
  }

  void setLastSubset(String lastSubset) {
    this.lastSubset = lastSubset;
  }

  public synchronized void addDownloadedFontName(String fontFamilyName) {
    downloadedFontNames.add(fontFamilyName);
  }
}
