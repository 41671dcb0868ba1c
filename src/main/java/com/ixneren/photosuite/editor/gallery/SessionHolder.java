package com.ixneren.photosuite.editor.gallery;

public class SessionHolder {
	/**
	 * Static slot shared by the whole process. It is null until setCurrent is called and has no
	 * synchronization.
	 */
	private static EditorSession current = null;
	
	public static EditorSession getCurrent() {
		return current;
	}

	public static void setCurrent(EditorSession editorSession) {
		current = editorSession;
	}

}
