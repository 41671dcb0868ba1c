/*
 * Tracks which content packs are installed and installs them by downloading a checksummed zip
 * named after the pack id from `packsDir` and unpacking it into `storagePath`. Installed ids and
 * install times start from `PackPreferences`, and every change is written back through
 * `savePrefs`. `installPack` downloads on the calling thread and, only on success, `finishInstall`
 * records the pack, loads it into `ContentRegistry` and notifies the listener. `showInstallDialog`
 * runs the same path on one shared background thread behind a progress dialog. Catalog sweeps
 * auto-install flagged packs, re-download installed packs whose files are gone and delete files of
 * packs that are not installed.
 */
package com.ixneren.content.packs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ixneren.common.Files;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.AppStorageDirs;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.Layer;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.callbacks.Callback;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.contentpacks.lib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * content pack installer.
 * belongs to content pack manager 
 */
public class PackInstaller {
	private static final String TAG = PackInstaller.class.getSimpleName();
	
	private PackInstalledListener listener;
	private String packsDir;
	private String storagePath;
	/**
	 * The constructor replaces this empty set with the one `PackPreferences` holds.
	 */
	private Set<String> installedIds = new HashSet<String>();
	private Map<String, Long> installTimes;
	/**
	 * Static single-thread pool, so downloads started from `showInstallDialog` run one at a time,
	 * in submission order, across every installer instance.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1);
	
	public interface PackInstalledListener {
		public void onPackInstalled(String packId);
	}
	
	/**
	 * Install state is loaded once here; later changes made directly in `PackPreferences` are not
	 * seen by this object.
	 */
	PackInstaller(Context context, String packsDir, String storagePath, PackInstalledListener l) {
		this.listener = l;
		this.packsDir = packsDir;
		this.storagePath = storagePath;
		PackPreferences prefs = PackPreferences.getInstance(context);
		this.installedIds = prefs.getInstalledIds();
		this.installTimes = prefs.getInstallTimes();
	}

	public boolean isInstalled(String packId) {
		return installedIds.contains(packId);
	}

	public Long getInstallTime(String packId) {
		return installTimes.get(packId);
	}

	public void markInstalled(Context context, String packId, long installTimestamp) {
		installedIds.add(packId);
		installTimes.put(packId, installTimestamp);
		savePrefs(context);
	}
	
	/**
	 * uninstall a pack
	 * @return true if pack was uninstalled (i.e. owned) 
	 */
	public boolean uninstall(Context context, String packId){
		// The non-short-circuit `&` makes both removals always run. The result is true only when
		// the id was in both the set and the map. For example, an id with no install time is
		// removed from the set, but false is returned and nothing is saved.
		boolean changed = true;
		changed = installedIds.remove(packId) & changed;
		changed = installTimes.remove(packId) != null & changed;
		
		if (changed) {
			savePrefs(context);
		}
		
		return changed;
	}
	
	/**
	 * Blocks until the download ends, so it must not run on the UI thread; `progressListener` may
	 * be null. A failed download returns false and leaves the pack not installed.
	 */
	public boolean installPack(Context context, String packId, Callback<Integer> progressListener) {
		boolean downloaded = downloadPack(context, packId, progressListener);
		if (downloaded) {
			finishInstall(context, packId);
		}
		
		return downloaded;
	}

	public Dialog showInstallDialog(final Activity activity, final String packId, final Callback<Boolean> resultListener, final Runnable onCancelled) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View dialogLayout = inflater.inflate(R.layout.content_packs_lib_dialog_install_progress, null);
		builder.setView(dialogLayout);
		final ProgressBar progressBar = (ProgressBar) dialogLayout.findViewById(R.id.downloading_progress_bar);
		final Dialog dialog = builder.create();
		// Set by either cancel path; it only stops the result callback. The background install
		// keeps running, and a download that completes is still recorded as installed.
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled.set(true);
				onCancelled.run();
			}
		});
		dialog.show();
		
		ImageButton cancel = (ImageButton) dialogLayout.findViewById(R.id.cancel_download);
		cancel.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// `dismiss()` does not fire the `OnCancelListener` above, so `onCancelled` runs
				// exactly once from this button.
				dialog.dismiss();
				cancelled.set(true);
				
				onCancelled.run();
			}
		});

		AsyncTask<Void, Integer, Boolean> downloadTask = new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs on the executor thread; each progress value is forwarded through
				// `publishProgress` so the bar is updated on the UI thread.
				return installPack(activity, packId, new Callback<Integer>() {
					@Override
					public void call(Integer obj) {
						publishProgress(obj);
					}
				});
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onInstallFinished(result);
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				onInstallProgress(values);
			}
			
			protected void onInstallProgress(Integer... values) {
				// Only the first published value is used; the bar stays indeterminate until a
				// positive value arrives.
				int progress = values[0];
				if (progress > 0) {
					progressBar.setIndeterminate(false);
				}
				progressBar.setProgress(progress);
			}
			
			protected void onInstallFinished(Boolean result) {
				if (!cancelled.get()) {
					// Skips dismissing when the activity is finishing or the dialog is already
					// gone. An `IllegalArgumentException` from `dismiss` is swallowed so the
					// result is still delivered.
					if (dialog != null && dialog.isShowing() && !AppEnvironment.isActivityFinishing(activity)) {
						try {
							dialog.dismiss();
						} catch (IllegalArgumentException ex) {	}			
					}
					resultListener.call(result);
				}
			}
		};
		
		downloadTask.executeOnExecutor(executor);
		return dialog;
	}

	/**
	 * Runs every install synchronously on the caller's thread. Failed downloads are not recorded,
	 * so those packs are tried again on the next call.
	 */
	public void installAutoInstallPacks(Context context) {
		AppLog.debug(TAG, "Searching for auto-install packs.");
		for (ContentPack pack : CatalogProvider.getInstance(context).getCatalog().getAllContentPacks()) {
			String packId = pack.getId();
			if (!isInstalled(packId) && pack.isInstallAutomatically()) {
				installPack(context, packId, null);
			}
		}
	}

	/**
	 * Installed packs are checked item by item. The first item whose expected file is missing
	 * queues the pack once and stops its loop, and items with no file path are ignored.
	 */
	public void reinstallMissingPacks(Context context) {
		List<ContentPack> allContentPacks = CatalogProvider.getInstance(context).getCatalog().getAllContentPacks();
		List<ContentPack> reinstallPacks = new ArrayList<ContentPack>(allContentPacks.size());

		for (ContentPack pack : allContentPacks) {
			String packId = pack.getId();
			if (isInstalled(packId)) {
				List<ContentItem> items = pack.getItems();
				if (items != null) {
					Iterator<ContentItem> iter = items.iterator();
					boolean found = false;
					while (iter.hasNext() && !found) {
						ContentItem next = iter.next();
						String filePath = getFilePath(context, next);
						if (filePath != null && !Files.exists(filePath)) {
							found = true;
							reinstallPacks.add(pack);
						}
					} // while
				}
			}
		}

		for (ContentPack pack : reinstallPacks) {
			// reinstall pack
			ErrorReporter.getLog().log(TAG + ": Re-installing pack due to missing content files. Pack id:" + pack.getId());
			// Only re-downloads; install time, registry loading and the listener are left as they
			// were because `finishInstall` is not called.
			downloadPack(context, pack.getId(), null);
		}
	}

	/**
	 * Deletes the unpacked files of the catalog packs that are not installed, such as packs that
	 * were uninstalled.
	 */
	public void removeUnused(Context context) {
		for (ContentPack pack : CatalogProvider.getInstance(context).getCatalog().getAllContentPacks()) {
			if (!isInstalled(pack.getId()) && pack.getItems() != null) {
				for (ContentItem item : pack.getItems()) {
					String filePath = getFilePath(context, item);
					if (filePath != null) {
						// The result of `delete` is ignored, so files that are already absent are
						// simply skipped.
						new File(filePath).delete();
					}
				}
			}
		}
	}

	/**
	 * @return where a downloaded pack puts the item's file, or null for an item that is not such a
	 * file or when storage can't be resolved
	 */
	private static String getFilePath(Context context, ContentItem item) {
		AssetUri assetUri = item.getAssetUri();
		if (assetUri == null || !assetUri.isExternal()) {
			return null;
		}
		// The relative path joins the item type's value with the asset name, and `AppStorageDirs`
		// resolves it under pack storage.
		return AppStorageDirs.getPackPath(context, Files.join(item.getType().getValue(), new String[]{assetUri.getName()}));
	}

	/**
	 * Pushes both collections into the shared preferences object and commits everything it holds.
	 * `setInstalledIds` takes a copy of the set, while the times map is handed over as this same
	 * object.
	 */
	private void savePrefs(Context context) {
		PackPreferences prefs = PackPreferences.getInstance(context);
		
		prefs.setInstalledIds(installedIds);
		prefs.setInstallTimes(installTimes);
		
		prefs.save(context);
	}

	/**
	 * downloads the pack, unzips it and puts it at the destination
	 * @return true if the download succeeded and false otherwise
	 */
	private boolean downloadPack(Context context, String packId, Callback<Integer> progressListener){
		boolean success = false;

		// `storagePath` is fixed at construction, so when it is null every download here fails and
		// is reported instead of attempted.
		if (storagePath == null) {
			ErrorReporter.getLog().report(new IllegalStateException("Can't download [" + packId + "]. Destination path is null. Probably storage was not accesible at startup"));
		} else {
			// The source is plain concatenation, so `packsDir` must end with its own separator:
			// for example, "packs/" and id "x" give "packs/x.czip".
			success = Layer.download(context, packsDir + packId + ".czip", Layer.FileFormat.CHECKSUMMED_ZIP, storagePath, false, progressListener);			
		}

		return success;
	}

	public String getPreviewPath(String packId) {
		// Same concatenation as the download path: "packs/" and id "x" give "packs/x_preview.jpg".
		return packsDir + packId + "_preview.jpg";
	}

	/**
	 * The pack is marked and saved before it is loaded into the registry and before the listener
	 * runs, so both already see `isInstalled` return true.
	 */
	private void finishInstall(Context context, String packId) {
		markInstalled(context, packId, System.currentTimeMillis());

		AnalyticsProvider.getAnalytics().logEvent("packInstalled", new String[]{packId});

		ContentRegistry.getInstance(context).loadPack(context, packId);

		if (listener != null) {
			listener.onPackInstalled(packId);
		}		
	}
}
