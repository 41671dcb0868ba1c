package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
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
import org.robolectric.shadows.ShadowDialog;


/**
 * The retouch tools, each started from its toolbar button on a photo: the pixels they change,
 * applied, then undone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RetouchToolsTest {

	private static final int GREY = Color.rgb(128, 128, 128);
	private static final int RED_EYE = Color.rgb(200, 40, 40);
	private static final int GREEN = Color.rgb(0, 160, 0);

	private MainActivity activity;
	private EditorView view;

	/**
	 * 100x100 grey; red eyes at (30,30) and (70,30); a black and white checkerboard on rows
	 * 40..59; green below row 60 on the left half.
	 */
	@Before
	public void setUp() throws Exception {
		// The first NIO pixel copy sets up the native graphics' JNI class cache on the main thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		photo.eraseColor(GREY);
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 100; x++) {
				if (y >= 40 && y < 60) {
					photo.setPixel(x, y, (x + y) % 2 == 0 ? Color.BLACK : Color.WHITE);
				} else if (y >= 60 && x < 50) {
					photo.setPixel(x, y, GREEN);
				} else if (Math.hypot(x - 30, y - 30) < 4 || Math.hypot(x - 70, y - 30) < 4) {
					photo.setPixel(x, y, RED_EYE);
				}
			}
		}
		activity.editPhoto(EditorTest.savePhoto(activity, photo, "photo.png"));
		settle();
		view = (EditorView) activity.findViewById(R.id.editor_view);
	}

	private void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void openTool(String name) throws InterruptedException {
		EditorTest.clickTool(activity, name);
		settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void touch(View target, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		target.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A drag on the editor through image points given as x,y pairs. */
	private void stroke(float... imagePoints) {
		float[] screen = imagePoints.clone();
		view.getImageOnScreenMapping().mapPoints(screen);
		touch(view, MotionEvent.ACTION_DOWN, screen[0], screen[1]);
		for (int i = 2; i < screen.length; i += 2) {
			touch(view, MotionEvent.ACTION_MOVE, screen[i], screen[i + 1]);
		}
		touch(view, MotionEvent.ACTION_UP, screen[screen.length - 2], screen[screen.length - 1]);
	}

	private void draw() {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void apply() throws InterruptedException {
		click(R.id.editor_fab);
		settle();
	}

	private void undo() throws InterruptedException {
		click(R.id.undo);
		settle();
	}

	private int pixel(int x, int y) {
		return view.getImageBitmap().getPixel(x, y);
	}

	/** Brushes along row y, applies, and returns the pixel at (50, y). */
	private int brushRowAndApply(int y) throws InterruptedException {
		stroke(10, y, 50, y, 90, y);
		apply();
		return pixel(50, y);
	}

	private void assertUndoRestores(int y, int original) throws InterruptedException {
		undo();
		assertEquals(original, pixel(50, y));
	}

	@Test
	public void dietNarrowsTheImage() throws Exception {
		openTool("diet");
		View seekBar = activity.findViewById(R.id.factor);
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() - 1, seekBar.getHeight() / 2f);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() - 1, seekBar.getHeight() / 2f);
		apply();
		assertEquals(88, view.getImageBitmap().getWidth());
		assertEquals(100, view.getImageBitmap().getHeight());
		undo();
		assertEquals(100, view.getImageBitmap().getWidth());
	}

	@Test
	public void redEyeTapsFixEachEyeWithUndoPerTap() throws Exception {
		openTool("redeye");
		stroke(30, 30);
		assertEquals(RED_EYE, pixel(30, 30));
		// Steps saved within 500 ms of each other are merged.
		Thread.sleep(600);
		stroke(70, 30);
		undo();
		apply();
		assertEquals(Color.rgb(40, 40, 40), pixel(30, 30));
		assertEquals(RED_EYE, pixel(70, 30));
		assertEquals(GREY, pixel(20, 30));
	}

	@Test
	public void whitenLightensTheBrushedPixels() throws Exception {
		openTool("whiten");
		click(R.id.whiten);
		assertTrue(Color.red(brushRowAndApply(20)) > 130);
		assertEquals(GREY, pixel(50, 90));
		assertUndoRestores(20, GREY);
	}

	@Test
	public void smoothBlursTheBrushedPixels() throws Exception {
		openTool("smooth");
		click(R.id.smooth_strong);
		int smoothed = Color.red(brushRowAndApply(50));
		assertTrue(smoothed > 40 && smoothed < 215);
		assertUndoRestores(50, Color.BLACK);
	}

	@Test
	public void makeupPaintsTheColourPickedFromThePhoto() throws Exception {
		openTool("makeup");
		click(R.id.makeup_lipstick);
		click(R.id.image_color_picker);
		stroke(20, 80);
		int painted = brushRowAndApply(20);
		assertTrue(Color.green(painted) > Color.red(painted) + 10);
		assertUndoRestores(20, GREY);
	}

	@Test
	public void makeupEraserRestoresThePhoto() throws Exception {
		openTool("makeup");
		click(R.id.makeup_lipstick);
		stroke(10, 80, 20, 80);
		click(R.id.makeup_remove);
		// Each pass blends more of the photo back in; the half clear stamps round it a little.
		stroke(10, 80, 45, 80, 10, 80, 45, 80, 10, 80);
		apply();
		assertEquals(160, Color.green(pixel(15, 80)), 3);
		assertEquals(160, Color.green(pixel(40, 80)), 3);
	}

	/** The first view of a dialog's content. */
	private static View dialogView() {
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void makeupPaletteOpensTheFreePickerWhoseColourPaints() throws Exception {
		openTool("makeup");
		click(R.id.makeup_powder);
		click(R.id.color);
		settle();
		// Seven powder colours fill four columns; the eighth cell opens the free picker.
		View palette = dialogView();
		float cell = palette.getWidth() / 4f;
		touch(palette, MotionEvent.ACTION_DOWN, cell * 3.5f, cell * 1.5f);
		touch(palette, MotionEvent.ACTION_UP, cell * 3.5f, cell * 1.5f);
		settle();
		// A third of the way along the hues, at full colour: green.
		View field = dialogView();
		touch(field, MotionEvent.ACTION_DOWN, field.getWidth() / 3f, field.getHeight() / 2f);
		touch(field, MotionEvent.ACTION_UP, field.getWidth() / 3f, field.getHeight() / 2f);
		ShadowDialog.getLatestDialog().dismiss();
		int painted = brushRowAndApply(20);
		assertTrue(Color.green(painted) > Color.red(painted) + 5);
	}

	@Test
	public void reshapeSmudgePushesThePixelsAlongTheStroke() throws Exception {
		openTool("reshape");
		stroke(25, 66, 25, 61, 25, 56);
		apply();
		assertTrue(Color.green(pixel(25, 59)) > Color.red(pixel(25, 59)) + 10);
		undo();
		assertEquals(Color.BLACK, pixel(25, 59));
	}

	@Test
	public void cloneStampsTheSourceCircleWhereTheDestinationWasDragged() throws Exception {
		openTool("clone");
		// The source starts on the green lower left; the destination starts three quarters
		// across and a quarter down, on grey, and is dragged onto the point (64, 31).
		float[] target = {64, 31};
		view.getImageOnScreenMapping().mapPoints(target);
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 3 / 4f, view.getHeight() / 4f);
		touch(view, MotionEvent.ACTION_MOVE, target[0], target[1]);
		touch(view, MotionEvent.ACTION_UP, target[0], target[1]);
		draw();
		// The 48 px accept icon sits off the 36 px circle's lower right rim.
		float icon = (int) (36 * Math.cos(Math.PI / 4)) + 24;
		touch(view, MotionEvent.ACTION_DOWN, target[0] + icon, target[1] + icon);
		touch(view, MotionEvent.ACTION_UP, target[0] + icon, target[1] + icon);
		apply();
		assertEquals(GREEN, pixel(64, 31));
		undo();
		assertEquals(GREY, pixel(64, 31));
	}
}
