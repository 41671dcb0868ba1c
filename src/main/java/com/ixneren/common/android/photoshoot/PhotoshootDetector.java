/*
 * Finds groups of photos and videos taken close together in time ("photoshoots") on shared
 * storage, attaches a title and face rectangles to each, and hands them to a single static
 * PhotoshootListener. There are two entry points. detectNewPhotoshoots walks forward from a stored
 * "last seen" date-taken, and detectHistoricPhotoshoots walks backward in 90-day windows from a
 * stored historic checkpoint. Both run canDetect, query MediaStore newest first, group the rows in
 * groupPhotoshoots, run face detection, and then call the listener. The two SharedPreferences keys
 * hold all progress between calls, so each scan resumes where the previous one stopped.
 */
package com.ixneren.common.android.photoshoot;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.content.ContextCompat;

import com.facebook.device.yearclass.YearClass;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.FaceRectsCache;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.TimeUtils;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.FeatureFlags;
import com.ixneren.common.android.collagemaker.StickerBitmaps;
import com.ixneren.common.android.geocode.ReverseGeocoder;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.result.DetectionResponse;
import com.ixneren.common.android.video.VideoDecoderSupport;
import com.ixneren.common.android.video.VideoMetadataReader;
import com.ixneren.common.Sizes;
import com.ixneren.common.Strings;
import com.ixneren.common.math.Interpolation;
import com.ixneren.facedetection.FaceDetectionService;
import com.ixneren.facedetection.FaceRectsDetectorProvider;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PhotoshootDetector {
	/**
	 * Output of one grouping pass: the kept photoshoots, plus the newest and oldest date-taken
	 * values the pass walked over, which the callers store as checkpoints.
	 */
	private static class DetectorResult {
		List<Photoshoot> photoshoots = new ArrayList<>();
		/**
		 * Date-taken of the first item the merger yields; it stays 0 if nothing is peeked.
		 */
		long mostRecentTs;
		/**
		 * Date-taken of the last item fully processed, valid or not. On an early return for the
		 * limit, the item that closed the last shoot is not counted.
		 */
		long leastRecentTs;

		@Override
		public String toString() {
			return "DetectorResult{" +
					"photoshoots=" + photoshoots.size() +
					", mostRecentTsSeen=" + formatDate(mostRecentTs) +
					", leastRecentTsSeen=" + formatDate(leastRecentTs) +
					'}';
		}
	}

	/**
	 * Public directories that restrict queries when onlyCameraFolders is set; each one becomes a
	 * "like <path>%" prefix match.
	 */
	private static final String[] scanDirectories = { Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES };
	private static final String logTag = PhotoshootDetector.class.getSimpleName();
	/**
	 * Shared list returned for every "nothing found" path.
	 */
	private static final List<Photoshoot> emptyResult = new ArrayList<>();
	private static final FaceDetectionService.DetectionMode faceDetectMode = FaceDetectionService.DetectionMode.FACE_RECTS_WITH_EXTRA_INFO;

	/**
	 * Static, so it is shared by every caller of the singleton. canDetect refuses to scan while it
	 * is null, which lets the detect methods call it without a null check.
	 */
	private static PhotoshootListener listener;
	private static PhotoshootDetector instance;
	private static final Calendar baselineCalendar;
	static {
		baselineCalendar = GregorianCalendar.getInstance();
		// Lower bound for the first historic checkpoint, applied in getFirstInstallTime.
		baselineCalendar.set(2016, 7, 17);//ignore any scans before August 17th 2016
		// Created eagerly here, so getInstance never returns null.
		instance = new PhotoshootDetector();
	}

	public static PhotoshootDetector getInstance() {
		return instance;
	}

	public boolean hasListener() {
		return listener != null;
	}

	public static void setListener(PhotoshootListener photoshootListener) {
		listener = photoshootListener;
	}


	/**
	 * Detects new photos (since last time this was called) and reports the
	 * new photoshoots detected
	 */
	public DetectionResponse detectNewPhotoshoots(Context context, PhotoshootSettings settings) {
		AppLog.init();

		// Returns null without touching any preference when processing is disabled, read
		// permission is missing, or no listener is set.
		if (!canDetect(context)) {
			return null;
		}
		// This reads the historic key, not the new-scan key, so it stays true until a historic
		// scan has stored a checkpoint.
		boolean isFirstTimeScan = isFirstTimeScan(context);

		long start = System.currentTimeMillis();
		try {
			// An IOException here, for example when the newest item is still within durationMillis
			// of now, skips face detection and the listener, and the method returns null.
			List<Photoshoot> photoshoots = scanNewPhotoshoots(context, settings);

			long detectStart = System.currentTimeMillis();
			detectFacesInPhotoshoots(context, photoshoots);
			long detectEnd = System.currentTimeMillis();

			final int size = photoshoots.size();
			final long all = detectEnd - start;
			// The first reported duration covers querying and grouping; the second covers titles
			// and face detection.
			if (all > 5 * 60 * 1000) {//detection shouldn't take longer than 5 minutes. problematic device
				ErrorReporter.getInstance().report("Photoshoot time: detect: " + Strings.formatDuration(Locale.ENGLISH, detectStart - start) + " instrument:" + Strings.formatDuration(Locale.ENGLISH, detectEnd - detectStart));
				ErrorReporter.getInstance().report("Photoshoot detected:" + size + " isFirst:" + isFirstTimeScan);
				ErrorReporter.getInstance().report(new Exception("Photoshoot running for too long"));
				AppLog.i(logTag, "Photoshoot running for too long: " + all);
			}

			if (size > 0) {
				AppLog.i(logTag, "Notifying listener. isFirstTimeScan: " + isFirstTimeScan + " isHistoric: false");
				// The listener's response becomes the result; a scan that found no photoshoots
				// returns null.
				return listener.onPhotoshootsDetected(photoshoots, isFirstTimeScan, false);
			}

		} catch (IOException e) {
			AppLog.i(logTag, "Could not get new photoshoots: ", e);
		}
		return null;
	}

	public DetectionResponse detectHistoricPhotoshoots(Context context, PhotoshootSettings settings) {
		AppLog.init();

		if (!canDetect(context)) {
			return null;
		}


		long start = System.currentTimeMillis();
		try {
			// Must be read before scanHistoric, because scanHistoric writes the key this check
			// looks at.
			boolean isFirstTimeScan = isFirstTimeScan(context);

			// Caps how many photoshoots one historic pass may return: 5 on the first scan or with
			// the flag enabled, otherwise 1.
			Integer scanCount = (isFirstTimeScan || FeatureFlags.EXTENDED_HISTORIC_SCAN.isEnabled()) ? 5 : 1;//first time scans for more photoshoots

			List<Photoshoot> photoshoots = scanHistoric(context, settings, scanCount);

			long detectStart = System.currentTimeMillis();
			detectFacesInPhotoshoots(context, photoshoots);
			long detectEnd = System.currentTimeMillis();

			long all = detectEnd - start;
			if (all > 5 * 60 * 1000) {//detection shouldn't take longer than 5 minutes. problematic device
				ErrorReporter.getInstance().report("Photoshoot ((historic) time: detect: " + Strings.formatDuration(Locale.ENGLISH, detectStart - start) + " instrument:" + Strings.formatDuration(Locale.ENGLISH, detectEnd - detectStart));
				ErrorReporter.getInstance().report("Photoshoot (historic) detected:" + photoshoots.size() + " isFirst:" + isFirstTimeScan);
				ErrorReporter.getInstance().report(new Exception("Photoshoot (historic) running for too long"));
				AppLog.i(logTag, "Photoshoot (historic) running for too long: " + all);
			}

			if (!photoshoots.isEmpty()) {
				AppLog.i(logTag, "Notifying listener. isFirstTimeScan: " + isFirstTimeScan + " isHistoric: " + true);
				return listener.onPhotoshootsDetected(photoshoots, isFirstTimeScan, true);
			} else if (isFirstTimeScan) {
				// Fires only on the first pass. Later passes with nothing found stay silent.
				AnalyticsProvider.getAnalytics().logEvent("photoshoot_first_scan_detected_nothing");
			}
		} catch (IOException e) {
			AppLog.i(logTag, "Could not get historic photoshoots: ", e);
		}

		return null;

	}



	/**
	 * Scans one 90-day window that ends at the stored historic checkpoint, then moves the
	 * checkpoint back so the next call continues further into the past. A limit of 5 stops
	 * grouping at the fifth kept photoshoot.
	 */
	private List<Photoshoot> scanHistoric(Context context, PhotoshootSettings settings, Integer limit) throws IOException {
		Cursor imagesCursor = null;
		Cursor videosCursor = null;
		String logTag = PhotoshootDetector.logTag;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);



			// query images taken in the 90 days before lastHistoricDateChecked
			long minPastDateMs = prefs.getLong("photoshoot_lastHistoricDateChecked", -1);
			if (minPastDateMs == -1) {
				// With no checkpoint yet, the window ends at the install time, clamped to the
				// baseline date.
				minPastDateMs = getFirstInstallTime(context);
			}
			// Despite the names, this is the older bound. A checkpoint at day D gives the window
			// (D - 90 days, D), and both ends are exclusive in the query.
			long maxPastDateMs = minPastDateMs - TimeUnit.DAYS.toMillis(90);

			AppLog.i(logTag, String.format("Searching for historic photoshoot: from: %s to %s", formatDate(minPastDateMs), formatDate(maxPastDateMs)));
			// The older bound goes in as minDate and the checkpoint as maxDate.
			imagesCursor = queryImages(context, maxPastDateMs, settings.onlyCameraFolders, getQueryLimit(context, settings), minPastDateMs);

			if (imagesCursor == null) {
				AppLog.i(logTag, "Got a null imagesCursor, aborting.");
				return emptyResult;
			}

			// Videos are added only for the slideshow app and only when video decoding is enabled.
			// Clips must run longer than 3000 ms.
			boolean collectVideos = IxnerenAppInfo.getCurrentApp(context) == IxnerenAppInfo.SLIDESHOW_MAKER && VideoDecoderSupport.getInstance().isEnabled();

			if (collectVideos) {
				videosCursor = queryVideos(context, maxPastDateMs, settings.onlyCameraFolders, getQueryLimit(context, settings), minPastDateMs, 3000);
			}

			if (imagesCursor.getCount() == 0 && (videosCursor == null || videosCursor.getCount() == 0)) {
				AppLog.i(logTag, "No media in window, updating historic last timestamp checked: " + formatDate(maxPastDateMs));
				// An empty window still moves the checkpoint back a full 90 days, so repeated
				// calls step through media-free periods one window at a time.
				prefs.edit().putLong("photoshoot_lastHistoricDateChecked", maxPastDateMs).apply();
				return emptyResult;
			}

			DetectorResult result = groupPhotoshoots(context, settings, imagesCursor, videosCursor, limit);

			AppLog.i(logTag, "updating historic last timestamp checked: " + formatDate(result.leastRecentTs));
			SharedPreferences.Editor edit = prefs.edit();
			// The next window ends at the oldest item processed. If the limit cut the pass short,
			// older items in this window are queried again next time.
			edit.putLong("photoshoot_lastHistoricDateChecked", result.leastRecentTs);
			edit.apply();
			return result.photoshoots;
		} finally {
			if (imagesCursor != null) {
				imagesCursor.close();
			}
			if (videosCursor != null) {
				videosCursor.close();
			}
		}
	}

	private Cursor emptyVideoCursor(Context context) {
		// Requires date_taken > 0 and < 0 with limit 0, so the cursor never has rows.
		// groupPhotoshoots uses it so the merger always gets two cursors.
		return queryVideos(context, 0L, true, 0, 0L, 0);
	}

	private long getFirstInstallTime(Context context) {
		long firstInstallTime = AppEnvironment.getFirstInstallTime(context);
		// Taking the maximum keeps the historic scan from starting before the baseline date.
		firstInstallTime = Math.max(firstInstallTime, baselineCalendar.getTimeInMillis());
		//first install time should never be 0. if it is, we should report it
		if (firstInstallTime == 0) {
			firstInstallTime = System.currentTimeMillis();
			ErrorReporter.getInstance().report(new IllegalStateException("error getting app first install time"));
		}
		return firstInstallTime;
	}

	/**
	 * Groups media taken after the stored last-seen date, up to now. On the first call it only
	 * records a starting point and returns nothing.
	 */
	private List<Photoshoot> scanNewPhotoshoots(Context context, PhotoshootSettings settings) throws IOException {

		String logTag = PhotoshootDetector.logTag;


		AppLog.i(logTag, "Searching for new photoshoots:");

		AppLog.i(logTag, "MIN_IMAGES_IN_PHOTOSHOOT=" + settings.minPhotoshootSize +
				"\nMAX_TIME_BETWEEN_IMAGES=" + settings.durationMillis +
				"\nSHOULD_ONLY_USE_CAMERA_FOLDERS " + settings.onlyCameraFolders +
				"\nMAX_IMAGES_TO_PROCESS=" + settings.maxMediaToProcess +
				"\n");
		Cursor imagesCursor = null;
		Cursor videosCursor = null;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			long lastSeen = prefs.getLong("photoshoot_lastSeenImageDateTaken", -1L);
			if (lastSeen == -1L) {
				// First scan
				lastSeen = AppEnvironment.getLastUpdateTime(context);
				AppLog.i(logTag, "First run, don't have new photoshoots. Updated date for next time to: " + formatDate(lastSeen));
				saveLastSeenTime(prefs, lastSeen);
				return emptyResult;
			}

			AppLog.i(logTag, "Querying images taken after: " + formatDate(lastSeen));

			int queryLimit = getQueryLimit(context, settings);

			AppLog.i(logTag, "processing up to: " + queryLimit);
			// A null maxDate makes the upper bound the current time.
			imagesCursor = queryImages(context, lastSeen, settings.onlyCameraFolders, queryLimit, null);

			if (imagesCursor == null) {
				AppLog.i(logTag, "Got a null cursor, aborting.");
				return emptyResult;
			}

			// Unlike the historic scan, this does not check decoder support.
			boolean collectVideos = IxnerenAppInfo.getCurrentApp(context) == IxnerenAppInfo.SLIDESHOW_MAKER;

			if (collectVideos) {
				videosCursor = queryVideos(context, lastSeen, settings.onlyCameraFolders, queryLimit, null, 3000);
			}

			DetectorResult result = groupPhotoshoots(context, settings, imagesCursor, videosCursor, null);
			// Runs only if grouping did not throw. After the "middle of a photoshoot" abort, the
			// next call queries the same range again.
			saveLastSeenTime(prefs, result.mostRecentTs);

			return result.photoshoots;
		} finally {
			if (imagesCursor != null) {
				imagesCursor.close();
			}
			if (videosCursor != null) {
				videosCursor.close();
			}
		}

	}

	/**
	 * Walks the merged media newest first and cuts a new photoshoot whenever an item falls
	 * durationMillis or more from the current shoot's start time. A shoot is kept only if it has
	 * at least minPhotoshootSize items and passes shouldKeepPhotoshoot; a non-null limit stops the
	 * walk once that many are kept.
	 */
	private DetectorResult groupPhotoshoots(Context context, PhotoshootSettings settings, Cursor imagesCursor, Cursor videosCursor, Integer limit) throws IOException {
		String logTag = PhotoshootDetector.logTag;

		if (videosCursor == null) {
			videosCursor = emptyVideoCursor(context);
		}

		DetectorResult result = new DetectorResult();

		int processedMedia = 0;
		PhotoshootCursorMerger cursorMerger = new PhotoshootCursorMerger(context, imagesCursor, videosCursor);
		try {
			// An empty merge becomes an IOException, which the detect methods catch and log as a
			// failure.
			if (!cursorMerger.moveToFirst()) {
				throw new IOException("no media found");
			}
			Photoshoot photoshoot = new Photoshoot();
			boolean endPhotoshoot = false;

			if (!cursorMerger.isDone()) {
				PhotoshootMediaInfo mediaInfo = cursorMerger.peekNext();
				result.mostRecentTs = mediaInfo.getDateTaken();
			}

			while (!cursorMerger.isDone()) {
				PhotoshootMediaInfo mediaInfo = cursorMerger.peekNext();
				// The check applies only to the first item. If it is newer than durationMillis
				// ago, the user may still be shooting, and the whole pass aborts rather than
				// report a partial shoot.
				if (cursorMerger.isAtStart() && System.currentTimeMillis() - mediaInfo.getDateTaken() < settings.durationMillis) {
					String reason = "User is currently in a middle of a photoshoot. aborting. Recent media is [" + mediaInfo.getFullMediaUri() + "]";
					AppLog.i(logTag, reason);
					throw new IOException(reason);
				}


				boolean isValidMedia = isValidMedia(context, mediaInfo);

				if (isValidMedia) {
					// screenshots are skipped
					if (!mediaInfo.getFullMediaUri().toLowerCase().contains("screenshot")) {
						if (photoshoot.isEmpty()) {
							photoshoot.add(mediaInfo);
						} else {
							// Items arrive newest first, so the difference is taken as an absolute
							// value. With durationMillis of one hour and a start of 10:50, an item
							// at 10:20 joins, while one at 9:40 ends the shoot and starts the
							// next.
							if (Math.abs(mediaInfo.getDateTaken() - photoshoot.getStartTime()) < settings.durationMillis) {
								photoshoot.add(mediaInfo);
							} else {
								endPhotoshoot = true;
							}
							// The final item must close the shoot here, because no later item will
							// trigger the end; if it was just added, startsNext keeps it from
							// being added again.
							if (cursorMerger.isAtLastPosition()) {
								endPhotoshoot = true;
							}
						}
						if (endPhotoshoot) {
							// End of photoshoot, maybe...
							if (photoshoot.size() >= settings.minPhotoshootSize && shouldKeepPhotoshoot(context, photoshoot)) {
								result.photoshoots.add(photoshoot);
								// Returning here skips the leastRecentTs update for the current
								// item.
								if (limit != null && result.photoshoots.size() == limit) {
									return result;
								}
							}
							// This is either empty or a new one (not published yet), started by the item
							// that ended the last one
							boolean startsNext = !photoshoot.getImageInfoList().contains(mediaInfo);
							// The item that broke the time gap seeds the next shoot, so no item is
							// lost between shoots.
							photoshoot = new Photoshoot();
							if (startsNext) {
								photoshoot.add(mediaInfo);
							}
							endPhotoshoot = false;
						}
					}
				} else {
					AppLog.warn(logTag, "Skipping bad image: " + mediaInfo.getFullMediaUri());
				}
				// Invalid media and screenshots still advance the cursor and move leastRecentTs,
				// so they are never revisited.
				cursorMerger.advance();
				processedMedia++;

				result.leastRecentTs = mediaInfo.getDateTaken();
			}
			// Flushes the trailing shoot, which the loop did not end, under the same size and app
			// rules.
			if (!photoshoot.isEmpty() && photoshoot.size() >= settings.minPhotoshootSize && shouldKeepPhotoshoot(context, photoshoot)) {
				result.photoshoots.add(photoshoot);
			}
		} finally {
			if (cursorMerger != null) {
				cursorMerger.close();
			}

			AppLog.i(logTag, "Done.\n media processed: " + processedMedia + "\n result: " + result.toString());
		}
		return result;
	}

	/**
	 * Some media files look as if they exist on the FS (and are returned by the media scanner) but they are actually empty. We want to filter those out.
	 */
	private boolean isValidMedia(Context context, PhotoshootMediaInfo mediaInfo) {
		// Anything other than an image or a video reaches the IllegalStateException below.
		switch (mediaInfo.getMediaType()) {
			case IMAGE:
				return isValidImage(mediaInfo.getFullMediaUri());
			case VIDEO:
				return isValidVideo(context, mediaInfo.getFullMediaUri());
		}
		throw new IllegalStateException();
	}

	private boolean isValidVideo(Context context, String mediaUri) {
		try {
			// Only used as a probe: a video counts as valid when its size can be read without an
			// IOException.
			VideoMetadataReader.getInstance().getVideoSize(mediaUri);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private boolean isValidImage(String fullMediaUri) {
		//we reject files with no size or too small
		File file = new File(fullMediaUri);
		// Files that are missing or shorter than 32 bytes are rejected before any decoding is
		// attempted.
		if (!file.exists() || file.length() < 32) {
			return false;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Reads only the header, so no pixel memory is allocated. An undecodable file leaves
		// outWidth at -1.
		opts.inJustDecodeBounds = true;
		//noinspection ResultOfMethodCallIgnored
		BitmapFactory.decodeFile(fullMediaUri, opts);
		if (opts.outWidth == -1) {
			return false;
		}

		return true;
	}

	private void detectFacesInPhotoshoots(Context context, List<Photoshoot> photoshoots) {
		for (Photoshoot photoshoot : photoshoots) {
			// The title is built from the first item before face detection runs.
			photoshoot.setTitle(buildTitle(context, photoshoot));

			final List<PhotoshootMediaInfo> imageInfoList = photoshoot.getImageInfoList();
			AppLog.i(logTag, "scanning photoshoot's images for faces");
			int photoshootSize = imageInfoList.size();
			// An index is used so the face rects are stored at the same position in the shoot's
			// list.
			for (int i = 0; i < photoshootSize; i++) {
				PhotoshootMediaInfo pmi = imageInfoList.get(i);
				if (pmi.getMediaType() == MediaInfo.MediaType.VIDEO) {
					AppLog.i(logTag, "skipping video");
				} else {
					AppLog.i(logTag, "scanning: " + pmi.getFullMediaUri());
					List<ImageAreaOfInterest2> faceRects = detectFaces(context, pmi.getFullMediaUri());
					if (faceRects != null && !faceRects.isEmpty()) {
						// A null or empty result leaves that item's face rects unset.
						photoshoot.setImageInfoFaceRects(i, faceRects);
					}
				}
			}
		}
	}


	private boolean canDetect(Context context) {
		String logTag = PhotoshootDetector.logTag;
		// The checks run in order: remote flag, storage read permission, then listener. Each
		// failure is logged.
		if (!PhotoshootRemoteSettings.getInstance(context).isProcessingEnabled()) {
			AppLog.i(logTag, "Photoshoot processing disabled in prefs.");
			// Scanning disabled in settings
			return false;
		}
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permissions
			AppLog.i(logTag, "External storage Read permissions not granted.");
			return false;
		}
		if (listener == null) {
			AppLog.error(logTag, "No photoshoot receiver defined");
			return false;
		}

		return true;
	}

	private boolean isFirstTimeScan(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored historic checkpoint of -1, or none at all, is what marks the first scan.
		boolean isFirst = prefs.getLong("photoshoot_lastHistoricDateChecked", -1) == -1;
		AppLog.i(logTag, "Is first time scan? " + isFirst);
		return isFirst;
	}

	private void saveLastSeenTime(SharedPreferences prefs, long newTempLastSeen) {
		SharedPreferences.Editor edit = prefs.edit();

		edit.putLong("photoshoot_lastSeenImageDateTaken", newTempLastSeen);

		String stamp = formatDate(newTempLastSeen);
		AppLog.i(logTag, "Updating last processed to: " + stamp);
		// apply() writes the value asynchronously.
		edit.apply();
	}

	private static String formatDate(long timeInMs) {
		// The default locale's short date and time format, used only in log messages.
		DateFormat df = SimpleDateFormat.getInstance();
		Date date = new Date(timeInMs);
		return df.format(date);
	}

	private boolean shouldKeepPhotoshoot(Context context, Photoshoot photoshoot) {
		boolean slideshowMakerInstalled = AppEnvironment.isPackageInstalled(context, IxnerenAppInfo.SLIDESHOW_MAKER.getPackageName());
		boolean collageMakerInstalled = AppEnvironment.isPackageInstalled(context, IxnerenAppInfo.COLLAGE_MAKER.getPackageName());
		boolean videoCollageMakerInstalled = AppEnvironment.isPackageInstalled(context, IxnerenAppInfo.VIDEO_COLLAGE_MAKER.getPackageName());

		IxnerenAppInfo currentApp = IxnerenAppInfo.getCurrentApp(context);
		// 10 or more items counts as large.
		boolean isPhotoshootLargeEnough = photoshoot.size() >= 10;

		// Decides which installed sibling app owns a shoot. The slideshow app keeps only large
		// shoots. The collage apps hand large shoots to the slideshow app when it is installed,
		// and hand all shoots to other collage apps ranked above them.
		switch (currentApp) {
			case SLIDESHOW_MAKER:
				return isPhotoshootLargeEnough;

			case COLLAGE_MAKER:
				//large photoshoots are left to SlideshowMaker when it's installed
				if (slideshowMakerInstalled && isPhotoshootLargeEnough) {
					return false;
				}
				return true;


			case VIDEO_COLLAGE_MAKER:
				//defer to CollageMaker when it's installed
				if (collageMakerInstalled) {
					return false;
				}
				//large photoshoots are left to SlideshowMaker when it's installed
				if (slideshowMakerInstalled && isPhotoshootLargeEnough) {
					return false;
				}
				return true;

			case XAPPS_COLLAGE_MAKER:
				if (collageMakerInstalled || videoCollageMakerInstalled) {
					return false;
				}
				if (slideshowMakerInstalled && isPhotoshootLargeEnough) {
					return false;
				}
				return true;
		}

		// Any other current app keeps nothing.
		return false;
	}

	private int getQueryLimit(Context context, PhotoshootSettings settings) {
		int yearClass = YearClass.get(context);
		if (yearClass == -1) {
			// unknown year class
			yearClass = 2012;
		}

		// Scales the cap from maxMediaToProcess/2 at year class 2008 up to maxMediaToProcess at 2014.
		// For example, 400 on a 2011 device sits halfway and gives 300.
		int maxImages = Math.round(Interpolation.interpolate(2008, 2014, yearClass, settings.maxMediaToProcess / 2, settings.maxMediaToProcess));
		return maxImages;
	}

	private static Cursor queryImages(Context context, long minDate, boolean onlyCameraFolders, int maxImages, Long maxDate) {

		if (maxDate == null) {
			long now = System.currentTimeMillis();
			maxDate = now;
		}

		//noinspection deprecation
		String[] projection = {
				Images.Media._ID,
				Images.Media.DATA,
				Images.Media.BUCKET_DISPLAY_NAME,
				Images.Media.ORIENTATION,
				Images.Media.DATE_TAKEN,
				Images.Media.LONGITUDE,
				Images.Media.LATITUDE
		};

		List<File> scanFolders = getScanFolders();
		// There are two date arguments, plus one prefix per scan folder when the query is
		// restricted to camera folders. With both folders, that makes 4 arguments.
		String[] selectionValues = new String[2 + (onlyCameraFolders ? scanFolders.size() : 0)];

		selectionValues[0] = String.valueOf(minDate);
		selectionValues[1] = String.valueOf(maxDate);

		// Both bounds are exclusive.
		StringBuilder selectionSb = new StringBuilder(String.format("%s > ? and %s < ?", Images.Media.DATE_TAKEN, Images.Media.DATE_TAKEN));
		if (onlyCameraFolders) {
			selectionSb.append(" and (");
			int i = 0;
			for (File folder : scanFolders) {
				selectionSb.append(Images.Media.DATA).append(" like ?");
				if (i < scanFolders.size() - 1) {
					selectionSb.append(" or ");
				}
				// Each folder becomes a "path%" prefix match, and the matches are ORed inside
				// parentheses after the date range.
				selectionValues[2 + i++] = folder.getAbsolutePath() + "%";
			}
			selectionSb.append(")");
		}
		// The row cap is appended to the sort order as a "limit" clause, newest first.
		return context.getContentResolver().query(
				Images.Media.EXTERNAL_CONTENT_URI,
				projection,
				selectionSb.toString(),
				selectionValues,
				Images.Media.DATE_TAKEN + " desc limit " + String.valueOf(maxImages));
	}

	private static Cursor queryVideos(Context context, long minDate, boolean onlyCameraFolders, int maxImages, Long maxDate, int minDurationMillis) {
		if (maxDate == null) {
			long now = System.currentTimeMillis();
			maxDate = now;
		}

		//noinspection deprecation
		String[] projection = {
				Video.Media._ID,
				Video.Media.DATA,
				Video.Media.BUCKET_DISPLAY_NAME,
				Video.Media.DATE_TAKEN,
				Video.Media.LONGITUDE,
				Video.Media.LATITUDE
		};

		List<File> scanFolders = getScanFolders();
		// The third fixed argument is the minimum duration, so folder prefixes start at index 3.
		String[] selectionValues = new String[3 + (onlyCameraFolders ? scanFolders.size() : 0)];

		selectionValues[0] = String.valueOf(minDate);
		selectionValues[1] = String.valueOf(maxDate);
		selectionValues[2] = String.valueOf(minDurationMillis);

		// Videos must also be longer than minDurationMillis; both callers pass 3000.
		StringBuilder selectionSb = new StringBuilder(String.format("%s > ? and %s < ? and %s > ? ", Video.Media.DATE_TAKEN, Video.Media.DATE_TAKEN, Video.Media.DURATION));
		if (onlyCameraFolders) {
			selectionSb.append(" and (");
			int i = 0;
			for (File folder : scanFolders) {
				selectionSb.append(Video.Media.DATA).append(" like ?");
				if (i < scanFolders.size() - 1) {
					selectionSb.append(" or ");
				}
				selectionValues[3 + i++] = folder.getAbsolutePath() + "%";
			}
			selectionSb.append(")");
		}
		return context.getContentResolver().query(
				Video.Media.EXTERNAL_CONTENT_URI,
				projection,
				selectionSb.toString(),
				selectionValues,
				Video.Media.DATE_TAKEN + " desc limit " + String.valueOf(maxImages));
	}


	private List<ImageAreaOfInterest2> detectFaces(Context context, String fullMediaUri) {
		AppLog.init();

		List<ImageAreaOfInterest2> faces = null;
		try {
			FaceDetectionService faceDetectionService = FaceRectsDetectorProvider.getDetector(context);
			// The same detection mode is used for this check and for detect, so work is skipped
			// when the detector cannot serve it.
			if (faceDetectionService.isOperational(faceDetectMode)) {

				// The bitmap is loaded no larger than the detector's maximum dimension.
				Bitmap facePic = StickerBitmaps.getMediaInfo(context, fullMediaUri, faceDetectionService.getMaxDimension()).getBitmap();
				if (facePic != null) {
					faces = faceDetectionService.detect(facePic, 3, faceDetectMode);

					// Converting to coordinates relative to the decoded bitmap keeps the rects
					// independent of that scaling.
					faces = ImageAreaOfInterest2.toRelative(faces, facePic.getWidth(), facePic.getHeight());
					// Cached by media path for later lookups.
					FaceRectsCache.put(fullMediaUri, faces);

				}

			}
		} catch (Throwable e) {
			//we don't want to block photoshoot loading due to inability to detect faces
			AppLog.i(logTag, "can't detect face: ", e);
			// Catching Throwable covers errors such as running out of memory while decoding, so
			// one bad image only loses its face data.
			faces = null;
		}
		return faces;
	}


	private String buildTitle(Context context, Photoshoot photoshoot) {
		// Kept photoshoots hold at least settings.minPhotoshootSize items, so the first item supplies the
		// date and location for the title.
		PhotoshootMediaInfo mediaInfo = photoshoot.getImageInfoList().get(0);

		// The title has the form "<day> <greeting>" plus ", <locality>" when reverse geocoding
		// finds one.
		String dayName = Sizes.capitalize(TimeUtils.getDayName(mediaInfo.getDateTaken()));

		String timeStr = Sizes.capitalize(TimeUtils.getTimeOfDayGreeting(context, mediaInfo.getDateTaken()));
		String title = dayName + " " + timeStr;

		String locality = ReverseGeocoder.getInstance().getLocality(context, mediaInfo.getLatitude(), mediaInfo.getLongitude());

		// A null locality, for example with no usable coordinates, leaves just the day and
		// greeting.
		if (locality != null) {
			title += ", " + Sizes.capitalize(locality);
		}

		return title;
	}

	private static List<File> getScanFolders() {
		List<File> folders = new ArrayList<>();
		// Resolved on every call, in the order of scanDirectories, which fixes the order of the
		// selection arguments.
		for (String directory : scanDirectories) {
			folders.add(Environment.getExternalStoragePublicDirectory(directory));
		}
		return folders;
	}
}
