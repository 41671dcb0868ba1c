/*
 * Lets the user paint freehand strokes over the image with a chosen brush shape, color, size and
 * opacity, erase earlier strokes, or pan the image. Touch points are mapped from screen to bitmap
 * coordinates and stamped at even spacing into a transparent stroke layer. On finger up that layer
 * is blended at the chosen opacity into a committed bitmap, and an undo snapshot is saved; erase
 * stamps go straight into the committed bitmap instead. Both bitmaps are drawn over the image
 * while editing and flattened into it by onImageChanged. createToolbarView must run before any
 * mode change, and onStart must run before touch or drawing, because those calls use the views and
 * bitmaps they create.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ColorPickerDialog;
import com.ixneren.common.android.ColorPickerImageView;
import com.ixneren.common.android.media.BrushRenderer;
import com.ixneren.common.android.media.model.DrawingBrush;
import com.ixneren.common.android.media.model.DrawingStroke;
import com.ixneren.common.android.undo.DrawImageState;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.math.Interpolation;
import com.ixneren.common.math.Point2D;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.photosuite.res.R;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Also the listener for the shared intensity seek bar, whose value means opacity in opacity mode
 * and brush size in every other mode.
 */
public class DrawPlugin extends EditorPlugin implements ToolSeekBar.SeekListener {
    private static final String TAG = DrawPlugin.class.getSimpleName();

    /**
     * Brush presets are static, so the radius and color that applyBrushSettings writes into them
     * are shared by every instance of this plugin.
     */
    private static final DrawingBrush circleBrush = new DrawingBrush(0, 0f);
    private static final DrawingBrush diagonalBrush = new DrawingBrush(1, 0f);
    private static final DrawingBrush blurBrush1 = new DrawingBrush(0, 0f, 0, 0.3f);
    private static final DrawingBrush blurBrush2 = new DrawingBrush(0, 0f, 0, 0.6f);
    private static final DrawingBrush eraserBrush = new DrawingBrush(2, 0f);

    /**
     * Mode 0 means no tab is open, and a touch then paints with the current brush. Brush, shape
     * and opacity modes fall back to 0 on the first paint touch; erase stays active until another
     * tab is chosen.
     */
    private static final int MODE_BRUSH = 1;
    private static final int MODE_SHAPE = 2;
    private static final int MODE_OPACITY = 3;
    private static final int MODE_ERASE = 4;

    private static final int MODE_MOVE = 5;

    private int color = Color.rgb(0x33, 0x33, 0x33);
    private Paint paint = new Paint();
    private int mode;
    /**
     * Layer opacity in percent, kept in 5–100 by the seek bar mapping. It becomes alpha as opacity
     * * 255 / 100, so 50 gives 127.
     */
    private int opacity = 100;

    // bitmap rendering:
    private Bitmap strokeLayer;
    /**
     * The in-progress stroke is drawn here at full strength and faded only when composited, so
     * overlapping stamps within one stroke do not stack their opacity.
     */
    private Canvas strokeCanvas;

    private DrawingBrush brush;
    /**
     * Holds every finished stroke at image size. Erase stamps are drawn into it directly.
     */
    private Bitmap committedBitmap;
    private Canvas committedCanvas;
    private BrushRenderer brushRenderer;
    /**
     * Bitmap position of the last stamp; strokeTo measures the next distance from here.
     */
    private float lastX, lastY;
    /**
     * Minimum bitmap distance between stamps, set per stroke by applyBrushSettings.
     */
    private float spacing;
    /**
     * Interleaved x,y stamp positions divided by image width and height; on a 500x400 image the
     * point (250,100) is stored as 0.5, 0.25.
     */
    private List<Float> strokePoints = new ArrayList<Float>();

    private Path strokePath = new Path();

    private Matrix matrix = new Matrix();

    /**
     * Reused for every point mapping, so touch handling does not allocate.
     */
    private float[] pointBuffer = new float[2];
    /**
     * Last screen position in move mode, reset after each move so each pan step uses only the
     * newest delta.
     */
    private Point2D dragStart = new Point2D();

    // UI:
    private ColorPickerDialog colorDialog = null;
    private View secondaryToolbar3;
    private View colorPanel;
    private ToolSeekBar intensitySeekBar;
    private TextView intensityLabel;
    private View imageColorPickerButton;
    private ToolbarTabButton brushTab;
    private ToolbarTabButton shapeTab;
    private ToolbarTabButton opacityTab;
    private ToolbarTabButton eraseTab;
    private ToolbarTabButton moveTab;
    private Bitmap brushMask;
    private ColorPickerImageView colorPicker;
    private View brushShapePanel;

    @Override
    public View createToolbarView() {
        // Inflates five mode tabs. Each tab changes mode only when it differs from the current
        // one, so a second tap on the open tab does nothing.
        View primaryToolbar = getLayoutInflater().inflate(R.layout.plugin_draw, null);
        brushTab = (ToolbarTabButton)primaryToolbar.findViewById(R.id.mode_brush);
        brushTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode != MODE_BRUSH) {
                    mode = MODE_BRUSH;
                    updateModeUi();
                    getHost().finishPlugin();
                }
            }
        });
        shapeTab = (ToolbarTabButton)primaryToolbar.findViewById(R.id.mode_shape);
        shapeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode != MODE_SHAPE) {
                    mode = MODE_SHAPE;
                    updateModeUi();
                }
            }
        });
        opacityTab = (ToolbarTabButton)primaryToolbar.findViewById(R.id.mode_opacity);
        opacityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode != MODE_OPACITY) {
                    mode = MODE_OPACITY;
                    updateModeUi();
                }
            }
        });
        eraseTab = (ToolbarTabButton)primaryToolbar.findViewById(R.id.mode_erase);
        eraseTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode != MODE_ERASE) {
                    mode = MODE_ERASE;
                    updateModeUi();
                }
            }
        });

        moveTab = (ToolbarTabButton)primaryToolbar.findViewById(R.id.mode_move);
        moveTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode != MODE_MOVE) {
                    mode = MODE_MOVE;
                    updateModeUi();
                }
            }
        });

        // One secondary toolbar holds both the color panel and the brush shape panel, and
        // updateModeUi decides which of the two is visible.
        secondaryToolbar3 = getLayoutInflater().inflate(R.layout.plugin_draw_secondary, null);
        colorPanel = secondaryToolbar3.findViewById(R.id.secondary_toolbar_color);
        brushShapePanel = secondaryToolbar3.findViewById(R.id.secondary_toolbar_brush_shape);
        intensitySeekBar = (ToolSeekBar)secondaryToolbar3.findViewById(R.id.intensity_value);
        // Progress runs 0–200. It maps to 5–100 percent in opacity mode and is taken directly as
        // the host brush size otherwise.
        intensitySeekBar.setMax(200);
        intensitySeekBar.setOnSeekBarChangeListener(this);
        intensityLabel = (TextView)secondaryToolbar3.findViewById(R.id.intensity_label);
        colorPicker = (ColorPickerImageView)colorPanel.findViewById(R.id.color);
        colorPicker.setColor(color);
        colorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getHost().redo();
                showColorDialog();
            }
        });
        imageColorPickerButton = colorPanel.findViewById(R.id.image_color_picker);
        imageColorPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel();
            }
        });

        // Default brush, matched by the shape tab icon set below.
        brush = blurBrush1;
        brushShapePanel.findViewById(R.id.brush_circle).setOnClickListener(brushClickListener);
        brushShapePanel.findViewById(R.id.brush_diag1).setOnClickListener(brushClickListener);
        brushShapePanel.findViewById(R.id.brush_blur1).setOnClickListener(brushClickListener);
        brushShapePanel.findViewById(R.id.brush_blur2).setOnClickListener(brushClickListener);

        shapeTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_brush_circle_blur1, 0, 0);

        return primaryToolbar;
    }

    @Override
    public void onStart() {
        super.onStart();
        getHost().showHelp(new int[] {R.layout.help_plugin_draw_1}, null);

        // Both layers are full image size, and onTouchEvent and onDrawBelow use them without null
        // checks, so they must exist before any touch or redraw.
        strokeLayer = createFullBitmap();
        strokeCanvas = new Canvas(strokeLayer);

        committedBitmap = createFullBitmap();
        committedCanvas = new Canvas(committedBitmap);

        setTouchMode(TouchMode.SINGLE_FINGER);
        mode = MODE_BRUSH;
        updateModeUi();

        // The renderer is sized from the image width, the same width brush radii are divided by.
        brushRenderer = new BrushRenderer(getImageWidth());

        getHost().finishPlugin();
    }

    @Override
    public void onPause() {
        // Dismisses the color dialog, releases both bitmaps and detaches every listener. After
        // this, stampAt returns early because committedCanvas is null.
        if (colorDialog != null) {
            colorDialog.dismiss();
            colorDialog = null;
        }

        strokeCanvas = null;
        committedCanvas = null;
        strokeLayer = null;
        committedBitmap = null;

        if (brushTab != null) {
            brushTab.setOnClickListener(null);
        }
        if (shapeTab != null) {
            shapeTab.setOnClickListener(null);
        }
        if (opacityTab != null) {
            opacityTab.setOnClickListener(null);
        }
        if (eraseTab != null) {
            eraseTab.setOnClickListener(null);
        }
        if (moveTab != null) {
            moveTab.setOnClickListener(null);
        }
        if (intensitySeekBar != null) {
            intensitySeekBar.setOnSeekBarChangeListener(null);
        }
        if (colorPicker != null) {
            colorPicker.setOnClickListener(null);
        }
        if (imageColorPickerButton != null) {
            imageColorPickerButton.setOnClickListener(null);
        }
        
        if (brushShapePanel != null) {
            brushShapePanel.findViewById(R.id.brush_circle).setOnClickListener(null);
            brushShapePanel.findViewById(R.id.brush_diag1).setOnClickListener(null);
            brushShapePanel.findViewById(R.id.brush_blur1).setOnClickListener(null);
            brushShapePanel.findViewById(R.id.brush_blur2).setOnClickListener(null);
        }

        super.onPause();
    }

    @Override
    public boolean dismissOverlay() {
        // When the secondary toolbar is open, the back action closes it by returning to mode 0 and
        // consumes the event.
        if (isSecondaryToolbarShown()) {
            this.mode = 0;
            updateModeUi();
            return true;
        } else {
            return super.dismissOverlay();
        }
    }

    /**
     * Syncs the tab check and dim states and the secondary toolbar with mode. With mode 0, no tab
     * is dimmed.
     */
    private void updateModeUi() {
        getHost().redo();

        brushTab.setChecked(mode == MODE_BRUSH);
        shapeTab.setChecked(mode == MODE_SHAPE);
        opacityTab.setChecked(mode == MODE_OPACITY);
        eraseTab.setChecked(mode == MODE_ERASE);
        moveTab.setChecked(mode == MODE_MOVE);
        boolean dimmed = (mode != 0);
        brushTab.setDimmedWhenNotChecked(dimmed);
        shapeTab.setDimmedWhenNotChecked(dimmed);
        opacityTab.setDimmedWhenNotChecked(dimmed);
        eraseTab.setDimmedWhenNotChecked(dimmed);
        moveTab.setDimmedWhenNotChecked(dimmed);
        if (mode == 0) {
            brushTab.setDimmed(false);
            shapeTab.setDimmed(false);
            opacityTab.setDimmed(false);
            eraseTab.setDimmed(false);
            moveTab.setDimmed(false);
        }

        // Move mode and mode 0 need no options, so the toolbar is hidden.
        if (mode == 0 || mode == MODE_MOVE) {
            if (isSecondaryToolbarShown()) {
                hideSecondaryToolbar();
            }
        } else if (mode == MODE_BRUSH || mode == MODE_OPACITY || mode == MODE_ERASE) {
            colorPanel.setVisibility(View.VISIBLE);

            // If the toolbar is already open on the shape panel, it slides over to the color panel
            // rather than reopening.
            if (isSecondaryToolbarShown()) {
                if (brushShapePanel.getVisibility() == View.VISIBLE) {
                    swapPanels(brushShapePanel, colorPanel);
                }
            } else {
                showSecondaryToolbar(secondaryToolbar3, getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_medium));
            }

            brushShapePanel.setVisibility(View.GONE);

            // INVISIBLE rather than GONE, so the remaining controls keep their positions outside
            // brush mode.
            colorPicker.setVisibility(mode == MODE_BRUSH ? View.VISIBLE : View.INVISIBLE);
            imageColorPickerButton.setVisibility(mode == MODE_BRUSH ? View.VISIBLE : View.INVISIBLE);
            intensityLabel.setText(mode == MODE_OPACITY ? R.string.opacity : R.string.size);
            if (mode == MODE_OPACITY) {
                // Maps the 5–100 opacity range onto the 0–200 seek bar range, the reverse of the
                // mapping in onProgressChanged; opacity 100 gives progress 200.
                intensitySeekBar.setProgress(Math.round(Interpolation.interpolate(5, 100, opacity, 0, 200)));
            } else {
                intensitySeekBar.setProgress(getHost().getBrushSize());
            }
        } else if (mode == MODE_SHAPE) {
            brushShapePanel.setVisibility(View.VISIBLE);
            if (isSecondaryToolbarShown()) {
                if (colorPanel.getVisibility() == View.VISIBLE) {
                    swapPanels(colorPanel, brushShapePanel);
                }
            } else {
                showSecondaryToolbar(secondaryToolbar3, getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_medium));
            }

            colorPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The outgoing panel slides up by its own height and is set GONE at once; the incoming panel
     * slides up from below over the same 200 ms. Callers set the incoming panel's visibility.
     */
    private void swapPanels(View outPanel, View inPanel) {
        TranslateAnimation slideOut = new TranslateAnimation(0, 0, 0, -outPanel.getHeight());
        slideOut.setDuration(200);
        outPanel.startAnimation(slideOut);
        outPanel.setVisibility(View.GONE);
        
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, inPanel.getHeight(), 0);
        slideIn.setDuration(200);
        inPanel.startAnimation(slideIn);
    }

    @Override
    public void onDrawBelow(Canvas canvas) {
        // Recomputes the image-to-screen matrix each frame. The stroke layer gets the opacity
        // alpha so the preview matches what ACTION_UP will commit.
        computeImageMatrix(matrix);
        canvas.drawBitmap(committedBitmap, matrix, null);
        paint.setAlpha(opacity * 255 / 100);
        canvas.drawBitmap(strokeLayer, matrix, paint);
    }

    @Override
    public void onTouchStart(ToolSeekBar seekBar) {
        // Shows the opacity tip in opacity mode, or the host's brush size indicator otherwise,
        // while the thumb is held.
        getHost().redo();
        if (mode == MODE_OPACITY) {
            this.setTip(formatPercent(opacity));
        } else {
            getHost().setShowBrushSize(true);
        }
    }

    @Override
    public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
        if (mode == MODE_OPACITY) {
            // Progress 0 gives 5 percent and 200 gives 100 percent, so a layer can never be fully
            // transparent.
            opacity = Math.round(Interpolation.interpolate(0, 200, progress, 5, 100));
            this.setTip(formatPercent(opacity));
        } else {
            // Clamped so progress 0 still leaves a brush size of 1.
            getHost().setBrushSize(Math.max(1, progress));
        }
    }

    @Override
    public void onTouchEnd(ToolSeekBar seekBar) {
        if (mode == MODE_OPACITY) {
            this.setTip((String)null);
        } else {
            getHost().setShowBrushSize(false);
        }
    }

    private void showColorDialog() {
        // Kept in a field so onPause can dismiss it; the dismiss listener clears it again.
        colorDialog = new ColorPickerDialog(getContext(), color, new ColorPickerDialog.ColorPickListener() {
            @Override
            public void onColorPicked(int pickedColor) {
                color = pickedColor;
                colorPicker.setColor(color);
            }
        });

        colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DrawPlugin.this.colorDialog = null;
            }
        });

        colorDialog.show();
    }
    
    @Override
    public void onItemChecked(int pickedColor, boolean local) {
        color = pickedColor;
        colorPicker.setColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        boolean handled = false;

        // Fetched on every event because panning or zooming changes the mapping between strokes.
        Matrix screenToBitmap = getHost().getScreenToBitmapMapping();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mode == MODE_MOVE) {
                    dragStart.x = event.getX();
                    dragStart.y = event.getY();
                } else {
                    // Starts a new stroke: clears the recorded points, refreshes radius, spacing,
                    // color and mask, clears the stroke layer and stamps the first dab at the
                    // touch point.
                    strokePoints.clear();
                    applyBrushSettings();

                    strokeLayer.eraseColor(Color.TRANSPARENT);
                    pointBuffer[0] = event.getX();
                    pointBuffer[1] = event.getY();
                    screenToBitmap.mapPoints(pointBuffer);
                    stampAt(pointBuffer[0], pointBuffer[1]);

                    // Closes the option toolbar once painting starts; erase mode is kept so
                    // repeated erase strokes need no re-selection.
                    if (mode != 0 && mode != MODE_ERASE) {
                        mode = 0;
                        updateModeUi();
                    }

                    invalidateEditor();
                }
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == MODE_MOVE) {
                    getHost().resetImage();
                } else {
                    // Only ACTION_UP commits the stroke. CANCEL just clears the stroke layer,
                    // although erase stamps already drawn into committedBitmap remain.
                    if (action == MotionEvent.ACTION_UP) {
                        if (mode != MODE_ERASE) {
                            paint.setAlpha(opacity * 255 / 100);
                            committedCanvas.drawBitmap(strokeLayer, 0, 0, paint);
                        }

                        // onSaveUndoState consumes strokePoints and clears it for the next stroke.
                        saveUndoBitmap(committedBitmap);
                        setHasChanges(true);
                    }

                    strokeLayer.eraseColor(Color.TRANSPARENT);
                    // Dropped until applyBrushSettings renders it again on the next ACTION_DOWN.
                    brushMask = null;
                    invalidateEditor();
                }
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_MOVE) {
                    // Pans by moving the image center by the incremental finger delta while
                    // zooming at the unchanged scale.
                    float dx = event.getX() - dragStart.x;
                    float dy = event.getY() - dragStart.y;
                    getHost().zoomAt(dx + getImageScreenCenterX(), dy + getImageScreenCenterY(), getImageScale());
                    dragStart.x = event.getX();
                    dragStart.y = event.getY();
                } else {
                    // Replays the samples batched into this event in order, so fast strokes keep
                    // their curve instead of jumping straight to the last point.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        pointBuffer[0] = event.getHistoricalX(i);
                        pointBuffer[1] = event.getHistoricalY(i);
                        screenToBitmap.mapPoints(pointBuffer);
                        strokeTo(pointBuffer[0], pointBuffer[1]);
                    }

                    pointBuffer[0] = event.getX();
                    pointBuffer[1] = event.getY();
                    screenToBitmap.mapPoints(pointBuffer);
                    strokeTo(pointBuffer[0], pointBuffer[1]);
                    invalidateEditor();
                }
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onImageChanged() {
        // draw the committed strokes onto the image bitmap
        Bitmap rootBitmap = getImageBitmap();
        // The committed bitmap has the image's size, so drawing it at the origin lines strokes up
        // pixel for pixel.
        Canvas c = new Canvas(rootBitmap);
        c.drawBitmap(committedBitmap, 0, 0, null);
    }

    @Override
    public ImageState onSaveUndoState(ImageState state) {
        // Wraps the host state with one stroke made from the recorded points, using the eraser
        // brush in erase mode and the same alpha formula used for compositing.
        DrawImageState drawState = new DrawImageState(state);
        DrawingBrush brushToUse = mode == MODE_ERASE ? eraserBrush : brush;
        DrawingStroke stroke = new DrawingStroke(brushToUse, strokePoints);
        stroke.setLayerAlpha(opacity * 255 / 100);
        drawState.addStroke(stroke);
        strokePoints.clear();

        return drawState;
    }

    @Override
    public UndoState captureUndoState() {
        // get all strokes
        ImageState superState = getHost().getUndoManager().createImageState(getImageBitmap(), getHost().getFrameId());
        if (superState == null) {
            return null;
        }

        List<DrawingStroke> strokes = new ArrayList<DrawingStroke>();
        for (UndoState undoState : getUndoStack().getStates()) {
            if (undoState instanceof DrawImageState) {
                strokes.addAll(((DrawImageState)undoState).getStrokes());
            }
        }

        return new DrawImageState(superState, strokes);
    }

    /**
     * Returns false without stamping while the pointer is closer than spacing, so lastX and lastY
     * stay put and short moves add up. Otherwise n = round(distance / spacing), which is at least
     * 1; with spacing 5 and a move of (12, 9), the distance is 15, n is 3 and the stamps advance
     * by (4, 3) each.
     */
    private boolean strokeTo(float x, float y) {
        float dx = x - lastX;
        float dy = y - lastY;

        if (dx * dx + dy * dy < spacing * spacing) {
            return false;
        }

        int n = (int)(Math.sqrt(dx * dx + dy * dy) / spacing + .5);
        dx /= n;
        dy /= n;
        for (int i = 0; i < n; i++) {
            // stampAt updates lastX and lastY, so each pass lands one step further along the
            // segment.
            stampAt(lastX + dx, lastY + dy);
        }
        return true;
    }

    private void stampAt(float x, float y) {
        // Guards against touches arriving after onPause has released the layers.
        if (committedCanvas == null) {
            return;
        }

        if (mode == MODE_ERASE) {
            // Erase stamps go straight into the committed bitmap, while every other stamp goes
            // into the stroke layer for later compositing. Both use the mask rendered from the
            // current brush.
            brushRenderer.drawBrush(committedBitmap, committedCanvas, x, y, eraserBrush, brushMask);
        } else {
            brushRenderer.drawBrush(strokeLayer, strokeCanvas, x, y, brush, brushMask);
        }

        // 32000 floats is 16000 points. Stamps beyond that are still drawn but not recorded for
        // undo.
        if (strokePoints.size() < 32000) { // cap the number of stored stroke points
            strokePoints.add(x / getImageWidth());
            strokePoints.add(y / getImageHeight());
        }
        lastX = x;
        lastY = y;
    }

    private void applyBrushSettings() {
        // Brush size arrives in screen pixels and becomes a radius relative to the image width;
        // size 40 on a 2000-pixel-wide image gives 0.02.
        int screenBrushSize = getHost().getBrushSize();
        float brushRadius = (float)screenBrushSize / getImageWidth();
        brush.setRadius(brushRadius);
        eraserBrush.setRadius(brushRadius);

        // Integer division before the clamp: size 40 gives spacing 10, while size 5 gives 1, which
        // is raised to 2.
        spacing = Math.max(2, screenBrushSize / 4);
        // diagonal brush needs denser stamps
        if (brush.getType() == 1) {
            spacing *= .5f;
        }
        // In erase mode the brush mask is rendered in opaque black.
        if (mode == MODE_ERASE) {
            brush.setColor(0xFF000000);
        } else {
            brush.setColor(color);
        }

        // Rendered once per stroke and reused for every stamp until ACTION_UP or CANCEL clears it.
        brushMask = brushRenderer.renderBrush(brush);
    }

    @Override
    public void onApplyUndoState(UndoState state) {
        // Must run on the UI thread because it rewrites the bitmaps that the draw calls read.
        AppLog.assertUiThread();
        // The initial state means no strokes yet, so the committed layer is cleared and the plugin
        // reports no changes.
        if (state instanceof UndoManager.InitialPluginState) {
            committedBitmap.eraseColor(Color.TRANSPARENT);

            setHasChanges(false);
            invalidateEditor();

            return;
        }

        ImageState imageState = (ImageState)state;
        // The snapshot loads asynchronously. A null result leaves the committed layer as it was;
        // otherwise the snapshot replaces its contents.
        loadCachedBitmap(imageState.getBitmapId(), new ResultCallback<Bitmap>() {
            @Override
            public void onResult(Bitmap bitmap) {
                if (bitmap == null) {
                    AppLog.d(TAG, "Got null bitmap");
                    return;
                }
                committedBitmap.eraseColor(Color.TRANSPARENT);
                committedCanvas.drawBitmap(bitmap, 0, 0, null);

                setHasChanges(true);

                invalidateEditor();
            }
        });
    }

    @Override
    public void onDrawAt(float focusImageX, float focusImageY, Canvas c) {
        // Places the focus point at the canvas center at the current image scale. With focus (100,
        // 50), scale 2 and a 200x200 canvas, that point lands at (100, 100).
        matrix.reset();
        matrix.postTranslate(-focusImageX, -focusImageY);
        matrix.postScale(getImageScale(), getImageScale());
        matrix.postTranslate(c.getWidth() / 2, c.getHeight() / 2);

        // Draws the image, committed strokes and the faded stroke layer in the same order as the
        // main view.
        c.drawBitmap(getImageBitmap(), matrix, null);
        c.drawBitmap(committedBitmap, matrix, null);
        paint.setAlpha(opacity * 255 / 100);
        c.drawBitmap(strokeLayer, matrix, paint);
    }

    /**
     * Picks the brush for the next stroke, shows its icon on the shape tab and returns to mode 0,
     * which closes the toolbar. An unmatched id keeps the current brush but still closes it.
     */
    private View.OnClickListener brushClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.brush_circle) {
                brush = circleBrush;
                shapeTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_brush_circle, 0, 0);
            } else if (id == R.id.brush_diag1) {
                brush = diagonalBrush;
                shapeTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_brush_diag1, 0, 0);
            } else if (id == R.id.brush_blur1) {
                brush = blurBrush1;
                shapeTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_brush_circle_blur1, 0, 0);
            } else if (id == R.id.brush_blur2) {
                brush = blurBrush2;
                shapeTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_brush_circle_blur2, 0, 0);
            }

            mode = 0;
            updateModeUi();
        }
    };
}
