/*
 * Robolectric tests check that MainActivity's two photo sources, the picker and the camera, end in
 * an opened document whose original image path is the chosen photo. Each test starts a source on
 * the activity, reads the started intent from the shadow and hands back a result, then reads the
 * path through DocumentStorage. One test rebuilds the activity between starting the camera and
 * receiving its result.
 */
package com.ixneren.photosuite.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.ixneren.photopicker.PhotoPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home's photo sources: the picker and the camera hand the photo to edit to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSourcesTest {

	/** The photo of the document editPhoto opened. */
	private static String editedPhoto(MainActivity main) {
		// Takes the first listed id; each test makes only one document.
		String documentId = DocumentStorage.listDocumentIds(main).get(0);
		return DocumentStorage.loadDocument(main, documentId).getOriginalImagePath();
	}

	/** FileProvider keeps the files folder of its first use, and each test has its own. */
	@Before
	public void forgetFileProviderRoots() {
		// Clearing the static cache before every test makes FileProvider work out its roots again
		// under this test's files folder.
		ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	@Test
	public void pickedPhotoReachesMainActivity() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openPhotoPicker(PhotoPickerActivity.Options.Source.GALLERY);
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PhotoPickerActivity.class.getName(), picker.intent.getComponent().getClassName());

		// The picker's result data is a file URI; its path becomes the document's original image.
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/DCIM/Camera/a.jpg"))));
		assertEquals("/sdcard/DCIM/Camera/a.jpg", editedPhoto(main));
	}

	@Test
	public void cameraPhotoIsEdited() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The camera intent carries EXTRA_OUTPUT, a content URI whose last segment names the file
		// the camera is to write.
		main.openCamera();
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(output.getLastPathSegment().startsWith("camera_"));

		// Camera results carry no data; the photo is the file named in the output URI.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// That file lies directly in the external files dir, under the same name as the URI's last
		// segment.
		assertEquals(new File(main.getExternalFilesDir(null), output.getLastPathSegment()).getAbsolutePath(), editedPhoto(main));
	}

	@Test
	public void cameraPhotoIsEditedWhenTheHomeWasRecreatedMeanwhile() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().openCamera();
		ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// recreate destroys the activity and builds a new instance, which must still find the file
		// the old one asked the camera to write.
		controller.recreate();
		MainActivity main = controller.get();
		// The result is delivered straight to the new instance by request code, as the recorded
		// intent belongs to the old one.
		shadowOf(main).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		assertEquals(new File(main.getExternalFilesDir(null), output.getLastPathSegment()).getAbsolutePath(), editedPhoto(main));
	}
}
