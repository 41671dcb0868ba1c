/*
 * Declares what the editor fragment needs from its host activity: the toolbar title and home
 * control, the floating button controller, tips keyed by a char id, showing and hiding undo
 * controls, starting intents, opening an export, event logging and resetting the action bar. The
 * fragment gets it by casting its activity, so the host activity must implement it.
 */
package com.ixneren.photosuite.editor;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixneren.common.android.FabController;

public interface EditorActivity {
  void setToolbarTitle(String title, boolean withHomeIcon);
  void setHomeVisible(boolean visible, int delayMs, boolean upIsHome);
  FabController getActionBarHelper();
  void openPluginWithExport(String documentId,
      ImageExporter.ExportTarget status);
  void startIntent(Intent shareIntent);
  void showTipForView(char tipId, View view, int textId);
  void showTip(char tipId, int textId);
  void showTipWithCount(char tipId, int textId, int maxCount);
  void showUndoControls();
  void hideUndoControls();
  Toolbar getToolbar();
  void logEvent(int[] path, String[] values);
  void showTipText(char tipId, String tipText);
  void resetActionBar();
}
