/*
 * Tests PhotoshootDetector on photos created in the Robolectric DCIM folder. A static listener
 * gathers the photoshoots each scan reports. The scan checkpoints in default shared preferences
 * are set before a scan and read after it. A new-photo scan groups photos by time and moves its
 * last-seen checkpoint forward, while a historic scan moves its checkpoint back.
 */
package com.ixneren.common.android.photoshoot;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ixneren.common.android.result.DetectionResponse;
import com.ixneren.stubs.MediaFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoshootDetectorTest {

	@Test
	public void groupsPhotosByGapKeepsShootsOfMinimumSizeAndMovesTheCheckpoint() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// One day ago, cut to whole seconds, e.g. 1234567 ms becomes 1234000 ms.
		long t = (System.currentTimeMillis() - 86400000L) / 1000 * 1000;
		// minutes before t: two shoots of 4 photos 90 minutes apart, then 3 photos 90 minutes earlier
		int[] minutes = {0, 10, 20, 30, 120, 130, 140, 150, 240, 250, 260};
		for (int minute : minutes) {
			MediaFolder.photo(dcim, "Camera", "IMG_" + minute + ".jpg", t - minute * 60000L);
		}
		MediaFolder.serve(dcim);
		// The checkpoint is one day before t, so every photo, the oldest at t minus 260 minutes,
		// is newer than it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("photoshoot_lastSeenImageDateTaken", t - 86400000L).commit();
		List<Photoshoot> found = listen();

		PhotoshootDetector.getInstance().detectNewPhotoshoots(app, new PhotoshootSettings());
		// Gaps of 90 minutes split the photos into groups of 4, 4 and 3; only two are reported, so
		// a group of 3 is below the minimum size.
		assertEquals(2, found.size());
		// The first reported shoot is the newest group, minutes 0 to 30, and its start is its
		// oldest photo at t minus 30 minutes.
		assertEquals(t - 30 * 60000L, found.get(0).getStartTime());
		assertEquals(4, found.get(1).size());
		// The checkpoint moves to the newest photo's time, t.
		assertEquals(t, PreferenceManager.getDefaultSharedPreferences(app).getLong("photoshoot_lastSeenImageDateTaken", 0));

		found.clear();
		// A second scan finds nothing newer than t, returns null and does not call the listener.
		assertNull(PhotoshootDetector.getInstance().detectNewPhotoshoots(app, new PhotoshootSettings()));
		assertEquals(0, found.size());
	}

	@Test
	public void keepsTheLastShootWhenTheOldestPictureIsSkipped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		long t = (System.currentTimeMillis() - 86400000L) / 1000 * 1000;
		for (int minute : new int[]{0, 10, 20, 30}) {
			MediaFolder.photo(dcim, "Camera", "IMG_" + minute + ".jpg", t - minute * 60000L);
		}
		MediaFolder.photo(dcim, "Camera", "Screenshot_120.jpg", t - 120 * 60000L);
		MediaFolder.serve(dcim);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("photoshoot_lastSeenImageDateTaken", t - 86400000L).commit();
		List<Photoshoot> found = listen();

		PhotoshootDetector.getInstance().detectNewPhotoshoots(app, new PhotoshootSettings());
		// The screenshot is the oldest file, yet the four camera photos still come back as one
		// shoot.
		assertEquals(1, found.size());
		assertEquals(4, found.get(0).size());
	}

	@Test
	public void aHistoricScanOfAnEmptyWindowMovesTheCheckpointBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MediaFolder.serve(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		long checked = System.currentTimeMillis() - 86400000L;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("photoshoot_lastHistoricDateChecked", checked).commit();
		listen();

		// No photos means no result, but the checkpoint still moves.
		assertNull(PhotoshootDetector.getInstance().detectHistoricPhotoshoots(app, new PhotoshootSettings()));
		// It moves back by 90 days: 90 × 86400000 = 7776000000 ms.
		assertEquals(checked - 90 * 86400000L, PreferenceManager.getDefaultSharedPreferences(app).getLong("photoshoot_lastHistoricDateChecked", 0));
	}

	/** Sets the detector's listener; the list gathers the photoshoots that it reports. */
	private static List<Photoshoot> listen() {
		final List<Photoshoot> found = new ArrayList<>();
		// The listener is static on the detector, so each call replaces the one set by an earlier
		// test.
		PhotoshootDetector.setListener(new PhotoshootListener() {
			@Override
			public DetectionResponse onPhotoshootsDetected(List<Photoshoot> photoshoots, boolean isFirstTime, boolean historical) {
				found.addAll(photoshoots);
				return null;
			}
		});
		return found;
	}
}
