package com.ixneren.common.android.video;

import com.ixneren.common.android.AppLog;

import java.nio.FloatBuffer;

/**
 * A mask that contains multiple tiles stored in one bitmap. The tiles are
 * displayed one after the other when used as a mask.
 */
public class TileMask {
  private TilesBitmapProvider provider;

  private int durationMs;

  private float msPerTile;

  /**
   * @return The mask duration in ms
   */
  public int getDurationMs() {
    return durationMs;
  }

  public TilesBitmapProvider getProvider() {
    return provider;
  }

  /**
   * Each handle keeps its own texture coordinates, so several users can show different tiles from
   * one shared provider.
   */
  public static class TileHandle {
    public TileHandle(BitmapProvider provider) {
      this.provider = provider;
    }

    BitmapProvider provider;
    FloatBuffer texCoords;

    public BitmapProvider getProvider() {
      return provider;
    }

    public void setTexCoords(FloatBuffer texCoords) {
      this.texCoords = texCoords;
    }

    public FloatBuffer getTexCoords() {
      return texCoords;
    }
  }

  public TileHandle createHandle() {
    return new TileHandle(provider);
  }

  public void loadTileAt(TileHandle th, int requestedPositionMs) {
    // The index is truncated. With msPerTile at 40, 130 ms gives tile 3. A position of -50 gives
    // -1, which passes the check below and is clamped to tile 0.
    int index = (int)(requestedPositionMs / msPerTile);

    // Past the last tile the handle keeps its previous coordinates, and the failure is reported.
    if (index < provider.getTileCount()) {
      th.setTexCoords(provider.getTextureBuffer(index));
    }  else {
      AppLog.assertFail("Should never get here. timeMs = " + requestedPositionMs + " but total duration of mask = " + durationMs);
    }
  }
}
