package com.ixneren.photosuite.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.media.model.Frame;
import com.ixneren.content.packs.ContentRegistry;
import com.ixneren.photosuite.editor.plugins.EditorPlugin;
import com.ixneren.photosuite.editor.plugins.PluginHost;
import com.ixneren.photosuite.editor.plugins.PluginManager;
import com.ixneren.photosuite.resources.R;

import java.io.File;

/**
 * Shows the document's image, lets the user pan and zoom it, and hosts the active plugin: it draws
 * the plugin, routes touches to it by its touch mode and gives it the services of PluginHost.
 * Several PluginHost members are used by the plugins under other meanings than their names; each
 * is described where it is implemented.
 */
public class EditorView extends View implements PluginHost {
	private static final int ANIMATION_MS = 250;
	private static final int FIT_MARGIN_DP = 12;

	private PluginManager pluginManager;
	private EditorCallbacks controller;
	private BitmapLoader imageManager;
	private BitmapLoader originalImage;
	private UndoManager undoManager;
	private String frameId;
	private String frameBitmapId;
	private Bitmap frameBitmap;

	// Image centre on screen and its scale: they define the bitmap-to-screen mapping.
	private float centerX;
	private float centerY;
	private float scale = 1f;
	private Matrix imageMatrix = new Matrix();
	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private FloatTweener tweener;
	private FloatTweener.FinishCallback tweenCallback;

	private boolean showBeforeImage = false;
	private boolean loading = false;
	private boolean busy = false;
	private boolean frameVisible = true;

	private String tip;
	private String seekTip;
	private float seekTipX;
	private float seekTipY;

	private int brushSize;
	private boolean showBrushSize = false;

	// Magnifier: shown at a touch point while a brush plugin paints.
	private boolean magnifierVisible = false;
	private float magnifierX;
	private float magnifierY;
	private Bitmap magnifierBitmap;
	private Path magnifierClip = new Path();

	// Eyedropper: the next touch picks a colour from the image for the plugin.
	private boolean pickingColor = false;
	private int pickedColor;

	private int[] helpLayouts;
	private String[] helpVideos;

	// Host gesture (pan and pinch-zoom) state.
	private boolean hostGesture = false;
	private float lastX;
	private float lastY;
	private float lastDistance;

	public EditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		overlayPaint.setStyle(Paint.Style.STROKE);
		overlayPaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
		overlayPaint.setColor(Color.WHITE);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(DensityUtils.dpToPx(context, 18));
		textPaint.setShadowLayer(3, 0, 0, Color.BLACK);
		brushSize = (int) DensityUtils.dpToPx(context, 24);
	}

	public void setPluginManager(PluginManager pluginManager) {
		this.pluginManager = pluginManager;
	}

	public void setController(EditorCallbacks controller) {
		this.controller = controller;
	}

	public void setImageManager(BitmapLoader imageManager) {
		this.imageManager = imageManager;
	}

	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	@Override
	public UndoManager getUndoManager() {
		return undoManager;
	}

	public EditorPlugin getActivePlugin() {
		return pluginManager == null ? null : pluginManager.getActivePlugin();
	}

	public static Rect createRect(int left, int top, int right, int bottom) {
		return new Rect(left, top, right, bottom);
	}

	/**
	 * Loads the edited image, or the original photo while the document has no edited image yet,
	 * and the original for compare.
	 */
	public void loadImages(String editedImagePath, String originalImagePath) {
		setOriginalImagePath(originalImagePath);
		String path = new File(editedImagePath).exists() ? editedImagePath : originalImagePath;
		startLoading();
		imageManager.load(path, new BitmapLoader.LoadCallback() {
			@Override
			public void onLoaded() {
				post(new Runnable() {
					@Override
					public void run() {
						finishLoading();
						onImageReady();
					}
				});
			}

			@Override
			public void onError(Throwable t) {
				post(new Runnable() {
					@Override
					public void run() {
						finishLoading();
						AppEnvironment.showMessage(getContext(), R.string.editor_error_opening_document);
					}
				});
			}
		});
	}

	public void setOriginalImagePath(String originalImagePath) {
		originalImage = new BitmapLoader(getContext());
		originalImage.load(originalImagePath, null);
	}

	/**
	 * The first image shown is fitted to the view and becomes the document's initial undo state.
	 */
	private void onImageReady() {
		updateViewport(FIT_MARGIN_DP);
		if (undoManager != null) {
			undoManager.addInitialState(getImageBitmap(), frameId);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		boolean first = !imageManager.hasBitmap();
		imageManager.setBitmap(bitmap);
		if (first) {
			onImageReady();
		}
		invalidate();
	}

	@Override
	public Bitmap getImageBitmap() {
		return imageManager == null ? null : imageManager.getBitmap();
	}

	@Override
	public int getImageBitmapWidth() {
		return imageManager.getWidth();
	}

	@Override
	public int getImageBitmapHeight() {
		return imageManager.getHeight();
	}

	/**
	 * Fits the image into the view with the given margin in dp.
	 */
	public void updateViewport(int marginDp) {
		if (getImageBitmap() == null || getWidth() == 0) {
			return;
		}
		float margin = DensityUtils.dpToPx(getContext(), marginDp);
		float fit = Math.min((getWidth() - 2 * margin) / getImageBitmapWidth(), (getHeight() - 2 * margin) / getImageBitmapHeight());
		setMapping(getWidth() / 2f, getHeight() / 2f, fit);
		EditorPlugin plugin = getActivePlugin();
		if (plugin != null) {
			plugin.onViewportChanged();
		}
	}

	public void restoreImagePosition(float x, float y, float scale) {
		animateTo(x, y, scale, null);
	}

	private void setMapping(float x, float y, float newScale) {
		centerX = x;
		centerY = y;
		scale = newScale;
		EditorPlugin plugin = getActivePlugin();
		if (plugin != null) {
			plugin.onEnter();
		}
		invalidate();
	}

	@Override
	public Matrix getImageOnScreenMapping() {
		imageMatrix.reset();
		if (getImageBitmap() != null) {
			imageMatrix.postTranslate(-getImageBitmapWidth() / 2f, -getImageBitmapHeight() / 2f);
			imageMatrix.postScale(scale, scale);
			imageMatrix.postTranslate(centerX, centerY);
		}
		return new Matrix(imageMatrix);
	}

	@Override
	public Matrix getScreenToBitmapMapping() {
		Matrix inverse = new Matrix();
		getImageOnScreenMapping().invert(inverse);
		return inverse;
	}

	@Override
	public float getImageScreenWidth() {
		return getImageBitmapWidth() * scale;
	}

	@Override
	public float getImageScreenHeight() {
		return getImageBitmapHeight() * scale;
	}

	@Override
	public float getImageScreenCenterX() {
		return centerX;
	}

	@Override
	public float getImageScreenCenterY() {
		return centerY;
	}

	@Override
	public float getImageScale() {
		return scale;
	}

	@Override
	public int getScreenWidth() {
		return getWidth();
	}

	@Override
	public int getScreenHeight() {
		return getHeight();
	}

	@Override
	public View getView() {
		return this;
	}

	/** Sets the image centre and scale at once (plugins pan with it). */
	@Override
	public void zoomAt(float x, float y, float scale) {
		tweener = null;
		setMapping(x, y, scale);
	}

	/** Animates to the given image centre and scale, like animateTo without a callback. */
	@Override
	public void moveBy(float x, float y, float scale) {
		animateTo(x, y, scale, null);
	}

	@Override
	public void animateTo(float x, float y, float targetScale, FloatTweener.FinishCallback finishCallback) {
		tweener = new FloatTweener(ANIMATION_MS).setRange(centerX, centerY, x, y).setScale(scale, targetScale);
		tweenCallback = finishCallback;
		invalidate();
	}

	/** End of a pan made by a plugin: brings the image back into view if it was moved out. */
	@Override
	public void resetImage() {
		float x = Math.max(0, Math.min(getWidth(), centerX));
		float y = Math.max(0, Math.min(getHeight(), centerY));
		if (x != centerX || y != centerY) {
			animateTo(x, y, scale, null);
		}
	}

	/**
	 * Fills the rect with the part of the view the image covers.
	 */
	@Override
	public void setCropRect(RectF relativeRect) {
		relativeRect.set(centerX - getImageScreenWidth() / 2, centerY - getImageScreenHeight() / 2,
				centerX + getImageScreenWidth() / 2, centerY + getImageScreenHeight() / 2);
		if (!relativeRect.intersect(0, 0, getWidth(), getHeight())) {
			relativeRect.setEmpty();
		}
	}

	public void setFrameId(String frameId) {
		this.frameId = frameId;
	}

	@Override
	public String getFrameId() {
		return frameId;
	}

	@Override
	public String getDocumentId() {
		return controller.getDocumentId();
	}

	/** Shows the document's frame (first flag); plugins hide it while they are open. */
	@Override
	public void setMirrored(boolean showFrame, boolean animate) {
		frameVisible = showFrame;
		invalidate();
	}

	public void setShowBeforeImage(boolean showBeforeImage) {
		this.showBeforeImage = showBeforeImage;
		invalidate();
	}

	public void startLoading() {
		loading = true;
		invalidate();
	}

	public void finishLoading() {
		loading = false;
		invalidate();
	}

	/** Shows the busy indicator while a plugin works. */
	@Override
	public void commitChanges() {
		busy = true;
		invalidate();
	}

	/** Hides the busy indicator. */
	@Override
	public void cancelPlugin() {
		busy = false;
		invalidate();
	}

	/** Closes the active plugin without applying it. */
	@Override
	public void setPluginActive(boolean pluginActive) {
		if (!pluginActive) {
			post(new Runnable() {
				@Override
				public void run() {
					controller.handleBack(false);
				}
			});
		}
	}

	@Override
	public void setImageChangedDuringPlugin(boolean imageChangedDuringPlugin) {
		if (undoManager != null) {
			undoManager.setPendingPluginUndo(imageChangedDuringPlugin);
		}
	}

	// Toolbars

	@Override
	public ViewGroup getSecondaryToolbarContainer() {
		return controller.getToolbarContainer();
	}

	@Override
	public View getSecondaryToolbarAndShadowContainer() {
		return controller.getParentView();
	}

	/** The plugin enters a state that needs the undo controls. */
	@Override
	public void showToolbar() {
		controller.onEditingStarted();
	}

	/** The plugin leaves the state that needs the undo controls. */
	@Override
	public void hideToolbar() {
		controller.onEditingEnded();
	}

	/** Height of the plugin's secondary toolbar: the controls move above it. */
	@Override
	public void setTab(int height) {
		controller.onBottomInsetChanged(height);
	}

	/** Shows the plugin's overlay next to the anchor view. */
	@Override
	public void attachToolbar(View overlay, View anchor) {
		controller.showPopupMenu(overlay, anchor);
	}

	/** Hides the plugin's overlay. */
	@Override
	public void refreshPreview() {
		controller.hidePopupMenu();
	}

	public void onPopupMenuHidden() {
		EditorPlugin plugin = getActivePlugin();
		if (plugin != null) {
			plugin.dismissOverlay();
		}
	}

	@Override
	public void showDialog(DialogFragment dialog) {
		controller.showDialog(dialog);
	}

	/** Starts an activity for a result; the result comes back to the plugin's onActivityResult. */
	@Override
	public void handleIntent(Intent intent) {
		((EditorActivity) getContext()).startIntent(intent);
	}

	// Tips and help

	@Override
	public void setTip(String tip) {
		this.tip = tip;
		if (tip == null) {
			seekTip = null;
		}
		invalidate();
	}

	/** Tip over a seek bar thumb, at a window position. */
	@Override
	public void drawText(String text, float x, float y) {
		int[] location = new int[2];
		getLocationInWindow(location);
		seekTip = text;
		seekTipX = x - location[0];
		seekTipY = y - location[1];
		invalidate();
	}

	/** One-time tip shown as a layout. */
	@Override
	public void typeCharacter(char tipId, int layoutResId) {
		((EditorActivity) getContext()).showTip(tipId, layoutResId);
	}

	/** One-time tip shown as a help video. */
	@Override
	public void typeString(char tipId, String videoId) {
		((EditorActivity) getContext()).showTipText(tipId, videoId);
	}

	/** The help pages of the open plugin (null when it has none); the menu shows Help while it has some. */
	@Override
	public void showHelp(int[] layouts, String[] videos) {
		helpLayouts = layouts;
		helpVideos = videos;
		((Activity) getContext()).invalidateOptionsMenu();
	}

	public boolean hasHelp() {
		return helpLayouts != null || helpVideos != null;
	}

	public void openHelp() {
		getContext().startActivity(HelpActivity.createIntent(getContext(), helpLayouts, helpVideos));
	}

	// Brush size indicator and magnifier

	@Override
	public int getBrushSize() {
		return brushSize;
	}

	@Override
	public void setBrushSize(int size) {
		brushSize = size;
		invalidate();
	}

	@Override
	public void setShowBrushSize(boolean show) {
		showBrushSize = show;
		invalidate();
	}

	/** Mix sets the size of its brush indicator with it. */
	@Override
	public void setProgress(int progress) {
		setBrushSize(progress);
	}

	/** Shows the magnifier for a touch at a screen point; the plugin draws it in onDrawAt. */
	@Override
	public void addBrushPoint(int radius, float x, float y) {
		magnifierVisible = true;
		magnifierX = x;
		magnifierY = y;
		invalidate();
	}

	/** Hides the magnifier. */
	@Override
	public void onBackPressed() {
		magnifierVisible = false;
		invalidate();
	}

	// Eyedropper

	/** Opens the eyedropper: the next touch picks a colour of the image for the plugin. */
	@Override
	public void undo() {
		pickingColor = true;
		invalidate();
	}

	/** Closes the eyedropper. */
	@Override
	public void redo() {
		pickingColor = false;
		magnifierVisible = false;
		invalidate();
	}

	/** Closes the eyedropper. */
	@Override
	public void finishPlugin() {
		redo();
	}

	public void release() {
		pluginManager = null;
		controller = null;
		imageManager = null;
		originalImage = null;
		undoManager = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateViewport(FIT_MARGIN_DP);
		EditorPlugin plugin = getActivePlugin();
		if (plugin != null) {
			plugin.onLayoutChanged(w, h, oldw, oldh);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tweener != null) {
			boolean finished = tweener.update();
			setMapping(tweener.getX(), tweener.getY(), tweener.getScale());
			if (finished) {
				FloatTweener.FinishCallback callback = tweenCallback;
				tweener = null;
				tweenCallback = null;
				if (callback != null) {
					callback.onFinished();
				}
			}
		}
		Bitmap bitmap = getImageBitmap();
		EditorPlugin plugin = getActivePlugin();
		if (showBeforeImage && originalImage != null && originalImage.hasBitmap()) {
			drawFitted(canvas, originalImage.getBitmap());
		} else if (bitmap != null) {
			boolean drawn = plugin != null && plugin.onCanvasDraw(canvas);
			if (!drawn && (plugin == null || plugin.isUndoEnabled())) {
				canvas.drawBitmap(bitmap, getImageOnScreenMapping(), bitmapPaint);
			}
			if (frameVisible && frameId != null && !frameId.equals("no_frame")) {
				drawFrame(canvas);
			}
			if (plugin != null) {
				plugin.onDrawOverlays(canvas);
				if (magnifierVisible) {
					drawMagnifier(canvas, plugin);
				}
			}
		}
		if (showBrushSize) {
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, brushSize / 2f, overlayPaint);
		}
		if (pickingColor && magnifierVisible) {
			Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
			fill.setColor(pickedColor);
			float r = DensityUtils.dpToPx(getContext(), 32);
			canvas.drawCircle(magnifierX, magnifierY - 2 * r, r, fill);
			canvas.drawCircle(magnifierX, magnifierY - 2 * r, r, overlayPaint);
		}
		if (tip != null) {
			canvas.drawText(tip, getWidth() / 2f, textPaint.getTextSize() * 2, textPaint);
		}
		if (seekTip != null) {
			canvas.drawText(seekTip, seekTipX, seekTipY, textPaint);
		}
		if (loading || busy) {
			canvas.drawColor(0x80000000);
			float r = DensityUtils.dpToPx(getContext(), 24);
			float start = (System.currentTimeMillis() / 2) % 360;
			canvas.drawArc(new RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r), start, 270, false, overlayPaint);
		}
		if (tweener != null || loading || busy) {
			postInvalidateOnAnimation();
		}
	}

	/** Draws the document's frame over the image, in the 3x3 pieces the Frame tool places. */
	private void drawFrame(Canvas canvas) {
		Frame frame = ContentRegistry.getInstance(getContext()).getFrame(frameId);
		if (frame == null) {
			return;
		}
		if (!frameId.equals(frameBitmapId)) {
			frameBitmapId = frameId;
			frameBitmap = DocumentStorage.decodeFrameImage(getContext(), frame);
		}
		int[][][] points = FrameMatrixCalculator.computeFrameMatrices(frame, frameBitmap, centerX, centerY, getImageBitmap(), scale);
		FrameMatrixCalculator.drawFrame(canvas, frameBitmap, points[0], points[1], bitmapPaint);
	}

	private void drawFitted(Canvas canvas, Bitmap bitmap) {
		float margin = DensityUtils.dpToPx(getContext(), FIT_MARGIN_DP);
		float fit = Math.min((getWidth() - 2 * margin) / bitmap.getWidth(), (getHeight() - 2 * margin) / bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
		matrix.postScale(fit, fit);
		matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		canvas.drawBitmap(bitmap, matrix, bitmapPaint);
	}

	/**
	 * The plugin draws the area under the finger, centred, into a round magnifier in the top
	 * corner away from the finger.
	 */
	private void drawMagnifier(Canvas canvas, EditorPlugin plugin) {
		int size = Math.min(getWidth(), getHeight()) / 3;
		if (magnifierBitmap == null || magnifierBitmap.getWidth() != size) {
			magnifierBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}
		magnifierBitmap.eraseColor(Color.BLACK);
		float[] point = new float[] {magnifierX, magnifierY};
		getScreenToBitmapMapping().mapPoints(point);
		plugin.onDrawAt(point[0], point[1], new Canvas(magnifierBitmap));
		float left = magnifierX < getWidth() / 2f ? getWidth() - size : 0;
		magnifierClip.reset();
		magnifierClip.addCircle(left + size / 2f, size / 2f, size / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(magnifierClip);
		canvas.drawBitmap(magnifierBitmap, left, 0, null);
		canvas.restore();
		canvas.drawCircle(left + size / 2f, size / 2f, size / 2f, overlayPaint);
	}

	/**
	 * With no plugin the user pans and zooms the image. A plugin gets the touches its touch mode
	 * asks for: ALL of them, single-finger ones (two fingers still pan and zoom), or none (BLOCK).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pickingColor) {
			return pickColor(event);
		}
		EditorPlugin plugin = getActivePlugin();
		EditorPlugin.TouchMode mode = plugin == null ? EditorPlugin.TouchMode.NONE : plugin.getTouchMode();
		if (mode == EditorPlugin.TouchMode.BLOCK) {
			return true;
		}
		if (mode == EditorPlugin.TouchMode.ALL) {
			plugin.dispatchTouchEvent(event);
			return true;
		}
		if (mode == EditorPlugin.TouchMode.SINGLE_FINGER && !hostGesture) {
			if (event.getPointerCount() == 1) {
				plugin.dispatchTouchEvent(event);
				return true;
			}
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			plugin.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
		handleGesture(event);
		return true;
	}

	private void handleGesture(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			hostGesture = false;
			return;
		}
		hostGesture = true;
		int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
		float x = event.getX(index);
		float y = event.getY(index);
		float distance = 0;
		if (event.getPointerCount() > 1 && action != MotionEvent.ACTION_POINTER_UP) {
			x = (event.getX(0) + event.getX(1)) / 2;
			y = (event.getY(0) + event.getY(1)) / 2;
			distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
		}
		if (action == MotionEvent.ACTION_MOVE) {
			float factor = distance > 0 && lastDistance > 0 ? distance / lastDistance : 1;
			// Zooms about the fingers' midpoint, then follows its move.
			setMapping(x + (centerX - lastX) * factor, y + (centerY - lastY) * factor, scale * factor);
		}
		lastX = x;
		lastY = y;
		lastDistance = distance;
	}

	private boolean pickColor(MotionEvent event) {
		Bitmap bitmap = getImageBitmap();
		float[] point = new float[] {event.getX(), event.getY()};
		getScreenToBitmapMapping().mapPoints(point);
		int px = Math.max(0, Math.min(bitmap.getWidth() - 1, (int) point[0]));
		int py = Math.max(0, Math.min(bitmap.getHeight() - 1, (int) point[1]));
		pickedColor = bitmap.getPixel(px, py);
		magnifierX = event.getX();
		magnifierY = event.getY();
		magnifierVisible = true;
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			redo();
			getActivePlugin().onItemChecked(pickedColor, true);
		}
		invalidate();
		return true;
	}
}
