/*
 * Describes one catalog item, normally filled from catalog JSON through the no-argument
 * constructor, with its type kept as a raw string. The nested ContentType enum maps strings such
 * as "stickers" or "faceparts" to constants. getType converts the stored string on each call and
 * falls back to UNKNOWN. getStickerType picks the ContentType under which a media item is saved as
 * a sticker.
 */
package com.ixneren.content.catalog;

import com.ixneren.common.MultiTypeMap;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.FacePart;
import com.ixneren.common.android.media.model.MediaItem;

import java.util.HashMap;
import java.util.Map;

public class ContentItem {
  public enum ContentType {
    STICKER("stickers"), 
    ANIMATED_STICKER("animated_stickers"),
    FACE_PART("faceparts"),
    SOUND("sounds"), 
    FRAME("frames"),
    FONT("fonts"),
    TEXTURE("textures"),
    PHOTO("photos"),
    VIDEO("videos"),
    UNKNOWN("UNKNOWN");

    private String value;
    /**
     * Reverse index from string value to constant, filled once in the static block from values().
     * The enum constants are constructed before that block runs, so every value is present.
     */
    private static Map<String, ContentType> BY_VALUE;
    
    static {
      ContentType[] values = ContentType.values();
      BY_VALUE = new HashMap<String, ContentType>(values.length);
      for (ContentType type : values) {
        BY_VALUE.put(type.value, type);
      }
    }

    ContentType(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
    
    /**
     * Returns null for a string that matches no constant; "UNKNOWN" itself maps to UNKNOWN.
     */
    public static ContentType fromValue(String value) {
      return BY_VALUE.get(value);
    }
  }

  private String id;
  private String type;
  private String description;
  private AssetUri assetUri;
  private AssetUri iconUri;
  private String[] linkedPacks;
  private String contentPackId;
  private MultiTypeMap attributes;
  private boolean hidden = false;
  
  public ContentItem() {
    // Used by json

  }

  /**
   * The enum is stored as its string value, so passing FACE_PART stores "faceparts", the same form
   * the JSON uses.
   */
  public ContentItem(String id, ContentType type, AssetUri assetUri,
      AssetUri iconUri, String contentPackID, MultiTypeMap attributes, boolean hidden) {
    this.id = id;
    this.type = type.getValue();
    this.assetUri = assetUri;
    this.iconUri = iconUri;
    this.attributes = attributes;
    this.contentPackId = contentPackID;
    this.hidden = hidden;
  }

  public ContentItem(String id, ContentType type, AssetUri assetUri,
      AssetUri iconUri, String contentPackID, MultiTypeMap attributes) {
    this(id, type, assetUri, iconUri, contentPackID, attributes, false);
  }

  public String getId() {
    return id;
  }

  /**
   * Never returns null. A missing type, or an unmatched string such as "gifs", is logged through
   * ErrorReporter and reported as UNKNOWN, and the lookup and logging repeat on every call.
   */
  public ContentType getType() {
    ContentType t = ContentType.UNKNOWN;

    if (type != null) {
      t = ContentType.fromValue(type);

      if (t == null) {
        ErrorReporter.getInstance().logException(new IllegalArgumentException("Bad type [" + type
            +"] for content item " + id));
        t = ContentType.UNKNOWN;
      }
    } else {
      ErrorReporter.getInstance().logException(new IllegalArgumentException("No type for content item " + id));
    }
    
    return t;
  }

  public AssetUri getAssetUri() {
    return assetUri;
  }

  public AssetUri getIconUri() {
    return iconUri;
  }

  public String getDescription() {
    return description;
  }

  public String[] getLinkedPacks() {
    return linkedPacks;
  }

  public boolean isHidden() {
    return hidden;
  }

  public String getContentPackId() {
    return contentPackId;
  }
  
  public void setContentPackId(String contentPackId) {
    this.contentPackId = contentPackId;
  }
  
  public MultiTypeMap getAttributes() {
    // Created lazily so callers always get a map, even when the JSON had no attributes. The new
    // map is kept, so later changes to it persist on the item.
    if (attributes == null) {
      attributes = new MultiTypeMap();
    }
    return attributes;
  }

  @Override
  public String toString() {
    return String
        .format(
            "ContentItem [id=%s, type=%s, assetUri=%s, iconUri=%s, description=%s, contentPackId=%s, attributes=%s, hidden=%b]",
            id, type, assetUri, iconUri, description, contentPackId,
            attributes, hidden);
  }
  
  /**
   * Returns the ContentType to save a sticker as
   * @param mediaItem
   * @return FACE_PART or ANIMATED_STICKER for those media item kinds, otherwise ContentType.STICKER
   */
  public static ContentType getStickerType(MediaItem mediaItem) {

    // FacePart is tested before AnimatedSticker, so a media item that is an instance of both gets
    // FACE_PART.
    ContentType type = ContentType.STICKER;
    
    if (mediaItem instanceof FacePart) {
      type = ContentType.FACE_PART;
    } else if (mediaItem instanceof AnimatedSticker) {
      type = ContentItem.ContentType.ANIMATED_STICKER; 
    } 
    
    return type;
  }
}
