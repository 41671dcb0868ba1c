package com.ixneren.facebook;

/**
 * A stand-in for the maker's Facebook client (sign-in and photos through the Facebook SDK), which
 * can't be had here. The app only hands it around (SocialServices.getFacebook); no member is called.
 */
public class FacebookClient {
}
