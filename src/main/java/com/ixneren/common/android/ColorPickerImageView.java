package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round swatch of the current colour in a grey ring; the tools use it as the button that opens a
 * colour picker.
 */
public class ColorPickerImageView extends View {
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(0xFF888888);
		ringPaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
	}

	public void setColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) * 0.35f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, fillPaint);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, ringPaint);
	}
}
