/*
 * Runs one-time startup work in the app's main process. In any other process it logs and returns,
 * and a second call is reported and ignored. Otherwise it initializes logging, marks startup done
 * and releases initGate for waitForInit callers. It then installs auto-install packs on a
 * background thread, and on the calling thread unlocks initial packs, loads bundled and dynamic
 * fonts, and schedules the cleanup alarm.
 */
package com.ixneren.photosuite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.ixneren.common.Files;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.FeatureFlags;
import com.ixneren.common.android.textrendering.FontManager;
import com.ixneren.common.concurrent.Latch;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.photosuite.editor.CleanUpIntentService;
import com.ixneren.photosuite.editor.DocumentStorage;
import com.ixneren.textpicker.DynamicFontCatalog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Performs onetime app startup/initialization tasks.
 */
public class AppStartup {
	private static final String TAG = AppStartup.class.getSimpleName();
	private static AtomicBoolean startedFlag = new AtomicBoolean(false);
	private static boolean initialized = false;
	private static Latch initGate = new Latch();

	public static void waitForInit() throws InterruptedException {
		// Returns once performStartupTasks releases the gate, which happens right after logging is
		// set up, before packs and fonts are loaded.
		initGate.await();
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void performStartupTasks(final Context context) {
		if (AppEnvironment.isSeparateProcess(context)) {
			AppLog.info(TAG, AppEnvironment.getProcessName(context) + " is a separate process, shouldn't perform startup tasks");

			return;
		}

		// startup tasks may only run once
		if (startedFlag.getAndSet(true)) {
			ErrorReporter.getInstance().report(new IllegalStateException("Can't perform startup tasks more than once"));
			return;
		}

		AppLog.init();
		initialized = true;
		initGate.release();

		new Thread() {
			@Override
			public void run() {
				// Runs at background priority; any Throwable from the install is caught and only
				// logged, so it doesn't end the process.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				try {
					ContentPacksManager.getInstance().getInstaller().installAutoInstallPacks(context);
				} catch (Throwable ex) {
					AppLog.error(TAG, "Error installing auto installation packs");
				}
			}
		}.start();

		ContentPacksManager.getInstance().getUnlocker().unlockInitialPacks();

		String installationFolder = DocumentStorage.getPacksDir(context);
		FontManager.getInstance().loadFonts(Files.join(installationFolder, new String[]{ContentItem.ContentType.FONT.getValue()}));

		DynamicFontCatalog.installPreviouslyInstalledDynamicFonts(context);

		// setup the CleanUpIntentService to be started every day.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent cleanupServiceIntent = new Intent(CleanUpIntentService.getCleanupAlarmAction(context));
		// Request code 0 and no flags give the same PendingIntent on every start, so AlarmManager
		// replaces the earlier alarm rather than adding another.
		PendingIntent intent = PendingIntent.getBroadcast(context, 0, cleanupServiceIntent, 0);
		if (FeatureFlags.CLEANUP_NOW.isEnabled()) {
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), intent);
			AppLog.info(TAG, "Scheduled cleanup for right now.");
		} else {
			// RTC alarms don't wake the device; the first run comes an hour after startup, then
			// roughly daily.
			alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_DAY, intent);
		}
	}



}
