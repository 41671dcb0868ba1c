/*
 * Lays out a frame image around a photo as a nine-piece grid. computeFrameMatrices reads the
 * frame's window and crop fractions, widens the crop on one axis so the window matches the
 * destination's aspect ratio, and returns four x/y break points in the frame bitmap and four on
 * screen. drawFrame takes those two point sets and draws each of the nine cells from frame to
 * screen, so corners keep their size and the middle stretches.
 */
package com.ixneren.photosuite.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ixneren.common.android.media.model.Frame;

public class FrameMatrixCalculator {
	/**
	 * Computes four matching corner points in the source photo and in the destination bitmap.
	 *
	 * @return an array holding the source points followed by the destination points,
	 *         each as four {x, y} pairs
	 */
	public static int[][][] computeFrameMatrices(Frame frame, Bitmap srcPhotoBitmap, float offsetX, float offsetY, Bitmap dstBitmap, float zoom) {
		// Positioning values 0 to 3 are the window's left, top, right and bottom as fractions of
		// the frame.
		RectF windowBounds = new RectF(
				frame.getPositioningInfo(0),
				frame.getPositioningInfo(1),
				frame.getPositioningInfo(2),
				frame.getPositioningInfo(3));

		// Crop fractions are stored in the order left, right, top, bottom, hence indices 4, 6, 5,
		// 7.
		RectF cropBounds = new RectF(
				frame.getPositioningInfo(4),
				frame.getPositioningInfo(6),
				frame.getPositioningInfo(5),
				frame.getPositioningInfo(7));

		float windowAspectRatio = windowBounds.width()/windowBounds.height();
		float photoAspectRatio = (float)dstBitmap.getWidth()/dstBitmap.getHeight();
		
		float cropBoundsScaleX = 1;
		float cropBoundsScaleY = 1;

		// Stretches only the axis that is too short. Example: window 0.6 wide by 0.8 tall gives
		// aspect 0.75; a square destination gives 1, so X is scaled: with crop 0.25 to 0.75 (width
		// 0.5), the scale is (1.333 - 1 + 0.5)/0.5 ≈ 1.667.
		if (windowAspectRatio > photoAspectRatio) {
			cropBoundsScaleY = ((windowAspectRatio/photoAspectRatio) - 1 + cropBounds.height()) / cropBounds.height();
		} else {
			cropBoundsScaleX = ((photoAspectRatio/windowAspectRatio) - 1 + cropBounds.width()) / cropBounds.width();
		}

		// Continuing the example: 1.667*0.5 + 0.5 ≈ 1.333, so photoBounds run from 0.25/1.333 ≈
		// 0.1875 to 1.083/1.333 ≈ 0.8125.
		float cropBoundsWidth = cropBoundsScaleX*cropBounds.width() + (cropBounds.left + 1 - cropBounds.right);
		RectF photoBounds = new RectF();
		photoBounds.left = cropBounds.left / cropBoundsWidth;
		photoBounds.right = (cropBoundsWidth - (1-cropBounds.right))/cropBoundsWidth;
		
		float cropBoundsHeight = cropBoundsScaleY*cropBounds.height() + (cropBounds.top + 1 - cropBounds.bottom);
		photoBounds.top = cropBounds.top / cropBoundsHeight;
		photoBounds.bottom = (cropBoundsHeight - (1-cropBounds.bottom))/cropBoundsHeight;
		
		RectF scaledWindowBounds = new RectF();
		// Scales each margin outside the crop by the same factor as the crop edge it lies beside.
		scaledWindowBounds.left = windowBounds.left/cropBounds.left*photoBounds.left;
		scaledWindowBounds.right = 1 - (1 - windowBounds.right)/(1-cropBounds.right)*(1-photoBounds.right);
		scaledWindowBounds.top = windowBounds.top/cropBounds.top*photoBounds.top;
		scaledWindowBounds.bottom = 1 - (1 - windowBounds.bottom)/(1-cropBounds.bottom)*(1-photoBounds.bottom);
		
		int dwdt = srcPhotoBitmap.getWidth();
		int dhdt = srcPhotoBitmap.getHeight();

		int[][] srcPoints = new int[4][2];
		int[][] dstPoints = new int[4][2];
		
		// The x values 0, crop left, crop right and full width split the frame bitmap into three
		// columns, and the y values into three rows.
		srcPoints[0][0] = 0;
		srcPoints[0][1] = 0;

		srcPoints[1][0] = (int)(cropBounds.left * dwdt);
		srcPoints[1][1] = (int)(cropBounds.top * dhdt);

		srcPoints[2][0] = (int)(cropBounds.right * dwdt);
		srcPoints[2][1] = (int)(cropBounds.bottom * dhdt);

		srcPoints[3][0] = srcPhotoBitmap.getWidth();
		srcPoints[3][1] = srcPhotoBitmap.getHeight();

		// The full frame's on-screen size, chosen so that the scaled window spans zoom times the
		// destination size.
		float scaleX = dstBitmap.getWidth() * zoom / scaledWindowBounds.width();
		float scaleY = dstBitmap.getHeight() *zoom / scaledWindowBounds.height();
		

		float ratioX = 0;
		float ratioY = 0;
		
		// An offsetX of -1 keeps the frame's top-left at (0,0); otherwise the photo area's centre
		// is placed at (offsetX, offsetY).
		if (offsetX != -1) {
			ratioX = offsetX - photoBounds.centerX() * scaleX;
			ratioY = offsetY - photoBounds.centerY() * scaleY;
		}

		dstPoints[0][0] = (int)ratioX;
		dstPoints[0][1] = (int)ratioY;

		dstPoints[1][0] = (int)(ratioX + photoBounds.left*scaleX);
		dstPoints[1][1] = (int)(ratioY + photoBounds.top*scaleY);

		dstPoints[2][0] = (int)(ratioX + photoBounds.right*scaleX);
		dstPoints[2][1] = (int)(ratioY + photoBounds.bottom*scaleY);

		dstPoints[3][0] = (int)(ratioX + scaleX);
		dstPoints[3][1] = (int)(ratioY + scaleY);
		
		return  new int[][][]{srcPoints, dstPoints   };
	}

	/**
	 * Draws the frame as a 3x3 grid of pieces, each mapped from its source to its screen rectangle.
	 */
	public static void drawFrame(Canvas canvas, Bitmap frameBitmap, int[][] srcPoints, int[][] dstPoints, Paint paint) {
		Rect srcRect = new Rect();
		Rect dstRect = new Rect();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Row i uses y breaks i and i+1 and column j uses x breaks j and j+1, so i = j = 1
				// is the stretched centre and the four corners keep their source size.
				srcRect.set(srcPoints[j][0], srcPoints[i][1], srcPoints[j + 1][0], srcPoints[i + 1][1]);
				dstRect.set(dstPoints[j][0], dstPoints[i][1], dstPoints[j + 1][0], dstPoints[i + 1][1]);
				canvas.drawBitmap(frameBitmap, srcRect, dstRect, paint);
			}
		}
	}
}
