package com.ixneren.photosuite.editor.gallery;

import com.ixneren.photosuite.editor.EditorFragment;
import com.ixneren.photosuite.editor.plugins.EditorPlugin;

/**
 * The editor session kept in SessionHolder: the open editor panel and the plugin last applied in
 * it.
 */
public class EditorSession implements EditorCallback {
	private EditorFragment panel;
	private EditorPlugin plugin;

	@Override
	public void setPlugin(EditorPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void dismiss() {
		panel = null;
		plugin = null;
	}

	@Override
	public void setPanel(EditorFragment panel) {
		this.panel = panel;
	}

	@Override
	public void refresh() {
		if (panel != null) {
			panel.refreshLayout();
		}
	}
}
