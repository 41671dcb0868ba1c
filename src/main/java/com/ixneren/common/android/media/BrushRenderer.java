package com.ixneren.common.android.media;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.ixneren.common.android.media.model.DrawingBrush;

/**
 * Stamps brushes on an image of a given width: a brush's radius is a fraction of that width.
 */
public class BrushRenderer {
	private final int imageWidth;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final PorterDuffXfermode eraseMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
	private Bitmap shaderBitmap;
	private BitmapShader shader;
	private final Matrix shaderOffset = new Matrix();

	public BrushRenderer(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	/**
	 * The brush's stamp as an alpha mask, twice the radius in pixels square: the shape, faded over
	 * its softness, at the alpha of the brush colour.
	 */
	public Bitmap renderBrush(DrawingBrush brush) {
		int radius = Math.max(1, Math.round(brush.getRadius() * imageWidth));
		Bitmap stamp = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(stamp);
		Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int color = brush.getColor();
		shapePaint.setColor(color);
		if (brush.getType() == 1) {
			// A flat ellipse across the diagonal, as a calligraphy pen.
			canvas.rotate(-45, radius, radius);
			canvas.drawOval(new RectF(0, radius * 0.75f, radius * 2, radius * 1.25f), shapePaint);
		} else {
			if (brush.getSoftness() > 0) {
				shapePaint.setShader(new RadialGradient(radius, radius, radius,
						new int[] {color, color, color & 0x00FFFFFF},
						new float[] {0, 1 - brush.getSoftness(), 1}, Shader.TileMode.CLAMP));
				// The gradient carries the colour's alpha; the paint's would apply twice.
				shapePaint.setAlpha(255);
			}
			canvas.drawCircle(radius, radius, radius, shapePaint);
		}
		Bitmap mask = stamp.extractAlpha();
		stamp.recycle();
		return mask;
	}

	/**
	 * Stamps the mask centred on (x, y) of the canvas: in the brush colour, or for the eraser type
	 * clearing what is there, or for type 3 painting the pixels of bitmap (the same size as the
	 * canvas) under it.
	 */
	public void drawBrush(Bitmap bitmap, Canvas canvas, float x, float y, DrawingBrush brush, Bitmap mask) {
		paint.setColor(brush.getColor() | Color.BLACK);
		paint.setXfermode(brush.getType() == 2 ? eraseMode : null);
		if (brush.getType() == 3) {
			if (shaderBitmap != bitmap) {
				shaderBitmap = bitmap;
				shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			}
			// The shader moves with the stamp; shifted back, it samples bitmap under the stamp.
			shaderOffset.setTranslate(mask.getWidth() / 2f - x, mask.getHeight() / 2f - y);
			shader.setLocalMatrix(shaderOffset);
			paint.setShader(shader);
		} else {
			paint.setShader(null);
		}
		canvas.drawBitmap(mask, x - mask.getWidth() / 2f, y - mask.getHeight() / 2f, paint);
	}
}
