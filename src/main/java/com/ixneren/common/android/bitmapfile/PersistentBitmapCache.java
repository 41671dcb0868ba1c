/*
 * Memory-first variant of BitmapCache. storeBitmap keeps a new bitmap only in memory, and the
 * eviction listener writes a bitmap to disk on the given executor only when the LRU cache evicts
 * it. The disk thus acts as swap space that load can read back from.
 */
package com.ixneren.common.android.bitmapfile;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixneren.common.android.AppLog;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class PersistentBitmapCache extends BitmapCache {
    private static final String TAG2 = PersistentBitmapCache.class.getSimpleName();

    public PersistentBitmapCache(double memoryPercent, String diskPath, final Executor executor) {
        super(memoryPercent, diskPath);
        this.memoryCache.setEvictionListener(new MemoryBitmapCache.LruBitmapCache.EvictionListener() {
            @Override
            public void onEvicted(boolean evicted, String key, Bitmap value) {
                // Explicit removals pass evicted=false, so those bitmaps are not saved.
                if (evicted) {
                    AppLog.debug(TAG2, "Bitmap evicted: " + key + " storing it to disk swap.");
                    saveToDisk(key, value, executor);
                }
            }
        });
    }

    public String storeBitmap(Bitmap b) {
        String key = DiskStorage.randomKey();
        memoryCache.put(key, b);
        AppLog.debug(TAG2, "Stored bitmap in memory: " + key);
        return key;
    }

    public void clearAll(final ExecutorService executor) {
        AppLog.assertUiThread();
        // Memory is cleared on the UI thread by removal, which triggers no disk saves. The disk
        // buckets are then deleted in the background.
        memoryCache.clear();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                diskStorage.clearAll();
                return null;
            }
        }.executeOnExecutor(executor);
    }

}
