// A stand-in for Facebook Audience Network's com.facebook.ads.Ad: the ad service can't be had here.
package com.facebook.ads;

public interface Ad {
}
