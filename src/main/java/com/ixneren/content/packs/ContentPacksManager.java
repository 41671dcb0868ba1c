/*
 * Lazily creates a single shared instance; `init` must be called with a context before use. `init`
 * builds one `PackInstaller` and one `PackUnlocker` on the application context, and the unlocker
 * is given that installer. Both getters return null until `init` runs, and calling `init` again
 * replaces both objects.
 */
package com.ixneren.content.packs;

import android.content.Context;

/**
 * content packs manager
 * 
 */

public class ContentPacksManager {
	
	private static final String TAG = ContentPacksManager.class.getSimpleName();
	
	private PackInstaller installer;

	private PackUnlocker unlocker;
	
	private static ContentPacksManager instance;
	
	private ContentPacksManager() {
	}

	public static ContentPacksManager getInstance() {
		if (instance == null) {
			instance = new ContentPacksManager();
		}
		
		return instance;
	}
	
	public void init(Context context, String packsDir, String storagePath, PackInstaller.PackInstalledListener l) {
		Context appContext = context.getApplicationContext();
		
		installer = new PackInstaller(appContext, packsDir, storagePath, l);
		unlocker = new PackUnlocker(appContext, installer);
	}

	public PackInstaller getInstaller() {
		return installer;
	}

	public PackUnlocker getUnlocker() {
		return unlocker;
	}
	
}
