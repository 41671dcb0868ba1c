/*
 * Two-level bitmap cache: an in-memory LRU cache sits in front of a bucketed disk directory. store
 * gives each bitmap a random key, puts it in memory at once and writes it to disk in the
 * background, returning the key before the write finishes. load serves a bitmap from memory when
 * it can; otherwise it decodes from disk on the given executor, puts the result back into memory
 * and delivers it through onPostExecute. Before a decode or save, ensureMemory trims the memory
 * cache when free memory is below the bitmap's estimated size.
 */
package com.ixneren.common.android.bitmapfile;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;

import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.Sizes;
import com.ixneren.common.callback.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

public class BitmapCache {

    protected MemoryBitmapCache memoryCache;
    protected DiskStorage diskStorage;

    public BitmapCache(double memoryFactor, String diskPath) {
        memoryCache = MemoryBitmapCache.create(memoryFactor);
        diskStorage = new DiskStorage(diskPath);
    }

    /**
     * Removal from memory reports evicted=false, so a PersistentBitmapCache listener does not
     * write the bitmap back to disk just before it is deleted.
     */
    public void evict(String key) {
        memoryCache.remove(key);
        diskStorage.remove(key);
    }

    public void clearMemory() {
        // LruCache.evictAll reports each entry as evicted, so in a PersistentBitmapCache every
        // bitmap is queued for a disk save.
        memoryCache.evictAll();
    }

    private static final String TAG = BitmapCache.class.getSimpleName();

    public interface SizeProvider {
        public int sizeOf(String key);
    }

    public void load(final String key, final Executor executor, final SizeProvider sizeProvider, final ResultCallback<Bitmap> callback) {
        Bitmap memory = getFromMemory(key);
        // A memory hit calls back synchronously on the caller's thread. A miss calls back later on
        // the UI thread, with null if loading failed.
        if (memory != null) {
            AppLog.debug(TAG, "Loaded from memory: " + key);
            callback.onResult(memory);
            return;
        }

        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap image = null;
                try {
                    // The size provider receives the disk path, not the key, and its value becomes
                    // the maxSize passed to loadMutableBitmap. Any exception, including one from
                    // the provider, yields a null result.
                    int size = sizeProvider.sizeOf(diskPathFor(key));
                    image = loadFromDisk(key, size);
                } catch (Exception e) {
                    AppLog.debug(TAG, "error loading bitmap from disk: " + key, e);
                }

                return image;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                deliver(result);
            }

            protected void deliver(Bitmap image) {
                callback.onResult(image);
            }
        };

        task.executeOnExecutor(executor);
    }

    public String store(final Bitmap b, final Executor executor) {
        String key = DiskStorage.randomKey();
        AppLog.assertNotNull(key);

        memoryCache.put(key, b);
        AppLog.debug(TAG, "Cached bitmap to memory: " + key + " cache size: " + Sizes.format(memoryCache.size()));

        saveToDisk(key, b, executor);

        return key;
    }

    protected void saveToDisk(final String key, final Bitmap b, final Executor executor) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String path = null;
                try {
                    // An existing file for the key is kept, not overwritten, and the task returns
                    // null in that case.
                    if (diskStorage.contains(key)) {
                        AppLog.debug(TAG, "storage already contains: " + key + ", skipping save.");
                    } else {
                        AppLog.debug(TAG, "Saving bitmap to storage: " + key);
                        ensureMemory(BitmapHelper.getByteCount(b));
                        diskStorage.save(key, b);
                        path = key;
                    }
                } catch (Throwable e) {
                    AppLog.debug(TAG, "error saving undo bitmap: ", e);
                }

                return path;
            }
        };

        task.executeOnExecutor(executor);
    }

    public boolean existsOnDisk(String key) {
        return new File(diskPathFor(key)).exists();
    }

    /**
     * Ensure we have the specified amount of memory available
     * @param requiredSize the required amount of memory (bytes)
     */
    public void ensureMemory(int requiredSize) {
        long freeMemory = AppEnvironment.getAvailableMemory();
        // Example: needing 8 MB with 5 MB free trims the cache to 8 MB below its current size.
        // With 10 MB free, nothing is evicted.
        if (freeMemory < requiredSize) {
            AppLog.debug(TAG, String.format("Ensuring available memory. needed %s, available: %s, evicting entries.", Sizes.format(requiredSize), Sizes.format(freeMemory)));
            memoryCache.trimToSize(requiredSize);
        }
    }

    private Bitmap getFromMemory(String key) {
        return memoryCache.get(key);
    }

    private Bitmap loadFromDisk(String key, int maxSize) throws IOException {
        AppLog.debug(TAG, "Loading from disk: " + key);
        String path = diskStorage.pathFor(key);
        Bitmap b;

        try {
            if (BitmapFile.exists(path)) {
                Point size = BitmapFile.readSize(path);
                // BitmapFile data is budgeted at 2 bytes per pixel and other images at 4. For
                // example, a 1000x800 image needs 1,600,000 or 3,200,000 bytes.
                ensureMemory(size.x * size.y * 2);
                b = BitmapFile.load(path);
            } else {
                Point s = BitmapHelper.getImageSize(path);
                int requiredMemory = s.x * s.y * 4;
                ensureMemory(requiredMemory);
                b = BitmapHelper.loadMutableBitmap(path, maxSize, 1);
            }

            memoryCache.put(key, b);
        } catch (OutOfMemoryError e) {
            AppLog.debug(TAG, "Oom: ", e);
            return null;
        }

        return b;
    }

    private String diskPathFor(String key) {
        return diskStorage.pathFor(key);
    }

}
