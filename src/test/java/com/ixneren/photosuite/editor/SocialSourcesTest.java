package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photopicker.R;
import com.ixneren.photosuite.editor.gallery.EditorConfigHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home's Facebook and Instagram sources open the picker on their tab, which shows that nobody
 * is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSourcesTest {

	/** The picker MainActivity opens for the source, on its first tab. */
	private static PhotoPickerActivity openPicker(PhotoPickerActivity.Options.Source source) {
		EditorConfigHolder.setConfig(new EditorTest.RotateConfig());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openPhotoPicker(source);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return picker;
	}

	private static String tab(PhotoPickerActivity picker) {
		TabLayout tabs = (TabLayout) picker.findViewById(R.id.photopicker_tabs);
		return tabs.getTabAt(tabs.getSelectedTabPosition()).getText() + ": "
				+ ((TextView) picker.findViewById(R.id.photopicker_provider_message)).getText();
	}

	@Test
	public void socialSourcesShowTheyAreNotSignedIn() {
		assertEquals("Facebook: An active access token must be used to request /me/photos/uploaded",
				tab(openPicker(PhotoPickerActivity.Options.Source.FACEBOOK)));
		assertEquals("Instagram: Sign in to Instagram to pick your photos.",
				tab(openPicker(PhotoPickerActivity.Options.Source.INSTAGRAM)));
	}
}
