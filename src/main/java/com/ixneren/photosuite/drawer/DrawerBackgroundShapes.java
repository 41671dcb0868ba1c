package com.ixneren.photosuite.drawer;

import com.ixneren.common.android.collagemaker.BackgroundShapes;

/**
 * Registers the background shapes of the promo collages: a square ("rect2") and a square with
 * rounded corners ("rrect2").
 */
class DrawerBackgroundShapes extends BackgroundShapes {
	static {
		register("rect2", 1, 0.95f).setPath(roundedRect(0f));
		register("rrect2", 2, 0.9f).setPath(roundedRect(0.1f));
	}
}
