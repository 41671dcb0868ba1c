/*
 * Removes red eye by tapping. A tap, meaning the finger did not move past an 8 dp slop, is mapped
 * into image coordinates, and a circular patch around that point is cut from the image bitmap.
 * Pixels in the patch whose red strongly dominates green and blue are toned down and drawn into a
 * full-size edited copy. onStart creates that copy and its canvas, onResume builds the paints and
 * slop the touch path needs, onDrawBelow shows the copy, and onImageChanged copies it back into
 * the image bitmap. Each successful correction records an undo snapshot, and onApplyUndoState
 * restores either the original image or a cached snapshot.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.common.math.Point2D;
import com.ixneren.photosuite.editor.UndoManager;

public class RedEyePlugin extends EditorPlugin {

	/**
	 * An opaque, anti-aliased fill used only to draw the circular mask; under SRC_IN only its
	 * alpha shapes the result.
	 */
	private Paint fillPaint;
	/**
	 * SRC_IN keeps image pixels only where the circle was drawn, so the patch becomes a round
	 * cut-out with transparent corners.
	 */
	private Paint maskPaint;
	private Bitmap editedBitmap;
	private Canvas editCanvas;
	private Matrix matrix = new Matrix();
	private float[] touchPoints = new float[2];
	private float touchSlop;
	/**
	 * Set once a drag passes touchSlop; cleared on UP or CANCEL so the next tap starts fresh.
	 */
	private boolean moved = false;
	private Point2D touchDownPoint = new Point2D();

	@Override
	public View createToolbarView() {
		View view = getLayoutInflater()
				.inflate(
						com.ixneren.photosuite.lib.R.layout.plugin_redeye,
						null);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		editedBitmap = createFullBitmap();
		editCanvas = new Canvas(editedBitmap);
		setTouchMode(TouchMode.SINGLE_FINGER);
	}

	@Override
	public void clearState() {
		editCanvas = null;
		editedBitmap = null;
		super.clearState();
	}
	
	@Override
	public void onResume() {
		Context context = getContext();
		maskPaint = new Paint();
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xffff0000);
		touchSlop = DensityUtils.dpToPx(context, 8f);
	}

	@Override
	public void onDrawBelow(Canvas c) {
		computeImageMatrix(matrix);
		c.drawBitmap(editedBitmap, matrix, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		
		int action = event.getActionMasked();
		
		Matrix screenToImageMatrix = getHost().getScreenToBitmapMapping();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchDownPoint.set(event.getX(), event.getY());
			break;
			
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(touchDownPoint.x - event.getX());
			float dy = Math.abs(touchDownPoint.y - event.getY());
			// Travel beyond the slop on either axis turns the gesture into a drag; the slop is 8
			// dp converted to pixels in onResume.
			if (dx > touchSlop || dy > touchSlop) {
				moved = true;
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			moved = false;
			break;

		case MotionEvent.ACTION_UP:
			// A drag ends without editing but still consumes the event.
			if (moved) {
				moved = false;
				return true;
			}
			
			touchPoints[0] = event.getX();
			touchPoints[1] = event.getY();

			// Maps the screen tap into bitmap pixels so the patch is centred on the touched image
			// point.
			screenToImageMatrix.mapPoints(touchPoints);
			removeRedEyeAt(editCanvas, touchPoints[0], touchPoints[1]);
			invalidateEditor();
			
			ret = true;
			
			break;
		}
		return ret;
	}

	@Override
	public boolean hasChanges() {
		return super.hasChanges();
	}

	@Override
	public void onImageChanged() {
		Bitmap bitmap = getImageBitmap();
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(editedBitmap, 0, 0, null);
	}

	private void removeRedEyeAt(Canvas c, float x, float y) {
		// The radius is 48 dp divided by the image scale, so the patch covers the same screen area
		// at any zoom; e.g. 144 px at scale 2 gives r = 72 and a 144×144 box.
		int r = (int) (DensityUtils.dpToPx(getContext(), 48) / getImageScale());
		int boxWidth = 2 * r;
		int boxHeight = 2 * r;

		// The box is clamped to start at 0, and it is shifted back to end at the bitmap's right or
		// bottom edge when it would overflow.
		int left = (int) Math.max(0, x - r);
		if (left + boxWidth > getImageBitmap().getWidth()) {
			left = getImageBitmap().getWidth() - boxWidth;
		}
		int top = (int) Math.max(0, y - r);
		if (top + boxHeight > getImageBitmap().getHeight()) {
			top = getImageBitmap().getHeight() - boxHeight;
		}

		// Samples from the image bitmap, not editedBitmap, so each patch starts from unedited
		// pixels.
		Bitmap eyeBitmap = Bitmap.createBitmap(getImageBitmap(), left, top, boxWidth, boxHeight);
		Rect bitmapRect = new Rect(0, 0, eyeBitmap.getWidth(), eyeBitmap.getHeight());

		Bitmap mask = Bitmap.createBitmap(boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
		Canvas cm = new Canvas(mask);
		cm.drawCircle(r, r, r, fillPaint);
		cm.drawBitmap(eyeBitmap, bitmapRect, bitmapRect, maskPaint);

		// The patch is drawn, a snapshot taken and the plugin marked changed only when some pixel
		// changed, so a tap on a non-red area leaves no undo entry.
		if (storeUndoBitmap(mask)) {
			c.drawBitmap(mask, left, top, null);
			saveUndoBitmap(editedBitmap);
			setHasChanges(true);
		}
	}

	// Replaces red-dominant pixels in place; returns whether any pixel changed.
	private boolean storeUndoBitmap(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		boolean changed = false;
		for (int i=0; i<pixels.length; i++) {
			int nc = correctPixel(pixels[i]);
			if (pixels[i] != nc) {
				pixels[i] = nc;
				changed = true;
			}
		}
		
		if (changed) {
			bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}		
		
		return changed;
	}
	
	private int correctPixel(int color) {
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		// Fully transparent pixels, such as the corners outside the mask circle, are returned
		// unchanged so they stay invisible when drawn.
		if (a == 0) {
			return color;
		}
		
		// Red is compared with the integer mean of green and blue; above 2.2 times that mean it is
		// replaced by the mean. For example, (200, 40, 60) has mean 50 and ratio 4, so it becomes
		// (50, 40, 60). A mean of 0 with any red divides to infinity, so such pixels lose all red.
		if (r/(float)((g+b)/2) > 2.2f) {
			return Color.argb(a, (g+b)/2, g, b);
		} else {
			return color;
		}
	}

	@Override
	public void onApplyUndoState(UndoState state) {
		if (state instanceof UndoManager.InitialPluginState) {
			// For the initial state, the copy is cleared and the untouched image bitmap is redrawn
			// into it.
			editedBitmap.eraseColor(0);
			editCanvas.drawBitmap(getImageBitmap(), 0, 0, null);
			setHasChanges(false);
			invalidateEditor();
		} else {
			// The snapshot loads asynchronously; a null result leaves the current copy as it is.
			loadCachedBitmap(((ImageState)state).getBitmapId(), new ResultCallback<Bitmap>() {
				@Override
				public void onResult(Bitmap result) {
					if (result != null) {
						editedBitmap.eraseColor(0);
						editCanvas.drawBitmap(result, 0, 0, null);
						setHasChanges(true);
						invalidateEditor();
					}
				}
			});
		}			
	}

}
