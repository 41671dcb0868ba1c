package com.ixneren.photosuite.editor;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.photosuite.editor.model.Document;

/**
 * Generic interface to communicate common actions between plugins and their parent editor. 
 */
public interface EditorCallbacks {
  /**
   * Returns the secondary toolbar container that holds a plugin's views.
   */
  ViewGroup getToolbarContainer();

  /**
   * Moves the floating button and the undo controls above a bottom inset of the given height.
   */
  void onBottomInsetChanged(int bottomInset);
  
  /**
   * Shows a dialog fragment.
   */
  void showDialog(DialogFragment dialogFragment);
  
  /**
   * Closes the active plugin if any and returns true when one was closed; in EditorFragment a true
   * flag commits the plugin's changes.
   */
  boolean handleBack(boolean showDialogIfNeeded);
  
  /**
   * The view that holds the secondary toolbar container.
   */
  View getParentView();
  
  /**
   * A callback when a plugin enters a state where undo is needed
   */
  void onEditingStarted();
  
  /**
   * A callback when a plugin exits a state where undo is needed
   */
  void onEditingEnded();
  
  /**
   * Shows view as a popup placed next to itemView over a dimming overlay.
   */
  void showPopupMenu(View view, View itemView);
  
  void hidePopupMenu();
  
  /**
   * A callback when compare starts or stops 
   */
  void onCompareStart();
  
  void onCompareEnd();
  
  String getDocumentId();
  
  Document getDocument();
}
