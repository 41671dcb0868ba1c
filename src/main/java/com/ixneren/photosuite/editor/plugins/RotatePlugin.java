/*
 * Lets the user rotate the image in quarter turns and mirror it on either axis, previews the
 * result, and applies it to the pixels when the image is committed. Each toolbar button changes
 * the shared RotateState, pushes a copy onto the undo stack and starts a 200 ms RotateAnimation.
 * onDrawBelow draws the image through the view matrix plus either the interpolated animation or
 * the final state. onImageChanged bakes the same rotation and mirroring into a new bitmap. onStart
 * resets the state and animates the view to a fitted, centred scale, and drawing begins only after
 * that animation finishes.
 */
package com.ixneren.photosuite.editor.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.widget.TextView;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.FloatTweener;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.res.R;

public class RotatePlugin extends EditorPlugin {
  /**
   * Undo snapshot of the transform. All its fields are primitives and the class implements
   * Cloneable, so clone() returns an independent copy.
   */
  private static class RotateState implements UndoState, Cloneable {
    /**
     * Degrees. The clockwise handler applies % 360, which keeps the value in the open range (-360,
     * 360).
     */
    float rotation = 0f;
    boolean mirrorVertical = false;
    boolean mirrorHorizontal = false;

    public RotateState copy() {
      RotateState state = null;
      
      try {
        state = (RotateState) clone();
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
      }
      
      return state;
    }
  }
  
  private RotateState state = new RotateState();
  
  /**
   * While true, onDrawBelow draws nothing. The finish callback of the fit animation started in
   * onStart clears it.
   */
  private boolean previewPending = true;

  private Matrix transform = new Matrix();
  private TextView rotateClockwiseButton;
  private TextView mirrorHorizontalButton;
  private TextView mirrorVerticalButton;
  /**
   * Zero means no animation is running. Otherwise it holds the click time that onDrawBelow
   * measures the 200 ms from.
   */
  private long animStartTime = 0;
  private RotateAnimation animation = null;
  @Override
  public void onResume() {
    setUndoEnabled(true);
  }
  
  @Override
  public View createToolbarView() {
    View view = getLayoutInflater().inflate(R.layout.plugin_rotate, null);
    rotateClockwiseButton = (TextView) view.findViewById(R.id.button_rotate_clockwise);
    rotateClockwiseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        
        float oldRotation = state.rotation;
        // Mirroring one axis reverses the on-screen turning direction, so the sign flips once per
        // active mirror. Horizontal only gives -90, vertical only gives -90, and both give +90, so
        // the image always turns clockwise on screen.
        int delta = state.mirrorHorizontal ? -90 : 90;
        if (state.mirrorVertical) delta = -delta;
        
        state.rotation += delta;
        // Java's % keeps the sign. For example, 270 + 90 = 360 becomes 0, and -270 - 90 = -360
        // becomes 0.
        state.rotation = state.rotation % 360;
        // The animation ends at the unwrapped oldRotation + delta. A step from 270 to 0 therefore
        // animates a quarter turn to 360 instead of sweeping back three quarters. Start and end
        // scales are equal because only the rotation changes.
        animation = new RotateAnimation(
            state.mirrorHorizontal ? -1 : 1, state.mirrorHorizontal ? -1 : 1, 
            state.mirrorVertical ? -1 : 1, state.mirrorVertical ? -1 : 1, 
            oldRotation, oldRotation + delta);
        animStartTime = System.currentTimeMillis();
        // A copy is saved so that later edits to state do not change the stored undo entry.
        getUndoStack().saveState(state.copy());
        setHasChanges(true);
        invalidateEditor();
      }
    });
    
    mirrorHorizontalButton = (TextView) view.findViewById(R.id.button_mirror_h);
    mirrorHorizontalButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        state.mirrorHorizontal = !state.mirrorHorizontal;
        // Start X scale is the sign before the toggle and end X scale the sign after it. Turning
        // the mirror on animates 1 to -1, which collapses the image to a line at the midpoint and
        // flips it.
        animation = new RotateAnimation(
            state.mirrorHorizontal ? 1 : -1, state.mirrorHorizontal ? -1 : 1, 
            state.mirrorVertical ? -1 : 1, state.mirrorVertical ? -1 : 1, 
            state.rotation, state.rotation);
        animStartTime = System.currentTimeMillis();
        getUndoStack().saveState(state.copy());
        setHasChanges(true);
        invalidateEditor();
      }
    });
    
    mirrorVerticalButton = (TextView) view.findViewById(R.id.button_mirror_v);
    mirrorVerticalButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        state.mirrorVertical = !state.mirrorVertical;
        // Same scheme as the horizontal button, applied to the Y scale.
        animation = new RotateAnimation(
            state.mirrorHorizontal ? -1 : 1, state.mirrorHorizontal ? -1 : 1, 
            state.mirrorVertical ? 1 : -1, state.mirrorVertical ? -1 : 1, 
            state.rotation, state.rotation);
        animStartTime = System.currentTimeMillis();
        getUndoStack().saveState(state.copy());
        setHasChanges(true);
        invalidateEditor();
      }
    });
    return view;
  }

  @Override
  public void onApplyUndoState(UndoState undoState) {
    // The initial plugin state restores identity with no changes. Any other state is copied in so
    // that later edits to state cannot alter the entry held by the undo stack.
    if (undoState instanceof UndoManager.InitialPluginState) {
      state = new RotateState();
      setHasChanges(false);
    } else {
      AppLog.assertTrue(undoState instanceof RotateState);
      state = ((RotateState) undoState).copy();
      setHasChanges(true);
    }
    
    invalidateEditor();
      
  }
  @Override
  public void onStart() {
    super.onStart();
    
    setTouchMode(TouchMode.BLOCK);
    animStartTime = 0;
    state = new RotateState();
    
    previewPending = true;
    
    setUndoEnabled(true);
    final float imageScale = getFitScale(12);
    // Centres the image at the fitted scale. When the animation finishes, the preview is enabled,
    // undo is disabled and the editor redraws.
    getHost().animateTo(getScreenWidth() / 2, getScreenHeight() / 2, imageScale, new FloatTweener.FinishCallback() {
      
      @Override
      public void onFinished() {
        previewPending = false;
        setUndoEnabled(false);
        invalidateEditor();
      }
    });
    
    getHost().showHelp(null, null);
  }
  
  @Override
  public void onPause() {
    // Detaches the click listeners so that the buttons no longer change state after the plugin
    // pauses.
    if (rotateClockwiseButton != null) rotateClockwiseButton.setOnClickListener(null);
    if (mirrorHorizontalButton != null) mirrorHorizontalButton.setOnClickListener(null);
    if (mirrorVerticalButton != null) mirrorVerticalButton.setOnClickListener(null);
    super.onPause();
  }

  /**
   * Linear interpolation between a start and end transform: value = start + (end - start) *
   * fraction. For example, scale 1 to -1 at fraction 0.5 gives 0.
   */
  private static class RotateAnimation {
    private float endScaleX;
    private float endScaleY;
    private float startScaleX;
    private float startScaleY;
    private float startRotation;
    private float endRotation;
    
    public RotateAnimation(float startScaleX, float endScaleX, float startScaleY, float endScaleY, float startRotation,
        float endRotation) {
      this.startScaleX = startScaleX;
      this.endScaleX = endScaleX;
      this.startScaleY = startScaleY;
      this.endScaleY = endScaleY;
      this.startRotation = startRotation;
      this.endRotation = endRotation;
    }

    public float interpolateScaleX(float fraction) {
      return (endScaleX - startScaleX) * fraction + startScaleX;
    }
    
    public float interpolateScaleY(float fraction) {
      return (endScaleY - startScaleY) * fraction + startScaleY;
    }
    
    public float interpolateRotation(float fraction) {
      return (endRotation - startRotation) * fraction + startRotation;
    }
  }
  @Override
  public void onDrawBelow(Canvas canvas) {
    AppLog.assertUiThread();

    // Skips drawing until the fit animation started in onStart has finished.
    if (previewPending) return;
    
    // Starts from the image's on-screen matrix, then post-applies rotation and scaling about the
    // canvas centre, so the image turns in place.
    computeImageMatrix(transform);
    
    final long now = System.currentTimeMillis();
    final float cx = canvas.getWidth() / 2;
    final float cy = canvas.getHeight() / 2;
    
    // Fraction is elapsed time over 200 ms; 50 ms gives 0.25. invalidateEditor requests the next
    // frame so that the animation keeps advancing.
    if (animStartTime != 0 && now - animStartTime < 200) {
      
      final float fraction = (now - animStartTime) / 200f;
      final float rotation = animation.interpolateRotation(fraction);
      final float scaleX = animation.interpolateScaleX(fraction);
      final float scaleY = animation.interpolateScaleY(fraction);
      
      if (rotation != 0f) transform.postRotate(rotation, cx, cy);
      transform.postScale(scaleX, 1, cx, cy);
      transform.postScale(1, scaleY, cx, cy);
      
      canvas.drawBitmap(getImageBitmap(), transform, null);
      invalidateEditor();
    } else {
      // Past 200 ms, or with no animation, the start time is cleared and the final state is drawn.
      // Rotation is applied before the mirror scales, in the same order as onImageChanged.
      animStartTime = 0;
      if (state.rotation != 0f) transform.postRotate(state.rotation, cx, cy);
      if (state.mirrorHorizontal) transform.postScale(-1, 1, cx, cy);
      if (state.mirrorVertical) transform.postScale(1, -1, cx, cy);
      
      canvas.drawBitmap(getImageBitmap(), transform, null);
    }
  }

  @Override
  public void onImageChanged() {
    Bitmap bitmap = getImageBitmap();
    final int w = bitmap.getWidth();
    final int h = bitmap.getHeight();
    transform.reset();
    // Bakes the previewed transform into the pixels about the bitmap centre (w / 2 and h / 2 use
    // integer division). createBitmap sizes its result to the transformed bounds, so a quarter
    // turn swaps width and height.
    if (state.rotation != 0f) transform.postRotate(state.rotation, w / 2, h / 2);
    if (state.mirrorHorizontal) transform.postScale(-1, 1, w / 2, h / 2);
    if (state.mirrorVertical) transform.postScale(1, -1, w / 2, h / 2);
    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, transform, true);
    
    setImageBitmap(bitmap);
  }

  @Override
  public boolean hasUndoState() {
    // Always true: rotation state is tracked through RotateState undo entries.
    return true;
  }
  
}
