package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ixneren.common.android.RemoteConfig;
import com.ixneren.photosuite.PhotosuiteApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsThroughTheApplication() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof PhotosuiteApplication);
		assertEquals(400, RemoteConfig.getInstance().getInt("export_size_small"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Photosuite", activity.getToolbar().getTitle());
		assertEquals(MainActivity.Screen.GALLERY, activity.getScreen());
	}
}
