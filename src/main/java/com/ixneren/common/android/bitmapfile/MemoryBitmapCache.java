/*
 * Byte-bounded LRU cache of bitmaps built on the support LruCache. Each entry is weighed by its
 * byte count, so maxSize is in bytes. Removals and evictions are logged and passed to an optional
 * listener along with the evicted flag, which PersistentBitmapCache uses to swap evicted bitmaps
 * to disk.
 */
package com.ixneren.common.android.bitmapfile;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.Sizes;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MemoryBitmapCache {
    private static final String TAG = MemoryBitmapCache.class.getSimpleName();

    public static class LruBitmapCache extends LruCache<String, Bitmap> {
        private EvictionListener listener;

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return measureEntry(key, value);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            onEntryRemoved(evicted, key, oldValue, newValue);
        }

        public interface EvictionListener {
            public void onEvicted(boolean evicted, String key, Bitmap value);
        }

        public LruBitmapCache(int maxSize) {
            super(maxSize);
        }

        public void setListener(EvictionListener listener) {
            this.listener = listener;
        }


        protected int measureEntry(String key, Bitmap value) {
            return BitmapHelper.getByteCount(value);
        }


        /**
         * evicted is true when LruCache drops the entry to make room or through evictAll. It is
         * false for remove or for replacement by put.
         */
        protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            AppLog.debug(TAG,"Entry " + (evicted ? "evicted: " : "removed: ")  + key + " current memory consumption: " + Sizes.format(size()));
            if (listener != null) {
                listener.onEvicted(evicted, key, oldValue);
            }
        }
    }

    private LruBitmapCache lruCache;

    public MemoryBitmapCache(int maxSize) {
        lruCache = new LruBitmapCache(maxSize);
    }

    public void setEvictionListener(LruBitmapCache.EvictionListener listener) {
        lruCache.setListener(listener);
    }

    public static MemoryBitmapCache create(double memoryFactor) {
        // Example: 64 MB available with a factor of 0.25 gives a 16 MB cache, and the cast drops
        // any fractional byte.
        int maxSize = (int) (AppEnvironment.getAvailableMemory() * memoryFactor);
        AppLog.debug(TAG, "Create bitmap memory cache with size: " + Sizes.format(maxSize));
        return new MemoryBitmapCache(maxSize);
    }

    public void put(String key, Bitmap value) {
        // An existing entry for the key is kept and the new bitmap is ignored. The get call also
        // marks that entry as recently used.
        if (get(key) == null) {
            lruCache.put(key, value);
        }
    }

    public Bitmap get(String key) {
        return lruCache.get(key);
    }

    public void remove(String key) {
        lruCache.remove(key);
    }

    public int size() {
        return lruCache.size();
    }

    public void evictAll() {
        lruCache.evictAll();
    }

    public void clear() {
        AppLog.assertUiThread();
        // Iterates over a snapshot so removals don't change the map being walked. remove reports
        // evicted=false, so no eviction listener saves anything to disk.
        for (String key : lruCache.snapshot().keySet()) {
            lruCache.remove(key);
        }
    }

    public void trimToSize(int requiredSize) {
        int currentSize = lruCache.size();

        // Example: with 30 MB held and 8 MB needed, the cache is trimmed to 22 MB by dropping the
        // least recently used entries. If requiredSize exceeds the current size, newSize is
        // negative and trimToSize empties the cache.
        int newSize = currentSize - requiredSize;

        AppLog.debug(TAG, String.format("Current size: %s, needed: %s, newSizeInBytes: %s", Sizes.format(currentSize), Sizes.format(requiredSize), Sizes.format(newSize)));

        lruCache.trimToSize(newSize);
    }
}
