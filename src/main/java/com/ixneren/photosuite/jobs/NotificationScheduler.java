/*
 * Keeps an in-memory history of notification entries, each a type and a millisecond time, loaded
 * from shared preferences when the singleton is first requested. Entries are written as
 * "NAME|time" strings and packed into one preference value by ListSerializer. save must follow
 * addEntry for a change to persist. An empty or unreadable stored value yields a one-entry history
 * of type NON_DATE_CONTENT_PACK stamped with the load time, which callers treat as the first-run
 * marker.
 */
package com.ixneren.photosuite.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixneren.common.ListSerializer;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the history of notifications, stored in the shared preferences.
 */
public class NotificationScheduler {

  /**
   * type is null when the stored name is not registered; typeName keeps that raw name so toString
   * writes it back unchanged.
   */
  public static class Entry {
    private NotificationType type;
    private long time;
    private String typeName;

    Entry(NotificationType type, long time) {
      this.type = type;
      this.time = time;
    }

    NotificationType getType() {
      return type;
    }

    long getTime() {
      return time;
    }

    @Override
    public String toString() {
      // For example, a NEW_PHOTOSHOOT entry at time 12345 serializes as "NEW_PHOTOSHOOT|12345".
      return (type != null ? type.getName() : typeName) + "|" + time;
    }

    private Entry(String strEntry) {
      String [] parts = strEntry.split("\\|");
      AppLog.assertTrue(parts.length == 2, strEntry + " is invalid scheduler pref value");
      typeName = parts[0];
      type = NotificationType.byName(parts[0]);
      time = Long.parseLong(parts[1]);
    }
  }



  private static NotificationScheduler instance;

  private List<Entry> entries;

  private NotificationScheduler(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("notificationScheduler", 0);
    String prefVal = sharedPreferences.getString("nst", "");
    entries = parseEntries(prefVal);
  }

  /**
   * The first call picks the context and loads preferences; later calls return the same object and
   * ignore their argument.
   */
  public static NotificationScheduler getInstance(Context context) {
    if (instance == null) {
      instance = new NotificationScheduler(context.getApplicationContext());
    }
    return instance;
  }

  public void save(Context context) {
    SharedPreferences.Editor editor = context.getSharedPreferences("notificationScheduler", 0).edit();
    editor.putString("nst", serializeEntries(entries));
    editor.apply();
  }

  List<Entry> getEntries() {
    return entries;
  }

  void addEntry(NotificationType type, Long time) {
    entries.add(new Entry(type, time));
  }

  private List<Entry> defaultEntries() {
    List<Entry> result = new ArrayList<>();
    NotificationType dummyFirstNotification = NotificationType.byName("NON_DATE_CONTENT_PACK");
    result.add(new Entry(dummyFirstNotification, System.currentTimeMillis()));
    return result;
  }

  private List<Entry> parseEntries(String entriesStr) {
    List<Entry> result;
    try {
      List<String> strEntries = ListSerializer.deserialize(entriesStr);
      if (strEntries == null || strEntries.isEmpty()) {
        result = defaultEntries();
      } else {
        result = new ArrayList<>(strEntries.size());
        for (String strEntry : strEntries) {
          result.add(new Entry(strEntry));
        }
      }
    } catch (Throwable error) {
      ErrorReporter.getInstance().report(error);
      result = defaultEntries();
    }
    return result;
  }



  private String serializeEntries(List<Entry> entries) {
    List<String> result = new ArrayList<>(entries.size());
    for (Entry entry : entries) {
      result.add(entry.toString());
    }
    return ListSerializer.serialize(result);
  }
}
