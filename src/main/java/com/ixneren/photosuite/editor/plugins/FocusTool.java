/*
 * Blurs the image outside a movable focus region, either a soft circle or a rotated band, and
 * leaves the inside sharp. A worker thread renders blurredBitmap, updateMask paints the region's
 * alpha gradient into maskBitmap in bitmap coordinates, and each frame onDrawBelow lays the image,
 * cut to that mask, over the blurred copy. Drag, pinch and rotate gestures edit FocusState in
 * screen coordinates, updateScreenCenter converts it to bitmap coordinates, and copies of the
 * state go to the undo stack. onResume and createToolbarView must run before onStart, which uses
 * their paints, views and blur parameters.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.TransformGestureDetector;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.math.Interpolation;
import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.BlurImageFilter;
import com.ixneren.photosuite.res.R;
import com.ixneren.photosuite.editor.FloatTweener;
import com.ixneren.photosuite.editor.MemoryStats;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FocusTool extends EditorPlugin implements View.OnClickListener, TransformGestureDetector.GestureListener, ToolSeekBar.SeekListener {

  public enum FocusShape {
    CIRCLE,
    SLIT
  }
  
  /**
   * Undoable description of the focus region: radius and center in screen pixels, rotation, and
   * shape.
   */
  private static class FocusState implements UndoState, Cloneable {
    FocusState() {
    }
    FocusState(int defaultRadius, float initialCenterX, float initialCenterY) {
      radius = defaultRadius;
      center[0] = initialCenterX;
      center[1] = initialCenterY;
      shape = FocusShape.CIRCLE;
    }
    
    float radius;
    float rotation; // in degrees
    FocusShape shape;
    
    // center is in screen coordinates
    float[] center = new float[2];
    
    /**
     * Object.clone copies fields only, so center is cloned separately; otherwise a saved undo
     * state and the live state would share one array, and later gestures would edit both.
     */
    public FocusState copy() {
      
      FocusState clone = null;
      try {
        clone = (FocusState) this.clone();
        clone.center = center.clone();
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
      }
      return clone;
    }
  }
  
  private FocusState state;
  /**
   * While true, onDrawBelow draws nothing; onStart sets it, and it is cleared when the zoom
   * animation finishes.
   */
  private boolean ready = true;

  private ToolSeekBar blurSeekBar;
  private float blurStrength;
  private ToolbarTabButton radialButton;
  private ToolbarTabButton slitButton;

  /**
   * A single thread runs blur tasks one at a time, in the order they are requested.
   */
  private ExecutorService blurExecutor = Executors.newSingleThreadExecutor();

  /**
   * Also serves as the buffer that each blur task draws the image into; the task's output then
   * replaces it.
   */
  private Bitmap blurredBitmap;

  private TransformGestureDetector gestureDetector;

  private Handler handler;

  private long lastTouchTime;

  private boolean indicatorVisible;

  private long indicatorStartTime;

  private Paint maskFillPaint;

  private BlurImageFilter.BlurParams blurParams;

  private Bitmap maskBitmap;

  private Canvas maskCanvas;

  private Bitmap resultBitmap;

  private Canvas resultCanvas;

  float[] tmpPoint = new float[2];

  private RadialGradient radialGradient;

  private Paint outlinePaint;

  private int dimmedAlpha;

  /**
   * Detector values at the last applied step: translate x, translate y and scale, plus the state's
   * rotation at gesture start.
   */
  private float[] gestureBase = new float[4]; // sx, sy, scale, rotation
  private boolean gestureStarted;

  /**
   * bitmapRadius, centerX and centerY hold the focus region in bitmap coordinates;
   * updateScreenCenter derives them from state.
   */
  private float bitmapRadius;

  private float centerX;

  private float centerY;

  private Paint maskPaint;

  private View slitSecondaryView;

  private Matrix rotationMatrix = new Matrix();

  @Override
  public void onResume() {    
    Context ctx = getContext();
    dimmedAlpha = getContext().getResources().getInteger(R.integer.indicator_dimmed_alpha);

    gestureDetector = new TransformGestureDetector(ctx, this);
    handler = new Handler(Looper.getMainLooper());    
   
    maskFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    maskFillPaint.setStyle(Paint.Style.FILL);
    // The mask is read only for its alpha, by the SRC_IN draw in onDrawBelow.
    maskFillPaint.setColor(0xffff0000);
    maskPaint = new Paint();
    // SRC_IN keeps the drawn image only where the mask is opaque, scaled by the mask's alpha.
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    
    outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setStrokeWidth(DensityUtils.dpToPx(ctx, 1.6f));
    outlinePaint.setColor(getContext().getResources().getColor(R.color.photosuite_editor_indicator_color));
  }

  @Override
  public View createToolbarView() {
    View view = getLayoutInflater().inflate(R.layout.plugin_focus, null);
    
    slitSecondaryView = getLayoutInflater().inflate(R.layout.plugin_focus_secondary, null);
    blurSeekBar = (ToolSeekBar) slitSecondaryView.findViewById(R.id.blur_strength);
    blurSeekBar.setMax(100);
    blurSeekBar.setProgress((int) blurStrength);
    blurSeekBar.setOnSeekBarChangeListener(this);
    
    blurParams = new BlurImageFilter.BlurParams();
    blurParams.radius = strengthToRadius(blurStrength);
    blurParams.type = BlurImageFilter.BlurType.UNIFORM;
    
    radialButton = ((ToolbarTabButton) view.findViewById(R.id.mode_radial));
    radialButton.setOnClickListener(this);
    radialButton.setDimmedWhenNotChecked(true);
    
    slitButton = ((ToolbarTabButton) view.findViewById(R.id.mode_slit));
    slitButton.setOnClickListener(this);
    slitButton.setDimmedWhenNotChecked(true);
    
    return view;
  }
  
  @Override
  public void onStart() {
    super.onStart();
    // Three full bitmaps are allocated: the composited result, the focus mask and the blurred
    // copy.
    resultBitmap = createFullBitmap();
    resultCanvas = new Canvas(resultBitmap);
    maskBitmap = createFullBitmap();
    maskCanvas = new Canvas(maskBitmap);
    MemoryStats.logMemory();
    blurredBitmap = createFullBitmap();

    setTouchMode(TouchMode.ALL);

    showSecondaryToolbar(slitSecondaryView, getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_small));
    
    ready = true;
    setUndoEnabled(true);
    // The default state is centered on screen, with a radius of a quarter of the smaller screen
    // side; for example, 270 on a screen 1080 pixels wide in portrait.
    resetState();

    blurStrength = 80;
    blurSeekBar.setProgress((int) blurStrength);
    // The first blur runs without commitChanges or cancelPlugin. Its task reads blurStrength on
    // the worker thread, so it starts only once the strength is set.
    updateBlurredBitmap(false);
    
    float fullScale = getFitScale(12);    
    
    // Drawing starts only when the zoom-to-fit animation ends, so the mask is built from the
    // screen-to-bitmap mapping at the final scale.
    getHost().animateTo(getScreenWidth()/2, getScreenHeight()/2, fullScale, new FloatTweener.FinishCallback() {
      @Override
      public void onFinished() {
        ready = false;
        lastTouchTime = System.currentTimeMillis();
        // shape is set before setShape so that call only updates the buttons and keeps the mask
        // just built.
        state.shape = FocusShape.CIRCLE;
        markInteraction();
        updateScreenCenter();
        updateMask();
        setShape(FocusShape.CIRCLE);
        scheduleIndicator();
        setUndoEnabled(false);
        invalidateEditor();

      }
      
    });

    getHost().showHelp(new int[]{R.layout.help_plugin_focus_1}, null);
  }
  
  private void resetState() {
    state = new FocusState(Math.min(getScreenWidth(), getScreenHeight())/4, getScreenWidth()/2, getScreenHeight()/2);
  }
  
  @Override
  public void clearState() {
    if (blurredBitmap != null) {
      blurredBitmap = null;
    }

    if (maskCanvas != null) {
      maskCanvas = null;
    }
    if (maskBitmap != null) {
      maskBitmap = null;
    }
    
    resultCanvas = null;

    if (resultBitmap != null) {
      resultBitmap = null;
    }
    super.clearState();
  }
  
  @Override
  public void onPause() {
    if (blurSeekBar != null) {
      blurSeekBar.setOnSeekBarChangeListener(null);
    }
    
    if (radialButton != null) {
      radialButton.setOnClickListener(null);
    }

    if (slitButton != null) {
      slitButton.setOnClickListener(null);
    }
    
    super.onPause();
  }
  
  @Override
  public void onClick(View v) {
    markInteraction();
    if (v.getId() == R.id.mode_radial) {
      setShape(FocusShape.CIRCLE);
    } else if (v.getId() == R.id.mode_slit) {
      setShape(FocusShape.SLIT);
    }
    
    scheduleIndicator();
    getHost().invalidate();
  }
  
  private void setShape(FocusShape shape) {
    radialButton.setChecked(shape == FocusShape.CIRCLE);
    slitButton.setChecked(shape == FocusShape.SLIT);
    
    // Switching shape recenters the region on the middle of the screen and rebuilds the mask;
    // choosing the current shape again leaves state unchanged.
    if (state.shape != shape) {
      state.shape = shape;
      state.center[0] = getScreenWidth()/2;
      state.center[1] = getScreenHeight()/2;
      updateScreenCenter();
      updateMask();
    }
  }
  
  private Matrix imageMatrix = new Matrix();
  
  @Override
  public void onDrawBelow(Canvas canvas) {
    if (!ready && resultBitmap != null && blurredBitmap != null) {
      
      // blur background
      imageMatrix.reset();
      // Recomposed every frame: the blurred image overwrites resultBitmap, the image is drawn
      // SRC_IN into the mask so it keeps only the mask's alpha, and that masked image goes on top.
      resultCanvas.drawBitmap(blurredBitmap, imageMatrix, null);
      
      // copy foreground into mask
      maskCanvas.drawBitmap(getImageBitmap(), 0, 0, maskPaint);
      
      // draw
      resultCanvas.drawBitmap(maskBitmap, 0, 0, null);
      // Only the final composite passes through the screen matrix; the steps before it work in
      // bitmap pixels.
      computeImageMatrix(imageMatrix);
      canvas.drawBitmap(resultBitmap, imageMatrix, null);
      
      long t = System.currentTimeMillis();
      // After showIndicator, the outline fades over 500 ms from full opacity to dimmedAlpha, and
      // each frame invalidates the editor until the fade ends.
      if (indicatorVisible) {
        long dt = t - indicatorStartTime;
        if (dt > 500) {
          indicatorVisible = false;
          outlinePaint.setAlpha(dimmedAlpha);
          drawSelection(canvas);
        } else {
          float t2 = dt / 500f;
          int alpha = Math.min(255, (int) Interpolation.interpolate(0, 500, dt, 255, dimmedAlpha));
          outlinePaint.setAlpha(alpha);
          drawSelection(canvas);
          invalidateEditor();
        }
      } else {
        // full outline right after a touch, dimmed otherwise
        if ((t - lastTouchTime < 1200)) {
          // Nothing here triggers a redraw when the 1200 ms pass; the fade started by
          // scheduleIndicator supplies the next frames.
          outlinePaint.setAlpha(255);
          drawSelection(canvas);
        } else {
          outlinePaint.setAlpha(dimmedAlpha);
          drawSelection(canvas);
        }
      }
    }
    
  }

  private void drawSelection(Canvas canvas) {
    switch (state.shape) {
      case CIRCLE:
        canvas.drawCircle(state.center[0], state.center[1], state.radius, outlinePaint);
        break;
        
      case SLIT:
        // The band's two edges lie radius/2 above and below the center, so radius is the full band
        // width, matching the span of the gradient in updateMask.
        float dy = state.radius/2;
        float y1 = state.center[1] - dy;
        float y2 = state.center[1] + dy;
        
        rotationMatrix.reset();
        rotationMatrix.setRotate(state.rotation, state.center[0], state.center[1]);
        
        // Each edge is a line reaching half the larger image dimension to each side of the
        // screen's horizontal middle; it is rotated about the focus center and then clipped to the
        // image's on-screen rectangle.
        float dx = Math.max(getImageHeight()/2, getImageWidth()/2);
        float cx = getScreenWidth()/2;
        tmpPoint[0] = cx - dx;
        tmpPoint[1] = y1;
        rotationMatrix.mapPoints(tmpPoint);
        float x1 = tmpPoint[0];
        float y1r = tmpPoint[1];
        tmpPoint[0] = cx + dx;
        tmpPoint[1] = y1;
        rotationMatrix.mapPoints(tmpPoint);
        
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(getImageScreenLeft(), getImageScreenTop(), getImageScreenRight(), getImageScreenBottom());
        canvas.drawLine(x1, y1r, tmpPoint[0], tmpPoint[1], outlinePaint);

        tmpPoint[0] = cx - dx;
        tmpPoint[1] = y2;
        rotationMatrix.mapPoints(tmpPoint);
        float x2 = tmpPoint[0];
        float y2r = tmpPoint[1];
        tmpPoint[0] = cx + dx;
        tmpPoint[1] = y2;
        rotationMatrix.mapPoints(tmpPoint);
        
        canvas.drawLine(x2, y2r, tmpPoint[0], tmpPoint[1], outlinePaint);
        
        
        canvas.restore();
        
        
        break;
        
      default:
        break;
    }
  }
  
  @Override
  public void onImageChanged() {
    if (resultBitmap != null) {
      Bitmap bitmap = getImageBitmap();
      Canvas canvas = new Canvas(bitmap);
      // Writes the last composite into the image bitmap at the origin without scaling, since
      // resultBitmap is in bitmap pixels.
      canvas.drawBitmap(resultBitmap, 0, 0, null);
    }
  }

  @Override
  public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
    if (seekBar == blurSeekBar) {
      markInteraction();
      // Strength never drops below 1, so progress 0 becomes 1; the blur is not redone while
      // dragging, only in onTouchEnd.
      blurStrength = Math.max(1, progress);
      if (fromUser) {
        showSeekBarTip(seekBar, formatPercent((int) blurStrength));
        setHasChanges(true);
        invalidateEditor();
      }
    }
  }

  @Override
  public void onTouchStart(ToolSeekBar seekBar) {
    if (seekBar == blurSeekBar) {
      showSeekBarTip(seekBar, formatPercent((int) blurStrength));
    }
  }

  @Override
  public void onTouchEnd(ToolSeekBar seekBar) {
    if (seekBar == blurSeekBar) {
      setTip((String) null);
      // The blur is recomputed once, when the finger lifts, with showProgress set, so pending
      // changes are committed first.
      updateBlurredBitmap(true);
      invalidateEditor();
    }
    // Pushes a copy as a new undo entry, so later edits to state do not alter it.
    getUndoStack().saveState(state.copy());
    setHasChanges(true);
  }

  @Override
  public void onApplyUndoState(UndoState undoState) {
    // The initial entry restores the default region; any other entry replaces state with a copy,
    // so edits made after the undo leave the stack entry intact.
    if (undoState instanceof UndoManager.InitialPluginState) {
      resetState();
      setHasChanges(false);
    } else {
      AppLog.assertTrue(state instanceof FocusState);
      FocusState as = (FocusState) undoState;
      state = as.copy();
      setHasChanges(true);
    }

    setShape(state.shape);

    markInteraction();
    // The blur is redone at the current blurStrength, which FocusState does not store.
    updateBlurredBitmap(true);
    updateScreenCenter();
    updateMask();
    invalidateEditor();

    // Repeated because updateBlurredBitmap sets hasChanges to true.
    if (undoState instanceof UndoManager.InitialPluginState) {
      setHasChanges(false);
    }

  }
  
   
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    markInteraction();
    invalidateEditor();
    return gestureDetector.onTouchEvent(event);
  }
  
  private void markInteraction() {
    lastTouchTime = System.currentTimeMillis();
    indicatorVisible = false;
  }
  
  @Override
  public void onLayoutChanged(int left, int top, int right, int bottom) {
    // A layout change resets the center and radius to their defaults but keeps shape and rotation;
    // the mask is rebuilt only once onStart has allocated it.
    state.radius = Math.min(getScreenWidth(), getScreenHeight())/4;
    state.center[0] = getScreenWidth()/2;
    state.center[1] = getScreenHeight()/2;
    updateScreenCenter();
    if (maskBitmap != null) {
      updateMask();
    }
    
    markInteraction();
  }

  @Override
  public void onGestureTransform(TransformGestureDetector gestureDetector) {
    markInteraction();

    // Base values are captured at the first event of a gesture; rotation is then absolute relative
    // to the rotation at gesture start, while translate and scale are applied as deltas since the
    // last applied step.
    if (!gestureStarted) {
      gestureStarted = true;
      gestureBase[0] = 0;
      gestureBase[1] = 0;
      gestureBase[2] = 1;
      gestureBase[3] = state.rotation;      
    }

    float sx = gestureDetector.getTranslateX() - gestureBase[0];
    float sy = gestureDetector.getTranslateY() - gestureBase[1];

    float scale = gestureDetector.getScale() / gestureBase[2]; // scale over start
    
    state.rotation = gestureDetector.getRotation() + gestureBase[3];
    
    // Scale changes under 2% and moves under 1 pixel in both directions are ignored; because the
    // base advances only when a change is applied, small movements accumulate until they pass a
    // threshold.
    if (Math.abs(1-scale) < 0.02f && Math.abs(sx) < 1 && Math.abs(sy) < 1) {
      return;
    }

    boolean distortMask = false;

    if (Math.abs(sx) >= 1 || Math.abs(sy) >= 1) {
      gestureBase[0] = gestureDetector.getTranslateX();
      gestureBase[1] = gestureDetector.getTranslateY();
      // The center is clamped to the screen; for example, center x 500 plus sx 40 on a screen 520
      // pixels wide becomes 520.
      state.center[0] = Math.max(0, Math.min(getScreenWidth(), sx + state.center[0]));
      state.center[1] = Math.max(0, Math.min(getScreenHeight(), sy + state.center[1]));
      updateScreenCenter();
      distortMask = true;
    }
    
    if (Math.abs(1-scale) > 0.02f) {
      gestureBase[2] = gestureDetector.getScale();
      // Radius is multiplied by the scale ratio, capped at the image's longer side in screen
      // pixels, and kept at least 10; for example, 200 at scale 1.1 becomes 220.
      state.radius*=scale;      
      state.radius=Math.min(Math.max(getImageWidth(), getImageHeight())*getImageScale(), state.radius);
      state.radius=Math.max(10, state.radius);
      updateScreenCenter();
      distortMask = true;
    }

    if (distortMask) {
      updateMask();      
    }
    
    invalidateEditor();
  }

  @Override
  public void onGestureEnd(TransformGestureDetector gestureDetector) {
    scheduleIndicator();
    gestureStarted = false;

    // Stores a copy of the state, not the live object.
    getUndoStack().replaceLastState(state.copy());
    setHasChanges(true);
    invalidateEditor();
  }
  
  /**
   * Copies the image into the given bitmap and blurs it on blurExecutor; showProgress brackets the
   * work with commitChanges before and cancelPlugin after.
   */
  class UpdateBlurredBitmapTask extends AsyncTask<Bitmap, Void, ImageFilter.FilterOutput> {
    
    private boolean showProgress;

    protected ImageFilter.FilterOutput blurInBackground(Bitmap... params) {
      ImageFilter.FilterOutput result = null;
      Bitmap bitmap = params[0];
      // The buffer passed in is the current blurredBitmap, so the image is drawn into it before
      // blurring.
      new Canvas(bitmap).drawBitmap(getImageBitmap(), 0, 0, null);
      
      // The radius is read here on the worker thread, so it uses the strength in effect when the
      // task runs.
      blurParams.radius = strengthToRadius(blurStrength);
      
      BlurImageFilter filter = new BlurImageFilter();
      try {
        result = filter.applyBlur(getContext(), bitmap, blurParams);
      } catch (FilterException e) {
        ErrorReporter.getInstance().report(e);
        AppLog.error("UpdateBlurredBitmapTask", "Error applying filter: ", e);
      } catch (OutOfMemoryError e) {
        ErrorReporter.getInstance().report(e);
      }
      
      return result;
    }
    
    protected void onBlurred(ImageFilter.FilterOutput fo) {
      if (getHost() == null) {
        return;
      }
      
      if (showProgress) {
        getHost().cancelPlugin();
      }
      
      if (!isStarted()) {
        return;
      }
      
      // A null output keeps the previous blur; the tool is shut down with an error message only
      // when no blurred bitmap exists.
      if (fo == null) {
        if (blurredBitmap == null) {
          ErrorReporter.getInstance().report(new Exception("Blur image failed"));
          getHost().setPluginActive(false);
          Toast.makeText(getContext(), R.string.editor_error_opening_document, Toast.LENGTH_LONG).show();
        }
        return;
      }
      
      Bitmap bitmap = fo.getBitmap();

      if (bitmap != null) {
        blurredBitmap = bitmap;
        invalidateEditor();
      }
    }

    @Override
    protected ImageFilter.FilterOutput doInBackground(Bitmap... params) {
      return blurInBackground(params);
    }
    
    @Override
    protected void onPostExecute(ImageFilter.FilterOutput fo) {
      onBlurred(fo);
    }

    @Override
    protected void onPreExecute() {
      if (showProgress) {
        getHost().commitChanges();      
      }
    }
    
    public UpdateBlurredBitmapTask(boolean showProgress) {
      this.showProgress = showProgress;
    }
  }
  
  @Override
  public boolean hasUndoState() {
    return true;
  }
  
  private void updateBlurredBitmap(boolean showProgress) {
    // Marks changes on every call, including the first blur in onStart.
    setHasChanges(true);
    UpdateBlurredBitmapTask task = new UpdateBlurredBitmapTask(showProgress);
    // Reserves memory for one bitmap the size of blurredBitmap before the task starts.
    bitmapStore.ensureMemory(BitmapHelper.getByteCount(blurredBitmap));
    task.executeOnExecutor(blurExecutor, blurredBitmap);
  }
  
  private void updateScreenCenter() {
    // Converts the screen-space state to bitmap space; for example, a screen radius of 200 at
    // image scale 0.5 becomes 400 bitmap pixels.
    Matrix mapMatrix = getHost().getScreenToBitmapMapping();
    float[] center = {state.center[0], state.center[1]};
    mapMatrix.mapPoints(center);
    centerX = center[0];
    centerY = center[1];
    bitmapRadius = state.radius / getImageScale();
  }

  private void updateMask() {
    maskBitmap.eraseColor(0x00000000);
    
    switch(state.shape) {
      case CIRCLE:
        // The circle is opaque out to 80% of its radius and fades out by 100%; CLAMP keeps
        // everything beyond it transparent, so that area is blurred. For example, with
        // bitmapRadius 400 the image is sharp within 320.
        int[] RADIAL_COLORS = new int[] { 0xff000000, 0xff000000, 0x00000000 };
        float[] RADIAL_STOPS = new float[] { 0.0f, 0.8f, 1.0f };
        radialGradient = new RadialGradient(centerX, centerY, bitmapRadius, RADIAL_COLORS, RADIAL_STOPS, Shader.TileMode.CLAMP);
        
        maskFillPaint.setShader(radialGradient);

        maskCanvas.setMatrix(null);
        maskCanvas.drawRect(0, 0, getImageWidth(), getImageHeight(), maskFillPaint);
        break;
      case SLIT:
        // The band spans bitmapRadius vertically around the center and fades in over its outer 10%
        // on each side; for example, bitmapRadius 400 gives 40-pixel fades. CLAMP leaves
        // everything outside the band transparent.
        int[] LINEAR_COLORS = new int[] { 0x00000000, 0xff000000, 0xff000000, 0x00000000 };
        float[] LINEAR_STOPS = new float[] { 0.0f, 0.1f, 0.9f, 1.0f };

        LinearGradient linearGradient = new LinearGradient(centerX, centerY - bitmapRadius/2, 
            centerX, centerY + bitmapRadius/2, LINEAR_COLORS, LINEAR_STOPS, Shader.TileMode.CLAMP);

        maskFillPaint.setShader(linearGradient);

        rotationMatrix.reset();
        rotationMatrix.setRotate(state.rotation, centerX, centerY);
        maskCanvas.setMatrix(rotationMatrix);

        // A square with half-side width plus height covers the whole bitmap at any rotation.
        float rc = maskBitmap.getWidth()+maskBitmap.getHeight();
        maskCanvas.drawRect(-rc, -rc, rc, rc, maskFillPaint);

        // Reset so that the SRC_IN draw in onDrawBelow is not rotated.
        maskCanvas.setMatrix(null);
        break;
        
      default:
        break;
    }
    
  }
  
  private void scheduleIndicator() {
    handler.postDelayed(new Runnable() {
      
      @Override
      public void run() {
        // A touch after scheduling moves lastTouchTime forward, so this callback does nothing; the
        // 1180 ms test still passes if the callback runs slightly before 1200 ms.
        if (System.currentTimeMillis() - lastTouchTime >= 1180) {
          showIndicator();
        }
      }
    }, 1200);    
  }
  
  private void showIndicator() {
    indicatorVisible=true;
    indicatorStartTime = System.currentTimeMillis();      
    invalidateEditor();      
  }
  
  private static float strengthToRadius(float strength) {
    // Maps strength 0 to a radius of 0.01 and strength 100 to a radius of 25.
    return Interpolation.interpolate(0, 100, strength, 0.01f, 25);    
  }

}
