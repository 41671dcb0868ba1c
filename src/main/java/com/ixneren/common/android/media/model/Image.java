/*
 * Stores one element of a composition (photo, sticker, text, video or animated sticker, by type
 * code) with its file path, placement ratios, rotation, layer, border, corners, crop, filter, tags
 * and video playback settings. Placement setters pass values through sanitizeFloat, so NaN or
 * infinite input becomes a default. Several of them raise the movedManually flag, which
 * wasMovedManually combines with a manual width and a crop. clone copies every field, equals
 * compares every field and hashCode mixes them all, so a new field needs a place in all three.
 */
package com.ixneren.common.android.media.model;

import android.graphics.PointF;

import com.ixneren.common.Proguard;
import com.ixneren.common.math.Interpolation;

import java.util.HashSet;
import java.util.Set;

public class Image implements Proguard.Keep {

	/**
	 * Type codes stored in type. Nothing in this class branches on them.
	 */
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_STICKER = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_ANIMATED_STICKER = 4;

	private int type;
	private String filePath;
	private String contentItemId;
	private String extraProperties = "";
	/**
	 * Center position ratios. Setters replace NaN or infinite input with 0.5.
	 */
	private float centerXRatio;
	private float centerYRatio;

	/**
	 * Vertical scale; both the default and the setter's fallback are 1.
	 */
	private float scaleYRatio = 1;

	private float widthRatio;
	private boolean isWidthRatioManual;
	private boolean isMirrored;
	private float rotate;
	private float naturalRotate;
	/**
	 * Null means not set, which is exactly what the matching has methods test.
	 */
	private Float borderWidthRatio = null;
	private Float roundCornerFactor = null;
	private Integer borderColor = null;
	/**
	 * Used by the no-argument constructor. Both other constructors take the layer explicitly.
	 */
	private int layer = 5;
	private Crop crop = null;
	private String filterId = null;
	private String filteredPath = null;
	/**
	 * Stays null until setTags or the first addTag.
	 */
	private Set<String> tags = null;
	private ImageAreaOfInterest2 prominentFace;

	private int videoOffsetMs = 0;
	private float videoSpeedFactor = 1f;
	private float videoVolume = 0.8f;

	/**
	 * Raised by the center, mirror and non-random rotate setters. autoRepositionImage leaves it
	 * untouched.
	 */
	private boolean movedManually = false;
	
	public Image() {

	}

	/**
	 * An invalid center falls back to 0.5, an invalid width to 0.6 and an invalid rotation to 0.
	 */
	public Image(int type, String filePath, String contentItemId, float centerX, float centerY, float widthRatio, boolean isWidthRatioManual, float rotate, int layer) {

		this.type = type;
		this.filePath = filePath;
		this.contentItemId = contentItemId;
		this.centerXRatio = sanitizeFloat(centerX, 0.5f);
		this.centerYRatio = sanitizeFloat(centerY, 0.5f);
		this.widthRatio = sanitizeFloat(widthRatio, 0.6f);
		this.isWidthRatioManual = isWidthRatioManual;
		this.rotate = sanitizeFloat(rotate, 0f);
		this.layer = layer;
	}

	public Image(int type, String filePath, String contentItemId, int layer) {
		this.type = type;
		this.filePath = filePath;
		this.contentItemId = contentItemId;

		// Each value passes a fresh Math.random() result, in [0,1), to Interpolation.interpolate
		// with source range 0 to 1. Centers use target range 0.2 to 0.8, width 0.2 to 0.5 and
		// rotation -45 to 45. isWidthRatioManual and movedManually stay false.
		this.centerXRatio = Interpolation.interpolate(0, 1, (float) Math.random(), 0.2f, 0.8f);
		this.centerYRatio = Interpolation.interpolate(0, 1, (float) Math.random(), 0.2f, 0.8f);

		this.widthRatio = Interpolation.interpolate(0, 1, (float) Math.random(), 0.2f, 0.5f);

		this.rotate = Interpolation.interpolate(0, 1, (float) Math.random(), -45f, 45f);
		this.layer = layer;
	}

	public boolean wasMovedManually() {
		// True if any one of three things holds: a manual move, a manual width, or a crop.
		return movedManually || isWidthRatioManual() || hasCrop();
	}
	
	public void setProminentFace(ImageAreaOfInterest2 prominentFace) {
		this.prominentFace = prominentFace;
	}
	
	public ImageAreaOfInterest2 getProminentFace() {
		return prominentFace;
	}
	
	@Override
	public Image clone() {
		// Going through the constructor sanitizes the copied values again, which leaves values
		// that are already valid unchanged.
		Image ret = new Image(type, filePath, contentItemId, centerXRatio, centerYRatio,
				widthRatio, isWidthRatioManual, rotate, layer);
		ret.isMirrored = this.isMirrored;
		ret.borderWidthRatio = this.borderWidthRatio;
		ret.roundCornerFactor = this.roundCornerFactor;
		ret.borderColor = this.borderColor;
		ret.extraProperties = this.extraProperties;
		if (crop != null) {
			// Crop and tags are copied, so edits to the clone do not reach the original.
			// prominentFace is the same object in both.
			ret.crop = crop.clone();
		}
		ret.filterId = filterId;
		ret.filteredPath = filteredPath;
		ret.naturalRotate = naturalRotate;
		if (tags != null) {
			ret.tags = new HashSet<>(this.tags);
		}
		ret.prominentFace = prominentFace;
		ret.scaleYRatio = scaleYRatio;
		ret.movedManually = movedManually;
		ret.videoOffsetMs = videoOffsetMs;
		ret.videoSpeedFactor = videoSpeedFactor;
		ret.videoVolume = videoVolume;

		return ret;
	}

	public int getType() {		
		return type;
	}

	public String getPath() {
		return filePath;
	}
	
	public void setPath(String path) {
		this.filePath = path;
	}

	public String getContentItemId() {
		return contentItemId;
	}

	public void setContentItemId(String contentItemId) {
		this.contentItemId = contentItemId;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public String getFilteredPath() {
		return filteredPath;
	}
	
	public Set<String> getTags() {
		// Returns the live set, or null until tags are set or added. Changing the returned set
		// changes this image.
		return tags;
	}
	
	public String getEffectivePath() {
		// Falls back to the original file when no filtered version has been set.
		String ret = filteredPath;
		return ret == null ? filePath : ret;
	}

	public void setFilteredPath(String filteredPath) {
		this.filteredPath = filteredPath;
	}
	
	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	public int getLayer() {
		return layer;
	}

	public float getCenterXRatio() {
		return centerXRatio;
	}

	public float getCenterYRatio() {
		return centerYRatio;
	}
	
	public float getRotate() {
		return rotate;
	}
	
	public float getNaturalRotate() {
		return naturalRotate;
	}

	public float getWidthRatio() {
		return widthRatio;
	}
	
	public float getVideoVolume() { return videoVolume; }
	
	public boolean isWidthRatioManual() {
		return isWidthRatioManual;
	}

	public String getExtraProperties() {
		return extraProperties;
	}

	public void setExtraProperties(String extraProperties) {
		this.extraProperties = extraProperties;
	}

	public void setCenterXRatio(float value) {
		centerXRatio = sanitizeFloat(value, 0.5f);
		movedManually = true;
	}

	public void setCenterYRatio(float value) {
		centerYRatio = sanitizeFloat(value, 0.5f);
		movedManually = true;
	}
	
	/**
	 * Moves the center like the manual setters but leaves movedManually as it is, so automatic
	 * placement does not count as a user move.
	 */
	public void autoRepositionImage(PointF point) {
		centerXRatio = sanitizeFloat(point.x, 0.5f);
		centerYRatio = sanitizeFloat(point.y, 0.5f);
	}

	public void setRotate(float value) {
		// Counts as a manual rotation, so movedManually is set.
		setRotate(value, false);
	}
	
	/**
	 * Normalizes to (-180, 180]. For example, 190 becomes -170 and -540 becomes 180. movedManually
	 * is overwritten, not combined, so the one-argument form sets it and a random rotation clears it.
	 */
	public void setRotate(float value, boolean randomlyRotated) {
		rotate = sanitizeFloat(value, 0f);
		rotate = rotate % 360;
		if (rotate > 180) {
			rotate = rotate - 360;
		} else if (rotate <= -180) {
			rotate = rotate + 360;
		}
		
		movedManually = !randomlyRotated;
	}
	
	public void setNaturalRotate(float value) {
		naturalRotate = sanitizeFloat(value, 0f);
	}

	public void setWidthRatio(float value, boolean isWidthRatioManual) {
		// An invalid width falls back to 0.5 here.
		widthRatio = sanitizeFloat(value, 0.5f);
		this.isWidthRatioManual = isWidthRatioManual;
	}

	public boolean isMirrored() {
		return isMirrored;
	}

	public void setMirrored(boolean isMirrored) {
		this.isMirrored = isMirrored;
		movedManually = true;
	}
	
	public void setVideoVolume(float volume){
		// Stored as given, without sanitizeFloat.
		videoVolume = volume;
	}

	public Integer getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Integer color) {
		this.borderColor = color;
	}

	public Float getBorderWidthRatio() {
		return borderWidthRatio;
	}

	public void setBorderWidthRatio(Float ratio) {
		this.borderWidthRatio = ratio;
	}

	public boolean hasBorderWidthRatio() {
		return borderWidthRatio != null;
	}
	
	public Float getRoundCornerFactor() {
		return roundCornerFactor;
	}

	public void setRoundCornerFactor(Float factor) {
		this.roundCornerFactor= factor;
	}

	public boolean hasRoundCornerFactor() {
		return roundCornerFactor != null;
	}
	
	public boolean hasBorderColor() {
		return borderColor != null;
	}

	public Crop getCrop() {
		return crop;
	}

	public void setCrop(Crop crop) {
		// Any non-null crop makes hasCrop, and so wasMovedManually, true. Null removes the crop.
		this.crop = crop;
	}

	public boolean hasCrop() {
		return crop != null;
	}
	
	public float getScaleYRatio() {
		return scaleYRatio;
	}
	
	public void setScaleYRatio(float scaleRatio) {
		this.scaleYRatio = sanitizeFloat(scaleRatio, 1);
	}

	public int getVideoOffsetMs() {
		return videoOffsetMs;
	}

	public void setVideoOffsetMs(int videoOffsetMs) {
		this.videoOffsetMs = videoOffsetMs;
	}

	public float getVideoSpeedFactor() {
		return videoSpeedFactor;
	}

	public void setVideoSpeedFactor(float videoSpeedFactor) {
		this.videoSpeedFactor = videoSpeedFactor;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Image image = (Image) o;

		if (type != image.type) return false;
		// Float.compare treats NaN as equal to itself and tells -0.0 from 0.0, unlike ==.
		if (Float.compare(image.centerXRatio, centerXRatio) != 0) return false;
		if (Float.compare(image.centerYRatio, centerYRatio) != 0) return false;
		if (Float.compare(image.naturalRotate, naturalRotate) != 0) return false;
		if (Float.compare(image.rotate, rotate) != 0) return false;
		if (Float.compare(image.widthRatio, widthRatio) != 0) return false;
		if (isWidthRatioManual != image.isWidthRatioManual) return false;
		if (Float.compare(image.scaleYRatio, scaleYRatio) != 0) return false;
		if (isMirrored != image.isMirrored) return false;
		if (layer != image.layer) return false;
		if (videoOffsetMs != image.videoOffsetMs) return false;
		if (Float.compare(image.videoSpeedFactor, videoSpeedFactor) != 0) return false;
		if (Float.compare(image.videoVolume, videoVolume) != 0) return false;
		if (movedManually != image.movedManually) return false;
		if (filePath != null ? !filePath.equals(image.filePath) : image.filePath != null)
			return false;
		if (contentItemId != null ? !contentItemId.equals(image.contentItemId) : image.contentItemId != null)
			return false;
		if (extraProperties != null ? !extraProperties.equals(image.extraProperties) : image.extraProperties != null)
			return false;
		if (borderWidthRatio != null ? !borderWidthRatio.equals(image.borderWidthRatio) : image.borderWidthRatio != null)
			return false;
		if (roundCornerFactor != null ? !roundCornerFactor.equals(image.roundCornerFactor) : image.roundCornerFactor != null)
			return false;
		if (borderColor != null ? !borderColor.equals(image.borderColor) : image.borderColor != null)
			return false;
		if (crop != null ? !crop.equals(image.crop) : image.crop != null)
			return false;
		if (filterId != null ? !filterId.equals(image.filterId) : image.filterId != null)
			return false;
		if (filteredPath != null ? !filteredPath.equals(image.filteredPath) : image.filteredPath != null)
			return false;
		if (tags != null ? !tags.equals(image.tags) : image.tags != null)
			return false;
		return prominentFace != null ? prominentFace.equals(image.prominentFace) : image.prominentFace == null;

	}

	@Override
	public int hashCode() {
		int result = type;
		result = 31 * result + (filePath != null ? filePath.hashCode() : 0);
		result = 31 * result + (contentItemId != null ? contentItemId.hashCode() : 0);
		result = 31 * result + (extraProperties != null ? extraProperties.hashCode() : 0);
		// +0.0f and -0.0f both hash to 0 here because != treats them as equal. equals tells them
		// apart, and unequal objects may share a hash.
		result = 31 * result + (centerXRatio != +0.0f ? Float.floatToIntBits(centerXRatio) : 0);
		result = 31 * result + (centerYRatio != +0.0f ? Float.floatToIntBits(centerYRatio) : 0);
		result = 31 * result + (naturalRotate != +0.0f ? Float.floatToIntBits(naturalRotate) : 0);
		result = 31 * result + (rotate != +0.0f ? Float.floatToIntBits(rotate) : 0);
		result = 31 * result + (widthRatio != +0.0f ? Float.floatToIntBits(widthRatio) : 0);
		result = 31 * result + (isWidthRatioManual ? 1 : 0);
		result = 31 * result + (scaleYRatio != +0.0f ? Float.floatToIntBits(scaleYRatio) : 0);
		result = 31 * result + (isMirrored ? 1 : 0);
		result = 31 * result + (borderWidthRatio != null ? borderWidthRatio.hashCode() : 0);
		result = 31 * result + (roundCornerFactor != null ? roundCornerFactor.hashCode() : 0);
		result = 31 * result + (borderColor != null ? borderColor.hashCode() : 0);
		result = 31 * result + layer;
		result = 31 * result + (crop != null ? crop.hashCode() : 0);
		result = 31 * result + (filterId != null ? filterId.hashCode() : 0);
		result = 31 * result + (filteredPath != null ? filteredPath.hashCode() : 0);
		result = 31 * result + (tags != null ? tags.hashCode() : 0);
		result = 31 * result + videoOffsetMs;
		result = 31 * result + (videoSpeedFactor != +0.0f ? Float.floatToIntBits(videoSpeedFactor) : 0);
		result = 31 * result + (videoVolume != +0.0f ? Float.floatToIntBits(videoVolume) : 0);
		result = 31 * result + (prominentFace != null ? prominentFace.hashCode() : 0);
		result = 31 * result + (movedManually ? 1 : 0);
		return result;
	}

	public boolean hasTag(String tag) {
		// Gives false when the set is null or the tag is null.
		return tags != null && tag != null && tags.contains(tag);
	}
	
	public void addTag(String tag){
		if (tags == null) {
			tags = new HashSet<>();
		}
		tags.add(tag);
	}
	
	/**
	 * Replaces NaN and both infinities with the caller's default. Every other value passes through
	 * unchanged, including values outside any expected range.
	 */
	private static final float sanitizeFloat(float value, float defaultValue) {
		if (Float.isInfinite(value) || Float.isNaN(value)) {
			return defaultValue;
		}
		
		return value;
	}
}
