/*
 * Shows a colour field above a preview strip and an OK button. The field bitmap is painted from
 * colorAt when the view is sized. Each touch maps the finger through the same function, updates
 * the preview and calls the listener. The starting colour only fills the preview.
 */
package com.ixneren.common.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A free colour picker: a field of all hues (left to right), from white at the top through the
 * full colours to black at the bottom. Each touch on it reports the colour under the finger; OK
 * closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface ColorPickListener {
		void onColorPicked(int color);
	}

	private final int color;
	private final ColorPickListener listener;

	public ColorPickerDialog(Context context, int color, ColorPickListener listener) {
		super(context);
		this.color = color;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, which comes last
		// here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getContext();
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		// Made before the field, which keeps a reference to it to show each picked colour.
		final ColorPickerImageView preview = new ColorPickerImageView(context, null);
		preview.setColor(color);
		content.addView(new ColorField(context, preview), new LinearLayout.LayoutParams(
				(int) DensityUtils.dpToPx(context, 280), (int) DensityUtils.dpToPx(context, 200)));
		content.addView(preview, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) DensityUtils.dpToPx(context, 48)));
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		content.addView(ok);
		setContentView(content);
	}

	/**
	 * The colour at (x, y) of a w by h field.
	 */
	private static int colorAt(float x, float y, int w, int h) {
		// Clamping keeps touches dragged past the edges inside the field; the right edge, at hue
		// 360, is the same red as the left.
		float hue = 360f * Math.max(0, Math.min(x / w, 1));
		float t = Math.max(0, Math.min(y / h, 1));
		// The top half raises saturation from 0 (white) to 1, and the bottom half lowers
		// brightness to 0 (black); y = h/4 gives saturation 0.5, a pale tint.
		return t < 0.5f
				? Color.HSVToColor(new float[] {hue, 2 * t, 1})
				: Color.HSVToColor(new float[] {hue, 1, 2 * (1 - t)});
	}

	private class ColorField extends View {
		private final ColorPickerImageView preview;
		private Bitmap field;

		ColorField(Context context, ColorPickerImageView preview) {
			super(context);
			this.preview = preview;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			field = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					field.setPixel(x, y, colorAt(x, y, w, h));
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (field != null) {
				canvas.drawBitmap(field, 0, 0, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Down, move and up events all report, so one drag sends many colours; returning true
			// keeps the rest of the gesture coming here.
			int picked = colorAt(event.getX(), event.getY(), getWidth(), getHeight());
			preview.setColor(picked);
			listener.onColorPicked(picked);
			return true;
		}
	}
}
