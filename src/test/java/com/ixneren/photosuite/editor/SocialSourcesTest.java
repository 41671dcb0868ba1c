/*
 * Installs two social app packages so the home screen shows their cells, then for each cell clicks
 * it, builds the picker from the intent started for a result, and reads the selected tab's title
 * and the provider message. The screen size is set by the qualifiers to 400 by 2400 dp.
 */
package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photopicker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The home's Facebook and Instagram cells open the picker on their source's tab, which shows that
 * nobody is signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SocialSourcesTest {

	/** The tab the picker opens on for the home's cell, with its message. */
	private static String openCell(MainActivity main, String cell) {
		HomeTest.clickable(HomeTest.find(main.getWindow().getDecorView(), cell)).performClick();
		// Runs main-looper tasks due within the next 200 ms, so any work the click posted has run
		// before the started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Robolectric removes the intent it returns, so the second cell's call sees its own
		// intent.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TabLayout tabs = (TabLayout) picker.findViewById(R.id.photopicker_tabs);
		// Joined as "tab: message", for example "Instagram: Sign in to Instagram to pick your
		// photos."
		return tabs.getTabAt(tabs.getSelectedTabPosition()).getText() + ": "
				+ ((TextView) picker.findViewById(R.id.photopicker_provider_message)).getText();
	}

	@Test
	public void socialSourcesShowTheyAreNotSignedIn() {
		// Packages are installed before MainActivity is built, so the home sees them when it is
		// set up.
		for (String app : new String[] {"com.facebook.katana", "com.instagram.android"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = app;
			shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Facebook: An active access token must be used to request /me/photos/uploaded", openCell(main, "Facebook"));
		assertEquals("Instagram: Sign in to Instagram to pick your photos.", openCell(main, "Instagram"));
	}
}
