/*
 * Brush tool that blurs the image locally, erases blur, or pans the view, depending on the
 * selected mode. Edits go into smoothedBitmap, which onDrawBelow displays and onImageChanged
 * finally draws onto the host's image. Each blur dab copies a patch from originalBitmap, blurs it
 * with StackBlur, clips it to a circle and blends it onto smoothedBitmap at half opacity.
 * originalBitmap is re-synced from smoothedBitmap after each finished stroke and each undo step.
 * Every ACTION_UP outside move mode saves smoothedBitmap as an undo snapshot.
 */
package com.ixneren.photosuite.editor.plugins;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.media.StackBlur;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.math.Point2D;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;
import com.ixneren.photosuite.res.R;

public class SmoothPlugin extends EditorPlugin {
  private static final String TAG = SmoothPlugin.class.getSimpleName();
  
  private enum SmoothMode {
    STRONG, SOFT, ERASE, MOVE
  }
  
  /**
   * Working result. It is shown on screen, saved for undo after each stroke, and written to the
   * image in onImageChanged.
   */
  private Bitmap smoothedBitmap;
  private Canvas smoothedCanvas;
  /**
   * Copy of smoothedBitmap taken between strokes. Dabs sample it instead of smoothedBitmap, so
   * overlapping dabs within one stroke blur the pre-stroke pixels rather than compounding.
   */
  private Bitmap originalBitmap;
  private Canvas originalCanvas;
  /**
   * Square scratch patch that is blurred for each dab. brushResultBitmap holds the same patch
   * clipped to a circle.
   */
  private Bitmap brushBitmap;
  private Canvas brushCanvas;
  
  private Paint paint;
  private float brushRadius;
  private Paint overlayPaint;
  private Point2D lastPoint = new Point2D();
  /**
   * smoothedShader samples the host's image bitmap as it stood at onStart, and ERASE paints with
   * it. brushShader samples brushBitmap.
   */
  private BitmapShader smoothedShader, brushShader;
  private Bitmap brushResultBitmap;
  private Canvas brushResultCanvas;
  private SmoothMode mode;
  private ToolbarTabButton strongButton;
  private ToolbarTabButton softButton;
  private ToolbarTabButton eraseButton;
  private ToolbarTabButton moveButton;
  private StackBlur blurer = null;
  private Matrix matrix = new Matrix();
  private float[] pointBuffer = new float[2];
  private Point2D touchStart = new Point2D();
  
  @Override
  public void onResume() {
    paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    overlayPaint = new Paint();
    // A dab is blended at alpha 128 of 255, so each pass moves pixels about halfway toward the
    // blurred patch.
    overlayPaint.setAlpha(128);
    // Radius in screen pixels. getScaledBrushRadius converts it to bitmap pixels for each dab.
    brushRadius = (int)DensityUtils.dpToPx(getContext(), 24f);
  }
  
  @Override
  public View createToolbarView() {
    View contents = getLayoutInflater().inflate(R.layout.plugin_smooth, null);
    
    strongButton = ((ToolbarTabButton)contents.findViewById(R.id.smooth_strong));
    strongButton.setDimmedWhenNotChecked(true);
    strongButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setMode(SmoothMode.STRONG);
      }
    });

    softButton = ((ToolbarTabButton)contents.findViewById(R.id.smooth_soft));
    softButton.setDimmedWhenNotChecked(true);
    softButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setMode(SmoothMode.SOFT);
      }
    });
    
    eraseButton = ((ToolbarTabButton)contents.findViewById(R.id.smooth_remove));
    eraseButton.setDimmedWhenNotChecked(true);
    eraseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setMode(SmoothMode.ERASE);
      }
    });
    

    moveButton = ((ToolbarTabButton)contents.findViewById(R.id.smooth_move));
    moveButton.setDimmedWhenNotChecked(true);
    moveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setMode(SmoothMode.MOVE);
      }
    });
    
    return contents;
  }

  @Override
  public void onStart() {
    super.onStart();
    
    getHost().showHelp(new int[]{R.layout.help_plugin_smooth_1}, new String[]{"help_video_smooth"});
    setUndoEnabled(false);
    smoothedBitmap = getImageBitmap().copy(Bitmap.Config.ARGB_8888, true);
    smoothedCanvas = new Canvas(smoothedBitmap);
    originalBitmap = smoothedBitmap.copy(Bitmap.Config.ARGB_8888, true);
    originalCanvas = new Canvas(originalBitmap);
    resetOriginalBitmap();
    
    // ERASE paints through this shader to restore the unsmoothed pixels. CLAMP repeats edge pixels
    // for samples outside the bitmap.
    smoothedShader = new BitmapShader(getImageBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    
    setTouchMode(TouchMode.SINGLE_FINGER);
    setMode(SmoothMode.SOFT);

  }
  
  /**
   * Keeps exactly one of the four toolbar buttons checked, matching the mode.
   */
  private void setMode(SmoothMode mode) {
    this.mode = mode;
    strongButton.setChecked(mode == SmoothMode.STRONG);
    softButton.setChecked(mode == SmoothMode.SOFT);
    eraseButton.setChecked(mode == SmoothMode.ERASE);
    moveButton.setChecked(mode == SmoothMode.MOVE);
  }
  
  private void resetOriginalBitmap() {
    // Clearing first makes the copy exact. Drawing with the default paint blends over existing
    // pixels, so transparent areas would otherwise keep old content.
    originalBitmap.eraseColor(0);
    originalCanvas.drawBitmap(smoothedBitmap, 0, 0, null);
  }
  
  @Override
  public void clearState() {
    // Releases the bitmaps, canvases, shaders and blurer so that the memory can be reclaimed after
    // the plugin ends.
    smoothedBitmap = originalBitmap = brushBitmap = brushResultBitmap = null;
    smoothedCanvas = originalCanvas = brushCanvas = brushResultCanvas = null; 
    blurer = null;
    smoothedShader = brushShader = null;
    
    super.clearState();
  }
  
  @Override
  public void onPause() {
    if (strongButton != null) strongButton.setOnClickListener(null);
    if (softButton != null) softButton.setOnClickListener(null);
    if (eraseButton != null) eraseButton.setOnClickListener(null);
    if (moveButton != null) moveButton.setOnClickListener(null);
    super.onPause();
  }
  
  @Override
  public void onDrawBelow(Canvas canvas) {
    computeImageMatrix(matrix);
    canvas.drawBitmap(smoothedBitmap, matrix, null);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = true;
    
    int action = event.getActionMasked();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // Move mode only records where the drag began. The other modes paint a first dab at once
        // and place the panel next to the brush.
        if (mode == SmoothMode.MOVE) {
          touchStart.x = event.getX();
          touchStart.y = event.getY();
        } else {
          paintAt(event.getX(), event.getY());
          setPanelPosition((int)brushRadius, event.getX(), event.getY());
          invalidateEditor();
        }

        break;
      
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        
        if (mode == SmoothMode.MOVE) {
          getHost().resetImage();
        } else {
          
          if (action == MotionEvent.ACTION_UP) {
            // A completed stroke becomes one undo entry. originalBitmap is then refreshed so that
            // the next stroke samples the result of this one.
            saveUndoBitmap(smoothedBitmap);
            setHasChanges(true);
            resetOriginalBitmap();
            resetPanel();
          } else {
            resetPanel();
          }
        }
        
        break;
      
      case MotionEvent.ACTION_MOVE:
        if (mode == SmoothMode.MOVE) {
          // The view is panned by the finger delta since the previous event at an unchanged scale.
          // touchStart is then advanced, so every delta is incremental.
          final float dx = event.getX() - touchStart.x;
          final float dy = event.getY() - touchStart.y;
          
          getHost().zoomAt(getImageScreenCenterX() + dx, getImageScreenCenterY() + dy, getImageScale());

          touchStart.x = event.getX();
          touchStart.y = event.getY();
          
          
        } else {
          
          // Historical samples are painted first, so a fast swipe delivered as one event still
          // covers its whole path.
          for (int i = 0; i < event.getHistorySize(); i++) {
            paintAlongLine(event.getHistoricalX(i), event.getHistoricalY(i));
          }
    
          paintAlongLine(event.getX(), event.getY());
          invalidateEditor();
        }
        break;
      default:
        handled = false;
        break;
    }
    
    return handled;
  }
  
  @Override
  public void onImageChanged() {
    // Writes the smoothed result over the host's image bitmap in place.
    Canvas c = new Canvas(getImageBitmap());
    c.drawBitmap(smoothedBitmap, 0, 0, null);
  }

  @Override
  public void onApplyUndoState(UndoState undoState) {
    if (undoState instanceof UndoManager.InitialPluginState) {
      // The initial state recopies the host image and discards all dabs. The resetOriginalBitmap
      // call after this branch re-syncs originalBitmap.
      smoothedBitmap = getImageBitmap().copy(Bitmap.Config.ARGB_8888, true);
      smoothedCanvas = new Canvas(smoothedBitmap);
      setHasChanges(false);
      invalidateEditor();
    } else {
      // The loaded bitmap is drawn into the existing smoothedBitmap instead of replacing it, so
      // smoothedCanvas and originalBitmap stay valid. A null result leaves the current pixels
      // unchanged.
      loadCachedBitmap(((ImageState) undoState).getBitmapId(), new ResultCallback<Bitmap>() {

        @Override
        public void onResult(Bitmap t) {
          if (t != null) {
            smoothedBitmap.eraseColor(0);
            smoothedCanvas.drawBitmap(t, 0, 0, null);
            resetOriginalBitmap();
            setHasChanges(true);
            invalidateEditor();
          }
        }
      });
    }
    
    resetOriginalBitmap();
  }

  @Override
  public void onDrawAt(float x, float y, Canvas canvas) {
    // Maps bitmap point (x, y) to the canvas centre at the image scale. For x=100, y=50, scale 2
    // on a 200x200 canvas, the point goes to (0,0), stays (0,0) after scaling, and lands at
    // (100,100).
    matrix.reset();
    matrix.postTranslate(-x, -y);
    matrix.postScale(getImageScale(), getImageScale());
    matrix.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);
    canvas.drawBitmap(smoothedBitmap, matrix, null);
  }
  
  /**
   * Places dabs a quarter of the scaled radius apart (integer division, at least 1). A move
   * shorter than one step paints nothing and leaves lastPoint unchanged, so small moves
   * accumulate. paintAt advances lastPoint on each iteration, so the loop walks along the line.
   */
  private boolean paintAlongLine(float x, float y) {
    boolean changed = false;
    float dx = x - lastPoint.x;
    float dy = y -  lastPoint.y;
    float dist2 = dx * dx + dy * dy;
    
    float stepSize = Math.max(1, getScaledBrushRadius() / 4);
    if (dist2 < stepSize * stepSize) return changed;
    
    // Rounds to the nearest count, which is at least 1 past the check above. With radius 20, the
    // step is 5; a distance of 23 gives round(4.6) = 5 dabs, each 4.6 pixels apart.
    int steps = (int)((Math.sqrt(dist2) / stepSize) + 0.5);

    dx /= steps;
    dy /= steps;
    
    for (int i = 0; i < steps; i++) {
      paintAt(lastPoint.x + dx, lastPoint.y + dy);
    }
    changed = true;
    return changed;
  }
  
  private int getScaledBrushRadius() {
    // Converts the screen radius to bitmap pixels and clamps it to [6, 140]. For example, 48 at
    // scale 0.5 gives 96, while at scale 0.1 it gives 480, clamped to 140.
    return Math.min(140, Math.max(6, Math.round(brushRadius / getImageScale())));
  }
  
  private void paintAt(float x, float y) {
    pointBuffer[0] = x;
    pointBuffer[1] = y;
    getHost().getScreenToBitmapMapping().mapPoints(pointBuffer);
    int r = getScaledBrushRadius();
    
    
    // Paints a full-opacity circle of the pre-plugin pixels back into smoothedBitmap, undoing blur
    // under the brush.
    if (mode == SmoothMode.ERASE) {
      paint.setShader(smoothedShader);
      smoothedCanvas.drawCircle(pointBuffer[0], pointBuffer[1], r, paint);
    } else  {
      // The patch extends 6 pixels past the circle, which equals the largest blur radius used
      // below. The size is odd so that the dab point is the centre pixel; r=20 gives halfSize 26
      // and size 53.
      int halfSize = r + 6;
      int size = halfSize * 2 + 1;
      
      // Reallocated only when the scaled radius changes. The blurer and brushShader are bound to
      // brushBitmap, so they are rebuilt with it.
      if (brushBitmap == null || brushBitmap.getWidth() != size) {
        brushBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        brushCanvas = new Canvas(brushBitmap);
        blurer = new StackBlur(brushBitmap);
        
        brushResultBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        brushResultCanvas = new Canvas(brushResultBitmap);
        
        brushShader = new BitmapShader(brushBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      }
      
      
      brushBitmap.eraseColor(0);
      // Offsets the copy so that the mapped bitmap point lands on the patch centre (halfSize,
      // halfSize).
      brushCanvas.drawBitmap(originalBitmap, - pointBuffer[0] + halfSize, - pointBuffer[1] + halfSize, null);
      
      try {
        // SOFT blurs with radius 2 and STRONG with radius 6. If blurring throws, the error is
        // logged and reported, and the dab continues with the patch as copied.
        int blurRadius = mode == SmoothMode.SOFT ? 2 : 6;
        blurer.blur(blurRadius);
      } catch (Throwable t) {
        AppLog.error(TAG, "Error while blurring", t);
        ErrorReporter.getInstance().reportException(t);
      }
      
      brushResultBitmap.eraseColor(0);
      paint.setShader(brushShader);
      // The patch and result bitmaps share the same origin, so the shader samples the blurred
      // patch in place, clipped to radius r. The clipped patch is then placed back over the same
      // bitmap area at half opacity.
      brushResultCanvas.drawCircle(halfSize, halfSize, r, paint);
      smoothedCanvas.drawBitmap(brushResultBitmap, pointBuffer[0] - halfSize, pointBuffer[1] - halfSize, overlayPaint);
      
    }
    // Stored in screen coordinates, because paintAlongLine measures its distances before mapping.
    lastPoint.x = x;
    lastPoint.y = y;
  }
}
