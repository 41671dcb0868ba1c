/*
 * Declares what a gallery configuration supplies: timed layer items, demo photo ids, an item limit
 * and a column count, plus a selection hook taking a PluginManager.
 */
package com.ixneren.photosuite.editor.gallery;

import com.ixneren.photosuite.editor.TimedLayer;
import com.ixneren.photosuite.editor.plugins.PluginManager;

public interface EditorConfig {
    public void setOnItemSelected(PluginManager pluginManager);
    public TimedLayer[] getItems();
    public int[] getDemoPhotoIds();
    public int getMaxItems();
    public int getColumns();
}
