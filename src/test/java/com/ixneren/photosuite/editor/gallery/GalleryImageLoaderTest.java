/*
 * Builds three photos in two folders under a temporary root, serves them with MediaFolder, and
 * stores a face rectangle for one of them in FaceDb. It then runs GalleryImageLoader with a
 * callback that collects the items and checks the order and categories: the face photo first with
 * category Face, then newest.jpg, then older.jpg with category Camera.
 */
package com.ixneren.photosuite.editor.gallery;

import android.app.Activity;

import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.facedetection.FaceDb;
import com.ixneren.stubs.MediaFolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GalleryImageLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listsNewestPhotosWithFacesFirst() throws Exception {
		File root = folder.getRoot();
		// face.jpg gets neither the largest nor the smallest of the three numbers, so its first
		// place must come from its face rect.
		String older = MediaFolder.photo(root, "Camera", "older.jpg", 1000);
		String face = MediaFolder.photo(root, "Friends", "face.jpg", 2000);
		String newest = MediaFolder.photo(root, "Camera", "newest.jpg", 3000);
		MediaFolder.serve(root);
		// FaceDb is loaded before saveRects, so the rect is added to the loaded database.
		FaceDb.getInstance().loadOrRebuild(RuntimeEnvironment.getApplication());
		FaceDb.getInstance().saveRects(face, Collections.singletonList(new ImageAreaOfInterest2(0, 0, 1, 1)));

		final List<GalleryImageLoader.Item> loaded = new ArrayList<GalleryImageLoader.Item>();
		new GalleryImageLoader(Robolectric.setupActivity(Activity.class), true, new GalleryImageLoader.Callback() {
			@Override
			public void onImagesLoaded(List<GalleryImageLoader.Item> items) {
				loaded.addAll(items);
			}
		}).execute(new String[]{null});
		MediaFolder.idleUntil(loaded, 3);

		// Asserted again after waiting, since the wait alone does not fail the test.
		assertEquals(3, loaded.size());
		assertEquals(face, loaded.get(0).getPath());
		assertEquals(GalleryImageLoader.Item.Category.Face, loaded.get(0).getCategory());
		assertEquals(newest, loaded.get(1).getPath());
		assertEquals(older, loaded.get(2).getPath());
		assertEquals(GalleryImageLoader.Item.Category.Camera, loaded.get(2).getCategory());
	}
}
