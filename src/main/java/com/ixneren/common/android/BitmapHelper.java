/*
 * Static helpers that read image dimensions, decode bitmaps from files and resources, and reshape
 * bitmaps by scaling, copying and cropping to a circle. Paths ending in "rbf" go to BitmapFile for
 * both sizing and loading; everything else goes through BitmapFactory. File decoding retries after
 * a failed or out-of-memory decode, reopening the stream each time and raising the sample size.
 * Failures are reported through AppLog and the ErrorReporter instance. No state is shared between
 * calls apart from the constant fields.
 */
package com.ixneren.common.android;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;

import com.ixneren.common.android.bitmapfile.BitmapFile;
import com.ixneren.common.math.MathUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapHelper {

	public static final int ACCENT_COLOR = Color.rgb(255, 142, 0);
	public static final int DEBUG_HIGHLIGHT_COLOR = Color.argb(80, 0, 255, 0);
	/**
	 * Sentinel (-1, -1) that getImageSize returns instead of null whenever the size cannot be
	 * read.
	 */
	public static final Point INVALID_SIZE = new Point(-1, -1);

	/**
	 * The suffix test has no dot, so any path whose last three characters are "rbf" goes to
	 * BitmapFile.readSize. A null result or IOException there, or any Throwable from the
	 * bounds-only decode, yields INVALID_SIZE.
	 */
	public static Point getImageSize(String pathname) {
		DebugLog debugLog = ErrorReporter.getInstance();
		if (pathname.endsWith("rbf")) {
			try {
                Point dimensions = BitmapFile.readSize(pathname);
                if (dimensions == null) {
                    debugLog.log("ixneren.BitmapHelper: RawBitmapFile.getBitmapDimensions returned null for: " + pathname);
                    return INVALID_SIZE;
                }
                return dimensions;
			} catch (IOException e) {
				debugLog.log("ixneren.BitmapHelper: Exception getting image size for rbf file: " + pathname);
				debugLog.report(e);
				return INVALID_SIZE;
			}
		} else {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds set, only the header is read: decodeFile returns no
				// bitmap and the dimensions land in outWidth and outHeight.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pathname, options);
				return new Point(options.outWidth, options.outHeight);
			} catch (Throwable e) {
				debugLog.log("ixneren.BitmapHelper: Exception getting image size for: " + pathname);
				debugLog.report(e);
				return INVALID_SIZE;
			}
		}
	}
	
	/**
	 * Returns an estimate of the byte count of a bitmap (depending on the Android version)
	 * @return getAllocationByteCount() on API 19+, getByteCount() on API 12+, getRowBytes()*getHeight() otherwise. Will return 0 if the bitmap is null
	 */
	public static int getByteCount(Bitmap bitmap) {
		if (bitmap == null) {
			return 0;
		}
		
		if (Build.VERSION.SDK_INT >= 19) {
			return bitmap.getAllocationByteCount();
			
		} else if (Build.VERSION.SDK_INT >= 12) {
			return bitmap.getByteCount();
		} else {
			// Worked: a 100x50 ARGB_8888 bitmap has 400 row bytes, giving 400 * 50 = 20000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	}

    @SuppressWarnings("deprecation")
    public static Bitmap loadResourceBitmap(final Resources res, final int id) {
        return loadResourceBitmapWithConfig(res, id, Bitmap.Config.ARGB_8888);
    }

	/**
	 * Returns the resource at its stored pixel size in the requested config. The resource must
	 * decode, since the result is dereferenced at once.
	 */
	public static Bitmap loadResourceBitmapWithConfig(final Resources res, final int id, final Bitmap.Config config) {
		// decode without density scaling
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		options.inScaled = false;
		final Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);

		// DENSITY_NONE keeps later canvas draws from rescaling the bitmap for screen density,
		// matching the unscaled decode above.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
        return bitmap;
	}
	
	/**
	 * A maxFallbacks of 1 means a single decode at the given sample, with no preferred config.
	 */
	public static Bitmap loadBitmap(final String path, int sample) {
		return loadBitmapWithFallback(new File(path), sample, 1, null);
	}
	
	public static Bitmap loadBitmapSampled(final String path, int sample, int maxFallbacks) {
		return loadBitmapWithFallback(new File(path), sample, maxFallbacks, null);
	}
	
	/**
	 * Loads a bitmap from the given file, retrying up to maxFallbacks times and
	 * increasing the sample size after the second failed attempt.
	 * 
	 * @return the bitmap, or null if it could not be loaded
	 */

    @SuppressWarnings("deprecation")
    public static Bitmap loadBitmapWithFallback(File file, int sample, int maxFallbacks,
			Bitmap.Config preferredConfig) {
		String path = file.getAbsolutePath();
		
        // Holds the most recent OutOfMemoryError so that its top stack frames can be logged if
        // every attempt fails.
        OutOfMemoryError oom = null;

		// "rbf" files are loaded in one try by BitmapFile.load, with no retry or sampling.
		if (!path.endsWith("rbf")) {
			try {
				InputStream is = new BufferedInputStream(new FileInputStream(file));
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inSampleSize = sample;
				if (preferredConfig != null) {
					options.inPreferredConfig = preferredConfig;
				}
				int attemptNum = 0;
				// With maxFallbacks of zero or less the loop never runs, so the stream is closed
				// and the method falls through to the failure log and returns null.
				while (attemptNum < maxFallbacks) {
					try {
						// A null result is treated like an out-of-memory error: the loop goes on
						// to the next attempt.
						Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
						if (bitmap != null) {
							is.close();
							return bitmap;
						}
					} catch (OutOfMemoryError e) {
						oom = e;
						AppLog.warn("ixneren.BitmapHelper", "Out of memory, trying to recover");
						ErrorReporter.getInstance().log("Out of memory, trying to recover");
					}
					// The failed decode has consumed the stream, so a fresh one is opened for the
					// next attempt. System.gc() gives memory held by the failed decode a chance to
					// be reclaimed first.
					is.close();
					is = new BufferedInputStream(new FileInputStream(file));
					System.gc();
					// Worked: with sample 2 and maxFallbacks 5, attempts one to three decode at 2,
					// the fourth at 3 and the fifth at 4.
					if (attemptNum > 1) { // only down-sample after the first two attempts
						options.inSampleSize += 1;
					}
					attemptNum++;
				}
				is.close();

			} catch (final IOException e) {
				logLoadError(path, e);
			}
		} else {
			try {
				return BitmapFile.load(path);
			} catch (final IOException e) {
				logLoadError(path, e);
			}
		}
		// Logged on both the BitmapFactory and rbf paths whenever no bitmap was returned.
		String errStr = "Image load failed for " + path + " Sample:" + sample + "/" + maxFallbacks + " File size:" + new File(path).length();
		
      AppLog.warn("ixneren.BitmapHelper", errStr);
      ErrorReporter.getInstance().log(errStr);
      // Compacts up to four frames of the last out-of-memory error into "Class:method(line)"
      // entries joined by "/".
      if (oom != null) {
        StringBuilder sb = new StringBuilder();
        int traceLength = 4;
        for (int i = 0; i < traceLength && i < oom.getStackTrace().length; i++) {
          if (i > 0) {
            sb.append("/");
          }
          StackTraceElement ste = oom.getStackTrace()[i];
          sb.append(ste.getClassName());
          sb.append(":");
          sb.append(ste.getMethodName());
          sb.append("(");
          sb.append(ste.getLineNumber());
          sb.append(")");
        }
        String traceStr = sb.toString();
        ErrorReporter.getInstance().log("OOM trace:" + traceStr);
      }
      return null;
    }

	/**
	 * The ErrorReporter log gets the message plus the exception text, while AppLog gets the full
	 * exception.
	 */
	private static void logLoadError(String path, IOException e) {
		String msg = "IO err loading image " + path;
		ErrorReporter.getInstance().log(msg + " " + e.getMessage());
		AppLog.error("ixneren.BitmapHelper", msg, e);
	}
	
	/**
	 * Load a mutable bitmap (cannot use file-mapped bitmap files) 
	 */
	public static Bitmap loadMutableBitmap(String path, int maxSampleSize, int numberOfTries) {
		return loadMutableBitmapFile(new File(path), maxSampleSize, numberOfTries);
	}
	
	@SuppressLint("NewApi")
	public static Bitmap loadMutableBitmapFile(File file, int maxSampleSize, int numberOfTries) {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inSampleSize = maxSampleSize;

		// On API 11+ inMutable asks BitmapFactory for an editable bitmap. Older versions get an
		// immutable decode that is copied below.
		if (Build.VERSION.SDK_INT >= 11) {
			options.inMutable = true;
			}
			
			for (int attempt=0; attempt<numberOfTries; attempt++) {
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
					if (bitmap != null) {
						if (Build.VERSION.SDK_INT < 11) {
							bitmap = copyBitmapThroughFile(bitmap);
						}
						return bitmap;
					}
				} catch (OutOfMemoryError e) {
					AppLog.error("ixneren.BitmapHelper", "Out of memory, trying to recover");
				}
				// The stream is reopened because the failed decode consumed it.
				options.inSampleSize++;
				is.close();
				is = new BufferedInputStream(new FileInputStream(file));
			}
		
		} catch (IOException e) {
			AppLog.error("ixneren.BitmapHelper", "IO err loading image " + file.getAbsolutePath(), e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				AppLog.error("ixneren.BitmapHelper", "error: ", e);
			}
		}
		
		// Reached only when every attempt failed or an IOException occurred.
		long fileSize = file.length();
		AppLog.warn("ixneren.BitmapHelper", "Mutable image load failed for " + file.getAbsolutePath() + " Sample:" + maxSampleSize + " File size:" + fileSize);
		return null;
	}

	/**
	 * Copies the pixels of a bitmap through a memory-mapped temp file into a new bitmap, recycling the original */
	private static Bitmap copyBitmapThroughFile(Bitmap bitmap) {
		// used before API 11, where bitmaps cannot be decoded as mutable directly
		Bitmap copy = bitmap;
		// The copy starts as the input, so an IOException before the new bitmap is created returns
		// the original unchanged.
		File f = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(f, "rw");
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Bitmap.Config config = bitmap.getConfig();
			// getConfig can return null; RGB_565 is used in that case.
			if (config == null) {
				config = Bitmap.Config.RGB_565;
			}
			FileChannel fc = raf.getChannel();
			// Maps rowBytes * height * 2 bytes of the temp file, which is at least the full pixel
			// data of the source.
			MappedByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * height * 2);
			bitmap.copyPixelsToBuffer(byteBuffer);
			// The original is recycled before the new bitmap is allocated, so both pixel buffers
			// never exist at once.
			bitmap.recycle();
			System.gc();	
			copy = Bitmap.createBitmap(width, height, config);
			// Rewinds the buffer so the copy reads from the first pixel that was written.
			byteBuffer.position(0);
			copy.copyPixelsFromBuffer(byteBuffer);
			fc.close();
			raf.close();
			f.delete();
		} catch (IOException e) {
			AppLog.warn("ixneren.BitmapHelper", "Copy file IO Exception " +e);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					AppLog.warn("ixneren.BitmapHelper", "Copy file close IO Exception " +e);
				}
			}
			f.delete();
		}
		return copy;
	}    

	/**
	 * Load and scale a bitmap resource to the given height, keeping the aspect ratio 
	 * @return a <code>Bitmap</code> in the given height and aspect ratio. 
	 */
    public static Bitmap loadScaledResourceBitmap(final Resources res, final int id,
			final int height) {
		return loadScaledResourceBitmapWithFill(res, id, height, Color.TRANSPARENT);
	}


	/**
	 * A height below 1 is raised to 1. Worked: a 200x100 resource at height 50 gives scaleFactor
	 * 0.5 and width (int)(200 * 0.5) = 100; fractional widths are truncated. The fill is drawn
	 * first, so transparent parts of the resource show fillColor. The decoded source is recycled
	 * after drawing.
	 */
	public static Bitmap loadScaledResourceBitmapWithFill(final Resources res, final int id,
			int height, int fillColor) {
      if (height < 1) {
        height = 1;
      }

		Bitmap bitmap = BitmapHelper.loadResourceBitmap(res, id);

		float scaleFactor = (float)height / (float)bitmap.getHeight();
		int width = (int)(bitmap.getWidth() * scaleFactor);
		
		Bitmap target=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Matrix transformationMatrix = new Matrix();
		transformationMatrix.postScale(scaleFactor, scaleFactor);
		
		Paint paint = new Paint();
		
		// Filtering smooths the pixels when the matrix scales the source.
		paint.setFilterBitmap(true);
		Canvas canvas=new Canvas(target);
		canvas.drawColor(fillColor);
		canvas.drawBitmap(bitmap, transformationMatrix, paint);
		bitmap.recycle();
		
		return target;
	}
	
	/**
	 * Returns the rotation of a jpeg file, using the Exif information.
	 * Will return 0, 90, 180 or 270
	 */
	public static int getExifRotation(String path) {
		ExifInterface exif;
		try {
			exif = new ExifInterface(path);
			int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	
			// Any other orientation value, including mirrored ones, gives 0, as does an
			// IOException.
			switch(exifRotation) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			}
		} catch (IOException e) {
			AppLog.error("ixneren.BitmapHelper", "Could not detect orientation: " + path + " " + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Copies a bitmap into a new ARGB_8888 bitmap of the same size
	 * (the target configuration is not used)
	 */
	public static Bitmap copyBitmap(Bitmap bitmap, Bitmap.Config targetConfig) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(result);
		if (bitmap != null) {
			// Drawn at the origin with no paint, so each source pixel maps to the same position in
			// the result.
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		return result;
	}

	/**
	 * Produces a diameter x diameter ARGB_8888 image. A white anti-aliased circle is drawn first,
	 * then the bitmap is drawn with SRC_IN, which keeps bitmap pixels only where the circle
	 * already has alpha. The matrix moves the bitmap's center to the origin, scales so its shorter
	 * side matches the diameter before MathUtils.scaleFor adjusts it, then moves it to the
	 * circle's center, so the longer side is cropped equally on both ends.
	 */
	public static Bitmap cropToCircle(Bitmap aBitmap, int diameter) {
		float minvalue = Math.min(aBitmap.getWidth(), aBitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		paint.setColor(0xFFFFFFFF);


		canvas.drawCircle(diameter * 0.5f, diameter * 0.5f, diameter * 0.5f, paint);

		Matrix matrix = new Matrix();
		// Integer division truncates, so a 401-wide bitmap shifts by -200. Worked: 400x300 with
		// diameter 150 gives minvalue 300 and a scale of 0.5 before scaleFor.
		matrix.postTranslate(-aBitmap.getWidth() / 2, -aBitmap.getHeight() / 2);
		float scale = (float)diameter / minvalue;
		scale = MathUtils.scaleFor(3, scale);
		matrix.postScale(scale, scale);
		matrix.postTranslate(diameter * 0.5f, diameter * 0.5f);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(aBitmap, matrix, paint);
		return output;
	}

}
