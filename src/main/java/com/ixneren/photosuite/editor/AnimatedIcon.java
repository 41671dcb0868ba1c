/*
 * Draws a logo that stays still, spins up, grows, then slows and stops. The time since startTime
 * picks a speed, in tenths of rpm, and a scale. The speed picks one of four pre-decoded bitmaps.
 * Each frame adds rotation from the speed and the time since the last frame, then calls invalidate
 * for the next frame. After 11.5 s, once the rotation wraps a full turn, startTime is cleared and
 * the bitmap is drawn static.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.common.math.Interpolation;
import com.ixneren.common.math.MathUtils;
import com.temo.R;

public class AnimatedIcon extends View {

    /**
     * onDraw uses bitmapLogo40 above speed 200, bitmapLogo20 above 100, bitmapLogo10 above 50 and
     * bitmapLogo0 otherwise.
     */
    private Bitmap bitmapLogo0, bitmapLogo10, bitmapLogo20, bitmapLogo40;
    private long startTime;
    private long lastDrawTime;
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float rotation = 0;

    public AnimatedIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startTime = 0L;
        lastDrawTime = 0L;
        loadBitmaps(context);
    }

    public AnimatedIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        startTime = 0L;
        lastDrawTime = 0L;
        loadBitmaps(context);
    }

    private void loadBitmaps(Context context) {
        // Starting the clock here lets the animation run from construction; onAttachedToWindow
        // restarts it with zero rotation.
        startTime = System.currentTimeMillis();
        bitmapLogo0 = BitmapFactory.decodeResource(getResources(), R.drawable.animated_logo_0);
        bitmapLogo10 = BitmapFactory.decodeResource(getResources(), R.drawable.animated_logo_10);
        bitmapLogo20 = BitmapFactory.decodeResource(getResources(), R.drawable.animated_logo_20);
        bitmapLogo40 = BitmapFactory.decodeResource(getResources(), R.drawable.animated_logo_40);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTime = System.currentTimeMillis();
        rotation = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Bitmap bitmap = bitmapLogo0;
        float scale = 1f;

        if (startTime>0) {
            long currentTime = System.currentTimeMillis();

            //elapsed time since the animation started
            int p = (int) (System.currentTimeMillis() - startTime);
            // The first frame has lastDrawTime 0 and therefore makes no rotation step.
            int drawTimeDelta = lastDrawTime == 0? 0 : (int)(System.currentTimeMillis() - lastDrawTime);
            lastDrawTime = currentTime;
            float rpmx10;
            // Phases: under 1 s, still at scale 0.4; 1 to 4 s, speed rises 0 to 400 at 0.4; 4 to 8
            // s, full speed while scale grows 0.4 to 1; 8 to 11.5 s, speed falls 400 to 10 at full
            // size; after that, 10.
            if (p<1000) {
                scale = .4f;
                rpmx10 = 0f;
            } else if (p<4000) {
                rpmx10 = Interpolation.interpolate(1000f, 4000f, p, 0f, 400f);
                scale = .4f;
            } else if (p<8000) {
                scale = Interpolation.interpolate(4000f, 8000f, p, .4f, 1f);
                rpmx10 = 400f;
            } else if (p<11500) {
                rpmx10 = Interpolation.interpolate(8000f, 11500f, p, 400f, 10f);
            } else {
                rpmx10 = 10f;
            }

            // Converts tenths of rpm and milliseconds to degrees; e.g. a 16 ms frame at 400 gives
            // 16*400*360/60000 = 96 degrees, and at 10 it gives 0.96 degrees.
            float degreesDelta = drawTimeDelta * rpmx10 * 360f/ 60000f;

            if (rpmx10 > 200f) {
                bitmap = bitmapLogo40;
            } else if (rpmx10 > 100f) {
                bitmap = bitmapLogo20;
            } else if (rpmx10 > 50f) {
                bitmap = bitmapLogo10;
            }

            rotation += degreesDelta;
            // In the final phase, passing a full turn snaps rotation to exactly 0, so the stop
            // test below can hold.
            if (p>=11500 && rotation > 360) {
                rotation = 0;
            }

            rotation = rotation % 360f;

            if (p>=11500 && rotation == 0) {
                startTime = 0;
            } else {
                invalidate();
            }
        }

        matrix.reset();
        // Centring the bitmap on the origin first makes rotation and scaling act around its
        // middle; the last translate moves it to the view centre.
        matrix.postTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
        matrix.postRotate(rotation);

        // Fits the bitmap inside the view keeping aspect ratio, then applies the phase scale; e.g.
        // 200x100 in 400x400 gives min(2, 4) = 2, times 0.4 = 0.8.
        float s = MathUtils.min(getWidth()/(float)bitmap.getWidth(), getHeight()/(float)bitmap.getHeight()) * scale;
        matrix.postScale(s, s);

        matrix.postTranslate(getWidth()/2, getHeight()/2);
        canvas.drawBitmap(bitmap, matrix, paint);
    }


}
