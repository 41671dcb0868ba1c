/*
 * Shows a ColorPickerView in an untitled dialog, on a light grey padded container that wraps the
 * grid's size. The colors, the extra-item flag and the listener given to the constructor are
 * passed unchanged to the view in onCreate. All selection and cancel events come from that view,
 * not from the dialog.
 */
package com.ixneren.photosuite.editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;

import com.ixneren.common.android.DensityUtils;

public class ColorPickerDialog extends Dialog {
    private int colors[];
    private boolean hasExtraItem = false;
    private ColorSelectListener listener;
    public interface ColorSelectListener {
        /** Notifies the listener of the index of the selected color. */
        public void onColorSelected(int color);
        public void onCancel();
    }
    public ColorPickerDialog(Context context, int[] colors, boolean hasExtraItem, ColorSelectListener listener) {
        super(context);
        this.colors = colors;
        this.hasExtraItem = hasExtraItem;
        this.listener = listener;
    }
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = getContext();
        LinearLayout dialogContentView = new LinearLayout(c);
        dialogContentView.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogContentView.setBackgroundColor(0xFFeeeeee);
        int paddingPx = (int) DensityUtils.dpToPx(c, 12);
        dialogContentView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        dialogContentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ColorPickerView cpv = new ColorPickerView(c, colors, hasExtraItem, listener);

        dialogContentView.addView(cpv);
        setContentView(dialogContentView);
    }
}
