package com.ixneren.common.android.media;

/**
 * Why an image could not be loaded.
 */
public enum ImageLoadError {
	FILE_NOT_FOUND,
	INVALID_FILE_CONTENT,
	OUT_OF_MEMORY
}
