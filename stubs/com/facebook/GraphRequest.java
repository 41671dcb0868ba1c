// A stand-in for the Facebook SDK's com.facebook.GraphRequest (a Graph API request). The Graph API answers
// only a request made with a signed-in user's access token; nobody is signed in here, so every request
// ends in the error the API gives a request without one.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public void setVersion(String version) {
	}

	public void executeAsync() {
		// As in the SDK, the call returns at once and the callback runs later on the main thread.
		final GraphResponse response = new GraphResponse(null, accessToken == null
				? new FacebookRequestError("An active access token must be used to request " + graphPath)
				: new FacebookRequestError("The Graph API can't be reached for " + graphPath));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(response);
			}
		});
	}
}
