/*
 * Lazily creates one GmsFaceDetector and returns that same object on every later call, so only the
 * first caller's context is used.
 */
package com.ixneren.facedetection;

import android.content.Context;

import com.ixneren.common.android.AppLog;

public class FaceRectsDetectorProvider {

  private static FaceDetectionService detector;
  private static final String TAG = FaceRectsDetectorProvider.class.getSimpleName();

  public static FaceDetectionService getDetector(Context context) {
    if (detector == null) {
      detector = new GmsFaceDetector(context);

      AppLog.debug(TAG, "Created faceRectsDetector: " + detector.getClass().getSimpleName());
    }
    return detector;
  }
}
