package com.ixneren.common.android.geocode;

import com.ixneren.common.HttpUtils;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.DebugLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.RemoteConfig;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GoogleGeocoder {
	private static final String TAG = GoogleGeocoder.class.getSimpleName();

	private final Locale locale;

	GoogleGeocoder() {
		// The locale is fixed when the object is built, and it sets the response language.
		locale = Locale.getDefault();
	}

	/**
	 * Looks up (or geocode, or decode) a longitude, latitude pair in Google Maps API.
	 * 
	 * @return the locality, null if none was found (or any error occurred).
	 */
	String lookupLocality(double latitude, double longitude) {
		// The coordinates are appended with Double.toString. For example, 40.7 and -74.0 give
		// "latlng=40.7,-74.0".
		String url = RemoteConfig.getInstance().getString("geocoding_base_url") + "/maps/api/geocode/json?sensor=true&latlng=" + latitude + "," + longitude + "&language=" + locale.getLanguage();
		return fetchLocality(url);
	}

	/**
	 * Performs the actual communication with the Google servers for geocoding, on the provided url. The url is
	 * usually built by {@link #lookupLocality(double, double)}.
	 */
	String fetchLocality(String url) {
		String locality = null;

		byte[] buf = new byte[20 * 1024];

		DebugLog debugLog = ErrorReporter.getInstance();

		String result = null;
		AppLog.debug(TAG, "reading: " + url);

		try {
			result = HttpUtils.downloadAsString(url, null, 15000, 15000, buf);
			locality = parseLocality(result);
			// A response without a locality is reported but still returns null.
			if (locality == null) {
				debugLog.report(new IllegalStateException("No locality in google maps result - url was [" + url + "]"));
			}
		} catch (Exception e) {
			// result is non-null only when the download worked and parsing threw. The reported
			// body is cut to 2048 characters.
			if (result != null) {
				String resultShort = result.length() > 2048 ? result.substring(0, 2048) : result;
				debugLog.report("Google Maps returned [" + resultShort + "]");
			}
			debugLog.report(e);
		}

		return locality;

	}

	/**
	 * Parses the locality, if any, from a Google maps JSON response
	 * 
	 * @param result
	 *            the JSON response from Google Maps
	 * @return the locality, null if no locality is found
	 * @throws JSONException
	 *             if anything is not valid Geocoder JSON
	 */
	String parseLocality(String result) throws JSONException {
		String locality = null;
		JSONObject jsonObject = new JSONObject(result);

		// A missing "results", "address_components" or "types" key throws a JSONException, which
		// fetchLocality catches.
		JSONArray resultsArray = jsonObject.getJSONArray("results");

		// go over results
		for (int i = 0; i < resultsArray.length(); i++) {

			// go over addressComponents that build such result
			JSONArray addressComponentsArray = resultsArray.getJSONObject(i).getJSONArray("address_components");
			for (int j = 0; j < addressComponentsArray.length(); j++) {

				JSONObject addressComponent = addressComponentsArray.getJSONObject(j);

				JSONArray types = addressComponent.getJSONArray("types");

				for (int k = 0; k < types.length(); k++) {
					// The first component typed "locality", taken in result order, wins, and its
					// short_name is returned.
					if (types.getString(k).equals("locality")) {
						locality = addressComponent.getString("short_name");
						if (locality != null) {
							return locality;
						}
					}
				}

			}

		}

		return locality;
	}
}
