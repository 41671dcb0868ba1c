/*
 * Reads a video's width, height, rotation, duration and audio flag for a content URI string,
 * keeping the values in a persistent map keyed by that string. Lookups check the map first and
 * open the media with MediaMetadataRetriever only on a miss, saving the map after each read.
 * getInstance throws until the static instance has been set.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.ixneren.common.PersistentMap;
import com.ixneren.common.android.Size;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the video metadata, caching this info
 */
public class VideoMetadataReader {
  private static VideoMetadataReader instance = null;

  private static final String TAG = VideoMetadataReader.class.getSimpleName();

  private Context context;
  private PersistentMap<String, Map<String, Object>> cache;
  public static VideoMetadataReader getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Must call init before getting instance.");
    }
    return instance;
  }

  public synchronized Size getVideoSize(String contentUri) throws IOException {
    Map<String,Object> metadata = getMetadata(contentUri);
    // Width and height are already swapped for rotated videos, so this is the displayed size.
    return new Size((Integer)metadata.get("w"), (Integer)metadata.get("h"));
  }
  
  public synchronized int getRotation(String contentUri) throws IOException {
    Map<String,Object> metadata = getMetadata(contentUri);
    return (Integer)metadata.get("r");
  }

  private synchronized Map<String, Object> readMetadata(String contentUri) throws IOException {

    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
    try {
      Uri videoUri = Uri.parse(contentUri);
      metaRetriever.setDataSource(context, videoUri );

      int videoWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      int videoHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      int videoRotation = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
      long durationMs = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      // Audio presence is judged only by whether the retriever returns any value for the key.
      boolean hasAudio = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != null;
      
      Map<String,Object> metadata = new HashMap<String, Object>();
      // A rotation of 90 or 270 swaps the sides; for example, a 1920x1080 stream with rotation 90
      // is stored as 1080x1920.
      if (videoRotation % 180 == 90){
        int tmp = videoHeight;
        videoHeight = videoWidth;
        videoWidth = tmp;
      }
      metadata.put("w", videoWidth);
      metadata.put("h", videoHeight);
      metadata.put("r", videoRotation);
      metadata.put("d", durationMs);
      metadata.put("a", hasAudio);
      

      cache.put(contentUri, metadata);
      cache.save();
      
      return metadata;
    } catch (Throwable e) {
      // Any failure, such as a missing value making parseInt throw, is rethrown as an IOException
      // naming the URI, and the retriever is still released in finally.
      throw new IOException("Failed to read video file at : " + contentUri, e);
    } finally {
      metaRetriever.release();
    }
  }
  
  private Map<String, Object> getMetadata(String contentUri) throws IOException {
    Map<String,Object> metadata = cache.get(contentUri);
    if (metadata == null) {
      metadata = readMetadata(contentUri);
    }
    return metadata;
  }
}
