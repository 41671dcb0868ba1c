/*
 * Drives the editor on a live MainActivity with native graphics, so the pixels of edited bitmaps
 * can be checked. setUp writes a 40x20 photo, blue on the left and red on the right; one clockwise
 * turn gives 20x40 with blue on top, which assertRotated checks wherever the result ends up: the
 * view, a reopened document, an export, the gallery or a shared stream. Posted work is driven by
 * settle, and tool buttons are found by matching toolbar child indexes to EditorConfigHolder's
 * item order.
 */
package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ixneren.common.android.ShareDialog;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.ads.PostShareWallActivity;
import com.ixneren.photosuite.editor.gallery.EditorConfigHolder;
import com.ixneren.photosuite.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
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
		// The tips an earlier test showed stay in the process-wide preferences.
		AppPreferences.getInstance(activity).reset();
		// 40x20: left half blue, right half red.
		Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 20; y++) {
				photo.setPixel(x, y, Color.BLUE);
			}
		}
		photoPath = savePhoto(activity, photo, "photo.png");
	}

	/** Writes the bitmap as a PNG in the app's files folder, as a photo to edit; returns its path. */
	static String savePhoto(Activity activity, Bitmap bitmap, String name) throws Exception {
		String path = new File(activity.getExternalFilesDir(null), name).getPath();
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return path;
	}

	private EditorView editorView() {
		return (EditorView) activity.findViewById(R.id.editor_view);
	}

	/**
	 * Thirty looper passes with 20 ms sleeps, about 0.6 s, so work finished on other threads and
	 * posted back is handled.
	 */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Clicks the toolbar button of the tool with that plugin name. */
	static void clickTool(MainActivity activity, String tool) {
		ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.main_toolbar);
		// Toolbar child i is taken to be config item i, so the list's order must match; every item
		// with that plugin name is clicked.
		for (int i = 0; i < EditorConfigHolder.getConfig().getItems().length; i++) {
			if (EditorConfigHolder.getConfig().getItems()[i].getPluginName().equals(tool)) {
				toolbar.getChildAt(i).findViewById(R.id.icon).performClick();
			}
		}
	}

	/**
	 * Opens the photo, picks Rotate, turns it clockwise once and applies the turn with the
	 * floating button.
	 */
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
		// The first listed id is taken to be the document just saved.
		activity.onBackPressed();
		settle();
		return DocumentStorage.listDocumentIds(activity).get(0);
	}

	/** Rotated clockwise: 20x40, blue on top. */
	private static void assertRotated(Bitmap bitmap) {
		// After a clockwise turn of the 40x20 photo, (10,5) lies in the blue top half and (10,35)
		// in the red bottom half.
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
		// Picking a tool sets the toolbar title to its name; back leaves the tool and brings the
		// app title back.
		assertEquals("Rotate", activity.getToolbar().getTitle());
		activity.onBackPressed();
		settle();
		assertEquals("Photosuite", activity.getToolbar().getTitle());

		// The second back leaves the editor; on reopening, the toast count stays at one because
		// the tip has been shown once since setUp's reset.
		activity.onBackPressed();
		activity.editPhoto(photoPath);
		settle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void rotateAppliesAndUndoRedoRestoreTheImage() throws Exception {
		EditorView view = openPhotoAndRotate();
		assertRotated(view.getImageBitmap());

		// Undo brings back the 40-wide original, where (35,10) lies in the red right half; redo
		// applies the turn again.
		activity.findViewById(R.id.undo).performClick();
		settle();
		assertEquals(40, view.getImageBitmap().getWidth());
		assertEquals(Color.RED, view.getImageBitmap().getPixel(35, 10));

		activity.findViewById(R.id.redo).performClick();
		settle();
		assertRotated(view.getImageBitmap());
	}

	@Test
	public void aPhotoOpenedAndLeftUnchangedAddsNoDocument() throws Exception {
		int documents = DocumentStorage.listDocumentIds(activity).size();
		activity.editPhoto(photoPath);
		settle();
		activity.onBackPressed();
		settle();
		assertEquals(documents, DocumentStorage.listDocumentIds(activity).size());
	}

	/** The editor posts its own close for a document it can't read; back closes it first. */
	@Test
	public void anUnreadableDocumentClosedWithBackReturnsToTheHome() throws Exception {
		// The idle runs the opening work and runOneTask one more queued task before back is
		// pressed; the fragment back stack must end up empty.
		String documentId = DocumentStorage.generateDocumentId(activity);
		DocumentStorage.writeDocumentData(activity, documentId, "not a document");
		activity.openDocument(documentId, null);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).runOneTask();
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void savedDocumentShowsOnTheHomeAndOpensAgain() throws Exception {
		// Saving must also leave a thumbnail and broadcast the thumbnailchanged action, looked for
		// among all intents sent.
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

	/** An app that takes shared images: the sheet lists it after its save-to-gallery item. */
	private void addShareTarget() {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.whatsapp";
		app.activityInfo.name = "com.whatsapp.ContactPicker";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), app);
	}

	@Test
	public void exportHasTheEditedPixelsAndTheShareSheetListsItsTargets() throws Exception {
		String documentId = saveRotatedPhoto();
		ImageExporter.ExportedFile file = ImageExporter.exportDocument(activity, documentId, ImageExporter.ExportSize.FULL);
		assertRotated(BitmapFactory.decodeFile(file.getPath()));

		addShareTarget();
		ArrayList<android.net.Uri> uris = new ArrayList<android.net.Uri>();
		uris.add(android.net.Uri.fromFile(new File(file.getPath())));
		ShareDialog dialog = ShareUtils.createShareIntent(activity, uris);
		assertNotNull(dialog);
		settle();
		GridView grid = (GridView) ((ViewGroup) activity.findViewById(R.id.bottomsheet_content)).getChildAt(0);
		// The save-to-gallery item, then the apps.
		assertEquals(2, grid.getAdapter().getCount());
	}

	/** The device's media scanner, which answers at once with the file's uri. */
	@Implements(MediaScannerConnection.class)
	public static class AnsweringMediaScanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener listener) {
			listener.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
		}
	}

	/** Rotates the photo and clicks the item at that place in the editor's share sheet. */
	private void rotateAndShareTo(int item) throws Exception {
		// Gives external storage 10000 total and 5000 free and available blocks, so free-space
		// queries on it see room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
		openPhotoAndRotate();
		shadowOf(activity).clickMenuItem(R.string.action_share);
		settle();
		GridView grid = (GridView) ((ViewGroup) activity.findViewById(R.id.bottomsheet_content)).getChildAt(0);
		// Position 0 is the save-to-gallery item and later positions are the listed apps; a null
		// view and id 0 are enough for performItemClick.
		grid.performItemClick(null, item, 0);
	}

	@Test
	@Config(shadows = AnsweringMediaScanner.class)
	public void saveToGalleryWritesTheEditedPhotoIntoThePublicPicturesFolder() throws Exception {
		rotateAndShareTo(0);
		// Exactly one file must appear in the public Pictures folder, and it must hold the rotated
		// pixels.
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, saved.length);
		assertRotated(BitmapFactory.decodeFile(saved[0].getPath()));
	}

	@Test
	@Config(shadows = AnsweringMediaScanner.class)
	public void sharingFromTheEditorOpensThePickedAppWithTheWallUnderIt() throws Exception {
		addShareTarget();
		rotateAndShareTo(1);

		// Sharing starts two activities in order: the chosen app with the image stream, then
		// PostShareWallActivity.
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.whatsapp.ContactPicker", shared.getComponent().getClassName());
		assertRotated(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM))));
		Intent wall = shadowOf(activity).getNextStartedActivity();
		assertEquals(PostShareWallActivity.class.getName(), wall.getComponent().getClassName());
		// The wall gets saved_to_gallery under kmri, an intent for DownloadPacksCardsActivity
		// under koei and one flagged OPEN_IAP under korai; built from that intent, it must have an
		// action bar.
		assertEquals(R.string.saved_to_gallery, wall.getIntExtra("kmri", 0));
		assertEquals(com.ixneren.content.packs.ui.DownloadPacksCardsActivity.class.getName(), ((Intent) wall.getParcelableExtra("koei")).getComponent().getClassName());
		assertTrue(((Intent) wall.getParcelableExtra("korai")).getBooleanExtra("OPEN_IAP", false));
		assertTrue(Robolectric.buildActivity(PostShareWallActivity.class, wall).setup().get().getSupportActionBar() != null);
	}
}
