package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ixneren.common.android.ShareDialog;
import com.ixneren.photosuite.editor.gallery.EditorConfigHolder;
import com.ixneren.photosuite.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The editor's jobs through MainActivity: open a photo, use Rotate and apply it, undo and redo,
 * save for the home, reopen the document, export and share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

	/** The tools built so far, Rotate first, in place of ToolRegistry until all its tools are built. */
	private MainActivity activity;
	private String photoPath;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 40x20: left half blue, right half red.
		Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 20; y++) {
				photo.setPixel(x, y, Color.BLUE);
			}
		}
		photoPath = new File(activity.getExternalFilesDir(null), "photo.png").getPath();
		FileOutputStream out = new FileOutputStream(photoPath);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private EditorView editorView() {
		return (EditorView) activity.findViewById(R.id.editor_view);
	}

	private void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Clicks the toolbar button of the tool with that plugin name. */
	static void clickTool(MainActivity activity, String tool) {
		ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.main_toolbar);
		for (int i = 0; i < EditorConfigHolder.getConfig().getItems().length; i++) {
			if (EditorConfigHolder.getConfig().getItems()[i].getPluginName().equals(tool)) {
				toolbar.getChildAt(i).findViewById(R.id.icon).performClick();
			}
		}
	}

	private EditorView openPhotoAndRotate() throws Exception {
		activity.editPhoto(photoPath);
		settle();
		clickTool(activity, "rotate");
		activity.findViewById(R.id.button_rotate_clockwise).performClick();
		activity.findViewById(R.id.editor_fab).performClick();
		settle();
		return editorView();
	}

	/** Back from the editor saves the document; returns its id. */
	private String saveRotatedPhoto() throws Exception {
		openPhotoAndRotate();
		activity.onBackPressed();
		settle();
		return DocumentStorage.listDocumentIds(activity).get(0);
	}

	/** Rotated clockwise: 20x40, blue on top. */
	private static void assertRotated(Bitmap bitmap) {
		assertEquals(20, bitmap.getWidth());
		assertEquals(40, bitmap.getHeight());
		assertEquals(Color.BLUE, bitmap.getPixel(10, 5));
		assertEquals(Color.RED, bitmap.getPixel(10, 35));
	}

	@Test
	public void opensAPhotoWithTheToolButtons() throws Exception {
		activity.editPhoto(photoPath);
		settle();
		Bitmap shown = editorView().getImageBitmap();
		assertEquals(40, shown.getWidth());
		assertEquals(Color.BLUE, shown.getPixel(5, 10));
		assertEquals(EditorConfigHolder.getConfig().getItems().length, ((ViewGroup) activity.findViewById(R.id.main_toolbar)).getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_fab).getVisibility());
	}

	@Test
	public void actionBarFollowsThePluginAndTheHelpTipShowsOnce() throws Exception {
		activity.editPhoto(photoPath);
		settle();
		assertEquals("Help: " + activity.getString(R.string.tip_actionbar_help), ShadowToast.getTextOfLatestToast());
		clickTool(activity, "rotate");
		assertEquals("Rotate", activity.getToolbar().getTitle());
		activity.onBackPressed();
		settle();
		assertEquals("Photosuite", activity.getToolbar().getTitle());

		activity.onBackPressed();
		activity.editPhoto(photoPath);
		settle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void rotateAppliesAndUndoRedoRestoreTheImage() throws Exception {
		EditorView view = openPhotoAndRotate();
		assertRotated(view.getImageBitmap());

		activity.findViewById(R.id.undo).performClick();
		settle();
		assertEquals(40, view.getImageBitmap().getWidth());
		assertEquals(Color.RED, view.getImageBitmap().getPixel(35, 10));

		activity.findViewById(R.id.redo).performClick();
		settle();
		assertRotated(view.getImageBitmap());
	}

	@Test
	public void savedDocumentShowsOnTheHomeAndOpensAgain() throws Exception {
		String documentId = saveRotatedPhoto();
		assertTrue(DocumentStorage.hasThumbnail(activity, documentId));
		boolean sent = false;
		for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			sent |= "com.ixneren.faceeditor.thumbnailchanged".equals(intent.getAction());
		}
		assertTrue(sent);

		activity.openDocument(documentId, null);
		settle();
		assertRotated(editorView().getImageBitmap());
	}

	@Test
	public void exportHasTheEditedPixelsAndTheShareSheetListsItsTargets() throws Exception {
		String documentId = saveRotatedPhoto();
		ImageExporter.ExportedFile file = ImageExporter.exportDocument(activity, documentId, ImageExporter.ExportSize.FULL);
		assertRotated(BitmapFactory.decodeFile(file.getPath()));

		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.whatsapp";
		app.activityInfo.name = "com.whatsapp.ContactPicker";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), app);
		ArrayList<android.net.Uri> uris = new ArrayList<android.net.Uri>();
		uris.add(android.net.Uri.fromFile(new File(file.getPath())));
		ShareDialog dialog = ShareUtils.createShareIntent(activity, uris);
		assertNotNull(dialog);
		settle();
		GridView grid = (GridView) ((ViewGroup) activity.findViewById(R.id.bottomsheet_content)).getChildAt(0);
		// The save-to-gallery item, then the apps.
		assertEquals(2, grid.getAdapter().getCount());
	}
}
