/*
 * Holds one process-wide editor callback statically; getCurrent returns null until setCurrent
 * runs.
 */
package com.ixneren.photosuite.editor.gallery;

public class SessionHolder {
	private static EditorCallback current = null;
	
	public static EditorCallback getCurrent() {
		return current;
	}

	public static void setCurrent(EditorCallback editorSession) {
		current = editorSession;
	}

}
