/*
 * Opens a 40 by 20 blank photo in the editor, opens the crop tool, selects Help from the toolbar
 * menu, then builds HelpActivity from the started intent and checks that the pager's first page
 * shows the crop help text.
 */
package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.photosuite.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * An open tool's Help menu item opens its help pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolHelpTest {

	/**
	 * Thirty rounds of idling the main looper with 20 ms sleeps (about 0.6 s) give background work
	 * time to post its results.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void helpOfTheOpenToolOpens() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.editPhoto(EditorTest.savePhoto(main, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), "photo.png"));
		settle();
		EditorTest.clickTool(main, "crop");
		settle();

		// The menu item is looked up by R.string.help used as its item id.
		main.onOptionsItemSelected(main.getToolbar().getMenu().findItem(R.string.help));
		Intent help = shadowOf(main).getNextStartedActivity();
		HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// The pager's first child is expected to be the page TextView; the casts throw if the
		// layout differs.
		TextView page = (TextView) ((ViewGroup) helpActivity.findViewById(R.id.help_pager)).getChildAt(0);
		assertEquals(main.getString(R.string.help_crop), page.getText().toString());
	}
}
