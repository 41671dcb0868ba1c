/*
 * Composites a cut-out of the editor's current image (the patch) over a background photo the user
 * picks, and lets the user place, scale and rotate the patch and hide parts of it. onStart either
 * rebuilds a saved session through createExecutor, or allocates half-resolution erase and restore
 * masks and opens the picker, whose result arrives in onActivityResult. Each frame, onDrawBelow
 * draws the background, rebuilds mixedBitmap from the source and masks when a stroke has changed
 * it, and draws it at mixScale, mixRotation and imageCenter. Touches are routed by mode: MOVE
 * drags the patch, ERASE and RESTORE stamp into the erase mask and merge it into the restore mask
 * on release, and CLEAR flood-fills in a background task. onImageChanged flattens the result at
 * background resolution and stores the layers and the placement ratios that captureUndoState
 * records. backgroundMatrix and touchPoint are shared scratch values that most drawing and mapping
 * methods overwrite.
 */
package com.ixneren.photosuite.editor.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixneren.common.Files;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.ColorUtils;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.FloodFill;
import com.ixneren.common.android.media.BrushRenderer;
import com.ixneren.common.android.media.model.DrawingBrush;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.MixImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.common.math.Interpolation;
import com.ixneren.common.math.Point2D;
import com.ixneren.common.math.Quad;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photosuite.resources.R;
import com.ixneren.photosuite.editor.BitmapLoader;
import com.ixneren.photosuite.editor.DocumentStorage;
import com.ixneren.photosuite.editor.PhotoPickerFactory;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.MultiTouchGestureDetector;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives seek-bar changes for strength or opacity and gesture callbacks for pan and pinch;
 * single-finger touches reach it through onInterceptTouch.
 */
public class MixPlugin extends EditorPlugin implements ToolSeekBar.SeekListener, MultiTouchGestureDetector.Listener {

	private TextView seekBarTitle;
	private ToolbarTabButton selectTab;
	private ToolbarTabButton clearTab;
	private ToolbarTabButton eraseTab;
	private ToolbarTabButton restoreTab;
	private ToolbarTabButton moveTab;
	/**
	 * SELECT_BACKGROUND waits for the picker, CLEAR flood-erases by color on tap, ERASE and
	 * RESTORE paint hide or show strokes, and MOVE lets the patch be dragged, scaled and rotated.
	 */
	private enum MixMode {
		SELECT_BACKGROUND, CLEAR, ERASE, RESTORE, MOVE
	};
	
	/**
	 * Background photo as loaded, already turned upright by its EXIF rotation; null until a picker
	 * result or a saved session supplies one, and onDrawBelow and updateBackgroundMatrix return
	 * early while it is null.
	 */
	private Bitmap backgroundBitmap;
	private int handleSize;
	/**
	 * Path of the chosen background, saved with the document in onImageChanged so createExecutor
	 * can reload it.
	 */
	private String imagePath;

	/**
	 * Seek-bar value for CLEAR mode; floodEraseAt turns it into a fill tolerance of 5 +
	 * clearStrength/3, e.g. 50 gives 21.
	 */
	private int clearStrength;
	private int eraseOpacity;
	/**
	 * Distance in patch pixels between brush stamps, set at each ERASE or RESTORE touch-down.
	 */
	private float eraseSpacing;
	/**
	 * The patch: the editor image at onStart, or the saved patch when a session is restored; the
	 * mask and mixed bitmaps are sized from it.
	 */
	private Bitmap sourceBitmap;

	/**
	 * Full-size patch with the masks applied, rebuilt by redrawMixedLayer; it is what is drawn on
	 * screen and flattened into the result.
	 */
	private Bitmap mixedBitmap;
	private Canvas mixedCanvas;
	/**
	 * Half-resolution layer for the stroke in progress (w/2+1 by h/2+1); cleared at touch-down and
	 * merged into the restore mask on release. CLEAR mode also uses it as scratch for the flood
	 * fill.
	 */
	private Bitmap eraseMaskBitmap;
	private Canvas eraseMaskCanvas;

	
	/**
	 * Corner handle that is dragged to resize and rotate the patch; placed at the patch's
	 * bottom-right corner and enabled only in MOVE mode.
	 */
	private DragHandle overlayState;
	/**
	 * Persistent half-resolution mask: where it is opaque the patch is hidden, because
	 * redrawMixedLayer cuts it out with DST_OUT. Saved with the document and snapshotted for undo.
	 */
	private Bitmap restoreMaskBitmap;
	/**
	 * Plain source-over paint whose alpha follows eraseOpacity; it adds stroke pixels to whatever
	 * it draws on.
	 */
	private Paint restorePaint = new Paint();
	private Canvas restoreMaskCanvas;
	/**
	 * Last stamped position in patch pixels; strokeTo measures from here.
	 */
	private float lastStrokeX;
	private float lastStrokeY;
	private MultiTouchGestureDetector touchGestureHandler;
	/**
	 * Screen point where the background's center is drawn; panning and background zoom move it,
	 * and updateBackgroundMatrix translates to it.
	 */
	private Point2D mixCenter = new Point2D(); // in screen coords;
	/**
	 * Screen point where the patch's center is drawn; it moves with mixCenter when the whole scene
	 * pans.
	 */
	private Point2D imageCenter = new Point2D(); // in screen coords
	private Quad mixBounds = new Quad(); // in screen coords;
	private Matrix mixMatrix = new Matrix(); // from screen coords to mix bitmap coords 
	/**
	 * Screen pixels per patch pixel.
	 */
	private float mixScale;
	private float mixRotation; // in degrees
	/**
	 * True from a MOVE-mode touch-down inside the patch until the touch ends; it selects the
	 * dimmed paint and stops single-finger drags from moving the background.
	 */
	private boolean hasTouchMoved = false;
	/**
	 * Set when the current gesture started inside the patch in MOVE mode, so pinches scale the
	 * patch instead of the background.
	 */
	private boolean isRotatingOrZooming = false;
	private Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Previous single-finger position on screen, used for drag deltas.
	 */
	private Point2D lastTouchPoint = new Point2D();

	/**
	 * Scratch matrix that redrawMixedLayer, drawSelection, onImageChanged, onDrawAt, onCanvasDraw,
	 * zoomBackground and createExecutor each reset and rebuild, so no value should be expected to
	 * survive a call to any of them.
	 */
	private Matrix backgroundMatrix = new Matrix();
	/**
	 * Maps background-bitmap pixels to screen; backgroundInverseMatrix holds its inverse, and both
	 * are refreshed only by updateBackgroundMatrix.
	 */
	private Matrix backgroundDrawMatrix = new Matrix();
	private Matrix backgroundInverseMatrix = new Matrix();
	/**
	 * Screen pixels per background pixel, clamped by zoomBackground.
	 */
	private float backgroundScale;
	/**
	 * Smallest on-screen side, 48dp in pixels, that applyZoom lets the patch shrink to.
	 */
	private float minZoomSize;

	private View secondaryToolbarView;

	/**
	 * Brush settings shared by all stamps; updateBrushStamp sets its color and radius before
	 * rendering.
	 */
	private DrawingBrush brushStyle = new DrawingBrush(0, 0f, 0, 0.2f);

	/**
	 * Xfermodes are set in onResume: SRC_IN keeps source pixels only where the mixed layer already
	 * has alpha, and DST_OUT removes destination alpha where the mask is opaque.
	 */
	private Paint maskSrcInPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint maskDstOutPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Alpha 192 is set in onResume; this paint is used for the patch while it is being dragged.
	 */
	private Paint dimmedPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private BrushRenderer brushRenderer;

	/**
	 * False when new stamps or a new background mean the mixed layer must be rebuilt;
	 * redrawMixedLayer sets it true so onDrawBelow skips the rebuild on later frames.
	 */
	private boolean brushDirty = false;

	/**
	 * Brush diameter on screen, 18dp truncated to whole pixels, e.g. 54 at density 3.
	 */
	private float brushSize;
	private Bitmap brushStamp;

	private MixMode mode;

	/**
	 * Scratch point reused for every coordinate mapping; callers fill it, map it in place and read
	 * it back.
	 */
	private float[] touchPoint = new float[2];
	/**
	 * Placement of the patch relative to the background, computed in onImageChanged and stored in
	 * each MixImageState by captureUndoState.
	 */
	private float bgWidthRatio = 0;
	private float bgHeightRatio = 0;
	private float bgOffsetX = 0;
	private float bgOffsetY = 0;
	private float bgRotationDegrees = 0;
	private float bgScaleRatio = 0;
	
	private ToolSeekBar seekBar;

	/**
	 * Allowed difference per channel (red, green, blue) between a source pixel and the sampled
	 * color in ERASE mode.
	 */
	private static final int[] colorTolerance = { 10, 10, 10 };

	/**
	 * Pixel buffers shared by eraseAt, which needs a brush-sized window, and the CLEAR task, which
	 * needs the whole mask; each reallocates them when the needed length differs.
	 */
	private int[] floodPixels;

	private int[] floodRestorePixels;

	/**
	 * Source pixels under the brush window in eraseAt.
	 */
	private int[] brushPixels;
	/**
	 * sampledColor holds the average RGB around a tap; brushColor holds the RGB of the pixel being
	 * tested against it.
	 */
	private int[] sampledColor = new int[3];
	private int[] brushColor = new int[3];

	
	/**
	 * Covers the screen outside the background; alpha 192 is set in onResume.
	 */
	private Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private static final String TAG = MixPlugin.class.getSimpleName();

	/**
	 * Background rectangle on screen, recomputed by drawOutsideShade.
	 */
	private RectF imageBounds = new RectF();

	/**
	 * Sets up density-based sizes, blend modes and the gesture detector; the handle is created
	 * here, before any mode change can enable it.
	 */
	@Override
	public void onResume() {
		overlayState = addHandle();

		minZoomSize = DensityUtils.dpToPx(getContext(), 48);
		handleSize =(int) DensityUtils.dpToPx(getContext(), 12);
		brushSize =  (int) DensityUtils.dpToPx(getContext(), 18);

		maskSrcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		maskDstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		shadePaint.setColor(ContextCompat.getColor(getContext(), R.color.photosuite_editor_background_editview));
		shadePaint.setAlpha(192);
		dimmedPaint.setAlpha(192);
		touchGestureHandler = new MultiTouchGestureDetector(getContext(), this);

		setUndoEnabled(false);
	}

	/**
	 * Inflates the main tab row and the secondary seek-bar row. Each tab sets mode and refreshes
	 * the toolbar, and SELECT also reopens the picker.
	 */
	@Override
	public View createToolbarView() {
		View toolbarView = getLayoutInflater().inflate(R.layout.plugin_mix, null);
		secondaryToolbarView = getLayoutInflater().inflate(R.layout.plugin_mix_secondary, null);

		selectTab = (ToolbarTabButton) toolbarView.findViewById(R.id.mix_select);
		selectTab.setDimmedWhenNotChecked(true);
		selectTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mode = MixMode.SELECT_BACKGROUND;
				updateToolbarState();
				showBackgroundPicker();
			}
		});

		clearTab= (ToolbarTabButton) toolbarView.findViewById(R.id.mix_clear);
		clearTab.setDimmedWhenNotChecked(true);
		clearTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mode = MixMode.CLEAR;
				
				Toast.makeText(getContext(), R.string.mix_wand_message, Toast.LENGTH_SHORT).show();
				updateToolbarState();
				getHost().typeCharacter('x', R.layout.onboard_mix_wand);
			}
		});

		eraseTab = (ToolbarTabButton) toolbarView.findViewById(R.id.mix_erase);
		eraseTab.setDimmedWhenNotChecked(true);
		eraseTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mode = MixMode.ERASE;
				updateToolbarState();
				getHost().typeCharacter('y', R.layout.onboard_mix_erase);
			}
		});

		restoreTab = (ToolbarTabButton) toolbarView.findViewById(R.id.mix_restore);
		restoreTab.setDimmedWhenNotChecked(true);
		restoreTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mode = MixMode.RESTORE;
				updateToolbarState();
			}
		});
		
		moveTab = (ToolbarTabButton) toolbarView.findViewById(R.id.mix_move);
		moveTab.setDimmedWhenNotChecked(true);
		moveTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mode = MixMode.MOVE;
				updateToolbarState();
			}
		});
		
		seekBar = (ToolSeekBar) secondaryToolbarView.findViewById(R.id.seek_bar);
		// The bar runs 0–100; onProgressChanged maps that range onto 5–100 for the stored values.
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(this);
		seekBarTitle = (TextView) secondaryToolbarView.findViewById(R.id.seek_bar_title);
		
		outlinePaint.setColor(Color.WHITE);

		outlinePaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1));

		return toolbarView;
	}

	/**
	 * Resets per-session values, then either restores a saved mix through createExecutor and
	 * returns, or prepares a new session from the current image and asks for a background.
	 */
	@Override
	public void onStart() {
		super.onStart();
		getHost().showHelp(new int[] { R.layout.help_plugin_mix_1 }, new String[] { "help_video_mix" });
		setTouchMode(TouchMode.ALL);
		// updateBrushStamp divides the brush radius by this same image width.
		brushRenderer = new BrushRenderer(getImageWidth());
		hasTouchMoved = false;
		clearStrength = 50;
		eraseOpacity = 100;
		seekBar.setProgress(eraseOpacity);

		// When a saved session is restored the picker is skipped; a false result falls through to
		// a new session.
		if (createExecutor()) {
			return;
		}

		sourceBitmap = getImageBitmap();
		mixRotation = 0;
		imageCenter.set(getScreenWidth()/2, getScreenHeight()/2);

		// The patch starts at 60% of the size that fits the screen, e.g. a 2000x1000 patch on a
		// 1080x1920 screen fits at 0.54 and starts at 0.324.
		float fitScale = Math.min(getScreenWidth()/(float) sourceBitmap.getWidth(), 
				getScreenHeight()/(float) sourceBitmap.getHeight());
		mixScale = fitScale * .6f;
		
		int w = sourceBitmap.getWidth();
		int h = sourceBitmap.getHeight();
		// Masks are half resolution; the +1 covers the last column or row of an odd size, e.g.
		// width 1001 gives 501, so pixel 1000 maps to mask column 500.
		eraseMaskBitmap = Bitmap.createBitmap(w/2 + 1, h/2 + 1, Config.ARGB_8888);
		eraseMaskCanvas = new Canvas(eraseMaskBitmap);

		restoreMaskBitmap = Bitmap.createBitmap(w/2 + 1, h/2 + 1, Config.ARGB_8888);
		restoreMaskCanvas = new Canvas(restoreMaskBitmap);

		mixedBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		mixedCanvas = new Canvas(mixedBitmap);
		mode= MixMode.SELECT_BACKGROUND;
		updateToolbarState();

		AppEnvironment.showMessage(getContext(), R.string.mix_select_background_message);
		showBackgroundPicker();
	}

	/**
	 * Rebuilds a previous mix when the undo manager is showing a mix state. It loads the stored
	 * background path, drawing layer and patch, turns the stored placement back into screen values
	 * and enters MOVE mode. Any missing piece returns false so onStart starts afresh. On success
	 * it calls undoLast on the manager and saves the restored mask as an undo snapshot.
	 */
	private boolean createExecutor() {
		String bitmapId = getHost().getDocumentId();
		if (!getHost().getUndoManager().isShowingMixState()) {
			return false;
		}

		List<UndoState> mixStates = getHost().getUndoManager().getMixImageStates();
		if (mixStates.size() <= 0) {
			return false;
		}
		// Only the first mix state is read.
		MixImageState mixImageState = (MixImageState) mixStates.get(0);
		
		backgroundBitmap = null;
		imagePath = DocumentStorage.loadMixBackgroundPath(getContext(), bitmapId);
		if (imagePath == null) {
			return false;
		}
		
		if (!Files.exists(imagePath)) {
			return false;
		}

		int sampleSize = BitmapLoader.calculateSampleSize(getContext(), imagePath);
		Bitmap loaded = BitmapHelper.loadBitmapSampled(imagePath, sampleSize, 2);
		if (loaded != null) {
			backgroundBitmap = loaded;
			int rotation = BitmapHelper.getExifRotation(imagePath);
			// For EXIF rotation, 180 keeps the size and other angles swap width and height, e.g.
			// 4000x3000 at 90 becomes 3000x4000. The matrix moves the old center to the origin,
			// rotates, then moves it to the new center.
			if (rotation != 0) {
				int newWidth = rotation == 180 ? backgroundBitmap.getWidth() : backgroundBitmap.getHeight();
				int newHeight = rotation == 180 ? backgroundBitmap.getHeight() : backgroundBitmap.getWidth();
				Bitmap rotatedBitmap = Bitmap.createBitmap(newWidth ,
						newHeight, backgroundBitmap.getConfig());
				Canvas rotationCanvas = new Canvas(rotatedBitmap);
				Matrix exifMatrix = new Matrix();
				exifMatrix.postTranslate(-backgroundBitmap.getWidth() * .5f , -backgroundBitmap.getHeight() * .5f );
				exifMatrix.postRotate(rotation);
				exifMatrix.postTranslate(newWidth * .5f, newHeight * .5f);
				rotationCanvas.drawBitmap(backgroundBitmap, exifMatrix, null);
				backgroundBitmap = rotatedBitmap;
			}
		}
		if (backgroundBitmap == null) {
			return false;
		}

		restoreMaskBitmap = DocumentStorage.loadMixDrawingLayer(getContext(), bitmapId);
		if (restoreMaskBitmap == null) {
			return false;
		}
		restoreMaskCanvas = new Canvas(restoreMaskBitmap);

		sourceBitmap = DocumentStorage.loadMixPatch(getContext(), bitmapId);
		if (sourceBitmap == null) {
			return false;
		}

		mixCenter.set(getScreenWidth()/2, getScreenHeight()/2);
		float fitScale = Math.min(getScreenWidth()/(float) backgroundBitmap.getWidth(), 
				getScreenHeight()/(float) backgroundBitmap.getHeight());
		backgroundScale = 0.95f * fitScale;

		mixRotation = mixImageState.getRotate();
		// Inverse of bgScaleRatio from onImageChanged: the stored scale is the patch scale
		// relative to the background scale.
		mixScale = mixImageState.getScale() * backgroundScale;
		
		backgroundMatrix.reset();

		// Scaling by the patch's on-screen width and height and moving to the screen center turns
		// the stored offsets, given in patch widths and heights from the background center, into a
		// screen point. E.g. offset 0.5 with a 400px-wide patch lands 200px right of center.
		backgroundMatrix.postScale( mixScale * sourceBitmap.getWidth(), mixScale * sourceBitmap.getHeight());
		backgroundMatrix.postTranslate(getScreenWidth()/2, getScreenHeight()/2);
		
		touchPoint[0] = mixImageState.getCenterX();
		touchPoint[1] = mixImageState.getCenterY();
		backgroundMatrix.mapPoints(touchPoint);
		imageCenter.set(touchPoint[0], touchPoint[1]);
		
		int w = sourceBitmap.getWidth();
		int h = sourceBitmap.getHeight();
		eraseMaskBitmap = Bitmap.createBitmap(w/2 + 1, h/2 + 1, Config.ARGB_8888);
		eraseMaskCanvas = new Canvas(eraseMaskBitmap);

		mixedBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		mixedCanvas = new Canvas(mixedBitmap);

		updateBackgroundMatrix();
		updateMixBounds();
		redrawMixedLayer();
		mode = MixMode.MOVE;

		getHost().getUndoManager().undoLast();
		saveUndoBitmap(restoreMaskBitmap);
		setHasChanges(true);

		updateToolbarState();

		return true;
	}

	/**
	 * Drops every bitmap and canvas reference so a later onStart allocates fresh ones.
	 */
	@Override
	public void clearState() {
		eraseMaskCanvas = null;
		restoreMaskCanvas = null;
		mixedCanvas = null;
		backgroundBitmap = null;
		eraseMaskBitmap = null;
		restoreMaskBitmap = null;
		mixedBitmap = null;
		sourceBitmap = null;
		super.clearState();
	}

	/**
	 * Detaches the listeners set in createToolbarView; the null checks cover a pause before the
	 * toolbar was built.
	 */
	@Override
	public void onPause() {
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(null);
		}
		if (selectTab != null) {
			selectTab.setOnClickListener(null);
		}
		if (clearTab != null) {
			clearTab.setOnClickListener(null);
		}
		if (eraseTab != null) {
			eraseTab.setOnClickListener(null);
		}
		if (restoreTab != null) {
			restoreTab.setOnClickListener(null);
		}
		if (moveTab != null) {
			moveTab.setOnClickListener(null);
		}
		super.onPause();
	}

	/**
	 * Rescales the background by the old/new width ratio, then shifts both centers by the same
	 * amount, so the background is re-centered and the patch keeps its place on it.
	 */
	@Override
	public void onLayoutChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onLayoutChanged(newWidth, newHeight, oldWidth, oldHeight);

		if (backgroundBitmap != null) {
			zoomBackground(oldWidth/(float)newWidth);
		}

		float dx = getScreenWidth()/2 - mixCenter.x;
		float dy = getScreenHeight()/2 - mixCenter.y;
		mixCenter.x += dx;
		mixCenter.y += dy;
		imageCenter.x += dx;
		imageCenter.y += dy;

		updateBackgroundMatrix();
		updateMixBounds();
	}

	/**
	 * Multiplies the background scale by scaleDiff while keeping the patch on the same background
	 * point and at the same size relative to it. The patch center is mapped into background pixels
	 * first, the scale is clamped to [min(1, fit)/3, 16], mixScale is multiplied by the change
	 * actually applied, and the saved point is mapped back to screen as the new imageCenter.
	 */
	private void zoomBackground(float scaleDiff) {
		float[] focus = new float[] { imageCenter.x, imageCenter.y };
		backgroundMatrix.reset();
		updateBackgroundMatrix();
		backgroundInverseMatrix.mapPoints(focus);

		float maxScale = Math.min(getScreenWidth()/(float) backgroundBitmap.getWidth(), 
				getScreenHeight()/(float) backgroundBitmap.getHeight());

		float newScale = backgroundScale * scaleDiff;
		// E.g. a fit of 0.3 gives a floor of 0.1; with backgroundScale 0.5 and scaleDiff 0.1, the
		// result 0.05 is raised to 0.1, so the applied change is 0.2, not 0.1.
		newScale = Interpolation.clamp(newScale, Math.min(1, maxScale) / 3f, 16);

		float newChange = newScale / backgroundScale;
		backgroundScale = newScale;
		mixScale *= newChange;
		
		updateBackgroundMatrix();
		backgroundDrawMatrix.mapPoints(focus);
		imageCenter.set(focus[0], focus[1]);
		updateMixBounds();
		invalidateEditor();
	}

	/**
	 * Draws the background, rebuilds the mixed layer only when brushDirty is false, then draws the
	 * patch and the shade on top.
	 */
	@Override
	public void onDrawBelow(Canvas below) {
		if (backgroundBitmap == null) {
			return;
		}
		updateBackgroundMatrix();
		below.drawBitmap(backgroundBitmap, backgroundDrawMatrix, imagePaint);
		if (!brushDirty) {
			redrawMixedLayer();
		}
		drawSelection(below);
	}

	/**
	 * Puts the background's center at mixCenter at backgroundScale, and keeps the inverse in step
	 * for mapping screen points to background pixels.
	 */
	private void updateBackgroundMatrix() {
		if (backgroundBitmap == null) {
			return;
		}
		backgroundDrawMatrix.reset();
		backgroundDrawMatrix.postTranslate(-backgroundBitmap.getWidth()/2,-backgroundBitmap.getHeight()/2);
		backgroundDrawMatrix.postScale(backgroundScale, backgroundScale);
		backgroundDrawMatrix.postTranslate(mixCenter.x, mixCenter.y);
		backgroundDrawMatrix.invert(backgroundInverseMatrix);
	}
	
	/**
	 * Places mixedBitmap centered on imageCenter at mixScale and mixRotation; the dimmed paint is
	 * used while the patch or its handle is being dragged.
	 */
	private void drawSelection(Canvas below) {
		backgroundMatrix.reset();
		backgroundMatrix.postTranslate(-mixedBitmap.getWidth()/2,-mixedBitmap.getHeight()/2);
		backgroundMatrix.postScale(mixScale, mixScale);
		backgroundMatrix.postRotate(mixRotation);
		backgroundMatrix.postTranslate(imageCenter.x, imageCenter.y);
		Paint paint = (hasTouchMoved || overlayState.isDragging())? dimmedPaint : imagePaint;
		below.drawBitmap(mixedBitmap, backgroundMatrix, paint);

		drawOutsideShade(below);
	}

	/**
	 * Shades the screen outside the background only when some corner of the patch lies off the
	 * background.
	 */
	private void drawOutsideShade(Canvas below) {
		imageBounds.set(0,0,backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
		backgroundDrawMatrix.mapRect(imageBounds);
		
		if (imageBounds.contains(mixBounds.getTopLeft().x, mixBounds.getTopLeft().y) &&
				imageBounds.contains(mixBounds.getTopRight().x, mixBounds.getTopRight().y) &&
				imageBounds.contains(mixBounds.getBottomRight().x, mixBounds.getBottomRight().y) &&
				imageBounds.contains(mixBounds.getBottomLeft().x, mixBounds.getBottomLeft().y)) {
			return;
		}
		int w = getScreenWidth();
		int h = getScreenHeight();
		float previousBottom = h;
		float previousTop = 0;
		
		// Top and bottom bands span the full width, and the side bands run only between them, so
		// no area is shaded twice. E.g. a background spanning 100 to 900 vertically on a 1000-high
		// screen gives side bands from 100 to 900.
		if (imageBounds.top > 0) {
			below.drawRect(0, 0, w, imageBounds.top, shadePaint);
			previousTop = imageBounds.top;
		}
		if (imageBounds.bottom < h) {
			below.drawRect(0, imageBounds.bottom, w, h, shadePaint);
			previousBottom = imageBounds.bottom;
		}
		if (imageBounds.left > 0) {
			below.drawRect(0, previousTop, imageBounds.left, previousBottom, shadePaint);
		}
		if (imageBounds.right < w) {
			below.drawRect(imageBounds.right,  previousTop, w, previousBottom, shadePaint);
		}
	}

	/**
	 * Builds the visible patch: start fully opaque, cut out the restore mask (scaled 2x from half
	 * resolution) with DST_OUT, apply the live stroke, then draw the source with SRC_IN so it
	 * shows only where alpha remains. In RESTORE the stroke is painted back in at restorePaint's
	 * alpha; in ERASE it is cut out at eraseOpacity. Sets brushDirty so onDrawBelow won't repeat
	 * this until a new stamp clears it.
	 */
	private void redrawMixedLayer() {
		brushDirty = true;
		mixedBitmap.eraseColor(Color.BLACK);
		backgroundMatrix.reset();
		backgroundMatrix.postScale(2,2);
		maskDstOutPaint.setAlpha(255);
		mixedCanvas.drawBitmap(restoreMaskBitmap, backgroundMatrix, maskDstOutPaint);
		if (mode == MixMode.RESTORE) {
			mixedCanvas.drawBitmap(eraseMaskBitmap, backgroundMatrix, restorePaint);
		} else if (mode == MixMode.ERASE) {
			// Converts percent to 0–255, e.g. 50 gives 127 by integer division.
			maskDstOutPaint.setAlpha(eraseOpacity * 255 / 100);
			mixedCanvas.drawBitmap(eraseMaskBitmap, backgroundMatrix, maskDstOutPaint);	
		} 

		backgroundMatrix.reset();
		// Identity matrix, because the source and mixed bitmaps are the same size.
		mixedCanvas.drawBitmap(sourceBitmap, backgroundMatrix, maskSrcInPaint);
	}

	@Override
	public void onPanStart(MultiTouchGestureDetector detector,
			float touchDownX, float touchDownY) {
	}

	/**
	 * Moves the background and the patch together.
	 */
	@Override
	public void onPan(MultiTouchGestureDetector detector, float changeX,
			float changeY) {
		mixCenter.x += changeX;
		mixCenter.y += changeY;
		imageCenter.x += changeX;
		imageCenter.y += changeY;
		updateMixBounds();
		invalidateEditor();
	}

	@Override
	public void onPanEnd(MultiTouchGestureDetector detector) {
		// no-op
	}

	@Override
	public void onScaleStart(MultiTouchGestureDetector detector) {
		// no-op
	}

	/**
	 * If the gesture began on the patch, scales only the patch; otherwise zooms the background
	 * around the pinch focus.
	 */
	@Override
	public void onScale(MultiTouchGestureDetector detector,
			float change, float focusX, float focusY, float span) {
		if (isRotatingOrZooming) {
			applyZoom(change);
		} else {
			updateBackgroundMatrix();
			float[] zoomAt = new float[] { focusX, focusY};
			
			backgroundInverseMatrix.mapPoints(zoomAt);
			
			zoomBackground(change);
			
			float[] zoomAtAfter = new float[] { focusX, focusY};
			backgroundInverseMatrix.mapPoints(zoomAtAfter);

			float changeX = (zoomAtAfter[0] - zoomAt[0]) * backgroundScale;
			float changeY = (zoomAtAfter[1] - zoomAt[1]) * backgroundScale;

			mixCenter.x += changeX;
			mixCenter.y += changeY;
			imageCenter.x += changeX;
			imageCenter.y += changeY;
		}
		
		updateBackgroundMatrix();
		updateMixBounds();

	}

	@Override
	public void onScaleEnd(MultiTouchGestureDetector detector) {
		// no-op
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return touchGestureHandler.onTouchEvent(event);
	}

	/**
	 * Sends the three touch phases to their handlers; other actions, such as a second finger going
	 * down, return false.
	 */
	@Override
	public boolean onInterceptTouch(MultiTouchGestureDetector detector,
			MotionEvent event) {
		int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();

		if (action == MotionEvent.ACTION_DOWN) {
			return handleActionDown(event, x, y);

		} else if (action == MotionEvent.ACTION_MOVE) {
			return handleActionMove(event, x, y);

		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			return handleActionUp(event, action, x, y);
		}
		return false;
	}

	/**
	 * Uses the handle's center and the touch point to rescale and rotate the patch, then refreshes
	 * the bounds, which moves the handle to the new corner.
	 */
	@Override
	public void onHandleDragged(DragHandle handle, float xAnchor,
			float yAnchor, float x, float y) {

		onMixMoved(handle.getCenterX(), handle.getCenterY(), x, y);

		updateMixBounds();
		invalidateEditor();
	}

	/**
	 * Renders the stamp in black at alpha 128 when erase is true, or 255 otherwise. The radius
	 * converts screen pixels to patch pixels (divided by mixScale), halves them for the half-size
	 * mask and divides by the image width, e.g. 54 / 1000 / 0.5 / 2 = 0.054.
	 */
	private void updateBrushStamp(boolean erase) {
		brushStyle.setColor(ColorUtils.withAlpha(Color.BLACK, erase? 128 : 255));

		brushStyle.setRadius(brushSize /getImageWidth()/mixScale/2f);
		
		brushStamp = brushRenderer.renderBrush(brushStyle);
	}
	/**
	 * Checks only that the touch is more than 10 pixels from each screen edge.
	 */
	private boolean isInsideImage(float x, float y) {
		return x > 10 && y > 10 && x < getScreenWidth() - 10 && y < getScreenHeight() - 10;
	}

	/**
	 * Flattens the patch into a copy of the background: the patch-to-screen transform followed by
	 * backgroundInverseMatrix lands it in background pixels, so the result has the background's
	 * resolution. It then saves the mask, patch and path, and derives the ratios that
	 * captureUndoState stores.
	 */
	@Override
	public void onImageChanged() {
		Bitmap combinedBitmap = BitmapHelper.copyBitmap(backgroundBitmap, backgroundBitmap.getConfig());
		Canvas combinedCanvas = new Canvas(combinedBitmap);
		backgroundMatrix.reset();
		backgroundMatrix.postTranslate(-sourceBitmap.getWidth()/2,-sourceBitmap.getHeight()/2);
		backgroundMatrix.postScale(mixScale, mixScale);
		backgroundMatrix.postRotate(mixRotation);
		backgroundMatrix.postTranslate(imageCenter.x, imageCenter.y);
		backgroundMatrix.postConcat(backgroundInverseMatrix);
		combinedCanvas.drawBitmap(mixedBitmap, backgroundMatrix, imagePaint);
		setImageBitmap(combinedBitmap);
		DocumentStorage.saveMixDrawingLayer(getContext(),  getHost().getDocumentId(), restoreMaskBitmap);
		DocumentStorage.saveMixPatch(getContext(),  getHost().getDocumentId(), sourceBitmap);
		DocumentStorage.saveMixBackgroundPath(getContext(),  getHost().getDocumentId(), imagePath);
		
		getHost().zoomAt(mixCenter.x, mixCenter.y, backgroundScale);
		getHost().setProgress(handleSize);
		
		// For the offsets, the patch center in background pixels is normalized to 0–1, moved to
		// -0.5–0.5 around the background center, then scaled from background size to patch size.
		// E.g. a 2000px background at scale 0.5 (1000px on screen), a 1000px patch at mixScale 0.4
		// (400px), and a center at background x 1500 give (0.75 − 0.5) × 1000 / 400 = 0.625.
		bgWidthRatio = backgroundBitmap.getWidth()/(float) sourceBitmap.getWidth();
		bgHeightRatio = backgroundBitmap.getHeight()/(float) sourceBitmap.getHeight();
		bgScaleRatio = mixScale / backgroundScale;
		touchPoint[0] = imageCenter.x;
		touchPoint[1] = imageCenter.y;
		backgroundInverseMatrix.mapPoints(touchPoint);
		
		bgOffsetX = touchPoint[0]/backgroundBitmap.getWidth();
		bgOffsetY = touchPoint[1]/backgroundBitmap.getHeight();
		bgOffsetX = (bgOffsetX - 0.5f) * (backgroundBitmap.getWidth() * backgroundScale) / (sourceBitmap.getWidth() * mixScale);
		bgOffsetY = (bgOffsetY - 0.5f) * (backgroundBitmap.getHeight() * backgroundScale) / (sourceBitmap.getHeight() * mixScale);
		// E.g. -90 gives (−90 + 360) % 360 = 270, which then becomes -90; 450 gives 90.
		bgRotationDegrees = mixRotation;
		// normalize rotation 0 - 360
		bgRotationDegrees = (bgRotationDegrees %360 + 360) % 360; 
		
		if (bgRotationDegrees > 180) { // rotate towards -180, 180 range
			bgRotationDegrees -= 360;
		}
	}

	/**
	 * Opens the photo picker with an extra stock-backgrounds tab; the result returns through
	 * onActivityResult.
	 */
	private void showBackgroundPicker() {
		PhotoPickerActivity.IntentBuilder picker = PhotoPickerFactory.createPicker(getContext(), getContext().getExternalCacheDir().getAbsolutePath());
		picker.reset();
		picker.setExtraTabType(PhotoPickerActivity.IntentBuilder.ExtraTabType.CUSTOM);
		picker.setExtraTabEnabled(true);
		picker.setExtraTabId("stock_backgrounds");
		picker.setExtraTabName(getString(R.string.stock_backgrounds_tab_name));
		picker.setRemoteUrlBase(getContext().getResources().getString(R.string.remote_url_base));

		getHost().handleIntent(picker.build());
	}
	
	/**
	 * Refreshes the patch's on-screen quad and the inverse mixMatrix from imageCenter, mixScale
	 * and mixRotation, moves the handle to the bottom-right corner, and in MOVE mode shows the
	 * quad as the selection outline. Call it after changing any of those three values.
	 */
	private void updateMixBounds() {
		if (sourceBitmap == null) {
			return;
		}
		float h = sourceBitmap.getHeight();
		mixBounds .setRect(0,0,sourceBitmap.getWidth(), h);
		mixBounds.scale(mixScale);
		mixBounds.rotate(mixRotation);
		mixBounds.translate(imageCenter.x - sourceBitmap.getWidth()/2, imageCenter.y - h/2f);

		mixMatrix.reset();
		mixMatrix.postTranslate(-imageCenter.x , -imageCenter.y);
		mixMatrix.postScale(1/mixScale, 1/mixScale);
		mixMatrix.postRotate(-mixRotation);
		mixMatrix.postTranslate(sourceBitmap.getWidth()/2 , sourceBitmap.getHeight()/2);

		overlayState.setCenter(mixBounds.getBottomRight());
		
		if (mode == MixMode.MOVE) {
			setSelectionShape(new QuadOutline(mixBounds));
		}
	}

	/**
	 * Maps touchPoint in place from screen to patch pixels.
	 */
	private void mapTouchToImage() {
		mixMatrix.mapPoints(touchPoint);
	}

	/**
	 * Scales by the ratio of the handle's distance from the patch center to the touch's distance,
	 * then sets the rotation so the bottom-right corner points at the handle. angle1 is the
	 * corner's angle from the patch's right axis (45 for a square); angle2 is the handle's angle
	 * from that axis, negated above the center because acos gives only 0–180. E.g. a square patch
	 * with the handle straight below the center gets 90 − 45 = 45 degrees.
	 */
	private void onMixMoved(float xAnchor, float yAnchor, float touchX, float touchY) {
		float currentRadius = (float) Math.sqrt(
				(touchX - imageCenter.x) * (touchX - imageCenter.x) + 
				(touchY - imageCenter.y) * (touchY - imageCenter.y));
		float newRadius = (float) Math.sqrt(
				(xAnchor - imageCenter.x) * (xAnchor - imageCenter.x) + 
				(yAnchor - imageCenter.y) * (yAnchor - imageCenter.y));

		applyZoom(newRadius / currentRadius);

		Point2D imageReference = new Point2D(imageCenter.x + sourceBitmap.getWidth() * mixScale/2f, imageCenter.y);
		Point2D imageReference2 = new Point2D(imageCenter.x + sourceBitmap.getWidth() * mixScale/2f, 
				imageCenter.y + sourceBitmap.getHeight() * mixScale/2f);
		Point2D newPoint = new Point2D(xAnchor, yAnchor);

		float angle1 = angleBetween(imageReference, imageReference2, imageCenter);
		float angle2 = angleBetween(imageReference, newPoint, imageCenter);

		if (yAnchor < imageCenter.y) {
			angle2 = -angle2;
		}
		
		mixRotation = angle2 - angle1;
	}

	/**
	 * Refuses to shrink once the patch's shorter side would fall below minZoomSize on screen;
	 * growing is always allowed. E.g. with a 144px minimum, a 1000x500 patch won't shrink to scale
	 * 0.2, where the short side would be 100px.
	 */
	private void applyZoom(float change) {
		float newScale = mixScale * change;
		if ((Math.min(sourceBitmap.getWidth() * newScale, sourceBitmap.getHeight() * newScale) 
				>= minZoomSize) || change > 1) {
			mixScale = newScale;
		}
	}

	/**
	 * Law of cosines: returns the angle in degrees, from 0 to 180, at v between the directions to
	 * p1 and to u.
	 */
	private static float angleBetween(Point2D p1, Point2D u, Point2D v) {
		double uv1 = Math.sqrt(Math.pow(v.x - u.x, 2) + Math.pow(v.y - u.y, 2));
		double uv2 = Math.sqrt(Math.pow(v.x - p1.x, 2) + Math.pow(v.y - p1.y, 2));
		double u1u2 = Math.sqrt(Math.pow(p1.x - u.x, 2) + Math.pow(p1.y - u.y, 2));
		double cosAlpha = (uv2 * uv2 +  uv1 * uv1 -  u1u2 * u1u2) / (2 * uv1 * uv2);
		return (float) Math.toDegrees(Math.acos(cosAlpha));
	}

	/**
	 * Accepts exactly one picked image, loads it sampled and upright, fits it at 95% of the screen
	 * around the center, and switches to MOVE.
	 */
	@Override
	public void onActivityResult(int resultCode, Intent data) {
		boolean succeed = false;
		if (resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<String> images = data.getStringArrayListExtra("images");
			if (images.size() == 1) {
				imagePath = images.get(0);
				int sampleSize = BitmapLoader.calculateSampleSize(getContext(), imagePath);
				Bitmap loaded = BitmapHelper.loadBitmapSampled(imagePath, sampleSize, 2);
				if (loaded != null) {
					succeed = true;
					backgroundBitmap = loaded;
					int rotation = BitmapHelper.getExifRotation(imagePath);
					if (rotation != 0) {
						int newWidth = rotation == 180 ? backgroundBitmap.getWidth() : backgroundBitmap.getHeight();
						int newHeight = rotation == 180 ? backgroundBitmap.getHeight() : backgroundBitmap.getWidth();
						Bitmap rotatedBitmap = Bitmap.createBitmap(newWidth ,
								newHeight, backgroundBitmap.getConfig());
						Canvas rotationCanvas = new Canvas(rotatedBitmap);
						Matrix exifMatrix = new Matrix();
						exifMatrix.postTranslate(-backgroundBitmap.getWidth() * .5f , -backgroundBitmap.getHeight() * .5f );
						exifMatrix.postRotate(rotation);
						exifMatrix.postTranslate(newWidth * .5f, newHeight * .5f);
						rotationCanvas.drawBitmap(backgroundBitmap, exifMatrix, null);
	
						backgroundBitmap = rotatedBitmap;
					}
				}				
			}
		}
		// On failure the plugin is closed only if no background exists yet; otherwise the previous
		// background stays.
		if (!succeed) {
			if (backgroundBitmap == null) {
				getHost().setPluginActive(false);
			}
			return;
		}
		mixCenter.set(getScreenWidth()/2, getScreenHeight()/2);
		float fitScale = Math.min(getScreenWidth()/(float) backgroundBitmap.getWidth(), 
				getScreenHeight()/(float) backgroundBitmap.getHeight());
		// E.g. 4000x3000 on 1080x1920 gives min(0.27, 0.64) = 0.27, times 0.95 = 0.2565.
		backgroundScale = 0.95f * fitScale;
		// Forces the next onDrawBelow to rebuild the mixed layer.
		brushDirty = false;

		mode = MixMode.MOVE;
		setHasChanges(true);
		updateToolbarState();

		invalidateEditor();
		
		getHost().typeString('z', "help_video_mix");
	}

	/**
	 * Moves made by the user update the value for the current mode; any change in ERASE or RESTORE
	 * also refreshes restorePaint's alpha, e.g. 60 gives 153.
	 */
	@Override
	public void onProgressChanged(ToolSeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			if (mode == MixMode.CLEAR) {
				clearStrength = Math.round(Interpolation.interpolate(0, 100, progress, 5, 100));
				setTip(formatPercent(clearStrength));
			} else {
				eraseOpacity = Math.round(Interpolation.interpolate(0, 100, progress, 5, 100));
				setTip(formatPercent(eraseOpacity));
			}
		}
		if (mode == MixMode.ERASE || mode == MixMode.RESTORE) {
			restorePaint.setAlpha(eraseOpacity * 255 / 100); 
			invalidateEditor();
		}
	}

	/**
	 * Shows the current value while the bar is touched; onTouchEnd clears it.
	 */
	@Override
	public void onTouchStart(ToolSeekBar seekBar) {
		if (mode == MixMode.CLEAR) {
			setTip(formatPercent(clearStrength));
		} else {
			setTip(formatPercent(eraseOpacity));
		}
	}

	@Override
	public void onTouchEnd(ToolSeekBar seekBar) {
		setTip(null);
	}

	/**
	 * The initial state means nothing is hidden, so the mask is cleared; other states load the
	 * cached mask bitmap asynchronously and copy it in, ignoring a null load.
	 */
	@Override
	public void onApplyUndoState(UndoState undoState) {
		if (undoState instanceof UndoManager.InitialPluginState) {
			restoreMaskBitmap.eraseColor(0);
			redrawMixedLayer();
			invalidateEditor();
		} else {
			ImageState imageState = (ImageState) undoState;
			loadCachedBitmap(imageState.getBitmapId(), new ResultCallback<Bitmap>() {
				@Override
				public void onResult(Bitmap bitmap) {
					if (bitmap != null) {
						restoreMaskBitmap.eraseColor(0);
						restoreMaskCanvas.drawBitmap(bitmap, 0, 0, null);
						redrawMixedLayer();
						invalidateEditor();
					}
				}
			});

		}
	}

	/**
	 * Places evenly spaced stamps from the last stamp toward (x, y), in patch pixels. Moves
	 * shorter than eraseSpacing are skipped without updating the last point, so small moves build
	 * up. The count rounds distance over spacing, e.g. distance 10 with spacing 4 gives (int)(2.5
	 * + 0.5) = 3 steps of 3.33; only even-numbered stamps also run the color-aware eraseAt.
	 */
	private boolean strokeTo(float x, float y) {
		float diffX = x - lastStrokeX;
		float diffY = y - lastStrokeY;	
		float dist2 = diffX * diffX + diffY * diffY;

		if (dist2 < eraseSpacing * eraseSpacing) {
			return false;
		}

		int stamps = (int) (Math.sqrt(dist2) / eraseSpacing + 0.5);
		diffX /= stamps;
		diffY /= stamps;
		for (int i = 0; i < stamps; i++) {
			// stampAt updates lastStroke, so each iteration advances one step.
			stampAt(lastStrokeX + diffX, lastStrokeY + diffY, i % 2 == 0);
		}
		return true;
	}

	/**
	 * Coordinates are patch pixels, and the stamp goes into the half-size mask at x/2, y/2.
	 * Clearing brushDirty makes the next frame rebuild the mixed layer.
	 */
	private void stampAt(float x, float y, boolean fill) {
		brushRenderer.drawBrush(eraseMaskBitmap, eraseMaskCanvas, x/2f, y/2f, brushStyle, brushStamp);
		if (mode == MixMode.ERASE && fill) {
			eraseAt((int) x, (int) y);
		}
		brushDirty = false;
		lastStrokeX = x;
		lastStrokeY = y;
	}

	private boolean isPointInMixBounds(float x, float y) {
		return mixBounds.contains(x, y);
	}
	
	/**
	 * MOVE commits the placement, ERASE and RESTORE merge or discard the stroke, and CLEAR runs
	 * the flood erase at the release point.
	 */
	private boolean handleActionUp(MotionEvent event, int action, float x, float y) {
		hasTouchMoved = false;
		
		if (mode == MixMode.MOVE) {
			getHost().resetImage();
			setHasChanges(true);
			invalidateEditor();
		} else if (mode == MixMode.ERASE || mode == MixMode.RESTORE) {
			if (action == MotionEvent.ACTION_UP) {
				// On release the stroke joins the persistent mask at the same half resolution:
				// ERASE adds it (more hidden), RESTORE cuts it out with DST_OUT (visible again),
				// both at eraseOpacity.
				maskDstOutPaint.setAlpha(eraseOpacity * 255 / 100);
				if (mode == MixMode.ERASE) {
					restoreMaskCanvas.drawBitmap(eraseMaskBitmap, 0, 0, restorePaint);
				} else {	
					restoreMaskCanvas.drawBitmap(eraseMaskBitmap, 0, 0, maskDstOutPaint);
				}
				eraseMaskBitmap.eraseColor(0);
				saveUndoBitmap(restoreMaskBitmap);
				setHasChanges(true);
				resetPanel();
			} else {
				resetPanel();
				eraseMaskBitmap.eraseColor(0);
				redrawMixedLayer();
			}
			brushStamp = null;
			invalidateEditor();
		} else if (mode == MixMode.CLEAR) {
			if (action == MotionEvent.ACTION_UP ) { 
				touchPoint[0] = event.getX();
				touchPoint[1] = event.getY();
				mapTouchToImage();
				floodEraseAt((int) touchPoint[0], (int) touchPoint[1]);
			}
		}
		return true;
	}

	/**
	 * In MOVE, a drag that began on the patch moves only the patch; otherwise both centers move,
	 * panning the scene. Moves within 10 pixels of a screen edge are ignored. ERASE and RESTORE
	 * replay batched historical points before the current one, so fast strokes stay continuous.
	 */
	private boolean handleActionMove(MotionEvent event, float x, float y) {
		if (mode == MixMode.MOVE) {
			if (isInsideImage(x, y)) {
				float dx = x - lastTouchPoint.x;
				float dy = y - lastTouchPoint.y;
				imageCenter.x += dx;
				imageCenter.y += dy;
				if (!hasTouchMoved) {
					mixCenter.x += dx;
					mixCenter.y += dy;
				}
				updateMixBounds();
				lastTouchPoint.x = x;
				lastTouchPoint.y = y;
				invalidateEditor();
			}
		} else if (mode == MixMode.ERASE || mode == MixMode.RESTORE) {
			for (int i = 0; i < event.getHistorySize(); i++) {
				touchPoint[0] = event.getHistoricalX(i);
				touchPoint[1] = event.getHistoricalY(i);
				mapTouchToImage();
				strokeTo(touchPoint[0], touchPoint[1]);
			}
			touchPoint[0] = event.getX();
			touchPoint[1] = event.getY();
			mapTouchToImage();
			strokeTo(touchPoint[0], touchPoint[1]);
			invalidateEditor();
		}			
		return true;
	}

	/**
	 * Starts a patch drag or a brush stroke, and records the touch for later deltas.
	 */
	private boolean handleActionDown(MotionEvent event, float x, float y) {
		isRotatingOrZooming = false;
		if (mode == MixMode.MOVE && isPointInMixBounds(x, y)) {
			hasTouchMoved = true;
			isRotatingOrZooming = true;
			invalidateEditor();
		} else if (mode == MixMode.ERASE || mode == MixMode.RESTORE) {
			// Spacing is a quarter of the brush radius in patch pixels, at least 1; e.g. 54px at
			// mixScale 0.5 gives 54 / 0.5 / 2 / 4 = 13.5.
			eraseSpacing = Math.max(1, brushSize / mixScale / 2 / 4);
			eraseMaskBitmap.eraseColor(0);

			touchPoint[0] = event.getX();
			touchPoint[1] = event.getY();
			mapTouchToImage();
			// The first stamp uses the half-alpha brush; the rest of the stroke uses the
			// full-alpha one.
			updateBrushStamp(true);
			stampAt(touchPoint[0], touchPoint[1], true);
			updateBrushStamp(false);

			setPanelPosition((int) (brushSize * 1.5f), event.getX(), event.getY());
			invalidateEditor();
		}

		lastTouchPoint.x = x;
		lastTouchPoint.y = y;
		return true;
	}

	/**
	 * Syncs tab checks, handle and seek bar with mode. MOVE hides the bar and draws the patch
	 * outline; CLEAR shows strength, and ERASE and RESTORE show opacity.
	 */
	private void updateToolbarState() {
		selectTab.setChecked(mode == MixMode.SELECT_BACKGROUND);
		clearTab.setChecked(mode == MixMode.CLEAR);
		eraseTab.setChecked(mode == MixMode.ERASE);
		restoreTab.setChecked(mode == MixMode.RESTORE);
		moveTab.setChecked(mode == MixMode.MOVE);

		if (mode == MixMode.MOVE) {
			hideSecondaryToolbar();
			updateMixBounds();
			overlayState.setEnabled(true);
		} else if (mode == MixMode.SELECT_BACKGROUND) {
			setSelectionPath((Path)null);
			hideSecondaryToolbar();
			overlayState.setEnabled(false);
		} else {
			setSelectionPath((Path)null);
			if (mode == MixMode.CLEAR) {
				seekBar.setProgress(clearStrength);
				
				seekBarTitle.setText(getContext().getResources().getString(R.string.strength));
			} else {
				seekBar.setProgress(eraseOpacity);
				seekBarTitle.setText(getContext().getResources().getString(R.string.opacity));
			}
			showSecondaryToolbar(secondaryToolbarView, 
					getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_medium));
			overlayState.setEnabled(false);
		}
	}

	/**
	 * Wraps the editor image state with the placement ratios from the last onImageChanged; returns
	 * null if the manager cannot create the image state.
	 */
	@Override
	public UndoState captureUndoState() {
		ImageState imageState = getHost().getUndoManager().createImageState(getImageBitmap(), getHost().getFrameId());
		
		if (imageState == null) {
			return null;
		}
		
		return new MixImageState(imageState, bgWidthRatio, bgHeightRatio,
				bgOffsetX, bgOffsetY, bgRotationDegrees, bgScaleRatio);
	}

	/**
	 * Draws the scene around one screen point, with that point at the canvas center: the
	 * background first at backgroundScale, then the patch at mixScale and mixRotation. The point
	 * goes through the host's image-on-screen mapping, then into background pixels for the first
	 * draw and into patch pixels for the second.
	 */
	@Override
	public void onDrawAt(float screenX, float screenY, Canvas canvas) {
		//show the background at the requested location
		touchPoint[0] = screenX;
		touchPoint[1] = screenY;
		
		Matrix imageOnScreenMapping = getHost().getImageOnScreenMapping();
		imageOnScreenMapping.mapPoints(touchPoint);
		backgroundInverseMatrix.mapPoints(touchPoint);
		backgroundMatrix.reset();
		backgroundMatrix.postTranslate(-touchPoint[0],-touchPoint[1]);
		backgroundMatrix.postScale(backgroundScale, backgroundScale);
		backgroundMatrix.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);
		canvas.drawBitmap(backgroundBitmap, backgroundMatrix, imagePaint);
		
		touchPoint[0] = screenX;
		touchPoint[1] = screenY;
		getHost().getImageOnScreenMapping().mapPoints(touchPoint);
		mapTouchToImage();
		backgroundMatrix.reset();
		backgroundMatrix.postTranslate(-touchPoint[0],-touchPoint[1]);

		backgroundMatrix.postScale(mixScale, mixScale);
		backgroundMatrix.postRotate(mixRotation);
		backgroundMatrix.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);
		canvas.drawBitmap(mixedBitmap, backgroundMatrix, imagePaint);
	}
	
	/**
	 * Draws the unmasked source patch at its current on-screen placement and reports the canvas as
	 * handled.
	 */
	@Override
	public boolean onCanvasDraw(Canvas canvas) {
		backgroundMatrix.reset();
		backgroundMatrix.postTranslate(-sourceBitmap.getWidth()/2,-sourceBitmap.getHeight()/2);
		backgroundMatrix.postScale(mixScale, mixScale);
		backgroundMatrix.postRotate(mixRotation);
		backgroundMatrix.postTranslate(imageCenter.x, imageCenter.y);
		canvas.drawBitmap(sourceBitmap, backgroundMatrix, imagePaint);

		return true;
	}

	/**
	 * Color-aware erase around a patch pixel. Inside a circle on the half-size mask, each point
	 * already covered by the stroke and not already hidden in the restore mask is made fully
	 * opaque when the matching source pixel lies within colorTolerance of the color sampled around
	 * the center. Windows are clipped to the bitmaps, and errors from pixel reads are reported and
	 * swallowed.
	 */
	private void eraseAt(int imageX, int imageY) {
		if (imageX < 0 || imageY < 0 || imageX >= sourceBitmap.getWidth() || imageY >= sourceBitmap.getHeight()) {
			return;
		}
		
		// The window is three brush widths in patch pixels, forced odd so it has a center pixel;
		// e.g. 54 / 0.5 × 3 = 324 becomes 325. The mask window is half that, also odd: 162 becomes
		// 163.
		int brushPixelSize = (int) (brushSize/ mixScale * 3);
		if (brushPixelSize % 2 == 0) {
			brushPixelSize ++;
		}
		
		sampleBrushColors(imageX, imageY, brushPixelSize);
	
		// the erase mask has half the resolution of the source image
		int maskX = imageX / 2;
		int maskY = imageY / 2;
		
		int erasePixels = brushPixelSize / 2;
		if (erasePixels % 2 == 0) {
			erasePixels ++;
		}

		// Reused across stamps, and reallocated only when the brush size or zoom changes the
		// sizes.
		if (floodPixels == null || floodPixels.length != erasePixels * erasePixels
				|| brushPixels == null || brushPixels.length != brushPixelSize * brushPixelSize) {
			floodPixels = new int[erasePixels * erasePixels];
			floodRestorePixels = new int[erasePixels * erasePixels];
			brushPixels = new int[brushPixelSize * brushPixelSize];
		}
		
		int radius = erasePixels/ 2;
		int colToRead = maskX - radius;
		int widthToRead;
		int widthToZero;
		// Clips the mask window: past the right edge the read width shrinks; past the left edge
		// reading starts at column 0 and the count of missing leading columns is kept. E.g. radius
		// 81 at maskX 10 gives widthToZero 71 and a read width of 163 − 71 = 92.
		if (maskX + radius >= eraseMaskBitmap.getWidth()) {
			widthToRead = erasePixels - ((maskX + radius) - eraseMaskBitmap.getWidth() + 1); 
			widthToZero = 0;
		} else if (maskX - radius < 0) {
			widthToZero = radius - maskX;
			widthToRead = erasePixels - widthToZero;
			colToRead = 0;
		} else {
			widthToZero = 0;
			widthToRead = erasePixels;
		}

		int rowToRead = maskY - radius;
		int heightToRead;
		int heightToZero;
		if (maskY + radius >= eraseMaskBitmap.getHeight()) {
			heightToRead = erasePixels - ((maskY + radius) - eraseMaskBitmap.getHeight() + 1);
			heightToZero = 0;
		} else if (maskY - radius < 0) {
			heightToZero = radius - maskY;
			heightToRead = erasePixels - heightToZero;
			rowToRead = 0;
		} else {
			heightToZero = 0;
			heightToRead = erasePixels;
		}
		
		// Same clipping for the source window at full resolution.
		int brushRadius = brushPixelSize / 2;
		int brushLeft = imageX - brushRadius;
		int brushReadWidth;
		int brushSkipX;
		if (imageX + brushRadius >= sourceBitmap.getWidth()) {
			brushReadWidth = brushPixelSize - ((imageX + brushRadius) - sourceBitmap.getWidth() + 1); 
			brushSkipX = 0;
		} else if (imageX - brushRadius < 0) {
			brushSkipX = brushRadius - imageX;
			brushReadWidth = brushPixelSize - brushSkipX;
			brushLeft = 0;
		} else {
			brushSkipX = 0;
			brushReadWidth = brushPixelSize;
		}

		int brushTop = imageY - brushRadius;
		int brushReadHeight;
		int brushSkipY;
		if (imageY + brushRadius >= sourceBitmap.getHeight()) {
			brushReadHeight = brushPixelSize - ((imageY + brushRadius) - sourceBitmap.getHeight() + 1); 
			brushSkipY = 0;
		} else if (imageY - brushRadius < 0) {
			brushSkipY = brushRadius - imageY;
			brushReadHeight = brushPixelSize - brushSkipY;
			brushTop = 0;
		} else {
			brushSkipY = 0;
			brushReadHeight = brushPixelSize;
		}

		try {
			eraseMaskBitmap.getPixels(floodPixels, 0, erasePixels, colToRead, rowToRead, widthToRead, heightToRead);
			restoreMaskBitmap.getPixels(floodRestorePixels, 0, erasePixels, colToRead, rowToRead, widthToRead, heightToRead);
			sourceBitmap.getPixels(brushPixels, 0, brushPixelSize, brushLeft , brushTop, brushReadWidth, brushReadHeight);
		
			int maxDist = radius * radius;
			// Loops over the circle of radius erasePixels/2 in mask pixels; rows and columns off
			// the bitmap are skipped.
			for (int y = - radius; y <= radius; y ++) {
				if (maskY + y < 0 || maskY + y >= eraseMaskBitmap.getHeight()) {
					continue;
				}
				for (int x = - radius; x <= radius; x ++) {
					if (maskX + x < 0 || maskX + x >= eraseMaskBitmap.getWidth()) {
						continue;
					}
					int dist = y * y + x * x;
					if (dist > maxDist) {
						continue;
					}
					// Buffer index, shifted back by the missing leading rows and columns, e.g. x =
					// −10 with radius 81 and widthToZero 71 gives column 0.
					int i = (y + radius - heightToZero) * erasePixels + (x + radius - widthToZero);
					if (floodPixels[i] == 0 || floodRestorePixels[i] == Color.BLACK)  {
						continue;
					}
					// Each mask pixel matches source pixel 2x, 2y from the window's center.
					int brushBitmapX = 2 * x + brushRadius - brushSkipX;
					int brushBitmapY = 2 * y + brushRadius - brushSkipY;
					int brushBitmapIndex = brushBitmapY * brushPixelSize + brushBitmapX;
					readBrushColor(brushBitmapIndex);
					if (initSelectionPaints()) {
						floodPixels[i] = Color.BLACK;
					}
				}
			}
			eraseMaskBitmap.setPixels(floodPixels, 0, erasePixels, colToRead, rowToRead, widthToRead, heightToRead);
		} catch (Exception ex) {
			ErrorReporter.getInstance().report(ex); 
		}
	}

	/**
	 * Splits the ARGB source pixel into red, green and blue; alpha is ignored.
	 */
	private void readBrushColor(int brushPixelIndex) {
		int color = brushPixels[brushPixelIndex];
		brushColor[0] = (color >>> 16) & 0xff;
		brushColor[1] = (color >>> 8) & 0xff;
		brushColor[2] = (color) & 0xff;
	}
	
	/**
	 * Averages RGB over a square centered on the pixel with half-side clamp(size/10, 3, 5), e.g.
	 * 7x7 below 40 and 11x11 from 50 upward. Parts outside the source are left out of both the
	 * sums and the count.
	 */
	private void sampleBrushColors(int imageX, int imageY, int erasePixels) {
		
		float redSum = 0;
		float greenSum = 0;
		float blueSum = 0;
		int count = 0;
		int pad = Interpolation.clamp(erasePixels / 10, 3, 5);
		for (int y = - pad; y <= pad; y ++) {
			if (imageY + y < 0 || imageY + y >= sourceBitmap.getHeight()) {
				continue;
			}
			for (int x = - pad; x <= pad; x ++) {
				if (imageX + x < 0 || imageX + x >= sourceBitmap.getWidth()) {
					continue;
				}
				count ++;
				int color = sourceBitmap.getPixel(imageX + x, imageY + y);
				redSum += (color >>> 16) & 0xff;
				greenSum += (color >>> 8) & 0xff;
				blueSum += (color) & 0xff;
			}
		}
		sampledColor[0] = (int) (redSum / count);
		sampledColor[1] = (int) (greenSum / count);
		sampledColor[2] = (int) (blueSum / count);
	}
	
	/**
	 * True when each channel of brushColor is within colorTolerance of sampledColor, bounds
	 * included; e.g. sampled (100, 150, 200) accepts (110, 140, 205) but not (111, 150, 200).
	 */
	protected boolean initSelectionPaints() {
		return (brushColor[0] >= sampledColor[0] - colorTolerance[0] &&
				brushColor[0] <= sampledColor[0] + colorTolerance[0] &&
				brushColor[1] >= sampledColor[1] - colorTolerance[1] &&
				brushColor[1] <= sampledColor[1] + colorTolerance[1] &&
				brushColor[2] >= sampledColor[2] - colorTolerance[2] &&
				brushColor[2] <= sampledColor[2] + colorTolerance[2]); 
	}
	
	/**
	 * Handles a CLEAR-mode tap: samples the average color around the patch pixel, then in a
	 * background task draws the source at half size into the erase mask and flood-fills from the
	 * tapped point with a tolerance from clearStrength. Mask pixels that end up zero become opaque
	 * black in a copy of the restore mask, which onPostExecute writes back, snapshots for undo and
	 * redraws.
	 */
	private void floodEraseAt(final int imageX, final int imageY) {
		if (imageX < 0 || imageX > sourceBitmap.getWidth() - 1 ||
				imageY < 0 || imageY > sourceBitmap.getHeight() - 1) {
			return;
		}
		getHost().commitChanges();

		// Passing the full width makes the sample window 11x11 for any patch at least 50 pixels
		// wide.
		sampleBrushColors(imageX, imageY, sourceBitmap.getWidth());
		final int color = Color.argb(255, sampledColor[0], sampledColor[1], sampledColor[2]);
		new AsyncTask<Void, Void, Void>() {
			private int[] hiddenPixels;

			@Override
			protected Void doInBackground(Void... params) {
				// Skips the work if the plugin has stopped meanwhile; hiddenPixels then stays
				// null.
				if (isStarted()) {
					Matrix halfMatrix = new Matrix();
					halfMatrix.postScale(0.5f, 0.5f);
					eraseMaskCanvas.drawBitmap(sourceBitmap, halfMatrix, imagePaint);
					FloodFill floodFill = new FloodFill(eraseMaskBitmap, color, 0);
					floodFill.setTolerance((int) (5 + clearStrength / 3f));
					floodFill.fill(imageX/2, imageY/2);

					int w = eraseMaskBitmap.getWidth();
					int h = eraseMaskBitmap.getHeight();
					int size = w * h;
					if (floodPixels == null || floodPixels.length != size) {
						floodPixels = new int[size];
						floodRestorePixels = new int[size];
					}
					eraseMaskBitmap.getPixels(floodPixels, 0, w, 0, 0, w, h);
					restoreMaskBitmap.getPixels(floodRestorePixels, 0, w, 0, 0, w, h);
					for (int i = 0; i < size; i ++) {
						if (floodPixels[i] == 0) {
							floodRestorePixels[i] = Color.BLACK;
						}
					}

					// The shared floodRestorePixels buffer is handed over as the result.
					hiddenPixels = floodRestorePixels;

					eraseMaskBitmap.eraseColor(0);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				applyResult(result);
			}

			// Returns if the host is gone; otherwise the mask is saved for undo even when the task
			// did no work, as long as the plugin is still started.
			protected void applyResult(Void result) {
				if (getHost() == null) {
					return;
				}
				getHost().cancelPlugin();
				if (isStarted()) {
					if (hiddenPixels != null) {
						int w = eraseMaskBitmap.getWidth();
						restoreMaskBitmap.setPixels(hiddenPixels, 0, w, 0, 0, w, eraseMaskBitmap.getHeight());
					}
					saveUndoBitmap(restoreMaskBitmap);
					setHasChanges(true);
					redrawMixedLayer();
					invalidateEditor();
				}
			}
		}.execute();
	}
}
