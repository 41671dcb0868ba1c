/*
 * Does housekeeping in the app's external files directory, either when the cleanup alarm starts
 * this service or when cleanUp is called directly. AlarmReceiver starts the service under a wake
 * lock, and onHandleIntent releases it after cleanUp returns. cleanUp stops early without external
 * storage or write permission. Otherwise it deletes document folders lacking a def file,
 * regenerates missing thumbnails, removes old zips and documents that fail to load, compresses
 * undo bitmap stores, purges stale temp and camera files, then drops unused content packs and runs
 * registered cleanup tasks. Each document pass lists ids anew, so later passes skip documents
 * already deleted.
 */
package com.ixneren.photosuite.editor;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ixneren.common.Files;
import com.ixneren.common.Stopwatch;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.DebugLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.bitmapfile.BitmapFile;
import com.ixneren.common.android.bitmapfile.DiskStorage;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.photosuite.editor.gallery.CleanupTasks;

import java.io.File;
import java.io.FilenameFilter;

public class CleanUpIntentService extends IntentService {
    private static final String TAG = CleanUpIntentService.class.getSimpleName();

    /**
     * The action is namespaced by package name; a package "a.b" gives "a.b.CLEANUP_ALARM".
     */
    public static String getCleanupAlarmAction(Context context) {
        return AppEnvironment.getPackageName(context) + ".CLEANUP_ALARM";
    }

    public static class AlarmReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            Intent service = new Intent(context, CleanUpIntentService.class);
            // startWakefulService keeps a wake lock held until completeWakefulIntent is called
            // with this intent in onHandleIntent.
            startWakefulService(context, service);
        }
    }

    public CleanUpIntentService() {
        super("CleanUpIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();

        // Runs on the IntentService worker thread, so the file work stays off the main thread.
        cleanUp(context);

        // The wake lock is released only when an intent was delivered; cleanUp runs either way.
        if (intent != null) {
            AlarmReceiver.completeWakefulIntent(intent);
        }
    }

    public static void cleanUp(Context context) {
        DebugLog debugLog = ErrorReporter.getInstance();

        if (!AppEnvironment.isExternalStorageAvailable(context)) {
            AppLog.warn(TAG, "Aborting cleanup, external storage not available.");
            return;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AppLog.log(TAG, "No storage permission, aborting cleanup.");
            return;
        }

        ErrorReporter.getInstance().log("Started clean up task");

        Stopwatch stopwatch = Stopwatch.start("clean up");

        // Marks the external files directory with a no-media file before documents are scanned.
        DocumentStorage.createNoMediaFile(context.getExternalFilesDir(null));

        //delete document dirs without a def file and generate missing thumbnails
        for (String documentId : DocumentStorage.listDocumentIds(context)) {
            if (!DocumentStorage.hasDocumentFile(context, documentId)) {
                String msg = "Deleting directory without a def file: " + documentId;
                AppLog.debug(TAG, msg);
                debugLog.log(msg);
                DocumentStorage.deleteDocument(context, documentId);
            } else {
                // Takes the in-memory cached bitmap when there is one, else loads the edited image
                // from disk; any failure is logged and reported, and the loop continues with the
                // next document.
                if (!DocumentStorage.hasThumbnail(context, documentId)) {

                    try {
                        Bitmap bitmap = DocumentStorage.getCachedBitmap(documentId);

                        if (bitmap == null) {
                            bitmap = BitmapFile.load(DocumentStorage.getEditedImagePath(context, documentId));
                        }

                        String msg = "Generating missing thumbnail: " + documentId;
                        AppLog.debug(TAG, msg);
                        debugLog.log(msg);
                        DocumentStorage.writeThumbnail(context, documentId, bitmap);
                    } catch (Throwable t) {
                            AppLog.log(TAG, "Error creating thumbnail", t);
                            debugLog.report(t);
                        }
                    }
                }
            }

        try {
            File dir = context.getExternalFilesDir(null);
            if (dir != null) {
                // The filter matches names ending in "zip", so "a.zip" matches and so does any
                // name merely ending in those letters.
                for (String zipFile : dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.endsWith("zip");
                    }
                })) {
                    File file = new File(dir, zipFile);
                    //delete only if it's old enough
                    if (System.currentTimeMillis() - file.lastModified() < 15 * 60 * 1000) {
                        AppLog.debug(TAG, "Not deleting left-over zip file, its too new: " + zipFile);
                    } else {
                        AppLog.debug(TAG, "Deleting left-over zip file: " + zipFile);
                        file.delete();
                    }
                }
            }
        } catch (Throwable t) {
            AppLog.log(TAG, "error deleting zip files: ", t);
        }

        //delete documents that can't be loaded

        for (String documentId : DocumentStorage.listDocumentIds(context)) {
            try {
                // A null result means the document cannot be loaded and its folder is deleted;
                // loaded documents only lose stale mix files. Exceptions are caught per document,
                // so one failure does not stop the pass.
                if (DocumentStorage.loadDocument(context, documentId) == null) {
                    AppLog.debug(TAG, "Deleting un-loadable document: " + documentId);
                    DocumentStorage.deleteDocument(context, documentId);
                } else {
                    DocumentStorage.deleteStaleMixFiles(context, documentId);
                }
            } catch (Throwable t) {
                AppLog.log(TAG, "Error in cleanup ", t);
            }
        }

        for (String documentId : DocumentStorage.listDocumentIds(context)) {
            String undoBitmapDir = DocumentStorage.getUndoBitmapsDir(context, documentId);
            try {
                // A failure for one document's undo storage is logged and the remaining documents
                // are still compressed.
                new DiskStorage(undoBitmapDir).compressAll();
            } catch (Throwable t) {
                AppLog.log(TAG, "failed compressing disk storage: " + undoBitmapDir, t);
            }
        }


        try {
            String pluginsTmpDir = Files.join(context.getExternalFilesDir(null).getAbsolutePath(), new String[]{"tmp"});

            // 3600 * 1000 = 3,600,000 ms; anything last modified before this cutoff counts as
            // stale for both purges.
            long oneHourAgo = System.currentTimeMillis() - 3600 * 1000;
            deleteStaleFiles(pluginsTmpDir, oneHourAgo);
            // Unlike the tmp purge, this looks only at the top level of the external files
            // directory and only at names starting with "camera_".
            deleteOldCameraFiles(context.getExternalFilesDir(null).getAbsolutePath(), oneHourAgo);
        } catch (Throwable t) {
            AppLog.log(TAG, "Error deleting unused plugin undo stack files: ", t);
        }

        ContentPacksManager.getInstance().getInstaller().removeUnused(context);

        for (Runnable cleanUpTask : CleanupTasks.getTasks()) {
            cleanUpTask.run();
        }

        stopwatch.stop();
        AppLog.log(TAG, stopwatch.toString());
    }

    /**
     * Deletes regular files older than cutoff anywhere under dirName. Each subdirectory is emptied
     * first and then deleted, and File.delete removes a directory only when it is empty, so
     * folders still holding newer files stay. dirName itself is never deleted. A missing directory
     * gives a null listing and returns at once.
     */
    private static void deleteStaleFiles(String dirName, long cutoff) {
            File dir = new File(dirName);
            File[] files = dir.listFiles();

            if (files == null) {
                return;
            }

            for (File f : files) {
                if (!f.isDirectory()) {
                    if (f.lastModified() < cutoff) {
                        AppLog.log(TAG, "Deleting stale file: " + f.getAbsolutePath());
                        f.delete();
                    }
                }

                if (f.isDirectory()) {
                    deleteStaleFiles(f.getAbsolutePath(), cutoff);
                    f.delete();
                }
            }
        }

    /**
     * Not recursive: it deletes only regular files directly in dirName whose name starts with
     * "camera_" and that were modified before cutoff.
     */
    private static void deleteOldCameraFiles(String dirName, long cutoff) {
            File dir = new File(dirName);
            File[] files = dir.listFiles();

            if (files == null) {
                return;
            }

            for (File f : files) {
                if (!f.isDirectory()) {
                    if (f.lastModified() < cutoff && f.getName().startsWith("camera_")) {
                        AppLog.log(TAG, "Deleting old camera file: " + f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
        }
}
