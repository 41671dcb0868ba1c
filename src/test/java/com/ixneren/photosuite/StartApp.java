package com.ixneren.photosuite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.common.android.SectionedImageGridView;
import com.ixneren.facedetection.FaceDb;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photosuite.editor.DocumentStorage;
import com.ixneren.photosuite.editor.MainActivity;
import com.ixneren.stubs.FontFolder;
import com.ixneren.stubs.MediaFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the default test run): starts the manifest's launcher
 * activity through the Application under Robolectric, lets the main looper run, writes a
 * screenshot to target/screenshot.png and prints the texts shown. With -Dphotos=<folder> the
 * MediaStore stand-in serves that folder's photos as the device's, and a photo is then picked
 * through the picker. With -Dfonts=<folder> the fonts stand-in serves that folder's font files
 * (<Family Name>.ttf) as the device's font provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String photos = System.getProperty("photos");
		if (photos != null) {
			MediaFolder.serve(new File(photos));
		}
		if (System.getProperty("fonts") != null) {
			FontFolder.serve(new File(System.getProperty("fonts")));
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Started " + app.getClass().getName() + " / " + launcher.getName() + " (" + root.getWidth() + "x" + root.getHeight() + "), screenshot: target/screenshot.png");
		printTexts(root);
		if (photos != null) {
			pickAPhoto((MainActivity) activity);
		}
	}

	/**
	 * Opens the picker as a home photo cell does, shows its Faces tab (which scans the photos into
	 * FaceDb), picks the first gallery photo and hands the result back to MainActivity.
	 */
	private static void pickAPhoto(MainActivity main) throws Exception {
		main.openPhotoPicker(PhotoPickerActivity.Options.Source.GALLERY);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, request.intent).setup().get();
		((android.support.v4.view.ViewPager) picker.findViewById(com.ixneren.photopicker.R.id.photopicker_pager)).setCurrentItem(3);
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		SectionedImageGridView grid = (SectionedImageGridView) picker.findViewById(com.ixneren.photopicker.R.id.photopicker_available_images);
		System.out.println("Picker sections: " + grid.getSectionNames());
		for (String name : grid.getSectionNames()) {
			for (File f : new File(System.getProperty("photos"), name).listFiles()) {
				System.out.println("  face scan " + f + ": " + FaceDb.getInstance().lookup(f.getAbsolutePath()));
			}
		}
		((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();
		System.out.println("Picked: " + shadowOf(picker).getResultIntent().getData().getPath());
		try {
			shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			String documentId = DocumentStorage.listDocumentIds(main).get(0);
			System.out.println("MainActivity edits: " + DocumentStorage.loadDocument(main, documentId).getOriginalImagePath());
		} catch (Throwable t) {
			System.out.println("MainActivity could not open the editor: " + t);
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
