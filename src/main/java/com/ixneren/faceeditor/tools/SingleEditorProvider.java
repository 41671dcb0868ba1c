/*
 * Presents exactly one tab to an ItemSource consumer: getItem creates a GalleryFragment on its
 * first call and returns that same instance for every position afterwards, with an empty label.
 */
package com.ixneren.faceeditor.tools;

import android.content.Context;

import com.ixneren.photosuite.editor.GalleryFragment;
import com.ixneren.photosuite.editor.TabCallbacks;
import com.ixneren.photosuite.editor.gallery.ItemSource;

public class SingleEditorProvider implements ItemSource {
  public TabCallbacks cachedPanel = null;

  @Override
  public int getCount() {
    return 1;
  }

  @Override
  public TabCallbacks getItem(int position) {
    // Created lazily on first request, and the public field can be read or replaced by other code.
    if (cachedPanel == null) {
      cachedPanel = new GalleryFragment();
    }
    return cachedPanel;
  }

  @Override
  public String getLabel(Context context, int position) {
    return "";
  }
}
