/*
 * Walks an image cursor and a video cursor as one stream, always taking whichever pending entry
 * has the later date taken; on a tie the image goes first. If each cursor is sorted newest first,
 * the result is one newest-first sequence. moveToFirst must be called first: it reads the first
 * row of each cursor into nextImage and nextVideo. After that, peekNext returns the current entry
 * and advance replaces it with the next row from the same cursor. currentIndex counts the entries
 * consumed, and isDone compares it with the combined row count.
 */
package com.ixneren.common.android.photoshoot;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.video.VideoMetadataReader;

import java.io.IOException;

class PhotoshootCursorMerger {

	private final Context appContext;
	private final Cursor imageCursor;
	private final Cursor videoCursor;
	private final int totalCount;

	/**
	 * Slot numbers for the column-index arrays below: slot 0 holds the image cursor's columns and
	 * slot 1 the video cursor's.
	 */
	private final int IMAGE_CURSOR_INDEX = 0;
	private final int VIDEO_CURSOR_INDEX = 1;
	private int currentIndex = -1;
	/**
	 * The row read ahead from each cursor. Null means that cursor has no more rows, or moveToFirst
	 * has not been called yet.
	 */
	private PhotoshootMediaInfo nextVideo = null;
	private PhotoshootMediaInfo nextImage = null;

	private int[] dataColumns = new int[2];
	/**
	 * Only the image slot is filled; video rotation is read from the file in readEntry.
	 */
	private int[] orientationColumns = new int[2];
	private int[] bucketNameColumns = new int[2];
	private int[] dateTakenColumns = new int[2];
	private int[] longitudeColumns = new int[2];
	private int[] latitudeColumns = new int[2];

	PhotoshootCursorMerger(Context ctx, Cursor imageCursor, Cursor videoCursor) {
		appContext = ctx.getApplicationContext();
		this.imageCursor = imageCursor;
		this.videoCursor = videoCursor;

		// getColumnIndexOrThrow throws IllegalArgumentException if a cursor lacks a column, so
		// both cursors must be queried with all these columns.
		dataColumns[IMAGE_CURSOR_INDEX] = imageCursor.getColumnIndexOrThrow(
				MediaStore.Images.Media.DATA);
		orientationColumns[IMAGE_CURSOR_INDEX] = imageCursor.getColumnIndexOrThrow(
				MediaStore.Images.Media.ORIENTATION);
		bucketNameColumns[IMAGE_CURSOR_INDEX] = imageCursor.getColumnIndexOrThrow(
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		dateTakenColumns[IMAGE_CURSOR_INDEX] = imageCursor.getColumnIndexOrThrow(
				MediaStore.Images.Media.DATE_TAKEN);
		longitudeColumns[IMAGE_CURSOR_INDEX] = imageCursor.getColumnIndexOrThrow(
				MediaStore.Images.Media.LONGITUDE);
		latitudeColumns[IMAGE_CURSOR_INDEX] = imageCursor.getColumnIndexOrThrow(
				MediaStore.Images.Media.LATITUDE);

		dataColumns[VIDEO_CURSOR_INDEX] = videoCursor.getColumnIndexOrThrow(
				MediaStore.Video.Media.DATA);
		bucketNameColumns[VIDEO_CURSOR_INDEX] = videoCursor.getColumnIndexOrThrow(
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
		dateTakenColumns[VIDEO_CURSOR_INDEX] = videoCursor.getColumnIndexOrThrow(
				MediaStore.Video.Media.DATE_TAKEN);
		longitudeColumns[VIDEO_CURSOR_INDEX] = videoCursor.getColumnIndexOrThrow(
				MediaStore.Video.Media.LONGITUDE);
		latitudeColumns[VIDEO_CURSOR_INDEX] = videoCursor.getColumnIndexOrThrow(
				MediaStore.Video.Media.LATITUDE);

		// Example: 3 image rows and 2 video rows give 5, so isDone becomes true after five
		// advances that follow moveToFirst.
		totalCount = imageCursor.getCount() + videoCursor.getCount();
	}

	boolean isAtStart() {
		return currentIndex == 0;
	}

	boolean isAtLastPosition() {
		return currentIndex == (totalCount - 1);
	}

	void advance() {
			// Without a prior moveToFirst, both are null and this returns without moving.
			if (nextImage == null && nextVideo == null) {
				/* we're done */
				return;
			}

			if (nextVideo == null) {
				nextImage = readEntry(imageCursor, IMAGE_CURSOR_INDEX);
			} else if (nextImage == null) {
				nextVideo = readEntry(videoCursor, VIDEO_CURSOR_INDEX);
			} else if (nextImage.getDateTaken() >= nextVideo.getDateTaken()) {
				nextImage = readEntry(imageCursor, IMAGE_CURSOR_INDEX);
			} else {
				nextVideo = readEntry(videoCursor, VIDEO_CURSOR_INDEX);
			}

			// Still counts the step that consumed the last row, which lets currentIndex reach
			// totalCount.
			currentIndex++;
	}

	private PhotoshootMediaInfo readEntry(Cursor cursor, int index) {
		PhotoshootMediaInfo imageInfo = null;
		// Returning null once the cursor is exhausted is what marks that source as finished for
		// advance and peekNext.
		if (cursor.moveToNext()) {
			String data = cursor.getString(dataColumns[index]);
			String bucket = cursor.getString(bucketNameColumns[index]);
			long dateTaken = cursor.getLong(dateTakenColumns[index]);
			double longitude = cursor.getDouble(longitudeColumns[index]);
			double latitude = cursor.getDouble(latitudeColumns[index]);

			int rotation = 0;
			if (index == IMAGE_CURSOR_INDEX) {
				rotation = cursor.getInt(orientationColumns[index]);
			} else {
				try {
					rotation = VideoMetadataReader.getInstance().getRotation(data);
				} catch(IOException e) {
					// ignore
				}
			}
			MediaInfo.MediaType mediaType = index == VIDEO_CURSOR_INDEX ?
					MediaInfo.MediaType.VIDEO : MediaInfo.MediaType.IMAGE;
			imageInfo = new PhotoshootMediaInfo(
					data, null, dateTaken, bucket, longitude, latitude, rotation, mediaType);
		}
		return imageInfo;	
	}

	PhotoshootMediaInfo peekNext() {
		if (nextImage == null) {
			return nextVideo;
		}
		else if (nextVideo == null) {
			return nextImage;
		}
		else {
			return nextImage.getDateTaken() >= nextVideo.getDateTaken() ?
					nextImage : nextVideo;
		}
	}

	boolean moveToFirst() {
		boolean imageCursorHasDataAtStart = imageCursor.moveToFirst();
		if (imageCursorHasDataAtStart) {
			/* back to position before first entry to start the cursor like the rest. */
			imageCursor.moveToPrevious();
			nextImage = readEntry(imageCursor, IMAGE_CURSOR_INDEX);
		}
		else {
			nextImage = null;
		}

		boolean videoCursorHasDataAtStart = videoCursor.moveToFirst();
		if (videoCursorHasDataAtStart) {
			/* back to position before first entry to start the cursor like the rest. */
			videoCursor.moveToPrevious();
			nextVideo = readEntry(videoCursor, VIDEO_CURSOR_INDEX);
		}
		else {
			nextVideo = null;
		}

		boolean hasData = imageCursorHasDataAtStart || videoCursorHasDataAtStart;
		// When both cursors are empty, currentIndex stays at -1.
		if (hasData) {
			currentIndex = 0;
		}
		return hasData;
	}

	boolean isDone() {
		return currentIndex == totalCount;
	}

	public void close() {
		if (imageCursor != null) {
			imageCursor.close();
		}
		if (videoCursor != null) {
			videoCursor.close();
		}
	}

}
