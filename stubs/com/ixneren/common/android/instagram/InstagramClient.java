package com.ixneren.common.android.instagram;

/**
 * A stand-in for the maker's Instagram client (sign-in and photos through Instagram's API), which
 * can't be had here. The app only hands it around (SocialServices.getInstagram); no member is called.
 */
public class InstagramClient {
}
