/*
 * Singleton that turns coordinates into a locality name. It uses the platform Geocoder first, then
 * the Google web geocoder when remote config allows. A full Wi-Fi lock is held only while lookups
 * run, and the finally block releases it on every return path. Each outcome is logged as a
 * GeoCodingStatus analytics event. Both geocoders are created on first use and reused afterwards.
 */
package com.ixneren.common.android.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiManager;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.HttpDownloader;
import com.ixneren.common.android.RemoteConfig;

import java.util.List;
import java.util.Locale;

/**
 * Decodes longitude, latitude pairs into localities. Localities are decoded in
 * three steps: <br/>
 * 1) Check if there are any coordinates to decode (to avoid decoding
 * 0.0,0.0)<br/>
 * 2) Use Android's Geocoder and return the result (if any)<br/>
 * 3) If allowed by the server configuration, look in Google Maps servers
 * for decoding.
 * 
 */
public class ReverseGeocoder {
	private static final String TAG = ReverseGeocoder.class.getSimpleName();

	/**
	 * Created on the first getInstance call and shared afterwards.
	 */
	private static ReverseGeocoder instance;

	/**
	 * Built with the default locale in effect at the first lookup, and kept with that locale
	 * after.
	 */
	private Geocoder geocoder;
	private GoogleGeocoder googleGeocoder;

	private ReverseGeocoder() {
	}

	public static ReverseGeocoder getInstance() {
		if (instance == null) {
			instance = new ReverseGeocoder();
		}
		return instance;
	}

	public String getLocality(Context context, double latitude, double longitude) {
		AppLog.trace();

		WifiManager.WifiLock lock = null;

		try {
			String locality = null;

			// Only both values exactly zero are skipped; (0.0, 51.5) still gets looked up.
			if (latitude == 0f && longitude == 0f) {
				AnalyticsProvider.getAnalytics().logEvent("GeoCodingStatus", GeocodingStatus.ZERO_COORDINATES.label);
				AppLog.warn(TAG, "Zero coordinates. Is your camera configured to store geo info on the photos?");

			} else if (!HttpDownloader.isNetworkAvailable(context)) {
				AnalyticsProvider.getAnalytics().logEvent("GeoCodingStatus", GeocodingStatus.NO_NETWORK.label);
				AppLog.warn(TAG, "Can't decode coordinates while not in network");
			} else {

				WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

				lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "fdm");
				// The lock stays held across both lookups; an early return still runs the finally
				// release.
				lock.acquire();

				locality = lookupGeocoderLocality(context, latitude, longitude);
				if (locality != null) {
					AnalyticsProvider.getAnalytics().logEvent("GeoCodingStatus", GeocodingStatus.GEOCODER_SUCCESS.label);
					return locality;
				}

				if (RemoteConfig.getInstance().getBoolean("googleMapDecodingAllowed")) {
					// A geocoder miss is logged as GeocoderError only here; when Google is
					// disallowed, GoogleMapsDisallowed is logged instead.
					AnalyticsProvider.getAnalytics().logEvent("GeoCodingStatus", GeocodingStatus.GEOCODER_ERROR.label);
					locality = lookupGoogleLocality(latitude, longitude);
					if (locality != null) {
						AnalyticsProvider.getAnalytics().logEvent("GeoCodingStatus", GeocodingStatus.GOOGLE_MAPS_SUCCESS.label);
						return locality;
					} else {
						AnalyticsProvider.getAnalytics().logEvent("GeoCodingStatus", GeocodingStatus.GOOGLE_MAPS_ERROR.label);
						return null;
					}
				} else {
					AnalyticsProvider.getAnalytics().logEvent("GeoCodingStatus", GeocodingStatus.GOOGLE_MAPS_DISALLOWED.label);
				}

			}
			// Null here means zero coordinates, no network, or a geocoder miss with Google lookups
			// disallowed.
			return locality;

		} finally {
			// isHeld guards against releasing a lock whose acquire never took effect.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

	}

	private String lookupGoogleLocality(double latitude, double longitude) {
		AppLog.trace();

		if (googleGeocoder == null) {
			googleGeocoder = new GoogleGeocoder();
		}

		return googleGeocoder.lookupLocality(latitude, longitude);
	}

	private String lookupGeocoderLocality(Context context, double latitude, double longitude) {
		AppLog.trace();

		String locality = null;

		try {
			if (geocoder == null) {
				geocoder = new Geocoder(context, Locale.getDefault());
			}

			// Only the first address is requested, so the result depends on the platform's
			// ranking.
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

			if (addresses.size() > 0) {
				Address address = addresses.get(0);

				// The sub-locality is preferred, and the locality is the fallback, which may
				// itself be null.
				String city = address.getSubLocality();

				if (city != null) {
					locality = city;
				} else {
					locality = address.getLocality();
				}
			}
		} catch (Exception e) {
			// Any failure becomes a reported error and a null result, so getLocality goes on to
			// the Google step.
			ErrorReporter.getInstance().report(e);
		}

		return locality;
	}

	private static enum GeocodingStatus {

		/**
		 * The labels are the values sent to analytics, so renaming them changes the reported data.
		 */
		NO_NETWORK("NoNetwork"), ZERO_COORDINATES("ZeroCoordinates"), GEOCODER_ERROR("GeocoderError"), GOOGLE_MAPS_ERROR("GoogleMapsError"), GOOGLE_MAPS_DISALLOWED(
				"GoogleMapsDisallowed"), GEOCODER_SUCCESS("GeocoderSuccess"), GOOGLE_MAPS_SUCCESS("GoogleMapsSuccess");

		/**
		 * the value logged for this status in Analytics
		 */
		private String label;

		GeocodingStatus(String label) {
			this.label = label;
		}
	}

}
