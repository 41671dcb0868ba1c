/*
 * Runs the content-pack flow end to end against a local HTTP server. Before each test, the
 * fun_stickers pack is built into a temporary folder and served, the static singletons are
 * cleared, and ContentPacksManager is initialised with the server's URL. Tests then drive
 * installing, unlocking, the store list, notifications and clean-up through the manager's
 * installer and unlocker, and some of them swap in a catalog written inline. Asynchronous work is
 * awaited with idleUntil, which polls the condition and runs the tasks queued on the main looper.
 */
package com.ixneren.content.packs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.common.android.AppStorageDirs;
import com.ixneren.common.android.notification.NotificationInfo;
import com.ixneren.common.android.textrendering.FontManager;
import com.ixneren.common.callbacks.Callback;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem.ContentType;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ui.DownloadPacksCardsActivity;
import com.ixneren.content.packs.ui.StickerPicker;
import com.ixneren.contentpacks.lib.R;
import com.ixneren.packserver.PackServer;
import com.ixneren.photosuite.FontPackInstallListener;
import com.ixneren.photosuite.PhotosuiteApplication;
import com.ixneren.photosuite.editor.CleanUpIntentService;
import com.ixneren.photosuite.editor.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentPacksTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PhotosuiteApplication context = (PhotosuiteApplication) RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * The served copy of fun_stickers; the checksum test corrupts it in place.
	 */
	private File pack;

	@Before
	public void serveSamplePackOnAFirstRun() throws Exception {
		File served = tmp.newFolder();
		pack = new File(served, "fun_stickers.czip");
		PackServer.buildPack(new File("stubs/packs/fun_stickers"), pack);
		// Port 0 lets the server choose a free port, which init then reads back for the base URL.
		server = PackServer.start(served, 0);
		// The content pack singletons outlive a test: each test starts as the app's first run.
		setStatic(AppStorageDirs.class, "rootPath", null);
		setStatic(PackPreferences.class, "instance", null);
		setStatic(ContentRegistry.class, "instance", null);
		// Fresh empty collections, so that no unlocks are carried over from an earlier test.
		setStatic(PackUnlocker.class, "unlockedIds", new HashSet<String>());
		setStatic(PackUnlocker.class, "unlockTimes", new HashMap<String, Long>());
		CatalogProvider.instance = null;
		// This must come after the resets so that the manager sees the cleared singletons and the
		// new server URL.
		ContentPacksManager.getInstance().init(context, "http://localhost:" + server.getAddress().getPort() + "/",
				AppStorageDirs.getPacksDir(context), new FontPackInstallListener(context, AppStorageDirs.getPacksDir(context)));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Writes a private static field by reflection; the value null returns a lazy singleton to its
	 * unbuilt state.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Replaces the bundled catalog with packs written in JSON with single quotes. */
	private void useCatalog(String packs) throws Exception {
		// The catalog is fetched first with getInstance, and then its private catalog field is
		// overwritten, so later lookups read the inline packs.
		Field field = CatalogProvider.class.getDeclaredField("catalog");
		field.setAccessible(true);
		field.set(CatalogProvider.getInstance(context), Catalog.fromJson("{'contentPacks':[" + packs + "]}"));
	}

	/**
	 * Gives today shifted by offset days as yyyy-MM-dd; for example, day(-7) is the date a week
	 * ago. Locale.US keeps the digits ASCII whatever the default locale is.
	 */
	private static String day(int offset) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, offset);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
	}

	private interface Condition {
		boolean holds();
	}

	/**
	 * Checks up to 500 times, 10 ms apart, running the main looper's queued tasks each time, so it
	 * waits about 5 s at most. The final assert fails the test if the condition never holds.
	 */
	private static void idleUntil(Condition condition) throws Exception {
		for (int i = 0; i < 500 && !condition.holds(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.holds());
	}

	private PackInstaller installer() {
		return ContentPacksManager.getInstance().getInstaller();
	}

	private PackUnlocker unlocker() {
		return ContentPacksManager.getInstance().getUnlocker();
	}

	private File stickerFile(String name) {
		return new File(AppStorageDirs.getPackPath(context, "stickers/" + name));
	}

	@Test
	public void theAppStartsThePacksWithTheBundledCatalogsPreinstalledPacks() throws Exception {
		// With the manager cleared, onCreate runs the app's start-up again from scratch on the
		// bundled catalog.
		setStatic(ContentPacksManager.class, "instance", null);
		context.onCreate();
		ContentRegistry registry = ContentRegistry.getInstance(context);
		assertTrue(installer().isInstalled("basic_stickers"));
		assertEquals("basic_star", registry.getSticker("basic_star").getId());
		assertEquals("frame_plain", registry.getFrames().get(1).getId());
		unlocker().unlockInitialPacks();
		assertTrue(unlocker().isInitialized());
		// The initial unlock leaves more_stickers locked; it is the bundled catalog's drip pack,
		// which unlockNextNonDatePack opens.
		assertFalse(unlocker().isUnlocked(CatalogProvider.getInstance(context).getCatalog().getPackById("more_stickers")));
	}

	@Test
	public void theStoreListsUnlockedPacksNewestFirstThenInstalledOnesAndDownloadsOne() throws Exception {
		// later is locked until a date five days ahead, hidden is hidden, installed gets marked
		// installed, and dripped is locked with no date.
		useCatalog("{'id':'later','description':'Later','isLocked':true,'unlockDates':['" + day(5) + "']},"
				+ "{'id':'fun_stickers','description':'Fun','items':[{'id':'fun_sun','type':'stickers','assetUri':{'uri':'external://sun.png'}}]},"
				+ "{'id':'hidden','description':'Hidden','isHidden':true},"
				+ "{'id':'installed','description':'Installed'},"
				+ "{'id':'dripped','description':'Dripped','isLocked':true}");
		installer().markInstalled(context, "installed", 1);
		// This unlocks dripped, the only locked pack without dates that is neither hidden nor
		// installed.
		unlocker().unlockNextNonDatePack();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.openExtensions(null);
		Intent opened = shadowOf(home).getNextStartedActivity();
		DownloadPacksCardsActivity store = Robolectric.buildActivity(DownloadPacksCardsActivity.class, opened).setup().get();
		final ListView list = (ListView) store.findViewById(R.id.cards_container);
		idleUntil(new Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() > 0;
			}
		});
		ListAdapter cards = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < cards.getCount(); i++) {
			names.add(((TextView) cards.getView(i, null, list).findViewById(R.id.card_description)).getText().toString());
		}
		// later stays out because it is still locked, and hidden stays out because it is hidden.
		// The unlocked packs come first, and the installed pack comes last.
		assertEquals("[Dripped, Fun, Installed]", names.toString());

		// Card 1 is Fun, going by the order above; clicking its status starts the download from
		// the local server.
		cards.getView(1, null, list).findViewById(R.id.card_status).performClick();
		idleUntil(new Condition() {
			public boolean holds() {
				return installer().isInstalled("fun_stickers");
			}
		});
		assertTrue(stickerFile("sun.png").isFile());
	}

	@Test
	public void aPackReboundToAnotherCardStillDownloadsAfterItsOldCardIsReused() throws Exception {
		useCatalog("{'id':'fun_stickers','description':'Fun','items':[{'id':'fun_sun','type':'stickers','assetUri':{'uri':'external://sun.png'}}]},"
				+ "{'id':'installed','description':'Installed'}");
		installer().markInstalled(context, "installed", 1);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.openExtensions(null);
		DownloadPacksCardsActivity store = Robolectric.buildActivity(DownloadPacksCardsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) store.findViewById(R.id.cards_container);
		idleUntil(new Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() > 0;
			}
		});
		ListAdapter cards = list.getAdapter();
		// Asking twice for position 0 gives two views bound to fun_stickers. oldCard is then
		// reused for position 1, the installed pack, while card keeps its first binding.
		View oldCard = cards.getView(0, null, list);
		View card = cards.getView(0, null, list);
		cards.getView(1, oldCard, list);

		TextView status = (TextView) card.findViewById(R.id.card_status);
		status.performClick();
		// The click must act on card's own pack and show the downloading label, uppercased in the
		// default locale.
		assertEquals(context.getString(R.string.content_packs_lib_downloading).toUpperCase(Locale.getDefault()), status.getText().toString());
		idleUntil(new Condition() {
			public boolean holds() {
				return installer().isInstalled("fun_stickers");
			}
		});
	}

	@Test
	public void installingAPackFromTheServerPutsItsStickersInThePicker() {
		final List<Integer> progress = new ArrayList<Integer>();
		// installPack runs in the calling thread here and returns true on success; the callback
		// receives percentages.
		assertTrue(installer().installPack(context, "fun_stickers", new Callback<Integer>() {
			@Override
			public void call(Integer percent) {
				progress.add(percent);
			}
		}));
		// The last progress report is 100.
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertTrue(stickerFile("moon.png").isFile());
		// The pack's two stickers are registered under its id.
		assertEquals(2, ContentRegistry.getInstance(context).getStickerMapByPack(ContentType.STICKER).get("fun_stickers").size());
		StickerPicker picker = new StickerPicker(context, null, false, StickerPicker.StickerKind.STATIC_STICKERS);
		ViewGroup headers = (ViewGroup) picker.getRootView().findViewById(R.id.content_packs_header);
		// Header 2 of the picker is tagged with the pack id.
		assertEquals("fun_stickers", headers.getChildAt(2).getTag());
	}

	@Test
	public void installingAFontsPackFromTheServerPutsItsFontInTheTextToolsFontMenu() throws Exception {
		// The fonts pack is built beside fun_stickers so that the same server serves it.
		PackServer.buildPack(new File("stubs/packs/basic_fonts"), new File(pack.getParentFile(), "basic_fonts.czip"));
		// The font singleton is cleared so that it picks up the newly installed font.
		setStatic(FontManager.class, "instance", null);
		assertTrue(installer().installPack(context, "basic_fonts", null));
		assertTrue(FontManager.getInstance().getFontNames().contains("sample"));
	}

	@Test
	public void aPackFailingItsChecksumIsNeitherUnpackedNorInstalled() throws Exception {
		RandomAccessFile file = new RandomAccessFile(pack, "rw");
		// Reading the byte 30 from the end moves the file pointer on by one, so its bitwise
		// inverse is written over the byte after it.
		file.seek(pack.length() - 30);
		file.write(~file.read());
		file.close();
		// The install reports failure, leaves the pack unmarked and unpacks no files.
		assertFalse(installer().installPack(context, "fun_stickers", null));
		assertFalse(installer().isInstalled("fun_stickers"));
		assertFalse(stickerFile("sun.png").exists());
	}

	@Test
	public void theNextDripPackUnlocksWithItsNewPackNotification() {
		// This test uses the bundled catalog, whose next drip pack is more_stickers; the second
		// call finds no other and returns null.
		ContentPack pack = unlocker().unlockNextNonDatePack();
		assertEquals("more_stickers", pack.getId());
		assertTrue(unlocker().isUnlocked(pack));
		assertNull(unlocker().unlockNextNonDatePack());

		// The notification takes its title from the pack, and its intent opens the store with this
		// pack preferred.
		NotificationInfo notification = PackUnlocker.createNewPackNotification(context, null, pack);
		assertEquals("More stickers", notification.getTitle());
		assertEquals(context.getString(R.string.content_packs_lib_new_pack_available), notification.getText());
		assertEquals("more_stickers", notification.getIntent().getStringExtra(DownloadPacksCardsActivity.KEY_PREFERRED_PACK_ID));
		assertEquals(DownloadPacksCardsActivity.class, notification.getParentActivity());
		assertTrue(new File(notification.getImagePath()).isFile());
	}

	@Test
	public void startUpUnlocksOnlyPacksInsideTheirDateWindowAndNotInstalled() throws Exception {
		// The annual pack is given today's day of the year so that it falls due now.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// today is due today. lastWeek started 7 days ago with a 7-day window, so it is still
		// open. expired started 8 days ago, so its window has closed. future starts in 2 days.
		// installed is due but already installed. drip has no dates at all.
		useCatalog("{'id':'today','isLocked':true,'unlockDates':['" + day(0) + "']},"
				+ "{'id':'lastWeek','isLocked':true,'unlockDates':['" + day(-7) + "'],'unlockPeriodDuration':7},"
				+ "{'id':'annual','isLocked':true,'unlockDayOfYear':" + today + "},"
				+ "{'id':'expired','isLocked':true,'unlockDates':['" + day(-8) + "'],'unlockPeriodDuration':7},"
				+ "{'id':'future','isLocked':true,'unlockDates':['" + day(2) + "'],'unlockPeriodDuration':7},"
				+ "{'id':'installed','isLocked':true,'unlockDates':['" + day(0) + "']},"
				+ "{'id':'drip','isLocked':true}");
		installer().markInstalled(context, "installed", 1);
		unlocker().unlockInitialPacks();
		List<String> unlocked = new ArrayList<String>();
		for (ContentPack pack : CatalogProvider.getInstance(context).getCatalog().getAllContentPacks()) {
			if (unlocker().isUnlocked(pack)) {
				unlocked.add(pack.getId());
			}
		}
		// The unlocked ids come in catalog order, since the loop walks getAllContentPacks.
		assertEquals("[today, lastWeek, annual]", unlocked.toString());
	}

	@Test
	public void dripUnlocksFollowCatalogOrderSkippingDatedHiddenAndInstalledPacks() throws Exception {
		// dated is locked but has a date, hidden is hidden, installed is installed, and open is
		// not locked, so only first and second are drip candidates.
		useCatalog("{'id':'dated','isLocked':true,'unlockDates':['" + day(1) + "']},"
				+ "{'id':'hidden','isLocked':true,'isHidden':true},"
				+ "{'id':'installed','isLocked':true},"
				+ "{'id':'first','isLocked':true},"
				+ "{'id':'open'},"
				+ "{'id':'second','isLocked':true}");
		installer().markInstalled(context, "installed", 1);
		assertEquals("first", unlocker().unlockNextNonDatePack().getId());
		assertEquals("second", unlocker().unlockNextNonDatePack().getId());
		// Once both are unlocked, no candidate is left and the call returns null.
		assertNull(unlocker().unlockNextNonDatePack());
	}

	@Test
	public void cleanUpDeletesTheFilesOfPacksNoLongerInstalled() {
		assertTrue(installer().installPack(context, "fun_stickers", null));
		// Uninstalling leaves the pack's files on disk for the clean-up below to delete.
		installer().uninstall(context, "fun_stickers");
		// The clean-up here is given write permission and mounted external storage before it runs.
		shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CleanUpIntentService.cleanUp(context);
		assertFalse(stickerFile("sun.png").exists());
	}
}
