package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.media.ImageLoadError;
import com.ixneren.common.math.Interpolation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * {@link BitmapProvider} backed by a single bitmap that is cropped into multiple tiles that can be looked up by index.
 */
public abstract class TilesBitmapProvider extends BitmapProvider {
  private Bitmap bitmap;
  private int fullImageWidth;
  private int fullImageHeight;
  private int tileWidth;
  private int tileHeight;
  private int columns;
  private int rows;
  private int numberOfTiles;

  private FloatBuffer[] textureBuffers;
  private String identity;

  /**
   * Columns and rows use integer division, so a partial tile at the right or bottom edge is
   * dropped. For example, a 1000 px wide image with 300 px tiles gives 3 columns. Columns must be
   * above zero because getTextureBuffer divides by it.
   */
  private void setBitmap(Bitmap newBitmap) {
    bitmap = newBitmap;
    fullImageHeight = newBitmap.getHeight();
    fullImageWidth = newBitmap.getWidth();
    columns = fullImageWidth / tileWidth;
    AppLog.assertTrue(columns > 0, "[" + this + "] Number of columns is zero");
    rows = fullImageHeight / tileHeight;
  }

  @Override
  public String getKey() {
    return "tiles:" + identity;
  }

  @Override
  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public boolean isLoaded() {
    return bitmap != null;
  }

  @Override
  public void release(Context context) {
    bitmap = null;
  }

  @Override
  public final Bitmap loadBitmap(Context context, int size, int maxTextureSize) {
    // createBitmap runs only while no bitmap is held. A loaded bitmap is returned as it is.
    Bitmap b = getBitmap();
    if (b != null) {
      return b;
    }

    try {
      b = createBitmap(context, size, maxTextureSize);
      setBitmap(b);
      clearError();
    } catch (OutOfMemoryError e) {
      setError(ImageLoadError.OUT_OF_MEMORY);
    }
    return b;
  }

  @Override
  public float getAspectRatio(Context context) {
    // This is the aspect ratio of a single tile, not of the full bitmap.
    return ((float) tileWidth) / tileHeight;
  }

  /**
   * Create and load the bitmap. This will normally be a large bitmap that will be rendered as several tiles.
   *
   * @return The bitmap containing all the tiles
   */
  abstract Bitmap createBitmap(Context context, int size, int maxTextureSize);

  /**
   * Get total number of tiles that are available.
   *
   * @return number of tiles available.
   */
  int getTileCount() {
    return numberOfTiles;
  }

  /**
   * Get the texture buffer for the selected tile.
   *
   * @param tileIndex the tile index to get
   * @return The texture buffer for the given tile
   */
  FloatBuffer getTextureBuffer(int tileIndex) {
    // An out-of-range index is clamped to the first or last tile instead of throwing.
    tileIndex = Interpolation.clamp(tileIndex, 0, textureBuffers.length - 1);
    FloatBuffer fb = textureBuffers[tileIndex];
    if (fb != null) {
      return fb;
    }

    // Tiles are numbered row by row. With 3 columns, index 5 is column 2 of row 1.
    int left = tileIndex % columns;
    int top = tileIndex / columns;

    // Texture coordinates are fractions of the full bitmap. With 300 px tiles in a 1000 px image,
    // column 2 spans 0.6 to 0.9.
    float fLeft = (float) (left * tileWidth) / fullImageWidth;
    float fTop = (float) (top * tileHeight) / fullImageHeight;
    float fRight = (float) ((left + 1) * tileWidth) / fullImageWidth;
    float fBottom = (float) ((top + 1) * tileHeight) / fullImageHeight;

    // these are the coordinates, in texture space,
    // of the texture to be mapped in the current quad
    // we swap the top and bottom for the initial vertex because the
    // texture is loaded other way up from how the bitmap's y axis goes
    float[] texCoords =
        {fRight, 1f - fBottom,
            fLeft, 1f - fBottom,
            fRight, 1f - fTop,
            fLeft, 1f - fTop};

    // Each float takes 4 bytes. OpenGL needs a direct buffer in native byte order.
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
    byteBuffer.order(ByteOrder.nativeOrder());
    fb = byteBuffer.asFloatBuffer().put(texCoords);
    // Each tile's buffer is built once and then reused on later calls.
    textureBuffers[tileIndex] = fb;

    return fb;
  }

  @Override
  public String toString() {
    return "TilesBitmapProvider{" +
        "fullImageWidth=" + fullImageWidth +
        ", fullImageHeight=" + fullImageHeight +
        ", tileWidth=" + tileWidth +
        ", tileHeight=" + tileHeight +
        ", columns=" + columns +
        ", numberOfTiles=" + numberOfTiles +
        ", identity='" + identity + '\'' +
        '}';
  }
}
