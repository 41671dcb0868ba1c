/*
 * Describes one content pack from catalog JSON: its display data, unlock scheduling values, tags
 * and the list of ContentItems it holds. Gson fills the fields through the no-argument
 * constructor, so field initializers supply the defaults for keys the JSON omits, such as being
 * shown in the sticker picker and not being locked. The public constructors build hidden packs in
 * code: one with an empty growable item list, one wrapping a fixed array. Description, tags and
 * date checks are derived from the raw strings on each call.
 */
package com.ixneren.content.catalog;

import android.content.Context;

import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ContentPack {
  public static final int NO_UNLOCK_DAY = 0;
  
  private String id;
  private String description;
  private String descriptionResName;
  private AssetUri iconUri;
  private String tag;
  private boolean isShownInStickerPicker = true;
  private String backgroundColor;
  private int unlockDayOfYear = NO_UNLOCK_DAY;
  private List<String> unlockDates;
  private boolean isLocked = false;
  private int unlockPeriodDuration = 0;
  private List<ContentItem> items;
  private boolean isInstallAutomatically = false;
  private boolean isPreInstalled = false;
  private boolean isHidden = false;
  private String dateAdded = null;

  public ContentPack() {
    // Used by json

  }

  ContentPack(String id, String description, AssetUri iconUri,
      int unlockDayOfYear, List<String> unlockDates, int unlockPeriodDuration, List<ContentItem> items) {
    this.id = id;
    this.description = description;
    this.iconUri = iconUri;
    this.unlockDayOfYear = unlockDayOfYear;
    this.unlockDates = unlockDates;
    this.unlockPeriodDuration = unlockPeriodDuration;
    this.items = items;
  }

  public ContentPack(String id, boolean isStickerPacks) {
    this.id = id;
    this.isHidden = true;
    this.isShownInStickerPicker = isStickerPacks;
    items = new ArrayList<ContentItem>();
  }

  public ContentPack(String id, ContentItem[] items) {
    this.id = id;
    this.isHidden = true;
    this.isShownInStickerPicker = false;
    // Arrays.asList gives a fixed-size list backed by the passed array, so items cannot be added
    // or removed, and changes to the array show through.
    this.items = Arrays.asList(items);
  }

  public String getId() {
    return id;
  }

  /**
   * A resource name takes precedence over the literal description. If no string resource matches,
   * getIdentifier yields 0 and getString throws; the failure is logged and an empty string is
   * returned.
   */
  public String getDescription(Context ctx) {
    String description = "";

    if (descriptionResName != null) {
      int stringId = ctx.getResources().getIdentifier(descriptionResName, "string",
          AppEnvironment.getPackageName(ctx));

      try {
        description = ctx.getResources().getString(stringId);
      } catch (Exception e) {
        ErrorReporter.getInstance().logException(new IllegalStateException(String.format("nonexistingPackDescriptionResName. id=%s, res=%s", id, descriptionResName), e));
      }
    } else {
      description = this.description;
    }

    return description;
  }

  public AssetUri getIconUri() {
    return iconUri;
  }

  public int getUnlockDayOfYear() {
    return unlockDayOfYear;
  }
  
  public List<String> getUnlockDates() {
    return unlockDates;
  }

  public int getUnlockPeriodDuration() {
    return unlockPeriodDuration;
  }

  public List<ContentItem> getItems() {
    return items;
  }

  public boolean isInstallAutomatically() {
    return isInstallAutomatically;
  }

  public boolean isPreInstalled() {
    return isPreInstalled;
  }

  public boolean isShownInStickerPicker() {
    return isShownInStickerPicker;
  }

  public boolean isHidden() {
    return isHidden;
  }

  public String getBackgroundColor() {
    return backgroundColor;
  }
  
  public boolean isLocked() {
    return isLocked;
  }
  
  public String getDateAdded() {
    return dateAdded;
  }

  public boolean addedAfter(long timestamp) {
    // True only when dateAdded exists and its parsed time in milliseconds is strictly later than
    // timestamp; an equal time gives false.
    return dateAdded != null && DateUtil.parseDate(dateAdded, Locale.US).getTime() > timestamp;
  }

  public boolean hasTag(String tag) {
    // Tags are one semicolon-separated string matched exactly, without trimming. With the tag
    // "new;holiday", hasTag("holiday") is true, but with "new; holiday" it is false.
    return this.tag == null ? false : Arrays.asList(this.tag.split(";")).contains(tag);
  }

  /**
   * @return list of tags
   */
  public List<String> getTags() {
    // With no tag, this returns a new, empty, modifiable list; otherwise it returns an
    // unmodifiable list of the split parts.
    return this.tag == null ? new ArrayList<String>() : Collections.unmodifiableList(Arrays.asList(this.tag.split(";")));
  }

  @Override
  public String toString() {
    return String
        .format(
            "ContentPack [id=%s, description=%s, descriptionResName=%s, iconUri=%s, tag=%s, unlockDayOfYear=%s, unlockDates=%s, unlockPeriodDuration=%s, items=%s, isInstallAutomatically=%s, dateAdded=%s]",
            id, description, descriptionResName, iconUri, tag, unlockDayOfYear, unlockDates, unlockPeriodDuration, items,
            isInstallAutomatically, dateAdded);
  }
}
