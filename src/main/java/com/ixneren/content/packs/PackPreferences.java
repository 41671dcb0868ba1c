/*
 * Keeps all content-pack state in one lazily created object that reads every value from `Prefs` on
 * construction and writes every value back in a single commit on `save`. `PackInstaller` and
 * `PackUnlocker` hand their collections in through the package-private setters and then call
 * `save`. Cached `ContentPack` objects are stored as a list of Gson JSON strings and parsed back
 * on load. Each field is read and written under one fixed key string, and the load key and save
 * key must stay identical or the stored value is lost.
 */
package com.ixneren.content.packs;

import android.content.Context;

import com.google.gson.Gson;
import com.ixneren.common.android.DebugLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.prefs.Prefs;
import com.ixneren.common.android.prefs.PrefsFactory;
import com.ixneren.content.catalog.ContentPack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * keeps all preferences in one object, which is loaded when
 * needed and saved when needed.
 *
 */
public class PackPreferences {
	private Set<String> installedIds;
	private Set<String> unlockedIds;
	
	private boolean notificationsEnabled;
	
	private Map<String,Long> unlockTimes;
	private Map<String,Long> installTimes;

	/**
	 * keep a list of the id's of recently used packs
	 */
	private List<String> recentPackIds;
	private boolean hasSeenNewPackNotice;
	
	/**
	 * Keyed by pack id, so packs sharing an id keep only the last one added.
	 */
	private Map<String, ContentPack> packs;
	
	private static PackPreferences instance;
	
	private PackPreferences(Context c) {
		Prefs preferences = PrefsFactory.get(c);
		
		installedIds = preferences.getStringSet("com.ixneren.contentpacks.ip", new HashSet<String>());
		unlockedIds = preferences.getStringSet("com.ixneren.contentpacks.up", new HashSet<String>());
		
		// Notifications default to enabled when nothing is stored yet.
		notificationsEnabled = preferences.getBoolean("com.ixneren.contentpacks.sn", true);
		
		unlockTimes = preferences.getLongMap("com.ixneren.contentpacks.ut", new HashMap<String, Long>());
		installTimes = preferences.getLongMap("com.ixneren.conttentpacks.it", new HashMap<String, Long>());

		hasSeenNewPackNotice = preferences.getBoolean("com.ixneren.contentpacks.hsrnai", false);
		recentPackIds = preferences.getStringList("com.ixneren.contentpacks.rus", new ArrayList<String>());
		
		List<String> jsonPacks = preferences.getStringList("com.ixneren.contentpacks.dap", new ArrayList<String>());
		// Must stay last: `loadPacks` may call `save`, which writes every field above, so all of
		// them have to be loaded first.
		loadPacks(c, jsonPacks);
	}
	
	/**
	 * Holds the application context rather than the caller's, and synchronisation keeps concurrent
	 * first calls from building two instances.
	 */
	public static synchronized PackPreferences getInstance(Context c) {
		if (instance == null) {
			instance = new PackPreferences(c.getApplicationContext());
		}
		
		return instance;
	}
	
	/**
	 * Starts a new thread for each call; `save` is synchronized, so overlapping saves run one
	 * after another.
	 */
	public void saveAsync(Context c) {
		final Context appContext = c.getApplicationContext();
		Thread t = new Thread() {
			@Override
			public void run() {
				save(appContext);
			}
		};
		t.start();
	}
	
	/**
	 * Writes every field, including values no caller changed, then issues one commit.
	 */
	public synchronized void save(Context c) {
		Prefs preferences = PrefsFactory.get(c);
		
		preferences.putStringSet("com.ixneren.contentpacks.ip", installedIds);
		preferences.putStringSet("com.ixneren.contentpacks.up", unlockedIds);
		
		preferences.putBoolean("com.ixneren.contentpacks.sn", notificationsEnabled);
		
		preferences.putLongMap("com.ixneren.contentpacks.ut", unlockTimes);
		preferences.putLongMap("com.ixneren.conttentpacks.it", installTimes);
		
		preferences.putBoolean("com.ixneren.contentpacks.hsrnai", hasSeenNewPackNotice);
		preferences.putStringList("com.ixneren.contentpacks.rus", recentPackIds);
		
		preferences.putStringList("com.ixneren.contentpacks.dap", 
				serializePacks());
		
		preferences.commit();
	}
	
	/**
	 * Any pipe in a pack's JSON is reported and replaced with a blank before storing, so the
	 * stored pack can differ from the one in memory: a value "a|b" is saved as "a b".
	 */
	private List<String> serializePacks() {
		Gson gson = new Gson();
		List<String> jsonPacks = new ArrayList<String>(packs.size());
		for (ContentPack pack : packs.values()) {
			String json = gson.toJson(pack);
			if (json.contains("|")) {
				ErrorReporter.getLog().report(new IllegalStateException("Replacing pipes in json with blanks: " + json));
				json = json.replace("|", " ");
			}
			jsonPacks.add(json);
		}
		
		return jsonPacks;
	}

	/**
	 * Unlike `getUnlockedIds`, this returns the live set, so the caller's changes alter this
	 * object directly until `setInstalledIds` replaces it with a copy.
	 */
	Set<String> getInstalledIds() {
		return installedIds;
	}
	
	void setInstalledIds(Set<String> installedIds) {
		this.installedIds = new HashSet<String>(installedIds);
	}
	
	synchronized Set<String> getUnlockedIds() {
		return new HashSet<String>(unlockedIds);
	}
	
	synchronized void setUnlockedIds(Set<String> unlockedIds) {
		this.unlockedIds = new HashSet<String>(unlockedIds);
	}
	
	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}
	
	public void setNotificationsEnabled(boolean enabled) {
		this.notificationsEnabled = enabled;
	}

	/**
	 * Returned and stored by reference, with no copy and no lock, unlike the unlocked ids.
	 */
	Map<String, Long> getUnlockTimes() {
		return unlockTimes;
	}
	
	void setUnlockTimes(Map<String, Long> unlockTimes) {
		this.unlockTimes = unlockTimes;
	}
	
	/**
	 * Returns a fresh copy, so the caller's edits reach storage only after `setInstallTimes` and
	 * `save`.
	 */
	synchronized Map<String, Long> getInstallTimes() {
		Map<String, Long> result = new HashMap<String, Long>();
		result.putAll(installTimes);
		return result;
	}
	
	/**
	 * Keeps the caller's map itself, so later changes to it are saved too.
	 */
	synchronized void setInstallTimes(final Map<String, Long> installTimes) {
		this.installTimes = installTimes;
	}

	/**
	 * A live view of the map, so it reflects packs added after the call.
	 */
	Collection<ContentPack> getPacks() {
		return packs.values();
	}
	
	void addPack(ContentPack pack) {
		packs.put(pack.getId(), pack);
	}
	
	/**
	 * A string that fails to parse is logged along with the whole stored list, reported and
	 * skipped. If any failed, `save` rewrites storage with only the packs that parsed.
	 */
	private void loadPacks(Context context, List<String> packStrings) {
		Gson gson = new Gson();
		packs = new HashMap<String, ContentPack>(packStrings.size());
		boolean replacedBrokenJsons = false;
		for (String jsonPack : packStrings) {
			try {
				ContentPack contentPack = gson.fromJson(jsonPack, ContentPack.class);
				addPack(contentPack);
			} catch (Throwable t) {
				DebugLog debugLog = ErrorReporter.getLog();
				debugLog.log("Malformed json:" + jsonPack);
				debugLog.log("Entire value:" + packStrings);
				debugLog.report(t);
				
				replacedBrokenJsons = true;
			}
		}
		
		if (replacedBrokenJsons) {
			save(context);
		}
	}
	
	public List<String> getRecentPackIds() {
		return recentPackIds;
	}
	
	/**
	 * Moves the id to the front without duplicating it: for example, [a, b, c] marked with c
	 * becomes [c, a, b]. The list is never trimmed and is not saved here.
	 */
	public void markRecentlyUsed(String packId) {
		int index = recentPackIds.indexOf(packId);
		if (index >= 0) {
			recentPackIds.remove(index);
		}
		recentPackIds.add(0, packId);
	}
	
}
