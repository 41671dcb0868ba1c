/*
 * Warps the image with finger gestures in four modes. SMUDGE drags the centre of a 3×3 mesh over
 * the brush area while the finger moves, ENLARGE and SHRINK push a 50×50 mesh around the point
 * where the finger lifts, and MOVE pans the view. Edits go into workBitmap, a mutable copy made in
 * onStart: each stroke cuts touchedRegion from it around the brush, warps it through meshPoints
 * with drawBitmapMesh and draws the result back at touchBounds. Each completed stroke is saved as
 * an undo snapshot, onApplyUndoState restores snapshots, and onImageChanged copies workBitmap into
 * the image bitmap. Brush size comes from a 0–100 seek bar on a secondary toolbar, shown in every
 * mode except MOVE.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.common.math.Interpolation;
import com.ixneren.common.math.LineSegment;
import com.ixneren.common.math.Point2D;
import com.ixneren.photosuite.editor.FloatTweener;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

public class ReshapePlugin extends EditorPlugin implements ToolSeekBar.SeekListener {

	/**
	 * A vertex grid stored as interleaved x,y pairs in touchedRegion coordinates; it holds 9
	 * vertices for SMUDGE and 2500 for ENLARGE and SHRINK.
	 */
	private float[] meshPoints;
	/**
	 * The last image point at which the smudge mesh was advanced; the next step is measured from
	 * it.
	 */
	private float lastX;
	private float lastY;
	/**
	 * The brush box in image pixels, clamped to the image; touchedRegion and the warped result
	 * share its origin.
	 */
	private Rect touchBounds = new Rect();
	private Bitmap workBitmap;
	/**
	 * Pixels under the brush, captured when the stroke starts and left unchanged during a smudge;
	 * null when no stroke is active or the box was empty.
	 */
	private Bitmap touchedRegion;
	private Canvas workCanvas;
	/**
	 * The minimum smudge step, in image pixels because it is compared with mapped touch points.
	 */
	private float touchSlop = 5;
	private Matrix transformMatrix = new Matrix();
	private float[] touchPoint = new float[2];
	/**
	 * Keeps workBitmap hidden until the opening animation in onStart finishes.
	 */
	private boolean isLoading = true;
	private Paint meshPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private ToolbarTabButton smudgeButton;
	private ToolbarTabButton enlargeButton;
	private ToolbarTabButton shrinkButton;
	private ToolbarTabButton moveButton;
	private ToolSeekBar brushSeekBar;
	private View secondaryToolbar5;
	private int brushSize;
	private int minBrushSize;
	private int maxBrushSize;
	
	private enum ReshapeMode {
		SMUDGE,
		ENLARGE,
		SHRINK,
		MOVE
	}
	
	private ReshapeMode mode = ReshapeMode.SMUDGE;
	private Point2D touchDownPoint = new Point2D();

	@Override
	public View createToolbarView() {
		LayoutInflater layoutInflater = getLayoutInflater();
		
		View tabView = layoutInflater.inflate(com.ixneren.photosuite.lib.R.layout.plugin_reshape, null);
		
		secondaryToolbar5 = layoutInflater.inflate(com.ixneren.photosuite.lib.R.layout.plugin_reshape_secondary, null);
		brushSeekBar = (ToolSeekBar) secondaryToolbar5.findViewById(com.ixneren.photosuite.lib.R.id.brush_radius);
		brushSeekBar.setMax(100);
		brushSeekBar.setOnSeekBarChangeListener(this);

		smudgeButton = (ToolbarTabButton) tabView.findViewById(com.ixneren.photosuite.lib.R.id.mode_smudge);
		smudgeButton.setDimmedWhenNotChecked(true);
		smudgeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = ReshapeMode.SMUDGE;
				initSelectionPaints();
			}
		});
		
		enlargeButton = (ToolbarTabButton) tabView.findViewById(com.ixneren.photosuite.lib.R.id.mode_enlarge);
		enlargeButton.setDimmedWhenNotChecked(true);
		enlargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = ReshapeMode.ENLARGE;
				initSelectionPaints();
			}
		});
		
		shrinkButton = (ToolbarTabButton) tabView.findViewById(com.ixneren.photosuite.lib.R.id.mode_shrink);
		shrinkButton.setDimmedWhenNotChecked(true);
		shrinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = ReshapeMode.SHRINK;
				initSelectionPaints();
			}
		});
		
		moveButton = (ToolbarTabButton) tabView.findViewById(com.ixneren.photosuite.lib.R.id.mode_move);
		moveButton.setDimmedWhenNotChecked(true);
		moveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = ReshapeMode.MOVE;
				initSelectionPaints();
			}
		});
	
		return tabView;
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		getHost().showHelp(new int[] { com.ixneren.photosuite.lib.R.layout.help_plugin_reshape_1},
				new String[] { "help_video_reshape" });

		mode = ReshapeMode.SMUDGE;
		initSelectionPaints();
				
		// The default brush is 36 dp. The minimum is 24 dp or 5% of the shorter screen side,
		// whichever is smaller, and the maximum is 30% of that side; e.g. 324 on a 1080-pixel-wide
		// portrait screen.
		float median = DensityUtils.dpToPx(getContext(), 36);
		minBrushSize = (int) Math.min(DensityUtils.dpToPx(getContext(), 24), Math.min(getScreenHeight(),getScreenWidth()) * 0.05f);
		maxBrushSize = (int)(Math.min(getScreenHeight(),getScreenWidth()) * 0.3f);
		
		brushSize = (int)median;
		
		// Places the seek bar at the default size within min..max, the inverse of the mapping in
		// onProgressChanged.
		brushSeekBar.setProgress((int)Interpolation.interpolate(minBrushSize, maxBrushSize, brushSize, 0, 100));
		
		// A mutable copy, so edits reach the image bitmap only through onImageChanged.
		workBitmap = getImageBitmap().copy(getImageBitmap().getConfig(), true);
		workCanvas = new Canvas(workBitmap);
		setTouchMode(TouchMode.SINGLE_FINGER);
		isLoading = true;
		// Undo stays enabled while the view animates; it is turned off, and drawing resumes, once
		// animateTo reports completion.
		setUndoEnabled(true);
		getHost().animateTo(getImageScreenCenterX(),
				getImageScreenCenterY(), getImageScale(),
				new FloatTweener.FinishCallback() {
					@Override
					public void onFinished() {
						isLoading = false;
						setUndoEnabled(false);
						invalidateEditor();
					}
				});
	}

	@Override
	public void clearState() {
		workCanvas = null;
		workBitmap = null;
		touchedRegion = null;
		super.clearState();
	}
	
	@Override
	public void onPause() {
		if (brushSeekBar != null) {
			brushSeekBar.setOnSeekBarChangeListener(null);
		}
		
		if (smudgeButton != null) {
			smudgeButton.setOnClickListener(null);
		}
		if (enlargeButton != null) {
			enlargeButton.setOnClickListener(null);
		}
		if (shrinkButton != null) {
			shrinkButton.setOnClickListener(null);
		}
		if (moveButton != null) {
			moveButton.setOnClickListener(null);
		}

		super.onPause();
	}

	@Override
	public void onDrawBelow(Canvas c) {
		if (!isLoading) {
			computeImageMatrix(transformMatrix);
			c.drawBitmap(workBitmap, transformMatrix, null);
		}
	}
	
	@Override
	public void onImageChanged() {
		Bitmap bitmap = getImageBitmap();
		Canvas canvas = new Canvas(bitmap);
		transformMatrix.reset();
		canvas.drawBitmap(workBitmap, transformMatrix, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		int action = event.getActionMasked();
		Matrix screenToImageMatrix = getHost().getScreenToBitmapMapping();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// MOVE only records the start point. The other modes show the brush panel, and SMUDGE
			// also captures the brush region here because it warps while dragging.
			if (mode == ReshapeMode.MOVE) {
				touchDownPoint.x = event.getX();
				touchDownPoint.y = event.getY();
			} else {
				if (mode == ReshapeMode.SMUDGE) {
					touchPoint[0] = event.getX();
					touchPoint[1] = event.getY();
				
					screenToImageMatrix.mapPoints(touchPoint);
					createExecutor();
				}
				
				setPanelPosition(brushSize, event.getX(), event.getY());

				invalidateEditor();
			}
			ret = true;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mode == ReshapeMode.MOVE) {
				getHost().resetImage();
			} else {
				// Only a completed lift commits. ENLARGE and SHRINK capture and warp the region at
				// the lift point in one step, then every brush mode saves an undo snapshot. A
				// CANCEL saves nothing, though smudge pixels already drawn stay in workBitmap.
				if (action == MotionEvent.ACTION_UP) {
					// one drag set. let's store in undo stack
					if (mode == ReshapeMode.ENLARGE || mode == ReshapeMode.SHRINK) {
						touchPoint[0] = event.getX();
						touchPoint[1] = event.getY();
						
						screenToImageMatrix.mapPoints(touchPoint);
						createExecutor();
						applyBrushStroke();
					}

					saveUndoBitmap(workBitmap);
					setHasChanges(true);
					resetPanel();
				} else {
					resetPanel();
				}
	
				touchedRegion = null;
				invalidateEditor();
			}
				
			ret = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == ReshapeMode.MOVE) {
				float dx = event.getX() - touchDownPoint.x;
				float dy = event.getY() - touchDownPoint.y;
				// Pans by the change since the previous event, then moves the reference point, so
				// each step adds only the new offset.
				getHost().zoomAt(getImageScreenCenterX() + dx, getImageScreenCenterY() + dy, getImageScale());
				touchDownPoint.x = event.getX();
				touchDownPoint.y = event.getY();
			} else if (mode == ReshapeMode.SMUDGE){			
				
				// Replays the batched historical positions first, so fast drags smudge at every
				// sampled point and not just the last one.
				for (int i=0; i<event.getHistorySize(); i++) {
					touchPoint[0] = event.getHistoricalX(i);
					touchPoint[1] = event.getHistoricalY(i);
					
					screenToImageMatrix.mapPoints(touchPoint);
					applyBrushStroke();
				}

				touchPoint[0] = event.getX();
				touchPoint[1] = event.getY();
				
				screenToImageMatrix.mapPoints(touchPoint);
				applyBrushStroke();

				invalidateEditor();
			}
			ret = true;
			break;
		}
		return ret;
	}

	@Override
	public void onApplyUndoState(UndoState state) {
		if (state instanceof UndoManager.InitialPluginState) {
			workBitmap.eraseColor(0);
			workCanvas.drawBitmap(getImageBitmap(), 0, 0, null);
			setHasChanges(false);
			invalidateEditor();
		} else {
			loadCachedBitmap(((ImageState)state).getBitmapId(), new ResultCallback<Bitmap>() {
				@Override
				public void onResult(Bitmap result) {
					if (result != null) {
						workBitmap.eraseColor(0);
						workCanvas.drawBitmap(result, 0, 0, null);
						setHasChanges(true);
						invalidateEditor();
					}
				}
			});
		}			
	}
	
	@Override
	public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
		// Maps progress 0–100 back onto minBrushSize..maxBrushSize in screen pixels; the host
		// receives that size divided by the image scale.
		brushSize = (int) Interpolation.interpolate(0, 100, brushSeekBar.getProgress(), minBrushSize, maxBrushSize);
		getHost().setBrushSize((int)(brushSize / getImageScale()));
		
		invalidateEditor();
	}
	
	@Override
	public void onTouchStart(ToolSeekBar seekBar) {
		getHost().setBrushSize((int)(brushSize / getImageScale()));
		getHost().setShowBrushSize(true);
	}

	@Override
	public void onTouchEnd(ToolSeekBar seekBar) {
		getHost().setShowBrushSize(false);
	}
	
	@Override
	public void onDrawAt(float screenX, float screenY, Canvas c) {
		// Places the point (screenX, screenY) of workBitmap at the centre of c, magnified by the
		// image scale.
		transformMatrix.reset();
		transformMatrix.postTranslate(-screenX, -screenY);
		transformMatrix.postScale(getImageScale(), getImageScale());
		transformMatrix.postTranslate(c.getWidth()/2, c.getHeight()/2);
		c.drawBitmap(workBitmap, transformMatrix, null);
	}
	
	private void initSelectionPaints() {
		smudgeButton.setChecked(mode == ReshapeMode.SMUDGE);
		enlargeButton.setChecked(mode == ReshapeMode.ENLARGE);
		shrinkButton.setChecked(mode == ReshapeMode.SHRINK);
		moveButton.setChecked(mode == ReshapeMode.MOVE);
		// MOVE has no brush, so the size toolbar is hidden.
		if (mode == ReshapeMode.MOVE) {
			hideSecondaryToolbar();
		} else {
			Resources res = getContext().getResources();
			showSecondaryToolbar(secondaryToolbar5, res.getDimensionPixelSize(com.ixneren.photosuite.lib.R.dimen.photosuite_editor_toolbar_secondary_small));
		}
	}

	private void createExecutor() {
		float x = touchPoint[0];
		float y = touchPoint[1];
		
		Rect imgBounds = touchBounds;

		// The brush radius in image pixels. For example, brushSize 90 at scale 1.5 gives r = 60,
		// so a touch at (30, 200) yields left 0, right 90, top 140 and bottom 260 on a large
		// enough image.
		float r = brushSize / getImageScale();
		int meshSteps;
		imgBounds.left = (int) Math.max(x - r, 0);
		imgBounds.top = (int) Math.max(y - r, 0);
		// Right and bottom are kept at least at left and top, so a touch beyond the image edge
		// gives an empty box rather than a negative one.
		imgBounds.right = (int) Math.max(imgBounds.left, Math.min(x + r, getImageWidth()));
		imgBounds.bottom = (int) Math.max(imgBounds.top, Math.min(y + r, getImageHeight()));
		
		if (mode == ReshapeMode.SMUDGE) {
			meshSteps = 3;
			initMesh(imgBounds.width(), imgBounds.height(), meshSteps);	
		} else {
			meshSteps = 50;
			initMesh(imgBounds.width(), imgBounds.height(), meshSteps);			
		}
		
		lastX = x;
		lastY = y;
		// With an empty box, touchedRegion keeps its previous value (null after a stroke ended),
		// and strokes then draw nothing.
		if (imgBounds.width() > 0 && imgBounds.height() > 0) {
			touchedRegion = Bitmap.createBitmap(workBitmap, imgBounds.left, imgBounds.top, imgBounds.width(), imgBounds.height());
		}
	}
	
	private void initMesh(float width, float height, int steps) {
		meshPoints = new float[steps * steps * 2];
		for (int y=0; y<steps; y++) {
			// Builds a uniform grid with spacing width/(steps-1) and height/(steps-1); e.g. steps
			// 3 over a 120×120 box gives vertices at 0, 60 and 120. The x values are written with
			// the loop indices swapped, which still puts column y at y times the spacing.
			float fy = y * (height / (steps -1));
			float fx = y * (width / (steps -1));
			for (int x=0; x<steps; x++) {
				meshPoints[(steps *x + y) * 2] = fx;
				meshPoints[((steps * y + x) * 2) + 1] = fy;
			}
		}
	}
	
	private void applyBrushStroke() {
		float x = touchPoint[0];
		float y = touchPoint[1];
		
		if (touchedRegion != null) {
			Bitmap bitmap = Bitmap.createBitmap(touchedRegion.getWidth(), 
					touchedRegion.getHeight(), 
					touchedRegion.getConfig());
			
			Canvas canvas = new Canvas(bitmap);
			if (mode == ReshapeMode.SMUDGE) {
				float dx = x - lastX;
				float dy = y - lastY;
								
				// Returns before updating lastX and lastY, so small moves accumulate until the
				// distance from the last applied point reaches touchSlop; points outside the brush
				// box are ignored.
				if ((dx*dx + dy*dy) < touchSlop * touchSlop || 
						!touchBounds.contains((int)x,(int)y)) {
					return;
				}
				
				// Mesh offsets accumulate over the whole drag, and each draw warps the same
				// captured touchedRegion, so the result reflects the total drag rather than
				// stacked warps.
				moveMeshPoint(dx, dy);
				
				// 2×2 cells over the 3×3 vertex grid.
				canvas.drawBitmapMesh(touchedRegion, 2, 2, meshPoints, 0, null, 0, meshPaint);
			} else { 
				applyEnlargeShrink();
				// 49×49 cells over the 50×50 grid built for these modes.
				canvas.drawBitmapMesh(touchedRegion, 49, 49, meshPoints, 0, null, 0, meshPaint);
			}
			
			// The freshly warped bitmap replaces the brush box in workBitmap.
			workCanvas.drawBitmap(bitmap, touchBounds.left, touchBounds.top, null);
		} 

		lastX = x;
		lastY = y;
	}

	// Shifts the center vertex of the 3x3 smudge mesh.
	private void moveMeshPoint(float dx, float dy) {
		// The vertex moves a fifth of the finger step; e.g. a 20-pixel drag moves it 4 pixels.
		meshPoints[8] += dx / 5f;
		meshPoints[9] += dy / 5f;
	}
	
	private void applyEnlargeShrink() {
		// The circle is centred at (r, r) in region coordinates, with r half the box width.
		float r = touchBounds.width() * 0.5f;
		Point2D p0 = new Point2D(r, r);
		LineSegment touchLine = new LineSegment();

		Point2D p = new Point2D();
		Point2D p1 = new Point2D();

		for (int x=0; x<50; x++) {
			for (int y=0; y<50; y++) {
				int index = (y * 50 + x) * 2;
				p.set(meshPoints[index], meshPoints[index+ 1]);

				touchLine.set(p0.x, p0.y, p.x, p.y);
				float ref = touchLine.length();
				
				// Only vertices strictly inside the circle move. For example, with r = 50 a vertex
				// at (50, 70) is 20 away and moves, while the corner (0, 0), about 70.7 away,
				// stays.
				if (ref < r) {
					touchLine.pointAlong(r, p1, false);					
					touchLine.set(p1.x, p1.y, p.x, p.y);
					// The segment from the point at distance r to the vertex is scaled by 0.96 for
					// ENLARGE or 1.04 for SHRINK, and pointAlong places the vertex at that length.
					float f = mode == ReshapeMode.ENLARGE ? 0.96f : 1.04f;
					touchLine.pointAlong(touchLine.length() * f, p, false);
					meshPoints[index] = p.x;
					meshPoints[index + 1] = p.y;
				}
			}
		}
	}
}
