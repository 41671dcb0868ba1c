package com.ixneren.common.android.media.model;

import android.content.Context;

import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;

/**
 * Class that handle URI related to application assets, such as files that are packaged alongside
 * with the application itself.
 * 
 * Support the following URI prefixes: drawable://name 
 *                                      raw://name
 *                                      external://path
 */
public class AssetUri {

	private static final String PREFIX_RESOUCE_DRAWABLE = "drawable://";
	private static final String PREFIX_RESOUCE_RAW = "raw://";
	private static final String PREFIX_DEPRECATED = "res://";
	private static final String PREFIX_EXTERNAL = "external://";

	private String uri;

	/**
	 * Transient, so serialization skips it. Zero means either not looked up yet or not found.
	 */
	private transient int cachedResourceId;

	private AssetUri() {

	}

	public static AssetUri fromDrawable(String name) {
		AssetUri ret = new AssetUri();
		ret.uri = PREFIX_RESOUCE_DRAWABLE + name;
		return ret;
	}

	public static AssetUri fromRaw(String name) {
		AssetUri ret = new AssetUri();
		ret.uri = PREFIX_RESOUCE_RAW + name;
		return ret;
	}
	
	public static AssetUri fromExternal(String path) {
		AssetUri ret = new AssetUri();
		ret.uri = PREFIX_EXTERNAL + path;
		return ret;
	}

	public static AssetUri fromString(String uri) {
		AssetUri assetUri = new AssetUri();
		assetUri.uri = uri;
		return assetUri;
	}

	public boolean isFromResources() {
		return uri.startsWith(PREFIX_RESOUCE_DRAWABLE) || uri.startsWith(PREFIX_RESOUCE_RAW) || uri.startsWith(PREFIX_DEPRECATED);
	}
	
	public boolean isExternal() {
		return uri.startsWith(PREFIX_EXTERNAL);
	}

	public int getResourceId(Context context) {
		int ret = 0;
		// Only a non-zero id is cached. A name that getIdentifier cannot find makes it return 0,
		// so the lookup is repeated on every call.
		if (cachedResourceId != 0) {
			return cachedResourceId;
		}
		if (isFromResources()) {
			boolean isDrawable = uri.startsWith(PREFIX_RESOUCE_DRAWABLE) || uri.startsWith(PREFIX_DEPRECATED);
			String resource = isDrawable ? "drawable" : "raw";
			ret = context.getResources().getIdentifier(getName(), resource, AppEnvironment.getPackageName(context));
			cachedResourceId = ret;
		}
		return ret;
	}

	public String getName() {
		return uri.substring(uri.indexOf("://") + 3);
	}

	/**
	 * Unlike fromString, this checks that the string contains a "://" separator before accepting
	 * it.
	 */
	public static AssetUri fromAssetUriString(String assetUri) {
		AppLog.assertTrue(assetUri.contains("://"), "Not a legal uri representation: " + assetUri);
		
		AssetUri ret = new AssetUri();
		ret.uri = assetUri;
		return ret;
	}

	@Override
	public String toString() {
		return uri;
	}
}
