/*
 * Serves two photos in separate folders, runs the face-database scan service over them, and checks
 * that each photo has a stored result and that the database exists.
 */
package com.ixneren.facedetection;

import android.content.Intent;

import com.ixneren.stubs.MediaFolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateFaceDbServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void scanStoresAResultForEveryPhoto() throws Exception {
		String camera = MediaFolder.photo(folder.getRoot(), "Camera", "a.jpg", 1000);
		String other = MediaFolder.photo(folder.getRoot(), "Friends", "b.jpg", 2000);
		// Serves the photos placed under the temporary root.
		MediaFolder.serve(folder.getRoot());

		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateFaceDbService.class);
		final CreateFaceDbService service = Robolectric.buildService(CreateFaceDbService.class, intent).create().get();
		// onHandleIntent is called directly on a worker thread. The join makes the scan finish
		// before the checks run.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				service.onHandleIntent(intent);
			}
		});
		worker.start();
		worker.join();

		// The platform detector finds no face in these drawings under Robolectric; the scan still
		// records each photo as looked at.
		assertEquals(Boolean.FALSE, FaceDb.getInstance().lookup(camera));
		// Boolean.FALSE, rather than null, shows the photo has a stored result of "no face".
		assertEquals(Boolean.FALSE, FaceDb.getInstance().lookup(other));
		assertTrue(FaceDb.getInstance().dbExists());
	}
}
