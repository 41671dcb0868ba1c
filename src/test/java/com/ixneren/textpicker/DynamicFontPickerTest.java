package com.ixneren.textpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.ixneren.resources.R;
import com.ixneren.stubs.FontFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The font picker lists the catalog's families; a tapped family is fetched from the font provider,
 * here the fonts stand-in, which does not hold it, so the picker reports the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicFontPickerTest {

	@Test
	public void listsTheCatalogsFamiliesAndReportsAFailedDownload() throws Exception {
		// The provider must be registered before the activity is set up and fetches from it.
		FontFolder.serve(new File("target/no-fonts"));
		ActivityController<DynamicFontPickerActivity> controller = Robolectric.buildActivity(DynamicFontPickerActivity.class).setup();
		DynamicFontPickerActivity picker = controller.get();
		RecyclerView list = (RecyclerView) picker.findViewById(R.id.palette_font_list);
		assertEquals(DynamicFontCatalog.getInstance(picker).getAllDynamicFonts().size(), list.getAdapter().getItemCount());
		assertEquals("Lobster", DynamicFontCatalog.getInstance(picker).getAllDynamicFonts().get(0).getFamilyName());

		// Without a measure and layout the list binds no rows, and
		// findViewHolderForAdapterPosition would return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.font_image).performClick();
		// Each round sleeps, then runs the main looper's queued work, stopping at the first toast
		// or after 200 rounds of about 10 ms.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(picker.getString(R.string.fontpicker_download_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(FontPickerPrefs.getInstance(picker).getDownloadedFontNames().isEmpty());
	}
}
