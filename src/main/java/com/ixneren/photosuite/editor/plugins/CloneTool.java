/*
 * Runs an interactive clone-stamp plugin: the user places a source circle and a destination circle
 * on screen, joined by an arrow, and tapping an accept icon stamps a soft-edged disc of pixels
 * taken from under the source onto the destination in a working copy of the image. onStart copies
 * the image into workBitmap. Touches move the points through updatePoints, which clamps them and
 * rebuilds the arrow path. onDrawBelow draws the working copy, the lazily rebuilt brush preview, a
 * short release animation and fading indicator circles. applyBrush draws into the working copy and
 * records an undo snapshot, and onImageChanged writes the working copy back to the image.
 * createToolbarView and onResume must run before onStart, which uses their views, handler and
 * paints.
 */
package com.ixneren.photosuite.editor.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.common.math.Geometry;
import com.ixneren.common.math.Interpolation;
import com.ixneren.common.math.LineSegment;
import com.ixneren.common.math.MathUtils;
import com.ixneren.common.math.Point2D;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;
import com.ixneren.photosuite.res.R;

/**
 * Listens to its own tab buttons and single seek bar, so one slider edits either the radius or the
 * opacity depending on which tab is checked.
 */
public class CloneTool extends EditorPlugin implements View.OnClickListener, ToolSeekBar.SeekListener {
    private static final String TAG = CloneTool.class.getSimpleName();

    /**
     * Set by startFade and cleared when 300 ms have passed or on any touch; while true,
     * onDrawBelow ramps the indicator alpha and keeps redrawing.
     */
    private boolean fadingIn;
    private long fadeStartTime;
    /**
     * Reset by touches, slider changes, tab clicks and scheduleFadeIn; a pending fade only starts
     * if this has not moved for at least 280 ms.
     */
    private long lastInteractionTime;

    private ToolSeekBar sizeSeekBar;

    private ToolbarTabButton sizeTabButton;
    private ToolbarTabButton opacityTabButton;
    private View secondaryView;

    /**
     * Brush radius in screen pixels; 0 marks a first start, and onStart then picks the default
     * size and the slider range.
     */
    private float radius = 0;
    /**
     * Percentage from 5 to 100 set by the slider, turned into a 0..255 paint alpha when drawing.
     */
    private int opacity = 100;

    private Matrix matrix = new Matrix();

    /**
     * Square bitmap at image-pixel scale holding the source disc masked by a radial gradient; null
     * until updateBrushPreview first succeeds.
     */
    private Bitmap brushBitmap;
    /**
     * Reused buffer for mapping one screen point into bitmap coordinates without allocating.
     */
    private float[] scratchPoint = new float[2];

    /**
     * Slider bounds for the radius in screen pixels, set once on the first onStart as 2% and 20%
     * of the smaller screen side.
     */
    private int minRadius;
    private int maxRadius;
    private Paint gradientPaint;
    private Paint maskPaint;
    /**
     * Mutable copy of the image that collects every stamp; it is both drawn and sampled, so
     * earlier stamps can be cloned again.
     */
    private Bitmap workBitmap;
    private Canvas workCanvas;

    /**
     * Last pointer position; ACTION_MOVE measures its delta from here and then overwrites it.
     */
    private float[] touchPoint = new float[2];

    private Handler handler;
    /**
     * Shared by all indicator circles and reconfigured twice per frame, first by applyShadowPaint
     * and then by applyIndicatorPaint.
     */
    private Paint strokePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float shadowStrokeWidth;
    private float strokeWidth;
    private float[] sourcePoint = new float[2];
    private float[] destinationPoint = new float[2];
    /**
     * Destination centre at the previous apply, or -1 when there is none; the release animation
     * uses it to choose a direction.
     */
    private float[] previousDestination = new float[2];
    private float[] currentDestination = new float[2];
    private Point2D tmpVector = new Point2D();
    private LineSegment tmpLine = new LineSegment();

    /**
     * Enum representing which end of the clone line (shown with the arrow)
     * we are currently dragging (or NONE if panning or zooming)
     */
    private enum DragTarget {
        NONE,
        SOURCE,
        DESTINATION
    }

    /**
     * Chosen on ACTION_DOWN and kept for the whole gesture; NONE means moves pan the image.
     */
    private DragTarget dragTarget = DragTarget.NONE;
    private Paint previewPaint;
    /**
     * Extra 48 dp around a circle's radius that still counts as grabbing that circle.
     */
    private float touchSlop;
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    private Bitmap iconBitmap;
    /**
     * Top-left of the accept icon as placed by drawSelection; -1 when no corner fits, which makes
     * isTouchOnIcon always false.
     */
    private int iconX;
    private int iconY;
    /**
     * Time of the last icon apply; non-zero only while the 200 ms release animation runs.
     */
    private long releaseTime;
    private boolean brushVisible = false;
    /**
     * When true, the next updateBrushPreview rebuilds brushBitmap from the current source position
     * and radius.
     */
    private boolean brushDirty = false;

    private boolean touchingIcon = false;
    private boolean animating = false;
    private int dimmedAlpha;
    private float[] animTarget = new float[2];

    /**
     * True once the brush was applied by the icon during this session; otherwise onImageChanged
     * stamps once more before committing.
     */
    private boolean applied = false;

    @Override
    public void onResume() {
        dimmedAlpha = getContext().getResources().getInteger(R.integer.indicator_dimmed_alpha);
        handler = new Handler(Looper.getMainLooper());

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setStyle(Style.FILL);
        // With a shader set later in updateBrushPreview, the colour channels come from the shader
        // and only this colour's full alpha still applies.
        gradientPaint.setColor(Color.RED);

        maskPaint = new Paint();
        // SRC_IN keeps the work-bitmap pixels only where the gradient already drawn into the brush
        // has alpha, giving the disc a soft edge.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        strokePaint2.setStyle(Style.STROKE);

        Context context = getContext();
        shadowStrokeWidth = DensityUtils.dpToPx(context, 2.2f);
        strokeWidth = DensityUtils.dpToPx(context, 1.6f);
        touchSlop = DensityUtils.dpToPx(context, 48.0f);

        previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        previewPaint.setFilterBitmap(true);

        iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_accept_in_plugin);
    }

    @Override
    public View createToolbarView() {
        View returnedView = getLayoutInflater().inflate(R.layout.plugin_clone, null);

        secondaryView = getLayoutInflater().inflate(R.layout.plugin_clone_secondary, null);

        sizeSeekBar = (ToolSeekBar) secondaryView.findViewById(R.id.factor);
        sizeSeekBar.setOnSeekBarChangeListener(this);
        // Progress 0..100 is mapped onto the radius range or the 5..100 opacity range, depending
        // on the tab.
        sizeSeekBar.setMax(100);

        sizeTabButton = (ToolbarTabButton) returnedView.findViewById(R.id.mode_size);
        sizeTabButton.setDimmedWhenNotChecked(true);
        sizeTabButton.setOnClickListener(this);
        opacityTabButton = (ToolbarTabButton) returnedView.findViewById(R.id.mode_opacity);
        opacityTabButton.setOnClickListener(this);
        opacityTabButton.setDimmedWhenNotChecked(true);

        return returnedView;
    }

    private void createExecutor() {
        // Default layout puts the source lower-left and the destination upper-right; on a
        // 1080x1920 screen that is (270,1440) and (810,480) before clamping.
        updatePoints(getScreenWidth()/4, getScreenHeight() / 4 * 3, getScreenWidth() / 4 * 3, getScreenHeight() / 4);

        // No previous apply position, so the next release animation uses its default offset.
        previousDestination[0] = -1;
        previousDestination[1] = -1;
    }

    @Override
    public void onLayoutChanged(int left, int top, int right, int bottom) {
        super.onLayoutChanged(left, top, right, bottom);
        // Any layout change puts the circles back at their default spots, dropping the dragged
        // positions.
        createExecutor();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTouchMode(TouchMode.SINGLE_FINGER);
        setUndoEnabled(false);

        applied = false;

        // Stamps go into this copy, so the image bitmap itself stays untouched until
        // onImageChanged.
        workBitmap = getImageBitmap().copy(getImageBitmap().getConfig(), true);
        workCanvas = new Canvas(workBitmap);

        showSecondaryToolbar(secondaryView, getContext().getResources().getDimensionPixelSize(R.dimen.photosuite_editor_toolbar_secondary_small));

        getHost().showHelp(new int[]{R.layout.help_plugin_clone_1}, new String[]{"help_video_clone"});

        sizeTabButton.setChecked(true);
        opacityTabButton.setChecked(false);

        // First start only; later starts keep the previous radius and slider range.
        if (radius == 0) {
            int minValue = (int) DensityUtils.dpToPx(getContext(), 36);
            // For a smaller screen side of 1080 this gives minRadius 21 and maxRadius 216.
            minRadius = (int) (0.02f * Math.min(getScreenHeight(), getScreenWidth()));
            maxRadius = (int) (0.2f * Math.min(getScreenHeight(), getScreenWidth()));
            radius = minValue;
            createExecutor();
        } else {
            // Re-clamps the saved points, since the image bounds on screen may differ from the
            // last session.
            updatePoints(sourcePoint[0], sourcePoint[1], destinationPoint[0], destinationPoint[1]);
        }

        sizeSeekBar.setProgress((int) Interpolation.interpolate(minRadius, maxRadius, radius, 0, 100));

        // The preview and icon stay hidden until the user touches the image or the slider.
        brushVisible = false;
        brushDirty = false;
        previousDestination[0] = -1;
        previousDestination[1] = -1;

        fadingIn = false;

        scheduleFadeIn();
    }

    @Override
    public void clearState() {
        brushBitmap = null;
        workCanvas = null;
        workBitmap = null;
        super.clearState();
    }

    @Override
    public void onPause() {
        if (sizeSeekBar != null) {
            sizeSeekBar.setOnSeekBarChangeListener(null);
        }

        if (sizeTabButton != null) {
            sizeTabButton.setOnClickListener(null);
        }
        if (opacityTabButton != null) {
            opacityTabButton.setOnClickListener(null);
        }

        super.onPause();
    }

    @Override
    public void onApplyUndoState(UndoState undoState) {
        AppLog.assertUiThread();
        if (undoState instanceof UndoManager.InitialPluginState) {
            // Erasing first stops transparent pixels in the restored bitmap from blending with the
            // old content.
            workBitmap.eraseColor(Color.TRANSPARENT);
            workCanvas.drawBitmap(getImageBitmap(), 0, 0, null);
            setHasChanges(false);
            invalidateEditor();
        } else {
            ImageState imageState = (ImageState) undoState;
            loadCachedBitmap(imageState.getBitmapId(), new ResultCallback<Bitmap>() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (bitmap == null) {
                        AppLog.d(TAG, "Got null bitmap");
                    } else {
                        workBitmap.eraseColor(Color.TRANSPARENT);
                        workCanvas.drawBitmap(bitmap, 0, 0, null);
                        setHasChanges(true);
                        invalidateEditor();
                    }
                }
            });
        }

        // Runs at once, before an asynchronous load finishes, so the preview disappears
        // immediately.
        brushVisible = false;
        invalidateEditor();
    }

    @Override
    public void onDrawBelow(Canvas c) {
        // draw work bitmap
        computeImageMatrix(matrix);
        // Draws the working copy rather than the image, so stamps applied so far are visible.
        c.drawBitmap(workBitmap, matrix, null);

        // draw brush preview
        if (brushVisible) {
            // This may leave an older brush in place, or none at all, if the window does not fit
            // the bitmap.
            updateBrushPreview();
            if (brushBitmap != null) {
                srcRect.set(0, 0, brushBitmap.getWidth(), brushBitmap.getHeight());
                // The brush is at image scale, so it is stretched into a screen square of side
                // 2*radius centred on the destination.
                dstRect.set(
                        destinationPoint[0] - radius,
                        destinationPoint[1] - radius,
                        destinationPoint[0] + radius,
                        destinationPoint[1] + radius
                );

                // Opacity 100 gives alpha 255.
                previewPaint.setAlpha((int)Interpolation.interpolate(0, 100, opacity, 0, 255));

                c.save();
                // The destination centre is clamped only to the image, so the disc can overhang;
                // the clip keeps the preview on the image.
                c.clipRect(getImageScreenLeft(), getImageScreenTop(), getImageScreenRight(), getImageScreenBottom());
                c.drawBitmap(brushBitmap, srcRect, dstRect, previewPaint);
                c.restore();
            }
        }

        // For 200 ms after an apply, the destination glides from its position at release towards
        // animTarget; after that the state resets and the icon returns.
        if (releaseTime > 0 ) {
            int TIME_MS_TO_DISAPPEAR = 200;
            int elapsed_ms = (int)(System.currentTimeMillis() - releaseTime);
            if (elapsed_ms >= TIME_MS_TO_DISAPPEAR) {
                animating = false;
                releaseTime = 0;
            } else {
                if (animating) {
                    float progress = (System.currentTimeMillis() - releaseTime) / (float)TIME_MS_TO_DISAPPEAR;

                    float x = previousDestination[0] + (animTarget[0] - previousDestination[0]) * progress;
                    float y = previousDestination[1] + (animTarget[1] - previousDestination[1]) * progress;

                    updatePoints(sourcePoint[0], sourcePoint[1], x, y);
                } else {
                    // First frame after the release: compute where the destination should glide
                    // to.
                    animating = true;

                    currentDestination[0] = destinationPoint[0];
                    currentDestination[1] = destinationPoint[1];

                    boolean targetCalculated = false;

                    // If the last apply was nearby (closer than 1.5 radius), the glide continues
                    // the same direction: pointAlong at twice the length gives current + (current
                    // - previous), e.g. previous (100,100), current (130,100), radius 40 gives
                    // target (160,100).
                    if (previousDestination[0] >= 0 && (previousDestination[0] != currentDestination[0] || previousDestination[1] != currentDestination[1])) {
                        tmpLine.set(previousDestination[0], previousDestination[1], currentDestination[0], currentDestination[1]);
                        if(tmpLine.length() < radius *1.5) {
                            tmpLine.pointAlong(tmpLine.length() * 2, tmpVector, false);
                            animTarget[0] = tmpVector.x;
                            animTarget[1] = tmpVector.y;
                            targetCalculated = true;
                        }
                    }

                    // Otherwise the destination moves 0.6 radius right and up; radius 50 gives an
                    // offset of (+30,-30).
                    if (!targetCalculated) {
                        float d = 0.6f * radius;
                        animTarget[0] = currentDestination[0] + d;
                        animTarget[1] = currentDestination[1] - d;
                    }
                    previousDestination[0] = currentDestination[0];
                    previousDestination[1] = currentDestination[1];
                }
            }
            // Keeps the frames coming until the animation time runs out.
            invalidateEditor();
        } else if (brushVisible) {
            // The accept icon is shown only while no release animation runs.
            drawSelection(c);
        }

        // Indicator alpha: ramps from 255 down to dimmedAlpha over 300 ms after startFade, stays
        // 255 within 300 ms of an interaction, and is otherwise dimmed.
        long currentTime = System.currentTimeMillis();
        int alpha = dimmedAlpha;
        if (fadingIn) {
            long fadeElapsedTime = currentTime - fadeStartTime;

            if (fadeElapsedTime > 300) {
                fadingIn = false;
            } else {
                alpha = (int)Interpolation.interpolate(0, 300, fadeElapsedTime, 255, dimmedAlpha);
            }
        } else if (currentTime - lastInteractionTime < 300) {
            alpha = 255;
        }

        // Two passes per circle: a wider black shadow at half alpha, then the indicator colour on
        // top.
        applyShadowPaint(alpha);

        c.drawCircle(sourcePoint[0], sourcePoint[1], radius, strokePaint2);
        c.drawCircle(destinationPoint[0], destinationPoint[1], radius, strokePaint2);

        applyIndicatorPaint(alpha);

        c.drawCircle(sourcePoint[0], sourcePoint[1], radius, strokePaint2);
        c.drawCircle(destinationPoint[0], destinationPoint[1], radius, strokePaint2);

        // During the fade each frame asks for the next so the ramp animates.
        if (fadingIn) {
            invalidateEditor();
        }
    }

    private void drawSelection(Canvas c) {
        // Offset of the circle's 45-degree edge point; radius 100 gives 70, so the icon corner
        // touches the circle diagonally.
        int IMAGE_OFFSET = (int) (radius * Math.cos(Math.PI / 4));
        // The icon width is used for both width and height, so the icon is treated as square.
        int x = iconBitmap.getWidth();

        int destX = (int) destinationPoint[0];
        int destY = (int) destinationPoint[1];

        iconX = destX + IMAGE_OFFSET;
        iconY = destY + IMAGE_OFFSET;

        // Tries lower-right, upper-right, upper-left and lower-left of the destination in turn,
        // and keeps the first that fitsIconAt accepts.
        if (!fitsIconAt()) {
            iconX = destX + IMAGE_OFFSET;
            iconY = destY - IMAGE_OFFSET - x;

            if (!fitsIconAt()) {
                iconX = destX - IMAGE_OFFSET - x;
                iconY = destY - IMAGE_OFFSET - x;

                if (!fitsIconAt()) {
                    iconX = destX - IMAGE_OFFSET - x;
                    iconY = destY + IMAGE_OFFSET;

                    if (!fitsIconAt()) {
                        iconX = -1;
                        iconY = -1;
                        return;
                    }
                }
            }
        }

        // Icon alpha runs opposite to the circles: dimmed while the user interacts, rising to full
        // during the fade.
        int alpha = 255;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastInteractionTime < 300) {
            alpha = dimmedAlpha;
        }  else if (fadingIn) {
            long fadeElapsedTime = currentTime - fadeStartTime;
            if (fadeElapsedTime < 300) {
                alpha = (int)Interpolation.interpolate(0, 300, fadeElapsedTime, dimmedAlpha, 255);
            }
        }
        iconPaint.setAlpha(alpha);
        c.drawBitmap(iconBitmap, iconX, iconY, iconPaint);
    }

    private boolean fitsIconAt() {
        // Shadows the field; here it is half the icon width.
        int radius = (iconBitmap.getWidth())/2;
        int iconCenterX =  iconX + radius;
        int iconCenterY =  iconY + radius;
        // The icon must lie fully on screen above the secondary toolbar, and its centre must be
        // farther from the source centre than 1.2 times the radius plus half the icon, e.g. radius
        // 100 and icon 96 give more than 177.
        return (iconCenterX - radius >= 0 &&
         iconCenterX + radius <= getScreenWidth() &&
         iconCenterY - radius  >= 0 &&
         iconCenterY + radius <= getScreenHeight() - secondaryView.getHeight() &&
        new LineSegment((int) sourcePoint[0], (int) sourcePoint[1], iconCenterX, iconCenterY).length() > (int)((this.radius + iconBitmap.getWidth() / 2) * 1.2f));
    }

    @Override
    public void onEnter() {
        updatePoints(sourcePoint[0], sourcePoint[1], destinationPoint[0], destinationPoint[1]); // force arrow refresh
        brushDirty = true;
        previousDestination[0] = -1;
        previousDestination[1] = -1;
        scheduleFadeIn();
    }

    /**
     * Sets the source and destination points, clamping to this mode's boundaries,
     * and setting the selection (arrow) path.
     */
    private void updatePoints(float sourceX, float sourceY, float destX, float destY) {
        // The source is kept a full radius inside both the image and the screen, so its whole disc
        // can be sampled; the destination only keeps its centre inside. With image left 0, right
        // 1000 and radius 50, source x 20 becomes 50 and destination x -10 becomes 0.
        float sx = Interpolation.clamp(sourceX, getImageScreenLeft() + radius, getImageScreenRight() - radius);
        float sy = Interpolation.clamp(sourceY, getImageScreenTop() + radius, getImageScreenBottom() - radius);
        float dx = Interpolation.clamp(destX, getImageScreenLeft(), getImageScreenRight());
        float dy = Interpolation.clamp(destY, getImageScreenTop(), getImageScreenBottom());

        sx = Interpolation.clamp(sx, radius, getScreenWidth() - radius);
        sy = Interpolation.clamp(sy, radius, getScreenHeight() - radius);
        dx = Interpolation.clamp(dx, 0, getScreenWidth());
        dy = Interpolation.clamp(dy, 0, getScreenHeight());

        sourcePoint[0] = sx;
        sourcePoint[1] = sy;
        destinationPoint[0] = dx;
        destinationPoint[1] = dy;

        // Every change of point rebuilds the arrow, since its ends depend on both centres and the
        // radius.
        setSelectionPath(buildConnectorPath());
    }

    private void applyShadowPaint(int alpha) {
        strokePaint2.setColor(0xff000000);
        strokePaint2.setAlpha(alpha/2);
        strokePaint2.setStrokeWidth(shadowStrokeWidth);
    }

    private void applyIndicatorPaint(int alpha) {
        strokePaint2.setColor(getContext().getResources().getColor(R.color.photosuite_editor_indicator_color));
        strokePaint2.setAlpha(alpha);
        if (releaseTime > 0) {
            // The stroke is twice as thick while the release animation runs.
            strokePaint2.setStrokeWidth(strokeWidth * 2);
        } else {
            strokePaint2.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Creates the arrow connecting the source to the destination circles.
     */
    private Path buildConnectorPath() {
        Path p = new Path();

        LineSegment line = new LineSegment(sourcePoint[0], sourcePoint[1], destinationPoint[0], destinationPoint[1]);

        Point2D start = new Point2D(); // start of arrow on edge of source
        Point2D end = new Point2D(); // end of arrow on edge of destination
        // Closer than a diameter, the arrow starts on the source edge but ends at the destination
        // centre; otherwise both ends are trimmed by the radius, e.g. source (0,0), destination
        // (300,0) and radius 50 give an arrow from 50 to 250.
        if (line.length() < radius * 2) { // close circles
            line.pointAlong(radius, start, false); // shorten line to keep line inside destination

            // make arrow terminate at dest center
            end.set(destinationPoint[0], destinationPoint[1]);
        } else {
            line.pointAlong(radius, start, false); // shorten line on source end

            line.pointAlong(line.length() - radius, end, false); // shorten line on dest end
        }

        // update line & path
        line.set(start.x, start.y, end.x, end.y);

        p.moveTo(start.x, start.y);
        p.lineTo(end.x, end.y);

        float C_ANGLE = (float) (Math.PI / 2);
        float A_ANGLE = (float) (Math.PI / 6);

        // The two head strokes start 30 degrees either side of the shaft and end at its tip.
        float angle = line.angle() - C_ANGLE;
        float arrowSize = 16; // preferred size, in dp

        // make sure arrow head is no longer than line! (for very, close src and dest
        arrowSize = Math.min(DensityUtils.dpToPx(getContext(), arrowSize), line.length());

        p.moveTo(
                line.x2 + (float) Math.sin(angle - A_ANGLE) * arrowSize,
                line.y2 + (float) Math.cos(angle - A_ANGLE) * arrowSize);
        p.lineTo(line.x2, line.y2);
        p.moveTo(
                line.x2 + (float) Math.sin(angle + A_ANGLE) * arrowSize,
                line.y2 + (float) Math.cos(angle + A_ANGLE) * arrowSize);
        p.lineTo(line.x2, line.y2);

        return p;
    }

    @Override
    public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
        lastInteractionTime = System.currentTimeMillis();
        if (sizeTabButton.isChecked()) {
            if(fromUser) {
                radius = Interpolation.interpolate(0, 100, progress, minRadius, maxRadius);
            }
            // The trimming of the arrow depends on the radius, so the path must follow a size
            // change.
            setSelectionPath(buildConnectorPath());
            brushDirty = true;
            invalidateEditor();
        } else if (opacityTabButton.isChecked()) {
            opacity = MathUtils.round(Interpolation.interpolate(0, 100, progress, 5, 100));
            if (fromUser) {
                showSeekBarTip(seekBar, formatPercent(opacity));
            }
            invalidateEditor();
        }
    }

    @Override
    public void onTouchStart(ToolSeekBar seekBar) {
        // Grabbing the slider stops any fade and shows the brush preview at once.
        fadingIn = false;
        brushVisible = true;
        brushDirty = true; // force another build of the brush
        lastInteractionTime = System.currentTimeMillis();
        if (opacityTabButton.isChecked()) {
            showSeekBarTip(seekBar, formatPercent(opacity));
        }
        invalidateEditor();
    }

    @Override
    public void onTouchEnd(ToolSeekBar seekBar) {
        scheduleFadeIn();
        setTip(null);

        // Every slider release counts as a change, even if nothing moved.
        setHasChanges(true);
    }

    @Override
    public void onClick(View view) {
        // Switching tabs reloads the shared slider with the value of the property that is now
        // selected.
        if(view == sizeTabButton && !sizeTabButton.isChecked()) {
            sizeTabButton.setChecked(true);
            opacityTabButton.setChecked(false);
            sizeSeekBar.setProgress((int)(Interpolation.interpolate(minRadius, maxRadius, radius, 0, 100)));
        } else if (view == opacityTabButton && !opacityTabButton.isChecked()) {
            sizeTabButton.setChecked(false);
            opacityTabButton.setChecked(true);
            sizeSeekBar.setProgress((int)(Interpolation.interpolate(5, 100, opacity, 0, 100)));
        }

        lastInteractionTime = System.currentTimeMillis();
        scheduleFadeIn();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handle = true;
        fadingIn = false;

        int action = event.getActionMasked();

        lastInteractionTime = System.currentTimeMillis();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchPoint[0] = event.getX();
                touchPoint[1] = event.getY();
                // A press on the icon never drags a circle; only its matching release applies the
                // brush.
                if (isTouchOnIcon()) {
                    touchingIcon = true;
                    dragTarget = DragTarget.NONE;
                } else {
                    // touchDown
                    chooseDragTarget();
                    touchingIcon = false;
                }
                brushVisible = true;
                // Any press marks the session changed and forces a brush rebuild.
                setHasChanges(true);
                brushDirty = true;

                invalidateEditor();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchPoint[0] = event.getX();
                touchPoint[1] = event.getY();

                // Only applied when the action is ACTION_UP
                if(action == MotionEvent.ACTION_UP && touchingIcon && isTouchOnIcon()) {
                    applyBrush();
                    applied = true;
                    releaseTime = System.currentTimeMillis();
                } else if ( dragTarget != DragTarget.NONE) {
                    // do nothing
                } else {
                    // A gesture that began away from both circles and the icon, a pan included,
                    // ends by calling the host's resetImage.
                    getHost().resetImage();
                }

                scheduleFadeIn();
                touchingIcon = false;

                invalidateEditor();
                break;
            case MotionEvent.ACTION_MOVE:
                // drag the source or destination, or else pan/zoom
                float deltaX = event.getX() - touchPoint[0];
                float deltaY = event.getY() - touchPoint[1];

                if(dragTarget == DragTarget.NONE) {
                    // Keeps the current scale and moves the image centre by the finger delta, then
                    // re-clamps the points to the moved image.
                    getHost().zoomAt(deltaX + getImageScreenCenterX(), deltaY + getImageScreenCenterY(), getImageScale());
                    updatePoints(sourcePoint[0], sourcePoint[1], destinationPoint[0], destinationPoint[1]); // force arrow refresh
                } else if (dragTarget == DragTarget.SOURCE) {
                    updatePoints(deltaX + sourcePoint[0], deltaY + sourcePoint[1], destinationPoint[0], destinationPoint[1]);
                } else {
                    updatePoints(sourcePoint[0], sourcePoint[1], deltaX + destinationPoint[0], deltaY + destinationPoint[1]);
                }

                // Saved so the next move measures from here.
                touchPoint[0] = event.getX();
                touchPoint[1] = event.getY();

                brushDirty = true;
                invalidateEditor();
                break;
            default:
                // Other actions are reported as unhandled.
                handle = false;
        }

        return handle;
    }

    private boolean isTouchOnIcon() {
        boolean touchingIcon = false;
        // A negative iconX means drawSelection found no place for the icon.
        if (iconX >= 0) {
            float x = touchPoint[0];
            float y = touchPoint[1];

            // Half-open bounds: the right and bottom edges are outside.
            touchingIcon = x >= iconX && y >= iconY &&
                    x < iconX + iconBitmap.getWidth() && y < iconY + iconBitmap.getHeight();
        }
        return touchingIcon;
    }

    /**
     * Sets the drag target, depending on the proximity of circles.
     */
    private void chooseDragTarget() {
        float x = touchPoint[0];
        float y = touchPoint[1];

        float ds = Geometry.distance(x, y, sourcePoint[0], sourcePoint[1]);
        float dd = Geometry.distance(x, y, destinationPoint[0], destinationPoint[1]);

        // With radius 50 and a 144 px slop, a touch within 194 px of a centre grabs a circle.
        float maxDist = radius + touchSlop;

        if (ds > maxDist && dd > maxDist) {
            dragTarget = DragTarget.NONE;
        } else {
            // When both are in reach the nearer centre wins; an exact tie goes to the destination.
            if (ds < dd) {
                dragTarget = DragTarget.SOURCE;
            } else {
                dragTarget = DragTarget.DESTINATION;
            }
        }
    }

    @Override
    public void onImageChanged() {
        // If the icon was never tapped, the current brush position is stamped once before the
        // working copy is committed.
        if (!applied) {
            applyBrush();
        }
        Canvas resultCanvas = new Canvas(getImageBitmap());
        // Draws the working copy over the image bitmap with default blending.
        resultCanvas.drawBitmap(workBitmap, 0, 0, null);
    }

    private void applyBrush() {
        // Does nothing if no preview was ever built, e.g. when the brush window did not fit the
        // bitmap.
        if (brushBitmap != null) {
            srcRect.set(0, 0, brushBitmap.getWidth(), brushBitmap.getHeight());
            scratchPoint[0] = destinationPoint[0];
            scratchPoint[1] = destinationPoint[1];
            getHost().getScreenToBitmapMapping().mapPoints(scratchPoint);

            // Screen radius is turned into bitmap pixels; radius 100 at scale 0.5 gives 200.
            float brushRadius = radius / getImageScale();

            dstRect.set(scratchPoint[0] - brushRadius, scratchPoint[1] - brushRadius, scratchPoint[0] + brushRadius, scratchPoint[1] + brushRadius);

            previewPaint.setAlpha((int)Interpolation.interpolate(0, 100, opacity, 0, 255));

            workCanvas.drawBitmap(brushBitmap, srcRect, dstRect, previewPaint);

            // Each apply records a full snapshot of the working copy for undo.
            saveUndoBitmap(workBitmap);
            setHasChanges(true);

        }
    }


    /**
     * Updates the brush bitmap: temp bitmap used to render effect only within the circle
     */
    private void updateBrushPreview() {
        if (brushDirty) {
            // Cleared before the early return below, so a window that did not fit is not retried
            // until something marks the brush dirty again.
            brushDirty = false;
            scratchPoint[0] = sourcePoint[0];
            scratchPoint[1] = sourcePoint[1];
            getHost().getScreenToBitmapMapping().mapPoints(scratchPoint);

            // The source centre and radius are moved into bitmap pixels, so the brush samples at
            // full image resolution.
            int brushRadius = (int) (radius / getImageScale());
            int brushBitmapSize = brushRadius * 2;

            int s;
            s = (int) Math.max(0, scratchPoint[0] - brushRadius);
            // The sampling window is pushed back inside the bitmap; width 1000 and window 200 turn
            // a start of 850 into 800, so near edges the brush samples off-centre.
            if (s + brushBitmapSize > workBitmap.getWidth()) {
                s = workBitmap.getWidth() - brushBitmapSize;
            }
            int sourceX = s;

            s = (int) Math.max(0, scratchPoint[1] - brushRadius);
            if (s + brushBitmapSize > workBitmap.getHeight()) {
                s = workBitmap.getHeight() - brushBitmapSize;
            }
            int sourceY = s;

            // A negative start means the bitmap is smaller than the window, and a zero size means
            // the radius rounded to zero; either way the old brush is kept.
            if (sourceX < 0 || sourceY < 0 || brushBitmapSize <= 0 || brushBitmapSize <= 0) return;

            brushBitmap = Bitmap.createBitmap(brushBitmapSize, brushBitmapSize, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(brushBitmap);

            // Opaque out to 80% of the radius, then fading to transparent at the rim, which
            // becomes the soft edge of the stamp.
            int colors[] = {Color.BLACK, Color.BLACK, Color.TRANSPARENT};
            float positions[] = {0, 0.8f, 1.0f};
            RadialGradient gradient = new RadialGradient(brushBitmapSize / 2, brushBitmapSize / 2, Math.min(brushBitmapSize / 2, brushBitmapSize / 2), colors, positions, TileMode.CLAMP);
            gradientPaint.setShader(gradient);
            c.drawRect(0, 0, brushBitmapSize, brushBitmapSize, gradientPaint);

            srcRect.set(sourceX, sourceY, sourceX + brushBitmapSize, sourceY + brushBitmapSize);
            dstRect.set(0, 0, brushBitmapSize, brushBitmapSize);
            // Samples the working copy, so pixels stamped earlier can be cloned again.
            c.drawBitmap(workBitmap, srcRect, dstRect, maskPaint);
        }
    }

    private void scheduleFadeIn() {
        lastInteractionTime = System.currentTimeMillis();
        // Each call posts its own check; an interaction in the next 300 ms moves
        // lastInteractionTime, so this check does nothing and a later scheduled check takes over.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (System.currentTimeMillis() - lastInteractionTime >= 280) {
                    startFade();
                }
            }
        }, 300);
    }

    private void startFade() {
        // The fade is driven by frame redraws that read fadeStartTime, not by further handler
        // posts.
        fadingIn = true;
        fadeStartTime = System.currentTimeMillis();
        invalidateEditor();
    }
}
