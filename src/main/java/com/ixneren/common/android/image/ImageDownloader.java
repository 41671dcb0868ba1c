package com.ixneren.common.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.DiskCache;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.math.MathUtils;
import com.ixneren.common.IoUtils;
import com.ixneren.common.LruCache;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads images from the given URL, loads resources and media thumbnails, all with caching and asynchronous loading.
 */
public class ImageDownloader {

    /**
     * Source keys carry one of these prefixes; a key starting with "http" is downloaded, and a key
     * with no prefix is read as a media store ID.
     */
    private static final String LOG_TAG = "ImageDownloader";

    private static final String URI_PREFIX_VIDEO = "_V_";
    private static final String URI_PREFIX_FILE = "_F_";
    private static final String URI_PREFIX_RESOURCE = "_R_";

    /**
     * Stays null if the disk cache cannot be created, so every use checks for null first.
     */
    private DiskCache diskCache;
    private LruCache<String, Bitmap> memoryCache;
    /**
     * Part of every view tag, so bumping it makes tags set before clearCache() stop matching.
     */
    private int generation = 0;
    private ThreadPoolExecutor executor;
    private Context context;

    /**
     * Construct an image downloader with the give cache directory and memory cache size.
     * @param context the context.
     * @param cacheDirName relative name of the disk cache folder
     * @param memoryCacheMaxEntries the number of entries in the memory cache.
     */
    @SuppressWarnings("unchecked")
    public ImageDownloader(Context context, String cacheDirName, int memoryCacheMaxEntries) {
        // The application context is kept so this long-lived object holds no reference to an
        // Activity.
        this.context = context.getApplicationContext();
        try {
            diskCache = new DiskCache(this.context, cacheDirName);
        } catch (IOException e) {
            // Not fatal: downloads then decode straight from the network stream and nothing is
            // kept on disk.
            AppLog.warn(LOG_TAG , "Can't init disk cache: " + e.getLocalizedMessage());
        }
        memoryCache = new LruCache<String, Bitmap>(memoryCacheMaxEntries);
        // Five fixed threads and an unbounded queue, so submissions are never rejected. The
        // keep-alive has no effect because the core and maximum sizes are equal.
        executor = new ThreadPoolExecutor(5, 5, Long.MAX_VALUE, TimeUnit.SECONDS, new LinkedBlockingQueue());
    }

    /**
     * Empties the memory cache.
     */
    public void clearCache() {
        // Tags already on views no longer match cacheKey(), so the next display() of the same URI
        // reloads instead of short-circuiting.
        generation++;
        memoryCache.clear();
    }

    /**
     * Load the image from the media store (gallery),
     * @param mediaId the image media ID (See {@link MediaStore.Images.Media#EXTERNAL_CONTENT_URI})
     * @param imageView the image view that will present the downloaded image
     */
    public void loadMediaId(long mediaId, ImageView imageView) {
        // Passed as a bare decimal string, which decodeSource() treats as a media ID.
        loadImageNoCallback(String.valueOf(mediaId), imageView);
    }

    /**
     * Load a video thumbnail from video file.
     * @param videoUri the full path of the video file.
     * @param imageView the image view that will present the downloaded image
     */
    public void loadVideoThumbnail(String videoUri, ImageView imageView) {
        loadImageNoCallback(URI_PREFIX_VIDEO + videoUri, imageView);
    }

    /**
     * Load the image from a full file path.
     * @param imageUri the full path image file.
     * @param imageView the image view that will present the downloaded image
     */
    public void loadImage(String imageUri, ImageView imageView) {
        loadFile(imageUri, imageView, 1, true, null);
    }

    /**
     * Load the image from a full file path.
     * @param imageUri the full path image file.
     * @param imageView the image view that will present the downloaded image
     * @param sampleScale the scale for sampling the image. 0.5 for half size.
     * @param downsample when loading a large image that does not fit a view, sample it down
     * @param loadCallback a callback for load status
     */
    public void loadFile(String imageUri, ImageView imageView, float sampleScale, boolean downsample, LoadCallback loadCallback) {
        display(URI_PREFIX_FILE + imageUri, imageView, sampleScale, downsample, loadCallback);
    }

    /**
     * Load an image from a project's drawable resource 
     * @param imageResourceId the resource ID (int)
     * @param imageView the image view that will present the downloaded image
     * @param sampleScale the scale for sampling the image. 0.5 for half size.
     */
    public void loadResource(int imageResourceId, ImageView imageView, float sampleScale) {
        loadResourceWithCallback(imageResourceId, imageView, sampleScale, null);
    }

    /**
     * Load an image from the projects' drawable resource, reporting it's status.
     * @param imageResourceId the resource ID (int)
     * @param imageView the image view that will present the downloaded image
     * @param sampleScale the scale for sampling the image. 0.5 for half size.
     * @param loadCallback a callback for load status
     */
    public void loadResourceWithCallback(int imageResourceId, ImageView imageView, float sampleScale, LoadCallback loadCallback) {
        loadImageScaledWithCallback(URI_PREFIX_RESOURCE + imageResourceId, imageView, sampleScale, loadCallback);
    }


    /**
     * Load an image from the given source.
     * @param uri an http URL, a prefixed source or the media ID to load.
     * @param imageView the image view that will present the downloaded image
     */
    public void loadImageNoCallback(String uri, ImageView imageView) {
        loadImageScaledWithCallback(uri, imageView, 1, null);
    }

    /**
     * Load the image from the give URI.
     * @param uri an http URL, a prefixed source or the media ID to load.
     * @param imageView the image view that will present the downloaded image
     * @param loadCallback a callback for the load status
     */
    public void loadImageWithCallback(String uri, ImageView imageView, LoadCallback loadCallback) {
        loadImageScaledWithCallback(uri, imageView, 1, loadCallback);
    }

    /**
     * Load the image from the give URI, sampled by the given scale.
     * @param uri an http URL, a prefixed source or the media ID to load.
     * @param imageView the image view that will present the downloaded image
     * @param sampleScale the scale for sampling the image. 0.5 for half size.
     * @param loadCallback a callback for the load status
     */
    public void loadImageScaledWithCallback(String uri, ImageView imageView, float sampleScale, LoadCallback loadCallback) {
        display(uri, imageView, sampleScale, true, loadCallback);
    }

    /**
     * @param uri an http URL, a prefixed source or the media ID to load.
     * @param imageView the image view that will present the downloaded image
     * @param sampleScale the scale for sampling the image. 0.5 for half size.
     * @param downsample when loading a large image that does not fit a view, sample it down
     * @param loadCallback a callback for the load status
     */
    public void display(String uri, ImageView imageView,  float sampleScale, boolean downsample, LoadCallback loadCallback) {
        // The view's tag must be null or a String set by this class, because it is cast below.
        AppLog.assertTrue(uri != null);

        // The tag holds cacheKey() of the bitmap the view already shows. If it matches, the
        // callback fires at once and nothing is reloaded.
        String imageViewCacheKey = (String)imageView.getTag();
        if (null != imageViewCacheKey) {
            if (imageViewCacheKey.equals(cacheKey(uri))) {
                //same exact bitmap that is in the cache already:
                if (loadCallback != null) {
                    loadCallback.onLoaded();
                }
                return;
            }
        }

        BitmapLoadTask bitmapLoadTask = getLoadTask(imageView);
        if (bitmapLoadTask != null) {
            if (bitmapLoadTask.source != null) {
                //get the image URI as key -- is it the same one...
                String bitmapUri = bitmapLoadTask.source;
                // The same URI is already loading. This call's loadCallback is never invoked; only
                // the running task's callback fires.
                if (uri.equals(bitmapUri)) {
                    //same image but still loading...
                    return;
                }
                AppLog.debug(LOG_TAG, "Cancelling async task for: " + uri);
                //different image - cancel the previous asynctask and move on.
                bitmapLoadTask.cancel(true);
                imageView.setTag(null);
                cancelLoad(imageView);
            }
        }

        Bitmap newBitmap = null;
        //check mem cache:
        newBitmap = memoryCache.get(uri);
        if (null == newBitmap) {
            // In this class only http downloads are written to the disk cache, so other sources
            // always go to a new task.
            if (diskCache != null && diskCache.contains(uri)) {
                try {
                    newBitmap = BitmapFactory.decodeFile(diskCache.getPath(uri));
                    if (null != newBitmap) {
                        AppLog.debug(LOG_TAG, uri + " was found in disk cache");
                        memoryCache.put(uri, newBitmap);
                    } else {
                        diskCache.remove(uri);
                    }
                } catch (OutOfMemoryError e) {
                    AppLog.error(LOG_TAG, "OOM");
                    imageView.setImageResource(com.ixneren.common.android.gallery.R.drawable.gallery_missing_thumbnail);
                    imageView.setTag(null);
                    if (loadCallback != null) {
                        loadCallback.onError(LoadCallback.ErrorType.MEMORY_ERROR);
                    }
                    return;
                }
            }
            if (null == newBitmap) {
                //start downloading:
                BitmapLoadTask task = new BitmapLoadTask(imageView, uri, sampleScale, downsample, loadCallback);
                imageView.setImageBitmap(null);
                imageView.setTag(null);
                DownloadingDrawable downloadingDrawable = new DownloadingDrawable(task);
                imageView.setImageDrawable(downloadingDrawable);
                task.executeOnExecutor(executor);
                AppLog.debug(LOG_TAG, "Initiated downloading for: " + uri);
                return;
            }
        } else {
            AppLog.debug(LOG_TAG, uri + " was found in memory cache");
        }

        if (newBitmap != null) {
            imageView.setImageBitmap(newBitmap);
            if (loadCallback != null) {
                loadCallback.onLoaded();
            }
            // The tag is set only after the bitmap is in place, so it always describes what the
            // view shows.
            imageView.setTag(cacheKey(uri));
        }


    }

    /**
     * For example, "_F_/sdcard/a.jpg" at generation 2 gives "_F_/sdcard/a.jpg,2".
     */
    private String cacheKey(String uri) {
        return uri + "," + generation;
    }

    /**
     * Returns null when there is no view, no placeholder, or the task was cleared or collected.
     */
    private static BitmapLoadTask getLoadTask(ImageView imageView) {
       if (null != imageView) {
           Drawable drawable = imageView.getDrawable();
           if (drawable instanceof DownloadingDrawable) {
               DownloadingDrawable downloadingDrawable = (DownloadingDrawable) drawable;
               return downloadingDrawable.getTask();
           }
       }
       return null;
    }


    private static void cancelLoad(ImageView imageView) {
        if (null != imageView) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadingDrawable) {
                DownloadingDrawable downloadingDrawable = (DownloadingDrawable) drawable;
                downloadingDrawable.clearTask();
            }
        }
    }

      /**
       * Placeholder shown while loading. It holds its task weakly so the drawable does not keep a
       * finished task alive.
       */
      static class DownloadingDrawable extends ColorDrawable {
          private final WeakReference<BitmapLoadTask> taskRef;

          public DownloadingDrawable(BitmapLoadTask task) {
              super(0x10000000);
              taskRef = new WeakReference<BitmapLoadTask>(task);
          }

          public BitmapLoadTask getTask() {
              return taskRef.get();
          }

          public void clearTask() {
              taskRef.clear();
          }
      }

      private class BitmapLoadTask extends AsyncTask<Void, Void, LoadResult> {

          /**
           * Held weakly so a queued load does not keep a discarded view in memory.
           */
          private final WeakReference<ImageView> imageViewRef;
          /**
           * 0 means unknown. It is filled from the view's width when a file is decoded.
           */
          private int targetSize = 0;
          private String source;
          private float sampleScale = 1;
          private boolean downsample = true;
          private LoadCallback loadCallback;

          public BitmapLoadTask(ImageView imageView, String source, float sampleScale, boolean downsample, LoadCallback loadCallback) {
              this.imageViewRef = new WeakReference<ImageView>(imageView);
              this.source = source;
              this.sampleScale = sampleScale;
              this.downsample = downsample;
              this.loadCallback = loadCallback;
          }

          @Override
          protected LoadResult doInBackground(Void... params) {
              AppLog.assertTrue(source != null);
              if (source == null) {
                  return new LoadResult(LoadCallback.ErrorType.UNKNOWN_ERROR);
              }
              Bitmap result = null;
              try {
                  result = decodeSource(source);
                  if (result == null) {
                      return new LoadResult(LoadCallback.ErrorType.NETWORK_ERROR);
                  }
              } catch (OutOfMemoryError e) {
                  AppLog.debug(LOG_TAG, "error: ", e);
                  ErrorReporter.getInstance().report(e);
                  return new LoadResult(LoadCallback.ErrorType.MEMORY_ERROR);
              }

              return new LoadResult(result);
          }


          @Override
          protected void onPostExecute(LoadResult loadResult) {
              // The result is cached even when the view is gone or has moved on to another URI, so
              // a later display() finds it in memory.
              if (loadResult.bitmap != null) {
                  memoryCache.put(source, loadResult.bitmap);
              }

              ImageView imageView = imageViewRef.get();
              if (null != imageView) {
                  BitmapLoadTask bitmapLoadTask = getLoadTask(imageView);

                  // Only the task still attached to the view may change it; superseded tasks only
                  // fill the cache.
                  if (this == bitmapLoadTask) {
                      if (loadResult.bitmap == null) {
                          imageView.setImageResource(com.ixneren.common.android.gallery.R.drawable.gallery_missing_thumbnail);
                          imageView.setTag(null);
                          if (loadCallback != null) {
                              loadCallback.onError(loadResult.error);
                          }
                      } else {
                          imageView.setImageBitmap(loadResult.bitmap);
                          imageView.setTag(ImageDownloader.this.cacheKey(source));
                          if (loadCallback != null) {
                              loadCallback.onLoaded();
                          }
                          View parent = (View) imageView.getParent();
                          if (parent != null) {
                              parent.invalidate();
                          }
                      }
                      cancelLoad(imageView);
                  }
              }
          }
          
          @Override
          protected void onCancelled(LoadResult loadResult) {
              if (loadResult != null && loadResult.bitmap != null) {
                  memoryCache.put(source, loadResult.bitmap);
              }
          }

          /**
           * Checked in this order. The "http" test ignores case, so it covers https. Any other key
           * must parse as a long, or Long.parseLong throws NumberFormatException, which
           * doInBackground does not catch.
           */
          private Bitmap decodeSource(String source) {
              Bitmap result = null;
              if (source.toLowerCase(Locale.US).startsWith("http")) {
                  result = downloadBitmap(source);
              } else if (source.startsWith(URI_PREFIX_VIDEO)) {
            	  result = ThumbnailUtils.createVideoThumbnail(source.substring(URI_PREFIX_VIDEO.length()), MediaStore.Images.Thumbnails.MINI_KIND);
              } else if (source.startsWith(URI_PREFIX_FILE)) {
                  result = decodeFile(source.substring(URI_PREFIX_FILE.length()));
              } else if (source.startsWith(URI_PREFIX_RESOURCE)) {
                  result = decodeResource(source.substring(URI_PREFIX_RESOURCE.length()));
              } else {
                  result = getMediaThumbnail(Long.parseLong(source));
              }
              return result;
          }

          private Bitmap decodeResource(String resourceIdString) {
              BitmapFactory.Options options =  null;
              if (sampleScale < 1) {
                  options = new BitmapFactory.Options();
                  // For example, a sampleScale of 0.25 gives an inSampleSize of 4. A scale of 1 or
                  // more decodes at full size.
                  options.inSampleSize = MathUtils.toInt(1/sampleScale);
              }
              return BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(resourceIdString), options);
          }

          private Bitmap decodeFile(String imagePath) {
              Bitmap newBitmap;
              if (targetSize == 0) {
                  targetSize = getViewWidth();
              }
              // A width of 0 (view not laid out or already collected) skips sampling and decodes
              // at full size.
              if (targetSize != 0) {
                  int scale = 1;
                  Point dimensions = BitmapHelper.getImageSize(imagePath);
                  if (dimensions.x > 0 && dimensions.y > 0 && downsample ) {
                      // The image's shorter side is compared to the view width. For example,
                      // 4000x3000 in a 500 px view gives a ratio of 6, so scale is 6, or 12 when
                      // sampleScale is 0.5. Math.max keeps scale at 1 or more, so images are never
                      // decoded larger than they are.
                      float ratio = (float)Math.min(dimensions.x, dimensions.y)/targetSize;
                      scale = Math.max(1, MathUtils.toInt(ratio/sampleScale));
                  }
                  newBitmap = BitmapHelper.loadBitmapSampled(imagePath, scale, 1);
              } else {
                  newBitmap = BitmapFactory.decodeFile(imagePath);
              }
              return newBitmap;
          }

          private int getViewWidth() {
              ImageView imageView = imageViewRef.get();
              if (imageView != null) {
                  return imageView.getWidth();
              }
              return 0;
          }

          private Bitmap getMediaThumbnail(long contentResolverImageId) {
              Bitmap thumbnail = null;
              try {
                  // MICRO_KIND thumbnail. Any exception is reported, and null is returned.
                  thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                          context.getContentResolver(), contentResolverImageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
              } catch (Exception e) {
                  ErrorReporter.getInstance().report(e);
              }
              return thumbnail;
          }

          private Bitmap downloadBitmap(String uri) {
              URL url = null;
              Bitmap result = null;
              BufferedInputStream inputStream = null;
              HttpURLConnection connection = null;
                try {
                    url = new URL(uri);
                    connection = (HttpURLConnection) url.openConnection();
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    // The stream is written to disk under the URL and then decoded from that file,
                    // so a later display() finds it through diskCache.contains().
                    if (diskCache != null) {
                        diskCache.put(inputStream, uri);
                        result = BitmapFactory.decodeFile(diskCache.getPath(uri));
                    } else {
                        result = BitmapFactory.decodeStream(inputStream);
                    }
                } catch (FileNotFoundException e) {
                    ErrorReporter.getInstance().report(e);
                    // The entry is removed on every failure so a partial file does not become a
                    // cache hit.
                    if (diskCache != null) {
                        diskCache.remove(uri);
                    }
                } catch (OutOfMemoryError e) {
                    if (diskCache != null) {
                        diskCache.remove(uri);
                    }
                    throw e;
                } catch (Throwable t) {
                    if (diskCache != null) {
                        diskCache.remove(uri);
                    }
                    AppLog.error(LOG_TAG, "Error while retrieving bitmap from " + uri + ". Ecxception: " + t.toString());
                  } finally {
                      IoUtils.closeQuietly(inputStream);
                      if (connection != null) {
                        connection.disconnect();
                      }
                }
              return result;
          }

      }

      /**
       * Exactly one of bitmap or error is set, depending on the constructor used.
       */
      private static class LoadResult {
          public LoadResult(Bitmap bitmap) {
              this.bitmap = bitmap;
          }
          
          public LoadResult(LoadCallback.ErrorType error) {
              this.error = error;
          }

          Bitmap bitmap;
          LoadCallback.ErrorType error;
      }

      /**
       * Callback for image view background images.
       */
      public interface LoadCallback {
          enum ErrorType {
              NETWORK_ERROR, MEMORY_ERROR, UNKNOWN_ERROR
          }

          void onLoaded();
          void onError(ErrorType errorType);
      }

}
