// A stand-in for Facebook Audience Network's com.facebook.ads.AdSettings: the ad service can't be had here.
// Registering a test device is what makes the stand-in deliver test ads; without one every load ends in no fill.
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {

	private static final Set<String> testDevices = new HashSet<String>();

	public static synchronized void addTestDevice(String deviceIdHash) {
		testDevices.add(deviceIdHash);
	}

	static synchronized boolean isTestMode() {
		return !testDevices.isEmpty();
	}
}
