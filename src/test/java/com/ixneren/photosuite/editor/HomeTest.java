/*
 * Robolectric tests drive MainActivity's home screen on a tall screen configuration. Each test
 * starts the activity through start(), which sets it up and then drains the main looper. Tests
 * find views by their shown text with find() and climb to the view that handles the tap with
 * clickable(). Documents are written to disk through DocumentStorage, either before start (so the
 * first load lists them) or after it (to exercise refreshing), and the grid is checked by walking
 * the view tree for long-clickable cells. Process-wide singletons are reset or filled by
 * reflection so each test sees its own state, and started activities are read back from the shadow
 * activity's recorded intents.
 */
package com.ixneren.photosuite.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.ads.lib.Offer;
import com.ixneren.common.android.AppStorageDirs;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.packserver.PackServer;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.PhotosuiteApplication;
import com.ixneren.photosuite.drawer.GenericPromoActivity;
import com.ixneren.stubs.MediaFolder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

// A tall screen, so the grid lays out all its cells.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class HomeTest {

	/**
	 * Runs before every test so a storage path worked out under one test's application is not
	 * reused by the next.
	 */
	@Before
	public void freshStorage() {
		// The storage root is cached for the process; each test has its own files dir.
		ReflectionHelpers.setStaticField(AppStorageDirs.class, "rootPath", null);
	}

	/**
	 * Builds MainActivity through create, start and resume, then drains the looper so work posted
	 * during setup has run before the test inspects any view.
	 */
	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Five passes rather than one, because a task run in one pass can post further tasks that a
	 * single idle() would leave queued.
	 */
	private static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Depth-first search for the first shown TextView whose text equals the string exactly;
	 * matches inside hidden views are skipped. contentEquals compares against the CharSequence, so
	 * styled text matches too. Returns null when nothing matches, which tests use to assert a
	 * label is absent.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Walks up from a label to itself or the first ancestor with an OnClickListener, since a
	 * cell's text is a plain view inside its clickable container.
	 */
	static View clickable(View view) {
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		return view;
	}

	/**
	 * An empty JSON body plus a 4x4 thumbnail is all a document needs here to be listed as a cell
	 * on the home.
	 */
	private static void addDocument(String id) {
		DocumentStorage.writeDocumentData(RuntimeEnvironment.getApplication(), id, "{}");
		DocumentStorage.writeThumbnail(RuntimeEnvironment.getApplication(), id, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void startsThroughTheApplicationIntoTheHome() {
		// The runner builds the app's own Application class, so the remote-config defaults read
		// next are already in place before any activity starts.
		assertTrue(RuntimeEnvironment.getApplication() instanceof PhotosuiteApplication);
		assertEquals(400, RemoteConfig.getInstance().getInt("export_size_small"));
		assertEquals(0.5f, RemoteConfig.getInstance().getFloat("doclist_promo_apps_chance"), 0f);
		MainActivity activity = start();
		assertEquals("Photosuite", activity.getToolbar().getTitle());
		assertNotNull(find(activity.getWindow().getDecorView(), "Pick a photo below and start editing"));
	}

	@Test
	public void homeCellsOpenTheirTargets() {
		MainActivity activity = start();
		View root = activity.getWindow().getDecorView();
		assertNotNull(find(root, "Select a photo to edit"));
		assertNotNull(find(root, "Demo photos"));
		clickable(find(root, "Makeup")).performClick();
		// idleFor advances the looper clock by 200 ms, running any delayed task the click posted.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		// Pops the recorded intent; Robolectric records it and does not really launch anything.
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertTrue(video.getDataString().startsWith("https://www.youtube.com/"));
		// the no-documents tip opens the photo picker
		clickable(find(root, "Pick a photo below and start editing")).performClick();
		// The picker is started for a result, so it is found in the for-result queue rather than
		// through getNextStartedActivity.
		assertEquals(PhotoPickerActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	// The documents' cells are the only ones in the content with a long-click (selection); the
	// toolbar's overflow button has one too.
	private static int countDocuments(View view) {
		// Counts this view when it is long-clickable and shown, then adds its children's counts; a
		// hidden cell adds nothing.
		int n = view.isLongClickable() && view.isShown() ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				n += countDocuments(((ViewGroup) view).getChildAt(i));
			}
		}
		return n;
	}

	@Test
	public void documentsAreListedRefreshedSelectedAndDeleted() {
		// Written before start, so the home lists it on its first load.
		addDocument("aaaaaa");
		MainActivity activity = start();
		View root = activity.getWindow().getDecorView();
		assertNotNull(find(root, "My edits"));
		// a new thumbnail's broadcast refreshes the grid
		addDocument("bbbbbb");
		idle();
		// Counting only inside the content container keeps the toolbar's long-clickable overflow
		// button out of the count.
		assertEquals(2, countDocuments(activity.findViewById(com.ixneren.photosuite.lib.R.id.main_content_container)));
		// The first view with the id selected in the tree; the long-click goes to its parent, the
		// cell.
		View thumb = root.findViewById(com.ixneren.photosuite.lib.R.id.selected);
		((View) thumb.getParent()).performLongClick();
		idle();
		// After the long-click the mark is shown and the toolbar title reads the count of selected
		// cells.
		assertTrue(thumb.isShown());
		assertNotNull(find(root, "1 selected"));
		activity.findViewById(com.ixneren.photosuite.lib.R.id.gallery_delete).performClick();
		idle();
		// Delete removes one of the two ids from disk and one cell from the grid, and ends the
		// selection mode.
		assertEquals(1, DocumentStorage.listDocumentIds(activity).size());
		assertEquals(1, countDocuments(activity.findViewById(com.ixneren.photosuite.lib.R.id.main_content_container)));
		assertNull(find(root, "1 selected"));
	}

	@Test
	public void aGoodRatingAsksForAStoreRatingAndIsNotAskedAgain() {
		addDocument("cccccc");
		MainActivity activity = start();
		acceptAGoodRating(activity);
		// Accepting the dialog starts a view intent on a market details link.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id="));
		assertTrue(AppPreferences.getInstance(activity).isUpdatePromptReported());
		// A fresh home built afterwards no longer shows the rating card.
		assertNull(find(start().getWindow().getDecorView(), "Love it"));
	}

	@Test
	public void aGoodRatingOnADeviceWithoutAStoreAppIsNotAskedAgain() {
		// The preferences are process-wide; this test starts and ends with the card not yet reported.
		ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
		addDocument("dddddd");
		MainActivity activity = start();
		// With checkActivities(true), starting an intent that nothing resolves throws
		// ActivityNotFoundException, as on a device without the store app; the reported flag must
		// still be set.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		acceptAGoodRating(activity);
		assertTrue(AppPreferences.getInstance(activity).isUpdatePromptReported());
		ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
	}

	/** Taps "Love it" on the home's rating card and accepts the store rating that it offers. */
	private void acceptAGoodRating(MainActivity activity) {
		clickable(find(activity.getWindow().getDecorView(), "Love it")).performClick();
		idle();
		// The latest shown dialog is the rating offer; the cast to the support AlertDialog gives
		// access to its positive button.
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// The promo cell sits in a row of document cells (long-clickable) and, unlike them and the ad
	// cell, is a grid cell without a long-click.
	private static View promoCell(View view) {
		// Recursive search: for each group it first checks whether any direct child is
		// long-clickable (a row holding documents), then returns the first child that takes
		// clicks, has no long-click and contains a selected view, else searches each child's
		// subtree in turn. Returns null when no cell qualifies.
		View found = null;
		if (view instanceof ViewGroup) {
			ViewGroup row = (ViewGroup) view;
			boolean documentsRow = false;
			for (int i = 0; i < row.getChildCount(); i++) {
				// |= keeps the flag true once any child is long-clickable.
				documentsRow |= row.getChildAt(i).isLongClickable();
			}
			for (int i = 0; i < row.getChildCount() && found == null; i++) {
				View cell = row.getChildAt(i);
				boolean promo = documentsRow && cell.hasOnClickListeners() && !cell.isLongClickable()
						&& cell.findViewById(com.ixneren.photosuite.lib.R.id.selected) != null;
				found = promo ? cell : promoCell(cell);
			}
		}
		return found;
	}

	@Test
	public void theDocumentsPromoCellOpensItsPromoScreen() {
		// The offer the maker's offer server hands the ad library (its stand-in holds none).
		Offer offer = (Offer) java.lang.reflect.Proxy.newProxyInstance(Offer.class.getClassLoader(), new Class<?>[] {Offer.class},
				new java.lang.reflect.InvocationHandler() {
					@Override
					public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
						return method.getName().equals("getId") ? ".sm" : "offer.png";
					}
				});
		// Put into the ad singleton's private list before start, so the home can pick this offer
		// while it builds its cells.
		ReflectionHelpers.setField(IxnerenAds.get(), "offers", java.util.Collections.singletonList(offer));
		// Defaults are given as key, value pairs; a chance of "1" replaces the 0.5 default checked
		// in the first test.
		RemoteConfig.getInstance().setDefaults(new String[] {"doclist_promo_apps", ".sm", "doclist_promo_apps_chance", "1"});
		// Rows enough for both slots: the promo takes the first or the second at random.
		for (int i = 0; i < 12; i++) {
			addDocument("doc" + i + "xx");
		}
		MainActivity activity = start();
		// The singleton outlives the test, so the list is emptied once the home has built its
		// cells.
		ReflectionHelpers.setField(IxnerenAds.get(), "offers", java.util.Collections.emptyList());
		promoCell(activity.findViewById(com.ixneren.photosuite.lib.R.id.main_content_container)).performClick();
		Intent promo = shadowOf(activity).getNextStartedActivity();
		assertEquals(GenericPromoActivity.class.getName(), promo.getComponent().getClassName());
		assertEquals("doc_list", promo.getStringExtra("source"));
		// The promo screen gets the list as its source, and the offer id ".sm" arrives in the etpn
		// extra as a full package name.
		assertEquals("com.ixneren.sm", promo.getStringExtra("etpn"));
	}

	/** The first cell of the row under a header. */
	private static View firstCellBelow(View header) {
		// Climbs from the header label to the ListView's direct child that holds it, takes the
		// next sibling row, then descends through first children until one has a click listener.
		while (!(header.getParent() instanceof ListView)) {
			header = (View) header.getParent();
		}
		ViewGroup grid = (ViewGroup) header.getParent();
		View cell = grid.getChildAt(grid.indexOfChild(header) + 1);
		while (!cell.hasOnClickListeners()) {
			cell = ((ViewGroup) cell).getChildAt(0);
		}
		return cell;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aDemoCellOpensItsPhotoOnceItsPackIsInstalledAndMakesNoDocumentBefore() throws Exception {
		MainActivity activity = start();
		View demo = firstCellBelow(find(activity.getWindow().getDecorView(), "Demo photos"));
		demo.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		// Before any pack is installed, the click only shows an error toast and writes no
		// document.
		assertEquals("Sorry, this photo could not be opened.", ShadowToast.getTextOfLatestToast());
		assertTrue(DocumentStorage.listDocumentIds(activity).isEmpty());

		// The cache dir is the served folder: the demo pack is built into it and served over HTTP
		// on port 0, which lets the system pick a free port, read back for the base URL.
		File served = activity.getCacheDir();
		PackServer.buildPack(new File("stubs/packs/demo_photos"), new File(served, "demo_photos.czip"));
		HttpServer server = PackServer.start(served, 0);
		ContentPacksManager.getInstance().init(activity, "http://localhost:" + server.getAddress().getPort() + "/", DocumentStorage.getPacksDir(activity), null);
		ContentPacksManager.getInstance().getInstaller().installAutoInstallPacks(activity);
		// The install is called on this thread and the server is stopped right after, so the pack
		// is expected to be on disk by then.
		server.stop(0);
		demo.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		EditorView editor = (EditorView) activity.findViewById(com.ixneren.photosuite.lib.R.id.editor_view);
		// The photo loads asynchronously; polls up to 50 times with 20 ms sleeps, about a second,
		// until the editor holds a bitmap.
		for (int i = 0; i < 50 && editor.getImageBitmap() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		// 320 is the width of the demo photo in the installed pack.
		assertEquals(320, editor.getImageBitmapWidth());
	}

	@Test
	public void aDocumentMadeInTheEditorBringsItsRowsOnTheWayBack() throws Exception {
		MainActivity activity = start();
		// With no document yet the rating card is not shown.
		assertNull(find(activity.getWindow().getDecorView(), "Love it"));
		// Saves a 40x20 photo and opens it in the editor, then rotates it clockwise and commits
		// with the floating button, which saves a document.
		activity.editPhoto(EditorTest.savePhoto(activity, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), "photo.png"));
		idle();
		EditorTest.clickTool(activity, "rotate");
		activity.findViewById(com.ixneren.photosuite.lib.R.id.button_rotate_clockwise).performClick();
		activity.findViewById(com.ixneren.photosuite.lib.R.id.editor_fab).performClick();
		idle();
		activity.onBackPressed();
		idle();
		// Coming back to the home after the edit, the rating card is shown now that a document
		// exists.
		assertNotNull(find(activity.getWindow().getDecorView(), "Love it"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theSearchCellOpensThePickerOnSearchWhichPicksAFoundPhoto() throws Exception {
		File root = RuntimeEnvironment.getApplication().getCacheDir();
		// Two photos in separate folders; only the first name matches the search typed below.
		String beach = MediaFolder.photo(root, "Camera", "beach.jpg", 1000);
		MediaFolder.photo(root, "Trips", "city.jpg", 2000);
		MediaFolder.serve(root);
		MainActivity activity = start();
		clickable(find(activity.getWindow().getDecorView(), "Search")).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The picker is built by hand from the recorded intent, since the started activity is only
		// recorded.
		PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
		idle();
		TabLayout tabs = (TabLayout) picker.findViewById(com.ixneren.photopicker.R.id.photopicker_tabs);
		// The home's Search cell opens the picker on its Search tab.
		assertEquals("Search", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());

		EditText field = (EditText) picker.findViewById(android.R.id.edit);
		field.setText("beach");
		com.ixneren.common.android.SectionedImageGridView grid = (com.ixneren.common.android.SectionedImageGridView)
				((View) field.getParent()).findViewById(com.ixneren.photopicker.R.id.photopicker_available_images);
		// Typing "beach" leaves only the folder holding the matching photo as a section.
		assertEquals(java.util.Arrays.asList("Camera"), grid.getSectionNames());
		idle();
		ViewGroup cell = (ViewGroup) ((ViewGroup) grid.getChildAt(1)).getChildAt(0);
		// Polls up to 300 times with 10 ms sleeps until the cell's image holds a loaded bitmap,
		// since clicking before that may not pick.
		for (int i = 0; i < 300 && !(((ImageView) cell.findViewById(com.ixneren.photopicker.R.id.image)).getDrawable() instanceof BitmapDrawable); i++) {
			idle();
			Thread.sleep(10);
		}
		cell.performClick();
		// The picker's result carries the picked photo's file path as its data.
		assertEquals(beach, shadowOf(picker).getResultIntent().getData().getPath());
	}
}
