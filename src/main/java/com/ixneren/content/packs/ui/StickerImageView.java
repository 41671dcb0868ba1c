/*
 * Draws a sticker bitmap scaled to fit inside the view, keeping an 8dp margin, and can overlay a
 * shared "new" label. Setting an image resets the animation start time and flags the transform for
 * recalculation. onDraw then builds the matrix. For an AnimatedSticker it also clips to the scaled
 * sheet area and reposts a redraw every 100 ms, so later frames are picked up.
 */
package com.ixneren.content.packs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.MediaItem;
import com.ixneren.common.math.MathUtils;
import com.ixneren.contentpacks.lib.R;

public class StickerImageView extends AppCompatImageView {
    private Matrix matrix = new Matrix();
    private Bitmap bitmap = null;
    /**
     * Set whenever the image or the size changes. onDraw clears it only on the static path or when
     * the animated layout fails, so animated stickers rebuild their matrix and clip on every draw.
     */
    private boolean needsRecalc = true;
    private boolean isNew;
    private MediaItem sticker;
    private long animationStart;
    private int padding;	
    private Rect clipBounds = new Rect();
	/**
	 * Decoded lazily on first need and then shared by every instance.
	 */
	private static Bitmap newLabelBitmap = null;
	
    public StickerImageView(Context context) {
        super(context);
        init(context);
    }

	private void init(Context context) {
    	// Margin kept on each side when scaling, converted from dp to pixels.
    	padding = (int) DensityUtils.dpToPx(context, 8);
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public void setSticker(MediaItem sticker) {
		this.sticker = sticker;		
	}
    
	@Override	
    public void setImageResource(int resId) {		
    	bitmap = BitmapFactory.decodeResource(this.getResources(), resId);
    	needsRecalc = true;
    	// Restarting the clock here makes the frame index count from the moment the new image
    	// arrived.
    	animationStart = System.currentTimeMillis();
    	invalidate();
    }
	
	@Override	
	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
    	needsRecalc = true;
    	animationStart = System.currentTimeMillis();
    	invalidate();
	}
    
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		needsRecalc = true;		
	}
	
    @Override
    protected void onDraw(Canvas canvas) {    	
    	if (getWidth() == 0 || getHeight() == 0 || bitmap == null) {
    		return;
    	}
    	// The save/restore pair limits the animated clip to the sticker bitmap, so the label drawn
    	// after restore is not clipped.
    	canvas.save(Canvas.CLIP_SAVE_FLAG);

        if (needsRecalc) {
        	matrix.reset();

        	if (sticker != null && sticker instanceof AnimatedSticker) {
        		AnimatedSticker step = (AnimatedSticker)sticker;
        		
        		// Centering!
                int width = bitmap.getWidth()/step.getColumns();
                // Zero means the bitmap is narrower than the column count. That case is logged,
                // and needsRecalc is cleared so it is not retried until a new image or a resize
                // arrives.
                if (width > 0) {                	
                    int position = step.getFrameIndex(animationStart, true);
                    int row = position/width;
                    int col = position%width;
                    
                    int centerX = (int) (step.getColumns() * (col + 0.5f));
                    int centerY = (int) ((row + 0.5f) * step.getRows());

                    // The clip is a scale*columns by scale*rows box centred in the padded area.
                    // For example, a 116x116 view with 8px padding gives a 100x100 target; with 4
                    // columns and 2 rows, scale is min(25, 50) = 25, so the clip is l=8, t=33,
                    // r=108, b=83.
                    int targetWidth = getWidth() - 2 * padding;
                    int targetHeight = getHeight() - 2 * padding;
                    float scaleW = (float)targetWidth / step.getColumns();
                    float scaleH = (float)targetHeight / step.getRows();
                    float scale = MathUtils.min(scaleW, scaleH);

                    matrix.postTranslate(-centerX, -centerY);
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(getWidth()/2, getHeight()/2);

                    int l = padding + (int)(Math.max(0, targetWidth - scale * step.getColumns()) / 2);
                    int r = (int) Math.min(targetWidth + padding, scale * step.getColumns() + l);
                    int t = padding + (int)(Math.max(0, targetHeight - scale * step.getRows()) / 2);
                    int b = (int) Math.min(targetHeight + padding, scale * step.getRows() + t);
                    clipBounds.set(l, t, r, b);
                    canvas.clipRect(clipBounds);
                } else {
                	String message = "Failed to load bitmap for animated sticker: " + sticker.getId();
                	ErrorReporter.getLog().log(message);
                	needsRecalc = false;
                }
            } else {
                // No animation. 
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                
                // The smaller scale keeps the aspect ratio and fits the whole bitmap in the padded
                // area. For example, a 200x100 bitmap in a 116x116 view with 8px padding gives
                // min(0.5, 1.0) = 0.5, drawn at 100x50.
                float scaleW = (getWidth() - 2*padding)/(float)width;
                float scaleH = (getHeight() - 2*padding)/(float)height;
                float scale = MathUtils.min(scaleW, scaleH);                         
                
                // Moving the bitmap centre to the origin before scaling, then to the view centre,
                // centres the image at any scale.
                matrix.postTranslate(-width/2, -height/2);
                matrix.postScale(scale, scale);
                matrix.postTranslate(getWidth()/2, getHeight()/2);
                needsRecalc = false;
            }
        }

        canvas.drawBitmap(bitmap, matrix, null);       
        canvas.restore();
        
        if (isNew && getTag() != null) {
        	if (newLabelBitmap == null) {
        		newLabelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.content_packs_lib_new_label);
        	}
        	// Drawn only for recently installed stickers whose view carries a tag, at a fixed 4px
        	// offset from the top-left corner.
        	canvas.drawBitmap(newLabelBitmap, 4, 4, null);
        }

        if (sticker != null && sticker instanceof AnimatedSticker) {
        	// Keeps animated stickers redrawing about ten times a second for as long as they keep
        	// being drawn.
        	postDelayed(redrawTask, 100);
        }
    }

    /**
     * Only invalidates; the onDraw that follows schedules the next run.
     */
    Runnable redrawTask = new Runnable() {			
		@Override
		public void run() {
			invalidate();			
		}
	};
}
