/*
 * Draws colors as circles in a grid of at most four columns and turns touches into a selection.
 * The constructor computes the grid once and fixes the view's layout size from it. onDraw and
 * indexAt both use the same cellSize, columns, rows and radius, so the drawn circles and the hit
 * areas line up. An optional extra item is drawn as a bitmap in the cell after the last color; it
 * has index colors.length and reports a cancel instead of a color.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.photosuite.res.R;

public class ColorPickerView extends View {
    private int cellSize;

    private int[] colors;
    private boolean hasExtraItem;

    private int viewWidth;
    private int viewHeight;
    private int columns;
    private int rows;
    private float radius;

    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();

    /**
     * A value of -1 means no circle is under the finger; colors.length means the extra item.
     */
    private int selectedIndex = -1;

    private ColorPickerDialog.ColorSelectListener listener;
    private final Paint fillPaint, strokePaint, borderPaint;
    private Bitmap bitmap;

    public ColorPickerView(Context context, int[] colors,
                           boolean hasExtraItem, ColorPickerDialog.ColorSelectListener listener) {
        super(context);

        this.colors = colors;
        this.hasExtraItem = hasExtraItem;
        this.listener = listener;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFF888888);
        float strokeSize = DensityUtils.dpToPx(context, 2);
        strokePaint.setStrokeWidth(strokeSize);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFFcccccc);
        borderPaint.setStrokeWidth(strokeSize);

        computeLayout();
        setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewHeight));

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.textpicker_color_picker);
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Example: 6 colors plus the extra item give 7 cells, so 4 columns and ceil(7/4)=2 rows. The
     * radius halves with integer division first, so a 129 px cell gives 64*0.8=51.2.
     */
    private void computeLayout() {
        float totalHeight = colors.length;
        if (hasExtraItem) {
            totalHeight++;
        }
        cellSize = (int) DensityUtils.dpToPx(getContext(), 64);
        columns = (int) Math.min(totalHeight, (float) 4);
        rows = (int) Math.ceil(totalHeight / (float) 4);

        viewWidth = columns * cellSize;
        viewHeight = rows * cellSize;
        radius = cellSize / 2 * (float) 0.8;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int index = 0;

        final int rows = this.rows;
        final int columns = this.columns;
        final int cellSize = this.cellSize;

        for (int r = 0; r < rows; r++) {
            if (index >= colors.length) {
                break;
            }
            for (int c = 0; c < columns; c++) {
                if (index >= colors.length) {
                    break;
                }
                final float cx = cellSize * c + cellSize * 0.5f;
                final float cy = cellSize * r + cellSize * 0.5f;
                fillPaint.setColor(colors[index]);
                // The selected circle grows by 10 px and uses the lighter border instead of the
                // grey stroke.
                if (selectedIndex == index) {
                    canvas.drawCircle(cx, cy, radius + 10, fillPaint);
                    canvas.drawCircle(cx, cy, radius + 10, borderPaint);
                } else {
                    canvas.drawCircle(cx, cy, radius, fillPaint);
                    canvas.drawCircle(cx, cy, radius, strokePaint);
                }
                index++;
            }
        }

        if (hasExtraItem) {
            // This puts the extra cell at index colors.length in row-major order. With 6 colors
            // and 4 columns it is column 2 of the last row, which matches what indexAt returns for
            // that cell.
            int c = colors.length % columns;
            int r = rows - 1;
            int left = c * cellSize;
            int top = r * cellSize;
            dstRect.set(left, top, left + cellSize, top + cellSize);
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean consumed = false;
        // Down and move only track which circle is under the finger and redraw when that changes.
        // The choice is committed on up, using whatever was selected last, so sliding off every
        // circle before lifting selects nothing.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = indexAt(x, y);
                if (selectedIndex != index) {
                    selectedIndex = index;
                    invalidate();
                }
                consumed = true;
                break;
            case MotionEvent.ACTION_UP:
                // selectedIndex is not reset here, so the highlight stays until the next touch.
                if (selectedIndex == colors.length) {
                    listener.onCancel();
                } else if (selectedIndex != -1) {
                    listener.onColorSelected(selectedIndex);
                }
                consumed = true;
                break;
        }
        return consumed?consumed:super.onTouchEvent(event);
    }

    /**
     * Only touches strictly inside a cell's circle count; the cell corners do not. Negative
     * coordinates floor to column or row -1 and fail the bounds or index checks. Rows below the
     * grid give an index past colors.length and are rejected.
     */
    private int indexAt(float x, float y) {
        int col = (int) Math.floor(x / (float) cellSize);
        int row = (int) Math.floor(y / (float) cellSize);
        float dx = x - (cellSize * col + cellSize * 0.5f);
        float dy = y - (cellSize * row + cellSize * 0.5f);
        if (col >= 0 && col < columns && dx * dx + dy * dy < radius * radius) {
            int index = col + row * columns;
            if ((index < colors.length && index >= 0) || (hasExtraItem && index == colors.length)) {
                return index;
            }
        }
        return -1;
    }
}
