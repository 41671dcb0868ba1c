/*
 * Decides which catalog packs may be installed: a pack counts as unlocked when it is not locked or
 * its id is in the unlocked set. Unlocked ids and unlock times live in static collections seeded
 * from `PackPreferences` in the constructor and written back by `saveState` after each change.
 * Date-based packs unlock when today falls in their yearly day-of-year window or within a set
 * number of days after a listed date. Other packs unlock one at a time on request, and
 * `unlockNextPack` tries date-based packs first. It also builds the new-pack notification,
 * composing an icon image as a darkened blurred backdrop behind the centred icon.
 */
package com.ixneren.content.packs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.DateUtil;
import com.ixneren.common.Files;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.DebugLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.notification.NotificationInfo;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ui.DownloadPacksCardsActivity;
import com.ixneren.contentpacks.lib.R;
import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.filters.basic.BlurImageFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * content pack unlocker.
 *
 */
public class PackUnlocker {
	private static final String TAG = PackUnlocker.class.getSimpleName();
	
	private Context appContext;
	/**
	 * Static, so every instance shares these collections. A second construction adds the stored
	 * values to them rather than replacing them.
	 */
	private static Set<String> unlockedIds = new HashSet<String>();
	private static Map<String, Long> unlockTimes = new HashMap<String, Long>();
	private PackInstaller installer;
	/**
	 * Held per instance and never persisted, so each new unlocker repeats the initial scan once.
	 */
	private boolean initialized = false;	

	PackUnlocker(Context context, PackInstaller installer) {
		this.appContext = context.getApplicationContext();
		this.installer = installer;
		
		PackPreferences prefs = PackPreferences.getInstance(context);
		
		unlockedIds.addAll(prefs.getUnlockedIds());
		unlockTimes.putAll(prefs.getUnlockTimes());
	}
	
	/**
	 * Unlocks every pack that is not installed and not yet unlocked whose date window includes
	 * today. Each unlock saves, and the state is saved once more at the end even when nothing was
	 * unlocked.
	 */
	public void unlockInitialPacks() {
		if (isInitialized()) {
			AppLog.debug(TAG, "Already unlocked packs - prefs should be up to date");
		} else {
			for (ContentPack pack : CatalogProvider.getInstance(appContext).getCatalog().getAllContentPacks()) {
				String packId = pack.getId();
				if (!installer.isInstalled(packId) && !isUnlocked(pack)) {
					// pack not installed - check date based unlock
					if (isInUnlockWindow(pack)) {
						AppLog.debug(TAG, "Unlocking pack on install, as it is in its unlock period: " + pack.getId());
						unlockPack(packId);
					}
				}
			}			
			
			saveState();
			initialized = true;
		}
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Returns the pack it unlocked, the first match in catalog order, or null when none qualifies.
	 */
	public ContentPack unlockNextNonDatePack() {
		ContentPack packToUnlock = findNonDateUnlockablePack();
		
		if (packToUnlock != null) {
			unlockPack(packToUnlock.getId());
		} else {
			AppLog.debug(TAG, "No non-date based packs to unlock");
		}
		
		return packToUnlock;
	}

	public ContentPack unlockNextDatePack() {
		ContentPack packToUnlock = findDateUnlockablePack();
		
		if (packToUnlock != null) {
			unlockPack(packToUnlock.getId());
		} else {
			AppLog.debug(TAG, "No date based packs to unlock");
		}
		return packToUnlock;
	}
	
	public ContentPack unlockNextPack() {
		ContentPack pack = unlockNextDatePack();
		if (pack == null) {
			pack = unlockNextNonDatePack(); 
		} else {
			AppLog.debug(TAG, "No packs to unlock");
		}
		return pack;
	}
	
	/**
	 * Returns false whenever the app's external files directory is unavailable. Otherwise it looks
	 * for an unlocked, not installed, visible pack that the registry says has this content type.
	 */
	public boolean hasAvailablePackToShow(Context context, ContentItem.ContentType type) {
		if (context.getExternalFilesDir(null) != null) {
			for (ContentPack pack : CatalogProvider.getInstance(context).getCatalog().getAllContentPacks()) {
				if (isUnlocked(pack) && 
					!installer.isInstalled(pack.getId()) &&
					ContentRegistry.getInstance(context).packHasType(pack.getId(), type) && 
					!pack.isHidden()) {
					return true;
				}
			}
		}
		
		return false;
	}

	public boolean hasUnlockablePack() {
		boolean hasDateBasedUnlock = findDateUnlockablePack() != null;
		// The second catalog scan only runs when no date-based pack was found, so the result is
		// true when either finder returns a pack.
		boolean hasHiddenUnlock    = !hasDateBasedUnlock && findNonDateUnlockablePack() != null;
		
		return hasDateBasedUnlock || hasHiddenUnlock;
	}
	
	/**
	 * Runs the initial date-based pass first, so those packs keep their window unlocks, then
	 * unlocks every remaining locked pack in the catalog.
	 */
	public void unlockAll() {
		unlockInitialPacks();
		for (ContentPack pack : CatalogProvider.getInstance(appContext).getCatalog().getAllContentPacks()) {
			if (!isUnlocked(pack)) {
				unlockPack(pack.getId());
			}			
		}
	}
	
	public synchronized boolean isUnlocked(ContentPack pack) {
		return !pack.isLocked() || unlockedIds.contains(pack.getId());
	}
	
	/**
	 * For example, with `recentTimeMs` of 86400000, a pack unlocked two hours ago and not
	 * installed gives true, but once installed it gives false.
	 */
	public synchronized boolean isRecentlyUnlocked(String packId, long recentTimeMs) {
		Long unlockTime = unlockTimes.get(packId);
	
		return !installer.isInstalled(packId) &&
			   unlockTime != null && 
			   unlockTime > System.currentTimeMillis() - recentTimeMs;
	}
	
	/**
	 * @return time when pack was unlocked, or -1
	 */
	public synchronized long getUnlockTime(String packId) {
		Long unlockTime = unlockTimes.get(packId);
		return unlockTime != null ? unlockTime : -1;
	}

	/**
	 * Returns null for a null pack. A music-tagged pack opens `todayActivity` when one is given,
	 * leaving `pendingTarget` null; any other pack opens the pack cards screen, preferring this
	 * pack and excluding music and help-video packs. The image path stays null when the icon is
	 * absent, has a zero resource id or cannot be composed.
	 */
	public static NotificationInfo createNewPackNotification(
			final Context context, Class todayActivity, ContentPack pack) {
		Intent i = null;
		Class pendingTarget = null;
		String packId = null;
		String imgPath = null;
		boolean missingPackImageUri = false;
		
		if (pack != null) {
			packId = pack.getId();

			DownloadPacksCardsActivity.PackIntentBuilder packIntentBuilder = null;

			if (todayActivity != null && pack.hasTag("music")) {
				i = new Intent(context, todayActivity);
			} else {
				packIntentBuilder = new DownloadPacksCardsActivity.PackIntentBuilder(context);
				packIntentBuilder.withPreferredPackId(packId);
				packIntentBuilder.withNotificationFlag();
				packIntentBuilder.withExcludedTags(new String[]{"music", "help_video"});
				i = packIntentBuilder.build();
				
				pendingTarget = DownloadPacksCardsActivity.class;
			}
			
			DebugLog debugLog = ErrorReporter.getLog();
			int resourceImageId = 0;
			AssetUri packImageUri = pack.getIconUri();
			if (packImageUri != null) {
				AppLog.assertTrue(packImageUri.isFromResources(), "we no longer support remote catalog updates");
				resourceImageId = packImageUri.getResourceId(context);				
				if (resourceImageId == 0) {
					missingPackImageUri = true;
					debugLog.report(new IllegalStateException("Zero resource id for image of pack: " + pack.getId()));
				}
			} else {
				missingPackImageUri = true;
				debugLog.report(new IOException("missingPackImageUri " + pack.getId()));
			}
			
			if (missingPackImageUri == false) {
				imgPath = createPackIconImage(context, resourceImageId);				
			}

			return new NotificationInfo(
					pack.getDescription(context),
					context.getString(R.string.content_packs_lib_new_pack_available),
					imgPath,
					i,
					pendingTarget);
		}
		return null;
	}

	/**
	 * The file is named after the resource id, so the same icon overwrites its earlier image. The
	 * canvas is twice the icon's width: with a 100x100 icon it is 200x100, the half-size blurred
	 * backdrop is scaled 4x wide and 2x tall to cover it, and the icon is drawn at x = 50 so it
	 * sits centred. Any failure is reported and null is returned.
	 */
	private static String createPackIconImage(final Context context, int resourceImageId) {
		String targetPath = null;
		try {
			String artExtension = ".jpg";
			String fileName = String.valueOf(resourceImageId) + artExtension;
			File targetFile = new File(Files.join(AppEnvironment.getImagesDir(context).getAbsolutePath(), new String[]{fileName}));
			targetPath = targetFile.getAbsolutePath();
				
			Bitmap src = BitmapFactory.decodeResource(context.getResources(), resourceImageId);
			if (src == null) {
				throw new IllegalStateException("Couldn't decode pack icon from resource ["+resourceImageId+"]");
			}
			
			int captionWidth = src.getWidth() * 2;
			int captionHeight = src.getHeight();
	
			Bitmap target = Bitmap.createBitmap(
				captionWidth, captionHeight,
				Bitmap.Config.ARGB_8888);

			Bitmap blurredBG = createBlurredBitmap(context, src);
			Matrix mat = new Matrix();
			mat.postScale(4, 2); 
			
			Canvas targetCanvas = new Canvas(target);
			
			// Multiplies each colour channel by 0x7F of 0xFF and adds nothing, roughly halving the
			// backdrop's brightness.
			LightingColorFilter filter = new LightingColorFilter(0xFF7F7F7F, 0x00000000);    
			Paint paint = new Paint(0xffff0000);
			paint.setColorFilter(filter);
			targetCanvas.drawBitmap(blurredBG, mat, paint);	
			
			int iconPosX = src.getWidth() / 2;
			targetCanvas.drawBitmap(src, iconPosX, 0, null);
			
			saveJpeg(targetFile.getAbsolutePath(), target);
		} catch (Throwable t) {
			ErrorReporter.getLog().report(t);
			targetPath = null;
		}		

		return targetPath;
	}
	
	/**
	 * The negative shift crops a w/2 by h/2 block starting at (w/6, h/6) at full scale. For
	 * example, a 120x120 icon yields its region from (20, 20) to (80, 80), which is then blurred
	 * with default parameters.
	 */
	private static Bitmap createBlurredBitmap(Context context, Bitmap src) throws FilterException {
		int h = src.getHeight();
		int w = src.getWidth();
		// shift BG
		Bitmap scaledBackground = null;
		Matrix mat = new Matrix();
		mat.postTranslate(-w / 6, -h / 6);
		scaledBackground = Bitmap.createBitmap(w / 2, h / 2, Bitmap.Config.ARGB_8888);
		Canvas targetCanvas = new Canvas(scaledBackground);
		targetCanvas.drawBitmap(src, mat, null);

		BlurImageFilter blurFilter = new BlurImageFilter();
		BlurImageFilter.BlurParams blurParams = new BlurImageFilter.BlurParams();
		Bitmap blurredBG = blurFilter.applyBlur(context, scaledBackground, blurParams).getBitmap();
		return blurredBG;
	}
	
	private static void saveJpeg(String targetPath, Bitmap target) throws IOException {
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(targetPath);
			// Quality 100; the stream is closed in the `finally` block even when compress throws.
			target.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			AppLog.debug(TAG, "created jpg: " + targetPath);
		} finally {
			if (stream != null) {
				stream.close();					
			}
		}
	}
	
	/**
	 * Unlocking again overwrites the earlier unlock time with now, and every unlock is saved
	 * immediately.
	 */
	private synchronized void unlockPack(String packId) {
		AppLog.assertTrue(!installer.isInstalled(packId), packId + " already installed, can't unlock");
		unlockedIds.add(packId);
		unlockTimes.put(packId, System.currentTimeMillis());
		
		saveState();
	}
	
	/**
	 * `setUnlockedIds` copies the set, but `setUnlockTimes` keeps a reference to the static map
	 * itself.
	 */
	private synchronized void saveState() {
		PackPreferences prefs = PackPreferences.getInstance(appContext);
		prefs.setUnlockedIds(unlockedIds);
		prefs.setUnlockTimes(unlockTimes);
		
		prefs.save(appContext);
	}
	
	/**
	 * Only packs with an annual start day or a non-empty date list can qualify. The yearly window
	 * runs inclusively from start to start plus duration: start 360 with 10 days ends at 370, and
	 * the wrap test lets day 3 match because 3 % 365 = 3 <= 370 % 365 = 5. A listed date matches
	 * when whole days since it, truncated, fall between 0 and the duration inclusive; dates that
	 * fail to parse are skipped.
	 */
	private static boolean isInUnlockWindow(ContentPack pack) {
		if (pack.getUnlockDayOfYear() != 0 || (pack.getUnlockDates() != null && !pack.getUnlockDates().isEmpty())) {
			int currentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			int unlockDays = pack.getUnlockPeriodDuration();
			int startDay = pack.getUnlockDayOfYear();
			if (startDay != 0) { // pack has an annual unlock date
				int endDay = startDay + unlockDays;
				if ((currentDayOfYear >= startDay && currentDayOfYear <= endDay) || // pack is currently in its unlock period
					(endDay > 365 && currentDayOfYear % 365 <= endDay % 365)) {     // pack's unlock period ends on the next year
					return true;
				}
			}
			
			List<String> unlockDates = pack.getUnlockDates();
			if (unlockDates != null && !unlockDates.isEmpty()) {
				for (String unlockDate : unlockDates) {
					Date parsedDate = DateUtil.parseDate(unlockDate, Locale.US);
					if (parsedDate != null) {
						long daysDiff = TimeUnit.DAYS.convert(System.currentTimeMillis() - parsedDate.getTime(), TimeUnit.MILLISECONDS);
						if (daysDiff >= 0 && daysDiff <= unlockDays) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}	
	
	/**
	 * Checks the unlocked set directly rather than `isUnlocked`, so a pack that is not locked can
	 * still be returned. Hidden packs are skipped, and the first match in catalog order wins.
	 */
	private synchronized ContentPack findDateUnlockablePack() {
		for (ContentPack pack : CatalogProvider.getInstance(appContext).getCatalog().getAllContentPacks()) {
			String packId = pack.getId();
			if (!installer.isInstalled(packId) && !unlockedIds.contains(packId)) {
				// pack not installed - check date based unlock
				if (isInUnlockWindow(pack) && !pack.isHidden()) {
					AppLog.debug(TAG, "unlocking date based pack: " + pack);
					return pack;
				}
			}
		}
		
		return null;
	}

	/**
	 * Uses `isUnlocked`, so packs that are not locked are never returned. Any pack with date data
	 * is skipped even when it is outside its window, as are hidden packs.
	 */
	private synchronized ContentPack findNonDateUnlockablePack() {
		for (ContentPack pack : CatalogProvider.getInstance(appContext).getCatalog().getAllContentPacks()) {
			String packId = pack.getId();
			if (!installer.isInstalled(packId) && !isUnlocked(pack)) {
				boolean hasDateBasedUnlock = pack.getUnlockDayOfYear() != 0 || (pack.getUnlockDates() != null && !pack.getUnlockDates().isEmpty());
				if (!hasDateBasedUnlock && !pack.isHidden()) {
					AppLog.debug(TAG, "unlocking pack: " + pack);
					return pack;
				}
			}
		}

		return null;		
	}

	@Override
	public synchronized String toString() {
		return "ContentPacksUnlocker: Unlocked Packs: " + unlockedIds; 
	}

}
