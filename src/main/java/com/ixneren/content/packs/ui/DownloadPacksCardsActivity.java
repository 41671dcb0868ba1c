/*
 * Shows the catalog's unlocked content packs as a card list, lets the user preview and install
 * them, and interleaves native ad cards. On create, a background PackLoadTask filters and orders
 * packs into the packs list and the adapter binds each row; only after that load are ads requested
 * and placeholder entries inserted. Installs run through PackDownloadTask on a one-thread
 * executor, and progress and results reach rows through static maps linking pack ids and row
 * views. Static sets of downloading and failed ids decide each card's status on every rebind.
 * PackIntentBuilder builds the launching intent that carries tag filters, a preferred pack and the
 * notification flag.
 */
package com.ixneren.content.packs.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.plus.PlusOneButton;
import com.ixneren.ads.AdConfig;
import com.ixneren.ads.AdManager;
import com.ixneren.ads.RemoteAdSettings;
import com.ixneren.common.android.ActivityTracker;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.HttpDownloader;
import com.ixneren.common.android.NotificationLaunchInfo;
import com.ixneren.common.android.image.ImageDownloader;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.usage.UsageTracker;
import com.ixneren.common.android.usage.UsageType;
import com.ixneren.common.callbacks.Callback;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.PackInstaller;
import com.ixneren.content.packs.PackPreferences;
import com.ixneren.content.packs.PackUnlocker;
import com.ixneren.contentpacks.lib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Displays a list of {@link ContentPack}s and allows the user to download them.
 */
public class DownloadPacksCardsActivity extends android.support.v7.app.AppCompatActivity {
	public static final String tag = DownloadPacksCardsActivity.class.getSimpleName();

	/**
	 * Request code given both to the plus-one button and to startActivityForResult, so the result
	 * is tied to that button.
	 */
	private static final int REQUEST_CODE_PLUSONE = 7;
	
	/**
	 * Ids of packs with a running install task. The set is static, so it outlives this activity
	 * instance and a new instance still shows those cards as downloading. An id is added in
	 * startDownload and removed in the task's onPostExecute.
	 */
	private static final Set<String> downloadingPackIds = new HashSet<String>();
	/**
	 * Ids whose last install returned false; their cards show retry until a new download starts
	 * for them.
	 */
	private static final Set<String> failedPackIds = new HashSet<String>();
	/**
	 * Row view currently bound to each pack id, kept as the exact inverse of packIdsByListItemView
	 * by getView, so each view maps to at most one pack and each pack to at most one view.
	 * Download tasks look up rows here to update progress.
	 */
	private static final Map<String, View> listItemViewsByPackId = new HashMap<String, View>();
	private static final Map<View, String> packIdsByListItemView = new HashMap<View, String>();

	/**
	 * One thread, so install tasks run one at a time in the order they were requested.
	 */
	private static ExecutorService downloadExecutor = Executors.newFixedThreadPool(1);

	/**
	 * Rows shown by the adapter, in display order; once ads load it may hold
	 * nativeAdPlaceholderPack at several positions.
	 */
	private ArrayList<ContentPack> packs = new ArrayList<ContentPack>();
	private PackListAdapter packListAdapter;
	
	/**
	 * Answers whether a pack is installed and performs installs.
	 */
	private PackInstaller installedPacks;
	/**
	 * Tells whether a pack is unlocked and when it was unlocked; used both for filtering and for
	 * sorting.
	 */
	private PackUnlocker packFreshness;
	private View progressBar;
	/**
	 * Null means no pack is preferred; otherwise the comparator ranks this pack first and onCreate
	 * opens its preview.
	 */
	private String preferredPackId = null;

	private PackLoadTask loadPacksTask;
	private String[] excludedTags;
	private String[] requiredTags;

	private boolean launchedFromNotification;
	
	private PlusOneButton plusOneButton;

    private NativeAdsManager nativeAdsManager;

    /**
     * Sentinel entry recognized in getView by its id; the same instance is inserted at every ad
     * slot.
     */
    private static ContentPack nativeAdPlaceholderPack = new ContentPack("__nativeAd", new ContentItem[]{new ContentItem()});

    private Catalog catalog;

    /**
     * Set on the first onAdsLoaded so placeholders are inserted only once.
     */
    private boolean nativeAdsInserted;

    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ActivityTracker.getInstance().onActivityCreated(this);

		setContentView(R.layout.content_packs_lib_activity_download_packs_cards);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		ListView cardsContainer = (ListView) findViewById(R.id.cards_container);
		packListAdapter = new PackListAdapter();
		cardsContainer.setAdapter(packListAdapter);

		// Shown while packs load and hidden in onPacksLoaded.
		progressBar = findViewById(R.id.progress_bar);
		
		installedPacks = ContentPacksManager.getInstance().getInstaller();
		packFreshness = ContentPacksManager.getInstance().getUnlocker();
		
		Intent intent = getIntent();

		NotificationLaunchInfo launchParams = new NotificationLaunchInfo(intent);
		launchParams.setSource("");
		launchedFromNotification = launchParams.isFromNotification();

		// The checkbox is shown only when the activity is opened from a notification; each toggle
		// stores the choice and saves it asynchronously.
		if (launchedFromNotification) {
			final PackPreferences prefs = PackPreferences.getInstance(this);
			CheckBox notifications = (CheckBox) findViewById(R.id.enable_notifications);
			notifications.setVisibility(View.VISIBLE);
			notifications.setChecked(prefs.isNotificationsEnabled());
			notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					prefs.setNotificationsEnabled(isChecked);
					prefs.saveAsync(DownloadPacksCardsActivity.this);
				}
			});
		}
		
		// Either array is null when its extra is absent, which shouldSkipPack treats as no filter.
		excludedTags = intent.getStringArrayExtra(PackIntentBuilder.KEY_EXCLUDED_TAGS);
		requiredTags = intent.getStringArrayExtra(PackIntentBuilder.KEY_REQUIRED_TAGS);

		preferredPackId = intent.getStringExtra(KEY_PREFERRED_PACK_ID);
		catalog = CatalogProvider.getInstance(this).getCatalog();

		// The preferred id is read above before the task starts, because its comparator puts that
		// pack first.
		if (loadPacksTask == null) {
			showProgressBar();
			loadPacksTask = new PackLoadTask();
			loadPacksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			AppLog.debug(tag, "not reload content packs list, a reload is already in progress");
		}

        if (AdManager.isEnabled()) {
            AdManager.getInstance().init(this);
        }

		// The preview opens directly for the preferred pack, but only when the network is up,
		// since the dialog loads its image from the installer's preview path.
		if (preferredPackId != null && HttpDownloader.isNetworkAvailable(this)) {
			ContentPack preferredPack = catalog.getPackById(preferredPackId);

            PackPreviewDialog packPreviewDialog = new PackPreviewDialog(this, preferredPack);
            packPreviewDialog.show();
		}
	}

	/**
	 * Requests about one ad per five packs, rounded up: 12 packs gives ceil(2.4) = 3 ads. It must
	 * run after packs is filled, as the assertion says, because both the count and the slot
	 * positions depend on it.
	 */
	private void loadFbNativeAd(String placementId) {
        AppLog.assertTrue(packs.size() > 0 , "loadFbNativeAd should be called only after packs are populated.");
        int adCount = (int) Math.ceil(((float)packs.size())/5);
        AppLog.debug(tag, "fetching " + adCount + " ads.");
        nativeAdsManager = new NativeAdsManager(this, placementId, adCount);
        nativeAdsManager.disableAutoRefresh();
        nativeAdsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                AppLog.debug(tag, "loaded native ads");
                if (!nativeAdsInserted) {
                    nativeAdsInserted = true;
                    // Slots start at index 2 and repeat every 5 indices, measured against a list
                    // that grows as each placeholder is added, so each ad is followed by four
                    // packs. With 12 packs the loop inserts at 2 (size 13), at 7 (size 14) and at
                    // 12 (size 15); 17 is past the end, so 3 ads are placed.
                    for (int pos = 2; pos < packs.size(); pos += 5) {
                        packs.add(pos, nativeAdPlaceholderPack);
                    }
                    packListAdapter.notifyDataSetChanged();
                } else {
                    AppLog.assertFail("Must have finished loading ads by now");
                }
            }

            @Override
            public void onAdError(AdError e) {
                // Nothing is inserted on error, so the list keeps showing packs only.
                AppLog.debug(tag, "No native ads available:" + e.getErrorMessage());
            }
        });
        // Only icons are pre-cached; the ad card shows the icon as its single image.
        nativeAdsManager.loadAds(EnumSet.of(NativeAd.MediaCacheFlag.ICON));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// When opened from a notification, home is not handled here and falls through to the
		// default case, leaving it to the superclass.
		case android.R.id.home:
			if (!launchedFromNotification) {
				finish();
				result = true;
				break;
			}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		boolean result = false;
		// The plus-one button goes into the action bar's custom view rather than into the menu;
		// returning true only in this case means the menu is shown just when plus-one is enabled.
		if (AppEnvironment.isPlusOneEnabled((Context)this)) {
			ViewGroup plusOneBtnContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.content_packs_lib_activity_download_packs_cards_actionbar_google_plus_one_button, null);

			plusOneButton = (PlusOneButton) plusOneBtnContainer.findViewById(R.id.plus_one_button);
			if (plusOneButton != null) {
				plusOneButton.setOnPlusOneClickListener(new PlusOneButton.OnPlusOneClickListener() {
					@Override
					public void onPlusOneClick(Intent intent) {
						AnalyticsProvider.getAnalytics().logEvent("downloadPacksListDialogPlusOne");
						// Any Throwable from launching the plus-one activity is caught and the
						// click ends there.
						try {
							startActivityForResult(intent, REQUEST_CODE_PLUSONE);
						} catch (Throwable t) {
							return;
						}
					}
				});
				
				plusOneButton.initialize(AppEnvironment.getPlusOneUrl(this), REQUEST_CODE_PLUSONE);
				
				android.support.v7.app.ActionBar.LayoutParams layoutParams = new android.support.v7.app.ActionBar.LayoutParams(
		                android.support.v7.app.ActionBar.LayoutParams.WRAP_CONTENT, android.support.v7.app.ActionBar.LayoutParams.WRAP_CONTENT,
		                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		        getSupportActionBar().setCustomView(plusOneBtnContainer, layoutParams);
				getSupportActionBar().setDisplayShowCustomEnabled(true);
			}
			result = true;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// These maps are static and hold row views, so clearing them here drops references to this
		// activity's views; since they are shared, any other live instance loses its mappings too
		// until its rows are rebound.
		listItemViewsByPackId.clear();
		packIdsByListItemView.clear();
		
		if (plusOneButton != null) {
			plusOneButton.setOnClickListener(null);
			plusOneButton = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		AnalyticsProvider.getAnalytics().onActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		AnalyticsProvider.getAnalytics().onActivityStart(this);
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		UsageTracker.getInstance().onActivityResumed(this, UsageType.TYPE_CONTENT);
		
		// The button exists only after onCreateOptionsMenu has run, so an early resume skips this;
		// later resumes initialize it again with the same URL and request code.
		if (plusOneButton != null) {
			plusOneButton.initialize(AppEnvironment.getPlusOneUrl(this), REQUEST_CODE_PLUSONE);
		}
	}

	/**
	 * Downloads a pack.
	 * 
	 * @param pack the pack to download
	 */
	private void downloadPack(ContentPack pack) {
		// Both the card status text and the preview dialog's download button reach startDownload
		// through here.
		startDownload(pack);
	}

	/**
	 * Starts downloading a pack in the background
	 * 
	 * @param pack the pack to download
	 */
	private void startDownload(ContentPack pack) {
		String packId = pack.getId();
		// Network is checked first; without it only a toast is shown and no state changes.
		if (!HttpDownloader.isNetworkAvailable(this)) {
			Toast.makeText(this, getResources().getString(R.string.content_packs_lib_error_downloading_pack), Toast.LENGTH_LONG).show();
		} else if (!installedPacks.isInstalled(packId) && !downloadingPackIds.contains(packId)) {
			// Here the pack is neither installed nor downloading, so repeated taps start at most
			// one task per pack. The row must be in listItemViewsByPackId; if it is not, the
			// problem is reported and no download starts.
			View listItemView = listItemViewsByPackId.get(packId);
			if (listItemView == null) {
				ErrorReporter.getInstance().report(
						new IllegalStateException("No listItemView found for pack [" + packId + "]"));
			} else {
				listItemView.playSoundEffect(SoundEffectConstants.CLICK);
				showDownloadProgress(listItemView);
				
				setCardStatus(listItemView, R.string.content_packs_lib_downloading, pack);

				// The id leaves the failed set before joining the downloading set; without this a
				// successful retry would still show retry, because getView checks failed before
				// installed.
				failedPackIds.remove(packId);
				downloadingPackIds.add(packId);
				
				// The id goes both to the constructor and as the task parameter; doInBackground
				// takes it from the parameter.
				new PackDownloadTask(packId).executeOnExecutor(downloadExecutor, packId);

				AnalyticsProvider.getAnalytics().logEvent("extensionClicked", new String[]{packId});
			}
		}
	}

	private void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideProgressBar() {
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Sets the card's action text and makes it start a download on click. The installed state
	 * greys out and disables the text so taps are not delivered; only the download state shows the
	 * free restriction label. Text is upper-cased with the default locale.
	 */
	private void setCardStatus(View listItemView, int statusId, final ContentPack pack) {
		TextView cardStatus = (TextView) listItemView.findViewById(R.id.card_status);
		String cardStatusText = listItemView.getResources().getText(statusId).toString().toUpperCase(Locale.getDefault());
		if (statusId == R.string.content_packs_lib_installed) {
			cardStatus.setTextColor(listItemView.getResources().getColor(R.color.content_packs_lib_card_action_disabled));
			cardStatus.setEnabled(false);
		} else {
			cardStatus.setTextColor(listItemView.getResources().getColor(R.color.content_packs_lib_card_action_enabled));
			cardStatus.setEnabled(true);
		}

		TextView restrictionTextView = (TextView) listItemView.findViewById(R.id.card_pack_restriction);
		if (statusId == R.string.content_packs_lib_download) {
			restrictionTextView.setText(R.string.content_packs_lib_pack_restriction_free);
			restrictionTextView.setVisibility(View.VISIBLE);

		} else {
			restrictionTextView.setVisibility(View.GONE);
		}

		cardStatus.setText(cardStatusText);
		cardStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadPack(pack);
			}
		});
	}
	
	/**
	 * A row is an ad card when its layout contains the ad_unit view; a null row counts as not an
	 * ad.
	 */
	private static boolean isNativeAdView(View listItemView) {
		if (listItemView == null) {
			return false;
		}
		View ad_unit = listItemView.findViewById(R.id.ad_unit);
		return ad_unit != null;
	}

	/**
	 * Ad cards have no download progress bar, so both progress helpers return early for them.
	 */
	private static void hideDownloadProgress(View listItemView) {
		if (isNativeAdView(listItemView)) {
			return;
		}
		final View progressBar = listItemView.findViewById(R.id.downloading_progress_bar);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	private static void showDownloadProgress(View listItemView) {
		if (isNativeAdView(listItemView)) {
			return;
		}

		final View progressBar = listItemView.findViewById(R.id.downloading_progress_bar);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds the display order off the main thread: unlocked, non-installed packs sorted newest
	 * unlock first, then unlocked installed packs in catalog order.
	 */
	private class PackLoadTask extends AsyncTask<Void, Void, List<ContentPack>> {
		@Override
        protected void onPreExecute() {
			// Runs on the main thread before loading, so the adapter's list is emptied before
			// onPacksLoaded appends the new results.
			packs.clear();
        }

        @Override
        protected List<ContentPack> doInBackground(Void... voids) {
        	List<ContentPack> packsWithNewItemsFirst = new LinkedList<ContentPack>();

        	List<ContentPack> allExtensionPacks = catalog.getAllContentPacks();
        	
        	// add non-installed packs
        	for (ContentPack pack : allExtensionPacks) {
        		if (shouldSkipPack(pack)) {
        			continue;
        		}
        		
        		String packId = pack.getId();
        		if (packFreshness.isUnlocked(pack) && !installedPacks.isInstalled(packId)) {
        			packsWithNewItemsFirst.add(pack);
        		}
        	}
        	
    		//sort by recency
        	Collections.sort(packsWithNewItemsFirst, new Comparator<ContentPack>() {
				@Override
				public int compare(ContentPack lhs, ContentPack rhs) {
					return compareByRecency(lhs, rhs);
				}

				// The preferred pack, if present, ranks first; otherwise a later unlock time ranks
				// earlier, e.g. times 200 and 100 give -1, so 200 comes first. Equal times return
				// 0, and since Collections.sort is stable those packs keep catalog order.
				public int compareByRecency(ContentPack lhs, ContentPack rhs) {
					if (preferredPackId != null) {
						if (lhs.getId().equals(preferredPackId)) {
							return -1;
						} else if (rhs.getId().equals(preferredPackId)) {
							return 1;
						}
					}
					long lhsLastSeen = packFreshness.getUnlockTime(lhs.getId());
        			long rhsLastSeen = packFreshness.getUnlockTime(rhs.getId());
        			
					if (lhsLastSeen == rhsLastSeen) {
        				return 0;
        			} else if (lhsLastSeen < rhsLastSeen) {
        				return 1;
        			} else {
        				return -1;
        			}
				}
			});
        	
        	// add other, already installed packs
        	for (ContentPack pack : allExtensionPacks) {
        		// Second pass over the same catalog list appends installed packs, unsorted, after
        		// the sorted block.
        		if (shouldSkipPack(pack)) {
        			continue;
        		}
        		
        		String packId = pack.getId();
        		if (packFreshness.isUnlocked(pack) && installedPacks.isInstalled(packId)) {
        			packsWithNewItemsFirst.add(pack);
        		}
        	}
        	
			return packsWithNewItemsFirst;
        }

		/**
		 * A pack is left out when it is hidden, auto-installed and already installed,
		 * pre-installed, carries any excluded tag, or, when required tags are given, carries none
		 * of them. E.g. required {"a","b"} against tags {"c"} are disjoint, so that pack is
		 * skipped.
		 */
		private boolean shouldSkipPack(ContentPack pack) {
			return
				(pack.isHidden())
				|| 
				(pack.isInstallAutomatically() && installedPacks.isInstalled(pack.getId()))
				||
    			(pack.isPreInstalled())
    			||
    			(excludedTags != null && !Collections.disjoint(Arrays.asList(excludedTags), pack.getTags()))
    			||
    			(requiredTags != null && Collections.disjoint(Arrays.asList(requiredTags), pack.getTags()));
		}

        @Override
        protected void onPostExecute(List<ContentPack> packs) {
        	onPacksLoaded(packs);
        }

		/**
		 * Appends the results, refreshes the list and clears loadPacksTask. The native ad request
		 * is made only here, after packs is filled, because loadFbNativeAd sizes and places ads
		 * from it.
		 */
		protected void onPacksLoaded(List<ContentPack> packs) {

			DownloadPacksCardsActivity.this.packs.addAll(packs);
			packListAdapter.notifyDataSetChanged();
			hideProgressBar();
			loadPacksTask = null;

            if (AdConfig.isEnabled(AdConfig.AdType.NATIVE) &&
                    RemoteAdSettings.isPlacementEnabled(RemoteAdSettings.Placement.FB_EXTENSIONS_LIST)) {
                String placementId = RemoteAdSettings.getPlacementId(RemoteAdSettings.Placement.FB_EXTENSIONS_LIST);
                loadFbNativeAd(placementId);
            }
		}
    }

	/**
	 * Installs one pack on downloadExecutor and reports to that pack's current row, looked up by
	 * id at each step so a row rebound in between is still found.
	 */
	private class PackDownloadTask extends AsyncTask<String, Integer, Boolean> {

		private String packId;
		
		public PackDownloadTask(String packId) {
			super();
			this.packId = packId;
		}
		
		@Override
        protected void onPreExecute() {
			// When the pack has no row in the map the UI step is skipped, while the install still
			// runs.
			View listItemView = listItemViewsByPackId.get(packId);

			if (listItemView != null) {
				ProgressBar progressBar = (ProgressBar) listItemView.findViewById(R.id.downloading_progress_bar);
				progressBar.setIndeterminate(true);
			}
        }

		@Override
		protected Boolean doInBackground(String... packIds) {
			packId = packIds[0];
			// The installer's progress callback runs on the worker thread; publishProgress hands
			// each value to onProgressUpdate on the main thread.
			boolean succeeded = installedPacks.installPack(DownloadPacksCardsActivity.this, packId, new Callback<Integer>() {
				@Override
				public void call(Integer progress) {
					publishProgress(progress);
				}
			});
			if (succeeded) {
				AnalyticsProvider.getAnalytics().logEvent("extensionInstalled", new String[]{packId});
			}
			return succeeded;
		}

		protected void onProgressUpdate(Integer... progress) {
			View listItemView = listItemViewsByPackId.get(packId);
			if (listItemView != null) {
				// A null progress counts as 0, and 0 shows an indeterminate bar; a value such as
				// 40 shows a determinate bar at 40.
				int intProgress = (progress[0] == null)?0:progress[0];
				ProgressBar progressBar = (ProgressBar) listItemView.findViewById(R.id.downloading_progress_bar);
				progressBar.setIndeterminate(intProgress == 0);
				progressBar.setProgress(intProgress);
			}
		}

		protected void onPostExecute(Boolean succeeded) {
			// The pack leaves the downloading set first, so the rebind triggered below picks its
			// final status: retry if it is added to failedPackIds, otherwise whatever the
			// installer now reports.
			downloadingPackIds.remove(packId);

			View listItemView = listItemViewsByPackId.get(packId);
			if (listItemView != null) {
				hideDownloadProgress(listItemView);
			}

			Context context = DownloadPacksCardsActivity.this;
			if (!succeeded) {
				Toast.makeText(context, getResources().getString(R.string.content_packs_lib_error_downloading_pack), Toast.LENGTH_SHORT).show();
				failedPackIds.add(packId);
				packListAdapter.notifyDataSetChanged();
			} else {
				packListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Binds packs to rows: placeholder entries become native ad cards and all others become pack
	 * cards whose state is read from the shared sets and the installer on every bind, so
	 * notifyDataSetChanged is enough to show a status change.
	 */
	private class PackListAdapter extends BaseAdapter {
		/**
		 * Ad kept for each position, so rebinding a position shows the same ad instead of drawing
		 * a new one.
		 */
		private HashMap<Integer, NativeAd> nativeAdsByPosition = new HashMap<Integer, NativeAd>();

		@Override
		public int getCount() {
			return packs.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows as a whole are not selectable; taps are handled by the card layout and status
			// text listeners set in getView.
			return false;
		}

		@Override
		public View getView(int position, View listItemView, ViewGroup parent) {

			final ContentPack pack = packs.get(position);
			final String packId = pack.getId();
			Context context = DownloadPacksCardsActivity.this;

			if (packId.equals("__nativeAd")) {
				//Fb native ad
				final NativeAd nativeAd;
				if (nativeAdsByPosition.containsKey(position)) {
					nativeAd = nativeAdsByPosition.get(position);
				} else {
					// A new ad is drawn from the manager only for a position not seen before.
					nativeAd = nativeAdsManager.nextNativeAd();
					nativeAdsByPosition.put(position, nativeAd);
				}

				// A null view or a recycled pack card is replaced by a fresh ad layout; the
				// AdChoices view is added only at inflation, so a reused ad row keeps the one it
				// already has.
				if (!isNativeAdView(listItemView)) {
					listItemView = getLayoutInflater().inflate(R.layout.content_packs_lib_card_download_ad_unit, null);
					AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
					LinearLayout adChoicesContainer = (LinearLayout) listItemView.findViewById(R.id.adchoices);
					adChoicesContainer.addView(adChoicesView);
				}

				TextView nativeAdDescription = (TextView) listItemView.findViewById(R.id.card_description);
				TextView nativeAdSubtitle = (TextView) listItemView
						.findViewById(R.id.card_pack_restriction);
				ImageView nativeAdIcon = (ImageView) listItemView.findViewById(R.id.local_image_view);
				TextView nativeAdCallToAction = (TextView) listItemView
						.findViewById(R.id.card_status);

				nativeAdDescription.setText(nativeAd.getAdTitle());
				nativeAdSubtitle.setText(nativeAd.getAdBody());
				NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
				// Setting the Text.
				final String callToAction = nativeAd.getAdCallToAction();
				if (callToAction != null) {
					nativeAdCallToAction.setVisibility(View.VISIBLE);
					nativeAdCallToAction.setText(callToAction.toUpperCase(Locale.getDefault()));
				} else {
					nativeAdCallToAction.setVisibility(View.GONE);
				}

				// Register the clickable views of the ad.
				nativeAd.registerViewForInteraction(
						listItemView,
						Arrays.<View>asList(nativeAdCallToAction, nativeAdIcon, nativeAdDescription, nativeAdSubtitle));

			} else {
				// Pack cards never reuse an ad layout, which lacks the pack card views.
				if (listItemView == null || isNativeAdView(listItemView)) {
					listItemView = getLayoutInflater().inflate(R.layout.content_packs_lib_card_download_packs, null);
				} else {
					// The view is recycled: drop its mapping to the pack it showed before.
					String oldPackId = packIdsByListItemView.remove(listItemView);
					if (oldPackId != null) {
						listItemViewsByPackId.remove(oldPackId);
					}
				}

				// Keeps the two maps inverse: if this pack was bound to another view, that view's
				// reverse entry is dropped. E.g. view V showed pack A and is reused for B: V to A
				// and A to V are removed above, then B to V and V to B are stored here.
				View previousView = listItemViewsByPackId.put(packId, listItemView);
				if (previousView != null) {
					packIdsByListItemView.remove(previousView);
				}
				packIdsByListItemView.put(listItemView, packId);

				//reset view
				hideDownloadProgress(listItemView);
				
				// The first matching state wins, in the order downloading, failed, installed,
				// download.
				if (downloadingPackIds.contains(packId)) {
					setCardStatus(listItemView, R.string.content_packs_lib_downloading, pack);
					showDownloadProgress(listItemView);
				} else if (failedPackIds.contains(packId)) {
					setCardStatus(listItemView, R.string.content_packs_lib_retry, pack);
				} else if (installedPacks.isInstalled(packId)) {
					setCardStatus(listItemView, R.string.content_packs_lib_installed, pack);
				} else {
					setCardStatus(listItemView, R.string.content_packs_lib_download, pack);
				}

				TextView packDescriptionTextView = (TextView) listItemView.findViewById(R.id.card_description);
				packDescriptionTextView.setText(pack.getDescription(context));

				// The window is 1*7*24*60*60*1000 = 604,800,000 ms, one week; installed packs
				// never show the new tag.
				boolean isNewTag = !installedPacks.isInstalled(packId) && packFreshness.isRecentlyUnlocked(packId, 1 * 7 * 24 * 60 * 60 * 1000L);
				listItemView.findViewById(R.id.new_tag_image_view).setVisibility(isNewTag?View.VISIBLE:View.GONE);

				ImageView imageView = (ImageView) listItemView.findViewById(R.id.local_image_view);
				AssetUri assetUri = pack.getIconUri();
				// Icon failures are reported but do not stop binding the row.
				if (assetUri != null) {
					AppLog.assertTrue(assetUri.isFromResources(), "we not longer support remote catalog updates");
					try {
                        imageView.setImageResource(assetUri.getResourceId(context));
					} catch (Exception e) {
						AppLog.debug(tag, "No icon for [" + assetUri + "]", e);
						ErrorReporter.getInstance().report(e);
					}
				} else {
					ErrorReporter.getInstance().report(
							new IOException("missingPackImageUri " + pack.getId()));
				}

				View listItem = listItemView.findViewById(R.id.content_pack_card_layout);
				// Tapping the card opens the preview dialog only when the network is up; otherwise
				// a no-network toast appears.
				listItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (HttpDownloader.isNetworkAvailable(DownloadPacksCardsActivity.this)) {
							PackPreviewDialog packPreviewDialog = new PackPreviewDialog(DownloadPacksCardsActivity.this, pack);
							packPreviewDialog.show();
						} else {
							Toast.makeText(DownloadPacksCardsActivity.this, getText(R.string.content_packs_lib_error_no_network), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			return listItemView;
		}
	}

	/**
	 * Previews one pack: loads its preview image while a spinner shows and offers download, unless
	 * the pack is already downloading or installed, in which case only an OK button remains.
	 */
	private class PackPreviewDialog extends Dialog {
		private ImageDownloader imageLoader = new ImageDownloader(DownloadPacksCardsActivity.this, "pd", 100);

		private View previewProgressBar;

		private PackPreviewDialog(Context context, final ContentPack pack) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.content_packs_lib_download_card_preview_dialog);

			previewProgressBar = findViewById(R.id.preview_progress_bar);
			previewProgressBar.setVisibility(View.VISIBLE);
			ImageView previewImageView = (ImageView) findViewById(R.id.content_pack_preview_image);
			String previewUrl = ContentPacksManager.getInstance().getInstaller().getPreviewPath(pack.getId());
			imageLoader.loadImageWithCallback(
                    previewUrl,
                    previewImageView, new ImageDownloader.LoadCallback() {

                @Override
                public void onLoaded() {
                    previewProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(ImageDownloader.LoadCallback.ErrorType errorType) {
                    Toast.makeText(DownloadPacksCardsActivity.this, getText(R.string.content_packs_lib_error_no_network), Toast.LENGTH_SHORT).show();
                    ErrorReporter.getInstance().report(
                            new IllegalStateException("Can't download preview for pack [" + pack.getId() + "] Got error of Type: " + errorType));

                    // On a load failure the dialog is dismissed after 50 ms, and only if the
                    // activity is not finishing and the dialog is still showing.
                    Handler handler = new Handler();
                    Runnable dismisser = new Runnable() {
                        @Override
                        public void run() {
                            if (!AppEnvironment.isActivityFinishing(DownloadPacksCardsActivity.this)) {
                                if (isShowing()) {
                                    dismiss();
                                }
                            }
                        }
                    };
                    handler.postDelayed(dismisser, 50);
                }
            });

			TextView packDescriptionTextView = (TextView) findViewById(R.id.content_pack_name);
			packDescriptionTextView.setText(pack.getDescription(DownloadPacksCardsActivity.this));

			View cancelBtn = findViewById(R.id.cancel_preview);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			View okBtn = findViewById(R.id.ok_button);
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			View downloadBtn = findViewById(R.id.download_button);
			// The download starts before the dialog closes; startDownload works from the pack's
			// row in the list map, not from the dialog.
			downloadBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					downloadPack(pack);
					dismiss();
				}
			});
			final String id = pack.getId();
			if (downloadingPackIds.contains(id) || installedPacks.isInstalled(id)) {
				downloadBtn.setVisibility(View.GONE);
				cancelBtn.setVisibility(View.GONE);
				okBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	public static final String KEY_PREFERRED_PACK_ID = "b";

	/**
	 * Every with-method puts its extra into the same intent and returns that intent, not the
	 * builder, so to combine options call several methods on one builder and then build(). The tag
	 * keys are read back in onCreate.
	 */
	public static class PackIntentBuilder {
		public static final String KEY_EXCLUDED_TAGS = "f";
		public static final String KEY_REQUIRED_TAGS = "e";

		private Intent intent;
		public PackIntentBuilder(Context context) {
			intent = new Intent(context, DownloadPacksCardsActivity.class);
		}
		public Intent withPreferredPackId(String packId) {
			intent.putExtra(KEY_PREFERRED_PACK_ID, packId);
			return intent;
		}
		public Intent withNotificationFlag() {
			NotificationLaunchInfo.markFromNotification(intent);
			return intent;
		}
		public Intent withExcludedTags(String[] tags) {
			intent.putExtra(KEY_EXCLUDED_TAGS, tags);
			return intent;
		}
		public Intent withRequiredTags(String[] tags) {
			intent.putExtra(KEY_REQUIRED_TAGS, tags);
			return intent;
		}
		public Intent build() {
			return intent;
		}
	}
}
