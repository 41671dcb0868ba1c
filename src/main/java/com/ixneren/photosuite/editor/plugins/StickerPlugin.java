/*
 * Places a single bitmap sticker over the photo being edited and, on image change, paints it into
 * the image bitmap. A sticker chosen in the picker is decoded, sized and centred on screen. The
 * user then drags it, pinches to scale and rotate, drags two handles to resize or stretch it,
 * mirrors it, and recolours or fades it with seek bars. Position, scale, rotation, aspectRatio and
 * mirrored are shared by every gesture path, and each change is followed by updateMatrices, handle
 * updates and a redraw. onStart reads handles made in onResume and views made in
 * createToolbarView, so both must run first.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.AppStorageDirs;
import com.ixneren.common.android.ColorPickerImageView;
import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.MediaItem;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.StickerImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.math.Interpolation;
import com.ixneren.common.math.MathUtils;
import com.ixneren.common.math.Point2D;
import com.ixneren.common.math.Quad;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentRegistry;
import com.ixneren.content.packs.ui.DownloadPacksCardsActivity;
import com.ixneren.content.packs.ui.StickerPicker;
import com.ixneren.photosuite.lib.R;
import com.ixneren.photosuite.editor.ui.MultiTouchGestureDetector;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

import java.io.IOException;

/**
 * Serves as the seek-bar listener for both bars and as the gesture listener for pan, pinch and
 * rotate, so one set of fields is read by touch, handle and toolbar code alike.
 */
public class StickerPlugin extends EditorPlugin implements ToolSeekBar.SeekListener, MultiTouchGestureDetector.Listener {

  /**
   * Passed to setTouchState; PRESSED is used while the preview button is held, which hides the
   * handles and outline and clips the sticker to the crop rect.
   */
  public enum TouchState {
    PRESSED,
    NOT_PRESSSED;
  }
  private static final String TAG = StickerPlugin.class.getSimpleName();

  /**
   * Index 0 is the scale handle, kept at the sticker quad's bottom-right corner; index 1 is the
   * ratio handle at its top-left. Drag callbacks tell them apart by label.
   */
  private DragHandle[] handles2 = new DragHandle[2];
  private MultiTouchGestureDetector gestureController;
  /**
   * Set when a touch starts on or near the sticker; until the finger lifts, events the plugin does
   * not consume go to the gesture detector.
   */
  private boolean rotating = false;
  /**
   * Set when a touch starts on the remove button; removal happens only if the same touch also
   * lifts on it.
   */
  private boolean closeTapped = false;
  private boolean pressed = false;
  /**
   * Last finger position, used as the base for the next move step when a touch pans the photo.
   */
  private Point2D touchDownPoint = new Point2D();
  /**
   * Top-left corner of the remove icon in screen pixels, recomputed in updateMatrices so the icon
   * stays centred on the top-right corner of handleBounds.
   */
  private int removeButtonX;
  private int removeButtonY;
  /**
   * Top-left corner of the preview icon, set from the screen size in onStart and onLayoutChanged.
   */
  private float previewButtonX;
  private float previewButtonY;

  private float rotation;

  private Matrix drawMatrix = new Matrix();
  private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

  /**
   * Screen-space quad of the sticker after scale, rotation and translation; used for the outline,
   * handle placement, hit tests and constrainToView.
   */
  private Quad stickerBounds = new Quad();
  /**
   * stickerBounds grown by 0.6 of the remove icon width, so the remove icon sits beyond the
   * sticker's corner.
   */
  private Quad handleBounds = new Quad();
  /**
   * Filled by the host with the crop rect; used to clip the preview and to dim the area outside
   * it.
   */
  private RectF visibleRect = new RectF();
  /**
   * Unfiltered decode of the sticker, kept once applyColorFilter has made a mutable copy, so each
   * filter is applied to the source rather than stacked on an earlier result.
   */
  private Bitmap originalBitmap;
  /**
   * Bitmap that is drawn and committed; after the first colour change it is the filtered copy.
   */
  private Bitmap stickerBitmap;
  private Bitmap removeBitmap;

  private Bitmap previewButtonBitmap;

  /**
   * Extra hit margin around the sticker, 48dp in pixels.
   */
  private int touchSize;

  private ToolSeekBar colorAndOpacityBar;
  private View openGalleryButton;
  private AssetUri stickerUri;
  private MediaItem selectedSticker;

  private ColorPickerImageView colorButton;

  private int color;
  /**
   * Range 0 to 100; 50 leaves the sticker unchanged in both colour-matrix modes.
   */
  private int colorizeValue;
  /**
   * Percent, 0 to 100; converted to a 0 to 255 paint alpha when drawing, so 50 gives 127.
   */
  private int opacityValue;
  /**
   * Factor from bitmap pixels to screen pixels; the vertical factor is scale times aspectRatio.
   */
  private float scale = 1.0f;

  private Paint colorPaint = new Paint();

  /**
   * Smallest sticker side allowed in screen pixels (24dp) when shrinking or stretching by handle.
   */
  private float minStickerSize;

  private Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private ColorPickerDialog colorPickerDialog;

  private View coloredContainer;
  private View monochromeContainer;
  /**
   * Selects whether colorAndOpacityBar edits colorizeValue or opacityValue.
   */
  private EditMode editMode;
  private Point2D position = new Point2D();
  /**
   * Vertical stretch relative to the bitmap's own proportions; 1 keeps them.
   */
  private float aspectRatio = 1;
  private ToolbarTabButton colorizeButton;
  private StickerPicker stickersGrid;
  private View selectContainer;
  private ToolSeekBar monochromeOpacityBar;
  private View secondaryView;
  private ToolbarTabButton opacityButton;
  /**
   * Nonzero while the removal animation runs; holds its start time in milliseconds.
   */
  private long animationStartTime;
  private float animationStartScale;
  private Point2D savedPosition = new Point2D();

  private ToolbarTabButton mirrorButton;
  private ToolbarTabButton mirrorMonochromeButton;
  private boolean mirrored;
  /**
   * Loaded-pack count seen at the last picker reload.
   */
  private int packVersion = 0;

  @Override
  public boolean isAvailable() {
    return false;
  }

  /**
   * Creates the two labelled handles, the hit sizes, the icon bitmaps, the dim paint (alpha 192 of
   * 255) and the gesture detector that later drawing and touch code use.
   */
  @Override
  public void onResume() {
    Context c = getContext();
    handles2[0] = addHandle().setLabel("scale");
    handles2[1] = addHandle(DragHandle.HandleSize.SMALL).setLabel("ratio");
    minStickerSize = DensityUtils.dpToPx(c, 24);
    touchSize = (int) DensityUtils.dpToPx(c, 48);
    removeBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_remove_sticker);
    previewButtonBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.button_preview);

    dimPaint.setColor(ContextCompat.getColor(getContext(), R.color.photosuite_editor_background_editview));
    dimPaint.setAlpha(192);

    gestureController = new MultiTouchGestureDetector(c, this);
    gestureController.setRotationEnabled(true);

    setAnimateToolbar(false);
  }

  /**
   * Builds the picker for static stickers; protected, so a subclass can return another picker.
   */
  protected StickerPicker initSelectionPaints() {
    return new StickerPicker(getContext(), null, false, StickerPicker.StickerKind.STATIC_STICKERS);
  }

  /**
   * Returns the string resource shown in the select prompt.
   */
  protected int createExecutor() {
    return R.string.select_sticker_message;
  }

  /**
   * Inflates the main toolbar and the secondary colour and opacity bar and wires each control;
   * both seek bars run 0 to 100 and report to onProgressChanged.
   */
  @Override
  public View createToolbarView() {
    ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.plugin_sticker, null);

    secondaryView = getLayoutInflater().inflate(R.layout.plugin_sticker_secondary, null);
    colorAndOpacityBar = (ToolSeekBar) secondaryView.findViewById(R.id.color_and_opacity_bar);
    colorAndOpacityBar.setMax(100);
    colorAndOpacityBar.setOnSeekBarChangeListener(this);

    stickersGrid = initSelectionPaints();
    stickersGrid.setListener(new StickerPicker.OnStickerSelectedListener() {

      @Override
      public void onStickerSelected(MediaItem asset) {
        selectSticker(asset);
      }

      @Override
      public void onStickerKindSelected(StickerPicker.StickerKind kind) {
        throw new IllegalStateException("Should not happen since "
            + "we asked the StickersGridController not to include "
            + "a download extension button");
      }
    });

    openGalleryButton = view.findViewById(R.id.open_gallery);
    openGalleryButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        AnalyticsProvider.getAnalytics().logEvent("stickerClick", "PLUS");
        openGallery();
      }
    });

    colorButton = (ColorPickerImageView) view.findViewById(R.id.color_button);
    colorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openColorPicker();
      }
    });

    selectContainer = view.findViewById(R.id.sticker_container_select);
    TextView selectText = (TextView) view.findViewById(R.id.sticker_container_select_text);
    selectText.setText(createExecutor());

    monochromeContainer = view.findViewById(R.id.sticker_container_monochrome);
    coloredContainer = view.findViewById(R.id.sticker_container_colored);

    monochromeOpacityBar = (ToolSeekBar) view.findViewById(R.id.monochrome_opacity_bar);
    monochromeOpacityBar.setMax(100);
    monochromeOpacityBar.setOnSeekBarChangeListener(this);

    opacityButton = (ToolbarTabButton) view.findViewById(R.id.sticker_opacity_button);
    opacityButton.setDimmedWhenNotChecked(true);
    opacityButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editMode = EditMode.OPACITY;
        updateModeButtons();
        // The shared bar is reloaded with the stored value of the mode being switched to; colorize
        // uses a sticky centre, opacity does not.
        colorAndOpacityBar.setProgress(opacityValue);
        colorAndOpacityBar.setStickyCenter(false);
      }
    });

    colorizeButton = (ToolbarTabButton) view.findViewById(R.id.sticker_colorize_button);
    colorizeButton.setDimmedWhenNotChecked(true);
    colorizeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editMode = EditMode.COLORIZE;
        updateModeButtons();
        colorAndOpacityBar.setProgress(colorizeValue);
        colorAndOpacityBar.setStickyCenter(true);
      }
    });

    mirrorButton = (ToolbarTabButton) view.findViewById(R.id.sticker_mirror_button);
    mirrorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both mirror buttons flip the same flag; only the drawing matrices read it, by negating
        // the horizontal scale.
        mirrored = !mirrored;
        invalidateEditor();
      }
    });

    mirrorMonochromeButton = (ToolbarTabButton) view.findViewById(R.id.sticker_mirror_monochrome_button);
    mirrorMonochromeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mirrored = !mirrored;
        invalidateEditor();
      }
    });

    return view;
  }

  /**
   * Resets the sticker transform and modes for a new session, places the preview icon 16dp from
   * the right and 56dp from the bottom, and shows the sticker picker.
   */
  @Override
  public void onStart() {
    super.onStart();
    getHost().showHelp(new int[] {R.layout.help_plugin_stickers_1}, null);

    setTouchMode(TouchMode.SINGLE_FINGER);

    rotation = 0;
    mirrored = false;
    aspectRatio = 1;
    position.x = getScreenWidth() * 0.5f;
    position.y = getScreenHeight() * 0.5f;

    editMode = EditMode.COLORIZE;
    rotating = false;
    closeTapped = false;
    setSelectionPath(null);

    opacityValue = 100;
    monochromeOpacityBar.setProgress(opacityValue);

    updateModeButtons();

    animationStartTime = 0;
    updateGalleryVisibility();

    handles2[0].setEnabled(false);
    handles2[1].setEnabled(false);

    previewButtonX = getScreenWidth() - previewButtonBitmap.getWidth() - DensityUtils.dpToPx(getContext(), 16);
    previewButtonY = getScreenHeight() - previewButtonBitmap.getHeight() - DensityUtils.dpToPx(getContext(), 56);

    resetToSelect();
  }

  /**
   * Shows the open-gallery button only if at least one sticker type handled by the picker has a
   * pack available to show.
   */
  private void updateGalleryVisibility() {
    boolean visible = false;
    for (ContentItem.ContentType ct : stickersGrid.getStickerTypes()) {
      visible |= ContentPacksManager.getInstance().getUnlocker().hasAvailablePackToShow(getContext(), ct);
    }

    openGalleryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Dismisses an open colour picker and drops the sticker bitmaps and URI before the base class
   * clears its state.
   */
  @Override
  public void clearState() {
    if (colorPickerDialog != null) {
      colorPickerDialog.dismiss();
      colorPickerDialog = null;
    }

    stickerBitmap = null;
    stickerUri = null;
    originalBitmap = null;
    super.clearState();
  }

  /**
   * Detaches the listeners set in createToolbarView; the null checks cover a toolbar that was
   * never created.
   */
  @Override
  public void onPause() {
    if (colorAndOpacityBar != null) {
      colorAndOpacityBar.setOnSeekBarChangeListener(null);
    }
    if (openGalleryButton != null) {
      openGalleryButton.setOnClickListener(null);
    }
    if (colorButton != null) {
      colorButton.setOnClickListener(null);
    }
    if (monochromeOpacityBar != null) {
      monochromeOpacityBar.setOnSeekBarChangeListener(null);
    }
    if (opacityButton != null) {
      opacityButton.setOnClickListener(null);
    }
    if (colorizeButton != null) {
      colorizeButton.setOnClickListener(null);
    }
    if (mirrorButton != null) {
      mirrorButton.setOnClickListener(null);
    }
    if (mirrorMonochromeButton!=null) {
      mirrorMonochromeButton.setOnClickListener(null);
    }
    super.onPause();
  }

  /**
   * Stores the picked colour, shows it on the colour button and repaints the sticker with it.
   */
  private void setColor(int color) {
    this.color = color;
    colorButton.setColor(color);
    applyColorFilter();
  }

  /**
   * Recomputes the preview icon position; with a sticker loaded it also re-centres and rescales
   * the sticker and refreshes quads and handles.
   */
  @Override
  public void onLayoutChanged(int left, int top, int right, int bottom) {
    super.onLayoutChanged(left, top, right, bottom);
    previewButtonX = getScreenWidth() - previewButtonBitmap.getWidth() - DensityUtils.dpToPx(getContext(), 16);
    previewButtonY = getScreenHeight() - previewButtonBitmap.getHeight() - DensityUtils.dpToPx(getContext(), 56);
    if (stickerBitmap != null) {
      position.x = getScreenWidth() * 0.5f;
      position.y = getScreenHeight() * 0.5f;
      scale = (float) right / (float) left * scale;
      updateMatrices();
      updateHandlePositions();
      updateHandleVisibility();
    }
  }

  /**
   * Advances the removal animation, then draws the sticker, dims outside the crop, and draws the
   * remove and preview icons.
   */
  @Override
  public void onDrawBelow(Canvas canvas) {
    if (animationStartTime > 0) {
      // Over 200 ms the scale shrinks toward 0 and the centre slides from its saved point to the
      // remove icon; at 200 ms or more the sticker is dropped and the picker returns.
      int t = (int) (System.currentTimeMillis() - animationStartTime);
      if (t >= 200) {
        resetToSelect();
        originalBitmap = null;
        stickerBitmap = null;
        selectedSticker = null;
        animationStartTime = 0;
      } else {
        scale = Interpolation.interpolate(0, 200, t, animationStartScale, 0);
        float x = Interpolation.interpolate(0, 200, t, savedPosition.x, removeButtonX);
        float y = Interpolation.interpolate(0, 200, t, savedPosition.y, removeButtonY);
        position.set(x,y);

        updateMatrices();
        invalidateEditor();
      }
    }

    if (stickerBitmap != null) {

      // While preview is held the sticker is clipped to the crop rect, so only the part that will
      // stay is visible; the restore below undoes this save.
      if (pressed) {
        canvas.save(Canvas.CLIP_SAVE_FLAG);

        getHost().setCropRect(visibleRect);
        canvas.clipRect(visibleRect);
      }

      drawSelection(canvas);

      if (pressed) {
        canvas.restore();
      }

      // The remove icon is hidden during preview.
      if (!pressed) {
        canvas.drawBitmap(removeBitmap, removeButtonX, removeButtonY, null);
      }
      canvas.drawBitmap(previewButtonBitmap, previewButtonX, previewButtonY, null);
    }
  }

  /**
   * Sticker centre in image-bitmap coordinates, refreshed on each updateMatrices; onEnter maps it
   * back to the screen.
   */
  private float[] mappedPoint = new float[2];
  /**
   * Image scale at the time mappedPoint was taken; onEnter divides the new image scale by it to
   * keep the sticker's size relative to the photo.
   */
  private float baseZoom;

  private void updateMappedPoint() {
    mappedPoint[0] = position.x;
    mappedPoint[1] = position.y;
    getHost().getScreenToBitmapMapping().mapPoints(mappedPoint);
    baseZoom = getImageScale();
  }

  /**
   * A drag on the scale handle starts a new rotation, so rotateAndScale measures from the current
   * angle.
   */
  @Override
  public void onHandleDragStart(DragHandle handle) {
    if (handle.getLabel().equals("scale")) {
      rotationStart = rotation;
      rotationDelta = 0;
    }
  }

  /**
   * The scale handle scales and rotates about the centre; the ratio handle drags the top-left
   * corner while the bottom-right corner stays put, changing size, stretch and position together.
   * Both paths then rebuild quads and handles.
   */
  @Override
  public void onHandleDragged(DragHandle handle, float dragStartX, float dragStartY, float deltaX, float deltaY) {
    float x = handle.getCenterX();
    float y = handle.getCenterY();

    if (handle.getLabel().equals("scale")) {
      rotateAndScale(x, y, deltaX, deltaY);
    } else if (handle.getLabel().equals("ratio")) {
      constrainToView(handle.getCenterX() - deltaX, handle.getCenterY() - deltaY);
    }

    updateMatrices();
    updateHandlePositions();
    invalidateEditor();
  }

  /**
   * Handles come back on here, or stay off if the sticker was removed or preview is held.
   */
  @Override
  public void onHandleDragEnd(DragHandle handle) {
    updateHandleVisibility();
  }

  /**
   * A touch is sorted on ACTION_DOWN by where it lands: preview icon, remove icon, or the sticker
   * quad grown by touchSize; any other touch pans the photo, which resets on lift. Touch mode
   * becomes ALL only for touches on the sticker and returns to SINGLE_FINGER when a touch ends.
   * Every event is reported as consumed.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = false;
    boolean touchFinished = false;
    int action = event.getActionMasked();
    float x = event.getX();
    float y = event.getY();

    if (action == MotionEvent.ACTION_DOWN) {
      if (isOnPreviewButton(x, y)) {
        setTouchState(TouchState.PRESSED);
      } else if (isOnRemoveButton(x, y)) {
        closeTapped = true;
        rotating = false;
      } else if (isOnRotateHandle(x, y)) {
        rotating = true;
        closeTapped = false;
        setTouchMode(TouchMode.ALL);
      }

      touchDownPoint.x = x;
      touchDownPoint.y = y;
    } else if (action == MotionEvent.ACTION_MOVE) {
      if (pressed || closeTapped) {
        handled = true;
      } else if (rotating) {
        handled = false;
      } else if (isInsideCanvas(x, y)) {
        handled = true;
        float dx = x - touchDownPoint.x;
        float dy = y - touchDownPoint.y;
        float cx = getImageScreenCenterX();
        float cy = getImageScreenCenterY();

        getHost().zoomAt(cx + dx, cy + dy, getImageScale());

        touchDownPoint.x = x;
        touchDownPoint.y = y;
        invalidateEditor();
      }
    } else if (action == MotionEvent.ACTION_UP) {
      if (pressed) {
        setTouchState(TouchState.NOT_PRESSSED);
      } else if (closeTapped) {
        if (isOnRemoveButton(x, y)) {
          finishEditing();

        }

        handled = true;
      } else if (!rotating) {
        getHost().resetImage();
        handled = true;
      }

      closeTapped = false;
      pressed = false;
      rotating = false;
      touchFinished = true;
    }


    // Unconsumed events, including pinch and extra-finger events, reach the gesture detector only
    // while touch mode is ALL, that is, after a touch started on the sticker.
    if (!handled && getTouchMode() == TouchMode.ALL) {
      gestureController.onTouchEvent(event);
    }

    if (touchFinished) {
      setTouchMode(TouchMode.SINGLE_FINGER);
    }

    return true;
  }

  @Override
  public boolean onInterceptTouch(MultiTouchGestureDetector detector, MotionEvent ev) {
    return false;
  }

  /**
   * Re-places the sticker after the image mapping changes: the saved bitmap point is mapped back
   * to the screen and the scale is multiplied by the change in image scale, so baseZoom 0.5 and a
   * new scale of 1.0 double the sticker. It relies on updateMatrices having set mappedPoint and
   * baseZoom.
   */
  @Override
  public void onEnter() {
    float[] imagePoint = new float[2];

    getHost().getImageOnScreenMapping().mapPoints(imagePoint, mappedPoint);

    position.x = imagePoint[0];
    position.y = imagePoint[1];
    scale = getImageScale() / baseZoom * scale;
    updateMatrices();
    updateHandlePositions();
    invalidateEditor();
  }

  /**
   * Entering or leaving preview rebuilds the quads, since updateMatrices drops the outline while
   * pressed, and toggles the handles.
   */
  private void setTouchState(TouchState state) {
    pressed = state == TouchState.PRESSED;
    updateMatrices();
    updateHandleVisibility();
    invalidateEditor();
  }

  /**
   * True unless the point is within 10 pixels of a screen edge.
   */
  private boolean isInsideCanvas(float x, float y) {
    int p = 10;
    return x > p && y > p && x < getScreenWidth() - p && y < getScreenHeight() - p;
  }

  /**
   * Records the sticker in image-relative terms: the centre as fractions of image width and
   * height, the width as a fraction of image width, and opacity from 0 to 1. A 200-pixel bitmap at
   * scale 1.5 spans 300 screen pixels; on an image 1000 wide shown at scale 0.5 that gives 300 /
   * 1000 / 0.5 = 0.6. Returns null when the undo manager gives no image state.
   */
  @Override
  public UndoState captureUndoState() {
    ImageState imageState = getHost().getUndoManager().createImageState(getImageBitmap(),
        getHost().getFrameId());
    if (imageState == null) {
      return null;
    } else {
      Matrix matrix = getHost().getScreenToBitmapMapping();
      float[] point = new float[] {position.x, position.y};
      matrix.mapPoints(point);
      float relativeWidth = getStickerWidth() * scale / getImageWidth() / getHost().getImageScale();
      String stickerFile = stickerUri.toString();
      return new StickerImageState(imageState, stickerFile, relativeWidth, rotation, point[0] / getImageWidth(), point[1] / getImageHeight(), opacityValue / 100f, aspectRatio, mirrored);
    }
  }

  /**
   * Bitmap width used for the undo record's relative width.
   */
  protected int getStickerWidth() {
    return stickerBitmap.getWidth();
  }

  /**
   * Paints the sticker into the image bitmap with the same transform as drawSelection, followed by
   * the screen-to-bitmap mapping, so it lands where it was shown. The order matters: centre on the
   * origin, scale (negative x when mirrored), rotate, move to position, then map.
   */
  @Override
  public void onImageChanged() {
    Bitmap bitmap = getImageBitmap();
    Canvas canvas = new Canvas(bitmap);

    drawMatrix.reset();
    drawMatrix.postTranslate(-stickerBitmap.getWidth() / 2, -stickerBitmap.getHeight() / 2);

    float sx = scale;
    if (mirrored) {
      sx = -sx;
    }

    drawMatrix.postScale(sx, scale * aspectRatio);
    drawMatrix.postRotate(rotation);
    drawMatrix.postTranslate(position.x, position.y);

    Matrix matrix = getHost().getScreenToBitmapMapping();
    drawMatrix.postConcat(matrix);
    bitmapPaint.setAlpha(opacityValue * 255 / 100);
    canvas.drawBitmap(stickerBitmap, drawMatrix, bitmapPaint);
  }

  /**
   * Opens the pack download screen filtered to the picker's sticker types.
   */
  private void openGallery() {
    DownloadPacksCardsActivity.PackIntentBuilder packIntentBuilder = new DownloadPacksCardsActivity.PackIntentBuilder(getContext());

    ContentItem.ContentType[] stickerTypes = stickersGrid.getStickerTypes();
    String[] stickerTypeStrings = new String[stickerTypes.length];
    for (int i=0; i<stickerTypes.length; i++) {
      stickerTypeStrings[i] = stickerTypes[i].getValue();
    }
    packIntentBuilder.withRequiredTags(stickerTypeStrings);

    getHost().handleIntent(packIntentBuilder.build());
  }

  /**
   * Loads the chosen sticker and, if decoding worked, marks changes, hides the picker and shows
   * the tools for its colour mode. Paint stickers get the colour button and one opacity bar,
   * starting from a colour found in the bitmap; others get the colorize and opacity bar reset to
   * the neutral 50. If decoding fails, the toolbars are left as they were.
   */
  private void selectSticker(MediaItem sticker) {
    selectedSticker = sticker;
    AnalyticsProvider.getAnalytics().logEvent("pluginStickerClick", selectedSticker.getId());
    loadSticker();

    if (stickerBitmap != null) {
      setHasChanges(true);
      // Dropping originalBitmap makes the next applyColorFilter copy the new sticker instead of
      // filtering the old one.
      originalBitmap = null;

      pressed = false;
      closeTapped = false;

      cancelEditing();

      AppLog.debug(TAG, "Sticker selected: " + selectedSticker);
      if (isPaintMode(selectedSticker)) {
        hideSecondaryToolbar();
        coloredContainer.setVisibility(View.GONE);
        monochromeContainer.setVisibility(View.VISIBLE);
        color = findDominantColor(stickerBitmap);
        colorButton.setColor(color);
      } else {
        showSecondaryToolbar(secondaryView, getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_small));
        coloredContainer.setVisibility(View.VISIBLE);
        monochromeContainer.setVisibility(View.GONE);
        colorizeValue = 50;
        colorAndOpacityBar.setProgress(colorizeValue);
        colorAndOpacityBar.setStickyCenter(true);
      }

      selectContainer.setVisibility(View.GONE);
      invalidateEditor();
    }
  }

  /**
   * Paint stickers are recoloured with one picked colour; other modes use the colour-matrix
   * slider.
   */
  private boolean isPaintMode(MediaItem sticker) {
    MediaItem.ColorizeMode colorizeMode = sticker.getColorizeMode();
    return colorizeMode == MediaItem.ColorizeMode.PAINT_REPAINT || colorizeMode == MediaItem.ColorizeMode.PAINT_TINT;
  }

  /**
   * Starts the removal animation that onDrawBelow runs; the sticker is cleared only when it ends,
   * while the handles and the changed flag are cleared at once.
   */
  private void finishEditing() {
    animationStartTime = System.currentTimeMillis();
    animationStartScale = scale;
    savedPosition.set(position);
    handles2[0].setEnabled(false);
    handles2[1].setEnabled(false);
    setHasChanges(false);
    coloredContainer.setVisibility(View.GONE);
    monochromeContainer.setVisibility(View.GONE);
    selectContainer.setVisibility(View.VISIBLE);
    invalidateEditor();
  }

  /**
   * Hook applied to each newly decoded sticker; here it returns the bitmap as is.
   */
  protected Bitmap storeUndoBitmap(Bitmap bitmap) {
    return bitmap;
  }

  /**
   * Decodes from resources, or from the pack folder using the picker's key, in which case
   * stickerUri becomes an external URI for that key. A failed decode is reported and leaves
   * stickerBitmap null.
   */
  private void loadSticker() {
    stickerUri = selectedSticker.getAssetUri();
    if (stickerUri.isFromResources()) {
      stickerBitmap = BitmapFactory.decodeResource(getContext().getResources(), stickerUri.getResourceId(getContext()));
    } else {
      String stickerKey = stickersGrid.getStickerKey(selectedSticker);
      stickerUri = AssetUri.fromExternal(stickerKey);
      stickerBitmap = BitmapFactory.decodeFile(AppStorageDirs.getPackPath(getContext(), stickerKey));
    }

    if (stickerBitmap == null) {
      ErrorReporter.getInstance().report(new IOException("Couldn't decode sticker bitmap from [" + stickerUri + "]"));
      return;
    }

    // Target on-screen width is the sticker's relative size of the shown image, held between 15%
    // and 60% of screen width. It is then turned into a factor, limited so the height stays within
    // 80% of the screen, and capped at 3. On a 1080 by 1920 screen, relative size 0.2 of an image
    // 2000 wide at scale 0.5 gives 200 pixels; a 100-pixel bitmap gets scale 2, its height 200 is
    // under 1536, so 2 stays.
    stickerBitmap = storeUndoBitmap(stickerBitmap);
    scale = MathUtils.max(selectedSticker.getRelativeSize() * getImageWidth() * getImageScale(), getScreenWidth() * 0.15f);
    scale = MathUtils.min(scale, getScreenWidth() * 0.6f);
    scale = scale / stickerBitmap.getWidth();
    float height = stickerBitmap.getHeight() * scale;
    float maxHeight = getScreenHeight() * 0.8f;
    if (height > maxHeight) {
      scale = maxHeight / stickerBitmap.getHeight();
    }

    scale = MathUtils.min(scale, 3f);
    aspectRatio = 1;
    rotation = 0;
    mirrored = false;
    position.x = getScreenWidth() / 2;
    position.y = getScreenHeight() / 2;

    updateMatrices();
    updateHandlePositions();
    updateHandleVisibility();
  }


  /**
   * Returns to the picker: reloads packs if needed, replaces whatever the secondary toolbar shows
   * with the picker grid, and shows only the select prompt.
   */
  private void resetToSelect() {
    refreshPacks();
    showControls();

    if (isSecondaryToolbarShown()) {
      hideSecondaryToolbar();
    }

    showSecondaryToolbar(stickersGrid.getRootView(), -1);
    stickersGrid.show();
    stickersGrid.getRootView().requestFocus();

    coloredContainer.setVisibility(View.GONE);
    monochromeContainer.setVisibility(View.GONE);
    selectContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Reloads the picker only when the registry reports more loaded packs than last time, for
   * example a count of 3 against packVersion 2.
   */
  private void refreshPacks() {
    ContentRegistry contentRegistry = ContentRegistry.getInstance(getContext());
    if (contentRegistry.getLoadedPackCount() > packVersion) {
      packVersion = contentRegistry.getLoadedPackCount();
      stickersGrid.loadPacks(getContext());
      updateGalleryVisibility();
    }
  }

  /**
   * Hides the picker and controls, and only when the secondary toolbar is showing.
   */
  private void cancelEditing() {
    if (isSecondaryToolbarShown()) {
      hideSecondaryToolbar();
      stickersGrid.hide();
      hideControls();
    }
  }

  /**
   * Rebuilds the screen quads from bitmap size, aspectRatio, scale, rotation and position, moves
   * the remove icon onto the top-right corner of the enlarged quad, and refreshes mappedPoint.
   * Does nothing without a sticker; the outline is dropped while preview is held.
   */
  private void updateMatrices() {
    if (stickerBitmap == null) {
      return;
    }

    float stickerHeight = stickerBitmap.getHeight() * aspectRatio;
    stickerBounds.setRect(0, 0, stickerBitmap.getWidth(), stickerHeight);
    stickerBounds.scale(scale);
    stickerBounds.rotate(rotation);
    stickerBounds.translate(position.x - stickerBitmap.getWidth() / 2, position.y - stickerHeight / 2);

    if (pressed) {
      setSelectionPath(null);
    } else {
      setSelectionShape(new QuadOutline(stickerBounds));
    }

    handleBounds.setRect(0, 0, stickerBitmap.getWidth(), stickerHeight);
    handleBounds.scale(scale);
    handleBounds.inflate(removeBitmap.getWidth() * 0.6f, removeBitmap.getWidth() * 0.6f);
    handleBounds.rotate(rotation);
    handleBounds.translate(position.x - stickerBitmap.getWidth() / 2, position.y - stickerHeight / 2);

    removeButtonX = (int) (handleBounds.getTopRight().x - removeBitmap.getWidth() / 2);
    removeButtonY = (int) (handleBounds.getTopRight().y - removeBitmap.getHeight() / 2);

    updateMappedPoint();
  }

  /**
   * Rotation at the start of the current pinch or scale-handle drag, and the angle added since;
   * snapAngle combines the two.
   */
  private float rotationStart;
  private float rotationDelta;

  @Override
  public void onPanStart(MultiTouchGestureDetector detector, float x, float y) {
  }

  /**
   * A two-finger pan moves the sticker centre by the finger step.
   */
  @Override
  public void onPan(MultiTouchGestureDetector detector, float dx, float dy) {
    position.x += dx;
    position.y += dy;

    updateMatrices();
    updateHandlePositions();
    invalidateEditor();
  }

  @Override
  public void onPanEnd(MultiTouchGestureDetector detector) {
  }

  /**
   * Captures the start angle so rotationDelta accumulates per pinch.
   */
  @Override
  public void onScaleStart(MultiTouchGestureDetector detector) {
    rotationStart = rotation;
    rotationDelta = 0;

  }

  /**
   * Scale multiplies by each step's factor; rotation is the start angle plus the total turn,
   * passed through snapAngle.
   */
  @Override
  public void onScale(MultiTouchGestureDetector detector, float ds, float x, float y, float da) {
    scale *= ds;
    rotationDelta += da;
    rotation = MultiTouchGestureDetector.snapAngle(rotationStart, rotationDelta);

    updateMatrices();
    updateHandlePositions();
    updateHandleVisibility();
    invalidateEditor();
  }

  @Override
  public void onScaleEnd(MultiTouchGestureDetector detector) {
  }

  /**
   * The zoom is the ratio of the handle centre's distance from the sticker centre to the distance
   * of (maskDx, maskDy) from it, and the new scale is capped at 10. Shrinking is refused once
   * either side is below minStickerSize, but growing (zoom above 1) is always taken, so a tiny
   * sticker can still be enlarged. With minStickerSize 48, width 100 at scale 0.4 is 40, so zoom
   * 0.9 is ignored and zoom 1.1 gives 0.44.
   */
  private void rotateAndScale(float viewDx, float viewDy, float maskDx, float maskDy) {
    if (stickerBitmap == null) {
      return;
    }

    float d1 = (float) (Math.sqrt((maskDx - position.x) * (maskDx - position.x) + (maskDy - position.y) * (maskDy - position.y)));
    float d2 = (float) Math.sqrt((viewDx - position.x) * (viewDx - position.x) + (viewDy - position.y) * (viewDy - position.y));
    float zoom = d2 / d1;
    float r = MathUtils.min(scale * zoom, 10);

    if (stickerBitmap.getWidth() * scale >= minStickerSize
        && stickerBitmap.getHeight() * scale * aspectRatio >= minStickerSize
        || zoom > 1) {
      scale = r;
    }

    Point2D p1 = new Point2D(position.x + stickerBitmap.getWidth() * scale / 2, position.y);
    Point2D p2 = new Point2D(position.x + stickerBitmap.getWidth() * scale / 2, position.y + stickerBitmap.getHeight() * aspectRatio * scale / 2);
    Point2D p3 = new Point2D(viewDx, viewDy);

    // a1 is the angle at the centre from the right-edge midpoint to the bottom-right corner; a2 is
    // the angle from that midpoint to the handle, negated when the handle is above the centre.
    // Their difference is taken as the new rotation.
    float a1 = angleBetween(p1, p2, position);
    float a2 = angleBetween(p1, p3, position);

    a2 = viewDy < position.y ? -a2 : a2;

    float dr = a2 - a1;

    // The result is stored relative to rotationStart and passed to snapAngle, as in onScale.
    rotationDelta = dr - rotationStart;
    rotation = MultiTouchGestureDetector.snapAngle(rotationStart, rotationDelta);
  }

  /**
   * Scratch quad reused on each constrainToView call.
   */
  private Quad tempBounds = new Quad();

  /**
   * Moves the sticker's first corner to (x, y) while the bottom-right corner stays fixed, working
   * in unrotated space so width and height can be measured. A side shorter than minStickerSize, or
   * a corner that comes within minStickerSize of the fixed corner, is pushed back. The result is
   * written back as scale, aspectRatio and position.
   */
  private void constrainToView(float x, float y) {
    if (stickerBitmap == null) {
      return;
    }

    tempBounds.set(stickerBounds);
    tempBounds.rotate(-rotation);

    Point2D mustInclude = new Point2D(tempBounds.getBottomRight());

    tempBounds.set(stickerBounds);
    tempBounds.moveCorner(0, x, y);
    tempBounds.rotate(-rotation);

    float dx = 0;
    float dy = 0;

    if (tempBounds.getWidth() < minStickerSize || tempBounds.getTopLeft().x + minStickerSize > mustInclude.x) {
      if (tempBounds.getTopLeft().x > tempBounds.getTopRight().x) {
        dx = -tempBounds.getWidth() - minStickerSize;
      } else {
        dx = tempBounds.getWidth() - minStickerSize;
      }
    }

    if (tempBounds.getHeight() < minStickerSize || tempBounds.getTopLeft().y + minStickerSize > mustInclude.y) {
      if (tempBounds.getTopLeft().y > tempBounds.getBottomLeft().y) {
        dy = -tempBounds.getHeight() - minStickerSize;
      } else {
        dy = tempBounds.getHeight() - minStickerSize;
      }
    }

    if (dx != 0 || dy != 0) {
      tempBounds.moveCorner(0, dx, dy);
    }

    tempBounds.rotate(rotation);

    float tx = stickerBounds.getBottomRight().x - tempBounds.getBottomRight().x;
    float ty = stickerBounds.getBottomRight().y - tempBounds.getBottomRight().y;
    tempBounds.translate(tx, ty);

    // aspectRatio is the bitmap's proportions over the quad's: a 100 by 100 bitmap stretched to
    // 200 by 100 gives 1 / 2 = 0.5 and scale 2, so its drawn height is 100 × 2 × 0.5 = 100.
    aspectRatio = (float) stickerBitmap.getWidth() / (float) stickerBitmap.getHeight() / (tempBounds.getWidth() / tempBounds.getHeight());
    scale = tempBounds.getWidth() / stickerBitmap.getWidth();
    position.set(tempBounds.getCenter());
  }

  /**
   * Handles show only with a sticker loaded and preview not held.
   */
  private void updateHandleVisibility() {
    if (stickerBitmap == null || pressed) {
      handles2[0].setEnabled(false);
      handles2[1].setEnabled(false);
    } else {
      handles2[0].setEnabled(true);
      handles2[1].setEnabled(true);
    }
  }

  /**
   * Scale handle at the bottom-right and ratio handle at the top-left of the current quad.
   */
  private void updateHandlePositions() {
    handles2[0].setCenter(stickerBounds.getBottomRight());
    handles2[1].setCenter(stickerBounds.getTopLeft());
  }

  /**
   * The dialog reference is kept so clearState can dismiss it, and is cleared on dismiss.
   */
  private void openColorPicker() {
    colorPickerDialog =
        new ColorPickerDialog(getContext(), color, new ColorPickerDialog.ColorPickListener() {

          @Override
          public void onColorPicked(int newColor) {
            setColor(newColor);
          }
        });
    colorPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        colorPickerDialog = null;
      }
    });
    colorPickerDialog.show();
  }

  /**
   * Redraws the sticker from originalBitmap through a filter chosen by the sticker's colorize
   * mode. The first call moves the decoded bitmap to originalBitmap and draws into a mutable
   * ARGB_8888 copy; later calls erase that copy and draw again, so filters never stack.
   */
  private void applyColorFilter() {
    if (selectedSticker == null || stickerBitmap == null) {
      return;
    }

    if (originalBitmap == null) {
      Bitmap newBitmap = Bitmap.createBitmap(stickerBitmap.getWidth(), stickerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(newBitmap);
      canvas.drawBitmap(stickerBitmap, 0, 0, null);
      originalBitmap = stickerBitmap;
      stickerBitmap = newBitmap;
    }
    stickerBitmap.eraseColor(Color.TRANSPARENT);
    Canvas canvas = new Canvas(stickerBitmap);

    ColorFilter colorFilter;
    MediaItem.ColorizeMode colorizeMode = selectedSticker.getColorizeMode();
    if (isPaintMode(selectedSticker)) {
      if (colorizeMode == MediaItem.ColorizeMode.PAINT_REPAINT) {
        // SRC_IN paints the picked colour wherever the sticker has alpha; MULTIPLY tints the
        // sticker's own colours with it.
        colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
      } else if (colorizeMode == MediaItem.ColorizeMode.PAINT_TINT) {
        colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
      } else {
        ErrorReporter.getInstance().report(new IllegalArgumentException("Unrecognize colorize mode " + colorizeMode));
        colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
    } else {
      ColorMatrix filterMatrix = new ColorMatrix();
      if (colorizeMode == MediaItem.ColorizeMode.WIDE_COLOR_RANGE) {
        // The hue turns by (colorizeValue + 50) mod 100 / 50 × π radians, so 50 gives 0 (no
        // change), 75 gives π/2, and both 0 and 100 give π.
        addHueRotation(filterMatrix, (colorizeValue + 50) % 100 / 50f * 3.1415927f);
      } else if (colorizeMode == MediaItem.ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS) {
        // Brightness runs from -80 at 0 to +80 at 100; saturation follows a sine of the same
        // position from -20 to +20, so it is 0 at 0, 50 and 100, lowest at 25 and highest at 75.
        addBrightness(
            filterMatrix,
            Interpolation.interpolate(
                0, 100, colorizeValue, -80, 80));
        addSaturation(
            filterMatrix,
            Interpolation.interpolate(
                -1, 1,
                MathUtils.sin(
                    Interpolation.interpolate(
                        0, 100, colorizeValue, -3.1415927f, 3.1415927f)),
                -20, 20));
      }
      // Modes other than these two leave filterMatrix as the identity.
      colorFilter = new ColorMatrixColorFilter(filterMatrix);
    }

    colorPaint.setColorFilter(colorFilter);

    canvas.drawBitmap(originalBitmap, 0, 0, colorPaint);

    invalidateEditor();
  }

  /**
   * Uses the law of cosines to return the angle in degrees, 0 to 180, at vertex view between the
   * rays to v1 and v2. With view (0,0), v1 (1,0) and v2 (0,1) the sides are 1, 1 and √2, so the
   * cosine is 0 and the angle is 90.
   */
  private float angleBetween(Point2D v1, Point2D v2, Point2D view) {
    double a = Math.sqrt(Math.pow(view.x - v1.x, 2) + Math.pow(view.y - v1.y, 2));
    double b = Math.sqrt(Math.pow(view.x - v2.x, 2) + Math.pow(view.y - v2.y, 2));
    double c = Math.sqrt(Math.pow(v2.x - v1.x, 2) + Math.pow(v2.y - v1.y, 2));

    double cosCOverTwoAB = (a * a + b * b - c * c);
    double cosC = cosCOverTwoAB / (2 * (a * b));
    double rad = Math.acos(cosC);
    float angle = (float) Math.toDegrees(rad);
    return angle;
  }

  /**
   * Draws the on-screen sticker with the same steps as onImageChanged but without the bitmap
   * mapping, then dims outside the crop.
   */
  private void drawSelection(Canvas canvas) {
    drawMatrix.reset();
    drawMatrix.postTranslate(-stickerBitmap.getWidth() / 2, -stickerBitmap.getHeight() / 2);

    float sx = scale;
    if (mirrored) {
      sx = -sx;
    }

    drawMatrix.postScale(sx, scale * aspectRatio);
    drawMatrix.postRotate(rotation);
    drawMatrix.postTranslate(position.x, position.y);

    bitmapPaint.setAlpha(opacityValue * 255 / 100);
    canvas.drawBitmap(stickerBitmap, drawMatrix, bitmapPaint);

    drawOutsideArea(canvas);
  }

  /**
   * Nothing is dimmed while all four sticker corners are inside the crop rect. Otherwise
   * full-width bands go above and below it and side bands only between them, so no area is painted
   * twice with the translucent dim paint.
   */
  private void drawOutsideArea(Canvas canvas) {
    getHost().setCropRect(visibleRect);

    if (visibleRect.contains(stickerBounds.getTopLeft().x, stickerBounds.getTopLeft().y)
        && visibleRect.contains(stickerBounds.getTopRight().x, stickerBounds.getTopRight().y)
        && visibleRect.contains(stickerBounds.getBottomRight().x, stickerBounds.getBottomRight().y)
        && visibleRect.contains(stickerBounds.getBottomLeft().x, stickerBounds.getBottomLeft().y)) {
      return;
    }

    int w = getScreenWidth();
    int h = getScreenHeight();
    RectF view = visibleRect;

    float yStart = 0;
    float yEnd = h;
    if (visibleRect.top > 0) {
      canvas.drawRect(0, 0, w, view.top, dimPaint);
      yStart = view.top;
    }

    if (view.bottom < h) {
      canvas.drawRect(0, view.bottom, w, h, dimPaint);
      yEnd = view.bottom;
    }

    if (view.left > 0) {
      canvas.drawRect(0, yStart, view.left, yEnd, dimPaint);
    }

    if (view.right < w) {
      canvas.drawRect(view.right, yStart, w, yEnd, dimPaint);
    }
  }

  /**
   * Reloads the picker when the loaded-pack count has grown.
   */
  @Override
  public void onActivityResult(int requestCode, Intent data) {
    refreshPacks();
  }

  /**
   * Only user moves change values. The shared bar acts for non-paint stickers, as opacity or
   * colorize depending on editMode; the monochrome bar acts only for paint stickers and sets
   * opacity. Colorize reapplies the filter, while opacity needs only the redraw.
   */
  @Override
  public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
    if (fromUser) {
      if (seekBar == colorAndOpacityBar && !isPaintMode(selectedSticker)) {
        if (editMode == EditMode.OPACITY) {
          opacityValue = progress;
        } else { // colorize
          colorizeValue = progress;
          applyColorFilter();
        }
      } else if (seekBar == monochromeOpacityBar && isPaintMode(selectedSticker)) {
        opacityValue = progress;
      }
    }

    invalidateEditor();
  }

  /**
   * True when the point is inside the sticker quad inflated by touchSize, not only on a handle.
   */
  private boolean isOnRotateHandle(float x, float y) {
    Quad bounds = new Quad();
    bounds.set(stickerBounds);
    bounds.inflate(touchSize, touchSize);
    return bounds.contains(x, y);
  }

  /**
   * Half-open test against the remove icon's rectangle at removeButtonX and removeButtonY.
   */
  private boolean isOnRemoveButton(float x, float y) {
    return x >= removeButtonX && y >= removeButtonY && x < removeButtonX + removeBitmap.getWidth() && y < removeButtonY + removeBitmap.getHeight();
  }

  private boolean isOnPreviewButton(float x, float y) {
    return x >= previewButtonX && y >= previewButtonY && x < previewButtonX + previewButtonBitmap.getWidth() && y < previewButtonY + previewButtonBitmap.getHeight();
  }

  /**
   * Post-multiplies a hue rotation by radians onto matrix, leaving alpha unchanged; at 0 it
   * returns early. At 0 radians cos is 1 and sin is 0, so each row reduces to the identity.
   */
  private static void addHueRotation(ColorMatrix matrix, float radians) {
    if (radians == 0) {
      return;
    }

    // The matrix is:
    //
    // 0.213+0.787cosR-0.213sinR    0.715-0.715cosR-0.715sinR    0.072-0.072cosR+0.928sinR
    // 0.213-0.213cosR+0.143sinR    0.715+0.285cosR+0.140sinR    0.072-0.072cosR-0.283sinR
    // 0.213-0.213cosR-0.787sinR    0.715-0.715cosR+0.715sinR    0.072+0.928cosR+0.072sinR
    //
    float cosR = (float) Math.cos(radians);
    float sinR = (float) Math.sin(radians);

    float redBase = 0.213f;
    float greenBase = 0.715f;
    float blueBase = 0.072f;

    float[] hueMatrix = {
        redBase+(1 - redBase) * cosR + (-redBase) * sinR, (-greenBase) * cosR + (greenBase) + (-greenBase) * sinR, (-blueBase) * cosR + (blueBase) + ((1 - blueBase) * sinR), 0, 0,
        (-redBase) * cosR + (redBase) + ((0.143f) * sinR), (1 - greenBase) * cosR + greenBase + ((0.140f) * sinR), (-blueBase) * cosR + (blueBase) + ((-0.283f) * sinR), 0, 0,
        (-(1 - redBase) * sinR) + ((-redBase) * cosR + redBase), (greenBase) * sinR + ((-greenBase) * cosR + (greenBase)), (1 - blueBase) * cosR + blueBase + ((blueBase) * sinR), 0, 0,
        0, 0, 0, 1, 0
    };

    ColorMatrix rotation = new ColorMatrix(hueMatrix);
    matrix.postConcat(rotation);
  }

  /**
   * Adds brightness to red, green and blue on the 0 to 255 scale, so 40 turns 100 into 140, and
   * leaves alpha.
   */
  public static void addBrightness(ColorMatrix cm, float brightness) {
    if (brightness == 0) {
      return;
    }

    float[] matrix = {
        1, 0, 0, 0, brightness,
        0, 1, 0, 0, brightness,
        0, 0, 1, 0, brightness,
        0, 0, 0, 1, 0,
        0, 0, 0, 0, 1 };
    cm.postConcat(new ColorMatrix(matrix));
  }

  /**
   * Positive values count three times as much, so 20 gives x = 1.6 and -20 gives x = 0.8. An x of
   * 1 makes no change; an x of 0 would set every channel to the same weighted grey.
   */
  public static void addSaturation(ColorMatrix cm, float value) {
    if (value!=0) {
      final float delta = value > 0 ? 3 * value / 100f : value / 100f;
      final float x = 1 + delta;
      final float rwgt = 0.3086f;
      final float gwgt = 0.6094f;
      final float bwgt = 0.0820f;

      final float a = (1 - x) * rwgt + x;
      final float b = (1 - x) * rwgt;
      final float c = (1 - x) * rwgt;
      final float e = (1 - x) * gwgt;
      final float f = (1 - x) * gwgt + x;
      final float g = (1 - x) * gwgt;
      final float i = (1 - x) * bwgt;
      final float j = (1 - x) * bwgt;
      final float k = (1 - x) * bwgt + x;

      final float[] matrix = {
          a, e, i, 0, 0,
          b, f, j, 0, 0,
          c, g, k, 0, 0,
          0, 0, 0, 1, 0,
          0, 0, 0, 0, 1 };

      cm.postConcat(new ColorMatrix(matrix));
    }
  }

  /**
   * Checks the tab for the current editMode and unchecks the other.
   */
  private void updateModeButtons() {
    opacityButton.setChecked(editMode==EditMode.OPACITY);
    colorizeButton.setChecked(editMode==EditMode.COLORIZE);
  }

  private enum EditMode {
    COLORIZE, OPACITY;
  }

  /**
   * Scans from one third into each axis, every second column and row, column by column, and
   * returns the first pixel with any alpha, made fully opaque; setting x to the width ends the
   * outer loop. Returns -1, opaque white, when no such pixel is found.
   */
  private int findDominantColor(Bitmap bitmap) {
    int colorInt = -1;
    for (int x = bitmap.getWidth()/3; x < bitmap.getWidth(); x+=2) {
      for (int y=bitmap.getHeight()/3; y<bitmap.getHeight(); y+=2) {
        int pixel = bitmap.getPixel(x, y);
        int alpha = Color.alpha(pixel);
        if (alpha > 0) {
          colorInt = pixel | 0xFF000000;
          x = bitmap.getWidth();
          break;
        }
      }
    }

    return colorInt;
  }

  @Override
  public void onTouchStart(ToolSeekBar seekBar) {

  }

  @Override
  public void onTouchEnd(ToolSeekBar seekBar) {

  }
}
