/*
 * Fills the picker grid with device images and videos from the media store and with items from
 * registered section sources. On the faces tab it keeps only the photos that pass a face check. A
 * factory method stores the tab, the video flag and the source keys in the arguments, and onCreate
 * reads them back. onViewCreated starts a LoadMediaTask unless items are already present or a load
 * is still running. The task queries the media store on a worker thread and hands PhotoItems over
 * in batches through publishProgress, so this class changes the parent's item list only from
 * UI-thread callbacks.
 */
package com.ixneren.photopicker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.image.MediaInfo.MediaType;
import com.ixneren.facedetection.FaceDb;
import com.ixneren.facedetection.FaceDetectionService;
import com.ixneren.facedetection.FaceDetectionService.DetectionMode;
import com.ixneren.facedetection.FaceRectsDetectorProvider;
import com.ixneren.facedetection.FaceScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * shows grid of local images, with selection support
 */
public class GalleryFragment extends PhotoGridFragment {
    private static final String TAG = GalleryFragment.class.getSimpleName();
    /**
     * Keys for the fragment arguments; the factory methods write them and onCreate reads them
     * back.
     */
    private static final String EXTRA_VIDEOS = "EV";
    private static final String GALLERY_TAB_TYPE = "GTT";
    private static final String IMAGE_FILES = "IF";

    /**
     * Starts as the gallery tab; onCreate replaces it from the arguments, and falls back to the
     * gallery tab when the stored value is missing or unknown.
     */
    private Tab tab = Tab.GALLERY_TAB;
    private boolean includeVideos = false;
    /**
     * Kept across view recreation, so a new view can see that a load is still in flight and reuse
     * its results instead of starting a second one.
     */
    private LoadMediaTask loadTask;

    /**
     * When non-null it replaces the parent's empty view in getEmptyView.
     */
    private View customEmptyView = null;

    // keys of section sources whose images are added to the gallery when loading.
    private String[] imageFiles = null;

    /**
     * Supplies extra media for one grid section; its key becomes the section name of every item it
     * contributes.
     */
    public static interface SectionSource {
        String getKey();
        List<MediaInfo> getImages();
    }

    /**
     * Static lookup from source key to SectionSource, shared by every gallery fragment in the
     * process.
     */
    public static class SectionSourceRegistry {
        private static final Map<String, SectionSource> SOURCES = new HashMap<String, SectionSource>();

        /**
         * Returns null for a key with no registered source, and the loader skips such keys.
         */
        static SectionSource getSource(String key) {
            return SOURCES.get(key);
        }
    }

    /**
     * Leaves the tab type unset, so onCreate resolves it to the gallery tab. With includeVideos
     * true, the loader merges videos with images. imageFiles may be null, and then no section
     * sources are consulted.
     */
    public static GalleryFragment newGalleryInstance(boolean includeVideos, String[] imageFiles) {
        GalleryFragment galleryFragment = new GalleryFragment();
        Bundle bundle = new Bundle(2);
        bundle.putStringArray(IMAGE_FILES, imageFiles);
        bundle.putBoolean(EXTRA_VIDEOS, includeVideos);
        galleryFragment.setArguments(bundle);
        return galleryFragment;
    }

    /**
     * Builds a faces-tab fragment: videos are excluded and only images that the face check accepts
     * are shown.
     */
    public static GalleryFragment newFacesInstance(String faceDBPath, String[] imageFiles) {
        GalleryFragment galleryFragment = new GalleryFragment();
        Bundle bundle = new Bundle(4);
        bundle.putString(GALLERY_TAB_TYPE, Tab.FACES_TAB.value);
        bundle.putString("fdp", faceDBPath);
        bundle.putStringArray(IMAGE_FILES, imageFiles);
        bundle.putBoolean(EXTRA_VIDEOS, false);
        galleryFragment.setArguments(bundle);
        return galleryFragment;
    }

    /**
     * Builds a videos-tab fragment. The tab type alone sends the loader down the video-only
     * queries, so the video flag stored here is not read on that path.
     */
    public static GalleryFragment newVideosInstance(String[] imageFiles) {
        GalleryFragment galleryFragment = new GalleryFragment();
        Bundle bundle = new Bundle(4);
        bundle.putString(GALLERY_TAB_TYPE, Tab.VIDEOS_TAB.value);
        bundle.putStringArray(IMAGE_FILES, imageFiles);
        bundle.putBoolean(EXTRA_VIDEOS, true);
        galleryFragment.setArguments(bundle);
        return galleryFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here, so the fragment has to be built through one of the
        // factory methods.
        tab = Tab.fromValue(getArguments().getString(GALLERY_TAB_TYPE));
        if(tab == null) {
            tab = Tab.GALLERY_TAB;
        }

        includeVideos = getArguments().getBoolean(EXTRA_VIDEOS);
        imageFiles = getArguments().getStringArray(IMAGE_FILES);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photopicker_fragment_gallery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reuse case: items are already loaded, or a running load will keep appending, so the new
        // grid is only pointed at the current list. Otherwise a fresh load starts.
        // THREAD_POOL_EXECUTOR runs it in parallel with other AsyncTasks rather than queueing it
        // behind them on the default serial executor.
        if (hasItems() || (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            refreshImages();
        } else {
            loadTask = new LoadMediaTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageFiles);
        }
    }

    @Override
    public View getEmptyView(View fullScreenLayout) {
        return customEmptyView != null ? customEmptyView : super.getEmptyView(fullScreenLayout);
    }

    /*
     * load gallery thumbnails from the media store in background thread
     */
    private class LoadMediaTask extends AsyncTask<String, List<PhotoItem>, Void> {

        /**
         * Runs on the UI thread before loading. It empties the list and shows the emptied grid
         * with the spinner, so a reload never shows stale items.
         */
        @Override
        protected void onPreExecute() {
            clearItems();
            refreshImages();
            showProgress();
        }

        @Override
        protected Void doInBackground(String... imageFiles) {
            Thread.currentThread().setName("GalleryLoadTask");

            Context context = getContext();
            // Without a context or host activity the queries can't run, so the state is reported
            // and the task ends with no items.
            if (context == null || !hasActivity()) {
                ErrorReporter.getInstance().reportException(new IllegalStateException("No context or activity, aborting!"));
                return null;
            }

            // Without read permission nothing is loaded and the grid stays empty; onPostExecute
            // still hides the spinner.
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            FaceDetectionService faceDetector = null;

            // The finally block releases the face detector however loading ends, including when a
            // runtime exception escapes.
            try {
                // Only the faces tab creates a detector. On other tabs it stays null and readItem
                // skips the face check.
                if (tab == Tab.FACES_TAB) {
                    faceDetector = FaceRectsDetectorProvider.getDetector(getActivity());
                }

                // The first pass covers only the Camera bucket, newest first.
                if (tab == Tab.VIDEOS_TAB) {
                    loadCameraVideos();
                } else if (includeVideos) {
                    loadCameraMedia(faceDetector);
                } else {
                    loadCameraImages(faceDetector);
                }

                // Section-source items go between the camera items and the other buckets, and each
                // source found for its key is published as one batch.
                if (imageFiles != null) {
                    for (String photosPath : imageFiles) {
                        SectionSource source = SectionSourceRegistry.getSource(photosPath);
                        if (source != null) {
                            List<MediaInfo> mediaInfoList = source.getImages();
                            publishSectionItems(source.getKey(), mediaInfoList);
                        }
                    }
                }

                // The last pass covers every bucket other than Camera, grouped by bucket name.
                if (tab == Tab.VIDEOS_TAB) {
                    loadNonCameraVideos();
                } else if (includeVideos) {
                    loadNonCameraMedia(faceDetector);
                } else {
                    loadNonCameraImages(faceDetector);
                }

                try {
                    // Saves the face database that readItem loaded on first use. A save failure is
                    // only logged, so the items already published stay.
                    if (tab == Tab.FACES_TAB) {
                        if (FaceDb.getInstance().isLoaded()) {
                            FaceDb.getInstance().save();
                        } else {
                            // code should not reach here, but good to have this warning if there is something
                            // in the flow I missed.
                            AppLog.assertFail("faceDb should be loaded at this point.");
                        }

                    }
                } catch (IOException ioe) {
                    AppLog.error(TAG, "error saving faceDb", ioe);
                }
            } finally {
                if (faceDetector != null) {
                    faceDetector.release();
                }
            }
            return null;
        }


        /**
         * Merges camera videos and images into one newest-first stream. Both cursors are closed in
         * finally, even if the query for the second one or the merge throws.
         */
        private void loadCameraMedia(FaceDetectionService faceDetector) {
            Cursor videoCursor = null;
            Cursor imageCursor = null;
            try {
                videoCursor = queryCameraVideos();
                imageCursor = queryCameraImages();

                mergeCursors(videoCursor, imageCursor, faceDetector);

            } finally {
                if (videoCursor != null) {
                    videoCursor.close();
                }
                if (imageCursor != null) {
                    imageCursor.close();
                }
            }
        }

        /**
         * Same as loadCameraMedia, but for all non-camera buckets, where the merge also keeps the
         * bucket-name order.
         */
        private void loadNonCameraMedia(FaceDetectionService faceDetector) {
            Cursor videoCursor = null;
            Cursor imageCursor = null;
            try {
                videoCursor = queryNonCameraVideos();
                imageCursor = queryNonCameraImages();

                mergeCursors(videoCursor, imageCursor, faceDetector);

            } finally {
                if (videoCursor != null) {
                    videoCursor.close();
                }
                if (imageCursor != null) {
                    imageCursor.close();
                }
            }
        }

        /**
         * Images only; the face filter applies when a detector is passed.
         */
        private void loadCameraImages(FaceDetectionService faceDetector) {
            Cursor imageCursor = null;
            try {
                imageCursor = queryCameraImages();
                publishCursor(imageCursor, faceDetector, MediaType.IMAGE);
            } finally {
                if (imageCursor != null) {
                    imageCursor.close();
                }
            }

        }

        private void loadNonCameraImages(FaceDetectionService faceDetector) {
            Cursor imageCursor = null;
            try {
                imageCursor = queryNonCameraImages();
                publishCursor(imageCursor, faceDetector, MediaType.IMAGE);
            } finally {
                if (imageCursor != null)
                    imageCursor.close();
            }
        }

        /**
         * Videos skip the face check, so no detector is passed.
         */
        private void loadCameraVideos() {
            Cursor videoCursor = null;

            try {
                videoCursor = queryCameraVideos();
                publishCursor(videoCursor, null, MediaType.VIDEO);
            } finally {
                if (videoCursor != null) {
                    videoCursor.close();
                }
            }
        }

        private void loadNonCameraVideos() {
            Cursor videoCursor = null;

            try {
                videoCursor = queryNonCameraVideos();
                publishCursor(videoCursor, null, MediaType.VIDEO);
            } finally {
                if (videoCursor != null) {
                    videoCursor.close();
                }
            }
        }

        /**
         * Returns null when the fragment is detached, and every caller then publishes nothing for
         * this query.
         */
        private Cursor queryCameraImages() {
            if (!hasActivity()) {
                return null;
            }

            final String[] imageColumns = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.DATE_TAKEN,
            };
            // Exact match on the bucket named Camera, newest first.
            final String imageSQL = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";
            final String imageOrderBy = MediaStore.Images.Media.DATE_TAKEN + " desc";
            final String[] imageSelectionArgs = new String[]{"Camera"};
            return getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imageColumns, imageSQL, imageSelectionArgs, imageOrderBy);
        }

        private Cursor queryCameraVideos() {
            if (!hasActivity()) {
                return null;
            }

            final String[] videoColumns = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN,
            };
            final String videoSQL = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?";
            final String videoOrderBy = MediaStore.Video.Media.DATE_TAKEN + " desc";
            final String[] videoSelectionArgs = new String[]{"Camera"};

            return getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns,
                    videoSQL, videoSelectionArgs, videoOrderBy);

        }

        private Cursor queryNonCameraImages() {
            if (!hasActivity()) {
                return null;
            }

            final String[] imageColumns = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.DATE_TAKEN,
            };
            // Keeps all buckets except Camera. The ORDER BY sorts bucket names ascending and,
            // within each bucket, newest first, because desc applies only to the date column.
            // mergeCursors relies on this order.
            final String imageSQL = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " NOT like ?";
            final String imageOrderBy = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "," + MediaStore.Images.Media.DATE_TAKEN + " desc";
            final String[] imageSelectionArgs = new String[]{"Camera"};

            return getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imageColumns, imageSQL, imageSelectionArgs, imageOrderBy);
        }

        private Cursor queryNonCameraVideos() {
            if (!hasActivity()) {
                return null;
            }

            final String[] videoColumns = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN,
            };
            // Same selection and ordering as queryNonCameraImages, applied to videos.
            final String videoSQL = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " NOT like ?";
            final String videoOrderBy = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "," + MediaStore.Video.Media.DATE_TAKEN + " desc";
            final String[] videoSelectionArgs = new String[]{"Camera"};

            return getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns,
                    videoSQL, videoSelectionArgs, videoOrderBy);

        }

        /**
         * Two-way merge of two cursors that are already sorted. Each side holds one pending item,
         * refilled from its cursor when empty, and the item that sorts first is appended. If
         * either cursor is null, nothing is published, even when the other one has rows.
         */
        private void mergeCursors(Cursor videoCursor, Cursor imageCursor, FaceDetectionService faceDetector) {
            if (videoCursor == null || imageCursor == null) {
                return;
            }

            try {
                List<PhotoItem> newPhotoItems = new ArrayList<PhotoItem>(50);

                videoCursor.moveToFirst();
                imageCursor.moveToFirst();

                PhotoItem nextVideoItem = null;
                PhotoItem nextImageItem = null;

                // Loops while either cursor has rows left; a side whose cursor is exhausted keeps
                // a null pending item.
                while (!videoCursor.isAfterLast() || !imageCursor.isAfterLast()) {
                    // check for user cancellation
                    if (isCancelled() || getActivity() == null) {
                        // prematurely ending, still pushing what we have in the buffer
                        publishProgress(newPhotoItems);
                        return;
                    }

                    // readItem returns null for filtered rows, so the cursor advances until it
                    // finds a usable row or reaches the end.
                    if (nextImageItem == null && !imageCursor.isAfterLast()) {
                        nextImageItem = readItem(faceDetector, imageCursor, MediaType.IMAGE);
                        while (nextImageItem == null) {
                            // item is not suitable, it is filtered out
                            if (imageCursor.isAfterLast()) {
                                break;
                            }
                            imageCursor.moveToNext();
                            if (!imageCursor.isAfterLast()) {
                                nextImageItem = readItem(faceDetector, imageCursor, MediaType.IMAGE);
                            }
                        }
                    }

                    if (nextVideoItem == null && !videoCursor.isAfterLast()) {
                        nextVideoItem = readItem(faceDetector, videoCursor, MediaType.VIDEO);
                        while (nextVideoItem == null) {
                            // item is not suitable, it is filtered out
                            if (videoCursor.isAfterLast()) {
                                break;
                            }
                            videoCursor.moveToNext();
                            if (!videoCursor.isAfterLast()) {
                                nextVideoItem = readItem(faceDetector, videoCursor, MediaType.VIDEO);
                            }
                        }

                    }

                    // nothing is taken when neither cursor produced an item
                    if (nextImageItem != null || nextVideoItem != null) {
                        // With only one pending item, that one is taken. With both in the same
                        // section, the later date wins, which keeps newest first: an image dated
                        // 1000 and a video dated 2000 give 1000 < 2000, so the video is taken.
                        // Across sections the smaller name goes first: image in Screenshots versus
                        // video in Downloads compares positive, so the video is taken.
                        boolean takeVideo = true;
                        if (nextImageItem != null && nextVideoItem == null) {
                            takeVideo = false;
                        } else if (nextImageItem == null || nextVideoItem == null) {
                            takeVideo = true;
                        } else {
                            if (nextImageItem.getSectionName().equals(nextVideoItem.getSectionName())) {
                                takeVideo = nextImageItem.getDateTaken() < nextVideoItem.getDateTaken();
                            } else {
                                takeVideo = nextImageItem.getSectionName().compareTo(nextVideoItem.getSectionName()) >= 0;
                            }
                        }

                        // Only the cursor whose item was taken moves on; the other keeps its
                        // pending item for the next comparison.
                        if (takeVideo) {
                            newPhotoItems.add(nextVideoItem);
                            videoCursor.moveToNext();
                            nextVideoItem = null;
                        } else {
                            newPhotoItems.add(nextImageItem);
                            imageCursor.moveToNext();
                            nextImageItem = null;
                        }
                    }

                    // update every N images
                    if (newPhotoItems.size() % 50 == 0) {
                        // publish intermediate results
                        publishProgress(newPhotoItems);
                        // A fresh list is needed because publishProgress delivers the published
                        // list to the UI thread later, and reusing it would change a batch after
                        // it was sent.
                        newPhotoItems = new ArrayList<>(50);
                    }

                }

                // Flushes the last partial batch, which may be empty.
                publishProgress(newPhotoItems);

            } catch (final IllegalArgumentException illegalArgumentException) {
                ErrorReporter.getInstance().reportException(illegalArgumentException);
            }

        }

        /**
         * Walks one cursor from its first row, converts each row through readItem and publishes in
         * batches of 50. A null cursor, which comes from a detached fragment, publishes nothing.
         */
        private void publishCursor(Cursor imageCursor, FaceDetectionService faceDetector, MediaType mediaType) {
            if (imageCursor == null) {
                return;
            }
            try {

                List<PhotoItem> newPhotoItems = new ArrayList<PhotoItem>(50);

                imageCursor.moveToFirst();
                while (!imageCursor.isAfterLast()) {
                    // check for user cancellation
                    if (isCancelled() || getActivity() == null) {
                        // prematurely ending, still pushing what we have in the buffer
                        publishProgress(newPhotoItems);
                        return;
                    }

                    PhotoItem photoItem = readItem(faceDetector, imageCursor, mediaType);
                    if (photoItem != null) {
                        newPhotoItems.add(photoItem);
                    }
                    // The cursor advances whether or not the row was kept. A skipped row leaves
                    // the batch size unchanged, so while the batch is empty the size check below
                    // passes and an empty list is published.
                    imageCursor.moveToNext();

                    // update every N images
                    if (newPhotoItems.size() % 50 == 0) {
                        // publish intermediate results
                        publishProgress(newPhotoItems);
                        newPhotoItems = new ArrayList<>(50);
                    }
                }

                publishProgress(newPhotoItems);

            } catch (final IllegalArgumentException illegalArgumentException) {
                ErrorReporter.getInstance().reportException(illegalArgumentException);
            }
        }

        /**
         * will return NULL if item should be filtered out
         */
        private PhotoItem readItem(FaceDetectionService faceDetector, Cursor cursor, MediaType mediaType) {
            // Looks up the column indexes on every call, using the column names for the given
            // media type.
            final boolean isVideo = mediaType == MediaType.VIDEO;
            final int idColumn;
            final int dataColumn;
            final int orientationColumn;
            final int bucketDisplayNameColumn;
            final int dateTakenColumn;

            if (isVideo) {
                idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                bucketDisplayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                dateTakenColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
                // videos have no orientation column
                orientationColumn = -1;
            } else {
                idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                orientationColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
                bucketDisplayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                dateTakenColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            }

            long photoId = cursor.getLong(idColumn);
            String photoUri = cursor.getString(dataColumn);
            String bucketName = cursor.getString(bucketDisplayNameColumn);
            // Only images read an orientation; videos get 0, so the -1 index is never used.
            int orientation = isVideo ? 0 : cursor.getInt(orientationColumn);
            long dateTaken = cursor.getLong(dateTakenColumn);

            // Starts true, so outside the faces tab, and for videos, every row that has a path is
            // kept.
            boolean isFaceImage = true;

            // Rows with no file path are dropped.
            if (photoUri != null) {
                if (tab == Tab.FACES_TAB && !isVideo) {
                    // A missing or non-operational detector is logged through the assertion and
                    // then drops the row, so every camera and non-camera image on the faces tab is
                    // dropped.
                    AppLog.assertTrue(faceDetector != null &&
                            faceDetector.isOperational(DetectionMode.FACE_RECTS_ONLY), "expecting operational face detection");

                    if (faceDetector == null ||
                            !faceDetector.isOperational(DetectionMode.FACE_RECTS_ONLY)) {
                        AppLog.warn(TAG, "Face detector not operational");
                        return null;
                    }

                    FaceDb faceDb = FaceDb.getInstance();
                    // Loads or rebuilds the face database on the first image that needs it; this
                    // runs on the worker thread.
                    if (!faceDb.isLoaded()) {
                        AppLog.debug(TAG, "Loading FaceDB to memory");
                        faceDb.loadOrRebuild(getContext());
                    }

                    // A stored answer in the database avoids a scan. Null means the image is not
                    // yet known, so FaceScanner.scanImage is asked instead.
                    Boolean faceCheck = faceDb.lookup(photoUri);
                    if (faceCheck == null) {
                        faceCheck = FaceScanner.scanImage(getActivity(), photoId, photoUri, orientation, faceDb, faceDetector);
                    }

                    isFaceImage = faceCheck;
                }

                if (isFaceImage) {
                    // The origin follows the tab; the grid uses it to pick the loading path and
                    // whether to show the zoom button.
                    ItemOrigin itemOrigin = tab == Tab.VIDEOS_TAB ? ItemOrigin.VIDEOS :
                            tab == Tab.FACES_TAB ? ItemOrigin.FACES : ItemOrigin.GALLERY;
                    PhotoItem photoItem = new PhotoItem(itemOrigin, bucketName, photoId, photoUri, mediaType, dateTaken);
                    photoItem.setOrientation(orientation);
                    return photoItem;
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(List<PhotoItem>... progress) {
            hideProgress();
            List<PhotoItem> newPhotoItems = progress[0];
            addItems(newPhotoItems);
            refreshImages();
        }

        @Override
        protected void onPostExecute(Void v) {
            // Also runs after the early returns in doInBackground, so the spinner is hidden in
            // those cases too.
            hideProgress();
        }

        /**
         * Converts a source's MediaInfo entries to PhotoItems under the source key and publishes
         * them all as one batch, with no face filter and no splitting.
         */
        private void publishSectionItems(String photosPath, List<MediaInfo> mediaInfoList) {
            List<PhotoItem> photoItems = new ArrayList<PhotoItem>(mediaInfoList.size());
            for (MediaInfo imageInfo : mediaInfoList) {
                ItemOrigin itemOrigin = tab == Tab.VIDEOS_TAB ? ItemOrigin.VIDEOS :
                        tab == Tab.FACES_TAB ? ItemOrigin.FACES : ItemOrigin.GALLERY;

                String fullUri = imageInfo.getFullMediaUri();
                String thumbnailUri = imageInfo.getThumbnailUri();

                photoItems.add(new PhotoItem(itemOrigin, photosPath, fullUri, thumbnailUri));
            }

            publishProgress(photoItems);

        }


    }

    /**
     * Tab kinds; value is the string stored in the arguments, and fromValue maps it back.
     */
    private static enum Tab {
        FACES_TAB("FACES"),
        VIDEOS_TAB("VIDEOS"),
        GALLERY_TAB("GALLERY");


        private String value;

        private static Map<String, Tab> BY_VALUE;

        static {
            // The constants are created before this static block runs, so values() is complete
            // here.
            Tab[] values = Tab.values();
            BY_VALUE = new HashMap<String, Tab>(values.length);
            for (Tab item : values) {
                BY_VALUE.put(item.value, item);
            }
        }

        Tab(String value) {
            this.value = value;
        }

        /**
         * Returns null for a null or unknown value, which onCreate turns into the gallery tab.
         */
        public static Tab fromValue(String value) {
            return BY_VALUE.get(value);
        }
    }
}
