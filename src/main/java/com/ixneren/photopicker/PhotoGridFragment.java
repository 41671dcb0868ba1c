/*
 * Hosts a sectioned image grid for the picker and acts as its adapter and click listener, drawing
 * from one list of PhotoItems. Subclasses fill the list through clearItems, addItems and addItem,
 * then call refreshImages to hand it to the grid. The grid calls back for section headers and cell
 * views and looks cells up in this list by position. Selection, image loading and zoom are
 * delegated to the host, which must be a PhotoPickerActivity.
 */
package com.ixneren.photopicker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ImageViewRegistry;
import com.ixneren.common.android.SectionedImageGridView;
import com.ixneren.common.android.image.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Because getGridItemView indexes items by the grid's positions, the grid has to be handed this
 * list again through refreshImages after each change.
 */
public class PhotoGridFragment extends Fragment implements SectionedImageGridView.ViewAdapter, SectionedImageGridView.OnImageClickListener {
    private static final String TAG = PhotoGridFragment.class.getSimpleName();

    private SectionedImageGridView gridView;
    private View emptyView;
    /**
     * Padding in pixels applied to all four sides of each newly created grid cell.
     */
    private int gridSpacing;

    private List<PhotoItem> items = new ArrayList<PhotoItem>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Finds the grid here, so refreshImages only works after this method has run; subclasses
        // call super first for that reason.
        gridView = (SectionedImageGridView) view.findViewById(R.id.photopicker_available_images);
        gridView.setViewAdapter(this);
        gridView.setOnImageClickListener(this);

        int gridItemSize = (int) getResources().getDimension(R.dimen.photopicker_grid_item_size);
        gridView.setPreferredImageSize(gridItemSize);

        gridSpacing = getResources().getDimensionPixelOffset(R.dimen.photopicker_selected_bar_spacing);

        // Plain placeholder returned as the empty view unless a subclass supplies its own.
        emptyView = new View(getActivity(), null);

    }

    @Override
    public void onImageClick(SectionedImageGridView.Item item, View view) {
        /* user clicked one of the images */
        PhotoItem photoItem = (PhotoItem) item;
        // The click counts only once the cell shows a BitmapDrawable, because that bitmap is
        // passed to the host; clicks on cells still loading are ignored. Afterwards the grid is
        // refreshed so the selection marks are redrawn.
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        // simple verification that the grid already applied source drawable
        if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap clickedImage = (((BitmapDrawable) imageView.getDrawable()).getBitmap());
            getPickerActivity().onPhotoClicked(clickedImage, photoItem, view);
            refreshImages();
        }
    }

    @Override
    public void showSectionPicker(SectionedImageGridView.Item item) {
        final List<String> sectionNames = gridView.getSectionNames();
        // The picker opens only with two or more sections, matching the header arrow. If the
        // item's section is not in the list, indexOf gives -1 and no row is checked.
        if (sectionNames.size() > 1) {
            final String[] items = new String[sectionNames.size()];
            sectionNames.toArray(items);
            int selectedIndex = sectionNames.indexOf(item.getSectionName());

            new AlertDialog.Builder(getActivity())
                    .setNegativeButton(android.R.string.cancel, null)
                    .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String selectedSection = items[which];
                            gridView.scrollToSection(selectedSection);
                            AnalyticsProvider.getAnalytics().logEvent("photopicker_sectionSelected", new String[]{selectedSection});
                            dialog.dismiss();
                        }
                    }).show();
        }
    }


    @Override
    public View getEmptyView(View fullScreenLayout) {
        return emptyView;
    }

    @Override
    public View getSectionHeaderView(int sectionIndex, View layoutView) {
        // Reuses the recycled header view when the grid passes one, and inflates a new one
        // otherwise.
        View sectionView = layoutView;
        if (sectionView == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            sectionView = inflater.inflate(R.layout.photopicker_item_section_header, null);
        }

        PhotoItem item = (PhotoItem) gridView.getSectionItem(sectionIndex);
        TextView nameView = (TextView) sectionView.findViewById(R.id.name);
        nameView.setText(item.getSectionName());

        View spinnerArrow = sectionView.findViewById(R.id.spinner_arrow);
        spinnerArrow.setVisibility(gridView.getNumberOfSections() >= 2 ? View.VISIBLE : View.GONE);

        return sectionView;
    }

    @Override
    public View getGridItemView(final int position, View layoutView, View gridItemContainer) {
        // Cells are recycled: only a new cell is inflated and padded, while the selection mark,
        // rotation, zoom button and video badge below are set again on every bind.
        if (layoutView == null) {
            // the container padding is applied only when the item view is first created
            gridItemContainer.setPadding(gridSpacing, gridSpacing, gridSpacing, gridSpacing);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            layoutView = inflater.inflate(R.layout.photopicker_item_grid_image, null);
        }

        final GridImageView image = (GridImageView) layoutView.findViewById(R.id.image);
        ImageViewRegistry.getInstance().register(image);

        View isSelectedView = layoutView.findViewById(R.id.is_selected);

        // once user clicks a selected image, view is recycled, so we should make it
        // visible or hide it according to the current state
        final PhotoItem item = items.get(position);
        image.setRotateAngle(item.getOrientation());
        // Selection is read from the host on every bind, so the mark follows changes made
        // elsewhere.
        boolean checked = getSelectedItems().contains(item);
        isSelectedView.setVisibility(checked ? View.VISIBLE : View.GONE);

        View zoomIn = layoutView.findViewById(R.id.zoom_in_button);
        // Zoom is offered only for gallery, videos and faces items. The listener captures this
        // bind's item and position.
        if (item.getOrigin() == ItemOrigin.GALLERY || item.getOrigin() == ItemOrigin.VIDEOS || item.getOrigin() == ItemOrigin.FACES) {
            zoomIn.setVisibility(View.VISIBLE);
            zoomIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    getPickerActivity().getZoomController().zoomIn(item, image, position);
                }
            });
        } else {
            zoomIn.setVisibility(View.GONE);
        }

        View videoIndicator = layoutView.findViewById(R.id.video_indicator);
        videoIndicator.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);

        String localImagePath = item.getLocalImagePath();
        ImageDownloader imageDownloader = getImageLoader();

        // Media-store origins prefer a local path, and otherwise load a video thumbnail or the
        // image URI. Other origins load only from a local file, and no load starts when there is
        // none.
        switch (item.getOrigin()) {
            case GALLERY:
            case FACES:
            case VIDEOS:
                if (localImagePath == null) {
                    if (item.isVideo()) {
                        imageDownloader.loadVideoThumbnail(item.getVideoUri(), image);
                    } else {
                        imageDownloader.loadImage(item.getImageUri(), image);
                    }
                } else {
                    imageDownloader.loadImage(localImagePath, image);
                }
                break;
            default:
                if (localImagePath != null) {
                    imageDownloader.loadFile(localImagePath, image, 1, false, null);
                }
                break;
        }

        return layoutView;
    }

    void clearItems() {
        items.clear();
    }

    protected List<PhotoItem> getItems() {
        return items;
    }

    protected boolean hasItems() {
        return !items.isEmpty();
    }


    void addItems(List<PhotoItem> newPhotoItems) {
        items.addAll(newPhotoItems);
    }

    void addItem(PhotoItem newPhotoItem) {
        items.add(newPhotoItem);
    }

    void refreshImages() {
        gridView.setImages(items);
    }

    void onPrepareItems() {
    }

    void onReleaseItems() {
    }

    void showProgress() {
        setProgressVisible(true);
    }

    void hideProgress() {
        setProgressVisible(false);
    }

    /**
     * Does nothing once the fragment has no view, so late calls from a background task after the
     * view is destroyed are ignored.
     */
    private void setProgressVisible(boolean visible) {
        if (getView() != null) {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            if (progressBar != null) {
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            } else {
                AppLog.debug(TAG, "No progress bar to show");
            }
        }
    }

    /**
     * The cast requires the host to be a PhotoPickerActivity; the getters below call through it,
     * so they need an attached host.
     */
    PhotoPickerActivity getPickerActivity() {
        return (PhotoPickerActivity) getActivity();
    }

    List<PhotoItem> getSelectedItems() {
        return getPickerActivity().getSelectedItems();
    }

    ImageDownloader getImageLoader() {
        return getPickerActivity().getImageDownloader();
    }

    PhotoPickerActivity.PickerState getPickerState() {
        return getPickerActivity().getPickerState();
    }

    boolean hasActivity() {
        return (getActivity() != null);
    }
}
