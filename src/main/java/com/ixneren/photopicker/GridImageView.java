package com.ixneren.photopicker;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A grid cell image drawn turned by the photo's orientation, so a rotated photo shows upright.
 */
public class GridImageView extends ImageView {
    private int rotateAngle;

    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(rotateAngle, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
