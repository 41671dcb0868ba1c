/*
 * Declares the services an editor plugin calls on its host: reading and replacing the working
 * bitmap, the screen-to-bitmap mappings and view transform, brush and toolbar controls, undo, help
 * and plugin lifecycle. The plugins in this package reach it through getHost(). SmoothPlugin maps
 * touch points to bitmap pixels with getScreenToBitmapMapping() and pans with zoomAt. RotatePlugin
 * centres the view with animateTo and draws nothing until its callback fires.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.photosuite.editor.FloatTweener;
import com.ixneren.photosuite.editor.UndoManager;

public interface PluginHost {
  int getImageBitmapWidth();
  int getImageBitmapHeight();
  Bitmap getImageBitmap();
  
  Matrix getImageOnScreenMapping();
  /**
   * SmoothPlugin runs screen touch coordinates through this matrix's mapPoints to find the bitmap
   * pixel under each brush dab.
   */
  Matrix getScreenToBitmapMapping();
  
  float getImageScreenWidth();
  float getImageScreenHeight();
  
  float getImageScreenCenterX();
  float getImageScreenCenterY();
  
  float getImageScale();
  
  void setImageBitmap(Bitmap bitmap);
  void finishPlugin();

  int getBrushSize();
  void setBrushSize(int size);
  void setShowBrushSize(boolean show);

  void hideToolbar();
  void showToolbar();

  void setProgress(int progress);
  void attachToolbar(View toolbar, View leftPanel);
  
  ViewGroup getSecondaryToolbarContainer();
  
  View getSecondaryToolbarAndShadowContainer();

  int getScreenWidth();
  int getScreenHeight();
  
  void setTip(String tip);

  // Undo
  void undo();
  void redo();
  UndoManager getUndoManager();
  
  void invalidate();
  void showDialog(android.support.v4.app.DialogFragment dialog);
  
  void moveBy(float deltaX, float deltaY, float zoomAt);
  /**
   * SmoothPlugin pans with this call by passing the current screen centre shifted by the finger
   * delta and the unchanged image scale, so only the position changes.
   */
  void zoomAt(float x, float y, float scale);
  /**
   * RotatePlugin keeps its preview hidden until finishCallback runs, so an implementation has to
   * call it once the animation ends.
   */
  void animateTo(float x, float y, float scale, FloatTweener.FinishCallback finishCallback);
  void commitChanges();
  
  void addBrushPoint(int pointerId, float x, float y);

  void setMirrored(boolean mirrorHorizontal, boolean mirrorVertical);

  void onBackPressed();
  void cancelPlugin();
  void setCropRect(RectF relativeRect);
  void resetImage();
  View getView();
  void refreshPreview();
  
  void drawText(String text, float x, float y);
  void typeCharacter(char c, int i);
  void typeString(char c, String string);
  
  void setImageChangedDuringPlugin(boolean imageChangedDuringPlugin);
  
  void setPluginActive(boolean pluginActive);
  
  void setFrameId(String frameId);
  String getFrameId();
  
  void setTab(int tabPosition);

  String getDocumentId();
  
  void showHelp(int[] resourceIds, String[] titles);

  void handleIntent(Intent intent);
}
