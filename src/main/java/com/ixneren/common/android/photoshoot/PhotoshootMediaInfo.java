/*
 * Describes one photo or video inside a Photoshoot. It adds location, bucket name and face
 * rectangles to MediaInfo, and sets the orientation field it inherits. The face rects start as the
 * constructor argument and can later be replaced through setFaceRects.
 */
package com.ixneren.common.android.photoshoot;

import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.List;

/**
 * Contains information about a single media item that is part of a Photoshoot
 */
public class PhotoshootMediaInfo extends MediaInfo {
	private double longitude;
	private double latitude;
	/**
	 * Face rectangles; null until set.
	 */
	private List<ImageAreaOfInterest2> faceRects;
	private String bucketName;

	public PhotoshootMediaInfo(String fullMediaUri, List<ImageAreaOfInterest2> faceRects, long dateTaken, String bucketName, double longitude, double latitude, int naturalOrientation, MediaType mediaType) {
		// The second argument is passed to MediaInfo as null.
		super(fullMediaUri, null, mediaType, dateTaken);
		this.faceRects = faceRects;
		this.bucketName = bucketName;
		this.longitude = longitude;
		this.latitude = latitude;
		// Assigned directly because the field belongs to MediaInfo.
		this.naturalOrientation = naturalOrientation;
	}

	public void setFaceRects(List<ImageAreaOfInterest2> faceRects) {
		this.faceRects = faceRects;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	@Override
	public MediaType getMediaType() {
		// Returns the type given to the constructor.
		return mediaType;
	}

	@Override
	public String toString() {
		return "PhotoshootMediaInfo{" +
				super.toString() +
				"faceRects=" + faceRects +
				", bucketName='" + bucketName + '\'' +
				", longitude=" + longitude +
				", latitude=" + latitude +
				'}';
	}
}
