/*
 * Loads a bitmap from a file path on a background thread and holds the result for the editor.
 * load() records the requested path, clears the current bitmap and starts a LoadThread. The thread
 * decodes a raw bitmap file (a path ending in "rbf") through BitmapFile, and any other image
 * through BitmapHelper with a computed sample size. The decoded bitmap is stored only if the
 * loader's path is still the same string the thread started with, so a later load() call
 * supersedes an earlier one. The caller learns the outcome through LoadCallback, which is invoked
 * on the worker thread.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.ixneren.common.Stopwatch;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.bitmapfile.BitmapFile;
import com.ixneren.common.math.MathUtils;

import java.io.IOException;

public class BitmapLoader {
    private static final String TAG = BitmapLoader.class.getSimpleName();

    private String path;
    private Bitmap bitmap;
    private Matrix matrix = new Matrix();
    private Paint filterPaint = new Paint();
    private Paint overlayPaint = new Paint();
    private Paint xferPaint = new Paint();
    private boolean loading = false;

    private Context context;

    public BitmapLoader(Context context) {
        this.context = context;
        filterPaint.setFilterBitmap(true);
        overlayPaint.setFilterBitmap(true);
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public boolean hasBitmap() {
        return (null != bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Requires a loaded bitmap; while bitmap is null, as it is right after load(), this throws
     * NullPointerException, and so does getHeight.
     */
    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public void setBitmap(Bitmap b) {
        this.bitmap = b;
    }

    /**
     * Returns at once. The bitmap stays null until the worker thread stores it, so callers should
     * wait for onLoaded before reading it.
     */
    public void load(final String p, final LoadCallback callback) {
        this.path = p;
        this.bitmap = null;
        this.loading = true;

        new LoadThread(callback).start();
    }

    class LoadThread extends Thread {
        private LoadCallback listener;
        // Captured on the calling thread when the thread object is built in load().
        private final String loadPath = path;

        public LoadThread(LoadCallback listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                loading = true;
                String globalPath = loadPath;
                if (globalPath.endsWith("rbf")) {
                    try {
                        Stopwatch t = Stopwatch.start("load raw");
                        Bitmap rb = BitmapFile.load(globalPath);
                        // This is a reference comparison: the result is kept only while path is
                        // the very String this thread started with. After a newer load() the
                        // result is dropped, though the listener is still told of success.
                        if (globalPath == path) {
                            bitmap = rb;
                        }
                        t.stop();
                        AppLog.debug(TAG, t.toString());
                        notifyListener(null);
                    } catch (OutOfMemoryError e) {
                        notifyListener(e);
                    } catch (IOException e) {
                        notifyListener(e);
                    } catch (Throwable t) {
                        ErrorReporter.getInstance().report(t);
                        notifyListener(t);
                    }
                } else {
                    // A non-raw path is decoded as a mutable bitmap, downsampled by the factor
                    // from calculateSampleSize. A null result is reported to the listener as an
                    // IOException.
                    Bitmap b = BitmapHelper.loadMutableBitmap(globalPath, getSampleSize(globalPath), 2);
                    if (b != null) {
                        if (globalPath == path) {
                            bitmap = b;
                        }
                        notifyListener(null);
                    } else {
                        notifyListener(new IOException("Can't load bitmap"));
                    }
                }
            } finally {
                loading = false;
            }
        }

        /**
         * Runs on the worker thread, so a listener must move to the UI thread itself before
         * touching views. A null error means success, and a null listener drops the result
         * silently.
         */
        private void notifyListener(Throwable e) {
            if (null != listener) {
                if (null == e) {
                    listener.onLoaded();
                } else {
                    listener.onError(e);
                }
            }
        }
    }

    public interface LoadCallback {
        public void onLoaded();
        public void onError(Throwable t);
    }


    /**
     * Raw bitmap files are never downsampled. Otherwise the factor starts as the ceiling of the
     * larger side divided by the scaled 2048 limit, is rounded down to a power of two, and is then
     * doubled until both sides fit within 2048. Example with a max scale of 1.0 and a 5000x3000
     * image: ceil(2.44)=3, highestOneBit gives 2, and 5000/2=2500 is still over 2048, so the
     * result is 4 (1250x750). A failed file-type check is logged, and the normal calculation still
     * runs.
     */
    public static int calculateSampleSize(Context context, String filePath) {
        int sampleSize = 1;
        try {
            if (BitmapFile.exists(filePath)) {
                return sampleSize;
            }
        } catch (IOException e) {
            AppLog.error(TAG, "Could not determine file type: " + filePath, e);
        }


        int maxWH_px =
                (int)(AppEnvironment.getMaxBitmapScale()* 2048.0f);
        Point imageSize = BitmapHelper.getImageSize(filePath);
        int sx = MathUtils.ceil(MathUtils.max((float)imageSize.x  / (float) maxWH_px,
                        (float)imageSize.y / (float) maxWH_px));
        int dx = Math.max(1, sx);
        sampleSize = Integer.highestOneBit(dx);

        while (imageSize.x / sampleSize > 2048.0f ||
                imageSize.y / sampleSize >  2048.0f) {
            sampleSize *= 2;
        }

        return sampleSize;
    }

    public int getSampleSize(String globalPath) {
        return calculateSampleSize(context, globalPath);
    }
}
