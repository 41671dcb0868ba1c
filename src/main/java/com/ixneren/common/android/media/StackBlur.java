package com.ixneren.common.android.media;

import android.graphics.Bitmap;

/**
 * Software blur of a bitmap in place. Each pass weighs the neighbours within the radius by
 * r + 1 - distance (a stack of box sums), first along the rows, then along the columns. Edge
 * pixels repeat beyond the border.
 */
public class StackBlur {

	private final Bitmap bitmap;

	public StackBlur(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Blurs the bitmap's current pixels; a radius below 1 leaves them as they are.
	 */
	public void blur(int radius) {
		if (radius < 1) {
			return;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] line = new int[Math.max(w, h)];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			blurLine(pixels, line, y * w, 1, w, radius);
		}
		for (int x = 0; x < w; x++) {
			blurLine(pixels, line, x, w, h, radius);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	private static void blurLine(int[] pixels, int[] line, int start, int step, int length, int r) {
		for (int i = 0; i < length; i++) {
			line[i] = pixels[start + i * step];
		}
		int div = (r + 1) * (r + 1);
		for (int shift = 0; shift < 32; shift += 8) {
			// sum: the weighted sum at x; out: pixels x-r..x; in: pixels x+1..x+r+1
			long sum = 0, out = 0, in = 0;
			for (int i = -r; i <= r + 1; i++) {
				int v = channel(line, i, length, shift);
				if (i <= r) {
					sum += v * (r + 1 - Math.abs(i));
				}
				if (i <= 0) {
					out += v;
				} else {
					in += v;
				}
			}
			for (int x = 0; x < length; x++) {
				int index = start + x * step;
				pixels[index] = (pixels[index] & ~(0xff << shift)) | ((int) (sum / div) << shift);
				sum += in - out;
				int next = channel(line, x + 1, length, shift);
				out += next - channel(line, x - r, length, shift);
				in += channel(line, x + r + 2, length, shift) - next;
			}
		}
	}

	private static int channel(int[] line, int i, int length, int shift) {
		return (line[Math.max(0, Math.min(length - 1, i))] >>> shift) & 0xff;
	}
}
