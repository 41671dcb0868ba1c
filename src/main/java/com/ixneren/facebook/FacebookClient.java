package com.ixneren.facebook;

import android.content.Context;

import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photopicker.R;

/**
 * Facebook as a photo provider of the picker: the photos the signed-in user uploaded, fetched
 * through the Graph API.
 */
public class FacebookClient implements PhotoPickerActivity.Provider {

	@Override
	public int getTitle() {
		return R.string.photopicker_facebook_tab_label;
	}

	@Override
	public void fetchPhotos(final Context context, final PhotoPickerActivity.PhotoListener listener) {
		new FacebookUtil.FacebookPhotoFetcher() {
			@Override
			public void onNoPhotos() {
				listener.onMessage(context.getString(R.string.photopicker_no_photos));
			}

			@Override
			public void onPhotoFound(String thumbUrl, String url) {
				listener.onPhotoFound(thumbUrl, url);
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onError(String errorMessage) {
				listener.onMessage(errorMessage);
			}
		}.fetchUploadedPhotos("me", "source,picture");
	}
}
