/*
 * Keeps an in-memory index of items from catalog packs and locally stored packs. The index is
 * built once, on the first getInstance call, by loadCatalog. Items are indexed by id, by type, and
 * by type then pack id (which includes any packs an item links to), along with a set of recently
 * installed item ids. addItem fills all of these together, and removeItem and removePackItems undo
 * them. Public reads are synchronized on the instance, and the sticker and frame accessors build
 * new MediaItem, AnimatedSticker, FacePart or Frame models from the stored items on each call.
 */
package com.ixneren.content.packs;

import android.content.Context;

import com.ixneren.common.MultiTypeMap;
import com.ixneren.common.Stopwatch;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.FacePart;
import com.ixneren.common.android.media.model.Frame;
import com.ixneren.common.android.media.model.MediaItem;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentItem.ContentType;
import com.ixneren.content.catalog.ContentPack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Adds access to installed pack items by id or type
 */
public class ContentRegistry {
  private static final String TAG = ContentRegistry.class.getSimpleName();
  /**
   * Created lazily by getInstance while holding the class lock.
   */
  private static ContentRegistry instance;
  /**
   * Returned by getItemsByType for a type with no indexed items, so callers get a non-null list;
   * every such call shares this same list.
   */
  private static final List<ContentItem> EMPTY_ITEMS = new LinkedList<ContentItem>();

  /**
   * Only the first item added for an id is kept, because addItem ignores ids that are already
   * present.
   */
  private Map<String, ContentItem> itemsById = new HashMap<String, ContentItem>();
  private Map<ContentType, List<ContentItem>> itemsByType = new HashMap<ContentType, List<ContentItem>>();
  /**
   * Maps type to pack id to items; an item is listed under its own pack and also under each pack
   * it links to.
   */
  private Map<ContentType, Map<String, List<ContentItem>>> itemsByTypeAndPack = new HashMap<ContentItem.ContentType, Map<String, List<ContentItem>>>();
  /**
   * Ids of items whose pack was installed less than a day before the item was indexed; packs that
   * install automatically or are preinstalled are excluded.
   */
  private Set<String> recentItemIds = new HashSet<String>();
  /**
   * loadCatalog fills this for every pack in the list, whether or not the pack is installed.
   */
  private Map<String, Set<ContentType>> packTypes = new HashMap<String, Set<ContentType>>();
  /**
   * Incremented by addPackItems and by removePackItems for any pack whose item list is non-null.
   */
  private int loadedPackCount = 0;

  /**
   * Fixed placeholder with id "no_frame", the "ic_remove" drawable as icon, no asset and a null
   * posInfo; getFrames always lists it first.
   */
  private final Frame noFrame = toFrame(new ContentItem("no_frame", ContentType.FRAME, null, AssetUri.fromDrawable("ic_remove"), null, createPosInfoAttributes((float[]) null)));

  /**
   * The catalog load runs inside this lock before the instance is returned, so the first caller
   * waits for the whole load.
   */
  public static synchronized ContentRegistry getInstance(Context context) {
    if (instance == null) {
      instance = new ContentRegistry();
      instance.loadCatalog(context);
    }

    return instance;
  }

  /**
   * @param packId the pack id
   * @param contentType the type of a wanted content item
   * @return whether this pack has at least one item of this type
   */
  public synchronized boolean packHasType(String packId, ContentType contentType) {
    // An unknown pack id yields false rather than an error.
    Set<ContentType> types = packTypes.get(packId);
    return types != null ? types.contains(contentType) : false;
  }

  public synchronized ContentItem getItem(String itemId) {
    return itemsById.get(itemId);
  }

  public synchronized List<ContentItem> getItemsByType(ContentType type) {
    List<ContentItem> items = itemsByType.get(type);

    return items == null ? EMPTY_ITEMS : items;
  }

  public synchronized boolean isRecentlyInstalled(String itemId) {
    return recentItemIds.contains(itemId);
  }


  @SuppressWarnings("unused")
  public void loadPack(Context context, String packId) {
    // Searches only the catalog from CatalogProvider; an unknown id is logged and reported rather
    // than thrown.
    ContentPack pack = CatalogProvider.getInstance(context).getCatalog().getPackById(packId);
    if (pack != null) {
      // The lock covers only the index update, so the catalog lookup runs outside it.
      synchronized (this) {
        addPackItems(pack);
      }
    } else {
      String message = "[" + packId + "] asked to be loaded but it is not in the catalog";
      AppLog.error(TAG, message);
      ErrorReporter.getInstance().report(new IllegalArgumentException(message));
    }
  }

  private void addPackItems(ContentPack pack) {
    // A pack with a null item list is skipped and does not change the counter.
    if (pack.getItems() != null) {
      for (ContentItem item : pack.getItems()) {
        addItem(item, pack);
      }

      loadedPackCount++;
    }
  }

  private synchronized void loadCatalog(Context context) {
    PackInstaller installer = ContentPacksManager.getInstance().getInstaller();

    List<ContentPack> packs = CatalogProvider.getInstance(context).getCatalog().getAllContentPacks();
    Collection<ContentPack> localPacks = PackPreferences.getInstance(context).getPacks();

    // Catalog packs come before local ones, so when an id appears in both, the catalog item is the
    // one indexed.
    List<ContentPack> allPacks = new ArrayList<ContentPack>(packs.size() + localPacks.size());
    allPacks.addAll(packs);
    allPacks.addAll(localPacks);

    Stopwatch timer = Stopwatch.start("loadCatalog");

    // Preinstalled packs get install times 0, 1, 2 and so on, in list order; for example, the
    // first preinstalled pack gets 0 and the second gets 1.
    long installTime = 0;
    for (ContentPack pack : allPacks) {

      // This runs before the isInstalled check below, so the items of a preinstalled pack are
      // indexed in the same pass.
      if (pack.isPreInstalled()) {
        installer.markInstalled(context, pack.getId(), installTime++);
      }

      Set<ContentType> types = new HashSet<ContentType>();
      List<ContentItem> items = pack.getItems();
      if (items != null) {
        for (ContentItem item : items) {
          types.add(item.getType());
          // Types are collected for every item even when the pack is not installed, so packHasType
          // also answers for uninstalled packs.
          if (installer.isInstalled(pack.getId())) {
            addItem(item, pack);
          }
        }
      }

      packTypes.put(pack.getId(), types);
    }
    
    timer.stop();
    
    // itemsById.size() counts distinct ids, so duplicate ids that were ignored are not counted.
    AppLog.debug(TAG, String.format(Locale.US, "Loaded %d content items from catalog. %s", itemsById.size(), timer.toString()));
  }

  public synchronized int getLoadedPackCount() {
    return loadedPackCount;
  }

  @SuppressWarnings("unused")
  public void installPack(Context context, ContentPack pack) {
    // Items are removed from the index first; the installer call then runs, and a false result is
    // reported as an IllegalStateException.
    removePackItems(pack);
    if (!ContentPacksManager.getInstance().getInstaller().uninstall(context, pack.getId())) {
      ErrorReporter.getInstance().report(new IllegalStateException(pack.getId() + " removed but wasn't marked as installed"));
    }
  }

  private void addItem(ContentItem item, ContentPack pack) {
    // An id that is already present is ignored entirely: no type, pack, recent or linked-pack
    // entries are added for it.
    if (itemsById.get(item.getId()) == null) {
      itemsById.put(item.getId(), item);

      ContentType type = item.getType();

      List<ContentItem> items = itemsByType.get(type);
      if (items == null) {
        items = new LinkedList<ContentItem>();

        itemsByType.put(type, items);
      }
      items.add(item);

      String installingPackId = pack.getId();
      Map<String, List<ContentItem>> typePack = itemsByTypeAndPack.get(type);
      if (typePack == null) {
        typePack = new HashMap<String, List<ContentItem>>();
        itemsByTypeAndPack.put(type, typePack);
      }

      List<ContentItem> packItems = typePack.get(installingPackId);
      if (packItems == null) {
        packItems = new LinkedList<ContentItem>();
        typePack.put(installingPackId, packItems);
      }
      packItems.add(item);

      PackInstaller installer = ContentPacksManager.getInstance().getInstaller();
      // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
      long oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
      Long installTime = installer.getInstallTime(pack.getId());
      // For example, an item from a manually installed pack installed 2 hours ago counts as
      // recent, but one installed 25 hours ago does not; a null install time never counts.
      if (installTime != null && installTime > oneDayAgo && !pack.isInstallAutomatically() && !pack.isPreInstalled()) {
        recentItemIds.add(item.getId());
      }

      // Linked pack lists are created inside the same type map, so the item also appears in that
      // pack's entry in getStickerMapByPack.
      String[] linkedPacks = item.getLinkedPacks();
      if (linkedPacks != null) {
        for (final String packId : linkedPacks) {
          packItems = typePack.get(packId);
          if (packItems == null) {
            packItems = new ArrayList<ContentItem>();
            typePack.put(packId, packItems);
          }

          packItems.add(item);
        }
      }
    }
  }
  

  private void removeItem(ContentItem item) {
    // Identity comparison: the method acts only if the indexed object is this exact item, so a
    // different item sharing the id stays indexed.
    if (itemsById.get(item.getId()) != item) {
      return;
    }
    itemsById.remove(item.getId());

    ContentType type = item.getType();
    // The type list always exists here, because addItem created it when it indexed this item.
    itemsByType.get(type).remove(item);
    recentItemIds.remove(item.getId());
    

    // The entry for the item's own pack is not touched here; removePackItems drops that pack id
    // from every type map before calling this method.
    String[] linkedPacks = item.getLinkedPacks();
    if (linkedPacks != null) {
      for (String linkedPack : linkedPacks) {
        List<ContentItem> linkedPackItems = itemsByTypeAndPack.get(type).get(linkedPack);
        if (linkedPackItems != null) {
          linkedPackItems.remove(item);
        }
      }
    }
  }

  private synchronized void removePackItems(ContentPack pack) {
    if (pack.getItems() != null) {
      // Runs first, so the item lists of this pack are gone under every type even for items
      // removeItem later skips.
      for (ContentType type : itemsByTypeAndPack.keySet()) {
        itemsByTypeAndPack.get(type).remove(pack.getId());
      }
      
      for (ContentItem item : pack.getItems()) {
        removeItem(item);
      }

      loadedPackCount++;
    }
  }
  
  


  /**
   * Creates a Sticker model object from a ContentItem
   * @param item The ContentItem that represents the model
   * @return a valid sticker
   */
  private static MediaItem createStickerModel(ContentItem item) {
    MultiTypeMap attributes = item.getAttributes();
    MediaItem sticker = null;
    // For face parts, naturalWidth is null when the attribute is absent; otherwise it is read with
    // a default of 0.3.
    if(item.getType() == ContentType.FACE_PART) {
      Float naturalWidth = attributes.containsKey("naturalWidth") ? attributes.getFloat("naturalWidth", 0.3f) : null;
      sticker = new FacePart(item.getId(),
              item.getAssetUri(),
              naturalWidth,
              attributes.getString("colorizeMode"),
              attributes.getString("facepartType"));
    } else if(item.getType() == ContentType.ANIMATED_STICKER) {
      // Missing integer attributes default to -1, missing cycle durations to 0, and missing arrays
      // come from getIntArray as given.
      Float naturalWidth = attributes.getFloat("naturalWidth", 0.3f);
      int numberOfTiles = attributes.getInt("numberOfTiles", -1);
      int tileWidth = attributes.getInt("tileWidth", -1);
      int tileHeight = attributes.getInt("tileHeight", -1);
      int cycleDurationMs = attributes.getInt("cycleDurationMs", 0);
      String animationModeId = attributes.getString("animationModeId");
      int thumbnail = attributes.getInt("thumbnail", -1);
      int[] frames = attributes.getIntArray("frames");
      int[] frameDurations = attributes.getIntArray("frameDurations");
      
      int previewNumberOfTiles = attributes.getInt("previewNumberOfTiles", -1);
      int previewTileWidth = attributes.getInt("previewTileWidth", -1);
      int previewTileHeight = attributes.getInt("previewTileHeight", -1);
      int previewCycleDurationMs = attributes.getInt("previewCycleDurationMs", 0);
      String previewAnimationModeId = attributes.getString("previewAnimationModeId");
      int[] previewFrames = attributes.getIntArray("previewFrames");
      int[] previewFrameDurations = attributes.getIntArray("previewFrameDurations");
      boolean isGif = attributes.getBoolean("isGif", false);
      sticker = new AnimatedSticker(item.getId(),
              item.getAssetUri(),
              naturalWidth,
              attributes.getString("colorizeMode"),
              numberOfTiles, tileWidth, tileHeight, cycleDurationMs, animationModeId, thumbnail, frames, frameDurations,
              item.getIconUri(),
              previewNumberOfTiles, previewTileWidth, previewTileHeight, previewCycleDurationMs, previewAnimationModeId, previewFrames, previewFrameDurations, item.isHidden(), isGif);
    } else {
      // Any other type, including STICKER, gets a default width of 0.3 and a default layer of 5.
      sticker = new MediaItem(item.getId(),
              item.getAssetUri(),
              attributes.getFloat("naturalWidth", 0.3f),
              item.getAttributes().getInt("layer", 5), item.isHidden(),
              attributes.getString("colorizeMode"));
    }
    return sticker;
  }


  /**
   * Retrieves a map of sticker lists by pack id, of the specified type
   * @param stickerType the type of sticker we want to process
   * @return a map of sticker lists by pack id
   */
  public synchronized Map<String, List<MediaItem>> getStickerMapByPack(ContentType stickerType) {
    // An unindexed type returns an empty HashMap; otherwise the result is unmodifiable, and each
    // of its lists is also unmodifiable.
    Map<String, List<ContentItem>> itemsByPack = itemsByTypeAndPack.get(stickerType);
    if(itemsByPack == null) {
      return new HashMap<String, List<MediaItem>>();
    } else {
      Map<String, List<MediaItem>> ret = new HashMap<String, List<MediaItem>>(itemsByPack.size());
      for(Map.Entry<String, List<ContentItem>> entry : itemsByPack.entrySet()) {
        // New model objects are built on every call, so callers never share instances with each
        // other.
        List<MediaItem> stickers = toStickersOfType(entry.getValue(), stickerType);
        ret.put(entry.getKey(), stickers);
      }
      return Collections.unmodifiableMap(ret);
    }
  }




  /**
   * Retrieves a sticker by its id
   * @param stickerId the id of the sticker we want
   * @return a sticker object or null if stickerId does not exist
   */
  public MediaItem getSticker(String stickerId) {
    // getItem takes the lock only for the lookup; this method does not hold the lock while
    // building the model.
    ContentItem item = getItem(stickerId);
    if(item == null) {
      AppLog.assertFail("Sticker Id: " + stickerId + " does not exist.");
      return null;
    } else {
      // A wrong type only triggers an assertion; a model is still built and returned below.
      AppLog.assertTrue(item.getType() == ContentType.STICKER || item.getType() == ContentType.ANIMATED_STICKER || item.getType() == ContentType.FACE_PART, "Incompatible sticker type. Sticker Id: " + item.getId() + ", Type: " + item.getType());
    }
    return createStickerModel(item);
  }

  /**
   * Converts the list of ContentItems of the desired type to a list of Stickers
   * @param items the ContentItem list
   * @param type the desired ContentItem Type
   * @return the resulting Sticker list
   */
  private static List<MediaItem> toStickersOfType(List<ContentItem> items, ContentType type) {
    // Keeps only the items whose type equals type, and builds each model with createStickerModel.
    List<MediaItem> stickers = new ArrayList<MediaItem>(items.size());
    for(ContentItem item : items) {
      if(item.getType() == type) {
        stickers.add(createStickerModel(item));
      }
    }
    return Collections.<MediaItem>unmodifiableList(stickers);
  }


  private static MultiTypeMap createPosInfoAttributes(float[] posInfo) {
    final MultiTypeMap attributes = new MultiTypeMap();
    // noFrame passes null here, so its posInfo attribute is null.
    attributes.putFloatArray("posInfo", posInfo);
    return attributes;
  }
 
  public synchronized List<Frame> getFrames() {
    // Safe to call while holding the lock, because Java monitors are reentrant and getItemsByType
    // locks the same object.
    List<ContentItem> frameItems = getItemsByType(ContentType.FRAME);
    // The capacity is one larger than the item count to leave room for noFrame.
    List<Frame> frames = new ArrayList<Frame>(frameItems.size() + 1);
    frames.add(noFrame);
    for(ContentItem item : frameItems) {
      frames.add(toFrame(item));
    }
    return frames;
  }

  public Frame getFrame(String frameId) {
    // frameId must not be null, because equals is called on it.
    if(frameId.equals("no_frame")) {
      return noFrame;
    } else {
      ContentItem item = getItem(frameId);
      // The item's type is not checked, so any indexed id is turned into a Frame.
      return item == null ? null : toFrame(item);
    }
  }

  private static Frame toFrame(ContentItem item) {
    // A Frame is built from the icon, the asset and the "posInfo" float array; a new object is
    // made on every call.
    return new Frame(item.getId(),
            item.getIconUri(),
            item.getAssetUri(),
            item.getAttributes().getFloatArray("posInfo"));
  }
}
