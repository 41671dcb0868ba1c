/*
 * Parses a single asset from a JSON object string into an Asset that holds an id, a type, an
 * AssetUri and a string-valued attribute map, and exposes these through plain getters and setters.
 * fromJson is the parsing entry point; it returns null rather than throwing when input is missing
 * or malformed. The public constructor builds an asset directly from its parts.
 */
package com.ixneren.content.assets;

import com.ixneren.common.MultiTypeMap;
import com.ixneren.common.android.DebugLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.media.model.AssetUri;

import java.util.Iterator;

import org.json.JSONObject;

public class Asset {
  /**
   * Attribute keys that callers look up in the map built by fromJson; both come back as strings.
   */
  public static final String ATTRIBUTE_NATURAL_WIDTH = "naturalWidth";
  public static final String ATTRIBUTE_MONOCHROME = "monochrome";
  private static final String TAG = Asset.class.getSimpleName();
  private String id;
  private String type;
  private AssetUri assetUri;
  private MultiTypeMap attributes;
  
  /**
   * Requires id, type, a nested assetUri object with a uri field, and an attributes object. Any
   * missing key or parse error is caught and logged along with the raw JSON, and the result
   * becomes null, so callers must check for null.
   */
  public static Asset fromJson(String json) {
    Asset asset = new Asset();
    
    try {
      JSONObject parsedAsset = new JSONObject(json);
      asset.id = parsedAsset.getString("id");
      asset.assetUri = AssetUri.fromString(parsedAsset.getJSONObject("assetUri").getString("uri"));
      asset.type = parsedAsset.getString("type");
      
      JSONObject parsedMap = parsedAsset.getJSONObject("attributes");
      MultiTypeMap attributes = new MultiTypeMap();
      Iterator<String> iter = parsedMap.keys();
      while (iter.hasNext()) {
        String key = iter.next();
        // Every attribute value is stored in its string form, so a numeric naturalWidth of 512
        // becomes "512" and a monochrome of true becomes "true".
        attributes.put(key, String.valueOf(parsedMap.get(key)));
      }
      
      asset.attributes = attributes;
    } catch (Throwable e) {
      DebugLog debugLog = ErrorReporter.getInstance();
      debugLog.log("json: " + json);
      debugLog.logException(e);
      AppLog.warn(TAG, "Error parsing asset: " + e.getMessage());
      asset = null;
    }

    return asset;
  }
  
  Asset() {
  }

  public Asset(String id, String type, AssetUri assetUri, MultiTypeMap attributes) {
    this.id = id;
    this.type = type;
    this.assetUri = assetUri;
    this.attributes = attributes;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public AssetUri getAssetUri() {
    return assetUri;
  }

  public void setAssetUri(AssetUri assetUri) {
    this.assetUri = assetUri;
  }

  public MultiTypeMap getAttributes() {
    return attributes;
  }

  public void setAttributes(MultiTypeMap attributes) {
    this.attributes = attributes;
  }
  
  public String[] getTags() {
    return attributes.getStringArray("tags");
  }

  @Override
  public String toString() {
    return String.format(
        "Asset [id=%s, type=%s, assetUri=%s, attributes=%s]", id, type, assetUri,
        attributes);
  }
  
}
