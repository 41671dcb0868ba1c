/*
 * Builds paths under the app's external files directory: the root is resolved once and cached in a
 * static field, and each other path joins a fixed folder name or an id onto it. A null context or
 * unavailable storage yields null, which the directory helpers pass straight back.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.os.Environment;

import com.ixneren.common.Files;
import com.ixneren.common.android.media.model.AssetUri;

import java.io.File;

public abstract class AppStorageDirs {

	private static String rootPath;
	
	public static String getRoot(Context context) {
		if (null == context) {
			AppLog.assertFail("Passed null context to getRoot - returning null!");
			return null;
		}
				
		// Only a successful lookup is cached, so after a failure the next call asks the context
		// again.
		if (null != rootPath) {
			return rootPath;
		}
		File extDir=context.getExternalFilesDir(null);
		if (null==extDir) {
			// Storage state and the internal files dir are recorded for error reports before
			// giving up.
			DebugLog debugLog = ErrorReporter.getInstance();

			debugLog.setKeyValue("ExternalStorageState", Environment.getExternalStorageState());
			debugLog.setKeyValue("FilesDir", String.valueOf(context.getFilesDir()));
			
			return null;
		}
	
		rootPath = extDir.getAbsolutePath();
		
		return rootPath;
	}
	
	public static String getPacksDir(Context context) {
		String root=getRoot(context);
		if (root==null) {
			return root;
		}
		
		return Files.join(root, "packs");
	}
	
	public static String getCustomImagesDir(Context context) {
		String root=getRoot(context);
		if (root==null) {
			return root;
		}
		
		return Files.join(root, "custom_images");
	}
	
	private static String getStickersDir(Context context) {
		String packsDir=getPacksDir(context);
		if (packsDir==null) {
			return packsDir;
		}
		
		return Files.join(packsDir, "stickers");
	}
	
	public static String getStickerPath(Context context, AssetUri stickerUri) {
		String stickersDir = getStickersDir(context);
		return Files.join(stickersDir, stickerUri.getName());
	}
	
	public static String getPackPath(Context context, String packId) {
		String packsDir = getPacksDir(context);
		if (packsDir==null) {
			return packsDir;
		}
		
		return Files.join(packsDir, packId);
	}
}
