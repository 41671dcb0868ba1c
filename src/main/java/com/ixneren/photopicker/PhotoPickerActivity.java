package com.ixneren.photopicker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixneren.common.android.image.ImageDownloader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one photo or video from the tabs Search, Gallery, Videos and Faces, after a tab
 * for each photo provider the intent names; it opens on the tab of the intent's source. The picked
 * file comes back as the result's data, a file URI.
 */
public class PhotoPickerActivity extends FragmentActivity {
    private static final String EXTRA_PROVIDERS = "prv";
    private static final String EXTRA_PRIMARY_PROVIDERS = "pp";
    private static final String EXTRA_SECONDARY_PROVIDERS = "sp";
    private static final String EXTRA_LOCAL_PATH = "lp";
    private static final String EXTRA_TAB_TYPE = "ett";
    private static final String EXTRA_TAB_ENABLED = "ete";
    private static final String EXTRA_TAB_ID = "eti";
    private static final String EXTRA_TAB_NAME = "etn";
    private static final String EXTRA_REMOTE_URL_BASE = "rub";
    private static final String EXTRA_SOURCE = "src";

    private static final int[] TAB_TITLES = {R.string.photopicker_search_tab_label, R.string.photopicker_gallery_tab_label,
            R.string.photopicker_videos_tab_label, R.string.photopicker_faces_tab_label};

    private final PickerState pickerState = new PickerState();
    private final ZoomController zoomController = new ZoomController();
    private ImageDownloader imageDownloader;

    public static class Options {
        /**
         * Where the user wants to pick from; the picker opens on that source's tab.
         */
        public enum Source {
            GALLERY, CUSTOM, FACEBOOK, INSTAGRAM, SEARCH
        }
    }

    /**
     * A photo source the user signs in to (Facebook, Instagram). It travels in the intent, so it
     * keeps no state of its own.
     */
    public interface Provider extends Serializable {
        /** The tab's title, a string resource. */
        int getTitle();

        /** Reports the signed-in user's photos, or why there are none, on the main thread. */
        void fetchPhotos(Context context, PhotoListener listener);
    }

    public interface PhotoListener {
        void onPhotoFound(String thumbUrl, String url);

        void onMessage(String message);
    }

    /**
     * Builds the intent that starts the picker.
     */
    public static class IntentBuilder {
        public enum ExtraTabType {
            CUSTOM
        }

        private final Context context;
        private Intent intent;

        public IntentBuilder(Context context) {
            this.context = context;
            reset();
        }

        public void reset() {
            intent = new Intent(context, PhotoPickerActivity.class);
        }

        public void enablePrimaryProviders() {
            intent.putExtra(EXTRA_PRIMARY_PROVIDERS, true);
        }

        public void enableSecondaryProviders() {
            intent.putExtra(EXTRA_SECONDARY_PROVIDERS, true);
        }

        public void addProviders(Provider... providers) {
            ArrayList<Provider> all = new ArrayList<Provider>();
            if (intent.hasExtra(EXTRA_PROVIDERS)) {
                all.addAll((ArrayList<Provider>) intent.getSerializableExtra(EXTRA_PROVIDERS));
            }
            for (Provider provider : providers) {
                all.add(provider);
            }
            intent.putExtra(EXTRA_PROVIDERS, all);
        }

        public void setLocalPath(String localPath) {
            intent.putExtra(EXTRA_LOCAL_PATH, localPath);
        }

        public void setExtraTabType(ExtraTabType type) {
            intent.putExtra(EXTRA_TAB_TYPE, type);
        }

        public void setExtraTabEnabled(boolean enabled) {
            intent.putExtra(EXTRA_TAB_ENABLED, enabled);
        }

        public void setExtraTabId(String id) {
            intent.putExtra(EXTRA_TAB_ID, id);
        }

        public void setExtraTabName(String name) {
            intent.putExtra(EXTRA_TAB_NAME, name);
        }

        public void setRemoteUrlBase(String remoteUrlBase) {
            intent.putExtra(EXTRA_REMOTE_URL_BASE, remoteUrlBase);
        }

        public void setSource(Options.Source source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        public Intent build() {
            return new Intent(intent);
        }
    }

    /**
     * What the user has picked so far.
     */
    public static class PickerState {
        private final List<PhotoItem> selectedItems = new ArrayList<PhotoItem>();
    }

    /**
     * Shows an item on the whole screen; a tap closes it.
     */
    public class ZoomController {
        public void zoomIn(PhotoItem item, GridImageView image, int position) {
            final Dialog dialog = new Dialog(PhotoPickerActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            GridImageView zoomed = new GridImageView(PhotoPickerActivity.this, null);
            zoomed.setRotateAngle(item.getOrientation());
            zoomed.setImageDrawable(image.getDrawable());
            if (!item.isVideo()) {
                imageDownloader.loadFile(item.getImageUri(), zoomed, 1, false, null);
            }
            zoomed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(zoomed);
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photopicker_activity);
        imageDownloader = new ImageDownloader(this, "photopicker", 100);
        final ArrayList<Provider> providers = getIntent().hasExtra(EXTRA_PROVIDERS)
                ? (ArrayList<Provider>) getIntent().getSerializableExtra(EXTRA_PROVIDERS) : new ArrayList<Provider>();

        ViewPager pager = (ViewPager) findViewById(R.id.photopicker_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position < providers.size()) {
                    return ProviderFragment.newInstance(providers.get(position));
                }
                switch (position - providers.size()) {
                    case 0:
                        return new SearchFragment();
                    case 1:
                        return GalleryFragment.newGalleryInstance(false, null);
                    case 2:
                        return GalleryFragment.newVideosInstance(null);
                    default:
                        return GalleryFragment.newFacesInstance(null, null);
                }
            }

            @Override
            public int getCount() {
                return providers.size() + TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position < providers.size() ? providers.get(position).getTitle() : TAB_TITLES[position - providers.size()]);
            }
        });
        // The provider tabs come first; without a source (or for Gallery and Custom) the Gallery tab.
        Options.Source source = (Options.Source) getIntent().getSerializableExtra(EXTRA_SOURCE);
        pager.setCurrentItem(source == Options.Source.FACEBOOK || source == Options.Source.INSTAGRAM ? 0
                : providers.size() + (source == Options.Source.SEARCH ? 0 : 1));
        ((TabLayout) findViewById(R.id.photopicker_tabs)).setupWithViewPager(pager);
    }

    public ImageDownloader getImageDownloader() {
        return imageDownloader;
    }

    public ZoomController getZoomController() {
        return zoomController;
    }

    public PickerState getPickerState() {
        return pickerState;
    }

    public List<PhotoItem> getSelectedItems() {
        return pickerState.selectedItems;
    }

    /**
     * A tap picks the item: its file goes back to the caller (as the data and in "images") and the
     * picker closes.
     */
    public void onPhotoClicked(Bitmap image, PhotoItem item, View view) {
        pickerState.selectedItems.add(item);
        String path = item.isVideo() ? item.getVideoUri() : item.getImageUri();
        ArrayList<String> images = new ArrayList<String>();
        images.add(path);
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))).putStringArrayListExtra("images", images));
        finish();
    }
}
