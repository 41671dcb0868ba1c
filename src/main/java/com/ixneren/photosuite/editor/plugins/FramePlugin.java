/*
 * Lets the user pick a decorative frame from the content registry's frame list and previews it
 * around the image. createToolbarView builds the icon strip, and onStart selects the host's
 * current frame and animates the image to a fitting scale. Once that animation ends,
 * initSelectionPaints decodes the frame bitmap and computes the source and destination points that
 * onDrawBelow hands to FrameMatrixCalculator. The chosen frame id reaches the host only through
 * onImageChanged, and is recorded in the undo state by captureUndoState.
 */
package com.ixneren.photosuite.editor.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.media.model.Frame;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.content.packs.ContentRegistry;
import com.ixneren.photosuite.editor.DocumentStorage;
import com.ixneren.photosuite.editor.FloatTweener;
import com.ixneren.photosuite.editor.FrameMatrixCalculator;
import com.ixneren.photosuite.res.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This plugin add a frame to the image.
 */
public class FramePlugin extends EditorPlugin {
	private HorizontalIconListView frameList;
	private int selectedIndex;
	private Bitmap frameBitmap;
	private List<Frame> frames;
	/**
	 * Stays true while the fit animation runs, so onDrawBelow draws nothing and skips the change
	 * check; the animation's finish callback clears it.
	 */
	private boolean loading = true;
	/**
	 * Point sets returned by FrameMatrixCalculator.computeFrameMatrices, replaced whenever the
	 * selection or the layout changes.
	 */
	private int[][] srcPoints = new int[4][2];
	private int[][] dstPoints = new int[4][2];
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	@Override
	public void onResume() {
		setUndoEnabled(true);
		setAnimateToolbar(false);
	}

	@Override
	public View createToolbarView() {
		View view = getLayoutInflater().inflate(R.layout.plugin_frame, null);
		frameList = (HorizontalIconListView) view.findViewById(R.id.palette_frames);

		ContentRegistry contentRegistry = ContentRegistry.getInstance(getContext());
		frames = contentRegistry.getFrames();
		List<HorizontalIconListView.IconItem> icons = new ArrayList<HorizontalIconListView.IconItem>(frames.size());
		
		for (int i=0;i<frames.size(); i++){
			Frame frame = frames.get(i);
			// Entry 0 always shows the generic cancel icon and the "none" label instead of its own
			// icon, so the frame list is expected to begin with the empty frame.
			if (i==0) {
				HorizontalIconListView.IconItem item = new HorizontalIconListView.IconItem(R.drawable.ic_cancel, R.string.none);
				item.setAlignment(HorizontalIconListView.IconAlignment.CENTER);
				icons.add(item);
			} else {
				if (frame.getIconUri().isFromResources()) {
					icons.add(new HorizontalIconListView.IconItem(frame.getIconUri().getResourceId(getContext())));
				} else {
					icons.add(new HorizontalIconListView.IconItem(DocumentStorage.getFrameIconPath(getContext(), frame)));
				}
			}
		}
		
		frameList.setSelectedColor(getContext().getResources().getColor(R.color.photosuite_editor_background_toolbar_selected));
		frameList.setSelectionMarkType(HorizontalIconListView.SelectionMarkType.RECT);
		frameList.setIcons(icons);

		frameList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
			@Override
			public void onIconClick(int index) {
				AnalyticsProvider.getAnalytics().logEvent("frameClick", new String[]{String.valueOf(index)});
				frameList.setSelectedIndex(index);
				// Clicking the already selected icon does not decode the frame bitmap again.
				if (selectedIndex != index) {
					selectedIndex = index;
					initSelectionPaints();
					invalidateEditor();
				}
			}
		});

		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		setTouchMode(TouchMode.BLOCK);
		selectedIndex = 0;
		// There is no break, so if several frames share the host's id the last one wins; with no
		// match, index 0 stays selected.
		for (int i = 0; i < frames.size(); i++) {
			if (frames.get(i).getId().equals(getHost().getFrameId())) {
				selectedIndex = i;
			}
		}
		frameList.setSelectedIndex(selectedIndex);
		loading = true;

		// Frame geometry is computed only after the animation ends, since computeFrameMatrices
		// reads the host's image center and the image scale.
		float destFittingScale = getFitScale(48);
		getHost().animateTo(getScreenWidth() / 2, getScreenHeight() / 2, destFittingScale, new FloatTweener.FinishCallback() {

			@Override
			public void onFinished() {
				loading = false;
				getHost().setMirrored(false, false);
				initSelectionPaints();
				invalidateEditor();
			}
		});
	}
	
	@Override
	public void clearState() {
		super.clearState();
		getHost().setMirrored(true, false);
	}

	@Override
	public void onPause() {
		if (frameList != null) {
			frameList.setOnIconClickListener(null);
		}
		super.onPause();
	}

	@Override
	public void onDrawBelow(Canvas canvas) {
		if (loading) {
			// nothing to draw yet
		} else {
			Frame frame = frames.get(selectedIndex);

			// A change exists when the selected id differs from the host's, except that selecting
			// "no_frame" while the host's frame id is null is not a change; for example, a null
			// host id with "no_frame" selected gives false.
			setHasChanges(!frame.getId().equals(getHost().getFrameId()) && (!frame.getId().equals("no_frame") || getHost().getFrameId() != null));

			// frameBitmap can still hold the previous frame after "no_frame" is chosen, so index 0
			// is tested here as well.
			if (selectedIndex != 0 && frameBitmap != null) {
				FrameMatrixCalculator.drawFrame(canvas, frameBitmap, srcPoints, dstPoints, paint);
			}
		}
	}

	@Override
	public void onImageChanged() {
		Frame frame = frames.get(selectedIndex);
		if (!frame.getId().equals(getHost().getFrameId())) {
			getHost().setFrameId(frame.getId());
		}
	}

	@Override
	public UndoState captureUndoState() {
		Frame frame = frames.get(selectedIndex);
		return getHost().getUndoManager().createImageState(getImageBitmap(), frame.getId());
	}

	private void initSelectionPaints() {
		Frame frame = frames.get(selectedIndex);
		// For "no_frame" the previous bitmap and points are left untouched.
		if (!frame.getId().equals("no_frame")) {
			frameBitmap = DocumentStorage.decodeFrameImage(getContext(), frame);
			int[][][] computeFrameMatrices = FrameMatrixCalculator.computeFrameMatrices(
					frame,
					frameBitmap,
					getHost().getImageScreenCenterX(),
					getHost().getImageScreenCenterY(),
					getImageBitmap(),
					getImageScale()
					);
			srcPoints = computeFrameMatrices[0];
			dstPoints = computeFrameMatrices[1];

		}
	}

	@Override
	public void onLayoutChanged(int left, int top, int right, int bottom) {
		// Screen geometry moved, so both point sets are recomputed from the new image center.
		initSelectionPaints();
	}

	@Override
	public boolean hasUndoState() {
		return true;
	}
}
