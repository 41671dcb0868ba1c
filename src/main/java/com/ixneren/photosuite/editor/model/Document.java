package com.ixneren.photosuite.editor.model;

/**
 * A saved editing session: the photo it started from, the edited image (image.rbf in the
 * document's folder) and the frame drawn around it.
 */
public class Document {
	private String originalImagePath;
	private String editedImagePath;
	private String frameId;

	public String getOriginalImagePath() {
		return originalImagePath;
	}

	public String getEditedImagePath() {
		return editedImagePath;
	}

	public String getFrameId() {
		return frameId;
	}
}
