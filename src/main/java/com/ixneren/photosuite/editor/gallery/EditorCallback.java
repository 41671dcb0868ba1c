package com.ixneren.photosuite.editor.gallery;

import com.ixneren.photosuite.editor.EditorFragment;
import com.ixneren.photosuite.editor.plugins.EditorPlugin;

/**
 * Gives plugins access to their parent editor.
 */
public interface EditorCallback {
	/**
	 * opens the plugin panel with given plugin
	 */
	void setPlugin(EditorPlugin plugin);
	
	/**
	 * removes the plugin panel
	 */
	void dismiss();
	
	/**
	 * sets the panel that opens when plugin pops up full-screen.
	 */
	void setPanel(EditorFragment panel);
	
	/**
	 * Refreshes the editor interface.
	 */
	void refresh();
}
