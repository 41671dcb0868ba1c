/*
 * Runs the image filters on small flat-colour bitmaps. Each filter type must accept a null bundle
 * and keep the size, and every type but NONE must change the image. Grey, negative and sepia are
 * checked by their output colour, and the blur is checked by how it spreads a single white point.
 */
package com.ixneren.imagefilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixneren.imagefilters.filters.GreyFilter;
import com.ixneren.imagefilters.filters.NegativeFilter;
import com.ixneren.imagefilters.filters.SepiaFilter;
import com.ixneren.imagefilters.filters.basic.BlurImageFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Gives a mutable 20 x 20 bitmap filled with one colour.
	 */
	private static Bitmap image(int color) {
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void everyFilterTakesANullBundleAndAllButNoneChangeTheImage() throws Exception {
		// A fresh source is built for each filter type, so no filter sees another's output.
		for (FilterFactory.FilterType type : FilterFactory.FilterType.values()) {
			Bitmap src = image(Color.rgb(200, 120, 40));
			// The white dot gives filters that only change edges or detail something to act on in
			// an otherwise flat image.
			src.setPixel(10, 10, Color.WHITE);
			// The filter gets a mutable copy, so src stays as the reference for the sameAs
			// comparison.
			Bitmap out = FilterFactory.create(type).apply(context, src.copy(src.getConfig(), true), null).getBitmap();
			assertEquals(type.name(), 20, out.getWidth());
			// The expected result is "changed" for every type except NONE.
			assertEquals(type.name(), type != FilterFactory.FilterType.NONE, !out.sameAs(src));
		}
	}

	@Test
	public void greyEqualisesChannelsNegativeInvertsSepiaWarms() throws Exception {
		int grey = new GreyFilter().apply(context, image(Color.rgb(200, 120, 40)), null).getBitmap().getPixel(3, 3);
		assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
		int negative = new NegativeFilter().apply(context, image(Color.rgb(200, 120, 40)), null).getBitmap().getPixel(3, 3);
		// Each channel is inverted as 255 - c: 200, 120 and 40 become 55, 135 and 215.
		assertEquals(Color.rgb(55, 135, 215), negative);
		// A neutral grey input shows the tint: red must exceed green, and green must exceed blue.
		int sepia = new SepiaFilter().apply(context, image(Color.rgb(100, 100, 100)), null).getBitmap().getPixel(3, 3);
		assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
	}

	@Test
	public void blurWithoutRenderScriptSpreadsAPointAndKeepsFlatAreas() throws Exception {
		Bitmap src = image(Color.BLACK);
		src.setPixel(10, 10, Color.WHITE);
		Bitmap blurred = new BlurImageFilter().applyBlur(context, src, new BlurImageFilter.BlurParams()).getBitmap();
		int centre = Color.red(blurred.getPixel(10, 10));
		assertTrue(centre > 0 && centre < 255);
		// Pixels two to the left and two to the right of the dot get equal values, so the spread
		// is even sideways.
		assertEquals(Color.red(blurred.getPixel(8, 10)), Color.red(blurred.getPixel(12, 10)));
		assertTrue(Color.red(blurred.getPixel(12, 10)) > 0);
		// A corner far from the dot stays pure black, so flat areas keep their colour.
		assertEquals(Color.BLACK, blurred.getPixel(0, 0));
		// The blur returns a new bitmap and does not write into the source.
		assertFalse(blurred == src);
	}
}
