package com.ixneren.common.android;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MediaScanHelper {

	/**
	 * Has the media scanner add the file and waits for its content uri. Null when the scan does
	 * not end within the timeout.
	 */
	public static Uri scanFile(Context context, String path, long timeoutMs) {
		final CountDownLatch done = new CountDownLatch(1);
		final Uri[] result = new Uri[1];
		MediaScannerConnection.scanFile(context, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String scannedPath, Uri uri) {
				result[0] = uri;
				done.countDown();
			}
		});
		try {
			done.await(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result[0];
	}
}
