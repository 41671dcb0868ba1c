/*
 * Stores bitmaps as files under a root directory split into five numbered bucket subdirectories,
 * choosing the bucket from the key's hash. The constructor creates the buckets, save writes
 * through BitmapFile, and compressAll rewrites each BitmapFile-format file in place as PNG.
 * clearAll deletes the bucket directories themselves, and save recreates the parent directory, so
 * later saves still work.
 */
package com.ixneren.common.android.bitmapfile;

import android.graphics.Bitmap;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.Files;
import com.ixneren.common.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiskStorage {
    private static final String TAG = DiskStorage.class.getSimpleName();

    private final String rootDir;
    private final int bucketCount = 5;

    public DiskStorage(String rootDir) {
        this.rootDir = rootDir;

        // create buckets
        for (int i = 0; i < bucketCount; i++) {
            String dirname = Files.join(rootDir, String.valueOf(i));
            Files.createDirectory(dirname, true);
        }
    }

    public static String randomKey() {
        return Strings.random(Strings.CharacterSet.ALPHANUMERIC, 6);
    }


    public void save(String key, Bitmap bitmap) throws IOException {
        String path = pathFor(key);
        // mkdirs covers a bucket that clearAll removed after construction.
        new File(path).getParentFile().mkdirs();
        BitmapFile.save(path, bitmap);
    }

    private void writePng(File to, Bitmap b) throws IOException {
        to.getParentFile().mkdirs();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(to);
            // For PNG, the quality argument of 100 is ignored because the format is lossless.
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is rethrown wrapped in an IOException. The stream is closed in
            // finally even if compress fails.
            throw new IOException(e);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    public void compressAll() throws IOException {
        for (int i = 0; i < bucketCount; i++) {
            String bucket = Files.join(rootDir, String.valueOf(i));
            File[] files = new File(bucket).listFiles();
            if (files != null) {
                for (File f : files) {
                    String path = f.getAbsolutePath();
                    // Files that BitmapFile.exists rejects are left untouched, and a failure on
                    // one file does not stop the loop.
                    if (BitmapFile.exists(path)) {
                        AppLog.debug(TAG, "PNG Compressing: " + path);
                        try {
                            Bitmap b = BitmapFile.load(path);
                            writePng(f, b);
                        } catch (Throwable e) {
                            // skip this file, go to the next one
                            AppLog.error(TAG, "Got Error, skipping: ", e);
                        }
                    }
                }
            } else {
                // A missing or unreadable bucket is skipped, so later buckets are still visited.
                continue;
            }
        }
    }

    public void remove(String key) {
        Files.delete(pathFor(key));
    }

    public String pathFor(String key) {
        // Example: a key whose hashCode is -17 gives abs 17, and 17 % 5 = 2, so the file lives in
        // rootDir/2/key.
        int bucket = Math.abs(key.hashCode()) % bucketCount;
        String bucketPath = Files.join(rootDir, String.valueOf(bucket));
        return Files.join(bucketPath, key);
    }

    public void clearAll() {
        for (int i = 0; i < bucketCount; i++) {
            String dirname = Files.join(rootDir, String.valueOf(i));
            Files.deleteDirectory(dirname);
        }
    }

    public boolean contains(String key) {
        // Checks only that the file is present, not whether it holds a readable bitmap.
        return Files.exists(pathFor(key));
    }

}
