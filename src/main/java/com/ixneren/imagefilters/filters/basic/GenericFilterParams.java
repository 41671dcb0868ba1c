/*
 * Carries settings for four adjustments, each guarded by its own enabled flag: color (saturation,
 * contrast, brightness), a secondary color matrix, a vignette and an overlay, and moves them
 * across a Parcel. The parcel constructor and writeToParcel must keep the same field order,
 * because values are read back by position.
 */
package com.ixneren.imagefilters.filters.basic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class GenericFilterParams implements Parcelable {

	public boolean colorSettingsEnabled = false;
	public float saturation = 1f;
	public float contrast = 0f;
	public float brightness = 0f;
	
	public boolean secondaryMatrixEnabled = false;
	/**
	 * The arrays and the URI have no default and stay null until set.
	 */
	public float secondaryMatrix[];
	
	public boolean vignetteEnabled = false;
	public float vignetteRadius;
	public float vignettePositions[];
	public int vignetteColors[];
	
	public boolean overlayEnabled = false;
	public float overlayAlpha = 1f;
	public String overlayBitmapUri;

	
	public GenericFilterParams() {
	}
	
	/**
	 * Fields are read in writeToParcel's order; each boolean travels as a single byte, and any
	 * nonzero byte means true.
	 */
	public GenericFilterParams(Parcel parcel) {
		colorSettingsEnabled = parcel.readByte() != 0;
		saturation = parcel.readFloat();
		contrast = parcel.readFloat();
		brightness = parcel.readFloat();
		secondaryMatrixEnabled = parcel.readByte() != 0;
		// writeFloatArray, writeIntArray and writeString accept null, and the matching create and
		// read calls return null again, so unset arrays and URIs survive the round trip.
		secondaryMatrix = parcel.createFloatArray();
		vignetteEnabled = parcel.readByte() != 0;
		vignetteRadius = parcel.readFloat();
		vignettePositions = parcel.createFloatArray();
		vignetteColors = parcel.createIntArray();
		overlayEnabled = parcel.readByte() != 0;
		overlayAlpha = parcel.readFloat();
		overlayBitmapUri = parcel.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adding or moving a field needs the same change in the parcel constructor, or every later
		// field is read from the wrong position.
		dest.writeByte( (byte) (colorSettingsEnabled ? 1 : 0));
		dest.writeFloat(saturation);
		dest.writeFloat(contrast);
		dest.writeFloat(brightness);
		dest.writeByte( (byte) (secondaryMatrixEnabled ? 1 : 0));
		dest.writeFloatArray(secondaryMatrix);
		dest.writeByte( (byte) (vignetteEnabled ? 1 : 0));
		dest.writeFloat(vignetteRadius);
		dest.writeFloatArray(vignettePositions);
		dest.writeIntArray(vignetteColors);
		dest.writeByte( (byte) (overlayEnabled ? 1 : 0));
		dest.writeFloat(overlayAlpha);
		dest.writeString(overlayBitmapUri);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<GenericFilterParams> CREATOR = new Creator<GenericFilterParams>() {

		@Override
		public GenericFilterParams createFromParcel(Parcel source) {
			return new GenericFilterParams(source);
		}

		@Override
		public GenericFilterParams[] newArray(int size) {
			return new GenericFilterParams[size];
		}
	};
	
	@Override
	public String toString() {
		// Arrays.toString prints the array contents, or "null" for an unset array.
		return String.format("GenericFilterParams \n"
				+ "[isColorSettingsEnabled=%s, saturation=%s, contrast=%s, brightness=%s, \n"
				+ "isSecondaryMatrixEnabled=%s, secondaryMatrix=%s, \n"
				+ "isVignetteEnabled=%s, vignetteRadius=%s, vignettePositions=%s, vignetteColors=%s, \n"
				+ "isOverlayEnabled=%s, overlayAlpha=%s, overlayBitmapUri=%s]", 

				colorSettingsEnabled, saturation, contrast, brightness,
				secondaryMatrixEnabled, Arrays.toString(secondaryMatrix),
				vignetteEnabled, vignetteRadius,  Arrays.toString(vignettePositions),  Arrays.toString(vignetteColors),
				overlayEnabled, overlayAlpha,  overlayBitmapUri

		);
	}

}
