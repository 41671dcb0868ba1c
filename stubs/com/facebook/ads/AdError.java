// A stand-in for Facebook Audience Network's com.facebook.ads.AdError: the ad service can't be had here.
package com.facebook.ads;

public class AdError {

	private final String errorMessage;

	AdError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
