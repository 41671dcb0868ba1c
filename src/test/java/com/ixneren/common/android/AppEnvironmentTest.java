/*
 * Covers AppEnvironment under Robolectric: finding promoted apps by short name and checking
 * whether they are installed, copying a file into the photos folder, and the store intent an
 * activity starts.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.ixneren.common.android.promo.PromoSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppEnvironmentTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void promotedAppsAreNamedByShortNameAndFoundInstalledThroughThePackageManager() {
		IxnerenAppInfo app = IxnerenAppInfo.valueOfShortName("pcm");
		assertEquals("com.ixneren.pcm", app.getPackageName());
		// An unrecognised short name maps to UNKNOWN.
		assertEquals(IxnerenAppInfo.UNKNOWN, IxnerenAppInfo.valueOfShortName("tf"));
		assertFalse(AppEnvironment.isPackageInstalled(context, app.getPackageName()));

		PackageInfo info = new PackageInfo();
		info.packageName = app.getPackageName();
		// Robolectric's shadow package manager registers the package, after which the same check
		// reports it installed.
		shadowOf(context.getPackageManager()).installPackage(info);
		assertTrue(AppEnvironment.isPackageInstalled(context, app.getPackageName()));
	}

	@Test
	public void exportFileCopiesIntoThePhotosFolderUnderANewName() throws IOException {
		File source = new File(context.getCacheDir(), "edited.png");
		FileOutputStream out = new FileOutputStream(source);
		out.write(new byte[]{1, 2, 3});
		out.close();

		// The returned path is a new file in the photos folder, named with the given extension.
		String path = AppEnvironment.exportFile(context, source.getPath(), "png");
		assertEquals(AppEnvironment.getPhotosFolderPath(context), new File(path).getParent());
		assertTrue(path.endsWith(".png"));
		// The copy holds the same three bytes, and the source file is left in place.
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
		assertTrue(source.exists());
	}

	@Test
	public void openStorePageStartsTheStorePageOfThePackage() {
		// A real activity is built so that its shadow records the intent openStorePage starts.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		AppEnvironment.openStorePage(activity, PromoSource.PHOTOSUITE_DRAWER, "com.ixneren.fe");

		Intent started = shadowOf(activity).getNextStartedActivity();
		Uri uri = started.getData();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The store page is a market: URI with the package as the id parameter and the promo
		// source name inside the referrer parameter.
		assertEquals("market", uri.getScheme());
		assertEquals("com.ixneren.fe", uri.getQueryParameter("id"));
		assertTrue(uri.getQueryParameter("referrer").contains(PromoSource.PHOTOSUITE_DRAWER.getName()));
	}
}
