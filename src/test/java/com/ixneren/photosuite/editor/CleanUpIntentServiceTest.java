/*
 * Checks that the daily cleanup deletes a document folder whose stored data cannot be parsed. With
 * storage granted and mounted, the test broadcasts the cleanup alarm action and runs the looper so
 * the receiver starts CleanUpIntentService, then builds that service and calls onHandleIntent
 * directly with the started intent.
 */
package com.ixneren.photosuite.editor;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CleanUpIntentServiceTest {

	@Test
	public void dailyAlarmRemovesADocumentFolderWhoseDefinitionIsBroken() {
		Application app = RuntimeEnvironment.getApplication();
		// Writing document folders needs external storage granted and mounted.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a document folder whose definition can't be read any more
		File orphan = new File(DocumentStorage.createDocumentDir(app, "orphan"));
		DocumentStorage.writeDocumentData(app, "orphan", "{broken");
		assertTrue(orphan.isDirectory());

		// what the daily alarm AppStartup sets sends
		app.sendBroadcast(new Intent(CleanUpIntentService.getCleanupAlarmAction(app)));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(CleanUpIntentService.class, service).create().get().onHandleIntent(service);

		assertFalse(orphan.exists());
	}
}
