/*
 * Renders a saved document to a PNG in its own document directory and hands back the file path.
 * exportDocument loads the document and, only when no export file exists yet, calls
 * renderDocument, which takes the cached bitmap or the edited image from disk, scales it down for
 * the smaller sizes and, when the document names a frame, draws the photo and a nine-piece frame
 * onto a new bitmap. Failures are reported and give null instead of a file.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.ixneren.common.Files;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.bitmapfile.BitmapFile;
import com.ixneren.common.android.media.model.Frame;
import com.ixneren.content.packs.ContentRegistry;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.editor.model.Document;
import com.ixneren.photosuite.lib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageExporter {
  private static final String TAG = ImageExporter.class.getSimpleName();

  /**
   * Scratch objects shared by every framed render; both rects are set again before each draw.
   * Bitmap filtering smooths the stretched frame pieces.
   */
  private static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private static Rect srcRect = new Rect();
  private static Rect dstRect = new Rect();

  /**
   * FULL keeps the source resolution; SMALL and MEDIUM cap the longer side at sizes read from
   * AppPreferences.
   */
  public enum ExportSize {
    SMALL,
    MEDIUM,
    FULL
  }

  /**
   * Where an exported image goes: the share sheet or the device's gallery.
   */
  public enum ExportTarget {
    SHARE,
    GALLERY
  }

  /**
   * Holds an export's file path and an optional content Uri; exportDocument leaves the Uri null
   * and callers can set it later.
   */
  public static class ExportedFile {
    private String path;
    private Uri uri;
    public ExportedFile(String path, Uri uri) {
      this.path = path;
      this.uri = uri;
    }

    public void setUri(Uri uri) {
      this.uri = uri;
    }

    public Uri getUri() {
      return uri;
    }

    public String getPath() {
      return path;
    }
  }

  public static ExportedFile exportDocument(Context context, String id, ExportSize size) {
    Document document = DocumentStorage.loadDocument(context, id);

    // A document that cannot be loaded is reported and gives null, the same result as a failed
    // write.
    if (document == null) {
      ErrorReporter.getLog().reportException(new IllegalStateException("Couldn't load document to export. Id [" + id + "]"));
      return null;
    }

    try {
      final String exportedImagePath = getExportFile(context, id);

      // An existing export is returned whatever size is asked for, so deleteExport must run before
      // exporting the same document at another size.
      if (!new File(exportedImagePath).exists()) {
        AppLog.debug(TAG, "rendering image");
        Bitmap bitmap = renderDocument(context, document, id, size);

        ImageExporter.saveBitmapAsPng(exportedImagePath, bitmap);
      } else {
        AppLog.debug(TAG, "Returning existing exported file.");
      }

      return new ExportedFile(exportedImagePath, null);
    } catch (IOException e) {
      ErrorReporter.getLog().reportException(e);
      AppLog.error(TAG, "failed generating png", e);

      return null;
    }
  }

  private static String getExportFile(Context context, String id) {
    String appName = context.getString(R.string.app_name);
    // The file name joins the app name and the id, so id abc gives appname_abc.png inside that
    // document's directory.
    return Files.join(DocumentStorage.getDocumentDir(context, id), new String[] {appName + "_" + id + ".png"});
  }

  public static void deleteExport(Context context, String id) {
    Files.delete(getExportFile(context, id));
  }

  public static void saveBitmapAsPng(String filePath, Bitmap bitmap) throws IOException {

    OutputStream out = null;
    try {
      out = new FileOutputStream(filePath);
      // PNG is lossless, so the quality of 100 has no effect; the finally block closes the stream
      // even when compress throws.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      AppLog.debug(TAG, "created png: " + filePath);
    } finally {
      if (out!=null) {
        out.close();
      }
    }
  }

  private static Bitmap renderDocument(Context context, Document document, String id, ExportSize size) throws IOException {
    Bitmap bitmap = DocumentStorage.getCachedBitmap(id);

    // Falls back to decoding the edited image from disk when no cached bitmap is held for the id.
    if (bitmap == null) {
      bitmap = BitmapFile.load(document.getEditedImagePath());
    }

    if (size != ExportSize.FULL) {
      int maxDimension = Math.max(bitmap.getWidth(), bitmap.getHeight());
      int newSize;
      if (size == ExportSize.SMALL) {
        newSize = AppPreferences.getInstance(context).getExportSizeSmall();
      } else {
        newSize = AppPreferences.getInstance(context).getExportSizeMedium();
      }

      // Only downscales: the longer side becomes newSize and the other keeps the ratio. Example:
      // 4000 x 3000 with newSize 1024 gives 1024 x 768, and 3000 x 4000 gives 768 x 1024; equal
      // sides take the height branch.
      if (newSize < maxDimension) {
        float originalWidth = bitmap.getWidth();
        float originalHeight = bitmap.getHeight();

        float newWidth;
        float newHeight;

        if (originalWidth > originalHeight) {
          newWidth = newSize;
          newHeight = newWidth / originalWidth * originalHeight;
        } else {
          newHeight = newSize;
          newWidth = newHeight / originalHeight * originalWidth;
        }

        bitmap = Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)newHeight, true /* filter */);
      }
    }

    final String frameId = document.getFrameId();

    if (frameId != null && !frameId.equals("no_frame")) {
      Frame frame = ContentRegistry.getInstance(context).getFrame(frameId);
      // An unknown frame id is reported and the unframed bitmap is returned.
      if (frame == null) {
        IllegalStateException e = new IllegalStateException("Failed to find frame with id: " + frameId);
        ErrorReporter.getLog().reportException(e);
      } else {
        Bitmap frameBitmap = DocumentStorage.decodeFrameImage(context, frame);

        int[][][] matrices = FrameMatrixCalculator.computeFrameMatrices(frame, frameBitmap, -1, -1, bitmap, 1.0f);

        // Each matrix holds four x and y cut lines: fromMatrix in the frame image, toMatrix in the
        // result, whose last entry is the result's width and height.
        int[][] fromMatrix = matrices[0];
        int[][] toMatrix = matrices[1];

        int resultWidth = toMatrix[3][0];
        int resultHeight = toMatrix[3][1];

        // RGB_565 has no alpha channel, so the result is opaque.
        Bitmap resultBitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(resultBitmap);

        // The scale is the first cut line's share of the width in the result divided by its share
        // in the frame image; dx is the result width times the frame's first positioning value
        // times this scale, and dy is worked the same way on the y axis.
        float scale = (float)toMatrix[1][0] / (float)toMatrix[3][0] / ((float)fromMatrix[1][0] / (float)fromMatrix[3][0]);
        float dx = resultWidth * frame.getPositioningInfo(0) * scale;

        scale = (float)toMatrix[1][1] / (float)toMatrix[3][1] / ((float)fromMatrix[1][1] / (float)fromMatrix[3][1]);
        float dy = resultHeight * frame.getPositioningInfo(1) * scale;
        canvas.drawBitmap(bitmap, dx, dy, null);

        // Draw the frame as a 3x3 grid of stretched pieces
        for (int x = 0; x < 3; x++) {
          for (int y = 0; y < 3; y++) {
            // Piece (x, y) spans cut lines x to x+1 and y to y+1 in both images, so each source
            // piece is stretched onto its target cell; drawn after the photo, the frame lies on
            // top.
            srcRect.set(fromMatrix[x][0], fromMatrix[y][1], fromMatrix[x+1][0], fromMatrix[y+1][1]);
            dstRect.set(toMatrix[x][0], toMatrix[y][1], toMatrix[x+1][0], toMatrix[y+1][1]);
            canvas.drawBitmap(frameBitmap, srcRect, dstRect, paint);
          }
        }

        bitmap = resultBitmap;
      }
    }

    return bitmap;
  }

}
