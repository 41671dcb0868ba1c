package com.ixneren.common.android;

import android.graphics.Bitmap;

/**
 * Flood fill on a mutable bitmap: from a start pixel, every pixel joined to it (left, right, up,
 * down) whose colour is near the target colour gets the replacement colour. Near means each
 * channel (alpha, red, green, blue) differs by at most the tolerance.
 */
public class FloodFill {
	private final Bitmap bitmap;
	private final int targetColor;
	private final int replacementColor;
	private int tolerance;

	public FloodFill(Bitmap bitmap, int targetColor, int replacementColor) {
		this.bitmap = bitmap;
		this.targetColor = targetColor;
		this.replacementColor = replacementColor;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	public void fill(int x, int y) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (x < 0 || y < 0 || x >= w || y >= h) {
			return;
		}
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		boolean[] done = new boolean[w * h];
		int[] stack = new int[w * h];
		int top = 0;
		stack[top++] = y * w + x;
		done[y * w + x] = true;
		while (top > 0) {
			int i = stack[--top];
			if (!matches(pixels[i])) {
				continue;
			}
			pixels[i] = replacementColor;
			int px = i % w;
			int[] neighbours = { px > 0 ? i - 1 : -1, px < w - 1 ? i + 1 : -1, i - w, i + w };
			for (int n : neighbours) {
				if (n >= 0 && n < pixels.length && !done[n]) {
					done[n] = true;
					stack[top++] = n;
				}
			}
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	private boolean matches(int color) {
		for (int shift = 0; shift < 32; shift += 8) {
			if (Math.abs(((color >>> shift) & 0xff) - ((targetColor >>> shift) & 0xff)) > tolerance) {
				return false;
			}
		}
		return true;
	}
}
