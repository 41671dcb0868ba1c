/*
 * Stretches or squeezes the image horizontally and vertically, using one seek bar shared by two
 * mode tabs. The settings live in a DietState. Seek changes write into it and redraw a live
 * preview in onDrawBelow, each touch release pushes a copy onto the undo stack, and undo restores
 * a copy through applyState. onImageChanged applies the same scale factors to produce the final
 * bitmap. createToolbarView must run before onStart, since applyState sets the tabs and seek bar.
 */
package com.ixneren.photosuite.editor.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.FloatTweener;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;
import com.ixneren.photosuite.resources.R;

public class DietPlugin extends EditorPlugin implements View.OnClickListener, ToolSeekBar.SeekListener {

	/**
	 * Values are seek positions from 0 to 100, where 50 means unchanged; the checked flags record
	 * which tab the seek bar edits. The shallow clone in copy is enough because every field is a
	 * primitive.
	 */
	private static class DietState implements UndoState, Cloneable{
		boolean horizontalChecked = true;
		boolean verticalChecked = false;
		int horizontalValue = 50;
		int verticalValue = 50;
		
		public DietState copy(){
			try {
				return (DietState) clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Hides the preview until the opening zoom animation finishes.
	 */
	private boolean firstRun = true;
	private Matrix matrix = new Matrix();
	private DietState state;
	
	private ToolbarTabButton horizontalTab;
	private ToolbarTabButton verticalTab;
	private View secondaryToolbar2;
	private ToolSeekBar seekBar;
	
	@Override
	public void onResume() {
		this.setUndoEnabled(true);
	}
	
	@Override
	public View createToolbarView() {
		View toolbarView = getLayoutInflater().inflate(R.layout.plugin_diet, null);
		secondaryToolbar2 = getLayoutInflater().inflate(R.layout.plugin_diet_secondary, null);
		
		seekBar = (ToolSeekBar) secondaryToolbar2.findViewById(R.id.factor);
		seekBar.setMax(100);
		seekBar.setStickyCenter(true);
		seekBar.setOnSeekBarChangeListener(this);
		
		horizontalTab = (ToolbarTabButton) toolbarView.findViewById(R.id.mode_horizontal);
		horizontalTab.setOnClickListener(this);
		horizontalTab.setDimmedWhenNotChecked(true);
		verticalTab = (ToolbarTabButton) toolbarView.findViewById(R.id.mode_vertical);
		verticalTab.setOnClickListener(this);
		verticalTab.setDimmedWhenNotChecked(true);
		
		return toolbarView;
	}

	@Override
	public void onStart() {
		super.onStart();
		this.setTouchMode(TouchMode.BLOCK);
		showSecondaryToolbar(secondaryToolbar2, getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_small));
		
		// A fresh default state resets the settings each time the plugin starts.
		applyState(new DietState());
		this.setUndoEnabled(true);
		
		float scale = getFitScale(48);
		
		getHost().animateTo(getScreenWidth()/2, getScreenHeight()/2, scale, new FloatTweener.FinishCallback() {			
			
			@Override
			public void onFinished() {
				firstRun = false;
				setUndoEnabled(false);
				invalidateEditor();
			}
		});
	}
	
	private void applyState(DietState state) {
		// On the first call a default state is used for comparison, so default settings report no
		// change.
		if (this.state==null) {
			this.state = new DietState();
		}

		// Only the two values count as changes; switching tabs alone does not.
		boolean hasChanges = (this.state.horizontalValue!=state.horizontalValue 
				|| this.state.verticalValue!=state.verticalValue);
		
		this.state = state;
		horizontalTab.setChecked(state.horizontalChecked);
		verticalTab.setChecked(state.verticalChecked);
		seekBar.setProgress(state.horizontalChecked? state.horizontalValue : state.verticalValue);
		
		setHasChanges(hasChanges);
	}
	

	@Override
	public void onPause() {
		if (seekBar!=null) {
			seekBar.setOnSeekBarChangeListener(null);
		}
		if (horizontalTab!=null) {
			horizontalTab.setOnClickListener(null);
		}
		if (verticalTab!=null) {
			verticalTab.setOnClickListener(null);
		}
		super.onPause();
	}

	@Override
	public void onDrawBelow(Canvas canvas) {	
		if (firstRun) {
			return;
		}
		
		computeImageMatrix(matrix);
		float cx = canvas.getWidth()/2;
		float cy = canvas.getHeight()/2;
				
		// Horizontal uses 100 minus the value, so moving the slider up narrows the image: 70 gives
		// toScale(30) = 0.95. Vertical uses the value directly, so 70 gives 1.05.
		if (state.horizontalValue!=50) {
			float scale = toScale(100-state.horizontalValue);
			// Scaling about the canvas centre after computeImageMatrix stretches the image around
			// the screen centre.
			matrix.postScale(scale, 1, cx,cy);
		}
		
		if (state.verticalValue!=50) {
			float scale = toScale(state.verticalValue);
			matrix.postScale(1, scale, cx,cy);
		}		
		canvas.drawBitmap(getImageBitmap(), matrix, null);
	}
	
	/**
	 * Linear mapping of 0 through 100 to 0.875 through 1.125, with 50 giving exactly 1.
	 */
	private static float toScale(int n) {
		return 1+(n-50)/400.0f;
	}

	@Override
	public void onImageChanged() {
		Bitmap src = getImageBitmap();
		int w = src.getWidth();
		int h = src.getHeight();
		
		matrix.reset();

		int cx = w/2;
		int cy = h/2;
		if (state.horizontalValue!=50) {
			float scale = toScale(100-state.horizontalValue);
			matrix.postScale(scale, 1, cx,cy);
		}
		
		if (state.verticalValue!=50) {
			float scale = toScale(state.verticalValue);
			matrix.postScale(1, scale, cx,cy);
		}
		
		// A bitmap created through a matrix takes the size of the transformed bounds, so the
		// output's width or height changes with the scale.
		Bitmap target = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
		setImageBitmap(target);
	}
	
	@Override
	public void onProgressChanged(ToolSeekBar seekBar, int progress,
			boolean fromUser) {
		
		// The checked tab decides which value the slider edits.
		if (horizontalTab.isChecked()) {
			state.horizontalValue = progress;
		} else {
			state.verticalValue = progress;
		}
		
		invalidateEditor();
	}
	
	@Override
	public void onTouchStart(ToolSeekBar seekBar) {

	}
	
	@Override
	public void onTouchEnd(ToolSeekBar seekBar) {
		// A copy is stored so that later slider moves do not change the saved state.
		undoStack.saveState(state.copy());
		setHasChanges(true);
	}	
	
	@Override
	public boolean hasUndoState() {
		return true;
	}
	
	@Override
	public void onApplyUndoState(UndoState state) {
		// The initial plugin state restores the defaults and clears the change flag.
		if (state instanceof UndoManager.InitialPluginState) {
			applyState(new DietState());
			setHasChanges(false);
		} else {
			AppLog.assertTrue(state instanceof DietState);
			applyState(((DietState) state).copy());
		}
	}	
	
	@Override
	public void onClick(View v) {
		// Clicking the tab that is already checked does nothing; switching moves the seek bar to
		// that tab's stored value.
		if (v==horizontalTab && !horizontalTab.isChecked()) {
			horizontalTab.setChecked(true);
			verticalTab.setChecked(false);
			state.horizontalChecked = true;
			state.verticalChecked = false;
			seekBar.setProgress(state.horizontalValue);
		} else if (v==verticalTab && !verticalTab.isChecked()) {
			horizontalTab.setChecked(false);
			verticalTab.setChecked(true);
			state.horizontalChecked = false;
			state.verticalChecked = true;
			seekBar.setProgress(state.verticalValue);
		}
		
	}
}
