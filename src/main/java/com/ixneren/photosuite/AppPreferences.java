/*
 * Holds the app's persisted flags, install time and a CharacterSet in one process-wide instance,
 * loaded from the "photosuite" SharedPreferences file. The first getInstance call starts a
 * background read that fills every field and then releases loadGate. Each instance accessor, save
 * and saveAsync first calls awaitLoaded, so calls made before the read ends wait for it. Setters
 * change only memory until save or saveAsync writes the fields back.
 */
package com.ixneren.photosuite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixneren.common.CharacterSet;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.concurrent.Latch;

/**
 * Wrapper for app preferences.
 */
public class AppPreferences {

	private static final String TAG = AppPreferences.class.getSimpleName();
	
	/**
	 * Named timestamp but holds a CharacterSet; hasCharacter, addCharacter and reset work on it,
	 * and save stores its serialized form under "ts".
	 */
	private CharacterSet timestamp;
	private boolean hasRatedApp;
	private long installTime;
	private boolean updatePromptReported;
	private boolean dismissedUpdateDialog;
	private boolean hdMediaReminderDone;
	private boolean highEndTextureEnabled;
	private String queuedInstallId;
	private boolean promoPopupTracked;

	/**
	 * Static and released by the single background load, so one load serves the whole process.
	 */
	private static Latch loadGate = new Latch();

	private static AppPreferences instance;

	/**
	 * Returns an instance to the application preferences.
	 */
	public static AppPreferences getInstance(final Context context) {
		// Creates the instance on the first call only; later calls ignore their context and return
		// the same object.
		if (instance == null) {
			instance = new AppPreferences(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * Loads from prefs. Accessors wait via {@link #awaitLoaded()} until loading is done.
	 */
	private AppPreferences(final Context context) {
		AppEnvironment.runInBackground(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = context.getSharedPreferences("photosuite", 0);

				timestamp = CharacterSet.parse(sp.getString("ts", ""));
				hasRatedApp = sp.getBoolean("hra", false);

				// When "ins" is absent the current time is used, and save writes it back. Example:
				// a first load at time T with no key gives T and save stores T, so a later load
				// returns T rather than its own clock.
				installTime = sp.getLong("ins", System.currentTimeMillis());

				updatePromptReported = sp.getBoolean("upr", false);
				// Defaults differ per key: "dud", "uhet" and "ppt" read as true when absent, the
				// others as false.
				dismissedUpdateDialog = sp.getBoolean("dud", true);
                hdMediaReminderDone = sp.getBoolean("uhdmr", false);
                highEndTextureEnabled = sp.getBoolean("uhet", true);
				queuedInstallId  = sp.getString("qidl", null);
                promoPopupTracked = sp.getBoolean("ppt", true);

				// Released after all fields are assigned, so code unblocked by awaitLoaded sees
				// the full set.
				loadGate.release();
			}
		});
	}

	public void save(Context context) {
		awaitLoaded();

		SharedPreferences sp = context.getSharedPreferences("photosuite", 0);
		SharedPreferences.Editor spe = sp.edit();
		
		spe.putString("ts", timestamp.serialize());
		// Only true is written, so save never turns a stored "hra" of true back to false;
		// setRatedApp can likewise only set it.
		if (hasRatedApp) {
			spe.putBoolean("hra", true);
		} 
		spe.putBoolean("upr", updatePromptReported);
		spe.putLong("ins", installTime);
		spe.putBoolean("dud", dismissedUpdateDialog);
        spe.putBoolean("uhdmr", hdMediaReminderDone);
        spe.putBoolean("uhet", highEndTextureEnabled);
		spe.putString("qidl", queuedInstallId);
        spe.putBoolean("ppt", promoPopupTracked);

		spe.apply();
	}

	/**
	 * Saves preferences on a separate thread.
	 */
	public void saveAsync(Context context) {
		// Waits for the load on the calling thread before the new thread starts, and passes the
		// application context so the thread holds no Activity.
		awaitLoaded();

		final Context appContext = context.getApplicationContext();

		new Thread(){
			@Override
			public void run() {
				save(appContext);
			}
		}.start();
	}

	public boolean hasCharacter(char c) {
		awaitLoaded();

		return timestamp.contains(c);
	}

	/**
	 * Changes memory only and returns this for chaining; the change persists only after save or
	 * saveAsync.
	 */
	public AppPreferences addCharacter(char c) {
		awaitLoaded();

		timestamp.add(c);
		return this;
	}

	public AppPreferences reset() {
		awaitLoaded();

		timestamp = CharacterSet.parse("");
		return this;
	}

	public long getInstallTime() {
		awaitLoaded();

		return installTime;
	}

	public boolean isRatedApp() {
		awaitLoaded();

		return hasRatedApp;
	}

	public AppPreferences setRatedApp() {
		awaitLoaded();

		this.hasRatedApp = true;
		return this;
	}
	
	public boolean isDismissedUpdateDialog() {
		awaitLoaded();

		return dismissedUpdateDialog;
	}

	public void setDismissedUpdateDialog(boolean dismissedUpdateDialog) {
		awaitLoaded();

		this.dismissedUpdateDialog = dismissedUpdateDialog;
	}

	public AppPreferences setUpdatePromptReported(boolean b) {
		awaitLoaded();

		updatePromptReported = b;
		return this;
	}

	public boolean isUpdatePromptReported() {
		awaitLoaded();

		return updatePromptReported;
	}

    public AppPreferences setHdMediaReminderDone(boolean b) {
        awaitLoaded();

        hdMediaReminderDone = b;
        return this;
    }

    public boolean isHdMediaReminderDone() {
        awaitLoaded();

        return hdMediaReminderDone;
    }

    public AppPreferences setHighEndTextureEnabled(boolean b) {
        awaitLoaded();

        highEndTextureEnabled = b;
        return this;
    }

    public boolean isHighEndTextureEnabled() {
        awaitLoaded();

        return highEndTextureEnabled;
    }

	public void setQueuedInstallId(String installId) {
		awaitLoaded();

		this.queuedInstallId = installId;
	}

	public boolean isPromoPopupTracked() {
        awaitLoaded();

		return promoPopupTracked;
	}

	public void setPromoPopupTracked(boolean tracked) {
        awaitLoaded();

		promoPopupTracked = tracked;
	}

    /**
     * Upgrades old preferences to the new ones.
     */
    public static void upgradeOldPrefs(Context context) {
    	SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(context);
    	// Copied values reach the loaded instance only if this runs before getInstance starts its
    	// background read of this file.
    	SharedPreferences sp = context.getSharedPreferences("photosuite", 0);
    	
    	// "feu1" in the default preferences marks a finished migration, so the copy below runs
    	// once; later calls only log.
    	boolean upgraded = old.contains("feu1");
    	if (!upgraded) {
    		AppLog.info(TAG, "Upgrading old prefs to new prefs");
    		
    		CharacterSet timestamp = CharacterSet.parse(old.getString("ts", ""));
    		boolean hasRatedApp = old.getBoolean("hra", false);
    		long installTime = old.getLong("ins", System.currentTimeMillis());
    		boolean updatePromptReported = old.getBoolean("upr", false);
    		boolean dismissedUpdateDialog = old.getBoolean("dud", true);
    		
    		// Only the five older values are copied, with the same "hra" rule as save; the newer
    		// flags keep their load defaults.
    		SharedPreferences.Editor spe = sp.edit();
    		spe.putString("ts", timestamp.serialize());
    		if (hasRatedApp) {
    			spe.putBoolean("hra", true);
    		} 
    		spe.putBoolean("upr", updatePromptReported);
    		spe.putLong("ins", installTime);
    		spe.putBoolean("dud", dismissedUpdateDialog);
    		// commit writes synchronously, so the new file holds the copies before the old keys
    		// are removed below.
    		spe.commit();

    		spe = old.edit();
    		
    		for (String key : new String[]{"ins", "ts", "hra", "ins", "upr", "dud"}) {
    			spe.remove(key);
    		}

    		spe.putBoolean("feu1", true);
    		spe.apply();
    		
    		
    	} else {
    		AppLog.info(TAG, "No prefs to upgrade");
    	}
    }
    
    /**
     * Returns alternating key and value strings, seven pairs in all; the getters below look up the
     * first four keys through RemoteConfig.
     */
    public static String[] getDefaultRemoteConfig() {
    	return new String[] { "min_documents_for_showing_interstitials", "1",
    						  "export_size_small", "400",
                              "export_size_medium", "800",
                              "native_ad_in_doc_list", "true",
                              "packs_dir", "http://localhost:8642/",
                              "geocoding_base_url", "http://maps.google.com",
                              "terms_url", "http://localhost:8642/terms.html",
    						};
    }
    
    /**
     * The remote-config getters skip awaitLoaded because they use none of the loaded fields.
     */
    public int getMinDocumentsForInterstitials() {
    	return RemoteConfig.getInstance().getInt("min_documents_for_showing_interstitials");
    }

	public int getExportSizeSmall() {
		return RemoteConfig.getInstance().getInt("export_size_small");
	}

	public int getExportSizeMedium() {
		return RemoteConfig.getInstance().getInt("export_size_medium");
	}

	public boolean isNativeAdInDocList() {
	    return RemoteConfig.getInstance().getBoolean("native_ad_in_doc_list");
    }

	private void awaitLoaded() {
		// If the wait is interrupted, the exception is reported and the caller goes on without
		// waiting further.
		try {
			loadGate.await();
		} catch (InterruptedException e) {
			ErrorReporter.getInstance().report(e);
		}
	}

}
