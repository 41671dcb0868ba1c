// A stand-in for Google Play services' com.google.android.gms.plus.PlusOneButton, which can't be had here: a plain
// view. With no +1 service behind it, it never reports a +1 click.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

public class PlusOneButton extends View {

	public interface OnPlusOneClickListener {

		void onPlusOneClick(Intent intent);
	}

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPlusOneClickListener(OnPlusOneClickListener listener) {
	}

	public void initialize(String url, int activityRequestCode) {
	}
}
