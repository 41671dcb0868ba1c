// A stand-in for the Instagram client (Instagram sign-in and the user's media from its API): nobody can
// sign in to Instagram here, so a fetch of the user's photos ends in "not signed in".
package com.ixneren.common.android.instagram;

import android.content.Context;

import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photopicker.R;

public class InstagramClient implements PhotoPickerActivity.Provider {

	@Override
	public int getTitle() {
		return R.string.photopicker_instagram_tab_label;
	}

	@Override
	public void fetchPhotos(Context context, PhotoPickerActivity.PhotoListener listener) {
		listener.onMessage(context.getString(R.string.photopicker_instagram_not_signed_in));
	}
}
