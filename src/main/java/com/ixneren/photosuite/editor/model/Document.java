package com.ixneren.photosuite.editor.model;

import com.ixneren.common.android.undo.UndoStack;

/**
 * A saved editing session: the photo it started from, the edited image (image.rbf in the
 * document's folder) and the frame drawn around it.
 */
public class Document {
	private String originalImagePath;
	private String editedImagePath;
	private String frameId;
	// The editing history lives with the open document only; it is not written to def2.
	private transient UndoStack undoStack = new UndoStack();

	public Document() {
	}

	public Document(String originalImagePath, String editedImagePath, String frameId) {
		this.originalImagePath = originalImagePath;
		this.editedImagePath = editedImagePath;
		this.frameId = frameId;
	}

	public String getOriginalImagePath() {
		return originalImagePath;
	}

	public String getEditedImagePath() {
		return editedImagePath;
	}

	public String getFrameId() {
		return frameId;
	}

	public void setFrameId(String frameId) {
		this.frameId = frameId;
	}

	public UndoStack getUndoStack() {
		return undoStack;
	}
}
