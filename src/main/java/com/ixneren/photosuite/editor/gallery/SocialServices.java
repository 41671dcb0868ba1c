/*
 * Exposes a Facebook client and an Instagram client through one interface.
 */
package com.ixneren.photosuite.editor.gallery;

import com.ixneren.common.android.instagram.InstagramClient;
import com.ixneren.facebook.FacebookClient;

public interface SocialServices {
	FacebookClient getFacebook();
	
	InstagramClient getInstagram();
}
