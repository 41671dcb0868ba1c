package com.ixneren.stubs;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import static org.robolectric.Shadows.shadowOf;

/**
 * Photos drawn by a test into a folder, served as the device's photos by the MediaStore stand-in.
 */
public class MediaFolder {

	/**
	 * Draws a face-like picture into root/bucket/name as a JPEG taken at the given time.
	 */
	public static String photo(File root, String bucket, String name, long time) throws IOException {
		File file = new File(root, bucket + "/" + name);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(40, 90, 160));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(240, 200, 170));
		canvas.drawCircle(160, 120, 80, paint);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(130, 100, 10, paint);
		canvas.drawCircle(190, 100, 10, paint);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		file.setLastModified(time);
		return file.getAbsolutePath();
	}

	/**
	 * Registers the stand-in for root and grants the storage permissions the app checks.
	 */
	public static void serve(File root) {
		// The first NIO pixel copy sets up the native graphics' JNI class cache: made here on the
		// test thread, before the image loaders decode the photos on several threads at once.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		ContentProviderController.of(new MediaStoreProvider(root)).create("media");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Runs the main looper while background loads finish, until the collection holds count items.
	 */
	public static void idleUntil(Collection<?> items, int count) throws InterruptedException {
		for (int i = 0; i < 300 && items.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
