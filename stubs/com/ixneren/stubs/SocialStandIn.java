package com.ixneren.stubs;

import com.ixneren.common.android.instagram.InstagramClient;
import com.ixneren.facebook.FacebookClient;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photosuite.editor.gallery.SocialServices;

/**
 * A stand-in for the app's social services (Facebook and Instagram sign-in), which can't be had
 * here: no account can sign in, so the photo picker gets no social provider tabs.
 */
public class SocialStandIn implements SocialServices {
	private final FacebookClient facebook = new FacebookClient();
	private final InstagramClient instagram = new InstagramClient();

	public FacebookClient getFacebook() {
		return facebook;
	}

	public InstagramClient getInstagram() {
		return instagram;
	}

	public PhotoPickerActivity.Options.Source[] getPrimaryProviders() {
		return new PhotoPickerActivity.Options.Source[0];
	}

	public PhotoPickerActivity.Options.Source[] getSecondaryProviders() {
		return new PhotoPickerActivity.Options.Source[0];
	}
}
