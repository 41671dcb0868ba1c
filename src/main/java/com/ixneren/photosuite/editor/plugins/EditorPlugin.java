/*
 * Base class for editor tools. Each session owns an undo stack, a persistent bitmap cache in a
 * temporary directory and a single-thread executor for cache work; start creates them, and stop or
 * clearState tears them down. Touch events pass through dispatchTouchEvent to the drag handles
 * first and then to onTouchEvent. onDrawOverlays draws subclass content, an animated dashed
 * selection and the handles, in that order. The toolbar methods slide the main and secondary
 * toolbars in and out with translate animations, and most image and screen queries forward to the
 * PluginHost given to attach, so attach has to run before start.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.ixneren.common.Files;
import com.ixneren.common.android.TimeUtils;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.DebugLog;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.bitmapfile.BitmapCache;
import com.ixneren.common.android.bitmapfile.PersistentBitmapCache;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.android.undo.UndoStack;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.common.math.MathUtils;
import com.ixneren.photosuite.editor.BitmapLoader;
import com.ixneren.photosuite.editor.DocumentStorage;
import com.ixneren.photosuite.editor.MemoryStats;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A plugin for the editor.
 */
public abstract class EditorPlugin {

	private static final String logTag = EditorPlugin.class.getSimpleName();

	/**
	 * Shared interpolators: showing a toolbar decelerates into place, and hiding one accelerates
	 * out.
	 */
	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
	private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();

	/**
	 * Both fields are null until start, which recreates them on every call. stop sets bitmapStore
	 * back to null.
	 */
	protected UndoStack undoStack;
	protected PersistentBitmapCache bitmapStore;
	
	public enum TouchMode {
		NONE,
		SINGLE_FINGER,
		ALL,
		BLOCK
	}

	private PluginHost editorHost;
	private Context context;
	private View toolbarView;
	private String workDirectory;

	private TouchMode touchMode = TouchMode.NONE;

	private boolean hasChanges = false;
	private boolean hasActiveOverlay = false; // an overlay is shown and can be dismissed
	private boolean undoEnabled = true;
	private boolean animateToolbar = true;
	private boolean active = false;
	private boolean started = false; // true between start() and stop()
	/**
	 * Handles are kept in insertion order, which decides both touch priority and draw order.
	 * Handles added later are drawn on top.
	 */
	private List<DragHandle> handles = new ArrayList<>();

	/**
	 * Non-null only while a selection is shown. Both drawSelection and the marching-ants runnable
	 * check it before doing anything.
	 */
	private Path selectionPath = null; 
	private Paint strokePaint = null;
	private Paint dashPaint = null;
	private float dashLength;
	/**
	 * Four dash patterns that are cycled over time. initSelectionPaints creates them lazily on
	 * first use.
	 */
	private DashPathEffect[] dashEffects = null;
	
	/**
	 * A single-thread pool for cache loads and clears. clearState shuts it down and replaces it
	 * with a new one.
	 */
	private ExecutorService executor = createExecutor();
	
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Return true if you draw the canvas yourself.
	 */
	public boolean onCanvasDraw(Canvas canvas) {
		return false;
	}

	protected enum ToolbarAnimation {
		ANIMATE,
		DONT_ANIMATE,
	}

	public void onEnter() {}

	void attach(Context context, PluginHost host) {
		this.context = context;
		this.editorHost = host;
	}

	public void onResume() {
	}

	/**
	 * Pausing a started plugin stops it, which discards its temp files and undo history.
	 */
	public void onPause() {
		if (started) {
			stop();
		}
	}

	public void onApply() {}

	protected PluginHost getHost() {
		return editorHost;
	}

	protected boolean isStarted() {
		return started;
	}

	/**
	 * The toolbar view is created once and then reused. If createToolbarView returns null, the
	 * container is left empty and no animation runs.
	 */
	public final void showToolbar(ViewGroup toolbarContainer) {
		if (toolbarView == null) {
			toolbarView = createToolbarView();
			if (toolbarView != null) {
				toolbarView.setMinimumHeight(getContext().getResources().
						getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_height));
			}
		}

		toolbarContainer.removeAllViews();

		if (toolbarView != null) {
			toolbarContainer.addView(toolbarView);

			// The toolbar starts one container height below its final place and slides up over 220
			// ms.
			TranslateAnimation anim = new TranslateAnimation(0,0,toolbarContainer.getHeight(),0);
			anim.setDuration(220);
			anim.setInterpolator(decelerateInterpolator);
			toolbarContainer.setVisibility(View.VISIBLE);
			toolbarContainer.startAnimation(anim);
		}
	}

	public final void hideToolbar(final ViewGroup toolbarContainer) {		
		if (toolbarView != null) {
			// Slides down by the container height over 120 ms. The view is removed and the
			// container hidden only when the animation ends.
			TranslateAnimation anim = new TranslateAnimation(0,0,0,toolbarContainer.getHeight());
			anim.setDuration(120);
			anim.setInterpolator(accelerateInterpolator);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					toolbarContainer.removeView(toolbarView);
					toolbarContainer.setVisibility(View.INVISIBLE);
				}
			});
			toolbarContainer.startAnimation(anim);
		}
	}

	protected void showSecondaryToolbar(View toolbarView, int toolbarHeight) {
		showSecondaryToolbar(toolbarView, toolbarHeight, toolbarHeight, ToolbarAnimation.ANIMATE);
	}

	protected void showSecondaryToolbar(View toolbarView, int toolbarHeight, int height, ToolbarAnimation toolbarAnimation) {
		// The host container is looked up once and cached. If the toolbar is already visible, the
		// call does nothing, so new content only appears after it has been hidden.
		if (secondaryToolbar == null) {
			secondaryToolbar = editorHost.getSecondaryToolbarAndShadowContainer();
		}

		if (secondaryToolbar.getVisibility() != View.VISIBLE) {
			ViewGroup secondaryToolbarContainer = editorHost.getSecondaryToolbarContainer();
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)secondaryToolbarContainer.getLayoutParams();
			// The requested height is stored, including the value -1, so that onLayoutChanged can
			// later resize a full-height toolbar.
			secondaryToolbarHeight = toolbarHeight;
			// -1 means the toolbar takes the full screen height
			if (secondaryToolbarHeight == -1) {
				toolbarHeight = getScreenHeight();
			}
			lp.height = toolbarHeight;
			secondaryToolbarContainer.removeAllViews();
			if (null != toolbarView) {
				secondaryToolbarContainer.addView(toolbarView);
			}

			secondaryToolbarContainer.requestLayout();

			secondaryToolbar.setVisibility(View.VISIBLE);

			if (toolbarAnimation == ToolbarAnimation.ANIMATE) {
				// The start offset covers the toolbar plus its top shadow, so both slide in from
				// fully below the screen.
				TranslateAnimation anim = new TranslateAnimation(0, 0, 
						getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_top_shadow_height) + toolbarHeight,
						0);
				anim.setDuration(220);
				anim.setInterpolator(decelerateInterpolator);
				secondaryToolbar.startAnimation(anim);
			}
			// The last argument goes to setSecondaryToolbarHeight, which passes it on to the
			// host's setTab.
			setSecondaryToolbarHeight(height);
		}
	}

	private View secondaryToolbar;
	private int secondaryToolbarHeight;

	public void hideSecondaryToolbar() {
		hideSecondaryToolbar(ToolbarAnimation.ANIMATE);
	}

	public void hideSecondaryToolbar(ToolbarAnimation toolbarAnimation) {

		// Acts only when the toolbar is visible. Afterwards it hides the toolbar and passes 0 to
		// setSecondaryToolbarHeight.
		if (secondaryToolbar != null && secondaryToolbar.getVisibility() == View.VISIBLE) {

			if (toolbarAnimation == ToolbarAnimation.ANIMATE) {
				TranslateAnimation anim = new TranslateAnimation(0,0,0,secondaryToolbar.getHeight());
				anim.setDuration(120);
				anim.setInterpolator(accelerateInterpolator);
				secondaryToolbar.startAnimation(anim);
			}

			secondaryToolbar.setVisibility(View.GONE);
			setSecondaryToolbarHeight(0);
		}
	}

	public boolean isSecondaryToolbarShown() {
		return secondaryToolbar != null && secondaryToolbar.getVisibility() == View.VISIBLE;
	}

	protected Context getContext() {
		return context;
	}

	protected String getString(int resId) {
		return context.getString(resId);
	}

	protected LayoutInflater getLayoutInflater() {
		return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected void loadCachedBitmap(String id, final ResultCallback<Bitmap> callback) {
		// The load runs on the plugin's executor, and BitmapLoader supplies the sample size. A
		// result that arrives after stop is dropped instead of being passed to callback.
		bitmapStore.load(id, executor, new BitmapCache.SizeProvider() {
			@Override
			public int sizeOf(String id) {
				return BitmapLoader.calculateSampleSize(getContext(), id);
			}
		}, new ResultCallback<Bitmap>() {
			@Override
			public void onResult(Bitmap result) {
				if (!started) {
					AppLog.debug(logTag, "Got bitmap from cache, but already finishing. ignoring.");
				} else {
					callback.onResult(result);
				}
			}
		});
	}

	/** Override this to display tool-specific controls. */
	public View createToolbarView() {
		return null;
	}

	/** Starts the plugin with a fresh undo stack and bitmap cache. */
	void start() {
		hasActiveOverlay = false;
		hasChanges = false;
		if (animateToolbar) {
			getHost().setMirrored(false, true);
		}

		// The background color is recorded only when it is a ColorDrawable; for any other
		// background the previous value stays.
		Drawable drawable = editorHost.getSecondaryToolbarContainer().getBackground();
		if (drawable instanceof ColorDrawable) {
			originalBackgroundColor = ((ColorDrawable)drawable).getColor();
		}

		// Each start gets a new temp directory, undo stack and cache, and the cache is bound to
		// the current executor.
		workDirectory = DocumentStorage.createTempDir(context);
		undoStack = new UndoStack();
		bitmapStore = new PersistentBitmapCache(0.25, workDirectory, executor);

		// The stack starts with a single InitialPluginState entry.
		undoStack.saveState(new UndoManager.InitialPluginState());
		// started is set before onStart, so isStarted and cache callbacks already see the plugin
		// as running. active becomes true only after onStart returns.
		started = true;

		onStart();

		active = true;
	}

	private int originalBackgroundColor;

	/**
	 * Called from start() once the undo stack and bitmap cache are ready.
	 */
	protected void onStart() {
		getHost().showHelp((int[])null, (String[])null); 
	}

	/** Stop the plugin, discarding temp files. */
	void stop() {
		// Cleared first so that cache callbacks still pending in loadCachedBitmap are ignored.
		started = false;
		// clearState still uses bitmapStore, so it has to run before the field is set to null.
		clearState();
		bitmapStore = null;
		if (animateToolbar) {
			getHost().setMirrored(true, true);			
		}

		getHost().hideToolbar();

		active = false;
		// Removes any pending marching-ants callback from the host view.
		getHost().getView().removeCallbacks(marchingAntsRunnable);
	}

	protected void clearState() {
		// Must be called on the UI thread.
		AppLog.assertUiThread();

		if (getHost() != null) { 
			getHost().cancelPlugin();
		}

		// Queued jobs are dropped and the running job is interrupted. A new executor is created
		// right away so that clearAll below has a live pool.
		List<Runnable> pendingJobs = executor.shutdownNow();
		executor = createExecutor();

		undoStack.clear();
		bitmapStore.clearAll(executor);

		Files.deleteDirectory(workDirectory);

		AppLog.debug(logTag, "Clearing undo, thread had: " + pendingJobs.size() + " pending tasks that were killed.");
	}

	public void onActivityResult(int requestCode, Intent data) {}

	public boolean onMenuItem(int menuItemId) {
		return false;
	}

	public final boolean isUndoEnabled() {
		return undoEnabled;
	}

	protected void setUndoEnabled(boolean undoEnabled) {
		this.undoEnabled = undoEnabled;
	}

	protected void setAnimateToolbar(boolean animateToolbar) {
		this.animateToolbar = animateToolbar;
	}

	protected void invalidateEditor() {
		if (editorHost != null) {
			editorHost.invalidate();
		}
	}

	/**
	 * Handles get the event first, in the order they were added. The first one that consumes it
	 * wins. onTouchEvent only sees events no handle took.
	 */
	public final boolean dispatchTouchEvent(MotionEvent event) {
		for (DragHandle h: handles) {
			if (h.onTouchEvent(event)) {
				return true;
			}
		}

		return onTouchEvent(event);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void onHandleDragStart(DragHandle handle) {
		// to be overridden
	}

	public void onHandleDragEnd(DragHandle handle) {
		// to be overridden
	}

	public void onHandleDragged(DragHandle handle, float originalX, float originalY,
			float previousX, float previousY) {
		// to be overridden
	}

	/**
	 * @param index the item index in the list
	 * @param isChecked whether the item is checked or not
	 */
	public void onItemChecked(int index, boolean isChecked) {
		// to be overridden
	}

	public void onImageChanged() {}

	/** Return the scale to fit the image at full size on the screen, or less if you provide margins */
	protected float getFitScale(int xMargin) {
		return getFitScale(xMargin, xMargin);
	}

	/** Return the scale to fit the image at full size on the screen, or less if you provide margins */
	protected float getFitScale(int xMargin, int yMargin) {
		// Margins are given in dp per side and count twice per axis. Example: a 1080 x 1920 screen
		// with zero margins and a 2160 x 2160 image gives min(0.5, 0.889) = 0.5, so the whole
		// image fits.
		int screenWidth = getScreenWidth();
		int screenHeight = getScreenHeight();

		xMargin = (int)DensityUtils.dpToPx(getContext(), xMargin);
		yMargin = (int)DensityUtils.dpToPx(getContext(), yMargin);

		float screenTargetWidth = screenWidth - 2*xMargin;
		float screenTargetHeight = screenHeight - 2*yMargin;

		int imageWidth = getImageWidth();
		int imageHeight = getImageHeight();
		float scaleWidth = screenTargetWidth / (float)imageWidth;
		float scaleHeight = screenTargetHeight / (float)imageHeight;

		return MathUtils.min(scaleWidth, scaleHeight);
	}

	public boolean hasChanges() {
		return hasChanges;
	}

	protected void setHasChanges(boolean hasChanges) {
		// Also reports the flag to the host, so the two values stay in step.
		this.hasChanges = hasChanges;
		editorHost.setImageChangedDuringPlugin(hasChanges);
	}

	protected void showOverlay(View overlayView, View toolbarView) {
		getHost().attachToolbar(overlayView, toolbarView);
		hasActiveOverlay = true;
	}

	protected void hideOverlay() {
		getHost().refreshPreview();
		hasActiveOverlay = false;
	}

	public void onViewportChanged() {
		// to be overridden
	}

	protected void showControls() {
		editorHost.showToolbar();
	}

	protected void hideControls() {
		editorHost.hideToolbar();
	}

	protected void setSecondaryToolbarHeight(int index) {
		// The value passed in goes to the host's setTab.
		editorHost.setTab(index);
	}

	/**
	 * @return whether an overlay was currently displayed and was dismissed now.
	 */
	public boolean dismissOverlay() {
		if (hasActiveOverlay) {
			hideOverlay();
			return true;
		}

		return false;
	}

	// wrappers to give access to host

	protected int getImageWidth() {
		return editorHost.getImageBitmapWidth();
	}

	protected int getImageHeight() {
		return editorHost.getImageBitmapHeight();		
	}

	protected float getImageScreenWidth() {
		return editorHost.getImageScreenWidth();
	}

	protected float getImageScreenHeight() {
		return editorHost.getImageScreenHeight();
	}

	protected float getImageScreenCenterX() {
		return editorHost.getImageScreenCenterX();
	}

	protected float getImageScreenCenterY() {
		return editorHost.getImageScreenCenterY();
	}

	protected float getImageScale() {
		return editorHost.getImageScale();
	}

	protected Bitmap getImageBitmap() {
		return editorHost.getImageBitmap();
	}

	protected void setImageBitmap(Bitmap bitmap) {
		editorHost.setImageBitmap(bitmap);
	}
	
	protected float getImageScreenLeft() {
		// Edges are derived from the center and the on-screen size. For example, a center x of 540
		// and a width of 800 give left 140 and right 940.
		return editorHost.getImageScreenCenterX() - 0.5f * editorHost.getImageScreenWidth();
	}

	protected float getImageScreenTop() {
		return editorHost.getImageScreenCenterY() - 0.5f * editorHost.getImageScreenHeight();
	}

	protected float getImageScreenRight() {
		return editorHost.getImageScreenCenterX() + 0.5f * editorHost.getImageScreenWidth();
	}

	protected float getImageScreenBottom() {
		return editorHost.getImageScreenCenterY() + 0.5f * editorHost.getImageScreenHeight();
	}

	/**
	 * Subclass content is drawn first, then the selection, then the handles, so the handles stay
	 * on top.
	 */
	public final void onDrawOverlays(Canvas canvas) {

		onDrawBelow(canvas);

		drawSelection(canvas);

		for (DragHandle h: handles) {
			h.draw(canvas);
		}
	}

	public void onDrawBelow(Canvas canvas) {
		// to be overriden
	}

	public void onLayoutChanged(int offsetX, int height, int width, int offsetY) {
		// Only a full-height secondary toolbar (-1) follows layout changes. Its height becomes the
		// new height, and the layout request is posted to run on a later pass of the UI loop.
		if (isSecondaryToolbarShown()) {
			if (secondaryToolbarHeight == -1) {
				final ViewGroup container = editorHost.getSecondaryToolbarContainer();
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)container.getLayoutParams();
				lp.height = height;

				container.post(new Runnable() {
					@Override
					public void run() {
						container.requestLayout();
					}
				});
			}
		}
	}

	private void drawSelection(Canvas canvas) {
		if (null != selectionPath) {
			// switch to the next dash effect every 200 ms
			int i = (int)((System.currentTimeMillis() % (dashEffects.length * 200)))/200;

			// Example: with four effects, one cycle lasts 800 ms. A time ending in 1450 ms gives
			// 1450 % 800 = 650, and 650 / 200 = 3.
			dashPaint.setPathEffect(dashEffects[i]);
			// A solid stroke is drawn first, and the dashes are drawn over it in a second color.
			canvas.drawPath(selectionPath, strokePaint);
			canvas.drawPath(selectionPath, dashPaint);
		}
	}

	protected void setSelectionPath(Path path) {
		// Clearing triggers a redraw only when a path was being shown.
		if (path == null) {
			if (selectionPath != null) {
				selectionPath = null;
				invalidateEditor();
			}
		} else {
			initSelectionPaints();
			if (selectionPath == null) {
				selectionPath = new Path();
			} else {
				selectionPath.reset();
			}
			// The segments are copied into the owned Path, so later changes to the argument do not
			// affect the selection.
			selectionPath.addPath(path);
			// Starts the repaint loop. Each run removes pending copies of itself before reposting,
			// so repeated calls do not pile up loops.
			getHost().getView().post(marchingAntsRunnable);
			invalidateEditor();
		}
	}
	
	protected void setSelectionShape(QuadOutline outline) {
		if (outline == null) {
			setSelectionPath((Path)null);
		} else {
			setSelectionPath(outline.buildOutline(getScreenWidth(), getScreenHeight()));
		}
	}


	/**
	 * Every 200 ms it redraws and reposts itself, as long as the plugin is active and started and
	 * a selection exists. When any of these fails, the loop ends.
	 */
	private Runnable marchingAntsRunnable = new Runnable() {

		@Override
		public void run() {
			if (active && null != selectionPath && isStarted()) {

				invalidateEditor();

				View view = getHost().getView();
				view.removeCallbacks(marchingAntsRunnable);
				view.postDelayed(marchingAntsRunnable, 200);
			}
		}
	};


	private void initSelectionPaints() {
		// The paints and dash effects are built once, on first use, and reused after that.
		if (null == strokePaint) {
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(DensityUtils.dpToPx(context, 1));
			strokePaint.setColor(getContext().getResources().getColor(R.color.photosuite_editor_indicator_color));

			dashPaint.setStyle(Paint.Style.STROKE);
			dashPaint.setStrokeWidth(DensityUtils.dpToPx(context, 1));
			dashPaint.setColor(getContext().getResources().getColor(R.color.photosuite_editor_indicator_color_secondary));

			dashLength = DensityUtils.dpToPx(context, 6);
			// Each of the four effects places dashes and gaps at a different offset along the
			// path, and drawSelection picks one by time.
			dashEffects = new DashPathEffect[4];
			dashEffects[0] = new DashPathEffect(new float[]{dashLength,dashLength}, 0);
			dashEffects[1] = new DashPathEffect(new float[]{0,dashLength*0.5f, dashLength,dashLength*0.5f}, 0);
			dashEffects[2] = new DashPathEffect(new float[]{0,dashLength, dashLength,0}, 0);
			dashEffects[3] = new DashPathEffect(new float[]{dashLength*0.5f,dashLength, dashLength*0.5f,0}, 0);

			dashPaint.setPathEffect(dashEffects[0]);
		}
	}

	protected void computeImageMatrix(Matrix matrix) {
		// Maps image pixels to the screen: move the image center to the origin, scale it, then
		// move it to the screen center. Example: a 1000 px wide image at scale 0.5 with center x
		// 540 sends pixel 0 to (0 - 500) * 0.5 + 540 = 290. The halving uses integer division.
		matrix.reset();
		matrix.postTranslate(-getImageWidth()/2, -getImageHeight()/2);
		matrix.postScale(getImageScale(), getImageScale());
		matrix.postTranslate(getImageScreenCenterX(), getImageScreenCenterY());
	}

	protected int getScreenWidth() {
		return getHost().getScreenWidth();
	}

	protected int getScreenHeight() {
		return getHost().getScreenHeight();
	}

	public Bitmap createScaledBitmap(float ratio) {
		// Each side is clamped to at least 1, so very small ratios never request a zero size. For
		// example, 4000 x 3000 at 0.25 gives 1000 x 750. The result is a blank bitmap, not a copy
		// of the image.
		int width = (int)(editorHost.getImageBitmapWidth() * ratio);
		int height = (int)(editorHost.getImageBitmapHeight() * ratio);
		width = Math.max(1, width);
		height = Math.max(1, height);
		
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public Bitmap createFullBitmap() {
		return createScaledBitmap(1.0f);
	}

	protected String formatPercent(int percent) {
		return percent + "%";
	}

	public TouchMode getTouchMode() {
		return touchMode;
	}

	protected void setTouchMode(TouchMode touchMode) {
		this.touchMode = touchMode;
	}

	protected void setTip(String tip) {
		editorHost.setTip(tip);
	}
	
	protected void showSeekBarTip(ToolSeekBar seekBar, String text) {
		int[] xy = new int[2];
		// The text is drawn at the thumb's x position in the window, 96 dp above the top of the
		// seek bar.
		seekBar.getLocationInWindow(xy);
		int x = xy[0];
		int y = xy[1];
		editorHost.drawText(text, x + seekBar.getTouchX(), y - DensityUtils.dpToPx(getContext(), 96));
	}
	
	protected DragHandle addHandle(float centerX, float centerY) {
		return addHandle(DragHandle.HandleSize.NORMAL, centerX, centerY);
	}
	
	protected DragHandle addHandle() {
		return addHandle(DragHandle.HandleSize.NORMAL, 0, 0);
	}
	
	protected DragHandle addHandle(DragHandle.HandleSize size) {
		return addHandle(size, 0, 0);
	}
	
	protected DragHandle addHandle(DragHandle.HandleSize size, float centerX, float centerY) {
		DragHandle handle = new DragHandle(context, size, this, centerX, centerY);
		// New handles go to the end of the list, so handles added earlier get touches first.
		handles.add(handle);
		invalidateEditor();
		return handle;
	}
	
	protected void showPanel() {
		editorHost.undo();
	}
	
	protected void redo() {
		editorHost.redo();
	}
	
	protected void setPanelPosition(int quadrant, float scroll, float zoom) {
		editorHost.addBrushPoint(quadrant, scroll, zoom);
	}
	
	protected void resetPanel() {
		editorHost.onBackPressed();
	}
	
	public void onDrawAt(float x, float y, Canvas canvas) {
		// to be overriden
	}

	protected final void saveUndoBitmap(Bitmap bitmap) {
		if (null != bitmap) {
			// If the previous image state is less than 500 ms old, it is popped and its bitmap
			// evicted, so a burst of saves keeps only the latest.
			ImageState prevState = (ImageState)undoStack.getPreviousStateOfType(ImageState.class);
			if (prevState != null && TimeUtils.millisSince(prevState.getTimestamp()) < 500) {
				AppLog.debug(logTag, "popping previous undo state due to fast saveState pase.");
				undoStack.undo(); // remove previous, keep the new one
				bitmapStore.evict(prevState.getBitmapId());
			}

			storeUndoBitmap(bitmap);
		}
	}

	private void storeUndoBitmap(Bitmap bitmap) {
		
		DebugLog errorReporter = ErrorReporter.getInstance();
		
		UndoState undoState;
		// The bitmap's byte count is compared with the value from getAvailableMemory. When it is
		// not below that value, the state is skipped and reported, and nothing is pushed.
		int bitmapBytes = BitmapHelper.getByteCount(bitmap);
		long memoryStatsMB = AppEnvironment.getAvailableMemory();
		MemoryStats.logBitmapMemory(bitmapBytes);

		if (bitmapBytes >= memoryStatsMB) {
			AppLog.warn(logTag, "There is not enough memory to store plugin bitmap undo state. skipping this state.");
			errorReporter.report(new Exception("Not enough memory for saving undo bitmap."));


		} else {

			try {
				// must create a copy to store, so we are not affected by changes to the bitmap while it's in the cache
				Bitmap bitmapToSave = Bitmap.createBitmap(bitmap);

				String bitmapId = bitmapStore.storeBitmap(bitmapToSave);
				undoState = new ImageState(bitmapId, editorHost.getFrameId());
				// Subclasses can replace the state through onSaveUndoState before it is pushed.
				undoState = onSaveUndoState((ImageState)undoState);
				undoStack.saveState(undoState);	    		    		
			} catch (OutOfMemoryError e) {
				AppLog.debug(logTag, "Error when trying to save undo state", e);
				errorReporter.report(e);
				bitmapStore.ensureMemory(BitmapHelper.getByteCount(bitmap) * 2);			
			} catch (NullPointerException e) {
				AppLog.debug(logTag, "Error when trying to save undo state", e);
				errorReporter.report(e);
				bitmapStore.ensureMemory(BitmapHelper.getByteCount(bitmap) * 2);			
			}
		}
	}	

	/** 
	 * Returns the state to push on the undo stack; the given state is kept by default.
	 */
	public ImageState onSaveUndoState(ImageState imageState) {
		// to be overriden
		return imageState;
	}

	public void onApplyUndoState(UndoState undoState) {
		// to be overriden
	}


	/**
	 * Creates an undo state from the current image.
	 */
	public UndoState captureUndoState() {
		// Returns null and reports an error when the host has no image bitmap. Otherwise the
		// host's undo manager builds the state.
		Bitmap image = getImageBitmap();
		
		UndoState undoState;
		if (image == null) {
			String errorMsg = "Applying undo state with null bitmap from: [" + this.getClass().getName() + "] when hasChanges is [" + Boolean.toString(hasChanges) + "]";
			ErrorReporter.getInstance().report(new IllegalStateException(errorMsg));
			undoState = null;
		} else {
			undoState = editorHost.getUndoManager().createImageState(
					image, editorHost.getFrameId());
		}
		
		return undoState;
	}

	public boolean hasUndoState() {
		return false;
	}

	public UndoStack getUndoStack() {
		return undoStack;
	}
	
	private static class RejectionHandler implements RejectedExecutionHandler {

		@Override
		public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
			
			// A rejection from a pool that is already shut down is dropped silently. Only
			// rejections from a running pool are reported.
			if(!executor.isShutdown()) {
		        RejectedExecutionException rejectedException = new RejectedExecutionException("RejectedExecutionException and thread is not shutdown");
		        ErrorReporter.getInstance().report(rejectedException);
			}		        
		}
		
	}

	private ExecutorService createExecutor() {
		// One core thread, at most one thread and an unbounded queue, so tasks run one at a time
		// in the order they were submitted.
		ThreadPoolExecutor executorTmp = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		executorTmp.setRejectedExecutionHandler(new RejectionHandler());
		
		return executorTmp;
	}

}
