// A stand-in for the Facebook SDK's com.facebook.FacebookRequestError (the error of a failed Graph request).
package com.facebook;

public class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
