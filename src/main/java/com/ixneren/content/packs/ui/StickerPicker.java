/*
 * Builds a paged sticker drawer: a row of header tabs and a ViewPager whose pages are grids of
 * stickers. The pages are "all", "recent", then one page per installed pack. loadPacks merges the
 * registry's stickers by pack and sorts the packs newest-install first. It fills pageTags and the
 * header row in the same order, so header index always equals page index. The pager adapter builds
 * one StickerGridAdapter per page, and tapping a sticker moves it to the front of the recent list,
 * persists it and notifies the listener. Visibility toggling empties the pager so hidden pages do
 * no image work.
 */
package com.ixneren.content.packs.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.AppStorageDirs;
import com.ixneren.common.android.DebugLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.image.ImageDownloader;
import com.ixneren.common.android.image.ImageDownloader.LoadCallback.ErrorType;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.FacePart;
import com.ixneren.common.android.media.model.MediaItem;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentItem.ContentType;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentRegistry;
import com.ixneren.content.packs.PackInstaller;
import com.ixneren.content.packs.PackPreferences;
import com.ixneren.contentpacks.lib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the sticker picker/drawer. Holds multiple pages, each showing the stickers from one pack.
 */
public class StickerPicker {
	private static final String LOG_TAG = StickerPicker.class.getSimpleName(); 
	
	private View rootView;
	private LinearLayout headerContainer;
	private ViewPager pager;
	/**
	 * Tag of the current page; it survives reloads so selectPage can restore the same tab.
	 */
	private String selectedTag = "all";
	/**
	 * First pack tag seen at the previous load; a change means a newer pack now leads the list.
	 */
	private String lastFirstPackId = null;
	private View selectedHeader = null;
	private int gridColumnWidth;
	/**
	 * Most recent first. The "recent" page's adapter holds this same list object, so editing it
	 * and notifying that adapter updates the page.
	 */
	private List<MediaItem> recentStickers = new LinkedList<MediaItem>();
	private OnStickerSelectedListener listener;
	private Catalog catalog;
	private ContentRegistry stickerStore;
	private StickerPagerAdapter pagerAdapter;
	private PackPreferences packPreferences;
	private boolean visible = true;
	private View extensionsButton;
	private ImageDownloader iconImageCache;
	private List<MediaItem> allStickers;
	/**
	 * Pack id to its non-hidden stickers, rebuilt by each loadPacks call.
	 */
	private Map<String, List<MediaItem>> stickersByPack;
	
	private List<String> pageTags;
	private float imageScale = AppEnvironment.getMaxBitmapScale();

	public enum StickerKind {
		ALL_STICKERS,
		STATIC_STICKERS,
		FACE_PART
	}
	
	private boolean showExtensions;
	private StickerKind kind;

	public StickerPicker(Context context, ViewGroup rootContainer, boolean showExtensions, StickerKind kind) {
		this.kind = kind;
		this.showExtensions = showExtensions;
		init(context, rootContainer);
	}

	private void init(Context context, ViewGroup rootContainer) {
		stickerStore = ContentRegistry.getInstance(context);

		if (kind == StickerKind.FACE_PART) {
			gridColumnWidth = (int) context.getResources().getDimension(R.dimen.contetnt_packs_lib_facepart_grid_item_width);
		} else {
			gridColumnWidth = (int) context.getResources().getDimension(R.dimen.contetnt_packs_lib_sticker_grid_item_width);
		}
		
		// The dimension from resources is only a request; AppEnvironment adjusts it for the
		// current screen before it sizes grid cells and headers.
		gridColumnWidth = AppEnvironment.getGridColumnWidth(context, gridColumnWidth);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.content_packs_lib_stickers_grid_view, rootContainer);

		// With a parent given, inflate returns the parent rather than the inflated view.
		if (rootContainer == null) {
			this.rootView = root;
		} else {
			this.rootView = rootContainer.findViewById(R.id.stickers_grid_view_root);
		}

		packPreferences = PackPreferences.getInstance(context);
		catalog = CatalogProvider.getInstance(context).getCatalog();
		headerContainer = (LinearLayout) rootView.findViewById(R.id.content_packs_header);

		// Recent ids are filtered by kind. FACE_PART keeps only FacePart, ALL_STICKERS keeps
		// everything but FacePart, and STATIC_STICKERS keeps items that are neither
		// AnimatedSticker nor FacePart. Unknown ids are skipped, and each id is added at most
		// once since the two tests exclude each other by kind.
		for (String packId : packPreferences.getRecentPackIds()) {
			MediaItem sticker = stickerStore.getSticker(packId);
			if (sticker != null
					&& ((kind == StickerKind.FACE_PART && (sticker instanceof FacePart))
							|| (kind == StickerKind.ALL_STICKERS && !(sticker instanceof FacePart))))
			{
				recentStickers.add(sticker);
			}	
			if (sticker != null
					&& ((kind == StickerKind.STATIC_STICKERS && (!(sticker instanceof AnimatedSticker) && !(sticker instanceof FacePart)))))
			{
				recentStickers.add(sticker);
			}	
		}

		if (showExtensions) {
			extensionsButton = rootView.findViewById(R.id.palette_stickers_open_extensions);
		}

		// loadPacks runs before pager is assigned, so its pager-dependent steps are skipped here,
		// and the selectPage call below covers them.
		loadPacks(context);

		pager = (ViewPager) rootView.findViewById(R.id.stickers_pager);
		pagerAdapter = new StickerPagerAdapter(context);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Keeps the header row in step when the user swipes, relying on headers and pages
				// sharing indices.
				View view = headerContainer.getChildAt(position);
				selectHeader(view);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		selectPage(selectedTag);
	}

	private void ensureIconCache(Context context) {
		if(iconImageCache == null) {
			// The cache is created lazily and dropped by refresh, so it is rebuilt from the grid
			// size current at the next getView.
			int dimensions[] = AppEnvironment.getGridSize(context, gridColumnWidth);
			int itemWidth = dimensions[0];
			int spacing = dimensions[1];
			int requestedWidth = itemWidth * (spacing + 2);
			iconImageCache = new ImageDownloader(context, "stkrpkr", requestedWidth);
		}
	}

	private void updateExtensionsButton(Context context) {
		if (showExtensions) {
			// Hidden first, so the button only shows when the unlocker reports at least one pack
			// for the types this picker covers. ALL_STICKERS also counts animated packs.
			extensionsButton.setVisibility(View.GONE);
			boolean shouldShowExtensions = false;
			if (kind == StickerKind.FACE_PART) {
				shouldShowExtensions = ContentPacksManager.getInstance().getUnlocker().hasAvailablePackToShow(context, ContentType.FACE_PART);
			} else {
				shouldShowExtensions = ContentPacksManager.getInstance().getUnlocker().hasAvailablePackToShow(context, ContentType.STICKER);
				if (kind == StickerKind.ALL_STICKERS) {
					shouldShowExtensions |= ContentPacksManager.getInstance().getUnlocker().hasAvailablePackToShow(context, ContentType.ANIMATED_STICKER);
				}
			}
			if (shouldShowExtensions) {
				extensionsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onStickerKindSelected(kind);
					}
				});
				extensionsButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public void refresh() {
		// With getItemPosition returning POSITION_NONE, this makes the pager rebuild every page.
		pagerAdapter.notifyDataSetChanged();
		iconImageCache = null;
	}

	public ContentType[] getStickerTypes() {
		if (kind == StickerKind.ALL_STICKERS) {
			return new ContentType[] {ContentType.STICKER, ContentType.ANIMATED_STICKER};
		} else if (kind == StickerKind.STATIC_STICKERS) {
			return new ContentType[] {ContentType.STICKER};			
		} else {
			return new ContentType[] {ContentType.FACE_PART};
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Marks the sticker picker as visible or hidden. Toggles for optimization purposes - so that we don't do the work to show stickers or images that won't be shown
	 */
	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			// getCount returns 0 while hidden, so this notification tears down every page when
			// hiding and recreates them when showing.
			pagerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Shows the sticker picker
	 */
	public void show() {
		setVisible(true);
		rootView.setVisibility(View.VISIBLE);
		
		// get the focus to the selected tab / header
    	Handler handler = new Handler();
    	// Deferred to a later message on the calling thread's looper, so it runs after the
    	// visibility change is handled. It focuses the header matching selectedTag.
    	handler.post(new Runnable() {
			public void run() {
				for (int i = 0; i < headerContainer.getChildCount(); i++) {
					final View view = headerContainer.getChildAt(i);
		    		String tag = (String) view.getTag();
		    		if (tag.equals(selectedTag)) {
		    			headerContainer.requestChildFocus(view, view);
			    		break;
			    	}
		    	}
			}
		});
	}
	
	/**
	 * Hides the sticker picker
	 */
	public void hide() {
		setVisible(false);
		// Also drops the icon cache after the pages are gone.
		refresh();
		rootView.setVisibility(View.GONE);
	}
	
	public View getRootView() {
		return rootView;
	}

	public void setListener(OnStickerSelectedListener listener) {
		this.listener = listener;
	}

	private Map<String, List<MediaItem>> buildStickersByPack() {
		Map<String, List<MediaItem>> stickersByPack = new HashMap<String, List<MediaItem>>();
		final Map<String, List<MediaItem>> allStickersByPack = new HashMap<String, List<MediaItem>>();
		// Merges the per-type maps, for example static and animated for ALL_STICKERS, into one
		// list per pack id. Each list is a fresh copy, so appending never changes the registry's
		// lists.
		for (ContentType type : getStickerTypes()) {			
			Map<String, List<MediaItem>> stickerMapByPack = stickerStore.getStickerMapByPack(type);
			for (String key : stickerMapByPack.keySet()) {
				if (allStickersByPack.get(key) == null) {
					List<MediaItem> stickerList = new ArrayList<MediaItem>();
					stickerList.addAll(stickerMapByPack.get(key));
					allStickersByPack.put(key, stickerList);
				} else {
					List<MediaItem> stickerList = allStickersByPack.get(key);
					stickerList.addAll(stickerMapByPack.get(key));
				}
			}
		}
		for (Map.Entry<String, List<MediaItem>> entry : allStickersByPack.entrySet()) {
			List<MediaItem> packStickers = entry.getValue();
			List<MediaItem> noAnimations = new ArrayList<MediaItem>(packStickers.size());
			for (MediaItem sticker : packStickers) {
				// Hidden stickers are removed. A pack whose stickers are all hidden gets no entry
				// and so no page.
				if (!sticker.isHidden()) {
					noAnimations.add(sticker);
				}
			}
			if (!noAnimations.isEmpty()) {
				stickersByPack.put(entry.getKey(), noAnimations);
			}
		}
		return stickersByPack;
	}

	public void loadPacks(final Context context) {		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final PackInstaller installer = ContentPacksManager.getInstance().getInstaller();
		stickersByPack = buildStickersByPack();
		 
		List<String> packList = new ArrayList<String>(stickersByPack.keySet());
		
		// Newest install first, and a pack with no recorded install time counts as 0 and sorts
		// last. For example, install times 200, 100 and null sort as 200, 100, null.
		Collections.sort(packList,  new Comparator<String>() {
			@Override
			public int compare(String id1, String id2) {
				Long installTime1 = installer.getInstallTime(id1);
				if (installTime1 == null) {
					installTime1 = Long.valueOf(0);
				}
				Long installTime2 = installer.getInstallTime(id2);
				if (installTime2 == null) {
					installTime2 = Long.valueOf(0);
				}
				return installTime2.compareTo(installTime1);
			}
		});
		
		// The LinkedHashSet keeps the pack order and drops a sticker seen again in a later pack,
		// keeping its first position.
		Set<MediaItem> allStickersSet = new LinkedHashSet<MediaItem>();
		for (String packId : packList) {
			List<MediaItem> packStickers = stickersByPack.get(packId);
			allStickersSet.addAll(packStickers);
		}
		allStickers = new ArrayList<MediaItem>(allStickersSet);
		
		pageTags = new ArrayList<String>(packList.size() + 2);
		pageTags.add("all");
		pageTags.add("recent");
		
		for (String packId : packList) {
			ContentPack contentPack = catalog.getPackById(packId);
			// Only packs known to the catalog, allowed by isPackShown and installed get a page.
			// This guarantees the getPackById call below returns a pack.
			if (contentPack != null && isPackShown(contentPack) && installer.isInstalled(packId)) {
				pageTags.add(packId);
			}
		}
		
		// Headers are rebuilt in exactly pageTags order; selectPage and onPageSelected use child
		// index as page index.
		headerContainer.removeAllViews();
		
		addLabeledHeader(context, inflater, R.drawable.content_packs_lib_stickers_grid_icon_all_grey, R.string.content_packs_lib_all_packs, "all");
		addLabeledHeader(context, inflater, R.drawable.content_packs_lib_stickers_grid_icon_recent_grey, R.string.content_packs_lib_recent_packs, "recent");
		
		for (int i = 2; i < pageTags.size(); i++) {
			View header = inflater.inflate(R.layout.content_packs_lib_stickers_grid_header_item, null);
			String packId = pageTags.get(i);
			addHeader(context, header, packId);
			
			ImageView packImageView = (ImageView) header.findViewById(R.id.pack_icon);
			ContentPack contentPack = catalog.getPackById(packId);
			AssetUri iconUri = contentPack.getIconUri();
			
			try {
				packImageView.setImageResource(iconUri.getResourceId(context));
			} catch (Exception e) {
				AppLog.logException(LOG_TAG, "No icon for [" + iconUri + "]", e);
				ErrorReporter.getLog().logException(e);
			}
		}
		
		if (pager != null) {
			pagerAdapter.notifyDataSetChanged();
		}
		
		if (pageTags.size() > 2) {
			String firstPackId = pageTags.get(2);
			// On the first load lastFirstPackId is null, so the selection stays as it was. On
			// later loads a different leading pack, such as a newly installed one, becomes the
			// selected page.
			if (lastFirstPackId != null && !lastFirstPackId.equals(firstPackId)) {
				selectedTag = firstPackId;
			}
			lastFirstPackId = firstPackId;
		}
		
		updateExtensionsButton(context);
		if (pager != null) {
			selectPage(selectedTag);
		}
		
	}
		
	private boolean isPackShown(ContentPack contentPack) {
		return contentPack.isShownInStickerPicker() && 
				(kind != StickerKind.FACE_PART || contentPack.getTags().size() <= 1);		
	}

	private View.OnClickListener headerClickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			String tag = (String) view.getTag();
			selectPage(tag);
		};
	};

	private View addLabeledHeader(Context context, LayoutInflater inflater, int resourceId, int stringId, String packId) {
		View labeledHeader = inflater.inflate(R.layout.content_packs_lib_stickers_grid_header_item_labeled, null);
		ImageView imageView = (ImageView) labeledHeader.findViewById(R.id.pack_icon);
		imageView.setImageResource(resourceId);
		TextView textView = (TextView) labeledHeader.findViewById(R.id.label);
		textView.setText(stringId);
		return addHeader(context, labeledHeader, packId);
	}

	private View addHeader(Context context, View header, String packId) {
		header.setOnClickListener(headerClickListener);
		header.setTag(packId);
		int headerSize = (int) context.getResources().getDimension(R.dimen.contetnt_packs_lib_sticker_grid_header_item_width);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(headerSize, headerSize);
		headerContainer.addView(header, params);
		return header;
	}
	
	/**
	 * Returns the stickers shown on the page with the given tag ("all", "recent" or a pack id).
	 */
	private List<MediaItem> getStickersFor(final Context context, String packId) {
		if (packId.equals("all")) {
			return allStickers;
		}
		
		if (packId.equals("recent")) {
			return recentStickers;
		}
		
		// Copied before sorting so the shared per-pack list keeps its order. Every sticker here
		// comes from the same pack, so they all share one recency value.
		List<MediaItem> result = new ArrayList<MediaItem>(stickersByPack.get(packId));
		
		Collections.sort(result, new Comparator<MediaItem>() {
			@Override
			public int compare(MediaItem lhs, MediaItem rhs) {
				Long recency1 = getPackRecency(context, lhs);
				Long recency2 = getPackRecency(context, rhs);
				return recency2.compareTo(recency1);
			}
		});
		
		return result;
	}
	
	private long getPackRecency(Context context, MediaItem sticker) {
		ContentItem contentItem = ContentRegistry.getInstance(context).getItem(sticker.getId());
		String packId = contentItem.getContentPackId();
		Long installTime = ContentPacksManager.getInstance().getInstaller().getInstallTime(packId);
		// An unknown install time counts as 0, matching the pack sort in loadPacks.
		if (installTime ==  null) {
			return 0;
		}
		return installTime;
	}
	
	public void selectPage(String tag) {
		for (int i = 0; i < headerContainer.getChildCount(); i++) {
			final View view = headerContainer.getChildAt(i);
			// The header index found here is used directly as the pager position.
			if (view.getTag().equals(tag)) {
				selectHeader(view);
				pager.setCurrentItem(i);
				return;
			}
		}
		// An unknown tag changes nothing and is only reported.
		ErrorReporter.getLog().logException(new IllegalStateException(tag + " selected but not found"));
	}

	private void selectHeader(final View view) {
		if (selectedHeader != null) {
			selectedHeader.setSelected(false);
		}
		
		view.setSelected(true);
		selectedHeader = view;
		
		String tag = (String) view.getTag();
		// Tags are set by addHeader, so the null check only guards views that never went through
		// it.
		if (tag != null) {
			selectedTag = tag;
		}
		
		headerContainer.requestChildFocus(view, view);
	}

	private class StickerPagerAdapter extends PagerAdapter {
		private Context context;
		private StickerGridAdapter gridAdapter;
		
		private StickerPagerAdapter(Context context) {
			this.context = context;
		}
		
		@Override public int getCount() {
			// pageTags is filled by loadPacks before this adapter is created, so the count is
			// defined from the start.
			return isVisible() ? pageTags.size(): 0;
		}
		
		@Override public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}
		
		@Override public Object instantiateItem(ViewGroup container, int i) {
			LayoutInflater inflater = LayoutInflater.from(context);
			final GridView view = (GridView) inflater.inflate(R.layout.content_packs_lib_stickers_single_grid_view, container, false);
			view.setColumnWidth(gridColumnWidth);
			final String packId = pageTags.get(i);
			view.setTag(packId);
			view.setBackgroundResource(R.color.content_packs_lib_stickers_grid_background);
			
			ContentPack pack = null;
			if (!packId.equals("all") && !packId.equals("recent")) {
				pack = catalog.getPackById(packId);
			}
			
			// Only real pack pages take a background colour from the catalog. A colour string that
			// Color.parseColor rejects is reported, and the default background stays.
			if (pack != null) {
				String colorString = pack.getBackgroundColor();
				if (colorString != null) {
					try {
						view.setBackgroundColor(Color.parseColor(colorString));
					} catch (IllegalArgumentException e) {
						DebugLog errorLog = ErrorReporter.getLog();
						errorLog.setKeyValue("packId", packId);
						errorLog.setKeyValue("color", colorString);
						errorLog.logException(e);
					}
				}
			}
			
			final StickerGridAdapter adapter = new StickerGridAdapter(context, packId);
			view.setAdapter(adapter);
			
			// Index 1 is always the "recent" page. Its adapter is kept so a selection on any page
			// can refresh the recent grid.
			if (i == 1) {
				gridAdapter = adapter;
			}
			
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					MediaItem sticker = adapter.getSticker(position);
					if (sticker != null && view.getTag() != null) {
						// Removing first and then inserting at index 0 moves a repeated pick to
						// the front instead of listing it twice.
						recentStickers.remove(sticker);
						recentStickers.add(0, sticker);
						packPreferences.markRecentlyUsed(sticker.getId());
						packPreferences.saveAsync(context);
						if (gridAdapter != null) {
							gridAdapter.notifyDataSetChanged();
						}
						listener.onStickerSelected(sticker);
					}
				}
			});
			
			container.addView(view);
			return view;
		}
		
		@Override public void destroyItem(ViewGroup container, int i, Object o) {
			container.removeView((View) o);
		}
		
		@Override public int getItemPosition(Object o) {
			// Forces the pager to treat every existing page as stale on notifyDataSetChanged, so
			// the pages are rebuilt from current data.
			return POSITION_NONE;
		}
	}

	public final String getStickerKey(MediaItem item) {
		ContentType type = ContentItem.getStickerType(item);
		
		if (type == ContentType.ANIMATED_STICKER) {
			// Animated stickers are keyed by their sheet file and others by their asset file, each
			// prefixed with the content type value. The result names the file under the pack
			// storage path.
			return type.getValue() + "/" + ((AnimatedSticker) item).getSheetUri().getName();
		}
		
		return type.getValue() + "/" + item.getAssetUri().getName();
	}

	
	private class StickerGridAdapter extends BaseAdapter {
		private List<MediaItem> stickers;
		private Context context;
		private String packId;
		
		public StickerGridAdapter(Context context, String packId) {
			this.packId = packId;
			// For "all" and "recent" this holds the picker's shared lists, not copies.
			stickers = getStickersFor(context, packId);
			this.context = context;
		}
		
		@Override  public int getCount() {
			return stickers.size();
		}

		@Override
		public Object getItem(int position) {
			return stickers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StickerImageView imageView = null;
			
			final MediaItem sticker = (MediaItem) getItem(position);
			if (sticker == null) {
				AppLog.debug(LOG_TAG, "called with bad sticker position: " + position);
			} else {				
				if (convertView == null) {
					imageView = new StickerImageView(context);
					imageView.setLayoutParams(new AbsListView.LayoutParams(gridColumnWidth, gridColumnWidth));
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);					
				} else {
					imageView = (StickerImageView) convertView;
					
					// A recycled cell is resized only when the column width has changed since it
					// was created.
					if (imageView.getLayoutParams().width != gridColumnWidth) {
						imageView.setLayoutParams(new AbsListView.LayoutParams(gridColumnWidth, gridColumnWidth));
					}
				}
				
				imageView.setNew(stickerStore.isRecentlyInstalled(sticker.getId()));
				imageView.setSticker(sticker);

				ContentItem.ContentType type = ContentItem.getStickerType(sticker);
				// Ensures the shared cache exists before the first load.
				ensureIconCache(context);
				if (!sticker.getAssetUri().isFromResources()) {
					String key = getStickerKey(sticker);
					// Only animated stickers keep their full sheet; others are loaded with
					// cutOffAnimation set.
					boolean cutOffAnimation = (type != ContentType.ANIMATED_STICKER);
					iconImageCache.loadFile(AppStorageDirs.getPackPath(context, key), imageView, imageScale, cutOffAnimation, new ImageDownloader.LoadCallback() {
						@Override
						public void onLoaded() {
						}
						
						@Override
						public void onError(ErrorType errorType) {
							if (errorType == ErrorType.NETWORK_ERROR
									&& !packId.equals("all") && !packId.equals("recent")) {
								ErrorReporter.getLog().logException(new IllegalStateException("Image file gone for sticker [" + sticker.getId() + "]"));
							}
						}
					});
				} else {
					if (type == ContentType.ANIMATED_STICKER) {						
						iconImageCache.loadResource(((AnimatedSticker)sticker).getSheetUri().getResourceId(context), imageView, imageScale);
					} else {
						iconImageCache.loadResource(sticker.getAssetUri().getResourceId(context), imageView, imageScale);
					}
				}
			}

			return imageView;
		}

		public MediaItem getSticker(int position) {
			return (MediaItem) getItem(position);
		}
	}
	
	public interface OnStickerSelectedListener {
		void onStickerSelected(MediaItem sticker);
		void onStickerKindSelected(StickerKind kind);
	}

}
