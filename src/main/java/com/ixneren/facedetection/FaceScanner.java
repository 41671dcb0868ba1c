/*
 * Scans one image for faces. It loads the MediaStore mini thumbnail by image id, rotates it by the
 * stored orientation and runs the detector. The found rectangles are converted to coordinates
 * relative to the bitmap size and stored in FaceDb under the photo path.
 */
package com.ixneren.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.List;

public class FaceScanner {

  private static final String TAG = FaceScanner.class.getSimpleName();

  /**
   * @return true if found faces in image
   */
  public static boolean detectFaces(Bitmap b, String path, FaceDb db, FaceDetectionService detector) {
    boolean faceFound = false;
    // Any failure before saveRects, including one from the detector, is logged and reported as
    // false, and nothing is stored for that image.
    try {
      if (b != null) {
        List<ImageAreaOfInterest2> rects = ImageAreaOfInterest2.toRelative(
            detector.detect(b, 5, FaceDetectionService.DetectionMode.FACE_RECTS_ONLY), b.getWidth(), b.getHeight());

        // Saved even when no face is found, so a scanned image is recorded as false rather than
        // unknown.
        db.saveRects(path, rects);

        if (rects.size() > 0) {
          faceFound = true;
        }
      }
    } catch (Throwable e) {
      AppLog.debug(TAG, "error: ", e);
    }
    return faceFound;
  }

  public static boolean scanImage(Context context, long id, String path, int orientation, FaceDb db, FaceDetectionService detector) {
    if (context == null) {
      return false;
    }

    boolean faceFound = false;
    try {
      Bitmap b = loadThumbnail(context, id);
      if (b == null) {
        AppLog.error(TAG, "could not load thumbnail bitmap: " + id + " path: " + path);
        return false;
      }

      if (orientation != 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // Detecting on the rotated bitmap keeps the relative coordinates matched to the rotated
        // image; a 90-degree turn of a 300x400 bitmap gives 400x300.
        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
      }

      faceFound = detectFaces(b, path, db, detector);

    } catch (Throwable e) {
      AppLog.debug(TAG, "error: ", e);
    }

    return faceFound;
  }

  private static Bitmap loadThumbnail(Context context, long photoId) {
    Bitmap b = null;
    try {
      // Any exception here leaves b null, which scanImage logs and treats as no face found.
      b = MediaStore.Images.Thumbnails.getThumbnail(
          context.getContentResolver(), photoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
    } catch (Throwable e) {
      // A failure is treated as a missing thumbnail
    }
    return b;
  }

}
