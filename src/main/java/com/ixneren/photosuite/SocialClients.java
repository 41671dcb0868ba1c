package com.ixneren.photosuite;

import com.ixneren.common.android.instagram.InstagramClient;
import com.ixneren.facebook.FacebookClient;
import com.ixneren.photosuite.editor.gallery.SocialServices;

/**
 * The app's Facebook and Instagram clients, handed to the gallery code through SocialHolder.
 */
public class SocialClients implements SocialServices {

	@Override
	public FacebookClient getFacebook() {
		return new FacebookClient();
	}

	@Override
	public InstagramClient getInstagram() {
		return new InstagramClient();
	}
}
