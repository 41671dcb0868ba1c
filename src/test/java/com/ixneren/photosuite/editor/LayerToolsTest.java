/*
 * Robolectric tests with native graphics open a 200x100 photo in MainActivity's editor, start one
 * layer tool through EditorTest.clickTool and act on it with touches mapped from image to screen
 * coordinates. Each test then presses the editor's floating button and checks pixels in the
 * resulting bitmap. settle() mixes looper idling with real sleeps because part of the tools' work
 * runs off the main thread. setUp resets the content registry and catalog singletons so installed
 * packs are read again in each test.
 */
package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.support.v7.widget.RecyclerView;

import com.ixneren.common.android.AppStorageDirs;
import com.ixneren.common.android.textrendering.FontManager;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentRegistry;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photosuite.lib.R;
import com.ixneren.stubs.FontFolder;
import com.ixneren.textpicker.DynamicFontPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The layer tools (draw, text, sticker, mix), each opened from its toolbar button on a photo: the
 * layer shows over the photo, and applying it puts it into the image's pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerToolsTest {
	/**
	 * Built anew in setUp for each test.
	 */
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// The content registry outlives a test: each test reads the packs afresh.
		Field registry = ContentRegistry.class.getDeclaredField("instance");
		registry.setAccessible(true);
		registry.set(null, null);
		CatalogProvider.instance = null;
		// The first NIO pixel copy sets up the native graphics' JNI class cache on the main thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		// Built after the warm-up pixel copy, so the activity's own pixel copies come later.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** A 200x100 photo, left half blue, right half red, opened in the editor. */
	private EditorView openPhoto() throws Exception {
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// Columns 0..99 are blue and 100..199 stay red, so tests read x=50 and x=150 as the two
		// halves.
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				photo.setPixel(x, y, Color.BLUE);
			}
		}
		// savePhoto writes the bitmap to a file; editPhoto opens that file in the editor.
		activity.editPhoto(EditorTest.savePhoto(activity, photo, "photo.png"));
		settle();
		return (EditorView) activity.findViewById(R.id.editor_view);
	}

	private void openTool(String name) {
		EditorTest.clickTool(activity, name);
		settle();
	}

	private Bitmap apply(EditorView view) {
		// The floating button commits the current tool into the image, and the bitmap is read only
		// after settling.
		activity.findViewById(R.id.editor_fab).performClick();
		settle();
		return view.getImageBitmap();
	}

	private void settle() {
		// 30 rounds of idle plus a 20 ms real sleep, about 0.6 s, give background work time to
		// post results that the next idle runs.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
	}

	/** Screen point of an image pixel. */
	private static float[] onScreen(EditorView view, float x, float y) {
		float[] point = {x, y};
		// mapPoints rewrites the array in place, turning image pixel coordinates into the view's
		// touch coordinates.
		view.getImageOnScreenMapping().mapPoints(point);
		return point;
	}

	private static void touch(View view, int action, float[] point) {
		// Each event uses the current time and a down time of 0, with no meta state.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, point[0], point[1], 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void drawPaintsAStrokeIntoThePhoto() throws Exception {
		EditorView view = openPhoto();
		openTool("draw");
		// One horizontal stroke along row 50, from x=20 to x=180, crosses both halves.
		touch(view, MotionEvent.ACTION_DOWN, onScreen(view, 20, 50));
		touch(view, MotionEvent.ACTION_MOVE, onScreen(view, 100, 50));
		touch(view, MotionEvent.ACTION_MOVE, onScreen(view, 180, 50));
		touch(view, MotionEvent.ACTION_UP, onScreen(view, 180, 50));
		Bitmap result = apply(view);
		// Along the stroke each half reads 0x33 in its own channel, within 2, while row 5, away
		// from the stroke, is still pure blue.
		assertEquals(0x33, Color.blue(result.getPixel(50, 50)), 2);
		assertEquals(0x33, Color.red(result.getPixel(150, 50)), 2);
		assertEquals(Color.BLUE, result.getPixel(50, 5));
	}

	@Test
	public void textIsEditedAndWrittenIntoThePhotoInADownloadedFont() throws Exception {
		EditorView view = openPhoto();
		openTool("text");
		activity.findViewById(com.ixneren.photosuite.resources.R.id.text_edit).performClick();
		// The edit button opens an AlertDialog; the typed text is committed with its positive
		// button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(com.ixneren.photosuite.resources.R.id.editText)).setText("HELLO");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		// The font menu's "more fonts" opens the font picker, whose second family (Open Sans, in
		// four styles) the fonts stand-in serves from a copy of a machine font.
		File fonts = new File(activity.getCacheDir(), "fonts");
		fonts.mkdirs();
		// The copied font file is served under the family's name.
		copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), new File(fonts, "Open Sans.ttf"));
		FontFolder.serve(fonts);
		activity.findViewById(com.ixneren.photosuite.resources.R.id.text_font).performClick();
		activity.findViewById(com.ixneren.photosuite.resources.R.id.add_more_fonts).performClick();
		// The font picker is started for a result; its intent is kept to hand the result back
		// later.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		DynamicFontPickerActivity picker = Robolectric.buildActivity(DynamicFontPickerActivity.class, request.intent).setup().get();
		RecyclerView list = (RecyclerView) picker.findViewById(com.ixneren.resources.R.id.palette_font_list);
		// Measure and layout by hand so the RecyclerView creates view holders; position 1 is the
		// second family.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(1).itemView.findViewById(com.ixneren.resources.R.id.font_image).performClick();
		// Polls up to 500 times with 10 ms sleeps until the picker finishes after fetching the
		// font.
		for (int i = 0; i < 500 && !picker.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Hands the picker's result code and intent to MainActivity as if the picker had returned.
		shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(FontManager.getInstance().hasTypeface("Open Sans", FontModifier.BOLD_ITALIC));
		ListView fontList = (ListView) activity.findViewById(com.ixneren.photosuite.resources.R.id.font_listview);
		// The new family appears at index 4 of the editor's font list, and its row's radio button
		// is checked.
		assertEquals("Open Sans", fontList.getAdapter().getItem(4));
		View row = fontList.getAdapter().getView(4, null, fontList);
		assertTrue(((RadioButton) row.findViewById(com.ixneren.photosuite.resources.R.id.font_row_selected)).isChecked());

		Bitmap result = apply(view);
		int changed = 0;
		// Counts pixels on row 50 that differ from the photo's original colours; more than 10
		// means the text reached the image.
		for (int x = 0; x < 200; x++) {
			changed += result.getPixel(x, 50) != (x < 100 ? Color.BLUE : Color.RED) ? 1 : 0;
		}
		assertTrue(changed > 10);
	}

	@Test
	public void aStickerOfAnInstalledPackIsPlacedIntoThePhoto() throws Exception {
		// The sticker file is placed at its pack path and the pack is marked installed, so the
		// sticker tool lists it without a download.
		File sun = new File(AppStorageDirs.getPackPath(activity, "stickers/sun.png"));
		sun.getParentFile().mkdirs();
		copy(new File("stubs/packs/fun_stickers/stickers/sun.png"), sun);
		ContentPacksManager.getInstance().getInstaller().markInstalled(activity, "fun_stickers", System.currentTimeMillis());
		EditorView view = openPhoto();
		openTool("sticker");

		// The pack's tab in the header is found by its tag, as is its grid in the pager.
		activity.findViewById(com.ixneren.contentpacks.lib.R.id.content_packs_header).findViewWithTag("fun_stickers").performClick();
		settle();
		GridView grid = (GridView) activity.findViewById(com.ixneren.contentpacks.lib.R.id.stickers_pager).findViewWithTag("fun_stickers");
		assertEquals(2, grid.getAdapter().getCount());
		// Clicks the first of the pack's two stickers, placing it on the photo.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		settle();
		Bitmap result = apply(view);
		// The sticker file's pixel at (64, 64) is expected at the photo's centre (100, 50), while
		// the corner (2, 2) keeps its blue.
		int centre = BitmapFactory.decodeFile(sun.getPath()).getPixel(64, 64);
		assertEquals(centre, result.getPixel(100, 50));
		assertEquals(Color.BLUE, result.getPixel(2, 2));
	}

	@Test
	public void mixPutsThePhotoOnAPickedBackgroundWithTheWandsAreaCleared() throws Exception {
		EditorView view = openPhoto();
		Bitmap background = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		background.eraseColor(Color.GREEN);
		String backgroundPath = EditorTest.savePhoto(activity, background, "background.png");
		openTool("mix");

		// Opening mix starts the photo picker for the background.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PhotoPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		ArrayList<String> images = new ArrayList<String>();
		images.add(backgroundPath);
		// The picker's result lists the background's path in the images extra.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", images));
		settle();
		// A frame on the screen builds the layer the photo shows in.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

		// The wand clears the blue half of the photo.
		activity.findViewById(com.ixneren.photosuite.resources.R.id.mix_clear).performClick();
		// Touching 10 px left of the view's centre lands on the photo's blue half.
		float[] patch = {view.getWidth() / 2f, view.getHeight() / 2f};
		touch(view, MotionEvent.ACTION_DOWN, new float[] {patch[0] - 10, patch[1]});
		touch(view, MotionEvent.ACTION_UP, new float[] {patch[0] - 10, patch[1]});
		// The wand works off the UI thread: wait until the screen shows the background through it.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Up to 100 rounds of settle and redraw, until the touched screen pixel shows the
		// background's green.
		for (int i = 0; i < 100 && screen.getPixel((int) patch[0] - 10, (int) patch[1]) != Color.GREEN; i++) {
			settle();
			view.draw(new Canvas(screen));
		}
		Bitmap result = apply(view);
		// The result takes the background's size, 400 wide.
		assertEquals(400, result.getWidth());
		assertEquals(Color.GREEN, result.getPixel(5, 5));
		// The asserts imply the photo sits at x 100..299 on the background: x=195 lies in the
		// cleared blue half, x=205 in the kept red half.
		assertEquals(Color.GREEN, result.getPixel(195, 100));
		assertNotEquals(Color.GREEN, result.getPixel(205, 100));
	}

	/**
	 * Copies in 8192-byte chunks until read returns no more bytes.
	 */
	private static void copy(File from, File to) throws Exception {
		FileInputStream in = new FileInputStream(from);
		FileOutputStream out = new FileOutputStream(to);
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}
}
