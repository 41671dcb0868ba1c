/*
 * Supplies tab callbacks and their labels by position, for getCount() positions.
 */
package com.ixneren.photosuite.editor.gallery;

import android.content.Context;

import com.ixneren.photosuite.editor.TabCallbacks;

public interface ItemSource {
	int getCount();

	TabCallbacks getItem(int position);

	String getLabel(Context context, int position);
}
