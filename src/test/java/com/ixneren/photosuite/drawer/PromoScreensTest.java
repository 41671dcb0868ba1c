/*
 * Covers the promo screen that sends users to the store and the collage renderer fed by the
 * drawer's layout, shape and texture sources. Before each test, setUp installs the app's
 * AnalyticsTracker as the shared analytics, so any event a screen logs goes to the app's tracker.
 */
package com.ixneren.photosuite.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixneren.common.android.collagemaker.CollageRenderer;
import com.ixneren.common.android.collagemaker.model.Background;
import com.ixneren.common.android.collagemaker.model.Collage;
import com.ixneren.common.android.media.model.Image;

import java.io.File;
import java.io.FileOutputStream;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.photosuite.analytics.AnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PromoScreensTest {

	@Before
	public void setUp() {
		AnalyticsProvider.setAnalytics(AnalyticsTracker.getInstance(RuntimeEnvironment.getApplication()));
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void genericPromoWithoutAnOfferOpensTheStoreAndClosesWithOkOnceInstalled() {
		// As the home's promo cell (DocListPromo.openPromoGallery) starts it.
		Intent promo = new Intent(app, GenericPromoActivity.class).putExtra("source", "doc_list").putExtra("etpn", "com.ixneren.pcm");

		// With etpn naming an app that is not installed, the screen opens the store page at once
		// and finishes; the referrer carries the source extra URL-encoded, so doc_list becomes
		// utm_source%3Ddoc_list.
		Activity screen = Robolectric.buildActivity(GenericPromoActivity.class, promo).setup().get();
		assertTrue(screen.isFinishing());
		assertEquals("market://details?id=com.ixneren.pcm&referrer=utm_source%3D" + promo.getStringExtra("source"),
				shadowOf(app).getNextStartedActivity().getDataString());

		// Once the package manager reports the target as installed, the same intent ends with
		// RESULT_OK instead.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.ixneren.pcm";
		shadowOf(app.getPackageManager()).installPackage(installed);
		screen = Robolectric.buildActivity(GenericPromoActivity.class, promo).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void genericPromoWithoutATargetAppClosesWithoutOpeningTheStore() {
		Intent promo = new Intent(app, GenericPromoActivity.class).putExtra("source", "doc_list");

		// Only create is run: without an etpn extra the screen finishes while being created and
		// starts nothing.
		Activity screen = Robolectric.buildActivity(GenericPromoActivity.class, promo).create().get();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCollageRendererPutsEachPhotoInItsHole() throws Exception {
		// Each photo is a 40x30 bitmap of one solid color, so a sampled pixel tells which file
		// landed in a hole.
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
		Collage collage = new Collage("rect_3_uub");
		collage.setBackground(new Background("rect2", "denim"));
		collage.setAreaShrinkFactor(0.05f);
		for (int color : colors) {
			Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			photo.eraseColor(color);
			File file = new File(app.getCacheDir(), color + ".png");
			FileOutputStream out = new FileOutputStream(file);
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			collage.addImageInHole(new Image(0, file.getPath(), null, 0.5f, 0.5f, 0, false, 0, 0));
		}

		// Rendered 200 high; the points (50,50) and (150,50) fall in the two upper holes and
		// (100,150) in the lower one, filled in the order the photos were added.
		Bitmap rendered = new CollageRenderer().renderCollage(app, collage, 200, Color.BLACK, null,
				new DrawerLayouts(), new DrawerBackgroundShapes(), null, new DrawerBackgroundTextures(), null, null);

		assertEquals(200, rendered.getHeight());
		assertEquals(Color.RED, rendered.getPixel(50, 50));
		assertEquals(Color.GREEN, rendered.getPixel(150, 50));
		assertEquals(Color.BLUE, rendered.getPixel(100, 150));
		// Around the holes the denim background shows.
		assertEquals(0xFF3F51B5, rendered.getPixel(100, 2));
	}
}
