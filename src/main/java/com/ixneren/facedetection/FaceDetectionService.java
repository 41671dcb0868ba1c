package com.ixneren.facedetection;

import android.graphics.Bitmap;

import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.List;

/**
 * Finds faces in bitmaps.
 */
public interface FaceDetectionService {

  enum DetectionMode {
    FACE_RECTS_ONLY, FACE_RECTS_WITH_EXTRA_INFO
  }

  boolean isOperational(DetectionMode mode);

  /**
   * @return the faces' rectangles in the bitmap's pixels, at most maxFaces of them
   */
  List<ImageAreaOfInterest2> detect(Bitmap bitmap, int maxFaces, DetectionMode mode);

  /**
   * The largest width or height worth passing to detect.
   */
  int getMaxDimension();

  void release();
}
