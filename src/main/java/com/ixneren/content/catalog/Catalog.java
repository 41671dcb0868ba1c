/*
 * Holds the ordered list of content packs loaded from catalog JSON and answers lookups of packs
 * and items by id. fromJson builds it with Gson, which fills contentPacks by reflection, then
 * strips every pack whose id starts with debug_. The package-private add, addAll and toJson let
 * code in this package extend and reserialize the same list. Lookups scan the list in order and
 * return the first match.
 */
package com.ixneren.content.catalog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.Stopwatch;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Catalog {
  private static final String TAG = Catalog.class.getSimpleName();
  private List<ContentPack> contentPacks = new LinkedList<>();
  
  Catalog() {
    
  }

  /**
   * Read-only view over the live list, so later add calls show through it.
   */
  public List<ContentPack> getAllContentPacks() {
    return Collections.unmodifiableList(contentPacks);
  }

  public boolean contains(String contentPackId) {
    for(ContentPack contentPack : contentPacks) {
      if (contentPack.getId().equals(contentPackId)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns the ContentPack matching packId, or null if it is a bad pack id
   * 
   * @param packId
   * @return the ContentPack matching packId
   */
  public ContentPack getPackById(String packId) {
    for(ContentPack contentPack : contentPacks) {
      if (contentPack.getId().equals(packId)) {
        return contentPack;
      }
    }
    
    // Unlike contains, a miss here is reported to ErrorReporter together with the pack count.
    ErrorReporter.getInstance().log("Couldn't find [" + packId +"] in Catalog. Number of pack: " + contentPacks.size());
    return null;
  }
  
  public ContentItem getContentItemById(String itemId) {
    List<ContentItem> items;
    // Packs are searched in list order, and the first item with a matching id wins; packs without
    // an items list are skipped.
    for(ContentPack contentPack : contentPacks) {
      items = contentPack.getItems();
      
      if (items == null) {
        continue;
      }
      
      for (ContentItem item : items) {
        if (item.getId().equals(itemId)) {
          return item;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Any failure is rethrown wrapped in an IOException. This includes a null result from Gson on
   * empty input, which then fails in removeDebugPacks.
   */
  public static Catalog fromJson(String json) throws IOException {
    try {
      Gson gson = new Gson();
      Stopwatch m = Stopwatch.start("loadCatalog");
      Catalog catalog = gson.fromJson(json, Catalog.class);
      AppLog.debug(TAG, m.stop().toString());
      catalog.removeDebugPacks();
      return catalog;
    } catch (Throwable e) {
      throw new IOException(e);
    }
  }
  

  private void removeDebugPacks() {
    if (contentPacks == null) {
      return;
    }
    
    // Walking from the end keeps the remaining indices valid after each remove(i); a forward loop
    // would skip the element that follows each removed pack.
    for (int i = contentPacks.size() - 1; i >= 0; i--) {
      ContentPack contentPack = contentPacks.get(i);
      if (contentPack.getId().startsWith("debug_")) {
        contentPacks.remove(i);
      }
    }
  }

  @Override
  public String toString() {
    return String.format("Catalog [contentPacks=%s]", contentPacks);
  }
  
  void addAll(List<ContentPack> additionalContentPacks) {
    contentPacks.addAll(additionalContentPacks);
  }
  
  void add(ContentPack contentPack, boolean addAtBeginning) {
    if (addAtBeginning) {
      contentPacks.add(0, contentPack);
    } else {
      contentPacks.add(contentPack);
    }
  }

  String toJson(boolean pretty) {
      GsonBuilder builder = new GsonBuilder();
      if (pretty) {
        builder.setPrettyPrinting();
      }
      Gson gson = builder.create();
      return gson.toJson(this);
  }
}
