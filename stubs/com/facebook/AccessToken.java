// A stand-in for the Facebook SDK's com.facebook.AccessToken (Facebook Login): nobody can sign in to
// Facebook here, so there is never a current access token.
package com.facebook;

public final class AccessToken {
	private static AccessToken currentAccessToken;

	private AccessToken() {
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}
}
