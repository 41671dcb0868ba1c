/*
 * Lets the user brush whitening onto the image, erase it, or pan, in three toolbar modes. In a
 * paint mode a drag stamps soft circles into a stroke layer at bitmap coordinates mapped from the
 * screen. On release the stroke is blended through overlayPaint into a persistent base layer,
 * saved for undo and marked as a change. Both layers are drawn over the image through the image
 * matrix, and onImageChanged paints the base layer into the image bitmap. onResume must run before
 * touches so that the paints and the radius exist.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.common.math.Point2D;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;
import com.ixneren.photosuite.res.R;

public class WhitenPlugin extends EditorPlugin {
	
	private enum Mode {WHITEN, CLEAR, MOVE}
	
	private Paint brushPaint;
	/**
	 * Draws the stroke layer semi-transparent, both on screen and when a stroke is committed into
	 * the base layer.
	 */
	private Paint overlayPaint;
	private Paint clearPaint;
	/**
	 * Holds only the current stroke; it is cleared on each touch down and after release.
	 */
	private Bitmap strokeBitmap;
	private Canvas strokeCanvas;
	/**
	 * Committed whitening; undo states replace it, and onImageChanged paints it into the image.
	 */
	private Bitmap baseBitmap;
	private Canvas baseCanvas;
	/**
	 * Screen coordinates of the last stamp, which stampAlong uses as its start point.
	 */
	private float lastX;
	private float lastY;

	private ToolbarTabButton whitenButton;
	private ToolbarTabButton removeButton;
	private ToolbarTabButton moveButton;
	
	/**
	 * Brush radius in screen pixels; dividing it by the image scale gives the radius in the
	 * bitmap.
	 */
	private float brushRadius;
	
	private Mode mode;
	private Matrix matrix = new Matrix();
	private float stepSize;
	private float[] point = new float[2];
	private Point2D touchPoint = new Point2D();
	

	@Override
	public void onResume() {
		Context context = getContext();
		
		brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		brushPaint.setColor(0x05FFFFF0);
		
		overlayPaint = new Paint();
        overlayPaint.setAlpha(128);
        
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setAlpha(64);
		
        brushRadius = (int)DensityUtils.dpToPx(context, 24.f);
	}
	
	@Override
	public View createToolbarView() {
		View toolbarView = getLayoutInflater().inflate(R.layout.plugin_whiten, null);
		
		whitenButton = (ToolbarTabButton) toolbarView.findViewById(R.id.whiten);
		whitenButton.setDimmedWhenNotChecked(true);
		whitenButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setMode(Mode.WHITEN);
			}
		});
		
		removeButton = (ToolbarTabButton) toolbarView.findViewById(R.id.remove);
		removeButton.setDimmedWhenNotChecked(true);
		removeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setMode(Mode.CLEAR);
			}
		});
		
		moveButton = (ToolbarTabButton) toolbarView.findViewById(R.id.move);
		moveButton.setDimmedWhenNotChecked(true);
		moveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setMode(Mode.MOVE);
			}
		});
				
		return toolbarView;
	}

	/**
	 * Keeps the buttons in step with the mode, so exactly one of the three is checked.
	 */
	private void setMode(Mode newMode) {
		mode = newMode;
		
		whitenButton.setChecked(mode == Mode.WHITEN);
		removeButton.setChecked(mode == Mode.CLEAR);
		moveButton.setChecked(mode == Mode.MOVE);
		
	}


	@Override
	public void onStart() {
		super.onStart();
		
		getHost().showHelp(
				new int[] {R.layout.help_plugin_whiten_1}, 
				new String[] {"help_video_whiten"});
		
		// Starts in MOVE, so touches pan until the user picks a brush mode.
		setMode(Mode.MOVE);
		
		strokeBitmap = createFullBitmap();
		strokeCanvas = new Canvas(strokeBitmap);
		
		baseBitmap = createFullBitmap();
		baseCanvas = new Canvas(baseBitmap);
		
		setTouchMode(TouchMode.SINGLE_FINGER);
	}

	@Override
	public void clearState() {
		strokeCanvas = null;
		baseCanvas = null;
		strokeBitmap = null;
		baseBitmap = null;
		super.clearState();
	}


	@Override
	public void onPause() {
	    	// Listeners are set again in createToolbarView.
	    	if(whitenButton != null) whitenButton.setOnClickListener(null);
	    	if (removeButton != null) removeButton.setOnClickListener(null);
	    	if (moveButton != null) moveButton.setOnClickListener(null);
		super.onPause();
	}

	@Override
	public void onDrawBelow(Canvas canvas) {
		computeImageMatrix(matrix);
		
		canvas.drawBitmap(baseBitmap, matrix, null);
		canvas.drawBitmap(strokeBitmap, matrix, overlayPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean result = false;

        final int action = e.getActionMasked();
    	switch (action) {
    	case MotionEvent.ACTION_MOVE:

		    // Pans by shifting the image center by the finger's movement since the last event, at
		    // unchanged scale; for example, a 10 px drag right moves the center from x 300 to 310.
		    if (mode == Mode.MOVE) {
		    	float deltaX = e.getX() - touchPoint.x;
		    	float deltaY = e.getY() - touchPoint.y;
		    	getHost().zoomAt(
		    			getImageScreenCenterX() + deltaX, 
		    			getImageScreenCenterY() + deltaY, 
		    			getImageScale());
		    	touchPoint.x = e.getX();
		    	touchPoint.y = e.getY();
		    } else {
		    	// Batched historical positions are stamped before the current one, so fast strokes
		    	// follow the finger's path instead of jumping.
		    	for(int i = 0; i< e.getHistorySize(); i++) {
		    		stampAlong(e.getHistoricalX(i), e.getHistoricalY(i));
			    }
		    	
		    	stampAlong(e.getX(), e.getY());
		    	
		    	invalidateEditor();
		    }
			result = true;
			break;

    	case MotionEvent.ACTION_DOWN:
		    if (mode == Mode.MOVE) {
		    	touchPoint.x = e.getX();
		    	touchPoint.y = e.getY();
		    } else { 
			    // This first stamp also sets lastX and lastY, which stampAlong needs as its
			    // starting point.
			    strokeBitmap.eraseColor(Color.TRANSPARENT);
			    stamp(e.getX(), e.getY());
			    
                setPanelPosition((int)brushRadius, e.getX(), e.getY());
                
			    invalidateEditor();
		    }
		    result = true;
		    break;
		    
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_CANCEL:
            if (mode == Mode.MOVE) {
            	getHost().resetImage();
            } else {
			    // Only a completed stroke is committed; a cancelled stroke is discarded when the
			    // stroke layer is cleared below.
			    if (action == MotionEvent.ACTION_UP) {
			    	// commit the current stroke into the base layer
			    	baseCanvas.drawBitmap(strokeBitmap, 0, 0, overlayPaint);
			    	saveUndoBitmap(baseBitmap);
			    	setHasChanges(true);
			    	resetPanel();
			    } else {
			    	resetPanel();
			    }
			    strokeBitmap.eraseColor(Color.TRANSPARENT);
			    invalidateEditor();
            } 
		    result=true;
		    break;
    	}

		return result;
	}
	
	@Override
	public boolean hasChanges() {
		return super.hasChanges();
	}
	
	@Override
	public void onImageChanged() {
		Bitmap imageBitmap = getImageBitmap();
		new Canvas(imageBitmap).drawBitmap(baseBitmap, 0, 0, null);
	}
	
	@Override
	public void onApplyUndoState(UndoState undoState) {
		if (undoState instanceof UndoManager.InitialPluginState) {
			baseBitmap.eraseColor(Color.TRANSPARENT);
			setHasChanges(false);
			invalidateEditor();
		} else {
			// Loads asynchronously; a null bitmap leaves the base layer as it was.
			loadCachedBitmap(((ImageState)undoState).getBitmapId(), new ResultCallback<Bitmap>() {

				@Override
				public void onResult(Bitmap b) {
					if (b != null) {
						baseBitmap.eraseColor(Color.TRANSPARENT);
						baseCanvas.drawBitmap(b, 0, 0, null);
						setHasChanges(true);
						invalidateEditor();
					}
				}});
		}
	}
	
	@Override
	public void onDrawAt(float centerX, float centerY, Canvas canvas) {
		// Maps the bitmap point (centerX, centerY) to the canvas center at image scale. For
		// example, with center (100, 50), scale 2 and a 200 x 200 canvas, the point goes (100, 50)
		// to (0, 0) to (0, 0) to (100, 100).
		matrix.reset();
		matrix.postTranslate(-centerX, -centerY);
		matrix.postScale(getImageScale(), getImageScale());
		matrix.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);

		canvas.drawBitmap(getImageBitmap(), matrix, null);
		canvas.drawBitmap(baseBitmap, matrix, null);
		canvas.drawBitmap(strokeBitmap, matrix, overlayPaint);
	}

	// stamps evenly spaced brush circles from the last stamped point towards (x, y)
	private boolean stampAlong(float x, float y) {
		boolean result;
		float dx = x - lastX;
		float dy = y - lastY;
		
		float dist = (dx*dx + dy*dy);
		stepSize = Math.max(1, brushRadius/4);
		// Moves shorter than one step stamp nothing and keep lastX and lastY, so small moves add
		// up. Otherwise the distance is split into whole steps, and each stamp updates lastX, so
		// lastX + stepX advances once per pass. For example, radius 48 gives step 12, and a 30 px
		// move gives (int)(2.5 + 0.5) = 3 stamps 10 px apart, ending at (x, y).
		if (dist < stepSize * stepSize) {
			result = false;
		} else {
			result = true;
			int curvePoints = (int)((Math.sqrt(dist) / stepSize) + 0.5);
			float stepX = dx / curvePoints;
			float stepY = dy / curvePoints;
			
			for (int i = 0; i < curvePoints; i++){
				stamp(lastX + stepX, lastY + stepY);
			}
		}
		return result;
	}

	private void stamp(float x, float y) {
		if (strokeCanvas != null) {
			// The reused point array is mapped to bitmap coordinates for drawing, while lastX and
			// lastY keep screen coordinates.
			point[0] = x;
			point[1] = y;
			getHost().getScreenToBitmapMapping().mapPoints(point);
			// Keeps the brush the same size on screen at any zoom; for example, 48 px at scale 2
			// becomes a 24 px circle in the bitmap.
			float bitmapRadius = brushRadius / getImageScale();
			brushPaint.setMaskFilter(new BlurMaskFilter(0.30f * bitmapRadius, BlurMaskFilter.Blur.INNER));
			// Clear mode still draws into the stroke layer; on release that stroke, which carries
			// original image pixels, is committed over the base layer and covers the whitening
			// there.
			if (mode == Mode.CLEAR) {
				eraseAt(point[0], point[1]);
			} else {
				strokeCanvas.drawCircle(point[0], point[1], bitmapRadius, brushPaint);
			}
			lastX = x;
			lastY = y;
			
		}
	}
	
	// paints the original image over the stroke layer, hiding the whitening there
	private void eraseAt(float x, float y) {
		// The shader samples the image at the stroke layer's coordinates, so each circle shows the
		// image pixels beneath it.
		BitmapShader shader = new BitmapShader(getImageBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		clearPaint.setShader(shader);
		// The eraser is three quarters of the brush's bitmap radius, with a normal blur that
		// softens its edge.
		float bitmapRadius = brushRadius / getImageScale() * 0.75f;

		clearPaint.setMaskFilter(new BlurMaskFilter(0.30f * bitmapRadius, BlurMaskFilter.Blur.NORMAL));
		strokeCanvas.drawCircle(x, y, bitmapRadius, clearPaint);
	}
}
