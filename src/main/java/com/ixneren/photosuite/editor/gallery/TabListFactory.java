package com.ixneren.photosuite.editor.gallery;

import com.ixneren.faceeditor.tools.SingleEditorProvider;

/**
 * The tabs of the home screen: in this app the single gallery tab.
 */
public class TabListFactory {

	public static ItemSource create() {
		return new SingleEditorProvider();
	}
}
