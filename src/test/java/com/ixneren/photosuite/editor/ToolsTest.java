/*
 * Each test paints a 40 by 20 photo, saves it, opens it in the editor, clicks a toolbar tool, then
 * uses the tool's palette or slider, applies with the FAB and presses undo, checking pixels of
 * EditorView's image bitmap. settle idles the main looper with sleeps in between, since editor
 * work finishes on worker threads, and then draws the editor view into a bitmap for checks of what
 * the screen shows. Native graphics mode makes pixel reads return the drawn colours.
 */
package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.photosuite.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * Crop, brightness, frame, filter and focus, each opened from its main-toolbar button on a photo,
 * applied with the FAB and undone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
	/**
	 * A new MainActivity is built for each test in setUp.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		// The first NIO pixel copy sets up the native graphics' JNI class cache; made here on the
		// main thread, before the editor's undo cache copies pixels on its worker thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the queued work and background tasks, then draws the editor as the screen would. */
	private Bitmap settle() throws InterruptedException {
		// Forty rounds of idling with 20 ms sleeps (about 0.8 s).
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		View view = activity.findViewById(R.id.editor_view);
		// Returns null when the editor view is absent or not laid out yet (width 0); callers that
		// only need the settling ignore the result.
		if (view == null || view.getWidth() == 0) {
			return null;
		}
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}

	/** A 40x20 photo, left half blue and right half red, or in black and white columns. */
	private EditorView open(String tool, boolean stripes) throws Exception {
		// With stripes, even columns are black and odd ones white; otherwise x below 20 is blue
		// and the rest red. For example (5,10) is blue, (25,10) red, and with stripes both (0,0)
		// and (20,10) are black.
		Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				photo.setPixel(x, y, stripes ? (x % 2 == 0 ? Color.BLACK : Color.WHITE) : (x < 20 ? Color.BLUE : Color.RED));
			}
		}
		activity.editPhoto(EditorTest.savePhoto(activity, photo, "photo.png"));
		settle();
		EditorTest.clickTool(activity, tool);
		settle();
		return (EditorView) activity.findViewById(R.id.editor_view);
	}

	/**
	 * Clicks the index-th child of the list's first child and returns the screen drawn after
	 * settling.
	 */
	private Bitmap clickIcon(int listId, int index) throws InterruptedException {
		((ViewGroup) ((ViewGroup) activity.findViewById(listId)).getChildAt(0)).getChildAt(index).performClick();
		return settle();
	}

	private void applyAndSettle() throws InterruptedException {
		activity.findViewById(R.id.editor_fab).performClick();
		settle();
	}

	private void undo() throws InterruptedException {
		activity.findViewById(R.id.undo).performClick();
		settle();
	}

	@Test
	public void cropToASquareAndUndo() throws Exception {
		EditorView view = open("crop", false);
		// The shape at index 1, which the assertions below expect to give a square.
		clickIcon(R.id.palette_shapes, 1);
		applyAndSettle();
		Bitmap cropped = view.getImageBitmap();
		assertEquals(cropped.getHeight(), cropped.getWidth());
		assertTrue(cropped.getWidth() < 40);
		// Blue near the left edge and red near the right edge show the square crop still spans the
		// blue/red boundary.
		assertEquals(Color.BLUE, cropped.getPixel(2, cropped.getHeight() / 2));
		assertEquals(Color.RED, cropped.getPixel(cropped.getWidth() - 3, cropped.getHeight() / 2));
		undo();
		assertEquals(40, view.getImageBitmap().getWidth());
	}

	/** Drags the open tool's slider to its end and applies. */
	private void slideToEndAndApply() throws InterruptedException {
		View slider = activity.findViewById(R.id.factor);
		long t = SystemClock.uptimeMillis();
		// Touches the slider's last pixel column; DOWN then UP at the same point and time acts as
		// a tap at the end.
		float x = slider.getWidth() - 1;
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, slider.getHeight() / 2, 0));
		applyAndSettle();
	}

	@Test
	public void brightnessSliderBrightensAndUndoAfterASecondEditRestoresThePhoto() throws Exception {
		EditorView view = open("brightness", false);
		slideToEndAndApply();
		int pixel = view.getImageBitmap().getPixel(5, 10);
		// At full brightness the blue pixel (0, 0, 255) gets red 50 while blue stays 255.
		assertEquals(50, Color.red(pixel));
		assertEquals(255, Color.blue(pixel));
		undo();
		assertEquals(Color.BLUE, view.getImageBitmap().getPixel(5, 10));
		// The second edit draws into the image shown after the undo, not into the undo state.
		EditorTest.clickTool(activity, "brightness");
		settle();
		slideToEndAndApply();
		undo();
		assertEquals(Color.BLUE, view.getImageBitmap().getPixel(5, 10));
	}

	@Test
	public void frameIsSetOnApplyAndDrawnOnTheEditorAndOnExport() throws Exception {
		EditorView view = open("frame", false);
		Bitmap screen = clickIcon(R.id.palette_frames, 1);
		// The image's left edge on screen is its centre minus half its width; the frame colour is
		// sampled 2 px to the left of it at mid height and must differ from the photo's blue.
		int left = (int) (view.getImageScreenCenterX() - view.getImageScreenWidth() / 2);
		int frameColor = screen.getPixel(left - 2, (int) view.getImageScreenCenterY());
		assertNotEquals(frameColor, Color.BLUE);
		// Clicked and settled here instead of through applyAndSettle, so the drawn screen is kept.
		activity.findViewById(R.id.editor_fab).performClick();
		screen = settle();
		// Recomputed after apply, so the check holds even if the image moved.
		left = (int) (view.getImageScreenCenterX() - view.getImageScreenWidth() / 2);
		assertEquals(frameColor, screen.getPixel(left - 2, (int) view.getImageScreenCenterY()));
		assertEquals("frame_plain", view.getFrameId());
		// Going back leaves the editor; the first stored document is then exported at full size.
		activity.onBackPressed();
		settle();
		String documentId = DocumentStorage.listDocumentIds(activity).get(0);
		Bitmap exported = BitmapFactory.decodeFile(ImageExporter.exportDocument(activity, documentId, ImageExporter.ExportSize.FULL).getPath());
		// Column 0 of the export must be frame and not photo, while a quarter of the way in is
		// still the blue half.
		assertNotEquals(Color.BLUE, exported.getPixel(0, exported.getHeight() / 2));
		assertEquals(Color.BLUE, exported.getPixel(exported.getWidth() / 4, exported.getHeight() / 2));
	}

	@Test
	public void filterTurnsGreyAndUndo() throws Exception {
		EditorView view = open("filter", false);
		// Palette index 2 is expected to give grey: red, green and blue equal at (5,10).
		clickIcon(R.id.palette_filters, 2);
		applyAndSettle();
		int pixel = view.getImageBitmap().getPixel(5, 10);
		assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
		undo();
		assertEquals(Color.BLUE, view.getImageBitmap().getPixel(5, 10));
	}

	@Test
	public void focusBlursAroundASharpCentreAndUndo() throws Exception {
		// The focus tool is applied with its default settings on the black and white columns.
		EditorView view = open("focus", true);
		applyAndSettle();
		Bitmap result = view.getImageBitmap();
		int corner = Color.red(result.getPixel(0, 0));
		// The corner starts black and must come out between 40 and 215, a mix of the black and
		// white columns, while (20,10) near the centre stays pure black.
		assertTrue(corner > 40 && corner < 215);
		assertEquals(Color.BLACK, result.getPixel(20, 10));
		undo();
		assertEquals(Color.BLACK, view.getImageBitmap().getPixel(0, 0));
	}
}
