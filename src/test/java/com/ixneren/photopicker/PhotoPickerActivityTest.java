/*
 * Drives the photo picker against temporary photo folders and a stub media provider. The first
 * test loads the sectioned gallery, opens the zoom dialog and picks a photo, which sets the
 * activity result to that photo's path. The second registers CameraRows as the media provider to
 * check how image and video rows are merged into one item list.
 */
package com.ixneren.photopicker;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.android.SectionedImageGridView;
import com.ixneren.stubs.MediaFolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void picksAPhotoFromTheSectionedGallery() throws Exception {
		File root = folder.getRoot();
		// camera keeps the path that the picked result must match.
		String camera = MediaFolder.photo(root, "Camera", "a.jpg", 1000);
		MediaFolder.photo(root, "Screenshots", "b.jpg", 2000);
		MediaFolder.serve(root);

		PhotoPickerActivity picker = Robolectric.setupActivity(PhotoPickerActivity.class);
		GalleryFragment gallery = (GalleryFragment) picker.getSupportFragmentManager().getFragments().get(0);
		// Waits until the gallery's item list holds both photos.
		MediaFolder.idleUntil(gallery.getItems(), 2);
		SectionedImageGridView grid = (SectionedImageGridView) gallery.getView().findViewById(R.id.photopicker_available_images);
		// There is one section per folder, in this order.
		assertEquals(Arrays.asList("Camera", "Screenshots"), grid.getSectionNames());

		// Child 1's first cell is the one whose click must return the Camera photo.
		ViewGroup cell = (ViewGroup) ((ViewGroup) grid.getChildAt(1)).getChildAt(0);
		// Polls up to 300 times until the cell's image has loaded as a bitmap, running main-looper
		// tasks between checks; it does not fail if the image never loads.
		for (int i = 0; i < 300 && !(((GridImageView) cell.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The zoom button opens a dialog and does not pick the photo.
		cell.findViewById(R.id.zoom_in_button).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		cell.performClick();
		assertTrue(picker.isFinishing());
		// Picking the photo finishes the activity with the photo's path as the result data.
		assertEquals(camera, shadowOf(picker).getResultIntent().getData().getPath());
	}

	/**
	 * Camera rows: an image without a file (filtered out) before a good image, and one video.
	 */
	public static class CameraRows extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The rows take the caller's projection, so each value array must follow the column
			// order that the picker asks for.
			MatrixCursor rows = new MatrixCursor(projection);
			// Any query whose selection contains NOT gets an empty cursor, and only the other
			// queries see rows.
			if (!selection.contains("NOT")) {
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
					// The image with a null path comes first, so the filtering has to skip it and
					// keep going to the next row.
					rows.addRow(new Object[]{1, null, "Camera", 0, 300});
					rows.addRow(new Object[]{2, "/p/b.jpg", "Camera", 0, 200});
				} else {
					// Any other URI, such as the video one, gets a single video row.
					rows.addRow(new Object[]{3, "/p/c.mp4", "Camera", 100});
				}
			}
			return rows;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void mergingImagesAndVideosKeepsTheRowsAfterAFilteredOne() throws Exception {
		// Registers the stub under the authority media, so MediaStore queries go to it.
		ContentProviderController.of(new CameraRows()).create("media");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		PhotoPickerActivity picker = Robolectric.setupActivity(PhotoPickerActivity.class);
		// The true flag is expected to mix videos in with images.
		GalleryFragment mixed = GalleryFragment.newGalleryInstance(true, null);
		// commitNow attaches the fragment at once, so its load starts before the wait.
		picker.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mixed).commitNow();
		MediaFolder.idleUntil(mixed.getItems(), 2);

		// The null-path image is dropped; the good image and the video both remain, with the image
		// first.
		assertEquals(2, mixed.getItems().size());
		assertEquals("/p/b.jpg", mixed.getItems().get(0).getImageUri());
		assertEquals("/p/c.mp4", mixed.getItems().get(1).getVideoUri());
	}
}
