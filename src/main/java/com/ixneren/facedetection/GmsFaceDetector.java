package com.ixneren.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.ArrayList;
import java.util.List;

/**
 * Face detection on the platform's android.media.FaceDetector, which needs an RGB_565 bitmap of
 * even width. It gives each face's eye midpoint and eye distance; the face rectangle is taken as
 * two eye distances wide and high around the midpoint.
 */
public class GmsFaceDetector implements FaceDetectionService {

  public GmsFaceDetector(Context context) {
  }

  @Override
  public boolean isOperational(DetectionMode mode) {
    return true;
  }

  @Override
  public List<ImageAreaOfInterest2> detect(Bitmap bitmap, int maxFaces, DetectionMode mode) {
    int width = bitmap.getWidth() & ~1;
    Bitmap rgb565 = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.RGB_565);
    new Canvas(rgb565).drawBitmap(bitmap, 0, 0, null);

    FaceDetector.Face[] faces = new FaceDetector.Face[maxFaces];
    int found = new FaceDetector(width, bitmap.getHeight(), maxFaces).findFaces(rgb565, faces);
    rgb565.recycle();

    List<ImageAreaOfInterest2> rects = new ArrayList<>(found);
    PointF mid = new PointF();
    for (int i = 0; i < found; i++) {
      faces[i].getMidPoint(mid);
      float d = faces[i].eyesDistance();
      rects.add(new ImageAreaOfInterest2(mid.x - d, mid.y - d, mid.x + d, mid.y + d));
    }
    return rects;
  }

  @Override
  public int getMaxDimension() {
    return 1024;
  }

  @Override
  public void release() {
  }
}
