package com.ixneren.common.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ixneren.common.Files;
import com.ixneren.common.android.promo.PromoSource;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static access to the device, the package and the app's folders.
 */
public class AppEnvironment {

	private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

	/**
	 * The heap, in bytes, at which full-size (2048 px) bitmaps are allowed.
	 */
	private static final float FULL_SCALE_HEAP = 128f * 1024 * 1024;

	// Intents and memory

	public static Intent createImageIntent(Activity activity, ArrayList<Uri> uris, String message) {
		return createShareIntent(uris, message, "image/*");
	}

	public static Intent createVideoIntent(Activity activity, ArrayList<Uri> uris, String message) {
		return createShareIntent(uris, message, "video/*");
	}

	private static Intent createShareIntent(ArrayList<Uri> uris, String message, String type) {
		Intent intent;
		if (uris.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/**
	 * Bytes the heap can still grow by before reaching its limit.
	 */
	public static long getAvailableMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}

	/**
	 * Free bytes on the external storage.
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	// Views and display

	public static ViewGroup getContentView(Activity activity) {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	public static float getDisplayDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Columns and rows of items of the given size on the screen, as {columns, rows}. A partly
	 * shown row counts.
	 */
	public static int[] getGridSize(Context context, int itemSize) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int columns = Math.max(1, dm.widthPixels / itemSize);
		int rows = Math.max(1, (dm.heightPixels + itemSize - 1) / itemSize);
		return new int[]{columns, rows};
	}

	/**
	 * The column width that makes as many columns of at least the given width fill the screen.
	 */
	public static int getGridColumnWidth(Context context, int minColumnWidth) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		return width / Math.max(1, width / minColumnWidth);
	}

	/**
	 * 1 with a heap of 128 MiB or more, smaller in proportion below that.
	 */
	public static float getMaxBitmapScale() {
		return Math.min(1f, Runtime.getRuntime().maxMemory() / FULL_SCALE_HEAP);
	}

	// Package and process

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 0 when unknown.
	 */
	public static long getFirstInstallTime(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.firstInstallTime;
	}

	/**
	 * 0 when unknown.
	 */
	public static long getLastUpdateTime(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.lastUpdateTime;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? null : info.versionName;
	}

	/**
	 * The date this build was installed.
	 */
	public static String getBuildDate(Context context) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(getLastUpdateTime(context)));
	}

	/**
	 * Null when the process is not listed.
	 */
	public static String getProcessName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			int pid = Process.myPid();
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pid == pid) {
					return process.processName;
				}
			}
		}
		return null;
	}

	/**
	 * True in a process of the app other than its main one.
	 */
	public static boolean isSeparateProcess(Context context) {
		String name = getProcessName(context);
		return name != null && !name.equals(context.getPackageName());
	}

	// Paths

	public static String getCameraImagesPath(Context context) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").getAbsolutePath();
	}

	/**
	 * The device's public pictures folder, where the gallery lists the photos saved there.
	 */
	public static String getPhotosFolderPath(Context context) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * The app's internal folder for images it makes for itself.
	 */
	public static File getImagesDir(Context context) {
		File dir = new File(context.getFilesDir(), "images");
		dir.mkdirs();
		return dir;
	}

	public static boolean isExternalStorageAvailable(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Copies the file into the photos folder under a new name with the given extension and
	 * returns the copy's path.
	 */
	public static String exportFile(Context context, String path, String extension) throws IOException {
		String dir = getPhotosFolderPath(context);
		if (dir == null) {
			throw new IOException("No photos folder, external storage is unavailable");
		}
		String target = new File(dir, "IMG_" + System.currentTimeMillis() + "." + extension).getAbsolutePath();
		Files.copy(path, target);
		return target;
	}

	// Activity state

	/**
	 * True when the activity is gone: null, finishing or destroyed.
	 */
	public static boolean isActivityFinishing(Activity activity) {
		return activity == null || activity.isFinishing()
				|| (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
	}

	// Installed apps and the store

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the app's store page; the source goes to the store as the install referrer.
	 */
	public static void openStorePage(Context context, PromoSource source, String packageName) {
		Uri uri = Uri.parse("market://details?id=" + packageName + "&referrer="
				+ Uri.encode("utm_source=" + source.getName()));
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			// No app can open the store link.
		}
	}

	/**
	 * The +1 button needs Google Play services.
	 */
	public static boolean isPlusOneEnabled(Context context) {
		return isPackageInstalled(context, "com.google.android.gms");
	}

	public static String getPlusOneUrl(Context context) {
		return STORE_WEB_URL + context.getPackageName();
	}

	public static void sendEmail(Activity activity, String subject, String body, Uri attachment, String chooserTitle, String to) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_STREAM, attachment);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, chooserTitle));
	}

	// Messages and keyboard

	public static void showErrorDialog(Context context, int titleResId, int messageResId) {
		new AlertDialog.Builder(context)
				.setTitle(titleResId)
				.setMessage(messageResId)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void showMessage(Context context, int messageResId) {
		Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
	}

	public static void showSoftKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	// Execution

	public static void runInBackground(Runnable runnable) {
		new Thread(runnable).start();
	}
}
