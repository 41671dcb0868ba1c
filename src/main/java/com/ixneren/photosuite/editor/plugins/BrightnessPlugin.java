/*
 * Adjusts the editor image's brightness, contrast and saturation by drawing it through a color
 * matrix into an off-screen snapshot bitmap. onStart copies the image into the snapshot, resets
 * the values to neutral and starts a zoom animation; the snapshot is drawn only after the
 * animation finishes. Three tab buttons choose which value the single seek bar edits, and
 * onProgressChanged writes that value into the shared ColorState. On user drags, createExecutor
 * re-renders the snapshot from the image bitmap, and onTouchEnd pushes a copy of the state onto
 * the undo stack. onImageChanged writes the snapshot back into the image bitmap.
 */
package com.ixneren.photosuite.editor.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.PhotosuiteResources.R;
import com.ixneren.photosuite.editor.FloatTweener;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

public class BrightnessPlugin extends EditorPlugin implements View.OnClickListener, ToolSeekBar.SeekListener{

    private ToolbarTabButton brightnessTab;
    private ToolbarTabButton contrastTab;
    private ToolbarTabButton saturationTab;
    
    /**
     * Reused on every draw: computeImageMatrix refills it, so no matrix is allocated per frame.
     */
    private Matrix matrix = new Matrix();
    
    /**
     * A mutable copy of the image with the same config that receives the filtered rendering;
     * clearState sets it to null, which onDrawBelow and onImageChanged check for.
     */
    private Bitmap snapshot;
    private Paint paint;
    private Canvas snapshotCanvas;
    
    /**
     * True while the zoom animation started in onStart runs; onDrawBelow skips the snapshot until
     * the finish callback clears it.
     */
    private boolean animating = true;

    private View secondaryView;
	private ToolSeekBar seekBar;
    
    /**
     * Each value runs from 0 to 100, and 50 is neutral for all three, since createExecutor maps 50
     * to contrast 1, brightness offset 0 and saturation 1.
     */
    private static class ColorState implements UndoState, Cloneable {
        int brightness = 50;
        int contrast = 50;
        int saturation = 50;
        
        /**
         * The clone is shallow, which is enough because the state holds only ints.
         */
        public ColorState copy() {
            ColorState copy = null;
            try{
                copy = (ColorState)clone();
            }catch(CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return copy;
        }
    }
    
    private ColorState state = new ColorState();

    @Override
    public void onResume() {
        // onPause removes the seek bar listener, so it is registered again here.
        paint = new Paint();
        if (seekBar != null){
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    @Override
    public View createToolbarView() {
        View toolbarView = getLayoutInflater().inflate(R.layout.plugin_brightness, null);
        
        secondaryView = getLayoutInflater().inflate(R.layout.plugin_brightness_secondary, null);

        seekBar = (ToolSeekBar)secondaryView.findViewById(R.id.factor);
        // A range of 0 to 100 matches ColorState, and 50, the neutral value, is the center.
        seekBar.setMax(100);
        seekBar.setStickyCenter(true);
        seekBar.setOnSeekBarChangeListener(this);
        
        brightnessTab = (ToolbarTabButton)toolbarView.findViewById(R.id.mode_brightness);
        brightnessTab.setOnClickListener(this);
        brightnessTab.setDimmedWhenNotChecked(true);
        
        contrastTab = (ToolbarTabButton)toolbarView.findViewById(R.id.mode_contrast);
        contrastTab.setOnClickListener(this);
        contrastTab.setDimmedWhenNotChecked(true);

        saturationTab = (ToolbarTabButton)toolbarView.findViewById(R.id.mode_saturation);
        saturationTab.setOnClickListener(this);
        saturationTab.setDimmedWhenNotChecked(true);
        
        return toolbarView;
    }
    
    @Override
    public void onStart() {
        super.onStart();

        setTouchMode(TouchMode.BLOCK);
        
        // Passing true makes the copy mutable, which snapshotCanvas needs in order to draw into
        // it.
        snapshot = getImageBitmap().copy(getImageBitmap().getConfig(), true);
        snapshotCanvas = new Canvas(snapshot);

        brightnessTab.setChecked(true);
        contrastTab.setChecked(false);
        saturationTab.setChecked(false);

        // Starts each session from neutral values; setState flags changes only if the previous
        // state differed.
        setState(new ColorState());
        
        showSecondaryToolbar(secondaryView, getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_small));
 
        animating = true;
        setUndoEnabled(true);
        float targetScale = getFitScale(48);
        getHost().animateTo(getScreenWidth()/2, getScreenHeight()/2, targetScale, new FloatTweener.FinishCallback() {
			@Override
			public void onFinished() {
                animating = false;
                setUndoEnabled(false);
                invalidateEditor();
			}
		});
        
        initSelectionPaints();

        // Renders the neutral state into the snapshot so it matches the image before the first
        // draw.
        createExecutor();
    }

	/**
	 * Compares all three values against the current state before replacing it, so has-changes is
	 * set only when something actually differs.
	 */
	private void setState(ColorState newState) {
		if (state == null){
			state = new ColorState();
		}
		boolean changed = state.brightness != newState.brightness ||
	            state.contrast != newState.contrast ||
	            state.saturation != newState.saturation;
		state = newState;
		setHasChanges(changed);
	}
    
    /**
     * Moves the seek bar to the value of whichever tab is checked, leaving it unchanged if no tab
     * is checked.
     */
    private void initSelectionPaints() {
		if (brightnessTab.isChecked()) {
			seekBar.setProgress(state.brightness);
		} else if (contrastTab.isChecked()) {
			seekBar.setProgress(state.contrast);
		} else if (saturationTab.isChecked()) {
			seekBar.setProgress(state.saturation);
		}

		invalidateEditor();
	}
    
    @Override
    public void clearState() {
        snapshotCanvas = null;
        snapshot = null;
        super.clearState();
    }

	@Override
	public void onPause() {
		if (seekBar != null){
			seekBar.setOnSeekBarChangeListener(null);
		}
		if (brightnessTab != null){
			brightnessTab.setOnClickListener(null);
		}
		if (contrastTab != null){
			contrastTab.setOnClickListener(null);
		}
		if (saturationTab != null){
			saturationTab.setOnClickListener(null);
		}
		super.onPause();
	}

	@Override
    public void onDrawBelow(Canvas canvas) {
        if (!animating && snapshot != null){
            computeImageMatrix(matrix);
            canvas.drawBitmap(snapshot, matrix, null);
        }
    }
    
    @Override
    public void onImageChanged() {
        // The snapshot has the same size as the image, so drawing it at the origin replaces every
        // pixel with the adjusted result.
        if (snapshot != null){
            Bitmap imageBitmap = getImageBitmap();
            Canvas canvas = new Canvas(imageBitmap);
            canvas.drawBitmap(snapshot, 0, 0, null);
        }
    }

	@Override
	public void onProgressChanged(ToolSeekBar seekBar, int progress,
			boolean fromUser) {

        // Only the field of the checked tab changes; the other two keep their values.
        if (brightnessTab.isChecked()) {
            state.brightness = progress;
        } else if (contrastTab.isChecked()) {
            state.contrast = progress;
        } else if (saturationTab.isChecked()) {
            state.saturation = progress;
        }

		// Only user changes show the tip and re-render; other progress changes just store the
		// value.
		if (fromUser) {
			showSeekBarTip(seekBar, formatPercent(progress));
			
			createExecutor();
		}
	}

	// Re-renders the snapshot with the current brightness, contrast and saturation.
	private void createExecutor() {
		if (isStarted()) {
			// Contrast 0, 50 and 100 map to factors 0.5, 1.0 and 1.5; brightness maps to an offset
			// from −50 to +50 per channel; saturation 0, 50 and 100 map to 0 (gray), 1 and 2.
			float c = state.contrast / 100.f + 0.5f;
			float b = state.brightness - 50f;
			float s = state.saturation / 50.f;

			applyColorMatrix(c, b, s);
			invalidateEditor();
		}
	}

	@Override
	public void onTouchStart(ToolSeekBar seekBar) {
        int tipValue;
        
        if (brightnessTab.isChecked()) {
            tipValue = state.brightness;
        } else if (contrastTab.isChecked()) {
            tipValue = state.contrast;
        } else if (saturationTab.isChecked()) {
            tipValue = state.saturation;
        } else {
            // With no tab checked there is no value to show, so no tip appears.
            return;
        }

		showSeekBarTip(seekBar, formatPercent(tipValue));
		invalidateEditor();
	}

	@Override
	public void onTouchEnd(ToolSeekBar seekBar) {
        setTip((String)null);
        // A copy is saved so that later drags, which mutate state in place, do not alter the
        // stored undo entry.
        undoStack.saveState(state.copy());
        setHasChanges(true);
	}

    @Override
    public void onApplyUndoState(UndoState undoState) {
        // The initial entry resets to neutral and clears the change flag; other entries are copied
        // for the same reason onTouchEnd copies.
        if (undoState instanceof UndoManager.InitialPluginState) {
            setState(new ColorState());
            setHasChanges(false);
        } else {
            AppLog.assertTrue(undoState instanceof ColorState);
            setState(((ColorState) undoState).copy());
        }
        // The seek bar and the snapshot are both brought in line with the restored values.
        initSelectionPaints();
        createExecutor();
    }
    
    @Override
    public boolean hasUndoState() {
        return true;
    }

	@Override
    public void onClick(View view) {
        
		// Clicking a tab only switches which value the seek bar edits, and all three values are
		// kept.
		if (view == brightnessTab) {
			if (!brightnessTab.isChecked()) {
				brightnessTab.setChecked(true);
				contrastTab.setChecked(false);
				saturationTab.setChecked(false);
			}
		} else if (view == contrastTab) {
			if (!contrastTab.isChecked()) {
				brightnessTab.setChecked(false);
				contrastTab.setChecked(true);
				saturationTab.setChecked(false);
			}
		} else if (view == saturationTab) {
			if (!saturationTab.isChecked()) {
				brightnessTab.setChecked(false);
				contrastTab.setChecked(false);
				saturationTab.setChecked(true);
			}
		}

		initSelectionPaints();

	}
    
    /**
     * Applies a brightness, saturation, and contrast adjustment to the data.
     */
    private void applyColorMatrix(float contrast, float brightness, float saturation) {
      
      // These are per-channel luminance weights that sum to 1, so a fully desaturated pixel
      // becomes their weighted gray.
      float rwgt = 0.213f;
      float rwgt1 = (1.0f-saturation)*rwgt;
      float gwgt = 0.715f;
      float gwgt1 = (1.0f-saturation)*gwgt;
      float bwgt = 0.072f;
      float bwgt1 = (1.0f-saturation)*bwgt;
            
      // Each color row mixes the channels by (1−s)·weight plus s on the diagonal and scales by
      // contrast; for example, s=0 gives three identical gray rows and s=1 gives the identity
      // times contrast. The fifth column adds brightness, and the alpha row keeps alpha unchanged.
      float[] m = {
              ((rwgt1+saturation)*contrast),(gwgt1)*contrast, (bwgt1)*contrast,0,brightness, 
              rwgt1*contrast,(saturation+gwgt1)*contrast,(bwgt1)*contrast,0,brightness,  
              (rwgt1)*contrast,gwgt1*contrast,(bwgt1+saturation)*contrast,0,brightness,     
              0, 0, 0, 1, 0};
      
      ColorMatrix cm = new ColorMatrix(m);
      ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
        
      paint.setColorFilter(cmcf);
      // The source is always the image bitmap, not the snapshot, so repeated renders replace the
      // result rather than stacking adjustments.
      snapshotCanvas.drawBitmap(getImageBitmap(), 0, 0, paint);
    }
}
