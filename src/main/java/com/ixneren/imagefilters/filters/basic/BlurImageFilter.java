/*
 * Produces a blurred copy of a bitmap and either returns it whole or blends it over the original
 * through a radial mask, so a focus area stays sharp. apply reads BlurParams from the bundle and
 * passes them to applyBlur. applyBlur first tries the RenderScript intrinsic blur; on a
 * FilterException it turns a static flag off and uses the downscaled StackBlur path for that call
 * and every later one. The RenderScript context is created lazily once and shared by all calls
 * through getRenderScript.
 */
package com.ixneren.imagefilters.filters.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.media.StackBlur;
import com.ixneren.common.math.Point2D;
import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Blurs an image, either uniformly or outside a radial focus area.
 */
public class BlurImageFilter implements ImageFilter {

	private static final String TAG3 = BlurImageFilter.class.getSimpleName();
	
	// Switched off after the first RenderScript failure; the software blur is used from then on
	private static boolean useRenderScript = true;
	
	/**
	 * Any type other than NONE and UNIFORM, SLIT included, takes the same radial-mask branch in
	 * applyBlur.
	 */
	public static enum BlurType {
		NONE, RADIAL, SLIT, UNIFORM
	}
	
	// TODO: rotation
	public static class BlurParams implements Parcelable {
		public BlurType type = BlurType.UNIFORM;
		/**
		 * Relative to the image, 0 to 1 on each axis, because applyBlur multiplies it by the mask
		 * bitmap's width and height.
		 */
		public Point2D center = new Point2D(0.5f,0.5f);
		public float rotation = 0f;
		/**
		 * Mask radius as a fraction of the half-size mask width.
		 */
		public float scale = .3f;
		/**
		 * Blur radius in pixels, given as is to the RenderScript intrinsic and divided by the
		 * downscale factor in the software path.
		 */
		public float radius = 10f;

		public BlurParams() {			
		}
		
		/**
		 * Reads fields in the exact order writeToParcel writes them; the type is restored by
		 * ordinal, so reordering BlurType constants changes what an existing parcel decodes to.
		 */
		public BlurParams(Parcel parcel) {
			this();
			type = BlurType.values()[parcel.readInt()];
			// Java evaluates arguments left to right, so x is read before y, matching the write
			// order.
			center = new Point2D(parcel.readFloat(), parcel.readFloat());
			rotation = parcel.readFloat();
			scale = parcel.readFloat();
			radius = parcel.readFloat();
		}
		
		@Override
		public String toString() {
			return String.format("BlurParams [type=%s, center=%s, rotate=%s, scale=%s]", type, center, rotation, scale);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(type.ordinal());
			dest.writeFloat(center.x);
			dest.writeFloat(center.y);
			dest.writeFloat(rotation);
			dest.writeFloat(scale);
			dest.writeFloat(radius);
		}
		
		public static final Parcelable.Creator<BlurParams> CREATOR = new Creator<BlurParams>() {
			
			@Override
			public BlurParams createFromParcel(Parcel source) {
				return new BlurParams(source);
			}
			
			@Override
			public BlurParams[] newArray(int size) {
				return new BlurParams[size];
			}
		};
	}

	@Override
	public FilterOutput apply(Context context, Bitmap bitmap, Bundle params)
			throws FilterException {
		BlurParams blurParams = new BlurParams();
		// params must be non-null; without the key the defaults give a uniform blur of radius 10.
		if (!params.containsKey("kep")) {
			AppLog.d(TAG3, "No blur params, using defaults!");
		} else {
			blurParams = (BlurParams) params.get("kep");
		}
		return applyBlur(context, bitmap, blurParams);
	}

	public FilterOutput applyBlur(Context context, Bitmap original, BlurParams blurParams) throws FilterException {
		
		int width = original.getWidth();
		int height = original.getHeight();
		FilterOutput result = FilterOutput.forBitmap(original);
		if (blurParams.type != BlurType.NONE) {
			Canvas canvas = result.getCanvas();
			Bitmap blurred = null;
			if (useRenderScript) {
				try {
					// A FilterException here disables RenderScript for the whole process, because
					// the flag is static.
					blurred = blurWithRenderScript(context, result.getBitmap(), blurParams);
				} catch (FilterException e) {
					ErrorReporter.getInstance().reportException(e);
					useRenderScript = false;
					blurred = blurDownscaled(context, result.getBitmap(), blurParams);
				}
			} else {
				blurred = blurDownscaled(context, result.getBitmap(), blurParams);
			}			
			if (blurParams.type == BlurType.UNIFORM) {
				result = FilterOutput.forBitmap(blurred);
			} else {
		    	// The mask is built at half resolution and later scaled up by 2; for example a
		    	// 1000x800 image gets a 500x400 mask and, with scale 0.3, a mask radius of 150
		    	// there, which is 300 full-size pixels.
		    	int fwidth = (int) (width/2.0f);
		    	int fheight = (int) (height/2.0f);
		    	Bitmap bitmap2 = Bitmap.createBitmap(fwidth, fheight, Bitmap.Config.ARGB_8888);
		    	Canvas canvas2 = new Canvas(bitmap2);

		    	Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		    	paint2.setStyle(Paint.Style.FILL);
		    	paint2.setColor(0xffff0000);

		    	float centerX = blurParams.center.x * fwidth;
		    	float centerY = blurParams.center.y * fheight;

		    	// Opaque from the center out to 25% of the radius, then fading to transparent at
		    	// the radius, so the center stays fully sharp and blends into full blur.
		    	int colorList[] = {0xff000000,0xff000000,0x00000000};
		    	float stopsList[] = {0.0f,0.25f,1.0f};
		    	float radius = blurParams.scale * fwidth;
		    	
		    	// TODO: handle slit blur
				RadialGradient shader = new RadialGradient(centerX, centerY, radius, colorList, stopsList, Shader.TileMode.CLAMP);
		    	paint2.setShader(shader);

		    	canvas2.drawRect(0, 0, fwidth, fheight, paint2);

		    	Paint paint3 = new Paint();
		    	// SRC_OUT keeps the blurred pixels only where the mask is transparent, so the
		    	// opaque center becomes a hole and the blur remains outside the radius.
		    	paint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

		    	Matrix matrix = new Matrix();
		    	matrix.setScale(0.5f, 0.5f);

		    	if (blurred != null) {
		    		canvas2.drawBitmap(blurred, matrix, paint3);
		    	}
		    	matrix.reset();
		    	matrix.setScale(2, 2);
		    	if (bitmap2 != null) {
		    		// Drawn over the original, the holed blur layer leaves the unblurred pixels
		    		// visible inside the focus area.
		    		canvas.drawBitmap(bitmap2, matrix, null);
		    		bitmap2.recycle();
		    	}
			}
		}
		return result;
	}
	

    private static RenderScript renderScript;

	/**
	 * Runs the intrinsic blur on a 4-byte-per-pixel allocation of src and copies the output into a
	 * new ARGB_8888 bitmap of the same size; RenderScript errors are reported and rethrown as
	 * FilterException so applyBlur can fall back.
	 */
	private static Bitmap blurWithRenderScript(Context context, Bitmap src, BlurParams blurParams) throws FilterException {
        try {
        	RenderScript rs = getRenderScript(context);
		    Allocation blurInput = Allocation.createFromBitmap(rs, src,
		                    Allocation.MipmapControl.MIPMAP_NONE,
		                    Allocation.USAGE_SCRIPT);
		    Allocation blurOutput = Allocation.createTyped(rs, blurInput.getType());
		
		    ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		    theIntrinsic.setRadius(blurParams.radius);
		    theIntrinsic.setInput(blurInput);
		    theIntrinsic.forEach(blurOutput);
		    // The intrinsic and the input allocation are not needed once forEach has filled the
		    // output.
		    theIntrinsic.destroy();
		    blurInput.destroy();
		
		    Bitmap bitmap2 = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		    if (bitmap2 == null) {
		    	AppLog.error(TAG3, "Couldn't create bitmap, probably OOM on a chinese phone (search stackoverflow)");
		    	// The output allocation is released on this failure path as well before throwing.
		    	blurOutput.destroy();
		    	throw new FilterException("Couldn't create bitmap");

		    }
		    blurOutput.copyTo(bitmap2);
		    blurOutput.destroy();
		    return bitmap2;
        } catch (RSRuntimeException e) {
		    ErrorReporter.getInstance().reportException(e);
        	throw new FilterException(e);
        }
	}	
	
	/**
	 * Software blur: shrinks src until neither side exceeds 512 pixels, StackBlurs the small copy
	 * with the radius divided by the same factor, and scales it back up with bitmap filtering.
	 */
	private static Bitmap blurDownscaled(Context context, Bitmap src, BlurParams blurParams) {
    	int width = src.getWidth();
    	int height = src.getHeight();

    	Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(result);
    	
    	int radius = Math.round(blurParams.radius);
    	int scaleFactor = 1;
    	// Finds the smallest integer factor with both integer-divided sides at most 512; for
    	// example 2000x1500 tries 3 (2000/3 is 666, too large), then 4 (500 and 375).
    	while (src.getWidth()/scaleFactor > 512 || src.getHeight()/scaleFactor > 512) {
    		scaleFactor++;
    	}
    	
    	// Images already within 512 pixels are copied into result and blurred there at full size.
    	if (scaleFactor == 1) {
    		canvas.drawBitmap(src, 0, 0, null);
    		StackBlur blurImp = new StackBlur(result);
	    	blurImp.blur(radius);	    
    	} else {
    	
	    	int fwidth = width/scaleFactor;
	    	int fheight = height/scaleFactor;
	    	Bitmap bitmap2 = Bitmap.createBitmap(fwidth, fheight, Bitmap.Config.ARGB_8888);
	    	Canvas canvas2 = new Canvas(bitmap2);
	
	    	Paint paint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
	    	Matrix matrix = new Matrix();
	    	// Moves the center of src to the origin, scales it, then moves it to the center of the
	    	// small bitmap; one factor, from the width ratio, is used for both axes so the aspect
	    	// ratio is kept.
	    	matrix.postTranslate(-src.getWidth()*0.5f, -src.getHeight()*0.5f);
	    	
	    	float scaleX = fwidth/(float)(src.getWidth());	
	    	matrix.postScale(scaleX, scaleX);
	    	matrix.postTranslate(fwidth*0.5f, fheight*0.5f);
	    	canvas2.drawBitmap(src, matrix, paint2);
	    	
	    	// For example radius 10 with factor 4 gives 2; a radius below the factor gives 0, so
	    	// the blur is skipped and only the softening from down- and upscaling remains.
	    	int fRadius = radius / scaleFactor;
	    	if (fRadius > 0) {
		    	StackBlur blurImp = new StackBlur(bitmap2);
		    	blurImp.blur(fRadius);	
	    	}
	
	    	matrix.reset();
	    	// The reverse mapping with the reciprocal scale stretches the small bitmap back over
	    	// the full-size result.
	    	matrix.postTranslate(-fwidth*0.5f, -fheight*0.5f);
	    	float rScaleX = 1.0f/scaleX;
	    	matrix.postScale(rScaleX,rScaleX);
	    	matrix.postTranslate(width*0.5f, height*0.5f);
	    	
	    	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(bitmap2, matrix, paint);
    	}
		return result;
	}

	/**
	 * Synchronized so concurrent first calls create a single instance; the application context is
	 * used so the cached object does not keep the caller's context.
	 */
	private static synchronized RenderScript getRenderScript(Context context) {
        if (renderScript == null) {
            renderScript = RenderScript.create(context.getApplicationContext());
        }
        return renderScript;
    }
	
}
