package com.ixneren.photosuite.drawer;

import com.ixneren.common.android.collagemaker.LayoutRegistry;
import com.ixneren.common.android.collagemaker.model.Hole;
import com.ixneren.common.android.collagemaker.model.Layout;

import java.util.Arrays;

/**
 * Registers the layouts of the promo collages: "rect_3_uub" (two top quarters and the bottom half)
 * and "rect_4_unevenv" (the left column split at 0.6, the right one at 0.4).
 */
class DrawerLayouts extends LayoutRegistry {
	static {
		addLayout(new Layout("rect_3_uub", Arrays.asList(
				new Hole(0.25f, 0.25f, 0.25f, 0.25f),
				new Hole(0.75f, 0.25f, 0.25f, 0.25f),
				new Hole(0.5f, 0.75f, 0.5f, 0.25f))));
		addLayout(new Layout("rect_4_unevenv", Arrays.asList(
				new Hole(0.25f, 0.3f, 0.25f, 0.3f),
				new Hole(0.75f, 0.2f, 0.25f, 0.2f),
				new Hole(0.25f, 0.8f, 0.25f, 0.2f),
				new Hole(0.75f, 0.7f, 0.25f, 0.3f))));
	}
}
